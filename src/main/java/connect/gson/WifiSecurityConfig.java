/*
 * Request body for wireless security: encryption and auth type, a rekey interval, and an optional
 * NAS identifier, IP and port, each gated by its own enable flag. It also holds nested PSK, RADIUS
 * and accounting settings. @AClaim ties wpa to encryption WPA2-PSK and radius_server to
 * WPA2-Enterprise.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.AFormat;
import com.lorsara.util.connect2.gson.metadata.ARange;

import connect.gson.metadata.GsonRules;

public class WifiSecurityConfig extends ApiRequest {
    @AEnum(enumSet = GsonRules.EncryptType.class) public String encryption = null;
    @AEnum(enumSet = GsonRules.AuthType.class) public String auth_type = null;
    /**
     * Accepts 30–3600, or 0 as its off value.
     */
    @ARange(min = 30, max = 3600, off = 0) public Integer key_interval = null;

    public Boolean nasId_enable = null;
    /**
     * nasId must be 3–32 characters drawn from letters, digits, underscore and the listed
     * punctuation.
     */
    @AClaim(listensTo = "nasId_enable", matches = "true")
    @AFormat(minLength = 3, maxLength = 32, pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*") public String nasId = null;

    public Boolean nasIp_enable = null;
    @AClaim(listensTo = "nasIp_enable", matches = "true")
    @AFormat(pattern = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$") public String nasIp = null;

    public Boolean nasPort_enable = null;
    @AClaim(listensTo = "nasPort_enable", matches = "true")
    @ARange(min = 1, max = 65535) public Integer nasPort = null;

    @AClaim(listensTo = "encryption", matches = "WPA2-PSK")
    public PskConfig wpa = null;

    @AClaim(listensTo = "encryption", matches = "WPA2-Enterprise")
    public RadiusConfig radius_server = null;

    public Boolean fast_roaming = null;

    public AccountingConfig accounting_server = null;

    public WifiSecurityConfig() { }
    public WifiSecurityConfig (WifiSecurityConfig obj) {
        encryption = obj.encryption;
        auth_type = obj.auth_type;
        key_interval = obj.key_interval;
        nasId_enable = obj.nasId_enable;
        nasId = obj.nasId;
        nasIp_enable = obj.nasIp_enable;
        nasIp = obj.nasIp;
        nasPort_enable = obj.nasPort_enable;
        nasPort = obj.nasPort;
        fast_roaming = obj.fast_roaming;

        if (obj.wpa != null) {
            wpa = new PskConfig(obj.wpa);
        }

        // radius_server and accounting_server are assigned by reference, so edits through the copy
        // also change the source's objects. Only wpa gets a new instance.
        if (obj.radius_server != null) {
            radius_server = obj.radius_server;
        }

        if (obj.accounting_server != null) {
            accounting_server = obj.accounting_server;
        }
    }

    public static class PskConfig {
        /**
         * The same rule as the WDS passphrase: 8 to 63 ASCII characters or exactly 64 hex digits.
         */
        @AFormat(minLength = 8, maxLength = 64, pattern = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$") public String passphrase = null;

        public PskConfig() { }

        public PskConfig(PskConfig obj) {
            passphrase = obj.passphrase;
        }
    }
}
