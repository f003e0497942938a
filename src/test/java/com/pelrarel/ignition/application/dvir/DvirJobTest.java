package com.pelrarel.ignition.application.dvir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.dvir.view.DvirActivity;
import com.pelrarel.ignition.application.dvir.view.InspectionActivity;
import com.pelrarel.ignition.application.dvir.view.form.InspectionPreviousReviewActivity;
import com.pelrarel.ignition.application.login.sync.SynchronizeFleet;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.common.module.ConfigManager;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Job 19: inspections. The driver opens the inspections from the DVIR application's menu and picks
 * the pre-trip inspection; the inspection has the driver select the truck to inspect among those
 * found around, connects to it and associates it, and shows the truck's previous inspection for
 * review.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class DvirJobTest
{
    private static final String TRUCK = "00:11:22:33:44:01";

    @Test
    public void thePreTripInspectionConnectsTheSelectedTruckAndShowsItsPreviousInspection() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn.trustStandIn();
        HostStandIn host = HostStandIn.start(HostStandIn.DEFAULT_PORT);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:19:19");
        ObcStandIn device = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        ShadowObcBluetoothDevice.attach(TRUCK, device);
        ProgramStart.online();
        // the host's settings: inspections on, with a pre-trip inspection of the vehicle
        ConfigManager.refreshApplicationState(Arrays.asList("module=SETTING;advr=1;aveh=1", "module=DVIR;vprti=1;vptti=1",
                "module=HOS;ados=0;adds=0;dhos=1;ruid=25,5;hosrule=25;drId=dvir19",
                "module=HOS_RULE;ruid=26;abbr=US 8/70 hrs.;name=US 8 Day;ccid=0;lodd=8;lodh=70;drvh=11;sodh=14;smrh=10;bgrh=34",
                "module=HOS_RULE;ruid=6;abbr=CAN 7/70 hrs.;name=Canada 7 Day;ccid=1;bgrh=36;lodd=7;lodh=70;drvh=13;sodh=16;smrh=8"));
        ProgramStart.logIn("dvir19");
        try
        {
            // the login's synchronization brings the company's fleet
            new SynchronizeFleet("dvir19", null).performOperation();
            // a device, not an emulator (Robolectric has no android id, which the app takes for one)
            GenUtils.setIsEmulator(false);
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR).onStart(from);

            final List<String> opened = new ArrayList<>();
            boolean reviewed = ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof InspectionPreviousReviewActivity, screen -> {
                opened.add(screen.getClass().getSimpleName());
                if (screen instanceof DvirActivity)
                {
                    // the menu's first option: inspect
                    clickWhenListed(screen, R.id.list, item -> ((OptionListItem) item).getItemId() == 1);
                }
                else if (screen instanceof InspectionActivity)
                {
                    clickWhenListed(screen, R.id.list, item -> ((OptionListItem) item).getData() instanceof InspectionItem
                            && ((InspectionItem) ((OptionListItem) item).getData()).isPreInspection());
                }
                else if (screen instanceof ScanVehicleActivity)
                {
                    awaitOnMainLooper(adapter::isDiscovering);
                    BluetoothDevice truck = adapter.getRemoteDevice(TRUCK);
                    shadowOf(truck).setName("1001");
                    RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                            .putExtra(BluetoothDevice.EXTRA_DEVICE, truck));
                    clickWhenListed(screen, R.id.bt_scan_list, item -> item.toString().startsWith("TRUCK01"));
                }
            }, 60000L, DashboardActivity.class);
            assertTrue("opened " + opened + ", on top " + ProgramStart.topScreen(), reviewed);
            assertEquals(TRUCK, VehicleApplication.getLinkedObc().getObcDeviceId());
            assertTrue(device.isDriverAssociated());
        }
        finally
        {
            ProgramStart.logOut();
            host.stop();
        }
    }

    /** Clicks the first row that is the one wanted, once the list shows it. */
    private static void clickWhenListed(Activity screen, int listId, Predicate<Object> wanted)
    {
        ListView list = screen.findViewById(listId);
        awaitOnMainLooper(() -> row(list, wanted) >= 0);
        int position = row(list, wanted);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static int row(ListView list, Predicate<Object> wanted)
    {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            if (wanted.test(list.getAdapter().getItem(i)))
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
