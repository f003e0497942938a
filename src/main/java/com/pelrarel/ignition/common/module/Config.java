/*
 * Holds one shared set of module configurations and fills it either from RetrieveModulesResult
 * lists or from raw text lines carrying a "module" key, sending each entry by its upper-cased
 * module name to the matching IModuleConfig. HOS settings live in a map keyed by driver id, whose
 * empty-string entry is the fallback module; line-based loading adds one HOSModule per "drId" it
 * reads. A one-shot latch is released when either loader finishes, and getHosRules waits on it, so
 * a loader must run first or readers of HOS rules block and then get null. Diagnostics and init
 * strings walk the same module fields.
 */
package com.pelrarel.ignition.common.module;

import android.util.Log;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class Config
{
    /**
     * Key of the fallback HOS module in mHosModules; getHosModule returns the entry under this key
     * when no driver-specific module is found.
     */
    private static final String DEFAULT_HOS_MODULE = "";

    public static final String MODULE_UPDATE_TIME = "module_update_time";

    /**
     * Passed with TimeUnit.MINUTES to the latch wait in getHosRules, so a caller waits at most two
     * minutes.
     */
    public static final int INITIALIZATION_TIMEOUT = 2; //minutes

    /**
     * Released once initialize or initializeFromLines finishes; getHosRules blocks on it for up to
     * INITIALIZATION_TIMEOUT minutes.
     */
    private final CountDownLatch initializationLatch = new CountDownLatch( 1 );
    /**
     * Milliseconds slept before each line in initializeFromLines; zero or a negative value skips
     * the sleep.
     */
    private static long mHosProcessingDelay = 0;

    private static Config mInstance = null;
    private final ModHOSRules mHosRules = new ModHOSRules();
    private final ModCRemarks mCRemarks = new ModCRemarks();
    private final DvirModule mDvirModule = new DvirModule();
    private final LoginModule mLoginModule = new LoginModule();
    private final MessagingModule mMessagingModule = new MessagingModule();
    private final RTConfModule mRtConfModule = new RTConfModule();
    private final SettingModule mSettingModule = new SettingModule();
    private final ObcModule mObcModule = new ObcModule();
    private final TripModule mTripModule = new TripModule();
    private final VideoModule mVideoModule = new VideoModule();
    private final PrefilledCommentsModule mPrefilledCommentsModule = new PrefilledCommentsModule();

    /* HOS module keyed by the driver ID */
    private final HashMap<String, HOSModule> mHosModules = new HashMap<>();

    private final PridatraModule mPridatraModule = new PridatraModule();

    private static final String LOG_TAG = "Config";

    private Config()
    {
        // Seeds the fallback HOS entry so that the "HOS" case in initialize and the fallback in
        // getHosModule have a module before any per-driver line is read.
        mHosModules.put(DEFAULT_HOS_MODULE, new HOSModule());
    }

    /**
     * Resets every module field to its defaults; in the HOS map only the fallback entry is reset,
     * and per-driver entries stay in the map unchanged.
     */
    public void setDefaults()
    {
        mHosRules.setDefaults();
        mCRemarks.setDefaults();
        mDvirModule.setDefaults();
        mLoginModule.setDefaults();
        mMessagingModule.setDefaults();
        mSettingModule.setDefaults();
        mRtConfModule.setDefaults();
        mObcModule.setDefaults();
        mTripModule.setDefaults();
        mVideoModule.setDefaults();
        mPrefilledCommentsModule.setDefaults();

        HOSModule defaultHosModule = mHosModules.get(DEFAULT_HOS_MODULE);
        if(defaultHosModule != null)
        {
            defaultHosModule.setDefaults();
        }
    }

    /**
     * Synchronized lazy creation; a new instance gets setDefaults before it is returned, so the
     * first caller receives modules already holding defaults.
     */
    public static synchronized Config getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new Config();
            mInstance.setDefaults();
        }

        return mInstance;
    }

    public static void setHosProcessingDelay(long delayInMillis)
    {
        mHosProcessingDelay = delayInMillis;
    }

    public static long getHosProcessingDelay()
    {
        return mHosProcessingDelay;
    }

    /**
     * For each result with a non-empty name, the matching module is first marked inactive, then
     * activated and initialized once per string in getModulesResult. A module whose result array
     * is empty therefore ends up inactive, and one with two strings gets initialize called twice
     * in order. Unknown names are skipped, and "HOS" always targets the fallback module, never a
     * per-driver one. The latch is released on both the early return and the normal end.
     */
    public void initialize(List<RetrieveModulesResult> moduleList)
    {
        Logger.get().d(LOG_TAG, "initialize(): begin");

        if((moduleList == null) || moduleList.isEmpty())
        {
            Logger.get().d(LOG_TAG, "initialize(): no data to process -- returning");
            initializationLatch.countDown();
            return;
        }

        for(RetrieveModulesResult retrieveModuleResult : moduleList)
        {
            String moduleName = retrieveModuleResult.getModuleName();
            if(StringUtils.isEmpty(moduleName)){
                continue;
            }

            IModuleConfig mc = null;
            // Upper-casing makes the match case-insensitive: "dvir" and "Dvir" both select the
            // DVIR module.
            switch(moduleName.toUpperCase(Locale.getDefault())){
                case "HOS_RULE":
                    mc = mHosRules;     break;
                case "CREM":
                    mc = mCRemarks;     break;
                case "HOS":
                    mc = mHosModules.get(DEFAULT_HOS_MODULE);    break;
                case "DVIR":
                    mc = mDvirModule;   break;
                case "LOGIN":
                    mc = mLoginModule;  break;
                case "MESSAGING":
                    mc = mMessagingModule;   break;
                case "RTCONF":
                    mc = mRtConfModule; break;
                case "SETTING":
                    mc = mSettingModule;break;
                case "RT":
                    mc = mObcModule;    break;
                case "TRIP":
                    mc = mTripModule;   break;
                case "VIDEO":
                    mc = mVideoModule;  break;
                case "PFCM":
                    mc = mPrefilledCommentsModule;  break;
                case "PRIDATRA":
                    mc = mPridatraModule;  break;
                default:
                    break;
            }

            if(mc != null){
                mc.setActive(false);
                String[] sitList = retrieveModuleResult.getModulesResult();
                for(String moduleTxt : sitList){
                    Logger.get().d(LOG_TAG, "initialize(): processing module: " + moduleName);
                    mc.setActive(true);
                    mc.initialize(moduleTxt);
                }
            }
        }

        initializationLatch.countDown();
    }

    /**
     * Unlike initialize, this starts from defaults and activates a module for every line that
     * names it, with no deactivation step, so a module absent from the lines keeps its defaults
     * and prior active flag. Each line is passed whole to the module's initialize, which parses
     * its own fields.
     */
    void initializeFromLines(List<String> lines)
    {
        Logger.get().z(LOG_TAG, "initializeFromLines(): setting defaults");
        setDefaults();

        if ( (lines == null) || lines.isEmpty() ) {
            Logger.get().d(LOG_TAG, "initializeFromLines(): no data to process -- returning");
            initializationLatch.countDown();
            return;
        }

        for ( String line : lines ) {
            // Insert a small delay for HOS processing
            if(getHosProcessingDelay() > 0){
                try {
                    Thread.sleep(getHosProcessingDelay());
                } catch (InterruptedException e) {
                    Logger.get().e(LOG_TAG, "initializeFromLines(): setting defaults", e);
                }
            }

            String sName = StringUtils.getParseValue(line, "module", "");
            if(StringUtils.isEmpty(sName)){
                continue;
            }

            boolean isRelayRestore = false;
            IModuleConfig mc = null;
            switch(sName.toUpperCase(Locale.getDefault())){
                case "HOS_RULE":
                    mc = mHosRules;     break;
                case "CREM":
                    mc = mCRemarks;     break;
                case "HOS": {
                    String driverId = StringUtils.getParseValue(line, "drId", "");
                    // A fresh HOSModule replaces any earlier one for this driver, so a second HOS
                    // line with the same drId discards the first. A line without drId yields an
                    // empty id and so replaces the fallback module.
                    mHosModules.put(driverId, new HOSModule());
                    mc = mHosModules.get(driverId);
                    break;
                }
                case "DVIR":
                    mc = mDvirModule;   break;
                case "LOGIN":
                    mc = mLoginModule;  break;
                case "MESSAGING":
                    mc = mMessagingModule;   break;
                case "RTCONF":
                    mc = mRtConfModule; break;
                case "SETTING":
                    mc = mSettingModule;break;
                case "RT":
                    // RT lines also trigger ObcModule.restoreRelaymodule, run after the module has
                    // been initialized from the line.
                    mc = mObcModule;    isRelayRestore = true; break;
                case "TRIP":
                    mc = mTripModule;   break;
                case "VIDEO":
                    mc = mVideoModule;  break;
                case "PFCM":
                    mc = mPrefilledCommentsModule;  break;
                case "PRIDATRA":
                    mc = mPridatraModule;  break;
                default:
                    break;
            }

            if(mc != null){
                Logger.get().z(LOG_TAG, "initializeFromLines(): processing module: " + sName);
                mc.setActive(true);
                mc.initialize(line);
                if ( isRelayRestore ) {
                    ObcModule.restoreRelaymodule();
                }
            }
        }

        // Reached only when lines is non-empty; the early return for null or empty input releases
        // the latch on its own.
        initializationLatch.countDown();
    }

    /**
     * Appends a header, then either the module's own diagnostic lines or "Inactive", then a blank
     * line that separates this block from the next.
     */
    private void addDiagStrings(List<String> diagStrings, String moduleName, IModuleConfig moduleConfig)
    {
        diagStrings.add("== Module " + moduleName + " ==");
        if (moduleConfig.isActive()) {
            StringUtils.addToList(diagStrings, moduleConfig.getDiagStrings());
        } else {
            diagStrings.add("Inactive");
        }
        diagStrings.add("");
    }

    /**
     * Only the fallback HOS module is reported; per-driver HOS modules in the map do not appear in
     * this list.
     */
    public List<String> getDiagStrings()
    {
        List<String> diagStrings = new ArrayList<>();

        addDiagStrings(diagStrings, "HOS Rules", getInstance().mHosRules);
        addDiagStrings(diagStrings, "CREM", getInstance().mCRemarks);
        HOSModule defaultHosModule = getInstance().mHosModules.get(DEFAULT_HOS_MODULE);
        if(defaultHosModule != null)
        {
            addDiagStrings(diagStrings, "HOS", defaultHosModule);
        }
        addDiagStrings(diagStrings, "DVIR", getInstance().mDvirModule);
        addDiagStrings(diagStrings, "LOGIN", getInstance().mLoginModule);
        addDiagStrings(diagStrings, "RTConf", getInstance().mRtConfModule);
        addDiagStrings(diagStrings, "SETTING", getInstance().mSettingModule);
        addDiagStrings(diagStrings, "OBC", getInstance().mObcModule);
        addDiagStrings(diagStrings, "TRIP", getInstance().mTripModule);
        addDiagStrings(diagStrings, "VIDEO", getInstance().mVideoModule);
        addDiagStrings(diagStrings, "PRE-FILLED COMMENTS", getInstance().mPrefilledCommentsModule);
        addDiagStrings(diagStrings, "PRIDATRA", getInstance().mPridatraModule);
        return diagStrings;
    }

    /**
     * Blocks until a loader has released the latch, returning mHosRules at once on later calls;
     * returns null after the two-minute timeout or if the waiting thread is interrupted, so
     * callers must handle null.
     */
    public ModHOSRules getHosRules()
    {
        try {
            // The exception is built but never thrown, only to log the calling stack so the log
            // shows which caller is waiting.
            Logger.get().z(LOG_TAG, Log.getStackTraceString(new Exception("getHosRules await:")));

            if ( initializationLatch.await( INITIALIZATION_TIMEOUT, TimeUnit.MINUTES ) ) {
                return mHosRules;
            }
            Logger.get().e(LOG_TAG, "getHosRules(): Timeout");
        }
        catch ( InterruptedException ex ) {
            Logger.get().e(LOG_TAG, "getHosRules(): Thread interrupted while waiting initialization", ex);
        }

        return null;
    }

    public ModCRemarks getCRemarks()
    {
        return mCRemarks;
    }

    public DvirModule getDvirModule()
    {
        return mDvirModule;
    }

    /**
     * Falls through to the fallback module when there is no LoginApplication, no logged-in driver,
     * or no HOS line for that driver.
     */
    public HOSModule getHosModule()
    {
        LoginApplication loginApplication = LoginApplication.getInstance();
        if(loginApplication != null) {
            Driver driver = loginApplication.getDriver();
            if(driver != null){
                // When a driver is logged in, returns that driver's module, falling back to the
                // default if no HOS line named the driver.
                HOSModule driverModule = mHosModules.get(driver.getId());
                if(driverModule != null){
                    return driverModule;
                }
            }
        }

        return mHosModules.get(DEFAULT_HOS_MODULE);
    }

    /**
     * When the given id has no module, this falls back to the logged-in driver's module, not
     * straight to the default: with driver "A" logged in and owning a module, asking for unknown
     * "B" returns A's module.
     */
    public HOSModule getHosModule(String driverId) {
        HOSModule out = mHosModules.get(driverId);
        if (out != null) {
            return out;
        } else {
            return getHosModule();
        }
    }

    public LoginModule getLoginModule()
    {
        return mLoginModule;
    }

    public MessagingModule getMessagingModule()
    {
        return mMessagingModule;
    }

    public RTConfModule getRtConfModule()
    {
        return mRtConfModule;
    }

    public SettingModule getSettingModule()
    {
        return mSettingModule;
    }

    public ObcModule getObcModule()
    {
        return mObcModule;
    }

    public TripModule getTripModule()
    {
        return mTripModule;
    }

    public VideoModule getVideoModule()
    {
        return mVideoModule;
    }

    public PrefilledCommentsModule getPrefilledCommentsModule()
    {
        return mPrefilledCommentsModule;
    }

    public PridatraModule getPridatraModule() { return mPridatraModule; }

    /**
     * Only the CREM module contributes, and only while it is active; otherwise the list is empty.
     */
    public List<String> toInitStrings()
    {
        List<String> initStrings = new ArrayList<>();

        if ( mCRemarks.isActive() ) {
            addStringsToList(initStrings, mCRemarks.toInitString());
        }

        return initStrings;
    }

    /**
     * Splits on newlines, trims each piece and keeps only pieces with content, so "x\n  \ny" adds
     * "x" and "y".
     */
    private static void addStringsToList(List<String> list, String inStrings)
    {
        String[] splitStrings = StringUtils.split(inStrings, '\n');
        for (String str : splitStrings) {
            str = StringUtils.trimAll(str);
            if(StringUtils.hasContent(str)) {
                list.add(str);
            }
        }
    }
}
