/*
 * Ping request whose address, packet size and count are fixed by the constructor; the int
 * arguments box into non-null Integers.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.ARange;

public class PingConfig extends ApiRequest {
    public PingConfig(String dst_ip_addr, int packet_size, int number_of_ping) {
        this.dst_ip_addr = dst_ip_addr;
        this.packet_size = packet_size;
        this.number_of_ping = number_of_ping;
    }

    public final String dst_ip_addr;
    /**
     * The constructor itself does not check these ranges.
     */
    @ARange(min = 64, max = 20480)
    public final Integer packet_size;
    @ARange(min = 1, max = 200)
    public final Integer number_of_ping;
}
