/*
 * Wraps the StatusCode integer of a response body; it reads 0 when that key is absent.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class StatusData
{
    @SerializedName("StatusCode")
    private int mStatusCode;

    public int getStatusCode()
    {
        return mStatusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.mStatusCode = statusCode;
    }
}
