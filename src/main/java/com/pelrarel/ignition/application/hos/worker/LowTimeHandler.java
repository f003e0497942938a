/*
 * Sends low-remaining-time HOS warning notifications and remembers, for each driver and each
 * regulation key, whether a warning was already delivered, so it is not repeated. onStart
 * subscribes to driver-status and HOS-result events. Each HOS result not built from local driver
 * log events is handled on a background thread by processViolations. That method checks every
 * active violation limit against three warning thresholds, builds a regulation key and sends a
 * notification through the application manager. Delivery acknowledgements come back through
 * LowTimeWarningFeedback, which updates the same per-driver maps. The maps are saved to text
 * storage when a pass changes them, and reloaded at construction and on one driver action code.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.content.Context;

import com.dorderix.busevents.contract.application.DriverStatusChanged;
import com.dorderix.busevents.contract.application.HosCalcResultsChanged;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.rule.DutyPeriod;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.HOSViolations;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.EventSendResult;
import com.pelrarel.ignition.notification.FeedbackInformation;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.notification.ViolationWarningType;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LowTimeHandler
{
   private static final String LOG_TAG                   = "LowTimeHandler";
   private static final int    THIRD_WARNING_MINUTES     = 15;
   /**
    * Added to each threshold to widen its match window. At zero, a limit matches only when its
    * whole minutes equal a threshold exactly.
    */
   private static final int    WARNING_ADJUSTMENT        = 0;

   /**
    * With the tag and role names below, this yields the storage names "LowTimeHandler.driver" and
    * "LowTimeHandler.coDriver".
    */
   private static final String STORAGE_FORMAT = "%1$s.%2$s";
   private static final String INIT_STR_KEY = "key";
   private static final String INIT_STR_DATA = "data";
   private static final String INIT_STR_DRIVER = "driver";
   private static final String INIT_STR_CO_DRIVER = "coDriver";

   /**
    * Feedback state for the primary driver, keyed by regulation key. A key may map to null once a
    * delivered warning has been re-armed.
    */
   private final Map<String,FeedbackInformation> mDriverWarningFeedbackMap = new HashMap<>();
   private final Map<String,FeedbackInformation> mCoDriverWarningFeedbackMap = new HashMap<String,FeedbackInformation> ();

   private       IEvent<DriverStatusChanged>    mDriverChanged;
   private       IEvent<HosCalcResultsChanged>  mHosCalcResultsChanged;
   /**
    * Points at one of the two maps above for the length of a processViolations pass.
    * getFeedbackInformation and createNotification read through it, so it must be set before they
    * run.
    */
   private       Map<String,FeedbackInformation> mWarningFeedbackMap;
   /**
    * Three thresholds in minutes, checked in array order: two come from configuration, and the
    * third is the fixed THIRD_WARNING_MINUTES.
    */
   private final int[]                         mWarningMinutes = new int[3];

   private final ApplicationManager mApplicationManager =  ApplicationManager.getInstance();
   private final Context mApplicationContext = IgnitionApp.getContext();
   private final LoginApplication mLoginApplication;
   private final IDriverLogManager mDriverLogManager;
   private final RecStoreUtils mRecStoreUtils;
   private final IPubSub mPubSub;
   private final MainHandler     mMainThreadHandler;
   private final BackgroundHandler mBackgroundHandler;

   private final String mDriverStorage;
   private final String mCoDriverStorage;

   public LowTimeHandler()
   {
      IPortableIoC container = Container.getInstance();
      mPubSub = container.resolve(IPubSub.class);
      mMainThreadHandler = container.resolve(MainHandler.class);
      mRecStoreUtils = RecStoreUtils.getInstance(mApplicationContext);
      mDriverLogManager = container.resolve(IDriverLogManager.class);
      mLoginApplication = LoginApplication.getInstance();

      mDriverStorage = String.format(STORAGE_FORMAT,LOG_TAG,INIT_STR_DRIVER);
      mCoDriverStorage = String.format(STORAGE_FORMAT,LOG_TAG,INIT_STR_CO_DRIVER);

      // Device configuration OBC notification times (there is a 3rd one we control)
      HOSModule hosModule = Config.getInstance().getHosModule();
      mWarningMinutes[0] = hosModule.getFirstNotificationWindow();
      mWarningMinutes[1] = hosModule.getSecondNotificationWindow();
      mWarningMinutes[2] = THIRD_WARNING_MINUTES;

      // processViolations work is posted to this handler, so HOS results are handled one at a
      // time, off the publisher's thread.
      mBackgroundHandler = new BackgroundHandler("ObcClearPresenter");
      mBackgroundHandler.start();
      // Restores any warning state saved earlier, so warnings already delivered are not sent again
      // after a restart.
      initializeData();
   }

   public void onStart()
   {
      mDriverChanged = new IEvent<DriverStatusChanged>()
      {
         @Override
         public void onEvent(DriverStatusChanged event)
         {
            processDriverChangedEvent(event);
         }
      };

      mHosCalcResultsChanged = new IEvent<HosCalcResultsChanged>()
      {
         @Override
         public void onEvent(final HosCalcResultsChanged hosCalcResultsChanged)
         {
            // Results computed from local driver log events are ignored; only the others trigger a
            // warning pass.
            if (!hosCalcResultsChanged.isLocalDriverLogEventsUsed()) {
               mBackgroundHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     processViolations(hosCalcResultsChanged.getDriverId());
                  }
               });
            }
         }
      };

      // Subscribing on the main handler, like unsubscribing in onDestroy, keeps both on one
      // thread. An onDestroy posted after onStart therefore runs after the subscriptions exist.
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            mPubSub.subscribe(mDriverChanged, Mode.Background);
            mPubSub.subscribe(mHosCalcResultsChanged, Mode.Background);
         }
      });
   }

   public void onDestroy()
   {
      mMainThreadHandler.post(new Runnable()
      {
         @Override
         public void run()
         {
            mPubSub.unsubscribe(mDriverChanged);
            mPubSub.unsubscribe(mHosCalcResultsChanged);
            // Clearing the listeners after unsubscribing means a later onStart builds fresh ones.
            mDriverChanged = null;
            mHosCalcResultsChanged = null;
         }
      });
   }

   private void processViolations(String driverId) {
      // Returns without any state change when the session is unknown, the driver is missing or
      // ELD-exempt, the last results have no violations, or no driver log exists for the role.
      DriverSession driverSession = mLoginApplication.getDriverSessionById(driverId);
      if (driverSession == null) {
         return;
      }

      Driver driver = driverSession.getDriver();
      if (driver == null || driver.isEldExempt()) {
         return;
      }

      HOSRulesResults hosRulesResults = driverSession.getLastHOSResults();
      HOSViolations hosViolations = hosRulesResults != null ? hosRulesResults.getViolations() : null;
      if (hosViolations == null) {
         return;
      }

      IHosRule hosRules = hosRulesResults.getHosRules();

      // A driver is primary only when its id equals the logged-in driver id; any other id is
      // handled as the co-driver.
      boolean isPrimaryDriver = driverId.equals(mLoginApplication.getDriverId());
      mWarningFeedbackMap = isPrimaryDriver ? mDriverWarningFeedbackMap :
              mCoDriverWarningFeedbackMap;

      // The log is fetched by role rather than by id, so it must agree with the isPrimaryDriver
      // choice above.
      IDriverLog driverLog = mDriverLogManager.getDriverLog(isPrimaryDriver);

      if (driverLog == null) {
         return;
      }

      int dutyStatus = driverLog.getCurrentDutyStatus();
      boolean configChanged = false;

      // Non-work statuses do not require warnings (except a co-driver in status 0)
      if (!DutyStatus.isWork(dutyStatus) &&
              (isPrimaryDriver || dutyStatus != 0)) {
         // Emptying the map re-arms every warning, so they can fire again once the driver returns
         // to a working status.
         if (!mWarningFeedbackMap.isEmpty()) {
            mWarningFeedbackMap.clear();
            configChanged = true;
         }

         // Nothing more to do this pass
         if (configChanged) {
            saveData();
         }

         return;
      }

      // Get current location zone
      OperatingZone operatingZone = driverLog.getLastOperatingZoneByTime(DTDateTime.now());

      // The rule category is part of the regulation key: Canadian rules use Any, the US federal
      // passenger rule uses Passenger, and every other rule uses Property.
      ViolationWarningType.RuleType currentRule;
      if (hosRules.isCanadianRule()) {
         currentRule = ViolationWarningType.RuleType.Any;
      }
      else if (hosRules.getRuleType() == IHosRule.RuleTypes.UsFederalPassenger) {
         currentRule = ViolationWarningType.RuleType.Passenger;
      }
      else {
         currentRule = ViolationWarningType.RuleType.Property;
      }

      for (Integer limitCode : hosViolations.getActiveViolationLimits()) {
         Integer violationLimit = hosViolations.getViolationLimit(limitCode);
         if (violationLimit == null) {
            continue;
         }

         // The remaining limit is truncated to whole minutes before it is compared with the
         // thresholds.
         int limitMinutes = DTUtils.getTruncatedMinutes(violationLimit);

         int matchingWarningMinutes = 0;
         boolean sendWarning = false;

         // With configured windows of 60 and 30, a limit of 30 minutes matches the second
         // threshold and sends. A limit of 29 matches none, because WARNING_ADJUSTMENT is 0. The
         // first matching threshold wins.
         for (int warningMinutes : mWarningMinutes) {
            if (limitMinutes >= warningMinutes && limitMinutes <= warningMinutes +
                    WARNING_ADJUSTMENT) {
               sendWarning = true;
               matchingWarningMinutes = warningMinutes;
               break;
            }
         }

         String regulationKey = getRegulationKey(hosRulesResults, hosRules, operatingZone,
                 currentRule,limitCode);
         FeedbackInformation feedbackInfo = getFeedbackInformation(regulationKey);

         // A delivered warning whose limit no longer sits on a threshold is re-armed. Its entry is
         // set to null and a blank record replaces it, so a later pass that lands on a threshold
         // can warn again.
         if (feedbackInfo.getEventSendResult().equals(EventSendResult.SentSuccessfully) &&
                 !sendWarning) {
            mWarningFeedbackMap.put(regulationKey,null);
            feedbackInfo = new FeedbackInformation();
         }

         // Skips when no threshold matched, or when this key's warning was already delivered.
         if (!sendWarning || feedbackInfo.getEventSendResult().equals(EventSendResult.SentSuccessfully)) {
            continue;
         }

         // Skip if the last send was less than a minute ago
         DTDateTime lastSend = feedbackInfo.getEventSendTime();
         // Example: a send at 10:00 gives 10:01 after the offset, so passes up to 10:01 are
         // skipped and the first later pass may resend.
         if (lastSend != null && lastSend.getDateOffsetByMinutes(1).isGreaterEq(DTDateTime.now())) {
            continue;
         }

         // Create a warning event.
         ViolationWarningType warningType = ViolationWarningType.getWarningByKey(regulationKey);

         if (warningType == null) {
            Logger.get()
                  .w(LOG_TAG, String.format(Locale.US,
                          "LowTimeHandler.processViolations(): ViolationWarningType not defined for regulationKey %1$s",
                          regulationKey));
            continue;
         }

         Logger.get().v(LOG_TAG, String.format(Locale.US,
                 "LowTimeHandler.processViolations(): Creating a notification for HOS engine violation %1$d",
                 limitCode));

         String textRegulation = warningType.getRegulationText();
         // The rule's maximum hours for this warning's keyword become display text through
         // getLimitText.
         float ruleMaxLimit = hosRules.getLimitHoursByKeyword(warningType.getLimitKeyword());
         String ruleMaxLimitStr = getLimitText(ruleMaxLimit);

         String dutyStatusText = getDutyStatusText(warningType.getDutyStatus());
         String dutyModifierText = getDutyModifierText(warningType.getDutyModifier());
         String dutyPeriodText = DutyPeriod.getDutyPeriodText(mApplicationContext, warningType.getDutyPeriod());
         String currentHosRule = hosRules.getRuleAbbreviation();

         Logger.get()
               .v(LOG_TAG, String.format(Locale.US,
                       "LowTimeHandler.processViolations(): Creating warning for driver (%1$s) of warnMinutes(%2$s), limit(%3$s) dutyStatus(%4$s), dutyPeriod(%5$s), regulationText(%6$s), ruleAbbrev(%7$s), opZone(%8$s)",
                       driverId,
                       matchingWarningMinutes,
                       ruleMaxLimitStr,
                       dutyStatusText,
                       dutyPeriodText,
                       textRegulation,
                       currentHosRule,
                       operatingZone.getDisplayName()));

         // The message arguments are passed by position, in the same order as the log line above.
         // The feedback object records the role and key, so acknowledgements update the right
         // entry.
         Notification notification = createNotification(regulationKey, warningType.getNotificationId(),
                                                        mApplicationContext.getString(R.string.notification_low_time_title),
                                                        new Object[]{
                                                              driverId,
                                                              matchingWarningMinutes,
                                                              ruleMaxLimitStr,
                                                              dutyStatusText,
                                                              dutyModifierText,
                                                              dutyPeriodText,
                                                              textRegulation,
                                                              currentHosRule,
                                                              operatingZone.getDisplayName()
                                                        },
                                                        new LowTimeWarningFeedback(isPrimaryDriver, regulationKey));

         mApplicationManager.sendNotification(notification);

         // Marking the entry Sending with a timestamp starts the one-minute throttle, and lets the
         // feedback callback later set it to SentSuccessfully.
         feedbackInfo.setEventSendResult(EventSendResult.Sending);
         feedbackInfo.setEventSendTime(DTDateTime.now());

         mWarningFeedbackMap.put(regulationKey, feedbackInfo);

         configChanged = true;
      }

      // Storage only needs to be updated if something changed
      if (configChanged) {
         saveData();
      }
   }

   /**
    * Never returns null: a missing or null entry yields a new, unsaved record, which is stored
    * only if a warning is then sent.
    */
   private FeedbackInformation getFeedbackInformation(String regulationKey) {
      FeedbackInformation feedbackInformation = mWarningFeedbackMap.get(regulationKey);
      return feedbackInformation == null ? new FeedbackInformation() : feedbackInformation;
   }

   /**
    * Combines zone, limit code, cycle days, rule category and split-berth state into the string
    * used both as the map key and to look up the warning type.
    */
   private String getRegulationKey(HOSRulesResults hosRulesResults,
                                   IHosRule hosRules, OperatingZone operatingZone,
                                   ViolationWarningType.RuleType currentRule, Integer limitCode) {
      ViolationWarningType.CycleDays currentCycleDays = getViolationCycleDays(limitCode,hosRules);
      ViolationWarningType.SplitBerth currentSplitBerth = getSplitBerthState(limitCode,operatingZone,
              hosRulesResults.isInSplitBerth());
      return ViolationWarningType.buildRegulationKey(operatingZone,limitCode,currentCycleDays,
              currentRule,currentSplitBerth);
   }

   private void processDriverChangedEvent(DriverStatusChanged event)
   {
      if (event == null) {
         return;
      }

      // Only driver action code 16 reloads both maps from storage; other actions are ignored.
      if (event.getDriverAction() == 16) {
         initializeData();
      }
   }

   private Notification createNotification(String regulationKey, int notificationId, String title,
                                           Object[] messageArgs, SerializableFeedback feedback)
   {
      Notification notification;

      // When the last send was acknowledged as not displayed and the notification was kept, that
      // same notification is sent again instead of building a new one.
      FeedbackInformation feedbackInformation = mWarningFeedbackMap.get(regulationKey);

      if (feedbackInformation != null &&
          feedbackInformation.getEventSendResult() == EventSendResult.SentButNotDisplayed &&
          feedbackInformation.getNotification() != null) {
         notification = feedbackInformation.getNotification();
      }
      else {
         notification = NotificationFactory.create(3,
                                                   notificationId, title, null, null, feedback,
                                                   null, messageArgs);
      }
      return notification;
   }

   private void initializeData() {

      try {
         // Both maps are cleared first, so a reload replaces state instead of merging with it. If
         // reading fails, the maps hold whatever was parsed before the exception.
         mDriverWarningFeedbackMap.clear();
         mCoDriverWarningFeedbackMap.clear();

         List<String> driverStrings = mRecStoreUtils.readTextStorage(mDriverStorage);

         if (driverStrings != null && !driverStrings.isEmpty()) {
            fromStringList(driverStrings, mDriverWarningFeedbackMap);
         }

         // Co-driver state is read only during a co-login; otherwise the co-driver map stays
         // empty.
         if (LoginApplication.getInstance().isCoLogin()) {
            List<String> coDriverStrings = mRecStoreUtils.readTextStorage(mCoDriverStorage);
            if (coDriverStrings != null && !coDriverStrings.isEmpty()) {
               fromStringList(coDriverStrings, mCoDriverWarningFeedbackMap);
            }
         }
      } catch (Exception e) {
         Logger.get().e(LOG_TAG, "restoreData(): Exception", e);
      }
   }

   private void saveData() {

      boolean result = false;

      try {
         // The primary driver's list is always written, even when empty, so cleared state replaces
         // the stored copy.
         List<String> driverStrings = new ArrayList<>(toStringList(mDriverWarningFeedbackMap));
         result = mRecStoreUtils.writeTextStorage(mDriverStorage,driverStrings);

         // The co-driver file is written only during a co-login, and its result replaces the
         // primary write's result in the log line below.
         if (LoginApplication.getInstance().isCoLogin()) {
            List<String> coDriverStrings = new ArrayList<>(toStringList(mCoDriverWarningFeedbackMap));
            result = mRecStoreUtils.writeTextStorage(mCoDriverStorage,coDriverStrings);
         }
      } catch (Exception e) {
         Logger.get().e(LOG_TAG, "restoreData(): Exception", e);
      }

      Logger.get().d(LOG_TAG,"saveData(): "+(result ? "successful" : "unsuccessful"));
   }

   private void fromStringList(List<String> list, Map<String,FeedbackInformation> map) {
      for (String item: list) {
         // Items missing either a key or data are dropped. Because of this, null entries saved by
         // toStringList are not restored.
         String key = StringUtils.getParseValue(item,INIT_STR_KEY,"");
         String info = StringUtils.getParseValue(item,INIT_STR_DATA,"");
         if (StringUtils.hasContent(key) && StringUtils.hasContent(info)) {
            FeedbackInformation feedbackInformation = new FeedbackInformation();
            feedbackInformation.fromInitString(info);
            map.put(key,feedbackInformation);
         }
      }
   }

   private List<String> toStringList(Map<String,FeedbackInformation> map) {
      List<String> list = new ArrayList<>();

      for (Map.Entry<String,FeedbackInformation> entry : map.entrySet()) {
         if (entry != null) {
            StringBuilder builder = new StringBuilder();
            StringUtils.appendParameter(builder, INIT_STR_KEY, entry.getKey());
            // Null values come from re-armed keys; they are written with the key alone and no data
            // parameter.
            FeedbackInformation feedbackFormation = entry.getValue();
            if (feedbackFormation != null) {
               StringUtils.appendParameter(builder, INIT_STR_DATA, feedbackFormation.toInitString());
            }
            list.add(builder.toString());
         }
      }

      return list;
   }

   private ViolationWarningType.CycleDays getViolationCycleDays(int limitCode, IHosRule hosRules) {
      ViolationWarningType.CycleDays cycleDays = ViolationWarningType.CycleDays.Any;

      // Only limit codes 2 and 8 take their cycle days from the rule's long on-duty time frame,
      // cast to int; every other code uses Any.
      if (limitCode == 2 || limitCode == 8) {
         cycleDays = cycleDays.setFromInt( (int) hosRules.getLongOnDutyTimeFrame());
      }

      return cycleDays;
   }

   private ViolationWarningType.SplitBerth getSplitBerthState(int limitCode, OperatingZone operatingZone,
                                                              boolean isInSplitBerth) {
      ViolationWarningType.SplitBerth splitBerthState = ViolationWarningType.SplitBerth.Any;

      // Code 1 falls through into codes 0 and 17 only in the USA zone. Elsewhere it breaks out and
      // stays Any. For example, code 1 in the USA with split berth active gives On.
      switch (limitCode) {
      case 1:
         // Limit 1 only depends on split berth in the USA
         if (!operatingZone.equals(OperatingZone.USA)) {
            break;
         }

      case 0:
      case 17:
         splitBerthState = isInSplitBerth ? ViolationWarningType.SplitBerth.On :
                 ViolationWarningType.SplitBerth.Off;
         break;
      }

      return splitBerthState;
   }

   private String getDutyStatusText(int dutyStatus) {

      // Codes not listed in the switch fall back to the on-duty text. The trailing space lets the
      // words run straight into the next message argument.
      int resourceId = R.string.hos_warning_duty_status_onduty;

      switch (dutyStatus) {
      case 2:
         resourceId = R.string.hos_warning_duty_status_driving;
         break;
      case 3:
         resourceId = R.string.hos_warning_duty_status_onduty;
         break;
      case 0:
         resourceId = R.string.hos_warning_duty_status_offduty;
         break;
      }

      return mApplicationContext.getString(resourceId) + " ";
   }

   private String getDutyModifierText(ViolationWarningType.DutyModifier dutyModifier) {

      int resourceId = 0;

      switch (dutyModifier) {

      case Accumulated:
         resourceId = R.string.hos_duty_modifier_accumulated;
         break;
      case Elapsed:
         resourceId = R.string.hos_duty_modifier_elapsed;
         break;
      case Deferred:
         resourceId = R.string.hos_duty_modifier_deferred;
         break;
      }

      // Modifiers not listed in the switch leave resourceId at 0 and give an empty string, so no
      // stray space enters the message.
      return resourceId > 0 ? mApplicationContext.getString(resourceId) + " " : "";
   }

   private String getLimitText(float ruleMaxLimit) {
      // One decimal place is kept, and a trailing ".0" is cut off: 11.0 becomes "11", while 10.5
      // stays "10.5".
      String ruleMaxLimitStr = String.format(Locale.US, "%1$.1f", ruleMaxLimit);

      if (StringUtils.right(ruleMaxLimitStr, 2).equals(".0"))
      { ruleMaxLimitStr = StringUtils.left(ruleMaxLimitStr, ruleMaxLimitStr.length() - 2); }

      return  ruleMaxLimitStr;
   }

   private class LowTimeWarningFeedback implements SerializableFeedback
   {
      private final boolean mIsPrimary;
      private final String mRegulationKey;

      public LowTimeWarningFeedback(boolean isPrimary, String regulationKey) {
         mIsPrimary = isPrimary;
         mRegulationKey = regulationKey;
      }

      @Override
      public int processFeedback(int ackType, String message, boolean success, Object data)
      {
         // The map is chosen from the stored role rather than from mWarningFeedbackMap, which may
         // point at the other driver's map by the time the acknowledgement arrives.
         Map<String,FeedbackInformation> warningFeedbackMap = mIsPrimary ?
                 mDriverWarningFeedbackMap : mCoDriverWarningFeedbackMap;

         FeedbackInformation feedbackInformation = warningFeedbackMap.get(mRegulationKey);

         Logger.get()
               .v(LOG_TAG, String.format(Locale.US,
                       "LowTimeEventFeedback.processFeedback(): regulation key %1$s for type [%2$d] with message [%3$s]",
                       mRegulationKey,
                       ackType,
                       message));

         // An acknowledgement for a key with no entry, or a null entry, changes nothing. Updates
         // made here are saved only when a later processViolations pass saves.
         if (feedbackInformation != null) {
            // On a not-displayed acknowledgement, the notification carried in data is sent again
            // and kept. createNotification only reuses a stored notification while the status is
            // SentButNotDisplayed, and this branch sets Sending.
            if (message.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY")) {
               Notification notification = (Notification) data;
               mApplicationManager.sendNotification(notification);
               feedbackInformation.setNotification(notification);
               feedbackInformation.setEventSendResult(EventSendResult.Sending);
               feedbackInformation.setEventSendTime(DTDateTime.now());
            }
            else if (message.equals("IBaseContract.NOTIFICATION_ACK_OK")) {
               feedbackInformation.setEventSendResult(EventSendResult.SentSuccessfully);
            }
         }

         return 0;
      }
   }
}
