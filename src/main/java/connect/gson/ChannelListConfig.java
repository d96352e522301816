package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

/**
 * Request body naming a country, checked against GsonRules.Country, and a green mode flag, both
 * fixed by the constructor.
 */
public class ChannelListConfig extends ApiRequest {
    @AEnum(enumSet = GsonRules.Country.class)
    public String country;
    public Boolean green_mode;

    public ChannelListConfig(String countryTag, boolean greenMode) {
        country = countryTag;
        green_mode = greenMode;
    }
}
