/*
 * Client-mode connection settings: the target network name, an optional preset BSSID, an
 * encryption type, one nested block per encryption family, and a separate ErpConfig. Each
 * encryption block is claim-tied to matching encryption values. All types here are Serializable.
 * The copy constructor deep-copies each non-null nested block through its own copy constructor, so
 * a copy can be edited without touching the source, and blocks that are null in the source stay
 * null.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.AFormat;
import com.lorsara.util.connect2.gson.metadata.ARange;

import connect.gson.metadata.GsonRules;

import java.io.Serializable;

public class StaModeConfig extends ApiRequest implements Serializable {
    public StaModeConfig() {}

    public StaModeConfig(StaModeConfig rhs) {
        this.ssid_name = rhs.ssid_name;
        this.prebssid_enable = rhs.prebssid_enable;
        this.bssid = rhs.bssid;
        this.encryption = rhs.encryption;
        if(rhs.wep != null) this.wep = new WepConfig(rhs.wep);
        if(rhs.wpa != null) this.wpa = new PskSimpleConfig(rhs.wpa);
        if(rhs.enterprise != null) this.enterprise = new EapConfig(rhs.enterprise);
        if(rhs.change_erp_ssid != null) this.change_erp_ssid = new ErpConfig(rhs.change_erp_ssid);
    }

    /**
     * The .* pattern accepts any characters, so only the 1 to 32 length bounds restrict the name.
     */
    @AFormat(minLength = 1, maxLength = 32, pattern = ".*")
    public String ssid_name = null;
    public Boolean prebssid_enable = null;
    /**
     * Six hex pairs joined by colons or hyphens. Each separator is matched on its own, so
     * "AA:BB-CC:DD:EE:FF" also passes.
     */
    @AFormat(pattern = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$")
    public String bssid = null;
    @AEnum(enumSet = GsonRules.EncryptType2.class)
    public String encryption = null;
    /**
     * The claims split by encryption value: "WEP" maps to wep, either PSK value maps to wpa, and
     * either Enterprise value maps to enterprise.
     */
    @AClaim(listensTo = "encryption", matches = "WEP")
    public WepConfig wep = null;
    @AClaim(listensTo = "encryption", matches = {"WPA-PSK", "WPA2-PSK"})
    public PskSimpleConfig wpa = null;
    @AClaim(listensTo = "encryption", matches = {"WPA-Enterprise", "WPA2-Enterprise"})
    public EapConfig enterprise = null;
    /**
     * Unlike the three blocks above, change_erp_ssid has no claim annotation.
     */
    public ErpConfig change_erp_ssid = null;

    public static class PskSimpleConfig implements Serializable {
        public PskSimpleConfig() {}

        public PskSimpleConfig(PskSimpleConfig rhs) {
            this.auth_type = rhs.auth_type;
            this.passphrase = rhs.passphrase;
        }

        /**
         * Stores the enum's tag string rather than the enum, so auth_type keeps the same String
         * form as in the copy path. A null authType2 throws NullPointerException.
         */
        public PskSimpleConfig(GsonRules.AuthType2 authType2, String Key) {
            this.auth_type = authType2.getTag();
            this.passphrase = Key;
        }

        @AEnum(enumSet = GsonRules.AuthType2.class)
        public String auth_type = null;
        /**
         * Same rule as the other passphrases: 8 to 63 ASCII characters or 64 hex digits. For
         * example, "abcd1234" passes through the first branch.
         */
        @AFormat(minLength = 8, maxLength = 64, pattern = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$")
        public String passphrase = null;
    }

    public static class WepConfig implements Serializable {
        public WepConfig() {}

        public WepConfig(WepConfig rhs) {
            this.auth_type = rhs.auth_type;
            this.input_type = rhs.input_type;
            this.key_length = rhs.key_length;
            this.default_key = rhs.default_key;
            this.key1 = rhs.key1;
            this.key2 = rhs.key2;
            this.key3 = rhs.key3;
            this.key4 = rhs.key4;
        }

        @AEnum(enumSet = GsonRules.WepAuthType.class)
        public String auth_type = null;
        @AEnum(enumSet = GsonRules.WepInputType.class)
        public String input_type = null;
        @AEnum(enumSet = GsonRules.WepKeyLength.class)
        public String key_length = null;
        /**
         * Range 1 to 4, matching the count of the four key fields below.
         */
        @ARange(min = 1, max = 4)
        public Integer default_key = null;
        /**
         * Letters, digits and a fixed punctuation set; the space is not in the class.
         */
        @AFormat(pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~\"`'#&/:;\\[\\]\\\\”‘´-]*")
        public String key1 = null;
        @AFormat(pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~\"`'#&/:;\\[\\]\\\\”‘´-]*")
        public String key2 = null;
        @AFormat(pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~\"`'#&/:;\\[\\]\\\\”‘´-]*")
        public String key3 = null;
        @AFormat(pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~\"`'#&/:;\\[\\]\\\\”‘´-]*")
        public String key4 = null;
    }

    /**
     * Its own enable flag gates the name, encryption, auth type and passphrase through their
     * claims, as enable does at the top level of SsidConfig.
     */
    public static class ErpConfig implements Serializable {
        public ErpConfig() {}

        public ErpConfig(ErpConfig rhs) {
            this.enable = rhs.enable;
            this.rp_ssid_name = rhs.rp_ssid_name;
            this.encryption = rhs.encryption;
            this.auth_type = rhs.auth_type;
            this.passphrase = rhs.passphrase;
        }

        public Boolean enable = null;
        @AClaim(listensTo = "enable", matches = "true")
        @AFormat(minLength = 1, maxLength = 32, pattern = ".*")
        public String rp_ssid_name = null;
        @AClaim(listensTo = "enable", matches = "true")
        @AEnum(enumSet = GsonRules.EncryptType3.class)
        public String encryption = null;
        @AClaim(listensTo = "enable", matches = "true")
        @AEnum(enumSet = GsonRules.AuthType3.class)
        public String auth_type = null;
        @AClaim(listensTo = "enable", matches = "true")
        @AFormat(minLength = 8, maxLength = 64, pattern = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$")
        public String passphrase = null;
    }

    public static class EapConfig implements Serializable {
        public EapConfig() {}

        public EapConfig(EapConfig rhs) {
            this.eap_method = rhs.eap_method;
            this.eap_auth = rhs.eap_auth;
            this.auth_identity = rhs.auth_identity;
            this.auth_password = rhs.auth_password;
        }

        @AEnum(enumSet = GsonRules.EapMethod.class)
        public String eap_method = null;
        @AEnum(enumSet = GsonRules.EapAuth.class)
        public String eap_auth = null;
        /**
         * The identity allows 1 to 64 characters and the password 1 to 12, both drawn from
         * letters, digits and the listed symbols.
         */
        @AFormat(minLength = 1, maxLength = 64, pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*")
        public String auth_identity = null;
        @AFormat(minLength = 1, maxLength = 12, pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*")
        public String auth_password = null;
    }
}
