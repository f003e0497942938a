package com.pelrarel.ignition.application.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The dashboard. Once the driver has logged in through the program's start, the dashboard
 * opens, whose widgets show the driver and the driver's duty status clocks.
 */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void aLoggedInDriverSeesTheDashboardWidgets() throws Exception
    {
        DashboardActivity dashboard = ProgramStart.logIn("D601", "pass601");

        TextView driverName = dashboard.findViewById(R.id.driver_info_widget_driver_name);
        assertTrue(driverName.getText().toString(), driverName.getText().toString().contains("D601"));
        ViewPager dutyStatus = dashboard.findViewById(R.id.dashboard_widget_hos);
        assertEquals(1, dutyStatus.getAdapter().getCount());
    }
}
