/*
 * Holds the response code for one activity update together with the trip, stop and activity keys
 * and an actual SID. The getters and setters read and write each value directly, and isSuccess
 * compares the code with 0.
 */
package com.pelrarel.ignition.application.trip;

/**
 * Result of updating an activity on the server. The trip ID, stop UUID and activity ID,
 * together with whether the activity is planned, identify the original activity.
 */
public class UpdateActivityResult
{
	/**
	 * 0: success, Other value: error.
	 */
	private int mResponseCode = -2;	//	Default

	private String mTripId;

	private String mStopUUID;

	private String mActivityId;

	private boolean mIsPlannedActivity = false;

	/**
	 * Stays 0 unless a constructor or setter supplies another value.
	 */
	private long mActivityActualSid = 0;

	public UpdateActivityResult()
	{
		// Delegates with -2 and 0, the same values the field initializers give.
		this(-2, 0);
	}

	/**
	 * The int activityActualSid is widened to fit the long field.
	 */
	public UpdateActivityResult(int responseCode, int activityActualSid)
	{
	    mResponseCode = responseCode;
	    mActivityActualSid = activityActualSid;
	}

	public UpdateActivityResult(String tripId, String stopUUID, String activityId,
			boolean isPlannedActivity)
	{
		// Runs the no-argument constructor first, so the code starts at -2 and isSuccess stays
		// false until 0 is set.
		this();

		mTripId = tripId;
		mStopUUID = stopUUID;
		mActivityId = activityId;
		mIsPlannedActivity = isPlannedActivity;
	}

	public boolean isSuccess()
	{
		return (0 == mResponseCode);
	}

	public String getTripId()
	{
		return mTripId;
	}

	public void setTripId(String tripId)
	{
		mTripId = tripId;
	}

	public String getStopUUID()
	{
		return mStopUUID;
	}

	public void setStopUUID(String stopUUID)
	{
		mStopUUID = stopUUID;
	}

	public String getActivityId()
	{
		return mActivityId;
	}

	public void setActivityId(String activityId)
	{
		mActivityId = activityId;
	}

	public boolean isPlannedActivity()
	{
		return mIsPlannedActivity;
	}

	public void setIsPlannedActivity(boolean isPlannedActivity)
	{
		mIsPlannedActivity = isPlannedActivity;
	}

	public int getResponseCode()
	{
		return mResponseCode;
	}

	public void setResponseCode(int responseCode)
	{
		mResponseCode = responseCode;
	}

	public long getActivityActualSid()
	{
		return mActivityActualSid;
	}

	public void setActivityActualSid(long activityActualSid)
	{
		mActivityActualSid = activityActualSid;
	}

}
