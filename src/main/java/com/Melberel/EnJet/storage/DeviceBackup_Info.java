/*
 * Describes one saved device configuration backup: its file name, model, creation date and url,
 * plus the advanced, network, time, LED, location and spanning-tree settings it holds. All fields
 * are public and are filled directly or through the constructors, and the copy constructor copies
 * every field one by one.
 */
package com.Melberel.EnJet.storage;

public class DeviceBackup_Info {

    /* Backup filename */
    public String name;
    public String productName;
    public String createDate;


    /*  Advance Setting */
    public String country;
    public boolean enjet;
    public boolean green_mode;
    public boolean traffic_shaping;
    /**
     * The download and upload limits are plain ints, and no unit or range is enforced here; each
     * has its own per-user flag.
     */
    public int traffic_shaping_download_limit;
    public boolean traffic_shaping_download_per_user;
    public int traffic_shaping_upload_limit;
    public boolean traffic_shaping_upload_per_user;
    public boolean rssi_threshold;
    public int rssi;


    /*  network_managerment or Network Config */
    public String network_managerment;
    public String ipAddress;
    public String subnetMask;
    public String gateway;
    public String primaryDNS;
    public String secondary;


    /*  Time Setting  */
    public boolean isManuallySetDate;
    public boolean isAutoGetDate;
    public String NTP_Server;

    /**
     * The manual date parts are kept as strings and are not parsed or range-checked here.
     */
    public String m_year;
    public String m_month;
    public String m_day;
    public String m_hour;
    public String m_minute;

    public boolean isEnableDaylight_Saving;

    /**
     * Daylight-saving start and end are each stored as separate month, week, day and time strings,
     * exactly as given.
     */
    public String startMonth;
    public String startWeek;
    public String startDay;
    public String startTime;
    public String endMonth;
    public String endWeek;
    public String endDay;
    public String endTime;

    /* LED Control */
    public boolean isLEDsControl;

    /* Location Aware */
    public String latitude;
    public String longitude;

    /* Spanning Tree Protocol */
    public boolean spanningTreeProtocol;
    public int helloTime;
    public int maxAge;
    public int forwardDelay;
    public int priority;

    /**
     * Set by the four-argument constructor; model is separate from productName, which that
     * constructor leaves null.
     */
    public String url;
    public String model;

    public DeviceBackup_Info() {
    }

    /**
     * Sets only the name, model, creation date and url; every other field keeps its Java default
     * of null, false or 0.
     */
    public DeviceBackup_Info(String name, String model, String createDate, String url){
        this.name = name;
        this.model = model;
        this.createDate = createDate;
        this.url = url;
    }

    /**
     * Every field is a String or a primitive, so the copy can be changed without affecting the
     * source.
     */
    public DeviceBackup_Info(DeviceBackup_Info src){
        this.name = src.name;
        this.productName = src.productName;
        this.createDate = src.createDate;

        this.country = src.country;
        this.enjet = src.enjet;
        this.green_mode = src.green_mode;
        this.traffic_shaping = src.traffic_shaping;
        this.traffic_shaping_download_limit = src.traffic_shaping_download_limit;
        this.traffic_shaping_download_per_user = src.traffic_shaping_download_per_user;
        this.traffic_shaping_upload_limit = src.traffic_shaping_upload_limit;
        this.traffic_shaping_upload_per_user = src.traffic_shaping_upload_per_user;
        this.rssi_threshold = src.rssi_threshold;
        this.rssi = src.rssi;

        this.network_managerment = src.network_managerment;
        this.ipAddress = src.ipAddress;
        this.subnetMask = src.subnetMask;
        this.gateway = src.gateway;
        this.primaryDNS = src.primaryDNS;
        this.secondary = src.secondary;

        this.isManuallySetDate = src.isManuallySetDate;
        this.isAutoGetDate = src.isAutoGetDate;
        this.NTP_Server = src.NTP_Server;
        this.m_year = src.m_year;
        this.m_month = src.m_month;
        this.m_day = src.m_day;
        this.m_hour = src.m_hour;
        this.m_minute = src.m_minute;

        this.isEnableDaylight_Saving = src.isEnableDaylight_Saving;
        this.startMonth = src.startMonth;
        this.startWeek = src.startWeek;
        this.startDay = src.startDay;
        this.startTime = src.startTime;
        this.endMonth = src.endMonth;
        this.endWeek = src.endWeek;
        this.endDay = src.endDay;
        this.endTime = src.endTime;

        this.isLEDsControl = src.isLEDsControl;

        this.latitude = src.latitude;
        this.longitude = src.longitude;

        this.spanningTreeProtocol = src.spanningTreeProtocol;
        this.helloTime = src.helloTime;
        this.maxAge = src.maxAge;
        this.forwardDelay = src.forwardDelay;
        this.priority = src.priority;

        // No parameter has these names, so the unqualified assignments still write this object's
        // fields.
        url = src.url;
        model = src.model;
    }
}
