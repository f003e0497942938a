package com.pelrarel.ignition.application.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 6: the dashboard. Once a driver is logged in, the program's start goes to the dashboard,
 * whose widgets show the driver and the driver's duty status clocks.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest
{
    @Test
    public void aLoggedInDriverSeesTheDashboardWidgets() throws Exception
    {
        ProgramStart.initialized();
        IgnitionApp.setWasLaunchedCorrectly(true);
        ProgramStart.logIn("drv1");
        // the host's settings for the driver
        ConfigManager.refreshApplicationState(Arrays.asList("module=HOS;drId=drv1;"));
        try
        {
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            ApplicationManager.getInstance().onStart(from);
            Intent started = shadowOf(from).getNextStartedActivity();
            assertEquals(DashboardActivity.class.getName(), started.getComponent().getClassName());

            ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class, started).setup();
            shadowOf(Looper.getMainLooper()).idle();

            TextView driverName = dashboard.get().findViewById(R.id.driver_info_widget_driver_name);
            assertTrue(driverName.getText().toString(), driverName.getText().toString().contains("Driver drv1"));
            ViewPager dutyStatus = dashboard.get().findViewById(R.id.dashboard_widget_hos);
            assertEquals(1, dutyStatus.getAdapter().getCount());

            dashboard.pause().stop().destroy();
        }
        finally
        {
            ProgramStart.logOut();
        }
    }
}
