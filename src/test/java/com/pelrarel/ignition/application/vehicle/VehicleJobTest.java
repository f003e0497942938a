package com.pelrarel.ignition.application.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.GenUtils;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.login.sync.SynchronizeFleet;
import com.pelrarel.ignition.application.vehicle.view.CheckStopObcActivity;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Job 25: the vehicle application. The driver picks "connect to a new vehicle", the scan finds the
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
        ProgramStart.host();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:25:25");
        ObcStandIn device = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        // the truck stands at the depot, its GPS fixed
        device.setLocation(39.7817f, -89.6501f);
        ShadowObcBluetoothDevice.attach(TRUCK, device);
        ProgramStart.logIn("veh25");
        // the host's settings for the driver: the HOS module with its enabled rules
        ConfigManager.refreshApplicationState(Arrays.asList("module=HOS;ados=0;adds=0;dhos=1;ruid=25,5;hosrule=25;drId=veh25",
                "module=HOS_RULE;ruid=26;abbr=US 8/70 hrs.;name=US 8 Day;ccid=0;lodd=8;lodh=70;drvh=11;sodh=14;smrh=10;bgrh=34",
                "module=HOS_RULE;ruid=6;abbr=CAN 7/70 hrs.;name=Canada 7 Day;ccid=1;bgrh=36;lodd=7;lodh=70;drvh=13;sodh=16;smrh=8"));
        try
        {
            // the login's synchronization brings the company's fleet
            new SynchronizeFleet("veh25", null).performOperation();
            // a device, not an emulator (Robolectric has no android id, which the app takes for one)
            GenUtils.setIsEmulator(false);
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE).onStart(from);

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
            }, 60000L, DashboardActivity.class));
            LinkedObc linked = VehicleApplication.getLinkedObc();
            assertEquals(TRUCK, linked.getObcDeviceId());
            assertEquals("TRUCK01", linked.getVehicleName());
            assertTrue(linked.isAssociatedToDriver());

            // disconnect: the OBC is stopped (the check waits up to two minutes for the device's
            // last events), then the vehicle is disassociated
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE).onStart(from);
            final List<Class<?>> opened = new ArrayList<>();
            boolean disconnected = ProgramStart.followScreens(() -> !device.isDriverAssociated() && !VehicleApplication.getLinkedObc().isAssociatedToDriver(), screen -> {
                opened.add(screen.getClass());
                if (screen instanceof VehicleActivity)
                {
                    ProgramStart.clickWhenListed(screen, R.id.list, item -> ((OptionListItem) item).getItemId() == VehicleApplication.OPTION_ITEM_DISCONNECT_VEHICLE);
                }
            }, 200000L, DashboardActivity.class);
            assertTrue("opened " + opened + ", on top " + ProgramStart.topScreen(), disconnected);
            assertTrue(opened.contains(CheckStopObcActivity.class));
        }
        finally
        {
            ProgramStart.logOut();
            ProgramStart.stop();
            // the next program starts with no vehicle linked
            VehicleApplication.clearLinkedObc();
        }
    }
}
