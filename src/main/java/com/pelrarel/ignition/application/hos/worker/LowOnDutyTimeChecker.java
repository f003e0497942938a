/*
 * Turns the latest hours-of-service results of the logged-in driver, and of a logged-in co-driver,
 * into notifications on each periodic run: low time warnings, repeating violation alerts, a big
 * day prompt, short haul notices that switch to a fallback rule, and a split sleeper berth pairing
 * warning. execute stores the remaining times in fields and then calls each check, so every check
 * in a run reads the same values. Each warning kind has a FeedbackInformation entry in
 * mWarningMessageMap. The checks read its EventSendResult to decide whether to send, and the
 * feedback callbacks update it when a notification is acknowledged or could not be shown.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.content.Context;
import android.os.Handler;

import com.dorderix.busevents.contract.application.DriverStatusChanged;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.HOSViolations;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.notification.CheckWarningType;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.EventSendResult;
import com.pelrarel.ignition.notification.FeedbackInformation;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Scheduled through ITask with the interval set in the constructor; execute is the per-run entry
 * point and the only caller of the private check methods apart from the feedback callbacks and the
 * driver-changed subscriber.
 */
public class LowOnDutyTimeChecker extends ITask
{
   private static final String LOG_TAG = "LowOnDutyTimeChecker";

   /**
    * Threshold for the co-driver passenger seat check: an alert is raised once the stored limit is
    * 1 or less, so a missing limit (stored as 0) also qualifies.
    */
   public static final int DUTY_TIME_OFFSET = 1;
   /**
    * Seconds (30 minutes): the big day prompt is offered only while effective short on-duty time
    * left is above 0 and at most this value.
    */
   private static final int INFORM_DRIVER_TO_ACTIVATE_BIG_DAY_TIME = 1800;//30 Min
   private static final int BIG_DAY_WARNING = 60;
   /**
    * 3 * 3600 = 10800; starting value of mCoDriverPassengerSeatLeft, kept until execute first
    * reads co-driver results.
    */
   private static final int MAXIMUM_PASSENGER_SEAT_OFF_DUTY = 3 * 3600; // 3 hours
   private static final int MINIMUM_TIME_TO_VIOLATION = 1;
   /**
    * 5 * 1000 = 5000, handed to setInterval in the constructor.
    */
   private static final int INTERVAL = 5 * 1000;
   /**
    * Seconds measured from the first alert of an ongoing violation; alerts sent more than this
    * long after it get -1 as the first config argument instead of 0.
    */
   private static final int VIOLATION_SOUNDS_PLAY_TIME_LIMIT = 30;
   /**
    * Seconds (30 minutes): the split pairing warning is re-armed above this remaining time and
    * sent at or below it.
    */
   private static final int SPLIT_OFF_SB_PAIRING_WARNING_TIME = 30 * 60;

   private final IDriverLogManager mDriverLogManager;
   private final ApplicationManager mApplicationManager;
   private final IDriverLogUtils mDriverLogUtils;
   private final Context mApplicationContext;
   private final LoginApplication mLoginApplication;
   private final HOSApplication mHosApplication;
   private final ApplicationsRuntimeData mApplicationsRuntimeData;
   /**
    * Shared state of every warning kind, keyed by CheckWarningType; filled by
    * initWarningMessageMap, read by the check methods and written by the feedback classes, which
    * look entries up again at callback time.
    */
   private final Map<CheckWarningType, FeedbackInformation> mWarningMessageMap = new HashMap<CheckWarningType, FeedbackInformation>();

   /**
    * Replaced at the start of each qualifying execute run; showActiveBigDayDialog and the low
    * drive time check read it, so they are valid only after execute has set it.
    */
   private HOSRulesResults mHosRulesResults;
   /**
    * True for Canadian or US federal rules; then the low time dialogs and the split pairing check
    * are skipped, while violation, big day and short haul checks still run.
    */
   private boolean mUsingLowTimeHandler;
   /**
    * Captured once in the constructor and not refreshed, so duty status is always read from the
    * log present at construction.
    */
   private IDriverLog mDriverLog;
   private DTDateTime mDriveTimeViolationsEventSendTime;
   private DTDateTime mOffDutyTimeViolationsEventSendTime;
   private String mDriverId;
   private DTDateTime mOnDutyTimeViolationsEventSendTime;
   /**
    * Set from the co-driver's violation limit each run; 0 when no limit is reported.
    */
   private int mCoDriverPassengerSeatLeft = MAXIMUM_PASSENGER_SEAT_OFF_DUTY;
   /**
    * Minute values below are whole minutes from DTUtils.getTruncatedMinutes, recomputed each
    * execute run.
    */
   private int mWeeklyOnDutyTimeLeftInMinutes;
   private int mOnDutyTimeLeftInMinutes;
   private int mDriveTimeLeftToViolationInMinutes;

   /**
    * Warning windows in minutes, read once from the HOS module of the driver id known at
    * construction; the first is expected above the second, since the window tests treat the gap
    * between them as the repeat zone.
    */
   private final int mFirstWarningMinutes;
   private final int mSecondWarningMinutes;

   /**
    * Subscriber object kept so cleanup can unsubscribe the same instance.
    */
   private IEvent<DriverStatusChanged> mDriverChanged;
   private IPubSub mPubSub;
   private final Handler mMainThreadHandler;

   /**
    * Feedback for the big day prompt: a not-displayed acknowledgement keeps the notification for
    * re-sending, and an OK applies the work time extension when it was chosen manually.
    */
   private final SerializableFeedback mWorkTimeExtensionEventFeedBack = new SerializableFeedback()
   {
      private static final long serialVersionUID = 1;
      // Returns 1 only when the response is not a BaseActivity; every other path returns 0. Any
      // acknowledgement type other than the two handled leaves the entry at Sending, which stops
      // checkWorkTimeExtensionEvent from retrying until startDetectWorkTimeExtension or a map
      // rebuild.
      public int processFeedback(int requestCode, String notificationAckType, boolean isManual, Object response)
      {
         Logger.get().v(LOG_TAG, "mWorkTimeExtensionEventFeedBack.processFeedback(): " + notificationAckType);

         FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.WORK_TIME_EXTENSION_QUERY);
         if (feedbackInformation != null)
         {
            // The response is stored as the Notification so createNotification can hand the same
            // object back when the prompt is retried.
            if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentButNotDisplayed);
               feedbackInformation.setNotification((Notification)response);
            }
            else if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_OK"))
            {
               // SentSuccessfully stops further big day prompts until startDetectWorkTimeExtension
               // re-arms the entry.
               feedbackInformation.setEventSendResult(EventSendResult.SentSuccessfully);
               feedbackInformation.setNotification(null);

               //MI-Integration use case: Do NOT apply Driver driving Big Day time
               if (isManual && !IgnitionGlobals.isMilesAheadIntegrationEnabled())
               {

                  // The cast below throws for a non-activity response, which the catch turns into
                  // a return value of 1 before any driver log entry is made.
                  try
                  {

                     // A null response casts without error and is filtered by the null test that
                     // follows.
                     BaseActivity activity = (BaseActivity)response; //This is needed to avoid inappropriate dashboard screen launches.
                     //if there was already a 'big day' applied, don't do it again.
                     if (activity != null && !mHosApplication.hasExceededBigDayOnDutyTime())
                     {

                        // Skipped when hasExceededBigDayOnDutyTime already reports a big day, so
                        // one acknowledgement cannot add a second extension entry.
                        Logger.get().v(LOG_TAG, "mWorkTimeExtensionEventFeedBack.processFeedback(): " +
                              "creating WTX_BIG_DAY work time extension driver log entry");

                        // The extension entry is stamped with the current time converted to local
                        // time.
                        DTDateTime currentTime = DTUtils.toLocal(DTDateTime.now());
                        // Recalculation is requested right after the entry is written so the next
                        // run's results include the extension.
                        mDriverLogUtils.createWorkTimeExtensionDriverLogEntry(mDriverLogManager.getDriverLog(), null, 1,
                              0, (short)1, "", (byte)0, (short)0, currentTime);

                        // Just pick up our driver log change here and do the rules recalcs right here/now.
                        HOSProcessor.getInstance().recalculateHosAsap();

                        // With the trip app enabled and a delay started, the method returns before
                        // opening the dashboard screen; the log entry and recalculation have
                        // already happened.
                        if (Config.getInstance().getSettingModule().isTripAppEnabled()
                              && TripApplication.getInstance().isDelayStarted())
                        {
                           return 0;
                        }

                        // The dashboard is looked up through the application manager and started
                        // from the acknowledging activity only when it is registered.
                        final DashboardApplication dashboardApplication = (DashboardApplication)mApplicationManager.getApplicationById(ApplicationID.APP_ID_DASHBOARD);
                        if (null != dashboardApplication)
                        {
                           dashboardApplication.startScreen(activity);
                        }
                     }
                  }
                  catch (ClassCastException e)
                  {
                     return 1;
                  }

               }
            }
         }
         return 0;
      }
   };

   /**
    * Resolves collaborators, reads the warning windows, sets the run interval and seeds the
    * warning map before any run can happen.
    */
   public LowOnDutyTimeChecker()
   {
      super();
      final IPortableIoC portableIoC = Container.getInstance();
      mDriverLogManager = portableIoC.resolve(IDriverLogManager.class);
      mDriverLogUtils = portableIoC.resolve(IDriverLogUtils.class);
      mApplicationContext = portableIoC.resolve(Context.class);
      mLoginApplication = LoginApplication.getInstance();
      mHosApplication = HOSApplication.getInstance();
      mApplicationManager = ApplicationManager.getInstance();
      mApplicationsRuntimeData = ApplicationsRuntimeData.getInstance();
      mDriverLog = mDriverLogManager.getDriverLog();

      // With no driver log the id is empty, and that empty id is what the HOS module lookup below
      // receives.
      mDriverId = (mDriverLog != null) ? mDriverLog.getDriverId() : "";

      final HOSModule module = Config.getInstance().getHosModule(mDriverId);
      mFirstWarningMinutes = module.getFirstNotificationWindow();
      mSecondWarningMinutes = module.getSecondNotificationWindow();
      // Must follow the window reads only for readability; nothing in execute depends on the order
      // within the constructor.
      setInterval(INTERVAL);

      // Seeds one FeedbackInformation per warning kind, so the map lookups in the checks find
      // entries from the first run.
      initWarningMessageMap();
      // The subscriber delegates to processDriverChangedEvent, which runs in the subscription's
      // background mode.
      mDriverChanged = new IEvent<DriverStatusChanged>()
      {
         public void onEvent(DriverStatusChanged driverStatusChangedEvent)
         {
            processDriverChangedEvent(driverStatusChangedEvent);
         }
      };
      mPubSub = portableIoC.resolve(IPubSub.class);
      mMainThreadHandler = portableIoC.resolve(MainHandler.class);
      // Subscription is posted to the main thread handler rather than made inline; cleanup posts
      // its unsubscribe to the same handler, so queued posts run subscribe before unsubscribe.
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            mPubSub.subscribe(mDriverChanged, Mode.Background);
         }
      });
   }

   /**
    * Replaces every entry with a new FeedbackInformation, dropping stored statuses, send times and
    * kept notifications; called at construction and on driver action 16.
    */
   private void initWarningMessageMap()
   {
      mWarningMessageMap.put(CheckWarningType.LOW_DRIVE_TIME_DAILY, new FeedbackInformation());
      mWarningMessageMap.put(CheckWarningType.LOW_DUTY_TIME_DAILY, new FeedbackInformation());
      mWarningMessageMap.put(CheckWarningType.LOW_DUTY_TIME_WEEKLY, new FeedbackInformation());
      mWarningMessageMap.put(CheckWarningType.SHORT_HAUL_DRIVE_TIME_EXCEEDED, new FeedbackInformation());
      mWarningMessageMap.put(CheckWarningType.SHORT_HAUL_DUTY_TIME_EXCEEDED, new FeedbackInformation());
      mWarningMessageMap.put(CheckWarningType.SHORT_HAUL_WEEKLY_TIME_EXCEEDED, new FeedbackInformation());
      mWarningMessageMap.put(CheckWarningType.WORK_TIME_EXTENSION_QUERY, new FeedbackInformation());
      mWarningMessageMap.put(CheckWarningType.SPLIT_OFF_SB_PAIRING_WARNING, new FeedbackInformation());
   }

   @Override
   public String toString()
   {
      return super.toString() + ": LowOnDutyTimeChecker";
   }

   /**
    * One run: skips ELD-exempt drivers, refreshes remaining-time fields from the last HOS results,
    * then runs the checks in a fixed order; in break status it only resets the driving and on-duty
    * violation trackers.
    */
   @Override
   public void execute()
   {
      // ELD exempt drivers are not checked
      Driver driver = mLoginApplication.getDriver();

      // An ELD-exempt driver ends the run before any field or state is touched.
      if (driver != null && driver.isEldExempt())
      {
         return;
      }

      // Without a driver log the status is taken as 0.
      int driverDutyStatus = mDriverLog != null ? mDriverLog.getCurrentDutyStatus() : 0;

      mHosRulesResults = mLoginApplication.getDriverSession().getLastHOSResults();
      // Checks run while the driver is in a work status, or while a co-driver is on break even if
      // the driver is not working; they need results to exist.
      if (mHosRulesResults != null && (DutyStatus.isWork(driverDutyStatus) || isCoDriverInOffDuty()))
      {
         mUsingLowTimeHandler = mHosRulesResults.getHosRules().isCanadianRule() || mHosRulesResults.getHosRules().isUsFederalRule();
         // Example: 3659 seconds of drive time left truncates to a whole minute count, which the
         // minute-based window tests below compare against.
         mDriveTimeLeftToViolationInMinutes = DTUtils.getTruncatedMinutes(mHosRulesResults.getDriveSecondsLeftToViolation());
         mOnDutyTimeLeftInMinutes = DTUtils.getTruncatedMinutes(mHosRulesResults.getEffectiveShortOnDutySecondsLeft());
         mWeeklyOnDutyTimeLeftInMinutes = DTUtils.getTruncatedMinutes(mHosRulesResults.getTotalLongOnDutySecondsLeft());
         // Daily on-duty minutes are capped by weekly minutes, e.g. 300 daily and 45 weekly give
         // 45, so daily warnings and violation checks react to whichever limit is closer.
         mOnDutyTimeLeftInMinutes = Math.min(mOnDutyTimeLeftInMinutes, mWeeklyOnDutyTimeLeftInMinutes);

         // Violation alerts run for every rule family; only the low time dialogs depend on
         // mUsingLowTimeHandler.
         this.checkDriveTimeViolationsEvent();
         this.checkOnDutyTimeViolationsEvent();

         if (!mUsingLowTimeHandler)
         {
            this.checkLowDriveTimeDailyEvent();

            // Duty time warnings are skipped once drive time is used up, since the violation
            // checks above already alert in that case.
            if (mDriveTimeLeftToViolationInMinutes > 0)
            {
               this.checkLowDutyTimeDailyEvent();
               this.checkLowDutyTimeWeeklyEvent();
            }
         }

         // Runs after the low time checks so it can see whether one of their warnings is still in
         // Sending.
         this.checkWorkTimeExtensionEvent();
         // The driver pass uses isDriver true; the co-driver pass below uses false with the
         // co-driver's own results.
         this.checkShortHaulLimitsToSwitchRule(true, mHosRulesResults);

         if (mLoginApplication.isCoLogin())
         {
            // Co-driver checks need that driver's own last results; without them the passenger
            // seat value keeps its previous value.
            HOSRulesResults hosRulesResults = mLoginApplication.getCoDriverSession().getLastHOSResults();
            if (hosRulesResults != null)
            {
               this.checkShortHaulLimitsToSwitchRule(false, hosRulesResults);

               HOSViolations coDriverViolations = hosRulesResults.getViolations();
               // A missing violations object or limit stores 0, which is at or below
               // DUTY_TIME_OFFSET and so qualifies for the passenger seat alert.
               if (coDriverViolations != null && coDriverViolations.getViolationLimit(18) != null)
               {
                  mCoDriverPassengerSeatLeft = coDriverViolations.getViolationLimit(18);
               }
               else
               {
                  mCoDriverPassengerSeatLeft = 0;
               }

               this.checkPassengerSeatTimeViolationsEvent();

            }
         }

         if (!mUsingLowTimeHandler)
         {
            // Uses the driver object read at the top of the run, which may be null; the check
            // returns early in that case.
            checkSplitOffSbPairingEvent(driver, mHosRulesResults);
         }
      }
      else if (DutyStatus.isBreak(driverDutyStatus))
      {
         // A break status resets both trackers, so the next driving or on-duty violation is
         // treated as the first of a new run.
         this.resetDriveTimeViolationsEventCheck();
         this.resetOnDutyTimeViolationsEventCheck();
      }
   }

   /**
    * True only when a co-driver is logged in and that co-driver's log reports a break status; a
    * missing co-driver log counts as status 0.
    */
   private boolean isCoDriverInOffDuty()
   {
      if (mLoginApplication.isCoLogin() == false)
      {
         return false;
      }

      IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
      int driverDutyStatus = coDriverLog != null ? coDriverLog.getCurrentDutyStatus() : 0;
      return DutyStatus.isBreak(driverDutyStatus);
   }

   // Plays the violation sound while the logged-in co-driver is off duty
   // and has no passenger seat time left.
   private void checkPassengerSeatTimeViolationsEvent()
   {

      // Leaving off duty clears the send time and marks the next passenger seat violation as the
      // first one.
      if (!mHosApplication.isCurrentCoDriverDutyStatusOffDuty())
      {
         mOffDutyTimeViolationsEventSendTime = null;
         mApplicationsRuntimeData.setFirstOffDutyViolation(true);
         return;
      }

      // Alerts are raised only while the dashboard reports its violation UI mode.
      if (DashboardApplication.isCurrentUiModeViolation())
      {
         if (mCoDriverPassengerSeatLeft <= DUTY_TIME_OFFSET)
         {
            DTDateTime now = DTDateTime.now();
            Notification notification = NotificationFactory.create(Event.HOS_OFF_DUTY_TIME_VIOLATION, null);

            // Repeat alert: the gap is measured from the first alert of this run, e.g. 5 seconds
            // after it gives 0, 35 seconds after it gives -1.
            if (mOffDutyTimeViolationsEventSendTime != null)
            {
               long numberOfSeconds = now.getDiffInSeconds(mOffDutyTimeViolationsEventSendTime);
               notification.config(numberOfSeconds > VIOLATION_SOUNDS_PLAY_TIME_LIMIT ? -1 : 0, false, false, true, false);
            }
            else
            {
               // First alert of a run records its time; if runtime data says this is not the first
               // off duty violation, config with 0 is applied, otherwise the notification is sent
               // as created and the flag is cleared.
               mOffDutyTimeViolationsEventSendTime = now;

               if (!mApplicationsRuntimeData.isFirstOffDutyViolation())
               {
                  notification.config(0, false, false, true, false);
               }
               else
               {
                  mApplicationsRuntimeData.setFirstOffDutyViolation(false);
               }

            }

            mApplicationManager.sendNotification(notification);
         }
      }
   }

   /**
    * Decides whether to offer the big day prompt; it is not offered while another low time warning
    * is still being shown, and only while its own entry is NotSent or SentButNotDisplayed.
    */
   private void checkWorkTimeExtensionEvent()
   {

      FeedbackInformation feedbackInformationWTX = mWarningMessageMap.get(CheckWarningType.WORK_TIME_EXTENSION_QUERY);
      if (null == feedbackInformationWTX)
      {
         return;
      }
      //retrieve and check feedback result
      EventSendResult isWTXQuerySent = feedbackInformationWTX.getEventSendResult();

      //retrieve execution status of low drive time/on duty time/weekly duty time events...
      FeedbackInformation feedbackInformationLowDrive = mWarningMessageMap.get(CheckWarningType.LOW_DRIVE_TIME_DAILY);
      FeedbackInformation feedbackInformationLowOnDutyDaily = mWarningMessageMap.get(CheckWarningType.LOW_DUTY_TIME_DAILY);
      FeedbackInformation feedbackInformationLowOnDutyWeekly = mWarningMessageMap.get(CheckWarningType.LOW_DUTY_TIME_WEEKLY);

      // Under Canadian or US federal rules the low time entries are not consulted, since those
      // checks do not run there.
      if (!mUsingLowTimeHandler)
      {
         if ((feedbackInformationLowDrive != null && feedbackInformationLowDrive.getEventSendResult() == EventSendResult.Sending)
               || ((feedbackInformationLowOnDutyDaily != null) && (feedbackInformationLowOnDutyDaily.getEventSendResult() == EventSendResult.Sending))
               || ((feedbackInformationLowOnDutyWeekly != null) && (feedbackInformationLowOnDutyWeekly.getEventSendResult() == EventSendResult.Sending)))
         {
            // a low time warning is being shown at the moment
            return;
         }
      }


      //PROCEED further only if WTX event was NOT sent
      //OR (Sent AND Not Displayed)
      boolean tryToSend = isWTXQuerySent.equals(EventSendResult.NotSent)
            || isWTXQuerySent.equals(EventSendResult.SentButNotDisplayed);
      // The tryToSend test reads isWTXQuerySent without a null check, so the entry must always
      // hold a status.
      if (tryToSend && mHosApplication != null)
      {

         // Result 0 leads to the prompt checks, 1 marks the prompt as done without showing it, and
         // any other value leaves the entry unchanged so the next run asks again.
         int extensionsAvailable = mHosApplication.workTimeExtensionsAvailable(10);

         if (extensionsAvailable == 0)
         {
            HOSRulesResults rulesResults = mLoginApplication.getDriverSession().getLastHOSResults();
            // Prompt only within the 30 minute window and when the current results do not already
            // calculate a big day.
            if (this.isAvailableToInformDriverToActiveBigDay() && rulesResults != null && !rulesResults.isBigDayToCalculate())
            {
               showActiveBigDayDialog(feedbackInformationWTX);
               Logger.get().i(LOG_TAG, "checkWorkTimeExtensionEvent(): Okay to apply big day.");
            }
         }
         else if (extensionsAvailable == 1)
         {
            // Setting SentSuccessfully here keeps later runs from asking again until the entry is
            // re-armed.
            feedbackInformationWTX.setEventSendResult(EventSendResult.SentSuccessfully);
            Logger.get().i(LOG_TAG, "checkWorkTimeExtensionEvent(): Work time extension is not configured.");
         }
      }
   } // end of work time extension dialog.

   /**
    * Re-arms the big day prompt by putting its entry back to NotSent; the next execute run may
    * then offer it again.
    */
   public void startDetectWorkTimeExtension()
   {
      FeedbackInformation feedbackInformationWTX = mWarningMessageMap.get(CheckWarningType.WORK_TIME_EXTENSION_QUERY);
      if (null != feedbackInformationWTX)
      {
         feedbackInformationWTX.setEventSendResult(EventSendResult.NotSent);
      }
   }

   /**
    * Example: 1200 seconds left gives true, 0 or 1801 gives false; no results gives false.
    */
   private boolean isAvailableToInformDriverToActiveBigDay()
   {
      HOSRulesResults rulesResults = mLoginApplication.getDriverSession().getLastHOSResults();
      if (rulesResults != null)
      {
         // Reads the session's last results again rather than the field, so it works even before
         // execute has set the field.
         int onDutyTimeLeftInSeconds = rulesResults.getEffectiveShortOnDutySecondsLeft();
         return (onDutyTimeLeftInSeconds > 0 && onDutyTimeLeftInSeconds <= INFORM_DRIVER_TO_ACTIVATE_BIG_DAY_TIME);
      }

      return false;
   }

   /**
    * Builds and sends the yes/no big day prompt and marks the entry Sending; feedback then moves
    * it on.
    */
   private void showActiveBigDayDialog(final FeedbackInformation feedbackInformation)
   {

      // then display a yes/no dialogue
      String title = mApplicationContext.getString(R.string.hos_list_option_big_day_title);

      // Example: calculation at 14:00 with 25 minutes left gives 14:25 local, shown as the time
      // on-duty is exhausted; the minutes are the daily value capped by weekly.
      DTDateTime exhaustedTime = DTUtils.toLocal(mHosRulesResults.getCalculationDateTime().
            getDateOffsetByMinutes(mOnDutyTimeLeftInMinutes));

      //Retrieve the correct big day hours based on the current rule...
      IHosRule rule = mHosApplication.getDriverHosRule();
      // With no driver rule the limit shown defaults to 16 hours.
      int bigDayLimit = rule != null ? rule.getTotalBigDayHours() : 16;

      String message = mApplicationContext.getString(R.string.hos_list_option_big_day_text, exhaustedTime.toUniversalString(), bigDayLimit);
      Driver driver = mLoginApplication.getDriver();

      // Drivers whose duty tours cannot be validated get a message without the exhaustion time.
      if (null != driver && driver.unableToValidateDutyToursForBigDay())
      {
         message = mApplicationContext.getString(R.string.hos_list_option_big_day_message, bigDayLimit);
      }

      // createNotification returns the kept notification instead when the previous prompt was sent
      // but not displayed.
      Notification notification = createNotification(CheckWarningType.WORK_TIME_EXTENSION_QUERY, 1048849, title, message, mWorkTimeExtensionEventFeedBack);
      notification.setConfirmButtonText(IgnitionApp.getStringByResId(R.string.btn_yes));
      notification.setCancelButtonText(IgnitionApp.getStringByResId(R.string.btn_no));
      // The countdown is the minutes left in seconds, e.g. 25 minutes gives 1500.
      notification.setNotificationCountDownTime(mOnDutyTimeLeftInMinutes * 60);
      notification.setTimeoutFeedbackResult(false);
      mApplicationManager.sendNotification(notification);
      // Sending blocks further prompts until the feedback reports an outcome.
      feedbackInformation.setEventSendResult(EventSendResult.Sending);

   }

   /**
    * Sends the low drive time warning at each of two windows, each one or two minutes wide; with
    * first 60 and second 30, drive time of 59 or 60 sends the first and 29 or 30 sends the second.
    */
   @SuppressWarnings({"unchecked"})
   private void checkLowDriveTimeDailyEvent()
   {
      final String title = mApplicationContext.getString(R.string.notification_daily_low_drive_time_title);
      String content = mApplicationContext.getString(R.string.notification_daily_low_drive_time_content);

      FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.LOW_DRIVE_TIME_DAILY);
      if (feedbackInformation == null)
      {
         return;
      }

      // Between the windows (31 to 58 in that example) the entry is forced back to NotSent on
      // every run, even if still Sending, so the second warning can follow an acknowledged first
      // one.
      if (mDriveTimeLeftToViolationInMinutes > mSecondWarningMinutes && mDriveTimeLeftToViolationInMinutes < (mFirstWarningMinutes - 1))  // allow dialog to repeat
      {
         feedbackInformation.setEventSendResult(EventSendResult.NotSent);
      }

      // A pending warning is not sent again while it is still in Sending.
      EventSendResult eventSendResult = feedbackInformation.getEventSendResult();
      if (eventSendResult.equals(EventSendResult.Sending))
      {
         return;
      }

      if (eventSendResult.equals(EventSendResult.NotSent) || eventSendResult.equals(EventSendResult.SentButNotDisplayed))
      {
         SerializableFeedback notificationFeedback;
         Notification notification;
         // Default code, used only by the deferral branch below.
         int code = 1048577;

         // First window: the drive minutes are formatted into the content string.
         if ((mDriveTimeLeftToViolationInMinutes >= (mFirstWarningMinutes - 1) && mDriveTimeLeftToViolationInMinutes <= mFirstWarningMinutes)) // first drive time warn.
         {
            content = String.format(content, mDriveTimeLeftToViolationInMinutes);
            code = 1052928;
         } // Second drive time warning.
         else if (mDriveTimeLeftToViolationInMinutes >= (mSecondWarningMinutes - 1) && mDriveTimeLeftToViolationInMinutes <= mSecondWarningMinutes)
         {
            // Second window: content comes from getBreakTypeMessage for the current extend drive
            // condition.
            content = getBreakTypeMessage(mHosRulesResults);
            code = 1052944;
         } // Canadian deferral day two: mandatory off duty reminder.
         else if (mDriveTimeLeftToViolationInMinutes < (mSecondWarningMinutes - 1)
               && Config.getInstance().getHosModule(mDriverId).getPromptOnDutyOnLogin()
               && mHosRulesResults.getExtendDriveCondition() == 6)
         {
            // Below the second window, only when prompting is configured and the extend drive
            // condition is 6, a deferral message with the minutes left is sent.
            content = mApplicationContext.getString(R.string.notification_hos_can_deferral_day_2_mandatory_offduty,
                  mHosRulesResults.getHosRules().getSmallResetSeconds() / 3600, mDriveTimeLeftToViolationInMinutes);
         }
         else
         {
            // Outside every window nothing is sent and the status stays as it was.
            return;
         }

         notificationFeedback = new LowDriveTimeDailyEventFeedback();
         notification = createNotification(CheckWarningType.LOW_DRIVE_TIME_DAILY, code, title, content, notificationFeedback);
         mApplicationManager.sendNotification(notification);

         //set status as SENT
         feedbackInformation.setEventSendResult(EventSendResult.Sending);
      }
      else if (!eventSendResult.equals(EventSendResult.SentSuccessfully) && mDriveTimeLeftToViolationInMinutes > 60)
      {
         // Reached only for a status that is none of NotSent, SentButNotDisplayed, Sending or
         // SentSuccessfully; with more than 60 drive minutes left both this entry and the weekly
         // entry are re-armed.
         feedbackInformation.setEventSendResult(EventSendResult.NotSent);

         FeedbackInformation feedbackInformationWeekly = mWarningMessageMap.get(CheckWarningType.LOW_DUTY_TIME_WEEKLY);
         if (feedbackInformationWeekly != null)
         {
            feedbackInformationWeekly.setEventSendResult(EventSendResult.NotSent);
         }
      }
   }

   /**
    * Maps the results' extend drive condition to a localized break message; null results return
    * null and an unknown condition returns an empty string.
    */
   public static String getBreakTypeMessage(HOSRulesResults rulesResults)
   {
      int driveSecondsLeftToViolation;
      String message = null;

      if (rulesResults == null)
      {
         return message;
      }
      // Static, so the Context is resolved from the container rather than taken from an instance.
      Context context = Container.getInstance().resolve(Context.class);

      int extendDriveCondition = rulesResults.getExtendDriveCondition();

      switch (extendDriveCondition)
      {
         case 0: // rest break
            // Minutes as a float, e.g. 1800 seconds gives 30.0.
            float breakTime = rulesResults.getHosRules().getMinBreakPeriodSeconds() / 60.0f;
            message = context.getString(R.string.notification_hos_rest_break_required, breakTime);
            break;
         case 1: // small reset
            // Integer division happens before the float assignment, e.g. 34200 seconds gives 9,
            // not 9.5.
            breakTime = rulesResults.getHosRules().getSmallResetSeconds() / 3600;
            message = context.getString(R.string.notification_hos_small_reset_required, (int) breakTime);
            break;
         case 2: // big reset
            // Effective big reset seconds are converted to whole hours the same way, e.g. 122400
            // gives 34.
            driveSecondsLeftToViolation = rulesResults.getEffectiveRuleBigResetSeconds();
            breakTime = driveSecondsLeftToViolation / 3600;
            message = context.getString(R.string.notification_hos_big_reset_required, (int) breakTime);
            break;
         case 3: // Canadian daily restart
            driveSecondsLeftToViolation = rulesResults.getHosRules().getCanadianMinDailyOffDutySeconds();
            breakTime = driveSecondsLeftToViolation / 3600;
            message = context.getString(R.string.notification_hos_can_daily_restart_required, (int) breakTime);
            break;
         case 4: // Canadian big break
            driveSecondsLeftToViolation = rulesResults.getHosRules().getCanadianMinReqConsecBreakTimeSeconds();
            breakTime = driveSecondsLeftToViolation / 3600;
            message = context.getString(R.string.notification_hos_can_big_break_required, (int) breakTime);
            break;
         case 5: // Canadian cycle 2 break
            breakTime = rulesResults.getHosRules().getCanadianMinExtraCumulOffDutySeconds() / 3600;
            message = context.getString(R.string.notification_hos_can_cycle2_break_required, (int) breakTime);
            break;
         case 6: // Canadian deferral day two: mandatory off duty
            // For this case the variable holds truncated minutes of drive time, not seconds; the
            // message takes the small reset hours and those minutes.
            driveSecondsLeftToViolation = DTUtils.getTruncatedMinutes(rulesResults.getDriveSecondsLeftToViolation());

            message = context.getString(R.string.notification_hos_can_deferral_day_2_mandatory_offduty,
                  rulesResults.getHosRules().getSmallResetSeconds() / 3600, driveSecondsLeftToViolation);
            break;
         default:
            message = "";
            break;
      }
      return message;
   }

   /**
    * Example with windows 60 and 30: 61 minutes gives 0, 45 gives 1, 30 or less, including
    * negatives, gives 2.
    */
   public int getDriveTimeWarningLevel(int durationMinutes)
   {
      if (durationMinutes > mFirstWarningMinutes)
      {
         return 0;
      }
      else if (durationMinutes > mSecondWarningMinutes)
      {
         return 1;
      }

      return 2;
   }

   /**
    * Weekly counterpart of the daily duty check, using weekly on-duty minutes and a fixed
    * notification code.
    */
   private void checkLowDutyTimeWeeklyEvent()
   {
      FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.LOW_DUTY_TIME_WEEKLY);
      if (feedbackInformation == null)
      {
         return;
      }

      // between the two warning windows, allow the warning to repeat
      if (mSecondWarningMinutes < mWeeklyOnDutyTimeLeftInMinutes && mWeeklyOnDutyTimeLeftInMinutes < (mFirstWarningMinutes - 1))
      {
         // Forced back to NotSent even if Sending, so the warning can be shown again in the second
         // window.
         feedbackInformation.setEventSendResult(EventSendResult.NotSent);
      }

      EventSendResult eventSendResult = feedbackInformation.getEventSendResult();
      if (eventSendResult.equals(EventSendResult.Sending))
      {
         return;
      }

      if (eventSendResult.equals(EventSendResult.NotSent) || eventSendResult.equals(EventSendResult.SentButNotDisplayed))
      {
         // Returns unless the minutes fall in one of the two windows, e.g. with 60 and 30 only 59,
         // 60, 29 or 30 pass.
         if (((mWeeklyOnDutyTimeLeftInMinutes < mFirstWarningMinutes - 1) || (mWeeklyOnDutyTimeLeftInMinutes > (mFirstWarningMinutes)))
               && ((mWeeklyOnDutyTimeLeftInMinutes < mSecondWarningMinutes - 1) || (mWeeklyOnDutyTimeLeftInMinutes > mSecondWarningMinutes)))
         {
            return;
         }

         final String title = mApplicationContext.getString(R.string.notification_weekly_low_duty_time_title);
         // The weekly minutes are formatted into the content.
         final String content = mApplicationContext.getString(R.string.notification_weekly_low_duty_time_content, mWeeklyOnDutyTimeLeftInMinutes);

         LowDutyTimeWeeklyEventFeedback notificationFeedback = new LowDutyTimeWeeklyEventFeedback();

         Notification notification = createNotification(CheckWarningType.LOW_DUTY_TIME_WEEKLY,
               1048592, title, content, notificationFeedback);
         notification.setNotificationFeedback(notificationFeedback);

         mApplicationManager.sendNotification(notification);
         // Sending holds until the weekly feedback reports an outcome or the gap between windows
         // re-arms it.
         feedbackInformation.setEventSendResult(EventSendResult.Sending);
      }
   }

   /**
    * Daily duty warning; its minutes are the daily value capped by weekly, so a short weekly limit
    * can trigger this warning as well as the weekly one.
    */
   private void checkLowDutyTimeDailyEvent()
   {
      FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.LOW_DUTY_TIME_DAILY);
      if (feedbackInformation == null)
      {
         return;
      }

      // Same gap-between-windows re-arm as the drive and weekly checks.
      if (mSecondWarningMinutes < mOnDutyTimeLeftInMinutes && mOnDutyTimeLeftInMinutes < (mFirstWarningMinutes - 1))
      {
         // between the two warning windows, allow the warning to repeat
         feedbackInformation.setEventSendResult(EventSendResult.NotSent);
      }

      EventSendResult eventSendResult = feedbackInformation.getEventSendResult();
      if (eventSendResult.equals(EventSendResult.Sending))
      {
         return;
      }

      if (eventSendResult.equals(EventSendResult.NotSent) || eventSendResult.equals(EventSendResult.SentButNotDisplayed))
      {
         // The nested tests return unless the minutes lie in the first window or the second
         // window.
         if ((mOnDutyTimeLeftInMinutes < mFirstWarningMinutes - 1) || (mOnDutyTimeLeftInMinutes > (mFirstWarningMinutes)))
         {
            if ((mOnDutyTimeLeftInMinutes < (mSecondWarningMinutes - 1)) || (mOnDutyTimeLeftInMinutes > (mSecondWarningMinutes)))
            {
               return;
            }
         }

         final String title = mApplicationContext.getString(R.string.notification_daily_low_duty_time_title);
         final String content = mApplicationContext.getString(R.string.notification_daily_low_duty_time_content, mOnDutyTimeLeftInMinutes);

         final LowDutyTimeDailyEventFeedback notificationFeedback = new LowDutyTimeDailyEventFeedback();
         final Notification notification = createNotification(CheckWarningType.LOW_DUTY_TIME_DAILY,
               1048593, title, content, notificationFeedback);

         mApplicationManager.sendNotification(notification);
         feedbackInformation.setEventSendResult(EventSendResult.Sending);
      }
   }

   /**
    * Clears the drive violation send time and marks the next drive violation as the first.
    */
   private void resetDriveTimeViolationsEventCheck()
   {
      mDriveTimeViolationsEventSendTime = null;
      mApplicationsRuntimeData.setFirstDrivingViolation(true);
   }

   /**
    * While driving and in violation UI mode, raises a drive time violation alert on each run once
    * drive or on-duty minutes reach 0 or below; leaving drive status resets its tracker.
    */
   private void checkDriveTimeViolationsEvent()
   {
      if (!mHosApplication.isCurrentDutyStatusDrive())
      {
         mDriveTimeViolationsEventSendTime = null;
         mApplicationsRuntimeData.setFirstDrivingViolation(true);
         return;
      }

      if (DashboardApplication.isCurrentUiModeViolation())
      {

         // Either limit being used up counts, so on-duty exhaustion while driving also raises the
         // drive time alert.
         if (mDriveTimeLeftToViolationInMinutes <= 0 || mOnDutyTimeLeftInMinutes <= 0)
         {
            final DTDateTime now = DTDateTime.now();
            final Notification notification = NotificationFactory.create(Event.HOS_DRIVE_TIME_VIOLATION, null);

            // Repeat alert: config gets -1 once more than 30 seconds have passed since the first
            // alert of this run, else 0.
            if (mDriveTimeViolationsEventSendTime != null)
            {
               long numberOfSeconds = now.getDiffInSeconds(mDriveTimeViolationsEventSendTime);
               notification.config(numberOfSeconds > VIOLATION_SOUNDS_PLAY_TIME_LIMIT ? -1 : 0, false, false, true, false);
            }
            else
            {
               // First alert of a run records its time; config with 0 is applied only when runtime
               // data says this is not the first driving violation, otherwise the flag is cleared.
               mDriveTimeViolationsEventSendTime = now;

               if (!mApplicationsRuntimeData.isFirstDrivingViolation())
               {
                  notification.config(0, false, false, true, false);
               }
               else
               {
                  mApplicationsRuntimeData.setFirstDrivingViolation(false);
               }
            }
            mApplicationManager.sendNotification(notification);
         }
      }
   }

   /**
    * Clears the on-duty violation send time and marks the next on-duty violation as the first.
    */
   private void resetOnDutyTimeViolationsEventCheck()
   {
      mOnDutyTimeViolationsEventSendTime = null;
      mApplicationsRuntimeData.setFirstOnDutyViolation(true);
   }

   /**
    * On-duty counterpart of the drive violation check, sending the on-duty violation event under
    * the same conditions and 30 second rule.
    */
   private void checkOnDutyTimeViolationsEvent()
   {
      if (!mHosApplication.isCurrentDutyStatusOnDuty())
      {
         mOnDutyTimeViolationsEventSendTime = null;
         mApplicationsRuntimeData.setFirstOnDutyViolation(true);
         return;
      }

      if (DashboardApplication.isCurrentUiModeViolation())
      {
         // Drive time exhaustion while on duty also raises the on-duty alert.
         if (mOnDutyTimeLeftInMinutes <= 0 || mDriveTimeLeftToViolationInMinutes <= 0)
         {
            final DTDateTime now = DTDateTime.now();
            final Notification notification = NotificationFactory.create(Event.HOS_ON_DUTY_TIME_VIOLATION, null);

            if (mOnDutyTimeViolationsEventSendTime != null)
            {
               long numberOfSeconds = now.getDiffInSeconds(mOnDutyTimeViolationsEventSendTime);
               notification.config(numberOfSeconds > VIOLATION_SOUNDS_PLAY_TIME_LIMIT ? -1 : 0, false, false, true, false);
            }
            else
            {
               mOnDutyTimeViolationsEventSendTime = now;

               if (!mApplicationsRuntimeData.isFirstOnDutyViolation())
               {
                  notification.config(0, false, false, true, false);
               }
               else
               {
                  mApplicationsRuntimeData.setFirstOnDutyViolation(false);
               }
            }
            Logger.get().v(LOG_TAG, "checkOnDutyTimeViolationsEvent(): isDialogNeeded: " + notification.isDialogNeeded());
            mApplicationManager.sendNotification(notification);
         }
      }
   }

   /**
    * For short haul rules only: re-arms each limit entry while its time is positive, then handles
    * at most one exhausted limit per call, in the order drive, short on-duty, weekly; the driver
    * and co-driver passes share the same three entries.
    */
   private void checkShortHaulLimitsToSwitchRule(boolean isDriver, HOSRulesResults rulesResults)
   {
      if (rulesResults.getHosRules().isShortHaulRule())
      {
         DTDateTime currentTime = rulesResults.getCalculationDateTime();
         // Drive seconds left here come from getDriveSecondsLeft, while the switch time below uses
         // getDriveSecondsLeftToViolation.
         int driveLeft = rulesResults.getDriveSecondsLeft();
         int shortOnDutyTimeLeft = rulesResults.getEffectiveShortOnDutySecondsLeft();
         int weeklyOnDutyTimeLeft = rulesResults.getTotalLongOnDutySecondsLeft();

         FeedbackInformation feedbackInformationDrive = mWarningMessageMap.get(CheckWarningType.SHORT_HAUL_DRIVE_TIME_EXCEEDED);
         FeedbackInformation feedbackInformationShortOnDuty = mWarningMessageMap.get(CheckWarningType.SHORT_HAUL_DUTY_TIME_EXCEEDED);
         FeedbackInformation feedbackInformationWeeklyOnDuty = mWarningMessageMap.get(CheckWarningType.SHORT_HAUL_WEEKLY_TIME_EXCEEDED);

         // Any positive remaining time clears both status and send time, so the notice can fire
         // again after the limit is next exhausted.
         if (driveLeft > 0 && feedbackInformationDrive != null)
         {
            feedbackInformationDrive.setEventSendResult(EventSendResult.NotSent);
            feedbackInformationDrive.setEventSendTime(null);
         }

         if (shortOnDutyTimeLeft > 0 && feedbackInformationShortOnDuty != null)
         {
            feedbackInformationShortOnDuty.setEventSendResult(EventSendResult.NotSent);
            feedbackInformationShortOnDuty.setEventSendTime(null);
         }

         if (weeklyOnDutyTimeLeft > 0 && feedbackInformationWeeklyOnDuty != null)
         {
            feedbackInformationWeeklyOnDuty.setEventSendResult(EventSendResult.NotSent);
            feedbackInformationWeeklyOnDuty.setEventSendTime(null);
         }

         final AvlData lastAvlData = IgnitionGlobals.getValidatedAvl();
         // The drive branch needs a connected OBC and a validated AVL speed above 0; with the
         // vehicle stopped, exhausted drive time falls through to the next branch.
         final boolean obcActive = VehicleApplication.getLinkedObc().isConnected() && lastAvlData != null && lastAvlData.getGreaterSpeed() > 0;
         if (driveLeft <= 0 && obcActive && feedbackInformationDrive != null)
         {
            DTDateTime now = DTDateTime.now();
            EventSendResult eventSendResult = feedbackInformationDrive.getEventSendResult();

            // A notice goes out only when no send time is recorded; after sending, the status
            // stays as is and the recorded time alone blocks repeats until feedback clears it.
            if ((eventSendResult.equals(EventSendResult.NotSent) ||
                  eventSendResult.equals(EventSendResult.SentButNotDisplayed)) &&
                  feedbackInformationDrive.getEventSendTime() == null)
            {
               String switchToRuleName = "";


               if (mHosApplication != null)
               {
                  // The fallback rule is switched only for NotSent, so re-sending an undisplayed
                  // notice does not switch again and its rule name stays empty.
                  if (eventSendResult.equals(EventSendResult.NotSent))
                  {
                     // Example: calculation at 10:00 with 900 seconds to violation switches at
                     // 10:15; with no calculation time the switch is at now.
                     DTDateTime switchTime = (currentTime == null) ? now : currentTime.getDateOffsetBySeconds(rulesResults.getDriveSecondsLeftToViolation());
                     switchToRuleName = mHosApplication.switchToFallbackRule(isDriver, switchTime).getRuleName();
                  }
               }

               String title = mApplicationContext.getString(R.string.notification_short_haul_time_exceed_title);
               String message = mApplicationContext.getString(R.string.notification_short_haul_drive_time_exceeded_content, switchToRuleName);

               // The same value is the notification code and the tag this feedback compares
               // against, so the two must match.
               ShortHaulTimeEventFeedback notificationFeedback = new ShortHaulTimeEventFeedback(android.R.bool.config_showDefaultHome);
               Notification notification = createNotification(CheckWarningType.SHORT_HAUL_DRIVE_TIME_EXCEEDED,
                     android.R.bool.config_showDefaultHome, title, message, notificationFeedback);
               mApplicationManager.sendNotification(notification);

               // Recording the send time blocks repeats; a not-displayed acknowledgement clears it
               // again.
               feedbackInformationDrive.setEventSendTime(now);
            }

         }
         else if (shortOnDutyTimeLeft <= 0 && feedbackInformationShortOnDuty != null)
         {
            // Short on-duty branch: same send rules as the drive branch, but without the vehicle
            // motion test.
            DTDateTime now = DTDateTime.now();
            EventSendResult eventSendResult = feedbackInformationShortOnDuty.getEventSendResult();

            if ((eventSendResult.equals(EventSendResult.NotSent) ||
                  eventSendResult.equals(EventSendResult.SentButNotDisplayed)) &&
                  feedbackInformationShortOnDuty.getEventSendTime() == null)
            {
               String switchToRuleName = "";


               if (mHosApplication != null)
               {
                  if (eventSendResult.equals(EventSendResult.NotSent))
                  {
                     // The switch time is also based on drive seconds to violation in this branch.
                     DTDateTime switchTime = (currentTime == null) ? now : currentTime.getDateOffsetBySeconds(rulesResults.getDriveSecondsLeftToViolation());
                     switchToRuleName = mHosApplication.switchToFallbackRule(isDriver, switchTime).getRuleName();
                  }
               }

               String title = mApplicationContext.getString(R.string.notification_short_haul_time_exceed_title);
               String message = mApplicationContext.getString(R.string.notification_short_haul_duty_time_exceeded_content, switchToRuleName);

               ShortHaulTimeEventFeedback notificationFeedback = new ShortHaulTimeEventFeedback(android.R.bool.config_perDisplayFocusEnabled);
               Notification notification = createNotification(CheckWarningType.SHORT_HAUL_DUTY_TIME_EXCEEDED,
                     android.R.bool.config_perDisplayFocusEnabled, title, message, notificationFeedback);
               mApplicationManager.sendNotification(notification);

               feedbackInformationShortOnDuty.setEventSendTime(now);
            }
         }
         else if (weeklyOnDutyTimeLeft <= 0 && feedbackInformationWeeklyOnDuty != null)
         {
            // Weekly branch: reached only when neither of the earlier branches was taken on this
            // call.
            DTDateTime now = DTDateTime.now();
            EventSendResult eventSendResult = feedbackInformationWeeklyOnDuty.getEventSendResult();

            if ((eventSendResult.equals(EventSendResult.NotSent) ||
                  eventSendResult.equals(EventSendResult.SentButNotDisplayed)) &&
                  feedbackInformationWeeklyOnDuty.getEventSendTime() == null)
            {
               String switchToRuleName = "";

               if (mHosApplication != null)
               {
                  if (eventSendResult.equals(EventSendResult.NotSent))
                  {
                     DTDateTime switchTime = (currentTime == null) ? now : currentTime.getDateOffsetBySeconds(rulesResults.getDriveSecondsLeftToViolation());
                     switchToRuleName = mHosApplication.switchToFallbackRule(isDriver, switchTime).getRuleName();
                  }
               }

               String title = mApplicationContext.getString(R.string.notification_short_haul_time_exceed_title);
               String message = mApplicationContext.getString(R.string.notification_short_haul_weekly_time_exceeded_content, switchToRuleName);

               // The feedback tag and the notification code are the same value, as in the other
               // two branches.
               ShortHaulTimeEventFeedback notificationFeedback = new ShortHaulTimeEventFeedback(android.R.bool.config_assistantOnTopOfDream);
               Notification notification = createNotification(CheckWarningType.SHORT_HAUL_WEEKLY_TIME_EXCEEDED,
                     android.R.bool.config_assistantOnTopOfDream, title, message, notificationFeedback);
               mApplicationManager.sendNotification(notification);
               feedbackInformationWeeklyOnDuty.setEventSendTime(now);
            }
         }
      }
   }

   /**
    * Warns once short on-duty time, computed without split berth, drops to 30 minutes or less,
    * showing the local clock time it runs out; needs a driver who will pair sleeper berth and a
    * rule that excludes the break from short on-duty.
    */
   private void checkSplitOffSbPairingEvent(Driver driver, HOSRulesResults rulesResults)
   {
      final FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.SPLIT_OFF_SB_PAIRING_WARNING);
      if (feedbackInformation == null || driver == null)
      {
         return;
      }

      final IHosRule rule = rulesResults.getHosRules();
      if (!driver.getSBWillPair() || !rule.isSbExcludeBreakFromShortOnDuty())
      {
         return;
      }

      int shortOnDutyTimeLeft = rulesResults.getEffectiveShortOnDutySecondsLeftNoSplitBerth();
      // Above the window the entry is re-armed: status NotSent and no send time.
      if (shortOnDutyTimeLeft > SPLIT_OFF_SB_PAIRING_WARNING_TIME)
      {
         feedbackInformation.setEventSendResult(EventSendResult.NotSent);
         feedbackInformation.setEventSendTime(null);
      }

      final EventSendResult eventSendResult = feedbackInformation.getEventSendResult();
      if (eventSendResult.equals(EventSendResult.Sending))
      {
         return;
      }

      // Sends only within 0 to 1800 seconds, while armed, and with no send time recorded.
      if (shortOnDutyTimeLeft >= 0 && shortOnDutyTimeLeft <= SPLIT_OFF_SB_PAIRING_WARNING_TIME
            && (eventSendResult.equals(EventSendResult.NotSent) || eventSendResult.equals(EventSendResult.SentButNotDisplayed))
            && feedbackInformation.getEventSendTime() == null)
      {

         DTDateTime now = DTDateTime.now();
         DTDateTime currentTime = rulesResults.getCalculationDateTime();
         // The remaining seconds are reduced by the span between now and the calculation time
         // (none when that time is null), e.g. 1500 left with a 120 second span shows now plus
         // 1380 seconds.
         shortOnDutyTimeLeft -= currentTime != null ? (int) (new DTTimeSpan(now, currentTime).getTotalSeconds()) : 0;

         DTDateTime times = DTUtils.toLocal(now.getDateOffsetBySeconds(shortOnDutyTimeLeft));
         // The run-out time is shown in 12-hour form with seconds.
         Object time = times.toString("hh:mm:ss ap");
         String title = mApplicationContext.getString(R.string.notification_split_off_sb_pairing_title);
         String message = mApplicationContext.getString(R.string.notification_split_off_sb_pairing_content, time);

         Logger.get().i(LOG_TAG, "checkSplitOffSbPairingEvent(): " + message);

         SplitOffSbPairingEventFeedback notificationFeedback = new SplitOffSbPairingEventFeedback();
         Notification notification = createNotification(CheckWarningType.SPLIT_OFF_SB_PAIRING_WARNING,
               1048834, title, message, notificationFeedback);
         ApplicationManager.getInstance().sendNotification(notification);
         // Both status and send time are set, so only a later re-arm above the window allows
         // another warning.
         feedbackInformation.setEventSendResult(EventSendResult.Sending);
         feedbackInformation.setEventSendTime(now);
      }
   }

   /**
    * Reuses the notification kept by a not-displayed acknowledgement so the same one is shown
    * again; otherwise a new one is built from the code, texts and feedback given.
    */
   private Notification createNotification(CheckWarningType warningType, int code, String title,
                                           String message, SerializableFeedback notificationFeedback)
   {
      FeedbackInformation info = mWarningMessageMap.get(warningType);
      if (info != null && info.getEventSendResult() == EventSendResult.SentButNotDisplayed && info.getNotification() != null)
      {
         return info.getNotification();
      }

      return NotificationFactory.create(code, title, message, notificationFeedback);
   }

   /**
    * Feedback for the low drive time warning: not displayed keeps the notification for re-sending,
    * OK marks it sent; other acknowledgement types leave the entry at Sending.
    */
   private class LowDriveTimeDailyEventFeedback implements SerializableFeedback
   {
      private static final long serialVersionUID = 1;

      @Override
      public int processFeedback(int requestCode, String notificationAckType, boolean isManual, Object response)
      {
         Logger.get().v(LOG_TAG, "LowDriveTimeDailyEventFeedback.processFeedback(): " + notificationAckType);

         FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.LOW_DRIVE_TIME_DAILY);
         if (feedbackInformation != null)
         {
            if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentButNotDisplayed);
               feedbackInformation.setNotification((Notification)response);
            }
            else if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_OK"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentSuccessfully);
               feedbackInformation.setNotification(null);
            }
         }
         return 0;
      }
   }

   /**
    * Same acknowledgement handling as the daily drive feedback, applied to the weekly duty entry.
    */
   private class LowDutyTimeWeeklyEventFeedback implements SerializableFeedback
   {
      private static final long serialVersionUID = 1;

      public int processFeedback(int requestCode, String notificationAckType, boolean isManual, Object response)
      {
         Logger.get().v(LOG_TAG, "LowDutyTimeWeeklyEventFeedback.processFeedback(): " + notificationAckType);

         FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.LOW_DUTY_TIME_WEEKLY);
         if (feedbackInformation != null)
         {
            if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentButNotDisplayed);
               feedbackInformation.setNotification((Notification)response);
            }
            else if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_OK"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentSuccessfully);
               feedbackInformation.setNotification(null);
            }
         }
         return 0;
      }
   }

   /**
    * Shared feedback for the three short haul notices; the code passed in chooses which entry an
    * acknowledgement updates.
    */
   private class ShortHaulTimeEventFeedback implements SerializableFeedback
   {
      private static final long serialVersionUID = 1;

      /**
       * Compared against the three codes used when the notices were created; a value matching none
       * updates no entry.
       */
      private final int mEventType;//corresponding to Notification Code of each Notification

      ShortHaulTimeEventFeedback(int eventType)
      {
         mEventType = eventType;
      }

      public int processFeedback(int requestCode, String notificationAckType, boolean isManual, Object response)
      {
         FeedbackInformation feedbackInormationDrive = mWarningMessageMap.get(CheckWarningType.SHORT_HAUL_DRIVE_TIME_EXCEEDED);
         FeedbackInformation feedbackInformationShortOnDuty = mWarningMessageMap.get(CheckWarningType.SHORT_HAUL_DUTY_TIME_EXCEEDED);
         FeedbackInformation feedbackInformationWeeklyOnDuty = mWarningMessageMap.get(CheckWarningType.SHORT_HAUL_WEEKLY_TIME_EXCEEDED);

         // Not displayed also clears the send time, which lets the short haul check send the kept
         // notification again.
         if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY"))
         {
            if (mEventType == android.R.bool.config_showDefaultHome && feedbackInormationDrive != null)
            {
               feedbackInormationDrive.setEventSendResult(EventSendResult.SentButNotDisplayed);
               feedbackInormationDrive.setEventSendTime(null);
               feedbackInormationDrive.setNotification((Notification)response);
            }

            if (mEventType == android.R.bool.config_perDisplayFocusEnabled && feedbackInformationShortOnDuty != null)
            {
               feedbackInformationShortOnDuty.setEventSendResult(EventSendResult.SentButNotDisplayed);
               feedbackInformationShortOnDuty.setEventSendTime(null);
               feedbackInformationShortOnDuty.setNotification((Notification)response);
            }

            if (mEventType == android.R.bool.config_assistantOnTopOfDream && feedbackInformationWeeklyOnDuty != null)
            {
               feedbackInformationWeeklyOnDuty.setEventSendResult(EventSendResult.SentButNotDisplayed);
               feedbackInformationWeeklyOnDuty.setEventSendTime(null);
               feedbackInformationWeeklyOnDuty.setNotification((Notification)response);
            }
         }
         else if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_OK"))
         {
            // OK marks the entry sent; its send time stays set, so no repeat until a positive
            // remaining time re-arms it.
            if (mEventType == android.R.bool.config_showDefaultHome && feedbackInormationDrive != null)
            {
               feedbackInormationDrive.setEventSendResult(EventSendResult.SentSuccessfully);
               feedbackInormationDrive.setNotification(null);
            }

            if (mEventType == android.R.bool.config_perDisplayFocusEnabled && feedbackInformationShortOnDuty != null)
            {
               feedbackInformationShortOnDuty.setEventSendResult(EventSendResult.SentSuccessfully);
               feedbackInformationShortOnDuty.setNotification(null);
            }

            if (mEventType == android.R.bool.config_assistantOnTopOfDream && feedbackInformationWeeklyOnDuty != null)
            {
               feedbackInformationWeeklyOnDuty.setEventSendResult(EventSendResult.SentSuccessfully);
               feedbackInformationWeeklyOnDuty.setNotification(null);
            }
         }

         return 0;
      }
   }

   /**
    * Null events are ignored; driver action 16 rebuilds the whole warning map, and feedbacks of
    * notifications already sent then update the new entries, since they look up by key.
    */
   private void processDriverChangedEvent(DriverStatusChanged driverStatusChangedEvent)
   {
      if (driverStatusChangedEvent == null)
      {
         return;
      }

      if (driverStatusChangedEvent.getDriverAction() == 16)
      {
         initWarningMessageMap();
      }
   }

   /**
    * Same acknowledgement handling as the other low time feedbacks, applied to the daily duty
    * entry.
    */
   private class LowDutyTimeDailyEventFeedback implements SerializableFeedback
   {
      private static final long serialVersionUID = 1;

      public int processFeedback(int requestCode, String notificationAckType, boolean isManual, Object response)
      {
         Logger.get().v(LOG_TAG, "LowDutyTimeDailyEventFeedback.processFeedback(): " + notificationAckType);

         FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.LOW_DUTY_TIME_DAILY);
         if (feedbackInformation != null)
         {
            if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentButNotDisplayed);
               feedbackInformation.setNotification((Notification)response);
            }
            else if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_OK"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentSuccessfully);
               feedbackInformation.setNotification(null);
            }
         }
         return 0;
      }
   }

   /**
    * Not displayed keeps the notification; OK marks the entry sent, and its send time keeps
    * further warnings back until remaining time rises above the window.
    */
   private class SplitOffSbPairingEventFeedback implements SerializableFeedback
   {
      private static final long serialVersionUID = 1;

      public int processFeedback(int requestCode, String notificationAckType, boolean isManual, Object response)
      {
         Logger.get().v(LOG_TAG, "SplitOffSbPairingEventFeedback.processFeedback(): " + notificationAckType);

         FeedbackInformation feedbackInformation = mWarningMessageMap.get(CheckWarningType.SPLIT_OFF_SB_PAIRING_WARNING);
         if (feedbackInformation != null)
         {
            if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentButNotDisplayed);
               feedbackInformation.setNotification((Notification)response);
            }
            else if (notificationAckType.equals("IBaseContract.NOTIFICATION_ACK_OK"))
            {
               feedbackInformation.setEventSendResult(EventSendResult.SentSuccessfully);
               feedbackInformation.setNotification(null);
            }
         }
         return 0;
      }
   }

   /**
    * Posts the unsubscribe to the main thread handler, behind the constructor's subscribe post,
    * then drops the subscriber and PubSub references.
    */
   public void cleanup()
   {
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            mPubSub.unsubscribe(mDriverChanged);
            mDriverChanged = null;
            mPubSub = null;
         }
      });
   }
}
