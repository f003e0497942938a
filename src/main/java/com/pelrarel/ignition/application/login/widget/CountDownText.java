/*
 * Counts down once a second on a TextView: a Counter reposts itself through a Handler, calling the
 * listener's onCountDown on each tick and onFinishCountDown when the count reaches zero. The
 * listener and starting count must be set with setCountDownListener before the view is attached,
 * because attaching is what starts the count. On detach the counter's count, paused and stopped
 * flags are saved to a Bundle and the counter is dropped; reattaching rebuilds it from that
 * Bundle. The same Bundle is written into and read from the view's instance state, so the count
 * carries over a save and restore.
 */
package com.pelrarel.ignition.application.login.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.widget.TextView;

public class CountDownText extends TextView {
    private OnCountDownListener mL;
    private Counter mCountDowner;
    /**
     * Starting count used only when no saved counter state exists; set by setCountDownListener.
     */
    private int mCount;
    /**
     * Snapshot of the counter kept while no Counter exists, after a detach or a restore;
     * startCount prefers it over mCount.
     */
    private Bundle mSavedCountState;
    
    private static final String KEY_SYS_STATE = "sys.state";
    private static final String KEY_COUNTER_STATE = "counter.state";
    
    public CountDownText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        
        // Keeps the shown text across instance save and restore, alongside the counter state saved
        // below.
        setFreezesText(true);    
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        
        // The count only starts by itself if setCountDownListener was called before attach.
        if (mL != null) {
            startCount();
        }
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        if (mCountDowner != null) {
            // A fresh snapshot is taken first because getState would otherwise return an older
            // cached one; the Counter is then stopped and dropped so reattaching rebuilds it from
            // this state.
            mCountDowner.saveCurrentState();
            mSavedCountState = mCountDowner.getState();
            mCountDowner.stopCount();
            mCountDowner = null;
        }
    }
    
    @Override
    public Parcelable onSaveInstanceState() {
        final Bundle savedState = new Bundle();
        savedState.putParcelable(KEY_SYS_STATE, super.onSaveInstanceState());
        // A live counter's state takes precedence over the snapshot left from a detach.
        if (mCountDowner != null) {
            savedState.putBundle(KEY_COUNTER_STATE, mCountDowner.getState());
        } else if (mSavedCountState != null) {
            savedState.putBundle(KEY_COUNTER_STATE, mSavedCountState);
        }
        return savedState;
    }
    
    @Override
    public void onRestoreInstanceState(final Parcelable state) {
        // The cast relies on onSaveInstanceState having wrapped the parent state in a Bundle under
        // KEY_SYS_STATE.
        final Bundle savedState = (Bundle) state;
        super.onRestoreInstanceState(savedState.getParcelable(KEY_SYS_STATE));
        mSavedCountState = savedState.getBundle(KEY_COUNTER_STATE);
    }
    
    public void setCountDownListener(final int time, final OnCountDownListener l) {
        mCount = time;
        mL = l;
    }
    
    public int getCurrentCount() {
        if (mCountDowner != null) {
            return mCountDowner.mCount;
        }
        // Returns -1 when no counter exists, before the first start or after a detach; after
        // stopCount the live counter also reports -1.
        return -1;
    }
    
    public void pauseCount() {
        if (mCountDowner != null) {
            mCountDowner.pauseCount();
        }
    }
    
    public void resumeCount() {
        if (mCountDowner != null) {
            mCountDowner.resumeCount();
        }
    }
    
    public void stopCount() {
        if (mCountDowner != null) {
            mCountDowner.stopCount();
        }
    }
    
    public void startCount() {
        // An existing counter is reused; a new one takes the saved count and paused flag if
        // present, else the initial count, and ticks on the calling thread's looper through the
        // new Handler.
        if (mCountDowner == null) {
            if (mSavedCountState != null) {
                mCountDowner = new Counter(mSavedCountState, mL, new Handler());
            } else {
                mCountDowner = new Counter(mCount, mL, new Handler());
            }
        }
        
        mCountDowner.startCount();
    }
    
    /* Count Down listener */
    public interface OnCountDownListener {
        public void onCountDown();
        public void onFinishCountDown();
    }
    
    /* Ticks once a second through the given handler */
    public static class Counter implements Runnable {
        /**
         * Tick interval passed to postDelayed, in milliseconds.
         */
        private static final int DEF_ = 1000;
        private int mCount;
        private boolean mStoped  = false;
        private boolean mPaused  = false;
        private Bundle mTempState;
        private OnCountDownListener mL;
        private Handler mHandler;
        
        public static final String KEY_STATE_COUNT   = "count";
        public static final String KEY_STATE_PAUSED  = "paused";
        public static final String KEY_STATE_STOPPED = "stopped";
        
        Counter(int time, final OnCountDownListener l, final Handler handler) {
            mCount   = time;
            mL       = l;
            mHandler = handler;
        }
        
        Counter(final Bundle savedState, final OnCountDownListener l, final Handler handler) {
            mCount   = savedState.getInt(KEY_STATE_COUNT);
            mPaused  = savedState.getBoolean(KEY_STATE_PAUSED);
            mStoped  = savedState.getBoolean(KEY_STATE_STOPPED);
            mL       = l;
            mHandler = handler;
        }
        
        void setCount(final int count) {
            mCount = count;
        }
        
        void startCount() {
            // Clears any stopped flag, including one restored from a Bundle, then posts the first
            // tick with no delay.
            mStoped = false;
            mHandler.post(this);
        }
        
        void pauseCount() {
            mPaused = true;
        }
        
        void resumeCount() {
            mPaused = false;
        }
        
        void stopCount() {
            // With -1 the counter also takes neither branch in run if it is started again, so no
            // callbacks fire.
            mCount  = -1;
            mStoped = true;
        }
        
        @Override
        public void run() {
            // A stopped counter returns without reposting, which ends the chain of ticks.
            if (mL == null || mStoped) {
                return;
            }
            
            // With a count of 3, ticks at 0, 1 and 2 seconds call onCountDown and lower it to 2, 1
            // and 0; the tick at 3 seconds calls onFinishCountDown and posts nothing more. While
            // paused, ticks keep rescheduling each second without calling the listener or lowering
            // the count.
            if (mCount > 0) {
                if (!mPaused) {
                    mL.onCountDown();
                    mCount --;
                }
                
                mHandler.postDelayed(this, DEF_);
            
            } else if (mCount == 0) {
                mL.onFinishCountDown();
            }
        }
        
        void saveCurrentState() {
            final Bundle bundle = new Bundle();
            bundle.putInt(KEY_STATE_COUNT, mCount);
            bundle.putBoolean(KEY_STATE_PAUSED, mPaused);
            bundle.putBoolean(KEY_STATE_STOPPED, mStoped);
            mTempState = bundle;
        }
        
        Bundle getState() {
            // The snapshot is built once and cached; later changes are captured only by calling
            // saveCurrentState again.
            if (mTempState == null) {
                saveCurrentState();
            }
            
            return mTempState;
        }
    }
    
}
