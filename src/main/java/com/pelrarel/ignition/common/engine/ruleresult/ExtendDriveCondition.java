/*
 * Keeps, for each extend drive condition, the drive time left and the time still needed to
 * complete the matching break. These sit in two arrays indexed by the EXTEND_DR_COND_* constants 0
 * to 6, alongside a separate split berth figure, a small reset flag and a rule reference. The
 * named getters read fixed slots of the break array, so getTimeRemainingToCompleteCanBigBreak
 * returns entry 4.
 */
package com.pelrarel.ignition.common.engine.ruleresult;

/**
 * Storage of extend drive condition
 */
public class ExtendDriveCondition
{
	/**
	 * Length of both arrays. It must stay one more than the highest condition index, 6, or the
	 * getter for that condition reads past the end.
	 */
	static public final int MAX_EXTEND_DR_COND = 7;
	static public final int EXTEND_DR_COND_REST_BREAK = 0;
	static public final int EXTEND_DR_COND_SMALL_RESET = 1;
	static public final int EXTEND_DR_COND_BIG_RESET = 2;
	static public final int EXTEND_DR_COND_CAN_DAILY_RESTART = 3;
	static public final int EXTEND_DR_COND_CAN_BIG_BREAK = 4;
	static public final int EXTEND_DR_COND_CAN_CYCLE2_BREAK = 5;
	static public final int EXTEND_DR_COND_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY = 6;
	
	private int m_driveTimeLeftForExtendDriveCondition[] = new int[MAX_EXTEND_DR_COND];
	private int m_timesRemainingToCompleteBreak[] = new int[MAX_EXTEND_DR_COND];
	private int m_timeRemainingToCompleteSplitBerth;
	private boolean m_spareTimeAccommodatedForSmallReset;
	private HOSRule m_hosRules;
	/**
	 * Returns the array itself, so a caller writing into it changes this object's values directly.
	 */
	public int[] getDriveTimeLeftForExtendDriveCondition() {
		return m_driveTimeLeftForExtendDriveCondition;
	}
	public void setDriveTimeLeftForExtendDriveCondition(int[] pDriveTimeLeftForExtendDriveCondition) {
		m_driveTimeLeftForExtendDriveCondition = pDriveTimeLeftForExtendDriveCondition;
	}
	public int[] getTimesRemainingToCompleteBreak() {
		return m_timesRemainingToCompleteBreak;
	}
	/**
	 * The named getters index this array up to 6. A shorter replacement array makes them throw
	 * ArrayIndexOutOfBoundsException, and null makes them throw NullPointerException.
	 */
	public void setTimesRemainingToCompleteBreak(int[] pTimesRemainingToCompleteBreak) {
		m_timesRemainingToCompleteBreak = pTimesRemainingToCompleteBreak;
	}
	
	public int getTimeRemainingToCompleteRestBreak() {
		return m_timesRemainingToCompleteBreak[EXTEND_DR_COND_REST_BREAK];
	}
	public int getTimeRemainingToCompleteSmallReset() {
		return m_timesRemainingToCompleteBreak[EXTEND_DR_COND_SMALL_RESET];
	}
	public int getTimeRemainingToCompleteBigReset() {
		return m_timesRemainingToCompleteBreak[EXTEND_DR_COND_BIG_RESET];
	}
	public int getTimeRemainingToCompleteCanDailyRestart() {
		return m_timesRemainingToCompleteBreak[EXTEND_DR_COND_CAN_DAILY_RESTART];
	}
	public int getTimeRemainingToCompleteCanBigBreak() {
		return m_timesRemainingToCompleteBreak[EXTEND_DR_COND_CAN_BIG_BREAK];
	}
	public int getTimeRemainingToCompleteCanCycle2Break() {
		return m_timesRemainingToCompleteBreak[EXTEND_DR_COND_CAN_CYCLE2_BREAK];
	}
	
	public int getTimeRemainingToCompleteCanDeferralDay2MandatoryOffDuty() {
		return m_timesRemainingToCompleteBreak[EXTEND_DR_COND_CAN_DEFERRAL_DAY_2_MANDATORY_OFFDUTY];
	}
	
	/**
	 * Split berth time is kept outside the array, so it has no slot among the condition indexes.
	 */
	public void setTimeRemainingToCompleteSplitBerth(
			int pTimeRemainingToCompleteSplitBerth) {
		m_timeRemainingToCompleteSplitBerth = pTimeRemainingToCompleteSplitBerth;
	}
	public int getTimeRemainingToCompleteSplitBerth() {
		return m_timeRemainingToCompleteSplitBerth;
	}
	public void setSpareTimeAccommodatedForSmallReset(
			boolean pSpareTimeAccommodatedForSmallReset) {
		m_spareTimeAccommodatedForSmallReset = pSpareTimeAccommodatedForSmallReset;
	}
	public boolean isSpareTimeAccommodatedForSmallReset() {
		return m_spareTimeAccommodatedForSmallReset;
	}
	public HOSRule getHosRules() {
		return m_hosRules;
	}
	public void setHosRules(HOSRule pHosRules) {
		m_hosRules = pHosRules;
	}
	

}
