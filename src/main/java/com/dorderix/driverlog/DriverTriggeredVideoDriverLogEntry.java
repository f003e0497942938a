package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverTriggeredVideoDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Driver log entry describing a driver-triggered video request; its body is a fixed sequence of
 * fields that bodyToBytes writes and bodyFromLocalBytes reads back in the same order.
 */
public class DriverTriggeredVideoDriverLogEntry extends DriverLogEntry
                    implements IDriverTriggeredVideoDriverLogEntry
{
    private DTDateTime mTriggerDateTime;
    private DTDateTime mTriggerStartTime;
    private DTDateTime mTriggerEndTime;
    private DTDateTime mVideoEventDateTime;
    private String     mComment;
    private String     mCameraSsid;
    private int        mVideoStatus;
    private String     mVideoName;
    private String     mVideoPath;
    private float      mVideoDuration;
    private DTDateTime mVideoStartDateTime;
    private String     mFileStoreServerAddress;
    private long       mRequestTime;
    /**
     * Starts at 1 so an entry built with the default constructor carries 1 until the stream or
     * setFlag overwrites it.
     */
    private int        mFlag = 1;
    private String     mRequestDriverId;
    private int mDelta;
    
    public DriverTriggeredVideoDriverLogEntry()
    {
        // Event type 26 identifies this entry kind; both constructors set it so deserialized and
        // new entries agree.
        setEventType(26);
    }

    public DriverTriggeredVideoDriverLogEntry(DTDateTime eventDate, String driverId, Long serialNumber,
                                              DTDateTime triggerDateTime, int recordVersion, DTDateTime triggerStartTime, DTDateTime triggerEndTime,
                                              long requestTime, String comment, String cameraSsid, int videoStatus,
                                              String videoname, String videoPath, float videoLength, 
                                              DTDateTime videoStartDateTime, String fileStoreServerAddress, int flag, int delta)
    {
        // The second argument passed to the base constructor is also stored below as the
        // requesting driver ID.
        super(eventDate, driverId);
        setEventType(26);
        setRecordVersion(recordVersion);
        setSerialNumber(serialNumber);
        mTriggerDateTime = triggerDateTime;
        mTriggerStartTime = triggerStartTime;
        mTriggerEndTime = triggerEndTime;
        // The video event time is taken from the clock at construction, not from any argument, so
        // two entries built from identical arguments can differ here.
        mVideoEventDateTime = DTDateTime.now();
        mComment = comment;
        mCameraSsid = cameraSsid;
        mVideoStatus = videoStatus;
        mVideoName = videoname;
        mVideoPath = videoPath;
        mVideoDuration = videoLength;
        mVideoStartDateTime = videoStartDateTime;
        mFileStoreServerAddress = fileStoreServerAddress;
        mRequestTime = requestTime;
        mFlag = flag;
        // The requesting driver ID is the same value given to the base constructor as driverId.
        mRequestDriverId = driverId;
        mDelta = delta;
    }

    /**
     * Field order here is the wire layout and must match bodyFromLocalBytes exactly; inserting,
     * removing or reordering a field shifts every later read. Note the request time is written
     * fourth, between the trigger end time and the video event time.
     */
    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream eventStream = Container.getInstance().resolve(ITransactionStream.class, true);
        
        eventStream.appendDateTime(mTriggerDateTime);
        eventStream.appendDateTime(mTriggerStartTime);
        eventStream.appendDateTime(mTriggerEndTime);
        eventStream.appendLong(mRequestTime);
        eventStream.appendDateTime(mVideoEventDateTime);
        eventStream.appendString(mComment);
        eventStream.appendString(mCameraSsid);
        eventStream.appendInt(mVideoStatus);
        eventStream.appendString(mVideoName);
        eventStream.appendString(mVideoPath);
        eventStream.appendFloat(mVideoDuration);
        eventStream.appendDateTime(mVideoStartDateTime);
        eventStream.appendString(mFileStoreServerAddress);
        eventStream.appendInt(mFlag);
        eventStream.appendString(mRequestDriverId);
        eventStream.appendInt(mDelta);
        
        return eventStream.toByteArray();
    }

    /**
     * Host bytes share the local layout, so both paths decode identically.
     */
    @Override
    public void bodyFromHostBytes(ITransactionStream eventStream)
    {
        bodyFromLocalBytes(eventStream);

    }

    /**
     * Reads fields in the exact order bodyToBytes writes them; any change to one method must be
     * mirrored in the other.
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream eventStream)
    {
        // The class marker is consumed first, before the body fields.
        eventStream.readClass(this);
        mTriggerDateTime = eventStream.readDateTime();
        mTriggerStartTime = eventStream.readDateTime();
        mTriggerEndTime = eventStream.readDateTime();
        // Read as a long in fourth position to match the write order, not the declaration order of
        // the fields.
        mRequestTime = eventStream.readLong();
        mVideoEventDateTime = eventStream.readDateTime();
        mComment = eventStream.readString();
        mCameraSsid = eventStream.readString();
        mVideoStatus = eventStream.readInt();
        mVideoName = eventStream.readString();
        mVideoPath = eventStream.readString();
        mVideoDuration = eventStream.readFloat();
        mVideoStartDateTime = eventStream.readDateTime();
        mFileStoreServerAddress = eventStream.readString();
        mFlag = eventStream.readInt();
        mRequestDriverId = eventStream.readString();
        mDelta = eventStream.readInt();
    }
    
    /**
     * Returns the date when video was completed.
     * 
     * @return Trigger date time
     */
    @Override
    public DTDateTime getTriggerDateTime()
    {
        return mTriggerDateTime;
    }
    
    /**
     * Returns the date when video was started.
     * 
     * @return Trigger date time
     */
    @Override
    public DTDateTime getTriggerStartTime()
    {
        return mTriggerStartTime;
    }
    
    /**
     * Returns the date when video was ended.
     * 
     * @return Trigger date time
     */
    @Override
    public DTDateTime getTriggerEndTime()
    {
        return mTriggerEndTime;
    }
    
    /**
     * Returns the date when video was generated.
     * 
     * @return Trigger date time
     */
    @Override
    public DTDateTime getVideoEventDateTime()
    {
        return mVideoEventDateTime;
    }    
    
    /**
     * Returns the comment entered by the driver upon triggering the video event
     * 
     * @return driver comment
     */
    @Override
    public String getComment()
    {
        return mComment;
    }    
    
    /**
     * Sets the driver comment.
     * 
     * @param comment the drivers comment
     */
    public void setComment(String comment)
    {
        mComment = comment;
    }     
    
    /**
     * Returns the ID of the camera where video was generated.
     * 
     * @return the camera ID
     */
    @Override
    public String getCameraSsid()
    {
        return mCameraSsid;
    }
    
    /**
     * Returns video status.
     * 
     * @return the video status
     */
    @Override
    public int getVideoStatus()
    {
        return mVideoStatus;
    }
    
    /**
     * Returns the name of the video file.
     * 
     * @return the video name
     */
    @Override
    public String getVideoName()
    {
        return mVideoName;
    }
    
    /**
     * Returns the path of the video file.
     * 
     * @return the video path
     */
    @Override
    public String getVideoPath()
    {
        return mVideoPath;
    }
    
    /**
     * Returns the length of the video file.
     * 
     * @return the video length
     */
    @Override
    public float getVideoDuration()
    {
        return mVideoDuration;
    }
    
    /**
     * Returns the date and time of the video file.
     * 
     * @return the video date time
     */
    @Override
    public DTDateTime getVideoStartDateTime()
    {
        return mVideoStartDateTime;
    }
    
    /**
     * Returns the address of the file store server.
     * 
     * @return the file store server address
     */
    @Override
    public String getFileStoreServerAddress()
    {
        return mFileStoreServerAddress;
    }
    
    /**
     * Returns the request video time.
     * 
     * @return the request video time
     */
    @Override
    public long getRequestTime()
    {
        return mRequestTime;
    }

    /**
     * Returns the value written into the body after the file store server address; toString labels
     * it as direction.
     */
    @Override
    public int getFlag()
    {
        return mFlag;
    }

    /**
     * Sets the flag.
     * 
     * @param flag the flag
     */    
    public void setFlag(int flag)
    {
        mFlag = flag;
    }
    
    @Override
    public String getRequestDriverID()
    {
        return mRequestDriverId;
    }
    
    /**
     * Lists every body field except the file store server address, and prints the flag under the
     * label direction.
     */
    @Override
    public String toString()
    {
        return "DriverTriggeredVideoDriverLogEntry [mTriggerDateTime=" + mTriggerDateTime + ", mTriggerStartTime="
                + mTriggerStartTime + ", mTriggerEndTime=" + mTriggerEndTime + ", mRequestTime=" + mRequestTime
                + ", mVideoEventDateTime=" + mVideoEventDateTime + ", mComment=" + mComment
                + ", mCameraSsid=" + mCameraSsid + ", mVideoStatus=" + mVideoStatus + ", mVideoName=" + mVideoName
                + ", mVideoPath=" + mVideoPath + ", mVideoDuration=" + mVideoDuration + ", mVideoStartDateTime="
                + mVideoStartDateTime + ", direction = " + mFlag + 
                ", mRequestDriverId=" + mRequestDriverId + ", mDelta=" + mDelta + "]";
    }
}
