/*
 * Holds one device's status readings as strings (CPU, memory, LAN speed, uptime, date and
 * firmware); the copy constructor copies all six fields.
 */
package com.Melberel.EnJet.storage;

import java.io.Serializable;

public class DeviceDetailInfo implements Serializable{
    public String cpu;
    public String memory;
    public String lan_speed;
    public String uptime;
    public String date;
    public String firmware;


    public DeviceDetailInfo(){
    }

    public DeviceDetailInfo(String cpu, String memory, String lan_speed, String uptime, String date, String firmware){
        this.cpu = cpu;
        this.memory = memory;
        this.lan_speed = lan_speed;
        this.uptime = uptime;
        this.date = date;
        this.firmware = firmware;
    }

    /**
     * The fields are immutable strings, so the copy is independent of its source.
     */
    public DeviceDetailInfo(DeviceDetailInfo src) {
        this.cpu = src.cpu;
        this.memory = src.memory;
        this.lan_speed = src.lan_speed;
        this.uptime = src.uptime;
        this.date = src.date;
        this.firmware = src.firmware;
    }
}
