/*
 * Shows or hides the organisation title according to how far a collapsing AppBarLayout has
 * scrolled. For an AppBarLayout dependency, layoutDependsOn recomputes titleShowThreshold from the
 * height of the tv_devicelist text. onDependentViewChanged then compares the bar's scrolled
 * distance with that stored threshold and passes the result to setTextView.
 */
package com.Melberel.EnJet.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.Melberel.EnJet.R;
import com.google.android.material.appbar.AppBarLayout;

public class TitleTextViewBehavior extends CoordinatorLayout.Behavior<TextView> {
    private Context mContext;
    private int titleShowThreshold = 0;

    public TitleTextViewBehavior() {

    }

    public TitleTextViewBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, TextView child, View dependency) {
        if (dependency instanceof AppBarLayout) {
            // 仅在依赖AppBarLayout时对titleShowThreshold赋值
            AppBarLayout appBarLayout = (AppBarLayout) dependency;
            // 通过彩蛋文字计算出titleShowThreshold的值
            TextView textView = appBarLayout.findViewById(R.id.tv_devicelist);
            // 用彩蛋文字的高度 来作为titleShowThreshold基准值
            int H = textView.getHeight();
            // With text height H = 100 and a total scroll range of 200, the threshold is 100 -
            // (200 - 100) / 2 = 50; integer division truncates, and a negative result makes the
            // title show at any offset.
            titleShowThreshold = H - (appBarLayout.getTotalScrollRange() - H) / 2;
            return true;
        } else
            return false;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, TextView child, View dependency) {
        // 注意，滑动的是 dependency
        AppBarLayout appBarLayout = (AppBarLayout) dependency;
        //         getY()为负数，再通过abs()方法转成正数
        float absAppBarLayoutOffset = Math.abs(appBarLayout.getY());
        if (absAppBarLayoutOffset >= titleShowThreshold) {
            setTextView(true, parent);
        } else {
            setTextView(false, parent);
        }
        return true;
    }

    /**
     * @param flag {@link Boolean}
     *             true ：显示标题
     *             false ：隐藏标题
     */
    private void setTextView(boolean flag, CoordinatorLayout parent) {
        // Needs the CoordinatorLayout's parent to be a RelativeLayout holding layout_top, with
        // layout_bar and textview_orgname inside it; INVISIBLE keeps the title's space in the bar.
        RelativeLayout relativeLayout = (RelativeLayout) parent.getParent();
        LinearLayout linearLayout = relativeLayout.findViewById(R.id.layout_top);
        RelativeLayout relativeLayout2 = linearLayout.findViewById(R.id.layout_bar);
        TextView tv = relativeLayout2.findViewById(R.id.textview_orgname);
        int show = View.VISIBLE;
        if (!flag) {
            show = View.INVISIBLE;
        }
        tv.setVisibility(show);

    }
}
