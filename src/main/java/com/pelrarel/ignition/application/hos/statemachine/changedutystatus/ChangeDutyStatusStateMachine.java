/*
 * Drives a duty status change through a chain of checks and user prompts, ending in a succeeded or
 * a failed state. The constructor builds thirty states, each with its own int id, and links them
 * with transition events. Some links carry guards that choose a path from the pressed button id or
 * from a cached flag. Every state is then registered with the base class, and the machine starts
 * in the awaiting state. Callers push events through processEventSynchronously, which posts the
 * data and blocks until awaitInput hands back the next step info. A shared CachedValues object
 * carries flags between states and guards, and reset returns the machine to the awaiting state.
 */
package com.pelrarel.ignition.application.hos.statemachine.changedutystatus;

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
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.ChangeDutyStatusData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.CheckDutyStatusChangeData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.CheckOilfieldData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.DetectOnDutyTooEarlyData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.Failure;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.LogCertificationRequiredData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.ManualLocationRequiredData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.MissedBreakData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.PromptBigResetData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.PromptExitSleeperBerthTooEarlyData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.PromptOilfieldData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.PromptShortHaulChangeData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.SleeperBerthVehicleConfirmationData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.StartPersonalConveyanceSwitchData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.StartYardMoveSwitchData;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusTransitionEvent.Success;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.AwaitingDutyStatusChangeState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.ChangeDutyStatusFailedState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.ChangeDutyStatusSucceededState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.CheckDutyStatusChangeState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.CheckingIfGpsValidState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.CheckingIfShortHaulChangeAllowedState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.CheckingMissedBigResetPromptState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.CheckingOilfieldWaitStartState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.CompletingBigResetState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.CompletingDutyStatusChangeState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.ConfirmingSleeperBerthVehicleState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.FinishingPersonalConveyanceSwitchState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.FinishingYardMoveSwitchState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PerformingShortHaulChangeState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PreparingDutyStatusChangeState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PromptingCodriverIfExitingSleeperBerthTooEarly;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PromptingForBigResetState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PromptingForMissedBreakRemarkState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PromptingForOilfieldWaitState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PromptingIfOnDutyTooEarlyState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PromptingManualLocationState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PromptingSureForBigResetState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.PromptingToCertifyPreviousDayLogsState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.SavingManualLocationState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.StartingDutyStatusChangeState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.StartingPersonalConveyanceSwitchState;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.states.StartingYardMoveSwitchState;
import com.pelrarel.xrsmainlibs.R;

import io.reactivex.subjects.AsyncSubject;

import java.util.ArrayList;
import java.util.List;

/**
 * State machine to change a driver's duty status.
 */
public class ChangeDutyStatusStateMachine extends WorkflowStateMachine {

    /**
     * Tag for the debug and warning lines that processEventSynchronously writes.
     */
    private static final String LOG_TAG = ChangeDutyStatusStateMachine.class.getName();

    /**
     * Mutable scratch data reached by states and guards through getCachedValues. Being a
     * non-static inner class, each instance is tied to its enclosing machine. The getters and
     * setters do no checks, so each field holds its Java default (null, 0 or false) until
     * something writes it. Nothing in reset clears these fields.
     */
    public class CachedValues {
        private ChangeDutyStatusData mChangeDutyStatusData;
        private int mPreviousDutyStatus;
        private boolean mBigResetAlreadyPrompted;
        /**
         * The constructor's big reset guards set this to true when button 0 is pressed on a first
         * prompt. They set it to false when button 0 confirms on a sure prompt. Both routes then
         * enter a completing big reset state, so this flag is what tells the two apart.
         */
        private boolean mBigResetAccepted;
        private boolean mWasUsingOilfieldRule;
        /**
         * The oilfield wait prompt's guard sets this on every response, to whether the pressed
         * button id was 0.
         */
        private boolean mUsingOilfieldExemption;
        private HOSRulesResults mHOSRulesResults;
        /**
         * Filled through the machine's own setWorkflowResultIntent pass-through at the bottom of
         * the class.
         */
        private Intent mWorkflowResultIntent;
        /**
         * The two yard move Success guards read this flag. True routes to the prior day log
         * certification prompt; false goes straight to the succeeded state.
         */
        private boolean mIsFirstOnDutyOfDay;

        public ChangeDutyStatusData getChangeDutyStatusData() {
            return mChangeDutyStatusData;
        }

        public void setChangeDutyStatusData(ChangeDutyStatusData mChangeDutyStatusData) {
            this.mChangeDutyStatusData = mChangeDutyStatusData;
        }

        public int getPreviousDutyStatus() {
            return mPreviousDutyStatus;
        }

        public void setPreviousDutyStatus(int mPreviousDutyStatus) {
            this.mPreviousDutyStatus = mPreviousDutyStatus;
        }

        public boolean wasBigResetAlreadyPrompted() {
            return mBigResetAlreadyPrompted;
        }

        public void setBigResetAlreadyPrompted(boolean mBigResetAlreadyPrompted) {
            this.mBigResetAlreadyPrompted = mBigResetAlreadyPrompted;
        }

        public boolean isBigResetAccepted() {
            return mBigResetAccepted;
        }

        public void setBigResetAccepted(boolean mBigResetAccepted) {
            this.mBigResetAccepted = mBigResetAccepted;
        }

        public HOSRulesResults getHosRulesResults() {
            return mHOSRulesResults;
        }

        public void setHosRulesResults(HOSRulesResults mHOSRulesResults) {
            this.mHOSRulesResults = mHOSRulesResults;
        }

        public boolean isUsingOilfieldExemption() {
            return mUsingOilfieldExemption;
        }

        public void setUsingOilfieldExemption(boolean mUsingOilfieldExemption) {
            this.mUsingOilfieldExemption = mUsingOilfieldExemption;
        }

        public boolean wasUsingOilfieldRule() {
            return mWasUsingOilfieldRule;
        }

        public void setWasUsingOilfieldRule(boolean mWasUsingOilfieldRule) {
            this.mWasUsingOilfieldRule = mWasUsingOilfieldRule;
        }

        public Intent getWorkflowResultIntent() {
            return mWorkflowResultIntent;
        }

        public void setWorkflowResultIntent(Intent mWorkflowResultIntent) {
            this.mWorkflowResultIntent = mWorkflowResultIntent;
        }

        public boolean isFirstOnDutyOfDay() {
            return mIsFirstOnDutyOfDay;
        }

        public void setIsFirstOnDutyOfDay(boolean mIsFirstOnDutyOfDay) {
            this.mIsFirstOnDutyOfDay = mIsFirstOnDutyOfDay;
        }
    }

    /**
     * Not final because each processEventSynchronously call replaces it with a new, uncompleted
     * subject. An AsyncSubject emits its last value only once it completes, and after completing
     * it replays that old value. So awaitInput must both push the step info and complete the
     * subject before the blocked caller wakes.
     */
    private AsyncSubject<WorkflowStepInfo> mProcessing = AsyncSubject.create();

    /**
     * These three event objects are shared by many states. The change request leaves the awaiting
     * state, and the failure event is attached to every non-terminal state in the registration
     * loop. The workflow response event carries the button reply of every prompt. The getters
     * below expose all three to callers.
     */
    private final RetainedTransitionEvent<ChangeDutyStatusData> mChangeDutyStatusTransitionEvent = new RetainedTransitionEvent<>(ChangeDutyStatusData.class);
    private final RetainedTransitionEvent<ChangeDutyStatusTransitionEvent.Failure> mFailureTransitionEvent = new RetainedTransitionEvent<>(Failure.class);
    private final RetainedTransitionEvent<WorkflowResponseData> mWorkflowResponseTransitionEvent = new RetainedTransitionEvent<>(WorkflowResponseData.class);

    /**
     * Each of these plain events is used for one or more specific edges. Success in particular
     * leads to a different target depending on which state is active when it fires.
     */
    private final TransitionEvent<StartPersonalConveyanceSwitchData> mStartPersonalConveyanceSwitchTransitionEvent = new TransitionEvent<>(StartPersonalConveyanceSwitchData.class);
    private final TransitionEvent<StartYardMoveSwitchData> mStartYardMoveSwitchTransitionEvent = new TransitionEvent<>(StartYardMoveSwitchData.class);
    private final TransitionEvent<CheckDutyStatusChangeData> mManualDutyStatusChangeTransitionEvent = new TransitionEvent<>(CheckDutyStatusChangeData.class);
    private final TransitionEvent<Success> mSuccessTransitionEvent = new TransitionEvent<>(Success.class);
    private final TransitionEvent<PromptBigResetData> mPromptBigResetTransitionEvent = new TransitionEvent<>(PromptBigResetData.class);
    private final TransitionEvent<CheckOilfieldData> mCheckOilfieldWaitTransitionEvent = new TransitionEvent<>(CheckOilfieldData.class);
    private final TransitionEvent<PromptOilfieldData> mPromptOilfieldDataTransitionEvent = new TransitionEvent<>(PromptOilfieldData.class);
    private final TransitionEvent<ManualLocationRequiredData> mManualLocationRequiredTransitionEvent = new TransitionEvent<>(ManualLocationRequiredData.class);
    private final TransitionEvent<PromptShortHaulChangeData> mPromptShortHaulChangeTransitionEvent = new TransitionEvent<>(PromptShortHaulChangeData.class);
    private final TransitionEvent<MissedBreakData> mMissedBreakTransitionEvent = new TransitionEvent<>(MissedBreakData.class);
    private final TransitionEvent<LogCertificationRequiredData> mLogCertificationRequiredTransitionEvent = new TransitionEvent<>(LogCertificationRequiredData.class);
    private final TransitionEvent<DetectOnDutyTooEarlyData> mDetectOnDutyTooEarlyTransitionEvent = new TransitionEvent<>(DetectOnDutyTooEarlyData.class);
    private final TransitionEvent<PromptExitSleeperBerthTooEarlyData> mPromptExitSleeperBerthTooEarlyTransitionEvent = new TransitionEvent<>(PromptExitSleeperBerthTooEarlyData.class);
    private final TransitionEvent<SleeperBerthVehicleConfirmationData> mSleeperBerthVehicleConfirmationDataTransitionEvent = new TransitionEvent<>(SleeperBerthVehicleConfirmationData.class);

    /**
     * Numeric ids handed to the state constructors; each of the thirty states gets a distinct
     * value from 1 to 30.
     */
    private static final int STATE_AWAITING_DUTY_STATUS_CHANGE = 1;
    private static final int STATE_DUTY_STATUS_CHANGE_FAILED = 2;
    private static final int STATE_DUTY_STATUS_CHANGE_SUCCEEDED = 3;
    private static final int STATE_STARTING_DUTY_STATUS_CHANGE = 4;
    private static final int STATE_STARTING_PERSONAL_CONVEYANCE_SWITCH = 5;
    private static final int STATE_FINISHING_PERSONAL_CONVEYANCE_SWITCH = 6;
    private static final int STATE_STARTING_YARD_MOVE_SWITCH = 7;
    private static final int STATE_FINISHING_YARD_MOVE_SWITCH = 8;
    private static final int STATE_MANUAL_DUTY_STATUS_CHANGE = 9;

    /**
     * Ids for the first big reset pass, which is reached from the duty status check and rejoins at
     * the oilfield check.
     */
    private static final int STATE_PROMPTING_BIG_RESET = 10;
    private static final int STATE_COMPLETING_BIG_RESET = 11;
    private static final int STATE_PROMPTING_SURE_BIG_RESET = 12;

    private static final int STATE_CHECKING_OILFIELD_WAIT = 13;
    private static final int STATE_CHECKING_SHORT_HAUL_ELIGIBLE = 14;

    private static final int STATE_PROMPTING_MANUAL_LOCATION = 15;
    private static final int STATE_PROMPTING_OILFIELD_WAIT = 16;
    private static final int STATE_PERFORMING_SHORT_HAUL_CHANGE = 17;
    private static final int STATE_CHECKING_MISSED_BIG_RESET_PROMPT = 18;
    private static final int STATE_CHECKING_GPS_VALID = 19;

    /**
     * Ids for separate instances of the same three big reset classes. They form the second pass
     * after the short haul check, and completing that pass leads to the GPS check instead of the
     * oilfield check.
     */
    private static final int STATE_SECOND_CHECK_BIG_RESET_PROMPT = 20;
    private static final int STATE_SECOND_CHECK_BIG_RESET_SURE_PROMPT = 21;
    private static final int STATE_SECOND_CHECK_COMPLETING_BIG_RESET = 22;

    private static final int STATE_SAVING_MANUAL_LOCATION = 23;
    private static final int STATE_PREPARING_DUTY_STATUS_CHANGE = 24;
    private static final int STATE_COMPLETING_DUTY_STATUS_CHANGE = 25;
    private static final int STATE_PROMPTING_MISSED_BREAK_REMARK = 26;
    private static final int STATE_PROMPTING_LOG_CERTIFY = 27;
    private static final int STATE_PROMPTING_IF_ON_DUTY_TOO_EARLY = 28;
    private static final int STATE_PROMPTING_CODRIVER_EXIT_SB_TOO_EARLY = 29;
    private static final int STATE_CONFIRMING_SLEEPER_BERTH_VEHICLE = 30;

    /**
     * Kept as a field so that reset can compare against it and switch to it. The same object is
     * also the machine's initial state.
     */
    private final AwaitingDutyStatusChangeState mAwaitingDutyStatusChangeState;

    /**
     * One shared instance for the machine's lifetime; the shown code never replaces it.
     */
    private CachedValues mCachedValues = new CachedValues();

    /**
     * Creates every state first, then adds the edges between them. After that, a loop gives each
     * non-terminal state a failure edge and registers all states with the base class, and finally
     * the initial state callback is set.
     */
    public ChangeDutyStatusStateMachine(){
        super();

        // This local shadows the field of the same name. Both point to the same object after the
        // next line, and the initial state callback at the end captures this local.
        AwaitingDutyStatusChangeState mAwaitingDutyStatusChangeState
                = new AwaitingDutyStatusChangeState(this, STATE_AWAITING_DUTY_STATUS_CHANGE);
        this.mAwaitingDutyStatusChangeState = mAwaitingDutyStatusChangeState;
        ChangeDutyStatusFailedState failedState = new ChangeDutyStatusFailedState(this, STATE_DUTY_STATUS_CHANGE_FAILED);
        ChangeDutyStatusSucceededState succeededState = new ChangeDutyStatusSucceededState(this, STATE_DUTY_STATUS_CHANGE_SUCCEEDED);
        StartingDutyStatusChangeState startingDutyStatusChangeState = new StartingDutyStatusChangeState(this, STATE_STARTING_DUTY_STATUS_CHANGE);
        StartingPersonalConveyanceSwitchState startingPersonalConveyanceSwitchState = new StartingPersonalConveyanceSwitchState(this, STATE_STARTING_PERSONAL_CONVEYANCE_SWITCH);
        FinishingPersonalConveyanceSwitchState finishingPersonalConveyanceSwitchState = new FinishingPersonalConveyanceSwitchState(this, STATE_FINISHING_PERSONAL_CONVEYANCE_SWITCH);
        StartingYardMoveSwitchState startingYardMoveSwitchState = new StartingYardMoveSwitchState(this, STATE_STARTING_YARD_MOVE_SWITCH);
        FinishingYardMoveSwitchState finishingYardMoveSwitchState = new FinishingYardMoveSwitchState(this, STATE_FINISHING_YARD_MOVE_SWITCH);
        CheckDutyStatusChangeState checkDutyStatusChangeState = new CheckDutyStatusChangeState(this, STATE_MANUAL_DUTY_STATUS_CHANGE);
        PromptingForBigResetState promptingForBigResetState = new PromptingForBigResetState(this, STATE_PROMPTING_BIG_RESET);
        PromptingSureForBigResetState promptingSureForBigResetState = new PromptingSureForBigResetState(this, STATE_PROMPTING_SURE_BIG_RESET);
        CompletingBigResetState completingBigResetState = new CompletingBigResetState(this, STATE_COMPLETING_BIG_RESET);

        CheckingOilfieldWaitStartState checkingOilfieldWaitStartState = new CheckingOilfieldWaitStartState(this, STATE_CHECKING_OILFIELD_WAIT);
        PromptingManualLocationState promptingManualLocationState = new PromptingManualLocationState(this, STATE_PROMPTING_MANUAL_LOCATION);
        PromptingForOilfieldWaitState promptingForOilfieldWaitState = new PromptingForOilfieldWaitState(this, STATE_PROMPTING_OILFIELD_WAIT);
        CheckingIfShortHaulChangeAllowedState checkingIfShortHaulChangeAllowedState = new CheckingIfShortHaulChangeAllowedState(this, STATE_CHECKING_SHORT_HAUL_ELIGIBLE);
        PerformingShortHaulChangeState performingShortHaulChangeState = new PerformingShortHaulChangeState(this, STATE_PERFORMING_SHORT_HAUL_CHANGE);
        CheckingMissedBigResetPromptState checkingMissedBigResetPromptState = new CheckingMissedBigResetPromptState(this, STATE_CHECKING_MISSED_BIG_RESET_PROMPT);
        CheckingIfGpsValidState checkingIfGpsValidState = new CheckingIfGpsValidState(this, STATE_CHECKING_GPS_VALID);

        // Second, independent instances of the big reset prompt and completion classes. They share
        // class behavior with the first pass but have their own ids and outgoing transitions, so
        // one class can lead to different places.
        PromptingForBigResetState secondCheckPromptingForBigResetState = new PromptingForBigResetState(this, STATE_SECOND_CHECK_BIG_RESET_PROMPT);
        PromptingSureForBigResetState secondCheckPromptingSureForBigResetState = new PromptingSureForBigResetState(this, STATE_SECOND_CHECK_BIG_RESET_SURE_PROMPT);
        CompletingBigResetState secondCheckCompletingBigResetState = new CompletingBigResetState(this, STATE_SECOND_CHECK_COMPLETING_BIG_RESET);

        SavingManualLocationState savingManualLocationState = new SavingManualLocationState(this, STATE_SAVING_MANUAL_LOCATION);
        PreparingDutyStatusChangeState preparingDutyStatusChangeState = new PreparingDutyStatusChangeState(this, STATE_PREPARING_DUTY_STATUS_CHANGE);
        CompletingDutyStatusChangeState completingDutyStatusChangeState = new CompletingDutyStatusChangeState(this, STATE_COMPLETING_DUTY_STATUS_CHANGE);
        PromptingForMissedBreakRemarkState promptingForMissedBreakRemarkState = new PromptingForMissedBreakRemarkState(this, STATE_PROMPTING_MISSED_BREAK_REMARK);
        PromptingToCertifyPreviousDayLogsState promptingToCertifyPreviousDayLogs = new PromptingToCertifyPreviousDayLogsState(this, STATE_PROMPTING_LOG_CERTIFY);
        PromptingIfOnDutyTooEarlyState promptingIfOnDutyTooEarlyState = new PromptingIfOnDutyTooEarlyState(this, STATE_PROMPTING_IF_ON_DUTY_TOO_EARLY);
        PromptingCodriverIfExitingSleeperBerthTooEarly promptingCodriverIfExitingSleeperBerthTooEarly = new PromptingCodriverIfExitingSleeperBerthTooEarly(this, STATE_PROMPTING_CODRIVER_EXIT_SB_TOO_EARLY);
        ConfirmingSleeperBerthVehicleState confirmingSleeperBerthVehicleState = new ConfirmingSleeperBerthVehicleState(this, STATE_CONFIRMING_SLEEPER_BERTH_VEHICLE);
        
        // The change request event is the only way out of the awaiting state, apart from the
        // failure edge added in the loop.
        mAwaitingDutyStatusChangeState.addTransition(startingDutyStatusChangeState, mChangeDutyStatusTransitionEvent);

        // The start state branches by which event fires: personal conveyance, yard move, the full
        // manual check, a direct success, or a sleeper berth vehicle confirmation.
        startingDutyStatusChangeState.addTransition(startingPersonalConveyanceSwitchState, mStartPersonalConveyanceSwitchTransitionEvent);
        startingDutyStatusChangeState.addTransition(startingYardMoveSwitchState, mStartYardMoveSwitchTransitionEvent);
        startingDutyStatusChangeState.addTransition(checkDutyStatusChangeState, mManualDutyStatusChangeTransitionEvent);
        startingDutyStatusChangeState.addTransition(succeededState, mSuccessTransitionEvent);
        startingDutyStatusChangeState.addTransition(confirmingSleeperBerthVehicleState, mSleeperBerthVehicleConfirmationDataTransitionEvent);

        // Sleeper berth confirmation: button 0 goes on to the full duty status check, and button 1
        // fails with the sleeper berth inspection warning. Any other id matches neither guard, so
        // neither transition is taken.
        confirmingSleeperBerthVehicleState.addTransition(
                checkDutyStatusChangeState,
                mWorkflowResponseTransitionEvent,
                new IFunction1<WorkflowResponseData, Boolean>() {
                    @Override
                    public Boolean call(WorkflowResponseData data) {
                        return data.getButtonPressedId() == 0;
                    }
                });

        confirmingSleeperBerthVehicleState.addTransition(
                failedState,
                mWorkflowResponseTransitionEvent,
                new IFunction1<WorkflowResponseData, Boolean>() {
                    @Override
                    public Boolean call(WorkflowResponseData data) {

                        // The warning text is stored on the shared failure event before the guard
                        // returns true. That way the failed state's incoming event carries this
                        // message.
                        if (data.getButtonPressedId() == 1) {
                            mFailureTransitionEvent.setEvent(new Failure(IgnitionApp.getStringByResId(R.string.hos_status_change_warning_sb_must_perform_per_inspection)));
                            return true;
                        }

                        return false;
                    }
                });

        // Personal conveyance and yard move starts either succeed into their finishing states or
        // fall back to the full manual check.
        startingPersonalConveyanceSwitchState.addTransition(finishingPersonalConveyanceSwitchState, mSuccessTransitionEvent);
        startingPersonalConveyanceSwitchState.addTransition(checkDutyStatusChangeState, mManualDutyStatusChangeTransitionEvent);
        startingYardMoveSwitchState.addTransition(finishingYardMoveSwitchState, mSuccessTransitionEvent);
        startingYardMoveSwitchState.addTransition(checkDutyStatusChangeState, mManualDutyStatusChangeTransitionEvent);

        // A personal conveyance finish always succeeds, unlike the yard move finish below, which
        // branches on a cached flag.
        finishingPersonalConveyanceSwitchState.addTransition(succeededState, mSuccessTransitionEvent);
        // The two yard move Success guards test the same cached flag with opposite results, so
        // exactly one of them matches. For example, when isFirstOnDutyOfDay is true this guard
        // returns false and the next one routes to the log certification prompt.
        finishingYardMoveSwitchState.addTransition(succeededState, mSuccessTransitionEvent, new IFunction1<Success, Boolean>() {
            @Override
            public Boolean call(Success data) {
                return !getCachedValues().isFirstOnDutyOfDay();
            }
        });

        finishingYardMoveSwitchState.addTransition(promptingToCertifyPreviousDayLogs, mSuccessTransitionEvent, new IFunction1<Success, Boolean>() {
            @Override
            public Boolean call(Success data) {
                return getCachedValues().isFirstOnDutyOfDay();
            }
        });

        // After the manual check, the flow can prompt a big reset, warn about going on duty too
        // early, warn a codriver leaving the sleeper berth too early, go to the oilfield check, or
        // succeed outright.
        checkDutyStatusChangeState.addTransition(promptingForBigResetState, mPromptBigResetTransitionEvent);
        checkDutyStatusChangeState.addTransition(promptingIfOnDutyTooEarlyState, mDetectOnDutyTooEarlyTransitionEvent);
        checkDutyStatusChangeState.addTransition(checkingOilfieldWaitStartState, mCheckOilfieldWaitTransitionEvent);
        checkDutyStatusChangeState.addTransition(succeededState, mSuccessTransitionEvent);
        checkDutyStatusChangeState.addTransition(promptingCodriverIfExitingSleeperBerthTooEarly, mPromptExitSleeperBerthTooEarlyTransitionEvent);

        // Codriver sleeper berth prompt: button 0 goes on to the oilfield check, and button 1
        // cancels with the user cancellation message. Other ids match neither guard.
        promptingCodriverIfExitingSleeperBerthTooEarly.addTransition(
                checkingOilfieldWaitStartState,
                mWorkflowResponseTransitionEvent,
                new IFunction1<WorkflowResponseData, Boolean>() {
                    @Override
                    public Boolean call(WorkflowResponseData data) {
                        return data.getButtonPressedId() == 0;
                    }
                });

        promptingCodriverIfExitingSleeperBerthTooEarly.addTransition(
                failedState,
                mWorkflowResponseTransitionEvent,
                new IFunction1<WorkflowResponseData, Boolean>() {
                    @Override
                    public Boolean call(WorkflowResponseData data) {

                        if (data.getButtonPressedId() == 1) {
                            mFailureTransitionEvent.setEvent(new Failure(IgnitionApp.getStringByResId(R.string.hos_change_duty_status_canceled_by_user)));
                            return true;
                        }

                        return false;
                    }
                });

        // A Success from this state skips straight to the oilfield check. The workflow response
        // path with button 0 also continues to the oilfield check, so the oilfield wait prompt
        // is still evaluated.
        promptingIfOnDutyTooEarlyState.addTransition(checkingOilfieldWaitStartState, mSuccessTransitionEvent);
        promptingIfOnDutyTooEarlyState.addTransition(
                checkingOilfieldWaitStartState,
                mWorkflowResponseTransitionEvent,
                new IFunction1<WorkflowResponseData, Boolean>() {
                    @Override
                    public Boolean call(WorkflowResponseData data) {
                        return data.getButtonPressedId() == 0;
                    }
                });

        // Button 1 cancels with the same user cancellation text as the codriver prompt, set on the
        // failure event before the transition.
        promptingIfOnDutyTooEarlyState.addTransition(
                failedState,
                mWorkflowResponseTransitionEvent,
                new IFunction1<WorkflowResponseData, Boolean>() {
                    @Override
                    public Boolean call(WorkflowResponseData data) {

                        if (data.getButtonPressedId() == 1) {
                            mFailureTransitionEvent.setEvent(new Failure(IgnitionApp.getStringByResId(R.string.hos_change_duty_status_canceled_by_user)));
                            return true;
                        }

                        return false;
                    }
                });

        // Big reset first prompt: button 0 records acceptance and goes to completion. Any other
        // id, not just 1, moves to the sure prompt through the next guard.
        promptingForBigResetState.addTransition(completingBigResetState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {

                if (data.getButtonPressedId() == 0) {
                    getCachedValues().setBigResetAccepted(true);
                    return true;
                }

                return false;
            }
        });

        promptingForBigResetState.addTransition(promptingSureForBigResetState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {
                return data.getButtonPressedId() != 0;
            }
        });

        // Sure prompt: button 1 goes back to the first prompt, and button 0 goes to completion
        // with acceptance recorded as false. For example, pressing 1 on the first prompt and then
        // 0 here completes the big reset with mBigResetAccepted false. Pressing 0 on the first
        // prompt completes it with true.
        promptingSureForBigResetState.addTransition(promptingForBigResetState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {
                return data.getButtonPressedId() == 1;
            }
        });

        promptingSureForBigResetState.addTransition(completingBigResetState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {

                if (data.getButtonPressedId() == 0) {
                    getCachedValues().setBigResetAccepted(false);
                    return true;
                }

                return false;
            }
        });

        // After the first big reset pass, the flow rejoins the main path at the oilfield check.
        completingBigResetState.addTransition(checkingOilfieldWaitStartState, mSuccessTransitionEvent);
        // The oilfield check either prompts the user about an oilfield wait or passes straight
        // through to the short haul check.
        checkingOilfieldWaitStartState.addTransition(promptingForOilfieldWaitState, mPromptOilfieldDataTransitionEvent);
        checkingOilfieldWaitStartState.addTransition(checkingIfShortHaulChangeAllowedState, mSuccessTransitionEvent);
        // This guard always returns true, so any response leaves the oilfield prompt. It records
        // button 0 as using the exemption and any other id as not using it.
        promptingForOilfieldWaitState.addTransition(checkingIfShortHaulChangeAllowedState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {
                getCachedValues().setUsingOilfieldExemption(data.getButtonPressedId() == 0);
                return true;
            }
        });
        // The short haul check either passes straight to the missed big reset check or prompts
        // first. Any response to the short haul prompt moves on without a guard.
        checkingIfShortHaulChangeAllowedState.addTransition(checkingMissedBigResetPromptState, mSuccessTransitionEvent);
        checkingIfShortHaulChangeAllowedState.addTransition(performingShortHaulChangeState, mPromptShortHaulChangeTransitionEvent);
        performingShortHaulChangeState.addTransition(checkingMissedBigResetPromptState, mWorkflowResponseTransitionEvent);

        // A Success from the missed big reset check skips the second pass and goes directly to the
        // GPS check. The prompt event opens the second big reset pass instead.
        checkingMissedBigResetPromptState.addTransition(checkingIfGpsValidState, mSuccessTransitionEvent);
        checkingMissedBigResetPromptState.addTransition(secondCheckPromptingForBigResetState, mPromptBigResetTransitionEvent);

        // Same button rules as the first pass: 0 accepts, anything else asks again on the sure
        // prompt. Here, though, completion leads to the GPS check.
        secondCheckPromptingForBigResetState.addTransition(secondCheckCompletingBigResetState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {

                if (data.getButtonPressedId() == 0) {
                    getCachedValues().setBigResetAccepted(true);
                    return true;
                }

                return false;
            }
        });

        secondCheckPromptingForBigResetState.addTransition(secondCheckPromptingSureForBigResetState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {
                return data.getButtonPressedId() != 0;
            }
        });

        secondCheckPromptingSureForBigResetState.addTransition(secondCheckPromptingForBigResetState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {
                return data.getButtonPressedId() == 1;
            }
        });

        // On the second sure prompt, button 0 completes with acceptance recorded as false, just as
        // in the first pass.
        secondCheckPromptingSureForBigResetState.addTransition(secondCheckCompletingBigResetState, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>() {
            @Override
            public Boolean call(WorkflowResponseData data) {

                if (data.getButtonPressedId() == 0) {
                    getCachedValues().setBigResetAccepted(false);
                    return true;
                }

                return false;
            }
        });

        // The GPS check either succeeds into preparation or asks for a manual location. The
        // location prompt can succeed directly, or on any response save the entered location
        // first. All three routes converge on preparing the change.
        secondCheckCompletingBigResetState.addTransition(checkingIfGpsValidState, mSuccessTransitionEvent);
        checkingIfGpsValidState.addTransition(preparingDutyStatusChangeState, mSuccessTransitionEvent);
        checkingIfGpsValidState.addTransition(promptingManualLocationState, mManualLocationRequiredTransitionEvent);
        promptingManualLocationState.addTransition(preparingDutyStatusChangeState, mSuccessTransitionEvent);
        promptingManualLocationState.addTransition(savingManualLocationState, mWorkflowResponseTransitionEvent);
        savingManualLocationState.addTransition(preparingDutyStatusChangeState, mSuccessTransitionEvent);
        // Preparation goes to completion, detouring through the missed break remark prompt when a
        // missed break event fires. Any response to that prompt continues to completion.
        preparingDutyStatusChangeState.addTransition(completingDutyStatusChangeState, mSuccessTransitionEvent);
        preparingDutyStatusChangeState.addTransition(promptingForMissedBreakRemarkState, mMissedBreakTransitionEvent);
        promptingForMissedBreakRemarkState.addTransition(completingDutyStatusChangeState, mWorkflowResponseTransitionEvent);
        // Completion can hand off to the personal conveyance or yard move finishing states, go to
        // the log certification prompt, or succeed. A yard move finish then checks the first on
        // duty flag again.
        completingDutyStatusChangeState.addTransition(finishingPersonalConveyanceSwitchState, mStartPersonalConveyanceSwitchTransitionEvent);
        completingDutyStatusChangeState.addTransition(finishingYardMoveSwitchState, mStartYardMoveSwitchTransitionEvent);
        completingDutyStatusChangeState.addTransition(promptingToCertifyPreviousDayLogs, mLogCertificationRequiredTransitionEvent);
        completingDutyStatusChangeState.addTransition(succeededState, mSuccessTransitionEvent);
        // Any response to the log certification prompt ends in success.
        promptingToCertifyPreviousDayLogs.addTransition(succeededState, mWorkflowResponseTransitionEvent);

        // Every constructed state must appear in this list, because the list drives both the
        // failure edges and registration. A state left out would never be passed to addState.
        List<State> stateList = new ArrayList<>();
        stateList.add(mAwaitingDutyStatusChangeState);
        stateList.add(failedState);
        stateList.add(succeededState);
        stateList.add(startingDutyStatusChangeState);
        stateList.add(startingPersonalConveyanceSwitchState);
        stateList.add(finishingPersonalConveyanceSwitchState);
        stateList.add(startingYardMoveSwitchState);
        stateList.add(finishingYardMoveSwitchState);
        stateList.add(checkDutyStatusChangeState);
        stateList.add(promptingForBigResetState);
        stateList.add(promptingSureForBigResetState);
        stateList.add(completingBigResetState);
        stateList.add(promptingManualLocationState);
        stateList.add(checkingOilfieldWaitStartState);
        stateList.add(promptingForOilfieldWaitState);
        stateList.add(checkingIfShortHaulChangeAllowedState);
        stateList.add(performingShortHaulChangeState);
        stateList.add(checkingMissedBigResetPromptState);
        stateList.add(checkingIfGpsValidState);
        stateList.add(secondCheckPromptingForBigResetState);
        stateList.add(secondCheckPromptingSureForBigResetState);
        stateList.add(secondCheckCompletingBigResetState);
        stateList.add(savingManualLocationState);
        stateList.add(preparingDutyStatusChangeState);
        stateList.add(completingDutyStatusChangeState);
        stateList.add(promptingForMissedBreakRemarkState);
        stateList.add(promptingToCertifyPreviousDayLogs);
        stateList.add(promptingIfOnDutyTooEarlyState);
        stateList.add(promptingCodriverIfExitingSleeperBerthTooEarly);
        stateList.add(confirmingSleeperBerthVehicleState);

        for (State currentState : stateList) {
            // The two terminal states are skipped, so they get no failure edge.
            if (currentState != failedState && currentState != succeededState) {
                currentState.addTransition(failedState, mFailureTransitionEvent);
            }

            addState(currentState);
        }

        // The callback returns the awaiting state, so the machine starts there.
        setInitialActiveStateCallback(new IFunction0<State>() {
            @Override
            public State call() {
                return mAwaitingDutyStatusChangeState;
            }
        });
    }

    /**
     * Wraps a Failure, holding the string resolved from the given resource id, in transition data.
     * The raw TransitionData return type leaves the payload unchecked for callers.
     */
    @Override
    public TransitionData getFailure(int messageResId) {
        return new TransitionData<>(new Failure(IgnitionApp.getStringByResId(messageResId)));
    }

    /**
     * Uses the same generic failure text that processEventSynchronously returns when it finds no
     * step info.
     */
    @Override
    public TransitionData getGenericFailure() {
        return getFailure(R.string.hos_duty_status_change_generic_failure);
    }

    /**
     * Completes the subject created by the current processEventSynchronously call. onNext alone
     * would not release the waiter, because an AsyncSubject emits only on completion. Once
     * completed, the subject ignores further calls until the next processEventSynchronously
     * replaces it.
     */
    @Override
    public void awaitInput(WorkflowStepInfo stepInfo) {
        mProcessing.onNext(stepInfo);
        mProcessing.onComplete();
    }

    /**
     * This method is called to process an event and wait for the result in order to be able to return a step info.
     */
    public <T> WorkflowStepInfo processEventSynchronously(T data) {
        // The subject must be replaced before posting, because awaitInput may run during the post.
        // It must complete this call's subject, not the previous one that is already completed.
        mProcessing = AsyncSubject.create();

        // Hands the data to the base class's pub-sub. The wait below lasts until awaitInput
        // completes the new subject; if awaitInput is never called, the thread waits indefinitely.
        getPubSub().post(data);

        Logger.get().d(LOG_TAG, "Waiting for result");

        // Blocks the calling thread until the subject completes and yields its last value.
        WorkflowStepInfo result = mProcessing.blockingFirst();

        // A step info delivered through awaitInput takes priority over inspecting the active
        // state.
        if(result != null)
        {
            return result;
        }

        // Fallback: return the active state's own step info when it is a workflow step. Otherwise
        // log the state and report a generic failure result.
        State activeState = getActiveState();

        if (activeState instanceof WorkflowStepState) {
            Logger.get().d(LOG_TAG, "Result is workflowstepstate");
            return ((WorkflowStepState) activeState).getStepInfo();
        } else {
            Logger.get().w(LOG_TAG, "Result is invalid: activeState=" + describeActiveStateForLog(activeState));
            return new WorkflowResultInfo(false, IgnitionApp.getStringByResId(R.string.hos_duty_status_change_generic_failure));
        }
    }

    /**
     * Package-private and null-safe, so the warning log never dereferences a null active state.
     */
    static String describeActiveStateForLog(State activeState) {
        return activeState != null ? activeState.getName() : "null";
    }

    /**
     * Lets callers put a message on the failure event through setEvent, as the constructor's
     * guards do with the field directly.
     */
    public RetainedTransitionEvent<Failure> getFailureTransitionEvent() {
        return mFailureTransitionEvent;
    }

    public RetainedTransitionEvent<ChangeDutyStatusData> getChangeDutyStatusTransitionEvent() {
        return mChangeDutyStatusTransitionEvent;
    }

    public RetainedTransitionEvent<WorkflowResponseData> getWorkflowResponseTransitionEvent() {
        return mWorkflowResponseTransitionEvent;
    }

    /**
     * Reset the state machine to the default AWAITING state.
     */
    public void reset() {
        // Skipping the switch when already awaiting avoids a needless switch into the same state.
        // CachedValues is left untouched, so values written in an earlier run stay until they are
        // overwritten.
        State activeState = getActiveState();

        if (activeState != mAwaitingDutyStatusChangeState) {
            switchState(mAwaitingDutyStatusChangeState);
        }
    }

    /**
     * Returns the single shared instance, not a copy, so any change is seen by every state and
     * guard.
     */
    public CachedValues getCachedValues() {
        return mCachedValues;
    }

    /**
     * Pass-through that stores the intent in the shared cached values.
     */
    public void setWorkflowResultIntent(Intent intent) {
        getCachedValues().setWorkflowResultIntent(intent);
    }
}
