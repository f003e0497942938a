/*
 * Runs a timed duty-status correction window fed by AVL updates, with updateMonitorStatus as the
 * entry point. With AVL data and no pending events, it activates a window that starts now and
 * expires after the configured heartbeat monitor seconds. Once that expiry passes,
 * processMonitorExpired may ask HOSProcessor to correct the status from the window start, then
 * terminates. Pending events pause the window, and calls without AVL data reset it and count
 * retries. start must run first for those retries to count.
 */
package com.pelrarel.ignition.application.hos;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.module.Config;

public class StatusCorrectionMonitor {
    private static StatusCorrectionMonitor mInstance;

    /**
     * Caps consecutive non-AVL updates after start: the counter climbs to 30, and the 31st such
     * call terminates.
     */
    private final static int MAX_RETRY_TIMES = 30;
    private final IDriverLogManager mDriverLogManager;

    private DTDateTime mActiveMonitorDateTime;
    private DTDateTime mExpireDateTime;

    private boolean mMonitorActive;
    private boolean mIsMonitorStart;
    private int mRetryActiveMonitorTimes = 0;

    private StatusCorrectionMonitor() {
        IPortableIoC container = Container.getInstance();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
    }

    public static synchronized StatusCorrectionMonitor getInstance() {
        if (mInstance == null) {
            mInstance = new StatusCorrectionMonitor();
        }
        return mInstance;
    }

    public boolean isMonitorExpired() {
        if (mExpireDateTime != null) {
            DTDateTime now = DTDateTime.now();
            // The comparison is strict, so the monitor is not yet expired at the exact expiry
            // instant. With no expiry set it never reports expired.
            return ((now.isGreater(mExpireDateTime)) ? true : false);
        } else {
            return false;
        }
    }

    public DTDateTime getMonitorActiveDateTime() {
        return mActiveMonitorDateTime;
    }

    public boolean isMonitorActive() {
        return mMonitorActive;
    }

    public boolean isMonitorStarted() {
        return mIsMonitorStart;
    }

    public void start() {
        mIsMonitorStart = true;
        mRetryActiveMonitorTimes = 0;
        mMonitorActive = false;
        mActiveMonitorDateTime = null;
        mExpireDateTime = null;
    }

    public void terminate() {
        mIsMonitorStart = false;
        deActivate(true);

    }

    public void resetRetryTimes() {
        mRetryActiveMonitorTimes = 0;
    }

    public void activate() {
        // The window start is stamped only once, so repeated activations keep the first expiry.
        // For example, with 120 seconds configured, activating at 10:00:00 expires after 10:02:00.
        if (mActiveMonitorDateTime == null) {
            mActiveMonitorDateTime = DTDateTime.now();
            int seconds = Config.getInstance().getObcModule().getHeartBeatMonitorTime();
            mExpireDateTime = mActiveMonitorDateTime.getDateOffsetBySeconds(seconds);
        }

        mMonitorActive = true;
    }

    public void deActivate(boolean reset) {
        // With false, the times and retry count are kept, so a later activate resumes the same
        // expiry.
        if(reset) {
            mRetryActiveMonitorTimes = 0;
            mActiveMonitorDateTime = null;
            mExpireDateTime = null;
        }

        mMonitorActive = false;
    }

    public void updateMonitorStatus(boolean isAvl) {
        if (isAvl) {
            AvlData data = IgnitionGlobals.getLastAvlData();
            if (data != null) {
                // Pending events pause the window without clearing its start time.
                if (data.getPendingEventCount() == 0) {
                    int hosStatus = data.getCurrentHosStatus();
                    if (hosStatus == 2) {
                        terminate();
                    } else {
                        activate();
                        if (isMonitorExpired()) {
                            processMonitorExpired(data);
                        }
                    }
                } else {
                    deActivate(false);
                }
            } else {
                terminate();
            }


        } else if (!isAvl && mIsMonitorStart) {

            // deActivate(true) zeroes the counter, so its value is saved and restored to keep
            // counting across calls.
            int retryTimes = mRetryActiveMonitorTimes;
            deActivate(true);
            mRetryActiveMonitorTimes = retryTimes;
            if (mRetryActiveMonitorTimes < MAX_RETRY_TIMES) {
                mRetryActiveMonitorTimes++;
            } else {
                terminate();
            }
        }
    }

    public void processMonitorExpired(AvlData data) {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (driverLog != null && data != null) {
            int hosStatus = data.getCurrentHosStatus();
            int dutyStatus = driverLog.getCurrentDutyStatus();
            // A correction is requested only when the AVL status is 1 and the log duty status is
            // not 2. The monitor terminates either way.
            if (hosStatus == 1 && dutyStatus != 2) {
                HOSProcessor.getInstance().changeStatusByDutyStatusCorrection(mActiveMonitorDateTime, data);
            }
        }

        terminate();
    }


}
