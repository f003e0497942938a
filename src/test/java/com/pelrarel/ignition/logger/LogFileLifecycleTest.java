package com.pelrarel.ignition.logger;

import android.content.Context;

import com.dorderix.busevents.contract.application.ArchiveExportSent;
import com.dorderix.container.Logger;
import com.dorderix.logger.LogConfigUtils;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Logging: a line logged through the program's log reaches the current log file; when the
 * host asks for the driver's logs in a collector sync, the log set is archived into a zip and the
 * upload handler reports its outcome; archives past the retention period are pruned.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFileLifecycleTest
{
    private static final String TAG = "LogFileLifecycleTest";
    private static final String DRIVER = "drv36";

    @After
    public void tearDown()
    {
        // debug lines written to file also go to Crashlytics
        AppDebug.setLogToFile(false);
        ProgramStart.stop();
    }

    @Test
    public void theHostsLogRequestArchivesTheLoggedLineAndTheUploadReportsBack() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        Context context = RuntimeEnvironment.getApplication();
        // the company's settings give one attempt to reach the log server, handed down by the login's module sync
        host.changeSettings("SETTING", "lscrct=1", "lscrint=0");
        List<ArchiveExportSent> reports = new CopyOnWriteArrayList<>();
        ProgramStart.container().resolve(IPubSub.class).subscribe(new IEvent<ArchiveExportSent>()
        {
            @Override
            public void onEvent(ArchiveExportSent eventArgs)
            {
                reports.add(eventArgs);
            }
        });

        // as the initialize screen does once storage access is granted
        Logger.get().restart();
        LogConfigUtils logConfig = LogConfigUtils.getInstance(context);
        String line = null;
        // the log thread applies the stored settings when it starts, so logging to file is switched
        // on again until a line gets through
        for (int attempt = 0; attempt < 5 && (line == null || !contains(logConfig.getLogFile(), line)); attempt++)
        {
            AppDebug.setLogToFile(true);
            line = "driver log line " + System.nanoTime();
            Logger.get().i(TAG, line);
            String written = line;
            ProgramStart.awaitAsTimePasses(() -> contains(logConfig.getLogFile(), written), 3000L);
        }
        assertTrue("line in " + logConfig.getLogFile(), contains(logConfig.getLogFile(), line));

        // the driver logs in through the login screens
        ProgramStart.logIn(DRIVER, "pass36");
        Calendar today = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        host.requestLogs(DRIVER, today, today);

        assertTrue("the upload handler reports", ProgramStart.awaitAsTimePasses(() -> !reports.isEmpty(), 60000L));
        // no log server stands in for the company's: the handler reports that it was not reached
        assertFalse(reports.get(0).getArchiveExportSuccessful());
        assertEquals("DOWN_LINK_EXPORT", reports.get(0).getArchiveTriggerType());
        File[] archives = new File(logConfig.validateLogPath("/LogArchive")).listFiles();
        assertEquals(1, archives.length);
        try (ZipFile zip = new ZipFile(archives[0]))
        {
            ZipEntry entry = zip.getEntry(new File(logConfig.getLogFile()).getName());
            assertNotNull(entry);
            assertTrue(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).contains(line));
        }
    }

    @Test
    public void archivesPastTheRetentionPeriodArePruned() throws Exception
    {
        ProgramStart.initialized();
        File archiveFolder = new File(LogConfigUtils.getInstance(RuntimeEnvironment.getApplication()).validateLogPath("/LogArchive"));
        File recent = new File(archiveFolder, "DEVICE01_20000102000000.zip");
        File old = new File(archiveFolder, "DEVICE01_20000101000000.zip");
        Files.write(recent.toPath(), new byte[] { 1 });
        Files.write(old.toPath(), new byte[] { 1 });
        assertTrue(recent.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29)));
        assertTrue(old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(31)));

        LogArchivePruner.getInstance().startArchivePruning();

        assertFalse("past the 30 day retention", old.exists());
        assertTrue("within the retention", recent.exists());
    }

    private static boolean contains(String path, String text)
    {
        try
        {
            return path != null && new File(path).exists()
                    && new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains(text);
        }
        catch (IOException e)
        {
            return false;
        }
    }
}
