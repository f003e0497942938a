/*
 * Manages over-the-air updates for the handset app and for the files pushed to the linked device:
 * it downloads the packages, checks them and uploads them. A periodic tick calls runTask, which
 * reserves the shared data network and starts a background download thread for the app package or
 * for any of the four device files. Each download is selected by a KEY_OTA_* constant, and its
 * listener writes a status field. initAppOta and setCurrentObcVersionInfo fill the latest and
 * current version fields that the isNeed* checks compare. upgradeObc and upgradeRt2 upload the
 * verified files in a fixed order, and the complete* methods delete the local copies afterwards.
 */
package com.pelrarel.ignition.application.ota;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.obc.contract.communication.IBluetoothConfig;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.rt2.file.IRt2FileUploader;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.BitConverter;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.MD5Utils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.ota.util.DownLoader;
import com.pelrarel.ignition.application.ota.util.DownLoader.DownLoadStatus;
import com.pelrarel.ignition.application.ota.util.DownLoader.IDownLoadStatusListener;
import com.pelrarel.ignition.application.ota.util.PackageDownLoader;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.VehicleUserList;
import com.pelrarel.ignition.common.AppDebug;
import com.pelrarel.ignition.common.http.DataNetworkManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.util.FileUtils;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.TickTask;
import com.pelrarel.xrsmainlibs.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OTAApplication extends BaseApplication
{
    // Logger
    private static final String                LOG_TAG                           = OTAApplication.class.getSimpleName();

    /**
     * Each key selects the URL and MD5 in OTAInfo (getFileUrlByKey, getFileMd5InConfigByKey), the
     * listener returned by getDownLoadStatusListenerByKey and the entry in mDownLoaders. The
     * values are also switch labels, so they must stay distinct constants.
     */
    public final static String                 KEY_OTA_APP                       = "update_xrs_app";
    public final static String                 KEY_OTA_OBC_MAIN                  = "update_xrs_relay_main";
    public final static String                 KEY_OTA_OBC_CO                    = "update_xrs_relay_co";
    public final static String                 KEY_OTA_OBC_JD                    = "update_xrs_relay_jurisdiction";
    public final static String                 KEY_OTA_OBC_TOLL                  = "update_xrs_relay_toll";
    public static final String                 APK_EXTENSION                     = ".apk";
    /**
     * When the current jurisdiction or toll database version equals this marker,
     * isNeedUpdateObcJDb and isNeedUpdateObcTDb report no update, whatever version the OTA info
     * offers.
     */
    public static final String                 KEY_UNKNOWN_VERSION               = "unknown_version";
    /**
     * Both preference keys are read and written only by checkForUpdate. They hold the latest
     * version code already prompted for and the running count of login prompts for it.
     */
    public static final String                 LATEST_VERSION_CODE               = "Latest_Version_Code";
    public static final String                 UPDATE_ATTEMPTS                   = "Update_Attempts";
    /**
     * These relative directories are prefixed with PermissionUtils.getFolder("") on SDK levels up
     * to Q. Above Q they are used as they are, as document-relative paths for StorageAccess.
     */
    private static final String                LATEST_APP_STORAGE_PATH           = "Dorderix/XRS/OTA/app/";
    private static final String                LATEST_OBC_STORAGE_PATH           = "Dorderix/XRS/OTA/relay/";
    private static final String                LATEST_DRIVER_LIST_PATH           = "Dorderix/XRS/OTA/drivers/";
    /**
     * Number of download attempts each background thread in startDownloadPackageByKey makes before
     * it gives up.
     */
    public static final int                    MAX_DOWNLOAD_COUNT                = 2;
    /**
     * Shared retry limit for uploads and for readFileFromObc. Each failed try is followed by a 2
     * second pause, so three failures cost 6 seconds of pauses alone.
     */
    private static final int                   MAX_RETRY_UPLOAD_TIME             = 3;
    /**
     * readObcInfo polls every 15 seconds while its counter stays below this value, which gives at
     * most 60 polls, or 15 minutes of pauses before any Bluetooth toggles are added.
     */
    private static final int                   PING_OBC_TIMEOUT                  = 15 * 60 * 1000;
    /**
     * In checkForUpdate, stored attempt counts below this value get the normal install prompt, a
     * count equal to it gets the last-warning prompt, and anything above it forces the update.
     */
    private static final int                   MAX_LOGOUT_WITH_NO_NEW_VERSION_UPDATE = 3;
    /**
     * getInstance reassigns this field on every call, so it only caches the result of the last
     * lookup.
     */
    private static OTAApplication              mOtaApplication;
    /**
     * Static map, so downloaders are shared across instances. An entry is replaced, after
     * cancelling the old one, whenever a key is downloaded again; entries are never removed, so
     * cancelDownload can still reach finished downloaders.
     */
    private final static HashMap<String, DownLoader> mDownLoaders                = new HashMap<String, DownLoader>();
    private Context                            mContext;
    private OTAInfo                            mOtaInfo;
    /**
     * Once checkForUpdate sets this to true, no shown code clears it, so later calls on the same
     * instance keep reporting that the update is required.
     */
    private boolean                            mIsUpdateRequired                 = false;
    private String                             mUpdateMessage;
    /**
     * Gates the device-file branch of runTask. triggerObcOta sets it, and restoring saved OTA info
     * with a known main version also sets it. It is cleared after one runTask pass and whenever
     * new OTA info arrives, so each trigger yields at most one round of device downloads.
     */
    private boolean                            mCheckObcOta                      = false;
    /**
     * When false, isNeedDownloadObc and isObcToObcFilesValid both return false, whatever the
     * version fields say.
     */
    private boolean                            mIsObcRelay                       = true;
    private int                                mCurrentAppVersionCode;
    private String                             mCurrentMainProVer;
    private String                             mCurrentCoProVer;
    private String                             mCurrentTollDbVer;
    private String                             mCurrentJurisdictionDbVer;
    /**
     * runTask starts an app download only while this is 0 and increments it right after starting
     * the thread, so at most one app download is started per round. It returns to 0 when a
     * download fails or when initAppOta applies OTA info.
     */
    private int                                mAppDownloadCount                 = 0;
    /**
     * Reset to 0 at the start of upgradeRt2 and set to a step-specific value when a step fails, so
     * callers can tell which stage stopped the upgrade.
     */
    private int                                mRt2UpgradeErrorCode              = 0;
    private String                             mLatestAppVersionName;
    private int                                mLatestAppVersionCode;
    private String                             mLatestAppDownloadUrl;
    private String                             mLatestAppPackageCheckSum;
    /**
     * These statuses are written by the listeners on downloader threads and read from the tick and
     * the UI checks. NOT_START means that no download has been recorded for the current version.
     */
    private DownLoadStatus                     mAppDownLoadStatus                = DownLoadStatus.NOT_START;
    private DownLoadStatus                     mObcMainDownLoadStatus            = DownLoadStatus.NOT_START;
    private DownLoadStatus                     mObcCoDownLoadStatus              = DownLoadStatus.NOT_START;
    private DownLoadStatus                     mObcTollDownLoadStatus            = DownLoadStatus.NOT_START;
    private DownLoadStatus                     mObcJdDownLoadStatus              = DownLoadStatus.NOT_START;
    private IPortableIoC                       mContainer;
    private IDriverLogManager                  mDriverLogManager                 = null;
    private IDriverLogUtils                    mDriverLogUtils                   = null;
    private IBluetoothConfig                   mBluetoothConfig                  = null;
    private IObcManager                        mObcManager                       = null;
    /**
     * Both paths are fixed when the object is built and depend on the SDK level, as getObcPath and
     * getLatestDriverListPath do.
     */
    private final String                      mSourceConfigFilePath;
    private final String                      mDriverListFilePath;

    private OTAApplication()
    {
        // Dependencies are resolved once from the container. readObcInfo is an exception: it
        // re-resolves the device manager on every poll.
        mContainer = Container.getInstance();
        mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
        mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
        mBluetoothConfig = mContainer.resolve(IBluetoothConfig.class);
        mObcManager = mContainer.resolve(IObcManager.class);
        mSourceConfigFilePath = getObcPath() + "XRSConstants";
        mDriverListFilePath = getLatestDriverListPath() + "UserList.json"; // note: case sensitive
    }

    /**
     * Resets the download state when the latest app package is not present locally.
     */
    public void setDefaultsIfFileNotPresent()
    {
        // The path comes from mLatestAppVersionName, so the check is against the APK for the
        // latest version currently known, not against any older file.
        File localFile = new File(getLatestAppLocalPath());
        boolean exist = localFile.exists();
        if (!exist)
        {
            // Clearing the counter and all statuses lets the next runTask start the app download
            // again and the device checks run from scratch.
            mCheckObcOta = false;
            mAppDownloadCount = 0;
            mRt2UpgradeErrorCode = 0;
            mAppDownLoadStatus = DownLoadStatus.NOT_START;

            mObcMainDownLoadStatus = DownLoadStatus.NOT_START;
            mObcCoDownLoadStatus = DownLoadStatus.NOT_START;
            mObcTollDownLoadStatus = DownLoadStatus.NOT_START;
            mObcJdDownLoadStatus = DownLoadStatus.NOT_START;
        }
    }

    /*-----------------------------------------------------------------------------------------------------------------
    Application Methods
    -----------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onSetup()
    {
        // Guard against a second setup, which would register a second tick task and restore the
        // saved OTA info again.
        if (isSetUp())
        {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }

        // -- Create the storage directory if needed.
        // -- Must be at the application level to create the directory before the modules can access it.
        try
        {
            // A failure here is only logged and setup continues. createOtaDir repeats the same
            // calls before each download.
            FileUtils.createSDDir(LATEST_APP_STORAGE_PATH);
            FileUtils.createSDDir(LATEST_OBC_STORAGE_PATH);
            FileUtils.createSDDir(LATEST_DRIVER_LIST_PATH);
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "onSetup(): Error creating directory: " + LATEST_APP_STORAGE_PATH + ", " + "or " + LATEST_OBC_STORAGE_PATH + ", " + "or " + LATEST_DRIVER_LIST_PATH, e);
        }
        // Registers this application's tick with the periodic task manager under APP_ID_OTA,
        // passing 10 as the task argument.
        final TickTask task = new TickTask(ApplicationID.APP_ID_OTA, 10);
        PeriodicTaskManager.getInstance().registerTask(task);

        mCurrentAppVersionCode = IgnitionApp.getAppVersionCode();
        mContext = IgnitionApp.getContext();
        // The saved OTA info is restored and applied as not new. That path re-checks the APK on
        // disk by MD5 and may set mCheckObcOta when a main processor version is known.
        OTAInfo otaInfo = new OTAInfo();
        otaInfo.restore();
        this.initAppOta(otaInfo, false);
        setIsSetUp(true);
    }

    @Override
    protected void startScreen(Context context)
    {
    }

    @Override
    public void onDestroy()
    {
        if (!isSetUp())
        {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }

        setIsSetUp(false);
    }

    @Override
    public void runTask()
    {
        // Checking canUseNetwork and setting it in use inside one synchronized block means two
        // callers cannot both claim the network between the check and the set.
        super.runTask();

        DataNetworkManager networkManager = DataNetworkManager.getInstance();
        boolean isDataNetworkReserved = false;

        synchronized (networkManager)
        {
            if (networkManager.canUseNetwork())
            {
                isDataNetworkReserved = true;
                networkManager.setInUse(true);
            }
        }

        // The finally block releases the network only if this call reserved it, so a reservation
        // held by another caller is never cleared here.
        try
        {
            // Package download
            if (isDataNetworkReserved)
            {
                // Example: latest code 120 and current code 118, a non-empty URL, auto updates
                // allowed, status NOT_START, count 0 and internet up, so the thread starts and the
                // count becomes 1. Later ticks then skip this block until a failed download or new
                // OTA info resets the count.
                if (isNeedDownloadXrs() && !isAppDownloading() && !isAppPackageDownloadSuccess() && (mAppDownloadCount == 0) && IgnitionGlobals.getNetworkConditionsProvider().isInternetConnected())
                {
                    startDownloadPackageByKey(KEY_OTA_APP);
                    mAppDownloadCount++;
                }
            }

            // OBc ota only trigger when relay config is updated.
            if (isDataNetworkReserved && mCheckObcOta && isNeedDownloadObc() && VehicleApplication.getLinkedObc().isAssociatedToDriver())
            {
                try
                {
                    // Each file is checked and started on its own thread independently, so several
                    // device downloads can run at once.
                    if (isNeedUpdateObcMainPro())
                    {
                        startDownloadPackageByKey(KEY_OTA_OBC_MAIN);
                    }

                    if (isNeedUpdateObcCoPro())
                    {
                        startDownloadPackageByKey(KEY_OTA_OBC_CO);
                    }

                    if (isNeedUpdateObcJDb())
                    {
                        startDownloadPackageByKey(KEY_OTA_OBC_JD);
                    }

                    if (isNeedUpdateObcTDb())
                    {
                        startDownloadPackageByKey(KEY_OTA_OBC_TOLL);
                    }
                }
                catch (Exception e)
                {
                    // An exception from any check stops the remaining checks for this pass and is
                    // only logged.
                    Logger.get().e(LOG_TAG, e.getMessage());
                }

                // The flag is cleared even when downloads failed to start, so another attempt
                // waits for the next trigger or restore.
                mCheckObcOta = false;
            }
        }
        finally
        {
            if (isDataNetworkReserved)
            {
                networkManager.setInUse(false);
            }
        }
    }

    public static OTAApplication getInstance()
    {
        // Looks the instance up in the ApplicationManager. When that returns null, a new,
        // unregistered instance is built, so such calls do not share instance state.
        mOtaApplication = (OTAApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_OTA);
        if (mOtaApplication == null)
        {
            mOtaApplication = new OTAApplication();
        }
        return mOtaApplication;
    }

    /*-----------------------------------------------------------------------------------------------------------------
    Application OTA
    -----------------------------------------------------------------------------------------------------------------*/
    /**
     * @param otaInfo the OTA info to apply
     * @param isNewOTA true if the OTA info was newly received, false if it was restored
     */
    public void initAppOta(OTAInfo otaInfo, boolean isNewOTA)
    {
        // Special checking for App only if new OTA info is received. OBC files check are not necessary
        // as it will not be downloaded if they are up to date, also it does not hurt to check them again.
        // Reset the DownLoadStatus to NOT_START when the latest version is different than the current one.
        if (isNewOTA)
        {
            // The local path still uses the old mLatestAppVersionName at this point, so the delete
            // removes the previous version's APK. Example: stored version 118 named 1.18 and new
            // code 120 delete the 1.18 APK. A new code lower than the stored one matches neither
            // branch and leaves the status unchanged.
            if (otaInfo.getAppVerCode() > mLatestAppVersionCode)
            {
                mAppDownLoadStatus = DownLoadStatus.NOT_START;
                File localFile;
                if (FileUtils.isFileExists(getLatestAppStoragePath()))
                {
                    localFile = new File(getLatestAppLocalPath());
                    localFile.delete();
                }
            }
            else if (otaInfo.getAppVerCode() == mLatestAppVersionCode)
            {
                // For the same version code, an existing APK is kept only if its MD5 still matches
                // the stored checksum. Otherwise it is deleted so that the next tick downloads it
                // again.
                if (FileUtils.isFileExists(getLatestAppStoragePath()) && MD5Utils.checkSum(mLatestAppPackageCheckSum, getLatestAppLocalPath(), mContext))
                {
                    mAppDownLoadStatus = DownLoadStatus.SUCCESS_END;
                }
                else
                {
                    File localFile = new File(getLatestAppLocalPath());
                    localFile.delete();
                    mAppDownLoadStatus = DownLoadStatus.NOT_START;
                }
            }

            // -- reset Obc update checking flag
            mCheckObcOta = false;

            // In a resumed session only the app fields are refreshed. The method returns before
            // the current device versions and mOtaInfo are replaced, so the device checks keep
            // using the previous info.
            if (IgnitionGlobals.isResumeSession())
            {
                // -- set internal data structures based on new update
                mLatestAppVersionName = otaInfo.getAppVer();
                mLatestAppVersionCode = otaInfo.getAppVerCode();
                mLatestAppDownloadUrl = otaInfo.getAppUrl();
                mLatestAppPackageCheckSum = otaInfo.getAppCheckSum();
                mAppDownloadCount = 0;

                Logger.get().i(LOG_TAG, "initAppOta(): OTA info: " + otaInfo);
                return;
            }
        }

        // -- Update all normal version info.
        mLatestAppVersionName = otaInfo.getAppVer();
        mLatestAppVersionCode = otaInfo.getAppVerCode();
        mLatestAppDownloadUrl = otaInfo.getAppUrl();
        mLatestAppPackageCheckSum = otaInfo.getAppCheckSum();
        mAppDownloadCount = 0;

        mCurrentMainProVer = otaInfo.getCurrentMainProVer();
        mCurrentCoProVer = otaInfo.getCurrentCoProVer();
        mCurrentTollDbVer = otaInfo.getCurrentTollRoadDbVer();
        mCurrentJurisdictionDbVer = otaInfo.getCurrentJurisdictionDbVer();

        if (!isNewOTA)
        {
            // Check MD5 and set status SUCCESS_END if possible.
            if (FileUtils.isFileExists(getLatestAppStoragePath()) && MD5Utils.checkSum(mLatestAppPackageCheckSum, getLatestAppLocalPath(), mContext))
            {
                mAppDownLoadStatus = DownLoadStatus.SUCCESS_END;
            }
            // A known main processor version means device versions were recorded before, so the
            // next tick re-checks the device files.
            if (!StringUtils.isEmpty(mCurrentMainProVer))
            {
                mCheckObcOta = true;
            }
            Logger.get().i(LOG_TAG, "initAppOta(): restore OTA version info: " + otaInfo);
        }
        else
        {
            Logger.get().i(LOG_TAG, "initAppOta(): new App version info: " + otaInfo);
        }

        // Methods that read mOtaInfo, including setCurrentObcVersionInfo and the isNeedUpdate*
        // checks, need this assignment to have happened first.
        mOtaInfo = otaInfo;
    }

    /**
     * Stores the current OBC versions and saves them to the OTA info.
     */
    public void setCurrentObcVersionInfo(String mainProVer, String coProVer, String jurisdictionDbVer, String tollDbVer, boolean isRelay)
    {
        // The fields feed the isNeedUpdate* comparisons immediately. The OTAInfo copy is saved so
        // that a later restore in onSetup gets the same values back.
        mCurrentMainProVer = mainProVer;
        mCurrentCoProVer = coProVer;
        mCurrentJurisdictionDbVer = jurisdictionDbVer;
        mCurrentTollDbVer = tollDbVer;
        mIsObcRelay = isRelay;

        mOtaInfo.setCurrentMainProVer(mainProVer);
        mOtaInfo.setCurrentJurisdictionDbVer(jurisdictionDbVer);
        mOtaInfo.setCurrentTollRoadDbVer(tollDbVer);
        mOtaInfo.setCurrentCoProVer(coProVer);

        try
        {
            // A save failure is logged only. The in-memory versions stay updated, but a restart
            // would restore the old ones.
            mOtaInfo.save();
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "setCurrentObcVersionInfo(): Exception", e);
        }
    }

    /**
     * setCurrentObcVersionInfo and trigger Obc ota flag to true
     * 
     * @param mainProVer
     * @param coProVer
     * @param jurisdictionDbVer
     * @param tollDbVer
     * @param isRelay
     */
    public void triggerObcOta(String mainProVer, String coProVer, String jurisdictionDbVer, String tollDbVer, boolean isRelay)
    {
        setCurrentObcVersionInfo(mainProVer, coProVer, jurisdictionDbVer, tollDbVer, isRelay);
        // Setting the flag after the versions are stored means the next runTask compares against
        // the versions just reported.
        mCheckObcOta = true;
    }

    public Tuple<Boolean, String> checkForUpdate()
    {
        int updateAttempts = 1;
        int latestVersionCode = 1;
        // The tuple starts with the current values and is overwritten below, so the earlier values
        // are never returned.
        Tuple<Boolean, String> isUpdatedConfirmedAndMessage = new Tuple<Boolean, String>(mIsUpdateRequired, mUpdateMessage);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(mContext);
        if (pref != null)
        {
            latestVersionCode = pref.getInt(LATEST_VERSION_CODE, 1);

            // A higher latest version clears the whole default preferences file, not just these
            // two keys. Both reads then fall back to 1, which restarts the prompt sequence for the
            // new version.
            if (mLatestAppVersionCode > latestVersionCode) // Change in version detected
            {
                pref.edit().clear().apply();
            }

            // Trace: a stored 1 or 2 gives the normal message, a stored 3 gives the last warning,
            // and a stored 4 or more sets required. Each call stores the count plus one, so the
            // fourth prompt for a version forces the update.
            updateAttempts = pref.getInt(UPDATE_ATTEMPTS, 1);
        }

        if (updateAttempts < MAX_LOGOUT_WITH_NO_NEW_VERSION_UPDATE)
        {
            mUpdateMessage = mContext.getString(R.string.login_confirm_msg_install_new_version);
        }
        else if (updateAttempts == MAX_LOGOUT_WITH_NO_NEW_VERSION_UPDATE) // -- logged out 3 times without updating,
                                                                          // last warning
        {
            mUpdateMessage = mContext.getString(R.string.last_login_confirm_msg_install_new_version);
        }
        else
        // -- 4 or more attempts
        {
            // In this branch mUpdateMessage is not changed, so the tuple carries whichever message
            // was set last.
            mIsUpdateRequired = true;
        }

        updateAttempts++; // -- increase Update Attempt count each time we attempt login

        isUpdatedConfirmedAndMessage.setFirst(mIsUpdateRequired);
        isUpdatedConfirmedAndMessage.setSecond(mUpdateMessage);

        // With no preferences available, every call behaves as the first attempt and nothing is
        // persisted.
        if (pref != null)
        {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt(LATEST_VERSION_CODE, mLatestAppVersionCode);
            editor.putInt(UPDATE_ATTEMPTS, updateAttempts);
            editor.apply();
        }

        return isUpdatedConfirmedAndMessage;
    }

    public String getLatestAppDownloadUrl()
    {
        return StringUtils.notNullStr(mLatestAppDownloadUrl);
    }

    public String getLatestAppLocalPath()
    {
        // Example: version name 2.5.0 gives LATEST_APP_STORAGE_PATH plus 2.5.0.apk. That relative
        // path is used above Q and is prefixed with the app folder path up to Q.
        String appFile = LATEST_APP_STORAGE_PATH + mLatestAppVersionName + APK_EXTENSION;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            return PermissionUtils.getFolder("").getPath() + File.separator + appFile;
        }
        return appFile;
    }

    public String getLatestAppStoragePath()
    {
        String obcFile = LATEST_APP_STORAGE_PATH + mLatestAppVersionName + APK_EXTENSION;
        // Returns the app storage directory under the public Documents folder, not the APK file
        // itself. Callers pair it with an MD5 check on getLatestAppLocalPath to verify the file.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + File.separator + LATEST_APP_STORAGE_PATH );
        return file.getPath();
    }

    private String getObcPath()
    {
        // On SDK levels up to Q, the relay directory is returned as an absolute folder path ending
        // in a separator so that file names can be appended. Above Q the bare relative path is
        // returned.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            return PermissionUtils.getFolder("").getPath() + File.separator + LATEST_OBC_STORAGE_PATH;
        }
        return LATEST_OBC_STORAGE_PATH;
    }

    /**
     * Relative document path handed to StorageAccess when the config file is written on Android Q
     * and later.
     */
    private String getObcDocumentPath()
    {
        return LATEST_OBC_STORAGE_PATH;
    }

    public static String getLatestDriverListPath()
    {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q)
        {
            return PermissionUtils.getFolder("").getPath() + File.separator + LATEST_DRIVER_LIST_PATH;
        }
        return LATEST_DRIVER_LIST_PATH;
    }

    public static String getLatestDriverListDocumentPath()
    {
        return LATEST_DRIVER_LIST_PATH;
    }

    public boolean isNeedUpdateApp()
    {
        boolean isNeedUpdated = false;
        // Without install-package permission, the method returns false without checking or logging
        // anything.
        if (IgnitionApp.requestInstallPackages())
        {
            // The current version code is re-read because the app may have been updated since
            // setup. The download must have finished and the APK must still pass the MD5 check.
            mCurrentAppVersionCode = IgnitionApp.getAppVersionCode();
            if (mCurrentAppVersionCode < mLatestAppVersionCode && isAppPackageDownloadSuccess() && MD5Utils.checkSum(mLatestAppPackageCheckSum, getLatestAppLocalPath(), mContext))
            {
                isNeedUpdated = true;
            }

            if (isNeedUpdated)
            {
                Logger.get().i(LOG_TAG, "isNeedUpdateApp(): need to update the XRS application");
            }
            else
            {
                Logger.get().i(LOG_TAG, "isNeedUpdateApp(): no need to update the XRS application");
            }

        }
        return isNeedUpdated;
    }

    public boolean isNeedDownloadXrs()
    {
        // Unlike the overload below, this one also requires install-package permission. runTask
        // uses it, so no download starts when the app cannot install.
        return IgnitionApp.requestInstallPackages() && (mLatestAppVersionCode > mCurrentAppVersionCode) && !StringUtils.isEmpty(getLatestAppDownloadUrl()) &&
                Config.getInstance().getSettingModule().isAllowAutoSoftwareUpdates();
    }

    /**
     * @param checkAutoUpdateSetting - Also require the auto update setting to be enabled if true.
     * @return true if a newer version is available for download
     */
    public boolean isNeedDownloadXrs(boolean checkAutoUpdateSetting)
    {
        boolean isNeedDownloadXrs;
        // With the flag false, only the version comparison and a non-empty URL count, so a caller
        // can offer a manual download while auto updates are disabled.
        if (checkAutoUpdateSetting)
        {
            isNeedDownloadXrs = (mLatestAppVersionCode > mCurrentAppVersionCode) && !StringUtils.isEmpty(getLatestAppDownloadUrl()) &&
                    Config.getInstance().getSettingModule().isAllowAutoSoftwareUpdates();
        }
        else
        {
            isNeedDownloadXrs = (mLatestAppVersionCode > mCurrentAppVersionCode) && !StringUtils.isEmpty(getLatestAppDownloadUrl());
        }

        return isNeedDownloadXrs;
    }

    public boolean isNeedDownloadObc()
    {
        boolean ret = false;
        // Any one of the four device files is enough to report that a download is needed, but only
        // when the device is a relay.
        if (mIsObcRelay)
        {
            ret = isNeedUpdateObcMainPro() || isNeedUpdateObcCoPro() || isNeedUpdateObcJDb() || isNeedUpdateObcTDb();
        }
        return ret;
    }

    /** RT2 to OBC - FILE UPGRADES **/

    /**
     * Check if there is a non-empty URL for each of the upgrade files.
     * 
     * @return true if all upgrade file URLs are present
     */
    public boolean isRt2UpgradeFilesUrlAvailable()
    {
        // All four URLs must be present, so a partial OTA info with any missing URL returns false.
        return !StringUtils.isEmpty(mOtaInfo.getObcMainProUrl()) && !StringUtils.isEmpty(mOtaInfo.getObcCoProUrl()) && !StringUtils.isEmpty(mOtaInfo.getObcJurisdictionDbUrl()) &&
                !StringUtils.isEmpty(mOtaInfo.getObcTollRoadDbProUrl());
    }

    /**
     * @return true if rt2 to Obc upgrade files have been downloaded and validated.
     */
    public boolean isRt2ToRelayFilesValid()
    {
        // All four files must match their MD5 regardless of whether each one needs an update. The
        // && chain stops at the first mismatch.
        return checkOtaFileByKey(KEY_OTA_OBC_MAIN) && checkOtaFileByKey(KEY_OTA_OBC_CO) && checkOtaFileByKey(KEY_OTA_OBC_JD) && checkOtaFileByKey(KEY_OTA_OBC_TOLL);
    }

    /**
     * Checks that every OBC file that needs an upgrade has been downloaded and validated.
     * 
     * @return true if at least one file needs an upgrade and all needed files are valid
     */
    public boolean isObcToObcFilesValid()
    {
        boolean isValidate = false;
        boolean isAnyFileNeedUpgrade = false;
        boolean isMainProValidation = true;
        boolean isCoProValidation = true;
        boolean isJurisdictionValidation = true;
        boolean isTollValidation = true;
        // Files that need no update keep their validation flag true. Example: when only the toll
        // database needs an update and its MD5 matches, the result is true. When none need an
        // update, isAnyFileNeedUpgrade stays false and the result is false.
        if (isNeedUpdateObcMainPro())
        {
            isMainProValidation = MD5Utils.checkSum(mOtaInfo.getObcMainProCheckSum(), getObcLocalPathByUrl(mOtaInfo.getObcMainProUrl()), mContext);
            isAnyFileNeedUpgrade = true;
        }
        if (isNeedUpdateObcCoPro())
        {
            isCoProValidation = MD5Utils.checkSum(mOtaInfo.getObcCoProCheckSum(), getObcLocalPathByUrl(mOtaInfo.getObcCoProUrl()), mContext);
            isAnyFileNeedUpgrade = true;
        }
        if (isNeedUpdateObcJDb())
        {
            isJurisdictionValidation = MD5Utils.checkSum(mOtaInfo.getObcJurisdictionDbCheckSum(), getObcLocalPathByUrl(mOtaInfo.getObcJurisdictionDbUrl()), mContext);
            isAnyFileNeedUpgrade = true;
        }
        if (isNeedUpdateObcTDb())
        {
            isTollValidation = MD5Utils.checkSum(mOtaInfo.getObcTollRoadDbProCheckSum(), getObcLocalPathByUrl(mOtaInfo.getObcTollRoadDbProUrl()), mContext);
            isAnyFileNeedUpgrade = true;
        }

        if (mIsObcRelay && isAnyFileNeedUpgrade && isMainProValidation && isCoProValidation && isJurisdictionValidation && isTollValidation)
        {
            isValidate = true;
        }
        return isValidate;
    }

    /*-----------------------------------------------------------------------------------------------------------------
    Package download
    -----------------------------------------------------------------------------------------------------------------*/

    private IDownLoadStatusListener getDownLoadStatusListenerByKey(String key)
    {
        // An unknown key returns null, and resumePackageDownloaderByKey then passes that null
        // listener to the downloader.
        switch (key)
        {
            case KEY_OTA_APP:
            {
                return mAppDownLoadStatusListener;
            }
            case KEY_OTA_OBC_MAIN:
            {
                return mObcMainDownloadStatusListener;
            }
            case KEY_OTA_OBC_CO:
            {
                return mObcCoDownloadStatusListener;
            }
            case KEY_OTA_OBC_JD:
            {
                return mObcJdDownloadStatusListener;
            }
            case KEY_OTA_OBC_TOLL:
            {
                return mObcTollDownloadStatusListener;
            }
            default:
            {
                return null;
            }
        }
    }

    public boolean checkOtaFileByKey(String key)
    {
        // Despite the variable name, this is the local file path. The MD5 expected for the key
        // comes from the OTA config.
        String url = getFileLocalPathByKey(key);
        return MD5Utils.checkSum(mOtaInfo.getFileMd5InConfigByKey(key), url, mContext);
    }

    public boolean resumePackageDownloaderByKey(String key)
    {
        String downloadURL = mOtaInfo.getFileUrlByKey(key);
        // An empty URL returns false without starting anything, which counts as a failed attempt
        // in startDownloadPackageByKey.
        if (StringUtils.isEmpty(downloadURL))
        {
            return false;
        }
        String localPath = getFileLocalPathByKey(key);
        String finalFileMd5 = mOtaInfo.getFileMd5InConfigByKey(key);
        // A local file that already matches its MD5 returns true without downloading, so the
        // listener is not called and the status field keeps its previous value.
        if (MD5Utils.checkSum(finalFileMd5, localPath, mContext))
        {
            return true;
        }

        IDownLoadStatusListener listerner = getDownLoadStatusListenerByKey(key);

        // Any earlier downloader for this key is cancelled first so that two downloaders do not
        // write to the same local path.
        DownLoader downLoader = OTAApplication.mDownLoaders.get(key);
        if (downLoader != null)
        {
            downLoader.cancel();
        }

        // The directories are created again here because they may have been removed since setup.
        createOtaDir();
        PackageDownLoader packageDownLoader = new PackageDownLoader(downloadURL, localPath, listerner, 0L, mContext);
        packageDownLoader.setFinalFileMd5(finalFileMd5);
        OTAApplication.mDownLoaders.put(key, packageDownLoader);
        Logger.get().i(LOG_TAG, "resumePackageDownloaderByKey(): will download the file from: " + downloadURL + " to local: " + localPath);
        // The new downloader is stored in the map before it starts, so the cancel methods can
        // reach it while the download runs.
        return packageDownLoader.download();
    }

    public void cancelDownload()
    {
        HashMap<String, DownLoader> otaDownLoaders = OTAApplication.mDownLoaders;

        if (otaDownLoaders != null && !otaDownLoaders.isEmpty())
        {
            // Entries are cancelled but left in the map, so a later cancel call reaches them
            // again.
            for (Map.Entry<String, DownLoader> en : otaDownLoaders.entrySet())
            {
                en.getValue().cancel();
            }
        }
    }

    public void cancelDownloadByKey(String key)
    {
        HashMap<String, DownLoader> otaDownLoaders = OTAApplication.mDownLoaders;

        if (otaDownLoaders != null && !otaDownLoaders.isEmpty())
        {
            DownLoader downLoader = otaDownLoaders.get(key);
            if (downLoader != null)
            {
                downLoader.cancel();
            }
        }
    }

    private DownLoader getDownloaderByKey(String key)
    {
        DownLoader downLoader = null;
        HashMap<String, DownLoader> otaDownLoaders = OTAApplication.mDownLoaders;
        if (otaDownLoaders != null && !otaDownLoaders.isEmpty())
        {
            downLoader = otaDownLoaders.get(key);
        }
        return downLoader;
    }

    /**
     * Listerner for obc main pro download
     */
    private final DownLoader.IDownLoadStatusListener mObcMainDownloadStatusListener = new DownLoader.IDownLoadStatusListener()
    {
        @Override
        public void onProgress(DownLoader downLoader, DownLoadStatus status, int progress)
        {
            // Every status is stored, so a cancel or error overwrites DOWNLOADING and
            // isObcDownloading stops reporting this file.
            mObcMainDownLoadStatus = status;
            // Any status other than connecting, downloading or finished is logged as an error
            // together with the downloader's last exception.
            if (status != DownLoadStatus.DOWNLOADING && status != DownLoadStatus.CONNECTING && status != DownLoadStatus.SUCCESS_END)
            {
                Logger.get().e(LOG_TAG, "Error downloading: " + downLoader.getDownloadURL(), downLoader.getLastException());
            }

            // Progress is logged verbosely only when this debug flag is on.
            if (AppDebug.isDebugOn(16L))
            {
                Logger.get().v(LOG_TAG, "Downloading: " + downLoader.getDownloadURL() + " -- " + progress + "%");
            }
        }
    };

    /**
     * Listerner for obc co pro download
     */
    private final DownLoader.IDownLoadStatusListener mObcCoDownloadStatusListener = new DownLoader.IDownLoadStatusListener()
    {
        @Override
        public void onProgress(DownLoader downLoader, DownLoadStatus status, int progress)
        {
            mObcCoDownLoadStatus = status;
            if (status != DownLoadStatus.DOWNLOADING && status != DownLoadStatus.CONNECTING && status != DownLoadStatus.SUCCESS_END)
            {
                Logger.get().e(LOG_TAG, "Error downloading: " + downLoader.getDownloadURL(), downLoader.getLastException());
            }

            if (AppDebug.isDebugOn(16L))
            {
                Logger.get().v(LOG_TAG, "Downloading: " + downLoader.getDownloadURL() + " -- " + progress + "%");
            }
        }
    };

    /**
     * Listerner for obc toll road db download
     */
    private final DownLoader.IDownLoadStatusListener mObcTollDownloadStatusListener = new DownLoader.IDownLoadStatusListener()
    {
        @Override
        public void onProgress(DownLoader downLoader, DownLoadStatus status, int progress)
        {
            mObcTollDownLoadStatus = status;
            if (status != DownLoadStatus.DOWNLOADING && status != DownLoadStatus.CONNECTING && status != DownLoadStatus.SUCCESS_END)
            {
                Logger.get().e(LOG_TAG, "Error downloading: " + downLoader.getDownloadURL(), downLoader.getLastException());
            }

            if (AppDebug.isDebugOn(16L))
            {
                Logger.get().v(LOG_TAG, "Downloading: " + downLoader.getDownloadURL() + " -- " + progress + "%");
            }
        }
    };

    /**
     * Listerner for obc jurisdiction db download
     */
    private final DownLoader.IDownLoadStatusListener mObcJdDownloadStatusListener = new DownLoader.IDownLoadStatusListener()
    {
        @Override
        public void onProgress(DownLoader downLoader, DownLoadStatus status, int progress)
        {
            mObcJdDownLoadStatus = status;
            if (status != DownLoadStatus.DOWNLOADING && status != DownLoadStatus.CONNECTING && status != DownLoadStatus.SUCCESS_END)
            {
                Logger.get().e(LOG_TAG, "Error downloading: " + downLoader.getDownloadURL(), downLoader.getLastException());
            }

            if (AppDebug.isDebugOn(16L))
            {
                Logger.get().v(LOG_TAG, "Downloading: " + downLoader.getDownloadURL() + " -- " + progress + "%");
            }
        }
    };

    public boolean isObcDownloading()
    {
        // True while any of the four device downloads is connecting or downloading. Finished or
        // failed downloads do not count.
        return mObcMainDownLoadStatus == DownLoadStatus.CONNECTING || mObcMainDownLoadStatus == DownLoadStatus.DOWNLOADING || mObcCoDownLoadStatus == DownLoadStatus.CONNECTING ||
                mObcCoDownLoadStatus == DownLoadStatus.DOWNLOADING || mObcTollDownLoadStatus == DownLoadStatus.CONNECTING || mObcTollDownLoadStatus == DownLoadStatus.DOWNLOADING ||
                mObcJdDownLoadStatus == DownLoadStatus.CONNECTING || mObcJdDownLoadStatus == DownLoadStatus.DOWNLOADING;
    }

    /**
     * Listerner for handset app download
     */
    final DownLoader.IDownLoadStatusListener mAppDownLoadStatusListener = new DownLoader.IDownLoadStatusListener()
    {
        @Override
        public void onProgress(DownLoader downLoader, DownLoadStatus status, int progress)
        {
            // The downloader passed in is replaced by the one stored under KEY_OTA_APP, and the
            // error log reports the latest app URL rather than the downloader's own URL.
            mAppDownLoadStatus = status;
            if (!isAppDownloading() && !isAppPackageDownloadSuccess())
            {
                downLoader = getDownloaderByKey(KEY_OTA_APP);
                if (downLoader != null)
                {
                    Logger.get().e(LOG_TAG, "Error downloading: " + getLatestAppDownloadUrl(), downLoader.getLastException());
                }
            }

            if (AppDebug.isDebugOn(16L))
            {
                Logger.get().v(LOG_TAG, "Downloading: " + getLatestAppDownloadUrl() + " -- " + progress + "%");
            }
        }
    };

    public boolean isAppDownloading()
    {
        // NOT_START and every failure status count as not downloading. runTask relies on this
        // together with mAppDownloadCount to decide on a new start.
        return mAppDownLoadStatus == DownLoadStatus.CONNECTING || mAppDownLoadStatus == DownLoadStatus.DOWNLOADING;
    }

    public boolean isAppPackageDownloadSuccess()
    {
        return mAppDownLoadStatus == DownLoadStatus.SUCCESS_END;
    }

    /*-----------------------------------------------------------------------------------------------------------------
    OBC upgrade
    -----------------------------------------------------------------------------------------------------------------*/
    /**
     * RT2 file transfer
     * 
     * @param obcFileType
     * @param obcFileId
     * @param obcFilePath
     * @return true if the upload succeeded
     */
    private boolean uploadFileToRt2(int obcFileType, int obcFileId, String obcFilePath)
    {
        // The path argument is a download URL. getObcLocalPathByUrl turns its last segment into
        // the local file that gets read.
        IRt2FileUploader obcUpDownUtils = mContainer.resolve(IRt2FileUploader.class);
        byte[] buffer = BitConverter.getBytes(new File(getObcLocalPathByUrl(obcFilePath)));
        if (buffer == null)
        {
            return false;
        }

        boolean ret = false;
        // Trace: three failed tries give three 2 second pauses, the last one after the final try.
        // Success on the first try skips the retry pauses and only waits the 10 seconds below.
        for (int i = 0; !ret && i < MAX_RETRY_UPLOAD_TIME; i++)
        {
            ret = obcUpDownUtils.uploadFile(obcFileType, obcFileId, buffer);
            if (!ret)
            {
                GenUtils.pause(2000);
            }
        }

        // To ensure data has been flushed to MP
        if (ret)
        {
            GenUtils.pause(10000);
        }

        return ret;
    }

    /**
     * OBC file transfer
     * 
     * @param obcFileType
     * @param obcFileId
     * @param obcFilePath
     * @return true if the upload succeeded
     */
    private boolean uploadFileToObc(int obcFileType, int obcFileId, String obcFilePath)
    {
        return uploadFileToObc(obcFileType, obcFileId, obcFilePath, 10000);
    }

    /**
     * @param obcFileType
     * @param obcFileId
     * @param obcFilePath
     * @param obcFileTransferTimeOut pause after a successful upload, in milliseconds
     * @return true if the upload succeeded
     */
    private boolean uploadFileToObc(int obcFileType, int obcFileId, String obcFilePath, long obcFileTransferTimeOut)
    {
        // A missing device is only checked after the file has been read, so the read cost is paid
        // even when no device is linked.
        IObc iObc = mObcManager.get();

        byte[] buffer = null;
        StorageAccess storageAccess = new StorageAccess(IgnitionApp.getContext());
        File obcFile = new File(obcFilePath);
        // On Android Q and later the file is opened through StorageAccess using the parent
        // directory and the file name. Any failure there leaves the buffer null, and the method
        // returns false without trying to upload.
        if (PermissionUtils.isAndroidQOrGreater())
        {
            FileInputStream inputStream = null;
            ParcelFileDescriptor fileDescriptor = null;
            try
            {
                fileDescriptor = storageAccess.getReadFileDescriptor(obcFile.getParent(), obcFile.getName(), false);
                inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
                buffer = BitConverter.getBytes(inputStream);
            }
            catch (Exception e)
            {
                // A read failure leaves the buffer empty
            }
            finally
            {
                try
                {
                    if (inputStream != null)
                    {
                        inputStream.close();
                    }
                    if (fileDescriptor != null)
                    {
                        fileDescriptor.close();
                    }
                }
                catch (IOException e)
                {
                    // Ignore close failures
                }
            }
        }
        else
        {
           buffer = BitConverter.getBytes(obcFile);
        }

        // A missing file or a missing device fails at once without using any retries.
        if (buffer == null || iObc == null)
        {
            return false;
        }

        boolean ret = false;
        for (int i = 0; !ret && i < MAX_RETRY_UPLOAD_TIME; i++)
        {
            ret = iObc.uploadFile(obcFileType, obcFileId, buffer);
            if (!ret)
            {
                GenUtils.pause(2000);
            }
        }

        // Adding TimeOut to ensure file has been flushed.
        if (ret)
        {
            // The pause scales with file size at the call sites: 10 seconds by default, 6 seconds
            // for the config file and 2 seconds for the user list.
            GenUtils.pause(obcFileTransferTimeOut);
        }

        return ret;
    }

    /**
     * Transfer new main processor file from the external storage to internal storage of Obc
     * 
     * @param message
     * @return true if the transfer succeeded
     */
    private boolean transferMpToRt2(IOnUpdateMessage message, int currentFileIndex)
    {
        Logger.get().i(LOG_TAG, "transferMpToRt2(): begin Main Processor upgrade");
        if (message != null)
        {
            // The progress message names the part and the version being sent, taken from the OTA
            // info.
            String messageText = mContext.getString(R.string.ota_app_upload_file_and_version, mContext.getString(R.string.ota_app_obc_main_processor), mOtaInfo.getObcMainProVer());
            message.updateMessage(messageText);
        }

        // The first argument is passed through as the file type. The index comes from the caller's
        // upgrade sequence.
        return uploadFileToRt2(0, currentFileIndex, mOtaInfo.getObcMainProUrl());
    }

    /**
     * Transfer new co-processor file from the external storage to internal storage of Obc
     * 
     * @param message
     * @return true if the transfer succeeded
     */
    private boolean transferCpToRt2(IOnUpdateMessage message, int currentFileIndex)
    {
        Logger.get().i(LOG_TAG, "transferCpToRt2(): begin Co-processor upgrade");
        if (message != null)
        {
            String messageText = mContext.getString(R.string.ota_app_upload_file_and_version, mContext.getString(R.string.ota_app_obc_co_processor), mOtaInfo.getObcCoProVer());
            message.updateMessage(messageText);
        }

        return uploadFileToRt2(1, currentFileIndex, mOtaInfo.getObcCoProUrl());
    }

    private boolean transferMpToObc(IOnUpdateMessage message, int currentFileIndex)
    {
        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();
        Logger.get().i(LOG_TAG, "transferMpToObc(): begin Main Processor upgrade");
        if (message != null)
        {
            String messageText = mContext.getString(R.string.ota_app_upload_file_and_version, mContext.getString(R.string.ota_app_obc_main_processor), mOtaInfo.getObcMainProVer());
            message.updateMessage(messageText);
        }

        // The local path is derived from the last segment of the URL, matching where the
        // downloader saved the file.
        String obcLocalPathByUrl = getObcLocalPathByUrl(mOtaInfo.getObcMainProUrl());
        boolean uploadResult = uploadFileToObc(0, currentFileIndex, obcLocalPathByUrl);
        String resultMessage = String.format(Locale.US, "transferMpToObc(): %1$s: total processing time: %2$.6f seconds",
                                             (uploadResult ? "Success" : "FAILED"),
                                             performanceTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, resultMessage);
        return uploadResult;
    }

    private boolean transferCpToObc(IOnUpdateMessage message, int currentFileIndex)
    {
      PerformanceTimer performanceTimer = new PerformanceTimer();
      performanceTimer.start();
      Logger.get().i(LOG_TAG, "transferCpToObc(): begin Coprocessor upgrade");
        if (message != null)
        {
            String messageText = mContext.getString(R.string.ota_app_upload_file_and_version, mContext.getString(R.string.ota_app_obc_co_processor), mOtaInfo.getObcCoProVer());
            message.updateMessage(messageText);
        }

        String obcLocalPathByUrl = getObcLocalPathByUrl(mOtaInfo.getObcCoProUrl());
        boolean uploadResult = uploadFileToObc(1, currentFileIndex, obcLocalPathByUrl);
        String resultMessage = String.format(Locale.US, "transferCpToObc(): %1$s: total processing time: %2$.6f seconds",
                                             (uploadResult ? "Success" : "FAILED"),
                                             performanceTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, resultMessage);
        return uploadResult;
    }

    private boolean transferJcToObc(IOnUpdateMessage message, int currentFileIndex)
    {
      PerformanceTimer performanceTimer = new PerformanceTimer();
      performanceTimer.start();
      Logger.get().i(LOG_TAG, "transferJcToObc(): begin JC DB upgrade");
        if (message != null)
        {
            String messageText = mContext.getString(R.string.ota_app_upload_file_and_version, mContext.getString(R.string.ota_app_obc_j_db), mOtaInfo.getObcJurisdictionDbVer());
            message.updateMessage(messageText);
        }

        String obcLocalPathByUrl = getObcLocalPathByUrl(mOtaInfo.getObcJurisdictionDbUrl());
        boolean uploadResult = uploadFileToObc(2, currentFileIndex, obcLocalPathByUrl);
        String resultMessage = String.format(Locale.US, "transferJcToObc(): %1$s: total processing time: %2$.6f seconds",
                                             (uploadResult ? "Success" : "FAILED"),
                                             performanceTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, resultMessage);
        return uploadResult;
    }

    private boolean transferTrcToObc(IOnUpdateMessage message, int currentFileIndex)
    {
      PerformanceTimer performanceTimer = new PerformanceTimer();
      performanceTimer.start();
      Logger.get().i(LOG_TAG, "transferTrcToObc(): begin TRC DB upgrade");
        if (message != null)
        {
            String messageText = mContext.getString(R.string.ota_app_upload_file_and_version, mContext.getString(R.string.ota_app_obc_t_db), mOtaInfo.getObcTollRoadDbProVer());
            message.updateMessage(messageText);
        }

        String obcLocalPathByUrl = getObcLocalPathByUrl(mOtaInfo.getObcTollRoadDbProUrl());
        boolean uploadResult = uploadFileToObc(3, currentFileIndex, obcLocalPathByUrl);
        String resultMessage = String.format(Locale.US, "transferTrcToObc(): %1$s: total processing time: %2$.6f seconds",
                                             (uploadResult ? "Success" : "FAILED"),
                                             performanceTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, resultMessage);
        return uploadResult;
    }

    private boolean transferConfigToObc(IOnUpdateMessage message, int currentFileIndex)
    {
        File sourceConfigFile = new File(mSourceConfigFilePath);
        // A missing config file counts as success, so upgradeObc goes on to the main processor
        // upload.
        if (!sourceConfigFile.exists()) // -- check if the config file exists, if no, will not do the upgrade
            return true;

        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();
        Logger.get().i(LOG_TAG, "transferConfigToObc(): begin config file transfer");
        if (message != null)
        {
            String messageText = mContext.getString(R.string.ota_app_upload_file, mContext.getString(R.string.ota_app_obc_config_constants));
            message.updateMessage(messageText);
        }

        // The path is passed through getObcLocalPathByUrl, which keeps its last segment and
        // re-prefixes getObcPath. The result is the same path, because the config file already
        // lives in that folder.
        String obcLocalPathByUrl = getObcLocalPathByUrl(mSourceConfigFilePath);
        boolean uploadResult = uploadFileToObc(4, currentFileIndex, obcLocalPathByUrl, 6000); // -- much smaller file size, can have shorter timeout
        String resultMessage = String.format(Locale.US, "transferConfigToObc(): %1$s: total processing time: %2$.6f seconds", (uploadResult ? "Success" : "FAILED"),
                                             performanceTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, resultMessage);
        return uploadResult;
    }

    /*************************************************************************/
    /*                             User list file                            */
    /*************************************************************************/
    /**
     * Write the user list to the Obc
     * @return true if the file was successfully transferred
     */
    public boolean writeUserListToObc()
    {
        File sourceFilePath = PermissionUtils.getFolder(mDriverListFilePath);
        File sourceConfigFile = new File(sourceFilePath.getPath());
        // When the user list file is missing, it is generated before the upload. The else branch
        // runs both when the directory already existed and when mkdirs succeeded.
        if (!sourceConfigFile.exists()) // -- if the file does not exist, create the directory and save the user list first
        {
            Logger.get().z(LOG_TAG, "writeUserListToObc(): file path does not exist, creating path");
            File driverListDir = new File(PermissionUtils.getFolder(getLatestDriverListPath()).getPath());
            if (!driverListDir.exists() && !driverListDir.mkdirs())
            {
                Logger.get().z(LOG_TAG, "writeUserListToObc(): unable to create directory");
                return false;
            }
            else
            {
                boolean result = VehicleUserList.getInstance(mContext).writeFileToMobile();
                if (!result)
                {
                    Logger.get().v(LOG_TAG, "writeUserListToObc(): unable to save user list");
                    return false;
                }
            }
        }
        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();
        Logger.get().i(LOG_TAG, "writeUserListToObc(): begin file transfer");

        // The upload uses the file type 5, index 0 and a 2 second pause after success.
        boolean uploadResult = uploadFileToObc(5, 0, mDriverListFilePath, 2000);
        String resultMessage = String.format(Locale.US, "writeUserListToObc(): %1$s: total processing time: %2$.6f seconds", (uploadResult ? "Success" : "FAILED"),
                                             performanceTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, resultMessage);
        return uploadResult;
    }

    /**
     * Copies the user list file from the Obc to mobile as a json file
     * @return true if the file was successfully written to the mobile
     */
    public boolean readUserListFromObc() {
        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();
        boolean result = false;
        // The directory is made first so that the write below has somewhere to go.
        File driverListDir = new File(PermissionUtils.getFolder(getLatestDriverListPath()).getPath());
        if (!driverListDir.exists()){
            if (!driverListDir.mkdirs())
            {
                Logger.get().i(LOG_TAG, "readUserListFromObc(): unable to create directory: " + getLatestDriverListPath());
                return false;
            }
        }
        Logger.get().i(LOG_TAG, "readUserListFromObc(): begin user list file transfer");
        // The same path names the file on the device and on the handset, and the read is retried
        // as in readFileFromObc.
        byte[] buffer = readFileFromObc(mDriverListFilePath);
        String resultMessage = String.format(Locale.US, "readUserListFromObc(): %1$s: total processing time: %2$.6f seconds", (buffer != null ? "Success" : "FAILED"),
                performanceTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, resultMessage);

        if (buffer != null) {
            // The bytes are decoded with the platform default charset.
            String fileContent = new String(buffer);
            try {
                if (PermissionUtils.isAndroidQOrGreater()) {
                    StorageAccess storageAccess = new StorageAccess(mContext);
                    // Without storage permission on Android Q and later, nothing is written and
                    // the method returns false even though the read succeeded.
                    if (storageAccess.hasStorageAccessPermission()) {
                        ParcelFileDescriptor writeFileDescriptor = storageAccess.getWriteFileDescriptor(getLatestDriverListDocumentPath(), "UserList.json", false);
                        new FileOutputStream(writeFileDescriptor.getFileDescriptor()).write(fileContent.getBytes());

                        Logger.get().v(LOG_TAG, "readUserListFromObc(): File Successfully Written to Mobile");
                        result = true;
                    }
                } else {
                    BufferedWriter output = new BufferedWriter(new FileWriter(getLatestDriverListPath() + "UserList.json"));
                    try {
                        output.write(fileContent);
                        Logger.get().v(LOG_TAG, "readUserListFromObc(): File Successfully Written to Mobile");
                        result = true;
                    } finally {
                        output.close();
                    }
                }
            } catch (Exception e) {
                Logger.get().i(LOG_TAG, "readUserListFromObc(): User List file download failed");
            }
        } else {
            // A failed read is treated as the device having no user list, so any local copy is
            // deleted to match.
            Logger.get().v(LOG_TAG, "readUserListFromObc(): File doesn't exist: User List file cleared on mobile");
            File srcFile = new File(PermissionUtils.getFolder(getLatestDriverListPath() + "UserList.json").getPath());
            if (srcFile.exists())
            {
                srcFile.delete();
            }
        }
        return result;
    }

    private byte[] readFileFromObc(String obcFilePath)
    {
        IObc iObc = mObcManager.get();

        byte[] buffer = null;
        if (iObc != null)
        {
            // The read stops at the first non-null buffer. After three nulls, or with no device,
            // it returns null.
            for (int i = 0; buffer == null && i < MAX_RETRY_UPLOAD_TIME; i++)
            {
                buffer = iObc.downloadFile(obcFilePath);
                if (buffer == null)
                {
                    GenUtils.pause(2000);
                }
            }
        }
        return buffer;
    }

    /**
     * Return InfoObcEntry if OBC has been successfully rebooted.  Otherwise, null is returned.
     * 
     * @return the OBC info, or null on timeout
     */
    private InfoObcEntry readObcInfo()
    {
        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();
        InfoObcEntry infoObcEntry = null;
        int upgradeRebootCheckCount = 0;
        try
        {
            // The loop makes 60 polls, each starting with a 15 second pause, so the first check
            // happens only after 15 seconds.
            for (long index = 0; index < PING_OBC_TIMEOUT; index += 15 * 1000)
            {
                GenUtils.pause(15 * 1000);
                // Bluetooth is turned off for 3 seconds and back on with a 10 second settle at
                // counts 10, 20, 30, 40 and 50. That adds up to 65 seconds to a full timeout.
                if (upgradeRebootCheckCount > 0 && upgradeRebootCheckCount % 10 == 0)
                {
                    mBluetoothConfig.switchBluetooth(false);
                    GenUtils.pause(3 * 1000);
                    mBluetoothConfig.switchBluetooth(true);
                    GenUtils.pause(10 * 1000);
                }

                Logger.get().i(LOG_TAG, "readObcInfo(): upgrade reboot check, count=" + String.valueOf(upgradeRebootCheckCount));
                // The manager is resolved again on each poll instead of using the cached field.
                IObcManager obcManager = Container.getInstance().resolve(IObcManager.class);
                IObc iObc = obcManager.get();
                if (iObc != null)
                {
                    infoObcEntry = iObc.getInfo();
                    // An entry that fails isInfoValid is discarded, so the method returns either a
                    // valid entry or null.
                    if (infoObcEntry == null || !infoObcEntry.isInfoValid())
                    {
                        infoObcEntry = null;
                    }
                    else
                    {
                        Logger.get().i(LOG_TAG, "readObcInfo(): upgrade reboot successful");
                        break;
                    }
                }
                // The counter rises on every poll that does not break, including polls with no
                // device linked.
                upgradeRebootCheckCount++;
            }
        }
        finally
        {
            String resultMessage = String.format(Locale.US, "readObcInfo(): Total processing time: %1$.6f seconds", performanceTimer.getElapsedTimeAtThisPointFromStart());
            Logger.get().v(LOG_TAG, resultMessage);
        }
        return infoObcEntry;
    }

    private boolean isObcInfoSameAsHostConfig(InfoObcEntry info)
    {
        // All four versions must match those in the OTA info, and a null entry is never a match.
        return (info != null &&
                info.getMainProVer().equals(mOtaInfo.getObcMainProVer()) &&
                info.getCoProVer().equals(mOtaInfo.getObcCoProVer()) &&
                info.getJurProVer().equals(mOtaInfo.getObcJurisdictionDbVer()) &&
                info.getTollProVer().equals(mOtaInfo.getObcTollRoadDbProVer()));
    }

    /**
     * Upgrade OBC from primary source files previously downloaded from OTA host
     * via handset
     * 
     * @param message
     * @return boolean indicating success
     */
    public boolean upgradeObc(IOnUpdateMessage message)
    {
        PerformanceTimer performanceTimer = new PerformanceTimer();
        performanceTimer.start();

        // The needs are captured once, so the order and indices below stay consistent even if the
        // version fields change mid-upgrade.
        final boolean needUpgradeJDb = isNeedUpdateObcJDb();
        final boolean needUpgradeTDb = isNeedUpdateObcTDb();
        final boolean needUpgradeMainPro = isNeedUpdateObcMainPro();
        final boolean needUpgradeCoPro = isNeedUpdateObcCoPro();

        if (!needUpgradeJDb && !needUpgradeTDb && !needUpgradeMainPro && !needUpgradeCoPro)
        {
            return true;
        }

        // Update Obc file in the following order:
        // 1. JD DB File
        // 2. T DB File
        // 3. Update Config
        // 4. Upgrade MP
        // 5. Upgrade CP
        int currentFileNumber = 0;
        if (needUpgradeJDb)
        {
            // A file that is the last one in the sequence gets index 4, and otherwise the running
            // index is used. Example: the JD database alone is sent with 4, while JD plus the main
            // processor sends JD with 0, the config with 0 and the main processor with 20.
            currentFileNumber = (needUpgradeTDb || needUpgradeMainPro || needUpgradeCoPro) ? 0 : 4;
            if (!transferJcToObc(message, currentFileNumber))
            {
                return false;
            }
        }

        if (needUpgradeTDb)
        {
            currentFileNumber = (needUpgradeMainPro || needUpgradeCoPro) ? currentFileNumber : 4;
            if (!transferTrcToObc(message, currentFileNumber))
            {
                return false;
            }
        }

        // The config file is sent only as part of a main processor upgrade and always just before
        // it.
        if (needUpgradeMainPro)
        {
            int transferConfigFileToIndex = 0;
            if (!transferConfigToObc(message, transferConfigFileToIndex))
            {
                return false;
            }

            currentFileNumber = (needUpgradeCoPro) ? 16 : 20;
            if (!transferMpToObc(message, currentFileNumber))
            {
                return false;
            }
        }

        // The co-processor always goes last with index 8. A failure at any step returns false at
        // once, and files already sent stay on the device.
        if (needUpgradeCoPro && !transferCpToObc(message, 8))
        {
            return false;
        }

        // The completion message is shown only when every needed transfer succeeded.
        if (message != null)
        {
            message.updateMessage(mContext.getString(R.string.ota_app_obc_all_done));
        }

        String resultMessage = String.format(Locale.US, "upgradeObc(): Total processing time: %1$.6f seconds", performanceTimer.getElapsedTimeAtThisPointFromStart());
        Logger.get().v(LOG_TAG, resultMessage);
        return true;
    }

    /**
     * Upgrade RT2 from primary source files previously transferred from OTA host
     * via handset
     * Must upgrade MP before upgrading CP
     * 
     * @param message
     * @return boolean indicating success
     */
    public boolean upgradeRt2(IOnUpdateMessage message)
    {
        // Cleared first so that a successful run reports 0 and a failure reports the code of the
        // step that failed.
        mRt2UpgradeErrorCode = 0;
        // Update Obc in the following order:
        // 1. Upgrade MP
        // 2. Upgrade CP
        // wait for Obc Upgrade Reboot (Ping)
        // 3. JD DB File
        // 4. T DB File
        // wait for Obc Upgrade Reboot (Ping)
        if (!transferMpToRt2(message, 0))
        {
            mRt2UpgradeErrorCode = 1004;
            return false;
        }

        if (!transferCpToRt2(message, 8))
        {
            mRt2UpgradeErrorCode = 1005;
            return false;
        }

        if (message != null)
        {
            message.updateMessage(mContext.getString(R.string.ota_app_obc_ping_delay));
        }

        // Waits for the device to come back after the processor uploads. This can take over 15
        // minutes before it fails.
        InfoObcEntry info = readObcInfo();
        if (info == null)
        {
            mRt2UpgradeErrorCode = 1006;
            return false;
        }

        // Then transfer the JD DB and T DB files, wait for the reboot and validate the versions
        GenUtils.pause(10 * 1000);
        if (!transferJcToObc(message, 0))
        {
            mRt2UpgradeErrorCode = 1007;
            return false;
        }

        if (!transferTrcToObc(message, 5))
        {
            mRt2UpgradeErrorCode = 1008;
            return false;
        }

        if (message != null)
        {
            message.updateMessage(mContext.getString(R.string.ota_app_obc_ping_delay));
        }

        // The second wait checks both that the device is back and that all four versions now match
        // the OTA info.
        info = readObcInfo();
        if (info == null)
        {
            mRt2UpgradeErrorCode = 1009;
            return false;
        }
        else if (!isObcInfoSameAsHostConfig(info))
        {
            mRt2UpgradeErrorCode = 1010;
            return false;
        }

        return true;
    }

    private void deleteObcFiles()
    {
        // On Android Q and later, every file listed in the relay folder is deleted, not just the
        // four downloads and the config file. Nothing is deleted if the Documents relay folder
        // does not exist.
        if (PermissionUtils.isAndroidQOrGreater())
        {
            File destFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), LATEST_OBC_STORAGE_PATH);
            if (destFile.exists()) {
                StorageAccess storageAccess = new StorageAccess(mContext);
                List<String> fileList = storageAccess.getListOfFilesInDirectory(LATEST_OBC_STORAGE_PATH);
                for (int i = 0; i < fileList.size(); i++){
                    storageAccess.deleteFile(fileList.get(i), LATEST_OBC_STORAGE_PATH);
                }
            }
        }
        else {
            // Up to Q, only the four files named by the current OTA URLs and the config file are
            // removed.
            new File(getObcLocalPathByUrl(mOtaInfo.getObcMainProUrl())).delete();
            new File(getObcLocalPathByUrl(mOtaInfo.getObcCoProUrl())).delete();
            new File(getObcLocalPathByUrl(mOtaInfo.getObcTollRoadDbProUrl())).delete();
            new File(getObcLocalPathByUrl(mOtaInfo.getObcJurisdictionDbUrl())).delete();
            new File(mSourceConfigFilePath).delete();
        }
    }

    /**
     * Only cleanup of local files is required at time of completion of one or more
     * of the OBC upgrade variants.
     * @param message     
     */
    public void completeUpgradeRt2(IOnUpdateMessage message)
    {
        // Clears the in-upgrade flag only after deleting the files.
        deleteObcFiles();
        IgnitionGlobals.setInObcUpgrade(false);
    }

    public void completeUpgradeObc(IOnUpdateMessage message)
    {
        deleteObcFiles();
        IgnitionGlobals.setInObcUpgrade(false);
    }

    private void startDownloadPackageByKey(final String key)
    {
        // Each call runs on its own thread and reserves the network on its own, separately from
        // runTask.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                DataNetworkManager networkManager = DataNetworkManager.getInstance();
                boolean isDataNetworkReserved = false;
                synchronized (networkManager)
                {
                    if (networkManager.canUseNetwork())
                    {
                        isDataNetworkReserved = true;
                        networkManager.setInUse(true);
                    }
                }

                boolean isSuccess = false;
                try
                {
                    int dCount = 0;
                    // Without a reservation, no attempt is made and isSuccess stays false. For the
                    // app key that takes the failure path in processOtaDownloadResult.
                    while (isDataNetworkReserved && !isSuccess && dCount < MAX_DOWNLOAD_COUNT)
                    {
                        isSuccess = resumePackageDownloaderByKey(key);
                        // A download that reports success is checked again by MD5, and a mismatch
                        // uses up the attempt. Example: two mismatches end the loop with isSuccess
                        // false.
                        if (isSuccess && !checkOtaFileByKey(key))
                        {
                            Logger.get().e(LOG_TAG, "startDownloadPackageByKey(): file " + key + "is incomplete");
                            isSuccess = false;
                        }
                        dCount++;
                    }
                }
                finally
                {
                    if (isDataNetworkReserved)
                    {
                        networkManager.setInUse(false);
                    }
                }

                // Only the app download produces a notification and a result status here. Device
                // files are tracked by their listeners alone.
                if (key.equals(OTAApplication.KEY_OTA_APP))
                {
                    processOtaDownloadResult(isSuccess);
                }
            }
        });

        thread.start();
    }

    private void processOtaDownloadResult(boolean isSuccess)
    {
        if (isSuccess)
        {
            Logger.get().i(LOG_TAG, "processDownloadResult(): successfully downloaded " + OTAApplication.KEY_OTA_APP);

            Notification notification = NotificationFactory.create(Event.SYS_APP_UPDATE, null);
            ApplicationManager.getInstance().sendNotification(notification);

            // Check MD5 and set status SUCCESS_END if possible.
            if (FileUtils.isFileExists(getLatestAppStoragePath()) && MD5Utils.checkSum(mLatestAppPackageCheckSum, getLatestAppLocalPath(), mContext))
            {
                mAppDownLoadStatus = DownLoadStatus.SUCCESS_END;
            }
            else
            {
                File localFile = new File(getLatestAppLocalPath());
                localFile.delete();
            }
        }
        else
        {
            Logger.get().e(LOG_TAG, "processDownloadResult(): failed download " + OTAApplication.KEY_OTA_APP);

            Notification notification = NotificationFactory.create(Event.SYS_APP_UPDATE_FAILED, null);
            ApplicationManager.getInstance().sendNotification(notification);

            // Resetting the count lets the next runTask with the network available start another
            // app download.
            createMobileUpdateFailedExceptionEvent();
            mAppDownloadCount = 0;
        }
    }

    /*************************************************************************/
    /*                    File IO - Utility Methods                          */
    /*************************************************************************/
    private String getFileLocalPathByKey(String key)
    {
        // For the app key the URL is ignored, and the path comes from the latest version name
        // instead.
        String url = mOtaInfo.getFileUrlByKey(key);
        if (key.equals(KEY_OTA_APP))
        {
            return getLatestAppLocalPath();
        }
        else
        {
            return getObcLocalPathByUrl(url);
        }
    }

    private String getObcLocalPathByUrl(String obcUrl)
    {
        String path = "";
        try
        {
            // Keeps the text after the last slash. Example: a URL ending in fw/main.bin gives
            // getObcPath plus main.bin, and a string without a slash is used whole. A null URL
            // throws, and the exception is caught below.
            path = getObcPath() + obcUrl.substring(obcUrl.lastIndexOf("/") + 1);
        }
        catch (Exception ex)
        {
            // Parsing failures fall back to a fixed file name, so callers still get a path that
            // will simply fail the MD5 check.
            path = getObcPath() + "url.error";
            Logger.get().i(LOG_TAG, "getObcLocalPathByUrl(): error parsing URL： " + obcUrl);
        }

        return path;
    }

    /**
     * Checks the value of the version to see if it needs to be updated or not
     * 
     * @return true if the main processor needs an update
     */
    public boolean isNeedUpdateObcMainPro()
    {
        // The offered version must differ from the current one and the offered version and URL
        // must be non-empty. A null current version counts as different. The getters must not
        // return null because equals is called on them.
        return !mOtaInfo.getObcMainProVer().equals(mCurrentMainProVer) && !StringUtils.isEmpty(mOtaInfo.getObcMainProVer()) && !StringUtils.isEmpty(mOtaInfo.getObcMainProUrl());
    }

    public boolean isNeedUpdateObcCoPro()
    {
        // Checks the value of the version to see if it needs to be updated or not
        return !mOtaInfo.getObcCoProVer().equals(mCurrentCoProVer) && !StringUtils.isEmpty(mOtaInfo.getObcCoProVer()) && !StringUtils.isEmpty(mOtaInfo.getObcCoProUrl());
    }

    public boolean isNeedUpdateObcJDb()
    {
        // Unlike the processor checks, this calls equals on the current version, so it must
        // already be set. The unknown-version marker turns the update off.
        return !mCurrentJurisdictionDbVer.equals(KEY_UNKNOWN_VERSION) && !mOtaInfo.getObcJurisdictionDbVer().equals(mCurrentJurisdictionDbVer) &&
                !StringUtils.isEmpty(mOtaInfo.getObcJurisdictionDbVer()) && !StringUtils.isEmpty(mOtaInfo.getObcJurisdictionDbUrl());
    }

    public boolean isNeedUpdateObcTDb()
    {
        // The same rules as the jurisdiction check apply, using the toll road database fields.
        return !mCurrentTollDbVer.equals(KEY_UNKNOWN_VERSION) && !mOtaInfo.getObcTollRoadDbProVer().equals(mCurrentTollDbVer) &&
                !StringUtils.isEmpty(mOtaInfo.getObcTollRoadDbProVer()) && !StringUtils.isEmpty(mOtaInfo.getObcTollRoadDbProUrl());
    }
    
    public String getLastAppVersionName()
    {
        return mLatestAppVersionName;
    }

    public DownLoadStatus getObcMainDownLoadStatus()
    {
        return mObcMainDownLoadStatus;
    }

    public OTAInfo getInfo()
    {
        return mOtaInfo;
    }

    /**
     * Create an OTA updated exception event in the driver log with the OBC file versions.
     */
    public void createUpdateExceptionEvent()
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        // The data is the four offered device versions joined by commas, or empty when no OTA info
        // is loaded.
        String data = (mOtaInfo != null)
                ? mOtaInfo.getObcMainProVer() + "," + mOtaInfo.getObcCoProVer() + "," + mOtaInfo.getObcJurisdictionDbVer() + "," + mOtaInfo.getObcTollRoadDbProVer()
                : "";

        // The entry is logged with the exception type 4.
        mDriverLogUtils.createExceptionDriverLogEntry(driverLog, 4, data);
    }

    /**
     * Create a software update failed exception event in the driver log with the latest app version.
     */
    public void createMobileUpdateFailedExceptionEvent()
    {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // The entry is logged with the exception type 6 and the latest app version name, which may
        // be null if no OTA info has been applied.
        mDriverLogUtils.createExceptionDriverLogEntry(driverLog, 6, mLatestAppVersionName);
    }

    public void createOtaDir()
    {
        // These are the same three directories as in onSetup, created again before each download
        // and before the config file is written.
        FileUtils.createSDDir(LATEST_APP_STORAGE_PATH);
        FileUtils.createSDDir(LATEST_OBC_STORAGE_PATH);
        FileUtils.createSDDir(LATEST_DRIVER_LIST_PATH);
    }

    /**
     * @return the error code of the last RT2 upgrade, 0 if none
     */
    public int getRt2UpgradeErrorCode()
    {
        // Set only by upgradeRt2, so it keeps the result of the last RT2 run until the next one
        // starts.
        return mRt2UpgradeErrorCode;
    }

    /**
     * Writes the ';' separated config entries, one per line, to the OBC config file.
     * @param content
     */
    public void createObcConfigFile(String content)
    {
        // Empty content returns without touching the file, so an existing config file stays in
        // place and transferConfigToObc will still send it.
        if (StringUtils.isEmpty(content))
        {
            return;
        }

        try
        {
            createOtaDir();
            PrintStream output = null;
            if (PermissionUtils.isAndroidQOrGreater()) {
                StorageAccess storageAccess = new StorageAccess(mContext);
                // Without storage permission on Android Q and later, nothing is written and no
                // error is logged.
                if (storageAccess.hasStorageAccessPermission()) {
                    ParcelFileDescriptor writeFileDescriptor = storageAccess.getWriteFileDescriptor(getObcDocumentPath(), "XRSConstants", false);
                    output = new PrintStream(new FileOutputStream(writeFileDescriptor.getFileDescriptor()));
                    // Each ';' separated entry becomes its own line. Example: a=1;b=2 writes the
                    // lines a=1 and b=2, replacing the old file contents.
                    String[] pairs = StringUtils.split(content, ';');
                    for (String pair : pairs) {
                        output.println(pair);
                    }
                    output.flush();
                    output.close();
                }
            } else {
                output = new PrintStream(new FileOutputStream(mSourceConfigFilePath));
                String[] pairs = StringUtils.split(content, ';');
                for (String pair : pairs) {
                    output.println(pair);
                }
                output.flush();
                output.close();
            }
        }
        catch (FileNotFoundException e)
        {
            // Both failures are only logged, and the caller gets no indication that the file was
            // not written.
            Logger.get().w(LOG_TAG, "createObcConfigFile(): Exception", e);
        }
        catch (Exception e)
        {
            Logger.get().w(LOG_TAG, "createObcConfigFile(): Exception", e);
        }
    }

}
