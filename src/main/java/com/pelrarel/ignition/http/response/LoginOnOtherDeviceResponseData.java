package com.pelrarel.ignition.http.response;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Login on other device response data.
 */
public class LoginOnOtherDeviceResponseData
{
    // ===========================================================
    // Fields
    // ===========================================================

    /**
     *   "Drivers": [String], // Array of driver logins
     */
    @SerializedName("Drivers")
    private final List<String> mDrivers;

    /**
     *   "rsp": Int16, // 0 for success, otherwise a status code
     */
    @SerializedName("rsp")
    private final short mStatus;

    // ===========================================================
    // Constructors
    // ===========================================================

    public LoginOnOtherDeviceResponseData()
    {
        // Default kept when the JSON has no "rsp", so an incomplete reply reads as a parse failure
        // rather than success.
        mStatus = HttpResponse.STATUS_PARSE_EXCEPTION;
        // An empty list keeps the driver list non-null when "Drivers" is absent from the JSON.
        mDrivers = new ArrayList<String>();
    }

    // ===========================================================
    // Getters and Setters
    // ===========================================================

    public short getStatus()
    {
        return mStatus;
    }

    public List<String> getDriverIdList() {
        return mDrivers;
    }

}
