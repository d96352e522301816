/*
 * Checks that a 401 reply whose JSON envelope carries an error code reaches the task's onError as
 * an ApiException of type NG_RES. A local HttpServer on a free port serves the envelope. The test
 * registers Connector against the Api interface, takes a connector instance and runs an
 * HttpRequestTask whose procRequest calls the proxied GetSysInfo. The task thread is joined, then
 * the main looper is idled so anything posted to the handler runs before the assertions.
 */
package com.lorsara.util.connect2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import javax.net.SocketFactory;

/**
 * A device answer with a failing envelope reaches the caller as ApiException NG_RES carrying the
 * envelope, through HttpConnectorBase's proxy, agent and OkHttp against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class ErrorEnvelopeTest {

    public interface Api {
        @APrototype(path = "/api/sys/sys_info", allowPatch = false)
        SimpleRes GetSysInfo(TransferAgent.TransferRequest transferRequest) throws ApiException;
    }

    public static class Connector extends HttpConnectorBase {
        /**
         * Static so that startServer can set it before any Connector exists; getHostUrl reads it.
         */
        static String hostUrl;

        public Connector(String id, int max_thread) {
            super(id, max_thread);
        }

        /**
         * Every hook returns false or null, or does nothing, so no login or relogin path acts on
         * the failing answer.
         */
        @Override protected boolean isLoginRequired(GsonRes res) { return false; }
        @Override protected boolean isLoginTag(String type) { return false; }
        @Override protected boolean procRelogin(TransferAgent.TransferRequest req) { return false; }
        @Override protected void procResponse(String requestType, Object answer) { }
        @Override protected void procException(String requestType, Exception e) { }
        @Override public String getHostUrl() { return hostUrl; }
        @Override protected Object getLoginResult() { return null; }
        @Override public SocketFactory getSocket6Factory(int networkType) { return null; }
    }

    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/sys/sys_info", ex -> {
            byte[] body = ("{\"status_code\":401,\"reason_phrase\":\"Unauthorized\",\"error_code\":7,"
                    + "\"error_message\":\"wrong username or password\",\"data\":null}").getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "application/json");
            // A 401 status with the exact body length sends both an HTTP failure and a complete
            // envelope.
            ex.sendResponseHeaders(401, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // Port 0 above lets the system pick a free port, so the base URL uses the port actually
        // bound.
        Connector.hostUrl = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Runs before the server stops, so connectors from this test are released.
        HttpConnectorBase.releaseAll();
        server.stop(0);
    }

    @Test
    public void errorEnvelopeBecomesNgResWithTheEnvelope() throws Exception {
        final Api api = HttpConnectorBase.registerSubclass(Connector.class, Api.class, null);
        HttpConnectorBase connector = HttpConnectorBase.getInstance("88:DC:96:74:39:BD", 3);
        // A one-slot array lets the anonymous handler record the error.
        final Exception[] error = new Exception[1];
        Handler handler = new Handler(Looper.getMainLooper());
        HttpConnectorBase.HttpRequestTask task = new HttpConnectorBase.HttpRequestTask(connector, null, null,
                handler, new HttpConnectorBase.HttpResultHandler() {
            @Override public void onResult(Object result) { }
            @Override public void onError(Exception e) { error[0] = e; }
        }) {
            @Override
            public Object procRequest(TransferAgent.TransferRequest req, ApiRequest request, Object query, String option) throws ApiException {
                return api.GetSysInfo(req);
            }
        };
        task.start();
        // Waits up to 20 seconds; a timeout does not fail here, but the assertNotNull below does.
        task.join(20000);
        shadowOf(handler.getLooper()).idle();

        assertNotNull("no error delivered", error[0]);
        ApiException e = (ApiException) error[0];
        assertSame(ApiException.ExceptionType.NG_RES, e.errorType);
        // The method name followed by the 401 and Unauthorized that the server sent.
        assertEquals("GetSysInfo: 401 Unauthorized", e.errorMessage);
        // errorCause holds the parsed envelope, whose code 7 and message match the served body.
        GsonRes envelope = (GsonRes) e.errorCause;
        assertEquals(7, envelope.error_code);
        assertEquals("wrong username or password", envelope.error_message);
    }
}
