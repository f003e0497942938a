/*
 * Tracks whether paper log mode is on and runs the steps that enter or leave it for a driver.
 * Starting stops any yard move, stops personal conveyance if it is active now, writes a start
 * remark into the driver's log, sets the in-memory flag and announces the change on both the
 * pub/sub service and the event bus. Ending writes an end remark, clears the flag and announces
 * the change the same way. The shorter overloads only fill in a default event source, remark or
 * change source code before calling the full versions.
 */
package com.pelrarel.ignition.application.hos.paperlog;

import com.dorderix.busevents.contract.application.PaperLogModeChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.PaperLogModeChangedEventData;
import com.pelrarel.xrsmainlibs.R;

public class PaperLogMode {
    private static final String LOG_TAG = "PaperLogMode";
    public static final String ENGINE_SYNC_PLM_REASON = "Engine Synchronization Compliance";
    public static final String TIMING_PLM_REASON = "Timing Compliance";
    public static final String POSITION_PLM_REASON = "Position Compliance";
    public static final String DATA_RECORDING_PLM_REASON = "Data Recording Compliance";
    public static final String POWER_PLM_REASON = "Power Compliance";
    public static final String DATA_TRANSFER_PLM_REASON = "Data Transfer Compliance";
    public static final String OTHER_PLM_REASON = "Other Malfunction";
    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;

    /**
     * The flag lives only in memory and is changed by the start and end paths or by
     * setInPaperLogMode. Nothing here reads it back from the driver log.
     */
    private boolean mIsInPaperLogMode = false;
    private final IPubSub mPubSub;

    /**
     * The collaborators are resolved once from the container singleton, so the container needs
     * these registrations before a PaperLogMode is created.
     */
    public PaperLogMode() {
        IPortableIoC container = Container.getInstance();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);
        mPubSub = container.resolve(IPubSub.class);
    }

    public boolean isInPaperLogMode() {
        return mIsInPaperLogMode;
    }

    public void startPaperLogMode(final String driverName, final DTDateTime timeStamp) {
        startPaperLogMode(driverName, timeStamp, PaperLogModeChangedEventData.EventSourceType.PLMEventCreatedAfterVehicleAssociated);
    }

    public void startPaperLogMode(final String driverName, final DTDateTime timeStamp, final String remark, int changeEventSourceCode) {
        startPaperLogMode(driverName, timeStamp, PaperLogModeChangedEventData.EventSourceType.PLMEventCreatedAfterVehicleAssociated, remark, changeEventSourceCode);
    }

    public void startPaperLogMode(final String driverName, final DTDateTime timeStamp,
                                  PaperLogModeChangedEventData.EventSourceType eventSourceType) {
        // Supplies the malfunction remark from resources and a change source code of 1 when the
        // caller gives neither.
        startPaperLogMode(driverName, timeStamp, eventSourceType, IgnitionApp.getStringByResId(R.string.other_eld_bluetooth_malfunction), 1);
    }

    public void startPaperLogMode(final String driverName, final DTDateTime timeStamp,
                                  PaperLogModeChangedEventData.EventSourceType eventSourceType, final String remark, int changeEventSourceCode) {
        // All steps share one try block, so a failure part way skips the later steps: if the
        // remark throws, the flag stays unchanged and no event goes out. The exception is logged
        // and not rethrown, so callers cannot tell that the start failed.
        try {
            IDriverLog driverLog = mDriverLogManager.getLog(driverName);

            // Personal conveyance is checked against the current time, while the remark and the
            // pub/sub event use the caller's timeStamp.
            DTDateTime currentTIme = DTDateTime.now();
            YardMoveHandler.getInstance().stopYardMove(driverLog);

            // A null log from getLog cannot get past this call, so the start aborts into the catch
            // and the mode is not entered.
            if (driverLog.checkLatestPersonalConveyanceStatus(currentTIme)) {
                PersonalConveyanceHandler.getInstance().stopPersonalConveyance(driverLog);
            }

            // 100: paper log start remark type
            createPaperLogRemark(driverLog, timeStamp, 100, remark);
            setInPaperLogMode(true);

            // 0: paper log mode started
            mPubSub.post(new PaperLogModeChanged(0, timeStamp, changeEventSourceCode));

            publishPLMChangedEvent(driverName, PaperLogModeChangedEventData.PaperLogStatus.PLMBegin, eventSourceType);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "startPaperLogMode(): EXCEPTION", e);
        }

    }

    public void endPaperLogMode(final String driverName, final DTDateTime timeStamp) {
        endPaperLogMode(driverName, timeStamp, PaperLogModeChangedEventData.EventSourceType.PLMEventCreatedAfterVehicleAssociated, 1);
    }

    public void endPaperLogMode(final String driverName, final DTDateTime timeStamp, int changeEventSourceCode) {
        endPaperLogMode(driverName, timeStamp, PaperLogModeChangedEventData.EventSourceType.PLMEventCreatedAfterVehicleAssociated, changeEventSourceCode);
    }

    private void endPaperLogMode(final String driverName, final DTDateTime timeStamp,
                                 PaperLogModeChangedEventData.EventSourceType eventSourceType,
                                 int changeEventSourceCode) {
        try {
            IDriverLog driverLog = mDriverLogManager.getLog(driverName);

            // Unlike the start path, ending takes no remark parameter and always uses the fixed
            // end-of-paper-log resource text.
            final String remark = IgnitionApp.getStringByResId(R.string.hos_remark_paper_log_end_remark);
            // 101: paper log end remark type
            createPaperLogRemark(driverLog, timeStamp, 101, remark);
            // When the log is null the remark is skipped, but the flag is still cleared and both
            // events still go out, so a missing log does not block ending.
            setInPaperLogMode(false);

            // 1: paper log mode ended
            mPubSub.post(new PaperLogModeChanged(1, timeStamp, changeEventSourceCode));

            publishPLMChangedEvent(driverName, PaperLogModeChangedEventData.PaperLogStatus.PLMEnd, eventSourceType);
        } catch (Exception e) {
            Logger.get().e(LOG_TAG, "endPaperLogMode(): EXCEPTION", e);
        }

    }

    /**
     * Changes only the flag, with no remark written and no event published.
     */
    public void setInPaperLogMode(boolean isInPaperLogMode) {
        mIsInPaperLogMode = isInPaperLogMode;
    }

    private void createPaperLogRemark(IDriverLog driverLog, DTDateTime timeStamp,
                                      int remarkType, String remark) {

        if (driverLog != null) {
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, timeStamp, 7, remarkType, remark);
        }
    }

    /**
     * The event's occurrence time is the moment of publishing, not the timeStamp passed to start
     * or end, so the two differ when a past time is recorded.
     */
    public void publishPLMChangedEvent(final String driverId,
                                       PaperLogModeChangedEventData.PaperLogStatus paperLogStatus,
                                       PaperLogModeChangedEventData.EventSourceType eventSourceType) {
        PaperLogModeChangedEventData tripChangedData = new PaperLogModeChangedEventData();
        tripChangedData.setDriverId(driverId);
        tripChangedData.setOccurrentTime(DTDateTime.now());
        tripChangedData.setStatus(paperLogStatus);
        tripChangedData.setSourceType(eventSourceType);
        EventBus.publish(BusEvent.PaperLogModeChanged, tripChangedData);
    }
}
