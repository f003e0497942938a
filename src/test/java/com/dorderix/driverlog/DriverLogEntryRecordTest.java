package com.dorderix.driverlog;

import static org.junit.Assert.assertEquals;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Driver log records as the log editor copies them.
 */
@RunWith(RobolectricTestRunner.class)
public class DriverLogEntryRecordTest {

    private final DTDateTime mTime = new DTDateTime(2024, 5, 6, 5, 0, 0);

    @Test
    public void anEditedWorkTimeExtensionKeepsItsVehicle() throws Exception {
        ProgramStart.initialized();
        WorkTimeExtDriverLogEntry entry = new WorkTimeExtDriverLogEntry(mTime, "D1");
        entry.setVehicleId("TRUCK9");

        // No vehicle is linked now; the edit copy still belongs to the vehicle of the record.
        assertEquals("TRUCK9", ((WorkTimeExtDriverLogEntry) entry.clone()).getEldVehicleId());
    }

    @Test
    public void anEditCopyLeavesTheRecordItCameFromAlone() throws Exception {
        ProgramStart.initialized();
        FuelPurchaseDriverLogEntry entry = new FuelPurchaseDriverLogEntry();
        entry.setRecordStatus(1);

        // the editor marks its copy as edited; the record shown in the log stays active
        ((FuelPurchaseDriverLogEntry) entry.clone()).setRecordStatus(3);
        assertEquals(1, entry.getRecordStatus());
    }
}
