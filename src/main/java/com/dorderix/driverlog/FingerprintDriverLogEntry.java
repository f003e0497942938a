/*
 * Records a device fingerprint event of type 61: manufacturer, model, build fingerprint, Android
 * release, kernel text, network operator name and an app version label. The timestamped
 * constructors read these from the running device through Build, system properties and
 * TelephonyManager, while the byte readers load them from a stored body. bodyToBytes writes the
 * seven strings and then the state code. Local bodies read that state code back, and host bodies
 * stop after the strings.
 */
package com.dorderix.driverlog;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IFingerprintDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;

/*
 * FingerprintDriverLogEntry
 * 
 *  Captures the Android phone specs 
 */
public class FingerprintDriverLogEntry extends DriverLogEntry implements IFingerprintDriverLogEntry
{
    private static final String LOG_TAG = "FingerprintDriverLogEntry";
    
	private String mManufacturer;       // from android.os.Build
	private String mHardware;           // from Build 
	private String mDevice;             // from Build
	private String mAndroidVersion;     // from Build
	private String mKernelVersion;      // from System.getProperty
	private String mCarrier;            // from TelephonyManager
	private String mXrsVersion;         // from "XRSAndroid_" + IgnitionApp.getAppVersion()
	
	public FingerprintDriverLogEntry()
	{
		super();
		setEventType(61);
	}
	
	/**
	 * Constructs this entry and captures the device information
	 * @param timestamp - time of the log entry
	 * @param driverID - driver id
	 */
	public FingerprintDriverLogEntry(DTDateTime timestamp, String driverID)
	{
		super(timestamp, driverID);
		setEventType(61);
		// The details are captured at construction, so every timestamped instance describes the
		// device it was created on.
		getFingerprintInfo();
	}

	public FingerprintDriverLogEntry(DTDateTime timestamp, String str, byte stringVersion)
	{
		// Device fields are captured from the current device here; fromString below only restores
		// base fields, since its override adds no keys of its own.
		this(timestamp, "");
		fromString(str);
	}

	public static FingerprintDriverLogEntry fromStringV2(String str, DTDateTime origin, String driverID)
	{
		if (origin == null || TextUtils.isEmpty(str))
			return null;

		// Only the first value is used, as an offset in seconds: "30,a,b" gives a time 30000 after
		// origin.getTime(). A negative or non-numeric offset, or fewer than three values, yields
		// null.
		String[] values = str.split(",", -1);
		if (values.length < 3)
			return null;

		try
		{
			long offset = Long.parseLong(values[0]);
			if (offset < 0)
				return null;
	
			DTDateTime timestamp = new DTDateTime(origin.getTime() + (offset * 1000));
			// The device details come from the current device, not from the string.
			return new FingerprintDriverLogEntry(timestamp, driverID);
		}
		catch (NumberFormatException nfe)
		{
			return null;
		}
	}

	private void getFingerprintInfo()
	{
		mManufacturer = Build.MANUFACTURER; 
		// mHardware holds the model, and mDevice holds the full build fingerprint.
		mHardware = Build.MODEL; 
		mDevice = Build.FINGERPRINT; 
		mAndroidVersion = Build.VERSION.RELEASE; 
		mKernelVersion = getFormattedKernelVersion();
		mCarrier = getCarrierName(); 
		mXrsVersion = "XRSAndroid_" + IgnitionApp.getAppVersion();
	}

	/**
	 * Get string format for debug use
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(super.toString());
		StringUtils.appendParameter(builder, "Man", mManufacturer);
		StringUtils.appendParameter(builder, "Hdw", mHardware);
		StringUtils.appendParameter(builder, "Dev", mDevice);
		StringUtils.appendParameter(builder, "AnVer", mAndroidVersion);
		StringUtils.appendParameter(builder, "KernVer", mKernelVersion);
		StringUtils.appendParameter(builder, "Carrier", mCarrier);
		StringUtils.appendParameter(builder, "XrsVer", mXrsVersion);
		
		return builder.toString();
	}

	@Override
	public void fromString(String str)
	{
		super.fromString(str);
	}

	@Override
	public byte[] bodyToBytes()
	{
		// The seven strings and the state code must stay in this order to match
		// bodyFromLocalBytes.
		ITransactionStream writeStream = Container.getInstance().resolve(ITransactionStream.class, true);
		writeStream.appendString(mManufacturer);
		writeStream.appendString(mHardware);
		writeStream.appendString(mDevice);
		writeStream.appendString(mAndroidVersion);
		writeStream.appendString(mKernelVersion);
		writeStream.appendString(mCarrier);
		writeStream.appendString(mXrsVersion);
		writeStream.appendInt(getStateCode());
	
		return writeStream.toByteArray();
	}

	@Override
	public void bodyFromLocalBytes(ITransactionStream stream)
	{
		mManufacturer = stream.readString(); 
		mHardware = stream.readString();
		mDevice = stream.readString();
		mAndroidVersion = stream.readString();
		mKernelVersion = stream.readString();
		mCarrier = stream.readString();
		mXrsVersion = stream.readString();
		setStateCode(stream.readInt());
	}

	@Override
	public void bodyFromHostBytes(ITransactionStream stream)
	{
		// Host bodies end after the seven strings; the state code is left as it was.
		mManufacturer = stream.readString(); 
		mHardware = stream.readString();
		mDevice = stream.readString();
		mAndroidVersion = stream.readString();
		mKernelVersion = stream.readString();
		mCarrier = stream.readString();
		mXrsVersion = stream.readString();
	}

	/**
	 * get the Kernel version of the Android platform on this platform.
	 * 
	 * @return Kernel Version
	 */
	private String getFormattedKernelVersion() 
	{
		// The result is the os.name property, a newline, and then os.version.
		String osName = System.getProperty("os.name");
		String osVersion = System.getProperty("os.version");
		StringBuilder sb = new StringBuilder(osName);
		sb.append("\n");
		sb.append(osVersion);
		return sb.toString();
	}

	/**
	 * returns Name of the Cellular carrier
	 * @return Carrier Name as String
	 */
	private String getCarrierName()
	{
		// Stays "carrier n/a" only when the telephony service cannot be obtained; otherwise the
		// operator name is returned as given, which may be empty.
		String name = "carrier n/a";
		TelephonyManager telephonyManager = ((TelephonyManager) IgnitionApp.getContext().getSystemService(Context.TELEPHONY_SERVICE));
		if (telephonyManager != null)
			name = telephonyManager.getNetworkOperatorName();
		return name;
	}
}
