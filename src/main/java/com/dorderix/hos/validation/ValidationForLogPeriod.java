package com.dorderix.hos.validation;

import android.content.Context;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IYardMoveDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.R;
import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ModHOSRules;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a driver log period for invalid duty status combinations and collects messages for the
 * user.
 */
public class ValidationForLogPeriod {
    private final IDriverLog mDriverLog;
    private final ModHOSRules mModHosRules;
    private final int mDefaultRuleId;
    private final int mDayStartHour;
    private final int mSelectorDisposition; // Selector value used when querying driver log entries.
    private final boolean mIncludeInactiveEntries;
    private final Context mApplicationContext;

    public ValidationForLogPeriod(IDriverLog driverLog, ModHOSRules modHosRules, int defaultRuleId, int selector) {
        mDriverLog = driverLog;
        mModHosRules = modHosRules;
        mDefaultRuleId = defaultRuleId;
        mDayStartHour = driverLog.getDayStartHour();
        // Selectors 0 and 1 query with inactive entries included, which each check then filters to
        // the current entries; any other selector queries only active entries.
        switch (selector) {
            case 0: {
                mSelectorDisposition = -3;
                mIncludeInactiveEntries = true;
            } break;
            case 1: {
                mSelectorDisposition = -4;
                mIncludeInactiveEntries = true;
            } break;
            default: {
                mSelectorDisposition = -2;
                mIncludeInactiveEntries = false;
                break;
            }
        }

        mApplicationContext = Container.getInstance().resolve(Context.class);
    }

    /**
     * The order of the checks fixes the order of messages in the returned list.
     */
    public List<ValidationCheckInfo> validate(DTDateTime endDate, IHosCalculationChangeResult validationInfo) {

        // Retrieve the configuration information for the last HOS rule
        int ruleId = mDriverLog.getLastHosRuleId();
        IHosRule hosRule = Config.getInstance().getHosRules().getRule(ruleId);

        // Determine the start date/time for the date range we need to validate.
        int prevDays = -(hosRule == null ? 7 : hosRule.getLogDisplayDays());
        DTDateTime startDate = DTUtils.getDayStartInUtc(endDate, prevDays, mDayStartHour);

        // Assemble the list of errors.
        ArrayList<ValidationCheckInfo> errorList = new ArrayList<ValidationCheckInfo>();
        validatePersonalConveyance(startDate, endDate, errorList);
        validateSleeperBerth(startDate, endDate, errorList);
        validateYardMove(startDate, endDate, errorList);
        validationForHosCalculation(errorList, validationInfo);
        validateExemptAndHazMatBreak(startDate, endDate, errorList);

        return errorList;
    }

    /**
     * Validate that there are no H.O.S. changes during personal conveyance segments
     * @param startDate date for earliest search
     * @param endDate date for latest search
     * @param errorList list to append any detected errors.
     */
    private void validatePersonalConveyance (DTDateTime startDate, DTDateTime endDate, List<ValidationCheckInfo> errorList) {

        Integer[] entryTypes = {41, 49};
        List<IDriverLogEntry> logEntryList = mDriverLog.getDriverLogEntriesBetweenTimes (entryTypes, startDate, endDate, mSelectorDisposition, mIncludeInactiveEntries);

        List<IDriverLogEntry> currentEntryList = logEntryList;
        if (mIncludeInactiveEntries) {
            // Remove inactive entries
            currentEntryList = mDriverLog.filterCurrentDriverLogEntries(logEntryList);
        }

        if (hasInvalidDutyStatusInPersonalConveyanceSegment(currentEntryList)) {
            errorList.add(new ValidationCheckInfo(mApplicationContext.getString(R.string.validation_invalid_duty_status_in_personal_conveyance_segment), true /* isErrorMsg*/ ));
        }
    }

    /**
     * Check for invalid duty status changes within personal conveyance segments.
     *
     * The duty status must be 0 at the start of each personal conveyance
     * segment and must not change until the segment ends.
     * @param driverLogEntryList the set of driver log entries to check.
     * @return true if invalid duty status change found within a personal conveyance segment.
     */
    /*package*/ static boolean hasInvalidDutyStatusInPersonalConveyanceSegment(List<IDriverLogEntry> driverLogEntryList) {

        boolean foundInvalidDutyStatus = false;

        // Construct a list of duty status segments identified by the
        // begin and end personal conveyance entries.
        List<IDutyStatusDriverLogEntry> dutyStatusList = new ArrayList<>();
        List<long[]> personalConveyanceSegments = new ArrayList<>();
        long beginTime = 0L;
        boolean haveBegin = false;
        for (IDriverLogEntry entry : driverLogEntryList) {
            if (entry instanceof IPersonalConveyanceDriverLogEntry) {
                IPersonalConveyanceDriverLogEntry e = (IPersonalConveyanceDriverLogEntry)entry;
                DTDateTime timeStamp = e.getTimestamp();
                // Entries without a timestamp can neither open nor close a segment.
                if (timeStamp == null) continue;
                long time = timeStamp.getTime();
                // A second begin before an end restarts the segment at the later time; an end
                // without a begin, or a begin never ended, adds no segment.
                if (e.getBeginEndFlag() == 0) {
                    beginTime = time;
                    haveBegin = true;
                } else if (haveBegin) {
                    haveBegin = false;
                    personalConveyanceSegments.add(new long[] { beginTime, time });
                }
            } else if (entry instanceof IDutyStatusDriverLogEntry) {
                dutyStatusList.add((IDutyStatusDriverLogEntry)entry);
            }
        }

        // Now check for invalid duty status changes occurring before PC end marker.
        for (long[] pc : personalConveyanceSegments) {
            long startTime = pc[0];
            long endTime = pc[1];
            boolean haveBaseDutyStatus = false;
            int baseDutyStatus = 0;
            for (IDutyStatusDriverLogEntry entry : dutyStatusList) {
                DTDateTime timeStamp = entry.getTimestamp();
                if (timeStamp == null) continue;
                long time = timeStamp.getTime();
                // The last status at or before the segment start is the status in force when it
                // begins, and it must also be 0.
                if (time <= startTime) {
                    baseDutyStatus = entry.getDutyStatus();
                    haveBaseDutyStatus = true;
                    continue;
                }
                // A status change exactly at the segment end belongs after it and is not checked.
                if (time >= endTime) break;

                // Found status change within PC segment.
                int dutyStatus = entry.getDutyStatus();
                if (dutyStatus != 0) {
                    return true;  // found invalid duty status
                }
            }
            // With no status at or before the start, only changes inside the segment are checked.
            if (haveBaseDutyStatus && baseDutyStatus != 0) {
                return true;  // found invalid duty status
            }
        }

        return foundInvalidDutyStatus;
    }

    /**
     * Validate that the driver does not indicate sleeper berth status when there is no
     * berth present.
     * @param startDate date for earliest search
     * @param endDate date for latest search
     * @param errorList list to append any detected errors.
     */
    private void validateSleeperBerth (DTDateTime startDate, DTDateTime endDate, List<ValidationCheckInfo> errorList) {

        // Kept outside the loop so the last looked-up tractor is reused across entries.
        Tractor assocTractor = null;

        Integer[] entryTypes = {41, 64, 62};
        List<IDriverLogEntry> logEntryList = mDriverLog.getDriverLogEntriesBetweenTimes (entryTypes, startDate, endDate, mSelectorDisposition, mIncludeInactiveEntries);

        List<IDriverLogEntry> currentEntryList = logEntryList;
        if (mIncludeInactiveEntries) {
            // Remove inactive entries
            currentEntryList = mDriverLog.filterCurrentDriverLogEntries(logEntryList);
        }

        // Iterate through the driver log entries involved and find change of status and association metadata.
        boolean vehicleAssociated = false;
        // Starts true so a sleeper status before any association is never flagged.
        boolean berthPresent = true;
        int lastDutyStatus = 0;
        boolean sleeperWithNoBerth = false;
        for (IDriverLogEntry logEntry : currentEntryList) {

            // Check for presence of Driver log-in/out entry.
            if (logEntry instanceof IEldLoginLogoutDriverLogEntry) {
                IEldLoginLogoutDriverLogEntry loginEntry = (IEldLoginLogoutDriverLogEntry)logEntry;
                if (loginEntry.getEventCode() == 1) {
                    long vehicleId = loginEntry.getSerialNumber();
                    // A non-positive serial number keeps the previous berth state; an unknown
                    // tractor is treated as having a berth.
                    if (vehicleId > 0) {
                        assocTractor = Fleet.getInstance().getTractor(vehicleId);
                        berthPresent = (assocTractor == null || assocTractor.hasBerth());
                    }
                    // Catches a vehicle without a berth being associated while the driver is
                    // already in sleeper status.
                    if (lastDutyStatus == 1 && !berthPresent) {
                        sleeperWithNoBerth = true;
                        break; // invalid combination found, break out of loop.
                    }
                    vehicleAssociated = true;
                } else {
                    // Logout or disassociation clears the vehicle, so sleeper status is allowed
                    // again.
                    vehicleAssociated = false;
                    berthPresent = true;
                }
                continue;
            }

            // Check for presence of driver/tractor association.
            if (logEntry instanceof IVehicleAssociationDriverLogEntry) {
                IVehicleAssociationDriverLogEntry associationEntry = (IVehicleAssociationDriverLogEntry)logEntry;
                if (associationEntry.getVehicleAssociationType() == 1) {
                    long vehicleId = associationEntry.getSerialNumber();
                    if (vehicleId > 0) {
                        assocTractor = Fleet.getInstance().getTractor(vehicleId);
                        berthPresent = (assocTractor == null || assocTractor.hasBerth());
                    }
                    if (lastDutyStatus == 1 && !berthPresent) {
                        sleeperWithNoBerth = true;
                        break; // invalid combination found, break out of loop.
                    }
                    vehicleAssociated = true;
                } else {
                    vehicleAssociated = false;
                    berthPresent = true;
                }
                continue;
            }

            // Check for duty status change log entry and check for sleeper with no berth present.
            if (logEntry instanceof IDutyStatusDriverLogEntry) {
                IDutyStatusDriverLogEntry statusEntry = (IDutyStatusDriverLogEntry)logEntry;
                lastDutyStatus = statusEntry.getDutyStatus();
                // Sleeper status counts as an error only while a vehicle without a berth is
                // associated.
                if (lastDutyStatus == 1 && vehicleAssociated && !berthPresent) {
                    sleeperWithNoBerth = true;
                    break; // invalid combination found, break out of loop.
                }
            }
        }

        if (sleeperWithNoBerth) {
            errorList.add(new ValidationCheckInfo(mApplicationContext.getString(R.string.validation_no_sleeper_berth_duty_status_when_berth_not_present), true /* isErrorMsg*/ ));
        }
    }

    /**
     * Check for any invalid duty status changes during yard moves
     * @param startDate date for earliest search
     * @param endDate date for latest search
     * @param errorList list to append any detected errors.
     */
    private void validateYardMove (DTDateTime startDate, DTDateTime endDate, List<ValidationCheckInfo> errorList) {

        Integer[] entryTypes = {41, 68};

        List<IDriverLogEntry> logEntryList = mDriverLog.getDriverLogEntriesBetweenTimes(entryTypes, startDate, endDate, mSelectorDisposition, mIncludeInactiveEntries);

        List<IDriverLogEntry> currentEntryList = logEntryList;
        if (mIncludeInactiveEntries) {
            // Remove inactive entries
            currentEntryList = mDriverLog.filterCurrentDriverLogEntries(logEntryList);
        }

        if (hasInvalidDutyStatusInYardMoveSegment(currentEntryList)) {
            errorList.add(new ValidationCheckInfo(mApplicationContext.getString(R.string.validation_invalid_duty_status_in_yard_move_segment), true /* isErrorMsg*/ ));
        }
    }

    /**
     * Check for invalid duty status changes within yard move segments.
     *
     * The duty status must be 3 at the start of each yard move segment
     * and must not change until the segment ends.
     * @param driverLogEntryList the set of driver log entries to check.
     * @return true if invalid duty status change found within a yard move segment.
     */
    /*package*/ static boolean hasInvalidDutyStatusInYardMoveSegment(List<IDriverLogEntry> driverLogEntryList) {

        boolean foundInvalidDutyStatus = false;

        // Construct a list of duty status segments identified by yard move entries.
        List<IDutyStatusDriverLogEntry> dutyStatusList = new ArrayList<>();
        List<long[]> yardMoveSegments = new ArrayList<>();
        long beginTime = 0L;
        boolean haveBegin = false;
        for (IDriverLogEntry entry : driverLogEntryList) {
            if (entry instanceof IYardMoveDriverLogEntry) {
                IYardMoveDriverLogEntry e = (IYardMoveDriverLogEntry) entry;
                DTDateTime timeStamp = e.getTimestamp();
                if (timeStamp == null) continue;
                long time = timeStamp.getTime();
                // Event code 2 starts a yard move; any other yard move event code ends an open
                // segment.
                if (e.getEldAttributes().getEventCode() == 2) {
                    if (!haveBegin) {
                        haveBegin = true;
                        beginTime = time;
                    }
                } else if (haveBegin) {
                    haveBegin = false;
                    yardMoveSegments.add(new long[]{beginTime, time});
                }
            } else if (entry instanceof IDutyStatusDriverLogEntry) {
                dutyStatusList.add((IDutyStatusDriverLogEntry) entry);
            }
        }

        // Now check for invalid duty status changes occurring within yard move segments.
        for (long[] ym : yardMoveSegments) {
            long startTime = ym[0];
            long endTime = ym[1];
            boolean haveBaseDutyStatus = false;
            int baseDutyStatus = 3;
            for (IDutyStatusDriverLogEntry entry : dutyStatusList) {
                DTDateTime timeStamp = entry.getTimestamp();
                if (timeStamp == null) continue;
                long time = timeStamp.getTime();
                // The status in force at the segment start must also be 3.
                if (time <= startTime) {
                    baseDutyStatus = entry.getDutyStatus();
                    haveBaseDutyStatus = true;
                    continue;
                }
                if (time >= endTime) break;

                // Found status change within yard move segment.
                int dutyStatus = entry.getDutyStatus();
                if (dutyStatus != 3) {
                    return true;  // found invalid duty status
                }
            }
            if (haveBaseDutyStatus && baseDutyStatus != 3) {
                return true;  // found invalid duty status
            }
        }

        return foundInvalidDutyStatus;
    }

    /**
     * Validate and append appropriate any errors from H.O.S. calculations.
     * @param errorList list to append any detected errors.
     * @param validationInfo H.O.S. violations detected by H.O.S. calculation.
     */
    private void validationForHosCalculation (List<ValidationCheckInfo> errorList, IHosCalculationChangeResult validationInfo) {

        // Look for long on-duty violation.
        if (validationInfo.isLongOnDutyExceeded()) {
            errorList.add(new ValidationCheckInfo(mApplicationContext.getString(R.string.validation_long_on_duty_time_exceeded)));
        }

        // Look for rest break violation.
        if (validationInfo.isNeededRestBreakNotTaken()) {
            // Integer division drops partial minutes, so 1790 seconds is shown as 29.
            int minRestBreakMinutes = validationInfo.getMinRestBreakPeriodSeconds() / 60;
            errorList.add(new ValidationCheckInfo(mApplicationContext.getString(R.string.validation_required_rest_break_not_taken, minRestBreakMinutes)));
        }
    }

    /**
     * Validate that there are no invalid conditions with regards to exempt driving or on-duty rest breaks.
     * @param startDate date for earliest search
     * @param endDate date for latest search
     * @param errorList list to append any detected errors.
     */
    private void validateExemptAndHazMatBreak (DTDateTime startDate, DTDateTime endDate, List<ValidationCheckInfo> errorList) {

        // Get a sorted list of driver log enties from various categories within the specified date range.
        Integer[] entryTypes = {41, 45, 46};
        List<IDriverLogEntry> logEntryList = mDriverLog.getDriverLogEntriesBetweenTimes (entryTypes, startDate, endDate, mSelectorDisposition, mIncludeInactiveEntries);
        if (mIncludeInactiveEntries) {
            // Remove inactive entries
            logEntryList = mDriverLog.filterCurrentDriverLogEntries(logEntryList);
        }

        DTDateTime reqFifteenMinuteBreakStartTime = null;
        boolean notEnoughFifteenMinuteBreak = false;
        boolean invalidOnDutyFifteenMinuteRestBreak = false;

        // Default to 30 minutes for minimum drive rest break.
        IHosRule currentRule = mModHosRules.getRule(mDefaultRuleId);
        // Rules without on-duty breaks fall back to 30 minutes; later rule changes overwrite this
        // value only when the new rule allows breaks on duty.
        int minOnDutyRestBreakSeconds = (currentRule != null && currentRule.isAllowBreakOnDuty()) ? currentRule.getMinBreakPeriodSeconds() : 30 * 60;

        // Search for exempt driving and on-duty rest break problems.
        boolean hasExemptDrivingRequirement = false;
        boolean hasExemptDrivingEntry = false;
        // Entries are assumed to be in time order, because each check compares against the status
        // of the previous duty entry.
        int previousDutyStatus = 0;
        for (IDriverLogEntry logEntry : logEntryList) {
            if (logEntry instanceof IRemarkDriverLogEntry) {
                IRemarkDriverLogEntry remark = (IRemarkDriverLogEntry) logEntry;
                switch (remark.getRemarkType()) {
                    case 11: {
                        reqFifteenMinuteBreakStartTime = remark.getTimestamp();  // mark start of on-duty rest break
                        // The on-duty rest break must begin while the driver is already in status
                        // 3.
                        if (previousDutyStatus != 3) {
                            invalidOnDutyFifteenMinuteRestBreak = true;
                        }
                    }
                    break;
                    case 12: {
                        int remarkSubType = remark.getRemarkSubType();
                        // Subtype 120 starts exempt driving; any other subtype of type 12 ends it.
                        if (remarkSubType == 120) {
                            hasExemptDrivingRequirement = true;
                            if (previousDutyStatus == 2) {
                                hasExemptDrivingEntry = true;
                            }
                        } else {
                            hasExemptDrivingRequirement = false;
                        }
                    }
                    break;
                    default:
                        break;
                }
            } else if (logEntry instanceof IDutyStatusDriverLogEntry) {
                IDutyStatusDriverLogEntry da = (IDutyStatusDriverLogEntry) logEntry;
                int newDutyStatus = da.getDutyStatus();
                // Driving (status 2) left while exempt driving is required counts as an error.
                if (hasExemptDrivingRequirement && previousDutyStatus == 2) {
                    hasExemptDrivingEntry = true;
                }
                // The break ends at the first change away from status 3; with a 1800-second
                // minimum, leaving after 900 seconds is flagged.
                if (null != reqFifteenMinuteBreakStartTime && previousDutyStatus == 3 && newDutyStatus != 3) {
                    // The time span is assumed to be measured from the break start to this entry,
                    // giving a positive length when the entry is later.
                    if (new DTTimeSpan(da.getTimestamp(), reqFifteenMinuteBreakStartTime).getTotalSeconds() < minOnDutyRestBreakSeconds) {
                        notEnoughFifteenMinuteBreak = true;
                    }

                    // Reset to not be in break period.
                    reqFifteenMinuteBreakStartTime = null;
                }
                // keep track of the previous duty status
                previousDutyStatus = newDutyStatus;
            } else if (logEntry instanceof IRuleChangeDriverLogEntry) {
                IRuleChangeDriverLogEntry ruleChangeEntry = (IRuleChangeDriverLogEntry)logEntry;
                int ruleId = ruleChangeEntry.getNewRuleId();
                currentRule = mModHosRules.getRule(ruleId);
                if (currentRule != null && currentRule.isAllowBreakOnDuty()) {
                    minOnDutyRestBreakSeconds = currentRule.getMinBreakPeriodSeconds();
                }
            }
        }

        if (hasExemptDrivingEntry) {
            errorList.add(new ValidationCheckInfo(mApplicationContext.getString(R.string.validation_drive_status_not_required_when_hos_exempt)));
        }
        if (invalidOnDutyFifteenMinuteRestBreak) {
            errorList.add(new ValidationCheckInfo(mApplicationContext.getString(R.string.validation_invalid_duty_status_when_on_duty_rest_break)));
        }
        if (notEnoughFifteenMinuteBreak) {
            // The message shows the minimum in force after the last rule change, which may not be
            // the one that applied to the short break.
            errorList.add(new ValidationCheckInfo(mApplicationContext.getString(R.string.validation_not_enough_on_duty_status_during_on_duty_rest_break, minOnDutyRestBreakSeconds / 60)));
        }
    }
}
