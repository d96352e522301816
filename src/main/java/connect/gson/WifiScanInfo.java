/*
 * Describes one scanned access point: MAC address, encryption limited by @AEnum, SSID, signal
 * strength and radio type. networkid defaults to -1 in both constructors.
 */
package connect.gson;

import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

public class WifiScanInfo {
    public String dev_mac_addr;
    @AEnum(enumSet = GsonRules.ScanSecurity2.class) public String encryption;
    public String ssid_name;
    public Integer rssi = null;
    public String  radio_type = null;

    public int networkid  = -1;

    public WifiScanInfo() {
        dev_mac_addr = null;
        encryption = null;
        ssid_name = null;
        rssi = null;
        radio_type = null;
        networkid = -1;
    }

    /**
     * Builds a result directly from values. rssi is boxed from the int, and radio_type stays null.
     */
    public WifiScanInfo(String mac_addr, String ssid, String encryt, int rssi) {
        dev_mac_addr = mac_addr;
        ssid_name = ssid;
        encryption = encryt;
        this.rssi = rssi;
        radio_type = null;
        networkid = -1;
    }
}
