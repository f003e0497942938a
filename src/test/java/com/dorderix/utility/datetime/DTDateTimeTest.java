package com.dorderix.utility.datetime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The date arithmetic that logs, clocks and the day boundaries of hours of service rest on.
 */
public class DTDateTimeTest {

    @Test
    public void parsesDateAndTimeAndKeepsComponentsInUtc() {
        DTDateTime dt = new DTDateTime("2024-02-29 23:59:58");

        assertEquals(2024, dt.getYear());
        assertEquals(2, dt.getMonth());
        assertEquals(29, dt.getDay());
        assertEquals(23, dt.getHour());
        assertEquals(58, dt.getSecond());
        assertEquals(new DTDateTime(2024, 2, 29, 23, 59, 58).getTime(), dt.getTime());
        // Two seconds later is the first of March, read back through the components.
        DTDateTime next = dt.getDateOffsetBySeconds(2);
        assertEquals(3, next.getMonth());
        assertEquals(1, next.getDay());
        assertEquals(0, next.getHour());
    }

    @Test
    public void aFailedParseLeavesAnEmptyValue() {
        DTDateTime dt = new DTDateTime();
        assertFalse(dt.fromString(""));
        assertTrue(dt.isEmpty());
        // Without a '-', the text is epoch milliseconds; the millisecond part is dropped.
        assertFalse(dt.fromString("86400999"));
        assertEquals(86400000L, dt.getTime());
        assertEquals(2, dt.getDay());
    }

    @Test
    public void dayStartHourDecidesWhichLogDayATimeBelongsTo() {
        DTDateTime early = new DTDateTime(2024, 5, 10, 3, 0, 0);
        DTDateTime late = new DTDateTime(2024, 5, 9, 22, 0, 0);

        // With days starting at 04:00, 03:00 on the 10th still belongs to the 9th.
        assertEquals(new DTDateTime(2024, 5, 9, 4, 0, 0).getTime(), early.getDayStart(4).getTime());
        assertTrue(early.isSameDate(late, 4));
        // With midnight days they are different days, and the day ends one second before the next.
        assertFalse(early.isSameDate(late, 0));
        assertEquals(new DTDateTime(2024, 5, 10, 3, 59, 59).getTime(), late.getDayEnd(4).getTime());
    }

    @Test
    public void differencesTruncateTowardZero() {
        DTDateTime start = new DTDateTime(2024, 1, 1, 0, 0, 0);
        DTDateTime end = new DTDateTime(2024, 1, 2, 1, 30, 59);

        assertEquals(1, end.getDiffInDays(start));
        assertEquals(25, end.getDiffInHours(start));
        assertEquals(1530, end.getDiffInMinutes(start));
        assertEquals(-1530, start.getDiffInMinutes(end));
        assertEquals(new DTTimeSpan(end, start).getTotalMinutes(), 1530);
    }
}
