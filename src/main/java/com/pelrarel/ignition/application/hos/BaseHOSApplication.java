package com.pelrarel.ignition.application.hos;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.logview.ILogViewDataGenerator;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.view.CreateMissedBreakRemarkActivity;
import com.pelrarel.ignition.application.hos.view.HOSAutoDSEnterLocationActivity;
import com.pelrarel.ignition.application.hos.view.HOSOptionsActivity;
import com.pelrarel.ignition.application.hos.worker.HOSDailyEventsGenerator;
import com.pelrarel.ignition.application.hos.worker.HOSLowDutyEventsGenerator;
import com.pelrarel.ignition.application.hos.worker.HOSPaperLogModeChecker;
import com.pelrarel.ignition.application.hos.worker.HOSTreatBreakOnMonitor;
import com.pelrarel.ignition.application.hos.worker.HostDriverLogEditChecker;
import com.pelrarel.ignition.application.hos.worker.LowOnDutyTimeChecker;
import com.pelrarel.ignition.application.hos.worker.LowTimeHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.TickTask;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Base for the HOS application. It owns the periodic HOS tasks, and per-driver and per-co-driver
 * helpers that are created and torn down separately from the application itself.
 */
public abstract class BaseHOSApplication extends BaseApplication
{
    public static final String LOG_TAG = BaseHOSApplication.class.getSimpleName();

    /**
     * Tick interval handed to the TickTask created in onSetup.
     */
    static final int HOS_TICK_TIME_INTERVAL = 1;

    private HOSDailyEventsGenerator mHosDailyEventsGenerator;
    private HOSLowDutyEventsGenerator mHosLowDutyEventsGenerator;
    private TickTask mTickTask;

    private LowTimeHandler mLowTimeHandler;

    protected LowOnDutyTimeChecker mLowOnDutyTimeChecker;

    /**
     * These two are unregistered in onDestroy but never assigned here, so a subclass is expected
     * to set them; unregistering a null task depends on PeriodicTaskManager accepting it.
     */
    HOSPaperLogModeChecker mHosPaperLogModeChecker;
    HOSTreatBreakOnMonitor mHosTreatBreakOnMonitor;

    protected final IPortableIoC mContainer = Container.getInstance();
    protected final Context mApplicationContext = mContainer.resolve(Context.class);
    protected final IDriverLogManager mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
    // Log View Data Generator for Driver/CoDriver
    private ILogViewDataGenerator mLogViewDataGeneratorForDriver = null;
    private ILogViewDataGenerator mLogViewDataGeneratorForCoDriver = null;

    // Used to temporarily store arguments that need to be passed to manual location
    // entry screen.
    private final Map<String, Bundle> mExternalActionArguments = new HashMap<String, Bundle>();

    // Host Driver Log Edit checker periodic tasks
    private HostDriverLogEditChecker mHostDriverLogEditCheckerForDriver; // For Driver
    private HostDriverLogEditChecker mHostDriverLogEditCheckerForCoDriver; // For Co-Driver

    @Override
    public void onCreate(String strXMLConfig)
    {
        super.onCreate(strXMLConfig);
    }

    @Override
    public void onSetup()
    {
        // The tick task must exist before it is registered below, and it is also unregistered in
        // onDestroy, so onDestroy assumes onSetup ran.
        mTickTask = new TickTask(ApplicationID.APP_ID_HOS, HOS_TICK_TIME_INTERVAL);

        mLowOnDutyTimeChecker = new LowOnDutyTimeChecker();
        mLowTimeHandler = new LowTimeHandler();

        // The low time handler is started here and stopped in onDestroy; the two calls must stay
        // paired.
        mLowTimeHandler.onStart();

        mHosDailyEventsGenerator = new HOSDailyEventsGenerator();

        mHosLowDutyEventsGenerator = new HOSLowDutyEventsGenerator();

        final PeriodicTaskManager periodicTaskManager = PeriodicTaskManager.getInstance();
        periodicTaskManager.registerTask(mTickTask);
        periodicTaskManager.registerTask(mLowOnDutyTimeChecker);
        periodicTaskManager.registerTask(mHosDailyEventsGenerator);
        periodicTaskManager.registerTask(mHosLowDutyEventsGenerator);

        // Recalculation is requested only after all the workers are registered, so they are in
        // place when new results arrive.
        HOSProcessor.getInstance().recalculateHosAsap();
    }

    /**
     * Sets up the driver's log edit checker and log view data generator.
     */
    public void driverOnSetup() {
        // Register the Host Driver Log Edit Checker for the Driver.
        Logger.get().d(LOG_TAG, "driverOnSetup(): register host driver log edit checker for driver");
        // The true argument selects the driver; coDriverOnSetup passes false for the co-driver.
        mHostDriverLogEditCheckerForDriver = new HostDriverLogEditChecker(true);
        PeriodicTaskManager.getInstance().registerTask(mHostDriverLogEditCheckerForDriver);

        // Create driver Log View Data Generator for Driver and start it
        Logger.get().d(LOG_TAG, "driverOnSetup(): create and start log view data generator for driver");
        // A fresh generator is resolved here, and driverOnDestroy stops and drops it. Calling
        // setup twice without a destroy in between replaces the reference without stopping the old
        // generator.
        mLogViewDataGeneratorForDriver = mContainer.resolve(ILogViewDataGenerator.class, true);
        mLogViewDataGeneratorForDriver.start(true);
    }

    /**
     * Sets up the co-driver's log edit checker and log view data generator.
     */
    public void coDriverOnSetup() {

        // Register the Host Driver Log Edit Checker for the Co-Driver.
        Logger.get().d(LOG_TAG, "coDriverOnSetup(): register host driver log edit checker for co-driver");
        mHostDriverLogEditCheckerForCoDriver = new HostDriverLogEditChecker(false);
        PeriodicTaskManager.getInstance().registerTask(mHostDriverLogEditCheckerForCoDriver);

        // Create driver Log View Data Generator for CoDriver and start it
        Logger.get().d(LOG_TAG, "coDriverOnSetup(): create and start log view data generator for co-driver");
        mLogViewDataGeneratorForCoDriver = mContainer.resolve(ILogViewDataGenerator.class, true);
        mLogViewDataGeneratorForCoDriver.start(false);
    }

    @Override
    public void onDestroy()
    {
        Logger.get().v(LOG_TAG, "onDestroy(): unregister tasks");
        // Destroy Log View Data Generators
        coDriverOnDestroy();
        driverOnDestroy();

        final PeriodicTaskManager periodicTaskManager = PeriodicTaskManager.getInstance();
        periodicTaskManager.unregisterTask(mTickTask);
        periodicTaskManager.unregisterTask(mLowOnDutyTimeChecker);
        periodicTaskManager.unregisterTask(mHosDailyEventsGenerator);
        periodicTaskManager.unregisterTask(mHosLowDutyEventsGenerator);
        periodicTaskManager.unregisterTask(mHosPaperLogModeChecker);
        periodicTaskManager.unregisterTask(mHosTreatBreakOnMonitor);
        // The processor is cleared only after every task that could use it has been unregistered.
        HOSProcessor.getInstance().clearInstance();
        ShippingList.getInstance().clear();
        // mLowOnDutyTimeChecker is set in onSetup, so reaching this line without onSetup having
        // run throws a NullPointerException.
        mLowOnDutyTimeChecker.cleanup();

        mLowTimeHandler.onDestroy();

        super.onDestroy();
    }

    /**
     * Destroy driver personalization
     */
    public void driverOnDestroy() {
        // Destroy Log View Data Generator
        if (mLogViewDataGeneratorForDriver != null) {
            Logger.get().d(LOG_TAG, "driverOnDestroy(): stop log view data generator for driver");
            mLogViewDataGeneratorForDriver.stop();
            mLogViewDataGeneratorForDriver = null;
        }
        // Destroy Host Driver Log Edit checker periodic task.
        if (mHostDriverLogEditCheckerForDriver != null) {
            Logger.get().d(LOG_TAG, "driverOnDestroy(): unregister host driver log edit checker for driver");
            PeriodicTaskManager.getInstance().unregisterTask(mHostDriverLogEditCheckerForDriver);
            mHostDriverLogEditCheckerForDriver = null;
        }

    }

    /**
     * Destroy Co-Driver personalization
     */
    public void coDriverOnDestroy() {
        // Destroy Log View Data Generator
        if (mLogViewDataGeneratorForCoDriver != null) {
            Logger.get().d(LOG_TAG, "coDriverOnDestroy(): stop log view data generator for co-driver");
            mLogViewDataGeneratorForCoDriver.stop();
            mLogViewDataGeneratorForCoDriver = null;
        }
        // Destroy Host Driver Log Edit checker periodic task.
        if (mHostDriverLogEditCheckerForCoDriver != null) {
            Logger.get().d(LOG_TAG, "coDriverOnDestroy(): unregister host driver log edit checker for co-driver");
            PeriodicTaskManager.getInstance().unregisterTask(mHostDriverLogEditCheckerForCoDriver);
            mHostDriverLogEditCheckerForCoDriver = null;
        }
    }

    public void startCreateMissedBreakScreen(Context currentCallingContext)
    {
        Intent intent = new Intent(currentCallingContext, CreateMissedBreakRemarkActivity.class);
        currentCallingContext.startActivity(intent);
    }

    BaseHOSApplication()
    {
        super();
    }

    /**
     * Start Option list screen by calling the proper Activity
     *
     * @param currentCallingContext the current context
     */
    @Override
    public void startOptionListActivity(Context currentCallingContext) {
        //launch static menu options
        Intent intent = new Intent(currentCallingContext, HOSOptionsActivity.class);
        currentCallingContext.startActivity(intent);
    }

    /**
     * Start a screen.
     *
     * @param packageContext the current context
     */
    @Override
    protected void startScreen(Context packageContext)
    {
        // The arguments are passed to showHosLogView exactly as they are; their meaning is defined
        // by IHosUi.
        mContainer.resolve(IHosUi.class).showHosLogView(packageContext, -1, 1, null);
    }

    /**
     * @return Whether the current driver or co-driver is currently in
     *         violation as defined by the last calculated results from the HOS Rules Service
     */
    public boolean isInViolation()
    {
        // An ELD exempt driver is never reported as in violation.
        LoginApplication loginApplication = LoginApplication.getInstance();
        Driver driver = loginApplication.getDriver();
        if(driver != null && driver.isEldExempt()) {
            return false;
        }
        // Both sessions are dereferenced without a null check, so a logged-in co-driver session
        // object must exist.
        final DriverSession driverSession = loginApplication.getDriverSession();
        final DriverSession coDSession = loginApplication.getCoDriverSession();

        final HOSRulesResults driverResults = driverSession.getLastHOSResults();
        final HOSRulesResults coDResults = coDSession.getLastHOSResults();

        // No driver results means false even when the co-driver is in violation; a co-driver
        // violation counts only once driver results exist.
        return driverResults != null && ( driverResults.isInViolation()
                || (coDResults != null && coDResults.isInViolation()));
    }

    /**
     * @return whether the current duty status of the driver viewed by Driver Log Edit Client is driving
     */
    public boolean isCurrentDutyStatusDrive() {
        // Get the driver log being viewed by Driver Log Edit Client
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // Get the the current duty status of the driver log (off duty when there is no log)
        int currentDutyStatus = (driverLog != null) ? driverLog.getCurrentDutyStatus() : 0;

        // Status 2 is the value this method treats as driving.
        return (currentDutyStatus == 2) ?  true : false;
    }

    /**
     * @return whether a co-driver is logged in and the co-driver's current duty status is off duty
     */
    public boolean isCurrentCoDriverDutyStatusOffDuty() {
        boolean coDriverExist = LoginApplication.getInstance().isCoLogin();
        // Without a co-driver the answer is false, not "off duty".
        if (!coDriverExist) {
            return false;
        }
        // Get the co-driver log being viewed by Driver Log Edit Client
        IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
        // Get the the current duty status of the co-driver log (off duty when there is no log)
        int currentDutyStatus = (coDriverLog != null) ? coDriverLog.getCurrentDutyStatus() : 0;

        // Status 0 is the value this method treats as off duty, and it is also the default when
        // there is no log.
        return (currentDutyStatus == 0) ?  true : false;
    }

    /**
     * @return whether the current duty status of the driver log is on duty
     */
    public boolean isCurrentDutyStatusOnDuty()
    {
        // Get the driver log being viewed by Driver Log Edit Client
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        // Get the the current duty status of the driver log (off duty when there is no log)
        int currentDutyStatus = (driverLog != null) ? driverLog.getCurrentDutyStatus() : 0;

        // Status 3 is the value this method treats as on duty.
        return (currentDutyStatus == 3) ?  true : false;
    }

    /**
     * Starts Enter Manual Location activity after event timestamp is registered
     * @param eventId
     * @param eventTimestamp
     * @param driverLog
     */
    public void startEnterLocationScreen(long eventId, DTDateTime eventTimestamp, IDriverLog driverLog){
        // Also returns when the logged-in driver id differs from the log's driver id;
        // getDriverId() must not be null here or equals throws.
        if(eventId == -1 || driverLog == null || !LoginApplication.getInstance().getDriverId().equals(driverLog.getDriverId())){
            //Either there is no event associated with timestamp (date time was entered manually by user)
            // or we are in limbo mode or event does not belong to the current logged in driver - do not display location popup
            return;

        }
        final Bundle bundle = new Bundle();
        bundle.putLong("AUTO_DS_EVENT_DB_RAW_ID", eventId);

        // The event time is optional; the receiving screen gets only the raw id when it is absent.
        if(eventTimestamp != null){
            bundle.putLong("DS_EVENT_TIME", eventTimestamp.getTime());
        }

        // With the integration in the foreground, the bundle is parked under a random request id.
        // The integration is expected to call removeExternalActionArgument with that id, or the
        // entry stays in the map.
        if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
            // Keep the arguments and ask the integration to handle the manual location entry
            final String remoteRequestId = UUID.randomUUID().toString();
            addExternalActionArgument(remoteRequestId, bundle);
            Container.getInstance().resolve(IPubSub.class).post(
                    new DriverActionRequired(remoteRequestId, "com.dorderix.hos.ui.action.HOS_ENTER_MANUAL_LOCATION",
                            2));
        } else {
            // launch Enter Manual Location screen
            this.mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {
                @Override
                public void execute(IBaseContract.View iBaseContractView) {
                    final Context currentContext = iBaseContractView.getContext();

                    final Intent createEventLauncherInstance = new Intent(currentContext, HOSAutoDSEnterLocationActivity.class);
                    createEventLauncherInstance.putExtras(bundle);
                    currentContext.startActivity(createEventLauncherInstance);
                }
            });

        }

    }

    /**
     * Sends a notification asking user to enter or confirm location.
     * @param eventRawId
     * @param eventTime
     */
    public void alertInvalidLocationNotification(long eventRawId, DTDateTime eventTime, IDriverLog driverLog, boolean isNeedEnterManualLocation){
        ManualLocationFeedback feedback = new ManualLocationFeedback(eventRawId, eventTime, driverLog, isNeedEnterManualLocation);

        final Notification notification;

        // The two codes select the "enter location" or the "confirm location" notification
        // variant.
        if(isNeedEnterManualLocation) {
            notification = NotificationFactory.create(Event.HOS_INVALID_LOCATION_EXIT_DRIVING, feedback);
        } else {
            notification = NotificationFactory.create(Event.HOS_INVALID_LOCATION_ENTER_DRIVING, feedback);
        }

        Logger.get().v(LOG_TAG, "alertInvalidLocationNotification(): send alert Invalid Location Notification");
        ApplicationManager.getInstance().sendNotification(notification);
    }

    /**
     * Returns null when the chosen driver has not been set up, or has been destroyed.
     */
    public ILogViewDataGenerator getLogViewDataGenerator(boolean isDriver) {
        return isDriver ? mLogViewDataGeneratorForDriver : mLogViewDataGeneratorForCoDriver;
    }

    // Temporarily saves the data before the external action is handled
    private void addExternalActionArgument(String requestId, Bundle bundle){
        mExternalActionArguments.put(requestId, bundle);
    }

    /**
     * Removes and returns the arguments stored for an external action request.
     * @param requestId the id of the external action request
     * @return arguments that need to be passed to manual location entry activity
     */
    public Bundle removeExternalActionArgument(String requestId){
        // Returns null for an unknown id or one already removed, so each stored bundle can be
        // taken only once.
        return mExternalActionArguments.remove(requestId);
    }

    /**
     * Feedback for user enter manual location notification
     */
    public static class ManualLocationFeedback implements SerializableFeedback{

        private static final long serialVersionUID = 3972606570798091517L;
        private final long mEventRawId;
        private final DTDateTime mEventTime;
        private final IDriverLog mDriverLog;
        private final boolean mIsNeedEnterManualLocation;

        ManualLocationFeedback(long eventRawId, DTDateTime eventTime, IDriverLog driverLog, boolean isNeedEnterManualLocation) {
            mEventRawId = eventRawId;
            mEventTime = eventTime;
            mDriverLog = driverLog;
            mIsNeedEnterManualLocation = isNeedEnterManualLocation;
        }

        @Override
        public int processFeedback(int messageId, String result, boolean needToBeDisplayed, Object data) {
            // An acknowledgement without display re-sends the same notification, so the prompt
            // keeps coming until it is actually shown.
            if(result.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY")){
                //user has session where they were not asked to enter
                //need to re-ask user to enter location

                Logger.get().v(LOG_TAG, "ManualLocationFeedback.processFeedback(): NOTIFICATION_ACK_NO_DISPLAY");

                // Null-guarded here but not in the branch below.
                HOSApplication hosApp = HOSApplication.getInstance();
                if(hosApp != null){
                    hosApp.alertInvalidLocationNotification(mEventRawId, mEventTime, mDriverLog, mIsNeedEnterManualLocation);
                }
            }else if(
                    result.equals("IBaseContract.NOTIFICATION_ACK_OK")
                    ||result.equals("IBaseContract.NOTIFICATION_ACK_CANCEL")
            ){
                //works like an ok user has seen the message
                Logger.get().v(LOG_TAG, " ManualLocationFeedback.processFeedback(): NOTIFICATION_ACK_OK or NOTIFICATION_ACK_CANCEL");

                // Cancel is handled like OK, so the location screen opens either way when manual
                // entry is needed.
                if (mIsNeedEnterManualLocation) {
                    HOSApplication hosApp = HOSApplication.getInstance();
                    hosApp.startEnterLocationScreen(mEventRawId, mEventTime, mDriverLog);
                }
            }
            return 0;
        }
    }
}
