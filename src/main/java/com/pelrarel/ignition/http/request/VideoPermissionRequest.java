/*
 * Builds record type 140 with API version 1, whose body is only the vehicle id. send passes the
 * request to the parent only when it is given a VideoPermissionResponse. Reading a body back
 * leaves the vehicle id untouched.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.VideoPermissionResponse;

public class VideoPermissionRequest extends HttpRequest {

    private static final int RECORD_TYPE = 140;

    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mVehicleID;

    public VideoPermissionRequest(String vehicleID, String address, String authenticationKey, String authenticationData, String
            tokenKey, long timeout) {
        super(address, authenticationKey, authenticationData, tokenKey, timeout, RECORD_TYPE, 1);
        mVehicleID = vehicleID;
    }

    @Override
    public boolean send(HttpResponse response) {
        // A null response or any other response type makes send return false without sending
        // anything.
        if (response == null || !(response instanceof VideoPermissionResponse)) {
            return false;
        }
        return super.send(response);
    }

    @Override
    protected byte[] bodyToBytes() {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        // Writes the single annotated vehicle id field.
        stream.appendClass(this);
        return stream.toByteArray();
    }

    /**
     * Nothing is read from the stream, so the vehicle id keeps the value it got in the
     * constructor.
     */
    @Override
    protected void readBodyContent(ITransactionStream stream) {

    }

    @Override
    protected String bodyToString() {
        return "|vehicleID=" + mVehicleID;
    }
}
