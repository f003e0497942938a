/*
 * Keeps one process-wide registry of application modules and drives their lifecycle together with
 * the background worker threads that serve them. onCreate builds an instance for each entry of the
 * global XML configuration, keyed by its app id, and enables a fixed standard set; onSetup then
 * sets up either the standard modules (logged out) or the optional ones (logged in), and onDestroy
 * or exitApplication undo this. A module counts as available only while its id is both in the
 * enabled list and present in the instance map, and the setup, teardown and settings loops filter
 * on that. An atomic state plus a setup lock lets a login revert that arrives mid-setup be handed
 * to the thread doing the setup. Notifications are routed here to local driver-change handling, to
 * immediate execution, to the current view, or to the notification queue.
 */
package com.pelrarel.ignition.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.application.IApplication;
import com.dorderix.common.contract.application.setting.IApplicationSetting;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.Tuple;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.clock.ClockApplication;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSCalc;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.SettingsListManager;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.http.NetworkConnectivityMonitor;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.http.RequestTimeouts;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.NotificationManager;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.IgnitionService;
import com.pelrarel.ignition.service.thread.ApplicationThread;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.service.thread.LoggedOutRelayThread;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.service.thread.ObcCommunicationDispatchThread;
import com.pelrarel.ignition.service.thread.UnresponsiveThreadDetectedListener;
import com.pelrarel.ignition.service.thread.VideoHeartbeatThread;
import com.pelrarel.ignition.service.thread.VideoTransferThread;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Responsible for setting up the application, creating the first view or going
 * straight to the dashboard view.
 */
public class ApplicationManager
{
	private static final String LOG_TAG = "ApplicationManager";
	/**
	 * Milliseconds that exitApplication waits on the main handler before scheduling any restart
	 * alarm and killing the process, so the shutdown work posted before it gets a chance to run.
	 */
	private static final long WAIT_FOR_PROCESS_KILL_IN_MS = 500;
	// Delay before the restarted application is launched by the alarm.
	private static final long RESTART_APP_DELAY = 10;
	/**
	 * Lazily created holder for the singleton; only getInstance writes it, under the class lock.
	 */
	private static ApplicationManager mApplicationManager;

	/**
	 * Also the folder for each module's own XML file in createAppInstance, so both resolve under
	 * "xml/", e.g. "xml/global_config.xml".
	 */
	private static final String CONFIG_XML_FOLDER_NAME = "xml/"; // path to the XML configuration files
	private static final String CONFIG_XML_FILE_NAME_GLOBAL = "global_config.xml"; //  global configuration XML file name

	/**
	 * Keys into the parsed global configuration: "apps" selects the module list, and the other
	 * four are keys of each per-module map read in createAppInstance.
	 */
	private static final String CONFIG_TAG_APPS = "apps";
	private static final String CONFIG_TAG_APPS_CLASS = "class";
	private static final String CONFIG_TAG_APPS_PACKAGE = "package";
	private static final String CONFIG_TAG_APPS_VERSION = "version";
	private static final String CONFIG_TAG_APPS_XML = "xml";

	/**
	 * Appended after the version to form a module's config path, e.g. xml "abc" and version "2"
	 * give "xml/abc_2.xml".
	 */
	private static final String APPLICATION_CONFIG_FILENAME_EXTENSION = ".xml";
	private static final String APPLICATION_CONFIG_FILE_FOLDER_PATH = "xml/";
	/**
	 * Life cycle of the logged-in runtime: DOWN to SETTING_UP to UP during a setup, and UP back to
	 * DOWN on teardown. A login revert that arrives while SETTING_UP moves it to
	 * TEARDOWN_REQUESTED instead, and the setting-up thread sees that when its final compareAndSet
	 * fails and then tears everything down itself.
	 */
	static final int OPTIONAL_RUNTIME_DOWN = 0;
	static final int OPTIONAL_RUNTIME_SETTING_UP = 1;
	static final int OPTIONAL_RUNTIME_UP = 2;
	static final int OPTIONAL_RUNTIME_TEARDOWN_REQUESTED = 3;

	/**
	 * Every transition is a compareAndSet or a plain set, so teardown callers can change it
	 * without taking mOptionalSetupLock while a setup holds that lock.
	 */
	private final AtomicInteger mOptionalRuntimeState = new AtomicInteger(OPTIONAL_RUNTIME_DOWN);
	/**
	 * Serializes whole setup runs so two setups never interleave; the teardown paths do not take
	 * this lock and rely on the atomic state instead.
	 */
	private final Object mOptionalSetupLock = new Object();

	/**
	 * Each attempt is one waitForLock call; after three failures createOpEvent only logs and the
	 * command is not sent.
	 */
	private static final int MAX_OBC_LOCK_ATTEMPTS = 3;

	/**
	 * Both managers are resolved in onCreate, so they are null until it runs; sendNotification and
	 * doCalculation dereference them.
	 */
	private IDriverLogManager mDriverLogManager;
	private IObcManager mObcManager;

	/**
	 * Watchdog callbacks, one per worker thread. Each is added to its thread in the matching
	 * restart method and removed in the matching stop method; being final fields, the same
	 * instance is passed to both calls. On detection each one restarts its own thread.
	 */
	private final UnresponsiveThreadDetectedListener mUnresponsiveObcCommunicationDispatchThreadDetectedListener =
			new UnresponsiveThreadDetectedListener() {
		@Override
		public void onUnresponsiveThreadDetected() {
			Logger.get().i(LOG_TAG, "ObcCommunicationDispatchThread is unresponsive -- restarting it");
			restartObcCommunicationDispatchThreadWorker();
		}
	};

	private final UnresponsiveThreadDetectedListener mUnresponsiveNetThreadDetectedListener = new UnresponsiveThreadDetectedListener() {
		@Override
		public void onUnresponsiveThreadDetected() {
			Logger.get().i(LOG_TAG, "NetDispatchThread is unresponsive -- restarting it");
			restartNetDispatchThreadWorker();
		}
	};

	private final UnresponsiveThreadDetectedListener mUnresponsiveLoggedOutRelayThreadDetectedListener = 
			new UnresponsiveThreadDetectedListener() {
		@Override
		public void onUnresponsiveThreadDetected() {
			Logger.get().i(LOG_TAG, "LoggedOutRelayThread is unresponsive -- restarting it");
			restartLoggedOutRelayThread();
		}
	};

	private final UnresponsiveThreadDetectedListener mUnresponsiveDmMonitorThreadDetectedListener =
			new UnresponsiveThreadDetectedListener() {
		@Override
		public void onUnresponsiveThreadDetected() {
			Logger.get().i(LOG_TAG, "DiagnosticMalfunctionMonitorThread is unresponsive -- restarting it");
			restartDiagnosticMalfunctionMonitorThread();
		}
		
	};

	private final UnresponsiveThreadDetectedListener mUnresponsiveVideoTransferThreadDetectedListener =
			new UnresponsiveThreadDetectedListener() {
		@Override
		public void onUnresponsiveThreadDetected() {
			Logger.get().i(LOG_TAG, "VideoTransferThread is unresponsive -- restarting it");
            restartVideoTransferThread();
		}
	};

	private final UnresponsiveThreadDetectedListener mUnresponsiveVideoHeartbeatThreadDetectedListener =
			new UnresponsiveThreadDetectedListener() {
		@Override
		public void onUnresponsiveThreadDetected() {
			Logger.get().i(LOG_TAG, "VideoHeartbeatThread is unresponsive -- restarting it");
			// Restarts the heartbeat only when the first entry of the camera list is non-null;
			// otherwise stops the thread, which also removes this listener so it is not called
			// again.
			Camera camera0 = CameraManager.getInstance().getAllAvailableCameras().get(0);
			if (camera0 != null) {
				restartVideoHeartbeatThread();
			} else {
				stopVideoHeartbeatThread();
			}
		}
	};

	/**
	 * Enabled module ids in the order they were enabled; that order is the order in which setup,
	 * teardown and the settings list visit modules. enableApp keeps each id at most once.
	 */
	private final ArrayList<Integer> mAvailableAppIdList = new ArrayList<>();
	/**
	 * Filled only by createAppInstance, keyed by each module's getAppId(); an id with no entry
	 * here is never permitted, so it can never be enabled or returned.
	 */
	private final Map<Integer, IApplication> mAppInstanceMap = new HashMap<>();
	private final IPortableIoC mContainer;
	private final Context mApplicationContext;

	/**
	 * Runs once from getInstance; the container must already hold a Context binding at that
	 * moment, since it is resolved here and kept for the service, string and alarm calls.
	 */
	private ApplicationManager() {
	    mContainer = Container.getInstance();
	    mApplicationContext = mContainer.resolve(Context.class);
	}

	/**
	 * Get singleton instance of ApplicationManager
	 *
	 * @return ApplicationManager instance
	 */
	public static synchronized ApplicationManager getInstance() {
		// Checked under the class lock, so concurrent first calls still create a single instance.
		if (mApplicationManager == null) {
			mApplicationManager = new ApplicationManager();
		}
		return mApplicationManager;
	}

	/**
	 * Creates the application instances from the global configuration and enables
	 * the standard applications.
	 */
	public void onCreate() {
        // Resolved before anything else here because doCalculation and the logout handling in
        // sendNotification use them.
        mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
		mObcManager = mContainer.resolve(IObcManager.class);
		Logger.get().i(LOG_TAG, String.format("onCreate(): XRS software version: %1$s", IgnitionApp.getAppVersion()));
		String hosEngineVersion = HOSCalc.getHosEngineVersion();
		Logger.get().i(LOG_TAG, String.format(
				"onCreate(): HOS Engine Version: %1$s", (hosEngineVersion == null) ? "N/A" : hosEngineVersion));

		// The GPS request is posted to the main-thread handler rather than started on the calling
		// thread.
		mContainer.resolve(MainHandler.class).post(new Runnable() {

			@Override
			public void run() {
				MobileGPSRequestManager.getInstance().beginRequestMobileGps();
			}
		});
		// Create instances for the apps
		String appsConfiguration = ConfigManager.parseAppManagerLocalConfig(CONFIG_XML_FOLDER_NAME + CONFIG_XML_FILE_NAME_GLOBAL).get(CONFIG_TAG_APPS);
		// Instances are created before enableStandardApps runs because enableApp accepts only ids
		// that already have an instance; reversing the two calls would leave every standard module
		// disabled. The "apps" string is split into one key/value map per module entry.
		createAppInstance(ConfigManager.splitStrConfigToList(appsConfiguration));

		// Enable standard available applications
		enableStandardApps();
	}

	/**
	 * Set up the standard {@link IApplication} instances.
	 */
    public void onSetupStandardApplications()
    {
		PerformanceTimer timerWatch = new PerformanceTimer();
		timerWatch.start();

		// initSystemEnvironment runs before any standard module's onSetup, so globals, the
		// notification dispatcher and the foreground service are in place first.
		Logger.get().d(LOG_TAG, "onSetupStandardApplications(): begin");

		// Initialize the system environment
		initSystemEnvironment();

		// Setup all standard (i.e. non-optional) applications
        for ( int i = 0; i < getAvailableAppIdList().size(); i++ ) {
       		// getAvailableAppIdList returns the live list and its size is re-read each pass, so an
       		// onSetup that enables or disables modules changes what later passes visit.
       		Integer appId = getAvailableAppIdList().get(i);

        	if ( isAppAvailable(appId) ) {
        		IApplication application = mAppInstanceMap.get(appId);

        		// Only standard modules here; non-standard ones are set up in
        		// startOptionalApplications once logged in.
        		if ( application != null && application.isStandardApp() ) {
        			Logger.get().i(LOG_TAG, "onSetupStandardApplications(): calling onSetup() for: " + application.getAppName());
					application.onSetup();
				}
			}
        }

        Logger.get().i(LOG_TAG, "onSetupStandardApplications(): start LoggedOutRelayThread");
        // Starts the relay thread only when a linked, non-black-box OBC exists; see
        // restartLoggedOutRelayThread.
        restartLoggedOutRelayThread();

		Logger.get().d(LOG_TAG, String.format(Locale.US, "onSetupStandardApplications(): Total processing time: %1$.6f seconds",
				timerWatch.getElapsedTimeAtThisPointFromStart()));
    }

	/**
	 * Sets up the optional {@link IApplication} instances and starts all the logged-in
	 * functionality. Everything done here requires being logged in and will be torn
	 * down if the login is reverted.
	 */
	public void onSetupOptionalApplications() {
		// Passes false, so unlike onSetup this path does not recheck the login after claiming the
		// SETTING_UP state.
		setUpOptionalApplications(false);
	}

	/**
	 * Runs the optional setup at most once per DOWN period. With requireLoggedIn true, a login
	 * found reverted after the state was claimed puts the state back to DOWN so a later setup can
	 * still run. Example: state DOWN, revert arrives during startOptionalApplications,
	 * destroyOptionalApplicationsIfSetUp moves SETTING_UP to TEARDOWN_REQUESTED, the compareAndSet
	 * below fails, and this thread stops everything and sets DOWN.
	 */
	private void setUpOptionalApplications(boolean requireLoggedIn) {
		synchronized (mOptionalSetupLock) {
			// Any state other than DOWN means the runtime is up or a teardown is pending, so this
			// call returns without touching anything.
			if (!mOptionalRuntimeState.compareAndSet(OPTIONAL_RUNTIME_DOWN, OPTIONAL_RUNTIME_SETTING_UP)) {
				Logger.get().i(LOG_TAG, "onSetupOptionalApplications(): skipped, the logged-in runtime is already set up");
				return;
			}
			if (requireLoggedIn && !LoginApplication.getInstance().isLogin()) {
				mOptionalRuntimeState.set(OPTIONAL_RUNTIME_DOWN);
				Logger.get().i(LOG_TAG, "onSetupOptionalApplications(): skipped, the login was reverted");
				return;
			}
			// Runs while the state is SETTING_UP, so a concurrent revert can only mark the state,
			// not stop the runtime halfway through being started.
			startOptionalApplications();
			// Success means no revert came in and the runtime is now UP; failure can only come
			// from TEARDOWN_REQUESTED set by a revert, which this thread now carries out.
			if (!mOptionalRuntimeState.compareAndSet(OPTIONAL_RUNTIME_SETTING_UP, OPTIONAL_RUNTIME_UP)) {
				// The login was reverted during the setup; do the full teardown now.
				Logger.get().i(
						LOG_TAG,
						"onSetupOptionalApplications(): a teardown was requested during the setup, tearing down");
				stopOptionalApplications();
				mOptionalRuntimeState.set(OPTIONAL_RUNTIME_DOWN);
			}
		}
	}

	/**
	 * Order matters: optional modules are set up first, then the net dispatcher starts, the
	 * logged-out relay stops, the OBC communication dispatcher starts and finally the application
	 * thread starts. stopOptionalApplications undoes the relay, OBC and application-thread steps
	 * in reverse.
	 */
	private void startOptionalApplications() {
		PerformanceTimer timerWatch = new PerformanceTimer();
		timerWatch.start();

		Logger.get().d(LOG_TAG, "onSetupOptionalApplications(): begin");

		for ( int i = 0; i < getAvailableAppIdList().size(); i++ ) {
			Integer appId = getAvailableAppIdList().get(i);

			if ( isAppAvailable(appId) ) {
				final IApplication application = mAppInstanceMap.get(appId);

				if ( application != null && !application.isStandardApp() ) {
					Logger.get().i(LOG_TAG, "onSetupOptionalApplications(): optional application setup: " + application.getAppName());
					application.onSetup();
				}
			}
		}

		Logger.get().i(LOG_TAG, "onSetupOptionalApplications(): start NetDispatchThread");
		// Stops any running instance first, so calling setup again does not register the watchdog
		// listener twice.
		restartNetDispatchThreadWorker();

		Logger.get().i(LOG_TAG, "onSetupOptionalApplications(): stop LoggedOutRelayThread");
		// The relay thread serves only the logged-out state, so it is stopped here and restarted
		// by stopOptionalApplications.
		stopLoggedOutRelayThread();

		Logger.get().i(LOG_TAG, "onSetupOptionalApplications(): start ObcCommunicationDispatchThread");
		restartObcCommunicationDispatchThreadWorker();

		Logger.get().i(LOG_TAG, "onSetupOptionalApplications(): start ApplicationThread");
		ApplicationThread.getInstance().start();

		Logger.get().d(LOG_TAG, String.format(Locale.US, "onSetupOptionalApplications(): Total processing time: %1$.6f seconds",
				timerWatch.getElapsedTimeAtThisPointFromStart()));
	}

    /**
     * Sets up the standard applications when logged out, otherwise the optional ones.
     */
    public void onSetup()
    {
		PerformanceTimer timerWatch = new PerformanceTimer();
		timerWatch.start();

		// Logged out sets up the standard modules, logged in only the optional ones; a logged-in
		// start therefore expects the standard set to have been set up earlier.
		if ( ! LoginApplication.getInstance().isLogin() ) {
			onSetupStandardApplications();
        } else {
			// Passes true so a login reverted between this check and the state claim aborts the
			// setup.
			setUpOptionalApplications(true);
		}

		Logger.get().d(LOG_TAG, String.format(Locale.US, "onSetup(): Total processing time: %1$.6f seconds",
				timerWatch.getElapsedTimeAtThisPointFromStart()));
    }

	/**
	 * Initialize the system environment; called by onSetupStandardApplications().
	 */
	private void initSystemEnvironment() {
		Logger.get().d(LOG_TAG, "initSystemEnvironment()");
		PerformanceTimer timerWatch = new PerformanceTimer();
		timerWatch.start();

		// Initialize the ignition globals
		IgnitionGlobals.init();
		// Start the notification dispatcher
		NotificationManager.getInstance().start();

		Logger.get().d(LOG_TAG, "initSystemEnvironment(): start ignition service");
		Intent serviceIntent = new Intent(mApplicationContext, IgnitionService.class);
		// ContextCompat starts the service as a foreground service on Android versions that
		// require it and as a plain started service on older ones; on the former the service must
		// then promote itself to the foreground.
		ContextCompat.startForegroundService(mApplicationContext, serviceIntent);

		Logger.get().d(LOG_TAG, String.format(Locale.US, "initSystemEnvironment(): Total processing time: %1$.6f seconds",
				timerWatch.getElapsedTimeAtThisPointFromStart()));
	}

    /**
	 * Starts the dashboard screen when logged in, otherwise the login screen.
	 */
	public void onStart(Context context) {
		LoginApplication loginApplication = LoginApplication.getInstance();

		if ( loginApplication.isLogin() ) {
			// Looked up through availability, so this is null unless the dashboard id is both
			// enabled and has an instance.
			final IApplication application = getApplicationById(ApplicationID.APP_ID_DASHBOARD);
			
			Logger.get().d(LOG_TAG, "onStart(): start dashboard screen");

			application.onStart(context);
		} else {
			Logger.get().d(LOG_TAG, "onStart(): start login screen");

			// Only the logged-out path readies the notification queue here.
			loginApplication.onStart(context);
			// set the queue to ready so events may take place while logged out
			NotificationManager.getInstance().setQueueReadyCanRun(true);
		}
	}

	/**
	 * A normal onDestroy
	 */
	public void onDestroy() {
		// Passes false, so while logged in only the optional runtime is torn down and the service
		// and standard modules stay up.
		onDestroy(false);
	}

	/**
	 * On destroy.
	 *
	 * @param always If true, then  standard applications will be destroyed even
	 *               if the logged-in runtime is down.
	 */
	private void onDestroy(boolean always) {
		LoginApplication loginApplication = LoginApplication.getInstance();
		// A null login module counts as logged out, which sends control into the full exit branch
		// below.
		boolean loggedIn = (loginApplication != null && loginApplication.isLogin());

		Logger.get().d(LOG_TAG, String.format(Locale.US, "onDestroy(): loggedInDestroy=%1$b, exit=%2$b", loggedIn, always));

		if (loggedIn) {
			// Tears down the optional runtime unconditionally, whatever the current runtime state
			// is.
			destroyOptionalApplications();
		}

		// Example: exitApplication calls with always true while logged in, so both the optional
		// teardown above and this full exit run; a normal onDestroy while logged in skips this
		// block.
		if (!loggedIn || always) {
			Logger.get().v(LOG_TAG, "onDestroy(): in exit processing");

			// The queue is closed before the dispatcher stops, so nothing new is marked runnable
			// during shutdown.
			NotificationManager.getInstance().setQueueReadyCanRun(false);
			NotificationManager.getInstance().stop();

			stopLoggedOutRelayThread();
			stopNetDispatchThreadWorker();
			stopDiagnosticMalfunctionMonitorThread();
			stopVideoTransferThread();

			// Standard apps
			for ( int i = 0; i < mAvailableAppIdList.size(); i++ ) {
				// Standard modules are destroyed in enable order, after the worker threads that
				// may call into them have been stopped.
				Integer appId = mAvailableAppIdList.get(i);

				if ( isAppAvailable(appId) ) {
					final IApplication application = mAppInstanceMap.get(appId);

					if (application != null && application.isStandardApp()) {
						Logger.get().i(LOG_TAG, "onDestroy(): standard application " + application.getAppName() + ", ID=" + appId);
						application.onDestroy();
					}
				}
			}

			// shuts the service down
			Logger.get().v(LOG_TAG, "onDestroy(): stopping IgnitionService" );
			// The service is stopped last, after every standard module's onDestroy has returned.
			Intent serviceIntent = new Intent(mApplicationContext, IgnitionService.class);
			mApplicationContext.stopService(serviceIntent);
		}

		Logger.get().v(LOG_TAG, "onDestroy(): end");
	}

	/**
	 * Tears down the optional functionality that {@link #onSetupOptionalApplications()} sets
	 * up if it was set up. Used when the login is reverted.
	 *
	 * @return {@code true} if the logged-in functionality was set up (and will be torn down)
	 * or {@code false} if it was not set up or a teardown was already requested.
	 */
	public boolean destroyOptionalApplicationsIfSetUp() {
		// Retries when a compareAndSet fails, because that means another thread changed the state
		// between the read and the swap; the next pass re-reads it.
		while (true) {
			int state = mOptionalRuntimeState.get();
			switch (state) {
				// The state is set to DOWN before stopping, so a second concurrent caller sees
				// DOWN and returns false instead of stopping twice.
				case OPTIONAL_RUNTIME_UP:
					if (mOptionalRuntimeState.compareAndSet(OPTIONAL_RUNTIME_UP, OPTIONAL_RUNTIME_DOWN)) {
						Logger.get().i(LOG_TAG, "destroyOptionalApplicationsIfSetUp(): tearing down the runtime of a reverted login");
						stopOptionalApplications();
						return true;
					}
					continue;

				case OPTIONAL_RUNTIME_SETTING_UP:
					// No teardown happens on this thread; the setup thread sees TEARDOWN_REQUESTED
					// when it finishes and performs it.
					if (mOptionalRuntimeState.compareAndSet(OPTIONAL_RUNTIME_SETTING_UP, OPTIONAL_RUNTIME_TEARDOWN_REQUESTED)) {
						Logger.get().i(LOG_TAG, "destroyOptionalApplicationsIfSetUp(): setup in progress, it will tear down the runtime of a reverted login when it finishes");
						return true;
					}
					continue;

				// DOWN means nothing to tear down, and TEARDOWN_REQUESTED means another caller
				// already asked, so both return false.
				default:
					return false;
			}
		}
	}

	/**
	 * Unlike destroyOptionalApplicationsIfSetUp, always runs stopOptionalApplications, even from
	 * DOWN. A setup in progress or already marked is set to TEARDOWN_REQUESTED so the setup thread
	 * also tears down; every other state becomes DOWN. The loop repeats until the swap is not lost
	 * to a concurrent change.
	 */
	private void destroyOptionalApplications() {
		int state;
		int newState;
		do {
			state = mOptionalRuntimeState.get();
			newState = (state == OPTIONAL_RUNTIME_SETTING_UP || state == OPTIONAL_RUNTIME_TEARDOWN_REQUESTED)
					? OPTIONAL_RUNTIME_TEARDOWN_REQUESTED
					: OPTIONAL_RUNTIME_DOWN;
		} while (!mOptionalRuntimeState.compareAndSet(state, newState));
		stopOptionalApplications();
	}

	/**
	 * Stops the application thread and OBC dispatcher, brings back the logged-out relay, destroys
	 * each available optional module, then disables them. The net dispatcher keeps running; it is
	 * stopped only in the exit branch of onDestroy.
	 */
	private void stopOptionalApplications() {
		ApplicationThread.getInstance().stop();
		stopObcCommunicationDispatchThreadWorker();
		restartLoggedOutRelayThread();

		for ( int i = 0; i < mAvailableAppIdList.size(); i++ ) {
			final int appId = mAvailableAppIdList.get(i);

			if (isAppAvailable(appId)) {
				IApplication application = mAppInstanceMap.get(appId);

				if (application != null && !application.isStandardApp()) {
					Logger.get().i(LOG_TAG, "onDestroy(): optional application " + application.getAppName() + ", ID=" + appId);
					application.onDestroy();
				}
			}
		}
		// Must come after the loop: the loop visits only enabled ids, so disabling first would
		// skip every optional onDestroy.
		disableOptionalApps();
	}

	/**
	 * After the clears every isAppAvailable check returns false until onCreate rebuilds the map
	 * and the enabled list.
	 */
	public void onTerminate()
	{
		Logger.get().i(LOG_TAG, "onTerminate(): begin");

		MobileGPSRequestManager.getInstance().stopRequestMobileGps();
		mAppInstanceMap.clear();
		mAvailableAppIdList.clear();

		IgnitionSession session = IgnitionSession.getInstance();
		session.exit();
	}

	/**
	 * Enable an application, if the specified application is not
	 * previously enabled.
	 * 
	 * @param appId Application Id
	 */
	public void enableApp(final int appId) {
		// Linear scan without an early exit; the flag only decides which log line is written.
		boolean contains = false;
		for ( Integer value : mAvailableAppIdList ) {
			if (value.equals(appId)) {
				contains = true;
			}
		}
		// Permission requires an existing instance, so ids never created by createAppInstance are
		// rejected here, as is id 0.
		if (isAppPermitted(appId)) {
			if ( ! contains ) {
				mAvailableAppIdList.add(Integer.valueOf(appId));
				Logger.get().i(LOG_TAG, "enableApp(): enable application: " + ApplicationID.getApplicationNameById(appId));
			} else {
				Logger.get().i(LOG_TAG, "enableApp(): application: " + ApplicationID.getApplicationNameById(appId)	+ ", was already enabled");
			}
		} else {
			Logger.get().i(LOG_TAG, "enableApp(): application: " + ApplicationID.getApplicationNameById(appId) + ", is not permitted");
		}
	}

	/**
	 * Remove an application from availability.
	 *
	 * @param appId Application Id
	 */
	public void disableApp(Integer appId) {
		// Removes only the first match and returns; because enableApp prevents duplicates, that is
		// the only one.
		for ( int i = 0; i < mAvailableAppIdList.size(); i++ ) {
			if ( mAvailableAppIdList.get(i).equals(appId) ) {
				mAvailableAppIdList.remove(i);

				Logger.get().i(LOG_TAG, "disableApp(): application: " + ApplicationID.getApplicationNameById(appId) + ", was disabled");

				return;
			}
		}
	}

	public void disableOptionalApps() {
		// Walks backwards so that removing index i does not shift entries not yet visited.
		// getApplicationById still works on each id because it is still enabled when it is looked
		// up.
		for ( int i = mAvailableAppIdList.size() - 1; i >= 0; i-- ) {
			Integer appId = mAvailableAppIdList.get(i);
			IApplication application = getApplicationById(appId);

			if (application != null && !application.isStandardApp()) {
				mAvailableAppIdList.remove(i);

				Logger.get().i(LOG_TAG, "disableOptionalApps(): disabled optional application: " + ApplicationID.getApplicationNameById(appId));
			}
		}
	}

	public boolean isAppAvailable(int appId) {
		// Example: an id with an instance that is not in the enabled list is permitted but not
		// available, so setup loops and getApplicationById skip it.
		return isAppEnable(appId) && isAppPermitted(appId);
	}

	/**
	 * Gets the list of application IDs.
	 *
	 * @return Returns the list of application IDs.
	 */
	public ArrayList<Integer> getAvailableAppIdList()
	{
		// This is the live backing list, not a copy; a caller that adds or removes entries changes
		// which modules are enabled.
		return mAvailableAppIdList;
	}

	/**
	 * Sends a notification to the ApplicationManager. Notifications handle
	 * various cross module activities.
	 */
	public synchronized void sendNotification(final INotification notification) {
		// Synchronized on this instance, the same monitor createAppInstance uses, so dispatching
		// cannot overlap with rebuilding the instance map.
		if ( notification == null ) {
			return;
		}

		Logger.get().z(LOG_TAG, "sendNotification()");

		int eventType = notification.getEventType();
		// Both lookups return null when the module is unavailable; hosApp is dereferenced only
		// after its own availability check below.
		final HOSApplication hosApp = (HOSApplication)getApplicationById(ApplicationID.APP_ID_HOS);
		final LoginApplication login = (LoginApplication)getApplicationById(ApplicationID.APP_ID_LOGIN);

		switch (eventType) {

		  case Event.DRIVER_LOGIN:
			  // Day-start calculation that also writes the HOS daily log entry, then the messaging
			  // and trip widgets are refreshed for the new driver.
			  doCalculation(true, true);
			  // Init the widget and schedule data;
			  initMessageApplicationData();
			  initTripApplicationData();
			  break;

		  case Event.DRIVER_LOGOUT_NO_CODRIVER: // driver logout without a co-driver
			  final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
			  // Clears the active time and persists the globals before any disconnect attempt, so
			  // the save happens even when the disconnect is skipped.
			  linkedObc.setActiveTime(null);
			  IgnitionGlobals.save();

			  IObc obc = mObcManager.get();

			  if (login != null && obc != null) {
				  // Disconnects when the OBC has no hotspot or the device does not need one; only
				  // when both are true does the link stay up.
				  if (!obc.providesWifiHotspot() || !DeviceUtils.deviceRequiresWifiHotspot()) {
					  // The OBC lock is held only around the disconnect and released in finally,
					  // so a throwing disconnect still releases it.
					  if (obc.waitForLock()) {
						  try {
							  ConnectStats.incObcConnections(false);
							  linkedObc.setConnected(false);
							  // Logs the calling thread and a short caller chain so each
							  // logout-triggered disconnect can be traced in the logs.
							  Logger.get().i(LOG_TAG, String.format(Locale.US,
									  "OBC_DISCONNECT_TRACE: source=DRIVER_LOGOUT_NO_CODRIVER thread=%1$s callerChain=[%2$s]",
									  Thread.currentThread().getName(),
									  buildDisconnectCallerChain(Thread.currentThread().getStackTrace())));
							  obc.disconnect();
						  } finally {
							  obc.releaseLock();
						  }
					  } else {
						  Logger.get().e(LOG_TAG, "sendNotification(): failed to obtain OBC lock. Unable to disconnect from OBC.");
					  }
				  } else {
					  Logger.get().d(LOG_TAG, "sendNotification(): we have to send remaining events before disconnecting from OBC!");
				  }
			  }

			  break;

		  case Event.DRIVER_LOGOUT_WITH_CODRIVER: // driver logout

			  if (isAppAvailable(ApplicationID.APP_ID_HOS)) {
				  hosApp.activeDriverLogout();
			  }
			  initMessageApplicationData();
			  initTripApplicationData();

			  // Only when an OBC exists is the OP event command sent, on its own thread via
			  // createOpEvent.
			  final IObc obcWithCoDriver = mObcManager.get(); // can be null if OBC is not available or OBC comm has not started yet.
			  if (obcWithCoDriver != null) {
				  createOpEvent(obcWithCoDriver);
			  }
			  break;

		  case Event.DRIVER_SWITCH_DRIVER: // driver switch
			  if (isAppAvailable(ApplicationID.APP_ID_HOS)) {
				  hosApp.activeSwitchDriver();
			  }
			  // Runs the calculations twice, first with isDayStart true and then false, and
			  // neither run creates a daily log entry.
			  doCalculation(true, false);
			  doCalculation(false, false);

			  if (login != null) {
				  // The linked OBC record takes the new active driver's id, and the globals are
				  // saved right after.
				  VehicleApplication.getLinkedObc().setDriverId(login.getDriverId());
				  IgnitionGlobals.save();
			  }
			  initMessageApplicationData();
			  initTripApplicationData();

			  final IObc obcSwitchDriver = mObcManager.get();
			  if (obcSwitchDriver != null) {
				  createOpEvent(obcSwitchDriver);
			  }
			  break;

		  case Event.DRIVER_CO_LOGIN:
			  // Not a day start, but it writes a daily log entry from the driver log for
			  // isDayStart false before calculating.
			  doCalculation(false, true);
			  break;

		  case Event.DRIVER_CO_LOGOUT:
			// Nothing is done for a co-driver logout.
			break;

		  case Event.HOS_MOTION_DETECTED_NO_ELD_CONNECTION_WARNING:
			  // Cases that call executeNotificationImmediately skip the queue the default branch
			  // uses.
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case Event.HOS_YARD_MOVE_TERMINATION:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  // Numeric event types are matched as literals and handled the same way as the named
		  // cases around them.
		  case 17891361:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 268435713: {
			  // Hands the notification to whichever view is current, with null as the second
			  // argument, instead of queueing it.
			  AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() {

				  @Override
				  public void execute(IBaseContract.View view) {
					  view.checkForSwitchBeforeAlertDialog(notification, null);
				  }
			  });
			  break;
		  }

		  case 268500993:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 268500995:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 268500996:
		  case 268501002:
		  case 268501010:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 268500997:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 268500999:
		  case 268501009:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 268501000:
		  case 268501001:
		  case 268501011:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 285212672:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 285212673:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 285212688:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  case 285212689:
			  NotificationManager.getInstance().executeNotificationImmediately(notification);
			  break;

		  /*
		   * Logic for all other notifications that do not require special attention.
		   */
		  default:
			  // Every other event type goes to the notification queue.
			  NotificationManager.getInstance().sendNotification(notification);
			  break;
        }
	}

	/**
	 * Send the create OP event command to the OBC on its own thread. Used for driver logout
	 * and driver switch. Will try up to {@value MAX_OBC_LOCK_ATTEMPTS} times if it failed to
	 * acquire the OBC lock.
	 */
	public void createOpEvent(final IObc obc) {

		// A new thread per call, so the caller never blocks on the OBC lock; the loop stops after
		// the first attempt that gets the lock, and a failed attempt is retried at once.
		new Thread(new Runnable() {

			@Override
			public void run() {
				for (int retryCount = 0; retryCount < MAX_OBC_LOCK_ATTEMPTS; retryCount++) {
					if (obc.waitForLock()) {
						try {
							// The lock is released in finally, so a throwing command still frees
							// it for the next user.
							obc.createObcEventWithRetry(17);
						} finally {
							obc.releaseLock();
						}
						break; // break out of retry loop.
					} else {
						Logger.get().e(LOG_TAG, String.format(Locale.US,
								"createObcEventWithRetry(): failed to obtain OBC lock. Create OP event command not sent! retryCount=%1$d",
								retryCount));
					}
				}
			}
		}).start();
	}

	/**
	 * Update the global settings list from the server if necessary
	 * 
	 * @return {@code true} if the settings were retrieved successfully
	 */
	public boolean synchronizeGlobalSetting()
	{
		// Returns the retrieval result as is; failure is logged but nothing else is changed here.
		boolean bRet = ConfigManager.retrieveModulesHost("0", true, RequestTimeouts.moderate());
		String logMsg = ( bRet ? "synchronizeGlobalSetting(): retrieved global configuration" :
			"synchronizeGlobalSetting(): failed to retrieve global configuration");
		Logger.get().i(LOG_TAG, logMsg);
		return bRet;
	}

	public void restoreGlobalConfig()
	{
		ConfigManager.restoreGlobalConfig();
	}

	/**
	 * Returns null for any id that is not both enabled and created; callers that cast the result,
	 * such as doCalculation, check availability first.
	 */
	public IApplication getApplicationById(int applicationId) {
		if ( isAppAvailable(applicationId) ) {
			return mAppInstanceMap.get(applicationId);
		} else {
			return null;
		}
	}

	/**
	 * Does nothing unless the trip module instance exists and the setting module enables smart
	 * forms.
	 */
	private void initTripApplicationData()
	{
		// If the TripApplication instance has not been created, do not try to init the data
		if (TripApplication.getInstance() != null && Config.getInstance().getSettingModule().isEnableSmartFormApp()) {
			TripApplication.getInstance().setWidgetDataAndRefreshMyScheduleScreen(true);
		}
	}

	/**
	 * Set the widget data and refresh the message list screen, if messaging is available
	 */
	private void initMessageApplicationData() {
		// tryResolve reports in the first value whether messaging is registered, so a missing
		// binding is skipped rather than thrown.
		Tuple<Boolean, IMessaging> imessaging = mContainer.tryResolve(IMessaging.class);
		if (imessaging.getFirst()) {
			imessaging.getSecond().setWidgetDataAndRefreshMessageListScreen();
		}
	}

	/**
	 * Clock first, then HOS, each only when available. With isCreateHosDailyLog true, the HOS
	 * daily log entry is created from the driver log for the same isDayStart before the HOS
	 * calculation, so the calculation sees it.
	 */
	private void doCalculation(boolean isDayStart, boolean isCreateHosDailyLog) {
		if ( isAppAvailable(ApplicationID.APP_ID_CLOCK) ) {
			ClockApplication clockApp = (ClockApplication)this.getApplicationById(ApplicationID.APP_ID_CLOCK);
			if ( isDayStart ) {
				clockApp.doCalculation(true);
			}
			else {
				clockApp.doCalculation(false);
			}
		}

		if (isAppAvailable(ApplicationID.APP_ID_HOS)) {
			HOSApplication hosApp = (HOSApplication)this.getApplicationById(ApplicationID.APP_ID_HOS);

			// If requested, create the HOS daily log driver log entry first
			if ( !isCreateHosDailyLog ) {
				hosApp.doCalculation(isDayStart);
			}
			else {
				hosApp.createHosDailyLogDriverLogEntry(mDriverLogManager.getDriverLog(isDayStart));
				hosApp.doCalculation(isDayStart);
			}
		}
	}

	/**
	 * Creates an application instance for every entry of the configuration and calls its onCreate().
	 *
	 * @param xmlConfigData the application entries of the global configuration
	 */
	private synchronized void createAppInstance( List<Map<String, String>> xmlConfigData ) {
		// Rebuilds the map from scratch on every call. Each entry is a class name of package plus
		// "." plus class: an interface is resolved from the container, a concrete class is built
		// through its no-argument constructor. A failing entry is logged and skipped without
		// stopping the loop, and an id returned by two entries keeps only the later instance.
		Logger.get().d(LOG_TAG, "createAppInstance()");

		if ( mAppInstanceMap.size() > 0 ) {
			mAppInstanceMap.clear();
		}

		for (int i = 0; i < xmlConfigData.size(); i++) {
			final Map<String, String> appData = xmlConfigData.get(i);
			final String packagePath = appData.get(CONFIG_TAG_APPS_PACKAGE);
			final String classPath = appData.get(CONFIG_TAG_APPS_CLASS);
			// Built from the entry's xml and version values, e.g. xml "abc" and version "2" give
			// "xml/abc_2.xml"; a missing value is concatenated as the text "null".
			final String xmlName = CONFIG_XML_FOLDER_NAME +
					appData.get(CONFIG_TAG_APPS_XML) + "_" +
					appData.get(CONFIG_TAG_APPS_VERSION) +
					APPLICATION_CONFIG_FILENAME_EXTENSION;

			// An entry without a package is logged and skipped, so its module never gets an
			// instance and can never be enabled.
			if(!StringUtils.isEmpty(packagePath)) {
				try {
					Class<IApplication> applicationClass =
							Objects.uncheckedCast(Class.forName(packagePath + "." + classPath));

					Logger.get().d(LOG_TAG, "createAppInstance(): class=" + applicationClass.getCanonicalName());
					IApplication application;
					if (applicationClass.isInterface()) {
						Logger.get().d(LOG_TAG, "createAppInstance(): resolving interface");
						application = mContainer.resolve(applicationClass);
					} else {
						Logger.get().z(LOG_TAG, "createAppInstance(): getting new instance");
						// getDeclaredConstructor also finds a non-public constructor and
						// setAccessible allows calling it; a class without a no-argument
						// constructor throws, which the catch below logs.
						Constructor<IApplication> c = applicationClass.getDeclaredConstructor();
						c.setAccessible(true);
						application = c.newInstance();
					}
					String appXmlName = appData.get(CONFIG_TAG_APPS_XML);
					Logger.get().i(LOG_TAG, "createAppInstance(): created application instance: " + appXmlName);

					if (application != null) {
						Logger.get().d(LOG_TAG, "createAppInstance(): calling onCreate() for application: " + appXmlName);
						// onCreate runs before the instance is stored, so a module whose onCreate
						// throws is never added to the map.
						application.onCreate(xmlName);
						Logger.get().i(LOG_TAG, String.format(Locale.US, "createAppInstance(): application: %1$s, ID=%2$d",
								appXmlName, application.getAppId()));
						mAppInstanceMap.put(application.getAppId(), application);
					} else {
						Logger.get().e(LOG_TAG, "createAppInstance(): unable to init application: " + classPath);
					}
				} catch (Exception e) {
					Logger.get().e(LOG_TAG, "createAppInstance(): Exception creating application: " + appData.get(CONFIG_TAG_APPS_XML), e);
				}
			} else {
				Logger.get().e(LOG_TAG, "createAppInstance(): " + appData.get(CONFIG_TAG_APPS_XML) + " package path is null");
			}
			// Empties each entry map after use, whether or not the instance was created, which
			// consumes the parsed configuration.
			appData.clear();
		}
	}

	/**
	 * Builds the settings list from the settings of the available applications.
	 */
	public void generateSettingsList() {
		// Clears the lists, then puts the settings module's entries into the system list and every
		// other available module's into the application list, in enable order. Finally the
		// application list is appended to the system list, so it ends with system settings first,
		// then each module's. Modules that do not implement IApplicationSetting add nothing.
		SettingsListManager listManager = SettingsListManager.getInstance();
		listManager.cleanSettingsList();

		//generate the application settings list
		for (int i = 0; i < getAvailableAppIdList().size(); i++) {
			final Integer appId = getAvailableAppIdList().get(i);
			if (isAppAvailable(appId)) {
				final IApplication application = mAppInstanceMap.get(appId);
				if (application instanceof IApplicationSetting) {
					IApplicationSetting appSetting = (IApplicationSetting) application;
					if (application.getAppId().equals(ApplicationID.APP_ID_SETTINGS)) { // System Setting is processed in the special way
						listManager.addSysSettingsInfoList(appSetting.getSettingsList());
					} else { // other application settings
						listManager.addAppSettingsInfoList(appSetting.getSettingsList());
					}
				}
			}
		}

		// Append the application settings to the system settings list
		SettingsListManager.getInstance().getSysSettingsInfoList().addAll(SettingsListManager.getInstance().getAppSettingsInfoList());
	}

	public boolean isAppPermitted(int appId) {
		// Id 0 is never permitted; any other id is permitted exactly when the instance map holds
		// it.
		return appId != 0 && mAppInstanceMap.get(appId)!= null;
	}

	private boolean isAppEnable(int appId) {
		for (int i = 0; i < mAvailableAppIdList.size(); i++) {
			// Boxes the int so equals compares values; comparing the boxed list entries with ==
			// could miss equal ids.
			if (Integer.valueOf(appId).equals(mAvailableAppIdList.get(i))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Enable standard applications.
	 */
	private void enableStandardApps() {
		Logger.get().d(LOG_TAG, "enableStandardApps()");
		// The list is cleared first, so rerunning onCreate leaves only the standard set enabled.
		if ( mAvailableAppIdList.size() > 0 ) {
			//clear the list first
			mAvailableAppIdList.clear();
		}
		
		// Enable order here is the order in which onSetupStandardApplications sets these modules
		// up; an id without an instance is logged as not permitted and skipped.
		enableApp(ApplicationID.APP_ID_LOGIN);
		enableApp(ApplicationID.APP_ID_SETTINGS);
		enableApp(ApplicationID.APP_ID_HELP);
		enableApp(ApplicationID.APP_ID_DASHBOARD);
		enableApp(ApplicationID.APP_ID_OTA);
		enableApp(ApplicationID.APP_ID_API);
		enableApp(ApplicationID.APP_ID_VEHICLE);
	}

	private void restartNetDispatchThreadWorker() {
		try {
			// Stopping first removes the listener, so a restart never leaves the same listener
			// registered twice.
			stopNetDispatchThreadWorker();

			NetDispatchThread netDispatchThread = NetDispatchThread.getInstance();
			netDispatchThread.addUnresponsiveThreadDetectedListener(this.mUnresponsiveNetThreadDetectedListener);
			netDispatchThread.start();
			// The connectivity monitor starts after the dispatcher and is stopped before it in
			// stopNetDispatchThreadWorker.
			NetworkConnectivityMonitor.getInstance().start();
		} catch (Exception ex) {
			// Failures are logged and not rethrown, so a failed restart leaves this thread in
			// whatever state the exception left it.
			Logger.get().e(LOG_TAG, "restartNetDispatchThreadWorker(): Exception", ex);
		}
	}

	private void stopNetDispatchThreadWorker() {
		try {
			NetworkConnectivityMonitor.getInstance().stop();

			NetDispatchThread netDispatchThread = NetDispatchThread.getInstance();
			netDispatchThread.removeUnresponsiveThreadDetectedListener(this.mUnresponsiveNetThreadDetectedListener);
			netDispatchThread.stop();
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "stopNetDispatchThreadWorker(): Exception", ex);
		}
	}

	private void restartObcCommunicationDispatchThreadWorker() {
		try {
			stopObcCommunicationDispatchThreadWorker(); // in case previously started

			ObcCommunicationDispatchThread obcCommunicationDispatchThread = ObcCommunicationDispatchThread.getInstance();
			obcCommunicationDispatchThread.addUnresponsiveThreadDetectedListener(this.mUnresponsiveObcCommunicationDispatchThreadDetectedListener);
			obcCommunicationDispatchThread.start();
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "restartObcCommunicationDispatchThreadWorker(): Exception", ex);
		}
	}

	private void stopObcCommunicationDispatchThreadWorker() {
		try {
			// Unlike the other stop methods, this one checks isRunning and leaves the thread and
			// its listener alone when it is not running.
			if (ObcCommunicationDispatchThread.isRunning()) {
				ObcCommunicationDispatchThread obcCommunicationDispatchThread = ObcCommunicationDispatchThread.getInstance();
				obcCommunicationDispatchThread.removeUnresponsiveThreadDetectedListener(this.mUnresponsiveObcCommunicationDispatchThreadDetectedListener);
				obcCommunicationDispatchThread.stop();
			}
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "stopObcCommunicationDispatchThreadWorker(): Exception", ex);
		}
	}

	private void restartLoggedOutRelayThread() {
		LinkedObc linkedObc = VehicleApplication.getLinkedObc();

		// With no linked OBC, or a black-box device, the relay is neither stopped nor started, so
		// a running relay keeps running.
		if (linkedObc.hasLinkedObc() && !linkedObc.isBlackBoxDevice()) {
			try {
				stopLoggedOutRelayThread(); // in case previously started

				LoggedOutRelayThread loggedOutRelayThread = LoggedOutRelayThread.getInstance();
				loggedOutRelayThread.addUnresponsiveThreadDetectedListener(this.mUnresponsiveLoggedOutRelayThreadDetectedListener);
				loggedOutRelayThread.start();
			} catch (Exception ex) {
				Logger.get().e(LOG_TAG, "restartLoggedOutRelayThread(): Exception", ex);
			}
		}
	}

	private void stopLoggedOutRelayThread() {
		try {
			LoggedOutRelayThread loggedOutRelayThread = LoggedOutRelayThread.getInstance();
			loggedOutRelayThread.removeUnresponsiveThreadDetectedListener(this.mUnresponsiveLoggedOutRelayThreadDetectedListener);
			loggedOutRelayThread.stop();
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "stopLoggedOutRelayThread(): Exception", ex);
		}
	}

	public void restartDiagnosticMalfunctionMonitorThread() {
		try {
			// Stop then start, so repeated calls keep exactly one listener registration.
			stopDiagnosticMalfunctionMonitorThread(); // in case previously started

			DiagnosticMalfunctionMonitorThread dmMonitorThread = DiagnosticMalfunctionMonitorThread.getInstance();
			dmMonitorThread.addUnresponsiveThreadDetectedListener(this.mUnresponsiveDmMonitorThreadDetectedListener);
			dmMonitorThread.start();
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "restartDiagnosticMalfunctionMonitorThread(): Exception", ex);
		}
	}

	public void stopDiagnosticMalfunctionMonitorThread() {
		try {
			DiagnosticMalfunctionMonitorThread dmMonitorThread = DiagnosticMalfunctionMonitorThread.getInstance();
			dmMonitorThread.removeUnresponsiveThreadDetectedListener(this.mUnresponsiveDmMonitorThreadDetectedListener);
			dmMonitorThread.stop();
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "stopDiagnosticMalfunctionMonitorThread(): Exception", ex);
		}
	}

	public void restartVideoTransferThread() {
		try {
			// The transfer thread is stopped unconditionally in onDestroy's exit branch but is
			// started only through this public method.
			stopVideoTransferThread(); // in case previously started

			VideoTransferThread videoTransferThread = VideoTransferThread.getInstance();
			videoTransferThread.addUnresponsiveThreadDetectedListener(this.mUnresponsiveVideoTransferThreadDetectedListener);
			Logger.get().d(LOG_TAG, "restartVideoTransferThread(): starting the video transfer thread");
			videoTransferThread.start();
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "restartVideoTransferThread(): Exception", ex);
		}
	}
	
	private void stopVideoTransferThread() {
		try {
			VideoTransferThread videoTransferThread = VideoTransferThread.getInstance();
			videoTransferThread.removeUnresponsiveThreadDetectedListener(this.mUnresponsiveVideoTransferThreadDetectedListener);
			Logger.get().d(LOG_TAG, "stopVideoTransferThread(): calling stop()");
			videoTransferThread.stop();
			Logger.get().d(LOG_TAG, "stopVideoTransferThread(): after stop()");
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "stopVideoTransferThread(): Exception", ex);
		}
	}

	public void restartVideoHeartbeatThread() {
		try {
			// Also called by this thread's own watchdog listener; stopping first removes and
			// re-adds that same listener.
			stopVideoHeartbeatThread(); // in case previously started

			VideoHeartbeatThread videoHeartbeatThread = VideoHeartbeatThread.getInstance();
			videoHeartbeatThread.addUnresponsiveThreadDetectedListener(this.mUnresponsiveVideoHeartbeatThreadDetectedListener);
			Logger.get().d(LOG_TAG, "restartVideoHeartbeatThread(): Starting the video heartbeat thread");
			videoHeartbeatThread.start();
			Logger.get().d(LOG_TAG, "restartVideoHeartbeatThread(): Started video heartbeat thread");
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "restartVideoHeartbeatThread(): Exception", ex);
		}
	}

	public void stopVideoHeartbeatThread() {
		try {
			VideoHeartbeatThread videoHeartbeatThread = VideoHeartbeatThread.getInstance();
			videoHeartbeatThread.removeUnresponsiveThreadDetectedListener(this.mUnresponsiveVideoHeartbeatThreadDetectedListener);
			Logger.get().d(LOG_TAG, "stopVideoHeartbeatThread(): Stopping video heartbeat thread");
			videoHeartbeatThread.stop();
			Logger.get().d(LOG_TAG, "stopVideoHeartbeatThread(): Stopped video heartbeat thread");
		} catch (Exception ex) {
			Logger.get().e(LOG_TAG, "stopVideoHeartbeatThread(): Exception", ex);
		}
	}

	/**
	 * Set up the Video Application and start its process service
	 */
	public void setUpVideoApplication()
	{
		// Setup runs before the process service starts, so the service sees a set-up module.
		VideoApplication videoApplication =  VideoApplication.getInstance();
		videoApplication.onSetup();
		videoApplication.startProcessService();
	}

	public void exitApplication() {
		exitApplication(false);
	}

	public void exitApplication(final boolean restartApplication) {
		// Shuts down in a fixed order: wait screen, full destroy with always true, terminate, task
		// queue, record store, views, pub/sub and logger; then, after WAIT_FOR_PROCESS_KILL_IN_MS
		// on the main handler, an optional restart alarm and the process kill.
		final AppViewHandler appViewHandler = AppViewHandler.getInstance();

		// Show the wait screen while shutting down
		appViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>() {

			@Override
			public void execute(IBaseContract.View view) {
				// A fresh UUID is passed with the wait screen on each call.
				view.showWaitScreen(mApplicationContext.getString(R.string.wait_message), UUID.randomUUID());
			}
		});

		// always true forces the standard modules and the service to be destroyed even while
		// logged in.
		onDestroy(true);
		// Clears the instance map and enabled list, so later availability checks in this process
		// all fail.
		onTerminate();
		
		PeriodicTaskManager.getInstance().clearTaskQueue();

		RecStoreUtils.getInstance(mApplicationContext).close();

		appViewHandler.finishAllViews();

		// The pub/sub instance is resolved before being destroyed, so the container must still
		// hold the binding at this point.
		mContainer.resolve(IPubSub.class).destroy();

		// Stop the logger
		Logger.get().stop();

		// Delayed so the work posted above can run before the process dies.
		mContainer.resolve(MainHandler.class).postDelayed(new Runnable() {

			@Override
			public void run() {
				// If the application is going to restart, schedule its launch through the AlarmManager
				if (restartApplication) {
					// The package's own launch intent, wrapped with request code 0;
					// FLAG_CANCEL_CURRENT replaces any matching pending intent, and FLAG_IMMUTABLE
					// stops the receiver from altering it. The alarm fires RESTART_APP_DELAY
					// milliseconds later in wall-clock RTC time, which does not wake a sleeping
					// device.
					PackageManager pm = mApplicationContext.getPackageManager();
					Intent intent = pm.getLaunchIntentForPackage(mApplicationContext.getPackageName());
					PendingIntent pendingIntent = PendingIntent.getActivity(
							mApplicationContext,
							0,
							intent,
							PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
					// Schedule the delay with the AlarmManager
					((AlarmManager)mApplicationContext.getSystemService(Context.ALARM_SERVICE)).set(
							AlarmManager.RTC, System.currentTimeMillis() + RESTART_APP_DELAY, pendingIntent);
				}
				// Kills this process; the alarm is held by the system, so a scheduled restart
				// still fires after the process is gone.
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}, WAIT_FOR_PROCESS_KILL_IN_MS);

		// Runs right after the delayed kill is posted, not after it runs.
		AppViewHandler.getInstance().bringApplicationToFront();
	}

	/**
	 * Builds a diagnostic string of the callers that led to an OBC disconnect. The first three
	 * frames are skipped and up to six caller frames are listed.
	 *
	 * @return Structured string for production log correlation and diagnostics.
	 */
	private static String buildDisconnectCallerChain(StackTraceElement[] stackTrace) {
		// Reads indices 3 up to but not including min(length, 9), giving at most six frames.
		// Example: a 12-frame trace yields frames 3 to 8, a 5-frame trace only frames 3 and 4, and
		// a trace of three or fewer yields an empty string. Each frame is written as
		// SimpleClass#method:line and frames are joined with " ← ".
		StringBuilder chain = new StringBuilder();
		int limit = Math.min(stackTrace.length, 9);
		for (int i = 3; i < limit; i++) {
			if (chain.length() > 0) {
				chain.append(" ← ");
			}
			String className = stackTrace[i].getClassName();
			// lastIndexOf returns -1 for a name without a dot, so adding 1 keeps the whole name;
			// nested class names keep their "$" part.
			String simpleName = className.substring(className.lastIndexOf('.') + 1);
			chain.append(simpleName).append('#').append(stackTrace[i].getMethodName())
					.append(':').append(stackTrace[i].getLineNumber());
		}
		return chain.toString();
	}

}
