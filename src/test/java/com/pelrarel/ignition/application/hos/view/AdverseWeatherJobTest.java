package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.dorderix.driverlog.WorkTimeExtDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The driver, on duty and allowed the option, picks Work Time Extensions on the HOS menu,
 * then Adverse Weather and the condition (snow), confirms and acknowledges the extension; the
 * extension is in the driver log and the program goes back to the dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class AdverseWeatherJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void theDriverDeclaresAdverseWeather() throws Exception
    {
        HosTestSupport.startWithDriver("hos14", "");
        HosTestSupport.awaitHosResults();
        HOSApplication hos = HOSApplication.getInstance();
        // the extension needs the driver on duty (2), and the option that the host's login answer
        // gives the driver
        assertEquals(2, hos.workTimeExtensionsAvailable(13));
        assertTrue(LoginApplication.getInstance().getDriver().isAdverseWeatherOptionEnabled());
        assertTrue(HosTestSupport.goOnDuty("Depot 4"));
        assertEquals(0, hos.workTimeExtensionsAvailable(13));

        IDriverLog log = ProgramStart.container().resolve(IDriverLogManager.class).getDriverLog();
        HosTestSupport.openHosMenu();
        boolean done = ProgramStart.followScreens(HosTestSupport.asTimePasses(() -> log.getLastDriverLogEntry(47) != null
                && ProgramStart.topScreen() instanceof DashboardActivity), screen -> {
            if (screen instanceof HOSOptionsActivity)
            {
                HosTestSupport.pick(screen, 5);
            }
            else if (screen instanceof WorkExtensionActivity)
            {
                HosTestSupport.pick(screen, 13);
            }
            else if (screen instanceof AdverseWeatherActivity)
            {
                HosTestSupport.pick(screen, 2);
            }
            else if (screen instanceof ConfirmActivity)
            {
                boolean alert = screen.findViewById(R.id.confirm_layout).getVisibility() != View.VISIBLE;
                screen.findViewById(alert ? R.id.btn_ok : R.id.btn_yes).performClick();
            }
        }, 20000L);
        assertTrue(done);
        WorkTimeExtDriverLogEntry entry = (WorkTimeExtDriverLogEntry) log.getLastDriverLogEntry(47);
        assertEquals(2, entry.getDetail());
    }
}
