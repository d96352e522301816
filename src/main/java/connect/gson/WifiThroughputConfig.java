package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * Starts a mesh throughput test. target_mac_addr is the node the report is later asked for (the
 * same value goes in the report's target_mac_addr query); mac_dst is the other end.
 */
public class WifiThroughputConfig extends ApiRequest {
    public WifiThroughputConfig(String target_mac_addr, String mac_dst) {
        this.target_mac_addr = target_mac_addr;
        this.mac_dst = mac_dst;
    }

    public final String target_mac_addr;
    public final String mac_dst;
}
