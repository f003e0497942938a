/*
 * Carries the reply to a vehicle validation request and can be passed between Android components
 * as a Parcelable. Only STATUS_VEHICLE_EXISTED_WITH_RT carries a body: three strings read in order
 * as OBC type, serial number and TGT number. bodyToBytes and bodyToString also act only for that
 * status. writeToParcel and the private Parcel constructor copy the status and the three strings
 * in one fixed order. getOBCTypeName turns an OBC type string into a display name from app
 * resources.
 */
package com.pelrarel.ignition.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.xrsmainlibs.R;

public class ValidateVehicleResponse extends HttpResponse implements Parcelable
{
    //==============================================================================================
    // Constants
    //==============================================================================================

    public static final Parcelable.Creator<ValidateVehicleResponse> CREATOR =
            new Parcelable.Creator<ValidateVehicleResponse>()
            {
                public ValidateVehicleResponse createFromParcel(Parcel source)
                {
                    return new ValidateVehicleResponse(source);
                }

                public ValidateVehicleResponse[] newArray(int size)
                {
                    return new ValidateVehicleResponse[size];
                }
            };

    //==============================================================================================
    //Variables
    //==============================================================================================

    private String mOBCType;
    private String mSerialNum;
    private String mTGTNum;

    //==============================================================================================
    // Constructor
    //==============================================================================================

    /**
     * Constructor
     */
    public ValidateVehicleResponse()
    {
        // Fields start as empty strings, so the getters return "" rather than null until a body is
        // read.
        mOBCType = "";
        mSerialNum = "";
        mTGTNum = "";
    }

    //==============================================================================================
    //Getter/Setter
    //==============================================================================================

    public String getOBCType()
    {
        return mOBCType;
    }

    public String getSerialNum()
    {
        return mSerialNum;
    }

    public String getTGTNum()
    {
        return mTGTNum;
    }

    public static String getOBCTypeName(String obcType)
    {
        // The match is exact and case-sensitive; only "RouteTracker" maps to the localized relay
        // name, and every other type yields an empty string.
        if(obcType.equals("RouteTracker"))
        {
            return IgnitionApp.getContext().getString(R.string.obc_type_xrs_relay);
        }
        else
        {
            return "";
        }
    }

    /**
     * Lets the serial number be changed after reading; the new value is what bodyToBytes and
     * writeToParcel then write.
     */
    public void setSerialNum(String serialNum)
    {
        mSerialNum = serialNum;
    }


    //==============================================================================================
    //Functions implemented by derived classes
    //==============================================================================================

    @Override
    public byte[] bodyToBytes()
    {
        byte[] result = null;
        if(getResponseStatus() == STATUS_VEHICLE_EXISTED_WITH_RT)
        {
            // Writes the OBC type, then the serial number, through a new StreamByteBuffer; other
            // statuses give a null body.
            result = (new StreamByteBuffer()).appendStrings(mOBCType, mSerialNum).toByteArray();
        }
        return result;
    }

    @Override
    public String bodyToString()
    {
        StringBuilder sb = new StringBuilder();
        // For OBC type A, serial B and TGT C this gives mOBCType=A|mSerialNum=B|TGTNum=C; other
        // statuses give an empty string.
        if(getResponseStatus() == STATUS_VEHICLE_EXISTED_WITH_RT)
        {
            sb.append("mOBCType=");
            sb.append(mOBCType);
            sb.append("|mSerialNum=");
            sb.append(mSerialNum);
            sb.append("|TGTNum=");
            sb.append(mTGTNum);
        }
        return sb.toString();
    }

    @Override
    protected void readBodyContent(ITransactionStream stream)
    {
        if(getResponseStatus() == STATUS_VEHICLE_EXISTED_WITH_RT)
        {
            // The read order is fixed by the body: OBC type, serial number, TGT number.
            mOBCType = stream.readString();
            mSerialNum = stream.readString();
            mTGTNum = stream.readString();
        }
    }

    //==============================================================================================
    // Parcelable Implementation
    //==============================================================================================

    private ValidateVehicleResponse(Parcel source)
    {
        // Must read in the order writeToParcel writes: status, OBC type, serial number, TGT
        // number.
        setResponseStatus(source.readInt());
        mOBCType = source.readString();
        mSerialNum = source.readString();
        mTGTNum = source.readString();
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(getResponseStatus());
        dest.writeString(mOBCType);
        dest.writeString(mSerialNum);
        dest.writeString(mTGTNum);
    }
}
