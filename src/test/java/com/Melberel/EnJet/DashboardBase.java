package com.Melberel.EnJet;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.fragment.DeviceConnection_NearbyFragment;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import device.DeviceStandIn;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The dashboard of the access point stand-in on 127.0.0.71 (WebSocket on the app's fixed 8002),
 * opened the way the device list opens it: found by mDNS, tapped, logged in.
 */
abstract class DashboardBase {
    static final String HOST = "127.0.0.71", MAC = "88:DC:96:74:39:BD";
    static DeviceStandIn device;
    static int port;
    ActivityController<DeviceConnectionActivity> list;
    ActivityController<DeviceDashboardActivity> dash;

    @BeforeClass
    public static void startDevice() throws Exception {
        port = freePort();
        device = new DeviceStandIn(HOST, port, freePort(), 8002);
        device.start();
        System.setProperty("enjet.host.port", String.valueOf(port));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
        // Cleared so later test classes do not see this class's port.
        System.clearProperty("enjet.host.port");
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) { return s.getLocalPort(); }
    }

    @Before
    public void freshDevice() {
        device.reset();
        Phone.forgetDevices();
    }

    @After
    public void close() {
        // Dashboard first, then list, each only if it was built and is not already destroyed.
        if (dash != null && !dash.get().isDestroyed())
            dash.pause().stop().destroy();
        if (list != null && !list.get().isDestroyed())
            list.pause().stop().destroy();
        HttpConnector.releaseAll();
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        if (db != null)
            db.release();
    }

    static void idle(long ms) {
        // Advances the main looper clock by ms, running the tasks that fall due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Idles the main looper while the stand-in answers, until done or about 15 s. */
    static boolean await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            if (done.getAsBoolean()) return true;
            idle(50);
            Thread.sleep(50);
        }
        // One last check after the loop, so a late success still counts.
        return done.getAsBoolean();
    }

    /** Opens the dashboard of the stand-in announced with this firmware version. */
    DeviceDashboardActivity open(String version) throws Exception {
        Phone.wifi("Office", true);
        list = Robolectric.buildActivity(DeviceConnectionActivity.class).setup();
        idle(1000);
        Phone.announce("Lab-AP", MAC, "ENS500-AC", version, HOST, port);
        DeviceConnection_NearbyFragment nearby = null;
        for (androidx.fragment.app.Fragment f : list.get().getSupportFragmentManager().getFragments())
            if (f instanceof DeviceConnection_NearbyFragment) nearby = (DeviceConnection_NearbyFragment) f;
        // A RecyclerView gets no layout pass here on its own, so it is measured and laid out at
        // 480x800 to make row 0 exist as a child before the click.
        RecyclerView rv = nearby.getView().findViewById(R.id.recyclerview);
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(0).performClick();
        Intent[] in = new Intent[1];
        // The one-element array lets the lambda hand the captured intent out.
        await(() -> (in[0] = Phone.started(list.get(), DeviceDashboardActivity.class)) != null);
        dash = Robolectric.buildActivity(DeviceDashboardActivity.class, in[0]).setup();
        // await's result is not checked here; tests then assert on the screen.
        await(DeviceDashboardActivity::checkAllTaskFinished);
        return dash.get();
    }

    /** Picks a bottom bar tab; the config tab then loads its data. */
    void tab(int itemId) throws InterruptedException {
        ((com.google.android.material.bottomnavigation.BottomNavigationView) dash.get().findViewById(R.id.act_bottom)).setSelectedItemId(itemId);
        // The short idle lets the tab selection callbacks run before polling.
        idle(100);
        await(DeviceDashboardActivity::checkAllTaskFinished);
    }
}
