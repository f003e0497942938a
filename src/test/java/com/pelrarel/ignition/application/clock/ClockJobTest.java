package com.pelrarel.ignition.application.clock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.clock.view.ClockConfirmActivity;
import com.pelrarel.ignition.application.clock.view.ClockListActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import hoststandin.HostStandIn;

/**
 * The clock application, which a company without the HOS application has in its place. A
 * logged-in driver who is off duty opens it from the dashboard's drawer and clocks in through its
 * confirmation, which puts the driver on duty; the list then offers to clock out.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockJobTest
{
    private static int firstItem(Activity list)
    {
        ListView operations = list.findViewById(R.id.list);
        return ((OptionListItem) operations.getAdapter().getItem(0)).getItemId();
    }

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void anOffDutyDriverClocksInAndIsOfferedToClockOut() throws Exception
    {
        ProgramStart.initialized();
        // the back office runs a company without the HOS application: the login's module sync
        // hands the setting down
        HostStandIn host = ProgramStart.host();
        host.changeSettings("SETTING", "ahos=0");
        ProgramStart.openFromDrawer(ProgramStart.logIn("D3101", "pass3101"), ApplicationID.APP_ID_CLOCK);

        final List<String> seen = new ArrayList<>();
        ProgramStart.ScreenUser driver = screen -> {
            seen.add(screen.getClass().getSimpleName());
            if (screen instanceof ClockListActivity && seen.size() == 1)
            {
                assertEquals(ClockApplication.OPTION_ITEM_DRIVER_CLOCK_IN, firstItem(screen));
                ((ListView) screen.findViewById(R.id.list)).performItemClick(null, 0, 0);
            }
            else if (screen instanceof ClockConfirmActivity)
            {
                screen.findViewById(R.id.btn_yes).performClick();
            }
            else if (screen instanceof ConfirmActivity)
            {
                seen.add(((TextView) screen.findViewById(R.id.confirm_message)).getText().toString());
                boolean alert = screen.findViewById(R.id.confirm_layout).getVisibility() != View.VISIBLE;
                screen.findViewById(alert ? R.id.btn_ok : R.id.btn_yes).performClick();
            }
        };
        assertTrue(seen.toString(), ProgramStart.followScreens(() -> LoginApplication.getInstance().getDriverSession().getSelectedDutyStatus() == 3
                && ProgramStart.topScreen() instanceof ClockListActivity
                && firstItem(ProgramStart.topScreen()) == ClockApplication.OPTION_ITEM_DRIVER_CLOCK_OUT, driver, 20000L));
    }
}
