package com.dorderix.hos.ui.hosteditreview.model;

import androidx.annotation.NonNull;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.logview.model.HosGraphData;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

/**
 * Host Edit Review Graph data (contains more data to show than typical graph)
 */
public class HostEditReviewGraphData extends HosGraphData {
    private final String mDriverInfo;
    private final String mVehicleInfo;
    private final boolean mEditsExist;

    /**
     * Constructor
     *
     * @param dateUtc                Date UTC of data
     * @param driverInfo             Driver ID to show on graph
     * @param vehicleInfo            Vehicle ID to show on graph
     * @param hasPrevious            True if graph can move previous a day, false otherwise
     * @param hasNext                True if graph can move next a day, false otherwise
     * @param lastModifiedTimestamp  Date UTC to let user know last time data modified
     * @param remarks                Remarks for graph to show at top of screen
     * @param remarksInfo            Dated Remarks for graph to show at top of screen
     * @param dutyStatusEntryList    Duty Status data to show on graph
     * @param annotationEntryList    Annotation data to show on graph
     * @param editsExist             True if old data but edits exist, false otherwise
     */
    public HostEditReviewGraphData(@NonNull DTDateTime dateUtc, @NonNull String driverInfo, @NonNull String vehicleInfo, boolean hasPrevious, boolean hasNext,
                                   DTDateTime lastModifiedTimestamp, List<String> remarks, List<String> remarksInfo,
                                   @NonNull List<IDriverLogEntry> dutyStatusEntryList, @NonNull List<IDriverLogEntry> annotationEntryList, boolean editsExist) {
        // Date, paging flags, timestamp, remarks and entry lists go to the common graph base; only
        // driver, vehicle and edits flag are added here.
        super(dateUtc, hasPrevious, hasNext, lastModifiedTimestamp, remarks, remarksInfo, dutyStatusEntryList, annotationEntryList);
        mDriverInfo = driverInfo;
        mVehicleInfo = vehicleInfo;
        mEditsExist = editsExist;
    }

    @NonNull
    public String getDriverInfo() {
        return mDriverInfo;
    }

    @NonNull
    public String getVehicleInfo() {
        return mVehicleInfo;
    }

    /**
     * True marks old log data for which edits exist, as passed by the creator.
     */
    public boolean isEditsExist() {
        return mEditsExist;
    }
}
