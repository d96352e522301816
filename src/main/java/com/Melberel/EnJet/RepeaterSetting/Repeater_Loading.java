/*
 * Counts down 120 seconds on screen, updating the text once a second, then finishes the hosting
 * activity. The timer is cancelled when the view is destroyed.
 */
package com.Melberel.EnJet.RepeaterSetting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.Melberel.EnJet.R;

import java.util.Timer;
import java.util.TimerTask;

public class Repeater_Loading extends Fragment {

    private TextView waittime = null;
    private int countdown = 0;
    private Timer countdownTimer = null;

    public static Repeater_Loading newInstance() {

        return new Repeater_Loading();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // 初始化頁面
        View view = inflater.inflate(R.layout.fragment_repeater_loading, container, false);

        // Wait time
        waittime = (TextView) view.findViewById(R.id.tv_waittime);

        // 每秒倒數計時
        Timer timer = new Timer();
        countdownTimer = timer;
        // Starting value in seconds. The first text shows 120 before any tick.
        this.countdown = 120;

        waittime.setText(String.format(getString(R.string.RepeaterLoadingMessage), countdown));
        // Ticks fire on the Timer's background thread after a one-second delay, and each posts its
        // work to the text view, so the count and text change on the main thread. The first tick
        // shows 119. On the 120th tick the count reaches 0, the timer stops and goNext runs.
        timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {

                waittime.post(() -> {
                    countdown--;
                    if (countdown <= 0) {

                        // 停止輪詢
                        timer.cancel();

                        // 跳轉至下一頁
                        goNext();
                    } else {
                        // 更新 "等待" 時間
                        waittime.setText(String.format(getString(R.string.RepeaterLoadingMessage), countdown));
                    }
                });
            }
        },
        1000, 1000);    // 推遲一秒執行, 且每一秒執行一次 run()

        return view;
    }

    @Override
    public void onDestroyView() {

        // 停止倒數計時
        if (countdownTimer != null) {
            // Stops further ticks once the view is gone; the null marks the timer as already
            // stopped.
            countdownTimer.cancel();
            countdownTimer = null;
        }
        super.onDestroyView();
    }

    /**
     * Go next step
     */
    private void goNext() {

        // Ends the whole activity rather than moving to another fragment.
        getActivity().finish();
    }
}
