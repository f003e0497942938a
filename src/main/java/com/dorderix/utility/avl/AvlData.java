/*
 * Holds one vehicle position and status sample: coordinates, speeds, odometer, engine hours,
 * timestamp, serial number and power-cycle baselines. Constructors start from clear() defaults,
 * where -1 marks an unknown reading, and then fill fields either from arguments or by parsing a
 * key/value init string. toInitString writes the string that fromInitString reads back, using the
 * INIT_STR_ keys. Validity checks such as hasValidGps need both a successful build (mParsedOk) and
 * bit 0 of the status code. The engine-on accessors subtract the power-cycle baselines from the
 * current readings.
 */
package com.dorderix.utility.avl;

import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.TempBytes;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.TimeCorrection;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.vehicle.contract.IVehicleInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class AvlData implements IVehicleInfo {
    /**
     * Fallback that setSerialNo and fromInitString store when no serial is given, so values passed
     * through them are never empty.
     */
    public static final String DEF_NOT_EMPTY_SERIAL_NUMBER = "0";
    /**
     * Event versions at or above this value report isGpsLocationCachedInAVL as true.
     */
    private static final int GPS_LOCATION_CACHED_IN_AVL_FROM_VERSION = 4;
    private static final int GPS_STATUS_BIT = 0;
    /**
     * Keys shared by toInitString and fromInitString; renaming one means strings saved earlier no
     * longer yield that field when parsed.
     */
    private static final String INIT_STR_DIRECTION = "dir";
    private static final String INIT_STR_ECM_SPEED = "spd";
    private static final String INIT_STR_ENGINE_HOURS = "ehr";
    private static final String INIT_STR_GPS_SPEED = "gspd";
    private static final String INIT_STR_JURISDICTION = "jur";
    private static final String INIT_STR_LATITUDE = "lat";
    private static final String INIT_STR_LONGITUDE = "lon";
    private static final String INIT_STR_MOTION_STATE = "mot";
    private static final String INIT_STR_ODOMETER = "odo";
    private static final String INIT_STR_SERIAL_NUMBER = "sn";
    private static final String INIT_STR_STATUS_CODE = "stt";
    private static final String INIT_STR_TIMESTAMP = "gdat";
    /**
     * Public mutable flags shared by every instance; adjustTestData reads them to decide which
     * fields get simulated values and which get zero or invalid ones.
     */
    public static boolean SimulateECMOdom = true;
    public static boolean SimulateECMSpeed = false;
    public static boolean SimulateGPSLoc = true;
    public static boolean SimulateGPSSpeed = false;
    private static final Random random = new Random();
    private int mCurrentHosStatus;
    private float mDirection;
    private float mDistanceSinceValidGPS;
    private float mEcmSpeed;
    private float mEngineHours;
    private float mEngineHoursAtPowerCycle;
    private int mEngineState;
    private int mEventVersion;
    private float mGpsSpeed;
    private int mIgnitionState;
    private float mLatitude;
    private float mLongitude;
    /**
     * Stored as a raw code; isInMotion treats only 1 and 2 as moving.
     */
    private byte mMotionState;
    private float mOdometer;
    private float mOdometerAtPowerCycle;
    /**
     * Null until setRawBytes receives a non-null array; getRawBytes hands out this same array.
     */
    private byte mRaw[];
    private String mSerialNo;
    /**
     * Bit 0 marks the GPS fix as usable; isGpsOk checks it and the field-setting constructor sets
     * it.
     */
    private byte mStatusCode;
    /**
     * Jurisdiction code, passed to GpsLocation for the GPS and jurisdiction validity checks.
     */
    private int mStateCode;
    private float mTotalFuelUsed;
    private float mTotalIdleFuelUsed;
    private int mPendingEventCount;
    private String mObcDeviceId;
    private String mCustom;

    /**
     * -1 means unknown for all four time-since counters; clear() sets that value.
     */
    private int mTimeSinceValidOdometer;
    private int mTimeSinceValidEngineHours;
    private int mTimeSinceValidOdometerAtPowerCycle;
    private int mTimeSinceValidEngineHoursAtPowerCycle;
    //Date and time fields
    private int mYear;
    private byte mMonth;
    private byte mDay;
    private byte mHour;
    private byte mMinute;
    private byte mSecond;

    /**
     * Turns true only when a field-setting constructor finishes or fromInitString succeeds; the
     * no-argument constructor leaves it false.
     */
    private boolean mParsedOk;

    /**
     * The field order matters here. clear() resets everything to defaults, the arguments overwrite
     * them, and then adjustTestData may replace the time, position, speeds and odometer. Only
     * after that is status bit 0 forced on, so every instance built this way passes the bit test
     * in isGpsOk. A null dateTime leaves the zeroed timestamp in place.
     */
    public AvlData(int version, DTDateTime dateTime, float longitude,
                   float latitude, float odometer, float gpsSpeed, float direction, String serial,
                   String customData) {
        mObcDeviceId = "";
        mSerialNo = "";
        mCustom = "";
        clear();
        setDateTime(dateTime);
        mEventVersion = version;
        mLongitude = longitude;
        mLatitude = latitude;
        mDirection = direction;
        mOdometer = odometer;
        mGpsSpeed = gpsSpeed;
        adjustTestData(random);
        mStatusCode = (byte) NumberUtils.setBit(mStatusCode, 0);
        mSerialNo = StringUtils.notNullStr(serial);
        mCustom = StringUtils.notNullStr(customData);
        mParsedOk = true;
    }

    /**
     * Parsing failure is not reported to the caller; check isParsedOk, which stays false if
     * fromInitString returned false.
     */
    public AvlData(String initString) {
        this();
        fromInitString(initString);
    }

    public AvlData() {
        mObcDeviceId = "";
        mSerialNo = "";
        mCustom = "";
        clear();
    }

    /**
     * The extra fields are assigned after the delegated constructor, so they replace any ECM speed
     * and motion state that adjustTestData set. The custom data is passed as null.
     */
    public AvlData(int version, DTDateTime dateTime, float longitude,
                   float latitude, float odometer, float gpsSpeed, float ecmSpeed,
                   byte motionState, String serial, float direction,
                   float engineHours) {
        this(version, dateTime, longitude, latitude, odometer, gpsSpeed, direction, serial, null);
        mEcmSpeed = ecmSpeed;
        mMotionState = motionState;
        mEngineHours = engineHours;
    }

    public AvlData(int version, DTDateTime dateTime, float longitude,
                   float latitude, float odometer, float gpsSpeed, float ecmSpeed,
                   byte motionState, String serial, float direction,
                   float engineHours, int jurisdiction, float distanceSinceValidGPS,
                   float odometerAtCycle, float engineHoursAtCycle) {
        // ECM speed and motion state are set after the delegated constructor as well, so the
        // passed values win over adjustTestData. The baselines passed here feed
        // getAccumulatedMilesSinceEngineOn and getElapsedHoursSinceEngineOn.
        this(version, dateTime, longitude, latitude, odometer, gpsSpeed, direction, serial, null);
        mEcmSpeed = ecmSpeed;
        mMotionState = motionState;
        mEngineHours = engineHours;
        mStateCode = jurisdiction;
        mDistanceSinceValidGPS = distanceSinceValidGPS;
        mEngineHoursAtPowerCycle = engineHoursAtCycle;
        mOdometerAtPowerCycle = odometerAtCycle;
    }

    /**
     * Sets the defaults that the rest of the class reads as "unknown": invalid GPS coordinates, -1
     * for odometer, engine hours, baselines and time-since counters, and a zero timestamp.
     * Distance since a valid GPS fix starts at 0, not -1.
     */
    private void clear() {
        mLongitude = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
        mLatitude = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
        mDirection = 0.0f;
        mOdometer = (float) -1;
        mStatusCode = 0;
        mMotionState = 0;
        mEcmSpeed = 0.0f;
        mYear = 0;
        mMonth = 0;
        mDay = 0;
        mHour = 0;
        mMinute = 0;
        mSecond = 0;
        mGpsSpeed = 0.0f;
        mParsedOk = false;
        mSerialNo = "";
        mCustom = "";
        mEngineHours = (float) -1;
        //Invalid values defaults
        mTimeSinceValidOdometer = -1;
        mTimeSinceValidEngineHours = -1;
        mOdometerAtPowerCycle = (float) -1;
        mEngineHoursAtPowerCycle = (float) -1;
        mTimeSinceValidOdometerAtPowerCycle = -1;
        mTimeSinceValidEngineHoursAtPowerCycle = -1;
        mDistanceSinceValidGPS = 0.0f;

    }

    /**
     * Acts only when the stored timestamp equals the one exact instant tested below; for any other
     * time, or a zero timestamp, it changes nothing.
     */
    private void adjustTestData(Random r) {
        boolean adjust = (false);
        if (mYear == 2006) {
            if (mMonth == 12) {
                if (mDay == 4) {
                    if (mHour == 19) {
                        if (mMinute == 39) {
                            if (mSecond == 32) {
                                adjust = true;
                            }
                        }
                    }
                }
            }
        }

        if (adjust) {
            // Once triggered, the sample takes the current time, and each simulated field draws
            // from the static flags.
            setDateTime(DTDateTime.now());
            // (r.nextFloat() - 0.5) / 2 lies in [-0.25, 0.25), so each simulated coordinate stays
            // within a quarter degree of the fixed centre.
            mLongitude = SimulateGPSLoc ? ((float) ((-79.65
                    + (r.nextFloat() - 0.5) / 2))) : GpsLocation.GPS_LONGITUDE_INVALID_VALUE;
            mLatitude = SimulateGPSLoc ? ((float) ((43.52
                    + (r.nextFloat() - 0.5) / 2))) : GpsLocation.GPS_LATITUDE_INVALID_VALUE;
            mDirection = SimulateGPSSpeed ? (r.nextFloat() * 360) : 0;
            // GPS speed lies in [10, 60) because nextFloat is in [0, 1).
            mGpsSpeed = SimulateGPSSpeed ? ((float) (10.0 + 50.0 * (r.nextFloat()))) : 0;
            // The arithmetic is done on integers, so the half is truncated. Example: day 4, hour
            // 10, minute 30 gives (30 + 600 + 5760) / 2 = 3195.
            mOdometer = SimulateECMOdom ? ((mMinute + mHour * 60 + mDay * 1440) / 2) : 0;
            mEcmSpeed = SimulateECMSpeed ? mGpsSpeed : 0;
            if (SimulateECMSpeed || SimulateECMOdom) {
                // Code 2 counts as moving for isInMotion, while 4 does not.
                setMotionState(SimulateECMSpeed ? (byte) 4 : (byte) 2);
            }
        }
    }

    public byte[] getRawBytes() {
        return mRaw;
    }

    /**
     * A null argument is ignored and keeps the previous bytes. Otherwise a new array of the same
     * length is allocated and filled through TempBytes.
     */
    public void setRawBytes(byte d1[]) {
        if (d1 != null) {
            mRaw = new byte[d1.length];
            TempBytes temp = new TempBytes(d1);
            temp.copyTo(mRaw, 0);
        }
    }

    public boolean isParsedOk() {
        return mParsedOk;
    }

    /**
     * Unlike the no-argument overload, this one also hands the jurisdiction code to GpsLocation.
     * Both overloads return false before parsing finishes or when status bit 0 is clear.
     */
    public boolean hasValidGps(boolean checkStatus) {
        return isGpsOk() && new GpsLocation(mLatitude, mLongitude, mStateCode).isValidGps
                (checkStatus);
    }

    public boolean hasValidGps() {
        return isGpsOk() && new GpsLocation(mLatitude, mLongitude).isValidGps();
    }

    private boolean isGpsOk() {
        return isParsedOk() && NumberUtils.isBitSet(mStatusCode, 0);
    }

    /**
     * Does not look at mParsedOk or the status bit; only GpsLocation decides.
     */
    public boolean hasValidJurisdiction() {
        return new GpsLocation(mLatitude, mLongitude, mStateCode).isValidJurisdiction();
    }

    public int getEventVersion() {
        return mEventVersion;
    }

    @Override
    public float getLatitude() {
        return mLatitude;
    }

    public void setLatitude(float latitude) {
        mLatitude = latitude;
    }

    @Override
    public float getLongitude() {
        return mLongitude;
    }

    public void setLongitude(float longitude) {
        mLongitude = longitude;
    }

    public byte getStatusCode() {
        return mStatusCode;
    }

    public void setStatusCode(byte statusCode) {
        mStatusCode = statusCode;
    }

    public int getIgnitionState() {
        return mIgnitionState;
    }

    public void setIgnitionState(int mIgnitionState) {
        this.mIgnitionState = mIgnitionState;
    }

    public int getEngineState() {
        return mEngineState;
    }

    public void setEngineState(int mEngineState) {
        this.mEngineState = mEngineState;
    }

    @Override
    public int getStateCode() {
        return mStateCode;
    }

    public void setStateCode(int stateCode) {
        mStateCode = stateCode;
    }

    public float getTotalFuelUsed() {
        return mTotalFuelUsed;
    }

    public void setTotalFuelUsed(float mTotalFuelUsed) {
        this.mTotalFuelUsed = mTotalFuelUsed;
    }

    public float getTotalIdleFuelUsed() {
        return mTotalIdleFuelUsed;
    }

    public void setTotalIdleFuelUsed(float mTotalIdleFuelUsed) {
        this.mTotalIdleFuelUsed = mTotalIdleFuelUsed;
    }

    public DTDateTime getDateTime() {
        // Builds a fresh object on every call, so changing the returned value does not affect this
        // sample.
        return new DTDateTime(mYear, mMonth, mDay, mHour, mMinute, mSecond);
    }

    public void setDateTime(DTDateTime value) {
        // A null argument leaves the stored timestamp unchanged.
        if (value == null) {
            return;
        }
        mYear = value.getYear();
        // Month through second are narrowed to byte; values in calendar ranges fit without loss.
        mMonth = (byte) value.getMonth();
        mDay = (byte) value.getDay();
        mHour = (byte) value.getHour();
        mMinute = (byte) value.getMinute();
        mSecond = (byte) value.getSecond();
    }

    public boolean isGpsLocationCachedInAVL() {
        return (mEventVersion >= GPS_LOCATION_CACHED_IN_AVL_FROM_VERSION);
    }

    public byte getMotionState() {
        return mMotionState;
    }

    private void setMotionState(byte value) {
        mMotionState = value;
    }

    public boolean isInMotion() {
        return (mMotionState == 1 || mMotionState == 2);
    }

    public float getEcmSpeed() {
        return mEcmSpeed;
    }

    public void setEcmSpeed(float mEcmSpeed) {
        this.mEcmSpeed = mEcmSpeed;
    }

    public float getGpsSpeed() {
        return mGpsSpeed;
    }

    public void setGpsSpeed(float mGpsSpeed) {
        this.mGpsSpeed = mGpsSpeed;
    }

    /**
     * @return a greater speed of GPS and ECM or just ECM if a gps speed is not valid.
     */
    public float getGreaterSpeed() {
        // Example: with a valid fix, GPS 55 and ECM 50 give 55. Without a valid fix the GPS value
        // is ignored even when it is larger.
        return (hasValidGps()) ? (Math.max(getGpsSpeed(), getEcmSpeed())) : getEcmSpeed();
    }

    public float getOdometer() {
        return mOdometer;
    }

    public float getTotalEngineHours() {
        return mEngineHours;
    }

    @Override
    public int getTimeSinceValidOdometer() {
        return mTimeSinceValidOdometer;
    }

    public void setTimeSinceValidOdometer(int timeSinceValidOdometer) {
        this.mTimeSinceValidOdometer = timeSinceValidOdometer;
    }

    @Override
    public int getTimeSinceValidTotalEngineHours() {
        return mTimeSinceValidEngineHours;
    }

    public void setTimeSinceValidEngineHours(int timeSinceValidEngineHours) {
        this.mTimeSinceValidEngineHours = timeSinceValidEngineHours;
    }

    public float getOdometerAtPowerCycle() {
        return mOdometerAtPowerCycle;
    }

    public void setOdometerAtPowerCycle(float odometerAtCycle) {
        this.mOdometerAtPowerCycle = odometerAtCycle;
    }

    public float getEngineHoursAtPowerCycle() {
        return mEngineHoursAtPowerCycle;
    }

    public void setEngineHoursAtPowerCycle(float hoursAtCycle) {
        this.mEngineHoursAtPowerCycle = hoursAtCycle;
    }

    @Override
    public int getTimeSinceValidOdometerAtPowerCycle() {
        return mTimeSinceValidOdometerAtPowerCycle;
    }

    public void setTimeSinceValidOdometerAtPowerCycle(int timeSinceValidOdometerAtCycle) {
        this.mTimeSinceValidOdometerAtPowerCycle = timeSinceValidOdometerAtCycle;
    }

    @Override
    public int getTimeSinceValidEngineHoursAtPowerCycle() {
        return mTimeSinceValidEngineHoursAtPowerCycle;
    }

    @Override
    public float getOdometerAtEnginePowerCycle() {
        return mOdometerAtPowerCycle;
    }

    public void setTimeSinceValidEngineHoursAtPowerCycle(int timeSinceValidEngineHoursAtCycle) {
        this.mTimeSinceValidEngineHoursAtPowerCycle = timeSinceValidEngineHoursAtCycle;
    }

    public float getDistanceSinceValidGPS() {
        return mDistanceSinceValidGPS;
    }

    public void setDistanceSinceValidGPS(float mDistanceSinceValidGPS) {
        this.mDistanceSinceValidGPS = mDistanceSinceValidGPS;
    }

    public void setOdometer(float odometer) {
        mOdometer = odometer;
    }

    public float getDirection() {
        return mDirection;
    }

    public void setDirection(float direction) {
        mDirection = direction;
    }

    public long getSerialNoLong() {
        // Falls back to 0 when the serial cannot be parsed as a long, including the empty string.
        return StringUtils.toLong(mSerialNo, 0L);
    }

    public String getSerialNo() {
        return StringUtils.notNullStr(mSerialNo);
    }

    /**
     * Null or empty input becomes DEF_NOT_EMPTY_SERIAL_NUMBER. The constructors store the serial
     * without this fallback, so an empty serial can still exist there.
     */
    public void setSerialNo(String serialNo) {
        mSerialNo = StringUtils.notNullStr(serialNo);
        if (StringUtils.isEmpty(mSerialNo)) {
            mSerialNo = DEF_NOT_EMPTY_SERIAL_NUMBER;
        }
    }

    public String getObcDeviceId() {
        return mObcDeviceId;
    }

    public void setObcDeviceId(String obcId) {
        mObcDeviceId = obcId;
    }

    public String getCustomData() {
        return mCustom;
    }

    public void setCustomData(String custom) {
        mCustom = StringUtils.notNullStr(custom);
    }

    @Override
    public String toString() {
        return toInitString();
    }

    /**
     * Writes semicolon-separated key=value pairs. The speed= entry carries ECM speed, not GPS
     * speed. Custom data, when it has content, is appended as it stands after a final semicolon,
     * without a key.
     */
    public String toMessageBody() {
        StringBuilder sb = new StringBuilder();
        sb.append("long=");
        sb.append(getLongitude());
        sb.append(";");
        sb.append("lat=");
        sb.append(getLatitude());
        sb.append(";");
        sb.append("stat=");
        sb.append(getStatusCode());
        sb.append(";");
        sb.append("motion=");
        sb.append(getMotionState());
        sb.append(";");
        sb.append("speed=");
        sb.append(getEcmSpeed());
        sb.append(";");
        sb.append("odo=");
        sb.append(getOdometer());
        sb.append(";");
        sb.append("dir=");
        sb.append(getDirection());
        sb.append(";");
        sb.append("gpsspeed=");
        sb.append(getGpsSpeed());
        sb.append(";");
        sb.append("serial=");
        sb.append(getSerialNo());
        if (!StringUtils.hasContent(getCustomData())) {
            return sb.toString();
        }
        sb.append(";");
        sb.append(getCustomData());
        return sb.toString();
    }

    /**
     * Writes only the INIT_STR_ fields. Event version, engine hours, power-cycle baselines, custom
     * data and device id are not included, so a round trip through fromInitString leaves them at
     * their defaults.
     */
    public String toInitString() {
        StringBuilder sb = new StringBuilder();
        StringUtils.appendParameter(sb, INIT_STR_TIMESTAMP, getDateTime().toString());
        StringUtils.appendParameter(sb, INIT_STR_MOTION_STATE, getMotionState());
        StringUtils.appendParameter(sb, INIT_STR_ECM_SPEED, getEcmSpeed());
        StringUtils.appendParameter(sb, INIT_STR_GPS_SPEED, getGpsSpeed());
        StringUtils.appendParameter(sb, INIT_STR_ODOMETER, getOdometer());
        StringUtils.appendParameter(sb, INIT_STR_DIRECTION, getDirection());
        StringUtils.appendParameter(sb, INIT_STR_LATITUDE, getLatitude());
        StringUtils.appendParameter(sb, INIT_STR_LONGITUDE, getLongitude());
        StringUtils.appendParameter(sb, INIT_STR_JURISDICTION, getStateCode());
        StringUtils.appendParameter(sb, INIT_STR_STATUS_CODE, getStatusCode());
        StringUtils.appendParameter(sb, INIT_STR_SERIAL_NUMBER, getSerialNo());
        return sb.toString();
    }

    /**
     * Each missing key falls back to the same default clear() uses, except jurisdiction, which
     * uses GpsLocation's invalid state code, and serial, which uses DEF_NOT_EMPTY_SERIAL_NUMBER.
     * If anything throws, the method returns false with mParsedOk still false, but fields set
     * before the failure keep their new values.
     */
    private boolean fromInitString(String initString) {
        if (initString == null) {
            return false;
        }
        String val;
        try {
            val = StringUtils.getParseValue(initString, INIT_STR_TIMESTAMP, "");
            // An absent or empty timestamp keeps the current one instead of being parsed.
            if (!StringUtils.isEmpty(val)) {
                setDateTime(new DTDateTime(val));
            }
            setMotionState(StringUtils.getParseValue(initString, INIT_STR_MOTION_STATE, (byte) 0));
            setEcmSpeed(StringUtils.getParseValue(initString, INIT_STR_ECM_SPEED, 0.0f));
            setGpsSpeed(StringUtils.getParseValue(initString, INIT_STR_GPS_SPEED, 0.0f));
            setOdometer(StringUtils.getParseValue(initString, INIT_STR_ODOMETER, -1.0f));
            setDirection(StringUtils.getParseValue(initString, INIT_STR_DIRECTION, 0.0f));
            setLatitude(StringUtils.getParseValue(initString, INIT_STR_LATITUDE, GpsLocation.GPS_LATITUDE_INVALID_VALUE));
            setLongitude(StringUtils.getParseValue(initString, INIT_STR_LONGITUDE, GpsLocation.GPS_LONGITUDE_INVALID_VALUE));
            setStateCode(StringUtils.getParseValue(initString, INIT_STR_JURISDICTION, GpsLocation.GPS_STATE_CODE_INVALID_VALUE));
            setStatusCode(StringUtils.getParseValue(initString, INIT_STR_STATUS_CODE, (byte) 0));
            setSerialNo(StringUtils.getParseValue(initString, INIT_STR_SERIAL_NUMBER, DEF_NOT_EMPTY_SERIAL_NUMBER));
            mParsedOk = true;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns one human-readable line per field, including fields the init string does not carry;
     * the timestamp uses the universal string format.
     */
    public List<String> getDiagStrings() {
        List<String> result = new ArrayList<>();
        result.add("Timestamp: " + getDateTime().toUniversalString());
        result.add("Coords: " + getLatitude() + ", " + getLongitude());
        result.add("GPS speed: " + getGpsSpeed());
        result.add("ECM speed: " + getEcmSpeed());
        result.add("Direction: " + getDirection());
        result.add("Motion: " + getMotionState() + " (" + StringUtils
                .byte2BinString(getMotionState(), true) + ")");
        result.add("Odometer: " + getOdometer());
        result.add("Status code: " + getStatusCode());
        result.add("SN: " + getSerialNo());
        result.add("Pending Event: " + getPendingEventCount());
        result.add("Current HOS Status: " + getCurrentHosStatus());
        result.add("Ignition State: " + getIgnitionState());
        result.add("EngineState State: " + getEngineState());
        result.add("CrrJurisdiction: " + getStateCode());
        result.add("Total Engine Hours: " + getTotalEngineHours());
        result.add("Time Since Valid Odometer: " + getTimeSinceValidOdometer());
        result.add("Time Since Valid Engine Hours: " + getTimeSinceValidTotalEngineHours());
        result.add("Odometer At Engine Power Cycle: " + getOdometerAtPowerCycle());
        result.add("Total Engine Hours At PowerCycle: " + getEngineHoursAtPowerCycle());
        result.add("Time Since Valid Odometer At PowerCycle: " + getTimeSinceValidOdometerAtPowerCycle());
        result.add("Time Since Valid Total Engine Hours At Power Cycle: " + getTimeSinceValidEngineHoursAtPowerCycle());
        result.add("Distance Since Valid GPS: " + getDistanceSinceValidGPS());
        result.add("Parsed OK: " + isParsedOk());
        return result;
    }

    /**
     * Does nothing unless the stored timestamp passes hasValidDateTime. Otherwise it passes this
     * sample's time, the assumed current time and the adjustment to TimeCorrection with a false
     * flag.
     */
    public void AdjustCorrectionFix(DTDateTime assumeNow, int adjustedTime) {
        if (hasValidDateTime()) {
            TimeCorrection.setCorrectionFix(getDateTime(), assumeNow, adjustedTime, false);
        }
    }

    public int getPendingEventCount() {
        return mPendingEventCount;
    }

    public void setPendingEventCount(int pendingEventCount) {
        this.mPendingEventCount = pendingEventCount;
    }

    public int getCurrentHosStatus() {
        return mCurrentHosStatus;
    }

    public void setCurrentHosStatus(int currentHosStatus) {
        this.mCurrentHosStatus = currentHosStatus;
    }


    /**
     * Rebuilds the DTDateTime for every comparison. The year must fall within the bounds below,
     * the month within 1 to 12 and the day within 1 to 31. The day is not checked against the
     * month's length, and the all-zero timestamp from clear() fails.
     */
    public boolean hasValidDateTime() {
        return (getDateTime().getYear() >= 2011 && getDateTime().getYear() <= 2100
                            && getDateTime().getMonth() != 0 && getDateTime().getMonth() <= 12
                            && getDateTime().getDay() != 0 && getDateTime().getDay()
                            <= 31);


    }

    @Override
    public double getOdometerMiles() {
        return mOdometer;
    }

    @Override
    public double getEngineHours() {
        return mEngineHours;
    }

    @Override
    public float getAccumulatedMilesSinceEngineOn() {
        // A zero baseline returns 0 before the -1 checks. Otherwise -1 on either side gives -1.
        // Example: odometer 1250.5 with baseline 1200 gives 50.5.
        if (mOdometerAtPowerCycle == 0) {
            return 0;
        }
        return (mOdometer == -1 || mOdometerAtPowerCycle == -1) ? (-1) :
                mOdometer - mOdometerAtPowerCycle;
    }

    @Override
    public float getElapsedHoursSinceEngineOn() {
        // Uses the same rules as the mileage version, applied to engine hours: a zero baseline
        // gives 0, an unknown reading gives -1, and otherwise it returns the difference.
        if (mEngineHoursAtPowerCycle == 0) {
            return 0;
        }
        return (mEngineHours == -1 || mEngineHoursAtPowerCycle == -1) ? (-1) :
                mEngineHours - mEngineHoursAtPowerCycle;
    }

    /**
     * @return distance since the last valid GPS fix, capped at 6; -1 when unknown
     */
    @Override
    public short getDistanceSinceValidCoordinate() {
        // The cast to short truncates fractions. Example: 4.7 gives 4, 9 gives 6, and -1 stays -1.
        return (short) (mDistanceSinceValidGPS == -1 ? -1 : (mDistanceSinceValidGPS > 6 ? 6 :
                mDistanceSinceValidGPS));
    }

    public boolean exceededSpeedThreshold(float n) {
        // An ECM speed of -1 never counts as exceeding. The comparison is strict, so speed 5 with
        // threshold 5 returns false.
        return mEcmSpeed != -1 && mEcmSpeed > n;
    }

}
