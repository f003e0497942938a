/*
 * Runs a driver's login as a workflow state machine. The constructor builds the step states, wires
 * typed transition events between them, sends the listed states other than the failed and
 * succeeded ones to the failed state on the failure event, and registers them with
 * awaiting-credentials as the initial state. Callers post an event through
 * processEventSynchronously, which blocks until a state calls awaitInput with a step or a
 * five-minute wait expires. It then falls back to the active state's step, or to a generic failed
 * result. Data for one attempt lives in a CachedValues object that reset replaces, after first
 * abandoning a half-done login owned by the old object. During calculateHosRuleResults the class
 * also listens to the HOS calculator and records big and shift resets on the driver session.
 */
package com.pelrarel.ignition.application.login.statemachine;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.RetainedTransitionEvent;
import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.TransitionEvent;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResponseData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStateMachine;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.rule.iHOSCalcEvents;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.login.statemachine.states.AlertingDriverLockedState;
import com.pelrarel.ignition.application.login.statemachine.states.AlertingHostPhoneNumberUpdateInvalidPinState;
import com.pelrarel.ignition.application.login.statemachine.states.AlertingHostPhoneNumberUpdateSuccessState;
import com.pelrarel.ignition.application.login.statemachine.states.AmgcConnectingToVehicleState;
import com.pelrarel.ignition.application.login.statemachine.states.AssociateIvgState;
import com.pelrarel.ignition.application.login.statemachine.states.AuthenticateToAmgcState;
import com.pelrarel.ignition.application.login.statemachine.states.AwaitingCredentialsState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingAlertDriverToConfigurationChangesState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingDeviceRegistrationState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingDutyStatusPromptState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingForSpecialDrivingConditionsState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingLogEditsExistForPromptState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingOilFieldState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingOnDutyTooEarlyState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingPreviousOffDutyAdjustmentAlertState;
import com.pelrarel.ignition.application.login.statemachine.states.CheckingPromptForOnDutyAtEldLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.CompletingCodriverLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.CompletingLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.ConfirmingDeviceRegistrationState;
import com.pelrarel.ignition.application.login.statemachine.states.ConfirmingPhoneNumberMismatchState;
import com.pelrarel.ignition.application.login.statemachine.states.ConnectIvgState;
import com.pelrarel.ignition.application.login.statemachine.states.CreatingELDLoginEntryState;
import com.pelrarel.ignition.application.login.statemachine.states.DetectingNewVersionState;
import com.pelrarel.ignition.application.login.statemachine.states.EvaluatingSynchronizationFailureState;
import com.pelrarel.ignition.application.login.statemachine.states.FinalizingLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.FinishConnectingAmgcState;
import com.pelrarel.ignition.application.login.statemachine.states.FinishingOfflineRestoreState;
import com.pelrarel.ignition.application.login.statemachine.states.LoginFailedState;
import com.pelrarel.ignition.application.login.statemachine.states.LoginSucceededState;
import com.pelrarel.ignition.application.login.statemachine.states.OfflineAmgcPromptForReconnectState;
import com.pelrarel.ignition.application.login.statemachine.states.OfflinePromptForDutyStatusChangeState;
import com.pelrarel.ignition.application.login.statemachine.states.OfflinePromptForPaperLogModeState;
import com.pelrarel.ignition.application.login.statemachine.states.OfflineRestoringLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.PostFinalizingLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.PreFinalizingLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.ProcessingShortHaulExemptionState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingDriverLoggedInOnOtherDeviceState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingForOfflineLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingForOperatingZoneState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingForSetupPinState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingForShortHaulState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingHostPhoneNumberUpdateNetUnavailableState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingNetUnavailableState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingSynchronizationNetUnavailableState;
import com.pelrarel.ignition.application.login.statemachine.states.PromptingToCertifyPreviousDayLogsLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.RetrievingCustomActivitiesState;
import com.pelrarel.ignition.application.login.statemachine.states.RetrievingRoutesState;
import com.pelrarel.ignition.application.login.statemachine.states.ScanningForAmgcState;
import com.pelrarel.ignition.application.login.statemachine.states.ScanningForFixedAmgcState;
import com.pelrarel.ignition.application.login.statemachine.states.ShowingLogEditsPromptState;
import com.pelrarel.ignition.application.login.statemachine.states.StartingLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.StartingOfflineLoginState;
import com.pelrarel.ignition.application.login.statemachine.states.SynchronizeDriverState;
import com.pelrarel.ignition.application.login.statemachine.states.UpdatingHostPhoneNumberState;
import com.pelrarel.ignition.application.login.statemachine.states.ValidatingCredentialsState;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.ConfirmPhoneNumberMismatchData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.DetectOilFieldData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginCredentialData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginTransitionEvent;
import com.pelrarel.ignition.application.login.view.PhoneNumberMismatchConfirmActivity;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import io.reactivex.subjects.AsyncSubject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Login workflow state machine.  This state machine has a workflow-based API.
 */
public class LoginStateMachine
    extends WorkflowStateMachine
    implements iHOSCalcEvents
{
    // State ids.
    private static final int STATE_ALERTING_HOST_PHONE_NUM_INVALID_PIN = 49;
    /**
     * Ids are unique but not contiguous, and the list is sorted by name rather than by value, so a
     * new state needs a number checked against all of these before it is handed to a constructor
     * below.
     */
    private static final int STATE_ALERTING_HOST_PHONE_NUM_UPDATE_SUCCESS = 47;
    private static final int STATE_AMGC_CONNECTING_TO_VEHICLE_STATE = 56;
    private static final int STATE_ASSOCIATE_IVG = 67;
    private static final int STATE_AUTHENTICATING_TO_AMGC = 68;
    private static final int STATE_AWAITING_CREDENTIALS = 7;
    private static final int STATE_CHECKING_DEVICE_REGISTRATION = 3;
    private static final int STATE_CHECKING_DUTY_STATUS_PROMPT = 36;
    private static final int STATE_CHECKING_FOR_DRIVER_ALERT_CONFIG_CHANGES = 28;
    private static final int STATE_CHECKING_FOR_SPECIAL_DRIVING_CONDITIONS = 29;
    private static final int STATE_CHECKING_LOG_EDITS_EXIST = 38;
    private static final int STATE_CHECKING_OIL_FIELD = 33;
    private static final int STATE_CHECKING_ON_DUTY_TOO_EARLY = 32;
    private static final int STATE_CHECKING_PREV_OFF_DUTY_ADJUST_ALERT = 37;
    private static final int STATE_COMPLETE_CODRIVER_LOGIN = 31;
    private static final int STATE_COMPLETE_LOGIN = 30;
    private static final int STATE_CONFIRM_PHONE_NUMBER_MISMATCH = 5;
    private static final int STATE_CONFIRM_REGISTER_DEVICE = 4;
    private static final int STATE_CONNECTING_TO_AMGC = 52;
    private static final int STATE_CONNECT_IVG = 66;
    private static final int STATE_DETECTING_NEW_VERSION = 25;
    private static final int STATE_DRIVER_LOCKED = 9;
    private static final int STATE_ELD_LOGIN = 71;
    private static final int STATE_EVALUATING_SYNCHRONIZATION_FAILURE = 42;
    private static final int STATE_FINALIZING_LOGIN = 24;
    private static final int STATE_FINISHING_CONNECTING_TO_AMGC = 55;
    private static final int STATE_FINISHING_OFFLINE_LOGIN_RESTORE = 65;
    private static final int STATE_LOGIN_FAILED = 2;
    private static final int STATE_LOGIN_SUCCEEDED = 6;
    private static final int STATE_NET_UNAVAILABLE = 10;
    private static final int STATE_OFFLINE_AMGC_PROMPT_RECONNECT = 61;
    private static final int STATE_OFFLINE_CONNECT_AMGC = 59;
    private static final int STATE_OFFLINE_PAPER_LOG_PROMPT = 64;
    private static final int STATE_OFFLINE_PROMPT_DUTY_STATUS = 63;
    private static final int STATE_OFFLINE_RESTORE_LOGIN = 60;
    private static final int STATE_PRE_FINALIZING_LOGIN = 73;
    private static final int STATE_PROCESS_SHORT_HAUL_EXEMPTION = 35;
    private static final int STATE_PROMPTING_CERTIFY_PREV_DAY_LOGS_LOGIN = 70;
    private static final int STATE_PROMPTING_DUTY_STATUS_CHANGE_ELD_LOGIN = 51;
    private static final int STATE_PROMPTING_FOR_LOG_EDITS = 39;
    private static final int STATE_PROMPTING_FOR_OFFLINE_LOGIN = 57;
    private static final int STATE_PROMPTING_FOR_OPERATING_ZONE = 72;
    private static final int STATE_PROMPTING_FOR_SETUP_PIN = 45;
    private static final int STATE_PROMPTING_HOST_PHONE_NUM_UPDATE_NET_UNAVAILABLE = 48;
    private static final int STATE_PROMPTING_TO_CONTINUE_PERSONAL_CONVEYANCE = 40;
    private static final int STATE_PROMPT_LOGGED_IN_ON_OTHER_DEVICE = 8;
    private static final int STATE_PROMPT_SHORT_HAUL = 34;
    private static final int STATE_REALLY_FINALIZING_LOGIN = 27;
    private static final int STATE_RETRIEVING_CUSTOM_ACTIVITIES = 26;
    private static final int STATE_RETRIEVING_ROUTES = 41;
    private static final int STATE_SCANNING_FOR_AMGC = 53;
    private static final int STATE_SCANNING_FOR_FIXED_AMGC = 69;
    private static final int STATE_STARTING_LOGIN = 54;
    private static final int STATE_STARTING_OFFLINE_LOGIN = 58;
    private static final int STATE_SYNCHRONIZATION_NET_UNAVAILABLE = 43;
    private static final int STATE_SYNCHRONIZE_DRIVER = 44;
    private static final int STATE_UPDATING_HOST_PHONE_NUMBER = 46;
    private static final int STATE_VALIDATING_CREDENTIALS = 1;

    private static final String LOG_TAG = LoginStateMachine.class.getName();

    /**
     * Maximum time to wait for a workflow response, in milliseconds.
     */
    private static final long SYNCHRONOUS_CALL_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);

    // Events
    private final RetainedTransitionEvent<LoginCredentialData> mLoginCredentialTransitionEvent;
    /**
     * These events expose getEvent and setEvent, so a payload can be stored on them and read
     * later. The predicates below read the response payload through them and write failure details
     * into the failure event before their transitions fire.
     */
    private final RetainedTransitionEvent<WorkflowResponseData> mWorkflowResponseDataTransitionEvent;
    /**
     * Several predicates fill this just before they return true, so a transition into the failed
     * state carries a message and, in some cases, the exit-application flag.
     */
    private final RetainedTransitionEvent<LoginFailureData> mLoginFailureTransitionEvent;
    private final RetainedTransitionEvent<DetectOilFieldData> mDetectOilFieldTransitionEvent;
    private final RetainedTransitionEvent<ConfirmPhoneNumberMismatchData> mConfirmPhoneNumberMismatchTransitionEvent;

    // The synchronous event currently being dispatched to the state machine.
    private volatile Object mPendingSynchronousEvent;

    // Asynchronous (real-time) result of the synchronous login process
    private volatile AsyncSubject<WorkflowStepInfo> mProcessing = AsyncSubject.create();

    /**
     * Unlike the other states, this one is kept as a field because reset,
     * abandonUnfinishedWorkflow and the initial-state callback all compare the active state
     * against this exact instance.
     */
    private final AwaitingCredentialsState mAwaitingCredentialsState = new AwaitingCredentialsState(this, STATE_AWAITING_CREDENTIALS, "Awaiting credentials");

    /*
     * Cached values usually loaded at the beginning of the login process and persisted throughout
     * the life of the statemachine.
     */
    private CachedValues mCachedValues = new CachedValues();

    /**
     * Builds the whole graph once. No state is entered here, because the initial state is supplied
     * by a callback registered at the end.
     */
    public LoginStateMachine()
    {
        // The events are created before any state so that the addTransition calls and predicate
        // closures below capture fields that already hold their final values.
        mLoginCredentialTransitionEvent = new RetainedTransitionEvent<>(LoginCredentialData.class);
        mWorkflowResponseDataTransitionEvent = new RetainedTransitionEvent<>(WorkflowResponseData.class);
        mLoginFailureTransitionEvent = new RetainedTransitionEvent<>(LoginFailureData.class);
        mDetectOilFieldTransitionEvent = new RetainedTransitionEvent<>(DetectOilFieldData.class);
        mConfirmPhoneNumberMismatchTransitionEvent = new RetainedTransitionEvent<>(ConfirmPhoneNumberMismatchData.class);

        // State machine states.
        State stateAwaitingCredentials = mAwaitingCredentialsState;
        // Each state receives this machine and its id. These locals stay reachable only through
        // the transitions and through the addState loop at the end.
        CompletingLoginState mCompletingLoginState = new CompletingLoginState(this, STATE_COMPLETE_LOGIN);
        CreatingELDLoginEntryState mCreatingELDLoginEntryState = new CreatingELDLoginEntryState(this, STATE_ELD_LOGIN);
        CompletingCodriverLoginState mCompletingCodriverLoginState = new CompletingCodriverLoginState(this, STATE_COMPLETE_CODRIVER_LOGIN);
        State stateLoginFailed = new LoginFailedState(this, STATE_LOGIN_FAILED);
        State stateLoginSucceeded = new LoginSucceededState(this, STATE_LOGIN_SUCCEEDED);
        State stateStartingLogin = new StartingLoginState(this, STATE_STARTING_LOGIN);
        ValidatingCredentialsState mValidatingCredentialsState = new ValidatingCredentialsState(this, STATE_VALIDATING_CREDENTIALS);
        ScanningForFixedAmgcState mScanningForFixedAmgcState = new ScanningForFixedAmgcState(this, STATE_SCANNING_FOR_FIXED_AMGC);
        AuthenticateToAmgcState mAuthenticateToAmgcState = new AuthenticateToAmgcState(this, STATE_AUTHENTICATING_TO_AMGC);
        ScanningForAmgcState mScanningForAmgcState = new ScanningForAmgcState(this, STATE_SCANNING_FOR_AMGC);
        CheckingDeviceRegistrationState mCheckingDeviceRegistrationState = new CheckingDeviceRegistrationState(this, STATE_CHECKING_DEVICE_REGISTRATION);
        PromptingDriverLoggedInOnOtherDeviceState mPromptDriverLoggedInOnOtherDeviceState = new PromptingDriverLoggedInOnOtherDeviceState(this, STATE_PROMPT_LOGGED_IN_ON_OTHER_DEVICE);
        PromptingNetUnavailableState mPromptingNetUnavailableState = new PromptingNetUnavailableState(this, STATE_NET_UNAVAILABLE);
        ConfirmingPhoneNumberMismatchState mConfirmingPhoneNumberMismatchState = new ConfirmingPhoneNumberMismatchState(this, STATE_CONFIRM_PHONE_NUMBER_MISMATCH);
        PromptingForSetupPinState mPromptingForSetupPinState = new PromptingForSetupPinState(this, STATE_PROMPTING_FOR_SETUP_PIN);
        UpdatingHostPhoneNumberState mUpdatingHostPhoneNumberState = new UpdatingHostPhoneNumberState(this, STATE_UPDATING_HOST_PHONE_NUMBER);
        AlertingHostPhoneNumberUpdateSuccessState mAlertingHostPhoneNumberUpdateSuccessState = new AlertingHostPhoneNumberUpdateSuccessState(this, STATE_ALERTING_HOST_PHONE_NUM_UPDATE_SUCCESS);
        PromptingHostPhoneNumberUpdateNetUnavailableState mPromptingHostPhoneNumberUpdateNetUnavailableState = new PromptingHostPhoneNumberUpdateNetUnavailableState(this, STATE_PROMPTING_HOST_PHONE_NUM_UPDATE_NET_UNAVAILABLE);
        AlertingHostPhoneNumberUpdateInvalidPinState mAlertingHostPhoneNumberUpdateInvalidPinState = new AlertingHostPhoneNumberUpdateInvalidPinState(this, STATE_ALERTING_HOST_PHONE_NUM_INVALID_PIN);
        ConfirmingDeviceRegistrationState mConfirmingDeviceRegistrationState = new ConfirmingDeviceRegistrationState(this, STATE_CONFIRM_REGISTER_DEVICE);
        AlertingDriverLockedState mAlertingDriverLockedState = new AlertingDriverLockedState(this, STATE_DRIVER_LOCKED);
        PreFinalizingLoginState mPreFinalizingLoginState = new PreFinalizingLoginState(this, STATE_PRE_FINALIZING_LOGIN);

        // The prompt to certify previous-day logs is a merge point: the ELD-login duty prompt and
        // the duty-status check both lead here, on success or on any response, and it leads on to
        // new-version detection.
        State stateSynchronizeDriver = new SynchronizeDriverState(this, STATE_SYNCHRONIZE_DRIVER);
        State statePrompt24 = new PromptingToCertifyPreviousDayLogsLoginState(this, STATE_PROMPTING_CERTIFY_PREV_DAY_LOGS_LOGIN);
        FinalizingLoginState mFinalizingLoginState = new FinalizingLoginState(this, STATE_FINALIZING_LOGIN);
        ConnectIvgState mConnectIvgState = new ConnectIvgState(this, STATE_CONNECT_IVG);
        FinishConnectingAmgcState mFinishConnectingAmgcState  = new FinishConnectingAmgcState(this, STATE_FINISHING_CONNECTING_TO_AMGC);
        AmgcConnectingToVehicleState mAmgcConnectingToVehicleState  = new AmgcConnectingToVehicleState(this, STATE_AMGC_CONNECTING_TO_VEHICLE_STATE);
        AssociateIvgState mAssociateIvgState = new AssociateIvgState(this, STATE_ASSOCIATE_IVG);
        CheckingPromptForOnDutyAtEldLoginState mCheckingPromptForOnDutyAtEldLoginState = new CheckingPromptForOnDutyAtEldLoginState(this, STATE_PROMPTING_DUTY_STATUS_CHANGE_ELD_LOGIN);
        PostFinalizingLoginState mPostFinalizingLoginState = new PostFinalizingLoginState(this, STATE_REALLY_FINALIZING_LOGIN);
        DetectingNewVersionState mDetectingNewVersionState = new DetectingNewVersionState(this, STATE_DETECTING_NEW_VERSION);
        RetrievingCustomActivitiesState mRetrievingCustomActivitiesState = new RetrievingCustomActivitiesState(this, STATE_RETRIEVING_CUSTOM_ACTIVITIES);
        EvaluatingSynchronizationFailureState mEvaluatingSynchronizationFailureState = new EvaluatingSynchronizationFailureState(this, STATE_EVALUATING_SYNCHRONIZATION_FAILURE);

        // In the two offline states that follow, the local named mPromptingOfflineLoginState holds
        // the StartingOfflineLoginState, which a positive answer to the offline-login prompt leads
        // to.
        PromptingForOfflineLoginState mPromptingForOfflineLoginState = new PromptingForOfflineLoginState(this, STATE_PROMPTING_FOR_OFFLINE_LOGIN);
        StartingOfflineLoginState mPromptingOfflineLoginState = new StartingOfflineLoginState(this, STATE_STARTING_OFFLINE_LOGIN);

        // Offline restore branch: after the reconnect and paper-log prompts it restores the login,
        // may prompt for duty status, then finishes and rejoins the online states.
        OfflineRestoringLoginState mOfflineRestoringLoginState = new OfflineRestoringLoginState(this, STATE_OFFLINE_RESTORE_LOGIN);
        OfflineAmgcPromptForReconnectState mOfflineAmgcPromptForReconnectState = new OfflineAmgcPromptForReconnectState(this, STATE_OFFLINE_AMGC_PROMPT_RECONNECT);
        OfflinePromptForDutyStatusChangeState mOfflinePromptForDutyStatusChangeState = new OfflinePromptForDutyStatusChangeState(this, STATE_OFFLINE_PROMPT_DUTY_STATUS);
        OfflinePromptForPaperLogModeState mOfflinePromptForPaperLogModeState = new OfflinePromptForPaperLogModeState(this, STATE_OFFLINE_PAPER_LOG_PROMPT);

        FinishingOfflineRestoreState mFinishingOfflineRestoreState = new FinishingOfflineRestoreState(this, STATE_FINISHING_OFFLINE_LOGIN_RESTORE);

        CheckingAlertDriverToConfigurationChangesState mCheckingAlertDriverToConfigurationChangesState = new CheckingAlertDriverToConfigurationChangesState(this, STATE_CHECKING_FOR_DRIVER_ALERT_CONFIG_CHANGES);
        CheckingOnDutyTooEarlyState mCheckingOnDutyTooEarlyState = new CheckingOnDutyTooEarlyState(this, STATE_CHECKING_ON_DUTY_TOO_EARLY);
        CheckingPreviousOffDutyAdjustmentAlertState mCheckingPreviousOffDutyAdjustmentAlertState = new CheckingPreviousOffDutyAdjustmentAlertState(this, STATE_CHECKING_PREV_OFF_DUTY_ADJUST_ALERT);
        CheckingLogEditsExistForPromptState mCheckingLogEditsExistForPromptState = new CheckingLogEditsExistForPromptState(this, STATE_CHECKING_LOG_EDITS_EXIST);
        ShowingLogEditsPromptState mShowingLogEditsPromptState = new ShowingLogEditsPromptState(this, STATE_PROMPTING_FOR_LOG_EDITS);
        RetrievingRoutesState mRetrievingRoutesState = new RetrievingRoutesState(this, STATE_RETRIEVING_ROUTES);

        PromptingForOperatingZoneState mPromptingForOperatingZoneState = new PromptingForOperatingZoneState(this, STATE_PROMPTING_FOR_OPERATING_ZONE);

        CheckingForSpecialDrivingConditionsState mCheckingForSpecialDrivingConditionsState = new CheckingForSpecialDrivingConditionsState(this, STATE_CHECKING_FOR_SPECIAL_DRIVING_CONDITIONS);

        // Oil field
        CheckingOilFieldState stateCheckingOilField = new CheckingOilFieldState(this, STATE_CHECKING_OIL_FIELD);
        PromptingForShortHaulState statePromptShortHaul = new PromptingForShortHaulState(this, STATE_PROMPT_SHORT_HAUL);
        ProcessingShortHaulExemptionState stateProcessShortHaulExemption = new ProcessingShortHaulExemptionState(this, STATE_PROCESS_SHORT_HAUL_EXEMPTION);

        CheckingDutyStatusPromptState stateCheckDutyStatusChange = new CheckingDutyStatusPromptState(this, STATE_CHECKING_DUTY_STATUS_PROMPT);
        PromptingSynchronizationNetUnavailableState mPromptingSynchronizationNetUnavailableState = new PromptingSynchronizationNetUnavailableState(this, STATE_SYNCHRONIZATION_NET_UNAVAILABLE);

        // State transitions.
        stateAwaitingCredentials.addTransition(stateStartingLogin, mLoginCredentialTransitionEvent);
        // One success event instance is shared by many source states. Transitions hang off the
        // source state, so the same event leads to different targets depending on which state is
        // active.
        TransitionEvent<LoginTransitionEvent.Success> success = new TransitionEvent<>(LoginTransitionEvent.Success.class);
        stateStartingLogin.addTransition(mValidatingCredentialsState, success);

        // From the starting state, three events choose the route to credential validation. Success
        // goes straight there, while the two AMGC events first pass through a scan and then
        // authentication.
        stateStartingLogin.addTransition(mScanningForFixedAmgcState, new TransitionEvent<LoginTransitionEvent.ScanForFixedAmgc>(LoginTransitionEvent.ScanForFixedAmgc.class));
        stateStartingLogin.addTransition(mScanningForAmgcState, new TransitionEvent<LoginTransitionEvent.AmgcScan>(LoginTransitionEvent.AmgcScan.class));

        // The scan hands back its result as a workflow response, so any response in this state
        // moves on to authentication.
        mScanningForAmgcState.addTransition(mAuthenticateToAmgcState, mWorkflowResponseDataTransitionEvent); // Workflow Response scan results
        mScanningForFixedAmgcState.addTransition(mAuthenticateToAmgcState, success);
        mAuthenticateToAmgcState.addTransition(mValidatingCredentialsState, success);

        // Validation branches on four dedicated events (registration check, logged in on another
        // device, network unavailable, driver locked), plus the shared offline-login prompt event.
        mValidatingCredentialsState.addTransition(mCheckingDeviceRegistrationState, new TransitionEvent<LoginTransitionEvent.CheckDeviceRegistration>(LoginTransitionEvent.CheckDeviceRegistration.class));
        mValidatingCredentialsState.addTransition(mPromptDriverLoggedInOnOtherDeviceState, new TransitionEvent<LoginTransitionEvent.DriverLoggedInOnOtherDevice>(LoginTransitionEvent.DriverLoggedInOnOtherDevice.class));
        TransitionEvent<LoginTransitionEvent.NetUnavailable> promptNetUnavailable = new TransitionEvent<>(LoginTransitionEvent.NetUnavailable.class);
        mValidatingCredentialsState.addTransition(mPromptingNetUnavailableState, promptNetUnavailable);
        mValidatingCredentialsState.addTransition(mAlertingDriverLockedState, new TransitionEvent<LoginTransitionEvent.DriverLocked>(LoginTransitionEvent.DriverLocked.class));

        // The offline-login prompt event is shared by validation, the net-unavailable prompt and
        // synchronization-failure evaluation, so all three land in the same prompt state.
        TransitionEvent<LoginTransitionEvent.PromptForOfflineLogin> promptForOfflineLogin = new TransitionEvent<>(LoginTransitionEvent.PromptForOfflineLogin.class);
        mValidatingCredentialsState.addTransition(mPromptingForOfflineLoginState, promptForOfflineLogin);
        mPromptingNetUnavailableState.addTransition(mPromptingForOfflineLoginState, promptForOfflineLogin);

        // The registration check can pass straight to pre-finalizing, ask to confirm registration,
        // or report a phone number mismatch through the retained mismatch event.
        mCheckingDeviceRegistrationState.addTransition(mPreFinalizingLoginState, success);
        mCheckingDeviceRegistrationState.addTransition(mConfirmingDeviceRegistrationState, new TransitionEvent<LoginTransitionEvent.ConfirmRegisterDevice>(LoginTransitionEvent.ConfirmRegisterDevice.class));
        mCheckingDeviceRegistrationState.addTransition(mPreFinalizingLoginState, success);
        mCheckingDeviceRegistrationState.addTransition(mConfirmingPhoneNumberMismatchState, mConfirmPhoneNumberMismatchTransitionEvent);
        // This predicate always accepts, so any response to the registration confirmation ends the
        // login. It first stores the cancelled-by-user message in the failure event so the failed
        // state is entered with it.
        mConfirmingDeviceRegistrationState.addTransition(stateLoginFailed, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                // Cancelled by user message. This will notify and exit xrs.
                LoginFailureData info = new LoginFailureData(IgnitionApp.getStringByResId(R.string.login_cancelled_by_user));
                // Button id 0 sets the exit flag. Button id 1, for example, still fails the login,
                // but with the flag false.
                info.setShouldExitApplication(data.getButtonPressedId() == 0);
                mLoginFailureTransitionEvent.setEvent(info);
                return true;
            }
        });

        // Button id 0 goes back to the registration check, and the next transition takes every
        // other id to failure, so each response matches exactly one of the two.
        mPromptDriverLoggedInOnOtherDeviceState.addTransition(mCheckingDeviceRegistrationState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                return data.getButtonPressedId() == 0;
            }
        });
        mPromptDriverLoggedInOnOtherDeviceState.addTransition(stateLoginFailed, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                return data.getButtonPressedId() != 0;
            }
        });

        // The mismatch screen's outcome comes from the stored result intent, not from the response
        // data, so setWorkflowResultIntent must have been called before the response is posted.
        mConfirmingPhoneNumberMismatchState.addTransition(stateLoginFailed, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                Intent resultIntent = getCachedValues().getWorkflowResultIntent();
                // getIntExtra yields 0 when the ResultCode extra is absent.
                int resultCode = resultIntent.getIntExtra("ResultCode", 0);
                // Either code ends the login, but only code 5 sets the exit flag. Any other code
                // leaves this transition untaken, and the setup-pin and pre-finalizing predicates
                // below are tested against it.
                if (resultCode == 5 || resultCode == PhoneNumberMismatchConfirmActivity.RESULT_BACK_TO_LOGIN)
                {
                    LoginFailureData info = new LoginFailureData(IgnitionApp.getStringByResId(R.string.login_cancelled_by_user));
                    // This value needs to be true to exit the application.
                    info.setShouldExitApplication(resultCode == 5);
                    mLoginFailureTransitionEvent.setEvent(info);
                    return true;
                }
                return false;
            }
        });

        // The update-local-phone-number code sends the driver to PIN setup, after the host phone
        // number from the cached registration bundle is copied into the device session as its
        // device id.
        mConfirmingPhoneNumberMismatchState.addTransition(mPromptingForSetupPinState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                Intent resultIntent = getCachedValues().getWorkflowResultIntent();
                int resultCode = resultIntent.getIntExtra("ResultCode", 0);
                if (resultCode == PhoneNumberMismatchConfirmActivity.RESULT_UPDATE_LOCAL_PHONE_NUMBER)
                {
                    // With no registration bundle cached, the device id is left unchanged, but the
                    // transition is still taken.
                    if (mCachedValues.getDeviceRegistrationInfo() != null)
                    {
                        String hostPhoneNumber = mCachedValues.getDeviceRegistrationInfo().getString("ILoginValidationContract.KEY_REGISTERED_INFO_HOST_PHONE_NUMBER");
                        DeviceSession deviceSession = DeviceSession.getInstance();
                        deviceSession.setDeviceId(hostPhoneNumber);
                    }
                    return true;
                }
                return false;
            }
        });

        // Accepts the update code as well as the validate-driver code. For the update code it
        // repeats the device-id copy, so the session holds the host number whichever of the two
        // accepting transitions is taken.
        mConfirmingPhoneNumberMismatchState.addTransition(mPreFinalizingLoginState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                Intent resultIntent = getCachedValues().getWorkflowResultIntent();
                int resultCode = resultIntent.getIntExtra("ResultCode", 0);
                if (resultCode == PhoneNumberMismatchConfirmActivity.RESULT_UPDATE_LOCAL_PHONE_NUMBER || resultCode == PhoneNumberMismatchConfirmActivity.RESULT_VALIDATE_DRIVER)
                {
                    if (resultCode == PhoneNumberMismatchConfirmActivity.RESULT_UPDATE_LOCAL_PHONE_NUMBER && mCachedValues.getDeviceRegistrationInfo() != null)
                    {
                        // update HostPhonenumber now
                        String hostPhoneNumber = mCachedValues.getDeviceRegistrationInfo().getString("ILoginValidationContract.KEY_REGISTERED_INFO_HOST_PHONE_NUMBER");
                        DeviceSession deviceSession = DeviceSession.getInstance();
                        deviceSession.setDeviceId(hostPhoneNumber);
                    }
                    return true;
                }
                return false;
            }
        });

        // RESULT_OK from the PIN screen moves on to the host phone number update, and any other
        // code returns to the mismatch confirmation, so the two predicates always split the
        // outcome.
        mPromptingForSetupPinState.addTransition(mConfirmingPhoneNumberMismatchState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                Intent resultIntent = getCachedValues().getWorkflowResultIntent();
                int resultCode = resultIntent.getIntExtra("ResultCode", 0);
                return resultCode != Activity.RESULT_OK;
            }
        });

        mPromptingForSetupPinState.addTransition(mUpdatingHostPhoneNumberState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                Intent resultIntent = getCachedValues().getWorkflowResultIntent();
                int resultCode = resultIntent.getIntExtra("ResultCode", 0);
                return resultCode == Activity.RESULT_OK;
            }
        });

        // The update reports success, network unavailable (the same event instance used by
        // validation) or an invalid PIN, and each leads to its own alert or prompt.
        mUpdatingHostPhoneNumberState.addTransition(mAlertingHostPhoneNumberUpdateSuccessState, success);
        mUpdatingHostPhoneNumberState.addTransition(mPromptingHostPhoneNumberUpdateNetUnavailableState, promptNetUnavailable);
        mUpdatingHostPhoneNumberState.addTransition(mAlertingHostPhoneNumberUpdateInvalidPinState, new TransitionEvent<>(LoginTransitionEvent.InvalidPin.class));

        // Any response to the success alert continues along the normal path at pre-finalizing.
        mAlertingHostPhoneNumberUpdateSuccessState.addTransition(mPreFinalizingLoginState, mWorkflowResponseDataTransitionEvent);

        // Button 0 retries the update, and the next transition fails the login for any other
        // button. Both read the button from the retained response event instead of from the data
        // argument.
        mPromptingHostPhoneNumberUpdateNetUnavailableState.addTransition(mUpdatingHostPhoneNumberState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                return (mWorkflowResponseDataTransitionEvent.getEvent()).getButtonPressedId() == 0;
            }
        });
        mPromptingHostPhoneNumberUpdateNetUnavailableState.addTransition(stateLoginFailed, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                return (mWorkflowResponseDataTransitionEvent.getEvent()).getButtonPressedId() != 0;
            }
        });

        // Any response to the invalid-PIN alert returns to PIN entry.
        mAlertingHostPhoneNumberUpdateInvalidPinState.addTransition(mPromptingForSetupPinState, mWorkflowResponseDataTransitionEvent);

        // Both a response and a plain success lead on to new-version detection.
        statePrompt24.addTransition(mDetectingNewVersionState, mWorkflowResponseDataTransitionEvent);
        statePrompt24.addTransition(mDetectingNewVersionState, success);

        // These events are created once because each is used by more than one transition:
        // eldLoginEvent also drives the offline restore branch, and finishConnectingAmgcEvent is
        // used twice.
        TransitionEvent<LoginTransitionEvent.ConnectIvg> connectIvgEvent = new TransitionEvent<>(LoginTransitionEvent.ConnectIvg.class);
        TransitionEvent<LoginTransitionEvent.EldLogin> eldLoginEvent = new TransitionEvent<>(LoginTransitionEvent.EldLogin.class);
        TransitionEvent<LoginTransitionEvent.FinishConnectingAmgc> finishConnectingAmgcEvent = new TransitionEvent<>(LoginTransitionEvent.FinishConnectingAmgc.class);

        // Pre-finalizing chooses between synchronizing the driver directly, connecting an IVG, or
        // finishing the AMGC connection. The last two rejoin synchronization on success.
        mPreFinalizingLoginState.addTransition(stateSynchronizeDriver, success);
        mPreFinalizingLoginState.addTransition(mConnectIvgState, connectIvgEvent);
        mPreFinalizingLoginState.addTransition(mFinishConnectingAmgcState, finishConnectingAmgcEvent);
        // Main online path: synchronize, finalize, check for configuration-change alerts, then
        // post-finalize, which either creates the ELD login entry or checks for going on duty too
        // early.
        stateSynchronizeDriver.addTransition(mFinalizingLoginState, success);
        mFinalizingLoginState.addTransition(mCheckingAlertDriverToConfigurationChangesState, success);
        mPostFinalizingLoginState.addTransition(mCreatingELDLoginEntryState, eldLoginEvent);
        mPostFinalizingLoginState.addTransition(mCheckingOnDutyTooEarlyState, success);

        mCreatingELDLoginEntryState.addTransition(mCheckingPromptForOnDutyAtEldLoginState, success);
        // The IVG connection result arrives as a workflow response, after which the IVG is
        // associated.
        mConnectIvgState.addTransition(mAssociateIvgState, mWorkflowResponseDataTransitionEvent);
        mAssociateIvgState.addTransition(stateSynchronizeDriver, success);
        mFinishConnectingAmgcState.addTransition(stateSynchronizeDriver, success);
        // finishConnectingAmgcEvent is reused here: posted while this state is active, it moves on
        // to connecting the AMGC to the vehicle.
        mFinishConnectingAmgcState.addTransition(mAmgcConnectingToVehicleState, finishConnectingAmgcEvent);
        mAmgcConnectingToVehicleState.addTransition(stateSynchronizeDriver, success);
        mCheckingPromptForOnDutyAtEldLoginState.addTransition(statePrompt24, success);
        mCheckingPromptForOnDutyAtEldLoginState.addTransition(statePrompt24, mWorkflowResponseDataTransitionEvent);

        // An anonymous subclass of the event that overrides onEvent only to log the receiving
        // thread. A synchronization failure moves to failure evaluation.
        stateSynchronizeDriver.addTransition(mEvaluatingSynchronizationFailureState, new TransitionEvent<LoginTransitionEvent.SynchronizationFailure>(LoginTransitionEvent.SynchronizationFailure.class)
        {
            @Override
            public void onEvent(LoginTransitionEvent.SynchronizationFailure signal) throws Exception
            {
                Logger.get().i(LOG_TAG,
                               String.format("onEvent(): received SynchronizationFailure; queuing processing on thread=%1$s",
                                             Thread.currentThread().getName()));
                // The base onEvent still runs after the log, so the override adds logging without
                // changing the transition.
                super.onEvent(signal);
            }
        });

        // Evaluation either shows a network prompt specific to synchronization or falls into the
        // shared offline-login prompt.
        mEvaluatingSynchronizationFailureState.addTransition(mPromptingSynchronizationNetUnavailableState, promptNetUnavailable);

        mEvaluatingSynchronizationFailureState.addTransition(mPromptingForOfflineLoginState,
                                                             promptForOfflineLogin);

        // Button 0 starts the offline login, and the next predicate fails the login on button 1.
        // Any other id, say 2, matches neither; a synchronous post of it reaches onUnhandledEvent,
        // which can re-present the prompt.
        mPromptingForOfflineLoginState.addTransition(mPromptingOfflineLoginState,
                      mWorkflowResponseDataTransitionEvent,
                      new IFunction1<WorkflowResponseData, Boolean>()
                      {
                          @Override
                          public Boolean call(WorkflowResponseData data)
                          {
                              return data.getButtonPressedId() == 0;
                          }
                      });

        mPromptingForOfflineLoginState.addTransition(stateLoginFailed,
                      mWorkflowResponseDataTransitionEvent,
                      new IFunction1<WorkflowResponseData, Boolean>()
                      {
                          @Override
                          public Boolean call(WorkflowResponseData data)
                          {
                              // Only the negative button (id 1) fails the login. It stores the
                              // HTTP-connection-failure message in the failure event before
                              // returning true.
                              boolean retval = false;

                              int buttonPressed = data.getButtonPressedId();
                              Logger.get().i(LOG_TAG,
                                             "promptingForOfflineLoginState -> loginFailedState predicate: buttonPressedId="
                                             + buttonPressed + " (BUTTON_INDEX_NEGATIVE=1)");
                              if (buttonPressed == 1) // negative button
                              {
                                  retval = true;
                                  mLoginFailureTransitionEvent.setEvent(new LoginFailureData(IgnitionApp.getStringByResId(R.string.login_confirm_http_connection_failure)));
                              }

                              return retval;
                          }
                      });

        // The starting-offline state either asks to reconnect the AMGC or goes straight to
        // restoring the login.
        TransitionEvent<LoginTransitionEvent.PromptForOfflineReconnection> promptForOfflineReconnection = new TransitionEvent<>(LoginTransitionEvent.PromptForOfflineReconnection.class);
        TransitionEvent<LoginTransitionEvent.RestoreOfflineLogin> restoreOfflineLogin = new TransitionEvent<>(LoginTransitionEvent.RestoreOfflineLogin.class);

        mPromptingOfflineLoginState.addTransition(mOfflineAmgcPromptForReconnectState, promptForOfflineReconnection);
        mPromptingOfflineLoginState.addTransition(mOfflineRestoringLoginState, restoreOfflineLogin);

        // Button 0 returns to the AMGC scan that online login also uses, and any other button goes
        // to the paper-log prompt, so each response matches one of the two.
        mOfflineAmgcPromptForReconnectState.addTransition(mScanningForAmgcState,
                      mWorkflowResponseDataTransitionEvent,
                      new IFunction1<WorkflowResponseData, Boolean>()
                      {
                          @Override
                          public Boolean call(WorkflowResponseData data)
                          {
                              return data.getButtonPressedId() == 0;
                          }
                      });

        mOfflineAmgcPromptForReconnectState.addTransition(mOfflinePromptForPaperLogModeState,
                      mWorkflowResponseDataTransitionEvent,
                      new IFunction1<WorkflowResponseData, Boolean>()
                      {
                          @Override
                          public Boolean call(WorkflowResponseData data)
                          {
                              return data.getButtonPressedId() != 0;
                          }
                      });

        // Any response to the paper-log prompt proceeds to restoring the login.
        mOfflinePromptForPaperLogModeState.addTransition(mOfflineRestoringLoginState, mWorkflowResponseDataTransitionEvent);

        // Restoring reuses eldLoginEvent to ask for a duty status. Otherwise, success from
        // restoring, or success or any response from the duty prompt, all reach the finishing
        // state.
        mOfflineRestoringLoginState.addTransition(mOfflinePromptForDutyStatusChangeState, eldLoginEvent);
        mOfflineRestoringLoginState.addTransition(mFinishingOfflineRestoreState, success);
        mOfflinePromptForDutyStatusChangeState.addTransition(mFinishingOfflineRestoreState, success);
        mOfflinePromptForDutyStatusChangeState.addTransition(mFinishingOfflineRestoreState, mWorkflowResponseDataTransitionEvent);

        // Finishing the offline restore rejoins the online states, either at new-version detection
        // or at the on-duty-too-early check, through the same event instances later states use.
        TransitionEvent<LoginTransitionEvent.DetectNewVersion> detectNewVersion = new TransitionEvent<>(LoginTransitionEvent.DetectNewVersion.class);
        mFinishingOfflineRestoreState.addTransition(mDetectingNewVersionState, detectNewVersion);
        TransitionEvent<LoginTransitionEvent.CheckOnDutyTooEarly> checkOnDutyTooEarly = new TransitionEvent<>(LoginTransitionEvent.CheckOnDutyTooEarly.class);
        mFinishingOfflineRestoreState.addTransition(mCheckingOnDutyTooEarlyState, checkOnDutyTooEarly);

        // The configuration-change check continues to post-finalizing on success or any response,
        // or jumps ahead to the on-duty-too-early check.
        mCheckingAlertDriverToConfigurationChangesState.addTransition(mPostFinalizingLoginState, success);
        mCheckingAlertDriverToConfigurationChangesState.addTransition(mPostFinalizingLoginState, mWorkflowResponseDataTransitionEvent);
        mCheckingAlertDriverToConfigurationChangesState.addTransition(mCheckingOnDutyTooEarlyState, checkOnDutyTooEarly);

        // The oil-field check is entered only through the retained oil-field event, so its payload
        // is stored on that event when the transition fires.
        mCheckingOnDutyTooEarlyState.addTransition(stateCheckingOilField, mDetectOilFieldTransitionEvent);

        // After new-version detection, custom activities are retrieved. Then routes are retrieved,
        // or special driving conditions are checked directly.
        mDetectingNewVersionState.addTransition(mRetrievingCustomActivitiesState, success);

        mRetrievingCustomActivitiesState.addTransition(mCheckingForSpecialDrivingConditionsState, new TransitionEvent<LoginTransitionEvent.CheckForSpecialDrivingConditions>(LoginTransitionEvent.CheckForSpecialDrivingConditions.class));
        mRetrievingCustomActivitiesState.addTransition(mRetrievingRoutesState, new TransitionEvent<LoginTransitionEvent.RetrieveRoutes>(LoginTransitionEvent.RetrieveRoutes.class));

        mRetrievingRoutesState.addTransition(mCheckingForSpecialDrivingConditionsState, mWorkflowResponseDataTransitionEvent);

        // Operating-zone prompting is entered by its own event or by any response. It leaves
        // through the CompleteLogin or CompleteCodriverLogin event, or through a response.
        mCheckingForSpecialDrivingConditionsState.addTransition(mPromptingForOperatingZoneState, new TransitionEvent<LoginTransitionEvent.PromptingForOperatingZone>(LoginTransitionEvent.PromptingForOperatingZone.class));
        mCheckingForSpecialDrivingConditionsState.addTransition(mPromptingForOperatingZoneState, mWorkflowResponseDataTransitionEvent);

        mPromptingForOperatingZoneState.addTransition(mCompletingLoginState, new TransitionEvent<LoginTransitionEvent.CompleteLogin>(LoginTransitionEvent.CompleteLogin.class));
        mPromptingForOperatingZoneState.addTransition(mCompletingLoginState, mWorkflowResponseDataTransitionEvent);

        mPromptingForOperatingZoneState.addTransition(mCompletingCodriverLoginState, new TransitionEvent<LoginTransitionEvent.CompleteCodriverLogin>(LoginTransitionEvent.CompleteCodriverLogin.class));
        mPromptingForOperatingZoneState.addTransition(mCompletingCodriverLoginState, mWorkflowResponseDataTransitionEvent);

        // Both completion states end at login succeeded, which gets no failure transition.
        mCompletingLoginState.addTransition(stateLoginSucceeded, success);
        mCompletingCodriverLoginState.addTransition(stateLoginSucceeded, success);

        // Oil-field and short-haul branch: the oil-field check either prompts for short haul,
        // whose answer is then processed, or goes straight to the duty-status check. Both routes
        // end at the certify prompt.
        statePromptShortHaul.addTransition(stateProcessShortHaulExemption, mWorkflowResponseDataTransitionEvent);

        TransitionEvent<LoginTransitionEvent.CheckDutyStatusChange> checkDutyStatusChange = new TransitionEvent<>(LoginTransitionEvent.CheckDutyStatusChange.class);
        stateProcessShortHaulExemption.addTransition(stateCheckDutyStatusChange, checkDutyStatusChange);

        stateCheckingOilField.addTransition(statePromptShortHaul, new TransitionEvent<LoginTransitionEvent.ShortHaulPrompt>(LoginTransitionEvent.ShortHaulPrompt.class));
        stateCheckingOilField.addTransition(stateCheckDutyStatusChange, checkDutyStatusChange);

        stateCheckDutyStatusChange.addTransition(statePrompt24, success);
        stateCheckDutyStatusChange.addTransition(statePrompt24, mWorkflowResponseDataTransitionEvent);

        // The previous off-duty adjustment alert leads to the log-edits check. That check shows
        // the edits prompt on a response, or skips to new-version detection.
        mCheckingPreviousOffDutyAdjustmentAlertState.addTransition(mCheckingLogEditsExistForPromptState, new TransitionEvent<LoginTransitionEvent.CheckLogEditsExist>(LoginTransitionEvent.CheckLogEditsExist.class));
        mCheckingPreviousOffDutyAdjustmentAlertState.addTransition(mCheckingLogEditsExistForPromptState, mWorkflowResponseDataTransitionEvent);

        mCheckingLogEditsExistForPromptState.addTransition(mDetectingNewVersionState, detectNewVersion);
        mCheckingLogEditsExistForPromptState.addTransition(mShowingLogEditsPromptState, mWorkflowResponseDataTransitionEvent);

        // Once the log-edits prompt is answered, the flow resumes at custom-activity retrieval,
        // skipping new-version detection.
        mShowingLogEditsPromptState.addTransition(mRetrievingCustomActivitiesState, mWorkflowResponseDataTransitionEvent);

        // All states; each one except the end states can fail to the login failed state.
        List<State> failureStates = new ArrayList<>();
        // This list also serves as the registration list, so a state added to the constructor must
        // be added here too, or it gets neither the failure transition nor registration.
        failureStates.add(stateAwaitingCredentials);
        failureStates.add(stateStartingLogin);
        failureStates.add(mScanningForAmgcState);
        failureStates.add(mScanningForFixedAmgcState);
        failureStates.add(mAuthenticateToAmgcState);
        failureStates.add(mValidatingCredentialsState);
        failureStates.add(mCheckingDeviceRegistrationState);
        failureStates.add(mConfirmingPhoneNumberMismatchState);
        failureStates.add(mPromptingForSetupPinState);
        failureStates.add(mUpdatingHostPhoneNumberState);
        failureStates.add(mAlertingHostPhoneNumberUpdateSuccessState);
        failureStates.add(mAlertingHostPhoneNumberUpdateInvalidPinState);
        failureStates.add(mPromptingHostPhoneNumberUpdateNetUnavailableState);
        failureStates.add(mConfirmingDeviceRegistrationState);
        failureStates.add(mPromptDriverLoggedInOnOtherDeviceState);
        failureStates.add(mAlertingDriverLockedState);
        failureStates.add(stateLoginFailed);
        failureStates.add(stateLoginSucceeded);
        failureStates.add(mPromptingNetUnavailableState);
        failureStates.add(mPreFinalizingLoginState);
        failureStates.add(stateSynchronizeDriver);
        failureStates.add(mFinalizingLoginState);
        failureStates.add(statePrompt24);
        failureStates.add(mConnectIvgState);
        failureStates.add(mAssociateIvgState);
        failureStates.add(mFinishConnectingAmgcState);
        failureStates.add(mAmgcConnectingToVehicleState);
        failureStates.add(mCheckingPromptForOnDutyAtEldLoginState);
        failureStates.add(mPostFinalizingLoginState);
        failureStates.add(mDetectingNewVersionState);
        failureStates.add(mRetrievingCustomActivitiesState);
        failureStates.add(mEvaluatingSynchronizationFailureState);
        failureStates.add(mPromptingSynchronizationNetUnavailableState);
        failureStates.add(mCheckingAlertDriverToConfigurationChangesState);
        failureStates.add(mCheckingForSpecialDrivingConditionsState);
        failureStates.add(mPromptingForOperatingZoneState);
        failureStates.add(mCompletingLoginState);
        failureStates.add(mCreatingELDLoginEntryState);
        failureStates.add(mCompletingCodriverLoginState);
        failureStates.add(mCheckingOnDutyTooEarlyState);
        failureStates.add(stateCheckingOilField);
        failureStates.add(statePromptShortHaul);
        failureStates.add(stateProcessShortHaulExemption);
        failureStates.add(stateCheckDutyStatusChange);
        failureStates.add(mCheckingPreviousOffDutyAdjustmentAlertState);
        failureStates.add(mCheckingLogEditsExistForPromptState);
        failureStates.add(mShowingLogEditsPromptState);
        failureStates.add(mRetrievingRoutesState);
        failureStates.add(mPromptingForOfflineLoginState);
        failureStates.add(mPromptingOfflineLoginState);
        failureStates.add(mOfflineRestoringLoginState);
        failureStates.add(mOfflineAmgcPromptForReconnectState);
        failureStates.add(mOfflinePromptForDutyStatusChangeState);
        failureStates.add(mOfflinePromptForPaperLogModeState);
        failureStates.add(mFinishingOfflineRestoreState);
        for (State state : failureStates)
        {
            // The two end states are skipped, so login failed and login succeeded never take the
            // failure event. Each other listed state moves to login failed when the retained
            // failure event fires.
            if (state != stateLoginFailed && state != stateLoginSucceeded)
                state.addTransition(stateLoginFailed, this.mLoginFailureTransitionEvent);
        }

        // Register states.
        for (State state : failureStates)
        {
            // Registration happens after all transitions are wired, in list order.
            this.addState(state);
        }

        // Setup initial state.
        setInitialActiveStateCallback(new IFunction0<State>()
        {
            @Override
            public State call()
            {
                // Returns the field instance, which the identity checks in reset and
                // abandonUnfinishedWorkflow rely on.
                return mAwaitingCredentialsState;
            }
        });
    }

    /**
     * Prepares this state machine for a new login attempt and returns it to the awaiting credentials state.
     *
     * @param loginApplication
     *            Login application instance.
     */
    public void reset(LoginApplication loginApplication)
    {
        // Must run before mCachedValues is replaced, because it inspects the previous attempt's
        // cached driver, application and ownership flags.
        abandonUnfinishedWorkflow();

        // Fresh values for this attempt hold the login application plus the driver log manager and
        // utils resolved from the container. Every other cached field starts at its default.
        IPortableIoC container = Container.getInstance();

        mCachedValues = new CachedValues();
        mCachedValues.setLoginApplication(loginApplication);
        mCachedValues.setDriverLogManager(container.resolve(IDriverLogManager.class));
        mCachedValues.setDriverLogUtils(container.resolve(IDriverLogUtils.class));

        // Switches only when needed, so a machine already waiting for credentials is not
        // re-entered.
        State activeState = getActiveState();
        if (activeState != mAwaitingCredentialsState)
            switchState(mAwaitingCredentialsState);
    }

    /**
     * Abandons any unfinished login workflow, so that a fresh login attempt can proceed.
     */
    private void abandonUnfinishedWorkflow()
    {
        // The field is read once into a local so that all checks below see the same object.
        CachedValues cachedValues = mCachedValues;
        State activeState = getActiveState();

        // Nothing is abandoned when there are no cached values, no active state, or the machine is
        // already waiting for credentials.
        if (cachedValues == null       // no login state yet
            || activeState == null     // nobody home
            || activeState == mAwaitingCredentialsState)
        {
            return;
        }

        if (activeState instanceof WorkflowStepState
            && ((WorkflowStepState)activeState).getType() == WorkflowStepInfo.WorkflowStepType.Result)
        {
            // The workflow has already produced its result; don't cancel it.
            return;
        }

        LoginApplication loginApplication = cachedValues.getLoginApplication();
        Driver driver = cachedValues.getDriver();
        boolean isPrimaryDriver = cachedValues.isPrimaryDriver();

        // Cleanup happens only when this attempt owns the role session, was not superseded by a
        // logout, and still has both an application and a driver. An attempt that never set
        // ownsRoleSession to true, for example, returns here.
        if ( !cachedValues.ownsRoleSession()             // this statemachine didn't do anything
            || cachedValues.isSupersededByLogout()       // it deliberately finished in a different way
            || loginApplication == null                  // the entire data context is gone
            || driver == null)                           // no one ever logged in...
        {
            return;
        }

        // Primary and co-driver logins are checked separately: a primary attempt uses isLogin, and
        // a co-driver attempt uses isCoLogin.
        boolean isLoggedIn = isPrimaryDriver ? loginApplication.isLogin() : loginApplication.isCoLogin();

        // A login that has already completed is kept, even though the workflow had not reached its
        // Result step.
        if (isLoggedIn)
        {
            return;
        }

        Logger.get().w(LOG_TAG,
                       "abandonUnfinishedWorkflow():"
                       +" discarding the unfinished login of driver "+driver.getId()
                       +" in state "+activeState.getName());

        // Undoes the partial login for this driver id and role.
        loginApplication.abandonPrematureLogin(driver.getId(),
                                               isPrimaryDriver);

        // Only a primary attempt clears the performing-login flag and releases the abandoned login
        // runtime. A co-driver attempt stops after the call above.
        if (isPrimaryDriver)
        {
            loginApplication.setIsPerformingLoginProcess(false);
            loginApplication.releaseAbandonedLoginRuntime(driver.getId());
        }
    }

    /**
     * Awaits action.  To respond to the outstanding request, send a WorkflowResponseData event to the state machine.
     * {@inheritDoc}
     */
    @Override
    public void awaitInput(WorkflowStepInfo stepInfo)
    {
        // AsyncSubject emits only its last value, and only on completion, so onNext followed by
        // onComplete hands this step to a caller blocked in processEventSynchronously. A second
        // call on the same subject adds nothing, because a completed subject ignores further
        // values.
        mProcessing.onNext(stepInfo);
        mProcessing.onComplete();
    }

    /**
     * {@inheritDoc}
     *
     * When a synchronously posted workflow response is not accepted by the active state, the pending
     * step of that state is presented again if it requires input.
     */
    @Override
    protected <T> void onUnhandledEvent(T event)
    {
        // Only the event currently posted by processEventSynchronously qualifies, compared by
        // identity. Unhandled responses from elsewhere, and all other event types, are ignored.
        if (event instanceof WorkflowResponseData && event == mPendingSynchronousEvent)
        {
            State activeState = getActiveState();

            // Nothing is re-presented unless the active state carries a step that asks for input.
            // Otherwise the blocked caller keeps waiting until its timeout.
            if (!(activeState instanceof WorkflowStepState))
                return;

            WorkflowStepInfo step = ((WorkflowStepState)activeState).getStepInfo();

            if (step == null || !step.requiresInput())
                return;

            Logger.get().w(LOG_TAG,
                           "onUnhandledEvent(): workflow response not accepted by state "
                            +activeState.getName()
                            +"; re-presenting the pending step");

            // Re-presenting completes the pending subject, so the synchronous caller gets the same
            // step back instead of waiting the full five minutes.
            awaitInput(step);
        }
    }

    /**
     * @return event trigger for starting the login process.
     */
    public RetainedTransitionEvent<LoginCredentialData> getLoginCredentialTransitionEvent()
    {
        // Posting this event moves awaiting credentials to starting login.
        return mLoginCredentialTransitionEvent;
    }

    /**
     * @return event trigger for workflow responses.
     */
    public RetainedTransitionEvent<WorkflowResponseData> getWorkflowResponseDataTransitionEvent()
    {
        return this.mWorkflowResponseDataTransitionEvent;
    }

    /**
     * @return event trigger for login failure.
     */
    public RetainedTransitionEvent<LoginFailureData> getLoginFailureTransitionEvent()
    {
        // The transitions from each listed state into login failed share this one event, so the
        // payload set on it is the data carried into login failed.
        return this.mLoginFailureTransitionEvent;
    }

    /**
     * @return event trigger for oil field detection.
     */
    public RetainedTransitionEvent<DetectOilFieldData> getDetectOilFieldTransitionEvent()
    {
        return this.mDetectOilFieldTransitionEvent;
    }

    /**
     * @return event trigger for confirming that the phone number matches the one we last logged in to.
     */
    public RetainedTransitionEvent<ConfirmPhoneNumberMismatchData> getConfirmPhoneNumberMismatchTransitionEvent()
    {
        return this.mConfirmPhoneNumberMismatchTransitionEvent;
    }

    /**
     * Check to see if short haul should be automatically disabled; if it was, the HOS results are recalculated.
     * @param driverLog The driver log.
     * @param driverSession Active driver session.
     * @param hosApplication Reference to the HOS application.
     * @return {@code false} if short haul was automatically disabled and the HOS results could not be
     * recalculated; {@code true} otherwise.
     */
    public boolean checkAutoDisableShortHaul(IDriverLog driverLog, DriverSession driverSession, HOSApplication hosApplication)
    {
        // The primary-or-co-driver flag of the current attempt selects whose short haul is
        // checked.
        boolean primary = mCachedValues.isPrimaryDriver();

        // Returns true when auto-disable does not happen. When it does, the result depends on the
        // recalculation: new results are stored and true is returned, or the results are null and
        // false is returned.
        if (hosApplication.autoDisableShortHaul(primary, driverSession.getLastHOSResults()))
        {
            // Auto disable has occurred.
            HOSRulesResults results = calculateHosRuleResults(driverLog);
            // Results are stored in the session only when the recalculation succeeded, so a failed
            // calculation leaves the earlier results in place.
            if (results != null)
            {
                driverSession.setLastHOSResults(results);
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Perform HOS rule calculation.
     * @param driverLog the driver's log
     * @return the HOSRulesResults if the calculation was successfully performed, otherwise null.
     */
    public HOSRulesResults calculateHosRuleResults(IDriverLog driverLog)
    {
        // Calculates up to the current time, with the rule id last recorded in the log.
        DTDateTime calcUpTo = DTDateTime.now();
        int hosRuleId = driverLog.getLastHosRuleId();
        IHosRule rule = Config.getInstance().getHosRules().getRule(hosRuleId);
        // An unknown rule id yields null. Before returning, the OTA application's
        // setDefaultsIfFileNotPresent is called.
        if (rule == null)
        {
            OTAApplication ota = OTAApplication.getInstance();
            ota.setDefaultsIfFileNotPresent();
            return null;
        }

        // Requires reset to have set the login application. The session for the current role
        // supplies the start of day and the driver.
        DriverSession driverSession = mCachedValues.getLoginApplication().getDriverSession(mCachedValues.isPrimaryDriver());
        int activeStartOfDay = driverSession.getActiveStartOfDay();
        Driver driver = driverSession.getDriver();
        // A null driver makes sbWillPair false.
        boolean sbWillPair = driver != null && driver.getSBWillPair();

        HOSCalc calculator = new HOSCalc(rule);
        // This machine is registered as the calculator's listener so that the reset callbacks
        // below run during calculate. It is removed right after.
        calculator.addHOSCalcEvents(this);

        List<IDriverLogEntry> entries = driverLog.getHosEngineCalcEntries(calcUpTo, 2);

        // Get the rule history from the earliest entry on.
        DTDateTime minReplayDate = IDriverLog.getEarliestDt(entries);
        // Rules are collected from the earliest fetched entry up to calcUpTo, so a rule change
        // earlier than every fetched entry plays no part.
        List<IHosRule> rules = driverLog.getUniqueHosRules(minReplayDate, calcUpTo);

        HOSRulesResults result = calculator.calculate(rules,
                                                      entries,
                                                      calcUpTo,
                                                      DTUtils.getTimeOffsets(),
                                                      activeStartOfDay,
                                                      sbWillPair,
                                                      false);
        // Without this removal the calculator would keep a reference to this machine after the
        // calculation.
        calculator.removeHOSCalcEvents(this); // make sure to release reference

        return result;
    }

    /**
     * Synchronous call for posting login events
     * This will block and wait for a result from the state machine
     *
     * @param <T>
     *            class.
     * @param eventData
     *            Event data.
     * @return Results from executing the synchronous call.
     */
    public synchronized <T> WorkflowStepInfo processEventSynchronously(T eventData)
    {
        // The method is synchronized, so a second caller waits until the first has its result or
        // times out. The shared mProcessing and mPendingSynchronousEvent fields depend on that.
        WorkflowStepInfo stepInfo = null;

        // Create the queue.  The state machine will put the result in here.
        mProcessing = AsyncSubject.create();
        // Both are set before posting, so an awaitInput or unhandled-event callback triggered by
        // this post finds the fresh subject and can recognise the event.
        mPendingSynchronousEvent = eventData;
        try
        {
            // Post the event that this method wants to send to the login state machine.
            getPubSub().post(eventData);

            Logger.get().d(LOG_TAG, "Waiting for result");
            // blockingFirst returns the step passed to awaitInput. If the subject completes empty,
            // or the 300,000 ms wait expires, it throws; the catch logs this and leaves stepInfo
            // null.
            try
            {
                // Retrieve the result from the queue.
                // This will block until the queue is filled or the timeout expires.
                stepInfo = mProcessing.timeout(getSynchronousCallTimeoutMs(), TimeUnit.MILLISECONDS).blockingFirst();
            }
            catch (RuntimeException e)
            {
                // This will usually happen when the block times out and the queue is empty.
                Logger.get().w(LOG_TAG,
                               "processEventSynchronously(): no result for event"
                               + " "+eventData.getClass().getSimpleName()
                               + " - " + e);
            }
        }
        finally
        {
            // Clearing the pending event stops later unhandled responses from re-presenting steps,
            // and completing the subject means a late awaitInput has no effect on this call.
            mPendingSynchronousEvent = null;

            // Release the observable.
            mProcessing.onComplete();
        }
        // The state machine responded.
        if (stepInfo != null)
        {
            return stepInfo;
        }

        // The state machine didn't respond for some reason.
        // Try to get the result by forcibly introspecting the current state.
        // If it is a state that conveys a workflow step, return it.
        State currentState = getActiveState();
        // Fallback: a state that conveys a step is asked for it directly. Its step may be null,
        // and it is then returned as is.
        if (currentState instanceof WorkflowStepState)
        {
            Logger.get().d(LOG_TAG, "Result is workflowstepstate");
            return ((WorkflowStepState)currentState).getStepInfo();
        }
        else
        {
            // We've tried everything but there is no valid result.  Return a failure result in lieu
            // of an exception.
            Logger.get().d(LOG_TAG, "Result is invalid");
            // Last resort is a failed result carrying the failed-login title, so this branch never
            // returns null.
            return new WorkflowResultInfo(false, IgnitionApp.getStringByResId(R.string.login_title_fail_login));
        }
    }

    /**
     * @return Maximum time to wait for a workflow response, in milliseconds.
     */
    long getSynchronousCallTimeoutMs()
    {
        // Package-private and non-final, so a subclass in this package can change the default wait
        // of 300,000 ms.
        return SYNCHRONOUS_CALL_TIMEOUT_MS;
    }

    /**
     * Stores the result intent of the current workflow step.
     *
     * @param result Result intent.
     */
    public void setWorkflowResultIntent(Intent result)
    {
        // Writes to the current CachedValues, so an intent stored before reset is lost. The
        // mismatch and PIN predicates read it back when a response arrives.
        mCachedValues.setWorkflowResultIntent(result);
    }

    /**
     * @return Cached values.
     */
    public CachedValues getCachedValues()
    {
        return mCachedValues;
    }

    @Override
    public TransitionData getGenericFailure()
    {
        // Generic failures reuse getFailure with the generic-error string.
        return getFailure(R.string.login_generic_error);
    }

    @Override
    public TransitionData getFailure(int resourceId)
    {
        // Wraps the resolved string in LoginFailureData, the payload type of the retained failure
        // event.
        return new TransitionData<>(new LoginFailureData(IgnitionApp.getStringByResId(resourceId)));
    }

    @Override
    public void onNewBigResetEvent(HOSCalc calc, DTDateTime bigResetDate)
    {
        // Both the log and the session come from the current attempt's role.
        // calculateHosRuleResults triggers this callback during calculate.
        IDriverLog driverLog = mCachedValues.getDriverLogManager().getDriverLog(mCachedValues.isPrimaryDriver());
        DriverSession driverSession = mCachedValues.getLoginApplication().getDriverSession(mCachedValues.isPrimaryDriver());

        // With no driver log for the role, nothing is recorded and the start of day is not
        // re-detected.
        if (driverLog != null)
        {
            //  24 hour reset selection mode is Automatic: add a remark entry, otherwise record the manual reset time.
            if (Config.getInstance().getHosModule(driverLog.getDriverId()).getAutoBigResetSelection())
            {
                // Each reported reset adds its own remark, whereas the manual branch keeps only
                // the first. For resets at 02:00 and 09:00 in one calculation, two remarks are
                // written, but the manual time stays at 02:00 if it was null before.
                mCachedValues.getDriverLogUtils().createRemarkDriverLogEntryTypeDetail(driverLog, bigResetDate, 4, "");
            }
            else
            {
                //  Save only first Manual Big Reset Time within calculation
                if (driverSession.getManualBigResetTime() == null)
                    driverSession.setManualBigResetTime(bigResetDate);
            }

            // Start of day is re-detected after either branch, whichever mode applied.
            HOSApplication hosApp = HOSApplication.getInstance();

            // Update the HOS start of day immediately.
            hosApp.detectNewActiveStartOfDay(driverSession);
        }
    }

    /**
     * Lists of removed big resets are ignored, and nothing is undone for them.
     */
    @Override
    public void onBigResetsEvent(HOSCalc calc, ArrayList<DTDateTime> removedBigResets)
    {
    }

    @Override
    public void onShiftResetEvent(HOSCalc calc, DTDateTime shiftResetDate)
    {
        // Marks the role's session as shift-reset once. Later shift resets leave it true, and
        // without a driver log the flag is not touched.
        IDriverLog driverLog = mCachedValues.getDriverLogManager().getDriverLog(mCachedValues.isPrimaryDriver());
        DriverSession driverSession = mCachedValues.getLoginApplication().getDriverSession(mCachedValues.isPrimaryDriver());

        if (driverLog != null &&
            !driverSession.isShiftReset())
        {
            driverSession.setShiftReset(true);
        }
    }

    /**
     * Canadian deferral violations are not acted on here.
     */
    @Override
    public void onCanadianDeferralViolation(HOSCalc calc, DTDateTime time, int violationType)
    {
    }

    /**
     * Data that is usually loaded at the beginning of the login process and persisted throughout
     * the life of the statemachine.
     */
    public static class CachedValues
    {
        // AMGC.
        private String mVehicleName;
        /**
         * Outcome of the AMGC connection: the connection intent and whether connecting succeeded.
         */
        private Intent mObcConnectionData;
        private boolean mObcConnectionResult;
        private boolean mObcHttpConnectivityFailure;
        private boolean mObcReportedInternet;
        /**
         * Flags for the offline branch. Each starts false for a new attempt because reset creates
         * a fresh object.
         */
        private boolean mOfflinePaperLogModeRequired;
        private boolean mOfflineEldLoginPromptRequired;

        // Shared.
        private boolean mPreviousOffDutyWasAdjusted;
        /**
         * Registration bundle from which the mismatch predicates take the host phone number. It
         * may be null, in which case the device id is left as is.
         */
        private Bundle mDeviceRegistrationInfo;
        /**
         * Result intent of the latest workflow step, read by the phone-mismatch and PIN predicates
         * through its ResultCode extra.
         */
        private Intent mWorkflowResultIntent;

        // Credentials.
        private LoginResponse mLoginResponse;
        private LoginValidationResult mLoginValidationResult;
        /**
         * Selects primary or co-driver everywhere it is read: session lookup, log lookup,
         * short-haul checks and the cleanup in abandonUnfinishedWorkflow.
         */
        private boolean mIsPrimaryDriver;
        /**
         * The driver being logged in. abandonUnfinishedWorkflow skips cleanup while this is null.
         */
        private Driver mDriver;
        private LoginApplication mLoginApplication;
        private boolean mAmgcVehicleAssociationDone;
        /**
         * Flag indicating that this state machine is the role session creating context.  Its purpose is to
         * determine when it's time to give up and clean up the role session.
         */
        private boolean mOwnsRoleSession;

        /**
         * Flag indicating that a newer statemachine signaled a logout in some way that supersedes whatever
         * state this state machine was in. Whatever cleanup is appropriate is to be avoided.
         */
        private boolean mSupersededByLogout;

        // Log.
        private IDriverLogUtils mDriverLogUtils;
        private IDriverLogManager mDriverLogManager;

        /**
         * All fields start at Java defaults, null or false, until their setters are called.
         */
        public CachedValues()
        {
        }

        /**
         * When true, abandonUnfinishedWorkflow returns without any cleanup.
         */
        public boolean isSupersededByLogout()
        {
            return mSupersededByLogout;
        }

        public void setSupersededByLogout(boolean supersededByLogout)
        {
            mSupersededByLogout = supersededByLogout;
        }

        /**
         * Defaults to false, so abandonUnfinishedWorkflow skips cleanup unless this was set to
         * true for the attempt.
         */
        public boolean ownsRoleSession()
        {
            return mOwnsRoleSession;
        }

        public void setOwnsRoleSession(boolean ownsRoleSession)
        {
            mOwnsRoleSession = ownsRoleSession;
        }

        public LoginApplication getLoginApplication()
        {
            return mLoginApplication;
        }

        public boolean isAmgcVehicleAssociationDone()
        {
            return mAmgcVehicleAssociationDone;
        }

        /**
         * One-way latch: the setter takes no argument and only sets true, so only a new
         * CachedValues clears it.
         */
        public void setAmgcVehicleAssociationDone()
        {
            mAmgcVehicleAssociationDone = true;
        }

        public void setLoginApplication(LoginApplication loginApplication)
        {
            mLoginApplication = loginApplication;
        }

        public LoginResponse getLoginResponse()
        {
            return mLoginResponse;
        }

        public void setLoginResponse(LoginResponse loginResponse)
        {
            mLoginResponse = loginResponse;
        }

        public LoginValidationResult getLoginValidationResult()
        {
            return mLoginValidationResult;
        }

        public void setLoginValidationResult(LoginValidationResult loginValidationResult)
        {
            mLoginValidationResult = loginValidationResult;
        }

        public Driver getDriver()
        {
            return mDriver;
        }

        public void setDriver(Driver driver)
        {
            mDriver = driver;
        }

        public boolean isPrimaryDriver()
        {
            return mIsPrimaryDriver;
        }

        public void setPrimaryDriver(boolean primaryDriver)
        {
            mIsPrimaryDriver = primaryDriver;
        }

        public IDriverLogManager getDriverLogManager()
        {
            return mDriverLogManager;
        }

        public void setDriverLogManager(IDriverLogManager driverLogManager)
        {
            mDriverLogManager = driverLogManager;
        }

        public IDriverLogUtils getDriverLogUtils()
        {
            return mDriverLogUtils;
        }

        public void setDriverLogUtils(IDriverLogUtils driverLogUtils)
        {
            mDriverLogUtils = driverLogUtils;
        }

        public boolean wasPreviousOffDutyAdjusted()
        {
            return mPreviousOffDutyWasAdjusted;
        }

        public void setPreviousOffDutyWasAdjusted(boolean previousOffDutyWasAdjusted)
        {
            mPreviousOffDutyWasAdjusted = previousOffDutyWasAdjusted;
        }

        public Bundle getDeviceRegistrationInfo()
        {
            return mDeviceRegistrationInfo;
        }

        public void setDeviceRegistrationInfo(Bundle deviceRegistrationInfo)
        {
            mDeviceRegistrationInfo = deviceRegistrationInfo;
        }

        public Intent getWorkflowResultIntent()
        {
            return mWorkflowResultIntent;
        }

        /**
         * Package-private; outside code goes through LoginStateMachine.setWorkflowResultIntent,
         * which targets the current instance.
         */
        void setWorkflowResultIntent(Intent result)
        {
            mWorkflowResultIntent = result;
        }

        public String getVehicleName()
        {
            return mVehicleName;
        }

        public void setVehicleName(String vehicleName)
        {
            mVehicleName = vehicleName;
        }

        public Intent getObcConnectionData()
        {
            return mObcConnectionData;
        }

        public void setObcConnectionData(Intent obcConnectionData)
        {
            mObcConnectionData = obcConnectionData;
        }

        public boolean getObcConnectionResult()
        {
            return mObcConnectionResult;
        }

        public void setObcConnectionResult(boolean obcConnectionResult)
        {
            mObcConnectionResult = obcConnectionResult;
        }

        /**
         * @return true if login should not be attempted using an HTTP connection, false if login using an
         * HTTP connection should for the moment be allowed.
         */
        public boolean isObcHttpConnectivityFailure()
        {
            return mObcHttpConnectivityFailure;
        }

        /**
         * Sets the flag indicating that login should not be attempted using an HTTP connection.
         *
         * @param obcHttpConnectivityFailure true if login over HTTP should not be attempted, false if it is allowed
         */
        public void setObcHttpConnectivityFailure(boolean obcHttpConnectivityFailure)
        {
            mObcHttpConnectivityFailure = obcHttpConnectivityFailure;
        }

        /**
         * @return true if an AMGC report has ever indicated that an Internet connection is available.
         */
        public boolean isObcReportedInternet()
        {
            return mObcReportedInternet;
        }

        /**
         * Sets the flag indicating whether an AMGC report has ever indicated Internet availability.
         *
         * @param obcReportedInternet true if an AMGC report has ever indicated that an Internet connection is available.
         */
        public void setObcReportedInternet(boolean obcReportedInternet)
        {
            mObcReportedInternet = obcReportedInternet;
        }

        /**
         * @return true if the driver must be placed into paper log mode
         */
        public boolean isOfflinePaperLogModeRequired()
        {
            return mOfflinePaperLogModeRequired;
        }

        /**
         * Sets the flag indicating that the driver must be placed into paper log mode.
         *
         * @param offlinePaperLogModeRequired true if we must force the driver into paper log mode
         */
        public void setOfflinePaperLogModeRequired(boolean offlinePaperLogModeRequired)
        {
            mOfflinePaperLogModeRequired = offlinePaperLogModeRequired;
        }

        /**
         * @return true if we need to prompt the driver for an eld login due to non-compliant duty status
         */
        public boolean isOfflineEldLoginPromptRequired()
        {
            return mOfflineEldLoginPromptRequired;
        }

        /**
         * Sets the state of the information needed to determine whether we need to prompt the
         * driver for an eld login due to non-compliant duty status.
         *
         * @param offlineEldLoginPromptRequired true if we must allow offline login processing to prompt the driver for
         *        log entry in an ELD-compliant way.
         */
        public void setOfflineEldLoginPromptRequired(boolean offlineEldLoginPromptRequired)
        {
            mOfflineEldLoginPromptRequired = offlineEldLoginPromptRequired;
        }
    }
}
