/*
 * Describes a discovered device by name, addresses, MAC and firmware version.
 */
package connect.gson;

public class DeviceDiscInfo {
    public String device_name;
    public String opmode = null;
    public String ip_addr;
    public String ipv6_addr = null;
    public String mac_addr;
    public String fw_version;
    public String product_name = null;

    /**
     * Sets ipv6_addr and product_name and leaves opmode null. Note that product_name is the second
     * parameter.
     */
    public DeviceDiscInfo(String device_name, String product_name, String ip_addr, String ipv6_addr, String mac_addr, String fw_version) {
        this.device_name = device_name;
        this.ipv6_addr = ipv6_addr;
        this.ip_addr = ip_addr;
        this.mac_addr = mac_addr;
        this.fw_version = fw_version;
        this.product_name = product_name;
    }

    /**
     * Sets opmode and leaves ipv6_addr and product_name null.
     */
    public DeviceDiscInfo(String device_name, String opmode, String ip_addr, String mac_addr, String fw_version) {
        this.device_name = device_name;
        this.opmode = opmode;
        this.ip_addr = ip_addr;
        this.mac_addr = mac_addr;
        this.fw_version = fw_version;
    }

}
