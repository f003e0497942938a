/*
 * Records an SID with a target status byte and an original status byte, so both the prior and the
 * intended status travel with the SID. The only constructor takes all three values, so there is no
 * empty instance, though the setters can still change each one afterwards.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

public class RouteSIDStatus {
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mSID;
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mTargetStatus;
	@IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Byte, actualType = Byte.class)
	private byte mOriginalStatus;

	/**
	 * The values are stored as given; target and original may be equal, and no status code is
	 * checked.
	 */
	public RouteSIDStatus(long SID, byte targetStatus, byte originalStatus){
		mSID = SID;
		mTargetStatus = targetStatus;
		mOriginalStatus = originalStatus;
	}

	public long getSID() {
		return mSID;
	}

	public void setSID(long SID) {
		this.mSID = SID;
	}

	public byte getTargetStatus() {
		return mTargetStatus;
	}

	public void setTargetStatus(byte targetStatus) {
		this.mTargetStatus = targetStatus;
	}

	public byte getOriginalStatus() {
		return mOriginalStatus;
	}

	public void setOriginalStatus(byte originalStatus) {
		this.mOriginalStatus = originalStatus;
	}

}
