package com.pelrarel.ignition.application.vehicle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.login.sync.SynchronizeFleet;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import hoststandin.HostStandIn;

import java.util.function.BooleanSupplier;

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
        HostStandIn.trustStandIn();
        HostStandIn host = HostStandIn.start(HostStandIn.DEFAULT_PORT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        ObcStandIn device = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        ShadowObcBluetoothDevice.attach(TRUCK, device);
        ProgramStart.logIn("veh25");
        try
        {
            // the login's synchronization brings the company's fleet
            new SynchronizeFleet("veh25", null).performOperation();
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE).onStart(from);

            assertTrue(ProgramStart.followScreens(() -> VehicleApplication.getLinkedObc().isAssociatedToDriver(), screen -> {
                if (screen instanceof VehicleActivity)
                {
                    // connect to a new vehicle
                    clickWhenListed(screen, R.id.list, "TRUCK");
                }
                else if (screen instanceof ScanVehicleActivity)
                {
                    // the radio finds the truck while the scan runs
                    awaitOnMainLooper(adapter::isDiscovering);
                    BluetoothDevice truck = adapter.getRemoteDevice(TRUCK);
                    shadowOf(truck).setName("1001");
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, truck));
                    clickWhenListed(screen, R.id.bt_scan_list, "TRUCK01");
                }
            }, 60000L, DashboardActivity.class));
            LinkedObc linked = VehicleApplication.getLinkedObc();
            assertEquals(TRUCK, linked.getObcDeviceId());
            assertEquals("TRUCK01", linked.getVehicleName());
            assertTrue(device.isDriverAssociated());

            // disconnect: the OBC is stopped, then the vehicle is disassociated
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE).onStart(from);
            assertTrue(ProgramStart.followScreens(() -> !VehicleApplication.getLinkedObc().isAssociatedToDriver(), screen -> {
                if (screen instanceof VehicleActivity)
                {
                    clickWhenListed(screen, R.id.list, "TRUCK01");
                }
            }, 60000L, DashboardActivity.class));
        }
        finally
        {
            ProgramStart.logOut();
            host.stop();
        }
    }

    /** Clicks the first row whose text holds the given words, once the list shows it. */
    private static void clickWhenListed(Activity screen, int listId, String text)
    {
        ListView list = screen.findViewById(listId);
        awaitOnMainLooper(() -> row(list, text) >= 0);
        int position = row(list, text);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int row(ListView list, String text)
    {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            System.out.println("XXX row " + list.getAdapter().getItem(i));
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text))
            {
                return i;
            }
        }
        return -1;
    }

    private static void awaitOnMainLooper(BooleanSupplier condition)
    {
        long deadline = System.currentTimeMillis() + 30000L;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            try
            {
                Thread.sleep(20L);
            }
            catch (InterruptedException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }
}
