package connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.Melberel.EnJet.storage.PingResult;

import device.DeviceStandIn;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ping screen's monitor against the device stand-in's WebSocket (port 8002, WAMP). */
@RunWith(RobolectricTestRunner.class)
public class PingMonitorTest {
    private static DeviceStandIn device;

    @BeforeClass
    public static void startDevice() throws Exception {
        // Port 443 is passed for HTTPS, but these tests use only the WebSocket port 8002.
        device = new DeviceStandIn("127.0.0.3", 443, 8080, 8002);
        device.start();
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    /** A host that makes no URL is refused, and the monitor still starts for a good one. */
    @Test
    public void startsAfterAMalformedHost() {
        PingMonitor monitor = new PingMonitor();
        WebSocketHandler.WebsocketEventListener<PingResult> quiet = new WebSocketHandler.WebsocketEventListener<PingResult>() {
            public void onOpen() { }
            public void onReport(long subid, long pubid, PingResult value) { }
            public void onError(int errcode, long reqId, String message) { }
            public void onAbort(String reason, String message) { }
        };
        // The space in "no host" means no URL can be built, so start returns false; the following
        // start on the same monitor must still return true.
        assertFalse(monitor.start(null, "no host", 8002, quiet));
        assertTrue(monitor.start(null, "127.0.0.3", 8002, quiet));
        monitor.stop();
    }

    @Test
    public void receivesOnePingEventPerEchoRequest() throws Exception {
        final PingMonitor monitor = new PingMonitor();
        // Reports arrive on the socket's thread while the test thread polls the size, so the list
        // is copy-on-write.
        final List<PingResult> replies = new CopyOnWriteArrayList<>();
        monitor.start(null, "127.0.0.3", 8002, new WebSocketHandler.WebsocketEventListener<PingResult>() {
            // Subscribing from onOpen ensures the session exists first. The 64 and 3 match the
            // packet size and reply count asserted below; DeviceStandIn sends one event per
            // interval and ends the subscription after the requested count.
            public void onOpen() { monitor.subscribe("127.0.0.1", 64, 3, 1); }
            public void onReport(long subid, long pubid, PingResult value) { replies.add(value); }
            public void onError(int errcode, long reqId, String message) { }
            public void onAbort(String reason, String message) { }
        });
        // Waits up to 100 × 100 ms = 10 s; with a 1 s interval, the three events come at about 0,
        // 1 and 2 s.
        for (int i = 0; i < 100 && replies.size() < 3; i++) Thread.sleep(100);
        monitor.stop();

        assertEquals(3, replies.size());
        for (int i = 0; i < 3; i++) {
            // DeviceStandIn numbers the echoes from 1, so reply i carries seq i + 1.
            assertEquals(i + 1, replies.get(i).seq);
            assertEquals("127.0.0.1", replies.get(i).ip);
            assertEquals(64, replies.get(i).packetSize);
            assertTrue(replies.get(i).timeSec > 0);
        }
    }
}
