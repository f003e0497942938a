/*
 * Carries a plan SID together with an actual SID, a failed flag and a byte trip status, with
 * Ignition serialize indexes 1 to 4. Unlike most entities beside it, it does not implement
 * Serializable. The no-arg constructor leaves both SIDs at 0, the flag false and the status 0. The
 * four-argument constructor sets all four fields at once.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

public class RoutePlanSIDActualSID {
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mPlanSID;
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mActualSID;
	@IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
	private boolean mIsFailed;
	@IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mCurrentTripStatus;

	public RoutePlanSIDActualSID(){
	}

	/**
	 * Arguments are stored as given; nothing checks that the two SIDs differ or that the status
	 * byte is a known code.
	 */
	public RoutePlanSIDActualSID(long planSID, long actualSID, boolean isFailed, byte currentTripStatus){
		mPlanSID = planSID;
		mActualSID = actualSID;
		mIsFailed = isFailed;
		mCurrentTripStatus = currentTripStatus;
	}

	public long getPlanSID() {
		return mPlanSID;
	}

	public void setPlanSID(long planSID) {
		this.mPlanSID = planSID;
	}

	public long getActualSID() {
		return mActualSID;
	}

	public void setActualSID(long actualSID) {
		this.mActualSID = actualSID;
	}

	public boolean isFailed() {
		return mIsFailed;
	}

	public void setIsFailed(boolean isFailed) {
		this.mIsFailed = isFailed;
	}

	public byte getCurrentTripStatus() {
		return mCurrentTripStatus;
	}

	public void setCurrentTripStatus(byte currentTripStatus) {
		this.mCurrentTripStatus = currentTripStatus;
	}
}
