package com.Melberel.EnJet;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The dashboard's Config tab (system, network, save and apply, backup and restore) against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DashboardConfigTest extends DashboardBase {

    /** The device's password was already dealt with, so Save goes straight to the writes. */
    private DeviceDashboardActivity config() throws Exception {
        // Seeded before open(), so the dashboard loads the flag with the rest of sys_cfg.
        sysCfg().addProperty("pw_ignore", true);
        DeviceDashboardActivity d = open("3.10.0.2");
        tab(R.id.action_config);
        return d;
    }

    private static JsonObject sysCfg() {
        return device.get("api").getAsJsonObject().getAsJsonObject("/api/sys/sys_info").getAsJsonObject("sys_cfg");
    }

    private static void type(DeviceDashboardActivity d, int id, String text) {
        TextView v = d.findViewById(id);
        // Focus first, then the text, as a user typing into the field would.
        v.requestFocus();
        v.setText(text);
    }

    /** Save, confirm Apply; waits for the applied alert and takes OK when one comes. */
    private static boolean save(DeviceDashboardActivity d) throws Exception {
        d.findViewById(R.id.btn_save).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle(10);
        String applied = d.getString(R.string.AppliedMessage);
        // Polls until the latest alert shows AppliedMessage; if that never happens, as when
        // validation refuses the save, this returns false after about 15 s.
        if (!await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && applied.equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))))
            return false;
        // OK on the applied alert; the rename test then expects the reloading screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(10);
        return true;
    }

    /** The device is renamed: set calls, apply and the reloading screen. */
    @Test
    public void renamedDeviceIsSavedAndApplied() throws Exception {
        DeviceDashboardActivity d = config();
        type(d, R.id.edittext_device_name, "Hall_AP");
        assertTrue(save(d));
        assertEquals("Hall_AP", sysCfg().get("device_name").getAsString());
        assertNotNull(Phone.started(d, ReloadingActivity.class));
    }

    /** Time set by hand with daylight saving. */
    @Test
    public void manualTimeWithDaylightSavingIsSaved() throws Exception {
        DeviceDashboardActivity d = config();
        // Toggling the automatic switch from its loaded state gives mode Manual, as the assertions
        // below expect.
        d.findViewById(R.id.switch_auto_set_date_time).performClick();
        d.findViewById(R.id.switch_daylight_saving).performClick();
        assertTrue(save(d));
        assertEquals("Manual", sysCfg().getAsJsonObject("time").get("mode").getAsString());
        assertTrue(sysCfg().getAsJsonObject("time").getAsJsonObject("daylight_saving").get("enable").getAsBoolean());
    }

    /** LEDs off. */
    @Test
    public void ledIsTurnedOff() throws Exception {
        DeviceDashboardActivity d = config();
        d.findViewById(R.id.switch_led_control).performClick();
        assertTrue(save(d));
        assertFalse(sysCfg().get("led_enable").getAsBoolean());
    }

    /** The device's GPS location shows and an edit is saved. */
    @Test
    public void gpsLocationShowsAndIsSaved() throws Exception {
        DeviceDashboardActivity d = config();
        assertEquals("25.033", ((TextView) d.findViewById(R.id.et_latitude)).getText().toString());
        assertEquals("121.5654", ((TextView) d.findViewById(R.id.et_longitude)).getText().toString());
        type(d, R.id.et_latitude, "24.5");
        assertTrue(save(d));
        JsonObject gps = device.get("/api/mgm/tools/gps").getAsJsonObject().getAsJsonObject("gps_usr_defined");
        assertEquals("24.5", gps.get("latitude").getAsString());
        // The untouched longitude is written back with its loaded value.
        assertEquals("121.5654", gps.get("longitude").getAsString());
    }

    /** With the factory password still set, Save first asks to change it; Ignore is recorded and the save goes on. */
    @Test
    public void saveAsksForThePasswordChangeFirst() throws Exception {
        // No pw_ignore seed here, so Save must first ask about the factory password.
        DeviceDashboardActivity d = open("3.10.0.2");
        tab(R.id.action_config);
        type(d, R.id.edittext_device_name, "Hall_AP");
        d.findViewById(R.id.btn_save).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(BUTTON_POSITIVE).performClick();
        idle(10);
        // After confirming Apply, the first alert is the password change message, not the applied
        // one.
        assertEquals(d.getString(R.string.ChangePasswodMessage), String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(10);
        android.content.Intent in = Phone.started(d, com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_LoginInfo_Activity.class);
        // The login info screen is told this is the first change.
        assertTrue(in.getBooleanExtra("firstChange", false));
        android.app.Activity li = org.robolectric.Robolectric.buildActivity(com.Melberel.EnJet.Dashboard.More.DeviceDashboard_more_LoginInfo_Activity.class, in).setup().get();
        li.findViewById(R.id.btn_ignore).performClick();
        // The login screen's result, after Ignore, is passed to the dashboard by hand.
        org.robolectric.Shadows.shadowOf(d).receiveResult(in, org.robolectric.Shadows.shadowOf(li).getResultCode(), org.robolectric.Shadows.shadowOf(li).getResultIntent());
        String applied = d.getString(R.string.AppliedMessage);
        // The save goes on after Ignore with no second press of Save.
        assertTrue(await(() -> applied.equals(String.valueOf(org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()))));
        assertEquals("Hall_AP", sysCfg().get("device_name").getAsString());
        // Ignore is stored on the device as pw_ignore.
        assertTrue(sysCfg().get("pw_ignore").getAsBoolean());
    }

    /** An invalid name is refused at Save and nothing is written. */
    @Test
    public void invalidNameIsRefusedAtSave() throws Exception {
        DeviceDashboardActivity d = config();
        // "Hall AP" differs from the accepted "Hall_AP" only by the space, so the space is what
        // gets refused.
        type(d, R.id.edittext_device_name, "Hall AP");
        assertFalse(save(d));
        assertEquals("Access_Point", sysCfg().get("device_name").getAsString());
        assertEquals(View.VISIBLE, d.findViewById(R.id.btn_save).getVisibility());
    }

    /** Leaving the config tab with unsaved edits drops them. */
    @Test
    public void leavingTheConfigTabDropsEdits() throws Exception {
        DeviceDashboardActivity d = config();
        type(d, R.id.edittext_device_name, "Hall_AP");
        type(d, R.id.et_latitude, "24.5");
        ((com.google.android.material.bottomnavigation.BottomNavigationView) d.findViewById(R.id.act_bottom)).setSelectedItemId(R.id.action_status);
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
        idle(10);
        // Both fields show their loaded values again.
        assertEquals("Access_Point", ((TextView) d.findViewById(R.id.edittext_device_name)).getText().toString());
        assertEquals("25.033", ((TextView) d.findViewById(R.id.et_latitude)).getText().toString());
        assertEquals(0, DeviceDashboardActivity.getDeviceDashboardMode());
    }

    /** Backs up the configuration under this name through the Backup button; the file written. */
    private static java.io.File backup(DeviceDashboardActivity d, String name) throws Exception {
        d.findViewById(R.id.btn_backup).performClick();
        idle(10);
        android.app.AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
        // Item 0 of the choice list is backup; the next dialog asks for the file name.
        choose.getListView().performItemClick(null, 0, 0);
        idle(10);
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) ask.findViewById(R.id.edit_text)).setText(name);
        ask.getButton(BUTTON_POSITIVE).performClick();
        idle(10);
        java.io.File file = new java.io.File(com.Melberel.EnJet.utility.NVMUtils.getDownloadPath(d) + name + "_model_ENS500-AC.tar.gz");
        // The file is returned only after the done toast, so its length can be checked at once.
        assertTrue(await(() -> "Download backup config done.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        return file;
    }

    private static androidx.recyclerview.widget.RecyclerView rows(android.app.Activity a) {
        androidx.recyclerview.widget.RecyclerView rv = a.findViewById(R.id.recyclerview);
        // Measured and laid out on each call, so rows added since the last call exist as children.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 800);
        return rv;
    }

    /** The configuration is backed up to a file on the phone. */
    @Test
    public void configurationIsBackedUpToAFile() throws Exception {
        DeviceDashboardActivity d = config();
        java.io.File file = backup(d, "office");
        assertTrue(file.length() > 0);
    }

    /** A backup is restored onto a same-model device, then deleted from the list. */
    @Test
    public void backupIsRestoredOntoAnotherDeviceAndDeleted() throws Exception {
        device.DeviceStandIn other = new device.DeviceStandIn("127.0.0.72", port, freePort(), 8002);
        other.start();
        try {
            // The source device is renamed before backup so the restore shows up as the second
            // device's name changing.
            sysCfg().addProperty("device_name", "Lab_AP");
            DeviceDashboardActivity d = config();
            java.io.File file = backup(d, "lab");
            d.findViewById(R.id.btn_backup).performClick();
            idle(10);
            // Item 1 of the backup dialog opens the list of saved backup profiles.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
            idle(10);
            android.app.Activity profiles = org.robolectric.Robolectric.buildActivity(
                    com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_BackupProfile_Activity.class,
                    Phone.started(d, com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_BackupProfile_Activity.class)).setup().get();
            // Row 0 is the "lab" backup just made.
            rows(profiles).getChildAt(0).performClick();
            android.app.Activity restore = org.robolectric.Robolectric.buildActivity(
                    com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Restore_Activity.class,
                    Phone.started(profiles, com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Restore_Activity.class)).setup().get();
            idle(100);
            // Announcing the second device is what puts it in the restore screen's target list.
            Phone.announce("Hall-AP", "88:DC:96:74:39:C0", "ENS500-AC", "3.10.0.2", "127.0.0.72", port);
            assertTrue(await(() -> rows(restore).getChildCount() > 0));
            rows(restore).getChildAt(0).performClick();
            restore.findViewById(R.id.btn_restore).performClick();
            // The restore screen finishing marks the restore as done.
            assertTrue(await(restore::isFinishing));
            assertEquals("Lab_AP", other.get("/api/sys/sys_info").getAsJsonObject().getAsJsonObject("sys_cfg").get("device_name").getAsString());

            // A long click on the profile, then the positive button, deletes the backup file.
            rows(profiles).getChildAt(0).performLongClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
            idle(10);
            assertFalse(file.exists());
        } finally {
            // Stopped even when an assertion fails, so its host and port are freed.
            other.stop();
        }
    }

    /** Static IP; a gateway outside the subnet is refused, a valid one saved. */
    @Test
    public void staticEthernetIsValidatedAndSaved() throws Exception {
        DeviceDashboardActivity d = config();
        d.findViewById(R.id.textview_network_management).performClick();
        android.content.Intent in = Phone.started(d, com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Network_Management.class);
        android.app.Activity m = org.robolectric.Robolectric.buildActivity(
                com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Network_Management.class, in).setup().get();
        m.findViewById(R.id.layout_static).performClick();
        ((TextView) m.findViewById(R.id.edittext_ip_address)).setText("127.0.0.9");
        ((TextView) m.findViewById(R.id.edittext_subnet_mask)).setText("255.0.0.0");
        ((TextView) m.findViewById(R.id.edittext_gateway)).setText("10.0.0.1");
        m.findViewById(R.id.textview_save).performClick();
        assertFalse(m.isFinishing());
        ((TextView) m.findViewById(R.id.edittext_gateway)).setText("127.0.0.1");
        m.findViewById(R.id.textview_save).performClick();
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(m).getResultCode());
        // The screen's result is handed to the dashboard, which writes it only at the following
        // Save.
        org.robolectric.Shadows.shadowOf(d).receiveResult(in, android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(m).getResultIntent());
        assertTrue(save(d));
        JsonObject eth = device.get("/api/net/ethernet").getAsJsonObject();
        assertFalse("DHCP".equals(eth.get("mode").getAsString()));
        assertEquals("127.0.0.9", eth.getAsJsonObject("ipv4").get("ip").getAsString());
    }

    /** Spanning tree turned on with a new priority. */
    @Test
    public void spanningTreeIsSaved() throws Exception {
        device.get("/api/wifi/radio/5g").getAsJsonObject().addProperty("enjet_enable", false);
        DeviceDashboardActivity d = config();
        d.findViewById(R.id.textview_spanning_tree).performClick();
        android.content.Intent in = Phone.started(d, com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Network_SpanningTree.class);
        android.app.Activity st = org.robolectric.Robolectric.buildActivity(
                com.Melberel.EnJet.Dashboard.Configurations.DeviceDashboard_config_Network_SpanningTree.class, in).setup().get();
        // Toggles spanning tree on; the enable assertion below expects it true.
        st.findViewById(R.id.switch_status).performClick();
        ((TextView) st.findViewById(R.id.edittext_priority)).setText("4096");
        st.findViewById(R.id.textview_save).performClick();
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(st).getResultCode());
        org.robolectric.Shadows.shadowOf(d).receiveResult(in, android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(st).getResultIntent());
        assertTrue(save(d));
        JsonObject stp = device.get("/api/net/spanning_tree").getAsJsonObject();
        assertTrue(stp.get("enable").getAsBoolean());
        assertEquals(4096, stp.get("priority").getAsInt());
    }
}
