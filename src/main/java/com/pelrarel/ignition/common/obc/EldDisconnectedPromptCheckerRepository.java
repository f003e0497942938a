/*
 * Answers each prompt checker question from the injected objects: the driver log gives the zone
 * and the driver session gives duty status and paper log mode. The vehicle application gives
 * motion and association, and the linked OBC with SystemState gives connection and the first-time
 * disconnect flag. It keeps no state beyond these references.
 */
package com.pelrarel.ignition.common.obc;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.SystemState;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.session.DriverSession;

public class EldDisconnectedPromptCheckerRepository implements IEldDisconnectedPromptCheckerRepository {
    private final IDriverLog mDriverLog;
    private final DriverSession mDriverSession;
    private final VehicleApplication mVehicleApplication;
    private final LinkedObc mLinkedObc;

    public EldDisconnectedPromptCheckerRepository(VehicleApplication vehicleApplication, IDriverLog driverLog, DriverSession driverSession, LinkedObc obc) {
        mDriverLog = driverLog;
        mDriverSession = driverSession;
        mVehicleApplication = vehicleApplication;
        mLinkedObc = obc;
    }    

    @Override
    public boolean isCanadianOperatingZone() {
        return mDriverLog.isLastOperatingZoneCanadian();
    }

    @Override
    public boolean isInSleepBerth() {
        // duty status 1 is the sleeper berth
        return mDriverSession.getSelectedDutyStatus() == 1;
    }

    @Override
    public boolean isInPaperLogMode() {
        // The && short-circuit means getPaperLogMode is consulted only once HOS results exist.
        // With no results, the driver counts as not in paper log mode.
        return mDriverSession.getLastHOSResults() != null && mDriverSession.getPaperLogMode().isInPaperLogMode();
    }

    /**
     * Both sources must agree: a connected LinkedObc with any other OBC state still reports not
     * connected.
     */
    @Override
    public boolean isEldConnected() {
        // OBC state 1 means the connection is established
        return mLinkedObc.isConnected() && SystemState.getObcState() == 1;
    }

    @Override
    public boolean isVehicleInMotion() {
        return mVehicleApplication.isInMotion();
    }

    @Override
    public boolean isVehicleAssociated() {
        return mVehicleApplication.isVehicleAssociated();
    }

    @Override
    public boolean isDisconnectedFirstTime() {
        return mLinkedObc.getDisconnectedFirstTime();
    }
}
