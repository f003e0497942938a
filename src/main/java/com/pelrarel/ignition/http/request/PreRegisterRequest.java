/*
 * Carries a company id and device setup pin as the body of a service-type 102, version 1 request.
 * bodyToBytes writes the two strings and readBodyContent reads them back in the same order, so the
 * two methods must change together.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;

public class PreRegisterRequest extends HttpRequest {
    public static final int SERVICE_TYPE = 102;
    public static final int API_VERSION = 1;

    private String mCompanyId;
    private String mDeviceSetupPin;

    public PreRegisterRequest(long messageID, String companyId, String deviceID, String driverLoginID, String vehicleID, long vehicleSID,
                              String deviceSetupPin) {
        super(messageID, companyId, deviceID, driverLoginID, vehicleID, vehicleSID, SERVICE_TYPE, API_VERSION);

        // Kept apart from the header values given to super, so setCompanyId changes only what
        // bodyToBytes writes.
        mCompanyId = companyId;
        mDeviceSetupPin = deviceSetupPin;
    }

    public PreRegisterRequest(byte[] requestBytes) {
        super(requestBytes);
    }

    @Override
    public byte[] bodyToBytes() {
        StreamByteBuffer streamBuffer = new StreamByteBuffer();
        streamBuffer.appendStrings(mCompanyId, mDeviceSetupPin);
        return streamBuffer.toByteArray();
    }

    @Override
    public String bodyToString() {
        return "mCompanyId=" + mCompanyId + "|mDeviceSetupPin=" + mDeviceSetupPin;
    }

    public void setCompanyId(String companyId) {
        this.mCompanyId = companyId;
    }

    @Override
    public void readBodyContent(ITransactionStream transactionStream)
    {
        // Company id first, then setup pin, matching the appendStrings order.
        mCompanyId = transactionStream.readString();
        mDeviceSetupPin = transactionStream.readString();
    }
}
