package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * Body of /api/wifi/guest_network (get and set). No field of it is read or written in the code.
 */
public class DhcpServerConfig extends ApiRequest {
}
