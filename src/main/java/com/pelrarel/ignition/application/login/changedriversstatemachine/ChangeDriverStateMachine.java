/*
 * Runs the driver-change workflow as a finite state machine. The constructor builds fifteen
 * states, wires transitions that fire on typed events posted through the machine's pub-sub, and
 * makes the awaiting-driver-change state the initial one. Callers drive it through
 * processEventSynchronously, which posts one event and blocks until some state hands back step
 * info via awaitInput, turning the asynchronous machine into a request-and-response call. Every
 * state except the succeeded and failed ones can jump to failed on the retained failure event, and
 * reset returns the machine to the awaiting state.
 */
package com.pelrarel.ignition.application.login.changedriversstatemachine;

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
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.AlertingVehicleComboUnsafeState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.AwaitingDriverChangeState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.ChangeDriverFailedState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.ChangeDriverSucceededState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.ChangingDriverState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.CheckingCanChangeState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.CheckingPostTripRequiredState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.CheckingSafeToOperateRequiredState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.ConfirmingSwitchState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.CreatingSafetyRemarkState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.EndingOilfieldState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.PromptingEndOilfieldState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.PromptingSafeToOperateState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.PromptingSureUnsafeState;
import com.pelrarel.ignition.application.login.changedriversstatemachine.states.SettingVehicleComboUnsafeState;
import com.pelrarel.xrsmainlibs.R;

import io.reactivex.subjects.AsyncSubject;

import java.util.ArrayList;
import java.util.List;

public class ChangeDriverStateMachine extends WorkflowStateMachine
{
    private static final String LOG_TAG = ChangeDriverStateMachine.class.getCanonicalName();

    /**
     * These ids are handed to each state's constructor; succeeded is 14 and failed is 15, out of
     * declaration order.
     */
    private static final int STATE_AWAITING_DRIVER_CHANGE = 1;
    private static final int STATE_CHECKING_CAN_CHANGE = 2;
    private static final int STATE_CONFIRMING_SWITCH = 3;
    private static final int STATE_PROMPTING_END_OILFIELD = 4;
    private static final int STATE_ENDING_OILFIELD = 5;
    private static final int STATE_CHECKING_SAFETOOPERATE_REQUIRED = 6;
    private static final int STATE_PROMPTING_SAFE_TO_OPERATE = 7;
    private static final int STATE_CREATING_SAFETY_REMARK = 8;
    private static final int STATE_CHANGING_DRIVER = 9;
    private static final int STATE_CHECKING_POST_TRIP_REQUIRED = 10;
    private static final int STATE_PROMPTING_SURE_UNSAFE = 11;
    private static final int STATE_ALERTING_VEHICLE_COMBO_UNSAFE = 12;
    private static final int STATE_SETTING_VEHICLE_COMBO_UNSAFE = 13;
    private static final int STATE_CHANGE_FAILED = 15;
    private static final int STATE_CHANGE_SUCCEEDED = 14;

    /**
     * Replaced at the start of each processEventSynchronously call. An AsyncSubject releases its
     * last value only on onComplete, which awaitInput supplies.
     */
    private AsyncSubject<WorkflowStepInfo> mProcessing = AsyncSubject.create();
    /**
     * Built in a field initializer, so it exists before the constructor wires it. It is kept as a
     * field because reset and the initial-state callback compare against it or return it.
     */
    private AwaitingDriverChangeState mAwaitingChangeState = new AwaitingDriverChangeState(this, STATE_AWAITING_DRIVER_CHANGE);
    public ChangeDriverStateMachine()
    {
        // Each state receives this machine and its id. The transition event fields declared at the
        // bottom of the class are instance initializers, which run before this constructor body,
        // so they are already set when the wiring below uses them.
        CheckingCanChangeState checkingCanChange = new CheckingCanChangeState(this, STATE_CHECKING_CAN_CHANGE);
        PromptingEndOilfieldState promptingEndOilfield = new PromptingEndOilfieldState(this, STATE_PROMPTING_END_OILFIELD);
        ConfirmingSwitchState confirmingSwitch = new ConfirmingSwitchState(this, STATE_CONFIRMING_SWITCH);
        EndingOilfieldState endingOilfield = new EndingOilfieldState(this, STATE_ENDING_OILFIELD);
        CheckingSafeToOperateRequiredState checkingSafeToOperate = new CheckingSafeToOperateRequiredState(this, STATE_CHECKING_SAFETOOPERATE_REQUIRED);
        ChangingDriverState changingDriver = new ChangingDriverState(this, STATE_CHANGING_DRIVER);
        PromptingSafeToOperateState promptingSafeToOperate = new PromptingSafeToOperateState(this, STATE_PROMPTING_SAFE_TO_OPERATE);
        CreatingSafetyRemarkState creatingSafetyRemark = new CreatingSafetyRemarkState(this, STATE_CREATING_SAFETY_REMARK);
        CheckingPostTripRequiredState checkingPostTrip = new CheckingPostTripRequiredState(this, STATE_CHECKING_POST_TRIP_REQUIRED);
        PromptingSureUnsafeState promptingSureUnsafe = new PromptingSureUnsafeState(this, STATE_PROMPTING_SURE_UNSAFE);
        AlertingVehicleComboUnsafeState alertingComboUnsafe = new AlertingVehicleComboUnsafeState(this, STATE_ALERTING_VEHICLE_COMBO_UNSAFE);
        SettingVehicleComboUnsafeState settingComboUnsafe = new SettingVehicleComboUnsafeState(this, STATE_SETTING_VEHICLE_COMBO_UNSAFE);
        ChangeDriverFailedState changeDriverFailed = new ChangeDriverFailedState(this, STATE_CHANGE_FAILED);
        ChangeDriverSucceededState changeDriverSucceeded = new ChangeDriverSucceededState(this, STATE_CHANGE_SUCCEEDED);

        // Ignition pressed
        mAwaitingChangeState.addTransition(checkingCanChange, mChangeDriversTransitionEvent);

        // Is okay to change at all?
        checkingCanChange.addTransition(promptingEndOilfield, mOilfieldActiveTransitionEvent);
        // A Success event skips the oilfield prompt and goes straight to confirming the switch.
        checkingCanChange.addTransition(confirmingSwitch, mSuccessTransitionEvent);

        // Prompting to end oilfield?
        promptingEndOilfield.addTransition(endingOilfield, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {

            // Both transitions out of this prompt listen for the same WorkflowResponseData event,
            // and their predicates decide: button 0 moves on to ending the oilfield, and any other
            // button leads to the failed state.
            @Override
            public Boolean call(WorkflowResponseData workflowResponseData)
            {
                return workflowResponseData.getButtonPressedId() == 0; // Yes
            }
        });
        promptingEndOilfield.addTransition(changeDriverFailed, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {

            @Override
            public Boolean call(WorkflowResponseData workflowResponseData)
            {
                // The predicate stores a canceled-by-user Failure in the retained failure event
                // each time it is evaluated, before testing the button.
                mFailureTransitionEvent.setEvent(new ChangeDriverTransitionEvent.Failure(IgnitionApp.getStringByResId(R.string.login_change_driver_canceled_by_user))); // No
                return workflowResponseData.getButtonPressedId() != 0;
            }
        });

        // Ending oilfield
        endingOilfield.addTransition(confirmingSwitch, mSuccessTransitionEvent);

        // Confirming switch
        confirmingSwitch.addTransition(checkingSafeToOperate, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {

            // Same yes/no split: button 0 continues to the safe-to-operate check, and any other
            // button cancels with the same user-canceled message.
            @Override
            public Boolean call(WorkflowResponseData workflowResponseData)
            {
                return workflowResponseData.getButtonPressedId() == 0; // Yes
            }
        });
        confirmingSwitch.addTransition(changeDriverFailed, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {

            @Override
            public Boolean call(WorkflowResponseData workflowResponseData)
            {
                mFailureTransitionEvent.setEvent(new ChangeDriverTransitionEvent.Failure(IgnitionApp.getStringByResId(R.string.login_change_driver_canceled_by_user))); // No
                return workflowResponseData.getButtonPressedId() != 0;
            }
        });

        // Checking for safetooperate
        checkingSafeToOperate.addTransition(promptingSafeToOperate, mDvirRequiredTransitionEvent);
        // A SafeToOperateRequired event opens the safe-to-operate prompt. The ChangeDriver event,
        // the same type that leaves the awaiting state, skips the prompt and goes to changing the
        // driver.
        checkingSafeToOperate.addTransition(changingDriver, mChangeDriversTransitionEvent);

        // Prompting safe to operate
        promptingSafeToOperate.addTransition(creatingSafetyRemark, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {

            // Button 0 records a safety remark, whose Success leads to changing the driver.
            @Override
            public Boolean call(WorkflowResponseData workflowResponseData)
            {
                return workflowResponseData.getButtonPressedId() == 0;
            }
        });
        promptingSafeToOperate.addTransition(checkingPostTrip, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {

            @Override
            public Boolean call(WorkflowResponseData workflowResponseData)
            {
                // Any other button goes to the post-trip check, whose Success then asks whether
                // the driver is sure the vehicle is unsafe.
                return workflowResponseData.getButtonPressedId() != 0;
            }
        });

        // Creating Safety remark.
        creatingSafetyRemark.addTransition(changingDriver, mSuccessTransitionEvent);

        // Checking post trip
        checkingPostTrip.addTransition(promptingSureUnsafe, mSuccessTransitionEvent);

        // Prompting sure unsafe
        promptingSureUnsafe.addTransition(promptingSafeToOperate, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {

            @Override
            public Boolean call(WorkflowResponseData workflowResponseData)
            {
                // Answering 0 here goes back to the safe-to-operate prompt, so the two prompts can
                // alternate until the driver picks a remark or confirms unsafe.
                return workflowResponseData.getButtonPressedId() == 0;
            }
        });
        // Any other button leads to the unsafe-combo alert, which moves on after any response. The
        // next state marks the combo unsafe and then changes the driver.
        promptingSureUnsafe.addTransition(alertingComboUnsafe, mWorkflowResponseTransitionEvent, new IFunction1<WorkflowResponseData, Boolean>()
        {

            @Override
            public Boolean call(WorkflowResponseData workflowResponseData)
            {
                return workflowResponseData.getButtonPressedId() != 0;
            }
        });

        //Alerting VComboUnsafe
        alertingComboUnsafe.addTransition(settingComboUnsafe, mWorkflowResponseTransitionEvent);

        //Setting VComboUnsafe
        settingComboUnsafe.addTransition(changingDriver, mSuccessTransitionEvent);

        // Changing driver
        changingDriver.addTransition(changeDriverSucceeded, mSuccessTransitionEvent);

        // Gathered once so that the failure wiring and the registration below cover the same
        // fifteen states.
        List<State> states = new ArrayList<State>();
        states.add(mAwaitingChangeState);
        states.add(checkingCanChange);
        states.add(promptingEndOilfield);
        states.add(endingOilfield);
        states.add(confirmingSwitch);
        states.add(changeDriverFailed);
        states.add(changeDriverSucceeded);
        states.add(checkingSafeToOperate);
        states.add(promptingSafeToOperate);
        states.add(creatingSafetyRemark);
        states.add(checkingPostTrip);
        states.add(changingDriver);
        states.add(promptingSureUnsafe);
        states.add(alertingComboUnsafe);
        states.add(settingComboUnsafe);

        for (State state : states)
        {
            // The two end states get no failure transition. With no outgoing transitions at all,
            // they stay active until reset switches away.
            if (state != changeDriverFailed
                    && state != changeDriverSucceeded)
            {
                state.addTransition(changeDriverFailed, mFailureTransitionEvent);
            }
        }

        for (State state : states)
        {
            addState(state);
        }

        // The awaiting state is the starting point, the same one reset brings the machine back to.
        setInitialActiveStateCallback(new IFunction0<State>()
        {
            @Override
            public State call()
            {
                return mAwaitingChangeState;
            }
        });
    }

    public void reset()
    {
        // Switches only when another state is active, so the machine is not re-entered into the
        // state it is already in.
        if (getActiveState() != mAwaitingChangeState)
            switchState(mAwaitingChangeState);
    }

    @Override
    public void awaitInput(WorkflowStepInfo stepInfo)
    {
        // Completing the subject right after emitting unblocks processEventSynchronously. Once
        // completed, the subject ignores further calls, so only the first step info per posted
        // event reaches the caller.
        mProcessing.onNext(stepInfo);
        mProcessing.onComplete();
    }

    /**
     * Calls must not overlap: each one replaces the shared mProcessing subject, so overlapping
     * calls could wait on each other's results.
     */
    public <T> WorkflowStepInfo processEventSynchronously(T event)
    {
        // A fresh subject is created before posting so that the previous, already completed
        // subject's result is not returned for this event.
        mProcessing = AsyncSubject.create();
        getPubSub().post(event);
        Logger.get().d(LOG_TAG, "Waiting for result");
        // Blocks the calling thread until some state calls awaitInput; if none does, this call
        // does not return.
        WorkflowStepInfo result = mProcessing.blockingFirst();
        if (result != null)
        {
            return result;
        }

        // Fallback when no step info came back: use a workflow step state's own step info, or else
        // a failed result with the login failure title.
        State activeState = getActiveState();
        if (activeState instanceof WorkflowStepState)
        {
            Logger.get().d(LOG_TAG, "Result is workflowstepstate");
            return ((WorkflowStepState) activeState).getStepInfo();
        }

        Logger.get().d(LOG_TAG, "Result is invalid");
        return new WorkflowResultInfo(false, IgnitionApp.getStringByResId(R.string.login_title_fail_login));
    }

    public RetainedTransitionEvent<ChangeDriverTransitionEvent.Failure> getFailureTransitionEvent()
    {
        // Exposes the retained failure event whose payload the cancel predicates in the
        // constructor set.
        return mFailureTransitionEvent;
    }

    @Override
    public TransitionData getGenericFailure()
    {
        return getFailure(R.string.login_change_driver_generic_error);
    }

    @Override
    public TransitionData getFailure(int message)
    {
        // Wraps a Failure event carrying the string for the given resource id in TransitionData;
        // getGenericFailure uses the change-driver generic error message.
        return new TransitionData<>(new ChangeDriverTransitionEvent.Failure(IgnitionApp.getStringByResId(message)));
    }

    /**
     * Event to trigger driver change
     */
    private final TransitionEvent<ChangeDriverTransitionEvent.ChangeDriver> mChangeDriversTransitionEvent = new TransitionEvent<>(ChangeDriverTransitionEvent.ChangeDriver.class);

    /**
     * Event to notify that there's an active oilfield
     */
    private final TransitionEvent<ChangeDriverTransitionEvent.OilfieldActive> mOilfieldActiveTransitionEvent = new TransitionEvent<>(ChangeDriverTransitionEvent.OilfieldActive.class);

    /**
     * Event to notify that a step succeeded
     */
    private final TransitionEvent<ChangeDriverTransitionEvent.Success> mSuccessTransitionEvent = new TransitionEvent<>(ChangeDriverTransitionEvent.Success.class);

    /**
     * Event that notifies that a workflow step responded.
     */
    private final TransitionEvent<WorkflowResponseData> mWorkflowResponseTransitionEvent = new TransitionEvent<>(WorkflowResponseData.class);

    /**
     * Event to trigger DVIR step
     */
    private final TransitionEvent<ChangeDriverTransitionEvent.SafeToOperateRequired> mDvirRequiredTransitionEvent = new TransitionEvent<>(ChangeDriverTransitionEvent.SafeToOperateRequired.class);

    /**
     * Event to notify that a step failed
     */
    private final RetainedTransitionEvent<ChangeDriverTransitionEvent.Failure> mFailureTransitionEvent = new RetainedTransitionEvent<>(ChangeDriverTransitionEvent.Failure.class);
}
