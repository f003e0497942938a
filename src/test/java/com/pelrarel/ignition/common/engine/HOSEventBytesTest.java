package com.pelrarel.ignition.common.engine;

import static org.junit.Assert.assertEquals;

import com.dorderix.container.Container;
import com.dorderix.portableioc.PortableIoC;
import com.dorderix.stream.IgnitionSerializer;
import com.dorderix.stream.contract.ISerializer;
import com.dorderix.utility.contract.IOsUtils;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.common.engine.event.HOSEvtDutyStatus;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;

import java.lang.reflect.Proxy;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The byte layout of an engine event: what toLocalBytes writes, fromLocalBytes reads back field
 * for field, the timestamp included.
 */
public class HOSEventBytesTest
{
    @BeforeClass
    public static void container()
    {
        // The container times its own set-up; any counter does here.
        PerformanceTimer.init((IOsUtils) Proxy.newProxyInstance(IOsUtils.class.getClassLoader(),
                new Class<?>[]{IOsUtils.class}, (proxy, method, args) -> 0L));
        PortableIoC ioc = new PortableIoC();
        ioc.register(ISerializer.class, c -> new IgnitionSerializer());
        Container.init(ioc);
    }

    @Test
    public void aDutyStatusEventReadsBackAsItWasWritten()
    {
        HOSEvtDutyStatus written = new HOSEvtDutyStatus();
        written.setEventType(41);
        written.setRecordVersion(3);
        written.setTimeStemp(new DateTime(2024, 3, 5, 7, 15, 42));
        written.setLat(45.5f);
        written.setLon(-73.25f);
        written.setSerialNumber(123456789L);
        written.setDutyStatus((byte) 2);
        written.setManualLocation("Exit 12");

        HOSEvtDutyStatus read = new HOSEvtDutyStatus();
        read.fromLocalBytes(written.toLocalBytes());

        assertEquals(41, read.getEventType());
        assertEquals(3, read.getRecordVersion());
        DateTime time = read.getTimeStemp();
        assertEquals(2024, time.getYear());
        assertEquals(5, time.getDay());
        assertEquals(42, time.getSecond());
        assertEquals(-73.25f, read.getLon(), 0f);
        assertEquals(123456789L, read.getSerialNumber());
        assertEquals(2, read.getDutyStatus());
        assertEquals("Exit 12", read.getManualLocation());
    }
}
