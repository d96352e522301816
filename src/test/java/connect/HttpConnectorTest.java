package connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase.HttpResultHandler;
import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.utility.NVMUtils;

import connect.gson.LoginInfo;
import connect.gson.SysConfig;
import connect.gson.SysInfo;
import connect.gson.TracerouteInfo;

import device.DeviceStandIn;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** The app's API calls through HttpConnector against the device stand-in (HTTPS, self-signed). */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // Conscrypt as first provider breaks the JDK TLS server in this JVM
public class HttpConnectorTest {
    /**
     * Loopback address that the DeviceStandIn binds to and issues its self-signed certificate for;
     * PingMonitorTest uses 127.0.0.3.
     */
    private static final String IP = "127.0.0.2";
    private static final String MAC = "88:DC:96:74:39:BD";
    /**
     * Shared by every test, so changes such as the device name set in systemConfigSetIsReadBack
     * persist for later tests.
     */
    private static DeviceStandIn device;
    private final Handler main = new Handler(Looper.getMainLooper());
    private HttpConnector conn;

    /**
     * Lets await start any connector call, handing it the handler that records the outcome.
     */
    private interface Call { void start(HttpResultHandler<Object> done); }

    @BeforeClass
    public static void startDevice() throws Exception {
        // The HTTPS port comes from NVMUtils.getHostPort, the same value login passes, so both
        // sides use one port; 8080 is plain HTTP and 8002 the WebSocket.
        device = new DeviceStandIn(IP, NVMUtils.getHostPort(), 8080, 8002);
        device.start();
    }

    @AfterClass
    public static void stopDevice() {
        device.stop();
    }

    @Before
    public void connect() {
        // init must run before getInstance; release() drops the instances again after every test.
        HttpConnector.init(RuntimeEnvironment.getApplication());
        conn = HttpConnector.getInstance(MAC);
    }

    @After
    public void release() {
        HttpConnector.releaseAll();
    }

    /** Runs the main looper (results and poll timers are posted there), its clock in step with real time. */
    private static void runUntil(BooleanSupplier done) throws InterruptedException {
        // At most 400 rounds of 50 ms, about 20 s, after which it returns even when not done, and
        // the caller's cast or assertion fails instead.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            // idleFor moves the paused looper's clock 50 ms and runs what is due; the real sleep
            // lets the network threads and the server's wall-clock job timers advance by the same
            // amount.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static Object await(Call call) throws InterruptedException {
        // A one-element array lets the anonymous handler store its outcome; a result and an error
        // share the slot, and callers tell them apart by casting.
        final Object[] out = new Object[1];
        call.start(new HttpResultHandler<Object>() {
            public void onResult(Object result) { out[0] = result; }
            public void onError(Exception error) { out[0] = error; }
        });
        // Stops at the first non-null value, so a call that delivers a null result looks
        // unanswered and waits the full 20 s.
        runUntil(() -> out[0] != null);
        return out[0];
    }

    private Object login(String password) throws InterruptedException {
        // DeviceStandIn compares username and password with its account entry; the tests expect
        // "admin" to match and "nimda" to fail.
        return await(done -> conn.login(IP, NVMUtils.getHostPort(), "admin", password, main, done));
    }

    @Test
    public void loginGivesASessionToken() throws Exception {
        assertNotNull(((LoginInfo) login("admin")).token);
        assertTrue(!conn.isLoginRequired());
    }

    @Test
    public void wrongPasswordIsErrorCode7() throws Exception {
        // DeviceStandIn answers a wrong password with HTTP 401 and error_code 7; the connector is
        // expected to turn that into an NG_RES ApiException carrying the parsed envelope.
        ApiException e = (ApiException) login("nimda");
        assertEquals(ApiException.ExceptionType.NG_RES, e.errorType);
        assertEquals(7, ((GsonRes) e.errorCause).error_code);
        assertTrue(conn.isLoginRequired());
    }

    @Test
    public void systemConfigSetIsReadBack() throws Exception {
        login("admin");
        SysInfo before = (SysInfo) await(done -> conn.getSysInfo(main, done));
        SysConfig change = new SysConfig();
        // Appending "_2" to the current name guarantees the new value differs from the old one,
        // which the last assertion relies on.
        change.device_name = before.sys_cfg.device_name + "_2";
        // DeviceStandIn stores system_config in the sys_cfg field of sys_info, so the following
        // getSysInfo reads the change back.
        assertEquals(200, ((SimpleRes) await(done -> conn.setSysConf(change, main, done))).status_code);
        SysInfo after = (SysInfo) await(done -> conn.getSysInfo(main, done));
        assertEquals(change.device_name, after.sys_cfg.device_name);
        assertNotEquals(before.sys_cfg.device_name, after.sys_cfg.device_name);
    }

    @Test
    public void expiredSessionLogsTheDashboardOut() throws Exception {
        login("admin");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), DeviceDashboardActivity.class)
                .putExtra("mac", MAC).putExtra("ip", IP).putExtra("ipv6", "");
        DeviceDashboardActivity dashboard = Robolectric.buildActivity(DeviceDashboardActivity.class, open).setup().get();
        // Clears only the server's session table; the connector keeps its token, and that token
        // now draws a 401.
        device.expireSessions();
        // No handler is given, so the outcome is observed only through the dashboard closing.
        conn.getSysInfo(main, null); // answered 401: the app cancels it and logs out
        runUntil(dashboard::isFinishing);
        assertTrue(dashboard.isFinishing());
        // The result Intent must flag the logout as an expiry with isExpired set to true.
        assertTrue(shadowOf(dashboard).getResultIntent().getBooleanExtra("isExpired", false));
    }

    @Test
    public void tracerouteIsPolledToItsResult() throws Exception {
        login("admin");
        // DeviceStandIn answers 202 while the job runs and 200 with the text once it has finished;
        // await returns only when the connector delivers the final TracerouteInfo. "localhost"
        // resolves through the device's dns table to a loopback address that answers in one hop.
        TracerouteInfo info = (TracerouteInfo) await(done -> conn.doTraceroute("localhost", main, done));
        TracerouteInfo.TracerouteResultSummary route = new TracerouteInfo.TracerouteResultSummary(info.result);
        assertEquals("localhost", route.targetName);
        assertEquals("127.0.0.1", route.targetIpAddress);
        assertEquals("127.0.0.1", route.routes.get(1).ip);
    }
}
