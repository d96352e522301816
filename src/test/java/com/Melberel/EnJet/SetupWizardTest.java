/*
 * Drives the regular setup wizard and the extender wizard under Robolectric against one
 * DeviceStandIn on HOST, built by standIn() from a JSON sample with the chosen radios. Before each
 * test the saved devices are cleared, the phone is put on "Office", and the device state is reset
 * from its seed by reflection. Tests move through pages with the chained helpers toConnection,
 * toAccountPage and toRadioPages, then click views of the fragment in R.id.container, pick wheel
 * entries and await alerts. Results are checked through onDevice(), which reads the device's
 * private state, and through the app's Bonjour database. The 2.4G-only test swaps the static
 * device and restores the dual-band one in finally.
 */
package com.Melberel.EnJet;

import static com.Melberel.EnJet.Phone.idle;
import static com.Melberel.EnJet.Phone.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.ToggleButton;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_Wireless_APConnection_Activity;
import com.Melberel.EnJet.ExtenderWizard.DeviceExtenderWizardActivity;
import com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity;
import com.Melberel.EnJet.RegularWizard.WizardAdvanceFragment;
import com.Melberel.EnJet.RegularWizard.WizardConfig1Fragment;
import com.Melberel.EnJet.RegularWizard.WizardConfig2Fragment;
import com.Melberel.EnJet.RegularWizard.WizardSettingConfirmFragment;
import connect.gson.metadata.GsonRules;
import java.lang.reflect.Field;
import java.util.Arrays;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.RegularWizard.DeviceWizardActivity;
import com.Melberel.EnJet.RegularWizard.WizardConnectionFragment;
import com.Melberel.EnJet.RegularWizard.WizardLoginFragment;
import com.Melberel.EnJet.RegularWizard.WizardPowerUpFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import connect.HttpConnector;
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
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * The setup wizard and the extender wizard against the access point stand-in on 127.0.0.101, found
 * through the app's NSD discovery while the phone joins the device's management Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SetupWizardTest {
    /**
     * MAC is announced for the device and keys its database entry and its HttpConnector.
     */
    private static final String HOST = "127.0.0.101", MAC = "88:DC:97:00:00:01";
    private static DeviceStandIn device;
    /**
     * Three free ports on HOST, passed to DeviceStandIn in order; ports[0] is also announced and
     * published as enjet.host.port.
     */
    private static int[] ports = new int[3];
    private ActivityController<DeviceWizardActivity> controller;

    /** The sample device with the given radios and the paths the wizard writes for them. */
    private static DeviceStandIn standIn(String... radios) throws Exception {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(DeviceStandIn.class.getResourceAsStream("/sample-device.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject api = data.getAsJsonObject("api");
        // The sample's support_radio is replaced with the given radios, so the wizard sees one or
        // two bands.
        JsonArray support = new JsonArray();
        for (String r : radios)
            support.add(r);
        JsonObject cap = api.getAsJsonObject("/api/sys/dev_capability");
        cap.add("support_radio", support);
        // Each pair is {target, source}: /api/wifi/target gets a deep copy of /api/wifi/source,
        // so, for example, radio/24g starts equal to radio/5g but later writes change only one.
        // Every source is a path from the sample itself, not an earlier copy.
        String[][] copies = {{"radio/24g", "radio/5g"}, {"sta_24g", "sta_5g"}, {"wds_sta_24g", "sta_5g"}, {"sta_ap_24g", "sta_5g"},
                {"sta_ap_5g", "sta_5g"}, {"wds_ap_24g/1", "wds_ap_5g/1"}, {"wds_ap_24g/wds_link", "wds_ap_5g/wds_link"}};
        for (String[] c : copies)
            api.add("/api/wifi/" + c[0], api.get("/api/wifi/" + c[1]).deepCopy());
        // The edited JSON is serialized back into the stream form the constructor takes.
        DeviceStandIn d = new DeviceStandIn(HOST, ports[0], ports[1], ports[2],
                new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        d.start();
        return d;
    }

    @BeforeClass
    public static void startDevice() throws Exception {
        for (int i = 0; i < 3; i++)
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) { ports[i] = s.getLocalPort(); }
        device = standIn("2_4G", "5G");
        System.setProperty("enjet.host.port", String.valueOf(ports[0]));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
        System.clearProperty("enjet.host.port");
    }

    @Before
    public void noSavedDevices() {
        Phone.forgetDevices();
        Phone.wifi("Office", true);
        HttpConnector.init(Phone.app()); // as the device list does before it opens the wizard
    }

    /** Each test starts with the device as it came from the factory. */
    @Before
    public void factoryDevice() throws Exception {
        // state and seed are private fields of DeviceStandIn. state becomes a deep copy of seed,
        // so a test's writes never reach the seed the next test starts from.
        Field state = DeviceStandIn.class.getDeclaredField("state"), seed = DeviceStandIn.class.getDeclaredField("seed");
        state.setAccessible(true);
        seed.setAccessible(true);
        state.set(device, ((JsonObject) seed.get(device)).deepCopy());
    }

    @After
    public void closeWizard() {
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        // Releases the connector instance kept for MAC.
        HttpConnector.releaseInstance(HttpConnector.getInstance(MAC, false));
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        if (db != null)
            db.release();
    }

    private DeviceWizardActivity open() {
        // Opens the wizard with isDefaultWizard false.
        controller = Robolectric.buildActivity(DeviceWizardActivity.class, new Intent().putExtra("isDefaultWizard", false)).setup();
        return controller.get();
    }

    private static Fragment page(FragmentActivity w) {
        return w.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View view(FragmentActivity w, int id) {
        // Ids are looked up only in the current page's view, not in the whole activity or in
        // dialogs.
        return page(w).getView().findViewById(id);
    }

    private static void click(FragmentActivity w, int id) {
        view(w, id).performClick();
        // idle(10) runs the work the click posted, including fragment transactions.
        idle(10);
    }

    private static void type(FragmentActivity w, int id, String text) {
        ((TextView) view(w, id)).setText(text);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The wizard's loading overlay (the connection page has one of its own). */
    private static View overlay(DeviceWizardActivity w) {
        // The overlay is the sibling placed directly after the container in its parent, so this
        // depends on that layout order.
        View container = w.findViewById(R.id.container);
        ViewGroup root = (ViewGroup) container.getParent();
        return root.getChildAt(root.indexOfChild(container) + 1);
    }

    /** Picks the entry with this label in the wheel dialog the page opened. */
    private static void pick(String label) {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        NumberPicker wheel = (NumberPicker) shadowOf(d).getView();
        // Selects by the label's index in the displayed values; for a missing label indexOf
        // returns -1.
        wheel.setValue(Arrays.asList(wheel.getDisplayedValues()).indexOf(label));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** Runs the main looper until the wizard shows the dialog with this message. */
    private static AlertDialog awaitDialog(String message) throws InterruptedException {
        // The message doubles as the assertion text, so a timeout names the awaited dialog;
        // String.valueOf lets a null message compare as "null".
        assertTrue(message, await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** What the device holds now at this API path ("account" for its login). */
    private static JsonObject onDevice(String path) throws Exception {
        Field f = DeviceStandIn.class.getDeclaredField("state");
        f.setAccessible(true);
        JsonObject state = (JsonObject) f.get(device);
        // A path starting with "/" is read from the api object by its full key; anything else is a
        // top-level key such as "account".
        return path.startsWith("/") ? state.getAsJsonObject("api").getAsJsonObject(path) : state.getAsJsonObject(path);
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
        // Up to 100 steps of 50 ms looper time, or 5 s in all, each followed by 50 ms of real
        // sleep for the device's threads.
        for (int i = 0; i < 100; i++) {
            if (done.getAsBoolean()) return true;
            idle(50);
            Thread.sleep(50);
        }
        return done.getAsBoolean();
    }

    /** Welcome, power-up, then the connection page with the device found and its Wi-Fi joined. */
    private DeviceWizardActivity toConnection(String model, String version, String... txt) throws Exception {
        DeviceWizardActivity w = open();
        // The welcome page keeps its remind layout hidden.
        assertEquals(View.GONE, view(w, R.id.layout_remind).getVisibility());
        click(w, R.id.btn_next);
        assertTrue(page(w) instanceof WizardPowerUpFragment);
        click(w, R.id.btn_next);
        assertTrue(page(w) instanceof WizardConnectionFragment);
        idle(10);
        // txt is passed through as extra announcement entries, for example "controlled", "1" in
        // the controlled-device test.
        Phone.announce("Lab-AP", MAC, model, version, HOST, ports[0], txt);
        idle(1100);
        // Being discovered alone leaves Next disabled; joining the ENMGMT_Lab network enables it
        // without any idle.
        assertFalse(view(w, R.id.btn_next).isEnabled());
        Phone.join("ENMGMT_Lab");
        assertTrue(view(w, R.id.btn_next).isEnabled());
        return w;
    }

    /** Power-up, join the device's Wi-Fi, auto-detect; a wrong login asks, the right one leads on. */
    @Test
    public void findsTheJoinedDeviceAndLogsIn() throws Exception {
        // The saved default profile holds a wrong password, so the first login fails and the
        // asklogin dialog appears.
        NVMUtils.setDefaultProfile(Phone.app(), "admin", "wrong");
        DeviceWizardActivity w = toConnection("AP500", "3.5.0.8");
        click(w, R.id.btn_next);
        assertTrue(await(() -> w.getSupportFragmentManager().findFragmentByTag("asklogin") != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) w.getSupportFragmentManager().findFragmentByTag("asklogin")).getDialog();
        ((TextView) dialog.findViewById(R.id.et_username)).setText("admin");
        ((TextView) dialog.findViewById(R.id.et_password)).setText("admin");
        dialog.findViewById(R.id.bt_submit).performClick();
        // The right credentials lead on to the account page and are saved for MAC.
        assertTrue(await(() -> page(w) instanceof WizardLoginFragment));
        assertEquals("admin", BonjourWatcher.BonjourDBHelper.getInstance(w).queryDeviceInfo(MAC).password);
    }

    /** Connection page, then the login and the capability of the device, up to the account page. */
    private DeviceWizardActivity toAccountPage() throws Exception {
        DeviceWizardActivity w = toConnection("AP500", "3.5.0.8");
        click(w, R.id.btn_next);
        assertTrue(await(() -> page(w) instanceof WizardLoginFragment));
        return w;
    }

    /** Account changes ignored, the default country kept: the first radio page. */
    private DeviceWizardActivity toRadioPages() throws Exception {
        DeviceWizardActivity w = toAccountPage();
        // Ignore skips the account; Next on the country page keeps the default country.
        click(w, R.id.btn_ignore);
        click(w, R.id.btn_next);
        assertTrue(await(() -> page(w) instanceof WizardConfig2Fragment));
        return w;
    }

    private static String mode(GsonRules.OpMode m) {
        // Gives the label the wheel shows for a mode; the same string is compared on the review
        // page.
        return m.getDisplayTag(Phone.app(), false, true, true);
    }

    /** A new account is checked (a mismatch is shown); Ignore goes on to the country page. */
    @Test
    public void newAccountIsCheckedOrIgnored() throws Exception {
        DeviceWizardActivity w = toAccountPage();
        type(w, R.id.et_username, "boss");
        type(w, R.id.et_new_pwd, "secret1");
        // secret1 and secret2 differ, so Next shows the mismatch message and stays on the page.
        type(w, R.id.et_confirm_pwd, "secret2");
        click(w, R.id.btn_next);
        assertEquals(w.getString(R.string.ConfirmPasswordNotMatchMessage), text(page(w).getView(), R.id.tv_error_message));
        // Ignore moves on even while the mismatch is shown.
        click(w, R.id.btn_ignore);
        assertTrue(page(w) instanceof WizardConfig1Fragment);
    }

    /** The picked country is set on the device with its channel lists; the radio pages follow. */
    @Test
    public void countryIsSetWithItsChannelLists() throws Exception {
        DeviceWizardActivity w = toAccountPage();
        click(w, R.id.btn_ignore);
        assertEquals("USA", text(page(w).getView(), R.id.textview_country));
        click(w, R.id.textview_country);
        pick(GsonRules.Country.Canada.getDisplayTag(w));
        click(w, R.id.btn_next);
        assertTrue(await(() -> page(w) instanceof WizardConfig2Fragment));
        // The chosen country is written on the device's 5G radio as the country's tag.
        assertEquals(GsonRules.Country.Canada.getTag(), onDevice("/api/wifi/radio/5g").get("country").getAsString());
        // The page total is one plus the number of radios: 3 here with two bands, and 2 for the
        // 2.4G-only device.
        assertEquals("2 of 3", text(page(w).getView(), R.id.tv_config_page_detail));
    }

    /** 2.4G joins an uplink picked by scan, 5G is an access point; the review shows both. */
    @Test
    public void eachRadioGetsItsModeAndNetwork() throws Exception {
        DeviceWizardActivity w = toRadioPages();
        click(w, R.id.textview_opmode);
        pick(mode(GsonRules.OpMode.STA));
        click(w, R.id.textview_scan);
        // The scan screen is only recorded as started for a result; the test answers it itself
        // with receiveResult.
        Intent scan = shadowOf(w).getNextStartedActivityForResult().intent;
        assertEquals(DeviceDashboard_Wireless_APConnection_Activity.class.getName(), scan.getComponent().getClassName());
        assertEquals("2_4G", scan.getStringExtra("radioType"));
        shadowOf(w).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("name", "Uplink"));
        assertEquals("Uplink", text(page(w).getView(), R.id.et_ssid_sta));
        // "short" fails the length check, and Next shows Password_Length_Invalid without leaving
        // the page.
        type(w, R.id.et_passphrase_sta, "short");
        click(w, R.id.btn_next);
        assertEquals(w.getString(R.string.Password_Length_Invalid), text(page(w).getView(), R.id.tv_error_message_sta));
        type(w, R.id.et_passphrase_sta, "uplink-pass1");
        click(w, R.id.btn_next);
        // "3 of 3" means the wizard moved on to the 5G page.
        assertEquals("3 of 3", text(page(w).getView(), R.id.tv_config_page_detail));
        type(w, R.id.et_wifi_name_ap, "Lab-5G");
        click(w, R.id.btn_next);
        assertTrue(page(w) instanceof WizardSettingConfirmFragment);
        View r24 = view(w, R.id.layout_24g), r5 = view(w, R.id.layout_5g);
        assertEquals(mode(GsonRules.OpMode.STA), text(r24, R.id.textview_opmode));
        assertEquals("Uplink", text(r24, R.id.textview_ssid));
        assertEquals("Lab-5G", text(r5, R.id.textview_ssid));
    }

    /** A WDS link peer must be a unicast MAC; a good one shows on the review. */
    @Test
    public void wdsLinkPeerMustBeUnicast() throws Exception {
        DeviceWizardActivity w = toRadioPages();
        click(w, R.id.textview_opmode);
        pick(mode(GsonRules.OpMode.WDS_AP));
        type(w, R.id.et_wifi_name_ap, "Lab-WDS");
        click(w, R.id.textview_wds_link_security);
        pick(GsonRules.WDSLinkSecurityType.CCMP.getDisplayTag(w));
        type(w, R.id.et_wds_link_passphrase, "link-pass1");
        // image_add adds a MAC row; the list is laid out so that row 0 exists as a child view.
        click(w, R.id.image_add);
        RecyclerView macs = (RecyclerView) view(w, R.id.recyclerview);
        macs.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        macs.layout(0, 0, 480, 800);
        int[] boxes = {R.id.et_wds_link_mac1, R.id.et_wds_link_mac2, R.id.et_wds_link_mac3, R.id.et_wds_link_mac4, R.id.et_wds_link_mac5, R.id.et_wds_link_mac6};
        // The first octet 01 has the IEEE group bit set, so it is a multicast address and is
        // rejected as Format_Error for MAC 1; 02 clears that bit.
        String[] mac = "01:11:22:33:44:55".split(":");
        for (int i = 0; i < 6; i++)
            ((TextView) macs.getChildAt(0).findViewById(boxes[i])).setText(mac[i]);
        click(w, R.id.btn_next);
        assertEquals(String.format(w.getString(R.string.Format_Error), w.getString(R.string.MAC_Address) + " 1"),
                text(page(w).getView(), R.id.tv_error_message_wds_link));
        ((TextView) macs.getChildAt(0).findViewById(boxes[0])).setText("02");
        // A valid MAC passes the 2.4G page; the 5G page then needs its SSID before Next opens the
        // review.
        click(w, R.id.btn_next);
        type(w, R.id.et_wifi_name_ap, "Lab-5G");
        click(w, R.id.btn_next);
        assertEquals("02:11:22:33:44:55", text(view(w, R.id.layout_24g), R.id.textview_mac1));
    }

    /** Green mode off and a transmit power on the advanced page; back on the last radio page. */
    @Test
    public void advancedRadioOptionsAreKept() throws Exception {
        DeviceWizardActivity w = toRadioPages();
        // Accepts the 2.4G defaults, names the 5G access point and opens the advanced page from
        // the last radio page.
        click(w, R.id.btn_next);
        type(w, R.id.et_wifi_name_ap, "Lab");
        click(w, R.id.btn_next);
        click(w, R.id.tv_advance);
        assertTrue(page(w) instanceof WizardAdvanceFragment);
        View r5 = view(w, R.id.layout_5g);
        ((ToggleButton) r5.findViewById(R.id.switch_green_mode)).setChecked(false);
        r5.findViewById(R.id.textview_transmit_power).performClick();
        pick("20");
        click(w, R.id.btn_next);
        // Flushes the fragment transaction back to the radio page before its class is checked.
        w.getSupportFragmentManager().executePendingTransactions();
        assertTrue(page(w) instanceof WizardConfig2Fragment);
        // Next from the last radio page opens the review, whose 5G block must still show green
        // mode off and power 20.
        click(w, R.id.btn_next);
        r5 = view(w, R.id.layout_5g);
        assertFalse(((ToggleButton) r5.findViewById(R.id.switch_green_mode)).isChecked());
        assertEquals("20", text(r5, R.id.textview_txpower));
    }

    /** A new account and both radios as one access point are applied; the reloading page follows. */
    @Test
    public void reviewedSettingsAreAppliedThenReloading() throws Exception {
        DeviceWizardActivity w = toAccountPage();
        type(w, R.id.et_username, "boss");
        type(w, R.id.et_new_pwd, "secret1");
        type(w, R.id.et_confirm_pwd, "secret1");
        // Next with matching passwords, then Next on the country page.
        click(w, R.id.btn_next);
        click(w, R.id.btn_next);
        assertTrue(await(() -> page(w) instanceof WizardConfig2Fragment));
        type(w, R.id.et_wifi_name_ap, "Lab-Net");
        type(w, R.id.et_pwd_ap, "lab-pass1");
        click(w, R.id.btn_next);
        // The 5G page offers "same as 2.4G"; Next keeps it, and the review's Next applies
        // everything.
        assertEquals(View.VISIBLE, view(w, R.id.layout_same_as_24g).getVisibility());
        click(w, R.id.btn_next);
        click(w, R.id.btn_next);
        AlertDialog done = awaitDialog(w.getString(R.string.AppliedMessage));
        // The device is checked while the applied alert is still open, before OK is pressed.
        assertEquals("boss", onDevice("account").get("username").getAsString());
        assertEquals("boss", BonjourWatcher.BonjourDBHelper.getInstance(Phone.app()).queryDeviceInfo(MAC).account);
        assertEquals("Lab-Net", onDevice("/api/wifi/ap/1").get("ssid_name").getAsString());
        assertEquals("ap", onDevice("/api/wifi/radio/24g").get("opmode").getAsString());
        assertTrue(onDevice("/api/sys/sys_info").getAsJsonObject("sys_cfg").get("pw_changed").getAsBoolean());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // OK on the applied alert starts ReloadingActivity with isWizard and finishes the wizard.
        assertTrue(started(w, ReloadingActivity.class).getBooleanExtra("isWizard", false));
        assertTrue(w.isFinishing());
    }

    /** An extender model goes on to the extender wizard: new account, extender on 2.4G, uplink by scan, apply. */
    @Test
    public void extenderModelIsSetUpByTheExtenderWizard() throws Exception {
        DeviceWizardActivity w = toConnection("ENH500", "3.5.0.8");
        click(w, R.id.btn_next);
        Intent handOver = null;
        // Polls the same way as await(), but keeps the hand-off intent; if it never appears,
        // handOver stays null and the next line fails with an exception.
        for (int i = 0; i < 100 && handOver == null; i++) {
            idle(50);
            Thread.sleep(50);
            handOver = started(w, DeviceExtenderWizardActivity.class);
        }
        assertEquals(MAC, handOver.getStringExtra("deviceMac"));
        // The extender wizard is built from the intent the regular wizard handed over.
        DeviceExtenderWizardActivity x = Robolectric.buildActivity(DeviceExtenderWizardActivity.class, handOver).setup().get();
        type(x, R.id.et_username, "boss");
        type(x, R.id.et_new_pwd, "secret1");
        type(x, R.id.et_confirm_pwd, "secret1");
        click(x, R.id.btn_next);
        // Chooses the extender role and then 2.4G as the band it extends.
        click(x, R.id.layout_extender);
        click(x, R.id.btn_choose_next);
        ((RadioButton) view(x, R.id.radiobutton_24g)).setChecked(true);
        click(x, R.id.btn_next);
        assertEquals(View.VISIBLE, view(x, R.id.layout_extender_top).getVisibility());
        click(x, R.id.textview_wifi_scan);
        Intent scan = shadowOf(x).getNextStartedActivityForResult().intent;
        // The scan screen is started in extender-wizard mode and answered with the network Home.
        assertEquals(GsonRules.APConnectionMode.EXTENDER_WIZARD_MODE.getTag(), scan.getExtras().get("mode"));
        shadowOf(x).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("name", "Home"));
        type(x, R.id.et_pwd, "home-pass1");
        click(x, R.id.btn_next);
        AlertDialog done = awaitDialog(x.getString(R.string.AppliedMessage));
        assertEquals("Home", onDevice("/api/wifi/sta_ap_24g").get("ssid_name").getAsString());
        // 2.4G becomes sta_ap, carrying the uplink Home, while 5G stays ap.
        assertEquals("sta_ap", onDevice("/api/wifi/radio/24g").get("opmode").getAsString());
        assertEquals("ap", onDevice("/api/wifi/radio/5g").get("opmode").getAsString());
        assertEquals("boss", onDevice("account").get("username").getAsString());
        assertEquals("boss", BonjourWatcher.BonjourDBHelper.getInstance(Phone.app()).queryDeviceInfo(MAC).account);
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertNotNull(started(x, ReloadingActivity.class));
    }

    /** "Group" on the welcome page opens group setting and ends the wizard. */
    @Test
    public void groupChoiceOpensGroupSetting() {
        DeviceWizardActivity w = open();
        // Choosing Group on the welcome page and pressing Next starts group setting and finishes
        // the wizard at once.
        click(w, R.id.layout_group);
        click(w, R.id.btn_next);
        assertNotNull(started(w, DeviceConnection_groupset_Activity.class));
        assertTrue(w.isFinishing());
    }

    /** A controlled device is refused with an alert saying so (the alert the page passes is shown). */
    @Test
    public void controlledDeviceIsRefusedWithAnAlert() throws Exception {
        // The announcement carries controlled=1; the alert shows the raw text is_controlled, the
        // overlay stays hidden and the connection page remains.
        DeviceWizardActivity w = toConnection("AP500", "3.5.0.8", "controlled", "1");
        click(w, R.id.btn_next);
        assertEquals("is_controlled", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, overlay(w).getVisibility());
        assertTrue(page(w) instanceof WizardConnectionFragment);
    }

    /** Old firmware: the upgrade guide is offered and the loading overlay is gone. */
    @Test
    public void oldFirmwareOffersTheGuideWithoutLoading() throws Exception {
        // Version 2.1.0 brings up ModelFwCheckMessage formatted with the model name instead of
        // loading.
        DeviceWizardActivity w = toConnection("AP500", "2.1.0");
        click(w, R.id.btn_next);
        assertEquals(String.format(w.getString(R.string.ModelFwCheckMessage), "AP500"),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(View.GONE, overlay(w).getVisibility());
    }

    /** A 2.4G-only device has no 5G page: its page is the last one, Next leads to the review. */
    @Test
    public void onlyRadioPageOfA24gDeviceLeadsToTheReview() throws Exception {
        // The shared device is stopped and rebuilt on the same ports with only 2_4G; finally
        // restores the dual-band device even when an assertion fails.
        device.stop();
        device = standIn("2_4G");
        try {
            DeviceWizardActivity w = toRadioPages();
            // With a single radio the page total is 2, so this is the last radio page and shows
            // the advanced link.
            assertEquals("2 of 2", text(page(w).getView(), R.id.tv_config_page_detail));
            assertEquals(View.VISIBLE, view(w, R.id.tv_advance).getVisibility());
            type(w, R.id.et_wifi_name_ap, "Lab");
            click(w, R.id.btn_next);
            assertTrue(page(w) instanceof WizardSettingConfirmFragment);
        } finally {
            device.stop();
            device = standIn("2_4G", "5G");
        }
    }
}
