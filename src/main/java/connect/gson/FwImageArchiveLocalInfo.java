package connect.gson;

/**
 * Wraps one FwImageArchiveInfo, null until set.
 */
public class FwImageArchiveLocalInfo {
    public FwImageArchiveInfo FW_info = null;
}
