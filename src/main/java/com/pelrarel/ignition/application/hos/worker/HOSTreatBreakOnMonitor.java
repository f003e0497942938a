/*
 * Periodic task that runs every 5 seconds to decide whether to ask the driver to treat elapsed
 * time as a break. Each run goes through a chain of guards. It pauses while the break-time
 * selection screen is shown. It unregisters itself when the last HOS results already hold a rest
 * break after the shift reset, when HOSApplication no longer needs the feature, when the driver
 * log or current duty-status entry is missing, when the remark check matches, or when the duty
 * status is not 2. Once the feature start time is at least 1800 seconds old, it records a break
 * start, posts a confirmation dialog to the current view and unregisters.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.view.TreatBreakTimeSelectActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.xrsmainlibs.R;

public class HOSTreatBreakOnMonitor extends ITask {

    /**
     * Minutes shown in the prompt text and subtracted from the current time to form the recorded
     * break start.
     */
    public static final int ELAPSE_TIME_FOR_BREAK_CHECK = 30;
    private static final int INTERVAL = 5000; // 5 seconds
    /**
     * Static, so the value outlives the task instance that set it and is read through
     * getTreatBreakOnStartUtcTime; it stays null until a prompt has been posted.
     */
    private static DTDateTime mTreatBreakOnStartUtcTime;

    private IDriverLogManager mDriverLogManager;

    public HOSTreatBreakOnMonitor() {
        setInterval(INTERVAL);
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
    }

    @Override
    public void execute() {
        Class viewClass = AppViewHandler.getInstance().getCurrentViewClass();
        // Returning here without unregistering keeps the task registered, so checking resumes on a
        // later tick once another view is current.
        if ((viewClass != null) && viewClass.equals(TreatBreakTimeSelectActivity.class)) {
            return;
        }

        HOSRulesResults hosResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();

        if (hosResults != null && hosResults.isRestBreakExistsAfterShiftReset()) {
            PeriodicTaskManager.getInstance().unregisterTask(this);
            return;
        }

        HOSApplication hosApplication = HOSApplication.getInstance();
        if (hosApplication == null || !hosApplication.isNeedActivateTreatBreakOn()) {
            PeriodicTaskManager.getInstance().unregisterTask(this);
            return;
        }

        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        IDutyStatusDriverLogEntry dutyStatusEntry = null;
        DTDateTime currentTime = null;
        if (driverLog != null) {
            dutyStatusEntry = driverLog.getCurrentDutyStatusDriverLogEntry();
        }
        if (dutyStatusEntry != null) {
            currentTime = dutyStatusEntry.getTimestamp();
        }
        // Besides the null cases, the task also stops when checkRemarkAfterSpecifiedTime returns
        // true for the current entry's timestamp with the argument 11.
        if (driverLog == null || dutyStatusEntry == null || currentTime == null || driverLog.checkRemarkAfterSpecifiedTime(currentTime, 11)) {
            PeriodicTaskManager.getInstance().unregisterTask(this);
            return;
        }

        int dutyStatus = driverLog.getDutyStatus(dutyStatusEntry.getTimestamp());
        if (dutyStatus != 2) {
            PeriodicTaskManager.getInstance().unregisterTask(this);
            return;
        }

        DTDateTime startTime = hosApplication.getTreatBreakOnStartTime();
        // With no start time the task neither prompts nor unregisters, so it keeps polling every
        // interval.
        if (startTime != null) {
            DTDateTime currentUtcTime = DTDateTime.now();
            long diffInSeconds = currentUtcTime.getDiffInSeconds(startTime);

            // 1800 seconds is 30 minutes, the same span as ELAPSE_TIME_FOR_BREAK_CHECK, so the
            // threshold agrees with the offset on the next line.
            if (diffInSeconds >= 1800) {
                // The recorded start is now minus 30 minutes, not the feature start time itself;
                // for example, if the start time is 31 minutes old, the recorded start falls 1
                // minute after it.
                mTreatBreakOnStartUtcTime = currentUtcTime.getDateOffsetByMinutes(-ELAPSE_TIME_FOR_BREAK_CHECK);
                String confirmMsg = IgnitionApp.getContext().getString(R.string.hos_rule_treat_break_on_prompt, ELAPSE_TIME_FOR_BREAK_CHECK,
                        DTUtils.toLocal(mTreatBreakOnStartUtcTime).toUniversalString());
                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() {
                    @Override
                    public void execute(IBaseContract.View view) {
                        Context context = view.getContext();
                        view.startConfirmActivityCannotGoBack(
                                false,
                                context.getString(R.string.xata_ignition),
                                null,
                                false,
                                confirmMsg,
                                context.getString(R.string.btn_yes),
                                context.getString(R.string.btn_no),
                                32769);
                    }
                });
                // Unregistering right after posting means each registration posts the dialog at
                // most once.
                PeriodicTaskManager.getInstance().unregisterTask(this);
            }
        }
    }

    /**
     * Returns null until a prompt has been posted in this process.
     */
    public static DTDateTime getTreatBreakOnStartUtcTime() {
        return mTreatBreakOnStartUtcTime;
    }

}
