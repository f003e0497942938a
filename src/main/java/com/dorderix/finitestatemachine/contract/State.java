/*
 * Node of the state hierarchy: it holds its parent, its children, the child currently active
 * beneath it, and its outgoing transitions grouped by event class. addTransition builds the
 * transitions, and setUp later hands their events to the machine, walking the whole subtree so
 * nested states' events are subscribed too. The machine reads getStateTransitionsForEvent while
 * routing events, and calls onExit, onEnter and setActiveChildState while switching.
 * describeInDotLanguage renders this node and its outgoing edges for the machine's DOT output.
 */
package com.dorderix.finitestatemachine.contract;

import com.dorderix.container.Logger;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.utility.contract.ICloseable;
import com.dorderix.utility.contract.action.IAction0;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.contract.func.IFunction1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public abstract class State implements ICloseable
{
    private static final String LOG_TAG = State.class.getSimpleName();
    private int mId;
    private String mName;
    private State mParentState;
    private List<State> mChildStates;
    private IFunction0<State> mInitialActiveStateCallback;
    /**
     * Written by the machine during switches and left set after the state exits; entering follows
     * this link downward.
     */
    private State mActiveChildState;
    /**
     * Keyed by the transition event's declared event type; the machine looks it up with the
     * event's exact runtime class.
     */
    private Map<Class, List<StateTransition>> mStateTransitionsMap;
    private IAction0 mOnEnterCallback = null;
    private IAction0 mOnExitCallback = null;


    /**
     * Every public constructor chains here, so the transition map always exists.
     */
    private State()
    {
        mStateTransitionsMap = new HashMap<>();
    }

    public State(int id, String name)
    {
        this();
        mId = id;
        mName = name;
        mParentState = null;
        mChildStates = new ArrayList<>();
        mInitialActiveStateCallback = null;
        mActiveChildState = null;
    }

    public int getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public State getParentState()
    {
        return mParentState;
    }

    private void setParentState(State parentState)
    {
        mParentState = parentState;
    }

    /**
     * No duplicate check; the first child added becomes the default initial child when no initial
     * callback is set.
     */
    public void addChild(State childState)
    {
        childState.setParentState(this);
        mChildStates.add(childState);
    }

    public List<State> getChildStates()
    {
        return mChildStates;
    }

    public State getActiveChildState()
    {
        return mActiveChildState;
    }

    public void setActiveChildState(State activeChildState)
    {
        this.mActiveChildState = activeChildState;
    }

    public void setInitialActiveStateCallback(IFunction0<State> callback)
    {
        mInitialActiveStateCallback = callback;
    }

    public IFunction0<State> getInitialActiveStateCallback()
    {
        return mInitialActiveStateCallback;
    }

    /**
     * Registers the events of every transition in this subtree; transitions added after this call
     * are not registered, and addState calls it once per root.
     */
    public void setUp(FiniteStateMachine finiteStateMachine)
    {
        for (Map.Entry<Class, List<StateTransition>> entry : mStateTransitionsMap.entrySet())
        {
            List<StateTransition> stateTransitionList = entry.getValue();
            for (StateTransition stateTransition : stateTransitionList)
            {
                finiteStateMachine.addTransitionEvent(stateTransition.getTransitionEvent());
            }
        }
        for (State childState : mChildStates)
        {
            childState.setUp(finiteStateMachine);
        }
    }

    public <T> void addTransition(State nextState, TransitionEvent<T> transitionEvent)
    {
        addTransition(nextState, transitionEvent, null);
    }

    /**
     * Several transitions may share an event class; they are kept in insertion order, which is the
     * order the machine tries them.
     */
    public <T> void addTransition(State nextState, TransitionEvent<T> transitionEvent, IFunction1<T, Boolean> transitionPredicate)
    {
        if (nextState == null)
        {
            throw new IllegalStateException("Next state cannot be null");
        }
        if (nextState == this)
        {
            throw new IllegalStateException("Next state cannot be the same state");
        }
        StateTransition<T> stateTransition = new StateTransition<>(nextState, transitionEvent, transitionPredicate);
        Class<T> eventType = transitionEvent.getEventType();
        List<StateTransition> transitionEventList = mStateTransitionsMap.get(eventType);
        if (transitionEventList == null)
        {
            transitionEventList = new ArrayList<>();
            mStateTransitionsMap.put(eventType, transitionEventList);
        }
        transitionEventList.add(stateTransition);
    }

    public void setOnEnterCallback(IAction0 callback)
    {
        mOnEnterCallback = callback;
    }

    public void setOnExitCallback(IAction0 callback)
    {
        mOnExitCallback = callback;
    }

    /**
     * Returns null when no transition is registered for the class; callers must check.
     */
    public <T> List<StateTransition> getStateTransitionsForEvent(Class<T> eventClass)
    {
        return mStateTransitionsMap.get(eventClass);
    }

    /**
     * Recurses into children only; this state's own fields are left unchanged.
     */
    @Override
    public void close()
    {
        for (State childState : mChildStates)
        {
            childState.close();
        }
    }

    public void onExit()
    {
        Logger.get().z(LOG_TAG, String.format(Locale.US, "Exiting State(%1$d - %2$s)", getId(), getName()));
        if (mOnExitCallback != null)
        {
            mOnExitCallback.call();
        }
    }

    public void onEnter()
    {
        Logger.get().d(LOG_TAG, String.format(Locale.US, "Entering State(%1$d - %2$s)", getId(), getName()));
        if (mOnEnterCallback != null)
        {
            mOnEnterCallback.call();
        }
    }

    /**
     * Workflow step states are drawn as boxes coloured by step type: cyan for an entry point,
     * green or red for a result depending on isSuccess, red if reading the step info throws, and
     * blue otherwise. A result whose info is not a WorkflowResultInfo gets no colour, and other
     * states are uncoloured ovals. Nodes are keyed by getId, so ids must be unique across the
     * machine for the graph to hold together.
     */
    String describeInDotLanguage()
    {
        StringBuilder dotLanguage = new StringBuilder();

        boolean isWorkflowStep = this instanceof WorkflowStepState;
        String shape = isWorkflowStep ? "box" : "oval";
        String colorHint = "";
        if (isWorkflowStep)
        {
            WorkflowStepState workflowStepState = (WorkflowStepState) this;
            if (workflowStepState.getType() == WorkflowStepInfo.WorkflowStepType.EntryPoint)
            {
                colorHint = "color=cyan";
            }
            else if (workflowStepState.getType() == WorkflowStepInfo.WorkflowStepType.Result)
            {
                try
                {
                    WorkflowStepInfo workflowStepInfo = workflowStepState.getStepInfo();
                    if(workflowStepInfo instanceof WorkflowResultInfo) {
                        WorkflowResultInfo resultInfo = (WorkflowResultInfo) workflowStepInfo;
                        colorHint = resultInfo.isSuccess() ? "color=green" : "color=red";
                    }
                }
                catch (Exception ex)
                {
                    colorHint = "color=red";
                }
            }
            else
            {
                colorHint = "color=blue";
            }
        }

        // The label is a Graphviz HTML-like label, hence the angle brackets around it when
        // appended below.
        String label = String.format("<FONT POINT-SIZE=\"14\">%s</FONT>", getName());
        if (isWorkflowStep)
        {
            label = String.format("%s\n<FONT POINT-SIZE=\"10\">%s</FONT>",
                    label, ((WorkflowStepState) this).getType());
        }
        dotLanguage.append(String.format("%s [label=<%s> shape=%s %s];\n", getId(), label, shape, colorHint));
        for (Class eventClass : mStateTransitionsMap.keySet())
        {
            List<StateTransition> stateTransactionList = mStateTransitionsMap.get(eventClass);
            if (stateTransactionList == null)
            {
                continue;
            }
            for (StateTransition stateTransition : stateTransactionList)
            {
                if (stateTransition != null && stateTransition.getNextState() != null)
                {
                    // Each edge is labelled with the simple name of the event class that triggers
                    // it.
                    dotLanguage.append(String.format(Locale.ENGLISH, "%d -> %d [label=\"%s\"];\n",
                            getId(),
                            stateTransition.getNextState().getId(),
                            stateTransition.getTransitionEvent().getEventType().getSimpleName()));
                }
            }
        }

        return dotLanguage.toString();
    }
}
