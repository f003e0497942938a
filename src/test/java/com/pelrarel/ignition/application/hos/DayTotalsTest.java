package com.pelrarel.ignition.application.hos;

import static org.junit.Assert.assertEquals;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Duty-status time accumulation over one past log day, as the HOS widgets and the graph totals
 * read it.
 */
public class DayTotalsTest
{
    private static final int DUTY_STATUS_EVENT = 41;

    private static IDriverLogEntry dutyStatus(DTDateTime at, int status)
    {
        return (IDriverLogEntry) Proxy.newProxyInstance(DayTotalsTest.class.getClassLoader(),
                new Class<?>[]{IDutyStatusDriverLogEntry.class}, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "getTimestamp": return at;
                        case "getEventType": return DUTY_STATUS_EVENT;
                        case "getDutyStatus": return status;
                        default: return null;
                    }
                });
    }

    private static DTDateTime at(int day, int hour, int minute, int second)
    {
        return new DTDateTime(2024, 3, day, hour, minute, second);
    }

    @Test
    public void eachStatusGetsTheTimeUntilTheNextChangeAndTheLastRunsToTheDayEnd()
    {
        List<IDriverLogEntry> events = new ArrayList<>();
        events.add(dutyStatus(at(4, 20, 0, 0), DutyStatus.ONDUTY));   // the day before: skipped
        events.add(dutyStatus(at(5, 6, 0, 0), DutyStatus.ONDUTY));
        events.add(dutyStatus(at(5, 7, 0, 0), DutyStatus.DRIVE));
        events.add(dutyStatus(at(5, 11, 30, 0), DutyStatus.ONDUTY));
        events.add(dutyStatus(at(5, 12, 0, 0), DutyStatus.SLEEPER));
        events.add(dutyStatus(at(5, 20, 0, 0), DutyStatus.OFFDUTY));

        DayTotals totals = new DayTotals();
        totals.calculate(events, at(5, 12, 0, 0), DutyStatus.OFFDUTY, 0);

        assertEquals(6 * 3600 + 4 * 3600, totals.getTotalSeconds(DutyStatus.OFFDUTY));
        assertEquals(8 * 3600, totals.getTotalSeconds(DutyStatus.SLEEPER));
        assertEquals(4 * 3600 + 1800, totals.getTotalSeconds(DutyStatus.DRIVE));
        assertEquals(3600 + 1800, totals.getTotalSeconds(DutyStatus.ONDUTY));
    }

    @Test
    public void minutesLostToTruncationGoToOffDutySoThePastDayAddsUpTo24Hours()
    {
        List<IDriverLogEntry> events = new ArrayList<>();
        events.add(dutyStatus(at(5, 8, 0, 30), DutyStatus.DRIVE));
        events.add(dutyStatus(at(5, 9, 0, 0), DutyStatus.OFFDUTY));

        DayTotals totals = new DayTotals();
        totals.calculate(events, at(5, 9, 0, 0), DutyStatus.OFFDUTY, 0);

        // 59 min 30 s of driving counts as 59 minutes; the lost minute is added to off duty.
        assertEquals(59, totals.getTotalMinutes(DutyStatus.DRIVE));
        assertEquals(24 * 60 - 59, totals.getTotalMinutes(DutyStatus.OFFDUTY));
    }

    @Test
    public void theDayStartHourMovesTheDayBoundaries()
    {
        List<IDriverLogEntry> events = new ArrayList<>();
        events.add(dutyStatus(at(5, 2, 0, 0), DutyStatus.DRIVE));    // before a 04:00 day start
        events.add(dutyStatus(at(5, 5, 0, 0), DutyStatus.OFFDUTY));

        DayTotals totals = new DayTotals();
        totals.calculate(events, at(5, 12, 0, 0), DutyStatus.ONDUTY, 4);

        // From the 04:00 start the status carried in (on duty) runs until 05:00; the 02:00 change
        // belongs to the previous log day.
        assertEquals(3600, totals.getTotalSeconds(DutyStatus.ONDUTY));
        assertEquals(0, totals.getTotalSeconds(DutyStatus.DRIVE));
        assertEquals(23 * 3600, totals.getTotalSeconds(DutyStatus.OFFDUTY));
    }
}
