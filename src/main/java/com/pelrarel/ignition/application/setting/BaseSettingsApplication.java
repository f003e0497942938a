/*
 * Settings application base that opens the settings screen and watches for driving without a
 * pre-trip inspection. onSetup registers a periodic tick task under the settings application ID,
 * and onDestroy unregisters that same instance, so onSetup must run first. While the vehicle moves
 * without a completed inspection, runTask sends a DVIR no-pre-trip notification each time it runs.
 * mSndDriveNoInspTime, which the inner feedback class also writes, marks whether one has already
 * been sent during the current stretch.
 */
package com.pelrarel.ignition.application.setting;

import android.content.Context;
import android.content.Intent;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.SettingsViewActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.TickTask;

public abstract class BaseSettingsApplication extends BaseApplication {
    protected final int TICK_TIME_INTERVAL = 5; //seconds
    private static final String LOG_TAG = BaseSettingsApplication.class.getSimpleName();
    private TickTask mTickTask;
    /**
     * Non-null once a no-inspection notification has been sent, or acknowledged with OK, since the
     * current stretch began; reset to null when the condition ends.
     */
    private DTDateTime mSndDriveNoInspTime;

    @Override
    public void onCreate(String strXMLConfig) {
        super.onCreate(strXMLConfig);
    }

    @Override
    public void onSetup() {
        mTickTask = new TickTask(ApplicationID.APP_ID_SETTINGS, TICK_TIME_INTERVAL);
        PeriodicTaskManager.getInstance().registerTask(mTickTask);
    }

    @Override
    public void startOptionListActivity(Context pContext) {
        pContext.startActivity(new Intent(pContext, SettingsViewActivity.class));
    }

    @Override
    protected void startScreen(Context pContext) {
        pContext.startActivity(new Intent(pContext, SettingsViewActivity.class));
    }

    @Override
    public void onDestroy() {
        PeriodicTaskManager.getInstance().unregisterTask(mTickTask);
    }

    @Override
    public void runTask() {
        super.runTask();

        // Only relevant when the DVIR application is available and pre-trip inspection is required
        if (!ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR)||
                Config.getInstance().getDvirModule().getVehiclePreTripInspection() == 0) {
            // With the DVIR app missing or the pre-trip setting at 0, the task stops here without
            // touching mSndDriveNoInspTime.
            return;
        }

        // Handle InMotion Event by sending notification
        if (!InspectionState.getInstance().isPreInspectionDone()
                && VehicleApplication.getInstance().isInMotion()
                && !LoginApplication.getInstance().getDriver().isEldExempt()) {
            //
            // Notify the driver who is driving without a pre-trip inspection, unless the
            // latest event is a personal conveyance event.
            //
            IDriverLog driverLog = mDriverLogManager.getDriverLog();
            // With no driver log the personal conveyance check is skipped and the notification is
            // still sent.
            if (driverLog != null) {
                // We need to check if the current event is a personal conveyance event
                DTDateTime now = DTDateTime.now();
                // Skip truck in motion notification for any Personal Conveyance event
                if (driverLog.checkLatestPersonalConveyanceStatus(now)) {
                    return;
                }
            }

            // The runtime flag is set only once; later ticks skip this log line but still send the
            // notification below.
            if (!ApplicationsRuntimeData.getInstance().isUnexpectedDrivingReported()) {
                SysLog.debug(SysLog.SL_MODULE_SETTINGS, LOG_TAG, "Reporting illegal driving");
                ApplicationsRuntimeData.getInstance().setUnexpectedDrivingReported(true);
            }

            Logger.get().v(LOG_TAG, "Sends Notification that driving without pre inspection.");
            Notification notification = NotificationFactory.create(Event.DVIR_NO_PRE_TRIP,
                    new TruckInMotionFeedback());
            DTDateTime timeNow = DTDateTime.now();

            // The first notification of a stretch is sent without the config call and records the
            // time; every later one in the same stretch is configured before sending.
            if (mSndDriveNoInspTime != null){
                notification.config(8, false, false, true, false);

            } else{
                mSndDriveNoInspTime = timeNow;
            }
            ApplicationManager.getInstance().sendNotification(notification);
        } else {
            // Leaving any of the three conditions ends the stretch, so the next drive without
            // inspection again starts with an unconfigured notification.
            mSndDriveNoInspTime = null;
        }

    }

    /**
     * Inner, not static, so it writes the enclosing instance's mSndDriveNoInspTime. On the OK
     * acknowledgement action it sets the timestamp, so the stretch's next notification is
     * configured; other actions change nothing, and 0 is returned in every case.
     */
    public class TruckInMotionFeedback implements SerializableFeedback {

        private static final long serialVersionUID = 1L;

        @Override
        public int processFeedback(int processedFlags, String action, boolean isBroadcast, Object pAux) {

            if (!action.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY") && action.equals("IBaseContract.NOTIFICATION_ACK_OK")) {
                DTDateTime timeNow = DTDateTime.now();
                mSndDriveNoInspTime = timeNow;
            }

            return 0;
        }
    }
}
