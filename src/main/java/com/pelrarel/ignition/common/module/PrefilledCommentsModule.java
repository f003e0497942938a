package com.pelrarel.ignition.common.module;

import com.dorderix.utility.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class defines all of the special configuration items specific to prefilled comments
 * that will be used by various faces.
 */
public class PrefilledCommentsModule implements IModuleConfig {
	/**
	 * Config keys. Each value is a list of comments joined with '|', as written by toString(List)
	 * and split by parseComments.
	 */
	private static String KWD_OFF_DUTY_PFC = "ofpc";
	private static String KWD_ON_DUTY_PFC = "odpc";
	private static String KWD_SLEEPER_PFC = "slpc";
	private static String KWD_REMARKS_PFC = "mrpc";
	private static String KWD_LOG_EDIT_PFC = "ecpc";
	
	private static String DFT_OFF_DUTY_PFC = "";
	private static String DFT_ON_DUTY_PFC = "";
	private static String DFT_SLEEPER_PFC = "";
	private static String DFT_REMARKS_PFC = "";
	private static String DFT_LOG_EDIT_PFC = "";

	/* controls whether this module is active, an inactive module cannot be
	 * configured by the host or client */
	private boolean mActive;

	/**
	 * Each list comes from Arrays.asList, so it is fixed-size: add and remove throw
	 * UnsupportedOperationException, while set writes through to the backing array.
	 */
	private List<String> mOffDutyPrefilledComments;
	
	private List<String> mOnDutyPrefilledComments;
	
	private List<String> mSleeperPrefilledComments;
	
	private List<String> mRemarksPrefilledComments;
	
	private List<String> mLogEditPrefilledComments;

	
	/**
	 * class constructor 
	 */
	PrefilledCommentsModule() {
		// the m_active field is treated as a special case and will be sent by
		// the host if it is active so default it to active;
		mActive = true;
		
		// setDefaults does not reset mActive, so the constructor sets it on its own; initialize
		// also leaves it unchanged.
		setDefaults();
	}

	/** 
	 * this method initializes the variables within this module to a default state
	 */
	public void setDefaults() {
		mOffDutyPrefilledComments = parseComments(DFT_OFF_DUTY_PFC);
		mOnDutyPrefilledComments = parseComments(DFT_ON_DUTY_PFC);
		mSleeperPrefilledComments = parseComments(DFT_SLEEPER_PFC);
		mRemarksPrefilledComments = parseComments(DFT_REMARKS_PFC);
		mLogEditPrefilledComments = parseComments(DFT_LOG_EDIT_PFC);
	}

	private List<String> parseComments(String commentsString) {
		// String.split takes a regex, so the pipe must be escaped; an unescaped "|" would split
		// between every character.
		String[] commentsArray = commentsString.split("\\|");
		// The returned list is fixed-size and backed by commentsArray.
		return Arrays.asList(commentsArray);
	}

	private String toString(List<String> commentsList) {
		StringBuilder builder = new StringBuilder();
		// The '|' separator goes between elements only, never before the first or after the last,
		// so ["a","b"] becomes "a|b".
		for (int index = 0; index < commentsList.size(); index++) {
			if (index > 0) {
				// this could fail if any comments contain this character!
				builder.append('|');
			}
			builder.append(commentsList.get(index));
		}
		return builder.toString();
	}

	/** 
	 * this method retrieves parameters according to the given init string and parses them
	 * 
	 * @param moduleCfg - the init string or null if defaults
	 */
	public void initialize(String moduleCfg) {
		// Defaults are applied first so any key missing from moduleCfg keeps its empty default.
		setDefaults();

		// get settings for the items
		if (!StringUtils.isEmpty(moduleCfg)) {
			// The log-edit key is parsed both here and in the last line of this block. The second
			// result replaces the first, so the order of the calls does not change the outcome.
			setLogEditPrefilledComments(parseComments(StringUtils.getParseValue(moduleCfg, KWD_LOG_EDIT_PFC, DFT_LOG_EDIT_PFC)));
			setRemarksPrefilledComments(parseComments(StringUtils.getParseValue(moduleCfg, KWD_REMARKS_PFC, DFT_REMARKS_PFC)));
			setOffDutyPrefilledComments(parseComments(StringUtils.getParseValue(moduleCfg, KWD_OFF_DUTY_PFC, DFT_OFF_DUTY_PFC)));
			setOnDutyPrefilledComments(parseComments(StringUtils.getParseValue(moduleCfg, KWD_ON_DUTY_PFC, DFT_ON_DUTY_PFC)));
			setSleeperPrefilledComments(parseComments(StringUtils.getParseValue(moduleCfg, KWD_SLEEPER_PFC, DFT_SLEEPER_PFC)));
			setLogEditPrefilledComments(parseComments(StringUtils.getParseValue(moduleCfg, KWD_LOG_EDIT_PFC, DFT_LOG_EDIT_PFC)));
		}
	}

	/** 
	 * this method retrieves the individual configuration items of the module
	 * and creates the initialization string 
	 * 
	 * @return String - the configuration string for this modules
	 */
	public String toInitString() {
		// instantiate a string builder
		StringBuilder strbldr = new StringBuilder();

		// start with the standard header
		String header = String.format("module=%1s", "PFCM");
		strbldr.append(header);

		// Every list is joined with '|', the separator parseComments splits on when initialize
		// reads this string back. The active flag is not written.
		StringUtils.appendParameter(strbldr, KWD_LOG_EDIT_PFC, toString(getLogEditPrefilledComments()));
		StringUtils.appendParameter(strbldr, KWD_OFF_DUTY_PFC, toString(getOffDutyPrefilledComments()));
		StringUtils.appendParameter(strbldr, KWD_ON_DUTY_PFC, toString(getOnDutyPrefilledComments()));
		StringUtils.appendParameter(strbldr, KWD_SLEEPER_PFC, toString(getSleeperPrefilledComments()));
		StringUtils.appendParameter(strbldr, KWD_REMARKS_PFC, toString(getRemarksPrefilledComments()));

		return strbldr.toString();
	}

	/** 
	 * this method retrieves a generic list of diagnostic strings to send back
	 * to the host which report this modules configuration.
	 * 
	 * @return List - the list of strings that will be contained by the
	 * 		AppUtilTypes LIST_ITEM_HEADER and a LIST_ITEM_DATA
	 */
	public List<String> getDiagStrings() {
		// Unlike ModTripSchedule, this has no try/catch, so a null list would throw out of this
		// method instead of being reported in the list.
		List<String> list = new ArrayList<String>();

		ConfigManager.AddDiagString(list, KWD_LOG_EDIT_PFC, "Prefilled comments for log edits", toString(getLogEditPrefilledComments()));
		ConfigManager.AddDiagString(list, KWD_OFF_DUTY_PFC, "Prefilled comments for manual off duty transition", toString(getOffDutyPrefilledComments()));
		ConfigManager.AddDiagString(list, KWD_ON_DUTY_PFC, "Prefilled comments for manual on duty transition", toString(getOnDutyPrefilledComments()));
		ConfigManager.AddDiagString(list, KWD_SLEEPER_PFC, "Prefilled comments for manual sleeper transition", toString(getSleeperPrefilledComments()));
		ConfigManager.AddDiagString(list, KWD_REMARKS_PFC, "Prefilled comments driver remarks", toString(getRemarksPrefilledComments()));

		return list;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean isActive() {
		return mActive;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setActive(boolean active) {
		mActive = active;
	}

	/**
	 * Get the prefilled comments for a manual on duty transition.
	 * 
	 * @return prefilled comments for this transition
	 */
	public List<String> getOnDutyPrefilledComments() {
		return mOnDutyPrefilledComments;
	}

	/**
	 * The list is stored by reference, not copied.
	 */
	private void setOnDutyPrefilledComments(List<String> Prefilledcomments) {
		mOnDutyPrefilledComments = Prefilledcomments;
	}

	/**
	 * Get the prefilled comments for a manual off duty transition.
	 * 
	 * @return prefilled comments for this transition
	 */
	public List<String> getOffDutyPrefilledComments() {
		return mOffDutyPrefilledComments;
	}

	private void setOffDutyPrefilledComments(List<String> prefilledComments) {
		mOffDutyPrefilledComments = prefilledComments;
	}

	/**
	 * Get the prefilled comments for a manual sleeper transition.
	 * 
	 * @return prefilled comments for this transition
	 */
	public List<String> getSleeperPrefilledComments() {
		return mSleeperPrefilledComments;
	}

	private void setSleeperPrefilledComments(List<String> prefilledComments) {
		mSleeperPrefilledComments = prefilledComments;
	}

	/**
	 * Get the prefilled comments for driver remarks.
	 * 
	 * @return prefilled comments for driver remarks
	 */
	public List<String> getRemarksPrefilledComments() {
		return mRemarksPrefilledComments;
	}

	private void setRemarksPrefilledComments(List<String> prefilledComments) {
		mRemarksPrefilledComments = prefilledComments;
	}

	/**
	 * Get the prefilled comments for log edits.
	 * 
	 * @return prefilled comments for log edits
	 */
	public List<String> getLogEditPrefilledComments() {
		return mLogEditPrefilledComments;
	}

	private void setLogEditPrefilledComments(List<String> prefilledComments) {
		mLogEditPrefilledComments = prefilledComments;
	}
}
