package com.pelrarel.ignition.logger;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.logger.LogConfigUtils;
import com.dorderix.logger.contract.ILog;
import com.dorderix.pubsub.contract.IPubSub;
import com.pelrarel.ignition.common.AppDebug;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Logging (job 36): a line logged through the program's log reaches the current log file, the log
 * set is archived into a zip, and archives past the retention period are pruned.
 */
@RunWith(RobolectricTestRunner.class)
public class LogFileLifecycleTest
{
    private static final String TAG = "LogFileLifecycleTest";

    @Test
    public void lineIsWrittenArchivedAndPrunedWhenOld() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // the application builds its container and starts its log on threads of its own
        while (!Container.getInstance().canResolve(ILog.class) || !Container.getInstance().canResolve(IPubSub.class)
                || Logger.get() == null)
        {
            Thread.sleep(50);
        }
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
            long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(3);
            while (!contains(logConfig.getLogFile(), line) && System.currentTimeMillis() < deadline)
            {
                Thread.sleep(100);
            }
        }
        assertTrue("line in " + logConfig.getLogFile(), contains(logConfig.getLogFile(), line));
        // debug lines written to file also go to Firebase Crashlytics, which has no Firebase app here
        AppDebug.setLogToFile(false);

        String archiveName = LogFileArchiver.getInstance(context).performZipOperation("DEVICE01", true);
        assertNotNull(archiveName);
        File archiveFolder = new File(logConfig.validateLogPath("/LogArchive"));
        File archive = new File(archiveFolder, archiveName);
        try (ZipFile zip = new ZipFile(archive))
        {
            ZipEntry entry = zip.getEntry(new File(logConfig.getLogFile()).getName());
            assertNotNull(entry);
            String archived = new String(readAll(zip, entry), StandardCharsets.UTF_8);
            assertTrue(archived.contains(line));
        }

        File old = new File(archiveFolder, "DEVICE01_20000101000000.zip");
        Files.copy(archive.toPath(), old.toPath());
        assertTrue(old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(40)));

        LogArchivePruner.getInstance().startArchivePruning();

        assertFalse("past the 30 day retention", old.exists());
        assertTrue("within the retention", archive.exists());
        assertEquals(1, archiveFolder.listFiles().length);
    }

    private static boolean contains(String path, String text) throws IOException
    {
        return path != null && new File(path).exists()
                && new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8).contains(text);
    }

    private static byte[] readAll(ZipFile zip, ZipEntry entry) throws IOException
    {
        return zip.getInputStream(entry).readAllBytes();
    }
}
