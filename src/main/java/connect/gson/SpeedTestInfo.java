package connect.gson;

/**
 * Speed-test results are held as strings; the capitalized field names are kept as written.
 */
public class SpeedTestInfo {
    public String Upload = null;
    public String Download = null;
    public String Timestamp = null;
}
