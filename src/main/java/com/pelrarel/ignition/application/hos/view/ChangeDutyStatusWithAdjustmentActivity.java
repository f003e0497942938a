/*
 * Confirms a driver's change to on duty (status 3) or off duty (status 0), then runs a chain of
 * sub-screens before writing the change. For on duty, Yes first settles any pending manual big
 * reset selection and recalculates the HOS rules with rule-change detection, then shows an early
 * on-duty warning or a short haul check. Both statuses then pass through an optional time
 * adjustment screen and a GPS check that may ask for a manual location; addDutyStatusChangeEvents
 * then writes the event, the time offset and any remark. Each sub-screen is started for a result
 * and resumes in onActivityResult by its request code, while the adjustment fields and the
 * mCheckedChangeRule and mIsPromptBigResetToDriver flags carry state between steps. The activity
 * is also the listener for HOS calculation events, recording big resets and shift resets found
 * while it recalculates.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks the driver to confirm a duty status change, with an optional time adjustment.
 */
public class ChangeDutyStatusWithAdjustmentActivity extends BaseHOSTitleBarActivity implements iHOSCalcEvents
{
   private final static String LOG_TAG = ChangeDutyStatusWithAdjustmentActivity.class.getSimpleName();

    /**
     * Used in requestDriverAdjustedTime: NONE never shows the adjustment screen, and LOGIN also
     * picks the login intent action for that screen while other modes get the logout action.
     */
    public static final int ADJUSTMENT_MODE_NONE = 0;
    public static final int ADJUSTMENT_MODE_LOGIN = 1;
    public static final int ADJUSTMENT_MODE_LOGOUT = 2;

   /**
    * Extras read in init: the title goes to the title bar, and IS_DRIVER selects the primary or
    * co-driver log and session for every lookup in this screen.
    */
   public final static String BUNDLE_ADJUST_TITLE = "BUNDLE_ADJUST_TITLE";
   public final static String BUNDLE_IS_DRIVER = "BUNDLE_IS_DRIVER";

   /**
    * When true, going on duty returns RESULT_OK to the caller instead of opening the certify
    * previous day logs screen, and the buttons stay enabled while the vehicle moves.
    */
   public final static String BUNDLE_IS_FROM_LOGIN = "BUNDLE_IS_FROM_LOGIN";

    public final static String BUNDLE_ADJUSTMENT_MODE = "BUNDLE_ADJUSTMENT_MODE";

    // Defaults to 3 (on duty) when not passed.
    public final static String BUNDLE_NEW_DUTY_STATUS = "BUNDLE_NEW_DUTY_STATUS";

    /**
     * Request codes route each sub-screen's result to its branch in onActivityResult, so they must
     * stay distinct.
     */
    private final static int REQUEST_CODE_ADJUST_TIME = 0;
    private final static int REQUEST_CODE_MANUAL_BIG_RESET_SELECTION = 1;
    private final static int REQUEST_CODE_DETECT_ON_DUTY = 2;
    private final static int REQUEST_CODE_CHECK_AND_CHANGE_SHORT_HAUL = 3;
    private final static int REQUEST_CODE_MANUAL_LOCATION = 4;
    private final static int REQUEST_CODE_MANUAL_BIG_RESET_SELECTION_SURE = 5;
    private final static int REQUEST_CODE_CERTIFY_LOGS = 6;

   /**
    * Filled by getAdjustTimeResult and consumed by addDutyStatusChangeEvents as the time of the
    * status event and of the adjustment remark.
    */
   private DTDateTime mAdjustTimestamp;

   private String mAdjustedRemark;

   /**
    * Holds the value from the last getAdjustTimeResult call and is 0 before any; it is also passed
    * to the short haul screen, which in the on-duty flow starts before adjustment runs.
    */
   private int mAdjustedMinutes;

   private boolean mIsPrimaryDriver;

    private boolean mIsFromLogin = false;

    /**
     * Only 3 and 0 make Yes do anything; when the activity gets no extras at all this field stays
     * 0, so the off duty message and path are used.
     */
    private int mNewDutyStatus;

    private Button mYesButton;
    private Button mNoButton;

    /**
     * Set when a manual location comes back and cleared by afterTimeAdjusted once the GPS check
     * passes; it picks which change-event call addDutyStatusChangeEvents makes.
     */
    private boolean mIsManualLocation;

    private int mAdjustmentMode;

    /**
     * True once detectRuleChangeAfterCheckBigReset has run in this attempt, so the big reset
     * result handlers go straight to detectOnDuty instead of detecting a rule change again.
     */
    private boolean mCheckedChangeRule;

    /**
     * True when checkForBigResetSelectionBeforeOnDuty already showed the big reset prompt, so
     * prepareOnDutyCheck does not prompt again after recalculating.
     */
    private boolean mIsPromptBigResetToDriver;

    /**
     * Set only when the log exists and no valid geo location is available, from the mobile GPS
     * cache or the duty status event location; otherwise it keeps any earlier value, null at
     * first.
     */
    private GpsLocation mCachedMobileLocation;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.common_confirm);

      init();
   }

   private void init()
   {
      String title = "";

      // With no extras the title stays empty, the driver is treated as co-driver and the status
      // stays 0.
      Bundle v_bundle = getIntent().getExtras();

      if (v_bundle != null)
      {
         title = v_bundle.getString(ChangeDutyStatusWithAdjustmentActivity.BUNDLE_ADJUST_TITLE);
         mIsPrimaryDriver = v_bundle.getBoolean(ChangeDutyStatusWithAdjustmentActivity.BUNDLE_IS_DRIVER);
         mIsFromLogin = v_bundle.getBoolean(BUNDLE_IS_FROM_LOGIN, false);
          mAdjustmentMode = v_bundle.getInt(BUNDLE_ADJUSTMENT_MODE, ADJUSTMENT_MODE_NONE);
          mNewDutyStatus = v_bundle.getInt(BUNDLE_NEW_DUTY_STATUS, 3);
      }

      // The shared confirm layout's alert area is not used by this screen.
      findViewById(R.id.alert_layout).setVisibility(View.GONE);
      initTitleBar(false, title, 0);

      // Fetched once here and captured by the Yes listener, which then uses these references
      // rather than fetching again; either may be null.
      final IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
      final DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);

      TextView messageTV = (TextView)this.findViewById(R.id.confirm_message);
      if (mNewDutyStatus == 3)
         messageTV.setText(getString(R.string.hos_prompt_driver_change_status_on));
      else
         messageTV.setText(getString(R.string.hos_prompt_driver_change_status_off));

      mYesButton = (Button) findViewById(R.id.btn_yes);
      mYesButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
             // On duty goes through the big reset and rule checks before adjustment; off duty goes
             // straight to adjustment.
             if (mNewDutyStatus == 3)
             {
                 checkForBigResetSelectionBeforeOnDuty(driverSession, driverLog);
             }
             else if (mNewDutyStatus == 0)
             {
                 requestDriverAdjustedTime(driverSession, driverLog);
             }
         }
      });

      mNoButton = (Button) findViewById(R.id.btn_no);
      mNoButton.setOnClickListener(new View.OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            // Cancelling writes nothing and reports RESULT_CANCELED, unlike most other exits,
            // which report RESULT_OK.
            setResult(RESULT_CANCELED);
            finish();
         }
      });

       // Applies the current motion state at once so the buttons start disabled when the vehicle
       // is already moving.
       onMotionStateChanged(VehicleApplication.getInstance().isInMotion());
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data)
   {
      super.onActivityResult(requestCode, resultCode, data);

       // Fetched for each result; handlers that need a log check it for null themselves.
       final IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
       final DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);

      switch (requestCode)
      {
         case REQUEST_CODE_ADJUST_TIME:

            // Only the adjusted result continues; any other result finishes with RESULT_OK and no
            // status written.
            if (resultCode == AdjustDSTimeActivity.RESULT_ADJUSTED)
            {
               getAdjustTimeResult(data);
                afterTimeAdjusted(driverSession, driverLog);
            }
            else
            {
                setResult(RESULT_OK);
               finish();
            }
            break;

         case REQUEST_CODE_MANUAL_BIG_RESET_SELECTION:

            if (driverLog != null)
            {
               if (resultCode == RESULT_OK)
               {
                  // Accepting the selection records a remark of type 4 at the pending big reset
                  // time and clears it, then either goes on to detectOnDuty or, if the rule check
                  // has not run yet, runs it first.
                  mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, driverSession.getManualBigResetTime(), 4, "");
                  driverSession.setManualBigResetTime(null);
                   if (mCheckedChangeRule)
                   {
                       detectOnDuty(driverSession, driverLog);
                   }
                   else
                   {
                       // The recalculation in prepareOnDutyCheck may find another big reset, which
                       // prompts again because mIsPromptBigResetToDriver is already true only when
                       // the first prompt came from the initial check.
                       detectRuleChangeAfterCheckBigReset(driverSession, driverLog);
                       // re-calculate the rule without the big reset time
                       prepareOnDutyCheck(driverSession, driverLog);
                   }
               }
               else
               {
                   // Declining asks for confirmation citing the effective rule's big reset length
                   // in whole hours, e.g. 122400 seconds gives 34; it is 0 when there are no last
                   // results.
                   int maxBigReset = 0;
                   HOSRulesResults lastResults = driverSession.getLastHOSResults();
                   if (lastResults != null)
                   {
                       maxBigReset = lastResults.getEffectiveRuleBigResetSeconds()/3600;
                   }

                   startConfirmActivityCannotGoBack(false,
                           getString(R.string.hos_manual_big_reset_selection_title),
                           null,
                           false,
                           getString(R.string.hos_manual_big_reset_selection_sure_msg, maxBigReset),
                           getString(R.string.btn_yes),
                           getString(R.string.btn_no),
                           REQUEST_CODE_MANUAL_BIG_RESET_SELECTION_SURE);
               }
            }
            break;

         case REQUEST_CODE_MANUAL_BIG_RESET_SELECTION_SURE:
             if (driverLog != null)
             {
                 if (resultCode == RESULT_OK)
                 {
                     // Confirming the decline records a remark of type 8 instead of 4, then
                     // continues the same way as accepting.
                     mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, driverSession.getManualBigResetTime(), 8, "");
                     driverSession.setManualBigResetTime(null);
                     if (mCheckedChangeRule)
                     {
                         detectOnDuty(driverSession, driverLog);
                     }
                     else
                     {
                         detectRuleChangeAfterCheckBigReset(driverSession, driverLog);
                         // re-calculate the rule without the big reset time
                         prepareOnDutyCheck(driverSession, driverLog);
                     }
                 }
                 else
                 {
                     // Declining the confirmation returns to the original selection prompt, so the
                     // driver moves between the two prompts until one is accepted.
                     startConfirmActivityCannotGoBack(false,
                             getString(R.string.hos_manual_big_reset_selection_title),
                             null,
                             false,
                             getString(R.string.hos_manual_big_reset_selection_msg),
                             getString(R.string.btn_yes),
                             getString(R.string.btn_no),
                             REQUEST_CODE_MANUAL_BIG_RESET_SELECTION);
                 }
             }
             break;

         case REQUEST_CODE_DETECT_ON_DUTY:

            // Any result other than OK ends the screen with RESULT_OK and no status written.
            if (resultCode == RESULT_OK)
            {
                requestDriverAdjustedTime(driverSession, driverLog);
            }
            else
            {
                setResult(RESULT_OK);
               finish();
            }
            break;

             case REQUEST_CODE_MANUAL_LOCATION:
                 // Without data the handler returns and the screen stays open with nothing
                 // written.
                 if (data == null)
                 {
                     return;
                 }
                 Bundle v_bundle = data.getExtras();
                 if (v_bundle != null)
                 {
                     // Makes addDutyStatusChangeEvents use the manual-location form of the change
                     // event.
                     mIsManualLocation = true;
                     // Get entered manual location
                     String v_manualLocation = v_bundle.getString("BUNDLE_MANUAL_LOCATION");

                     // Falls back to now when the deferred time is missing; checkValidGPSLocation
                     // sends the login time plus one second.
                     long timestampLong = v_bundle.getLong("BUNDLE_DEFERRED_DSCHANGE", DTDateTime.now().getTime());
                     DTDateTime timestampBean = new DTDateTime(timestampLong);

                     driverSession.setManualLocationAndTime(v_manualLocation, timestampBean);

                     // Change duty status immediately for cases that checking GPS valid later than the person's entering time too long
                     if (driverLog != null)
                     {
                         // Writes straight away without a second GPS check, using the adjustment
                         // values already stored by getAdjustTimeResult.
                         addDutyStatusChangeEvents(driverSession, driverLog);
                     }
                 }
                 break;

            case REQUEST_CODE_CHECK_AND_CHANGE_SHORT_HAUL:

                // Here we do NOT care what the user's choice is
                requestDriverAdjustedTime(driverSession, driverLog);
                break;

         case REQUEST_CODE_CERTIFY_LOGS:

            // The certify screen's outcome is not checked; the status is already written by then.
            setResult(RESULT_OK);
            finish();
            break;

         default:
            break;
      }
   }

   /**
    * Retrieve the data passed back from AdjustDSTimeActivity.
    */
   private void getAdjustTimeResult(Intent data)
   {
      // Called with null from requestDriverAdjustedTime when no adjustment screen is shown, giving
      // no offset, no remark and the current time.
      if ((data != null) && (data.getExtras() != null))
      {
         Bundle bundle = data.getExtras();
         mAdjustedMinutes = bundle.getInt("BUNDLE_ADJUSTED_MINUTES");
         mAdjustedRemark = bundle.getString("BUNDLE_ADJUSTED_REMARK");
         // If the extra is absent, getLong returns 0 and the timestamp is built from 0.
         long timeLong = bundle.getLong("BUNDLE_HOS_ADJUST_DS_TIME");
         mAdjustTimestamp = new DTDateTime(timeLong);
      }
      else
      {
         // No adjustment data: use the current time without offset or remark.
         mAdjustedMinutes = 0;
         mAdjustedRemark = "";
         mAdjustTimestamp = DTDateTime.now();
      }
   }

   private void requestDriverAdjustedTime(DriverSession driverSession, IDriverLog driverLog)
   {
      // The result handlers may pass a null driverLog; settings are then looked up for an empty
      // driver id, and afterTimeAdjusted tolerates the null log.
      String driverId = (driverLog != null) ? driverLog.getDriverId() : "";
      // From the condition below, setting 0 turns adjustment off, 2 turns it off for login only
      // and 1 turns it off for logout only.
      final int adjustmentDSChangeSetting = Config.getInstance().getHosModule(driverId).getManualAdjustmentDSChange();

      // Figure out if we should display adjust time screen or not.
      boolean adjustTime = false;

       // Ask for an adjustment unless the mode or the setting turns it off, or the setting does not apply to this mode.
       if ((mAdjustmentMode != ADJUSTMENT_MODE_NONE) && (adjustmentDSChangeSetting != 0)
               && ((mAdjustmentMode != ADJUSTMENT_MODE_LOGIN) || (adjustmentDSChangeSetting != 2))
               && ((mAdjustmentMode != ADJUSTMENT_MODE_LOGOUT) || (adjustmentDSChangeSetting != 1)))
       {
           adjustTime = true;
       }

       // Example: mode LOGIN with setting 1 shows the screen and with setting 2 does not; mode
       // LOGOUT with setting 2 shows it and with setting 1 does not.
       if (adjustTime)
       {
           // Start Adjust Duty Status activity
           Intent intent = new Intent(this, AdjustDSTimeActivity.class);
           Bundle bundle = new Bundle();
           bundle.putString("BUNDLE_ADJUST_TITLE", getString(R.string.hos_adjust_duty_time_title));
           bundle.putBoolean("BUNDLE_IS_DRIVER", mIsPrimaryDriver);
           // A remark is optional on the adjustment screen.
           bundle.putBoolean("BUNDLE_REQUIRE_REMARK", false);

           // Any mode other than LOGIN that reaches here, including LOGOUT, gets the logout
           // action.
           String action = (mAdjustmentMode == ADJUSTMENT_MODE_LOGIN) ? "BUNDLE_HOS_LOGIN" : "BUNDLE_HOS_LOGOUT";
           intent.setAction(action);

           intent.putExtras(bundle);
           startActivityForResult(intent, REQUEST_CODE_ADJUST_TIME);
       }
       else
       {
           // No screen: zero offset, no remark, the current time, then the GPS check and write
           // follow directly.
           getAdjustTimeResult(null);
           afterTimeAdjusted(driverSession, driverLog);
       }
   }

    private void checkForBigResetSelectionBeforeOnDuty(DriverSession driverSession, IDriverLog driverLog)
    {
        // Both flags are reset on each Yes press so a new attempt starts its checks again.
        mCheckedChangeRule = false;
        mIsPromptBigResetToDriver = false;
        // A detected big reset is waiting for the driver's selection
        if (driverSession.getValidManualBigResetTime() != null)
        {
            mIsPromptBigResetToDriver = true;
            // The driver's answer returns under REQUEST_CODE_MANUAL_BIG_RESET_SELECTION.
            startConfirmActivityCannotGoBack(false,
                    getString(R.string.hos_manual_big_reset_selection_title),
                    null,
                    false,
                    getString(R.string.hos_manual_big_reset_selection_msg),
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no),
                    REQUEST_CODE_MANUAL_BIG_RESET_SELECTION);
        }
        else
        {
            // No pending big reset: check for a rule change, then recalculate and decide whether
            // to prompt.
            detectRuleChangeAfterCheckBigReset(driverSession, driverLog);
            prepareOnDutyCheck(driverSession, driverLog);
        }
    }

    /**
     * Stores fresh HOS results in the session before detectChangeRule runs, then marks the rule
     * check done; the calculation may call onNewBigResetEvent and set a pending big reset.
     */
    private void detectRuleChangeAfterCheckBigReset(DriverSession driverSession, IDriverLog driverLog) {
        // check and change rule,then calculate
        driverSession.setLastHOSResults(calculateHOSRuleResults(driverLog));

        //detect change rule with the flag
        HOSApplication.getInstance().detectChangeRule(driverLog, mIsPrimaryDriver, 3);

        mCheckedChangeRule = true;
    }

    /**
     * Recalculates after a possible rule change, since the rule used affects the results and any
     * big reset found; prompts only if a big reset is pending and no prompt was shown yet, else
     * continues to detectOnDuty.
     */
    private void prepareOnDutyCheck(DriverSession driverSession, IDriverLog driverLog)
    {
        driverSession.setLastHOSResults(calculateHOSRuleResults(driverLog));
        if (driverSession.getValidManualBigResetTime() != null && !mIsPromptBigResetToDriver)
        {
            startConfirmActivityCannotGoBack(false,
                    getString(R.string.hos_manual_big_reset_selection_title),
                    null,
                    false,
                    getString(R.string.hos_manual_big_reset_selection_msg),
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no),
                    REQUEST_CODE_MANUAL_BIG_RESET_SELECTION);
        }
        else
        {
            detectOnDuty(driverSession, driverLog);
        }
    }
    /**
     * Returns null for a null log or when the log's last rule id is unknown; this activity is
     * registered for calculation events only during calculate, so its event handlers run inside
     * that call.
     */
    private HOSRulesResults calculateHOSRuleResults(IDriverLog pDriverLog)
    {
        if (pDriverLog == null)
        {
            return null;
        }
        DTDateTime v_current = DTDateTime.now();
        int lastHosRuleId = pDriverLog.getLastHosRuleId();
        IHosRule lastRule = Config.getInstance().getHosRules().getRule(lastHosRuleId);
        if (lastRule == null)
        {
            return null;
        }
        HOSCalc v_hosCalc = new HOSCalc(lastRule);
        v_hosCalc.addHOSCalcEvents(this);
        // calculate the remaining time and change status for all.
        List<IDriverLogEntry> v_dSEntries = pDriverLog.getHosEngineCalcEntries(v_current, 2);

        // Covers every rule in effect from the earliest calculation entry to now.
        List<IHosRule> appliedHOSRules = pDriverLog.getUniqueHosRules(IDriverLog.getEarliestDt(v_dSEntries), v_current);

        String driverId = pDriverLog.getDriverId();
        Driver driver = LoginApplication.getInstance().getDriverById(driverId);
        // A driver not found by id counts as not pairing.
        boolean willPairFromDriver = (driver != null)? driver.getSBWillPair() : false;
        HOSRulesResults v_results = v_hosCalc.calculate(appliedHOSRules, v_dSEntries, v_current, DTUtils.getTimeOffsets(), pDriverLog.getDayStartHour(), willPairFromDriver, false);
        v_hosCalc.removeHOSCalcEvents(this);
        return v_results;
    }

    private void detectOnDuty(DriverSession driverSession, IDriverLog driverLog)
    {
        HOSApplication hosApplication = HOSApplication.getInstance();

        // A missing session, log, application or last results stops the flow here with the screen
        // still showing.
        if ((driverSession == null) || (driverLog == null) || (hosApplication == null))
        {
            return;
        }
        HOSRulesResults lastResults = driverSession.getLastHOSResults();

        if (lastResults == null)
        {
            return;
        }

        boolean isEarlyOnDutyWarning = hosApplication.isEarlyOnDutyWarningRequired();
        if (isEarlyOnDutyWarning)
        {
            // The answer comes back through processConfirmDialogClickOk or
            // processConfirmDialogClickNo.
            startDialogBox(getString(R.string.hos_warn_title), hosApplication.getEarlyOnDutyMessage(), IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
        }
        else
        {
            // The short haul screen's result returns under
            // REQUEST_CODE_CHECK_AND_CHANGE_SHORT_HAUL and always continues to adjustment.
            if (hosApplication.isEligibleForShortHaul(mIsPrimaryDriver, 3))
            {
                // show do you wish to take short haul
                startCheckAndChangeShortHaul();
            }
            else
            {
                afterCheckAndChangeShortHaul();
            }
        }
    }

    private void startCheckAndChangeShortHaul()
    {
        Intent intent = new Intent(this, CheckAndChangeShortHaulRuleActivity.class);
        intent.putExtra("BUNDLE_CURRENT_DRIVER", mIsPrimaryDriver);
        intent.putExtra("BUNDLE_ADJUST_MINUTES", mAdjustedMinutes);
        startActivityForResult(intent, REQUEST_CODE_CHECK_AND_CHANGE_SHORT_HAUL);
    }

    private void afterCheckAndChangeShortHaul()
    {
        final IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        final DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);

        requestDriverAdjustedTime(driverSession, driverLog);
    }

    /**
     * Returns false only when it has started the manual location screen, in which case the write
     * happens later in onActivityResult; a valid geo location returns true without caching
     * anything.
     */
    private boolean checkValidGPSLocation()
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        // Without a valid GPS location, use a cached mobile location or ask for a manual location
        GpsLocation v_gpsLocation = IgnitionGlobals.getValidGeoLocation();
        if (driverLog != null && v_gpsLocation == null)
        {
            boolean valid = MobileGPSRequestManager.getInstance().isGpsLocationValid(DTDateTime.now());
            if (valid)
            {
                // Second choice: the mobile GPS cache when its fix is valid now; third choice is
                // the duty status event mobile location; only without both is a manual location
                // asked for.
                mCachedMobileLocation = MobileGPSRequestManager.getInstance().getCachedGpsLocation();
            }
            else if (HOSApplication.getDutyStatusEventMobileGpsLocation() == null)
            {
                // Start "Enter Manual Location" activity
                Intent v_intent = new Intent(IgnitionApp.getContext(), HOSDSManualLocationActivity.class);
                Bundle v_bundle = new Bundle();
                v_bundle.putInt("BUNDLE_INPUT_TIMEOUT", 3600);
                v_bundle.putBoolean("BUNDLE_MANUAL_LOCATION_CANCELLABLE", false);
                // The deferred time sent is the session login time plus one second, which the
                // result handler stores with the manual location.
                v_bundle.putLong("BUNDLE_DEFERRED_DSCHANGE", LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getLoginTime().getDateOffsetBySeconds(1).getTime());
                v_intent.putExtras(v_bundle);
                startActivityForResult(v_intent, REQUEST_CODE_MANUAL_LOCATION);
                return false;
            }
            else
            {
                mCachedMobileLocation = HOSApplication.getDutyStatusEventMobileGpsLocation();
            }
        }
        return true;
    }

    private void addDutyStatusChangeEvents(DriverSession driverSession, IDriverLog driverLog)
    {
        // When the log is already in the new status, nothing is written and the screen finishes
        // with RESULT_OK.
        if (driverLog.getCurrentDutyStatus() != mNewDutyStatus)
        {
            HOSProcessor hosProcessor = HOSProcessor.getInstance();

             // After time is adjusted, change the status of the driver's log.
             if (!mIsManualLocation)
             {
                 // The non-manual form passes the cached mobile location and always updates the
                 // session's selected status.
                 hosProcessor.getDutyStatusHandler().changeDutyStatusEventNoCheckInputManualLocation(driverLog,
                         mNewDutyStatus,
                         mAdjustTimestamp,
                         mAdjustedMinutes,
                         false,
                         null,
                        mCachedMobileLocation);
                 
                 // Set the new selected duty status to the driver session.
                 driverSession.setSelectedDutyStatus(mNewDutyStatus, mAdjustTimestamp, false);
             }
             else
             {
                 hosProcessor.getDutyStatusHandler().changeDutyStatusEventNoCheckInputManualLocation(driverLog,
                         mNewDutyStatus,
                         mAdjustTimestamp,
                         driverSession.getManualLocation(),
                         mAdjustedMinutes,
                         false);
                
                 // In the manual form the session's selected status is updated only when the
                 // session has a deferred change time.
                 if (driverSession.getDeferredDSChangeTimestamp() != null)
                 {
                     driverSession.setSelectedDutyStatus(mNewDutyStatus, mAdjustTimestamp, false);
                 }
             }
             // Save offset time.
             hosProcessor.setDriverTimeOffset(mAdjustedMinutes, mIsPrimaryDriver);

             // Add a remark if a comment was entered.
             if (StringUtils.hasContent(mAdjustedRemark))
             {
                 // The remark is prefixed and written as entry type 2 at the adjusted time.
                 String remark = "Adjust time: " + mAdjustedRemark;
                 mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, mAdjustTimestamp, 2, remark);
             }

             // After going on duty, return to login or certify the previous day logs.
             if (mNewDutyStatus == 3)
             {
                 // Static field, so clearing it affects every BaseActivity, not only this screen.
                 BaseActivity.mHasHomeMenu = false;

                 // return back from login screen
                 if (mIsFromLogin)
                 {
                     setResult(RESULT_OK);
                     finish();
                 }
                 else
                 {
                     // The certify screen's return finishes this one under
                     // REQUEST_CODE_CERTIFY_LOGS.
                     Intent intent = new Intent(this, CertifyPreviousDayLogsActivity.class);
                     intent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", mIsPrimaryDriver);
                     startActivityForResult(intent, REQUEST_CODE_CERTIFY_LOGS);
                 }
             }
             else
             {
                setResult(RESULT_OK);
                finish();
             }
        }
        else
        {
           setResult(RESULT_OK);
           finish();
        }
    }

    /**
     * The flag reset and the write run only when no manual location was requested; otherwise the
     * manual location result handler writes instead.
     */
    private void afterTimeAdjusted(DriverSession driverSession, IDriverLog driverLog)
    {
        if (checkValidGPSLocation())
        {
            mIsManualLocation = false;

            if ((driverLog != null) && (driverSession != null))
            {
                addDutyStatusChangeEvents(driverSession, driverLog);
            }
        }
    }

    /**
     * Lists of big resets are ignored; only onNewBigResetEvent acts on a single one.
     */
    @Override
    public void onBigResetsEvent(HOSCalc calc, ArrayList<DTDateTime> arrayList)
    {

    }

    /**
     * With auto selection the big reset is recorded at once as a type 4 remark; otherwise the
     * first one found is kept as the pending manual time that drives the selection prompt.
     */
    @Override
    public void onNewBigResetEvent(HOSCalc calc, DTDateTime dtDateTime)
    {
        final IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        final DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        
        if (driverLog != null)
        {
            if(Config.getInstance().getHosModule(driverLog.getDriverId()).getAutoBigResetSelection())
            {
                mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, dtDateTime, 4, "");
            }
            else
            {
                // Keep an already recorded manual big reset time
                if (driverSession.getManualBigResetTime() == null)
                {
                    driverSession.setManualBigResetTime(dtDateTime);
                }
            }
        }
    }

    /**
     * Sets the session's shift reset flag once when the calculation reports a shift reset and the
     * log exists.
     */
    @Override
    public void onShiftResetEvent(HOSCalc calc, DTDateTime dtDateTime)
    {
        final IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        final DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        if(driverLog != null && !driverSession.isShiftReset())
        {
            driverSession.setShiftReset(true);
        }
    }

    @Override
    public void onCanadianDeferralViolation(HOSCalc calc, DTDateTime dtDateTime, int ruleType)
    {
        
    }

    /**
     * Accepting the early on-duty warning goes straight to adjustment, skipping the short haul
     * check.
     */
    @Override
    protected void processConfirmDialogClickOk()
    {
        super.processConfirmDialogClickOk();
        final IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        final DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        requestDriverAdjustedTime(driverSession, driverLog);
    }

    /**
     * Declining the warning writes nothing and finishes with RESULT_OK.
     */
    @Override
    protected void processConfirmDialogClickNo()
    {
        super.processConfirmDialogClickNo();
        
        setResult(RESULT_OK);
        finish();
    }

    /**
     * A co-driver allowed to act while moving keeps the buttons as they are; otherwise they are
     * disabled while moving unless opened from login, e.g. a primary driver in motion outside
     * login gets both disabled.
     */
    @Override
    public void onMotionStateChanged(boolean isInMotion)
    {
        IDriverLog log = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        // Without a log the settings are looked up for an empty driver id.
        String driverID = (log != null) ? log.getDriverId() : "";

        boolean allowCoDriverWhileMotion = Config.getInstance().getHosModule(driverID).isAllowCoDriverWhileMotion();

        if (mIsPrimaryDriver || !allowCoDriverWhileMotion)
        {
            super.invalidateOptionsMenu();

            boolean disableButtons = (isInMotion && !mIsFromLogin);

            if (mYesButton != null)
            {
                mYesButton.setEnabled(!disableButtons);
            }

            if (mNoButton != null)
            {
                mNoButton.setEnabled(!disableButtons);
            }
        }
    }
}
