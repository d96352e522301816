/*
 * Discovers "_http._tcp" services in "local." through the Rx wrapper. browse chains browse,
 * resolve and IPv4 lookup into one stream and turns each result into a BonjourServiceInfo;
 * browseService only browses, recording live services by name so that queryTxt can later start a
 * TXT lookup for a recorded name. The service map and the TXT subscriptions are guarded by the
 * instance monitor, and a lost event removes the name and disposes its TXT lookup. Both browse
 * streams deliver on the Android main thread. release ends TXT lookups and forgets services; the
 * returned browse Disposables stay with the caller.
 */
package connect.bonjour;

import android.content.Context;
import android.util.Log;

import com.Melberel.EnJet.EnApplication;
import com.github.druk.rx2dnssd.BonjourService;
import com.github.druk.rx2dnssd.Rx2Dnssd;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;

public class BonjourRxDnssHelper extends BonjourHelper {
    private static final String TAG = "BonjourRxHelper";
    private static BonjourRxDnssHelper mHelper;
    /**
     * Running TXT lookups by service name; an entry blocks a second lookup for that name.
     */
    private final HashMap<String, Disposable> mTxtResolves = new HashMap<>();
    /**
     * Latest service per name seen by browseService; queryTxt needs an entry here.
     */
    private final HashMap<String, BonjourService> mServices = new HashMap<>();
    protected Rx2Dnssd mRxDnssd;
    private Disposable disposable = null;

    private BonjourRxDnssHelper(Context context) {
        super(context);
        mRxDnssd = EnApplication.getRxDnssd(context);
    }

    public static BonjourRxDnssHelper getInstance(Context context) {
        synchronized (BonjourRxDnssHelper.class) {
            if (mHelper == null) {
                mHelper = new BonjourRxDnssHelper(context);
            }
            return mHelper;
        }
    }

    @Override
    public void release() {
        synchronized (this) {
            // Disposing stops each TXT stream so its callbacks no longer reach the maps cleared
            // here.
            for (Disposable disposable : mTxtResolves.values()) {
                disposable.dispose();
            }
            mTxtResolves.clear();
        }
        synchronized (this) {
            mServices.clear();
        }
    }

    public Disposable browse(Consumer<BonjourServiceInfo> consumer, Consumer<String> lostBonjour, Consumer<BonjourError> error) {
        return mHelper.mRxDnssd
                .browse("_http._tcp", "local.")
                .compose(mHelper.mRxDnssd.resolve())
                .compose(mHelper.mRxDnssd.queryIPV4Records())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(service -> {
                    if (service.isLost()) {
                        lostBonjour.accept(service.getServiceName());
                    } else {
                        // Flags and interface index are 0 and type and domain are the literal
                        // strings shown; only name, address, host, port and TXT come from the
                        // service.
                        consumer.accept(new BonjourServiceInfo(0, 0, service.getInet4Address(), service.getServiceName(), "regType", "domain", service.getHostname(), service.getPort(), null, service.getTxtRecords()));
                    }
                }, e -> {
                    // The Rx error carries only a throwable, so the code is 0 and the message is
                    // its text.
                    error.accept(new BonjourError(BonjourWatcher.BonjourWatchError.SERVICE_FAILED, 0, e.getMessage()));
                });
    }

    public Disposable browseService(Consumer<BonjourService> consumer, Consumer<String> lostBonjour, Consumer<BonjourError> error) {
        return mHelper.mRxDnssd
                .browse("_http._tcp", "local.")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(service -> {
                    Log.d(TAG, "service: " + service);
                    // Locked because queryTxt callbacks change the same maps from an io thread.
                    synchronized (BonjourRxDnssHelper.this) {
                        if (service.isLost()) {
                            mServices.remove(service.getServiceName());
                            Disposable txt = mTxtResolves.remove(service.getServiceName());
                            if (txt != null) {
                                txt.dispose();
                            }
                            lostBonjour.accept(service.getServiceName());
                        } else {
                            mServices.put(service.getServiceName(), service);
                            consumer.accept(service);
                        }
                    }
                }, e -> {
                    error.accept(new BonjourError(BonjourWatcher.BonjourWatchError.SERVICE_FAILED, 0, e.getMessage()));
                });
    }

    /**
     * Returns without a callback when a lookup for key is already running or browseService has not
     * recorded that name.
     */
    public synchronized void queryTxt(final String key, Consumer<BonjourService> consumer) {
        BonjourService service = mServices.get(key);
        if (mTxtResolves.containsKey(key) || service == null) {
            return;
        }
        mTxtResolves.put(key, mRxDnssd
                .queryTXTRecords(service)
                .subscribeOn(Schedulers.io())
                .subscribe(s -> {
                    String name = Thread.currentThread().getName();
                    Log.d(TAG, "thread name: " + name);
                    // Keeps the name up to and including the first "|" and appends the suffix, so
                    // repeats do not stack: "RxCachedThreadScheduler-1" becomes
                    // "RxCachedThreadScheduler-1|" plus suffix, and a later pass cuts back at that
                    // "|".
                    if (name.startsWith("RxCached")) {
                        String newName;
                        int index = name.indexOf("|");
                        if (index >= 0) {
                            newName = name.substring(0, index + 1);
                        } else {
                            newName = name + "|";
                        }
                        Thread.currentThread().setName(newName + "This is the flow doing X because of Y");
                    }

                    synchronized (BonjourRxDnssHelper.this) {
                        // On loss the lookup disposes itself and drops the service; the consumer
                        // still receives the lost service.
                        if (s.isLost()) {
                            mServices.remove(key);
                            Disposable txt = mTxtResolves.remove(key);
                            if (txt != null) {
                                txt.dispose();
                            }
                        }
                    }
                    // Called outside the lock and, with no observeOn, on the thread that emitted.
                    consumer.accept(s);
                }, e -> {
                    Log.e("DNSSD", "Error: ", e);
                    synchronized (BonjourRxDnssHelper.this) {
                        // Removes the entry so a later queryTxt for the same key can start again.
                        mTxtResolves.remove(key);
                    }
                }));
    }
}
