package connect.gson;

import com.google.gson.annotations.SerializedName;
import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.ARange;

import connect.gson.metadata.GsonRules;

import java.io.Serializable;

/**
 * Request body for band steering: an enable flag, a steering type checked against
 * GsonRules.SteeringType, and two settings for the 5g band. The copy constructor copies all four
 * fields as they are.
 */
public class BandSteeringConfig extends ApiRequest implements Serializable {
    public Boolean enable = null;

    @AEnum(enumSet = GsonRules.SteeringType.class)
    public String steering_type = null;

    /**
     * A Java name cannot start with a digit, so SerializedName maps the JSON key onto this field.
     * Accepted values run from -80 to -66.
     */
    @SerializedName("5g_rssi_threshold")
    @ARange(min = -80.0, max = -66.0)
    public Integer R5g_rssi_threshold = null;

    /**
     * Same key mapping, with a range of 0 to 100.
     */
    @SerializedName("5g_client_percent")
    @ARange(min = 0.0d, max = 100.0d)
    public Integer R5g_client_percent = null;

    public BandSteeringConfig() {
    }

    public BandSteeringConfig(BandSteeringConfig bandSteeringConfig) {
        this.enable = bandSteeringConfig.enable;
        this.steering_type = bandSteeringConfig.steering_type;
        this.R5g_rssi_threshold = bandSteeringConfig.R5g_rssi_threshold;
        this.R5g_client_percent = bandSteeringConfig.R5g_client_percent;
    }
}
