package com.dorderix.hos.ui.uvareview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.ui.logdayscalc.HosCalculationChangeResultActivity;
import com.dorderix.hos.ui.uvareviewconfirm.UvaReviewConfirmActivity;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.dorderix.utility.GenUtils;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.hos.UvaReviewSource;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The truck drove while no driver was associated with it; the driver, on duty, connects
 * to it from the vehicle screens, the program takes the truck's unassigned driving for review and
 * prompts the driver, who opens the review, accepts the driving and confirms the drive time that
 * it charges to the driver's log.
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

    /** The accepted driving: a Drive entry of the driver's log taken from an unassigned one (origin 4). */
    private static boolean accepted(IDriverLog log)
    {
        for (IDriverLogEntry entry : log.getDriverLogEntriesByType(41))
        {
            IDutyStatusDriverLogEntry dutyStatus = (IDutyStatusDriverLogEntry) entry;
            if (dutyStatus.getDutyStatus() == 2 && dutyStatus.getRecordOrigin() == 4 && dutyStatus.getRecordStatus() == 1
                    && !dutyStatus.getUvaPairGuid().isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theDriverAcceptsTheTrucksUnassignedDrivingFromTheReviewPrompt() throws Exception
    {
        // a device, not an emulator (Robolectric has no android id, which the app takes for one),
        // its Bluetooth on
        GenUtils.setIsEmulator(false);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setAddress("02:00:00:00:13:13");
        ObcStandIn truck = new ObcStandIn(1002, "4.60.035.0000", "C100", "TRUCK02", "hotspot-pass");
        // the truck stands at the depot, its GPS fixed
        truck.setLocation(39.7817f, -89.6501f);
        ShadowObcBluetoothDevice.attach(TRUCK, truck);
        // the driver logs in; the login's synchronization brings the company's fleet
        HosTestSupport.startWithDriver("uva13", "");
        HosTestSupport.awaitHosResults();
        // the driver goes on duty for the pre-trip (only a driver on duty is asked to review)
        assertTrue(HosTestSupport.goOnDuty("Springfield, IL"));
        // someone drove the truck with no driver associated
        truck.setEngineRunning(true);
        truck.setSpeed(40f);
        // a drive of a minute and a second on the device's clock, which runs as the main looper
        // is idled forward
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61L));
        truck.setSpeed(0f);
        // the driver connects to it; the program finds the driving that no driver had and, the
        // truck stopped, prompts the driver to review it (on a tick of its HOS processor, which
        // goes by the device's clock)
        assertTrue(HosTestSupport.connectTruck(TRUCK, "1002", "TRUCK02",
                HosTestSupport.asTimePasses(() -> ProgramStart.topScreen() instanceof UvaReviewConfirmActivity)));
        assertTrue(truck.isDriverAssociated());
        UvaReviewSource review = HOSProcessor.getInstance().getUvaReviewSource();
        assertEquals(1, review.getSegments().size());
        assertEquals(2, review.getSegments().get(0).toBoundaryEvents().size());

        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        List<String> seen = new ArrayList<>();
        Set<Activity> actedOn = new HashSet<>();
        boolean done = ProgramStart.followScreens(HosTestSupport.asTimePasses(() -> {
            Activity top = ProgramStart.topScreen();
            if (top instanceof UvaReviewConfirmActivity && !top.isFinishing() && actedOn.add(top))
            {
                top.findViewById(R.id.btn_ok).performClick();
            }
            // the review lists the driving; the driver accepts it and saves
            else if (top instanceof UvaReviewActivity && !top.isFinishing())
            {
                RadioButton accept = top.findViewById(R.id.uva_edit_confirm_button);
                if (accept != null && !accept.isChecked())
                {
                    accept.performClick();
                }
                else if (accept != null && top.findViewById(R.id.host_editor_save_button).isEnabled() && actedOn.add(top))
                {
                    top.findViewById(R.id.host_editor_save_button).performClick();
                }
            }
            return accepted(log) && top instanceof DashboardActivity;
        }), screen -> {
            seen.add(screen.getClass().getSimpleName());
            if (screen instanceof ConfirmActivity)
            {
                // the drive time that accepting charges: the driver agrees
                seen.add(((TextView) screen.findViewById(R.id.confirm_message)).getText().toString());
                boolean alert = screen.findViewById(R.id.confirm_layout).getVisibility() != View.VISIBLE;
                screen.findViewById(alert ? R.id.btn_ok : R.id.btn_yes).performClick();
            }
            else if (screen instanceof HosCalculationChangeResultActivity)
            {
                screen.findViewById(R.id.lhos_calculation_change_result_continue_button).performClick();
            }
        }, 90000L);
        assertTrue(seen.toString(), done);
        // the review, the drive time that accepting charges (its minutes begun, the driving until
        // the driver took the truck), the changes of the driver's clocks
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(Arrays.asList("UvaReviewActivity", "ConfirmActivity", context.getString(R.string.accept_uva_time,
                context.getString(R.string.minutes_of_uva, 2, context.getString(R.string.accept_uva_drive))),
                "HosCalculationChangeResultActivity"), seen);
    }
}
