package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IFuelPurchaseMobileHostEvent;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;

/**
 * Driver Log Entry for capturing Fuel Purchase event
 */
public class FuelPurchaseDriverLogEntry extends DriverLogEntry implements IFuelPurchaseMobileHostEvent
{
	/**
	 * Driver log entry for a fuel purchase, stored with event type 63.
	 */
	private static final String LOG_TAG = "FuelPurchaseDriverLogEntry";
	
	/**
	 * These keys are shared by toString and fromString, so renaming one breaks parsing of strings
	 * written earlier.
	 */
	private static final String keyVol = "VOL";
	private static final String keyVU = "VU";
	private static final String keyTP = "TP";
	private static final String keyVen = "Ven";
	private static final String keyState = "State";
	private static final String keyTID = "TID";
	private static final String keyStCo = "StCo";
	private static final String keyLat = "Lat";
	private static final String keyLong = "Long";
	
	private float mVolume;	// Volume of the fuel
	private byte mVolumeUnit;	// Volume unit
	private float mPrice;	// Price of the fuel
	private String mVendor;	// Vendor name of the fuel station
	private String mStateName;	// State name of the fuel purchase
	private String mTicketId;	// Ticket ID of the fuel purchase.
	
	/**
	 * Default constructor
	 */
	public FuelPurchaseDriverLogEntry()
	{
		super();
		setEventType(63);
	}
	
	/**
	 * Constructor with all parameters
	 * @param timeStamp time of the log entry
	 * @param driverId driver id
	 * @param volume Fuel volume
	 * @param fuelPrice Fuel price
	 * @param vendor Vendor's name
	 * @param stateName state name
	 * @param ticketId ticket ID
	 * @param volumeUnit volume unit
	 * @param stateCode state code
	 */
	public FuelPurchaseDriverLogEntry(DTDateTime timeStamp, String driverId, 
										float volume, float fuelPrice, 
										String vendor, String stateName, 
										String ticketId, byte volumeUnit, int stateCode)
	{
		super(timeStamp, driverId);
		setEventType(63);
		mVolume = volume;
		mPrice = fuelPrice;
		mVendor = vendor;
		mStateName = stateName;
		mTicketId = ticketId;
		mVolumeUnit = volumeUnit;
		setStateCode(stateCode);
	}
	
	/**
	 * Get string format for debug use
	 */
	@Override
	public String toString()
	{
		StringBuilder sb = new StringBuilder(super.toString());
		// Location and serial number are written here and read back in fromString, unlike the byte
		// layout, which carries neither.
		StringUtils.appendParameter(sb, keyLat, getLat());
		StringUtils.appendParameter(sb, keyLong, getLon());
		StringUtils.appendParameter(sb, "SN", getSerialNumber());
		StringUtils.appendParameter(sb, keyVol, mVolume);
		StringUtils.appendParameter(sb, keyVU, mVolumeUnit);
		StringUtils.appendParameter(sb, keyTP, mPrice);
		StringUtils.appendParameter(sb, keyVen, mVendor);
		StringUtils.appendParameter(sb, keyState, mStateName);
		StringUtils.appendParameter(sb, keyTID, mTicketId);
		StringUtils.appendParameter(sb, keyStCo, getStateCode());
		
		return sb.toString();
	}

	@Override
	public void fromString(String str)
	{
		super.fromString(str);
		getDriverLogEntryLocation().setLat(StringUtils.getParseValue(str, keyLat, 0.0f));
        getDriverLogEntryLocation().setLon(StringUtils.getParseValue(str, keyLong, 0.0f));
        setSerialNumber(StringUtils.getParseValue(str, "SN", 0L));
		mVolume = StringUtils.getParseValue(str, keyVol, 0.0f);
		// Parsed as an int and cut to one byte, matching the single byte written by bodyToBytes.
		mVolumeUnit = (byte)StringUtils.getParseValue(str, keyVU, 0);
		mPrice = StringUtils.getParseValue(str, keyTP, 0.0f);
		mVendor = StringUtils.getParseValue(str, keyVen, "");
		mStateName = StringUtils.getParseValue(str, keyState, "");
		mTicketId = StringUtils.getParseValue(str, keyTID, "");
		// A missing state code falls back to the invalid-state marker rather than 0.
		setStateCode(StringUtils.getParseValue(str, keyStCo, GpsLocation.GPS_STATE_CODE_INVALID_VALUE));
	}

	/**
	 * Field order is the local wire layout and must match bodyFromLocalBytes one for one.
	 */
	@Override
	public byte[] bodyToBytes()
	{
		ITransactionStream writeStream = Container.getInstance().resolve(ITransactionStream.class, true);
		writeStream.appendFloat(mVolume);
		writeStream.appendByte(mVolumeUnit);
		writeStream.appendFloat(mPrice);
		writeStream.appendString(mVendor);
		writeStream.appendString(mStateName);
		writeStream.appendString(mTicketId);
		writeStream.appendInt(getStateCode());
		
		return writeStream.toByteArray();
	}

	@Override
	public void bodyFromLocalBytes(ITransactionStream stream)
	{
		mVolume = stream.readFloat(); 
		mVolumeUnit = stream.readByte();
		mPrice = stream.readFloat();
		mVendor = stream.readString();
		mStateName = stream.readString();
		mTicketId = stream.readString();
		setStateCode(stream.readInt());
	}

	/**
	 * Host bytes are ignored, so an entry read from the host keeps only base fields and defaults.
	 */
	@Override
	public void bodyFromHostBytes(ITransactionStream stream)
	{
		
	}
}
