package com.pelrarel.ignition.http.request;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.gson.JsonObject;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.AvlDiagnosticData;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StreamByteBuffer;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.TimeCorrection;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.common.MemoryDiagnosticData;

import java.util.Calendar;

/**
 * Ping Request.
 */
public class PingRequest extends HttpRequest
{
	/** The Constant for logging. */
	private static final String LOG_TAG = "PingRequest";
	
	/** Service ID. */
	private static final int SERVICE_ID = 104;
	
	/** Ping record ID. */
	public static final int RECORD_TYPE = 1;

	/** The application name. */
	private String mAppName;

	/** The application version. */
	private String mVersion;
	
	/**
	 * Built only by the public constructor; a request parsed from bytes leaves it null.
	 */
	private String mDiagnosticInformation;

	/**
	 * Instantiates a new ping request.
	 * 
	 * @param uniqueId
	 *            the unique id
	 * @param userName
	 *            the user name
	 * @param password
	 *            the password
	 * @param webServiceProtocol
	 *            the web service protocol
	 * @param apiVersion
	 *            the api version
	 * @param appName
	 *            the app name
	 * @param appVersion
	 *            the app version
	 */
	public PingRequest(String uniqueId, String userName, String password, String webServiceProtocol, long apiVersion, int recordId, int apiVersionNumber, String appName, String appVersion)
	{
		super(SERVICE_ID, RECORD_TYPE, uniqueId, userName, password, webServiceProtocol, apiVersion, recordId, apiVersionNumber);
		
		mAppName = appName;
		mVersion = appVersion;
		
		// Captured once at construction, so the diagnostics reflect that moment and not the send
		// time.
		mDiagnosticInformation = generateDiagnosticInfo();
	}
	/**
	 * Instances a new ping request from a byte array.
	 * @param recordBytes the byte array to retrieve record information from.
	 */
	PingRequest(byte[] recordBytes)
	{
		// Package-private; only mAppName and mVersion are restored from the bytes.
		super(recordBytes);
	}
	
	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToBytes()
	 */
	@Override
	public byte[] bodyToBytes()
	{
		StreamByteBuffer requestContentWrapper = new StreamByteBuffer();

		/*
		 * App version followed by the diagnostic information
		 */
		requestContentWrapper.appendStrings(mAppName, mVersion + ": " + mDiagnosticInformation);

		return requestContentWrapper.toByteArray();
	}

	/**
	 * Gets the app name.
	 * 
	 * @return the app name
	 */
	public String getAppName()
	{
		return mAppName;
	}

	/**
	 * Gets the app version.
	 * 
	 * @return the app version
	 */
	public String getAppVersion()
	{
		return mVersion;
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#bodyToString()
	 */
	@Override
	public String bodyToString()
	{
		StringBuilder b = new StringBuilder();
		
		b.append("mAppName=");
		b.append(mAppName);		
		b.append("|mVersion=");
		b.append(mVersion);
		b.append("|mDiagnosticInformation=");
		b.append(mDiagnosticInformation);
		
		return b.toString();
	}

	/**
	 * @see com.pelrarel.ignition.http.request.HttpRequest#readBodyContent(com.dorderix.stream.contract.ITransactionStream)
	 */
	@Override
	public void readBodyContent(ITransactionStream stream)
	{
		mAppName = stream.readString();
		// The second string holds the version followed by ": " and the JSON, exactly as it was
		// written.
		mVersion = stream.readString();
	}

	/**
	 * Generates JSON diagnostic data.
	 * 
	 * The response data that is populated in this method will be used for debugging and analysis of time related issues.
	 * Generated diagnostic information is logged and sent to host in the Ping request.
	 * 
	 * @return JSON String containing diagnostic data
	 */
	private String generateDiagnosticInfo()
	{
		JsonObject timeDiagnosticInfo = new JsonObject();

		final DTDateTime now = new DTDateTime(Calendar.getInstance().getTime());

		// A raw device-clock copy, logged next to the corrected time from DTDateTime.now() so the
		// two can be compared.
		DTDateTime deviceTimeNow = new DTDateTime(now.getTime());
		
		final DTDateTime hostDateTime = TimeCorrection.getHostTime();
		
		// The AVL time that host returned in response
		final DTDateTime avlTime = TimeCorrection.getAvlTime();

		// Mobile device time when ping or Avl command was sent to host
		final DTDateTime avlTimeReceivedAtTime = TimeCorrection.getAvlTimeObtainedAtTime();

		// Mobile device time when the real time clock was set based on the AVL time from host
		final DTDateTime clockFixTime = TimeCorrection.getCorrectionFixAppliedAtTime();
		
		
		// Mobile device GPS time - if available 
		DTDateTime mobileGpsTime = null;
		// The GPS time is optional; lost permission only logs a warning and the field stays null.
		try
		{
			Context context = IgnitionApp.getContext();

			final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null)
			{
				// The last known fix may be stale, so its time can lag the current clock.
				final Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				if (location != null)
				{
					mobileGpsTime = new DTDateTime(location.getTime());
				}
			}
		}
		catch (SecurityException ex) 
		{
		    //This device doesn't have location services or location permission has been denied.
			Logger.get().w(LOG_TAG, "generateDiagnosticInfo(): SecurityException", ex);
		}
		
		// Time diagnostic data
		timeDiagnosticInfo.addProperty("CurrentCorrectionFixValue", TimeCorrection.getCorrectionFix());
		// Each nullable time is added as a JSON null, keeping every key present in the output.
		timeDiagnosticInfo.addProperty("DateTimeFromHostUtc", hostDateTime != null ? hostDateTime.toUniversalString() : null);
		timeDiagnosticInfo.addProperty("DeviceTimeUtc", deviceTimeNow.toUniversalString());
		timeDiagnosticInfo.addProperty("CorrectedTerminalTimeUtc", DTDateTime.now().toUniversalString());
		timeDiagnosticInfo.addProperty("MobileGpsTimeUtc", mobileGpsTime != null ? mobileGpsTime.toUniversalString() : null);
		timeDiagnosticInfo.addProperty("AvlTimeUtc", avlTime != null ? avlTime.toUniversalString() : null);
		timeDiagnosticInfo.addProperty("ObtainedAvlTimeUtc", avlTimeReceivedAtTime != null ? avlTimeReceivedAtTime.toUniversalString() : null);
		timeDiagnosticInfo.addProperty("CorrectionFixAppliedAtTimeUtc", clockFixTime != null ? clockFixTime.toUniversalString() : null);
		timeDiagnosticInfo.addProperty("CorrectionFixMethod", TimeCorrection.getAdjustClockMethod());
		
		IObcManager obcManager = Container.getInstance().resolve(IObcManager.class);
		// With no paired OBC, or no AVL data, the three AVL delta fields are left out entirely.
		IObc obc = obcManager.get();
		if (obc != null)
		{
			final AvlDiagnosticData diagnosticData = obc.getAvlDiagnosticData();
			if (diagnosticData != null)
			{
				timeDiagnosticInfo.addProperty("AvlCommandResponseTime", diagnosticData.getAvlCommandResponseTime());
				timeDiagnosticInfo.addProperty("VehicleToMobileDeltaTime", diagnosticData.getVehicleToMobileDeltaTime());
				timeDiagnosticInfo.addProperty("VehicleToHosDeltaTime", diagnosticData.getVehicleToHosDeltaTime());
			}
		}
		
		// Memory diagnostic data
		JsonObject memoryDiagnosticObject = new JsonObject();

		// Memory figures are read in the same call, so they describe the moment the ping was
		// built.
		final MemoryDiagnosticData memoryDiagnosticData = MemoryDiagnosticData.getMemoryDiagnosticData();
	
		memoryDiagnosticObject.addProperty("TotalMemory", memoryDiagnosticData.getTotalMemory());
		memoryDiagnosticObject.addProperty("FreeMemory", memoryDiagnosticData.getFreeMemory());
		memoryDiagnosticObject.addProperty("MaxHeap", memoryDiagnosticData.getMaxHeap());
		memoryDiagnosticObject.addProperty("UsedMemory", memoryDiagnosticData.getUsedMemory());
		memoryDiagnosticObject.addProperty("AvailableHeap", memoryDiagnosticData.getAvailableHeap());
		memoryDiagnosticObject.addProperty("AvailableHeapPercent", memoryDiagnosticData.getAvailableHeapPercent());
		
		// Compile all data together into single JSON object
		JsonObject rootObject = new JsonObject();
		rootObject.add("TimeDiagnosticInfo", timeDiagnosticInfo);
		rootObject.add("MemoryDiagnosticInfo", memoryDiagnosticObject);
		
		// Convert to JSON string
		String jsonString = rootObject.toString();
		
		// Log for debug
		Logger.get().v(LOG_TAG, "generateDiagnosticInfo():\n" + jsonString);
		
		return jsonString;
	}
}
