package com.dorderix.driverlog.assist;

import com.dorderix.driverlog.util.SequenceIdNumberGenerator;
import com.dorderix.utility.ArrayUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldAttributes;

/**
 * ELD attributes of a log entry.
 */
public class EldAttributes implements IEldAttributes {

	private String mVehicleId = "";
	private DTDateTime mLocalTime = null;
	/**
	 * -1 marks odometer and engine hours as not known; 0 is a real reading.
	 */
	private double mOdometerMiles = -1;
	private double mEngineHours = -1;
	private short mRecordSequence = 0;
	private int mEventCode = 0;
	/**
	 * Record origin defaults to 2, the same fallback used by the static getRecordOrigin mapping.
	 */
	private int mRecordOrigin = 2;
	private byte mVehicleInfoAccuracy = 0;
	/**
	 * An empty list makes isValidEventCode false for every event code until a list is set.
	 */
	private int[] mValidEventCodeList = new int[0];
	/**
	 * The VIN defaults to a 17-character placeholder of all 1s rather than empty.
	 */
	private String mVehicleVin = "11111111111111111";

	public EldAttributes() {
		super();
	}

	public EldAttributes(EldAttributes src) {
		mVehicleId = src.mVehicleId;
		mLocalTime = src.mLocalTime;
		mOdometerMiles = src.mOdometerMiles;
		mEngineHours = src.mEngineHours;
		mRecordSequence = src.mRecordSequence;
		mEventCode = src.mEventCode;
		mRecordOrigin = src.mRecordOrigin;
		mVehicleInfoAccuracy = src.mVehicleInfoAccuracy;
		// The array is shared, not copied, with the source, so changes to its elements affect both
		// instances.
		mValidEventCodeList = src.mValidEventCodeList;
		mVehicleVin = src.mVehicleVin;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#getLocalTime()
	 */
	@Override
	public DTDateTime getLocalTime() {
		return mLocalTime;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#setLocalTime(
	 * com.dorderix.utility.datetime.DTDateTime)
	 */
	@Override
	public void setLocalTime(DTDateTime timeStamp) {
		mLocalTime = timeStamp;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#
	 * getRecordSequence()
	 */
	@Override
	public short getRecordSequence() {
		return mRecordSequence;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#
	 * setRecordSequence(short)
	 */
	@Override
	public void setRecordSequence(short value) {
		mRecordSequence = value;
	}

	public void nextRecordSequence() {
		// This replaces the current sequence with a new id from the shared generator; it does not
		// add one to the old value.
		mRecordSequence = SequenceIdNumberGenerator.getNewEventSequenceId();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#getVehicleId()
	 */
	@Override
	public String getVehicleId() {
		return mVehicleId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#setVehicleId(
	 * java.lang.String)
	 */
	@Override
	public void setVehicleId(String vehicleId) {
		mVehicleId = vehicleId;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#getEventCode()
	 */
	@Override
	public int getEventCode() {
		return mEventCode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#setEventCode(
	 * int)
	 */
	@Override
	public void setEventCode(int eventCode) {
		mEventCode = eventCode;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#
	 * getRecordOrigin()
	 */
	@Override
	public int getRecordOrigin() {
		return mRecordOrigin;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#
	 * setRecordOrigin(int)
	 */
	@Override
	public void setRecordOrigin(int origin) {
		mRecordOrigin = origin;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#
	 * getOdometerMiles()
	 */
	@Override
	public double getOdometerMiles() {
		return mOdometerMiles;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#
	 * setOdometerMiles(double)
	 */
	@Override
	public void setOdometerMiles(double odometerMiles) {
		mOdometerMiles = odometerMiles;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#getEngineHours
	 * ()
	 */
	@Override
	public double getEngineHours() {
		return mEngineHours;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#setEngineHours
	 * (double)
	 */
	@Override
	public void setEngineHours(double engHour) {
		mEngineHours = engHour;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#getVehicleVin()
	 */
	@Override
	public String getVehicleVin() {
		return mVehicleVin;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#setVehicleVin(
	 * java.lang.String)
	 */
	@Override
	public void setVehicleVin(String vin) {
		mVehicleVin = vin;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#
	 * getVehicleInfoAccuracy()
	 */
	@Override
	public byte getVehicleInfoAccuracy() {
		return mVehicleInfoAccuracy;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.dorderix.xrselddatafile.contract.IEldAttributes#
	 * setVehicleInfoAccuracy(byte)
	 */
	@Override
	public void setVehicleInfoAccuracy(byte value) {
		mVehicleInfoAccuracy = value;
	}
	
	/**
	    * Sets the event codes that are valid for this entry.
	    * 
	    * @param value - the array of valid values.
	    * 
	   */
    public void setValidEventCodeList(int[] value) {
    	// The array is stored by reference, and null is not checked here.
    	mValidEventCodeList = value;
    }
    
   @Override
   public int[] getValidEventCodeList() {
	   return mValidEventCodeList;
   }
   
   /** 
    * Tests whether the event code is in the list of valid event codes.
    * @return true if the EventCode field of this element is in the valid list.
    * */
   @Override
   public boolean isValidEventCode() {
   	// Membership test against the current list; for example, code 3 with list {1,2,3} gives true.
   	return ArrayUtils.contains(getValidEventCodeList(), getEventCode());
   }

	/**
	 * Maps the given record origin to itself if it is 1, 3 or 4, otherwise to 2.
	 * 
	 * @param pubRecordOrigin
	 * @return
	 */
	public static int getRecordOrigin(int pubRecordOrigin) {
		
		// Only 1, 3 and 4 pass through unchanged; any other value, including 0 and negatives,
		// becomes 2. For example, 5 maps to 2.
		switch (pubRecordOrigin) {
		case 1:
			return 1;
		case 3:
			return 3;
		case 4:
			return 4;
		}

		return 2;
	}
	
}
