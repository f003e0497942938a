package com.dorderix.hos.certification;

import static org.junit.Assert.assertEquals;

import com.dorderix.driverlog.contract.ICertificationOfRecordsDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.service.ProgramStart;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Which log days still wait for the driver's certification: a day is certified by a certification
 * made after its last edit, and today only when the caller allows certifying today.
 */
@RunWith(RobolectricTestRunner.class)
public class CertificationForLogDayTest {

    private final List<IDriverLogEntry> mEntries = new ArrayList<>();

    @Before
    public void programStarted() throws Exception {
        ProgramStart.initialized();
    }

    private static DTDateTime local(int day, int hour) {
        return new DTDateTime(2024, 5, day, hour, 0, 0);
    }

    /** A duty status entry of that local time, edited at that local time. */
    private void edit(DTDateTime localTime, DTDateTime localEditTime) {
        mEntries.add((IDriverLogEntry) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IDriverLogEntry.class, IDriverLogEntryEdit.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getEventType": return 41;
                        case "getTimestamp": return DTUtils.fromLocal(localTime);
                        case "getEditedTime": return DTUtils.fromLocal(localEditTime);
                        default: return null;
                    }
                }));
    }

    /** The certification of the log day of certifiedDay, made at that local time. */
    private void certify(DTDateTime certifiedDay, DTDateTime localTime) {
        mEntries.add((IDriverLogEntry) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ICertificationOfRecordsDriverLogEntry.class}, (p, m, a) -> {
                    switch (m.getName()) {
                        case "getEventType": return 69;
                        case "getTimestamp": return DTUtils.fromLocal(localTime);
                        case "getLocalCertificationDate": return certifiedDay;
                        default: return null;
                    }
                }));
    }

    private IDriverLog driverLog() {
        return (IDriverLog) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDriverLog.class},
                (p, m, a) -> {
                    switch (m.getName()) {
                        case "getDayStartHour": return 0;
                        case "getHosGraphicLogEntriesInclusive": return mEntries;
                        default: return null;
                    }
                });
    }

    @Test
    public void aDayIsCertifiedOnlyByACertificationAfterItsLastEdit() {
        edit(local(6, 10), local(6, 10));
        certify(local(6, 0), local(6, 20));
        certify(local(7, 0), local(7, 9));
        edit(local(7, 8), local(7, 15));
        // Nothing certifies the 8th.

        List<DTDateTime> open = new CertificationForLogDay(driverLog(), true, false)
                .getNonCertifiedDates(local(6, 0), local(8, 0));

        assertEquals(Arrays.asList(local(7, 0), local(8, 0)), open);
    }

    @Test
    public void todayCountsAsCertifiedOnlyWhenCertifyingTodayIsAllowed() {
        DTDateTime today = DTUtils.toLocal(DTDateTime.now()).getDayStart(0);
        certify(today, DTUtils.toLocal(DTDateTime.now()));

        assertEquals(Arrays.asList(today),
                new CertificationForLogDay(driverLog(), true, false).getNonCertifiedDates(today, today));
        assertEquals(0, new CertificationForLogDay(driverLog(), true, true).getNonCertifiedDates(today, today).size());
    }
}
