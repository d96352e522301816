/*
 * Holds the regex patterns, length and range limits, channel lists and tagged enums that settings
 * values are checked against and converted with. Every enum except EnableBandsCheckType implements
 * AttributeValidator.RestEnum, so each constant maps to the value returned by getTag(). That value
 * is either the constant's own name or a string passed to its constructor. Many enums also
 * override noPost() with a per-constant flag, and several turn a constant into a localized label
 * through getDisplayTag(Context) and Android string resources. Three validator classes check
 * strings against patterns or netmask helpers, and getRegdomainCountryList filters Country by
 * regulatory domain; all state is static constants or enum fields set once in constructors.
 */
package connect.gson.metadata;

import android.content.Context;

import com.Melberel.EnJet.R;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Has only static members and nested types, so callers use it without an instance and no member
 * reads instance state.
 */
public class GsonRules {

    /**
     * Degree bounds of geographic coordinates: latitude runs -90..90 and longitude runs -180..180.
     */
    public static final double MIN_LAT = -90, MAX_LAT = 90, MIN_LNG = -180, MAX_LNG = 180;

    /**
     * Accepts letters, digits and the listed punctuation; the '-' at the end of the class is a
     * literal hyphen. The '*' quantifier lets an empty string match, so any minimum length has to
     * be checked apart from this pattern.
     */
    public static final String PATTERN_ACCOUNT = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*";
    /**
     * Needs at least one character, and excludes '#', backtick, single and double quote, ':', '&',
     * backslash, '/', '[', ']' and space; "admin" matches, "ad min" does not.
     */
    public static final String PATTERN_WEB_ACCOUNT = "^[^#`':&\\\"\\\\\\/\\[\\] ]+$";
    /**
     * Six two-digit hex groups joined by ':' or '-', e.g. "00:1A:2B:3C:4D:5E" matches while
     * "00:1A:2B:3C:4D" (five groups) fails.
     */
    public static final String PATTERN_MAC = "^([0-9A-Fa-f]{2}[:-]){5}([0-9A-Fa-f]{2})$";
    /**
     * Two alternatives: 8 to 63 ASCII characters, or exactly 64 hex digits. "secret" (6
     * characters) fails the first and is not hex, so it is rejected. A 64-character hex string
     * passes the second alternative, while a 64-character value holding a non-hex letter fails
     * both.
     */
    public static final String PATTERN_PASSPHRASE = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
    /**
     * Same two alternatives as the passphrase pattern; MINLEN_MESHPASS and MAXLEN_MESSPASS hold
     * the matching 8..64 bounds.
     */
    public static final String PATTERN_MESHPASS = "^[\\x00-\\x7F]{8,63}$|^[0-9a-fA-F]{64}$";
    /**
     * Like PATTERN_WEB_ACCOUNT but also excludes ',' and ';', so "office,2" is rejected while
     * "office-2" matches.
     */
    public static final String PATTERN_DEVICENAME = "^[^,#`':;&\\\"\\\\\\/\\[\\] ]+$";
    /**
     * NAS ID, secret, username, password and model name reuse the PATTERN_ACCOUNT character set;
     * their lengths differ and live in the MINLEN_/MAXLEN_ pairs below, e.g. a NAS ID needs 3..32
     * characters while a username allows 1..12.
     */
    public static final String PATTERN_NASID = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*";
    public static final String PATTERN_SECRET = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*";
    public static final String PATTERN_USERNAME = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*";
    public static final String PATTERN_PASSWORD = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*";
    public static final String PATTERN_MODELNAME = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~-]*";
    /**
     * Excludes the characters backslash, '/', ':', '*', '?', double quote, '<', '>' and '|'; an
     * empty name matches, so emptiness must be checked separately.
     */
    public static final String PATTERN_BACKUP_NAME = "[^\\\\/:*?\"<>|]*";
    /**
     * Puts no restriction on characters; SSID length is bounded only by MINLEN_SSID and
     * MAXLEN_SSID.
     */
    public static final String PATTERN_SSID = ".*";
    /**
     * Hex digits in either case with no length limit, so "" and "0aF9" both match.
     */
    public static final String PATTERN_HEXDIGIT = "[A-Fa-f0-9]*";
    public static final String PATTERN_WEPKEY = "[A-Za-z0-9_!*@$%^()+=|<>,.?{}~\"`'#&/:;\\[\\]\\\\\u201d\u2018\u00b4-]*";
    /**
     * Same six-group shape as PATTERN_MAC, but only uppercase hex is listed, and the second digit
     * of the first group must be even (0,2,4,6,8,A,C,E); "02:11:22:33:44:55" matches,
     * "01:11:22:33:44:55" does not.
     */
    public static final String PATTERN_WDS_MAC = "^([0-9A-F][02468ACE][:-])([0-9A-F]{2}[:-]){4}([0-9A-F]{2})$";

    /**
     * , # ` ' / : ; \ [ ] &space;
     */
    public static final String[] PATTERN_DEVICENAME2 = new String[]{",", "#", "`", "'", "/", ":", ";", "\\", "[", "]", " "};
    public static final String PATTERN_IPV4 = "^(([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\.){3}([01]?\\d\\d?|2[0-4]\\d|25[0-5])$";
    /**
     * Accepts full eight-group addresses, forms compressed with a single "::", and forms ending in
     * a dotted IPv4 part; it relies on lookahead, an atomic group and a lookbehind, and \z anchors
     * at the very end of input.
     */
    public static final String PATTERN_IPV6 = "^(((?=(?>.*?::)(?!.*::)))(::)?([0-9a-fA-F]{1,4}::?){0,5}|([0-9a-fA-F]{1,4}:){6})(\\2([0-9a-fA-F]{1,4}(::?|$)){0,2}|((25[0-5]|(2[0-4]|1\\d|[1-9])?\\d)(\\.|$)){4}|[0-9a-fA-F]{1,4}:[0-9a-fA-F]{1,4})(?<![^:]:|\\.)\\z";
    /**
     * One or more labels of 1..63 letters, digits or hyphens, each followed by a dot, where a
     * label may not start or end with '-'; the last label is 2..6 letters. "example.com" matches,
     * while "com" (no dot) and "-a.com" fail.
     */
    public static final String PATTERN_DOMAINNAME = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}$";

    /**
     * An SSID must have 1..32 characters.
     */
    public static final int MINLEN_SSID = 1, MAXLEN_SSID = 32;
    /**
     * The two passphrase forms have different lengths: up to 63 for ASCII text and exactly 64 for
     * the hex form. MINLEN_PASSPHRASE..MAXLEN_PASSPHRASE (8..64) spans both forms.
     */
    public static final int ASCII_MAXLEN_PASSPHRASE = 63, NONASCII_LEN_PASSPHRASE = 64, MINLEN_PASSPHRASE = 8, MAXLEN_PASSPHRASE = 64;
    public static final int MINLEN_MESHPASS = 8, MAXLEN_MESSPASS = 64;
    public static final int MINLEN_DEVICENAME = 1, MAXLEN_DEVICENAME = 32;
    /**
     * A NAS ID is the one account-style field whose minimum is 3 instead of 1.
     */
    public static final int MINLEN_NASID = 3, MAXLEN_NASID = 32;
    public static final int MINLEN_SECRET = 1, MAXLEN_SECRET = 64;
    public static final int MINLEN_USERNAME = 1, MAXLEN_USERNAME = 12;
    public static final int MINLEN_PASSWORD = 1, MAXLEN_PASSWORD = 12;
    public static final int MINLEN_MODELNAME = 1, MAXLEN_MODELNAME = 32;
    /**
     * Distance setting range 0..30 inclusive.
     */
    public static final int MIN_DISTANCE = 0, MAX_DISTANCE = 30;
    /**
     * Transmit power range 8..26; MAX_API_TXPOWER (28) is a separate, higher ceiling kept
     * alongside it.
     */
    public static final int MIN_TXPOWER = 8, MAX_TXPOWER = 26;
    public static final int MAX_API_TXPOWER = 28;
    /**
     * WEP key slots are numbered from 1 to 4, not from 0.
     */
    public static final int MAX_WEPKEY_INDEX = 4, MIN_WEPKEY_INDEX = 1;
    /**
     * Valid timeslots are 2..7; OFF_TIMESLOT (0) lies outside that range, so a range check has to
     * accept it as its own case.
     */
    public static final int MAX_TIMESLOT = 7, MIN_TIMESLOT = 2, OFF_TIMESLOT = 0;
    /**
     * Key interval range 30..3600.
     */
    public static final int MIN_KEYINTERVAL = 30, MAX_KEYINTERVAL = 3600;
    /**
     * Port range 1..65535, the full 16-bit port space without port 0.
     */
    public static final int MIN_WEBPORT = 1, MAX_WEBPORT = 65535;

    /**
     * 2.4 GHz channel numbers 1 through 13, in order.
     */
    public static final Integer[] Radio24GChannels = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13};
    /**
     * 5 GHz channel numbers in steps of 4: 36..64, then 100..144, then 149..165.
     */
    public static final Integer[] Radio5GChannels = {
            36, 40, 44, 48, 52, 56, 60, 64,
            100, 104, 108, 112, 116, 120, 124, 128,
            132, 136, 140, 144, 149, 153, 157, 161, 165};

    /**
     * Tags equal the constant names, "DENY" and "ALLOW".
     */
    public static enum L2AclPolicy implements AttributeValidator.RestEnum<String> {
        DENY, ALLOW;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags are the three-letter uppercase names, starting with SUN at ordinal 0.
     */
    public static enum Weekday implements AttributeValidator.RestEnum<String> {
        SUN, MON, TUE, WED, THU, FRI, SAT;

        public String getTag() {
            return name();
        }

        /**
         * Indexes the string array spn_weekday_list by ordinal, so the array has to list days in
         * declaration order starting from Sunday. Any exception, such as a missing resource or an
         * array shorter than seven entries, yields an empty string instead of propagating.
         */
        public String getDisplayTag(Context context) {
            try {
                String[] strWeekDay = context.getResources().getStringArray(R.array.spn_weekday_list);
                return strWeekDay[ordinal()];
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Same week order as Weekday, but the tags are lowercase two-letter names such as "su" and
     * "mo".
     */
    public static enum Weekday2 implements AttributeValidator.RestEnum<String> {
        su, mo, tu, we, th, fr, sa;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags are the digits "1".."6", not the constant names.
     */
    public static enum Week implements AttributeValidator.RestEnum<String> {
        WEEK_1(1), WEEK_2(2), WEEK_3(3), WEEK_4(4), WEEK_5(5), WEEK_6(6);


        private String tag;

        /**
         * String concatenation turns the number into the tag, e.g. WEEK_3 gets "3".
         */
        Week(int s) {
            this.tag = "" + s;
        }

        @Override
        public String getTag() {
            return tag;
        }

        /**
         * Reads spn_week_list by ordinal, so WEEK_1 takes index 0; any exception returns "".
         */
        public String getDisplayTag(Context context) {
            try {
                String[] strWeekDay = context.getResources().getStringArray(R.array.spn_week_list);
                return strWeekDay[ordinal()];
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Tags are the three-letter uppercase month names, JAN at ordinal 0.
     */
    public static enum Month implements AttributeValidator.RestEnum<String> {
        JAN, FEB, MAR, APR, MAY, JUN, JUL, AUG, SEP, OCT, NOV, DEC;

        public String getTag() {
            return name();
        }

        /**
         * Reads month_list by ordinal, so the resource must list January first; any exception
         * returns "".
         */
        public String getDisplayTag(Context context) {
            try {
                String[] strWeekDay = context.getResources().getStringArray(R.array.month_list);
                return strWeekDay[ordinal()];
            } catch (Exception e) {
                return "";
            }
        }
    }

    /**
     * Tags are language codes: Auto sends "default", English and Traditional_Chinese send the
     * language part of their Locale.
     */
    public static enum LanguageType implements AttributeValidator.RestEnum<String> {
        Auto("default"),
        English(Locale.ENGLISH.getLanguage()),
        /**
         * Locale.TRADITIONAL_CHINESE.getLanguage() returns only "zh", so this tag carries no
         * country or script part.
         */
        Traditional_Chinese(Locale.TRADITIONAL_CHINESE.getLanguage());

        private final String tag;

        LanguageType(String locale) {
            tag = locale;
        }

        /**
         * Maps each constant to its own label resource; Auto shares its branch with default.
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case English:
                    return context.getString(R.string.LANGUAGE_EN);
                case Traditional_Chinese:
                    return context.getString(R.string.LANGUAGE_TC);
                case Auto:
                default:
                    return context.getString(R.string.LANGUAGE_AUTO);
            }
        }

        @Override
        public String getTag() {
            // Each of the three declared constants passes this test and returns its own tag;
            // Auto.tag is the result only for a constant outside that list.
            return Auto == this || English == this || Traditional_Chinese == this ? tag : Auto.tag;
        }

        /**
         * Auto reads Locale.getDefault() at call time, so its result follows any later change of
         * the default locale.
         */
        public Locale getLocale() {
            switch (this) {
                case English:
                    return Locale.ENGLISH;
                case Traditional_Chinese:
                    return Locale.TRADITIONAL_CHINESE;
                case Auto:
                default:
                    return Locale.getDefault();
            }
        }
    }

    /**
     * Checks a netmask string in two steps through NVMUtils: convert it to binary strings, then
     * test the index derived from them.
     */
    public static class NetmaskValidator extends AttributeValidator.SomeValidator<String> {
        @Override
        public boolean isValid(String value) {
            String[] masks = NVMUtils.getIpv4BinaryString(value);
            // A value NVMUtils cannot convert (null result) is rejected before any index is
            // computed.
            if (masks == null)
                return false;

            // The index comes from the binary strings and is tested with null as the first
            // argument of isValidNetmaskIndex.
            int mi = NVMUtils.getNetmaskIndex(masks);
            return NVMUtils.isValidNetmaskIndex(null, mi);
        }
    }

    /**
     * Tags equal the lowercase names, which include the band suffix, e.g. "wds_ap_5g_2".
     */
    public enum WdsLinkMode implements AttributeValidator.RestEnum<String> {
        wds_ap_24g, wds_ap_5g, wds_ap_5g_2,
        wds_bridge_24g, wds_bridge_5g, wds_bridge_5g_2;

        public String getTag() {
            return name();
        }
    }

    /**
     * Link security tags are "none" and "ccmp"; both constants end up with noPost false, CCMP
     * through an explicit false.
     */
    public static enum WDSLinkSecurityType implements AttributeValidator.RestEnum<String> {
        None("none"), CCMP("ccmp", false);

        private String tag;
        private boolean noPost;

        /**
         * The one-argument constructor always sets noPost to false.
         */
        WDSLinkSecurityType(String s) {
            this.tag = s;
            this.noPost = false;
        }

        WDSLinkSecurityType(String s, boolean getOnly) {
            this.tag = s;
            this.noPost = getOnly;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean noPost() {
            return noPost;
        }

        /**
         * None and CCMP map to label resources; the default branch falls back to the raw tag.
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case None:
                    return context.getString(R.string.NoneType);
                case CCMP:
                    return context.getString(R.string.AESAuthType);
                default:
                    return tag;
            }
        }
    }

    /**
     * Operating-mode tags. STA_AP, STA_CR and UNKNOWN_MODE are built with noPost true, and every
     * other constant with false.
     */
    public static enum OpMode implements AttributeValidator.RestEnum<String> {
        ACCESS_POINT("ap"), WDS_AP("wds_ap"), WDS_BRIDGE("wds_bridge"), WDS_STA("wds_sta"),
        STA_AP("sta_ap", true), STA("sta"), P2P_STA_AP("wds_sta_ap"), STA_CR("sta_cr", true),
        UNKNOWN_MODE("unknown", true);

        private String tag;
        private boolean noPost;

        OpMode(String s) {
            this.tag = s;
            this.noPost = false;
        }

        OpMode(String s, boolean getOnly) {
            this.tag = s;
            this.noPost = getOnly;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean noPost() {
            return noPost;
        }

        /**
         * Uses the localized labels by default.
         */
        public String getDisplayTag(Context context) {
            return getDisplayTag(context, true);
        }

        /**
         * When isMultiLanguage is true a localized resource is used, otherwise a fixed _en
         * resource. STA_AP and P2P_STA_AP share the Repeater label. UNKNOWN_MODE uses
         * R.string.Unknown whatever the flag.
         */
        public String getDisplayTag(Context context, boolean isMultiLanguage) {
            switch (this) {
                case ACCESS_POINT:
                    return context.getString(isMultiLanguage ? R.string.ap : R.string.opmode_AP_en);
                case WDS_AP:
                    return context.getString(isMultiLanguage ? R.string.wds_ap : R.string.opmode_WDS_AP_en);
                case WDS_BRIDGE:
                    return context.getString(isMultiLanguage ? R.string.WDS_Bridge : R.string.opmode_WDS_Bridge_en);
                case WDS_STA:
                    return context.getString(isMultiLanguage ? R.string.wds_sta : R.string.opmode_WDS_Station_en);
                case STA_AP:
                case P2P_STA_AP:
                    return context.getString(isMultiLanguage ? R.string.Repeater : R.string.opmode_STA_AP_en);
                case STA:
                    return context.getString(isMultiLanguage ? R.string.sta : R.string.opmode_STA_en);
                case STA_CR:
                    return context.getString(isMultiLanguage ? R.string.Client_Router : R.string.opmode_STA_CR_en);
                case UNKNOWN_MODE:
                    return context.getString(R.string.Unknown);
                default:
                    return "";
            }
        }

        /**
         * Only STA is relabelled as Station here; every other mode, WDS_STA included, falls
         * through to the two-argument form.
         */
        public String getDisplayTag(Context context, boolean isP2p, boolean isMultiLanguage) {
            // P2p station: show "Station" instead of "sta".
            if (isP2p && this == STA)
                return context.getString(isMultiLanguage ? R.string.Station : R.string.opmode_Station_en);
            return getDisplayTag(context, isMultiLanguage);
        }

        /**
         * Order of checks matters: showExtender is tested first, so STA_AP with both showExtender
         * and isP2p true shows Extender. P2P_STA_AP is not covered by showExtender and keeps the
         * Repeater label. With isP2p, WDS_STA shows Station here, whereas the three-argument
         * overload leaves it as wds_sta.
         */
        public String getDisplayTag(Context context, boolean isP2p, boolean isMultiLanguage, boolean showExtender) {
            // Repeater shown as Extender:
            if (showExtender && (this == STA_AP))
                return context.getString(isMultiLanguage ? R.string.Extender : R.string.opmode_STA_AP_Extender_en);

            // P2p: show "Station" / "AP" instead of "sta" / "wds_sta ...".
            if (isP2p) {
                if (this == STA || this == WDS_STA) {
                    return context.getString(isMultiLanguage ? R.string.Station : R.string.opmode_Station_en);
                } else if (this == WDS_AP) {
                    return context.getString(isMultiLanguage ? R.string.ap : R.string.opmode_AP_en);
                }
            }

            // Default display name:
            return getDisplayTag(context, isMultiLanguage);

        }
    }

    /**
     * Per-band operating modes. Several constants share one tag, e.g. WDS_AP_24g, WDS_AP_5g and
     * WDS_AP_5g2 all send "wds_ap", so the tag alone does not tell the band. Only STA_AP is built
     * with noPost true, while its band variants use false.
     */
    public static enum OpModeApiType implements AttributeValidator.RestEnum<String> {
        ACCESS_POINT("ap"), WDS_AP_24g("wds_ap"), WDS_AP_5g("wds_ap"), WDS_AP_5g2("wds_ap"),
        WDS_BRIDGE("wds_bridge"), WDS_STA_24g("wds_sta"), WDS_STA_5g("wds_sta"), WDS_STA_5g2("wds_sta"),
        STA_AP("sta_ap", true), STA_AP_24g("sta_ap"), STA_AP_5g("sta_ap"), STA_AP_5g2("sta_ap"),
        P2P_STA_AP_24g("wds_sta_ap"), P2P_STA_AP_5g("wds_sta_ap"), P2P_STA_AP_5g2("wds_sta_ap"),
        STA_24g("sta"), STA_5g("sta"), STA_5g2("sta"), ENJET_ON("enjet");

        private String tag;
        private boolean noPost;

        OpModeApiType(String s) {
            this.tag = s;
            this.noPost = false;
        }

        OpModeApiType(String s, boolean getOnly) {
            this.tag = s;
            this.noPost = getOnly;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean noPost() {
            return noPost;
        }

        /**
         * Band variants of one mode share one label. STA_AP and the final constant have no case of
         * their own and return "" through the default branch.
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case ACCESS_POINT:
                    return context.getString(R.string.ap);
                case WDS_AP_24g:
                case WDS_AP_5g:
                case WDS_AP_5g2:
                    return context.getString(R.string.wds_ap);
                case WDS_BRIDGE:
                    return context.getString(R.string.WDS_Bridge);
                case WDS_STA_24g:
                case WDS_STA_5g:
                case WDS_STA_5g2:
                    return context.getString(R.string.wds_sta);
                case STA_AP_24g:
                case STA_AP_5g:
                case STA_AP_5g2:
                case P2P_STA_AP_24g:
                case P2P_STA_AP_5g:
                case P2P_STA_AP_5g2:
                    return context.getString(R.string.Repeater);
                case STA_24g:
                case STA_5g:
                case STA_5g2:
                    return context.getString(R.string.sta);
                default:
                    return "";
            }
        }
    }

    /**
     * Tags equal the constant names, mixing a plain "ap" with band-suffixed WDS names.
     */
    public static enum SsidMode implements AttributeValidator.RestEnum<String> {
        ap, wds_ap_24g, wds_ap_5g, wds_ap_5g_2, enjet;

        public String getTag() {
            return name();
        }
    }

    /**
     * Plain enum without RestEnum, so it has no tag or noPost; it names which of two SSIDs a band
     * check covers.
     */
    public static enum EnableBandsCheckType {
        NONE, AP_SSID1, AP_SSID2, BOTH
    }

    /**
     * Multi-band tags join the single-band tags of WifiRadioType with '|', e.g. RADIO_24G5G12
     * sends "2_4G|5G|5G-2".
     */
    public static enum BandOption implements AttributeValidator.RestEnum<String> {
        RADIO_24G("2_4G"), RADIO_5G("5G"), RADIO_5G2("5G-2"),
        RADIO_24G5G("2_4G|5G"), RADIO_24G5G2("2_4G|5G-2"),
        RADIO_5G12("5G|5G-2"), RADIO_24G5G12("2_4G|5G|5G-2");

        private String tag;

        BandOption(String s) {
            this.tag = s;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    /**
     * Single-band tags, the same strings BandOption uses for its one-band constants.
     */
    public static enum WifiRadioType implements AttributeValidator.RestEnum<String> {
        RADIO_24G("2_4G"), RADIO_5G("5G"), RADIO_5G2("5G-2");

        private String tag;

        WifiRadioType(String s) {
            this.tag = s;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    /**
     * Tags are the lowercase names combining mode and band, e.g. "sta_ap_5g".
     */
    public static enum StaMode implements AttributeValidator.RestEnum<String> {
        wds_sta_24g, wds_sta_5g, wds_sta_5g_2,
        sta_24g, sta_5g, sta_5g_2,
        sta_ap_24g, sta_ap_5g, sta_ap_5g_2,
        wds_sta_ap_24g, wds_sta_ap_5g, wds_sta_ap_5g_2;

        public String getTag() {
            return name();
        }
    }

    /**
     * INT is not stored on any Country; getRegdomainCountryList treats it as "no filter".
     */
    public static enum RegDomainType implements AttributeValidator.RestEnum<String> {
        FCC, ETSI, INT;

        public String getTag() {
            return name();
        }
    }

    /**
     * Builds a new mutable list in declaration order on every call. For FCC it returns only
     * countries whose specialDomain is FCC, starting Argentina, Brazil, Canada. For INT or a null
     * argument it returns every Country, including those with no domain, which appear in no other
     * list.
     */
    public static List<GsonRules.Country> getRegdomainCountryList(RegDomainType type) {
        if (type == RegDomainType.INT) {
            // Reassigning the parameter to null turns the filter below into "accept all".
            type = null;
        }
        ArrayList<Country> list = new ArrayList<Country>();
        for (Country country : Country.values()) {
            // Comparison is by identity, which is correct for enum constants; a country whose
            // specialDomain is null is skipped unless type is null.
            if (type == null || country.specialDomain == type)
                list.add(country);
        }
        return list;
    }

    /**
     * Each constant carries a tag and an optional regulatory domain. Multi-word names get a tag
     * with spaces, e.g. CostaRica sends "Costa Rica", while others send their own name.
     */
    public static enum Country implements AttributeValidator.RestEnum<String> {
        Albania(RegDomainType.ETSI),
        Algeria,
        Argentina(RegDomainType.FCC),
        Australia,
        Austria(RegDomainType.ETSI),
        Bahrain,
        Belgium(RegDomainType.ETSI),
        Brazil(RegDomainType.FCC),
        Brunei,
        Bulgaria(RegDomainType.ETSI),
        Canada(RegDomainType.FCC),
        Chile(RegDomainType.FCC),
        China,
        Colombia(RegDomainType.FCC),
        CostaRica("Costa Rica", RegDomainType.FCC),
        Croatia(RegDomainType.ETSI),
        CzechRepublic("Czech Republic", RegDomainType.ETSI),
        Denmark(RegDomainType.ETSI),
        DominicanRepublic("Dominican Republic", RegDomainType.FCC),
        Ecuador(RegDomainType.FCC),
        Egypt,
        Estonia(RegDomainType.ETSI),
        Finland(RegDomainType.ETSI),
        France(RegDomainType.ETSI),
        Germany(RegDomainType.ETSI),
        Greece(RegDomainType.ETSI),
        Guatemala(RegDomainType.FCC),
        Honduras(RegDomainType.FCC),
        /**
         * Has a custom tag but no domain, so getRegdomainCountryList returns it only for INT or
         * null.
         */
        HongKong("Hong Kong"),
        Hungary(RegDomainType.ETSI),
        Iceland(RegDomainType.ETSI),
        India,
        Indonesia,
        Iran,
        Ireland(RegDomainType.ETSI),
        Israel,
        Italy(RegDomainType.ETSI),
        Japan,
        Jordan,
        Kuwait,
        Lebanon,
        Luxembourg(RegDomainType.ETSI),
        Macau,
        Malaysia,
        Mexico(RegDomainType.FCC),
        Monaco(RegDomainType.ETSI),
        Morocco,
        Nepal,
        Kenya,
        Netherlands(RegDomainType.ETSI),
        NewZealand("New Zealand"),
        Norway(RegDomainType.ETSI),
        Oman,
        Pakistan,
        Panama(RegDomainType.FCC),
        Peru(RegDomainType.FCC),
        Philippines,
        Poland(RegDomainType.ETSI),
        Portugal(RegDomainType.ETSI),
        PuertoRico("Puerto Rico", RegDomainType.FCC),
        Qatar,
        Romania(RegDomainType.ETSI),
        Russia(RegDomainType.ETSI),
        Singapore,
        Slovakia(RegDomainType.ETSI),
        Slovenia(RegDomainType.ETSI),
        SouthAfrica("South Africa"),
        SouthKorea("South Korea"),
        Spain(RegDomainType.ETSI),
        SriLanka("Sri Lanka"),
        Sweden(RegDomainType.ETSI),
        Switzerland(RegDomainType.ETSI),
        Taiwan(RegDomainType.FCC),
        Thailand,
        Tunisia,
        Turkey,
        UnitedArabEmirates("United Arab Emirates"),
        Ukraine,
        UnitedKingdom("United Kingdom", RegDomainType.ETSI),
        Uruguay(RegDomainType.FCC),
        USA(RegDomainType.FCC),
        Uzbekistan,
        Venezuela(RegDomainType.FCC),
        Vietnam;

        /**
         * Set once by one of the four constructors; specialDomain stays null for constants
         * declared without a domain.
         */
        private String tag;
        private RegDomainType specialDomain;

        /**
         * Default constructor: the tag is the constant name and there is no domain, as for
         * Algeria.
         */
        Country() {
            this.tag = name();
            this.specialDomain = null;
        }

        Country(RegDomainType rdt) {
            this.tag = name();
            this.specialDomain = rdt;
        }

        Country(String s) {
            this.tag = s;
            this.specialDomain = null;
        }

        Country(String s, RegDomainType rdt) {
            this.tag = s;
            this.specialDomain = rdt;
        }

        @Override
        public String getTag() {
            return tag;
        }

        /**
         * Returns null for countries declared without a domain, so callers must handle null.
         */
        public RegDomainType getSpecialDomain() {
            return specialDomain;
        }
    }

    /**
     * Tags are lowercase 802.11 mode strings such as "11na".
     */
    public static enum RadioHWMode implements AttributeValidator.RestEnum<String> {
        RADIO_11A("11a"), RADIO_11B("11b"), RADIO_11G("11g"),
        RADIO_11BG("11bg"), RADIO_11N("11n"), RADIO_11NA("11na"),
        RADIO_11AC("11ac"), RADIO_11NG("11ng");

        private String tag;

        RadioHWMode(String s) {
            this.tag = s;
        }

        @Override
        public String getTag() {
            return tag;
        }

        /**
         * Each constant maps to a repeater_ht_mode_ resource; the default branch returns the tag.
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case RADIO_11A:
                    return context.getString(R.string.repeater_ht_mode_11a);
                case RADIO_11B:
                    return context.getString(R.string.repeater_ht_mode_11b);
                case RADIO_11G:
                    return context.getString(R.string.repeater_ht_mode_11g);
                case RADIO_11BG:
                    return context.getString(R.string.repeater_ht_mode_11bg);
                case RADIO_11N:
                    return context.getString(R.string.repeater_ht_mode_11n);
                case RADIO_11AC:
                    return context.getString(R.string.repeater_ht_mode_11ac);
                case RADIO_11NA:
                    return context.getString(R.string.repeater_ht_mode_11na);
                case RADIO_11NG:
                    return context.getString(R.string.repeater_ht_mode_11ng);
                default:
                    return tag;
            }
        }
    }

    /**
     * Radio channel HTMode ConfigType
     */
    public static enum ChannelHtMode implements AttributeValidator.RestEnum<String> {
        /**
         * Channel width tags equal the names except NA, which sends "N/A" and is the only constant
         * with noPost true.
         */
        HT20, HT20_40, HT40, HT80, NA("N/A", true);

        private String tag;
        private boolean noPost;

        /**
         * The tag is the name, so HT20_40 sends "HT20_40" even though its label is "20MHz/40MHz".
         */
        ChannelHtMode() {
            this.tag = name();
            this.noPost = false;
        }

        ChannelHtMode(String tag, boolean getOnly) {
            this.tag = tag;
            this.noPost = getOnly;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean noPost() {
            return noPost;
        }

        /**
         * Width labels are fixed strings; only NA goes through a string resource.
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case HT40:
                    return "40MHz";
                case HT20:
                    return "20MHz";
                case HT20_40:
                    return "20MHz/40MHz";
                case HT80:
                    return "80MHz";
                case NA:
                    return context.getString(R.string.NA);
                default:
                    return "";
            }

        }
    }

    /**
     * Captive portal mode
     */
    public static enum CaptivePortalMode implements AttributeValidator.RestEnum<String> {
        /**
         * Tags equal the names "Bridge", "NAT" and "Disable".
         */
        Bridge, NAT, Disable;

        public String getTag() {
            return name();
        }
    }

    /**
     * Encryption tags are display-style strings; WEP is built with noPost true, DISABLED and
     * WPA2_PSK with false.
     */
    public static enum EncryptType3 implements AttributeValidator.RestEnum<String> {
        DISABLED("Disabled"), WEP("WEP", true), WPA2_PSK("WPA2-PSK");

        private String tag;
        private boolean noPost;

        EncryptType3(String s) {
            this.tag = s;
            this.noPost = false;
        }

        EncryptType3(String s, boolean getOnly) {
            this.tag = s;
            this.noPost = getOnly;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean noPost() {
            return noPost;
        }

        /**
         * DISABLED gets the NoneType resource; WEP and WPA2_PSK show their tag text.
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case DISABLED:
                    return context.getString(R.string.NoneType);
                case WEP:
                case WPA2_PSK:
                    return tag;
                default:
                    return name();
            }
        }
    }

    /**
     * Tags equal the names; only AES has noPost false, and the other four are built with true.
     */
    public static enum AuthType implements AttributeValidator.RestEnum<String> {
        TKIP(true), AES(false), BOTH(true), OPEN(true), SHARED(true);

        private boolean noPost;

        AuthType(boolean getonly) {
            this.noPost = getonly;
        }

        @Override
        public String getTag() {
            return name();
        }

        @Override
        public boolean noPost() {
            return noPost;
        }
    }

    /**
     * Tags "TKIP" and "AES" with no noPost override.
     */
    public static enum AuthType2 implements AttributeValidator.RestEnum<String> {
        TKIP, AES;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags equal the names; AES is the one constant with noPost false.
     */
    public static enum AuthType3 implements AttributeValidator.RestEnum<String> {
        AES(false), OPEN(true), SHARED(true);

        @Override
        public String getTag() {
            return name();
        }

        @Override
        public boolean noPost() {
            return noPost;
        }

        /**
         * Declared after the methods, which Java allows; the constructor sets it before any
         * constant is used.
         */
        private boolean noPost;

        AuthType3(boolean noPost) {
            this.noPost = noPost;
        }
    }

    /**
     * Tags "hex" and "ascii", each with its own label resource.
     */
    public static enum WepInputType implements AttributeValidator.RestEnum<String> {
        hex, ascii;

        public String getTag() {
            return name();
        }

        public String getDisplayTag(Context context) {
            switch (this) {
                case hex:
                    return context.getString(R.string.HEXWEPInputType);
                case ascii:
                    return context.getString(R.string.ASCIIWEPInputType);
                default:
                    return null;
            }
        }
    }

    /**
     * Tags spell out key sizes, e.g. WEP_104 sends "104/128-bit".
     */
    public static enum WepKeyLength implements AttributeValidator.RestEnum<String> {
        WEP_40("40/60-bit"), WEP_104("104/128-bit"), WEP_128("128/152-bit");

        private String tag;

        WepKeyLength(String s) {
            this.tag = s;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    /**
     * Tags "open" and "shared", each with its own label resource.
     */
    public static enum WepAuthType implements AttributeValidator.RestEnum<String> {
        open, shared;

        public String getTag() {
            return name();
        }

        public String getDisplayTag(Context context) {
            switch (this) {
                case open:
                    return context.getString(R.string.OpenWEPAuthType);
                case shared:
                    return context.getString(R.string.SharedWEPAuthType);
                default:
                    return null;
            }
        }
    }

    /**
     * Tags are display-style names. WPA_EAP and WPA2_EAP are built with noPost true, and the rest
     * with false.
     */
    public static enum EncryptType2 implements AttributeValidator.RestEnum<String> {
        DISABLED("Disabled"), WEP("WEP"), WPA_PSK("WPA-PSK", false),
        WPA2_PSK("WPA2-PSK"), WPA_EAP("WPA-Enterprise", true), WPA2_EAP("WPA2-Enterprise", true);
        private String tag;
        private boolean noPost;

        EncryptType2(String s) {
            this.tag = s;
            this.noPost = false;
        }

        EncryptType2(String s, boolean getOnly) {
            this.tag = s;
            this.noPost = getOnly;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean noPost() {
            return noPost;
        }

        /**
         * Only DISABLED maps to a resource; every other constant shows its tag.
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case DISABLED:
                    return context.getString(R.string.NoneType);
                default:
                    return tag;
            }
        }

        /**
         * With supportWPA3 true only WPA2_PSK swaps to the WPA3 label; every other case, or a
         * false flag, goes to the one-argument form.
         */
        public String getDisplayTag(Context context, boolean supportWPA3) {
            if (supportWPA3) {
                switch (this) {
                    case WPA2_PSK:
                        return context.getString(R.string.WPA3_WPA2PSKEncryptionType);
                }
            }
            return getDisplayTag(context);
        }
    }

    /**
     * noPost is false only for DISABLED, OWE, WPA2_PSK and WPA2WPA3_PSK; the other nine constants
     * are built with true.
     */
    public static enum EncryptType implements AttributeValidator.RestEnum<String> {
        DISABLED("Disabled"), OWE("OWE"), WEP("WEP", true),
        WPA_PSK("WPA-PSK", true), WPA2_PSK("WPA2-PSK"), WPA3_PSK("WPA3-SAE", true),
        WPA_PSK_MIX("WPA-PSK-Mixed", true), WPA2WPA3_PSK("WPA3-SAE-Mixed"),
        WPA_EAP("WPA-Enterprise", true), WPA2_EAP("WPA2-Enterprise", true),
        WPA3_EAP("WPA3-Enterprise", true), WPA_EAP_MIX("WPA-Mixed-Enterprise", true),
        WPA3_EAP_MIX("WPA3-Mixed-Enterprise", true);

        private String tag;
        private boolean noPost;

        EncryptType(String s) {
            this.tag = s;
            this.noPost = false;
        }

        EncryptType(String s, boolean getOnly) {
            this.tag = s;
            this.noPost = getOnly;
        }

        @Override
        public String getTag() {
            return tag;
        }

        @Override
        public boolean noPost() {
            return noPost;
        }

        /**
         * DISABLED and the two WPA3 PSK constants use resources; every other constant shows its
         * tag, e.g. OWE shows "OWE".
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case DISABLED:
                    return context.getString(R.string.NoneType);
                case WPA3_PSK:
                    return context.getString(R.string.WPA3_WPA3SAEEncryptionType);
                case WPA2WPA3_PSK:
                    return context.getString(R.string.WPA3_WPA3SAEMixedEncryptionType);
                default:
                    return tag;
            }
        }

        /**
         * Same rule as EncryptType2: with supportWPA3 only WPA2_PSK changes its label, and
         * everything else delegates.
         */
        public String getDisplayTag(Context context, boolean supportWPA3) {
            if (supportWPA3) {
                switch (this) {
                    case WPA2_PSK:
                        return context.getString(R.string.WPA3_WPA2PSKEncryptionType);
                }
            }
            return getDisplayTag(context);
        }
    }

    /**
     * Scan security tags equal the names.
     */
    public static enum ScanSecurity implements AttributeValidator.RestEnum<String> {
        OPEN, WEP, PSK, EAP;

        public String getTag() {
            return name();
        }
    }

    /**
     * Mixed tags: OPEN, WEP, WPA and WPA2 send their names, while the rest send hyphen or slash
     * forms such as "WPA/WPA2-PSK".
     */
    public static enum ScanSecurity2 implements AttributeValidator.RestEnum<String> {
        OPEN, WEP, WPA, WPA2,
        WPA_PSK("WPA-PSK"), WPA2_PSK("WPA2-PSK"),
        WPA_WPA2("WPA/WPA2"), WPA_WPA2_PSK("WPA/WPA2-PSK");

        private String tag;

        /**
         * The no-argument constructor copies name() into the tag.
         */
        ScanSecurity2() {
            this.tag = name();
        }

        ScanSecurity2(String tag) {
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }

    /**
     * Tags equal the lowercase names.
     */
    public static enum IptableProfile implements AttributeValidator.RestEnum<String> {
        none, proxy1, proxy2;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags "MSCHAP" and "MSCHAPV2".
     */
    public static enum EapAuth implements AttributeValidator.RestEnum<String> {
        MSCHAP, MSCHAPV2;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags "ttls" and "peap".
     */
    public static enum EapMethod implements AttributeValidator.RestEnum<String> {
        ttls, peap;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags equal the names "AP_role" and "Station_role".
     */
    public static enum EnjetRole implements AttributeValidator.RestEnum<String> {
        AP_role, Station_role;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags "Gateway" and "AP".
     */
    public static enum MeshRole implements AttributeValidator.RestEnum<String> {
        Gateway, AP;

        public String getTag() {
            return name();
        }
    }

    /**
     * Integer tags 0..4 that match the declaration order.
     */
    public static enum APConnectionMode implements AttributeValidator.RestEnum<Integer> {
        REGULAR_MODE(0),
        EXTENDER_MODE(1),
        EXTENDER_WIZARD_MODE(2),
        WIZARD_MODE(3),
        REPEATER_MODE(4);

        private int tag;

        APConnectionMode(int s) {
            this.tag = s;
        }

        @Override
        public Integer getTag() {
            return tag;
        }
    }

    /**
     * Tags equal the names, underscores included.
     */
    public static enum FirmwareUpgradeOption implements AttributeValidator.RestEnum<String> {
        Upgrade_from_server, Upgrade_locally;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags equal the lowercase names such as "prefer_5g".
     */
    public static enum SteeringType implements AttributeValidator.RestEnum<String> {
        band_balance, force_5g, prefer_5g;

        public String getTag() {
            return name();
        }
    }

    /**
     * Hour tags "00:00".."23:00", with TIME_n sending hour n zero-padded.
     */
    public static enum DayLightTime implements AttributeValidator.RestEnum<String> {
        TIME_0("00:00"), TIME_1("01:00"), TIME_2("02:00"), TIME_3("03:00"),
        TIME_4("04:00"), TIME_5("05:00"), TIME_6("06:00"), TIME_7("07:00"),
        TIME_8("08:00"), TIME_9("09:00"), TIME_10("10:00"), TIME_11("11:00"),
        TIME_12("12:00"), TIME_13("13:00"), TIME_14("14:00"), TIME_15("15:00"),
        TIME_16("16:00"), TIME_17("17:00"), TIME_18("18:00"), TIME_19("19:00"),
        TIME_20("20:00"), TIME_21("21:00"), TIME_22("22:00"), TIME_23("23:00");

        private String tag;

        DayLightTime(String s) {
            this.tag = s;
        }

        @Override
        public String getTag() {
            return tag;
        }
    }

    /**
     * Tags "Manual" and "Auto".
     */
    public static enum TimeMode implements AttributeValidator.RestEnum<String> {
        Manual, Auto;

        public String getTag() {
            return name();
        }
    }

    /**
     * Each tag holds the UTC offset text followed by sample places, and is sent as the whole
     * string.
     */
    public static enum TimeZone implements AttributeValidator.RestEnum<String> {
        UTC_W12("UTC-12:00 Kwajalein"),
        UTC_W11("UTC-11:00 Midway Island, Samoa"),
        UTC_W10("UTC-10:00 Hawaii"),
        UTC_W09("UTC-09:00 Alaska"),
        UTC_W08("UTC-08:00 Pacific Time"),
        UTC_W07_A("UTC-07:00 Arizona"),
        UTC_W07_M("UTC-07:00 Mountain Time"),
        UTC_W06_M("UTC-06:00 Mexico"),
        UTC_W06_C("UTC-06:00 Central Time"),
        UTC_W05_C("UTC-05:00 Colombia, Panama"),
        UTC_W05_E("UTC-05:00 Eastern Time"),
        UTC_W04_BO("UTC-04:00 Bolivia, Venezuela"),
        UTC_W04_A("UTC-04:00 Atlantic Time"),
        UTC_W04_BR("UTC-04:00 Brazil West"),
        UTC_W0330("UTC-03:30 Newfoundland"),
        UTC_W03_GR("UTC-03:00 Greenland"),
        UTC_W03_B("UTC-03:00 Brazil East"),
        UTC_W03_GU("UTC-03:00 Guyana"),
        UTC_W02("UTC-02:00 Mid-Atlantic"),
        UTC_W01("UTC-01:00 Azores"),
        UTC_E00_G("UTC+00:00 Gambia, Liberia, Morocco"),
        UTC_E00_E("UTC+00:00 England"),
        UTC_E01_T("UTC+01:00 Tunisia"),
        UTC_E01_F("UTC+01:00 France, Germany, Italy"),
        UTC_E02_S("UTC+02:00 South Africa"),
        UTC_E02_G("UTC+02:00 Greece, Ukraine, Romania, Turkey"),
        UTC_E03_I("UTC+03:00 Iraq, Jordan, Kuwait"),
        UTC_E03_F("UTC+03:00 Finland"),
        UTC_E04("UTC+04:00 Armenia"),
        /**
         * The only constant built with the two-argument constructor set to true, so it alone
         * reports noPost true.
         */
        UTC_E04_A("UTC+04:00 United Arab Emirates", true),
        UTC_E05("UTC+05:00 Pakistan, Russia"),
        UTC_E0530("UTC+05:30 Bombay, Calcutta, Madras, New Delhi"),
        UTC_E06("UTC+06:00 Bangladesh, Russia"),
        UTC_E07("UTC+07:00 Thailand, Russia"),
        UTC_E08("UTC+08:00 China, Hong Kong, Western Australia, Singapore, Taiwan, Russia"),
        UTC_E09("UTC+09:00 Japan, Korea"),
        UTC_E0930("UTC+09:30 South Australia"),
        UTC_E10_G("UTC+10:00 Guam, Russia"),
        UTC_E10_A("UTC+10:00 Australia"),
        UTC_E11("UTC+11:00 Solomon Islands"),
        UTC_E12_F("UTC+12:00 Fiji"),
        UTC_E12_N("UTC+12:00 New Zealand");

        private String tag;
        private boolean regularTimeZone;

        TimeZone(String tag) {
            this.tag = tag;
            this.regularTimeZone = false;
        }

        TimeZone(String tag, boolean regularTimezone) {
            this.tag = tag;
            this.regularTimeZone = regularTimezone;
        }

        /**
         * Returns the flag set in the constructor, which is false for every zone except UTC_E04_A.
         */
        @Override
        public boolean noPost() {
            return regularTimeZone;
        }

        @Override
        public String getTag() {
            return tag;
        }

        /**
         * Only UTC_E03_F uses a string resource; every other zone shows its tag text.
         */
        public String getDisplayTag(Context context) {
            switch (this) {
                case UTC_E03_F:
                    return context.getString(R.string.timezone_UTC_03_00);
                default:
                    return tag;
            }
        }
    }

    /**
     * Tags equal the lowercase protocol names.
     */
    public static enum ConnectivityProtocol implements AttributeValidator.RestEnum<String> {
        phylink, arpdup, icmp, http, https, dns;

        public String getTag() {
            return name();
        }
    }

    /**
     * Integer tags: INIT is -1 and OK is 1.
     */
    public static enum HostStatus implements AttributeValidator.RestEnum<Integer> {
        INIT(-1), OK(1);

        private Integer tag;

        HostStatus(int s) {
            this.tag = s;
        }

        @Override
        public Integer getTag() {
            return tag;
        }
    }

    /**
     * Codes group by hundreds: 0 and 1 for init and OK, 1xx ICMP, 2xx ARP, 3xx DNS, 4xx HTTP, 5xx
     * HTTPS, 6xx PHYLINK; e.g. DNS_NO_RESPONSE is 304.
     */
    public static enum ConnectivityStatus implements AttributeValidator.RestEnum<Integer> {
        LINK_INIT(0), STATUS_OK(1),
        ICMP_CREATE_ERR(100), ICMP_SEND_ERR(101), ICMP_RCV_ERR(102),
        ICMP_DATA_ERR(103), ICMP_NO_RESPONSE(104), ARP_CREATE_ERR(200),
        ARP_SEND_ERR(201), ARP_DATA_ERR(202), ARP_RCV_ERR(203),
        ARP_DUPLICATE(204), DNS_CREATE_ERR(300), DNS_SEND_ERR(301),
        DNS_RCV_ERR(302), DNS_DATA_ERR(303), DNS_NO_RESPONSE(304),
        HTTP_DATA_ERR(400), HTTP_DNS_ERR(401), HTTP_CREATE_ERR(402),
        HTTP_SEND_ERR(403), HTTP_RCV_ERR(404), HTTP_CONN_ERR(405),
        HTTP_PAGE_ERR(406), HTTP_NO_RESPONSE(407), HTTPS_DATA_ERR(500),
        HTTPS_DNS_ERR(501), HTTPS_CREATE_ERR(502), HTTPS_SEND_ERR(503),
        HTTPS_HANDSHAKE_ERR(504), HTTPS_RCV_ERR(505), HTTPS_CONN_ERR(506),
        HTTPS_PAGE_ERR(507), HTTPS_NO_RESPONSE(508), PHYLINK_DATA_ERR(600),
        PHYLINK_CREATE_ERR(601), PHYLINK_DOWN(602), PHYLINK_UNKNOWN(603);

        private int tag;

        ConnectivityStatus(int s) {
            this.tag = s;
        }

        @Override
        public Integer getTag() {
            return tag;
        }
    }

    /**
     * Checks an optional IPv6 value, where an empty string counts as valid.
     */
    public static class IPv6LessValidator extends AttributeValidator.SomeValidator<String> {

        @Override
        public boolean isValid(String s) {
            // A null value throws NullPointerException from isEmpty() before the pattern is
            // reached.
            if (s.isEmpty())
                return true;    // an empty value is accepted.

            // Uses matches(), so the whole string must fit the pattern, not just a part of it.
            Pattern p = AttributeValidator.getPattern(PATTERN_IPV6, true);
            return p.matcher(s).matches();
        }
    }

    /**
     * Optional IPv4 check: "" passes, and a null value throws NullPointerException from isEmpty().
     */
    public static class IPv4LessValidator extends AttributeValidator.SomeValidator<String> {
        @Override
        public boolean isValid(String s) {
            if (s.isEmpty())
                return true;

            Pattern p = AttributeValidator.getPattern(PATTERN_IPV4, true);
            return p.matcher(s).matches();
        }
    }

    /**
     * Tags "DHCP" and "Static".
     */
    public static enum DhcpMode implements AttributeValidator.RestEnum<String> {
        DHCP, Static;

        public String getTag() {
            return name();
        }
    }

    /**
     * Tags "Low", "Medium" and "High".
     */
    public static enum StaPriority implements AttributeValidator.RestEnum<String> {
        Low, Medium, High;

        public String getTag() {
            return name();
        }
    }

    /**
     * WDS link cipher; "ccmp" is the one that needs a passphrase.
     */
    public static enum CipherMode implements AttributeValidator.RestEnum<String> {
        /**
         * Tags equal the lowercase names "none" and "ccmp".
         */
        none, ccmp;

        public String getTag() {
            return name();
        }
    }

    /**
     * No tag of these sets appears in the code or in the device samples, so they have no
     * constants yet.
     */
    public static enum RadiusType implements AttributeValidator.RestEnum<String> {
        /**
         * The lone ';' closes an empty constant list, so values() returns an empty array and no
         * tag can be produced.
         */
        ;

        public String getTag() {
            return name();
        }
    }

    public static enum LinkFlags implements AttributeValidator.RestEnum<String> {
        /**
         * Also empty: the ';' ends a constant list with no members.
         */
        ;

        public String getTag() {
            return name();
        }
    }
}
