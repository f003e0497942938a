package com.dorderix.platform.ot.logger.android.handler.impl.timber;

import android.content.Context;

import com.dorderix.platform.ot.logger.android.handler.impl.timber.common.utils.FileUtils;
import com.dorderix.platform.ot.logger.android.handler.impl.timber.impl.FormatterPriorityTree;

import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Timber tree that writes the formatted lines to rotating files in the app's files folder. The
 * file name is a java.util.logging pattern: %g is the rotation number, %u a number that resolves
 * conflicts.
 */
public class TimberFileLoggerTree extends FormatterPriorityTree {

    private static final int SIZE_LIMIT = 1024 * 1024;
    private static final int FILE_LIMIT = 3;

    private final FileHandler fileHandler;

    private TimberFileLoggerTree(int minPriority, FileHandler fileHandler) {
        super(minPriority);
        this.fileHandler = fileHandler;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        // Timber has already appended the stack trace of t to the message.
        fileHandler.publish(new LogRecord(Level.ALL, format(priority, tag, message)));
        fileHandler.flush();
    }

    public static class Builder {
        private String fileName = "log%g.logcat";
        private int minPriority = android.util.Log.VERBOSE;
        private Context context;

        public Builder withFileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder withMinPriority(int minPriority) {
            this.minPriority = minPriority;
            return this;
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public TimberFileLoggerTree build() throws IOException {
            String pattern = FileUtils.combinePath(context.getFilesDir().getAbsolutePath(), fileName);
            FileHandler handler = new FileHandler(pattern, SIZE_LIMIT, FILE_LIMIT, true);
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord record) {
                    return record.getMessage();
                }
            });
            return new TimberFileLoggerTree(minPriority, handler);
        }
    }
}
