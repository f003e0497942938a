/*
 * Carrier record with an identity, a name, US DOT and Canadian registration numbers, a street
 * address split into four parts, two flags and a modification time. Gson maps the fields to the
 * JSON keys in the annotations. getCarrierAddress joins the four address parts through
 * StringUtils.formatAddress. writeObject and readObject replace default Java serialization with a
 * fixed field sequence that both must follow.
 */
package com.pelrarel.ignition.application.hos.entity;

import com.google.gson.annotations.SerializedName;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class Carrier implements Serializable {
    private static final long serialVersionUID = 1093729359625535567L;
    /**
     * The string fields start as empty strings, so an instance whose values were never set reports
     * "" rather than null. The two flags start as false.
     */
    @SerializedName("CarrierIdentity")
    private String mCarrierIdentity = "";
    @SerializedName("CarrierName")
    private String mCarrierName = "";
    @SerializedName("UsDOTNumber")
    private String mUsDOTNumber = "";
    @SerializedName("CanadaRegNumber")
    private String mCanadaRegNumber = "";
    @SerializedName("StreetAddress")
    private String mStreetAddress = "";
    @SerializedName("City")
    private String mCity = "";
    @SerializedName("State")
    private String mState = "";
    @SerializedName("Zip")
    private String mZip = "";
    @SerializedName("IsCurrent")
    private boolean mIsCurrent;
    @SerializedName("IsActive")
    private boolean mIsActive;
    @SerializedName("ModifyDate")
    private DTDateTime mModifyDate;

    /**
     * Built on each call from the current street, city, state and zip values, so it reflects later
     * setter calls; the layout of the result is up to StringUtils.formatAddress.
     */
    public String getCarrierAddress() {
        return StringUtils.formatAddress(mStreetAddress, mCity, mState, mZip);
    }

    public String getCarrierIdentity() {
        return mCarrierIdentity;
    }

    public void setCarrierIdentity(String carrierIdentity) {
        mCarrierIdentity = carrierIdentity;
    }

    public String getCarrierName() {
        return mCarrierName;
    }

    public void setCarrierName(String carrierName) {
        mCarrierName = carrierName;
    }

    public String getUsDOTNumber() {
        return mUsDOTNumber;
    }

    public void setUsDOTNumber(String usDOTNumber) {
        mUsDOTNumber = usDOTNumber;
    }

    public String getCanadaRegNumber() {
        return mCanadaRegNumber;
    }

    public void setCanadaRegNumber(String canadaRegNumber) {
        mCanadaRegNumber = canadaRegNumber;
    }

    public String getStreetAddress() {
        return mStreetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        mStreetAddress = streetAddress;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String city) {
        mCity = city;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getZip() {
        return mZip;
    }

    public void setZip(String zip) {
        mZip = zip;
    }

    public boolean getIsCurrent() {
        return mIsCurrent;
    }

    public void setIsCurrent(boolean isCurrent) {
        mIsCurrent = isCurrent;
    }

    public boolean getIsActive() {
        return mIsActive;
    }

    public void setIsActive(boolean isActive) {
        mIsActive = isActive;
    }

    public DTDateTime getModifyDate() {
        return mModifyDate;
    }

    public void setModifyDate(DTDateTime modifyDate) {
        mModifyDate = modifyDate;
    }

    @Override
    public String toString() {
        // String values are quoted, so an empty field prints as '' and a null one as 'null', which
        // tells the two apart in logs.
        return "Carrier{" +
                "mCarrierIdentity='" + mCarrierIdentity + '\'' +
                ", mCarrierName='" + mCarrierName + '\'' +
                ", mUsDOTNumber='" + mUsDOTNumber + '\'' +
                ", mCanadaRegNumber='" + mCanadaRegNumber + '\'' +
                ", mStreetAddress='" + mStreetAddress + '\'' +
                ", mCity='" + mCity + '\'' +
                ", mState='" + mState + '\'' +
                ", mZip='" + mZip + '\'' +
                ", mIsCurrent=" + mIsCurrent +
                ", mIsActive=" + mIsActive +
                ", mModifyDate=" + mModifyDate +
                '}';
    }

    /**
     * Strings are written with writeUTF, which throws on null, so a null string field is
     * written as an empty string. The fields default to empty strings, but the setters accept
     * null. The field order here is the stream format.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        // writeUTF also throws UTFDataFormatException when a string's modified UTF-8 form exceeds
        // 65535 bytes, so each text field must stay under that size to be serialized.
        oos.writeUTF(StringUtils.notNullStr(mCarrierIdentity));
        oos.writeUTF(StringUtils.notNullStr(mCarrierName));
        oos.writeUTF(StringUtils.notNullStr(mUsDOTNumber));
        oos.writeUTF(StringUtils.notNullStr(mCanadaRegNumber));
        oos.writeUTF(StringUtils.notNullStr(mStreetAddress));
        oos.writeUTF(StringUtils.notNullStr(mCity));
        oos.writeUTF(StringUtils.notNullStr(mState));
        oos.writeUTF(StringUtils.notNullStr(mZip));
        // The two flags and the date follow the eight strings. The date goes through writeObject,
        // so a null date is kept as null and a set one must itself be serializable.
        oos.writeBoolean(mIsCurrent);
        oos.writeBoolean(mIsActive);
        oos.writeObject(mModifyDate);
    }

    /**
     * Reads the fields in exactly the order writeObject wrote them. A null string was written as
     * empty and comes back as "", so a round trip turns null text fields into empty strings, while
     * a null date stays null.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        mCarrierIdentity = ois.readUTF();
        mCarrierName = ois.readUTF();
        mUsDOTNumber = ois.readUTF();
        mCanadaRegNumber = ois.readUTF();
        mStreetAddress = ois.readUTF();
        mCity = ois.readUTF();
        mState = ois.readUTF();
        mZip = ois.readUTF();
        mIsCurrent = ois.readBoolean();
        mIsActive = ois.readBoolean();
        mModifyDate = (DTDateTime) ois.readObject();
    }
}
