package com.pelrarel.ignition.application.hos.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.engine.ruleresult.DateTime;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;

/**
 * How the engine's rule results turn into the violations that the HOS screens, the violation log
 * entries and the saved session read: a missed rest break (type 10) and an exceeded cycle (type 2).
 */
public class HOSViolationsTest
{
    private static final int CYCLE = com.pelrarel.ignition.common.engine.ruleresult.HOSViolations.VIOL_LONG_ONDUTY_7D;
    private static final int REST_BREAK = 10;

    private static com.pelrarel.ignition.common.engine.ruleresult.HOSViolations engineResult()
    {
        com.pelrarel.ignition.common.engine.ruleresult.HOSViolations core =
                new com.pelrarel.ignition.common.engine.ruleresult.HOSViolations();
        HashMap<Integer, ArrayList<DateTime>> inViolation = new HashMap<>();
        inViolation.put(REST_BREAK, new ArrayList<>(Arrays.asList(new DateTime(2024, 3, 5, 16, 0, 0))));
        inViolation.put(CYCLE, new ArrayList<>(Arrays.asList(new DateTime(2024, 3, 5, 18, 30, 0),
                new DateTime(2024, 3, 5, 17, 45, 0))));
        inViolation.put(1, new ArrayList<DateTime>());
        core.setInViolationTime(inViolation);
        core.getViolationTime()[0] = new DateTime(2024, 3, 5, 21, 0, 0);
        return core;
    }

    @Test
    public void breakAndCycleRuleResultsBecomeViolations()
    {
        int[] limits = new int[19];
        limits[0] = 3600;
        limits[2] = Integer.MAX_VALUE;

        HOSViolations violations = new HOSViolations();
        violations.setFromHosCoreData(engineResult(), limits);

        assertTrue(violations.hasViolations());
        assertEquals(new HashSet<>(Arrays.asList(REST_BREAK, CYCLE)), new HashSet<>(violations.getViolationTypes()));
        assertTrue(violations.isViolation(REST_BREAK));
        assertFalse("a rule with no times is no violation", violations.isViolation(1));
        // The cycle's times are kept in order, the first violation being the earliest.
        assertEquals(new DTDateTime(2024, 3, 5, 17, 45, 0), violations.getViolationTimes(CYCLE).get(0));
        // The projected drive-time violation and its limit; an unlimited limit is left out.
        assertTrue(violations.hasPossibleViolation(0));
        assertEquals(Integer.valueOf(3600), violations.getViolationLimit(0));
        assertFalse(violations.hasViolationLimit(2));
    }

    @Test
    public void violationsSurviveTheSavedSessionText()
    {
        HOSViolations violations = new HOSViolations();
        violations.setFromHosCoreData(engineResult(), new int[19]);

        HOSViolations restored = new HOSViolations();
        restored.fromString(violations.toString());

        assertEquals(new HashSet<>(Arrays.asList(REST_BREAK, CYCLE)), new HashSet<>(restored.getViolationTypes()));
        assertEquals(violations.getViolationTimes(CYCLE), restored.getViolationTimes(CYCLE));
    }

    @Test
    public void aBreakViolationHappensOnDriveAndACycleViolationToo()
    {
        assertTrue(HOSViolations.isViolationOccurredOnDrive(REST_BREAK));
        assertTrue(HOSViolations.isViolationOccurredOnDrive(CYCLE));
        assertFalse(HOSViolations.isViolationOccurredOnDrive(9));
    }
}
