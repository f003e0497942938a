/*
 * Holds one validation message and whether it is in violation, and carries both through an Android
 * Parcel. The violation flag is stored as an int, 1 or 0, so it can be written with writeInt and
 * read back with readInt. writeToParcel and the private Parcel constructor must keep the same
 * field order (text, then flag), or the values read back will be wrong.
 */
package com.dorderix.hos.contract.logDaysHosValidation;

import android.os.Parcel;
import android.os.Parcelable;

public class ValidationCheckInfo implements Parcelable{
    private final String mValidationText;
    /**
     * Stays 0, meaning not in violation, when the single-argument constructor is used.
     */
    private int mIsInViolation;

    public ValidationCheckInfo(String text){
        mValidationText = text;
    }
    /**
     * The full text to display
     * @param text the text to display
     * @param isInViolation if the text is in violation
     */
    public ValidationCheckInfo(String text, boolean isInViolation){
        mValidationText = text;
        mIsInViolation = isInViolation ? 1 : 0;
    }

    public String getValidationText()
    {
        return mValidationText;
    }

    public boolean isInViolation()
    {
        return mIsInViolation == 1;
    }



    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mValidationText);
        out.writeInt(mIsInViolation);
    }

    public static final Parcelable.Creator<ValidationCheckInfo> CREATOR
            = new Parcelable.Creator<ValidationCheckInfo>() {
        public ValidationCheckInfo createFromParcel(Parcel in) {
            return new ValidationCheckInfo(in);
        }

        public ValidationCheckInfo[] newArray(int size) {
            return new ValidationCheckInfo[size];
        }
    };

    private ValidationCheckInfo(Parcel in) {
        mValidationText = in.readString();
        mIsInViolation = in.readInt();
    }

}
