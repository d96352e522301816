package connect.gson;

import com.lorsara.util.connect2.ApiRequest;

/**
 * Request body carrying one controlled flag, null until set.
 */
public class ControlledInfo extends ApiRequest {
    public Boolean controlled = null;
}
