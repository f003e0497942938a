/*
 * Records detention at a scheduled stop as a driver log entry of event type 59. It carries the
 * vehicle, site, stop name, a detention number and the arrival time alongside the base entry's
 * data. bodyToBytes and bodyFromLocalBytes write and read a binary body in one fixed field order.
 * toString and fromString write and read keyed text after the base entry's text. The arrival time
 * may be null, and only the text form handles that case explicitly.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IScheduleDetentionDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class ScheduleDetentionDriverLogEntry extends DriverLogEntry implements IScheduleDetentionDriverLogEntry
{
	private String mVehicleId;
	private String mSiteId;
	private String mStopName;
	/**
	 * Written as an int in the body and under "detentionNum" in text; a missing key parses to 0.
	 */
	private int mDetentionNum;
	/**
	 * May be null: the shorter constructors leave it unset, and fromString sets null when the
	 * "arrivalTime" value is empty.
	 */
	private DTDateTime mArrivalTime;

	/************************************************************************************
	/	 Constructor. Sets the event type.
	************************************************************************************/
	public ScheduleDetentionDriverLogEntry()
	{
		super();
		setEventType(59);
	}

	public ScheduleDetentionDriverLogEntry(DTDateTime dtTime, String strLogEntry, byte byNo)
	{
		// The driver ID passed on is empty; the driver ID and all other fields come from the parsed
		// string.
		this(dtTime, "");
		// Parsed values replace what the delegated constructor set; absent keys fall back to empty
		// text, 0 or a null arrival time.
		fromString(strLogEntry);
	}

	/************************************************************************************
	/ 	Constructor. Sets the event time, driver ID and event type.
	/
	/ 	Params:
	/			dtTime = Contains the event time
	/			strDriverId = Contains the driver ID
	************************************************************************************/
	public ScheduleDetentionDriverLogEntry(DTDateTime dtTime, String strDriverId)
	{
		super(dtTime, strDriverId);
		setEventType(59);
	}

	/************************************************************************************
	/ 	Constructor. Sets the event time, driver ID, vehicle, site, stop name, detention
	/	number and arrival time.
	/************************************************************************************/
	public ScheduleDetentionDriverLogEntry(DTDateTime dtTime, String strDriverId, String strVehicleId, String strSiteId, String strStopName, int detentionNum, DTDateTime arrivalTime) {
		super(dtTime, strDriverId);
		setEventType(59);

		setVehicleId(strVehicleId);
		setSiteId(strSiteId);
		setStopName(strStopName);
		setDetentionNum(detentionNum);
		// The arrival time is stored as given, null included.
		setArrivalTime(arrivalTime);
	}

	/************************************************************************************
	/ 	Write a SCHEDULE DETENTION entry.
	************************************************************************************/
	@Override
	public byte[] bodyToBytes()
	{
		// The body order is driver ID, vehicle, site, stop name, detention number, arrival time,
		// then state code. bodyFromLocalBytes reads it back field for field, so both methods must
		// change together.
		ITransactionStream clsTransactionStream = Container.getInstance().resolve(ITransactionStream.class, true);

		clsTransactionStream.appendString(getDriverId());

		clsTransactionStream.appendString(mVehicleId);
		clsTransactionStream.appendString(mSiteId);
		clsTransactionStream.appendString(mStopName);
		clsTransactionStream.appendInt(mDetentionNum);
		clsTransactionStream.appendDateTime(mArrivalTime);
		// Here the state code comes last, after the arrival time, unlike the arrival and departure
		// entries, where it follows the stop name.
		clsTransactionStream.appendInt(getStateCode());

		return clsTransactionStream.toByteArray();
	}

	/************************************************************************************
	/ 	Load a SCHEDULE DETENTION Entry.
	************************************************************************************/
	@Override
	public void bodyFromLocalBytes(ITransactionStream clsTransactionStream)
	{
		setDriverId(clsTransactionStream.readString());

		mVehicleId = clsTransactionStream.readString();
		mSiteId = clsTransactionStream.readString();
		mStopName = clsTransactionStream.readString();
		mDetentionNum = clsTransactionStream.readInt();
		mArrivalTime = clsTransactionStream.readDateTime();
		// The state code is read last to match its last place in bodyToBytes.
		setStateCode(clsTransactionStream.readInt());

	}

	/**
	 * Reads nothing, so host bytes leave every field unchanged.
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
		StringUtils.appendParameter(strRemarks, "detentionNum", getDetentionNum());
		// A null arrival time is written as an empty value, which fromString turns back into null.
		// For example, null is written empty, read back as "", found empty by StringUtils.isEmpty,
		// and set to null.
		StringUtils.appendParameter(strRemarks, "arrivalTime", getArrivalTime() == null ? "" : getArrivalTime().toString());
		StringUtils.appendParameter(strRemarks, "mStateCode", getStateCode());

		return strRemarks.toString();
	}

    @Override
    public void fromString(String strLogEntry) {
        super.fromString(strLogEntry);
        final String strVehicleId = StringUtils.getParseValue(strLogEntry, "vehicleId", "");
        final String strSiteId = StringUtils.getParseValue(strLogEntry, "siteId", "");
        final String strStopName = StringUtils.getParseValue(strLogEntry, "stopName", "");
        final int iDetentionNum = StringUtils.getParseValue(strLogEntry, "detentionNum", 0);
        final String strArrivalTime = StringUtils.getParseValue(strLogEntry, "arrivalTime", "");

        setVehicleId(strVehicleId);
        setSiteId(strSiteId);
        setStopName(strStopName);
        setDetentionNum(iDetentionNum);
        // Non-empty text is passed to DTDateTime's string constructor; an empty or missing value
        // gives null instead.
        setArrivalTime(StringUtils.isEmpty(strArrivalTime) ? null : new DTDateTime(strArrivalTime));
        setStateCode(StringUtils.getParseValue(strLogEntry, "mStateCode", 0));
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
	public int getDetentionNum()
	{
		return mDetentionNum;
	}

	public void setDetentionNum(int detentionNum)
	{
		mDetentionNum = detentionNum;
	}

	@Override
	public DTDateTime getArrivalTime()
	{
		return mArrivalTime;
	}

	public void setArrivalTime(DTDateTime arrivalTime)
	{
		mArrivalTime = arrivalTime;
	}
}
