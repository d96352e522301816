package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * Request body pairing a numeric id with a firmware URL, both final and set once.
 */
public class FwDownloadConfig extends ApiRequest {
    public final String fw_url;
    public final Integer id;

    public FwDownloadConfig(int id, String url) {
        this.id = id;
        this.fw_url = url;
    }
}
