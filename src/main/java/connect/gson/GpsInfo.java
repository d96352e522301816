/*
 * Holds a log string and a user-set location whose longitude and latitude are strings;
 * gps_usr_defined is non-null after either constructor.
 */
package connect.gson;

import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.gson.metadata.AAttrib;

public class GpsInfo extends ApiRequest {
    @AAttrib(getOnly = true)
    public String gps_log = null;
    public GpsLocation gps_usr_defined = null;

    public GpsInfo() {gps_usr_defined = new GpsLocation();}

    public GpsInfo(GpsInfo rhs) {
        if (rhs.gps_log != null) this.gps_log = rhs.gps_log;
        // A null source location still yields a fresh empty one. Callers can then set longitude or
        // latitude without a null check, and the copy never shares its location with the source.
        if (rhs.gps_usr_defined != null) this.gps_usr_defined = new GpsLocation(rhs.gps_usr_defined);
        else this.gps_usr_defined = new GpsLocation();
    }

    public static class GpsLocation {
        public GpsLocation() {}

        public GpsLocation(GpsLocation rhs) {
            this.longitude = rhs.longitude;
            this.latitude = rhs.latitude;
        }

        public String longitude = null;
        public String latitude = null;
    }
}
