package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

/**
 * Driver name inside the performance monitoring summary response; a missing key stays null.
 */
public class WorkerNameData
{
    @SerializedName("First")
    private String mFirst;

    @SerializedName("Middle")
    private String mMiddle;

    @SerializedName("Last")
    private String mLast;

    public String getFirst()
    {
        return mFirst;
    }

    public void setFirst(String first)
    {
        this.mFirst = first;
    }

    public String getMiddle()
    {
        return mMiddle;
    }

    public void setMiddle(String middle)
    {
        this.mMiddle = middle;
    }

    public String getLast()
    {
        return mLast;
    }

    public void setLast(String last)
    {
        this.mLast = last;
    }
}
