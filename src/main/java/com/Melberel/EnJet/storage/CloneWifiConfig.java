/*
 * Holds one wireless network's name, password, VLAN id, encryption and traffic-shaping settings.
 */
package com.Melberel.EnJet.storage;

import connect.gson.TrafficShaping;

public class CloneWifiConfig {
    public String ssid_name;
    public String password;
    public Integer vlan_id;
    public String encryption;
    public TrafficShaping trafficShaping;

    public CloneWifiConfig(){
    }

    public CloneWifiConfig(String ssid_name, String password, Integer vlan_id, String encryption, TrafficShaping ts){
        this.ssid_name = ssid_name;
        this.password = password;
        this.vlan_id = vlan_id;
        this.encryption = encryption;
        // Builds a new TrafficShaping from the given one instead of keeping the caller's
        // reference; null stays null.
        this.trafficShaping = (null == ts) ? null : new TrafficShaping(ts);
    }

    public CloneWifiConfig(CloneWifiConfig src){
        this.ssid_name = src.ssid_name;
        this.password = src.password;
        this.vlan_id = src.vlan_id;
        this.encryption = src.encryption;
        // Gives the copy its own TrafficShaping built from the source's.
        this.trafficShaping = new TrafficShaping(src.trafficShaping);
    }
}
