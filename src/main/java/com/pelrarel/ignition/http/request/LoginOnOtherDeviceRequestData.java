/*
 * Holds a mobile id and driver ids for Gson to turn into the JSON body of
 * LoginOnOtherDeviceRequest, under the keys driverIDs and mobileID.
 */
package com.pelrarel.ignition.http.request;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class LoginOnOtherDeviceRequestData
{
    @SerializedName("driverIDs")
    @Expose
    private List<String> mDriverIDs;

    @SerializedName("mobileID")
    @Expose
    private String mMobileID;

    /**
     * Keeps the given list itself, so later changes to that list show through getDriverIDs.
     */
    public LoginOnOtherDeviceRequestData(String mobileID, List<String> driverIDs)
    {
        mMobileID = mobileID;
        mDriverIDs = driverIDs;
    }

    /**
     * Gives an empty id and an empty list rather than nulls.
     */
    public LoginOnOtherDeviceRequestData()
    {
        mMobileID = "";
        mDriverIDs = new ArrayList<String>();
    }

    public String getMobileID()
    {
        return mMobileID;
    }

    public void setMobileID(String mobileID)
    {
        mMobileID = mobileID;
    }


    public List<String> getDriverIDs()
    {
        return mDriverIDs;
    }

    public void setDriverIDs(List<String> driverIDs)
    {
        mDriverIDs = driverIDs;
    }
}
