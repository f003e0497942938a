/*
 * Driver-log entry contract with an acknowledged day count, audit ids and the latest log time.
 */
package com.dorderix.driverlog.contract;

import com.dorderix.utility.datetime.DTDateTime;

public interface ILogAcknowledgeDriverLogEntry extends IDriverLogEntry {

    int getAcknowledgeDays();

    Long[] getAuditIds();

    DTDateTime getLatestLogTime();
}
