/*
 * Carries the reply to a vehicle ID update and can be passed between Android components as a
 * Parcelable. readBodyContent reads a different body per status: a fleet info string on STATUS_OK,
 * or an organization ID and name when the vehicle belongs to another organization; other statuses
 * read nothing. writeToParcel and the private Parcel constructor copy the status and all six
 * strings in one fixed order. No request body is sent, so bodyToBytes returns null and
 * bodyToString an empty string.
 */
package com.pelrarel.ignition.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.stream.contract.ITransactionStream;

public class UpdateVehicleIdResponse extends HttpResponse implements Parcelable
{
    //==============================================================================================
    // Constants
    //==============================================================================================

    public static final Parcelable.Creator<UpdateVehicleIdResponse> CREATOR =
            new Parcelable.Creator<UpdateVehicleIdResponse>()
            {
                // Android calls this to rebuild an instance from a parcel written by
                // writeToParcel.
                public UpdateVehicleIdResponse createFromParcel(Parcel source)
                {
                    return new UpdateVehicleIdResponse(source);
                }

                public UpdateVehicleIdResponse[] newArray(int size)
                {
                    return new UpdateVehicleIdResponse[size];
                }
            };

    //==============================================================================================
    //Variables
    //==============================================================================================

    private String mRTStr;
    /**
     * mOBCType, mSerialNum and mVehicleId are assigned only by the Parcel constructor, so on a
     * reply read from the stream their getters return null.
     */
    private String mOBCType;
    private String mSerialNum;
    private String mOrgId;
    private String mOrgName;
    private String mVehicleId;

    //==============================================================================================
    // Constructor
    //==============================================================================================

    /**
     * Constructor
     */
    public UpdateVehicleIdResponse()
    {
        // do nothing
    }

    //==============================================================================================
    //Functions implemented by derived classes
    //==============================================================================================
    @Override
    public byte[] bodyToBytes()
    {
        //no request to send
        return null;
    }

    @Override
    public String bodyToString()
    {
        return "";
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
        switch(getResponseStatus())
        {
            case STATUS_OK:
            {
                mRTStr = stream.readString();
                break;
            }
            case STATUS_VEHICLE_BELONG_ANOTHER_ORGANIZATION:
            {
                // The ID is read before the name; swapping these lines would swap the two values.
                mOrgId = stream.readString();
                mOrgName = stream.readString();
                break;
            }
        }
    }

    public String getOBCType()
    {
        return mOBCType;
    }

    public String getSerialNum()
    {
        return mSerialNum;
    }

    public String getOrgName()
    {
        return mOrgName;
    }

    public String getOrgId()
    {
        return mOrgId;
    }


    /**
     * Returns the string read on STATUS_OK, which is null for any other status.
     */
    public String getFleetInfo()
    {
        return mRTStr;
    }

    public String getVehicleId()
    {
        return mVehicleId;
    }

    //==============================================================================================
    // Parcelable Implementation
    //==============================================================================================

    private UpdateVehicleIdResponse(Parcel source)
    {
        // Reads must follow writeToParcel's order exactly, status first; a new field has to be
        // added at the same place in both.
        setResponseStatus(source.readInt());
        mRTStr = source.readString();
        mOBCType = source.readString();
        mSerialNum = source.readString();
        mOrgId = source.readString();
        mOrgName = source.readString();
        mVehicleId = source.readString();
    }

    @Override
    public int describeContents()
    {
        // 0 means the parcel holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(getResponseStatus());
        dest.writeString(mRTStr);
        dest.writeString(mOBCType);
        dest.writeString(mSerialNum);
        dest.writeString(mOrgId);
        dest.writeString(mOrgName);
        dest.writeString(mVehicleId);
    }
}
