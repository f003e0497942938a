/*
 * Log entry contract for ELD login and logout. It carries the ELD id, event code, odometer, engine
 * hours and vehicle id.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public interface IEldLoginLogoutDriverLogEntry extends IDriverLogEntry
{
    /**
     * Login is 1 and logout is 2; EventCode limits getEventCode to these values.
     */
    int EVENT_CODE_ELD_LOGIN = 1;
    int EVENT_CODE_ELD_LOGOUT = 2;
    
    @IntDef({EVENT_CODE_ELD_LOGIN, EVENT_CODE_ELD_LOGOUT})
    @Retention(RetentionPolicy.SOURCE)
    @interface EventCode{}
    
    String getEldId();
    
    void setEldId(String eldId);
    
    boolean isEldLogin();

    @EventCode
    int getEventCode();

    float getOdometer();

    float getEngineHours();

    String getEldVehicleId();
}
