package com.pelrarel.ignition.service.task;

import static org.junit.Assert.assertEquals;

import com.dorderix.common.contract.diagnosticmalfunction.IDiagnosticMalfunctionObcEntry;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.util.TestLogger;
import com.dorderix.utility.datetime.DTDateTime;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Power compliance: distance driven between active/clear OBC events raises the malfunction, and
 * once those pairs age out of the 24 hour window it is cleared.
 */
public class DistanceBasedMalfunctionCalculatorTest
{
    private static final long HOUR = 3600000L;

    @BeforeClass
    public static void logger()
    {
        if (Logger.get() == null)
        {
            Logger.init(new TestLogger());
        }
    }

    private static IDiagnosticMalfunctionObcEntry event(long time, int status, float odometer)
    {
        return (IDiagnosticMalfunctionObcEntry) Proxy.newProxyInstance(IDiagnosticMalfunctionObcEntry.class.getClassLoader(),
                new Class<?>[]{IDiagnosticMalfunctionObcEntry.class}, (proxy, method, args) -> {
                    switch (method.getName())
                    {
                        case "getDateTime": return new DTDateTime(time);
                        case "getStatus": return status;
                        case "getOdometer": return odometer;
                        default: return null;
                    }
                });
    }

    @Test
    public void anAgedOutMalfunctionIsClearedOnce()
    {
        DistanceBasedMalfunctionCalculator calculator = new DistanceBasedMalfunctionCalculator(() -> 30.0, () -> -24L);
        long start = DTDateTime.now().getTime() - 40 * HOUR;
        List<IDiagnosticMalfunctionObcEntry> events = new ArrayList<>();
        events.add(event(start, 1, 0f));
        events.add(event(start + HOUR, 0, 20f));
        events.add(event(start + 2 * HOUR, 1, 20f));

        // 40 miles over two pairs raise the malfunction
        List<DetectedMalfunctionInfo> raised = calculator.calculateMalfunction(event(start + 3 * HOUR, 0, 40f), events,
                new DTDateTime(start + 4 * HOUR));
        assertEquals(1, raised.size());
        assertEquals(1, raised.get(0).getMalfunctionState());

        // a day and a half later both pairs are outside the window: one clear, not one per pair
        List<DetectedMalfunctionInfo> cleared = calculator.calculateMalfunction(null, events, DTDateTime.now());
        assertEquals(1, cleared.size());
        assertEquals(0, cleared.get(0).getMalfunctionState());
    }
}
