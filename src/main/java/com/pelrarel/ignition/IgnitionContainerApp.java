/*
 * Boots the application's dependency container and runs its once-only startup sequence. onCreate
 * first builds a minimal container holding only a log and a pub/sub bus, then starts logging,
 * installs this object as the default uncaught exception handler and registers the full set of
 * component factories on that same container. initializeApplication, guarded so that it runs only
 * once, applies host and module defaults and wires four bus events to log and archive maintenance.
 * It also starts a background thread that sets up the application manager and walks a chain of
 * checks: Bluetooth address, cached device info, phone number and session resume, each of which
 * sets an initialization requirement. Other threads block in
 * waitForInitializeApplicationToComplete until that thread sets mIsInitialized and notifies them.
 */
package com.pelrarel.ignition;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import androidx.work.ExistingWorkPolicy;
import androidx.work.WorkManager;

import com.dorderix.androidutils.AndroidUtils;
import com.dorderix.busevents.contract.application.ArchiveExport;
import com.dorderix.busevents.contract.application.ArchiveSetCleanup;
import com.dorderix.busevents.contract.application.LogSetCleanup;
import com.dorderix.busevents.contract.application.LogSetCompleted;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.assist.DemoEvent;
import com.dorderix.driverlog.contract.assist.IDemoEvent;
import com.dorderix.driverlog.contract.gson.IDriverHistoryGson;
import com.dorderix.driverlog.contract.gson.IDriverLogEmailReader;
import com.dorderix.driverlog.contract.gson.IDriverLogReaderV2;
import com.dorderix.driverlog.contract.gson.IEditorGson;
import com.dorderix.driverlog.contract.gson.IMobileAuditGson;
import com.dorderix.driverlog.contract.gson.IUpdateDriverSettingsReader;
import com.dorderix.driverlog.contract.gson.IVehicleUsedGson;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.ui.IEventsUi;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogEntryModifyChecker;
import com.dorderix.driverlog.contract.util.IDriverLogEntrySearcher;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.IDutyStatusLocator;
import com.dorderix.driverlog.contract.util.IEldEventDataCheckManager;
import com.dorderix.driverlog.gson.DriverHistoryGson;
import com.dorderix.driverlog.gson.DriverLogEmailJsonReader;
import com.dorderix.driverlog.gson.DriverLogJsonReaderV2;
import com.dorderix.driverlog.gson.EditorGson;
import com.dorderix.driverlog.gson.MobileAuditGson;
import com.dorderix.driverlog.gson.UpdateDriverSettingsJsonReader;
import com.dorderix.driverlog.gson.VehicleUsedGson;
import com.dorderix.driverlog.storage.DriverLogDatabaseManager;
import com.dorderix.driverlog.ui.EventsUi;
import com.dorderix.driverlog.util.DriverLogEntryFactory;
import com.dorderix.driverlog.util.DriverLogEntryModifyChecker;
import com.dorderix.driverlog.util.DriverLogEntrySearcher;
import com.dorderix.driverlog.util.DriverLogManager;
import com.dorderix.driverlog.util.DriverLogUtils;
import com.dorderix.driverlog.util.DutyStatusLocator;
import com.dorderix.driverlog.util.EldEventDataCheckManager;
import com.dorderix.pridatra.Pridatra;
import com.dorderix.pridatra.contract.IPridatra;
import com.dorderix.geo.CityStateDatabaseManager;
import com.dorderix.geo.GeoTag;
import com.dorderix.geo.contract.ICityStateDatabaseManager;
import com.dorderix.geo.contract.IGeoTag;
import com.dorderix.hos.Hos;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.logview.ILogViewDataGenerator;
import com.dorderix.hos.contract.model.uvareview.IUvaReviewFactory;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.ui.ILogEntryIdGenerator;
import com.dorderix.hos.contract.ui.IUvaReviewRouter;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.hos.contract.util.IHosStateChangeInfoHolder;
import com.dorderix.hos.logview.LogViewDataGenerator;
import com.dorderix.hos.model.uvareview.UvaReviewFactory;
import com.dorderix.hos.ui.HosUi;
import com.dorderix.hos.ui.uvareviewconfirm.UvaReviewRouter;
import com.dorderix.hos.util.DriverLogEntryHolder;
import com.dorderix.hos.util.HosStateChangeInfoHolder;
import com.dorderix.hos.util.LogEntryIdGenerator;
import com.dorderix.logger.FilteredLog;
import com.dorderix.logger.contract.ILog;
import com.dorderix.messaging.Messaging;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.IMessagingApplication;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.messaging.contract.form.IImage;
import com.dorderix.messaging.contract.http.collector.IFormMessagePictureHandle;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.contract.http.collector.ISyncDeletedMessages;
import com.dorderix.messaging.contract.http.collector.ISyncFormMessage;
import com.dorderix.messaging.contract.http.collector.ISyncInboxMessage;
import com.dorderix.messaging.contract.http.collector.ISyncNewMessages;
import com.dorderix.messaging.contract.http.collector.ISyncRecallMessage;
import com.dorderix.messaging.contract.http.collector.ISyncSentMessageChanges;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.IPolygonPoint;
import com.dorderix.messaging.contract.trip.entity.ISite;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.messaging.form.FormMessageData;
import com.dorderix.messaging.form.FormTemplateCategory;
import com.dorderix.messaging.form.Image;
import com.dorderix.navigator.NavigatorProvider;
import com.dorderix.navigator.contract.INavigatorProvider;
import com.dorderix.obc.communication.bluetooth.BluetoothConfig;
import com.dorderix.obc.contract.communication.IBluetoothConfig;
import com.dorderix.obc.contract.file.IRelayFileUploader;
import com.dorderix.obc.contract.manager.IDriverCredentialManager;
import com.dorderix.obc.contract.manager.IObcFactory;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.rt2.file.IRt2FileUploader;
import com.dorderix.obc.file.RelayFileUploader;
import com.dorderix.obc.manager.DriverCredentialManager;
import com.dorderix.obc.manager.ObcFactory;
import com.dorderix.obc.manager.ObcManager;
import com.dorderix.obc.rt2.file.Rt2FileUploader;
import com.dorderix.portableioc.PortableIoC;
import com.dorderix.portableioc.contract.ICallback;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.stream.IgnitionSerializer;
import com.dorderix.stream.TransactionStream;
import com.dorderix.stream.contract.ISerializer;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StorageAccess;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.MainHandler;
import com.dorderix.vehicle.contract.IEngineState;
import com.dorderix.xrselddatafile.EldDataFileBuilder;
import com.dorderix.xrselddatafile.EldEventDataCheck;
import com.dorderix.xrselddatafile.contract.IEldDataFileBuilder;
import com.dorderix.xrselddatafile.contract.IEldEventDataCheck;
import com.dorderix.xrsvehicledatareporting.PerformanceMonitoring;
import com.dorderix.xrsvehicledatareporting.VehicleDataReporting;
import com.dorderix.xrsvehicledatareporting.contract.IPerformanceMonitoring;
import com.dorderix.xrsvehicledatareporting.contract.IVehicleDataReporting;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.UdpEventProcessor;
import com.pelrarel.ignition.application.hos.graphiclog.logic.DiagnosticMalfunctionHeaderCalculator;
import com.pelrarel.ignition.application.hos.widget.HosRulesetClockWidgetFactory;
import com.pelrarel.ignition.application.logfile.ArchiveFilesExporter;
import com.pelrarel.ignition.application.logfile.ExportArchiveFilesWorker;
import com.pelrarel.ignition.application.logfile.LogFileManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.FieldTypeValue;
import com.pelrarel.ignition.application.trip.entity.PolygonPoint;
import com.pelrarel.ignition.application.trip.entity.Site;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.vehicle.engine.EngineState;
import com.pelrarel.ignition.application.wifi.IWiFiNetworkManager;
import com.pelrarel.ignition.application.wifi.LegacyWiFiNetworkManager;
import com.pelrarel.ignition.application.wifi.WiFiNetworkManager;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.IFleet;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.common.module.VehicleDataReportingModule;
import com.pelrarel.ignition.http.MobileCollectorURLUtils;
import com.pelrarel.ignition.http.collector.FormMessagePictureHandle;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;
import com.pelrarel.ignition.http.collector.SyncDeletedMessages;
import com.pelrarel.ignition.http.collector.SyncFormMessage;
import com.pelrarel.ignition.http.collector.SyncInboxMessage;
import com.pelrarel.ignition.http.collector.SyncNewMessages;
import com.pelrarel.ignition.http.collector.SyncRecallMessage;
import com.pelrarel.ignition.http.collector.SyncSentMessageChanges;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.util.IKeyValueDatabaseHelper;
import com.pelrarel.ignition.lib.util.KeyValueDatabaseHelper;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.logger.LogArchivePruner;
import com.pelrarel.ignition.logger.LogArchiveWorker;
import com.pelrarel.ignition.service.task.HosObcEntryStore;
import com.pelrarel.ignition.service.task.UdpDiagnosticRecordHolder;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.model.IRuleHistoryGson;
import com.pelrarel.ignition.session.model.RuleHistoryGson;

import de.halfbit.tinybus.TinyBus;

import java.util.Locale;

/**
 * The following class provides functionality to support two container initialization modes: minimal and full.  The
 * minimal container initialization mode is executed during the application onCreate gate.
 */
public class IgnitionContainerApp extends IgnitionApp implements Thread.UncaughtExceptionHandler
{
    private static final String     LOG_TAG                          = "IgnitionContainerApp";
    /**
     * Monitor shared by the background initializer and waitForInitializeApplicationToComplete. The
     * initializer holds it for its whole run and calls notifyAll on it after setting
     * mIsInitialized. A waiter checks the flag under this same lock, so it either sees true or is
     * already waiting when the notification comes.
     */
    private static final Object     mInitializationSyncObject        = new Object();
    /**
     * Serializes entry to initializeApplication so that only one caller can pass the in-progress
     * check and start the background initializer. It is held only while the synchronous setup in
     * that method runs, not while the background thread works.
     */
    private static final Object     mBeginInitializationSyncObject   = new Object();

    // Keep a reference to the previously installed uncaught exception handler so it is still invoked after this
    // container handler executes.
    private static Thread.UncaughtExceptionHandler  mOriginalUncaughtExceptionHandler;
    /**
     * Becomes true only inside the background initializer, while mInitializationSyncObject is
     * held. initializeApplication and isInitialized read it without that lock, so in
     * initializeApplication it serves only as an early exit, and the recheck under
     * mBeginInitializationSyncObject decides.
     */
    private boolean                                 mIsInitialized;
    /**
     * Set to true by initializeApplication before the background initializer starts, and reset to
     * false by that thread when it finishes. A second initializeApplication call made while the
     * background work is running therefore returns early instead of starting another thread.
     */
    private boolean                                 mIsInitializing;
    /**
     * Assigned inside the IPubSub factory of MinimalContainerInitializationProvider, not in this
     * class's own methods, so it stays null until IPubSub has been resolved. subscribeBusEvents
     * posts to it and depends on onCreate having resolved IPubSub first.
     */
    private MainHandler                             mMainHandler;
    /**
     * Bus resolved in onCreate; subscribeBusEvents subscribes the four event handlers below to it.
     */
    private IPubSub                                 mPubSub;
    /**
     * Handler for finished log sets, built by setUpLogsCompleteEventWork. The task posted by
     * subscribeBusEvents reads this field when it runs on the main thread, so the field must be
     * assigned before that.
     */
    private IEvent<LogSetCompleted>                 mLogSetCompleted;
    /**
     * Handler for archive export requests, built by setUpArchiveExportWork before subscription.
     */
    private IEvent<ArchiveExport>                   mArchiveExport;
    /**
     * Handler that starts archive pruning, built by setUpArchiveSetCleanup before subscription.
     */
    private IEvent<ArchiveSetCleanup>               mArchiveSetCleanup;
    /**
     * Handler that starts log-set pruning, built by setUpLogSetCleanup before subscription.
     */
    private IEvent<LogSetCleanup>                   mLogSetCleanup;

    /**
     * Unique work name for log archiving. Work is enqueued under this name with
     * ExistingWorkPolicy.KEEP, so a request arriving while an earlier one with the same name is
     * still pending or running is dropped, and at most one archive job waits at a time.
     */
    private final String ZIP_LOG_FILES = "zipLogFiles";

    /**
     * Construct new instance of application
     */
    public IgnitionContainerApp()
    {
        super();
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        // One AndroidUtils instance is shared by DTDateTime and PerformanceTimer. Both are
        // initialized here, before any container is built and before initializeApplicationManager
        // constructs its PerformanceTimer.
        AndroidUtils androidUtils = new AndroidUtils();
        DTDateTime.init(androidUtils);
        PerformanceTimer.init(androidUtils);

        // Initialize container, register minimal components
        initializeMinimalContainer();

        // Use the InversionOfControl pattern to access IPortableIoC
        IPortableIoC ioc = Container.getInstance();

        // Initialize logging with the log registered in the container.
        Logger.init(ioc.resolve(ILog.class));

        // First log call of the process. It comes after Logger.init, which received the ILog
        // resolved from the minimal container, which is why the minimal container has to be built
        // before anything logs.
        Logger.get().d(LOG_TAG, "onCreate(): begin");

        // Granting the install packages permission
        this.setInstallPackagesPermission(true);

        // Logger output starts only when permissionsGranted() holds. On Android Q and later the
        // StorageAccess permission check must also pass; on older versions the first check alone
        // decides. If the checks fail, the logger is initialized but not started at this point.
        if ( permissionsGranted() ) {

            if (PermissionUtils.isAndroidQOrGreater()) {
                StorageAccess storageAccess = new StorageAccess(this);
                if (storageAccess.hasStorageAccessPermission()) {
                    Logger.get().start();
                }
            } else {
                // Start logging early.
                Logger.get().start();
            }
        }

        // Resolving IPubSub runs the factory registered by MinimalContainerInitializationProvider,
        // which also assigns mMainHandler. Application.onCreate runs on the main thread, so the
        // factory takes its direct TinyBus construction branch here rather than posting and
        // waiting.
        mPubSub = ioc.resolve( IPubSub.class );

        // After the initial logger initialization, install the uncaught exception handler.
        mOriginalUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // From here on, an uncaught exception on any thread reaches uncaughtException below. That
        // method logs it, stops the logger and then passes it to the handler saved on the previous
        // line.
        Thread.setDefaultUncaughtExceptionHandler( this );

        // Register the full set of components on top of the minimal container.
        initializeFullContainer(false);
    }

    @Override
    public void initializeApplication()
    {
        // Early exit once initialization has finished, checked without the lock. Two callers can
        // both see false here, so the real once-only test is repeated inside the synchronized
        // block.
        if(!mIsInitialized)
        {
            synchronized(mBeginInitializationSyncObject)
            {
                Logger.get().d(LOG_TAG, "initializeApplication()");
    
                // Rejects a later caller both while the background initializer is still running
                // (mIsInitializing) and after it has finished. Without the mIsInitializing test, a
                // call made before the background thread completes would rerun all the setup below
                // and start another initializer thread.
                if(mIsInitializing || mIsInitialized)
                {
                    Logger.get().d(LOG_TAG, "initializeApplication(): Initialization already in progress or complete");
                    return;  // Already initializing or initialized.
                }
    
                // Set before any setup step, so the flag already covers the whole span between
                // this call and the background thread's completion. Only that thread clears it.
                mIsInitializing = true;
    
                // Base class initialization runs inside the lock, before SysLog, the device
                // session migration and the host settings below.
                super.initializeApplication();
    
                // SysLog initialization needs to be required before any usage.
                SysLog.initializeSysLog(getContext());
    
                // Migrate device session data, if necessary.
                DeviceSession.getInstance().performMigrationForDeviceSessionFile();
    
                // Determine whether this device is cellular capable.
                DeviceUtils.setForceCellularCapable(false);
                // setForceCellularCapable(false) on the previous line comes before this detection
                // call, so the detected capability is not forced on. validateCachedInfoExists
                // later reads DeviceUtils.isDeviceCellularCapable() when deciding whether missing
                // SSO info blocks initialization.
                DeviceUtils.determineCellularCapability();
    
                // Set the default mobile collector host.
                // The host server's address comes from the host_address setting.
                final String hostAddress = getString(com.pelrarel.xrsmainlibs.R.string.host_address);
                // The host string comes from the host_address resource and is paired with the
                // fixed label "CA2". The same label is passed below as the build flavor string and
                // appears in the ETS environment tag.
                MobileCollectorURLUtils.Host defaultHost = new MobileCollectorURLUtils.Host(hostAddress, "CA2");
                Logger.get().d( LOG_TAG, "initializeApplication(): Setting default host to " + defaultHost );
    
                MobileCollectorURLUtils mobileCollectorURLUtils = MobileCollectorURLUtils.getInstance();
                // The default host must be set before the URL is built, because the hostname
                // passed to buildMobileCollectorURL is read back from this same
                // MobileCollectorURLUtils instance.
                mobileCollectorURLUtils.setDefaultHost( defaultHost );
    
                // Build the mobile collector URL from the configured host name.
                HttpRequest.buildMobileCollectorURL(mobileCollectorURLUtils.getHostname() );
                Logger.get().i( LOG_TAG, "initializeApplication(): Current configured host is " + mobileCollectorURLUtils.getHost() );
    
                HOSModule.setETSDefaults("https://" + hostAddress + "/eds/files", "https://" + hostAddress + "/eds/status", "https://" + hostAddress + "/eds/health", "environment:OT1-CA2", "rdcMobileCa2");
                HOSModule.setDefaultYmgfDefault(false);
                HOSModule.setDefaultMultiAuthorityEnabled(false);

                VehicleDataReportingModule.setDefaults("https://" + hostAddress + "/deviceintegrator/api/", true);

                SettingsApplication.setBuildFlavorString("CA2");
                SettingsApplication.setBuildEnvironment(false);
    
                // Device ids must be 6 to 32 characters drawn from letters, digits and '+'. The
                // maximum length set on the next line is 32, the same as the regex upper bound, so
                // the two limits agree.
                DeviceUtils.setDeviceIdTextRegex("^([A-Za-z+0-9]{6,32})$");
                DeviceUtils.setDeviceIdMaximumLength(32);
    
                // Only the part before the first colon is kept, so a host_address of the form
                // name:port gives name. A value without a colon is passed through whole.
                SettingModule.setDftLogUploadUrl(hostAddress.split(":")[0]);
    
                // Starts the background thread and returns at once. The setup calls below
                // therefore run alongside the application manager initialization, and
                // mIsInitialized is still false when initializeApplication returns.
                initializeApplicationManager();
    
                // The four handler objects are created before subscribeBusEvents, so the task it
                // posts finds them assigned. Subscription itself happens later, when the main
                // thread runs that posted task.
                setUpLogsCompleteEventWork();
                setUpLogSetCleanup();
                setUpArchiveExportWork();
                setUpArchiveSetCleanup();
                subscribeBusEvents();
    
                Logger.get().d(LOG_TAG, "initializeApplication(): end");
            }
        }
    }

    /**
     * Builds the LogSetCompleted handler but does not subscribe it; subscribeBusEvents subscribes
     * it in Mode.Background.
     */
    private void setUpLogsCompleteEventWork() {
        mLogSetCompleted = new IEvent<LogSetCompleted>() {
            @Override
            public void onEvent(LogSetCompleted logSetCompleted) {

                LogSetCompleted.ArchiveTriggerType archiveTriggerType = logSetCompleted.getArchiveFilesExportTrigger();
                Logger.get().z(LOG_TAG, "onEvent(): LogSetComplete, trigger: " + archiveTriggerType);

                // With mobile log archiving disabled in Config, no archive job is queued and only
                // log-set pruning runs, with false as its argument. With archiving enabled,
                // pruning is not started here; the archive worker is queued instead, carrying the
                // event's trigger type.
                if(Config.getInstance().getSettingModule().isMobileLogArchiveEnabled() == false) {
                    Logger.get().d(LOG_TAG, "onEvent(): Mobile Log Archive Trigger Disabled" + archiveTriggerType);
                    // In the background, start the logset pruning
                    LogFileManager.getInstance().startLogsetPruning(false);
                }
                else
                {
                    // beginUniqueWork with KEEP under ZIP_LOG_FILES discards this request if an
                    // archive request with that name is still pending or running. A burst of
                    // LogSetCompleted events therefore leaves at most one job queued, and the
                    // trigger types of the discarded requests are not archived.
                    WorkManager.getInstance(IgnitionApp.getContext()).
                            beginUniqueWork( ZIP_LOG_FILES,
                                    ExistingWorkPolicy.KEEP,
                                    LogArchiveWorker.createOneTimeRequest(archiveTriggerType))
                            .enqueue();
                }
            }
        };
    }

    /**
     * Builds the LogSetCleanup handler. A null event is ignored; otherwise pruning starts with the
     * event's own archive-enabled flag, not the Config setting read by the LogSetCompleted
     * handler.
     */
    private void setUpLogSetCleanup()
    {
        mLogSetCleanup = new IEvent<LogSetCleanup>() {
            @Override
            public void onEvent(LogSetCleanup logSetCleanupData) {
                if ( logSetCleanupData != null )
                {
                    Logger.get().d(LOG_TAG, "Received LogSetCleanup event. Performing cleanup. pruning");
                    LogFileManager.getInstance().startLogsetPruning(logSetCleanupData.isLogArchiveEnabled());
                }
            }
        };
    }

    /**
     * Builds the ArchiveSetCleanup handler. It ignores the event's contents and only starts
     * archive pruning through LogArchivePruner.getInstance().
     */
    private void setUpArchiveSetCleanup()
    {
        mArchiveSetCleanup = new IEvent<ArchiveSetCleanup>() {
            @Override
            public void onEvent(ArchiveSetCleanup archiveSetCleanupData) {
                Logger.get().d(LOG_TAG, "Received ArchiveSetCleanup event. Performing cleanup.");
                // In the background, start the archive pruning
                LogArchivePruner.getInstance().startArchivePruning();
            }
        };
    }

    /**
     * Subscription is posted to the main thread through mMainHandler, the thread the bus is
     * constructed on by the IPubSub factory. Each handler is registered with Mode.Background.
     * mMainHandler must already be set here, which is the case once onCreate has resolved IPubSub.
     */
    private void subscribeBusEvents()
    {
        mMainHandler.post(()->
        {
            mPubSub.subscribe( mLogSetCompleted, Mode.Background);
            mPubSub.subscribe( mArchiveExport, Mode.Background );
            mPubSub.subscribe( mLogSetCleanup, Mode.Background );
            mPubSub.subscribe( mArchiveSetCleanup, Mode.Background );
        });
    }

    /**
     * Builds the ArchiveExport handler, which chooses an ArchiveFilesExporter call from the
     * event's numeric trigger.
     */
    private void setUpArchiveExportWork()
    {
        mArchiveExport = new IEvent<ArchiveExport>() {
            @Override
            public void onEvent(ArchiveExport archiveExportData) {
                int trigger = archiveExportData.getMobileLogExportTrigger();
                Logger.get().z(LOG_TAG, "onEvent(): ArchiveExport, trigger: " + trigger);
                ArchiveFilesExporter logFileExporter = ArchiveFilesExporter.getInstance( IgnitionApp.getContext() );

                // Trigger 3 is handled before ExportArchiveFilesWorker.checkMobileExporterTriggers
                // is called, and without it: the event's date range is exported and tagged
                // DOWN_LINK_EXPORT. Every other value must pass that check first.
                if( trigger == 3 ) {
                    logFileExporter.exportMultipleArchiveFiles(archiveExportData.getFromDate(), archiveExportData.getToDate(), LogSetCompleted.ArchiveTriggerType.DOWN_LINK_EXPORT);
                }
                else if ( ExportArchiveFilesWorker.checkMobileExporterTriggers( trigger ) )
                {
                    // Among the values that pass the check, only 1 (one named file, tagged
                    // AUTO_EXPORT) and 4 (a date range, tagged DRIVER_EXPORT) export anything. For
                    // example, a value of 2 that passed the check would export nothing and log
                    // nothing, while a value that fails the check reaches the info log below.
                    if( trigger == 1 ) {
                        logFileExporter.exportArchiveFile(archiveExportData.getExportFileName(), LogSetCompleted.ArchiveTriggerType.AUTO_EXPORT);
                    }
                    else if( trigger == 4 )
                    {
                        logFileExporter.exportMultipleArchiveFiles(archiveExportData.getFromDate(), archiveExportData.getToDate(), LogSetCompleted.ArchiveTriggerType.DRIVER_EXPORT);
                    }

                }
                else
                {
                    Logger.get().i(LOG_TAG, "onEvent(): ArchiveExport checkMobileExporterTriggers returned false for " + trigger);
                }
            }
        };
    }

    /**
     * Let's other app components wait for initializeApplication to complete
     */
    @Override
    public void waitForInitializeApplicationToComplete() throws InterruptedException
    {
        Logger.get().z(LOG_TAG, "waitForInitializeApplicationToComplete()");

        // Waits on the same lock the background initializer holds for its whole run. A caller that
        // arrives mid-run blocks on entry until the initializer finishes, then finds
        // mIsInitialized true and returns without waiting.
        synchronized(mInitializationSyncObject)
        {
            // A caller that arrives before the background thread has taken the lock waits for its
            // notifyAll. If initializeApplication is never called, no thread ever notifies, and
            // this call blocks until the caller is interrupted.
            if(!mIsInitialized)
            {
                mInitializationSyncObject.wait();
            } else {
                Logger.get().z(LOG_TAG, "waitForInitializeApplicationToComplete() mIsInitialized");
            }
        }
    }

    /**
     * Determine if the application is initialized.
     *
     * @return returns true if the application is initialized
     */
    @Override
    public boolean isInitialized()
    {
        // Reads the flag without taking mInitializationSyncObject. Callers that need to block
        // until initialization ends use waitForInitializeApplicationToComplete instead.
        return mIsInitialized;
    }

    /**
     * Log the memory trim level.
     */
    @Override
    public void onTrimMemory(int level)
    {
        // Locale.US keeps the formatted level as plain ASCII digits whatever the device locale is.
        Logger.get().z(LOG_TAG, String.format( Locale.US, "onTrimMemory(): level=%1$d", level));
        super.onTrimMemory(level);
    }


    /**
     * Called when low memory condition detected.
     */
    @Override
    public void onLowMemory()
    {
        Logger.get().w(LOG_TAG, "onLowMemory(): condition detected");
        super.onLowMemory();
    }

    /**
     * Terminate method is only for use with the emulator.
     */
    @Override
    public void onTerminate()
    {
        Logger.get().e(LOG_TAG, "onTerminate(): condition detected");
        super.onTerminate();
    }

    // This will be called on an unhandled exception. Note that data/app may no longer be consistent.
    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
        // Logs at wtf level with the thread's id and name, then stops the logger before passing
        // the exception on, so logging has already been shut down when the previous default
        // handler runs.
        Logger.get().wtf(LOG_TAG, String.format( Locale.US, "Fatal uncaught exception in Thread id(%1$d), name(%2$s)", thread.getId(), thread.getName() ), throwable);
        Logger.get().stop();
        // The handler that was the default before onCreate replaced it receives the exception
        // next. If that handler returns, System.exit(1) on the next line ends the process.
        mOriginalUncaughtExceptionHandler.uncaughtException(thread, throwable);
        System.exit(1);
    }

    /**
     * Background task to initialize the IgnitionApp.
     */
    private void initializeApplicationManager()
    {     
       // The initializer runs on a new thread so that initializeApplication returns without
       // waiting for it. It holds mInitializationSyncObject from start to finish, which makes any
       // waiter block until it is done.
       new Thread(new Runnable()
       {
          @Override
          public void run()
          {
             synchronized(mInitializationSyncObject)
             {
                 double elapsed;

                // initializeApplication's flag checks already prevent a second start while
                // mIsInitializing or mIsInitialized is set; this test is a second guard, made
                // under the initialization lock.
                if(mIsInitialized)
                {
                    Logger.get().d(LOG_TAG, "initializeApplicationManager(): Already initialized.");
                    return;  // Already initialized.
                }

                Logger.get().d(LOG_TAG,"initializeApplicationManager(): start");

                PerformanceTimer performanceTimer;
                performanceTimer = new PerformanceTimer();
                // The timer starts before the storage reclaim, so the elapsed time logged at the
                // end covers the reclaim, the application manager setup and the Bluetooth retry
                // loop. That loop alone can add about five seconds.
                performanceTimer.start();

                Logger.get().d(LOG_TAG,"initializeApplicationManager(): reclaiming database storage space");
                RecStoreUtils.getInstance(IgnitionApp.getContext()).reclaimSpace();

                ApplicationManager applicationManager = ApplicationManager.getInstance();

                // Perform application specific setup
                applicationManager.onCreate();
                // Standard application setup follows the manager's own onCreate. Both run on this
                // background thread, inside the initialization lock and after the database space
                // has been reclaimed.
                applicationManager.onSetupStandardApplications();

                // Check for the Bluetooth address and continue initialization
                askForBtAddress();

                // At this point we are initialized and allow other threads to use the
                // IgnitionApp.
                Logger.get().d(LOG_TAG,"initializeApplicationManager(): notifying all");
                // The flags are changed together and notifyAll follows while the lock is still
                // held, so woken waiters resume only after this block exits, and then see
                // mIsInitialized true. If any step above throws, this point is never reached:
                // mIsInitializing stays true and no waiter is notified.
                mIsInitialized    = true;
                mIsInitializing   = false;
                mInitializationSyncObject.notifyAll();

                elapsed = performanceTimer.getElapsedTimeAtThisPointFromStart();

                // %1$.6f prints the elapsed seconds with six decimals, for example 5.123456. This
                // log still runs before the lock is released.
                Logger.get().d(LOG_TAG, String.format(Locale.US, "initializeApplicationManager(): end total initialization time: %1$.6f seconds", elapsed));
             }
          }
       }).start();
    }

    /**
     * Method to perform base, minimal container initialization.
     */
    private void initializeMinimalContainer()
    {
        // Build the container from this application base implementation class.
        MinimalContainerInitializationProvider initializationProvider =
               new MinimalContainerInitializationProvider(new PortableIoC());

        // Hands Container a provider whose fresh PortableIoC receives only the ILog and IPubSub
        // registrations. onCreate needs this in place before Logger.init and the IPubSub resolve.
        Container.init(initializationProvider);
    }

    /**
     * Method to perform full container initialization.
     *
     * @param isIncludeMinimalContainerInitialization If true, will perform minimal container initialization
     *      prior to full initialization.
     */
    private void initializeFullContainer( boolean isIncludeMinimalContainerInitialization )
    {
        IPortableIoC useContainer;

        // With true, a new PortableIoC is created and the provider registers ILog and IPubSub on
        // it again before the full set. With false, which is what onCreate passes, the full set is
        // added to the container from the minimal step, and the ILog and IPubSub registrations
        // already there are kept.
        if ( isIncludeMinimalContainerInitialization )
        {
            // Create a new container.
            useContainer = new PortableIoC();
        }
        else
        {
            // PortableIoC is mutable, so we can register on top of one that was set up during minimal initialization.
            // Use the already set up container.
            useContainer = Container.getInstance();
        }

        // Build the container from this application base implementation class.
        Container.IInitializationProvider initializationProvider =
            new IgnitionContainerAppContainerInitializationProvider( useContainer, isIncludeMinimalContainerInitialization );

        // This second Container.init installs the full provider. On the false path it wraps the
        // same container instance already in use, so earlier registrations stay reachable
        // alongside the new ones.
        Container.init( initializationProvider );
    }

    // Checks for the bluetooth address, retrying a few times before giving up
    private void askForBtAddress()
    {
        // Goes through loops to ask for the bluetooth address
        IBluetoothConfig btConfig = Container.getInstance().resolve(IBluetoothConfig.class);
        // Set only when an attempt succeeds; after the loop it decides, together with the emulator
        // check, whether the initialization chain continues.
        boolean foundAddress = false;
        // Up to five attempts, one second apart. The pause also follows the fifth failed attempt,
        // so a device with no address on which isDeviceIvgAbbCapable() is false spends about five
        // seconds here.
        for (int index = 0; index < 5; ++index)
        {
            long bluetoothAddress = btConfig.getBtAddress();
            // -1 is the value treated as no Bluetooth address. A device for which
            // DeviceUtils.isDeviceIvgAbbCapable() is true passes on the first attempt whatever the
            // address reads. Success resets the requirement to NONE.
            if ((bluetoothAddress != -1) || (DeviceUtils.isDeviceIvgAbbCapable()))
            {
                foundAddress = true;
                Logger.get().d(LOG_TAG, "bluetoothAddress: " + bluetoothAddress);
                setInitializationRequirement(InitializationRequirement.NONE);
                break;
            }

            // Each failed attempt records BLUETOOTH_CAPABLE_REQUIREMENT. If all five fail on a
            // device that is not an emulator, that requirement stays in force and the cached-info
            // check below is skipped.
            setInitializationRequirement(InitializationRequirement.BLUETOOTH_CAPABLE_REQUIREMENT);

            // Recheck again in a second
            GenUtils.pause(1000);
        }

        // On an emulator the chain continues even without an address. The
        // BLUETOOTH_CAPABLE_REQUIREMENT left by the failed attempts is then replaced, because
        // validateCachedInfoExists sets a requirement in each of its branches.
        if (GenUtils.isEmulator() || foundAddress)
        {
            // Continue with the cached info check on an emulator or once an address was found
            validateCachedInfoExists();
        }
    }

    // Checks if the cached info exists and if it does get it to get the next step
    private void validateCachedInfoExists()
    {
        DeviceSession deviceInfo = DeviceSession.getInstance();
        // Holds the same result as the isWorkflowAppInstalled() call below; it appears only in the
        // log message of the no-cache branch.
        boolean countryIncompatible = IgnitionGlobals.isWorkflowAppInstalled();
        // Without cached info, the chain stops here with CACHED_INFO_REQUIREMENT: neither the
        // phone check nor the login flag change runs.
        if (deviceInfo.isCachedInfoAvailable())
        {
            Logger.get().d(LOG_TAG, "validateCachedInfoExists(): step 2: cached info is available");

            // Missing SSO info blocks only a cellular-capable device that does not have the
            // workflow app installed. For example, a device without cellular capability and
            // without cached SSO info still gets NONE.
            if (deviceInfo.isCachedSsoInfoAvailable() || IgnitionGlobals.isWorkflowAppInstalled() || !DeviceUtils.isDeviceCellularCapable())
            {
                // Cached SSO info is available or this device does not have a cellular association.
                Logger.get().d(LOG_TAG, "validateCachedInfoExists(): SSO info is available");
                setInitializationRequirement(InitializationRequirement.NONE);
            }
            else
            {
                // Cached SSO info is not available and not including workflow app and this device has a cellular association.
                Logger.get().d(LOG_TAG, "validateCachedInfoExists(): SSO info not available");
                setInitializationRequirement(InitializationRequirement.SSO_INFO_MISSING);
            }

            // Runs after either SSO branch. When the phone check fails it replaces the requirement
            // just set with PHONE_NUMBER_VERIFICATION_REQUIREMENT.
            accessPhoneNumber();

            LoginApplication loginApplication = LoginApplication.getInstance();
            // Runs whatever the phone check's outcome, so the first-to-login flag is cleared
            // whenever cached info exists.
            loginApplication.setFirstToLogin(false);
        }
        else
        {
            Logger.get().d(LOG_TAG, String.format("validateCachedInfoExists(): step 2: cached info is not available. %1$b", countryIncompatible));
            setInitializationRequirement(InitializationRequirement.CACHED_INFO_REQUIREMENT);
        }
    }

    // Clear all application user data
    private void clearData()
    {
        Logger.get().w(LOG_TAG, "clearData(): Clearing application data.");
    
        // getSystemService can return null; in that case no data is cleared and only a warning is
        // logged.
        Object activityManagerObject = getSystemService(Context.ACTIVITY_SERVICE);
        if( activityManagerObject == null )
        {
            Logger.get().w(LOG_TAG, "clearData(): Unable get activity manager to clear application data. This might result in application errors.");
            return;
        }
    
        ActivityManager activityManager = (ActivityManager)activityManagerObject;
        // clearApplicationUserData returns false when the request could not be made. Both failure
        // paths only log a warning and return; nothing is reported back to the caller.
        if( activityManager.clearApplicationUserData() == false )
        {
            Logger.get().w(LOG_TAG, "clearData(): Failed to clear application data. This might result in application errors.");
            return;
        }
    }

    // Verifies the cached phone number against the device and continues initialization accordingly
    private void accessPhoneNumber()
    {
        // On a match, global settings synchronization starts before the attempt to resume driver
        // sessions. On a mismatch neither runs, and PHONE_NUMBER_VERIFICATION_REQUIREMENT is set.
        if (verifyCachedAndDevicePhoneNumber())
        {
            Logger.get().d(LOG_TAG, "accessPhoneNumber(): step 3: cached info and device phone number verified");
            initiateGlobalSettingSynchronization();
            resumeLoginSession();
        }
        else
        {
            Logger.get().d(LOG_TAG, "accessPhoneNumber(): step 3: cached info and device phone number not verified");
            setInitializationRequirement(InitializationRequirement.PHONE_NUMBER_VERIFICATION_REQUIREMENT);
        }
    }

    /**
     * Returns true when the device phone number is unknown or matches the cached device id.
     */
    private boolean verifyCachedAndDevicePhoneNumber()
    {
        // The cached device id is the value compared against the device's phone number. It passes
        // through StringUtils.notNullStr before the comparison.
        String phoneNumber = StringUtils.notNullStr(DeviceSession.getInstance().getDeviceId());
        String devicePhoneNumber = DeviceUtils.getPhoneNumber();

        // Only a device number that is non-empty and differs from the cached id fails; a device
        // number that StringUtils.isEmpty treats as empty always passes. For example: cached A
        // with device B fails, cached A with an empty device number passes, and cached A with
        // device A passes.
        if (!StringUtils.isEmpty(devicePhoneNumber) && !phoneNumber.equals(devicePhoneNumber))
        {
            // this is possibly a new device or a device that was renamed. Just go through the normal validation
            return false;
        }
        else
        {
            return true;
        }
    }

    // Tries to resume incomplete driver sessions when no driver is logged in.
    private void resumeLoginSession()
    {
        // Nothing is resumed unless this IgnitionGlobals app check is true and no driver is logged
        // in. Either outcome of the resume attempt is only logged; nothing else depends on it.
        if (IgnitionGlobals.isMilesAheadAppInstalled())
        {
            LoginApplication loginApp = LoginApplication.getInstance();
            if (loginApp != null && loginApp.isLogin() == false)
            {
                Logger.get().i(LOG_TAG, "Attempting to resume any incomplete driver sessions");

                if (loginApp.tryResumeDriverSessions())
                {
                    Logger.get().i(LOG_TAG, "Resumed session");
                }
                else
                {
                    Logger.get().i(LOG_TAG, "No driver sessions were resumed");
                }
            }
        }
    }

    // Registers the minimal set of components: the log and the pub/sub bus.
    private class MinimalContainerInitializationProvider implements Container.IInitializationProvider
    {
        /**
         * The container that getContainer hands to Container. The subclass passes its own
         * container up to this field, so both providers can register into one instance.
         */
        private final IPortableIoC mContainer;

        MinimalContainerInitializationProvider(IPortableIoC container)
        {
            mContainer = container;
        }

        @Override
        public IPortableIoC getContainer()
        {
            return mContainer;
        }

        @Override
        public void initializeContainer(IPortableIoC container)
        {
            // Builds a FilteredLog on the application context; onCreate passes the result of
            // resolving this registration to Logger.init.
            container.register(ILog.class, new ICallback<IPortableIoC, ILog>()
            {
                @Override
                public ILog call(IPortableIoC portableIoC)
                {
                    return new FilteredLog(IgnitionApp.getContext());
                }
            });

            container.register(IPubSub.class, new ICallback<IPortableIoC, IPubSub>()
            {
                @Override
                public IPubSub call(IPortableIoC portableIoC)
                {
                    // Each call creates a new MainHandler and stores it in the outer mMainHandler,
                    // so the field holds the handler from the latest IPubSub factory call.
                    // Comparing its looper with Looper.myLooper() tells whether the caller is
                    // already on the main thread.
                    mMainHandler = new MainHandler();
                    if ( mMainHandler.getLooper() == Looper.myLooper() )
                    {
                        // TinyBus must be constructed on the main thread.
                        return new TinyBus( IgnitionApp.getContext() );
                    }

                    // Sync initialization from a non-main thread until PubSub is completely created.
                    final Object waitObject = new Object();
                    // A one-element array lets the posted Runnable hand its result back to this
                    // thread, since a local variable captured by the Runnable must be final.
                    final IPubSub[] value = new IPubSub[ 1 ];

                    // The Runnable runs on the main thread, builds the TinyBus there and stores it
                    // under waitObject before notifying, which pairs with the wait loop below.
                    mMainHandler.post( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            synchronized ( waitObject )
                            {
                                value[ 0 ] = new TinyBus( IgnitionApp.getContext() );
                                waitObject.notifyAll();
                            }
                        }
                    } );

                    // The caller blocks here until the main looper runs the posted task, so this
                    // branch must only be reached from a thread that the main thread is not itself
                    // waiting on.
                    synchronized ( waitObject )
                    {
                        try
                        {
                            // Waits until the posted Runnable has stored the result, even if it
                            // ran before this wait began.
                            while ( value[ 0 ] == null )
                            {
                                waitObject.wait();
                            }
                        }
                        catch ( InterruptedException e )
                        {
                            // An interrupt while waiting is rethrown as IllegalStateException with
                            // the InterruptedException as its cause, so the resolve fails instead
                            // of returning a null bus.
                            throw new IllegalStateException( "Interrupted waiting for PubSub creation.", e );
                        }

                        // Returned while waitObject is still held. value[0] is non-null here
                        // because the loop exits only after the Runnable has stored it.
                        return value[ 0 ];
                    }
                }
            } );
        }
    }

    // Registers the full set of application components, optionally on top of the minimal ones.
    private class IgnitionContainerAppContainerInitializationProvider extends MinimalContainerInitializationProvider
    {
        /**
         * True only when the full container is built on a new PortableIoC. In that case
         * initializeContainer first adds the ILog and IPubSub registrations from the superclass.
         */
        private final boolean mIncludeMinimalContainerInitialization;

        /**
         * isIncludeTraceContainer carries the same flag that initializeFullContainer calls
         * isIncludeMinimalContainerInitialization.
         */
        IgnitionContainerAppContainerInitializationProvider(IPortableIoC container, boolean isIncludeTraceContainer)
        {
            super( container );
            mIncludeMinimalContainerInitialization = isIncludeTraceContainer;
        }

        @Override
        public void initializeContainer(IPortableIoC container)
        {
            // onCreate passes false, so on that path the minimal registrations are not repeated
            // and the existing ILog and IPubSub stay as they were.
            if (mIncludeMinimalContainerInitialization)
            {
                super.initializeContainer(container);
            }

            // Logger.get() can be used here because onCreate ran Logger.init with the minimal
            // container's ILog before building the full container.
            Logger.get().d( LOG_TAG, "IgnitionContainerAppContainerInitializationProvider initializeContainer() registering objects with IOC container." );

            // Most callbacks from here on construct a new object on each call. The exceptions
            // either return a class's getInstance() result or keep one instance inside the
            // callback, as noted where they occur. This MainHandler is separate from the
            // mMainHandler field set by the IPubSub factory.
            container.register( MainHandler.class, new ICallback<IPortableIoC, MainHandler>() {
                @Override
                public MainHandler call(IPortableIoC portableIoC) {
                    return new MainHandler();
                }
            });

            // Resolving Context gives this application object itself, not a new or wrapped
            // context.
            container.register( Context.class, new ICallback<IPortableIoC, Context>() {
                @Override
                public Context call(IPortableIoC portableIoC) {
                    return IgnitionContainerApp.this;
                }
            });

            container.register(ISerializer.class, new ICallback<IPortableIoC, ISerializer>() {
                @Override
                public ISerializer call( IPortableIoC portableIoC ) {
                    return new IgnitionSerializer();
                }
            });

            container.register(ITransactionStream.class, new ICallback<IPortableIoC, ITransactionStream>() {
                @Override
                public ITransactionStream call( IPortableIoC portableIoC ) {
                    return new TransactionStream();
                }
            });

            container.register(IGeoTag.class, new ICallback<IPortableIoC, IGeoTag>() {
                @Override
                public IGeoTag call(IPortableIoC portableIoC)
                {
                    return new GeoTag();
                }
            });

            // askForBtAddress resolves IBluetoothConfig once and then polls getBtAddress on that
            // one object through all its attempts.
            container.register(IBluetoothConfig.class, new ICallback<IPortableIoC, IBluetoothConfig>() {
                @Override
                public IBluetoothConfig call(IPortableIoC portableIoC)
                {
                    return new BluetoothConfig();
                }
            });

            container.register(IObcManager.class, new ICallback<IPortableIoC, IObcManager>()
            {
                @Override
                public IObcManager call(IPortableIoC portableIoC)
                {
                    return new ObcManager();
                }
            });

            container.register(IObcFactory.class, new ICallback<IPortableIoC, IObcFactory>()
            {
                @Override
                public IObcFactory call(IPortableIoC portableIoC)
                {
                    return new ObcFactory();
                }
            });

            container.register(IWiFiNetworkManager.class, new ICallback<IPortableIoC, IWiFiNetworkManager>()
            {
                // Unlike most callbacks here, this one keeps its own instance: the first call
                // builds the manager and every later call returns that same object. Locking on
                // mSyncObject makes concurrent first calls build it only once.
                private final Object mSyncObject = new Object();
                private IWiFiNetworkManager mInstance = null;

                @Override
                public IWiFiNetworkManager call(IPortableIoC portableIoC)
                {
                    // sync since this will instantiate the object later than the call to init
                    synchronized(mSyncObject)
                    {
                        if (mInstance == null)
                        {
                            // From SDK_INT 29 (Android 10) WiFiNetworkManager is used, and below
                            // that LegacyWiFiNetworkManager. Both are given the application
                            // context.
                            if(Build.VERSION.SDK_INT >= 29) {
                                mInstance = new WiFiNetworkManager(IgnitionApp.getContext().getApplicationContext());
                            }
                            else
                            {
                                mInstance = new LegacyWiFiNetworkManager(IgnitionApp.getContext().getApplicationContext());
                            }
                        }
                    }
                    // Read after the lock is released; the field is written only while it is null,
                    // so once set it does not change.
                    return mInstance;
                }
            });

            container.register(IDriverCredentialManager.class, new ICallback<IPortableIoC, IDriverCredentialManager>()
            {
                @Override
                public IDriverCredentialManager call(IPortableIoC portableIoC)
                {
                    return new DriverCredentialManager();
                }
            });

            container.register(IRelayFileUploader.class, new ICallback<IPortableIoC, IRelayFileUploader>()
            {
                @Override
                public IRelayFileUploader call(IPortableIoC portableIoC)
                {
                    return new RelayFileUploader();
                }
            });

            container.register(IRt2FileUploader.class, new ICallback<IPortableIoC, IRt2FileUploader>()
            {
                @Override
                public IRt2FileUploader call(IPortableIoC portableIoC)
                {
                    return new Rt2FileUploader();
                }
            });

            container.register(IDriverLogDatabaseManager.class, new ICallback<IPortableIoC, IDriverLogDatabaseManager>()
            {
                @Override
                public IDriverLogDatabaseManager call(IPortableIoC portableIoC)
                {
                    return new DriverLogDatabaseManager(IgnitionApp.getContext());
                }
            });

            container.register(HosObcEntryStore.class, new ICallback<IPortableIoC, HosObcEntryStore>()
            {
                @Override
                public HosObcEntryStore call(IPortableIoC portableIoC)
                {
                    // The database manager is resolved through the container at call time, so
                    // HosObcEntryStore receives whatever IDriverLogDatabaseManager registration is
                    // current when the store is resolved, here the one registered above.
                    IDriverLogDatabaseManager driverLogDatabaseManager = portableIoC.resolve(IDriverLogDatabaseManager.class);
                    return new HosObcEntryStore(driverLogDatabaseManager);
                }
            });

            container.register(ICityStateDatabaseManager.class, new ICallback<IPortableIoC, ICityStateDatabaseManager>()
            {
                @Override
                public ICityStateDatabaseManager call(IPortableIoC portableIoC)
                {
                    // Returns CityStateDatabaseManager.getInstance() instead of constructing a
                    // manager.
                    return CityStateDatabaseManager.getInstance();
                }
            });

            container.register(IKeyValueDatabaseHelper.class, new ICallback<IPortableIoC, IKeyValueDatabaseHelper>() {
                @Override
                public IKeyValueDatabaseHelper call( IPortableIoC portableIoC ) {
                    return new KeyValueDatabaseHelper( IgnitionApp.getContext() );
                }
            });


            container.register(IDriverLogEntrySearcher.class, new ICallback<IPortableIoC, IDriverLogEntrySearcher>()
            {
                @Override
                public IDriverLogEntrySearcher call(IPortableIoC portableIoC)
                {
                    return new DriverLogEntrySearcher();
                }
            });

            container.register(IDriverLogEntryFactory.class, new ICallback<IPortableIoC, IDriverLogEntryFactory>()
            {
                @Override
                public IDriverLogEntryFactory call(IPortableIoC portableIoC)
                {
                    // IgnitionContainerApp.getContext() is the static accessor inherited from
                    // IgnitionApp, the same one the other callbacks call as
                    // IgnitionApp.getContext().
                    return new DriverLogEntryFactory(IgnitionContainerApp.getContext());
                }
            });

            container.register(IDriverLogReaderV2.class, new ICallback<IPortableIoC, IDriverLogReaderV2>()
            {
                @Override
                public IDriverLogReaderV2 call(IPortableIoC portableIoC)
                {
                    return new DriverLogJsonReaderV2();
                }
            });

            container.register(IEditorGson.class, new ICallback<IPortableIoC, IEditorGson>()
            {
                @Override
                public IEditorGson call(IPortableIoC portableIoC)
                {
                    return new EditorGson();
                }
            });

            container.register(IDriverHistoryGson.class, new ICallback<IPortableIoC, IDriverHistoryGson>()
            {
                @Override
                public IDriverHistoryGson call(IPortableIoC portableIoC)
                {
                    return new DriverHistoryGson();
                }
            });

            container.register(IVehicleUsedGson.class, new ICallback<IPortableIoC, IVehicleUsedGson>()
            {
                @Override
                public IVehicleUsedGson call(IPortableIoC portableIoC)
                {
                    return new VehicleUsedGson();
                }
            });

            container.register(IDutyStatusLocator.class, new ICallback<IPortableIoC, IDutyStatusLocator>()
            {
                @Override
                public IDutyStatusLocator call(IPortableIoC portableIoC)
                {
                    return new DutyStatusLocator();
                }
            });

            container.register(IDriverLogManager.class, new ICallback<IPortableIoC, IDriverLogManager>()
            {
                @Override
                public IDriverLogManager call(IPortableIoC portableIoC)
                {
                    return new DriverLogManager();
                }
            });

            container.register(IDriverLogUtils.class, new ICallback<IPortableIoC, IDriverLogUtils>()
            {
                @Override
                public IDriverLogUtils call(IPortableIoC portableIoC)
                {
                    return new DriverLogUtils(IgnitionApp.getContext());
                }
            });

            container.register(IDriverLogEntryModifyChecker.class, new ICallback<IPortableIoC, IDriverLogEntryModifyChecker>()
            {
                @Override
                public IDriverLogEntryModifyChecker call(IPortableIoC portableIoC)
                {
                    return new DriverLogEntryModifyChecker();
                }
            });

            container.register(IDemoEvent.class, new ICallback<IPortableIoC, IDemoEvent>()
            {
                @Override
                public IDemoEvent call(IPortableIoC portableIoC)
                {
                    return new DemoEvent();
                }
            });

            // The form and trip entity registrations from here on each build a new object with a
            // no-argument constructor on every call.
            container.register(IImage.class, new ICallback<IPortableIoC, IImage>()
            {
                @Override
                public IImage call(IPortableIoC portableIoC)
                {
                    return new Image();
                }
            });

            container.register(IFormMessageData.class, new ICallback<IPortableIoC, IFormMessageData>()
            {
                @Override
                public IFormMessageData call(IPortableIoC portableIoC)
                {
                    return new FormMessageData();
                }
            });

            container.register(IFormTemplateCategory.class, new ICallback<IPortableIoC, IFormTemplateCategory>()
            {
                @Override
                public IFormTemplateCategory call(IPortableIoC portableIoC)
                {
                    return new FormTemplateCategory();
                }
            });

            container.register(ISyncNewMessages.class, new ICallback<IPortableIoC, ISyncNewMessages>()
            {
                @Override
                public ISyncNewMessages call(IPortableIoC portableIoC)
                {
                    return new SyncNewMessages();
                }
            });

            container.register(ISyncSentMessageChanges.class, new ICallback<IPortableIoC, ISyncSentMessageChanges>()
            {
                @Override
                public ISyncSentMessageChanges call(IPortableIoC portableIoC)
                {
                    return new SyncSentMessageChanges();
                }
            });

            container.register(ISyncDeletedMessages.class, new ICallback<IPortableIoC, ISyncDeletedMessages>()
            {
                @Override
                public ISyncDeletedMessages call(IPortableIoC portableIoC)
                {
                    return new SyncDeletedMessages();
                }
            });

            container.register(IFormMessagePictureHandle.class, new ICallback<IPortableIoC, IFormMessagePictureHandle>()
            {
                @Override
                public IFormMessagePictureHandle call(IPortableIoC portableIoC)
                {
                    return new FormMessagePictureHandle();
                }
            });

            container.register(IFieldTypeValue.class, new ICallback<IPortableIoC, IFieldTypeValue>()
            {
                @Override
                public IFieldTypeValue call(IPortableIoC portableIoC)
                {
                    return new FieldTypeValue();
                }
            });

            container.register(ISyncInboxMessage.class, new ICallback<IPortableIoC, ISyncInboxMessage>()
            {
                @Override
                public ISyncInboxMessage call(IPortableIoC portableIoC)
                {
                    return new SyncInboxMessage();
                }
            });

            container.register(ISyncFormMessage.class, new ICallback<IPortableIoC, ISyncFormMessage>()
            {
                @Override
                public ISyncFormMessage call(IPortableIoC portableIoC)
                {
                    return new SyncFormMessage();
                }
            });

            container.register(ISyncRecallMessage.class, new ICallback<IPortableIoC, ISyncRecallMessage>()
            {
                @Override
                public ISyncRecallMessage call(IPortableIoC portableIoC)
                {
                    return new SyncRecallMessage();
                }
            });

            container.register(IFormTemplateHandle.class, new ICallback<IPortableIoC, IFormTemplateHandle>()
            {
                @Override
                public IFormTemplateHandle call(IPortableIoC portableIoC)
                {
                    return new FormTemplateHandle();
                }
            });

            container.register(IFormFieldData.class, new ICallback<IPortableIoC, IFormFieldData>()
            {
                @Override
                public IFormFieldData call(IPortableIoC portableIoC)
                {
                    return new FormFieldData();
                }
            });

            container.register(ISite.class, new ICallback<IPortableIoC, ISite>()
            {
                @Override
                public ISite call(IPortableIoC portableIoC)
                {
                    return new Site();
                }
            });

            container.register(IPolygonPoint.class, new ICallback<IPortableIoC, IPolygonPoint>()
            {
                @Override
                public IPolygonPoint call(IPortableIoC portableIoC)
                {
                    return new PolygonPoint();
                }
            });

            container.register(IStopDetail.class, new ICallback<IPortableIoC, IStopDetail>()
            {
                @Override
                public IStopDetail call(IPortableIoC portableIoC)
                {
                    return new StopDetail();
                }
            });

            container.register(IActivityDetail.class, new ICallback<IPortableIoC, IActivityDetail>()
            {
                @Override
                public IActivityDetail call(IPortableIoC portableIoC)
                {
                    return new ActivityDetail();
                }
            });

            container.register(IMessagingApplication.class, new ICallback<IPortableIoC, IMessagingApplication>()
            {
                @Override
                public IMessagingApplication call(IPortableIoC portableIoC)
                {
                    return new MessagingApplication();
                }
            });

            container.register(IMessaging.class, new ICallback<IPortableIoC, IMessaging>()
            {
                @Override
                public IMessaging call(IPortableIoC portableIoC)
                {
                    return new Messaging();
                }
            });

            container.register(IEventsUi.class, new ICallback<IPortableIoC, IEventsUi>()
            {
                @Override
                public IEventsUi call(IPortableIoC portableIoC)
                {
                    return new EventsUi();
                }
            });

            container.register(IEngineState.class, new ICallback<IPortableIoC, IEngineState>()
            {
                @Override
                public IEngineState call(IPortableIoC portableIoC)
                {
                    // Returns EngineState.getInstance(), so this callback constructs nothing
                    // itself.
                    return EngineState.getInstance();
                }
            });

            container.register(IHos.class, new ICallback<IPortableIoC, IHos>()
            {
                @Override
                public IHos call(IPortableIoC portableIoC)
                {
                    return new Hos(IgnitionApp.getContext());
                }
            });

            container.register(IHosUi.class, new ICallback<IPortableIoC, IHosUi>()
            {
                @Override
                public IHosUi call(IPortableIoC portableIoC)
                {
                    return new HosUi();
                }
            });

            container.register(IUvaReviewRouter.class, new ICallback<IPortableIoC, IUvaReviewRouter>()
            {
                // Created once, when the callback object is built during registration rather than
                // at the first resolve, so the router exists as soon as the full container has
                // been initialized.
                private final IUvaReviewRouter instance = new UvaReviewRouter();
                @Override
                public IUvaReviewRouter call(IPortableIoC portableIoC)
                {
                    // Shared instance for every resolve
                    return instance;
                }
            });

            container.register(IDriverLogEntryHolder.class, new ICallback<IPortableIoC, IDriverLogEntryHolder>()
            {
                @Override
                public IDriverLogEntryHolder call(IPortableIoC portableIoC)
                {
                    return new DriverLogEntryHolder();
                }
            });

            container.register(ILogEntryIdGenerator.class, new ICallback<IPortableIoC, ILogEntryIdGenerator>()
            {
                @Override
                public ILogEntryIdGenerator call(IPortableIoC portableIoC)
                {
                    return new LogEntryIdGenerator();
                }
            });

            container.register(IEldEventDataCheck.class, new ICallback<IPortableIoC, IEldEventDataCheck>()
            {
                @Override
                public IEldEventDataCheck call(IPortableIoC portableIoC)
                {
                    // EldEventDataCheck and EldDataFileBuilder both receive the application
                    // context, while EldEventDataCheckManager, registered between them, takes no
                    // arguments.
                    return new EldEventDataCheck(IgnitionApp.getContext());
                }
            });

            container.register(IEldEventDataCheckManager.class, new ICallback<IPortableIoC, IEldEventDataCheckManager>()
            {
                @Override
                public IEldEventDataCheckManager call(IPortableIoC portableIoC)
                {
                    return new EldEventDataCheckManager();
                }
            });

            container.register(IEldDataFileBuilder.class, new ICallback<IPortableIoC, IEldDataFileBuilder>()
            {
                @Override
                public IEldDataFileBuilder call(IPortableIoC portableIoC)
                {
                    return new EldDataFileBuilder(IgnitionApp.getContext());
                }
            });

            container.register(IHosStateChangeInfoHolder.class, new ICallback<IPortableIoC, IHosStateChangeInfoHolder>()
            {
                @Override
                public IHosStateChangeInfoHolder call(IPortableIoC portableIoC)
                {
                    return new HosStateChangeInfoHolder();
                }
            });

            container.register(IMobileAuditGson.class, new ICallback<IPortableIoC, IMobileAuditGson>()
            {
                @Override
                public IMobileAuditGson call(IPortableIoC portableIoC)
                {
                    return new MobileAuditGson();
                }
            });

            container.register(ILogViewDataGenerator.class, new ICallback<IPortableIoC, ILogViewDataGenerator>()
            {
                @Override
                public ILogViewDataGenerator call(IPortableIoC portableIoC)
                {
                    return new LogViewDataGenerator();
                }
            });

            container.register(INavigatorProvider.class, new ICallback<IPortableIoC, INavigatorProvider>()
            {
                @Override
                public INavigatorProvider call(IPortableIoC portableIoC)
                {
                    return new NavigatorProvider();
                }
            });

            container.register(IPridatra.class, new ICallback<IPortableIoC, IPridatra>()
            {
                @Override
                public IPridatra call(IPortableIoC portableIoC)
                {
                    return new Pridatra();
                }
            });

            container.register(IVehicleDataReporting.class, new ICallback<IPortableIoC, IVehicleDataReporting>()
            {
                @Override
                public IVehicleDataReporting call(IPortableIoC portableIoC)
                {
                    return new VehicleDataReporting();
                }
            });

            container.register(IPerformanceMonitoring.class, new ICallback<IPortableIoC, IPerformanceMonitoring>()
            {
                @Override
                public IPerformanceMonitoring call(IPortableIoC portableIoC)
                {
                    return new PerformanceMonitoring();
                }
            });

            container.register(IDriverLogEmailReader.class, new ICallback<IPortableIoC, IDriverLogEmailReader>()
            {
                @Override
                public IDriverLogEmailReader call(IPortableIoC portableIoC)
                {
                    return new DriverLogEmailJsonReader();
                }
            });

            container.register(IUpdateDriverSettingsReader.class, new ICallback<IPortableIoC, IUpdateDriverSettingsReader>()
            {
                @Override
                public IUpdateDriverSettingsReader call(IPortableIoC portableIoC)
                {
                    return new UpdateDriverSettingsJsonReader();
                }
            });

            container.register(IFleet.class, new ICallback<IPortableIoC, IFleet>()
            {
                @Override
                public IFleet call(IPortableIoC portableIoC)
                {
                    // Fleet, Config, LoginApplication and HOSProcessor below return whatever their
                    // getInstance() accessors return. Resolving them through the container
                    // therefore reaches the same accessors this class calls directly for Config
                    // and LoginApplication.
                    return Fleet.getInstance();
                }
            });

            container.register( Config.class, new ICallback<IPortableIoC, Config>()
            {
                @Override
                public Config call( IPortableIoC portableIoC )
                {
                    return Config.getInstance();
                }
            } );

            // validateCachedInfoExists and resumeLoginSession call LoginApplication.getInstance()
            // directly; this registration offers the same accessor to code that resolves through
            // the container.
            container.register( LoginApplication.class, new ICallback<IPortableIoC, LoginApplication>()
            {
                @Override
                public LoginApplication call( IPortableIoC portableIoC )
                {
                    return LoginApplication.getInstance();
                }
            } );

            container.register( HosRulesetClockWidgetFactory.class, new ICallback<IPortableIoC, HosRulesetClockWidgetFactory>()
            {
                @Override
                public HosRulesetClockWidgetFactory call( IPortableIoC portableIoC )
                {
                    return new HosRulesetClockWidgetFactory();
                }
            } );

            container.register( UdpEventProcessor.class, new ICallback<IPortableIoC, UdpEventProcessor>()
            {
                @Override
                public UdpEventProcessor call( IPortableIoC portableIoC )
                {
                    return new UdpEventProcessor();
                }
            } );

            container.register( UdpDiagnosticRecordHolder.class, new ICallback<IPortableIoC, UdpDiagnosticRecordHolder>()
            {
                @Override
                public UdpDiagnosticRecordHolder call( IPortableIoC portableIoC )
                {
                    return new UdpDiagnosticRecordHolder();
                }
            } );

            container.register( DiagnosticMalfunctionHeaderCalculator.class, new ICallback<IPortableIoC, DiagnosticMalfunctionHeaderCalculator>()
            {
                @Override
                public DiagnosticMalfunctionHeaderCalculator call( IPortableIoC portableIoC )
                {
                    return new DiagnosticMalfunctionHeaderCalculator();
                }
            } );

            container.register(IRuleHistoryGson.class, new ICallback<IPortableIoC, IRuleHistoryGson>()
            {
                @Override
                public IRuleHistoryGson call(IPortableIoC portableIoC)
                {
                    return new RuleHistoryGson();
                }
            });

            // Returns HOSProcessor.getInstance() instead of constructing a processor.
            container.register(HOSProcessor.class, new ICallback<IPortableIoC, HOSProcessor>()
            {
                @Override
                public HOSProcessor call(IPortableIoC portableIoC)
                {
                    return HOSProcessor.getInstance();
                }
            });

            container.register(IUvaReviewFactory.class, new ICallback<IPortableIoC, IUvaReviewFactory>()
            {
                @Override
                public IUvaReviewFactory call(IPortableIoC portableIoC)
                {
                    // UvaReviewFactory is built fresh on every call, unlike the UvaReviewRouter
                    // registered earlier, which is created once and shared.
                    return new UvaReviewFactory();
                }
            });
        }
    }
}
