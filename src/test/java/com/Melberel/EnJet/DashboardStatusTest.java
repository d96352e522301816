/*
 * Checks the dashboard's status tab and the screens it opens, against the DeviceStandIn servers
 * that DashboardRig starts. It covers the device and radio fields, live traffic, the detail
 * screen, the client list with per-client detail, kick-out and login to a client that is itself a
 * device, the signal tool and its tone, and the browser link. Screens are built with open from the
 * Intents that awaitStart returns, so DashboardRig destroys them after each test. Two tests check
 * that chart callbacks arriving after a screen is gone leave its views hidden. Some tests rewrite
 * the sample device data with sample() replacements first.
 */
package com.Melberel.EnJet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.Status.DeviceDashboard_status_Detail;
import com.Melberel.EnJet.Dashboard.Status.DeviceDashboard_status_StationList;
import com.Melberel.EnJet.shadows.ShadowPlaybackMediaPlayer;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Dashboard status tab, its clients and signal tool, against the access point stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DashboardStatusTest extends DashboardRig {

    /** Name, IP, internet, op mode and the radio's SSID, security, channel, width, TX power, clients. */
    @Test
    public void statusShowsDeviceAndRadio() throws Exception {
        DeviceDashboardActivity d = openDashboard();
        assertEquals("Access_Point", text(d, R.id.textview_device_name));
        assertEquals(HOST, text(d, R.id.textview_ip));
        assertEquals(d.getString(R.string.Internet_Available), text(d, R.id.textview_internet_available));
        assertEquals("AP", text(d, R.id.textview_op_mode));
        // The SSID is polled for its exact value, because openDashboard only waited for it to be
        // non-empty.
        assertTrue(await(() -> "MelbeRel7439BE".equals(text(d, R.id.textview_ssid_name))));
        assertEquals("None", text(d, R.id.textview_security));
        assertEquals("36", text(d, R.id.textview_channel));
        assertEquals("40MHz", text(d, R.id.textview_channelHT));
        assertEquals("0", text(d, R.id.textview_TxPower));
        assertEquals("1", text(d, R.id.textview_stations));
    }

    /** The chart page finishing after the dashboard was left is ignored. */
    @Test
    public void chartPageFinishingAfterLeavingIsIgnored() throws Exception {
        DeviceDashboardActivity d = openDashboard();
        android.webkit.WebView chart = d.findViewById(R.id.webview);
        View txRx = d.findViewById(R.id.layout_tx_rx);
        android.webkit.WebViewClient client = shadowOf(chart).getWebViewClient();
        // The dashboard's controller is the last one recorded. Removing it from screens before
        // destroying it keeps stop() from running it again.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // The WebViewClient captured before the destroy is called as if the page had loaded late,
        // and the traffic layout must stay GONE.
        client.onPageFinished(chart, shadowOf(chart).getLastLoadedUrl());
        assertEquals(View.GONE, txRx.getVisibility());
    }

    /** The radio's traffic comes live from the WebSocket station list. */
    @Test
    public void liveTrafficFromTheStationList() throws Exception {
        DeviceDashboardActivity d = openDashboard();
        // Only tx is awaited. The rx value and the unit are then read directly, expected from the
        // same update.
        assertTrue(await(() -> "300.00".equals(text(d, R.id.textview_tx_r))));
        assertEquals("270.00", text(d, R.id.textview_rx_r));
        assertEquals("Mbits/sec", text(d, R.id.textview_tx_r_unit));
    }

    /** Detail shows CPU, memory, uptime and firmware. */
    @Test
    public void detailShowsCpuMemoryUptimeFirmware() throws Exception {
        DeviceDashboardActivity d = openDashboard();
        d.findViewById(R.id.btn_detail).performClick();
        DeviceDashboard_status_Detail detail = open(DeviceDashboard_status_Detail.class, awaitStart(d, DeviceDashboard_status_Detail.class));
        assertTrue(await(() -> "5%".equals(text(detail, R.id.textview_cpu))));
        assertEquals("76%", text(detail, R.id.textview_memory));
        assertEquals("3.5.0", text(detail, R.id.textview_firmware));
        // The pattern accepts any seconds under a minute, with days, hours and minutes at zero.
        assertTrue(text(detail, R.id.textview_uptime).matches("0d 00:00:\\d\\d"));
    }

    private DeviceDashboard_status_StationList clients(DeviceDashboardActivity d) throws Exception {
        d.findViewById(R.id.layout_station).performClick();
        return open(DeviceDashboard_status_StationList.class, awaitStart(d, DeviceDashboard_status_StationList.class));
    }

    private static RecyclerView rows(DeviceDashboard_status_StationList s) {
        // The list is laid out again on each call, so its child rows follow the adapter's latest
        // data.
        RecyclerView rv = s.findViewById(R.id.recyclerview);
        layout(rv);
        return rv;
    }

    /** The clients row lists the radio's clients. */
    @Test
    public void clientsOfTheRadioAreListed() throws Exception {
        DeviceDashboard_status_StationList s = clients(openDashboard());
        assertTrue(await(() -> rows(s).getAdapter().getItemCount() == 1));
        // The one station in the sample data appears with its MAC in the name field.
        assertEquals("A4:5E:60:C1:22:10", text(rows(s).getChildAt(0), R.id.textview_device_name));
    }

    private Fragment client(DeviceDashboard_status_StationList s) throws Exception {
        // The client detail opens as a fragment tagged ClientInfo, and callers read its view.
        await(() -> rows(s).getAdapter().getItemCount() == 1);
        rows(s).getChildAt(0).performClick();
        Phone.idle(100);
        return s.getSupportFragmentManager().findFragmentByTag("ClientInfo");
    }

    /** One client's detail. */
    @Test
    public void oneClientsDetail() throws Exception {
        View v = client(clients(openDashboard())).getView();
        assertTrue(await(() -> "-52".equals(text(v, R.id.textview_signal))));
        assertEquals("127.0.0.20", text(v, R.id.textview_ip));
        assertEquals("A4:5E:60:C1:22:10", text(v, R.id.textview_mac));
    }

    /** The client's charts finishing after its detail was left are ignored. */
    @Test
    public void clientChartsFinishingAfterLeavingAreIgnored() throws Exception {
        DeviceDashboard_status_StationList s = clients(openDashboard());
        View v = client(s).getView();
        // Back leaves the client detail. The view v kept from before still receives late
        // onPageFinished calls from both charts, and its tx layout must stay GONE.
        s.onBackPressed();
        Phone.idle(100);
        for (int id : new int[]{R.id.webview_rx, R.id.webview_tx}) {
            android.webkit.WebView chart = v.findViewById(id);
            shadowOf(chart).getWebViewClient().onPageFinished(chart, shadowOf(chart).getLastLoadedUrl());
        }
        assertEquals(View.GONE, v.findViewById(R.id.layout_tx).getVisibility());
    }

    /** Kick Out removes the client from the radio. */
    @Test
    public void kickOutRemovesTheClient() throws Exception {
        DeviceDashboard_status_StationList s = clients(openDashboard());
        // btn_more opens a menu fragment tagged dialog. Kick Out must close the ClientInfo
        // fragment and then empty the list.
        client(s).getView().findViewById(R.id.btn_more).performClick();
        Phone.idle(100);
        pick(s, R.string.Kick_Out);
        assertTrue(await(() -> s.getSupportFragmentManager().findFragmentByTag("ClientInfo") == null));
        assertTrue(await(() -> rows(s).getAdapter().getItemCount() == 0));
    }

    private static void pick(DeviceDashboard_status_StationList s, int item) {
        AlertDialog menu = (AlertDialog) ((DialogFragment) s.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ListView items = menu.getListView();
        // Items are matched by their text, not their position, so the menu's order does not
        // matter. Every item whose text matches is clicked.
        for (int i = 0; i < items.getCount(); i++)
            if (s.getString(item).equals(items.getItemAtPosition(i))) items.performItemClick(null, i, i);
        Phone.idle(100);
    }

    /**
     * Opens the client detail of the station that is a device (a stand-in on 127.0.0.62 with the
     * given password; its saved row holds admin/admin) and picks Login. The client's IPv6 slot holds
     * the stand-in's IPv4 address: tests reach only 127.0.0.x.
     */
    private DeviceDashboardActivity dash;

    private DeviceDashboard_status_StationList loginToClient(String password) throws Exception {
        // The second device's password becomes the given one, while the saved row holds
        // admin/admin. So "admin" lets the saved login succeed and "secret1" makes it be rejected.
        device("127.0.0.62", sample("\"password\": \"admin\"", "\"password\": \"" + password + "\""));
        String client = "A4:5E:60:C1:22:10";
        BonjourDeviceInfo saved = new BonjourDeviceInfo("ENS500-AC", "Client_AP", client, null, "127.0.0.62", "127.0.0.62", port, "3.7.0.1", "2026/12/01", true);
        saved.account = saved.password = "admin";
        BonjourWatcher.BonjourDBHelper.getInstance(Phone.app()).addData(saved);
        // dash is kept in a field because loginToAClientThatIsADevice hands the client list's
        // result back to it.
        dash = openDashboard();
        DeviceDashboard_status_StationList s = clients(dash);
        announce("Client_AP", client, "127.0.0.62");
        client(s).getView().findViewById(R.id.btn_more).performClick();
        Phone.idle(100);
        pick(s, R.string.Login);
        return s;
    }

    /** A client that is itself a device is logged in to and handed back for its dashboard. */
    @Test
    public void loginToAClientThatIsADevice() throws Exception {
        DeviceDashboard_status_StationList s = loginToClient("admin");
        assertTrue(await(s::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(s).getResultCode());
        Intent back = shadowOf(s).getResultIntent();
        // The result carries the client's BonjourDeviceInfo in the info extra. Handing it back to
        // the dashboard must start a new dashboard whose ip extra is the client's address.
        assertEquals("A4:5E:60:C1:22:10", ((BonjourDeviceInfo) back.getSerializableExtra("info")).macAddress);
        shadowOf(dash).receiveResult(shadowOf(dash).getNextStartedActivityForResult().intent, Activity.RESULT_OK, back);
        assertEquals("127.0.0.62", awaitStart(dash, DeviceDashboardActivity.class).getStringExtra("ip"));
    }

    /** On a wrong password the login dialog names the client device. */
    @Test
    public void loginDialogNamesTheClient() throws Exception {
        DeviceDashboard_status_StationList s = loginToClient("secret1");
        DialogFragment[] ask = new DialogFragment[1];
        // The asklogin fragment is awaited because it appears only after the device answers. A
        // one-slot array brings it out of the lambda.
        assertTrue(await(() -> (ask[0] = (DialogFragment) s.getSupportFragmentManager().findFragmentByTag("asklogin")) != null));
        assertEquals("Client_AP", ((TextView) ask[0].getDialog().findViewById(R.id.label_device)).getText().toString());
    }

    /** The signal tool finds the uplink station, collects samples (iperf traffic running) and reads out its RSSI and tone. */
    @Test
    @Config(shadows = ShadowPlaybackMediaPlayer.class)
    public void signalToolReadsTheUplinkRssi() throws Exception {
        // Every "opmode": "ap" followed by "distance" in the sample becomes sta. The tool button
        // is then awaited as visible before it is used.
        DeviceDashboardActivity d = openDashboard(sample("\"opmode\": \"ap\", \"distance\"", "\"opmode\": \"sta\", \"distance\""));
        assertTrue(await(() -> d.findViewById(R.id.tv_tool).getVisibility() == View.VISIBLE));
        MediaPlayer[] tone = new MediaPlayer[1];
        // ShadowMediaPlayer gets empty media info for any source so the tool's player can be
        // prepared, and the create listener captures that player for the checks at the end.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.setCreateListener((player, shadow) -> tone[0] = player);
        d.findViewById(R.id.tv_tool).performClick();
        android.app.Dialog tool = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, tool.findViewById(R.id.layout_progress).getVisibility());
        // The uplink station is announced, then 60 rounds of 50 ms sleep with bare looper idles
        // give about 3 s of real time without moving the looper's clock on.
        announce("Uplink_AP", "A4:5E:60:C1:22:10", "127.0.0.62");
        for (int i = 0; i < 60; i++) { // the watcher's work, before the startup poll's time runs on
            Thread.sleep(50);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(await(() -> tool.findViewById(R.id.layout_guide).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, tool.findViewById(R.id.layout_progress).getVisibility());
        tool.findViewById(R.id.bt_guide_ok).performClick();
        // The iperf try count must be non-negative after the guide is confirmed, and negative
        // after OK closes the tool.
        assertTrue(HttpConnector.getInstance().getIperfTries() >= 0);
        // At most 30 rounds of one second, in looper and in real time, stopping early once
        // collect-success shows.
        for (int i = 0; i < 30 && tool.findViewById(R.id.layout_collect_success).getVisibility() != View.VISIBLE; i++) {
            Phone.idle(1000); // one station list a second (in real time too, as the monitor checks): 20 samples
            Thread.sleep(1000);
        }
        assertEquals(View.VISIBLE, tool.findViewById(R.id.layout_collect_success).getVisibility());
        assertEquals("-52", ((TextView) tool.findViewById(R.id.textview_remote_rate)).getText().toString());
        tool.findViewById(R.id.bt_collect_success_ok).performClick();
        Phone.idle(1000);
        assertEquals(View.VISIBLE, tool.findViewById(R.id.layout_process).getVisibility());
        assertTrue(tone[0].isPlaying());
        // The tone's playback speed must equal, within 0.001, the rate NVMUtils gives for the -52
        // RSSI that was read out.
        assertEquals(NVMUtils.RSSIStatus.getRSSISoundRate(-52), tone[0].getPlaybackParams().getSpeed(), 0.001);
        tool.findViewById(R.id.btn_ok).performClick();
        Phone.idle(10);
        assertTrue(HttpConnector.getInstance().getIperfTries() < 0);
    }

    /** The More tab opens the device's web page. */
    @Test
    public void webPageOpensInTheBrowser() throws Exception {
        DeviceDashboardActivity d = openDashboard();
        ((BottomNavigationView) d.findViewById(R.id.act_bottom)).setSelectedItemId(R.id.action_more);
        Phone.idle(100);
        d.findViewById(R.id.relativeLayout_browser).performClick();
        Intent web = shadowOf(d).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://" + HOST, web.getDataString());
    }
}
