/*
 * Hosts the extender setup wizard: it reads the device MAC, supported radios and regulatory domain
 * from the launching intent, starts on the login page, and lets each wizard fragment push the next
 * page and store its choices in a shared ExtenderConfig. When applySettings runs, applyChanges
 * turns on apply mode for the device's HttpConnector and sends the account, system, radio and
 * station or SSID requests. Every reply goes through checkApplyResult, which sends the final apply
 * command once no request is pending and no failure has been shown. showApplyResult ends the flow
 * with a dialog that either opens the reloading page or unlocks the wizard and cancels outstanding
 * requests.
 */
package com.Melberel.EnJet.ExtenderWizard;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.Dashboard.DeviceDashboard_Wireless_APConnection_Activity;
import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.RegularWizard.DeviceWizardActivity;
import com.Melberel.EnJet.ReloadingActivity;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.StaModeConfig;
import connect.gson.SysConfig;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.metadata.GsonRules;
import connect.gson.metadata.GsonRules.APConnectionMode;
import connect.gson.metadata.GsonRules.OpMode;
import connect.gson.metadata.GsonRules.RegDomainType;
import connect.gson.metadata.GsonRules.SsidMode;
import connect.gson.metadata.GsonRules.StaMode;
import connect.gson.metadata.GsonRules.WifiRadioType;

import java.util.List;
import java.util.Map;

public class DeviceExtenderWizardActivity extends BaseActivity {
	private static final String TAG = "DeviceExtenderWizard";
	private static final boolean DEBUG = false;

	private static final boolean FAKE_SETTINGS = DEBUG & false;		// fake all settings
	private static final boolean FAKE_APPLY = DEBUG & false;		// fake the apply function
	private static final boolean FAKE_APPLY_OK = true;	// fake the apply OK function
	/**
	 * Request code for the site-survey screen; onActivityResult matches it to hand the chosen
	 * network to the SSID page.
	 */
	private static final int RESULT_CODE_WIFI_SITESURVEY = 101;

	// IDs for default WiFi settings
	private static final String DEFAULT_SSID1 = "1";

	// variables to save device info passed to the wizards
	private String deviceMac;
	/**
	 * Read from the "support_radio" extra, 0 when absent; wizard pages read it through
	 * getSupport_radio.
	 */
	private int support_radio;

	/**
	 * Overlay shown while settings are being applied; it is toggled only by showLoading.
	 */
	private RelativeLayout layout_loading;

	/**
	 * Radio chosen for the upstream link. When set, that radio is configured as STA_AP and the
	 * station config is sent. When null, both radios become plain access points and the SSID
	 * config is sent instead.
	 */
	private GsonRules.WifiRadioType currentRadioType = null;

	// Handler for the request callbacks
	private Handler handler = new Handler();

	/**
	 * Created in onCreate, it holds what the wizard pages collect until applyChanges sends it.
	 * Request callbacks clear parts of it as they succeed.
	 */
	private ExtenderConfig config = null;
	public static class ExtenderConfig {
		RegDomainType reg_domain = null;

		Account temp_account = null;
		/**
		 * Three states: null when the login page made no choice, true when the user skipped the
		 * account change (a pw_ignore system config is sent), false when a new account was saved.
		 */
		Boolean ignoreAccount = null;
		SysConfig temp_sysConfig = null;

		StaModeConfig temp_staConfigMap = null;
		WifiConfig temp_ssidConfigMap = null;

		ExtenderConfig() { }
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_device_extender_wizard);
		// for devices with Android version >= 6 (API: 23),
		// set the text color of status bar as **dark**
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// The light-status-bar flag is OR-ed into the existing visibility bits, so the other
			// system UI flags stay as they are.
			int systemUiFlags = getWindow().getDecorView().getSystemUiVisibility();
			systemUiFlags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
			getWindow().getDecorView().setSystemUiVisibility(systemUiFlags);
		}

		setToolbarView(false);

		layout_loading = findViewById(R.id.layout_loading);
		config = new ExtenderConfig();

		Intent intent = getIntent();
		deviceMac = intent.getStringExtra("deviceMac");
		support_radio = intent.getIntExtra("support_radio", 0);
		// Turns the "regDomain" extra tag into its enum value through the RestEnum lookup.
		config.reg_domain = (GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(GsonRules.RegDomainType.class,
				intent.getStringExtra("regDomain"));

		// go to login wizard
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, ExtenderLoginWizardFragment.newInstance())
				.commit();
	}

	@Override
	protected void onDestroy() {
		// Drops any request callbacks still queued on the handler, so they don't run against views
		// after the activity is gone.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// While an apply is running the back key does nothing; applyLock is released only in the
		// failure branch of the result dialog.
		if (applyLock) {
			// doing the applying, disabled the back button.
		}	else {
			FragmentManager manager = getSupportFragmentManager();
			List<Fragment> fList = manager.getFragments();
			// The last entry of getFragments is taken as the current page. On the operation-mode
			// page, back returns to its choose layout instead of popping the stack.
			if (fList.get(fList.size() - 1) instanceof OperationModeWizardFragment) {
				OperationModeWizardFragment fragment = (OperationModeWizardFragment) fList.get(fList.size() - 1);
				fragment.showChooseLayout();
			}
			else if (manager.getBackStackEntryCount() > 0)
				manager.popBackStack();
			else
				super.onBackPressed();
		}
	}

	@Override
	public void finish() {
		// Every exit from the wizard, including gotoReloadingPage, passes through here and also
		// closes the dashboard page.
		DeviceDashboardActivity.closePage();
		super.finish();
	}

	public void setToolbarView(boolean useLightTheme) {
		if (useLightTheme)
			getWindow().setStatusBarColor(getResources().getColor(R.color.white));
		else
			getWindow().setStatusBarColor(getResources().getColor(R.color.bg_color_extender_grey));
	}

	private void showLoading(boolean isVisible) {
		layout_loading.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	public String getDeviceMac() {
		return deviceMac;
	}

	public int getSupport_radio() {
		return support_radio;
	}

	public void gotoNextFragment(Fragment fragment) {
		FragmentManager manager = getSupportFragmentManager();
		manager.beginTransaction()
				.replace(R.id.container, fragment)
				.addToBackStack(null)
				.commit();
		// Runs the replace at once, so the new page is already in the fragment list when callers
		// such as onBackPressed or onActivityResult look at the last fragment.
		manager.executePendingTransactions();
	}

	public void gotoReloadingPage() {
		// Reached from the result dialog after a successful apply; the dashboard and connection
		// pages are closed before the reloading screen opens.
		DeviceDashboardActivity.closePage();
		DeviceConnectionActivity.closePage();
		Intent intent = new Intent();
		intent.setClass(this.getBaseContext(), ReloadingActivity.class);
		startActivity(intent);
		finish();
	}

	public void gotoWifiSiteSurveyPage() {
		Intent intent = new Intent();
		intent.setClass(this.getBaseContext(), DeviceDashboard_Wireless_APConnection_Activity.class);
		intent.putExtra("mode", APConnectionMode.EXTENDER_WIZARD_MODE.getTag());
		// A null extra is passed when no radio has been chosen yet.
		intent.putExtra("radioType", currentRadioType == null ? null : currentRadioType.getTag());
		intent.putExtra("macAddress", getDeviceMac());
		startActivityForResult(intent, RESULT_CODE_WIFI_SITESURVEY);
	}

	public void ignoreAccountChanges() {
		// Clearing temp_account makes applyChanges take the pw_ignore branch instead of calling
		// changeAccount.
		config.temp_account = null;
		config.ignoreAccount = true;
	}

	public void saveAccount(Account account) {
		// A new Account built from the argument is stored, and setting ignoreAccount to false
		// keeps the ignore branch off.
		config.temp_account = new Account(account);
		config.ignoreAccount = false;
	}

	public void saveRadioType(WifiRadioType radioType) {
		currentRadioType = radioType;
	}

	/**
	 * A null argument leaves the value saved earlier in place.
	 */
	public void saveConfiguration(Map<WifiRadioType, WifiRadioConfig> radioConfigs, WifiConfig ssidConfig, StaModeConfig staConfig) {
		if (staConfig != null)
			config.temp_staConfigMap = new StaModeConfig(staConfig);
		if (ssidConfig != null)
			config.temp_ssidConfigMap = new WifiConfig(ssidConfig);
	}

	public void applySettings() {
		// applyLock blocks the back key until the result dialog handles a failure.
		applyLock = true;

		showLoading(true);

		// applyChanges returns false when it sent nothing, and that is reported as a failure at
		// once.
		if (!applyChanges())
			showApplyResult(false);
	}

	private boolean applyLock = false;
	/**
	 * Set by applyChanges and by setRadioConfigSequence whenever a request is sent.
	 */
	boolean someApplying;
	/**
	 * Set once a failure has been shown for the current apply.
	 */
	private boolean applyFailed = false;
	private boolean applyChanges() {
		if (config == null)
			return false;

		HttpConnector connector = HttpConnector.getInstance(deviceMac);

		// We should start apply mode before sending any requests.
		// However, the information has not been completed here,
		// so be sure to cancel apply mode if something error happens.
		someApplying = false;
		// Reset on each run, so a failure from an earlier attempt does not stop this apply from
		// sending its final command.
		applyFailed = false;
		connector.setApplyMode(true);

		if (config.temp_account != null) {
			connector.changeAccount(config.temp_account, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
				@Override
				public void onResult(SimpleRes result) {
					if (result.isOk()) {
						// If the username and password has been changed,
						// need to update the table of login accounts
						BonjourWatcher.BonjourDBHelper dbHelper = BonjourWatcher.BonjourDBHelper.getInstance(getApplicationContext());
						Log.d(TAG, "save login account for " + connector.getMacAddress());
						// The MAC is upper-cased for the lookup. A device not yet in the Bonjour
						// table is added before its login account is stored.
						if (!dbHelper.hasData(connector.getMacAddress().toUpperCase())) {
							dbHelper.addData(DeviceWizardActivity.getBonjourDevice(connector.getMacAddress()));
						}
						dbHelper.updateLoginAccount(connector.getMacAddress(), config.temp_account.username, config.temp_account.password);
						// Cleared after storing, so a later apply does not send the same account
						// again.
						config.temp_account = null;

						// Ensure the sysConfig will change the pw_changed state
						if (config.temp_sysConfig == null) {
							config.temp_sysConfig = new SysConfig();
							config.temp_sysConfig.pw_changed = true;
						}
						// Sent before checkApplyResult below runs, so the pending-request check
						// there can see this request.
						connector.setSysConf(config.temp_sysConfig, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {

							@Override
							public void onResult(SimpleRes res) {
								config.temp_sysConfig = null;
								checkApplyResult(res);
							}

							@Override
							public void onError(Exception e) {
								checkApplyError(e);
							}
						});
					}

					// Regardless of success or failure, go to check result
					checkApplyResult(result);
				}

				@Override
				public void onError(Exception e) {
					checkApplyError(e);
				}
			});

			someApplying = true;
		}
		else if (config.ignoreAccount != null && config.ignoreAccount) {
			// A stored system config is sent as it is; otherwise a new one with pw_ignore set is
			// built.
			if (config.temp_sysConfig == null) {
				config.temp_sysConfig = new SysConfig();
				config.temp_sysConfig.pw_ignore = true;
			}
			connector.setSysConf(config.temp_sysConfig, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {

				@Override
				public void onResult(SimpleRes res) {
					config.temp_sysConfig = null;
					checkApplyResult(res);
				}

				@Override
				public void onError(Exception e) {
					checkApplyError(e);
				}
			});

			someApplying = true;
		}

		// Example: with RADIO_24G chosen, the 5G radio is first set as ACCESS_POINT, and when that
		// succeeds its callback sets 2.4G to STA_AP. With no radio chosen, both are set as
		// ACCESS_POINT and no follow-up request is sent.
		if (currentRadioType == WifiRadioType.RADIO_24G) {
			setRadioConfigSequence(connector, WifiRadioType.RADIO_5G);
		}
		else if (currentRadioType == WifiRadioType.RADIO_5G) {
			setRadioConfigSequence(connector, WifiRadioType.RADIO_24G);
		}
		else {
			setRadioConfigSequence(connector, WifiRadioType.RADIO_24G);
			setRadioConfigSequence(connector, WifiRadioType.RADIO_5G);
		}

		if (currentRadioType != null) {
			// sta_ap mode
			StaMode staMode = null;
			// Only the two radio types map to a station mode here; any other value leaves staMode
			// null.
			switch (currentRadioType) {
				case RADIO_24G:
					staMode = StaMode.sta_ap_24g;
					break;
				case RADIO_5G:
					staMode = StaMode.sta_ap_5g;
					break;
			}

			// set sta ap changes
			connector.setStaModeConfig(staMode, config.temp_staConfigMap, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
				@Override
				public void onResult(SimpleRes res) {
					checkApplyResult(res);
				}

				@Override
				public void onError(Exception e) {
					checkApplyError(e);
				}
			});

			someApplying = true;
		}
		else if (config.temp_ssidConfigMap != null) {
			// ap mode
			connector.setWifiInfo(config.temp_ssidConfigMap, SsidMode.ap, DEFAULT_SSID1, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
				@Override
				public void onResult(SimpleRes res) {
					checkApplyResult(res);
				}

				@Override
				public void onError(Exception e) {
					checkApplyError(e);
				}
			});

			someApplying = true;
		}

		if (!someApplying) {	// no changes
			connector.setApplyMode(false);
		}

		return someApplying;
	}

	private void fakeApplyPassed() {
		checkApplyResult(new SimpleRes(200, "fake apply passed"));
	}

	private void setRadioConfigSequence(final HttpConnector connector, WifiRadioType radio) {
		// check sta_ap radio
		final WifiRadioConfig config = new WifiRadioConfig();
		// isRepeater is true only for the radio picked for the upstream link, which gets STA_AP.
		// Every other radio is set up as an enabled access point.
		final boolean isRepeater = (radio == currentRadioType);
		config.opmode = (isRepeater ? GsonRules.OpMode.STA_AP : OpMode.ACCESS_POINT).getTag();
		config.enable = true;

		connector.setRadioConfig(radio, config, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
			@Override
			public void onResult(SimpleRes res) {
				// after the other radio is set, set the repeater radio once
				if (currentRadioType != null && !isRepeater) {
					// The repeater radio's own callback has isRepeater true, so the chain stops
					// there. Sending it before checkApplyResult keeps the apply command from going
					// out ahead of it.
					setRadioConfigSequence(connector, currentRadioType);
				}

				checkApplyResult(res);
			}

			@Override
			public void onError(Exception e) {
				checkApplyError(e);
			}
		});

		someApplying = true;
	}

	/**
	 * Every request error is reported through the failure dialog, which also sets applyFailed.
	 */
	private void checkApplyError(final Exception e) {
		String errorMsg = e.getMessage();

		if (e instanceof ApiException) {
			String method = ((ApiException) e).errorMessage;
		}

		showApplyResult(false);
	}

	private void checkApplyResult(final SimpleRes res) {
		// apply all changes
		final HttpConnector connector = HttpConnector.getInstance(deviceMac);
		if (res.isOk()) {
			// check pending requests
			int requestingNumber = HttpConnectorBase.HttpRequestTask.getRequestingNumber(connector);
			// Example: after a radio request and a station request are sent, the first OK reply
			// sees one request still pending and does nothing; the last OK reply sees zero and
			// sends apply. applyFailed blocks apply once a failure dialog has been shown.
			if (requestingNumber == 0 && !applyFailed) {
				// send apply command
				connector.apply(handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
					@Override
					public void onResult(SimpleRes res) {
						showApplyResult(res.isOk());
					}

					@Override
					public void onError(Exception e) {
						checkApplyError(e);
					}
				});
			}
		}
		else {
			// A non-OK reply fails the whole apply, even if other requests succeed afterwards.
			showApplyResult(false);
		}
	}

	private void showApplyOk() {
		showApplyResult(true);
	}

	private void showApplyResult(boolean ok) {
		showLoading(false);
		// applyFailed stays set until the next applyChanges, so replies that arrive after this
		// still skip the apply command.
		if (!ok)
			applyFailed = true;

		// The dialog's button callback leaves apply mode. On success it moves to the reloading
		// page; on failure it unlocks the back key and cancels any requests still pending.
		NVMUtils.showAppliedAlert(this, getString(ok ? R.string.Success : R.string.Failure), getString(ok ? R.string.AppliedMessage : R.string.AppliedFailureMessage), false, (dialog, which) -> {
			final HttpConnector connector = HttpConnector.getInstance(deviceMac);
			connector.setApplyMode(false);
			if (ok) {
				gotoReloadingPage();
			}
			else {
				applyLock = false;
				connector.cancelAllRequests();
			}
		});
	}

	@Override
	public void updateProgress(LoadingFragment fragment, boolean isDoing) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A site-survey result is passed on only when it is successful and the SSID page is the
		// last fragment; otherwise the data is dropped.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				case RESULT_CODE_WIFI_SITESURVEY:
					FragmentManager manager = getSupportFragmentManager();
					List<Fragment> fList = manager.getFragments();
					Fragment last = fList.get(fList.size() - 1);
					if (last instanceof SSIDConfigWizardFragment) {
						SSIDConfigWizardFragment fragment = (SSIDConfigWizardFragment) last;
						fragment.setData(data);
					}
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
