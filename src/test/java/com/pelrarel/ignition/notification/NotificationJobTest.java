package com.pelrarel.ignition.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.YesNoNotificationService;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Notifications and alerts: a notification that the program sends takes its text from its
 * event template and is alerted on the screen in front of the logged-in driver; the yes/no
 * notification started as the HOS processor starts it answers the driver's YES with the action
 * it was given.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    /** Whether a dialog (the one shown last, which may be one the login left) shows the text. */
    private static boolean shows(Dialog dialog, String text)
    {
        return dialog != null && ProgramStart.views(dialog.getWindow().getDecorView(), TextView.class).stream()
                .anyMatch(view -> text.contentEquals(view.getText()));
    }

    @Test
    public void templatedAlertIsShownAndYesIsAnswered() throws Exception
    {
        // the driver logs in through the login screens; the dashboard is in front
        ProgramStart.logIn("drv35", "pass35");
        Application application = RuntimeEnvironment.getApplication();

        // as the diagnostic monitor tells the driver to keep paper logs
        ApplicationManager.getInstance().sendNotification(NotificationFactory.create(Event.HOS_KEEP_PAPER_LOGS, null));
        String title = application.getString(R.string.event_hos_keep_paper_logs_title);
        long deadline = System.currentTimeMillis() + 20000;
        while (!shows(ShadowDialog.getLatestDialog(), title) && System.currentTimeMillis() < deadline)
        {
            // the program's clock moves on as the test waits
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(shows(alert, title));

        // as the HOS processor asks whether to change to on duty
        final List<String> answers = new ArrayList<>();
        LocalBroadcastManager.getInstance(application).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                answers.add(intent.getAction());
            }
        }, new IntentFilter("com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES"));
        Intent prompt = new Intent(application, YesNoNotificationService.class);
        prompt.putExtra("YesNoNotificationService.KEY_TITLE", application.getString(R.string.hos_prompt_driver_change_status_title));
        prompt.putExtra("YesNoNotificationService.KEY_CONTENT", application.getString(R.string.hos_prompt_driver_switch_to_on_duty));
        prompt.putExtra("YesNoNotificationService.KEY_YES_ACTION", "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_YES");
        prompt.putExtra("YesNoNotificationService.KEY_NO_ACTION", "com.dorderix.hos.ui.ACTION_CHANGE_TO_ON_DUTY_STATUS_NO");
        ServiceController<YesNoNotificationService> service = Robolectric.buildService(YesNoNotificationService.class, prompt).create().startCommand(0, 1);
        android.app.Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(application.getString(R.string.hos_prompt_driver_switch_to_on_duty), shadowOf(shown).getContentText());

        shown.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, answers.size());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
        service.destroy();
    }
}
