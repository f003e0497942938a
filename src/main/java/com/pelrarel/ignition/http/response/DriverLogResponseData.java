/*
 * Target type that Gson fills from the driver log JSON reply: the rsp status, log entries,
 * co-drivers, driver history, editors, vehicles used and previous-day certification ranges. Gson
 * runs the no-argument constructor first and then sets only the keys present in the JSON, so
 * defaults survive for any missing key. The getters hand back the stored lists themselves, not
 * copies.
 */
package com.pelrarel.ignition.http.response;

import com.google.gson.annotations.SerializedName;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverHistory;
import com.dorderix.driverlog.contract.assist.IVehicleUsed;
import com.dorderix.xrselddatafile.contract.IUser;
import com.pelrarel.ignition.application.login.model.CertificationDayRangeModel;
import com.pelrarel.ignition.application.login.model.CoDriverModel;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("FieldCanBeLocal")
public class DriverLogResponseData
{
    private static final String LOG_TAG = DriverLogResponseData.class.getSimpleName();
    @SerializedName("Events")
    private final List<IDriverLogEntry> mDriverLogEntries;

    @SerializedName("rsp")
    private final short mStatus;

    @SerializedName("CoDrivers")
    private final List<CoDriverModel> mCoDriverModels;

    @SerializedName("DriverHist")
    private final List<IDriverHistory> mDriverHistoryList;

    @SerializedName("Editors")
    private final List<IUser> mEditors;

    @SerializedName("VehiclesUsed")
    private final List<IVehicleUsed> mVehiclesUsed;

    @SerializedName("CertPrevDays")
    private final List<CertificationDayRangeModel> mCertificationDayModel;

    /**
     * Status starts at 13 and every list starts empty, so a reply lacking, for example, the
     * Editors key still yields an empty editors list rather than null.
     */
    public DriverLogResponseData()
    {
        mStatus = 13;
        mEditors = new ArrayList<>();
        mDriverHistoryList = new ArrayList<>();
        mCoDriverModels = new ArrayList<>();
        mDriverLogEntries = new ArrayList<>();
        mVehiclesUsed = new ArrayList<>();
        mCertificationDayModel = new ArrayList<>();
    }

    /**
     * Returns the rsp value from the JSON, or the constructor default 13 when the reply has no rsp
     * key.
     */
    public short getStatus()
    {
        return mStatus;
    }

    public List<CoDriverModel> getCoDriverModels()
    {
        return mCoDriverModels;
    }

    public List<IUser> getEditors()
    {
        return mEditors;
    }

    public List<IDriverLogEntry> getDriverLogEntries()
    {
        return mDriverLogEntries;
    }

    public List<IDriverHistory> getDriverHistoryList()
    {
        return mDriverHistoryList;
    }

    public List<IVehicleUsed> getVehiclesUsed()
    {
        return mVehiclesUsed;
    }

    public List<CertificationDayRangeModel> getCertificationDayRangeModel()
    {
        return mCertificationDayModel;
    }
}
