package connect.gson;

/**
 * Holds an image size and checksum, both null until set.
 */
public class FwImageInfo {
    public Integer image_size = null;
    public String image_checksum = null;
}
