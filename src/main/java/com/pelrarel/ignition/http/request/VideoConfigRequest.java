package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.VideoConfigResponse;

/**
 * The body holds only the vehicle ID; the user name given to the constructor is dropped.
 */
public class VideoConfigRequest extends HttpRequest{
    private static final int RECORD_TYPE = 141;
    private static final int API_VERSION = 5;

    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mVehicleID;

    /**
     * 
     * @param userName not used by this request
     * @param vehicleId vehicle id sent in the request body
     * @param address middleware address to send the http request to
     * @param authenticationKey key used for decrypting authentication data
     * @param authenticationData serialized authentication data
     * @param tokenKey key used for encrypting application data
     * @param timeout http timeout value
     */
    public VideoConfigRequest(String userName, String vehicleId, String address, String authenticationKey, String authenticationData, String tokenKey, long timeout)
    {
        super(address, authenticationKey, authenticationData, tokenKey, timeout, RECORD_TYPE, API_VERSION);
        mVehicleID = vehicleId;

    }


    @Override
    protected byte[] bodyToBytes() {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(this);
        return stream.toByteArray();
    }

    /**
     * Left empty, so this request keeps no fields of its own when read back.
     */
    @Override
    protected void readBodyContent(final ITransactionStream stream) {

    }

    @Override
    protected String bodyToString()
    {
        return "|vehicleID=" + this.mVehicleID;
    }
    @Override
    public boolean send(HttpResponse response)
    {
        boolean valid = true;
        // Only a VideoConfigResponse is sent; any other response type, including null, returns
        // false without a network call.
        if(response instanceof VideoConfigResponse)
        {
            valid = super.send(response);
        }
        else
        {
            valid = false;
        }
        return valid;
    }
}
