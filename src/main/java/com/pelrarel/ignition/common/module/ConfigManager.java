/*
 * Loads, fetches, stores and applies the module configuration for the device and for each driver.
 * Configuration comes either from record storage (the "Module", "ShellConfig" and "Video" stores)
 * or from the server through a ModulesRequest. Server results become lines of the form
 * "module=NAME;module_update_time=...;record". Those lines are applied to the Config singleton,
 * and ApplicationManager applications are then enabled or disabled from Config's setting flags.
 * HOS records for individual drivers are tagged with a drId parameter and merged into the "Module"
 * store, so records for other drivers survive a fetch. The static listener and the loaded flag are
 * shared by all callers: the flag becomes true after the first successful apply, and from then on
 * any newly registered listener is called at once.
 */
package com.pelrarel.ignition.common.module;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.http.request.ModulesRequest;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.ModulesResponse;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Retrieves, persists and applies the module configuration of the device and its drivers.
 */
public class ConfigManager
{
    private static final String LOG_TAG = ConfigManager.class.getSimpleName();
    /**
     * Compared exactly against the first line of the "Video" store; any other text, such as
     * "TRUE", leaves video off.
     */
    private static final String TRUE = "true";
    /**
     * Prefix that modulesToList puts on every line it builds.
     */
    private static final String MODULE = "module=";

    /**
     * Driver ID that indicates configuration is related to device application.
     */
    public static final String NO_DRIVER_ID = "0";

    /**
     * Only one listener is held at a time, so registering a new one replaces the old one. It is
     * volatile because registration and triggering can happen on different threads.
     */
    private static volatile IConfigurationRefreshListener sConfigurationRefreshListener = null;
    /**
     * Set by applyConfigurationFromLines once Config initializes without an exception. Nothing in
     * this class resets it to false.
     */
    private static volatile boolean sConfigurationLoaded = false;

    /**
     * A null listener acts as an unregister call. If configuration was applied earlier, the new
     * listener is called synchronously on this thread, so a late registrant still sees the current
     * configuration.
     */
    public static void registerConfigurationRefreshListener(IConfigurationRefreshListener listener)
    {
        if (listener == null)
        {
            unregisterConfigurationRefreshListener();
            return;
        }

        sConfigurationRefreshListener = listener;
        Logger.get().d(LOG_TAG, "registerConfigurationRefreshListener(): Listener registered");

        if (sConfigurationLoaded)
        {
            Logger.get().d(LOG_TAG,
                    "registerConfigurationRefreshListener(): Configuration already loaded, triggering immediate refresh");
            listener.onConfigurationRefreshNeeded();
        }
    }

    public static void unregisterConfigurationRefreshListener()
    {
        sConfigurationRefreshListener = null;
        Logger.get().d(LOG_TAG, "unregisterConfigurationRefreshListener(): Listener unregistered");
    }

    public static void triggerConfigurationRefresh()
    {
        // The volatile field is read once into a local, so the null check and the call use the
        // same listener even if another thread unregisters in between.
        IConfigurationRefreshListener listener = sConfigurationRefreshListener;
        if (listener != null)
        {
            Logger.get().i(LOG_TAG, "triggerConfigurationRefresh(): Triggering config refresh");
            listener.onConfigurationRefreshNeeded();
        }
        else
        {
            Logger.get().d(LOG_TAG, "triggerConfigurationRefresh(): No listener registered, skipping refresh");
        }
    }

    /**
     * Refreshes application state from persisted configuration without making HTTP requests.
     * Loads the stored module configuration and applies it again.
     */
    public static void refreshApplicationState()
    {
        // Reads the same "Module" store that restoreAppConfig and the driver branch of
        // retrieveModulesHost use. No network request is made.
        List<String> modulesList = RecStoreUtils.getInstance(IgnitionApp.getContext()).readTextStorage(
                "Module");

        if (modulesList.isEmpty())
        {
            Logger.get().w(LOG_TAG,
                    "refreshApplicationState(): no persisted module config found, skipping refresh");
            return;
        }

        refreshApplicationState(modulesList);
    }

    /**
     * Refreshes application state from an already-loaded in-memory snapshot.
     */
    public static void refreshApplicationState(List<String> modulesList)
    {
        if (modulesList.isEmpty())
        {
            Logger.get().w(LOG_TAG,
                    "refreshApplicationState(): empty modules list, skipping refresh");
            return;
        }

        // The order matters: Config must hold the new values before enableModulesApplication reads
        // its setting flags, and the listener is told only after both steps. Any exception is
        // logged and not rethrown, so the caller cannot tell that a refresh failed.
        try
        {
            Logger.get().i(LOG_TAG, "refreshApplicationState(): Refreshing application state");

            applyConfigurationFromLines(modulesList);
            enableModulesApplication(modulesList);
            triggerConfigurationRefresh();

            Logger.get().i(LOG_TAG, "refreshApplicationState(): Application state refresh complete");
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "refreshApplicationState(): Exception during refresh", e);
        }
    }

    /**
     * Parse AppManager module state configuration.
     *
     * @param strHostRecord String containing the module configuration.
     */
    public static Map<String, String> parseAppManagerLocalConfig(String strHostRecord)
    {
        return LocalConfigParser.parseAppConfig(strHostRecord);
    }

    /**
     * Parse other formatted module state configurations.
     *
     * @param strHostRecord String containing the module configuration.
     */
    public static Map<String, String> parseAppLocalConfig(String strHostRecord)
    {
        // Calls the same parser as parseAppManagerLocalConfig, so the two methods return identical
        // results for the same input.
        return LocalConfigParser.parseAppConfig(strHostRecord);
    }

    /**
     * Records are split on '|', pairs on ';' and name from value on '='. For example,
     * "a=1;b=2|c=3" gives [{a=1,b=2},{c=3}]. A repeated name inside one record keeps its last
     * value, and a record with no usable pairs is not added. If any exception occurs, it is logged
     * and the maps built so far are returned.
     */
    public static List<Map<String, String>> splitStrConfigToList(String strHostRecord)
    {
        List<Map<String, String>> modulesList = new ArrayList<Map<String, String>>();

        try
        {
            String[] strArrayRecord = StringUtils.split(strHostRecord, '|');

            for (int i = 0; i < strArrayRecord.length; i++)
            {
                String strRecord = strArrayRecord[i];
                Map<String, String> inRecord = new HashMap<String, String>();

                String[] strValues = StringUtils.split(strRecord, ';');

                for (int j = 0; j < strValues.length; j++)
                {
                    //
                    // Read name/value pairs off component string
                    //
                    String strValue = strValues[j];
                    String[] namedValue = StringUtils.split(strValue, '=');

                    // Pairs with an empty name are skipped, so stray separators such as ";;" add
                    // nothing.
                    if (!StringUtils.isEmpty(namedValue[0]))
                    {
                        inRecord.put(namedValue[0], namedValue[1]);
                    }
                }

                if (!inRecord.isEmpty())
                {
                    modulesList.add(inRecord);
                }
            }
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "splitStrConfigToList(): Exception: string: " + strHostRecord, ex);
        }

        return modulesList;
    }

    /**
     * With a SID the entry reads "SID=[value] - field", for example "7=[55] - Speed"; without one
     * it reads "Speed=55". The other overloads turn their value into text and route through here.
     */
    public static void AddDiagString(List<String> lstDiag, String strSID, String strField, String strValue)
    {
        if (StringUtils.hasContent(strSID))
        {
            lstDiag.add(strSID + "=[" + strValue + "] - " + strField);
        }
        else
        {
            lstDiag.add(strField + "=" + strValue);
        }
    }

    public static void AddDiagString(List<String> lstDiag, String strSID, String strField, boolean bValue)
    {
        AddDiagString(lstDiag, strSID, strField, StringUtils.bToYesNo(bValue));
    }

    public static void AddDiagString(List<String> lstDiag, String strSID, String strField, int i)
    {
        AddDiagString(lstDiag, strSID, strField, "" + i);
    }

    public static void AddDiagString(List<String> lstDiag, String strSID, String strField, long i)
    {
        AddDiagString(lstDiag, strSID, strField, "" + i);
    }

    public static void AddDiagString(List<String> lstDiag, String strSID, String strField, float f)
    {
        AddDiagString(lstDiag, strSID, strField, "" + f);
    }

    public static void AddDiagString(List<String> lstDiag, String strSID, String strField, DTDateTime dt)
    {
        // dt is dereferenced, so it must not be null; the value is logged in universal form.
        AddDiagString(lstDiag, strSID, strField, "" + dt.toUniversalString());
    }

    /**
     * @return true if and only if we are able to successfully restore our persisted module/setting configuration
     */
    public static boolean restoreAppConfig()
    {
        // Returns true only when the "Module" store has data. The relay module and the video
        // application are restored whether or not module data exists.
        PerformanceTimer HTTPPerformanceTimer = new PerformanceTimer();
        HTTPPerformanceTimer.start();
        Logger.get().d(LOG_TAG, "restoreAppConfig(): begin");
        boolean bReturn = false;

        RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());

        List<String> lstFileData = recStoreUtils.readTextStorage("Module");

        if (!lstFileData.isEmpty())
        {
            // The "Module" store holds driver-level data (retrieveModulesHost writes it only for a
            // real driver ID), so the device-module flag is cleared to match.
            IgnitionGlobals.setDeviceModuleFlag(false);
            applyConfigurationFromLines(lstFileData);
            enableModulesApplication(lstFileData);

            bReturn = true;
        }
        else
        {
            Logger.get().e(LOG_TAG, "restoreAppConfig(): no module config data to process!");
        }

        // restore relay module
        ObcModule.restoreRelaymodule();

        CommonUtils.printLog("restore  video application.");

        // Only the first line of the "Video" store is checked. Video is turned on here but never
        // turned off.
        lstFileData = recStoreUtils.readTextStorage("Video");
        if (!lstFileData.isEmpty())
        {
            CommonUtils.printLog(lstFileData.get(0));
            if (lstFileData.get(0).equals(TRUE))
            {
                Config.getInstance().getSettingModule().setEnableVideoApp(true);
                ApplicationManager.getInstance().setUpVideoApplication();

                CommonUtils.printLog("restore  video application.");
            }
        }

        Logger.get().d(LOG_TAG,
                String.format(Locale.US,
                        "restoreAppConfig(): processing finished in %1$.6f seconds, returning %2$b",
                        HTTPPerformanceTimer.getElapsedTimeAtThisPointFromStart(), bReturn));

        return bReturn;
    }

    /**
     * @return true if and only if we are able to successfully restore our persisted module/setting configuration
     */
    public static boolean restoreGlobalConfig()
    {
        // Restores the device-level configuration that retrieveModulesHost saves under
        // "ShellConfig" when the driver ID is NO_DRIVER_ID. It leaves the device-module flag
        // unchanged and does not notify the listener.
        Logger.get().d(LOG_TAG, "restoreGlobalConfig(): begin");
        boolean bReturn = false;

        RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());

        List<String> lstFileData = recStoreUtils.readTextStorage("ShellConfig");
        if (!lstFileData.isEmpty())
        {
            applyConfigurationFromLines(lstFileData);
            enableModulesApplication(lstFileData);

            bReturn = true;
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US, "restoreGlobalConfig(): returning %1$b", bReturn));

        return bReturn;
    }

    /**
     * Download and reinitialize local module status information from server.
     * Use default timeout values.
     *
     * @param driverId - id
     * @param keepHOS - keep HOS
     * @return true if the modules were retrieved and applied
     */
    public static boolean retrieveModulesHost(String driverId, boolean keepHOS)
    {
        // Same as the three-argument version, using RequestTimeouts.defaults().
        return retrieveModulesHost(driverId, keepHOS, RequestTimeouts.defaults());
    }

    /**
     * Download and reinitialize local module status information from server.
     *
     * @param driverId - id
     * @param keepHOS - keep HOS
     * @param requestTimeouts - request timeouts
     * @return true if the modules were retrieved and applied
     */
    public static boolean retrieveModulesHost(String driverId, boolean keepHOS, RequestTimeouts requestTimeouts)
    {
        // Returns true only if the request succeeds, the status is STATUS_OK and the result list
        // is non-empty. For a driver, the HOS rules must also be loaded afterwards. Any exception,
        // including one from a null driverId, is logged and gives false.
        PerformanceTimer HTTPPerformanceTimer = new PerformanceTimer();
        HTTPPerformanceTimer.start();
        Logger.get().z(LOG_TAG, "retrieveModulesHost(): begin");

        boolean bReturn = false;

        try
        {
            PerformanceTimer responsePerformanceTimer = new PerformanceTimer();
            responsePerformanceTimer.start();

            DeviceSession deviceSession = DeviceSession.getInstance();
            // Each call uses a new random UUID as the request identifier and includes the
            // currently linked vehicle SID.
            ModulesRequest modulesRequest = new ModulesRequest(UUID.randomUUID().toString(),
                    deviceSession.getCompanyId(),
                    deviceSession.getDeviceId(),
                    driverId,
                    VehicleApplication.getLinkedVehicleSid());
            ModulesResponse moduleResponse = new ModulesResponse();
            modulesRequest.setRequestTimeouts(requestTimeouts);

            boolean requestSuccessful = modulesRequest.send(moduleResponse);
            // Set right after send(), whether or not the request succeeded. It is true only for
            // the device ID "0".
            IgnitionGlobals.setDeviceModuleFlag(driverId.equals(NO_DRIVER_ID));

            Logger.get().i(LOG_TAG,
                    String.format(Locale.US,
                            "retrieveModulesHost(): Http response received in %1$.6f seconds, send() returned %2$b",
                            responsePerformanceTimer.getElapsedTimeAtThisPointFromStart(), requestSuccessful));

            // The timer is restarted so that the next log entry measures response processing apart
            // from network time.
            responsePerformanceTimer.start();
            if (requestSuccessful && moduleResponse.getResponseStatus() == HttpResponse.STATUS_OK)
            {
                List<RetrieveModulesResult> listModulesResults = moduleResponse.getRetrieveModulesResultList();
                if (listModulesResults != null && !listModulesResults.isEmpty())
                {
                    Logger.get().z(LOG_TAG, "retrieveModulesHost(): retrieved module data");
                    List<String> lstFileData = modulesToList(listModulesResults);

                    // Changes lstFileData in place before it is applied and persisted, so the
                    // stored copy already includes the keypad and HOS changes.
                    verifyModules(lstFileData, keepHOS);

                    // Device-level results are applied as received and saved under "ShellConfig",
                    // kept apart from the driver "Module" store.
                    if (driverId.equals(NO_DRIVER_ID))
                    {
                        applyConfigurationFromLines(lstFileData);
                        RecStoreUtils.getInstance(IgnitionApp.getContext()).writeTextStorage(
                                "ShellConfig",
                                lstFileData);
                        bReturn = true;
                    }
                    else
                    {
                        // getModulesList adds to and returns the same list object. So the list
                        // that is applied here, saved to "Module" and later passed to
                        // enableModulesApplication already holds the merged HOS records of other
                        // drivers.
                        applyConfigurationFromLines(getModulesList(lstFileData, driverId));
                        RecStoreUtils.getInstance(IgnitionApp.getContext()).writeTextStorage(
                                "Module",
                                lstFileData);
                        // A driver fetch counts as successful only if applying it left at least
                        // one HOS rule in Config.
                        if (!hasLoadedRules())
                        {
                            Logger.get().i(LOG_TAG, "retrieveModulesHost(): Modules loaded but rules are not loaded");
                            bReturn = false;
                        }
                        else
                        {
                            bReturn = true;
                        }
                    }
                    // Runs in both branches, after Config has been updated, so the application
                    // toggles reflect the new settings.
                    enableModulesApplication(lstFileData);

                    // Notify any active applications that configuration changed
                    triggerConfigurationRefresh();

                    Logger.get().i(LOG_TAG,
                            String.format(Locale.US,
                                    "retrieveModulesHost(): processed response in %1$.6f seconds",
                                    responsePerformanceTimer.getElapsedTimeAtThisPointFromStart()));
                }
                else
                    Logger.get().i(LOG_TAG, "retrieveModulesHost(): status = 0, but null configuration");
            }
            else
                Logger.get().i(LOG_TAG, "retrieveModulesHost(): network error, no moduleResponse");
        }
        catch (Exception ex)
        {
            Logger.get().w(LOG_TAG, "retrieveModulesHost(): Exception", ex);
        }

        Logger.get().i(LOG_TAG,
                String.format(Locale.US,
                        "retrieveModulesHost(): Total processing time: %1$.6f seconds, returning %2$b",
                        HTTPPerformanceTimer.getElapsedTimeAtThisPointFromStart(), bReturn));

        return bReturn;
    }

    private static boolean hasLoadedRules()
    {
        ModHOSRules rules = Config.getInstance().getHosRules();
        // False when Config has no HOS rules object or that object has zero rules.
        return rules != null && rules.getRuleCount() > 0;
    }

    /**
     * Apply configuration data to the appropriate in-memory entities.
     *
     * @param lines configuration data for use in the running application
     */
    private static void applyConfigurationFromLines(List<String> lines)
    {
        // Exceptions are logged and swallowed, so callers still go on to enableModulesApplication.
        // In that case sConfigurationLoaded stays unchanged.
        try
        {
            Config.getInstance().initializeFromLines(lines);
            Logger.get().i(LOG_TAG, "applyConfigurationFromLines(): module initialization complete");
            sConfigurationLoaded = true;
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "applyConfigurationFromLines(): Exception", ex);
        }
    }

    /**
     * When HOS is not kept, adds a keypad module record and removes the first HOS record.
     *
     * @param list from server
     */
    private static void verifyModules(List<String> list, boolean keepHOS)
    {
        // Only the first record containing "module=HOS" is removed. The size is read after the
        // keypad record is appended, so the appended record is scanned as well. The break matters
        // because removal shifts later indices and would make the saved size stale.
        if (!keepHOS)
        {
            // add a keypad module record
            String keypadRecord = "RSP|1|13-0|0|2007-07-09 17:35:52|103|20|resp=0;module=KEYPAD";
            list.add(keypadRecord);

            //now lets remove the record that contains HOS
            int size = list.size();
            for (int ii = 0; ii < size; ii++)
            {
                String rec = list.get(ii);
                if (rec.contains("module=HOS"))
                {
                    list.remove(ii);
                    break;
                }
            }
        }
    }

    /**
     * Enable or disable applications.
     *
     * @param rawConfigData configuration data in legacy format
     */
    private static void enableModulesApplication(List<String> rawConfigData)
    {
        // Returns without touching any application when there is no data. The flags themselves are
        // read from Config, not from rawConfigData.
        if (rawConfigData == null || rawConfigData.isEmpty())
        {
            Logger.get().w(LOG_TAG, "enableModulesApplication(): null modules error");
            return;
        }

        // If any call below throws, such as a failed cast or lookup for 69888, the remaining
        // toggles and generateSettingsList are skipped and the exception is only logged.
        try
        {
            Config config = Config.getInstance();
            ApplicationManager APPMAN = ApplicationManager.getInstance();

            // the numbers below are application IDs known to the ApplicationManager
            if (config.getSettingModule().isEnabledHOSApp())
            {
                // 65552 and 65553 are toggled as a pair, so exactly one of them ends up enabled.
                APPMAN.enableApp(65552);
                APPMAN.disableApp(65553);
            }
            else
            {
                APPMAN.enableApp(65553);
                APPMAN.disableApp(65552);
            }

            if (config.getSettingModule().isEnabledDVIRApp())
            {
                // When DVIR is off, 65537 is not disabled here; only the foreground flag of 69888
                // changes.
                APPMAN.enableApp(65537);
                ((BaseApplication) APPMAN.getApplicationById(69888))
                        .setIsForeground(false);
            }
            else
            {
                ((BaseApplication) APPMAN.getApplicationById(69888))
                        .setIsForeground(true);
            }

            // These three applications are only ever enabled here, never disabled. Turning a flag
            // off takes effect only elsewhere. Mobile API, by contrast, is switched both ways.
            if (config.getSettingModule().isEnableMSGApp())
            {
                APPMAN.enableApp(65793);
            }

            if (config.getSettingModule().isEnableSmartFormApp())
            {
                APPMAN.enableApp(69649);
            }

            if (config.getSettingModule().isEnableVideoApp())
            {
                APPMAN.enableApp(1048576);
            }

            if (config.getSettingModule().isEnableMobileAPI())
            {
                APPMAN.enableApp(69648);
            }
            else
            {
                APPMAN.disableApp(69648);
            }

            //update display list
            APPMAN.generateSettingsList();
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "enableModulesApplication(): Exception", e);
        }
    }

    /**
     * Builds one line per record of each module. For example, module "HOS" with record "x=1" gives
     * "module=HOS;module_update_time=...;x=1". The timestamp is read separately for each line.
     */
    private static List<String> modulesToList(List<RetrieveModulesResult> listModulesResults)
    {
        List<String> lstFileData = new ArrayList<String>();
        for (RetrieveModulesResult module : listModulesResults)
        {
            for (String record : module.getModulesResult())
            {
                lstFileData.add(MODULE + module.getModuleName() + ";"
                        + "module_update_time=" + DTDateTime.now() + ";" + record);
            }
        }
        return lstFileData;
    }

    /**
     * Merges server lines with the stored "Module" lines. driverData is taken before any stored
     * lines are added, so it holds only server HOS lines. Every stored HOS line is appended, then
     * the one tagged with this driver is dropped. If the store is empty, an HOS line with an empty
     * drId is added instead. For example, with stored HOS lines for A and B and driverId A, the
     * list gains B's line and the server HOS line is re-added tagged drId=A.
     */
    private static List<String> getModulesList(List<String> lstData, String driverId)
    {
        ArrayList<String> fileData = retrieveAllModules();
        List<String> driverData = getModuleFromModulesList("module=HOS;", lstData);

        if (!fileData.isEmpty())
        {
            List<String> hosModulesList = getModuleFromModulesList("module=HOS;", fileData);
            lstData.addAll(hosModulesList);

            List<String> drIdList = getHosModulesDriverIdList(hosModulesList);

            if (drIdList.contains(driverId))
            {
                String hosModuleByDriverId = getHosModuleByDriverId(driverId, hosModulesList);
                // remove(Object) drops only the first equal string, which is the stored copy for
                // this driver.
                lstData.remove(hosModuleByDriverId);
            }
        }
        else
        {
            lstData.add(StringUtils.appendParameter("module=HOS;",
                    "drId", ""));
        }

        // Only the first server HOS line is tagged with drId. It is removed and then re-added,
        // which moves it to the end of the list.
        if (!driverData.isEmpty())
        {
            String hosModuleData = driverData.get(0);
            String updatedHosModuleData = StringUtils.appendParameter(hosModuleData,
                    "drId",
                    driverId);
            lstData.remove(hosModuleData);
            lstData.add(updatedHosModuleData);
        }

        return lstData;
    }

    /**
     * Uses a plain substring match, so "module=HOS;" matches that text anywhere in a record.
     */
    private static List<String> getModuleFromModulesList(String moduleName, List<String> lstData)
    {
        List<String> result = new ArrayList<String>();

        for (String record : lstData)
        {
            if (record.contains(moduleName))
            {
                result.add(record);
            }
        }

        return result;
    }

    /**
     * Entries in the argument are the driver IDs whose records are kept; every other stored drId
     * is deleted. The caller's list gains an empty entry, so it must be mutable. For example, with
     * stored IDs A, B and none, the argument [A] leaves [B], and records containing the key
     * "drId=" with value B are deleted. The return value is the deleted count from storage, or 0
     * when nothing is left to delete.
     */
    public static int removeModulesFromStorage(List<String> driverIdsToDelete)
    {
        // add an empty entry so that stored records without a driver ID are not deleted
        driverIdsToDelete.add("");
        ArrayList<String> fileData = retrieveAllModules();
        List<String> hosModulesList = getModuleFromModulesList("module=HOS;", fileData);
        List<String> drIdList = getHosModulesDriverIdList(hosModulesList);
        // stored driver IDs that are not in the given list remain to be deleted
        drIdList.removeAll(driverIdsToDelete);

        if (drIdList.isEmpty())
        {
            // nothing to delete
            return 0;
        }
        // delete all modules records associated with the remaining driver IDs, regardless of what else is in that record
        return RecStoreUtils.getInstance(IgnitionApp.getContext()).deleteRecordsIfContainsValue(drIdList,
                "drId" + "=");
    }

    /**
     * Gives one entry per record, in list order. Records without drId contribute "", and
     * duplicates are kept.
     */
    private static List<String> getHosModulesDriverIdList(List<String> hosModulesList)
    {
        List<String> ids = new ArrayList<String>();

        for (String hosModule : hosModulesList)
        {
            String driverId = StringUtils.getParseValue(hosModule, "drId", "");
            ids.add(driverId);
        }

        return ids;
    }

    /**
     * Matches case-insensitively and returns "" if no record matches. getModulesList calls it only
     * after an exact contains() check, so a match exists there.
     */
    private static String getHosModuleByDriverId(String driverId, List<String> hosModulesList)
    {
        for (String hosModule : hosModulesList)
        {
            String drId = StringUtils.getParseValue(hosModule, "drId", "");
            if (driverId.equalsIgnoreCase(drId))
            {
                return hosModule;
            }
        }

        return "";
    }

    /**
     * Copies into a new ArrayList so callers can add and remove without depending on the list type
     * that storage returns.
     */
    private static ArrayList<String> retrieveAllModules()
    {
        RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());

        List<String> list = recStoreUtils.readTextStorage("Module");

        return new ArrayList<String>(list);
    }

    /**
     * Updates the entire modules list in storage with a modified version of the given HOSModule.
     *
     * @param driverId the driver ID for which we are updating modules data
     * @param hosModule the HOS module we are updating
     */
    public static void updateAndPersistHosModule(String driverId, HOSModule hosModule)
    {
        // Updates only the "Module" store; it does not reapply the lines to Config or notify the
        // listener. The first HOS record whose drId matches case-insensitively is replaced, and
        // the new record is appended at the end. Failures are logged, not thrown.
        try
        {
            RecStoreUtils recStoreUtils = RecStoreUtils.getInstance(IgnitionApp.getContext());

            List<String> lstData = retrieveAllModules();
            // Find existing HOS module record for driver and remove it
            Iterator<String> iterator = lstData.iterator(); // Use iterator for safe removal during iteration
            while (iterator.hasNext())
            {
                String record = iterator.next();
                if (record.contains("module=HOS;"))
                {
                    String currentDriverId = StringUtils.getParseValue(record,
                            "drId",
                            "");
                    if (driverId.equalsIgnoreCase(currentDriverId))
                    {
                        iterator.remove(); // Remove the stale HOS module
                        break;
                    }
                }
            }

            // Add the fully updated HOS module record
            String newHosModuleString = hosModule.toInitString();
            String updatedHosModuleWithId = StringUtils.appendParameter(newHosModuleString,
                    "drId",
                    driverId);
            lstData.add(updatedHosModuleWithId);

            boolean success = recStoreUtils.writeTextStorage("Module",
                    lstData);
            if (success)
            {
                Logger.get().i(LOG_TAG,
                        "updateAndPersistHosModule(): Updated in-   memory HOS module for driverId: "
                                + driverId);
            }
            else
            {
                Logger.get().e(LOG_TAG, "updateAndPersistHosModule(): Failed to persist updated modules list to SFN_MODULE.");
            }
        }
        catch (Exception ex)
        {
            Logger.get().e(LOG_TAG, "updateAndPersistHosModule(): Exception occurred during update for driverId: " + driverId, ex);
        }
    }
}
