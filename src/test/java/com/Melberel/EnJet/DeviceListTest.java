package com.Melberel.EnJet;

import static com.Melberel.EnJet.Phone.idle;
import static com.Melberel.EnJet.Phone.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.Melberel.EnJet.About.DeviceConnectionDefaultLoginActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity;
import com.Melberel.EnJet.RegularWizard.DeviceWizardActivity;
import com.Melberel.EnJet.fragment.DeviceConnection_NearbyFragment;
import com.Melberel.EnJet.fragment.DeviceConnection_RecentlyFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.LocaleManager;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.bonjour.BonjourWatcher;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import device.DeviceStandIn;

import java.net.ServerSocket;

/**
 * The device list (home screen) against the access point stand-in on 127.0.0.1, found through the
 * app's NSD discovery.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DeviceListTest {
    /**
     * Shared by all tests: started once in startDevice and stopped in stopDevice.
     */
    private static DeviceStandIn device;
    /**
     * The first of the three ports; devices are announced and saved with this port.
     */
    private static int port;
    /**
     * Set by openList; closeList tears it down when a test opened a list.
     */
    private ActivityController<DeviceConnectionActivity> controller;

    @BeforeClass
    public static void startDevice() throws Exception {
        // All three sockets are held open together so the system hands out three different free
        // ports; the try closes them at its end, which leaves the ports free for the server to
        // bind.
        int[] p = new int[3];
        try (ServerSocket s0 = new ServerSocket(0); ServerSocket s1 = new ServerSocket(0); ServerSocket s2 = new ServerSocket(0)) {
            p[0] = s0.getLocalPort(); p[1] = s1.getLocalPort(); p[2] = s2.getLocalPort();
        }
        device = new DeviceStandIn("127.0.0.1", p[0], p[1], p[2]);
        device.start();
        port = p[0];
        // Publishes the port under enjet.host.port for code that reads it; stopDevice clears the
        // property so it does not reach other test classes in the same JVM.
        System.setProperty("enjet.host.port", String.valueOf(port));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
        System.clearProperty("enjet.host.port");
    }

    /** The device database outlives a test in this JVM, so each test starts with no saved device. */
    @Before
    public void noSavedDevices() {
        Phone.forgetDevices();
    }

    @After
    public void closeList() {
        // Takes the activity through pause, stop and destroy so nothing from this test's list
        // keeps running into the next test.
        if (controller != null)
            controller.pause().stop().destroy();
        // This lookup may return null; release runs only when a helper exists, so the next test
        // builds a fresh one.
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        if (db != null)
            db.release();
    }

    private DeviceConnectionActivity openList(String ssid) {
        // Wi-Fi must be set before the activity is built. setup runs create through resume, and a
        // second of looper time then lets start-up work run, such as the first-start wizard.
        Phone.wifi(ssid, true);
        controller = Robolectric.buildActivity(DeviceConnectionActivity.class).setup();
        idle(1000);
        return controller.get();
    }

    private static <T extends Fragment> T tab(DeviceConnectionActivity list, Class<T> cls) {
        // Returns the first attached fragment of the class; an AssertionError naming the class
        // means that tab is absent.
        for (Fragment f : list.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f))
                return cls.cast(f);
        throw new AssertionError(cls.getSimpleName());
    }

    private static RecyclerView rows(Fragment tab) {
        RecyclerView rv = tab.getView().findViewById(R.id.recyclerview);
        // Measuring and laying out at a fixed 480 by 800 makes the RecyclerView bind its visible
        // rows, which getChildAt needs; adapter counts do not need this.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    private static String rowName(RecyclerView rv, int i) {
        return ((TextView) rv.getChildAt(i).findViewById(R.id.textview_ssidname)).getText().toString();
    }

    /** Picks an item of the device list's popup menu. */
    private static void menu(DeviceConnectionActivity list, int itemId) {
        list.findViewById(R.id.imageBtn_menu).performClick();
        idle(10);
        // The popup is not part of the activity's views, so its ListView is searched for in the
        // latest popup window that the application shadow recorded.
        ListView lv = findList(shadowOf(Phone.app()).getLatestPopupWindow().getContentView());
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((android.view.MenuItem) lv.getAdapter().getItem(i)).getItemId() == itemId) {
                // Clicks by position once the MenuItem id matches, then idles so the item's action
                // runs; if no item matches, an AssertionError is thrown.
                lv.performItemClick(null, i, i);
                idle(10);
                return;
            }
        throw new AssertionError("menu item");
    }

    /**
     * Depth-first search that returns the first ListView under v, or null if there is none.
     */
    private static ListView findList(View v) {
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = findList(((ViewGroup) v).getChildAt(i));
                if (lv != null) return lv;
            }
        return null;
    }

    /** Runs the main looper until the login answer of the stand-in has come back. */
    private static Intent awaitStart(DeviceConnectionActivity list, Class<?> cls) throws InterruptedException {
        // Up to 100 rounds of 50 ms of looper time plus a 50 ms real sleep, about 10 s in all.
        // Returns null if no cls was started, which the cancel test relies on.
        for (int i = 0; i < 100; i++) {
            idle(50);
            Thread.sleep(50);
            Intent in = started(list, cls);
            if (in != null) return in;
        }
        return null;
    }

    /** The current Wi-Fi name shows on the list; the SSID bar opens the Wi-Fi settings. */
    @Test
    public void currentWifiNameShows() {
        DeviceConnectionActivity list = openList("Office");
        TextView ssid = list.findViewById(R.id.textview_device_name);
        assertEquals("Office", ssid.getText().toString());

        list.findViewById(R.id.layout_bottom).performClick();
        // The SSID bar starts the system Wi-Fi settings for a result.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(list).getNextStartedActivityForResult().intent.getAction());

        // A Wi-Fi disabled broadcast replaces the network name with the WiFi_Setting prompt.
        list.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        idle(10);
        assertEquals(list.getString(R.string.WiFi_Setting), ssid.getText().toString());
    }

    /** The "Connected" tab lists the device found by mDNS; pull to refresh searches again. */
    @Test
    public void connectedTabListsTheFoundDeviceAndRefreshes() throws Exception {
        DeviceConnectionActivity list = openList("Office");
        Phone.announce("Lab-AP", "88:DC:96:00:00:01", "AP500", "3.5.0.8", "127.0.0.1", port);
        RecyclerView rv = rows(tab(list, DeviceConnection_NearbyFragment.class));
        assertEquals(1, rv.getAdapter().getItemCount());
        assertEquals("Lab-AP", rowName(rv, 0));

        SwipeRefreshLayout pull = tab(list, DeviceConnection_NearbyFragment.class).getView().findViewById(R.id.refresh_layout);
        // SwipeRefreshLayout has no public call that fires its listener, so the registered
        // listener is read from its mListener field by reflection and called as a pull would call
        // it.
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(pull)).onRefresh();
        // A refresh empties the found list at once. The device shows again only after it is
        // announced again, and by then the spinner must have stopped.
        assertEquals(0, rv.getAdapter().getItemCount());
        idle(1000);
        Phone.announce("Lab-AP", "88:DC:96:00:00:01", "AP500", "3.5.0.8", "127.0.0.1", port);
        assertEquals(1, rv.getAdapter().getItemCount());
        assertFalse(pull.isRefreshing());
    }

    /** The "All" tab lists the saved devices, online or offline. */
    @Test
    public void allTabListsSavedDevicesOnlineOrOffline() throws Exception {
        Phone.wifi("Office", true);
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance(Phone.app());
        db.addData(new BonjourDeviceInfo("AP500", "Lab-AP", "88:DC:96:00:00:01", null, "127.0.0.1", "", port, "3.5.0", "2026/12/01", true));
        db.addData(new BonjourDeviceInfo("AP500", "Hall-AP", "88:DC:96:00:00:02", null, "127.0.0.2", "", port, "3.5.0", "2026/12/01", true));
        DeviceConnectionActivity list = openList("Office");
        RecyclerView rv = rows(tab(list, DeviceConnection_RecentlyFragment.class));
        assertEquals(2, rv.getAdapter().getItemCount());
        // Before any announcement, no saved device is marked online.
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.image_isOnline).getVisibility());

        Phone.announce("Lab-AP", "88:DC:96:00:00:01", "AP500", "3.5.0.8", "127.0.0.1", port);
        rv = rows(tab(list, DeviceConnection_RecentlyFragment.class));
        // Row order is not assumed: exactly one of the two rows must show the online icon, and
        // that row must be Lab-AP.
        int online = 0;
        for (int i = 0; i < 2; i++)
            if (rv.getChildAt(i).findViewById(R.id.image_isOnline).getVisibility() == View.VISIBLE) {
                online++;
                assertEquals("Lab-AP", rowName(rv, i));
            }
        assertEquals(1, online);
    }

    /** The search filters both lists by name, also for a device found while it is typed. */
    @Test
    public void searchFiltersBothListsByName() throws Exception {
        Phone.wifi("Office", true);
        BonjourWatcher.BonjourDBHelper.getInstance(Phone.app()).addData(
                new BonjourDeviceInfo("AP500", "Hall-AP", "88:DC:96:00:00:02", null, "127.0.0.2", "", port, "3.5.0", "2026/12/01", true));
        DeviceConnectionActivity list = openList("Office");
        Phone.announce("Lab-AP", "88:DC:96:00:00:01", "AP500", "3.5.0.8", "127.0.0.1", port);

        list.findViewById(R.id.imageBtn_searchIcon).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_searchview).getVisibility());
        ((SearchView) list.findViewById(R.id.search)).setQuery("HALL", false);
        assertEquals(0, tab(list, DeviceConnection_NearbyFragment.class).mAdapter.getItemCount());
        // A device announced while the query is still set is filtered on arrival and shows.
        Phone.announce("Hall-AP", "88:DC:96:00:00:02", "AP500", "3.5.0.8", "127.0.0.2", port);
        assertEquals(1, tab(list, DeviceConnection_NearbyFragment.class).mAdapter.getItemCount());
        RecyclerView all = rows(tab(list, DeviceConnection_RecentlyFragment.class));
        assertEquals(1, all.getAdapter().getItemCount());
        assertEquals("Hall-AP", rowName(all, 0));

        list.findViewById(R.id.btn_search_cancel).performClick();
        // Cancel clears the filter, so both announced devices show again.
        assertEquals(2, tab(list, DeviceConnection_NearbyFragment.class).mAdapter.getItemCount());
    }

    /** Tapping a device logs in (default login; a dialog on a wrong password), saves it and opens the dashboard. */
    @Test
    public void tapLogsInSavesAndOpensTheDashboard() throws Exception {
        DeviceConnectionActivity list = openList("Office");
        // A wrong default password makes the first, automatic login fail, which must bring up the
        // login dialog.
        NVMUtils.setDefaultProfile(list, "admin", "wrong");
        Phone.announce("Lab-AP", "88:DC:96:00:00:01", "AP500", "3.5.0.8", "127.0.0.1", port);
        rows(tab(list, DeviceConnection_NearbyFragment.class)).getChildAt(0).performClick();
        assertEquals(list.getString(R.string.Connecting_to_str, "Lab-AP"), ((TextView) list.findViewById(R.id.textview_login_name)).getText().toString());

        Fragment ask = null;
        // Polls up to 100 rounds of looper time and sleep for the dialog fragment tagged asklogin.
        for (int i = 0; i < 100 && ask == null; i++) {
            idle(50);
            Thread.sleep(50);
            ask = list.getSupportFragmentManager().findFragmentByTag("asklogin");
        }
        assertNotNull("login dialog on a wrong password", ask);
        AlertDialog dialog = (AlertDialog) ((androidx.fragment.app.DialogFragment) ask).getDialog();
        ((TextView) dialog.findViewById(R.id.et_username)).setText("admin");
        ((TextView) dialog.findViewById(R.id.et_password)).setText("admin");
        dialog.findViewById(R.id.bt_submit).performClick();

        // With admin/admin the login succeeds, and the dashboard is started with the device's
        // details as extras.
        Intent dash = awaitStart(list, DeviceDashboardActivity.class);
        assertNotNull(dash);
        assertEquals("88:DC:96:00:00:01", dash.getStringExtra("mac"));
        assertEquals("127.0.0.1", dash.getStringExtra("ip"));
        assertEquals("Lab-AP", dash.getStringExtra("name"));
        assertEquals("AP500", dash.getStringExtra("product_name"));
        BonjourDeviceInfo saved = BonjourWatcher.BonjourDBHelper.getInstance(list).queryDeviceInfo("88:DC:96:00:00:01");
        // The password that worked, not the default one, is stored with the device.
        assertEquals("admin", saved.password);
    }

    /** A device with too old firmware is refused and the upgrade guide offered. */
    @Test
    public void oldFirmwareIsRefusedWithTheUpgradeGuide() throws Exception {
        DeviceConnectionActivity list = openList("Office");
        // An AP500 on firmware 2.1.0 is refused: the tap shows the firmware check dialog and does
        // not log in.
        Phone.announce("Old-AP", "88:DC:96:00:00:03", "AP500", "2.1.0", "127.0.0.1", port);
        rows(tab(list, DeviceConnection_NearbyFragment.class)).getChildAt(0).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(String.format(list.getString(R.string.ModelFwCheckMessage), "AP500"), shadowOf(dialog).getMessage().toString());
        // The negative button opens the model's upgrade page with ACTION_VIEW, and the loading
        // overlay must end up hidden.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        Intent guide = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, guide.getAction());
        assertEquals(NVMUtils.getModelFwUpgradeUrl("AP500"), guide.getDataString());
        assertEquals(View.GONE, list.findViewById(R.id.layout_loading).getVisibility());
    }

    /** The saved login of one device is edited. */
    @Test
    public void savedLoginOfOneDeviceIsEdited() {
        BonjourDeviceInfo info = new BonjourDeviceInfo("AP500", "Lab-AP", "88:DC:96:00:00:01", null, "127.0.0.1", "", port, "3.5.0", "2026/12/01", true);
        // The edit screen is built straight from an intent that carries the device as "info".
        DeviceConnectionLoginActivity edit = Robolectric.buildActivity(DeviceConnectionLoginActivity.class,
                new Intent().putExtra("info", info)).setup().get();
        assertEquals("Lab-AP", ((TextView) edit.findViewById(R.id.et_name)).getText().toString());
        ((TextView) edit.findViewById(R.id.et_user_name)).setText("root");
        ((TextView) edit.findViewById(R.id.et_password)).setText("secret1");
        edit.findViewById(R.id.textview_save).performClick();
        // Save returns RESULT_OK, and the new account and password are read back from the database
        // by MAC.
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(edit).getResultCode());
        BonjourDeviceInfo saved = BonjourWatcher.BonjourDBHelper.getInstance(edit).queryDeviceInfo("88:DC:96:00:00:01");
        assertEquals("root", saved.account);
        assertEquals("secret1", saved.password);
    }

    /** A long press removes a device from the saved list. */
    @Test
    public void longPressRemovesASavedDevice() {
        Phone.wifi("Office", true);
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance(Phone.app());
        db.addData(new BonjourDeviceInfo("AP500", "Hall-AP", "88:DC:96:00:00:02", null, "127.0.0.2", "", port, "3.5.0", "2026/12/01", true));
        DeviceConnectionActivity list = openList("Office");
        RecyclerView all = rows(tab(list, DeviceConnection_RecentlyFragment.class));
        // A long press asks for confirmation; the positive button removes both the row and the
        // database entry.
        all.getChildAt(0).performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals(0, all.getAdapter().getItemCount());
        assertFalse(BonjourWatcher.BonjourDBHelper.getInstance(list).hasData("88:DC:96:00:00:02"));
    }

    /** The default login account is set from the menu. */
    @Test
    public void defaultLoginIsSetFromTheMenu() {
        DeviceConnectionActivity list = openList("Office");
        menu(list, R.id.defaultlogin);
        // The list only records the start; the screen is built here from that intent because
        // Robolectric does not launch started activities.
        Intent open = started(list, DeviceConnectionDefaultLoginActivity.class);
        DeviceConnectionDefaultLoginActivity set = Robolectric.buildActivity(DeviceConnectionDefaultLoginActivity.class, open).setup().get();
        // The user-name field opens showing admin.
        assertEquals("admin", ((TextView) set.findViewById(R.id.et_user_name)).getText().toString());
        ((TextView) set.findViewById(R.id.et_user_name)).setText("root");
        ((TextView) set.findViewById(R.id.et_password)).setText("secret1");
        set.findViewById(R.id.textview_save).performClick();
        assertTrue(set.isFinishing());
        assertEquals("root", NVMUtils.getDefaultAccount(list).username);
        assertEquals("secret1", NVMUtils.getDefaultAccount(list).password);
    }

    /** The app language is changed from the menu and the app restarts at its launcher. */
    @Test
    public void languageChangeRestartsTheApp() {
        DeviceConnectionActivity list = openList("Office");
        menu(list, R.id.language_setting);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) shadowOf(picker).getView()).setValue(1);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertEquals("en", LocaleManager.getLanguage(list));
        // A further 600 ms of looper time passes before the restart to WelcomePageActivity is
        // looked for; the restart must carry FLAG_ACTIVITY_CLEAR_TASK.
        idle(600);
        Intent restart = started(list, WelcomePageActivity.class);
        assertNotNull(restart);
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /** Cancel while connecting hides the overlay and the late answer opens nothing. */
    @Test
    public void cancelWhileConnectingDropsTheLogin() throws Exception {
        DeviceConnectionActivity list = openList("Office");
        Phone.announce("Lab-AP", "88:DC:96:00:00:01", "AP500", "3.5.0.8", "127.0.0.1", port);
        rows(tab(list, DeviceConnection_NearbyFragment.class)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, list.findViewById(R.id.layout_loading).getVisibility());
        list.findViewById(R.id.btn_loading_cancel).performClick();
        // Cancel hides the overlay at once. awaitStart then waits its full 10 s and must find no
        // dashboard started by the late login answer.
        assertEquals(View.GONE, list.findViewById(R.id.layout_loading).getVisibility());
        assertEquals(null, awaitStart(list, DeviceDashboardActivity.class));
    }

    /** The setup wizard is offered on the first start, and from the menu. */
    @Test
    public void setupWizardIsOfferedAtFirstStartAndFromTheMenu() {
        DeviceConnectionActivity list = openList("Office");
        // Each default is the opposite of the expected value, so a missing isDefaultWizard extra
        // fails: the extra must be true at first start and false when started from the
        // defaultconfig item.
        assertTrue(started(list, DeviceWizardActivity.class).getBooleanExtra("isDefaultWizard", false));
        menu(list, R.id.defaultconfig);
        assertFalse(started(list, DeviceWizardActivity.class).getBooleanExtra("isDefaultWizard", true));
    }

    /** Group setting opens once location is allowed and on. */
    @Test
    public void groupSettingOpensWithLocation() {
        DeviceConnectionActivity list = openList("Office");
        // Tapping the group button must start the group setting screen.
        list.findViewById(R.id.btn_group_set).performClick();
        assertNotNull(started(list, DeviceConnection_groupset_Activity.class));
    }
}
