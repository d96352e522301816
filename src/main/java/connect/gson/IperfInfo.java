/*
 * Upload and download rate and byte counters; each is null until set.
 */
package connect.gson;

public class IperfInfo {
    public Integer upload_rate = null;
    public Integer upload_bytes = null;
    public Integer download_rate = null;
    public Integer download_bytes = null;
}
