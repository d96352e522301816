/*
 * Startup screen: shows an animated logo, applies the stored app language and checks for an app
 * update through the Play in-app update library before moving on to
 * WirelessConnectionCheckActivity. When a network is connected, the update result decides the
 * path. An allowed immediate update prompts the user, an update already in progress is resumed,
 * and any other answer or a failed check opens the next page after 3.5 s. Without a network the
 * page moves on after 3.5 s. A 4-second fallback moves on if no update result has arrived by then,
 * and the isAppUpdate flag keeps it from firing once one has.
 */
package com.Melberel.EnJet;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.Melberel.EnJet.fragment.LoadingFragment;
import com.Melberel.EnJet.utility.LocaleManager;
import com.Melberel.EnJet.utility.NVMUtils;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.lorsara.util.connect2.gson.metadata.AttributeValidator;

import connect.gson.metadata.GsonRules;

import java.io.IOException;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/**
 * 어플 시작 페이지. 로고를 보여주고, 앱 업데이트 여부를 확인한 후 다음 페이지로 이동한다.
 */
public class WelcomePageActivity extends BaseActivity {
    private static final String TAG = "WelcomePage";
    private static final boolean DEBUG = false;
    private static final int KEY_SEARCHING_WIFI_STATUS_DISABLE = 111;
    private static final int KEY_SEARCHING_WIFI_STATUS_NOT_FOUND = 112;
    private static final String KEY_CONNECTION_SSID = "KEY_CONNECTION_SSID";
    private static final String KEY_SEARCHING_SSID = "KEY_SEARCHING_SSID";
    private static final String KEY_DISABLE_WIFI = "Key_DISABLE_WIFI";
    private final Handler mHandler = new Handler();
    private boolean isAppUpdate = false;
    private static final int RC_APP_UPDATE = 9004;
    private AppUpdateManager appUpdateManager = null;
    private Task<AppUpdateInfo> appUpdateInfoTask = null;
    public static WelcomePageActivity mThis;
    ImageView loading_gif;
    private String ssid;
    private NetworkInfo mNetwork;
    private AnimationDrawable animationDrawable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome_page);

        /** Start Update Part */
        appUpdateManager = AppUpdateManagerFactory.create(this);
        appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
        /** end Update Part */
        GifImageView gifImageView = (GifImageView) findViewById(R.id.fragment_gif_local);

        // The stored language tag is mapped to a LanguageType. An unknown or missing tag yields
        // null and falls back to Auto.
        GsonRules.LanguageType language = (GsonRules.LanguageType) AttributeValidator.RestEnum.fromTag(GsonRules.LanguageType.class, LocaleManager.getLanguage(this));
        LocaleManager.setLocale(this, language == null ? GsonRules.LanguageType.Auto : language);

        GifDrawable gifDrawable = null;
        try {
            // If the GIF cannot be read, the view is given null and shows no image.
            gifDrawable = new GifDrawable(getResources(), R.drawable.enwifi);
        } catch (IOException e) {
        }
        gifImageView.setImageDrawable(gifDrawable);

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        mNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        mThis = this;

        if (checkWifiSatus()) {
            appUpdateInfoTask.addOnSuccessListener(this::prepareUpgrade);
            appUpdateInfoTask.addOnFailureListener(e -> {
                Log.d(TAG, "appUpdate " + e.getMessage());

                isAppUpdate = true;
                mHandler.postDelayed(this::goNextPage, 3500);
            });
        } else {

            isAppUpdate = true;
            mHandler.postDelayed(this::goNextPage, 3500);
        }

        // Fallback for when the update query has not answered within 4 s. If the query answers
        // later, prepareUpgrade sees the page finishing and returns.
        mHandler.postDelayed(() -> {
            if (!isAppUpdate) {
                goNextPage();
            }
        }, 4000);
    }

    private void goNextPage() {
        Intent intent = new Intent();
        intent.setClass(mThis, WirelessConnectionCheckActivity.class);
        mThis.startActivity(intent);
        finish();
    }


    @Override
    public void updateProgress(LoadingFragment fragment, boolean add) {

    }

    /**
     * upgrade 필요한지 여부를 판단하고, 필요하면 적용을 위한 프로세스를 진행한다.
     */
    private void prepareUpgrade(AppUpdateInfo appUpdateInfo) {
        // Set before the finishing check, so the 4-second fallback does not navigate a second time
        // once a result has arrived.
        isAppUpdate = true;

        // A result that arrives after the fallback has already left the page is ignored.
        if (isFinishing()) {
            return;
        }

        int availability = appUpdateInfo.updateAvailability();

        Log.d(TAG, "upgrade availability: " + availability + " (" + BuildConfig.VERSION_CODE + "/" + appUpdateInfo.availableVersionCode() + ")");

        if (availability == UpdateAvailability.UPDATE_AVAILABLE &&
                appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
            runOnUiThread(() -> showRequestUpdate(appUpdateInfo));
        } else if (availability == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
            // DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS means an immediate update was started
            // earlier, so its flow is resumed without asking the user again.
            runOnUiThread(() -> goUpgrade(appUpdateInfo));
        } else {
            mHandler.postDelayed(this::goNextPage, 3500);
        }
    }

    private void showRequestUpdate(AppUpdateInfo appUpdateInfo) {

        // Accepting starts the immediate update, while declining finishes this page without
        // opening the next one.
        NVMUtils.showConfirmDialog(this, getString(R.string.login_upgrade_request), getString(R.string.login_upgrade_request_content), R.string.Upgrade_Now, R.string.Close, false
                , (DialogInterface dialog, int which) -> {
                    goUpgrade(appUpdateInfo);
                    dialog.dismiss();
                }, (dialog, which) -> {
                    finish();
                });
    }

    private void goUpgrade(AppUpdateInfo appUpdateInfo) {
        try {
            // The outcome arrives in onActivityResult under RC_APP_UPDATE. If the flow cannot be
            // started, an error alert is shown and its listener finishes the page.
            appUpdateManager.startUpdateFlowForResult(
                    // Pass the intent that is returned by 'getAppUpdateInfo()'.
                    appUpdateInfo,
                    // Or 'AppUpdateType.FLEXIBLE' for flexible updates.
                    AppUpdateType.IMMEDIATE,
                    // The current activity making the update request.
                    this,
                    // Include a request code to later monitor this update request.
                    RC_APP_UPDATE);
        } catch (Exception e) {
            e.printStackTrace();
            NVMUtils.showAppliedAlert(this, getString(R.string.Error), getString(R.string.login_upgrade_failed), false, (dialog, which) -> {
                finish();
            });
        }
    }

    private void gotoNextActivity(String strKey) {
        Bundle bundle = new Bundle();
        Intent intent = new Intent();
        // Maps a key to the next screen. No Wi-Fi opens AutoSearchWifi_NoWifi with status 1,
        // searching opens AutoSearchWifi_Searching, and a connection opens
        // DeviceConnectionActivity with the ssid field as an extra.
        switch (strKey) {

            case KEY_DISABLE_WIFI:
                intent.setClass(WelcomePageActivity.mThis, AutoSearchWifi_NoWifi.class);
                bundle.putInt("status", 1);
                intent.putExtras(bundle);
                break;

            case KEY_SEARCHING_SSID:
                intent.setClass(mThis, AutoSearchWifi_Searching.class);
                break;

            case KEY_CONNECTION_SSID:
                intent.setClass(mThis, DeviceConnectionActivity.class);
                bundle.putString("ssid", ssid);
                intent.putExtras(bundle);
                break;

            default:
                break;
        }

        mThis.startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        // Drops the pending navigation and fallback callbacks, so none of them starts an activity
        // after this page is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        if (mThis == this) {
            mThis = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * 네트워크가 연결 되었는지 확인하는 곳
     */
    private boolean checkWifiSatus() {

        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Checks the active network of any type, not only Wi-Fi. A null active network means there
        // is no connection at all.
        return activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //resultCode -1 success
        if (requestCode == RC_APP_UPDATE) {
            // Any result other than RESULT_OK, including the user backing out of the update, shows
            // the failure alert and finishes the page.
            if (resultCode != RESULT_OK) {
                NVMUtils.showAppliedAlert(this, getString(R.string.Error), getString(R.string.login_upgrade_failed), false, (dialog, which) -> {
                    finish();
                });
            } else {
                // After a successful update the next page is opened through the handler.
                mHandler.post(this::goNextPage);
            }
        }
    }
}
