/*
 * Edit contract for an operating zone change entry: set timestamp and manual location, and advance
 * the record sequence.
 */
package com.dorderix.driverlog.contract.edit;

import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.utility.datetime.DTDateTime;

public interface IOperatingZoneChangeDriverLogEntryEdit extends IDriverLogEntryEdit, IRecordSequenceEdit {
    void setTimestamp(DTDateTime timestampInSystemTime);
    void setManualLocation(String manualLocation);
}
