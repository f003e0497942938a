/*
 * Bus event handing the list of retrieved historic entries to listeners, while its callback data
 * string reports only how many arrived, never their content.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.utility.StringUtils;

import java.util.List;

/**
 * Bus event to notify listeners when previous historic ELD uva entries have been available on the OBC.
 */
public class HistoricUvaEntriesRetrieved implements ICallbackEventData {

    public static final String EVENT_NAME = "historicuvaentriesretrieved";
    private static final int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_NUM_ENTRIES = "numentries";

    private final List<HosEldObcEntry> mUvaReceived;

    public HistoricUvaEntriesRetrieved(List<HosEldObcEntry> imports) {
        // The caller's list is kept by reference, so later changes to it are visible through
        // getUvaReceived.
        mUvaReceived = imports;
    }

    public List<HosEldObcEntry> getUvaReceived() {
        return mUvaReceived;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public String getDataString() {
        StringBuilder builder = new StringBuilder();
        // A null list is reported as zero entries rather than throwing; for example, a list of
        // three entries yields the count 3 under KEY_NUM_ENTRIES.
        StringUtils.appendParameter(builder, KEY_NUM_ENTRIES, mUvaReceived == null ? 0 : mUvaReceived.size());
        return builder.toString();
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
