/*
 * Builds the settings area of the app: the option lists and setting entries shown by the settings,
 * setup, diagnostics, video and About screens, plus one shared click listener that turns a tapped
 * setting into the matching screen. Static state is fixed when the class loads: the container, the
 * resolved application Context and the setting module. Every list builder reads its labels through
 * that Context, so the text follows whatever locale setLangLocal last applied. Language changes go
 * from applyDriverSettings or setLangLocal into applyLocale. onSetup and onDestroy wrap the base
 * lifecycle with the set-up flag.
 */
package com.pelrarel.ignition.application.setting;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.dorderix.common.contract.application.setting.IApplicationSetting;
import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.dorderix.common.contract.application.setting.ISettingItemClickedListener;
import com.dorderix.common.contract.application.setting.SettingLayout;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.pridatra.contract.IPridatra;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.logfile.ExportArchiveFilesWorker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.ota.OTAInfo;
import com.pelrarel.ignition.application.setting.model.DriverSettings;
import com.pelrarel.ignition.application.setting.view.AboutActivity;
import com.pelrarel.ignition.application.setting.view.PrivacyPolicyActivity;
import com.pelrarel.ignition.application.setting.view.camera.CameraListActivity;
import com.pelrarel.ignition.application.setting.view.camera.RequestVideoActivity;
import com.pelrarel.ignition.application.setting.view.diagnostic.HiddenDiagnosticsActivity;
import com.pelrarel.ignition.application.setting.view.diagnostic.UserDiagnosticsActivity;
import com.pelrarel.ignition.application.setting.view.language.SettingsLangActivity;
import com.pelrarel.ignition.application.setting.view.setup.SettingsSetupActivity;
import com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity;
import com.pelrarel.ignition.application.setting.view.unitOfDistance.view.UnitOfDistanceActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Inherits the driver-log manager (mDriverLogManager) and the set-up flag accessors from
 * BaseSettingsApplication; the zone-based builders and the lifecycle guards below depend on them.
 */
public class SettingsApplication extends BaseSettingsApplication implements IApplicationSetting
{
    private static final String LOG_TAG = SettingsApplication.class.getSimpleName();

    /**
     * Language codes passed as the locale string to setLangLocal. getAvailableLanguages offers
     * only the first three; LANG_ZH is declared but not in that list.
     */
    public static final String LANG_ENGLISH = "en";
    public static final String LANG_SPANISH = "es";
    public static final String LANG_FRENCH  = "fr";
    public static final String LANG_ZH      = "zh";

    /**
     * Assigned once in the static block and shared by all instances; the listener also uses it to
     * resolve the Pridatra API.
     */
    private static final IPortableIoC mContainer;
    /**
     * Context obtained from the container, used for every getString call here and updated in
     * applyLocale, so labels built after a language change use the new locale.
     */
    private static final Context mApplicationContext;
    /**
     * Placeholder shown on the About screen for each OBC/OTA value that could not be read.
     */
    private static final String  NO_VALUE            = "N/A";
    private static final SettingModule mSettingModule;
    /**
     * Stays null until setBuildFlavorString is called; StringBuilder.append then writes the text
     * "null" into the About screen's variant line.
     */
    private static       String        mBuildFlavorString;
    private static       boolean       mXRSStandalone;
    /**
     * Static, shared value with a plain getter and setter; this class never reads it itself.
     */
    private static       String        mLastCheckedLanguage;

    /**
     * Ids carried by each OptionListItem so the screen handling a selection can tell which setup
     * or diagnostic entry was chosen; they must stay unique within each list.
     */
    public static final int OPTION_ITEM_SETUP_ADD_DRIVER            = 51;
    public static final int OPTION_ITEM_SETUP_ADD_VEHICLE           = 52;
    public static final int OPTION_ITEM_SETUP_RELAY_CLEAR           = 53;
    public static final int OPTION_ITEM_UPGRADE_RT2                 = 54;
    public static final int OPTION_ITEM_CLEAR_DEVICE_REGISTRATION   = 55;
    public static final int OPTION_ITEM_DIAGNOSTIC_SEND_PING        = 71;
    public static final int OPTION_ITEM_DIAGNOSTIC_DISCOVER_TRUCKS  = 73;
    public static final int OPTION_ITEM_DIAGNOSTIC_SYSTEM_STATES    = 74;
    public static final int OPTION_ITEM_DIAGNOSTIC_LAST_HTTP        = 75;
    public static final int OPTION_ITEM_DIAGNOSTIC_SHOW_LOG         = 76;
    public static final int OPTION_ITEM_EXPORT_LOG                  = 77;

    /**
     * Runs on first use of the class, so the container must already hold a Context and Config must
     * be ready by then; otherwise every static field that depends on them is wrong for the life of
     * the process.
     */
    static
    {
        mContainer = Container.getInstance();
        mApplicationContext = mContainer.resolve(Context.class);
        Config config = Config.getInstance();
        mSettingModule = config.getSettingModule();
    }


    /**
     * Show the Setup Wizard on the screen
     * @param context The application Context
     */
    public void startDeviceSetupScreen(Context context)
    {
        Intent intent = new Intent(context, SetupWizardActivity.class);
        context.startActivity(intent);
    }

    /**
     * Shared by every ISettingInfo built in this class. It dispatches on the setting's name
     * resource id, so an entry only opens a screen if its id is matched here. Any id without a
     * branch leaves intent null and the tap does nothing.
     */
    private ISettingItemClickedListener mISettingItemClickedListener = new ISettingItemClickedListener()
    {
        @Override
        public void onSettingItemClicked(Context context, ISettingInfo settingInfo)
        {
            Intent intent = null;
            // Read once and compared against each resource id in turn; the first match wins.
            final int settingNameResId = settingInfo.getSettingNameResId();

            if(settingNameResId == R.string.settings_list_option_language)
                intent = new Intent(context, SettingsLangActivity.class);
            else if (settingNameResId == R.string.settings_list_option_about)
                intent = new Intent(context, AboutActivity.class);
            else if (settingNameResId == R.string.settings_list_option_privacy_policy)
                intent = new Intent(context, PrivacyPolicyActivity.class);
            else if (settingNameResId == R.string.settings_list_option_diagnostics)
                intent = new Intent(context, UserDiagnosticsActivity.class);
            else if (settingNameResId == R.string.settings_list_option_setup)
                intent = new Intent(context, SettingsSetupActivity.class);
            // tells drive wyze app to show its dashboard
            else if (settingNameResId == R.string.settings_list_option_pridatra)
            {
                // Pridatra opens its own dashboard, so no intent is built and the method returns
                // early.
                IPridatra api = mContainer.resolve(IPridatra.class);
                api.showDashboard(context);
                return; // nothing else to do here:  pridatra app shows its dashboard
            }
            else if(settingNameResId == R.string.settings_list_option_camera)
                intent = new Intent(context, CameraListActivity.class);
            else if(settingNameResId == R.string.settings_list_option_request_Video)
                intent = new Intent(context, RequestVideoActivity.class);
            //Start activity for 'Unit of distance' menu
            else if(settingNameResId == R.string.settings_list_option_hos_unit_of_distance ||
                    settingNameResId == R.string.settings_list_option_hos_unit_of_distance_with_codriver)
            {
                intent = new Intent(context, UnitOfDistanceActivity.class);
            }

            // Guards the fall-through case where no branch matched.
            if (intent != null)
            {
                context.startActivity(intent);
            }
        }
    };

    /**
     * Get a list of options available in the Setup screen of the application.
     * @return List of {@code OptionListItem} representing the available setup options
     */
    public List<OptionListItem> getSetupOptionsList()
    {
        // Entries are added in a fixed order: add vehicle, add driver, swap OBC, upgrade, clear
        // registration. The first two appear only when the setting module allows them; the last
        // three always appear and are only enabled or disabled.
        final List<OptionListItem> optionList = new ArrayList<OptionListItem>();
        SettingModule settingModule = mSettingModule;

        if (settingModule.isAllowAddVehicle())
        {
            String addNewVehicleString = mApplicationContext.getString(R.string.settings_setup_list_option_setup_vehicle);
            OptionListItem optionItem =
                new OptionListItem(OPTION_ITEM_SETUP_ADD_VEHICLE, addNewVehicleString);
            optionList.add(optionItem);
        }

        if (settingModule.isAllowAddDriver())
        {
            String addDriverString =  mApplicationContext.getString(R.string.settings_setup_list_option_add_driver);
            OptionListItem optionItem = new OptionListItem(OPTION_ITEM_SETUP_ADD_DRIVER, addDriverString);
            optionList.add(optionItem);
        }

        InspectionState inspectionState = InspectionState.getInstance();
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();

        // The label template takes one argument: the telematics device type name for a black-box
        // OBC, otherwise the localized relay name.
        String swapObcString = mApplicationContext.getString(R.string.settings_setup_list_option_swap_obc,
                linkedObc.isBlackBoxDevice() ?
                linkedObc.getTelematicsDeviceType().toString() : mApplicationContext.getString(R.string.obc_name_relay));

        // Disallows swapping OBC if pre-trip inspection was completed pending send
        OptionListItem optionItem = new OptionListItem(OPTION_ITEM_SETUP_RELAY_CLEAR, swapObcString);
        // Enabled only when both conditions hold. For example, an OBC associated to the driver
        // with a pending pre-trip inspection still shows the entry, but greyed out.
        optionItem.setEnabled(VehicleApplication.getLinkedObc().isAssociatedToDriver() && !inspectionState.hasPendingInspectionsWithPreTripOn());
        optionList.add(optionItem);

        String upgradeRT2String = mApplicationContext.getString(R.string.settings_setup_list_option_upgrade_rt2);

        optionItem = new OptionListItem(OPTION_ITEM_UPGRADE_RT2, upgradeRT2String);
        // Disabled as soon as the pre-inspection is recorded as done.
        optionItem.setEnabled(!inspectionState.isPreInspectionDone());
        optionList.add(optionItem);

        String clearDeviceRegString = mApplicationContext.getString(R.string.settings_setup_list_option_clear_device_registration);

        optionItem = new OptionListItem(OPTION_ITEM_CLEAR_DEVICE_REGISTRATION, clearDeviceRegString);
        // Disabled while the global clear-registration flag is set, so the action can't be chosen
        // again until the flag is cleared.
        optionItem.setEnabled(!IgnitionGlobals.getClearDeviceRegistrationFlag());
        optionList.add(optionItem);

        return optionList;
    }

    /**
     * Get a list of options available in the Diagnostic screen of the application.
     * @return List of {@code OptionListItem} representing the available diagnostic options
     */
    public List<OptionListItem> getDiagnosticOptionsList()
    {
        // The four basic diagnostics are always listed in this order; the export entry is appended
        // last and only under the condition below.
        final List<OptionListItem> optionList = new ArrayList<OptionListItem>();

        String sendPingString = mApplicationContext.getString(R.string.settings_diagnostic_send_ping);
        optionList.add(new OptionListItem(OPTION_ITEM_DIAGNOSTIC_SEND_PING, sendPingString));

        String scanTrucksString = mApplicationContext.getString(R.string.settings_diagnostic_discover_all_trucks);
        optionList.add(new OptionListItem(OPTION_ITEM_DIAGNOSTIC_DISCOVER_TRUCKS, scanTrucksString));

        String systemStateString = mApplicationContext.getString(R.string.settings_diagnostic_system_states);
        optionList.add(new OptionListItem(OPTION_ITEM_DIAGNOSTIC_SYSTEM_STATES, systemStateString));

        String lastHttpString = mApplicationContext.getString(R.string.settings_diagnostic_last_http_results);
        optionList.add(new OptionListItem(OPTION_ITEM_DIAGNOSTIC_LAST_HTTP, lastHttpString));

        // Both checks must pass. If either is false the list ends with the last-HTTP entry.
        if (ExportArchiveFilesWorker.checkMobileExporterTriggers(4) &&
                Config.getInstance().getSettingModule().isMobileLogArchiveEnabled() )
        {
            String exportLogsString = mApplicationContext.getString(R.string.settings_diagnostic_export_log);
            optionList.add(new OptionListItem(OPTION_ITEM_EXPORT_LOG, exportLogsString));
        }

        return optionList;
    }

    /**
     * Sets the language for the Android's context
     * @param appLocale Valid Android locale code
     */
    public void setLangLocal(String appLocale)
    {
        // Stores the new code first, because applyLocale reads the locale back from IgnitionApp
        // and not from this parameter.
        IgnitionApp.setLocale(appLocale);
        applyLocale();
    }

    private void applyLocale()
    {
        // The stored code is used as the language only, with no country part. Locale.setDefault
        // changes the JVM-wide default, so later locale-sensitive formatting in the process
        // follows it too.
        Locale locale = new Locale(IgnitionApp.getLocale());
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The Resources of the container's Context are updated first, then those of IgnitionApp's
        // base context, so lookups through either one return the new language.
        mApplicationContext.getResources().updateConfiguration(config, mApplicationContext.getResources().getDisplayMetrics());

        IgnitionApp application = IgnitionApp.getInstance();
        Context applicationContext = application.getBaseContext();
        Resources resources = applicationContext.getResources();

        DisplayMetrics metrics = resources.getDisplayMetrics();
        resources.updateConfiguration(config, metrics);
    }

    /**
     * Apply Driver settings to the Setting module of the application
     */
    public void applyDriverSettings(String driverSettingData, boolean showDashboard, Context context)
    {
        // The parsed settings decide the language. The instance fetched from ApplicationManager,
        // not necessarily this one, receives the setLangLocal call.
        DriverSettings setting = new DriverSettings(driverSettingData);
        SettingsApplication settingApp = (SettingsApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_SETTINGS);

        if(!StringUtils.isEmpty(setting.getLocalSetting()))
        {
            // Only switches when the saved language differs from the current one, which avoids
            // needless resource reconfiguration. For example, a current "en" with a saved "en"
            // does nothing.
            if(!IgnitionApp.getLocale().equals(setting.getLocalSetting()))
            {
                settingApp.setLangLocal(setting.getLocalSetting());
            }
        }
        else
        {
            // With no saved language, the module's default is applied and written back along with
            // the original setting data, so the next call takes the branch above.
            String defaultLang = mSettingModule.getDefaultLang();
            settingApp.setLangLocal(defaultLang);
            DriverSettings.saveDriverSetting(driverSettingData, defaultLang);
        }

        if (showDashboard)
        {
            // Closes every open view before starting the dashboard, so the dashboard becomes the
            // only screen once the language change is done.
            AppViewHandler.getInstance().finishAllViews();

            DashboardApplication dashboardAPP = (DashboardApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD);
            dashboardAPP.startScreen(context);
        }
    }

    /**
     * Show the Diagnostics Activity (HiddenDiagnosticActivity) into the screen
     * @param context The application Context
     */

    public static void showDiagnosticsScreen(Context context)
    {
        Intent intent = new Intent(context, HiddenDiagnosticsActivity.class);
        context.startActivity(intent);
    }

    /**
     * Build the list of lines shown on the About screen: software, device
     * and on-board computer information.
     * @return {@code List<OptionListItem>} object containing the about information.
     */
    public static List<OptionListItem> getAboutItems()
    {
        // Any exception below is caught and logged, and the list gathered so far is returned, so
        // callers can receive a partial list but never null.
        List<OptionListItem> aboutList = new ArrayList<OptionListItem>();

        try
        {
            Context context = mApplicationContext;

            // The app's installed package file is the source of both the load date (its
            // last-modified time) and the size line.
            String codeFullName = context.getApplicationInfo().publicSourceDir;
            File codeFile = new File(codeFullName);

            String lastModified = null;
            String sourceSize = null;
            String deviceID = null;

            Date date = new Date(codeFile.lastModified());
            sourceSize = formatFileSize(codeFile.length());

            TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            String serialNumber = linkedObc.getSerialNumber();

            // These fields keep NO_VALUE unless the branch below can read OTA info.
            String mainProVer   = NO_VALUE;
            String coProVer     = NO_VALUE;
            String jurisDbVer   = NO_VALUE;
            String tollRoadVer  = NO_VALUE;
            String trackerId    = NO_VALUE;
            // Defaults to the "needs connection" text; it becomes ELD or AOBRD mode only when OTA
            // info exists and a linked OBC is connected.
            String modeString   = context.getString(R.string.settings_about_current_relay_need_connection);

            boolean isShowObcInformation =  ((VehicleApplication)(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE))).isShowObcInformationDetail();

            // OBC details are filled in only when relay communication is allowed or the vehicle
            // app asks for detailed OBC info. Otherwise the tracker id and versions stay NO_VALUE.
            if (IgnitionGlobals.allowCommunicateWithRelay() || isShowObcInformation)
            {
                if (StringUtils.isEmpty(serialNumber))
                {
                    serialNumber = NO_VALUE;
                }
                OTAInfo otaInfo = OTAApplication.getInstance().getInfo();

                if (otaInfo != null)
                {
                    mainProVer = otaInfo.getCurrentMainProVer();
                    coProVer = otaInfo.getCurrentCoProVer();
                    jurisDbVer = otaInfo.getCurrentJurisdictionDbVer();
                    tollRoadVer = otaInfo.getCurrentTollRoadDbVer(); 
                    // The tracker id takes the serial number whether or not OTA info exists; an
                    // empty serial has already been replaced with NO_VALUE.
                    trackerId = serialNumber;

                    LinkedObc linkedObcObj = VehicleApplication.getLinkedObc();
                    if(linkedObcObj.hasLinkedObc() && linkedObcObj.isConnected())
                    {
                        // ELD mode needs the OBC to be ELD-capable and the vehicle to be an ELD
                        // vehicle; either one false gives AOBRD mode.
                        if (linkedObc.isEldCapable() && linkedObc.isEldVehicle())
                        {
                            modeString = context.getString(R.string.settings_eld_mode);
                        }
                        else
                        {
                            modeString = context.getString(R.string.settings_aobrd_mode);
                        }
                    }
                }
                else
                {
                    trackerId = serialNumber;
                }
            }

            deviceID = DeviceSession.getInstance().getDeviceId();

            String settings_about_software_version = context.getString(R.string.settings_about_software_version);
            String softwareVersion = settings_about_software_version + ": " + IgnitionApp.getAppVersion();
            // Informational lines use id 0 because they are not selectable options.
            aboutList.add(new OptionListItem(0, softwareVersion));

            // The HOS engine line appears only when the HOS app is available, and shows the
            // localized N/A text if the engine reports no version.
            if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_HOS))
            {
                StringBuilder hosVersion = new StringBuilder();
                hosVersion.append(context.getString(R.string.settings_about_hos_version));
                hosVersion.append(": ");
                String hosVersionStr = HOSCalc.getHosEngineVersion();
                if(StringUtils.hasContent(hosVersionStr))
                {
                    hosVersion.append(hosVersionStr);
                }
                else
                {
                    hosVersion.append(context.getString(R.string.na));
                }
                aboutList.add(new OptionListItem(0, hosVersion.toString()));
            }
            String lastModified_des = context.getString(R.string.settings_about_software_load_date);
            DTDateTime lastModifiedDateTime = new DTDateTime(date);
            // Formats the package's last-modified time with a 12-hour clock pattern taken by
            // DTDateTime.
            lastModified = lastModifiedDateTime.toString("yyyy-MM-dd hh:mm ap");
            aboutList.add(new OptionListItem(0, lastModified_des + ": " + lastModified));

            aboutList.add(new OptionListItem(0, context.getString(R.string.settings_about_software_size) +
                    ": " + sourceSize));

            StringBuilder softwareVariant = new StringBuilder();
            softwareVariant.append(context.getString(R.string.settings_about_software_variant));
            softwareVariant.append(": ");
            softwareVariant.append( mBuildFlavorString );

            // The " (MDM)" suffix is added when IgnitionApp reports that packages can't be
            // installed.
            if(!IgnitionApp.requestInstallPackages())
            {
                softwareVariant.append(" (MDM)");
            }
            aboutList.add(new OptionListItem(0, softwareVariant.toString()));

            aboutList.add(new OptionListItem(0, context.getString(R.string.settings_about_phone_number) + ": " + deviceID));
            if (telephonyManager != null)
            {
                try
                {
                    // getDeviceId throws SecurityException when the phone-state permission is not
                    // granted. In that case the catch still adds the line, with the text "null"
                    // after the label.
                    aboutList.add(new OptionListItem(0, context.getString(R.string.settings_about_imei) + ": " + telephonyManager.getDeviceId()));
                }
                catch(SecurityException error)
                {
                    Logger.get().w(LOG_TAG,"getAboutItems(): User has not accepted device ID permissions!");
                    aboutList.add(new OptionListItem(0, mApplicationContext.getString(R.string.settings_about_imei) + ": " + null));
                }

            }

            aboutList.add(new OptionListItem(0, context.getString(R.string.settings_about_bluetooth_id) + ": " + DeviceUtils.getBluetoothAddressHexVersion()));

            int currentTrackerId;
            int currentMode;
            int routerTrackerMpVersion;
            int routerTrackerCpVersion;
            // A black-box OBC and a relay use different label sets for the same four values; only
            // the resource ids change, and the values added below are the same.
            if(linkedObc.isBlackBoxDevice())
            {
                currentTrackerId      = R.string.settings_about_amgc_current_tracker_id;
                currentMode           = R.string.settings_about_amgc_current_mode;
                routerTrackerMpVersion= R.string.settings_about_amgc_router_tracker_mp_version;
                routerTrackerCpVersion= R.string.settings_about_amgc_router_tracker_cp_version;
            }
            else
            {
                currentTrackerId      = R.string.settings_about_relay_current_tracker_id;
                currentMode             = R.string.settings_about_relay_current_mode;
                routerTrackerMpVersion   = R.string.settings_about_relay_router_tracker_mp_version;
                routerTrackerCpVersion   = R.string.settings_about_relay_router_tracker_cp_version;
            }

            aboutList.add(new OptionListItem(0, context.getString(currentTrackerId) + ": " + trackerId));
            aboutList.add(new OptionListItem(0, context.getString(currentMode) + ": "+modeString));
            aboutList.add(new OptionListItem(0, context.getString(routerTrackerMpVersion) + ": " + mainProVer));
            aboutList.add(new OptionListItem(0, context.getString(routerTrackerCpVersion) + ": " + coProVer));
            aboutList.add(new OptionListItem(0, context.getString(R.string.settings_about_router_tracker_jc_version) + ": " + jurisDbVer));
            aboutList.add(new OptionListItem(0, context.getString(R.string.settings_about_router_tracker_tr_version) + ": " + tollRoadVer));
        }
        catch (Exception error)
        {
            Logger.get().e(LOG_TAG, "getAboutItems(): Exception", error);
        }


        return aboutList;
    }

    /**
     * Create a {@code SettingsInfo} list of setting item information
     * for each of the available setting that the XRS application has. This method is
     * called from the MainActivity to show the application settings list.
     * This will use the default setting layout that is defined for the application settings.
     * @return {@code List<ISettingInfo>} object containing the application setting information.
     */
    @Override
    public List<ISettingInfo> getSettingsList()
    {
        // Entries are added in display order: language (only when overriding device settings is
        // allowed), about, privacy policy, diagnostics, setup, then Pridatra when its module is
        // active. Each one uses the shared listener, which has a branch for each of these ids.
        List<ISettingInfo> settingsList = new ArrayList<ISettingInfo>();
        SettingInfoFactory factory = SettingInfoFactory.getInstance();


        // If we are not allowed to override settings, do not display language.
        if(mSettingModule.isAllowOverrideDeviceSettings())
        {
            settingsList.add(factory.GenerateSettingsInfo(this,
                    R.string.settings_list_option_language, "",
                    SettingLayout.Layout_Sys, true, 0,
                    mISettingItemClickedListener));
        }

        settingsList.add(factory.GenerateSettingsInfo(this,
                    R.string.settings_list_option_about, "",
                    SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));

        settingsList.add(factory.GenerateSettingsInfo(this,
                R.string.settings_list_option_privacy_policy, "",
                SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));

        settingsList.add(factory.GenerateSettingsInfo(this,
                R.string.settings_list_option_diagnostics, "",
                SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));

        settingsList.add(factory.GenerateSettingsInfo(this,
                R.string.settings_list_option_setup, "",
                SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));

        if (Config.getInstance().getPridatraModule().isActive())
        {
            settingsList.add(factory.GenerateSettingsInfo(this,
                    R.string.settings_list_option_pridatra, "",
                    SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));
        }
        return settingsList;
    }

    /**
     * Create a {@code SettingsInfo} list of Video setting item information
     * for each of the available setting that the XRS application has. This method is
     * called from the MainActivity to show the Video settings list.
     * @return {@code List<ISettingInfo>} object containing the Video setting information.
     */
    public List<ISettingInfo> getVideoSettingsItem()
    {
        // Always returns the camera entry followed by the request-video entry.
        List<ISettingInfo> mSettingsList = new ArrayList<ISettingInfo>();
        SettingInfoFactory mFactory = SettingInfoFactory.getInstance();

        mSettingsList.add(mFactory.GenerateSettingsInfo(this,
                R.string.settings_list_option_camera, "",
                SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));
        mSettingsList.add(mFactory.GenerateSettingsInfo(this,
                R.string.settings_list_option_request_Video, "",
                SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));
        return mSettingsList;
    }

    /**
     * Build Canadian Settings
     * @return list of Settings
     */
    public List<ISettingInfo> getCanadianSettings()
    {
        List<ISettingInfo> settingsList = new ArrayList<ISettingInfo>();
        SettingInfoFactory factory = SettingInfoFactory.getInstance();
        LoginApplication loginApp = LoginApplication.getInstance();

        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        boolean isPrimaryDriver = loginApp.isPrimaryDriverActive();

        // Returns an empty list when there is no driver log or the last operating zone is not
        // Canadian.
        if(driverLog != null && driverLog.isLastOperatingZoneCanadian())
        {
            if (LoginApplication.getInstance().isCoLogin())
            {
                // In a co-login the label names whichever driver is currently active, so the
                // unit-of-distance setting is shown for that driver.
                String name = (isPrimaryDriver) ? loginApp.getDriverName() : loginApp.getCoDriverName();
                settingsList.add(factory.GenerateSettingsInfo(this,
                                        R.string.settings_list_option_hos_unit_of_distance_with_codriver, "",
                                        SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener, name));
            }
            else
            {
                settingsList.add(factory.GenerateSettingsInfo(this,
                                        R.string.settings_list_option_hos_unit_of_distance, "",
                                        SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));
            }
        }

        return settingsList;
    }

    /**
     * Build USA Settings
     * @return list of Settings
     */
    public List<ISettingInfo> getUsaSettings()
    {
        List<ISettingInfo> settingsList = new ArrayList<ISettingInfo>();
        SettingInfoFactory factory = SettingInfoFactory.getInstance();
        LoginApplication loginApp = LoginApplication.getInstance();

        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        boolean isPrimaryDriver = loginApp.isPrimaryDriverActive();

        // Same structure as getCanadianSettings, but gated on the last operating zone being the
        // US; both can return the same entry.
        if(driverLog != null && driverLog.isLastOperatingZoneUs())
        {
            if (LoginApplication.getInstance().isCoLogin())
            {
                String name = (isPrimaryDriver) ? loginApp.getDriverName() : loginApp.getCoDriverName();
                settingsList.add(factory.GenerateSettingsInfo(this,
                                         R.string.settings_list_option_hos_unit_of_distance_with_codriver, "",
                                         SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener, name));
            }
            else
            {
                settingsList.add(factory.GenerateSettingsInfo(this,
                                         R.string.settings_list_option_hos_unit_of_distance, "",
                                         SettingLayout.Layout_Sys, true, 0, mISettingItemClickedListener));
            }
        }

        return settingsList;
    }

    /**
     * This formats the source Size
     * @param s size in bytes
     * @return Returns a string with the size
     */
    public static String formatFileSize(long s)
    {
        // Uses binary units (1 KB = 1024 bytes) and picks the largest unit the size reaches.
        long kb = 1024;
        long mb = (kb * 1024);
        long gb = (mb * 1024);
        String returnString;
        if (s >= gb)
        {
        	float f = (float) s / gb;
        	// Keeps two digits after the decimal point by padding the float's text with zeros and
        	// cutting at the dot plus three. For example, 1536 bytes gives f = 1.5, index = 1, and
        	// "1.5000" cut to "1.50", so the result is "1.50KB".
        	int  index = String.valueOf(f).indexOf(".");

            returnString = ((f + "000").substring(0, index + 3) + "GB");
        }
        else if (s >= mb)
        {
        	float f = (float) s / mb;
        	int  index = String.valueOf(f).indexOf(".");
            returnString = ((f + "000").substring(0, index + 3) + "MB");
        }
        else if (s >= kb)
        {
        	float f = (float) s / kb;
        	int  index = String.valueOf(f).indexOf(".");
            returnString = ((f + "000").substring(0, index + 3) + "KB");
        }
        else
        {
            // Sizes under 1024, including zero, are shown as whole bytes, for example "512B".
            returnString = s + "B";
        }

        return returnString;
    }

    public static String getLastCheckedLanguage ()
    {
        return mLastCheckedLanguage;
    }

    public static void setLastCheckedLanguage(final String language)
    {
        mLastCheckedLanguage = language;
    }

    public static void setBuildFlavorString(final String flavor)
    {
        mBuildFlavorString = flavor;
    }

    /**
     * Returns the flag stored by setBuildEnvironment; it is false until that setter is called.
     */
    public static boolean getBuildEnvironment ()
    {
        return mXRSStandalone;
    }

    public static void setBuildEnvironment(final boolean env)
    {
        mXRSStandalone = env;
    }


    public static List<String> getAvailableLanguages()
    {
        List<String> langList = new ArrayList<String>();
        langList.add(LANG_ENGLISH);
        langList.add(LANG_SPANISH);
        langList.add(LANG_FRENCH);
        return langList;
    }

    @Override
    public void onSetup()
    {
        // Makes repeated setup calls harmless: the base setup runs only when the flag is not
        // already set.
        if(isSetUp())
        {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }

        super.onSetup();
    }

    @Override
    public void onDestroy()
    {
        // Skips teardown when setup never happened. After the base teardown the flag is cleared,
        // so a later onSetup will run the base setup again.
        if(!isSetUp())
        {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }

        super.onDestroy();

        setIsSetUp(false);
    }
}
