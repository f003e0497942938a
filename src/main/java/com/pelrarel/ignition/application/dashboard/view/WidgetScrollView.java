/*
 * A ScrollView whose own touch scrolling can be switched off with disableScroll and back on with
 * enableScroll, and which intercepts touches from its children only for mostly vertical drags.
 * Every intercepted event is also passed to a GestureDetector whose listener reports whether a
 * scroll moves more along y than along x. The fading edge is turned off in every constructor.
 */
package com.pelrarel.ignition.application.dashboard.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class WidgetScrollView extends ScrollView
{
    private GestureDetector mGestureDetector;
    /**
     * Starts true, so the view scrolls normally until disableScroll is called.
     */
    private boolean mCanScroll = true;

    public WidgetScrollView(Context context)
    {
        super(context);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        setFadingEdgeLength(0);
    }

    public WidgetScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        setFadingEdgeLength(0);
    }

    public WidgetScrollView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mGestureDetector = new GestureDetector(context, new YScrollDetector());
        setFadingEdgeLength(0);
    }

    @Override
    public boolean arrowScroll(int direction)
    {
        return super.arrowScroll(direction);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // When disabled, returning false leaves the event unconsumed, so touches pass through
        // without scrolling.
        if (mCanScroll)
            return super.onTouchEvent(event);
        return false;
    }

    public void enableScroll()
    {
        mCanScroll = true;
    }

    public void disableScroll()
    {
        mCanScroll = false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // The detector is fed every event, including the down event, so it can measure the later
        // move.
        boolean isVertical = mGestureDetector.onTouchEvent(ev);
        // Both must agree: a drag of dx=30, dy=10 is horizontal, so the detector returns false and
        // the child keeps the gesture even if the ScrollView would take it.
        return (super.onInterceptTouchEvent(ev) && isVertical);
    }

    // Return false if we're scrolling in the x direction
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener
    {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Equal distances count as horizontal, because the comparison is strictly greater.
            if (Math.abs(distanceY) > Math.abs(distanceX))
            {
                return true;
            }
            return false;
        }
    }
}
