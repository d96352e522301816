/*
 * Guest network settings whose fields all start null. The annotations limit the two mode strings
 * to GsonRules enum sets and bound the two timeouts to a range.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.ARange;

import connect.gson.metadata.GsonRules;

public class GuestNetworkConfig extends ApiRequest {
    public GuestNetworkConfig(){}

    /**
     * Copies all seven fields by reference. Each is an immutable String, Boolean or Integer, so
     * the copy and the source can change independently.
     */
    public GuestNetworkConfig(GuestNetworkConfig rhs){
        this.enable = rhs.enable;
        this.captive_portal_mode = rhs.captive_portal_mode;
        this.auth_type = rhs.auth_type;
        this.external_splash_url = rhs.external_splash_url;
        this.session_timeout = rhs.session_timeout;
        this.idle_timeout = rhs.idle_timeout;
        this.walled_garden = rhs.walled_garden;
    }

    public Boolean enable = null;
    @AEnum(enumSet = GsonRules.CaptivePortalMode.class)
    public String captive_portal_mode = null;
    @AEnum(enumSet = GsonRules.RadiusType.class)
    public String auth_type = null;
    public String external_splash_url = null;
    @ARange(min = 10, max = 30, off = 0)
    public Integer session_timeout = null;
    @ARange(min = 10, max = 30, off = 0)
    public Integer idle_timeout = null;
    public String walled_garden = null;
}
