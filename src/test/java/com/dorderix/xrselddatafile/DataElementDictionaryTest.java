package com.dorderix.xrselddatafile;

import static org.junit.Assert.assertEquals;

import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.utility.gps.GpsLocation;

import org.junit.Test;

/**
 * The elements of the ELD data file's lines that the vehicle information accuracy byte of an entry
 * decides: the position codes, the reduced precision in personal conveyance and the zeroed
 * distances and hours of a flagged position.
 */
public class DataElementDictionaryTest {

    private static final float NO_LATITUDE = GpsLocation.GPS_LATITUDE_INVALID_VALUE;
    private static final float NO_LONGITUDE = GpsLocation.GPS_LONGITUDE_INVALID_VALUE;

    @Test
    public void positionCodesReplaceOnlyAMissingCoordinate() {
        byte manual = VehicleInfoAccuracy.setManualPosition((byte) 0);
        byte invalid = VehicleInfoAccuracy.setPositionInvalid((byte) 0);
        byte all = VehicleInfoAccuracy.setPositionMalfunction(VehicleInfoAccuracy.setPositionInvalid(manual));

        assertEquals(DataElementDictionary.COORDINATE_MANUAL, DataElementDictionary.getLatitude(NO_LATITUDE, manual));
        assertEquals(DataElementDictionary.COORDINATE_INVALID, DataElementDictionary.getLongitude(0f, invalid));
        // A malfunction outranks a manual position, which outranks an invalid one.
        assertEquals(DataElementDictionary.COORDINATE_MALFUNCTION, DataElementDictionary.getLatitude(NO_LATITUDE, all));
        assertEquals(DataElementDictionary.COORDINATE_MANUAL,
                DataElementDictionary.getLongitude(NO_LONGITUDE, VehicleInfoAccuracy.setPositionInvalid(manual)));
        // A flagged entry that still has a real position prints the number.
        assertEquals("45.12", DataElementDictionary.getLatitude(45.12345f, manual));
        // Personal conveyance alone is no accuracy code.
        assertEquals("0.00", DataElementDictionary.getLatitude(0f, VehicleInfoAccuracy.setPersonalConveyance((byte) 0)));
    }

    @Test
    public void personalConveyanceInTheUsaKeepsOneDecimal() {
        byte pc = VehicleInfoAccuracy.setPersonalConveyance((byte) 0);

        assertEquals("45.1", DataElementDictionary.getLatitude(45.12345f, pc, OperatingZone.USA.getValue()));
        assertEquals("-93.3", DataElementDictionary.getLongitude(-93.2650f, pc, OperatingZone.USA.getValue()));
        assertEquals("45.12", DataElementDictionary.getLatitude(45.12345f, pc, OperatingZone.CANADA_SOUTH.getValue()));
        assertEquals("45.12", DataElementDictionary.getLatitude(45.12345f, (byte) 0, OperatingZone.USA.getValue()));
        // Coordinates are clamped to the range the file allows.
        assertEquals("-179.99", DataElementDictionary.getLongitude(-200f, (byte) 0));
        assertEquals("90.00", DataElementDictionary.getLatitude(95f, (byte) 0));
    }

    @Test
    public void aFlaggedPositionZeroesDistanceAndHours() {
        byte manual = VehicleInfoAccuracy.setManualPosition((byte) 0);

        assertEquals("16", DataElementDictionary.getAccumulatedVehicleKilometers(10f, (byte) 0));
        assertEquals("0", DataElementDictionary.getAccumulatedVehicleKilometers(10f, manual));
        assertEquals("5.5", DataElementDictionary.getCanadianElapsedEngineHours(5.5f, (byte) 0, "V1"));
        assertEquals("0", DataElementDictionary.getCanadianElapsedEngineHours(5.5f, manual, "V1"));
        // Without a vehicle there are no hours at all.
        assertEquals("", DataElementDictionary.getCanadianElapsedEngineHours(5.5f, (byte) 0, ""));
    }

    @Test
    public void lineDataCheckKeepsTheLowByteInHex() {
        assertEquals("A3", DataElementDictionary.getLineDataCheck(0x1A3));
        assertEquals("0F", DataElementDictionary.getLineDataCheck(0x0F));
    }
}
