/*
 * Hosts the repeater setup screens for one device and keeps the settings they share in a
 * RepeaterConfig. On creation it fetches the device's system info, then shows either the detection
 * fragment (wizard) or the homepage fragment. A static reference to the live instance lets
 * fragments read and write that shared state through the static methods. Loading runs from
 * requestInfos to getDevCapability to getConfigs, which starts radio, STA and SSID fetches;
 * requestCount tracks the outstanding fetches, and when it reaches zero the current fragment is
 * refreshed and the overlay is hidden. Applying runs from applyConfig to applyChanges, which sends
 * each diff between the fetched and edited maps; checkApplyResult issues the final apply once no
 * requests remain, and showApplyResult reports the outcome.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.Melberel.EnJet.AutoSearchWifi_Searching;
import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.DeviceConnectionActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.NVMUtils;
import com.lorsara.util.connect2.ApiException;
import com.lorsara.util.connect2.HttpConnectorBase;
import com.lorsara.util.connect2.gson.SimpleRes;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;
import com.lorsara.util.connect2.gson.metadata.DirtyPatcher;

import connect.HttpConnector;
import connect.bonjour.BonjourWatcher;
import connect.gson.Account;
import connect.gson.DevCapability;
import connect.gson.StaModeConfig;
import connect.gson.SysConfig;
import connect.gson.SysInfo;
import connect.gson.WifiConfig;
import connect.gson.WifiRadioConfig;
import connect.gson.WifiSecurityConfig;
import connect.gson.metadata.GsonRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DeviceConnectionRepeaterActivity extends BaseActivity {

	private static final String TAG = "DeviceConnectRepeater";
    /**
     * Request code checked in onActivityResult; when a child activity started with it returns
     * RESULT_OK, the page switches to DeviceConnectionActivity.
     */
    public static final int RESULT_FW_UPGRADE = 111;
    
	/**
	 * DEBUG is false, so every flag ANDed with it (FAKE_FIRST, FAKE_APPLY, FAKE_APPLY_ACCOUNT) is
	 * false at compile time, while FAKE_APPLY_OK stands alone and is true.
	 */
	private static final   boolean    DEBUG               = false;
	static private final   boolean    FAKE_FIRST          = DEBUG &&  false;
	static private final   boolean    FAKE_APPLY          = DEBUG &&  false;
	static private final   boolean    FAKE_APPLY_OK       = true;
    static private final   boolean    FAKE_APPLY_ACCOUNT  = FAKE_APPLY &&  false;

    /**
     * Within this class, WizardMode and NormalMode are chosen from system info; ReconfigMode can
     * only arrive through setWizardMode.
     */
    public static enum StatusMode{WizardMode, NormalMode, ReconfigMode}

	/**
	 * Set in onCreate and cleared in onDestroy only while it still points to the destroyed
	 * instance, so a newer instance keeps its reference. Every static accessor falls back to a
	 * default when it is null.
	 */
	static private DeviceConnectionRepeaterActivity  mThis = null;
	
	/**
	 * Becomes true whenever applyChanges or setRadioConfigSequence sends a setter request; if it
	 * is still false when applyChanges ends, apply mode is switched off and applyConfig reports
	 * failure.
	 */
	boolean someApplying;
	/**
	 * Makes onResume call DeviceConnectionActivity.refreshLater only on the first resume of this
	 * instance.
	 */
	private boolean                         inited = false;
	/**
	 * Null until the system-info callback runs; while null, dispatchTouchEvent swallows every
	 * touch and onBackPressed calls finish.
	 */
	private StatusMode                      asWizard=null;
	
	private String deviceName,deviceMac,deviceIp,deviceIpv6, model, version;
    private GsonRules.RegDomainType reg_domain;
    /**
     * The default of 80 never survives onCreate, which sets 8002.
     */
    private int  deviceWebPort = 80;
	private HttpConnector  connector;
	private RepeaterConfig config;
	/**
	 * Set by applyConfig and cleared only when a failure dialog is dismissed; while it is true,
	 * touches and back presses are ignored.
	 */
	private boolean        applyLock = false;
	/**
	 * Reset at the start of applyChanges; once a failure is shown, checkApplyResult stops issuing
	 * the final apply for the rest of that round.
	 */
	private boolean        applyFailed = false;
    private RelativeLayout layout_loading,layout_title,layout_back;
    /**
     * Incremented after each fetch is started and decremented in both its result and error
     * callbacks; isAllRequestsDone treats any value at or below zero as done.
     */
    private int  requestCount = 0;

	private static final String DEFAULT_SSID = "1";
	

	/**
	 * Shared by every instance because it is static; the no-argument Handler binds to the looper
	 * of the thread that initializes the class. stopAllRequest clears all of its pending
	 * callbacks.
	 */
	private static   final   Handler  handler = new Handler();

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_connection_repeater);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
  	    	 int flags = getWindow().getDecorView().getSystemUiVisibility();
  	    	 flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
  	    	 getWindow().getDecorView().setSystemUiVisibility(flags);
         }
		
        // The name defaults to null while the other strings default to empty; the reg_domain tag
        // is turned into an enum, and getRegDomainType uses it only until the device capability
        // supplies its own domain.
        Bundle extras = getIntent().getExtras(); 
		deviceName =  extras.getString("name",null);
        deviceMac = extras.getString("mac","");
        deviceIp = extras.getString("ip","");
        deviceIpv6 = extras.getString("ipv6","");
        model=extras.getString("model","");
        version=extras.getString("version","");
        reg_domain = (GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(GsonRules.RegDomainType.class,extras.getString("reg_domain",""));
		deviceWebPort = 8002;

        mThis = this;
        // A fresh config is made for each instance, but RepeaterConfig's static radio and opmode
        // lists are shared and keep their values until a new capability result replaces them.
        config = new RepeaterConfig();

        layout_loading = (RelativeLayout)findViewById(R.id.layout_loading);

        layout_title = (RelativeLayout) findViewById(R.id.layout_title);

        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        // This button finishes directly, bypassing the back-stack and applyLock handling in
        // onBackPressed.
        layout_back.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                finish();
            }
        });

        // When no connector exists for this MAC, the Runnable below returns at once: no fragment
        // is attached and asWizard stays null.
        connector = HttpConnector.getInstance(deviceMac);

		// onCreate runs on the UI thread, so runOnUiThread executes this Runnable immediately
		// rather than queuing it.
		runOnUiThread(new Runnable() {
           @Override
           public void run() {
               if (connector == null) return;
               connector.getSysInfo(handler,new HttpConnectorBase.HttpResultHandler<SysInfo>(){
                   public void onResult(SysInfo result) {
					   // Stored even when null, so sysInfo always reflects the latest answer.
					   config.sysInfo = result;

					   if(result!=null && result.sys_cfg!=null) {
						   // Wizard only when both flags are present and false; for example,
						   // pw_ignore=false with pw_changed=false gives WizardMode, while
						   // pw_ignore=null gives NormalMode.
						   if (result.sys_cfg.pw_ignore != null && !result.sys_cfg.pw_ignore && result.sys_cfg.pw_changed != null && !result.sys_cfg.pw_changed)
							   asWizard = StatusMode.WizardMode;
						   else
						   	   asWizard = StatusMode.NormalMode;

						   // Device-reported values replace the ones read from the intent extras,
						   // so the static getters return them from now on.
						   version=result.firmware_version;
						   model=result.sys_cfg.model;
						   deviceName=result.sys_cfg.device_name;
					   }

					   // A null result or a missing sys_cfg leaves asWizard unset, and the wizard
					   // is used as the fallback.
					   if(asWizard == null)
						   asWizard = StatusMode.WizardMode;

					   layout_title.setVisibility(View.GONE);

					   // The chosen fragment replaces the container without a back-stack entry, so
					   // it is the root that a back press leaves via super.
					   // commitAllowingStateLoss lets this asynchronous callback commit even after
					   // the state has been saved.
					   Fragment frag = (asWizard == StatusMode.WizardMode)?
							   Repeater_Detection.newInstance():Repeater_Homepage.newInstance();

					   getSupportFragmentManager().beginTransaction()
							   .replace(R.id.container, frag)
							   .commitAllowingStateLoss();

					   // Hides the overlay and refreshes the fragment if no fetch is outstanding.
					   refreshLoading();
                   }
                   public void onError(Exception ex) {
                       String msgText = ex instanceof ApiException ? ((ApiException) ex).errorMessage : ex.getMessage();
					   // Any failure shows a fixed error alert, and the activity finishes when the
					   // alert is dismissed.
					   NVMUtils.showErrorAlert(mThis, getString(R.string.Error), getString(R.string.GetGroupSetConfigurationsErrorMessage), new NVMUtils.AlertDialogCallBack() {
						   @Override
						   public void onDismiss() {mThis.finish();}
					   });
                   }
               });
    	    }


        });

    }

    @Override
    protected void onStop() {
        super.onStop();

    }

    @Override
    protected void onDestroy() {
        // Only the instance still registered in mThis cancels the shared requests, so destroying
        // an older instance does not disturb a newer one.
        if (mThis == this) {
            stopAllRequest();
            mThis = null;
        }
        super.onDestroy();
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        if (!inited) {
            inited = true;
            DeviceConnectionActivity.refreshLater();
        }	
    }
	
    @Override
    public void onBackPressed() {
		if(asWizard == null)
    		finish();
    	
		// Back is ignored while an apply is in progress.
		if(applyLock) 
			return;

    	FragmentManager fm = getSupportFragmentManager();
		Log.i(TAG, "getBackStackEntryCount:" + fm.getBackStackEntryCount());
		// Entries come from gotoNextFragment, which adds each replacement to the back stack; with
		// none left, super leaves the activity.
		if (fm.getBackStackEntryCount() > 0) {
			Log.i(TAG, "popping backstack");
			fm.popBackStack();
		} 
		else {
			Log.i(TAG, "nothing on backstack, calling super");
			super.onBackPressed();	
		}
    }

	/**
	 * Returns RESULT_OK in both cases; the isExpired extra is added only when the session expired.
	 */
	public void goLogout(boolean sessionExpired) {
		
        if (isFinishing()) return;

        Intent extras = new Intent();
            
        // tell the caller that the login has expired
        if (sessionExpired) {
            Bundle data = new Bundle();
            data.putBoolean("isExpired", true);
                
            extras.putExtras(data);
        }

        setResult(RESULT_OK, extras);
        finish();
    }
    
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning true consumes the event, so the whole UI is inert until the mode is known and
		// while an apply runs.
		if(asWizard == null || applyLock)
			return true;
		else 
			return super.dispatchTouchEvent(ev);
	}
	
	private void applyConfig() {
		// The lock and overlay are set before anything is sent, so no touch can start a second
		// apply.
		applyLock = true;
    	showLoading(true);
    	
    	// applyChanges returns false when config is null or nothing differs, and that case is
    	// shown as a failure dialog right away.
    	if(!applyChanges())
			showApplyResult(false);
    }
	
	/**
	 * Static accessors read the live instance; the name, version and model fall back to null, the
	 * MAC and IP strings to empty, and the port to 0.
	 */
	public static String getDeviceName() {
		return mThis==null? null : mThis.deviceName;
	}
	
	public static String getDeviceVersion() {
		return mThis==null? null :mThis.version;
	}
	
	public static String getDeviceModel() {
		return mThis==null? null :mThis.model;
	}

	public static String getDeviceMac() {
		return mThis==null? "" :mThis.deviceMac;
	}
	
	public static String getDeviceIp() {
		return mThis==null? "" :mThis.deviceIp;
	}

    public static String getDeviceIpv6() {
        return mThis==null? "" :mThis.deviceIpv6;
    }
	
	public static int getDeviceWebPort() {
		return mThis==null? 0 :mThis.deviceWebPort;
	}
	
	public static String getSTA_AP_SSID() {
		return mThis==null? "" :mThis.config.staAp_ssid;
	}
	
	public static GsonRules.EncryptType2 getSTA_AP_EncryptType() {
		return mThis==null? null : mThis.config.staAp_encryptType;
	}	
	
	/**
	 * Null both with no instance and before the capability has been fetched.
	 */
	public static Boolean getSupportFwUpgrade() {
		return mThis==null || mThis.config.devCapability==null? null : mThis.config.devCapability.support_firmwareupgrade;
	}
	
	public static StaModeConfig.PskSimpleConfig getSTA_AP_PskConfig() {
			return mThis==null? null : mThis.config.staAp_pskConfig;
	}

	/**
	 * NormalMode when there is no instance, but null while an instance exists and its system info
	 * has not arrived.
	 */
	public static StatusMode isWizardMode() {
		return mThis==null? StatusMode.NormalMode : mThis.asWizard;
	}

	public static void setWizardMode(StatusMode mode) {
		if(mThis==null)
			return;
		mThis.asWizard = mode;

	}
	
	/**
	 * executePendingTransactions makes the swap synchronous, so code that runs afterwards, such as
	 * refreshLoading's findFragmentById, sees the new fragment.
	 */
	public static void gotoNextFragment(Fragment from) {
        if (mThis == null) return;

		FragmentManager fragmentManager = mThis.getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, from).addToBackStack(null).commit();
		fragmentManager.executePendingTransactions();
	}
	
	/**
	 * Opens AutoSearchWifi_Searching with isErp set to true and finishes this page; nothing
	 * happens if the page is already finishing.
	 */
	public static void gotoGuidePage() {
		if(mThis!=null && !mThis.isFinishing()){
			Intent extras = new Intent();

			extras.setClass(mThis, AutoSearchWifi_Searching.class);

			Bundle data = new Bundle();
            data.putBoolean("isErp",true);
			extras.putExtras(data);
			mThis.startActivity(extras);
			mThis.finish();
		}
	}
	
	/**
	 * Closes the existing DeviceConnectionActivity before starting a new one with an empty bundle,
	 * then finishes this page.
	 */
	public static void gotoDeviceConnection() {
        DeviceConnectionActivity.closePage();

        Intent extras = new Intent();
		extras.setClass(mThis, DeviceConnectionActivity.class);

		Bundle data = new Bundle();
        extras.putExtras(data);
        
        mThis.startActivity(extras);
        mThis.finish();
	}	

	
	/**
	 * ignoreAccount and saveAccount each clear the other's choice; in applyChanges a pending
	 * temp_account takes precedence over ignoreAccount.
	 */
	public static void ignoreAccount() {
		if(mThis==null)
			return;
		mThis.config.temp_account =null;
		mThis.config.ignoreAccount = true;
	}
	
	public static void saveAccount(Account account) {
		if(mThis==null)
			return;
		// Stores a new Account built from the argument rather than the caller's object.
		mThis.config.temp_account = new Account(account);
		mThis.config.ignoreAccount = false;
	}
	
	/**
	 * Reports false when there is no instance, no config or no value.
	 */
	public static boolean getChange_ssid_ap() {
		if(mThis!=null && mThis.config!=null && mThis.config.change_ssid_ap!=null)
			return mThis.config.change_ssid_ap;
		else
			return false;
	}
	
	public static void setChange_ssid_ap(boolean change) {
		if(mThis!=null && mThis.config!=null)
			mThis.config.change_ssid_ap = change;
	}
	
	/**
	 * Only two entries are taken: the STA config of the repeater radio and the SSID config of the
	 * other radio. For example, with a repeater radio of 5G, the STA config comes from the 5G
	 * entry and the SSID config from the 2.4G entry. With no repeater radio, both keys stay null,
	 * and null entries are stored under the null key.
	 */
	public static void saveConfiguration(Map<GsonRules.WifiRadioType, WifiRadioConfig> temp_radioConfigMap,
			Map<GsonRules.WifiRadioType, WifiConfig> temp_ssidConfigMap, Map<GsonRules.WifiRadioType, StaModeConfig> temp_staConfigMap) {
		if(mThis==null)
			return;
		GsonRules.WifiRadioType sta_radio = null,ap_radio = null;
        StaModeConfig temp_sta=null;
        WifiConfig temp_ssid=null;
        
        if (getRepeaterRadio() == GsonRules.WifiRadioType.RADIO_24G) {
        	sta_radio = GsonRules.WifiRadioType.RADIO_24G;
        	ap_radio = GsonRules.WifiRadioType.RADIO_5G;
        	temp_sta = temp_staConfigMap.get(GsonRules.WifiRadioType.RADIO_24G);
        	temp_ssid = temp_ssidConfigMap.get(GsonRules.WifiRadioType.RADIO_5G);
        }
        else if (getRepeaterRadio() == GsonRules.WifiRadioType.RADIO_5G) {
        	sta_radio = GsonRules.WifiRadioType.RADIO_5G;
        	ap_radio = GsonRules.WifiRadioType.RADIO_24G;
        	temp_sta = temp_staConfigMap.get(GsonRules.WifiRadioType.RADIO_5G);
        	temp_ssid = temp_ssidConfigMap.get(GsonRules.WifiRadioType.RADIO_24G);
        }

        mThis.config.temp_staConfigMap.put(sta_radio, temp_sta==null?null:new StaModeConfig(temp_sta));
        mThis.config.temp_ssidConfigMap.put(ap_radio, temp_ssid==null?null:new WifiConfig(temp_ssid)); 
        
        // All radio entries are taken, each rebuilt as a new WifiRadioConfig.
        if(temp_radioConfigMap!=null) {
			for(Map.Entry<GsonRules.WifiRadioType,WifiRadioConfig> entry : temp_radioConfigMap.entrySet()) {
			    mThis.config.temp_radioConfigMap.put(entry.getKey(), new WifiRadioConfig(entry.getValue()));
			}
        }
	}
	
	
	public static void saveApConnection(String ssid,GsonRules.EncryptType2 enc_type,Object encryption,
 			   						    GsonRules.WifiRadioType radio_type ,boolean prefere_bssid,String BSSID) {
		if(mThis==null)
			return;
		
		// A null radio keeps the previous choice, and when none was ever made,
		// NVMUtils.DEFAULT_REPEATER_RADIO is used.
		if(radio_type!=null)
			mThis.config.staAp_radioType = radio_type;
		if(mThis.config.staAp_radioType == null) 
			mThis.config.staAp_radioType=NVMUtils.DEFAULT_REPEATER_RADIO;

		
		// With a null SSID, only the radio choice above is changed.
		if(ssid!=null) {
			mThis.config.staAp_ssid = ssid;
			mThis.config.staAp_encryptType = enc_type;
			// A BSSID is stored only when it is preferred; otherwise it is cleared.
			mThis.config.BSSID = prefere_bssid? BSSID : null;
			mThis.config.prefere_bssid = prefere_bssid;
			
			// The encryption object is kept only when its class matches the type; other types,
			// such as the EAP ones, log an error but keep the SSID and type set above along with
			// the previous sub-configs.
			switch(enc_type) {
			case WPA_PSK:
			case WPA2_PSK:
				mThis.config.staAp_eapConfig = null;
				mThis.config.staAp_wepConfig = null;
				mThis.config.staAp_pskConfig = encryption instanceof StaModeConfig.PskSimpleConfig?
							(StaModeConfig.PskSimpleConfig)encryption : null;
				break;
			case WEP:
				mThis.config.staAp_eapConfig = null;
				mThis.config.staAp_wepConfig = encryption instanceof StaModeConfig.WepConfig?
						(StaModeConfig.WepConfig)encryption : null;
				mThis.config.staAp_pskConfig = null;
				break;
			case DISABLED:
				mThis.config.staAp_eapConfig = null;
				mThis.config.staAp_wepConfig = null;
				mThis.config.staAp_pskConfig = null;
				break;
			default:
				Log.e(TAG, "not supported encryption type for repeater STA: "+enc_type+"!");
			}
		}
	}

	public static void setRepeaterRadio(GsonRules.WifiRadioType radioType) {
		if(mThis==null)
			return;
		if(radioType!=null)
			mThis.config.staAp_radioType = radioType;
	}

	/**
	 * A reg domain reported by the device capability is preferred over the one passed in the
	 * intent.
	 */
	public static GsonRules.RegDomainType getRegDomainType() {
		return mThis==null || mThis.config==null? null :
				mThis.config.reg_domain==null? mThis.reg_domain : mThis.config.reg_domain;
	}
	
	public static GsonRules.WifiRadioType getRepeaterRadio() {
		return mThis==null || mThis.config==null? null :mThis.config.staAp_radioType;
	}
	
	/**
	 * Cancels the connector's requests and removes every pending message on the shared static
	 * handler.
	 */
	public static void stopAllRequest() {
		if(mThis==null)
			return;
		if(mThis.connector!=null)
			mThis.connector.cancelAllRequests();
		handler.removeCallbacksAndMessages(null);	
	}
	
	public static void requestInfos(boolean isFromRepeaterError) {
		if(mThis==null)
			return;
		// The overlay is shown only when the flag is true; refreshLoading below hides it again at
		// once if no fetch was started.
		mThis.showLoading(isFromRepeaterError);
		// With a known capability, the capability fetch is skipped, and getConfigs re-requests
		// only the entries that are still missing.
		if(mThis.config.devCapability == null)
			mThis.getDevCapability();								// get dev_cap, then get other configurations.
		else
			mThis.getDevCapabilityResult(null);						// get other configurations.
		mThis.refreshLoading();

	}

	/**
	 * These return the instance's own maps, so callers that change them change the state that
	 * applyChanges diffs against.
	 */
	public static Map<GsonRules.WifiRadioType, WifiRadioConfig> getSampleWifiRadioConfig() {
		return (mThis==null)? null : mThis.config.radioConfigMap;
	}
	
	public static Map<GsonRules.WifiRadioType, StaModeConfig> getSampleStaModeConfig() {
		return (mThis==null)? null : mThis.config.staConfigMap;
	}
	
	public static Map<GsonRules.WifiRadioType, WifiConfig> getSampleWifiConfig() {
		return (mThis==null)? null : mThis.config.ssidConfigMap;
	}

	public static boolean isAllRequestDone() {
		return mThis==null? false : mThis.isAllRequestsDone();
	}

	/**
	 * Sends, in order, the account or password-ignore change, the radio configs, the STA configs
	 * and the AP SSID config. Each callback ends in checkApplyResult or checkApplyError, and the
	 * last successful one triggers the final apply. Returns whether anything was sent.
	 */
	private boolean applyChanges() {
		if(config==null)
			return false;

		// Uses the no-argument HttpConnector.getInstance() rather than the MAC-keyed field from
		// onCreate; setRadioConfigSequence sends through the field instead.
		HttpConnector connector = HttpConnector.getInstance();

		someApplying=false;
		applyFailed=false;
		// Apply mode stays on until the result dialog is dismissed, or is switched off below if
		// nothing is sent.
		connector.setApplyMode(true);

		if(config.temp_account!=null) {
			connector.changeAccount(config.temp_account, handler,new HttpConnectorBase.HttpResultHandler<SimpleRes>(){
				public void onResult(SimpleRes result) {
					// On success the credentials are saved per MAC in the Bonjour database and
					// temp_account is cleared so a later apply will not resend them. A SysConfig
					// with pw_changed set is then sent, unless a pending SysConfig already exists.
					if(result.isOk()) {
						BonjourWatcher.BonjourDBHelper dbHelper = BonjourWatcher.BonjourDBHelper.getInstance(getApplicationContext());
						Log.d(TAG, "save login account for " + connector.getMacAddress());
						dbHelper.updateLoginAccount(connector.getMacAddress(), config.temp_account.username, config.temp_account.password);
						config.temp_account = null;
						if(config.temp_sysConfig == null) {				// mark the password as changed on the device
							config.temp_sysConfig = new SysConfig();
							config.temp_sysConfig.pw_changed = true;
						}
						connector.setSysConf(config.temp_sysConfig, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>(){
                            @Override
                            public void onResult(SimpleRes result) {
                                config.temp_sysConfig = null;
                                checkApplyResult(result);
                            }

                            @Override
                            public void onError(Exception ex) {checkApplyError(ex);}
                        });
						// The account result is reported only after the SysConfig request has been
						// started.
						checkApplyResult(result);
					}
					else
						checkApplyResult(result);
				}

				public void onError(Exception ex) {
					checkApplyError(ex);
				}
			});
			someApplying=true;
		}
		else if(config.ignoreAccount!=null && config.ignoreAccount==true) {
			// Mirrors the account branch but marks pw_ignore instead of pw_changed.
			if(config.temp_sysConfig == null) {				// mark the account prompt as ignored on the device
				config.temp_sysConfig = new SysConfig();
				config.temp_sysConfig.pw_ignore = true;
			}
			connector.setSysConf(config.temp_sysConfig, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>(){
				@Override
				public void onResult(SimpleRes result) {
					// Cleared after the answer so the next apply does not resend it.
					config.temp_sysConfig = null;
					checkApplyResult(result);
				}

				@Override
				public void onError(Exception ex) {checkApplyError(ex);}
			});

			someApplying=true;
		}

		/*************************** Below are wifi-setting configs ***************************/

		/*____________________________Applying Rule____________________________*/
		/*		1.	If an option was not set in the setting page,
		 * 			the original value of the option is used as temp_value.
		 *
		 *____________________________Repeater STA Radio Selection____________________________*/
		/*		STA radio, Repeater SSID, encryptionType*/
		WifiRadioConfig r24c, r5c;
		GsonRules.WifiRadioType sta_radio = null;

		// The uplink section runs only after an SSID and encryption type have been chosen through
		// saveApConnection.
		if(config.staAp_ssid!=null && config.staAp_encryptType!=null) { 				// either 'disable' or certain password.
			// determine sta_radio
			r24c = config.temp_radioConfigMap.get(GsonRules.WifiRadioType.RADIO_24G); 	// temp setting
			r5c = config.temp_radioConfigMap.get(GsonRules.WifiRadioType.RADIO_5G);
			if(r24c==null || r24c.opmode==null)											// user may not able to view/change opmode
				r24c = config.radioConfigMap.get(GsonRules.WifiRadioType.RADIO_24G);
			if(r5c==null || r5c.opmode==null)
				r5c = config.radioConfigMap.get(GsonRules.WifiRadioType.RADIO_5G);

			if(r24c!=null && r24c.opmode!=null && r24c.opmode.equals(GsonRules.OpMode.STA_AP.getTag()))
				sta_radio = GsonRules.WifiRadioType.RADIO_24G;
			// Checked after 2.4G, so if both radios report STA_AP, 5G wins.
			if(r5c!=null && r5c.opmode!=null && r5c.opmode.equals(GsonRules.OpMode.STA_AP.getTag()))
				sta_radio = GsonRules.WifiRadioType.RADIO_5G;

			// set sta_radio
			boolean needStaConfig=false;
			// With neither radio in STA_AP, the chosen or default repeater radio is used, and
			// opmodes must be written for it.
			if(sta_radio==null) { 													// not set opmode!
				sta_radio=config.staAp_radioType==null? NVMUtils.DEFAULT_REPEATER_RADIO : config.staAp_radioType;
				needStaConfig=true;
			}

			// start to set radio - sta config
			StaModeConfig  temp_staConfig = config.temp_staConfigMap.get(sta_radio);

			// With no edited STA config, a new one is built with the ERP SSID change disabled.
			if(temp_staConfig==null) {													// temp setting not set
				temp_staConfig = new StaModeConfig();
				temp_staConfig.change_erp_ssid = new StaModeConfig.ErpConfig();
				temp_staConfig.change_erp_ssid.enable = false;
				needStaConfig=true;
			}

			// The chosen uplink SSID, encryption and credentials are always written into the temp
			// config; each credential object is rebuilt from the stored one.
			temp_staConfig.ssid_name = config.staAp_ssid;
			temp_staConfig.encryption = config.staAp_encryptType.getTag();
			if(config.staAp_wepConfig!=null)
				temp_staConfig.wep = new StaModeConfig.WepConfig(config.staAp_wepConfig);
			if(config.staAp_pskConfig!=null)
				temp_staConfig.wpa = new StaModeConfig.PskSimpleConfig(config.staAp_pskConfig);
			if(config.staAp_eapConfig!=null)
				temp_staConfig.enterprise = new StaModeConfig.EapConfig(config.staAp_eapConfig);

			// prebssid_enable follows the stored flag, but bssid is set only when a BSSID is
			// preferred and known; otherwise the temp config keeps whatever bssid it had.
			if(config.prefere_bssid!=null) {
				temp_staConfig.prebssid_enable = config.prefere_bssid;
				if(config.prefere_bssid && config.BSSID!=null)
					temp_staConfig.bssid = config.BSSID;
			}

			if(needStaConfig) {
				// put sta_radio_config
				config.staConfigMap.put(sta_radio,new StaModeConfig());						// mark we do have sta_ap_config
				config.temp_staConfigMap.put(sta_radio,temp_staConfig);

				// put opmode setting - don't display in page
				WifiRadioConfig temp_radioConfig;
				// Opmodes are filled only for radios without an edited radio config: the STA radio
				// gets STA_AP and the other gets ACCESS_POINT; for example, with sta_radio 2.4G,
				// 2.4G gets STA_AP and 5G gets ACCESS_POINT. An empty baseline is added when none
				// was fetched, so setRadioConfigSequence does not skip the radio.
				if(!config.temp_radioConfigMap.containsKey(GsonRules.WifiRadioType.RADIO_24G)) {
					temp_radioConfig = new WifiRadioConfig();
					if(sta_radio==GsonRules.WifiRadioType.RADIO_24G) 						// STA radio: sta ap mode, other: access point
						temp_radioConfig.opmode = GsonRules.OpMode.STA_AP.getTag();
					else
						temp_radioConfig.opmode = GsonRules.OpMode.ACCESS_POINT.getTag();

					if(!config.radioConfigMap.containsKey(GsonRules.WifiRadioType.RADIO_24G))
						config.radioConfigMap.put(GsonRules.WifiRadioType.RADIO_24G,new WifiRadioConfig());
					config.temp_radioConfigMap.put(GsonRules.WifiRadioType.RADIO_24G, temp_radioConfig);
				}
				if(!config.temp_radioConfigMap.containsKey(GsonRules.WifiRadioType.RADIO_5G)) {
					temp_radioConfig = new WifiRadioConfig();
					if(sta_radio==GsonRules.WifiRadioType.RADIO_5G) 						// STA radio: sta ap mode, other: access point
						temp_radioConfig.opmode = GsonRules.OpMode.STA_AP.getTag();
					else
						temp_radioConfig.opmode = GsonRules.OpMode.ACCESS_POINT.getTag();

					if(!config.radioConfigMap.containsKey(GsonRules.WifiRadioType.RADIO_5G))
						config.radioConfigMap.put(GsonRules.WifiRadioType.RADIO_5G,new WifiRadioConfig());
					config.temp_radioConfigMap.put(GsonRules.WifiRadioType.RADIO_5G, temp_radioConfig);
				}
			}
		}


		/*_______Radio - (opmode,country,channel, ht_mode, enable)_______*/
		if(config.staAp_radioType== GsonRules.WifiRadioType.RADIO_24G)
			setRadioConfigSequence(GsonRules.WifiRadioType.RADIO_5G);
		else if (config.staAp_radioType== GsonRules.WifiRadioType.RADIO_5G)
			setRadioConfigSequence(GsonRules.WifiRadioType.RADIO_24G);
		else
			setRadioConfigSequence(config.staAp_radioType);

		/*_______Repeater STA config (ssid,encryption)_______*/
		GsonRules.StaMode sta_mode = null;
		// Each edited STA config is diffed against its fetched baseline; radios other than 2.4G
		// and 5G get a null sta_mode.
		for(GsonRules.WifiRadioType radio : config.temp_staConfigMap.keySet()) {
			switch(radio) {
			case RADIO_24G:
				sta_mode= GsonRules.StaMode.sta_ap_24g;break;
			case RADIO_5G:
				sta_mode= GsonRules.StaMode.sta_ap_5g;break;
			default:
				sta_mode = null;break;
			}

			StaModeConfig old_config = config.staConfigMap.get(radio);
			if(old_config==null)
				continue;
			StaModeConfig temp_config = config.temp_staConfigMap.get(radio);

			// check other StaModeConfig change
			StaModeConfig patchedConfig = DirtyPatcher.patchClass(old_config,temp_config);
			if (patchedConfig != null) {
				// Credentials are re-attached from the stored selection: WPA_EAP is grouped with
				// the PSK types and uses the PSK config, while WPA2_EAP uses the EAP config.
				if(config.staAp_encryptType!=null) {
					switch (config.staAp_encryptType) {
						case DISABLED:
							break;
						case WEP:
							if (config.staAp_wepConfig != null) {
								patchedConfig.wep = new StaModeConfig.WepConfig(config.staAp_wepConfig);
							}
							break;
						case WPA_PSK:
						case WPA2_PSK:
						case WPA_EAP:
							if (config.staAp_pskConfig != null)
								patchedConfig.wpa = new StaModeConfig.PskSimpleConfig(config.staAp_pskConfig);
							break;
						case WPA2_EAP :
							if (config.staAp_eapConfig != null)
								patchedConfig.enterprise = new StaModeConfig.EapConfig(config.staAp_eapConfig);
							break;
						default:
							break;
					}
				}
					
				// About ap ssid
				if(patchedConfig.change_erp_ssid!=null){
					// When the patch carries no enable flag, the fetched value decides. When
					// enabled, the encryption and repeater SSID name are copied from the edit,
					// with the passphrase and AES auth only for WPA2_PSK; when disabled, every ERP
					// field is cleared and enable is sent as false.
					Boolean enable = patchedConfig.change_erp_ssid.enable==null ?
										old_config.change_erp_ssid.enable : patchedConfig.change_erp_ssid.enable;
					if(enable!=null && enable) {
						String encryption = temp_config.change_erp_ssid.encryption;

						patchedConfig.change_erp_ssid.encryption = encryption;
                        patchedConfig.change_erp_ssid.rp_ssid_name = temp_config.change_erp_ssid.rp_ssid_name;
						if(GsonRules.EncryptType3.WPA2_PSK.getTag().equals(encryption)){
                            patchedConfig.change_erp_ssid.passphrase = temp_config.change_erp_ssid.passphrase;
							patchedConfig.change_erp_ssid.auth_type = GsonRules.AuthType.AES.getTag();
						}
					}
					else {
						patchedConfig.change_erp_ssid.enable = false;
						patchedConfig.change_erp_ssid.auth_type = null;
						patchedConfig.change_erp_ssid.encryption = null;
						patchedConfig.change_erp_ssid.passphrase = null;
                        patchedConfig.change_erp_ssid.rp_ssid_name = null;
					}
				}

				// someApplying is set right after the request so applyChanges reports that
				// something was sent.
				connector.setStaModeConfig(sta_mode, patchedConfig, handler,new HttpConnectorBase.HttpResultHandler<SimpleRes>(){
					public void onResult(SimpleRes result) {  checkApplyResult(result);  }
					public void onError(Exception ex) {     checkApplyError(ex);	    }
				});
				someApplying=true;
			}
		}

		/*_______repeater extension SSID operation_______*/
		for(GsonRules.WifiRadioType apSsidOperationSet : config.temp_ssidConfigMap.keySet()) {
			
			// MULTI SSID,only use ssid:1
			final String SsidID = "1";
			
			// Radios without a fetched SSID config are skipped; getSsidConfigResult stores one
			// fetched SSID under every radio, so each baseline here comes from that one fetch.
			WifiConfig old_config = config.ssidConfigMap.get(apSsidOperationSet);
            if (old_config == null) continue;

            WifiConfig temp_config = config.temp_ssidConfigMap.get(apSsidOperationSet);

            // check WifiConfig change
            WifiConfig patchedConfig = DirtyPatcher.patchClass(old_config, temp_config);
            if (patchedConfig != null) {

				// Without change_ssid_ap, the SSID name and security are removed from the patch so
				// only other differences are sent; with it, the name is always sent and the
				// security is rebuilt from the edit.
				if (!config.change_ssid_ap) {
					patchedConfig.ssid_name = null;
					patchedConfig.wireless_security = null;
				}
				else {
					patchedConfig.ssid_name = temp_config.ssid_name;

					if (temp_config.wireless_security!=null) {
						if (patchedConfig.wireless_security == null) {
							patchedConfig.wireless_security = new WifiSecurityConfig();
							// A security object created here starts with a key_interval of 3600.
							patchedConfig.wireless_security.key_interval = 3600;
						}
						patchedConfig.wireless_security.encryption = temp_config.wireless_security.encryption;
						// The passphrase is copied only when the edit carries a wpa block and the
						// chosen encryption tag is WPA2_PSK.
						if (temp_config.wireless_security.wpa!=null && GsonRules.EncryptType2.WPA2_PSK.getTag().equals(patchedConfig.wireless_security.encryption)) {
							if (patchedConfig.wireless_security.wpa == null)
								patchedConfig.wireless_security.wpa = new WifiSecurityConfig.PskConfig();
							patchedConfig.wireless_security.wpa.passphrase = temp_config.wireless_security.wpa.passphrase;
						}
					}
				}

                connector.setWifiInfo(patchedConfig,GsonRules.SsidMode.ap,SsidID, handler,new HttpConnectorBase.HttpResultHandler<SimpleRes>(){
                    @Override
                    public void onResult(SimpleRes result) {  checkApplyResult(result);      }
                    @Override
                    public void onError(Exception ex) {       checkApplyError(ex);   }
                });
                someApplying = true;
            }
		}

		// When nothing was sent, apply mode is turned off here, since no result dialog will do it.
		if (!someApplying)
			connector.setApplyMode(false);

		return someApplying;
	}
	
	private void fakeApplyPassed() {
        checkApplyResult(new SimpleRes(200,"fake apply passed"));
	}
	
	// apply the patched radio config; the STA radio is applied after the other radio.
	private void setRadioConfigSequence(final GsonRules.WifiRadioType apSsidOperationSet) {

        // A radio with no fetched config sends nothing; a non-STA radio still hands on to the STA
        // radio.
        final WifiRadioConfig org_radioConfig = config.radioConfigMap.get(apSsidOperationSet);
        final boolean isStaAp = (apSsidOperationSet == config.staAp_radioType);

        if (org_radioConfig == null) {
            if (!isStaAp)
				setRadioConfigSequence(config.staAp_radioType); // then the STA radio
            return;
        }

        WifiRadioConfig temp_radioConfig = config.temp_radioConfigMap.get(apSsidOperationSet);
		if (temp_radioConfig!=null) {
			// The edited radio is always sent as enabled, and an empty country is filled from the
			// reg-domain default when one exists.
			temp_radioConfig.enable = true;

			if (temp_radioConfig.country == null || temp_radioConfig.country.isEmpty()) {
				GsonRules.Country country = NVMUtils.getDefaultCountry(getRegDomainType());
				if (country != null)
					temp_radioConfig.country = country.getTag();
			}

			// Channel and ht_mode are cleared on the STA radio so they are not part of its patch.
			if (isStaAp) {
				temp_radioConfig.channel = null;
				temp_radioConfig.ht_mode = null;
			}
		}

        WifiRadioConfig patchedConfig = DirtyPatcher.patchClass(org_radioConfig,temp_radioConfig);

        if (patchedConfig != null) {
            connector.setRadioConfig(apSsidOperationSet, patchedConfig, handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>(){
                public void onResult(SimpleRes result) {
					// The STA radio is sent only after the other radio's request succeeds; if that
					// request fails, the STA radio is never sent.
					if (!isStaAp)
						setRadioConfigSequence(config.staAp_radioType);   // then the STA radio
					checkApplyResult(result);
                }
                public void onError(Exception ex) {
                    checkApplyError(ex);
                }
            });

            someApplying=true;
        }
		else if (!isStaAp) {
            setRadioConfigSequence(config.staAp_radioType);   // then the STA radio
		}
	}

	//============================ Check Apply results ============================
    private void checkApplyResult(SimpleRes result) {
		HttpConnector connector = HttpConnector.getInstance();

		if (result.isOk()) {

			// The final apply is sent only when no failure has been seen and the connector counts
			// no requests in progress. For example, with three setters, the first two successes do
			// nothing while others are still running, and the last success triggers apply.
			if (!applyFailed && HttpConnectorBase.HttpRequestTask.getRequestingNumber(connector) == 0) {
				connector.apply(handler, new HttpConnectorBase.HttpResultHandler<SimpleRes>() {
					public void onResult(SimpleRes result) {
						showApplyResult(result.isOk());
					}

					public void onError(Exception e) {
						showApplyResult(false);
					}
				});
			}
		}
    	else {
    		// Any result that is not OK shows the failure dialog and sets applyFailed.
    		showApplyResult(false);
		}
	}

    private void showApplySuccess() {
		showApplyResult(true);
	}
    
    private void checkApplyError(Exception e) {
		showApplyResult(false);
	}
	
	/**
	 * Each call shows its own dialog. On OK, apply mode is switched off; success moves to
	 * Repeater_Loading with applyLock still set, while failure releases the lock and cancels any
	 * remaining requests.
	 */
	private void showApplyResult(final boolean result) {
		if (!result)
			applyFailed = true;
		showLoading(false);
        NVMUtils.showAppliedAlert(mThis,getString(result?R.string.Success:R.string.Failure),
									    getString(result?R.string.AppliedMessage:R.string.AppliedFailureMessage),
										false,
										new AlertDialog.OnClickListener() { 
											public void onClick(DialogInterface dlg, int n) {
                                                HttpConnector connector = HttpConnector.getInstance();
                                                connector.setApplyMode(false);
												if (result)
													gotoNextFragment(Repeater_Loading.newInstance());
												else {
													applyLock = false;
                                                    connector.cancelAllRequests();
												}
											}
		});
	}

    /**
     * Starts applying at once; no confirmation is shown here.
     */
    public static void showApplyDialog() {
		if(mThis==null)
			return;
    	mThis.applyConfig();
	}
	
	public static void showConfigOption() {
		if(mThis==null)
			return;
		
		// OK leads to the SSID configuration page; Skip turns off the AP SSID change and goes
		// straight to the password page.
		AlertDialog dialog = new AlertDialog.Builder(mThis)
				.setTitle(mThis.getString(R.string.AlertHintTitle))
				.setMessage(mThis.getString(R.string.RepeaterWiFiSettingMessage))
				.setPositiveButton(R.string.OK, new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						gotoNextFragment(Repeater_Configuration.newInstance());
					}
				})
				.setNegativeButton(R.string.Skip,new AlertDialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						setChange_ssid_ap(false);
						gotoNextFragment(Repeater_ChangePassword.newInstance());
					}
				})
				.create();
		dialog.show();

		// Dialog buttons exist only after show(), so they are styled afterwards.
		Button nbutton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		nbutton.setTextColor(mThis.getResources().getColor(R.color.colorPrimaryCyan));  // change color
		nbutton.setAllCaps(false); //not all cap ,
		Button ibutton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		ibutton.setTextColor(mThis.getResources().getColor(R.color.colorPrimaryCyan));
		ibutton.setAllCaps(false);
	}
	
	/**
	 * Depends on the static lists filled by getDevCapabilityResult. Radio configs are requested
	 * only while missing, and STA configs only when STA_AP is supported. The AP SSID is requested
	 * only when ACCESS_POINT is supported and staConfigMap is empty when the check runs.
	 */
	private void getConfigs() {
		boolean ap_opmode = RepeaterConfig.getSupportOpmodeList().contains(GsonRules.OpMode.ACCESS_POINT);
		boolean sta_opmode = RepeaterConfig.getSupportOpmodeList().contains(GsonRules.OpMode.STA_AP);

		for(GsonRules.WifiRadioType type : RepeaterConfig.getRadioTypeList()){
			if(config.radioConfigMap.get(type)==null)
				getRadioInfo(type);

			if(sta_opmode && config.staConfigMap.get(type) == null) {
				// Radios other than 2.4G and 5G are still requested, with a null StaMode.
				GsonRules.StaMode radio = null;
				switch (type){

					case RADIO_24G:radio = GsonRules.StaMode.sta_ap_24g;break;
					case RADIO_5G:radio = GsonRules.StaMode.sta_ap_5g;break;
					default:break;
				}
				getStaConfig(type,radio);
			}
		}

		// Repeater access point mode
		if(ap_opmode && config.staConfigMap.isEmpty()) {
			getSsidConfig(GsonRules.SsidMode.ap, "1");
		}
	}
	
	// ============================  Get all configs that need to be show in view page  ============================ 
    private void getDevCapability() {
        // The error callback also goes through getDevCapabilityResult, so a capability stored
        // earlier still lets the config fetches run.
        if (connector == null)
            return;

        connector.getDevCapability(handler,new HttpConnectorBase.HttpResultHandler<DevCapability>(){
            public void onResult(DevCapability result) {
                --requestCount;
				getDevCapabilityResult(result);
                // getConfigs has already incremented requestCount for each new fetch by this
                // point. For example, the count drops from 1 to 0 and then rises to 5 for two
                // radios, two STA configs and one SSID, so the overlay stays up.
                checkRequests();
            }
            public void onError(Exception ex) {
                --requestCount;
				getDevCapabilityResult(null);
                checkRequests();
            }
        });
        ++requestCount;
        refreshLoading();
    }

	/**
	 * A new capability rebuilds both static lists from its tags, dropping any tag that does not
	 * map to an enum. A null argument keeps the previous capability, so getConfigs runs whenever
	 * one is known.
	 */
	private void getDevCapabilityResult(DevCapability devCap) {
		if(devCap!=null) {
			RepeaterConfig.supportOpmode = new ArrayList<>();
			if(devCap.support_opmode!=null) {
				for(String opmode_str : devCap.support_opmode) {
					GsonRules.OpMode opmode = NVMUtils.getModeEnumFromTag(false,opmode_str,false);
					if(opmode!=null) RepeaterConfig.supportOpmode.add(opmode);
				}
			}

			RepeaterConfig.radioTypeList = new ArrayList<>();
			if(devCap.support_radio!=null) {
				for (String s : devCap.support_radio) {
					GsonRules.WifiRadioType radioType = (GsonRules.WifiRadioType) AttributeValidator.RestEnum.fromTag(GsonRules.WifiRadioType.class, s);
					if (radioType != null) RepeaterConfig.radioTypeList.add(radioType);
				}
			}
			config.devCapability = devCap;
			config.reg_domain = (GsonRules.RegDomainType) AttributeValidator.RestEnum.fromTag(GsonRules.RegDomainType.class, devCap.reg_domain );
		}

		if(config.devCapability != null) {
			// devCap known, now get the other configs
			getConfigs();
		} 
		else {
			Log.e(TAG,"get dev capability failed!");
		}
	}

    // ============================  1. Radio Config ============================
    private void getRadioInfo(final GsonRules.WifiRadioType radioType) {

    	Log.d(TAG, "try get radio "+radioType.getTag()+" info...");

        connector.getRadioInfo(radioType, handler, new HttpConnectorBase.HttpResultHandler<WifiRadioConfig>(){
            public void onResult(WifiRadioConfig result) {
                --requestCount;

				getRadioTypeInfoResult(radioType, result);
                checkRequests();
            }

            public void onError(Exception ex) {
                --requestCount;

				getRadioTypeInfoResult(radioType, null);
                checkRequests();
            }
        });

        ++requestCount;
        refreshLoading();
    }
    
    /**
     * A failed fetch stores null, which makes getConfigs request that radio again on the next
     * round and makes setRadioConfigSequence skip it.
     */
    private void getRadioTypeInfoResult(GsonRules.WifiRadioType radio, WifiRadioConfig radioconfig) {
		if(config==null) 
			return;
		config.radioConfigMap.put(radio, radioconfig);
	}
	
	// ============================  2. Sta Config ============================
	private void getStaConfig(final GsonRules.WifiRadioType radioType,GsonRules.StaMode sta_mode) {
        if (connector == null)
            return;

        connector.getStaModeConfig(sta_mode, handler, new HttpConnectorBase.HttpResultHandler<StaModeConfig>() {
            public void onResult(StaModeConfig result) {
                --requestCount;

				getStaConfigResult(radioType,result);
                checkRequests();
            }
            public void onError(Exception ex) {
                --requestCount;

				getStaConfigResult(radioType,null);
                checkRequests();
            }
        });

        ++requestCount;
        refreshLoading();
	}
	
	/**
	 * Failures are not stored, so that radio stays missing and is requested again by the next
	 * getConfigs.
	 */
	private void getStaConfigResult(GsonRules.WifiRadioType radio,StaModeConfig result) {
		if(result==null) {
			Log.e(TAG,"get sta config failed!");
			return;
		}
		config.staConfigMap.put(radio,result);
	}	
	
	// ============================ 3.Get SSID Config ============================
	private void getSsidConfig(final GsonRules.SsidMode mode, final String absent) {
		Log.d(TAG, "try get SSID Config...");
		// The second argument is passed to getSsid and then on to getSsidConfigResult.
		connector.getSsid(mode,absent, handler, new HttpConnectorBase.HttpResultHandler<WifiConfig>(){
            public void onResult(WifiConfig result) {
                --requestCount;
                
                getSsidConfigResult(result,absent);
                checkRequests();
            }
            
            public void onError(Exception ex) {
                --requestCount;

				getSsidConfigResult(null,absent);
                checkRequests();
            }
        });
        
        ++requestCount;
        refreshLoading();	
    }
	
    private void getSsidConfigResult(WifiConfig result,String ssidId) {
    	if(result==null) { 
    		Log.e(TAG,"get ssid config failed!");
    		return;
    	}
        
    	// Every listed radio gets its own new WifiConfig built from the same fetched SSID config.
    	for(GsonRules.WifiRadioType radioSet:RepeaterConfig.getRadioTypeList()) {
			WifiConfig temp = new WifiConfig(result);
			config.ssidConfigMap.put(radioSet, temp);
        }

    }

	/**
	 * Runs on the UI thread so the fragment refresh and the overlay change happen there.
	 */
	private void checkRequests() {
		this.runOnUiThread(new Runnable() {
			public void run() {
				boolean allRequestDone = isAllRequestsDone();
				if (allRequestDone) {
					refreshLoading();
					showLoading(false);
				}
			}
		});
	}
	
	private void showLoading(boolean visible) {
		layout_loading.setVisibility(visible? View.VISIBLE : View.GONE);
    }

    /**
     * Only the fragments that show fetched data are refreshed: the homepage through its
     * detail-status child, and the configuration page directly.
     */
    private void refreshLoading() {
        if(isAllRequestsDone()) {
		    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
		    if(fragment instanceof Repeater_Homepage)
		        ((Repeater_Homepage)fragment).getRepeater_DetailStatus().updateData();
		    else if(fragment instanceof Repeater_Configuration)
		        ((Repeater_Configuration)fragment).updateData();
		    showLoading(false);
        }
	}

    private boolean isAllRequestsDone() {
        // Uses <= rather than ==, so a count pushed below zero still counts as done.
        return (requestCount <= 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An OK result with any other request code is neither handled nor passed to super.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case RESULT_FW_UPGRADE:
                    gotoDeviceConnection();
                    break;
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Left empty; this page drives its overlay through showLoading instead.
     */
    @Override
    public void updateProgress(LoadingFragment frag, boolean visible) {

    }

    /**
     * The fetched maps are the baseline and the temp maps hold the edits; applyChanges patches
     * each temp entry against its baseline. The static lists are shared across instances and stay
     * null until the first capability result.
     */
    public static class RepeaterConfig{
		private static List<GsonRules.WifiRadioType> radioTypeList;
    	private static List<GsonRules.OpMode> supportOpmode;

		GsonRules.RegDomainType                 reg_domain = null;
		SysInfo                                 sysInfo = null;
		DevCapability                           devCapability = null;

		Map<GsonRules.WifiRadioType, WifiRadioConfig> radioConfigMap = new HashMap<>();
		Map<GsonRules.WifiRadioType, StaModeConfig> staConfigMap = new HashMap<>();
		Map<GsonRules.WifiRadioType, WifiConfig>   ssidConfigMap = new HashMap<>();

		Account                                          temp_account    = null; 	// set admin/login account
		/**
		 * Null means no choice has been made; true sends pw_ignore when no account is pending.
		 */
		Boolean                                          ignoreAccount   = null;


        // Sta
		String                                          staAp_ssid      = null; 	// update sta_ap ssid
		/**
		 * While false, applyChanges strips the AP SSID name and security from its SSID patch.
		 */
		Boolean                                         change_ssid_ap  = false; 	// update extension ssid
		Boolean                                         prefere_bssid   = false;
		String                                          BSSID           = null;

		GsonRules.WifiRadioType                         staAp_radioType = null;
		GsonRules.EncryptType2                          staAp_encryptType=null;
		StaModeConfig.WepConfig                         staAp_wepConfig=null;
		StaModeConfig.EapConfig                         staAp_eapConfig=null;
		StaModeConfig.PskSimpleConfig                   staAp_pskConfig=null;

		SysConfig                                       temp_sysConfig = null;      // pending SysConfig (pw_changed / pw_ignore)
		/**
		 * Edits made by the fragments through saveConfiguration and by applyChanges itself.
		 */
		Map<GsonRules.WifiRadioType, WifiRadioConfig> temp_radioConfigMap = new HashMap<>();
        Map<GsonRules.WifiRadioType, StaModeConfig> temp_staConfigMap = new HashMap<>();
		Map<GsonRules.WifiRadioType, WifiConfig> temp_ssidConfigMap = new HashMap<>();

    	RepeaterConfig(){}
    	public static List<GsonRules.WifiRadioType> getRadioTypeList() {return radioTypeList;}
    	public static List<GsonRules.OpMode> getSupportOpmodeList() {return supportOpmode;}
    }
}
