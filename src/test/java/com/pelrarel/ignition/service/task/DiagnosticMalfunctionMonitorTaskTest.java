package com.pelrarel.ignition.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.dorderix.utility.PermissionUtils;
import com.pelrarel.ignition.application.diagnostic.view.DiagnosticMalfunctionDetailsActivity;
import com.pelrarel.ignition.application.diagnostic.view.RPCMessageInboxActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.util.function.BooleanSupplier;

/**
 * Diagnostics and malfunctions: the monitor that the driver's session starts raises a data
 * recording compliance malfunction when storage runs low; from the RPC message inbox that hidden
 * diagnostics opens, the title bar's indicator opens the details screen, which lists it until
 * recovered storage clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticMalfunctionMonitorTaskTest
{
    private static final int BLOCKS_PER_MB = 1024 * 1024 / 4096;

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    private static void freeStorage(int megabytes)
    {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000 * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB);
        ShadowStatFs.registerStats(PermissionUtils.getFolder(""), 100000 * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB);
    }

    /** Runs the monitor's next cycles at once rather than after its pause, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline)
        {
            DiagnosticMalfunctionMonitorThread.getInstance().wakeUpThread();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void lowStorageMalfunctionIsListedUntilStorageRecovers() throws Exception
    {
        ProgramStart.initialized();
        Application application = RuntimeEnvironment.getApplication();
        freeStorage(10);
        // the driver logs in through the login screens, which launches the session and its monitor
        ProgramStart.logIn("drv18", "pass18");
        DiagnosticMalfunctionMonitorThread monitor = DiagnosticMalfunctionMonitorThread.getInstance();
        waitFor(monitor::isAnyMalfunctionActive);

        RPCMessageInboxActivity inbox = Robolectric.buildActivity(RPCMessageInboxActivity.class,
                new Intent(application, RPCMessageInboxActivity.class)).setup().get();
        assertEquals(View.VISIBLE, inbox.findViewById(R.id.messaging_box_no_messages).getVisibility());
        shadowOf(inbox).clickMenuItem(R.id.menu_diagnostic_malfunction_indicator);
        DiagnosticMalfunctionDetailsActivity details = Robolectric.buildActivity(DiagnosticMalfunctionDetailsActivity.class,
                shadowOf(inbox).getNextStartedActivity()).setup().get();
        ListView list = details.findViewById(R.id.diagnostic_malfunction_list_view);
        assertEquals(1, list.getAdapter().getCount());
        assertTrue(((String) list.getAdapter().getItem(0)).contains(application.getString(R.string.data_recording_malfunction_description)));

        // cleared once free storage is back above twice the threshold
        freeStorage(500);
        waitFor(() -> !monitor.isAnyMalfunctionActive());
        shadowOf(details).clickMenuItem(R.id.menu_diagnostic_malfunction_indicator);
        assertEquals(0, list.getAdapter().getCount());
    }
}
