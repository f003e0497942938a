/*
 * HTTP response that exposes a status code plus lists of carriers and assigned carriers, filled
 * through the Gson key mappings. Its body hooks leave these fields untouched.
 */
package com.pelrarel.ignition.application.hos.entity;

import com.google.gson.annotations.SerializedName;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.http.response.HttpResponse;

import java.util.ArrayList;
import java.util.List;

public class DriverCarriersResponseData extends HttpResponse {

    /**
     * Stays 13 unless the JSON supplies an "rsp" value.
     */
    @SerializedName("rsp")
    private short mStatus = 13;
    @SerializedName("Carriers")
    private List<Carrier> mCarriers = new ArrayList<>();
    @SerializedName("AssignedCarriers")
    private List<AssignedCarrier> mAssignedCarriers = new ArrayList<>();

    public DriverCarriersResponseData(){
        super();
    }

    @Override
    protected void readBodyContent(ITransactionStream input) {
    }

    @Override
    protected byte[] bodyToBytes() {
        return new byte[0];
    }

    @Override
    protected String bodyToString() {
        return null;
    }

    /**
     * Returns the stored list itself rather than a copy, so changes a caller makes show up in this
     * object.
     */
    public List<Carrier> getCarriers() {
        return mCarriers;
    }
    public List<AssignedCarrier> getAssignedCarriers() {
        return mAssignedCarriers;
    }
    public short getStatus() {
        return mStatus;
    }
}
