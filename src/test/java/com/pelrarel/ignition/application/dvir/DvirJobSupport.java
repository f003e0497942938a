package com.pelrarel.ignition.application.dvir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.clock.ClockApplication;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.dvir.view.DvirActivity;
import com.pelrarel.ignition.application.dvir.view.InspectionActivity;
import com.pelrarel.ignition.application.login.sync.SynchronizeFleet;
import com.pelrarel.ignition.application.login.sync.SynchronizeTask;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import org.robolectric.Robolectric;

import hoststandin.HostStandIn;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The inspection jobs' common way in: the driver opens the inspections from the DVIR application's
 * menu and picks the pre-trip inspection; the inspection has the driver select the truck to
 * inspect among those found around, connects to it and associates it.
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

    /** As {@link #inspect}, through the DVIR menu's option {@code option} (2: certify repairs). */
    static void open(int option, String driverId, Consumer<HostStandIn> hostKeeps, BooleanSupplier done, ProgramStart.ScreenUser user)
            throws Exception
    {
        ProgramStart.initialized();
        hostKeeps.accept(ProgramStart.host());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:19:19");
        ObcStandIn device = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        // the truck stands at the depot, its GPS fixed
        device.setLocation(39.7817f, -89.6501f);
        ShadowObcBluetoothDevice.attach(TRUCK, device);
        // the host's settings: inspections and messaging on (a sync every five seconds), with a pre-trip inspection of the vehicle
        ConfigManager.refreshApplicationState(Arrays.asList("module=SETTING;advr=1;aveh=1;aclk=1;afrm=1;amsg=1;rtdp=5", "module=DVIR;vprti=1;vptti=1",
                "module=HOS;ados=0;adds=0;dhos=1;ruid=25,5;hosrule=25;drId=" + driverId,
                "module=HOS_RULE;ruid=26;abbr=US 8/70 hrs.;name=US 8 Day;ccid=0;lodd=8;lodh=70;drvh=11;sodh=14;smrh=10;bgrh=34",
                "module=HOS_RULE;ruid=6;abbr=CAN 7/70 hrs.;name=Canada 7 Day;ccid=1;bgrh=36;lodd=7;lodh=70;drvh=13;sodh=16;smrh=8"));
        ProgramStart.logIn(driverId);
        try
        {
            // the login's synchronization brings the company's fleet, vehicle types and forms
            new SynchronizeFleet(driverId, null).performOperation();
            sync("SynchronizeVehicleTypes", driverId);
            sync("SynchronizeFormsAndCategories", driverId);
            // a device, not an emulator (Robolectric has no android id, which the app takes for one)
            GenUtils.setIsEmulator(false);
            // the driver clocks in: inspections are done on duty
            ((ClockApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_CLOCK)).doClock(true, true);
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR).onStart(from);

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
            assertEquals(option == 1 ? TRUCK : "", VehicleApplication.getLinkedObc().getObcDeviceId());
            assertEquals(option == 1, device.isDriverAssociated());
        }
        finally
        {
            ProgramStart.logOut();
            ProgramStart.stop();
            // the next program starts with no vehicle linked
            VehicleApplication.clearLinkedObc();
        }
    }

    /** One step of the login's synchronization (a package-private task of login.sync), run as the login runs it. */
    private static void sync(String task, String driverId) throws Exception
    {
        Constructor<?> constructor = Class.forName("com.pelrarel.ignition.application.login.sync." + task)
                .getDeclaredConstructor(String.class, CountDownLatch[].class);
        constructor.setAccessible(true);
        ((SynchronizeTask) constructor.newInstance(driverId, new CountDownLatch[0])).performOperation();
    }
}
