/*
 * Collects rule violations as times: a fixed array with one slot per violation kind, indexed by
 * the VIOL_ constants, and a separate map from an int key to lists of times. The constructor
 * allocates the array with MAX_VIOLATIONS slots, each null until filled, but it does not create
 * the map, which stays null until setInViolationTime runs.
 */
package com.pelrarel.ignition.common.engine.ruleresult;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the violations.
 */
public class HOSViolations {
	
	/**
	 * Violation array
	 */
	private DateTime[] m_violationTime;

	/**
	 * In violation array
	 */
	private HashMap<Integer, ArrayList<DateTime>> m_inViolationTime;

	/**
	 * Number violations
	 */
	public final static int MAX_VIOLATIONS = 19;
	
	/*US Violations*/
	public final static int VIOL_DRIVE_TIME_11H = 0;
	public final static int VIOL_SHORT_ONDUTY_14H = 1;
	public final static int VIOL_LONG_ONDUTY_7D = 2;

	/* Canada violations */
	public final static int VIOL_CAN_ACCUM_WORK_TIME = 3;
	public final static int VIOL_CAN_DAILY_DRIVE_TIME = 4;
	public final static int VIOL_CAN_DAILY_WORK_TIME = 5;
	public final static int VIOL_CAN_DAILY_OFFDUTY = 6;
	public final static int VIOL_CAN_REQUIRED_OFFDUTY = 7;
	public final static int VIOL_CAN_CYCLE2_RESTRICTION = 8;
	public final static int VIOL_CAN_PC_DISTANCE_VIOLATION = 9;
	public final static int VIOL_NO_REST_BREAKS = 10;
	public final static int VIOL_CAN_DEFERRAL_DRIVE_TIME = 11;
	public final static int VIOL_CAN_DEFERRAL_OFFDUTY = 12;
	public final static int VIOL_CAN_DEFERRAL_DAY_1_MANDATORY_OFFDUTY = 13;
	public final static int VIOL_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY = 14;
	public final static int VIOL_CAN_SPARE_OFFDUTY = 15;
	
	/* Mixed US and Canada violations */
	public final static int VIOL_BIGDAY_SHORT_ONDUTY_16H = 16;
	public final static int VIOL_SPLIT_BERTH_SHORT_ONDUTY_18H = 17;
	
	/**
	 * The highest index, 18, is one below MAX_VIOLATIONS, so every VIOL_ constant fits the array
	 * the constructor allocates.
	 */
	public final static int VIOL_PASSENGER_OFFDUTY = 18;
	
	/**
	 * No-Arg Constructor.
	 */
	public HOSViolations() {
		m_violationTime = new DateTime[MAX_VIOLATIONS];
	}

	/**
	 * Getter for violations.
	 * @return Returns the violations.
	 */
	public DateTime[] getViolationTime() {
		// Returns the stored array itself, so writing a slot through it changes this object.
		return m_violationTime;
	}

	/**
	 * Setter for violations.
	 * @param violationTime the violation time array to set
	 */
	public void setViolationTime(DateTime[] violationTime) {
		// The length is not checked here; indexing by the VIOL_ constants needs an array of at
		// least MAX_VIOLATIONS entries, so VIOL_PASSENGER_OFFDUTY at index 18 needs a length of
		// 19.
		m_violationTime = violationTime;
	}

	public HashMap<Integer, ArrayList<DateTime>> getInViolationTime() {
		return m_inViolationTime;
	}

	public void setInViolationTime(final HashMap<Integer, ArrayList<DateTime>> inViolationTime) {
		m_inViolationTime = inViolationTime;
	}

}
