/*
 * Shows a waiting screen in one of two modes, chosen by the isWizard extra. Without it, the screen
 * is full screen and runs a 90-second CountDownTimer that writes the elapsed share as a percentage
 * into the time view, then closes itself. With it, the screen shows a layout whose button opens
 * the device wizard. Closing cancels the timer, starts DeviceConnectionActivity unless the
 * isNewActivity extra is false, and finishes the activity. Back presses are ignored, so the ways
 * out are the cancel layout, the add button or the end of the timer.
 */
package com.Melberel.EnJet;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.Melberel.EnJet.RegularWizard.DeviceWizardActivity;

public class ReloadingActivity extends AppCompatActivity {
    private Runnable mTimer1;
    /**
     * Must stay equal to loading_time_s times 1000, because the timer runs for the millisecond
     * value while setTime measures progress against the seconds value.
     */
    private static final int loading_time_ms = 90000; // ms
    private static final int loading_time_s = 90; // s
    private final Handler mHandler = new Handler();
    private NetworkInfo mNetwork;
    private String ssid;
    private static final boolean DEBUG = false ;
    /**
     * mThis and time are static so that static setTime can reach the view. onDestroy clears them
     * only while they still belong to this instance, so a newer instance's view is not dropped.
     */
    public static ReloadingActivity mThis;
    private boolean isWizard = false, isNewActivity = true;

    private RelativeLayout layout_90s, layout_wizard, layout_cancel;
    private Button btn_add;
    public static TextView time;
    ImageView loading_gif;
    private AnimationDrawable animationDrawable;
    CountDownTimer mCountDownTimer;
    private static int process = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isWizard = getIntent().getBooleanExtra("isWizard",false);
        isNewActivity = getIntent().getBooleanExtra("isNewActivity",true);
        if (isWizard) {
            // Wizard mode keeps the status bar and switches it to dark icons. Otherwise the title
            // is removed and the window goes full screen, which requires requestWindowFeature to
            // run before setContentView.
            int flags = getWindow().getDecorView().getSystemUiVisibility();
            flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            getWindow().getDecorView().setSystemUiVisibility(flags);
        }else{
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        setContentView(R.layout.activity_reloading);

        mThis = this;

        findViews();
        setListeners();
        initViews();
    }

    private void findViews() {
        layout_90s = findViewById(R.id.layout_90s);
        layout_wizard = findViewById(R.id.layout_wizard);
        time = findViewById(R.id.time);
        loading_gif = findViewById(R.id.loading_gif);
        layout_cancel = findViewById(R.id.layout_cancel);
        btn_add = findViewById(R.id.btn_add);
    }

    private void setListeners() {
        layout_cancel.setOnClickListener(v -> closePage());

        // 장치 추가 마법사를 연다.
        btn_add.setOnClickListener (v -> {
            Intent i = new Intent(this ,DeviceWizardActivity.class);
            i.putExtra("isDefaultWizard",false);
            startActivity(i);
            closePage();
        });
    }

    private void initViews() {
        // The progress field is static and outlives any single instance, so it is reset here.
        process = 0;

        layout_90s.setVisibility(isWizard ? View.GONE : View.VISIBLE);
        layout_wizard.setVisibility(isWizard ? View.VISIBLE : View.GONE);

        if(!isWizard) {
            loading_gif.setVisibility(View.VISIBLE);
            loading_gif.setBackgroundResource(R.drawable.gif_loading);
            animationDrawable = (AnimationDrawable) loading_gif.getBackground();
            animationDrawable.start();

            delay_90sec();
        }
    }

    @Override
    public void onDestroy() {
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        mHandler.removeCallbacksAndMessages(null);
        if (mThis == this) {
            mThis = null;
            time = null;
        }
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        mHandler.postDelayed(mTimer1, 3700);
    }

    @Override
    public void onPause() {
        mHandler.removeCallbacks(mTimer1);

        super.onPause();
    }

    /**
     * Converts seconds remaining into percent done. Example: a tick with 60 s left gives (90 - 60)
     * / 90 * 100 = 33.3, which is truncated to 33 and shown as 33%. onFinish passes 90, which is
     * forced to 100%.
     */
    public static void setTime(float second){
        int rounded = Math.round(second);
        process = (int) ((loading_time_s - rounded) / (double) loading_time_s * 100);
        if (rounded == loading_time_s)
            process = 100;
        time.setText(process + "%");
    }

    private void delay_90sec() {
        mCountDownTimer = new CountDownTimer(loading_time_ms, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division rounds down, so 59,990 ms left reads as 59 seconds.
                long second = millisUntilFinished / 1000;
                Log.e("Status", "Tick of Progress" + second);
                setTime(second);
            }

            @Override
            public void onFinish() {
                setTime(loading_time_s);
                Log.e("Status", "Finish");
                // Closes one second after 100% is shown, so the final value stays visible.
                // onDestroy removes this callback if the page goes away first.
                mHandler.postDelayed(() -> {
                    closePage();
                }, 1000);
            }
        };
        mCountDownTimer.start();
    }

    private void closePage(){
        if (mCountDownTimer != null)
            mCountDownTimer.cancel();
        if(isNewActivity) {
            Intent intent = new Intent(this, DeviceConnectionActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // 뒤로가기를 무시한다.
    }
}
