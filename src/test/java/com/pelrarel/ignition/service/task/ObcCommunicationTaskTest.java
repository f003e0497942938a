package com.pelrarel.ignition.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.busevents.contract.obc.EngineStateChangeReceived;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;
import com.pelrarel.ignition.standin.ObcStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Job 26, OBC communication: the thread that the application manager starts at the driver's login
 * talks to the OBC stand-in over Bluetooth: it sends the pending driver association, reads the AVL
 * record, sees the waiting event and reads it, and hands the engine state change and the vehicle's
 * odometer to the rest of the program.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class ObcCommunicationTaskTest
{
    private static final String ADDRESS = "00:11:22:33:44:66";
    private static final long TIMEOUT_MS = 120000;

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        // the linked OBC is kept in a static; unlink it for the tests that follow
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        linkedObc.setAssociatedToDriver(false);
        linkedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.Unknown);
        linkedObc.registerObc("");
    }

    @Test
    public void engineStartOnTheDeviceIsHandedOn() throws Exception
    {
        IPortableIoC ioc = ProgramStart.initialized();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        ObcStandIn device = new ObcStandIn(52001, "4.60.035.0000", "COMPANY7", "OBC-52001", "hotspot-pass");
        ShadowObcBluetoothDevice.attach(ADDRESS, device);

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

        // the vehicle scan links the selected device this way, and association with the driver
        // leaves the association command pending for the OBC
        ioc.resolve(IObcManager.class).set(IObc.TelematicsDeviceType.XRSRelay, ADDRESS, application);
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        linkedObc.registerObc(ADDRESS, "TRUCK 7");
        linkedObc.setTelematicsDeviceType(IObc.TelematicsDeviceType.XRSRelay);
        linkedObc.setAssociatedToDriver(true);
        linkedObc.setDriverAssociationCommandNeeded(true);

        // the driver's login sets up the logged-in threads, among them the OBC communication
        ProgramStart.logIn("drv1");

        long deadline = System.currentTimeMillis() + TIMEOUT_MS;
        while (!device.isDriverAssociated() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(100);
        }
        assertTrue("the association reaches the device", device.isDriverAssociated());

        device.setOdometerAndEngineHours(1234.5, 100.25);
        device.setEngineRunning(true);
        ObcCommunicationDispatchThread.getInstance().downloadAVLDataASAP();
        while (received.isEmpty() && System.currentTimeMillis() < deadline)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }

        assertEquals(1, received.size());
        assertEquals(2, received.get(0).getEngineStateChangeObcEntry().getCurrentEngineState());
        assertEquals(52001, received.get(0).getEngineStateChangeObcEntry().getSerialNumber());
        assertEquals(1234.5, avls.get(avls.size() - 1).getAvlData().getOdometer(), 0.1);
    }
}
