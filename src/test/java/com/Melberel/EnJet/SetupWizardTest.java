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
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.RegularWizard.DeviceWizardActivity;
import com.Melberel.EnJet.RegularWizard.WizardConnectionFragment;
import com.Melberel.EnJet.RegularWizard.WizardLoginFragment;
import com.Melberel.EnJet.RegularWizard.WizardPowerUpFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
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
    private static final String HOST = "127.0.0.101", MAC = "88:DC:97:00:00:01";
    private static DeviceStandIn device;
    private static JsonObject data;
    private static int[] ports = new int[3];
    private ActivityController<DeviceWizardActivity> controller;

    /** The sample device with the given radios and the paths the wizard writes for them. */
    private static DeviceStandIn standIn(String host, String... radios) throws Exception {
        data = JsonParser.parseReader(new InputStreamReader(DeviceStandIn.class.getResourceAsStream("/sample-device.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject api = data.getAsJsonObject("api");
        JsonArray support = new JsonArray();
        for (String r : radios)
            support.add(r);
        JsonObject cap = api.getAsJsonObject("/api/sys/dev_capability");
        cap.add("support_radio", support);
        cap.addProperty("tx_power_min", 8);
        cap.addProperty("tx_power_max", 26);
        String[][] copies = {{"radio/24g", "radio/5g"}, {"sta_24g", "sta_5g"}, {"wds_sta_24g", "sta_5g"}, {"sta_ap_24g", "sta_5g"},
                {"sta_ap_5g", "sta_5g"}, {"wds_ap_24g/1", "wds_ap_5g/1"}, {"wds_ap_24g/wds_link", "wds_ap_5g/wds_link"}};
        for (String[] c : copies)
            api.add("/api/wifi/" + c[0], api.get("/api/wifi/" + c[1]).deepCopy());
        DeviceStandIn d = new DeviceStandIn(host, ports[0], ports[1], ports[2],
                new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.UTF_8)));
        d.start();
        return d;
    }

    @BeforeClass
    public static void startDevice() throws Exception {
        for (int i = 0; i < 3; i++)
            try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) { ports[i] = s.getLocalPort(); }
        device = standIn(HOST, "2_4G", "5G");
        System.setProperty("enjet.host.port", String.valueOf(ports[0]));
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
        System.clearProperty("enjet.host.port");
    }

    @Before
    public void noSavedDevices() {
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance(Phone.app());
        for (BonjourDeviceInfo saved : db.getAllData())
            db.deleteData(saved.macAddress);
        Phone.wifi("Office", true);
        HttpConnector.init(Phone.app()); // as the device list does before it opens the wizard
    }

    @After
    public void closeWizard() {
        if (controller != null && !controller.get().isDestroyed())
            controller.pause().stop().destroy();
        HttpConnector.releaseInstance(HttpConnector.getInstance(MAC, false));
        BonjourWatcher.BonjourDBHelper db = BonjourWatcher.BonjourDBHelper.getInstance();
        if (db != null)
            db.release();
    }

    private DeviceWizardActivity open() {
        controller = Robolectric.buildActivity(DeviceWizardActivity.class, new Intent().putExtra("isDefaultWizard", false)).setup();
        return controller.get();
    }

    private static Fragment page(DeviceWizardActivity w) {
        return w.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View view(DeviceWizardActivity w, int id) {
        return page(w).getView().findViewById(id);
    }

    private static void click(DeviceWizardActivity w, int id) {
        view(w, id).performClick();
        idle(10);
    }

    private static boolean await(BooleanSupplier done) throws InterruptedException {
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
        click(w, R.id.btn_next);
        assertTrue(page(w) instanceof WizardPowerUpFragment);
        click(w, R.id.btn_next);
        assertTrue(page(w) instanceof WizardConnectionFragment);
        idle(10);
        Phone.announce("Lab-AP", MAC, model, version, HOST, ports[0], txt);
        idle(1100);
        assertFalse(view(w, R.id.btn_next).isEnabled());
        Phone.join("ENMGMT_Lab");
        assertTrue(view(w, R.id.btn_next).isEnabled());
        return w;
    }

    /** Job 1: power-up, join the device's Wi-Fi, auto-detect; a wrong login asks, the right one leads on. */
    @Test
    public void job1_findsTheJoinedDeviceAndLogsIn() throws Exception {
        NVMUtils.setDefaultProfile(Phone.app(), "admin", "wrong");
        DeviceWizardActivity w = toConnection("AP500", "3.5.0.8");
        click(w, R.id.btn_next);
        assertTrue(await(() -> w.getSupportFragmentManager().findFragmentByTag("asklogin") != null));
        AlertDialog dialog = (AlertDialog) ((DialogFragment) w.getSupportFragmentManager().findFragmentByTag("asklogin")).getDialog();
        ((TextView) dialog.findViewById(R.id.et_username)).setText("admin");
        ((TextView) dialog.findViewById(R.id.et_password)).setText("admin");
        dialog.findViewById(R.id.bt_submit).performClick();
        assertTrue(await(() -> page(w) instanceof WizardLoginFragment));
        assertEquals("admin", BonjourWatcher.BonjourDBHelper.getInstance(w).queryDeviceInfo(MAC).password);
        NVMUtils.setDefaultProfile(Phone.app(), "admin", "admin");
    }
}
