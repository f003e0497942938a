package com.dorderix.hos.ui.uvareview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.hos.UvaReviewSource;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.sync.SynchronizeFleet;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashSet;
import java.util.Set;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    private static final String TRUCK = "00:11:22:33:44:13";

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    /** Clicks the first row of a screen's list that is the one wanted; false while it isn't listed. */
    private static boolean click(Activity screen, int listId, Predicate<Object> wanted)
    {
        ListView list = screen.findViewById(listId);
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
        {
            if (wanted.test(list.getAdapter().getItem(i)))
            {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return true;
            }
        }
        return false;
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
        ObcStandIn truck = new ObcStandIn(1001, "4.60.035.0000", "C100", "TRUCK01", "hotspot-pass");
        ShadowObcBluetoothDevice.attach(TRUCK, truck);
        // the HOS tick has calculated the driver's clocks; the driver is on duty
        assertTrue(ProgramStart.followScreens(HosTestSupport.asTimePasses(
                () -> LoginApplication.getInstance().getDriverSession().getLastHOSResults() != null), s -> {}, 10000L));
        HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(
                ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog(), 3, DTDateTime.now(), "", -1, true);
        // someone drove the truck with no driver associated
        truck.setEngineRunning(true);
        truck.setSpeed(40f);
        truck.setSpeed(0f);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE).onStart(from);
        Set<Activity> actedOn = new HashSet<>();
        assertTrue(ProgramStart.followScreens(() -> {
            Activity top = ProgramStart.topScreen();
            if (top instanceof VehicleActivity && !actedOn.contains(top)
                    && click(top, R.id.list, item -> ((OptionListItem) item).getItemId() == VehicleApplication.OPTION_ITEM_CONNECT_NEW_VEHICLE))
            {
                actedOn.add(top);
            }
            else if (top instanceof ScanVehicleActivity && !actedOn.contains(top) && adapter.isDiscovering())
            {
                // the radio finds the truck while the scan runs
                BluetoothDevice device = adapter.getRemoteDevice(TRUCK);
                shadowOf(device).setName("1001");
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
                shadowOf(Looper.getMainLooper()).idle();
                if (click(top, R.id.bt_scan_list, item -> item.toString().startsWith("TRUCK01")))
                {
                    actedOn.add(top);
                }
            }
            return HOSProcessor.getInstance().hasUva();
        }, screen -> {
            // the driver acknowledges the alerts that come up on their own
            if (screen instanceof ConfirmActivity && screen.getIntent().getBooleanExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false))
            {
                screen.findViewById(R.id.btn_ok).performClick();
            }
        }, 60000L));

        assertTrue(truck.isDriverAssociated());
        UvaReviewSource review = HOSProcessor.getInstance().getUvaReviewSource();
        assertEquals(1, review.getSegments().size());
        UvaReviewSource.ReviewSegment segment = review.getSegments().get(0);
        assertEquals(2, segment.toBoundaryEvents().size());
    }
}
