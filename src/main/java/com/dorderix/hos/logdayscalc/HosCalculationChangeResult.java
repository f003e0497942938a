package com.dorderix.hos.logdayscalc;

import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;

import java.util.List;

/**
 * Holds the violation and remark changes produced by an HOS calculation, together with
 * the long on-duty and rest break flags.
 */
public class HosCalculationChangeResult implements IHosCalculationChangeResult
{
	/**
	 * The lists are stored as they are passed in, with no copy and no null check. Callers and
	 * consumers share the same list instances, and getters may return null.
	 */
	private final List<IViolationDriverLogEntry> mViolationsToAdd;
	private final List<IViolationEndDriverLogEntry> mViolationEndsToAdd;
	private final List<IViolationDriverLogEntry> mViolationsToDelete;
	private final List<IRemarkDriverLogEntry> mRemarksToAdd;
	private final List<IRemarkDriverLogEntry> mRemarksToDelete;
	/**
	 * The flags and the rest break period are never changed after construction, because this class
	 * has no setters.
	 */
	private boolean mLongOnDutyExceeded;
	private boolean mNeededRestBreakNotTaken;
	/**
	 * This is only meaningful when mNeededRestBreakNotTaken is true. For example, a value of 1800
	 * means a 30-minute break would have stopped the long on-duty violation.
	 */
	private int mMinRestBreakPeriodSeconds;
	
	/**
	 * Primary constructor.
	 * @param violationsToAdd list of violations found by HOS.
	 * @param violationEndsToAdd list of violation endings found by HOS.
	 * @param violationsToDelete list of violations to be deleted.
	 * @param remarksToAdd list of off-duty and on-duty remarks to be created for the log day following
	 * the break that brought it to OFF-DUTY state.
	 * @param remarksToDelete list of off-duty and on-duty remarks to be deleted.
	 * @param longOnDutyExceeded flag indicating whether or not long on-duty limit was exceeded.
	 * @param neededRestBreakNotTaken flag indicating whether or not a rest break which would have stopped the long on-duty
	 * violation was not taken.
	 * @param minRestBreakPeriodSeconds Minimum rest break in seconds that, if taken, would have stopped the long on-duty
	 * violation.
	 */
	public HosCalculationChangeResult(List<IViolationDriverLogEntry> violationsToAdd, List<IViolationEndDriverLogEntry> violationEndsToAdd,								 
							List<IViolationDriverLogEntry> violationsToDelete, 
							List<IRemarkDriverLogEntry> remarksToAdd, List<IRemarkDriverLogEntry> remarksToDelete,
							boolean longOnDutyExceeded, boolean neededRestBreakNotTaken,
							int minRestBreakPeriodSeconds)
	{
		// The violation and violation end lists are passed separately, so a caller must put a new
		// violation and its ending in their matching lists.
		mViolationsToAdd = violationsToAdd;
		mViolationEndsToAdd = violationEndsToAdd;
		mViolationsToDelete = violationsToDelete;
		mRemarksToAdd = remarksToAdd;
		mRemarksToDelete = remarksToDelete;
		mLongOnDutyExceeded = longOnDutyExceeded;
		mNeededRestBreakNotTaken = neededRestBreakNotTaken;
		mMinRestBreakPeriodSeconds = minRestBreakPeriodSeconds;
	}

	/**
	 * Returns the list of violations found by HOS.
	 * @return the list of violation entries to be generated as a result of hos state changes.
	 */
	@Override
	public List<IViolationDriverLogEntry> getViolationsToAdd()
	{
		return mViolationsToAdd;
	}

	/**
	 * Returns the list of violation endings found by HOS.
	 * @return the list of violation end entries to be generated as a result of hos state changes.
	 */
	@Override
	public List<IViolationEndDriverLogEntry> getViolationEndsToAdd()
	{
		return mViolationEndsToAdd;
	}

	/**
	 * Returns the list of violations to be deleted.
	 * @return the list of violation entries to be deleted as a result of hos state changes.
	 */
	@Override
	public List<IViolationDriverLogEntry> getViolationsToDelete()
	{
		return mViolationsToDelete;
	}

	/**
	 * Returns the list of off-duty and on-duty remarks to be created for the log day following
	 * the break that brought it to OFF-DUTY state.
	 * @return the list of remark entries to be generated as a result of hos state changes.
	 */
	@Override
	public List<IRemarkDriverLogEntry> getRemarksToAdd()
	{
		return mRemarksToAdd;
	}

	/**
	 * Returns the list of off-duty and on-duty remarks to be deleted
	 * @return the list of remark entries to be deleted as a result of hos state changes.
	 */
	@Override
	public List<IRemarkDriverLogEntry> getRemarksToDelete()
	{
		return mRemarksToDelete;
	}

	/**
	 * Returns a flag indicating whether or not long on-duty limit was exceeded.
	 * @return true if long on-duty limit was exceeded; false otherwise.
	 */
	@Override
	public boolean isLongOnDutyExceeded()
	{
		return mLongOnDutyExceeded;
	}

	/**
	 * Returns a flag indicating whether or not a rest break which would have stopped the long on-duty
	 * violation was not taken.
	 * @return true if needed rest break not taken; false otherwise.
	 */
	@Override
	public boolean isNeededRestBreakNotTaken()
	{
		return mNeededRestBreakNotTaken;
	}

	/**
	 * Returns the minimum rest break duration in seconds which, if taken, would have stopped the long on-duty
	 * violation.
	 * @return minimum rest break.
	 */
	@Override
	public int getMinRestBreakPeriodSeconds()
	{
		return mMinRestBreakPeriodSeconds;
	}
}
