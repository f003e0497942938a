package com.pelrarel.ignition.application.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorderix.busevents.contract.application.ObcConfigured;
import com.dorderix.busevents.contract.application.VehicleAssociationChanged;
import com.dorderix.container.Container;
import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData.EventSourceType;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.obc.LinkedObc;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The vehicle state machine moves between disassociated and associated on the association events
 * of the program's bus, once the OBC is configured.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleStateMachineTest
{
    private LinkedObc mLinkedObc;
    private VehicleStateMachine mStateMachine;
    private IPubSub mPubSub;
    private int mFailedConfigCalls;

    @Before
    public void startMachine()
    {
        mPubSub = Container.getInstance().resolve(IPubSub.class);
        mLinkedObc = new LinkedObc();
        mLinkedObc.setAssociatedToDriver(false);
        mStateMachine = new VehicleStateMachine(new IFunction0<LinkedObc>()
        {
            @Override
            public LinkedObc call()
            {
                return mLinkedObc;
            }
        }, new IVehicleStateMachineCallbacks()
        {
            @Override
            public void handleVehicleAssociationWithFailedObcConfig()
            {
                mFailedConfigCalls++;
            }
        });
        mStateMachine.start();
        awaitState("DisassociatedState");
    }

    @After
    public void stopMachine()
    {
        mStateMachine.stop();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void associatesOnlyWhenTheObcIsConfiguredAndDisassociatesAgain()
    {
        // an association alone waits for the OBC configuration
        mPubSub.post(new VehicleAssociationChanged(1, 0, EventSourceType.ManualVehicleAssociation));
        settle();
        assertEquals("DisassociatedState", topStateName());

        mPubSub.post(new ObcConfigured(DTDateTime.now(), true));
        awaitState("AssociatedState");
        assertEquals(0, mFailedConfigCalls);

        // a driver switch keeps the association
        mPubSub.post(new VehicleAssociationChanged(0, 0, EventSourceType.DriverSwitched));
        settle();
        assertEquals("AssociatedState", topStateName());

        mPubSub.post(new VehicleAssociationChanged(0, 0, EventSourceType.ManualVehicleDisassociation));
        awaitState("DisassociatedState");
    }

    @Test
    public void associationWithAFailedObcConfigurationIsReported()
    {
        mPubSub.post(new ObcConfigured(DTDateTime.now(), false));
        // a driver switch is no association
        mPubSub.post(new VehicleAssociationChanged(1, 0, EventSourceType.DriverSwitched));
        settle();
        assertEquals("DisassociatedState", topStateName());

        mPubSub.post(new VehicleAssociationChanged(1, 0, EventSourceType.PreTripInspection));
        awaitState("AssociatedState");
        assertEquals(1, mFailedConfigCalls);
    }

    /** The name of the root state that holds the active state. */
    private String topStateName()
    {
        State state = mStateMachine.getActiveState();
        while (state != null && state.getParentState() != null)
        {
            state = state.getParentState();
        }
        return (state == null) ? null : state.getName();
    }

    private void settle()
    {
        for (int i = 0; i < 20; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    private void awaitState(String name)
    {
        for (int i = 0; i < 300 && !name.equals(topStateName()); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("expected " + name + " but was " + topStateName(), name.equals(topStateName()));
    }

    private static void sleep(long millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
