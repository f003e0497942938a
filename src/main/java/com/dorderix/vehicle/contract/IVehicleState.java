/*
 * Vehicle state-code constants. In hex, associated is 0x2000, the ELD codes run from 0x2100 to
 * 0x2120, and the AOBRD codes run from 0x2200 to 0x2220.
 */
package com.dorderix.vehicle.contract;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IVehicleState {
    int DISASSOCIATED_STATE = 4096;
    int ASSOCIATED_STATE = 8192;
    int ELD_LOGIN_STATE = 8448;
    int ELD_CONNECTED_STATE = 8464;
    int ELD_IN_MOTION_STATE = 8465;
    int ELD_STOPPED_STATE = 8466;
    int ELD_DISCONNECTED_STATE = 8480;
    int AOBRD_STATE = 8704;
    int AOBRD_IN_MOTION_STATE = 8720;
    int AOBRD_STOPPED_STATE = 8736;

    /**
     * VehicleStateCode has no members and source retention, so it can only tag int values at
     * source level.
     */
    @Retention(value = RetentionPolicy.SOURCE)
    @interface VehicleStateCode {
    }
}
