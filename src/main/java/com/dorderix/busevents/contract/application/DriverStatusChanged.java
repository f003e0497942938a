/*
 * Event announcing a driver or co-driver status change as an action code, with an optional related
 * driver ID that stays null unless the two-argument constructor supplies it.
 */
package com.dorderix.busevents.contract.application;

import androidx.annotation.IntDef;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DriverStatusChanged {

//====== Supported Driver Actions
    @IntDef(flag = true, value = {DRIVER_LOGGED_IN, DRIVER_LOGGED_OUT, CO_DRIVER_LOGGED_IN, CO_DRIVER_LOGGED_OUT, SWITCH_DRIVERS, CO_DRIVER_BECOMES_SOLE_DRIVER})
    @Retention(RetentionPolicy.SOURCE)
    public @interface DriverAction { }

    /**
     * Each action is a distinct bit and the IntDef sets flag to true, so lint allows combining
     * them; for example DRIVER_LOGGED_IN | CO_DRIVER_LOGGED_IN gives 0x05, and receivers test
     * single bits with &.
     */
    public final static int DRIVER_LOGGED_IN = 1 << 0; //0x01
    public final static int DRIVER_LOGGED_OUT = 1 << 1; //0x02
    public final static int CO_DRIVER_LOGGED_IN = 1 << 2; //0x04
    public final static int CO_DRIVER_LOGGED_OUT = 1 << 3; //0x08
    public final static int SWITCH_DRIVERS = 1 << 4; //0x10
    public final static int CO_DRIVER_BECOMES_SOLE_DRIVER = 1 << 5; //0x20
//======    

    private int mDriverAction;
    private String mDriverId = null;
    
    public DriverStatusChanged(@DriverAction int driverAction)
    {
        mDriverAction = driverAction;
    }

    public DriverStatusChanged(@DriverAction int driverAction, @Nullable String relatedDriverId)
    {
        this(driverAction);

        mDriverId = relatedDriverId;
    }
    
    public @DriverAction int getDriverAction(){ return mDriverAction; }

    public String getDriverId() { return mDriverId; }
}
