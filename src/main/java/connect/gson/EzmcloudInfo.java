package connect.gson;

/**
 * Holds five status fields, all null until set.
 */
public class EzmcloudInfo {
    public String last_update_time = null;
    public Integer raccoon_connect = null;
    public String web_url = null;
    public Integer reg_status = null;
    public String reg_date = null;
}
