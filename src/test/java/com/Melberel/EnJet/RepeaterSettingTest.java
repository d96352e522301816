/*
 * Drives the repeater screens end to end under Robolectric against six DeviceStandIn repeaters,
 * started once for the class on consecutive loopback addresses, each loaded from the JSON data
 * file that repeater() edits per device. Each test goes through open(): it builds the device list,
 * announces a repeater, taps its row and builds the repeater activity from the intent the list
 * started. It then walks one flow by clicking views, answering the latest alert and polling with
 * await(). Results are read back from the device's stored JSON through state() or from the app's
 * Bonjour database. The devices array and port are static and device state is never reset between
 * tests, so writes made by one test stay visible to later tests on the same address.
 */
package com.Melberel.EnJet;

import com.Melberel.EnJet.RepeaterSetting.*;

import static com.Melberel.EnJet.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_FirmwareUpgrade;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;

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

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.function.BooleanSupplier;

/** The repeater setting screens against repeater stand-ins (ERP model) on 127.0.0.111-116 (WebSocket on the fixed port 8002). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RepeaterSettingTest {
    /**
     * Announced for the repeater in open(); the same value keys the saved account that
     * firstSetupByHandWithExtensionSsidAndNewAccount reads back from the database.
     */
    static final String MAC = "02:00:00:00:00:01";
    private static DeviceStandIn[] devices = new DeviceStandIn[6];
    private static int port;
    /**
     * The device list built in open(); kept so close() can tear it down after the repeater
     * activity it started.
     */
    private ActivityController<DeviceConnectionActivity> list;
    /**
     * Built from the intent the list started, because Robolectric does not launch started
     * activities by itself.
     */
    private ActivityController<DeviceConnectionRepeaterActivity> controller;

    /** The repeater data file, edited by pairs (text, replacement); firstSetup = false gives a repeater whose admin account was already handled. */
    static InputStream repeater(boolean firstSetup, String... edits) {
        // The \A delimiter matches only at the start of input, so next() returns the whole
        // resource as one string.
        String json = new Scanner(DeviceStandIn.class.getResourceAsStream("/repeater-device.json"), "UTF-8").useDelimiter("\\A").next();
        // The match needs this exact spacing; with any other formatting in the resource the
        // replace leaves the text unchanged.
        if (!firstSetup) json = json.replace("\"pw_changed\": false", "\"pw_changed\": true");
        // Applied in order as (find, replacement) pairs with String.replace, which replaces every
        // occurrence; for example {"HomeNet", "Hall-Uplink"} renames each HomeNet in the file.
        for (int i = 0; i < edits.length; i += 2) json = json.replace(edits[i], edits[i + 1]);
        // A new stream on each call, so every device reads its own edited copy.
        return new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8));
    }

    @BeforeClass
    public static void startRepeaters() throws Exception {
        // Binds an ephemeral port only to learn a free number, then closes the socket so the
        // repeaters can bind it; port + 1 is not probed.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.111"))) { port = s.getLocalPort(); }
        String[][] edits = { {}, { "HomeNet", "Hall-Uplink" }, {}, {}, { "\"support_radio\": [\"2_4G\", \"5G\"]", "\"support_radio\": [\"2_4G\"]" }, {} };
        for (int i = 0; i < devices.length; i++) {
            // The addresses run from .111 to .116; firstSetup is true only for i = 3 and i = 5
            // (.114 and .116), the two addresses the first-setup tests open.
            devices[i] = new DeviceStandIn("127.0.0.11" + (i + 1), port, port + 1, 8002, repeater(i == 3 || i == 5, edits[i]));
            devices[i].start();
        }
        // Cleared again in stopRepeaters, so the property does not outlive this class.
        System.setProperty("enjet.host.port", String.valueOf(port));
    }

    @AfterClass
    public static void stopRepeaters() {
        for (DeviceStandIn d : devices) d.stop();
        System.clearProperty("enjet.host.port");
    }

    @Before
    public void noSavedDevices() {
        Phone.forgetDevices();
    }

    @After
    public void close() {
        // The repeater activity is torn down before the list that started it, the reverse of the
        // order in which they were built.
        if (controller != null) controller.pause().stop().destroy();
        if (list != null) list.pause().stop().destroy();
        // The no-argument getInstance is null-checked, so tests that never opened the database
        // skip the release.
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        if (db != null) db.release();
    }

    static boolean await(BooleanSupplier done) throws InterruptedException {
        // Defaults to 50 ms of looper time per step.
        return await(50, done);
    }

    /** Runs the main looper in steps of ms (its clock only) until done, at most 150 steps. */
    static boolean await(long ms, BooleanSupplier done) throws InterruptedException {
        // The condition is checked before each step, so one that is already true costs no time. At
        // 50 ms a step, 150 steps advance the looper clock by up to 7.5 s, and the 120 ms real
        // sleep per step gives the devices' own threads time to answer.
        for (int i = 0; i < 150; i++) {
            if (done.getAsBoolean()) return true;
            idle(ms);
            Thread.sleep(120);
        }
        // One last check, so a condition that became true during the final idle still counts.
        return done.getAsBoolean();
    }

    /** Joins the repeater's management Wi-Fi, taps it on the device list and opens the screen the list starts. */
    private DeviceConnectionRepeaterActivity open(String ip) throws Exception {
        Phone.wifi("ERPMGMT_Repeater", true);
        list = Robolectric.buildActivity(DeviceConnectionActivity.class).setup();
        // Lets the list run for 1 s of looper time before the repeater is announced.
        idle(1000);
        Phone.announce("Repeater", MAC, "ERP1750", "3.5.0.8", ip, port);
        // The announced repeater is the only row, so it is child 0. Without laidOut the
        // RecyclerView has no size and creates no child views.
        laidOut(list.get().findViewById(R.id.recyclerview)).getChildAt(0).performClick();
        // A one-element array lets the lambda store the found intent, since a lambda may capture
        // only effectively final locals.
        Intent[] in = new Intent[1];
        assertTrue(await(() -> (in[0] = Phone.started(list.get(), DeviceConnectionRepeaterActivity.class)) != null));
        controller = Robolectric.buildActivity(DeviceConnectionRepeaterActivity.class, in[0]).setup();
        DeviceConnectionRepeaterActivity a = controller.get();
        // Tests start once the container holds a page and the activity reports that all its
        // requests are done, so the home page already shows the device's data.
        assertTrue(await(() -> page(a) != null && DeviceConnectionRepeaterActivity.isAllRequestDone()));
        return a;
    }

    static Fragment page(DeviceConnectionRepeaterActivity a) {
        // Tests tell which step a flow is on by the class of the fragment in R.id.container.
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static RecyclerView laidOut(RecyclerView rv) {
        // An exact 480 x 1600 measure and layout. RecyclerView creates children only for the
        // visible area, and 1600 px is room enough for the few rows these tests read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /** Confirms the latest alert with its positive (or negative) button. */
    static void answer(int button) {
        // button is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE; idle(10) then runs the
        // work the click posted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle(10);
    }

    /** The success alert of an apply: OK leads to the waiting page. */
    static void applied(DeviceConnectionRepeaterActivity a) throws InterruptedException {
        // Polls until the latest alert is showing and its message, read through the shadow, equals
        // AppliedMessage.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && a.getString(R.string.AppliedMessage).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString())));
        answer(DialogInterface.BUTTON_POSITIVE);
        // Checked right after answer() with no polling, so the switch to Repeater_Loading must
        // happen within answer's 10 ms idle.
        assertTrue(page(a) instanceof Repeater_Loading);
    }

    /** Picks an item of the ⋯ menu on the repeater's home page. */
    static void more(DeviceConnectionRepeaterActivity a, int item) {
        a.findViewById(R.id.btn_more).performClick();
        idle(10);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = menu.getListView();
        // Items are matched by their displayed text rather than their position, so reordering the
        // menu does not break the tests.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (a.getString(item).equals(items.getAdapter().getItem(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                idle(10);
                return;
            }
        // Reached only when no menu entry has the requested text.
        throw new AssertionError("menu item " + a.getString(item));
    }

    static String state(int device, String path, String field) {
        // For example, state(2, "/api/wifi/radio/5g", "channel") reads device .113 and returns
        // "40" after settingsChangeIsSavedAndApplied.
        return devices[device].get(path).getAsJsonObject().get(field).getAsString();
    }

    /** First set-up: scan, pick the uplink, skip the extension SSID, skip the account, apply. */
    @Test
    public void firstSetupScansPicksTheUplinkAndApplies() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.114");
        assertTrue(page(a) instanceof Repeater_Detection);
        a.findViewById(R.id.btn_scan).performClick();
        RecyclerView scan = a.findViewById(R.id.recyclerview);
        // The device's scan returns three networks; the list is laid out again on each poll until
        // the adapter holds all three.
        assertTrue(await(() -> laidOut(scan).getAdapter().getItemCount() == 3));
        // Rows are found by SSID text, because their order is not asserted.
        for (int i = 0; i < 3; i++)
            if (text(scan.getChildAt(i), R.id.textview_ssidname).equals("Cafe-Open"))
                scan.getChildAt(i).performClick();
        idle(10);
        assertEquals("Cafe-Open", text(a.findViewById(R.id.container), R.id.et_ssid));
        a.findViewById(R.id.btn_next).performClick();
        // Negative on the alert that follows Next declines the extension step, which leads
        // straight to the account page.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(page(a) instanceof Repeater_ChangePassword);
        a.findViewById(R.id.btn_ignore).performClick();
        applied(a);
        assertEquals("Cafe-Open", state(3, "/api/wifi/sta_ap_24g", "ssid_name"));
        // Cafe-Open is stored with encryption Disabled, and Ignore sets pw_ignore in sys_cfg.
        assertEquals("Disabled", state(3, "/api/wifi/sta_ap_24g", "encryption"));
        assertEquals("true", devices[3].get("/api/sys/sys_info").getAsJsonObject().getAsJsonObject("sys_cfg").get("pw_ignore").getAsString());
    }

    /** First set-up with the uplink typed in, an extension SSID and a new admin account. */
    @Test
    public void firstSetupByHandWithExtensionSsidAndNewAccount() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.116");
        a.findViewById(R.id.btn_scan).performClick();
        // Chooses manual entry instead of picking a scan result.
        a.findViewById(R.id.textview_manually).performClick();
        View manual = page(a).getView();
        ((TextView) manual.findViewById(R.id.et_ssid)).setText("Manual-Net");
        ((TextView) manual.findViewById(R.id.et_passphrase)).setText("manualpass1");
        manual.findViewById(R.id.btn_next).performClick();
        // Positive here accepts the extension step and opens the configuration page, the opposite
        // of the first test's Negative.
        answer(DialogInterface.BUTTON_POSITIVE);
        View conf = page(a).getView();
        // The configuration page loads asynchronously; the test waits for requests done, a 5G
        // operation mode text and a hidden progress layout before touching its controls.
        assertTrue(await(() -> DeviceConnectionRepeaterActivity.isAllRequestDone() && !text(conf, R.id.textview_5g_operation_mode).isEmpty()
                && conf.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE));
        conf.findViewById(R.id.switch_wireless5g_change_erp).performClick();
        ((TextView) conf.findViewById(R.id.edittext_wifi_5g_ssid)).setText("Ext-Wizard");
        ((TextView) conf.findViewById(R.id.edittext_wifi_5g_passphrase)).setText("extpass34");
        conf.findViewById(R.id.btn_save).performClick();
        View account = page(a).getView();
        ((TextView) account.findViewById(R.id.et_new_account)).setText("boss");
        ((TextView) account.findViewById(R.id.et_new_password)).setText("secret1");
        account.findViewById(R.id.btn_save).performClick();
        applied(a);
        assertEquals("Manual-Net", state(5, "/api/wifi/sta_ap_24g", "ssid_name"));
        // The extension SSID is stored under /api/wifi/ap/1, while the uplink goes to sta_ap_24g.
        assertEquals("Ext-Wizard", state(5, "/api/wifi/ap/1", "ssid_name"));
        // The new password is saved in the app's database under MAC.
        assertEquals("secret1", BonjourWatcher.BonjourDBHelper.getInstance(a).queryDeviceInfo(MAC).password);
    }

    /** Reset to factory defaults after the confirmation returns to the device list. */
    @Test
    public void resetReturnsToTheDeviceList() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.112");
        more(a, R.string.Reset);
        answer(DialogInterface.BUTTON_POSITIVE);
        // The activity must finish and have started the device list again.
        assertTrue(await(a::isFinishing));
        assertNotNull(Phone.started(a, DeviceConnectionActivity.class));
    }

    /** Reboot after the confirmation returns to the device list. */
    @Test
    public void rebootReturnsToTheDeviceList() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.112");
        more(a, R.string.Reboot);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(a::isFinishing));
        assertNotNull(Phone.started(a, DeviceConnectionActivity.class));
    }

    /** The firmware upgrade screen opens for the repeater; its OK result returns to the device list. */
    @Test
    public void firmwareUpgradeOpensTheUpgradeScreen() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.111");
        more(a, R.string.Firmware_Upgrade);
        // The started intent carries isRepeater and the model ERP1750 taken from the announcement
        // in open().
        Intent up = Phone.started(a, DeviceDashboard_more_FirmwareUpgrade.class);
        assertTrue(up.getBooleanExtra("isRepeater", false));
        assertEquals("ERP1750", up.getStringExtra("model"));
        DeviceDashboard_more_FirmwareUpgrade screen = Robolectric.buildActivity(DeviceDashboard_more_FirmwareUpgrade.class, up).setup().get();
        assertTrue(screen.getWindow().getDecorView().isShown());
        // Returning RESULT_OK to the repeater activity makes it finish right away, with no
        // polling.
        shadowOf(a).receiveResult(up, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    /** An expired session sends the repeater screen back to the list, which says so. */
    @Test
    public void expiredSessionReturnsToTheDeviceList() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.111");
        // Sessions are expired before the reboot request, so the activity finishes with isExpired
        // set in its result intent instead of returning through the reboot path.
        devices[0].expireSessions();
        more(a, R.string.Reboot);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(await(a::isFinishing));
        assertTrue(shadowOf(a).getResultIntent().getBooleanExtra("isExpired", false));
    }

    /** The AP band's channel and extension SSID are changed, saved and applied. */
    @Test
    public void settingsChangeIsSavedAndApplied() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.113");
        more(a, R.string.Settings);
        assertTrue(page(a) instanceof Repeater_Configuration);
        View conf = page(a).getView();
        assertTrue(await(() -> conf.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE));
        conf.findViewById(R.id.textview_channel_5g).performClick();
        ((NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setValue(2);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("40", text(conf, R.id.textview_channel_5g));
        // The extension switch is already on from the device's data, so only its SSID and
        // passphrase are changed.
        assertTrue(((ToggleButton) conf.findViewById(R.id.switch_wireless5g_change_erp)).isChecked());
        ((TextView) conf.findViewById(R.id.edittext_wifi_5g_ssid)).setText("Ext-New");
        ((TextView) conf.findViewById(R.id.edittext_wifi_5g_passphrase)).setText("newpass123");
        conf.findViewById(R.id.btn_save).performClick();
        applied(a);
        assertEquals("40", state(2, "/api/wifi/radio/5g", "channel"));
        assertEquals("Ext-New", state(2, "/api/wifi/ap/1", "ssid_name"));
    }

    /** A single-band repeater (no band for an extension SSID) saves its settings. */
    @Test
    public void singleBandRepeaterSavesItsSettings() throws Exception {
        // devices[4] was started with support_radio ["2_4G"], so the 5G block is GONE.
        DeviceConnectionRepeaterActivity a = open("127.0.0.115");
        more(a, R.string.Settings);
        View conf = page(a).getView();
        assertEquals(View.GONE, conf.findViewById(R.id.wireless5gh_layout).getVisibility());
        assertTrue(await(() -> conf.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE));
        // Toggling green mode shows the progress layout again, so the test waits a second time
        // before saving.
        conf.findViewById(R.id.switch_green_mode_24g).performClick();
        assertTrue(await(() -> conf.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE));
        conf.findViewById(R.id.btn_save).performClick();
        applied(a);
        assertEquals("true", state(4, "/api/wifi/radio/24g", "green_mode"));
    }

    /** The uplink is reconfigured from the 2.4 GHz scan with a typed passphrase and a preferred BSSID. */
    @Test
    public void uplinkIsReconfigured() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.113");
        more(a, R.string.Reconfigure);
        RecyclerView scan = a.findViewById(R.id.recyclerview);
        // The 2.4 GHz scan of this device returns two networks, and row 0 is HomeNet.
        assertTrue(await(() -> laidOut(scan).getAdapter().getItemCount() == 2));
        scan.getChildAt(0).performClick();
        idle(10);
        View manual = page(a).getView();
        assertEquals("HomeNet", text(manual, R.id.et_ssid));
        ((TextView) manual.findViewById(R.id.et_passphrase)).setText("short");
        manual.findViewById(R.id.btn_next).performClick();
        assertTrue(page(a) instanceof Repeater_ManualConfig);
        ((TextView) manual.findViewById(R.id.et_passphrase)).setText("homepass2");
        // Turning on prefer-BSSID is stored as prebssid_enable true.
        manual.findViewById(R.id.switch_prefer_bssid).performClick();
        manual.findViewById(R.id.btn_next).performClick();
        assertTrue(page(a) instanceof Repeater_Configuration);
        View conf = page(a).getView();
        assertTrue(await(() -> conf.findViewById(R.id.layout_progress).getVisibility() != View.VISIBLE));
        conf.findViewById(R.id.btn_save).performClick();
        applied(a);
        // The passphrase is stored in the nested wpa object of sta_ap_24g.
        assertEquals("homepass2", devices[2].get("/api/wifi/sta_ap_24g").getAsJsonObject().getAsJsonObject("wpa").get("passphrase").getAsString());
        assertEquals("true", state(2, "/api/wifi/sta_ap_24g", "prebssid_enable"));
    }

    /** Every nearby repeater gets a row with its own uplink, signal and speed; a row is retried. */
    @Test
    public void signalStrengthListsEachRepeaterWithItsOwnUplink() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.111");
        Repeater_SignalStrength signal = signalTab(a);
        // Announces the opened repeater again together with a second one at .112, whose data names
        // Hall-Uplink as its uplink.
        Phone.announce("Repeater", MAC, "ERP1750", "3.5.0.8", "127.0.0.111", port);
        Phone.announce("Hall", "02:00:00:00:00:02", "ERP1750", "3.5.0.8", "127.0.0.112", port);
        RecyclerView rows = signal.getView().findViewById(R.id.recyclerview);
        // Uses 500 ms steps, so the rows may take up to 75 s of looper time to show their speed
        // panels.
        assertTrue(await(500, () -> rows(signal, 2, R.id.layout_upload_download)));
        laidOut(rows);
        // Rows are told apart by device name, because their order is not fixed.
        for (int i = 0; i < 2; i++) {
            View row = rows.getChildAt(i);
            boolean hall = text(row, R.id.textview_device_name).equals("Hall");
            assertEquals(hall ? "Hall-Uplink" : "HomeNet", text(row, R.id.textview_ap_device_name));
        }
        // Tapping a row retries it: its waiting panel shows at once, and then both rows again
        // reach their speed panels.
        rows.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, laidOut(rows).getChildAt(0).findViewById(R.id.layout_waiting).getVisibility());
        assertTrue(await(500, () -> rows(signal, 2, R.id.layout_upload_download)));
    }

    /** Beside a repeater that answers, one whose login fails offers the login dialog; the typed account is used and saved. */
    @Test
    public void failedLoginOffersTheLoginDialog() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.111");
        Repeater_SignalStrength signal = signalTab(a);
        // Yard at .113 is saved with the wrong password before it is announced, so its login fails
        // while Hall's succeeds.
        BonjourWatcher.BonjourDBHelper.getInstance(a).addData(new BonjourDeviceInfo("ERP1750", "Yard", "02:00:00:00:00:03", null, "127.0.0.113", "", port, "3.5.0", "2026/12/01", false));
        BonjourWatcher.BonjourDBHelper.getInstance(a).updateLoginAccount("02:00:00:00:00:03", "admin", "wrong");
        Phone.announce("Yard", "02:00:00:00:00:03", "ERP1750", "3.5.0.8", "127.0.0.113", port);
        Phone.announce("Hall", "02:00:00:00:00:02", "ERP1750", "3.5.0.8", "127.0.0.112", port);
        assertTrue(await(500, () -> row(signal, "Yard", R.id.layout_login_fail) != null && row(signal, "Hall", R.id.layout_upload_download) != null));
        row(signal, "Yard", R.id.layout_login_fail).performClick();
        idle(10);
        // The login dialog is found by its tag in the signal fragment's manager.
        androidx.fragment.app.DialogFragment ask = (androidx.fragment.app.DialogFragment) signal.getFragmentManager().findFragmentByTag("asklogin");
        AlertDialog dialog = (AlertDialog) ask.getDialog();
        ((TextView) dialog.findViewById(R.id.et_username)).setText("admin");
        ((TextView) dialog.findViewById(R.id.et_password)).setText("admin");
        dialog.findViewById(R.id.bt_submit).performClick();
        assertTrue(await(500, () -> rows(signal, 2, R.id.layout_upload_download)));
        // The account typed in the dialog replaces the saved wrong password.
        assertEquals("admin", BonjourWatcher.BonjourDBHelper.getInstance(a).queryDeviceInfo("02:00:00:00:00:03").password);
    }

    private static Repeater_SignalStrength signalTab(DeviceConnectionRepeaterActivity a) {
        // The signal tab is page 1 of the home page's ViewPager; the ViewPager creates the tab's
        // fragment itself, so it is looked up among the child fragments.
        Repeater_Homepage home = (Repeater_Homepage) page(a);
        ((ViewPager) home.getView().findViewById(R.id.myViewPager)).setCurrentItem(1);
        idle(10);
        for (Fragment f : home.getChildFragmentManager().getFragments())
            if (f instanceof Repeater_SignalStrength) return (Repeater_SignalStrength) f;
        throw new AssertionError("signal tab");
    }

    /** True when the tab shows n rows, each with its panel (id) visible. */
    private static boolean rows(Repeater_SignalStrength signal, int n, int panel) {
        // Returns false when the adapter count differs from n or when any row's panel is not
        // VISIBLE, so a partly loaded list keeps await() polling.
        RecyclerView rv = laidOut(signal.getView().findViewById(R.id.recyclerview));
        if (rv.getAdapter().getItemCount() != n) return false;
        for (int i = 0; i < n; i++)
            if (rv.getChildAt(i).findViewById(panel).getVisibility() != View.VISIBLE) return false;
        return true;
    }

    /** The row of the named repeater when its panel (id) is visible, else null. */
    private static View row(Repeater_SignalStrength signal, String name, int panel) {
        // Returns the first laid-out row whose name matches and whose panel is visible.
        RecyclerView rv = laidOut(signal.getView().findViewById(R.id.recyclerview));
        for (int i = 0; i < rv.getChildCount(); i++)
            if (text(rv.getChildAt(i), R.id.textview_device_name).equals(name) && rv.getChildAt(i).findViewById(panel).getVisibility() == View.VISIBLE)
                return rv.getChildAt(i);
        return null;
    }

    /** The status tab shows the uplink and the stations per band. */
    @Test
    public void statusShowsUplinkAndStations() throws Exception {
        DeviceConnectionRepeaterActivity a = open("127.0.0.111");
        Repeater_Homepage home = (Repeater_Homepage) page(a);
        // The status tab is reached through the home page's getter and shows devices[0]'s uplink
        // HomeNet on channel 6.
        View status = home.getRepeater_DetailStatus().getView();
        assertEquals("HomeNet", text(status, R.id.textview_ssid));
        assertEquals("6", text(status, R.id.textview_channel));
        RecyclerView five = status.findViewById(R.id.recyclerview5g);
        // The 5G station list fills asynchronously, so its single station is awaited.
        assertTrue(await(() -> five.getAdapter().getItemCount() == 1));
        assertEquals("3C:84:6A:00:00:10", text(status, R.id.textview_bssid));
    }
}
