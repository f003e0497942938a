package com.dorderix.common.contract.diagnosticmalfunction;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * Interface for the internal state model for a specific OBC Diagnostic/Malfunction event.
 */
public interface IDiagnosticMalfunctionState extends IDiagnosticMalfunction
{
    /**
     * The state keeps one event's last status and sub-code, plus units accumulated toward its
     * threshold.
     */
    int getStatus();

    int getSubCode();

    DTDateTime getEventTime();

    float getAccumulatedUnits();
    void setAccumulatedUnits(float accumulatedUnits);

    /**
     * Text form used to rebuild the state at start-up.
     */
    String toInitString();
}
