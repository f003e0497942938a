/*
 * Holds the reply to an add-vehicle request and reads a different set of strings for each status.
 * It can also pass between Android components as a Parcelable. The status decides which fields
 * readBodyContent fills, and the rest stay null. The Parcel form carries the status plus all six
 * strings, whatever the status was.
 */
package com.pelrarel.ignition.http.response;

import android.os.Parcel;
import android.os.Parcelable;

import com.dorderix.stream.contract.ITransactionStream;

public class AddVehicleResponse extends HttpResponse implements Parcelable {
	

	private String mRTStr;
	private String mOBCType;
	private String mSerialNum; 
	private String mOrgId;
	private String mOrgName;
	
	private String mVehicleId;
	
	public AddVehicleResponse() { }
	
	@Override
	public String bodyToString() {
		return "";
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {

		int statusCode = this.getResponseStatus();
		// Statuses not listed here read no body, so every getter returns null for them.
		switch (statusCode) {
			case STATUS_OK:
				mRTStr = stream.readString();
				break;
			case STATUS_VEHICLE_EXISTED_WITH_RT:
				mOBCType = stream.readString();
				mSerialNum = stream.readString();
				break;
			case STATUS_VEHICLE_BELONG_ANOTHER_ORGANIZATION:
				mOrgId = stream.readString();
				mOrgName = stream.readString();
				break;
			case STATUS_TGT_EXIST:
				mVehicleId = stream.readString();
				break;

		}
		
	}
	
	public String getOBCType() {
		return mOBCType;
	}
	
	public String getSerialNum() {
		return mSerialNum;
	}
	
	public String getOrgName() {
		return mOrgName;
	}
	
	public String getOrgId() {
		return mOrgId;
	}
	
	/**
	 * Returns the string read under STATUS_OK, and null for any other status.
	 */
	public String getFleetInfo(){
		return mRTStr;
	}
	
	public String getVehicleId(){
		
		return mVehicleId;
	}

	public static final Parcelable.Creator<AddVehicleResponse> CREATOR = new Parcelable.Creator<AddVehicleResponse>() {
		@Override
		public AddVehicleResponse createFromParcel(Parcel data) {
			return new AddVehicleResponse(data);
		}

		@Override
		public AddVehicleResponse[] newArray(int size) {
			return new AddVehicleResponse[size];
		}
	};
	
	/**
	 * Reads in exactly the order writeToParcel writes: the status int first, then the six strings.
	 * Changing the order on one side alone shifts every later field.
	 */
	private AddVehicleResponse(Parcel data) {
		this.setResponseStatus(data.readInt());
		this.mRTStr = data.readString();
		this.mOBCType = data.readString();
		this.mSerialNum = data.readString();
		this.mOrgId = data.readString();
		this.mOrgName = data.readString();
		this.mVehicleId = data.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
	
		// The order of these writes must match the private Parcel constructor field for field.
		dest.writeInt(this.getResponseStatus());
		dest.writeString(mRTStr);
		dest.writeString(mOBCType);
		dest.writeString(mSerialNum);
		dest.writeString(mOrgId);
		dest.writeString(mOrgName);
		dest.writeString(mVehicleId);
		
	}

	@Override
	public byte[] bodyToBytes() {
		return null;
	}
	

}
