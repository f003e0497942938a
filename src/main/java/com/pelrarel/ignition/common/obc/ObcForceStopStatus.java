/*
 * Tracks the progress of an OBC stop command: its send status, whether all events have arrived,
 * and two check start times. The constructor and resetValue put it into the idle state, with
 * status COMMAND_STATUS_NOTHING and both times null. Completion also requires the snapshot events
 * flag from ObcCommunicationTask.
 */
package com.pelrarel.ignition.common.obc;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.service.task.ObcCommunicationTask;

public class ObcForceStopStatus {
    private boolean mAllEventsReceived;
    private int mSendStopCommandStatus;
    private DTDateTime mStartCheckStatusTime ;
    private DTDateTime mStartCheckSnapEventTime ;

    public static final int COMMAND_STATUS_SENDING = 0;
    public static final int COMMAND_STATUS_SENT = 1;
    public static final int COMMAND_STATUS_NOTHING = 3;

    public ObcForceStopStatus() {
        resetValue();
    }

    public DTDateTime getStartCheckStatusTime() {
        return mStartCheckStatusTime;
    }

    public void setStartCheckStatusTime(DTDateTime value) {
        mStartCheckStatusTime = value;
    }

    public void resetValue() {
        mSendStopCommandStatus = COMMAND_STATUS_NOTHING;
        mAllEventsReceived = false;
        mStartCheckStatusTime = null;
        mStartCheckSnapEventTime = null;
    }

    public boolean allEventsReceived() {
        return mAllEventsReceived;
    }

    public void setAllEventsReceived(boolean value) {
        mAllEventsReceived = value;
    }

    public boolean isStopCommandComplete() {
        return mAllEventsReceived && ObcCommunicationTask.haveReceivedSnapshotEvents();
    }
    public int getSendStopCommandStatus() {
        return mSendStopCommandStatus;
    }

    public void setSendStopCommandStatus(int value) {
        mSendStopCommandStatus = value;
    }
    /**
     * While the status is SENDING this is always true. While it is SENT, it stays true until both
     * the events flag and the snapshot events flag are set, so for SENT it equals
     * !isStopCommandComplete(). NOTHING, or any other value, needs no wait.
     */
    public boolean isNeedWaitEvents() {
        boolean needWait = false;
        if(mSendStopCommandStatus == COMMAND_STATUS_SENDING)
            needWait = true;
        else if(mSendStopCommandStatus == COMMAND_STATUS_SENT && !mAllEventsReceived)
            needWait = true;
        else if(mSendStopCommandStatus == COMMAND_STATUS_SENT && !ObcCommunicationTask.haveReceivedSnapshotEvents())
            needWait = true;
        return needWait;
    }

    public DTDateTime getStartCheckSnapEventTime() {
        return mStartCheckSnapEventTime;
    }

    public void setStartCheckSnapEventTime(DTDateTime value) {
        mStartCheckSnapEventTime = value;
    }

}
