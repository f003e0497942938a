/*
 * Shows the current time moved by a minute offset, with up and down buttons that change the offset
 * one minute at a time. An AdjustTimeRule holds the offset and its bounds. Holding a button
 * repeats the step every CHANGE_TIME ms until the rule refuses, the finger moves or it lifts.
 * Nothing is shown and no timer runs until setAdjustTimeRule is called. From then on, a runnable
 * fires at each minute boundary. It lets the rule widen its lower bound, redraws the time, and
 * turns off any button whose limit has been reached.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.xrsmainlibs.R;

public class CommonAdjustTimeView extends LinearLayout {

    private static final int UP_DOWN_INTERNAL = 1;
    private static final int CHANGE_TIME = 200;
    private static final int REAL_TIME_INTERNAL = 60 * 1000;
    private TextView mTime;
    private ImageButton mUp;
    private ImageButton mDown;
    private AdjustTimeRule mAdjustTimeRule;

    public CommonAdjustTimeView(Context context) {
        super(context);
        initView();
    }

    public CommonAdjustTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }


    /**
     * Reads the ClearTextInputView styleable, but initAttrValues uses none of it.
     */
    public CommonAdjustTimeView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs);
        initView();
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClearTextInputView);
        initAttrValues(a);
    }

    /**
     * Init value with parameter we edit on layout file.
     *
     */
    private void initAttrValues(final TypedArray a) {
    }

    public void setAdjustTimeRule(AdjustTimeRule rule) {
        mAdjustTimeRule = rule;
        // A timer already running is dropped, so one chain runs whatever the number of calls.
        mTime.removeCallbacks(onEverySecond);
        //force to update once at the start of the minute.
        mTime.postDelayed(onEverySecond, REAL_TIME_INTERNAL - getAdjustedTime().getSecond() * 1000);
        updateScreen();
    }

    public DTDateTime getAdjustedTime() {
        return DTDateTime.now().getDateOffsetByMinutes(adjustedMinutes());
    }

    public int adjustedMinutes() {
        // With no rule the offset is 0, so getAdjustedTime is simply the current time.
        return mAdjustTimeRule == null ? 0 : mAdjustTimeRule.mOffset;
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.common_adjust_time_view_layout, this);
        mDown = (ImageButton) view.findViewById(R.id.common_adjust_t_down);
        mDown.setOnTouchListener(mDownTouchListener);
        mUp = (ImageButton) view.findViewById(R.id.common_adjust_t_up);
        mUp.setOnTouchListener(mUpTouchListener);
        mTime = (TextView) view.findViewById(R.id.common_adjust_t_time);
        updateScreen();
    }

    private void updateScreen() {
        // Without a rule the text is empty and the buttons keep their state.
        mTime.setText(mAdjustTimeRule == null ? "" : DTUtils.toLocal(getAdjustedTime()).toString("yyyy-MM-dd HH:mm ap"));
        if (mAdjustTimeRule != null) {
            // The XOR is true only when the button's enabled state differs from what the rule
            // allows, so the state changes only then. Clearing pressed removes the pressed look
            // from a held button that has just been turned off.
            if (mUp.isEnabled() ^ mAdjustTimeRule.canUp()) {
                mUp.setEnabled(!mUp.isEnabled());
                mUp.setPressed(false);
            }
            if (mDown.isEnabled() ^ mAdjustTimeRule.canDown()) {
                mDown.setEnabled(!mDown.isEnabled());
                mDown.setPressed(false);
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Hides the buttons instead of only disabling them, so the time can't be changed and only
        // the text stays on screen.
        int visibility = enabled ? VISIBLE : GONE;
        mUp.setVisibility(visibility);
        mDown.setVisibility(visibility);
        super.setEnabled(enabled);
    }

    private View.OnTouchListener mUpTouchListener = new OnTouchListener() {
        private boolean touching = false;

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    // A zero delay makes the first step run at once. The runnable then posts
                    // itself every CHANGE_TIME ms while touching stays true and up() returns true.
                    // It redraws after each run, including the last.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (touching && mAdjustTimeRule != null && mAdjustTimeRule.up()) {
                                v.postDelayed(this, CHANGE_TIME);
                            }
                            updateScreen();
                        }
                    }, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Any move event stops the repeat, even a small slide within the button.
                    touching = false;
                    break;
                case MotionEvent.ACTION_UP:
                    // The flag is cleared from a posted runnable, which runs after the first step
                    // queued on ACTION_DOWN. A quick tap therefore still moves the time one
                    // minute.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touching = false;
                        }
                    }, 0);
                    break;
                default:
                    break;
            }
            // Returning false leaves the event to the ImageButton, so its own press and click
            // handling still runs.
            return false;
        }
    };

    private View.OnTouchListener mDownTouchListener = new OnTouchListener() {
        private boolean touching = false;

        @Override
        public boolean onTouch(final View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touching = true;
                    // Mirrors the up listener but calls down(), stepping back one minute per
                    // repeat.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (touching && mAdjustTimeRule != null && mAdjustTimeRule.down()) {
                                v.postDelayed(this, CHANGE_TIME);
                            }
                            updateScreen();
                        }
                    }, 0);
                    break;
                case MotionEvent.ACTION_MOVE:
                    touching = false;
                    break;
                case MotionEvent.ACTION_UP:
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            touching = false;
                        }
                    }, 0);
                    break;
                default:
                    break;
            }
            return false;
        }
    };
    private Runnable onEverySecond = new Runnable() {

        @Override
        public void run() {
            // Stops rescheduling while no rule is set.
            if (mTime != null && mAdjustTimeRule != null) {
                // Widens the lower bound by up to one minute before the redraw, so the down button
                // can turn back on.
                mAdjustTimeRule.updateRule();
                updateScreen();
                postDelayed(this, REAL_TIME_INTERNAL);
            }
        }
    };

    /**
     * Keeps mOffset within -mDownMins to mUpMins. The constructor turns negative values into 0 and
     * raises maxDownMinutes to at least downMinutes. For example, (10, 5, 3) allows offsets from
     * -5 to 3, and each updateRule adds one minute to the lower bound until it reaches 10. The
     * methods lock on the rule, so the steps and updateRule don't interleave.
     */
    public static class AdjustTimeRule {
        protected int mOffset;
        protected int mMaxDownMins;
        protected int mDownMins;
        protected int mUpMins;

        public AdjustTimeRule(int maxDownMinutes, int downMinutes, int upMinutes) {
            if (downMinutes < 0) {
                downMinutes = 0;
            }
            mDownMins = downMinutes;
            if (upMinutes < 0) {
                upMinutes = 0;
            }
            mUpMins = upMinutes;
            if (maxDownMinutes < downMinutes) {
                maxDownMinutes = downMinutes;
            }
            mMaxDownMins = maxDownMinutes;
            mOffset = 0;
        }

        synchronized boolean canDown() {
            return mOffset > -mDownMins;
        }

        synchronized boolean canUp() {
            return mOffset < mUpMins;
        }

        public synchronized boolean down() {
            // canDown guarantees the offset stays at or above -mDownMins after the decrement. The
            // clamp only applies if the bound has changed in between.
            if (canDown()) {
                mOffset--;
                if (-mOffset > mDownMins) {
                    mOffset = -mDownMins;
                }
                return true;
            }
            return false;
        }

        public synchronized boolean up() {
            // Moves up one minute, or returns false at mUpMins, which ends a held repeat.
            if (canUp()) {
                mOffset++;
                if (mOffset > mUpMins) {
                    mOffset = mUpMins;
                }
                return true;
            }
            return false;
        }

        public synchronized void updateRule() {
            // Increases by at most one per call and stops at mMaxDownMins. The offset does not
            // change.
            if (mDownMins < mMaxDownMins) {
                mDownMins++;
            }
        }
    }

}
