package connect.gson;

import com.google.gson.annotations.SerializedName;
import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

/**
 * Describes what a device supports. Supported op modes and radios are string arrays checked
 * against GsonRules enum sets, and most features are Boolean flags. Counts are grouped in nested
 * classes, and the transmit power bounds are given as integers. Every field starts null, so after
 * Gson fills it, a key missing from the JSON stays null rather than false or zero.
 */
public class DevCapability {
    public static class SsidCount {
        public Integer ap = null;
        public Integer enjet = null;
        public Integer wds_ap = null;
    }

    public static class WdsCount {
        public Integer wds_ap = null;
        public Integer wds_bridge = null;
    }

    public static class DfsCertCount {
        public Integer fcc = null;
        public Integer etsi = null;
        /**
         * "int" is a Java keyword, so the JSON key "int" is mapped onto cert_int.
         */
        @SerializedName("int")
        public Integer cert_int = null;
    }

    @AEnum(enumSet = GsonRules.OpMode.class)
    public String[] support_opmode = null;
    public Boolean support_mesh = null;
    public Boolean support_enjet = null;
    public Boolean support_wpa3 = null;

    @AEnum(enumSet = GsonRules.WifiRadioType.class)
    public String[] support_radio = null;
    public Boolean support_hwmode_ax = null;
    public Boolean support_band_steering = null;
    public Boolean support_captive_portal = null;
    public Boolean support_ezmcloud = null;

    public Boolean outdoor = null;

    /**
     * Checked against GsonRules.RegDomainType.
     */
    @AEnum(enumSet = GsonRules.RegDomainType.class)
    public String reg_domain = null;

    public DfsCertCount dfs_certified = null;
    public Boolean support_gps = null;
    public SsidCount ssid_num = null;
    public WdsCount nawds_num = null;
    public Integer mac_filter_num = null;
    public String mgm_radio = null;

    public Integer tx_power_min = null;
    public Integer tx_power_max = null;

    public Boolean support_firmwareupgrade = null;

    public Boolean support_rp_ssid_setting = null;
    public Boolean support_repeater_module = null;
    public Boolean support_wds_setting = null;
}
