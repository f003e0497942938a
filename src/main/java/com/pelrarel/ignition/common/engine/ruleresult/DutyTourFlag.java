package com.pelrarel.ignition.common.engine.ruleresult;

/**
 * Holds data related to the duty tour begin/end flags
 */
public class DutyTourFlag
{
	/**
	 * Time the duty tour flag was recorded.
	 */
	private DateTime mTimestamp;
	private boolean mBeginFlag;
	/**
	 * Coordinates are single precision floats and default to 0 when never set.
	 */
	private float mLat;
	private float mLon;
	

	public DateTime getTimestamp() {
		return mTimestamp;
	}
	public void setTimestamp(DateTime pTimestamp) {
		mTimestamp = pTimestamp;
	}
	/**
	 * Is this flag marking the beginning of Duty Tour?
	 */
	public boolean isBeginFlag() {
		return mBeginFlag;
	}
	public void setBeginFlag(boolean pBeginFlag) {
		mBeginFlag = pBeginFlag;
	}
	/**
	 * @return Latitude of Duty Tour flag
	 */
	public float getLat() {
		return mLat;
	}
	public void setLat(float pLat) {
		mLat = pLat;
	}
	/**
	 * @return Longitude of Duty Tour flag
	 */
	public float getLon() {
		return mLon;
	}
	public void setLon(float pLon) {
		mLon = pLon;
	}
}
