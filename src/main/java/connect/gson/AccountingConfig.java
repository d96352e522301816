/*
 * Request body for accounting settings: an enable flag plus interval, server IP, port and secret.
 * Each of these four is annotated with AClaim listening to enable with "true", and each carries
 * its own range or format rule.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AFormat;
import com.lorsara.util.connect2.gson.metadata.ARange;

public class AccountingConfig extends ApiRequest {
    public Boolean enable = null;

    @ARange(min = 60, max = 600)
    @AClaim(listensTo = "enable", matches = "true")
    public Integer interval = null;

    @AFormat(pattern = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$")
    @AClaim(listensTo = "enable", matches = "true")
    public String server1Ip = null;

    @ARange(min = 1, max = 65535)
    @AClaim(listensTo = "enable", matches = "true")
    public Integer server1Port = null;

    @AFormat(maxLength = 64, minLength = 1, pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*")
    @AClaim(listensTo = "enable", matches = "true")
    public String server1Secret = null;

    public AccountingConfig() {
    }

    /**
     * Copies field by field, keeping nulls.
     */
    public AccountingConfig(AccountingConfig config) {
        this.enable = config.enable;
        this.interval = config.interval;
        this.server1Ip = config.server1Ip;
        this.server1Port = config.server1Port;
        this.server1Secret = config.server1Secret;
    }
}
