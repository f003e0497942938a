/*
 * Holds one result as an immutable value: a success flag, an integer status and five strings. The
 * constructor sets every field once, and the getters return them unchanged.
 */
package com.pelrarel.ignition.application.setting.worker.entity;

public class VehicleResultData {
    private final boolean mSuccess;
    private final int mStatus;
    private final String mVehicleInformation;
    private final String mObcType;
    private final String mSerialNumber;
    private final String mTgtNumber;
    private final String mVehicleId;

    /**
     * Stores each argument as given, with no checks. Any string may be null and the status may be
     * any int, so code reading the getters must handle nulls.
     */
    public VehicleResultData(boolean success, 
                            int status, 
                            String vehicleInformation,
                            String obcType,
                            String serialNumber,
                            String tgtNumber,
                            String vehicleId) 
    {
        this.mSuccess = success;
        this.mStatus = status;
        this.mVehicleInformation = vehicleInformation;
        this.mObcType = obcType;
        this.mSerialNumber = serialNumber;
        this.mTgtNumber = tgtNumber;
        this.mVehicleId = vehicleId;
    }
    
    /**
     * Success and status are stored separately, and nothing here ties a particular status value to
     * success being true or false.
     */
    public boolean isSuccess() {
        return mSuccess;
    }
    
    public int getStatus() {
        return mStatus;
    }

    public String getVehicleInformation() {
        return mVehicleInformation;
    }

    public String getObcType() {
        return mObcType;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public String getTgtNumber() {
        return mTgtNumber;
    }

    public String getVehicleId() {
        return mVehicleId;
    }

}
