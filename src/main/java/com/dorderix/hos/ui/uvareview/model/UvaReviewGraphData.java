/*
 * Extends HosGraphData with driver and vehicle info strings, set once at construction and read
 * through getters.
 */
package com.dorderix.hos.ui.uvareview.model;

import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

public class UvaReviewGraphData extends HosGraphData
{
    private final String mDriverInfo;
    private final String mVehicleInfo;

    public UvaReviewGraphData(DTDateTime date, String driverInfo, String vehicleInfo, List<String> graphData)
    {
        // Only the date and graph lines come from the caller; the other base arguments are fixed,
        // and each instance gets three fresh empty lists.
        super(date, false, true, null, graphData, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        mDriverInfo = driverInfo;
        mVehicleInfo = vehicleInfo;
    }

    public String getDriverInfo()
    {
        return mDriverInfo;
    }

    public String getVehicleInfo()
    {
        return mVehicleInfo;
    }

}
