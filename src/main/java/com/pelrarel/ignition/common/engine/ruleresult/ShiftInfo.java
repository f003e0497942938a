package com.pelrarel.ignition.common.engine.ruleresult;

/**
 * The shift information required to recalculate current clocks.
 */
public class ShiftInfo {
	
	/**
	 * The total drive seconds.
	 */
	private int m_totalDriveSeconds;
	
	/**
	 * The last short on duty.
	 */
	private DateTime m_lastShortOnDuty;

	/**
	 * The number of short-on duty seconds to exclude
	 */
	private int m_excludedShortOnDutySeconds;
	
	/** 
	 * Cumulative short-on duty seconds
	 */
	private int m_cumulativeShortOnDutySeconds;


	/**
	 * Accumulated Canadian work seconds
	 */
	private int m_CAN_accumWorkSeconds;
	
	
	/**
	 * Getter for the total drive seconds.
	 * @return Returns the m_totalDriveSeconds.
	 */
	public int getTotalDriveSeconds() {
		// Every int field starts at 0 and the DateTime starts null. Nothing checks that a value is
		// non-negative.
		return m_totalDriveSeconds;
	}

	/**
	 * Setter for the total drive seconds.
	 * @param totalDriveSeconds the total drive seconds to set
	 */
	public void setTotalDriveSeconds(int totalDriveSeconds) {
		m_totalDriveSeconds = totalDriveSeconds;
	}

	/**
	 * Getter for the last short on duty.
	 * @return Returns the m_lastShortOnDuty.
	 */
	public DateTime getLastShortOnDuty() {
		// Null until setLastShortOnDuty has been called.
		return m_lastShortOnDuty;
	}

	/**
	 * Setter for the last short on duty.
	 */
	public void setLastShortOnDuty(DateTime m_lastShortOnDuty) {
		// The parameter shadows the field, so the this prefix is required. Without it the
		// assignment only writes the parameter.
		this.m_lastShortOnDuty = m_lastShortOnDuty;
	}


	/**
	 * @return number of short-on duty seconds to exclude
	 */
	public int getExcludedShortOnDutySeconds() { return m_excludedShortOnDutySeconds; }

	/**
	 * @param excludedShortOnDutySeconds number of short-on duty seconds to exclude
	 */
	public void setExcludedShortOnDutySeconds(int excludedShortOnDutySeconds ) {
		// Stored as given. Nothing here subtracts it from the cumulative short on-duty count.
		m_excludedShortOnDutySeconds = excludedShortOnDutySeconds;
	}

	
	
	/**
	 * Getter for accumulated work seconds
	 * @return Returns the m_CAN_accumWorkSeconds.
	 */
	public int getCANAccumWorkSeconds() {
		return m_CAN_accumWorkSeconds;
	}

	/**
	 * Setter for accumulated work seconds.
	 */
	public void setCANAccumWorkSeconds(int m_CAN_accumWorkSeconds) {
		// The parameter has the same name as the field, so the this prefix is what makes the
		// assignment reach the field.
		this.m_CAN_accumWorkSeconds = m_CAN_accumWorkSeconds;
	}

	/**
	 * @return cumulative short-on duty seconds
	 */
	public int getCumulativeShortOnDutySeconds() { return m_cumulativeShortOnDutySeconds; }

	/**
	 * @param cumulativeShortOnDutySeconds cumulative short-on duty seconds to set
	 */
	public void setCumulativeShortOnDutySeconds(int cumulativeShortOnDutySeconds ) {
		// Independent of the excluded seconds field; setting one never adjusts the other.
		this.m_cumulativeShortOnDutySeconds = cumulativeShortOnDutySeconds;
	}
	
}
