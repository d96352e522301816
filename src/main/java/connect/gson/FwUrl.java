/*
 * ApiRequest subclass carrying a single URL string, fixed once by the constructor.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

public class FwUrl extends ApiRequest {
    public final String fw_url;

    public FwUrl(String urls) {
        this.fw_url = urls;
    }
}
