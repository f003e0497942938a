/*
 * Event payload sent when a stop is reached, holding a site id, a stop name and a time.
 * getBodyString writes the three values as parameters under the "siteid", "stopname" and "dt"
 * keys, in that order. canBeTriggered always returns true, so every registered callback gets this
 * event whatever argument it carries.
 */
package com.pelrarel.ignition.common.ipcevent;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.api.model.CallbackEvent;

public class ArriveStopEventData extends IPCEventData {
    private static final long serialVersionUID = 5612005603179514220L;
    public static final int DefaultEventVersion = 1;
    /**
     * Same text as the ArriveStop name in BusEvent, so the name lookup there maps it back.
     */
    public static final String EventName = "arrivestop";
    public static final String KEY_SITE_ID = "siteid";
    public static final String KEY_STOP_NAME = "stopname";
    public static final String KEY_DATETIME = "dt";

    private String mSiteID = "";
    private String mStopName = "";
    private DTDateTime mDateTime = null;

    public ArriveStopEventData()
    {
        super(EventName, DefaultEventVersion);
    }

    public ArriveStopEventData(String siteID, String stopName, DTDateTime dateTime)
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
        // mDateTime must be set here; after the no-argument constructor it is null and toString()
        // throws NullPointerException.
        StringUtils.appendParameter(bodyString, KEY_DATETIME, mDateTime.toString());

        return bodyString.toString();
    }

    @Override
    public boolean canBeTriggered(CallbackEvent callbackEvent) {
        return true;
    }
}
