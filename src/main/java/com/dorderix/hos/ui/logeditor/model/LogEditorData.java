/*
 * Bundles the data for the log editor screen: everything the HOS graph needs, passed up to
 * HosGraphData, plus driver and vehicle description text and a flag telling whether edits exist.
 * Values are set once in the constructor and only read through the getters.
 */
package com.dorderix.hos.ui.logeditor.model;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public class LogEditorData extends HosGraphData {

    private final String mDriverInfo;
    private final String mVehicleInfo;
    private final boolean mEditsExist;

    public LogEditorData(DTDateTime logDateTime, String driverInfo, String vehicleInfo, boolean isUnidentifiedDriving, boolean isLubricator, DTDateTime selectedLogDateTime, List<String> lineHeader, List<String> hosRules, List<IDriverLogEntry> driverLogEntries, List<IDriverLogEntry> unidentifiedEntries, boolean editsExist) {
        // The superclass takes every argument except driverInfo, vehicleInfo and editsExist, in
        // the same order they arrive here.
        super(logDateTime, isUnidentifiedDriving, isLubricator, selectedLogDateTime, lineHeader, hosRules, driverLogEntries, unidentifiedEntries);
        mDriverInfo = driverInfo;
        mVehicleInfo = vehicleInfo;
        mEditsExist = editsExist;
    }

    public String getDriverInfo() {
        return mDriverInfo;
    }

    public String getVehicleInfo () {
        return mVehicleInfo;
    }

    public boolean isEditsExist() {
        return mEditsExist;
    }
}
