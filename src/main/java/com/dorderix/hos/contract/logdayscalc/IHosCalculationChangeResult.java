package com.dorderix.hos.contract.logdayscalc;

import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;

import java.util.List;

/**
 * Result information for a Hos Calculation Change
 */
public interface IHosCalculationChangeResult
{
    /**
     * Get list of violations to add.
     * @return List of violations to add.
     */
    List<IViolationDriverLogEntry> getViolationsToAdd();

    /**
     * Get list of violation ends to add.
     * @return List of violation ends to add.
     */
    List<IViolationEndDriverLogEntry> getViolationEndsToAdd();

    /**
     * Get list of violations to delete.
     * @return List of violations to delete.
     */
    List<IViolationDriverLogEntry> getViolationsToDelete();

    /**
     * Get list of remarks to add.
     * @return List of remarks to add.
     */
    List<IRemarkDriverLogEntry> getRemarksToAdd();

    /**
     * Get list of remarks to delete.
     * @return List of remarks to delete.
     */
    List<IRemarkDriverLogEntry> getRemarksToDelete();

    /**
     * Indicates if a long on duty shift has been exceeded.
     * @return True if a long on duty shift has been exceeded.
     */
    boolean isLongOnDutyExceeded();

    /**
     * Indicate if a needed rest break was not taken.
     * @return True if a needed rest break was not taken.
     */
    boolean isNeededRestBreakNotTaken();

    /**
     * Get minimum rest break period, in seconds.
     * @return Minimum rest break period, in seconds.
     */
    int getMinRestBreakPeriodSeconds();
}
