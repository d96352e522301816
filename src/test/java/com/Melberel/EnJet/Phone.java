package com.Melberel.EnJet;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.Melberel.EnJet.storage.BonjourDeviceInfo;

import connect.bonjour.BonjourWatcher;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNsdManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;

/**
 * The host's part for the screen tests: the phone's Wi-Fi, location and permissions, and the
 * network's part of mDNS (a device handed to the app's NsdManager discovery).
 */
final class Phone {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Wi-Fi on and joined to ssid, location services on; permission granted when asked. */
    static void wifi(String ssid, boolean grantLocation) {
        WifiManager wm = (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
        wm.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setBSSID("02:00:00:00:00:01");
        shadowOf(wm).setConnectionInfo(info);
        NetworkInfo ni = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ni);
        shadowOf(cm).setActiveNetworkInfo(ni);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        if (grantLocation)
            shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /** The user joins the phone to ssid in the Wi-Fi settings: connecting, then connected. */
    static void join(String ssid) {
        wifi(ssid, true);
        for (NetworkInfo.State state : new NetworkInfo.State[]{NetworkInfo.State.CONNECTING, NetworkInfo.State.CONNECTED})
            app().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state)));
        idle(10);
    }

    /** The device database outlives a test in this JVM: each test starts with no saved device. */
    static void forgetDevices() {
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance(app());
        for (BonjourDeviceInfo saved : db.getAllData())
            db.deleteData(saved.macAddress);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The next activity the screen started whose target is cls, skipping others; null if none. */
    static Intent started(Activity from, Class<?> cls) {
        Intent i;
        while ((i = shadowOf(from).getNextStartedActivity()) != null) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(cls.getName()))
                return i;
        }
        return null;
    }

    /** Hands one device (TXT record as the access point announces it) to the app's discovery. */
    static void announce(String name, String mac, String model, String version, String host, int port, String... moreTxt) throws Exception {
        System.gc(); // a listener that only the watcher's weak reference holds is gone, as on a phone
        ShadowNsdManager nsd = Shadow.extract(app().getSystemService(NsdManager.class));
        java.util.List<NsdManager.DiscoveryListener> browsing = nsd.getDiscoveryListeners("_http._tcp");
        NsdManager.DiscoveryListener discovery = browsing.get(browsing.size() - 1);
        NsdServiceInfo found = new NsdServiceInfo();
        found.setServiceName(name);
        found.setServiceType("_http._tcp");
        discovery.onServiceFound(found);
        idle(10);
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType("_http._tcp");
        resolved.setHost(InetAddress.getByName(host));
        resolved.setPort(port);
        String[][] txt = {{"mac", mac}, {"version", version}, {"deviceName", name}, {"modelName", model},
                {"support_enjet", "1"}, {"support_radio", "3"}, {"ipv6", ""}, {"enjet_enable", "1"},
                {"configured_time", "2026/12/01"}, {"dhcp", "0"}, {"reg_domain", "FCC"}, {"wlan_mac", mac}};
        for (String[] kv : txt)
            resolved.setAttribute(kv[0], kv[1]);
        for (int i = 0; i < moreTxt.length; i += 2)
            resolved.setAttribute(moreTxt[i], moreTxt[i + 1]);
        java.util.List<NsdManager.ResolveListener> resolving = nsd.getResolveListeners(found);
        NsdManager.ResolveListener resolver = resolving.get(resolving.size() - 1);
        // as NsdManager does, a listener is free again once it has answered
        java.lang.reflect.Method free = ShadowNsdManager.class.getDeclaredMethod("removeResolveListener", NsdManager.ResolveListener.class);
        free.setAccessible(true);
        free.invoke(nsd, resolver);
        resolver.onServiceResolved(resolved);
        idle(10);
    }
}
