/*
 * Holds what is known about one device found on the network, and keeps it current as new reports
 * arrive. The three value constructors all pass through init, which turns null strings into empty
 * ones, trims the version to three parts, splits a date-time string into three fields, and turns
 * comma-separated MAC and mode strings into collections. The copy constructor and
 * update(BonjourDeviceInfo) build new lists and clone the mode array, so after those calls no two
 * objects share them. Both update methods overwrite a field only when the incoming value has data,
 * so a partial report does not blank out earlier values.
 */
package com.Melberel.EnJet.storage;

import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.metadata.GsonRules;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BonjourDeviceInfo implements Serializable {
    public String model = null;
    public String name = null;
    /**
     * Stays -1 until a constructor or update supplies a port; update only accepts values above
     * zero.
     */
    public int port = -1;
    public String ipAddress = null;
    public String macAddress = null;
    public String domain = null;
    public String version = null;
    public String date = null;
    public String date2 = null;
    public String time2 = null;
    public String ip6Address = null;
    public String account = null;
    public String password = null;
    /**
     * Boxed, unlike the other flags; the nine-argument update treats a null value as leave
     * unchanged.
     */
    public Boolean isEnjet = false;
    public boolean isMarked = false;
    public boolean isOnline = false;
    public boolean enjet_enable = false;
    public SupportRadio support_radio = null;
    public String reg_domain = null;
    /**
     * Upper-cased by init; the copy constructor and update(BonjourDeviceInfo) replace it with a
     * resizable ArrayList.
     */
    public List<String> wlan_macs = null;
    public boolean outdoor = false;
    /**
     * Null when init received no tag string, and an empty array when none of the given tags was
     * recognised.
     */
    public GsonRules.OpMode[] support_opmode = null;
    public List<String> mgmt_clients_mac = null;
    public boolean is_controlled = false;
    public boolean support_wds_setting = false;
    public boolean ignoreFW = false;


    /**
     * Leaves every field at its declared default, so the strings and lists stay null.
     */
    public BonjourDeviceInfo() {

    }

    /**
     * Sets only the basic identity fields; the radio, regional, MAC-list and mode data get their
     * empty defaults, so support_opmode ends up null and both MAC lists are empty.
     */
    public BonjourDeviceInfo(String model, String name,
                             String mac, String domain, String ip, String ip6,
                             int port, String version,
                             String date,
                             boolean enjet) {
        init(model, name, mac, domain, ip, ip6, port, version, enjet, null, false, date, null, null, false, null, null, false, false);
    }

    public BonjourDeviceInfo(String model, String name,
                             String mac, String domain, String ip, String ip6,
                             int port, String version,
                             boolean enjet, SupportRadio support_radio, boolean enjet_enable,
                             String date, String reg_domain,
                             String wlan_macs, boolean outdoor, String support_opmode_tags, String str_mgmt_clients_mac, boolean is_controlled, boolean support_wds_setting) {
        init(model, name, mac, domain, ip, ip6, port, version, enjet, support_radio, enjet_enable, date, reg_domain, wlan_macs, outdoor, support_opmode_tags, str_mgmt_clients_mac, is_controlled, support_wds_setting);
    }

    /**
     * Model becomes empty and port is fixed at 80; domain, IPv6 and version are passed as null and
     * become empty strings in init.
     */
    public BonjourDeviceInfo(String name, String mac, String ip, String date, boolean enjet) {
        init("", name, mac, null, ip, null, 80, null, enjet, null, false, date, null, null, false, null, null, false, false);
    }

    /**
     * Copies field by field but runs the version through convertFirmware again and turns null
     * lists into empty ArrayLists; a null version stays null here, unlike in init.
     */
    public BonjourDeviceInfo(BonjourDeviceInfo src) {
        this.model = src.model;
        this.name = src.name;
        this.port = src.port;
        this.ipAddress = src.ipAddress;
        this.macAddress = src.macAddress;
        this.domain = src.domain;
        this.version = convertFirmware(src.version);
        this.ip6Address = src.ip6Address;
        this.date = src.date;
        this.date2 = src.date2;
        this.time2 = src.time2;
        this.isEnjet = src.isEnjet;
        this.enjet_enable = src.enjet_enable;
        this.reg_domain = src.reg_domain;
        this.support_radio = src.support_radio;
        this.isOnline = src.isOnline;
        this.isMarked = src.isMarked;
        this.account = src.account;
        this.password = src.password;
        this.outdoor = src.outdoor;
        this.wlan_macs = src.wlan_macs == null ? new ArrayList<>() : new ArrayList<>(src.wlan_macs);
        this.mgmt_clients_mac = src.mgmt_clients_mac == null ? new ArrayList<>() : new ArrayList<>(src.mgmt_clients_mac);
        this.support_opmode = src.support_opmode == null ? null : src.support_opmode.clone();
        this.is_controlled = src.is_controlled;
        this.support_wds_setting = src.support_wds_setting;
        this.ignoreFW = src.ignoreFW;
    }

    // Keeps at most the first three dot-separated parts of the version
    private String convertFirmware(String version) {
        if (null == version)
            return null;
        String[] tmp = version.split("\\.");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < tmp.length; i++) {
            if (0 < i) {
                sb.append(".");
            }
            sb.append(tmp[i]);
            // Stops after the third part.
            if (2 <= i) {
                break;
            }
        }
        return sb.toString();
    }

    private void init(String model, String name, String mac, String domain, String ip, String ip6,
                      int port, String version, boolean enjet, SupportRadio support_radio, boolean enjet_enable,
                      String date, String reg_domain, String wlan_macs, boolean outdoor, String support_opmode_tags, String mgmt_clients_mac, boolean is_controlled, boolean support_wds_setting) {
        // Null strings become empty strings; reg_domain and support_radio are stored as given and
        // may be null.
        this.model = (null == model) ? "" : model;
        this.name = (null == name) ? "" : name;
        this.port = port;
        this.ipAddress = (null == ip) ? "" : ip;
        this.macAddress = (null == mac) ? "" : mac;
        this.domain = (null == domain) ? "" : domain;
        // A null version is stored as empty without going through convertFirmware.
        this.version = (null == version) ? "" : convertFirmware(version);
        this.ip6Address = (null == ip6) ? "" : ip6;
        this.isEnjet = enjet;
        this.support_radio = support_radio;
        this.enjet_enable = enjet_enable;
        // A newly built entry always starts neither online nor marked.
        this.isOnline = false;
        this.isMarked = false;
        // parseDate returns three elements on every path, so indexes 0 to 2 are in range.
        String[] tmp = parseDate(date);
        this.date = tmp[0];
        this.date2 = tmp[1];
        this.time2 = tmp[2];
        this.reg_domain = reg_domain;
        {
            // Only null gives an empty list; an empty string still splits into one empty entry.
            String tmp_wlan_macs = (null == wlan_macs) ? null : wlan_macs.toUpperCase();
            String tmp_wlan_macs_list[] = (null == tmp_wlan_macs) ? null : tmp_wlan_macs.split(",");
            if (null != tmp_wlan_macs_list) {
                for (int i = 0; i < tmp_wlan_macs_list.length; i++) {
                    // Example: "aa,bbbbbbbbbbbbbbbbb" splits into two entries; the second is 17
                    // characters long, which is over 10, so substring(9) keeps its last 8
                    // characters, while the 2-character first entry is kept whole.
                    if (10 < tmp_wlan_macs_list[i].length()) {
                        tmp_wlan_macs_list[i] = tmp_wlan_macs_list[i].substring(9);
                    }
                }
            }
            // Arrays.asList wraps the array, so this list cannot grow or shrink; copy it before
            // adding entries.
            this.wlan_macs = (null == tmp_wlan_macs_list) ? new ArrayList<String>() : Arrays.asList(tmp_wlan_macs_list);
        }
        {
            // Parsed the same way as the WLAN list but without shortening: upper-cased, split on
            // commas, and null gives an empty list.
            String tmp_mgmt_clients_macs = (null == mgmt_clients_mac) ? null : mgmt_clients_mac.toUpperCase();
            String tmp_mgmt_clients_macs_list[] = (null == tmp_mgmt_clients_macs) ? null : tmp_mgmt_clients_macs.split(",");
            this.mgmt_clients_mac = (null == tmp_mgmt_clients_macs_list) ? new ArrayList<String>() : Arrays.asList(tmp_mgmt_clients_macs_list);
        }

        this.outdoor = outdoor;
        this.support_opmode = toOpModes(support_opmode_tags);
        this.is_controlled = is_controlled;
        this.support_wds_setting = support_wds_setting;
    }

    /**
     * Scalar fields go through the nine-argument update; account, password and reg_domain are
     * taken only when non-empty. The lists and the mode array are copied whenever the source has
     * them, even when they are empty. MAC address, the date fields, outdoor and the boolean flags
     * keep their current values.
     */
    public void update(BonjourDeviceInfo src) {
        update(src.model, src.name, src.domain, src.ipAddress, src.ip6Address, src.port, src.version,
                src.isEnjet, src.support_radio);
        if ((null != src.account) && (!src.account.isEmpty())) {
            this.account = src.account;
        }
        if ((null != src.password) && (!src.password.isEmpty())) {
            this.password = src.password;
        }
        if ((null != src.reg_domain) && (!src.reg_domain.isEmpty())) {
            this.reg_domain = src.reg_domain;
        }

        if (null != src.wlan_macs) {
            this.wlan_macs = new ArrayList<>(src.wlan_macs);
        }
        if (null != src.mgmt_clients_mac) {
            this.mgmt_clients_mac = new ArrayList<>(src.mgmt_clients_mac);
        }
        if (null != src.support_opmode) {
            this.support_opmode = src.support_opmode.clone();
        }
    }

    /**
     * A value replaces the current one only if it carries data: strings must be non-null and
     * non-empty, port must be above zero, and enjet and support_radio must be non-null. A port of
     * 0 or -1 therefore keeps the old port, and no call here can clear a field.
     */
    public void update(String model, String name, String domain, String ip, String ip6,
                       int port, String version, Boolean enjet, SupportRadio support_radio) {
        if ((null != model) && (!model.isEmpty())) {
            this.model = model;
        }
        if ((null != name) && (!name.isEmpty())) {
            this.name = name;
        }
        if (0 < port) {
            this.port = port;
        }
        if ((null != ip) && (!ip.isEmpty())) {
            this.ipAddress = ip;
        }
        if ((null != domain) && (!domain.isEmpty())) {
            this.domain = domain;
        }
        if ((null != version) && (!version.isEmpty())) {
            this.version = convertFirmware(version);
        }
        if ((null != ip6) && (!ip6.isEmpty())) {
            this.ip6Address = ip6;
        }
        if (null != enjet) {
            this.isEnjet = enjet;
        }
        if (null != support_radio) {
            this.support_radio = support_radio;
        }
    }

    // Returns {"date, time", date, time}
    private String[] parseDate(String date) {
        if (null == date)
            return new String[]{"", "", ""};
        // Splits on single spaces and uses only the first two tokens: "A B" gives {"A, B", "A",
        // "B"}, while "A" or an empty string gives that token followed by two empty strings. Two
        // spaces in a row produce an empty second token, so "A  B" gives {"A, ", "A", ""}.
        String[] tmp = date.trim().split(" ");
        if (2 > tmp.length)
            return new String[]{tmp[0], "", ""};
        else
            return new String[]{tmp[0] + ", " + tmp[1], tmp[0], tmp[1]};
    }

    /**
     * Looks up each comma-separated tag with NVMUtils.getModeEnumFromTag, drops tags for which it
     * returns null and keeps the input order; null input gives null, not an empty array.
     */
    private static GsonRules.OpMode[] toOpModes(String support_opmode_tags) {
        if (null == support_opmode_tags)
            return null;
        String[] tags = support_opmode_tags.split(",");
        List<GsonRules.OpMode> modes = new ArrayList<>();

        for (String tag : tags) {
            GsonRules.OpMode mode = NVMUtils.getModeEnumFromTag(false, tag, false);
            if (null != mode) {
                modes.add(mode);
            }
        }
        return modes.toArray(new GsonRules.OpMode[0]);
    }

    /**
     * Each constant carries an integer tag, which getValueFromId matches when decoding.
     */
    public enum SupportRadio {
        none(0),
        support_2_4g(1),
        support_5g(2),
        support_2_4_and_5g(3),
        support_2_4_and_5g1_and_5g2(13),
        ;

        int tag;

        SupportRadio(int id) {
            this.tag = id;
        }

        public int getTag() {
            return tag;
        }

        /**
         * Linear search by tag; a tag that matches no constant, such as 4, falls back to none
         * instead of null.
         */
        public static SupportRadio getValueFromId(int tag) {
            for (SupportRadio one : SupportRadio.values()) {
                if (one.tag == tag)
                    return one;
            }
            return none;
        }
    }
}
