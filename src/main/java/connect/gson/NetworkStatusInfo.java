package connect.gson;

/**
 * DeviceStatus of a link test report (LinkInfo). No field of it is read in the code.
 */
public class NetworkStatusInfo {
}
