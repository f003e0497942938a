package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IScheduleDepartureDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Driver log entry marking departure from a scheduled stop; event type 58.
 */
public class ScheduleDepartureDriverLogEntry extends DriverLogEntry implements IScheduleDepartureDriverLogEntry
{
	private String mVehicleId;
	private String mSiteId;
	private String mStopName;
	private String mScheduledStopId;
	private boolean mIsManualDeparted;

	/************************************************************************************
	/	Description: Constructor. Sets the event type.
	************************************************************************************/
	public ScheduleDepartureDriverLogEntry()
	{
		super();
		setEventType(58);
	}

	/************************************************************************************
	/	Description: Constructor. Sets the members parsed from the given string.
	************************************************************************************/
	public ScheduleDepartureDriverLogEntry(DTDateTime dtTime, String strLogEntry, byte byNo)
	{
		// The driver ID passed on is empty; the driver ID and all other fields come from the parsed
		// string.
		this(dtTime, "");
		fromString(strLogEntry);
	}

	/************************************************************************************
	/	Description: Constructor. Create ScheduleDepartureDriverLogEntry with given parameters.
	/
	/ 	Params:
	/			dtTime = Contains the event time
	/			strDriverId = Contains the driver ID
	************************************************************************************/
	public ScheduleDepartureDriverLogEntry(DTDateTime dtTime, String strDriverId)
	{
		super(dtTime, strDriverId);
		setEventType(58);
	}

	/************************************************************************************
	/ 	Description: Constructor. Sets the event time, driver ID, vehicle, site, stop name
	/				and scheduled stop ID.
	/
	/ 	Params:
	/			dtTime = Contains the event time
	/			strDriverId = Contains the driver ID
	************************************************************************************/
	public ScheduleDepartureDriverLogEntry(DTDateTime dtTime, String strDriverId, String strVehicleId, String strSiteId, String strStopName, String strScheduledStopId) {
		super(dtTime, strDriverId);
		setEventType(58);

		setVehicleId(strVehicleId);
		setSiteId(strSiteId);
		setStopName(strStopName);
		setScheduledStopId(strScheduledStopId);
	}

	/************************************************************************************
	/ 	Description: Write a SCHEDULE DEPARTURE entry.
	************************************************************************************/
	@Override
	public byte[] bodyToBytes()
	{
		ITransactionStream clsTransactionStream = Container.getInstance().resolve(ITransactionStream.class, true);

		// The body starts with the driver ID; bodyFromLocalBytes must read back in this exact
		// order.
		clsTransactionStream.appendString(getDriverId());

		clsTransactionStream.appendString(mVehicleId);
		clsTransactionStream.appendString(mSiteId);
		clsTransactionStream.appendString(mStopName);
		clsTransactionStream.appendInt(getStateCode());
		clsTransactionStream.appendString(mScheduledStopId);
		// The manual departure flag is the last body field on both the write and read sides.
		clsTransactionStream.appendBoolean(mIsManualDeparted);

		return clsTransactionStream.toByteArray();
	}

	/************************************************************************************
	/ 	Description: Load a SCHEDULE DEPARTURE Entry.
	************************************************************************************/
	@Override
	public void bodyFromLocalBytes(ITransactionStream clsTransactionStream)
	{
		setDriverId(clsTransactionStream.readString());

		mVehicleId = clsTransactionStream.readString();
		mSiteId = clsTransactionStream.readString();
		mStopName = clsTransactionStream.readString();
		setStateCode(clsTransactionStream.readInt());
		mScheduledStopId = clsTransactionStream.readString();
		mIsManualDeparted = clsTransactionStream.readBoolean();
	}

	/**
	 * Host bytes carry no body for this event, so the fields keep their defaults.
	 */
	@Override
	public void bodyFromHostBytes(ITransactionStream clsTransactionStream) {
	}
	
	@Override
	public String toString()
	{
		StringBuilder strRemarks = new StringBuilder(super.toString());

		StringUtils.appendParameter(strRemarks, "vehicleId", getLinkedVehicleName());
		StringUtils.appendParameter(strRemarks, "siteId", getSiteId());
		StringUtils.appendParameter(strRemarks, "stopName", getStopName());
		// Written under "mStateCode", the same key fromString reads the state code back from.
		StringUtils.appendParameter(strRemarks, "mStateCode", getStateCode());
		StringUtils.appendParameter(strRemarks, "scheduledStopId", getScheduledStopId());
		// Written under "mIsManualDeparted"; the "IsManualDeparted=" that fromString looks for
		// matches inside that key.
		StringUtils.appendParameter(strRemarks, "mIsManualDeparted", isManualDeparted());

		return strRemarks.toString();
	}
    
	@Override
	public void fromString(String strLogEntry) {
		super.fromString(strLogEntry);
		final String strVehicleId = StringUtils.getParseValue(strLogEntry, "vehicleId", "");
		final String strSiteId = StringUtils.getParseValue(strLogEntry, "siteId", "");
		final String strStopName = StringUtils.getParseValue(strLogEntry, "stopName", "");

		setVehicleId(strVehicleId);
		setSiteId(strSiteId);
		setStopName(strStopName);
		setStateCode(StringUtils.getParseValue(strLogEntry, "mStateCode", 0));
		mScheduledStopId = StringUtils.getParseValue(strLogEntry, "scheduledStopId", "");
		mIsManualDeparted = StringUtils.getParseValue(strLogEntry, "IsManualDeparted", false);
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
	public boolean isManualDeparted()
	{
		return mIsManualDeparted;
	}
	
	/**
	 * Despite its name, this sets the manual departure flag.
	 */
	public void setIsManualArrived(boolean isManualDeparted)
	{
		mIsManualDeparted = isManualDeparted;
	}
}
