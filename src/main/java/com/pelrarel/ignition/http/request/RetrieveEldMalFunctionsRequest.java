/*
 * Asks for ELD malfunction records for one relay serial number between a start and an end date,
 * under record type 214, version 1. appendClass and readClass build and parse the body from the
 * field annotations, so the annotated fields define the wire layout.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

public class RetrieveEldMalFunctionsRequest extends HttpRequest {

    /** Record Type */
    public static final int RECORD_TYPE = 214;
    /** The Current API Version */
    public static final int API_VERSION = 1;

    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mStartDate;
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mEndDate;
    /**
     * Index 0 puts the serial number ahead of both dates on the wire even though it is declared
     * last, so changing an index changes the byte order.
     */
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Long, actualType = Long.class)
    private long mRelaySerialNumber;

    public RetrieveEldMalFunctionsRequest(DTDateTime startDate, DTDateTime endDate, long mRelaySerialNumber, String messageId, String companyId,
                                          String deviceId, String driverId, long vehicleSid) {
        super(messageId, companyId, deviceId, driverId, vehicleSid, RECORD_TYPE, API_VERSION);
        this.mStartDate = startDate;
        this.mEndDate = endDate;
        // The parameter has the same name as the field, so the this. qualifier is needed or the
        // field stays 0.
        this.mRelaySerialNumber = mRelaySerialNumber;
    }

    @Override
    public byte[] bodyToBytes() {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(this);
        return stream.toByteArray();
    }

    @Override
    public void readBodyContent(ITransactionStream transactionStream) {
        transactionStream.readClass(this);
    }

    @Override
    public String bodyToString() {
        // Labels the relay serial number as mSerialNumber.
        return   "mSerialNumber" + "=" + this.mRelaySerialNumber + "|mStartDate" + "=" + this.mStartDate + "|mEndDate" + "=" + this.mEndDate;
    }
}
