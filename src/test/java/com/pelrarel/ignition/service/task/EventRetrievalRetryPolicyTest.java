package com.pelrarel.ignition.service.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.util.TestLogger;
import com.dorderix.obc.contract.type.EventsRetrievalResult;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * OBC event retrieval backs off after repeated failed reads instead of asking the relay again on
 * every cycle.
 */
public class EventRetrievalRetryPolicyTest
{
    @BeforeClass
    public static void logger()
    {
        if (Logger.get() == null)
        {
            Logger.init(new TestLogger());
        }
    }

    @Test
    public void twoFailedRetrievalsInARowDeferTheNextOne()
    {
        EventRetrievalRetryPolicy policy = new EventRetrievalRetryPolicy(() -> 1000L);
        EventsRetrievalResult.RequestMode mode = EventsRetrievalResult.RequestMode.UDP_UNHANDLED;

        policy.recordRetrievalResult(mode, EventsRetrievalResult.failed(mode));
        assertTrue(policy.isEligible(mode));
        policy.recordRetrievalResult(mode, EventsRetrievalResult.failed(mode));
        assertFalse(policy.isEligible(mode));
    }
}
