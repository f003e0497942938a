/*
 * Holds one recap row: total distance, driving time, on-duty time and a date string. All four
 * values are fixed in the constructor through private setters and afterwards can only be read
 * through the getters.
 */
package com.pelrarel.ignition.application.hos.util;

public class RecapSummaryData {
	private double mTotalDistance;
	private int mOnDutyTime;
	private int mDrivingTime;
	private String mDate;

	/**
	 * Driving time comes before on-duty time here, the reverse of the field order. Both are plain
	 * ints, so swapped arguments at a call site compile without any error.
	 */
	public RecapSummaryData(double totalDistance, int drivingTime, int onDutyTime, String date) {
		setTotalDistance(totalDistance);
		setDrivingTime(drivingTime);
		setOnDutyTime(onDutyTime);
		setDate(date);
	}

	public double getTotalDistance() {
		return mTotalDistance;
	}

	private void setTotalDistance(double totalDistance) {
		this.mTotalDistance = totalDistance;
	}

	public int getDrivingTime() {
		return mDrivingTime;
	}

	private void setDrivingTime(int drivingTime) {
		this.mDrivingTime = drivingTime;
	}

	public int getOnDutyTime() {
		return mOnDutyTime;
	}

	private void setOnDutyTime(int onDutyTime) {
		this.mOnDutyTime = onDutyTime;
	}

	public String getDate() {
		return mDate;
	}

	private void setDate(String date) {
		this.mDate = date;
	}


}
