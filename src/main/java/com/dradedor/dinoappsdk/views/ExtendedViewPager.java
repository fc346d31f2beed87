package com.dradedor.dinoappsdk.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * The full-screen gallery pager. A second finger on an image (a pinch) can make ViewPager lose
 * track of the pointer and throw; such a touch is dropped instead of ending the app.
 */
public class ExtendedViewPager extends ViewPager {

    public ExtendedViewPager(Context context) {
        super(context);
    }

    public ExtendedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.d("DINOAPPSDK", "ExtendedViewPager: touch dropped: " + e);
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        try {
            return super.onTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            Log.d("DINOAPPSDK", "ExtendedViewPager: touch dropped: " + e);
            return false;
        }
    }
}
