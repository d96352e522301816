/*
 * Hosts the quick-guide screens in one container. The list fragment is placed on first creation,
 * and each later guide fragment is pushed onto the back stack. Other code switches screens through
 * the static gotoNextFragment, which works only while an instance registered in mThis is alive.
 * Back presses pop guide fragments one at a time before leaving the activity.
 */
package com.Melberel.EnJet.About;

import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.Melberel.EnJet.BaseActivity;
import com.Melberel.EnJet.R;
import com.Melberel.EnJet.fragment.LoadingFragment;
import com.google.firebase.analytics.FirebaseAnalytics;

public class AboutQuickGuide extends BaseActivity {
    private static final String TAG = "AboutQuickGuide";
    private static final boolean DEBUG = false;
    /**
     * Live instance used by the static gotoNextFragment; null when none is alive.
     */
    private static AboutQuickGuide mThis;

    public static final String CODE_QuickGide_Discover = "QuickGide_Discover";
    public static final String CODE_QuickGide_AddModel = "QuickGide_AddModel";
    public static final String CODE_QuickGide_GroupSettings = "QuickGide_GroupSettings";
    public static final String CODE_QuickGide_MonitorDevices = "QuickGide_MonitorDevices";
    public static final String CODE_QuickGide_EnjetRelatedConfig = "QuickGide_EnjetRelatedConfig";
    public static final String CODE_QuickGide_ConnectingManagement = "QuickGide_ConnectingManagement";
    public static final String CODE_QuickGide_BackupRestore = "QuickGide_BackupRestore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_quick_guide);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = getWindow().getDecorView();
            int flags = decorView.getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }

        FirebaseAnalytics mFirebaseAnalytics = null;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("MenuEnWiFiQuickGuide", null);

        mThis = this;
        // After recreation the fragment manager restores the container's fragment itself, so
        // replacing it again here would build a second list fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, QuickGide_ListFragment.newInstance()).commit();
        }
    }

    @Override
    protected void onDestroy() {
        // A newer instance may already have registered itself, so the reference is cleared only if
        // it still points to this one.
        if (mThis == this) mThis = null;
        super.onDestroy();
    }

    public static void gotoNextFragment(Fragment fragment) {
        // With no live activity the request is silently dropped.
        if (mThis == null) return;

        final FragmentManager fm = mThis.getSupportFragmentManager();
        // The transaction is added to the back stack so that onBackPressed can pop back to the
        // previous guide screen.
        fm.beginTransaction()
                .setCustomAnimations(R.anim.fragment_from_left, R.anim.fragment_out_right)
                .replace(R.id.container, fragment).addToBackStack(null).commit();
        // Runs the commit at once instead of on a later main-thread pass.
        fm.executePendingTransactions();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fm = getSupportFragmentManager();
        Log.i(TAG, "getBackStackEntryCount:" + fm.getBackStackEntryCount());
        // For example, the list plus one pushed guide gives a count of 1, so back returns to the
        // list. At a count of 0 the activity closes.
        if (fm.getBackStackEntryCount() > 0) {
            Log.i(TAG, "popping backstack");
            fm.popBackStack();
        } else {
            Log.i(TAG, "nothing on backstack, calling super");
            super.onBackPressed();
        }
    }

    @Override
    public void updateProgress(LoadingFragment fragment, boolean bShow) {

    }
}
