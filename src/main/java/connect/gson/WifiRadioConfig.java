/*
 * Request body for one radio: country, channel, bandwidth mode, transmit power, client and bitrate
 * limits, operating mode and an enjet role block, plus status fields marked @AAttrib(getOnly =
 * true). Dependencies between fields are declared by @AClaim annotations keyed on opmode,
 * green_mode, enjet_enable and role. The nested role and status types have only copy constructors.
 * The outer copy constructor rebuilds each non-null one, so the copy holds its own instances.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AAttrib;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AClaims;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.ARange;

import connect.gson.metadata.GsonRules;

public class WifiRadioConfig extends ApiRequest {
    public Boolean enable = null;

    @AEnum(enumSet = GsonRules.Country.class) public String country  = null;
    public Boolean green_mode = null;
    @AAttrib(getOnly = true) @AEnum(enumSet = GsonRules.RadioHWMode.class) public String hw_mode = null;
    /**
     * channel listens to opmode matching ap or wds_ap. A second, excluding claim on wds_ap carries
     * reaction "0".
     */
    @AClaims({@AClaim(listensTo = "opmode", matches={"ap","wds_ap"}),
              @AClaim(excludes = true, listensTo = "opmode", matches = {"wds_ap"}, reaction = "0")})
    public Integer channel = null;
    @AClaim(listensTo = "opmode", matches={"ap","wds_ap"}) @AEnum(enumSet = GsonRules.ChannelHtMode.class) public String ht_mode = null;
    /**
     * tx_power listens to opmode the same way as channel, and also to green_mode matching true
     * with reaction "0". Its range is 8–28, with 0 allowed as the off value.
     */
    @AClaims({@AClaim(listensTo = "opmode", matches={"ap","wds_ap"}), @AClaim(listensTo = "green_mode", matches = "true", reaction = "0")})
    @ARange(min = 8, max = 28, off = 0) public Integer tx_power = null;
    @ARange(min = 0, max = 127) public Integer client_limit = null;
    /**
     * Only the listed rates pass, so a value such as 3 or 54 falls outside the set.
     */
    @AEnum(numbers = {1,2,5,6,9,11,12,18,24}) public Integer min_bitrate = null;
    @AEnum(enumSet = GsonRules.OpMode.class) public String opmode = null;
    @AAttrib(getOnly = true) public Integer dfs_backup_channel = null;
    @ARange(min = 0, max = 30) public Integer distance = null;

    public Boolean enjet_enable = null;

    /**
     * Claimed on enjet_enable matching true. Inside it, role matching AP_role or Station_role
     * selects which sub-block applies.
     */
    @AClaim(listensTo = "enjet_enable", matches = "true") public EnjetRole enjet = null;
    @AAttrib(getOnly = true) public STAModeStat STA_mode_stat = null;

    public Boolean is_11ax_disable = null;

    @AAttrib(getOnly = true) public Integer cur_channel = null;
    @AAttrib(getOnly = true) @AEnum(enumSet = GsonRules.ChannelHtMode.class) public String cur_ht_mode = null;

    public static class EnjetRole {
        @AEnum(enumSet = GsonRules.EnjetRole.class) public String role = null;

        @AClaim(listensTo = "role", matches = "AP_role") public ApRole AP_role = null;
        @AClaim(listensTo = "role", matches = "Station_role") public StaRole Station_role = null;

        public EnjetRole(EnjetRole obj) {
            role = obj.role;

            if (obj.AP_role != null) {
                AP_role = new ApRole(obj.AP_role);
            }

            if (obj.Station_role != null) {
                Station_role = new StaRole(obj.Station_role);
            }
        }
    }

    public static class ApRole {
        /**
         * Accepts 2–7, or 0 as its off value.
         */
        @ARange(off = 0, min = 2, max = 7) public Integer ap_time_slot = null;

        public ApRole(ApRole obj) {
            ap_time_slot = obj.ap_time_slot;
        }
    }

    public static class StaRole {
        @AEnum(enumSet = GsonRules.StaPriority.class) public String priority = null;

        public StaRole(StaRole obj) {
            priority = obj.priority;
        }
    }

    public static class STAModeStat {
        public String connect_to_ssid = null;

        public STAModeStat(STAModeStat obj) {
            connect_to_ssid = obj.connect_to_ssid;
        }
    }

    public WifiRadioConfig() { }

    /**
     * Also copies the getOnly fields, so a copy of a fetched config keeps its hardware mode,
     * backup channel and current channel state.
     */
    public WifiRadioConfig(WifiRadioConfig obj) {
        enable = obj.enable;

        country = obj.country;
        green_mode = obj.green_mode;
        hw_mode = obj.hw_mode;
        channel = obj.channel;
        ht_mode = obj.ht_mode;
        tx_power = obj.tx_power;
        client_limit = obj.client_limit;
        min_bitrate = obj.min_bitrate;
        opmode = obj.opmode;
        dfs_backup_channel = obj.dfs_backup_channel;
        distance = obj.distance;

        enjet_enable = obj.enjet_enable;

        // The nested role and status objects are rebuilt only when present, and stay null when the
        // source has none.
        if (obj.enjet != null) {
            enjet = new EnjetRole(obj.enjet);
        }

        if (obj.STA_mode_stat != null) {
            STA_mode_stat = new STAModeStat(obj.STA_mode_stat);
        }

        is_11ax_disable = obj.is_11ax_disable;

        cur_channel = obj.cur_channel;
        cur_ht_mode = obj.cur_ht_mode;
    }
}
