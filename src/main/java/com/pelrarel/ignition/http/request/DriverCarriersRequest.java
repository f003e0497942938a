package com.pelrarel.ignition.http.request;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;

/**
 * Sent to server to request the driver's carriers
 */
public class DriverCarriersRequest extends HttpRequest implements IRequest
{
    /**
     * Record type and API version identify this request to the server.
     */
    public static final int RECORD_TYPE = 220;
    public static final int API_VERSION = 1;

    /**
     * DriverCarriersRequest constructor
     * 
     * @param a_serverUrl HTTP server URL to establish connection against
     * @param a_accessCode value of the access code field
     * @param a_appVersion version of the application
     * @param a_driverId id of the driver who's accessCode you're using
     * @param a_deviceId id of the device which originally generated this request
     */
    public DriverCarriersRequest(String a_serverUrl, String a_accessCode, String a_appVersion, String a_driverId,
            long a_deviceId)
    {
        // The request has no fields of its own, so the base request carries all the content.
        super(a_serverUrl, a_accessCode, a_appVersion, a_driverId, a_deviceId, RECORD_TYPE, API_VERSION);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
     */
    @Override
    protected byte[] bodyToBytes()
    {
        // appendClass runs on a class with no annotated fields here, so the body comes only from
        // that mechanism.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendClass(this);
        return stream.toByteArray();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
     */
    @Override
    protected void readBodyContent(ITransactionStream a_stream)
    {
        a_stream.readClass(this);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
     */
    @Override
    protected String bodyToString()
    {
        // There are no body fields to describe.
        return null;
    }

}
