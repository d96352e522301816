/*
 * Scheduled reboot request: an on/off flag, an array of day strings annotated with the GsonRules
 * Weekday set, and a time string.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

public class RebootConfig extends ApiRequest {
    public Boolean enable = null;
    @AEnum(enumSet = GsonRules.Weekday.class)
    public String[] trigger_day = null;
    public String trigger_time = null;
}
