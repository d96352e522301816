/*
 * Per-node mesh status: the node's MAC, role and channel, a learn table and a link list held as
 * arrays, a robustness setting and the outgoing gateway path. Every field starts null, including
 * the arrays and nested objects, so readers must check before indexing or dereferencing.
 */
package connect.gson;

import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

public class MeshNodeInfo {
    public String dev_mac_addr = null;
    @AEnum(enumSet = GsonRules.MeshRole.class)
    public String mesh_role = null;
    public Integer mesh_channel = null;
    public MeshLearnTable[] mesh_learn_table = null;
    public MeshRobust mesh_robust = null;
    public MeshLink[] mesh_link = null;
    public MeshOutgoGw mesh_outgoing_gw = null;

    /**
     * One learned neighbour with its RSSI and a link_flags value from the GsonRules LinkFlags set.
     */
    public static class MeshLearnTable {
        public String mac_addr = null;
        public Integer learn_rssi = null;
        @AEnum(enumSet = GsonRules.LinkFlags.class)
        public String link_flags = null;
    }

    public static class MeshRobust {
        public Boolean enable = null;
        public Integer threshold = null;
    }

    public static class MeshLink {
        public String mac_addr = null;
        public Integer rssi = null;
        public Integer tq_val = null;
        public Integer tx_datarate = null;
        public Integer rx_datarate = null;
    }

    public static class MeshOutgoGw {
        public String gw_mac_addr = null;
        public String next_hop_mac_addr = null;
    }
}
