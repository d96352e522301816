package connect.gson;

import java.io.Serializable;

/**
 * Holds a list of firmware image details and builds download links from a site and an image id.
 */
public class FwImageArchiveInfo {

    public static class FwImageDetail implements Serializable {
        public String model = null;
        public String ver = null;
        public Integer id = null;
        public String md5sum = null;
        public String sku = null;
        public String file_name = null;
        public Integer file_size = null;
        public String release_date = null;
        public String comment = null;
        public String change_log = null;
        public String type = null;
    }

    public FwImageDetail[] fw_list = null;

    public static String getDownloadUrl(String site, Integer id) {
        if (!site.contains("://"))
            return "http://" + site + "/ews/download.php?p=" + id;

        return site + "/ews/download.php?p=" + id;
    }
}
