/*
 * Request body for one wireless network: an enable flag, SSID settings, isolation options, and
 * nested configs for band steering, traffic shaping, security, guest access, scheduling and
 * layer-2 ACL. Every field except enable carries an @AClaim that listens to enable matching
 * "true". The copy constructor copies scalar fields directly and builds a new object for each
 * non-null nested config through that type's own copy constructor.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AClaims;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.AFormat;
import com.lorsara.util.connect2.gson.metadata.ARange;

import connect.gson.metadata.GsonRules;

public class WifiConfig extends ApiRequest {
    public Boolean enable = null;
    @AClaim(listensTo = "enable", matches = "true") @AEnum(enumSet = GsonRules.BandOption.class) public String enable_bands = null;
    @AClaim(listensTo = "enable", matches = "true") @AFormat(minLength=1, maxLength = 32, pattern = ".*") public String ssid_name = null;
    @AClaim(listensTo = "enable", matches = "true") public Boolean hidden_ssid = null;

    @AClaim(listensTo = "enable", matches = "true") public Boolean client_isolation = null;
    @AClaim(listensTo = "enable", matches = "true") public Boolean l2_isolation = null;
    @AClaim(listensTo = "enable", matches = "true") public Boolean vlan_isolation = null;
    /**
     * vlan_id carries two claims, one on enable and one on vlan_isolation, both matching true,
     * plus a range of 1–4094.
     */
    @AClaims({@AClaim(listensTo = "enable", matches = "true"),
            @AClaim(listensTo = "vlan_isolation", matches = "true")})
    @ARange(min = 1, max = 4094) public Integer vlan_id = null;

    @AClaim(listensTo = "enable", matches = "true") public BandSteeringConfig band_steering = null;
    @AClaim(listensTo = "enable", matches = "true") public TrafficShaping traffic_shaping = null;
    @AClaim(listensTo = "enable", matches = "true") public WifiSecurityConfig wireless_security = null;
    @AClaim(listensTo = "enable", matches = "true") public GuestNetworkConfig guest_network = null;
    @AClaim(listensTo = "enable", matches = "true") public WeeklySchedule scheduling = null;
    @AClaim(listensTo = "enable", matches = "true") public L2AclConfig l2_acl = null;

    public WifiConfig() { }

    public WifiConfig(WifiConfig obj) {
        enable = obj.enable;
        enable_bands = obj.enable_bands;
        ssid_name = obj.ssid_name;
        client_isolation = obj.client_isolation;
        l2_isolation = obj.l2_isolation;
        vlan_isolation = obj.vlan_isolation;
        vlan_id = obj.vlan_id;
        hidden_ssid = obj.hidden_ssid;

        // Each nested config is copied only when present, and a null source field leaves the new
        // field null. The WifiSecurityConfig copy still shares its radius and accounting objects
        // with the source.
        if (obj.band_steering != null) {
            band_steering = new BandSteeringConfig(obj.band_steering);
        }

        if (obj.traffic_shaping != null) {
            traffic_shaping = new TrafficShaping(obj.traffic_shaping);
        }

        if (obj.wireless_security != null) {
            wireless_security = new WifiSecurityConfig(obj.wireless_security);
        }

        if (obj.guest_network != null) {
            guest_network = new GuestNetworkConfig(obj.guest_network);
        }

        if (obj.scheduling != null) {
            scheduling = new WeeklySchedule(obj.scheduling);
        }

        if (obj.l2_acl != null) {
            l2_acl = new L2AclConfig(obj.l2_acl);
        }
    }
}
