package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;

/**
 * Phone activation / phone number update request.
 */
public class PhoneActivateUpdateRequest extends HttpRequest
{

	/** Constant for command type to activate device */
	public static final int CMD_DEVICE_ACTIVATION = 1;
	
	/** Constant for command type to update device phone number */
	public static final int CMD_PHONE_NUMBER_UPDATE = 2;
	
	/** Type of request */
	private static final int RECORD_TYPE = 104;

	/** Type of command */
	private int mCommandType;
	
	/** Setup pin number  */
	private String mSetupPin;
	
	/**
	 * Associates a packet's fields with the content byte array.
	 * 
	 * @param resultBuffer
	 *            the byte array representation of a packet's fields
	 */
	public PhoneActivateUpdateRequest(byte[] resultBuffer)
	{
		// The fields are filled later by readBodyContent as super parses the bytes.
		super(resultBuffer);
	}
	
	// Common constructor to initialize object
	public PhoneActivateUpdateRequest(long driverId,
			String companyName,
			String userName,
			String password,
			String uniqueId,
			long versionId,
			int recordId,
			int apiVersion,
			int commandType,
			String setupPin)
	{
		super(driverId, companyName, userName, password, uniqueId, versionId, recordId, apiVersion);
		
		mCommandType = commandType;
		mSetupPin = setupPin;
	}
	
	public PhoneActivateUpdateRequest(String companyName,
			long driverId,
			String userName,
			int commandType,
			String setupPin,
			String uniqueId,
			long versionId)
	{
		// This constructor sends an empty password and always uses record type 104 with API
		// version 1.
		super(driverId, companyName, userName, "", uniqueId, versionId, RECORD_TYPE, 1);
		
		mCommandType = commandType;
		mSetupPin = setupPin;
	}
	
	/**
	 * Gets the command type represented in this update  request.
	 * 
	 */
	public int getCommandType()
	{
		return mCommandType;
	}
	
	/**
	 * Gets the Setup pin represented in this update  request.
	 * 
	 */
	public String getSetupPin()
	{
		return mSetupPin;
	}
	
	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
	 */
	@Override
	public byte[] bodyToBytes()
	{
		StreamByteBuffer requestContent = new StreamByteBuffer();
		
		// The command type is written as one byte, so only values up to 255 survive; 1 and 2 fit.
		requestContent.appendByte(mCommandType).appendString(mSetupPin);
		
		return requestContent.toByteArray();
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
	 */
	@Override
	public String bodyToString()
	{
		StringBuilder b = new StringBuilder();
		
		b.append("mCommandType=");
		b.append(mCommandType);
		b.append("|mSetupPin=");
		b.append(mSetupPin);
		
		return b.toString();
	}
	
	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
	 */
	@Override
	public void readBodyContent(ITransactionStream resultBuffer)
	{
		// Must read in the same order bodyToBytes writes: command byte first, then the PIN.
		mCommandType = resultBuffer.readByte();
		mSetupPin = resultBuffer.readString();
	}
}
