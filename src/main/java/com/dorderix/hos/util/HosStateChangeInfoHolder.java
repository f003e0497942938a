/*
 * Keeps the current HOS state-change OBC entry in a volatile field and mirrors its event number
 * into a named text record store. setStateChangeInfo replaces the stored record, and getInfo
 * rebuilds the entry from the driver log database when the field is still null. A restored object
 * is created from the stored record's value as a HosStateChangeObcEntry or a HosEldObcEntry,
 * depending on the record's entry type.
 */
package com.dorderix.hos.util;

import android.content.Context;

import com.dorderix.common.contract.exception.ObcEntryLengthException;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.EntryStorageRecord;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.hos.contract.util.IHosStateChangeInfoHolder;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.HosStateChangeObcEntry;
import com.dorderix.obc.contract.entry.IHosStateChangeObcEntry;
import com.pelrarel.ignition.lib.util.RecStoreUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class HosStateChangeInfoHolder implements IHosStateChangeInfoHolder {
    private static final String LOG_TAG = "HosStateChangeInfoHolder";

    private static final String RECORD_STORE_STATE_CHANGE_RELAY_ENTRY = "StateChangeRelayEntry";
    private final Context mApplicationContext;

    private volatile IHosStateChangeObcEntry mHosStateChangeObcEntry ;

    public HosStateChangeInfoHolder ()
    {
        mApplicationContext = Container.getInstance().resolve(Context.class);
    }

    @Override
    public void setStateChangeInfo (IHosStateChangeObcEntry hosStateChangeObcEntry)
    {
        mHosStateChangeObcEntry = hosStateChangeObcEntry;

        RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(mApplicationContext);
        // Clearing before writing leaves at most one record in the store, and a null argument
        // leaves it empty, so getInfo then has nothing to restore.
        recStoreUtils.removeAllRecords(RECORD_STORE_STATE_CHANGE_RELAY_ENTRY);

        if (hosStateChangeObcEntry!= null) {
            recStoreUtils.writeTextStorage(RECORD_STORE_STATE_CHANGE_RELAY_ENTRY,
                    new ArrayList<String>(Collections.singletonList(Long.toString(hosStateChangeObcEntry.getEventNumber()))) );
        }
    }

    @Override
    public IHosStateChangeObcEntry getInfo ()
    {
        if (null == mHosStateChangeObcEntry) {
            // Restore the entry from the stored event number
            RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(mApplicationContext);

            List<String> recordsVar = recStoreUtils.readTextStorage(RECORD_STORE_STATE_CHANGE_RELAY_ENTRY);
            // Only the first stored string is used, and it is parsed as a long event number; a
            // non-numeric value would throw NumberFormatException.
            if (recordsVar.size() > 0) {
                IDriverLogDatabaseManager databaseManager = Container.getInstance().resolve(IDriverLogDatabaseManager.class);
                EntryStorageRecord record = databaseManager.getObcEntryRecord(Long.valueOf(recordsVar.get(0)));

                try {
                    // Entry types other than 2 and 25 leave the field null, so every later call
                    // repeats the store and database lookup.
                    switch (record.getEntryType()) {
                        case 2: {
                            mHosStateChangeObcEntry = new HosStateChangeObcEntry(record.getValue());
                        } break;
                        case 25: {
                            mHosStateChangeObcEntry = new HosEldObcEntry(record.getValue());
                        }
                    }
                } catch (ObcEntryLengthException ex) {
                    // The exception is logged and not rethrown, so this call returns null and the
                    // next call tries the restore again.
                    Logger.get().w(LOG_TAG, "getInfo(): Exception", ex);
                }
            }
        }

        return mHosStateChangeObcEntry;
    }
}
