/*
 * Records that a driver accepted unassigned activity, as event type 107 with record version 1. The
 * body holds a GPS date-time, an event number and a UUID linking the pair. bodyToBytes writes
 * these, and bodyFromLocalBytes reads them back in the same order; host bodies are not parsed.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IHosAcceptedUnassignedActivityLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.UUID;

public class HosAcceptedUnassignedActivityLogEntry  extends DriverLogEntry implements IHosAcceptedUnassignedActivityLogEntry
{
	/**
	 * Set as the record version in both constructors so that stored and rebuilt entries agree.
	 */
	private static final int EVENT_VERSION = 1;
	
	private DTDateTime  mGpsDateTime;
	private long  mEventNumber;
	private UUID  mUvaPairGuid;
	
	public HosAcceptedUnassignedActivityLogEntry()
	{
		super();
		setEventType(107);
		setRecordVersion(EVENT_VERSION);
	}
	
	public HosAcceptedUnassignedActivityLogEntry(DTDateTime timestamp, String driverId, long eventNumber, UUID uvaPairGuid)
	{
		super(timestamp, driverId);
		setEventType(107);
		setRecordVersion(EVENT_VERSION);
		// The GPS time starts as the entry timestamp given to the base constructor; setGpsDateTime
		// can replace it.
		mGpsDateTime = getTimestamp();
		mEventNumber = eventNumber;
		mUvaPairGuid = uvaPairGuid;
	}
	
	@Override
	public  byte[] bodyToBytes()
	{
		ITransactionStream writeStream = Container.getInstance().resolve(ITransactionStream.class, true);
		writeStream.appendDateTime(mGpsDateTime);
		writeStream.appendLong(mEventNumber);
		// The date, long, UUID order must match bodyFromLocalBytes.
		writeStream.appendUuid(mUvaPairGuid);
		
		return writeStream.toByteArray();
	}
	
	@Override
	public  void bodyFromLocalBytes(ITransactionStream stream)
	{
		mGpsDateTime = stream.readDateTime();
		mEventNumber = stream.readLong();
		mUvaPairGuid = stream.readUuid();
	}
	
	/**
	 * Nothing is read, so an entry built with the no-argument constructor keeps a null GPS time, a
	 * null UUID and event number 0.
	 */
	@Override
	public  void bodyFromHostBytes(ITransactionStream stream)
	{
		
	}
	
	@Override
	public DTDateTime getGpsDateTime()
	{
		return mGpsDateTime;
	}

	@Override
	public void setGpsDateTime(DTDateTime gpsDateTime)
	{
		mGpsDateTime = gpsDateTime;
	}
	
	@Override
	public long  getEventNumber()
	{
		return mEventNumber;
	}
	
	@Override
	public  void setEventNumber(long eventNumber)
	{
		mEventNumber = eventNumber;
	}
	
	@Override
	public UUID  getUvaPairGuid()
	{
		return mUvaPairGuid;
	}
	
	@Override
	public void setUvaPairGuid(UUID uvaPairGuid)
	{
		mUvaPairGuid = uvaPairGuid;
	}
	
	/** 
	 * ToString function
	 * @return - String value representation of the class
	 */
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(super.toString());
		StringUtils.appendParameter(builder, "GPSTime ", mGpsDateTime);
		StringUtils.appendParameter(builder, "EventNum ", mEventNumber);
		// A null UUID is passed on as null to notNullStr instead of calling toString on it.
		StringUtils.appendParameter(builder, "UPairG", StringUtils.notNullStr(getUvaPairGuid() == null ? null : getUvaPairGuid().toString()));
		return builder.toString();
	}
}
