/*
 * Keeps the dashboard screen in step with vehicle motion, hours-of-service violations and display
 * style, and runs a forced-logout check when another device reports a logged-in driver. onSetup
 * registers a TickTask and caches the LoginApplication. runTask then picks a screen mode, and
 * setCurrentUiMode records the previous and current modes and may call
 * jumpToDashboardFromOtherScreens, which queues view actions on the current view model to save
 * screen data, close dialogs and return to the dashboard. In the same tick, checkForAutoLogout may
 * start a LoginOnOtherDeviceWorker with this object, and processFeedback turns a
 * LoginOnOtherDeviceResponse into logout screens. The current mode, previous mode and lock-screen
 * flag are static, so the static queries read whatever any instance last wrote.
 */
package com.pelrarel.ignition.application.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.application.IApplication;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.ILoginLogoutDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.dashboard.view.IDashboardContract;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.LogoutProcessActivity;
import com.pelrarel.ignition.application.schedule.view.ScheduleSelectActivity;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.worker.LoginOnOtherDeviceWorker;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity;
import com.pelrarel.ignition.application.trip.view.TripStartARouteActivity;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.CommonDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.application.view.InMotionWarningDialog;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.LoginOnOtherDeviceResponse;
import com.pelrarel.ignition.http.response.SiteRetrievalByIdResponse;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.TickTask;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * This singleton based class handles all concerns of the Dashboard Application.
 *
 *
 */
public class DashboardApplication extends BaseApplication implements IFeedbackSink
{
    private final static String LOG_TAG = DashboardApplication.class.getSimpleName();

    // Dashboard screen modes.
    public static final int DASHBOARD_SCREEN_MODE_VIOLATION = 17; // 0x0011
    /**
     * Modes are only compared with == in this class and never masked, so each value works as a
     * plain identifier; a new mode needs its own case in the static queries and in
     * jumpToDashboardFromOtherScreens.
     */
    public static final int DASHBOARD_SCREEN_MODE_IN_MOTION = 257; // 0x0101
    public static final int DASHBOARD_SCREEN_MODE_VIOLATION_AND_IN_MOTION = 273; // 0x0111
    public static final int DASHBOARD_SCREEN_MODE_NORMAL = 272; // 0x0110
    public static final int DASHBOARD_SCREEN_MODE_DISCONNECTED = 4368; // 0x1110

    /**
     * Resolved from the container once, when the instance is built. It is used only to recognise
     * the duty-status prompt view, where jumpToDashboardFromOtherScreens stops without queuing
     * anything.
     */
    private final IHosUi mHosUi = Container.getInstance().resolve(IHosUi.class);

    /**
     * Set to true by callers and cleared by runTask whenever the normal mode is chosen; its setter
     * also updates the user-active timestamp.
     */
    private boolean mCoDriverUsingWhileInMotion = false;

    // Tick interval of the periodic task.
    private static final int TICK_TIME_INTERVAL = 5;

    /**
     * Static, like the two UI mode fields below, so isLockScreen returns the same value for every
     * instance; runTask sets it true only when the vehicle is in motion.
     */
    private static boolean mIsLockScreen = false;

    /**
     * Starts as NORMAL and is written only by setCurrentUiMode, which runTask calls once per tick.
     */
    private static int mCurrentRepaintUiMode = DASHBOARD_SCREEN_MODE_NORMAL;

    /**
     * Holds the mode replaced by the last setCurrentUiMode call. It is overwritten even when the
     * mode does not change, so in a steady state it equals the current mode from the second tick
     * on, and that stops repeated jumps to the dashboard.
     */
    private static int mPreRepaintUiMode = DASHBOARD_SCREEN_MODE_NORMAL;

    /**
     * Raised on every mode change and whenever the dashboard activity is registered or removed;
     * this class never lowers it, only setUiModeChangedRelease does.
     */
    private boolean mIsUiModeChangedRelease = false;

    // Timer used with the auto forced logout
    private int mForceLogoutTimer;
    /**
     * Whole seconds since the epoch of the last forced-logout check or reset; checkForAutoLogout
     * compares it with mForceLogoutTimer, which runTask recomputes in seconds on each tick.
     */
    private long mLastCalculationForceLogoutTime;
    // Whether the application was brought to the front for a forced logout
    private boolean mIsAppInForeground;
    /**
     * When true, checkForAutoLogout sends a request without waiting for the timer; processFeedback
     * clears it after an empty driver list or a failed response.
     */
    private boolean mIsForceLogoutStartedNoTimer;

    /**
     * Built by addAppLink and replaced with a new list on each rebuild; it is null until first
     * built and again after onDestroy.
     */
    private List<IApplication> mAppLinkList;
    /**
     * Kept so that onDestroy unregisters the same task object that onSetup registered.
     */
    private TickTask mTickTask;

    /**
     * Set by registerDashboardActivity; while it is null, repaintDashboardScreen does nothing and
     * onDestroy has no activity to finish.
     */
    private DashboardActivity mDashboardActivity;
    private final ApplicationManager mApplicationManager;
    // Forces a return to the dashboard on the next UI mode update.
    private boolean mForceReturnToDashboard;
    /**
     * Cached by onSetup. Until then checkForAutoLogout returns early, but runTask and the driver
     * helpers read it directly, so they expect onSetup to have run first.
     */
    private LoginApplication mLoginApplication;

    // ctor
    private DashboardApplication()
    {
        // Initialize member variables
        mApplicationManager = ApplicationManager.getInstance();
    }

    /**
     * {@inheritDoc}
     *
     * @see BaseApplication#onCreate(String)
     */
    @Override
    public void onCreate(String strXMLConfig)
    {
        // The XML configuration is passed to the base class unchanged.
        super.onCreate(strXMLConfig);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.pelrarel.ignition.application.BaseApplication#onSetup()
     */
    @Override
    public void onSetup()
    {
        // The guard makes repeated setup calls harmless; without it, a second call would register
        // a second TickTask.
        if (isSetUp())
        {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }

        // Initialize member variables
        mTickTask = new TickTask(ApplicationID.APP_ID_DASHBOARD, TICK_TIME_INTERVAL);

        PeriodicTaskManager.getInstance().registerTask(mTickTask);

        mLoginApplication = LoginApplication.getInstance();

        setIsSetUp(true);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.pelrarel.ignition.application.BaseApplication#onStart(android.content.Context)
     */
    @Override
    public void onStart(final Context screenContext)
    {
        // Link build should be created while starting dashboard app.
        addAppLink();
        // addAppLink runs first so that the link list is fresh before the base start logic runs.
        super.onStart(screenContext);
    }

    /**
     * {@inheritDoc}
     *
     * @see com.pelrarel.ignition.application.BaseApplication#onDestroy()
     */
    @Override
    public void onDestroy()
    {
        // Mirrors onSetup: destroying an instance that was never set up, or destroying it twice,
        // only logs.
        if (!isSetUp())
        {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }

        PeriodicTaskManager.getInstance().unregisterTask(mTickTask);
        // Dropping the list makes the next getAppLinkList call rebuild it.
        mAppLinkList = null;

        if (mDashboardActivity != null)
        {
            mDashboardActivity.finish();
            mDashboardActivity = null;
        }

        super.onDestroy();
        // Cleared last so that a later onSetup registers a new tick task.
        setIsSetUp(false);
    }

    @Override
    public int processFeedback(int requestId, String status, boolean isSuccessful, Object responseData)
    {
        // Dispatches on the runtime type of responseData; any other type is ignored, and every
        // path returns 0.
        if (responseData instanceof LoginOnOtherDeviceResponse)
        {
            final LoginOnOtherDeviceResponse loginOnOtherDeviceResponse = (LoginOnOtherDeviceResponse) responseData;
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "processFeedback(): Http LoginOnOtherDeviceResponse send() returned %1$b",
                    isSuccessful));

            // A response counts only when the call succeeded and its status is 0; anything else
            // goes to the network-error branch below.
            if (isSuccessful && loginOnOtherDeviceResponse.getResponseStatus() == 0)
            {
                final List<String> driverIdList = loginOnOtherDeviceResponse.getLoginOtherDeviceResponseData().
                        getDriverIdList();
                // An empty list means no driver logged in here is logged in elsewhere, so the
                // no-timer flag is lowered and the timer again decides the next check.
                if (driverIdList.isEmpty())
                {
                    // driverIdList is empty, do nothing.
                    setForceLogoutStartedNoTimer(false);
                    return 0;
                }
                // Checked before any logout is queued, so the duty-status prompt is cleared only
                // while the selected duty status equals 2.
                final boolean currentDutyStatusIsDriving = isCurrentDutyStatusDrive();
                if (currentDutyStatusIsDriving)
                {
                    // If the driver is currently "On Drive" clear the promptDriverForDutyStatusNotification.
                    HOSProcessor.getInstance().clearPromptDriverForDutyStatus();

                }
                final DeviceSession deviceSession = DeviceSession.getInstance();
                boolean isMilesAheadIntegrationEnabled = IgnitionGlobals.isMilesAheadIntegrationEnabled();
                // There are two flows. Without the integration, logout screens are queued at once.
                // With it, the first response only brings the app forward, and a later response
                // queues the forced logout on the dashboard.
                if (!isMilesAheadIntegrationEnabled)
                {
                    // For non-Milesahead client, log out all the drivers in the driverIdList
                    final BaseViewModel<IDashboardContract.View> dashboardViewModel = Objects.uncheckedCast(AppViewHandler.getInstance().getCurrentViewModel());
                    // Actions are queued only when the current view model belongs to
                    // DashboardActivity; on any other screen this response leaves no action, and
                    // the no-timer flag keeps its value.
                    if (dashboardViewModel != null && dashboardViewModel.getViewClass() != null && dashboardViewModel.getViewClass().equals(DashboardActivity.class)) {

                        for (final String driverId : driverIdList)
                        {
                            Logger.get().i(LOG_TAG, String.format(Locale.US, "processFeedback(): for device %1$s driver %2$s was logged in.",
                                    deviceSession.getDeviceId(),
                                    driverId));
                            // Queues one action per reported driver. Each action starts
                            // LogoutProcessActivity with the confirmation and force-logout screens
                            // turned off and the primary-driver flag taken from isPrimaryDriver,
                            // using the context of the view that runs it.
                            dashboardViewModel.addViewAction(new IViewAction<IDashboardContract.View>() {
                                @Override
                                public void execute(IDashboardContract.View dashboardView) {
                                    Context dashboardContext = dashboardView.getContext();

                                    Intent intent = new Intent(dashboardContext, LogoutProcessActivity.class);
                                    intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver(driverId));
                                    intent.putExtra("ILogoutProcessContract.KEY_SHOW_CONFIRM", false);
                                    intent.putExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", false);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    dashboardView.startActivityForResult(intent, 3);
                                }
                            });
                        }
                    }
                }


                else
                {
                    // mIsAppInForeground alternates: when it is false, the app is brought forward
                    // and the flag set to true; the next qualifying response takes the else branch
                    // and sets it back to false.
                    if (mIsAppInForeground == false)
                    {
                        // Bring the application to the front and let the next check run at once
                        AppViewHandler.getInstance().bringApplicationToFront(true);
                        // Worked example: a 10-minute setting gives a timer of 600 seconds, so the
                        // last-check time moves back 600000 seconds, and the next
                        // checkForAutoLogout sees an elapsed time above 600 and sends a new
                        // request.
                        mLastCalculationForceLogoutTime = System.currentTimeMillis() / 1000L - mForceLogoutTimer * 1000L;
                        mIsAppInForeground = true;
                    }
                    else
                    {
                        // For Milesahead client, show the forced logout on the dashboard
                        final BaseViewModel<IBaseContract.View> dashboardViewModel = Objects.uncheckedCast(AppViewHandler.getInstance().getCurrentViewModel());
                        // Same DashboardActivity check as the other branch; on other screens
                        // nothing is queued, yet mIsAppInForeground is still reset below.
                        if (dashboardViewModel != null && dashboardViewModel.getViewClass() != null
                                && dashboardViewModel.getViewClass().equals(DashboardActivity.class))
                        {
                            for (final String driverId : driverIdList)
                            {
                                Logger.get().i(LOG_TAG, String.format(Locale.US, "processFeedback(): for device %1$s driver %2$s was logged in.",
                                        deviceSession.getDeviceId(),
                                        driverId));

                                // Each action restarts DashboardActivity with extras that mark a
                                // forced logout and say whether the driver is primary, instead of
                                // opening the logout screen directly.
                                dashboardViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                                    @Override
                                    public void execute(IBaseContract.View dashboardView) {
                                        Context dashboardContext = dashboardView.getContext();
                                        Bundle logoutData = new Bundle();
                                        logoutData.putBoolean("IDashboardContract.KEY_IS_FORCED_LOGOUT", true);
                                        logoutData.putBoolean("IDashboardContract. KEY_IS_PRIMARY_DRIVER", isPrimaryDriver(driverId));
                                        Intent intent = new Intent(dashboardContext, DashboardActivity.class);
                                        intent.putExtras(logoutData);
                                        dashboardView.startActivity(intent);
                                    }
                                });
                            }
                        }
                        mIsAppInForeground = false;
                    }
                }

            }
            else
            {
                // Network error
                setForceLogoutStartedNoTimer(false);
                Logger.get().i(LOG_TAG, "LoginOnOtherDeviceResponse(): network error, no loginOnOtherDeviceResponse");
            }

        } else if (responseData instanceof SiteRetrievalByIdResponse)
        {
            // Only logged; no state changes for this response.
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                    "processFeedback(): Http SiteRetrievalByIdResponse send() returned %1$b",
                    isSuccessful));
        }
        return 0;
    }

    /**
     * <p>
     * Check if is necessary to force user to logout.
     * </p>
     *
     */
    private void checkForAutoLogout()
    {
        // Whole seconds, the same unit as mLastCalculationForceLogoutTime and mForceLogoutTimer.
        final long now = System.currentTimeMillis() / 1000L;

        if (mLoginApplication == null)
        {
            // Not set up yet.
            return;
        }
        // Without a login event before now, the clock is reset on each tick, so the timer counts
        // from when the login event appears and not from setup.
        if (isLogInEventSentToHost())
        {
            // Worked example: with a timer of 300 seconds, a last check at 1000 and now at 1301,
            // 301 > 300, so a request goes out and the last-check time becomes 1301; at 1300 the
            // check waits unless the no-timer flag is set.
            if (now - mLastCalculationForceLogoutTime > mForceLogoutTimer || isForceLogoutStartedNoTimer())
            {
                mLastCalculationForceLogoutTime = now;

                // Ask the host whether the logged-in drivers are logged in on another device.
                new LoginOnOtherDeviceWorker(this, mLoginApplication.getDriverId(), getCurrentlyLoggedDriverList()).execute();
            }

        } else
        {
            mLastCalculationForceLogoutTime = now;
        }
    }

    private boolean isLogInEventSentToHost()
    {
        boolean isLogInEventSentToHost = false;
        // mDriverLogManager comes from the base class; without a current log no login can be
        // confirmed, so the result is false.
        final IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (driverLog == null)
        {
            return isLogInEventSentToHost;
        }

        final DTDateTime now = new DTDateTime();
        // Looks up the latest login or logout entry before now for the log's own driver. Only an
        // ILoginLogoutDriverLogEntry whose action equals 1 gives true, and a null entry fails the
        // instanceof test.
        final IDriverLogEntry logEntry = driverLog.getLastLogInEventBeforeACertainTime(now, driverLog.getDriverId());
        if (logEntry instanceof ILoginLogoutDriverLogEntry && ((ILoginLogoutDriverLogEntry) logEntry).getAction() == 1)
        {
            isLogInEventSentToHost = true;
        }
        return isLogInEventSentToHost;
    }

    private boolean isPrimaryDriver(final String driverId)
    {
        // Compares case-insensitively with the primary ID first, then with the co-driver ID; an ID
        // that matches neither is treated as primary. Example: with primary D1 and co-driver D2,
        // d2 gives false and D3 gives true.
        if (mLoginApplication.getDriverId().equalsIgnoreCase(driverId))
        {
            return true;
        } else if (mLoginApplication.getCoDriverId().equalsIgnoreCase(driverId))
        {
            // The driver isn't the primary driver but matches the co-driver.
            return false;
        }
        return true;
    }

    private List<String> getCurrentlyLoggedDriverList()
    {
        // Adds the primary driver first, then the co-driver, each only if it has content, so the
        // list holds zero, one or two IDs in that order.
        final List<String> driverIdList = new ArrayList<String>();
        final String driverId = mLoginApplication.getDriverId();
        if(StringUtils.hasContent(driverId))
        {
            driverIdList.add(driverId);
        }
        final String coDriverId = mLoginApplication.getCoDriverId();
        if(StringUtils.hasContent(coDriverId))
        {
            driverIdList.add(coDriverId);
        }
        return driverIdList;
    }

    private boolean isForceLogoutStartedNoTimer()
    {
        return mIsForceLogoutStartedNoTimer;
    }

    /**
     * Public so that other code can request an immediate check; checkForAutoLogout then skips the
     * timer.
     */
    public void setForceLogoutStartedNoTimer(final boolean isForceLogoutStartedNoTimer)
    {
        this.mIsForceLogoutStartedNoTimer = isForceLogoutStartedNoTimer;
    }

    /**
     * Each tick picks exactly one mode, in the order violation, motion, non-normal style, normal.
     * It then refreshes the forced-logout timer and may run the logout check.
     */
    @Override
    public void runTask() {

        // Mode selection is skipped when no LoginApplication instance exists, but the
        // forced-logout part below still runs.
        final LoginApplication loginApp = LoginApplication.getInstance();
        if (loginApp != null)
        {
            final boolean inMotion = VehicleApplication.getInstance().isInMotion();
            boolean needToChange = checkViolation();
            // A jump to the dashboard is allowed only when the primary driver is active or a
            // return is forced, and no logout is under way; the disconnected mode never jumps.
            final boolean isUnreturnedAndActive = (loginApp.isPrimaryDriverActive() || mForceReturnToDashboard) && !loginApp.isLoggingOut();
            if (needToChange)
            {
                // In violation, the screen locks only while moving, and the chosen mode covers
                // both states.
                setIsLockScreen(inMotion);
                setCurrentUiMode(inMotion ? DASHBOARD_SCREEN_MODE_VIOLATION_AND_IN_MOTION : DASHBOARD_SCREEN_MODE_VIOLATION, isUnreturnedAndActive);
            }
            else if (inMotion)
            {
                setIsLockScreen(true);
                setCurrentUiMode(DASHBOARD_SCREEN_MODE_IN_MOTION, isUnreturnedAndActive);
            }
            else if (!BaseActivity.isNormalStyle())
            {
                setIsLockScreen(false);
                // Passing false still uses up mForceReturnToDashboard, because setCurrentUiMode
                // clears it after every call.
                setCurrentUiMode(DASHBOARD_SCREEN_MODE_DISCONNECTED, false);
            }
            else
            {
                setIsLockScreen(false);
                setCurrentUiMode(DASHBOARD_SCREEN_MODE_NORMAL, isUnreturnedAndActive);
                // Only the normal branch clears the co-driver flag, which also clears the
                // user-active timestamp.
                setIsCoDriverUsingWhileInMotion(false);
            }
        }

        // The setting is in minutes, so multiplying by 60 gives seconds; for example, 5 becomes
        // 300.
        mForceLogoutTimer = Config.getInstance().getSettingModule().getTimeForceLogout() * 60;
        // The check needs the primary driver loaded and, in a co-login, the co-driver too;
        // otherwise no forced-logout request is made this tick.
        if (mLoginApplication.getDriver() != null
                && (!mLoginApplication.isCoLogin() || mLoginApplication.getCoDriver() != null))
        {
            // Call webservice to check if another driver is already in-logged
            final boolean primaryForceLogout = Config.getInstance().getHosModule(mLoginApplication.getDriverId())
                    .isForceLogout();
            boolean coForceLogout = false;
            if (mLoginApplication.isCoLogin() && mLoginApplication.getCoDriver() != null)
            {
                coForceLogout = Config.getInstance().getHosModule(mLoginApplication.getCoDriverId())
                        .isForceLogout();
            }
            // Forced logout enabled in either driver's HOS module is enough; checkForAutoLogout
            // then applies its own timing.
            if (primaryForceLogout || coForceLogout)
            {
                // Check whether a forced logout is needed
                checkForAutoLogout();
            }
        }

    }


    /**
     * Called only from setCurrentUiMode. Every UI change is queued as a view action on the current
     * view model instead of touching activities directly, so the work happens when that view runs
     * it.
     */
    private void jumpToDashboardFromOtherScreens()
    {
        // Switch to the dashboard when forced, or when no hidden diagnostic is shown and the mode is neither normal nor violation only.
        if (mForceReturnToDashboard || (!IgnitionGlobals.isHiddenDiagnosticDisplaying()
                && mCurrentRepaintUiMode != DASHBOARD_SCREEN_MODE_NORMAL && mCurrentRepaintUiMode != DASHBOARD_SCREEN_MODE_VIOLATION))
        {
            // If the previous mode is not same to the current mode, need to jump to correct UI.
            if (getCurrentRepaintUiMode() != getPreRepaintUiMode() || mForceReturnToDashboard)
            {
                // An exception while building or queuing the actions is logged and swallowed, so
                // the tick continues.
                try
                {
                    final BaseViewModel<IBaseContract.View> currentViewModel = Objects.uncheckedCast(AppViewHandler.getInstance().getCurrentViewModel());

                    // Without a current view model or view class nothing is queued, even when the
                    // mode changed.
                    if (currentViewModel != null && currentViewModel.getViewClass() != null) {
                        Class viewClass = currentViewModel.getViewClass();

                        // Screens with unsaved work get a save action queued first, ahead of the
                        // dialog-closing and finishing actions, so their data is kept before they
                        // close.
                        if (viewClass.equals(ScheduleSelectActivity.class)) {
                            // save the selected stops in ScheduleSelectActivity and start it next time
                            currentViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                                @Override
                                public void execute(IBaseContract.View view) {
                                    ScheduleSelectActivity schActivity = (ScheduleSelectActivity) view.getActivity();

                                    // Stores the selected stops, the remaining countdown and the
                                    // actual arrival time in TripApplication.
                                    TripApplication.StopArrivalDepartureAlert stopArrivalDepartureAlert = new TripApplication.StopArrivalDepartureAlert(3, schActivity.getSelectedStops(),
                                            schActivity.getCountDownRemainingAmount());
                                    stopArrivalDepartureAlert.setActualArrivalTime(schActivity.getActualArrivalTime());
                                    TripApplication.getInstance().setStopArrivalDepartureAlert(stopArrivalDepartureAlert);
                                }
                            });
                        } else if (viewClass.equals(TripRetrieveRoutesActivity.class)) {
                            // save the retrieved routes as accepted routes
                            currentViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                                @Override
                                public void execute(IBaseContract.View view) {
                                    final TripRetrieveRoutesActivity tripRetrieveRoutesActivity = (TripRetrieveRoutesActivity) view.getActivity();
                                    final List acceptedTrips = new ArrayList<>();
                                    // The retrieved routes are read back from the intent extra
                                    // that started the screen and handed to TripApplication as
                                    // accepted routes.
                                    final List deliveredInNewTripsData = (List) tripRetrieveRoutesActivity.getIntent().getSerializableExtra("com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.INTENT_DATA_RETRIEVE_ROUTES");
                                    acceptedTrips.addAll(deliveredInNewTripsData);
                                    TripApplication.getInstance().addAcceptedRoutes(acceptedTrips);
                                }
                            });
                        } else if (viewClass.equals(TripStartARouteActivity.class)) {
                            // save the accepted routes as started routes
                            currentViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                                @Override
                                public void execute(IBaseContract.View view) {
                                    // A copy of the accepted routes list is handed on, so later
                                    // changes to the manager's list do not alter the started
                                    // routes.
                                    final ArrayList acceptedRoutes = new ArrayList<>(TripRetrieveRoutesActivity.AcceptedRoutesManager.getAcceptedRoutes());
                                    TripApplication.getInstance().addStartedRoutes(acceptedRoutes);
                                }
                            });
                        } else if (mHosUi.isViewClassDriverPromptForDutyStatus(viewClass)) {
                            Logger.get().v(LOG_TAG,
                                    "jumpToDashboardFromOtherScreens(): detected the DriverPromptForDutyStatus view class - returning");
                            // The duty-status prompt stays on screen: returning here queues no
                            // action at all, not even the dialog-closing one.
                            return;
                        }

                        // close any open arrival/departure dialog
                        currentViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                            @Override
                            public void execute(IBaseContract.View view) {
                                // Runs for every screen that reaches this point, the dashboard
                                // included, before the finish or resume action queued next.
                                BaseActivity baseActivity = view.getActivity();

                                //we need to remove the alert message when center arrival alert
                                if (baseActivity.getDialog() instanceof CommonDialog) {
                                    ((CommonDialog) baseActivity.getDialog()).processStopAutoArrivalDepartureFeedback();
                                    // Both dialog types get
                                    // processStopAutoArrivalDepartureFeedback before removal; any
                                    // other dialog stays open.
                                    baseActivity.removeDialog();
                                } else if (baseActivity.getDialog() instanceof InMotionWarningDialog) {
                                    final InMotionWarningDialog inMotionWarningDialog = (InMotionWarningDialog) baseActivity.getDialog();
                                    inMotionWarningDialog.processStopAutoArrivalDepartureFeedback();
                                    baseActivity.removeDialog();
                                }
                            }
                        });

                        // Screens other than the dashboard are cancelled or restart the dashboard;
                        // the dashboard itself drops its dialog and resumes.
                        if (!viewClass.equals(DashboardActivity.class)) {
                            // finish no dashboard activity
                            currentViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                                @Override
                                public void execute(IBaseContract.View view) {
                                    // Finishing this activity in order to allow the timer to jump to the dashboard.
                                    final String callingPackageName = view.getCallingPackageName();
                                    // A screen started by another package is cancelled so that
                                    // control returns to that caller; screens of this app restart
                                    // the dashboard through onStart, which rebuilds the link list
                                    // first.
                                    if (callingPackageName != null && !callingPackageName.equalsIgnoreCase(IgnitionApp.getContext().getPackageName()))
                                    {
                                        view.finishDisplay(Activity.RESULT_CANCELED);
                                    }
                                    else
                                    {
                                        DashboardApplication.this.onStart(view.getContext());
                                    }
                                }
                            });
                        } else {
                            // dealing with dashboard activity
                            currentViewModel.addViewAction(new IViewAction<IBaseContract.View>() {
                                @Override
                                public void execute(IBaseContract.View view) {
                                    // The cast holds because this branch runs only when the view
                                    // class is DashboardActivity.
                                    final DashboardActivity dashboardActivity = (DashboardActivity) view;
                                    if (dashboardActivity.getDialog() != null) {
                                        dashboardActivity.removeDialog();
                                    }
                                    dashboardActivity.resumeScreenToDashBoard();
                                }
                            });
                        }
                    }

                } catch (final Exception ex)
                {
                    Logger.get().e(LOG_TAG, "Crash happened when entering motion view ", ex);
                }
            }
        }
    }

    @Override
    public void startScreen(final Context context)
    {
        // Delegates with isInTheTask false, so the dashboard is reached by clearing the activities
        // above it.
        startScreen(context, false);
    }
    /**
     * Use this method to jump to the default view of the module (activity).
     *
     * @param context
     *            Current context
     */
    public void startScreen(final Context context, final boolean isInTheTask)
    {
        // Nothing starts when no LoginApplication instance exists.
        final LoginApplication loginApp = LoginApplication.getInstance();
        if (loginApp != null)
        {
            // Login and HOS state are reset before settings are applied and before the dashboard
            // starts.
            loginApp.resetStatusWhenBackToDashboard();
            final HOSApplication hosApplication = HOSApplication.getInstance();
            if (hosApplication != null)
            {
                hosApplication.resetStatusWhenBackToDashboard();
            }

            // after login, apply settings to whole system
            final String driverId = loginApp.getDriverId();
            // add settings apply when login
            final SettingsApplication settingsApp = (SettingsApplication) mApplicationManager
                    .getApplicationById(ApplicationID.APP_ID_SETTINGS);
            if (settingsApp != null)
            {
                // it is a regular settings change,set needApply to false
                settingsApp.applyDriverSettings(driverId, false, null);
            }

            final Intent driverIntent = new Intent(context, DashboardActivity.class);
            // Inside the task, the dashboard becomes the root of a new, cleared task; otherwise an
            // existing dashboard is brought forward and the activities above it are closed.
            if(isInTheTask)
            {
                driverIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                driverIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            else
            {
                driverIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            context.startActivity(driverIntent);
        }
    }

    /**
     * check the app if it in motion mode, if yes force to switch screen to motion mode, else change to normal mode
     */
    public void repaintDashboardScreen()
    {
        // Does nothing until a DashboardActivity is registered; only motion decides, while
        // violation and disconnected modes are ignored.
        if (mDashboardActivity != null)
        {
            final VehicleApplication vehicleApp = VehicleApplication.getInstance();
            if(vehicleApp.isInMotion())
            {
                mDashboardActivity.displayInMotionUi();
            }
            else
            {
                mDashboardActivity.displayNormalUi();
            }
        }
    }

    /**
     * Get current all available application link list.
     *
     * @return The link list.
     */
    public List<IApplication> getAppLinkList()
    {
        // Built lazily on first use and again after onDestroy drops it.
        if (mAppLinkList == null)
        {
            // If app list is null, link should be created.
            addAppLink();
        }
        return mAppLinkList;
    }

    /**
     * Refresh application link list, once some application has been opened or closed.
     */
    public void refreshAppLinkList()
    {
        // Replaces the list with a new one, so a list obtained earlier keeps its old contents.
        addAppLink();
    }


    /**
     * This method is usually called from within Dashboard activity.
     *
     * @param view The dashboard activity
     */
    public void registerDashboardActivity(final Activity view)
    {
        mDashboardActivity = null;
        mIsUiModeChangedRelease = true;
        // The cast requires a DashboardActivity; any other activity throws ClassCastException.
        mDashboardActivity = (DashboardActivity) view;
    }

    public void unregisterDashboardActivity()
    {
        mDashboardActivity = null;
        mIsUiModeChangedRelease = true;
    }

    /**
     * Use this method to check if the Violation Dashboard should be
     * displayed
     *
     * @return true if the Violation Dashboard should be displayed
     */
    public boolean checkViolation()
    {
        boolean isViolation = false;
        // Returns false when the HOS application is not available or has no instance; otherwise a
        // violation needs both an active violation and HOSProcessor allowing violation creation
        // for the current driver log.
        if (!mApplicationManager.isAppAvailable(ApplicationID.APP_ID_HOS))
        {
            return false;
        }
        final HOSApplication app = HOSApplication.getInstance();
        final HOSProcessor hosProcessor = HOSProcessor.getInstance();
        final IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (app == null)
        {
            return false;
        }
        isViolation = app != null && app.isInViolation() && hosProcessor.isViolationCreationAllowed(driverLog);
        return isViolation;
    }

    public static boolean isCurrentUiModeInMotion()
    {
        // Matches only the plain in-motion mode; isCurrentUiInMotionMode below also counts a
        // violation while moving.
        return mCurrentRepaintUiMode == DASHBOARD_SCREEN_MODE_IN_MOTION;
    }

    public static boolean isCurrentUiModeViolation()
    {
        // Counts both violation modes, moving or not.
        final boolean inViolation = mCurrentRepaintUiMode == DASHBOARD_SCREEN_MODE_VIOLATION || mCurrentRepaintUiMode == DASHBOARD_SCREEN_MODE_VIOLATION_AND_IN_MOTION;
        return inViolation;
    }

    public static boolean isCurrentUiInDisconnected()
    {
        return mCurrentRepaintUiMode == DASHBOARD_SCREEN_MODE_DISCONNECTED;
    }

    public static boolean isCurrentUiInMotionMode()
    {
        return mCurrentRepaintUiMode == DASHBOARD_SCREEN_MODE_IN_MOTION || mCurrentRepaintUiMode == DASHBOARD_SCREEN_MODE_VIOLATION_AND_IN_MOTION;
    }

    public static boolean isPreUiModeInMotion()
    {
        // Same single-mode test, applied to the previous mode.
        return mPreRepaintUiMode == DASHBOARD_SCREEN_MODE_IN_MOTION;
    }

    // When co-driver or logged off driver are using terminal while in motion, in motion UI is marked
    public boolean isCoDriverUsingWhileInMotion()
    {
        return mCoDriverUsingWhileInMotion;
    }
    //Set flag to mark co driver or logged off driver are using while in motion
    public void setIsCoDriverUsingWhileInMotion(boolean isCoDriverUsingWhileInMotion)
    {
        // A true flag records now as the user-active timestamp; false clears it to null.
        mCoDriverUsingWhileInMotion = isCoDriverUsingWhileInMotion;
        if (mCoDriverUsingWhileInMotion)
        {
            IgnitionApp.setUserActiveTimeStamp(DTDateTime.now());
        } else
        {
            IgnitionApp.setUserActiveTimeStamp(null);
        }
    }

    public boolean isLockScreen()
    {
        return mIsLockScreen;
    }

    public void setIsLockScreen(final boolean isLockScreen)
    {
        // Writes the static field, so every instance and the static queries share the lock state.
        DashboardApplication.mIsLockScreen = isLockScreen;
    }

    public int getPreRepaintUiMode()
    {
        return mPreRepaintUiMode;
    }

    public int getCurrentRepaintUiMode()
    {
        return mCurrentRepaintUiMode;
    }

    /**
     * Sets the UI Mode that will be currently shown into the UI.
     * <br>
     * <br>
     * Note: Use the ui mode constants prefixed with "DASHBOARD_SCREEN_MODE", if you would like to
     * display an already defined type of UI.
     *
     * @param uiMode
     *            The type of UI that will be shown.
     */
    private void setCurrentUiMode(final int uiMode, final boolean jumpToDashboardFromSetting)
    {
        // The change flag is raised only on a real change, but the previous mode is overwritten on
        // every call.
        if (mCurrentRepaintUiMode != uiMode)
        {
            mIsUiModeChangedRelease = true;
        }

        // Worked example: going from NORMAL to IN_MOTION leaves previous NORMAL and current
        // IN_MOTION, so the jump check sees a change; on the next tick, still moving, both are
        // IN_MOTION and no jump happens unless forced.
        mPreRepaintUiMode = mCurrentRepaintUiMode;
        mCurrentRepaintUiMode = uiMode;

        if (jumpToDashboardFromSetting)
        {
            jumpToDashboardFromOtherScreens();
        }

        // The force flag lasts for one call: it is cleared whether or not the jump ran.
        mForceReturnToDashboard = false;
    }

    /**
     * Add all available application links to the link list.
     */
    private void addAppLink()
    {
        // Each call builds a new list, so apps closed since the last build drop out.
        mAppLinkList = new LinkedList<IApplication>();
        final List<Integer> availApps = mApplicationManager.getAvailableAppIdList();
        for (final Integer availApp : availApps)
        {
            final IApplication app = mApplicationManager.getApplicationById(availApp);
            // Only foreground apps become links; null lookups are skipped without logging.
            if (app != null && app.isForegroundApp())
            {
                mAppLinkList.add(app);
                Logger.get().v(LOG_TAG,
                        "addAppLink(): " + ApplicationID.getApplicationNameById(availApp) +
                                " application was added to the link list.");
            }
            else if (app != null)
            {
                Logger.get().v(LOG_TAG,
                        "addAppLink(): " + ApplicationID.getApplicationNameById(availApp) +
                                " application was NOT added to the link list.");
            }
        }
        // Sort App list by the order specified in the app
        final ContentComparator contentComparator = new ContentComparator();
        // Collections.sort is stable, so apps with equal weight keep the order of
        // getAvailableAppIdList. Example: weights 30, 10 and 20 sort to 10, 20, 30.
        Collections.sort(mAppLinkList, contentComparator);
    }


    boolean isCurrentDutyStatusDrive()
    {
        // True when the driver session's selected duty status equals 2; processFeedback uses this
        // to decide whether to clear the duty-status prompt.
        return (LoginApplication.getInstance().getDriverSession().getSelectedDutyStatus() ==
                2);
    }

    public boolean isUiModeChangedRelease()
    {
        return mIsUiModeChangedRelease;
    }

    public void setUiModeChangedRelease(boolean isUiModeChangedRelease)
    {
        mIsUiModeChangedRelease = isUiModeChangedRelease;
    }

    private class ContentComparator implements Comparator<Object>
    {
        @Override
        public int compare(final Object object1, final Object object2)
        {
            final IApplication app1 = (IApplication)object1;
            final IApplication app2 = (IApplication)object2;
            // Sorts in ascending order of getAppLinkWeight; the casts assume every element is an
            // IApplication, which holds for mAppLinkList.
            if (app1.getAppLinkWeight() > app2.getAppLinkWeight())
            {
                return 1;
            }
            else if (app1.getAppLinkWeight() == app2.getAppLinkWeight())
            {
                return 0;
            }
            else
            {
                return -1;
            }
        }
    }

    public void setForceReturnToDashboard(boolean forceReturnToDashboard)
    {
        // One-shot: the next setCurrentUiMode call clears it, so runTask acts on it during at most
        // one tick.
        mForceReturnToDashboard = forceReturnToDashboard;
    }
}
