/*
 * Records a vehicle association as driver-log entry type 62 at record version 3. It holds an
 * odometer with its source, the association method and type, an optional association time and
 * odometer, and dual-driver approval state. Entries come from the constructors, from the comma
 * list parsed by fromStringV2, or from streams. bodyToBytes and bodyFromLocalBytes share one
 * layout whose approval and edit tail exists only when the record version is at least 3, while
 * bodyFromHostBytes reads a shorter layout that starts with the serial number. Location and state
 * code live in the base entry's location object.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.DriverLogEntryEdit;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;

public class VehicleAssociationDriverLogEntry extends DriverLogEntry implements IVehicleAssociationDriverLogEntry, IDualDriverApproval
{
    /**
     * Written by every constructor; bodyToBytes and bodyFromLocalBytes add the dual-driver and
     * edit tail only from version 3.
     */
    private static final int EVENT_VERSION = 3;
    /**
     * -1 marks an odometer that has not been set; the four-argument constructor and setOdometer
     * overwrite it.
     */
    private float            mOdometer     = -1.0f;
    private byte             mOdometerSource;
    private byte             mVehicleAssociationMethod;
    private byte             mVehicleAssociationType;
    /**
     * Only bodyFromLocalBytes assigns this field, and bodyToBytes writes it; setLocation stores a
     * manual location in the base location object, not here.
     */
    private String           mManualLocation;
    /**
     * Final at -1, so getEngineHours always returns -1 for this entry type.
     */
    private final float      mEngineHours  = -1.0f;
    private DTDateTime       mVehAssocTime;
    private float            mVehAssocOdometer;

    // Dual Driver Approvals fields
    private String mDdaTransactionId;
    /**
     * Approval codes for the two drivers are selected by driver number in getDdaDriverApproval and
     * setDdaDriverApproval, and isAwaitingApproval tests them.
     */
    private String mDdaDriver2Id;
    private int    mDdaDriver1Approval;
    private int    mDdaDriver2Approval;

    public VehicleAssociationDriverLogEntry()
    {
        super();

        setEventType(62);
        setRecordVersion(EVENT_VERSION);
    }

    public VehicleAssociationDriverLogEntry(DTDateTime eventDateTime, String driverId)
    {
        super(eventDateTime, driverId);

        setEventType(62);
        setRecordVersion(EVENT_VERSION);
    }

    /**
     * Creates a VehicleAssociationDriverLogEntry by parsing the given string.
     * The byte argument only distinguishes this constructor from the others.
     */
    @SuppressWarnings("unused")
    public VehicleAssociationDriverLogEntry(DTDateTime eventDateTime, String data, byte fromStringVersion2)
    {
        // The data argument is parsed by fromString, so the entry is built with an empty driver
        // id first.
        this(eventDateTime, "");
        fromString(data);
    }

    public VehicleAssociationDriverLogEntry(DTDateTime eventDateTime, String driverId, float odometer, int odometerSource,
            int vehicleAssociationMethod, int vehicleAssociationType)
    {
        this(eventDateTime, driverId);

        mOdometer = odometer;
        // Narrowing to byte keeps only the low eight bits, so 300 becomes 44 and 200 becomes -56;
        // values must lie in -128..127 to survive unchanged.
        mOdometerSource = (byte) odometerSource;
        mVehicleAssociationMethod = (byte) vehicleAssociationMethod;
        mVehicleAssociationType = (byte) vehicleAssociationType;
        // The association time and odometer start empty; fromStringV2 sets them only when the
        // string carries them.
        mVehAssocTime = null;
        mVehAssocOdometer = 0f;
    }

    /**
     * @param value the string representing the vehicle association data
     * @param eventDateTime the time of the event
     * @param driverId the driver ID of the event
     * @return a new VehicleAssociationDriverLogEntry or null if the string is not a valid vehicle association string
     */
    public static VehicleAssociationDriverLogEntry fromStringV2(String value, DTDateTime eventDateTime, String driverId)
    {
        // A limit of -1 keeps trailing empty fields, so "1,2,3,4," yields five entries and then
        // fails parsing the empty fifth field, which returns null. A null value throws
        // NullPointerException here.
        String[] splitString = value.split(",", -1);
        // Fields 0 to 4 are serial number, odometer, source, method and type; fewer than five
        // returns null.
        if (splitString.length < 5)
        {
            return null;
        }

        try
        {
            long serialNumber = Long.parseLong(splitString[0]);
            float odom = Float.parseFloat(splitString[1]);
            // Byte.parseByte rejects values outside -128..127, so "200" throws here and the method
            // returns null rather than wrapping the value.
            byte odomsrc = Byte.parseByte(splitString[2]);
            byte vamethod = Byte.parseByte(splitString[3]);
            byte vatype = Byte.parseByte(splitString[4]);

            VehicleAssociationDriverLogEntry vehAssocDriverLogEntry = new VehicleAssociationDriverLogEntry(eventDateTime, driverId, odom, odomsrc, vamethod, vatype);
            vehAssocDriverLogEntry.setSerialNumber(serialNumber);
            // The association time and odometer are read only when at least seven fields exist, so
            // with exactly six, field 5 is ignored. For example "42,1234.5,1,2,3" gives serial 42,
            // odometer 1234.5, source 1, method 2, type 3, no association time and association
            // odometer 0.
            if (splitString.length > 6)
            {
                DTDateTime vadt = new DTDateTime(splitString[5]);
                float vaodom = Float.parseFloat(splitString[6]);
                vehAssocDriverLogEntry.setVehAssocTime(vadt);
                vehAssocDriverLogEntry.setVehAssocOdometer(vaodom);
            }

            return vehAssocDriverLogEntry;
        }
        catch (NumberFormatException e)
        {
            // Any unparsable number yields null instead of a partly filled entry.
            return null;
        }
    }

    /**
     * Modifies the current values of the IDriverLogEntry interface.
     * 
     * @param location The current location.
     * @param rawLocation The new raw location including a user description.
     * @param manualLocation The new manual location.
     */
    @Override
    public void setLocation(GpsLocation location, String rawLocation, String manualLocation)
    {
        // Each argument is applied only when non-null, so passing null leaves that part of the
        // stored location unchanged.
        if (location != null)
        {
            this.getDriverLogEntryLocation().setLon(location.getLongitude());
            this.getDriverLogEntryLocation().setLat(location.getLatitude());
            this.getDriverLogEntryLocation().setStateCode(location.getStateCode());
        }
        if (rawLocation != null)
        {
            this.getDriverLogEntryLocation().setLocation(rawLocation);
        }
        if (manualLocation != null)
        {
            this.getDriverLogEntryLocation().setManualLocation(manualLocation);
        }
    }

    @SuppressWarnings("unused")
    public void setOdometerSource(int odometerSource)
    {
        mOdometerSource = (byte) odometerSource;
    }

    public int getOdometerSource()
    {
        return mOdometerSource;
    }

    @SuppressWarnings("unused")
    public void setAssociationMethod(int vehicleAssociationMethod)
    {
        mVehicleAssociationMethod = (byte) vehicleAssociationMethod;
    }

    public byte getVehicleAssociationMethod()
    {
        return mVehicleAssociationMethod;
    }

    @SuppressWarnings("unused")
    public void setAssociationType(int vehicleAssociationType)
    {
        mVehicleAssociationType = (byte) vehicleAssociationType;
    }

    /**
     * Returns the associationType type.
     * 
     * @return int
     */
    @Override
    public int getVehicleAssociationType()
    {
        return mVehicleAssociationType;
    }

    /**
     * Returns whether the GpsLocation is valid.
     * 
     * @return true if the coordinates are valid or a usable raw location is present
     */
    @Override
    public boolean isGpsLocationValid()
    {
        boolean result = false;
        String rawLocation = this.getDriverLogEntryLocation().getRawLocation();

        // Builds a GpsLocation from the stored coordinates and state code so that its own validity
        // check decides first.
        GpsLocation gpsLoc = new GpsLocation(this.getDriverLogEntryLocation().getLat(), this.getDriverLogEntryLocation().getLon(), this.getStateCode());
        if (gpsLoc.isValidGps())
        {
            result = true;
        }
        else if (!StringUtils.isEmpty(rawLocation))
        {
            // Without valid coordinates, a raw location still counts unless it is empty, equals
            // the location object's invalid-coordinates label, or is one of the two literal
            // placeholders below.
            if (!rawLocation.equals(this.getDriverLogEntryLocation().getInvalidCoordinatesLabel()))
            {
                if ((!rawLocation.equals("Invalid GPS Data")) && (!rawLocation.equals("Unknown Location")))
                {
                    result = true;
                }
            }
        }

        return result;
    }

    /***
     * @return ODOMETER
     */
    @Override
    public float getOdometer()
    {
        return mOdometer;
    }

    /***
     * @param odom the odometer before the vehicle association
     */
    public void setOdometer(float odom)
    {
        mOdometer = odom;
    }

    /**
     * @return engine hours
     */
    @Override
    public float getEngineHours()
    {
        return mEngineHours;
    }

    /**
     * @return time of configuration change
     */
    @Override
    public DTDateTime getVehAssocTime()
    {
        return mVehAssocTime;
    }

    public void setVehAssocTime(DTDateTime dt)
    {
        mVehAssocTime = dt;
    }

    /**
     * @return odometer at time of configuration change
     */
    @Override
    public float getVehAssocOdometer()
    {
        return mVehAssocOdometer;
    }

    public void setVehAssocOdometer(float odom)
    {
        mVehAssocOdometer = odom;
    }

    @Override
    public byte[] bodyToBytes()
    {
        // A new stream is resolved from the container on each call; the append order here is the
        // layout bodyFromLocalBytes reads, so both must change together.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendFloat(mOdometer);

        stream.appendByte(mOdometerSource);
        stream.appendByte(mVehicleAssociationMethod);
        stream.appendByte(mVehicleAssociationType);
        stream.appendString(mManualLocation);
        // The state code is taken from the base entry and sits between the manual location and the
        // association time.
        stream.appendInt(getStateCode());
        stream.appendDateTime(mVehAssocTime);
        stream.appendFloat(mVehAssocOdometer);

        // The tail depends on the record version the entry holds at that moment, so a version
        // below 3 produces the shorter body.
        if (getRecordVersion() >= 3)
        {
            stream.appendString(getDdaTransactionId());
            stream.appendString(getDdaDriver2Id());
            // Approval codes are written as shorts, driver 1 first.
            stream.appendShort(getDdaDriverApproval(1));
            stream.appendShort(getDdaDriverApproval(2));
            stream.appendShort(getRecordStatus());
            stream.appendString(getRejectReason());
            stream.appendUuid(getRecordUuid());
            stream.appendByte(getEditAction());
            stream.appendDateTime(getEditedTime());
        }

        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mOdometer = stream.readFloat();

        mOdometerSource = stream.readByte();
        mVehicleAssociationMethod = stream.readByte();
        mVehicleAssociationType = stream.readByte();
        mManualLocation = stream.readString();

        setStateCode(stream.readInt());
        mVehAssocTime = stream.readDateTime();
        mVehAssocOdometer = stream.readFloat();

        // The record version must already be set before this runs, because it decides whether the
        // dual-driver and edit tail is read; treating a version-3 body as an older version would
        // leave those bytes unread.
        if (getRecordVersion() >= 3)
        {
            setDdaTransactionId(stream.readString());
            setDdaDriver2Id(stream.readString());
            setDdaDriverApproval(stream.readShort(), 1);
            setDdaDriverApproval(stream.readShort(), 2);
            // Record status and edit action arrive as raw numbers and are mapped through
            // DriverLogEntryEdit before being stored.
            getDriverLogEntryEdit().setRecordStatus(DriverLogEntryEdit.getRecordStatus(stream.readShort()));
            setRejectReason(stream.readString());
            getDriverLogEntryEdit().setRecordUuid(stream.readUuid());
            setEditAction(DriverLogEntryEdit.getEditAction(stream.readByte()));
            setEditedTime(stream.readDateTime());
        }
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        // The host layout is shorter: serial number first, then odometer, source, method, type and
        // state code. The manual location, the association time and odometer, and the approval
        // fields keep whatever values they already had.
        setSerialNumber(stream.readLong());

        mOdometer = stream.readFloat();
        mOdometerSource = stream.readByte();
        mVehicleAssociationMethod = stream.readByte();
        mVehicleAssociationType = stream.readByte();
        setStateCode(stream.readInt());
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder(super.toString());
        StringUtils.appendParameter(sb, "serialNumber", getSerialNumber());
        StringUtils.appendParameter(sb, "odom", mOdometer);
        StringUtils.appendParameter(sb, "odomsrc", mOdometerSource);
        StringUtils.appendParameter(sb, "vameth", mVehicleAssociationMethod);
        StringUtils.appendParameter(sb, "vatyp", mVehicleAssociationType);
        StringUtils.appendParameter(sb, "lat", this.getDriverLogEntryLocation().getLat());
        StringUtils.appendParameter(sb, "lon", this.getDriverLogEntryLocation().getLon());
        // The manual location parameter is added only when the location text is non-empty, and
        // VATime prints an empty string when no association time is set.
        if (!StringUtils.isEmpty(this.getDriverLogEntryLocation().getLocation()))
        {
            StringUtils.appendParameter(sb, "mloc", this.getDriverLogEntryLocation().getLocation());
        }
        StringUtils.appendParameter(sb, "state", this.getDriverLogEntryLocation().getStateCode());
        StringUtils.appendParameter(sb, "VATime", mVehAssocTime == null ? "" : mVehAssocTime.toString());
        StringUtils.appendParameter(sb, "VAOdo", mVehAssocOdometer);
        if (getRecordVersion() >= 3)
        {
            StringUtils.appendParameter(sb, "DTSTransactId", String.valueOf(getDdaTransactionId()));
            StringUtils.appendParameter(sb, "DTSCoDriverId", String.valueOf(getDdaDriver2Id()));
            StringUtils.appendParameter(sb, "DTSApproval", getDdaDriverApproval(1));
            StringUtils.appendParameter(sb, "DTSCoApproval", getDdaDriverApproval(2));
            StringUtils.appendParameter(sb, "Status", getRecordStatus());
            StringUtils.appendParameter(sb, "Reason", getRejectReason());
            StringUtils.appendParameter(sb, "EvtGUID", getRecordUuid().toString());
            StringUtils.appendParameter(sb, "Action", getEditAction());
            StringUtils.appendParameter(sb, "EditedTime", getEditedTime());
        }

        return sb.toString();
    }

    @Override
    public String getDdaTransactionId()
    {
        return mDdaTransactionId;
    }

    @Override
    public void setDdaTransactionId(String ddaTransactionId)
    {
        this.mDdaTransactionId = ddaTransactionId;
    }

    @Override
    public String getDdaDriver2Id()
    {
        return mDdaDriver2Id;
    }

    @Override
    public void setDdaDriver2Id(String ddaDriver2Id)
    {
        this.mDdaDriver2Id = ddaDriver2Id;
    }

    @Override
    public int getDdaDriverApproval(int fromDriverNumber)
    {
        int result;
        // Any driver number other than 1 selects driver 2, so 0 or 3 read driver 2's code.
        if (fromDriverNumber == 1)
        {
            result = mDdaDriver1Approval;
        }
        else
        {
            result = mDdaDriver2Approval;
        }
        return result;
    }

    @Override
    public void setDdaDriverApproval(int ddaDriverApproval, int fromDriverNumber)
    {
        // As in the getter, any number other than 1 writes driver 2's code.
        if (fromDriverNumber == 1)
        {
            mDdaDriver1Approval = ddaDriverApproval;
        }
        else
        {
            mDdaDriver2Approval = ddaDriverApproval;
        }
    }

    @Override
    public boolean isAwaitingApproval()
    {
        boolean result = false;
        int driver1Status = getDdaDriverApproval(1);
        int driver2Status = getDdaDriverApproval(2);
        // When driver 1's code is 4 the entry is never awaiting approval. Otherwise it is awaiting
        // unless driver 1's code is 1 and driver 2's code is 1 or 4: the pair (1,4) gives false,
        // while (1,2) and (2,1) give true.
        if (driver1Status != 4)
        {
            if ((driver1Status != 1 && driver1Status != 4) || (driver2Status != 1 && driver2Status != 4))
            {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean isPartOfThisDualDriverApproval(String transactionId)
    {
        boolean result = false;
        // A match needs a stored transaction id that StringUtils.hasContent accepts, then an exact
        // equals with the argument; a null argument never matches.
        if (StringUtils.hasContent(getDdaTransactionId()) && getDdaTransactionId().equals(transactionId))
        {
            result = true;
        }
        return result;
    }
}
