package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.ArrayList;
import java.util.List;

/**
 * request for Retrieve Specified Custom Activities.
 */
public class RetrieveSpecifiedCustomActivitiesRequest extends HttpRequest {

    /** the record type */
    public static final int RECORD_TYPE = 207;
    /** the current API version */
    public static final int API_VERSION = 1;

    /**
     * The annotation marks each list element as a Long at index 0, the only body field.
     */
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Long, actualType = Long.class)
    private List<Long> mCustomActivitySIDs;

    /**
     * Constructor
     * @param driverLoginId        the driver login id
     * @param receiverSIDs     the list of custom activity sid
     * @param messageId        the message id of this request
     * @param companyId        the company id
     * @param deviceId         the device id
     * @param vehicleSid the vehicle sid
     */
    public RetrieveSpecifiedCustomActivitiesRequest(String driverLoginId, List<Long> receiverSIDs,
                                                    String messageId, String companyId, String deviceId, long vehicleSid) {
        super(messageId, companyId, deviceId, driverLoginId, vehicleSid, RECORD_TYPE, API_VERSION);
        this.mCustomActivitySIDs = receiverSIDs;

    }

    @Override
    protected byte[] bodyToBytes() {
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        transactionStream.appendClass(this);
        return transactionStream.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream) {
        // Read values are appended to any existing list instead of replacing it, so a list set by
        // the constructor keeps its entries.
        if (this.mCustomActivitySIDs == null) {
            this.mCustomActivitySIDs = new ArrayList<Long>();
        }
        // A null array leaves the list empty but non-null. Each Long is unboxed into a long, so a
        // null element would throw.
        Long[] receiverArray = transactionStream.readArray(IgnitionSerializeType.Class, long.class);
        if (receiverArray != null) {
            for (long values : receiverArray) {
                this.mCustomActivitySIDs.add(values);
            }
        }
    }

    @Override
    protected String bodyToString() {
        // mCustomActivitySIDs is null when the constructor received null and no body has been
        // read, and toString would then throw.
        return "mCustomActivitySIDs=" + mCustomActivitySIDs.toString();
    }
}
