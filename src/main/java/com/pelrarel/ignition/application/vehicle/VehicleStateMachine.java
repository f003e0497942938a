/*
 * Builds a hierarchical state machine for a driver's vehicle. The vehicle is either Disassociated
 * or Associated, and Associated has an ELD branch (login, then connected or disconnected, then
 * moving or stopped) or an AOBRD branch (moving or stopped). Four retained bus events drive the
 * transitions, and the initial-state callbacks of parent states read and clear those events to
 * choose which child to enter. The top-level initial callback reads the linked OBC, fetched anew
 * on each call, and returns a leaf state directly; restore() reuses it to resync. Starting and
 * stopping the machine also sets up and tears down the vehicle notification helper.
 */
package com.pelrarel.ignition.application.vehicle;

import com.dorderix.busevents.contract.application.ObcConfigured;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.VehicleAssociationChanged;
import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.finitestatemachine.contract.FiniteStateMachine;
import com.dorderix.finitestatemachine.contract.RetainedTransitionEvent;
import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.utility.contract.action.IAction0;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.vehicle.states.AobrdState;
import com.pelrarel.ignition.application.vehicle.states.AssociatedState;
import com.pelrarel.ignition.application.vehicle.states.DisassociatedState;
import com.pelrarel.ignition.application.vehicle.states.EldConnectedState;
import com.pelrarel.ignition.application.vehicle.states.EldDisconnectedState;
import com.pelrarel.ignition.application.vehicle.states.EldLoginState;
import com.pelrarel.ignition.application.vehicle.states.InMotionState;
import com.pelrarel.ignition.application.vehicle.states.StoppedState;
import com.pelrarel.ignition.common.obc.LinkedObc;

/**
 * Subclass of FiniteStateMachine.  This encapsulates the finite state machine
 * for all states that use a vehicle.
 *
 */
class VehicleStateMachine extends FiniteStateMachine
{
  /**
   * This is called on each read, so every decision sees the OBC as it is at that moment.
   */
  private final IFunction0<LinkedObc> mGetLinkedObcFunction;
  /**
   * Each event keeps its latest value. Guards and initial-state callbacks read it with getEvent,
   * which can give null here, and drop it with clearRetainedEvent.
   */
  private final RetainedTransitionEvent<VehicleAssociationChanged> mVehicleAssociationChangedEvent;
  private final RetainedTransitionEvent<ObcConfigured> mObcConfiguredEvent;
  private final RetainedTransitionEvent<ObcConnectionChanged> mObcConnectionChangedEvent;
  private final RetainedTransitionEvent<VehicleMotionStateChanged> mVehicleMotionStateChangedEvent;

  private final DisassociatedState mDisassociatedState;
  private final AssociatedState mAssociatedState;
  private final EldLoginState mEldLoginState;
  private final EldConnectedState mEldConnectedState;
  private final InMotionState mEldInMotionState;
  private final StoppedState mEldStoppedState;
  private final EldDisconnectedState mEldDisconnectedState;
  private final AobrdState mAobrdState;
  private final InMotionState mAobrdInMotionState;
  private final StoppedState mAobrdStoppedState;
  /**
   * This may be null; every call site checks it before use.
   */
  private final IVehicleStateMachineCallbacks mCallbackListener;

  /**
   * Constructor that sets all states and sets up their callbacks
   *
   */
  VehicleStateMachine(final IFunction0<LinkedObc> getLinkedObcFunction,
          final IVehicleStateMachineCallbacks callbackHandler)
  {
    mGetLinkedObcFunction = getLinkedObcFunction;
    mCallbackListener = callbackHandler;
    mVehicleAssociationChangedEvent = new RetainedTransitionEvent<>(VehicleAssociationChanged.class);
    mObcConfiguredEvent = new RetainedTransitionEvent<>(ObcConfigured.class);
    mObcConnectionChangedEvent = new RetainedTransitionEvent<>(ObcConnectionChanged.class);
    mVehicleMotionStateChangedEvent = new RetainedTransitionEvent<>(VehicleMotionStateChanged.class);

    // Each state gets its own integer id. InMotionState and StoppedState are each built twice,
    // once for the ELD branch and once for the AOBRD branch, with different ids and names.
    mDisassociatedState = new DisassociatedState(4096);
    mAssociatedState = new AssociatedState(8192);
    mEldLoginState = new EldLoginState(8448);
    mEldConnectedState = new EldConnectedState(8464);
    mEldInMotionState = new InMotionState(8465, "EldInMotionState");
    mEldStoppedState = new StoppedState(8466, "EldStoppedState");
    mEldDisconnectedState = new EldDisconnectedState(8480);
    mAobrdState = new AobrdState(8704);
    mAobrdInMotionState = new InMotionState(8720, "AobrdInMotionState");
    mAobrdStoppedState = new StoppedState(8736, "AobrdStoppedState");

    // add children
    mAssociatedState.addChild(mEldLoginState);
    // Associated has two children, EldLogin and Aobrd; the callback below picks one of them on
    // entry.
    mAssociatedState.addChild(mAobrdState);

    mAssociatedState.setInitialActiveStateCallback(new IFunction0<State>()
    {
      @Override
      public State call()
      {
        // The branch comes from the linked OBC at entry time: an ELD vehicle goes to login, and
        // any other vehicle goes to AOBRD.
        if (getLinkedObc().isEldVehicle())
        {
          return mEldLoginState;
        }
        else
        {
          return mAobrdState;
        }
      }
    });

    mAssociatedState.setOnEnterCallback(new IAction0()
    {
      @Override
      public void call()
      {
        // Clearing both events on entry means a later transition must wait for fresh association
        // and configuration events.
        mObcConfiguredEvent.clearRetainedEvent();  // don't want retained events from previous association
        mVehicleAssociationChangedEvent.clearRetainedEvent();  // don't want retained events from previous association
      }
    });

    mDisassociatedState.setOnEnterCallback(new IAction0()
    {
      @Override
      public void call()
      {
        // The same clearing happens on disassociation, so a stale configured event cannot complete
        // the next association by itself.
        mObcConfiguredEvent.clearRetainedEvent();  // don't want retained events from previous association
        mVehicleAssociationChangedEvent.clearRetainedEvent();  // don't want retained events from previous association
      }
    });

    mEldLoginState.addChild(mEldConnectedState);
    mEldLoginState.addChild(mEldDisconnectedState);

    mEldLoginState.setInitialActiveStateCallback(new IFunction0<State>()
    {
      @Override
      public State call()
      {
        // The retained connection event is consumed here, so it affects only this one entry. With
        // no retained event, the state is entered as connected.
        ObcConnectionChanged obcConnectionChanged =  mObcConnectionChangedEvent.getEvent();
        mObcConnectionChangedEvent.clearRetainedEvent();

        if (obcConnectionChanged != null && !obcConnectionChanged.isObcConnected())
        {
          return mEldDisconnectedState;
        }
        else
        {
          return mEldConnectedState;
        }
      }
    });

    mEldConnectedState.addChild(mEldInMotionState);
    mEldConnectedState.addChild(mEldStoppedState);

    mEldConnectedState.setInitialActiveStateCallback(new IFunction0<State>()
    {
      @Override
      public State call()
      {
        // With no retained motion event, or one that says not moving, the stopped state is chosen;
        // the event is consumed either way.
        VehicleMotionStateChanged vehicleMotionStateChanged =  mVehicleMotionStateChangedEvent.getEvent();
        mVehicleMotionStateChangedEvent.clearRetainedEvent();

        if (vehicleMotionStateChanged != null && vehicleMotionStateChanged.isInMotion())
        {
          return mEldInMotionState;
        }
        else
        {
          // without a motion event in motion, default to EldStoppedState to be safe.
          return mEldStoppedState;
        }
      }
    });

    mAobrdState.addChild(mAobrdInMotionState);
    mAobrdState.addChild(mAobrdStoppedState);

    mAobrdState.setInitialActiveStateCallback(new IFunction0<State>()
    {
      @Override
      public State call()
      {
        // The motion event is shared with the ELD branch and cleared here too, so a motion change
        // seen before entering either branch is used only once.
        VehicleMotionStateChanged vehicleMotionStateChanged =  mVehicleMotionStateChangedEvent.getEvent();
        mVehicleMotionStateChangedEvent.clearRetainedEvent();

        if (vehicleMotionStateChanged != null && vehicleMotionStateChanged.isInMotion())
        {
          return mAobrdInMotionState;
        }
        else
        {
          // without a motion event in motion, default to AobrdStoppedState to be safe.
          return mAobrdStoppedState;
        }
      }
    });

    // add transitions
    mDisassociatedState.addTransition(mAssociatedState, mVehicleAssociationChangedEvent, new IFunction1<VehicleAssociationChanged, Boolean>()
    {
      @Override
      public Boolean call(VehicleAssociationChanged vehicleAssociationChanged)
      {
        // Association needs both an association event and a configuration event, in either order:
        // whichever arrives second fires the transition and reads the other's retained value. If
        // no configuration is retained yet, this returns false and the association event stays
        // retained for the guard on the configured event.
        ObcConfigured obcConfiguredEvent = mObcConfiguredEvent.getEvent();
        if (obcConfiguredEvent == null)
        {
          return false;
        }

        // type 1 is an association event
        final boolean isAssociationTypeEvent = vehicleAssociationChanged.getType() == 1;
        final boolean updateToReconfigureSource =
                vehicleAssociationChanged.getTriggerType() != IVehicleAssociationEventData.EventSourceType.DriverSwitched;
        // Only type 1 from a source other than DriverSwitched moves to Associated. On that path a
        // failed configuration is reported to the listener and the configured event is consumed;
        // other events leave it retained.
        if (isAssociationTypeEvent && updateToReconfigureSource)
        {
          if (mCallbackListener != null && !obcConfiguredEvent.wasSuccessful())
          {
            mCallbackListener.handleVehicleAssociationWithFailedObcConfig();
          }

          mObcConfiguredEvent.clearRetainedEvent();
        }

        return isAssociationTypeEvent && updateToReconfigureSource;
      }
    });

    mDisassociatedState.addTransition(mAssociatedState, mObcConfiguredEvent, new IFunction1<ObcConfigured, Boolean>()
    {
      @Override
      public Boolean call(ObcConfigured obcConfigured)
      {
        // Example: a type 1 association from a non-DriverSwitched source arrives first and is
        // retained, because no configured event exists yet. A later ObcConfigured with
        // wasSuccessful false finds it here, clears it, reports the failed configuration and
        // returns true. Entering Associated then clears both events.
        VehicleAssociationChanged vehicleAssociationChanged = mVehicleAssociationChangedEvent.getEvent();
        if (vehicleAssociationChanged == null)
        {
          return false;
        }

        // clear the retained association event so it isn't reused by a later transition
        mVehicleAssociationChangedEvent.clearRetainedEvent();

        // type 1 is an association event
        final boolean isAssociationTypeEvent = vehicleAssociationChanged.getType() == 1;
        // The association event is already consumed before its type is checked, so a type 0 or
        // DriverSwitched event is dropped even when this returns false.
        final boolean updateToReconfigureSource =
                vehicleAssociationChanged.getTriggerType() != IVehicleAssociationEventData.EventSourceType.DriverSwitched;
        if (mCallbackListener != null && isAssociationTypeEvent && updateToReconfigureSource && !obcConfigured.wasSuccessful())
        {
          mCallbackListener.handleVehicleAssociationWithFailedObcConfig();
        }

        return isAssociationTypeEvent && updateToReconfigureSource;
      }
    });

    mAssociatedState.addTransition(mDisassociatedState, mVehicleAssociationChangedEvent, new IFunction1<VehicleAssociationChanged, Boolean>()
    {
      @Override
      public Boolean call(VehicleAssociationChanged vehicleAssociationChanged)
      {
        // type 0 is a disassociation event
        final boolean isDisassociationTypeEvent =
            vehicleAssociationChanged.getType() == 0;
        // Type 0 from any source other than DriverSwitched leaves Associated, so a driver switch
        // never changes association state in either direction.
        final boolean updateToReconfigureSource =
          vehicleAssociationChanged.getTriggerType() != IVehicleAssociationEventData.EventSourceType.DriverSwitched;

        return isDisassociationTypeEvent && updateToReconfigureSource;
      }
    });

    // Connection changes move only between the two ELD login children; no AOBRD state has a
    // transition on this event.
    mEldConnectedState.addTransition(mEldDisconnectedState, mObcConnectionChangedEvent, new IFunction1<ObcConnectionChanged, Boolean>()
    {
      @Override
      public Boolean call(ObcConnectionChanged obcConnectionChanged)
      {
        return !obcConnectionChanged.isObcConnected();
      }
    });

    mEldDisconnectedState.addTransition(mEldConnectedState, mObcConnectionChangedEvent, new IFunction1<ObcConnectionChanged, Boolean>()
    {
      @Override
      public Boolean call(ObcConnectionChanged obcConnectionChanged)
      {
        return obcConnectionChanged.isObcConnected();
      }
    });

    // Motion transitions toggle between moving and stopped within each branch and never cross
    // between the ELD and AOBRD branches.
    mEldInMotionState.addTransition(mEldStoppedState, mVehicleMotionStateChangedEvent, new IFunction1<VehicleMotionStateChanged, Boolean>()
    {
      @Override
      public Boolean call(VehicleMotionStateChanged vehicleMotionStateChanged)
      {
        return !vehicleMotionStateChanged.isInMotion();
      }
    });

    mEldStoppedState.addTransition(mEldInMotionState, mVehicleMotionStateChangedEvent, new IFunction1<VehicleMotionStateChanged, Boolean>()
    {
      @Override
      public Boolean call(VehicleMotionStateChanged vehicleMotionStateChanged)
      {
        return vehicleMotionStateChanged.isInMotion();
      }
    });

    mAobrdInMotionState.addTransition(mAobrdStoppedState, mVehicleMotionStateChangedEvent, new IFunction1<VehicleMotionStateChanged, Boolean>()
    {
      @Override
      public Boolean call(VehicleMotionStateChanged vehicleMotionStateChanged)
      {
        return !vehicleMotionStateChanged.isInMotion();
      }
    });

    mAobrdStoppedState.addTransition(mAobrdInMotionState, mVehicleMotionStateChangedEvent, new IFunction1<VehicleMotionStateChanged, Boolean>()
    {
      @Override
      public Boolean call(VehicleMotionStateChanged vehicleMotionStateChanged)
      {
        return vehicleMotionStateChanged.isInMotion();
      }
    });

    // add states and initial state
    this.addState(mDisassociatedState);
    // Only the two top-level states are added here; the rest are reached as their descendants.
    this.addState(mAssociatedState);
    // This returns a leaf state directly instead of letting each parent choose, and it reads the
    // live OBC rather than the retained events. Example: associated, ELD, connected and not moving
    // gives mEldStoppedState; an associated non-ELD vehicle skips the connection check and is
    // picked by motion alone.
    this.setInitialActiveStateCallback(new IFunction0<State>()
    {
      @Override
      public State call()
      {
        LinkedObc obc = getLinkedObc();
        if (obc.isAssociatedToDriver())
        {
          if (obc.isEldVehicle())
          {
            if (obc.isConnected())
            {
              if (obc.isVehicleInMotion())
                return mEldInMotionState;
              else
                return mEldStoppedState;
            }
            else
              return mEldDisconnectedState;
          }
          else
          {
            if (obc.isVehicleInMotion())
              return mAobrdInMotionState;
            else
              return mAobrdStoppedState;
          }
        }
        else
        {
          return mDisassociatedState;
        }
      }
    });
  }

  @Override
  public void start()
  {
    // The notification helper is set up only after the base start and torn down only after the
    // base stop.
    super.start();
    VehicleNotificationHelper.setup();
  }

  @Override
  public void stop()
  {
    super.stop();
    VehicleNotificationHelper.destroy();
  }

  void restore()
  {
    // These two states see the restoring flag set only while the switch below runs.
    mEldDisconnectedState.setIsRestoring(true);
    mEldLoginState.setIsRestoring(true);

    // Recomputes the correct state from the live OBC and switches only when it differs from the
    // active state, so a machine already in the right state is not re-entered.
    State initialActiveState = getInitialActiveStateCallback().call();
    if (getActiveState() != initialActiveState)
    {
      switchState(initialActiveState);
    }

    mEldDisconnectedState.setIsRestoring(false);
    mEldLoginState.setIsRestoring(false);
  }

  DTDateTime getEldDisconnectedTime()
  {
    // This is null unless the active state is exactly the ELD disconnected state.
    return (getActiveState() == mEldDisconnectedState) ? mEldDisconnectedState.getDisconnectionTime() : null;
  }

  private LinkedObc getLinkedObc() { return mGetLinkedObcFunction.call(); }
} // end of class.
