package com.pelrarel.ignition.application.vehicle;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.IgnitionService;
import com.pelrarel.xrsmainlibs.R;

/**
 * 'Helper' class used to display device notifications related to linked vehicle-based state changes to the user.
 */
public class VehicleNotificationHelper
{
  private static final String LOG_TAG = VehicleNotificationHelper.class.getSimpleName();

  private static final String ACTION_CANCEL_NOTIFICATION = "action_cancel_notification";

  private static final String CHANNEL_ID = "eld_login_state_notifications";

  private static final IntentFilter mCancelNotificationIntentFilter =
      new IntentFilter(ACTION_CANCEL_NOTIFICATION);

  /**
   * Only registered below Android O, where it cancels the ELD status notification when the
   * auto-cancel alarm fires.
   */
  private static final BroadcastReceiver mCancelNotificationBroadcastReceiver = new BroadcastReceiver()
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      NotificationManager notificationManager = (NotificationManager)context.getSystemService(
          Context.NOTIFICATION_SERVICE);
      try
      {
        notificationManager.cancel(R.id.eld_login_status_notification);
      }
      catch (Exception e)
      {
        Logger.get().d(LOG_TAG, "onReceive(): Error auto-canceling ELD status notification");
      }
    }
  };

  /**
   * Ten seconds, in milliseconds, for both setTimeoutAfter and the fallback alarm.
   */
  private static final long AUTO_CANCEL_TIMEOUT = 10 * 1000;
  /**
   * Resolved once at class load, so the container must already hold a Context before this class is
   * first touched.
   */
  private static final Context mApplicationContext = Container.getInstance().resolve(Context.class);

  /**
   * 'Initializes' this helper instance.
   * Should only be called when linked vehicle state is initialized.
   */
  public static void setup()
  {
    Logger.get().d(LOG_TAG, "setup(): Setting up");

    // The channel must exist before showTransientAlert builds a notification on CHANNEL_ID.
    createNotificationChannel();
    if (shouldHandleAlarmProcessing())
    {
      mApplicationContext.registerReceiver(mCancelNotificationBroadcastReceiver, mCancelNotificationIntentFilter);
    }

    Config config = Config.getInstance();
    if (config != null) {
      // In AOBRD host mode the foreground notification is left as it is here.
      if (!config.getHosModule().isAobrdHostMode()) {
        // Initialize foreground notification as logged out
        String appName = mApplicationContext.getString(R.string.xrs_app_name);
        String description = mApplicationContext.getString(R.string.vehicle_eld_logged_out);
        IgnitionService.updateForegroundNotification(appName, description);
      }
    }
  }

  /**
   * 'Un-does' setup() in order to perform cleanup operations.
   * Should only be called when linked vehicle state is no longer available.
   */
  public static void destroy()
  {
    Logger.get().d(LOG_TAG, "destroy(): Destroying");
    // Unregistering a receiver that was never registered throws, so a destroy without a matching
    // setup is only logged.
    try
    {
      if (shouldHandleAlarmProcessing())
      {
        mApplicationContext.unregisterReceiver(mCancelNotificationBroadcastReceiver);
      }
    }
    catch (Exception e)
    {
      Logger.get().d(LOG_TAG, "destroy(): Error unregistering receiver for auto-canceling ELD"
          + " status notifications");
    }

    // Reset foreground notification
    IgnitionService.resetForegroundNotification();
  }

  /**
   * Updates the foreground 'state' to logged in.
   */
  public static void updateEldLoggedInForegroundStatus()
  {
    String appName = mApplicationContext.getString(R.string.xrs_app_name);
    String description = mApplicationContext.getString(R.string.vehicle_eld_logged_in);
    IgnitionService.updateForegroundNotification(appName, description);
  }

  /**
   * Shows a transient notification indicating that the user is currently logged into their associated ELD and
   * updates the foreground state.
   */
  public static void showEldLoggedInNotification()
  {
    // The foreground status is updated before the transient alert, so it stays after the alert
    // times out.
    updateEldLoggedInForegroundStatus();

    String alertText = mApplicationContext.getString(R.string.vehicle_eld_logged_in);
    showTransientAlert(alertText);
  }

  /**
   * Shows a transient notification indicating that the user is currently logged out of their associated ELD and
   * updates the foreground state.
   */
  public static void showEldLoggedOutNotification()
  {
    String alertText = mApplicationContext.getString(R.string.vehicle_eld_logged_out);

    String appName = mApplicationContext.getString(R.string.xrs_app_name);
    IgnitionService.updateForegroundNotification(appName, alertText);

    showTransientAlert(alertText);
  }

  private static void createNotificationChannel()
  {
    NotificationManager notificationManager = (NotificationManager) mApplicationContext.getSystemService(
        Context.NOTIFICATION_SERVICE);
    // Notification channels exist only from Android O; older versions skip this and rely on the
    // per-notification settings.
    if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      String channelName = mApplicationContext.getString(R.string.vehicle_eld_login_notification_channel_name);
      String channelDescription = mApplicationContext.getString(
          R.string.vehicle_eld_login_notification_channel_description);

      // High importance lets the alert show as a heads-up; the channel is created silent just
      // below.
      NotificationChannel channel = new NotificationChannel(CHANNEL_ID, channelName,
          NotificationManager.IMPORTANCE_HIGH);

      //Set the description
      channel.setDescription(channelDescription);

      // Disable sound.  By passing null as soundUri we disable the sound for this channel.
      channel.setSound(null, null);

      notificationManager.createNotificationChannel(channel);
    }
  }

  /**
   * Each alert reuses the same notification id, so a new one replaces any alert still showing.
   */
  private static void showTransientAlert(String alertText)
  {
    Logger.get().d(LOG_TAG, "showTransientAlert(): Showing transient ELD status notification: " + alertText);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(mApplicationContext, CHANNEL_ID)
        .setSmallIcon(R.drawable.top_logo)
        .setOngoing(false)
        .setOnlyAlertOnce(false)
        .setTimeoutAfter(AUTO_CANCEL_TIMEOUT)
        .setAutoCancel(true)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setContentTitle(alertText);

    NotificationManager nm = (NotificationManager)mApplicationContext.getSystemService(
        Context.NOTIFICATION_SERVICE);

    // Below Android O setTimeoutAfter has no effect, so vibration and cancellation are handled
    // here instead.
    if (shouldHandleAlarmProcessing())
    {
      // Set-up vibrate for older OS versions
      builder.setVibrate(new long[]{500});

      // On older OS versions the notification is auto-cancelled via an AlarmManager.
      AlarmManager alarmManager = (AlarmManager)mApplicationContext.getSystemService(Context.ALARM_SERVICE);
      // The same action and request code 0 match the pending intent from a previous call, which is
      // what lets cancel() remove the earlier alarm.
      Intent intent = new Intent(ACTION_CANCEL_NOTIFICATION);
      try
      {
        // Cancel any previous alarm via the PendingIntent before triggering a new alarm.
        alarmManager.cancel(PendingIntent.getBroadcast(mApplicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));

        // Create a new alarm which will trigger an "ACTION_CANCEL" broadcast that our
        // mCancelNotificationBroadcastReceiver will listen for. When the broadcast is received the matching
        // notification will be cancelled.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + AUTO_CANCEL_TIMEOUT,
            PendingIntent.getBroadcast(mApplicationContext, 0, intent, PendingIntent.FLAG_IMMUTABLE));
      }
      catch (Exception e)
      {
        Logger.get().d(LOG_TAG, "showTransientAlert(): Error setting alarm to auto-cancel ELD status notification");
      }
    }

    // Posted even when setting the alarm failed; on old versions the alert then stays until the
    // user dismisses it.
    nm.notify(R.id.eld_login_status_notification, builder.build());
  }

  /**
   * Returns true if the current OS version requires this application to handle setting up and processing
   * of any AlarmManager and BroadcastReceivers.
   *
   * @return true if the current OS version requires this application to handle setting up and processing
   * of any AlarmManager and BroadcastReceivers.
   */
  private static boolean shouldHandleAlarmProcessing() {
    // Running anything below Android O requires the use of an alarm - so if we're running on
    // a version of O or beyond no alarm is needed.
    return Build.VERSION.SDK_INT < Build.VERSION_CODES.O;
  }
} // end of class.
