/*
 * Declares the device's HTTP calls as bodiless interface methods. Each @APrototype gives a request
 * path, and a few add a separate host (url), a map value type (maptype) or a key set (keyset).
 * @AParameter binds String arguments into braced path segments or into query fields. Every method
 * takes a TransferRequest first and declares ApiException. Many paths are shared by two methods:
 * one sends a body object and returns SimpleRes, and the other sends nothing and returns the data
 * type, so settings are written and results read at the same path. The request and reply shapes
 * are the connect.gson and connect2.gson classes.
 */
package connect;

import com.lorsara.util.connect2.AParameter;
import com.lorsara.util.connect2.APrototype;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.TransferAgent.TransferRequest;
import com.lorsara.util.connect2.gson.DummyReq;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.lorsara.util.connect2.gson.UploadReq;

import connect.gson.Account;
import connect.gson.AccountingConfig;
import connect.gson.BackupConfig;
import connect.gson.BandSteeringConfig;
import connect.gson.ChannelListConfig;
import connect.gson.ChannelListInfo;
import connect.gson.ControlledInfo;
import connect.gson.DevCapability;
import connect.gson.DeviceDiscInfo;
import connect.gson.DhcpServerConfig;
import connect.gson.EthernetInfo;
import connect.gson.EzmcloudInfo;
import connect.gson.FwDownloadConfig;
import connect.gson.FwDownloadInfo;
import connect.gson.FwImageArchiveInfo;
import connect.gson.FwImageArchiveLocalInfo;
import connect.gson.FwImageInfo;
import connect.gson.FwUpgradeConfig;
import connect.gson.FwUrl;
import connect.gson.GpsInfo;
import connect.gson.GuestNetworkConfig;
import connect.gson.HostInfo;
import connect.gson.IperfConfig;
import connect.gson.IperfInfo;
import connect.gson.IptableRule;
import connect.gson.KickConfig;
import connect.gson.L2AclConfig;
import connect.gson.LinkInfo;
import connect.gson.LoginInfo;
import connect.gson.MeshConfig;
import connect.gson.MeshGroupTreeTopoInfo;
import connect.gson.MeshNodeInfo;
import connect.gson.NslookupConfig;
import connect.gson.NslookupInfo;
import connect.gson.PingConfig;
import connect.gson.PingInfo;
import connect.gson.RadiusConfig;
import connect.gson.RebootConfig;
import connect.gson.SpanningTreeConfig;
import connect.gson.SpeedTestInfo;
import connect.gson.SsidConfig;
import connect.gson.StaModeConfig;
import connect.gson.SysConfig;
import connect.gson.SysInfo;
import connect.gson.TracerouteConfig;
import connect.gson.TracerouteInfo;
import connect.gson.TrafficShaping;
import connect.gson.VersionInfo;
import connect.gson.WdsLinkConfig;
import connect.gson.WeeklySchedule;
import connect.gson.WifiClientInfo;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiScanInfo;
import connect.gson.WifiSecurityConfig;
import connect.gson.WifiThroughputConfig;
import connect.gson.WifiThroughputInfo;
import connect.gson.metadata.GsonRules;

import java.util.Map;

/**
 * HTTP connector API.
 */
public interface IHttpConnector {

	/* sys */
	@APrototype(path = "/api/sys/login", allowPatch = false)
	public LoginInfo Login(TransferRequest transferRequest, Account account) throws ApiException;

	@APrototype(path = "/api/sys/apply", allowPatch = false)
	public SimpleRes Apply(TransferRequest transferRequest, int timeout_sec, int interval_sec, int retry_times,
			DummyReq req) throws ApiException;

	/**
	 * A read-only call: there is no body argument, and the reply is parsed as ControlledInfo.
	 */
	@APrototype(path = "/api/sys/controlled_info", allowPatch = false)
	public ControlledInfo GetControlledInfo(TransferRequest transferRequest) throws ApiException;

	/**
	 * Returns DevCapability; no setter for this path is declared here.
	 */
	@APrototype(path = "/api/sys/dev_capability", allowPatch = false)
	public DevCapability GetDevCapability(TransferRequest transferRequest) throws ApiException;

	/**
	 * SysInfo is read here, but system settings are written through SetSystemConfig on a different
	 * path and with a different type.
	 */
	@APrototype(path = "/api/sys/sys_info", allowPatch = false)
	public SysInfo GetSysInfo(TransferRequest transferRequest) throws ApiException;

	/**
	 * The path is /api/version, outside the /api/sys prefix its neighbours share, so a change to
	 * that prefix must not be applied to this call.
	 */
	@APrototype(path = "/api/version", allowPatch = false)
	public VersionInfo GetVersion(TransferRequest transferRequest) throws ApiException;

	/**
	 * allowPatch is true here, as on most setters of configuration objects. No getter on
	 * system_config is declared, so the written SysConfig cannot be read back through this path.
	 */
	@APrototype(path = "/api/sys/system_config", allowPatch = true)
	public SimpleRes SetSystemConfig(TransferRequest transferRequest, SysConfig config) throws ApiException;

	/**
	 * Sends the same Account type that Login sends, but to its own path, and returns only
	 * SimpleRes rather than LoginInfo.
	 */
	@APrototype(path = "/api/sys/change_account", allowPatch = false)
	public SimpleRes ChangeAccount(TransferRequest transferRequest, Account account) throws ApiException;

	/**
	 * Although grouped with the sys calls, this path sits under /api/ezmcloud.
	 */
	@APrototype(path = "/api/ezmcloud/info", allowPatch = false)
	public EzmcloudInfo GetEzmcloudInfo(TransferRequest transferRequest) throws ApiException;

	/* net */
	@APrototype(path = "/api/net/ethernet", allowPatch = false)
	public EthernetInfo GetEthernet(TransferRequest transferRequest) throws ApiException;

	/**
	 * Writes back the same EthernetInfo type that GetEthernet reads from the identical path, with
	 * allowPatch true.
	 */
	@APrototype(path = "/api/net/ethernet", allowPatch = true)
	public SimpleRes SetEthernet(TransferRequest transferRequest, EthernetInfo ethernetInfo) throws ApiException;

	/**
	 * The HTTP proxy getter and setter share this path and the HostInfo type.
	 */
	@APrototype(path = "/api/net/proxy/http", allowPatch = false)
	public HostInfo GetProxyHttp(TransferRequest transferRequest) throws ApiException;

	/**
	 * Unlike SetEthernet, both proxy setters keep allowPatch false, even though the getter on the
	 * same path returns the same type.
	 */
	@APrototype(path = "/api/net/proxy/http", allowPatch = false)
	public SimpleRes SetProxyHttp(TransferRequest transferRequest, HostInfo hostInfo) throws ApiException;

	/**
	 * Mirrors the HTTP proxy pair on its own path, again using HostInfo in both directions.
	 */
	@APrototype(path = "/api/net/proxy/https", allowPatch = false)
	public HostInfo GetProxyHttps(TransferRequest transferRequest) throws ApiException;

	/**
	 * allowPatch stays false, matching SetProxyHttp.
	 */
	@APrototype(path = "/api/net/proxy/https", allowPatch = false)
	public SimpleRes SetProxyHttps(TransferRequest transferRequest, HostInfo hostInfo) throws ApiException;

	/**
	 * Reads SpanningTreeConfig; SetSpanningTree sends the same type back with allowPatch true.
	 */
	@APrototype(path = "/api/net/spanning_tree", allowPatch = false)
	public SpanningTreeConfig GetSpanningTree(TransferRequest transferRequest) throws ApiException;

	/**
	 * The setter side of the spanning tree pair, differing from the getter only by its body and
	 * allowPatch.
	 */
	@APrototype(path = "/api/net/spanning_tree", allowPatch = true)
	public SimpleRes SetSpanningTree(TransferRequest transferRequest, SpanningTreeConfig config) throws ApiException;

	/**
	 * Shares its path with ReportLinkTest: this call sends a DummyReq and gets only SimpleRes,
	 * while the report sends no body and returns LinkInfo.
	 */
	@APrototype(path = "/api/net/linktest", allowPatch = false)
	public SimpleRes StartLinkTest(TransferRequest transferRequest, DummyReq req) throws ApiException;

	/**
	 * Reads the link result from the same path StartLinkTest sends to; the two differ only by body
	 * and return type.
	 */
	@APrototype(path = "/api/net/linktest", allowPatch = false)
	public LinkInfo ReportLinkTest(TransferRequest transferRequest) throws ApiException;

	/**
	 * Returns a single IptableRule object, which is also the type SetIptableRules writes.
	 */
	@APrototype(path = "/api/net/iptable_rules", allowPatch = false)
	public IptableRule GetIptableRules(TransferRequest transferRequest) throws ApiException;

	/**
	 * allowPatch is true, as on the other same-type get/set pairs.
	 */
	@APrototype(path = "/api/net/iptable_rules", allowPatch = true)
	public SimpleRes SetIptableRules(TransferRequest transferRequest, IptableRule config) throws ApiException;

	/**
	 * Its counterpart is ReportInternetSpeedtest on the same path, which returns SpeedTestInfo.
	 */
	@APrototype(path = "/api/net/internet_speedtest", allowPatch = false)
	public SimpleRes StartInternetSpeedtest(TransferRequest transferRequest, DummyReq req) throws ApiException;

	/**
	 * No body is sent; the reply is parsed as SpeedTestInfo.
	 */
	@APrototype(path = "/api/net/internet_speedtest", allowPatch = false)
	public SpeedTestInfo ReportInternetSpeedtest(TransferRequest transferRequest) throws ApiException;

	/* mgm */
	@APrototype(path = "/api/mgm/backup_config", allowPatch = false)
	public SimpleRes StartBackupConfig(TransferRequest transferRequest, DummyReq req) throws ApiException;

	/**
	 * Reads BackupConfig from the path StartBackupConfig sends its DummyReq to.
	 */
	@APrototype(path = "/api/mgm/backup_config", allowPatch = false)
	public BackupConfig ReportBackupConfig(TransferRequest transferRequest) throws ApiException;

	/**
	 * The /api call of the restore flow. The UploadReq itself goes through UploadRestoreConfig on
	 * a separate cgi-bin path.
	 */
	@APrototype(path = "/api/mgm/restore_config", allowPatch = false)
	public SimpleRes StartRestoreConfig(TransferRequest transferRequest, DummyReq dummyReq) throws ApiException;

	/**
	 * Targets /cgi-bin instead of /api and takes unbound timeout_sec, update_sec and retry_times
	 * ints ahead of the UploadReq body.
	 */
	@APrototype(path = "/cgi-bin/restore.cgi", allowPatch = false)
	public SimpleRes UploadRestoreConfig(TransferRequest transferRequest, int timeout_sec, int update_sec,
			int retry_times, UploadReq req) throws ApiException;

	/**
	 * Reads restore_image but returns FwImageInfo, the same type GetFwImageInfo returns from
	 * local_upgrade_image.
	 */
	@APrototype(path = "/api/mgm/restore_image", allowPatch = false)
	public FwImageInfo GetRestoreConfigInfo(TransferRequest transferRequest) throws ApiException;

	/**
	 * Returns image details from local_upgrade_image.
	 */
	@APrototype(path = "/api/mgm/local_upgrade_image", allowPatch = false)
	public FwImageInfo GetFwImageInfo(TransferRequest transferRequest) throws ApiException;

	/**
	 * Sends FwUpgradeConfig; no report method is declared on fw_upgrade, so only SimpleRes comes
	 * back.
	 */
	@APrototype(path = "/api/mgm/fw_upgrade", allowPatch = false)
	public SimpleRes StartFwUpgrade(TransferRequest transferRequest, FwUpgradeConfig config) throws ApiException;

	/**
	 * Same shape as UploadRestoreConfig: the same int trio and UploadReq body, but a different
	 * cgi-bin path.
	 */
	@APrototype(path = "/cgi-bin/upload.cgi", allowPatch = false)
	public SimpleRes UploadFwImage(TransferRequest transferRequest, int timeout_sec, int update_sec, int retry_times,
			UploadReq req) throws ApiException;

	/**
	 * Sets url, so this call names a host of its own, unlike the calls without url. The four query
	 * fields use literal bracketed names with index 0, so each call describes one device.
	 */
	@APrototype(path = "/ews/lastfwlist", url = "http://business.device-vendor.example", allowPatch = false)
	public FwImageArchiveInfo QueryFwImageArchiveInfo(TransferRequest transferRequest,
			@AParameter(location = "query", name = "device[0][model]") String model,
			@AParameter(location = "query", name = "device[0][sku]") String sku,
			@AParameter(location = "query", name = "device[0][ver]") String version,
			@AParameter(location = "query", name = "device[0][type]") String type, int timeout_sec, int update_sec,
			int retry_times) throws ApiException;

	/**
	 * Identical to QueryFwImageArchiveInfo in path, parameters and return type; only the url host
	 * differs.
	 */
	@APrototype(path = "/ews/lastfwlist", url = "http://ocu.device-vendor.example", allowPatch = false)
	public FwImageArchiveInfo QueryFwImageArchiveInfo2(TransferRequest transferRequest,
			@AParameter(location = "query", name = "device[0][model]") String model,
			@AParameter(location = "query", name = "device[0][sku]") String sku,
			@AParameter(location = "query", name = "device[0][ver]") String version,
			@AParameter(location = "query", name = "device[0][type]") String type, int timeout_sec, int update_sec,
			int retry_times) throws ApiException;

	/**
	 * Sends FwDownloadConfig; ReportFwDownload on the same path returns FwDownloadInfo.
	 */
	@APrototype(path = "/api/mgm/ocu/fw_download", allowPatch = false)
	public SimpleRes StartFwDownload(TransferRequest transferRequest, FwDownloadConfig config) throws ApiException;

	/**
	 * Takes no body; its reply type FwDownloadInfo differs from the FwDownloadConfig that was
	 * sent.
	 */
	@APrototype(path = "/api/mgm/ocu/fw_download", allowPatch = false)
	public FwDownloadInfo ReportFwDownload(TransferRequest transferRequest) throws ApiException;

	/**
	 * Sends a FwUrl to fw_check; the matching report returns FwImageArchiveLocalInfo.
	 */
	@APrototype(path = "/api/mgm/ocu/fw_check", allowPatch = false)
	public SimpleRes StartFwCheck(TransferRequest transferRequest, FwUrl url) throws ApiException;

	/**
	 * Reads the check result from the path StartFwCheck uses.
	 */
	@APrototype(path = "/api/mgm/ocu/fw_check", allowPatch = false)
	public FwImageArchiveLocalInfo ReportFwCheck(TransferRequest transferRequest) throws ApiException;

	/**
	 * Takes a DummyReq and returns SimpleRes; no matching report path is declared.
	 */
	@APrototype(path = "/api/mgm/reset_to_default", allowPatch = false)
	public SimpleRes ResettoDefault(TransferRequest transferRequest, DummyReq dummyReq) throws ApiException;

	/**
	 * Like ResettoDefault, this call sends only a DummyReq and has no report method.
	 */
	@APrototype(path = "/api/mgm/reboot", allowPatch = false)
	public SimpleRes Reboot(TransferRequest transferRequest, DummyReq dummyReq) throws ApiException;

	/**
	 * Both auto_reboot_cfg methods keep allowPatch false while using the same RebootConfig type.
	 */
	@APrototype(path = "/api/mgm/auto_reboot_cfg", allowPatch = false)
	public SimpleRes SetRebootConfig(TransferRequest transferRequest, RebootConfig config) throws ApiException;

	/**
	 * Reads back the RebootConfig that SetRebootConfig writes.
	 */
	@APrototype(path = "/api/mgm/auto_reboot_cfg", allowPatch = false)
	public RebootConfig GetRebootConfig(TransferRequest transferRequest) throws ApiException;

	/**
	 * Sends PingConfig; ReportPing on the same path returns PingInfo.
	 */
	@APrototype(path = "/api/mgm/tools/ping", allowPatch = false)
	public SimpleRes StartPing(TransferRequest transferRequest, PingConfig config) throws ApiException;

	/**
	 * No body is sent; the reply is parsed as PingInfo.
	 */
	@APrototype(path = "/api/mgm/tools/ping", allowPatch = false)
	public PingInfo ReportPing(TransferRequest transferRequest) throws ApiException;

	/**
	 * Sends a DummyReq; results come from ReportDeviceDiscovery on the same path.
	 */
	@APrototype(path = "/api/mgm/tools/device_discovery", allowPatch = false)
	public SimpleRes StartDeviceDiscovery(TransferRequest transferRequest, DummyReq dummyReq) throws ApiException;

	/**
	 * Returns an array of DeviceDiscInfo rather than a single object, so the caller handles any
	 * number of entries, including none.
	 */
	@APrototype(path = "/api/mgm/tools/device_discovery", allowPatch = false)
	public DeviceDiscInfo[] ReportDeviceDiscovery(TransferRequest transferRequest) throws ApiException;

	/**
	 * Sends IperfConfig; ReportIperf on the same path returns IperfInfo.
	 */
	@APrototype(path = "/api/mgm/tools/iperf", allowPatch = false)
	public SimpleRes StartIperf(TransferRequest transferRequest, IperfConfig iperfConfig) throws ApiException;

	/**
	 * No body is sent; the reply is parsed as IperfInfo.
	 */
	@APrototype(path = "/api/mgm/tools/iperf", allowPatch = false)
	public IperfInfo ReportIperf(TransferRequest transferRequest) throws ApiException;

	// api/mgm/tools/traceroute
	@APrototype(path = "/api/mgm/tools/traceroute", allowPatch = false)
	public SimpleRes StartTraceroute(TransferRequest transferRequest, TracerouteConfig tracerouteConfig)
			throws ApiException;

	/**
	 * Reads TracerouteInfo from the path StartTraceroute sends its TracerouteConfig to.
	 */
	@APrototype(path = "/api/mgm/tools/traceroute", allowPatch = false)
	public TracerouteInfo ReportTraceroute(TransferRequest transferRequest) throws ApiException;

	// api/mgm/tools/nslookup
	@APrototype(path = "/api/mgm/tools/nslookup", allowPatch = false)
	public SimpleRes StartNslookup(TransferRequest transferRequest, NslookupConfig nslookupConfig) throws ApiException;

	/**
	 * Reads NslookupInfo from the path StartNslookup sends its NslookupConfig to.
	 */
	@APrototype(path = "/api/mgm/tools/nslookup", allowPatch = false)
	public NslookupInfo ReportNslookup(TransferRequest transferRequest) throws ApiException;

	// api/mgm/tools/gps
	@APrototype(path = "/api/mgm/tools/gps", allowPatch = false)
	public SimpleRes SetGpsInfo(TransferRequest transferRequest, GpsInfo gpsInfo) throws ApiException;

	/**
	 * Returns the same GpsInfo type that SetGpsInfo sends; in this pair the setter is declared
	 * first, and both keep allowPatch false.
	 */
	@APrototype(path = "/api/mgm/tools/gps", allowPatch = false)
	public GpsInfo GetGpsInfo(TransferRequest transferRequest) throws ApiException;

	/* wifi */
	@APrototype(path = "/api/wifi/mgmt", allowPatch = false)
	public SsidConfig GetSsidConfig(TransferRequest transferRequest) throws ApiException;

	/**
	 * Writes SsidConfig to /api/wifi/mgmt with allowPatch true, the same path and type
	 * GetSsidConfig reads.
	 */
	@APrototype(path = "/api/wifi/mgmt", allowPatch = true)
	public SimpleRes SetSsidConfig(TransferRequest transferRequest, SsidConfig ssidConfig) throws ApiException;

	/**
	 * The return type is a raw Map, which carries no value type at runtime, so maptype is the only
	 * place naming WifiConfig as the value type. No keyset is given, unlike the radio-keyed maps
	 * below.
	 */
	@APrototype(path = "/api/wifi/ssids", maptype = WifiConfig.class, allowPatch = false)
	public Map GetWifiInfoList(TransferRequest transferRequest) throws ApiException;

	/**
	 * ssid_mode and id fill the two braced segments; for example, "a" and "1" give /api/wifi/a/1.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}", allowPatch = false)
	public WifiConfig GetWifiInfo(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * The two path arguments come before the WifiConfig body; allowPatch is true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}", allowPatch = true)
	public SimpleRes SetWifiInfo(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, WifiConfig config) throws ApiException;

	/**
	 * A single placeholder forms the whole last segment, so the string passed chooses the
	 * resource; for example, "x" gives /api/wifi/x.
	 */
	@APrototype(path = "/api/wifi/{sta_mode}", allowPatch = false)
	public StaModeConfig GetStaModeConfig(TransferRequest transferRequest,
			@AParameter(location = "path", name = "sta_mode") String sta_mode) throws ApiException;

	/**
	 * Uses the same one-segment template as GetStaModeConfig, followed by a StaModeConfig body.
	 */
	@APrototype(path = "/api/wifi/{sta_mode}", allowPatch = true)
	public SimpleRes SetStaModeConfig(TransferRequest transferRequest,
			@AParameter(location = "path", name = "sta_mode") String sta_mode, StaModeConfig config)
			throws ApiException;

	/**
	 * The three radio getters differ only in the fixed last segment (24g, 5g, 5g_2) and all return
	 * WifiRadioConfig.
	 */
	@APrototype(path = "/api/wifi/radio/24g", allowPatch = false)
	public WifiRadioConfig GetRadio24GConfig(TransferRequest transferRequest) throws ApiException;

	/**
	 * Each radio setter uses allowPatch true and the same WifiRadioConfig type as its getter.
	 */
	@APrototype(path = "/api/wifi/radio/24g", allowPatch = true)
	public SimpleRes SetRadio24GConfig(TransferRequest transferRequest, WifiRadioConfig config) throws ApiException;

	/**
	 * Same shape as the 24g getter, on the 5g path.
	 */
	@APrototype(path = "/api/wifi/radio/5g", allowPatch = false)
	public WifiRadioConfig GetRadio5GConfig(TransferRequest transferRequest) throws ApiException;

	/**
	 * Same shape as the 24g setter, on the 5g path.
	 */
	@APrototype(path = "/api/wifi/radio/5g", allowPatch = true)
	public SimpleRes SetRadio5GConfig(TransferRequest transferRequest, WifiRadioConfig config) throws ApiException;

	/**
	 * Same shape as the 24g getter, on the 5g_2 path.
	 */
	@APrototype(path = "/api/wifi/radio/5g_2", allowPatch = false)
	public WifiRadioConfig GetRadio5G2Config(TransferRequest transferRequest) throws ApiException;

	/**
	 * Same shape as the 24g setter, on the 5g_2 path.
	 */
	@APrototype(path = "/api/wifi/radio/5g_2", allowPatch = true)
	public SimpleRes SetRadio5G2Config(TransferRequest transferRequest, WifiRadioConfig config) throws ApiException;

	/**
	 * Sends a DummyReq; scan results come from ReportSiteSurvey on the same path.
	 */
	@APrototype(path = "/api/wifi/site_survey", allowPatch = false)
	public SimpleRes StartSiteSurvey(TransferRequest transferRequest, DummyReq dummyReq) throws ApiException;

	/**
	 * Returns a raw Map whose keys come from GsonRules.WifiRadioType and whose values are
	 * WifiScanInfo arrays, so each radio key holds its own list of scan entries.
	 */
	@APrototype(path = "/api/wifi/site_survey", keyset = GsonRules.WifiRadioType.class, maptype = WifiScanInfo[].class, allowPatch = false)
	public Map ReportSiteSurvey(TransferRequest transferRequest) throws ApiException;

	/**
	 * The per-SSID guest network: both segments are filled, and the reply is GuestNetworkConfig.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/guest_network", allowPatch = false)
	public GuestNetworkConfig GetWifiGuestNetwork(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * Path arguments come first, then the GuestNetworkConfig body; allowPatch is true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/guest_network", allowPatch = true)
	public SimpleRes SetWifiGuestNetwork(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, GuestNetworkConfig guestNet) throws ApiException;

	/**
	 * Has no placeholders and returns DhcpServerConfig, unlike the per-SSID guest_network path,
	 * which returns GuestNetworkConfig.
	 */
	@APrototype(path = "/api/wifi/guest_network", allowPatch = false)
	public DhcpServerConfig GetGuestNetworkConfig(TransferRequest transferRequest) throws ApiException;

	/**
	 * Writes DhcpServerConfig back to the same fixed path with allowPatch true.
	 */
	@APrototype(path = "/api/wifi/guest_network", allowPatch = true)
	public SimpleRes SetGuestNetworkConfig(TransferRequest transferRequest, DhcpServerConfig dhcpServerConfig)
			throws ApiException;

	/**
	 * Keyed like ReportSiteSurvey, by GsonRules.WifiRadioType, with a WifiClientInfo array as each
	 * value.
	 */
	@APrototype(path = "/api/wifi/wifi_client_info", keyset = GsonRules.WifiRadioType.class, maptype = WifiClientInfo[].class, allowPatch = false)
	public Map GetWifiClientInfo(TransferRequest transferRequest) throws ApiException;

	/**
	 * Reads WifiSecurityConfig for the SSID picked by the two path segments.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/security", allowPatch = false)
	public WifiSecurityConfig GetWifiSecurity(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * Sends WifiSecurityConfig after the two path arguments; allowPatch is true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/security", allowPatch = true)
	public SimpleRes SetWifiSecurity(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, WifiSecurityConfig wifiSecurityConfig)
			throws ApiException;

	/**
	 * Reads AccountingConfig for the SSID picked by the two path segments.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/accounting_server", allowPatch = false)
	public AccountingConfig GetAccountingConfig(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * Writes AccountingConfig to the same per-SSID path with allowPatch true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/accounting_server", allowPatch = true)
	public SimpleRes SetAccountingConfig(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, AccountingConfig config) throws ApiException;

	/**
	 * Reads the WeeklySchedule of one SSID.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/scheduling", allowPatch = false)
	public WeeklySchedule GetWeeklySchedule(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * Writes a WeeklySchedule to the same per-SSID path; allowPatch is true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/scheduling", allowPatch = true)
	public SimpleRes SetWeeklySchedule(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, WeeklySchedule weeklyGson) throws ApiException;

	/**
	 * Reads RadiusConfig for the SSID picked by the two path segments.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/radius_server", allowPatch = false)
	public RadiusConfig GetRadiusServer(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * Writes RadiusConfig back to the same path with allowPatch true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/radius_server", allowPatch = true)
	public SimpleRes SetRadiusServer(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, RadiusConfig radiusConfig) throws ApiException;

	/**
	 * A radio-keyed Map whose values are single ChannelListInfo objects rather than arrays. The
	 * setter on the same path sends ChannelListConfig, a different type.
	 */
	@APrototype(path = "/api/wifi/channel_list", keyset = GsonRules.WifiRadioType.class, maptype = ChannelListInfo.class, allowPatch = false)
	public Map GetChannelList(TransferRequest transferRequest) throws ApiException;

	/**
	 * Unlike most wifi setters, this one keeps allowPatch false.
	 */
	@APrototype(path = "/api/wifi/channel_list", allowPatch = false)
	public SimpleRes SetChannelList(TransferRequest transferRequest, ChannelListConfig channelListConfig)
			throws ApiException;

	/**
	 * Reads L2AclConfig for the SSID picked by the two path segments.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/l2_acl", allowPatch = false)
	public L2AclConfig GetL2acl(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * Writes L2AclConfig to the same per-SSID path with allowPatch true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/l2_acl", allowPatch = true)
	public SimpleRes SetL2acl(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, L2AclConfig l2aclGson) throws ApiException;

	/**
	 * The kick path has only this setter, with allowPatch false; nothing is read back from it.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/kick", allowPatch = false)
	public SimpleRes SetKickMac(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, KickConfig kickConfig) throws ApiException;

	/**
	 * The placeholder comes before a literal wds_link segment; for example, "w1" gives
	 * /api/wifi/w1/wds_link.
	 */
	@APrototype(path = "/api/wifi/{wds_link}/wds_link", allowPatch = false)
	public SimpleRes SetWdsLinkConfig(TransferRequest transferRequest,
			@AParameter(location = "path", name = "wds_link") String wds_link, WdsLinkConfig wdsLinkGson)
			throws ApiException;

	/**
	 * Reads the WdsLinkConfig from the same template that SetWdsLinkConfig writes to; both keep
	 * allowPatch false.
	 */
	@APrototype(path = "/api/wifi/{wds_link}/wds_link", allowPatch = false)
	public WdsLinkConfig GetWdsLinkConfig(TransferRequest transferRequest,
			@AParameter(location = "path", name = "wds_link") String wds_link) throws ApiException;

	/**
	 * Reads TrafficShaping for the SSID picked by the two path segments.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/traffic_shaping", allowPatch = false)
	public TrafficShaping GetTrafficShaping(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * Writes TrafficShaping to the same path with allowPatch true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/traffic_shaping", allowPatch = true)
	public SimpleRes SetTrafficShaping(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, TrafficShaping trafficShapingGson)
			throws ApiException;

	/**
	 * Reads BandSteeringConfig for the SSID picked by the two path segments.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/band_steering", allowPatch = false)
	public BandSteeringConfig GetBandSteering(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id) throws ApiException;

	/**
	 * Writes BandSteeringConfig to the same path with allowPatch true.
	 */
	@APrototype(path = "/api/wifi/{ssid_mode}/{id}/band_steering", allowPatch = true)
	public SimpleRes SetBandSteering(TransferRequest transferRequest,
			@AParameter(location = "path", name = "ssid_mode") String ssid_mode,
			@AParameter(location = "path", name = "id") String id, BandSteeringConfig bandSteeringConfig)
			throws ApiException;

	/**
	 * Reads MeshConfig; SetWifiMesh writes the same type to this path.
	 */
	@APrototype(path = "/api/wifi/mesh", allowPatch = false)
	public MeshConfig GetWifiMesh(TransferRequest transferRequest) throws ApiException;

	/**
	 * allowPatch is true, like the other same-type mesh and wifi setters.
	 */
	@APrototype(path = "/api/wifi/mesh", allowPatch = true)
	public SimpleRes SetWifiMesh(TransferRequest transferRequest, MeshConfig config) throws ApiException;

	/**
	 * Returns an array of MeshNodeInfo, the same element type that GetWifiMeshGroupNodeInfo
	 * returns singly.
	 */
	@APrototype(path = "/api/wifi/mesh/mesh_group_info", allowPatch = false)
	public MeshNodeInfo[] GetWifiMeshGroupInfo(TransferRequest transferRequest) throws ApiException;

	/**
	 * Returns an array of MeshGroupTreeTopoInfo from the tree topology path.
	 */
	@APrototype(path = "/api/wifi/mesh/mesh_group_tree_topology", allowPatch = false)
	public MeshGroupTreeTopoInfo[] GetWifiMeshGroupTreeTopo(TransferRequest transferRequest) throws ApiException;

	/**
	 * Picks one node through the target_mac_addr query field and returns a single MeshNodeInfo.
	 */
	@APrototype(path = "/api/wifi/mesh/mesh_group_node_info", allowPatch = false)
	public MeshNodeInfo GetWifiMeshGroupNodeInfo(TransferRequest transferRequest,
			@AParameter(location = "query", name = "target_mac_addr") String target_mac_addr) throws ApiException;

	/**
	 * The path is /api/mesh/throughput, not under /api/wifi/mesh like the other mesh calls.
	 */
	@APrototype(path = "/api/mesh/throughput", allowPatch = false)
	public SimpleRes StartThroughput(TransferRequest transferRequest,
			WifiThroughputConfig wifiThroughputConfig) throws ApiException;

	/**
	 * The only report call with a parameter: target_mac_addr is sent as a query field, so results
	 * are read one node at a time.
	 */
	@APrototype(path = "/api/mesh/throughput", allowPatch = false)
	public WifiThroughputInfo ReportThroughput(TransferRequest transferRequest,
			@AParameter(location = "query", name = "target_mac_addr") String target_mac_addr) throws ApiException;
}
