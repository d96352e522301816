/*
 * Stand-in for the DNSSD library's com.github.druk.dnssd, which no registry serves: only what the
 * app calls, with the mDNS work done by JmDNS (org.jmdns:jmdns).
 */
package com.github.druk.dnssd;

import android.content.Context;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

/**
 * DNS-SD browse, resolve and address query in the "local." domain. Building one opens nothing:
 * JmDNS is started on the Wi-Fi address by the first operation and closed stopTimerDelay ms after
 * the last running operation is stopped. Work and the resolve/query callbacks run on one
 * background thread; browse callbacks come from JmDNS's threads. Failures are reported through
 * the listener's operationFailed.
 */
public abstract class DNSSD {
    static final int ERR_UNKNOWN = -65537;
    static final int ERR_NO_SUCH_RECORD = -65554;
    static final int ERR_TIMEOUT = -65568;
    private static final int RR_TYPE_A = 1;
    private static final int RR_TYPE_AAAA = 28;
    private static final long RESOLVE_TIMEOUT_MS = 6000;
    private static final int TTL = 120;

    private final Context context;
    private final long stopTimerDelay;
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "DNSSD");
        thread.setDaemon(true);
        return thread;
    });
    // Resolved services by host name, for queryRecord.
    private final Map<String, ServiceInfo> resolvedHosts = new ConcurrentHashMap<>();
    // Both only touched on the executor thread.
    private JmDNS jmdns;
    private int running;

    protected DNSSD(Context context, long stopTimerDelay) {
        this.context = context;
        this.stopTimerDelay = stopTimerDelay;
    }

    public DNSSDService browse(String regType, BrowseListener listener) throws DNSSDException {
        final String type = qualifiedType(regType, null);
        final String foundType = type.substring(0, type.length() - "local.".length());
        return start(new Operation() {
            private final ServiceListener serviceListener = new ServiceListener() {
                @Override
                public void serviceAdded(ServiceEvent event) {
                    if (!stopped) listener.serviceFound(self(), 0, 0, event.getName(), foundType, "local.");
                }

                @Override
                public void serviceRemoved(ServiceEvent event) {
                    if (!stopped) listener.serviceLost(self(), 0, 0, event.getName(), foundType, "local.");
                }

                @Override
                public void serviceResolved(ServiceEvent event) {
                }
            };

            private DNSSDService self() {
                return this;
            }

            @Override
            void begin(JmDNS dns) {
                dns.addServiceListener(type, serviceListener);
            }

            @Override
            void end(JmDNS dns) {
                dns.removeServiceListener(type, serviceListener);
            }

            @Override
            void failed(int errorCode) {
                listener.operationFailed(this, errorCode);
            }
        });
    }

    /**
     * Answers once: host name, port and TXT entries, or operationFailed when the service does not
     * answer within 6 s.
     */
    public DNSSDService resolve(int flags, int ifIndex, String serviceName, String regType, String domain,
                                ResolveListener listener) throws DNSSDException {
        final String type = qualifiedType(regType, domain);
        return start(new Operation() {
            @Override
            void begin(JmDNS dns) {
                ServiceInfo info = dns.getServiceInfo(type, serviceName, RESOLVE_TIMEOUT_MS);
                // Host and port can be known before the TXT record has come in: look again for up
                // to a second while it is still empty.
                for (int i = 0; i < 10 && info != null && !info.getPropertyNames().hasMoreElements(); i++) {
                    LockSupport.parkNanos(100_000_000L);
                    info = dns.getServiceInfo(type, serviceName, RESOLVE_TIMEOUT_MS);
                }
                if (stopped) return;
                if (info == null || !info.hasData()) {
                    listener.operationFailed(this, ERR_TIMEOUT);
                    return;
                }
                resolvedHosts.put(info.getServer(), info);
                Map<String, String> txtRecord = new HashMap<>();
                Enumeration<String> names = info.getPropertyNames();
                while (names.hasMoreElements()) {
                    String name = names.nextElement();
                    txtRecord.put(name, info.getPropertyString(name));
                }
                listener.serviceResolved(this, flags, ifIndex, info.getQualifiedName(), info.getServer(), info.getPort(), txtRecord);
            }

            @Override
            void failed(int errorCode) {
                listener.operationFailed(this, errorCode);
            }
        });
    }

    /**
     * Answers A (1) and AAAA (28) records of a host name that a resolve of this instance returned,
     * one answer per address; anything else gets operationFailed.
     */
    public DNSSDService queryRecord(int flags, int ifIndex, String fullName, int rrtype, int rrclass,
                                    QueryListener listener) throws DNSSDException {
        return start(new Operation() {
            @Override
            void begin(JmDNS dns) {
                ServiceInfo info = resolvedHosts.get(fullName);
                InetAddress[] addresses = info == null ? new InetAddress[0]
                        : rrtype == RR_TYPE_A ? info.getInet4Addresses()
                        : rrtype == RR_TYPE_AAAA ? info.getInet6Addresses() : new InetAddress[0];
                if (addresses.length == 0) {
                    listener.operationFailed(this, ERR_NO_SUCH_RECORD);
                    return;
                }
                for (InetAddress address : addresses) {
                    if (stopped) return;
                    listener.queryAnswered(this, flags, ifIndex, fullName, rrtype, rrclass, address.getAddress(), TTL);
                }
            }

            @Override
            void failed(int errorCode) {
                listener.operationFailed(this, errorCode);
            }
        });
    }

    // "_http._tcp" or "_http._tcp." and "local" or "local." (or none) give "_http._tcp.local."
    private static String qualifiedType(String regType, String domain) {
        String type = regType.endsWith(".") ? regType : regType + ".";
        String dom = domain == null || domain.isEmpty() ? "local." : domain;
        return type + (dom.endsWith(".") ? dom : dom + ".");
    }

    private DNSSDService start(Operation operation) {
        executor.execute(() -> {
            if (operation.stopped) return;
            try {
                if (jmdns == null) jmdns = JmDNS.create(wifiAddress());
            } catch (IOException e) {
                operation.failed(ERR_UNKNOWN);
                return;
            }
            running++;
            operation.started = true;
            operation.begin(jmdns);
        });
        return operation;
    }

    // The phone's Wi-Fi address, or null (JmDNS then picks an interface) when not on Wi-Fi.
    private InetAddress wifiAddress() throws UnknownHostException {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int ip = wifi == null ? 0 : wifi.getConnectionInfo().getIpAddress();
        if (ip == 0) return null;
        return InetAddress.getByAddress(new byte[]{(byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24)});
    }

    private void closeIfIdle() {
        if (running == 0 && jmdns != null) {
            try {
                jmdns.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            jmdns = null;
            resolvedHosts.clear();
        }
    }

    private abstract class Operation implements DNSSDService {
        volatile boolean stopped;
        boolean started;

        abstract void begin(JmDNS dns);

        void end(JmDNS dns) {
        }

        abstract void failed(int errorCode);

        @Override
        public void stop() {
            if (stopped) return;
            stopped = true;
            executor.execute(() -> {
                if (!started) return;
                end(jmdns);
                if (--running == 0) executor.schedule(DNSSD.this::closeIfIdle, stopTimerDelay, TimeUnit.MILLISECONDS);
            });
        }
    }
}
