/*
 * Runs once per registration: execute() unregisters the task, then validates its driver through
 * LoginApplication under a lock shared by every instance, so two validations never run at the same
 * time. On success, a driver reported as logged in elsewhere gets a confirmation posted to the
 * current view. Otherwise, a driver still marked offline is synchronized, and the offline flag is
 * cleared once synchronization succeeds. A failed login result sends a login-failed notification;
 * acknowledging it with OK stops the offline check and broadcasts a logout.
 */
package com.pelrarel.ignition.application.login.worker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.common.contract.SerializableFeedback;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.sync.ISynchronizeDriver;
import com.pelrarel.ignition.application.login.sync.SynchronizeDriverUseCase;
import com.pelrarel.ignition.application.login.view.ISynchronizeAppContract;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

public class ValidateDriverTask extends ITask
{
    /**
     * Static, so validations of the primary driver and the co-driver are serialized across
     * instances.
     */
    private static final Object mSyncLock = new Object();
    /**
     * May be null, in which case execute() only unregisters the task.
     */
    private final Driver mDriver;

    private SerializableFeedback mSerializableFeedback = new SerializableFeedback()
    {
        private static final long serialVersionUID = 1L;

        @Override
        public int processFeedback(int familyCode, String notificationId, boolean isAcknowledged, Object message)
        {
            switch (familyCode)
            {
                // Only family code 6 with the OK acknowledgement id acts; every other feedback is
                // ignored and 0 is returned.
                case 6:
                    if ("IBaseContract.NOTIFICATION_ACK_OK".equals(notificationId))
                    {
                        LoginApplication.getInstance().stopOfflineCheckTask();

                        Context context = (Context) message;
                        // Unlike the logout intent in OfflineCheckTask, this one carries no
                        // extras.
                        Intent intent = new Intent("IDashboardContract.ACTION_LOGOUT");
                        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
                        broadcastManager.sendBroadcast(intent);
                    }
                    break;

                default:
                    break;
            }
            return 0;
        }
    };

    ValidateDriverTask(Driver driver)
    {
        mDriver = driver;
    }

    @Override
    public String toString()
    {
        return super.toString() + ": ValidateDriverTask";
    }

    @Override
    public void execute()
    {
        // Unregistering first makes the task run once and lets OfflineCheckTask see isRegister()
        // as false and queue another validation if needed.
        PeriodicTaskManager.getInstance().unregisterTask(this);

        if (mDriver == null)
        {
            return;
        }

        synchronized (mSyncLock)
        {
            LoginApplication loginApplication = LoginApplication.getInstance();
            LoginResponse response = loginApplication.validateDriverInfo(mDriver).getLoginResponse();
            if (response.loginResult() == LoginResponse.LoginResult.SUCCESS)
            {
                if(response.isLoggedIn())
                {
                    // The message is built from the response and the driver's id before posting,
                    // so the view action only displays it.
                    final String message = loginApplication.getDriverLoggedInOtherDeviceMessage(response, mDriver.getId());

                    final Bundle passThroughBundle = new Bundle();
                    // Carries the driver's role through to the confirmation screen.
                    passThroughBundle.putBoolean("IBaseContract.KEY_IS_PRIMARY_DRIVER", mDriver.isPrimaryDriver());

                    AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                    {
                        @Override
                        public void execute(IBaseContract.View view)
                        {
                            Context context = view.getContext();

                            // The pass-through bundle and the code 32774 are handed to the
                            // confirmation unchanged.
                            view.startConfirmActivityCanGoBack(
                                    true,
                                    context.getString(R.string.xata_ignition),
                                    null,
                                    false,
                                    message,
                                    context.getString(R.string.btn_confirm),
                                    context.getString(R.string.btn_cancel),
                                    false,
                                    32774,
                                    passThroughBundle);
                        }
                    });
                }
                else
                {
                    IgnitionSession ignitionSession = IgnitionSession.getInstance();
                    boolean isPrimaryDriver = mDriver.isPrimaryDriver();
                    // The offline state is read again here, since it may have changed between
                    // queuing and running this task.
                    if (ignitionSession.isOffline(isPrimaryDriver))
                    {
                        // -----------------------------------------------------------
                        // Synchronize a driver that is still marked offline.
                        ISynchronizeDriver syncDriver =
                                SynchronizeDriverUseCase.getInstance();
                        syncDriver.synchronize(mDriver);
                        ISynchronizeAppContract.SyncRequestResult result = syncDriver.synchronize(mDriver);

                        if (result == ISynchronizeAppContract.SyncRequestResult.SYNCHRONIZE_REQUESTS_SUCCESS)
                        {
                            // If synchronization fails, the driver stays offline and
                            // OfflineCheckTask can queue another validation on a later cycle.
                            ignitionSession.setOffline(false, isPrimaryDriver);
                        }
                    }
                }
            }
            else
            {
                // Any result other than SUCCESS ends here, with feedback handled by
                // mSerializableFeedback.
                Notification n = NotificationFactory.create(Event.SYS_LOGIN_FAILED, mSerializableFeedback);

                ApplicationManager.getInstance().sendNotification(n);
            }
        }
    }
}
