package com.pelrarel.ignition.application.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormMessageData;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Scheduled stops as the back office fills in their form: their order and their plan time, and
 * their status as it goes to the host and comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleStopsTest
{
    @Before
    public void setUp() throws Exception
    {
        ProgramStart.initialized();
    }

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    /** A stop whose form holds the given field names and values. */
    private static ScheduleStop stop(String... fields)
    {
        FormMessageData data = new FormMessageData();
        for (int i = 0; i < fields.length; i += 2)
        {
            data.addToFieldDataList(new FormFieldData(fields[i], fields[i + 1]));
        }
        ScheduleStop stop = new ScheduleStop();
        stop.setFormMessageData(data);
        return stop;
    }

    @Test
    public void stopNineComesBeforeStopTen()
    {
        assertTrue(stop("StopSequence", "9").compareTo(stop("StopSequence", "10")) < 0);
    }

    @Test
    public void aStopPlannedAtHalfPastTwelveIsTwelveHoursAfterHalfPastMidnight()
    {
        long noon = stop("StopTime", "12:30:00").getStopTime().getTime();
        long night = stop("StopTime", "00:30:00").getStopTime().getTime();
        assertEquals(12L * 60 * 60 * 1000, noon - night);
    }

    @Test
    public void aDetainedStopIsStillInProgressWhenItsStatusIsReadBackFromTheHost()
    {
        ScheduleStop stop = stop("StopStatus", "1");
        stop.setStopStatus(IScheduleStop.STATUS_DETENTION);
        stop.initStopStatus();
        assertTrue(stop.isInProgress());
    }
}
