package com.pelrarel.ignition.application.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.busevents.contract.application.ActiveDriverChanged;
import com.dorderix.busevents.contract.application.DriverLoginCompleted;
import com.dorderix.busevents.contract.application.ForceDriverLogout;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.assist.LogEditedInfo;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowActivityInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResponseData;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowResultInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStateMachine;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepInfo;
import com.dorderix.finitestatemachine.contract.Workflow.WorkflowStepState;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.obc.contract.ObcAuthenticationException.AuthenticationFailureReason;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverStateMachine;
import com.pelrarel.ignition.application.login.changedriversstatemachine.ChangeDriverTransitionEvent;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutStateMachine;
import com.pelrarel.ignition.application.login.logoutstatemachine.LogoutTransitionEvent;
import com.pelrarel.ignition.application.login.model.InvalidDriverException;
import com.pelrarel.ignition.application.login.model.LoginAppConstant;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.login.statemachine.LoginStateMachine;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginCredentialData;
import com.pelrarel.ignition.application.login.statemachine.transitiondata.LoginFailureData;
import com.pelrarel.ignition.application.login.view.CheckDriverInfoCacheActivity;
import com.pelrarel.ignition.application.login.worker.OfflineCheckTask;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.DriverSwitchedEventData;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.LoginCompletedEventData;
import com.pelrarel.ignition.common.ipcevent.LoginEventData;
import com.pelrarel.ignition.common.ipcevent.LogoutEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.request.LoginRequest;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Login application: holds the driver sessions of the primary driver and the co-driver, the login
 * and logout state of each, and the active driver. It runs the login, change-driver and logout
 * workflows for the mobile API and serves the login screens.
 */
public class LoginApplication extends BaseApplication implements IMobileAPICommand
{
    private static final String LOG_TAG = "LoginApplication";

    /** Validation attempts made while the network is unavailable. */
    private static final int LOGIN_MAX_RETRIES = 3;
    /** Pause between two validation attempts, in seconds. */
    private static final int LOGIN_RETRY_DELAY_SECONDS = 5;
    /** Longest a mobile API login or logout waits for its screens, in milliseconds. */
    private static final long API_RESULT_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
    /** No result yet for a mobile API login or logout. */
    private static final int API_RESULT_PENDING = -1;

    private static final int PRIMARY = 0;
    private static final int CO_DRIVER = 1;

    private final Context mApplicationContext;
    private final IDriverLogUtils mDriverLogUtils;

    // Sessions
    private volatile DriverSession mDriverSession;
    private volatile DriverSession mCoDriverSession;
    private volatile DriverSession mActiveDriverSession;
    private DriverSession mEmptyCoDriverSeat;
    private DriverSession mCommandDriverSession;
    private final boolean[] mLoginCompleted = new boolean[2];
    private final long[] mSessionGeneration = new long[2];
    private final boolean[] mSessionLogoutPending = new boolean[2];
    private final DTDateTime[] mLogoutProcessStart = new DTDateTime[2];
    private final boolean[] mForceLogoutRequested = new boolean[2];
    private final List<Driver> mResumeDrivers = new ArrayList<>();

    // Login state
    private volatile boolean mIsDriverLoggingIn;
    private volatile boolean mIsPerformingLoginProcess;
    private volatile boolean mIsSynchronizing;
    private volatile boolean mIsSynchronizeDone;
    private volatile boolean mIsCoSynchronizeDone;
    private volatile boolean mIsSessionRestored;
    private volatile boolean mIsXrsResumingFromCache;
    private volatile boolean mIsFirstToLogin = true;
    private volatile boolean mHasInitiatedForceLogout;
    private volatile boolean mIsFakeAutoDisableShortHaul;
    private DTDateTime mLoginProcessStart;
    private int mDemoUserTag;
    private IFormTemplate mTriggerDriverLoginForms;

    // Logout state
    private volatile boolean mIsLoggingOut;
    private volatile boolean mIsLogoutInProgress;
    private volatile boolean mIsForcedLogout;
    private volatile boolean mIsSuccessfulLogout;
    private volatile boolean mIsCoDriverDoingLogOut;
    private volatile boolean mStartedLogoutProcessForPrimaryDriver;
    private volatile boolean mLogoutForPrimaryDriver = true;
    private volatile DTDateTime mLogoutTimestamp;
    private volatile DTDateTime mLogoutClickedTimestamp;

    // Active driver
    private volatile boolean mIsActiveDriverSessionChanged;

    // Mobile API
    private final Object mApiResultLock = new Object();
    private volatile boolean mIsMobileApiLoggingIn;
    private volatile boolean mIsMobileApiLoggingOut;
    private volatile boolean mIsCommandSilentMode;
    private int mLoginResult = API_RESULT_PENDING;
    private int mLogoutResult = API_RESULT_PENDING;
    private int mLogoutGeneration;

    // Workflows
    private LoginStateMachine mLoginStateMachine;
    private LogoutStateMachine mLogoutStateMachine;
    private ChangeDriverStateMachine mChangeDriverStateMachine;

    private OfflineCheckTask mOfflineCheckTask;
    private IEvent<ForceDriverLogout> mForceDriverLogoutHandler;

    /**
     * Reports the progress of an OBC disconnect.
     */
    public interface IDisconnectObcProgressListener
    {
        void onDisconnectProgress(String statusMessage);

        void onDisconnectComplete();
    }

    public static LoginApplication getInstance()
    {
        return (LoginApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
    }

    private LoginApplication()
    {
        mApplicationContext = Container.getInstance().resolve(Context.class);
        mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
    }

    //region Application

    @Override
    public void onSetup()
    {
        if (isSetUp())
        {
            return;
        }

        mLoginStateMachine = new LoginStateMachine();
        mLoginStateMachine.start();
        mLogoutStateMachine = new LogoutStateMachine();
        mLogoutStateMachine.start();
        mChangeDriverStateMachine = new ChangeDriverStateMachine();
        mChangeDriverStateMachine.start();

        registerApiCommand();

        // A widget that finds the session of a logged-in driver unusable asks for that driver's
        // logout.
        mForceDriverLogoutHandler = new IEvent<ForceDriverLogout>()
        {
            @Override
            public void onEvent(ForceDriverLogout event)
            {
                requestForcedLogout(event.isPrimaryDriver());
            }
        };
        Container.getInstance().resolve(IPubSub.class).subscribe(mForceDriverLogoutHandler);

        setIsSetUp(true);
    }

    @Override
    public void onDestroy()
    {
        if (!isSetUp())
        {
            return;
        }

        Container.getInstance().resolve(IPubSub.class).unsubscribe(mForceDriverLogoutHandler);
        unregisterApiCommand();
        stopOfflineCheckTask();

        mLoginStateMachine.close();
        mLogoutStateMachine.close();
        mChangeDriverStateMachine.close();

        super.onDestroy();
        setIsSetUp(false);
    }

    /**
     * Opens the login screen by way of the cached-session check, which resumes an unfinished
     * session or starts a regular login.
     */
    @Override
    protected void startScreen(Context context)
    {
        Intent intent = new Intent(context, CheckDriverInfoCacheActivity.class);
        intent.putExtra(CheckDriverInfoCacheActivity.INTENT_EXTRA_FROM_LOGIN, mIsSuccessfulLogout);
        if (!(context instanceof Activity))
        {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        mIsSuccessfulLogout = false;
        context.startActivity(intent);
    }

    public void setFirstToLogin(boolean firstToLogin)
    {
        mIsFirstToLogin = firstToLogin;
    }

    //endregion

    //region Sessions

    public boolean isLogin()
    {
        return mDriverSession != null;
    }

    public boolean isCoLogin()
    {
        return mCoDriverSession != null;
    }

    public DriverSession getDriverSession()
    {
        return mDriverSession;
    }

    public DriverSession getCoDriverSession()
    {
        // The co-driver seat has a session even while it is empty: its callers read its results
        // and paper log mode before they ask isCoLogin().
        DriverSession coDriverSession = mCoDriverSession;
        if (coDriverSession == null)
        {
            if (mEmptyCoDriverSeat == null)
            {
                mEmptyCoDriverSeat = new DriverSession("");
            }
            coDriverSession = mEmptyCoDriverSeat;
        }
        return coDriverSession;
    }

    public DriverSession getDriverSession(boolean isPrimaryDriver)
    {
        return isPrimaryDriver ? mDriverSession : getCoDriverSession();
    }

    /**
     * @return the session of the driver logged in to the seat, or null
     */
    private DriverSession loggedInSession(boolean isPrimaryDriver)
    {
        return isPrimaryDriver ? mDriverSession : mCoDriverSession;
    }

    /**
     * @return the session of the logged-in driver or co-driver with this id, or null
     */
    public DriverSession getDriverSessionById(String driverId)
    {
        DriverSession driverSession = mDriverSession;
        if (driverSession != null && driverId != null && driverId.equalsIgnoreCase(driverSession.getDriverId()))
        {
            return driverSession;
        }
        DriverSession coDriverSession = mCoDriverSession;
        if (coDriverSession != null && driverId != null && driverId.equalsIgnoreCase(coDriverSession.getDriverId()))
        {
            return coDriverSession;
        }
        return null;
    }

    /**
     * The session of the driver who is using the display; the primary driver unless the co-driver
     * was selected.
     */
    public DriverSession getActiveDriverSession()
    {
        DriverSession activeSession = mActiveDriverSession;
        return (activeSession != null) ? activeSession : mDriverSession;
    }

    public void setActiveDriverSession(DriverSession driverSession)
    {
        if (driverSession == null || driverSession == getActiveDriverSession())
        {
            return;
        }
        mActiveDriverSession = driverSession;
        mIsActiveDriverSessionChanged = true;
        Container.getInstance().resolve(IPubSub.class).post(new ActiveDriverChanged(driverSession.getDriverId()));
    }

    /**
     * Makes the primary driver the active driver again.
     */
    public void resetActiveDriver()
    {
        mActiveDriverSession = mDriverSession;
    }

    public boolean isPrimaryDriverActive()
    {
        return getActiveDriverSession() == mDriverSession;
    }

    /**
     * Drops a co-driver selection that outlived the co-driver's session.
     *
     * @return true when the primary driver is the active driver
     */
    public boolean checkCoDriverActive()
    {
        if (mCoDriverSession == null || mActiveDriverSession != mCoDriverSession)
        {
            resetActiveDriver();
        }
        return isPrimaryDriverActive();
    }

    public boolean isActiveDriverSessionChanged()
    {
        return mIsActiveDriverSessionChanged;
    }

    public void setActiveDriverSessionChanged(boolean activeDriverSessionChanged)
    {
        mIsActiveDriverSessionChanged = activeDriverSessionChanged;
    }

    public boolean isActiveDriverAuthenticated()
    {
        DriverSession activeSession = getActiveDriverSession();
        return activeSession != null && activeSession.isAuthenticated();
    }

    public boolean isActiveDriverAuthenticationStale()
    {
        DriverSession activeSession = getActiveDriverSession();
        return activeSession != null && activeSession.isAuthenticationStale();
    }

    /**
     * Starts a new team driving authentication period for the active driver.
     */
    public void refreshAuthentication()
    {
        DriverSession activeSession = getActiveDriverSession();
        if (activeSession != null)
        {
            int timeoutSeconds = Config.getInstance().getLoginModule().getTeamDrivingAuthenticationTimeout();
            activeSession.setAuthenticationExpiration(DTDateTime.now().getDateOffsetBySeconds(timeoutSeconds));
        }
    }

    public Driver getDriver()
    {
        return getDriver(true);
    }

    public Driver getCoDriver()
    {
        return getDriver(false);
    }

    public Driver getDriver(boolean isPrimaryDriver)
    {
        DriverSession driverSession = loggedInSession(isPrimaryDriver);
        return (driverSession != null) ? driverSession.getDriver() : null;
    }

    /**
     * @return the logged-in driver with this id, else the driver cached on this device, else null
     */
    public Driver getDriverById(String driverId)
    {
        if (StringUtils.isEmpty(driverId))
        {
            return null;
        }
        DriverSession driverSession = getDriverSessionById(driverId);
        if (driverSession != null)
        {
            return driverSession.getDriver();
        }
        Driver cachedDriver = SessionCacheManager.getInstance().getDriver(driverId);
        return (cachedDriver != null && StringUtils.hasContent(cachedDriver.getId())) ? cachedDriver : null;
    }

    public String getDriverId()
    {
        DriverSession driverSession = mDriverSession;
        return (driverSession != null) ? StringUtils.notNullStr(driverSession.getDriverId()) : "";
    }

    public String getCoDriverId()
    {
        DriverSession coDriverSession = mCoDriverSession;
        return (coDriverSession != null) ? StringUtils.notNullStr(coDriverSession.getDriverId()) : "";
    }

    public String getDriverName()
    {
        DriverSession driverSession = mDriverSession;
        return (driverSession != null) ? StringUtils.notNullStr(driverSession.getDriverName()) : "";
    }

    public String getCoDriverName()
    {
        DriverSession coDriverSession = mCoDriverSession;
        return (coDriverSession != null) ? StringUtils.notNullStr(coDriverSession.getDriverName()) : "";
    }

    /**
     * @return the organization of the logged-in driver, else the one the device is registered to
     */
    public String getOrgId()
    {
        Driver driver = getDriver();
        return (driver != null && StringUtils.hasContent(driver.getOrgId()))
                ? driver.getOrgId() : DeviceSession.getInstance().getOrganizationId();
    }

    public String getOrgName()
    {
        Driver driver = getDriver();
        return (driver != null && StringUtils.hasContent(driver.getOrgName()))
                ? driver.getOrgName() : DeviceSession.getInstance().getOrganizationName();
    }

    public long getSessionGeneration(boolean isPrimaryDriver)
    {
        synchronized (mSessionGeneration)
        {
            return mSessionGeneration[role(isPrimaryDriver)];
        }
    }

    /**
     * Work started for a session checks this before it acts: the session must not have ended, nor
     * have begun to log out, since the generation was read.
     */
    public boolean isSessionGenerationCurrent(boolean isPrimaryDriver, long expectedGeneration)
    {
        synchronized (mSessionGeneration)
        {
            int role = role(isPrimaryDriver);
            return !mSessionLogoutPending[role] && mSessionGeneration[role] == expectedGeneration;
        }
    }

    public void beginSessionLogout(boolean isPrimaryDriver)
    {
        synchronized (mSessionGeneration)
        {
            mSessionLogoutPending[role(isPrimaryDriver)] = true;
        }
    }

    public void cancelSessionLogout(boolean isPrimaryDriver)
    {
        synchronized (mSessionGeneration)
        {
            mSessionLogoutPending[role(isPrimaryDriver)] = false;
        }
        mLogoutProcessStart[role(isPrimaryDriver)] = null;
        mForceLogoutRequested[role(isPrimaryDriver)] = false;
        mIsLoggingOut = false;
    }

    private void endSessionGeneration(int role)
    {
        synchronized (mSessionGeneration)
        {
            mSessionGeneration[role]++;
            mSessionLogoutPending[role] = false;
        }
    }

    private static int role(boolean isPrimaryDriver)
    {
        return isPrimaryDriver ? PRIMARY : CO_DRIVER;
    }

    //endregion

    //region Login

    public boolean isDriverLoggingIn()
    {
        return mIsDriverLoggingIn;
    }

    public void setDriverLoggingIn(boolean driverLoggingIn)
    {
        mIsDriverLoggingIn = driverLoggingIn;
    }

    public boolean isPerformingLoginProcess()
    {
        return mIsPerformingLoginProcess;
    }

    public void setIsPerformingLoginProcess(boolean performingLoginProcess)
    {
        mIsPerformingLoginProcess = performingLoginProcess;
    }

    /**
     * Marks the start of a login attempt; the login entry carries the time spent from here.
     */
    public void startLoginProcess()
    {
        mLoginProcessStart = DTDateTime.now();
        mIsSuccessfulLogout = false;
    }

    /**
     * @return the seconds spent in the current login attempt
     */
    public int getLoginProcessDuration()
    {
        DTDateTime start = mLoginProcessStart;
        return (start == null) ? 0 : secondsSince(start);
    }

    public int getLoginMaxRetries()
    {
        return LOGIN_MAX_RETRIES;
    }

    public int getLoginRetryDelaySeconds()
    {
        return LOGIN_RETRY_DELAY_SECONDS;
    }

    /**
     * Sends the driver's credentials to the host.
     */
    public LoginValidationResult validateDriverInfo(Driver driver)
    {
        return validateDriverInfo(driver, false);
    }

    /**
     * Sends the driver's credentials to the host. A result without network means the host could
     * not be reached; it is then not marked offline, which is for the caller to decide.
     *
     * @param obcHttpConnectivityAlreadyFailed true when the vehicle already reported no network,
     *                                         so no request is tried
     */
    public LoginValidationResult validateDriverInfo(Driver driver, boolean obcHttpConnectivityAlreadyFailed)
    {
        LoginValidationResult result = new LoginValidationResult();
        result.setOffline(false);
        if (obcHttpConnectivityAlreadyFailed || driver == null)
        {
            result.setNetAvailable(false);
            return result;
        }

        DeviceSession deviceSession = DeviceSession.getInstance();
        LoginRequest request = new LoginRequest(UUID.randomUUID().toString(),
                deviceSession.getCompanyId(),
                deviceSession.getDeviceId(),
                driver.getId(),
                VehicleApplication.getLinkedVehicleSid(),
                true,
                driver.getId(),
                driver.getPassword());
        boolean sent = request.send(result.getLoginResponse());
        result.setNetAvailable(sent);
        Logger.get().i(LOG_TAG, "validateDriverInfo(): driver " + driver.getId() + ", network " + (sent ? "available" : "unavailable"));
        return result;
    }

    public LoginValidationResult validateDriverInfoForLogout(Driver driver)
    {
        return validateDriverInfo(driver, false);
    }

    /**
     * Copies what the host knows about the driver into the driver; a logged-in driver is saved.
     */
    public void updateDriver(Driver driver, LoginResponse response)
    {
        if (driver == null || response == null || response.loginResult() != LoginResponse.LoginResult.SUCCESS)
        {
            return;
        }

        if (StringUtils.hasContent(response.getName()))
        {
            driver.setName(response.getName());
        }
        driver.setFirstName(response.getFirstName());
        driver.setLastName(response.getLastName());
        driver.setOrgId(response.getDriverOrgId());
        driver.setOrgName(response.getDriverOrgName());
        driver.setSid(response.getDriverSid());
        driver.setCdlNumber(response.getCdlNumber());
        driver.setCdlState(response.getCdlState());
        driver.setCdlJurisdictionAbbrev(response.getCdlJurisdictionAbbrev());
        driver.setEldExempt(response.isEldExempt());
        driver.setBigDaysAvailable(response.areBigDaysAvailable());
        driver.setDutyToursRemainingForBigDayEligibility(response.getDutyToursRemainingForBigDayEligibility());
        driver.setPersonalConveyanceEnabled(response.isPersonalConveyanceEnabled());
        driver.setMaximumPersonalConveyanceDistance(response.getMaximumPersonalConveyanceDistance());
        driver.setYardMoveEnabled(response.isYardMoveEnabled());
        driver.setYardMovePowerCycleTerminationOption(response.isYardMoveTerminatedByPowerCycle());
        driver.setYardMoveSpeedTerminationOption(response.isYardMoveTerminatedBySpeed());
        driver.setYardMoveGeofenceTerminationOption(response.isYardMoveTerminatedByGeofence());
        driver.setYardMoveSpeedTerminationThreshold(response.getYardMoveSpeedTerminationThreshold());
        driver.setYardMoveConfigurationUpdated(response.isYardMoveConfigurationUpdated());
        driver.setPersonalConveyanceConfigurationUpdated(response.isPersonalConveyanceConfigurationUpdated());
        driver.setWillPairConfigurationUpdated(response.isWillPairConfigurationUpdated());
        if (response.isEldExemptionConfigurationUpdated())
        {
            driver.setShowExemptStatus(true);
        }
        driver.setAdverseWeatherOptionEnabled(response.isAdverseWeatherOptionEnabled());
        driver.setReportingLocation(response.getReportingLocation());
        driver.setReportingLatitude(response.getReportingLatitude());
        driver.setReportingLongitude(response.getReportingLongitude());
        driver.setReportingSite(response.getReportingSite());
        driver.setCurrentStartOfDay(response.getCurrentStartOfDayHour());
        driver.setPreviousStartOfDay(response.getPreviousStartOfDayHour());
        // A driver new to this device starts on the company's current start of day.
        if (!SessionCacheManager.getInstance().doesDriverSessionExist(driver.getId()))
        {
            driver.setActiveStartOfDay(response.getCurrentStartOfDayHour());
        }
        driver.setAllowSBPairOverride(response.getAllowSBPairOverride());
        driver.setSBWillPair(response.getSBWillPair());
        driver.setDefaultHosUsRule(response.getDefaultHosUsRule());
        driver.setDefaultHosCanRule(response.getDefaultHosCanRule());

        DriverSession driverSession = getDriverSessionById(driver.getId());
        if (driverSession != null && driverSession.getDriver() == driver)
        {
            SessionCacheManager.getInstance().updateDriverSession(driver);
        }
    }

    /**
     * Creates the session of a driver validated by the host.
     *
     * @param expectedSessionGeneration the generation read when the synchronization began; a
     *                                  session that ended since then is not logged in again
     * @return true when the driver is logged in
     */
    public boolean driverLogin(Driver driver, long expectedSessionGeneration) throws InvalidDriverException
    {
        checkDriver(driver);
        if (!isSessionGenerationCurrent(driver.isPrimaryDriver(), expectedSessionGeneration))
        {
            Logger.get().w(LOG_TAG, "driverLogin(): the session ended while the driver was being synchronized");
            return false;
        }
        boolean loggedIn = login(driver, false);
        if (loggedIn)
        {
            getPreferences().edit()
                    .putLong(LoginAppConstant.KEY_PREFIX_OFFLINE_TIMEOUT + driver.getId(), DTDateTime.now().getTime())
                    .apply();
        }
        return loggedIn;
    }

    /**
     * Creates the session of a driver from the cache, without the host.
     */
    public boolean driverOfflineLogin(Driver driver) throws InvalidDriverException
    {
        checkDriver(driver);
        return login(driver, true);
    }

    private static void checkDriver(Driver driver) throws InvalidDriverException
    {
        if (driver == null)
        {
            throw new InvalidDriverException("driver is null");
        }
        if (StringUtils.isEmpty(driver.getId()))
        {
            throw new InvalidDriverException("driver has no driver id");
        }
    }

    private synchronized boolean login(Driver driver, boolean offline)
    {
        boolean isPrimary = driver.isPrimaryDriver();
        if (!isPrimary && mDriverSession == null)
        {
            Logger.get().w(LOG_TAG, "login(): a co-driver needs a logged-in driver");
            return false;
        }
        DriverSession existing = loggedInSession(isPrimary);
        if (existing != null && driver.getId().equalsIgnoreCase(existing.getDriverId()))
        {
            return true;
        }
        if (existing != null || (!isPrimary && driver.getId().equalsIgnoreCase(getDriverId())))
        {
            Logger.get().w(LOG_TAG, "login(): another driver holds this seat");
            return false;
        }

        DriverSession driverSession = new DriverSession(driver.getId(), driver);
        Driver sessionDriver = driverSession.getDriver();
        sessionDriver.setIsPrimaryDriver(isPrimary);
        long now = DTDateTime.now().getTime();
        sessionDriver.setLoginTime(now);
        sessionDriver.setActiveTime(now);
        // The session becomes resumable only once the login is complete.
        sessionDriver.setIsActive(false);

        int role = role(isPrimary);
        mLoginCompleted[role] = false;
        if (isPrimary)
        {
            mDriverSession = driverSession;
            mActiveDriverSession = driverSession;
            mIsSynchronizeDone = false;
        }
        else
        {
            mCoDriverSession = driverSession;
            mIsCoSynchronizeDone = false;
        }

        IgnitionSession.getInstance().setOffline(offline, isPrimary);
        SessionCacheManager.getInstance().updateDriverSession(sessionDriver);
        restoreEventsLogEditInfo(sessionDriver.getId());

        LoginEventData loginEventData = new LoginEventData();
        loginEventData.setPrimaryDriver(isPrimary);
        loginEventData.setDriverId(sessionDriver.getId());
        loginEventData.setLoginCompleteTime(new DTDateTime(now));
        EventBus.publish(BusEvent.Login, loginEventData);

        Logger.get().i(LOG_TAG, String.format("login(): %1$s %2$s logged in%3$s",
                isPrimary ? "driver" : "co-driver", sessionDriver.getId(), offline ? " offline" : ""));
        return true;
    }

    /**
     * Finishes the login of the driver or co-driver: the login entry goes into the log and the
     * applications are told.
     */
    public void completeDriverLogin(boolean isPrimaryDriver)
    {
        DriverSession driverSession = loggedInSession(isPrimaryDriver);
        if (driverSession == null)
        {
            Logger.get().w(LOG_TAG, "completeDriverLogin(): no session to complete");
            return;
        }
        mLoginCompleted[role(isPrimaryDriver)] = true;

        // 1 = login entry
        mDriverLogUtils.createLoginLogoutDriverLogEntry(isPrimaryDriver, 1);
        if (!isPrimaryDriver)
        {
            // 0 = the co-driver's log records the switch to the secondary seat
            mDriverLogUtils.createCoDriverDriverLogEntry(DTDateTime.now(), 0, false, UUID.randomUUID().toString(), 1);
        }

        // the HOS application personalizes the driver's log view and host edit checks
        HOSApplication hosApplication = HOSApplication.getInstance();
        if (hosApplication != null && hosApplication.getLogViewDataGenerator(isPrimaryDriver) == null)
        {
            if (isPrimaryDriver)
            {
                hosApplication.driverOnSetup();
            }
            else
            {
                hosApplication.coDriverOnSetup();
            }
        }

        String driverId = driverSession.getDriverId();
        Container.getInstance().resolve(IPubSub.class).post(new DriverLoginCompleted(driverId));
        LoginCompletedEventData loginCompletedEventData = new LoginCompletedEventData();
        loginCompletedEventData.setPrimaryDriver(isPrimaryDriver);
        loginCompletedEventData.setDriverId(driverId);
        loginCompletedEventData.setLoginCompleteTime(DTDateTime.now());
        EventBus.publish(BusEvent.LoginCompleted, loginCompletedEventData);
    }

    /**
     * Makes the logged-in driver's session resumable and the driver the active driver.
     */
    public void activeDriverSession()
    {
        DriverSession driverSession = mDriverSession;
        if (driverSession != null)
        {
            activateSession(driverSession);
            mActiveDriverSession = driverSession;
        }
    }

    /**
     * Makes the co-driver's session resumable.
     */
    public void activeCoDriverSession()
    {
        DriverSession coDriverSession = mCoDriverSession;
        if (coDriverSession != null)
        {
            activateSession(coDriverSession);
        }
    }

    private void activateSession(DriverSession driverSession)
    {
        Driver driver = driverSession.getDriver();
        driver.setIsActive(true);
        driver.setActiveTime(DTDateTime.now().getTime());
        SessionCacheManager.getInstance().updateDriverSession(driver);
    }

    /**
     * Ends the login screens' attempt. A session created during the attempt that did not reach
     * completion is taken back.
     */
    public void endLoginAttempt()
    {
        mIsDriverLoggingIn = false;
        mIsPerformingLoginProcess = false;

        DriverSession coDriverSession = mCoDriverSession;
        if (coDriverSession != null && !mLoginCompleted[CO_DRIVER])
        {
            abandonPrematureLogin(coDriverSession.getDriverId(), false);
        }
        DriverSession driverSession = mDriverSession;
        if (driverSession != null && !mLoginCompleted[PRIMARY])
        {
            abandonPrematureLogin(driverSession.getDriverId(), true);
            releaseAbandonedLoginRuntime(driverSession.getDriverId());
        }
    }

    /**
     * Takes back the session of a driver whose login did not complete.
     *
     * @param driverId the driver whose login is abandoned; null for whoever holds the seat
     */
    public synchronized void abandonPrematureLogin(String driverId, boolean isPrimaryDriver)
    {
        int role = role(isPrimaryDriver);
        DriverSession driverSession = loggedInSession(isPrimaryDriver);
        if (driverSession == null || mLoginCompleted[role]
                || (driverId != null && !driverId.equalsIgnoreCase(driverSession.getDriverId())))
        {
            return;
        }
        if (isPrimaryDriver && mCoDriverSession != null)
        {
            abandonPrematureLogin(null, false);
        }

        Logger.get().w(LOG_TAG, "abandonPrematureLogin(): discarding the session of " + driverSession.getDriverId());
        if (isPrimaryDriver)
        {
            mDriverLogManager.destroyDriverLog();
            mDriverSession = null;
            mActiveDriverSession = null;
            mIsSynchronizeDone = false;
        }
        else
        {
            mDriverLogManager.destroyCoDriverLog();
            mCoDriverSession = null;
            if (mActiveDriverSession == driverSession)
            {
                mActiveDriverSession = mDriverSession;
            }
            mIsCoSynchronizeDone = false;
        }
        IgnitionSession.getInstance().setOffline(false, isPrimaryDriver);
        endSessionGeneration(role);
    }

    /**
     * Tears down the logged-in runtime set up for a login that did not complete.
     */
    public void releaseAbandonedLoginRuntime(String driverId)
    {
        if (isLogin())
        {
            return;
        }
        Logger.get().i(LOG_TAG, "releaseAbandonedLoginRuntime(): driver " + driverId);
        stopOfflineCheckTask();
        ApplicationManager.getInstance().destroyOptionalApplicationsIfSetUp();
    }

    public boolean isSynchronizeDone()
    {
        return isLogin() && mIsSynchronizeDone;
    }

    public boolean isCoSynchronizeDone()
    {
        return isCoLogin() && mIsCoSynchronizeDone;
    }

    /**
     * Brackets the synchronization of a driver with the host; its end makes the data of each
     * logged-in driver usable.
     */
    public void setSynchronizing(boolean synchronizing)
    {
        mIsSynchronizing = synchronizing;
        if (!synchronizing)
        {
            if (isLogin())
            {
                mIsSynchronizeDone = true;
            }
            if (isCoLogin())
            {
                mIsCoSynchronizeDone = true;
            }
        }
    }

    /**
     * Prepares an offline login: the ignition session runs and the driver's seat is marked offline.
     *
     * @return false when a co-driver has no driver to join
     */
    public boolean restore(boolean isPrimaryDriver)
    {
        if (!isPrimaryDriver && !isLogin())
        {
            return false;
        }
        IgnitionSession ignitionSession = IgnitionSession.getInstance();
        ignitionSession.launch();
        ignitionSession.setOffline(true, isPrimaryDriver);
        mIsSessionRestored = true;
        return true;
    }

    public boolean isSessionRestored()
    {
        return mIsSessionRestored;
    }

    /**
     * @return true when the driver logged in on this device before with this password
     */
    public boolean isDriverCached(String driverId, String password)
    {
        return StringUtils.hasContent(driverId) && password != null
                && SessionCacheManager.getInstance().doesDriverSessionExistsForOfflineLogin(driverId, password);
    }

    /**
     * @return true when the time since the driver's last online login is past the cached login
     * time limit, so an offline login is refused
     */
    public boolean isTimeOutForOffline(String driverId)
    {
        long lastOnline = getPreferences().getLong(LoginAppConstant.KEY_PREFIX_OFFLINE_TIMEOUT + driverId, 0L);
        if (lastOnline <= 0)
        {
            return true;
        }
        long limitMillis = Config.getInstance().getLoginModule().getCachedLoginTimeLimit() * 3600000L;
        return (DTDateTime.now().getTime() - lastOnline) > limitMillis;
    }

    public void startOfflineCheckTask()
    {
        synchronized (this)
        {
            if (mOfflineCheckTask != null)
            {
                return;
            }
            mOfflineCheckTask = new OfflineCheckTask();
        }
        PeriodicTaskManager.getInstance().registerTask(mOfflineCheckTask);
    }

    public void stopOfflineCheckTask()
    {
        OfflineCheckTask task;
        synchronized (this)
        {
            task = mOfflineCheckTask;
            mOfflineCheckTask = null;
        }
        if (task != null)
        {
            PeriodicTaskManager.getInstance().unregisterTask(task);
        }
    }

    public boolean checkRemember(boolean isPrimaryDriver)
    {
        return getPreferences().getBoolean(rememberKey(isPrimaryDriver), true);
    }

    public void doRemember(boolean isPrimaryDriver, boolean remember)
    {
        getPreferences().edit().putBoolean(rememberKey(isPrimaryDriver), remember).apply();
    }

    private static String rememberKey(boolean isPrimaryDriver)
    {
        return isPrimaryDriver ? LoginAppConstant.KEY_LOGIN_ALLOW_REMEMBER_DRIVER
                : LoginAppConstant.KEY_LOGIN_ALLOW_REMEMBER_CO_DRIVER;
    }

    /**
     * @return the driver who last used the seat on this device, or null
     */
    public Driver getLatestDriver(boolean isPrimaryDriver)
    {
        return SessionCacheManager.getInstance().getLastDriver(isPrimaryDriver);
    }

    public String getDriverLoggedInOtherDeviceMessage(LoginResponse response, String driverId)
    {
        DTDateTime lastCommunicationTime = (response != null) ? response.getLastCommunicationTime() : null;
        String phoneNumber = (response != null) ? StringUtils.notNullStr(response.getLastLoggedInPhoneNumber()) : "";
        String time = (lastCommunicationTime != null) ? lastCommunicationTime.toString() : "";
        return mApplicationContext.getString(R.string.login_confirm_driver_logged_in_other_device,
                StringUtils.notNullStr(driverId), phoneNumber, time);
    }

    public String getObcAuthFailureMessage(Context context, AuthenticationFailureReason reason)
    {
        int messageId;
        switch (reason)
        {
            case DRIVER_AUTHENTICATION_FAILED:
            case DRIVER_INVALID_DRIVER_ID:
            case DRIVER_INVALID_CREDENTIALS:
            case DRIVER_INVALID_COMPANY:
                messageId = R.string.login_obc_auth_failure_credentials;
                break;
            case DRIVER_VEHICLE_NOT_AUTHORIZED:
                messageId = R.string.login_obc_auth_failure_vehicle_not_authorized;
                break;
            case DRIVER_INACTIVE_DRIVER:
                messageId = R.string.login_obc_auth_failure_inactive_driver;
                break;
            default:
                messageId = R.string.login_obc_auth_failure_connection;
                break;
        }
        return context.getString(messageId);
    }

    /**
     * Decides whether a driver logging in to an ELD vehicle is asked to go on duty.
     */
    public boolean shouldShowOnDutyPrompt(LinkedObc linkedObc)
    {
        DriverSession driverSession = getActiveDriverSession();
        if (linkedObc == null || !linkedObc.isEldVehicle() || driverSession == null)
        {
            return false;
        }
        Driver driver = driverSession.getDriver();
        return driver != null && !driver.isEldExempt() && !driverSession.getPaperLogMode().isInPaperLogMode();
    }

    public void setHasInitiatedForceLogout(boolean hasInitiatedForceLogout)
    {
        mHasInitiatedForceLogout = hasInitiatedForceLogout;
    }

    public boolean hasInitiatedForceLogout()
    {
        return mHasInitiatedForceLogout;
    }

    public int getDemoUserTag()
    {
        return mDemoUserTag;
    }

    public void setDemoUserTag(int demoUserTag)
    {
        mDemoUserTag = demoUserTag;
    }

    public boolean isFakeAutoDisableShortHaul()
    {
        return mIsFakeAutoDisableShortHaul;
    }

    public void setFakeAutoDisableShortHaul(boolean fakeAutoDisableShortHaul)
    {
        mIsFakeAutoDisableShortHaul = fakeAutoDisableShortHaul;
    }

    /**
     * Sends the login forms that need no input and keeps the first one the driver must fill in.
     */
    public void triggerDriverLoginForms(boolean isPrimaryDriver)
    {
        mTriggerDriverLoginForms = sendTriggerForms("DriverLogin", isPrimaryDriver ? getDriverId() : getCoDriverId());
    }

    public IFormTemplate getTriggerDriverLoginForms()
    {
        return mTriggerDriverLoginForms;
    }

    //endregion

    //region Resume

    public boolean sessionHasNotFinished()
    {
        return !SessionCacheManager.getInstance().isFinishedSession();
    }

    public void clearUnfinishedSession()
    {
        synchronized (mResumeDrivers)
        {
            mResumeDrivers.clear();
        }
        SessionCacheManager.getInstance().clearUnfinishedSession();
    }

    public void setIsXrsResumingFromCache(boolean isXrsResumingFromCache)
    {
        mIsXrsResumingFromCache = isXrsResumingFromCache;
    }

    /**
     * Asks the host whether the driver of an unfinished session went on to another device.
     *
     * @return true when the driver must confirm the resume; otherwise the driver is resumed
     */
    public boolean checkResumeDriverLoginState(Driver driver)
    {
        if (driver == null)
        {
            return false;
        }
        LoginResponse response = validateDriverInfo(driver).getLoginResponse();
        if (response.loginResult() == LoginResponse.LoginResult.SUCCESS && response.isLoggedIn())
        {
            return true;
        }
        addResumeDriver(driver);
        return false;
    }

    /**
     * The driver confirmed the resume of a session that is also open on another device.
     */
    public void processResumingDriverLoggedInOnOtherDevice(Driver driver)
    {
        if (driver != null)
        {
            mHasInitiatedForceLogout = true;
            addResumeDriver(driver);
        }
    }

    private void addResumeDriver(Driver driver)
    {
        synchronized (mResumeDrivers)
        {
            if (driver.isPrimaryDriver())
            {
                mResumeDrivers.add(0, driver);
            }
            else
            {
                mResumeDrivers.add(driver);
            }
        }
    }

    /**
     * Logs the drivers kept for resume back in from the cache.
     *
     * @return true when the driver's session is back
     */
    public boolean loadUnfinishedSession()
    {
        List<Driver> drivers;
        synchronized (mResumeDrivers)
        {
            drivers = new ArrayList<>(mResumeDrivers);
            mResumeDrivers.clear();
        }

        IgnitionSession ignitionSession = IgnitionSession.getInstance();
        ignitionSession.resume();

        for (Driver driver : drivers)
        {
            boolean isPrimary = driver.isPrimaryDriver();
            if (StringUtils.isEmpty(driver.getId()) || (!isPrimary && !isLogin()))
            {
                continue;
            }
            if (login(driver, ignitionSession.isOffline(isPrimary)))
            {
                mLoginCompleted[role(isPrimary)] = true;
            }
        }

        if (!isLogin())
        {
            Logger.get().w(LOG_TAG, "loadUnfinishedSession(): no driver session could be resumed");
            return false;
        }

        mIsSessionRestored = true;
        setSynchronizing(false);
        ApplicationManager.getInstance().onSetup();
        if (ignitionSession.isOffline(true))
        {
            startOfflineCheckTask();
        }
        return true;
    }

    /**
     * Ends the resume of the unfinished sessions.
     */
    public void completeResume()
    {
        mIsXrsResumingFromCache = false;
        IgnitionGlobals.setIsResumeSession(false);
        ApplicationManager.getInstance().sendNotification(NotificationFactory.create(Event.DRIVER_LOGIN));
        activeDriverSession();
        activeCoDriverSession();
    }

    /**
     * Resumes the unfinished sessions without the login screens.
     *
     * @return true when a driver session was resumed
     */
    public boolean tryResumeDriverSessions()
    {
        if (isLogin())
        {
            return false;
        }
        for (Driver driver : SessionCacheManager.getInstance().getUnFinishedDriverSession())
        {
            addResumeDriver(driver);
        }
        if (!loadUnfinishedSession())
        {
            return false;
        }
        completeResume();
        return true;
    }

    //endregion

    //region Logout

    public boolean isLoggingOut()
    {
        return mIsLoggingOut;
    }

    public void setLoggingOut(boolean loggingOut)
    {
        mIsLoggingOut = loggingOut;
    }

    public boolean isLogoutInProgress()
    {
        return mIsLogoutInProgress;
    }

    public void setIsLogoutInProgress(boolean logoutInProgress)
    {
        mIsLogoutInProgress = logoutInProgress;
    }

    public boolean isForcedLogout()
    {
        return mIsForcedLogout;
    }

    public void setForcedLogout(boolean forcedLogout)
    {
        mIsForcedLogout = forcedLogout;
    }

    public void setIsSuccessfulLogout(boolean successfulLogout)
    {
        mIsSuccessfulLogout = successfulLogout;
    }

    public void startCoDriverLogOut()
    {
        mIsCoDriverDoingLogOut = true;
    }

    public void cancelCoDriverLogOut()
    {
        mIsCoDriverDoingLogOut = false;
    }

    public boolean isCoDriverDoingLogOut()
    {
        return mIsCoDriverDoingLogOut;
    }

    public DTDateTime getLogoutTimestamp()
    {
        return mLogoutTimestamp;
    }

    public void setLogoutTimestamp(DTDateTime logoutTimestamp)
    {
        mLogoutTimestamp = logoutTimestamp;
    }

    public DTDateTime getLogoutClickedTimestamp()
    {
        return mLogoutClickedTimestamp;
    }

    public void setLogoutClickedTimestamp(DTDateTime logoutClickedTimestamp)
    {
        mLogoutClickedTimestamp = logoutClickedTimestamp;
    }

    public void setStartLogoutProcessForDriver(boolean isPrimaryDriver)
    {
        mStartedLogoutProcessForPrimaryDriver = isPrimaryDriver;
    }

    public boolean getStartedLogoutProcessForPrimaryDriver()
    {
        return mStartedLogoutProcessForPrimaryDriver;
    }

    /**
     * Marks the start of a logout; the logout entry is dated back to here.
     */
    public void startLogoutProcess(boolean isPrimaryDriver)
    {
        int role = role(isPrimaryDriver);
        if (mLogoutProcessStart[role] == null)
        {
            mLogoutProcessStart[role] = DTDateTime.now();
        }
        mLogoutForPrimaryDriver = isPrimaryDriver;
    }

    /**
     * @return the seconds since the logout of the driver or co-driver started
     */
    public int getLogoutProcessDuration(boolean isPrimaryDriver)
    {
        DTDateTime start = mLogoutProcessStart[role(isPrimaryDriver)];
        return (start == null) ? 0 : secondsSince(start);
    }

    /**
     * Fixes the time of the logout, unless the driver's confirmation already did.
     */
    public void requestLogout(boolean isPrimaryDriver)
    {
        mLogoutForPrimaryDriver = isPrimaryDriver;
        if (mLogoutTimestamp == null)
        {
            mLogoutTimestamp = DTDateTime.now().getDateOffsetBySeconds(-getLogoutProcessDuration(isPrimaryDriver));
        }
    }

    public boolean isIntegratedLogoutInProgress()
    {
        LogoutStateMachine logoutStateMachine = mLogoutStateMachine;
        return logoutStateMachine != null && logoutStateMachine.isLogoutInProgress();
    }

    /**
     * Sends the logout forms that need no input.
     */
    public void triggerDriverLogoutForms(boolean isPrimaryDriver)
    {
        sendTriggerForms("DriverLogout", isPrimaryDriver ? getDriverId() : getCoDriverId());
    }

    /**
     * @return the first logout form the driver who is logging out must fill in, or null
     */
    public IFormTemplate getTriggerDriverLogoutForms()
    {
        String driverId = mLogoutForPrimaryDriver ? getDriverId() : getCoDriverId();
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        if (messaging == null || StringUtils.isEmpty(driverId))
        {
            return null;
        }
        List<IFormTemplate> templates = messaging.getFormTemplatesByEventTrigger("DriverLogout", driverId);
        if (templates != null)
        {
            for (IFormTemplate template : templates)
            {
                if (messaging.hasRequiredFields(template))
                {
                    return template;
                }
            }
        }
        return null;
    }

    /**
     * Sends the forms of this trigger that need no input for the driver.
     *
     * @return the first form of the trigger that needs the driver's input, or null
     */
    private IFormTemplate sendTriggerForms(String eventTrigger, String driverId)
    {
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        if (messaging == null || StringUtils.isEmpty(driverId))
        {
            return null;
        }
        IFormTemplate formToFill = null;
        List<IFormTemplate> templates = messaging.getFormTemplatesByEventTrigger(eventTrigger, driverId);
        if (templates != null)
        {
            for (IFormTemplate template : templates)
            {
                if (messaging.hasRequiredFields(template))
                {
                    if (formToFill == null)
                    {
                        formToFill = template;
                    }
                }
                else
                {
                    messaging.replyWithAutomatedFormTemplate(null, null, template, driverId);
                }
            }
        }
        return formToFill;
    }

    /**
     * With two drivers logged in, the log of the driver who stays records the removal of the one
     * who logs out.
     */
    public void sendCoDriverRemoveEventIfCoDriverPresent(DTDateTime logoutTime)
    {
        if (!isCoLogin())
        {
            return;
        }
        // 2 = removed; the entry goes to the log of the driver who stays
        mDriverLogUtils.createCoDriverDriverLogEntry(logoutTime, 2, !mLogoutForPrimaryDriver, UUID.randomUUID().toString(), 0);
    }

    /**
     * Ends the session of the primary driver. A co-driver who stays becomes the driver; without
     * one the logged-in runtime is torn down.
     */
    public void driverLogout(DTDateTime logoutTime)
    {
        DriverSession driverSession;
        boolean hasCoDriver;
        synchronized (this)
        {
            driverSession = mDriverSession;
            if (driverSession == null)
            {
                return;
            }
            hasCoDriver = (mCoDriverSession != null);
        }
        String driverId = driverSession.getDriverId();
        endSession(driverSession, true, logoutTime);

        synchronized (this)
        {
            if (hasCoDriver)
            {
                DriverSession coDriverSession = mCoDriverSession;
                coDriverSession.getDriver().setIsPrimaryDriver(true);
                IgnitionSession ignitionSession = IgnitionSession.getInstance();
                ignitionSession.setOffline(ignitionSession.isOffline(false), true);
                ignitionSession.setOffline(false, false);
                mDriverSession = coDriverSession;
                mCoDriverSession = null;
                mActiveDriverSession = coDriverSession;
                mLoginCompleted[PRIMARY] = mLoginCompleted[CO_DRIVER];
                mLoginCompleted[CO_DRIVER] = false;
                mIsSynchronizeDone = mIsCoSynchronizeDone;
                mIsCoSynchronizeDone = false;
                SessionCacheManager.getInstance().updateDriverSession(coDriverSession.getDriver());
                endSessionGeneration(CO_DRIVER);
            }
            else
            {
                mDriverLogManager.destroyDriverLog();
                mDriverSession = null;
                mActiveDriverSession = null;
                mLoginCompleted[PRIMARY] = false;
                mIsSynchronizeDone = false;
                IgnitionSession.getInstance().setOffline(false, true);
            }
            endSessionGeneration(PRIMARY);
            resetLogoutState(PRIMARY);
        }

        Logger.get().i(LOG_TAG, "driverLogout(): driver " + driverId + " logged out");
        ApplicationManager applicationManager = ApplicationManager.getInstance();
        if (hasCoDriver)
        {
            // 65539 = driver logout with a co-driver who stays
            applicationManager.sendNotification(NotificationFactory.create(Event.DRIVER_LOGOUT_WITH_CODRIVER));
        }
        else
        {
            stopOfflineCheckTask();
            // 65538 = driver logout without a co-driver
            applicationManager.sendNotification(NotificationFactory.create(Event.DRIVER_LOGOUT_NO_CODRIVER));
            applicationManager.destroyOptionalApplicationsIfSetUp();
            IgnitionSession.getInstance().exit();
        }
    }

    /**
     * Ends the session of the co-driver.
     */
    public void coDriverLogout(DTDateTime logoutTime)
    {
        DriverSession coDriverSession = mCoDriverSession;
        if (coDriverSession == null)
        {
            return;
        }
        endSession(coDriverSession, false, logoutTime);
        HOSApplication hosApplication = HOSApplication.getInstance();
        if (hosApplication != null)
        {
            hosApplication.coDriverOnDestroy();
        }
        synchronized (this)
        {
            mDriverLogManager.destroyCoDriverLog();
            mCoDriverSession = null;
            if (mActiveDriverSession == coDriverSession)
            {
                mActiveDriverSession = mDriverSession;
            }
            mLoginCompleted[CO_DRIVER] = false;
            mIsCoSynchronizeDone = false;
            mIsCoDriverDoingLogOut = false;
            IgnitionSession.getInstance().setOffline(false, false);
            endSessionGeneration(CO_DRIVER);
            resetLogoutState(CO_DRIVER);
        }
        Logger.get().i(LOG_TAG, "coDriverLogout(): co-driver " + coDriverSession.getDriverId() + " logged out");
    }

    /**
     * Closes the cached session and tells the applications, which still find the session.
     */
    private void endSession(DriverSession driverSession, boolean isPrimaryDriver, DTDateTime logoutTime)
    {
        DTDateTime time = (logoutTime != null) ? logoutTime : DTDateTime.now();
        Driver driver = driverSession.getDriver();
        driver.setIsActive(false);
        driver.setActiveTime(time.getTime());
        SessionCacheManager.getInstance().updateDriverSession(driver);
        driverSession.clearAuthenticationExpirationTime();

        LogoutEventData logoutEventData = new LogoutEventData();
        logoutEventData.setIsPrimaryDriver(isPrimaryDriver);
        logoutEventData.setDriverId(driverSession.getDriverId());
        logoutEventData.setLogoutTime(time);
        EventBus.publishSync(BusEvent.Logout, logoutEventData);
    }

    private void resetLogoutState(int role)
    {
        mLogoutProcessStart[role] = null;
        mForceLogoutRequested[role] = false;
        mIsLoggingOut = false;
        mIsLogoutInProgress = false;
        mLogoutTimestamp = null;
    }

    /**
     * Opens the logout screens of the dashboard.
     *
     * @param showConfirm true to ask the driver first
     */
    public void startToLogout(Context context, boolean isPrimaryDriver, boolean showConfirm)
    {
        Intent intent = new Intent("IDashboardContract.ACTION_LOGOUT");
        intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        intent.putExtra("ILogoutProcessContract.KEY_SHOW_CONFIRM", showConfirm);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Logs out a driver whose session can no longer be used; asked once per session.
     */
    private void requestForcedLogout(boolean isPrimaryDriver)
    {
        int role = role(isPrimaryDriver);
        if (loggedInSession(isPrimaryDriver) == null || !mLoginCompleted[role] || mForceLogoutRequested[role]
                || mIsPerformingLoginProcess || mIsLogoutInProgress)
        {
            return;
        }
        mForceLogoutRequested[role] = true;
        Logger.get().w(LOG_TAG, "requestForcedLogout(): " + (isPrimaryDriver ? "driver" : "co-driver"));
        Intent intent = new Intent("IDashboardContract.ACTION_LOGOUT");
        intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", isPrimaryDriver);
        intent.putExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", true);
        LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent);
    }

    //endregion

    //region Change of driver

    /**
     * Swaps the driver and the co-driver.
     *
     * @return false when there is no co-driver
     */
    public boolean switchDriver()
    {
        DriverSession newDriverSession;
        synchronized (this)
        {
            DriverSession driverSession = mDriverSession;
            DriverSession coDriverSession = mCoDriverSession;
            if (driverSession == null || coDriverSession == null)
            {
                Logger.get().w(LOG_TAG, "switchDriver(): no co-driver to switch to");
                return false;
            }
            driverSession.getDriver().setIsPrimaryDriver(false);
            coDriverSession.getDriver().setIsPrimaryDriver(true);
            mDriverSession = coDriverSession;
            mCoDriverSession = driverSession;
            mActiveDriverSession = coDriverSession;
            newDriverSession = coDriverSession;

            boolean completed = mLoginCompleted[PRIMARY];
            mLoginCompleted[PRIMARY] = mLoginCompleted[CO_DRIVER];
            mLoginCompleted[CO_DRIVER] = completed;
            boolean synchronizeDone = mIsSynchronizeDone;
            mIsSynchronizeDone = mIsCoSynchronizeDone;
            mIsCoSynchronizeDone = synchronizeDone;
            synchronized (mSessionGeneration)
            {
                long generation = mSessionGeneration[PRIMARY];
                mSessionGeneration[PRIMARY] = mSessionGeneration[CO_DRIVER];
                mSessionGeneration[CO_DRIVER] = generation;
            }
            IgnitionSession ignitionSession = IgnitionSession.getInstance();
            boolean primaryOffline = ignitionSession.isOffline(true);
            ignitionSession.setOffline(ignitionSession.isOffline(false), true);
            ignitionSession.setOffline(primaryOffline, false);

            SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();
            sessionCacheManager.updateDriverSession(coDriverSession.getDriver());
            sessionCacheManager.updateDriverSession(driverSession.getDriver());
        }

        // 1 = switch to the primary seat, 0 = switch to the secondary seat
        String eventId = UUID.randomUUID().toString();
        DTDateTime now = DTDateTime.now();
        mDriverLogUtils.createCoDriverDriverLogEntry(now, 1, true, eventId, 1);
        mDriverLogUtils.createCoDriverDriverLogEntry(now, 0, false, eventId, 1);

        Logger.get().i(LOG_TAG, "switchDriver(): driver is now " + newDriverSession.getDriverId());
        // 65540 = driver switch
        ApplicationManager.getInstance().sendNotification(NotificationFactory.create(Event.DRIVER_SWITCH_DRIVER));
        EventBus.publish(BusEvent.DriverSwitched, new DriverSwitchedEventData());
        Container.getInstance().resolve(IPubSub.class).post(new ActiveDriverChanged(newDriverSession.getDriverId()));
        return true;
    }

    //endregion

    //region Driver data

    public void updateActiveTime()
    {
        long now = DTDateTime.now().getTime();
        SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();
        DriverSession driverSession = mDriverSession;
        if (driverSession != null)
        {
            driverSession.getDriver().setActiveTime(now);
            sessionCacheManager.updateDriverSession(driverSession);
        }
        DriverSession coDriverSession = mCoDriverSession;
        if (coDriverSession != null)
        {
            coDriverSession.getDriver().setActiveTime(now);
            sessionCacheManager.updateDriverSession(coDriverSession);
        }
    }

    public void updateDSChangeTime(String driverId, long time)
    {
        getPreferences().edit().putLong(LoginAppConstant.KEY_PREFIX_DUTY_STATUS_TIME + driverId, time).apply();
    }

    /**
     * @return the time of the driver's last duty status change, 0 when none is known
     */
    public long getLastDSChangeTime(String driverId)
    {
        return getPreferences().getLong(LoginAppConstant.KEY_PREFIX_DUTY_STATUS_TIME + driverId, 0L);
    }

    /**
     * Keeps the log edit state of the driver for the driver's next login.
     */
    public void persistentEventsLogEditInfo(IDriverLog driverLog)
    {
        if (driverLog == null || driverLog.getLogEditedInfo() == null)
        {
            return;
        }
        getPreferences().edit()
                .putString(LoginAppConstant.KEY_PREFIX_EVENTS_LOG + driverLog.getDriverId(),
                        driverLog.getLogEditedInfo().toJSONFormat().toString())
                .apply();
    }

    private void restoreEventsLogEditInfo(String driverId)
    {
        String json = getPreferences().getString(LoginAppConstant.KEY_PREFIX_EVENTS_LOG + driverId, null);
        IDriverLog driverLog = mDriverLogManager.getLog(driverId);
        if (json == null || driverLog == null)
        {
            return;
        }
        try
        {
            driverLog.restoreAuditInfo(new LogEditedInfo(new JSONObject(json)));
        }
        catch (JSONException e)
        {
            Logger.get().e(LOG_TAG, "restoreEventsLogEditInfo(): driver " + driverId, e);
        }
    }

    /**
     * Brings the dashboard's login state back to rest.
     */
    public void resetStatusWhenBackToDashboard()
    {
        if (!mIsLogoutInProgress)
        {
            mIsCoDriverDoingLogOut = false;
        }
    }

    //endregion

    //region OBC

    /**
     * Drops the connection to the OBC that a logged-out device keeps.
     */
    public void disconnectObc(IDisconnectObcProgressListener progressListener)
    {
        IObc obc = Container.getInstance().resolve(IObcManager.class).get();
        if (obc != null)
        {
            if (progressListener != null)
            {
                progressListener.onDisconnectProgress(mApplicationContext.getString(R.string.login_disconnecting_obc));
            }
            if (obc.waitForLock())
            {
                try
                {
                    VehicleApplication.getLinkedObc().setConnected(false);
                    obc.disconnect();
                }
                finally
                {
                    obc.releaseLock();
                }
            }
            else
            {
                Logger.get().e(LOG_TAG, "disconnectObc(): failed to obtain OBC lock");
            }
        }
        if (progressListener != null)
        {
            progressListener.onDisconnectComplete();
        }
    }

    //endregion

    //region Mobile API

    public boolean isMobileApiLoggingIn()
    {
        return mIsMobileApiLoggingIn;
    }

    public void setIsMobileApiLoggingIn(boolean mobileApiLoggingIn)
    {
        mIsMobileApiLoggingIn = mobileApiLoggingIn;
    }

    public boolean isMobileApiLoggingOut()
    {
        return mIsMobileApiLoggingOut;
    }

    public void setIsMobileApiLoggingOut(boolean mobileApiLoggingOut)
    {
        mIsMobileApiLoggingOut = mobileApiLoggingOut;
    }

    public boolean isCommandSilentMode()
    {
        return mIsCommandSilentMode;
    }

    /**
     * @return the session holding the credentials of a mobile API login
     */
    public DriverSession getCommandDriverSession()
    {
        return mCommandDriverSession;
    }

    /**
     * The login screens report the outcome of a mobile API login.
     */
    public void setLoginResults(int result)
    {
        synchronized (mApiResultLock)
        {
            mLoginResult = result;
            mApiResultLock.notifyAll();
        }
    }

    public int getLogoutGeneration()
    {
        synchronized (mApiResultLock)
        {
            return mLogoutGeneration;
        }
    }

    /**
     * The logout screens report the outcome of a mobile API logout; a stale logout's result is
     * dropped.
     */
    public void setLogoutResults(int result, int logoutGeneration)
    {
        synchronized (mApiResultLock)
        {
            if (logoutGeneration != mLogoutGeneration)
            {
                Logger.get().w(LOG_TAG, "setLogoutResults(): result of logout " + logoutGeneration + " dropped");
                return;
            }
            mLogoutResult = result;
            mApiResultLock.notifyAll();
        }
    }

    public Bundle getCurrentLoginStateArgs()
    {
        return getCurrentStateArgs(mLoginStateMachine);
    }

    public Bundle getCurrentLogoutStateArgs()
    {
        return getCurrentStateArgs(mLogoutStateMachine);
    }

    private static Bundle getCurrentStateArgs(WorkflowStateMachine stateMachine)
    {
        if (stateMachine != null && stateMachine.getActiveState() instanceof WorkflowStepState)
        {
            WorkflowStepState stepState = (WorkflowStepState) stateMachine.getActiveState();
            if (stepState.getStepInfo() instanceof WorkflowActivityInfo)
            {
                return ((WorkflowActivityInfo) stepState.getStepInfo()).getArgs();
            }
        }
        return null;
    }

    public void setLoginStateWorkflowResultData(Intent data)
    {
        if (mLoginStateMachine != null)
        {
            mLoginStateMachine.setWorkflowResultIntent(data);
        }
    }

    public void setLogoutStateWorkflowResultData(Intent data)
    {
        if (mLogoutStateMachine != null)
        {
            mLogoutStateMachine.setWorkflowResultIntent(data);
        }
    }

    @Override
    public void registerApiCommand()
    {
        MobileAPIApplication mobileAPIApplication = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);
        if (mobileAPIApplication == null)
        {
            return;
        }
        mobileAPIApplication.registerCommand("login", "1.0", this);
        mobileAPIApplication.registerCommand("logout", "1.0", this);
        mobileAPIApplication.registerCommand("integratedlogin", "1.0", this);
        mobileAPIApplication.registerCommand("continueintegratedlogin", "1.0", this);
        mobileAPIApplication.registerCommand("integratedlogout", "1.0", this);
        mobileAPIApplication.registerCommand("continueintegratedlogout", "1.0", this);
        mobileAPIApplication.registerCommand("changedriver", "1.0", this);
        mobileAPIApplication.registerCommand("continuechangedriver", "1.0", this);
    }

    @Override
    public void unregisterApiCommand()
    {
        MobileAPIApplication mobileAPIApplication = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);
        if (mobileAPIApplication == null)
        {
            return;
        }
        mobileAPIApplication.unregisterCommand("login", "1.0");
        mobileAPIApplication.unregisterCommand("logout", "1.0");
        mobileAPIApplication.unregisterCommand("integratedlogin", "1.0");
        mobileAPIApplication.unregisterCommand("continueintegratedlogin", "1.0");
        mobileAPIApplication.unregisterCommand("integratedlogout", "1.0");
        mobileAPIApplication.unregisterCommand("continueintegratedlogout", "1.0");
        mobileAPIApplication.unregisterCommand("changedriver", "1.0");
        mobileAPIApplication.unregisterCommand("continuechangedriver", "1.0");
    }

    @Override
    public String execute(String request)
    {
        String command = StringUtils.getParseValue(request, "cmd", "").trim().toLowerCase();
        switch (command)
        {
            case "login":
                return cmdLogin(request);
            case "logout":
                return cmdLogout(request);
            case "integratedlogin":
                return cmdIntegratedLogin(request);
            case "continueintegratedlogin":
                return continueWorkflow(mLoginStateMachine, mIsPerformingLoginProcess, request, R.string.login_generic_error, 13, 53,
                        "text=No login in progress");
            case "integratedlogout":
                return cmdIntegratedLogout(request);
            case "continueintegratedlogout":
                return continueWorkflow(mLogoutStateMachine, isIntegratedLogoutInProgress(), request, R.string.logout_generic_error, 14, 62,
                        "text=No logout in progress");
            case "changedriver":
                return cmdChangeDriver();
            case "continuechangedriver":
                return continueWorkflow(mChangeDriverStateMachine, true, request, R.string.login_change_driver_generic_error, 58, 59,
                        "text=No change of driver in progress");
            default:
                return MobileAPIApplication.buildResponse(11, "text=Command not found.");
        }
    }

    /**
     * LOGIN DID=driver PWD=password [VEHICLENAME=name]: logs the driver in through the login
     * screen and answers with its outcome.
     */
    private String cmdLogin(String request)
    {
        if (isLogin())
        {
            return MobileAPIApplication.buildResponse(1, "text=Driver already logged in");
        }
        String driverId = StringUtils.getParseValue(request, "did", "");
        String password = StringUtils.getParseValue(request, "pwd", "");
        if (StringUtils.isEmpty(driverId) || StringUtils.isEmpty(password))
        {
            return MobileAPIApplication.buildResponse(2, "text=Missing driver id or password");
        }

        Intent intent = new Intent("ILoginContract.LOGIN");
        intent.putExtra("IVehicleContract.VEHICLE_NAME_API_COMMAND", StringUtils.getParseValue(request, "vehiclename", ""));
        intent.putExtra("ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN", true);
        int result;
        synchronized (mApiResultLock)
        {
            if (mIsMobileApiLoggingIn || mIsPerformingLoginProcess)
            {
                return MobileAPIApplication.buildResponse(3, "text=Login in progress");
            }
            mCommandDriverSession = new DriverSession(driverId, new Driver(driverId, "", password, true));
            mLoginResult = API_RESULT_PENDING;
            mIsMobileApiLoggingIn = true;
            if (!LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent))
            {
                mIsMobileApiLoggingIn = false;
                return MobileAPIApplication.buildResponse(2, "text=Login screen not available");
            }
            result = awaitApiResult(true);
            mIsMobileApiLoggingIn = false;
            mCommandDriverSession = null;
        }
        return MobileAPIApplication.buildResponse(result, (result == 0) ? "text=Logged in" : "text=Login failed");
    }

    /**
     * LOGOUT [PRIMARY=true|false] [MODE=silent]: logs the driver out through the logout screens
     * of the dashboard and answers with their outcome.
     */
    private String cmdLogout(String request)
    {
        boolean isPrimary = StringUtils.getParseValue(request, "primary", true);
        if (loggedInSession(isPrimary) == null)
        {
            return MobileAPIApplication.buildResponse(1, "text=No driver login");
        }
        boolean silent = "silent".equalsIgnoreCase(StringUtils.getParseValue(request, "mode", "standard"));
        int result;
        synchronized (mApiResultLock)
        {
            if (mIsMobileApiLoggingOut || mIsLogoutInProgress)
            {
                return MobileAPIApplication.buildResponse(2, "text=Logout in progress");
            }
            mIsCommandSilentMode = silent;
            mLogoutGeneration++;
            mLogoutResult = API_RESULT_PENDING;
            mIsMobileApiLoggingOut = true;

            Intent intent = new Intent("IDashboardContract.ACTION_LOGOUT");
            intent.putExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", isPrimary);
            intent.putExtra("ILogoutProcessContract.KEY_SHOW_CONFIRM", !silent);
            intent.putExtra("ILogoutProcessContract.KEY_LOGOUT_GENERATION", mLogoutGeneration);
            if (!LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(intent))
            {
                mIsMobileApiLoggingOut = false;
                return MobileAPIApplication.buildResponse(3, "text=Dashboard not available");
            }
            result = awaitApiResult(false);
            mIsMobileApiLoggingOut = false;
            mIsCommandSilentMode = false;
        }
        return MobileAPIApplication.buildResponse(result, (result == 0) ? "text=Logged out" : "text=Logout not completed");
    }

    /**
     * Waits, holding mApiResultLock, for the screens to report; a timeout counts as a failure.
     */
    private int awaitApiResult(boolean login)
    {
        long deadline = System.currentTimeMillis() + API_RESULT_TIMEOUT_MS;
        while ((login ? mLoginResult : mLogoutResult) == API_RESULT_PENDING)
        {
            long remaining = deadline - System.currentTimeMillis();
            if (remaining <= 0)
            {
                return login ? 2 : 3;
            }
            try
            {
                mApiResultLock.wait(remaining);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return login ? 2 : 3;
            }
        }
        return login ? mLoginResult : mLogoutResult;
    }

    /**
     * INTEGRATEDLOGIN DID=driver PWD=password [PRIMARY=true|false] [VEHICLENAME=name]: runs the
     * login workflow; each prompt is answered with CONTINUEINTEGRATEDLOGIN.
     */
    private String cmdIntegratedLogin(String request)
    {
        if (mLoginStateMachine == null)
        {
            return MobileAPIApplication.buildResponse(1, "text=Initialization error");
        }
        if (mIsPerformingLoginProcess)
        {
            return MobileAPIApplication.buildResponse(22, "text=Login in progress");
        }
        LoginCredentialData credentials = new LoginCredentialData(StringUtils.getParseValue(request, "did", ""),
                StringUtils.getParseValue(request, "pwd", ""),
                StringUtils.getParseValue(request, "primary", true),
                StringUtils.getParseValue(request, "vehiclename", ""));

        mLoginStateMachine.reset(this);
        mIsMobileApiLoggingIn = true;
        return answerLoginWorkflow(mLoginStateMachine.processEventSynchronously(credentials));
    }

    /**
     * Answers a step of the login workflow; a failure that asks for it also exits the application.
     */
    private String answerLoginWorkflow(WorkflowStepInfo stepInfo)
    {
        String response = MobileAPIApplication.processWorkflowStepInfo(stepInfo,
                mApplicationContext.getString(R.string.login_generic_error), 13);
        if (stepInfo instanceof WorkflowResultInfo && !((WorkflowResultInfo) stepInfo).isSuccess())
        {
            LoginFailureData failure = mLoginStateMachine.getLoginFailureTransitionEvent().getEvent();
            if (failure != null && failure.shouldExitApplication())
            {
                Logger.get().i(LOG_TAG, "answerLoginWorkflow(): the login failure exits the application");
                ApplicationManager.getInstance().exitApplication();
            }
        }
        return response;
    }

    /**
     * INTEGRATEDLOGOUT [PRIMARY=true|false] [FORCE=true|false] [FORCETIMESTAMP=time]
     * [SKIPCONFIRMATION=true|false] [SPECIALCONDITIONTYPE=none|personalconveyance|yardmove]: runs
     * the logout workflow; each prompt is answered with CONTINUEINTEGRATEDLOGOUT.
     */
    private String cmdIntegratedLogout(String request)
    {
        if (mLogoutStateMachine == null)
        {
            return MobileAPIApplication.buildResponse(1, "text=Initialization error");
        }
        boolean isPrimary = StringUtils.getParseValue(request, "primary", true);
        if (loggedInSession(isPrimary) == null)
        {
            return MobileAPIApplication.buildResponse(3, "text=No driver login");
        }
        if (mLogoutStateMachine.isLogoutInProgress() || mIsLogoutInProgress)
        {
            return MobileAPIApplication.buildResponse(66, "text=Logout in progress");
        }
        int specialDrivingCondition;
        switch (StringUtils.getParseValue(request, "specialconditiontype", "").trim().toLowerCase())
        {
            case "personalconveyance": specialDrivingCondition = 1; break;
            case "yardmove": specialDrivingCondition = 2; break;
            default: specialDrivingCondition = 0; break;
        }
        LogoutTransitionEvent.LogoutParams params = new LogoutTransitionEvent.LogoutParams(isPrimary,
                StringUtils.getParseValue(request, "force", false),
                StringUtils.getParseValue(request, "forcetimestamp", (DTDateTime) null),
                StringUtils.getParseValue(request, "skipconfirmation", false),
                specialDrivingCondition);

        mLogoutStateMachine.reset();
        mIsMobileApiLoggingOut = true;
        return MobileAPIApplication.processWorkflowStepInfo(mLogoutStateMachine.processEventSynchronously(params),
                mApplicationContext.getString(R.string.logout_generic_error), 14);
    }

    /**
     * CHANGEDRIVER: runs the change of driver workflow; each prompt is answered with
     * CONTINUECHANGEDRIVER.
     */
    private String cmdChangeDriver()
    {
        if (mChangeDriverStateMachine == null)
        {
            return MobileAPIApplication.buildResponse(1, "text=Initialization error");
        }
        mChangeDriverStateMachine.reset();
        return MobileAPIApplication.processWorkflowStepInfo(
                mChangeDriverStateMachine.processEventSynchronously(new ChangeDriverTransitionEvent.ChangeDriver()),
                mApplicationContext.getString(R.string.login_change_driver_generic_error), 58);
    }

    /**
     * Answers the prompt that a workflow is waiting on.
     */
    private String continueWorkflow(WorkflowStateMachine stateMachine, boolean inProgress, String request, int failureMessageId,
                                    int failureCode, int notInProgressCode, String notInProgressText)
    {
        if (stateMachine == null || !inProgress || !stateMachine.isAwaitingInput())
        {
            return MobileAPIApplication.buildResponse(notInProgressCode, notInProgressText);
        }
        Map<String, String> args = MobileAPIApplication.getApiArgMap(request);
        WorkflowResponseData response = new WorkflowResponseData(args);
        String failureMessage = mApplicationContext.getString(failureMessageId);
        if (stateMachine == mLoginStateMachine)
        {
            return answerLoginWorkflow(mLoginStateMachine.processEventSynchronously(response));
        }
        if (stateMachine == mLogoutStateMachine)
        {
            return MobileAPIApplication.processWorkflowStepInfo(mLogoutStateMachine.processEventSynchronously(response),
                    failureMessage, failureCode);
        }
        return MobileAPIApplication.processWorkflowStepInfo(mChangeDriverStateMachine.processEventSynchronously(response),
                failureMessage, failureCode);
    }

    //endregion

    private SharedPreferences getPreferences()
    {
        return mApplicationContext.getSharedPreferences(LoginAppConstant.PREFERENCES_LOGIN, Context.MODE_PRIVATE);
    }

    private static int secondsSince(DTDateTime start)
    {
        return (int) Math.max(0L, (DTDateTime.now().getTime() - start.getTime()) / 1000L);
    }
}
