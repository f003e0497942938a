/*
 * Shows a read-only hours-of-service summary for one driver: on-duty, drive and cycle time left,
 * the last resets, and sleeper-berth totals. onCreate inflates the layout, then getLastHOSResults
 * picks the driver session and driver log. Only when a last result exists does setAdvisorContent
 * bind the views and setAdvisorValue fill them. The rule's calc id chooses between two label sets.
 * For calc id 0 it works out the time until the next berth or reset into the temp field; otherwise
 * it shows three extra rows with fixed "0:00" text.
 */
package com.pelrarel.ignition.application.hos.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

public class LogAdvisorActivity extends BaseHOSTitleBarActivity
{
    /**
     * Value views. Each is written by setAdvisorValue with a leading space before the formatted
     * text.
     */
    private TextView mDuty;
    private TextView mDrive;
    private TextView mType;
    private TextView mWeekly;
    private TextView mWeeklyReset;
    private TextView mDailyReset;
    private TextView mShortBerth;
    private TextView mCurrentOff;
    private TextView mCurrentBerth;
    private TextView mPreviousBerth;
    private TextView mLastOff;
    private TextView mDeferral;
    private TextView mLongOff;
    private Button mButtonOK;
    private LinearLayout mLongOffView;
    private LinearLayout mLastOffView;
    private LinearLayout mDeferralView;

    /**
     * Driver log for the selected driver; setAdvisorValue reads the last rule id and the current
     * duty status from it.
     */
    private IDriverLog mMevLog = null;
    /**
     * Stays null when the session has no HOS results; initialze then stops before any view is
     * bound.
     */
    private HOSRulesResults mLastResults = null;
    private LoginApplication mLoginApplication;
    /**
     * Label views whose text depends on the rule's calc id, so one layout serves both label sets.
     */
    private TextView mWeeklyView;
    private TextView mWeeklyResetView;
    private TextView mDailyResetView;
    private TextView mShortBerthView;
    private TextView mCurrentBerthView;
    private TextView mPreviousBerthView;

    /**
     * Seconds left until the next berth or reset milestone, shown in mShortBerth while on a break.
     * It starts at 0 and is assigned only inside the break branches of setAdvisorValue.
     */
    private int temp = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hos_log_advisor);
        initTitleBar(true, getString(R.string.hos_log_advisor_title), null);
        // Order matters: results and the driver log must be loaded before the views are bound and
        // filled.
        initialze();
    }

    private void initialze()
    {
        getLastHOSResults();
        // Without results the views keep the text the layout inflated with, and only the title bar
        // and layout are shown.
        if(mLastResults == null)
        {
            return;
        }
        setAdvisorContent();
        setAdvisorValue();
    }

    private void setAdvisorValue()
    {
        // The last rule id recorded in the driver log selects which rule's labels and thresholds
        // apply.
        int rule = mMevLog.getLastHosRuleId();
        // No rule recorded yet, fall back to the default rule
        if (rule < 0)
        {
            rule = HOSApplication.getDefaultHOSRule(mMevLog, DTDateTime.now());
        }

        // The rule is looked up in the shared configuration. If it is missing the method returns
        // before any value is written, including the rule abbreviation.
        IHosRule calcRule = Config.getInstance().getHosRules().getRule(rule);
        if (calcRule == null)
            return;

        // Each time value is an int number of seconds taken from the cached results; none is
        // recomputed here.
        int currOnDutySecondsLeft = mLastResults.getOnDutySecondsLeft();
        int currDriveSecondsLeft = mLastResults.getDriveSecondsLeftToViolation();
        int currCumulatedSecondsForReset = mLastResults.getConsecSecondsOff();
        int mCurrCycleSecondsLeft = mLastResults.getTotalLongOnDutySecondsLeft();
        mType.setText(getString(R.string.hos_log_advisor_rule, calcRule.getRuleAbbreviation()));

        String dutyTime = StringUtils.secondsToTruncatedMinutesPretty(currOnDutySecondsLeft);
        mDuty.setText(" " + dutyTime);
        String driveTime = StringUtils.secondsToTruncatedMinutesPretty(currDriveSecondsLeft);
        mDrive.setText(" " + driveTime);
        String currCumulatedSeconds = StringUtils.secondsToTruncatedMinutesPretty(currCumulatedSecondsForReset);
        mCurrentOff.setText(" " + currCumulatedSeconds);
        mWeekly.setText(" " + StringUtils.secondsToTruncatedMinutesPretty(mCurrCycleSecondsLeft));
        // A missing reset time shows the "none" string. Otherwise the time is converted to local
        // time before formatting.
        if(mLastResults.getLastBigResetDateTime() == null)
        {
            mWeeklyReset.setText(" " + getString(R.string.hos_log_advisor_none));
        }
        else
        {
            mWeeklyReset.setText(" " + DTUtils.toLocal(mLastResults.getLastBigResetDateTime()).toUniversalString());
        }
        if(mLastResults.getLastSmallResetDateTime() == null)
        {
            mDailyReset.setText(" " + getString(R.string.hos_log_advisor_none));
        }
        else
        {
            mDailyReset.setText(" " + DTUtils.toLocal(mLastResults.getLastSmallResetDateTime()).toUniversalString());
        }
        // A missing current or previous break period counts as 0 sleeper-berth seconds rather than
        // being skipped.
        mCurrentBerth.setText(" " + StringUtils.secondsToTruncatedMinutesPretty(
                mLastResults.getCurrBreakPeriod() == null ? 0L : mLastResults.getCurrBreakPeriod().getSleeperBerthSeconds()));
        mPreviousBerth.setText(" " + StringUtils.secondsToTruncatedMinutesPretty(
                (mLastResults.getPrevBreakPeriod() == null) ? 0L : mLastResults.getPrevBreakPeriod().getSleeperBerthSeconds()));
        // Calc id 0 uses the weekly/daily reset and sleeper-berth labels; any other id uses the
        // alternate labels in the else branch.
        if(calcRule.getCalcId() == 0)
        {
            mWeeklyView.setText(getString(R.string.hos_log_advisor_weekly));
            mWeeklyResetView.setText(getString(R.string.hos_log_advisor_weekly_reset));
            mDailyResetView.setText(getString(R.string.hos_log_advisor_daily_reset));
            int dutyStatus = mMevLog.getCurrentDutyStatus();
            int breakDurationSeconds = 0;
            // While the driver is in a break status, the row shows a countdown; otherwise it shows
            // the end time of the current break.
            if(DutyStatus.isBreak(dutyStatus))
            {
                // Duty status value 1 measures progress from the current break's own duration.
                // Other break statuses use the consecutive off-duty seconds.
                if(dutyStatus == 1)
                {
                    if(mLastResults.getCurrBreakPeriod() != null ) breakDurationSeconds = mLastResults.getCurrBreakPeriod().getDurationSeconds();
                    // Example: with a minimal berth period of 7200 s and a 3000 s break, the label
                    // is short berth and temp = 7200 - 3000 = 4200 s.
                    if(breakDurationSeconds < mLastResults.getSbMinimalBreakPeriodSeconds())
                    {
                        mShortBerthView.setText(getString(R.string.hos_log_advisor_off_short_berth));
                        temp = mLastResults.getSbMinimalBreakPeriodSeconds() - breakDurationSeconds;
                    }
                    else if(breakDurationSeconds >= mLastResults.getSbMinimalBreakPeriodSeconds()
                        && breakDurationSeconds < mLastResults.getSbLongerSleeperBerthSeconds())
                    {
                        mShortBerthView.setText(getString(R.string.hos_log_advisor_off_long_berth));
                        temp = mLastResults.getSbLongerSleeperBerthSeconds() - breakDurationSeconds;
                    }
                    // Replacing the cumulative off-duty value with this break's duration makes the
                    // reset checks below measure only the current break.
                    currCumulatedSecondsForReset = breakDurationSeconds;
                }
                else
                {
                    // Below the small-reset threshold the countdown targets the daily reset.
                    if(currCumulatedSecondsForReset < mLastResults.getRuleSmallResetSeconds())
                    {
                        mShortBerthView.setText(getString(R.string.hos_log_advisor_dailly_reset_complete));
                        temp = mLastResults.getRuleSmallResetSeconds() - currCumulatedSecondsForReset;
                    }

                }
                // These checks run after the branches above and overwrite their label and temp
                // when they match. Example: longer berth 28800 s, small reset 36000 s, cumulative
                // 30000 s gives the daily-reset label and temp = 6000 s.
                if(currCumulatedSecondsForReset >= mLastResults.getSbLongerSleeperBerthSeconds()
                    && currCumulatedSecondsForReset < mLastResults.getRuleSmallResetSeconds())
                {
                    mShortBerthView.setText(getString(R.string.hos_log_advisor_dailly_reset_complete));
                    temp = mLastResults.getRuleSmallResetSeconds() - currCumulatedSecondsForReset;
                }
                else if(currCumulatedSecondsForReset >= mLastResults.getRuleSmallResetSeconds()
                    && currCumulatedSecondsForReset <= mLastResults.getEffectiveRuleBigResetSeconds())
                {
                    // The upper bound is inclusive, so exactly reaching the big-reset value gives
                    // a countdown of 0.
                    mShortBerthView.setText(getString(R.string.hos_log_advisor_weekly_reset_complete));
                    temp = mLastResults.getEffectiveRuleBigResetSeconds() - currCumulatedSecondsForReset;
                }
                // While on a break, show the time remaining until the next berth period or reset completes
                mShortBerth.setText(" " + StringUtils.secondsToTruncatedMinutesPretty(temp));
            }
            else
            {
                // Not on a break: the current break period's duration picks the label, and a
                // missing period counts as 0 so "none" is shown.
                if(mLastResults.getCurrBreakPeriod() != null ) breakDurationSeconds = mLastResults.getCurrBreakPeriod().getDurationSeconds();
                if(breakDurationSeconds < mLastResults.getSbMinimalBreakPeriodSeconds())
                {
                    mShortBerthView.setText(getString(R.string.hos_log_advisor_off_short_berth));
                    mShortBerth.setText(" " + getString(R.string.hos_log_advisor_none));
                }
                else if(breakDurationSeconds >= mLastResults.getSbMinimalBreakPeriodSeconds()
                    && breakDurationSeconds < mLastResults.getSbLongerSleeperBerthSeconds())
                {
                    mShortBerthView.setText(getString(R.string.hos_log_advisor_off_short_berth));
                    // The row shows the current break's end time formatted as "hh:mm" instead of a
                    // countdown.
                    mShortBerth.setText(" " + mLastResults.getCurrBreakPeriod().getEndTime().toString("hh:mm"));
                }
                else if(breakDurationSeconds >= mLastResults.getSbLongerSleeperBerthSeconds())
                {
                    mShortBerthView.setText(getString(R.string.hos_log_advisor_off_long_berth));
                    mShortBerth.setText(" " + mLastResults.getCurrBreakPeriod().getEndTime().toString("hh:mm"));
                }
            }
            // Labels shared by every calc id 0 case; the three rows used only by other rule sets
            // are hidden.
            mWeeklyResetView.setText(getString(R.string.hos_log_advisor_weekly_reset));
            mCurrentBerthView.setText(getString(R.string.hos_log_advisor_current_berth));
            mPreviousBerthView.setText(getString(R.string.hos_log_advisor_previous_berth));
            mLastOffView.setVisibility(View.GONE);
            mDeferralView.setVisibility(View.GONE);
            mLongOffView.setVisibility(View.GONE);
        }
        else
        {
            // For other calc ids every label switches to the alternate text, and the last-off,
            // deferral and long-off rows are made visible.
            mWeeklyView.setText(getString(R.string.hos_log_advisor_can_elapsed));
            mWeeklyResetView.setText(getString(R.string.hos_log_advisor_can_cycle));
            mDailyResetView.setText(getString(R.string.hos_log_advisor_cycle_reset));
            mShortBerthView.setText(getString(R.string.hos_log_advisor_can_work_shift));
            mCurrentBerthView.setText(getString(R.string.hos_log_advisor_can_pre_qual));
            mPreviousBerthView.setText(getString(R.string.hos_log_advisor_can_pre_other));
            mLastOffView.setVisibility(View.VISIBLE);
            mDeferralView.setVisibility(View.VISIBLE);
            mLongOffView.setVisibility(View.VISIBLE);

            // These values are not calculated; fixed placeholders are shown
            mShortBerth.setText(" " + "0:00");
            mLastOff.setText(" " + "0:00");
            mDeferral.setText(" " + "0:00");
            mLongOff.setText(" " + "0:00");
        }

    }

    /**
     * Binds every view field. It must run before setAdvisorValue, which writes through these
     * fields without null checks.
     */
    private void setAdvisorContent()
    {
        mType = (TextView) findViewById(R.id.hos_log_advisor_type);
        mDuty = (TextView) findViewById(R.id.hos_log_advisor_duty);
        mDrive = (TextView) findViewById(R.id.hos_log_advisor_drive);
        mWeekly = (TextView) findViewById(R.id.hos_log_advisor_weekly);
        mWeeklyReset = (TextView) findViewById(R.id.hos_log_advisor_weekly_reset);
        mDailyReset = (TextView) findViewById(R.id.hos_log_advisor_daily_reset);
        mShortBerth = (TextView) findViewById(R.id.hos_log_advisor_off_short_berth);
        mCurrentOff = (TextView) findViewById(R.id.hos_log_advisor_current_off);
        mCurrentBerth = (TextView) findViewById(R.id.hos_log_advisor_current_berth);
        mPreviousBerth = (TextView) findViewById(R.id.hos_log_advisor_previous_berth);

        mWeeklyView = (TextView) findViewById(R.id.hos_log_advisor_weekly_elapsed);
        mWeeklyResetView = (TextView) findViewById(R.id.hos_log_advisor_weekly_reset_cycle);
        mDailyResetView = (TextView) findViewById(R.id.hos_log_advisor_daily_reset_or_cycle_reset);
        mShortBerthView = (TextView) findViewById(R.id.hos_log_advisor_off_short_berth_work_shit);
        mCurrentBerthView = (TextView) findViewById(R.id.hos_log_advisor_current_berth_pre_qual);
        mPreviousBerthView = (TextView) findViewById(R.id.hos_log_advisor_previous_berth_other);

        mLastOffView = (LinearLayout)findViewById(R.id.hos_log_advisor_last_off);
        mDeferralView = (LinearLayout)findViewById(R.id.hos_log_advisor_last_deferral);
        mLongOffView = (LinearLayout)findViewById(R.id.hos_log_advisor_long_off);

        mLastOff = (TextView) findViewById(R.id.hos_log_advisor_can_last_off);
        mDeferral = (TextView) findViewById(R.id.hos_log_advisor_can_deferral);
        mLongOff = (TextView) findViewById(R.id.hos_log_advisor_can_long_off);

        mButtonOK = (Button) findViewById(R.id.btn_ok);
        mButtonOK.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The OK button only closes the screen; nothing is saved.
                finish();
            }
        });
    }

    /**
     * Chooses between the first and second driver. With extras, a "driver_ID" of 18 selects the
     * second driver's session and log; a missing key reads as 0 and selects the first. Without
     * extras, the no-argument overloads are used.
     */
    private void getLastHOSResults()
    {
        mLoginApplication = com.pelrarel.ignition.application.login.LoginApplication.getInstance();
        Bundle extras = getIntent().getExtras();
        if( extras != null )
        {
            boolean second = false;
            if(extras.getInt("driver_ID") == 18)
                second = true;
            mLastResults = mLoginApplication.getDriverSession(second).getLastHOSResults();
            mMevLog = mDriverLogManager.getDriverLog(second);
        }
        else
        {
            mLastResults = mLoginApplication.getDriverSession().getLastHOSResults();
            mMevLog = mDriverLogManager.getDriverLog();
        }
    }
}
