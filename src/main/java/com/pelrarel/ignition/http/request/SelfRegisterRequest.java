/*
 * Builds the body of a record type 103, version 1 self-registration request: company id, setup
 * pin, platform, device model, carrier, app version and OS info. bodyToBytes writes these fields
 * in a fixed order and at fixed widths, and readBodyContent reads them back in exactly that order,
 * so a change to one must be mirrored in the other.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;

public class SelfRegisterRequest extends HttpRequest {
    public static final int RECORD_TYPE = 103;
    private String mCompanyId;
    private String mDeviceSetupPin;
    private int mPlatformId;
    private int mDeviceModelType;
    private int mCarrierId;
    private String mAppVersion;
    private String mOsInfo;

    public SelfRegisterRequest(long messageID, String companyId, String deviceID, String driverLoginID, String vehicleID, long vehicleSID,
                               String deviceSetupPin, int platformId, int deviceModelType, int carrierId, String appVersion, String osInfo) {
        // Takes a numeric message id and a vehicle id. The other constructor takes a string
        // message id and no vehicle id, and both fix the API version at 1.
        super(messageID, companyId, deviceID, driverLoginID, vehicleID, vehicleSID, RECORD_TYPE, 1);
        mCompanyId = companyId;
        mDeviceSetupPin = deviceSetupPin;
        mPlatformId = platformId;
        mDeviceModelType = deviceModelType;
        mCarrierId = carrierId;
        mAppVersion = appVersion;
        mOsInfo = osInfo;
    }

    public SelfRegisterRequest(String messageID, String companyId, String deviceID, String driverLoginID, long vehicleSID,
                               String deviceSetupPin, int platformId, int deviceModelType, int carrierId, String appVersion, String osInfo) {
        super(messageID, companyId, deviceID, driverLoginID, vehicleSID, RECORD_TYPE, 1);
        mCompanyId = companyId;
        mDeviceSetupPin = deviceSetupPin;
        mPlatformId = platformId;
        mDeviceModelType = deviceModelType;
        mCarrierId = carrierId;
        mAppVersion = appVersion;
        mOsInfo = osInfo;
    }

    public SelfRegisterRequest(byte[] requestBytes) {
        super(requestBytes);
    }

    @Override
    public byte[] bodyToBytes() {
        StreamByteBuffer streamBuffer = new StreamByteBuffer();
        // Platform id goes out as one byte and model type and carrier id as shorts, so values must
        // fit those widths to round-trip. For example, platform 3 takes one byte and model type
        // 500 takes two.
        streamBuffer.appendStrings(mCompanyId, mDeviceSetupPin)
                .appendByte(mPlatformId)
                .appendShort(mDeviceModelType)
                .appendShort(mCarrierId)
                .appendStrings(mAppVersion, mOsInfo);
        return streamBuffer.toByteArray();
    }

    @Override
    public String bodyToString() {
        return "mCompanyId=" + mCompanyId + "|mDeviceSetupPin=" + mDeviceSetupPin
                + "|mPlatformId=" + mPlatformId + "|mDeviceModelType=" + mDeviceModelType
                + "|mCarrierId=" + mCarrierId + "|mAppVersion=" + mAppVersion
                + "|mOsInfo=" + mOsInfo;
    }

    /**
     * Changes only the company id written in the body, not the values handed to super.
     */
    public void setCompanyId(String companyId) {
        this.mCompanyId = companyId;
    }

    @Override
    public void readBodyContent(ITransactionStream transactionStream) {
        mCompanyId = transactionStream.readString();
        mDeviceSetupPin = transactionStream.readString();
        // Read widths mirror the write widths: a byte, then two shorts.
        mPlatformId = transactionStream.readByte();
        mDeviceModelType = transactionStream.readShort();
        mCarrierId = transactionStream.readShort();
        mAppVersion = transactionStream.readString();
        mOsInfo = transactionStream.readString();
    }
}
