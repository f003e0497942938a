/*
 * Decodes and re-encodes a self-registration reply whose body layout depends on the status.
 * STATUS_OK and STATUS_DEVICE_ALREADY_REGISTERED carry five strings: company name and id,
 * organization name and id, and phone number. STATUS_INVALID_DEVICE_ID instead carries company and
 * organization data followed by a Bluetooth address, OS info and a support phone number. Only on
 * STATUS_OK are three trailing booleans read, and they go straight into the shared SettingModule.
 * The serializers mirror the string layouts but not the booleans, and any other status leaves
 * every field at its default.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;

public class SelfRegisterResponse extends HttpResponse
{
    /**
     * These strings start empty, so serializing an undecoded response appends empty strings,
     * whereas mOsInfo and mSupportPhoneNumber start null.
     */
    private String mCompanyName  = "";
    private String mCompanyId  = "";
    private String mOrganizationName  = "";
    private String mBluetoothAddress  = "";
    private String mOrganizationId    = "";
    private String mPhoneNumber       = "";

    // OS version info and support phone number
    private String mOsInfo;
    private String mSupportPhoneNumber;

    public String getCompanyId()
    {
        return mCompanyId;
    }

    public String getCompanyName()
    {
        return mCompanyName;
    }

    public void setCompanyName(String name)
    {
        mCompanyName = name;
    }

    public void setCompanyId(String id)
    {
        mCompanyId = id;
    }

    public String getOrganizationName()
    {
        return mOrganizationName;
    }

    public void setOrganizationName(String name)
    {
        mOrganizationName = name;
    }

    public String getOrganizationId()
    {
        return mOrganizationId;
    }

    public void setOrganizationId(String id)
    {
        mOrganizationId = id;
    }

    public String getPhoneNumber()
    {
        return mPhoneNumber;
    }

    public void setPhoneNumber(String id)
    {
        mPhoneNumber = id;
    }

    public String getBluetoothAddress()
    {
        return mBluetoothAddress;
    }

    public void setBluetoothAddress(String mBluetoothAddress)
    {
        this.mBluetoothAddress = mBluetoothAddress;
    }

    public String getOsInfo()
    {
        return mOsInfo;
    }

    public void setOsInfo(String osInfo)
    {
        this.mOsInfo = osInfo;
    }

    public String getSupportPhoneNumber()
    {
        return mSupportPhoneNumber;
    }

    public void setSupportPhoneNumber(String supportPhoneNumber)
    {
        this.mSupportPhoneNumber = supportPhoneNumber;
    }


    @Override
    protected byte[] bodyToBytes()
    {
        // For any status not listed below, nothing is appended and the buffer's empty contents are
        // returned.
        StreamByteBuffer bytes = new StreamByteBuffer();

        switch (getResponseStatus())
        {
            case STATUS_OK:
            case STATUS_DEVICE_ALREADY_REGISTERED:
                // The write order must match the read order in readBodyContent for these statuses.
                bytes.appendStrings( mCompanyName, mCompanyId, mOrganizationName, mOrganizationId, mPhoneNumber ); 

                break;

            case STATUS_INVALID_DEVICE_ID:
                // The phone number is not part of this layout; the Bluetooth address, OS info and
                // support number follow the organization id instead.
                bytes.appendStrings( mCompanyName, mCompanyId, mOrganizationName, mOrganizationId, mBluetoothAddress, mOsInfo, mSupportPhoneNumber );
                break;
        }

        return bytes.toByteArray();
    }

    @Override
    public String bodyToString()
    {
        StringBuilder ret = new StringBuilder("");

        switch (getResponseStatus())
        {
            case STATUS_OK:
            case STATUS_DEVICE_ALREADY_REGISTERED:
                ret.append("mCompanyName="); ret.append(mCompanyName);
                ret.append("|mCompanyId="); ret.append(mCompanyId);
                ret.append("|mOrganizationName="); ret.append(mOrganizationName);
                ret.append("|mOrganizationId="); ret.append(mOrganizationId);
                ret.append("|mPhoneNumber="); ret.append(mPhoneNumber);

                break;

            case STATUS_INVALID_DEVICE_ID:
                ret.append("mCompanyName="); ret.append(mCompanyName);
                ret.append("|mCompanyId="); ret.append(mCompanyId);
                ret.append("|mOrganizationName="); ret.append(mOrganizationName);
                ret.append("|mOrganizationId="); ret.append(mOrganizationId);
                ret.append("|mBluetoothAddress="); ret.append(mBluetoothAddress);
                ret.append("|mOsInfo="); ret.append(mOsInfo);
                ret.append("|mSupportPhoneNumber="); ret.append(mSupportPhoneNumber);

                break;
        }

        return ret.toString();
    }

    /**
     * True only for STATUS_OK, so a device-already-registered reply gives false even though it
     * carries the same strings.
     */
    public boolean isOk()
    {
        return getResponseStatus() == STATUS_OK;
    }

    @Override
    protected void readBodyContent(ITransactionStream msgBody)
    {
        switch (getResponseStatus())
        {
            case STATUS_OK:
                // The fields are read in the fixed order the body is laid out in, and reordering
                // any read shifts every later field.
                mCompanyName = msgBody.readString();
                mCompanyId = msgBody.readString();
                mOrganizationName = msgBody.readString();
                mOrganizationId = msgBody.readString();
                mPhoneNumber = msgBody.readString();

                // Decoding an OK reply changes the global settings as a side effect, even if the
                // response object is then discarded.
                final SettingModule settingModule = Config.getInstance().getSettingModule();
                // These booleans follow the five strings, in the order devices, driver device,
                // vehicle.
                settingModule.setAllowAddDevices(             msgBody.readBoolean() );
                settingModule.setAllowAddDriverDevice(  msgBody.readBoolean() );
                settingModule.setAllowAddVehicle(               msgBody.readBoolean() );

                break;

            case STATUS_DEVICE_ALREADY_REGISTERED:
                // This reads the same five strings as STATUS_OK, but no permission booleans
                // follow, so the settings are left unchanged.
                mCompanyName = msgBody.readString();
                mCompanyId = msgBody.readString();
                mOrganizationName = msgBody.readString();
                mOrganizationId = msgBody.readString();
                mPhoneNumber = msgBody.readString();

                break;

            case STATUS_INVALID_DEVICE_ID:
                mCompanyName = msgBody.readString();
                mCompanyId = msgBody.readString();
                mOrganizationName = msgBody.readString();
                mOrganizationId = msgBody.readString();
                // The Bluetooth address, OS info and support number take the place of the phone
                // number in this layout.
                mBluetoothAddress = msgBody.readString();
                mOsInfo = msgBody.readString();
                mSupportPhoneNumber = msgBody.readString();

                break;
        }
    }

}
