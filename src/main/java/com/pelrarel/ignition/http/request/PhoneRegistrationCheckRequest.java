package com.pelrarel.ignition.http.request;

import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.session.DeviceSession;

/**
 * Phone Registration Check Request.
 * 
 * 
 */
public class PhoneRegistrationCheckRequest extends HttpRequest
{

	/** The Constant RECORD_TYPE. */
	private static final int RECORD_TYPE = 101;

	/** The Constant API_VERSION. */
	private static final int API_VERSION = 5;

	/** The platform id. */
	private int mPlatformId;

	/** The app version. */
	private String mAppVersion;

	/** The os info. */
	private String mOsInfo;
	
	/** application's version code */
	private int mVersionCode;

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#HttpRequest(byte[])
	 */
	public PhoneRegistrationCheckRequest(byte[] resultBuffer)
	{
		// The fields are set later by readBodyContent.
		super(resultBuffer);
	}

	/**
	 * Instantiates a new phone registration check request.
	 * 
	 * @param driverId
	 *            the driver id
	 * @param companyName
	 *            the company name
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param providerId
	 *            the provider id
	 * @param versionIdHigh
	 *            the version id high
	 * @param recordId
	 *            the record id
	 * @param apiVersion
	 *            the api version
	 * @param platformId
	 *            the platform id
	 * @param appVersion
	 *            the app version
	 * @param osInfo
	 *            the os info
	 */
	public PhoneRegistrationCheckRequest(long driverId, String companyName, String userName, String password, String providerId, long versionIdHigh, int recordId, int apiVersion, int platformId, String appVersion, String osInfo)
	{
		super(driverId, companyName, userName, password, providerId, versionIdHigh, recordId, apiVersion);

		mPlatformId = platformId;
		mAppVersion = appVersion;
		mOsInfo = osInfo;
		// The version code always comes from the running app, not from a parameter.
		mVersionCode = IgnitionApp.getAppVersionCode();
	}

	/**
	 * Instantiates a new phone registration check request.
	 * 
	 * @param userName
	 *            the user name
	 * @param pin
	 *            the pin
	 * @param providerId
	 *            the provider id
	 * @param versionIdHigh
	 *            the version id high
	 */
	public PhoneRegistrationCheckRequest(String userName, String pin, String providerId, long versionIdHigh)
	{
		// OS_Android  = 2 
		this(StringUtils.toLong(userName, 0L), DeviceSession.getInstance().getCompanyId(), pin, "", providerId, versionIdHigh, RECORD_TYPE, API_VERSION, 2, "XRSAndroid_" + IgnitionApp.getAppVersion(), DeviceSession.getInstance().getOsInfo());
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
	 */
	@Override
	public String bodyToString()
	{
		StringBuilder b = new StringBuilder();

		b.append("mPlatformId=");
		b.append(mPlatformId);
		b.append("|mAppVersion=");
		b.append(mAppVersion);
		b.append("|mOsInfo=");
		b.append(mOsInfo);
		b.append("|vcode=");
		b.append(mVersionCode);

		return b.toString();
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
	 */
	@Override
	public void readBodyContent(ITransactionStream resultBuffer)
	{
		// Order must match bodyToBytes: platform byte, two strings, then the int version code.
		mPlatformId = resultBuffer.readByte();
		mAppVersion = resultBuffer.readString();
		mOsInfo = resultBuffer.readString();
		mVersionCode = resultBuffer.readInt();
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
	 */
	@Override
	public byte[] bodyToBytes()
	{
		StreamByteBuffer requestContent = new StreamByteBuffer();
		// The platform id is written as one byte, so values above 255 would be cut off.
		requestContent.appendByte(mPlatformId).appendStrings(mAppVersion, mOsInfo).appendInt(mVersionCode);
		return requestContent.toByteArray();
	}

	/**
	 * Gets the app version.
	 * 
	 * @return the app version
	 */
	public String getAppVersion()
	{
		return mAppVersion;
	}

	/**
	 * Gets the os info.
	 * 
	 * @return the os info
	 */
	public String getOsInfo()
	{
		return mOsInfo;
	}

	/**
	 * Gets the platform id.
	 * 
	 * @return the platform id
	 */
	public int getPlatformId()
	{
		return mPlatformId;
	}
}
