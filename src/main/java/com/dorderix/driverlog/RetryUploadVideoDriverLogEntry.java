/*
 * Records a driver-log entry of event type 25 that describes a camera video to retry uploading. It
 * holds the camera SSID, video name, status, path, duration, start and trigger times, file store
 * server address, a user request id, and two ints, mFlag and mDelta. The full constructor sets
 * every field. bodyToBytes writes the fields to a transaction stream, and bodyFromLocalBytes reads
 * them back in the same order; host bytes use the same layout.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IRetryUploadVideoDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;

public class RetryUploadVideoDriverLogEntry extends DriverLogEntry implements IRetryUploadVideoDriverLogEntry {
    private String mCameraSsid;
    private String mVideoName;
    private int mVideoStatus;
    private String mVideoPath;
    private float mVideoDuration;
    private DTDateTime mTriggerDateTime;
    private DTDateTime mVideoStartDateTime;
    private String mFileStoreServerAddress;
    private long mUserRequestId;

    /**
     * The starting value is 1, which is what an entry built with the no-argument constructor keeps
     * until a body is read. toString prints this value as "direction".
     */
    private int mFlag = 1;
    private int mDelta;

    /**
     * This constructor leaves the record version, serial number and every video field at their
     * defaults, so the strings and times stay null until a body is read.
     */
    public RetryUploadVideoDriverLogEntry()
    {
        super();

        setEventType(25);
    }


    public RetryUploadVideoDriverLogEntry(DTDateTime eventTime, String driverId, int version,  long recordSerialNumber, String cameraSsid, String videoName, int videoStatus,
                                          String fileStoreServerAddress, float videoDuration, DTDateTime videoStartDateTime,
                                          String videoPath, DTDateTime triggerDateTime, long userRequestId, int flag, int delta)
    {
        super(eventTime, driverId);

        setEventType(25);
        // Unlike the other entry classes here, this constructor takes the record version and
        // serial number from the caller instead of fixing them.
        setRecordVersion(version);
        setSerialNumber(recordSerialNumber);

        mCameraSsid = cameraSsid;
        mVideoStatus = videoStatus;
        mVideoName = videoName;
        mFileStoreServerAddress = fileStoreServerAddress;
        mVideoDuration = videoDuration;
        mVideoStartDateTime = videoStartDateTime;
        mVideoPath = videoPath;
        mTriggerDateTime = triggerDateTime;
        mUserRequestId = userRequestId;
        mFlag = flag;
        mDelta = delta;
    }

    @Override
    public byte[] bodyToBytes()
    {
        // Any change to this write order must be made in bodyFromLocalBytes too. Otherwise bodies
        // written in the old order would read into the wrong fields.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendString(mCameraSsid);
        stream.appendString(mVideoName);
        stream.appendInt(mVideoStatus);
        stream.appendString(mVideoPath);
        stream.appendFloat(mVideoDuration);
        stream.appendDateTime(mVideoStartDateTime);
        stream.appendString(mFileStoreServerAddress);
        stream.appendDateTime(mTriggerDateTime);
        stream.appendLong(mUserRequestId);
        stream.appendInt(mFlag);
        stream.appendInt(mDelta);

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mCameraSsid = stream.readString();
        mVideoName = stream.readString();
        mVideoStatus = stream.readInt();
        mVideoPath = stream.readString();
        mVideoDuration = stream.readFloat();
        mVideoStartDateTime = stream.readDateTime();
        mFileStoreServerAddress = stream.readString();
        mTriggerDateTime = stream.readDateTime();
        mUserRequestId = stream.readLong();
        mFlag = stream.readInt();
        mDelta = stream.readInt();
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // Host and local bodies share one layout, so a single reader serves both.
        bodyFromLocalBytes(stream);
    }

    public String getCameraSsid()
    {
        return mCameraSsid;
    }

    public int getFlag()
    {
        return mFlag;
    }

    public void setFlag(int flag)
    {
        mFlag = flag;
    }

    @Override
    public String toString()
    {
        // The file store server address is not included in this output.
        return "RetryUploadVideoDriverLogEntry [mCameraSsid=" + mCameraSsid + ", mVideoName=" + mVideoName
            + ", mVideoStatus=" + mVideoStatus + ", mVideoPath=" + mVideoPath + ", mVideoDuration=" + mVideoDuration
            + ", mVideoStartDateTime=" + mVideoStartDateTime + ", mTriggerDateTime=" + mTriggerDateTime
            + ", mUserRequestId=" + mUserRequestId + ", direction=" + mFlag + ", delta=" + mDelta + "]";
    }
}
