/*
 * Migrates the driver log SQLite storage from an older schema version one step at a time.
 * onUpgrade stores the database handle in mDb, walks mConvertTable in list order and runs each
 * step whose target version is above oldVersion, so a database at version 50 runs the 60, 61 and
 * 70 steps in that order. Most steps read rows through a manager for the older layout, drop and
 * recreate tables through the manager for the next layout, and write the rows back. The steps
 * share the database only through mDb, which onUpgrade must set before any step runs.
 */
package com.dorderix.driverlog.storage.upgrade;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.storage.DriverLogDatabaseManager;
import com.dorderix.obc.contract.entry.CommonObcEntry;
import com.dorderix.utility.contract.action.IAction0;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Log Database table upgrade
 */
public class DriverLogDatabaseUpgrade
{
    /**
     * CONST: Log tag
     */
    private static final String LOG_TAG = DriverLogDatabaseUpgrade.class.getSimpleName();
    /**
     * Database object to execute SQL.
     */
    private SQLiteDatabase mDb;
    /**
     * Table upgrade sequence elements
     */
    private final List<ConvertElement> mConvertTable = Arrays.asList(
            new ConvertElement(43,
                               new IAction0()
                               {
                                   // Each anonymous action only calls the matching private step,
                                   // so the list pairs a target version with its migration;
                                   // entries are kept in ascending version order, and a new step
                                   // must be appended after 70 to run after the existing ones.
                                   @Override
                                   public void call()
                                   {
                                       upgradeTo43();
                                   }
                               }),
            new ConvertElement(60,
                               new IAction0()
                               {
                                   @Override
                                   public void call()
                                   {
                                       upgradeTo60();
                                   }
                               }),
            new ConvertElement(61,
                               new IAction0()
                               {
                                   @Override
                                   public void call()
                                   {
                                       upgradeTo61();
                                   }
                               }),
            new ConvertElement(70,
                               new IAction0()
                               {
                                   @Override
                                   public void call()
                                   {
                                       upgradeTo70();
                                   }
                               }));

    /**
     * Handler database version from old to new.
     * @param db Database
     * @param oldVersion Old version
     * @param newVersion New version
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // set database first to use handle
        mDb = db;
        // search sequence to upgrade
        for(int i = 0; i < mConvertTable.size(); i++)
        {
            // Every element is visited with no early exit, so once one step qualifies, every later
            // step in the list qualifies too.
            ConvertElement convertElement = mConvertTable.get(i);
            // Example: oldVersion 60 skips 43 and 60 (60 < 60 is false) and runs 61 then 70, while
            // oldVersion 70 or higher runs nothing; newVersion is not consulted.
            if(oldVersion < convertElement.getConvertVersion())
            {
                // Steps run on the caller's thread against mDb; an exception thrown by a step
                // leaves onUpgrade and the later steps do not run.
                convertElement.getConvertAction().call();
            }
        }
    }

    /**
     * Creates the table layout used before version 60, moves pending driver log entries and then
     * relay entries out of the pre-43 table in batches, and finally drops the pre-43 storage.
     */
    private void upgradeTo43()
    {
        // Batch size, passed as text because the old manager's read methods take the limit as a
        // string; each read returns at most this many rows.
        final String DRIVER_LOG_VALUES_MAX_COUNT = "100";
        DriverLogDatabaseManagerBefore60 newDriverLogDatabaseManager =
                new DriverLogDatabaseManagerBefore60(IgnitionApp.getContext());
        DriverLogDatabaseManagerBefore43 oldDriverLogDatabaseManager =
                new DriverLogDatabaseManagerBefore43();

        // 1. create new table
        newDriverLogDatabaseManager.onCreate(mDb);
        Logger.get().d(LOG_TAG, "onUpgrade(), Create events table of Dallas version.");

        // 2. move all non-sent DriverLogEntries & RelayEntries from old to new table
        // 2.1 get non-sent HOS Event count from old table
        int toSendEventsCount =
                oldDriverLogDatabaseManager.getCountByState(
                        mDb,
                        1);
        // The count is only logged; the copy loop below relies on reading until the table is empty
        // instead.
        Logger.get().d(LOG_TAG, "onUpgrade(), In old table, there are " + toSendEventsCount +
                " toSendEventsCount");
        // 2.2 Get non-sent HOS Events from old table
        List<IDriverLogEntry> eventFromOldTable =
                oldDriverLogDatabaseManager.getToSendDriverLogEntries(
                        mDb,
                        DRIVER_LOG_VALUES_MAX_COUNT);

        // Each pass reads a fresh batch, and the loop ends only when the read returns null or an
        // empty list, so it depends on deleteRecordById removing every copied row, or the same
        // rows would be read again.
        while(eventFromOldTable != null && !eventFromOldTable.isEmpty())
        {
            Logger.get().d(LOG_TAG, "onUpgrade(), Get " + eventFromOldTable.size() +
                    " HOS Events from old table");
            // Ids are gathered per batch so the delete after the inner loop removes exactly the
            // rows just copied.
            List<Long> mustRemoveEntries = new ArrayList<>();
            // 2.3 Put HOS Events to new table
            for(int i = 0; i < eventFromOldTable.size(); i++)
            {
                IDriverLogEntry entry = eventFromOldTable.get(i);
                // Each entry is written with its own driver id and state value 1, the same value
                // used for the count above.
                newDriverLogDatabaseManager.addDriverLogEntry(mDb,
                                                              entry,
                                                              entry.getDriverId(),
                                                              1);
                Logger.get().d(LOG_TAG, "HOS Events, move to sent: " + entry);
                // The old table's row id is recorded, which is the key deleteRecordById matches.
                mustRemoveEntries.add(entry.getDbRawId());
            }
            // 2.4 Remove HOS Events after put to new table
            int removedCount = oldDriverLogDatabaseManager.deleteRecordById(mDb, mustRemoveEntries);
            Logger.get().d(LOG_TAG, LOG_TAG + ".onUpgrade(), Remove " + removedCount +
                    " HOS Events from old table");
            // Reread from the old table; rows removed above no longer appear, so the next batch
            // starts with rows not yet moved.
            eventFromOldTable =
                    oldDriverLogDatabaseManager.getToSendDriverLogEntries(
                            mDb,
                            DRIVER_LOG_VALUES_MAX_COUNT);
        }
        // Old table should be cleared here

        // Check the new table
        int newToSendCount = newDriverLogDatabaseManager.getDriverLogEntryCount(mDb,
                                                                                null,
                                                                                1);
        Logger.get().d(LOG_TAG, "onUpgrade(), At last, Move toSendDallasHosEventsCount = " +
                newToSendCount + " to new table");

        // 2.5 get non-sent RelayEvent from old table
        List<EntryStorageRecord> relayEvents =
                oldDriverLogDatabaseManager.getToSendRelayEntry(
                        mDb,
                        DRIVER_LOG_VALUES_MAX_COUNT);

        // Same read, copy and delete loop as for the driver log entries, applied to relay records.
        while(relayEvents != null && !relayEvents.isEmpty())
        {
            Logger.get().d(LOG_TAG, "onUpgrade(), Get " + relayEvents.size() +
                    " Relay Events from old table");
            List<Long> mustRemoveEntries = new ArrayList<>();
            // 2.6. Put RelayEvents to new table
            for(int i = 0; i < relayEvents.size(); i++)
            {
                EntryStorageRecord record = relayEvents.get(i);
                // The stored entry time is wrapped in a DTDateTime because addRelayEntry takes
                // that type rather than the raw value.
                newDriverLogDatabaseManager.addRelayEntry(mDb,
                                                          record.getValue(),
                                                          record.getDriverId(),
                                                          new DTDateTime(record.getEntryTime()));
                Logger.get().d(LOG_TAG, "Relay Events, move to sent: " + record);
                // Relay records expose their row id through getEntryDbRawID, which feeds the same
                // delete call.
                mustRemoveEntries.add(record.getEntryDbRawID());
            }
            // 2.7. Remove RelayEvents after put to new table
            int removedCount = oldDriverLogDatabaseManager.deleteRecordById(mDb, mustRemoveEntries);
            Logger.get().d(LOG_TAG, "onUpgrade(), Remove " + removedCount +
                    " Relay Events from old table");
            relayEvents =
                    oldDriverLogDatabaseManager.getToSendRelayEntry(
                            mDb,
                            DRIVER_LOG_VALUES_MAX_COUNT);
        }
        // Old table should be cleared here

        // Check the new table
        newToSendCount =
                newDriverLogDatabaseManager.getDriverLogEntryCount(mDb,
                                                                   null,
                                                                   1);
        Logger.get().d(LOG_TAG, "onUpgrade(), At last, Move toSendRelayHosEventsCount = " +
                newToSendCount + " to new table");

        // 3. clean old table
        oldDriverLogDatabaseManager.dropStorage(mDb);
        Logger.get().d(LOG_TAG, "onUpgrade(), Drop events table before Dallas version.");
    }

    /**
     * Reads all three record sets into memory before dropping the old storage, since dropStorage
     * discards the rows, then creates the pre-61 layout and writes the records back.
     */
    private void upgradeTo60()
    {
        DriverLogDatabaseManagerBefore61 newDriverLogDatabaseManager =
                new DriverLogDatabaseManagerBefore61(IgnitionApp.getContext());
        DriverLogDatabaseManagerBefore60 oldDriverLogDatabaseManager =
                new DriverLogDatabaseManagerBefore60(IgnitionApp.getContext());
        //Grab old tables
        List<DriverLogDatabaseRecord> driverLogDatabaseRecords =
                oldDriverLogDatabaseManager.getDriverLogDatabaseRecords(mDb);
        List<DriverLogDatabaseRecord> relayLogDatabaseRecords =
                oldDriverLogDatabaseManager.getRelayDatabaseRecords(mDb);
        List<DriverLogDatabaseRecord> operationalProfileDatabaseRecords =
                oldDriverLogDatabaseManager.getOperationalProfileDatabaseRecords(mDb);
        //Drop old tables and create new
        oldDriverLogDatabaseManager.dropStorage(mDb);
        // The new tables must exist before the put calls below write into them.
        newDriverLogDatabaseManager.onCreate(mDb);
        // swap edit action codes 2 and 3
        for(DriverLogDatabaseRecord record : driverLogDatabaseRecords)
        {
            // Example: a record with edit action 2 is written back as 3 and one with 3 as 2; every
            // other value passes through unchanged.
            int editAction = record.getEditAction();
            switch(editAction)
            {
                case 2:
                    editAction = 3;
                    break;
                case 3:
                    editAction = 2;
                    break;
                default:
                    break;
            }
            record.setEditAction(editAction);
        }
        //Set the new database tables
        newDriverLogDatabaseManager.putDriverLogDatabaseRecords(mDb, driverLogDatabaseRecords);
        // Relay and operational profile records are written back as read, with no changes.
        newDriverLogDatabaseManager.putRelayDatabaseRecords(mDb, relayLogDatabaseRecords);
        newDriverLogDatabaseManager.putOperationalProfileDatabaseRecords(mDb, operationalProfileDatabaseRecords);

    }

    /**
     * Moves the pre-61 rows into the layout of the DriverLogDatabaseManager held by the container,
     * giving each driver log record status 1 and a fresh UUID and filling relay fields parsed from
     * each record's raw entry.
     */
    private void upgradeTo61()
    {
        // The cast to the concrete class throws ClassCastException if the container holds some
        // other implementation of IDriverLogDatabaseManager.
        DriverLogDatabaseManager driverLogDatabaseManager =
                (DriverLogDatabaseManager) Container.getInstance().resolve(IDriverLogDatabaseManager.class);
        DriverLogDatabaseManagerBefore61 oldDriverLogDatabaseManager =
                new DriverLogDatabaseManagerBefore61(IgnitionApp.getContext());

        //Grab old tables
        List<DriverLogDatabaseRecord> driverLogDatabaseRecords =
                oldDriverLogDatabaseManager.getDriverLogDatabaseRecords(mDb);
        List<DriverLogDatabaseRecord> relayLogDatabaseRecords =
                oldDriverLogDatabaseManager.getRelayDatabaseRecords(mDb);
        List<DriverLogDatabaseRecord> operationalProfileDatabaseRecords =
                oldDriverLogDatabaseManager.getOperationalProfileDatabaseRecords(mDb);

        //Drop old tables and create new
        oldDriverLogDatabaseManager.dropStorage(mDb);
        driverLogDatabaseManager.onCreate(mDb);

        // Each driver log record gets its own random UUID string, so ids are unique per row but
        // differ every time this step runs.
        for(DriverLogDatabaseRecord record : driverLogDatabaseRecords)
        {
            record.setRecordStatus(1);
            record.setRecordUuid(UUID.randomUUID().toString());
        }

        for(DriverLogDatabaseRecord record : relayLogDatabaseRecords)
        {
            // Serial number, event number and entry type are taken from the raw entry parsed as a
            // CommonObcEntry.
            try
            {
                CommonObcEntry commonObcEntry = new CommonObcEntry(record.getRawEntry());
                record.setRelaySerialNumber(commonObcEntry.getSerialNumber());
                record.setEventNumber(commonObcEntry.getEventNumber());
                record.setEntryType(commonObcEntry.getEventType());
            }
            catch(Exception ex)
            {
                Logger.get().d(LOG_TAG, "onUpgrade(), Drop events table before Dallas version.");
            }
        }

        //Set the new database tables
        driverLogDatabaseManager.putDriverLogDatabaseRecords(mDb, driverLogDatabaseRecords);
        driverLogDatabaseManager.putRelayDatabaseRecords(mDb, relayLogDatabaseRecords);
        driverLogDatabaseManager.putOperationalProfileDatabaseRecords(mDb, operationalProfileDatabaseRecords);
    }

    /**
     * Adds indexes only; no rows are read, moved or rewritten in this step.
     */
    private void upgradeTo70()
    {
        IDriverLogDatabaseManager driverLogDatabaseManager = Container.getInstance().resolve(
                IDriverLogDatabaseManager.class);
        // An SQLException from either call is logged and not rethrown, so the upgrade carries on;
        // if the driver log index call throws, the relay index call is skipped.
        try
        {
            driverLogDatabaseManager.createDriverLogIndexes(mDb);
            driverLogDatabaseManager.createRelayEntriesIndexes(mDb);
        }
        catch(SQLException e)
        {
            Logger.get().d(LOG_TAG, "onUpgrade(), Create Driver Log and Relay indexes.");
        }
    }

    /**
     * Database upgrade element
     */
    private class ConvertElement
    {
        /**
         * onUpgrade runs mConvertAction only when the stored oldVersion is below this value.
         */
        private final int mConvertVersion;
        private final IAction0 mConvertAction;

        ConvertElement(int convertVersion, IAction0 convertAction)
        {
            mConvertVersion = convertVersion;
            mConvertAction = convertAction;
        }

        int getConvertVersion()
        {
            return mConvertVersion;
        }

        IAction0 getConvertAction()
        {
            return mConvertAction;
        }
    }
}
