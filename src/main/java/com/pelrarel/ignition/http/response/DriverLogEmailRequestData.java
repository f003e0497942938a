/*
 * Carries the data for a driver log email request. Gson skips transient fields, so only mEvents
 * reaches JSON, under the key "event"; latitude, longitude, relay serial number, recipient and
 * comment are kept only for callers to read through the getters. The setters store values as
 * given, with no checks.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.dorderix.driverlog.contract.IDriverLogEntry;

import java.util.List;

public class DriverLogEmailRequestData
{
    private static final String LOG_TAG = DriverLogEmailRequestData.class.getSimpleName();

    private transient float mLatitude;
    private transient float mLongitude;
    private transient long  mRelaySerialNumber;
    private transient String mRecipientAddress;
    private transient String mComment;

    @SerializedName("event")
    @Expose
    private List<IDriverLogEntry> mEvents;

    public float getLatitude()
    {
        return mLatitude;
    }

    public float getLongitude()
    {
        return mLongitude;
    }

    public long getRelaySerialNumber()
    {
        return mRelaySerialNumber;
    }

    public String getRecipientAddress()
    {
        return mRecipientAddress;
    }

    public String getComment()
    {
        return mComment;
    }

    public List<IDriverLogEntry> getEvents()
    {
        return mEvents;
    }

    public void setLatitude(float latitude)
    {
        mLatitude = latitude;
    }

    public void setLongitude(float longitude)
    {
        mLongitude = longitude;
    }

    public void setRelaySerialNumber(long relaySerialNumber)
    {
        mRelaySerialNumber = relaySerialNumber;
    }

    public void setRecipientAddress(String recipientAddress)
    {
        mRecipientAddress = recipientAddress;
    }

    public void setComment(String comment)
    {
        mComment = comment;
    }

    public void setEvents(List<IDriverLogEntry> events)
    {
        mEvents = events;
    }
}
