package com.pelrarel.ignition.application.hos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dorderix.obc.contract.entry.HosEldObcEntry;

import java.util.Arrays;

import org.junit.Test;

/**
 * Which unassigned-driving segments the UVA review offers the driver, and where each one starts and
 * stops.
 */
public class UvaReviewSourceTest
{
    private static final byte DRIVE = 1;
    private static final byte STOP = 2;

    private static HosEldObcEntry event(byte hosState) throws Exception
    {
        byte[] buffer = new HosEldObcEntry(0).getBytes();
        buffer[HosEldObcEntry.OfsCrrHosState] = hosState;
        return new HosEldObcEntry(buffer);
    }

    private static UvaSegment segment(UvaSegment.AssocMode mode, UvaSegment.ReviewResult result, HosEldObcEntry... events)
    {
        UvaSegment segment = new UvaSegment(events[0], "-999", mode, (byte) 1, result, UvaSegment.ReviewMode.NONE);
        for (int i = 1; i < events.length; i++)
        {
            segment.appendEvent(events[i]);
        }
        return segment;
    }

    @Test
    public void onlyUnresolvedDisassociatedSegmentsAreReviewed() throws Exception
    {
        HosEldObcEntry start = event(DRIVE);
        HosEldObcEntry stop = event(STOP);
        UvaSegment unresolved = segment(UvaSegment.AssocMode.DISASSOCIATED, UvaSegment.ReviewResult.NONE, start, event(DRIVE), stop);
        UvaSegment rejected = segment(UvaSegment.AssocMode.DISASSOCIATED, UvaSegment.ReviewResult.REJECTED, event(DRIVE));
        UvaSegment associated = segment(UvaSegment.AssocMode.ASSOCIATED, UvaSegment.ReviewResult.NONE, event(DRIVE));

        UvaReviewSource source = UvaReviewSource.fromSegments(Arrays.asList(unresolved, rejected, associated));

        assertEquals(1, source.getSegments().size());
        assertEquals(3, source.countAllEvents());
        // Only the boundary events go to the review: the start and the stop.
        assertEquals(Arrays.asList(start, stop), source.toBoundaryEvents());
    }

    @Test
    public void aSegmentStillDrivingHasNoStop() throws Exception
    {
        HosEldObcEntry start = event(DRIVE);
        UvaSegment driving = segment(UvaSegment.AssocMode.DISASSOCIATED, UvaSegment.ReviewResult.NONE, start, event(DRIVE));

        UvaReviewSource.ReviewSegment reviewed = UvaReviewSource.fromSegments(Arrays.asList(driving)).getSegments().get(0);

        assertSame(start, reviewed.getLogicalStart());
        assertNull(reviewed.getLogicalStop());
        assertEquals(Arrays.asList(start), reviewed.toBoundaryEvents());
    }
}
