/*
 * Test request: the target address, time period and check interval are fixed by the constructor,
 * while direction and bandwidth limit stay null until set.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

public class IperfConfig extends ApiRequest {
    public IperfConfig(String dst_ip_addr, int time_period, int check_interval) {
        this.dst_ip_addr = dst_ip_addr;
        this.time_period = time_period;
        this.check_interval = check_interval;
    }

    public final String dst_ip_addr;
    public final Integer time_period;
    public final Integer check_interval;
    public Boolean direction_reverse = null;
    public String bandwidth_limit = null;
}
