/*
 * Holds one callback-event registration: which IPC client, identified by ID, wants which bus
 * event, with an optional argument. The JSON constructor and isValidConnectionCommand read the
 * same four keys with the same defaults, so a command that passes validation yields an object with
 * those same values. Validation checks the IPC ID, the supported version range and the event name.
 * It then applies per-event rules to the argument, which for timer events is a list of
 * '+'-separated integers. toString writes the fields back out under the same keys, plus the
 * received time.
 */
package com.pelrarel.ignition.application.api.model;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.ipcevent.BusEvent;

public class CallbackEvent
{
    /**
     * The minimum and maximum are both 1, so version 1 is the only version accepted.
     */
    private static final int MIN_EVENT_VERSION = 0x0001;
    private static final int MAX_EVENT_VERSION = 0x0001;

    /**
     * -1 means the event is not tied to an IPC client, and isValidConnectionCommand rejects it.
     */
    private int mIPCID = -1;
    private int mEventVersion = MIN_EVENT_VERSION;
    private BusEvent mEventType = BusEvent.Invalid;
    private String mEventName;
    private String mEventArgument;
    /**
     * Set when the object is built, also by the no-argument constructor.
     */
    private DTDateTime mReceivedTime = DTDateTime.now();
    private DTDateTime mTriggeredTime = null;

    public CallbackEvent()
    {
    }

    public CallbackEvent(final String registrationJson)
    {
        // When a key is missing, the version becomes 1, the IPC ID -1, and the event name and
        // argument empty strings.
        int eventVersion     = StringUtils.getParseValue(registrationJson, "version", MIN_EVENT_VERSION);
        int ipcId            = StringUtils.getParseValue(registrationJson, "ipcid", -1);
        String eventName     = StringUtils.getParseValue(registrationJson, "cbevent", "");
        String eventArgument = StringUtils.getParseValue(registrationJson, "cbarg", "");

        mIPCID = ipcId;
        mEventVersion = eventVersion;
        mEventType = BusEvent.convertEventNameToType(eventName);
        mEventName = eventName;
        mEventArgument = eventArgument;
        mReceivedTime = DTDateTime.now();
    }

    public BusEvent getEventType()
    {
        return mEventType;
    }

    public void setEventType(BusEvent eventType)
    {
        mEventType = eventType;
    }

    public String getEventName()
    {
        return mEventName;
    }

    public void setEventName(String eventname)
    {
        this.mEventName = eventname;
    }

    public String getEventArgument()
    {
        return mEventArgument;
    }

    public void setEventArgument(String EventArgument)
    {
        this.mEventArgument = EventArgument;
    }

    public DTDateTime getReceivedTime()
    {
        return mReceivedTime;
    }

    public void setReceivedTime(final DTDateTime receivedTime)
    {
        this.mReceivedTime = receivedTime;
    }

    public DTDateTime getTriggeredTime()
    {
        return mTriggeredTime;
    }

    public void setTriggeredTime(final DTDateTime val)
    {
        this.mTriggeredTime = val;
    }

    public int getIpcId()
    {
        return mIPCID;
    }

    public void setIpcIc(int ipcid)
    {
        mIPCID = ipcid;
    }

    public int getEventVersion()
    {
        return mEventVersion;
    }

    public void setEventVersion(int eventversion)
    {
        mEventVersion = eventversion;
    }

    public static boolean isValidConnectionCommand(final String json)
    {
        int eventVersion = StringUtils.getParseValue(json, "version", MIN_EVENT_VERSION);
        int ipcId = StringUtils.getParseValue(json, "ipcid", -1);
        String arg0 = StringUtils.getParseValue(json, "cbevent", "");
        String arg1 = StringUtils.getParseValue(json, "cbarg", "");

        // Example: version 1, ipcid 3, a cbevent naming DriveTimeLeft and cbarg "30+60" pass. The
        // same command without ipcid fails, because the default -1 is rejected.
        return ipcId != -1
                && eventVersion >= MIN_EVENT_VERSION && eventVersion <= MAX_EVENT_VERSION
                && !StringUtils.isEmpty(arg0)
                && isValidCBArg(BusEvent.convertEventNameToType(arg0), arg1);
    }

    @Override
    public String toString()
    {
        final StringBuilder builder = new StringBuilder();

        StringUtils.appendParameter(builder, "version", mEventVersion);
        StringUtils.appendParameter(builder, "ipcid", mIPCID);
        StringUtils.appendParameter(builder, "cbevent", mEventName);
        StringUtils.appendParameter(builder, "cbarg", mEventArgument);
        StringUtils.appendParameter(builder, "receivedtime", mReceivedTime.toString());

        return builder.toString();
    }

    private static boolean isValidCBArg(final BusEvent event, final String arg)
    {
        // The four remaining-time events allow 0 as a value, while ConsecutiveTimeOff below needs
        // every value to be above 0.
        if (event.equals(BusEvent.DriveTimeLeft) || event.equals(BusEvent.DutyTimeLeft) ||
            event.equals(BusEvent.ShiftTimeLeft) || event.equals(BusEvent.TimeToViolation))
        {
            return isValidArgumentForTimeLeftEvent(arg);
        }

        if (event.equals(BusEvent.ConsecutiveTimeOff))
        {
            return isValidArgumentForConsecutiveTimeLeftEvent(arg);
        }

        // Every other event accepts any argument, including an empty one.
        return true;
    }

    private static boolean isValidArgumentForTimeLeftEvent(final String str)
    {
        boolean out = true;

        final String[] parts = StringUtils.split(str, '+');
        for (String part : parts)
        {
            // -1 is passed to toInt as the fallback, so a part that does not parse counts as
            // negative and "30+abc" fails. The loop stops at the first part that fails.
            out &= StringUtils.toInt(part, -1) >= 0;
            if (!out)
            {
                break;
            }
        }

        return out;
    }

    private static boolean isValidArgumentForConsecutiveTimeLeftEvent(final String str)
    {
        boolean out = true;

        final String[] parts = StringUtils.split(str, '+');
        for (String part : parts)
        {
            // The check is strictly positive, so "0+30" fails here even though it would pass the
            // time-left check.
            out &= StringUtils.toInt(part, -1) > 0;
            if (!out)
            {
                break;
            }
        }

        return out;
    }
}
