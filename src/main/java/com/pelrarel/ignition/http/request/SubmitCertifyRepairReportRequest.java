package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

/**
 * request for Certify Repair
 */
public class SubmitCertifyRepairReportRequest extends HttpRequest {

    /**
     * Type byte values written at index 0: 1 for a vehicle, 2 for a trailer.
     */
    private static final byte TYPE_VEHICLE = 1;
    private static final byte TYPE_TRAILER = 2;
    private static final int RECORD_TYPE = 209;
    private static final int API_VERSION = 1;
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Byte, actualType = Byte.class)
    private byte mType;
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mVehicleTrailerId;
    /**
     * Defects are serialized as strings at index 2, after the type byte and the vehicle or trailer
     * id.
     */
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private List<String> mDefects;

    /**
     * <pre>Constructor</pre>
     *
     * @param isVehicle    true if this hel message is for a vehicle, false if it is for a trailer
     * @param vehicleTrailerId    vehicle/trailer id
     * @param defects           repaired defect ids
     * @param messageId        the message id of this request
     * @param companyId        the company id
     * @param deviceId         the device id
     * @param driverLoginId    the driver login id
     * @param vehicleSid       the vehicle sid
     */
    public SubmitCertifyRepairReportRequest(boolean isVehicle, String vehicleTrailerId, List<String> defects,
                                            String messageId, String companyId, String deviceId, String driverLoginId, long vehicleSid) {
        super(messageId, companyId, deviceId, driverLoginId, vehicleSid,
                RECORD_TYPE, API_VERSION);

        // The boolean is encoded as TYPE_VEHICLE or TYPE_TRAILER before sending.
        this.mType = isVehicle ? TYPE_VEHICLE : TYPE_TRAILER;
        this.mVehicleTrailerId = vehicleTrailerId;
        this.mDefects = defects;
    }

    @Override
    protected byte[] bodyToBytes() {
        ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
        transactionStream.appendClass(this);
        return transactionStream.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream) {
        // readClass restores the fields in index order: type, id, then defects.
        transactionStream.readClass(this);
    }

    @Override
    protected String bodyToString() {
        // Labels and values are appended with no separators, and defect ids run together with none
        // between them.
        StringBuilder builder = new StringBuilder();
        builder.append("mType=").append(this.mType);
        builder.append("mVehicleTrailerId=").append(this.mVehicleTrailerId);
        builder.append("mDefects=");
        if (mDefects != null && !mDefects.isEmpty()) {
            for (String d : mDefects){
                builder.append(d);
            }
        }
        return builder.toString();
    }
}
