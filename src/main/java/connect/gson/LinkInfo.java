/*
 * Wraps one NetworkStatusInfo under DeviceStatus, null until assigned.
 */
package connect.gson;

public class LinkInfo {
    public NetworkStatusInfo DeviceStatus = null;
}
