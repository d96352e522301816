/*
 * Holds one connected station's link figures: MAC, connection time, signal, rates, byte counts,
 * name, product, IP, latency, firmware and distance. Two constructors differ only in how bridge
 * and is_repeater are set, and a third copies every field.
 */
package com.Melberel.EnJet.storage;

public class StationInfo {

    public String mac_addr;
    public String connection_time;
    public Integer rssi;
    public Integer tx_rate;
    /**
     * Byte counts are Float and rates are Integer; none of them is converted here.
     */
    public Float tx_byte;
    public Integer rx_rate;
    public Float rx_byte;
    public String device_name;
    public String product_name;
    public String ipaddress;
    public Integer latency;
    public String firmware;
    public String distance;
    public Integer bridge;
    public Integer is_repeater;

    /**
     * The name and type arguments go into device_name and product_name; bridge and is_repeater
     * both start at 0.
     */
    public StationInfo(String mac_addr, String connection_time, Integer rssi, Integer tx_rate,Integer rx_rate, Float tx_byte, Float rx_byte,
                       String name, String type, String ip, Integer latency,String firmware,String distance){
        this.mac_addr = mac_addr;
        this.connection_time = connection_time;
        this.rssi = rssi;
        this.tx_rate = tx_rate;
        this.tx_byte = tx_byte;
        this.rx_rate = rx_rate;
        this.rx_byte = rx_byte;
        this.device_name = name;
        this.product_name = type;
        this.ipaddress = ip;
        this.latency = latency;
        this.firmware = firmware;
        this.distance = distance;
        this.bridge = 0;
        this.is_repeater = 0;
    }
    /**
     * Takes bridge from the caller but does not assign is_repeater, so it stays null, unlike with
     * the other constructor.
     */
    public StationInfo(String mac_addr, String connection_time, Integer rssi, Integer tx_rate,Integer rx_rate, Float tx_byte, Float rx_byte,
                       String name, String type, String ip, Integer latency,String firmware,String distance,Integer bridge){
        this.mac_addr = mac_addr;
        this.connection_time = connection_time;
        this.rssi = rssi;
        this.tx_rate = tx_rate;
        this.tx_byte = tx_byte;
        this.rx_rate = rx_rate;
        this.rx_byte = rx_byte;
        this.device_name = name;
        this.product_name = type;
        this.ipaddress = ip;
        this.latency = latency;
        this.firmware = firmware;
        this.distance = distance;
        this.bridge = bridge;
    }
    /**
     * Copies every field including is_repeater, so a null value there is copied as null.
     */
    public StationInfo(StationInfo src) {
        this.mac_addr = src.mac_addr;
        this.connection_time = src.connection_time;
        this.rssi = src.rssi;
        this.tx_rate = src.tx_rate;
        this.tx_byte = src.tx_byte;
        this.rx_rate = src.rx_rate;
        this.rx_byte = src.rx_byte;
        this.device_name = src.device_name;
        this.product_name = src.product_name;
        this.ipaddress = src.ipaddress;
        this.latency = src.latency;
        this.firmware = src.firmware;
        this.distance = src.distance;
        this.bridge = src.bridge;
        this.is_repeater = src.is_repeater;
    }
}
