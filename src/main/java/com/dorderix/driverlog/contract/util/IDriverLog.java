package com.dorderix.driverlog.contract.util;

import androidx.annotation.IntDef;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.ICoDriverDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverCarrierChangeEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IEldLoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.IOperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IRuleChangeDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.IStopArrivalDriverLogEntry;
import com.dorderix.driverlog.contract.IStopDepartureDriverLogEntry;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IWorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.assist.ILogEditedInfo;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTInterval;
import com.dorderix.utility.datetime.DTUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Driver log interface
 */
public interface IDriverLog {
    /**
     * The three original-entry markers are the only values allowed by OriginalDriverLogEntryType;
     * 0 means the entry is not an original, 1 an original kept for an update, 2 an original kept
     * for a delete.
     */
    final int ORIGINAL_DRIVER_LOG_ENTRY_FOR_DELETE = 2;
    final int ORIGINAL_DRIVER_LOG_ENTRY_FOR_UPDATE = 1;
    final int NOT_ORIGINAL_DRIVER_LOG_ENTRY = 0;
    /**
     * Sentinel passed in place of a day count or limit to widen a search to the whole log instead
     * of a bounded window.
     */
    final int SEARCH_ENTIRE_LOG = -99;
    /**
     * Direction flags for searches: true walks forward in time, false walks backward.
     */
    final boolean SEARCH_FWD = true;
    final boolean SEARCH_BWD = false;
    /**
     * Minimum date used as the "no value" timestamp, matching the DTUtils.getMinDate result that
     * oldest-edited lookups return when nothing is found.
     */
    DTDateTime DEFAULT_DATE_TIME = DTUtils.getMinDate();

    /**
     * Source-only retention means this constraint is checked by lint at compile time and has no
     * effect at run time.
     */
    @IntDef({NOT_ORIGINAL_DRIVER_LOG_ENTRY, ORIGINAL_DRIVER_LOG_ENTRY_FOR_UPDATE, ORIGINAL_DRIVER_LOG_ENTRY_FOR_DELETE })
    @Retention(RetentionPolicy.SOURCE)
    public @interface OriginalDriverLogEntryType {}

    /**
     * Add a driver log entry.
     * @param driverLogEntry A driver log entry.
     */
    long addDriverLogEntry(IDriverLogEntry driverLogEntry, @OriginalDriverLogEntryType int originalLogEntryType);

    /**
     * Add a driver log entry.
     * @param driverLogEntry A driver log entry.
     * @param updateUnsentCount {@code true} to store the entry as still to be sent (store type 1),
     *                          {@code false} to store it as already sent (store type 2)
     */
    void addDriverLogEntry(IDriverLogEntry driverLogEntry, boolean updateUnsentCount);

    /**
     * Add a DriverLogEntry to the list of DriverLogEntries \b only if the event should be sent
     * to the host.
     * @param driverLogEntry A driver log entry.
     */
    void addDriverLogEntryToSentStore(IDriverLogEntry driverLogEntry);

    /**
     * Regenerates the PC Comments based on changed or replaced DutyStatus entries.
     * @param driverLogEntry A DutyStatus entry.
     */
    void checkDeletedDutyStatusAffectOnPassengerSeatRemarks(IDutyStatusDriverLogEntry driverLogEntry);

    /**
     * Checks the driver log for an active personal conveyance status.
     * @return {@code true} if yes, {@code false} for otherwise.
     */
    boolean checkLatestPersonalConveyanceStatus(DTDateTime effectiveDate);

    /**
     * Checks for latest position accuracy compliance status
     */
    boolean checkLatestPositionComplianceMalfunctionActive(DTDateTime effectiveDate);

    /**
     * Checks the driver log for an active Yard move entry.
     * @return {@code true} if yes, {@code false} for otherwise.
     */
    boolean checkLatestYardMoveStatus(DTDateTime effectiveDate);

    /**
     * Checks the driver log for an active personal conveyance status at a previous time. It will stop searching at specified date time.
     * @return {@code true} if yes, {@code false} for otherwise.
     */
    boolean checkPersonalConveyanceStatusForPreviousTime(DTDateTime effectiveDate);

    /**
     * The argument is a duty status type code, not an entry type code.
     */
    boolean checkPreviousDutyStatusOfTypeWasAdjusted(int nDutyStatus);

    /**
     * Check if there's a remark entry exists after specified date time.
     * @param effectiveDate effective date time
     * @param remarkType remark entry type
     * @return {@code true} if such remark exists, {@code false }otherwise.
     */
    boolean checkRemarkAfterSpecifiedTime(DTDateTime effectiveDate, int remarkType);

    /**
     * Retrieves a driving duty status to the current system time and adds a passenger seat remark for
     * this duration while the vehicle is moving.
     * @param dutyStatusLogEntry The duty status driverLogEntry of the last moving duty status.
     */
    void createPassengerSeatRemarksFromDutyStatus(IDutyStatusDriverLogEntry dutyStatusLogEntry);

    /**
     * Remove a driver log entry.
     * @param driverLogEntry A driver log entry to be removed.
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean deleteDriverLogEntry(IDriverLogEntry driverLogEntry);

    /**
     * Delete PC remarks from the driver log.
     * @param dutyStatusLogEntry the deleted Duty Status that might have remarks that needs deleting.
     */
    void deletePassengerSeatRemarks(IDutyStatusDriverLogEntry dutyStatusLogEntry);

    /**
     * Update a driver log entry.
     * @param driverLogEntry A driver log entry.
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean editDriverLogEntry(IDriverLogEntry driverLogEntry);

    /**
     * Edit a comment in an existing Driver Log Entry.
     * @param dutyChangeDriverLogEntry The entry to edit.
     * @param comment The comment to set the entry to
     * @param isCommentOne {@code true} to change comment one, {@code false} to change comment two
     */
    boolean editDriverLogEntryComment(IDriverLogEntry dutyChangeDriverLogEntry, String comment, boolean isCommentOne);

    /**
     * Filters log entries from trailing decert event that are not allowed to be edited.
     * @param entries The list of log entries to filter.
     * @return List of filtered log entries.
     */
    List<IDriverLogEntry> filterCurrentDriverLogEntries(List<IDriverLogEntry> entries);

    /**
     * Generate test data for test cases and demos. Use at your own risk.
     */
    void genDemoData(int logId);

    /**
     * Gets a list of all the driver log entries in the current day.
     * @return A list of all driver log entries in the current day.
     */
    List<IDriverLogEntry> getAllDriverLogEntries();

    /**
     * Get the driver id associated with an event.
     * @param eventDateTime the date time of the event.
     * @param serialNumber the serial number of the vehicle the event came from.
     * @param canAssociatePcDriver whether an active personal conveyance may still associate the driver.
     * @return the associated driver id or null if not found.
     */
    @SuppressWarnings("UnusedReturnValue")
    String getAssociatedDriverId(DTDateTime eventDateTime, long serialNumber, boolean canAssociatePcDriver);

    /**
     * Get the current calculated duty status.
     * @param dutyStatusEntry The duty status to get the calculation duty status.
     * @return the current duty status.
     */
    @SuppressWarnings("UnusedReturnValue")
    int getCalculationDutyStatus(IDutyStatusDriverLogEntry dutyStatusEntry);

    /**
     * Get the duty status log entries within a specified interval.
     * @param interval The specified date range.
     * @param dataType it could be STANDARD_DATA, STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA or ALL_ACTIVE_DATA.
     * @return The Duty Status List.
     */
    List<IDriverLogEntry> getCanadaHosGraphicLogEntriesInclusive(DTInterval interval, @CalculationData int dataType);

    /**
     * Returns a carrier, shipping document, or both depending on what changed since last logout.
     * @return a carrier, shipping document, or both depending on what changed since last logout.
     */
    IDriverCarrierChangeEntry getCarrierChangeSinceLogout();

    /**
     * Returns the engine power cycle records needed for the clock engine.
     * @return The engine power cycle records needed for the clock engine.
     */
    List<IDriverLogEntry> getClockEngineCalcEntries();

    /**
     * Returns a carrier driver and/or shipping is currently assigned to the Driver at a certain time. This is used when a driver enters a new company and we need to know if they were pre-assigned.
     * @param asDateTime After this date.
     * @return an active carrier change event or null
     */
    IDriverCarrierChangeEntry getCurrentAssignedCarrier(DTDateTime asDateTime);

    /**
     * Get the current duty status.
     * @return the current duty status.
     */
    int getCurrentDutyStatus();

    /**
     * Returns the current duty status DriverLogEntry
     * @return the current duty status DriverLogEntry
     */
    IDutyStatusDriverLogEntry getCurrentDutyStatusDriverLogEntry();

    /**
     * Retrieves the driver preference of their day start time for his or her log day.
     * @return driver preference day start hour of log day (0 is default for midnight).
     */
    int getDayStartHour();

    /**
     * Retrieves the number of log days that can be kept on the device.
     * @return the number of days
     */
    @SuppressWarnings("UnusedReturnValue")
    int getDays();

    /**
     * Query all diagnostic entries between provided times.
     * @param occurrenceType The Occurrence type to use for query.
     * @param start The start date time of the specified date range. Occurrence records equal to this date will be returned.
     * @param end The end date time of the specified date range. Occurrence records equal to this date will be returned.
     * @return A list that contains all the Diagnostic entries between provided times.
     */
    List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntries(int occurrenceType, DTDateTime start, DTDateTime end);

    /**
     * Returns the total count of the driver log entries based on provided data type.
     * @param dataType it could be STANDARD_DATA, STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA or ALL_ACTIVE_DATA
     * @return the total count of the driver log entries
     */
    int getDriveLogEntriesCount(@CalculationData int dataType);

    /**
     * Get the driver id for the current driver log.
     * @return The driver id.
     */
    String getDriverId();

    /**
     * Retrieves driver log entry objects for requested entry types within the entire Driver Log.
     * @param entryTypes Array of integers representing types to retrieve.
     * @param dataType it could be STANDARD_DATA, STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA or ALL_ACTIVE_DATA.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return Array of driver log entries that matches the search criteria.
     */
    List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, @CalculationData int dataType, boolean includeEntriesByStatus);

    /**
     * Retrieves the first occurrence of a specific entry type for the current driver that occurs after the timeStamp.
     * @param nEntryType \c int specifying which type of entry to search for.
     * @param searchAfter \c DTDateTime specifying to only return entries that occur after this timestamp.
     * @return The requested DriverLogEntry.
     */
    List<IDriverLogEntry> getDriverLogEntriesAfterCertainTime(int nEntryType, DTDateTime searchAfter);

    /**
     * Retrieves the first occurrence of a specific entry type for the entire log that occurs after the timeStamp.
     * @param entryType \c int specifying which type of entry to search for.
     * @param searchAfter \c DTDateTime specifying to return entries those are greater or equals to this timestamp.
     * @return The requested DriverLogEntry.
     */
    List<IDriverLogEntry> getDriverLogEntriesAfterCertainTimeInclusive(int entryType, DTDateTime searchAfter);

    /**
     * Retrieves the list of DriverLogEntries of the requested type occurring at or after a given timeStamp.
     * @param entryType \c int specifying which type of entry to search for.
     * @param searchAfter \c DTDateTime specifying to return entries those are greater or equals to this timestamp.
     * @return The list of requested DriverLogEntry.
     */
    List<IDriverLogEntry> getDriverLogEntriesAfterOrEqualsCertainTime(int entryType, DTDateTime searchAfter);

    /**
     * Retrieves the first occurrence of a specific entry type for the entire log which occurs before the timeStamp.
     * @param nEntryType \c int specifying what type of entry to search for
     * @param searchBefore \c DTDateTime specifying to only return entries that occur before this timestamp
     * @return The requested DriverLogEntry
     */
    List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTime(int nEntryType, DTDateTime searchBefore);

    /**
     * Retrieves the first occurrence of a specific Entry Type for the current driver which occurs before the DateTime provided.
     * @param entryTypes Array of integers specifying what types of entries to search for.
     * @param searchBefore \c DTDateTime specifying to only return entries that occur before this timestamp.
     * @param dataType it could be STANDARD_DATA, STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA or ALL_ACTIVE_DATA.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return Array of zero or more requested DriverLogEntries
     */
    List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTime(Integer[] entryTypes,
                                                               DTDateTime searchBefore, @CalculationData int dataType, boolean includeEntriesByStatus);

    /**
     * Retrieves the first occurrence of a specific entry type for the entire log which occurs before or on the timeStamp.
     * @param entryType \c int specifying what type of entry to search for
     * @param searchBeforeOrOnEquals \c DTDateTime specifying to only return entries that occur before or on this timestamp
     * @return The requested DriverLogEntry
     */
    List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTimeInclusive(int entryType, DTDateTime searchBeforeOrOnEquals);

    /**
     * Retrieves the list of DriverLogEntries of the requested type occurring between two dates.
     * @param nEntryType \c int specifying which type of entry to search for.
     * @param start :DTDateTime specifying the earliest timestamp acceptable.
     * @param end :DTDateTime specifying the latest timestamp acceptable.
     * @return The list of requested DriverLogEntries.
     */
    List<IDriverLogEntry> getDriverLogEntriesBetweenTimes(int nEntryType, DTDateTime start, DTDateTime end);

    /**
     * Retrieves the first occurrence of a specific entry type for the current driver which occurs between two dates.
     * @param types Array of integers specifying what types of entries to search for.
     * @param start :DTDateTime specifying the earliest timestamp acceptable.
     * @param end :DTDateTime specifying the latest timestamp acceptable.
     * @param dataType it could be STANDARD_DATA, STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA or ALL_ACTIVE_DATA.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return Array of zero or more requested DriverLogEntries.
     */
    List<IDriverLogEntry> getDriverLogEntriesBetweenTimes(Integer[] types, DTDateTime start, DTDateTime end,
                                                          @CalculationData int dataType, boolean includeEntriesByStatus);

    /**
     * Retrieves the first occurrence of a specific entry type for the current driver which occurs between two dates.
     * @param types Array of integers specifying what types of entries to search for.
     * @param start :DTDateTime specifying the earliest timestamp acceptable.
     * @param end :DTDateTime specifying the latest timestamp acceptable.
     * @param dataType it could be STANDARD_DATA, STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA or ALL_ACTIVE_DATA.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @param driverId The id of the driver whose entries are returned
     * @return Array of zero or more requested DriverLogEntries.
     */
    List<IDriverLogEntry> getDriverLogEntriesBetweenTimesByDriverId(Integer[] types, DTDateTime start, DTDateTime end,
                                                              @CalculationData int dataType, boolean includeEntriesByStatus, String driverId);

    /**
     * Retrieves the first occurrence of a specific entry type for the entire log which occurs between two dates.
     * @param entryType \c int Specifies what type of entry to search for.
     * @param start \c DTDateTime Specifies the earliest timestamp acceptable.
     * @param end \c DTDateTime Specifies the latest timestamp acceptable.
     * @return The requested DriverLogEntries.
     */
    List<IDriverLogEntry> getDriverLogEntriesBetweenTimesInclusive(int entryType, DTDateTime start, DTDateTime end);

    /**
     * Retrieves the first occurrence of a specific entry type for the entire log which occurs between two dates.
     * @param types \c int * Array of integers specifying what types of entries to search for.
     * @param start \c DTDateTime Specifies the earliest timestamp acceptable.
     * @param end \c DTDateTime Specifies the latest timestamp acceptable.
     * @param dataType it could be STANDARD_DATA, STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA or ALL_ACTIVE_DATA.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return Array of zero or more requested DriverLogEntries.
     */
    List<IDriverLogEntry> getDriverLogEntriesBetweenTimesInclusive(Integer[] types, DTDateTime start, DTDateTime end,
                                                                   @CalculationData int dataType, boolean includeEntriesByStatus);

    /**
     * Retrieves DriverLogEntries of the requested type occurred on the current day.
     * @param entryType \c int Specifying which type of entry to search for.
     * @return The list of requested DriverLogEntry.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(int entryType);

    /**
     * Get the SID of the current driver log.
     * @return The SID of the active driver
     */
    long getDriverSid();

    /**
     * Get the duty status at a specific time.
     * @param date :DTDateTime the time to search the duty status.
     * @return The duty status at that specific time.
     */
    int getDutyStatus(DTDateTime date);

    /**
     * Retrieves an edited duty status event from the entire log whose start time is prior to the specified time.
     * @param asDateTime \c DTDateTime Returned event will have a start time prior to this.
     * @return A duty status entry if one is available Null if not available.
     */
    IDutyStatusDriverLogEntry getDutyStatusEvent(DTDateTime asDateTime);

    /**
     * Retrieves driver log entry objects between two specified DTDateTimes.
     * @param start \c DTDateTime Indicates the epoch time from which to find the first event
     * @param end \c DTDateTime Indicates the epoch time from which to find the last event
     * @return List of \c IDriverLogEntry objects. Empty if none found.
     */
    List<IDriverLogEntry> getEldDataEntries(DTDateTime start, DTDateTime end);

    /**
     * From the latest to earliest search will be performed for an ELD login or logout that occurs immediately before the specified time.
     * @param dateTime \c DTDateTime: an ELD login or logout event before this date time whose raw id closet to it.
     * @return a ELD login/logout event that's before provided date and time.
     */
    IEldLoginLogoutDriverLogEntry getEldLoginLogoutEventBeforeCertainTime(DTDateTime dateTime);

    /**
     * Retrieves driver log entry (ENTRY_ENGINE_POWER_CYCLE) objects from latest to earliest start time.
     * @return List of \c IDriverLogEntry objects. Empty if none found.
     */
    List<IDriverLogEntry> getEnginePowerCycleEntriesDesc();

    /**
     * Gets formatted event stats string
     * @return formatted event stats string
     */
    String getEventsStatString();

    /**
     * Retrieves the first occurrence of a specific entry type for the entire log based by timestamp.
     * @param eventType \c int int specifying what type of entry to search for.
     * @param searchAfter \c DTDateTime specifying to only return entries that occur after this timestamp.
     * @return The requested DriverLogEntry.
     */
    IDriverLogEntry getFirstDriverLogEntryAfterCertainTime(int eventType, DTDateTime searchAfter);

    /**
     * Retrieves a given type of driver log entry for the entire log that occurs after a certain time in seconds.
     * @param nEntryType \c int specifying which type of entry to search for.
     * @param searchAfterTime \c DTDateTime specifying to only return entries that occur after this timestamp.
     * @param coDriverId \c String CoDriver id, if {@code null} no search by co driver id.
     * @param maxIntervalInSeconds interval in seconds before or after the specific time to check entry.
     */
    IDriverLogEntry getFirstDriverLogEntryAfterCertainTimeWithinSeconds(int nEntryType, DTDateTime searchAfterTime, String coDriverId, long maxIntervalInSeconds);

    /**
     * Retrieves the first occurrence of a specific entry type for the entire log which occurs between two dates.
     * @param entryType \c int specifying what type of entry to search for.
     * @param startTime \c DTDateTime specifying the earliest timestamp acceptable.
     * @param endTime \c DTDateTime specifying the latest timestamp acceptable.
     * @return The requested DriverLogEntry.
     */
    IDriverLogEntry getFirstDriverLogEntryBetweenTimesInclusive(int entryType, DTDateTime startTime,
                                                                DTDateTime endTime);

    /**
     * Checks the driver log starting with the earliest PC remark entry for an active driving violation.
     * It will stop searching when a violation end is found of the entry has passed the search date.
     * @param getOriginalPlmInfo {@code true} to check the original entry of an edited remark instead of the edited one.
     * @return An IRemarkDriverLogENtry of the first PC remark entry in the log
     */
    IRemarkDriverLogEntry getFirstPLMRemark(DTDateTime searchDate, boolean getOriginalPlmInfo);

    /**
     * Get first inspection report for trailer after certain date time.
     * @param strTrailerId the trailer id to find inspection report after specified time
     * @param timestampBegin start datetime to find the inspection report
     * @return the entry that describes the inspection report
     */
    IInspectionDriverLogEntry getFirstTrailerInspectionEntryAfterCertainTime(String strTrailerId,
                                                                             DTDateTime timestampBegin);

    /**
     * Retrieves the Historical daily summaries between the two specified dates.
     * @param startDate :DTDateTime the start date of the specified date range.
     * @param endDate :DTDateTime the end date of the specified date range.
     * @return A vector of zero or more DriverLogDaySummaryData represent the Historical daily summaries between the two specified dates
     */
    List<IDriverLogEntry> getHosDaySummaryEntries(DTDateTime startDate, DTDateTime endDate);

    /**
     * Get the calculation engine events by time since the a specified date
     * @param searchAfter \c DTDateTime specifying to return entries that occur after this timestamp.
     * @param dataType it could be STANDARD_DATA, STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA or ALL_ACTIVE_DATA.
     * @return A vector of zero or more IDriverLogEntry.
     */
    List<IDriverLogEntry> getHosEngineCalcEntries(DTDateTime searchAfter, @CalculationData  int dataType);

    /**
     * Get the data that supports the detailed HOS graphic new resolutions at 6min intervals
     *
     * @param startDate :DTDateTime date time that is at noon of the day originator wants data to
     * @param endDate :DTDateTime specifying to only return entries that occur before or on this timestamp.
     * @param dataType :int * Data type up to full engine calculations
     * @return A vector of IDriverLogEntry.
     */
    List<IDriverLogEntry> getHosEngineCalcEntries(DTDateTime startDate, DTDateTime endDate,
                                                  @CalculationData int dataType);

    /**
     * Retrieves the Historical HOS graphic log entries on or between the start DateTime and day it lies within.
     * @param startDate :DTDateTime the start date of the specified date range.
     * @param endDate :DTDateTime the end date of the specified date range.
     * @param dataType :int * Data type up to full engine calculations
     * @return A vector of zero or more DriverLogEntry(s), these DriverLogEntry(s) are between the specified dates.
     */
    List<IDriverLogEntry> getHosGraphicLogEntriesInclusive(DTDateTime startDate, DTDateTime endDate,
                                                           @CalculationData int dataType);

    /**
     * Returns the association events needed for inspections.
     * @return The association events needed for inspections.
     */
    List<IDriverLogEntry> getInspectionAndAssociationDriverLogEntries();

    /**
     * Returns the engine power cycle events needed for inspections.
     * @return The engine power cycle events needed for inspections.
     */
    List<IDriverLogEntry> getInspectionAndLoginDriverLogEntries();

    /**
     * Get Inspection driver log entry at certain date time
     */
    IInspectionDriverLogEntry getInspectionDriverLogEntryAtCertainTime(DTDateTime eventDate);

    /**
     * Retrieves duty status associated with the driverId at certain timestamp for a given vehicle id.
     * @param driverId the driverId
     * @param dateTime time as DTDateTime to look for
     * @param acceptedRelaySerialNumber the serial number of the relay whose events are accepted
     * @return the duty status entry
     */
    @SuppressWarnings("UnusedReturnValue")
    IDutyStatusDriverLogEntry getLastAutomaticDutyStatus(String driverId, DTDateTime dateTime, long acceptedRelaySerialNumber);

    /**
     * Retrieves duty status associated with the driverId at certain timestamp for a given vehicle id.
     * @param driverId the driverId
     * @param dateTime time as DTDateTime to look for
     * @return the duty status entry
     */
    IDutyStatusDriverLogEntry getLastAutomaticDutyStatus(String driverId, DTDateTime dateTime);

    /**
     * Retrieves the last rule id that the main driver was last in. This does not count co-driver or pre-tracking rule changes.
     * @return The canada federal rule id.
     */
    int getLastCanadaFederalRuleId();

    /**
     * Retrieves the last operating zone that the vehicle switched to in canada. This does not count a change to US if it occurred after this event.
     * @return the last operating zone change entry if it exists
     */
    IOperatingZoneChangeDriverLogEntry getLastCanadaOperatingZoneChange();

    /**
     * Retrieves the last detected canadian operating zone id. This does not take into account the engine switching back to a US zone after changing to a canadian one.
     * @return the operating zone id for the canadian province.
     */
    int getLastCanadaOperatingZoneId();

    /**
     * Retrieves the last Co Driver Entry before or on the Date Time provided.
     * @param time Date Time to check against.
     * @return Last Co-Driver Switch Entry before or on the Date Time provided.
     */
    ICoDriverDriverLogEntry getLastCoDriverSwitchBeforeCertainTime(DTDateTime time);

    /**
     * Retrieves the last occurrence of a specific entry type for the current driver.
     * @param nEntryType \c int specifying which type of entry to search for.
     * @return The requested DriverLogEntry.
     */
    IDriverLogEntry getLastDriverLogEntry(int nEntryType);

    /**
     * Retrieves the last occurrence of a specific entry type for the current driver prior to the date supplied.
     * @param nEntryType \c int specifying which type of entry to search for.
     * @param searchBefore \c DTDateTime only consider entries that occur before this timestamp.
     * @return The requested DriverLogEntry, Or none if not found.
     */
    IDriverLogEntry getLastDriverLogEntry(int nEntryType, DTDateTime searchBefore);

    /**
     * Retrieves the last occurrence of a specific entry type for the current driver which occurs before the DateTime provided.
     * @param entryTypes Array of integers specifying what type of entries to search for.
     * @return Array of zero or more requested DriverLogEntries.
     */
    IDriverLogEntry getLastDriverLogEntry(Integer[] entryTypes);

    /**
     * Retrieves the last occurrence of a specific entry type for the current driver which occurs before the DateTime provided.
     * @param nEntryType \c int Specifying what type of entry to search for.
     * @param earliestValidLogTime \c DTDateTime Specifying to only return entries that occur after this timestamp.
     * @param searchBefore \c DTDateTime Specifying to only return entries that occur before this timestamp.
     * @return Array of zero or more requested DriverLogEntries.
     */
    IDriverLogEntry getLastDriverLogEntry(int nEntryType, DTDateTime earliestValidLogTime, DTDateTime searchBefore);

    /**
     * Retrieves the last occurrence of a specific entry type for the current driver which occurs before the DateTime provided.
     * @param nEntryType \c int Specifying what type of entry to search for.
     * @param driverTime \c DTDateTime Specifying to only return entries that occur before this timestamp.
     * @return Array of zero or more requested DriverLogEntries.
     */
    IDriverLogEntry getLastDriverLogEntry(Integer[] nEntryType, DTDateTime driverTime);

    /**
     * Retrieves the last occurrence of a specific entry type for the entire log which occurs before the timeStamp.
     * @param nEntryType \c int specifying what type of entry to search for.
     * @param searchBefore \c DTDateTime specifying to only return entries that occur before this timestamp.
     * @return The first entry of type nEntryType that occurs before searchBefore.
     */
    IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(int nEntryType, DTDateTime searchBefore);

    /**
     * Retrieves the last occurrence of a specific entry type for the current driver which occurs before the DateTime provided.
     * @param nEntryType \c int Specifying what type of entry to search for.
     * @param searchBefore \c DTDateTime specifying to only return entries that occur before this timestamp
     * @param dataType ALL_ACTIVE_DATA to get all active entries, STANDARD_DATA for driver-created entries only.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return The last entry of type nEntryType that occurs before this timestamp..
     */
    IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(int nEntryType, DTDateTime searchBefore,
                                                                  @CalculationData int dataType, boolean includeEntriesByStatus);

    /**
     * Retrieves the last occurrence of a specific entry type for the current driver which occurs before the DateTime provided.
     * @param nEntryType \c int Specifying what type of entry to search for.
     * @param searchBeforeOrOnEquals \c DTDateTime Specifying to only return entries that occur before this timestamp.
     * @return Array of zero or more requested DriverLogEntries.
     */
    IDriverLogEntry getLastDriverLogEntryBeforeCertainTimeInclusive(int nEntryType, DTDateTime searchBeforeOrOnEquals);

    /**
     * Retrieves the last occurrence of a specific entry type for the current driver which occurs between two dates.
     * @param nEntryType \c int specifying what type of entry to search for.
     * @param startTime \c DTDateTime specifying the earliest timestamp acceptable.
     * @param endTime \c DTDateTime specifying the latest timestamp acceptable.
     * @return The requested DriverLogEntry.
     */
    IDriverLogEntry getLastDriverLogEntryBetweenTimesInclusive(int nEntryType, DTDateTime startTime, DTDateTime endTime);

    /**
     * Retrieve the last driving duty status that occurred after a non motion event. This is useful for situations where the user means to set the vehicle into a driving state but accidentally sets it to another non motion state.
     * @return The driving duty status entry.
     */
    IDutyStatusDriverLogEntry getLastDrivingDutyStatusChangeAfterNonMotion();

    /**
     * Returns a date time of the latest duty status change either passed or future, removed or active. This is used to sync log days to the driver log.
     * @return the DateTime of the last event.
     */
    DTDateTime getLastDutyStatusChangeDateTime();

    /**
     * Retrieves the last rule id that was run by virtual driver log. This does not count co-driver or pre-tracking rule changes.
     * @return The rule id.
     */
    int getLastHosRuleId();

    /**
     * Retrieve the last HOS Rule Id whose effective date time is before provided date
     * @param effectiveDate the date to retrieve last HOS rule id.
     * @return The rule id, or -1 if none was found.
     */
    int getLastHosRuleIdByTime(DTDateTime effectiveDate);

    /**
     * Retrieve the last HOS Rule Id whose effective date time is before provided date
     * @param effectiveDate the date to retrieve last HOS rule id.
     * @param defaultHosRuleId the rule id used when no valid rule is found in the log or the configuration
     * @return The rule id, or -1 if none was found.
     */
    @SuppressWarnings("UnusedReturnValue")
    int getLastHosRuleIdByTime(DTDateTime effectiveDate, @CalculationData int defaultHosRuleId);

    /**
     * Retrieves the last rule id that the main driver was last in written from HOS engine to virtual driver log separate from received from host rule
     * ids, which are inserted into the virtual driver log as if they are continually in sync with the host.
     * @param tsStart effective time of rule to be determined
     * @return The rule id.
     */
    int getLastHosRuleIdNoHosModifications(DTDateTime tsStart);

    /**
     * Retrieves the last hos rules event from the log.
     * @return the last hos rules event.
     */
    IRuleChangeDriverLogEntry getLastHosRulesEvent();

    /**
     * Get the last login event timestamp
     * @param dateTime :DTDateTime
     * @param driverId String
     * @return IDriverLogEntry result of search
     */
    IDriverLogEntry getLastLogInEventBeforeACertainTime(DTDateTime dateTime, String driverId);

    /**
     * Retrieves the last PC Remark DriverLogEntry Regardless of whether is has been accepted by the driver.
     * @return A driver log entry of the last PC remark entry in the log.
     */
    IRemarkDriverLogEntry getLastNotAcceptedPLMRemark(DTDateTime tsSearchBackUntil);

    /**
     * Retrieves last offDutyDeferral entry before provide data time and after the last five off duty entry if it is an official day.
     * @param time The date time og the entries.
     * @param deferralStatus the deferral status the entry must have.
     * @return IWorkTimeExtDriverLogEntry The off-duty deferral entry.
     */
    IWorkTimeExtDriverLogEntry getLastOffDutyDeferralEntryBeforeCertainTimeInclusive(DTDateTime time,
                                                                                     @CalculationData int deferralStatus);

    /**
     * Retrieves the last offdutyDeferral entry from the driver log using deferral_daily.
     * @return last stored offDutyDeferral entry
     */
    IWorkTimeExtDriverLogEntry getLastOffDutyDeferralEntry();

    /**
     *Retrieves the last offdutyDeferral entry from the driver log after OFF_DUTY_DEFERRAL_START in today's log days.
     * @param deferralStatus the deferral status the entry must have.
     * @return last stored offDutyDeferral entry.
     */
    IWorkTimeExtDriverLogEntry getLastOffDutyDeferralEntryToday(@CalculationData int deferralStatus);

    /**
     * Retrieves the last operating zone before provided date. This does not count a change if if occurred after this timestamp.
     * @param timestamp the operating zone at the specified time.
     * @return the operating zone at the specified time.
     */
    OperatingZone getLastOperatingZoneByTime(DTDateTime timestamp);

    /**
     * Retrieves the last operating zone as of provided date time, including edits if specified.
     * @param dateTime DateTime to search for
     * @param doApplyHostSetting if {@code true} and the log has no valid zone, the host's operating zone setting is used
     * @return Operating Zone, or the default of Unspecified.
     */
    @SuppressWarnings("UnusedReturnValue")
    OperatingZone getLastOperatingZoneByTime(DTDateTime dateTime, boolean doApplyHostSetting);

    /**
     * Retrieves the last operation zone change event from the Driver Log.
     * @param dateTime Time in DTDateTime to search from.
     * @return The last operation zone change event from the Driver Log.
     */
    IOperatingZoneChangeDriverLogEntry getLastOperatingZoneChangeDriverLogEntryBeforeOrEqualsTime(DTDateTime dateTime);

    /**
     * Retrieves the last paper log remark from the Driver Log.
     * @param searchBackUntil Date in DTDateTime to search back until.
     * @return The last paper log remark from the Driver Log.
     */
    IRemarkDriverLogEntry getLastPaperLogRemark(DTDateTime searchBackUntil);

    /**
     * Retrieves the last remark before or on a specified date.
     * @param remarkType \c int specifying which type of remark to search for.
     * @param searchBackUntil \c DTDateTime specifying to only return remarks that occur before this timestamp.
     * @return The last entry of type remarkType that occurs before this timestamp.
     */
    IRemarkDriverLogEntry getLastRemarkAtCertainTime(int remarkType, DTDateTime searchBackUntil);

    /**
     * Retrieves the last remark before the dateTime provided.
     * @param remarkType int specifying which type of remark to search for.
     * @param searchBackUntil DTDateTime specifying to only return remarks that occur before this timestamp.
     * @return The last entry of type remarkType that occurs before this timestamp.
     */
    IRemarkDriverLogEntry getLastRemarkBeforeCertainTime(int remarkType, DTDateTime searchBackUntil);

    /**
     * Retrieves the latest rule change event from the Driver Log.
     * @param searchBackUntil Date in DTDateTime to search back until.
     * @return The latest rule change event from the Driver Log.
     */
    IRuleChangeDriverLogEntry getLastRuleChangeDriverLogEntryBeforeOrEqualsTime(DTDateTime searchBackUntil);

    /**
     * Retrieves the latest rule change event from the Driver Log.
     * @param searchBackUntil Date in DTDateTime to search back until.
     * @return The latest rule change event from the Driver Log.
     */
    IRuleChangeDriverLogEntry getLastRuleChangeDriverLogEntryBeforeTime(DTDateTime searchBackUntil);

    /**
     * Retrieves the last vehicle association event from the log.
     * @return the last vehicle association event.
     */
    IVehicleAssociationDriverLogEntry getLastVehicleAssociationEvent();

    /**
     * Returns audit info about any driver log edits.
     * @return ILogEditedInfo true if any edits and if it has host edits, false otherwise.
     */
    ILogEditedInfo getLogEditedInfo();

    /**
     * Get the hosEldObcEntry regardless if it has been sent to the host or not.
     * @return the latest OBC entry that has been sent received from the engine
     */
    HosEldObcEntry getNewestHosEldObcEntry();

    /**
     * Retrieves the next driving duty status changes. It can return all the next driving status changes, but for XRS,
     * only return the first one. It's possible that there are multiple required lpc events.
     * @param asDateTime \c DTDateTime that we are interested in
     * @return IDriverLogEntry of the next drive status change
     */
    List<IDriverLogEntry> getNextDrivingDutyStatusChange(DTDateTime asDateTime);

    /**
     * Returns the next duty status.
     * @param startTime the date to find the duty status AFTER.
     * @return the next dutyStatus.
     */
    IDutyStatusDriverLogEntry getNextDutyStatus(DTDateTime startTime);

    /**
     * Returns the next duty status that is not a driving one
     * @param startTime the date to find the duty status AFTER!
     * @return the next duty status that is not a driving one
     */
    IDutyStatusDriverLogEntry getNextNonDriveDutyStatus(DTDateTime startTime);

    /**
     * Retrieves the off-duty deferral entry that was in effect on the day indicated by
     * the timestamp parameter. This is determined by looking at deferral events later than the end
     * of the day indicated by the timestamp.
     * @param dateTime \c DTDateTime
     */
    IWorkTimeExtDriverLogEntry getOffDutyDeferralEntryByTime(DTDateTime dateTime);

    /**
     * Retrieves the oldest host edited entry date time in UTC format for the most current home terminal and driver.
     * @return The oldestdate time in UTC format or DTUtils.getMinDate if no edited entries exist.
     */
    DTDateTime getOldestHostEditedOnlyUtcDateTime();

    /**
     * Retrieves the oldest host edited entry date time in local device format for the most current home terminal and driver.
     * @return The oldest date time or DTUtils.getMinDate if no edited entries exist.
     */
    DTDateTime getOldestHostEditedOnlyLocalDateTime();

    /**
     * Retrieves the entry before the last update or mobile edit. This is useful when you need to restore the original log value.
     * @param driverLogEntry IDriverLogEntry representing the edit.
     * @return The driver log entry before the last edit.
     */
    IDriverLogEntry getOriginalDriverLogEntry(IDriverLogEntry driverLogEntry);

    /**
     * Returns the original driver log entry type for a driver log entry.
     * @param logEntry \c IDriverLogEntry the event.
     * @return Zero for not an original, 1 for an original edited event, and 2 for an original deleted event.
     */
    @OriginalDriverLogEntryType
    int getOriginalDriverLogEntryType(IDriverLogEntry logEntry);

    /**
     * Returns the nearest previous duty status - nearest means it must also be a different status
     * @param dateTime the time to walk back from.
     * @return the duty status or null if the previous duty status is ON_DUTY_NO_WORK
     * handles loops with duties status type values and timestamps
     */
    IDutyStatusDriverLogEntry getPreviousDutyStatus(DTDateTime dateTime);

    /**
     * Retrieves remarks between the two dates provided.
     * @param remarkType Types of remark to query.
     * @param dateRangeBegin Start date.
     * @param dateRangeEnd End date.
     * @return List of remarks.
     */
    List<IRemarkDriverLogEntry> getRemarkListInBetweenTimes(int remarkType, DTDateTime dateRangeBegin, DTDateTime dateRangeEnd);

    /**
     * Return all retained shipping driver log entries.
     * @return all retained shipping driver log entries.
     */
    List<IShipperInfoDriverLogEntry> getRetainedShippingDriverLogEntries();

    /**
     * Retrieves stop arrival events from the driver log that occur between the two specified dates.
     * @param dateRangeBegin \c DTDateTime Start of the desired date range.
     * @param dateRangeEnd \c DTDateTime End of the desired date range.
     * @return A vector of zero or more IStopArrivalDriverLogEntry objects between the two specified dates.
     */
    List<IStopArrivalDriverLogEntry> getRouteStopArrivalEvents(DTDateTime dateRangeBegin,
                                                                      DTDateTime dateRangeEnd);

    /**
     * Retrieves stop departure events from the driver log that occur between the two specified dates.
     * @param dateRangeBegin \c DTDateTime Start of the desired date range.
     * @param dateRangeEnd \c DTDateTime End of the desired date range.
     * @return A vector of zero or more IStopDepartureDriverLogEntry objects between the two specified dates.
     */
    List<IStopDepartureDriverLogEntry> getRouteStopDepartureEvents(DTDateTime dateRangeBegin, DTDateTime dateRangeEnd);

    /**
     * Builds and returns a unique list of HOS rule objects.
     * @return List of HOS rule objects.
     */
    List<IHosRule> getUniqueHosRules(DTDateTime tStart, DTDateTime tEnd);

    /**
     * Retrieves the last association event before or on the DateTime provided from the Driver Log.
     * @param time The DateTime provided.
     * @return The last association event from the Driver Log.
     */
    IVehicleAssociationDriverLogEntry getVehicleAssociationEventBeforeCertainTime(DTDateTime time);

    /**
     * Get a list of all the unique vehicle ids used by the driver on this log day or diag start/stop.
     * @return vector of unique vehicle ids used by the driver on this log day.
     */
    List<String> getVehiclesUsedList();

    /**
     * Retrieves the latest violation end event before provided date time, and with the same type.
     * @param type IViolationDriverLogEntry.VIOLATION_DRIVING_LCP or IViolationDriverLogEntry.VIOLATION_DRIVING_WITHOUT_LCP.
     * @param advisedAfter \c DTDateTime Specifies the earliest timestamp acceptable.
     * @return The violation end event.
     */
    IDriverLogEntry getViolationEndEventsAtCertainTime(int type, DTDateTime advisedAfter);

    /**
     * Retrieves the latest IViolationDriverLogEntry upto and including the date provided
     * @param advisedAfter \c DTDateTime Specifies the latest timestamp acceptable
     * @return A IViolationDriverLogEntry entry that belongs to the date provided.
     */
    List<IViolationDriverLogEntry> getViolationStartEvents(DTDateTime advisedAfter);

    /**
     * Retrieves the latest violation start event at a certain date time.
     * @param type IViolationDriverLogEntry.VIOLATION_DRIVING_LCP or IViolationDriverLogEntry.VIOLATION_DRIVING_WITHOUT_LCP.
     * @param advisedAfter \c DTDateTime Specifies the earliest timestamp acceptable.
     * @return The violation start event.
     */
    IDriverLogEntry getViolationStartEventsAtCertainTime(int type, DTDateTime advisedAfter);

    /**
     * Checks the driver log starting with the earliest work duty status entry. It will stop searching when the entry has passed the search data.
     * @param searchAfter \c DTDateTime.
     * @return {@code true} if a work duty status exists after the given time, {@code false} otherwise.
     */
    boolean hasWorkDutyStatusAfterCertainTime(DTDateTime searchAfter);

    /**
     * Determine whether switching to a different rule type is enabled(based on feature config parameter) and is allowed at the current point in time if it is enabled.
     * @param ruleType the target rule type which user want to switch to.
     * @return this vector has two fields, first is true when enable to switch , otherwise false; second is number of days need to wait if cannot switch.
     */
    Tuple<Boolean, Integer> isAndWhenEnabledToSwitchRule(IHosRule.RuleTypes ruleType);

    /**
     * Checks if the HOS rule from two days back are state rules using the
     * geography context to determine the switch (which rule to change to here) notice it's 2 days
     * so if you are in powerup transition into rule 30 + in device setup Canada, it will go
     * check for previous Canadian HOS rules which are also non-default Canadian State rules
     * @return boolean true if current rule is US State Rule
     */
    boolean isCurrentRuleSwitchFromStateRule();

    /**
     * Checks whether or not the driver is eld logged in up to the provided raw id and time.
     * @param rawIdLimit the raw id limit.
     * @param dateTime DateTime for search.
     */
    void isDriverEldLoggedIn(long rawIdLimit, DTDateTime dateTime);

    /**
     * Retrieves driver's login status immediately before provided date time
     * @param effectiveTime DateTime for search.
     * @return true if driver is currently login for the specified co-driver status up to provided time
     */
    boolean isDriverEldLoggedIn(DTDateTime effectiveTime);

    /**
     * Returns if a driver is currently associated to this device.
     * @param inspectionDateTime DateTime to specify a specific moment in time
     * @return Boolean value indicates the association status
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean isDriverInAssociationPeriod(DTDateTime inspectionDateTime);

    /**
     * Retrieves whether the driver is logged in between two specified times.
     * @param fromDate \c DTDateTime Beginning of the desired date range.
     * @param toDate \c DTDateTime End of the desired date range.
     * @return {@code true} if the driver is logged in within the desired date range.
     */
    boolean isDriverLoggedInBetweenTimes(DTDateTime fromDate, DTDateTime toDate);

    /**
     * Retrieves driving condition period happened within the specified time range.
     * @param searchAfter \c DTDateTime indicates the start of the time range.
     * @param searchBefore \c DTDateTime indicates the end of the time range.
     * @param entryType ULEVEL1 or MANUAL_DRIVE
     * @return \c {@code true} if this type of diver assist condition occurred within time range, or {@code false}.
     */
    boolean isDutyStatusChangedBetweenTimes(int entryType, DTDateTime searchAfter, DTDateTime searchBefore);

    /**
     * Retrieves driving condition period happened within the specified time range.
     * @param entryType ULEVEL1 or MANUAL_DRIVE.
     * @param searchAfter \c DTDateTime Indicates the start of the time range.
     * @param searchBefore \c DTDateTime Indicates the end of the time range.
     * @return \c {@code true} if this type of diver assist condition occurred within time range, or {@code false}.
     */
    boolean isDutyStatusChangedBetweenTimesInclusive(int entryType, DTDateTime searchAfter,
                                                     DTDateTime searchBefore);

    /**
     * Determines whether manual drive is subsequent from engine on or driving.
     */
    boolean isDutyStatusEventSubsequentFromManualDrive(IDriverLogEntry entry);

    /**
     * Returns whether the manual drive is started from Engine Duty Status Off
     * @param entry the manual drive entry
     * @return whether the manual drive is started from Engine Duty Status Off.
     */
    boolean isDutyStatusManualDrivingFromEngineOff(IDriverLogEntry entry);

    /**
     * Returns whether or not the engine has been on since the last ELD login.
     * @return True if engine events exist since the login.
     */
    boolean isEngineOffAfterEldLogin();

    /**
     * determines if log days display rule changes from the engine or the log days.
     */
    boolean isInPaperLogMode();

    /**
     * Retrieves whether the driver is in the passenger seat of a moving vehicle at the current moment.
     * @param searchBackFrom \c DTDateTime start date time to search back from with regard to processing driver log entries.
     * @return \c {@code true} if the driver is in passenger seat.
     */
    boolean isInPassengerSeatOfMovingVehicle(DTDateTime searchBackFrom);

    /**
     * Detects if there are any canadian operating zone changes before the date provided, if there are none and it was last US not in an unknown state.
     * then this function will return false and it may be considered the driver is presently in the US.
     * @return True if in a canadian province/territory or unknown state, false if in US.
     */
    boolean isLastOperatingZoneCanadian();

    /**
     * Detects if there are any operating zone changes before the date provided, if there are none and it was last a canadian province or territory.
     * then this function will return false and it may be considered the driver is presently in Canada.
     * @return True if in US or unknown state, false if in canada.
     */
    boolean isLastOperatingZoneUs();

    /**
     * Checks whether the certification entry certifies the calendar day of the given log day.
     * @param logDay \c DTDateTime A time within the log day to check.
     * @return {@code true} if yes, {@code false} for otherwise.
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean isLogDayCertifiedByEntry(DTDateTime logDay, ICertificationOfRecordsDriverLogEntry certificationEntry);

    /**
     * Checks the driver log duty status entry for a need rest break remarks. It will stop searching if a duty status entered has passed the search date.
     * @return \c {@code true} if yes, {@code false} for otherwise.
     */
    boolean isNeedRestBreakRemark(DTDateTime searchDate);

    /**
     * Checks the rule modifiers for a type, then checks if there is an active personal conveyance entry for that period. Driving periods during a personal conveyance event cannot have work status.
     * @param searchDate the date.
     * @param getOriginalPlmInfo not used; the current remark entries are always checked.
     * @return \c {@code true} if yes, {@code false} for otherwise.
     */
    boolean isStartWithPLMEnd(DTDateTime searchDate, boolean getOriginalPlmInfo);

    /**
     * Checks the driver working sequence for a conflict with a given start and end time for a condition type.
     * @param nConditionType int Personal conveyance, yard move, diagnose start, diagnose end.
     * @param start \c DTDateTime Start time for the condition.
     * @param end \c DTDateTime End time for the condition.
     * @return {@code true} if yes, {@code false} for otherwise.
     */
    boolean overlapsSpecialDrivingCondition(int nConditionType, DTDateTime start,
                                                   DTDateTime end);

    /**
     * Remove aged driver log entries and archived logs.
     */
    void removeAgedDriverLogEntries();

    /**
     * Removes a specific driver log entry from the queue.
     * @param rawId \c rawId of the entry to remove.
     */
    void removeDriverLogEntryByDbRawId(long rawId);

    /**
     * Removes all mobile edited events from the current and prior log days.
     */
    void removeMobileEditedDriverLogEntries();

    /**
     * Replaces the given entries from the host and sets them as sent.
     * @param hostEvents List of events from the host.
     * @return {@code true} if it succeeds.
     */
    @SuppressWarnings("UnusedReturnValue")
    boolean replaceDriverLogEntriesFromHost(List<IDriverLogEntry> hostEvents);

    /**
     * Replaces the engine on/off events received from the host and sets them as sent.
     * @param hostEvents List of events received from the host.
     */
    void replaceEngineOnOffDriverLogEntriesFromHost(List<IDriverLogEntry> hostEvents);

    /**
     * Restores audit data to the driver.
     * @param info ILogEditedInfo the audit data to restore.
     */
    void restoreAuditInfo(ILogEditedInfo info);

    /**
     * Retrieve the list of DutyStatusDriverLogEntries with invalid location for a set of current and immediate previous log days
     * @param startDate \c DTDateTime start of the date range
     * @return \c List<IDutyStatusDriverLogEntry> the list of DutyStatusDriverLogEntry with invalid location
     */
    List<IDutyStatusDriverLogEntry> retrieveDutyStatusDriverLogEntriesWithInvalidLocation(DTDateTime startDate);

    /**
     * Retrieve the latest DutyStatusDriverLogEntry with valid GPS location or user input
     */
    IDutyStatusDriverLogEntry retrieveDutyStatusDriverLogEntryWithValidGpsLocationOrUserInputLocation(DTDateTime effectiveDate,
                                                                                             float eldOdometer);

    /**
     * Retrieve last personal conveyance period.
     */
    DTDateTime[] retrieveLastPersonalConveyancePeriod();

    /**
     * Retrieve the latest DutyStatusDriverLogEntry with invalid location
     * @param effectiveDate \c DTDateTime date argument to search for the DutyStatusDriverLogEntry with invalid location effective for that date
     * @return \c IDutyStatusDriverLogEntry effective IDutyStatusDriverLogEntry with an invalid location
     */
    IDutyStatusDriverLogEntry retrieveLatestInvalidLocationDutyStatusDriverLogEntry(DTDateTime effectiveDate);

    /**
     * Reverses the accepted paper logs
     */
    void revertAcceptedPaperLog();

    /**
     * Acknowledges the entries that only the host edited.
     */
    void acknowledgeDriverLogEntryEdits();

    /**
     * Saves the driver preference of their day start time for his or her log day into the History engine LogSettings table.
     * @param dayStartHour \c int
     */
    void setDayStartHour(int dayStartHour);

    /**
     * Set the SID of the current driver log.
     * @param id SID of the active driver
     */
    void setDriverSid(long id);

    /**
     * Updates the driver log entry's final edit action indicator.
     * @param driverLogEntry \c IDriverLogEntry the event.
     */
    void updateDriverLogEntryFinalEditAction(IDriverLogEntry driverLogEntry);

    /**
     * Update the process content for the driver log entry's geo tag flag and update database.
     * @param driverLogEntry IDriverLogEntry the driver log entry to update.
     * @param setDispositionToSend {@code true} to set the to-send disposition, {@code false} for the sent disposition.
     */
    void updateDriverLogEntryGeoTag(IDriverLogEntry driverLogEntry, boolean setDispositionToSend);

    /**
     * Update the location of a duty status driver entry
     * @param dutyStatusDriverLogEntry the duty status entry to update
     * @param setDispositionToSend \c bool {@code true} to also set the to-send disposition, {@code false} to keep the stored one
     */
    void updateDutyStatusDriverLogEntryLocation(IDutyStatusDriverLogEntry dutyStatusDriverLogEntry, boolean setDispositionToSend);

    /**
     * Requests changes notification from parent engine
     * @param searchAfter the date to search for changes
     */
    void updateEarliestValidDriverLogs(DTDateTime searchAfter);

    /**
     * Update existing edited driver log entry
     * @param driverLogEntry the driver log entry to update
     */
    void updateExistingEditedDriverLogEntry(IDriverLogEntry driverLogEntry);

    /**
     * Requests changes notification from parent engine
     */
    void updateHostEditedDriverLogEntries();

    /**
     * Requests changes notification from parent engine
     */
    void updateMobileEditedDriverLogEntries();

    /**
     * Stores the given stop event's raw event again with the to-send disposition.
     */
    void updateRouteStopEvents(IDriverLogEntry driverLogEntry);

    /**
     * updates a vehicle information event with new vehicle data.
     * @param iDriverLogEntry - new vehicle details
     */
    void updateVehicleInformationDriverLogEntry(IDriverLogEntry iDriverLogEntry);

    /**
     * Retrieves the nearest previous driving duty status.
     * @param dateTime \c DTDateTime start date to find a driving duty status before this value!
     * @return The previous duty status before dateTime.
     */
    @SuppressWarnings("UnusedReturnValue")
    int walkBackToPreDriveDutyStatus(DTDateTime dateTime);

    //region Constants for various type of data.
    int DAYS_OF_LOG = 23;
    /**
     * These four values form CalculationData and select which entries a query sees: 0 adds mobile
     * edits, 1 adds host edits, 2 is driver-created data only, 3 is all active data. They are not
     * in inclusion order, so never compare them as a range.
     */
    int ALL_ACTIVE_DATA = 3;
    /**
     * STANDARD_AND_HOST_EDITED_DATA and ALL_ACTIVE_DATA are also the only members of
     * ValidationData, so renumbering them affects both annotations.
     */
    int STANDARD_AND_HOST_EDITED_DATA = 1;
    /**
     * Zero is the lowest value, yet it is not the narrowest data set; STANDARD_DATA is the
     * narrowest.
     */
    int STANDARD_AND_MOBILE_EDITED_DATA = 0;
    /**
     * Distinct from every other constant here, so callers can pass it to skip all edited entries.
     */
    int STANDARD_DATA = 2;
    //endregion

    //region Various Type of Data.
    @IntDef(value = {STANDARD_AND_MOBILE_EDITED_DATA, STANDARD_AND_HOST_EDITED_DATA, STANDARD_DATA, ALL_ACTIVE_DATA})
    @Retention(RetentionPolicy.SOURCE)
    @interface CalculationData {

    }

    /**
     * Restricts validation callers to host-edited or all-active data; mobile-edited and
     * standard-only data are excluded by lint, not at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({STANDARD_AND_HOST_EDITED_DATA, ALL_ACTIVE_DATA})
    @interface ValidationData {

    }
    //endregion

    //region static methods
    //region static method getEarliestDt
    /**
     * Method that returns the earliest Date Time of a List of DriverLogEntry
     * @param dles List of DriverLogEntry
     * @return \c DTDateTime instance with the value of the earliest date time amongst the provided DriverLogEntrys
     */
    @SuppressWarnings("WeakerAccess")
    static DTDateTime getEarliestDt(List<IDriverLogEntry> dles) {
        // Starting from the current time makes now the upper bound: a null or empty list, or a
        // list whose timestamps are all null or later than now, returns now rather than null.
        DTDateTime result = DTDateTime.now();
        // A null list is tolerated and yields the current time.
        if (dles != null) {
            // Elements are dereferenced without a null check, so the list must not contain null
            // entries.
            for (IDriverLogEntry d : dles) {
                DTDateTime dt = d.getTimestamp();
                // The comparison is strict, so among equal earliest timestamps the first one found
                // is kept. Example: timestamps 10:00, 09:00 and 09:00, with now at 12:00, yield
                // the first 09:00.
                if (dt != null && dt.isLess(result)) {
                    result = dt;
                }
            }
        }
        // The result is the earliest of the list's non-null timestamps and now, never later than
        // the moment of the call.
        return result;
    }
    //endregion
    //endregion
}
