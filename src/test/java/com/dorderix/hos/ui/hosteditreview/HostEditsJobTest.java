package com.dorderix.hos.ui.hosteditreview;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.ShadowJobWorkRunner;

import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import hoststandin.HostStandIn;

/**
 * Job 12: a back-office user edits the driver's log on the host; the driver's next event posts
 * say so, and while the dashboard is shown the program fetches the edited log from the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowJobWorkRunner.class)
public class HostEditsJobTest
{
    private static final String DRIVER = "edit12";

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    private static long logFetches(HostStandIn host)
    {
        return host.getRequestLog().stream().filter(("/mg/request 108 " + DRIVER)::equals).count();
    }

    @Test
    public void theProgramFetchesTheLogTheHostEdited() throws Exception
    {
        HosTestSupport.startWithDriver(DRIVER, "");
        HostStandIn host = ProgramStart.host();
        // the host's settings: a sync every five seconds
        ConfigManager.refreshApplicationState(new ArrayList<>(Collections.singletonList(
                "module=SETTING;adev=1;adri=1;aveh=1;alod=1;unit=0;appd=1;ahos=1;advr=1;rtdp=5")));
        // the HOS tick has calculated the driver's clocks; the dashboard is shown
        assertTrue(ProgramStart.followScreens(HosTestSupport.asTimePasses(
                () -> LoginApplication.getInstance().getDriverSession().getLastHOSResults() != null), s -> {}, 10000L));
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ApplicationManager.getInstance().onStart(from);
        from.startActivity(shadowOf(from).getNextStartedActivity());

        long fetchesAtLogin = logFetches(host);
        host.editLog(DRIVER);
        final long[] n = {0};
        boolean fetched = ProgramStart.followScreens(HosTestSupport.asTimePasses(() -> {
            if (n[0]++ % 50 == 0) System.out.println("PROBE " + host.getEventBatchCount(DRIVER) + " edits " + LoginApplication.getInstance().getDriverSession().hasHostDriverLogEdits() + " fetches " + logFetches(host) + " top " + ProgramStart.topScreen());
            return logFetches(host) > fetchesAtLogin;
        }), s -> {}, 60000L);
        assertTrue(fetched);
    }
}
