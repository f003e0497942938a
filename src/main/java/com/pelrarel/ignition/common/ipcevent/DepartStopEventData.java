/*
 * Event payload sent when leaving a stop, holding a site id, a stop name and a time. getBodyString
 * writes them in that order under "siteid", "stopname" and "dt". The wire name "departstop"
 * matches the DepartStop constant in BusEvent. canBeTriggered ignores the callback and always
 * returns true.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class DepartStopEventData extends IPCEventData {
    private static final long serialVersionUID = 6348072551934921019L;
    public static final int DefaultEventVersion = 1;
    public static final String EventName = "departstop";
    public static final String KEY_SITE_ID = "siteid";
    public static final String KEY_STOP_NAME = "stopname";
    public static final String KEY_DATETIME = "dt";

    private String mSiteID = "";
    private String mStopName = "";
    private DTDateTime mDateTime = null;

    public DepartStopEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    /**
     * Runs the no-argument constructor first so the event name and version are set before the
     * fields.
     */
    public DepartStopEventData(String siteID, String stopName, DTDateTime dateTime)
    {
        this();

        mSiteID = siteID;
        mStopName = stopName;
        mDateTime = dateTime;
    }

    @Override
    public String getBodyString() {
        StringBuilder bodyString = new StringBuilder();
        StringUtils.appendParameter(bodyString, KEY_SITE_ID, mSiteID);
        StringUtils.appendParameter(bodyString, KEY_STOP_NAME, mStopName);
        // mDateTime must be non-null; the no-argument constructor leaves it null, and toString()
        // would then throw NullPointerException.
        StringUtils.appendParameter(bodyString, KEY_DATETIME, mDateTime.toString());

        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent) {
        // No arguments are associated with this event
        return true;
    }
}
