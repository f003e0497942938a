/*
 * Cycle change entry that is also a record sequence edit. Its setters take double while its
 * getters return float, so stored precision depends on the implementation.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.driverlog.contract.edit.IRecordSequenceEdit;

public interface ICycleChangeDriverLogEntry extends IDriverLogEntry, IRecordSequenceEdit
{
    int getNewCycleUsedId();
    String getCycleChangeComment();
    float getOdometer();
    float getEngineHours();
    String getEldVehicleId();

    void setCycleChangeComment(String comment);
    void setNewCycleUsedId(int newCycle);
    void setEngineHours(double hours);
    void setOdometer(double odometer);
}
