package com.dorderix.hos.validation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IPersonalConveyanceDriverLogEntry;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.Test;

/**
 * The edit rule the log editor's validation rests on: inside a personal conveyance segment the
 * driver stays off duty.
 */
public class ValidationForLogPeriodTest {

    private static final long HOUR = 3600_000L;
    private static final long T0 = new DTDateTime(2024, 5, 6, 8, 0, 0).getTime();

    private static IDriverLogEntry dutyStatus(long hour, int status) {
        return (IDriverLogEntry) Proxy.newProxyInstance(ValidationForLogPeriodTest.class.getClassLoader(),
                new Class<?>[]{IDutyStatusDriverLogEntry.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getTimestamp": return new DTDateTime(T0 + hour * HOUR);
                        case "getDutyStatus": return status;
                        case "getEventType": return 41;
                        default: return null;
                    }
                });
    }

    private static IDriverLogEntry personalConveyance(long hour, boolean begin) {
        return (IDriverLogEntry) Proxy.newProxyInstance(ValidationForLogPeriodTest.class.getClassLoader(),
                new Class<?>[]{IPersonalConveyanceDriverLogEntry.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getTimestamp": return new DTDateTime(T0 + hour * HOUR);
                        case "getBeginEndFlag": return begin ? 0 : 1;
                        case "getEventType": return 49;
                        default: return null;
                    }
                });
    }

    private static boolean invalid(IDriverLogEntry... entries) {
        return ValidationForLogPeriod.hasInvalidDutyStatusInPersonalConveyanceSegment(Arrays.asList(entries));
    }

    @Test
    public void offDutyThroughoutTheSegmentIsValid() {
        assertFalse(invalid(dutyStatus(0, 0), personalConveyance(1, true), personalConveyance(3, false)));
        // A change exactly at the segment's end belongs after it.
        assertFalse(invalid(dutyStatus(0, 0), personalConveyance(1, true), personalConveyance(3, false), dutyStatus(3, 3)));
        // A segment that never ended is not checked.
        assertFalse(invalid(dutyStatus(0, 3), personalConveyance(1, true)));
    }

    @Test
    public void aDutyChangeInsideTheSegmentIsInvalid() {
        assertTrue(invalid(dutyStatus(0, 0), personalConveyance(1, true), dutyStatus(2, 4), personalConveyance(3, false)));
    }

    @Test
    public void theSegmentMustStartOffDuty() {
        assertTrue(invalid(dutyStatus(0, 3), personalConveyance(1, true), personalConveyance(3, false)));
        // The status in force is the last one at or before the start.
        assertFalse(invalid(dutyStatus(0, 3), dutyStatus(1, 0), personalConveyance(1, true), personalConveyance(3, false)));
    }
}
