/*
 * Holds the reply to a pre-registration request, where the status decides which strings follow.
 * STATUS_OK gives four company and organization strings. STATUS_DEVICE_ALREADY_REGISTERED adds a
 * phone number, and STATUS_INVALID_DEVICE_ID adds bluetooth address, OS info and support phone
 * number. readBodyContent, bodyToBytes and bodyToString switch on these same three statuses with
 * the same field order. preRegistrationResult folds the status into the PreRegistrationResult
 * enum.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;

public class PreRegisterResponse extends HttpResponse  {
	
	private String mCompanyName = "";
	private String mCompanyId = "";
	private String mOrganizationName = "";
	private String mBlueToothAddress = "";
	/**
	 * mOsInfo and mSupportPhoneNumber start as null, and only STATUS_INVALID_DEVICE_ID reads them.
	 */
	private String mOsInfo;
	private String mOrganizationId = "";
	private String mPhoneNumber = "";
	private String mSupportPhoneNumber;
	
	public String getCompanyId() {
		return mCompanyId;
	}

	public String getCompanyName() {
		return mCompanyName;
	}
	
	public void setCompanyName(String companyName) {
		mCompanyName = companyName;
	}

	public void setCompanyId(String companyId) {
		mCompanyId = companyId;
	}
	
	public String getOrganizationName() {
		return mOrganizationName;
	}
	
	public void setOrganizationName(String organizationName) {
		mOrganizationName = organizationName;
	}	
	
	public String getOrganizationId() {
		return mOrganizationId;
	}
	
	public void setOrganizationId(String organizationId) {
		mOrganizationId = organizationId;
	}
	
	public String getPhoneNumber() {
		return mPhoneNumber;
	}
	
	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getBlueToothAddress() {
		return mBlueToothAddress;
	}
	
	public void setBlueToothAddress(String mBlueToothAddress) {
		this.mBlueToothAddress = mBlueToothAddress;
	}

	public String getOsInfo() {
		return mOsInfo;
	}
	
	public void setOsInfo(String mOsInfo) {
		this.mOsInfo = mOsInfo;
	}

	public String getSupportPhoneNumber() {
		return mSupportPhoneNumber;
	}
	
	public void setSupportPhoneNumber(String mSupportPhoneNumber) {
		this.mSupportPhoneNumber = mSupportPhoneNumber;
	}


	/**
	 * Three-way summary of the status for callers; each constant carries a code.
	 */
	public enum PreRegistrationResult {
		SUCCESS(0),
		PIN_INVALID(37),
		OTHER(-1);
		
		private int responseCode;
		
		PreRegistrationResult(int responseCode) {
			this.responseCode = responseCode;
		}

		public int getResponseCode() {
			return responseCode;			
		}

		/**
		 * Enum constants are single shared instances, so this setter changes the code seen by
		 * every user of that constant.
		 */
		public void setResponseCode(int responseCode) {
			this.responseCode = responseCode;
		}
		
		/**
		 * Maps by comparing with the HttpResponse status constants, not with the stored
		 * responseCode values. Any other status, including an unknown one, yields OTHER. As an int
		 * overload it sits beside the enum's built-in valueOf(String).
		 */
		static PreRegistrationResult valueOf(int responseCode) {
			
			PreRegistrationResult preRegistrationResult = OTHER;
			
			switch (responseCode) {
				case STATUS_OK:
					preRegistrationResult = SUCCESS;
					break;
				case STATUS_INVALID_COMPANY_ID_OR_SETUP_PIN:
					preRegistrationResult = PIN_INVALID;
					break;	
			}
						
			return preRegistrationResult;
		}
		
	}

	@Override
	public byte[] bodyToBytes() {
		
		StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
		
		// Appends the strings in the same order readBodyContent reads them for that status. Any
		// other status appends nothing.
		switch (getResponseStatus()) {
			case STATUS_OK:
				streamByteBuffer.appendStrings(mCompanyName,
												mCompanyId,
												mOrganizationName,
												mOrganizationId);
				break;				
			case STATUS_DEVICE_ALREADY_REGISTERED:
				streamByteBuffer.appendStrings(mCompanyName,
												mCompanyId,
												mOrganizationName,
												mOrganizationId,
												mPhoneNumber);
				break;
			case STATUS_INVALID_DEVICE_ID:
				streamByteBuffer.appendStrings(mCompanyName,
												mCompanyId,
												mOrganizationName,
												mOrganizationId,
												mBlueToothAddress,
												mOsInfo,
												mSupportPhoneNumber);
				break;
		}
		
		return streamByteBuffer.toByteArray();
	}

	@Override
	public String bodyToString() {
		StringBuilder builder = new StringBuilder();
		
		// Any other status leaves the builder empty, so the text is an empty string.
		switch (getResponseStatus()) {
			case STATUS_OK:
				builder.append(commonPropertyString());				
				break;				
			case STATUS_DEVICE_ALREADY_REGISTERED:
				builder.append(commonPropertyString());
				builder.append("|mPhoneNumber=");
				builder.append(mPhoneNumber);				
				break;
			case STATUS_INVALID_DEVICE_ID:
				builder.append(commonPropertyString());				
				builder.append("|mBlueToothAddress=");
				builder.append(mBlueToothAddress);
				builder.append("|mOsInfo=");
				builder.append(mOsInfo);
				builder.append("|mSupportPhoneNumber=");
				builder.append(mSupportPhoneNumber);
				break;
		}
		
		return builder.toString();
	}
	
	private String commonPropertyString() {
		return "mCompanyName=" +   mCompanyName +
				"|mCompanyId=" +   mCompanyId +
				"mOrganizationName=" +   mOrganizationName +
				"|mOrganizationId=" + mOrganizationId;
	}

	/**
	 * A status equal to STATUS_OK gives SUCCESS, and a status with no case gives OTHER.
	 */
	public PreRegistrationResult preRegistrationResult() {
		return PreRegistrationResult.valueOf(getResponseStatus());
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		// Reads are sequential, so each case must keep its exact field order, with the four common
		// strings first. Other statuses read nothing.
		switch(this.getResponseStatus())
		{
			case STATUS_OK:
				mCompanyName = stream.readString();
				mCompanyId = stream.readString();
				mOrganizationName = stream.readString();
				mOrganizationId = stream.readString();
				break;
			case STATUS_DEVICE_ALREADY_REGISTERED:
				mCompanyName = stream.readString();
				mCompanyId = stream.readString();
				mOrganizationName = stream.readString();
				mOrganizationId = stream.readString();
				mPhoneNumber = stream.readString();
				break;
			case STATUS_INVALID_DEVICE_ID:
				mCompanyName = stream.readString();
				mCompanyId = stream.readString();
				mOrganizationName = stream.readString();
				mOrganizationId = stream.readString();
				mBlueToothAddress = stream.readString();
				mOsInfo = stream.readString();
				mSupportPhoneNumber = stream.readString();
				break;				
		}
	}
}
