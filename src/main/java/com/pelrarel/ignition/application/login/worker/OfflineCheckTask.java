/*
 * Periodically checks, while the primary driver or (in a co-login) the co-driver is marked
 * offline, whether that driver has been logged in longer than the cached login limit. If so, it
 * starts that driver's logout and sends a network-unavailable notification whose OK
 * acknowledgement broadcasts a logout intent. Otherwise, once the host is reachable, it queues a
 * ValidateDriverTask through PeriodicTaskManager. The co-driver is validated first while this task
 * keeps running; the primary driver is validated last, after this task is stopped through
 * LoginApplication. The driver chosen for logout is stored in LoginApplication so the feedback
 * callback can read it back when the notification is acknowledged.
 */
package com.pelrarel.ignition.application.login.worker;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Logger;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;

import java.util.Locale;

/**
 * Worker that watches drivers logged in offline. Once a driver exceeds the
 * cached login time limit the logout process is started; once the host is
 * available again the driver is validated.
 */
public class OfflineCheckTask extends ITask
{
    private static final String LOG_TAG = OfflineCheckTask.class.getSimpleName();

    /**
     * Both singletons are captured once, when the task is constructed, and reused on every cycle.
     */
    private final Config            mConfig = Config.getInstance();
    private final LoginApplication  mLoginApplication = LoginApplication.getInstance();
    /**
     * Counts only the cycles in which a driver is offline, plus the final stop; it is used only in
     * log messages.
     */
    private long                    mCycleCount;
    /**
     * The co-driver's validation last queued; no other is queued while it waits to run.
     */
    private ValidateDriverTask      mCoDriverValidateTask;

    /**
     * Called back when the notification from notifyToStartLogoutProcess is answered; only family
     * code 6 with the OK id does anything.
     */
    private final SerializableFeedback mSerializableFeedback = new SerializableFeedback()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int processFeedback(int familyCode, String notificationId, boolean isAcknowledged, Object message)
        {
            switch(familyCode)
            {
                case 6:
                    if ( "IBaseContract.NOTIFICATION_ACK_OK".equals(notificationId) )
                    {
                        // Reads back the driver role stored by notifyToStartLogoutProcess, since
                        // the callback itself receives no driver.
                        boolean isPrimaryDriver =
                                mLoginApplication.getStartedLogoutProcessForPrimaryDriver();
                        // The message is cast to Context without a check, so this branch relies on
                        // the sender passing a Context.
                        startLogoutProcess((Context)message, isPrimaryDriver);
                    }
                    break;

                default:
                    break;
            }

            return 0;
        }
    };

    public OfflineCheckTask()
    {
        // The setting is in seconds: a frequency of 30 gives an interval of 30 * 1000L = 30,000
        // ms, computed in long arithmetic.
        int nFrequency = mConfig.getSettingModule().getCommunicationFrequency();
        Logger.get().i(LOG_TAG,
                String.format(Locale.US,
                        "OfflineCheckTask(): setting task interval to %1$d seconds",
                        nFrequency));
        setInterval(nFrequency * 1000L);
    }

    @Override
    public String toString()
    {
        return super.toString() + " : OfflineCheckTask";
    }

    @Override
    public void execute()
    {
        IgnitionSession ignitionSession = IgnitionSession.getInstance();
        boolean bPrimaryDriverIsOffline = ignitionSession.isOffline(true);
        boolean bIsCoLogin = mLoginApplication.isCoLogin();
        // Short-circuits, so the co-driver's offline state is read only in a co-login; otherwise
        // it counts as online.
        boolean bCoDriverIsOffline = bIsCoLogin && ignitionSession.isOffline(false);

        if ( bPrimaryDriverIsOffline || bCoDriverIsOffline )
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "running [%2d]", ++mCycleCount));

            // A driver that stayed offline past the cached login time limit
            // has to be logged out.
            if (bIsCoLogin && bCoDriverIsOffline && hasDriverExceededCacheLoginTime(false))
            {
                // The co-driver is checked before the primary driver, and returning here leaves
                // the primary driver for a later cycle.
                notifyToStartLogoutProcess(false);
                return;
            }

            // Evaluated even when the primary driver is online, so the primary session's login
            // time is always read here.
            boolean bPrimaryDriverExceeded = hasDriverExceededCacheLoginTime(true);
            if (bPrimaryDriverIsOffline && bPrimaryDriverExceeded)
            {
                notifyToStartLogoutProcess(true);
                return;
            }

            // Validation waits for the host. While the co-driver is offline it is validated first
            // (once until that validation has run) and the task keeps running, so the primary
            // driver is handled on a later cycle.
            if ( IgnitionGlobals.isHostAvailable() )
            {
                if (bIsCoLogin && bCoDriverIsOffline)
                {
                    // A new validation is queued only when none exists or the previous one has
                    // already run, so at most one co-driver validation waits at a time.
                    if (mCoDriverValidateTask == null || !mCoDriverValidateTask.isRegister())
                    {
                        mCoDriverValidateTask = checkForDriverLoginStatus(false);
                    }
                    // Returning without stopping keeps the task scheduled, so later cycles
                    // re-check the co-driver and eventually reach the primary driver.
                    return;
                }

                // The task is stopped before the primary validation is queued, so no further cycle
                // queues a second one; the returned task is not kept.
                mLoginApplication.stopOfflineCheckTask();
                Logger.get().i(LOG_TAG, String.format(Locale.US, "stopped [%2d]", ++mCycleCount));
                checkForDriverLoginStatus(true);
            }
        }
        else
        {
            // Neither driver is offline, so there is nothing left to watch.
            mLoginApplication.stopOfflineCheckTask();
        }
    }

    // --------------------------------------------------------------
    private void notifyToStartLogoutProcess(boolean bIsPrimaryDriver)
    {
        mLoginApplication.startLogoutProcess(bIsPrimaryDriver);
        // Stores the driver role that mSerializableFeedback reads back when the notification is
        // acknowledged.
        LoginApplication.getInstance().setStartLogoutProcessForDriver(bIsPrimaryDriver);

        Notification n = NotificationFactory.create(Event.SYS_NETWORK_UNAVAILABLE, mSerializableFeedback);
        ApplicationManager.getInstance().sendNotification(n);
    }

    // --------------------------------------------------------------
    private boolean hasDriverExceededCacheLoginTime(boolean isPrimaryDriver)
    {
        // Treats the configured limit as hours: a limit of 10 gives 10 * 3,600,000 = 36,000,000
        // ms.
        long nMaxCacheAuthentication =
                mConfig.getLoginModule().getCachedLoginTimeLimit()
                        * 3600000L;

        DTDateTime dtLogin = mLoginApplication.getDriverSession(isPrimaryDriver).getLoginTime();
        long lActiveTime = new DTTimeSpan(dtLogin).getTime();

        // A strict comparison, so a span exactly equal to the limit does not yet count as
        // exceeded.
        return (lActiveTime > nMaxCacheAuthentication);
    }

    // --------------------------------------------------------------
    private ValidateDriverTask checkForDriverLoginStatus(boolean bIsPrimaryDriver)
    {
        Driver driver =
                mLoginApplication.getDriver(bIsPrimaryDriver);

        ValidateDriverTask task = new ValidateDriverTask(driver);
        PeriodicTaskManager.getInstance().registerTask(task);
        return task;
    }

    // --------------------------------------------------------------
    private void startLogoutProcess(Context context, boolean bIsPrimaryDriver)
    {
        // The offline check is stopped only when the primary driver logs out with no co-driver; if
        // a co-driver remains, it keeps being watched.
        if (bIsPrimaryDriver && !LoginApplication.getInstance().isCoLogin())
        {
            //-------------------------------------------------------
            // No driver remains, so the offline check is no longer needed.
            mLoginApplication.stopOfflineCheckTask();
        }

        Intent intent = new Intent("IDashboardContract.ACTION_LOGOUT");

        // false means they were NOT asked if they wanted to logout or not.
        intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", bIsPrimaryDriver);
        intent.putExtra("ILogoutProcessContract.KEY_SHOW_CONFIRM", false);

        LocalBroadcastManager broadcastManager;
        // A LocalBroadcastManager broadcast is delivered only to receivers registered inside this
        // app process.
        broadcastManager = LocalBroadcastManager.getInstance(context);
        broadcastManager.sendBroadcast(intent);
    }
}
