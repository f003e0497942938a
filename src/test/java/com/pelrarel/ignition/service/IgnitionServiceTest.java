package com.pelrarel.ignition.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * The background service as the program starts it: the application manager asks for it as a
 * foreground service while the application initializes; it keeps an ongoing notification and a
 * wake lock while it runs and gives both back when it stops.
 */
@RunWith(RobolectricTestRunner.class)
public class IgnitionServiceTest
{
    @Test
    public void startedServiceRunsInTheForegroundAndHoldsAWakeLock() throws Exception
    {
        ProgramStart.initialized();
        Application application = RuntimeEnvironment.getApplication();
        Intent started = shadowOf(application).getNextStartedService();
        while (started != null && !IgnitionService.class.getName().equals(started.getComponent().getClassName()))
        {
            started = shadowOf(application).getNextStartedService();
        }
        assertNotNull("the application manager starts the service", started);

        ServiceController<IgnitionService> service = Robolectric.buildService(IgnitionService.class, started).create().startCommand(0, 1);

        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertNotNull(notification);
        assertEquals(application.getString(R.string.xrs_app_default_foreground_notification),
                shadowOf(notification).getContentTitle());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        service.destroy();

        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertTrue(shadowOf(service.get()).isForegroundStopped());
    }
}
