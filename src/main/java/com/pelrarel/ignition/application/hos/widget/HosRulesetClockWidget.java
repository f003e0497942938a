/*
 * Shows how much hours-of-service time a rule leaves, in labelled cells, and keeps the figures
 * current. The constructor inflates a Canadian or non-Canadian layout to match the rule and looks
 * up the cells. The public refreshHosCalculation stores a copy of the log events, the day-start
 * hour and the split pairing flag, starts a calculation worker, and restarts a one-minute timer
 * that runs the worker again while the view is attached. The worker reports back through
 * onCalculationComplete, which works out header hour counts from the rule's limits, caps the
 * remaining times according to the configured countdown style, formats them and writes them into
 * the cells.
 */
package com.pelrarel.ignition.application.hos.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.worker.HOSCalculationWorker;
import com.pelrarel.ignition.application.hos.worker.IHosCalculationWorkerCallbacks;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class HosRulesetClockWidget extends LinearLayout implements IHosCalculationWorkerCallbacks
{
    /**
     * Seconds per hour, used to turn the rule's limits in seconds into whole-hour counts for the
     * headers.
     */
    private static final int SECONDS_CONVERSION_UNIT = 3600;
    /**
     * Added before each cast to int in the header hour counts; for example 39600 / 3600 gives 11,
     * and 11 + 0.5 casts to 11.
     */
    private static final float ROUNDING_UNIT = 0.5F;

    private final HosWidgetCellView mDriveLeftCell;
    private final HosWidgetCellView mShortDutyLeftCell;
    private final HosWidgetCellView mLongDutyLeftCell;
    private final HosWidgetCellView mAdditionalInfoCell;
    private final CountDownTimer mRefreshTimer;
    /**
     * Copy of the events from the last public refresh call; it stays null until that first call,
     * and onAttachedToWindow starts the timer only once it is set.
     */
    private List<IDriverLogEntry> mDriverLogEvents;
    private IHosRule mHosRule;
    private int mDayStartHour;
    private boolean mAllowSplitOffSbPairings;
    private final IDriverLog mDriverLog;
    // Canadian HOS cells
    private HosWidgetCellView mCanDriveLeftCell;
    /**
     * These Canadian cells are looked up only when the rule is Canadian and stay null otherwise;
     * onCalculationComplete writes to them only in its Canadian branch.
     */
    private HosWidgetCellView mCanOnDutyLeftCell;
    private HosWidgetCellView mCanOffDutyLeftCell;
    private Context mContext;

    public HosRulesetClockWidget(Context context, IHosRule hrule, IDriverLog driverLog)
    {
        super(context);

        mContext = context;
        mHosRule = hrule;
        mDriverLog = driverLog;
        // The layout must be inflated before the findViewById calls below, because those look up
        // cells in whichever layout was chosen here.
        if (hrule.isCanadianRule())
        {
            LayoutInflater.from(context).inflate(R.layout.hos_ruleset_can_clock_widget, this);
        }
        else
        {
            LayoutInflater.from(context).inflate(R.layout.hos_ruleset_clock_widget, this);
        }

        mDriveLeftCell = (HosWidgetCellView) findViewById(R.id.drive_time_left_cell);
        mShortDutyLeftCell = (HosWidgetCellView) findViewById(R.id.short_on_duty_left_cell);
        mLongDutyLeftCell = (HosWidgetCellView) findViewById(R.id.long_on_duty_left_cell);
        mAdditionalInfoCell = (HosWidgetCellView) findViewById(R.id.additional_info_cell);

        // Ticks every 60000 ms, so once a minute, for a total of Integer.MAX_VALUE ms (about 24.8
        // days). Each tick runs the calculation again from the stored events, and onFinish does
        // nothing, so ticking stops until start is called again.
        mRefreshTimer = new CountDownTimer(Integer.MAX_VALUE, 60000)
        {
            @Override
            public void onTick(long millisUntilFinished)
            {
                refreshHosCalculation();
            }

            @Override
            public void onFinish()
            {
                // No op.
            }
        };

        ((TextView) findViewById(R.id.hos_ruleset_clock_widget_name)).setText(hrule.getRuleName());

        ImageView flag = (ImageView) findViewById(R.id.hos_ruleset_clock_widget_country_flag);

        if (hrule.isCanadianRule())
        {
            flag.setImageResource(R.drawable.ic_canada_flag);
        }
        else
        {
            flag.setImageResource(R.drawable.ic_usa_flag);
        }

        // Canadian HOS cells, not available on US HOS
        if (mHosRule.isCanadianRule())
        {
            mCanDriveLeftCell = (HosWidgetCellView) findViewById(R.id.drive_can_time_drive_left_cell);
            mCanOnDutyLeftCell = (HosWidgetCellView) findViewById(R.id.work_can_on_duty_left_cell);
            mCanOffDutyLeftCell = (HosWidgetCellView) findViewById(R.id.word_off_duty_left_cell);
        }
    }

    /**
     * Copies the caller's list, so changes the caller makes to it later don't reach the stored
     * events. It calculates once right away and then restarts the minute timer from this call.
     */
    public void refreshHosCalculation(List<IDriverLogEntry> driverLogEvents, int dayStartHourIn,
                                      boolean allowSplitOffSbPairings)
    {
        mDriverLogEvents = new ArrayList<>(driverLogEvents);
        mDayStartHour = dayStartHourIn;
        mAllowSplitOffSbPairings = allowSplitOffSbPairings;
        refreshHosCalculation();
        mRefreshTimer.cancel();
        mRefreshTimer.start();
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        // Without stored events a tick would do nothing, so the timer is started again on attach
        // only after the first public refresh.
        if (mDriverLogEvents != null)
        {
            mRefreshTimer.cancel();
            mRefreshTimer.start();
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Stops the ticks while the view is detached, so no calculations start for a view that
        // isn't shown.
        mRefreshTimer.cancel();
        super.onDetachedFromWindow();
    }

    private void refreshHosCalculation()
    {
        // A null or empty event list skips the calculation, and the cells keep whatever they last
        // showed. Each run builds a new worker, passing this widget as the callback.
        if (mDriverLogEvents != null && mDriverLogEvents.size() > 0)
        {
            HOSCalculationWorker hosCalculatorWorker = new HOSCalculationWorker(this, mHosRule, mDriverLogEvents, mDayStartHour,
                    mAllowSplitOffSbPairings, mDriverLog);
            hosCalculatorWorker.execute();
        }
    }

    @Override
    public void onCalculationComplete(HOSRulesResults hosRulesResults)
    {
        // The style string picks how the driving and short on-duty times are capped below; a style
        // other than "XRS" or "ES" leaves both as calculated.
        String clockCountdownStyle = Config.getInstance().getHosModule().getClockCountdownStyle();
        int drivingSecondsLeft = hosRulesResults.getDriveSecondsLeft();
        int shortOnDutySecondsLeft = hosRulesResults.getEffectiveShortOnDutySecondsLeft();
        int longOnDutySecondsLeft = hosRulesResults.getTotalLongOnDutySecondsLeft();
        boolean adverseWeatherToCalculate = hosRulesResults.isAdverseWeatherToCalculate();
        boolean bigDayToCalculate = hosRulesResults.isBigDayToCalculate();
        boolean isInSplitBerth = hosRulesResults.isInSplitBerth();
        // The header hour counts come from the rule's limits for the adverse weather, big day and
        // split berth flags that the calculation reported.
        int maxDrivingHoursInt = (int) (mHosRule.getMaxTotalDriveSeconds(adverseWeatherToCalculate) / SECONDS_CONVERSION_UNIT + ROUNDING_UNIT);
        int maxOnDutyHoursInt = (int) (mHosRule.getMaxShortOnDutySeconds(bigDayToCalculate, isInSplitBerth,
                adverseWeatherToCalculate) / SECONDS_CONVERSION_UNIT + ROUNDING_UNIT);
        if (mHosRule.isCanadianRule())
        {
            // For a Canadian rule, the short on-duty header and remaining time come from the
            // accumulated work limit instead; for example, a 50400-second limit with 30000 seconds
            // worked leaves 20400.
            int maxOnDutySeconds = mHosRule.getCanadianMaxAccumulatedWorkSeconds();
            maxOnDutyHoursInt = (int) (maxOnDutySeconds / SECONDS_CONVERSION_UNIT + ROUNDING_UNIT);
            shortOnDutySecondsLeft = maxOnDutySeconds - hosRulesResults.getCanadianAccumulatedWorkSeconds();
        }
        int maxLongOnDutyHoursInt = (int) (mHosRule.getMaxTotalLongOnDutySeconds() / SECONDS_CONVERSION_UNIT + ROUNDING_UNIT);
        // The on-duty time left is used only when the results are for a Canadian rule under the
        // "XRS" style.
        int canOnDutyLeftSeconds = hosRulesResults.getOnDutySecondsLeft();

        // For example, under "ES" with 30000 seconds of driving, 20000 short and 50000 long
        // on-duty left, the driving cell shows 20000.
        if (clockCountdownStyle.equals("XRS"))
        {
            // XRS style: driving left is capped by the on-duty time left
            if (hosRulesResults.isCanadianRule())
            {
                drivingSecondsLeft = Math.min(drivingSecondsLeft, canOnDutyLeftSeconds);
            }
            else
            {
                drivingSecondsLeft = Math.min(drivingSecondsLeft, shortOnDutySecondsLeft);
            }
        }
        else if (clockCountdownStyle.equals("ES"))
        {
            // ES style: driving left is capped by both the short and the long on-duty timers
            drivingSecondsLeft = Math.min(Math.min(drivingSecondsLeft, shortOnDutySecondsLeft), longOnDutySecondsLeft);
        }

        // XRS style shows the Canadian on-duty time left; ES style caps the short on-duty by the long on-duty
        if (clockCountdownStyle.equals("XRS"))
        {
            // This checks the rule flag on the results, not on the widget's rule, just as the
            // driving cap above does.
            if (hosRulesResults.isCanadianRule())
            {
                shortOnDutySecondsLeft = canOnDutyLeftSeconds;
            }
        }
        else if (clockCountdownStyle.equals("ES"))
        {
            shortOnDutySecondsLeft = Math.min(shortOnDutySecondsLeft, longOnDutySecondsLeft);
        }

        // This single setting picks negative-capable or truncated formatting for every time shown
        // in this method.
        final boolean isAllowNegative = Config.getInstance().getHosModule().isNegativeHosTimersEnabled();

        String formattedDrivingGoLeft = isAllowNegative ? StringUtils.secondsToNegativeMinutesPretty(drivingSecondsLeft) :
                StringUtils.secondsToTruncatedMinutesPretty(drivingSecondsLeft);
        String formattedShortOnDutyLeft = isAllowNegative ? StringUtils.secondsToNegativeMinutesPretty(shortOnDutySecondsLeft) :
                StringUtils.secondsToTruncatedMinutesPretty(shortOnDutySecondsLeft);
        String formattedLongOnDuty = isAllowNegative ? StringUtils.secondsToNegativeMinutesPretty(longOnDutySecondsLeft) :
                StringUtils.secondsToTruncatedMinutesPretty(longOnDutySecondsLeft);

        // The hour count both picks the plural form and fills the format argument.
        mDriveLeftCell.setHeaderText(getResources().getQuantityString(R.plurals.hos_rule_drive_time_title_format,
                maxDrivingHoursInt, maxDrivingHoursInt));
        mDriveLeftCell.setCellText(formattedDrivingGoLeft);

        mShortDutyLeftCell.setHeaderText(getResources().getQuantityString(R.plurals.hos_rule_duty_time_title_format,
              maxOnDutyHoursInt, maxOnDutyHoursInt));
        mShortDutyLeftCell.setCellText(formattedShortOnDutyLeft);

        mLongDutyLeftCell.setHeaderText(getResources().getQuantityString(R.plurals.hos_rule_duty_time_title_format,
                maxLongOnDutyHoursInt, maxLongOnDutyHoursInt));
        mLongDutyLeftCell.setCellText(formattedLongOnDuty);

        // State, oilfield and short-haul rules are checked before the Canadian one, so a rule that
        // matches both lands here and the additional cell is hidden.
        if (mHosRule.isStateRule() || mHosRule.isOilfieldRule() || mHosRule.isShortHaulRule())
        {
            //hide break required timer
            mAdditionalInfoCell.setVisibility(View.GONE);
        }
        else if (mHosRule.isCanadianRule())
        {
            // Canadian HOS.
            int canadianSplitOffSbMaxOnDutyHours = (int) (mHosRule.getMaxShortOnDutySeconds(false, mAllowSplitOffSbPairings,
                    false) / SECONDS_CONVERSION_UNIT + ROUNDING_UNIT);
            // This header uses the rule's maximum short on-duty hours with the split pairing flag
            // in the split berth position, and with big day and adverse weather off.
            mAdditionalInfoCell.setHeaderText(getResources().getQuantityString(R.plurals.hos_rule_elapsed_title_format,
                    canadianSplitOffSbMaxOnDutyHours, canadianSplitOffSbMaxOnDutyHours));

            // The cell shows the effective short on-duty time left from the results, not the value
            // derived from the Canadian accumulated work above.
            String formattedElapsedSplitOffSbTime = isAllowNegative ? StringUtils.secondsToNegativeMinutesPretty(hosRulesResults.
                    getEffectiveShortOnDutySecondsLeft()) : StringUtils.secondsToTruncatedMinutesPretty(hosRulesResults.
                    getEffectiveShortOnDutySecondsLeft());

            mAdditionalInfoCell.setCellText(formattedElapsedSplitOffSbTime);

            // The cell is hidden when the header hour count falls outside 0 to 24.
            if (canadianSplitOffSbMaxOnDutyHours < 0 || canadianSplitOffSbMaxOnDutyHours > 24)
            {
                mAdditionalInfoCell.setVisibility(View.GONE);
            }

            String formattedCanadianDrivingTime;
            String formattedCanadianOnDutyTime;
            String formattedCanadianOffDutyTime;

            // For the federal north rule, all three Canadian cells show the "na" string.
            if (mHosRule.isCanadianFederalNorth())
            {
                formattedCanadianDrivingTime = mContext.getString(R.string.na);
                formattedCanadianOnDutyTime = mContext.getString(R.string.na);
                formattedCanadianOffDutyTime = mContext.getString(R.string.na);
            }
            else
            {
                // These cells show the rule's fixed daily limits rather than remaining time, so
                // their text stays the same from refresh to refresh for a given rule.
                int maxDriveTimeSeconds = mHosRule.getCanadianMaxDailyDriveSeconds();
                formattedCanadianDrivingTime = isAllowNegative ? StringUtils.secondsToNegativeMinutesPretty(maxDriveTimeSeconds) :
                    StringUtils.secondsToTruncatedMinutesPretty(maxDriveTimeSeconds);

                int maxDailyOnDutyTimeSeconds = mHosRule.getCanadianMaxDailyOnDutySeconds();
                formattedCanadianOnDutyTime = isAllowNegative ? StringUtils.secondsToNegativeMinutesPretty(maxDailyOnDutyTimeSeconds) :
                    StringUtils.secondsToTruncatedMinutesPretty(maxDailyOnDutyTimeSeconds);

                int minDailyOffDutyTimeSeconds = mHosRule.getCanadianMinDailyOffDutySeconds();
                formattedCanadianOffDutyTime = isAllowNegative ? StringUtils.secondsToNegativeMinutesPretty(minDailyOffDutyTimeSeconds) :
                    StringUtils.secondsToTruncatedMinutesPretty(minDailyOffDutyTimeSeconds);
            }

            // These fields were set in the constructor under the same Canadian check, so they were
            // looked up before this point.
            mCanDriveLeftCell.setCellText(formattedCanadianDrivingTime);
            mCanOnDutyLeftCell.setCellText(formattedCanadianOnDutyTime);
            mCanOffDutyLeftCell.setCellText(formattedCanadianOffDutyTime);
        }
        else
        {
            // Non Canadian HOS.
            int maxTimeBeforeBreakRequired = (int) (mHosRule.getMaxTimeBeforeBreakRequiredSeconds() / SECONDS_CONVERSION_UNIT
                    + ROUNDING_UNIT);
            mAdditionalInfoCell.setHeaderText(getContext().getString(R.string.hos_rule_rest_break_title_format,
                    Integer.valueOf(maxTimeBeforeBreakRequired)));

        	// Time left before a break is the rule maximum from the results minus the time since
        	// the last break; for example, 28800 minus 30000 gives -1200, which shows as a
        	// negative time only when negative timers are enabled.
        	int breakRequiredInSeconds = hosRulesResults.getRuleMaxTimeBeforeBreakRequiredSeconds() - hosRulesResults.getSecondsSinceLastBreak();
            String restBreakRequired = isAllowNegative ? StringUtils.secondsToNegativeMinutesPretty(breakRequiredInSeconds) :
                StringUtils.secondsToTruncatedMinutesPretty(breakRequiredInSeconds);
        	mAdditionalInfoCell.setCellText(restBreakRequired);
        	// As in the Canadian branch, an hour count outside 0 to 24 hides the cell.
        	if (maxTimeBeforeBreakRequired < 0 || maxTimeBeforeBreakRequired > 24)
        	{
        	    mAdditionalInfoCell.setVisibility(View.GONE);
        	}
        }
    }
}
