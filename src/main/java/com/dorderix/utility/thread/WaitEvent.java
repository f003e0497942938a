package com.dorderix.utility.thread;

import android.util.Log;

public class WaitEvent {
    private static final String LOG_TAG = "WaitEvent";

    private boolean mEventFired;

    public WaitEvent() {
        mEventFired = false;
    }

    public void fireEvent() {
        synchronized (this) {
            mEventFired = true;
            notify();
        }
    }

    public void clearEvent() {
        // Not synchronized, so this can race with fireEvent.
        mEventFired = false;
    }

    /**
     * Wait for the event to fire.
     *
     * @param timeoutInMilliseconds 0 == no timeout
     * @return true if the event was fired, false otherwise
     */
    public boolean waitForEvent(long timeoutInMilliseconds) {
        // This check outside the lock lets a fire that happened earlier return at once.
        if (mEventFired) {
            return true;
        }

        synchronized (this) {
            if (mEventFired) {
                return true;
            }

            try {
                // The flag is checked again under the lock, so an earlier fire is not missed. A timeout of
                // 0 waits indefinitely. Spurious wakeups are not retried.
                wait(timeoutInMilliseconds);
            } catch (InterruptedException exception) {
                Log.i(LOG_TAG, "waitForEvent(): InterruptedException", exception);
            }
        }
        return mEventFired;
    }
}
