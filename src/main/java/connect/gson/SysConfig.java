/*
 * System settings: device name, model, LED flag, two password flags and a nested TimeConfig.
 * TimeConfig chooses manual or automatic time by mode. Its claims tie Manual_set, Auto_set and
 * time_zone_auto_detect to mode, and tie time_zone and daylight_saving to time_zone_auto_detect
 * being "false". The copy constructors deep-copy each non-null nested block.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AAttrib;
import com.lorsara.util.connect2.gson.metadata.AClaim;
import com.lorsara.util.connect2.gson.metadata.AEnum;
import com.lorsara.util.connect2.gson.metadata.AFormat;
import com.lorsara.util.connect2.gson.metadata.ARange;

import connect.gson.metadata.GsonRules;

public class SysConfig extends ApiRequest {
    public SysConfig(){}

    /**
     * pw_changed and pw_ignore are not copied, so a copy has them null.
     */
    public SysConfig(SysConfig rhs) {
        this.device_name = rhs.device_name;
        this.model = rhs.model;
        if(rhs.time != null) this.time = new TimeConfig(rhs.time);
        this.led_enable = rhs.led_enable;
    }

    /**
     * One or more characters, excluding comma, hash, backtick, apostrophe, colon, semicolon,
     * ampersand, double quote, backslash, slash, square brackets and space. For example, "office
     * ap" fails on the space, while "office-ap" passes.
     */
    @AFormat(minLength = 1, maxLength = 32, pattern = "^[^,#`':;&\\\"\\\\\\/\\[\\] ]+$")
    public String device_name = null;
    /**
     * The * permits empty input, but minLength 1 still asks for at least one character from the
     * listed set.
     */
    @AFormat(minLength = 1, maxLength = 32, pattern = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*")
    public String model = null;
    public TimeConfig time = null;
    public Boolean led_enable = null;
    public Boolean pw_changed = null;
    public Boolean pw_ignore = null;

    public static class TimeConfig {
        public TimeConfig(){}

        public TimeConfig(TimeConfig rhs) {
            this.time_zone = rhs.time_zone;
            this.time_zone_auto_detect = rhs.time_zone_auto_detect;
            this.mode = rhs.mode;
            if(rhs.current_time != null) this.current_time = new TimerConfig(rhs.current_time);
            if(rhs.Auto_set != null) this.Auto_set = new NtpConfig(rhs.Auto_set);
            if(rhs.daylight_saving != null) this.daylight_saving = new DaylightSavingConfig(rhs.daylight_saving);
            if(rhs.Manual_set != null) this.Manual_set = new TimerConfig(rhs.Manual_set);
        }

        /**
         * Marked getOnly, unlike Manual_set, which shares its TimerConfig type.
         */
        @AAttrib(getOnly = true)
        public TimerConfig current_time = null;
        @AEnum(enumSet = GsonRules.TimeMode.class)
        public String mode = null;
        @AClaim(listensTo = "mode", matches = "Manual")
        public TimerConfig Manual_set = null;
        @AClaim(listensTo = "mode", matches = "Auto")
        public NtpConfig Auto_set = null;
        @AClaim(listensTo = "time_zone_auto_detect", matches = "false")
        @AEnum(enumSet = GsonRules.TimeZone.class)
        public String time_zone = null;
        /**
         * This claim adds reaction = "false" on top of the mode "Manual" match, unlike the other
         * claims here.
         */
        @AClaim(listensTo = "mode", matches = "Manual", reaction = "false")
        public Boolean time_zone_auto_detect = null;
        @AClaim(listensTo = "time_zone_auto_detect", matches = "false")
        public DaylightSavingConfig daylight_saving = null;
    }

    public static class NtpConfig {
        public NtpConfig(){}

        public NtpConfig(NtpConfig rhs) {
            this.ntp_server = rhs.ntp_server;
        }

        /**
         * Dot-separated labels of 1 to 63 letters, digits or inner hyphens, ending in a part of 2
         * to 6 letters. "pool.ntp.org" passes, while a dotted numeric address fails because the
         * last part must be letters.
         */
        @AFormat(pattern = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$")
        public String ntp_server = null;
    }

    public static class TimerConfig {
        public TimerConfig(){}

        public TimerConfig(TimerConfig rhs) {
            this.date = rhs.date;
            this.time = rhs.time;
        }

        /**
         * date and time are free strings with no format annotation.
         */
        public String date = null;
        public String time = null;
    }

    public static class DaylightSavingConfig {
        public DaylightSavingConfig(){}

        public DaylightSavingConfig(DaylightSavingConfig rhs) {
            this.enable = rhs.enable;
            this.start_time = rhs.start_time;
            this.start_day = rhs.start_day;
            this.start_week = rhs.start_week;
            this.start_month = rhs.start_month;
            this.end_time = rhs.end_time;
            this.end_day = rhs.end_day;
            this.end_week = rhs.end_week;
            this.end_month = rhs.end_month;
        }

        /**
         * Each start and end field claims enable being "true". Weeks are bounded to 1 to 6, and
         * days and months come from GsonRules sets.
         */
        public Boolean enable = null;
        @AClaim(listensTo = "enable", matches = "true")
        public String start_time = null;
        @AClaim(listensTo = "enable", matches = "true")
        @AEnum(enumSet = GsonRules.Weekday.class)
        public String start_day = null;
        @AClaim(listensTo = "enable", matches = "true")
        @ARange(min = 1, max = 6)
        public Integer start_week = null;
        @AClaim(listensTo = "enable", matches = "true")
        @AEnum(enumSet = GsonRules.Month.class)
        public String start_month = null;
        @AClaim(listensTo = "enable", matches = "true")
        public String end_time = null;
        @AClaim(listensTo = "enable", matches = "true")
        @AEnum(enumSet = GsonRules.Weekday.class)
        public String end_day = null;
        @AClaim(listensTo = "enable", matches = "true")
        @ARange(min = 1, max = 6)
        public Integer end_week = null;
        @AClaim(listensTo = "enable", matches = "true")
        @AEnum(enumSet = GsonRules.Month.class)
        public String end_month = null;
    }
}
