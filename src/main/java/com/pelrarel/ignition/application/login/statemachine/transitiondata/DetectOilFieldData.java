/*
 * Bundles a driver log, a driver session and an HOS rules result so they can travel together as
 * one object. All three are set only in the constructor and are read back through getters, since
 * there are no setters.
 */
package com.pelrarel.ignition.application.login.statemachine.transitiondata;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.session.DriverSession;

public class DetectOilFieldData {
    private IDriverLog mDriverLog;
    private DriverSession mDriverSession;
    private HOSRulesResults mHosRulesResults;

    /**
     * No argument is checked, so null references are stored and later returned as given.
     */
    public DetectOilFieldData(IDriverLog driverLog, DriverSession driverSession, HOSRulesResults hosRulesResults) {
        mDriverLog = driverLog;
        mDriverSession = driverSession;
        mHosRulesResults = hosRulesResults;
    }

    public IDriverLog getDriverLog() {
        return mDriverLog;
    }

    public DriverSession getDriverSession() {
        return mDriverSession;
    }

    public HOSRulesResults getHosRulesResults() {
        return mHosRulesResults;
    }
}
