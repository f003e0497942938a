/*
 * Holds one trigger record as plain mutable fields with paired getters and setters, and renders it
 * as a readable log line. No setter validates or cross-checks its value, so the order of start and
 * end times, the type codes and the processed and scheduled flags hold only as far as callers keep
 * them. toString is the only method with logic: it formats four of the long time fields through
 * DTDateTime with the pattern yyyy-MM-dd HH:mm:ss and picks a label prefix from the trigger type
 * code.
 */
package com.pelrarel.ignition.application.video.entity;

import com.dorderix.utility.datetime.DTDateTime;

public class Trigger
{
	private int mTriggerSid;
	private long mTriggerDateTime;
	private long mStartDateTime;
	private long mEndDateTime;
	/**
	 * Only the codes 0, 1 and 2 get their own label in toString; any other value, including
	 * negatives, prints as the generic Trigger prefix.
	 */
	private int mTriggerType;
	private int mRequestType;
	private long mSerialNumber;
	private long mSegmentNumber;
	private long mEventNumber;
	private int mEventTriggerType;
	private int mEventTypeVersion;
	private long mUserTriggerSid;
	private long mRequestTime;
	private long mScheduledTime;
	/**
	 * Both flags default to false on a new instance, and nothing here changes one when the other
	 * is set.
	 */
	private boolean mIsProcessed;
	private boolean mIsScheduled;
	private String mCameraSsid;
	private String mRequestDriverId;

	public int getRequestType() {
		return mRequestType;
	}
	public void setRequestType(int requestType) {
		mRequestType = requestType;
	}
	public void setCameraSsid(String cameraSsid)
	{
		this.mCameraSsid = cameraSsid;
	}
    public String getCameraSsid()
    {
        return mCameraSsid;
    }
    public boolean getIsScheduled()
	{
		return mIsScheduled;
	}

    public void setIsScheduled(boolean mIsScheduled)
	{
		this.mIsScheduled = mIsScheduled;
	}

    public int getEventTypeVersion() {
        return mEventTypeVersion;
    }

    public void setEventTypeVersion(int eventTypeVersion) {
        this.mEventTypeVersion = eventTypeVersion;
    }

    public int getEventTriggerType() {
        return mEventTriggerType;
    }

    public void setEventTriggerType(int eventTriggerType) {
        mEventTriggerType = eventTriggerType;
    }

    public int getTriggerSid() {
        return mTriggerSid;
    }

    public void setTriggerSid(int triggerSid) {
        this.mTriggerSid = triggerSid;
    }

    public int getTriggerType() {
        return mTriggerType;
    }

    public void setTriggerType(int triggerType) {
        this.mTriggerType = triggerType;
    }

    public long getTriggerDateTime() {
        return mTriggerDateTime;
    }

    public void setTriggerDateTime(long triggerDateTime) {
        this.mTriggerDateTime = triggerDateTime;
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

    public long getUserTriggerSid() {
        return mUserTriggerSid;
    }

    public void setUserTriggerSid(long userTriggerSid) {
        this.mUserTriggerSid = userTriggerSid;
    }

    public long getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(long serialNumber) {
        this.mSerialNumber = serialNumber;
    }

    public long getSegmentNumber() {
        return mSegmentNumber;
    }

    public void setSegmentNumber(long segmentNumber) {
        this.mSegmentNumber = segmentNumber;
    }

    public long getEventNumber() {
        return mEventNumber;
    }

    public void setEventNumber(long eventNumber) {
        this.mEventNumber = eventNumber;
    }

    public boolean getIsProcessed() {
        return mIsProcessed;
    }

    public void setIsProcessed(boolean mIsProcessed) {
        this.mIsProcessed = mIsProcessed;
    }

	public long getRequestTime() {
		return mRequestTime;
	}

	public void setRequestTime(long requestTime) {
		this.mRequestTime = requestTime;
	}

	public long getScheduledTime() {
		return mScheduledTime;
	}

	public void setScheduledTime(long scheduledTime) {
		this.mScheduledTime = scheduledTime;
	}

	public String getRequestDriverId() {
		return mRequestDriverId;
	}

	public void setRequestDriverId(String requestDriverId) {
		this.mRequestDriverId = requestDriverId;
	}

	@Override
	public String toString()
	{
		// The request time, not mTriggerDateTime, is formatted into this variable; it appears
		// under the first RequestTime key of the output, while the second RequestTime key near the
		// end prints the same field as a raw long.
		String triggerDateTime = "";
		DTDateTime triggerTimeUTC = new DTDateTime(mRequestTime);
		triggerDateTime = triggerTimeUTC.toString("yyyy-MM-dd HH:mm:ss").toString();

		String triggeringDateTime = "";
		// mTriggerDateTime is the value shown under the Time key of the output.
		DTDateTime triggeringTimeUTC = new DTDateTime(mTriggerDateTime);
		triggeringDateTime = triggeringTimeUTC.toString("yyyy-MM-dd HH:mm:ss").toString();

		String startDatetime = "";
		DTDateTime startTimeUTC = new DTDateTime(mStartDateTime);
		startDatetime = startTimeUTC.toString("yyyy-MM-dd HH:mm:ss").toString();

		String endDateTime = "";
		DTDateTime endTimeUTC = new DTDateTime(mEndDateTime);
		// Each of the four times goes through DTDateTime even when it is still 0, so an unset
		// field still prints as a formatted date rather than as an empty string.
		endDateTime = endTimeUTC.toString("yyyy-MM-dd HH:mm:ss").toString();
		String name;
		// Example: mTriggerType 1 gives the prefix User Trigger[...; a value of 7 falls to default
		// and gives Trigger[...; in both cases the raw code is still printed under Type.
		switch (mTriggerType)
		{
			case 0:
				// Engine Trigger
				name = "Engine Trigger";
				break;

			case 1:
				// User Trigger
				name = "User Trigger";
				break;

			case 2:
				// Driver Trigger
				name = "Driver Trigger";
				break;

			default:
				name = "Trigger";
				break;
		}
		return name + "["
				+ "SID=" + mTriggerSid
				+ ",Time=" + triggeringDateTime
				+ ",Start=" + startDatetime
				+ ",End=" + endDateTime
				+ ",RequestTime=" + triggerDateTime
				+ ",Type=" + mTriggerType
				+ ",SerialNum=" + mSerialNumber
				+ ",SegmentNum=" + mSegmentNumber
				+ ",EventNum=" + mEventNumber
				+ ",UserTriggerSID=" + mUserTriggerSid
				+ ",EventTriggerType=" + mEventTriggerType
				+ ",EventTypeVersion=" + mEventTypeVersion
				+ ",IsProcessed=" + mIsProcessed
				+ ",IsScheduled=" + mIsScheduled
				+ ",RequestType=" + mRequestType
				+ ",CameraSSID=" + mCameraSsid
				+ ",RequestTime=" + mRequestTime
				+ ",ScheduledTime=" + mScheduledTime
				+ ",requestDriverID=" + mRequestDriverId + "]";
	}
}
