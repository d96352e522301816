/*
 * Checks each tool reached from the dashboard's Tools tab, plus log-out, under Robolectric. Most
 * tests go through tool(), which opens the dashboard with the inherited openDashboard, selects the
 * Tools item of the bottom navigation, taps a tile and builds the activity the tap started from
 * its real intent. Each test then fills the tool's fields with type(), presses its button and
 * waits with await() until the result views hold the expected values. rows() lays a RecyclerView
 * out first so that its children can be read. The discovery test repeats tool()'s steps inline
 * because it needs to keep the dashboard, which later receives the discovery result.
 */
package com.Melberel.EnJet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Antenna_Alignment;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Discovery;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Nslookup;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Ping;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Ping_result;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Site_Survey;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_SpeedTest;
import com.Melberel.EnJet.Dashboard.Tools.DeviceDashboard_tools_Traceroute;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.PingResult;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Dashboard tools tab and log-out, against the access point stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class DashboardToolsTest extends DashboardRig {

    /** Opens the dashboard, its Tools tab, and taps the tile; returns the screen the tile starts. */
    private <T extends Activity> T tool(int tile, Class<T> cls) throws Exception {
        DeviceDashboardActivity d = openDashboard();
        ((BottomNavigationView) d.findViewById(R.id.act_bottom)).setSelectedItemId(R.id.action_tool);
        // Runs queued main-looper work after the tab switch so the tile is in place before it is
        // looked up.
        Phone.idle(100);
        d.findViewById(tile).performClick();
        // The tool screen is built from the intent the dashboard actually started, so any extras
        // the dashboard puts on it reach the tool.
        return open(cls, awaitStart(d, cls));
    }

    /**
     * Lays the list out before returning it, so getChildAt returns the rows bound so far; the
     * nslookup test reads children through this.
     */
    private static RecyclerView rows(Activity a) {
        RecyclerView rv = a.findViewById(R.id.recyclerview);
        layout(rv);
        return rv;
    }

    /**
     * Sets the field's text directly, as typing would leave it, before a button reads the field.
     */
    private static void type(Activity a, int id, String s) {
        ((TextView) a.findViewById(id)).setText(s);
    }

    /** Ping over the WebSocket; the average is over the replies received (lost ones excluded). */
    @Test
    public void pingShowsRepliesAndStats() throws Exception {
        DeviceDashboard_tools_Ping ping = tool(R.id.relativeLayout_ping, DeviceDashboard_tools_Ping.class);
        type(ping, R.id.edittext_ip, HOST);
        // 63 is one below the smallest allowed size, so the press must show the invalid-size
        // dialog with the range 64 to 20480 and not start a ping.
        type(ping, R.id.edittext_packet_size, "63");
        ping.findViewById(R.id.btn_ping).performClick();
        assertEquals(String.format(ping.getString(R.string.InvalidPacketSizeMessage), 64, 20480),
                dialogMessage());
        type(ping, R.id.edittext_packet_size, "64");
        type(ping, R.id.edittext_number_of_pings, "2");
        ping.findViewById(R.id.btn_ping).performClick();
        DeviceDashboard_tools_Ping_result res = open(DeviceDashboard_tools_Ping_result.class, awaitStart(ping, DeviceDashboard_tools_Ping_result.class));
        // Two pings must give two result rows; the total line is then n_packets_received formatted
        // with 2 and 2.
        assertTrue(await(() -> rows(res).getAdapter().getItemCount() == 2));
        assertEquals(String.format(res.getString(R.string.n_packets_received), 2, 2), text(res, R.id.textview_total));
        // one more reply of 90 ms and a lost one (time 0): the average is over the 3 received
        java.lang.reflect.Method show = DeviceDashboard_tools_Ping_result.class.getDeclaredMethod("showPingResult", PingResult.class);
        show.setAccessible(true);
        show.invoke(res, new PingResult(3, HOST, 64, 64, 90f));
        show.invoke(res, new PingResult(4, HOST, 0, 64, 0f));
        Phone.idle(10);
        // One reply lost out of 4 gives 1 / 4 = 25.00 percent loss.
        assertEquals("25.00", text(res, R.id.textview_packet_loss));
        // The average is (t1 + t2 + 90) / 3 and reads 30.xx only while the first two reply times
        // add up to less than 3 ms; averaging over all 4 would give at most about 22.5 for those
        // same times. The shown text doubles as the failure message.
        assertTrue(text(res, R.id.textview_avg), text(res, R.id.textview_avg).matches("30\\.\\d\\d"));
    }

    /** Traceroute from the device. */
    @Test
    public void tracerouteListsTheHops() throws Exception {
        DeviceDashboard_tools_Traceroute t = tool(R.id.relativeLayout_trace_route, DeviceDashboard_tools_Traceroute.class);
        type(t, R.id.edittext_address, "ap.local");
        t.findViewById(R.id.btn_start).performClick();
        // The summary line appears once the trace has finished, and exactly one hop row is
        // expected for ap.local.
        assertTrue(await(() -> text(t, R.id.tv_summary).startsWith("Traceroute to ap.local")));
        assertEquals(1, rows(t).getAdapter().getItemCount());
    }

    /** DNS lookup from the device. */
    @Test
    public void nslookupResolvesTheName() throws Exception {
        DeviceDashboard_tools_Nslookup n = tool(R.id.relativeLayout_nslookup, DeviceDashboard_tools_Nslookup.class);
        type(n, R.id.edittext_address, "printer.lan");
        n.findViewById(R.id.btn_start).performClick();
        assertTrue(await(() -> rows(n).getAdapter().getItemCount() > 0));
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows(n).getChildCount(); i++)
            shown.append(text(rows(n).getChildAt(i), R.id.textview_address)).append(' ').append(text(rows(n).getChildAt(i), R.id.textview_domain)).append('|');
        assertTrue(shown.toString(), shown.toString().contains("127.0.0.7"));
    }

    /** Iperf speed test to a server address. */
    @Test
    public void speedTestShowsTheRates() throws Exception {
        DeviceDashboard_tools_SpeedTest s = tool(R.id.relativeLayout_speed_test, DeviceDashboard_tools_SpeedTest.class);
        type(s, R.id.edittext_address, HOST);
        type(s, R.id.edittext_time_period, "2");
        type(s, R.id.edittext_check_interval, "1");
        s.findViewById(R.id.btn_start).performClick();
        // the stand-in sends at its 1000 Mbit/s LAN speed for the 2 s asked
        assertTrue(await(() -> "953".equals(text(s, R.id.tv_tx_rate))));
        assertEquals("Mbits/sec", text(s, R.id.tv_tx_rate_unit));
        assertEquals("238MBytes", text(s, R.id.tv_tx) + text(s, R.id.tv_tx_unit));
    }

    /** Site survey, filtered by the search. */
    @Test
    public void siteSurveyListsAndSearches() throws Exception {
        DeviceDashboard_tools_Site_Survey s = tool(R.id.relativeLayout_site_survey, DeviceDashboard_tools_Site_Survey.class);
        assertTrue(await(() -> rows(s).getAdapter().getItemCount() == 3));
        // The search icon is tapped first, then the query is set without submitting; "yard" must
        // leave 1 of the 3 rows.
        s.findViewById(R.id.ib_search).performClick();
        ((SearchView) s.findViewById(R.id.search)).setQuery("yard", false);
        Phone.idle(10);
        assertEquals(1, rows(s).getAdapter().getItemCount());
    }

    /** A LAN device found by discovery is logged in to and the dashboard switches to it; the tap takes the searched row. */
    @Test
    public void discoverySwitchesToTheTappedDevice() throws Exception {
        device("127.0.0.62", sample());
        DeviceDashboardActivity d = openDashboard();
        ((BottomNavigationView) d.findViewById(R.id.act_bottom)).setSelectedItemId(R.id.action_tool);
        Phone.idle(100);
        d.findViewById(R.id.relativeLayout_device_discovery).performClick();
        // Same steps as tool(), written inline because the dashboard d is needed later to receive
        // the discovery result.
        DeviceDashboard_tools_Discovery disc = open(DeviceDashboard_tools_Discovery.class, awaitStart(d, DeviceDashboard_tools_Discovery.class));
        announce("Lobby_AP", "88:DC:96:74:40:01", "127.0.0.5");
        announce("Yard_AP", "88:DC:96:74:40:02", "127.0.0.62");
        assertTrue(await(() -> rows(disc).getAdapter().getItemCount() == 2));
        ((SearchView) disc.findViewById(R.id.search)).setQuery("yard", false);
        Phone.idle(10);
        // With the "yard" filter applied, child 0 is the Yard_AP row, so the tap must take its row
        // from the filtered list and not from its position in the unfiltered one.
        rows(disc).getChildAt(0).performClick();
        assertTrue(await(() -> shadowOf(disc).getResultCode() == Activity.RESULT_OK));
        Intent back = shadowOf(disc).getResultIntent();
        assertEquals("88:DC:96:74:40:02", ((BonjourDeviceInfo) back.getSerializableExtra("info")).macAddress);
        // Robolectric does not pass results between activities, so the discovery result is handed
        // to the dashboard by hand, matched to the request the dashboard made.
        shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_OK, back);
        // The dashboard reacts by starting itself again with the chosen device's mac and ip as
        // extras.
        Intent again = awaitStart(d, DeviceDashboardActivity.class);
        assertEquals("88:DC:96:74:40:02", again.getStringExtra("mac"));
        assertEquals("127.0.0.62", again.getStringExtra("ip"));
    }

    /** Log out from the toolbar after confirming. */
    @Test
    public void logoutAfterConfirm() throws Exception {
        DeviceDashboardActivity d = openDashboard();
        d.findViewById(R.id.image_logout).performClick();
        // Only the positive button of the confirmation logs out; the dashboard then finishes and
        // hands RESULT_OK to the screen that opened it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Phone.idle(10);
        assertTrue(d.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
    }

    /** The antenna alignment tile opens its screen; its back button closes it. */
    @Test
    public void antennaAlignmentOpensFromTheTools() throws Exception {
        DeviceDashboard_tools_Antenna_Alignment a = tool(R.id.relativeLayout_antenna_alignment, DeviceDashboard_tools_Antenna_Alignment.class);
        assertNotNull(a.findViewById(R.id.graph_local));
        a.findViewById(R.id.btn_back).performClick();
        assertTrue(a.isFinishing());
    }
}
