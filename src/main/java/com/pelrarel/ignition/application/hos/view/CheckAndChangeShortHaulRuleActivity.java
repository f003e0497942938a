/*
 * Decides, when the driver's session shows a shift reset, whether the short haul rule may be
 * offered, then asks the driver or auto-selects it, switches the HOS rule and finishes with
 * RESULT_OK. The check runs from onResume. It works out a short haul candidate rule and compares a
 * current GPS fix (vehicle AVL first, then cached mobile GPS) with the driver's reporting
 * location. When neither fix is usable, it asks the driver to confirm that location instead.
 * Answers to the two confirm screens come back through onActivityResult, which continues into
 * afterCheckShortHaulRule and processCheckAndChangeToShortHaulRule. These steps share their state
 * through the fields, so checkIntentData in onCreate must run before the check.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Intent;
import android.os.Bundle;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.RadiusChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

/**
 * This class checks and changes short haul rules
 */
public class CheckAndChangeShortHaulRuleActivity extends BaseActivity
{
    /**
     * Extra keys read by checkIntentData: a boolean choosing the primary driver (default true) or
     * the co-driver, and an int of minutes added to the consecutive off seconds when testing
     * whether a shift reset still holds.
     */
    public static final String BUNDLE_CURRENT_DRIVER = "BUNDLE_CURRENT_DRIVER";
    public static final String BUNDLE_ADJUST_MINUTES = "BUNDLE_ADJUST_MINUTES";

    private static final String LOG_TAG = CheckAndChangeShortHaulRuleActivity.class.getSimpleName();

    private static final int DEFAULT_ADJUST_TIME = 0;

    /**
     * Request codes that let onActivityResult tell the exemption question apart from the
     * reporting-location confirmation.
     */
    private static final int REQUEST_CODE_ASK_SHORT_HAUL_EXEMPTION = 1;
    private static final int REQUEST_CODE_LOCATION_CONFIRM_SHORT_HAUL = 2;

    /**
     * mShortHaulAllowed becomes true when a GPS fix is near the reporting location or the driver
     * confirms that location; mSelectShortHaulRule becomes true when the driver accepts, or the
     * module auto-selects, short haul.
     */
    private boolean mShortHaulAllowed = false;
    private boolean mSelectShortHaulRule = false;

    private boolean mIsPrimaryDriver = true;
    private int mAdjustMinutes = DEFAULT_ADJUST_TIME;
    private DriverSession mDriverSession;
    private IDriverLog mDriverLog;

    /**
     * Starts as the default module and is replaced by the current driver's module before each
     * decision that reads it.
     */
    HOSModule mHosModule = Config.getInstance().getHosModule();
    private IHosRule mHosCurrentRule;
    private IHosRule mShortHaulRule;
    /**
     * Stays true for the life of the instance, so only the first onResume starts the check.
     */
    private boolean mCheckStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        checkIntentData();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Runs on the first resume only, so returning from a confirm screen does not repeat the
        // check.
        if (!mCheckStarted)
        {
            mCheckStarted = true;
            checkAndChangeToShortHaulRule();
        }
    }

    /**
     * Finish and return the result
     * 
     * @param bCancel Whether it is cancelled
     */
    private void returnResult(boolean bCancel)
    {
        if (!bCancel)
        {
            setResult(RESULT_OK);
        }
        else
        {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * Check the intent's data
     */
    private void checkIntentData()
    {
        // Without extras the defaults remain: primary driver and zero adjust minutes.
        Bundle b = getIntent().getExtras();

        if (b != null)
        {
            mIsPrimaryDriver = b.getBoolean(BUNDLE_CURRENT_DRIVER, true);
            mAdjustMinutes = b.getInt(BUNDLE_ADJUST_MINUTES, DEFAULT_ADJUST_TIME);
        }
    }

    /*
     * (non-Javadoc)
     * @see android.app.Activity#onActivityResult(int, int,
     * android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case REQUEST_CODE_ASK_SHORT_HAUL_EXEMPTION:

                // Any result other than RESULT_OK leaves mSelectShortHaulRule false, so processing
                // switches back to the fallback rule if the current rule is already short haul.
                if (resultCode == RESULT_OK)
                {
                    mSelectShortHaulRule = true;
                }

                processCheckAndChangeToShortHaulRule();

                break;
            case REQUEST_CODE_LOCATION_CONFIRM_SHORT_HAUL:
                if (resultCode == RESULT_OK)
                {
                    mSelectShortHaulRule = true;
                    // Confirming the reporting location both allows and selects short haul, so
                    // afterCheckShortHaulRule skips the exemption question and goes straight to
                    // processing; the RadiusChecker is seeded with the reporting location, not a
                    // GPS fix.
                    mShortHaulAllowed = true;

                    Driver driver = mDriverSession.getDriver();

                    // create the RadiusChecker
                    RadiusChecker.getInstance().initialize(mIsPrimaryDriver,
                            new GpsLocation(driver.getReportingLatitude(), driver.getReportingLongitude()));

                    // create manual DS
                    HOSApplication.setManualDutyStatusEventMobileGpsLocation(new GpsLocation(driver
                            .getReportingLatitude(), driver.getReportingLongitude()));
                    // Stores the reporting location as the manual location and passes no time.
                    mDriverSession.setManualLocationAndTime(driver.getReportingLocation(), null);
                }

                // Runs for both answers; on "no" both flags are still false from the check, which
                // leads to the fallback path.
                afterCheckShortHaulRule();

                break;
        }
    }

    /**
     * Check and change to short haul rule
     */
    private void checkAndChangeToShortHaulRule()
    {
        // Should switch short haul rule?
        mDriverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);

        // Reads the driver log for the same driver flag, so that its driver id selects the
        // per-driver HOS module.
        mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);

        // Get the configuration for the current driver
        mHosModule = Config.getInstance().getHosModule(mDriverLog.getDriverId());

        // Without HOS results there is nothing to judge, so the activity finishes with RESULT_OK
        // and no rule change.
        HOSRulesResults hosRulesResults = mDriverSession.getLastHOSResults();

        if (hosRulesResults == null)
        {
            Logger.get().i(LOG_TAG, "checkAndChangeToShortHaulRule(): hosRulesResults is null");
            afterAskForShortHaul();
            return;
        }

        // if eld exempt, do not switch rules
        Driver driver = mDriverSession.getDriver();
        if(driver.isEldExempt())
        {
            // Finishes with RESULT_OK and no rule change for an ELD-exempt driver.
            afterAskForShortHaul();
            return;
        }

        mHosCurrentRule = hosRulesResults.getHosRules();

        // The shift reset flag gates the whole offer below; the adjust check can clear it both
        // here and in the session.
        boolean bShouldShowShiftReset = mDriverSession.isShiftReset();

        // Check the adjust minutes input by user
        if (mAdjustMinutes != 0)
        {
            // Example: 30000 consecutive seconds off and an adjust of -120 minutes gives 30000 -
            // 7200 = 22800; if the rule's small reset were 36000 seconds, 22800 < 36000 clears the
            // shift reset.
            if ((hosRulesResults.getConsecSecondsOff() + (mAdjustMinutes * 60)) < mHosCurrentRule.getSmallResetSeconds())
            {
                mDriverSession.setShiftReset(false);
                bShouldShowShiftReset = false;
            }
        }

        // When the current rule is already short haul, an enabled short haul rule replaces it only
        // if the module has disabled the current one; otherwise the current rule stays the
        // candidate.
        if (mHosCurrentRule.isShortHaulRule())
        {
            if (!mHosModule.isRuleEnabled(mHosCurrentRule.getRuleId()))
            {
                mShortHaulRule = Config.getInstance().getHosRules().getEnabledShortHaulRule();
            }

            if (mShortHaulRule == null)
            {
                mShortHaulRule = mHosCurrentRule;
            }
        }
        else
        {
            // Is rule type UsFederal, UsFederalPassenger or UsState?
            IHosRule.RuleTypes eRuleType = mHosCurrentRule.getRuleType();
            // Only these three rule types look up a short haul rule; for any other type the
            // candidate falls back to the current rule, which is not short haul, so the offer
            // below is skipped.
            if (eRuleType.equals(IHosRule.RuleTypes.UsFederal)
                    || eRuleType.equals(IHosRule.RuleTypes.UsFederalPassenger)
                    || eRuleType.equals(IHosRule.RuleTypes.UsState))
            {
                mShortHaulRule = Config.getInstance().getHosRules().getEnabledShortHaulRule();
            }

            if (mShortHaulRule == null) //no short haul available
            {
                mShortHaulRule = mHosCurrentRule;
            }
        }

        // Both flags are cleared here, so a decision never carries over from earlier state.
        mShortHaulAllowed = false;
        mSelectShortHaulRule = false;
        if (bShouldShowShiftReset)
        {
            // The offer needs short haul enabled in the module and a candidate that is itself a
            // short haul rule.
            if (mHosModule.isShortHaulEnabled() && (mShortHaulRule != null) && mShortHaulRule.isShortHaulRule())
            {
                // The vehicle's validated AVL fix takes priority; cached mobile GPS is used only
                // when there is no AVL fix with valid GPS.
                AvlData avlData = IgnitionGlobals.getValidatedAvl();

                // validate GPS location for short haul
                if (avlData != null && avlData.hasValidGps())
                {
                    // Passes the half-mile radius to isSimilarLocation converted to kilometres; a
                    // fix outside that radius leaves short haul not allowed and skips the
                    // question.
                    mShortHaulAllowed = GeoUtils.isSimilarLocation(avlData.getLatitude(),
                            avlData.getLongitude(), mDriverSession.getDriver().getReportingLatitude(),
                            mDriverSession.getDriver().getReportingLongitude(),
                            GeoUtils.airMileToKm(0.5)); //With in half mile allow short haul to be selected by driver

                    if (mShortHaulAllowed)
                    {
                        // Seeds the RadiusChecker with the fix just compared, for this driver.
                        RadiusChecker.getInstance().initialize(mIsPrimaryDriver,
                                new GpsLocation(avlData.getLatitude(), avlData.getLongitude()));
                    }
                }
                else if (MobileGPSRequestManager.getInstance().isGpsLocationValid(DTDateTime.now()))
                {
                    // Read only after isGpsLocationValid has accepted the cached fix at the
                    // current time.
                    GpsLocation location = MobileGPSRequestManager.getInstance().getCachedGpsLocation();
                    mShortHaulAllowed = GeoUtils.isSimilarLocation(location.getLatitude(),
                            location.getLongitude(), mDriverSession.getDriver().getReportingLatitude(),
                            mDriverSession.getDriver().getReportingLongitude(),
                            GeoUtils.airMileToKm(0.5)); //With in half mile allow short haul to be selected by driver

                    if (mShortHaulAllowed)
                    {
                        // create the RadiusChecker
                        RadiusChecker.getInstance().initialize(mIsPrimaryDriver,
                                new GpsLocation(location.getLatitude(), location.getLongitude()));
                    }
                }
                else // no mobile location and no meta gps, check the driver's reporting location
                {
                    // The driver is asked only when the reporting coordinates are valid GPS;
                    // otherwise short haul stays not allowed and the flow continues.
                    GpsLocation location = new GpsLocation(mDriverSession.getDriver().getReportingLatitude(),
                            mDriverSession.getDriver().getReportingLongitude());

                    if (location.isValidGps())
                    {
                        // Returns early; the flow continues in onActivityResult under
                        // REQUEST_CODE_LOCATION_CONFIRM_SHORT_HAUL.
                        startConfirmActivityCannotGoBack(
                                false,
                                getString(R.string.hos_short_haul_title),
                                null,
                                false,
                                getString(R.string.hos_short_haul_at_start_location,
                                        mDriverSession.getDriver().getReportingLocation()),
                                getString(R.string.btn_yes), getString(R.string.btn_no),
                                REQUEST_CODE_LOCATION_CONFIRM_SHORT_HAUL);

                        // wait for the user's answer
                        return;
                    }
                }
            }
        }

        // after check
        afterCheckShortHaulRule();
    }

    /**
     * process check and change to short haul rule
     */
    private void processCheckAndChangeToShortHaulRule()
    {
        // The module is reloaded for the driver before the rule test.
        if (mSelectShortHaulRule)
        {
            mHosModule = Config.getInstance().getHosModule(mDriverLog.getDriverId());
            
            // Changes the rule unless the current rule is already an enabled short haul rule; if
            // the current short haul rule is disabled, mShortHaulRule holds the enabled rule found
            // in the check, or the current rule when none was found.
            if (!mHosCurrentRule.isShortHaulRule() || !mHosModule.isRuleEnabled(mHosCurrentRule.getRuleId()))
            {
                changeShortHaulRule(mShortHaulRule);
            }
        }
        else
        {
            // Short haul rule was already selected previously...so now the driver does NOT want the short haul rule anymore.
            // Therefore, we need to change back to the fallback rule or previous rule and NOT the
            // currently selected short haul rule mHosCurrentRule.
            if (mHosCurrentRule != null && mHosCurrentRule.isShortHaulRule())
            {
                // The fallback switch is skipped when HOSApplication has no instance.
                HOSApplication hos = HOSApplication.getInstance();

                if (hos != null)
                {
                    hos.switchToFallbackRule(mIsPrimaryDriver, null);
                }
            }
        }
        // Every processing path ends here with RESULT_OK, whatever the driver chose.
        afterAskForShortHaul();
    }

    /**
     * After check short haul
     */
    private void afterCheckShortHaulRule()
    {
        mHosModule = Config.getInstance().getHosModule(mDriverLog.getDriverId());

        // The question is shown only when short haul is allowed but not yet selected; otherwise
        // processing runs at once with the current flags.
        if (mShortHaulAllowed && !mSelectShortHaulRule)
        {
            if (!mHosModule.isAutoSelectShortHaul())
            {
                startConfirmActivityCannotGoBack(false, getString(R.string.hos_short_haul_title), null, false,
                        getString(R.string.hos_short_haul_ask_exemption), getString(R.string.btn_yes),
                        getString(R.string.btn_no), REQUEST_CODE_ASK_SHORT_HAUL_EXEMPTION);

                // wait for the user's answer
                return;
            }
            else
            {
                // With auto-select configured, the driver is not asked and short haul counts as
                // chosen.
                mSelectShortHaulRule = true;
            }
        }

        processCheckAndChangeToShortHaulRule();
    }

    /**
     * Change to short haul rule
     */
    private void changeShortHaulRule(IHosRule shortHaulRule)
    {
        HOSApplication hos = HOSApplication.getInstance();
        
        if (hos != null)
        {                    
            // Changes by rule id on the same driver log that chose the HOS module; nothing happens
            // without a HOSApplication instance.
            hos.changeRule(shortHaulRule.getRuleId(), mDriverLog, null);
        }
    }

    /**
     * After ask for short haul
     */
    private void afterAskForShortHaul()
    {
        // The only exit from the flow, so the caller always gets RESULT_OK.
        returnResult(false);
    }
}
