/*
 * ViewPager whose swiping can be switched off: while isSwipe is false, both touch handlers return
 * false without reaching ViewPager, so drags neither get intercepted from children nor turn pages.
 */
package com.Melberel.EnJet.View;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerWithBottomNavigationBar extends ViewPager {
    /**
     * Starts true, so paging by swipe works until setEnableSwipe(false) is called.
     */
    private boolean isSwipe = true;

    public ViewPagerWithBottomNavigationBar(Context context) {
        super(context);
    }

    public ViewPagerWithBottomNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return isSwipe && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isSwipe && super.onTouchEvent(ev);
    }

    /**
     * @param isEnable true is swipe left or right, false cannot
     */
    public void setEnableSwipe(boolean isEnable){
        this.isSwipe = isEnable;
    }
}
