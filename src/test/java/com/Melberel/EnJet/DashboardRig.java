/*
 * Shared JUnit set-up for the dashboard tests. Before each test a free port is found on HOST and
 * published in enjet.host.port. device() starts DeviceStandIn servers on that port and records
 * them. openDashboard walks the app from the device list to a loaded dashboard, and every screen
 * built through it or open is recorded in screens. After each test, stop() unwinds those screens
 * newest first, then releases HttpConnector, the device database and the servers. await lets the
 * main looper and real time advance together, because the devices answer in real time.
 */
package com.Melberel.EnJet;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.fragment.DeviceConnection_NearbyFragment;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import device.DeviceStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/**
 * The dashboard tests' common part: an access point stand-in per test on 127.0.0.61 (its WebSocket
 * on the app's fixed port 8002), reached from the device list: found, tapped, logged in, dashboard
 * opened. More stand-ins (127.0.0.62..) serve other devices on the same HTTPS port.
 */
abstract class DashboardRig {
    static final String HOST = "127.0.0.61", MAC = "88:DC:96:74:39:BD";
    int port;
    final List<DeviceStandIn> devices = new ArrayList<>();
    final List<ActivityController<?>> screens = new ArrayList<>();
    ActivityController<DeviceConnectionActivity> list;

    /** The sample device's data, with each {from, to} replacement applied. */
    static InputStream sample(String... fromTo) {
        // The resource is read as one token, since \\A matches only at the start of input.
        // Replacements come in pairs applied in order: sample("a","b","c","d") turns every a into
        // b, then every c into d.
        String json = new Scanner(DeviceStandIn.class.getResourceAsStream("/sample-device.json"), "UTF-8").useDelimiter("\\A").next();
        for (int i = 0; i < fromTo.length; i += 2) json = json.replace(fromTo[i], fromTo[i + 1]);
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    DeviceStandIn device(String host, InputStream data) throws Exception {
        // Every device gets the rig's port, so devices differ only by their host address.
        DeviceStandIn d = new DeviceStandIn(host, port, 0, 8002, data);
        d.start();
        devices.add(d);
        return d;
    }

    @Before
    public void start() throws Exception {
        try (ServerSocket s = new ServerSocket()) {
            s.bind(new InetSocketAddress(HOST, 0));
            // Binding to port 0 on HOST lets the system pick a free port. The socket closes at the
            // end of the try block, so a device server can then take that port.
            port = s.getLocalPort();
        }
        // The port is published before any screen or device is built in the test.
        System.setProperty("enjet.host.port", String.valueOf(port));
        Phone.forgetDevices();
    }

    @After
    public void stop() {
        // Screens are torn down newest first, each through pause, stop and destroy. A step that
        // throws because the controller is already past it is skipped, so the later steps and
        // screens still run.
        for (int i = screens.size() - 1; i >= 0; i--) {
            ActivityController<?> c = screens.get(i);
            for (Runnable step : new Runnable[]{c::pause, c::stop, c::destroy}) {
                try {
                    step.run();
                } catch (RuntimeException e) {
                    // the screen was already past this step
                }
            }
        }
        // Shared connectors and the database singleton are released only after every screen is
        // destroyed, and the servers stop last. getInstance() is null-checked before release.
        HttpConnector.releaseAll();
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        if (db != null) db.release();
        for (DeviceStandIn d : devices) d.stop();
        System.clearProperty("enjet.host.port");
    }

    /** Runs the looper (and real time for the stand-in's answers) until cond holds. */
    static boolean await(BooleanSupplier cond) throws InterruptedException {
        // Up to 300 rounds of 50 ms looper time plus a 50 ms sleep, about 15 s of real time. A
        // final check follows, and its result is returned rather than thrown, so callers assert on
        // it.
        for (int i = 0; i < 300; i++) {
            if (cond.getAsBoolean()) return true;
            Phone.idle(50);
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    /** Waits for the screen's next start of cls. */
    static Intent awaitStart(android.app.Activity from, Class<?> cls) throws InterruptedException {
        // A one-slot array carries the Intent out of the lambda, which can capture only
        // effectively final locals. The assert message names the class when nothing was started.
        Intent[] in = new Intent[1];
        await(() -> (in[0] = Phone.started(from, cls)) != null);
        assertNotNull(cls.getSimpleName(), in[0]);
        return in[0];
    }

    <T extends android.app.Activity> T open(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume. Recording the controller
        // lets stop() destroy it after the test.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        Phone.idle(100);
        return c.get();
    }

    /** The device list finds the device, logs in with the default account and opens its dashboard. */
    DeviceDashboardActivity openDashboard(InputStream data) throws Exception {
        // The device is started and Wi-Fi is reported before the list screen is built. The device
        // is announced only after the list has been built and idled.
        device(HOST, data);
        Phone.wifi("Lab", true);
        list = Robolectric.buildActivity(DeviceConnectionActivity.class).setup();
        screens.add(list);
        Phone.idle(1000);
        Phone.announce("Access_Point", MAC, "ENS500-ACv2", "3.7.0.1", HOST, port);
        RecyclerView rv = null;
        // The nearby fragment's RecyclerView is found among the list's fragments and laid out by
        // hand, and its first row is clicked to open the announced device.
        for (Fragment f : list.get().getSupportFragmentManager().getFragments())
            if (f instanceof DeviceConnection_NearbyFragment) rv = f.getView().findViewById(R.id.recyclerview);
        layout(rv);
        rv.getChildAt(0).performClick();
        Intent dash = awaitStart(list.get(), DeviceDashboardActivity.class);
        // The list is paused and stopped but not destroyed. stop() destroys it later with the
        // other screens.
        list.pause().stop();
        DeviceDashboardActivity d = open(DeviceDashboardActivity.class, dash);
        // Waits until the station count and SSID views both exist and are non-empty, so every test
        // starts from a loaded dashboard.
        await(() -> d.findViewById(R.id.textview_stations) != null && d.findViewById(R.id.textview_ssid_name) != null
                && !"".equals(text(d, R.id.textview_stations)) && !"".equals(text(d, R.id.textview_ssid_name)));
        return d;
    }

    /** Phone.announce (which frees the resolve listener as NsdManager does) with this rig's model and port. */
    void announce(String name, String mac, String host) throws Exception {
        Phone.announce(name, mac, "ENS500-AC", "3.7.0.1", host, port);
    }

    /** The latest dialog's message (framework or appcompat). */
    static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    DeviceDashboardActivity openDashboard() throws Exception {
        return openDashboard(sample());
    }

    static void layout(View v) {
        // Exact 480 by 1600 measure specs give the view a fixed size, so a RecyclerView creates
        // child rows that can be clicked.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 1600);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
