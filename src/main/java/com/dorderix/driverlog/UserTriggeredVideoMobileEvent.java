/*
 * Holds a user-triggered video event as a driver-log entry of event type 24, and converts its
 * fields to a stream body and back. The full constructor takes the event time from the clock and
 * stores the video serial number in the base entry's serial field. bodyToBytes and
 * bodyFromLocalBytes must append and read the twelve body fields in exactly the same order, and
 * host bytes use that same layout.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IUserTriggeredVideoMobileEvent;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;

public class UserTriggeredVideoMobileEvent extends DriverLogEntry implements IUserTriggeredVideoMobileEvent
{
    private DTDateTime              mVideoEventTime;
    private long                    mUserTriggeredId;
    private String                  mCameraSsid;
    private int                     mVideoStatus;
    private String                  mVideoName;
    private String                  mVideoPath;
    private float                   mVideoDuration;
    private DTDateTime              mVideoStartDateTime;
    private String                  mFileStoreServerAddress;
    private int                     mRequestType;
    /**
     * Starts at 1, so an entry built with the no-argument constructor writes flag 1 until setFlag
     * or bodyFromLocalBytes replaces it.
     */
    private int                     mFlag       = 1;
    private int                     mDelta;

    public UserTriggeredVideoMobileEvent()
    {
        super();
        // Both constructors set event type 24. The no-argument form leaves every other body field
        // at its default until bodyFromLocalBytes fills it.
        setEventType(24);
    }

    public UserTriggeredVideoMobileEvent(DTDateTime eventDateTime, String driverId, long userTriggeredId, int eventRecordVersion, long videoSerialNumber,
            String cameraSsid, int videoStatus, String videoName, String videoPath, float videoDuration, DTDateTime videoStartDateTime, String fileStoreServerAddress, int requestType, int flag, int delta)
    {
        super(eventDateTime, driverId);

        setEventType(24);
        setRecordVersion(eventRecordVersion);

        // The video event time comes from the clock at construction, not from eventDateTime, so
        // two entries built from identical arguments a moment apart get different times.
        mVideoEventTime = DTDateTime.now();
        mUserTriggeredId = userTriggeredId;
        // The video serial number goes into the base entry's serial field, which
        // getVideoSerialNumber reads back.
        setSerialNumber(videoSerialNumber);
        mCameraSsid = cameraSsid;
        mVideoStatus = videoStatus;
        mVideoName = videoName;
        mVideoPath = videoPath;
        mVideoDuration = videoDuration;
        mVideoStartDateTime = videoStartDateTime;
        mFileStoreServerAddress = fileStoreServerAddress;
        mRequestType = requestType;
        mFlag = flag;
        mDelta = delta;

    }

    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        // Request type is written third, right after the user-triggered id, so the stream order
        // differs from the constructor's argument order; bodyFromLocalBytes reads in this same
        // sequence, and the two must change together.
        stream.appendDateTime(mVideoEventTime);
        stream.appendLong(mUserTriggeredId);
        stream.appendInt(mRequestType);
        stream.appendString(mCameraSsid);
        stream.appendInt(mVideoStatus);
        stream.appendString(mVideoName);
        stream.appendString(mVideoPath);
        stream.appendFloat(mVideoDuration);
        stream.appendDateTime(mVideoStartDateTime);
        stream.appendString(mFileStoreServerAddress);
        stream.appendInt(mFlag);
        stream.appendInt(mDelta);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mVideoEventTime = stream.readDateTime();
        mUserTriggeredId = stream.readLong();
        mRequestType = stream.readInt();
        mCameraSsid = stream.readString();
        mVideoStatus = stream.readInt();
        mVideoName = stream.readString();
        mVideoPath = stream.readString();
        mVideoDuration = stream.readFloat();
        mVideoStartDateTime = stream.readDateTime();
        mFileStoreServerAddress = stream.readString();
        mFlag = stream.readInt();
        mDelta = stream.readInt();
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // Host bytes are read with the same layout as local bytes.
        bodyFromLocalBytes(stream);
    }

    @Override
    public long getVideoSerialNumber()
    {
        return getSerialNumber();
    }

    @Override
    public String getCameraSsid()
    {
        return mCameraSsid;
    }

    public DTDateTime getVideoStartDateTime()
    {
        return mVideoStartDateTime;
    }

    @Override
    public int getFlag()
    {
        return mFlag;
    }

    public void setFlag(int mFlag)
    {
        this.mFlag = mFlag;
    }

    @Override
    public String toString()
    {
        // mFlag is printed under the label direction, and the file store address and delta are not
        // included.
        return "UserTriggeredVideoMobileEvent ["
                + "mVideoEventTime=" + mVideoEventTime
                + ", mUserTriggeredId=" + mUserTriggeredId
                + ", mRequestType=" + mRequestType
                + ", mCameraSsid=" + mCameraSsid
                + ", mVideoStatus=" + mVideoStatus
                + ", mVideoName=" + mVideoName
                + ", mVideoPath=" + mVideoPath
                + ", mVideoDuration=" + mVideoDuration
                + ", mVideoStartDateTime=" + mVideoStartDateTime
                + ", direction = " + mFlag + "]";
    }
}
