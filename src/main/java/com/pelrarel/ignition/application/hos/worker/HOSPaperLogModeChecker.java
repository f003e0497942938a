/*
 * Watches for a lost truck (OBC) connection on a repeating task and escalates alerts over time,
 * from a countdown warning to starting paper log mode or asking the driver to start it. The task's
 * execute measures time since the recorded lost-connection time against the HOS module's Bluetooth
 * recovery and PLM activation times and picks an alert by duty status and the last engine on/off
 * entry. Alerts go through displayTruckDisconnected, which sends each warning type at most once
 * unless it was not shown, tracked in a static map shared with the nested feedback classes. Those
 * feedback classes receive notification acknowledgements, update the map, clear the force flag and
 * chain confirm dialogs that start paper log mode for the driver and any co-driver.
 */
package com.pelrarel.ignition.application.hos.worker;

import android.app.Activity;

import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IEngineOnOffDataLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.CommonDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerAfterBluetoothFailureUseCase;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerRepository;
import com.pelrarel.ignition.notification.CheckWarningType;
import com.pelrarel.ignition.notification.EventSendResult;
import com.pelrarel.ignition.notification.FeedbackInformation;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.notification.notificationcommunication.BTStateCommunicationData;
import com.pelrarel.ignition.notification.notificationcommunication.BaseNotificationFeedbackCommunicationData;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Repeating task that raises truck-disconnection and paper log mode alerts; it is also the
 * PromptListener of the ELD-after-Bluetooth-failure use case, which it builds with itself as
 * listener.
 */
public class HOSPaperLogModeChecker extends ITask implements EldDisconnectedPromptCheckerAfterBluetoothFailureUseCase.PromptListener {
    /**
     * Passed to ITask.setInterval as the task's repeat interval.
     */
    private final static int INTERVAL = 5;

    private final IDriverLogManager mDriverLogManager;
    private final HOSApplication mHosApp;
    private final LoginApplication mLoginApp;
    private final ApplicationManager mAppManager;
    private final EldDisconnectedPromptCheckerAfterBluetoothFailureUseCase mEldDisconnectedPromptCheckerAfterBluetoothFailure;
    /**
     * Holds one FeedbackInformation per warning type; static so the static nested feedback classes
     * can update the same entries that displayTruckDisconnected reads, and shared by every
     * instance of this checker.
     */
    private static Map<CheckWarningType, FeedbackInformation> mAlertMessageMap;     //Mapping between the warning type alerting the trucker
    /**
     * Static flag that makes execute show the countdown or ON/OFF alert before its time threshold;
     * set through setForceAlertLostConnection and cleared when a countdown, ELD or ON/OFF alert is
     * acknowledged.
     */
    private static boolean mIsForceAlertLostConnection = false;

    public HOSPaperLogModeChecker() {
        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        mHosApp = HOSApplication.getInstance();
        mLoginApp = LoginApplication.getInstance();
        mAppManager = ApplicationManager.getInstance();

        // Registers the repeat interval before the first execute can run.
        setInterval(INTERVAL);
        // Replaces the static map, so creating a new checker drops the send state kept by any
        // earlier instance.
        resetAlertMessageMap();

        // The repository receives the driver log, active session and linked OBC as returned at
        // construction time; this class never rebuilds the use case afterwards.
        mEldDisconnectedPromptCheckerAfterBluetoothFailure = new EldDisconnectedPromptCheckerAfterBluetoothFailureUseCase(this,
                new EldDisconnectedPromptCheckerRepository(VehicleApplication.getInstance(), mDriverLogManager.getDriverLog(), mLoginApp.getActiveDriverSession(), VehicleApplication.getLinkedObc()));
    }

    /**
     * Resets the map used for tracking the various alert messages.
     * Called when this class is instantiated to ensure there is no stale data in the map.
     */
    public void resetAlertMessageMap() {
        // Only these four keys exist; any other warning type gets null from get and
        // displayTruckDisconnected ignores it.
        mAlertMessageMap = new HashMap<CheckWarningType, FeedbackInformation>();
        mAlertMessageMap.put(CheckWarningType.LOST_RELAY_CONNECTION_IN_D_OR_SB, new FeedbackInformation());
        mAlertMessageMap.put(CheckWarningType.LOST_RELAY_CONNECTION_IN_ON_OR_OFF, new FeedbackInformation());
        mAlertMessageMap.put(CheckWarningType.PAPER_LOG_MODE_ALERT, new FeedbackInformation());
        mAlertMessageMap.put(CheckWarningType.LOST_ELD_CONNECTION_BLUETOOTH, new FeedbackInformation());
    }

    @Override
    public void execute() {
        // Every later step dereferences mHosApp, so without it the run does nothing.
        if (mHosApp == null) {
            return;
        }
        DTDateTime tmpDt = mHosApp.getVehicleLostConnectionTime();
        // With no recorded lost-connection time there is nothing to measure, so no alert is
        // raised.
        if (tmpDt == null) {
            return;
        }

        // A reconnected OBC ends the check for this run even if a lost-connection time is still
        // recorded.
        if (VehicleApplication.getLinkedObc().isConnected()) {
            return;
        }

        DriverSession activeDriverSession = mLoginApp.getDriverSession();
        IDriverLog activeDriverLog = mDriverLogManager.getDriverLog();
        HOSModule hosModule = Config.getInstance().getHosModule(activeDriverSession.getDriverId());
        // All three are needed below: the driver id for the HOS module and PLM start, the log for
        // duty status and entries, the module for the two time limits.
        if (StringUtils.isEmpty(activeDriverSession.getDriverId())
                || activeDriverLog == null
                || hosModule == null) {
            return;
        }

        int btRecoveryTime = hosModule.getBtRecoveryTime();
        int plmActivationTime = hosModule.getPlmActivationTime();
        int currentDutyStatus = activeDriverLog.getCurrentDutyStatus();
        // Seconds elapsed since the lost-connection time; the two module times are compared
        // against it directly, so they are used as seconds.
        long secondDifference = new DTTimeSpan(tmpDt).getTotalSeconds();
        PaperLogMode pls = activeDriverSession.getPaperLogMode();
        boolean bIsPlsOn = pls.isInPaperLogMode();
        Driver driver = mLoginApp.getDriver();
        // Computed inline here; isEldExempt below does the same check for onShowPrompt.
        boolean bEldExempt = driver != null && driver.isEldExempt();

        // Runs on every pass that gets past the guards, before the relay checks, so the Bluetooth
        // ELD prompt may switch the view to DISCONNECTED_BT_ELD, which the branches below switch
        // back to NORMAL before their own alert.
        checkIfShowEldLostConnectionPrompt();

        // Analyze whether the last engine on/off entry (type 65) before the disconnection carries event code 3 or 4
        IEngineOnOffDataLogEntry engineOnOffEntry = (IEngineOnOffDataLogEntry)activeDriverLog.getLastDriverLogEntryBeforeCertainTime(65, tmpDt);
        boolean bLastOnOffIsAutoOffDutyEvent = false;
        // With no earlier engine on/off entry the flag stays false, so a duty status of 2 takes
        // the countdown/auto-start branch.
        if(engineOnOffEntry != null) {
            int eldEventCode = engineOnOffEntry.getEldAttributes().getEventCode();
            if((eldEventCode == 3) ||
                    (eldEventCode == 4)) {
                bLastOnOffIsAutoOffDutyEvent = true;
            }
        }

        // Duty status 2 without a qualifying engine on/off entry gets the countdown then automatic
        // PLM; every other case falls to the ON/OFF branch that asks the driver instead.
        if (currentDutyStatus == 2 && !bLastOnOffIsAutoOffDutyEvent) {
            //Past the PLM activation time: alert and start paper log mode
            if (secondDifference > (btRecoveryTime + plmActivationTime)) {
                // Once paper log mode is on, no alert is sent, but execute still reaches the
                // DISCONNECTED view change at the end.
                if (bIsPlsOn == false) {
                    //Leave the Bluetooth ELD disconnected view before alerting about the truck disconnection.
                    if (mHosApp.getCurrentViewMode().equals(HOSApplication.HosViewMode.DISCONNECTED_BT_ELD)) {
                        mHosApp.onHosViewModeChanged(HOSApplication.HosViewMode.NORMAL);
                    }

                    //ELD exempt drivers must not automatically start paper log mode.
                    displayTruckDisconnected(
                            bEldExempt,
                            CheckWarningType.PAPER_LOG_MODE_ALERT,
                            android.R.bool.config_remoteInsetsControllerControlsSystemBars,
                            false,
                            "",
                            "");
                    // Exempt drivers only get the alert marked as acknowledged inside
                    // displayTruckDisconnected; paper log mode is started only for non-exempt
                    // drivers.
                    if (!bEldExempt) {
                        //And then, PLM is automatically changed to on.
                        DTDateTime recordDate = DTDateTime.now();

                        pls.startPaperLogMode(activeDriverSession.getDriverId(), recordDate);

                        //set start date about co-driver's PLM.
                        if (mLoginApp.isCoLogin()) {
                            PaperLogMode coPls = mLoginApp.getCoDriverSession().getPaperLogMode();
                            // A co-driver already in paper log mode keeps its existing start time.
                            if (!coPls.isInPaperLogMode()) {
                                coPls.startPaperLogMode(mLoginApp.getCoDriverId(), recordDate);
                            }
                        }
                    }
                }
            } else if (secondDifference > ((plmActivationTime / 2) + btRecoveryTime) || mIsForceAlertLostConnection) {

                if (bIsPlsOn == false) {
                    //Leave the Bluetooth ELD disconnected view before alerting about the truck disconnection.
                    if (mHosApp.getCurrentViewMode().equals(HOSApplication.HosViewMode.DISCONNECTED_BT_ELD)) {
                        mHosApp.onHosViewModeChanged(HOSApplication.HosViewMode.NORMAL);
                    }

                    // Minutes left are rounded up: with 300 + 600 = 900 seconds and 700 elapsed,
                    // (900 - 700) / 60 = 3.33, shown as 4.
                    String remainingTime = IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_truck_disconnected_with_countdown,
                            DTUtils.toLocal(mHosApp.getVehicleLostConnectionTime()).toUniversalString(), (int)Math.ceil((plmActivationTime + btRecoveryTime - DTDateTime.now().getDiffInSeconds(mHosApp.getVehicleLostConnectionTime())) * 1.0 / 60));
                    //Warn the driver with the minutes left until paper log mode is activated
                    displayTruckDisconnected(
                            bEldExempt,
                            CheckWarningType.LOST_RELAY_CONNECTION_IN_D_OR_SB,
                            1114115,
                            true,
                            "",
                            remainingTime);
                }
            } else if (secondDifference <= btRecoveryTime) {
                //Still within the Bluetooth recovery time, do nothing.
                return;
            }
        } else {
            //Prompt PLM once the recovery and activation time has passed or the alert is forced
            if ((secondDifference > (btRecoveryTime + plmActivationTime)) || mIsForceAlertLostConnection) {
                if (bIsPlsOn == false) {
                    //Leave the Bluetooth ELD disconnected view before alerting about the truck disconnection.
                    if (mHosApp.getCurrentViewMode().equals(HOSApplication.HosViewMode.DISCONNECTED_BT_ELD)) {
                        mHosApp.onHosViewModeChanged(HOSApplication.HosViewMode.NORMAL);
                    }

                    String buttonTitle = "";
                    String message = "";
                    int messageResId = 0;
                    // Exempt drivers get a plain disconnected message with no button; others get a
                    // titled prompt whose acknowledgement can open the PLM confirm dialog.
                    if (bEldExempt) {
                        message = IgnitionApp.getContext().getString(R.string.notification_truck_disconnected,
                                DTUtils.toLocal(mHosApp.getVehicleLostConnectionTime()).toUniversalString());
                        messageResId = android.R.bool.config_enableDefaultNotes;
                    } else {
                        //Non-exempt drivers get a paper log mode prompt asking for confirmation
                        buttonTitle = IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_truck_disconnected_title);
                        message = IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_truck_disconnected_with_confirm,
                                DTUtils.toLocal(mHosApp.getVehicleLostConnectionTime()).toUniversalString());
                        messageResId = 1114116;
                    }

                    // Passes false for exemption so even exempt drivers get a real notification
                    // here; the chosen message type decides later whether the confirm dialog is
                    // offered.
                    displayTruckDisconnected(
                            false,
                            CheckWarningType.LOST_RELAY_CONNECTION_IN_ON_OR_OFF,
                            messageResId,
                            true,
                            buttonTitle,
                            message);
                }
            } else {
                return;
            }
        }

        // Reached after an alert attempt, or when paper log mode is already on, or in the
        // duty-status-2 window between recovery and the halfway threshold.
        mHosApp.onHosViewModeChanged(HOSApplication.HosViewMode.DISCONNECTED);
    }

    /**
     * Writes the static flag, so it affects every checker instance.
     */
    public void setForceAlertLostConnection(boolean isForce) {
        mIsForceAlertLostConnection = isForce;
    }

    /**
     * Sends the alert for warningType at most once: only states NotSent or SentButNotDisplayed
     * send, and the feedback callback later moves the entry to SentSuccessfully or back to
     * SentButNotDisplayed.
     */
    private void displayTruckDisconnected(boolean isEldExempt, CheckWarningType warningType, int messageType, boolean showToTrucker, String btnText, String messageContent) {
        FeedbackInformation feedbackInfo = mAlertMessageMap.get(warningType);
        //Invalid warning type. Do nothing.
        if (feedbackInfo == null) {
            // Keys outside the four set in resetAlertMessageMap land here.
            return;
        }

        EventSendResult eventSendResult = feedbackInfo.getEventSendResult();
        //If event is not sent or was sent but not shown to user, sent the event
        if(eventSendResult.equals(EventSendResult.NotSent) || eventSendResult.equals(EventSendResult.SentButNotDisplayed)){
            // With the integration enabled the ELD prompt is also shown through HOSApplication, in
            // addition to the notification sent below.
            if (IgnitionGlobals.isMilesAheadIntegrationEnabled() && warningType == CheckWarningType.LOST_ELD_CONNECTION_BLUETOOTH) {
                mHosApp.showEldDisconnectedPrompt(messageContent);
            }
            //Set the event send result as "Sending" to prevent multiple event sends in the case where the next check interval happens before the event has been sent.
            feedbackInfo.setEventSendResult(EventSendResult.Sending);
            // The send time is cleared again if the notification is auto-dismissed or not
            // displayed.
            feedbackInfo.setEventSendTime(DTDateTime.now());
            // The feedback remembers messageType, which is how processFeedback later finds the map
            // entry to update.
            LostConnectionEventFeedback feedback = new LostConnectionEventFeedback(messageType);
            if (warningType.equals(CheckWarningType.LOST_ELD_CONNECTION_BLUETOOTH)) {
                // Only the ELD Bluetooth warning switches to this view; the relay alerts in
                // execute switch away from it before they send.
                mHosApp.onHosViewModeChanged(HOSApplication.HosViewMode.DISCONNECTED_BT_ELD);
            }
            if (isEldExempt) {
                // No notification is shown; the OK acknowledgement is fed straight in with a null
                // activity so the entry is marked SentSuccessfully at once.
                feedback.processFeedback(6,
                        "IBaseContract.NOTIFICATION_ACK_OK",
                        true,
                        null);
            } else {
                Notification notification;
                // Only the PLM auto-start alert uses the variant without button text and message
                // content.
                if (showToTrucker) {
                    notification = NotificationFactory.create(messageType, btnText, messageContent, feedback);
                } else {
                    notification = NotificationFactory.create(messageType, feedback);
                }

                mAppManager.sendNotification(notification);
            }
        }
    }

    /**
     * Called from execute on each run; the use case is expected to call back onShowPrompt when its
     * prompt should be shown.
     */
    public void checkIfShowEldLostConnectionPrompt() {
        mEldDisconnectedPromptCheckerAfterBluetoothFailure.checkIfShowEldPromptNotConnectedAfterBluetoothFailure();
    }

    private boolean isEldExempt() {
        Driver driver = mLoginApp.getDriver();
        return driver != null && driver.isEldExempt();
    }

    /**
     * PromptListener callback; it reads exemption at call time rather than using a value cached in
     * execute.
     */
    @Override
    public void onShowPrompt() {
        displayTruckDisconnected(
                isEldExempt(),
                CheckWarningType.LOST_ELD_CONNECTION_BLUETOOTH,
                1114121,
                true,
                "",
                IgnitionApp.getContext().getString(R.string.notification_eld_lost_connection));
    }

    /**
     * Receives acknowledgements for every alert sent by displayTruckDisconnected and records the
     * outcome in the static map by matching mEventType against the message types used there.
     */
    private static class LostConnectionEventFeedback implements SerializableFeedback {
        private static final long serialVersionUID = 1L;
        private final int mEventType;

        LostConnectionEventFeedback(int eventType) {
            mEventType = eventType;
        }

        @Override
        public int processFeedback(int Priority, String AckType, boolean nReplyValue, Object iActivity) {
            //Determine what to do based on the AckType
            FeedbackInformation feedbackInfoPlm = mAlertMessageMap.get(CheckWarningType.PAPER_LOG_MODE_ALERT);
            FeedbackInformation feedbackInfoBtRecovery = mAlertMessageMap.get(CheckWarningType.LOST_RELAY_CONNECTION_IN_D_OR_SB);
            FeedbackInformation feedbackInfoOnOff = mAlertMessageMap.get(CheckWarningType.LOST_RELAY_CONNECTION_IN_ON_OR_OFF);
            FeedbackInformation feedbackInfoEld = mAlertMessageMap.get(CheckWarningType.LOST_ELD_CONNECTION_BLUETOOTH);

            switch (AckType) {
                case "IBaseContract.NOTIFICATION_ACK_OK":
                case "IBaseContract.NOTIFICATION_ACK_CANCEL": {
                    //Mark that the event was shown to the driver and dismissed.
                    if (mEventType == android.R.bool.config_remoteInsetsControllerControlsSystemBars) {
                        if (feedbackInfoPlm != null) {
                            feedbackInfoPlm.setEventSendResult(EventSendResult.SentSuccessfully);
                            feedbackInfoPlm.setNotification(null);
                        }
                    } else if (mEventType == 1114115) {
                        if (feedbackInfoBtRecovery != null) {
                            feedbackInfoBtRecovery.setEventSendResult(EventSendResult.SentSuccessfully);
                            feedbackInfoBtRecovery.setNotification(null);
                        }
                        mIsForceAlertLostConnection = false;
                    } else if (mEventType == 1114121) {
                        if (feedbackInfoEld != null) {
                            feedbackInfoEld.setEventSendResult(EventSendResult.SentSuccessfully);
                            feedbackInfoEld.setNotification(null);
                        }
                        mIsForceAlertLostConnection = false;
                    } else if ((mEventType == 1114116)
                            || (mEventType == android.R.bool.config_enableDefaultNotes)) {
                        //Mark that event was sent to the device correctly
                        if (feedbackInfoOnOff != null) {
                            feedbackInfoOnOff.setEventSendResult(EventSendResult.SentSuccessfully);
                            feedbackInfoOnOff.setNotification(null);
                        }
                        // Acknowledging the ON/OFF prompt ends any forced alert, so the next run
                        // waits for the normal threshold again.
                        mIsForceAlertLostConnection = false;

                        HOSApplication hosApp = HOSApplication.getInstance();
                        if (hosApp == null) {
                            return 0;
                        }

                        // Only a positive reply to the non-exempt ON/OFF prompt opens the yes/no
                        // PLM confirm dialog; iActivity must then be a BaseActivity.
                        if (nReplyValue && mEventType != android.R.bool.config_enableDefaultNotes) {
                            if (!IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
                                ((BaseActivity) iActivity).startDialogBoxWithFeedback(
                                        IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_enter_title),
                                        IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_enter_confirm_content),
                                        IgnitionApp.getContext().getString(R.string.btn_yes),
                                        IgnitionApp.getContext().getString(R.string.btn_no),
                                        new AlertPlmInOnOrOffFeedback());
                            }
                        }
                        // Re-applies the current view mode so the HOS view refreshes after the
                        // acknowledgement.
                        hosApp.onHosViewModeChanged(hosApp.getCurrentViewMode());
                    }
                    break;
                }
                case "IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS":
                case "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY": {
                    //Update the appropriate Feedback based on the instance type received.
                    if (mEventType == android.R.bool.config_remoteInsetsControllerControlsSystemBars) {
                        if (feedbackInfoPlm != null) {
                            feedbackInfoPlm.setEventSendResult(EventSendResult.SentButNotDisplayed);
                            feedbackInfoPlm.setEventSendTime(null);
                            feedbackInfoPlm.setNotification((Notification) iActivity);
                        }
                    } else if (mEventType == 1114115) {
                        if (feedbackInfoBtRecovery != null) {
                            feedbackInfoBtRecovery.setEventSendResult(EventSendResult.SentButNotDisplayed);
                            feedbackInfoBtRecovery.setEventSendTime(null);
                            feedbackInfoBtRecovery.setNotification((Notification) iActivity);
                        }
                    } else if (mEventType == 1114121) {
                        if (feedbackInfoEld != null) {
                            feedbackInfoEld.setEventSendResult(EventSendResult.SentButNotDisplayed);
                            feedbackInfoEld.setEventSendTime(null);
                            feedbackInfoEld.setNotification((Notification) iActivity);
                        }
                    } else if ((mEventType == 1114116)
                            ||  (mEventType == android.R.bool.config_enableDefaultNotes)) {
                        if (feedbackInfoOnOff != null) {
                            feedbackInfoOnOff.setEventSendResult(EventSendResult.SentButNotDisplayed);
                            feedbackInfoOnOff.setEventSendTime(null);
                            feedbackInfoOnOff.setNotification((Notification) iActivity);
                        }
                    }
                    break;
                }
                case "IBaseContract.NOTIFICATION_ACK_COMMUNICATION": {
                    // Communication acks apply to all alerts except the PLM auto-start alert.
                    if ((mEventType == 1114116)
                            || (mEventType == 1114115)
                            || (mEventType == android.R.bool.config_enableDefaultNotes)
                            || (mEventType == 1114121)) {
                        BaseNotificationFeedbackCommunicationData obj = (BaseNotificationFeedbackCommunicationData) iActivity;
                        if (obj.getCommunicationType() == BaseNotificationFeedbackCommunicationData.CommunicationType.COMMUNICATION_BT_STATE) {
                            // A Bluetooth state update that no longer reports a lost connection
                            // closes the notification dialog; a still-lost state leaves it open.
                            if (!((BTStateCommunicationData) obj).isLostConnection()) {
                                obj.getNotificationActivity().removeNotificationDialog();
                            }
                        }
                    }
                    break;
                }
            }
            return 0;
        }
    }


    /**
     * Handles the yes/no answer to entering paper log mode; yes starts it, no falls back to a
     * two-button disconnected dialog.
     */
    public static class AlertPlmInOnOrOffFeedback implements SerializableFeedback {
        private static final long serialVersionUID = -3027346986006804460L;
        /**
         * When true, the HOS window is finished after the driver starts paper log mode or declines
         * the follow-up dialog.
         */
        private boolean mIsExternalHosWorkflow = false;

        public AlertPlmInOnOrOffFeedback() {
            this(false);
        }

        public AlertPlmInOnOrOffFeedback(boolean isExternalHosWorkflow) {
            mIsExternalHosWorkflow = isExternalHosWorkflow;
        }

        @Override
        public int processFeedback(int nPriority, String Reserved, boolean nReplyValue, Object iActivity) {
            // Other acknowledgement types are ignored and the dialog stays registered.
            if (Reserved.equals("IBaseContract.NOTIFICATION_ACK_OK") || Reserved.equals("IBaseContract.NOTIFICATION_ACK_CANCEL")) {
                BaseActivity activity = (BaseActivity) iActivity;
                activity.removeDialog(IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
                if (nReplyValue) {
                    LoginApplication loginApp = LoginApplication.getInstance();
                    PaperLogMode pls = loginApp.getDriverSession().getPaperLogMode();
                    DTDateTime recordDateTime = DTDateTime.now();
                    // Starting is skipped if the driver is already in paper log mode, and then the
                    // external window is not finished either.
                    if (!pls.isInPaperLogMode()) {
                        pls.startPaperLogMode(loginApp.getDriverId(), recordDateTime);
                        // closes the HOS window in the external HOS workflow
                        if (mIsExternalHosWorkflow) {
                            activity.finishDisplay(Activity.RESULT_OK);
                        }
                    }
                    // set start date about co-driver's PLM.
                    if (loginApp.isCoLogin()) {
                        PaperLogMode coPls = loginApp.getCoDriverSession().getPaperLogMode();
                        if (!coPls.isInPaperLogMode()) {
                            coPls.startPaperLogMode(loginApp.getCoDriverId(), recordDateTime);
                        }
                    }
                } else {
                    // The follow-up dialog offers start or dismiss again; its feedback can reopen
                    // this confirm dialog, so the two dialogs loop until the driver confirms or
                    // dismisses.
                    String title = IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_truck_disconnected_title);
                    CommonDialog.DialogType type = CommonDialog.DialogType.DIALOG_TYPE_ALERT_TWO_BUTTON;
                    String btnOk = IgnitionApp.getContext().getString(R.string.btn_start_paper_log_mode);
                    String btnCancel = IgnitionApp.getContext().getString(R.string.btn_dismiss);
                    activity.startFragmentDialogBoxWithFeedback(type,
                            title,
                            IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_truck_disconnected_with_confirm,
                                    DTUtils.toLocal(HOSApplication.getInstance().getVehicleLostConnectionTime()).toUniversalString()),
                            "",
                            "",
                            btnOk,
                            btnCancel,
                            new AlertTruckDisconnectInOnOrOffFeedback(mIsExternalHosWorkflow));
                }
            }
            return 0;
        }
    }


    /**
     * Handles the start/dismiss dialog shown after the driver declines the PLM confirm dialog;
     * starting reopens the confirm dialog, and every handled outcome marks the view
     * DISCONNECTED_CONFIRMED.
     */
    private static class AlertTruckDisconnectInOnOrOffFeedback implements SerializableFeedback {
        private static final long serialVersionUID = -144122650750821640L;
        private boolean mIsExternalHosWorkflow = false;

        public AlertTruckDisconnectInOnOrOffFeedback() {
            this(false);
        }

        public AlertTruckDisconnectInOnOrOffFeedback(boolean isExternalHosWorkflow) {
            mIsExternalHosWorkflow = isExternalHosWorkflow;
        }

        @Override
        public int processFeedback(int nPriority, String Reserved, boolean nReplyValue, Object iActivity)
        {
            // A communication ack that still reports a lost connection, or is not a Bluetooth
            // state update, continues into the same handling as OK and Cancel.
            if (Reserved.equals("IBaseContract.NOTIFICATION_ACK_OK")
                    || Reserved.equals("IBaseContract.NOTIFICATION_ACK_CANCEL")
                    || Reserved.equals("IBaseContract.NOTIFICATION_ACK_COMMUNICATION")) {
                if (Reserved.equals("IBaseContract.NOTIFICATION_ACK_COMMUNICATION")) {
                    BaseNotificationFeedbackCommunicationData obj = (BaseNotificationFeedbackCommunicationData) iActivity;
                    if (obj.getCommunicationType() == BaseNotificationFeedbackCommunicationData.CommunicationType.COMMUNICATION_BT_STATE) {
                        if (!((BTStateCommunicationData) obj).isLostConnection()) {
                            // The connection came back, so the dialog is closed and the view is
                            // left unchanged.
                            obj.getNotificationActivity().removeNotificationDialog();
                            return 0;
                        }
                    }
                }

                HOSApplication hosApp = HOSApplication.getInstance();
                if (hosApp == null) {
                    return 0;
                }

                // Start reopens the yes/no confirm dialog, keeping the external workflow flag so
                // that dialog can finish the window.
                if (nReplyValue) {
                    ((BaseActivity) iActivity).startDialogBoxWithFeedback(
                            IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_enter_title),
                            IgnitionApp.getContext().getString(R.string.notification_paper_log_mode_enter_confirm_content),
                            IgnitionApp.getContext().getString(R.string.btn_yes),
                            IgnitionApp.getContext().getString(R.string.btn_no),
                            new AlertPlmInOnOrOffFeedback(mIsExternalHosWorkflow));
                } else if (mIsExternalHosWorkflow) {
                    // closes the HOS window in the external HOS workflow
                    if (!nReplyValue) {
                        ((BaseActivity) iActivity).finishDisplay(Activity.RESULT_OK);
                    }
                }

                // Reached for every handled outcome except a restored Bluetooth connection,
                // including when the driver dismisses.
                hosApp.onHosViewModeChanged(HOSApplication.HosViewMode.DISCONNECTED_CONFIRMED);
            }
            return 0;
        }
    }
}
