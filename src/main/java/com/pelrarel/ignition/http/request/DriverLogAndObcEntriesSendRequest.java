package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;

/**
 * Sends driver log and OBC entry data to the server
 */
public class DriverLogAndObcEntriesSendRequest extends HttpRequest
{
    /**
     * Record type and API version are -1 because the body is an already built byte array, not a
     * typed record.
     */
    public static final int RECORD_TYPE = -1;
    public static final int API_VERSION = -1;
    
    private byte[] mDatas;
    
    /**
     * DriverLogAndObcEntriesSendRequest constructor
     * 
     * @param a_urlType the url type which wish to override
     * @param a_severUrl server url
     * @param a_accessCode value of the access code field
     * @param a_appVersion version of the application
     * @param a_userId id of the driver who's accessCode you're using
     * @param a_deviceId id of the device which originally generated this request
     * @param a_body the data of the body field
     */
    public DriverLogAndObcEntriesSendRequest(int a_urlType,String a_severUrl, String a_accessCode, String a_appVersion, String a_userId,
            long a_deviceId,byte[] a_body)
    {
        // The leading 105 and the URL type go to a different base constructor from the other
        // requests, and the URL type replaces the default endpoint.
        super(105, a_urlType,a_severUrl, a_accessCode, a_appVersion, a_userId, a_deviceId, RECORD_TYPE, API_VERSION);
        mDatas = a_body;
    }
    
    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
     */
    @Override
    protected byte[] bodyToBytes()
    {
        // The bytes are sent as given; nothing is added or copied.
        return mDatas;
    }
    

    /*
     * (non-Javadoc)
     * 
     * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
     */
    @Override
    protected String bodyToString()
    {
        // Only the length is shown; a null body throws here.
        return  "Events Length : " + mDatas.length;
    }

    /* (non-Javadoc)
     * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
     */
    @Override
    protected void readBodyContent(ITransactionStream a_stream)
    {}

}
