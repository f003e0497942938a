package com.pelrarel.ignition.application.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dorderix.busevents.contract.application.ObcConfigured;
import com.dorderix.busevents.contract.application.VehicleAssociationChanged;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData.EventSourceType;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The vehicle application's state moves between disassociated and associated on the association
 * events of the program's bus, once the OBC is configured.
 */
@RunWith(RobolectricTestRunner.class)
public class VehicleStateMachineTest
{
    private static final int DISASSOCIATED = 4096;
    private static final int ASSOCIATED = 8192;

    private VehicleApplication mVehicleApplication;
    private IPubSub mPubSub;

    @Before
    public void start() throws Exception
    {
        mPubSub = ProgramStart.initialized().resolve(IPubSub.class);
        mVehicleApplication = VehicleApplication.getInstance();
        // the state machine has entered its first state once it names it
        for (int i = 0; i < 500 && mVehicleApplication.getDiagStrings().get(0).endsWith("null"); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertEquals("CurrentState: DisassociatedState", mVehicleApplication.getDiagStrings().get(0));
    }

    @Test
    public void associatesOnlyOnceTheObcIsConfiguredAndDisassociatesAgain()
    {
        // an association alone waits for the OBC configuration
        mPubSub.post(new VehicleAssociationChanged(1, 0, EventSourceType.ManualVehicleAssociation));
        settle();
        assertEquals(DISASSOCIATED, mVehicleApplication.getState());

        mPubSub.post(new ObcConfigured(DTDateTime.now(), true));
        awaitState(ASSOCIATED);

        // a driver switch keeps the association
        mPubSub.post(new VehicleAssociationChanged(0, 0, EventSourceType.DriverSwitched));
        settle();
        assertTrue(mVehicleApplication.isInState(ASSOCIATED));

        mPubSub.post(new VehicleAssociationChanged(0, 0, EventSourceType.ManualVehicleDisassociation));
        awaitState(DISASSOCIATED);
    }

    @Test
    public void aDriverSwitchIsNoAssociationAndAFailedConfigurationStillAssociates()
    {
        mPubSub.post(new ObcConfigured(DTDateTime.now(), false));
        mPubSub.post(new VehicleAssociationChanged(1, 0, EventSourceType.DriverSwitched));
        settle();
        assertEquals(DISASSOCIATED, mVehicleApplication.getState());

        mPubSub.post(new VehicleAssociationChanged(1, 0, EventSourceType.PreTripInspection));
        awaitState(ASSOCIATED);
    }

    private void settle()
    {
        for (int i = 0; i < 30; i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
    }

    /** Waits until the state holds the given state's bits (4096 alone: disassociated). */
    private void awaitState(int state)
    {
        for (int i = 0; i < 500 && !inState(state); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(10);
        }
        assertTrue("expected state " + state + " but was " + mVehicleApplication.getState(), inState(state));
    }

    private boolean inState(int state)
    {
        return (state == DISASSOCIATED) ? mVehicleApplication.getState() == DISASSOCIATED
                : mVehicleApplication.isInState(state);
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
