/*
 * Gson target for the engine power events response: rsp becomes the status and Events fills a list
 * of IDriverLogEntry. That list can only be read with the adapters added in
 * EnginePowerOnOffEventsFromVehicleResponse.deserializeData.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.annotations.SerializedName;
import com.dorderix.driverlog.contract.IDriverLogEntry;

import java.util.ArrayList;
import java.util.List;

public class EnginePowerOnOffEventsFromVehicleResponseData
{
    private static final String LOG_TAG = "DriverLogResponseData";
    @SerializedName("rsp")
    private short mStatus = 13;
    @SerializedName("Events")
    private List<IDriverLogEntry> mDriverLogEntries = new ArrayList<>();
    //---------------------------------------------------------------------------
    public short getStatus()
    {
        return mStatus;
    }
    public List<IDriverLogEntry> getDriverLogEntries()
    {
        return mDriverLogEntries;
    }
}
