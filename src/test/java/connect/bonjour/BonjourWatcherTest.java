/*
 * Drives BonjourWatcher through Robolectric's shadow NsdManager. announce hands a found service to
 * the watcher's discovery listener and answers the resolve the watcher then starts with a loopback
 * host, port 8443 and the given TXT entries. The listener records found devices by MAC and lost
 * MACs in order. The tests cover parsing of the TXT fields, loss, rejection of a record missing a
 * required key, and ERP lookup by WLAN MAC. Each test starts a watcher beforehand and afterwards
 * releases it, along with the BonjourDBHelper singleton when one exists.
 */
package connect.bonjour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Looper;

import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.EnApplication;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.github.druk.dnssd.DNSSDEmbedded;
import com.github.druk.rx2dnssd.Rx2DnssdEmbedded;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BonjourWatcherTest {
    /**
     * The "mac" TXT entry every announced record carries, and the key under which found devices
     * are expected.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    private final Context context = RuntimeEnvironment.getApplication();
    private final NsdManager nsd = (NsdManager) context.getSystemService(Context.NSD_SERVICE);
    /**
     * Keyed by MAC, so a repeated report for the same device replaces the earlier one.
     */
    private final Map<String, BonjourDeviceInfo> found = new HashMap<>();
    /**
     * A list keeps duplicates and order, so the singleton-list assertion proves the loss was
     * reported exactly once.
     */
    private final List<String> lost = new ArrayList<>();
    private final BonjourWatcher.BonjourEventListener listener = new BonjourWatcher.BonjourEventListener() {
        @Override
        public void onWatcherFound(String macAddr, BonjourDeviceInfo device) {
            found.put(macAddr, device);
        }

        @Override
        public void onWatcherLost(String macAddr) {
            lost.add(macAddr);
        }

        // Failures are ignored; a failure shows up only as a missing entry in found.
        @Override
        public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int errorID, String errorMsg) {
        }
    };
    private BonjourWatcher watcher;

    @Before
    public void startWatching() {
        watcher = new BonjourWatcher(context);
        watcher.addEventListener(listener);
        // The tests assume discovery started; otherwise no discovery listener exists for announce
        // to use.
        assertTrue(watcher.startBonjour(true));
    }

    @After
    public void stopWatching() {
        watcher.release();
        // getInstance can return null, so release is called only on an existing helper.
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        if (db != null)
            db.release();
    }

    @Test
    public void applicationStartsWithTheDnssdReplacement() {
        // EnApplication must hand out the embedded DNS-SD implementations for both the plain and
        // the Rx2 API.
        assertTrue(EnApplication.getDnssd(context) instanceof DNSSDEmbedded);
        assertTrue(EnApplication.getRxDnssd(context) instanceof Rx2DnssdEmbedded);
    }

    @Test
    public void deviceOnTheNetworkIsFoundWithItsFieldsAndLostWhenItGoes() throws Exception {
        // Expected values come from two places: model and name from the modelName and deviceName
        // entries, address and port from the resolve.
        NsdServiceInfo service = announce("AP one", deviceTxt());

        BonjourDeviceInfo device = found.get(MAC);
        assertEquals("AP-1000", device.model);
        assertEquals("Office", device.name);
        assertEquals("127.0.0.1", device.ipAddress);
        assertEquals("fd00::1", device.ip6Address);
        assertEquals(8443, device.port);
        assertEquals("1.2.3", device.version);
        assertTrue(device.isEnjet);
        // support_radio "2" in the TXT must map to support_5g.
        assertEquals(BonjourDeviceInfo.SupportRadio.support_5g, device.support_radio);
        assertEquals("US", device.reg_domain);
        // The device list must hold exactly the object that was reported, not a copy with other
        // contents.
        assertEquals(Collections.singletonList(device), new ArrayList<>(watcher.getDeviceList()));

        // The lost service carries no TXT entries, so the watcher has to map the service back to
        // the MAC it reported on discovery.
        discoveryListener().onServiceLost(service);
        assertEquals(Collections.singletonList(MAC), lost);
    }

    @Test
    public void recordMissingARequiredKeyIsNotListed() throws Exception {
        Map<String, String> txt = deviceTxt();
        // Without reg_domain the record is expected to be dropped entirely, with no callback and
        // an empty list.
        txt.remove("reg_domain");
        announce("AP two", txt);

        assertTrue(found.isEmpty());
        assertTrue(watcher.getDeviceList().isEmpty());
    }

    /** In ERP mode the extender asked for is found by its WLAN MAC, in whatever case it announces it. */
    @Test
    public void erpDeviceIsFoundByItsWlanMacInAnyCase() throws Exception {
        // ERP mode looks for this WLAN MAC in upper case while the record announces it in lower
        // case, so the match has to ignore case; the device is still reported under its "mac"
        // entry.
        watcher.setBonjourParameter(DeviceConnectionActivity.ConnectedDeviceType.ERP, "00:11:22:AA:BB:CD");
        Map<String, String> txt = deviceTxt();
        txt.put("modelName", "ERP1750");
        txt.put("wlan_mac", "00:11:22:aa:bb:cd");
        announce("Extender", txt);

        assertTrue(found.containsKey(MAC));
    }

    private static Map<String, String> deviceTxt() {
        // A LinkedHashMap keeps the insertion order, so the attributes are set in the same order
        // on every run.
        Map<String, String> txt = new LinkedHashMap<>();
        txt.put("mac", MAC);
        txt.put("version", "1.2.3.4");
        txt.put("deviceName", "Office");
        txt.put("modelName", "AP-1000");
        txt.put("support_enjet", "1");
        txt.put("support_radio", "2");
        txt.put("ipv6", "fd00::1");
        txt.put("enjet_enable", "0");
        txt.put("configured_time", "2026-12-01 10:00:00");
        txt.put("dhcp", "1");
        txt.put("reg_domain", "US");
        txt.put("wlan_mac", "00:11:22:AA:BB:CD");
        return txt;
    }

    private NsdManager.DiscoveryListener discoveryListener() {
        // Takes the first listener the watcher registered for _http._tcp; if discovery never
        // started, get(0) throws.
        return shadowOf(nsd).getDiscoveryListeners("_http._tcp").get(0);
    }

    // Plays the network: the service appears on the app's discovery listener, and the resolve the
    // app then asks for is answered from 127.0.0.1 with the TXT entries.
    private NsdServiceInfo announce(String name, Map<String, String> txt) throws Exception {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName(name);
        // The service type keeps its trailing dot, the form in which the test hands services to
        // the watcher.
        service.setServiceType("_http._tcp.");
        discoveryListener().onServiceFound(service);
        // Running the main looper lets the watcher act on the found service and start its resolve
        // before the resolve listeners are looked up.
        shadowOf(Looper.getMainLooper()).idle();

        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setServiceName(name);
        resolved.setServiceType("_http._tcp.");
        resolved.setHost(InetAddress.getByName("127.0.0.1"));
        resolved.setPort(8443);
        for (Map.Entry<String, String> entry : txt.entrySet()) {
            resolved.setAttribute(entry.getKey(), entry.getValue());
        }
        // Resolves are looked up by the announced service object, so a resolve the watcher started
        // for another object is never answered and nothing is found.
        for (NsdManager.ResolveListener resolveListener : shadowOf(nsd).getResolveListeners(service)) {
            resolveListener.onServiceResolved(resolved);
        }
        return service;
    }
}
