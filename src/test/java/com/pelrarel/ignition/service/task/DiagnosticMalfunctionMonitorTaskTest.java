package com.pelrarel.ignition.service.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.dorderix.busevents.contract.application.DiagnosticMalfunctionChanged;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.PermissionUtils;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.util.ArrayList;
import java.util.List;

/**
 * The diagnostic and malfunction monitor's cycle, run as its thread runs it: a data recording
 * compliance malfunction raised when storage runs low and cleared once it is back above twice the
 * threshold.
 */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticMalfunctionMonitorTaskTest
{
    private static final int BLOCKS_PER_MB = 1024 * 1024 / 4096;

    private DiagnosticMalfunctionMonitorTask mTask;
    private final List<DiagnosticMalfunctionChanged> mChanges = new ArrayList<>();

    @Before
    public void setUp() throws InterruptedException
    {
        IPortableIoC ioc = ProgramStart.initialized();

        org.robolectric.shadows.ShadowLog.stream = System.out;
        freeStorage(5000);
        mTask = new DiagnosticMalfunctionMonitorTask(DiagnosticMalfunctionMonitorThread.getInstance());
        ioc.resolve(IPubSub.class).subscribe(new IEvent<DiagnosticMalfunctionChanged>()
        {
            @Override
            public void onEvent(DiagnosticMalfunctionChanged eventArgs)
            {
                mChanges.add(eventArgs);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void freeStorage(int megabytes)
    {
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000 * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB);
        ShadowStatFs.registerStats(PermissionUtils.getFolder(""), 100000 * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB, megabytes * BLOCKS_PER_MB);
    }

    private void cycle()
    {
        mTask.execute();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void lowStorageRaisesAndRecoveredStorageClearsTheMalfunction()
    {
        cycle();
        assertFalse(mTask.isAnyMalfunctionActive());

        freeStorage(10);
        cycle();
        assertTrue(mTask.isAnyMalfunctionActive());
        assertEquals(1, mTask.getDiagnosticMalfunctionState().getDataRecordingComplianceMalfState().getStatus());

        // above the threshold but below twice the threshold: still active
        freeStorage(150);
        cycle();
        assertTrue(mTask.isAnyMalfunctionActive());

        freeStorage(500);
        cycle();
        assertFalse(mTask.isAnyMalfunctionActive());
        assertEquals(2, mChanges.size());
    }
}
