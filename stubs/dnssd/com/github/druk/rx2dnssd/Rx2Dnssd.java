/*
 * Stand-in for the DNSSD library's com.github.druk.rx2dnssd, which no registry serves: only what
 * the app calls, built on the com.github.druk.dnssd stand-in.
 */
package com.github.druk.rx2dnssd;

import com.github.druk.dnssd.BrowseListener;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;
import com.github.druk.dnssd.QueryListener;
import com.github.druk.dnssd.ResolveListener;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableTransformer;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Map;

/**
 * DNS-SD as Rx streams. Disposing a stream stops its DNS-SD operation. Lost services pass resolve
 * and query unchanged; a service that fails to resolve or has no IPv4 address is left out.
 */
public abstract class Rx2Dnssd {
    private final DNSSD dnssd;

    protected Rx2Dnssd(DNSSD dnssd) {
        this.dnssd = dnssd;
    }

    /**
     * Found and lost services until disposed. mDNS browses "local." only, whatever domain is given.
     */
    public Observable<BonjourService> browse(String regType, String domain) {
        return Observable.create(emitter -> {
            ObservableEmitter<BonjourService> serial = emitter.serialize();
            // The domain argument is dropped here. The library's Rx2Dnssd hands it on to
            // DNSSD.browse along with regType.
            DNSSDService browser = dnssd.browse(regType, new BrowseListener() {
                @Override
                public void serviceFound(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                    serial.onNext(new BonjourService(flags, ifIndex, serviceName, regType, domain, false, null, 0, null, null));
                }

                @Override
                public void serviceLost(DNSSDService browser, int flags, int ifIndex, String serviceName, String regType, String domain) {
                    serial.onNext(new BonjourService(flags, ifIndex, serviceName, regType, domain, true, null, 0, null, null));
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    serial.onError(new DNSSDException(errorCode, "browse failed"));
                }
            });
            emitter.setCancellable(browser::stop);
        });
    }

    public ObservableTransformer<BonjourService, BonjourService> resolve() {
        return upstream -> upstream.flatMap(service -> service.isLost() ? Observable.just(service)
                : Observable.<BonjourService>create(emitter -> {
            DNSSDService resolver = dnssd.resolve(service.flags, service.ifIndex, service.serviceName, service.regType, service.domain,
                    new ResolveListener() {
                        @Override
                        public void serviceResolved(DNSSDService resolver, int flags, int ifIndex, String fullName, String hostName, int port, Map<String, String> txtRecord) {
                            emitter.onNext(service.resolved(hostName, port, txtRecord));
                            emitter.onComplete();
                        }

                        @Override
                        public void operationFailed(DNSSDService service, int errorCode) {
                            emitter.onComplete();
                        }
                    });
            emitter.setCancellable(resolver::stop);
        }));
    }

    /**
     * Adds the first IPv4 address of the resolved host.
     */
    public ObservableTransformer<BonjourService, BonjourService> queryIPV4Records() {
        return upstream -> upstream.flatMap(service -> service.isLost() ? Observable.just(service)
                : Observable.<BonjourService>create(emitter -> {
            DNSSDService query = dnssd.queryRecord(service.flags, service.ifIndex, service.hostname, 1, 1, new QueryListener() {
                @Override
                public void queryAnswered(DNSSDService query, int flags, int ifIndex, String fullName, int rrtype, int rrclass, byte[] rdata, int ttl) {
                    try {
                        emitter.onNext(service.withAddress((Inet4Address) InetAddress.getByAddress(rdata)));
                    } catch (Exception e) {
                        emitter.onError(e);
                        return;
                    }
                    emitter.onComplete();
                }

                @Override
                public void operationFailed(DNSSDService service, int errorCode) {
                    emitter.onComplete();
                }
            });
            emitter.setCancellable(query::stop);
        }));
    }

    /**
     * The service again, with its current TXT entries.
     */
    public Observable<BonjourService> queryTXTRecords(BonjourService service) {
        return Observable.just(service).compose(resolve());
    }
}
