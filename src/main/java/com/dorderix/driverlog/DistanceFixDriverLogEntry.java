package com.dorderix.driverlog;

import android.text.TextUtils;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDistanceFixDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.Params;

/**
 * The Distance Fix Log ELD Event is generated when the ELD cannot determine distance from On-Board devices and requires the driver to enter updated distance information before the ELD
 * can continue valid operation
 */
public class DistanceFixDriverLogEntry extends DriverLogEntry implements IDistanceFixDriverLogEntry
{
    /**
     * Constructor
     */
    public DistanceFixDriverLogEntry()
    {
        setEventType(44);
    }

    /**
     * @param aTimestamp
     * @param aDriverId
     * @param aFixType
     * @param aFixValue
     * @param aEditComment
     */
    public DistanceFixDriverLogEntry(DTDateTime aTimestamp, String aDriverId, int aFixType,
                                     float aFixValue, String aEditComment)
    {
    	// Delegates so the event type and edit defaults are set before the fix fields and edit
    	// comment replace them.
    	this(aTimestamp, aDriverId);
    	
        mFixType = aFixType;
        mFixValue = aFixValue;

        // The edited time is the entry timestamp; bodyToBytes writes this pair after the fix
        // value.
        getDriverLogEntryEdit().setEditedTime(aTimestamp);
        getDriverLogEntryEdit().setLogEditComment(aEditComment);
    }

    /**
     * Initializes this object before using any serialization transactions.
     *
     * @param aTimestamp The timestamp to be used if a timestamp field could not be found in this
     *                   object's serializable data.
     * @param aDriverId The driver ID this driver log is associated with.
     */
    public DistanceFixDriverLogEntry(DTDateTime aTimestamp, String aDriverId)
    {
        super(aTimestamp, aDriverId);

        // Defaults below give type 0 and fix 0.0 when no data supplies them.
        setEventType(44);

        //defaults
        mFixType = 0;
        mFixValue = 0.0F;
        getDriverLogEntryEdit().setEditedTime(aTimestamp);
        getDriverLogEntryEdit().setLogEditComment("");
    }

    /**
     * Creates an initialized object from a pre-existing string of data.
     *
     * @param aDefaultTimestamp The timestamp to be used if a timestamp field could not be found in
     *                          this object's serializable data.
     * @param aStream String data to be used to initialize this object.
     */
    public DistanceFixDriverLogEntry(DTDateTime aDefaultTimestamp, String aStream, byte reserved)
    {
        // fromString overrides the defaults with any keys present in the text.
        this(aDefaultTimestamp, "");

        fromString(aStream);
    }

    /**
     * Creates an initialized object from a comma separated string of data.
     *
     * @param values the raw data packet to read
     * @param defaultTimestamp The timestamp the offset in the data is added to.
     * @param defaultDriverId  The driver ID of the new entry.
     */
    public static DistanceFixDriverLogEntry fromStringV2(final String values, final DTDateTime defaultTimestamp, final String defaultDriverId)
    {
        // reject missing input
        if ((defaultTimestamp == null) || TextUtils.isEmpty(values))
        {
            return null;
        }

        // The limit of -1 keeps trailing empty fields, so "5,1," yields three items and reaches
        // the number parse, which then fails.
        String[] data = values.split(",", -1);
        if (data.length < 3)
        {
            return null;
        }

        try
        {
            // The first field is a seconds offset from the default timestamp; negative offsets
            // reject the record.
            final long divert = Long.parseLong(data[0]);
            if (divert < 0)
            {
                return null;
            }

            final int fixType = getType(Integer.parseInt(data[1]));
            // The fix value is truncated toward zero, so "12.9" becomes 12.
            int value = (int)Float.parseFloat(data[2]);

            // Seconds become milliseconds; for example an offset of 30 adds 30000 ms to the
            // default time.
            final DTDateTime timestamp = new DTDateTime(defaultTimestamp.getTime() + divert * 1000);

            return new DistanceFixDriverLogEntry(timestamp, defaultDriverId, fixType, value, "");

        }
        catch (NumberFormatException e)
        { /* do nothing */ }

        // Reached only when a field fails to parse as a number.
        return null;
    }

    /**
     * Convert this object to a string.
     * @return
     */
    @Override
    public String toString()
    {
        Params params = new Params();

        params.add(TYPE, getType());
        params.add(FIX, getFix());
        params.add(STATE_CODE, getStateCode());

        return params.toString();
    }

    /**
     * Initialize this object from a string.
     * @param aStringValue
     */
    @Override
    public void fromString(String aStringValue)
    {
        super.fromString(aStringValue);

        // Goes through setType, so values outside 0 to 2 become 0.
        setType(getType(StringUtils.getParseValue(aStringValue, TYPE, 0)));
        setFix(StringUtils.getParseValue(aStringValue, FIX, 0));
        setStateCode(StringUtils.getParseValue(aStringValue, STATE_CODE, 0));
    }

    /**
     * @see IDistanceFixDriverLogEntry#getType
     */
    @Override
    public int getType()
    {
        return mFixType;
    }

    /**
     * @param type the fixType to set, as a string
     */
    public void setType(String type)
    {
        setType(getType(StringUtils.toInt(type, 0)));
    }

    /**
     * @param type the fixType to set
     */
    public void setType(int type)
    {
        mFixType = type;

        // paranoia
        if ((mFixType < 0) || (mFixType > 2))
        {
            mFixType = 0;      // default if not known
        }
    }

    public static int getType(int raw)
    {
        return raw;         // no conversion required
    }

    /**
     * @see IDistanceFixDriverLogEntry#getFix
     */
    @Override
    public float getFix()
    {
        return mFixValue;
    }

    /**
     * @param fix The fixValue to set.
     */
    public void setFix(float fix)
    {
        mFixValue = fix;
    }

    /**
     * Writes this object's data into a byte array.
     *
     * @return The serialized body data.
     */
    @Override
    public byte[] bodyToBytes()
    {
    	ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class , true);

        // The type is narrowed to one byte; setType keeps it within 0 to 2, so nothing is lost.
        stream.appendByte((byte)mFixType);
        stream.appendFloat(mFixValue);
        stream.appendDateTime(getEditedTime());
        stream.appendString(getLogEditComment());

        return stream.toByteArray();
    }

    /**
     * Reads enough additional data from the stream (that was written to in the bodyToBytes call)
     * into this object for a full object instantiation.
     *
     * @param aStream
     *            The Transaction Stream to read data from.
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream aStream)
    {
        // Local bytes are read without the range check, assuming they came from bodyToBytes; the
        // order must match the writes above.
        mFixType = aStream.readByte();
        mFixValue = aStream.readFloat();

        getDriverLogEntryEdit().setEditedTime(aStream.readDateTime());
        getDriverLogEntryEdit().setLogEditComment(aStream.readString());
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream aStream)
    {
        // Host data carries only type and fix, not the edit time or comment.
        setType(getType(aStream.readByte()));                           // check the type is in the correct range
        mFixValue = aStream.readFloat();                                // read the fix value
    }

    private int mFixType;
    private float mFixValue;

    // keywords
    private static final String TYPE = "type";
    private static final String FIX = "fix";
    private static final String STATE_CODE = "StCo";
}
