package com.pelrarel.ignition.lib.routetracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.OpenableColumns;

import com.dorderix.utility.GenericFileProvider;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.common.gps.SetMobileGpsListenIntervalActivity;
import com.pelrarel.ignition.lib.util.BatteryUtils;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.view.IgnitionActivity;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

/**
 * Receivers and providers: another app reads the shared AVL store through the AVL content
 * provider and a file of the app through the file provider's content URI; the navigator's arrival
 * broadcast brings the app to the front; the battery broadcast reaches the battery level that the
 * GPS log screen of the hidden diagnostics listens for; the shutdown broadcast has the cameras disconnected before it ends.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiversAndProvidersTest
{
    @Test
    public void broadcastsAndProvidersReachTheProgram() throws Exception
    {
        ProgramStart.initialized();
        Application application = RuntimeEnvironment.getApplication();

        // the shared AVL store, written by the program, read through the provider's URI
        RecStoreUtils.getInstance(application).appendToTextStorage("RTPublic", "45.5,-73.25,55");
        try (Cursor avl = application.getContentResolver().query(Uri.parse("content://com.pelrarel.provider.tpmobile.avl/items"),
                new String[] { "value" }, null, null, null))
        {
            assertTrue(avl.moveToLast());
            assertEquals("45.5,-73.25,55", avl.getString(0));
        }

        // a file handed to another app as a picture form field hands it
        File picture = new File(application.getFilesDir(), "picture.jpg");
        try (FileOutputStream out = new FileOutputStream(picture))
        {
            out.write("jpeg".getBytes(StandardCharsets.US_ASCII));
        }
        Uri content = GenericFileProvider.getUriForFile(application, application.getPackageName() + GenericFileProvider.URI_PROVIDER_NAME, picture);
        assertEquals("content", content.getScheme());
        try (Cursor file = application.getContentResolver().query(content, null, null, null, null))
        {
            assertTrue(file.moveToFirst());
            assertEquals("picture.jpg", file.getString(file.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
            assertEquals(4, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }

        // the GPS log screen, which the hidden diagnostics open with their command 28, listens
        // for the battery level, which the host requests report
        SettingsApplication.showDiagnosticsScreen(Robolectric.buildActivity(Activity.class).setup().get());
        SetMobileGpsListenIntervalActivity gpsLog = ProgramStart.followScreensTo(SetMobileGpsListenIntervalActivity.class, screen -> {
            if (screen instanceof HiddenDiagnosticsActivity)
            {
                ((ClearTextInputView) screen.findViewById(R.id.clear_input_layout)).setText("28");
                screen.findViewById(R.id.diagnostics_cmd_execute).performClick();
            }
        }, 10000L);
        gpsLog.findViewById(R.id.activity_enable_mobile_gps_log_dump_to_sdcard_button).performClick();
        application.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 57).putExtra(BatteryManager.EXTRA_SCALE, 200));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(28, BatteryUtils.getBatteryLevel());
        gpsLog.findViewById(R.id.activity_disable_mobile_gps_log_dump_to_sdcard_button).performClick();
        BatteryUtils.unregisterListenBatteryLevel();
        ProgramStart.stop();

        // the navigator tells of the arrival
        application.sendBroadcast(new Intent("com.dorderix.otnav.BroadcastArrivedAtDestination")
                .putExtra("Latitude", 45500000).putExtra("Longitude", -73250000).putExtra("Timestamp", "2024-05-01T10:00:00Z"));
        shadowOf(Looper.getMainLooper()).idle();
        Intent front = shadowOf(application).getNextStartedActivityForResult().intent;
        assertEquals(IgnitionActivity.class.getName(), front.getComponent().getClassName());
        assertTrue((front.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);

        // the device shuts down: the receiver goes on in the background until each camera is handled
        CameraManager.getInstance().saveCamera(new Camera(0L, 2L, "front", "750", "wifi", "BlackVue750-112233", "blackvue", 30, 0L, 3L, true, false, "", true));
        Intent shutdown = new Intent(Intent.ACTION_SHUTDOWN);
        BroadcastReceiver receiver = shadowOf(application).getReceiversForIntent(shutdown).get(0);
        application.sendBroadcast(shutdown);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(receiver).wentAsync());
        assertNotNull(shadowOf(shadowOf(receiver).getOriginalPendingResult()).getFuture().get(20, TimeUnit.SECONDS));
        CameraManager.getInstance().deleteAllCameras();
    }
}
