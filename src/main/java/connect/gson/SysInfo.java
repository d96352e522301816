/*
 * Holds system status values as nullable fields, so any field missing from parsed data stays null
 * instead of taking a default. StationCount wraps one count for each station_counts entry.
 */
package connect.gson;

import com.lorsara.util.connect2.gson.metadata.AEnum;

import connect.gson.metadata.GsonRules;

import java.util.Map;

public class SysInfo {
    public String gateway_ip = null;
    public String firmware_version = null;
    public String serial_number = null;
    public String cpu_loading = null;
    public String mem_usage = null;
    public String uptime = null;
    public String date = null;
    public String ethr_link_status = null;
    public Integer lan_speed = null;
    public String ip_address = null;
    public String mac_address = null;
    public SysConfig sys_cfg = null;
    public String product_name = null;
    public Boolean internet_available = null;
    @AEnum(enumSet = GsonRules.WifiRadioType.class) public Map<String,StationCount> station_counts = null;

    public static class StationCount {
        public Integer counts = null;
    }
}
