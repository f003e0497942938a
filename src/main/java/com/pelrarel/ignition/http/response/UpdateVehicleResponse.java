/*
 * Carries the reply to a vehicle update and can be passed between Android components as a
 * Parcelable. readBodyContent reads one string whose meaning depends on the status: fleet info on
 * STATUS_OK, or the existing vehicle ID on STATUS_TGT_EXIST; other statuses leave both fields
 * null. writeToParcel and the private Parcel constructor copy the status and both strings in the
 * same order. No body is sent, so bodyToBytes returns null.
 */
package com.pelrarel.ignition.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.stream.contract.ITransactionStream;

public class UpdateVehicleResponse extends HttpResponse implements Parcelable
{
    //==============================================================================================
    // Constants
    //==============================================================================================

    public static final Parcelable.Creator<UpdateVehicleResponse> CREATOR =
            new Parcelable.Creator<UpdateVehicleResponse>()
            {
                // Android calls this to rebuild an instance from a parcel written by
                // writeToParcel.
                public UpdateVehicleResponse createFromParcel(Parcel source)
                {
                    return new UpdateVehicleResponse(source);
                }

                public UpdateVehicleResponse[] newArray(int size)
                {
                    return new UpdateVehicleResponse[size];
                }
            };

    //==============================================================================================
    //Variables
    //==============================================================================================

    private String mRTStr;
    private String mVehicleId;

    //==============================================================================================
    // Constructor
    //==============================================================================================

    /**
     * Constructor
     */
    public UpdateVehicleResponse()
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
        // At most one of the two fields is filled per reply, so the getter for the other returns
        // null.
        switch(getResponseStatus())
        {
            case STATUS_OK:
            {
                mRTStr = stream.readString();
                break;
            }
            case STATUS_TGT_EXIST:
            {
                mVehicleId = stream.readString();
                break;
            }
        }
    }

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

    private UpdateVehicleResponse(Parcel source)
    {
        // The order here must match writeToParcel: status, fleet info, vehicle ID.
        setResponseStatus(source.readInt());
        mRTStr = source.readString();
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
        dest.writeString(mVehicleId);
    }
}
