/*
 * Runs a hierarchical state machine over root states registered with addState, driven by events
 * that arrive through the pub/sub service. start() subscribes each registered TransitionEvent on
 * the main handler. It then asks the initial callback for a state on the background handler,
 * descends to that state's deepest initial child and enters the chain from the root down. Each
 * incoming event is posted to the background handler and checked against the transitions of the
 * active leaf, then of its ancestors. The first match calls switchState, which exits up to the
 * nearest common ancestor, records the new active children and enters down to the new leaf.
 */
package com.dorderix.finitestatemachine.contract;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.contract.ICloseable;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.MainHandler;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class FiniteStateMachine implements ICloseable
{
    private static final String LOG_TAG = FiniteStateMachine.class.getSimpleName();
    /**
     * Event processing and the initial entry in start() run on this handler; it is created here
     * but not started until start().
     */
    private final BackgroundHandler mBackgroundHandler;
    private final MainHandler mMainHandler;
    /**
     * Set true on the background handler only after the initial entry finishes, and set false on
     * the main handler once unsubscribing is done; processEvent drops events while it is false.
     */
    private boolean mRunning = false;
    private final IPubSub mPubSub;
    /**
     * Must be set before start(); the state it returns may be nested, because the machine walks up
     * from it to mark each parent's active child.
     */
    private IFunction0<State> mInitialActiveStateCallback = null;
    /**
     * Deepest state of the active chain, never a composite with an active child, once start has
     * run; null before start and after close.
     */
    private State mActiveState = null;
    /**
     * Holds root states only; State does not override equals, so duplicates are detected by
     * identity.
     */
    private final Set<State> mStates = new HashSet<>();
    /**
     * Filled through State.setUp for every transition of each added subtree; a set, so a
     * TransitionEvent instance shared by several transitions is subscribed once.
     */
    private final Set<TransitionEvent> mTransitionEvents = new HashSet<>();

    /**
     * Main handler and pub/sub come from the container singleton, so both must be registered there
     * before a machine is constructed.
     */
    public FiniteStateMachine()
    {
        IPortableIoC container = Container.getInstance();
        mMainHandler = container.resolve(MainHandler.class);
        mPubSub = container.resolve(IPubSub.class);
        mBackgroundHandler = new BackgroundHandler(FiniteStateMachine.class.getSimpleName());
    }

    public void addState(State state)
    {
        // Only roots are tracked directly; children are reached through their parents, so a nested
        // state passed here is rejected.
        if (state.getParentState() != null)
        {
            throw new InvalidParameterException(String.format(Locale.US, "State(%1$d - %2$s) is not a root state.", state.getId(), state.getName()));
        }
        // setUp runs before the duplicate check, so re-adding a state re-registers its transition
        // events (a no-op on the set) and then throws.
        state.setUp(this);

        if (!mStates.add(state))
        {
            throw new InvalidParameterException(String.format(Locale.US, "State(%1$d - %2$s) already added to Finite State Machine.", state.getId(), state.getName()));
        }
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
     * Binds the event so its onEvent forwards here; subscription happens only in start(), so
     * events added while running are not subscribed until the next start.
     */
    public void addTransitionEvent(TransitionEvent transitionEvent)
    {
        transitionEvent.setUp(this);
        mTransitionEvents.add(transitionEvent);
    }

    /**
     * Processes an event.
     *
     * @param event Event to be processed.
     */
    <T> void processEvent(final T event)
    {
        // Events arriving while not running, including between start() and the end of the initial
        // entry, are silently dropped.
        if (isRunning())
        {
            mBackgroundHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    processEventForActiveStateAndAncestors(event);
                }
            });
        }
    }

    /**
     * Bubbles the event from the active leaf up to the root, trying each state's transitions in
     * the order they were added; the first passing one wins and the rest are skipped. Lookup uses
     * the exact runtime class, so an event does not match transitions registered for its
     * superclass. Example: leaf C under B under A, C has none for E, and B has two whose
     * predicates give false then true; B's second transition fires and A is never consulted.
     */
    private <T> void processEventForActiveStateAndAncestors(final T event)
    {
        Logger.get().v(LOG_TAG, String.format(Locale.US, "Event(%1$s) Received.", event.toString()));

        boolean isHandled = false;
        State currentState = mActiveState;
        while (currentState != null && !isHandled)
        {
            List<StateTransition> stateTransitionList = currentState.getStateTransitionsForEvent(event.getClass());
            if (stateTransitionList != null)
            {
                for (int stateTransitionIndex = 0; stateTransitionIndex < stateTransitionList.size() && !isHandled; ++stateTransitionIndex)
                {
                    StateTransition stateTransition = stateTransitionList.get(stateTransitionIndex);
                    IFunction1<T, Boolean> predicate = stateTransition.getTransitionPredicate();
                    State nextState = stateTransition.getNextState();

                    // A null predicate makes the transition unconditional.
                    if (predicate == null)
                    {
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "Transition due to Event(%1$s).",
                                event.toString()));
                        switchState(nextState);
                        isHandled = true;
                    }
                    else if (predicate.call(event))
                    {
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "Transition due to Event(%1$s) Predicate(%2$s) is true.",
                                event.toString(), predicate.toString()));
                        switchState(nextState);
                        isHandled = true;
                    }
                    else
                    {
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "Predicate(%1$s) false.", predicate.toString()));
                    }
                }
            }
            // Moves up even after a match; the loop condition then stops on isHandled.
            currentState = currentState.getParentState();

        }
        if (!isHandled)
        {
            // Reached when no state in the active chain had a transition for this event or all
            // predicates returned false.
            onUnhandledEvent(event);
        }
    }

    public void switchState(State nextState)
    {
        // Compares against the active leaf only; a composite target is allowed even while one of
        // its descendants is active.
        if (mActiveState == nextState)
        {
            throw new IllegalStateException("Next state cannot be the same as active state");
        }

        // Order matters: exiting must use the old mActiveState before
        // updateActiveStatesTillTopChildState replaces it. Example: root R with leaf A and
        // composite B (children B1, B2), A active, switch to B. The common ancestor is R; A exits;
        // R's active child becomes B, B's becomes B1, mActiveState becomes B1; then B and B1
        // enter.
        State nearestCommonAncestorState = findCommonAncestor(mActiveState, nextState);
        exitFromActiveStateUntilCommonAncestor(nearestCommonAncestorState, mActiveState);
        updateActiveStatesTillTopChildState(nearestCommonAncestorState, nextState);
        enterFromCommonAncestorUntilActiveState(nearestCommonAncestorState, mActiveState);
    }

    /**
     * Starts from the parent of the active state, so the active state itself is never returned;
     * each ancestor is checked against the whole chain of nextState including nextState itself.
     * Returns null when the states share no ancestor or the active state is null.
     */
    private State findCommonAncestor(State commonAncestorHelperState, State nextState)
    {
        while (commonAncestorHelperState != null)
        {
            commonAncestorHelperState = commonAncestorHelperState.getParentState();
            if (commonAncestorHelperState != null)
            {
                State nextStateHelperAncestor = nextState;
                while (nextStateHelperAncestor != null)
                {
                    // Found common ancestor
                    if (commonAncestorHelperState == nextStateHelperAncestor)
                    {
                        return commonAncestorHelperState;
                    }
                    nextStateHelperAncestor = nextStateHelperAncestor.getParentState();
                }
            }
        }

        // No common ancestor
        return null;
    }

    /**
     * Calls onExit from the leaf upward, stopping before CommonAncestor; with null the whole chain
     * including its root exits. CommonAncestor must be null or on activeState's parent chain.
     */
    private void exitFromActiveStateUntilCommonAncestor(State CommonAncestor, State activeState)
    {
        State activeStateExitHelper = activeState;
        while (activeStateExitHelper != CommonAncestor)
        {
            activeStateExitHelper.onExit();
            activeStateExitHelper = activeStateExitHelper.getParentState();
        }
    }

    /**
     * First loop records each state on the path from nextState up to, but excluding, the common
     * ancestor as its parent's active child. The second loop descends from nextState, choosing
     * each level with that state's own initial callback or else its first added child, so entering
     * a composite always restarts at its initial child. nextState must not be null.
     */
    private void updateActiveStatesTillTopChildState(State CommonAncestor, State nextState)
    {
        State nextStateHelper = nextState;
        while (nextStateHelper != CommonAncestor)
        {
            // Update the parent's active child to the current next state if tree is not root state
            State parentState = nextStateHelper != null ? nextStateHelper.getParentState() : null;
            if (parentState != null)
            {
                parentState.setActiveChildState(nextStateHelper);
            }
            nextStateHelper = parentState;
        }

        nextStateHelper = nextState;
        while (!nextStateHelper.getChildStates().isEmpty())
        {
            State startingState = nextStateHelper.getInitialActiveStateCallback() != null ?
                    nextStateHelper.getInitialActiveStateCallback().call() :
                    nextStateHelper.getChildStates().get(0);

            nextStateHelper.setActiveChildState(startingState);
            nextStateHelper = startingState;
        }

        // Update the root state to the most bottom state in the hierarchy
        mActiveState = nextStateHelper;
    }

    /**
     * Finds the top state to enter: the common ancestor's active child, just set by the update
     * step, or, with no common ancestor, the root of nextState's chain. It then calls onEnter
     * downward along active-child links, parents before children.
     */
    private void enterFromCommonAncestorUntilActiveState(State CommonAncestor, State nextState)
    {
        State stateToEnter = null;
        if (CommonAncestor != null)
        {
            stateToEnter = CommonAncestor.getActiveChildState();
        }
        else
        {
            stateToEnter = nextState;
            while (nextState != null)
            {
                State parentState = nextState.getParentState();
                stateToEnter = nextState;
                nextState = parentState;
            }
        }

        while (stateToEnter != null)
        {
            stateToEnter.onEnter();
            stateToEnter = stateToEnter.getActiveChildState();
        }
    }

    public State getActiveState()
    {
        return mActiveState;
    }

    public void start()
    {
        // A running machine is stopped first; the validation below throws synchronously on the
        // caller's thread.
        if (isRunning())
        {
            stop();
        }
        if (mStates.isEmpty())
        {
            throw new IllegalStateException("Need to provide state(s)");
        }
        if (mInitialActiveStateCallback == null)
        {
            throw new IllegalStateException("Need to provide initial active state callback");
        }

        // The rest runs later on the main handler, so start() returns before the machine is
        // running.
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Logger.get().z(LOG_TAG, "Finite State Machine Started");
                for (TransitionEvent transitionEvent : mTransitionEvents)
                {
                    // Background mode delivers onEvent off the publishing thread, and processEvent
                    // then posts again to this machine's own handler.
                    mPubSub.subscribe(transitionEvent, transitionEvent.getEventType(), Mode.Background);
                }
                mBackgroundHandler.start();
                mBackgroundHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        State startingState = mInitialActiveStateCallback.call();
                        // With a null common ancestor the update walks the full path to the root,
                        // and the enter step starts from that root.
                        updateActiveStatesTillTopChildState(null, startingState);
                        enterFromCommonAncestorUntilActiveState(null, mActiveState);
                        mRunning = true;
                    }
                });
            }
        });

    }

    public void stop()
    {
        // Stops the background handler immediately on the caller's thread, while mRunning stays
        // true until the posted task runs; onExit is not called on the active states.
        mBackgroundHandler.stop();
        // A snapshot copy, so close() clearing mTransitionEvents right after stop() does not empty
        // the list before the posted task unsubscribes.
        final List<TransitionEvent> transitionEvents = new ArrayList<>(mTransitionEvents);
        mMainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (TransitionEvent transitionEvent : transitionEvents)
                {
                    mPubSub.unsubscribe(transitionEvent, transitionEvent.getEventType());
                }
                Logger.get().i(LOG_TAG, "Finite State Machine Stopped");
                mRunning = false;
            }
        });
    }

    protected IPubSub getPubSub()
    {
        return mPubSub;
    }

    /**
     * Hook for subclasses; runs on the background handler with the event that no transition
     * accepted.
     */
    protected <T> void onUnhandledEvent(T event)
    {

    }

    /**
     * Builds a Graphviz DOT digraph named after the runtime class, with one block per root state.
     * State.describeInDotLanguage emits a node and its outgoing edges without recursing, so nested
     * states appear only as edge targets. Set iteration order is unspecified.
     */
    public String describeInDotLanguage()
    {
        StringBuilder dotLanguage = new StringBuilder();

        dotLanguage.append(String.format("digraph %s {\n", this.getClass().getSimpleName()));
        dotLanguage.append("edge [fontsize=12];\n");

        for (State state : mStates)
        {
            dotLanguage.append(state.describeInDotLanguage());
            dotLanguage.append("\n");
        }

        dotLanguage.append("}");
        return dotLanguage.toString();
    }


    private boolean isRunning()
    {
        return mRunning;
    }

    @Override
    public void close()
    {
        // After this call mRunning may remain true until stop's posted task runs on the main
        // handler.
        if (isRunning())
        {
            stop();
        }

        for (State state : mStates)
        {
            state.close();
        }
        mStates.clear();
        mTransitionEvents.clear();
        mActiveState = null;
    }

    /**
     * Logs the DOT text in chunks of at most 4000 characters. Example: a length of 9000 gives
     * 9000/4000+1 = 3 iterations, which log [0,4000), [4000,8000) and then, since 12000 >= 9000,
     * the remainder from 8000.
     */
    public static void printStateMachine(FiniteStateMachine stateMachine)
    {
        String dotLanguage = stateMachine.describeInDotLanguage();
        final int LONGEST_SINGLE_LINE_LOG_STATEMENT = 4 * 1000; // characters per log statement
        for (int startIndex = 0; startIndex < dotLanguage.length() / LONGEST_SINGLE_LINE_LOG_STATEMENT + 1; ++startIndex)
        {
            if ((startIndex + 1) * LONGEST_SINGLE_LINE_LOG_STATEMENT >= dotLanguage.length())
                Logger.get().i(LOG_TAG, dotLanguage.substring(startIndex * LONGEST_SINGLE_LINE_LOG_STATEMENT));
            else
                Logger.get().i(LOG_TAG, dotLanguage.substring(startIndex * LONGEST_SINGLE_LINE_LOG_STATEMENT, (startIndex + 1) * LONGEST_SINGLE_LINE_LOG_STATEMENT));
        }
    }
}
