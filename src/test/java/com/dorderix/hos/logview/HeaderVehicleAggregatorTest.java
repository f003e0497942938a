package com.dorderix.hos.logview;

import static org.junit.Assert.assertEquals;

import com.pelrarel.ignition.application.hos.graphiclog.logic.DaySummary;
import com.pelrarel.ignition.application.hos.graphiclog.logic.SummaryVehicleMetadata;
import com.pelrarel.ignition.service.ProgramStart;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The Canadian header adds up each distance segment of a vehicle, whatever odometer its first
 * segment starts at.
 */
@RunWith(RobolectricTestRunner.class)
public class HeaderVehicleAggregatorTest {

    @Before
    public void programStarted() throws Exception {
        ProgramStart.initialized();
    }

    private static DaySummary.SummaryDistanceDetail segment(double start, double end) throws Exception {
        SummaryVehicleMetadata vehicle = new SummaryVehicleMetadata("T1", 0L, "T1", "", "", false,
                SummaryVehicleMetadata.ResolutionSource.EVENT_ONLY, "");
        Constructor<DaySummary.SummaryDistanceDetail> constructor = DaySummary.SummaryDistanceDetail.class
                .getDeclaredConstructor(double.class, double.class, boolean.class, SummaryVehicleMetadata.class);
        constructor.setAccessible(true);
        return constructor.newInstance(start, end, true, vehicle);
    }

    @Test
    public void segmentsAddUpWhenTheFirstStartsAtZero() throws Exception {
        HeaderVehicleAggregator aggregator = new HeaderVehicleAggregator();
        aggregator.addCanadianDistanceDetail(segment(0, 50));
        aggregator.addCanadianDistanceDetail(segment(100, 130));

        assertEquals(80.0, aggregator.getEntries().get(0).getReadings().getVehicleTodayTotalDistance(), 0.001);
    }
}
