package com.pelrarel.ignition.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.busevents.contract.obc.EngineStateChangeReceived;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;
import com.pelrarel.ignition.standin.ObcStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OBC communication: the thread that the application manager starts at the driver's login
 * talks to the OBC stand-in over Bluetooth: it sends the pending driver association, reads the AVL
 * record, sees the waiting event and reads it, and hands the engine state change and the vehicle's
 * odometer to the rest of the program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class ObcCommunicationTaskTest
{
    /** TRUCK01's OBC in the host's fleet (stubs/hoststandin/company.txt). */
    private static final String ADDRESS = "00:11:22:33:44:01";
    private static final long TIMEOUT_MS = 120000;

    @After
    public void tearDown()
    {
        ProgramStart.stop();
        ProgramStart.unlinkVehicle();
    }

    @Test
    public void engineStartOnTheDeviceIsHandedOn() throws Exception
    {
        IPortableIoC ioc = ProgramStart.initialized();
        ProgramStart.host();
        // the vehicle scan linked the device that the driver picked
        ObcStandIn device = new ObcStandIn(5001, "4.60.035.0000", "C100", "OBC-5001", "hotspot-pass");
        ProgramStart.linkVehicle(ADDRESS, device);

        final List<EngineStateChangeReceived> received = new CopyOnWriteArrayList<>();
        ioc.resolve(IPubSub.class).subscribe(new IEvent<EngineStateChangeReceived>()
        {
            @Override
            public void onEvent(EngineStateChangeReceived eventArgs)
            {
                received.add(eventArgs);
            }
        });
        final List<AvlDataReceived> avls = new CopyOnWriteArrayList<>();
        ioc.resolve(IPubSub.class).subscribe(new IEvent<AvlDataReceived>()
        {
            @Override
            public void onEvent(AvlDataReceived eventArgs)
            {
                avls.add(eventArgs);
            }
        });

        // the driver logs in through the login screens; the login's synchronization associates the
        // driver with the vehicle and sets up the logged-in threads, among them the OBC communication
        ProgramStart.logIn("drv26", "pass26");

        // the device's clock runs on while the OBC communication works
        assertTrue("the association reaches the device", ProgramStart.awaitAsTimePasses(device::isDriverAssociated, TIMEOUT_MS));

        device.setOdometerAndEngineHours(1234.5, 100.25);
        device.setEngineRunning(true);
        ObcCommunicationDispatchThread.getInstance().downloadAVLDataASAP();
        ProgramStart.awaitAsTimePasses(() -> !received.isEmpty(), TIMEOUT_MS);

        assertEquals(1, received.size());
        assertEquals(2, received.get(0).getEngineStateChangeObcEntry().getCurrentEngineState());
        assertEquals(5001, received.get(0).getEngineStateChangeObcEntry().getSerialNumber());
        assertEquals(1234.5, avls.get(avls.size() - 1).getAvlData().getOdometer(), 0.1);
    }
}
