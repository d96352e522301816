/*
 * Drives the start-up, Wi-Fi check, help, About and reloading activities one at a time under
 * Robolectric. Phone sets the Wi-Fi state, and Phone.idle advances the main looper's virtual
 * clock. Each test builds an activity, clicks views or feeds back permission and activity results
 * by hand, and then checks the intents the activity started, through Phone.started or the shadow's
 * queue of started activities. Request code 103 and the status extras 0 and 3 are fixed values
 * that the tests assert.
 */
package com.Melberel.EnJet;

import static com.Melberel.EnJet.Phone.idle;
import static com.Melberel.EnJet.Phone.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.TextView;

import com.Melberel.EnJet.About.AboutInformation;
import com.Melberel.EnJet.About.AboutQuickGuide;
import com.Melberel.EnJet.About.AboutXml;
import com.Melberel.EnJet.About.QuickGide_ItemsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pub.devrel.easypermissions.AppSettingsDialog;

/**
 * Start, Wi-Fi check, About screens and the reloading page, each run through its screens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreensTest {

    /** Splash, the update check fails on this host and the app goes on to the Wi-Fi check, then the device list. */
    @Test
    public void startLeadsFromSplashToTheDeviceList() {
        Phone.wifi("Lab", true);
        WelcomePageActivity welcome = Robolectric.buildActivity(WelcomePageActivity.class).setup().get();
        // 3600 ms of virtual time lets the splash's delayed step run before the started intents
        // are read.
        idle(3600);
        Intent check = started(welcome, WirelessConnectionCheckActivity.class);
        assertNotNull(check);
        assertTrue(welcome.isFinishing());

        // Building the check from the exact intent the splash started carries over any extras that
        // intent holds.
        WirelessConnectionCheckActivity wcc = Robolectric.buildActivity(WirelessConnectionCheckActivity.class, check).setup().get();
        Intent list = started(wcc, DeviceConnectionActivity.class);
        // With Wi-Fi connected to "Lab", the list intent carries that SSID and status 0.
        assertEquals("Lab", list.getStringExtra("ssid"));
        assertEquals(0, list.getIntExtra("status", -1));
    }

    /** Location permission is asked; granting and refusing both lead on to the device list, once. */
    @Test
    public void locationPermissionGrantedOrRefusedLeadsOn() {
        Phone.wifi("Lab", false);
        String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        WirelessConnectionCheckActivity granted = Robolectric.buildActivity(WirelessConnectionCheckActivity.class).setup().get();
        // While Wi-Fi is off, creating the check requests location permission with code 103. The
        // test replays the system's answer by calling onRequestPermissionsResult directly.
        assertEquals(103, shadowOf(granted).getLastRequestedPermission().requestCode);
        // Granting in the shadow application first keeps later permission checks consistent with
        // the results array passed in.
        shadowOf(Phone.app()).grantPermissions(perms);
        granted.onRequestPermissionsResult(103, perms, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(0, started(granted, DeviceConnectionActivity.class).getIntExtra("status", -1));
        // Read with the line above, a second lookup that finds nothing shows that the grant opened
        // the list once.
        assertNull(started(granted, DeviceConnectionActivity.class));

        // The application is shared by both halves of the test, so the permissions are denied
        // explicitly before the refused run. Status 3 marks the refused case.
        shadowOf(Phone.app()).denyPermissions(perms);
        WirelessConnectionCheckActivity refused = Robolectric.buildActivity(WirelessConnectionCheckActivity.class).setup().get();
        refused.onRequestPermissionsResult(103, perms, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(3, started(refused, DeviceConnectionActivity.class).getIntExtra("status", -1));
        assertNull(started(refused, DeviceConnectionActivity.class));
    }

    /** Back from the app settings with the permission, the device list opens once. */
    @Test
    public void returnFromAppSettingsOpensTheListOnce() {
        Phone.wifi("Lab", true);
        // Only create() runs, so the activity is never resumed before the settings result is
        // delivered.
        ActivityController<WirelessConnectionCheckActivity> c = Robolectric.buildActivity(WirelessConnectionCheckActivity.class).create();
        WirelessConnectionCheckActivity wcc = c.get();
        shadowOf(wcc).callOnActivityResult(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE, 0, null);
        int opened = 0;
        Intent i;
        // Drains the whole started-activity queue and counts only intents whose component is
        // DeviceConnectionActivity. Intents that have no component are skipped.
        while ((i = shadowOf(wcc).getNextStartedActivity()) != null)
            if (i.getComponent() != null && i.getComponent().getClassName().equals(DeviceConnectionActivity.class.getName()))
                opened++;
        assertEquals(1, opened);
    }

    /** The quick guide opens a topic page, and back returns to the topic list. */
    @Test
    public void quickGuideOpensATopicAndGoesBack() {
        AboutQuickGuide guide = Robolectric.buildActivity(AboutQuickGuide.class).setup().get();
        guide.findViewById(R.id.layout_discover).performClick();
        assertTrue(guide.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QuickGide_ItemsFragment);
        guide.findViewById(R.id.layout_back).performClick();
        // The back click can leave a fragment transaction pending; executing it first puts the
        // topic list back before layout_discover is looked up.
        guide.getSupportFragmentManager().executePendingTransactions();
        assertNotNull(guide.findViewById(R.id.layout_discover));
    }

    /** The EULA page loads its asset; the FAQ page is the template filled with the FAQ texts. */
    @Test
    public void eulaAndFaqPagesLoad() {
        AboutXml eula = Robolectric.buildActivity(AboutXml.class, new Intent().putExtra("type", 0)).setup().get();
        // Extra type 0 selects the EULA, which loads a bundled asset by URL.
        assertEquals("file:///android_asset/raw/eula.html", shadowOf((android.webkit.WebView) eula.findViewById(R.id.webview)).getLastLoadedUrl());

        AboutXml faq = Robolectric.buildActivity(AboutXml.class, new Intent().putExtra("type", 1)).setup().get();
        assertEquals(faq.getString(R.string.FAQ), ((TextView) faq.findViewById(R.id.textview_title)).getText().toString());
        // For type 1 the page is loaded as an HTML string, not a URL. The check on "$REPLACE_"
        // shows that every template marker was filled in.
        String html = shadowOf((android.webkit.WebView) faq.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(html.contains(faq.getString(R.string.FAQ_Q1)));
        assertTrue(!html.contains("$REPLACE_"));
    }

    /** The About page shows the app version. */
    @Test
    public void aboutShowsTheVersion() {
        AboutInformation about = Robolectric.buildActivity(AboutInformation.class).setup().get();
        assertEquals("v1.18.2305090", ((TextView) about.findViewById(R.id.version)).getText().toString());
    }

    /** The reloading page counts down 90 s and returns to the device list. */
    @Test
    public void reloadingCountsDownAndReturnsToTheList() {
        ReloadingActivity reload = Robolectric.buildActivity(ReloadingActivity.class).setup().get();
        // After 45 s of the 90 s countdown the label should read about half, and three nearby
        // values are accepted.
        idle(45_000);
        String half = ((TextView) reload.findViewById(R.id.time)).getText().toString();
        assertTrue(half, half.equals("48%") || half.equals("50%") || half.equals("51%"));
        // 45 s plus 47 s makes 92 s, past the 90 s countdown. By then the label reads 100%, the
        // device list has been started and the page is finishing.
        idle(47_000);
        assertEquals("100%", ((TextView) reload.findViewById(R.id.time)).getText().toString());
        assertNotNull(started(reload, DeviceConnectionActivity.class));
        assertTrue(reload.isFinishing());
    }

    /** The no-Wi-Fi help opens the Wi-Fi settings and, on return, checks the connection again. */
    @Test
    public void noWifiHelpOpensSettingsAndChecksAgain() {
        // Status 1 selects the Wi-Fi-not-enabled text.
        AutoSearchWifi_NoWifi help = Robolectric.buildActivity(AutoSearchWifi_NoWifi.class, new Intent().putExtra("status", 1)).setup().get();
        assertEquals(help.getString(R.string.wireless_connection_wifi_not_enable), ((TextView) help.findViewById(R.id.textview_wifi)).getText().toString());
        help.findViewById(R.id.btn_wifi_setting).performClick();
        // The Wi-Fi settings screen is started for a result. Feeding that intent back with result
        // code 0 takes the return path, which starts a fresh Wi-Fi check.
        Intent settings = shadowOf(help).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        shadowOf(help).receiveResult(settings, 0, null);
        assertNotNull(started(help, WirelessConnectionCheckActivity.class));

        // The searching page, opened with isErp true, reaches the same settings-and-recheck route
        // through its own row.
        AutoSearchWifi_Searching guide = Robolectric.buildActivity(AutoSearchWifi_Searching.class, new Intent().putExtra("isErp", true)).setup().get();
        guide.findViewById(R.id.layout_wifi_setting).performClick();
        shadowOf(guide).receiveResult(shadowOf(guide).getNextStartedActivityForResult().intent, 0, null);
        assertNotNull(started(guide, WirelessConnectionCheckActivity.class));
    }

    /** With location services off the app asks; declining still leads on to the list. */
    @Test
    public void locationOffIsAskedAndDecliningLeadsOn() {
        Phone.wifi("Lab", true);
        // Location is turned off in the shadow LocationManager before the activity is built, so
        // its check shows the GPS rationale dialog.
        shadowOf((android.location.LocationManager) Phone.app().getSystemService(android.content.Context.LOCATION_SERVICE)).setLocationEnabled(false);
        WirelessConnectionCheckActivity wcc = Robolectric.buildActivity(WirelessConnectionCheckActivity.class).setup().get();
        android.app.AlertDialog ask = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(wcc.getString(R.string.rationale_ask_settings_gps), shadowOf(ask).getMessage().toString());
        ask.getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        // A 10 ms idle runs any work the negative button posted before the started intents are
        // read.
        idle(10);
        // Declining location leads on with status 3, the same value as a refused permission.
        assertEquals(3, started(wcc, DeviceConnectionActivity.class).getIntExtra("status", -1));
    }

    /** Back from the location settings with location on, the device list opens once. */
    @Test
    public void returnFromLocationSettingsOpensTheListOnce() {
        Phone.wifi("Lab", true);
        android.location.LocationManager location = (android.location.LocationManager) Phone.app().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        // setup() resumes the activity, so the location dialog is already showing; its positive
        // button starts the location settings for a result.
        ActivityController<WirelessConnectionCheckActivity> c = Robolectric.buildActivity(WirelessConnectionCheckActivity.class).setup();
        WirelessConnectionCheckActivity wcc = c.get();
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        idle(10);
        Intent settings = shadowOf(wcc).getNextStartedActivityForResult().intent;
        // Location is enabled before the result arrives, and the pause, result, resume order is
        // what a return from another activity produces.
        shadowOf(location).setLocationEnabled(true);
        c.pause();
        shadowOf(wcc).receiveResult(settings, 0, null);
        c.resume();
        // Status 0 on the first lookup and nothing on the second mean the return opened the list
        // once.
        assertEquals(0, started(wcc, DeviceConnectionActivity.class).getIntExtra("status", -1));
        assertNull(started(wcc, DeviceConnectionActivity.class));
    }

    /** After the wizard the reloading page offers to set up another device. */
    @Test
    public void reloadingAfterTheWizardOffersAnotherDevice() {
        // isWizard true with isNewActivity false shows the wizard layout with its add-another
        // button.
        ReloadingActivity done = Robolectric.buildActivity(ReloadingActivity.class,
                new Intent().putExtra("isWizard", true).putExtra("isNewActivity", false)).setup().get();
        assertEquals(android.view.View.VISIBLE, done.findViewById(R.id.layout_wizard).getVisibility());
        done.findViewById(R.id.btn_add).performClick();
        // The add button starts the device wizard and finishes the reloading page.
        assertNotNull(started(done, com.Melberel.EnJet.RegularWizard.DeviceWizardActivity.class));
        assertTrue(done.isFinishing());
    }
}
