package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Comparator;

/**
 * Common contract for every driver log entry: typed event, timestamp, location, and local and host
 * serialization.
 */
public interface IDriverLogEntry
{

    /**
     * This list leaves out INTERMEDIATE_DUTY_STATUS, YARD_MOVE, CERTIFICATION_OF_RECORDS,
     * CERTIFY_REPAIR, INSPECTION and MOBILE_AUDIT, so lint flags those values where this
     * annotation is used.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({UNKNOWN,ENGINE_TRIGGERED,USER_TRIGGERED,DRIVER_TRIGGERED,
            LOGIN_LOGOUT,DUTY_STATUS,SHIPPER_INFO, CO_DRIVER, DISTANCE_FIX, REMARK, RULE_CHANGE,
            WORK_TIME_EXT, VIOLATION, PERSONAL_CONVEYANCE, DAILY_LOG, LOG_ACKNOWLEDGE, EXCEPTION,
            VIOLATION_END, PC_DISTANCE_EXCEEDED, HOS_LOW_DRIVE_TIME, HOS_LOW_DUTY_TIME,
            SCHEDULE_ARRIVAL, SCHEDULE_DEPARTURE, SCHEDULE_DETENTION, DRIVER_VEHICLE_LINK_EVENT,
            DEVICE_FINGERPRINT,VEHICLE_ASSOCIATION, FUEL_PURCHASE, ELD_LOGIN_LOGOUT,
            ENGINE_ON_OFF, DIAGNOSTIC_MALFUNCTION, HOURLY_ODOMETER, DRIVER_LOG_EDITED,
            CAMERA_PASSWORD_CHANGE, REJECTED_UVA, ACCEPTED_UVA, CYCLE_CHANGE,
            OPERATING_ZONE_CHANGE, DRIVER_CARRIER_CHANGE, MESSAGE_OWNER, ROUTE_OWNER,
            STOP_ARRIVAL, STOP_DEPARTURE, ROUTE_VEHICLE_ASSOCIATION, DELAY, TRIP_INBOUND_MESSAGE_LINK,
            RETRY_VIDEO, VIDEO_HEARTBEAT, OBC_DATA, CORRUPT_EVENT})
    @interface DriverLogEntryType{}

    /**
     * Type codes are persisted and exchanged, so each value must stay stable and unique. They are
     * not in numeric order: CERTIFY_REPAIR is 72 and INSPECTION is 71, while 70 is unused.
     */
    public static final int UNKNOWN = 20;
    public static final int ENGINE_TRIGGERED = 23;
    public static final int USER_TRIGGERED = 24;
    public static final int DRIVER_TRIGGERED = 26;
    public static final int RETRY_VIDEO = 25;
    public static final int VIDEO_HEARTBEAT = 27;

    //server entries
    public static final int OBC_DATA = 10;
    public static final int CORRUPT_EVENT = 11;

    public static final int LOGIN_LOGOUT = 40;
    public static final int DUTY_STATUS = 41;
    public static final int SHIPPER_INFO = 42;
    public static final int CO_DRIVER = 43;
    public static final int DISTANCE_FIX = 44;
    public static final int REMARK = 45;
    public static final int RULE_CHANGE = 46;
    public static final int WORK_TIME_EXT = 47;
    public static final int VIOLATION = 48;
    public static final int PERSONAL_CONVEYANCE = 49;
    public static final int DAILY_LOG = 50;
    public static final int LOG_ACKNOWLEDGE = 51;
    public static final int EXCEPTION = 52;
    public static final int VIOLATION_END = 53;
    public static final int PC_DISTANCE_EXCEEDED = 54;
    public static final int HOS_LOW_DRIVE_TIME = 55;
    public static final int HOS_LOW_DUTY_TIME = 56;
    public static final int SCHEDULE_ARRIVAL = 57;
    public static final int SCHEDULE_DEPARTURE = 58;
    public static final int SCHEDULE_DETENTION = 59;
    public static final int DRIVER_VEHICLE_LINK_EVENT = 60;
    public static final int DEVICE_FINGERPRINT = 61;
    public static final int VEHICLE_ASSOCIATION = 62;
    public static final int FUEL_PURCHASE = 63;
    public static final int ELD_LOGIN_LOGOUT = 64;
    public static final int ENGINE_ON_OFF = 65;
    public static final int DIAGNOSTIC_MALFUNCTION = 66;
    public static final int INTERMEDIATE_DUTY_STATUS = 67;
    public static final int YARD_MOVE = 68;
    public static final int CERTIFICATION_OF_RECORDS = 69;
    public static final int CERTIFY_REPAIR = 72;
    public static final int INSPECTION = 71;
    public static final int HOURLY_ODOMETER =100;
    public static final int DRIVER_LOG_EDITED = 101;
    public static final int MOBILE_AUDIT = 102;
    public static final int REJECTED_UVA = 103;
    /**
     * ACCEPTED_UVA is 107 and comes after codes 104 to 106; pick a new code above the highest one
     * used (108).
     */
    public static final int ACCEPTED_UVA = 107;
    public static final int CAMERA_PASSWORD_CHANGE = 104;
    public static final int CYCLE_CHANGE = 105;
    public static final int OPERATING_ZONE_CHANGE = 106;
    public static final int DRIVER_CARRIER_CHANGE = 108;

    //celogistics entries
    public static final int MESSAGE_OWNER = 93;
    public static final int ROUTE_OWNER = 92;
    public static final int STOP_ARRIVAL = 90;
    public static final int STOP_DEPARTURE = 91;
    public static final int ROUTE_VEHICLE_ASSOCIATION = 94;
    public static final int DELAY = 95;
    public static final int TRIP_INBOUND_MESSAGE_LINK = 96;

    // static comparator
    public static final Comparator<IDriverLogEntry> ENTRY_TIME_COMPARATOR = new Comparator<IDriverLogEntry>()
    {
        @Override
        public int compare(IDriverLogEntry lhs, IDriverLogEntry rhs)
        {
            DTDateTime lhsTime = lhs.getTimestamp();
            DTDateTime rhsTime = rhs.getTimestamp();
            if (lhsTime == null || rhsTime == null)
            {
                return (lhsTime == null ? 0 : 1) - (rhsTime == null ? 0 : 1);
            }

            return lhsTime.compareTo(rhsTime);
        }
    };

    /**
     * Returns the driver id.
     * @return String The driver id.
     */
    String getDriverId();

    /**
     * Returns the type of driver log entry.
     * @return int The type of driver log entry.
     */
    @DriverLogEntryType int getEventType();

    /**
     * Returns the serial number associated with this driver log entry.
     * @return long The serial number.
     */
    long getSerialNumber();

    /**
     * Returns the timestamp.
     * @return DTDateTime The timestamp.
     */
    DTDateTime getTimestamp();

    /**
     * Set the time stamp for the driver log entry DO NOT USE unless you know what you are doing.
     * @param timestamp the time to set the driver log entry to.
     */
    void setTimestamp(DTDateTime timestamp);

    /**
     * Returns the gps location.
     * @return GpsLocation The gps location.
     */
    GpsLocation getGPSLocation();
    
    /**
     * Returns the manual location text.
     * @return String The manual location text.
     */
    String getManualLocation();

    /**
     * Returns the latitude as text.
     * @param positionAccuracy The position accuracy flags; a flagged missing latitude is returned as its position code.
     * @return String The latitude.
     */
    String getLatitude(float latitude, byte positionAccuracy);
    
    /**
     * Returns the longitude as text.
     * @param positionAccuracy The position accuracy flags; a flagged missing longitude is returned as its position code.
     * @return String The longitude.
     */
    String getLongitude(float longitude, byte positionAccuracy);
    
    /**
     * Returns whether GPS location is valid.
     * @return boolean Whether GPS location is valid.
     */
    boolean isGpsLocationValid();
    
    /**
     * Returns the record version.
     * @return int The record version.
     */
    int getRecordVersion();
    
    /**
     * Returns the byte array when saving with DriverLogDatabaseHelper.
     * @return byte[] The byte array to be saved in db.
     */
    byte[] toLocalBytes();

    /**
     * Returns the extra byte array for entry when saving with DriverLogDatabaseHelper.
     * @return byte[] The extra byte array to be saved in db.
     */
    byte[] toLocalExtraBytes();
    
    /**
     * restore from bytes read from db.
     * @param inData data to restore.
     */
    void fromLocalBytes(byte[] inData);
    
    /**
     * restore from extra bytes read from db
     * @param inData Extra data to restore.
     */
    void fromLocalExtraBytes(byte[] inData);
    
    /**
     * restore from bytes read from host
     * @param inStream stream to restore from.
     */
    void fromHostBytes(ITransactionStream inStream);
    
    /**
     * Returns GPS unique identifier.
     * @return String Identifying unique GPS timestamp.
     */
    String getIdentifyKey();

    /**
     * Return whether this is active or inactive
     * @return
     */
    int getRecordStatus();

    /**
     * set row id (in DB?) when it's read. see DriverLogDB.
     * Do not use unless you know what you are doing.
     */
    void setDbRawId(long id);

    /**
     * get row id
     * see DriverLogDB. 
     */
    long getDbRawId();

    /**
     * Returns a copy of this entry, used to compare different driver log entries.
     * @return
     */
    IDriverLogEntry clone();


    /**
     * Direct copy of DLEntry database row.
     * @return A String copy of the database row
     */
    String toFullString();

    /**
     * Return the driver log entry edit this log
     * @return
     */
    IDriverLogEntryEdit getDriverLogEntryEdit();
}
