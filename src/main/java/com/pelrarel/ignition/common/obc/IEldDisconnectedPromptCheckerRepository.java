/*
 * Read-only queries that the prompt checkers use for zone, duty, paper log, connection, motion,
 * association and first-disconnect state.
 */
package com.pelrarel.ignition.common.obc;

public interface IEldDisconnectedPromptCheckerRepository {
    enum FailReason {GENERAL_ERROR, NETWORK_ERROR}
    boolean isCanadianOperatingZone();
    boolean isInSleepBerth();
    boolean isInPaperLogMode();
    boolean isEldConnected();
    boolean isVehicleInMotion();
    boolean isVehicleAssociated();
    boolean isDisconnectedFirstTime();
}
