package com.pelrarel.ignition.application.hos;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.logview.ILogViewDataGenerator;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.graphiclog.logic.GraphicLogUtils;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.HOSViolations;
import com.pelrarel.ignition.application.hos.worker.LowOnDutyTimeChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.List;

public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
	private static final String LOG_TAG;

	private final IDriverLogUtils mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
	private final Config mConfig = Config.getInstance();

	/**
	 * Builds the warning text shown when the driver goes on duty shortly before a pending break or reset
	 * would complete.
	 *
	 * @return Text describing the early on duty issue or an empty string if no issue is detected.
	 */
	public  String getEarlyOnDutyMessage()
	{
		String message = "";
		LoginApplication loginApplication = LoginApplication.getInstance();
		// The last results stored for the active driver; null when no calculation has been stored
		// yet.
		HOSRulesResults hosRulesResults = loginApplication.getDriverSession(loginApplication.isPrimaryDriverActive()).getLastHOSResults();
		if (hosRulesResults == null)
		{
			return message;
		}

		StringBuilder builder = new StringBuilder();
		List<Tuple<Integer, Integer>> tuples = getRestBreakWarningTimes(hosRulesResults);
		// Warning types: 0 rest break, 1 shift reset, 2 cycle reset, 4 Canadian big break,
		// 6 day 2 mandatory off duty, 7 split berth, 8 Canadian daily restart
		for (Tuple<Integer, Integer> tuple: tuples)
		{
			switch(tuple.getFirst())
			{
				case 1:
					builder.append(mApplicationContext.getString(hosRulesResults.isSpareTimeAccommodatedForSmallReset()
							? R.string.hos_warn_shift_reset_spare_time_accommodated:R.string.hos_warn_shift_reset,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));
					break;
				case 0:
				{
					String formatString = "hh:mm:ss ap";

					builder.append(mApplicationContext.getString(R.string.hos_warn_rest_break,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString(formatString)));
					break;
				}
				case 2:
					builder.append(mApplicationContext.getString(R.string.hos_warn_cycle_reset,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));
					break;
				case 7:

					builder.append(mApplicationContext.getString(R.string.hos_warn_split_berth,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));
					break;
				case 4:
					builder.append(mApplicationContext.getString(R.string.hos_warn_can_big_break,
							(int)hosRulesResults.getHosRules().getCanadianMinReqConsecBreakTime(),
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));

					break;
				case 8:
					builder.append(mApplicationContext.getString(R.string.hos_warn_can_daily_restart,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));

					break;
				case 6:
					builder.append(mApplicationContext.getString(R.string.hos_warn_day_2_mandatory_off_duty,
							DTUtils.toLocal(DTDateTime.now().getDateOffsetBySeconds(tuple.getSecond())).toString("hh:mm:ss ap")));

					break;
				default:
					break;
			}
		}

		// The confirmation prompt is appended only when at least one warning was written, so no
		// warning yields an empty string.
		if (builder.length() > 0) {
			builder.append(mApplicationContext.getString(R.string.hos_warn_confirm_duty_status_change));
		}

		return builder.toString();
	}

	/**
	 * Returns pairs of warning type and seconds until that break or reset completes, in the order
	 * rest break, split berth, shift reset, day 2 off duty, Canadian big break, cycle reset,
	 * Canadian daily restart. The list is empty for null results.
	 */
	private List<Tuple<Integer, Integer>> getRestBreakWarningTimes( HOSRulesResults hosRulesResults)
	{
		if(hosRulesResults == null)
		{
			return new ArrayList<>();
		}

		List<Tuple<Integer, Integer>> restBreakWarningTimes = new ArrayList<>();
		DTDateTime calcDateTime =  hosRulesResults.getCalculationDateTime();
		int timeSeconds = 0;
		if(calcDateTime != null)
		{
			// Rule times appear to be measured from the calculation instant; subtracting the
			// seconds elapsed since then rebases them on now. Example: 900 seconds remaining at a
			// calculation 400 seconds old leaves 500.
			timeSeconds = (int) new DTTimeSpan(calcDateTime).getTotalSeconds();
		}
		IHosRule rule = hosRulesResults.getHosRules();

		// A rest break warning applies only when the rule sets a limit before a break, no break
		// has already been taken since the last shift reset, and not only drive time counts toward
		// that limit.
		if(hosRulesResults.getRuleMaxTimeBeforeBreakRequiredSeconds() > 0 &&
				!hosRulesResults.isRestBreakExistsAfterShiftReset() &&
				!rule.isCountOnlyDriveTowardsTimeBeforeBreak())
		{
			int timeRemainingToCompleteRestBreak = hosRulesResults.getTimeRemainingToCompleteRestBreak();
			// Integer.MIN_VALUE means the rule reports no pending completion for this clock, so it
			// must be skipped before subtracting, which would otherwise overflow.
			if(timeRemainingToCompleteRestBreak != Integer.MIN_VALUE)
			{
				timeRemainingToCompleteRestBreak -= timeSeconds;
				// Only a rest break ending within the next 10 minutes (600 seconds) produces a
				// warning; a break already complete (zero or less) does not.
				if(timeRemainingToCompleteRestBreak > 0 && timeRemainingToCompleteRestBreak <= 600)
				{
					restBreakWarningTimes.add(new Tuple<Integer, Integer>(0,
							timeRemainingToCompleteRestBreak));
				}
			}
		}

		int timeRemainingToCompleteSplitBerth = hosRulesResults.getTimeRemainingToCompleteSplitBerth();
		if(timeRemainingToCompleteSplitBerth != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteSplitBerth -= timeSeconds;
			boolean pairSB = false;
			LoginApplication loginApplication = LoginApplication.getInstance();
			Driver driver = loginApplication.getDriverSession(loginApplication.isPrimaryDriverActive()).getDriver();
			if(driver != null && driver.getSBWillPair())
			{
				pairSB = true;
			}

			// A split berth warning has no time window; any positive remainder is reported, but
			// only for the US federal co-driver rule or when the driver is set to pair sleeper
			// berth periods.
			if(rule.getRuleType() == IHosRule.RuleTypes.UsFederalCoDriver || pairSB)
			{
				if(timeRemainingToCompleteSplitBerth > 0)
				{
					restBreakWarningTimes.add(new Tuple<Integer, Integer>(7,
							timeRemainingToCompleteSplitBerth));

				}
			}
		}

		int timeRemainingToCompleteSmallReset = hosRulesResults.getTimeRemainingToCompleteSmallReset();
		if(timeRemainingToCompleteSmallReset != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteSmallReset -= timeSeconds;
			if(timeRemainingToCompleteSmallReset > 0 && timeRemainingToCompleteSmallReset <= 3600)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(1,
						timeRemainingToCompleteSmallReset));
			}
		}

		int timeRemainingToCompleteCanDeferralDay2Mandatory10Hours = hosRulesResults.getTimeRemainingToCompleteCanDeferralDay2MandatoryOffDuty();
		if(timeRemainingToCompleteCanDeferralDay2Mandatory10Hours != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteCanDeferralDay2Mandatory10Hours -= timeSeconds;
			// The day 2 mandatory off duty warning uses a wider window of 3 hours (10800 seconds);
			// the other resets use 1 hour (3600 seconds).
			if(timeRemainingToCompleteCanDeferralDay2Mandatory10Hours > 0 && timeRemainingToCompleteCanDeferralDay2Mandatory10Hours <= 10800)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(6,
						timeRemainingToCompleteCanDeferralDay2Mandatory10Hours));
			}
		}

		int timeRemainingToCompleteCanBigBreak = hosRulesResults.getTimeRemainingToCompleteCanBigBreak();
		if(timeRemainingToCompleteCanBigBreak != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteCanBigBreak -= timeSeconds;
			if(timeRemainingToCompleteCanBigBreak > 0 && timeRemainingToCompleteCanBigBreak <= 3600)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(4,
						timeRemainingToCompleteCanBigBreak));
			}
		}

		int timeRemainingToCompleteBigReset = hosRulesResults.getTimeRemainingToCompleteBigReset();
		if(timeRemainingToCompleteBigReset != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteBigReset -= timeSeconds;
			if(timeRemainingToCompleteBigReset > 0 && timeRemainingToCompleteBigReset <= 3600)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(2,
						timeRemainingToCompleteBigReset));
			}
		}

		int timeRemainingToCompleteCanDailyRestart = hosRulesResults.getTimeRemainingToCompleteCanDailyRestart();
		if(timeRemainingToCompleteCanDailyRestart != Integer.MIN_VALUE)
		{
			timeRemainingToCompleteCanDailyRestart -= timeSeconds;
			if(timeRemainingToCompleteCanDailyRestart > 0 && timeRemainingToCompleteCanDailyRestart <= 3600)
			{
				restBreakWarningTimes.add(new Tuple<Integer, Integer>(8,
						timeRemainingToCompleteCanDailyRestart));
			}
		}

		return restBreakWarningTimes;
	}


	/**
	 * Treats the drive limit as reached once total drive time is within 300 seconds of the
	 * effective maximum. Example: an 11 hour limit of 39600 seconds counts as exceeded from 39300
	 * seconds on.
	 */
	private boolean hasExceededDriveTime(HOSRulesResults results)
	{
		if(results == null)
		{
			return false;
		}

		int maxTotalDriveSeconds = results.getRuleEffectiveMaxTotalDriveSeconds();
		int totalDriveSeconds = results.getTotalDriveSeconds();

		// Within 5 minutes is considered already exceeded
		maxTotalDriveSeconds = maxTotalDriveSeconds - 300;
		return maxTotalDriveSeconds <= totalDriveSeconds;
	}

	/**
	 * Checks whether the drive time exceeds the rule maximum by at least the adverse conditions allowance.
	 */
	private boolean violationDriveTimeLess2Hours(HOSRulesResults results)
	{
		boolean huge = false;
		if(results != null)
		{
			IHosRule rule = results.getHosRules();
			int maxTotalDriveSeconds = rule.getMaxTotalDriveSeconds();
			int totalDriveSeconds = results.getTotalDriveSeconds();
			// The difference is measured against the rule's base maximum, not the effective
			// maximum, so an allowed extension does not hide it.
			if(totalDriveSeconds - maxTotalDriveSeconds >= rule.getAdverseConditionsSeconds())
			{
				huge = true;
			}
		}

		return huge;
	}

	/**
	 * Returns true when no small reset has been recorded, or when the latest entry of type 48 is
	 * later than the last small reset. Returns false when the log, results or that entry is
	 * missing.
	 */
	private boolean hasViolationsToday(IDriverLog driverLog, HOSRulesResults results )
	{
		boolean hasViolation = false;
		if(driverLog != null)
		{
			if(results == null)
			{
				return hasViolation;
			}

			IDriverLogEntry lastShiftReset = driverLog.getLastDriverLogEntry(48);
			if(lastShiftReset == null)
			{
				return hasViolation;
			}

			DTDateTime lastSmallResetDateTime = results.getLastSmallResetDateTime();
			if(lastSmallResetDateTime == null)
			{
				return true;
			}

			DTDateTime dt = lastShiftReset.getTimestamp();
			if(dt != null && dt.isGreater(lastSmallResetDateTime))
			{
				return true;
			}
		}
		return hasViolation;
	}

	public void startDetectLowOnDutyTime()
	{
		mLowOnDutyTimeChecker.startDetectWorkTimeExtension();
	}

	public LowOnDutyTimeChecker getLowOnDutyTimeChecker()
	{
		return mLowOnDutyTimeChecker;
	}

	public void createHosDailyLogDriverLogEntry(IDriverLog driverLog)
	{
		createHosDailyLogDriverLogEntry(driverLog, null);
	}

	public void createHosDailyLogDriverLogEntry(IDriverLog driverLog, DTDateTime calcTime)
	{
		HOSRulesResults results = calculateHosRulesResultForCertainTime(driverLog, calcTime);
		createHosDailyLogDriverLogEntry( results, driverLog);
	}

	public void createHosDailyLogDriverLogEntry(HOSRulesResults results, IDriverLog driverLog)
	{
		if(results == null || driverLog == null)
		{
			return;
		}

		int totalDriveSeconds = results.getTotalDriveSeconds();
		int totalLongOnDutySeconds = results.getTotalLongOnDutySeconds();

		int driveSecondsLeft = results.getDriveSecondsLeft();
		int effectiveShortOnDutySecondsLeft = results.getEffectiveShortOnDutySecondsLeft();
		int totalAccumulateSeconds = results.getOnDutySecondsLeft();
		int weeklyDutyTimeLeftSeconds = results.getTotalLongOnDutySecondsLeft();

		// Drive time left is bounded by whichever of the drive, shift on-duty and weekly limits
		// runs out first; on-duty time left ignores the drive limit.
		int nextDriveEventSeconds = Math.min(effectiveShortOnDutySecondsLeft, driveSecondsLeft);
		nextDriveEventSeconds = Math.min(nextDriveEventSeconds, weeklyDutyTimeLeftSeconds);
		int nextOnDutyEventSeconds = Math.min(effectiveShortOnDutySecondsLeft, weeklyDutyTimeLeftSeconds);

		int currentDutyStatus = driverLog.getCurrentDutyStatus();

		DTDateTime calculationTime = results.getCalculationDateTime();
		DTDateTime calcDayLocal = DTUtils.toLocal(calculationTime);
		double dailyDistance = GraphicLogUtils.getDayDistanceInMiles(driverLog.getDriverId(), calcDayLocal, driverLog.getDayStartHour());

		int recapTomorrow = 0;
		DTDateTime nextAvailableReset = null;
		DTDateTime resetCompleteOn = null;
		IHosRule rule = results.getHosRules();
		// Recap and reset times are only worked out while the current segment is a break under a
		// non-Canadian rule that defines a big reset; otherwise they stay 0 and null.
		if(DutyStatus.isBreak(results.getSegmentDutyStatus()) && !rule.isCanadianRule() && rule.getBigReset() > 0)
		{
			recapTomorrow = calculateRecapTomorrow(driverLog, results);
			nextAvailableReset = calculateNextAvailableResetTime(driverLog, results);
			resetCompleteOn = calculateResetCompleteOn( results, nextAvailableReset);
		}

		// The rule abbreviation is matched by substring, so any rule whose name contains this text
		// drops the next available reset, even though the reset completion time is kept.
		if(rule.getRuleAbbreviation().contains("Dec 2014"))
		{
			// Do not set nextAvailableReset if in a Dec 2014 rule.
			nextAvailableReset = null;
		}

		ILogViewDataGenerator logViewDataGenerator = getLogViewDataGenerator(LoginApplication.getInstance().isPrimaryDriverActive());

		LogViewData logViewData = null;
		if(logViewDataGenerator != null)
		{
			DTDateTime customDateTime = results.getCalculationDateTime();
            // Uses the calculation time when present, falling back to now, so the daily totals
            // match the day the results describe.
            logViewData = logViewDataGenerator.getLogViewDataForDay(customDateTime != null ? customDateTime : DTDateTime.now(), null);
		}
		else{
			Logger.get().w(LOG_TAG, "createHosDailyLogDriverLogEntry(): logViewDataGenerator is null" );
		}

		int offDutySeconds = 0;
		int onDutySeconds = 0;
		int sleeperBerthSeconds = 0;
		int driveSeconds = 0;

		if(logViewData != null)
		{
			HosGraphData.Daily dailyGraphData = logViewData.getDriverGraphData().getOriginalDaily();
			offDutySeconds = dailyGraphData.getOffDutySeconds();
			onDutySeconds = dailyGraphData.getOnDutySeconds();
			sleeperBerthSeconds = dailyGraphData.getSleeperBerthSeconds();
			driveSeconds = dailyGraphData.getDriveSeconds();
		}else{
			Logger.get().d(LOG_TAG, "createHosDailyLogDriverLogEntry(): logViewData is null" );
		}

		//read daily remaining time on rest break clock from the violations
		int remainingTimeOnRestBreakClock = 0;
		HOSViolations violations = results.getViolations();

		if(violations != null)
		{
			// The rest break clock remainder is read from the violation limit with id 10 and stays
			// 0 when there are no violations or no such limit.
			Integer limit = violations.getViolationLimit(10);
			if(limit != null)
			{
				remainingTimeOnRestBreakClock = limit;
			}
		}

		// The total long on-duty seconds are passed twice, once as total on-duty time and once as
		// the total accumulated time, matching the logged fields.
		mDriverLogUtils.createHosDailyDriverLogEntry(driverLog,
				calculationTime, totalDriveSeconds, totalLongOnDutySeconds,
				nextDriveEventSeconds, totalLongOnDutySeconds, nextOnDutyEventSeconds, weeklyDutyTimeLeftSeconds, currentDutyStatus,
				dailyDistance, recapTomorrow,  nextAvailableReset, resetCompleteOn,
				offDutySeconds, onDutySeconds,
				sleeperBerthSeconds, driveSeconds, totalAccumulateSeconds, remainingTimeOnRestBreakClock);

		Logger.get().v(LOG_TAG, "createHosDailyLogDriverLogEntry(): calculationTime=" + getUniversalTimeString(calculationTime) +
				";totalDriveTime=" + totalDriveSeconds +
				";totalOnDutyTime=" + totalLongOnDutySeconds +
				";driveTimeLeft=" + nextDriveEventSeconds +
				";totalAccumulateTime=" + totalLongOnDutySeconds +
				";onDutyTimeLeft=" + nextOnDutyEventSeconds +
				";weeklyDutyTimeLeft=" + weeklyDutyTimeLeftSeconds +
				";currentDutyStatus=" + currentDutyStatus +
				";dailyDistance=" + dailyDistance +
				";recapTomorrow=" + recapTomorrow +
				";nextAvailableReset=" + getUniversalTimeString(nextAvailableReset) +
				";resetCompleteOn=" + getUniversalTimeString(resetCompleteOn) +
				";dailyOffDutySeconds=" + offDutySeconds +
				";dailyOnDutySeconds=" + onDutySeconds +
				";dailySleeperBerthSeconds=" + sleeperBerthSeconds +
				";dailyDriveSeconds=" + driveSeconds +
				";longOnDutySecondsLeft=" + totalAccumulateSeconds +
				";remainingTimeOnRestBreakClock=" + remainingTimeOnRestBreakClock );

	}

	public void annotateBigDayOrAdverseCondition(DTDateTime calcTime, IDriverLog driverLog, int extensionType)
	{
		IDutyStatusDriverLogEntry currentEntry = driverLog.getDutyStatusEvent(calcTime);
		if(currentEntry == null)
		{
			return;
		}

		annotateDriverLogEntry(currentEntry, extensionType, driverLog);
	}

	private void annotateDriverLogEntry(IDutyStatusDriverLogEntry currentEntry, int extensionType, IDriverLog driverLog)
	{

		// Only entries with duty status 2 are annotated; all others are left unchanged.
		if(currentEntry.getDutyStatus() != 2)
		{
			return;
		}

		String dutyStatusChangeOneComment = currentEntry.getDutyStatusChangeCommentOne();
		String dutyStatusChangeTwoComment = currentEntry.getDutyStatusChangeCommentTwo();
		// An entry already holding an annotation of the same extension type in either comment is
		// skipped, so repeated calls do not add it again.
		if(!areCommentsUnrelatedWithExtensionType(dutyStatusChangeOneComment, dutyStatusChangeTwoComment, extensionType))
		{
			return;
		}

		int exceptionComment;
		// Extension type 1 means big day; any other value is annotated as adverse weather.
		if(extensionType == 1)
		{
			exceptionComment = R.string.big_day_annotation;
		}
		else{
			exceptionComment = R.string.adverse_weather_annotation;
		}
		// When the first comment is empty the annotation is written as the change comment;
		// otherwise it goes to the other comment slot.
		boolean isEntryChangeType = StringUtils.isEmpty(dutyStatusChangeOneComment);
		driverLog.editDriverLogEntryComment(currentEntry, mApplicationContext.getString(exceptionComment), isEntryChangeType);
	}

	public void annotateInViolation(DTDateTime currentDateTime, DTDateTime violationBeginTime, IDriverLog driverLog, int extensionType){
		// Collects entries of type 41 inside the violation window, then also adds the duty status
		// already in effect at its start, since that status may have begun before the window.
		List<IDriverLogEntry> listDriverLogEntry = driverLog.getDriverLogEntriesBetweenTimes(41, violationBeginTime, currentDateTime);

		if(!listDriverLogEntry.isEmpty())
		{
			// Also include the duty status in effect before the first entry
			IDriverLogEntry driverLogEntry = listDriverLogEntry.get(0);
			IDutyStatusDriverLogEntry prevDutyStatusDriverLogEntry = driverLog.getPreviousDutyStatus(driverLogEntry.getTimestamp());

			if(prevDutyStatusDriverLogEntry != null){
				listDriverLogEntry.add(0, prevDutyStatusDriverLogEntry);
			}
		}

		for(IDriverLogEntry driverLogEntry : listDriverLogEntry)
		{
			if(driverLogEntry instanceof IDutyStatusDriverLogEntry)
			{
				IDutyStatusDriverLogEntry currentEntry = (IDutyStatusDriverLogEntry) driverLogEntry;
				annotateDriverLogEntry(currentEntry, extensionType, driverLog);
			}
		}
	}

	public boolean areCommentsUnrelatedWithExtensionType(String comment1, String comment2, int extensionType){
		int newComment1Type = isCommentRelatedToWorkTimeExtensions(comment1);
		boolean isComment1ExtensionDifferent = (newComment1Type != extensionType) ? true : false;

		int newComment2Type = isCommentRelatedToWorkTimeExtensions(comment2);
		boolean isComment2ExtensionDifferent = (newComment2Type != extensionType) ? true : false;

		return ((isComment1ExtensionDifferent) && (isComment2ExtensionDifferent));
	}

	// Returns 1 for a big day comment, 0 for an adverse weather comment, -1 otherwise
	private int isCommentRelatedToWorkTimeExtensions(String driverLogChangeComment){
		// Matching uses contains, so an annotation embedded in longer driver text still counts; a
		// big day match wins when both are present.
		if (driverLogChangeComment != null && driverLogChangeComment.contains(mApplicationContext.getString(R.string.big_day_annotation)))
		{
			return 1;
		}
		else if (driverLogChangeComment != null && driverLogChangeComment.contains(mApplicationContext.getString(R.string.adverse_weather_annotation)))
		{
			return 0;
		}
		else{
			return -1;
		}
	}

	private String getUniversalTimeString(DTDateTime dateTime){
		return dateTime != null ? dateTime.toUniversalString() : "null";
	}

	public void doCalculation(boolean isDriverOne)
	{
		IDriverLog driverLog = mDriverLogManager.getDriverLog(isDriverOne);
		if(driverLog == null)
			return;

		HOSRulesResults results = calculateHosRulesResultForCertainTime(driverLog, null);
		// Stores the results in the session so later warnings read from getLastHOSResults use this
		// calculation.
		LoginApplication.getInstance().getDriverSession(isDriverOne).setLastHOSResults(results, isDriverOne);
	}

	/**
	 * With no time given, the rule comes from the last rule on the log and the calculation uses
	 * now; with a time, the rule in effect at that time is used. Falls back to the default rule,
	 * and returns null when no rule can be found.
	 */
	public HOSRulesResults calculateHosRulesResultForCertainTime(IDriverLog driverLog, DTDateTime dateTime)
	{
		if(driverLog == null)
		{
			return null;
		}
		IHosRule rule = null;
		DTDateTime calcDT = dateTime;
		if(calcDT == null){
			rule = mConfig.getHosRules().getRule(driverLog.getLastHosRuleId());
			calcDT = DTDateTime.now();
		}
		else{
			int hosRuleIndex = driverLog.getLastHosRuleIdByTime(calcDT);
			rule = mConfig.getHosRules().getRule(hosRuleIndex);
		}

		if(rule == null)
		{
			int defaultHOSRule = getDefaultHOSRule( driverLog, dateTime );
			rule = mConfig.getHosRules().getRule(defaultHOSRule);
		}

		if(rule == null)
		{
			return null;
		}

		String driverId = driverLog.getDriverId();
		LoginApplication loginApplication = LoginApplication.getInstance();
		Driver driver = loginApplication.getDriverById(driverId);
		boolean sbPairing = (driver != null && driver.getSBWillPair());

		HOSCalc hosCalc = new HOSCalc(rule);

		// The events used start from the earliest engine entry, so the set of distinct rules is
		// taken over that same span up to the calculation time.
		List<IDriverLogEntry> hosEngineEvents = driverLog.getHosEngineCalcEntries(calcDT, 2);
		DTDateTime earliestDriverLogEntry = IDriverLog.getEarliestDt(hosEngineEvents);

		int dayStartHour = driverLog.getDayStartHour();

		return hosCalc.calculate(driverLog.getUniqueHosRules(earliestDriverLogEntry, calcDT), hosEngineEvents, calcDT,
				DTUtils.getTimeOffsets(), dayStartHour, sbPairing, false);
	}

}
