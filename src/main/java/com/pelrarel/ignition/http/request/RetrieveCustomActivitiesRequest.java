package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;

/**
 * request for Retrieve Custom Activities
 */
public class RetrieveCustomActivitiesRequest extends HttpRequest {

    /** the record type */
    public static final int RECORD_TYPE = 206;
    /** the current API version */
    public static final int API_VERSION = 1;
    /**
     * Constructor
     * @param messageId        the message id of this request
     * @param companyId        the company id
     * @param deviceId         the device id
     * @param driverId         the driver id
     * @param vehicleSid the vehicle sid
     */
    public RetrieveCustomActivitiesRequest(String messageId, String companyId, String deviceId,
                                           String driverId, long vehicleSid) {
        // This request has no body fields of its own; only the header identifies it.
        super(messageId, companyId, deviceId, driverId, vehicleSid, RECORD_TYPE, API_VERSION);
    }

    @Override
    protected byte[] bodyToBytes() {
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        // With no annotated fields, appendClass has nothing to write, so the body is expected to
        // be empty.
        transactionStream.appendClass(this);
        return transactionStream.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream) {
        transactionStream.readClass(this);
    }

    @Override
    protected String bodyToString() {
        // Returns null rather than an empty string, so callers building log text see "null".
        return null;
    }
}
