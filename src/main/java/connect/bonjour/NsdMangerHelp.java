/*
 * Discovers "_http._tcp" services over DNS-SD through Android's NsdManager and resolves them one
 * at a time, passing each resolved service to the success callback and each lost name to the lost
 * callback. One shared instance keeps the resolve queue mTxtResolves, keyed by service name in
 * arrival order, and a blacklist of names that have had one bad outcome. onServiceFound starts a
 * resolve only when the queue was empty, and each resolve callback then starts the next one for
 * the queue's head until the queue empties. The discovery start and stop callbacks hold the
 * multicast lock and set the static browsing flag, which browse and release check.
 */
package connect.bonjour;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.util.Log;

import io.reactivex.functions.Consumer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class NsdMangerHelp extends BonjourHelper {
    private static final String TAG = "NsdMangerHelp";
    /**
     * Reference counted, so each acquire in onDiscoveryStarted must be matched by the release in
     * onDiscoveryStopped.
     */
    private static WifiManager.MulticastLock multicastLock;
    private static boolean browsing;
    private static NsdMangerHelp mHelper;
    /**
     * Guarded by synchronizing on this map. The next resolve always takes the head entry, so a
     * service stays at the head until it is removed.
     */
    private final LinkedHashMap<String, NsdServiceInfo> mTxtResolves;
    /**
     * Holds names that have had one failed or non-IPv4 resolve. A second such outcome removes the
     * name from both maps.
     */
    private final HashMap<String, NsdServiceInfo> blackListMap;
    private NsdManager mNsdManager;
    private boolean isError;
    private NsdManager.DiscoveryListener discoveryListener;

    private NsdMangerHelp(Context context) {
        super(context);
        mTxtResolves = new LinkedHashMap<>();
        blackListMap = new HashMap<>();

        isError = false;
        discoveryListener = null;

        mNsdManager = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
        WifiManager wifi = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi.createMulticastLock("multicastLock");
        multicastLock.setReferenceCounted(true);
    }

    /**
     * The first caller's context builds the instance, and later calls ignore their context. The
     * class lock stops two threads from building two instances.
     */
    public static NsdMangerHelp getInstance(Context context) {
        synchronized (NsdMangerHelp.class) {
            if (mHelper == null) {
                mHelper = new NsdMangerHelp(context);
            }
            return mHelper;
        }
    }

    /**
     * If the length is illegal, getByAddress throws, inetAddress stays null and the result is
     * false.
     */
    private boolean checkIPv4Address(byte[] addressByte) {
        InetAddress inetAddress = null;

        try {
            inetAddress = InetAddress.getByAddress(addressByte);
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return (inetAddress instanceof Inet4Address);
    }

    // A service is dropped from the resolve queue on its second failure; the first one only blacklists it.
    private void removeResolveMap(NsdServiceInfo data) {
        String serviceName = data.getServiceName();

        // Example: service A fails and enters blackListMap but stays queued, so A is still the
        // head and is resolved again. On its second failure A leaves both maps and the next name
        // becomes the head.
        if (blackListMap.containsKey(serviceName)) {
            mTxtResolves.remove(serviceName);
            blackListMap.remove(serviceName);
        } else {
            blackListMap.put(serviceName, data);
        }
    }

    /**
     * Each call builds fresh listeners bound to the given handler and callbacks. The handler runs
     * only the first resolve of a queue; later resolves start directly from the resolve callbacks.
     */
    public void browse(Handler handler, Consumer<BonjourServiceInfo> success, Consumer<String> lost,
                       Consumer<BonjourError> error) {
        final NsdManager.ResolveListener mResolveListener = new NsdManager.ResolveListener() {
            @Override
            public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                // This uses the same lock as onServiceFound, so a service found meanwhile is
                // either already queued here or sees an empty queue and starts its own resolve.
                synchronized (mTxtResolves) {
                    removeResolveMap(serviceInfo);

                    if (!mTxtResolves.isEmpty()) {
                        mNsdManager.resolveService(mTxtResolves.entrySet().iterator().next().getValue(), this);
                    }
                }

                try {
                    // Exceptions from the error callback are rethrown unchecked, while the success
                    // and lost callbacks only print theirs.
                    error.accept(new BonjourError(BonjourWatcher.BonjourWatchError.RESOLVE_FAILED, errorCode, "ResolveFailed"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onServiceResolved(NsdServiceInfo serviceInfo) {
                InetAddress ipv6Address = null;
                Map<String, String> txtItems = new HashMap<>();

                synchronized (mTxtResolves) {
                    // Services resolved to an IPv4 host leave the queue; others are retried once.
                    String serviceName = serviceInfo.getServiceName();
                    if (checkIPv4Address(serviceInfo.getHost().getAddress())) {
                        mTxtResolves.remove(serviceName);
                    } else {
                        removeResolveMap(serviceInfo);
                    }

                    if (!mTxtResolves.isEmpty()) {
                        mNsdManager.resolveService(mTxtResolves.entrySet().iterator().next().getValue(), this);
                    }
                }

                // Null attribute values are skipped. Other values are decoded as US-ASCII, so the
                // bytes of "/" under key "path" become the entry path=/.
                for (Map.Entry entity : serviceInfo.getAttributes().entrySet()) {
                    if (entity.getValue() != null) {
                        txtItems.put((String) entity.getKey(), new String((byte[]) entity.getValue(), StandardCharsets.US_ASCII));
                    }
                }

                try {
                    // If this throws, ipv6Address stays null and the service is still reported.
                    ipv6Address = InetAddress.getByAddress(serviceInfo.getHost().getAddress());
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                }

                try {
                    // Report the resolved service.
                    success.accept(new BonjourServiceInfo(0, 0,
                            ipv6Address,
                            serviceInfo.getServiceName(),
                            serviceInfo.getServiceType(),
                            "local.",
                            serviceInfo.getHost().getHostName(),
                            serviceInfo.getPort(),
                            null, txtItems));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        final NsdManager.DiscoveryListener newListener = new NsdManager.DiscoveryListener() {
            @Override
            public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                // When the flag is set, a later browse that finds browsing true logs an error
                // instead of calling release.
                isError = true;
                mNsdManager = (NsdManager) mContext.getSystemService(Context.NSD_SERVICE);
            }

            @Override
            public void onStopDiscoveryFailed(String serviceType, int errorCode) {
            }

            @Override
            public void onDiscoveryStarted(String serviceType) {
                multicastLock.acquire();
                browsing = true;
                isError = false;
            }

            @Override
            public void onDiscoveryStopped(String serviceType) {
                multicastLock.release();
                browsing = false;
            }

            @Override
            public void onServiceFound(NsdServiceInfo service) {
                synchronized (mTxtResolves) {
                    // Only the call that turns an empty queue non-empty starts resolving. A
                    // repeated name is ignored, so each service is queued once.
                    boolean isFirstResolve = mTxtResolves.isEmpty();
                    if (!mTxtResolves.containsKey(service.getServiceName())) {
                        mTxtResolves.put(service.getServiceName(), service);
                        if (isFirstResolve) {
                            // Queued onto the handler's thread rather than called inside this
                            // discovery callback.
                            handler.postDelayed(() -> mNsdManager.resolveService(service, mResolveListener), 0);
                        }
                    }
                }
            }

            @Override
            public void onServiceLost(NsdServiceInfo serviceInfo) {
                try {
                    lost.accept(serviceInfo.getServiceName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        // A running discovery is stopped before the new one starts. If the last start failed,
        // nothing is stopped and only an error is logged.
        if (browsing) {
            if (isError) {
                Log.e(TAG, "NsdManager start has failed...");
            } else {
                release();
            }
        }

        // Set before discovery starts because release stops whichever listener this field holds.
        discoveryListener = newListener;
        mNsdManager.discoverServices("_http._tcp", NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    @Override
    public void release() {
        // Once the queue is cleared, callbacks still in flight find it empty and start no further
        // resolve.
        synchronized (mTxtResolves) {
            mTxtResolves.clear();
            blackListMap.clear();

            if (browsing) {
                try {
                    // browsing is cleared before the stop request, so a second release does not
                    // stop again even before onDiscoveryStopped arrives.
                    browsing = false;
                    mNsdManager.stopServiceDiscovery(discoveryListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
