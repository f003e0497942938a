package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;

/**
 * HTTP Validate Vehicle Request 127.
 */
public class ValidateVehicleRequest extends HttpRequest {

    public final static int RECORD_TYPE = 127;
    public static final int API_VERSION = 1;

    private String                  mVehicleId;
    private String                  mOrgIdentity;
    
    /**
     * Create a validate vehicle request object.
     * @param address the URL to send the request.
     * @param authenticationKey key used for decrypting authentication data.
     * @param authenticationData serialized authentication data.
     * @param tokenKey key used for encrypting application data.
     * @param timeout the time out for the request in milliseconds.
     * @param vehicleId vehicle id.
     * @param orgIdentity organization identity.
     */
    public ValidateVehicleRequest(String address, String authenticationKey, String authenticationData,
    		String tokenKey, long timeout, String vehicleId, String orgIdentity) {
        super(address, authenticationKey, authenticationData, tokenKey, timeout, RECORD_TYPE, API_VERSION);

        mVehicleId = vehicleId;
        mOrgIdentity = orgIdentity;
    }

	/**
     * Create a validate vehicle request object.
     * @param vehicleId vehicle id.
     * @param orgIdentity organization identity.
     * @param address the URL to send the request.
     * @param authenticationKey key used for decrypting authentication data.
     * @param authenticationData serialized authentication data.
     * @param tokenKey key used for encrypting application data.
     * @param timeout the time out for the request in milliseconds.
     */
    public ValidateVehicleRequest(String vehicleId, String orgIdentity, String address,
    		String authenticationKey, String authenticationData,
    		String tokenKey, long timeout) {
        // Both constructors give the same object; this one only reorders the arguments to put
        // vehicle and org first.
        this(address, authenticationKey, authenticationData, tokenKey, timeout, vehicleId, orgIdentity);
    }
	
	/**
	 * Create the body of the request as an array of bytes.
	 */
	@Override	
	public byte[] bodyToBytes() {
	
	   // Builds the body with StreamByteBuffer directly instead of the container stream used by
	   // the other requests.
	   StreamByteBuffer stream = new StreamByteBuffer();
	   
	   // Writes vehicle ID then org identity; readBodyContent reads the two strings back in that
	   // same order.
	   stream.appendStrings(mVehicleId, mOrgIdentity);
	   
	   byte [] data = stream.toByteArray();
	   
	   return data;
	}
	
	@Override
	public String bodyToString() {
	
	    	return "mVehicleId=" + mVehicleId + "|mOrgIdentity=" + mOrgIdentity;
	   	}
	
	/**
	* Extract data from the body of a record.
	*/
	
	@Override
	public void readBodyContent(ITransactionStream stream) {
	   mVehicleId = stream.readString();
	   mOrgIdentity = stream.readString();
	}
	
	/**
	* Get vehicle id
	*/
	public String getVehicleId() {
		return mVehicleId;
	}

	/**
	* Set vehicle id
	*/
	public void setVehicleId(String value) {
		mVehicleId = value;
	}
}
