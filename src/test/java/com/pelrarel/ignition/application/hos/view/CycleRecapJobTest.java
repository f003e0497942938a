package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The HOS calculation that the HOS tick runs gives the driver's results under the driver's
 * rule; the driver opens Cycle Recap on the HOS menu, which sums the days of the rule's cycle.
 */
@RunWith(RobolectricTestRunner.class)
public class CycleRecapJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void theDriverViewsTheCycleRecapOfTheRule() throws Exception
    {
        HosTestSupport.startWithDriver("hos8", "");
        HosTestSupport.awaitHosResults();
        // the host's rule 26, US 8/70, for the driver
        assertEquals(IHosRule.US_8_70_RULE_ID, LoginApplication.getInstance().getDriverSession().getLastHOSResults().getHosRules().getRuleId());
        HosTestSupport.openHosMenu();
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof CycleRecapActivity, screen -> {
            if (screen instanceof HOSOptionsActivity)
            {
                HosTestSupport.pick(screen, 2);
            }
        }, 10000L));
        Activity recap = ProgramStart.topScreen();
        RecyclerView days = recap.findViewById(R.id.recycler_view_cycle_recap);
        TextView total = recap.findViewById(R.id.cycle_total_time_label);
        assertTrue(ProgramStart.followScreens(() -> days.getAdapter() != null && days.getAdapter().getItemCount() == 8, screen -> { }, 10000L));
        assertEquals(recap.getString(R.string.cycle_recap_time_used, 8, "00h 00m"), total.getText().toString());

        // the driver goes back; the recap's view model's thread ends with the screen
        recap.onBackPressed();
        assertTrue(ProgramStart.followScreens(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("CycleRecapViewModel")), screen -> { }, 10000L));
    }
}
