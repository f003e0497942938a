/*
 * Builds and drives the logout workflow as a finite state machine. The constructor creates every
 * step state, wires transitions keyed by event class, and guards some of them with predicates on
 * the button pressed in a workflow response. It then adds a failure transition to every
 * non-terminal state and starts in the awaiting state. Callers post an event through
 * processEventSynchronously and block until a state hands step info to awaitInput. Retained events
 * keep the start parameters, the latest workflow response and the failure reason readable by the
 * states. CachedValues holds per-run data and is replaced on reset.
 */
package com.pelrarel.ignition.application.login.logoutstatemachine;

import android.content.Intent;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.RetainedTransitionEvent;
import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.finitestatemachine.contract.TransitionData;
import com.dorderix.finitestatemachine.contract.TransitionEvent;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResponseData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStateMachine;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.contract.func.IFunction1;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.AlertingEldExemptStatusChanged;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.AwaitingLogoutState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.CheckAndDoObcOtaUpdateState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.ConfirmingLogoutState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.CreatingELDLogoutEntryState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.FinishingLogoutState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.LogoutFailedState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.LogoutSucceededState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.PromptingEndSpecialDrivingConditionAtLogoutState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.PromptingForOffDutyAtEldLogoutState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.PromptingForOffDutyState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.PromptingToCertifyPreviousDayLogsState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.SettingDriverOffDutyIfExemptState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.ShowingLogoutFormIfNecessaryState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.StartingLogoutState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.StoppingObcIfNecessaryState;
import com.pelrarel.ignition.application.login.logoutstatemachine.states.UpdatingDutyStatusOnForcedLogoutState;
import com.pelrarel.xrsmainlibs.R;

import io.reactivex.subjects.AsyncSubject;

import java.util.ArrayList;
import java.util.List;

public class LogoutStateMachine extends WorkflowStateMachine
{
    private static final String LOG_TAG = LogoutStateMachine.class.getName();

    // State ids
    private static final int STATE_AWAITING_LOGOUT = 1;
    /**
     * Each id is passed to exactly one state constructor below.
     */
    private static final int STATE_LOGOUT_SUCCEEDED = 2;
    private static final int STATE_LOGOUT_FAILED = 3;
    private static final int STATE_CONFIRMING_LOGOUT = 4;
    private static final int STATE_STARTING_LOGOUT = 5;
    private static final int STATE_CREATING_ELD_LOGOUT_ENTRY = 7;
    private static final int STATE_PROMPTING_FOR_OFF_DUTY_ELD = 8;
    private static final int STATE_PROMPTING_CERTIFY_PREV_DAY_LOGS = 9;
    private static final int STATE_PROMPTING_FOR_OFF_DUTY = 10;
    private static final int STATE_SETTING_EXEMPT_DRIVER_OFF_DUTY = 11;
    private static final int STATE_RELAY_UPGRADE = 12;
    private static final int STATE_STOPPING_OBC = 13;
    private static final int STATE_SHOWING_LOGOUT_FORMS = 14;
    private static final int STATE_FINISHING_LOGOUT = 15;
    private static final int STATE_ALERTING_ELD_EXEMPT_CHANGES = 16;
    private static final int STATE_UPDATING_DUTY_STATUS_ON_FORCED_LOGOUT = 17;
    private static final int STATE_PROMPTING_FOR_END_SPECIAL_DRIVING_CONDITION = 18;

    // a place to store values during logout
    private CachedValues mCachedValues;

    // receives the step info of the event currently being processed synchronously
    private AsyncSubject<WorkflowStepInfo> mProcessing = AsyncSubject.create();

    /**
     * Kept as a field because the initial-state callback and reset both return to this exact
     * instance.
     */
    private final AwaitingLogoutState mAwaitingLogoutState;

    /**
     * Holds the LogoutParams that moved the machine out of the awaiting state; getLogoutParams
     * reads it back through getEvent.
     */
    private final RetainedTransitionEvent<LogoutTransitionEvent.LogoutParams> mStartLogoutTransitionEvent;
    /**
     * One instance serves as the trigger on many states, so a workflow response is routed by
     * whichever state is active and, where given, by its button predicate.
     */
    private final RetainedTransitionEvent<WorkflowResponseData> mWorkflowResponseDataTransitionEvent;
    /**
     * States and predicates store a Failure here before the move to the failed state, so the
     * failed state and getLogoutFailureEvent can read its message.
     */
    private final RetainedTransitionEvent<LogoutTransitionEvent.Failure> mLogoutFailedTransitionEvent;

    public LogoutStateMachine()
    {
        mCachedValues = new CachedValues();

        mAwaitingLogoutState = new AwaitingLogoutState(this, STATE_AWAITING_LOGOUT);

        mStartLogoutTransitionEvent = new RetainedTransitionEvent<>(LogoutTransitionEvent.LogoutParams.class);
        mWorkflowResponseDataTransitionEvent = new RetainedTransitionEvent<>(WorkflowResponseData.class);
        mLogoutFailedTransitionEvent = new RetainedTransitionEvent<>(LogoutTransitionEvent.Failure.class);

        // Confirmation states
        ConfirmingLogoutState confirmingLogoutState = new ConfirmingLogoutState(this, STATE_CONFIRMING_LOGOUT);

        // General process start
        StartingLogoutState startingLogoutState = new StartingLogoutState(this, STATE_STARTING_LOGOUT);

        // ELD Steps
        CreatingELDLogoutEntryState eldLogoutEntryState = new CreatingELDLogoutEntryState(this, STATE_CREATING_ELD_LOGOUT_ENTRY);
        PromptingForOffDutyAtEldLogoutState promptingForOffDutyAtEldLogoutState = new PromptingForOffDutyAtEldLogoutState(this, STATE_PROMPTING_FOR_OFF_DUTY_ELD);
        PromptingToCertifyPreviousDayLogsState certifyPreviousDayState = new PromptingToCertifyPreviousDayLogsState(this, STATE_PROMPTING_CERTIFY_PREV_DAY_LOGS);
        PromptingEndSpecialDrivingConditionAtLogoutState promptingEndSpecialDrivingConditionAtLogoutState = new PromptingEndSpecialDrivingConditionAtLogoutState(this, STATE_PROMPTING_FOR_END_SPECIAL_DRIVING_CONDITION);

        SettingDriverOffDutyIfExemptState settingDriverOffDutyIfExemptState = new SettingDriverOffDutyIfExemptState(this, STATE_SETTING_EXEMPT_DRIVER_OFF_DUTY);
        PromptingForOffDutyState promptingForOffDutyState = new PromptingForOffDutyState(this, STATE_PROMPTING_FOR_OFF_DUTY);
        CheckAndDoObcOtaUpdateState checkAndDoObcOtaUpdateState = new CheckAndDoObcOtaUpdateState(this, STATE_RELAY_UPGRADE);
        StoppingObcIfNecessaryState stoppingObcIfNecessaryState = new StoppingObcIfNecessaryState(this, STATE_STOPPING_OBC);

        // General Steps
        ShowingLogoutFormIfNecessaryState showingLogoutFormIfNecessaryState = new ShowingLogoutFormIfNecessaryState(this, STATE_SHOWING_LOGOUT_FORMS);
        FinishingLogoutState finishingLogoutState = new FinishingLogoutState(this, STATE_FINISHING_LOGOUT);
        AlertingEldExemptStatusChanged alertingEldExemptStatusChanged = new AlertingEldExemptStatusChanged(this, STATE_ALERTING_ELD_EXEMPT_CHANGES);
        UpdatingDutyStatusOnForcedLogoutState updatingDutyStatusOnForcedLogoutState = new UpdatingDutyStatusOnForcedLogoutState(this, STATE_UPDATING_DUTY_STATUS_ON_FORCED_LOGOUT);

        // Final States
        LogoutSucceededState logoutSucceededState = new LogoutSucceededState(this, STATE_LOGOUT_SUCCEEDED);
        LogoutFailedState logoutFailedState = new LogoutFailedState(this, STATE_LOGOUT_FAILED);

        // A LogoutParams event is the only way out of the awaiting state, apart from the failure
        // transition added further down.
        mAwaitingLogoutState.addTransition(confirmingLogoutState, mStartLogoutTransitionEvent);

        // These event objects are shared across states: the class of the event a state returns
        // picks which of that state's transitions fires.
        TransitionEvent<LogoutTransitionEvent.Success> successEvent = new TransitionEvent<>(LogoutTransitionEvent.Success.class);
        final TransitionEvent<LogoutTransitionEvent.ForceSkipped> forceSkippedEvent = new TransitionEvent<>(LogoutTransitionEvent.ForceSkipped.class);
        final TransitionEvent<LogoutTransitionEvent.InMotion> inMotionEvent = new TransitionEvent<>(LogoutTransitionEvent.InMotion.class);
        final TransitionEvent<LogoutTransitionEvent.InDriveStatus> inDriveStatusEvent = new TransitionEvent<>(LogoutTransitionEvent.InDriveStatus.class);

        // A forced skip bypasses the confirmation prompt and goes straight to starting the logout.
        confirmingLogoutState.addTransition(startingLogoutState, forceSkippedEvent);
        // Being in motion or in drive status at confirmation ends the workflow in the failed
        // state.
        confirmingLogoutState.addTransition(logoutFailedState, inMotionEvent);
        confirmingLogoutState.addTransition(logoutFailedState, inDriveStatusEvent);
        // Button id 0 means proceed. For example, id 0 makes this predicate true and leads to
        // startingLogoutState, while id 1 makes it false and the next predicate true, which leads
        // to logoutFailedState.
        confirmingLogoutState.addTransition(startingLogoutState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                return data.getButtonPressedId() == 0;
            }
        });
        confirmingLogoutState.addTransition(logoutFailedState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {
            @Override
            public Boolean call(WorkflowResponseData data)
            {
                // The cancel message is stored before the button check, so it is already in the
                // retained failure event when logoutFailedState is entered.
                mLogoutFailedTransitionEvent.setEvent(new LogoutTransitionEvent.Failure(IgnitionApp.getStringByResId(R.string.logout_canceled_by_user)));
                return data.getButtonPressedId() != 0;
            }
        });

        // This big block sets transitions for each shared state in LogoutStateMachine
        {
            //Set up events
            TransitionEvent<LogoutTransitionEvent.CertifyLogs> certifyLogsEvent = new TransitionEvent<>(LogoutTransitionEvent.CertifyLogs.class);
            TransitionEvent<LogoutTransitionEvent.EldLogout> eldLogoutEvent = new TransitionEvent<>(LogoutTransitionEvent.EldLogout.class);
            TransitionEvent<LogoutTransitionEvent.RelayUpgrade> relayEvent = new TransitionEvent<>(LogoutTransitionEvent.RelayUpgrade.class);
            TransitionEvent<LogoutTransitionEvent.NotNecessary> notNecessaryEvent = new TransitionEvent<>(LogoutTransitionEvent.NotNecessary.class);

            // From the start, the flow can branch to the special driving condition prompt, to
            // certifying the previous day's logs, to the OTA update check, or to failure when in
            // motion.
            startingLogoutState.addTransition(promptingEndSpecialDrivingConditionAtLogoutState, new TransitionEvent<>(LogoutTransitionEvent.PromptEndSpecialDrivingCondition.class));
            startingLogoutState.addTransition(certifyPreviousDayState, certifyLogsEvent);

            startingLogoutState.addTransition(checkAndDoObcOtaUpdateState, relayEvent);
            startingLogoutState.addTransition(logoutFailedState, inMotionEvent);

            // End special driving condition states
            promptingEndSpecialDrivingConditionAtLogoutState.addTransition(eldLogoutEntryState, forceSkippedEvent);
            // The same convention as at confirmation applies: button 0 continues to the ELD logout
            // entry, and any other button cancels with the user-cancel message.
            promptingEndSpecialDrivingConditionAtLogoutState.addTransition(eldLogoutEntryState, mWorkflowResponseDataTransitionEvent,
                    new IFunction1<WorkflowResponseData, Boolean>()
                    {
                        @Override
                        public Boolean call(WorkflowResponseData data)
                        {
                            return data.getButtonPressedId() == 0;
                        }
                    });
            promptingEndSpecialDrivingConditionAtLogoutState.addTransition(logoutFailedState, mWorkflowResponseDataTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
            {
                @Override
                public Boolean call(WorkflowResponseData data)
                {
                    mLogoutFailedTransitionEvent.setEvent(new LogoutTransitionEvent.Failure(IgnitionApp.getStringByResId(R.string.logout_canceled_by_user)));
                    return data.getButtonPressedId() != 0;
                }
            });
            // An EldLogout event also reaches the ELD entry without going through a prompt
            // response.
            promptingEndSpecialDrivingConditionAtLogoutState.addTransition(eldLogoutEntryState, eldLogoutEvent);
            promptingEndSpecialDrivingConditionAtLogoutState.addTransition(logoutFailedState, inMotionEvent);

            TransitionEvent<LogoutTransitionEvent.PromptForDutyStatusChange> promptForDutyStatusChangeEvent = new TransitionEvent<>(LogoutTransitionEvent.PromptForDutyStatusChange.class);

            // After the ELD entry, the flow either goes directly to certification or first prompts
            // for an off-duty change.
            eldLogoutEntryState.addTransition(certifyPreviousDayState, certifyLogsEvent);
            eldLogoutEntryState.addTransition(promptingForOffDutyAtEldLogoutState, promptForDutyStatusChangeEvent);
            eldLogoutEntryState.addTransition(logoutFailedState, inMotionEvent);

            // Any response to the off-duty prompt advances, because no predicate inspects the
            // button here.
            promptingForOffDutyAtEldLogoutState.addTransition(certifyPreviousDayState, mWorkflowResponseDataTransitionEvent);
            promptingForOffDutyAtEldLogoutState.addTransition(certifyPreviousDayState, forceSkippedEvent);
            promptingForOffDutyAtEldLogoutState.addTransition(logoutFailedState, inMotionEvent);

            // Certification always moves on to the exempt-driver check, whether answered or
            // force-skipped.
            certifyPreviousDayState.addTransition(settingDriverOffDutyIfExemptState, mWorkflowResponseDataTransitionEvent);
            certifyPreviousDayState.addTransition(settingDriverOffDutyIfExemptState, forceSkippedEvent);
            certifyPreviousDayState.addTransition(logoutFailedState, inMotionEvent);

            // The exempt check either prompts for a duty status change or goes straight to the OTA
            // update step.
            settingDriverOffDutyIfExemptState.addTransition(promptingForOffDutyState, promptForDutyStatusChangeEvent);
            settingDriverOffDutyIfExemptState.addTransition(checkAndDoObcOtaUpdateState, relayEvent);

            promptingForOffDutyState.addTransition(checkAndDoObcOtaUpdateState, mWorkflowResponseDataTransitionEvent);
            promptingForOffDutyState.addTransition(checkAndDoObcOtaUpdateState, forceSkippedEvent);
            promptingForOffDutyState.addTransition(logoutFailedState, inMotionEvent);

            // Whether the update was not needed, was answered or was skipped, the flow continues
            // to stopping the OBC.
            checkAndDoObcOtaUpdateState.addTransition(stoppingObcIfNecessaryState, notNecessaryEvent);
            checkAndDoObcOtaUpdateState.addTransition(stoppingObcIfNecessaryState, mWorkflowResponseDataTransitionEvent);
            checkAndDoObcOtaUpdateState.addTransition(stoppingObcIfNecessaryState, forceSkippedEvent);
            checkAndDoObcOtaUpdateState.addTransition(logoutFailedState, inMotionEvent);

            stoppingObcIfNecessaryState.addTransition(showingLogoutFormIfNecessaryState, notNecessaryEvent);
            stoppingObcIfNecessaryState.addTransition(showingLogoutFormIfNecessaryState, successEvent);
            stoppingObcIfNecessaryState.addTransition(logoutFailedState, inMotionEvent);

            // Logout forms lead to the forced-logout duty status update in every non-failure case.
            showingLogoutFormIfNecessaryState.addTransition(updatingDutyStatusOnForcedLogoutState, notNecessaryEvent);
            showingLogoutFormIfNecessaryState.addTransition(updatingDutyStatusOnForcedLogoutState, mWorkflowResponseDataTransitionEvent);
            showingLogoutFormIfNecessaryState.addTransition(updatingDutyStatusOnForcedLogoutState, forceSkippedEvent);
            showingLogoutFormIfNecessaryState.addTransition(logoutFailedState, inMotionEvent);

            // This state and finishingLogoutState register no InMotion transition, so from here on
            // only success or the retained failure event moves the flow.
            updatingDutyStatusOnForcedLogoutState.addTransition(finishingLogoutState, notNecessaryEvent);
            updatingDutyStatusOnForcedLogoutState.addTransition(finishingLogoutState, successEvent);

            // Finishing either alerts about a change in ELD exemption or ends in success; the
            // alert step ends in success however it is dismissed.
            finishingLogoutState.addTransition(alertingEldExemptStatusChanged, new TransitionEvent<>(LogoutTransitionEvent.AlertExemptionChange.class));
            finishingLogoutState.addTransition(logoutSucceededState, successEvent);

            alertingEldExemptStatusChanged.addTransition(logoutSucceededState, mWorkflowResponseDataTransitionEvent);
            alertingEldExemptStatusChanged.addTransition(logoutSucceededState, forceSkippedEvent);
        }

        //Add failure transition to every state not success or failure
        List<State> allStates = new ArrayList<>();
        // Terminal states are listed too, so the loop further down registers them with addState.
        allStates.add(mAwaitingLogoutState);
        allStates.add(confirmingLogoutState);
        allStates.add(startingLogoutState);
        allStates.add(eldLogoutEntryState);
        allStates.add(promptingEndSpecialDrivingConditionAtLogoutState);
        allStates.add(promptingForOffDutyAtEldLogoutState);
        allStates.add(certifyPreviousDayState);
        allStates.add(settingDriverOffDutyIfExemptState);
        allStates.add(promptingForOffDutyState);
        allStates.add(checkAndDoObcOtaUpdateState);
        allStates.add(stoppingObcIfNecessaryState);
        allStates.add(showingLogoutFormIfNecessaryState);
        allStates.add(updatingDutyStatusOnForcedLogoutState);
        allStates.add(finishingLogoutState);
        allStates.add(alertingEldExemptStatusChanged);
        allStates.add(logoutSucceededState);
        allStates.add(logoutFailedState);

        for (State state : allStates)
        {
            // Terminal states get no outgoing failure transition; every other listed state can
            // jump to failure through the retained Failure event.
            if (state != logoutFailedState && state != logoutSucceededState)
            {
                state.addTransition(logoutFailedState, mLogoutFailedTransitionEvent);
            }
        }

        for (State state : allStates)
        {
            addState(state);
        }

        // The machine always begins in the awaiting state.
        setInitialActiveStateCallback(new IFunction0<State>()
        {
            @Override
            public State call()
            {
                return mAwaitingLogoutState;
            }
        });
    }

    /**
     * Replacing CachedValues drops anything the previous run stored. The switch is skipped when
     * the machine is already awaiting.
     */
    public void reset()
    {
        mCachedValues = new CachedValues();

        State activeState = getActiveState();
        if (activeState != mAwaitingLogoutState)
        {
            switchState(mAwaitingLogoutState);
        }
    }

    public <T> WorkflowStepInfo processEventSynchronously(T event)
    {
        // A fresh subject is created before posting, because a completed AsyncSubject would replay
        // the previous step's info instead of waiting for this one.
        mProcessing = AsyncSubject.create();
        getPubSub().post(event);
        Logger.get().d(LOG_TAG, "Waiting for result");
        // Blocks the calling thread until awaitInput completes the subject; an AsyncSubject emits
        // only its last value, and only on completion.
        WorkflowStepInfo stepInfo = mProcessing.blockingFirst();
        if (stepInfo != null)
        {
            return stepInfo;
        }
        // Fallback when no step info was delivered: the active step state's info if it has one,
        // else a failed result with the login-failure text.
        State activeState = getActiveState();
        if (activeState instanceof WorkflowStepState)
        {
            Logger.get().d(LOG_TAG, "Result is workflowstepstate");
            return ((WorkflowStepState) activeState).getStepInfo();
        }
        Logger.get().d(LOG_TAG, "Result is invalid");
        return new WorkflowResultInfo(false, IgnitionApp.getStringByResId(R.string.login_title_fail_login));
    }

    @Override
    public void awaitInput(WorkflowStepInfo stepInfo)
    {
        // Both calls are needed, because the AsyncSubject emits nothing until it completes. Once
        // it has completed, later calls are ignored until processEventSynchronously creates a new
        // subject.
        mProcessing.onNext(stepInfo);
        mProcessing.onComplete();
    }

    @Override
    public TransitionData getGenericFailure()
    {
        return getFailure(R.string.logout_generic_error);
    }

    @Override
    public TransitionData getFailure(int resId)
    {
        // Returning this data from a state fires the Failure transition registered on every
        // non-terminal state, with the resolved string as its message.
        return new TransitionData(new LogoutTransitionEvent.Failure(IgnitionApp.getStringByResId(resId)));
    }

    public LogoutTransitionEvent.LogoutParams getLogoutParams()
    {
        return mStartLogoutTransitionEvent.getEvent();
    }

    public LogoutTransitionEvent.Failure getLogoutFailureEvent()
    {
        return mLogoutFailedTransitionEvent.getEvent();
    }

    public void setWorkflowResultIntent(Intent intent)
    {
        getCachedValues().setWorkflowResultIntent(intent);
    }

    /**
     * True in every state other than awaiting, failed and succeeded, including while confirmation
     * is still pending.
     */
    public boolean isLogoutInProgress()
    {
        State activeState = getActiveState();
        return !(activeState instanceof AwaitingLogoutState) && !(activeState instanceof LogoutFailedState)
                && !(activeState instanceof LogoutSucceededState);
    }

    public CachedValues getCachedValues()
    {
        return mCachedValues;
    }

    /**
     * An inner class, replaced wholesale by reset. The intent setter is package-private, so
     * outside code sets it only through setWorkflowResultIntent on the machine.
     */
    public class CachedValues
    {
        /**
         * Chosen during the run to tell later states whether the ELD logout path is in use.
         */
        private boolean mUseEldLogoutProcess;
        private String mEldExemptionChangedMessage;
        private Intent mWorkflowResultIntent;

        public boolean useEldLogoutProcess()
        {
            return mUseEldLogoutProcess;
        }

        public void setUseEldLogoutProcess(boolean useEldLogoutProcess)
        {
            mUseEldLogoutProcess = useEldLogoutProcess;
        }

        public String getEldExemptionChangedMessage()
        {
            return mEldExemptionChangedMessage;
        }

        public void setEldExemptionChangedMessage(String eldExemptionChangedMessage)
        {
            mEldExemptionChangedMessage = eldExemptionChangedMessage;
        }

        public Intent getWorkflowResultIntent()
        {
            return mWorkflowResultIntent;
        }

        void setWorkflowResultIntent(Intent workflowResultIntent)
        {
            mWorkflowResultIntent = workflowResultIntent;
        }
    }
}
