/*
 * Carries a duty status in two forms: the actual one, fixed once set, and a calculation one that
 * can be changed later through its setter. The no-argument constructor leaves both at 0 until
 * setFromHosCoreData copies them in.
 */
package com.pelrarel.ignition.application.hos.rule;

public class EventDutyStatus
{
	private int mActualDutyStatus;
	private int mCalculationDutyStatus;

	public int getActualDutyStatus() { return mActualDutyStatus; }

	public int getCalculationDutyStatus() {	return mCalculationDutyStatus; }
	public void setCalculationDutyStatus(int status) { mCalculationDutyStatus = status; }

	public EventDutyStatus(int status) {
		super();
		mActualDutyStatus = status;
		mCalculationDutyStatus = status; // For the first pass, these are the same.
	}

	public EventDutyStatus() {

	}

    public void setFromHosCoreData(com.pelrarel.ignition.common.engine.ruleresult.EventDutyStatus coreData) {
    	mActualDutyStatus = coreData.getActualDutyStatus();
    	mCalculationDutyStatus = coreData.getCalculationDutyStatus();
    }
}
