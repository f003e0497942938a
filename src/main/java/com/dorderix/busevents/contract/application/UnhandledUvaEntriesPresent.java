/*
 * Marks that unhandled UVA entries are present and carries how many as callback event data. The
 * event name and version are fixed constants. The count is set once in the constructor, and
 * getDataString serializes it under one key.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;

/**
 * An event sent to broadcastreceiver to indicate unhandled UVA entries are present
 */
public class UnhandledUvaEntriesPresent implements ICallbackEventData
{
    private static final String KEY_NUM_ENTRIES = "numentries";
    private static final int CURRENT_EVENT_VERSION = 1;

    public static final String EVENT_NAME = "unhandleduvaentriesretrieved";

    private final int mUvaCount;

    public UnhandledUvaEntriesPresent(int uvaCount)
    {
        mUvaCount = uvaCount;
    }

    @Override
    public String getEventName()
    {
        return EVENT_NAME;
    }

    @Override
    public String getDataString()
    {
        StringBuilder builder = new StringBuilder();
        // The builder starts empty, so the result holds only this one parameter;
        // StringUtils.appendParameter decides how the key and value are written.
        StringUtils.appendParameter(builder, KEY_NUM_ENTRIES, mUvaCount);
        return builder.toString();
    }

    @Override
    public int getEventVersion()
    {
        return CURRENT_EVENT_VERSION;
    }
}
