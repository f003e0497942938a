/*
 * Log entry contract for a certified repair: defect ids, mechanics, work done, repair date, safety
 * value and inspection id.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface ICertifyRepairDriverLogEntry extends IDriverLogEntry
{
    String getDefectIds();
    String getMechanicNames();
    String getWorkPerformed();
    DTDateTime getRepairDate();
    int getSafe();
    long getInspectionSid();
}
