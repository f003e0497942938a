/*
 * Runs one hours-of-service step for an outside caller and reports back through this activity's
 * result code. onCreate resolves its services, then handleAction reads the launching intent's
 * action string. Depending on the action, it starts a child screen for a result, runs an action at
 * once, or finishes straight away with a result. onActivityResult turns each child's result code
 * into this activity's own result, does follow-up work for a few codes (yard move start and stop,
 * log recalculation, speed threshold), and then finishes. The KEY_DRIVER_ID extra picks the active
 * driver session before any branch runs, and that session decides whether most branches work on
 * the primary or the co-driver log.
 */
package com.dorderix.hos.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.ui.carrier.DriverCarrierChangeActivity;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.OperatingZoneChangeRecord;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.view.CertifyPreviousDayLogsActivity;
import com.pelrarel.ignition.application.hos.view.HOSActivity;
import com.pelrarel.ignition.application.hos.view.HOSAutoDSEnterLocationActivity;
import com.pelrarel.ignition.application.hos.view.WorkExtensionActivity;
import com.pelrarel.ignition.application.hos.worker.HOSPaperLogModeChecker;
import com.pelrarel.ignition.application.hos.worker.HostDriverLogEditAction;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.PowerCyclePCConfirmActivity;
import com.pelrarel.ignition.application.view.PowerCycleYMConfirmActivity;
import com.pelrarel.ignition.application.view.RuleSetDetailConfirmationActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DriverSession;

/**
 * Has no screen of its own. finishDisplay, finishDisplayWithData, getContext, getActivity,
 * getCallingPackageName and startDialogBoxWithFeedback are not declared here, so they come from
 * BaseActivity or its ancestors.
 */
public class HosWorkflowActivity extends BaseActivity
{

    private static final String LOG_TAG = HosWorkflowActivity.class.getSimpleName();

    /**
     * Differs from Activity.RESULT_OK (-1) and Activity.RESULT_CANCELED (0), so a caller can tell
     * an internal failure apart from both standard outcomes.
     */
    private static final int RESULT_INTERNAL_ERROR = 2;

    private IHosUi mHosUi;
    private IDriverLogManager mDriverLogManager;
    private LoginApplication  mLoginApplication;
    private HOSApplication mHosApplication;
    /**
     * Becomes true only when a primary log edit returns OK with co-driver reassignment entries and
     * the co-driver editor is opened. From then on, a cancelled REQUEST_CODE_HOS_LOG_EDIT result
     * no longer overwrites the OK.
     */
    private boolean mCoDriverLogEditOpened;

    /**
     * REQUEST CODES for the screens started from this activity. They start at 10.
     */

    private static final int REQUEST_CODE_HOS_LOG_VIEW = 10;
    /**
     * onActivityResult switches on these values next to the literal codes 2053, 2054, 32770 and
     * 32776. Every code must stay unique, or two children's results would fall into the same case.
     */
    private static final int REQUEST_CODE_HOS_LOG_EDIT = 11;
    private static final int REQUEST_CODE_HOS_CERTIFY = 12;
    private static final int REQUEST_CODE_HOS_UVA_REVIEW = 13;
    private static final int REQUEST_CODE_HOS_WORK_TIME_EXTENSION = 14;
    private static final int REQUEST_CODE_ENTER_MANUAL_LOCATION = 15;
    private static final int REQUEST_CODE_AUTO_DUTY_STATUS_CHANGE_PROMPT = 16;
    private static final int REQUEST_CODE_CONFIRM_PERSONAL_CONVEYANCE = 17;
    private static final int REQUEST_CODE_CODRIVER_DUTY_STATUS_CHANGE = 18;
    private static final int REQUEST_CODE_CONFIRM_YARD_MOVE = 19;
    private static final int REQUEST_CODE_HOS_YARD_MOVE_TERMINATION_BLUETOOTH_PROMPT = 20;
    private static final int REQUEST_CODE_OZ_CHANGE = 21;
    private static final int REQUEST_CODE_CHANGE_DRIVER_CARRIER = 22;

    /**
     * Matched by the String switch in handleAction, which compares with equals, so a caller's
     * action must match these exactly. The other actions in that switch are written as literals.
     */
    private static final String ACTION_HOS_LOG_VIEW = "com.dorderix.hos.ui.action.HOS_LOG_VIEW";
    private static final String ACTION_HOS_LOG_EDIT = "com.dorderix.hos.ui.action.HOS_LOG_EDIT";
    private static final String ACTION_CHANGE_DRIVER_CARRIER = "com.dorderix.hos.ui.action.CHANGE_CARRIER";
    private static final String ACTION_HOST_CARRIER_REVIEW = "com.dorderix.hos.ui.action.HOST_CARRIER_REVIEW";
    private static final String ACTION_HOS_CERTIFY = "com.dorderix.hos.ui.action.HOS_CERTIFY";
    private static final String ACTION_HOS_UVA_REVIEW = "com.dorderix.hos.ui.action.HOS_UVA_REVIEW";
    private static final String ACTION_HOS_CONFIRM_YARD_MOVE = "com.dorderix.hos.ui.action.HOS_CONFIRM_YARD_MOVE";
    private static final String ACTION_HOS_CONFIRM_PERSONAL_CONVEYANCE = "com.dorderix.hos.ui.action.HOS_CONFIRM_PERSONAL_CONVEYANCE";

    /**
     * KEY_DRIVER_ID, KEY_OLDEST_DATE, KEY_NOTIFICATION_ID and KEY_MESSAGE are read from the
     * launching intent. KEY_NO_CARRIER_EDITS_EXIST is only written, into the result data of the
     * carrier review branch.
     */
    private static final String KEY_NOTIFICATION_ID = "KEY_NOTIFICATION_ID";
    private static final String KEY_DRIVER_ID = "KEY_DRIVER_ID";
    private static final String KEY_OLDEST_DATE = "KEY_OLDEST_DATE";
    private static final String KEY_NO_CARRIER_EDITS_EXIST = "KEY_NO_CARRIER_EDITS_EXIST";
    private static final String KEY_MESSAGE = "KEY_MESSAGE";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Activity requires super.onCreate to be called, and it must come before any other
        // lifecycle work.
        super.onCreate(savedInstanceState);

        // Every branch of handleAction and onActivityResult uses these fields, so they have to be
        // filled before handleAction runs.
        IPortableIoC container = Container.getInstance();
        mHosUi = container.resolve(IHosUi.class);
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mLoginApplication = LoginApplication.getInstance();
        mHosApplication = HOSApplication.getInstance();

        // Actions are handled only here, once per creation of this activity, using the intent that
        // started it.
        handleAction(this.getIntent());
    }

    /**
     * Chooses the step from the intent action. Most branches either start a child with a request
     * code that onActivityResult knows, or set a result and finish. Some branches (for example the
     * yard move prompts, the dialog box, the deferral prompts and the default branch) neither
     * start a child for a result nor finish here.
     */
    private void handleAction(Intent intent)
    {
        // Without an action the switch below has nothing to match, so the caller gets
        // RESULT_INTERNAL_ERROR straight away.
        if (intent == null || intent.getAction() == null)
        {
            setResult(RESULT_INTERNAL_ERROR);
            this.finishDisplay();
            return;
        }

        String activeDriverId = intent.getStringExtra(KEY_DRIVER_ID);
        // If the ID from the extra finds a session, that session becomes the active one. When the
        // lookup returns null, the session that is already active is used unchanged.
        DriverSession activeSession = mLoginApplication.getDriverSessionById(activeDriverId);
        if (activeSession != null)
        {
            mLoginApplication.setActiveDriverSession(activeSession);
        }
        else
        {
            activeSession = mLoginApplication.getActiveDriverSession();
        }

        // Defaults to true, so when there is no session or no driver, the branches below act for
        // the primary driver.
        boolean isPrimaryDriver = true;
        if (activeSession != null && activeSession.getDriver() != null)
        {
            isPrimaryDriver = activeSession.getDriver().isPrimaryDriver();
        }

        switch (intent.getAction())
        {
            case ACTION_HOS_LOG_VIEW:
                mHosUi.showHosLogView(this, HosWorkflowActivity.REQUEST_CODE_HOS_LOG_VIEW, IHosUi.SCREEN_MODE_NORMAL, null);
                break;

            case ACTION_HOS_LOG_EDIT:
                // -1 marks a missing extra. For example, without KEY_OLDEST_DATE the value is -1,
                // oldestDateTime stays null, and the editor gets no lower date bound. Any value
                // from 0 up is wrapped in a DTDateTime.
                long oldestDate = getIntent().getLongExtra(KEY_OLDEST_DATE, -1);
                DTDateTime oldestDateTime = oldestDate > -1 ? new DTDateTime(oldestDate) : null;
                mHosUi.showHosLogEditor(this, HosWorkflowActivity.REQUEST_CODE_HOS_LOG_EDIT, isPrimaryDriver, oldestDateTime);
                break;

            case ACTION_HOST_CARRIER_REVIEW:
                // Three outcomes: no log gives an internal error; an edited log is handed to
                // HostDriverLogEditAction; an unedited log returns OK with
                // KEY_NO_CARRIER_EDITS_EXIST set.
                IDriverLog driverLog = mDriverLogManager.getDriverLog(isPrimaryDriver);
                if (driverLog == null)
                {
                    setResult(RESULT_INTERNAL_ERROR);
                    this.finishDisplay();
                }
                else if (driverLog.getLogEditedInfo().isEdited())
                {
                    boolean isResettable = VehicleApplication.getInstance().isInState(8192);
                    // In this branch the activity neither sets a result nor finishes. What follows
                    // depends on handleIsEdited, which receives this activity.
                    HostDriverLogEditAction.handleIsEdited(isPrimaryDriver, isResettable, VehicleApplication.getLinkedObc().isEldVehicle(), this);
                }
                else
                {
                    Intent data = new Intent();
                    data.putExtra(KEY_NO_CARRIER_EDITS_EXIST, true);
                    // The calling package name is sent back under a literal key, so the caller can
                    // see which package it was talking to.
                    data.putExtra("CALLING_PACKAGE_NAME", this.getCallingPackageName());
                    this.finishDisplayWithData(Activity.RESULT_OK, data);
                }
                break;

            case ACTION_CHANGE_DRIVER_CARRIER:
                // Check if Carrier change is allowed
                if (!Config.getInstance().getHosModule(activeDriverId).isCarrierChangeEnabled())
                {
                    Logger.get().e(LOG_TAG, "Carrier change not allowed for driver ID: " + activeDriverId);
                    setResult(RESULT_INTERNAL_ERROR);
                    this.finishDisplay();
                }
                // Check if Driver ID is valid
                else if (StringUtils.isEmpty(activeDriverId))
                {
                    Logger.get().e(LOG_TAG, "Driver ID is null or empty for ACTION_CHANGE_DRIVER_CARRIER");
                    setResult(RESULT_INTERNAL_ERROR);
                    this.finishDisplay();
                }
                // Check if Driver Session is valid
                else if (activeSession == null)
                {
                    Logger.get().e(LOG_TAG, "Driver session is null for ACTION_CHANGE_DRIVER_CARRIER");
                    setResult(RESULT_INTERNAL_ERROR);
                    this.finishDisplay();
                }
                else
                {
                    Intent changeDriverCarrierIntent = new Intent(this, DriverCarrierChangeActivity.class);
                    changeDriverCarrierIntent.putExtra(KEY_DRIVER_ID, activeDriverId);
                    // This passes the isPrimaryDriver value computed above. The three checks above
                    // have already ensured that carrier change is enabled, the ID is non-empty and
                    // the session exists.
                    changeDriverCarrierIntent.putExtra("DriverCarrierChangeActivity.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
                    // In onActivityResult, any result for this request code other than OK,
                    // including RESULT_INTERNAL_ERROR, is reported as RESULT_CANCELED.
                    startActivityForResult(changeDriverCarrierIntent, REQUEST_CODE_CHANGE_DRIVER_CARRIER);
                }
                break;

            case ACTION_HOS_UVA_REVIEW:
                // With no pending review, the activity finishes with RESULT_OK and shows nothing,
                // so the caller sees the step as done.
                if (isStaleUvaReviewWorkflow())
                {
                    this.finishDisplay(Activity.RESULT_OK);
                }
                else
                {
                    mHosUi.showUvaReview(this, HosWorkflowActivity.REQUEST_CODE_HOS_UVA_REVIEW, isPrimaryDriver);
                }
                break;

            case ACTION_HOS_CERTIFY:
                Intent certifyLogsIntent = new Intent(this, CertifyPreviousDayLogsActivity.class);
                // The primary-driver flag goes under a literal key, and the certify result comes
                // back under REQUEST_CODE_HOS_CERTIFY.
                certifyLogsIntent.putExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
                startActivityForResult(certifyLogsIntent, REQUEST_CODE_HOS_CERTIFY);
                break;

            case "com.dorderix.hos.ui.action.HOS_SHOW_AUTOMATIC_DUTY_STATUS_CHANGE_PROMPT":
                mHosUi.showDriverPromptForDutyStatus(this, REQUEST_CODE_AUTO_DUTY_STATUS_CHANGE_PROMPT);
                break;

            case "com.dorderix.hos.ui.action.HOS_SHOW_PROMPT_START_YARD_MOVE":
                // No request code is passed here. onActivityResult has cases 2053 and 2054 that
                // clear GeoFenceHandler's start and stop prompt flags and start or stop a yard
                // move.
                mHosUi.showYardMoveStartPrompt(this);
                break;
            case "com.dorderix.hos.ui.action.HOS_SHOW_PROMPT_STOP_YARD_MOVE":
                mHosUi.showYardMoveStopPrompt(this);
                break;
            case ACTION_HOS_CONFIRM_YARD_MOVE:
                final String yardMoveStopMessage = intent.getStringExtra(KEY_MESSAGE);

                // isAlert is true only when the message equals the power-down string. A null
                // message makes equals return false, so the null check below is reached safely.
                final String terminateYmMsg27 = getString(com.pelrarel.xrsmainlibs.R.string.hos_yard_move_power_down_detected);
                final boolean isAlert = terminateYmMsg27.equals(yardMoveStopMessage);

                if (yardMoveStopMessage == null)
                {
                    Logger.get()
                            .i(LOG_TAG, "Opened with action " + ACTION_HOS_CONFIRM_YARD_MOVE + " but no message was specified");
                    setResult(Activity.RESULT_CANCELED);
                    this.finishDisplay();
                    // This break leaves the whole switch, so no confirm screen is started when the
                    // message is missing.
                    break;
                }

                Intent yardMoveConfirmedIntent = PowerCycleYMConfirmActivity.getIntent(this, yardMoveStopMessage);
                if (isAlert)
                {
                    yardMoveConfirmedIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
                }
                // isEndYardMove is always written, even when it is false. For example, a message
                // that does not match the power-down string gives isAlert false, no isAlert extra,
                // and isEndYardMove false.
                yardMoveConfirmedIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isEndYardMove", isAlert);

                // On RESULT_OK for this code, onActivityResult also calls
                // applyDefaultYmToDriveSpeedThreshold before finishing.
                startActivityForResult(yardMoveConfirmedIntent, REQUEST_CODE_CONFIRM_YARD_MOVE);
                break;

            case ACTION_HOS_CONFIRM_PERSONAL_CONVEYANCE:
                final String personalConveyanceMessage = intent.getStringExtra(KEY_MESSAGE);

                // The same null-message rule as the yard move confirmation: the activity cancels
                // and starts no confirm screen.
                if (personalConveyanceMessage == null)
                {
                    Logger.get().i(LOG_TAG, "Opened with action " + ACTION_HOS_CONFIRM_PERSONAL_CONVEYANCE + " but no message was specified");
                    setResult(Activity.RESULT_CANCELED);
                    this.finishDisplay();
                    break;
                }

                Intent conveyanceConfirmedIntent = PowerCyclePCConfirmActivity.getIntent(this, personalConveyanceMessage);
                startActivityForResult(conveyanceConfirmedIntent, REQUEST_CODE_CONFIRM_PERSONAL_CONVEYANCE);

                break;

            case "com.dorderix.hos.ui.action.HOS_WORK_TIME_EXTENSION":
                startActivityForResult(new Intent(this, WorkExtensionActivity.class), REQUEST_CODE_HOS_WORK_TIME_EXTENSION);
                break;

            case "com.dorderix.hos.ui.action.HOS_CO_DRIVER_IN_PASSENGER_SEAT_NEAR_MAXIMUM":
                // This replaces the active session chosen from KEY_DRIVER_ID with the session
                // returned by getDriverSession(false). HOSActivity then opens with the
                // hos_driver_select value 20.
                DriverSession driverSession = mLoginApplication.getDriverSession(false);

                mLoginApplication.setActiveDriverSession(driverSession);

                Intent driverSelectIntent = new Intent(this, HOSActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("hos_driver_select", 20);
                driverSelectIntent.putExtras(bundle);

                startActivityForResult(driverSelectIntent, REQUEST_CODE_CODRIVER_DUTY_STATUS_CHANGE);

                break;

            case "com.dorderix.hos.ui.action.HOS_FORCE_LOG_OUT_DRIVER":
                showForceLogoutView(true);
                break;
            case "com.dorderix.hos.ui.action.HOS_FORCE_LOG_OUT_CO_DRIVER":
                showForceLogoutView(false);
                break;

            case "com.dorderix.hos.ui.action.HOS_ENTER_MANUAL_LOCATION":
                String notificationId = intent.getStringExtra(KEY_NOTIFICATION_ID);
                // When no bundle comes back for the notification ID, the activity cancels instead
                // of opening the location screen with no parameters.
                Bundle parameters = mHosApplication.removeExternalActionArgument(notificationId);

                if (parameters == null)
                {
                    setResult(Activity.RESULT_CANCELED);
                    this.finishDisplay();
                }
                else
                {
                    Intent enterManualLocationIntent = new Intent(this, HOSAutoDSEnterLocationActivity.class);
                    enterManualLocationIntent.putExtras(parameters);
                    startActivityForResult(enterManualLocationIntent, REQUEST_CODE_ENTER_MANUAL_LOCATION);
                }

                break;

            case "com.dorderix.hos.ui.action.ACTION_HOS_SELECT_OPERATING_ZONE_CO_DRIVER":
                // peek leaves the record at the head of the deque, and nothing here removes it.
                // When the deque is empty, nothing is started and the activity neither sets a
                // result nor finishes.
                OperatingZoneChangeRecord codeQueueItem = mHosApplication.getCoDriverOperatingZoneDeque().peek();

                if (codeQueueItem != null)
                {
                    showOperatingZoneSelectionPrompt(codeQueueItem, false);
                }

                break;
            case "com.dorderix.hos.ui.action.ACTION_HOS_SELECT_OPERATING_ZONE_DRIVER":
                OperatingZoneChangeRecord ozChangeRecord = mHosApplication.getPrimaryDriverOperatingZoneDeque().peek();

                if (ozChangeRecord != null)
                {
                    showOperatingZoneSelectionPrompt(ozChangeRecord, true);
                }

                break;
            case "com.dorderix.hos.ui.action.ACTION_HOS_ALLOW_SUGGESTED_NETWORKS":
                mHosUi.showAllowWiFiSuggestedNetworksWarning(this, 2052);
                break;

            case "com.dorderix.hos.ui.action.HOS_ACTION_HOS_YARD_MOVE_TERMINATION_PROMPT":
                // The prompt flag is cleared and the yard move is stopped before the message is
                // checked, so both happen even when no message was given.
                mHosApplication.setEndYardMovePromptShowing(false);
                YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                this.finishDisplay();

                // Warn if a message isn't specified.
                if (intent.getStringExtra(KEY_MESSAGE) == null)
                {
                    Logger.get()
                            .i(LOG_TAG,
                                    "Opened with action com.dorderix.hos.ui.action.HOS_ACTION_HOS_YARD_MOVE_TERMINATION_PROMPT but no message was specified");
                    setResult(Activity.RESULT_CANCELED);
                    this.finishDisplay();
                    return; // Exit method.
                }
                break;

            case "com.dorderix.hos.ui.action.HOS_ACTION_HOS_YARD_MOVE_TERMINATION_BLUETOOTH_PROMPT":
                // A confirm screen is used here. On RESULT_OK, onActivityResult keeps the yard
                // move going and applies the default speed threshold. Any other result stops the
                // yard move.
                final  String confirmMessage = getContext().getString(R.string.hos_yard_move_bluetooth_lost_stay_on_ym);
                Intent confirmIntent = new Intent(getContext(), ConfirmActivity.class);
                confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", getString(R.string.hos_yard_move_name));
                confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", confirmMessage);

                startActivityForResult(confirmIntent, REQUEST_CODE_HOS_YARD_MOVE_TERMINATION_BLUETOOTH_PROMPT);
                break;

            case "com.dorderix.hos.ui.action.HOS_LOST_RELAY_CONNECTION_WITH_ON_OFF":
                // The dialog reports through the AlertPlmInOnOrOffFeedback object, not through
                // onActivityResult. This branch neither sets a result nor finishes.
                startDialogBoxWithFeedback(
                        IgnitionApp.getContext().getString(com.pelrarel.xrsmainlibs.R.string.notification_paper_log_mode_enter_title),
                        IgnitionApp.getContext().getString(com.pelrarel.xrsmainlibs.R.string.notification_paper_log_mode_enter_confirm_content),
                        IgnitionApp.getContext().getString(com.pelrarel.xrsmainlibs.R.string.btn_yes),
                        IgnitionApp.getContext().getString(com.pelrarel.xrsmainlibs.R.string.btn_no),
                        new HOSPaperLogModeChecker.AlertPlmInOnOrOffFeedback(true)
                );
                break;

            case "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY1_TIME_UPDATE":
                showDeferralDay1UpdateTimePrompt();
                break;
            case "com.dorderix.hos.ui.action.ACTION_HOS_DEFERRAL_DAY2_TIME_CONFIRMATION":
            case "com.dorderix.hos.ui.action.ACTION_DEFERRAL_AFTER_DEFERRAL_DAY_2":
                // Both actions lead to the same day-2 confirmation. activeSession is passed on
                // unchecked.
                showDeferralDay2ConfirmTimePrompt(activeSession);
                break;
            // An unknown action sets no result and does not finish the activity.
            default:
                break;
        }
    }

    private void showForceLogoutView(boolean isDriver)
    {
        mHosUi.showForceLogoutView(this, 0, 1, isDriver);
    }

    /**
     * Passes the record together with its timestamp as getTime() and does not remove the record
     * from its deque. The result comes back under REQUEST_CODE_OZ_CHANGE, where anything other
     * than OK is reported as RESULT_INTERNAL_ERROR.
     */
    private void showOperatingZoneSelectionPrompt(OperatingZoneChangeRecord peek, boolean primaryDriver)
    {
        Intent selectZoneIntent = RuleSetDetailConfirmationActivity.getOperatingZoneChangeActivityIntent(getContext(), peek,
                peek.getTimestamp().getTime(), false, primaryDriver, false);
        startActivityForResult(selectZoneIntent, REQUEST_CODE_OZ_CHANGE);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
            case 2053: // yard move start prompt
                // The start prompt flag is cleared for every result, not only OK, so a later start
                // prompt is not blocked by this one.
                GeoFenceHandler.getInstance().setYardMoveStartPromptShowing(false);

                if (resultCode == Activity.RESULT_OK)
                {
                    IDriverLog log = mDriverLogManager.getDriverLog();
                    // The duty status event is written first, with the current time and the fixed
                    // arguments 3, "" and -1. Only after that does the yard move start, with the
                    // validated AVL.
                    HOSProcessor.getInstance()
                            .getDutyStatusHandler()
                            .changeDutyStatusEvent(log, 3, DTDateTime.now(), "", -1, true);

                    YardMoveHandler.getInstance().startYardMove(log, IgnitionGlobals.getValidatedAvl(), null);
                }
                break;

            case 2054: // yard move stop prompt
                // The stop prompt flag is likewise cleared for every result. The yard move is
                // stopped only on OK.
                GeoFenceHandler.getInstance().setYardMoveStopPromptShowing(false);

                if (resultCode == Activity.RESULT_OK)
                {
                    YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                }
                break;

            case REQUEST_CODE_HOS_WORK_TIME_EXTENSION:
            case REQUEST_CODE_HOS_CERTIFY:
            case REQUEST_CODE_HOS_LOG_VIEW:
            case REQUEST_CODE_HOS_UVA_REVIEW:
            case REQUEST_CODE_ENTER_MANUAL_LOCATION:
            case REQUEST_CODE_AUTO_DUTY_STATUS_CHANGE_PROMPT:
            case REQUEST_CODE_CONFIRM_PERSONAL_CONVEYANCE:
            case REQUEST_CODE_CODRIVER_DUTY_STATUS_CHANGE:
            case REQUEST_CODE_CONFIRM_YARD_MOVE:
            case 32770:
            case 32776:
                // These codes share one mapping: OK stays OK, CANCELED stays CANCELED, and every
                // other code becomes RESULT_INTERNAL_ERROR. For example, a child returning 1 or 2
                // gives 2.
                if (resultCode == RESULT_OK)
                {
                    setResult(Activity.RESULT_OK);
                    if (requestCode == REQUEST_CODE_CONFIRM_YARD_MOVE)
                    {
                        HOSApplication.getInstance().applyDefaultYmToDriveSpeedThreshold();
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    setResult(Activity.RESULT_CANCELED);
                }
                else // RESULT_INTERNAL_ERROR
                {
                    setResult(RESULT_INTERNAL_ERROR);
                }
                break;

            case REQUEST_CODE_CHANGE_DRIVER_CARRIER:
                // Any result other than OK, including RESULT_INTERNAL_ERROR, is reported as
                // RESULT_CANCELED.
                if (resultCode == RESULT_OK)
                {
                    setResult(Activity.RESULT_OK);
                }
                else // RESULT_CANCELED
                {
                    setResult(Activity.RESULT_CANCELED);
                }
                break;
            case REQUEST_CODE_OZ_CHANGE:
                // Here a cancel is not passed through: CANCELED, like every other result that is
                // not OK, becomes RESULT_INTERNAL_ERROR.
                if (resultCode == RESULT_OK)
                {
                    setResult(Activity.RESULT_OK);
                }
                else // RESULT_INTERNAL_ERROR
                {
                    setResult(RESULT_INTERNAL_ERROR);
                }
                break;

            case REQUEST_CODE_HOS_LOG_EDIT:
                if (resultCode == RESULT_OK)
                {
                    // HOS is recalculated after every successful edit pass, including a co-driver
                    // pass.
                    HOSProcessor.getInstance().recalculateHosAsap();
                    setResult(Activity.RESULT_OK);
                    if (data != null && data.getBooleanExtra("KEY_CO_DRIVER_HAS_REASSIGNMENT_ENTRIES", false))
                    {
                        // The co-driver editor reuses KEY_OLDEST_DATE from the launching intent,
                        // with the same -1 rule as handleAction. If that pass also returns OK with
                        // the reassignment flag, yet another co-driver pass opens.
                        long oldestDate = getIntent().getLongExtra(KEY_OLDEST_DATE, -1);
                        DTDateTime oldestDateTime = oldestDate > -1 ? new DTDateTime(oldestDate) : null;
                        mCoDriverLogEditOpened = true;
                        mHosUi.showHosLogEditor(this, REQUEST_CODE_HOS_LOG_EDIT, false, oldestDateTime);
                        // The activity stays open for the co-driver pass, whose result comes back here.
                        return;
                    }
                }
                else if (resultCode == Activity.RESULT_CANCELED)
                {
                    // A cancelled co-driver pass keeps the OK of the primary edit, which is saved.
                    if (!mCoDriverLogEditOpened)
                    {
                        setResult(Activity.RESULT_CANCELED);
                    }
                }
                else // RESULT_INTERNAL_ERROR
                {
                    setResult(RESULT_INTERNAL_ERROR);
                }
                break;
            case REQUEST_CODE_HOS_YARD_MOVE_TERMINATION_BLUETOOTH_PROMPT:
                // OK keeps the yard move and applies the default speed threshold. Any other result
                // stops the yard move on the current log.
                if (resultCode == Activity.RESULT_OK)
                {
                    mHosApplication.applyDefaultYmToDriveSpeedThreshold();
                }
                else
                {
                    YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                }
                break;

            default:
                // An unknown request code, such as the 0 or 2052 passed to mHosUi, ends with
                // RESULT_INTERNAL_ERROR.
                setResult(RESULT_INTERNAL_ERROR);
        }

        // Every handled result ends here, so this activity only lives for the length of one child
        // screen, or two when a log edit opens the co-driver pass. Each case above only chooses the
        // result code that is handed back to the caller before the activity closes.
        this.finishDisplay();

    }

    /**
     * A UVA review workflow is stale when the HOS processor no longer has a pending UVA review.
     *
     * @return true if the review should not be presented.
     */
    private boolean isStaleUvaReviewWorkflow()
    {
        return !HOSProcessor.getInstance().hasPendingUvaReview();
    }

    private void showDeferralDay1UpdateTimePrompt()
    {
        // Passes the context and the fixed value 3. This prompt does not go through
        // onActivityResult.
        mHosUi.showDriverPromptForDeferralAfterOffDutyTime(getContext(), 3);
    }

    private void showDeferralDay2ConfirmTimePrompt(DriverSession driverSession)
    {
        // driverSession is dereferenced before any check. Each early return below leaves the
        // activity without a result and unfinished.
        HOSRulesResults lastHOSResults = driverSession.getLastHOSResults();
        IDriverLog currentLog = mDriverLogManager.getDriverLog();
        if (currentLog == null)
        {
            return;
        }
        if(lastHOSResults == null)
        {
            return;
        }
        HOSProcessor hosProcessor = HOSProcessor.getInstance();

        HOSRulesResults hosRuleResults = hosProcessor.getHosCalcResultsForDeferralDay2(
                currentLog, driverSession);
        if (hosRuleResults == null)
        {
            return;
        }
        int defDay2MandatoryOffDutyTimeSec = hosRuleResults.getCanadianDeferralDay2MandatoryOffDutySeconds();
        // The label time is the day-2 mandatory off-duty time minus the small reset from the last
        // results. For example, 10800 and 7200 give a label of 3600 seconds, while the full 10800
        // is passed on separately.
        int timeLabelSeconds =
                hosRuleResults.getCanadianDeferralDay2MandatoryOffDutySeconds() - lastHOSResults.getHosRules().getSmallResetSeconds();

        // Uses getActivity and the fixed value 2049, which onActivityResult does not handle by
        // value.
        mHosUi.showDeferredTimeConfirmScreen(getActivity(), timeLabelSeconds, defDay2MandatoryOffDutyTimeSec,
                2049);
    }
}
