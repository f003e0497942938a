package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.ICorruptDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.lib.Params;

/**
 * CorruptEventDriverLogEntry - Corrupt event driver log entry.
 * This object is used instead of current corrupt data.
 */
public class CorruptEventDriverLogEntry extends DriverLogEntry implements ICorruptDriverLogEntry
{
    private float mOdometer = 0f;
    private int mCorruptEventLength;
    private byte[] mCorruptEventBytes;

    public CorruptEventDriverLogEntry()
    {
        setEventType(11);
    }

    /**
     * deliveredByMobile is not used; the event type comes only from whatever fromString restores.
     */
    public CorruptEventDriverLogEntry(DTDateTime timeStamp, String data, byte deliveredByMobile)
    {
        super(timeStamp, "");
        this.fromString(data);
    }

    /**
     * Creates a corrupt event object.
     * @param timeStamp The timestamp of the event.
     * @param driverId The driver id.
     * @param corruptDataLength The size of the underlying corrupt data.
     * @param corruptData A byte array representing the bad data.
     */
    public CorruptEventDriverLogEntry(DTDateTime timeStamp, String driverId, int corruptDataLength, byte[] corruptData)
    {
        super(timeStamp, driverId);
        setEventType(11);
        mCorruptEventLength = corruptDataLength;
        mCorruptEventBytes = corruptData;
    }

    /**
     * @see com.dorderix.driverlog.contract.ICorruptDriverLogEntry#toString()
     * @return the object literally represented as string value.
     */
    @Override
    public String toString()
    {
        Params keyValuePairs = new Params();
        keyValuePairs.add("mOdometer", mOdometer);
        keyValuePairs.add("mCorruptEventLength", mCorruptEventLength);

        StringBuilder retVal = new StringBuilder(super.toString()).append(";").append(keyValuePairs.toString());
        
        return retVal.toString();
    }

    @Override
    public void fromString(String src)
    {
        super.fromString(src);
        // Reads the key "mOdometer", the same key toString writes, so the odometer is
        // restored from this object's own text.
        mOdometer = StringUtils.getParseValue(src, "mOdometer", 0.0f);
        mCorruptEventLength = StringUtils.getParseValue(src, "mCorruptEventLength", 0);
    }

    @Override
    public byte[] bodyToBytes()
    {
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);
        stream.appendFloat(mOdometer);
        // The length is written as a short, so values above the short range do not survive a round
        // trip.
        stream.appendShort(mCorruptEventLength);
        // The raw bytes go last because readers take everything remaining with readRestBytes; any
        // field appended after them would be swallowed.
        stream.appendBytes(mCorruptEventBytes);
        return stream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream stream)
    {
        mOdometer = stream.readFloat();
        mCorruptEventLength = stream.readShort();
        mCorruptEventBytes = stream.readRestBytes();
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream)
    {
        mOdometer = stream.readFloat();
        mCorruptEventLength = stream.readShort();
        mCorruptEventBytes = stream.readRestBytes();
    }
}
