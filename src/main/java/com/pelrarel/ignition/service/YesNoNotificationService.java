package com.pelrarel.ignition.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.xrsmainlibs.R;

/**
 * This service is used to show a notification through Android notification
 * framework for when change status is pending we could show On duty option as a
 * notification.
 */
public class YesNoNotificationService extends Service
{
    // ====================================================================================
    // CONSTANTS
    // ====================================================================================

    // Logging
    private static final String LOG_TAG = YesNoNotificationService.class.getSimpleName();
    /**
     * The prefix keeps the extra keys unique, for example "YesNoNotificationService.KEY_TITLE".
     */
    private static final String CLASS = YesNoNotificationService.class.getSimpleName() + ".";
    public static final String KEY_CONTENT = CLASS + "KEY_CONTENT";
    public static final String KEY_TITLE = CLASS + "KEY_TITLE";
    public static final String KEY_YES_ACTION = CLASS + "KEY_YES_ACTION";
    public static final String KEY_NO_ACTION = CLASS + "KEY_NO_ACTION";
    public static final String KEY_UI_INTENT = CLASS + "KEY_UI_INTENT";

    // Default Android O notification channel
    private static final String CHANNEL_ID = "com.pelrarel.ignition.service.YesNoNotificationService.";

    // Notification Action
    private static final String ACTION_YES = "com.pelrarel.ignition.service.YesNoNotificationService.ACTION_YES";
    private static final String ACTION_NO = "com.pelrarel.ignition.service.YesNoNotificationService.ACTION_NO";

    // The id to post notification against
    private static final int NOTIFICATION_ID = R.id.yes_no_notification;

    // ====================================================================================
    // VARIABLES
    // ====================================================================================

    // Update the flag value when app times out, and handle callbacks during timeout
    private boolean isTimedOut = false;

    // The application context
    private Context mApplicationContext;

    // The notification manager for Android
    private NotificationManager mNotificationManager;

    /**
     * Registered in onCreate and unregistered in onDestroy; handles taps on the YES and NO
     * buttons.
     */
    private final BroadcastReceiver mActionBroadcastReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();


                // The notification is removed before the reply is broadcast; the service itself
                // keeps running.
                if (ACTION_YES.equals(action)) {
                    stopNotification();

                    // Broadcast YES response
                    if (StringUtils.hasContent(mYesClickedAction))
                    {
                        Logger.get().d(LOG_TAG, "onReceive(): broadcasting YES action");
                        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent(mYesClickedAction));
                    }
                } else if (ACTION_NO.equals(action)) {
                    stopNotification();

                    if (StringUtils.hasContent(mNoClickedAction))
                    {
                        Logger.get().d(LOG_TAG, "onReceive(): broadcasting NO action");
                        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent(mNoClickedAction));
                    }
                }
            }
        }
    };

    private String mTitle = null;
    private String mContent = null;
    private String mYesClickedAction = null;
    private String mNoClickedAction = null;
    private PendingIntent mUiIntent = null;

    // ====================================================================================
    // SERVICE LIFECYCLE
    // ====================================================================================

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // The application context is used so the receiver registration outlives no single
        // activity.
        mApplicationContext = Container.getInstance().resolve(Context.class);
        mNotificationManager = (NotificationManager) mApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        createNotificationChannel();

        IntentFilter intentFilter = new IntentFilter(ACTION_YES);
        intentFilter.addAction(ACTION_NO);

        // NOT_EXPORTED means only broadcasts from this app reach the receiver; the button intents
        // set the package to match.
        mApplicationContext.registerReceiver(mActionBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // Show notification
        String contentTitle = mApplicationContext.getString(com.pelrarel.xrsmainlibs.R.string.hos_prompt_driver_change_status_title);
        String contentText = mApplicationContext.getString(R.string.hos_prompt_driver_switch_to_on_duty);

        // A default prompt is shown at once so the service is in the foreground before
        // onStartCommand runs.
        showNotification(contentTitle, contentText);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int retValue = super.onStartCommand(intent, flags, startId);

        if (intent != null) {
            mTitle = intent.getStringExtra(KEY_TITLE);
            mContent = intent.getStringExtra(KEY_CONTENT);
            mYesClickedAction = intent.getStringExtra(KEY_YES_ACTION);
            mNoClickedAction = intent.getStringExtra(KEY_NO_ACTION);
            // This untyped getParcelableExtra is deprecated from API 33, but it still works.
            mUiIntent = (PendingIntent) intent.getParcelableExtra(KEY_UI_INTENT);
        } else {
            // A null intent means the system restarted the service without the prompt values, so
            // the service stops instead of posting an empty prompt.
            stopSelf();
            return START_NOT_STICKY;
        }

        // Reposts under the same ID, replacing the default prompt shown in onCreate.
        showNotification(mTitle, mContent);

        return retValue;
    }

    @Override
    public void onDestroy()
    {
        // Handle callback for timeout/NO action after stopping service
        if (isTimedOut)
        {
            handleTimeoutResponse();
        }

        // Cleanup
        try
        {
            stopNotification();
            stopSelf();
            mApplicationContext.unregisterReceiver(mActionBroadcastReceiver);
        } catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "onDestroy(): Exception", e);
        }

        super.onDestroy();
    }

    // ====================================================================================
    // HELPERS
    // ====================================================================================

    /**
     * Create default Android 8.0+ notification channel
     */
    private void createNotificationChannel()
    {
        if (mNotificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // High importance allows the YES and NO prompt to show as a heads-up.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, mApplicationContext.getString(R.string.yes_no_notification_channel_name), NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(mApplicationContext.getString(R.string.yes_no_notification_channel_description));
            channel.setSound(null, null);
            mNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts a notification in the notification bar at top of screen
     */
    private void showNotification(String contentTitle, String contentText)
    {
        Logger.get().d(LOG_TAG, String.format("showNotification(): showing notification title=%1$s, content=%2$s",
                contentTitle != null ? contentTitle : "null", contentText != null ? contentText : "null"));

        Notification notification = buildNotification(contentTitle, contentText);
        // startForeground is called each time, so every update keeps the service in the
        // foreground.
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Return the standard notification
     *
     * @return notification
     */
    private Notification buildNotification(String contentTitle, String contentText)
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplicationContext, CHANNEL_ID)
                .setSmallIcon(R.drawable.top_logo)
                .setOngoing(false)
                .setOnlyAlertOnce(false)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);

        // Set title if provided
        if (StringUtils.hasContent(contentTitle))
        {
            builder.setContentTitle(contentTitle);
        }
        // Set text content if provided
        if (StringUtils.hasContent(contentText))
        {
            builder.setContentText(contentText);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(contentText));
        }

        // Set click action if provided
        if (mUiIntent != null)
        {
            builder.setContentIntent(mUiIntent);
        }

        // Set YES / NO actions
        builder.addAction(R.drawable.icon_success, mApplicationContext.getString(R.string.btn_yes), createYesIntent());
        builder.addAction(R.drawable.icon_error, mApplicationContext.getString(R.string.btn_no), createNoIntent());

        return builder.build();
    }

    /**
     * Return YES pending intent
     *
     * @return Pending intent
     */
    private PendingIntent createYesIntent()
    {
        Intent yesIntent = new Intent();
        yesIntent.setAction(ACTION_YES);
        yesIntent.setPackage(mApplicationContext.getPackageName());

        // Request code 0 is reused; the YES and NO intents differ in action, so the system keeps
        // two separate PendingIntents.
        return PendingIntent.getBroadcast(mApplicationContext, 0, yesIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Return NO pending intent
     *
     * @return Pending intent
     */
    private PendingIntent createNoIntent()
    {
        Intent noIntent = new Intent();
        noIntent.setAction(ACTION_NO);
        noIntent.setPackage(mApplicationContext.getPackageName());

        return PendingIntent.getBroadcast(mApplicationContext, 0, noIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Remove the notification and take the service out of the foreground
     */
    private void stopNotification()
    {
        stopForeground(true);
    }

    /**
     * Called when the foreground service times out; marks the timeout and stops the service.
     *
     * @param startId the start id
     * @param fgsType the event type
     */
    @Override
    public void onTimeout(int startId, int fgsType)
    {
        Logger.get().d(LOG_TAG, "Service onTimeout callback triggered, stopping service");
        // onDestroy reads this flag to send the NO action.
        isTimedOut = true;
        this.stopSelf();
    }

    /**
     * Handle callbacks for 'needed' scenarios after service has timed out and stopped itself
     */
    private void handleTimeoutResponse()
    {

        // If timed out, trigger secondary NO action
        if (!isTimedOut)
        {
            return;
        }

        if (StringUtils.hasContent(mNoClickedAction))
        {
            Logger.get().d(LOG_TAG, "Timeout occurred: executing default NO action");
            LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent(mNoClickedAction));
        }
    }
}
