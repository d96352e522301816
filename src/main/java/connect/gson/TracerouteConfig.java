package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * Request naming a single traceroute target, which is fixed at construction.
 */
public class TracerouteConfig extends ApiRequest {
    public TracerouteConfig(String dst_ip_addr) {
        this.dst_ip_addr = dst_ip_addr;
    }

    public final String dst_ip_addr;
}
