package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * Request of /api/wifi/{ssid_mode}/{id}/kick: the client MAC to drop.
 */
public class KickConfig extends ApiRequest {
    public String kick_mac = null;
}
