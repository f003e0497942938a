package com.dorderix.driverlog.contract.storage;

import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.IObcLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.List;

/**
 * Interface for driver log database and entry management.
 */
public interface IDriverLogDatabaseManager {
    /**
     * Column names shared by the driver log and relay entry tables; queries and index creation
     * depend on these exact strings.
     */
    String COLUMN_ID  = "id";
    String COLUMN_DRIVER_ID  = "driver_id";
    String COLUMN_TIMESTAMP  = "timestamp";
    String COLUMN_ENTRY_TYPE = "event_type";
    String COLUMN_RAW_ENTRY  = "raw_event";
    String COLUMN_RAW_ENTRY_EXTRA  = "raw_event_extra";
    String COLUMN_EDIT_STATUS  = "edit_status";
    String COLUMN_DISPOSITION = "disposition";
    String COLUMN_GEOTAG = "geotag";
    String COLUMN_STATE_CODE = "jurisdiction_code";
    String COLUMN_LATITUDE = "latitude";
    String COLUMN_LONGITUDE = "longitude";
    String COLUMN_RECORD_UUID = "record_uuid";
    String COLUMN_RECORD_STATUS = "record_status";
    String COLUMN_EDIT_ACTION = "edit_action";
    String COLUMN_OBC_SERIAL_NUMBER = "relay_serial_number";
    String COLUMN_EVENT_NUMBER = "event_number";
    String COLUMN_OPERATIONAL_PROFILE_ENTRY_DATA = "event_data";
    String COLUMN_LOCATION_AUTO_FILLED = "location_autofilled";

    //Driver Log
    int ENTRIES_DISPOSITION_TO_SEND = 1; //intermediate state set when the HOS Driver object has been saved but not delivered yet.
    /**
     * Disposition values 1 to 10 are stored in the disposition column, so existing values must not
     * be renumbered.
     */
    int ENTRIES_DISPOSITION_SENT = 2; //final state for entries that have been delivered.
    int ENTRIES_DISPOSITION_FROM_HOST = 3; //imported from host via the set driver log command.
    int ENTRIES_DISPOSITION_MOBILE_EDITED = 4; //state of a mobile edit.
    int ENTRIES_DISPOSITION_HOST_EDITED = 5; //state of a host edit.
    int ENTRIES_DISPOSITION_GEOTAG = 6; // state of a geotag submitted by a driver before it has been sent
    int ENTRIES_DISPOSITION_GEOTAG_LOCAL = 7; // state of a geotag submitted by a driver that is stored locally in the database
    int ENTRIES_DISPOSITION_UVA = 8; // states that an unhandled uva or unidentified driving log entry is stored in the log
    int ENTRIES_DISPOSITION_DELETED = 9; //state of a deleted entry.
    int ENTRIES_DISPOSITION_MOBILE_CALCULATION_ONLY = 10; // states that an entry was created in the app only for calculation

    @IntDef({ENTRIES_DISPOSITION_TO_SEND, ENTRIES_DISPOSITION_SENT, ENTRIES_DISPOSITION_FROM_HOST,
            ENTRIES_DISPOSITION_MOBILE_EDITED, ENTRIES_DISPOSITION_HOST_EDITED,
            ENTRIES_DISPOSITION_GEOTAG, ENTRIES_DISPOSITION_GEOTAG_LOCAL, ENTRIES_DISPOSITION_UVA,
            ENTRIES_DISPOSITION_DELETED, ENTRIES_DISPOSITION_MOBILE_CALCULATION_ONLY})
    @Retention(RetentionPolicy.SOURCE)
    @interface Disposition {}
    /**
     * Selector values are negative so they never clash with the stored dispositions 1 to 10; they
     * are accepted only as query filters.
     */
    int ENTRIES_DISPOSITION_SELECTION_ALL = -1;
    /**
     * STANDARD matches both TO_SEND (1) and SENT (2).
     */
    int ENTRIES_DISPOSITION_SELECTION_STANDARD = -2; //selects TO_SEND(1) and SENT(2)
    int ENTRIES_DISPOSITION_SELECTION_MOBILE_EDITED = -3;
    int ENTRIES_DISPOSITION_SELECTION_HOST_EDITED = -4;
    /**
     * ALL leaves out DELETED (9); ALL_WITH_DELETED includes it.
     */
    int ENTRIES_DISPOSITION_SELECTION_ALL_WITH_DELETED = -5;
    /**
     * Like STANDARD, but also matches MOBILE_CALCULATION_ONLY (10).
     */
    int ENTRIES_DISPOSITION_SELECTION_STANDARD_WITH_CALCULATION_ONLY = -6;
    @IntDef({ENTRIES_DISPOSITION_SELECTION_ALL, ENTRIES_DISPOSITION_SELECTION_STANDARD,
            ENTRIES_DISPOSITION_SELECTION_MOBILE_EDITED, ENTRIES_DISPOSITION_SELECTION_HOST_EDITED,
            ENTRIES_DISPOSITION_SELECTION_ALL_WITH_DELETED,
            ENTRIES_DISPOSITION_SELECTION_STANDARD_WITH_CALCULATION_ONLY})
    @Retention(RetentionPolicy.SOURCE)
    @interface SelectorDisposition {}

    /**
     * Marker annotation for disposition mask parameters. It lists no allowed values, so the
     * compiler checks nothing.
     */
    @Retention(RetentionPolicy.SOURCE)
    @interface EditDisposition {}
    /**
     * Returned by addObcEntry when a duplicate is skipped. It is distinct from 0, which means an
     * exception occurred.
     */
    int DB_RAWID_IGNORE_VALUE = -1;

    /**
     * Passed as a limit to request no row limit.
     */
    int LIMIT_IGNORE_VALUE = -1;


    //Driver Log and OBC Entry Cache
    int ENTRY_CATEGORY_TEMP_DATA_HOS = 0;
    /**
     * Category values for cached HOS and OBC entries, as used by the removeAllObcEntries and
     * getObcEntryRecordsByDriver overloads.
     */
    int ENTRY_CATEGORY_TEMP_DATA_OBC = 1;

    /**
     * Adds driver log entry information to the driver log database.
     *
     * @param entry The driver log entry to add to the database.
     * @param driverId The driver id to add the entry for.
     * @param disposition The disposition to set on the entry.
     */
    long addDriverLogEntry(IDriverLogEntry entry, @NonNull String driverId, int disposition);

    /**
     * Adds driver log entry information to the driver log database.
     *
     * @param entry The driver log entry to add to the database.
     * @param driverId The driver id to add the entry for.
     * @param setDispositionToSend {@code true} stores the entry with the TO_SEND disposition (1),
     *                             {@code false} with the SENT disposition (2).
     */
    long addDriverLogEntry(IDriverLogEntry entry, @NonNull String driverId, boolean setDispositionToSend);

    /**
     * Gets the list of driver log entries by driver.
     *
     * @param driverId the driver id.
     * @return The list of entries.
     */
    List<IDriverLogEntry> getDriverLogEntries(String driverId);

    /**
     * Gets the list of driver log entries by driver and the record status.
     *
     * @param driverId the driver id. All records for drivers will be returned when null, if set only records regarding that driver are returned.
     * @param disposition The disposition state of the records to select.
     * @return The list of entries.
     */
    List<IDriverLogEntry> getDriverLogEntries(String driverId, int disposition);

    /**
     * Gets the list of driver log entries by the driver and the record status. Entry types can be filtered to a subset of entry types.
     *
     * @param entryTypes    Entry types to include. Set to null for all entries.
     * @param driverId      the driver id. All records for drivers will be returned when null, if set only records regarding that driver are returned.
     * @param disposition   The disposition state of the records to select.
     * @return The list of entries.
     */
    List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, String driverId, int disposition);

    /**
     * Gets the list of driver log entries by the driver and the record status. Entry types can be filtered to a subset of entry types.
     *
     * @param entryTypes    Entry types to include. Set to null for all entries.
     * @param driverId      the driver id. All records for drivers will be returned when null, if set only records regarding that driver are returned.
     * @param disposition   The disposition state of the records to select.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return The list of entries.
     */
    List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, String driverId, int disposition, boolean includeEntriesByStatus);

    /**
     * Gets the list of driver log entries by driver, entry type and timestamp.
     *
     * @param entryTypes The entry types to add to the search criteria, or null if you dont need to filter by type.
     * @param driverId The driver we are looking for entries on. Or null if you dont care.
     * @param startTime The range start time to search.
     * @param endTime The range end time to search.
     * @param disposition The disposition state of the records to select.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @param ascending {@code true} to sort by timestamp ascending, {@code false} for descending
     * @param limit the max number of entries to include in the resultset
     * @return The list of entries found.
     */
    List<IDriverLogEntry> getDriverLogEntries(Integer[] entryTypes, String driverId, DTDateTime startTime, DTDateTime endTime, int disposition, boolean includeEntriesByStatus, boolean ascending, int limit);

    /**
     * Gets the list of driver log entries by disposition.
     *
     * @param disposition The disposition state of the records to select.
     * @return The list of entries found.
     */
    List<IDriverLogEntry> getDriverLogEntriesByDisposition(int disposition);

    /**
     * Gets the last edit record of each edit action
     * This is used for the hos driver log display to get
     * the last edit record from driver and the last edit record from server (when a user mobile edits after a server edit).
     * The list is always returned in a descending sort order, record status first, event timestamp 2nd
     * @param driverId the driver id. All entries not restricted by driver, when null, only entries for that driver are included.
     * @param disposition The disposition state of the records to select. If ENTRIES_DISPOSITION_SELECTION_ALL value is passed in as disposition, no filter is applied on edit_status.
     * @param ascendingOrder set to true to get ordered by timestamp asc. set to false to get ordered by timestamp desc.
     * @param limit the max number of entries to return
     * @return List of the driver log entries that are considered edit records
     */
    List<IDriverLogEntry> getEditedOnlyDriverLogEntries(String driverId, int disposition, boolean ascendingOrder, int limit);

    /**
     * Gets the list of all driver log entries by entry type.
     *
     * @param entryTypes The entry types to add to the search criteria, or null if you dont need to filter by type.
     * @param driverId The driver we are looking for entries on. Or empty string if you dont care.
     * @return The list of entries found.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, String driverId);
    
    /**
     * Gets the list of all driver log entries by entry type.
     *
     * @param entryType  The entries to return.
     * @param driverId The driver we are looking for entries on. Or empty string if you dont care.
     * @return The list of entries found.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(int entryType, String driverId);

    /**
     * Gets entries of one type for the driver, filtered by the given timestamp.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(int entryType, DTDateTime timestamp, String driverId);

    /**
     * Same as above, but for a set of entry types.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime timestamp, String driverId);

    /**
     * Gets the list of driver log entries by driver, entry type and timestamp. Pass null for driverId to search on all drivers.
     *
     * @param entryTypes The entry types to add to the search criteria, or null if you dont need to filter by type.
     * @param startTime The minimum timestamp to search from.
     * @param endTime The maximum timestamp to search to.
     * @param driverId The driver we are looking for entries on. Or NULL if you dont care.
     * @param includeStartTimestamp Include entries at exactly startTime.
     * @param includeEndTimestamp Include entries at exactly endTime.
     * @param disposition The disposition state of the records to select.
     * @return The list of entries found.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime startTime, DTDateTime endTime, String driverId, boolean includeStartTimestamp, boolean includeEndTimestamp, int disposition);

    /**
     * Same as the overload above that takes a disposition, but with no disposition argument.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime startTime, DTDateTime endTime, String driverId, boolean includeStartTimestamp, boolean includeEndTimestamp);

    /**
     * Filters by disposition; includeEntriesByStatus also returns entries of every record status
     * instead of record status 1 only.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime startTime, DTDateTime endTime, String driverId, int disposition, boolean includeEntriesByStatus);

    /**
     * Query method to search on the Event Time field.
     *
     * @param entryTypes The entry types to add to the search criteria, or null if you dont need to filter by type.
     * @param startTime The minimum timestamp to search from.
     * @param endTime The maximum timestamp to search to.
     * @param driverId The driver we are looking for entries on. Or NULL if you dont care.
     * @param disposition The disposition state of the records to select.
     * @return The list of entries found.
     */
    List<IDriverLogEntry> getDriverLogEntriesByTypeDesc(Integer[] entryTypes,DTDateTime startTime, DTDateTime endTime, String driverId, int disposition );

    /**
     * Gets the list of driver log entries by driver, entry type and timestamp.
     *
     * @param entryTypes The entry types to add to the search criteria, or null if you dont need to filter by type.
     * @param driverId The driver we are looking for entries on. Or empty string if you dont care.
     * @param startTime The minumum timestamp to search from.
     * @param endTime The maximum timestamp to search to.
     * @return The list of entries found.
     */
    List<IDriverLogEntry> getDriverLogEntriesByType(Integer[] entryTypes, DTDateTime startTime, DTDateTime endTime, String driverId);

    /**
     * Same as getDriverLogEntriesByType, except that both range ends are included.
     */
    List<IDriverLogEntry> getDriverLogEntriesByTypeInclusive(int entryType, DTDateTime startTime, DTDateTime endTime, String driverId);

    /**
     * Inclusive range query for a set of entry types.
     */
    List<IDriverLogEntry> getDriverLogEntriesByTypeInclusive(Integer[] entryTypes, DTDateTime startTime, DTDateTime endTime, String driverId);

    /**
     * Inclusive range query that also filters by disposition; includeEntriesByStatus also returns
     * entries of every record status instead of record status 1 only.
     */
    List<IDriverLogEntry> getDriverLogEntriesByTypeInclusive(Integer[] entryTypes, DTDateTime startTime, DTDateTime endTime, String driverId, int disposition, boolean includeEntriesByStatus);

    /**
     * Gets the first entry by type and time for a certain driver.
     *
     * @param entryType The entry type to look for.
     * @param timestamp The timestamp to search from.
     * @param driverId The driver we are looking for entries on. Or empty string if you dont care.
     * @return The first entry found, or null if none.
     */
    IDriverLogEntry getFirstDriverLogEntryAfterCertainTime(int entryType, DTDateTime timestamp, String driverId);

    /**
     * Gets the list of driver log entries by type and timestamp inclusively
     *
     * @param entryTypes The entry types to look for.
     * @param timestamp The timestamp to search from.
     * @param driverId The driver we are looking for entries on. Or empty string if you dont care.
     * @return The list of entries found.
     */
    List<IDriverLogEntry> getDriverLogEntriesAfterCertainTimeInclusive(Integer[] entryTypes, DTDateTime timestamp, String driverId);

    /**
     * Gets the last entry by type, time and driver.
     *
     * @param entryType The entry type to look for.
     * @param endTime The latest time to check.
     * @param driverId The driver we are looking for entries on. Or empty string to search on all drivers.
     * @param startTime The earliest time to check.
     * @return The last entry found, or null if none.
     */
    IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(int entryType, DTDateTime startTime, DTDateTime endTime, String driverId);

    /**
    * Gets the last entry by type, time, driver id and disposition.
    *
    * @param entryType The entry type to look for.
    * @param endTime The latest time to check.
    * @param driverId The driver we are looking for entries on. Or empty string to search on all drivers.
    * @param startTime The earliest time to check.
    * @param disposition The entry disposition to look for.
    * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
    * @return The last entry found, or null if none.
    */
    IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(int entryType, DTDateTime startTime, DTDateTime endTime, String driverId, int disposition, boolean includeEntriesByStatus);

    /**
     * Gets the last entry of the provided set of types for a given driver earlier in time than the given time.
     *
     * @param entryTypes The allowed entry types.
     * @param driverId The driver id, or null if driver id does not matter.
     * @param startTime The earliest time to check.
     * @param endTime The time.
     * @return The desired entry if successful, else null.
     */
    IDriverLogEntry getLastDriverLogEntryBeforeCertainTime(Integer[] entryTypes, DTDateTime startTime, DTDateTime endTime, String driverId);

    /**
     * Gets the last entry of the provided type for a given driver earlier or equal than the given time.
     *
     * @param entryType The allowed entry types.
     * @param driverId The driver id, or null if driver id does not matter.
     * @param timestamp The time.
     * @return The desired entry if successful, else null.
     */
    IDriverLogEntry getLastDriverLogEntryBeforeOrEqualsCertainTime(int entryType, DTDateTime timestamp, String driverId);

    /**
     * Gets the first entry of the provided set of types for a given driver earlier in time than the given time.
     *
     * @param entryType The entry types to look for.
     * @param startTime The earliest time to check.
     * @param endTime The latest time to check.
     * @param driverId The driver id, or null if it does not matter.
     * @return The desired entry if successful, else null.
     */
    IDriverLogEntry getFirstDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime startTime, DTDateTime endTime, String driverId);

    /**
     * Gets the latest entry of the type between timestamp1 and timestamp2, with both ends
     * included.
     */
    IDriverLogEntry getLastDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime timestamp1, DTDateTime timestamp2, String driverId);

    /**
     * Gets the last entry of the provided type for a given driver within the given times, inclusively.
     *
     * @param entryType Entry type to look for
     * @param timestamp1 The earliest time to check.
     * @param timestamp2 The latest time to check.
     * @param driverId The driver id, or null if it does not matter.
     * @param disposition The disposition state of the records to select. If ENTRIES_DISPOSITION_SELECTION_ALL value is passed in as disposition, no filter is applied on edit_status.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return The desired entry if successful, else null.
     */
    IDriverLogEntry getLastDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime timestamp1, DTDateTime timestamp2, String driverId, int disposition, boolean includeEntriesByStatus);

    /**
     * Gets the list of driver log entries of the provided set of types for a given driver within the given times.
     *
     * @param entryTypes The allowed entry types.
     * @param startTime The earliest time to check.
     * @param endTime The latest time to check.
     * @param driverId The driver id, or null if it does not matter.
     * @return A list of entries.
     */
    List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTime(Integer[] entryTypes, DTDateTime startTime, DTDateTime endTime, String driverId);

    /**
     * Gets a list of driver log entries of a given entry type before the given time
     *
     * @param entryTypes The allowed entry types.
     * @param time The maximum timestamp to search from.
     * @param driverId The driver id to search for, or null to get entries for all drivers.
     * @return A list of entries if successful, otherwise an empty list.
     */
    List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTime(Integer[] entryTypes, DTDateTime time, String driverId);

    /**
     * Gets a list of driver log entries of a given entry type before the given time inclusively.
     *
     * @param entryTypes The entry types
     * @param time       the maximum timestamp to search from.
     * @param driverId   The driver id to search for, or null to get entries for all drivers.
     * @return A list of entries if successful, otherwise an empty list.
     */
    List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTimeInclusive(Integer[] entryTypes, DTDateTime time, String driverId);

    /**
     * Gets a descending ordered list of driver log entries of a given entry type before the given time.
     *
     * @param entryTypes The entry types
     * @param time The maximum timestamp to search from.
     * @param driverId The driver id to search for, or null to get entries for all drivers.
     * @return A list of entries if successful, otherwise an empty list.
     */
    List<IDriverLogEntry> getDriverLogEntriesBeforeCertainTimeDesc(Integer[] entryTypes, DTDateTime time, String driverId);

    /**
     * Gets a descending ordered list of driver log entries of the given entry types and serial number before the given time.
     *
     * @param entryTypes The entry types
     * @param time The maximum timestamp to search from.
     * @param serialNumber The serial number to search for.
     * @return A list of entries.
     */
    List<IDriverLogEntry> getDriverLogEntriesBySerialNumberBeforeCertainTimeDesc(Integer[] entryTypes, DTDateTime time, long serialNumber);

    /**
     * Gets a ascending order list of driver log entries of a given entry type after the given time.
     *
     * @param entryTypes The entry types.
     * @param time The minimum timestamp to search from.
     * @param driverId The driver id to search for, or null to get entries for all drivers.
     * @return A list of entries if successful, otherwise an empty list.
     */
    List<IDriverLogEntry> getDriverLogEntriesAfterCertainTime(Integer[] entryTypes, DTDateTime time, String driverId);

    /**
     * Gets a list of driver log entries by entry type after the given time.
     *
     * @param entryTypes The entry types
     * @param time The minimum timestamp to search from.
     * @param driverId The driver id to search for, or null to get entries for all drivers.
     * @return A list of entries if successful, otherwise an empty list.
     */
    List<IDriverLogEntry> getDriverLogEntriesAfterOrEqualsCertainTime(Integer[] entryTypes, DTDateTime time, String driverId);

    /**
     * Gets a descending ordered list of driver log entries by entry type after the given time.
     *
     * @param entryTypes The entry types
     * @param time The minimum timestamp to search from.
     * @param driverId The driver id to search for, or null to get entries for all drivers.
     * @return A list of entries if successful, otherwise an empty list.
     */
    List<IDriverLogEntry> getDriverLogEntriesAfterCertainTimeDesc(Integer[] entryTypes, DTDateTime time, String driverId);

    /**
     * Gets a list of driver log entries by entry type within a range at a certain time.
     *
     * @param driverId The driver id to search for.
     * @param entryType The entry type to look for.
     * @param timestamp The time to search for. This will not select records from a given record status.
     * @return A list of entries if successful, otherwise an empty list.
     */
    List<IDriverLogEntry> getDriverLogEntriesAtCertainTime(String driverId, int entryType, DTDateTime timestamp);

    /**
     * Gets a list of driver log entries by entry type within a range at a certain time.
     *
     * @param driverId The driver id to search for.
     * @param entryType The entry type to look for.
     * @param timestamp The time to search for. This will not select records from a given record status.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return A list of entries if successful, otherwise an empty list.
     */
    List<IDriverLogEntry> getDriverLogEntriesAtCertainTime(String driverId, int entryType, DTDateTime timestamp, boolean includeEntriesByStatus);

    /**
     * Gets the first entry of the provided set of types for a given driver earlier in time than the given time.
     *
     * @param entryType The entry type to look for.
     * @param driverId The driver we are looking for entries on. Or empty string if you dont care.
     * @param startTime The earliest time to check.
     * @param endTime The latest time to check.
     * @param disposition The disposition state of the records to select. If ENTRIES_DISPOSITION_SELECTION_ALL value is passed in as disposition, no filter is applied on edit_status.
     * @param includeEntriesByStatus {@code true} to return entries of every record status, {@code false} for record status 1 entries only
     * @return The desired entry if successful, else null.
     */
    IDriverLogEntry getFirstDriverLogEntryBeforeCertainTimeInclusive(int entryType, DTDateTime startTime, DTDateTime endTime, String driverId, int disposition, boolean includeEntriesByStatus);

    /**
     * Gets all the drivers who have driver log entries for activities that were NOT executed in CMV.
     *
     * @return A list of driver ids.
     */
    List<String> getDriversByNonCmvActivity();

    /**
     * Updates entries with the old driver id to the new driver id, limited by the given timestamp.
     *
     * @param oldId The old driver id that needs updated.
     * @param newId The new driver id that the old driver id will become.
     * @param timestamp The time limit for the update.
     * @return True if successful, false if otherwise.
     */
    boolean updateDriverLogEntries(String oldId, String newId, DTDateTime timestamp);

    /**
     * Updates all entries with old driver id to the new driver id.
     *
     * @param oldId The old driver id that needs updated.
     * @param newId The new driver id that the old driver id will become.
     * @return True if successful, false if otherwise.
     */
    boolean updateDriverLogEntries(String oldId, String newId);

    /**
     * Updates a given entry in the database by it's primary key id.
     *
     * @param entry The entry that will be updated.
     * @param rawId The entry's raw id or entry id to update.
     * @param columnNames The columns to write.
     * @return True if successful, false if otherwise.
     */
    boolean updateDriverLogEntry(IDriverLogEntry entry, long rawId, String[] columnNames);

    /**
     * Like the overload above, but it also writes the given disposition.
     */
    boolean updateDriverLogEntry(IDriverLogEntry entry, int disposition, long rawId, String[] columnNames);

    /**
     * Updates a given entry in the database by it's primary key id.
     *
     * @param entry The entry that will be updated.
     * @param setDispositionToSend True will set the TO_SEND disposition, false will set the SENT disposition.
     * @return True if successful, false if otherwise.
     */
    boolean updateDriverLogEntryGeoTag(IDriverLogEntry entry, boolean setDispositionToSend);

    /**
     * Assigns a serial number to all matching entries within the start and end time.
     *
     * @param entryTypes Entry types to include.
     * @param driverId Driver Id to filter.
     * @param startTime Start date range.
     * @param endTime End date range.
     * @param selectorDisposition Disposition of Entry record to filter.
     * @param assignSerialNumber Serial number to assign to matching records.
     * @return True if successful, false if otherwise.
     */
    boolean updateDriverLogEntriesSerialNumberOnly(Integer[] entryTypes, String driverId,
            DTDateTime startTime, DTDateTime endTime, int selectorDisposition,
            long assignSerialNumber);

    /**
     * Updates the edited driver log entries of a driver.
     *
     * @param driverId The driver id.
     * @param disposition The disposition to apply.
     */
    void updateEditedDriverLogEntries(String driverId, int disposition);

    /**
     * Removes a driver log entry from the database.
     *
     * @param rawId The primary key to delete entry.
     */
    void removeDriverLogEntryByDbRawId(long rawId);

    /**
     * Deletes the stored operational profile event data matching the given entry.
     *
     * @param entryToRemove The entry which should get removed.
     *
     * @return The number of removed entries.
     */
    int deleteOperationalProfileEventData(IOperationalProfileEventData entryToRemove);

    /**
     * Deletes an unsent entry from the database.
     * @param dbRawId The raw id of the entry to delete.
     * @param limitDisposition The disposition limiting which entries may be deleted.
     * @return True if the entry was deleted.
     */
    boolean deleteUnsentDriverLogEntry(long dbRawId, int limitDisposition);

    /**
     * Removes aged driver log entries.
     * @param cutoffTime Cutoff time limit
     */
    void removeAgedDriverLogEntries(DTDateTime cutoffTime);

    /**
     * Removes all driver log entries from the database using the given driver id.
     *
     * @param driverId The driver id. All entries not restricted by driver id.
     * @param includeLocal also remove entries of disposition 1
     * @return The number of records deleted
     */
    int removeAllDriverLogEntries(String driverId, boolean includeLocal);

    /**
     * Removes all driver log entries from the database using the given driver id and entry types.
     *
     * @param driverId  The driver id. All entries not restricted by driver id.
     * @param dispositions  The dispositions of the entries to remove.
     * @return The number of records deleted
     */
    int removeAllDriverLogEntries(String driverId, Integer[] dispositions);

    /**
     * Rewrites a stored vehicle information entry.
     */
    void updateVehicleInformationDriverLogEntry(IDriverLogEntry entry);

    /**
     * Stores operational profile event data for the driver and returns the new row id.
     */
    long addOperationalProfileEventData(IOperationalProfileEventData eventData, String driverId);

    /**
     * Gets operational profile event data for the driver within the given time range.
     */
    List<IOperationalProfileEventData> getOperationalProfileEventData(DTDateTime startTime, DTDateTime endTime, String driverId);

    /**
     * Gets the list of driver IDs for which we have any driver log data.
     *
     * @return A list of driver IDs. Will be empty if none present.
     */
    List<String> getDriverIds();

    /**
     * Adds all driver log entries to the database using the given driver id, and the dispositions set to 'FROM HOST'.
     * This method should only be called from the replace driver log command.
     *
     * @param entryList The list of entries that will be added with the disposition being set to 'FROM HOST'.
     * @param driverId The driver id. All entries will be added using the driver id.
     * @return True if successful.
     */
    boolean replaceDriverLogEntriesFromHost(String driverId, List<IDriverLogEntry> entryList);

    /**
     * Adds all driver log entries related to engine start/stop events to the database,
     * with the dispositions set to 'FROM HOST'.
     * This method should only be called from the replace driver log command.
     *
     * @param entryList The list of entries that will be added with the disposition being set to 'FROM HOST'.
     */
    void replaceEngineOnOffDriverLogEntriesFromHost(List<IDriverLogEntry> entryList);

    /**
     * Returns a list of all DriverLogEntries by uuid.
     * @param driverId the driver id. All entries not restricted by driver id.
     * @param uuid the uuid id
     * @return the list
     */
    List<IDriverLogEntry> getDriverLogEntriesByUuid(String driverId, String uuid);

    /**
     * Gets the driver log data as a SQLite db.
     */
    SQLiteDatabase getSQLiteDatabase();

    /**
     * Gets the list of driver log entries by the entry type.
     * The entry type will be filtered to only include TRAILER INSPECTION, TRAILER CHANGE and INSPECTION CERTIFICATION events.
     * The disposition will also be set to 'to send' and 'sent'
     *
     * @param driverId The driver id. All entries will be retrieved based off the driver id.
     * @param trailerNumber The trailer number. The trailer inspection entries will be retrieved relative to the trailer number.
     * @param time The time before which the inspection certification entry will be retrieved.
     * @return The list of TrailerInspection driver log entries.
     */
    List<IInspectionDriverLogEntry> getTrailerInspectionDriverLogEntriesAfterCertainTime(String driverId, String trailerNumber, DTDateTime time);

    /**
     * Method to be called to create the driver log indexes
     * @param db sqlite database
     */
    void createDriverLogIndexes(SQLiteDatabase db);

    /**
     * Method to be called to create the relay entries indexes
     * @param db sqlite database
     */
    void createRelayEntriesIndexes(SQLiteDatabase db);

    /**
     * Adds obc entry information to the driver log database.  Performs a duplicate check if the bDuplicateCheck parameter is true and does
     * not add a duplicate entry if one is found.  The duplicate entry has a different serial number but the event type, event timestamp and rawEntry is identical.
     *
     * @param entryBytes The raw bytes of the obc entry to add to the database.
     * @param driverId The driver id to add the entry for.
     * @param timestamp The entry timestamp.
     * @param serialNumber The obc serial number.
     * @param eventNumber The event number.
     * @param entryType The entry type.
     * @param bDuplicateCheck Whether to check for duplicates first.
     * @param disposition The disposition to store the entry with.
     * @return New entry db raw id, zero if an exception occured, DB_RAWID_IGNORE_VALUE if a duplicate is added
     */
    long addObcEntry(byte[] entryBytes, String driverId, DTDateTime timestamp,  long serialNumber, long eventNumber, int entryType, boolean bDuplicateCheck, int disposition);
    /**
     * Adds an OBC entry using the defaults of the longer overload, whose duplicate check and
     * disposition values are not shown here.
     */
    long addObcEntry(byte[] entryBytes, String driverId, DTDateTime timestamp,  long serialNumber, long eventNumber, int entryType);

    /**
     * Atomically inserts an OBC row only when no duplicate exists for the same serial/event/type key.
     *
     * @return INSERTED when inserted, DUPLICATE when another worker already inserted the row, FAILED on write/duplicate-check error.
     */
    ObcEntryWriteResult addObcEntryIfAbsent(byte[] entryBytes, String driverId, DTDateTime timestamp,  long serialNumber, long eventNumber, int entryType, int disposition);

    /**
     * Gets the list of driver log database raw IDs by disposition.
     */
    List<Long> getObcEntriesRawIdList(int dispositionMask);

    /**
     * Gets one stored OBC row by its event number.
     */
    EntryStorageRecord getObcEntryRecord(long eventNumber);

    /**
     * Gets the driver's OBC rows of the given types; the Desc variant below returns them in
     * descending order.
     */
    List<EntryStorageRecord> getObcEntryRecordsByType(Integer[] entryTypes, String driverId);
    List<EntryStorageRecord> getObcEntryRecordsByTypeDesc(Integer[] entryTypes, String driverId);

    /**
     * Same as above, limited to the given time range.
     */
    List<EntryStorageRecord> getObcEntryRecordsByType(Integer[] entryTypes, String driverId, DTDateTime startTime, DTDateTime endTime);

    /**
     * Selects by OBC serial number instead of driver and returns parsed entries with the given
     * disposition.
     */
    List<IObcLogEntry> getObcEntryRecordsByType(Integer[] entryTypes, long obcSerialNumber, DTDateTime startTime, DTDateTime endTime, int disposition);

    /**
     * Deletes the OBC rows with the given raw ids and returns whether it succeeded.
     */
    boolean removeObcEntriesByDbRawIdList(List<Long> rawIdList);

    /**
     * Removes the driver's OBC entries of dispositions 2, 3 and 8, and of disposition 1 too when
     * includeLocal is set. The overloads below narrow the delete by disposition and then by entry
     * types.
     */
    void removeAllObcEntries(String driverId, boolean includeLocal);
    void removeAllObcEntries(String driverId, int disposition);
    void removeAllObcEntries(String driverId, int disposition, Integer[] entryTypes);

    /**
     * Whether this obc entry duplicates another already captured (same timestamp and event type)
     *
     * @param driverId The driver id.
     * @param timestamp The entry timestamp.
     * @param entryType The entry type.
     * @return True if a duplicate exists.
     */
    boolean isDuplicateObcEntry(String driverId, DTDateTime timestamp, int entryType);

    /**
     * Updates the disposition for all records with matching dbRawIds.
     *
     * @param dbRawIds The raw ids of the records to update.
     * @param disposition The disposition to set.
     * @return True if successful.
     */
    boolean updateObcEntriesDisposition(List<Long> dbRawIds, int disposition);

    /**
     * Updates obc records to a new driver in the specified time range
     *
     * @param oldDriverId The old driver id.
     * @param newDriverId The new driver id.
     * @param disposition The disposition of the entries to update.
     * @param startTime Start of the time range.
     * @param endTime End of the time range.
     * @return True if successful.
     */
    boolean updateObcEntries(String oldDriverId, String newDriverId, int disposition,  DTDateTime startTime, DTDateTime endTime);

    /**
     * Move the entries referred to in the argument records to SENT disposition
     *
     * @param records The records to move.
     * @return The number of moved entries.
     */
    int moveEntryRecordsToSent(List<EntryStorageRecord> records);

    /**
     * Upgrades the database.
     * @param db Database
     * @param oldVersion old version
     * @param newVersion new version
     */
    void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    /**
     * Creates the database.
     * @param db Database
     */
    void onCreate(SQLiteDatabase db);

    /**
     * Gets the count of driver log and relay entries by driver id and disposition
     * Ex. used to get the count of all to send HOS and OBC entries
     * @param driverId the driver id. All entries not restricted by driver id.
     * @param disposition the disposition to filter the count query by
     * @return total count of all driver log and relay log entries for given driver.
     */
    int getDriverLogAndRelayEntriesCount(String driverId, int disposition);

    /**
     * Method to get the list of all temp cached obc/hos driver log entries by driverID using the given two indexed columns
     * @param driverId drivers id to fetch the entries
     * @param disposition values from EntryDisposition.
     * @param limit the maximum number of records to return.
     * @return list of EntryStorageRecords
     */
     List<EntryStorageRecord> getObcEntryRecordsByDriver(String driverId, int disposition, int limit);

    /**
     * Gets Driver Log distinct driver IDs present in records with passed disposition.
     *
     * @param disposition The desired disposition.
     * @return A list of driver ids.
     */
    List<String> getDriverLogAndObcEntryDriverList(int disposition);

    /**
     * Method to get the list of all obc/hos temp cached data by driverID using the given two indexed columns
     * @param driverId  Driver ID to fetch the entries
     * @param dispositionMask  Values from EntryDisposition.
     * @param limit the maximum number of records to return.
     * @return list of EntryStorageRecords
     */
    List<EntryStorageRecord> getDriverLogAndObcEntryRecordsByDriver(String driverId, @EditDisposition int dispositionMask, int limit);

    /**
     * Method to update record of temp cached driver log data for specific entry types by raw id
     * @param dbRawIds list of potentially multiple raw ids to fetch the entries
     * @param dispositionMask  Values from EntryDisposition.
     * @return  returns boolean indicating the result
     */
     boolean updateDriverLogEntriesDisposition(List<Long> dbRawIds, int dispositionMask);

    /**
     * Returns null when no entry has this id.
     */
    @Nullable
    IDriverLogEntry getDriverLogEntryById(long id);

    /**
     * Counts only driver log entries; getDriverLogAndRelayEntriesCount also counts relay entries.
     */
    int getDriverLogEntriesCount(String driverId, int disposition);

    List<IDriverLogEntry> getAllMobileEditedOnlyDriverLogEntries(String driverId);

    List<IDriverLogEntry> getAllHostEditedOnlyDriverLogEntries(String driverId);

    /**
     * Returns the disposition state as a String.
     */
    String getDispositionState();

    /**
     * Counts relay (OBC) entries for the driver and disposition.
     */
    int getRelayEntriesCount(String driverId, int disposition);

    /**
     * Drops the storage in the given database.
     */
    void dropStorage(SQLiteDatabase db);

    /**
     * startTime and endTime may be null, which presumably leaves that end of the range open.
     */
    List<IDiagnosticMalfunctionObcEntry> getDiagnosticMalfunctionObcEntries(
            @EditDisposition int diagnosticCode,
            @Nullable DTDateTime startTime,
            @Nullable DTDateTime endTime,
            long obcSerialNumber);

    /**
     * Same as above for driver log entries; the driver id must not be null.
     */
    List<IDiagnosticMalfunctionDriverLogEntry> getDiagnosticMalfunctionDriverLogEntries(
            @EditDisposition int diagnosticCode,
            @Nullable DTDateTime startTime,
            @Nullable DTDateTime endTime,
            @NonNull String driverId);

    /**
     * Result of addObcEntryIfAbsent. DUPLICATE means another writer already inserted the row;
     * FAILED covers both write errors and duplicate check errors.
     */
    enum ObcEntryWriteResult {
        INSERTED,
        DUPLICATE,
        FAILED
    }

    /**
     * Atomically commits unhandled UVA post-ack writes.
     *
     * @param callback Callback that executes all abortable post-ack writes.
     * @return True if all writes were committed; false if callback execution failed.
     */
    boolean commitUnhandledUvaPostAckWrites(@NonNull UnhandledUvaPersistenceCallback callback);

    /**
     * Atomically commits reviewed UVA post-ack writes.
     *
     * @param callback Callback that executes all abortable post-ack writes.
     * @return True if all writes were committed; false if callback execution failed.
     */
    boolean commitUvaPostAckWrites(@NonNull ReviewedUvaPersistenceCallback callback);
}
