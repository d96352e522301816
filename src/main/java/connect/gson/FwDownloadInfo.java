package connect.gson;

/**
 * Holds a url and its md5sum.
 */
public class FwDownloadInfo {
    public String url = null;
    public String md5sum = null;

    public static String getDownloadUrl(String site) {
        if (!site.contains("://")) site = "http://" + site;
        return site;
    }
}
