/*
 * Setter and getter contract for changing a duty status log entry, combining the generic entry
 * edit with advancing the record sequence and recomputing event check data. The interface sets no
 * order between the setters and nextRecordSequence or calculateEventCheckData.
 */
package com.dorderix.driverlog.contract.edit;

import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.utility.datetime.DTDateTime;

public interface IDutyStatusDriverLogEntryEdit extends IDriverLogEntryEdit, IRecordSequenceEdit, IEventCheckDataEdit {
    void setDutyStatus(int dutyStatus);
    void setMode(int mode);
    void setTimestamp(DTDateTime timestampInSystemTime);
    void setSerialNumber(long serialNumber);
    void setEngineHours(double engineHours);
    void setOdometer(double odometer);
    void setDutyStatusChangeCommentOne(String dutyStatusChangeCommentOne);
    void setDutyStatusChangeCommentTwo(String dutyStatusChangeCommentTwo);
    void setDriverId(String driverId);
    void setManualLocation(String comment);
    void setRecordSequence(long recordSequence);
    void setRecordOrigin(int origin);
    void setUvaPairGuid(String uvaPairGuid);
    String getUvaPairGuid();
    /**
     * Overrides the inherited declaration with the same signature.
     */
    @Override
    void setLogEditComment(String editComment);
    @Override
    String getLogEditComment();
    String getDutyStatusChangeCommentOne();
    String getDutyStatusChangeCommentTwo();
}
