/*
 * Describes one video file to be moved between a camera and local storage, extending UploadFile so
 * the shared file fields (name, remote path, local path, status) are held in the parent while the
 * video's identifiers and times are held here. The three constructors chain: the widest calls the
 * middle one, which calls the narrowest, which hands the file fields to UploadFile and zeroes
 * duration and end time. Each wider constructor then sets only what it adds, so the result of the
 * widest form carries its given end time, duration, SID and retry count.
 */
package com.pelrarel.ignition.application.video.entity;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.logfile.entity.UploadFile;

public class Video extends UploadFile
{
    private long        mVideoSid;
    private long        mTriggerSid;
    private long        mSerialNumber;
    private String      mSsid;
    private long        mStartDateTime;
    private long        mEndDateTime;
    private long        mDuration;
    /**
     * No constructor sets the flag, so it stays 0 until setFlag is called.
     */
    private int         mFlag;
    /**
     * getRetryCount, setRetryCount and incrementRetryCount override the parent and use this field;
     * only the widest constructor sets it, so the other two leave it at 0.
     */
    private int         mRetryCount;

    /**
     * Class constructor
     * @param name Video name
     * @param status Video status
     * @param remoteSource Remote source
     * @param localPath Local destination
     */
    public Video(long triggerSID, long serialNumber, String ssid, String name, String remoteSource, String localPath,
                 long startDateTime, int status)
    {
        // UploadFile takes the local path first, in a different order from this constructor's
        // parameters, and receives a final argument of 0.
        super(localPath, status, name, remoteSource, 0);

        mTriggerSid = triggerSID;
        mSerialNumber = serialNumber;
        mSsid = ssid;
        mStartDateTime = startDateTime;
        // Duration and end time start at 0 until the middle constructor or a setter supplies them.
        mDuration = 0L;
        mEndDateTime = 0L;
    }


    /**
     * Class constructor
     * @param name Video name
     * @param status Video status
     * @param remoteSource Remote source
     * @param localPath Local destination
     * @param duration Video duration (a.k.a length, ...)
     */
    public Video(long triggerSID, long serialNumber, String ssid, String name,
                 String remoteSource, String localPath,
                 long startDateTime, long endDateTime, long duration, int status)
    {
        this(triggerSID, serialNumber, ssid, name, remoteSource, localPath, startDateTime, status);

        // These assignments run after the chained call, so they replace the zeros written there.
        mDuration = duration;
        mEndDateTime = endDateTime;

    }


    /**
     * Class constructor
     * @param videoSID VideoSID
     * @param name Video name
     * @param status Video status
     * @param remoteSource Remote source
     * @param localPath Local destination
     * @param duration Video duration (a.k.a length, ...)
     */
    public Video(long videoSID, long triggerSID, long serialNumber, String ssid,
                 String name, String remoteSource,
                 long startDateTime, long endDateTime, long duration, int status, String localPath, int retryCount)
    {
        this(triggerSID, serialNumber, ssid, name, remoteSource, localPath, startDateTime, endDateTime, duration, status);

        // The video SID is assigned only here; videos built with the other two constructors keep 0
        // until setVideoSid is called.
        mVideoSid = videoSID;
        mRetryCount = retryCount;
    }


    public long getVideoSid()
    {
        return mVideoSid;
    }


    public void setVideoSid(long videoSID)
    {
        mVideoSid = videoSID;
    }


    public long getTriggerSid() {
        return mTriggerSid;
    }

    public void setTriggerSid(long triggerSid) {
        this.mTriggerSid = triggerSid;
    }

    public long getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public String getSsid() {
        return mSsid;
    }

    public void setSsid(String ssid) {
        this.mSsid = ssid;
    }

    /**
     * The name, remote path, status and local path accessors read and write fields inherited from
     * UploadFile directly, so changes here are seen by the parent's own code.
     */
    @Override
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    @Override
    public String getRemotePath() {
        return mRemotePath;
    }

    public void setRemotePath(String remotePath) {
        this.mRemotePath = remotePath;
    }

    public long getStartDateTime() {
        return mStartDateTime;
    }

    public void setStartDateTime(long startDateTime) {
        this.mStartDateTime = startDateTime;
    }

    public long getEndDateTime() {
        return mEndDateTime;
    }

    public void setEndDateTime(long endDateTime) {
        this.mEndDateTime = endDateTime;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void setStatus(int status) {
        mStatus = status;
    }

    public int getFlag() {
        return mFlag;
    }

    public void setFlag(int flag) {
        mFlag = flag;
    }

    @Override
    public String getLocalPath() {
        return mLocalPath;
    }

    public void setLocalPath(String localPath)
    {
        mLocalPath = localPath;
    }

    @Override
    public int getRetryCount()
    {
        return mRetryCount;
    }

    @Override
    public void setRetryCount(int retryCount)
    {
        mRetryCount = retryCount;
    }

    @Override
    public void incrementRetryCount()
    {
        // The counter has no upper bound here; any retry limit must be checked by the caller.
        mRetryCount++;
    }

	@Override
	public String toString() {
		// The start time is printed twice: as the raw long and again formatted with
		// yyyyMMdd_HHmmss under StartTime.
		return "Video [mVideoSid=" + mVideoSid + ", mTriggerSid=" + mTriggerSid + ", mSerialNumber="+ mSerialNumber
		        + ", mSsid=" + mSsid + ", mName=" + mName + ", mRemotePath=" + mRemotePath
		        + ", mLocalPath=" + mLocalPath + ", mStartDateTime=" +  mStartDateTime
		        + ", mEndDateTime=" + mEndDateTime + ", mDuration=" + mDuration + ", mStatus=" + mStatus
		        + ",mFlag=" + mFlag + ", mRetryCount=" + mRetryCount
		        + ", StartTime=" + new DTDateTime(mStartDateTime).toString("yyyyMMdd_HHmmss") + "]";
	}
}
