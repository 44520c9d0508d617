/*
 * A ViewPager whose finger swiping can be switched off through setPagingEnabled. While it is off,
 * both touch handlers return false, so the pager neither intercepts nor consumes gestures and its
 * children receive them.
 */
package com.velrarex.iiee.design;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class NonSwipableViewPager extends ViewPager {
    private boolean isPagingEnabled = true;

    public NonSwipableViewPager(Context context) {
        super(context);
    }

    public NonSwipableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // The && short-circuits, so super is not called at all while paging is disabled.
        return this.isPagingEnabled && super.onTouchEvent(e);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        return this.isPagingEnabled && super.onInterceptTouchEvent(e);
    }

    public void setPagingEnabled(boolean enabled) {
        this.isPagingEnabled = enabled;
    }

    @Override
    protected boolean canScroll(View v, boolean checkV, int dx, int x, int y) {
        // Any nested ViewPager child is reported as able to scroll, so this pager leaves
        // horizontal drags over it to that child.
        if (v != this && v instanceof ViewPager) {
            return true;
        }

        return super.canScroll(v, checkV, dx, x, y);
    }
}
