/*
 * Groups four version records. Each record has integer major, minor and release parts and a
 * free-form string patch, all null until populated.
 */
package connect.gson;

public class VersionInfo {
    public VersionData server  = null;
    public VersionData module  = null;
    public VersionData library  = null;

    public VersionData libsnjson  = null;

    public static class VersionData {
        public Integer major   = null;
        public Integer minor   = null;
        public Integer release = null;
        public String  patch   = null;
    }
}
