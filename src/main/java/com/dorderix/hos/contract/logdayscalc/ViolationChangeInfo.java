/*
 * Describes one violation change: its date-time, its text, and whether it is an addition or a
 * removal. All three are packed into an Android Parcel for transfer. The date-time travels as the
 * long from getTime() and is rebuilt with the DTDateTime long constructor, and the boolean travels
 * as a single byte.
 */
package com.dorderix.hos.contract.logdayscalc;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.utility.datetime.DTDateTime;

public class ViolationChangeInfo implements Parcelable
{
    private DTDateTime mViolationDateTime;
    private String mViolationText;
    private boolean mAdd;

    public ViolationChangeInfo(DTDateTime violationDateTime, String violationText, boolean add)
    {
        mViolationDateTime = violationDateTime;
        mViolationText = violationText;
        mAdd = add;
    }

    public DTDateTime getViolationDateTime()
    {
        return mViolationDateTime;
    }

    public String getViolationText()
    {
        return mViolationText;
    }

    public boolean isAdd()
    {
        return mAdd;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Throws NullPointerException if the constructor was given a null date-time, because
        // getTime() is called on it here.
        out.writeLong(mViolationDateTime.getTime());
        out.writeString(mViolationText);
        out.writeByte((byte) (mAdd ? 1 : 0));
    }

    public static final Parcelable.Creator<ViolationChangeInfo> CREATOR = new Parcelable.Creator<ViolationChangeInfo>() {
        public ViolationChangeInfo createFromParcel(Parcel in) {
            return new ViolationChangeInfo(in);
        }

        public ViolationChangeInfo[] newArray(int size) {
            return new ViolationChangeInfo[size];
        }
    };

    private ViolationChangeInfo(Parcel in) {
        mViolationDateTime = new DTDateTime(in.readLong());
        mViolationText = in.readString();
        // Any nonzero byte reads back as true, which matches the 1 or 0 written by writeToParcel.
        mAdd = in.readByte() != 0;
    }
}
