package com.dorderix.busevents.contract.application;

import androidx.annotation.NonNull;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Callback event for ELD login or logout; only a logged-in boolean is exposed in its data string.
 */
public class EldLoginStateChanged implements ICallbackEventData {
    public static final String EVENT_NAME = "eldloginstatechanged";

    private static final int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_ELD_LOGGED_IN = "eldloggedin";

    private final int mEventCode;
    private final DTDateTime mTimeStampUtc;
    private final long mSerialNumber;

    /**
     * Constructor for event without a serial number
     * @param eventCode
     *          ELD login event code
     * @param timeStampUtc
     *          Timestamp when the login or logout occurred
     */
    public EldLoginStateChanged(int eventCode, @NonNull DTDateTime timeStampUtc)
    {
        // Zero stands for "no serial number supplied".
        this(eventCode, timeStampUtc, 0);
    }

    /**
     * Base constructor for event
     * @param eventCode
     *          ELD login event code
     * @param timeStampUtc
     *          Timestamp when the login or logout occurred
     * @param serialNumber
     *          Serial number of the ELD device
     */
    public EldLoginStateChanged(int eventCode, @NonNull DTDateTime timeStampUtc, long serialNumber)
    {
        mEventCode = eventCode;
        mTimeStampUtc = timeStampUtc;
        mSerialNumber = serialNumber;
    }

    /**
     * Get event code
     * @return  ELD login event code
     */
    public int getEventCode()
    {
        return mEventCode;
    }

    /**
     * Get timestamp the login or logout occurred
     * @return  Timestamp the login or logout occurred
     */
    public DTDateTime getTimeStampUtc()
    {
        return mTimeStampUtc;
    }

    /**
     * Get ELD serial number
     * @return  Serial number of the ELD device
     */
    public long getSerialNumber()
    {
        return mSerialNumber;
    }

    @Override
    public String getEventName()
    {
        return EVENT_NAME;
    }

    @Override
    public String getDataString()
    {
        StringBuilder sb = new StringBuilder();

        // Event code 1 is treated as logged in; every other code, including logout codes, gives
        // false.
        StringUtils.appendParameter(sb, KEY_ELD_LOGGED_IN, getEventCode() == 1);

        return sb.toString();
    }

    @Override
    public int getEventVersion()
    {
        return CURRENT_EVENT_VERSION;
    }
}
