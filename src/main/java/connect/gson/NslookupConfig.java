/*
 * ApiRequest subclass carrying one target address string, fixed by the constructor.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

public class NslookupConfig extends ApiRequest {
    public NslookupConfig(String dst_ip_addr) {
        this.dst_ip_addr = dst_ip_addr;
    }

    public final String dst_ip_addr;
}
