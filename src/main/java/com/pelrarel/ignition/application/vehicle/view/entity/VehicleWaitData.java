package com.pelrarel.ignition.application.vehicle.view.entity;

/**
 * Title and message of the wait screen that replaces a vehicle screen while it waits (for a
 * connection, a version check or a relay upload). An empty title shows no wait screen.
 */
public class VehicleWaitData {
    private String mTitle;
    private String mMessage;

    public String getTitle()
    {
        return mTitle;
    }

    public void setTitle(final String title)
    {
        mTitle = title;
    }

    public String getMessage()
    {
        return mMessage;
    }

    public void setMessage(final String message)
    {
        mMessage = message;
    }
}
