package connect.gson;

/**
 * Holds four Integer arrays, each left null when absent.
 */
public class ChannelListInfo {
    public Integer[] ht_20 = null;
    public Integer[] ht_40 = null;
    public Integer[] ht_80 = null;
    public Integer[] ht_20_40 = null;

    /**
     * A null source leaves all four arrays null. Each non-null array is copied into a new array,
     * so changing the copy's arrays never touches the source.
     */
    public ChannelListInfo(ChannelListInfo another) {
        if (another == null) return;

        if (another.ht_20 != null) {
            this.ht_20 = new Integer[another.ht_20.length];
            System.arraycopy(another.ht_20, 0, this.ht_20, 0, this.ht_20.length);
        }
        if (another.ht_40 != null) {
            this.ht_40 = new Integer[another.ht_40.length];
            System.arraycopy(another.ht_40, 0, this.ht_40, 0, this.ht_40.length);
        }
        if (another.ht_80 != null) {
            this.ht_80 = new Integer[another.ht_80.length];
            System.arraycopy(another.ht_80, 0, this.ht_80, 0, this.ht_80.length);
        }
        if (another.ht_20_40 != null) {
            this.ht_20_40 = new Integer[another.ht_20_40.length];
            System.arraycopy(another.ht_20_40, 0, this.ht_20_40, 0, this.ht_20_40.length);
        }
    }
}
