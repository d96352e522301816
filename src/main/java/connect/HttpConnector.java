/*
 * Wraps a network device's HTTP management API for an Android app. Each public request method
 * builds an anonymous HttpRequestTask whose procRequest makes one blocking call on the shared
 * static iHttpConnector proxy, and the outcome reaches the caller through its Handler and
 * HttpResultHandler pair. Long device jobs (speed test, throughput, site survey, iperf, ping,
 * traceroute, NS lookup, device discovery, link test, firmware check and download) send one start
 * request and then repeated report requests, each tracked by a counter that is -1 when idle and by
 * a task field that the matching cancel method resets. procResponse caches the login token, system
 * info, radio configs and SSID configs from finished responses, and procException or procRelogin
 * can force an app-wide logout. iHttpConnector is set only through init, connectors are looked up
 * per MAC through the static getInstance methods, and login sets the host, headers and credentials
 * used by every later request.
 */
package connect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Handler;
import android.util.Log;

import com.Melberel.EnJet.EnApplication;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.storage.StationInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.gson.Gson;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.ApiException.ExceptionType;
import com.lorsara.util.connect2.ApiRequest;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.TransferAgent;
import com.lorsara.util.connect2.TransferAgent.TransferRequest;
import com.lorsara.util.connect2.gson.DummyReq;
import com.lorsara.util.connect2.gson.GsonRes;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.lorsara.util.connect2.gson.UploadReq;

import connect.gson.Account;
import connect.gson.AccountingConfig;
import connect.gson.BandSteeringConfig;
import connect.gson.ChannelListConfig;
import connect.gson.ChannelListInfo;
import connect.gson.ControlledInfo;
import connect.gson.DevCapability;
import connect.gson.DeviceQueryInfo;
import connect.gson.DhcpServerConfig;
import connect.gson.EthernetInfo;
import connect.gson.FwDownloadConfig;
import connect.gson.FwDownloadInfo;
import connect.gson.FwImageArchiveLocalInfo;
import connect.gson.FwUpgradeConfig;
import connect.gson.FwUrl;
import connect.gson.GpsInfo;
import connect.gson.GuestNetworkConfig;
import connect.gson.HostInfo;
import connect.gson.IperfConfig;
import connect.gson.IptableRule;
import connect.gson.KickConfig;
import connect.gson.L2AclConfig;
import connect.gson.LoginInfo;
import connect.gson.MeshConfig;
import connect.gson.NslookupConfig;
import connect.gson.PingConfig;
import connect.gson.RadiusConfig;
import connect.gson.RebootConfig;
import connect.gson.SpanningTreeConfig;
import connect.gson.SsidConfig;
import connect.gson.StaModeConfig;
import connect.gson.SysConfig;
import connect.gson.SysInfo;
import connect.gson.TracerouteConfig;
import connect.gson.TrafficShaping;
import connect.gson.WdsLinkConfig;
import connect.gson.WeeklySchedule;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiScanInfo;
import connect.gson.WifiSecurityConfig;
import connect.gson.WifiThroughputConfig;
import connect.gson.metadata.GsonRules.Country;
import connect.gson.metadata.GsonRules.SsidMode;
import connect.gson.metadata.GsonRules.StaMode;
import connect.gson.metadata.GsonRules.WdsLinkMode;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;

/**
 * Each instance is one device connection, keyed by the MAC given to the base constructor and kept
 * as mID. The static fields below are shared by every instance; the non-static ones belong to that
 * one connection.
 */
public class HttpConnector extends HttpConnectorBase {
    private static final String TAG = "HttpConnector";
    private static final boolean DEBUG = false;
    private static final boolean FAKE_SCAN = false;
    public static final boolean TEST_DEVICE = false;
    public static final String TEST_CONNID = "enjetonly";

    /**
     * Read once when the class loads. setHostUrl(String) falls back to it when the URL carries no
     * port it can parse.
     */
    public static final int DEFAULT_PORT = NVMUtils.getHostPort();

    /**
     * prepareLogin applies these two values as the connect and socket timeouts before every login,
     * so they also hold for the requests that follow.
     */
    public static final int API_RETRYCONNTOUT = 20000;
    public static final int API_RETRYSESSTOUT = 20000;
    /**
     * Passed as maxTasks whenever the base getInstance is asked for a connector by MAC.
     */
    public static final int TASK_LIMIT = 3;

    /**
     * These values match Android's ConnectivityManager.TYPE_MOBILE (0) and TYPE_WIFI (1), and
     * getConnectedIface compares them with NetworkInfo.getType().
     */
    private static int TYPE_MOBILE_INTERFACE_ID = 0;
    private static int TYPE_WIFI_INTERFACE_ID = 1;

    /**
     * Counter rule shared by every polled job below: -1 means idle, the do method sets 0 once the
     * start task is launched, each report request adds 1, and every finishing, failing or cancel
     * path puts it back to -1. Report methods check for a negative value first, so a cancel stops
     * the polling chain at its next step.
     */
    private int tryInternetSpeedTestTimes = -1;
    /**
     * Holds the latest report task so its own callback can ask TransferAgent whether the device
     * still reports the job as unfinished.
     */
    private HttpRequestTask internetspeedTask = null;

    /**
     * Non-null while the set-then-get channel list sequence is running; a new public
     * getChannelList call cancels the old sequence first.
     */
    private HttpRequestTask channelListTask = null;

    private int tryThroughputTestTimes = -1;
    private HttpRequestTask throughputTask = null;
    /**
     * Cap on report polls for the internet speed test only. After a successful start the first
     * report waits 20000 ms and each later one 5000 ms, so the 14th report request goes out after
     * about 20 + 13 × 5 = 85 seconds; if that one still shows the job unfinished, the next call
     * raises the counter to 15 and ends with a time-out error.
     */
    private static final int SPEED_TEST_TIME_OUT = 14;
    private static final int SPEED_TEST_STARTUP_WAITING = 20000;
    private static final int SPEED_TEST_WAITING = 5000;
    /**
     * Site survey counter and task, under the same -1 idle rule; the task field has package
     * visibility, unlike the other task fields.
     */
    private int trySiteSurveyTimes = -1;
    HttpRequestTask sitesurveyTask = null;

    private int tryIperfTimes = -1;
    private HttpRequestTask iperfTask = null;

    /**
     * Firmware check and download counters follow the -1 idle rule and also act as a busy guard:
     * checkFwRelease and doFwDownload refuse to start while their counter is 0 or more.
     */
    private HttpRequestTask checkFwReleaseTask = null;
    private int tryFwReleaseCheckTime = -1;
    private HttpRequestTask downloadFwTask = null;
    private int tryFwDownloadTime = -1;

    private int tryPingTimes = -1;
    private HttpRequestTask pingTask = null;

    private int tryTracerouteTimes = -1;
    private HttpRequestTask tracerouteTask = null;

    private int tryNslookupTimes = -1;
    private HttpRequestTask nslookupTask = null;

    private int tryDeviceDiscoveryTimes = -1;
    private HttpRequestTask devdiscTask = null;

    private int tryLinktestTimes = -1;
    private HttpRequestTask linktestTask = null;
    /**
     * The proxy returned by HttpConnectorBase.registerSubclass in checkSuperInit, shared by every
     * instance. It stays null until init runs and becomes null again when the release handler
     * fires; procRequest bodies call it directly, and procException treats null as the API
     * shutting down or being built.
     */
    private static IHttpConnector iHttpConnector = null;
    /**
     * Application Context stored by init and read by the static getConnectedIface; releaseAll
     * clears it.
     */
    private static Context context = null;
    /**
     * MAC of the connector returned by getInstance() with no argument. It is set by the first
     * getInstance(mac, true) call or by setDefaultInstance, and cleared by releaseAll or by
     * releasing that connector.
     */
    private static String defaultMac = null;

    private String host = null;
    private int port = 0;
    private boolean isIpv6 = false;
    /**
     * Caches filled only by procResponse from finished responses; the getRadioInfo, getSsidList
     * and getSsid request methods empty the relevant entries before sending.
     */
    private SysInfo mySysInfo = null;
    private HashMap<WifiRadioType, WifiRadioConfig> myWifiRadioInfoMap = null;
    private HashMap<String, WifiConfig> myWifiConfigList = null;
    /**
     * Looked up lazily by getSocket6Factory and reset to null by prepareLogin, so each login
     * resolves the interface again.
     */
    private String iface = null; // name of network interface, not for socket interface

    /**
     * A null value makes isLoginRequired() true; procLoginResponse sets it from a response token
     * and prepareLogin clears it.
     */
    private String token = null; // session id
    /**
     * username and password are copied from the account only when a login response carries a
     * token; a later login call with a null username reuses them.
     */
    private String username = null; // last login user
    private String password = null; // last login password
    private Account account = null; // login info for account
    /**
     * Cached socket factory bound to iface; once set, getSocket6Factory returns it unchanged until
     * prepareLogin clears it.
     */
    private SocketFactory socketFactory = null;

    /**
     * Static, so it switches the base class's fake transfer mode for all connectors at once, not
     * just one instance.
     */
    public static void setFakeRequest(boolean on) {
        HttpConnectorBase.setFakeTx(on);
    }

    /**
     * Pattern used by most request methods below: build an anonymous task over the request, start
     * it and return true at once. The boolean only means the task was started; success or failure
     * arrives later through the handlers.
     */
    public boolean setSysConf(SysConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask<SysConfig, SimpleRes>(this, req, null, null, outHandler, outHandler2) {

            @Override
            public SimpleRes procRequest(TransferRequest txreq, SysConfig request, Object param, String tag) throws ApiException {
                // Runs inside the task and blocks on the HTTP call; whatever it returns is the
                // task's result, and an ApiException thrown here takes the error path.
                return iHttpConnector.SetSystemConfig(txreq, request);
            }
        }.start();
        return true;
    }

    /**
     * Sends an empty DummyReq body, and the three numbers go to Apply unchanged.
     */
    public boolean apply(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask<DummyReq, SimpleRes>(this, new DummyReq(), null, null, outHandler, outHandler2) {

            @Override
            public SimpleRes procRequest(TransferRequest txreq, DummyReq request, Object param, String tag) throws ApiException {
                return iHttpConnector.Apply(txreq, 6000, 20000, 3, request);
            }
        }.start();
        return true;
    }

    public boolean getDevCapability(Handler outHandler, HttpResultHandler outHandler2) {
        // The five-argument constructor takes no request object; only the generic types tie the
        // result to DevCapability.
        new HttpRequestTask<ApiRequest, DevCapability>(this, null, null, outHandler, outHandler2) {

            @Override
            public DevCapability procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetDevCapability(txreq);
            }
        }.start();
        return true;
    }

    public boolean getControlledInfo(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask<ApiRequest, ControlledInfo>(this, null, null, outHandler, outHandler2) {

            @Override
            public ControlledInfo procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetControlledInfo(txreq);
            }
        }.start();
        return true;
    }

    public boolean setEthernet(EthernetInfo req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask<EthernetInfo, SimpleRes>(this, req, null, null, outHandler, outHandler2) {

            @Override
            public SimpleRes procRequest(TransferRequest txreq, EthernetInfo request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetEthernet(txreq, request);
            }
        }.start();
        return true;
    }

    public boolean getEthernet(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask<ApiRequest, EthernetInfo>(this, null, null, outHandler, outHandler2) {

            @Override
            public EthernetInfo procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetEthernet(txreq);
            }
        }.start();
        return true;
    }

    public boolean setProxyHttp(HostInfo req, Handler outHandler, HttpResultHandler outHandler2) {
        // Raw task type, so the request arrives as ApiRequest and has to be cast back to HostInfo
        // before the call; the same holds for every raw-typed task below.
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetProxyHttp(txreq, (HostInfo) request);
            }
        }.start();
        return true;
    }

    public boolean setProxyHttps(HostInfo req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetProxyHttps(txreq, (HostInfo) request);
            }
        }.start();
        return true;
    }

    public boolean getProxyHttp(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetProxyHttp(txreq);
            }
        }.start();
        return true;
    }

    public boolean getProxyHttps(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetProxyHttps(txreq);
            }
        }.start();
        return true;
    }

    public boolean setIptableRules(IptableRule req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetIptableRules(txreq, (IptableRule) request);
            }
        }.start();
        return true;
    }

    public boolean getIptableRules(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetIptableRules(txreq);
            }
        }.start();
        return true;
    }

    public boolean setSpanningTree(SpanningTreeConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask<SpanningTreeConfig, SimpleRes>(this, req, null, null, outHandler, outHandler2) {

            @Override
            public SimpleRes procRequest(TransferRequest txreq, SpanningTreeConfig request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetSpanningTree(txreq, request);
            }
        }.start();
        return true;
    }

    public boolean getSpanningTree(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask<ApiRequest, SpanningTreeConfig>(this, null, null, outHandler, outHandler2) {

            @Override
            public SpanningTreeConfig procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetSpanningTree(txreq);
            }
        }.start();
        return true;
    }

    /**
     * Sets the Wi-Fi network type on the base transfer agent so requests from this connector are
     * tied to the Wi-Fi interface id.
     */
    public HttpConnector(String mac, int maxTasks) {
        super(mac, maxTasks);
        mTxAgent.setNetworkType(TYPE_WIFI_INTERFACE_ID);
    }

    /**
     * Returns false when no speed test is running. The counter is reset first so that any report
     * already queued with postDelayed finds a negative value and stops; the start and report
     * requests are then cancelled by their API names.
     */
    public boolean cancelInternetSpeedTest() {
        if(tryInternetSpeedTestTimes < 0) {
            return false;
        }
        tryInternetSpeedTestTimes = -1;
        cancelHttpRequests("StartInternetSpeedtest");
        cancelHttpRequests("ReportInternetSpeedtest");
        internetspeedTask = null;
        return true;
    }

    /**
     * Returns -1 when idle, otherwise the number of report requests sent so far.
     */
    public int getInternetSpeedTestTries() {
        return tryInternetSpeedTestTimes;
    }

    /**
     * Runs the speed test in two stages: start it, wait SPEED_TEST_STARTUP_WAITING, then poll
     * reports through reportInternetSpeedtest until the device finishes, an error occurs, the cap
     * is reached or the test is cancelled. outHandler is used to post the delays, so it must be a
     * live Handler.
     */
    public boolean doInternetSpeedTest(Handler outHandler, HttpResultHandler outHandler2) {
        boolean alive = startInternetSpeedtest(outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                // Only a SimpleRes counts as a start reply. An OK reply schedules the first
                // report, a non-OK reply becomes an error carrying reason_phrase and status_code,
                // and any other result type ends the test as a failure.
                if(result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes)result;
                    if(res.isOk()) {
                        outHandler.postDelayed(() -> {
                            // reportInternetSpeedtest returns false only when the counter is
                            // already negative, meaning a cancel came in during the delay, so the
                            // second check keeps a cancelled test from raising an error.
                            if(!reportInternetSpeedtest(outHandler, outHandler2) && tryInternetSpeedTestTimes >= 0) {
                                tryInternetSpeedTestTimes = -1; // exception
                                outHandler2.onError(new RuntimeException("fail to report internet speed!"));
                            }
                        }, SPEED_TEST_STARTUP_WAITING);
                    }
                    else {
                        tryInternetSpeedTestTimes = -1; // exception
                        outHandler2.onError(new RuntimeException("fail to start internet speed: "+res.reason_phrase+" ("+res.status_code+")"));
                    }
                }
                else {
                    tryInternetSpeedTestTimes = -1; // exception
                    if(result instanceof Exception) {
                        outHandler2.onError((Exception)result);
                    }
                    else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                tryInternetSpeedTestTimes  = -1;
                outHandler2.onError(e);
            }
        });
        // startInternetSpeedtest always returns true, so the counter becomes 0 here, right after
        // the start task has been launched.
        tryInternetSpeedTestTimes = alive ? 0 : -1;
        return alive;
    }

    /**
     * Sends the start request with a fresh empty DummyReq and passes the reply straight to the
     * handler built in doInternetSpeedTest.
     */
    private boolean startInternetSpeedtest(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartInternetSpeedtest(txreq, new DummyReq());
            }
        }.start();
        return true;
    }

    /**
     * One poll step. It raises the counter, checks the SPEED_TEST_TIME_OUT cap, then sends a
     * report request whose callback either schedules the next poll or delivers the final result.
     */
    private boolean reportInternetSpeedtest(final Handler outHandler, final HttpResultHandler outHandler2) {
        if(tryInternetSpeedTestTimes < 0) {
            return false;
        }
        // Worked case: the first call takes the counter from 0 to 1. Calls that bring it to 1
        // through 14 each send a request, and the call that brings it to 15 lands in the time-out
        // branch.
        ++tryInternetSpeedTestTimes;
        int maxWaitingTimes = SPEED_TEST_TIME_OUT;
        if(tryInternetSpeedTestTimes > maxWaitingTimes) {
            tryInternetSpeedTestTimes = -1;
            internetspeedTask = null;
            outHandler2.onError(new RuntimeException("internet speed test time out!"));
            // Returns true even on time-out because the error has already been delivered here;
            // returning false would not add a second error, since the counter is already -1.
            return true;
        }
        internetspeedTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                // If a cancel cleared the field before this callback, alive stays false and the
                // result is passed on as if the test had finished.
                if(internetspeedTask != null) {
                    alive = TransferAgent.isHttpUnfinished(internetspeedTask.getRequestAgent());
                }
                // While the device reports the job as unfinished, another poll is queued
                // SPEED_TEST_WAITING ms later instead of delivering this partial result.
                if(alive) {
                    outHandler.postDelayed(() -> {
                        if(!reportInternetSpeedtest(outHandler, outHandler2) && tryInternetSpeedTestTimes >= 0) {
                            tryInternetSpeedTestTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report internet speed!"));
                        }
                    }, SPEED_TEST_WAITING);
                }
                else {
                    // Finished: reset the counter and task before forwarding, so a new test can
                    // start from inside the caller's onResult.
                    tryInternetSpeedTestTimes = -1;
                    internetspeedTask = null;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                tryInternetSpeedTestTimes = -1;
                internetspeedTask = null;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportInternetSpeedtest(txreq);
            }
        };
        // The field is assigned before start so the callback can read internetspeedTask to check
        // whether its own request is unfinished.
        internetspeedTask.start();
        return true;
    }

    /**
     * The radio type's tag travels as the task tag, and procRequest maps it to the 2.4 GHz, 5 GHz
     * or second 5 GHz endpoint.
     */
    public boolean setRadioConfig(WifiRadioType type, WifiRadioConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, type.getTag(), outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                if(tag.equals(WifiRadioType.RADIO_24G.getTag())) {
                    return iHttpConnector.SetRadio24GConfig(txreq, (WifiRadioConfig)request);
                }
                else if(tag.equals(WifiRadioType.RADIO_5G.getTag())) {
                    return iHttpConnector.SetRadio5GConfig(txreq, (WifiRadioConfig)request);
                }
                else if(tag.equals(WifiRadioType.RADIO_5G2.getTag())) {
                    return iHttpConnector.SetRadio5G2Config(txreq, (WifiRadioConfig)request);
                }
                else {
                    // A tag matching none of the three radio types sends nothing, and the task
                    // result is null.
                    return null;
                }
            }
        }.start();
        return true;
    }

    public boolean setWifiMesh(MeshConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetWifiMesh(txreq, (MeshConfig) request);
            }
        }.start();
        return true;
    }

    public boolean getWifiMesh(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiMesh(txreq);
            }
        }.start();
        return true;
    }

    public boolean getWifiMeshGroupInfo(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiMeshGroupInfo(txreq);
            }
        }.start();
        return true;
    }

    public boolean getWifiMeshGroupTreeTopo(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiMeshGroupTreeTopo(txreq);
            }
        }.start();
        return true;
    }

    /**
     * The mesh node id travels as the task param and is cast back to String for the call.
     */
    public boolean getWifiMeshGroupNodeInfo(String id, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, id, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiMeshGroupNodeInfo(txreq, (String)param);
            }
        }.start();
        return true;
    }

    /**
     * Here the SSID mode's tag is the third constructor argument and the SSID name the fourth.
     * procRequest receives them as param and tag and passes them to SetWifiInfo in that order; the
     * per-SSID methods below use the same layout.
     */
    public boolean setWifiInfo(WifiConfig req, SsidMode mode, String ssid,
                               Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetWifiInfo(txreq, (String)param, tag, (WifiConfig) request);
            }
        }.start();
        return true;
    }

    public boolean setWifiSecurity(WifiSecurityConfig req, SsidMode mode, String ssid,
                                   Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetWifiSecurity(txreq, (String)param, tag, (WifiSecurityConfig) request);
            }
        }.start();
        return true;
    }

    public boolean getWifiSecurity(SsidMode mode, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiSecurity(txreq, (String)param, tag);
            }
        }.start();
        return true;
    }

    public boolean setWifiGuestNetwork(GuestNetworkConfig req, SsidMode mode, String ssid,
                                       Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetWifiGuestNetwork(txreq, (String)param, tag, (GuestNetworkConfig) request);
            }
        }.start();
        return true;
    }

    public boolean getWifiGuestNetwork(SsidMode mode, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiGuestNetwork(txreq, (String)param, tag);
            }
        }.start();
        return true;
    }

    public boolean setAccountingConfig(AccountingConfig req, SsidMode mode, String ssid,
                                       Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetAccountingConfig(txreq, (String)param, tag, (AccountingConfig) request);
            }
        }.start();
        return true;
    }

    public boolean getAccountingConfig(SsidMode mode, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetAccountingConfig(txreq, (String)param, tag);
            }
        }.start();
        return true;
    }

    public boolean setTrafficShaping(TrafficShaping req, SsidMode mode, String ssid,
                                     Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetTrafficShaping(txreq, (String)param, tag, (TrafficShaping) request);
            }
        }.start();
        return true;
    }


    public boolean getTrafficShaping(SsidMode mode, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetTrafficShaping(txreq, (String)param, tag);
            }
        }.start();
        return true;
    }

    public boolean setBandSteering(BandSteeringConfig req, SsidMode mode, String ssid,
                                   Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetBandSteering(txreq, (String)param, tag, (BandSteeringConfig) request);
            }
        }.start();
        return true;
    }


    public boolean getBandSteering(SsidMode mode, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetBandSteering(txreq, (String)param, tag);
            }
        }.start();
        return true;
    }

    public boolean setRadiusServer(RadiusConfig req, SsidMode mode, String ssid,
                                   Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetRadiusServer(txreq, (String)param, tag, (RadiusConfig) request);
            }
        }.start();
        return true;
    }

    public boolean getRadiusServer(SsidMode mode, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetRadiusServer(txreq, (String)param, tag);
            }
        }.start();
        return true;
    }

    public boolean setWeeklySchedule(WeeklySchedule req, SsidMode mode, String ssid,
                                     Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetWeeklySchedule(txreq, (String)param, tag, (WeeklySchedule) request);
            }
        }.start();
        return true;
    }

    public boolean getWeeklySchedule(SsidMode mode, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWeeklySchedule(txreq, (String)param, tag);
            }
        }.start();
        return true;
    }

    public boolean setL2acl(L2AclConfig req, SsidMode mode, String ssid,
                            Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetL2acl(txreq, (String)param, tag, (L2AclConfig) request);
            }
        }.start();
        return true;
    }

    public boolean getL2acl(SsidMode mode, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetL2acl(txreq, (String)param, tag);
            }
        }.start();
        return true;
    }

    /**
     * Sends the KickConfig to the device's SetKickMac endpoint for the given SSID mode and name.
     */
    public boolean kickDevice(KickConfig req, SsidMode mode, String ssid,
                              Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, mode.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetKickMac(txreq, (String)param, tag, (KickConfig) request);
            }
        }.start();
        return true;
    }

    /**
     * Only the StaMode tag is sent along with the config, as the task tag; param is unused.
     */
    public boolean setStaModeConfig(StaMode type, StaModeConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, type.getTag(), outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetStaModeConfig(txreq, tag, (StaModeConfig) request);
            }
        }.start();
        return true;
    }

    public boolean getStaModeConfig(StaMode type, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, type.getTag(), outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetStaModeConfig(txreq, tag);
            }
        }.start();
        return true;
    }

    /**
     * Returns nothing, unlike most request methods; the outcome is reported only through the
     * handlers.
     */
    public void setDhcpServerConfig(DhcpServerConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetGuestNetworkConfig(txreq, (DhcpServerConfig)request);
            }
        }.start();
    }

    public void getDhcpServerConfig(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetGuestNetworkConfig(txreq);
            }
        }.start();
    }
    /**
     * Returns true only when a channel list sequence was active. Both the set and get steps are
     * cancelled by API name, and the field is cleared so the next getChannelList starts fresh.
     */
    public boolean cancelChannelListRequest() {
        if(channelListTask != null) {
            cancelHttpRequests("SetChannelList");
            cancelHttpRequests("GetChannelList");
            channelListTask = null;
            return true;
        }
        return false;
    }

    /**
     * Two-step query: SetChannelList sends the country and green-mode choice, and on an OK reply
     * the private overload fetches the lists with GetChannelList. Always returns true; outHandler2
     * gets either the channel lists or one error.
     */
    public boolean getChannelList(String country, boolean greenmode,
                                  Handler outHandler, HttpResultHandler outHandler2) {
        // clean previous reservation
        if(channelListTask != null) {
            // Cancelling first leaves only one sequence writing channelListTask, so an earlier
            // sequence's callbacks cannot clear the new one's reference.
            Log.i(TAG, "cancel previous channel list request...");
            cancelChannelListRequest();
        }

        // req -> report
        channelListTask = new HttpRequestTask(this, new ChannelListConfig(country, greenmode), null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                if(result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes)result;
                    if(res.isOk()) {
                        // The private overload always returns true, so this error branch is
                        // reached only if that changes.
                        if(!getChannelList(outHandler, outHandler2, country, greenmode)) {
                            channelListTask = null;
                            outHandler2.onError(new RuntimeException("fail to get channel list for " + country + "!"));
                        }
                    }
                    else {
                        // A non-OK set reply ends the sequence with an error naming the country,
                        // reason_phrase and status_code.
                        channelListTask = null;
                        outHandler2.onError(new RuntimeException("fail to get channel list for " + country + ": " + res.reason_phrase + "(" + res.status_code + ")"));
                    }
                }
                else {
                    channelListTask = null;
                    if(result instanceof Exception) {
                        outHandler2.onError((Exception)result);
                    }
                    else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                channelListTask = null;
                outHandler2.onError(e);
            }
        }) {
            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetChannelList(txreq, (ChannelListConfig)request);
            }
        };
        channelListTask.start();
        return true;
    }

    /**
     * Second step of the channel list query. On success the field is cleared and the device's
     * result is forwarded unchanged.
     */
    private boolean getChannelList(Handler outHandler, HttpResultHandler outHandler2,
                                   final String country, final boolean greenmode) {
        channelListTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            @Override
            public void onResult(Object result) {
                channelListTask = null;
                outHandler2.onResult(result);
            }

            @Override
            public void onError(Exception e) {
                channelListTask = null;
                // A null exception message is treated as "Internal Server Error", so an exception
                // without a message also qualifies for the fallback below.
                String message = e.getMessage() == null ? "Internal Server Error" : e.getMessage();

                // fixed channel lists when the device fails for UAE without green mode
                if(Country.UnitedArabEmirates.getTag().equals(country)
                        && !greenmode && message.contains("Internal Server Error")) {
                    Gson gson = new Gson();
                    ChannelListInfo rad24gList = gson.fromJson("{ \"ht_20\": [ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 ], " +
                            "\"ht_20_40\": [ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 ], " +
                            "\"ht_40\": [ 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13 ] }", ChannelListInfo.class);
                    ChannelListInfo rad5gList = gson.fromJson("{ \"ht_20\": [ 36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 140, 149, 153, 157, 161, 165 ], " +
                            "\"ht_40\": [ 36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 132, 136, 149, 153, 157, 161 ], " +
                            "\"ht_80\": [ 36, 40, 44, 48, 52, 56, 60, 64, 100, 104, 108, 112, 116, 120, 124, 128, 149, 153, 157, 161 ] }", ChannelListInfo.class);
                    Map<WifiRadioType, ChannelListInfo> retval = new HashMap<>();
                    retval.put(WifiRadioType.RADIO_24G, rad24gList);
                    retval.put(WifiRadioType.RADIO_5G, rad5gList);
                    // The fallback map is delivered through onResult, so the caller cannot tell it
                    // apart from a device answer except by its type, Map<WifiRadioType,
                    // ChannelListInfo>.
                    outHandler2.onResult(retval);
                }
                else {
                    outHandler2.onError(e);
                }
            }
        }) {
            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetChannelList(txreq);
            }
        };
        channelListTask.start();
        return true;
    }

    /**
     * The WDS link mode's tag travels as the task tag, and procRequest sends it with the config.
     */
    public boolean setWdsLinkConfig(WdsLinkMode mode, WdsLinkConfig req,
                                    Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, mode.getTag(), outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetWdsLinkConfig(txreq, tag, (WdsLinkConfig) request);
            }
        }.start();
        return true;
    }

    public boolean getWdsLinkConfig(WdsLinkMode mode, Handler outHandler, HttpResultHandler outHandler2) {
    new HttpRequestTask(this, null, null, mode.getTag(), outHandler, outHandler2) {

        @Override
        public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
            return iHttpConnector.GetWdsLinkConfig(txreq, tag);
        }
    }.start();
    return true;
}

    public boolean getWifiClientInfo(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiClientInfo(txreq);
            }
        }.start();
        return true;
    }

    /**
     * Same cancel steps as the speed test: reset the counter so queued polls stop, cancel both API
     * names and drop the report task.
     */
    public boolean cancelThroughputTest() {
        if (tryThroughputTestTimes < 0) {
            return false;
        }
        tryThroughputTestTimes = -1;
        cancelHttpRequests("StartThroughput");
        cancelHttpRequests("ReportThroughput");
        throughputTask = null;
        return true;
    }

    public int getThroughputTestTries() {
        return tryThroughputTestTimes;
    }

    /**
     * Starts a throughput test toward host and mac_dst, waits 3000 ms after an OK start and then
     * polls through reportThroughput. Unlike the speed test there is no poll cap, so the chain
     * ends only when the device finishes, an error occurs or the test is cancelled.
     */
    public boolean doThroughputTest(String host, String mac_dst, Handler outHandler, HttpResultHandler outHandler2) {
        boolean alive = startThroughput(new WifiThroughputConfig(host,mac_dst), outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                if(result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes)result;
                    if(res.isOk()) {
                        outHandler.postDelayed(() -> {
                            if(!reportThroughput(host, outHandler, outHandler2) && tryThroughputTestTimes >= 0) {
                                tryThroughputTestTimes = -1; // exception
                                outHandler2.onError(new RuntimeException("fail to report throughput!"));
                            }
                        }, 3000);
                    }
                    else {
                        tryThroughputTestTimes = -1; // exception
                        outHandler2.onError(new RuntimeException("fail to start throughput: "+res.reason_phrase+" ("+res.status_code+")"));
                    }
                }
                else {
                    tryThroughputTestTimes = -1; // exception
                    if(result instanceof Exception) {
                        outHandler2.onError((Exception)result);
                    }
                    else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                tryThroughputTestTimes  = -1;
                outHandler2.onError(e);
            }
        });
        tryThroughputTestTimes = alive ? 0 : -1;
        return alive;
    }

    private boolean startThroughput(WifiThroughputConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartThroughput(txreq, (WifiThroughputConfig)request);
            }
        }.start();
        return true;
    }

    /**
     * host is passed both as the task tag and as the ReportThroughput argument. Polls repeat every
     * 1000 ms while the device reports the test as unfinished.
     */
    private boolean reportThroughput(final String host, final Handler outHandler, final HttpResultHandler outHandler2) {
        if(tryThroughputTestTimes < 0) {
            return false;
        }
        ++tryThroughputTestTimes;
        throughputTask = new HttpRequestTask(this, null, null, host, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                if(throughputTask != null) {
                    alive = TransferAgent.isHttpUnfinished(throughputTask.getRequestAgent());
                }
                if(alive) {
                    outHandler.postDelayed(() -> {
                        if(!reportThroughput(host, outHandler, outHandler2) && tryThroughputTestTimes >= 0) {
                            tryThroughputTestTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report throughput!"));
                        }
                    }, 1000);
                }
                else {
                    tryThroughputTestTimes = -1;
                    throughputTask = null;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                tryThroughputTestTimes = -1;
                throughputTask = null;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportThroughput(txreq, host);
            }
        };
        throughputTask.start();
        return true;
    }

    /**
     * Returns false when no survey is running; otherwise it resets the counter, cancels both
     * survey API names and drops the report task.
     */
    public boolean cancelSiteSurvey() {
        if(trySiteSurveyTimes < 0) {
            return false;
        }
        trySiteSurveyTimes = -1;
        cancelHttpRequests("StartSiteSurvey");
        cancelHttpRequests("ReportSiteSurvey");
        sitesurveyTask = null;
        return true;
    }

    public int getSiteSurveyTries() {
        return trySiteSurveyTimes;
    }


    // fixed scan result for testing without a device
    private static void buildSiteSurveyResult(HttpResultHandler outHandler2 ) {
        List<WifiScanInfo> scanInfo = new ArrayList<>();

        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "PSK" ,-72));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:15","EWS123", "" , -56 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:17","EWS456", "" , -38 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:14","EWS123", "WEP" , -60 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:10","EWS456", "PSK" , -37 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:11","EWS678", "PSK" , -89 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:11","EWS678", "PSK" , -89 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "" , -2 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "" , -42 ));

        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "PSK" , -52 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "" , -62 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "WEP" , -72 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "PSK" , -92 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "PSK" , -2 ));
        scanInfo.add(new WifiScanInfo("8C:9E:15:23:6F:20","EWS123", "" , -12));

        Map<WifiRadioType, WifiScanInfo[]> map = new HashMap<>();
        map.put(WifiRadioType.RADIO_5G, scanInfo.toArray(new WifiScanInfo[0]));
        outHandler2.onResult(map);
    }

    /**
     * Site survey flow: start, wait 3000 ms after an OK reply, then poll every 2000 ms through
     * reportSiteSurvey with no cap until finished, failed or cancelled.
     */
    public boolean doSiteSurvey(Handler outHandler, HttpResultHandler outHandler2) {

        boolean alive = startSiteSurvey(outHandler, new HttpResultHandler() {
            public void onResult(Object result) {


                if (result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes) result;
                    if (res.isOk()) {
                        outHandler.postDelayed(() -> {
                            if (!reportSiteSurvey(outHandler, outHandler2) && trySiteSurveyTimes >= 0) {
                                trySiteSurveyTimes = -1; // exception
                                outHandler2.onError(new RuntimeException("fail to report site survey!"));
                            }
                        }, 3000);
                    } else {
                        trySiteSurveyTimes = -1; // exception
                        outHandler2.onError(new RuntimeException("fail to start site survey: " + res.reason_phrase + " (" + res.status_code + ")"));
                    }
                } else {
                    trySiteSurveyTimes = -1; // exception
                    if (result instanceof Exception) {
                        outHandler2.onError((Exception) result);
                    } else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                trySiteSurveyTimes = -1;
                outHandler2.onError(e);
            }
        });
        trySiteSurveyTimes = alive ? 0 : -1;
        return alive;
    }

    private boolean startSiteSurvey(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartSiteSurvey(txreq, new DummyReq());
            }
        }.start();
        return true;
    }

    private boolean reportSiteSurvey(Handler outHandler, HttpResultHandler outHandler2) {
        if (trySiteSurveyTimes < 0) {
            return false;
        }
        // Each poll raises the counter, so getSiteSurveyTries shows how many report requests have
        // been sent.
        ++trySiteSurveyTimes;
        sitesurveyTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                if (sitesurveyTask != null) {
                    alive = TransferAgent.isHttpUnfinished(sitesurveyTask.getRequestAgent());
                }
                if (alive) {
                    outHandler.postDelayed(() -> {
                        if (!reportSiteSurvey(outHandler, outHandler2) && trySiteSurveyTimes >= 0) {
                            trySiteSurveyTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report site survey!"));
                        }
                    }, 2000);
                } else {
                    trySiteSurveyTimes = -1;
                    sitesurveyTask = null;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                trySiteSurveyTimes = -1;
                sitesurveyTask = null;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportSiteSurvey(txreq);
            }
        };
        sitesurveyTask.start();
        return true;
    }

    /**
     * Single request with no polling; the result goes straight to the caller's handlers.
     */
    public boolean getEzmcloudInfo(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetEzmcloudInfo(txreq);
            }
        }.start();
        return true;
    }

    /**
     * Returns false when iperf is idle; otherwise the counter is reset before the two cancels, so
     * a queued report sees -1 and stops.
     */
    public boolean cancelIperf() {
        if(tryIperfTimes < 0) {
            return false;
        }

        tryIperfTimes = -1;
        cancelHttpRequests("StartIperf");
        cancelHttpRequests("ReportIperf");
        iperfTask = null;
        return true;
    }

    public int getIperfTries() {
        return tryIperfTimes;
    }

    /**
     * Starts iperf against serverIp and port for the given period, then polls reportIperf 3000 ms
     * after an OK start and every 1000 ms after that.
     */
    public boolean doIperf(String serverIp, int port, int period, Handler outHandler, HttpResultHandler outHandler2) {
        boolean alive = startIperf(new IperfConfig(serverIp, port, period), outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                if(result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes)result;
                    if(res.isOk()) {
                        outHandler.postDelayed(() -> {
                            if(!reportIperf(outHandler, outHandler2) && tryIperfTimes >= 0) {
                                tryIperfTimes = -1; // exception
                                outHandler2.onError(new RuntimeException("fail to report iperf!"));
                            }
                        }, 3000);
                    }
                    else if(res.isBusy()) {
                        tryIperfTimes = -1; // exception
                        outHandler2.onError(new ApiException(ExceptionType.BUSY_CONN, "iperf is busy: "+res.reason_phrase+" ("+res.status_code+")", result));
                    }
                    else {
                        tryIperfTimes = -1; // exception
                        outHandler2.onError(new ApiException(ExceptionType.NG_RES, "fail to start iperf: "+res.reason_phrase+" ("+res.status_code+")", result));
                    }
                }
                else {
                    tryIperfTimes = -1; // exception
                    if(result instanceof Exception) {
                        outHandler2.onError((Exception)result);
                    }
                    else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                tryIperfTimes  = -1;
                outHandler2.onError(e);
            }
        });
        tryIperfTimes = alive ? 0 : -1;
        return alive;
    }

    private boolean startIperf(IperfConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartIperf(txreq, (IperfConfig)request);
            }
        }.start();
        return true;
    }

    /**
     * Polls every 1000 ms with no cap while TransferAgent reports the request as unfinished.
     */
    private boolean reportIperf(Handler outHandler, HttpResultHandler outHandler2) {
        if(tryIperfTimes < 0) {
            return false;
        }
        ++tryIperfTimes;
        iperfTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                if(iperfTask != null) {
                    alive = TransferAgent.isHttpUnfinished(iperfTask.getRequestAgent());
                }
                if(alive) {
                    outHandler.postDelayed(() -> {
                        if(!reportIperf(outHandler, outHandler2) && tryIperfTimes >= 0) {
                            tryIperfTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report iperf!"));
                        }
                    }, 1000);
                }
                else {
                    tryIperfTimes = -1;
                    iperfTask = null;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                tryIperfTimes = -1;
                iperfTask = null;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportIperf(txreq);
            }
        };
        iperfTask.start();
        return true;
    }

    /**
     * Only asks the device to start a backup; getBackupConfig fetches the report separately, and
     * the caller decides when to call it.
     */
    public boolean backupConfig(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartBackupConfig(txreq, new DummyReq());
            }
        }.start();
        return true;
    }

    public boolean getBackupConfig(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportBackupConfig(txreq);
            }
        }.start();
        return true;
    }

    /**
     * Only triggers the restore on the device. The configuration file is sent by
     * uploadRestoreConfig, and its status is read with checkUploadedRestoreConfigInfo.
     */
    public boolean restoreConfig(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartRestoreConfig(txreq, new DummyReq());
            }
        }.start();
        return true;
    }

    /**
     * Returns false when no check is running. Resetting the counter also makes the pending report
     * callbacks, which check for a negative counter, return without calling the caller.
     */
    public boolean cancelFwReleaseCheck() {
        if(tryFwReleaseCheckTime < 0) {
            return false;
        }
        tryFwReleaseCheckTime = -1;
        cancelHttpRequests("StartFwCheck");
        cancelHttpRequests("ReportFwCheck");
        checkFwReleaseTask = null;
        return true;
    }

    /**
     * Returns false without sending anything while a check is already in progress. Otherwise it
     * sends StartFwCheck with the URL, and an OK reply hands over to getFwReleaseInfo for polling;
     * busy and other failures become BUSY_CONN and NG_RES ApiExceptions.
     */
    public boolean checkFwRelease(String url, Handler outHandler, HttpResultHandler outHandler2) {
        if(tryFwReleaseCheckTime >= 0) {
            Log.w(TAG, "getFwReleaseInfo is busy!");
            return false;
        }

        HttpRequestTask<FwUrl, SimpleRes> task = new HttpRequestTask<FwUrl, SimpleRes>(this, new FwUrl(url), null, null, outHandler, new HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes o) {
                if (o.isOk()) {
                    getFwReleaseInfo(outHandler, outHandler2);
                } else if(o.isBusy()) {
                    tryFwReleaseCheckTime = -1;
                    checkFwReleaseTask = null;
                    outHandler2.onError(new ApiException(ExceptionType.BUSY_CONN, "Please retry later: "+o.reason_phrase+" ("+o.status_code+")", null));
                } else {
                    tryFwReleaseCheckTime = -1;
                    checkFwReleaseTask = null;
                    outHandler2.onError(new ApiException(ExceptionType.NG_RES, "Connection error: "+o.reason_phrase+" ("+o.status_code+")", null));
                }
            }

            @Override
            public void onError(Exception e) {
                tryFwReleaseCheckTime = -1;
                checkFwReleaseTask = null;
                outHandler2.onError(e);
            }
        }) {
            @Override
            public SimpleRes procRequest(TransferRequest txreq, FwUrl apiRequest, Object param, String tag) throws ApiException {
                return iHttpConnector.StartFwCheck(txreq, apiRequest);
            }
        };
        // The counter and task are set before start, so a second call made while the start request
        // is pending is refused by the busy guard above.
        tryFwReleaseCheckTime = 0;
        checkFwReleaseTask = task;
        task.start();
        return true;
    }

    /**
     * One poll of the firmware check. It raises the counter (1 on the first report), records the
     * task, and in the callback either schedules the next poll 1000 ms later or delivers the final
     * FwImageArchiveLocalInfo.
     */
    private void getFwReleaseInfo(Handler outHandler, HttpResultHandler outHandler2) {
        HttpRequestTask<ApiRequest, FwImageArchiveLocalInfo> task = new HttpRequestTask<ApiRequest, FwImageArchiveLocalInfo>(this, null, null, outHandler, new HttpResultHandler<FwImageArchiveLocalInfo>() {
            @Override
            public void onResult(FwImageArchiveLocalInfo o) {
                if(tryFwReleaseCheckTime < 0) { // for cancelled by user
                    return;
                }

                boolean alive = false;
                if(checkFwReleaseTask != null) {
                    // Checks the report task stored in checkFwReleaseTask just before it started,
                    // which is this same request unless a cancel or a later poll replaced it.
                    alive = TransferAgent.isHttpUnfinished(checkFwReleaseTask.getRequestAgent());
                }

                if(alive) {
                    outHandler.postDelayed(() -> {
                        if(tryFwReleaseCheckTime < 0) { // for cancelled by user
                            return;
                        }
                        getFwReleaseInfo(outHandler, outHandler2);
                    }, 1000);
                } else {
                    tryFwReleaseCheckTime = -1;
                    checkFwReleaseTask = null;
                    outHandler2.onResult(o);
                }
            }

            @Override
            public void onError(Exception e) {
                if(tryFwReleaseCheckTime < 0) { // for cancelled by user
                    return;
                }
                tryFwReleaseCheckTime = -1;
                checkFwReleaseTask = null;
                outHandler2.onError(e);
            }
        }) {
            @Override
            public FwImageArchiveLocalInfo procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportFwCheck(txreq);
            }
        };
        tryFwReleaseCheckTime++;
        checkFwReleaseTask = task;
        task.start();
    }


    public boolean cancelFwDownload() {
        if (tryFwDownloadTime < 0) {
            return false;
        }
        tryFwDownloadTime = -1;
        cancelHttpRequests("StartFwDownload");
        cancelHttpRequests("ReportFwDownload");
        downloadFwTask = null;
        return true;
    }

    /**
     * The int token parameter hides the session token field; it goes only into the
     * FwDownloadConfig next to the URL. Returns false while a download is already tracked, with
     * the same busy and NG_RES handling as checkFwRelease.
     */
    public boolean doFwDownload(String url, int token, Handler outHandler, HttpResultHandler outHandler2) {
        if(tryFwDownloadTime >= 0) {
            Log.w(TAG, "doFwDownload is busy!");
            return false;
        }

        HttpRequestTask<FwDownloadConfig, SimpleRes> task = new HttpRequestTask<FwDownloadConfig, SimpleRes>(this, new FwDownloadConfig(token, url), null, null, outHandler, new HttpResultHandler<SimpleRes>() {
            @Override
            public void onResult(SimpleRes o) {
                if (o.isOk()) {
                    reportFwDownload(outHandler, outHandler2);
                } else if(o.isBusy()) {
                    tryFwDownloadTime = -1;
                    downloadFwTask = null;
                    outHandler2.onError(new ApiException(ExceptionType.BUSY_CONN, "Please retry later: "+o.reason_phrase+" ("+o.status_code+")", null));
                } else {
                    tryFwDownloadTime = -1;
                    downloadFwTask = null;
                    outHandler2.onError(new ApiException(ExceptionType.NG_RES, "Connection error: "+o.reason_phrase+" ("+o.status_code+")", null));
                }
            }

            @Override
            public void onError(Exception e) {
                tryFwDownloadTime = -1;
                downloadFwTask = null;
                outHandler2.onError(e);
            }
        }) {
            @Override
            public SimpleRes procRequest(TransferRequest txreq, FwDownloadConfig apiRequest, Object param, String tag) throws ApiException {
                return iHttpConnector.StartFwDownload(txreq, apiRequest);
            }
        };
        // Marking the download busy before start keeps a quick second call from launching a
        // parallel download.
        tryFwDownloadTime = 0;
        downloadFwTask = task;
        task.start();
        return true;
    }

    /**
     * Polls ReportFwDownload every 1000 ms while the device shows it unfinished, and returns
     * silently from any callback that arrives after a cancel.
     */
    private void reportFwDownload(Handler outHandler, HttpResultHandler outHandler2) {
        HttpRequestTask<ApiRequest, FwDownloadInfo> task = new HttpRequestTask<ApiRequest, FwDownloadInfo>(this, null, null, outHandler, new HttpResultHandler<FwDownloadInfo>() {
            @Override
            public void onResult(FwDownloadInfo o) {
                if(tryFwDownloadTime < 0) { // for cancelled by user
                    return;
                }

                boolean alive = false;
                if(downloadFwTask != null) {
                    alive = TransferAgent.isHttpUnfinished(downloadFwTask.getRequestAgent());
                }

                if(alive) {
                    outHandler.postDelayed(() -> {
                        if(tryFwDownloadTime < 0) { // for cancelled by user
                            return;
                        }
                        reportFwDownload(outHandler, outHandler2);
                    }, 1000);
                } else {
                    tryFwDownloadTime = -1;
                    downloadFwTask = null;
                    outHandler2.onResult(o);
                }
            }

            @Override
            public void onError(Exception e) {
                if(tryFwDownloadTime < 0) { // for cancelled by user
                    return;
                }
                tryFwDownloadTime = -1;
                downloadFwTask = null;
                outHandler2.onError(e);
            }
        }) {
            @Override
            public FwDownloadInfo procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportFwDownload(txreq);
            }
        };
        // The counter grows by one per report request, so it starts at 1 for the first poll after
        // the start step set it to 0.
        tryFwDownloadTime++;
        downloadFwTask = task;
        task.start();
    }

    /**
     * Sends an empty DummyReq; the reply is delivered as-is and no connection state is changed
     * here.
     */
    public boolean reboot(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.Reboot(txreq, new DummyReq());
            }
        }.start();
        return true;
    }

    public boolean getRebootConfig(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetRebootConfig(txreq);
            }
        }.start();
        return true;
    }

    public boolean setRebootConfig(RebootConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetRebootConfig(txreq, (RebootConfig) request);
            }
        }.start();
        return true;
    }

    /**
     * Same shape as reboot: an empty DummyReq is sent to ResettoDefault and no local cache is
     * cleared.
     */
    public boolean resettoDefault(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ResettoDefault(txreq, new DummyReq());
            }
        }.start();
        return true;
    }


    /**
     * Returns false when no ping runs; otherwise it resets the counter, cancels both ping API
     * names and drops the report task.
     */
    public boolean cancelPing() {
        if (tryPingTimes < 0) {
            return false;
        }
        tryPingTimes = -1;
        cancelHttpRequests("StartPing");
        cancelHttpRequests("ReportPing");
        pingTask = null;
        return true;
    }

    public int getPingTries() {
        return tryPingTimes;
    }

    /**
     * Pings host with count packets of size bytes on the device: start, wait 3000 ms after an OK
     * reply, then poll every 1000 ms with no cap.
     */
    public boolean doPing(String host, int count, int size, Handler outHandler, HttpResultHandler outHandler2) {
        boolean alive = startPing(new PingConfig(host, count, size), outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                if (result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes) result;
                    if (res.isOk()) {
                        outHandler.postDelayed(() -> {
                            if (!reportPing(outHandler, outHandler2) && tryPingTimes >= 0) {
                                tryPingTimes = -1; // exception
                                outHandler2.onError(new RuntimeException("fail to report ping!"));
                            }
                        }, 3000);
                    } else {
                        tryPingTimes = -1; // exception
                        outHandler2.onError(new RuntimeException("fail to start ping: " + res.reason_phrase + " (" + res.status_code + ")"));
                    }
                } else {
                    tryPingTimes = -1; // exception
                    if (result instanceof Exception) {
                        outHandler2.onError((Exception) result);
                    } else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                tryPingTimes  = -1;
                outHandler2.onError(e);
            }
        });
        tryPingTimes = alive ? 0 : -1;
        return alive;
    }

    private boolean startPing(PingConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartPing(txreq, (PingConfig)request);
            }
        }.start();
        return true;
    }

    /**
     * Unlike most other report methods, the callbacks here reset only the counter and leave
     * pingTask pointing at the last report task.
     */
    private boolean reportPing(Handler outHandler, HttpResultHandler outHandler2) {
        if (tryPingTimes < 0) {
            return false;
        }
        ++tryPingTimes;
        pingTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                if (pingTask != null) {
                    alive = TransferAgent.isHttpUnfinished(pingTask.getRequestAgent());
                }
                if (alive) {
                    outHandler.postDelayed(() -> {
                        if (!reportPing(outHandler, outHandler2) && tryPingTimes >= 0) {
                            tryPingTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report ping!"));
                        }
                    }, 1000);
                } else {
                    tryPingTimes = -1;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                tryPingTimes = -1;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportPing(txreq);
            }
        };
        pingTask.start();
        return true;
    }

    /**
     * Returns false when idle; otherwise it resets the counter so queued polls stop, then cancels
     * both traceroute API names.
     */
    public boolean cancelTraceroute() {
        if (tryTracerouteTimes < 0) {
            return false;
        }
        tryTracerouteTimes = -1;
        cancelHttpRequests("StartTraceroute");
        cancelHttpRequests("ReportTraceroute");
        tracerouteTask = null;
        return true;
    }

    public int getTracerouteTries() {
        return tryTracerouteTimes;
    }

    /**
     * Traceroute to host, with the same start, 3000 ms wait and 1000 ms poll cycle as ping, but a
     * busy start is reported as a BUSY_CONN ApiException.
     */
    public boolean doTraceroute(String host, Handler outHandler, HttpResultHandler outHandler2) {
        boolean alive = startTraceroute(new TracerouteConfig(host), outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                if (result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes) result;
                    if (res.isOk()) {
                        outHandler.postDelayed(() -> {
                            if (!reportTraceroute(outHandler, outHandler2) && tryTracerouteTimes >= 0) {
                                tryTracerouteTimes = -1; // exception
                                outHandler2.onError(new RuntimeException("fail to report traceroute!"));
                            }
                        }, 3000);
                    } else if(res.isBusy()) {
                        tryTracerouteTimes = -1; // exception
                        outHandler2.onError(new ApiException(ExceptionType.BUSY_CONN, "traceroute is busy: "+res.reason_phrase+" ("+res.status_code+")", result));
                    } else {
                        tryTracerouteTimes = -1; // exception
                        outHandler2.onError(new ApiException(ExceptionType.NG_RES, "fail to start traceroute: " + res.reason_phrase + " (" + res.status_code + ")", result));
                    }
                } else {
                    tryTracerouteTimes = -1; // exception
                    if (result instanceof Exception) {
                        outHandler2.onError((Exception) result);
                    } else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                tryTracerouteTimes  = -1;
                outHandler2.onError(e);
            }
        });
        tryTracerouteTimes = alive ? 0 : -1;
        return alive;
    }

    private boolean startTraceroute(TracerouteConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartTraceroute(txreq, (TracerouteConfig)request);
            }
        }.start();
        return true;
    }

    private boolean reportTraceroute(Handler outHandler, HttpResultHandler outHandler2) {
        if (tryTracerouteTimes < 0) {
            return false;
        }
        ++tryTracerouteTimes;
        tracerouteTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                if (tracerouteTask != null) {
                    alive = TransferAgent.isHttpUnfinished(tracerouteTask.getRequestAgent());
                }
                if (alive) {
                    outHandler.postDelayed(() -> {
                        if (!reportTraceroute(outHandler, outHandler2) && tryTracerouteTimes >= 0) {
                            tryTracerouteTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report traceroute!"));
                        }
                    }, 1000);
                } else {
                    tryTracerouteTimes = -1;
                    tracerouteTask = null;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                tryTracerouteTimes = -1;
                tracerouteTask = null;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportTraceroute(txreq);
            }
        };
        tracerouteTask.start();
        return true;
    }

    /**
     * Returns false when idle; otherwise it resets the counter and cancels both NS lookup API
     * names.
     */
    public boolean cancelNslookup() {
        if (tryNslookupTimes < 0) {
            return false;
        }
        tryNslookupTimes = -1;
        cancelHttpRequests("StartNslookup");
        cancelHttpRequests("ReportNslookup");
        nslookupTask = null;
        return true;
    }

    public int getNslookupTries() {
        return tryNslookupTimes;
    }

    /**
     * NS lookup for host. Unlike the other polled jobs, the first report is sent at once from the
     * start callback with no delay; later polls wait 1000 ms.
     */
    public boolean doNslookup(String host, Handler outHandler, HttpResultHandler outHandler2) {
        boolean alive = startNslookup(new NslookupConfig(host), outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                if (result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes) result;
                    if (res.isOk()) {
                        // Called directly rather than through postDelayed, so the first report
                        // request goes out as soon as the OK start reply is handled.
                        if (!reportNslookup(outHandler, outHandler2) && tryNslookupTimes >= 0) {
                            tryNslookupTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report NS lookup!"));
                        }
                    } else if(res.isBusy()) {
                        tryNslookupTimes = -1; // exception
                        outHandler2.onError(new ApiException(ExceptionType.BUSY_CONN, "NS lookup is busy: "+res.reason_phrase+"("+res.status_code+")", result));
                    } else {
                        tryNslookupTimes = -1; // exception
                        outHandler2.onError(new ApiException(ExceptionType.NG_RES, "fail to start NS lookup: " + res.reason_phrase + "(" + res.status_code + ")", result));
                    }
                } else {
                    tryNslookupTimes = -1; // exception
                    if (result instanceof Exception) {
                        outHandler2.onError((Exception) result);
                    } else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                tryNslookupTimes  = -1;
                outHandler2.onError(e);
            }
        });
        tryNslookupTimes = alive ? 0 : -1;
        return alive;
    }

    private boolean startNslookup(NslookupConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartNslookup(txreq, (NslookupConfig)request);
            }
        }.start();
        return true;
    }

    private boolean reportNslookup(Handler outHandler, HttpResultHandler outHandler2) {
        if (tryNslookupTimes < 0) {
            return false;
        }
        ++tryNslookupTimes;
        nslookupTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                if (nslookupTask != null) {
                    alive = TransferAgent.isHttpUnfinished(nslookupTask.getRequestAgent());
                }
                if (alive) {
                    outHandler.postDelayed(() -> {
                        if (!reportNslookup(outHandler, outHandler2) && tryNslookupTimes >= 0) {
                            tryNslookupTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report NS lookup!"));
                        }
                    }, 1000);
                } else {
                    tryNslookupTimes = -1;
                    nslookupTask = null;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                tryNslookupTimes = -1;
                nslookupTask = null;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportNslookup(txreq);
            }
        };
        nslookupTask.start();
        return true;
    }

    /**
     * The report tag is cancelled under its API name "ReportDeviceDiscovery", like the other
     * polled operations.
     */
    public boolean cancelDeviceDiscovery() {
        if (tryDeviceDiscoveryTimes < 0) {
            return false;
        }
        tryDeviceDiscoveryTimes = -1;
        cancelHttpRequests("StartDeviceDiscovery");
        cancelHttpRequests("ReportDeviceDiscovery");
        devdiscTask = null;
        return true;
    }

    /**
     * Returns -1 when discovery is idle, otherwise the number of discovery report requests sent.
     */
    public int getDeviceDescoveryTries() {
        return tryDeviceDiscoveryTimes;
    }

    /**
     * Device discovery takes no arguments: start with an empty DummyReq, wait 3000 ms after an OK
     * reply, then poll every 1000 ms until finished, failed or cancelled.
     */
    public boolean doDeviceDiscovery(Handler outHandler, HttpResultHandler outHandler2) {
        boolean alive = startDeviceDiscovery(outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                if (result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes) result;
                    if (res.isOk()) {
                        outHandler.postDelayed(() -> {
                            if (!reportDeviceDiscovery(outHandler, outHandler2) && tryDeviceDiscoveryTimes >= 0) {
                                tryDeviceDiscoveryTimes = -1; // exception
                                outHandler2.onError(new RuntimeException("fail to report device discovery!"));
                            }
                        }, 3000);
                    } else {
                        tryDeviceDiscoveryTimes = -1; // exception
                        outHandler2.onError(new RuntimeException("fail to start device discovery: " + res.reason_phrase + " (" + res.status_code + ")"));
                    }
                } else {
                    tryDeviceDiscoveryTimes = -1; // exception
                    if (result instanceof Exception) {
                        outHandler2.onError((Exception) result);
                    } else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                tryDeviceDiscoveryTimes  = -1;
                outHandler2.onError(e);
            }
        });
        tryDeviceDiscoveryTimes = alive ? 0 : -1;
        return alive;
    }

    private boolean startDeviceDiscovery(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartDeviceDiscovery(txreq, new DummyReq());
            }
        }.start();
        return true;
    }

    private boolean reportDeviceDiscovery(Handler outHandler, HttpResultHandler outHandler2) {
        if (tryDeviceDiscoveryTimes < 0) {
            return false;
        }
        ++tryDeviceDiscoveryTimes;
        devdiscTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                if (devdiscTask != null) {
                    alive = TransferAgent.isHttpUnfinished(devdiscTask.getRequestAgent());
                }
                if (alive) {
                    outHandler.postDelayed(() -> {
                        if (!reportDeviceDiscovery(outHandler, outHandler2) && tryDeviceDiscoveryTimes >= 0) {
                            tryDeviceDiscoveryTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report device discovery!"));
                        }
                    }, 1000);
                } else {
                    tryDeviceDiscoveryTimes = -1;
                    devdiscTask = null;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                tryDeviceDiscoveryTimes = -1;
                devdiscTask = null;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportDeviceDiscovery(txreq);
            }
        };
        devdiscTask.start();
        return true;
    }

    /**
     * Returns false when idle; otherwise it clears the counter and task and cancels both link test
     * API names.
     */
    public boolean cancelLinktest() {
        if (tryLinktestTimes < 0) {
            return false;
        }
        tryLinktestTimes = -1;
        cancelHttpRequests("StartLinkTest");
        cancelHttpRequests("ReportLinkTest");
        linktestTask = null;
        return true;
    }

    public int getLinktestTries() {
        return tryLinktestTimes;
    }

    /**
     * Link test flow; it waits only 1000 ms before the first report, shorter than the 3000 ms most
     * other jobs use.
     */
    public boolean doLinktest(Handler outHandler, HttpResultHandler outHandler2) {
        boolean alive = startLinktest(outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                if (result instanceof SimpleRes) {
                    SimpleRes res = (SimpleRes) result;
                    if (res.isOk()) {
                        outHandler.postDelayed(() -> {
                            if (!reportLinktest(outHandler, outHandler2) && tryLinktestTimes >= 0) {
                                tryLinktestTimes = -1; // exception
                                outHandler2.onError(new RuntimeException("fail to report link test!"));
                            }
                        }, 1000);
                    } else {
                        tryLinktestTimes = -1; // exception
                        outHandler2.onError(new RuntimeException("fail to start link test: " + res.reason_phrase + " (" + res.status_code + ")"));
                    }
                } else {
                    tryLinktestTimes = -1; // exception
                    if (result instanceof Exception) {
                        outHandler2.onError((Exception) result);
                    } else {
                        outHandler2.onError(new RuntimeException(result.toString()));
                    }
                }
            }

            @Override
            public void onError(Exception e) {
                tryLinktestTimes  = -1;
                outHandler2.onError(e);
            }
        });
        tryLinktestTimes = alive ? 0 : -1;
        return alive;
    }

    private boolean startLinktest(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartLinkTest(txreq, new DummyReq());
            }
        }.start();
        return true;
    }

    private boolean reportLinktest(Handler outHandler, HttpResultHandler outHandler2) {
        if (tryLinktestTimes < 0) {
            return false;
        }
        ++tryLinktestTimes;
        linktestTask = new HttpRequestTask(this, null, null, null, outHandler, new HttpResultHandler() {
            public void onResult(Object result) {
                boolean alive = false;
                if (linktestTask != null) {
                    alive = TransferAgent.isHttpUnfinished(linktestTask.getRequestAgent());
                }
                if (alive) {
                    outHandler.postDelayed(() -> {
                        if (!reportLinktest(outHandler, outHandler2) && tryLinktestTimes >= 0) {
                            tryLinktestTimes = -1; // exception
                            outHandler2.onError(new RuntimeException("fail to report link test!"));
                        }
                    }, 1000);
                } else {
                    tryLinktestTimes = -1;
                    linktestTask = null;
                    outHandler2.onResult(result);
                }
            }

            @Override
            public void onError(Exception e) {
                tryLinktestTimes = -1;
                linktestTask = null;
                outHandler2.onError(e);
            }
        }) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ReportLinkTest(txreq);
            }
        };
        linktestTask.start();
        return true;
    }

    /**
     * Returns the cached value from the last SysInfo response, or null before any has arrived.
     */
    public SysInfo getSysInfo() {
        return mySysInfo;
    }

    /**
     * Returns null if no radio request has ever been made or while a getRadioInfo call for that
     * type is still pending, since that call removes the old entry.
     */
    public WifiRadioConfig getWifiRadioInfo(WifiRadioType type) {
        return myWifiRadioInfoMap != null ? myWifiRadioInfoMap.get(type) : null;

    }

    public WifiConfig getWifiConfig(String ssid) {
        return myWifiConfigList != null ? myWifiConfigList.get(ssid) : null;
    }

    public Map<String, WifiConfig> getAllWifiConfigs() {
        // The copy is shallow: the returned map is separate, but its WifiConfig values are the
        // same objects as in the cache.
        return myWifiConfigList != null ? new HashMap<>(myWifiConfigList) : null; // clone for immutability
    }

    /**
     * The SysInfo result is passed to the handlers and also stored by procResponse, after which
     * getSysInfo() returns it.
     */
    public boolean getSysInfo(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask<ApiRequest, SysInfo>(this, null, null, outHandler, outHandler2) {
            @Override
            public SysInfo procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetSysInfo(txreq);
            }
        }.start();
        return true;
    }

    /**
     * The old entry for this radio is removed before the request, so getWifiRadioInfo(type)
     * returns null until procResponse stores the new answer.
     */
    public boolean getRadioInfo(WifiRadioType type, Handler outHandler, HttpResultHandler outHandler2) {
        if(myWifiRadioInfoMap == null) {
            myWifiRadioInfoMap = new HashMap<>();
        } else if(myWifiRadioInfoMap.containsKey(type)) {
            myWifiRadioInfoMap.remove(type);
        }
        new HttpRequestTask(this, null, null, type.getTag(), outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                if(tag.equals(WifiRadioType.RADIO_24G.getTag())) {
                    return iHttpConnector.GetRadio24GConfig(txreq);
                }
                else if(tag.equals(WifiRadioType.RADIO_5G.getTag())) {
                    return iHttpConnector.GetRadio5GConfig(txreq);
                }
                else if(tag.equals(WifiRadioType.RADIO_5G2.getTag())) {
                    return iHttpConnector.GetRadio5G2Config(txreq);
                }
                else {
                    return null;
                }
            }
        }.start();
        return true;
    }

    /**
     * Clears the whole SSID cache before asking for the list; procResponse refills it from the
     * GetWifiInfoList map.
     */
    public boolean getSsidList(Handler outHandler, HttpResultHandler outHandler2) {
        if(myWifiConfigList == null) {
            myWifiConfigList = new HashMap<>();
        } else {
            myWifiConfigList.clear();
        }
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiInfoList(txreq);
            }
        }.start();
        return true;
    }

    /**
     * Removes only this SSID's cached config; procResponse puts the new answer back under its
     * ssid_name.
     */
    public boolean getSsid(SsidMode type, String ssid, Handler outHandler, HttpResultHandler outHandler2) {
        if(myWifiConfigList == null) {
            myWifiConfigList = new HashMap<>();
        } else if(myWifiConfigList.containsKey(ssid)) {
            myWifiConfigList.remove(ssid);
        }
        new HttpRequestTask(this, null, type.getTag(), ssid, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetWifiInfo(txreq, (String) param, tag);
            }
        }.start();
        return true;
    }

    /**
     * Returns the started task instead of a boolean so the caller keeps a handle on the upgrade
     * request.
     */
    public HttpRequestTask upgradeImage(boolean localMode, String versionPath, Handler outHandler, HttpResultHandler outHandler2) {
        FwUpgradeConfig req = new FwUpgradeConfig(versionPath, localMode);
        HttpRequestTask task = new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.StartFwUpgrade(txreq, (FwUpgradeConfig)request);
            }
        };
        task.start();
        return task;
    }

    /**
     * The file path is wrapped in an UploadReq, and the three numbers go to UploadFwImage
     * unchanged; the task is returned so the caller can track it.
     */
    public HttpRequestTask uploadImage(String filepath, Handler outHandler, HttpResultHandler outHandler2) {
        UploadReq req = new UploadReq(filepath, null, null, true);
        HttpRequestTask task = new HttpRequestTask<UploadReq, SimpleRes>(this, req, null, null, outHandler, outHandler2) {

            @Override
            public SimpleRes procRequest(TransferRequest txreq, UploadReq request, Object param, String tag) throws ApiException {
                return iHttpConnector.UploadFwImage(txreq,
                        60000, 60000, 1, request);
            }
        };
        task.start();
        return task;
    }

    /**
     * Same shape as uploadImage, but for a configuration file sent to UploadRestoreConfig.
     */
    public HttpRequestTask uploadRestoreConfig(String filepath, Handler outHandler, HttpResultHandler outHandler2) {
        UploadReq req = new UploadReq(filepath, null, null, true);
        HttpRequestTask task = new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.UploadRestoreConfig(txreq,
                        60000, 60000, 1, (UploadReq)request);
            }
        };
        task.start();
        return task;
    }

    /**
     * newServer picks between the two archive query endpoints, which take the same arguments.
     * Errors from either name are skipped by procException, so a failed query never forces a
     * logout.
     */
    public boolean queryFwImageArchiveInfo(boolean newServer, String customer, String model,
                                           String sn, String hwver,
                                           Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return newServer ? iHttpConnector.QueryFwImageArchiveInfo2(txreq,
                        customer, model, sn, hwver, 5000, 5000, 2) :
                        iHttpConnector.QueryFwImageArchiveInfo(txreq,
                                customer, model, sn, hwver, 5000, 5000, 2);
            }
        }.start();
        return true;
    }

    /**
     * Cancels by API name whether or not such requests are pending, and always returns true.
     */
    public boolean cancelFwImageRequests() {
        cancelHttpRequests("QueryFwImageArchiveInfo");
        cancelHttpRequests("QueryFwImageArchiveInfo2");
        cancelHttpRequests("UploadFwImage");
        cancelHttpRequests("GetFwImageInfo");
        return true;
    }

    /**
     * Cancels the restore status check and the restore upload by API name; always returns true.
     */
    public boolean cancelRestoreConfigRequests() {
        cancelHttpRequests("GetRestoreConfigInfo");
        cancelHttpRequests("UploadRestoreConfig");
        return true;
    }

    /**
     * Returns the started task so the caller can keep or cancel this status request.
     */
    public HttpRequestTask checkUploadedFwImageInfo(Handler outHandler, HttpResultHandler outHandler2) {
        HttpRequestTask task = new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetFwImageInfo(txreq);
            }
        };
        task.start();
        return task;
    }

    public boolean checkUploadedRestoreConfigInfo(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetRestoreConfigInfo(txreq);
            }
        }.start();
        return true;
    }

    /**
     * A null host keeps the address set earlier. prepareLogin resets the session state, and the
     * account it builds is sent; a LoginInfo reply carrying a token then goes through procResponse
     * to procLoginResponse.
     */
    public boolean login(String host, int port, String username, String password, Handler outHandler, HttpResultHandler outHandler2) {
        if(host != null) { // re-define host url
            setHostUrl(host, port);
        }
        prepareLogin(username, password);
        new HttpRequestTask<Account, LoginInfo>(this, account, null, null, outHandler, outHandler2) {

            @Override
            public LoginInfo procRequest(TransferRequest txreq, Account request, Object param, String tag) throws ApiException {
                return iHttpConnector.Login(txreq, request);
            }
        }.start();
        return true;
    }

    /**
     * Same as the host and port overload, but the address comes from a URL parsed by
     * setHostUrl(String); a null URL keeps the current address.
     */
    public boolean login(String url, String username, String password, Handler outHandler, HttpResultHandler outHandler2) {
        if(url != null) { // re-define host url
            setHostUrl(url);
        }
        prepareLogin(username, password);
        new HttpRequestTask<Account, LoginInfo>(this, account, null, null, outHandler, outHandler2) {

            @Override
            public LoginInfo procRequest(TransferRequest txreq, Account request, Object param, String tag) throws ApiException {
                return iHttpConnector.Login(txreq, request);
            }
        }.start();
        return true;
    }

    /**
     * Resets per-session state before each login attempt.
     */
    private void prepareLogin(String username, String password) {
        // A null username means "log in again with the saved credentials", which are null until a
        // login with a token has succeeded.
        account = username == null ? new Account(this.username, this.password) : new Account(username, password);

        // Headers are rebuilt from scratch; Authorization holds just "Bearer" with no token until
        // procLoginResponse adds one.
        clearHeaders();
        setConnectTimeout(API_RETRYCONNTOUT);
        setSocketTimeout(API_RETRYSESSTOUT);
        setHeader("Authorization", "Bearer");
        setHeader("accept", "*/*");
        setHeader("Content-type", "application/json;charset=UTF-8");

        // Clearing iface and socketFactory along with the token makes the next getSocket6Factory
        // call resolve the Wi-Fi interface again.
        token = null;
        iface = null;
        socketFactory = null; // reset which had used iface for socket binding
    }

    /**
     * Static, and sends no request: after 3000 ms it posts a fixed array of five BonjourDeviceInfo
     * entries, wrapped in DeviceQueryInfo, to outHandler2.
     */
    public static boolean getNearbyDevices(Handler outHandler, HttpResultHandler outHandler2) {
        outHandler.postDelayed(() -> {
            BonjourDeviceInfo info[] = new BonjourDeviceInfo[] {
                new BonjourDeviceInfo("EWS123", "EWS123.local", "8C:9E:15:23:6F:20", "", "1.0.0.10", "", 80, null, null, true),
                new BonjourDeviceInfo("EWS123", "EWS123.local2","8C:9E:15:23:6F:15", "", "1.0.0.15", "", 80, null, null, false),
                new BonjourDeviceInfo("EWS456", "EWS456.local", "8C:9E:15:23:6F:17", "", "1.0.0.17", "", 80, null, null, false),
                new BonjourDeviceInfo("EWS123", "EWS123.local4","8C:9E:15:23:6F:14", "", "1.0.0.13", "", 80, null, null, false),
                new BonjourDeviceInfo("EWS456", "EWS456.local5","8C:9E:15:23:6F:10", "", "1.0.0.21", "", 80, null, null, false)
            };
            outHandler2.onResult(new DeviceQueryInfo(info));
        }, 3000);
        return true;
    }

    /**
     * Runs as a normal task but calls no API: it sleeps 3000 ms and returns a fixed array of eight
     * StationInfo entries. An interrupt during the sleep makes the result null.
     */
    public boolean getStationList(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) {
                try {
                    Thread.sleep(3000);
                }
                catch (InterruptedException e) {
                    return null;
                }
                return new StationInfo[] {
                        new StationInfo("11:2f:73:44:05:6e", "00:15:30", -57, 125, 83, 25.5f, 83.4f, "", "", "127.0.0.1", 1, "", "10M"),
                        new StationInfo("0e:22:03:c4:5a:66", "12:03:20", -25, 25, 34, 25.5f, 83.4f, "", "", "127.0.0.1", 1, "", "10M"),
                        new StationInfo("80:52:e3:c4:5d:26", "17:04:00", -87, 55, 183, 325.5f, 803.4f, "", "", "127.0.0.1", 1, "", "30M"),
                        new StationInfo("0e:d2:03:c2:85:60", "04:12:50", -10, 28, 63, 43.8f, 33.4f, "", "", "127.0.0.1", 1, "", "100M"),
                        new StationInfo("a5:c2:03:c4:9d:06", "18:45:20", -30, 95, 60, 20.1f, 73.4f, "", "", "127.0.0.1", 1, "", "10M"),
                        new StationInfo("08:22:03:94:57:56", "13:09:43", -66,70, 78, 100.4f, 93.4f, "", "", "127.0.0.1", 1, "", "10M"),
                        new StationInfo("2d:22:28:c0:55:61", "09:09:50", -43,25, 84, 63.7f, 63.4f, "", "", "127.0.0.1", 1, "", "300M"),
                        new StationInfo("73:22:0f:c4:15:b6", "22:17:30", -71,85, 84, 40.1f, 83.4f, "", "", "127.0.0.1", 1, "", "1KM"),
                };
            }
        }.start();
        return true;
    }


    // change login username / password
    public boolean changeAccount(Account req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.ChangeAccount(txreq, (Account)request);
            }
        }.start();
        return true;
    }


    public boolean getVersion(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetVersion(txreq);
            }
        }.start();
        return true;
    }


    /**
     * Sends the SsidConfig as-is; unlike setWifiInfo it carries no SSID mode or name.
     */
    public boolean setSsidConfig(SsidConfig req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetSsidConfig(txreq, (SsidConfig) request);
            }
        }.start();
        return true;
    }

    /**
     * Returns the started task instead of a boolean so the caller can follow or cancel it.
     */
    public HttpRequestTask getSsidConfig(Handler outHandler, HttpResultHandler outHandler2) {
        HttpRequestTask task = new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetSsidConfig(txreq);
            }
        };
        task.start();
        return task;
    }

    public boolean setGpsInfo(GpsInfo req, Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, req, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.SetGpsInfo(txreq, (GpsInfo) request);
            }
        }.start();
        return true;
    }

    public boolean getGpsInfo(Handler outHandler, HttpResultHandler outHandler2) {
        new HttpRequestTask(this, null, null, null, outHandler, outHandler2) {

            @Override
            public Object procRequest(TransferRequest txreq, ApiRequest request, Object param, String tag) throws ApiException {
                return iHttpConnector.GetGpsInfo(txreq);
            }
        }.start();
        return true;
    }


    /**
     * Must run before any request, since only this sets iHttpConnector. The context is replaced on
     * every call, while registration happens only while iHttpConnector is null.
     */
    public static void init(Context cxt) {
        checkSuperInit(cxt);
    }

    /**
     * Returns null until a default MAC exists; otherwise it behaves like getInstance(defaultMac).
     */
    public static HttpConnector getInstance() {
        return defaultMac == null ? null : getInstance(defaultMac);
    }

    /**
     * A null MAC, or the current default again, changes nothing and keeps the live connection.
     * With autoDelOld the old default connector is released from the base registry before the
     * default moves to mac.
     */
    public static void setDefaultInstance(String mac, boolean autoDelOld) {
        if (mac == null || mac.equals(defaultMac)) {
            return; // to remain connection
        }
        if (autoDelOld && defaultMac != null) {
            HttpConnector old = getInstance(defaultMac);
            if (old != null) {
                HttpConnectorBase.releaseInstance(old);
            }
        }
        defaultMac = mac;
    }

    public static HttpConnector getInstance(String mac) {
        return getInstance(mac, true); // as status for default
    }

    /**
     * A null MAC returns null. The first MAC asked for with asDefault becomes the default when
     * none is set; the connector itself comes from the base registry with TASK_LIMIT as its task
     * limit.
     */
    public static HttpConnector getInstance(String mac, boolean asDefault) {
        if (mac == null) {
            return null;
        }
        if (asDefault && defaultMac == null) {
            defaultMac = mac;
        }
        return (HttpConnector) HttpConnectorBase.getInstance(mac, TASK_LIMIT);
    }


    /**
     * Clears the default MAC before releasing every connector, then drops the context, so
     * getInstance() returns null afterwards.
     */
    public static void releaseAll() {
        defaultMac = null;
        HttpConnectorBase.releaseAll();
        context = null;
    }

    /**
     * Clears the default only when the released connector is the default one, so getInstance()
     * cannot hand back a released connector.
     */
    public static void releaseInstance(HttpConnector connector) {
        if (defaultMac != null && defaultMac.equals(connector.mID)) {
            defaultMac = null;
        }
        HttpConnectorBase.releaseInstance(connector);
    }

    /**
     * Sets the base class flag mutexAsOne from asOne.
     */
    public void setApplyMode(boolean asOne) {
        mutexAsOne = asOne;
    }

    public String getMacAddress() {
        return mID;
    }


    /**
     * Returns the Wi-Fi id for every instance, matching what the constructor set on the transfer
     * agent.
     */
    public int getNetworkType() {
        return TYPE_WIFI_INTERFACE_ID;
    }

    /**
     * Called with the API name as tag and the task result. It updates the login header and the
     * local caches according to the result's runtime type; other results are left alone.
     */
    @Override
    protected void procResponse(String tag, Object res) {
        if (res instanceof LoginInfo) {
            procLoginResponse((LoginInfo) res);
        } else if (res instanceof SysInfo) {
            mySysInfo = (SysInfo) res;
        } else if (res instanceof WifiRadioConfig) {
            WifiRadioConfig rc = (WifiRadioConfig) res;
            WifiRadioType type = null;
            // The tag is the API method name, so only results from the three Get radio calls are
            // cached; a WifiRadioConfig under any other tag is ignored.
            if (tag.equals("GetRadio24GConfig")) {
                type = WifiRadioType.RADIO_24G;
            } else if (tag.equals("GetRadio5GConfig")) {
                type = WifiRadioType.RADIO_5G;
            } else if (tag.equals("GetRadio5G2Config")) {
                type = WifiRadioType.RADIO_5G2;
            }
            if (type != null) {
                myWifiRadioInfoMap.put(type, rc);
            }
        } else if (res instanceof WifiConfig) {
            WifiConfig wc = (WifiConfig) res;
            // Keyed by the config's own ssid_name, so a reply replaces any older entry for that
            // SSID.
            myWifiConfigList.put(wc.ssid_name, wc);
        } else if (res instanceof Map && tag.equals("GetWifiInfoList")) {
            Map<String, WifiConfig> wcs = (Map<String, WifiConfig>) res;
            for (String ssid : wcs.keySet()) {
                myWifiConfigList.put(ssid, wcs.get(ssid));
            }
        }
    }

    /**
     * Logout policy on request errors. Login failures, errors while the API is not registered and
     * firmware archive queries are ignored. An ApiException forces a logout only for NULL_RES, and
     * any other exception type always forces one.
     */
    protected void procException(String tag, Exception ex) {
        if (iHttpConnector == null || "Login".equals(tag)) { // is in api shutdown or building
        } else if("QueryFwImageArchiveInfo".equals(tag) || "QueryFwImageArchiveInfo2".equals(tag)) {
        } else if(ex instanceof ApiException) {
            // An ApiException with no type is ignored, and other types are left for the caller's
            // onError.
            ApiException.ExceptionType type = ((ApiException)ex).errorType;
            if(type == null) {
                return;
            }
            switch(type) {
                case NULL_RES:
                    forceLogout(false); break;
                default:
                    break;
            }
        } else {
            forceLogout(false);
        }
    }

    protected boolean isLoginTag(String tag) {
        return tag.equals("Login");
    }

    /**
     * Treats only an HTTP 401 status as "login required"; a null response never counts.
     */
    protected boolean isLoginRequired(GsonRes res) {
        return res != null && res.status_code == 401;
    }

    /**
     * True until a login reply has set a token, and true again after prepareLogin clears it.
     */
    public boolean isLoginRequired() {
        return token == null;
    }

    /**
     * Pending requests are cancelled before the app-level logout so none of them finishes
     * afterwards and updates state.
     */
    private void forceLogout(boolean timeout) {
        cancelAllRequests(); // cancel all request and avoid status calculation
        EnApplication.forceLogout(timeout);
    }

    /**
     * Never retries a login itself: it always returns false, and when the API is registered it
     * forces a logout with the time-out flag set.
     */
    protected boolean procRelogin(TransferRequest txr) {
        if (iHttpConnector != null) { // for long time session
            forceLogout(true);
        }
        return false;
    }

    /**
     * Builds a LoginInfo around the current token, which may be null if no login has succeeded.
     */
    protected Object getLoginResult() {
        LoginInfo response = new LoginInfo();
        response.token = token;
        return response;
    }

    /**
     * A reply without a token changes nothing. With one, Authorization becomes "Bearer " plus the
     * token, accept is narrowed to JSON, and the credentials used are saved for later logins with
     * a null username.
     */
    private void procLoginResponse(LoginInfo resp) {
        String sid = resp.token;
        if (sid != null) {
            setHeader("Authorization", "Bearer " + sid);
            setHeader("accept", "application/json");

            token = sid;
            saveAccount(account);
        }
    }

    /**
     * Stores the context on every call, but registers the subclass only when iHttpConnector is
     * null; after the release handler clears it, the next init registers again.
     */
    private static void checkSuperInit(Context cxt) {
        context = cxt;
        if (iHttpConnector != null) {
            return;
        }
        HttpConnectorBase.setDebug(cxt, DEBUG, false, false);
        iHttpConnector = HttpConnectorBase.registerSubclass(HttpConnector.class, IHttpConnector.class, getSubclassReleaseHandler());
    }

    /**
     * The handler clears iHttpConnector when the base class releases the registration, which also
     * makes procException and procRelogin treat the API as shut down.
     */
    private static SubclassReleaseHandler getSubclassReleaseHandler() {
        return new SubclassReleaseHandler() {

            @Override
            public void onSubclassRelease() {
                iHttpConnector = null;
            }
        };
    }

    /**
     * Returns 0 when no host has been set, whatever port was stored.
     */
    public int getHostPort() {
        return host == null ? 0 : port;
    }

    public String getHostScheme() { // http or https
        if (host == null) {
            return "";
        }
        String[] scheme = host.split("://");
        return scheme.length == 1 ? "" : scheme[0];
    }

    public String getHostIpaddress() {
        if (host == null) {
            return "";
        }
        String[] ip = host.split("://");
        return ip.length == 1 ? host : ip[1];
    }

    public boolean isHostIPv6() {
        return isIpv6;
    }

    public String getHostUrl() {
        if (host == null) {
            return "";
        }
        String url = host;
        if (!host.contains("://")) {
            url = (isSSLPort(port) ? "https://" : "http://") + host;
        }
        // IPv6 cases: a host already ending in "]" just gets ":port"; port 80 or a non-positive
        // port leaves the URL as it is; otherwise the URL is split by TransferAgent.parseUrl4Str
        // and rebuilt with the host in brackets before ":port".
        if (isIpv6) {
            if (url.endsWith("]")) {
                url += ":" + port;
            } else if (port == 80 || port <= 0) {
                // keep url
            } else {
                String[] szTmp = TransferAgent.parseUrl4Str(url);
                url = szTmp[0] + "://" + "[" + szTmp[1] + "]:" + port;
            }
        } else {
            url += ":" + port;
        }
        return url;
    }

    /**
     * The host may include a scheme; isIpv6 is worked out from the string exactly as given.
     */
    public void setHostUrl(String ip, int portNum) {
        isIpv6 = TransferAgent.isIPv6Host(ip);
        host = ip;
        port = portNum;
    }

    private static boolean isSSLPort(int port) {
        return true;
    }

    /**
     * Splits the URL with TransferAgent.parseUrl4Str into scheme, host and port strings, and
     * checks the host alone for IPv6.
     */
    public void setHostUrl(String url) {
        String[] szTmp = TransferAgent.parseUrl4Str(url);
        isIpv6 = TransferAgent.isIPv6Host(szTmp[1]);
        // An empty scheme keeps a bare host, so getHostUrl later adds one.
        host = szTmp[0].isEmpty() ? szTmp[1] : (szTmp[0] + "://" + szTmp[1]);
        // A missing or non-numeric port lands in the catch and falls back to DEFAULT_PORT.
        try {
            port = Integer.parseInt(szTmp[2]);
        } catch (Exception e) {
            port = DEFAULT_PORT;
        }
    }

    private void saveAccount(Account account) {
        username = account.username;
        password = account.password;
    }

    /**
     * Returns a new Account built from the saved fields, so changing it does not touch this
     * connector; both values are null before the first successful login.
     */
    public Account getAccount() {
        return new Account(username, password);
    }

    /**
     * Returns the cached factory if one exists. Otherwise the interface is looked up once, and a
     * factory is made only if one was found; a null result leaves both null, so the next call
     * tries again.
     */
    public SocketFactory getSocket6Factory(int targetType) {
        if (socketFactory != null) {
            return socketFactory; // keep binding
        }
        if (iface == null) {
            iface = getConnectedIface(targetType);
        }
        if (iface != null) {
            socketFactory = HttpConnectorBase.getSocket6Factory(iface);
        }
        return socketFactory;
    }

    // for clear address
    public SocketFactory cloneSocket6Factory() {
        if (socketFactory != null) {
            return HttpConnectorBase.cloneSocket6Factory(socketFactory);
        }
        return null;
    }

    /**
     * Returns only the interface name cached by getSocket6Factory; it does not search.
     */
    public String getConnectedIface() {
        return iface;
    }

    /**
     * Searches all current networks for a Wi-Fi interface name and returns null when init has not
     * stored a context.
     */
    public static String getConnectedIface(int targetType) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String retIface = null;
        for (Network net : cm.getAllNetworks()) {
            NetworkInfo info = cm.getNetworkInfo(net);
            if (info == null) {
                continue; // network went away after listing
            }
            // A negative targetType matches networks of any type, but only Wi-Fi networks can
            // supply a name.
            if (targetType < 0 || info.getType() == targetType) {
                if (info.getType() == TYPE_WIFI_INTERFACE_ID) {
                    LinkProperties lp = cm.getLinkProperties(net);
                    if (lp == null) {
                        continue; // network went away after listing
                    }
                    retIface = lp.getInterfaceName();
                    // With a specific targetType the loop stops at the first matching Wi-Fi
                    // network, even if its name is null; with a negative one it goes on until it
                    // finds a non-null name.
                    if (retIface != null || targetType >= 0) {
                        break;
                    }
                } else {
                    // Matching non-Wi-Fi networks are only logged and skipped.
                    Log.e(TAG, "interface is network found " + info.getTypeName() + " (" + targetType + ").");
                }
            }
        }
        return retIface;
    }
}
