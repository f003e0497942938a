/*
 * Holds one GPS fix: latitude and longitude as floats, a jurisdiction state code, and optional
 * recorded time, odometer, GPS time, heading, speed and horizontal accuracy. The invalid-value
 * constants mean "no value". clear(), the no-argument constructor and the string constructor set
 * latitude, longitude and state code to them. isValidGps rejects coordinates that are out of range
 * or match these markers, and can also require a valid state code. Speed is kept in meters per
 * second and converted to miles per hour on request.
 */
package com.dorderix.utility.gps;

import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

public class GpsLocation
{
    /**
     * In isValidGps this marker is compared with GenUtils.isSimilar rather than ==.
     */
    public static float GPS_LATITUDE_INVALID_VALUE = (float)-0.000001;
    public static float GPS_LONGITUDE_INVALID_VALUE = (float)-0.000001;
    /**
     * (byte)0xFF is -1, and widening to int keeps -1, so the invalid state code is -1, not 255.
     * isStateCodeValid rejects it because it is not greater than 0.
     */
    public static int GPS_STATE_CODE_INVALID_VALUE = (byte)0xFF;
    /**
     * 0xFFFF is 65535. Heading and speed start at this value, so an unset speed reports about
     * 146598 mph from getGpsSpeedMph.
     */
    public static int GPS_HORIZONTAL_ACCURACY_INVALID_VALUE = 0xFFFF;
    public static int GPS_SPEED_INVALID_VALUE = 0xFFFF;
    public static int GPS_HEADING_INVALID_VALUE = 0xFFFF;

    /**
     * For example, 10 m/s times 2.23694 gives about 22.37 mph.
     */
    private static final float CONVERSION_FACTOR = (float)2.23694; // meters per second to mile per hour

    private float mLatitude;
    private float mLongitude;
    private int mStateCode;
    private DTDateTime mRecordedTime = null;
    /**
     * -1 means no odometer reading has been set.
     */
    private float mOdometer = -1.0f;
    private DTDateTime mGpsDateTime = null;
    private float mGpsHeading = GPS_HEADING_INVALID_VALUE;
    private float mGpsSpeed = GPS_SPEED_INVALID_VALUE;
    /**
     * This field starts at 0, not at the 65535 invalid value.
     */
    private float mHorizontalAccuracy;

    public GpsLocation()
    {
        clear();
    }

    /**
     * clear() is not called here, so only these three fields are set and the rest keep their field
     * initializers.
     */
    public GpsLocation(float latitude, float longitude, int stateCode)
    {
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mStateCode = stateCode;
    }

    /**
     * Expects "lat,lng". For example, "45.5,-73.6" gives 45.5 and -73.6. Input with no content, or
     * that does not split into exactly two parts (such as "45.5"), leaves the cleared markers.
     * Each part is converted with StringUtils.toFloat, given the matching invalid marker.
     */
    public GpsLocation(String gpsLatLng){
        clear();
        if(StringUtils.hasContent(gpsLatLng)) {
            String values[] = StringUtils.split(gpsLatLng, ',');
            if (values.length == 2) {
                final float latitude = StringUtils.toFloat(values[0], GPS_LATITUDE_INVALID_VALUE);
                final float longitude = StringUtils.toFloat(values[1], GPS_LONGITUDE_INVALID_VALUE);
                this.mLatitude = latitude;
                this.mLongitude = longitude;
            }
        }
    }

    public GpsLocation(float latitude, float longitude){
        // With the invalid state code, isValidJurisdiction is false for locations built this way.
        this(latitude, longitude, GPS_STATE_CODE_INVALID_VALUE);
    }

    public float getLongitude() {
        return mLongitude;
    }

    public void setLongitude(float mLongitude) {
        this.mLongitude = mLongitude;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public void setLatitude(float mLatitude) {
        this.mLatitude = mLatitude;
    }

    public int getStateCode() {
        return mStateCode;
    }

    public void setStateCode(int mStateCode) {
        this.mStateCode = mStateCode;
    }

    /**
     * Resets only latitude, longitude and state code; time, odometer, heading, speed and accuracy
     * keep their values.
     */
    public void clear(){
        setLatitude(GPS_LATITUDE_INVALID_VALUE);
        setLongitude(GPS_LONGITUDE_INVALID_VALUE);
        setStateCode(GPS_STATE_CODE_INVALID_VALUE);
    }

    public String getLocationString(){
        // Produces the same "lat,lng" form that the String constructor parses, so the output can
        // be fed back into it.
        return this.mLatitude + "," + this.mLongitude;
    }

    @Override
    public String toString()
    {
        StringBuilder builder = new StringBuilder();

        builder.append(mLatitude);
        builder.append(",");
        builder.append(mLongitude);
        // Recorded time is left out entirely when null, while GPS time below prints "null".
        if (null != mRecordedTime)
        {
            builder.append(", mRecordedTime=");
            builder.append(mRecordedTime.toUniversalString());

        }
        builder.append(", mOdometer=");
        builder.append(mOdometer);
        builder.append(", mGpsDateTime=");
        if (null != mGpsDateTime)
        {
            builder.append(mGpsDateTime.toUniversalString());

        } else {
            builder.append("null");
        }
        builder.append(", mGpsHeading=");
        builder.append(mGpsHeading);
        builder.append(", mGpsSpeed=");
        builder.append(mGpsSpeed);
        builder.append(", GpsSpeedMph=");
        // The mph figure is printed even when speed still holds the 65535 invalid value.
        builder.append(getGpsSpeedMph());
        builder.append(", mHorizontalAccuracy=");
        builder.append(mHorizontalAccuracy);

        return builder.toString();
    }

    /**
     * Returns true if valid gps (lat/long), whether to check jurisdiction or not.
     * @param validateJurisdiction Indicates whether to also check jurisdiction.
     * @return true if the location (and, if requested, the jurisdiction) is valid
     */
    public boolean isValidGps(boolean validateJurisdiction)
    {
        // The jurisdiction is only checked when the coordinates are valid; invalid coordinates
        // give false whatever the argument is.
        boolean isValidGps = isValidGps();

        if (isValidGps && validateJurisdiction)
        {
            isValidGps = isValidJurisdiction();
        }

        return isValidGps;
    }

    /**
     * Returns if gps lat and lon OK.
     * @return true if latitude and longitude are within range and not the invalid markers
     */
    public boolean isValidGps()
    {
        // First verify lat/lng
        if (	  (mLatitude < -90.0f)
                || (mLatitude > 90.0f)
                || (mLongitude < -180.0f)
                || (mLongitude > 180.0f)
                || GenUtils.isSimilar(mLatitude,   GPS_LATITUDE_INVALID_VALUE)
                || GenUtils.isSimilar(mLongitude,  GPS_LONGITUDE_INVALID_VALUE))
        {
            // The range bounds are inclusive, so exactly ±90 latitude and ±180 longitude count as
            // valid.
            return false;
        }
        else
        {
            return true;

        }
    }

    /**
     * Returns true if the gps's jurisdiction is valid.
     * @return true if the state code is valid
     */
    public boolean isValidJurisdiction()
    {
        // Depends only on mStateCode, so it is false after clear() or when the two-argument
        // constructor is used.
        return isStateCodeValid(mStateCode);
    }



    public DTDateTime getRecordedTime() {
        return mRecordedTime;
    }

    public void setRecordedTime(DTDateTime mRecordedTime) {
        this.mRecordedTime = mRecordedTime;
    }

    public float getOdometer() {
        return mOdometer;
    }

    public void setOdometer(float mOdometer) {
        this.mOdometer = mOdometer;
    }

    public DTDateTime getGpsDateTime() {
        return mGpsDateTime;
    }

    public void setGpsDateTime(DTDateTime mGpsDateTime) {
        this.mGpsDateTime = mGpsDateTime;
    }

    public float getGpsHeading() {
        return mGpsHeading;
    }

    public void setGpsHeading(float mGpsHeading) {
        this.mGpsHeading = mGpsHeading;
    }

    public float getGpsSpeed() {
        return mGpsSpeed;
    }

    /**
     * Returns gps speed in mph
     * @return the speed in miles per hour
     */
    public float getGpsSpeedMph()
    {
        // No check is made for the invalid speed value; it is simply scaled like any other speed.
        return mGpsSpeed * CONVERSION_FACTOR;
    }

    public void setGpsSpeed(float mGpsSpeed) {
        this.mGpsSpeed = mGpsSpeed;
    }

    public float getHorizontalAccuracy() {
        return mHorizontalAccuracy;
    }

    public void setHorizontalAccuracy(float mHorizontalAccuracy) {
        this.mHorizontalAccuracy = mHorizontalAccuracy;
    }

    /**
     *  Return whether a state code is valid or not (ie. a valid us/canada state).
     */
    public static boolean isStateCodeValid(int stateCode )
    {
        // Accepts 1 through 254; the -1 invalid marker, 0 and 255 are all rejected.
        return ((stateCode > 0) && (stateCode < 255));
    }
}
