package com.dorderix.hos.ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.dorderix.hos.ui.logview.LogViewActivity;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 9: the driver opens the log view from the HOS menu.
 */
@RunWith(RobolectricTestRunner.class)
public class LogViewJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
    }

    @Test
    public void driverOpensTheLogViewFromTheHosMenu() throws Exception
    {
        HosJobSupport.startWithDriver("drv9", "");
        RuntimeEnvironment.getApplication().startActivity(HosJobSupport.hosOptions(false));
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof HOSOptionsActivity, s -> { }, 5000));
        HosJobSupport.pick(ProgramStart.topScreen(), 1);
        assertTrue(ProgramStart.followScreens(() -> ProgramStart.topScreen() instanceof LogViewActivity, s -> { }, 5000));
        Activity logView = ProgramStart.topScreen();
        System.out.println("PROBE " + logView);
    }
}
