/*
 * Decides whether a HOS state-change OBC entry should be written and writes it through the driver
 * log database manager. storeHosObcEntry first runs the duplicate check, which can flag the entry
 * as a duplicate, then the date check. It picks the driver name and the cursored flag passed to
 * addObcEntry from the results of both checks. Both methods that write are synchronized on the
 * instance, so a store and a post-ACK commit on the same object never overlap.
 */
package com.pelrarel.ignition.service.task;

import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.storage.UnhandledUvaPersistenceCallback;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

/**
 * Stores HOS obc entries into DriverLogDatabase
 */
public class HosObcEntryStore
{
   private final IDriverLogDatabaseManager mDriverLogDatabaseManager;

   public HosObcEntryStore(IDriverLogDatabaseManager databaseManager)
   {
      this.mDriverLogDatabaseManager = databaseManager;
   }

   public static boolean doesHosStateChangeEventHaveValidDate(IHosStateChangeObcEntry hosStateChangeObcEntry)
   {
      DTDateTime eventDate = hosStateChangeObcEntry.getDateTime();
      // Needs a year of 2011 or later and a month and day that DTUtils accepts.
      return eventDate.getYear() >= 2011
          && DTUtils.isValidMonth(eventDate.getMonth())
          && DTUtils.isValidDay(eventDate.getDay());
   }

   public boolean checkDuplicatedEventForForceProcessing(
       IHosStateChangeObcEntry hosStateChangeObcEntry,
       String driverName)
   {
      // Check whether the entry is already stored
      boolean isDuplicate = mDriverLogDatabaseManager.isDuplicateObcEntry(
          driverName,
          hosStateChangeObcEntry.getDateTime(),
          hosStateChangeObcEntry.getEventType());
      boolean processNeeded = false;

      //check if duplicate status
      if (isDuplicate)
      {
         //if duplicate, process only when the current HOS state is 2
         hosStateChangeObcEntry.setDuplicateEvent(true);
         processNeeded = (hosStateChangeObcEntry.getCrrHosState() == 2);
      }
      else
      {
         //else process since not a duplicate
         processNeeded = true;
      }

      return processNeeded;
   }

   public synchronized long storeHosObcEntry(
       IHosStateChangeObcEntry hosStateChangeObcEntry,
       String currentDriverName,
       int hosEntryProcessedOutcome)
   {
      // Returns the same -1 as when nothing is written.
      if (hosStateChangeObcEntry == null)
         return -1L;

      long driverLogEventJoin = -1L;

      boolean isCursoredCalState;
      boolean processingNeeded = checkDuplicatedEventForForceProcessing(hosStateChangeObcEntry, currentDriverName);
      boolean isEventAtValidDate = doesHosStateChangeEventHaveValidDate(hosStateChangeObcEntry);
      // False only for a flagged duplicate in HOS state 2, the one duplicate case that is still
      // written.
      isCursoredCalState = !(hosStateChangeObcEntry.isDuplicateEvent()
                          && hosStateChangeObcEntry.getCrrHosState() == 2);

      // A duplicate with a valid date whose HOS state is not 2 matches neither branch, so nothing
      // is written and the result is -1.
      if (processingNeeded && isEventAtValidDate)
      {
         driverLogEventJoin = mDriverLogDatabaseManager.addObcEntry(
             hosStateChangeObcEntry.getBytes(),
             currentDriverName,
             hosStateChangeObcEntry.getDateTime(),
             hosStateChangeObcEntry.getSerialNumber(),
             hosStateChangeObcEntry.getEventNumber(),
             hosStateChangeObcEntry.getEventType(),
             isCursoredCalState,
             hosEntryProcessedOutcome);
      }
      else if (!isEventAtValidDate)
      {
         // An entry with an invalid date is written even if it is a duplicate, under the fixed
         // name "-999" instead of the current driver.
         driverLogEventJoin = mDriverLogDatabaseManager.addObcEntry(
                  hosStateChangeObcEntry.getBytes(),
                  "-999",
                  hosStateChangeObcEntry.getDateTime(),
                  hosStateChangeObcEntry.getSerialNumber(),
                  hosStateChangeObcEntry.getEventNumber(),
                  hosStateChangeObcEntry.getEventType(),
                  isCursoredCalState,
                  hosEntryProcessedOutcome);

      }
      return driverLogEventJoin;
   }

   /**
    * Commits the durable pre-ACK suffix while the OBC event-flow lock is still held.
    */
   public synchronized boolean commitUnhandledUvaPostAckWrites(
       UnhandledUvaPersistenceCallback callback)
   {
      return mDriverLogDatabaseManager.commitUnhandledUvaPostAckWrites(callback);
   }

}
