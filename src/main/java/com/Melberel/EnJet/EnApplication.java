/*
 * Keeps an app-wide list, oldest to newest, of weak references to started activities and uses it
 * to find the top activity, look up a stacked activity by class name and force a logout. The
 * lifecycle callbacks registered in onCreate add an activity when it first starts and remove it
 * only when a stopped activity is finishing. forceLogout picks a host screen from that list, then
 * on that screen's UI thread finishes every activity above it before calling the host's goLogout.
 * onCreate also builds one DNS-SD client and one Rx DNS-SD client for the process, which the
 * static getters hand out.
 */
package com.Melberel.EnJet;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.Dashboard.DeviceDashboardActivity;
import com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_Activity;
import com.Melberel.EnJet.GroupSetting.DeviceConnection_groupset_ResultFragment;
import com.Melberel.EnJet.RepeaterSetting.DeviceConnectionRepeaterActivity;
import com.github.druk.dnssd.DNSSD;
import com.github.druk.dnssd.DNSSDBindable;
import com.github.druk.dnssd.DNSSDEmbedded;
import com.github.druk.rx2dnssd.Rx2Dnssd;
import com.github.druk.rx2dnssd.Rx2DnssdBindable;
import com.github.druk.rx2dnssd.Rx2DnssdEmbedded;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 이 어플리케이션의 전체 라이프싸이클을 관리한다.
 */
public class EnApplication extends Application {

    /**
     * Static methods and the lifecycle callbacks share this list, and each read or change of it is
     * made while holding the list's own lock. Weak references keep the list from holding
     * activities in memory, and entries whose activity has been collected are skipped or pruned
     * when they are reached.
     */
    private static final List<WeakReference<Activity>> activityStack = new ArrayList<>();

    /**
     * mThis is assigned in onCreate, so this setter and getInitedWizard work only after the
     * application object has been created.
     */
    public static void setInitedWizard()
    {
        mThis.isInitedWizard = true;
    }
    public static boolean getInitedWizard()
    {
        return mThis.isInitedWizard;
    }

    // 현재 curent 엑티비티의 어플리케이션 컨택스트를 얻어 온다.
    public static Context getCurrentContext() {

        // The newest started activity is used, so this returns null when the list is empty or when
        // that activity's weak reference has been cleared.
        Activity a = getCurrentActivity();
        if(null != a)
        {
            return a.getApplicationContext();
        }

        return null;
    }

    // 대시보드, 그룹 설정, 리피터 설정 중 쌓여 있는 액티비티를 찾아 로그아웃 처리를 UI 스레드에서 실행한다.
    public static void forceLogout(boolean expired) {

        // Host screens are tried in a fixed order: dashboard, then group setting, then repeater
        // setting. Only the first one found is logged out, and if none is stacked nothing happens.
        Activity logoutActivity = null;

        Activity dashboard = EnApplication.getStackedActivity("DeviceDashboardActivity");
        if (dashboard != null) {
            // 재부팅 페이지에서는 로그아웃하지 않는다.
            if( ((DeviceDashboardActivity) dashboard).getCurrentPage() ==1 ){
                return; // 재부팅중 : skip
            }
            logoutActivity = dashboard;

        }else{
            Activity groupset = EnApplication.getStackedActivity("DeviceConnection_groupset_Activity");
            if( groupset != null){
                DeviceConnection_groupset_Activity groupsetActivity = (DeviceConnection_groupset_Activity) groupset;
                // Reads the fragment now shown in R.id.container to tell which page of the group
                // flow is on screen.
                Fragment fg = groupsetActivity.getSupportFragmentManager().findFragmentById(R.id.container);
                // 최종 페이지일경우.
                if( fg instanceof DeviceConnection_groupset_ResultFragment){
                    return; // 최종 페이지는 아무것도 안한다.
                }
                logoutActivity = groupset;
            }
            else{
                Activity repeater = EnApplication.getStackedActivity("DeviceConnectionRepeaterActivity");
                if( repeater != null){
                    logoutActivity = repeater;
                }
            }
        }

        if(logoutActivity == null)
            return;

        final Activity innerActivity = logoutActivity;

        // The logout finishes activities and changes the UI, so it is posted to the chosen
        // activity's UI thread, and the caller does not need to be on the main thread.
        logoutActivity.runOnUiThread(() -> {
            EnApplication.forceLogout2(innerActivity,expired);
        });

        return;
    }

    // 실제 로그아웃 동작하는 부분.
    private static void forceLogout2( Activity mainActivity ,boolean expired) {
        // Checks again that the host has not started finishing between the post and this run. If
        // it has, nothing is done.
        if (mainActivity != null && !mainActivity.isFinishing()) {
            // 메인 액티비티 위에 쌓인 액티비티들을 위에서부터 종료한다.
            List<Activity> stackList = new ArrayList<>();
            // Copies the live activities while holding the lock, so the finishing loop below
            // neither holds the lock nor walks the shared list while the callbacks change it.
            synchronized (activityStack) {
                for( WeakReference<Activity> ra : activityStack ) {
                    Activity a = ra.get();
                    if( a == null )
                        continue;

                    stackList.add(a);
                }
            }

            // Pops from the newest end and finishes each activity until it reaches any of the four
            // host types, which is left open. Example: with [connection screen, dashboard, A, B],
            // B and then A are finished and the loop stops at the dashboard. An empty snapshot
            // yields null and stops the loop at once.
            do {
                Activity a = stackList.size()>0 ? stackList.remove(stackList.size()-1):null;
                if(a == null) break;

                if(a instanceof DeviceConnectionActivity) break;
                if(a instanceof DeviceDashboardActivity) break;
                if(a instanceof DeviceConnection_groupset_Activity ) break;
                if(a instanceof DeviceConnectionRepeaterActivity) break;

                if(a.isFinishing() == false)
                    a.finish();

            } while(stackList.isEmpty() == false);

            // The dashboard receives the caller's expired flag, while the group and repeater
            // screens are passed true.
            if (mainActivity instanceof DeviceDashboardActivity) {
                ((DeviceDashboardActivity) mainActivity).goLogout(expired);
            } // 그루핑
            else if (mainActivity instanceof DeviceConnection_groupset_Activity){
                ((DeviceConnection_groupset_Activity) mainActivity).goLogout(true);
            } // 단일 리피터
            else if (mainActivity instanceof DeviceConnectionRepeaterActivity) {
                ((DeviceConnectionRepeaterActivity) mainActivity).goLogout(true);
            }
        }
    }

    /**
     * The last element is the newest started activity. Its referent may already have been
     * collected, and then null is returned.
     */
    public static Activity getCurrentActivity() {

        synchronized (activityStack) {

            int size = activityStack.size();
            return size > 0 ? activityStack.get(size-1).get() : null;
        }
    }
    /**
     * Matches on the simple class name, not the full name, scanning from the oldest entry. The
     * first match that is not finishing is returned, and null is returned for a null or empty name
     * or when nothing matches.
     */
    public static Activity getStackedActivity(String activityName)
    {
        if(activityName == null || activityName.isEmpty())
            return null;

        synchronized (activityStack) {

            Activity ret = null;
            List<WeakReference<Activity>> removeList = null;
            for(WeakReference<Activity> rawA : activityStack) {

                Activity a = rawA.get();
                // Cleared or destroyed entries found before a match are gathered and removed after
                // the loop, because removing them during the for-each would throw
                // ConcurrentModificationException. Entries past the match are left for a later
                // call.
                if(null == a || a.isDestroyed())
                {
                    if(null == removeList)
                        removeList = new ArrayList<>();

                    removeList.add(rawA);
                    continue;
                }

                if(a.getClass().getSimpleName().equals(activityName) && !a.isFinishing())
                {
                    ret = a;
                    break;
                }
            }
            if(null != removeList)
            {
                for(WeakReference<Activity> staleRef : removeList) {
                    EnApplication.activityStack.remove(staleRef);
                }
            }
            return ret;
        }
    }

    private static final String TAG = "enApp";
    private static final boolean DEBUG = false;

    private boolean isInitedWizard = false;

    private static EnApplication mThis = null;
    private DNSSD mDnssd;
    private Rx2Dnssd mRxDnssd;

    @Override
    public void onCreate() {
        super.onCreate();

        mThis = this;

        synchronized (activityStack) {
            activityStack.clear();
        }

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);
        firebaseAnalytics.setAnalyticsCollectionEnabled(true);

        // Both DNS-SD clients are created once here and shared through getRxDnssd and getDnssd.
        mRxDnssd = createRxDnssd();
        mDnssd = createDnssd();
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

                activity.getClass().getSimpleName();

                // An activity is added only the first time it starts. A restart after being
                // stopped finds its existing entry, so the activity keeps its place in the list
                // and is not added twice.
                synchronized (activityStack) {

                    WeakReference<Activity> a = null;
                    for( WeakReference<Activity> ra : activityStack ) {
                        if(ra.get() == activity)
                        {
                            a = ra;
                            break;
                        }
                    }

                    if(null == a)
                    {
                        a = new WeakReference<>(activity);
                        activityStack.add(a);
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {

            }

            @Override
            public void onActivityPaused(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

                activity.getClass().getSimpleName();
                // A stopped activity that is only going to the background stays listed. Only a
                // finishing one is removed, so screens below the top one remain findable.
                if(activity.isFinishing() == false)
                    return;

                synchronized (activityStack) {

                    WeakReference<Activity> a = null;
                    for( WeakReference<Activity> ra : activityStack ) {
                        if(ra.get() == activity)
                        {
                            a = ra;
                            break;
                        }
                    }

                    if(a != null)
                        activityStack.remove(a);
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    static public Rx2Dnssd getRxDnssd(Context context) {
        // The given context must belong to this application, because its application context is
        // cast to EnApplication.
        return ((EnApplication) context.getApplicationContext()).mRxDnssd;
    }

    static public DNSSD getDnssd(Context context) {
        return ((EnApplication) context.getApplicationContext()).mDnssd;
    }

    private DNSSD createDnssd() {
        // From API level S onward the embedded implementation is used, and older versions use the
        // bindable one. createRxDnssd applies the same split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new DNSSDEmbedded(this, 0);
        } else {
            return new DNSSDBindable(this);
        }
    }

    private Rx2Dnssd createRxDnssd() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new Rx2DnssdEmbedded(this);
        } else {
            return new Rx2DnssdBindable(this);
        }
    }
}
