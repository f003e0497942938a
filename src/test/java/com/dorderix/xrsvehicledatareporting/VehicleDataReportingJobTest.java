package com.dorderix.xrsvehicledatareporting;

import android.content.Intent;
import android.widget.ListView;

import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.perfomancemonitoringsummary.view.PerformanceMonitoringSummaryActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.standin.ObcStandIn;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Vehicle data reporting and performance monitoring: the login's synchronization
 * associates the driver with the linked vehicle, which starts the vehicle data reporting service
 * for that driver and vehicle against the host's device integrator; it asks for the vehicle's
 * equipment profile. The performance summary that the dashboard opens is fetched from the host,
 * kept, and shown from the kept copy when the host cannot be reached.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class VehicleDataReportingJobTest
{
    private static final String DRIVER = "D370";
    private static final String ADDRESS = "00:11:22:33:44:01";

    private ServiceController<VehicleDataReportingService> mService;

    @After
    public void tearDown()
    {
        if (mService != null)
        {
            mService.destroy();
        }
        ProgramStart.stop();
        ProgramStart.unlinkVehicle();
    }

    @Test
    public void theAssociatedVehicleReportsAndTheSummaryIsKeptForWhenTheHostIsDown() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        ProgramStart.linkVehicle(ADDRESS, new ObcStandIn(5001, "4.60.035.0000", "C100", "OBC-5001", "hotspot-pass"));
        DashboardActivity dashboard = ProgramStart.logIn(DRIVER, "pass370");

        Intent[] start = new Intent[1];
        assertTrue("the association starts the reporting service", ProgramStart.followScreens(() -> {
            for (Intent started; start[0] == null && (started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; )
            {
                start[0] = VehicleDataReportingService.class.getName().equals(started.getComponent().getClassName()) ? started : null;
            }
            return start[0] != null;
        }, ProgramStart.driver(DRIVER, "pass370"), 60000L));
        assertEquals(DRIVER, start[0].getStringExtra("DriverID"));
        assertEquals("TRUCK01", start[0].getStringExtra("VehicleID"));
        mService = Robolectric.buildService(VehicleDataReportingService.class, start[0]).create().startCommand(0, 1);
        assertTrue(host.getRequestLog().toString(), ProgramStart.followScreens(
                () -> host.getRequestLog().contains("/deviceintegrator/api/v1/equipmentProfiles TRUCK01"), screen -> { }, 20000L));

        dashboard.showPerformanceMonitoringSummaryScreen();
        PerformanceMonitoringSummaryActivity summary = ProgramStart.followScreensTo(PerformanceMonitoringSummaryActivity.class, screen -> { }, 10000L);
        assertNotNull(summary);
        ListView lines = summary.findViewById(R.id.summary_list);
        String name = summary.getString(R.string.performance_monitoring_summary_driver_name) + ": Driver " + DRIVER;
        assertTrue("the host's summary is shown", ProgramStart.followScreens(
                () -> lines.getAdapter().getCount() > 0 && name.equals(lines.getAdapter().getItem(0)), screen -> { }, 10000L));

        host.stop();
        summary.findViewById(R.id.btn_refresh).performClick();
        String failure = summary.getString(R.string.performance_monitoring_summary_retrieval_failure);
        assertTrue("the failure is told", ProgramStart.followScreens(() -> failure.equals(ShadowToast.getTextOfLatestToast()), screen -> { }, 10000L));
        assertEquals("the kept summary is shown", name, lines.getAdapter().getItem(0));
    }
}
