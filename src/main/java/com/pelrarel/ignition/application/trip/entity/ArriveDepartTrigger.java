/*
 * Holds the form template ID, trip SID and stop SID given to the constructor; with no setters, the
 * values never change afterwards.
 */
package com.pelrarel.ignition.application.trip.entity;

public class ArriveDepartTrigger {

	private long mFormTemplateId;
	
	private long mTripSid;
	
	private long mStopSid;
	
	public ArriveDepartTrigger(long formTemplateId, long tripSid, long stopSid) {
		mFormTemplateId = formTemplateId;
		mTripSid = tripSid;
		mStopSid = stopSid;
	}
	
	public long getFormTemplateId() { return mFormTemplateId; }
	
	public long getTripSid() { return mTripSid; }
	
	public long getStopSid() { return mStopSid; }
}
