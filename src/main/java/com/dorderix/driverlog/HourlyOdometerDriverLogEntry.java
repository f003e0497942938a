/*
 * Driver log entry that carries a vehicle id, a local timestamp, an odometer reading in miles and
 * engine hours, all held in one EldAttributes object. The body is written to bytes through a
 * transaction stream resolved from the container. It is read back from local bytes in the same
 * four-field order. Reading host bytes leaves the attributes untouched.
 */
package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.contract.IHourlyOdometerDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

public class HourlyOdometerDriverLogEntry extends DriverLogEntry implements IHourlyOdometerDriverLogEntry
{
    private final EldAttributes mEldAttributes;

    public HourlyOdometerDriverLogEntry()
    {
        super();
        setEventType(100);
        mEldAttributes = new EldAttributes();
    }

    public HourlyOdometerDriverLogEntry(DTDateTime localTime, String driverId)
    {
        super(localTime, driverId);
        setEventType(100);
        mEldAttributes = new EldAttributes();

        // The attributes keep the local form of the given time and the vehicle name that the base
        // entry reports as linked.
        mEldAttributes.setLocalTime(DTUtils.toLocal(localTime));
        mEldAttributes.setVehicleId(getLinkedVehicleName());
    }

    @Override
    public byte[] bodyToBytes()
    {
        // Fields are appended in a fixed order that bodyFromLocalBytes reads back field for field,
        // so reordering either side misreads stored entries.
        ITransactionStream dataStream = Container.getInstance().resolve(ITransactionStream.class, true);
        dataStream.appendString(mEldAttributes.getVehicleId());
        dataStream.appendDateTime(mEldAttributes.getLocalTime());
        dataStream.appendDouble(mEldAttributes.getOdometerMiles());
        dataStream.appendDouble(mEldAttributes.getEngineHours());
        return dataStream.toByteArray();
    }

    @Override
    public void bodyFromLocalBytes(ITransactionStream dataStream)
    {
        // Reads in exactly the order bodyToBytes appends: vehicle id, time, odometer, engine
        // hours.
        mEldAttributes.setVehicleId(dataStream.readString());
        mEldAttributes.setLocalTime(dataStream.readDateTime());
        mEldAttributes.setOdometerMiles(dataStream.readDouble());
        mEldAttributes.setEngineHours(dataStream.readDouble());
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream dataStream)
    {
        // do nothing
    }

    public EldAttributes getEldAttributes()
    {
        return mEldAttributes;
    }

    @Override
    public float getOdometer()
    {
        // The stored double is narrowed to float to fit the interface's return type.
        return (float) mEldAttributes.getOdometerMiles();
    }

    @Override
    public float getEngineHours()
    {
        return (float) mEldAttributes.getEngineHours();
    }
}
