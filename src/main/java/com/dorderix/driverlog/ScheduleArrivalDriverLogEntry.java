/*
 * Records a driver's arrival at a scheduled stop as a driver log entry of event type 57. The entry
 * holds the vehicle, site, stop name, scheduled stop ID and a manual-arrival flag alongside the
 * base entry's data. bodyToBytes and bodyFromLocalBytes write and read a binary body in one fixed
 * field order. toString and fromString write and read keyed text parameters after the base entry's
 * own text. Each pair must be changed together, because each reader depends on the order or keys
 * its writer uses.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IScheduleArrivalDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class ScheduleArrivalDriverLogEntry extends DriverLogEntry implements IScheduleArrivalDriverLogEntry
{
	/**
	 * Returned by getLinkedVehicleName, and written under the "vehicleId" key and into the byte
	 * body.
	 */
	private String mVehicleId;
	private String mSiteId;
	private String mStopName;
	private String mScheduledStopId;
	/**
	 * No constructor sets this flag, so it starts false. It changes only through
	 * setIsManualArrived, bodyFromLocalBytes or fromString.
	 */
	private boolean mIsManualArrived;

	/************************************************************************************
	/	Description: Constructor. Sets the event type.
	************************************************************************************/
	public ScheduleArrivalDriverLogEntry()
	{
		super();
		// Event type 57 marks this entry kind; each constructor that calls super directly sets it
		// right after.
		setEventType(57);
	}

	/************************************************************************************
	/	Description: Constructor. Sets the members parsed from the given string.
	************************************************************************************/
	public ScheduleArrivalDriverLogEntry(DTDateTime dtTime, String strLogEntry, byte byNo)
	{
		// The driver ID passed on is empty; every field, the driver ID included, comes from the
		// parsed string.
		this(dtTime, "");
		// fromString runs after the delegated constructor, so the parsed values replace what it
		// set; keys absent from the string fall back to empty text, 0 or false.
		fromString(strLogEntry);
	}


	/************************************************************************************
	/	Description: Constructor. Create ScheduleArrivalDriverLogEntry with given parameters.
	/
	/ 	Params:
	/			dtTime = Contains the event time
	/			strDriverId = Contains the driver ID
	************************************************************************************/
	public ScheduleArrivalDriverLogEntry(DTDateTime dtTime, String strDriverId)
	{
		super(dtTime, strDriverId);

		setEventType(57);
	}

	/************************************************************************************
	/ 	Description: Constructor. Sets the event time, driver ID, vehicle, site, stop name
	/				and scheduled stop ID.
	/
	/ 	Params:
	/			dtTime = Contains the event time
	/			strDriverId = Contains the driver ID
	************************************************************************************/
	public ScheduleArrivalDriverLogEntry(DTDateTime dtTime, String strDriverId, String strVehicleId, String strSiteId, String strStopName, String strScheduledStopId)
	{
		super(dtTime, strDriverId);

		setEventType(57);

		setVehicleId(strVehicleId);
		setSiteId(strSiteId);
		setStopName(strStopName);
		setScheduledStopId(strScheduledStopId);
	}

	/************************************************************************************
	/ 	Description: Write a SCHEDULE ARRIVAL entry.
	************************************************************************************/
	@Override
	public byte[] bodyToBytes()
	{
		// The fields follow in a fixed order that bodyFromLocalBytes reads back one for one, so
		// adding or moving a field means changing both methods.
		ITransactionStream clsTransactionStream = Container.getInstance().resolve(ITransactionStream.class, true);

		clsTransactionStream.appendString(getDriverId());

		clsTransactionStream.appendString(mVehicleId);
		clsTransactionStream.appendString(mSiteId);
		clsTransactionStream.appendString(mStopName);
		// The state code sits between the stop name and the scheduled stop ID, unlike the
		// detention entry, where it comes last.
		clsTransactionStream.appendInt(getStateCode());
		clsTransactionStream.appendString(mScheduledStopId);
		clsTransactionStream.appendBoolean(mIsManualArrived);

		return clsTransactionStream.toByteArray();
	}

	/************************************************************************************
	/ 	Description: Load a SCHEDULE ARRIVAL Entry.
	************************************************************************************/
	@Override
	public void bodyFromLocalBytes(ITransactionStream clsTransactionStream)
	{
		// Reads in exactly the order bodyToBytes wrote: driver ID, vehicle, site, stop name, state
		// code, scheduled stop ID, then the flag. A shift by one field would misread every later
		// value.
		setDriverId(clsTransactionStream.readString());

		mVehicleId = clsTransactionStream.readString();
		mSiteId = clsTransactionStream.readString();
		mStopName = clsTransactionStream.readString();
		setStateCode(clsTransactionStream.readInt());
		mScheduledStopId = clsTransactionStream.readString();
		mIsManualArrived = clsTransactionStream.readBoolean();
	}

	/**
	 * Reads nothing from the stream, so host bytes leave every field as it was.
	 */
	@Override
	public void bodyFromHostBytes(ITransactionStream clsTransactionStream) {
	}

	@Override
	public String toString()
	{
		StringBuilder strRemarks = new StringBuilder(super.toString());

		// The vehicle ID goes out through getLinkedVehicleName under "vehicleId", the key
		// fromString reads it back from.
		StringUtils.appendParameter(strRemarks, "vehicleId", getLinkedVehicleName());
		StringUtils.appendParameter(strRemarks, "siteId", getSiteId());
		StringUtils.appendParameter(strRemarks, "stopName", getStopName());
		// The state code is written under "mStateCode", the same key fromString reads back.
		StringUtils.appendParameter(strRemarks, "mStateCode", getStateCode());
        StringUtils.appendParameter(strRemarks, "scheduledStopId", getScheduledStopId());
        // Written under "mIsManualArrived"; the "IsManualArrived=" that fromString looks for
        // matches inside that key.
        StringUtils.appendParameter(strRemarks, "mIsManualArrived", isManualArrived());
		
		return strRemarks.toString();
	}

    @Override
    public void fromString(String strLogEntry) {
        // The base entry is parsed first; each key below that is absent takes its default, so a
        // string without "vehicleId" gives an empty vehicle ID.
        super.fromString(strLogEntry);
        final String strVehicleId = StringUtils.getParseValue(strLogEntry, "vehicleId", "");
        final String strSiteId = StringUtils.getParseValue(strLogEntry, "siteId", "");
        final String strStopName = StringUtils.getParseValue(strLogEntry, "stopName", "");

        setVehicleId(strVehicleId);
        setSiteId(strSiteId);
        setStopName(strStopName);
        setStateCode(StringUtils.getParseValue(strLogEntry, "mStateCode", 0));
        mScheduledStopId = StringUtils.getParseValue(strLogEntry, "scheduledStopId", "");
        mIsManualArrived = StringUtils.getParseValue(strLogEntry, "IsManualArrived", false);
    }

	@Override
	public String getLinkedVehicleName() 
	{
		return mVehicleId;
	}

	public void setVehicleId(String strVehicleId)
	{
		mVehicleId = strVehicleId;
	}
	
	@Override
	public String getSiteId() 
	{
		return mSiteId;
	}

	public void setSiteId(String strSiteId)
	{
		mSiteId = strSiteId;
	}
	
	@Override
	public String getStopName()
	{
		return mStopName;
	}

	public void setStopName(String strStopName)
	{
		mStopName = strStopName;
	}

	@Override
	public String getScheduledStopId() 
	{
		return mScheduledStopId;
	}

	public void setScheduledStopId(String strScheduledStopId)
	{
		mScheduledStopId = strScheduledStopId;
	}

	@Override
	public boolean isManualArrived() {
		return mIsManualArrived;
	}
	
	public void setIsManualArrived(boolean isManualArrived) {
		mIsManualArrived = isManualArrived;
	}
}
