/*
 * Discovers network devices by browsing for DNS service announcements through one of three
 * backends, chosen by the constant bonjourServiceType, and turns each accepted service's TXT
 * record into a BonjourDeviceInfo. Each resolved service first goes through checkServiceTxtRecord,
 * which applies the login-mode filter set by the constructor or setBonjourParameter. Accepted
 * services then go through resoleTxtData, which stores the device in deviceMap and deviceTempMap,
 * remembers the service in serviceNameMap and tells every live listener. A lost service name is
 * mapped back to its MAC through serviceNameMap and reported as lost. Listeners are held weakly,
 * stopBonjour or release ends the browse and cancels pending delayed checks, and a nested
 * singleton wraps database access for device records.
 */
package connect.bonjour;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.Melberel.EnJet.DataBaseHelper.SqlDBHelper;
import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.github.druk.dnssd.DNSSDException;
import com.github.druk.dnssd.DNSSDService;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.lang.ref.WeakReference;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Bonjour manager
 */
public class BonjourWatcher {

    private static final String TAG = "BonjourWatcher";
    private static final boolean DEBUG = false;
    /**
     * Fixed backend selection: only the matching case of the switch in startBonjour runs, and the
     * Dnss-only record query in the success consumer also depends on it.
     */
    private static final BonjourApiType bonjourServiceType = BonjourApiType.GoogleService;

    /**
     * Devices keyed by MAC, or by "null" plus the current map size when neither a MAC nor an
     * address is known. startBonjour(true) clears this map but not deviceTempMap.
     */
    private final HashMap<String, BonjourDeviceInfo> deviceMap = new HashMap<>();
    /**
     * Weak references, so a registered listener that is otherwise unreachable can be collected.
     * Cleared entries are skipped when notifying and are purged on the next addEventListener.
     */
    private final ArrayList<WeakReference<BonjourEventListener>> eventListeners = new ArrayList<>();

    // ERP connection params
    private DeviceConnectionActivity.ConnectedDeviceType deviceType;
    /**
     * Stored upper-cased, or null. In ERP mode a null value accepts any ERP model, and a non-null
     * value must appear as a substring of the service's wlan_mac.
     */
    private String erp_mac;

    private final Context mContext;
    private String macAddress = null;

    /**
     * Set on each startBonjour call. When false, checkServiceTxtRecord accepts every service and
     * CheckERPTask does nothing.
     */
    private boolean hasfilter = true;

    /**
     * Maps a service name to its resolved service and is filled by resoleTxtData and by the
     * Unknown-mode branch of the filter. The fail consumer uses it to find the MAC to report lost,
     * and CheckERPTask walks every entry.
     */
    private final Map<String, BonjourServiceInfo> serviceNameMap = new HashMap<>();
    private final Map<String, BonjourDeviceInfo> deviceTempMap = new HashMap<>(); // filter ready for ERP device
    private BonjourErpCallback erpCallback = null;

    /**
     * Error kinds passed through onWatcherFailed; the value comes from the backend helper's
     * exception, not from this class.
     */
    public enum BonjourWatchError {
        SERVICE_LOST,
        SERVICE_FAILED,
        RESOLVE_FAILED,
        QUERY_FAILED,
        RESOLVE_LOST_FAILED
    }

    // Notifies whether an ERP device was found
    public interface BonjourErpCallback {
        /**
         * Receives true when a service passes the ERP-mode filter. It receives false for a service
         * passing the TDMA or any other filter, and for a non-ERP service in the delayed
         * Unknown-mode check.
         */
        void onERPFound(boolean flag);
    }

    /**
     * onWatcherFound and onWatcherLost receive the deviceMap key, so a listener can match a loss
     * to an earlier find. onWatcherLost may also arrive for a MAC never reported found, when the
     * filter rejects a service.
     */
    public interface BonjourEventListener {
        void onWatcherFound(String macAddr, BonjourDeviceInfo device);
        void onWatcherLost(String macAddr);
        void onWatcherFailed(BonjourWatchError error, int errorID, String errorMsg);
    }

    /**
     * id is upper-cased once here, so later comparisons against an upper-cased wlan_mac ignore
     * case.
     */
    public BonjourWatcher(Context context, DeviceConnectionActivity.ConnectedDeviceType deviceType, String id) {
        this.deviceType = deviceType;
        this.erp_mac = id == null ? null : id.toUpperCase();
        mContext = context;
    }

    /**
     * A null model counts as non-ERP. The match is a case-sensitive substring test, so "ERP"
     * anywhere in the model qualifies.
     */
    public boolean isErpModel(BonjourDeviceInfo deviceInfo){
        return deviceInfo.model != null && deviceInfo.model.contains("ERP");
    }

    /**
     * Defaults to TDMA mode with no ERP MAC, so ERP models are filtered out until
     * setBonjourParameter changes the mode.
     */
    public BonjourWatcher(Context context){
        this(context, DeviceConnectionActivity.ConnectedDeviceType.TDMA, null);
        macAddress = NVMUtils.getMac();
        Log.d(TAG, "Device mac address is " + macAddress);
    }

    /**
     * Affects only services filtered after the call; devices already in the maps are not
     * re-checked.
     */
    public void setBonjourParameter(DeviceConnectionActivity.ConnectedDeviceType deviceType, String id) {
        this.deviceType = deviceType;
        this.erp_mac = id == null ? null : id.toUpperCase();
    }

    /**
     * Duplicates are detected by identity, so adding the same listener twice keeps one entry.
     * Cleared references are collected during the loop and removed afterwards, because removing
     * while iterating the list would throw ConcurrentModificationException.
     */
    public void addEventListener(BonjourEventListener listener) {
        if (listener == null) return;
        //remove null reference
        boolean exist = false;
        List<WeakReference<BonjourEventListener>> weakNull = new ArrayList<>();
        for (WeakReference<BonjourEventListener> event : eventListeners) {
            if (event.get() == null) {
                weakNull.add(event);
            } else if (event.get() == listener) {
                exist = true;
            }
        }
        if (!exist) {
            WeakReference<BonjourEventListener> event = new WeakReference<>(listener);
            eventListeners.add(event);
        }

        for (WeakReference<BonjourEventListener> event : weakNull) {
            eventListeners.remove(event);
        }
    }

    /**
     * Replaces any earlier callback. Only one callback is held, and it is held strongly, unlike
     * event listeners.
     */
    public void addErpCallback(BonjourErpCallback callback) {
        this.erpCallback = callback;
    }

    /**
     * Removes only the first entry whose referent is this listener, compared by identity. Passing
     * null therefore removes the first cleared reference, if there is one.
     */
    public void removeEventListener(BonjourEventListener listener) {
        WeakReference<BonjourEventListener> remove = null;
        for (WeakReference<BonjourEventListener> event : eventListeners) {
            if (event.get() == listener) {
                remove = event;
                break;
            }
        }
        if (remove != null) {
            eventListeners.remove(remove);
        }
    }

    /**
     * Stops discovery and drops all state, including listeners and the ERP callback, so the
     * watcher must be set up again before reuse. No lost events are sent.
     */
    public void release() {
        stopBonjour();
        deviceMap.clear();
        deviceTempMap.clear();
        serviceNameMap.clear();
        eventListeners.clear();
        erpCallback = null;
    }

    /**
     * Unlike release, reports every device in deviceTempMap as lost before clearing. It keeps
     * listeners, the callback and serviceNameMap, so a later startBonjour reuses the same
     * listeners.
     */
    public void reset(Context context) {
        stopBonjour();
        for (String key : deviceTempMap.keySet()) {
            notifyWatcherLost(key);
        }
        deviceMap.clear();
        deviceTempMap.clear();
    }

    public boolean startBonjour(boolean forceReload) {
        return startBonjour(forceReload, true);
    }

    /**
     * Returns true once the selected backend's browse has started. Returns false if that backend
     * throws DNSSDException or the type matches no case. forceReload clears only deviceMap;
     * deviceTempMap keeps its entries until reset or release.
     */
    public boolean startBonjour(boolean forceReload, boolean filtered){
        hasfilter = filtered;
        if (forceReload) {
            deviceMap.clear();
        }
        try {
            // Receives each resolved service with its TXT record, and drops any service the filter
            // rejects. An accepted service becomes a device directly, unless the Dnss backend left
            // it without an address. In that case its records are first queried by MAC, and the
            // result is resolved the same way.
            Consumer<BonjourServiceInfo> successConsumer = serviceInfo -> {
                // serviceInfo = resolve origin serviceInfo + txtRecord
                InetAddress inetAddress = serviceInfo.getInetAddress();
                if(checkServiceTxtRecord(serviceInfo)){
                    if(inetAddress != null || BonjourApiType.Dnss != bonjourServiceType) {
                        // resolve success & txt record not null add device
                        resoleTxtData(serviceInfo);
                    }else{
                        // resolve discovered but not query record data from DNSS
                        String mac = serviceInfo.getTxtRecord().get(KEY_BJ_MAC);
                        BonjourDnssHelper.getInstance(mContext).startQueryRecords(mac, serviceInfo,
                                (bonjourServiceInfo) -> { resoleTxtData(bonjourServiceInfo); },
                                (exception) -> {
                                    notifyWatcherFailed(exception.getBonjourWatcherError(), exception.getErrorCode(),
                                            exception.getMessage());
                                });
                    }
                }
            };

            // Receives the name of a lost service. Names never stored in serviceNameMap are
            // ignored, so lost events go out only for services that reached resoleTxtData or the
            // Unknown-mode branch.
            Consumer<String> failConsumer = serviceName -> {
                if(serviceNameMap.get(serviceName) != null){
                    String mac = Objects.requireNonNull(serviceNameMap.get(serviceName)).getMac();
                    serviceNameMap.remove(serviceName);
                    notifyWatcherLost(mac);
                }
            };

            // Each backend gets the same two consumers plus its own error handler, which forwards
            // the exception's kind, code and message to listeners. The Rx and Dnss handles are
            // kept so stopBonjour can end that session.
            switch (bonjourServiceType){
                case GoogleService:
                    NsdMangerHelp.getInstance(mContext).browse(handler, successConsumer, failConsumer,
                            (nsdException) -> {
                        notifyWatcherFailed(nsdException.getBonjourWatcherError(), nsdException.getErrorCode(),
                                nsdException.getMessage());
                    });
                    break;
                case RX2Dnss:
                    disposable = BonjourRxDnssHelper.getInstance(mContext).browse(successConsumer, failConsumer,
                            (rxExcetion) -> {
                        notifyWatcherFailed(rxExcetion.getBonjourWatcherError(), rxExcetion.getErrorCode(),
                                rxExcetion.getMessage());
                    });
                    break;
                case Dnss:
                    dnssdService = BonjourDnssHelper.getInstance(mContext).browse(successConsumer, failConsumer,
                            (dnssdException) -> {
                        notifyWatcherFailed(dnssdException.getBonjourWatcherError(), dnssdException.getErrorCode(),
                                dnssdException.getMessage());
                    });
                    break;
                default:
                    return false;
            }
            return true;
        } catch (DNSSDException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * The NSD helper is always released, while the Rx and Dnss helpers are released only when
     * their session handle exists. Removing all handler callbacks also cancels a pending
     * CheckERPTask.
     */
    public void stopBonjour(){
        NsdMangerHelp.getInstance(mContext).release();
        if (disposable != null){
            disposable.dispose();
            disposable = null;
            BonjourRxDnssHelper.getInstance(mContext).release();
        }
        if (dnssdService != null){
            dnssdService.stop();
            dnssdService = null;
            BonjourDnssHelper.getInstance(mContext).release();
        }

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Returns true only when the record contains all twelve required keys. Only presence is
     * checked, so a key with a null or empty value still passes. A missing key sets the result
     * false, but checking continues, so the debug log lists every missing key, for example
     * "MAC;DHCP;".
     */
    private boolean checkTxtRecordResult(String serviceName, Map<String, String> txtRecord){

        if(txtRecord == null){
            if(DEBUG)Log.d(TAG, "txtRecord is NULL");
            return false;
        }else{
            // Builds text such as "{mac:x,version:y}" only when DEBUG is on, so normal builds skip
            // the string work.
            if(DEBUG){
                String txt = "";
                Set<String> keys = txtRecord.keySet();
                for(String str : keys){
                    String start = txt.isEmpty() ? "{" : ",";
                    txt += start +str + ":" +txtRecord.get(str);
                }
                if(!txt.isEmpty()) txt += "}";
                Log.d(TAG, "table:" +txt);
            }

            boolean hasValue = true;
            String info = "";
            if(txtRecord.isEmpty()){
                info = "it's empty";
                hasValue = false;
            }else{
                if(!txtRecord.containsKey(KEY_BJ_MAC)){
                    info += "MAC" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_VERSION)){
                    info += "VERSION" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_DEVICE_NAME)){
                    info += "DEVICE_NAME" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_MODEL_NAME)){
                    info += "MODEL_NAME" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_SUPPORT_ENJET)){
                    info += "SUPPORT_ENJET" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_SUPPORT_RADIO)){
                    info += "SUPPORT_RADIO" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_IPV6)){
                    info += "IPV6" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_ENJET_ENABLE)){
                    info += "ENJET_ENBALE" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_CONFIG_TIME)){
                    info += "CONFIG_TIME" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_DHCP)){
                    info += "DHCP" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_REG_DOMAIN)){
                    info += "REG_DOMAIN" + ";";
                    hasValue = false;
                }
                if(!txtRecord.containsKey(KEY_BJ_WLAN_MAC)){
                    info += "WLAN_MAC" + ";";
                    hasValue = false;
                }
            }

            if(DEBUG) Log.d(TAG, "key not exist: " + info);

            return hasValue;
        }
    }
    /**
     * Returns true when the service should become a device. The MAC is copied onto the service
     * before filtering, so a later lost event can report it. With the filter off every service
     * passes; with it on, the TXT keys must be complete and the outcome depends on deviceType.
     */
    private boolean checkServiceTxtRecord(BonjourServiceInfo serviceInfo){
        String mac = serviceInfo.getTxtRecord().get(KEY_BJ_MAC);
        serviceInfo.setMac(mac);
        if (hasfilter) {
            if(!checkTxtRecordResult(serviceInfo.getServiceName(), serviceInfo.getTxtRecord()))
                return false;
            // model name or mac missing, ignore this service
            String modelName = serviceInfo.getTxtRecord().get(KEY_BJ_MODEL_NAME);
            if (modelName == null) return false;
            if (mac == null) return false;
            boolean isERPModel = modelName.contains("ERP");
            boolean isERPDevice = false;
            // ERP mode: a non-ERP model, or a wlan_mac not containing erp_mac, is rejected and
            // reported lost by MAC so listeners drop any earlier entry. For example, erp_mac
            // "AA:BB" matches wlan_mac "aa:bb:cc".
            if (deviceType == DeviceConnectionActivity.ConnectedDeviceType.ERP) { // ERP Login
                String wlan_mac = serviceInfo.getTxtRecord().get(KEY_BJ_WLAN_MAC);
                // Covers a wlan_mac key that is present with a null value, since the key check
                // above tests only presence.
                if (wlan_mac == null) wlan_mac = "";
                if (!isERPModel) {
                    notifyWatcherLost(mac);
                    return false;
                }
                // erp_mac was upper-cased when set and wlan_mac is upper-cased here, so the match
                // ignores case. A null erp_mac accepts any ERP model.
                if (erp_mac != null && !wlan_mac.toUpperCase().contains(erp_mac)) {
                    notifyWatcherLost(mac);
                    return false;
                }
                isERPDevice = true;
            } else if (deviceType == DeviceConnectionActivity.ConnectedDeviceType.TDMA) { // TDMA Login
                if (isERPModel) { // emit already found event for lost this ERP device, device will have a chance to re-find again.
                    notifyWatcherLost(mac);
                    return false;
                }
            } else if (deviceType == DeviceConnectionActivity.ConnectedDeviceType.Unknown) { // anonymous connect to ERP
                // Unknown mode only records the service and defers the decision. Each new service
                // cancels the pending check and schedules a fresh one, so a burst of services
                // within one second leads to a single CheckERPTask run over all stored services.
                serviceNameMap.put(serviceInfo.getServiceName(), serviceInfo);
                handler.removeCallbacks(runnableCheckERP);
                runnableCheckERP = new CheckERPTask(modelName);
                // check ERP important info after a delay
                handler.postDelayed(runnableCheckERP, 1000);
                return false; // Ignore TXTData
            }
            // Reached after acceptance in ERP and TDMA mode, and for any other deviceType value,
            // which applies no model filter. Only the ERP branch reports true.
            if (erpCallback != null) erpCallback.onERPFound(isERPDevice);
        }
        return true;
    }

    /**
     * Lazily created shared wrapper around SqlDBHelper for device records. Each method forwards to
     * the same-named database call, except updateIgnore, which forwards to ignoreFirmware.
     */
    public static class BonjourDBHelper{
        private static BonjourDBHelper mHelper;
        private Context mContext;
        private SqlDBHelper dbHelper;

        private BonjourDBHelper(Context context){
            mContext = context;
            dbHelper = new SqlDBHelper(mContext);
        }

        /**
         * Returns null until the Context overload has created the instance, and again after
         * release.
         */
        public static BonjourDBHelper getInstance(){
            return mHelper;
        }

        /**
         * The first Context supplied is kept for the instance's lifetime; later calls ignore their
         * argument.
         */
        public static BonjourDBHelper getInstance(Context context){
            if(mHelper == null){
                mHelper = new BonjourDBHelper(context);
            }
            return mHelper;
        }


        /**
         * Clears the shared instance only if this object is that instance, so a stale reference
         * cannot wipe a newer one.
         */
        public void release() {
            if(this == mHelper)
                mHelper = null;
        }

        public BonjourDeviceInfo queryDeviceInfo(String mac){
            return dbHelper.queryDeviceInfo(mac);
        }

        public boolean addData(BonjourDeviceInfo deviceInfo){
            return dbHelper.addData(deviceInfo);
        }

        public boolean updateData(BonjourDeviceInfo deviceInfo){
            return dbHelper.updateData(deviceInfo);
        }

        public boolean updateIgnore(String macAddress, boolean ignore){
            return dbHelper.ignoreFirmware(macAddress, ignore);
        }

        public boolean updateLoginAccount(String macAddress, String account, String password){
            return dbHelper.updateLoginAccount(macAddress, account, password);
        }

        public boolean deleteData(String macAddress){
            return dbHelper.deleteData(macAddress);
        }

        public List<BonjourDeviceInfo>getAllData(){
            return dbHelper.getAllData();
        }

        public boolean hasData(String macAddress){
            return dbHelper.hasData(macAddress);
        }
    }

    /**
     * Builds a BonjourDeviceInfo from the service and its TXT record, stores it and announces it.
     * Missing values fall back: model to service name, device name to host name, MAC to the host
     * address, version to "" and configured time to "--". Flags are true only for the exact text
     * "1".
     */
    private void resoleTxtData(BonjourServiceInfo serviceInfo){
        boolean isIPv6 = serviceInfo.getInetAddress() instanceof Inet6Address;
        // host address, may be IPv4 or IPv6
        String address = serviceInfo.getInetAddress() != null ? serviceInfo.getInetAddress().getHostAddress() : "";
        String modelName = "";
        String deviceName = "";
        String mac = "";
        String firmwareVersion = "";
        String ipv6Address = "";
        String enableEnJetStr = "";
        String supportEnJetStr = "";
        String configuredTimeStr = "";
        String supportRadioStr = "";
        String dhcpStr = "";
        String regDomain = "";
        String wlanMac = "";
        String erpClientMac = "";
        String outdoorStr = "";
        String supportOpmodeStr = "";
        String controlledStr = "";
        String supportWDSStr = "";

        boolean enableEnJet = false;
        boolean supportEnJet = false;
        boolean dhcp = false;
        BonjourDeviceInfo.SupportRadio supportRadio = BonjourDeviceInfo.SupportRadio.none;

        Map<String,String> txtMap = serviceInfo.getTxtRecord();

        ipv6Address = txtMap.get(KEY_BJ_IPV6);
        mac = txtMap.get(KEY_BJ_MAC);
        firmwareVersion = txtMap.get(KEY_BJ_VERSION);
        deviceName = txtMap.get(KEY_BJ_DEVICE_NAME);
        modelName = txtMap.get(KEY_BJ_MODEL_NAME);
        supportEnJetStr = txtMap.get(KEY_BJ_SUPPORT_ENJET);
        supportRadioStr = txtMap.get(KEY_BJ_SUPPORT_RADIO);
        enableEnJetStr = txtMap.get(KEY_BJ_ENJET_ENABLE);
        configuredTimeStr = txtMap.get(KEY_BJ_CONFIG_TIME);
        dhcpStr = txtMap.get(KEY_BJ_DHCP);
        regDomain = txtMap.get(KEY_BJ_REG_DOMAIN);
        wlanMac = txtMap.get(KEY_BJ_WLAN_MAC);
        erpClientMac = txtMap.get(KEY_BJ_MGMT_CLIENT_MAC);
        outdoorStr = txtMap.get(KEY_BJ_OUTDOOR);
        supportOpmodeStr = txtMap.get(KEY_BJ_SUPPORT_OPMODE);
        controlledStr = txtMap.get(KEY_BJ_CONTROLLED);
        supportWDSStr = txtMap.get(KEY_BJ_WDS);

        if(modelName == null)
            modelName = serviceInfo.getServiceName();

        if(deviceName == null)
            deviceName = serviceInfo.getHostName();

        enableEnJet = (enableEnJetStr != null) && "1".equals(enableEnJetStr);
        supportEnJet = (supportEnJetStr != null) && "1".equals(supportEnJetStr);
        dhcp = (dhcpStr != null) && "1".equals(dhcpStr);

        configuredTimeStr = configuredTimeStr == null ? "--" : configuredTimeStr;
        try{
            // A non-numeric support_radio value throws NumberFormatException, which is logged and
            // leaves supportRadio at none.
            supportRadio = (supportRadioStr == null) ? BonjourDeviceInfo.SupportRadio.none : BonjourDeviceInfo.SupportRadio.getValueFromId(Integer.parseInt(supportRadioStr));

        }catch (Exception e){
            e.printStackTrace();
        }

        if(mac == null)
            mac = address;

        if(firmwareVersion == null)
            firmwareVersion = "";

        boolean controlled = controlledStr != null && "1".equals(controlledStr);
        boolean support_wds = supportWDSStr != null && "1".equals(supportWDSStr);

        Log.d(TAG, "bonjour (" + deviceMap.size() + "): " +
                "{flags=" + serviceInfo.getFlags() +
                ", modelName=" + modelName +
                ", deviceName=" + deviceName +
                ", mac=" + mac +
                ", wlan_mac=" + wlanMac +
                ", mgmt_clients_mac=" + erpClientMac +
                ", ipv6=" + ipv6Address +
                ", configured_time=" + configuredTimeStr +
                ", version=" + firmwareVersion +
                ", dhcp=" + dhcp +
                ", support_enjet=" + supportEnJet +
                ", enjet_enable=" + enableEnJet +
                ", support_wds_setting=" + support_wds +
                ", support_radio=" + supportRadio.name() +
                ", outdoor=" + outdoorStr +
                ", support_opmode=" + supportOpmodeStr +
                ", reg_domain=" + regDomain +
                ", is_controlled=" + controlled +
                ", domain='" + serviceInfo.getDomain() + '\'' +
                ", regType='" + serviceInfo.getRegType() + '\'' +
                ", serviceName='" + serviceInfo.getServiceName() + '\'' +
                ", ifIndex=" + serviceInfo.getIfIndex() +
                ", hostname='" + serviceInfo.getHostName() + '\'' +
                ", IP" + (isIPv6 ? "v6" : "v4") + "=" + address +
                ", port=" + serviceInfo.getPort() +
                '}');

        // The IPv4 slot gets the host address only for an IPv4 service. The IPv6 slot gets the
        // host address for an IPv6 service, and otherwise the ipv6 value from the TXT record.
        BonjourDeviceInfo information = new BonjourDeviceInfo(
                modelName,
                deviceName,
                mac,
                serviceInfo.getDomain(),
                isIPv6 ? null : address,
                isIPv6 ? address : ipv6Address,
                serviceInfo.getPort(),
                firmwareVersion,
                supportEnJet,
                supportRadio,
                enableEnJet,
                configuredTimeStr,
                regDomain,
                wlanMac,
                (outdoorStr != null && outdoorStr.equals("1")),
                supportOpmodeStr,
                erpClientMac,
                controlled,
                support_wds);

        // Example: with three devices stored and an empty MAC, the key becomes "null3".
        String macAddr = (mac==null || mac.isEmpty()) ? "null" + deviceMap.size() : mac;
        addDevice(macAddr, information); //add device to map

        // update serviceinfo
        serviceInfo.setMac(mac);
        // Recording the service by name lets the fail consumer turn a later lost service name into
        // the MAC set just above.
        serviceNameMap.put(serviceInfo.getServiceName(), serviceInfo);

        // Listeners receive the newly built object even when addDevice merged it into an existing
        // entry, so the stored instance and the reported one can differ.
        notifyWatcherFound(macAddr, information);
    }

    /**
     * The three notify methods skip cleared references without removing them; purging happens only
     * in addEventListener.
     */
    private void notifyWatcherFailed(BonjourWatchError error, int errorID, String errorMsg) {
        for (WeakReference<BonjourEventListener> event : eventListeners) {
            BonjourEventListener listener = event.get();
            if (listener != null) {
                listener.onWatcherFailed(error, errorID, errorMsg);
            }
        }
    }

    private void notifyWatcherFound(String macAddress, BonjourDeviceInfo informationITDoe) {
        for (WeakReference<BonjourEventListener> event : eventListeners) {
            BonjourEventListener listener = event.get();
            if (listener != null) {
                listener.onWatcherFound(macAddress, informationITDoe);
            }
        }
    }

    private void notifyWatcherLost(String macAddress) {
        for (WeakReference<BonjourEventListener> event : eventListeners) {
            BonjourEventListener listener = event.get();
            if (listener != null) {
                listener.onWatcherLost(macAddress);
            }
        }
    }

    /**
     * Returns the HashMap's live values view, so it reflects later additions and clears.
     */
    public Collection<BonjourDeviceInfo> getDeviceList(){
        return deviceMap.values();
    }

    /**
     * A null info is ignored, and a null key falls back to the info's own MAC. An existing entry
     * is updated in place with the new data rather than replaced, in each of the two maps
     * independently.
     */
    private void addDevice(String macAddress, BonjourDeviceInfo informationITDoe){
        if (informationITDoe == null) {
            return;
        }
        if (macAddress == null) {
            macAddress = informationITDoe.macAddress;
        }
        if(!deviceMap.containsKey(macAddress)){
            deviceMap.put(macAddress, informationITDoe);
        }else{
            deviceMap.get(macAddress).update(informationITDoe);
        }
        if(!deviceTempMap.containsKey(macAddress)){
            deviceTempMap.put(macAddress, informationITDoe);
        }else{
            deviceTempMap.get(macAddress).update(informationITDoe);
        }
    }

    /** constant definition **/
    private static final String KEY_BJ_MAC = "mac";
    /**
     * TXT record keys read by the filter and by resoleTxtData.
     */
    private static final String KEY_BJ_VERSION = "version";
    private static final String KEY_BJ_DEVICE_NAME = "deviceName";
    private static final String KEY_BJ_MODEL_NAME = "modelName";
    private static final String KEY_BJ_SUPPORT_ENJET = "support_enjet";

    private static final String KEY_BJ_IPV6 = "ipv6";
    private static final String KEY_BJ_ENJET_ENABLE = "enjet_enable";
    private static final String KEY_BJ_SUPPORT_RADIO = "support_radio";
    private static final String KEY_BJ_CONFIG_TIME = "configured_time";
    private static final String KEY_BJ_DHCP = "dhcp";
    private static final String KEY_BJ_WDS = "support_wds_setting";
    private static final String KEY_BJ_REG_DOMAIN = "reg_domain";
    private static final String KEY_BJ_WLAN_MAC = "wlan_mac";
    private static final String KEY_BJ_MGMT_CLIENT_MAC = "mgmt_clients_mac";
    private static final String KEY_BJ_OUTDOOR = "outdoor";
    private static final String KEY_BJ_SUPPORT_OPMODE = "support_opmode";
    private static final String KEY_ERP = "ERP";
    private static final String KEY_BJ_CONTROLLED = "controlled";

    private static final boolean HIDE_REPEATER = false;
    private static final boolean TEST_REPEATER = false;

    /** private variable**/
    private final Handler handler = new Handler();
    /**
     * The pending delayed check, kept so the next Unknown-mode service can cancel it before
     * scheduling another.
     */
    private CheckERPTask runnableCheckERP = null;

    /** private method **/
    private class CheckERPTask implements Runnable{
        String model;
        CheckERPTask(String model) {
            this.model = model;
        }

        @Override
        public void run() {
            // A later unfiltered startBonjour can turn the filter off before this runs, in which
            // case the check is skipped.
            if (!hasfilter) return;
            // Every stored service is rechecked on each run, not only the one that triggered it,
            // so earlier services may be reported again.
            for (BonjourServiceInfo serviceInfo : serviceNameMap.values()) {
                String mac = serviceInfo.getTxtRecord().get(KEY_BJ_MAC);
                String wlan_mac = serviceInfo.getTxtRecord().get(KEY_BJ_WLAN_MAC);
                String modelName = serviceInfo.getTxtRecord().get(KEY_BJ_MODEL_NAME);
                // Services stored by an unfiltered browse may lack a model name; those are
                // treated as non-ERP.
                if (modelName != null && modelName.contains("ERP")) {
                    // anonymous connect ERP device
                    notifyWatcherLost(mac);
                } else {
                    // For each non-ERP service the callback receives false. A found event is
                    // repeated only if that MAC is already in deviceTempMap, which the
                    // Unknown-mode branch itself never adds to.
                    if (erpCallback != null) erpCallback.onERPFound(false);
                    if (deviceTempMap.containsKey(mac))
                        notifyWatcherFound(mac, deviceTempMap.get(mac));
                }
            }
        }
    }

    /**
     * Backends available to startBonjour; the constant above picks one.
     */
    private enum BonjourApiType{
        GoogleService,
        RX2Dnss,
        Dnss
    }

    /**
     * Handles to the running Rx or Dnss browse, set by startBonjour and cleared by stopBonjour.
     * They stay null for the NSD backend.
     */
    private Disposable disposable = null;
    private DNSSDService dnssdService = null;
}
