package com.Melberel.EnJet;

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
import android.widget.NumberPicker;
import android.widget.TextView;

import com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Wireless_APConnection;
import com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Wireless_APManualConnect;
import com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Wireless_BandSteering_Activity;
import com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Wireless_TrafficShaping_Activity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_Wireless_APConnection_Activity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_status;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import androidx.recyclerview.widget.RecyclerView;

import connect.HttpConnector;
import connect.gson.metadata.GsonRules;
import connect.bonjour.BonjourWatcher;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import device.DeviceStandIn;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

/**
 * The wireless settings of the dashboard's config tab, and the uplink AP screens, against the
 * access point stand-in on 127.0.0.81 (its WebSocket keeps the app's fixed port 8002).
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WirelessConfigTest {
    /**
     * MAC is the key passed to HttpConnector.getInstance and to the saved device record, and it is
     * also the "mac" extra that opens the dashboard; HOST serves as both the login address and the
     * "ip" extra.
     */
    static final String HOST = "127.0.0.81", MAC = "88:DC:96:74:39:BD";
    private DeviceStandIn device;
    private ActivityController<DeviceDashboardActivity> controller;
    private DeviceDashboardActivity dash;

    /** The sample device, changed by tweak, logged in; password already changed. */
    private void device(Consumer<JsonObject> tweak) throws Exception {
        JsonObject data = JsonParser.parseReader(new InputStreamReader(
                DeviceStandIn.class.getResourceAsStream("/sample-device.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        // pw_ignore is set before the tweak runs, so a tweak can still change it.
        api(data, "/api/sys/sys_info").getAsJsonObject("sys_cfg").addProperty("pw_ignore", true);
        tweak.accept(data);
        int[] p = new int[2];
        for (int i = 0; i < 2; i++)
            try (ServerSocket s = new ServerSocket(0)) { p[i] = s.getLocalPort(); }
        device = new DeviceStandIn(HOST, p[0], p[1], 8002, new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        device.start();
        System.setProperty("enjet.host.port", String.valueOf(p[0]));
        HttpConnector.init(Phone.app());
        // A one-element array lets the anonymous callback set a flag that the method then polls.
        final boolean[] in = {false};
        // The result handler is bound to the main looper, so onResult only runs while that looper
        // is idled.
        HttpConnector.getInstance(MAC).login(HOST, p[0], "admin", "admin", new android.os.Handler(android.os.Looper.getMainLooper()), new com.lorsara.util.connect2.HttpConnectorBase.HttpResultHandler() {
            public void onResult(Object o) { in[0] = true; }
            public void onError(Exception e) { e.printStackTrace(); }
        });
        // Up to 250 rounds, each idling 20 ms of virtual time and sleeping 20 ms of real time,
        // which gives about 5 s of real waiting before the assertion fails. A login error only
        // prints its stack trace, and the assertion below then fails.
        for (int i = 0; i < 250 && !in[0]; i++) { idle(20); Thread.sleep(20); }
        assertTrue("login", in[0]);
    }

    /**
     * If the sample has no entry for path, the result is null, and chained calls such as
     * addProperty throw.
     */
    static JsonObject api(JsonObject data, String path) {
        return data.getAsJsonObject("api").getAsJsonObject(path);
    }

    @Before
    public void savedDevice() {
        // Runs before each test: Wi-Fi connected to "Office", and the device saved under MAC and
        // HOST with port 443.
        Phone.wifi("Office", true);
        BonjourWatcher.BonjourDBHelper.getInstance(Phone.app()).addData(new BonjourDeviceInfo("ENS500-AC", "Access_Point", MAC, null, HOST, "", 443, "3.6.6", "2026/12/01", true));
    }

    @After
    public void close() {
        // Pause, stop and destroy follow lifecycle order, and run only if openConfig built the
        // dashboard.
        if (controller != null)
            controller.pause().stop().destroy();
        if (device != null)
            device.stop();
        HttpConnector.releaseAll();
        System.clearProperty("enjet.host.port");
        // The helper is fetched without a context, so it is the one created in savedDevice, and it
        // is released after Phone.forgetDevices.
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        Phone.forgetDevices();
        db.release();
    }

    /** Opens the dashboard on the Config tab (Wireless) once everything has loaded. */
    private void openConfig() throws Exception {
        // These extras describe the device to the dashboard; linkDistanceIsSaved relies on outdoor
        // being true.
        Intent start = new Intent().putExtra("mac", MAC).putExtra("ip", HOST).putExtra("name", "Access_Point")
                .putExtra("product_name", "ENS500-AC").putExtra("version", "3.6.6").putExtra("support_enjet", true)
                .putExtra("outdoor", true).putExtra("regDomain", "FCC").putExtra("support_radio", 2);
        // the pages are laid out (their fragments attached) before the first answers arrive, as on a phone
        controller = Robolectric.buildActivity(DeviceDashboardActivity.class, start).create().start().postCreate(null).visible();
        dash = controller.get();
        layout();
        controller.resume();
        // the status tab's ticker is not under test here (its radio pages may not have views yet)
        for (androidx.fragment.app.Fragment f : dash.getSupportFragmentManager().getFragments())
            if (f instanceof DeviceDashboard_status) ((DeviceDashboard_status) f).stopMonitorData();
        // The first settle waits for the dashboard's initial requests before the Config item is
        // selected.
        settle();
        ((com.google.android.material.bottomnavigation.BottomNavigationView) dash.findViewById(R.id.act_bottom)).setSelectedItemId(R.id.action_config);
        // This second settle waits for whatever the Config tab requests once it is selected.
        settle();
    }

    /** Runs the main looper until the dashboard has no request left. */
    private void settle() throws InterruptedException {
        // Stops after 8 consecutive quiet checks or 200 rounds, and any busy check resets quiet to
        // 0. For example: busy, quiet ×3, busy, quiet ×8 ends after 13 rounds. Each round advances
        // the looper 50 ms and sleeps 30 ms of real time so the network threads can answer. A
        // final 300 ms idle runs the callbacks the last answers posted.
        for (int i = 0, quiet = 0; i < 200 && quiet < 8; i++) {
            quiet = DeviceDashboardActivity.checkAllTaskFinished() ? quiet + 1 : 0;
            // Laying out every round sizes views that arriving answers reveal, so clicks and
            // RecyclerView rows work on them.
            layout();
            idle(50);
            Thread.sleep(30);
        }
        idle(300);
    }

    private void layout() {
        View root = dash.getWindow().getDecorView();
        // An EXACTLY measure at 480x1600 gives the decor view a fixed, tall window.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    private <T extends View> T view(int id) {
        return dash.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** Types into a field as the user does: focus first, since the watchers only take focused edits. */
    private void type(int id, String s) {
        TextView t = view(id);
        t.requestFocus();
        t.setText(s);
    }

    /** Opens a picker by its row and chooses the entry labelled label. */
    private void pick(int id, String label) {
        NumberPicker np = picker(id);
        // indexOf returns -1 when no displayed value equals label, and the assertion message then
        // lists the values on offer.
        int at = Arrays.asList(np.getDisplayedValues()).indexOf(label);
        assertTrue(label + " in " + Arrays.toString(np.getDisplayedValues()), at >= 0);
        choose(np, at);
    }

    /** Opens a picker by its row and chooses entry at; returns its label. */
    private String pick(int id, int at) {
        NumberPicker np = picker(id);
        choose(np, at);
        // The label is read after choosing, from the same displayed-values array the index
        // referred to.
        return np.getDisplayedValues()[at];
    }

    private NumberPicker picker(int id) {
        // The row click opens a platform AlertDialog whose custom view is the NumberPicker; the 10
        // ms idle lets it show before it is fetched.
        view(id).performClick();
        idle(10);
        return (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    private void choose(NumberPicker np, int at) {
        // setValue only moves the picker, and the positive button then commits the choice.
        np.setValue(at);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 20 rounds of 50 ms idle and 20 ms sleep (1 s virtual, about 0.4 s real) give any request
        // started by the choice time to answer. The interrupt is caught so that choose needs no
        // throws clause.
        for (int i = 0; i < 20; i++) { idle(50); try { Thread.sleep(20); } catch (InterruptedException e) { } }
    }

    /** Save, then Apply in the confirmation (an appcompat dialog). */
    private void apply() {
        // The confirmation is an appcompat AlertDialog, which ShadowAlertDialog does not track, so
        // ShadowDialog.getLatestDialog finds it.
        view(R.id.btn_save).performClick();
        idle(10);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
    }

    /** Save, Apply, and wait for the applied alert; returns its message. */
    private String save() throws InterruptedException {
        // Fails early if Save is not shown. The platform alert showing before the save is
        // remembered so that the answer can be told apart as a new instance.
        assertEquals(View.VISIBLE, view(R.id.btn_save).getVisibility());
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        apply();
        // Up to 150 rounds of 100 ms idle and 50 ms sleep, about 15 s virtual and 7.5 s real,
        // before giving up.
        for (int i = 0; i < 150; i++) {
            idle(100);
            Thread.sleep(50);
            AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
            if (last != before)
                return shadowOf(last).getMessage().toString();
        }
        throw new AssertionError("no answer to save");
    }

    private JsonObject stored(String path) {
        return device.get(path).getAsJsonObject();
    }

    /** The sample device with EnJet and green mode off (green mode under FCC locks the country). */
    private void plainDevice(Consumer<JsonObject> more) throws Exception {
        device(d -> {
            api(d, "/api/wifi/radio/5g").addProperty("enjet_enable", false);
            api(d, "/api/wifi/radio/5g").addProperty("green_mode", false);
            // A second WDS-AP SSID entry is added as a copy of the first.
            d.getAsJsonObject("api").add("/api/wifi/wds_ap_5g/2", api(d, "/api/wifi/wds_ap_5g/1").deepCopy());
            // more runs after these defaults, so a test can override them, as
            // txPowerAndGreenModeAreSaved does by turning green_mode back on.
            more.accept(d);
        });
        openConfig();
    }

    private static String label(GsonRules.OpMode mode) {
        // Builds the same display label the opmode row shows, so the test can both compare the row
        // text and choose the mode by label.
        return mode.getDisplayTag(Phone.app(), false, true, false);
    }

    private JsonObject radio() {
        return stored("/api/wifi/radio/5g");
    }

    private String error() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The operation mode of a radio is changed and saved. */
    @Test
    public void operationModeIsSaved() throws Exception {
        plainDevice(d -> { });
        // The sample radio starts in access point mode.
        assertEquals(label(GsonRules.OpMode.ACCESS_POINT), text(R.id.textview_opmode_5g));
        pick(R.id.textview_opmode_5g, label(GsonRules.OpMode.WDS_AP));
        // Choosing WDS AP shows its SSID layout before saving; the stored opmode is then the tag
        // "wds_ap".
        assertEquals(View.VISIBLE, view(R.id.layout_ssid_wds_ap).getVisibility());
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertEquals("wds_ap", radio().get("opmode").getAsString());
    }

    /** A new country reloads the allowed channels and is saved. */
    @Test
    public void countryIsSaved() throws Exception {
        plainDevice(d -> { });
        String chosen = pick(R.id.textview_country, 1);
        // Whatever country sits at index 1 is mapped back to its enum through its display label,
        // so the stored tag can be compared.
        GsonRules.Country country = (GsonRules.Country) AttributeValidator.RestEnum.fromDisplayTag(dash, GsonRules.Country.class, chosen);
        assertEquals(chosen, text(R.id.textview_country));
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertEquals(country.getTag(), radio().get("country").getAsString());
    }

    /** Channel and channel width are saved. */
    @Test
    public void channelAndWidthAreSaved() throws Exception {
        plainDevice(d -> { });
        // The width at index 0 is chosen first, and "44" must then be among the offered channels,
        // otherwise pick fails its assertion.
        String width = pick(R.id.textview_channel_ht_5g, 0);
        pick(R.id.textview_channel_5g, "44");
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertEquals(44, radio().get("channel").getAsInt());
        // The chosen width label is mapped back to its ChannelHtMode tag before it is compared
        // with the stored ht_mode.
        assertEquals(((GsonRules.ChannelHtMode) AttributeValidator.RestEnum.fromDisplayTag(dash, GsonRules.ChannelHtMode.class, width)).getTag(), radio().get("ht_mode").getAsString());
    }

    /** Green mode is turned off and a TX power picked; both saved. */
    @Test
    public void txPowerAndGreenModeAreSaved() throws Exception {
        plainDevice(d -> api(d, "/api/wifi/radio/5g").addProperty("green_mode", true));
        // The tweak leaves green_mode on, so one click turns it off; the save stores false.
        view(R.id.switch_green_mode).performClick();
        String power = pick(R.id.textview_transmit_power_5g, 2);
        assertEquals(power, text(R.id.textview_transmit_power_5g));
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertEquals(false, radio().get("green_mode").getAsBoolean());
        // The picker label starts with the stored tx_power value; a stored "20", for example,
        // would match a label beginning with "20".
        assertTrue(power, power.startsWith(radio().get("tx_power").getAsString()));
    }

    /** The link distance of an outdoor model is saved. */
    @Test
    public void linkDistanceIsSaved() throws Exception {
        plainDevice(d -> { });
        // Index 5 is stored as distance 5, so in this picker the index equals the value.
        pick(R.id.textview_distance, 5);
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertEquals(5, radio().get("distance").getAsInt());
    }

    /** 802.11ax is turned on for the 2.4 GHz radio. */
    @Test
    public void ax24gIsSaved() throws Exception {
        plainDevice(d -> {
            // Builds a 2.4 GHz radio: the "2_4G" capability and ax support, and a radio copied
            // from 5g with channel 6, HT20 and 11ax disabled. It also adds a channel list (HT20
            // 1–11, HT40 1–7) and 24g copies of the per-mode paths.
            api(d, "/api/sys/dev_capability").getAsJsonArray("support_radio").add("2_4G");
            api(d, "/api/sys/dev_capability").addProperty("support_hwmode_ax", true);
            JsonObject r24 = api(d, "/api/wifi/radio/5g").deepCopy();
            r24.addProperty("channel", 6);
            r24.addProperty("ht_mode", "HT20");
            r24.addProperty("is_11ax_disable", true);
            d.getAsJsonObject("api").add("/api/wifi/radio/24g", r24);
            JsonObject ch = new JsonObject();
            ch.add("ht_20", JsonParser.parseString("[1,2,3,4,5,6,7,8,9,10,11]"));
            ch.add("ht_40", JsonParser.parseString("[1,2,3,4,5,6,7]"));
            api(d, "/api/wifi/channel_list").add("2_4G", ch);
            // replace maps each path to its 24g form, for example "wds_ap_5g/1" to "wds_ap_24g/1",
            // for all five paths in the array.
            for (String path : new String[] {"wds_ap_5g/1", "wds_ap_5g/2", "wds_ap_5g/wds_link", "sta_5g", "wds_sta_5g"})
                d.getAsJsonObject("api").add("/api/wifi/" + path.replace("5g", "24g"), api(d, "/api/wifi/" + path).deepCopy());
        });
        assertEquals(View.VISIBLE, view(R.id.layout_ax_24g).getVisibility());
        // is_11ax_disable starts true, so one click turns 802.11ax on and the stored flag becomes
        // false.
        view(R.id.switch_ax_24g).performClick();
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertEquals(false, stored("/api/wifi/radio/24g").get("is_11ax_disable").getAsBoolean());
    }

    /** EnJet is turned on for the radio, with its AP time slot. */
    @Test
    public void enjetWithTimeSlotIsSaved() throws Exception {
        plainDevice(d -> { });
        // plainDevice turns enjet_enable off, so this click turns it on and reveals its SSID
        // layout.
        view(R.id.switch_enjet_5g).performClick();
        assertEquals(View.VISIBLE, view(R.id.layout_ssid_enjet).getVisibility());
        pick(R.id.textview_ap_time_slot_5g, "3");
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertTrue(radio().get("enjet_enable").getAsBoolean());
        // The time slot is stored under enjet, then AP_role, then ap_time_slot.
        assertEquals(3, radio().getAsJsonObject("enjet").getAsJsonObject("AP_role").get("ap_time_slot").getAsInt());
    }

    /** A station priority picked as the first edit is saved. */
    @Test
    public void stationPriorityAsFirstEditIsSaved() throws Exception {
        plainDevice(d -> {
            // enjet_enable true with role Station_role brings up the station priority row, and
            // picking it is the only edit before save.
            api(d, "/api/wifi/radio/5g").addProperty("enjet_enable", true);
            api(d, "/api/wifi/radio/5g").getAsJsonObject("enjet").addProperty("role", "Station_role");
        });
        pick(R.id.textview_station_priority_5g, GsonRules.StaPriority.High.getDisplayTag(dash));
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertEquals("High", radio().getAsJsonObject("enjet").getAsJsonObject("Station_role").get("priority").getAsString());
    }

    /** AP SSID 1 gets a name, WPA2 security and a passphrase; SSID 2 is turned on. */
    @Test
    public void apSsidsAreSaved() throws Exception {
        plainDevice(d -> { });
        type(R.id.edittext_wifi_ssid1, "Office-AP");
        // The security is picked by the display label of WPA2_PSK; the passphrase ends up under
        // wireless_security.wpa.
        pick(R.id.textview_wifi_security1, GsonRules.EncryptType.WPA2_PSK.getDisplayTag(dash, false));
        type(R.id.edittext_wifi_passphrase1, "secret-pass");
        // After this one click, SSID 2 must be stored as enabled.
        view(R.id.switch_ssid2).performClick();
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        JsonObject ap1 = stored("/api/wifi/ap/1");
        assertEquals("Office-AP", ap1.get("ssid_name").getAsString());
        assertEquals("secret-pass", ap1.getAsJsonObject("wireless_security").getAsJsonObject("wpa").get("passphrase").getAsString());
        assertTrue(stored("/api/wifi/ap/2").get("enable").getAsBoolean());
    }

    /** WDS-AP SSID 1 is turned on and named. */
    @Test
    public void wdsApSsidIsSaved() throws Exception {
        // opmode wds_ap makes the WDS-AP SSID and link rows part of the page.
        plainDevice(d -> api(d, "/api/wifi/radio/5g").addProperty("opmode", "wds_ap"));
        view(R.id.switch_ssid1_wds_ap).performClick();
        type(R.id.edittext_wifi_ssid1_wds_ap, "Yard-Link");
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        JsonObject ssid = stored("/api/wifi/wds_ap_5g/1");
        assertTrue(ssid.get("enable").getAsBoolean());
        assertEquals("Yard-Link", ssid.get("ssid_name").getAsString());
    }

    /** The EnJet SSID gets a name and WPA2 security with a passphrase. */
    @Test
    public void enjetSsidIsSaved() throws Exception {
        plainDevice(d -> api(d, "/api/wifi/radio/5g").addProperty("enjet_enable", true));
        type(R.id.edittext_wifi_ssid_enjet, "EnJet-Net");
        pick(R.id.textview_wifi_security_enjet, GsonRules.EncryptType.WPA2_PSK.getDisplayTag(dash, false));
        type(R.id.edittext_wifi_passphrase_enjet, "enjet-pass");
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        JsonObject ssid = stored("/api/wifi/enjet/1");
        assertEquals("EnJet-Net", ssid.get("ssid_name").getAsString());
        assertEquals("enjet-pass", ssid.getAsJsonObject("wireless_security").getAsJsonObject("wpa").get("passphrase").getAsString());
    }

    /** A comma is no hex digit; a good peer MAC is saved. */
    @Test
    public void wdsLinkPeerMacIsCheckedAndSaved() throws Exception {
        plainDevice(d -> api(d, "/api/wifi/radio/5g").addProperty("opmode", "wds_ap"));
        // The link MAC switch is turned on before the field is typed.
        view(R.id.switch_wds_link_mac1).performClick();
        // The first octet contains a comma, so the format check must refuse the value. apply() is
        // used instead of save() because no applied alert follows, and error() reads the refusal
        // from the latest alert.
        type(R.id.edittext_wds_link_mac1, "0,:11:22:33:44:55");
        apply();
        assertTrue(error(), error().contains(String.format(dash.getString(R.string.Format_Error), dash.getString(R.string.MAC_Address) + " 1")));
        type(R.id.edittext_wds_link_mac1, "02:11:22:33:44:55");
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        // The good MAC is stored as dev_mac_addr of the first nawds entry of wds_link.
        assertEquals("02:11:22:33:44:55", stored("/api/wifi/wds_ap_5g/wds_link").getAsJsonArray("nawds").get(0).getAsJsonObject().get("dev_mac_addr").getAsString());
    }

    /** In STA mode the uplink AP is typed by hand through the AP connection screens. */
    @Test
    public void staUplinkIsPickedByHand() throws Exception {
        // In STA mode the dashboard starts a scan screen for a result, and that screen's manual
        // link starts a form for a result. Each activity is built from the intent its parent
        // started.
        plainDevice(d -> api(d, "/api/wifi/radio/5g").addProperty("opmode", "sta"));
        view(R.id.wifi_ssid_go_sta).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(dash).getNextStartedActivityForResult();
        DeviceDashboard_config_Wireless_APConnection survey = Robolectric.buildActivity(DeviceDashboard_config_Wireless_APConnection.class, scan.intent).setup().get();
        survey.findViewById(R.id.textview_manually).performClick();
        ShadowActivity.IntentForResult manual = shadowOf(survey).getNextStartedActivityForResult();
        DeviceDashboard_config_Wireless_APManualConnect form = Robolectric.buildActivity(DeviceDashboard_config_Wireless_APManualConnect.class, manual.intent).setup().get();
        ((TextView) form.findViewById(R.id.et_ssid)).setText("Uplink");
        form.findViewById(R.id.tv_save).performClick();
        // Results are handed back innermost first: the form's result goes to the survey, whose own
        // result, now holding the SSID, goes to the dashboard.
        shadowOf(survey).receiveResult(manual.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        shadowOf(dash).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(survey).getResultIntent());
        idle(10);
        assertEquals("Uplink", text(R.id.edittext_wifi_ssid_sta));
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertEquals("Uplink", stored("/api/wifi/sta_5g").get("ssid_name").getAsString());
    }

    /**
     * Repeater setup: opmode sta_ap, a sta_ap_5g entry copied from sta_5g, sta_ap added to the
     * supported modes, and the repeater module flag.
     */
    private void repeaterDevice() throws Exception {
        plainDevice(d -> {
            api(d, "/api/wifi/radio/5g").addProperty("opmode", "sta_ap");
            d.getAsJsonObject("api").add("/api/wifi/sta_ap_5g", api(d, "/api/wifi/sta_5g").deepCopy());
            api(d, "/api/sys/dev_capability").getAsJsonArray("support_opmode").add("sta_ap");
            api(d, "/api/sys/dev_capability").addProperty("support_repeater_module", true);
        });
    }

    /** The repeater uplink is typed by hand with a preferred BSSID and saved. */
    @Test
    public void repeaterUplinkIsSaved() throws Exception {
        repeaterDevice();
        view(R.id.wifi_ssid_go_sta).performClick();
        ShadowActivity.IntentForResult open = shadowOf(dash).getNextStartedActivityForResult();
        // In repeater mode the same row opens the single APConnection activity, not the scan and
        // manual pair.
        DeviceDashboard_Wireless_APConnection_Activity screen = Robolectric.buildActivity(DeviceDashboard_Wireless_APConnection_Activity.class, open.intent).setup().get();
        ((TextView) screen.findViewById(R.id.et_ssid)).setText("Hall");
        // The prefer-BSSID switch is turned on before the BSSID is typed, and the stored bssid is
        // checked afterwards.
        screen.findViewById(R.id.switch_prefer_bssid).performClick();
        ((TextView) screen.findViewById(R.id.et_bssid)).setText("02:11:22:33:44:55");
        screen.findViewById(R.id.btn_next).performClick();
        // The screen's own result code and intent are handed to the dashboard as the system would
        // on return.
        shadowOf(dash).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(10);
        // On return the dashboard shows the apply hint alert, which error() reads as the latest
        // platform alert.
        assertEquals(dash.getString(R.string.ApplyHintMessage), error());
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        JsonObject sta = stored("/api/wifi/sta_ap_5g");
        assertEquals("Hall", sta.get("ssid_name").getAsString());
        assertEquals("02:11:22:33:44:55", sta.get("bssid").getAsString());
    }

    /** WEP on the repeater uplink with no default key picked gets the form's own message. */
    @Test
    public void wepUplinkWithoutDefaultKeyIsRefused() throws Exception {
        repeaterDevice();
        view(R.id.wifi_ssid_go_sta).performClick();
        ShadowActivity.IntentForResult open = shadowOf(dash).getNextStartedActivityForResult();
        DeviceDashboard_Wireless_APConnection_Activity screen = Robolectric.buildActivity(DeviceDashboard_Wireless_APConnection_Activity.class, open.intent).setup().get();
        ((TextView) screen.findViewById(R.id.et_ssid)).setText("Hall");
        screen.findViewById(R.id.tv_security_mode).performClick();
        idle(10);
        NumberPicker np = (NumberPicker) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // WEP is chosen by its display label, and no default key is set before Next.
        choose(np, Arrays.asList(np.getDisplayedValues()).indexOf(GsonRules.EncryptType2.WEP.getDisplayTag(screen)));
        screen.findViewById(R.id.btn_next).performClick();
        // The refusal alert is global to ShadowAlertDialog, so error() finds it even though it was
        // raised on the connection screen.
        assertTrue(error(), error().endsWith(String.format(screen.getString(R.string.Is_Invalid), screen.getString(R.string.wep_setting))));
    }

    /** In REGULAR mode the AP chosen from the scan list is filled into the manual form. */
    @Test
    public void regularModeScanFillsTheManualForm() throws Exception {
        repeaterDevice();
        view(R.id.wifi_ssid_go_sta).performClick();
        // The mode extra is replaced with REGULAR_MODE so the screen shows a scan list.
        Intent regular = shadowOf(dash).getNextStartedActivityForResult().intent.putExtra("mode", GsonRules.APConnectionMode.REGULAR_MODE.getTag());
        ActivityController<DeviceDashboard_Wireless_APConnection_Activity> c = Robolectric.buildActivity(DeviceDashboard_Wireless_APConnection_Activity.class, regular).setup();
        RecyclerView list = c.get().findViewById(R.id.recyclerview);
        for (int i = 0; i < 100 && list.getAdapter().getItemCount() == 0; i++) { idle(300); Thread.sleep(100); }
        assertTrue(list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        // The list must be measured and laid out before it has a child view to click; the first
        // row's SSID and BSSID then fill the form.
        list.getChildAt(0).performClick();
        idle(10);
        assertEquals("Lobby", ((TextView) c.get().findViewById(R.id.et_ssid)).getText().toString());
        assertEquals("88:DC:96:74:40:01", ((TextView) c.get().findViewById(R.id.et_bssid)).getText().toString());
        // This controller is local and not the field, so close() would not destroy it; it is torn
        // down here.
        c.pause().stop().destroy();
    }

    /** Band steering opens from AP SSID 1, and its result is sent at save. */
    @Test
    public void bandSteeringIsSentAtSave() throws Exception {
        plainDevice(d -> { });
        view(R.id.layout_band_steering1).performClick();
        ShadowActivity.IntentForResult open = shadowOf(dash).getNextStartedActivityForResult();
        // The band steering screen must be started with the dashboard's own request code for its
        // result to be handled.
        assertEquals(DeviceDashboardActivity.RESULT_CODE_CONFIG_CONFIG_BAND_STEERING, open.requestCode);
        DeviceDashboard_config_Wireless_BandSteering_Activity screen = Robolectric.buildActivity(DeviceDashboard_config_Wireless_BandSteering_Activity.class, open.intent).setup().get();
        // Enables steering and selects band balance, then goes back, which sets the screen's
        // result.
        screen.findViewById(R.id.switch_enable).performClick();
        screen.findViewById(R.id.layout_band_balance).performClick();
        screen.findViewById(R.id.layout_back).performClick();
        // The dashboard only keeps the returned settings; they are written when Save is applied.
        shadowOf(dash).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(10);
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        // device.writes records written paths, so this proves band steering was sent to its own
        // sub-path.
        assertTrue(device.writes.contains("/api/wifi/ap/1/band_steering"));
        JsonObject steering = stored("/api/wifi/ap/1").getAsJsonObject("band_steering");
        assertTrue(steering.get("enable").getAsBoolean());
        assertEquals("band_balance", steering.get("steering_type").getAsString());
    }

    /** Traffic shaping opens from AP SSID 1, and its result is sent at save. */
    @Test
    public void trafficShapingIsSentAtSave() throws Exception {
        plainDevice(d -> { });
        view(R.id.layout_traffic_shaping1).performClick();
        ShadowActivity.IntentForResult open = shadowOf(dash).getNextStartedActivityForResult();
        // As with band steering, the request code must match the dashboard's traffic shaping
        // constant.
        assertEquals(DeviceDashboardActivity.RESULT_CODE_CONFIG_CONFIG_TRAFFIC_SHAPING, open.requestCode);
        DeviceDashboard_config_Wireless_TrafficShaping_Activity screen = Robolectric.buildActivity(DeviceDashboard_config_Wireless_TrafficShaping_Activity.class, open.intent).setup().get();
        screen.findViewById(R.id.switch_enable).performClick();
        ((android.widget.SeekBar) screen.findViewById(R.id.seekbar_download)).setProgress(300);
        screen.findViewById(R.id.checkbox_upload).performClick();
        screen.findViewById(R.id.layout_back).performClick();
        shadowOf(dash).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle(10);
        assertEquals(dash.getString(R.string.AppliedMessage), save());
        assertTrue(device.writes.contains("/api/wifi/ap/1/traffic_shaping"));
        JsonObject shaping = stored("/api/wifi/ap/1").getAsJsonObject("traffic_shaping");
        assertTrue(shaping.get("enable").getAsBoolean());
        assertEquals(300, shaping.get("download_limit").getAsInt());
    }

    /** An empty SSID and a short passphrase are refused with the code's messages. */
    @Test
    public void invalidSsidAndPassphraseAreRefused() throws Exception {
        plainDevice(d -> { });
        // An empty SSID and a five-character passphrase are both reported in the same refusal
        // alert.
        type(R.id.edittext_wifi_ssid1, "");
        pick(R.id.textview_wifi_security1, GsonRules.EncryptType.WPA2_PSK.getDisplayTag(dash, false));
        type(R.id.edittext_wifi_passphrase1, "short");
        apply();
        assertTrue(error(), error().contains(dash.getString(R.string.SSID_Length_Invalid)));
        assertTrue(error(), error().contains(dash.getString(R.string.Password_Length_Invalid)));
        // The stored SSID is still the sample's value, so nothing was written.
        assertEquals("MelbeRel7439BE_1", stored("/api/wifi/ap/1").get("ssid_name").getAsString());
    }

    /** The P2P repeater (WDS STA-AP) config of a radio in another mode comes from wds_sta_ap_*. */
    @Test
    public void p2pRepeaterConfigComesFromWdsStaAp() throws Exception {
        plainDevice(d -> {
            // wds_sta_ap is supported, and a wds_sta_ap_5g entry gets its own SSID, so the test
            // can tell which path fed the field.
            api(d, "/api/sys/dev_capability").getAsJsonArray("support_opmode").add("wds_sta_ap");
            api(d, "/api/sys/dev_capability").addProperty("support_repeater_module", true);
            JsonObject sta = api(d, "/api/wifi/sta_5g").deepCopy();
            sta.addProperty("ssid_name", "P2P-Uplink");
            d.getAsJsonObject("api").add("/api/wifi/wds_sta_ap_5g", sta);
        });
        pick(R.id.textview_opmode_5g, label(GsonRules.OpMode.P2P_STA_AP));
        // Picking the P2P repeater mode fills the STA SSID field from wds_sta_ap_5g, not from
        // sta_5g.
        assertEquals("P2P-Uplink", text(R.id.edittext_wifi_ssid_sta));
    }
}
