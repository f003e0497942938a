/*
 * Lets callers query whether a yard move is active and stop one on a driver log.
 */
package com.pelrarel.ignition.application.hos.worker;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.datetime.DTDateTime;

public interface IYardMoveHandler {

    public boolean isYardMoveActive();
    public void stopYardMove(IDriverLog driverLog, DTDateTime utcEventTime, String source, boolean sendEmployeeBypass);
}
