package com.pelrarel.ignition.application.clock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.clock.view.ClockConfirmActivity;
import com.pelrarel.ignition.application.clock.view.ClockListActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Job 31: the clock application. A logged-in driver who is off duty clocks in from the clock list
 * and its confirmation, which puts the driver on duty, and the list then offers to clock out.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockJobTest
{
    private static int firstItem(ActivityController<ClockListActivity> list)
    {
        ListView operations = list.get().findViewById(R.id.list);
        return ((OptionListItem) operations.getAdapter().getItem(0)).getItemId();
    }

    @Test
    public void anOffDutyDriverClocksInAndIsOfferedToClockOut() throws Exception
    {
        ProgramStart.initialized();
        IgnitionApp.setWasLaunchedCorrectly(true);
        // the host's settings turn the clock application on
        ApplicationManager.getInstance().enableApp(65553);
        ProgramStart.logIn("drv1");
        try
        {
            ActivityController<ClockListActivity> list = Robolectric.buildActivity(ClockListActivity.class).setup();
            assertEquals(ClockApplication.OPTION_ITEM_DRIVER_CLOCK_IN, firstItem(list));

            ListView operations = list.get().findViewById(R.id.list);
            operations.performItemClick(null, 0, 0);
            Intent confirm = shadowOf(list.get()).getNextStartedActivity();
            ClockConfirmActivity confirmation = Robolectric.buildActivity(ClockConfirmActivity.class, confirm).setup().get();
            confirmation.findViewById(R.id.btn_yes).performClick();

            assertEquals(3, LoginApplication.getInstance().getDriverSession().getSelectedDutyStatus());
            list.pause().resume();
            assertEquals(ClockApplication.OPTION_ITEM_DRIVER_CLOCK_OUT, firstItem(list));
        }
        finally
        {
            ProgramStart.logOut();
        }
    }
}
