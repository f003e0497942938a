/*
 * Sends the same stop command as StopObc but leaves the shared force-stop status untouched, and
 * drives StatusCorrectionMonitor from the result instead.
 */
package com.pelrarel.ignition.application.vehicle.worker;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.StatusCorrectionMonitor;

public class ManualDutyStatusStopObc extends StopObc
{
    @Override
    protected void preparedSendObcStopCommand(final IOnUpdateMessage toastResponder)
    {
        // no op - we only want it to handle the error cases below
    }

    @Override
    protected void afterSendObcStopCommand(final boolean isSuccess, final DTDateTime sentTime, final IOnUpdateMessage toastResponder)
    {
        StatusCorrectionMonitor statusCorrectionMonitor = StatusCorrectionMonitor.getInstance();

        // On failure, an active monitor has its retry count reset and an inactive one is started.
        // On success, the monitor is terminated.
        if (!isSuccess)
        {
            if (statusCorrectionMonitor.isMonitorActive())
            {
                statusCorrectionMonitor.resetRetryTimes();
            }
            else
            {
                statusCorrectionMonitor.start();
            }
        }
        else
        {
            statusCorrectionMonitor.terminate();
        }
    }
}
