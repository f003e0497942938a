package com.dorderix.hos.ui;

import com.dorderix.hos.ui.logview.LogViewActivity;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.service.ProgramStart;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import android.app.Activity;
import android.widget.TextView;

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
     * status widget shows), the driver picks the HOS application in the dashboard's drawer, which
     * opens the log view; the driver waits for it to show the day (until then, the log view goes
     * back to its first page once the day is loaded).
     */
    static LogViewActivity openLogView() throws InterruptedException
    {
        HosTestSupport.awaitHosResults();
        LogViewActivity logView = HosTestSupport.openLogView();
        TextView date = logView.findViewById(R.id.current_date_text_view);
        if (!ProgramStart.followScreens(() -> date.getText().length() > 0, HosTestSupport.ACKNOWLEDGE_ALERTS, 10000L))
        {
            throw new AssertionError("the log view shows no day");
        }
        return logView;
    }
}
