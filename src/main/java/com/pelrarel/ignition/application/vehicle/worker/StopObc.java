/*
 * Sends a stop command to the OBC, retrying with a two-second pause after each failure, and
 * records the outcome in the linked OBC's force-stop status. talkToObc runs a fixed sequence: the
 * prepare hook, then the send loop under the OBC lock, then the after hook with the result and the
 * time of the last attempt. Subclasses can override the two hooks and keep the send logic. The
 * default hooks install a new status object with send status 0 before sending. Afterwards they
 * either store the send time and set status 1, or reset the status. CheckStopObc polls the status
 * written here.
 */
package com.pelrarel.ignition.application.vehicle.worker;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.common.obc.ObcForceStopStatus;
import com.pelrarel.ignition.service.task.ObcCommunicationTask;
import com.pelrarel.ignition.worker.TalkToObc;

import java.util.Locale;

public class StopObc extends TalkToObc<Boolean>
{
    private static final String LOG_TAG = StopObc.class.getSimpleName();

    /**
     * Counts total sends, not retries, so there are at most 3 calls to stopObcEvent.
     */
    private static final int MAX_COMMAND_ATTEMPTS = 3;
    private final IObcManager mObcManager;

    public StopObc()
    {
        // Resolved once at construction; the OBC itself is fetched again on each talkToObc call.
        mObcManager = Container.getInstance().resolve(IObcManager.class);
    }

    @Override
    protected Boolean talkToObc(final IOnUpdateMessage toastResponder)
    {
        Logger.get().v(LOG_TAG, "talkToObc(): begin");

        // Runs before the OBC is checked, so the previous status is replaced even when no OBC or
        // lock is available.
        preparedSendObcStopCommand(toastResponder);

        boolean commandSuccessful = false;
        IObc obc = mObcManager.get();
        // Stays null when no attempt is made, and is then passed to the after hook as null.
        DTDateTime commandSentTime = null;
        if (obc != null)
        {
            // Without the lock no command is sent, and the after hook receives false.
            if (obc.waitForLock())
            {
                try
                {
                    // The loop stops on the first success. For example, failure, failure, success
                    // makes three attempts with two 2-second pauses.
                    for (int attempts = 0; !commandSuccessful && attempts < MAX_COMMAND_ATTEMPTS; attempts++)
                    {
                        Logger.get().v(LOG_TAG, String.format(Locale.US, "talkToObc(): sending COMMANDED STOP, attempt=%1$d", attempts));
                        // Overwritten on every attempt, so the after hook receives the time of the
                        // last attempt.
                        commandSentTime = DTDateTime.now();
                        commandSuccessful = obc.stopObcEvent();

                        if (!commandSuccessful)
                        {
                            Logger.get().v(LOG_TAG, "talkToObc(): pausing for 2 seconds");
                            // Also pauses after a third failed attempt, before the lock is
                            // released.
                            GenUtils.pause(2000);
                        }
                    }
                }
                finally
                {
                    obc.releaseLock();
                }
            }
            else
            {
                Logger.get().e(LOG_TAG, "talkToObc(): failed to obtain OBC lock. Did not send COMMANDED STOP!");
            }
        }

        // Reached on every path that does not throw, including when there is no OBC or no lock.
        afterSendObcStopCommand(commandSuccessful, commandSentTime, toastResponder);

        Logger.get().v(LOG_TAG, String.format(Locale.US, "talkToObc(): end - returning %1$b", commandSuccessful));

        return commandSuccessful;
    }

    protected void preparedSendObcStopCommand(final IOnUpdateMessage toastResponder)
    {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        ObcForceStopStatus obcForceStopStatus = new ObcForceStopStatus();
        obcForceStopStatus.setSendStopCommandStatus(0);
        linkedObc.setObcForceStopStatus(obcForceStopStatus);
    }

    protected void afterSendObcStopCommand(final boolean isSuccess, final DTDateTime sentTime, final IOnUpdateMessage toastResponder)
    {
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        ObcForceStopStatus obcForceStopStatus = linkedObc.getObcForceStopStatus();

        if (isSuccess)
        {
            Logger.get().v(LOG_TAG, String.format("afterSendObcStopCommand(): successfully sent the command: setting setStartCheckStatusTime() to %1$s and status to COMMAND_STATUS_SENT",
                    sentTime != null ? sentTime.toUniversalString() : "null"));
            // On success the snapshot-events flag is cleared and the send time is stored as the
            // start of the status check.
            ObcCommunicationTask.setReceivedSnapshotEvents(false);
            obcForceStopStatus.setStartCheckStatusTime(sentTime);
            obcForceStopStatus.setSendStopCommandStatus(1);
        }
        else
        {
            Logger.get().v(LOG_TAG,"afterSendObcStopCommand(): FAILED to send the command: clearing ObcForceStopStatus");
            // On failure the current force-stop status object is reset.
            obcForceStopStatus.resetValue();
        }
    }
}
