/*
 * Holds signal readings for one device seen through a repeater, together with that repeater's
 * name, MAC, model and status. One constructor describes a repeater with no station data, another
 * fills in every field, and a third copies one object field by field.
 */
package com.Melberel.EnJet.storage;

import com.Melberel.EnJet.RepeaterSetting.Repeater_SignalStrength;

public class SignalStrengthInfo {

    public String mac_addr;
    public Integer rssi;
    public String upload;
    public String download;
    public String device_name;
    public String product_name;
    public Integer bridge;
    public String repeater_name;
    public String repeater_mac_addr;
    public String repeater_model;
    public Repeater_SignalStrength.RepeaterSignalStatus status;
    public String hw_mode;

    /**
     * The station fields are set to null explicitly; hw_mode is not assigned and keeps its default
     * of null, so only the repeater fields and status carry values.
     */
    public SignalStrengthInfo(String repeater_name, String repeater_mac_addr, String repeater_model, Repeater_SignalStrength.RepeaterSignalStatus status){
        this.mac_addr = null;
        this.rssi = null;
        this.upload = null;
        this.download = null;
        this.device_name = null;
        this.product_name = null;
        this.bridge = null;
        this.repeater_name = repeater_name;
        this.repeater_mac_addr = repeater_mac_addr;
        this.repeater_model = repeater_model;
        this.status = status;
    }

    /**
     * Arguments come in a different order from the fields: repeater data first, then the station's
     * name, MAC, product and hw_mode, then upload, download, rssi and bridge.
     */
    public SignalStrengthInfo(String repeater_name, String repeater_mac_addr, String repeater_model,
                              String device_name, String mac_addr, String product_name, String hw_mode,
                              String upload, String download, Integer rssi,
                              Integer bridge, Repeater_SignalStrength.RepeaterSignalStatus status){
        this.mac_addr = mac_addr;
        this.rssi = rssi;
        this.upload = upload;
        this.download = download;
        this.device_name = device_name;
        this.product_name = product_name;
        this.repeater_name = repeater_name;
        this.repeater_mac_addr = repeater_mac_addr;
        this.repeater_model = repeater_model;
        this.bridge = bridge;
        this.status = status;
        this.hw_mode = hw_mode;
    }

    /**
     * Every field is a String, a boxed number or an enum, so a field-by-field copy is independent
     * of its source.
     */
    public SignalStrengthInfo(SignalStrengthInfo src) {
        this.mac_addr = src.mac_addr;
        this.rssi = src.rssi;
        this.upload = src.upload;
        this.download = src.download;
        this.device_name = src.device_name;
        this.product_name = src.product_name;
        this.bridge = src.bridge;
        this.repeater_name = src.repeater_name;
        this.repeater_mac_addr = src.repeater_mac_addr;
        this.repeater_model = src.repeater_model;
        this.status = src.status;
        this.hw_mode = src.hw_mode;
    }
}
