/*
 * Event for a change in diagnostic or malfunction state, carrying a system state object and four
 * booleans: diagnostic and malfunction flags for position compliance, plus flags for whether any
 * diagnostic or any malfunction is active. It doubles as callback data named
 * diagnosticmalfunctionchange, version 1.
 */
package com.dorderix.busevents.contract.application;

import com.dorderix.busevents.contract.callback.ICallbackEventData;
import com.dorderix.common.contract.diagnosticmalfunction.ISystemDiagnosticMalfunctionState;
import com.dorderix.utility.StringUtils;

public class DiagnosticMalfunctionChanged implements ICallbackEventData {
    public static final String EVENT_NAME = "diagnosticmalfunctionchange";

    private final static int CURRENT_EVENT_VERSION = 1;

    private static final String KEY_DIAGNOSTIC_ACTIVE = "diagnosticactive";
    private static final String KEY_MALFUNCTION_ACTIVE = "malfunctionactive";

    /**
     * These fields are not final, but no method here reassigns them, so they keep their
     * constructor values.
     */
    private ISystemDiagnosticMalfunctionState mSysState;
    private boolean mIsPositionDiagActive;
    private boolean mIsPositionMalfActive;
    private boolean mIsAnyDiagActive;
    private boolean mIsAnyMalfActive;

    public DiagnosticMalfunctionChanged(ISystemDiagnosticMalfunctionState sysState, boolean isPositionDiagActive, boolean isPositionMalfActive, boolean isAnyDiagActive, boolean isAnyMalfActive) {
        mSysState = sysState;
        mIsPositionDiagActive = isPositionDiagActive;
        mIsPositionMalfActive = isPositionMalfActive;
        mIsAnyDiagActive = isAnyDiagActive;
        mIsAnyMalfActive = isAnyMalfActive;
    }

    public ISystemDiagnosticMalfunctionState getSystemState() {
        return mSysState;
    }

    public boolean isPositionComplianceDiagnosticActive() {
        return mIsPositionDiagActive;
    }

    public boolean isPositionComplianceMalfunctionActive() {
        return mIsPositionMalfActive;
    }

    public boolean isAnyDiagnosticActive() {
        return mIsAnyDiagActive;
    }

    public boolean isAnyMalfunctionActive() {
        return mIsAnyMalfActive;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public String getDataString() {
        StringBuilder sb = new StringBuilder();

        // Only the two any-active flags reach the data string; the position-compliance flags and
        // the system state are visible only through the getters. With no diagnostic and one
        // malfunction active, the string carries diagnosticactive as false and then
        // malfunctionactive as true, in that order.
        StringUtils.appendParameter(sb, KEY_DIAGNOSTIC_ACTIVE, isAnyDiagnosticActive());
        StringUtils.appendParameter(sb, KEY_MALFUNCTION_ACTIVE, isAnyMalfunctionActive());

        return sb.toString();
    }

    @Override
    public int getEventVersion() {
        return CURRENT_EVENT_VERSION;
    }
}
