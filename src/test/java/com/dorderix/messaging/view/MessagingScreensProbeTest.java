package com.dorderix.messaging.view;

import android.content.Intent;
import android.os.Looper;

import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.view.form.FormTemplateListActivity;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingScreensProbeTest
{
    private static void step(String name, Runnable r)
    {
        try { r.run(); shadowOf(Looper.getMainLooper()).idle(); System.out.println("PROBE ok " + name); }
        catch (Throwable t) { System.out.println("PROBE FAIL " + name + ": " + t); t.printStackTrace(System.out); }
    }

    @Test
    public void probe() throws Exception
    {
        ProgramStart.initialized();
        ApplicationManager.getInstance().enableApp(65793);
        MessagingApplication app = MessagingApplication.getInstance();
        System.out.println("PROBE app " + app + " driver '" + LoginApplication.getInstance().getDriverId() + "'");
        app.onSetup();
        step("box list", () -> Robolectric.buildActivity(MessagingBoxListActivity.class).setup());
        step("send text", () -> Robolectric.buildActivity(MessagingSendTextActivity.class,
                new Intent().putExtra("com.dorderix.messaging.view.queue.command", 286326785)).setup());
        step("settings", () -> Robolectric.buildActivity(MessagingSettingsActivity.class).setup());
        step("smart forms", () -> Robolectric.buildActivity(MessagingSmartFormsActivity.class).setup());
        step("delete settings", () -> Robolectric.buildActivity(MessagingSettingsDeleteMessagesActivity.class).setup());
        step("templates", () -> Robolectric.buildActivity(FormTemplateListActivity.class).setup());
    }
}
