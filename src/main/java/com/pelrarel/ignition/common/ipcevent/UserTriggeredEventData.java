package com.pelrarel.ignition.common.ipcevent;

/**
 * IPC event describing a user-triggered video request; every field is a plain value with no
 * validation, so callers own consistency such as start time not exceeding end time.
 */
public class UserTriggeredEventData extends VideoEventData {

    /**
     * Changing this value makes previously serialized instances fail to deserialize.
     */
    private static final long serialVersionUID = -1326216020856282181L;
    public static final String EventName = "UserTriggeredEventData";
    public static final int EVENT_TYPE_ID = 20;

    private long mRequestId; 
    private long mRequestStartTime;
    private long mRequestEndTime;
    private String mCameraSsid;
    private int mRequestType;
    /**
     * Only written through setCompanyId; the only read is in toString.
     */
    private String mCompanyId;
    private String mVehicleId;
    
    /**
     * 
     * @param eventName the name of this event
     * @param eventVersion the version of this event
     */
    public UserTriggeredEventData(String eventName, int eventVersion) {
        super(eventName, eventVersion);
    }
    
    public UserTriggeredEventData() {
        // Uses the video default version 2, not the version 1 used by the vehicle events in this
        // package.
        this(EventName, VideoEventData.DefaultEventVersion);
    }

    /**
     * @return the cameraSsid
     */
    public String getCameraSsid() {

        return mCameraSsid;
    }

    /**
     * @param cameraSsid the cameraSsid to set
     */
    public void setCameraSsid(String cameraSsid) {

        mCameraSsid = cameraSsid;
    }

    /**
     * @return the requestType
     */
    public int getRequestType() {

        return mRequestType;
    }

    /**
     * @param requestType the requestType to set
     */
    public void setRequestType(int requestType) {

        mRequestType = requestType;
    }

    /**
     * @param companyId the companyId to set
     */
    public void setCompanyId(String companyId) {

        mCompanyId = companyId;
    }

    /**
     * @return the vehicleId
     */
    public String getVehicleId() {

        return mVehicleId;
    }

    /**
     * @param vehicleId the vehicleId to set
     */
    public void setVehicleId(String vehicleId) {

        mVehicleId = vehicleId;
    }

    /**
     * @return the requestStartTime
     */
    public long getRequestStartTime() {

        return mRequestStartTime;
    }

    /**
     * @param requestStartTime the requestStartTime to set
     */
    public void setRequestStartTime(long requestStartTime) {

        mRequestStartTime = requestStartTime;
    }

    /**
     * @return the requestEndTime
     */
    public long getRequestEndTime() {

        return mRequestEndTime;
    }

    /**
     * @param requestEndTime the requestEndTime to set
     */
    public void setRequestEndTime(long requestEndTime) {

        mRequestEndTime = requestEndTime;
    }
    
    /**
     * @return the requestId
     */
    public long getRequestId() {
        return mRequestId;
    }

    /**
     * @param requestId the requestId to set
     */
    public void setRequestId(long requestId) {
        this.mRequestId = requestId;
    }

    /**
     * Every field is printed as stored, so unset strings appear as "null" and unset numbers as 0.
     */
    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        builder.append("UserTrigger[");
        builder.append("requestID=").append(mRequestId);
        builder.append(", requestStartTime=").append(mRequestStartTime);
        builder.append(", requestEndTime=").append(mRequestEndTime);
        builder.append(", cameraSSID=").append(mCameraSsid);
        builder.append(", requestType=").append(mRequestType);
        builder.append(", companyID=").append(mCompanyId);
        builder.append(", vehicleID=").append(mVehicleId);
        builder.append("]");
        return builder.toString();
    }
}
