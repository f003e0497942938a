package com.dorderix.driverlog;

import static org.junit.Assert.assertEquals;

import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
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

    @Test
    public void aCycleChangeReadBackFromItsTextKeepsTheCycle() throws Exception {
        ProgramStart.initialized();
        CycleChangeDriverLogEntry entry = new CycleChangeDriverLogEntry(mTime, "D1");
        entry.setNewCycleUsedId(14);
        entry.setEventCode(2);
        entry.setCycleChangeComment("ferry");
        entry.setOdometer(1234.5);
        entry.setEngineHours(56.5);

        CycleChangeDriverLogEntry read = new CycleChangeDriverLogEntry();
        read.fromString(entry.toString());
        // the cycle, event code, comment, odometer and engine hours come back with the rest
        assertEquals(entry.toString(), read.toString());
    }

    @Test
    public void aViolationEndReadBackFromItsTextKeepsTheViolation() throws Exception {
        ProgramStart.initialized();
        IDriverLogEntryFactory factory = ProgramStart.container().resolve(IDriverLogEntryFactory.class);
        ViolationEndDriverLogEntry entry = new ViolationEndDriverLogEntry(mTime, new DTDateTime(2024, 5, 6, 3, 30, 0), "D1", 5, 2);

        // the start time, type and rule id come back with the rest of the text
        assertEquals(entry.toString(), factory.fromDemoString("D1", factory.toDemoString(entry), 0).toString());
    }
}
