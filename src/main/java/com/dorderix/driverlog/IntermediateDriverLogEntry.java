/*
 * Models an intermediate ELD driver log entry. Its ELD fields are kept in an EldAttributes, its
 * record-of-duty fields in a RodsAttributes, plus a comment, and these are exposed through the
 * duty-status, inspector-display and edit interfaces. bodyToBytes writes the body into a
 * transaction stream resolved from the container, and bodyFromLocalBytes rebuilds it by reading
 * the same fields in the same order. Each constructor sets the event type and the valid event code
 * list, and clone goes through the copy constructor.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.assist.RodsAttributes;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IIntermediateDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IInspectorDisplayInfo;
import com.dorderix.driverlog.contract.edit.IEventCheckDataEdit;
import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.IgnitionApp;

/**
 * Driver log entry representing an intermediate driver log.  Contains ELD related 
 * methods.
 * 
 */
public class IntermediateDriverLogEntry extends DriverLogEntry implements IIntermediateDriverLogEntry, 
IEldDutyStatusData, IInspectorDisplayInfo, IEventCheckDataEdit, IRecordSequenceEdit
{
	/**
	 * Returned by getEldEventType; this is separate from the event type 67 that each constructor
	 * passes to setEventType.
	 */
	private static final int       ELD_INTERMEDIATE_EVENT_TYPE = 2;
	
	/**
	 * Holds local time, record sequence, odometer, engine hours, vehicle id, event code, origin
	 * and accuracy; most ELD getters delegate here.
	 */
	private EldAttributes  mEldAttributes;
	/**
	 * Holds engine-on miles and hours, miles since last valid coordinate, the malfunction and
	 * diagnostic flags and the event data check.
	 */
	private RodsAttributes mRodsAttributes;
	private String                 mComment;

	/**
	 * Blank driver log entry
	 */
	public IntermediateDriverLogEntry()
	{
		super();
		setEventType(67);
		
		mEldAttributes = new EldAttributes();
		mEldAttributes.setValidEventCodeList(new int[]{1, 2});
		mRodsAttributes = new RodsAttributes();

		// Starts empty rather than null, so getComment and bodyToBytes get a string from a blank
		// entry.
		mComment = "";
	}
	
	/**
	 * Construct the driver log entry from the passed log entry.
	 */
	public IntermediateDriverLogEntry(IntermediateDriverLogEntry copyValuesFromLogEntry)
	{
		super(copyValuesFromLogEntry);
		setEventType(67);
		
		// New attribute objects are built from the source's, so this entry does not hold the
		// source's EldAttributes or RodsAttributes instances.
		mEldAttributes = new EldAttributes(copyValuesFromLogEntry.getEldAttributes());
		// Set after copying, so a copy always carries the list {1, 2} whatever the source held.
		mEldAttributes.setValidEventCodeList(new int[]{1, 2});
		mRodsAttributes = new RodsAttributes(copyValuesFromLogEntry.getRodsAttributes());
		mComment = copyValuesFromLogEntry.getComment();
	}
	
	/**
	 * Driver log entry with decent set values.
	 * 
	 * @param localDate		Log entry date\time.
	 * @param driverId		Driver associated with the log entry.
	 * @param eventCode		Event code of this log entry.
	 */
	public IntermediateDriverLogEntry(DTDateTime localDate, String driverId, int eventCode)
	{
		super(localDate, driverId);
		setEventType(67);
		
		mEldAttributes = new EldAttributes();
		mEldAttributes.setValidEventCodeList(new int[]{1, 2});
		mRodsAttributes = new RodsAttributes();

		// Only the ELD time is converted with DTUtils.toLocal; the base constructor receives
		// localDate unchanged.
		mEldAttributes.setLocalTime(DTUtils.toLocal(localDate));
		// The vehicle id is read from getLinkedVehicleName once, at construction; this class does
		// not refresh it later.
		mEldAttributes.setVehicleId(getLinkedVehicleName());
		mEldAttributes.setEventCode(eventCode);

		setComment("");
		// Only this constructor sets the record origin explicitly; the others keep what
		// EldAttributes starts with or copies.
		mEldAttributes.setRecordOrigin(1);
	}

	@Override
	public byte[] bodyToBytes()
	{
		// The order of appends defines the body layout and must match bodyFromLocalBytes field for
		// field; swapping, say, location and odometer would misread every later field.
		ITransactionStream transactionStream = Container.getInstance().resolve(ITransactionStream.class, true);
		transactionStream.appendDateTime(mEldAttributes.getLocalTime());
        transactionStream.appendShort(mEldAttributes.getRecordSequence());
		transactionStream.appendString(getLocation());	
        transactionStream.appendDouble(mEldAttributes.getOdometerMiles());
        transactionStream.appendString(mEldAttributes.getVehicleId());
        transactionStream.appendShort(mEldAttributes.getEventCode());
        transactionStream.appendShort(mEldAttributes.getRecordOrigin());
        transactionStream.appendString(getComment());	
        transactionStream.appendFloat(mRodsAttributes.getMilesSinceEngineOn());
        transactionStream.appendFloat(mRodsAttributes.getHoursSinceEngineOn());
        transactionStream.appendShort(mRodsAttributes.getMileSinceLastValidCoordinate());
        // Each flag is written as a single byte, 1 for true and 0 for false.
        transactionStream.appendByte(mRodsAttributes.isMalfunction() ? (byte) 1 : (byte) 0);
        transactionStream.appendByte(mRodsAttributes.isDiagnostic() ? (byte) 1 : (byte) 0);
        transactionStream.appendShort(mRodsAttributes.getEventDataCheck());
        transactionStream.appendByte(mEldAttributes.getVehicleInfoAccuracy());
        transactionStream.appendDouble(mEldAttributes.getEngineHours());
		
        return transactionStream.toByteArray();
	}

	@Override
	public void bodyFromLocalBytes(ITransactionStream transactionStream)
	{		
		// Reads back exactly the sequence bodyToBytes writes, starting with the local time.
		mEldAttributes.setLocalTime(transactionStream.readDateTime());
        mEldAttributes.setRecordSequence(transactionStream.readShort());
		setLocation(transactionStream.readString());	
        mEldAttributes.setOdometerMiles(transactionStream.readDouble());
        mEldAttributes.setVehicleId(transactionStream.readString());
        mEldAttributes.setEventCode(transactionStream.readShort());
        // The short read from the stream passes through EldAttributes.getRecordOrigin before it is
        // stored.
        mEldAttributes.setRecordOrigin(EldAttributes.getRecordOrigin(transactionStream.readShort()));
        setComment(transactionStream.readString());	
        mRodsAttributes.setMilesSinceEngineOn(transactionStream.readFloat());
        mRodsAttributes.setHoursSinceEngineOn(transactionStream.readFloat());
        mRodsAttributes.setMileSinceLastValidCoordinate(transactionStream.readShort());
        // Any byte other than 1, such as 2, reads back as false.
        mRodsAttributes.setMalfunction(transactionStream.readByte() == (byte) 1 ? true : false);
        mRodsAttributes.setDiagnostic(transactionStream.readByte() == (byte) 1 ? true : false);
        mRodsAttributes.setEventDataCheck(transactionStream.readShort());
        mEldAttributes.setVehicleInfoAccuracy(transactionStream.readByte());
        mEldAttributes.setEngineHours(transactionStream.readDouble());
	}
	
	@Override
	public void bodyFromHostBytes(ITransactionStream transactionStream){}

	@Override
	public String getTitleLabel()
	{
		return IgnitionApp.getContext().getString(R.string.event_remark_type_intermediate_event);
	}

	@Override
	public String getBodyLabel()
	{
		return getLocation();
	}

	@Override
	public String getInspectionLabel() 
	{
		return IgnitionApp.getContext().getString(R.string.eld_event_title_intermediate_location);
	}
	
	@Override
	public DTDateTime getLocalTime()
	{
		return mEldAttributes.getLocalTime();
	}
	

	@Override
	public int getEventCode() 
	{
		return mEldAttributes.getEventCode();
	}

	@Override
	public int getSequenceId()
	{
		return mEldAttributes.getRecordSequence();
	}

	@Override
	public int getEldEventType()
	{
		return ELD_INTERMEDIATE_EVENT_TYPE;
	}
	
	@Override
	public float getOdometer() 
	{
		// Stored as a double in EldAttributes and narrowed to float here, as getEngineHours also
		// does.
		return (float)mEldAttributes.getOdometerMiles();
	}

	@Override
	public float getEngineHours()
	{
		return (float)mEldAttributes.getEngineHours();
	}

	@Override
	public String getEldVehicleId()
	{
		return mEldAttributes.getVehicleId();
	}

	@Override
	public DTDateTime getTimeStamp()
	{
		// Delegates to the inherited timestamp, which is separate from the ELD local time returned
		// by getLocalTime.
		return getTimestamp();
	}

	@Override
	public String getComment()
	{
		return mComment;
	}
	
	/**
	 * Set the comment associated with entry.
	 * 
	 * @param comment	Comment for entry.
	 */
	public void setComment(String comment)
	{
		mComment = comment;
	}

	@Override
	public float getEngineHoursSinceEngineOn()
	{
		return mRodsAttributes.getHoursSinceEngineOn();
	}

	@Override
	public float getMilesSinceEngineOn()
	{
		return mRodsAttributes.getMilesSinceEngineOn();
	}
	
	@Override
	public short getMilesSinceLastValidCoordinate()
	{
		return mRodsAttributes.getMileSinceLastValidCoordinate();
	}

	@Override
	public int getEventDataCheck()
	{
		return mRodsAttributes.getEventDataCheck();
	}

	@Override
	public float getLatitude()
	{
		return getLat();
	}

	@Override
	public float getLongitude()
	{
		return getLon();
	}

	@Override
	public boolean getDiagnostic()
	{
		return mRodsAttributes.isDiagnostic();
	}

	@Override
	public boolean getMalfunction()
	{
		return mRodsAttributes.isMalfunction();
	}

	@Override
	public int getRecordOrigin()
	{
		return mEldAttributes.getRecordOrigin();
	}

	@Override
	public byte getVehicleInfoAccuracy()
	{
		return mEldAttributes.getVehicleInfoAccuracy();
	}

	@Override
	public EldAttributes getEldAttributes()
	{
		// Returns the held object itself, so changes made through it affect this entry and its
		// serialized bytes.
		return mEldAttributes;
	}

	public RodsAttributes getRodsAttributes()
	{
		return mRodsAttributes;
	}

	@Override
	public void calculateEventCheckData()
	{
		// The computation lives in RodsAttributes, which is given this entry and its driver id.
		mRodsAttributes.calculateEventCheckData(this, getDriverId());
	}

	@Override
	public void nextRecordSequence()
	{
		// The sequence lives in EldAttributes; getSequenceId returns it and bodyToBytes writes it
		// as a short.
		mEldAttributes.nextRecordSequence();		
	}

	@Override
	public IDriverLogEntry clone()
	{
		// Cloning runs the copy constructor, so the clone gets new attribute objects and the valid
		// event codes reset to {1, 2}.
		return new IntermediateDriverLogEntry(this);
	}
}
