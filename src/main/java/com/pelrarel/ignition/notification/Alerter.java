/*
 * Alerts the driver about a notification through whichever channels both the notification and this
 * alerter allow. Each alerter has fixed switches for sound, dialog, text to speech and driver
 * message, and resolves pub/sub, context and messaging from the container when it is built.
 * alert() combines the two sets of flags and writes the result back into the notification. When
 * the IgnitionGlobals integration flag is on, alert() only forwards the notification as a bus
 * event and acknowledges it. Otherwise it plays a sound, shows a dialog, speaks, or saves a
 * message. The feedback object given through setNotificationFeedback goes to the dialog view and
 * receives word of any speech that was skipped.
 */
package com.pelrarel.ignition.notification;

import android.content.Context;

import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.NotificationAlertEvent;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.logger.contract.ILog;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.common.sound.TTSSounds;
import com.pelrarel.xrsmainlibs.R;

/**
 * Alerts the driver about a notification in various ways.
 *
 */
public class Alerter
{
  private static final String LOG_TAG = Alerter.class.getSimpleName();

  /**
   * These switches are fixed at construction. alert() ANDs each one with the notification's own
   * flag, so an alerter can turn a channel off but never turn on one the notification did not ask
   * for.
   */
  private final boolean mDialogNeeded;
  private final boolean mIsTtsNeeded;
  private final boolean mDriverMessageNeeded;
  /**
   * Only getSoundId and isSoundAlertNeeded read this value; alert() plays the notification's own
   * sound id instead.
   */
  private final int mSoundId;
  private final IPubSub mPubSub;
  private final Context mApplicationContext;
  private final IMessaging mMessaging;
  private final TTSSounds mTtsSounds;
  /**
   * Stays null until setNotificationFeedback is called. The text-to-speech path checks it for
   * null, but the dialog path passes it to the view as it is.
   */
  private SerializableFeedback mNotificationFeedback;


  /**
   * Constructor
   *
   * @param soundId       sound to play.
   * @param needDialog    true if needs dialog.
   * @param needTts       true if needs text to speech.
   * @param isDriverMessageNeeded true if a driver message is needed.
   */
  Alerter(int soundId, boolean needDialog, boolean needTts, boolean isDriverMessageNeeded)
  {
    mSoundId = soundId;
    mDialogNeeded = needDialog;
    mIsTtsNeeded = needTts;
    mDriverMessageNeeded = isDriverMessageNeeded;

    // The three dependencies are resolved once here and kept for the life of the alerter.
    IPortableIoC container = Container.getInstance();

    mPubSub = container.resolve(IPubSub.class);
    mApplicationContext = container.resolve(Context.class);
    mMessaging = container.resolve(IMessaging.class);

    mTtsSounds = TTSSounds.getInstance();
  }

  /**
   * Method to process the notification's alert.
   *
   * @param notification INotification object
   */
  public void alert(INotification notification)
  {
    // A null notification does nothing and reports no feedback.
    if (notification == null)
    {
      return;
    }

    final ILog logger = Logger.get();

    logger.z(LOG_TAG, "alert(): alert notification");

    // For example, if the notification asks for a dialog but this alerter was built with
    // needDialog false, fIsDialogNeeded is false and no dialog is shown.
    boolean fIsDialogNeeded = notification.isDialogNeeded() && isDialogNeeded();
    boolean fIsTtsNeeded = notification.isTtsNeeded() && isTtsNeeded();
    boolean fIsDriverMessageNeeded = notification.isDriverMessageNeeded() && isDriverMessageNeeded();

    // Passes the combined flags back to the notification, keeping its own sound id and continuous
    // mode.
    notification.config(notification.getSoundId(), fIsTtsNeeded, fIsDialogNeeded, notification.isContinuousMode(), fIsDriverMessageNeeded);

    // In this branch no sound, speech, dialog or saved message is produced; the method returns
    // once the event is posted and acknowledged.
    if (IgnitionGlobals.isMilesAheadIntegrationEnabled())
    {
      // A notification with no feedback object always counts as simple, so it is posted as
      // NotificationAlertEvent even if its type is one of the action types.
      if (isSimpleAlert(notification))
      {
        mPubSub.post(new NotificationAlertEvent(notification));
      }
      else if (isAlertRequiringAction(notification) || isNotificationViolationWarning(notification.getEventType()))
      {
        // Violation warnings whose type the switch below does not list keep these OK/Cancel labels
        // and an empty action string.
        String strOkButton = IgnitionApp.getStringByResId(R.string.btn_ok);
        String strCancelButton = IgnitionApp.getStringByResId(R.string.btn_cancel);
        String strNotificationDetail = notification.getNotificationContent();
        String strNotificationTitle = notification.getNotificationTitle();

        String strAction = "";
        // For example, HOS_CO_DRIVER_IN_PASSENGER_SEAT_NEAR_MAXIMUM keeps the default title and OK
        // label but sets Cancel to null, so only one button is offered.
        switch (notification.getEventType())
        {
          case Event.HOS_LOST_RELAY_CONNECTION_WITH_ON_OFF:
            strAction = "com.dorderix.hos.ui.action.HOS_LOST_RELAY_CONNECTION_WITH_ON_OFF";
            strNotificationDetail = notification.getNotificationContent();
            strNotificationTitle = notification.getNotificationTitle();
            strOkButton = IgnitionApp.getContext().getString(R.string.btn_start_paper_log_mode);
            strCancelButton = IgnitionApp.getContext().getString(R.string.btn_dismiss);
            break;
          case Event.HOS_CO_DRIVER_IN_PASSENGER_SEAT_NEAR_MAXIMUM:
            strAction = "com.dorderix.hos.ui.action.HOS_CO_DRIVER_IN_PASSENGER_SEAT_NEAR_MAXIMUM";
            strNotificationDetail = notification.getNotificationContent();
            strCancelButton = null;
            break;
          case Event.HOS_ASK_WORKTIME_EXTENSION:
            strAction = "com.dorderix.hos.ui.action.HOS_WORK_TIME_EXTENSION";
            strNotificationDetail = notification.getNotificationContent();
            strNotificationTitle = notification.getNotificationTitle();
            strOkButton = notification.getConfirmButtonText();
            strCancelButton = notification.getCancelButtonText();
            break;
        }

        // Remove cancel button if this is a violation
        final String strCancelButtonToSend = isNotificationViolationWarning(notification.getEventType()) ? null : strCancelButton;

        // Post an event to the message channel with corresponding notification text and button labels
        mPubSub.post(new DriverActionRequired(notification.getId(),
                strAction,
                notification.getNotificationPriority(),
                strNotificationTitle,
                strNotificationDetail,
                strOkButton,
                strCancelButtonToSend));
      }

      // This acknowledges OK right after posting, without waiting for the driver. It also does so
      // when neither branch above posted anything.
      if (notification.getNotificationFeedback() != null)
      {
        // Default to OK
        notification.getNotificationFeedback().processFeedback(IFeedbackSink.FT_COM, "IBaseContract.NOTIFICATION_ACK_OK", true, null);
      }

      return;
    }

    // Quickly play the sound, if it is any sound
    if ((notification.getSoundId() > -1) && (notification.isContinuousMode()) && !notification.isTtsNeeded())
    {
      // Plays only when the sound id is zero or higher, continuous mode is on and the notification
      // does not need text to speech. Setting it to -1 fails the > -1 test, so calling alert()
      // again on the same notification does not replay the sound here.
      AppSounds.play(notification.getSoundId(), notification.getNotificationTitle(), IgnitionApp.getContext());
      //Reset the sound to empty, for the Dialog
      notification.setSoundId(-1);
    }

    // The dialog path takes priority. When it runs, the TTS-only and message-only branches below
    // are skipped.
    if (fIsDialogNeeded)
    {
      // If we have a dialog needed & a driver message is desired, then save the message.

      if (StringUtils.isEmpty(notification.getMessageId()) && fIsDriverMessageNeeded && mMessaging.isAppAvailable())
      {
        // The empty message-id check means the message is saved at most once per notification. If
        // createAlertMessage returns null, the id stays empty and a later alert() tries again.
        IMessage dialogMessage = mMessaging.createAlertMessage(notification.getNotificationTitle(), notification.getNotificationContent(), notification.getNotificationPriority());
        if (dialogMessage != null)
        {
          mMessaging.save(dialogMessage);
          notification.setMessageId(dialogMessage.getMessageId());
        }
      }

      // Display the dialog
      logger.v(LOG_TAG, "alert(): Send Dialog [" + notification.getNotificationContent() + "]");

      final AppViewHandler appViewHandler = AppViewHandler.getInstance();

      // check to see if there IS a visible activity.  If NOT, then make this message cause a speak

      if (appViewHandler.getCurrentActivity() == null)
      {
        // With no visible activity, the alert is also spoken, using the TTS text and the
        // configured locale.
        if (notification.isTtsNeeded())
        {
          mTtsSounds.speak(notification.getTtsText(), mApplicationContext.getResources().getConfiguration().locale, notification.getPreRecordSoundName(), notification.getSoundId());
        }
      }

      // This runs before the dialog is posted to the current view.
      if (!IgnitionApp.getInstance().isAppInForeground())
      {
        logger.d(LOG_TAG, "alert(): Bringing the application to the foreground");

        appViewHandler.bringApplicationToFront();
      }

      appViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>()
      {
        @Override
        public void execute(IBaseContract.View view)
        {
          // The view gets the notification together with the feedback object from
          // setNotificationFeedback, which may be null.
          view.checkForSwitchBeforeAlertDialog(notification, mNotificationFeedback);
        }
      });
    }
    else if (fIsTtsNeeded)
    {
      // Speak only when messaging is available and not in continuous mode, otherwise just play the sound
      if (mMessaging.isAppAvailable() && !notification.isContinuousMode())
      {
        // Speech that is already playing is not interrupted and this alert is not queued. The
        // early return also skips saveMessage below, so no driver message is saved either.
        if (mTtsSounds.isSpeaking())
        {
          // If we are already speaking, then we better let the originator know that we did not deliver the message
          if(mNotificationFeedback != null)
          {
            mNotificationFeedback.processFeedback(IFeedbackSink.FT_INF, "IBaseContract.NOTIFICATION_ACK_NO_SPEAK", false, notification);
          }
          return;
        }

        // The vehicle counts as stopped only when neither the vehicle nor the mobile device is in
        // motion. If either one is moving, the in-motion setting applies.
        if (!VehicleApplication.getInstance().isInMotion() && !VehicleApplication.getInstance().isMobileInMotion())
        {
          // The vehicle is stopped: speak only if text to speech is enabled while stopped
          if (mMessaging.getMessageSettings().isNeedTextToSpeechStopped())
          {
            speakTts(notification);
          }
          else
          {
            // If speech is turned off for this state, the sound plays instead, labelled with the
            // notification content.
            AppSounds.play(notification.getSoundId(), notification.getNotificationContent(), IgnitionApp.getContext());
          }
        }
        else
        {
          // The vehicle is in motion: speak only if text to speech is enabled in motion
          if (mMessaging.getMessageSettings().isNeedTextToSpeechInMotion())
          {
            speakTts(notification);
          }
          else
          {
            AppSounds.play(notification.getSoundId(), notification.getNotificationContent(), IgnitionApp.getContext());
          }
        }
      }
      else
      {
        // This plain-sound fallback covers two cases: the messaging app is unavailable, or the
        // notification is in continuous mode.
        AppSounds.play(notification.getSoundId(), notification.getNotificationContent(), IgnitionApp.getContext());
      }

      // The message is saved after the sound or speech has started.
      if (fIsDriverMessageNeeded)
      {
        saveMessage(notification);
      }
    }
    else if (fIsDriverMessageNeeded)
    {
      saveMessage(notification);
    }
  }

  public boolean isSoundAlertNeeded()
  {
    // Only zero means no sound; negative ids such as -1 still return true.
    return (mSoundId != 0);
  }

  public int getSoundId()
  {
    return mSoundId;
  }

  public boolean isDialogNeeded()
  {
    return mDialogNeeded;
  }

  public boolean isTtsNeeded()
  {
    return mIsTtsNeeded;
  }

  public boolean isDriverMessageNeeded()
  {
    return mDriverMessageNeeded;
  }

  /**
   * Must be called before alert() for the dialog and the skipped-speech report to use it.
   */
  public void setNotificationFeedback(SerializableFeedback notificationFeedback)
  {
    mNotificationFeedback = notificationFeedback;
  }

  /**
   * Used to save the notification as an message.
   *
   * @param notification INotification Object
   */
  private void saveMessage(INotification notification)
  {
    // When the messaging app is unavailable, nothing is saved and no error is raised.
    if (mMessaging.isAppAvailable())
    {
      mMessaging.saveAlertMessage(notification);
    }
  }

  /**
   * Used to speak the notification.
   *
   * @param notification INotification Object
   */
  private void speakTts(INotification notification)
  {
    // The notification id is recorded with TTSSounds before any playback starts.
    TTSSounds.getInstance().setCurrentId(notification.getId());

    // Order of choice: a pre-recorded media sound first, then the notification content if the TTS
    // text is empty, otherwise the TTS text.
    if(notification.isMediaPlayer())
    {
      mTtsSounds.playPreRecordSound(notification.getSoundId(), IgnitionApp.getContext().getResources().getConfiguration().locale, notification.getPreRecordSoundName(), "");
    }
    else if (StringUtils.isEmpty(notification.getTtsText()))
    {
      mTtsSounds.speak(notification.getNotificationContent(), IgnitionApp.getContext().getResources().getConfiguration().locale, notification.getPreRecordSoundName(), notification.getSoundId());
    }
    else
    {
      mTtsSounds.speak(notification.getTtsText(), IgnitionApp.getContext().getResources().getConfiguration().locale, notification.getPreRecordSoundName(), notification.getSoundId());
    }
  }

  private boolean isSimpleAlert(INotification notification)
  {
    // A missing feedback object makes any event type simple.
    if (notification.getNotificationFeedback() == null)
    {
      return true;
    }

    // These types count as simple even when the notification has a feedback object.
    switch (notification.getEventType())
    {
      case Event.HOS_D_LOW_DRIVE_TIME:
      case Event.HOS_W_LOW_DUTY_TIME:
      case Event.HOS_D_LOW_DUTY_TIME:
      case Event.HOS_DRIVE_TIME_VIOLATION:
      case Event.HOS_MOTION_DETECTED_NO_ELD_CONNECTION_WARNING:
      case Event.HOS_D_LOW_DRIVE_TIME_60_MIN:
      case Event.HOS_D_LOW_DRIVE_TIME_30_MIN:
      case Event.DVIR_NO_PRE_TRIP:
      case Event.HOS_LOST_RELAY_CONNECTION_WITH_D_SB:
      case Event.HOS_CO_DRIVER_IN_SLEEPER_LIMIT_TO_CANCEL_PASSENGER_SEAT:
      case Event.HOS_INVALID_LOCATION_ENTER_DRIVING:
      case Event.HOS_INVALID_LOCATION_EXIT_DRIVING:
      case Event.HOS_SHORT_HAUL_DRIVE_TIME_EXCEEDED:
      case Event.HOS_SHORT_HAUL_DUTY_TIME_EXCEEDED:
      case Event.HOS_SHORT_HAUL_WEEKLY_TIME_EXCEEDED:
      case Event.HOS_PAPER_LOG_MODE_ALERT:
      case Event.HOS_INCOMPLETE_PAPER_LOG_MODE_ALERT:
      case Event.HOS_KEEP_PAPER_LOGS:
      case Event.HOS_RESUME_USE_OF_ELD:
      case Event.HOS_LOST_RELAY_CONNECTION_EXEMPT:
      case Event.HOS_SHORT_HAUL_CO_DRIVER_DISTANCE_WARNING:
      case Event.HOS_SHORT_HAUL_CO_DRIVER_DISTANCE_EXCEEDED:
      case Event.HOS_YARD_MOVE_TERMINATION:
        return true;

      default:
        break;
    }

    return false;
  }

  private boolean isAlertRequiringAction(INotification notification)
  {
    // This holds the same three types that alert() gives custom actions and button labels.
    switch (notification.getEventType())
    {
      case Event.HOS_LOST_RELAY_CONNECTION_WITH_ON_OFF:
      case Event.HOS_CO_DRIVER_IN_PASSENGER_SEAT_NEAR_MAXIMUM:
      case Event.HOS_ASK_WORKTIME_EXTENSION:
        return true;

      default:
        return false;
    }

  }

  // Returns true if the event type belongs to one of the violation warning types
  private boolean isNotificationViolationWarning(int eventType)
  {
    // Scans every ViolationWarningType on each call and returns false if none matches. alert() may
    // call it twice for one notification.
    final ViolationWarningType[] allViolationWarningTypes = ViolationWarningType.values();
    boolean isViolationWarning = false;
    for(ViolationWarningType violationWarningType : allViolationWarningTypes)
    {
      if(violationWarningType.getNotificationId() == eventType)
      {
        isViolationWarning = true;
        break;
      }
    }
    return isViolationWarning;
  }
}
