/*
 * Callback-capable bus event telling listeners whether pending entries are being sent. The flag
 * has no getter and reaches listeners only as the hasentries key in the data string, under a fixed
 * event name and version 1.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

public class PendingEntriesBeingSent implements ICallbackEventData {
    public static final String EVENT_NAME = "pendingentriesbeingsent";
    private static final int CURRENT_EVENT_VERSION = 1;
    private static final String KEY_HAS_ENTRIES = "hasentries";

    private boolean mHasEntries;

    public PendingEntriesBeingSent(boolean hasEntries) {
        mHasEntries = hasEntries;
    }

    @Override
    public String getDataString() {
        StringBuilder builder = new StringBuilder();
        // Each call builds a fresh string from the stored flag, so repeated calls return the same
        // text.
        StringUtils.appendParameter(builder, KEY_HAS_ENTRIES, mHasEntries);
        return builder.toString();
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
