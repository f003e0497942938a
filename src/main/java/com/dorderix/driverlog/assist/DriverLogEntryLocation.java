package com.dorderix.driverlog.assist;

import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;

import java.util.Locale;

/**
 * Location data (coordinates, location text, state code) of a driver log entry.
 */
public class DriverLogEntryLocation implements IDriverLogEntryLocation
{
	private final static String LOG_TAG = DriverLogEntryLocation.class.getSimpleName();
	
	public final static String COORDINATE_INVALID = "X";
	public final static String COORDINATE_MALFUNCTION = "E";
	public final static String COORDINATE_MANUAL = "M";
	
	// bit flags of the position accuracy byte
	private final static byte POSITION_INVALID = 0x01;
	private final static byte POSITION_MALFUNCTION = 0x02;
	private final static byte POSITION_MANUAL = 0x04;
	
    /**
     * Coordinates start at the GPS invalid values, so getCoordinatesLabel returns "" until real
     * coordinates are set.
     */
    private float mLat = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
    private float mLon = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
    
    private String mLocation = "";
    
    /** field - a holder for the manual location value **/
    private String mManualLocation = "";

	private int mStateCode = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
	
    public DriverLogEntryLocation()
    {
        super();
    }
    
	/*
	 * Copy constructor
	 */
	public DriverLogEntryLocation(DriverLogEntryLocation driverLogEntLoc) {
		mLat = driverLogEntLoc.mLat;
		mLon = driverLogEntLoc.mLon;
		mLocation = driverLogEntLoc.mLocation;
		mManualLocation = driverLogEntLoc.mManualLocation;
		mStateCode = driverLogEntLoc.mStateCode;
	}

	/**
	 * Sets the coordinates and state code from the valid geo location, or else from the
	 * cached mobile location if it is still valid at the given time.
	 */
	public void setLatLon(DTDateTime timestamp)
	{
		// The valid geo location wins; the cached mobile location is only tried when it is null,
		// and if that also fails the fields keep their previous values.
		GpsLocation rxJ1587GpsLocation = IgnitionGlobals.getValidGeoLocation();
        if (rxJ1587GpsLocation != null) {
        	setLat(rxJ1587GpsLocation.getLatitude()); 
       		setLon(rxJ1587GpsLocation.getLongitude());
       		setStateCode(rxJ1587GpsLocation.getStateCode());
       		
       		// timestamp must not be null in either branch, because it is dereferenced for logging.
       		Logger.get().i(LOG_TAG, String.format(Locale.US,
       				"setLatLon(): from GpsLocation: lat=%1$.6f, lon=%2$.6f, stateCode=%3$d; timestamp=%4$s",
       				getLat(), getLon(), getStateCode(), timestamp.toUniversalString()));
        }
        else 
        {
        	AvlData avlData = IgnitionGlobals.getValidatedAvl();
    		// -1 stands for "no odometer" when no validated AVL data exists, and is passed on to
    		// the validity check.
    		float currentOdometer = (avlData == null) ? -1 : avlData.getOdometer();

        	MobileGPSRequestManager mgpsrm = MobileGPSRequestManager.getInstance();
    		GpsLocation gpsLocation = mgpsrm.getCachedGpsLocation();
    		if (mgpsrm.isGpsLocationValid(gpsLocation, currentOdometer, timestamp)) {
            	setLat(gpsLocation.getLatitude()); 
            	setLon(gpsLocation.getLongitude());
            	setStateCode(gpsLocation.getStateCode());
            	
           		Logger.get().i(LOG_TAG, String.format(Locale.US,
           				"setLatLon(): from cached mobile location: lat=%1$.6f, lon=%2$.6f, stateCode=%3$d; timestamp=%4$s",
           				getLat(), getLon(), getStateCode(), timestamp.toUniversalString()));
            }
        }
    }
	
	/**
	 * Gets the Lat.
	 * 
	 * @return the Lat
	 */
	@Override
	public float getLat() {
		return mLat;
	}

	/**
	 * Sets the Lat
	 * 
	 * @param lat
	 *            the Lat to set
	 */
	public void setLat(float lat) {
		mLat = lat;
	}

	/**
	 * Gets either the latitude label or a position code if a position flag is set and
	 * no latitude is available.
	 * 
	 * @return a string representing the latitude value or the malfunction/invalid/manually set code.
	 */
	@Override
	public String getLatitude(float latitude, byte positionAccuracy) 
	{
		// Position codes are used only when a flag is set and the latitude is missing (invalid
		// value or exactly 0); otherwise the number is printed even with a flag set.
		Tuple<Boolean, String> pos = getPositionAccuracy(positionAccuracy);
		
		// if any position flag was set and the latitude is the invalid value or 0
		if (pos.getFirst() && (latitude == GpsLocation.GPS_LATITUDE_INVALID_VALUE || latitude == 0)) 
		{
			return pos.getSecond();
		} 
		else 
		{
			// clamp latitude between -90 and +90
			latitude = NumberUtils.clamp(latitude, -90f, +90f).floatValue();
	    		
			return String.format(Locale.US, "%1$.2f", latitude);
		}
	}

	/**
	 * Gets either the longitude label or a position code if a position flag is set and
	 * no longitude is available.
	 * 
	 * @return a string representing the longitude value or the malfunction/invalid/manually set code.
	 */
	@Override
	public String getLongitude(float longitude, byte positionAccuracy) 
	{
		Tuple<Boolean, String> pos = getPositionAccuracy(positionAccuracy);
		
		if (pos.getFirst() && (longitude == GpsLocation.GPS_LONGITUDE_INVALID_VALUE || longitude == 0)) 
		{
			return pos.getSecond();
		}
		
		// clamp longitude between -179.99 and +180.00
		longitude = NumberUtils.clamp(longitude, -179.99f, +180.0f).floatValue();
		
		return String.format(Locale.US, "%1$.2f", longitude);
	}

	private static Tuple<Boolean, String> getPositionAccuracy(byte b)
	{
		boolean isSet = false;
		String pos = "";
		
		// Checks run in the order X, M, E and each one overwrites the last, so the priority is E
		// over M over X. For example, byte 0x07 gives "E" and 0x05 gives "M".
		if ((b & POSITION_INVALID) != 0) {
			isSet = true;
			pos = COORDINATE_INVALID;
		}
		
		// manual (M) overrides X
		if ((b & POSITION_MANUAL) != 0) {
			isSet = true;
			pos = COORDINATE_MANUAL;
		}
		
		// malfunction (E) overrides X/M
		if ((b & POSITION_MALFUNCTION) != 0) {
			isSet = true;
			pos = COORDINATE_MALFUNCTION;
		}
		
		// With no flag bits set, the result is (false, ""), and callers then always print the
		// clamped number.
		return new Tuple<>(isSet, pos);
	}
	
    /**
	 * Gets the Lon.
	 * 
	 * @return the Lon
	 */
	@Override
	public float getLon() {
		return mLon;
	}

	/**
	 * Sets the Lon
	 * 
	 * @param lon
	 *            the Lon to set
	 */
	public void setLon(float lon) {
		mLon = lon;
	}

	/**
	 * Gets the Location.
	 * 
	 * @return the Location
	 */
	@Override
	public String getLocation() {
		return mLocation;
	}

	@Override
	public void setLocation(String location) {
		mLocation = location;
	}

	@Override
	public String getRawLocation() {

		return mLocation;

	}

	@Override
	public String getCoordinatesLabel() {
		// Empty only when both coordinates are invalid; if one is valid, a label is built from
		// both.
		if ((mLat == GpsLocation.GPS_LATITUDE_INVALID_VALUE) && (mLon == GpsLocation.GPS_LONGITUDE_INVALID_VALUE)) {
			return "";
		} else {
			GpsLocation gpsLocation = new GpsLocation(mLat, mLon);
			return gpsLocation.getLocationString();
		}
	}

	@Override
	public String getInvalidCoordinatesLabel() {
		GpsLocation gpsLocation = new GpsLocation();
		return gpsLocation.getLocationString();
	}
	
	/**
	 * Gets the manual location.
	 * 
	 * @return the ManualLocation
	 */
	@Override
	public String getManualLocation() {

			return mManualLocation;

	}

	/**
	 * Sets the manual location.
	 * 
	 * @param manualLocation
	 *            the ManualLocation to set
	 */
	@Override
	public void setManualLocation(String manualLocation) {
		mManualLocation = manualLocation;
	}
	
	/**
	 * Gets the state code.
	 * 
	 * @return the StateCode
	 */
	@Override
	public int getStateCode() {
		return mStateCode;
	}

	/**
	 * Sets the StateCode.
	 * 
	 * @param stateCode
	 *            the StateCode to set
	 */
	@Override
	public void setStateCode(int stateCode) {
		mStateCode = stateCode;
	}

	/**
	 * Helper method used to set the whole location (location, manual location) of LogEntry.
	 * 
	 * @param gpsData - value for set location
	 * @param location - value for set location
	 * @param manualLocation - value for set location
	 * 
	 */
	@Override
	public void setLocation(GpsLocation gpsData, String location, String manualLocation) {
		
		// Null arguments leave the matching fields unchanged, so this method can update only part
		// of the location.
		if (gpsData != null) {
			
			setLon(gpsData.getLongitude());
			setLat(gpsData.getLatitude());
			setStateCode(gpsData.getStateCode());
		}

		if (location != null) {
			setLocation(location);
		}

		if (manualLocation != null) {
			setManualLocation(manualLocation);
		}

	}

	/**
	 * Helper method used to check if location or manual location is valid or not.
	 * 
	 * @param accuracy - location accuracy indicator
	 * @return value
	 */
	@Override
	public boolean isLocationValid(byte accuracy) {
		
		return isGpsLocationValid() || isManualLocationValid(accuracy);
	}

	/**
	 * Helper method used to check if location is valid.
	 * 
	 * @return true - if Location is valid or false - in opposite
	 */
	@Override
	public boolean isGpsLocationValid() {

		String location = this.getRawLocation();

		// Any non-empty location text other than the known placeholder strings counts as valid,
		// whatever the coordinates are; only otherwise are the coordinates themselves tested.
		if ((!StringUtils.isEmpty(location))
				&& !(location.equals(getInvalidCoordinatesLabel()))
				&& !(location.equals("Invalid GPS Data")) 
				&& !(location.equals("Unknown Location")) 
				&& !(location.equals("No entered location from driver"))) {

			return true;
		}

		GpsLocation gpsloc = new GpsLocation(getLat(), getLon(), getStateCode());
		return gpsloc.isValidGps();
	}

    /**
	 * Helper method used to check if manual location is valid.
     * 
     * @param accuracy - location accuracy indicator
	 * @return true - if Manual Location is valid or false - in opposite
	 */
	@Override
	public boolean isManualLocationValid(byte accuracy) {

		// A manual location counts only when the accuracy byte marks a manual position and the
		// text is neither empty nor the timeout placeholder.
		return VehicleInfoAccuracy.isManualPosition(accuracy) && !StringUtils.isEmpty(mManualLocation)
				&& !(mManualLocation.equals("No entered location from driver"));
	}

	/**
	 * Helper method that check if entry location was enters after time out by
	 * driver (Send button was not pushed on "LOCATION entry screen").
	 * 
	 * @return true if location after timeout
	 */
	@Override
	public boolean isLocationEnteredByTimeOut() {

		String location = this.getRawLocation();

		// True if either the location or the manual location holds the timeout placeholder text.
		return ((!StringUtils.isEmpty(location)) && (location
				.equals("No entered location from driver")))
				|| ((!StringUtils.isEmpty(mManualLocation)) && (mManualLocation
						.equals("No entered location from driver")));
	}
}
