/*
 * Abstract base for driver log entries. It holds the common fields (event type, record version,
 * timestamp, OBC serial number, driver ID and database row id) and delegates location and edit
 * state to a DriverLogEntryLocation and a DriverLogEntryEdit it owns. Local serialization writes a
 * fixed header followed by the subclass body from bodyToBytes, and parsing reads the header back
 * in that order before handing the stream to bodyFromLocalBytes. A second extra-bytes stream
 * carries the final edit action plus an optional subclass extension. Host parsing reads an edit
 * action, a timestamp and location text before bodyFromHostBytes. Local parse failures are logged
 * and recorded in isParseOk rather than thrown.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.assist.DriverLogEntryLocation;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;

public abstract class DriverLogEntry implements IDriverLogEntry, IDriverLogEntryEdit, IDriverLogEntryLocation, Serializable, Cloneable
{
	private static final String LOG_TAG = DriverLogEntry.class.getSimpleName();
	
	protected static final String COMMA = ",";
    static final String keySN = "SN";
	private static final String keyTime = "time";
    private static final String keyDid = "did";
    
    /**
     * Written as the second header byte, so a parsed entry reports the version it was stored with.
     */
    private static final int RECORD_VERSION = 1;
    public static final byte STV_1 = 1;
	
	/**
	 * Stays 20 unless a subclass constructor calls setEventType, for example with 101.
	 */
	private int mDriverLogEntryType = 20;
    private int mRecordVersion = RECORD_VERSION;
    private DTDateTime mTimestamp = null;
    private long mSerialNumber = 0;
    private String mDriverId = "";
    /**
     * Stays -1 until setDbRawId assigns a value.
     */
    private long mDbRawId = -1;
    private short mRecordSequence;
    private DriverLogEntryEdit mDriverLogEntryEdit;
    private DriverLogEntryLocation mDriverLogEntryLocation;

    /**
     * Only the two local parse methods set this to false, and nothing in this class sets it back
     * to true.
     */
    private boolean mIsParseOk = true;
    private final IPortableIoC mContainer;
    
    /**
     * The copy gets its own location and edit objects through their copy constructors but shares
     * the timestamp reference. mRecordSequence is left at its default 0, and the container is
     * resolved again.
     */
    public DriverLogEntry(DriverLogEntry copy)
    {
    	mDriverLogEntryType = copy.mDriverLogEntryType;
    	mRecordVersion = copy.mRecordVersion;
    	mTimestamp = copy.mTimestamp;
    	mDriverLogEntryLocation = new DriverLogEntryLocation(copy.mDriverLogEntryLocation);
    	mSerialNumber = copy.mSerialNumber;
    	mDriverId = copy.mDriverId;
    	mDbRawId = copy.mDbRawId;
    	mDriverLogEntryEdit = new DriverLogEntryEdit(copy.mDriverLogEntryEdit);
    	mIsParseOk = copy.mIsParseOk;
    	mContainer = Container.getInstance();
    }

    /**
     * Creates a new instance of the DriverLogEntry class and sets the timestamp as specified.
     *
     * @param timestamp The timestamp for this DriverLogEntry instance. If null, the current time is used.
     */
    private DriverLogEntry(DTDateTime timestamp)
    {
        // Calling this() first creates the location and edit objects that the following lines
        // configure. A null timestamp is replaced by now(), and that single value feeds the entry,
        // the location lookup and the edited time.
        this();
    	if(timestamp==null)
    	{
    		timestamp = DTDateTime.now();
    	}
    	mTimestamp = timestamp;
        LinkedObc obc = VehicleApplication.getLinkedObc();
        
        // The serial number is taken only when the linked OBC is associated to a driver; otherwise
        // it stays 0.
        if(obc.isAssociatedToDriver())
        {
        	mSerialNumber = obc.getSerialNoLong();
        }
        mDriverLogEntryLocation.setLatLon(timestamp);
        mDriverLogEntryEdit.setRecordStatus(1);
        mDriverLogEntryEdit.setEditedTime(timestamp);
    }

	/**
     * Creates a new instance of the DriverLogEntry class and sets the timestamp and driver ID as specified.
     *
     * @param timestamp The timestamp for this DriverLogEntry instance. If null, the current time is used.
     * @param driverId  A driver ID that's the driver associated with a DriverLogEntry instance.
     */
	public DriverLogEntry(DTDateTime timestamp, String driverId)
    {
		this(timestamp);
        setDriverId(driverId);
    }
	
    public DriverLogEntry()
    {
    	// The timestamp stays null until it is set or parsed, in which case toFullString prints
    	// "Ts=null".
    	mContainer = Container.getInstance();
    	
    	mDriverLogEntryLocation = new DriverLogEntryLocation();
    	mDriverLogEntryEdit = new DriverLogEntryEdit();
    }
	
    public String getLinkedVehicleName()
    {
		LinkedObc obc = VehicleApplication.getLinkedObc();
		return obc.getVehicleName();
    }

	@Override
	public int getRecordVersion()
	{
		return mRecordVersion;
	}

	public void setRecordVersion(int recordVersion)
	{
		this.mRecordVersion = recordVersion; 
	}

	public void setTimestamp(long timestamp)
	{
		// Unlike the DTDateTime overload, this one has no null case and always builds a new
		// DTDateTime.
		mTimestamp = new DTDateTime(timestamp);
	}

	@Override
	public GpsLocation getGPSLocation()
	{
		// Builds a new GpsLocation on each call from the location's current latitude, longitude
		// and state code.
		return new GpsLocation(mDriverLogEntryLocation.getLat(), mDriverLogEntryLocation.getLon(), mDriverLogEntryLocation.getStateCode());
	}

	/**
     * Indicates whether this instance was successfully parsed.
     */
	public boolean isParseOk()
	{
		return mIsParseOk;
	}

	@Override
	public DriverLogEntryEdit getDriverLogEntryEdit()
	{
		return mDriverLogEntryEdit;
	}

	public DriverLogEntryLocation getDriverLogEntryLocation()
	{
		return mDriverLogEntryLocation;
	}

    @Override
    public String toString()
    {
    	StringBuilder stringBuilder = new StringBuilder();

    	// fromString reads these values back by searching for "time=" and "did=" and stopping at
    	// ";", so the format appendParameter writes must match those delimiters.
    	StringUtils.appendParameter(stringBuilder, keyTime, DTUtils.notNullStr(getTimestamp()));
    	StringUtils.appendParameter(stringBuilder, keyDid, StringUtils.notNullStr(getDriverId()));
    	
    	return stringBuilder.toString();
    }

    public void fromString(String message)
    {
    	DTDateTime localTimestamp = new DTDateTime(StringUtils.getValueStartingWith(message, keyTime + "=", ";", ""));
    	setTimestamp(localTimestamp);
    	
		// A missing "did" key yields the default empty string, which setDriverId stores as is.
		setDriverId(StringUtils.getValueStartingWith(message, keyDid + "=", ";", ""));
    }
    
    @Override
    public String toFullString()
    {
    	// The output is the event type, the universal timestamp and the serial number, followed by
    	// the subclass toString, for example "Type=101;Ts=...;SN=0;" and then the parameters.
    	return new StringBuilder("Type=").append(getEventType()).append(";")
    		.append("Ts=").append(getTimestamp()==null?"null":getTimestamp().toUniversalString())
    		.append(";").append(keySN).append("=").append(getSerialNumber())
    		.append(";").append(toString()).toString();
    }

	@Override
	public int getEventType()
	{
		return mDriverLogEntryType;
	}

    public void setEventType(int driverLogEntryType)
    {
       this.mDriverLogEntryType = driverLogEntryType;
    }

	@Override
	public String getDriverId()
	{
		return mDriverId;
	}

    public void setDriverId(String driverId)
    {
        // A null ID goes through notNullStr before trimming, and surrounding spaces are removed,
        // so " D1 " is stored as "D1".
        mDriverId = StringUtils.notNullStr(driverId).trim();
    }

	@Override
	public DTDateTime getTimestamp()
	{
		return mTimestamp;
	}

	/**
     * Sets the timestamp for this instance.
     *
     * @param timestamp The new timestamp. If null, the current time is used.
     */
	@Override
	public void setTimestamp(DTDateTime timestamp)
	{
		if(timestamp==null)
    	{
    		timestamp = DTDateTime.now();
    	}
    	mTimestamp = timestamp;
	}

	@Override
	public long getSerialNumber()
	{
		return mSerialNumber;
	}

    public void setSerialNumber(long serialNumber)
    {
        this.mSerialNumber = serialNumber;
    }

	/**
     * Gets a unique database identifier associated with this DriverLogEntry instance.
     */
	@Override
	public long getDbRawId()
	{
		return mDbRawId;
	}

	/**
     * Sets a unique database identifier associated with this DriverLogEntry instance.
     */
	@Override
	public void setDbRawId(long value)
	{
		mDbRawId = value;
	}

    /**
     * Contains the latitude portion of a driver log event’s last known GPS location. It is a floating point
     * value used in combination with the Longitude to describe a location’s coordinates.
     */
    @Override
    public float getLat()
    {
    	return mDriverLogEntryLocation.getLat();
    }

	@Override
    public float getLon()
    {
    	return mDriverLogEntryLocation.getLon();
    }

    @Override
    public String getLocation()
    {
    	return mDriverLogEntryLocation.getLocation();
    }

    @Override
    public void setLocation(String location)
    {
    	mDriverLogEntryLocation.setLocation(location);
    }

    @Override
    public String getManualLocation()
    {
    	return mDriverLogEntryLocation.getManualLocation();
    }

    @Override
    public void setManualLocation(String manualLocation)
    {
    	mDriverLogEntryLocation.setManualLocation(manualLocation);
    }

    @Override
    public String getRawLocation()
    {
    	return mDriverLogEntryLocation.getRawLocation();
    }

    @Override
    public String getCoordinatesLabel()
    {
    	return mDriverLogEntryLocation.getCoordinatesLabel();
    }

    @Override
    public String getInvalidCoordinatesLabel()
    {
    	return mDriverLogEntryLocation.getInvalidCoordinatesLabel();
    }

    /**
     * Returns the region code of the location.
     */
    @Override
    public int getStateCode()
    {
    	return mDriverLogEntryLocation.getStateCode();
    }

    @Override
    public void setStateCode(int stateCode)
    {
    	mDriverLogEntryLocation.setStateCode(stateCode);
    }

    @Override
    public void setLocation(GpsLocation gpsLocation, String location, String manualLocation)
    {
    	mDriverLogEntryLocation.setLocation(gpsLocation, location, manualLocation);
    }

    @Override
    public boolean isLocationValid(byte accuracy)
    {
    	return mDriverLogEntryLocation.isLocationValid(accuracy);
    }

	@Override
	public boolean isGpsLocationValid()
	{
		return mDriverLogEntryLocation.isGpsLocationValid();
	}

    @Override
    public boolean isManualLocationValid(byte accuracy)
    {
    	return mDriverLogEntryLocation.isManualLocationValid(accuracy);
    }

    @Override
    public String getLatitude(float latitude, byte positionAccuracy)
    {
		return mDriverLogEntryLocation.getLatitude(latitude, positionAccuracy);
    }

	@Override
    public String getLongitude(float longitude, byte positionAccuracy)
    {
		return mDriverLogEntryLocation.getLongitude(longitude, positionAccuracy);
    }

    @Override
    public boolean isLocationEnteredByTimeOut()
    {
		return mDriverLogEntryLocation.isLocationEnteredByTimeOut();
    }
    
	@Override
    public final byte[] toLocalBytes()
    {
        ITransactionStream stream = mContainer.resolve(ITransactionStream.class, true);
        // The header is written as type byte, version byte, timestamp, latitude float, longitude
        // float and serial long. fromLocalBytes reads it in exactly this order, and the subclass
        // body is appended only when it is non-empty.
        stream.appendByte(mDriverLogEntryType);
        stream.appendByte(mRecordVersion);
        stream.appendDateTime(mTimestamp);
        stream.appendFloat(mDriverLogEntryLocation.getLat());
        stream.appendFloat(mDriverLogEntryLocation.getLon());
        stream.appendLong(getSerialNumber());
        byte[] bodyBytes = bodyToBytes();
	    if(bodyBytes!=null && bodyBytes.length>0)
	    {
	        stream.appendBytes(bodyBytes);
	    }
        return stream.toByteArray();
    }

	@Override
	public final byte[] toLocalExtraBytes()
	{
        ITransactionStream stream = mContainer.resolve(ITransactionStream.class, true);
        // The extra stream starts with the final edit action as an int. Because
        // fromLocalExtraBytes checks canReadInt, it also accepts input without this value.
        stream.appendInt(mDriverLogEntryEdit.getFinalEditAction());
	    byte[] bodyBytes = bodyToExtraBytes();
	    if(bodyBytes!=null && bodyBytes.length>0)
	    {
	        stream.appendBytes(bodyBytes);
	    }
		return stream.toByteArray();
	}

	@Override
	public final void fromLocalBytes(byte[] msg)
	{
        try
        {
            ITransactionStream stream = mContainer.resolve(ITransactionStream.class, true);
            // The stored bytes are loaded into a stream and read from its start. If a read fails
            // partway, the fields already read keep their new values, and only mIsParseOk marks
            // the entry as bad.
            stream.appendBytes(msg);
            mDriverLogEntryType = getDriverLogEntryType(stream.readByte());
            mRecordVersion = stream.readByte();
            mTimestamp = stream.readDateTime();
            mDriverLogEntryLocation.setLat(stream.readFloat());
            mDriverLogEntryLocation.setLon(stream.readFloat());
            mSerialNumber = stream.readLong();
            bodyFromLocalBytes(stream);
        }
        catch(Exception e)
        {
            mIsParseOk = false;
            Logger.get().e(LOG_TAG, String.format(Locale.US, "fromLocalBytes(): Exception, mDriverLogEntryType=%1$d", mDriverLogEntryType), e);
        }
        catch(OutOfMemoryError e)
        {
            // OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to
            // be logged instead of propagating.
            mIsParseOk = false;
            Logger.get().e(LOG_TAG, String.format(Locale.US, "fromLocalBytes(): OutOfMemoryError, mDriverLogEntryType=%1$d", mDriverLogEntryType), e);
        }
	}
	
	private int getDriverLogEntryType(int eventType)
	{
		// Returns the stored type byte unchanged.
		return eventType;
	}
	
	@Override
	public final void fromLocalExtraBytes(byte[] msg)
	{
        try
        {
            ITransactionStream stream = mContainer.resolve(ITransactionStream.class, true);
            stream.appendBytes(msg);
            // When fewer than four bytes remain, the final edit action keeps its current value,
            // but the subclass extra body is still read.
            if(stream.canReadInt())
            {
		        int editType = stream.readInt();
		        // The raw int is mapped through DriverLogEntryEdit.getFinalEditAction before it is
		        // stored.
		        mDriverLogEntryEdit.setFinalEditAction(DriverLogEntryEdit.getFinalEditAction(editType));
            }
	        bodyFromLocalExtraBytes(stream);
        }
        catch(Exception e)
        {
            mIsParseOk = false;
            Logger.get().e(LOG_TAG, String.format(Locale.US, "fromLocalExtraBytes(): Exception, mDriverLogEntryType=%1$d", mDriverLogEntryType), e);
        }
        catch(OutOfMemoryError e)
        {
            mIsParseOk = false;
            Logger.get().e(LOG_TAG, String.format(Locale.US, "fromLocalExtraBytes(): OutOfMemoryError, mDriverLogEntryType=%1$d", mDriverLogEntryType), e);
        }
	}

	@Override
	public final void fromHostBytes(ITransactionStream stream)
	{
        // Unlike the local parsers, this method has no try/catch, so stream errors reach the
        // caller and mIsParseOk is unchanged. The leading byte is used as an edit action, not as
        // the event type.
        byte eventType = stream.readByte();
        
        // the host swaps the codes 2 and 3 relative to the device
        if (eventType == 2)
		{
        	eventType = 3;
		}
        else if (eventType == 3)
		{
        	eventType = 2;
		}
        
		// After the swap, a host code of 2 is passed to getEditAction as 3. The host stream
		// carries no latitude, longitude or serial number, only location text.
		mDriverLogEntryEdit.setEditAction(DriverLogEntryEdit.getEditAction(eventType));
		mTimestamp = stream.readDateTime();
		mDriverLogEntryLocation.setLocation(stream.readString());
		bodyFromHostBytes(stream);
	}
	
	@Override
	public IDriverLogEntry clone()
	{
		// Entries without a clone of their own get a field copy with their own location and edit
		// state, as the copy constructor gives them.
		try
		{
			// super.clone copies the fields shallowly, so the location and edit objects are
			// replaced here to avoid sharing mutable state, while the timestamp is still shared.
			// The class implements Cloneable, which is why the catch branch treats
			// CloneNotSupportedException as impossible.
			DriverLogEntry copy = (DriverLogEntry) super.clone();
			copy.mDriverLogEntryLocation = new DriverLogEntryLocation(mDriverLogEntryLocation);
			copy.mDriverLogEntryEdit = new DriverLogEntryEdit(mDriverLogEntryEdit);
			return copy;
		}
		catch (CloneNotSupportedException e)
		{
			throw new AssertionError(e);
		}
	}

	public short getRecordSequence()
	{
		return mRecordSequence;
	}

	public int getRecordType()
	{
		return mDriverLogEntryType;
	}

    /**
     * Returns the identify key.
     */
	@Override
	public String getIdentifyKey()
	{
		// The key concatenates the timestamp's getTime value, the event type and the subclass
		// part; for example, a time of 1000 and type 101 with an empty sub key give "1000101".
		return mTimestamp.getTime() + String.valueOf(mDriverLogEntryType) + getSubIdentifyKey();
	}

    /**
     * Returns the type-specific part of the identify key.
     */
    protected String getSubIdentifyKey()
    {
		// Subclasses override this to add fields that distinguish entries sharing a time and type.
		return "";
	}


	/** DriverLogEntryEdit implementation. */

	@Override
	public IDriverLogEntry getOriginalEntry()
	{
		return mDriverLogEntryEdit.getOriginalEntry();
	}

	@Override
    public byte[] getOriginalEntryBytes()
    {
		return mDriverLogEntryEdit.getOriginalEntryBytes();
    }
    
	@Override
	public int getEditAction()
	{
		return mDriverLogEntryEdit.getEditAction();
	}

	@Override
	public void setEditAction(int editAction)
	{
		mDriverLogEntryEdit.setEditAction(editAction);
	}

	@Override
	public int getFinalEditAction()
	{
		return mDriverLogEntryEdit.getFinalEditAction();
	}

	@Override
    public void setFinalEditAction(int finalEditAction)
    {
		mDriverLogEntryEdit.setFinalEditAction(finalEditAction);
    }
    
	@Override
	public boolean isEdited()
	{
		return mDriverLogEntryEdit.isEdited();
	}

	@Override
	public boolean isAdded()
	{
		return mDriverLogEntryEdit.isAdded();
	}

	@Override
	public boolean isUpdated()
	{
		return mDriverLogEntryEdit.isUpdated();
	}

	@Override
	public boolean isDeleted()
	{
		return mDriverLogEntryEdit.isDeleted();
	}

	@Override
	public boolean isInactive()
	{
		return mDriverLogEntryEdit.isInactive();
	}

	@Override
	public int getRecordStatus()
	{
		return mDriverLogEntryEdit.getRecordStatus();
	}

	@Override
	public void setRecordStatus(int recordStatus)
	{
		mDriverLogEntryEdit.setRecordStatus(recordStatus);
	}

	@Override
	public UUID getRecordUuid()
	{
		return mDriverLogEntryEdit.getRecordUuid();
	}

	@Override
	public void setRecordUuid(UUID recordUuid)
	{
		mDriverLogEntryEdit.setRecordUuid(recordUuid);
	}

	@Override
	public DTDateTime getEditedTime()
	{
		return mDriverLogEntryEdit.getEditedTime();
	}

	@Override
	public void setEditedTime(DTDateTime editedTime)
	{
		mDriverLogEntryEdit.setEditedTime(editedTime);
	}

	@Override
	public long getEditedBySid()
	{
		return mDriverLogEntryEdit.getEditedBySid();
	}
	
	@Override
	public void setEditedBySid(long editedBySid)
	{
		mDriverLogEntryEdit.setEditedBySid(editedBySid);
	}

	@Override
	public String getRejectReason()
	{
		return mDriverLogEntryEdit.getRejectReason();
	}

	@Override
	public void setRejectReason(String rejectReason)
	{
		mDriverLogEntryEdit.setRejectReason(rejectReason);
	}

	@Override
	public String getLogEditComment()
	{
		return mDriverLogEntryEdit.getLogEditComment();
	}

	@Override
	public void setLogEditComment(String comment)
	{
		mDriverLogEntryEdit.setLogEditComment(comment);
	}

    public abstract void bodyFromHostBytes(ITransactionStream stream);
	
    public abstract void bodyFromLocalBytes(ITransactionStream stream);
    
    /**
     * This is a no-op by default. A subclass that overrides bodyToExtraBytes must override this as
     * well, reading in the same order.
     */
    public void bodyFromLocalExtraBytes(ITransactionStream stream)
	{

	}
    
    public byte[] bodyToExtraBytes()
	{
    	// An empty array makes toLocalExtraBytes write only the final edit action.
    	return new byte[0];
	}
    
    public abstract byte[] bodyToBytes();
}
