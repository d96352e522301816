package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * Body of /api/net/proxy/http and /api/net/proxy/https (get and set). No field of it is read or
 * written in the code.
 */
public class HostInfo extends ApiRequest {
}
