package com.dorderix.driverlog.contract.util;

/**
 * Bit flags of the vehicle information accuracy byte that ELD entries carry: invalid position,
 * position malfunction and manual position keep the bit values that DriverLogEntryLocation and
 * DataElementDictionary test, and personal conveyance takes the next bit.
 */
public final class VehicleInfoAccuracy
{
    private static final byte POSITION_INVALID = 0x01;
    private static final byte POSITION_MALFUNCTION = 0x02;
    private static final byte POSITION_MANUAL = 0x04;
    private static final byte PERSONAL_CONVEYANCE = 0x08;

    private VehicleInfoAccuracy()
    {
    }

    public static byte setPositionInvalid(byte accuracy)
    {
        return (byte) (accuracy | POSITION_INVALID);
    }

    public static byte setPositionMalfunction(byte accuracy)
    {
        return (byte) (accuracy | POSITION_MALFUNCTION);
    }

    public static byte setManualPosition(byte accuracy)
    {
        return (byte) (accuracy | POSITION_MANUAL);
    }

    public static byte setPersonalConveyance(byte accuracy)
    {
        return (byte) (accuracy | PERSONAL_CONVEYANCE);
    }

    public static boolean isPositionInvalid(byte accuracy)
    {
        return (accuracy & POSITION_INVALID) != 0;
    }

    public static boolean isPositionMalfunction(byte accuracy)
    {
        return (accuracy & POSITION_MALFUNCTION) != 0;
    }

    public static boolean isManualPosition(byte accuracy)
    {
        return (accuracy & POSITION_MANUAL) != 0;
    }

    public static boolean inPersonalConveyance(byte accuracy)
    {
        return (accuracy & PERSONAL_CONVEYANCE) != 0;
    }
}
