package com.dorderix.driverlog.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorderix.driverlog.RemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.expand.IStartOfDayDevRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.service.ProgramStart;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of day remark that the hourly odometer update writes and the daily log summary reads
 * its odometer and engine hours back from.
 */
@RunWith(RobolectricTestRunner.class)
public class StartOfDayRemarkTest {

    @Test
    public void theWrittenRemarkReadsBackAsTheStartOfTheCompanyDay() throws Exception {
        IPortableIoC ioc = ProgramStart.initialized();
        final List<IDriverLogEntry> written = new ArrayList<>();
        IDriverLog log = (IDriverLog) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{IDriverLog.class},
                (p, m, a) -> {
                    if (m.getName().equals("addDriverLogEntry")) written.add((IDriverLogEntry) a[0]);
                    return m.getName().equals("getDriverId") ? "D1" : null;
                });

        ioc.resolve(IDriverLogUtils.class).createStartOfDayRemarkDriverLogEntry(log, new DTDateTime(2024, 5, 6, 5, 0, 0), 1234.5f, 321.25f);

        assertEquals(1, written.size());
        IRemarkDriverLogEntry remark = (IRemarkDriverLogEntry) written.get(0);
        assertTrue(remark.isDevRemark());
        IStartOfDayDevRemarkDriverLogEntry startOfDay = ioc.resolve(IDriverLogEntryFactory.class).createStartOfDayRemarkDriverLogEntry(remark);
        assertTrue(startOfDay.isStartOfCompanyDayRemark());
        assertEquals(1234.5f, startOfDay.getOdometer(), 0f);
        assertEquals(321.25f, startOfDay.getEngineHours(), 0f);
    }

    @Test
    public void anotherDevelopmentRemarkIsNoStartOfDay() throws Exception {
        IPortableIoC ioc = ProgramStart.initialized();
        IRemarkDriverLogEntry remark = new RemarkDriverLogEntry(new DTDateTime(2024, 5, 6, 5, 0, 0), "D1", 99, "devType=2");

        assertFalse(ioc.resolve(IDriverLogEntryFactory.class).createStartOfDayRemarkDriverLogEntry(remark).isStartOfCompanyDayRemark());
    }
}
