/*
 * Request body for a weekly schedule: a master enable flag and a map from weekday keys to per-day
 * availability with start and end strings. @AEnum limits the keys to GsonRules.Weekday2.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

import java.util.HashMap;
import java.util.Map;

public class WeeklySchedule extends ApiRequest {
    public Boolean enable = null;

    @AClaim(listensTo = "enable", matches = "true")
    @AEnum(enumSet = GsonRules.Weekday2.class) public Map<String,WeekdaySchedule> days = null;

    public static class WeekdaySchedule {
        public Boolean available = null;
        public String start = null;
        public String end = null;

        public WeekdaySchedule(WeekdaySchedule obj) {
            available = obj.available;
            start = obj.start;
            end = obj.end;
        }
    }

    public WeeklySchedule() { }

    public WeeklySchedule(WeeklySchedule obj) {
        enable = obj.enable;

        // Builds a new HashMap and a new WeekdaySchedule for each day, so edits to the copy never
        // reach obj. A null map stays null, but a null day value throws in the WeekdaySchedule
        // copy constructor.
        if (obj.days != null) {
            days = new HashMap<>();
            for (Map.Entry<String, WeekdaySchedule> entry : obj.days.entrySet()) {
                days.put(entry.getKey(), new WeekdaySchedule(entry.getValue()));
            }
        }
    }
}
