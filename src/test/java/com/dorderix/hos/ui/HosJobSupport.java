package com.dorderix.hos.ui;

import com.dorderix.hos.ui.logview.LogViewActivity;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.service.ProgramStart;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import android.app.Activity;

import org.robolectric.Robolectric;

/**
 * The HOS application opened from the dashboard, and the driver's answers on the screens of the
 * driver log jobs.
 */
final class HosJobSupport
{
    private HosJobSupport()
    {
    }

    /**
     * Follows the screens the program opens until {@code done} holds: the driver acts once on each
     * screen of a class in {@code steps}, when the step finds the screen ready (it answers true
     * once it has acted), and acknowledges alerts.
     */
    static boolean follow(BooleanSupplier done, Map<Class<? extends Activity>, Predicate<Activity>> steps, long timeoutMillis) throws InterruptedException
    {
        Set<Activity> actedOn = new HashSet<>();
        return ProgramStart.followScreens(() -> {
            Activity top = ProgramStart.topScreen();
            Predicate<Activity> step = top == null ? null : steps.get(top.getClass());
            if (step != null && !actedOn.contains(top) && step.test(top))
            {
                actedOn.add(top);
            }
            return done.getAsBoolean();
        }, HosTestSupport.ACKNOWLEDGE_ALERTS, timeoutMillis);
    }

    /**
     * Once the first HOS calculation has given the driver's results (which the dashboard's duty
     * status widget shows), the program's start (from the screen on which it starts) goes to the
     * dashboard of the logged-in driver, where the driver picks the HOS application in the
     * drawer, which opens the log view.
     */
    static LogViewActivity openLogView() throws InterruptedException
    {
        HosTestSupport.awaitHosResults();
        ApplicationManager.getInstance().onStart(Robolectric.buildActivity(Activity.class).setup().get());
        DashboardActivity dashboard = ProgramStart.followScreensTo(DashboardActivity.class, HosTestSupport.ACKNOWLEDGE_ALERTS, 10000L);
        if (dashboard == null)
        {
            throw new AssertionError("the dashboard did not open; on top: " + ProgramStart.topScreen());
        }
        ProgramStart.openFromDrawer(dashboard, 65552);
        return ProgramStart.followScreensTo(LogViewActivity.class, HosTestSupport.ACKNOWLEDGE_ALERTS, 10000L);
    }
}
