package com.dorderix.obc.contract.entry;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Values an OBC marks as not available, and fields an older entry layout does not carry, are read
 * as -1 rather than as made-up numbers or past the end of the entry.
 */
public class ObcEntryMarkerTest
{
    @Test
    public void distanceSinceValidCoordinatesMarkerIsReadAsUnavailable() throws Exception
    {
        // an OBC without a GPS fix sends FF FF as the distance since the last valid coordinates
        byte[] engine = new byte[72];
        engine[60] = (byte) 0xFF;
        engine[61] = (byte) 0xFF;
        assertEquals(-1, new EngineStateChangeObcEntry(engine).getDistanceSinceValidCoordinate());

        byte[] hosEld = new byte[0x54];
        hosEld[0x32] = (byte) 0xFF;
        hosEld[0x33] = (byte) 0xFF;
        assertEquals(-1, new HosEldObcEntry(hosEld).getDistanceSinceValidCoordinate());
    }

    @Test
    public void versionZeroAvlHasNoSpeedOrOdometer() throws Exception
    {
        // header 44, version 0 body 4 and footer 4 bytes; byte 4 holds the version, 0
        AvlsObcEntry avl = new AvlsObcEntry(new byte[52]);
        assertEquals(-1.0F, avl.getEcmSpeed(), 0.0F);
        assertEquals(-1.0F, avl.getOdometer(), 0.0F);
    }
}
