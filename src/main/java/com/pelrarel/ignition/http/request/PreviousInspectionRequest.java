package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;

/**
 * request for Retrieve Previous Inspection Record
 */
public class PreviousInspectionRequest extends HttpRequest {
    /**
     * Record type and version are passed to the base header; both are private, so only this class
     * builds this request.
     */
    private static final int RECORD_TYPE = 142;
    private static final int API_VERSION = 1;

    private String mAssetType;
    private String mAssetName;

    /**
     * <pre>Constructor</pre>
     * @param assetType the asset type
     * @param assetName the asset name
     * @param messageId the message id of this request
     * @param companyId the company id
     * @param deviceId the device id
     * @param driverLoginId the driver login id
     * @param vehicleSid the vehicle sid
     */
    public PreviousInspectionRequest(String assetType, String assetName,
                               String messageId, String companyId, String deviceId, String driverLoginId, long vehicleSid)
    {
        // The asset fields are not part of the header; they travel only in the body.
        super(messageId, companyId, deviceId, driverLoginId, vehicleSid, RECORD_TYPE, API_VERSION);

        mAssetType = assetType;
        mAssetName = assetName;
    }

    @Override
    protected byte[] bodyToBytes() {
        StreamByteBuffer streamBuffer = new StreamByteBuffer();
        // Asset type precedes asset name; readBodyContent depends on this order.
        streamBuffer.appendStrings(mAssetType, mAssetName);
        return streamBuffer.toByteArray();
    }

    @Override
    protected void readBodyContent(ITransactionStream transactionStream)
    {
        // Same order as bodyToBytes, asset type then asset name.
        mAssetType = transactionStream.readString();
        mAssetName = transactionStream.readString();
    }

    @Override
    protected String bodyToString() {
        return "mAssetType=" + mAssetType + "|mAssetName=" + mAssetName;
    }
}
