package com.pelrarel.ignition.application.hos;

import android.content.Context;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.sound.AppSounds;
import com.pelrarel.ignition.common.sound.TTSSounds;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.session.DriverSession;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class HOSProcessor implements iDSController, iHOSCalcEvents {
  private final static String LOG_TAG = HOSProcessor.class.getSimpleName();

  private final Object mLock = new Object();
  private RefreshTimerTask mRefreshTask;
  private Timer mRefreshTimer;
  private int mDriverAccumulateSeconds;
  private int mCoDriverAccumulateSeconds;
  // Driver's or Co-driver's session
  private DriverSession mDriverSession;
  private DriverSession mCoDriverSession;
  private DutyStatusHandler mDutyStatusHandler;
  private int mLastOdometerSinceStart;

  private volatile DTDateTime mPromptDriverForDutyStatusTriggerTimeUtc;
  private volatile DTDateTime mPromptDriverForDutyStatusArmingStopTimeUtc;
  private boolean mWasDriverPromptForDutyStatusShown = false;
  private boolean mFirstAutoOnDutyPrompted = false;
  private boolean mIsPromptCycleToChangeToOnDuty = false;


  private final Context mApplicationContext = mContainer.resolve(Context.class);
  private final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
  private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
  private IDriverLog mDriverLog = mDriverLogManager.getDriverLog();
  private final LoginApplication mLoginApplication = LoginApplication.getInstance();
  private final HOSApplication mHosApplication = HOSApplication.getInstance();
  private final RecStoreUtils mRecStoreUtils = RecStoreUtils.getInstance(mApplicationContext);

  private void setPromptDriverForDutyStatusTriggerTime(final DTDateTime promptDriverForDutyStatusTriggerTimeUtc) {

    // Dropping the stored record first means a null argument leaves no persisted trigger time, so
    // a restart cannot bring back a prompt that was cleared.
    mRecStoreUtils.removeAllRecords("DutyStatusTriggerTime");

    if (promptDriverForDutyStatusTriggerTimeUtc != null) {
      Logger.get().i(LOG_TAG, String.format("setPromptDriverForDutyStatusTriggerTime(): will show ON Duty prompt at %1$s", promptDriverForDutyStatusTriggerTimeUtc.toUniversalString()));
      mRecStoreUtils.writeTextStorage("DutyStatusTriggerTime", new ArrayList<>(Collections.singletonList(Long.toString(promptDriverForDutyStatusTriggerTimeUtc.getTime()))));
      mIsPromptCycleToChangeToOnDuty = true;
    } else {
      Logger.get().i(LOG_TAG, "setPromptDriverForDutyStatusTriggerTime(): prompt for duty status trigger time has been cleared");
    }
    // The field is set after the record store write, and every call also clears the arming stop
    // time and the shown flag, so each new trigger time starts a fresh prompt cycle.
    mPromptDriverForDutyStatusTriggerTimeUtc = promptDriverForDutyStatusTriggerTimeUtc;
    mPromptDriverForDutyStatusArmingStopTimeUtc = null;
    mWasDriverPromptForDutyStatusShown = false;
  }

  void triggerManualDriveDSChangeToOnDutyPrompt(DTDateTime timeWhenManualDriveStopped) {
    // start/restart countdown timer for 5mins after last manual driving stop
    DTDateTime promptTriggerTime = timeWhenManualDriveStopped.getDateOffsetByMinutes(5L);
    setFirstAutoOnDutyPrompted(true);
    setPromptDriverForDutyStatusTriggerTime(promptTriggerTime);
    // This must come after setPromptDriverForDutyStatusTriggerTime, which resets the arming stop
    // time to null and would otherwise wipe this value.
    mPromptDriverForDutyStatusArmingStopTimeUtc = timeWhenManualDriveStopped;
    Logger.get().d(LOG_TAG, String.format("triggerManualDriveDSChangeToOnDutyPrompt(): Vehicle stopped with manual driving - countdown timer started. Will show ON Duty prompt at %1$s", promptTriggerTime));
  }

  /**
   * Restores prompt state from the record store. A trigger time still in the future is kept, while
   * one at or before now is discarded together with the stored prompt status.
   */
  private void retrieveDutyStatusTriggerData() {
    List<String> promptTime = mRecStoreUtils.readTextStorage("DutyStatusTriggerTime");
    List<String> isFirstPromptShown = mRecStoreUtils.readTextStorage("PromptStatus");
    if (!promptTime.isEmpty()) {
      DTDateTime currentTime = DTDateTime.now();
      // Assumes the stored text is a millisecond value as written by
      // setPromptDriverForDutyStatusTriggerTime, so other text makes Long.parseLong throw
      // NumberFormatException.
      DTDateTime triggerTime = new DTDateTime(Long.parseLong(promptTime.get(0)));
      if (currentTime.isLess(triggerTime)) {
        mPromptDriverForDutyStatusTriggerTimeUtc = triggerTime;
      } else {
        mRecStoreUtils.removeAllRecords("DutyStatusTriggerTime");
        mRecStoreUtils.removeAllRecords("PromptStatus");
      }
    }
    if (!isFirstPromptShown.isEmpty()) {
      // This is read even when the trigger record was just removed, because the list was read
      // before the removal, so the flag can still be restored from stale data.
      mFirstAutoOnDutyPrompted = Boolean.parseBoolean(isFirstPromptShown.get(0));
    }
  }

  /**
   * Starts a single repeating refresh that runs immediately and then every 60,000 ms. A non-null
   * task means one is already running, so repeated calls do not add timers.
   */
  public void calculateContinuousOffTime() {

    if (mRefreshTask == null) {
      mRefreshTimer = new Timer();
      mRefreshTask = new RefreshTimerTask();
      mRefreshTimer.schedule(mRefreshTask, 0, (long) 1 * 60 * 1000);
    }
  }

  /**
   * Stop the background timer that refreshes hos.
   */
  void stopBackgroundProcesses() {
    try {
      if (mRefreshTimer != null) {
        mRefreshTimer.cancel();
        // Clearing the task as well as the timer lets calculateContinuousOffTime schedule a new
        // one later.
        mRefreshTask = null;
        mRefreshTimer = null;
      }
    } catch (Exception e) {
      Logger.get().e(LOG_TAG, "stopBackgroundProcesses(): Exception", e);
    }
  }

  /**
   * Swaps the two accumulated counters so each one follows its person when the driver and
   * co-driver change seats.
   */
  void switchDriverAccumulateSeconds() {
    int tempDriverAccumulateSeconds = mDriverAccumulateSeconds;
    mDriverAccumulateSeconds = mCoDriverAccumulateSeconds;
    mCoDriverAccumulateSeconds = tempDriverAccumulateSeconds;
  }

  public int getLastOdometerSinceStart() {
    return mLastOdometerSinceStart;
  }

  public DutyStatusHandler getDutyStatusHandler() {
    if (mDutyStatusHandler == null) {
      mDutyStatusHandler = new DutyStatusHandler();
    }
    return mDutyStatusHandler;
  }

  /**
   * Save hos rule result on session (Driver)
   *
   * @param hosRulesResult HOS rule result
   * @param isDriver       true, set on Driver's session; false, set on Co-Driver's session
   */

  private void setHosRulesResultToSession(HOSRulesResults hosRulesResult, boolean isDriver) {
    // Results are dropped when nobody is logged in. When isDriver is true but there is no driver
    // session, the result goes to the co-driver session instead.
    if (hosRulesResult != null && mLoginApplication.isLogin()) {
      if (isDriver && (mDriverSession != null)) {
        mDriverSession.setLastHOSResults(hosRulesResult, true);
      } else if (mCoDriverSession != null) {
        mCoDriverSession.setLastHOSResults(hosRulesResult);
      }

      Logger.get().z(LOG_TAG, "setHosRulesResultToSession(): HOS rule result: " + hosRulesResult);
    }
  }

  /**
   * Returns true only when a new start entry was written. Nothing is written for unknown or
   * short-haul rules, or when a start of this type already exists at violationTime, which lets
   * repeated refreshes be called without creating duplicates.
   */
  private boolean createViolationStartEventNoDuplicate(IDriverLog log, int ruleType, int ruleID,
                                                       IHosStateChangeObcEntry hosStateChangeObcEntry, DTDateTime violationTime) {
    IHosRule violatedRule = Config.getInstance().getHosRules().getRule(ruleID);
    boolean violationCreated = false;

    if ((violatedRule != null) && (!violatedRule.isShortHaulRule()) && (log.getViolationStartEventsAtCertainTime(ruleType, violationTime) == null)) {
      mDriverLogUtils.createViolationStartDriverLogEntry(log, ruleType, ruleID, hosStateChangeObcEntry, violationTime);
      violationCreated = true;
    }
    return violationCreated;
  }

  private void createViolationEndEventNoDuplicate(IDriverLog log, DTDateTime startEventTime, int ruleType, int ruleID, IDutyStatusDriverLogEntry latestEntry) {
    // Deduplication is keyed on type and the end entry's timestamp, not on the start time.
    if (log.getViolationEndEventsAtCertainTime(ruleType, latestEntry.getTimestamp()) == null)
      mDriverLogUtils.createViolationEndDriverLogEntry(log, startEventTime, ruleType, ruleID, latestEntry);
  }

  /**
   * Sound and the speech prompt play only when a new start entry was actually created, so repeated
   * refreshes of the same violation stay silent. The end check still runs every time, so a later
   * non-drive status can close a violation that already existed.
   */
  private void createViolation(IDriverLog log, int ruleType, String preRecordedSoundFileName, IHosStateChangeObcEntry hosStateChangeObcEntry, DTDateTime violationTime, String triggeredBy) {

    // When creation is not allowed, prompt trigger data is reloaded from storage instead and no
    // violation entries are written.
    if (isViolationCreationAllowed(log)) {
      synchronized (mLock) {
        Logger.get().d(LOG_TAG, String.format(Locale.US, "createViolation(): Violation Start(%1$d) at %2$s triggeredBy: %3$s",
                ruleType, violationTime.toUniversalString(), triggeredBy));
        if (createViolationStartEventNoDuplicate(log, ruleType, log.getLastHosRuleId(), hosStateChangeObcEntry, violationTime)) {
          AppSounds.play(0, preRecordedSoundFileName, mApplicationContext);
          // Speech is added only while the vehicle is moving, the config allows it, and nothing
          // else is already being spoken, so announcements do not overlap.
          if (VehicleApplication.getInstance().isInMotion() && Config.getInstance().getMessagingModule().isTextToSpeechWhileMotion() &&
                  !TTSSounds.getInstance().isSpeaking()) {
            Notification violationNotification = NotificationFactory.create(1048832, null);
            violationNotification.config(0, true, false, true, false);
            TTSSounds.getInstance().playPreRecordSound(violationNotification.getSoundId(), mApplicationContext.getResources().getConfiguration().locale,
                    violationNotification.getPreRecordSoundName(), "");
          }
        }

        // The violation is closed at the first non-drive duty status after violationTime, if there
        // is one. Otherwise it stays open.
        IDutyStatusDriverLogEntry latestDutyStatus = log.getNextNonDriveDutyStatus(violationTime);
        if (latestDutyStatus != null) {
          Logger.get().d(LOG_TAG, String.format(Locale.US, "createViolation(): Violation End(%1$d) for Violation Start at %2$s triggeredBy: %3$s",
                  ruleType, violationTime.toUniversalString(), triggeredBy));
          createViolationEndEventNoDuplicate(log, violationTime, ruleType, log.getLastHosRuleId(), latestDutyStatus);
        }
      }
    } else {
      retrieveDutyStatusTriggerData();
      Logger.get().d(LOG_TAG, String.format(Locale.US, "createViolation(): inBlackoutPeriod for Violation(%1$d) at %2$s triggeredBy: %3$s",
              ruleType, violationTime.toUniversalString(), triggeredBy));
    }
  }

  private void createPreviousViolation(int ruleType, IHosStateChangeObcEntry hosStateChangeObcEntry, DTDateTime violationTime, String triggeredBy) {
    int violatedRuleID;
    Logger.get().d(LOG_TAG, "createPreviousViolation(): Step 1 triggeredBy: " + triggeredBy);
    // Without an OBC entry there is no time to look up the rule, so nothing is created.
    if (hosStateChangeObcEntry == null) {
      return;
    }

    DTDateTime currTime = hosStateChangeObcEntry.getDateTime();

    if (violationTime != null) {

      Logger.get().d(LOG_TAG, "createPreviousViolation(): Step 2 Start triggeredBy: " + triggeredBy);

      violatedRuleID = mDriverLog.getLastHosRuleIdByTime(currTime);
      IHosRule violatedRule = Config.getInstance().getHosRules().getRule(violatedRuleID);

      if (violatedRule == null) {

        // If the rule in effect at the entry's time is no longer configured, a default rule chosen
        // from the log and the state code is used.
        violatedRuleID = HOSApplication.getDefaultHOSRule(mDriverLog, hosStateChangeObcEntry.getStateCode());
      }

      createViolationStartEventNoDuplicate(mDriverLog, ruleType, violatedRuleID, hosStateChangeObcEntry, violationTime);
    }
  }

  public void checkForEndViolationEvent(IDriverLog log, IDutyStatusDriverLogEntry latestEntry) {
    final int latestDutyStatus = latestEntry.getDutyStatus();
    // Skips duty status 2. Any other status closes every violation that started before this entry,
    // with one end per start that is deduplicated by type and time.
    if (latestDutyStatus != 2) {
      //Get each violation start event and see if any matches. If so, create appropriate end event

      List<IViolationDriverLogEntry> violationEventList = log.getViolationStartEvents(latestEntry.getTimestamp());
      for (IViolationDriverLogEntry vStartEvent : violationEventList) {
        createViolationEndEventNoDuplicate(log, vStartEvent.getTimestamp(), vStartEvent.getType(), vStartEvent.getRuleId(), latestEntry);
      }
    }
  }

  /**
   * Synchronized on this object, which is a different monitor from mLock used inside
   * createViolation.
   */
  private synchronized void processViolations(DriverSession session, int hosStateCode, IHosStateChangeObcEntry hosStateChangeObcEntry, String triggeredBy) {

    // Only process violations for these state codes.
    switch (hosStateCode) {
      case 0:
      case 1:
      case 2:
        processViolations(session, hosStateChangeObcEntry, triggeredBy);
        break;
      default:
        break;
    }
  }

  private void processViolations(DriverSession session, IHosStateChangeObcEntry hosStateChangeObcEntry, String triggeredBy) {

    // With no rule results on the session there is nothing to evaluate. Short-haul rules and
    // results with no violation are also skipped.
    final HOSRulesResults lastHOSResult = session.getLastHOSResults();
    if (lastHOSResult == null) {
      return;
    }

    if ((!lastHOSResult.getHosRules().isShortHaulRule()) && (lastHOSResult.isInViolation())) {
      List<DTDateTime> violationTime;
      IDriverLog log = mDriverLogManager.getLog(session.getDriverId());

      //No Reset Break Violation
      violationTime = lastHOSResult.getViolationTimes(10);

      // Only the earliest time is used for these types. The Canadian types 3 to 9 below create one
      // violation for every time in the list.
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 10, "No Reset Break violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }

      //New 11 Hour Violation
      violationTime = lastHOSResult.getViolationTimes(0);
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 0, "New 11h violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }

      //New 14 Hour Violation
      violationTime = lastHOSResult.getViolationTimes(1);
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 1, "New 14h violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }

      //New BigDay 16h Violation
      violationTime = lastHOSResult.getViolationTimes(16);
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 16, "New Big day 16h violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }

      //New 7 day Violation
      violationTime = lastHOSResult.getViolationTimes(2);
      if (violationTime != null && !violationTime.isEmpty()) {
        createViolation(log, 2, "New 7d violation", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
      }


      //check for more remaining Canadian violations
      if (lastHOSResult.getHosRules().isCanadianRule()) {
        //Check for all other violation types from 3 to 9
        int currType = 3;

        while (currType <= 9) {
          violationTime = lastHOSResult.getViolationTimes(currType);
          // An empty list simply skips the loop, so only null needs a check here.
          if (violationTime != null) {
            for (DTDateTime aViolationTime : violationTime) {
              createViolation(log, currType, "New violation " + currType, hosStateChangeObcEntry, aViolationTime, triggeredBy);
            }
          }
          currType++;
        }
      } else {
        //American Specific Violations
        // check passenger seat status changed from OFF Duty
        violationTime = lastHOSResult.getViolationTimes(18);
        if (null != violationTime && !violationTime.isEmpty()) {
          createViolation(log, 18, "New Passenger seat off duty", hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
        }
      }
    }
  }


  /**
   * Check if previous violations should exist during drive
   */
  private void checkPreviousMissedViolationsDuringDriving(DTDateTime startEventTimeStamp, IHosStateChangeObcEntry currOBCEntry) {
    // Only applies when the current OBC state is 2. It re-evaluates the rules at the start of the
    // drive and at this event to find violations that arose during the drive without being logged.
    if (currOBCEntry.getCrrHosState() != 2) {
      return;
    }

    DTDateTime startDrivingTime = getStartDrivingTimeBeforeCertainTime(startEventTimeStamp);

    // Returns when the last status entry before this time is not a driving status, because then
    // there is no drive to re-check.
    if (startDrivingTime == null) {
      return;
    }

    HOSRulesResults initResult = mHosApplication.calculateHosRulesResultForCertainTime(mDriverLog, startDrivingTime);
    HOSRulesResults currResult = mHosApplication.calculateHosRulesResultForCertainTime(mDriverLog, startEventTimeStamp);

    processPreviousMissedViolationsDuringDriving(initResult, currResult);
  }

  /**
   * get the start time of drive
   */
  private DTDateTime getStartDrivingTimeBeforeCertainTime(DTDateTime certainTime) {
    DTDateTime startOnDutyTime = null;
    // Get the last duty status entry before the certain time
    IDriverLogEntry onDutyDriverLogEntry = mDriverLog.getLastDriverLogEntryBeforeCertainTime(41, certainTime);
    // Confirm it's a driving duty status
    if (onDutyDriverLogEntry != null && ((IDutyStatusDriverLogEntry) onDutyDriverLogEntry).getDutyStatus() == 2) {
      startOnDutyTime = onDutyDriverLogEntry.getTimestamp();
    }
    return startOnDutyTime;
  }

  private void processPreviousMissedViolationsDuringDriving(HOSRulesResults initResult, HOSRulesResults currResult) {
    if (initResult == null || currResult == null) {
      return;
    }

    //No Reset Break Violation
    DTDateTime initResultTimeStamp = initResult.getFirstViolationTime(10);
    DTDateTime currResultTimeStamp = currResult.getFirstViolationTime(10);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 10);

    //New 11 Hour Violation
    initResultTimeStamp = initResult.getFirstViolationTime(0);
    currResultTimeStamp = currResult.getFirstViolationTime(0);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 0);

    //New 14 Hour Violation
    initResultTimeStamp = initResult.getFirstViolationTime(1);
    currResultTimeStamp = currResult.getFirstViolationTime(1);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 1);

    //New 16 Hour Violation
    initResultTimeStamp = initResult.getFirstViolationTime(16);
    currResultTimeStamp = currResult.getFirstViolationTime(16);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 16);

    //New 7 Day Violation
    initResultTimeStamp = initResult.getFirstViolationTime(2);
    currResultTimeStamp = currResult.getFirstViolationTime(2);
    createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 2);

    //check for more remaining Canadian violations
    if (currResult.getHosRules().isCanadianRule()) {
      //Check for all other violation types from 3 to 9
      int currType = 3;
      while (currType <= 9) {
        initResultTimeStamp = initResult.getFirstViolationTime(currType);
        currResultTimeStamp = currResult.getFirstViolationTime(currType);
        createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, currType);
        currType++;
      }
    } else {
      //check U.S. seat off duty
      initResultTimeStamp = initResult.getFirstViolationTime(18);
      currResultTimeStamp = currResult.getFirstViolationTime(18);
      createPreviousMissedViolationsDuringDriving(initResultTimeStamp, currResultTimeStamp, 18);
    }
  }

  private void createPreviousMissedViolationsDuringDriving(DTDateTime initResultTimeStamp, DTDateTime currResultTimeStamp, int violationType) {

    boolean existingViolation = false;

    // A violation counts as existing only when both results report it and a start entry is already
    // logged at the earlier time.
    if (initResultTimeStamp != null && currResultTimeStamp != null &&
            mDriverLog.getViolationStartEventsAtCertainTime(violationType, initResultTimeStamp) != null) {
      existingViolation = true;
    }

    // A start entry is created at the current time when the violation is new since the drive
    // began, or when it was reported earlier but never logged. Nothing is created when the current
    // result has no violation.
    if (initResultTimeStamp == null && currResultTimeStamp != null ||
            currResultTimeStamp != null && !existingViolation) {
      int violatedRuleID = mDriverLog.getLastHosRuleIdByTime(currResultTimeStamp);
      IHosRule rule = Config.getInstance().getHosRules().checkRule(violatedRuleID);
      if (rule == null) {
        // The fallback uses initResultTimeStamp, which can be null on this path.
        violatedRuleID = HOSApplication.getDefaultHOSRule(mDriverLog, initResultTimeStamp);
      }
      createViolationStartEventNoDuplicate(mDriverLog, violationType, violatedRuleID, null, currResultTimeStamp);
    }
  }

  private void processPreviousViolations(HOSRulesResults hosRulesResults, IHosStateChangeObcEntry hosStateChangeObcEntry, String triggeredBy) {

    // Unlike processViolations, this also runs when the results are not flagged as in violation,
    // and it has no US-only type 18 check.
    if ((hosRulesResults == null) || (hosRulesResults.getHosRules().isShortHaulRule()))
      return; //Exit if there are no results or short haul mode

    List<DTDateTime> violationTime;
    //No Reset Break Violation
    violationTime = hosRulesResults.getViolationTimes(10);
    if (violationTime != null && !violationTime.isEmpty()) {
      createPreviousViolation(10, hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
    }

    //New 11 Hour Violation
    violationTime = hosRulesResults.getViolationTimes(0);
    if (violationTime != null && !violationTime.isEmpty()) {
      createPreviousViolation(0, hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
    }

    //New 14 Hour Violation
    violationTime = hosRulesResults.getViolationTimes(1);
    if (violationTime != null && !violationTime.isEmpty()) {
      createPreviousViolation(1, hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
    }

    //New 7 day Violation
    violationTime = hosRulesResults.getViolationTimes(2);
    if (violationTime != null && !violationTime.isEmpty()) {
      createPreviousViolation(2, hosStateChangeObcEntry, violationTime.get(0), triggeredBy);
    }

    //check for more remaining Canadian violations
    if (hosRulesResults.getHosRules().isCanadianRule()) {
      //Check for all other violation types from 3 to 9
      int currType = 3;
      while (currType <= 9) {
        violationTime = hosRulesResults.getViolationTimes(currType);
        if (violationTime != null) {
          for (DTDateTime aViolationTime : violationTime) {
            createPreviousViolation(currType, hosStateChangeObcEntry, aViolationTime, triggeredBy);
          }
        }
        currType++;
      }
    }
  }

  /**
   * call this function to create remark
   */
  public void checkForCoDriverOffDutyInMovingVehicle(boolean isCodriverActivity, int dutyStatus, DTDateTime creationTime) {
    final IHosRule coHosRule = mHosApplication.getCoDriverHosRule();
    if (coHosRule == null) {
      return;
    }

    // check if remark is allowed for co-driver's off duty | sleeper in moving vehicle
    if (coHosRule.getMaxOffDutyInMovingVehicleSeconds() > 0) {
      IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
      // check if the activity is the driver's or the co-driver's
      if (isCodriverActivity) {
        // For the co-driver's own action, a remark is added when the co-driver goes to status 2
        // while the co-driver log currently shows status 0.
        if (coDriverLog != null && dutyStatus == 2 && coDriverLog.getCurrentDutyStatus() == 0) {
          if (!coDriverLog.isInPassengerSeatOfMovingVehicle(creationTime) && !mLoginApplication.isCoDriverDoingLogOut()) {
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(coDriverLog, creationTime, 5, "");
          }
        }
      } else {
        final IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // For the driver's action, a remark is added when status 0 is entered while the driver log
        // shows status 2. Both cases are skipped when the co-driver is already in the passenger
        // seat of a moving vehicle at that time, or is logging out.
        if ((dutyStatus == 0) && (coDriverLog != null) && (driverLog != null) && (driverLog.getCurrentDutyStatus() == 2) && (!coDriverLog.isInPassengerSeatOfMovingVehicle(creationTime)) && (!mLoginApplication.isCoDriverDoingLogOut())) {
          mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(coDriverLog, creationTime, 5, "");
        }
      }
    }
  }

}
