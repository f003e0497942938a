/*
 * Builds a driver log entry of event type 23 that describes a triggered video clip: its camera,
 * file location, duration and start time. The full constructor fills the fields, or they are read
 * from a serialized body. bodyToBytes writes the same fourteen values in the same order that
 * bodyFromLocalBytes reads them back, so the two methods must change together. Host bytes share
 * the local layout. Serial number and record version live in the base entry, not here.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IEngineTriggeredVideoMobileHostEvent;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;

public class EngineTriggeredVideoDriverLogEntry extends DriverLogEntry
		                                        implements IEngineTriggeredVideoMobileHostEvent
{
	private DTDateTime mVideoEventTime;
	private int mTriggerEventType;
	private long mEventNumber;
	private long mSegmentNumber;
	private String mDriverId;
	private String mCameraSsid;
	private int mVideoStatus;
	private String mVideoName;
	private String mVideoPath;
	private float mVideoDuration;
	private DTDateTime mVideoStartDateTime;
	private String mFileStoreServerAddress;
	/**
	 * Defaults to 1 for entries made with the no-argument constructor; the full constructor
	 * replaces it with its direction argument, and setFlag can change it later.
	 */
	private int mFlag = 1;
	private int mDelta;
	
	public EngineTriggeredVideoDriverLogEntry()
	{
		super();
		// Both constructors set type 23, so an entry rebuilt from bytes carries the same type as
		// one created in code.
		setEventType(23);
	}
	
	/**
	 * The version and direction arguments go to the record version and flag rather than to fields
	 * named after them.
	 */
	public EngineTriggeredVideoDriverLogEntry(DTDateTime videoLogEventTime, int triggerEventType, int version, long serialNumber, long eventNumber, 
			long segmentId, String driverId, String cameraSsid, int videoState, String videoName, String path, 
			float durationInSeconds, DTDateTime startDateTime, String fileStoreServerAddress, int direction, int deltaInSec)
	{
		super(videoLogEventTime, driverId);
		setEventType(23);
		// The body's event time is taken from the clock at construction, while videoLogEventTime
		// only reaches the base entry's timestamp.
		mVideoEventTime = DTDateTime.now();
		mTriggerEventType = triggerEventType;
		setRecordVersion(version);
		setSerialNumber(serialNumber);
		mEventNumber = eventNumber;
		mSegmentNumber  = segmentId;
		mDriverId =  driverId;
		mCameraSsid = cameraSsid;
		mVideoStatus =  videoState;
		mVideoName =  videoName ;
		mVideoPath = path;
		mVideoDuration =  durationInSeconds;
		mVideoStartDateTime = startDateTime;
		mFileStoreServerAddress =  fileStoreServerAddress;
		mFlag = direction;
		mDelta = deltaInSec;
	}
	
	@Override
	public byte[] bodyToBytes() 
	{
		// The stream is resolved from the container on each call; the write order below is the
		// wire layout: date, int, two longs, two strings, int, two strings, float, date, string,
		// two ints.
		ITransactionStream writeStream = Container.getInstance().resolve(ITransactionStream.class, true);
		writeStream.appendDateTime(mVideoEventTime);
		writeStream.appendInt(mTriggerEventType);
		writeStream.appendLong(mEventNumber);
		writeStream.appendLong(mSegmentNumber);
		writeStream.appendString(mDriverId);
		writeStream.appendString(mCameraSsid);
		writeStream.appendInt(mVideoStatus);
		writeStream.appendString(mVideoName);
		writeStream.appendString(mVideoPath);
		writeStream.appendFloat(mVideoDuration);
		writeStream.appendDateTime(mVideoStartDateTime);
		writeStream.appendString(mFileStoreServerAddress);
		writeStream.appendInt(mFlag);
		writeStream.appendInt(mDelta);
		return writeStream.toByteArray();
	}

	@Override
	public void bodyFromLocalBytes(ITransactionStream stream) 
	{
		// Reads must follow bodyToBytes field by field; reading a type out of turn shifts every
		// later value.
		mVideoEventTime = stream.readDateTime();
		mTriggerEventType = stream.readInt();
		mEventNumber = stream.readLong();
		mSegmentNumber = stream.readLong();
		mDriverId = stream.readString();
		mCameraSsid = stream.readString();
		mVideoStatus = stream.readInt();
		mVideoName = stream.readString();
		mVideoPath = stream.readString();
		mVideoDuration = stream.readFloat();
		mVideoStartDateTime = stream.readDateTime();
		mFileStoreServerAddress = stream.readString();
		mFlag =  stream.readInt();
		mDelta = stream.readInt();
	}

	@Override
	public void bodyFromHostBytes(ITransactionStream stream) 
	{
		// Host and local bodies have the same layout, so one parser serves both.
		bodyFromLocalBytes(stream);
	}

	@Override
	public long getVideoSerialNumber() 
	{
		 // The video serial number is the base entry's serial number, which the full constructor
		 // sets from its serialNumber argument.
		 return getSerialNumber();
	}
	
	@Override
	public long getSegmentNumber() 
	{
		 return mSegmentNumber;
	}

	@Override
	public String getCameraSsid() 
	{
		return mCameraSsid;
	}

	@Override
	public DTDateTime getVideoStartDateTime() 
	{
		return mVideoStartDateTime;
	}
	
	@Override
	public int getFlag()
	{
		return mFlag;
	}
	
	public void setFlag(int flag)
	{
		mFlag = flag;
	}
	
	/**
	 * Get string format for debug use
	 */
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("EngineTriggeredVideoDriverLogEntry [");
		sb.append("mVideoEventTime").append("=").append(mVideoEventTime);
		sb.append(", ");
		sb.append("mTriggerEventType").append("=").append(mTriggerEventType);
		sb.append(", ");
		sb.append("mEventNumber").append("=").append(mEventNumber);
		sb.append(", ");
		sb.append("mSegmentNumber").append("=").append(mSegmentNumber);
		sb.append(", ");
		sb.append("mDriverId").append("=").append(mDriverId);
		sb.append(", ");
		sb.append("mCameraSsid").append("=").append(mCameraSsid);
		sb.append(", ");
		sb.append("mVideoStatus").append("=").append(mVideoStatus);
		sb.append(", ");
		sb.append("mVideoName").append("=").append(mVideoName);
		sb.append(", ");
		sb.append("mVideoPath").append("=").append(mVideoPath);
		sb.append(", ");
		sb.append("mVideoDuration").append("=").append(mVideoDuration);
		sb.append(", ");
		sb.append("mVideoStartDateTime").append("=").append(mVideoStartDateTime);
		sb.append(", ");
		// The serial number comes from the base entry, and the file store server address is left
		// out of this text.
		sb.append("mSerialNumber").append("=").append(getSerialNumber()); 
		sb.append(", direction= ").append(mFlag);
		sb.append(", mDelta= ").append(mDelta);
		sb.append("]");
		return sb.toString();
	}
}
