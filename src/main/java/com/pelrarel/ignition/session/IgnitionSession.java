/*
 * Keeps one shared record of the current ignition session: when it was launched, how long it has
 * been active, whether it is active, and an offline flag for each of the primary and secondary
 * driver. Each state change is written straight to the session cache through persistToCache, which
 * updates the cached row if it exists and creates it otherwise. launch starts a fresh session and
 * restarts the diagnostic-malfunction and video-transfer threads, while resume starts a new launch
 * time and then lets the cache manager restore saved state into this object. reset clears both
 * memory and cache, and exit only marks the session inactive.
 */
package com.pelrarel.ignition.session;

import android.content.ContentValues;

import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.pelrarel.ignition.application.ApplicationManager;

public class IgnitionSession
{
    private static final String LOG_TAG = IgnitionSession.class.getSimpleName();
    /**
     * Created when the class loads, so getInstance normally returns this object without entering
     * its null branch.
     */
    private static IgnitionSession mInstance = new IgnitionSession();

    private IgnitionSession()
    {
        mLaunchTimeUtc = null;
        mActiveTime = 0;
        mIsPrimaryDriverOffline = false;
        mIsSecondaryDriverOffline = false;
        mIsActive = false;
    }

    public static IgnitionSession getInstance()
    {
        if (null == mInstance)
        {
            mInstance = new IgnitionSession();
        }
        return mInstance;
    }

    private DTDateTime mLaunchTimeUtc;
    private long mActiveTime;
    private boolean mIsPrimaryDriverOffline = false;
    private boolean mIsSecondaryDriverOffline = false;
    private boolean mIsActive = false;
    private SessionCacheManager mSessionCacheManager;

    public void reset()
    {
        mLaunchTimeUtc = null;
        mActiveTime = 0;
        mIsActive = false;
        mIsPrimaryDriverOffline = false;
        mIsSecondaryDriverOffline = false;
        // After this, mLaunchTimeUtc is null, so setters that call persistToCache write nothing
        // until launch or resume sets a new launch time.
        getSessionCacheManager().clearIgnitionSession();
    }

    public void launch()
    {
        // Calling launch on an active session does nothing, so it neither resets the timer nor
        // restarts the threads.
        if (!mIsActive)
        {
            mLaunchTimeUtc = DTDateTime.now();
            mActiveTime = 0;
            mIsActive = true;
            mIsPrimaryDriverOffline = false;
            mIsSecondaryDriverOffline = false;
            // The new state is cached before either worker thread is restarted.
            persistToCache();

            ApplicationManager applicationManager = ApplicationManager.getInstance();

            ILog log = Logger.get();
            log.i(LOG_TAG, "launch(): start DiagnosticMalfunctionMonitorThread");
            applicationManager.restartDiagnosticMalfunctionMonitorThread();

            Logger.get().i(LOG_TAG, "launch(): start VideoTransferThread");
            applicationManager.restartVideoTransferThread();
        }
    }

    public void resume()
    {
        // Unlike launch, the offline flags are not cleared here; they keep their current values
        // unless restore changes them.
        if (!mIsActive)
        {
            mLaunchTimeUtc = DTDateTime.now();
            mActiveTime = 0;
            mIsActive = true;
            // The launch time is already non-null at this point, so persistToCache will write
            // rather than return early.
            getSessionCacheManager().restore(this);
            persistToCache();
        }
    }

    public void exit()
    {
        if (mIsActive)
        {
            // Launch time and active time stay in memory, so getLaunchTimeUtc still reports the
            // start of the session that just ended.
            mIsActive = false;
            persistToCache();
        }
    }

    public long getActiveTime()
    {
        return mActiveTime;
    }

    public void updateActiveTime()
    {
        if (mIsActive)
        {
            // The span is measured from the launch time, not from the last update, so each call
            // replaces the active time instead of adding to it.
            DTTimeSpan span = new DTTimeSpan(mLaunchTimeUtc);
            setActiveTime(span.getTime());
        }
    }

    public void setActiveTime(long activeTime)
    {
        mActiveTime = activeTime;
        // Every call writes to the cache, even when the value has not changed.
        persistToCache();
    }

    public DTDateTime getLaunchTimeUtc()
    {
        return mLaunchTimeUtc;
    }

    public boolean isOffline(boolean isPrimary)
    {
        return isPrimary ? mIsPrimaryDriverOffline : mIsSecondaryDriverOffline;
    }

    public void setOffline(boolean isOffline, boolean isPrimary)
    {
        boolean oldValue = isPrimary ? mIsPrimaryDriverOffline : mIsSecondaryDriverOffline;
        // XOR is true only when the new value differs from the stored one. With the primary flag
        // false, setOffline(true, true) writes once, and a second identical call writes nothing.
        if (isOffline ^ oldValue)
        {
            if (isPrimary)
            {
                mIsPrimaryDriverOffline = isOffline;
            }
            else
            {
                mIsSecondaryDriverOffline = isOffline;
            }
            persistToCache();
        }
    }

    public DTDateTime getExitTime()
    {
        // Read from the cache manager on each call rather than from any field of this object.
        return new DTDateTime(getSessionCacheManager().getLastExitTime());
    }

    /**
     * Requires mLaunchTimeUtc to be set; after reset it is null and any later call before launch
     * or resume writes nothing.
     */
    private void persistToCache()
    {
        if (mLaunchTimeUtc == null)
        {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("IS_ACTIVE", Boolean.valueOf(mIsActive));
        values.put("LAUNCH_TIME", Long.valueOf(mLaunchTimeUtc.getTime()));
        // Stored as an absolute time. For example, launch time 1000 plus active time 500 is stored
        // as 1500.
        values.put("LAST_ACTIVE_TIME", Long.valueOf(mLaunchTimeUtc.getTime() + mActiveTime));
        values.put("IS_PRIMARY_DRIVER_OFFLINE", Boolean.valueOf(mIsPrimaryDriverOffline));
        values.put("IS_CO_DRIVER_OFFLINE", Boolean.valueOf(mIsSecondaryDriverOffline));

        SessionCacheManager manager = getSessionCacheManager();
        if (manager.doesIgnitionSessionExist())
        {
            manager.updateIgnitionSession(values);
        }
        else
        {
            manager.createIgnitionSession(values);
        }
    }

    /**
     * Lazily fetches the cache manager once; only this getter is synchronized, not the callers
     * that mutate state.
     */
    private synchronized SessionCacheManager getSessionCacheManager()
    {
        if (mSessionCacheManager == null)
        {
            mSessionCacheManager = SessionCacheManager.getInstance();
        }
        return mSessionCacheManager;
    }
}
