/*
 * Driver-log entry contract exposing odometer, engine hours, association time and association
 * odometer. Type limits getVehicleAssociationType to ASSOCIATE 1 or DISASSOCIATE 0.
 */
package com.dorderix.driverlog.contract;

import androidx.annotation.IntDef;

import com.dorderix.utility.datetime.DTDateTime;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Entry recording a driver associating with or disassociating from a vehicle.
 */
public interface IVehicleAssociationDriverLogEntry extends IDriverLogEntry{

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            ASSOCIATE,
            DISASSOCIATE
    })
    @interface Type{}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            OBC,
            ACTIVE,
            PASSIVE,
            MANUAL
    })
    @interface Method{}

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            OBC,
            MANUAL,
            PASSIVE
    })
    @interface OdometerSource{}

    public static final int ASSOCIATE = 1;
    public static final int DISASSOCIATE = 0;

    /**
     * OBC and PASSIVE share 0, and ACTIVE and MANUAL share 1. So Method holds only two distinct
     * values, and a stored 0 alone cannot tell OBC from PASSIVE.
     */
    public static final int OBC = 0;
    public static final int ACTIVE = 1;
    public static final int PASSIVE = 0;
    public static final int MANUAL = 1;

    public float getOdometer();

    public DTDateTime getVehAssocTime();

    public float getEngineHours();

    float getVehAssocOdometer();

    @Type
    int getVehicleAssociationType();
}
