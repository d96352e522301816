/*
 * Runs a wizard step that waits for the phone to join a device's "ENMGMT" Wi-Fi network and for
 * that device to appear in Bonjour discovery before letting the user continue. A Wi-Fi broadcast
 * receiver and a BonjourWatcher listener both update the shared devicelist. Both call
 * checkConnectionStatus, whose result turns the Next button on or off through setNextButton, with
 * UI work posted to the main-thread handler. The watcher is built in onResume and torn down in
 * onStop. The receiver is registered in initView and unregistered at most once per registration.
 * goNext matches the connected BSSID to a discovered device, then either starts device requests
 * directly in single-setting mode or moves on to group selection.
 */
package com.Melberel.EnJet.RegularWizard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.Melberel.EnJet.ExtenderWizard.BaseWizardFragment;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.View.LoginDialogFragment;
import com.Melberel.EnJet.storage.BonjourDeviceInfo;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.List;

public class WizardConnectionFragment  extends BaseWizardFragment<DeviceWizardActivity> implements LoginDialogFragment.LoginDialogListener {
	private final static String TAG = "ConnectFragment";
	private final static boolean DEBUG = false;


	private final static boolean DEBUG_SSID_NAME = false;

	/**
	 * Guards against a second unregisterReceiver call, since goBack, goCancel, goNext and
	 * onDestroyView can each ask to unregister the same registration; registering resets it to
	 * false.
	 */
	private boolean unregistered = false;

	private BonjourWatcher watcher = null;
    private Button btn_next, btn_back;
    private RelativeLayout layout_cancel, layout_loading, layout_all;
    private TextView tv_wifi_settings, tv_find_mac_content;
    /**
     * Devices reported by Bonjour, kept unique by macAddress; emptied whenever Wi-Fi drops, and
     * read by checkConnectionStatus and getBonjourDataBySSID.
     */
    private ArrayList<BonjourDeviceInfo> devicelist = new ArrayList<>();

	private WifiManager wifi;
	private BroadcastReceiver wifiConnectReceiver;
	private BonjourWatcher.BonjourEventListener listener;

	/**
	 * Created on the fragment's thread, so its posts run on the UI thread; onDestroy drops all of
	 * its pending callbacks, including the one-second delayed checks.
	 */
	private Handler handler = new Handler();
	/**
	 * Set on CONNECTING and consumed on CONNECTED, so a CONNECTED broadcast that no CONNECTING
	 * came before is ignored and does not re-run the check.
	 */
	private boolean isConnecting = false;
	public static WizardConnectionFragment newInstance(){
		return new WizardConnectionFragment();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		wifi = ( WifiManager )getRootActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if(!wifi.isWifiEnabled()) wifi.setWifiEnabled(true);

		wifiConnectReceiver = new BroadcastReceiver(){
			public void onReceive( Context context, Intent intent ) {
				final String eventType = intent.getAction();
				if (eventType == null) { return; }
				switch ( eventType ) {
					case WifiManager.WIFI_STATE_CHANGED_ACTION: {
						// The default 0 is WIFI_STATE_DISABLING, so a missing extra is not taken
						// as DISABLED.
						final int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
						if( state == WifiManager.WIFI_STATE_DISABLED ) {
							// Losing Wi-Fi makes every discovered device unreachable, so the list
							// is emptied, Next is disabled with the spinner shown, and Wi-Fi is
							// switched back on.
							clearBonjourDevice();
							handler.post(() -> setNextButton(false));
							wifi.setWifiEnabled(true);
						}
						break;
					}
					case WifiManager.NETWORK_STATE_CHANGED_ACTION: {
						final NetworkInfo network = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
						final NetworkInfo.State state = network.getState();
						if( NetworkInfo.State.DISCONNECTED == state ) {
							clearBonjourDevice();
							handler.post(() -> setNextButton(false));
						}
						else if( NetworkInfo.State.CONNECTING == state ) {
							isConnecting = true;
							handler.post(() -> setNextButton(false));
						}
						else if( NetworkInfo.State.CONNECTED == state ) {
							if(!isConnecting) return;
							isConnecting = false;
							if(checkConnectionStatus()){
								handler.post(() -> setNextButton(true));
							}
						}
						break;
					}
				}
			}
		};

		listener = new BonjourWatcher.BonjourEventListener() {
			@Override
			public void onWatcherFound(final String macAddress, final BonjourDeviceInfo deviceInfo) {
				// Watcher callbacks are moved onto the UI thread before they touch devicelist or
				// views, and are dropped once the fragment has no activity.
				if(getActivity() != null) getActivity().runOnUiThread(() -> {
					addBonjourDevice(deviceInfo);
					// The check runs one second after the device is added and can only enable
					// Next; it never disables it.
					handler.postDelayed(() -> {
						if(checkConnectionStatus()) {
							handler.post(() -> setNextButton(true));
						}
					}, 1000);
					showProgress(false, false);
				});
			}

			@Override
			public void onWatcherLost(final String macAddress) {
				if(getActivity() != null) getActivity().runOnUiThread(() -> {
					removeBonjourDevice(macAddress);
					showProgress(false, false);
				});
			}

			@Override
			public void onWatcherFailed(BonjourWatcher.BonjourWatchError error, int errorCode, String message) {
				if(getActivity() != null) getActivity().runOnUiThread(() -> {
					// A failed watch empties the list and hides the spinner but leaves the Next
					// button as it was.
					devicelist.clear();
                    showProgress(false, false);
                });
			}
		};
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	/**
	 * apicall selects the activity-wide loading indicator; otherwise only this fragment's
	 * layout_loading overlay is toggled.
	 */
	private void showProgress(boolean show, boolean apicall){
		if(apicall){
			getRootActivity().showLoading(show);
		}else{
			layout_loading.setVisibility(show ? View.VISIBLE : View.GONE);
		}
	}
	private void setNextButton(boolean enabled){
		// A disabled button always comes with the spinner shown, and an enabled one with it
		// hidden.
		showProgress(!enabled, false);
		btn_next.setEnabled(enabled);
		btn_next.setAlpha(enabled ? 1.0f : 0.5f);
	}

	/**
	 * Returns false while no device is discovered. Otherwise it needs the SSID, which WifiManager
	 * reports wrapped in double quotes, to begin with a quote followed by ENMGMT. Single-setting
	 * mode also needs getBonjourDataBySSID to find a match. For example, SSID "\"ENMGMT-01\"" with
	 * one discovered device gives true in multi-setting mode.
	 */
	private boolean checkConnectionStatus(){
		String ssid = null;
		if(wifi.getConnectionInfo() != null)
			ssid = wifi.getConnectionInfo().getSSID();

		if(devicelist.isEmpty()) return false;
		if(!getRootActivity().isSingleSetting()) return ssid.startsWith("\"ENMGMT");
		else return ssid.startsWith("\"ENMGMT") && getBonjourDataBySSID() != null;
	}
	/**
	 * Upper-cases the connected BSSID, passes it through NVMUtils.getConvertLast8CharOfMac, and
	 * returns the first discovered device whose wlan_macs contains that text. It returns null when
	 * the SSID lacks ENMGMT or no device matches.
	 */
	private BonjourDeviceInfo getBonjourDataBySSID(){
		final WifiInfo info = this.wifi.getConnectionInfo();
		final boolean enmgmt = info.getSSID().contains("ENMGMT");
		final String bssid = info.getBSSID().toUpperCase();
		for( BonjourDeviceInfo bonjour : this.devicelist ) {
			if( enmgmt && bonjour.wlan_macs != null && bonjour.wlan_macs.contains(NVMUtils.getConvertLast8CharOfMac(bssid)) ) return bonjour;
		}
		return null;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_wizard_connection, container, false);
		// findViews must run first, because setListeners and initView use the fields it fills.
		findViews(root);
		setListeners();
		initView();
		return root;
	}

	private void findViews(View root){
		btn_next = root.findViewById(R.id.btn_next);
		btn_back = root.findViewById(R.id.btn_back);
		layout_cancel = root.findViewById(R.id.layout_cancel);
		tv_wifi_settings = root.findViewById(R.id.tv_wifi_settings);
		tv_find_mac_content = root.findViewById(R.id.tv_find_mac_content);
		layout_loading = root.findViewById(R.id.layout_loading);
		layout_all = root.findViewById(R.id.layout_all);
	}

	private void setListeners(){
		btn_back.setOnClickListener(view -> goBack());

		btn_next.setOnClickListener(view -> goNext());

		layout_cancel.setOnClickListener(view -> goCancel());

		tv_wifi_settings.setOnClickListener(view -> {
			getRootActivity().gotoWirelessSetting();
		});
	}

	private void initView() {

		final String text = getString(R.string.WizardWiFiFindingInfoTitle);
		// Colours the text from the first '1' to the last '8' inclusive. For "Use 12345678 now",
		// start 4 and end 11 colour indices 4 to 12. The string resource must contain both
		// characters, or an index of -1 reaches setSpan.
		final int start = text.indexOf("1"), end = text.lastIndexOf("8");
		final SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.text_color_grey)), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.textColorPrimary)), start, end + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv_find_mac_content.setText(span);

		tv_wifi_settings.setText(Html.fromHtml("<u>"+getRootActivity().getString(R.string.WiFi_Settings)+"</u>"));

		// The button starts from the current connection state, before the receiver can report any
		// change.
		setNextButton(checkConnectionStatus());

		// Registered each time the view is built; goBack, goCancel, the single-setting goNext
		// and onDestroyView unregister it.
		registerReceiver(true);
	}

	@Override
	public void onDestroyView() {
		registerReceiver(false);
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		super.onResume();
		if(watcher == null){
			handler.post(() -> {
                // The watcher is built in a posted task; if the fragment stopped being resumed
                // before it ran, nothing is created.
                if (!isResumed()) return;
                watcher = new BonjourWatcher(getContext());
                watcher.addEventListener(listener);
                showProgress(true, false);

                // With the debug flag on, the watcher is created and the spinner shown, but
                // discovery is never started.
                if(!DEBUG_SSID_NAME) {
                    watcher.startBonjour(true, true);
                }
            });
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if( watcher != null ) {
			// Stopping, releasing and nulling the watcher lets the next onResume build a fresh
			// one; the spinner is left showing until devices are found again.
			watcher.stopBonjour();
			watcher.release();
			watcher = null;
		}
		showProgress(true, false);
	}

	/**
	 * The first report for a MAC wins; later reports with the same macAddress are ignored rather
	 * than replacing it.
	 */
	private void addBonjourDevice( BonjourDeviceInfo bj ) {
		boolean exists = false;
		for( BonjourDeviceInfo info : this.devicelist ) {
			if( info.macAddress.equals(bj.macAddress) ) { exists = true; break; }
		}
		if( !exists ) this.devicelist.add(bj);
	}

	private void removeBonjourDevice( String macAddress ) {
		if( macAddress == null ) return;
		for( BonjourDeviceInfo info : this.devicelist ) {
			if( macAddress.equals(info.macAddress) ) {
				// Breaking right after the removal ends the for-each loop before the modified list
				// is iterated again, which would throw ConcurrentModificationException.
				this.devicelist.remove(info);
				break;
			}
		}
	}

	private void clearBonjourDevice() {
		devicelist.clear();
	}

	private List<BonjourDeviceInfo> getBonjourDeviceList() {
		if( this.getRootActivity().isSingleSetting() ) {
			return new ArrayList<BonjourDeviceInfo>(this.devicelist.indexOf(0));
		}
		return this.devicelist;
	}
	private void registerReceiver(boolean register){
		if(register){
			unregistered = false;

			final IntentFilter filter = new IntentFilter();
			filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
			filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);

			// Listens for both Wi-Fi on/off changes and network connection-state changes.
			getRootActivity().registerReceiver(wifiConnectReceiver, filter);
		}else{
			if (!unregistered){
				unregistered = true;
				getRootActivity().unregisterReceiver(wifiConnectReceiver);
			}
		}
	}
	@Override
	public void goNext() {
		final BonjourDeviceInfo target = getBonjourDataBySSID();
		if( target == null ) {
			// With no device matching the BSSID, an alert is shown and the activity-wide loading
			// is hidden.
			getRootActivity().showAlertDialog("device not found...", null);
			showProgress(false, true);
			return;
		}

		getRootActivity().clearWizardConfig();
		if(getRootActivity().isSingleSetting()){
			showProgress(true, true);

			// A controlled device is rejected before the firmware check; either case hides the
			// loading indicator and stays on this step.
			if(target.is_controlled){
				getRootActivity().showAlertDialog("is_controlled", null);
				showProgress(false, true);
				return;
			}

			if(!NVMUtils.checkModelFwVersion(target.model, target.version)){ //if false -> the fw version is lower than minimum version.
				final String url = NVMUtils.getModelFwUpgradeUrl(target.model);
				getRootActivity().showFwVersionAlertDialog(target.model, url);
				showProgress(false, true);
				return;
			}

			// Stops listening before handing control to the activity's device requests, so Wi-Fi
			// changes no longer reach this step.
			registerReceiver(false);
			final List<BonjourDeviceInfo> targets = new ArrayList<>();
			targets.add(target);

			getRootActivity().resetData();
			getRootActivity().setMacAddress(target.macAddress);
			getRootActivity().setIsOutdoor(target.outdoor);
			// The reg_domain tag string is turned into a GsonRules.RegDomainType via
			// AttributeValidator.RestEnum.fromTag.
			getRootActivity().setRegDomain((GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(GsonRules.RegDomainType.class, target.reg_domain));
			getRootActivity().setBonjourDeviceList(targets);
			getRootActivity().startDeviceRequests();

		}else{
			// In multi-setting mode only the MAC is recorded; the receiver stays registered until
			// onDestroyView.
			getRootActivity().setMacAddress(target.macAddress);
			getRootActivity().gotoNextFragment(WizardGroupSelectorFragment.newInstance());
		}
	}

	@Override
	public void goBack() {
		registerReceiver(false);
		super.goBack();
	}

	@Override
	public void goCancel() {
		registerReceiver(false);
		super.goCancel();
	}


	public boolean showAskLoginDialog(Account account, String devicename){
		showBlur(true);

		// Any earlier dialog tagged "asklogin" is removed in the same transaction. Adding it to
		// the back stack lets Back dismiss the new one.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment previous = getFragmentManager() .findFragmentByTag("asklogin");
		if (previous != null) {
			ft.remove (previous);
		}
		ft.addToBackStack(null);

		LoginDialogFragment login_dialog = new LoginDialogFragment();
		Bundle args = new Bundle();
		args.putString("deviceName", "\"" + devicename + "\"");
		// A null account is replaced by a new Account, so the dialog's username and password come
		// from it.
		if(account == null){
			account = new Account();
		}
		args.putString("username", account.username);
		args.putString("password", account.password);
		login_dialog.setArguments(args);
		// The target fragment is how the dialog reaches onLoginCancel and onLoginSubmit here.
		login_dialog.setTargetFragment(this, 0);

		login_dialog.show(ft,"asklogin");

		return true;
	}

	@Override
	public void onLoginCancel(String mac) {
		showBlur(false);
		// Both login callbacks pass null to the activity in place of the dialog's mac.
		getRootActivity().onLoginCancel(null);
	}

	@Override
	public void onLoginSubmit(String host, int port, String username, String password, String mac) {
		showBlur(false);
		getRootActivity().onLoginSubmit(username , password , null);
	}


	private void showBlur(boolean show){
		if(show){
			// Skipped until layout_all has been laid out. A snapshot is blurred with radius 15 and
			// shown as layout_loading's background while layout_all is hidden; a null blur result
			// leaves the screen as it was.
			if(layout_all.getWidth() == 0) return;

			Bitmap bitmap = NVMUtils.takeSnapshotOfView(layout_all, layout_all.getWidth(), layout_all.getHeight());
			bitmap = NVMUtils.blur(this.getContext(), bitmap, 15);
			if(bitmap == null) return;

			BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);

			layout_all.setVisibility(View.INVISIBLE);
			layout_loading.setBackground(drawable);
			layout_loading.setVisibility(View.VISIBLE);
		}else{
			layout_all.setVisibility(View.VISIBLE);
			layout_loading.setVisibility(View.GONE);
			layout_loading.setBackground(null);
		}
	}
}
