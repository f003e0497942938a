package com.pelrarel.ignition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.view.IgnitionActivity;
import com.pelrarel.ignition.view.InitializeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The program's own start. The manifest's Application builds its container and modules, the
 * launcher opens and hands on to the initialize screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {

    @Test
    public void theLauncherOpensTheInitializeScreen() throws Exception {
        assertEquals(IgnitionContainerApp.class, RuntimeEnvironment.getApplication().getClass());
        ProgramStart.startProviders();

        ActivityController<IgnitionActivity> launcher = Robolectric.buildActivity(IgnitionActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(launcher.get()).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(InitializeActivity.class.getName(), next.getComponent().getClassName());
    }
}
