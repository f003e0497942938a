package com.dorderix.pridatra;

import android.content.Intent;

import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pridatra.AbstractDriveManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Partner drive service: with the host's Pridatra settings, the login's synchronization
 * associates the driver with the linked vehicle, which starts the partner drive service for that
 * driver and vehicle; the service brings up the drive manager on the partner SDK, and destroying
 * it stops the drive manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class PridatraServiceTest
{
    private static final String DRIVER = "D380";
    private static final String ADDRESS = "00:11:22:33:44:01";

    @After
    public void tearDown()
    {
        ProgramStart.stop();
        ProgramStart.unlinkVehicle();
    }

    @Test
    public void theAssociatedVehicleStartsTheDriveManagerAndDestroyStopsIt() throws Exception
    {
        ProgramStart.initialized();
        ProgramStart.host();
        ProgramStart.linkVehicle(ADDRESS, new ObcStandIn(5001, "4.60.035.0000", "C100", "OBC-5001", "hotspot-pass"));
        ProgramStart.logIn(DRIVER, "pass380");

        Intent[] start = new Intent[1];
        assertTrue("the association starts the partner drive service", ProgramStart.followScreens(() -> {
            for (Intent started; start[0] == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            {
                start[0] = PridatraService.class.getName().equals(started.getComponent().getClassName()) ? started : null;
            }
            return start[0] != null;
        }, ProgramStart.driver(DRIVER, "pass380"), 60000L));
        // the host's Pridatra settings (stubs/hoststandin/company.txt) and the fleet's vehicle
        assertEquals("R100", start[0].getStringExtra("resellerId"));
        assertEquals("TRUCK01", start[0].getStringExtra("vehicleId"));
        assertEquals(DRIVER, start[0].getStringExtra("driverId"));

        ServiceController<PridatraService> service = Robolectric.buildService(PridatraService.class, start[0]).create().startCommand(0, 1);

        assertTrue(PridatraService.isRunning());
        AbstractDriveManager driveManager = AbstractDriveManager.getInstance();
        assertEquals("true", driveManager.getProperty("started"));

        service.destroy();

        assertFalse(PridatraService.isRunning());
        assertEquals("false", driveManager.getProperty("started"));
    }

    @Test
    public void aStickyRestartWithNoIntentIsDestroyedWithoutAFault() throws Exception
    {
        ProgramStart.initialized();

        // the system recreates the sticky service with no intent, and it is stopped before any start
        ServiceController<PridatraService> service = Robolectric.buildService(PridatraService.class).create();
        service.get().onStartCommand(null, 0, 1);
        service.destroy();

        assertFalse(PridatraService.isRunning());
    }

    @Test
    public void closingTheFirstDriveManagerAfterARestartKeepsTheNewOneCurrent() throws Exception
    {
        ProgramStart.initialized();
        Intent start = new Intent(RuntimeEnvironment.getApplication(), PridatraService.class)
                .putExtra("resellerId", "R100").putExtra("vehicleId", "TRUCK01").putExtra("driverId", DRIVER);

        ServiceController<PridatraService> first = Robolectric.buildService(PridatraService.class, start).create().startCommand(0, 1);
        AbstractDriveManager firstManager = AbstractDriveManager.getInstance();
        first.destroy();
        ServiceController<PridatraService> second = Robolectric.buildService(PridatraService.class, start).create().startCommand(0, 1);
        AbstractDriveManager secondManager = AbstractDriveManager.getInstance();
        assertNotSame(firstManager, secondManager);

        // the destroyed service's manager, no longer referenced, is finalized, which closes it
        firstManager.close();

        assertSame(secondManager, AbstractDriveManager.getInstance());
        second.destroy();
    }
}
