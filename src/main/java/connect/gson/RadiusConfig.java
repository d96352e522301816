package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * RADIUS server of an SSID (/api/wifi/{ssid_mode}/{id}/radius_server, and radius_server inside
 * wireless_security), with the fields of the device's sample.
 */
public class RadiusConfig extends ApiRequest {
    public Integer key_interval = null;
    public String server1Ip = null;
    public Integer server1Port = null;
    public String server1Secret = null;
}
