package com.dorderix.hos.ui.uvareview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.hos.UvaReviewSource;
import com.pelrarel.ignition.application.login.sync.SynchronizeFleet;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;


import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Job 13: the truck drove while no driver was associated with it; when the driver connects to
 * it from the vehicle screens, the program takes the truck's unassigned driving for the UVA
 * review: one segment, from moving off to stopping.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class UvaReviewJobTest
{
    private static final String TRUCK = "00:11:22:33:44:02";

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void connectingToTheTruckBringsItsUnassignedDrivingToReview() throws Exception
    {
        HosTestSupport.startWithDriver("uva13", "");
        ProgramStart.host();
        new SynchronizeFleet("uva13", null).performOperation();
        // a device, not an emulator (Robolectric has no android id, which the app takes for one)
        GenUtils.setIsEmulator(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:13:13");
        ObcStandIn truck = new ObcStandIn(1002, "4.60.035.0000", "C100", "TRUCK02", "hotspot-pass");
        // the truck stands at the depot, its GPS fixed
        truck.setLocation(39.7817f, -89.6501f);
        ShadowObcBluetoothDevice.attach(TRUCK, truck);
        HosTestSupport.awaitHosResults();
        // someone drove the truck with no driver associated
        truck.setEngineRunning(true);
        truck.setSpeed(40f);
        truck.setSpeed(0f);
        // the driver connects to it; the program finds the driving that no driver had
        // (the vehicle's OBC settings come from the host: the truck is associated, ELD, stopped)
        assertTrue(HosTestSupport.connectTruck(TRUCK, "1002", "TRUCK02",
                () -> HOSProcessor.getInstance().hasUva() && VehicleApplication.getInstance().getState() == 8466));
        assertTrue(truck.isDriverAssociated());
        UvaReviewSource review = HOSProcessor.getInstance().getUvaReviewSource();
        assertEquals(1, review.getSegments().size());
        assertEquals(2, review.getSegments().get(0).toBoundaryEvents().size());

    }
}
