package com.dorderix.utility.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager whose paging by swipe can be turned off; pages then change only through the tabs or
 * setCurrentItem.
 */
public class SwipeControlViewPager extends ViewPager
{
    private boolean mPagingEnabled = true;

    public SwipeControlViewPager(Context context)
    {
        super(context);
    }

    public SwipeControlViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setPagingEnabled(boolean pagingEnabled)
    {
        mPagingEnabled = pagingEnabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        return mPagingEnabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        return mPagingEnabled && super.onTouchEvent(event);
    }
}
