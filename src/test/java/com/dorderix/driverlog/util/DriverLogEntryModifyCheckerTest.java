package com.dorderix.driverlog.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;

import java.lang.reflect.Proxy;

import org.junit.Test;

/**
 * Which entries the log editor lets the driver edit, add and delete.
 */
public class DriverLogEntryModifyCheckerTest {

    private final DriverLogEntryModifyChecker mChecker = new DriverLogEntryModifyChecker();

    private static IDriverLogEntry entry(int eventType, int shippingType) {
        return (IDriverLogEntry) Proxy.newProxyInstance(DriverLogEntryModifyCheckerTest.class.getClassLoader(),
                new Class<?>[]{IShipperInfoDriverLogEntry.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getEventType": return eventType;
                        case "getShippingType": return shippingType;
                        default: return null;
                    }
                });
    }

    @Test
    public void dutyStatusAndShippingEntriesAreEditable() {
        assertTrue(mChecker.canEdit(entry(41, 0)));
        assertTrue(mChecker.canEdit(entry(106, 0)));
        assertTrue(mChecker.canEdit(entry(42, 1)));
        // Shipping info of type 2 is kept as it was entered.
        assertFalse(mChecker.canEdit(entry(42, 2)));
        // Remarks, logins and other events are not.
        assertFalse(mChecker.canEdit(entry(45, 0)));
        assertFalse(mChecker.canEdit(entry(40, 0)));
    }

    @Test
    public void onlyDutyStatusShippingAndRemarksCanBeAddedAndNothingDeleted() {
        assertTrue(mChecker.canAdd(41));
        assertTrue(mChecker.canAdd(42));
        assertTrue(mChecker.canAdd(45));
        assertFalse(mChecker.canAdd(49));
        assertFalse(mChecker.canDelete(entry(41, 0)));
    }
}
