package com.pelrarel.ignition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dorderix.utility.StorageAccess;
import com.pelrarel.ignition.application.ota.DocumentsFolder;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.view.IgnitionActivity;
import com.pelrarel.ignition.view.InitializeActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The program's own start. The manifest's Application builds its container and modules, the
 * launcher opens and hands on to the initialize screen, which asks for what the program needs.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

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

    @Test
    public void theInitializeScreenGoesOnWhenBackgroundLocationIsDenied() throws Exception {
        // the user took the privacy consent and picked the Documents folder before, and grants all
        // but the background location
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(new StorageAccess(application).takePersistablePermission(DocumentsFolder.serve(mFolder.newFolder("Documents"))));
        ProgramStart.initialized();
        try {
            shadowOf(application).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(true);
            DeviceSession.getInstance().setPrivacyPolicyConsentConfirmed(true);
            InitializeActivity initialize = Robolectric.buildActivity(InitializeActivity.class).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            // the screen explains the background location and asks for it; the user denies it
            ShadowDialog.getLatestDialog().findViewById(com.pelrarel.xrsmainlibs.R.id.common_dialog_alert_btn_ok).performClick();
            ShadowActivity.PermissionsRequest asked = shadowOf(initialize).getLastRequestedPermission();
            assertEquals(Manifest.permission.ACCESS_BACKGROUND_LOCATION, asked.requestedPermissions[0]);
            initialize.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
            // and grants the phone number asked for next
            asked = shadowOf(initialize).getLastRequestedPermission();
            assertEquals(Manifest.permission.READ_PHONE_NUMBERS, asked.requestedPermissions[0]);
            initialize.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });

            // the screen goes on to its result
            assertTrue(ProgramStart.awaitAsTimePasses(initialize::isFinishing, 20000L));
        } finally {
            ProgramStart.stop();
        }
    }
}
