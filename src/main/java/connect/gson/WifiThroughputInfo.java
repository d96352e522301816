/*
 * Holds upload and download throughput as strings, null until populated.
 */
package connect.gson;

public class WifiThroughputInfo {
    public String upload = null;
    public String download = null;
}
