package connect.gson;

/**
 * Holds one backup file name, null until assigned.
 */
public class BackupConfig {
    public String backup_file = null;
}
