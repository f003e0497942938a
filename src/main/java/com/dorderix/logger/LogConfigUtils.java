/*
 * Reads logging settings from debug.xml under Dorderix/XRS, after moving any debug.xml and
 * device.properties found in an XRS folder at the external-storage root into
 * Documents/Dorderix/XRS. On Android Q and later the move goes through storage-access descriptors;
 * older releases use plain file streams. The constructor runs in a fixed order: migrate
 * device.properties, create or migrate debug.xml, parse it, range-check the values, rewrite the
 * file, make sure the log directory exists, then pick the current log file. The shared flags
 * mConfigFileDoesNotExist and isMigrated decide whether debug.xml gets defaults, gets the parsed
 * values, or is left as copied. The newest xrs log file is reused while it is within the size
 * limit, otherwise a new timestamped file starts, and LogSetCompleted is posted on IPubSub when
 * the set reaches the configured count.
 */
package com.dorderix.logger;

import android.content.Context;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Xml;

import com.dorderix.busevents.contract.application.LogSetCompleted;
import com.dorderix.container.Container;
import com.dorderix.logger.parser.LogConfigParser;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StorageAccessXRS;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one parsed configuration; getInstance shares a single instance, and the getters return
 * state fixed by the constructor unless the two setters change it.
 */
public class LogConfigUtils {
    private static final String LOG_TAG = LogConfigUtils.class.getSimpleName();
    /**
     * Inclusive bounds passed to rangeCheck; LogFileSize counts megabytes, so accepted sizes run
     * from 1 MB to 50 MB, and the set holds 1 to 50 files.
     */
    private static final int FILE_SIZE_LOWER_LIMIT = 1;
    private static final int FILE_SIZE_UPPER_LIMIT = 50;
    private static final int NUM_FILES_LOWER_LIMIT = 1;
    private static final int NUM_FILES_UPPER_LIMIT = 50;

    /**
     * Defaults used when a value is missing, unparsable or out of range, and also written into a
     * freshly created debug.xml: 5 MB per file and 12 files.
     */
    private static final int DEFAULT_FILE_SIZE = 5;
    private static final int DEFAULT_NUM_FILES = 12;
    private static final int ONE_KB = 1024;
    /**
     * 1024 * 1024 = 1048576 bytes; mLogFileSize is kept in bytes so it can be compared with
     * File.length().
     */
    private static final int ONE_MB = ONE_KB * ONE_KB;
    private static final String FILE_PATH = "Dorderix/XRS";
    /**
     * Prefix of new log files; files starting with BASE_FILE_NAME_OLD are still listed but never
     * reused as the current file.
     */
    private static final String BASE_FILE_NAME = "xrs";
    private static final String BASE_FILE_NAME_OLD = "FilteredLog";
    private static final String LOG_FILE_EXT = ".log";
    private static final String TIMESTAMP_SEPARATOR = "_";
    private static final String LOGFILE_FORMAT_TIMESTAMP = "yyyy-MM-dd-hh-mm-ss";

    private final Context mContext;
    private final IPubSub mPubSub;
    private static final String FILE_PATH_NAME = "/debug.xml";
    private static final String DEVICE_PROPERTIES_FILE_PATH_NAME = "/device.properties";

    private boolean mSysLogDebuggingEnabled;
    private boolean mHttpDebuggingEnabled;
    private int mLoggingLevel;
    /**
     * Full path of the log file in use, set by generateFileTimestamp; stays null if the
     * constructor returns before that call.
     */
    private String mLogFile;
    private String mLogPath;
    /**
     * Size limit in bytes before a new file is started, converted from megabytes in the
     * constructor.
     */
    private int mLogFileSize;
    private int mNumLogFiles;
    /**
     * Insertion-ordered set, so tags keep their order from the Tags entry and duplicates are
     * stored once.
     */
    private final Set<String> mTagsToLog = new LinkedHashSet<String>();
    /**
     * True when debug.xml was just created empty, or forced true after a migration;
     * writeDataIntoDebugFile then emits defaults, and the constructor skips its rewrite.
     */
    private boolean mConfigFileDoesNotExist;
    /**
     * Set by either migration, of device.properties or of debug.xml, so moving device.properties
     * alone also stops the constructor from rewriting debug.xml.
     */
    private boolean isMigrated;

    /**
     * Cached by getInstance; volatile so a finished instance is seen by other threads.
     */
    private static volatile LogConfigUtils mInstance = null;
    public LogConfigUtils(Context context) {
        mContext = context;
         // IPubSub is resolved before any file work; generateFileTimestamp posts on it later.
         mPubSub = Container.getInstance().resolve(IPubSub.class);

         // Runs first and may set isMigrated, which the check after parsing reads.
         migrateDevicePropertiesFile();

        InputStream istream = null;
        // debug.xml is stored at <PermissionUtils folder>/Dorderix/XRS/debug.xml.
        File debugFile = new File(PermissionUtils.getFolder(""),FILE_PATH + FILE_PATH_NAME);
        Map<String, String> values = new HashMap<String, String>();

        // create the debug.xml file if missing
        try {

            // The parent must exist before createNewFile, which throws IOException otherwise; the
            // catch below would then skip the whole debug.xml migration and default write.
            if( (debugFile.getParentFile() != null) && (!debugFile.getParentFile().exists()) ){
                final boolean l_created = debugFile.getParentFile().mkdirs();
                Log.d(LOG_TAG, "LogConfigUtils(): Missing directories created status: " + l_created);
            }

            // create config file with default values if it doesn't exist
            mConfigFileDoesNotExist = debugFile.createNewFile();

            // Legacy location of debug.xml in an XRS folder at the external-storage root.
            File oldDirectory = new File(Environment.getExternalStorageDirectory(), "XRS" + FILE_PATH_NAME);

            // On Q and later the legacy file is copied from a StorageAccessXRS read descriptor to
            // a StorageAccess write descriptor under Dorderix/XRS; if either permission is missing
            // nothing moves and the flag keeps the createNewFile result.
            if(PermissionUtils.isAndroidQOrGreater() && oldDirectory.exists()) {
                //Migrate files here
                StorageAccessXRS storageAccessXRS = new StorageAccessXRS(context,"XRS");

                if(storageAccessXRS.hasStorageAccessPermission()){

                    ParcelFileDescriptor parcelFileDescriptor = storageAccessXRS.getReadFileDescriptor("", "debug.xml", false);

                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();

                    FileInputStream sourceFileStream = new FileInputStream(fileDescriptor);

                    StorageAccess storageAccess = new StorageAccess(context);

                    if(storageAccess.hasStorageAccessPermission()){

                    ParcelFileDescriptor parcelFileDescriptor1 = storageAccess.getWriteFileDescriptor(FILE_PATH,"debug.xml", false);

                    FileDescriptor fileDescriptor1 = parcelFileDescriptor1.getFileDescriptor();

                    FileOutputStream destFileStream = new FileOutputStream(fileDescriptor1);

                    int c;
                    byte[] buffer = new byte[1024];
                    // Copies in 1 KB chunks until read stops returning bytes.
                    while ((c = sourceFileStream.read(buffer)) > 0) {

                        destFileStream.write(buffer,0,c);
                    }
                    // A migrated file already holds settings, so defaults must not be written over
                    // it below.
                    mConfigFileDoesNotExist = false;
                    sourceFileStream.close();

                    // The source is deleted only when the copy is found at
                    // Documents/Dorderix/XRS. Otherwise it stays in place so the settings are not
                    // lost.
                    if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FILE_PATH + FILE_PATH_NAME).exists()) {
                        storageAccessXRS.deleteFile("debug.xml","");
                    } else {

                        Log.e(LOG_TAG,"setDefaultHost(): debug.xml file not migrated successfully to Documents. So, not deleting from source.");

                    }
                    // Marks the move so the step after parsing forces the flag true and the copied
                    // content is not rewritten.
                    isMigrated = true;
                    }
                }
            }
            else{

                // Same legacy path as oldDirectory; on Q and later this branch runs only when that
                // file is absent, so the exists check fails and nothing moves.
                File oldDirectory1 = new File(Environment.getExternalStorageDirectory() + "/XRS" + FILE_PATH_NAME);

                if(PermissionUtils.isAndroidKitKatOrGreater() &&  oldDirectory1.exists()) {

                    InputStream in = null;
                    OutputStream out = null;
                    String sourceFilePath= Environment.getExternalStorageDirectory() + "/XRS/";
                    // Below Q the destination is the public Documents/Dorderix/XRS folder,
                    // created if missing.
                    String destFilePath= Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS)+"/Dorderix/XRS/";

                    File myFile = new File(destFilePath);
                    if (!myFile.exists()) {
                        myFile.mkdirs();
                    }

                    in = new FileInputStream(sourceFilePath+"debug.xml");
                    out = new FileOutputStream(destFilePath+"debug.xml");

                    byte[] buffer = new byte[1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    mConfigFileDoesNotExist = false;
                    in.close();

                    // write the output file
                    out.flush();
                    out.close();



                    // As on Q, the legacy copy is deleted only once the Documents copy exists.
                    if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FILE_PATH + FILE_PATH_NAME).exists()) {

                        File deleteXrsFile = new File(sourceFilePath+"debug.xml");
                        deleteXrsFile.delete();
                    } else {

                        Log.e(LOG_TAG, "setDefaultHost(): debug.xml file not migrated successfully to Documents. So, not deleting from source.");

                    }
                    isMigrated = true;

                }

            }
            // Only a newly created file with nothing migrated into it gets the defaults here.
            if (mConfigFileDoesNotExist) {
                Log.d(LOG_TAG, "LogConfigUtils(): Dorderix/XRS/debug.xml file created.");
                writeValuesInDebugFile(debugFile);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "LogConfigUtils(): " + Log.getStackTraceString(e));
        }

        try {

            // After any migration the flag is forced true, so the rewrite after parsing is skipped
            // and debug.xml stays as copied.
            if ((isMigrated && !mConfigFileDoesNotExist)) {
                mConfigFileDoesNotExist =true;
             }
            // On Q and later debug.xml is read through a StorageAccess descriptor in Dorderix/XRS;
            // without permission nothing is parsed, values stays an empty map and every setting
            // takes its default.
            if (PermissionUtils.isAndroidQOrGreater()) {

                StorageAccess storageAccess = new StorageAccess(context);
                if(storageAccess.hasStorageAccessPermission()){

                ParcelFileDescriptor parcelFileDescriptor = storageAccess.getReadFileDescriptor(FILE_PATH, debugFile.getName(), false);

                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    istream = new FileInputStream(fileDescriptor);

                    values = new LogConfigParser().parse(istream);

                }

            } else {
                // Below Q the same File used for creation is opened directly.
                istream = new FileInputStream(debugFile);
                values = new LogConfigParser().parse(istream);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "LogConfigUtils(): " + Log.getStackTraceString(e));
        } finally {
            // The stream is closed whether parsing succeeded or threw.
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "LogConfigUtils(): " + Log.getStackTraceString(e));
                }
            }
        }

        // values is null only if the parser returned null; then every field keeps its Java default
        // and mLogPath stays null.
        if (values != null) {
            mSysLogDebuggingEnabled = StringUtils.toBoolean(values.get("SysLogEnabled"), false);
            mHttpDebuggingEnabled = StringUtils.toBoolean(values.get("HttpEnabled"), false);
            // Example: Level "4" gives 4, while "9" or "abc" gives the default 2, as the bounds 1
            // and 7 are inclusive.
            mLoggingLevel = rangeCheck(1, 7, values.get("Level"), 2);
            // The log directory is always /Logs under the scoped folder; no debug.xml entry is
            // read for it. If the directory can't be made the result is null, new File(mLogPath)
            // below then throws NullPointerException, and the catch logs it.
            mLogPath = validateLogPath("/Logs");
            // Example: LogFileSize "10" gives 10 * 1048576 = 10485760 bytes; "0" or "60" falls
            // back to 5 MB, which is 5242880 bytes.
            mLogFileSize = rangeCheck(FILE_SIZE_LOWER_LIMIT, FILE_SIZE_UPPER_LIMIT, values.get("LogFileSize"), DEFAULT_FILE_SIZE) * ONE_MB;
            mNumLogFiles = rangeCheck(NUM_FILES_LOWER_LIMIT, NUM_FILES_UPPER_LIMIT, values.get("NumberOfLogFiles"), DEFAULT_NUM_FILES);

            final String tagsRaw = values.get("Tags");
            if (StringUtils.hasContent(tagsRaw)) {
                // Example: "Net;;UI;Net" yields Net and UI; the empty piece is skipped and the
                // repeated tag is stored once.
                final String[] tags = tagsRaw.split(";");
                if (tags.length > 0) {
                    for (final String tag : tags) {
                        if (StringUtils.hasContent(tag)) {
                            mTagsToLog.add(tag);
                        }
                    }
                }
            }
        }

        // When the file existed and no migration happened, it is rewritten with the parsed values.
        // The log path entry has no key.
        if (!mConfigFileDoesNotExist) {
            writeValuesInDebugFile(debugFile);
        }

        try {
            File logFileDir = new File(mLogPath);
            // Creates the directory when it is missing, or when a plain file sits at that path; if
            // mkdirs fails the constructor returns and mLogFile stays null.
            if ((!logFileDir.exists() || logFileDir.isFile()) && !logFileDir.mkdirs()) {
                return;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "LogConfigUtils(): " + Log.getStackTraceString(e));
        }
        generateFileTimestamp();
    }

    public boolean isHttpDebuggingEnabled() {
        return mHttpDebuggingEnabled;
    }

    public void setHttpDebuggingEnabled(boolean enabled) {
        mHttpDebuggingEnabled = enabled;
    }

    public boolean isSysLogDebuggingEnabled() {
        return mSysLogDebuggingEnabled;
    }

    public void setSysLogDebuggingEnabled(boolean enabled) {
        mSysLogDebuggingEnabled = enabled;
    }

    public int getLoggingLevel() {
        return mLoggingLevel;
    }

    public String getLogFile() {
        return mLogFile;
    }

    public Set<String> getTagsToLog() {
        return mTagsToLog;
    }

    /**
     * The first caller's Context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static LogConfigUtils getInstance(Context context) {
        if (mInstance == null) {
            synchronized (LogConfigUtils.class) {
                mInstance = new LogConfigUtils(context);
            }
        }

        return mInstance;
    }

    /**
     * Moves device.properties the same way the constructor moves debug.xml, but runs before it and
     * shares mConfigFileDoesNotExist and isMigrated. The constructor overwrites the first flag at
     * its own createNewFile, while isMigrated carries over. Nothing is parsed or rewritten here.
     */
    private void migrateDevicePropertiesFile() {

            File devicePropertiesFile = new File(PermissionUtils.getFolder(""), FILE_PATH + DEVICE_PROPERTIES_FILE_PATH_NAME);

             try {
                 File oldDevicePropertiesFile = new File(Environment.getExternalStorageDirectory(), "XRS" + DEVICE_PROPERTIES_FILE_PATH_NAME);

                 if (PermissionUtils.isAndroidQOrGreater() && oldDevicePropertiesFile.exists()) {

                     if ((devicePropertiesFile.getParentFile() != null) && (!devicePropertiesFile.getParentFile().exists())) {
                         final boolean created = devicePropertiesFile.getParentFile().mkdirs();
                         Log.d(LOG_TAG, "LogConfigUtils(): Missing directories created status: " + created);
                     }

                     // Creates an empty local file at the destination path if none exists; the
                     // flag value set here is replaced later by the constructor.
                     mConfigFileDoesNotExist = devicePropertiesFile.createNewFile();

                     StorageAccessXRS storageAccessXRS = new StorageAccessXRS(mContext, "XRS");

                     if (storageAccessXRS.hasStorageAccessPermission()) {

                         ParcelFileDescriptor parcelFileDescriptor = storageAccessXRS.getReadFileDescriptor("", "device.properties", false);

                         FileDescriptor sourceFileDescriptor = parcelFileDescriptor.getFileDescriptor();

                         FileInputStream sourceFileStream = new FileInputStream(sourceFileDescriptor);

                         StorageAccess storageAccess = new StorageAccess(mContext);

                         if (storageAccess.hasStorageAccessPermission()) {

                             ParcelFileDescriptor parcelFileDescriptor1 = storageAccess.getWriteFileDescriptor(FILE_PATH, "device.properties", false);

                             FileDescriptor destFileDescriptor = parcelFileDescriptor1.getFileDescriptor();

                             FileOutputStream destFileStream = new FileOutputStream(destFileDescriptor);

                             int c;
                             byte[] buffer = new byte[1024];
                             while ((c = sourceFileStream.read(buffer)) > 0) {
                                 destFileStream.write(buffer, 0, c);
                             }
                             mConfigFileDoesNotExist = false;
                             sourceFileStream.close();

                             // The source is deleted only after the Documents copy is seen, so a
                             // failed copy leaves the original in place.
                             if (new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), FILE_PATH + DEVICE_PROPERTIES_FILE_PATH_NAME).exists()) {
                                 storageAccessXRS.deleteFile("device.properties", "");
                             } else {
                                 Log.e(LOG_TAG, "setDefaultHost(): device.properties file not migrated successfully to Documents. So, not deleting from source.");
                             }
                             isMigrated = true;
                         }
                     }

                 } else {

                     // Same path as oldDevicePropertiesFile; on Q and later this branch runs only
                     // when that file is absent, so nothing moves.
                     File oldDirectory1 = new File(Environment.getExternalStorageDirectory() + "/XRS" + DEVICE_PROPERTIES_FILE_PATH_NAME);

                     if (PermissionUtils.isAndroidKitKatOrGreater() && oldDirectory1.exists()) {

                         InputStream inputStream = null;
                         OutputStream outputStream = null;
                         String sourceFilePath = Environment.getExternalStorageDirectory() + "/XRS/";
                         String destFilePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + "/Dorderix/XRS/";

                         File myFile = new File(destFilePath);
                         if (!myFile.exists()) {
                             myFile.mkdirs();
                         }

                         inputStream = new FileInputStream(sourceFilePath + "device.properties");
                         outputStream = new FileOutputStream(destFilePath + "device.properties");

                         byte[] buffer = new byte[1024];
                         int read;
                         while ((read = inputStream.read(buffer)) != -1) {
                             outputStream.write(buffer, 0, read);
                         }
                         mConfigFileDoesNotExist = false;
                         inputStream.close();

                         // write the output file
                         outputStream.flush();
                         outputStream.close();

                         File docsExternalStorage = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);

                         File devicePropertiesFile2 = new File(docsExternalStorage, FILE_PATH + DEVICE_PROPERTIES_FILE_PATH_NAME);

                         // Deletes the source only when the copy exists in Documents/Dorderix/XRS.
                         if (devicePropertiesFile2.exists()) {


                             File deleteXrsFile = new File(sourceFilePath + "device.properties");
                             deleteXrsFile.delete();

                         } else {

                             Log.e(LOG_TAG, "setDefaultHost(): device.properties file not migrated successfully to Documents. So, not deleting from source.");

                         }
                         isMigrated = true;


                     }

                 }

             } catch (Exception e) {
                 Log.e(LOG_TAG, "LogConfigUtils(): " + Log.getStackTraceString(e));
             }
        }

    /**
     * Parses value as an int and returns it when it lies within lower to upper inclusive; no
     * content, a non-number or an out-of-range value returns defaultValue. Example: rangeCheck(1,
     * 50, "50", 12) gives 50, and "51" gives 12.
     */
    private int rangeCheck(int lower, int upper, String value, int defaultValue) {
        int result = defaultValue;

        if (StringUtils.hasContent(value)) {
            try {
                int v = Integer.parseInt(value);
                if ((v >= lower) && (v <= upper)) {
                    result = v;
                }
            } catch (NumberFormatException e) {
            }
        }

        return result;
    }

    /**
     * Writes the current settings, or the defaults when mConfigFileDoesNotExist is true, to
     * debug.xml. On Q and later the file is opened by name in Dorderix/XRS through StorageAccess,
     * and nothing is written without permission. Below Q filePath is written directly and closed
     * in finally.
     */
    private void writeValuesInDebugFile(File filePath) {

        if (PermissionUtils.isAndroidQOrGreater()) {
            StorageAccess storageAccess = new StorageAccess(mContext);
            if(storageAccess.hasStorageAccessPermission()){
                try {

                    ParcelFileDescriptor parcelFileDescriptor = storageAccess.getWriteFileDescriptor(FILE_PATH, filePath.getName(), false);

                    FileDescriptor fileDescriptor =  parcelFileDescriptor.getFileDescriptor();

                    FileOutputStream fileos = new FileOutputStream(fileDescriptor);

                    XmlSerializer xmlSerializer = Xml.newSerializer();

                    // UTF-8 given here also sets the encoding that startDocument declares.
                    xmlSerializer.setOutput(fileos, "UTF-8");
                    writeDataIntoDebugFile(xmlSerializer);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "LogConfigUtils(): " + Log.getStackTraceString(e));
                }
            }

        } else {

            FileOutputStream fileos = null;

            try {
                fileos = new FileOutputStream(filePath);
                XmlSerializer xmlSerializer = Xml.newSerializer();

                xmlSerializer.setOutput(fileos, "UTF-8");
                writeDataIntoDebugFile(xmlSerializer);
            } catch (Exception e) {
                Log.e(LOG_TAG, "writeValuesInDebugFile(): " + Log.getStackTraceString(e));
            } finally {
                if (fileos != null) {
                    try {
                        fileos.close();
                    } catch (IOException e) {
                        Log.e(LOG_TAG, "writeValuesInDebugFile(): " + Log.getStackTraceString(e));
                    }
                }
            }
        }
    }

    private void writeDataIntoDebugFile(XmlSerializer xmlSerializer) {
        try {
            // Emits an XML declaration with standalone="yes"; each setting is an add element whose
            // key attribute matches a name the constructor looks up.
            xmlSerializer.startDocument(null, Boolean.TRUE);
            xmlSerializer.startTag(null, "configuration");
            xmlSerializer.startTag(null, "debugSettings");
            {
                xmlSerializer.startTag(null, "add");
                xmlSerializer.attribute(null, "key", "SysLogEnabled");
                // A fresh file gets SysLogEnabled True, so the next parse turns syslog on, unlike
                // the false used when the key is absent.
                xmlSerializer.attribute(null, "value", mConfigFileDoesNotExist ? "True" : String.valueOf(mSysLogDebuggingEnabled));
                xmlSerializer.endTag(null, "add");

                xmlSerializer.startTag(null, "add");
                xmlSerializer.attribute(null, "key", "HttpEnabled");
                xmlSerializer.attribute(null, "value", mConfigFileDoesNotExist ? "False" : String.valueOf(mHttpDebuggingEnabled));
                xmlSerializer.endTag(null, "add");

                xmlSerializer.startTag(null, "add");
                xmlSerializer.attribute(null, "key", "Level");
                xmlSerializer.attribute(null, "value", mConfigFileDoesNotExist ? String.valueOf(2) : String.valueOf(mLoggingLevel));
                xmlSerializer.endTag(null, "add");

                xmlSerializer.startTag(null, "add");
                xmlSerializer.attribute(null, "value", mConfigFileDoesNotExist ? "" : mLogPath);
                xmlSerializer.endTag(null, "add");

                xmlSerializer.startTag(null, "add");
                xmlSerializer.attribute(null, "key", "LogFileSize");
                if (mConfigFileDoesNotExist) {
                    xmlSerializer.attribute(null, "value", String.valueOf(DEFAULT_FILE_SIZE));
                } else {
                    // Converts bytes back to megabytes, e.g. 10485760 / 1048576 = 10; a zero
                    // result, as when values was null and the size never set, writes the default
                    // 5.
                    int logFileSizeMB = mLogFileSize / ONE_MB;
                    xmlSerializer.attribute(null, "value", logFileSizeMB != 0 ? String.valueOf(logFileSizeMB) : String.valueOf(DEFAULT_FILE_SIZE));
                }
                xmlSerializer.endTag(null, "add");

                xmlSerializer.startTag(null, "add");
                xmlSerializer.attribute(null, "key", "NumberOfLogFiles");
                xmlSerializer.attribute(null, "value", mConfigFileDoesNotExist ? String.valueOf(DEFAULT_NUM_FILES) : String.valueOf(mNumLogFiles));
                xmlSerializer.endTag(null, "add");
            }
            xmlSerializer.endTag(null, "debugSettings");
            xmlSerializer.endTag(null, "configuration");
            xmlSerializer.endDocument();
            xmlSerializer.flush();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Generate timestamp for the log file being used.
     */
    public void generateFileTimestamp() {
        // Without a log directory no file is chosen and mLogFile keeps its previous value.
        if (StringUtils.isEmpty(mLogPath)) {
            return;
        }
        final File[] files = sortFilesFromNewToOld();
        if ((files == null) || (files.length == 0)) {
            mLogFile = generateFileName();
        } else {
            final String filename = files[0].getName();
            // A newest file from the old naming scheme is never appended to; a new xrs file starts
            // instead.
            if (filename.startsWith(BASE_FILE_NAME_OLD)) {
                mLogFile = generateFileName();
            } else if (files[0].length() <= mLogFileSize) {
                mLogFile = files[0].getPath();
            } else {
                mLogFile = generateFileName();
                // Only check when making a new log file
                File[] filesArray = getLogFiles();
                // check if the log set is full and an automatic export is needed
                if (filesArray.length >= mNumLogFiles) {
                    // The count covers existing files only, since the new name has no file yet;
                    // e.g. 12 files with a limit of 12 posts the AUTO_EXPORT event.
                    mPubSub.post(new LogSetCompleted(LogSetCompleted.ArchiveTriggerType.AUTO_EXPORT));
                    Log.d(LOG_TAG, "generateFileTimestamp auto export trigger required is set");
                }
            }
        }
    }

    /**
     * Validate that the path the log file will reside in exists. If not, the directories needed will be created.
     */
    public String validateLogPath(String path) {
        try {
            // Example: path "/Logs" resolves to the scoped folder plus /Logs.
            File filesPath = new File(PermissionUtils.getScopedFolder(mContext,""), path);
            boolean directoryExists = filesPath.exists();
            // create the directory if it doesn't exist
            if (!directoryExists) {
                directoryExists = filesPath.mkdirs();
                Log.d(LOG_TAG, "validateLogPath(): Logs directory created status: " + directoryExists);
            }
            // Returns the full path when the directory exists or was made, null when mkdirs
            // failed, and the raw path argument on an exception.
            return directoryExists ? filesPath.getPath() : null;
        } catch (Exception ex) {
            Log.e(LOG_TAG, "validateLogPath(): " + Log.getStackTraceString(ex));
            return path;
        }
    }

    /**
     * Sort the files in the log directory in order from newest to oldest.
     *
     * @return Array of sorted log files. Possibly null.
     */
    public File[] sortFilesFromNewToOld() {
        File[] files = null;
        final File logDirectory = new File(mLogPath);
        try {
            if (logDirectory.exists()) {
                // Matches both name prefixes, so old-scheme files are sorted among the new ones;
                // listFiles gives null if the path is not a readable directory.
                files = logDirectory.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.startsWith(BASE_FILE_NAME) || name.startsWith(BASE_FILE_NAME_OLD);
                    }
                });
                if (files != null) {
                    Arrays.sort(files, new Comparator<File>() {
                        @Override
                        public int compare(File lhs, File rhs) {
                            // Comparing rhs against lhs gives descending lastModified, so index 0
                            // is the most recently modified file.
                            return Long.valueOf(rhs.lastModified()).compareTo(Long.valueOf(lhs.lastModified()));
                        }
                    });
                }
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "sortFilesFromNewToOld(): " + Log.getStackTraceString(e));
        }

        return files;
    }

    private String generateFileName() {
        // Builds mLogPath/xrs_ plus the DTDateTime.nowOnMobileLocal time in the
        // LOGFILE_FORMAT_TIMESTAMP pattern plus .log.
        return new File(mLogPath, String.format("%1$s%2$s%3$s%4$s", BASE_FILE_NAME, TIMESTAMP_SEPARATOR, DTDateTime.nowOnMobileLocal().toString(LOGFILE_FORMAT_TIMESTAMP), LOG_FILE_EXT)).getPath();
    }

    public File[] getLogFiles() {
        // Includes the current log file in the listing.
        return getLogFiles(true);
    }

    public File[] getLogFilesBeyondMax() {
        // Uses the newest-first order, so entries taken from the tail are the oldest files; an
        // empty array is returned when the listing is null or within the limit.
        final File[] logFiles = sortFilesFromNewToOld();
        File[] filesBeyondMax = new File[0];
        if (logFiles != null) {
            final int numFilesBeyond = (logFiles.length - mNumLogFiles);
            if ( numFilesBeyond > 0) {
                filesBeyondMax = new File[numFilesBeyond - 1];
                System.arraycopy(logFiles, mNumLogFiles + 1, filesBeyondMax, 0, numFilesBeyond - 1);
            }
        }
        return filesBeyondMax;
    }

    /**
     * Lists files with either prefix in mLogPath; when needCurrentFile is false the file whose
     * name matches mLogFile, ignoring case, is left out. Returns null when the directory is
     * missing, listing fails, or mLogFile is null, because new File(null) throws
     * NullPointerException, which the catch logs.
     */
    public File[] getLogFiles(boolean needCurrentFile) {
        File[] files = null;
        final File logDirectory = new File(mLogPath);
        try {
            if (logDirectory.exists()) {
                final String currentFileName = new File(mLogFile).getName();
                files = logDirectory.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return (name.startsWith(BASE_FILE_NAME) || name.startsWith(BASE_FILE_NAME_OLD)) && (!currentFileName.equalsIgnoreCase(name) || needCurrentFile);
                    }
                });
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "getLogFiles(): " + Log.getStackTraceString(e));
        }

        return files;
    }
}
