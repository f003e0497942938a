package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Record type and API version constants exist, but both constructors take the record type and
 * version from the caller instead.
 */
public class SyncFormAndFormCategoryRequest extends HttpRequest {

    public static final int RECORD_TYPE = 134;
    public static final int API_VERSION = 3;

    /**
     * The sync time is the only body field, at index 0.
     */
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mSyncTime;

    /**
     * Constructor
     *
     * @param messageId  the message id
     * @param companyId  the company id
     * @param deviceId   the device id
     * @param driverId   the driver id
     * @param vehicleSid the vehicle sid
     * @param recordType the record type
     * @param apiVersion the API version
     */
    public SyncFormAndFormCategoryRequest(String messageId, String companyId,
                                          String deviceId, String driverId, long vehicleSid, Integer recordType,
                                          Integer apiVersion, Object startTimestamp) {
        // Record type and API version come from the arguments, not from RECORD_TYPE or
        // API_VERSION.
        super(messageId, companyId, deviceId, driverId, vehicleSid, recordType, apiVersion);

        // The timestamp is typed as Object but cast to DTDateTime, so any other type throws
        // ClassCastException; null is allowed.
        mSyncTime = (DTDateTime) startTimestamp;
    }

    /**
     * Constructor
     *
     * @param messageID      the message id
     * @param companyId      the company id
     * @param deviceID       the device id
     * @param driverLoginID  the driver id
     * @param vehicleID      the vehicle id
     * @param vehicleSID    the vehicle sid
     * @param recordType     the record type
     * @param apiVersion     the API version
     * @param startTimestamp the start date time timestamp
     */
    public SyncFormAndFormCategoryRequest(long messageID, String companyId,
                                          String deviceID, String driverLoginID, String vehicleID, long vehicleSID,
                                          Integer recordType, Integer apiVersion, Object startTimestamp) {
        super(messageID, companyId, deviceID, driverLoginID, vehicleID,
                vehicleSID, recordType, apiVersion);
        mSyncTime = (DTDateTime) startTimestamp;
    }

    public void setSyncTime(DTDateTime syncTime) {
        this.mSyncTime = syncTime;
    }

    public DTDateTime getSyncTime() {
        return mSyncTime;
    }

    @Override
    protected byte[] bodyToBytes() {
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        transactionStream.appendClass(this);
        return transactionStream.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream) {
        transactionStream.readClass(this);
    }

    @Override
    protected String bodyToString() {
        StringBuilder builder = new StringBuilder();
        builder.append("mSyncTime=");
        // A null sync time is rendered as "null" instead of throwing.
        builder.append((this.mSyncTime != null ? this.mSyncTime.toString() : "null"));
        return builder.toString();
    }
}
