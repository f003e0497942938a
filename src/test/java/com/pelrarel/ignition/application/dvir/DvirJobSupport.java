package com.pelrarel.ignition.application.dvir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.dvir.view.DvirActivity;
import com.pelrarel.ignition.application.dvir.view.InspectionActivity;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import hoststandin.HostStandIn;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The inspection jobs' common way in: the driver logs in through the login screens (the host's
 * settings, the vehicle inspections turned on by the back office), goes on duty, opens the DVIR
 * application from the dashboard's drawer and picks the pre-trip inspection on its menu; the
 * inspection has the driver select the truck to inspect among those found around, connects to it
 * and associates it.
 */
final class DvirJobSupport
{
    private static final String TRUCK = "00:11:22:33:44:01";

    private DvirJobSupport()
    {
    }

    /**
     * The driver opens the inspections from the DVIR application's menu and picks the pre-trip
     * inspection; the inspection has the driver select the truck to inspect among those found
     * around, connects to it and associates it; then the screens go on as the user has them,
     * until done.
     */
    static void inspect(String driverId, Consumer<HostStandIn> hostKeeps, BooleanSupplier done, ProgramStart.ScreenUser user)
            throws Exception
    {
        open(1, driverId, hostKeeps, done, user);
    }

    /**
     * As {@link #inspect}, through the DVIR menu's option {@code option} (2: certify repairs); back
     * on the menu, the driver may go on with another option.
     */
    static void open(int option, String driverId, Consumer<HostStandIn> hostKeeps, BooleanSupplier done, ProgramStart.ScreenUser user)
            throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // the back office turns the vehicle's pre-trip inspection on
        host.changeSettings("DVIR", "vprti=1");
        hostKeeps.accept(host);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:19:19");
        ObcStandIn device = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        // the truck stands at the depot, its GPS fixed
        device.setLocation(39.7817f, -89.6501f);
        ShadowObcBluetoothDevice.attach(TRUCK, device);
        // a device, not an emulator (Robolectric has no android id, which the app takes for one)
        GenUtils.setIsEmulator(false);
        try
        {
            ProgramStart.logIn(driverId, "pass-" + driverId);
            // inspections are done on duty: the driver changes the duty status on the HOS menu
            assertTrue("on duty", HosTestSupport.goOnDuty("Springfield, IL"));
            ProgramStart.openFromDrawer(HosTestSupport.toDashboard(), ApplicationID.APP_ID_DVIR);

            final List<String> opened = new ArrayList<>();
            boolean finished = ProgramStart.followScreens(done, screen -> {
                opened.add(screen.getClass().getSimpleName());
                if (screen instanceof DvirActivity)
                {
                    ProgramStart.clickWhenListed(screen, R.id.list, item -> ((OptionListItem) item).getItemId() == option);
                }
                else if (screen instanceof InspectionActivity)
                {
                    ProgramStart.clickWhenListed(screen, R.id.list, item -> ((OptionListItem) item).getData() instanceof InspectionItem
                            && ((InspectionItem) ((OptionListItem) item).getData()).isPreInspection());
                }
                else if (screen instanceof ScanVehicleActivity)
                {
                    ProgramStart.pickScannedDevice(screen, TRUCK, "1001", "TRUCK01");
                }
                else
                {
                    user.use(screen);
                }
            }, 60000L, DashboardActivity.class);
            assertTrue("opened " + opened + ", on top " + ProgramStart.topScreen(), finished);
            // an inspection links the truck; certifying repairs only scans it
            boolean inspected = opened.contains(InspectionActivity.class.getSimpleName());
            assertEquals(inspected ? TRUCK : "", VehicleApplication.getLinkedObc().getObcDeviceId());
            assertEquals(inspected, device.isDriverAssociated());
        }
        finally
        {
            ProgramStart.stop();
            // the next program starts with no vehicle linked
            VehicleApplication.clearLinkedObc();
        }
    }
}
