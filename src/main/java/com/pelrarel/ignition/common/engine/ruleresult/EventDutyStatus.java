package com.pelrarel.ignition.common.engine.ruleresult;

/**
 * Holds event status used for calculations as well as the actual numeric status
 */
public class EventDutyStatus
{
	/**
	 * Raw status as recorded, kept beside the status the rule calculations use.
	 */
	private int mActualDutyStatus;
	/**
	 * can be actual, NRF, as in OFF, SB, D, ON status
	 */
	private int mCalculationDutyStatus;
	
	/**
	 * @return current actual status
	 */
	public int getActualDutyStatus() {
		return mActualDutyStatus;
	}
	public void setActualDutyStatus(int pActualDutyStatus) {
		mActualDutyStatus = pActualDutyStatus;
	}
	/**
	 * @return current calculation status as in OFF; SB, D, ON
	 */
	public int getCalculationDutyStatus() {
		return mCalculationDutyStatus;
	}
	public void setCalculationDutyStatus(int pCalculationDutyStatus) {
		mCalculationDutyStatus = pCalculationDutyStatus;
	}
}
