package com.dorderix.utility;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The VIN check that the add-vehicle screen runs before it saves.
 */
public class VehicleIdNumberUtilsTest {

    @Test
    public void aLetterOutsideAToZIsAnInvalidCharacter() {
        assertEquals(VehicleIdNumberUtils.NONE, VehicleIdNumberUtils.isValidVIN("1HGCM82633A004352"));
        // an accented capital typed for the last character
        assertEquals(VehicleIdNumberUtils.INVALID_CHARACTERS, VehicleIdNumberUtils.isValidVIN("1HGCM82633A00435\u00C9"));
    }
}
