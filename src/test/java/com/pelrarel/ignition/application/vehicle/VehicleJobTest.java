package com.pelrarel.ignition.application.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.GenUtils;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.vehicle.view.CheckStopObcActivity;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import hoststandin.HostStandIn;

/**
 * The vehicle application. The driver picks "connect to a new vehicle", the scan finds the
 * fleet's truck among the Bluetooth devices around, the driver selects it, the app connects to its
 * OBC and associates the vehicle; then the driver disconnects it, which stops the OBC first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class VehicleJobTest
{
    private static final String TRUCK = "00:11:22:33:44:01";

    @Test
    public void theDriverScansSelectsAndAssociatesATruckThenDisconnectsIt() throws Exception
    {
        ProgramStart.initialized();
        // the back office runs the company without vehicle inspections, which would have the
        // inspection connect the vehicle in place of the vehicle application
        HostStandIn host = ProgramStart.host();
        host.changeSettings("SETTING", "advr=0");
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:25:25");
        ObcStandIn device = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        // the truck stands at the depot, its GPS fixed
        device.setLocation(39.7817f, -89.6501f);
        ShadowObcBluetoothDevice.attach(TRUCK, device);
        // a device, not an emulator (Robolectric has no android id, which the app takes for one)
        GenUtils.setIsEmulator(false);
        try
        {
            // the driver logs in through the login screens (the login's synchronization brings the
            // company's fleet) and opens the vehicle application from the dashboard's drawer
            ProgramStart.openFromDrawer(ProgramStart.logIn("veh25", "pass2501"), ApplicationID.APP_ID_VEHICLE);
            assertTrue(ProgramStart.followScreens(device::isDriverAssociated, screen -> {
                if (screen instanceof VehicleActivity)
                {
                    ProgramStart.clickWhenListed(screen, R.id.list, item -> ((OptionListItem) item).getItemId() == VehicleApplication.OPTION_ITEM_CONNECT_NEW_VEHICLE);
                }
                else if (screen instanceof ScanVehicleActivity)
                {
                    // the radio finds the truck while the scan runs
                    ProgramStart.pickScannedDevice(screen, TRUCK, "1001", "TRUCK01");
                }
            }, 60000L));
            LinkedObc linked = VehicleApplication.getLinkedObc();
            assertEquals(TRUCK, linked.getObcDeviceId());
            assertEquals("TRUCK01", linked.getVehicleName());
            assertTrue(linked.isAssociatedToDriver());

            // once the truck is connected the program returns to the dashboard, from whose drawer
            // the driver disconnects it: the OBC is stopped (the check waits for the device's last
            // events), then the vehicle is disassociated
            ProgramStart.openFromDrawer(ProgramStart.followScreensTo(DashboardActivity.class, screen -> { }, 30000L), ApplicationID.APP_ID_VEHICLE);
            final List<Class<?>> opened = new ArrayList<>();
            boolean disconnected = ProgramStart.followScreens(() -> {
                // the device's clock runs on while the OBC's last events are fetched
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100L));
                return !device.isDriverAssociated() && !VehicleApplication.getLinkedObc().isAssociatedToDriver();
            }, screen -> {
                opened.add(screen.getClass());
                if (screen instanceof VehicleActivity)
                {
                    ProgramStart.clickWhenListed(screen, R.id.list, item -> ((OptionListItem) item).getItemId() == VehicleApplication.OPTION_ITEM_DISCONNECT_VEHICLE);
                }
            }, 200000L);
            assertTrue("opened " + opened + ", on top " + ProgramStart.topScreen(), disconnected);
            assertTrue(opened.contains(CheckStopObcActivity.class));
        }
        finally
        {
            ProgramStart.stop();
            // the next program starts with no vehicle linked
            VehicleApplication.clearLinkedObc();
        }
    }
}
