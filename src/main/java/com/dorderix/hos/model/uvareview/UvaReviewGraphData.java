/*
 * Adds driver and vehicle description strings to the base HOS graph data. The factory creates it
 * from a converted start time and then builds Daily entries bound to it.
 */
package com.dorderix.hos.model.uvareview;

import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewGraphData;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.ArrayList;
import java.util.List;

public class UvaReviewGraphData extends HosGraphData implements IUvaReviewGraphData {
    private final String mDriverInfo;
    private final String mVehicleInfo;

    public UvaReviewGraphData(DTDateTime localStartTime, String driverInfo, String vehicleInfo, List<String> events) {
        // Three fresh ArrayLists fill the trailing list arguments, so no two instances share those
        // lists.
        super(localStartTime, false, true,  null, events, new ArrayList<>(), new ArrayList<>(), new ArrayList<>());

        mDriverInfo = driverInfo;
        mVehicleInfo = vehicleInfo;
    }

    @Override
    public String getDriverInfo() {
        return mDriverInfo;
    }

    @Override
    public String getVehicleInfo() {
        return mVehicleInfo;
    }
}
