package com.dorderix.driverlog;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IPersonalConveyanceDistanceExceededDriverLogEntry;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;

/**
 * Log entry capturing that the allowable travel distance for driving
 * under personal conveyance was exceeded.
 */
public class PersonalConveyanceDistanceExceededDriverLogEntry
        extends DriverLogEntry
        implements IPersonalConveyanceDistanceExceededDriverLogEntry {

    /**
     * Distance by which the personal conveyance limit was exceeded; stays 0 when built by the
     * no-argument constructor.
     */
    private float mDistanceExceed;

    public PersonalConveyanceDistanceExceededDriverLogEntry() {
        super();
        // Event type 54 identifies this entry; the string-parsing constructor relies on fromString
        // to set it instead.
        setEventType(54);
    }

    /**
     * Constructs a {@code PersonalConveyanceDistanceExceededDriverLogEntry}
     * using the specified time, driver context identifier, and exceed distance.
     *
     * @param timeStamp
     * @param driverId
     * @param distanceExceed
     */
    public PersonalConveyanceDistanceExceededDriverLogEntry(DTDateTime timeStamp, String driverId, float distanceExceed) {
        super(timeStamp, driverId);
        setEventType(54);

        mDistanceExceed = distanceExceed;
    }

    /**
     * Constructs a {@code PersonalConveyanceDistanceExceededDriverLogEntry}
     * using the specified time and an attribute string, which is parsed by
     * fromString. The loadedBinary parameter is unused.
     *
     * @param timeStamp
     * @param data
     * @param loadedBinary
     */
    public PersonalConveyanceDistanceExceededDriverLogEntry(DTDateTime timeStamp, String data, byte loadedBinary) {
        // The second argument is the attribute string, not a driver id, so the base gets an empty
        // driver id and the string is parsed afterward.
        super(timeStamp, "");

        fromString(data);
    }

    /**
     * Override
     * Returns a string representing this {@code PersonalConveyanceDistanceExceededDriverLogEntry}
     * object.
     *
     * @return string representing this object.
     */
    @Override
    public String toString() {
        StringBuilder myString = new StringBuilder(super.toString());

        // Only the distance is added to the text form; the state code is not written here, so it
        // is lost in a string round trip.
        myString.append(";distanceExceed=")
                .append(mDistanceExceed);

        return myString.toString();
    }

    /**
     * Override
     * Writes the exceeded distance and the state code of this
     * {@code PersonalConveyanceDistanceExceededDriverLogEntry} to a new ITransactionStream.
     *
     * @return The internal byte form for this {@code PersonalConveyanceDistanceExceededDriverLogEntry}.
     */
    @Override
    public byte[] bodyToBytes() {
        // Writes distance then state code; bodyFromLocalBytes must read them in this same order.
        ITransactionStream stream = Container.getInstance().resolve(ITransactionStream.class, true);

        stream.appendFloat(mDistanceExceed);
        stream.appendInt(getStateCode());

        return stream.toByteArray();
    }

    /**
     * Override
     * Updates this {@code PersonalConveyanceDistanceExceededDriverLogEntry} by reading the
     * exceeded distance and the state code from the specified ITransactionStream.
     *
     * @param stream ITransactionStream object containing the internal byte form for this {@code PersonalConveyanceDistanceExceededDriverLogEntry}.
     */
    @Override
    public void bodyFromLocalBytes(ITransactionStream stream) {
        mDistanceExceed = stream.readFloat();

        setStateCode(stream.readInt());
    }

    @Override
    public void bodyFromHostBytes(ITransactionStream stream) {
        // Host and local bytes share one layout, so both go through the same reader.
        bodyFromLocalBytes(stream);
    }
}
