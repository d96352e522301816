package com.Melberel.EnJet;

import static com.Melberel.EnJet.Phone.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.GroupSetting.*;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import connect.gson.SpanningTreeConfig;

import connect.bonjour.BonjourWatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import device.DeviceStandIn;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

/** Group setting, from the device list's group button, against two access point stand-ins (127.0.0.91, .92). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GroupSettingTest {
    static final String MAC_A = "88:DC:96:00:00:01", MAC_B = "88:DC:96:00:00:02"; // A is the phone's AP (BSSID ..00:00:01)
    private DeviceStandIn a, b;
    private int port;
    private final int[] p = new int[3];
    /**
     * Kept in fields so stop() can tear both screens down; they stay null until open() builds
     * them.
     */
    private ActivityController<DeviceConnectionActivity> list;
    private ActivityController<DeviceConnection_groupset_Activity> group;

    /** The sample device with its own MAC, without the API paths given. */
    private DeviceStandIn standIn(String ip, String mac, String... without) throws Exception {
        // The "\\A" delimiter makes the whole resource one token, so next() returns the entire
        // file.
        String json = new Scanner(DeviceStandIn.class.getResourceAsStream("/sample-device.json"), "UTF-8").useDelimiter("\\A").next();
        JsonObject data = JsonParser.parseString(json.replace("88:DC:96:74:39:BD", mac)).getAsJsonObject();
        for (String path : without)
            data.getAsJsonObject("api").remove(path);
        DeviceStandIn d = new DeviceStandIn(ip, p[0], p[1], p[2], new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        d.start();
        return d;
    }

    @Before
    public void start() throws Exception {
        for (int i = 0; i < 3; i++)
            while (p[i] == 0)
                try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.91"));
                     ServerSocket t = new ServerSocket(s.getLocalPort(), 0, InetAddress.getByName("127.0.0.92"))) {
                    // Slot 0 takes the first port found; later slots reject a repeat. For example,
                    // if .91 hands out 40001 again after p[0] became 40001, the slot stays 0 and
                    // the loop draws again.
                    if (i == 0 || (s.getLocalPort() != p[0] && s.getLocalPort() != p[1]))
                        p[i] = s.getLocalPort();
                } catch (java.io.IOException e) { /* taken on .92: another */ }
        a = standIn("127.0.0.91", MAC_A);
        b = standIn("127.0.0.92", MAC_B);
        // The port the app is told about is p[0]; announce() uses the same value.
        port = p[0];
        // Cleared in stop() so the value does not carry into later tests in the same JVM.
        System.setProperty("enjet.host.port", String.valueOf(port));
        Phone.forgetDevices();
    }

    @After
    public void stop() {
        // The group screen goes first because the list screen launched it; each runs pause, stop,
        // destroy in lifecycle order.
        if (group != null) group.pause().stop().destroy();
        if (list != null) list.pause().stop().destroy();
        a.stop();
        b.stop();
        System.clearProperty("enjet.host.port");
        // The no-argument getInstance() is null-checked here, covering a run where no helper was
        // made.
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        if (db != null) db.release();
    }

    /** The group setting as the device list's group button opens it. */
    private DeviceConnection_groupset_Activity open() {
        // Wi-Fi joined to "Office" with location granted must come before setup(), so the list
        // screen sees a connected phone when it starts.
        Phone.wifi("Office", true);
        list = Robolectric.buildActivity(DeviceConnectionActivity.class).setup();
        idle(500);
        list.get().findViewById(R.id.btn_group_set).performClick();
        // Robolectric records the started intent without launching anything, so the intent is
        // replayed into a new controller with the extras the list put in it.
        Intent in = Phone.started(list.get(), DeviceConnection_groupset_Activity.class);
        group = Robolectric.buildActivity(DeviceConnection_groupset_Activity.class, in).setup();
        idle(500);
        return group.get();
    }

    private Fragment page() {
        // The step currently showing is whatever fragment sits in the container; tests check its
        // class to know the page.
        return group.get().getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private void click(int id) {
        page().getView().findViewById(id).performClick();
        // Idling 50 ms lets fragment transactions and handlers posted by the click run before the
        // next step.
        idle(50);
    }

    private static RecyclerView rows(View root) {
        RecyclerView rv = root.findViewById(R.id.recyclerview);
        // Robolectric runs no layout pass on its own, so the RecyclerView has no child rows until
        // it is measured and laid out. The tall fixed size leaves room for every row, header rows
        // included. Lists that change must be fetched again through this method.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv;
    }

    /** Filter popup: bands and apply. */
    private void filter(boolean b24, boolean b5) {
        // The most recent popup is the band filter that the selection page shows; both boxes are
        // set and Apply is pressed.
        View pop = shadowOf(Phone.app()).getLatestPopupWindow().getContentView();
        ((CheckBox) pop.findViewById(R.id.checkbox_2_4g)).setChecked(b24);
        ((CheckBox) pop.findViewById(R.id.checkbox_5g)).setChecked(b5);
        pop.findViewById(R.id.btn_apply).performClick();
        idle(10);
    }

    private void announce(String name, String mac, String ip, String... txt) throws Exception {
        // Four fixed TXT pairs come first, then the caller's. Phone.announce sets them after its
        // own defaults and in order, so a later key wins. For example, passing "support_radio",
        // "3" gives all = {support_radio, 2, support_opmode, …, support_radio, 3}, and the device
        // ends with 3.
        String[] all = new String[txt.length + 4];
        System.arraycopy(new String[]{"support_radio", "2", "support_opmode", "ap,sta,wds_ap,wds_bridge,wds_sta"}, 0, all, 0, 4);
        System.arraycopy(txt, 0, all, 4, txt.length);
        Phone.announce(name, mac, "AP500", "3.5.0.8", ip, port, all);
    }

    /** Note page, then both stand-ins found, 5G only, both checked, logged in. */
    private void loggedIn() throws Exception {
        // Child 0 is a region header, so children 1 and 2 are AP-A and AP-B. Done turning enabled
        // on the login page is taken as both logins having finished.
        open();
        click(R.id.btn_next);
        idle(300);
        filter(false, true);
        announce("AP-A", MAC_A, "127.0.0.91");
        announce("AP-B", MAC_B, "127.0.0.92");
        RecyclerView rv = rows(page().getView());
        rv.getChildAt(1).performClick();
        rv.getChildAt(2).performClick();
        click(R.id.btn_next);
        assertTrue(await(() -> page().getView().findViewById(R.id.btn_done).isEnabled()));
    }

    /**
     * Allows 200 rounds, about 10 s of real sleep.
     */
    private static boolean await(java.util.function.BooleanSupplier ok) throws InterruptedException {
        return await(ok, 200);
    }

    private static boolean await(java.util.function.BooleanSupplier ok, int rounds) throws InterruptedException {
        for (int i = 0; i < rounds; i++) {
            idle(50);
            if (ok.getAsBoolean()) return true;
            Thread.sleep(50);
        }
        return false;
    }

    private static Dialog dialog() {
        // The most recently shown dialog from any screen, whatever its kind.
        return ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog d) {
        // Reads the text an alert dialog shows in its standard message view.
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    private static void press(int which) {
        Dialog d = dialog();
        // The app shows either AppCompat or framework alert dialogs, which share getButton(which)
        // but no common type, so the cast follows the class; any other dialog kind would throw
        // ClassCastException.
        Button bt = d instanceof androidx.appcompat.app.AlertDialog ? ((androidx.appcompat.app.AlertDialog) d).getButton(which)
                : ((android.app.AlertDialog) d).getButton(which);
        bt.performClick();
        idle(50);
    }

    private void type(int id, String text) {
        ((TextView) page().getView().findViewById(id)).setText(text);
    }

    private static String rowText(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** From the logged-in group to the wireless page, SSID1 named and given a passphrase. */
    private void toWireless() throws Exception {
        // Done leaves the login page and Next leads to the wireless page. The idle lets that page
        // load what it requests from the first device before fields are typed.
        click(R.id.btn_done);
        click(R.id.btn_next);
        assertTrue(page() instanceof DeviceConnection_groupset_WirelessSettingFragment);
        idle(500);
        type(R.id.edittext_wifi_ssid1, "Group-Net");
        type(R.id.edittext_wifi_passphrase1, "secret123");
    }

    /** Wireless and system pages passed, password change skipped or chosen; the result page. */
    private void toResult(boolean changePassword) {
        // From the wireless page, Next leads to the system page; Next there raises a dialog asking
        // about a password change, where positive takes the change page and negative skips it.
        click(R.id.btn_next);
        assertTrue(page() instanceof DeviceConnection_groupset_SystemSettingFragment);
        click(R.id.btn_next);
        press(changePassword ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE);
    }

    /**
     * Waits up to 300 rounds for Done, then builds one "name status" string per row.
     */
    private String[] results() throws Exception {
        assertTrue(page() instanceof DeviceConnection_groupset_ResultFragment);
        assertTrue(await(() -> page().getView().findViewById(R.id.btn_done).isEnabled(), 300));
        RecyclerView rv = rows(page().getView());
        String[] r = new String[rv.getChildCount()];
        for (int i = 0; i < r.length; i++)
            r[i] = rowText(rv.getChildAt(i), R.id.tv_name) + " " + rowText(rv.getChildAt(i), R.id.tv_status);
        // Sorted so the order in which devices finish doesn't matter, giving for example {"AP-A
        // Done", "AP-B Done"}.
        java.util.Arrays.sort(r);
        return r;
    }

    private static JsonObject json(DeviceStandIn d, String path) {
        return d.get(path).getAsJsonObject();
    }

    /** The note page shows until "don't show again" is ticked. */
    @Test
    public void notePageUntilDontShowAgain() {
        // After "don't show again" is ticked, the saved flag is false, and a second launch from
        // the list skips the note page.
        open();
        assertTrue(page() instanceof DeviceConnection_groupset_NoteFragment);
        click(R.id.layout_checkbox);
        click(R.id.btn_next);
        assertTrue(page() instanceof DeviceConnection_groupset_DeviceSelectionFragment);
        assertFalse(NVMUtils.getGroupSetMessageAsk(group.get()));
        idle(300);
        // The first group screen is destroyed before relaunch, so the second launch only knows the
        // ticked box through the saved flag.
        group.pause().stop().destroy();
        list.get().findViewById(R.id.btn_group_set).performClick();
        group = Robolectric.buildActivity(DeviceConnection_groupset_Activity.class, Phone.started(list.get(), DeviceConnection_groupset_Activity.class)).setup();
        assertTrue(page() instanceof DeviceConnection_groupset_DeviceSelectionFragment);
    }

    /** Found devices are filtered by band; a second region is refused; Next takes the selection. */
    @Test
    public void devicesAreFilteredByBandAndRegion() throws Exception {
        // With the default filter only AP-C (support_radio 3) is listed, under one header. With 5G
        // only, AP-A and AP-B (support_radio 2) each appear under their own region header and AP-C
        // drops out.
        open();
        click(R.id.btn_next);
        idle(300);
        announce("AP-A", MAC_A, "127.0.0.91");
        announce("AP-B", MAC_B, "127.0.0.92", "reg_domain", "ETSI");
        announce("AP-C", "88:DC:96:00:00:03", "127.0.0.93", "support_radio", "3");
        RecyclerView rv = rows(page().getView());
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("AP-C", rowText(rv.getChildAt(1), R.id.textview_ssidname));
        filter(false, true);
        rv = rows(page().getView());
        assertEquals(4, rv.getAdapter().getItemCount()); // FCC: A, ETSI: B
        // Picking AP-A and then AP-B from another region raises RegularNotAllowedMessage, and Next
        // carries only AP-A.
        rv.getChildAt(1).performClick();
        // Rows are fetched again because the first click may rebind the list.
        rows(page().getView()).getChildAt(3).performClick();
        idle(10);
        assertEquals(group.get().getString(R.string.RegularNotAllowedMessage), message(dialog()));
        click(R.id.btn_next);
        assertTrue(page() instanceof DeviceConnection_groupset_LoginStatusFragment);
        assertEquals(1, DeviceConnection_groupset_Activity.getBonjourDeviceList().size());
        assertEquals(MAC_A, DeviceConnection_groupset_Activity.getBonjourDeviceList().get(0).macAddress);
    }

    /** A mixed indoor/outdoor list narrows to the first device's kind; too old firmware stops Next. */
    @Test
    public void outdoorNarrowsTheListAndOldFirmwareStopsNext() throws Exception {
        open();
        click(R.id.btn_next);
        idle(300);
        filter(false, true);
        announce("AP-A", MAC_A, "127.0.0.91", "outdoor", "1");
        announce("AP-B", MAC_B, "127.0.0.92");
        Phone.announce("AP-D", "88:DC:96:00:00:04", "AP500", "2.1.0", "127.0.0.94", port,
                "support_radio", "2", "support_opmode", "ap", "outdoor", "1");
        // Selecting outdoor AP-A first raises FilterIndoorMessage. Accepting it leaves a header,
        // AP-A and AP-D, so indoor AP-B is gone.
        rows(page().getView()).getChildAt(1).performClick();
        assertEquals(group.get().getString(R.string.FilterIndoorMessage), message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        RecyclerView rv = rows(page().getView());
        assertEquals(3, rv.getAdapter().getItemCount()); // FCC: AP-A, AP-D
        // Child 2 is AP-D; with its old firmware, Next shows ModelFwCheckMessage for its model and
        // the selection page stays.
        rv.getChildAt(2).performClick();
        click(R.id.btn_next);
        assertEquals(String.format(group.get().getString(R.string.ModelFwCheckMessage), "AP500"), message(dialog()));
        assertTrue(page() instanceof DeviceConnection_groupset_DeviceSelectionFragment);
    }

    /** Manual date and time from the pickers go to every device. */
    @Test
    public void manualDateAndTimeForAll() throws Exception {
        // The switch turns automatic time off. The picker month is zero-based, so (2027, 0, 15)
        // must arrive as "2027/01/15", and 9:30 as "09:30". The negative press skips the password
        // change.
        loggedIn();
        toWireless();
        click(R.id.btn_next);
        click(R.id.switch_auto_set_date_time);
        click(R.id.textview_date);
        ((android.app.DatePickerDialog) dialog()).updateDate(2027, 0, 15);
        press(DialogInterface.BUTTON_POSITIVE);
        click(R.id.textview_time);
        ((android.app.TimePickerDialog) dialog()).updateTime(9, 30);
        press(DialogInterface.BUTTON_POSITIVE);
        click(R.id.btn_next);
        press(DialogInterface.BUTTON_NEGATIVE);
        results();
        for (DeviceStandIn d : new DeviceStandIn[]{a, b}) {
            JsonObject time = json(d, "/api/sys/sys_info").getAsJsonObject("sys_cfg").getAsJsonObject("time");
            assertEquals("Manual", time.get("mode").getAsString());
            assertEquals("2027/01/15", time.getAsJsonObject("Manual_set").get("date").getAsString());
            assertEquals("09:30", time.getAsJsonObject("Manual_set").get("time").getAsString());
        }
    }

    /** Both logins fail; new credentials for one make it Ready (saved), Done waits for all; delete the other. */
    @Test
    public void loginToAllRetryWithCredentialsAndDelete() throws Exception {
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance(Phone.app());
        for (String mac : new String[]{MAC_A, MAC_B}) {
            db.addData(new BonjourDeviceInfo("AP500", mac, mac, null, "127.0.0.9", "", port, "3.5.0", "2026/12/01", true));
            db.updateLoginAccount(mac, "admin", "wrong");
        }
        open();
        click(R.id.btn_next);
        idle(300);
        filter(false, true);
        announce("AP-A", MAC_A, "127.0.0.91");
        announce("AP-B", MAC_B, "127.0.0.92");
        rows(page().getView()).getChildAt(1).performClick();
        rows(page().getView()).getChildAt(2).performClick();
        click(R.id.btn_next);
        // Login finishes asynchronously, so the test waits until both rows read Failed.
        assertTrue(await(() -> {
            RecyclerView rv = rows(page().getView());
            return rv.getChildCount() == 2 && rowText(rv.getChildAt(0), R.id.textview_status).equals("Failed")
                    && rowText(rv.getChildAt(1), R.id.textview_status).equals("Failed");
        }));
        // the last row is the last device of the group's map: new credentials make it Ready
        String last = DeviceConnection_groupset_Activity.getDeviceConfigOptionsMap().keySet().toArray(new BonjourDeviceInfo[0])[1].macAddress;
        // Retry on row 1 opens the "asklogin" dialog fragment, where admin/admin is submitted.
        rows(page().getView()).getChildAt(1).findViewById(R.id.textview_retry).performClick();
        idle(50);
        Dialog login = ((androidx.fragment.app.DialogFragment) group.get().getSupportFragmentManager().findFragmentByTag("asklogin")).getDialog();
        ((TextView) login.findViewById(R.id.et_username)).setText("admin");
        ((TextView) login.findViewById(R.id.et_password)).setText("admin");
        login.findViewById(R.id.bt_submit).performClick();
        assertTrue(await(() -> rowText(rows(page().getView()).getChildAt(1), R.id.textview_status).equals("Ready")));
        // The accepted password is stored for that device in the database.
        assertEquals("admin", db.queryDeviceInfo(last).password);
        assertFalse(page().getView().findViewById(R.id.btn_done).isEnabled()); // the other device still failed

        // Deleting the failed row and confirming leaves only the Ready device, so Done turns
        // enabled.
        rows(page().getView()).getChildAt(0).findViewById(R.id.image_delete).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, rows(page().getView()).getChildCount());
        assertTrue(page().getView().findViewById(R.id.btn_done).isEnabled());
    }

    /** A STA group picks its uplink AP from the first device's scan, then gives its passphrase. */
    @Test
    public void staGroupPicksTheUplinkFromAScan() throws Exception {
        // A STA group reaches the uplink picker: the opmode picker in the filter popup is set
        // before Apply, both devices log in, and Done leads to the AP connection page.
        open();
        click(R.id.btn_next);
        idle(300);
        View pop = shadowOf(Phone.app()).getLatestPopupWindow().getContentView();
        ((CheckBox) pop.findViewById(R.id.checkbox_2_4g)).setChecked(false);
        pop.findViewById(R.id.tv_opmode).performClick();
        idle(10);
        ((android.widget.NumberPicker) shadowOf((android.app.AlertDialog) dialog()).getView()).setValue(3); // AP, WDS AP, WDS STA, STA
        press(DialogInterface.BUTTON_POSITIVE);
        pop.findViewById(R.id.btn_apply).performClick();
        idle(10);
        announce("AP-A", MAC_A, "127.0.0.91");
        announce("AP-B", MAC_B, "127.0.0.92");
        rows(page().getView()).getChildAt(1).performClick();
        rows(page().getView()).getChildAt(2).performClick();
        click(R.id.btn_next);
        assertTrue(await(() -> page().getView().findViewById(R.id.btn_done).isEnabled()));
        click(R.id.btn_done);
        assertTrue(page() instanceof DeviceConnection_groupset_APConnectionFragment);
        // The scan comes from the first device, so up to 300 rounds are allowed for rows to
        // appear.
        assertTrue(await(() -> rows(page().getView()).getChildCount() > 0, 300));
        RecyclerView rv = rows(page().getView());
        View lobby = null;
        for (int i = 0; i < rv.getChildCount(); i++)
            if (rowText(rv.getChildAt(i), R.id.textview_ssidname).equals("Lobby")) lobby = rv.getChildAt(i);
        // Choosing "Lobby" opens the manual-connect page with the SSID filled in. After the
        // passphrase, Next stores both values in the group's common AP config and moves to the
        // network page.
        lobby.performClick();
        idle(50);
        assertTrue(page() instanceof DeviceConnection_groupset_APManualConnectFragment);
        assertEquals("Lobby", ((TextView) page().getView().findViewById(R.id.et_ssid)).getText().toString());
        type(R.id.et_passphrase, "uplink123");
        click(R.id.btn_next);
        assertTrue(page() instanceof DeviceConnection_groupset_NetworkSettingFragment);
        assertEquals("Lobby", DeviceConnection_groupset_Activity.getCommonApConfig().ssid_name);
        assertEquals("uplink123", DeviceConnection_groupset_Activity.getCommonApConfig().passphrase);
    }

    /** Spanning tree set once goes to every device. */
    @Test
    public void spanningTreeForAll() throws Exception {
        // The page after Done launches the spanning tree editor with a groupset flag and the
        // current config.
        loggedIn();
        click(R.id.btn_done);
        click(R.id.layout_spanning_tree);
        Intent edit = shadowOf(group.get()).getNextStartedActivity();
        assertTrue(edit.getBooleanExtra("groupset", false));
        SpanningTreeConfig on = (SpanningTreeConfig) edit.getSerializableExtra("config");
        on.enable = true;
        // The editor's OK result, with enable turned on, is delivered by hand as if the editor had
        // returned.
        shadowOf(group.get()).receiveResult(edit, android.app.Activity.RESULT_OK, new Intent().putExtra("config", on));
        click(R.id.btn_next);
        idle(500);
        // Same typing as toWireless(), whose clicks were already done here.
        type(R.id.edittext_wifi_ssid1, "Group-Net");
        type(R.id.edittext_wifi_passphrase1, "secret123");
        toResult(false);
        results();
        assertTrue(json(a, "/api/net/spanning_tree").get("enable").getAsBoolean());
        assertTrue(json(b, "/api/net/spanning_tree").get("enable").getAsBoolean());
    }

    /** One SSID set applied to all, each Done; the phone's own AP last; Done opens the reloading page. */
    @Test
    public void wirelessSettingAppliedToAll() throws Exception {
        loggedIn();
        toWireless();
        toResult(false);
        assertEquals("AP-A Done,AP-B Done", String.join(",", results()));
        for (DeviceStandIn d : new DeviceStandIn[]{a, b}) {
            JsonObject ap = json(d, "/api/wifi/ap/1");
            assertEquals("Group-Net", ap.get("ssid_name").getAsString());
            assertEquals("secret123", ap.getAsJsonObject("wireless_security").getAsJsonObject("wpa").get("passphrase").getAsString());
        }
        click(R.id.btn_done);
        assertNotNull(Phone.started(group.get(), ReloadingActivity.class));
        assertTrue(group.get().isFinishing());
    }

    /** LED and NTP server for all. */
    @Test
    public void ledAndTimeForAll() throws Exception {
        // The switch turns LEDs off, and ntp_go opens the NTP server field. Skipping the password
        // change must show up as pw_ignore true on each device.
        loggedIn();
        toWireless();
        click(R.id.btn_next);
        click(R.id.switch_led_control);
        click(R.id.ntp_go);
        type(R.id.edittext_ntp_server, "time.lan");
        click(R.id.btn_next);
        press(DialogInterface.BUTTON_NEGATIVE);
        results();
        for (DeviceStandIn d : new DeviceStandIn[]{a, b}) {
            JsonObject cfg = json(d, "/api/sys/sys_info").getAsJsonObject("sys_cfg");
            assertFalse(cfg.get("led_enable").getAsBoolean());
            assertEquals("time.lan", cfg.getAsJsonObject("time").getAsJsonObject("Auto_set").get("ntp_server").getAsString());
            assertTrue(cfg.get("pw_ignore").getAsBoolean());
        }
    }

    /** A new admin account and management passphrase on all; the passphrase is shown at the end. */
    @Test
    public void adminAccountAndManagementPassphraseForAll() throws Exception {
        // The choose-change press leads to the password page. The value typed into
        // et_new_password2 is checked as the management passphrase at /api/wifi/mgmt, and the new
        // account name is also stored in the database.
        loggedIn();
        toWireless();
        toResult(true);
        assertTrue(page() instanceof DeviceConnection_groupset_ChangePasswordFragment);
        type(R.id.et_new_account, "root");
        type(R.id.et_new_password, "rootpw1");
        type(R.id.et_new_password2, "mgmtpass1");
        click(R.id.btn_next);
        assertEquals("AP-A Done,AP-B Done", String.join(",", results()));
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance(Phone.app());
        for (DeviceStandIn d : new DeviceStandIn[]{a, b}) {
            assertEquals("root", json(d, "account").get("username").getAsString());
            assertEquals("mgmtpass1", json(d, "/api/wifi/mgmt").get("passphrase").getAsString());
        }
        for (String mac : new String[]{MAC_A, MAC_B})
            assertEquals("root", db.queryDeviceInfo(mac).account);
        // Done shows a dialog whose message includes the new management passphrase.
        click(R.id.btn_done);
        assertTrue(message(dialog()).contains("mgmtpass1"));
    }

    /** A device that fails shows Failed; though the last device (the phone's AP) succeeds, no reloading page. */
    @Test
    public void oneFailedDeviceKeepsTheReloadingPageShut() throws Exception {
        // B is restarted without the /api/wifi/mgmt path, so only B fails the password step.
        b.stop();
        b = standIn("127.0.0.92", MAC_B, "/api/wifi/mgmt"); // refuses the management passphrase
        loggedIn();
        toWireless();
        toResult(true);
        type(R.id.et_new_account, "root");
        type(R.id.et_new_password, "rootpw1");
        type(R.id.et_new_password2, "mgmtpass1");
        click(R.id.btn_next);
        assertEquals("AP-A Done,AP-B Failed", String.join(",", results()));
        // Done shows the passphrase dialog; after it, the group screen finishes without
        // ReloadingActivity because one device failed.
        click(R.id.btn_done);
        press(DialogInterface.BUTTON_POSITIVE); // the new management passphrase
        assertNull(Phone.started(group.get(), ReloadingActivity.class));
        assertTrue(group.get().isFinishing());
    }

    /** An expired session ends group setting; the device list says so. */
    @Test
    public void expiredSessionReturnsToTheList() throws Exception {
        loggedIn();
        a.expireSessions();
        b.expireSessions();
        click(R.id.btn_done);
        click(R.id.btn_next); // the wireless page asks the first device for its channel list
        // The group screen finishes on its own with an isExpired result. That result is handed
        // back to the list, which must show GetConfigurationsErrorMessage.
        assertTrue(await(() -> group.get().isFinishing()));
        Intent back = shadowOf(group.get()).getResultIntent();
        assertTrue(back.getBooleanExtra("isExpired", false));
        shadowOf(list.get()).receiveResult(new Intent(list.get(), DeviceConnection_groupset_Activity.class), android.app.Activity.RESULT_OK, back);
        idle(10);
        assertEquals(list.get().getString(R.string.GetConfigurationsErrorMessage), message(dialog()));
    }
}
