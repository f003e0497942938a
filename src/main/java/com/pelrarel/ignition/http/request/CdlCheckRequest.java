/*
 * Asks the server whether a CDL number is already recorded, carrying the number and the driver id
 * as two annotated string fields. One constructor rebuilds the request from a byte buffer through
 * HttpRequest. The other builds it from values, passing the driver id to HttpRequest as well as
 * keeping it in the body. send only proceeds for a CdlCheckResponse.
 */
package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.pelrarel.ignition.http.response.CdlCheckResponse;
import com.pelrarel.ignition.http.response.HttpResponse;

/**
 * Contains a request to a service to see if the CDL number is already in the
 * system.
 */
public class CdlCheckRequest extends HttpRequest
{
    public final static int RECORD_TYPE = 0x7A;
    public final static int API_VERSION = 0x1;

    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mCdlNum;
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private String mDriverId;

    /**
     * Constructor
     *
     * @param a_buffer binary array of serialized data that will be used to populate class properties
     */
    CdlCheckRequest(byte[] a_buffer)
    {
        // Package-private, so only code in this package can rebuild the request from serialized
        // bytes; HttpRequest handles the buffer.
        super(a_buffer);
    }

    /**
     * Constructor
     */
    public CdlCheckRequest(String a_cdlNumber, String a_severUrl, String a_accessCode, String a_appVersion, String a_driverId, long a_deviceId)
    {
        super(a_severUrl, a_accessCode, a_appVersion, a_driverId, a_deviceId, RECORD_TYPE, API_VERSION);
        mCdlNum = a_cdlNumber;
        mDriverId = a_driverId;
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#send(com.pelrarel.ignition.http.response.HttpResponse)
     */
    @Override
    public boolean send(HttpResponse a_response)
    {
        // Starts false, so a null or wrong-typed response reports failure without any send.
        boolean success = false;

        if ((a_response != null) && (a_response instanceof CdlCheckResponse))
        {
            success = super.send(a_response);
        }

        return success;
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
     */
    @Override
    protected byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        // Writes mCdlNum and mDriverId by their annotation indices 1 and 2; readBodyContent reads
        // them back the same way.
        stream.appendClass(this);
        return stream.toByteArray();
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
     */
    @Override
    protected void readBodyContent(ITransactionStream a_stream)
    {
        a_stream.readClass(this);
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
     */
    @Override
    protected String bodyToString()
    {
        // Gives both fields on one line; for example, number X1 and driver D7 give
        // mCdlNum=X1mDriverId=D7.
        return "mCdlNum=" + mCdlNum + "mDriverId=" + mDriverId;
        
    }

}
