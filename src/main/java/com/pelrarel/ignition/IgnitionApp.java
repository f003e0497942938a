/*
 * Keeps a process-wide reference to the running Application subclass so that static helpers can
 * reach a Context, and holds app-wide state: the saved locale, the foreground flag, the
 * initialization condition and requirement, the install-packages flag and the last user-activity
 * timestamp. On creation it registers itself for process lifecycle events, forces dark mode,
 * applies the saved language and records whether the device looks like an emulator. Each return to
 * the foreground applies the saved language again. The stored app version, the update flag and the
 * locale live in SharedPreferences files. Subclasses supply isInitialized and the wait for
 * initialization, while the base initializeApplication only ends the process when required
 * permissions are missing.
 */
package com.pelrarel.ignition;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import com.dorderix.container.Logger;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.TimeUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This class represents Application object for the whole XRS. It can holds some application
 * specific objects like broadcast receiver so this class may be updated in project specific.
 * One instance of class extending this will be created at device start and will be destroyed at
 * device shutdown. This wil not be recreated as activities when orientation change.
 * Programmers should change "android:name" property from "<application>" element of
 * AndroidManifest.xml to the class name extending this if you need it.
 */
public abstract class IgnitionApp extends Application implements LifecycleObserver {
    /**
     * Set by the constructor, so every static helper below returns null or fails until the
     * framework has constructed the Application subclass.
     */
    private static IgnitionApp mInstance;

    private static final String LOG_TAG = "IgnitionApp";

    private static final String KYOCERA_MANUFACTURER = "kyocera";
    /**
     * Starts false and is changed only by the lifecycle callbacks, so it reads false until the
     * first ON_START arrives.
     */
    private boolean mIsAppInForeground = false;
    private static boolean mWasLaunchedCorrectly;

    public static final int pendingIntentId = 123456;
    /**
     * Null until initializeAppLanguage or setLocal runs; getLocale hides the null by returning
     * DEFAULT_LANG.
     */
    private static String mLocale;

    private InitializationCondition mInitializationCondition;
    private InitializationRequirement mInitializationRequirement;
    private boolean mApplicationViewStateInvalid = false;

    private static DTDateTime mUserActiveTimeStamp;
    private static boolean mRequestInstallPackages;

    /**
     * Selected language
     */
    public static final String PREFS_NAME = "LanguagePref";
    /**
     * Each of these three constants names both a SharedPreferences file and the single key stored
     * inside that file.
     */
    public static final String SYSTEM_NEW_APP_VERSON = "SYSTEM_NEW_APP_VERSON";
    public static final String SYSTEM_APP_VERSION = "SYSTEM_APP_VERSION";
    public static final String SYSTEM_DO_APP_UPDATE = "SYSTEM_DO_APP_UPDATE";
    public static final String CURRENT_LOCALE = "CURRENT_LOCALE";
    /**
     * default language
     */
    public static final String DEFAULT_LANG = "en";

    public static final String XRS_PREFIX = "XRSAndroid_";

    public IgnitionApp() {
        super();
        // The instance is captured at construction, before onCreate, which is what lets getContext
        // and getInstance work as soon as the app exists.
        mInstance = this;
    }

    /**
     * Getting the instance that will keep in whole project
     */
    public static IgnitionApp getInstance() {
        return mInstance;
    }

    /**
     * Return global Application Context which could be considered as singleton
     *
     * @return the global Application Context
     */
    public static Context getContext() {
        return mInstance;
    }

    /**
     * Get the application name.
     *
     * @return the application name.
     */
    @NonNull
    public static String getAppName() {
        // Goes through getContext, so it depends on mInstance already being set.
        return getStringByResId(com.pelrarel.xrsmainlibs.R.string.xrs_app_name);
    }

    /**
     * Get the version name that is declared from the manifest.
     *
     * @return the version name.
     */
    @NonNull
    public static String getAppVersion() {
        String version;
        try {
            // A failed lookup is logged and turned into an empty string, so callers never get null
            // or an exception.
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.get().e(LOG_TAG, "getAppVersion(): NameNotFoundException: name not found", e);
            version = "";
        }
        return version;
    }

    public static boolean requestInstallPackages() {
        return mRequestInstallPackages;
    }

    public static void setInstallPackagesPermission(boolean requestInstallPackages) {
        mRequestInstallPackages = requestInstallPackages;
    }

    public static int getAppVersionCode() {
        int version;
        try {
            version = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), PackageManager.GET_META_DATA).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.get().e(LOG_TAG, "getAppVersionCode()(): NameNotFoundException: version code not found", e);
            // Zero is the fallback, and getLastAppVersionCode also returns it as the default when
            // nothing is stored.
            version = 0;
        }
        return version;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(LOG_TAG, "onCreate()");

        // Watch for Application lifecycle events with LifecycleObserver, making it so I know if the app is in the foreground or background
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);

        // Set global default night mode
        AppCompatDelegate.setDefaultNightMode(getDefaultNightMode());
        // change the language if the app launch
        initializeAppLanguage();
        // Runs after the language setup and only stores its result through GenUtils.setIsEmulator.
        detectDeviceType();
    }

    private static int getDefaultNightMode() {
        // Fixed to dark mode whatever the system setting is.
        return AppCompatDelegate.MODE_NIGHT_YES;
    }

    /**
     * Reads CURRENT_LOCALE (default "en") and changes resources only when its language differs
     * from the current configuration's; for example, a saved "fr" on an "en" configuration sets
     * the default Locale to "fr" and pushes it to both Resources objects, while a saved "en" on
     * "en" does nothing.
     */
    void initializeAppLanguage() {
        Configuration config = getBaseContext().getResources().getConfiguration();
        final SharedPreferences settings = getContext().getSharedPreferences(PREFS_NAME, 0);
        mLocale = settings.getString(CURRENT_LOCALE, DEFAULT_LANG);
        // Only the language part is compared, so a saved "en" on a device set to en-GB counts as a
        // match and nothing is updated.
        if (!config.locale.getLanguage().equals(mLocale)) {
            Locale locale = new Locale(mLocale);
            Locale.setDefault(locale);
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
            // Both the base context's resources and the app's own resources are updated, so string
            // lookups through either context see the new language.
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackgrounded() {
        Logger.get().i(LOG_TAG, "onAppBackgrounded(): app is in the background");
        // Called through the lifecycle adapter when the process moves to the background.
        mIsAppInForeground = false;
    }

    @SuppressWarnings("unused")
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForegrounded() {
        Logger.get().i(LOG_TAG, "onAppForegrounded(): app is in the foreground");
        mIsAppInForeground = true;
        // The saved language is reapplied on every foreground transition, so a locale stored
        // earlier with setLocal takes effect here.
        initializeAppLanguage();
    }

    public boolean isAppInForeground() {
        return mIsAppInForeground;
    }

    public static boolean wasLaunchedCorrectly() {
        return mWasLaunchedCorrectly;
    }

    public static void setWasLaunchedCorrectly(boolean wasLaunchedCorrectly) {
        mWasLaunchedCorrectly = wasLaunchedCorrectly;
    }

    /**
     * Writes the preference only when the value differs from getLocale; for example,
     * setLocal("en") while mLocale is still null changes nothing. Resources are not changed here,
     * and the new language is applied the next time initializeAppLanguage runs.
     */
    public static void setLocal(String locale) {
        if (!getLocale().equals(locale)) {
            mLocale = locale;

            final SharedPreferences prefs = getContext().getSharedPreferences(PREFS_NAME, 0);
            final SharedPreferences.Editor edit = prefs.edit();
            edit.putString(CURRENT_LOCALE, getLocale());
            edit.apply();
        }
    }

    public void updateNewAppVersion(String appVersion) {
        SharedPreferences prefs = getContext().getSharedPreferences(SYSTEM_NEW_APP_VERSON, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(SYSTEM_NEW_APP_VERSON, appVersion);
        editor.apply();
    }

    public String getNewAppVersion() {
        SharedPreferences prefs = getContext().getSharedPreferences(SYSTEM_NEW_APP_VERSON, 0);
        return prefs.getString(SYSTEM_NEW_APP_VERSON, "");
    }

    public void updateLastAppVersionCode(int versionCode) {
        SharedPreferences prefs = getContext().getSharedPreferences(SYSTEM_APP_VERSION, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(SYSTEM_APP_VERSION, versionCode);
        editor.apply();
    }

    public int getLastAppVersionCode() {
        SharedPreferences prefs = getContext().getSharedPreferences(SYSTEM_APP_VERSION, 0);
        // Defaults to the running build's version code, so before anything is stored the last and
        // current codes compare equal.
        return prefs.getInt(SYSTEM_APP_VERSION, getAppVersionCode());
    }

    public void setNeedUpdateApp(boolean update) {
        SharedPreferences prefs = getContext().getSharedPreferences(SYSTEM_DO_APP_UPDATE, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(SYSTEM_DO_APP_UPDATE, update);
        editor.apply();
    }

    public boolean isNeedAppUpdate() {
        SharedPreferences prefs = getContext().getSharedPreferences(SYSTEM_DO_APP_UPDATE, 0);
        return prefs.getBoolean(SYSTEM_DO_APP_UPDATE, false);
    }

    public abstract boolean isInitialized();

    public void initializeApplication() {
        // Subclasses that call this first stop here, because System.exit(0) ends the process
        // before any further initialization when a permission from getPermissionsNotGranted is
        // missing.
        if (!permissionsGranted()) {
            Logger.get().wtf(LOG_TAG, "initializeApplication() Unable to initialize without required permissions.");
            System.exit(0);
        }
    }

    /**
     * @throws InterruptedException
     */
    public abstract void waitForInitializeApplicationToComplete() throws InterruptedException;

    public InitializationCondition getInitializationCondition() {
        return mInitializationCondition;
    }

    public void setInitializationCondition(InitializationCondition condition) {
        Logger.get().d(LOG_TAG, "setInitializationCondition(): " + condition);
        mInitializationCondition = condition;
    }

    public InitializationRequirement getInitializationRequirement() {
        return mInitializationRequirement;
    }

    public void setInitializationRequirement(InitializationRequirement requirement) {
        Logger.get().z(LOG_TAG, "setInitializationRequirement(): " + requirement);
        mInitializationRequirement = requirement;
    }

    /**
     * Picks one of three paths. With no internet it uses cached config. On a cellular-capable
     * device, or when isMilesAheadAppInstalled is true, it tries to sync and falls back to the
     * cache if that fails, then syncs the device time. In every other case it records the
     * non-cellular condition and uses the cache.
     */
    public void initiateGlobalSettingSynchronization() {
        // Use the network conditions provider to determine whether we should try to load global settings
        if (!IgnitionGlobals.getNetworkConditionsProvider().isInternetConnected()) {
            // We aren't required to have a valid network connection on every login, so if there is none, just
            // use any cached values and skip trying the "setup" and "modules" pings.
            Logger.get().i(LOG_TAG, "initiateGlobalSettingSynchronization(): no validated network \u2014 restoring from cache, skipping TIME and MODULES requests");
            ConfigManager.restoreGlobalConfig();
        } else if (DeviceUtils.isDeviceCellularCapable() || IgnitionGlobals.isMilesAheadAppInstalled()) {
            // Will sync global setting if app is already activated, otherwise will download global setting during get time request.
            if (!ApplicationManager.getInstance().synchronizeGlobalSetting()) {
                // The cache is restored only when synchronizeGlobalSetting reports failure; the
                // time sync that follows runs either way.
                ConfigManager.restoreGlobalConfig();
            }
            // sync the device time
            TimeUtil.setCorrectTime(false);
        } else {
            // The non-cellular condition is set only when no condition exists yet, so an earlier
            // condition is not overwritten.
            if (IgnitionApp.getInstance().getInitializationCondition() == null) {
                setInitializationCondition(InitializationCondition.DEVICE_NOT_CELLULAR_CAPABLE_CONDITION);
            }
            ConfigManager.restoreGlobalConfig();
            Logger.get().i(LOG_TAG, "initiateGlobalSettingSynchronization(): The device is not cellular capable, skipping TIME and MODULES request.");
        }
    }

    public boolean permissionsGranted() {
        return getPermissionsNotGranted().isEmpty();
    }

    /**
     * Only permissions that exist on the running API level are checked: storage write below R (API
     * 30), Bluetooth scan and connect from S (31), and notifications and nearby Wi-Fi from
     * TIRAMISU (33); location and camera are checked everywhere. For example, on API 33 with only
     * the camera denied, the result is [CAMERA].
     */
    public List<String> getPermissionsNotGranted() {
        List<String> permissionsNotGranted = new ArrayList<>();
        Context context = getContext();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionsNotGranted.add(Manifest.permission.CAMERA);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(Manifest.permission.BLUETOOTH_SCAN);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(Manifest.permission.BLUETOOTH_CONNECT);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(Manifest.permission.POST_NOTIFICATIONS);
            }
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.NEARBY_WIFI_DEVICES) != PackageManager.PERMISSION_GRANTED) {
                permissionsNotGranted.add(Manifest.permission.NEARBY_WIFI_DEVICES);
            }
        }
        // An empty list is what makes permissionsGranted return true.
        return permissionsNotGranted;
    }

    public void setApplicationViewStateInvalid(boolean applicationViewStateInvalid) {
        Logger.get().i(LOG_TAG, "Setting application view state " + (applicationViewStateInvalid ? "invalid" : "valid"));
        mApplicationViewStateInvalid = applicationViewStateInvalid;
    }

    public boolean isApplicationViewStateInvalid() {
        return mApplicationViewStateInvalid;
    }

    public static DTDateTime getUserActiveTimeStamp() {
        return mUserActiveTimeStamp;
    }

    public static void setUserActiveTimeStamp(DTDateTime timeStamp) {
        mUserActiveTimeStamp = timeStamp;
    }

    public static void setLocale(String locale) {
        setLocal(locale);
    }

    public static String getLocale() {
        return mLocale == null ? DEFAULT_LANG : mLocale;
    }

    /**
     * Returns a signal level in ASU as a float. On Q and later it returns the first cell strength
     * with a positive ASU. On older versions it returns the ASU of the first registered LTE, GSM,
     * WCDMA or CDMA cell. It falls back to 0 when nothing qualifies, when there is no telephony
     * service, or when any exception is thrown.
     */
    public static float getRadioSignalStrength() {
        try {
            TelephonyManager telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager == null) {
                return 0.0f;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SignalStrength signalStrength = telephonyManager.getSignalStrength();
                if (signalStrength != null) {
                    for (CellSignalStrength cellSignalStrength : signalStrength.getCellSignalStrengths()) {
                        int signalStrengthInASU = cellSignalStrength.getAsuLevel();
                        // The two tests together accept only strictly positive values, so 0 and
                        // negative readings move on to the next entry; for example, readings [0,
                        // 18] yield 18.
                        if (signalStrengthInASU != 0 && signalStrengthInASU >= 0) {
                            return signalStrengthInASU;
                        }
                    }
                }
            } else {
                if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Without fine location permission, cell info is not read and the fixed value
                    // 30 is returned instead.
                    return 30f;
                }
                List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
                if (cellInfos != null) {
                    for (CellInfo cellInfo : cellInfos) {
                        // Unregistered (neighbouring) cells are skipped, so only a cell the device
                        // is registered on can supply the value.
                        if (!cellInfo.isRegistered()) {
                            continue;
                        }
                        CellSignalStrength cellSignalStrength = null;
                        if (cellInfo instanceof CellInfoLte) {
                            cellSignalStrength = ((CellInfoLte) cellInfo).getCellSignalStrength();
                        } else if (cellInfo instanceof CellInfoGsm) {
                            cellSignalStrength = ((CellInfoGsm) cellInfo).getCellSignalStrength();
                        } else if (cellInfo instanceof CellInfoWcdma) {
                            cellSignalStrength = ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                        } else if (cellInfo instanceof CellInfoCdma) {
                            cellSignalStrength = ((CellInfoCdma) cellInfo).getCellSignalStrength();
                        }
                        if (cellSignalStrength != null) {
                            // Unlike the Q path, this value is returned as it is, without a
                            // positivity check.
                            return cellSignalStrength.getAsuLevel();
                        }
                    }
                }
            }
        } catch (Exception e) {
            // avoid a crash when the radio cannot be accessed
            Logger.get().e(LOG_TAG, "getRadioSignalStrength(): failed to get signal strength", e);
        }
        // Reached when no telephony service exists, when no cell qualified, or after a caught
        // exception.
        return 0.0f;
    }

    public static String getStringByResId(int resId) {
        return getContext().getString(resId);
    }

    public static String getStringByResId(int resId, Object... args) {
        // The args fill the format placeholders of the string resource.
        return getContext().getString(resId, args);
    }

    /**
     * A failure to read the Android ID is logged and leaves androidId null, which by itself makes
     * the device count as an emulator.
     */
    private void detectDeviceType() {
        String androidId = null;
        try {
            androidId = Settings.Secure.getString(IgnitionApp.getContext()
                    .getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            SysLog.error(268439569, LOG_TAG, "Fail to get android Id", e);
        }

        // Detect whether the app is running on an emulator
        GenUtils.setIsEmulator(androidId == null
                || Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for x86")
                || Build.MANUFACTURER.contains("Genymotion")
                || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                || "google_sdk".equals(Build.PRODUCT));
    }

    // "Minimize" the app in such a way that the OS takes the user
    // to their launcher with no explicit knowledge of Ignition and no exiting of Ignition either.
    public static void minimizeIgnition(Activity fromActivity) {
        // Starting the home intent sends the user to the launcher without finishing the calling
        // activity, so the app stays in memory.
        Intent startMain = new Intent();
        startMain.setAction(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        fromActivity.startActivity(startMain);
    }

    /**
     * getInitializationCondition returns null until a value is set;
     * initiateGlobalSettingSynchronization sets DEVICE_NOT_CELLULAR_CAPABLE_CONDITION only while
     * the condition is still null.
     */
    public enum InitializationCondition {
        DEVICE_NOT_CELLULAR_CAPABLE_CONDITION, NONE
    }

    public enum InitializationRequirement {
        APP_PERMISSIONS_REQUIREMENT,
        BLUETOOTH_CAPABLE_REQUIREMENT,
        BLUETOOTH_NOT_REGISTERED_REQUIREMENT,
        CACHED_INFO_REQUIREMENT,
        PHONE_NUMBER_VERIFICATION_REQUIREMENT,
        SSO_INFO_MISSING,
        DEVICE_REGISTRATION_ERROR_REQUIREMENT,
        DEVICE_UNREGISTERED_PHONE_NUMBER_FOUND_REQUIREMENT,
        DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS_REQUIREMENT,
        DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME_REQUIREMENT,
        DEVICE_NOT_ACTIVATED_REQUIREMENT,
        DEVICE_MIGRATION_REQUIREMENT,
        NONE
    }
}
