/*
 * Network name settings: an on/off flag plus a name and a passphrase. Each of the two strings
 * carries a claim on enable being "true" and a format rule.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AFormat;

public class SsidConfig extends ApiRequest {
    public SsidConfig() {}

    public SsidConfig(SsidConfig rhs) {
        this.enable = rhs.enable;
        this.ssid_name = rhs.ssid_name;
        this.passphrase = rhs.passphrase;
    }

    public Boolean enable = null;
    @AClaim(listensTo = "enable", matches = "true")
    @AFormat(minLength = 1, maxLength = 32, pattern = ".*")
    public String ssid_name = null;
    /**
     * Accepts 8 to 63 ASCII characters or exactly 64 hex digits; a 64-character string that is not
     * all hex fails both branches.
     */
    @AClaim(listensTo = "enable", matches = "true")
    @AFormat(minLength = 8, maxLength = 64, pattern = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$")
    public String passphrase = null;
}
