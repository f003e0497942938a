/*
 * Edit contract for a remark entry: driver, text, timestamp, and integer remark type and subtype,
 * with no record sequence step.
 */
package com.dorderix.driverlog.contract.edit;

import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.utility.datetime.DTDateTime;

public interface IRemarkDriverLogEntryEdit extends IDriverLogEntryEdit {
    void setDriverId(String driverId);
    void setText(String text);
    void setTimestamp(DTDateTime timestampInSystemTime);
    void setRemarkType(int remarkType);
    void setRemarkSubType(int remarkSubType);
}
