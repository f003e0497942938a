package com.pelrarel.ignition.service;

import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

/**
 * Android service that keeps the application running in the foreground with an ongoing
 * notification and holds a partial wake lock while it is alive.
 */
public class IgnitionService extends Service
{
    // ====================================================================================
    // CONSTANTS
    // ====================================================================================

    // Log tag
    private static final String LOG_TAG = IgnitionService.class.getSimpleName();

    // Class name of the IgnitionActivity
    public static final String IGNITION_CLASS = "com.pelrarel.ignition.view.IgnitionActivity";

    // Default Android O notification channel
    private static final String CHANNEL_ID = "default";

    // Name and description of the default notification channel
    private static final String CHANNEL_NAME = "Fleet Companion";
    private static final String CHANNEL_DESCRIPTION = "Fleet Companion";


    /**
     * Set from onCreate so the notification intent can find the package before getIgnitionPackage
     * needs it.
     */
    static void setIgnitionPackage(String ignitionPackage)
    {
        IgnitionService.sIgnitionPackage = ignitionPackage;
    }

    /**
     * Return the application's package
     */
    public static String getIgnitionPackage()
    {
        // Falls back to the application context when the service has not been created yet.
        if (IgnitionService.sIgnitionPackage == null)
        {
            IgnitionService.sIgnitionPackage = IgnitionApp.getContext().getPackageName();
        }

        return IgnitionService.sIgnitionPackage;
    }

    // ====================================================================================
    // VARIABLES
    // ====================================================================================

    // The id to post notification against.
    private static final int APP_NOTIFICATION = R.id.app_notification;

    // Application Package
    private static String sIgnitionPackage = null;

    private PowerManager.WakeLock mWakeLock;

    // ====================================================================================
    // LIFECYCLE METHODS
    // ====================================================================================

    /**
     * Determines if we should support foreground service restrictions.
     *
     * @return - true iff API >= 31 (Android S); false otherwise
     */
    protected boolean supportForegroundRestrictions()
    {
        // Android 12 (S) and later can refuse startForeground with
        // ForegroundServiceStartNotAllowedException.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public void onCreate()
    {
        // The ID is printed as four or more hex digits, for example 0x7F0A.
        Logger.get().v(LOG_TAG, String.format(Locale.US, "onCreate(): begin, notification ID: 0x%1$04X", APP_NOTIFICATION));

        super.onCreate();

        IgnitionService.setIgnitionPackage(this.getPackageName());

        // Create the notification channel for Android O
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only on API 26 and up; on older versions the channel ID passed to the
        // builder is ignored.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Android O
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription(CHANNEL_DESCRIPTION);
            // A null sound keeps the ongoing notification silent on this channel.
            channel.setSound(null, null);
            notificationManager.createNotificationChannel(channel);
        }

        // Place the service in the foreground with the default notification.
        Notification notification = buildNotification(getString(R.string.xrs_app_default_foreground_notification), "");
        // Must run during onCreate so the service is in the foreground soon after being started as
        // a foreground service.
        initializeForeground(notification);

        // Acquired after the foreground attempt, so the lock is taken even when that attempt
        // called stopSelf.
        acquireWakeLock(true);

        Logger.get().v(LOG_TAG, "onCreate(): end");
    }

    /**
     * Tries to initialize this app in the foreground. Shuts this down if that init fails.
     *
     * @param notification - notification to display while the app runs in the foreground
     */
    void initializeForeground(Notification notification)
    {
        if (supportForegroundRestrictions())
        {
            // call the status bar notification if we can
            boolean becameForeground = tryBecomeForeground(notification);
            // When the start is refused the service stops itself rather than running in the
            // background.
            if (!becameForeground)
            {
                stopSelf();
            }
        }
        else
        {
            // call the status bar notification
            doStartForeground(notification);
        }
    }

    /**
     * Tries to become a foreground service, returning true if successful and false otherwise.
     *
     * @param notification - notification to display while the app runs in the foreground
     *
     * @return - true if became foreground successfully; false otherwise
     */
    boolean tryBecomeForeground(Notification notification)
    {
        try
        {
            doStartForeground(notification);
            return true;
        }
        catch (ForegroundServiceStartNotAllowedException ex)
        {
            // Starting a foreground service may be refused on Android 12+.
            Logger.get().e(LOG_TAG, String.format(Locale.US, "onCreate(): Service Start Not Allowed - %1$s", ex.getMessage()));
            return false;
        }
    }

    /**
     * calls startForeground
     *
     * @param notification - notification to display while the app runs in the foreground
     */
    @SuppressWarnings("SameParameterValue")
    void doStartForeground(Notification notification)
    {
        startForeground(APP_NOTIFICATION, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        Logger.get().v(LOG_TAG, "onStartCommand(): received onStartCommand");

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        Logger.get().i(LOG_TAG, "onDestroy(): begin");

        // Releases the lock and clears the field, so a later acquire creates a fresh lock.
        acquireWakeLock(false);
        stopNotification();
        stopSelf();

        Logger.get().i(LOG_TAG, "onDestroy(): end");

        super.onDestroy();
    }

    /**
     * Resets the foreground notification to the default text.
     */
    public static void resetForegroundNotification()
    {
        // Static, so it can be called without a reference to the running service.
        updateForegroundNotification(IgnitionApp.getStringByResId(R.string.xrs_app_default_foreground_notification), "");
    }

    // ====================================================================================
    // HELPERS
    // ====================================================================================

    /**
     * Posts the foreground notification in the notification bar at top of screen
     */
    public static void updateForegroundNotification(String contentTitle, String contentText)
    {
        // Reposting under the same ID as startForeground replaces the foreground notification text
        // in place.
        final Notification notification = buildNotification(contentTitle, contentText);
        ((NotificationManager) Container.getInstance().resolve(Context.class).getSystemService(Context.NOTIFICATION_SERVICE))
               .notify(APP_NOTIFICATION, notification);
    }


    private static Notification buildNotification(String contentTitle, String contentText)
    {
        // Create the intent to return to the Ignition screen
        Intent launchIgnition = new Intent(Intent.ACTION_MAIN);
        // CLEAR_TOP brings back an existing IgnitionActivity rather than stacking a new copy.
        launchIgnition.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        launchIgnition.setComponent(new ComponentName(getIgnitionPackage(), IgnitionService.IGNITION_CLASS));
        launchIgnition.addCategory(Intent.CATEGORY_LAUNCHER);

        final Context context = Container.getInstance().resolve(Context.class);
        // Request code 0 and the same intent give back the same PendingIntent on each rebuild;
        // FLAG_IMMUTABLE is required on API 31 and up.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, launchIgnition, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.top_logo).setOnlyAlertOnce(true).setOngoing(true)
                .setAutoCancel(false).setContentIntent(contentIntent)
                .setContentText(contentText).setContentTitle(contentTitle);

        return builder.build();
    }

    /**
     * Acquire a wake lock to prevent the CPU from going to sleep, so that any activities
     * which need to run on the backend are not interrupted.
     *
     * @param acquire whether we are to acquire a keep alive wake lock or release it
     */
    private void acquireWakeLock(boolean acquire)
    {
        // Created lazily; after a release the field is null, so each acquire cycle gets a new
        // lock.
        if (mWakeLock == null)
        {
            PowerManager powerMgr = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerMgr != null)
            {
                mWakeLock = powerMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOG_TAG);
            }
        }

        if (acquire)
        {
            // Hold the wake lock for at most 7 days
            mWakeLock.acquire(7 * 24 * 60 * 60 * 1000L);

            Logger.get().v(LOG_TAG, "acquire wake lock.");
        }
        else
        {
            // Checked first because release on an unheld lock throws, for example after the
            // timeout expired.
            if (mWakeLock.isHeld())
            {
                mWakeLock.release();
                Logger.get().v(LOG_TAG, "release wake lock.");
            }

            mWakeLock = null;
        }
    }

    /**
     * Remove notification from the notification bar (applies to Ignition service only)
     */
    private void stopNotification()
    {
        // true also removes the notification, not just the foreground state.
        stopForeground(true);
    }

    /**
     * Called when the foreground service times out; stops the service.
     *
     * @param startId the start id
     * @param fgsType the event type
     */
    @Override
    public void onTimeout(int startId, int fgsType)
    {
        Logger.get().d(LOG_TAG, "IgnitionService onTimeout callback triggered, stopping service");
        // Stopping within the callback keeps the system from treating the timeout as an error.
        this.stopSelf();
    }
}
