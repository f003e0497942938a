package com.pelrarel.ignition.application.hos;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.geo.contract.GeoUtils;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.model.HosClockWidgetInfo;
import com.pelrarel.ignition.application.hos.model.HosWidgetInfo;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.HOSViolations;
import com.pelrarel.ignition.application.hos.worker.RadiusChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Description:
 *  Provide the class to process the main logic in HOS module.
 *
 */
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
    private final Config mConfig = Config.getInstance();

    /**
     * Builds the clock widgets for one driver from the last computed HOS results. It returns an
     * empty list when the session, the log or the results are missing. Otherwise the list starts
     * with at most one status clock, then drive, short duty and long duty, then either personal
     * conveyance or time to violation.
     */
    private List<HosWidgetInfo> hosWidgetsForDriver(DriverSession driverSession, IDriverLog driverLog)
    {
        if (driverSession == null || driverLog == null)
        {
            return new ArrayList<HosWidgetInfo>();
        }
        HOSRulesResults hosRuleResults = driverSession.getLastHOSResults();
        if (hosRuleResults == null)
        {
            return new ArrayList<HosWidgetInfo>();
        }
        List<HosWidgetInfo> widgetList = new ArrayList<HosWidgetInfo>();
        IHosRule hosRules = hosRuleResults.getHosRules();
        int maxDriveHours, maxDutyHours, maxLongDutyHours;
        // The boolean asks for the radius of the logged-in driver when this log belongs to them.
        // The ID match ignores case, and a null log driver ID counts as not the logged-in driver.
        float distFromStart = RadiusChecker.getInstance().getDriverCurrentRadius(driverLog.getDriverId() != null && driverLog.getDriverId().equalsIgnoreCase(LoginApplication.getInstance().getDriverId()));
        distFromStart = NumberUtils.floatScale(distFromStart, 1, 0);

        int driveSecondsLeft = hosRuleResults.getDriveSecondsLeft();
        int shortDutySecondsLeft   = hosRuleResults.getEffectiveShortOnDutySecondsLeft();
        int longDutyTotalSecondsLeftBeforeViolation = hosRuleResults.getTotalLongOnDutySecondsLeft();
        int onDutySecondsLeft      = hosRuleResults.getOnDutySecondsLeft();
        int consecSecondsOffExemptRule = hosRuleResults.getConsecSecondsOff();
        int timeSecondsLeft      = hosRuleResults.getDriveSecondsLeftToViolation(); // drive time only
        // Time left before a break is required is the rule maximum minus the time since the last
        // break. For example, 28800 - 21600 = 7200 seconds. It goes negative once overdue and is
        // clamped to zero further down.
        int timeBeforeBreak      = hosRuleResults.getRuleMaxTimeBeforeBreakRequiredSeconds() - hosRuleResults.getSecondsSinceLastBreak();

        boolean isAdverseWeather = hosRuleResults.isAdverseWeatherToCalculate();
        boolean isBigDay         = hosRuleResults.isBigDayToCalculate();
        boolean isInSplitBerth   = hosRuleResults.isInSplitBerth();
        HOSViolations hos_violations = hosRuleResults.getViolations();

        // on duty violation boundary, limited to actual remaining available on duty
        timeBeforeBreak = Math.min(timeBeforeBreak, shortDutySecondsLeft);

        // rule maximums rounded to whole hours
        maxDriveHours = (int)(hosRules.getMaxTotalDriveSeconds(isAdverseWeather) / 3600 + 0.5F);
        maxDutyHours  = (int)(hosRules.getMaxShortOnDutySeconds(isBigDay, isInSplitBerth, isAdverseWeather) / 3600 + 0.5F);
        if (hosRules.isCanadianRule())
        {
            final int maxSeconds = hosRules.getCanadianMaxAccumulatedWorkSeconds();
            maxDutyHours = (int)(maxSeconds / 3600 + 0.5F);
            // For Canadian rules the short duty countdown is measured against accumulated work
            // rather than the effective short on-duty time. With the XRS style it is replaced
            // again below by on-duty seconds left, so the order of these steps decides which value
            // is shown.
            shortDutySecondsLeft = maxSeconds - hosRuleResults.getCanadianAccumulatedWorkSeconds();  // adjust for accumulated work
        }
        maxLongDutyHours = (int)(hosRules.getMaxTotalLongOnDutySeconds() / 3600 + 0.5F);

        // Find singular or plural label
        String driveTimeTitle = mApplicationContext.getResources().getQuantityString(R.plurals.hos_rule_drive_time_title_format, maxDriveHours, maxDriveHours);
        String shortDutyTimeTitle = mApplicationContext.getResources().getQuantityString(R.plurals.hos_rule_duty_time_title_format, maxDutyHours, maxDutyHours);
        String longDutyTimeTitle = mApplicationContext.getResources().getQuantityString(R.plurals.hos_rule_duty_time_title_format, maxLongDutyHours, maxLongDutyHours);

        String clockCountdownStyle = mConfig.getHosModule().getClockCountdownStyle();

        // The configured countdown style decides which limits cap the drive and short duty clocks.
        // Any style other than XRS or ES leaves them uncapped.
        if (clockCountdownStyle.equals("XRS"))
        {
          if (hosRuleResults.isCanadianRule())
          {
              driveSecondsLeft        = Math.min(driveSecondsLeft, onDutySecondsLeft);
              shortDutySecondsLeft    = onDutySecondsLeft;
          }
          else
          {
              driveSecondsLeft        = Math.min(driveSecondsLeft, shortDutySecondsLeft);
          }
        }
        else if (clockCountdownStyle.equals("ES"))
        {
          // ES caps drive time by both duty limits, so it never shows more driving than the duty
          // clocks allow. For example, 36000 drive, 7200 short and 3600 long gives 3600.
          driveSecondsLeft        = Math.min(Math.min(driveSecondsLeft,shortDutySecondsLeft),longDutyTotalSecondsLeftBeforeViolation);
          shortDutySecondsLeft    = Math.min(shortDutySecondsLeft,longDutyTotalSecondsLeftBeforeViolation);
        }

        // Time to violation is the smallest remaining limit, taken after the style caps and before
        // clamping. For example, drive 5400, short 3600, long 90000 and drive-to-violation 7200
        // gives 3600.
        int timeBeforeViolation  = Math.min(driveSecondsLeft, shortDutySecondsLeft);
        timeBeforeViolation  = Math.min(timeBeforeViolation, longDutyTotalSecondsLeftBeforeViolation);
        timeBeforeViolation  = Math.min(timeBeforeViolation, timeSecondsLeft);

        // number must not be negative
        driveSecondsLeft         = Math.max(driveSecondsLeft, 0);
        shortDutySecondsLeft     = Math.max(shortDutySecondsLeft, 0);
        // timeSecondsLeft is overwritten with the clamped overall minimum, so from here on it no
        // longer holds only the drive-to-violation value.
        timeSecondsLeft          = Math.max(timeBeforeViolation, 0);
        longDutyTotalSecondsLeftBeforeViolation = Math.max(longDutyTotalSecondsLeftBeforeViolation,0);
        timeBeforeBreak          = Math.max(timeBeforeBreak, 0);

        IHosRule hosRules2 = hosRuleResults.getHosRules();
        // consecutive off time is capped at the long on-duty time frame
        if (consecSecondsOffExemptRule > hosRules2.getLongOnDutyTimeFrameSeconds())
        {
            consecSecondsOffExemptRule = hosRules2.getLongOnDutyTimeFrameSeconds();
        }

        String driveTimeLeftTimeDisplay      = StringUtils.secondsToTruncatedMinutesPretty(driveSecondsLeft);
        String shortOnDutyTimeDisplay        = StringUtils.secondsToTruncatedMinutesPretty(shortDutySecondsLeft);
        String longOnDutyLeftToViolationDisplay = StringUtils.secondsToTruncatedMinutesPretty(longDutyTotalSecondsLeftBeforeViolation);
        String timeLeft                      = StringUtils.secondsToTruncatedMinutesPretty(timeSecondsLeft);
        String timeLeftBreak                 = StringUtils.secondsToTruncatedMinutesPretty(timeBeforeBreak);

        Driver driver = driverSession.getDriver();
        // Exempt rules, ELD-exempt drivers and paper log mode show "none" on every countdown. Only
        // the display strings change; the numeric values set on the widgets still carry the
        // computed seconds.
        if (hosRules.isExemptRule() || (driver != null && driver.isEldExempt()) || driverSession.getPaperLogMode().isInPaperLogMode())
        {
            longOnDutyLeftToViolationDisplay = timeLeft = shortOnDutyTimeDisplay = timeLeftBreak = driveTimeLeftTimeDisplay =  mApplicationContext.getString(R.string.hos_daily_summary_none);
        }

        // Swap in the Air Miles clock if motion state is appropriate
        if (shouldDisplayAirMiles(hosRuleResults, driverLog))
        {
            String distFromStartText = mApplicationContext.getString(R.string.hos_blank);
            // A negative radius is shown as the blank text instead of a number.
            if (distFromStart >= 0)
            {
                distFromStartText = String.valueOf(distFromStart);
            }
            HosWidgetInfo widget = new HosWidgetInfo();
            widget.setId("air_miles");
            widget.setLocalizedName(mApplicationContext.getString(R.string.hos_short_haul_radius_distance));
            widget.setDisplayValue(distFromStartText);
            widget.setDataType(HosWidgetInfo.DataType.Distance);
            widgetList.add(widget);
        }
        else if (DutyStatus.isWork(driverLog.getCurrentDutyStatus()))
        {
            // on duty status add rest clock or elapsed clock (depending on canadian rule or not)
            if (hosRules.isCanadianRule())
            {
                // This uses the plain short on-duty maximum, without the big day, split berth or
                // adverse weather adjustments used for the short duty clock.
                int maxHours = (int)(hosRules.getMaxShortOnDutySeconds() / 3600 + 0.5F);
                String elapsedTimeTitle = mApplicationContext.getResources().getQuantityString(R.plurals.hos_rule_elapsed_title_format, maxHours, maxHours);
                // Read fresh from the results, so neither the Canadian accumulated work adjustment
                // nor the clamp to zero applies here.
                long elapsedTimeSecLeft = hosRuleResults.getEffectiveShortOnDutySecondsLeft();
                String elapsedTimeSecondsDisplay = StringUtils.secondsToTruncatedMinutesPretty(elapsedTimeSecLeft);

                HosClockWidgetInfo elapsedTimeWidget = new HosClockWidgetInfo();
                elapsedTimeWidget.setDisplayValue(elapsedTimeSecondsDisplay);
                elapsedTimeWidget.setId("elapsed_time");
                elapsedTimeWidget.setLocalizedName(elapsedTimeTitle);
                elapsedTimeWidget.setValue(elapsedTimeSecLeft);
                elapsedTimeWidget.setMaxValue(hosRules.getMaxShortOnDutySeconds());
                elapsedTimeWidget.setInViolation(hos_violations.hasViolation(3));

                widgetList.add(elapsedTimeWidget);
            }
            else
            {
                int maxHours = (int)(hosRules.getMaxTimeBeforeBreakRequiredSeconds() / 3600 + 0.5F);
                String restBreakTimeTitle = mApplicationContext.getString(R.string.hos_rule_rest_break_title_format, maxHours);

                HosClockWidgetInfo restBreakWidget = new HosClockWidgetInfo();
                restBreakWidget.setDisplayValue(timeLeftBreak);
                restBreakWidget.setId("rest_break");
                restBreakWidget.setLocalizedName(restBreakTimeTitle);
                restBreakWidget.setValue(timeBeforeBreak);
                restBreakWidget.setMaxValue(hosRules.getMaxTimeBeforeBreakRequiredSeconds());
                restBreakWidget.setInViolation(hos_violations.hasViolation(10));

                widgetList.add(restBreakWidget);
            }
        }
        else if (!driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
        {
            // off duty, sleeper duty status other than personal conveyance time, add a consecutive time off clock
            // personal conveyance is off duty but is not counted toward consecutive time
            HosClockWidgetInfo consecTimeOffWidget = new HosClockWidgetInfo();
            // The value is already capped at the long on-duty time frame.
            consecTimeOffWidget.setDisplayValue(StringUtils.secondsToTruncatedMinutesPretty(consecSecondsOffExemptRule));
            consecTimeOffWidget.setId("consec_time_off");
            consecTimeOffWidget.setLocalizedName(mApplicationContext.getString(R.string.hos_consec_time_off_text));
            consecTimeOffWidget.setValue(consecSecondsOffExemptRule);

            widgetList.add(consecTimeOffWidget);
        }

        // create the remaining widgets - drive time are always shown
        HosClockWidgetInfo driveTimeWidget = new HosClockWidgetInfo();
        driveTimeWidget.setDisplayValue(driveTimeLeftTimeDisplay);
        driveTimeWidget.setId("drive");
        driveTimeWidget.setLocalizedName(driveTimeTitle);
        driveTimeWidget.setValue(driveSecondsLeft);

        driveTimeWidget.setMaxValue(hosRules.getMaxTotalDriveSeconds(isAdverseWeather));
        driveTimeWidget.setInViolation((hos_violations.hasViolation(0) || hos_violations.hasViolation(4)));

        widgetList.add(driveTimeWidget);

        // short duty  time
        HosClockWidgetInfo shortDutyTimeWidget = new HosClockWidgetInfo();
        shortDutyTimeWidget.setDisplayValue(shortOnDutyTimeDisplay);
        shortDutyTimeWidget.setLocalizedName(shortDutyTimeTitle);
        shortDutyTimeWidget.setValue(shortDutySecondsLeft);
        shortDutyTimeWidget.setId("short_duty");
        shortDutyTimeWidget.setMaxValue(hosRules.getMaxShortOnDutySeconds(isBigDay, isInSplitBerth, isAdverseWeather));
        // The short duty clock counts as in violation if any of these three violation codes is
        // set.
        shortDutyTimeWidget.setInViolation(hos_violations.hasViolation(16)
                                           || hos_violations.hasViolation(1)
                                           || hos_violations.hasViolation(5));

        widgetList.add(shortDutyTimeWidget);

        // Long duty
        HosClockWidgetInfo longDutyTimeWidget = new HosClockWidgetInfo();
        longDutyTimeWidget.setDisplayValue(longOnDutyLeftToViolationDisplay);
        longDutyTimeWidget.setLocalizedName(longDutyTimeTitle);
        longDutyTimeWidget.setValue(longDutyTotalSecondsLeftBeforeViolation);
        longDutyTimeWidget.setMaxValue(hosRules.getMaxTotalLongOnDutySeconds());
        longDutyTimeWidget.setInViolation(hos_violations.hasViolation(2));
        longDutyTimeWidget.setId("long_duty");
        widgetList.add(longDutyTimeWidget);

        // Presently support either TimeToViolation or Personal Conveyance, not both
        if (driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
        {
            // Personal Conveyance time
            HosClockWidgetInfo pcTimeWidget = new HosClockWidgetInfo();
            pcTimeWidget.setId("pc_time");
            // Whole minutes only, so any leftover seconds are dropped. For example, 150 seconds
            // becomes 2 minutes.
            pcTimeWidget.setDisplayValue(StringUtils.minutesToPretty(hosRuleResults.getPersonalConveyanceTotalSeconds() / 60, false));
            // Unlike the other clocks, this value is in milliseconds. For example, 90 seconds
            // becomes 90000.
            pcTimeWidget.setValue(hosRuleResults.getPersonalConveyanceTotalSeconds() * 1000L);
            pcTimeWidget.setLocalizedName(mApplicationContext.getString(R.string.hos_personal_conveyance_time));
            widgetList.add(pcTimeWidget);

            // Personal Conveyance distance
            HosWidgetInfo pcDistanceWidget = new HosWidgetInfo();
            pcDistanceWidget.setId("pc_dist");
            pcDistanceWidget.setDataType(HosWidgetInfo.DataType.Distance);
            pcDistanceWidget.setInViolation(hos_violations.hasViolation(9));

            // The unit of distance comes from the active login session, not from the session
            // passed in.
            DriverSession driverSession2 = LoginApplication.getInstance().getActiveDriverSession();
            pcDistanceWidget.setLocalizedName(String.format("%s (%s)", mApplicationContext.getString(R.string.hos_personal_conveyance_distance), driverSession2.getUnitOfDistanceSymbol()));
            // The distance is stored in miles and converted when the driver uses kilometres. It is
            // formatted to one decimal place in the default locale, with a trailing space.
            pcDistanceWidget.setDisplayValue(String.format(Locale.getDefault(), "%.1f ",
                                                           driverSession2.isDriversUnitOfDistanceKm() ? (float) GeoUtils.milesToKm(hosRuleResults.getPersonalConveyanceTotalMiles()) : hosRuleResults.getPersonalConveyanceTotalMiles()));
            widgetList.add(pcDistanceWidget);
        }
        else
        {
            // Otherwise add our "Time to Violation" widget
            HosClockWidgetInfo timeToViolationWidget = new HosClockWidgetInfo();

            // Time to violation
            timeToViolationWidget.setDisplayValue(timeLeft);
            timeToViolationWidget.setLocalizedName(mApplicationContext.getString(R.string.hos_drive_time_to_violation));
            timeToViolationWidget.setValue(timeSecondsLeft);
            timeToViolationWidget.setId("time_to_violation");
            widgetList.add(timeToViolationWidget);
        }
        return widgetList;
    }

    /**
     * Returns true only when the rule is distance restricted, the driver is in a work status now,
     * and the driver is not in personal conveyance, yard move, or oilfield wait on an oilfield
     * rule. A null log yields status 0 and is tested as such.
     */
    private boolean shouldDisplayAirMiles(HOSRulesResults hosRulesResults, IDriverLog driverLog)
    {
        // Whether air miles clock is supposed to be displayed
        boolean displayAirMiles = hosRulesResults.getHosRules().isDistanceRestricted();

        // Determine whether the active driver is duty movement exempt
        boolean isExemptFromDutyMovement = false;
        if (driverLog != null)
        {
            if (driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()) ||
                    driverLog.checkLatestYardMoveStatus(DTDateTime.now()) ||
                    (hosRulesResults.getHosRules().isOilfieldRule() && hosRulesResults.isOilfieldWaitOn()))
            {
                isExemptFromDutyMovement = true;
            }
        }
        // Determine whether the active driver is in a WORK duty status
        int dutyStatus = 0;
        if (driverLog != null)
        {
            dutyStatus = driverLog.getDutyStatus(DTDateTime.now());
        }

        return !isExemptFromDutyMovement && displayAirMiles && DutyStatus.isWork(dutyStatus);
    }
}
