package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;

/**
 * Request for Retrieve Route List
 */
public class RetrieveRoutesRequest extends HttpRequest {

    /** The Record Type */
    public static final int RECORD_TYPE = 204;
    /** The Version of the API */
    public static final int API_VERSION = 4;
    /** the ID of vehicle */
    private String mVehicleId;
    /**
     * Constructor
     * @param driverId         the driver id
     * @param vehicleId        the vehicle id
     * @param messageId        the message id of this request
     * @param companyId        the company id
     * @param deviceId         the device id
     * @param vehicleSid       the vehicle sid
     */
    public RetrieveRoutesRequest(String driverId, String vehicleId, String messageId,
                                 String companyId, String deviceId, long vehicleSid) {
        // Sent at API version 4 of record type 204.
        super(messageId, companyId, deviceId, driverId, vehicleSid, RECORD_TYPE, API_VERSION);

        mVehicleId = vehicleId;
    }

    @Override
    protected byte[] bodyToBytes() {
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        // The body is only the vehicle id string; readBodyContent reads exactly one string back.
        transactionStream.appendString(mVehicleId);
        return transactionStream.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream) {
        mVehicleId = transactionStream.readString();
    }

    @Override
    protected String bodyToString() {
        String bodyStr = "";
        // The leading "| " separates the body from whatever text precedes it in the full request
        // string.
        bodyStr += "| VehicleId=" + mVehicleId;
        return bodyStr;
    }
}
