/*
 * Decodes the reply to a phone registration check, where the response status decides which fields
 * follow and in what order. readBodyContent switches on the status and calls the read helpers in a
 * fixed sequence, because each read moves the stream forward. The three add flags go into the
 * SettingModule from Config rather than into this object. bodyToBytes and bodyToString switch on
 * the status again to re-encode a subset of fields for each status. Any status without a case
 * reads nothing and keeps the defaults.
 */
package com.pelrarel.ignition.http.response;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.ByteConvertor;
import com.dorderix.utility.StreamByteBuffer;
import com.pelrarel.ignition.application.setting.model.DeviceType;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.http.collector.DeviceTypeHandle;
import com.pelrarel.ignition.http.collector.DeviceTypes;

import java.util.List;

public class PhoneRegistrationCheckResponse extends HttpResponse
{	
	private String mCompanyName = "";
	private String mCompanyId = "";
	private String mOrganizationName = "";
	private String mOrganizationId = "";
	/**
	 * mSecondaryCompanyId, mTenantId, mFederatedUrl and mClientSecret start as null, unlike the
	 * empty-string fields above. commPropToString appends them as the text null until a status
	 * that reads them arrives.
	 */
	private String mSecondaryCompanyId;
	private String mTenantId;
	private String mFederatedUrl;
	private String mClientSecret;
	private String mBluetoothAddress = "";
	private String mOsInfo = "";
	private String mContactNumber = "";
	private String mDeviceId = "";
	/**
	 * Read only for STATUS_OK.
	 */
	private String mMobileRedirectUrl;
	/**
	 * False until read; every case in readBodyContent reads this flag as its last value.
	 */
	private boolean mForceLogout;
	/**
	 * Starts as an empty DeviceTypes so the getters and deviceTypesToString work before any read.
	 * readClass fills this instance in place, and setDeviceTypes replaces it.
	 */
	private DeviceTypes mDeviceTypes = new DeviceTypes();

	@Override
	public byte[] bodyToBytes() {
		StreamByteBuffer streamByteBuffer = new StreamByteBuffer();
		
		// Each case appends a selection for that status. The default gives any status without its
		// own case just the common properties.
		switch (getResponseStatus()) {
			case STATUS_OK:
				streamByteBuffer.appendBytes(commPropToBytes());
				break;
			// For status 85 no body is produced at all: null, not an empty array.
			case 85:
				return null;					
			case STATUS_DEVICE_NFD_DEVICE_ID_FD:
				streamByteBuffer.appendBytes(commPropToBytes());
				streamByteBuffer.appendBytes(deviceTypesToBytes());
				break;
			case STATUS_DEVICE_NOT_REGISTERED:
				streamByteBuffer.appendBytes(deviceTypesToBytes());
				break;
			// The device id goes before the common properties here.
			case STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
				streamByteBuffer.appendString(mDeviceId);
				streamByteBuffer.appendBytes(commPropToBytes());
				break;				
			case STATUS_INVALID_DEVICE_ID:
				streamByteBuffer.appendBytes(commPropToBytes());
				streamByteBuffer.appendString(mBluetoothAddress);
				streamByteBuffer.appendString(mOsInfo);
				streamByteBuffer.appendString(mContactNumber);
				break;
			default:
				streamByteBuffer.appendBytes(commPropToBytes());
				break;
		}

		return streamByteBuffer.toByteArray();
	}

	@Override
	public String bodyToString() {
		StringBuilder builder = new StringBuilder();

		// Uses the same case split as bodyToBytes and joins parts with |. Status 85 gives null
		// text rather than an empty string.
		switch (getResponseStatus()) {
			case STATUS_OK:
				builder.append(commPropToString());
				break;
			case 85:
				return null;					
			case STATUS_DEVICE_NFD_DEVICE_ID_FD:
				builder.append(commPropToString());
				builder.append("|");
				builder.append(deviceTypesToString());
				break;
			case STATUS_DEVICE_NOT_REGISTERED:
				builder.append(deviceTypesToString());
				break;
			case STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
				builder.append("mDeviceId=");
				builder.append(mDeviceId);
				builder.append("|");
				builder.append(commPropToString());
				break;				
			case STATUS_INVALID_DEVICE_ID:
				builder.append(commPropToString());
				builder.append("|mBtAddr=");
				builder.append(mBluetoothAddress);
				builder.append("|mOsInfo=");
				builder.append(mOsInfo);
				builder.append("|mContactNumber=");
				builder.append(mContactNumber);
				break;
			default:
				builder.append(commPropToString());				
				break;
		}

		return builder.toString();
	}
	
	public String getCompanyName() {
		return mCompanyName;
	}

	public void setCompanyName(String companyName) {
		mCompanyName = companyName;
	}

	public String getCompanyId() {
		return mCompanyId;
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
	
	public String getSecondaryCompanyId()
	{
		return mSecondaryCompanyId;
	}
	
	public void setSecondaryCompanyId(String secondaryCompanyId)
	{
		mSecondaryCompanyId = secondaryCompanyId;
	}
	
	public String getTenantId() {
		return mTenantId;
	}
	
	public void setTenantId(String ssoTenantId){
		mTenantId = ssoTenantId;
	}
	
	public String getFederatedUrl() {
		return mFederatedUrl;
	}
	
	public void setFederatedUrl(String federatedUrl) {
		mFederatedUrl = federatedUrl;
	}
	
	/**
	 * Set only from the stream by readSsoInformation; there is no setter.
	 */
	public String getClientSecret() {
		return mClientSecret;
	}
	
	public String getBluetoothAddress() {
		return mBluetoothAddress;
	}
	
	public void setBluetoothAddress(String bluetoothAddress) {
		mBluetoothAddress = bluetoothAddress;
	}
	
	public String getOsInfo() {
		return mOsInfo;
	}
	
	public void setOsInfo(String osInfo) {
		mOsInfo = osInfo;
	}
	
	public String getContactNumber() {
		return mContactNumber;
	}
	
	public void setContactNumber(String contactNumber) {
		mContactNumber = contactNumber;
	}
	
	public String getDeviceId() {
		return mDeviceId;
	}

	public void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}

	public boolean getForceLogout()
	{
		return mForceLogout;
	}
	
	public void setDeviceTypes(DeviceTypes deviceTypes)
	{
		mDeviceTypes = deviceTypes;
	}
	
	/**
	 * Returns the list inside the current DeviceTypes, so a later setDeviceTypes or readClass
	 * changes what later calls see.
	 */
	public List<DeviceTypeHandle> getDeviceTypes() {
		return mDeviceTypes.getDeviceTypeList();
	}
	
	public List<DeviceType> getDeviceTypeModels() {
		return mDeviceTypes.getDeviceTypeModels();
	}

	/**
	 * Reads three booleans in order (add devices, add driver device, add vehicle). It stores them
	 * in the SettingModule from Config.getInstance(), so reading this response changes those
	 * settings, not fields of this object.
	 */
	private void readAddDeviceDriverVehicle(ITransactionStream stream) {
		SettingModule settingModule = Config.getInstance().getSettingModule();
		settingModule.setAllowAddDevices(stream.readBoolean());
		settingModule.setAllowAddDriverDevice(stream.readBoolean());
		settingModule.setAllowAddVehicle(stream.readBoolean());
	}
	
	/**
	 * Reads four strings in this order: company name, company id, organization name, organization
	 * id.
	 */
	private void readCommPropValues(ITransactionStream stream) {
		mCompanyName = stream.readString();
		mCompanyId = stream.readString();
		mOrganizationName = stream.readString();
		mOrganizationId = stream.readString();
	}
	
	private void readSecondaryCompanyId(ITransactionStream stream) 
	{
		mSecondaryCompanyId = stream.readString();
	}
	
	private void readOsInfo(ITransactionStream stream) 
	{
		mOsInfo = stream.readString();
	}
	
	/**
	 * A value of "0" is stored as an empty string; any other string is kept as read.
	 */
	private void readBluetooth(ITransactionStream stream) 
	{
		mBluetoothAddress = stream.readString();
		if (mBluetoothAddress.equals("0")) {
			mBluetoothAddress = "";
		}
	}
	
	/**
	 * Reads three strings in order: tenant id, federated URL, client secret.
	 */
	private void readSsoInformation(ITransactionStream stream) {
		mTenantId = stream.readString();
		mFederatedUrl = stream.readString();
		mClientSecret = stream.readString();		
	}
	
	private void readMobileRedirectUrl(ITransactionStream stream) {
		mMobileRedirectUrl = stream.readString();
	}

	private void readForceLogoutInformation(ITransactionStream stream) {
		mForceLogout = stream.readBoolean();
	}

	/**
	 * Packs eight strings: the four common ones, then the secondary company id and the three SSO
	 * values. Bluetooth address and OS info are not included here, though commPropToString prints
	 * them.
	 */
	private byte[] commPropToBytes() {
		return ByteConvertor.stringsToBytes(mCompanyName,
										mCompanyId,
										mOrganizationName,
										mOrganizationId,
										mSecondaryCompanyId,
										mTenantId,
										mFederatedUrl,
										mClientSecret);
	}
	
	/**
	 * Resolves a transaction stream from the Container on each call and serializes mDeviceTypes
	 * through it as a class.
	 */
	private byte[] deviceTypesToBytes() {
		ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
		stream.appendClass(mDeviceTypes);				
		return stream.toByteArray();				
	}
	
	private String commPropToString() {
		StringBuilder builder = new StringBuilder();
		
		builder.append("mCompanyName=");
		builder.append(mCompanyName);
		builder.append("|mCompanyId=");
		builder.append(mCompanyId);		
		builder.append("|mOrganizationName=");
		builder.append(mOrganizationName);
		builder.append("|mOrganizationId=");
		builder.append(mOrganizationId);
		builder.append("|mSecondaryCompanyId=");
		builder.append(mSecondaryCompanyId);
		builder.append("|mTenantId=");
		builder.append(mTenantId);
		builder.append("|mFederatedUrl=");
		builder.append(mFederatedUrl);
		builder.append("|mClientSecret=");
		builder.append(mClientSecret);
		builder.append("|mBluetoothAddress=");
		builder.append(mBluetoothAddress);
		builder.append("|mOsInfo=");
		builder.append(mOsInfo);
		
		return builder.toString();
	}
	
	/**
	 * An empty set gives mDeviceTypes=null. A set of two gives mDeviceTypes=2| followed by the
	 * DeviceTypes text.
	 */
	private String deviceTypesToString() {
		StringBuilder builder = new StringBuilder();
		
		if (mDeviceTypes.isEmpty()) {
			builder.append("mDeviceTypes=null");
		} else {
			builder.append("mDeviceTypes=");
			builder.append(mDeviceTypes.getDeviceTypeList().size());
			builder.append("|");
			builder.append(mDeviceTypes);
		}
		
		return builder.toString();
	}

	@Override
	protected void readBodyContent(ITransactionStream stream) {
		// Within each case the field order must match the body layout for that status exactly,
		// since every read advances the stream.
		switch(this.getResponseStatus())
		{
			// Only the device types and the force-logout flag follow.
			case STATUS_DEVICE_NOT_REGISTERED:					
				stream.readClass(mDeviceTypes);
				readForceLogoutInformation(stream);
				break;
			// The contact number is read inline, between the OS info and the secondary company id.
			case STATUS_INVALID_DEVICE_ID:
				readCommPropValues(stream);
				readBluetooth(stream);
				readOsInfo(stream);
				mContactNumber = stream.readString();
				readSecondaryCompanyId(stream);
				readSsoInformation(stream);
				readForceLogoutInformation(stream);
				break;
			// The device id comes before the common properties; no bluetooth address or OS info
			// follow.
			case STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
				mDeviceId = stream.readString();
				readCommPropValues(stream);
				readAddDeviceDriverVehicle(stream);
				readSecondaryCompanyId(stream);
				readSsoInformation(stream);
				readForceLogoutInformation(stream);
				break;
			// The device types sit between the add flags and the secondary company id.
			case STATUS_DEVICE_NFD_DEVICE_ID_FD:
				readCommPropValues(stream);
				readAddDeviceDriverVehicle(stream);				
				stream.readClass(mDeviceTypes);
				readSecondaryCompanyId(stream);
				readSsoInformation(stream);
				readForceLogoutInformation(stream);
				break;	
			// The only case that reads the mobile redirect URL, just before the force-logout flag.
			case STATUS_OK:
				readCommPropValues(stream);
				readAddDeviceDriverVehicle(stream);
				readSecondaryCompanyId(stream);
				readSsoInformation(stream);
				readBluetooth(stream);
				readOsInfo(stream);
				readMobileRedirectUrl(stream);
				readForceLogoutInformation(stream);
				break;
			// Same sequence as STATUS_OK, without the mobile redirect URL.
			case IVGA:
				readCommPropValues(stream);
				readAddDeviceDriverVehicle(stream);
				readSecondaryCompanyId(stream);
				readSsoInformation(stream);
				readBluetooth(stream);
				readOsInfo(stream);
				readForceLogoutInformation(stream);
				break;
		}
	}

}
