/*
 * Discovers "_http._tcp" services through a DNSSD instance, resolves each one to host and port,
 * and can then look up a host's IPv4 address. browse hands each found service to startResolve,
 * whose listener passes a BonjourServiceInfo to the caller; startQueryRecords takes such an info
 * and queries its address record, keyed by mac. Two maps hold the pending resolve and query
 * handles, keyed by service name and by mac, so a repeat request for a pending key is dropped.
 * Each success or failure removes and stops its own handle, and release stops them all. Start and
 * callback failures reach the error consumer as a BonjourError.
 */
package connect.bonjour;

import android.content.Context;
import android.os.Build;

import com.Melberel.EnJet.EnApplication;
import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.ResolveListener;

import io.reactivex.functions.Consumer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class BonjourDnssHelper extends BonjourHelper {
    private static final String TAG = "BonjourHelper";
    /**
     * Single shared instance, created on the first getInstance call.
     */
    private static BonjourDnssHelper mHelper;

    /**
     * DNS resource record type codes: A (1) for IPv4 and AAAA (28) for IPv6.
     */
    private static final int RR_TYPES_IPV4_ADDRESS_CODE = 1;
    private static final int RR_TYPES_IPV6_ADDRESS_CODE = 28;

    /**
     * Count of resolves started and not yet finished; static, so the constructor and release reset
     * it.
     */
    private static int resolveCounter = 0;
    private static final int MAX_RESOLVE_COUNT = 50;
    /**
     * Pending resolve handles by service name; every access locks on the map itself.
     */
    private final Map<String, DNSSDService> resolveServiceMap = new HashMap<>();
    /**
     * Pending address queries by mac, locked on the map the same way.
     */
    private final Map<String, DNSSDService> queryServiceMap = new HashMap<>();

    protected DNSSD dnssd;

    private BonjourDnssHelper(Context context) {
        super(context);
        dnssd = EnApplication.getDnssd(context);
        resolveCounter = 0;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static BonjourDnssHelper getInstance(Context context) {
        synchronized (BonjourDnssHelper.class) {
            if (mHelper == null) {
                mHelper = new BonjourDnssHelper(context);
            }
            return mHelper;
        }
    }

    @Override
    public void release() {
        // Stops every pending resolve and query and empties both maps, so the same names and macs
        // can be requested again; the counter returns to zero to match the empty resolve map.
        resolveCounter = 0;
        synchronized (resolveServiceMap) {
            Iterator<DNSSDService> resolves = resolveServiceMap.values().iterator();
            while (resolves.hasNext()) {
                resolves.next().stop();
            }
            resolveServiceMap.clear();
        }
        synchronized (queryServiceMap) {
            Iterator<DNSSDService> iterator = queryServiceMap.values().iterator();
            while (iterator.hasNext()) {
                iterator.next().stop();
            }
            queryServiceMap.clear();
        }
    }

    private boolean checkSdkVersionSupport() {
        // True only above API level 29 (Q), that is 30 and up.
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q;
    }

    /**
     * The returned handle is the caller's to stop; release does not touch it.
     */
    public DNSSDService browse(Consumer<BonjourServiceInfo> consumer, Consumer<String> lostServiceName, Consumer<BonjourError> errorConsumer) throws DNSSDException {
        String SERVICE_TYPE = "_http._tcp";
        return dnssd.browse(SERVICE_TYPE, new BrowseListener() {
            @Override
            public void serviceFound(DNSSDService browser, final int flags, final int ifIndex, final String serviceName, final String regType, final String domain) {
                // Found events for a name already being resolved are dropped inside startResolve.
                startResolve(consumer, errorConsumer, flags, ifIndex, serviceName, regType, domain);
            }

            @Override
            public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                try {
                    lostServiceName.accept(serviceName);
                } catch (Exception e) {
                    // Listener methods cannot throw the checked Exception that Consumer.accept
                    // declares, so it is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void operationFailed(DNSSDService service, final int errorCode) {
                try {
                    errorConsumer.accept(new BonjourError(BonjourWatcher.BonjourWatchError.SERVICE_FAILED, errorCode, "operationFailed"));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    private void startResolve(Consumer<BonjourServiceInfo> consumer, Consumer<BonjourError> errorConsumer, int flags, int ifIndex, String serviceName, String regType, String domain) {
        // Limits how many resolves are open at once. The check is strictly greater than, so values
        // 0 to 50 still pass: at 50 one more starts, the counter becomes 51, and from then on
        // calls return until a resolve ends.
        if (resolveCounter > MAX_RESOLVE_COUNT) {
            return;
        }
        try {
            synchronized (resolveServiceMap) {
                // Deduplicates by service name alone, so the same name seen on another interface
                // or domain while one resolve is pending is ignored.
                if (!resolveServiceMap.containsKey(serviceName)) {
                    DNSSDService resolve = dnssd.resolve(flags, ifIndex, serviceName, regType, domain, new ResolveListener() {
                        @Override
                        public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord) {
                            // Frees the slot before notifying, so a consumer that triggers more
                            // resolves is not blocked by this one.
                            resolveCounter--;
                            removeResolve(serviceName);
                            try {
                                // No address is known yet; startQueryRecords adds it later through
                                // setInetAddress.
                                consumer.accept(new BonjourServiceInfo(flags, ifIndex, null, fullName, regType, domain, hostName, port, null, txtRecord));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        public void operationFailed(DNSSDService service, int errorCode) {
                            resolveCounter--;
                            removeResolve(serviceName);
                            try {
                                errorConsumer.accept(new BonjourError(BonjourWatcher.BonjourWatchError.RESOLVE_FAILED, errorCode, "operationFailed"));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    // Stored and counted only after resolve returns; if it throws, neither the map
                    // nor the counter changes. A listener on another thread calling removeResolve
                    // waits on this lock until the handle is stored.
                    resolveServiceMap.put(serviceName, resolve);
                    resolveCounter++;
                }
            }
        } catch (DNSSDException e) {
            e.printStackTrace();
            try {
                // A resolve that fails to start is reported with the library's error code and
                // message.
                errorConsumer.accept(new BonjourError(BonjourWatcher.BonjourWatchError.RESOLVE_FAILED, e.getErrorCode(), e.getMessage()));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private void removeResolve(String serviceName) {
        synchronized (resolveServiceMap) {
            try {
                // When release has already cleared the entry, remove returns null and the stop
                // call throws; the catch absorbs that.
                resolveServiceMap.remove(serviceName).stop();
            } catch (Exception e) {
                if (resolveServiceMap.containsKey(serviceName)) {
                    resolveServiceMap.remove(serviceName);
                }
                e.printStackTrace();
            }
        }
    }


    /**
     * Resolving hostname to IP address
     */
    public void startQueryRecords(String mac, BonjourServiceInfo info, Consumer<BonjourServiceInfo> consumer, Consumer<BonjourError> error) {
        try {
            synchronized (queryServiceMap) {
                // Only one query per mac at a time; a later call for the same mac while one is
                // pending returns without any callback.
                if (queryServiceMap.containsKey(mac)) {
                    return;
                } else {
                    QueryListener queryListener = new QueryListener() {
                        @Override
                        public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype,
                                                  int rrclass, byte[] rdata, int ttl) {
                            // The first answer removes and stops the query; any later answer finds
                            // no entry and is ignored, so the consumer gets at most one result per
                            // query.
                            if (!removeQueryService(mac)) return;
                            try {
                                // An A record's rdata is 4 bytes; a bad length raises
                                // UnknownHostException, which is only printed and the consumer is
                                // not called.
                                info.setInetAddress(InetAddress.getByAddress(rdata));
                                consumer.accept(info);
                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }

                        @Override
                        public void operationFailed(DNSSDService service, int errorCode) {
                            removeQueryService(mac);
                            try {
                                error.accept(new BonjourError(BonjourWatcher.BonjourWatchError.QUERY_FAILED, errorCode, "operationFailed"));
                            } catch (Exception e) {
                                throw new RuntimeException(e);
                            }
                        }
                    };
                    // Record class 1 is the DNS Internet class; flags and interface index come
                    // from the earlier resolve.
                    queryServiceMap.put(mac, dnssd.queryRecord(info.getFlags(), info.getIfIndex(), info.getHostName(), RR_TYPES_IPV4_ADDRESS_CODE, 1, queryListener));
                }
            }
        } catch (DNSSDException e) {
            e.printStackTrace();
            try {
                error.accept(new BonjourError(BonjourWatcher.BonjourWatchError.QUERY_FAILED, e.getErrorCode(), e.getMessage()));
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Stops the pending query for mac. False when there is none, as for a later answer of a query
     * already removed.
     */
    private boolean removeQueryService(String mac) {
        synchronized (queryServiceMap) {
            DNSSDService service = queryServiceMap.remove(mac);
            if (service == null) return false;
            service.stop();
            return true;
        }
    }

}
