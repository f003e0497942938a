package com.pelrarel.ignition.application.hos;
import android.content.Context;

import androidx.core.content.ContextCompat;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;
import java.util.ArrayList;
import java.util.List;

/**
 * Supplies the HOS option lists (work-time extensions, adverse weather, big day, off-duty
 * deferral) and decides from the driver's last HOS results whether each extension can be used
 * right now.
 */
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler
{
	private static final String LOG_TAG;
	private int mInterval = 1;
	private final Config mConfig = Config.getInstance();
	private boolean mDeferralDayOneEnabled;

	List<OptionListItem> getHosRuleExceptionList()
	{
		Context applicationContext = mApplicationContext;
		List<OptionListItem> hosRuleExceptionList = new ArrayList<>();
		OptionListItem item = new OptionListItem(7,
						applicationContext.getString(R.string.hos_main_hos_options_extensions_not_available));
		item.setSingleLine(false);
		hosRuleExceptionList.add(item);

		item = new OptionListItem(7, applicationContext.getString(R.string.hos_main_hos_options_extensions_reason));
		item.setSingleLine(false);
		hosRuleExceptionList.add(item);

		hosRuleExceptionList.add(new OptionListItem(7, applicationContext.getString(R.string.hos_main_hos_options_change_rule_reason_not_configured)));
		// The violation reason is offered only while the driver has at least one violation.
		if (getViolationNum(LoginApplication.getInstance().getDriverSession()) > 0)
			hosRuleExceptionList.add(new OptionListItem(7, applicationContext.getString(R.string.hos_main_hos_options_change_rule_reason_violation)));

		return hosRuleExceptionList;
	}

	public List<OptionListItem> getWorkExtensionList(int id)
	{
		List<OptionListItem> workExtensionList = new ArrayList<>();
		Context applicationContext = mApplicationContext;
		// Any nonzero return adds a header line, plus a reason line when the code is mapped. Code
		// 0 means the extension is available, so the list stays empty.
		int ret = workTimeExtensionsAvailable(id);
		if (ret == 0)
		{
			return workExtensionList;
		}

		// Header item, followed by the reason the extension is unavailable
		OptionListItem item = new OptionListItem(16, applicationContext.getString(R.string.hos_main_hos_options_extensions_not_available));
		item.setSingleLine(false);
		workExtensionList.add(item);

		String tempStr = applicationContext.getString(R.string.hos_main_hos_options_extensions_reason);
		String reason = "";
		IHosRule hosRule;

		switch (ret)
		{
			case 1:
			case 9:
			case 26:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_reason_not_configured);
				break;
			case 2:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_must_be_on_duty);
				break;
			case 3:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_hos_not_calculated);
				break;
			case 4:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_adverse_conditions_already_on);
				break;
			case 5:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_big_day_already_on);
				break;
			case 6:
				hosRule = getDriverHosRule();
				if (hosRule != null)
				{
					reason = String.format(applicationContext.getString(R.string.hos_main_hos_options_extensions_on_duty_more_than_16h),
							hosRule.getMaxShortOnDutySeconds(true, false, false) / 3600);
				}
				break;
			case 8:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_oilfield_already_on_same_week);
				break;
			case 10:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_must_be_off_duty);
				break;
			case 11:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_not_pair_vehicle);
				break;
			case 12:
				reason = applicationContext.getString(R.string.hos_begin_personal_conveyance_must_have_rtlink);
				break;
			case 14:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_big_day_already_taken);
				break;
			case 15:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_in_violation);
				break;
			case 16:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_big_day_canada_rules);
				break;
			case 17:
				hosRule = getDriverHosRule();
				if (hosRule != null)
				{
					reason = String.format(applicationContext.getString(R.string.hos_main_hos_options_extensions_adverse_duty_exceeded),
							hosRule.getMaxShortOnDutySeconds() / 3600);
				}
				break;
			case 18:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_offduty_deferral_us_rules);
				break;
			case 20:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_in_offduty_deferral_day_2);
				break;
			case 21:
				reason = applicationContext.getString(R.string.worktime_extension_not_supported_in_short_haul_rule);
				break;
			case 22:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_available_drive_time);
				break;
			case 23:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_reason_not_supported_for_rule);
				break;
			case 24:
				hosRule = getDriverHosRule();
				if (hosRule != null)
				{
					reason = String.format(applicationContext.getString(R.string.hos_main_hos_options_extensions_in_offduty_deferral_not_enough_offduty_in_day_1),
							hosRule.getSmallResetSeconds() / 3600);
				}
				break;
			case 25:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_not_declare_in_violation);
				break;
			case 27:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_big_day_invalid_duty_tours);
				break;
			case 28:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_offduty_deferral_not_supported);
				break;
			case 29:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_cannot_cancel_big_day);
				break;
			case 30:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_off_duty_requirements_satisfied);
				break;
			case 31:
				reason = applicationContext.getString(R.string.hos_main_hos_options_extensions_will_pair_enabled);
				break;
			// An unmapped code, including 7, 13 and 19, returns only the header without a reason
			// line.
			default:
				return workExtensionList;
		}
		workExtensionList.add(new OptionListItem(16, tempStr + reason));

		return workExtensionList;
	}

	//add adverse weather list
	public List<OptionListItem> getAdverseWeatherList()
	{
		Context applicationContext = mApplicationContext;
		List<OptionListItem> aWeatherOptList = new ArrayList<>();

		aWeatherOptList.add(new OptionListItem(1, applicationContext.getString(R.string.hos_adverse_weather_rain)));
		aWeatherOptList.add(new OptionListItem(2, applicationContext.getString(R.string.hos_adverse_weather_snow)));
		aWeatherOptList.add(new OptionListItem(3, applicationContext.getString(R.string.hos_adverse_weather_ice)));
		aWeatherOptList.add(new OptionListItem(4, applicationContext.getString(R.string.hos_adverse_weather_fog)));
		aWeatherOptList.add(new OptionListItem(5, applicationContext.getString(R.string.hos_adverse_weather_other)));

		return aWeatherOptList;
	}

	//Normal work list
	public List<OptionListItem> getNormalWorkExtensionList()
	{
		List<OptionListItem> normalWorkPrivilegeList = new ArrayList<>();

		IHosRule hosRule = getDriverHosRule();
		OptionListItem item = null;
		if (hosRule != null)
		{
			// Offers cancel (11) while a big day is active and declare (10) otherwise. The item is
			// not removed when unavailable, only drawn in the disabled colour.
			if (isBigDayActive())
			{
				Context applicationContext = mApplicationContext;
				String cancelBigHours;
				// Rules without big-day support get the "zero" wording, which takes no hour
				// argument.
				if (hosRule.isBigDaySupported())
				{
					int totalBigDayHours = hosRule.getTotalBigDayHours();
					cancelBigHours = applicationContext.getString(R.string.hos_main_hos_options_extensions_cancel_big_day_hour, totalBigDayHours);
				}
				else
				{
					cancelBigHours = applicationContext.getString(R.string.hos_main_hos_options_extensions_cancel_big_day_hour_zero);
				}
				item = new OptionListItem(11, cancelBigHours);
				if(workTimeExtensionsAvailable(11) != 0)
				{
					item.setForeColor(ContextCompat.getColor(applicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
				}
			}
			else
			{
				Context applicationContext = mApplicationContext;
				String declareBigHours;

				if (hosRule.isBigDaySupported())
				{
					int totalBigDayHours = hosRule.getTotalBigDayHours();
					declareBigHours = applicationContext.getString(R.string.hos_main_hos_options_extensions_declare_big_day_hour, totalBigDayHours);
				}
				else
				{
					declareBigHours = applicationContext.getString(R.string.hos_main_hos_options_extensions_declare_big_day_hour_zero);
				}
				item = new OptionListItem(10, declareBigHours);
				if (workTimeExtensionsAvailable(10) != 0)
				{
					item.setForeColor(ContextCompat.getColor(applicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
				}
			}
		}
		OptionListItem weatherItem = new OptionListItem(13,
				mApplicationContext.getString(R.string.hos_list_option_adverse_weather));
		if(workTimeExtensionsAvailable(13) != 0)
		{
			weatherItem.setForeColor(ContextCompat.getColor(mApplicationContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
		}

		OptionListItem deferralItem = new OptionListItem(
				14, mApplicationContext.getString(R.string.hos_list_option_can_offduty_deferral_day_1));
		// Deferral is also greyed out while mDeferralDayOneEnabled is false. Nothing shown here
		// sets that flag, so it keeps its default of false.
		if((workTimeExtensionsAvailable(14) != 0) || !mDeferralDayOneEnabled)
		{
			deferralItem.setForeColor(ContextCompat.getColor(mApplicationContext,R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
		}
		// Stays null when the driver has no HOS rule, and then only the weather and deferral items
		// are listed.
		if(item != null)
		{
			normalWorkPrivilegeList.add(item);
		}
		normalWorkPrivilegeList.add(weatherItem);
		normalWorkPrivilegeList.add(deferralItem);
		return normalWorkPrivilegeList;
	}

	@Override
	public void runTask()
	{
		// Advances the HOS processor by mInterval, which is 1 here, on each scheduled run.
		HOSProcessor.getInstance().tick(mInterval);
	}
	
	public void activeSwitchDriver()
	{
		//Record accumulated time at the last HOS-calculation
		HOSProcessor.getInstance().switchDriverAccumulateSeconds();
		ApplicationsRuntimeData.getInstance().clear();
		
		Logger.get().d(LOG_TAG, "activeSwitchDriver(): Switch rule, activate rule");
	}
	
	public void activeDriverLogout()
	{
		ApplicationsRuntimeData.getInstance().clear();
		
		Logger.get().d(LOG_TAG, "activeDriverLogout(): Driver logout, activate rule");
	}

	/**
	 * @return 0 if the requested extension is available, otherwise a reason code
	 */
	public int workTimeExtensionsAvailable(int id)
	{
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		// With no driver log the status is 0, which is never 3, so the on-duty checks report code
		// 2.
		int driverStatus = driverLog != null ? driverLog.getCurrentDutyStatus() : 0;

		LoginApplication loginInstance = LoginApplication.getInstance();
		// Personal conveyance
		if (id == 12)
		{
			Driver currentDriver = loginInstance.getDriver();
			if (currentDriver != null && currentDriver.isPersonalConveyanceEnabled())
			{
				return 9;
			}
			return 0;
		}

		DriverSession activeSession = loginInstance.getActiveDriverSession();
		int startOfDayMinutes = activeSession.getActiveStartOfDay();
		HOSRulesResults latestHosRuleResults = activeSession.getLastHOSResults();
		// Every later check reads these results, so without a calculation the answer is code 3 for
		// all remaining ids.
		if (latestHosRuleResults == null)
		{
			return 3;
		}
		IHosRule latestHosRules = latestHosRuleResults.getHosRules();
		// Off duty deferral
		if(id == 14)
		{
			if (latestHosRuleResults.isCanadianRule())
			{
				if(latestHosRules.getCanadianAllowDeferral())
				{
					int deferralDays = latestHosRuleResults.getCanadianDeferralDay();
					// Bit 2 of the deferral day means deferral is available now (code 0). Bit 4
					// means day 2 is already running (code 20). Bit 2 is tested first, so it wins
					// when both are set.
					if ((deferralDays & 2) == 2)
					{
						return 0;
					}
					else if ((deferralDays & 4) == 4)
					{
						return 20;
					}
					else if (latestHosRuleResults.getCanadianMaxDeferralSeconds() <= 0)
					{
						return 30;
					}
					else if (latestHosRuleResults.isSmallResetUsedToday() || isTimeForSmallResetAvailableToday(latestHosRuleResults, startOfDayMinutes))
					{
						return 0;
					}
					else
					{
						return 24;
					}
				}
				else
				{
					return 28;
				}
			}
			else 
			{
				return 18;
			}
		}

		// Cancel big day
		if (id == 11)
		{
			int effectiveShortOnDutySecondsLeft = latestHosRuleResults.getEffectiveShortOnDutySecondsLeft();
			// A big day can be cancelled only while its on-duty time left is still greater than
			// the big-day seconds. Otherwise cancelling would leave the driver over the normal
			// limit.
			if (latestHosRuleResults.isBigDayToCalculate() && effectiveShortOnDutySecondsLeft > latestHosRules.getBigDaySeconds())
			{
				return 0;
			}
			else
			{
				return 29;
			}
		}
		else
		{
			// The remaining extensions require the driver to be on duty
			if (driverStatus != 3)
			{
				return 2;
			}

			// Declare adverse conditions
			if(id == 13)
			{
				Driver currentDriver = loginInstance.getActiveDriverSession().getDriver();
				if(currentDriver != null && !currentDriver.isAdverseWeatherOptionEnabled())
				{
					return 26;
				}

				if(latestHosRules.isShortHaulRule())
				{
					return 21;
				}

				if(latestHosRules.getAdverseConditionsSeconds() == 0)
				{
					return 23;
				}

				if(latestHosRuleResults.areAdverseConditionsOn())
				{
					return 4;
				}

				if(latestHosRuleResults.isBigDayToCalculate())
				{
					return 5;
				}

				if (hasExceededNormalOnDutyTime(latestHosRuleResults))
				{
					return 17;
				}

				// Returns 22 when the violation check on drive time finds less than 2 hours left.
				if(!violationDriveTimeLess2Hours(latestHosRuleResults))
				{
					return 0;
				}
				else
				{
					return 22;
				}

			}
			//allow declare a big day
			else if (id == 10)
			{
				Driver currentDriver = loginInstance.getActiveDriverSession().getDriver();

				if (latestHosRules.isShortHaulRule())
				{
					return 21;
				}

				if (!latestHosRules.isBigDaySupported())
				{
					return 23;
				}

				if (currentDriver != null && !currentDriver.areBigDaysAvailable())
				{
					return 1;
				}

				if (latestHosRuleResults.isCanadianRule())
				{
					return 16;
				}

				if (latestHosRuleResults.isOilfieldAffectBigDay())
				{
					return 8;
				}

				if (latestHosRuleResults.isAdverseWeatherToCalculate())
				{
					return 4;
				}

				if (hasExceededBigDayOnDutyTime())
				{
					return 6;
				}

				// Checked after the on-duty-time test, so code 6 takes priority over code 14 when
				// both apply.
				if (hasDeclaredBigDayThisWeek(latestHosRuleResults, startOfDayMinutes))
				{
					return 14;
				}

				if(currentDriver != null && !currentDriver.hasRequiredDutyToursForBigDay())
				{
					return 27;
				}
				if(currentDriver != null && currentDriver.getSBWillPair())
				{
					return 31;
				}
				if(!violationDriveTimeLess2Hours(latestHosRuleResults))
				{
					return 0;
				}
				else
				{
					return 22;
				}
			}
		}
		// Reached only for ids that none of the branches above handle.
		return 0;
	}

	/*
	* Is the oilfield wait active and supported by the current rule
	*/
	public boolean isOilfieldOn(boolean duringPrimaryDriver)
	{
		LoginApplication loginInstance = LoginApplication.getInstance();
		HOSRulesResults dayStatusResult = loginInstance.getDriverSession(duringPrimaryDriver).getLastHOSResults();
		// Both conditions are required: the wait must be on in the latest results and the current
		// rule must be an oilfield rule.
		boolean isOilfieldWaitOnInEffect = (dayStatusResult != null && dayStatusResult.isOilfieldWaitOn());
		boolean isOilfieldWaitEnabledInRule = isCurrentRuleOilfield(duringPrimaryDriver);

		return (isOilfieldWaitEnabledInRule && isOilfieldWaitOnInEffect);
	}

	public boolean isCurrentRuleOilfield(boolean duringPrimaryDriver)
	{
		IHosRule hosRule = duringPrimaryDriver ? getDriverHosRule() : getCoDriverHosRule();

		return (hosRule != null) && hosRule.isOilfieldRule();
	}

	public IHosRule getDriverHosRule()
	{
		final IDriverLog driverLog = mDriverLogManager.getDriverLog();
		// With no driver log the id -1 is passed, so the result depends on how getRule handles an
		// unknown id.
		final int ruleId = driverLog != null ? driverLog.getLastHosRuleId() : -1;

		return mConfig.getHosRules().getRule(ruleId);
	}

	public IHosRule getCoDriverHosRule()
	{
		final IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();

		return (coDriverLog != null) ? mConfig.getHosRules().getRule(coDriverLog.getLastHosRuleId()) : null;
	}

	boolean isAvailableToActivateBigDay()
	{
		return !hasExceededBigDayOnDutyTime();
	}

	public boolean hasExceededBigDayOnDutyTime()
	{
		boolean exceededMaxBigDayAllowedOnDutyTime = false;
		LoginApplication loginInstance = LoginApplication.getInstance();
		if (loginInstance.isLogin())
		{
			DriverSession activeDriverSession = loginInstance.getDriverSession();
			HOSRulesResults hosRulesResults = activeDriverSession.getLastHOSResults();

			if (hosRulesResults != null)
			{
				IHosRule hosRule = hosRulesResults.getHosRules();
				// The arguments true, false, false ask for the on-duty limit with the big-day
				// extension applied. The normal limit, without arguments, is used in
				// hasExceededNormalOnDutyTime.
				int allowedOnDutySeconds = hosRule.getMaxShortOnDutySeconds(true, false, false);
				int effectiveShortOnDutySeconds = hosRulesResults.getEffectiveShortOnDutySeconds();
				exceededMaxBigDayAllowedOnDutyTime = effectiveShortOnDutySeconds > allowedOnDutySeconds;
			}
		}

		return exceededMaxBigDayAllowedOnDutyTime;
	}

	private boolean hasExceededNormalOnDutyTime(HOSRulesResults hosRulesResults)
	{
		boolean exceeded = false;
		if (hosRulesResults != null)
		{
			IHosRule hosRule = hosRulesResults.getHosRules();
			int allowedShortOnDutySeconds = hosRule.getMaxShortOnDutySeconds();
			int effectiveShortOnDutySeconds = hosRulesResults.getEffectiveShortOnDutySeconds();
			exceeded = effectiveShortOnDutySeconds > allowedShortOnDutySeconds;
		}

		return exceeded;
	}

	/**
	 * @param hosRuleResults HOSRuleResult calculated in this tick.
	 * @return true if a big day was declared within the rule's previous-days window
	 * and no big reset followed it.
	 */
	private boolean hasDeclaredBigDayThisWeek(HOSRulesResults hosRuleResults, int startOfDayMinutes)
	{
		// With null results this defaults to true, so a big day counts as already taken.
		boolean alreadyBigDayThisWeek = true;
		if (hosRuleResults != null)
		{
			final DTDateTime lastBigDay = hosRuleResults.getLastBigDayDateTime();
			final DTDateTime lastBigReset = hosRuleResults.getLastBigResetDateTime();
			// Converted before the null check; it is used only when lastBigDay is not null.
			final DTDateTime localLastBigDayDateTime = DTUtils.toLocal(lastBigDay);
			if(lastBigDay != null)
			{
				if(lastBigReset == null)
				{
					int previousDays = (int) hosRuleResults.getHosRules().getBigDayPrevDays();
					// The difference is counted from the start of today's log day. Once the last
					// big day is at least getBigDayPrevDays() days old, a new one is allowed.
					int diffInDays = DTUtils.toLocal(DTDateTime.now()).getDayStart(startOfDayMinutes).getDiffInDays(localLastBigDayDateTime);
					if (diffInDays >= previousDays)
					{
						alreadyBigDayThisWeek = false;
					}
				}
				else
				{
					// A big reset taken after the last big day clears it. Only a big day that
					// comes after the reset still blocks a new one inside the window.
					alreadyBigDayThisWeek = lastBigReset.isLess(lastBigDay);
					if (alreadyBigDayThisWeek)
					{
						int previousDays = (int) hosRuleResults.getHosRules().getBigDayPrevDays();
						int diffInDays = DTUtils.toLocal(DTDateTime.now()).getDayStart(startOfDayMinutes).getDiffInDays(localLastBigDayDateTime);
						if (diffInDays >= previousDays)
						{
							alreadyBigDayThisWeek = false;
						}
					}
				}
			}
			else
			{
				alreadyBigDayThisWeek = false;
			}
		}

		return alreadyBigDayThisWeek;
	}

	public boolean isBigDayActive()
	{
		HOSRulesResults lastHOSResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
		return (lastHOSResults != null) ? lastHOSResults.isBigDayToCalculate() : false;
	}

	public boolean needPromptToCancelBigDay()
	{
		// Cancel availability is checked even when no big day is active. The prompt appears only
		// when both conditions hold.
		boolean cancelAvailable = workTimeExtensionsAvailable(11) == 0;
		return isBigDayActive() && cancelAvailable;
	}

	private boolean isTimeForSmallResetAvailableToday(HOSRulesResults hosRulesResults, int startOfDayMinutes)
	{
		boolean available = false;
		LoginApplication loginInstance = LoginApplication.getInstance();
		if (loginInstance.isLogin() && hosRulesResults != null)
		{
			final DTDateTime now = DTDateTime.now();
			final DTDateTime nextDayStart = DTUtils.fromLocal(DTUtils.toLocal(now).getDayStart(startOfDayMinutes).getNextDay());
			// Runs from now to the start of the next local log day, which is offset by
			// startOfDayMinutes, and the day boundary is worked out in local time.
			final DTTimeSpan timeBeforeNextDay = new DTTimeSpan(nextDayStart, now);
			available = (timeBeforeNextDay.getTotalSeconds() + hosRulesResults.getConsecSecondsOff()) >= hosRulesResults.getRuleSmallResetSeconds();
		}

		return available;
	}

	/**
	 * @return true if the active driver has rest break warning times
	 */
	public boolean isEarlyOnDutyWarningRequired()
	{
		LoginApplication loginInstance = LoginApplication.getInstance();
		// Reads the session of whichever driver is active, primary or co-driver, unlike the other
		// checks that use getDriverSession() with no arguments.
		DriverSession activeDriverSession = loginInstance.getDriverSession(loginInstance.isPrimaryDriverActive());
		HOSRulesResults latestHosRuleResults = activeDriverSession.getLastHOSResults();
		List<?> breakWarningTimes = getRestBreakWarningTimes(latestHosRuleResults);
		return breakWarningTimes.size() > 0;
	}
}
