/*
 * Request body for traffic shaping: an on/off flag, overall download and upload limits that
 * @ARange bounds to 1–999, and per-client limit flags.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.ARange;

import java.io.Serializable;

public class TrafficShaping extends ApiRequest implements Serializable {
    public Boolean enable = null;
    @ARange(min = 1, max = 999) public Integer download_limit = null;
    @ARange(min = 1, max = 999) public Integer upload_limit = null;
    public Boolean perclient_download_limit = null;
    public Boolean perclient_upload_limit = null;

    public TrafficShaping() {}
    /**
     * Copies field by field. Every field is an immutable wrapper, so the copy is independent of
     * obj.
     */
    public TrafficShaping(TrafficShaping obj) {
        enable = obj.enable;
        download_limit = obj.download_limit;
        upload_limit = obj.upload_limit;
        perclient_download_limit = obj.perclient_download_limit;
        perclient_upload_limit = obj.perclient_upload_limit;
    }
}
