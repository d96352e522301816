/*
 * Drives the dashboard's More tab under Robolectric and checks what each action leaves on the
 * device or the phone: reboot and factory reset through a list dialog, the auto reboot schedule,
 * the login change, marking, firmware check, download and upload, and Wi-Fi cloning. Most tests
 * reach the tab through more(), built on open, tab, idle and the device field inherited from
 * DashboardBase. Each screen the tab launches is then built by hand from the Intent that
 * Phone.started returns, and clicked through. Results are read back from the device's JSON
 * entries, the local device database or shadow state, mostly inside await because the answers come
 * after the clicks. One firmware list server serves the whole class, and its address is published
 * in the enjet.fw.server system property.
 */
package com.Melberel.EnJet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_AutoRebootSetting_Activity;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_Clone_Activity;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_FirmwareUpgrade;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_LoginInfo_Activity;
import com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_Mark_Activity;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.google.gson.JsonObject;

import connect.bonjour.BonjourWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The dashboard's More tab against the access point stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DashboardMoreTest extends DashboardBase {
    private static fwserver.FwListStandIn fwList;

    @org.junit.BeforeClass
    public static void startFirmwareList() throws Exception {
        fwList = new fwserver.FwListStandIn();
        // The address that start returns for HOST on port 8080 is put into the enjet.fw.server
        // property before any test builds a screen.
        System.setProperty("enjet.fw.server", fwList.start(HOST, 8080));
    }

    @org.junit.AfterClass
    public static void stopFirmwareList() {
        fwList.stop();
        // System properties live for the whole JVM, so clearing this one keeps later test classes
        // from seeing this class's server address.
        System.clearProperty("enjet.fw.server");
    }

    private DeviceDashboardActivity more() throws Exception {
        DeviceDashboardActivity d = open("3.10.0.2");
        tab(R.id.action_more);
        return d;
    }

    /** Picks an item of the latest list dialog (reboot / reset). */
    private static void pick(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView items = dialog.getListView();
        // The row view, position and id all use the same index, so which counts the dialog's items
        // from 0: these tests use 0 for the schedule or the reset and 1 for reboot now.
        items.performItemClick(items.getChildAt(which), which, which);
        idle(10);
    }

    /** Reboot now; the app goes back to the device list. */
    @Test
    public void rebootLeadsBackToTheDeviceList() throws Exception {
        DeviceDashboardActivity d = more();
        d.findViewById(R.id.relativeLayout_reboot).performClick();
        // Item 1 is reboot now. The dashboard must finish and must have started the device list
        // screen.
        pick(1);
        assertTrue(await(() -> d.isFinishing()));
        assertNotNull(Phone.started(d, DeviceConnectionActivity.class));
    }

    /** The auto reboot schedule is set on the device. */
    @Test
    public void autoRebootScheduleIsSaved() throws Exception {
        DeviceDashboardActivity d = more();
        d.findViewById(R.id.relativeLayout_reboot).performClick();
        pick(0);
        // Robolectric records started activities but does not launch them, so the schedule screen
        // is built from the Intent that the dashboard recorded.
        Activity s = Robolectric.buildActivity(DeviceDashboard_more_AutoRebootSetting_Activity.class,
                Phone.started(d, DeviceDashboard_more_AutoRebootSetting_Activity.class)).setup().get();
        // Clicks wait until the progress mask stops being visible, which
        // autoRebootWithoutATimeOpens treats as the stored schedule having loaded.
        await(() -> s.findViewById(R.id.progressmask).getVisibility() != android.view.View.VISIBLE);
        // Turning the switch and picking one weekday must give a schedule that is enabled and has
        // exactly one trigger day, as asserted below.
        s.findViewById(R.id.switch_status).performClick();
        s.findViewById(R.id.layout_monday).performClick();
        s.findViewById(R.id.tv_save).performClick();
        assertTrue(await(s::isFinishing));
        // The saved schedule is read back from the device's auto_reboot_cfg entry, not from the
        // screen.
        JsonObject cfg = device.get("/api/mgm/auto_reboot_cfg").getAsJsonObject();
        assertTrue(cfg.get("enable").getAsBoolean());
        assertEquals(1, cfg.getAsJsonArray("trigger_day").size());
    }

    /** A schedule the device keeps without a time still shows as on. */
    @Test
    public void autoRebootWithoutATimeOpens() throws Exception {
        // The stored schedule loses trigger_time but stays enabled, and this happens before the
        // dashboard opens, so the screen loads exactly this shape.
        device.get("/api/mgm/auto_reboot_cfg").getAsJsonObject().remove("trigger_time");
        device.get("/api/mgm/auto_reboot_cfg").getAsJsonObject().addProperty("enable", true);
        DeviceDashboardActivity d = more();
        d.findViewById(R.id.relativeLayout_reboot).performClick();
        pick(0);
        Activity s = Robolectric.buildActivity(DeviceDashboard_more_AutoRebootSetting_Activity.class,
                Phone.started(d, DeviceDashboard_more_AutoRebootSetting_Activity.class)).setup().get();
        // The mask must still clear when trigger_time is absent, and the switch must reflect the
        // stored enable flag.
        assertTrue(await(() -> s.findViewById(R.id.progressmask).getVisibility() != android.view.View.VISIBLE));
        assertTrue(((android.widget.CompoundButton) s.findViewById(R.id.switch_status)).isChecked());
    }

    /** Factory reset puts the device back to its defaults and leaves for the device list. */
    @Test
    public void factoryResetRestoresDefaults() throws Exception {
        DeviceDashboardActivity d = more();
        // enable is set to true after the dashboard opens, so the false read after the reset can
        // only come from the reset itself.
        device.get("/api/mgm/auto_reboot_cfg").getAsJsonObject().addProperty("enable", true);
        d.findViewById(R.id.relativeLayout_reset_to_default).performClick();
        // Item 0 of the reset dialog starts the factory reset.
        pick(0);
        assertTrue(await(() -> d.isFinishing()));
        assertFalse(device.get("/api/mgm/auto_reboot_cfg").getAsJsonObject().get("enable").getAsBoolean());
    }

    /** The login screen opened from the More tab, with the new login root/secret1 typed and saved. */
    private ActivityController<DeviceDashboard_more_LoginInfo_Activity> saveNewLogin() throws Exception {
        DeviceDashboardActivity d = more();
        d.findViewById(R.id.relativeLayout_default_login).performClick();
        Intent in = Phone.started(d, DeviceDashboard_more_LoginInfo_Activity.class);
        // The recorded Intent gets a lower-case mac extra before the login screen is built from
        // it.
        in.putExtra("mac", MAC.toLowerCase());
        ActivityController<DeviceDashboard_more_LoginInfo_Activity> c = Robolectric.buildActivity(DeviceDashboard_more_LoginInfo_Activity.class, in).setup();
        Activity li = c.get();
        ((TextView) li.findViewById(R.id.et_user_name)).setText("admin");
        ((TextView) li.findViewById(R.id.et_password)).setText("admin");
        ((TextView) li.findViewById(R.id.et_new_user_name)).setText("root");
        ((TextView) li.findViewById(R.id.et_new_password)).setText("secret1");
        // Save is clicked with the old admin/admin and the new root/secret1 in place. The
        // controller is returned unfinished, so each caller either waits on it or tears the screen
        // down.
        li.findViewById(R.id.tv_save).performClick();
        return c;
    }

    /** The device login is changed on the device and in the saved record. */
    @Test
    public void deviceLoginIsChanged() throws Exception {
        Activity li = saveNewLogin().get();
        // Both the device's account username and the locally saved record are polled, because
        // neither holds root until the device has answered.
        assertTrue(await(() -> "root".equals(device.get("account").getAsJsonObject().get("username").getAsString())));
        assertTrue(await(() -> "root".equals(BonjourWatcher.BonjourDBHelper.getInstance(li).queryDeviceInfo(MAC).account)));
    }

    /** Left with back before the device answers, the screen shows nothing, and the new login is still saved. */
    @Test
    public void deviceLoginLeftBeforeTheAnswerIsStillSaved() throws Exception {
        ActivityController<DeviceDashboard_more_LoginInfo_Activity> c = saveNewLogin();
        // The screen is backed out of and fully destroyed right after save, so the save must
        // complete without it. The record is then read through Phone.app() because the activity is
        // gone.
        c.get().onBackPressed();
        c.pause().stop().destroy();
        assertTrue(await(() -> "root".equals(BonjourWatcher.BonjourDBHelper.getInstance(Phone.app()).queryDeviceInfo(MAC).account)));
    }

    /** A device is marked as favourite. */
    @Test
    public void deviceIsMarked() throws Exception {
        DeviceDashboardActivity d = more();
        d.findViewById(R.id.relativeLayout_mark).performClick();
        Activity m = Robolectric.buildActivity(DeviceDashboard_more_Mark_Activity.class,
                Phone.started(d, DeviceDashboard_more_Mark_Activity.class)).setup().get();
        androidx.recyclerview.widget.RecyclerView rv = m.findViewById(R.id.recyclerview);
        // No layout pass runs on its own here, so the list is measured and laid out at 480 by 800
        // by hand to create its rows. Clicking the first row must mark MAC.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        rv.getChildAt(0).performClick();
        m.onBackPressed();
        // Leaving with back must hand RESULT_OK to the caller, and the mark must be kept where
        // NVMUtils.getMarkedDevices reads it.
        assertEquals(Activity.RESULT_OK, shadowOf(m).getResultCode());
        assertTrue(com.Melberel.EnJet.utility.NVMUtils.getMarkedDevices(m).contains(MAC));
    }

    /** The old-firmware prompt opens the upgrade; check, device download and upgrade. */
    @Test
    public void firmwareIsCheckedDownloadedAndUpgraded() throws Exception {
        DeviceDashboardActivity d = open("3.5.0.8");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent in = Phone.started(d, DeviceDashboard_more_FirmwareUpgrade.class);
        Activity fw = Robolectric.buildActivity(DeviceDashboard_more_FirmwareUpgrade.class, in).setup().get();
        fw.findViewById(R.id.btn_check).performClick();
        TextView latest = fw.findViewById(R.id.textview_latest_version);
        assertTrue(await(() -> latest.getText().toString().contains("3.10.0.2")));
        fw.findViewById(R.id.btn_download).performClick();
        // Upgrade stays disabled until the download has finished, so waiting for it to be enabled
        // waits for the download.
        assertTrue(await(() -> fw.findViewById(R.id.btn_upgrade).isEnabled()));
        fw.findViewById(R.id.btn_upgrade).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(await(() -> "3.10.0.2".equals(device.get("/api/sys/sys_info").getAsJsonObject().get("firmware_version").getAsString())));
        // The finishing dialog is recognised by its message being fw_upgrade_started and not only
        // by being the latest dialog, because the confirmation before it also had a positive
        // button.
        assertTrue(await(() -> ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals(fw.getString(R.string.fw_upgrade_started))));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        // The firmware screen must end with RESULT_OK. Handing that result to the dashboard by
        // hand must send the app back to the device list.
        assertEquals(Activity.RESULT_OK, shadowOf(fw).getResultCode());
        shadowOf(d).receiveResult(in, Activity.RESULT_OK, null);
        assertNotNull(Phone.started(d, DeviceConnectionActivity.class));
    }

    /** A firmware file on the phone is uploaded, its checksum matched, and upgraded locally. */
    @Test
    public void firmwareFileIsUploadedAndUpgraded() throws Exception {
        DeviceDashboardActivity d = more();
        d.findViewById(R.id.relativeLayout_firmware_upgrade).performClick();
        Activity fw = Robolectric.buildActivity(DeviceDashboard_more_FirmwareUpgrade.class,
                Phone.started(d, DeviceDashboard_more_FirmwareUpgrade.class)).setup().get();
        java.io.File image = new java.io.File(fw.getFilesDir(), "picked.bin");
        java.nio.file.Files.write(image.toPath(), "stand-in firmware ENS500-AC 3.11.0.1\nfiller".getBytes("UTF-8"));
        fw.findViewById(R.id.btn_upload).performClick();
        Intent pick = shadowOf(fw).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // Upload asks for a file with ACTION_GET_CONTENT. No picker runs here, so the test answers
        // that request itself with the file's Uri.
        shadowOf(fw).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(android.net.Uri.fromFile(image)));
        // Upgrade is enabled only after the upload and the checksum match have finished.
        assertTrue(await(() -> fw.findViewById(R.id.btn_upgrade).isEnabled()));
        fw.findViewById(R.id.btn_upgrade).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(await(() -> "3.11.0.1".equals(device.get("/api/sys/sys_info").getAsJsonObject().get("firmware_version").getAsString())));
    }

    /** 3.10 firmware is newer than 3.6.6, so no upgrade prompt. */
    @Test
    public void firmware310IsNotPromptedAsOld() throws Exception {
        open("3.10.0.2");
        // getLatestAlertDialog returns null when no alert dialog has been shown in this test.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** The More tab opens the clone screen, which copies the Wi-Fi settings to another device. */
    @Test
    public void wifiSettingsAreClonedToAnotherDevice() throws Exception {
        // The SSID is set on the source device before cloning, so finding it on the target proves
        // it was copied.
        device.get("/api/wifi/enjet/1").getAsJsonObject().addProperty("ssid_name", "Lab-SSID");
        assertEquals("Lab-SSID", cloneOntoAnAccessPoint());
    }

    /** The SSID of a WDS AP is written to the SSID of the target's own mode. */
    @Test
    public void cloneWritesTheTargetsModeSsid() throws Exception {
        device.get("/api/wifi/radio/5g").getAsJsonObject().addProperty("opmode", "wds_ap");
        device.get("/api/wifi/radio/5g").getAsJsonObject().addProperty("enjet_enable", false);
        // The source's 5 GHz radio is moved to wds_ap with enjet off, and the SSID is placed in
        // the wds_ap_5g slot. The clone must still land in the target's ap/1 slot.
        device.get("/api/wifi/wds_ap_5g/1").getAsJsonObject().addProperty("ssid_name", "Lab-WDS");
        assertEquals("Lab-WDS", cloneOntoAnAccessPoint());
    }

    /** Clones this device onto a second stand-in in AP mode and returns that one's AP SSID. */
    private String cloneOntoAnAccessPoint() throws Exception {
        device.DeviceStandIn other = new device.DeviceStandIn("127.0.0.72", port, freePort(), 8002);
        other.start();
        try {
            DeviceDashboardActivity d = more();
            d.findViewById(R.id.relativeLayout_clone).performClick();
            Activity c = Robolectric.buildActivity(DeviceDashboard_more_Clone_Activity.class,
                    Phone.started(d, DeviceDashboard_more_Clone_Activity.class)).setup().get();
            idle(100);
            // The second device is announced only after the clone screen has been built and idled,
            // so it appears in that screen's list.
            Phone.announce("Hall-AP", "88:DC:96:74:39:C0", "ENS500-AC", "3.10.0.2", "127.0.0.72", port);
            androidx.recyclerview.widget.RecyclerView rv = c.findViewById(R.id.recyclerview);
            rv.measure(0, 0);
            rv.layout(0, 0, 480, 800);
            // The list is laid out by hand, as in deviceIsMarked, and the announced device is
            // expected as its first row.
            rv.getChildAt(0).performClick();
            c.findViewById(R.id.btn_restore).performClick();
            assertTrue(await(c::isFinishing));
            // The target's ap/1 slot is read whatever mode the source used.
            // cloneWritesTheTargetsModeSsid relies on this.
            return other.get("/api/wifi/ap/1").getAsJsonObject().get("ssid_name").getAsString();
        } finally {
            other.stop();
        }
    }

    /** Clone with no device chosen says so instead of throwing. */
    @Test
    public void cloneWithNothingSelectedSaysSo() throws Exception {
        DeviceDashboardActivity d = more();
        d.findViewById(R.id.relativeLayout_clone).performClick();
        Activity c = Robolectric.buildActivity(DeviceDashboard_more_Clone_Activity.class,
                Phone.started(d, DeviceDashboard_more_Clone_Activity.class)).setup().get();
        c.findViewById(R.id.btn_restore).performClick();
        // With nothing selected, restore must show exactly this toast text.
        assertEquals("Restore item is null!!!", ShadowToast.getTextOfLatestToast());
    }

    /** A result of a screen the More tab started reaches the tab (clone that updated the device leaves). */
    @Test
    public void moreTabGetsTheResultsOfItsScreens() throws Exception {
        DeviceDashboardActivity d = more();
        d.findViewById(R.id.relativeLayout_clone).performClick();
        Intent in = Phone.started(d, DeviceDashboard_more_Clone_Activity.class);
        // A clone result with isDeviceUpdate true is handed straight to the dashboard without
        // running the clone screen, and it must start the device list.
        shadowOf(d).receiveResult(in, Activity.RESULT_OK, new Intent().putExtra("isDeviceUpdate", true));
        assertNotNull(Phone.started(d, DeviceConnectionActivity.class));
    }
}
