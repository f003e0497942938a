/*
 * Pairs a carrier identity string with a start date. Gson maps the fields to the JSON keys in the
 * annotations, and writeObject/readObject define the Java serialization form.
 */
package com.pelrarel.ignition.application.hos.entity;

import com.google.gson.annotations.SerializedName;
import com.dorderix.utility.datetime.DTDateTime;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class AssignedCarrier implements Serializable {
    private static final long serialVersionUID = 123456789L;
    @SerializedName("CarrierIdentity")
    private String mCarrierIdentity = "";
    @SerializedName("StartDate")
    private DTDateTime mStartDate;

    public String getCarrierIdentity() {
        return mCarrierIdentity;
    }

    public void setCarrierIdentity(String carrierIdentity) {
        mCarrierIdentity = carrierIdentity;
    }

    public DTDateTime getStartDate() {
        return mStartDate;
    }

    public void setStartDate(DTDateTime startDate) {
        mStartDate = startDate;
    }

    @Override
    public String toString() {
        String retVal = "{";
        retVal += "mCarrierIdentity=" + mCarrierIdentity + ", ";
        retVal += "mStartDate=" + mStartDate + "}";
        return retVal;
    }

    /**
     * Writes the identity and then the date as objects, so null values are stored as null
     * references. readObject must read them back in this same order and cast them, or the stream
     * will not line up.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        oos.writeObject(mCarrierIdentity);
        oos.writeObject(mStartDate);
    }

    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        mCarrierIdentity = (String) ois.readObject();
        mStartDate = (DTDateTime) ois.readObject();
    }
}
