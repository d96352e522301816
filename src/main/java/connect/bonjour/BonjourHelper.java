package connect.bonjour;

import android.content.Context;

/**
 * Base of the discovery back-ends (NsdManager, DNSSD, Rx2Dnssd). Each keeps the context it was
 * built with and frees what it holds in release().
 */
public abstract class BonjourHelper {
    protected Context mContext;

    protected BonjourHelper(Context context) {
        mContext = context;
    }

    public abstract void release();
}
