package connect.gson;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;
import com.lorsara.util.connect2.gson.metadata.DirtyPatcher;

import org.junit.Test;

/** The patch a settings screen sends carries an edited day of an SSID's weekly schedule. */
public class SchedulePatchTest {

    private static WeeklySchedule mondayUntil(String end) {
        return new Gson().fromJson("{\"enable\": true, \"days\": {\"mo\": {\"available\": true, \"start\": \"00:00\", \"end\": \"" + end + "\"}}}", WeeklySchedule.class);
    }

    @Test
    public void editedDayIsPatched() {
        WeeklySchedule patch = DirtyPatcher.patchClass(mondayUntil("24:00"), mondayUntil("12:00"));
        assertEquals("12:00", patch.days.get("mo").end);
    }
}
