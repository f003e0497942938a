package com.pelrarel.ignition.common.module;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.common.contract.application.hos.IHosRule.RuleTypes;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Module config holding the HOS rule list; each rule is written as its own "module=HOS_RULE;"
 * line.
 */
public class ModHOSRules implements IModuleConfig
{
	private static final String LOG_TAG = "ModHOSRules";

	private boolean mActive = true;

	private List<IHosRule> mRules = new ArrayList<IHosRule>();

	public ModHOSRules()
	{
		setDefaults();
	}

	public void setDefaults()
	{
		LoginApplication app = LoginApplication.getInstance();

		// The list is only reset when it is empty, a login application exists and no one is logged
		// in, so rules loaded during a session are kept.
		if ((mRules.isEmpty() == false) || (app == null) || (app.isLogin() == true))
		{
			return;
		}

		mRules = new ArrayList<IHosRule>();
	}

	public void initialize(String initStr)
	{
		if (StringUtils.hasContent(initStr) == true)
		{
			// Adding goes through addRule, so a second init string with the same rule id updates
			// the existing rule instead of appending a duplicate.
			IHosRule rule = new HosRule(initStr);
			addRule(rule);
			String ruleString = rule.toString();
			Logger.get().z(LOG_TAG, "initialize(): " + ruleString);
		}
	}

	public String toInitString()
	{
		StringBuilder sb = new StringBuilder();
		for (IHosRule rule : mRules)
		{
			// Lines are joined with a newline between them and none at the end; an empty list
			// gives an empty string.
			if (sb.length() > 0)
			{
				sb.append("\n");
			}
			sb.append("module=");
			sb.append("HOS_RULE");
			sb.append(";");
			sb.append(rule.toString());
		}

		return sb.toString();

	}

	// -----------------------------------------------------------------------------------------------------
	public void addRule(IHosRule rule)
	{
		// Check to see if one exists in the list already
		IHosRule checkRule = checkRule(rule.getRuleId());
		// The matched rule's object is updated in place, so references already held to it see the
		// new parameters.
		if (checkRule != null)
		{
			// Replace it
			checkRule.setParameters(rule);
		}
		else
		{
			mRules.add(rule);
		}
	}

	// --------------------------------------------------------------------------------------------------- 
	public boolean checkRuleExists(int id)
	{
		return ((checkRule(id) != null) ? true : false);
	}

	// --------------------------------------------------------------------------------------------------- 
	public int getRuleCount()
	{
		return ((mRules == null) ? 0 : mRules.size());
	}

	// --------------------------------------------------------------------------------------------------- 
	public IHosRule checkRule(int id)
	{
		IHosRule result = null;

		// -1 marks an invalid rule id
		if (id != -1)
		{
			// Only logs when the list is empty; a missing id in a non-empty list just returns
			// null.
			if (mRules.isEmpty() == false)
			{
				for (IHosRule rule : mRules)
				{
					if (rule.getRuleId() == id)
					{
						// rule exists
						result = rule;
						break;
					}
				}
			}
			else
			{
				Logger.get().e(LOG_TAG, "checkRule(): Rule list is empty");
			}
		}
		return result;
	}

	// --------------------------------------------------------------------------------------------------- 
	/**
	 *  retrieves the rule assigned to the ruleId.  if no rule has that id, falls back to the default HOS rule
	 */
	public IHosRule getRule(int ruleId)
	{
		IHosRule result = checkRule(ruleId);
		if (result == null)
		{
			// If the default rule id is not in the list either, this returns null.
			result = checkRule(Config.getInstance().getHosModule().getDefaultHOSRule(OperatingZone.INVALID_OPERATING_ZONE));
		}
		return result;
	}

	// --------------------------------------------------------------------------------------------------- 
	public List<IHosRule> getRules()
	{
		return mRules;
	}

	// --------------------------------------------------------------------------------------------------- 
	public List<IHosRule> getEnabledRules(String driverId)
	{
		List<IHosRule> rules = new ArrayList<IHosRule>();

		HOSModule hosModule = Config.getInstance().getHosModule(driverId);
		Integer[] enabledRules = hosModule.getEnabledRulesInt();
		for (int ruleId : enabledRules)
		{
			// getRule may return null for an id with no matching rule and no default, so the list
			// can contain nulls.
			rules.add(getRule(ruleId));
		}
		return rules;
	}

	/**
	 * @param driverId id of the driver whose enabled rules are counted
	 * @return count of enabled state rules
	 */
	// --------------------------------------------------------------------------------------------------- 
	public int getEnabledStateRuleCount(String driverId)
	{
		int count = 0;
		for (IHosRule rule : getEnabledRules(driverId))
		{
			// Rules that are state rules or US state distance rules are both counted.
			if ((rule != null) && ((rule.isStateRule() == true) || (rule.isUsStateDistance() == true)))
			{
				++count;
			}
		}
		return count;
	}

	// ---------------------------------------------------------------------------------------------- 
	@Override
	public List<String> getDiagStrings()
	{
		List<String> result = new ArrayList<String>();

		List<IHosRule> rules = getRules();
		if (rules != null)
		{
			result.add("Number of rules: " + rules.size());
			for (IHosRule rule : rules)
			{
				result.add(" ");
				result.addAll(rule.getDiagStrings());
			}
		}
		else
		{
			result.add("No rules defined");
		}

		return result;
	}

	// --------------------------------------------------------------------------------------------------- 
	@Override
	public boolean isActive()
	{
		return mActive;
	}

	// --------------------------------------------------------------------------------------------------- 
	@Override
	public void setActive(boolean active)
	{
		mActive = active;
	}

	// --------------------------------------------------------------------------------------------------- 
	public IHosRule getEquivalentShortHaulRule(IHosRule fedRule)
	{

		IHosRule rule = null, scanRule;

		if (fedRule == null)
		{
			// has a rule been set yet?
			return null;
		}
		RuleTypes fedRuleType = fedRule.getRuleType();

		for (int i = 0; i < mRules.size(); i++)
		{

			scanRule = mRules.get(i);

			RuleTypes scanRuleType = scanRule.getRuleType();
			if ((fedRuleType.equals(RuleTypes.UsFederal) && scanRuleType.equals(RuleTypes.UsShortHaul)) || (fedRuleType.equals(RuleTypes.UsFederalPassenger) && scanRuleType.equals(RuleTypes.UsShortHaulPassenger)))
			{
				// A short-haul rule only matches when its long on-duty total equals the federal
				// rule's; the first match in list order wins.
				if (scanRule.getMaxTotalLongOnDutySeconds() == fedRule.getMaxTotalLongOnDutySeconds())
				{
					rule = scanRule;
					break;
				}
			}
		}

		return rule;
	}

	/**
	 * check for an enabled US federal co-driver rule matching fedRule
	 * 
	 * @param fedRule the federal rule to match
	 * @return the matching co-driver rule, or null if none is enabled
	 */
	public IHosRule getEquivalentCoDriverRule(IHosRule fedRule)
	{
		IHosRule rule = null;
		if (fedRule == null)
		{
			return null;
		}
		HOSModule hosModule = Config.getInstance().getHosModule();
		RuleTypes fedRuleType = fedRule.getRuleType();
		Integer[] enabledRules = hosModule.getEnabledRulesInt();

		for (int i = 0; i < enabledRules.length; i++)
		{
			IHosRule tempRule = getRule(enabledRules[i]);
			if (tempRule != null)
			{
				RuleTypes ruleType = tempRule.getRuleType();
				// Only a UsFederal rule can have a co-driver equivalent, and the long on-duty time
				// frames must be equal.
				if (fedRuleType == RuleTypes.UsFederal && ruleType == RuleTypes.UsFederalCoDriver &&
						tempRule.getLongOnDutyTimeFrameSeconds() == fedRule.getLongOnDutyTimeFrameSeconds())
				{
					rule = tempRule;
					break;
				}

			}
		}
		return rule;
	}
	
	/**
	 * Returns the rule that should be used for the given driver, based on the current validated avl
	 * @param isCoDriver
	 * @param usingRule
	 * @return
	 */
	public IHosRule getFallbackRule(boolean isCoDriver, IHosRule usingRule)
	{
		if (usingRule == null)
		{
			return null;
		}
	
		AvlData avl = IgnitionGlobals.getValidatedAvl();
		// The driver id is read before the AVL check because the federal fallback below needs it
		// even when no validated AVL exists.
		String driverId = LoginApplication.getInstance().getDriverSession(isCoDriver).getDriverId();
		if(avl != null){
		
			// find appropriate rule based on jurisdiction and short-haul/long-haul
			HOSModule hosModule = Config.getInstance().getHosModule(driverId);
			IHosRule tempRule = null;
			
			RuleTypes usingRuleType = usingRule.getRuleType();
			// Within the state line means the AVL state code equals the rule's jurisdiction,
			// compared as primitive values.
			boolean withinStateLine = (avl.getStateCode() == usingRule.getRuleJurisdiction()) ? true : false;
	
			Integer[] enabledRules = hosModule.getEnabledRulesInt();
	
			// A state distance rule with a positive radius, still inside its own state, uses the
			// state-specific search instead of the generic mapping below.
			if (usingRule.isUsStateDistance() == true && usingRule.getMaximumRadiusDistance() > 0 && withinStateLine)
			{
				return getEquivalentStateRule(usingRule, enabledRules);
			}
	
			for (int i = 0; i < enabledRules.length; i++)
			{
				tempRule = getRule(enabledRules[i]);
	
				if (tempRule != null)
				{
					RuleTypes tempRuleType = tempRule.getRuleType();
	
					// Each pair maps the rule in use to the long-haul rule it falls back to; a
					// state distance rule only falls back to the federal distance rule once
					// outside its state.
					if (((tempRuleType == RuleTypes.UsFederal) && (usingRuleType == RuleTypes.UsShortHaul)) 
							|| ((tempRuleType == RuleTypes.UsFederalPassenger) && (usingRuleType == RuleTypes.UsShortHaulPassenger) )
							|| (tempRuleType == RuleTypes.UsFederal && usingRuleType == RuleTypes.UsFederalCoDriver)
							|| (tempRuleType == RuleTypes.UsFederal && usingRuleType == RuleTypes.UsFedDistanceRestricted)
							|| (tempRuleType == RuleTypes.UsFedDistanceRestricted && usingRuleType == RuleTypes.UsStateDistanceRestricted && withinStateLine == false)
					)
					{
						// The first enabled candidate with the same long on-duty time frame is
						// returned; without one, the federal fallback is used.
						if (tempRule.getLongOnDutyTimeFrameSeconds() == usingRule.getLongOnDutyTimeFrameSeconds())
						{
							return tempRule;
						}
					}
				}
			}
		}
		/**
		 * didn't find a matching rule, fall back to the enabled federal rule.
		 */
		return getEnabledFederalRule(driverId);
	}

	/**
	 * look for an enabled state rule of the same jurisdiction and time frame as the rule we're using,
	 * then a federal distance restricted rule, then a federal rule, then the default rule
	 * @param rule
	 * @param enabledRules
	 * @return
	 */
	private IHosRule getEquivalentStateRule(IHosRule rule, Integer[] enabledRules)
	{

		Logger.get().d(LOG_TAG, String.format(Locale.US, "getEquivalentStateRule(): need equivalent rule for: %1$d, %2$s", rule.getRuleId(), rule.getRuleName()));
		int ruleId = rule.getRuleId();
		int rulePage = rule.getRuleJurisdiction();
		int timeFrame = rule.getLongOnDutyTimeFrameSeconds();
		IHosRule tempRule = null;
		int tempRuleId = -1;
		// The three passes give priority to a state rule, then a federal distance restricted rule,
		// then a federal rule, each one skipping the rule in use and needing the same time frame.
		for (int i = 0; i < enabledRules.length; i++)
		{
			tempRuleId = enabledRules[i];
			if (tempRuleId != ruleId)
			{
				tempRule = getRule(tempRuleId);
				// A state rule must also share the jurisdiction of the rule in use.
				if (tempRule != null && tempRule.getRuleType() == RuleTypes.UsState && tempRule.getRuleJurisdiction() == rulePage && tempRule.getLongOnDutyTimeFrameSeconds() == timeFrame)
				{
					Logger.get().d(LOG_TAG, String.format(Locale.US, "getEquivalentStateRule(): found state rule: %1$d, %2$s", tempRule.getRuleId(), tempRule.getRuleName()));
					return tempRule;
				}

			}
		}
		/*
		 * no state rule, look for a federal distance restricted rule
		 */
		for (int i = 0; i < enabledRules.length; i++)
		{
			tempRuleId = enabledRules[i];
			if (tempRuleId != ruleId)
			{
				tempRule = getRule(tempRuleId);
				if (tempRule != null && tempRule.getRuleType() == RuleTypes.UsFedDistanceRestricted && tempRule.getLongOnDutyTimeFrameSeconds() == timeFrame)
				{
					Logger.get().d(LOG_TAG, String.format(Locale.US, "getEquivalentStateRule(): found federal distance restricted rule: %1$d, %2$s", tempRule.getRuleId(), tempRule.getRuleName()));
					return tempRule;
				}

			}
		}
		/*
		 * no matching distance restricted rules, finally look for a federal rule
		 */
		for (int i = 0; i < enabledRules.length; i++)
		{
			tempRuleId = enabledRules[i];
			if (tempRuleId != ruleId)
			{
				tempRule = getRule(tempRuleId);
				if (tempRule != null && tempRule.getRuleType() == RuleTypes.UsFederal && tempRule.getLongOnDutyTimeFrameSeconds() == timeFrame)
				{
					Logger.get().d(LOG_TAG, String.format(Locale.US, "getEquivalentStateRule(): found federal rule: %1$d, %2$s", tempRule.getRuleId(), tempRule.getRuleName()));
					return tempRule;
				}

			}
		}
		/*
		 * could not find a state or federal rule matching the time frame.
		 * return the default rule.
		 */
		tempRuleId = Config.getInstance().getHosModule().getDefaultHOSRule(OperatingZone.INVALID_OPERATING_ZONE);
		// Returns null when the default id has no rule in the list.
		tempRule = checkRule(tempRuleId);

		return tempRule;
	}

	/** Gets the first enabled short haul rule.
	 *
	 * @return the first short haul rule that is enabled for the unit. Null if none available
	 */
	// --------------------------------------------------------------------------------------------------- 
	public IHosRule getEnabledShortHaulRule()
	{
		HOSModule hosModule = Config.getInstance().getHosModule();
		Integer[] enabledRuleIds = hosModule.getEnabledRulesInt();
		for (int i = 0; i < enabledRuleIds.length; i++)
		{
			IHosRule ruleToCheck = getRule(enabledRuleIds[i]);
			if (ruleToCheck != null)
			{
				RuleTypes ruleToCheckType = ruleToCheck.getRuleType();
				if ((ruleToCheckType.equals(RuleTypes.UsShortHaul)) || (ruleToCheckType.equals(RuleTypes.UsShortHaulPassenger)))
				{
					return ruleToCheck;
				}
			}
		}
		/*
		 *	Didn't find any short-haul rules that are enabled,
		 *	return null, because there is no suitable replacement!
		 */
		return null;
	}

	// --------------------------------------------------------------------------------------------------- 
	/**
	 * retrieves the enabled federal rule for the driver.
	 * @return the default rule if it is an enabled federal rule, otherwise the first enabled federal rule.
	 *  if no federal rules are enabled, the default rule if it exists
	 * @param driverId the driver's id
	 */
	IHosRule getEnabledFederalRule(String driverId)
	{
		IHosRule substitute = null;

		HOSModule hosModule = Config.getInstance().getHosModule(driverId);
		int ruleId = hosModule.getDefaultHOSRule(OperatingZone.INVALID_OPERATING_ZONE);
		Integer[] enabledRules = hosModule.getEnabledFederalRulesInt();
		int enabledRuleId = -1;
		if (enabledRules.length > 0)
		{
			for (int i = 0; i < enabledRules.length; i++)
			{
				enabledRuleId = enabledRules[i];
				// After the loop, enabledRuleId holds the default id if it was found, otherwise
				// the last enabled id.
				if (enabledRuleId == ruleId)
				{
					break;
				}
			}
			// The default rule is preferred when it is an enabled federal rule; otherwise the
			// first one in the array is used.
			substitute = (enabledRuleId == ruleId) ? getRule(ruleId) : getRule(enabledRules[0]);
		}
		else
		{
			// With no enabled federal rules, only the exact default rule is returned, with no
			// further fallback.
			substitute = checkRule(ruleId);
		}

		return substitute;

	}

	/* ----------------------------------------------------------------------------------------------------------------
	 * 
	 * Parse and compare HOS rules
	 * 
	 * ----------------------------------------------------------------------------------------------------------------
	 */

	/**
	 * Compares the driver's enabled HOS rules with the rules in a configuration message string.
	 *
	 * @param hosRuleIDsStr Configuration message string received from the server
	 * @param driverId Id of the driver whose enabled rules are compared
	 * @return the current enabled rules, the parsed new rules, and whether both sets are equal
	 */
	public Object[] compareHosRules(String hosRuleIDsStr, String driverId)
	{
		try
		{
			// Result layout: [0] current enabled ids, [1] parsed new ids, [2] Boolean for set
			// equality.
			Object[] returnValues = new Object[3];
			Integer[] currentRules = Config.getInstance().getHosModule(driverId).getEnabledRulesInt();
			Integer[] newRules = parseDownlinkRules(hosRuleIDsStr);

			returnValues[0] = currentRules;
			returnValues[1] = newRules;
			returnValues[2] = areRulesEqual(currentRules, newRules);

			return returnValues;
		}
		catch (Exception ex)
		{
			Logger.get().e(LOG_TAG, "Error comparing HOS rules settings", ex);
		}

		// If parsing fails, two empty arrays and false are returned, so callers treat the rules as
		// changed.
		return new Object[] {new Integer[0], new Integer[0], false};
	}

	/**
	 * Extracts the HOS rules settings from a configuration message string.
	 *
	 * @param hosRuleIDsStr Configuration message string received from the server
	 * @return List of int for the new enabled rule set.
	 */
	public Integer[] parseDownlinkRules(String hosRuleIDsStr)
	{
		if ((hosRuleIDsStr == null) || hosRuleIDsStr.isEmpty())
		{
			return new Integer[0]; // empty array
		}
		else
		{
			String[] ruleIds = hosRuleIDsStr.split(";");
			Integer[] newRulesSet = new Integer[ruleIds.length];

			for (int i = 0; i < ruleIds.length; i++)
			{
				// Server ids are one higher than local rule ids; for example "1;5" becomes {0, 4}.
				// A non-numeric entry throws NumberFormatException.
				newRulesSet[i] = Integer.parseInt(ruleIds[i]) - 1;
			}

			return newRulesSet;
		}
	}

	/**
	 * Compare two set of rules to see if they are same.
	 *
	 * @param rules1 The HOS rules Ids array No.1
	 * @param rules2 The HOS rules Ids array No.2
	 * @return true if both contain the same rule ids, false otherwise
	 */
	public boolean areRulesEqual(Integer[] rules1, Integer[] rules2)
	{
		// Comparison as sets ignores order and duplicates, so {1,2,2} equals {2,1}.
		Set<Integer> setRules1 = new HashSet<Integer>(Arrays.asList(rules1));
		Set<Integer> setRules2 = new HashSet<Integer>(Arrays.asList(rules2));

		return setRules1.equals(setRules2);
	}

	/**
	 * Convert format to a comma separate string.
	 *
	 * @param hosRuleIDsStr A String in semi-colon-separated format
	 * @return A string in comma-separated format
	 */
	public String convertHOSRuleFormat(String hosRuleIDsStr)
	{
		if ((hosRuleIDsStr == null) || hosRuleIDsStr.isEmpty())
		{
			return "";
		}

		try
		{
			// Output holds the ids after the minus-one shift, for example "1;5" gives "0,4"; a
			// parse failure returns an empty string.
			Integer[] rules = parseDownlinkRules(hosRuleIDsStr);
			StringBuilder sb = new StringBuilder();

			for (int i = 0; i < rules.length; i++)
			{
				if (i > 0)
				{
					sb.append(",");
				}
				sb.append(rules[i]);
			}

			return sb.toString();
		}
		catch (Exception ex)
		{
			Logger.get().e(LOG_TAG, "Error to convert format for enabled HOS rule set", ex);
		}

		return "";
	}
}
