package com.pelrarel.ignition.application.vehicle;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.ObcConfigurationChangeRequested;
import com.dorderix.busevents.contract.application.UnsupportedObcVersionDetected;
import com.dorderix.busevents.contract.application.VehicleAssociationChanged;
import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.busevents.contract.obc.ConnectionAttemptReceived;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.common.contract.diagnosticmalfunction.ISystemDiagnosticMalfunctionState;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IVehicleAssociationDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.pridatra.contract.PridatraConfiguration;
import com.dorderix.pridatra.contract.PridatraParameters;
import com.dorderix.pridatra.contract.IPridatra;
import com.dorderix.finitestatemachine.contract.State;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.contract.entry.AvlsObcEntry;
import com.dorderix.obc.contract.entry.HosEldObcEntry;
import com.dorderix.obc.contract.entry.InfoObcEntry;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.ConnectStats;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.PermissionUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.contract.func.IFunction0;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.dorderix.utility.thread.MainHandler;
import com.dorderix.xrsvehicledatareporting.contract.IPerformanceMonitoring;
import com.dorderix.xrsvehicledatareporting.contract.IVehicleDataReporting;
import com.dorderix.xrsvehicledatareporting.contract.VehicleDataReportingParameters;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.vehicle.discovery.DiscoveredVehicleValidator;
import com.pelrarel.ignition.application.vehicle.discovery.IDiscoveredVehicle;
import com.pelrarel.ignition.application.vehicle.view.ScanVehicleActivity;
import com.pelrarel.ignition.application.vehicle.view.VehicleActivity;
import com.pelrarel.ignition.application.vehicle.worker.UpdateObcConfigWorker;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.gps.MobileGPSHandler;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.inspect.TrailerType;
import com.pelrarel.ignition.common.inspect.VehicleType;
import com.pelrarel.ignition.common.inspect.parser.TransportationCategoryType;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.ipcevent.SwitchVehicleEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleAssociationEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.PridatraModule;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.common.module.VehicleDataReportingModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.lib.bluetooth.BTDiscovery;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.service.thread.DiagnosticMalfunctionMonitorThread;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.worker.DiscoverTruckWorker;
import com.pelrarel.xrsmainlibs.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;

public class VehicleApplication extends BaseApplication implements IMobileAPICommand, IBusEventHandler, IVehicleStateMachineCallbacks, MobileGPSRequestManager.GpsLocationReceiveListener {

	private static final String LOG_TAG = "VehicleApplication";

	public static final int OPTION_ITEM_CONNECT_LINKED_VEHICLE = 1;
	public static final int OPTION_ITEM_CONNECT_NEW_VEHICLE = 2;
	public static final int OPTION_ITEM_DISCONNECT_VEHICLE = 3;
	public static final int OPTION_ITEM_CONNECT_LINKED_AMGC = 4;

	/** truck discovery attempts */
	private static final int MAX_DISCOVERY_ATTEMPTS = 3;

	/** Number of attempts to obtain the OBC lock. */
	private static final int MAX_OBC_LOCK_ATTEMPTS = 3;

	/** Minimum number of values in the location speed list to compare */
	private static final int MIN_SIZE_STORED_LOCATION_SPEEDS = 4;

	private static final String RECORD_STORE_VEHICLE_TYPES    = "VehicleTypes";
	private static final String RECORD_STORE_TRAILER_TYPES    = "TrailerTypes";
	private static final String RECORD_STORE_DRIVER_ASSOCIATION = "FirstDriverAssociation";

	public static final String XRS_RELAY_RNA = "Relay";
	public static final String XRS_NEW_RELAY_RNA_SERIAL_NUMBER_PREFIX = "40";

	public static final long EVENT_BEFORE_ASSOCIATION_GRACE_MS = 60_000L;

	static final long PRE_ASSOCIATION_DISASSOCIATE_DELAY_MS = 2000L;
	static final long PRIDATRA_RESUME_RETRY_DELAY_MS = 2000L;
	static final int PRIDATRA_RESUME_RETRY_MAX_ATTEMPTS = 3;

	/** The DVIR Keep Same Vehicle String Preference unique for current user */
	private static final String SFN_DVIR_KEEPSAMEVEHICLE = "DVIRKeepSameVehicle_";

	private static final long UNSTAMPED_EPOCH = 0L;

	private static final Random random = new Random();

	private final Config mConfig;
	private final Context mApplicationContext;
	private final IPortableIoC mContainer;
	private final IDriverLogManager mDriverLogManager;
	private final IDriverLogUtils mDriverLogUtils;
	private final IPubSub mPubSub;
	private final IObcManager mObcManager;

	private final SettingModule mSettingModule;
	private final PridatraModule mPridatraModule;

	private final Handler mMainThreadHandler;

	private final MobileGPSHandler mMobileGPSHandler;

	private RecStoreUtils mRecStoreUtils;

	/**
	 * Wait VehicleActivity for the completion of a vehicle API command.
	 */
	private final Object mApiVehicleActivitySyncObject = new Object();

	/**
	 * Association epoch. Incremented on each successful driver association and on each
	 * disassociation; {@link #claimAssociationTeardown(long)} compares against it.
	 */
	private final AtomicLong mAssociationEpoch = new AtomicLong();

	private static final Object mDiscoverySyncObject = new Object();
	private static DiscoverTruckWorker mDiscoverTruckWorker;

	/*** Discover truck command line arguments */
	private int mMaxWaitTime;
	private int mRetries;

	private boolean mWasWiFiSuggestionsWarningShown;

	/** Whether to show the OBC information detail. */
	private boolean mShowObcInformationDetail;

	private TrailerType mDefaultTrailerType;
	private VehicleType mDefaultVehicleType;

	private Map<String, TrailerType> mTrailerTypesMap;
	private Map<String, VehicleType> mVehicleTypesMap;

	/** the OBC connection */
	private static LinkedObc mLinkedObc;

	private static final Object mVehicleStateMachineSyncObject = new Object();
	private static VehicleStateMachine mVehicleStateMachine;

	/** functions for vehicle Bluetooth connection */
	private VehicleConnection mVehicleConnection;

	/**
	 * RxBus event reference for subscription to avl data received events.
	 */
	private IEvent<AvlDataReceived> mAvlDataReceived;

	/**
	 * RxBus event reference for subscription to OBC configuration change request events.
	 */
	private IEvent<ObcConfigurationChangeRequested> mRelayConfigurationChangeRequestedEvent;

	/** RxBus event reference for subscription to connection attempt received events. */
	private IEvent<ConnectionAttemptReceived> mConnectionAttemptReceived;

	/*** last received mobile gps information for motion view ***/
	private boolean mIsMobileInMotion;
	private DTDateTime mLastMobileGpsReceivedTimestamp = null;
	/*** Contains at most the last 4 received location speeds */
	private final List<Float> mLocationSpeedList;

	//events for vehicle API command
	private boolean mApiVehicleActivityCompleted;

	private final AtomicReference<DriverAssociationHandshake> mDriverAssociationHandshake = new AtomicReference<>();
	private final ThreadLocal<Boolean> mPostSyncAssociation = new ThreadLocal<>();
	/** Number of post-sync associations in flight; the reconciliation defers while it is non-zero. */
	private final AtomicInteger mPostSyncAssociationInFlight = new AtomicInteger(0);
	/** Guard making the reconciliation single-flight. */
	private final AtomicBoolean mReconciliationInFlight = new AtomicBoolean(false);

	/**
	 * Broadcast receiver for receiving the VehicleActivity command completed notifications
	 */
	private final BroadcastReceiver mApiVehicleActivityReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			if ("IVehicleContract.VEHICLE_API_COMPLETED_ACTION".equals(intent.getAction())
					&& intent.getStringExtra("IVehicleContract.KEY_VEHICLE_API_COMMAND") != null) {

				synchronized (mApiVehicleActivitySyncObject) {
					Logger.get().d(LOG_TAG, "VehicleActivity Receiver - received VehicleActivity.VEHICLE_API_COMPLETED_ACTION");
					mApiVehicleActivityCompleted = true;
					mApiVehicleActivitySyncObject.notifyAll();
				}
			}
		}
	};

	/**
	 * Constructor.
	 */
	public VehicleApplication() {
		super();
		Logger.get().d(LOG_TAG, String.format(Locale.US, "%1$s : constructor", this));
		mContainer = Container.getInstance();
		mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
		mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
		mPubSub = mContainer.resolve(IPubSub.class);
		mObcManager = mContainer.resolve(IObcManager.class);
		mMainThreadHandler = mContainer.resolve(MainHandler.class);
		mApplicationContext = mContainer.resolve(Context.class);
		mConfig = Config.getInstance();
		mSettingModule = mConfig.getSettingModule();
		mPridatraModule = mConfig.getPridatraModule();
		mMobileGPSHandler = new MobileGPSHandler();
		mMobileGPSHandler.onStart();
		mLocationSpeedList = new ArrayList<>();
		mRecStoreUtils = RecStoreUtils.getInstance(mApplicationContext);
	}

	/**
	 * Get the linked OBC. Create one if not exist.
	 *
	 * @return the linked OBC
	 */
	public synchronized static LinkedObc getLinkedObc() {
		if (mLinkedObc == null) {
			mLinkedObc = new LinkedObc();
		}
		return mLinkedObc;
	}

	/**
	 * Set the linked OBC.
	 *
	 * @param linkedObc     the linked OBC
	 */
	public synchronized static void setLinkedObc(LinkedObc linkedObc) {
		StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
		// Frame 3 is the caller of setLinkedObc in the usual stack layout (getStackTrace, this
		// method, and so on), logged to trace who switched the OBC.
		String stackElement = stackTrace[3].getClassName() + "#" + stackTrace[3].getMethodName();
		Logger.get().v(LOG_TAG, String.format(Locale.US, "setLinkedObc(): linkedObc = %1$s, by %2$s",
				linkedObc != null ? linkedObc.toInitString() : "null", stackElement));

		String oldTgt = mLinkedObc == null ? "" : mLinkedObc.getObcDeviceId();
		String newTgt = linkedObc == null ? "" : linkedObc.getObcDeviceId();
		// A switch event is published only when the device id changes, ignoring case; null on
		// either side counts as an empty id.
		if (!oldTgt.equalsIgnoreCase(newTgt)) {
			EventBus.publishSync(BusEvent.SwitchVehicle, new SwitchVehicleEventData(oldTgt, newTgt));
		}

		Logger.get().d(LOG_TAG, String.format(Locale.US, "setLinkedObc(): (Previous) mLinkedObc = %1$s, (Current) linkedObc = %2$s",
				mLinkedObc != null ? mLinkedObc.toInitString() : "NULL",
				linkedObc != null ? linkedObc.toInitString() : "NULL"));

		mLinkedObc = linkedObc;

		// update the mobile to obc association
		IgnitionGlobals.save();
	}

	/**
	 * Returns the serial number of the linked OBC only if it is associated to the driver. Returns 0 if the vehicle is not associated.
	 *
	 * @return the serial number of the linked OBC
	 */
	public static long getAssociatedSerialNumber() {
		LinkedObc obcData = getLinkedObc();
		// Returns 0 for an unassociated vehicle, so 0 must not be used as a real serial number.
		return obcData.isAssociatedToDriver() ? obcData.getSerialNoLong() : 0;
	}

	public static long getLinkedVehicleSid() {
		LinkedObc obcData = getLinkedObc();
		if (obcData.isAssociatedToDriver()) {
			Tractor tractor = Fleet.getInstance().getTractorByAddress(getLinkedObc().getObcDeviceId());
			if (tractor != null) {
				return tractor.getVehicleSID();
			}
		}
		return 0;
	}

	/*
	 * Clear the linked OBC.
	 */
	public synchronized static void clearLinkedObc() {
		mLinkedObc = null;

		IgnitionGlobals.save();
	}

	/**
	 * Starts the {@link ScanVehicleActivity}.
	 *
	 * @param activity        activity
	 * @param requestCode     request code to receive results from scanning the truck
	 * @param pairingMode     mode to scan for (pairing or switching)
	 * @param lastBluetoothAddress most recently paired or switched to truck Bluetooth address
	 */
	public static void startVehicleScan(Activity activity, int requestCode, int pairingMode, String lastBluetoothAddress) {
		Intent intent = new Intent(activity, ScanVehicleActivity.class);
		if (StringUtils.hasContent(lastBluetoothAddress)) {
			intent.putExtra("IScanVehicleContract.KEY_LAST_BLUETOOTH_ADDRESS", lastBluetoothAddress);
			intent.putExtra("IScanVehicleContract.KEY_MODE", pairingMode);
		}
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Starts the {@link ScanVehicleActivity}.
	 *
	 * @param activity
	 *            setting activity
	 * @param pairingMode
	 *            mode to scan for (pairing or switching)
	 */
	public static void startVehicleScan(Activity activity, int requestCode, int pairingMode) {
		Intent intent = new Intent(activity, ScanVehicleActivity.class);
		intent.putExtra("IScanVehicleContract.KEY_MODE", pairingMode);
		String callingPackageName = activity.getCallingPackage();
		if (activity instanceof BaseActivity) {
			callingPackageName = ((BaseActivity) activity).getCallingPackageName();
		}
		intent.putExtra("CALLING_PACKAGE_NAME", callingPackageName);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Starts the {@link ScanVehicleActivity} as part of mobile API login.
	 *
	 * @param activity        activity
	 * @param requestCode     request code to receive results from scanning the truck
	 * @param pairingMode     mode to scan for (pairing or switching)
	 * @param vehicleName     vehicle name given as part of mobile API login
	 */
	public static void startVehicleScanForMobileApiLogin(Activity activity, int requestCode, int pairingMode, String vehicleName) {

		Intent intent = new Intent(activity, ScanVehicleActivity.class);
		intent.putExtra("IScanVehicleContract.KEY_MODE", pairingMode);
		intent.putExtra("ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN", true);
		intent.putExtra("IVehicleContract.VEHICLE_NAME_API_COMMAND", vehicleName);

		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Gets the instance of this application.
	 *
	 * @return the instance of this application
	 */
	public static VehicleApplication getInstance() {

		return (VehicleApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE);
	}

	public static String generateUuid() {

		String currentVehicleSerial = getLinkedObc().getSerialNumber();
		final String yyyy_mm_dd_hmss_SSS_Format = "-yyyy-MM-dd-HH-mm-ss-SSS-";
		final int range = 1000000;

		if (StringUtils.isEmpty(currentVehicleSerial)) {
			// Without a serial number a random value in 0 to 999,999 takes its place. Example id:
			// 12345-2024-01-02-03-04-05-678-42.
			currentVehicleSerial = Integer.toString(random.nextInt(range));
		}

		String timeStamp = new SimpleDateFormat(yyyy_mm_dd_hmss_SSS_Format, Locale.US).format(new Date());
		String idPartThree = Integer.toString(random.nextInt(1000));

		String uuid = currentVehicleSerial + timeStamp + idPartThree;

		return uuid;
	}

	/**
	 * Does things that need to be done in the constructor, but must be done after construction is complete.
	 */
	@Override
	public void onSetup() {

		// verify setup is needed
		if (isSetUp()) {

			Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
			return;
		}

		Logger.get().d(LOG_TAG, String.format(Locale.US, "%1$s.onSetup()", this));

		// register api commands
		registerApiCommand();

		// create the vehicle connection interface redirection
		mVehicleConnection = new VehicleConnection();

		// create the avl data received handler
		mAvlDataReceived = new IEvent<AvlDataReceived>() {

			@Override
			public void onEvent(AvlDataReceived event) {

				if (event != null) {

					AvlData avData = event.getAvlData();
					if (avData != null) {

						String serialNo = avData.getSerialNo();
						// A serial of "0" from the AVL data is replaced by the fleet's serial for
						// the device address.
						if ("0".equals(serialNo)) {
							serialNo = String.valueOf(Fleet.getInstance().getSerialNumber(avData.getObcDeviceId()));
						}
						VehicleApplication.getLinkedObc().setSerialNumber(serialNo);

						// detect the mobile motion view
						detectMotionView(avData);
					}
				}
			}
		};

		// setup the OBC configuration change request event
		mRelayConfigurationChangeRequestedEvent = new IEvent<ObcConfigurationChangeRequested>() {
			@Override
			public void onEvent(ObcConfigurationChangeRequested event) {
				LinkedObc obc = VehicleApplication.getLinkedObc();

				// Ensure the device ID is set
				if (TextUtils.isEmpty(event.getVehicleId())) {
					Logger.get().w(LOG_TAG, "onEvent() : Received OBC configuration request event for null vehicle.");
				} else if (TextUtils.isEmpty(obc.getVehicleName())) {
					Logger.get().w(LOG_TAG, "onEvent() : Received OBC configuration request event while connected to null vehicle.");
				} else if (event.getVehicleId().equalsIgnoreCase(obc.getVehicleName())) {
					Logger.get().d(LOG_TAG, "onEvent() : Received OBC configuration change request for " + obc.getVehicleName());
					obc.updateObcConfig(event.getConfigurationEntries());
				}
			}
		};

		mConnectionAttemptReceived = new IEvent<ConnectionAttemptReceived>() {
			@Override
			public void onEvent(ConnectionAttemptReceived event) {
				showAllowWiFiSuggestedNetworksWarning();
			}
		};

		EventBus.handleBusEventSubscribe(true, BusEvent.VehicleConnected, this);

		// setup the vehicle state machine
		setupVehicleStateMachine();

		// Subscriptions are made on the main thread; onDestroy() unsubscribes there too, so both
		// are ordered on the same queue.
		mMainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// subscribe for avl data received events in background mode
				mPubSub.subscribe(mAvlDataReceived, Mode.Background);

				// subscribe for OBC configuration change request events.
				Logger.get().d(LOG_TAG, "onSetup(): Subscribe to OBC configuration change requests.");
				mPubSub.subscribe(mRelayConfigurationChangeRequestedEvent, Mode.Background);

				// subscribe for connection attempt received events
				mPubSub.subscribe(mConnectionAttemptReceived, Mode.Background);
			}
		});

		MobileGPSRequestManager.getInstance().registerReceiver(3, this);

		// register vehicle data reporting for performance monitoring
		startVehicleDataReporting(getLinkedObc().getVehicleName(), "");

		// we're set up
		setIsSetUp(true);
	}

	/**
	 * Does things that need to be done when this application is destroyed,
	 * but must be done after destruction is nearly complete.
	 */
	@Override
	public void onDestroy() {

		// verify set up was completed
		if (!isSetUp()) {

			Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
			return;
		}

		// un-register for gps requests
		MobileGPSRequestManager.getInstance().unRegisterReceiver(3);

		stopPridatra();
		stopVehicleDataReporting();

		mMainThreadHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (mAvlDataReceived != null)
				{
					mPubSub.unsubscribe(mAvlDataReceived);
					mAvlDataReceived = null;
				}

				if (mRelayConfigurationChangeRequestedEvent != null)
				{
					Logger.get().d(LOG_TAG, "onDestroy(): Unsubscribe from OBC configuration change requests.");
					mPubSub.unsubscribe(mRelayConfigurationChangeRequestedEvent);
					mRelayConfigurationChangeRequestedEvent = null;
				}

				if (mConnectionAttemptReceived != null)
				{
					mPubSub.unsubscribe(mConnectionAttemptReceived);
					mConnectionAttemptReceived = null;
				}
			}
		});

		// destroy the vehicle state machine
		cleanupVehicleStateMachine();

		EventBus.handleBusEventSubscribe(false, BusEvent.VehicleConnected, this);

		mVehicleConnection = null;

		unregisterApiCommand();

		mMobileGPSHandler.onCleared();

		super.onDestroy();

		// remember we're destroyed
		setIsSetUp(false);

		Logger.get().d(LOG_TAG, String.format(Locale.US, "%1$s.onDestroy()", this));
	}

	@Override
	public void startOptionListActivity(Context context) {
		showVehicleAssociation(context);
	}

	@Override
	protected void startScreen(Context context) {
		showVehicleAssociation(context);
	}

	private void showVehicleAssociation(Context context) {
		Intent intent = new Intent(context, VehicleActivity.class);
		context.startActivity(intent);
	}

	public boolean isShowObcInformationDetail() {

		return mShowObcInformationDetail;
	}

	public void setShowObcInformationDetail(boolean value) {

		mShowObcInformationDetail = value;
	}

	@Override
	public void registerApiCommand() {

		MobileAPIApplication mobileAPIApplication = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);

		if (mobileAPIApplication == null) {
			return;
		}

		mobileAPIApplication.registerCommand("discovertrucks", "1.0", this);
		mobileAPIApplication.registerCommand("truck", "1.0", this);
		mobileAPIApplication.registerCommand("gettruckname", "1.0", this);
		mobileAPIApplication.registerCommand("deselecttruck", "1.0", this);
		mobileAPIApplication.registerCommand("motionstate", "1.0", this);
		mobileAPIApplication.registerCommand("createcriticalevent", "1.0", this);
		mobileAPIApplication.registerCommand("geteldloggedinstate", "1.0", this);
		mobileAPIApplication.registerCommand("getecmconnectedstate", "1.0", this);
		mobileAPIApplication.registerPrivateCommand("getdiagnosticmalfunctionstate", "1.0", this);
	}

	@Override
	public void unregisterApiCommand() {

		MobileAPIApplication mobileAPIApplication = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_API);

		if (mobileAPIApplication == null) {
			return;
		}

		mobileAPIApplication.unregisterCommand("discovertrucks", "1.0");
		mobileAPIApplication.unregisterCommand("truck", "1.0");
		mobileAPIApplication.unregisterCommand("gettruckname", "1.0");
		mobileAPIApplication.unregisterCommand("deselecttruck", "1.0");
		mobileAPIApplication.unregisterCommand("motionstate", "1.0");
		mobileAPIApplication.unregisterCommand("geteldloggedinstate", "1.0");
		mobileAPIApplication.unregisterCommand("getecmconnectedstate", "1.0");
		mobileAPIApplication.unregisterCommand("createcriticalevent", "1.0");
		mobileAPIApplication.unregisterPrivateCommand("getdiagnosticmalfunctionstate", "1.0");
	}

	@Override
	public String execute(String request) {

		// verify the login
		LoginApplication loginApplication = LoginApplication.getInstance();
		if (loginApplication == null) {
			return MobileAPIApplication.buildResponse(1, String.format("%1$s%2$s", "text=", "Initialization error"));
		}

		// extract the requested command
		String commandName = StringUtils.getParseValue(request, "cmd", "").trim().toLowerCase();
		String requestVersion = StringUtils.getParseValue(request, "version", "1.0").trim().toLowerCase();

		// extract the login status
		boolean isLogin = loginApplication.isLogin();
		boolean isCellular = DeviceUtils.isDeviceCellularCapable();

		// without a driver login only truck discovery on a non-cellular device is allowed
		if (!isLogin && (isCellular || !commandName.equals("discovertrucks"))) {
			return MobileAPIApplication.buildResponse(3, String.format("%1$s%2$s", "text=", "No driver login"));
		}

		String responseString;
		if ("1.0".equals(requestVersion)) {

			switch (commandName) {
				case "discovertrucks":
					responseString = cmdDiscoverTrucks(request, isLogin, isCellular);
					break;
				case "motionstate":
					responseString = cmdGetMotionState();
					break;
				case "gettruckname":
					responseString = cmdGetTruckName(request);
					break;
				case "truck":
					responseString = cmdSelectTruck(request);
					break;
				case "getdiagnosticmalfunctionstate":
					responseString = cmdGetDiagnosticMalfunctionState();
					break;
				case "getecmconnectedstate":
					responseString = cmdGetEcmConnectedState();
					break;
				case "geteldloggedinstate":
					responseString = cmdGetEcmLoggedInState();
					break;
				case "deselecttruck":
					responseString = cmdDeselectTruck(request);
					break;
				case "createcriticalevent":
					responseString = cmdCreateCriticalEvent(request);
					break;
				default:
					responseString = MobileAPIApplication.buildResponse(11, String.format("%1$s%2$s", "text=", "Command not found."));
					break;
			}
		} else {
			responseString = MobileAPIApplication.buildResponse(11, String.format("%1$s%2$s", "text=", "Command not found."));
		}

		return responseString;
	}

	private String cmdDiscoverTrucks(String request, boolean isLogin, boolean isCellular) {

		int mode = StringUtils.getParseValue(request, "mode", 1);
		int maxWaitTime = StringUtils.getParseValue(request, "timeout", 120);

		String responseString = discoverTrucks(mode, maxWaitTime, isLogin, isCellular);

		return responseString;
	}

	/**
	 * Sets max wait time to the maximum wait time in seconds requested by the client or the default of 120 seconds if none specified.
	 *
	 * <p>
	 *     If a discovery worker is still running, the max wait time is updated and the call waits for it.
	 *     A finished worker is discarded and its results returned. After more than 3 attempts
	 *     the worker is cancelled and a new one is started.
	 * </p>
	 *
	 * @param mode determines the type of response
	 * @param maxWaitTime the max amount of time to wait in seconds
	 * @param isLogin true if the driver is logged in
	 * @param isCellular true if the device is cellular
	 *
	 * @return
	 *         A string representation of the requested String response.
	 */
	private String discoverTrucks(int mode, int maxWaitTime, boolean isLogin, boolean isCellular) {
		// Get the timeout parameter, default to 120 seconds
		mMaxWaitTime = maxWaitTime <= 0 ? 120 : maxWaitTime;

		mRetries++;

		// Reuse or create new worker thread.
		Logger.get().i(LOG_TAG, String.format(Locale.US, "discoverTrucks(): Called. mMaxTime: %1$d seconds. attempts: %2$d.", mMaxWaitTime, mRetries));
		mDiscoverTruckWorker = getDiscoverTruckWorker();

		// A worker that is still running is waited on with the updated timeout; a finished one
		// returns its results at once and resets the counters, unless the attempt count has passed
		// MAX_DISCOVERY_ATTEMPTS, in which case a new worker is started.
		if (mDiscoverTruckWorker.getStatus() != AsyncTask.Status.FINISHED) {
			Logger.get().i(LOG_TAG, String.format(Locale.US, "discoverTrucks(): Worker in progress. Timeout updated. Status: %1$s", mDiscoverTruckWorker.getStatus()));
		} else if (mRetries > MAX_DISCOVERY_ATTEMPTS) {
			Logger.get().e(LOG_TAG, String.format(Locale.US, "discoverTrucks(): Worker in progress but attempts exceeded. Status: %1$s. Restarting...", mDiscoverTruckWorker.getStatus()));
			mDiscoverTruckWorker.cancel(true);
			mRetries = 1;
			// Reuse or create new worker thread.
			mDiscoverTruckWorker = getDiscoverTruckWorker();
		} else {
			Logger.get().i(LOG_TAG, String.format(Locale.US, "discoverTrucks(): Worker is finished. Status: %1$s", mDiscoverTruckWorker.getStatus()));
			mDiscoverTruckWorker = null;
			mMaxWaitTime = 0;
			mRetries = 0;
			return getDiscoveredTrucksResponse(mode, isLogin, isCellular);
		}

		// Wait until the result returns or timeout.
		while (mDiscoverTruckWorker.getStatus() != AsyncTask.Status.FINISHED && mMaxWaitTime > 0) {
			GenUtils.pause(1000L);
			mMaxWaitTime--;
		}

		Logger.get().i(LOG_TAG, String.format(Locale.US, "discoverTrucks(): Status: %1$s, Remaining Time: %2$s. Returning discovered trucks.", mDiscoverTruckWorker.getStatus(), mMaxWaitTime));

		// After the last allowed attempt the worker is cancelled and the state reset, so the next
		// request starts a new discovery.
		if (mRetries >= MAX_DISCOVERY_ATTEMPTS) {
			mDiscoverTruckWorker.cancel(true);
			mDiscoverTruckWorker = null;
			mMaxWaitTime = 0;
			mRetries = 0;
		}
		// Return the discovered trucks.
		return getDiscoveredTrucksResponse(mode, isLogin, isCellular);
	}

	/**
	 * Returns the discovered trucks in a string format, built from the
	 * discovered devices in the BTDiscovery class.
	 *
	 * @param mode determines the type of response
	 * @param isLogin true if the driver is logged in
	 * @param isCellular true if the device is cellular
	 *
	 * @return
	 *         A string representation of the discovered vehicles per mode and their total count.
	 */
	private String getDiscoveredTrucksResponse(int mode, boolean isLogin, boolean isCellular) {
		StringBuilder responseData = new StringBuilder();
		StringBuilder knownData = new StringBuilder();
		StringBuilder unknownData = new StringBuilder();

		int knownCount = 0;
		int unknownCount = 0;

		List<String> discoveredAddresses = new ArrayList<>(BTDiscovery.DiscoveredDevices.keySet());

		// verify a truck is discovered
		if (discoveredAddresses.isEmpty()) {
			// With no trucks, a timeout of zero gives code 24 and any remaining wait gives code
			// 10.
			return ((mMaxWaitTime <= 0) ? MobileAPIApplication.buildResponse(24, String.format("%1$s%2$s", "text=", "Discovery timeout")) :
				MobileAPIApplication.buildResponse(10, String.format("%1$s%2$s", "text=", "Cannot fulfill the request a.t.m.")));
		}

		knownData.append("fleet=");
		unknownData.append("unk=");

		//Cellular Login case
		if (isCellular) {
			for (String address : discoveredAddresses) {
				Tractor tractor = Fleet.getInstance().getTractorByAddress(address);

				if (tractor != null && tractor.isAvailableToDriver()) {

					addKnownTruck(mode, address, tractor.getName(), tractor.getOrganizationName(), tractor.getPlate(), knownCount++, knownData);
				} else {

					// The unknown list is filled only in the cellular case; the non-cellular paths
					// report known trucks only.
					unknownData.append(unknownCount > 0 ? "," : "").append(address);
					unknownCount++;
				}
			}
		//Non-cellular Login case
		} else {

			//No login Scenario
			if (!isLogin) {
				List<BluetoothDevice> devices = new ArrayList<>(BTDiscovery.DiscoveredDevices.values());
				// Without a login, trucks are validated from the Bluetooth device name instead of
				// the fleet.
				DiscoveredVehicleValidator validator = new DiscoveredVehicleValidator(7,
					DeviceSession.getInstance().getSecondaryCompanyId(), false, false);

				for (BluetoothDevice device : devices) {
					String address = device.getAddress();
					IDiscoveredVehicle discoveredTruck = validator.getVehicleForDiscoveredDevice(device.getName(), address);

					if (discoveredTruck != null) {
						addKnownTruck(mode, address, discoveredTruck.getName(), "", "", knownCount++, knownData);
					}
				}

			//Login scenario
			} else {
				for (String address : discoveredAddresses) {
					Tractor truck = Fleet.getInstance().getTractorByAddress(address);

					if (truck != null && truck.isAvailableToDriver()) {
						String truckName = truck.getName();

						// With a login on a non-cellular device, only black-box trucks with a name
						// are listed.
						if (StringUtils.hasContent(truckName) && IObc.TelematicsDeviceType.isBlackBox(truck.getTelematicsDeviceType())) {
							addKnownTruck(mode, address, truckName, truck.getOrganizationName(), truck.getPlate(), knownCount++, knownData);
						}
					}
				}
			}
		}

		// append the counts
		responseData.append(String.format(Locale.US, "n=%1$d", knownCount + unknownCount));

		// append the known trucks
		if (knownCount > 0) {
			responseData.append(String.format(";%s", knownData));
		}

		// append the unknown trucks
		if (unknownCount > 0) {
			responseData.append(String.format(";%s", unknownData));
		}

		return MobileAPIApplication.buildResponse(0, responseData.toString());
	}

	private void addKnownTruck(int mode, String address, String tractorName, String organizationName, String tractorPlate, int count, StringBuilder knownData) {

		// The separator depends on the running count passed in, so the first truck has no leading
		// comma. Example in mode 3: "fleet=AA!T1!P1,BB!T2!P2".
		String separator = count > 0 ? "," : "";

		switch (mode) {

			// addresses only
			case 1:

				knownData.append(separator).append(address);

				break;

			// names only
			case 2:

				knownData.append(separator).append(address).append("!").append(tractorName);

				break;

			// names and plates
			case 3:

				knownData.append(separator).append(address).append("!").append(tractorName).append("!").append(tractorPlate);

				break;

			// fleet
			case 4:

				knownData.append(separator).append(address).append("!").append(tractorName).append("!")
						.append(tractorPlate).append("!").append(organizationName);

				break;
			default:
				break;
		}
	}

	private String cmdGetTruckName(String request) {
		String results = String.format("%1$s%2$s", "text=", "No linked vehicle");
		int returnCode;
		String btAddress = StringUtils.getParseValue(request, "addr", "");

		if (StringUtils.isEmpty(btAddress)) {

			LinkedObc obcData = getLinkedObc();
			if (obcData.isAssociatedToDriver()) {

				btAddress = obcData.getObcDeviceId();
			}
		}

		if (StringUtils.hasContent(btAddress)) {
			// get the fleet name
			String name = Fleet.getInstance().getTractorFullName(btAddress);
			// get the display name
			String disp = Fleet.getInstance().getTractorName(btAddress);
			// determine if found
			if (StringUtils.hasContent(name)) {
				// add the success info
				returnCode = 0;
				// build the results
				StringBuilder response = new StringBuilder();
				StringUtils.appendParameter(response, "name", name);
				StringUtils.appendParameter(response, "truckname", disp);
				// set the results
				results = response.toString();
			} else {
				returnCode = 4;
				results = String.format("%1$s%2$s;%3$s%4$s", "addr=", btAddress, "text=", "Vehicle not in fleet");
			}
		} else {
			returnCode = 5;
		}
		// build the response
		return MobileAPIApplication.buildResponse(returnCode, results);
	}

	private String cmdGetMotionState() {
		return MobileAPIApplication.buildResponse(0,
				String.format("%1$s%2$s", "motion=", isInMotion() ? "1" : "0"));
	}

	private String cmdGetEcmLoggedInState() {
		return MobileAPIApplication.buildResponse(0,
				String.format("%1$s%2$s", "eldloggedin=", getLinkedObc().isAssociatedToDriver() ? "1" : "0"));
	}

	private String cmdGetEcmConnectedState() {
		LinkedObc obcData = getLinkedObc();
		final boolean isObcConnected   = obcData.isConnected();
		final boolean isObcAssociated  = obcData.isAssociatedToDriver();

		return MobileAPIApplication.buildResponse(0,
				String.format("%1$s%2$s", "ecmconnected=", (isObcConnected && isObcAssociated) ? "1" : "0"));
	}

	private String cmdCreateCriticalEvent(String request) {

		// get the OBC
		IObc obc = mContainer.resolve(IObcManager.class).get();

		int criticalEventType = StringUtils.getParseValue(request, "criticaleventtype", 0);

		String results;
		int returnCode = 0;

		// trigger the black box event
		if (obc != null) {
			switch (criticalEventType) {
				// panic black box
				case 17:
					obc.createPanicBlackBoxExceptionObcEvent();
					results = "Creating panic black box exception OBC event";
					break;
				// manual black box
				case 18:
					obc.createManualBlackBoxExceptionObcEvent();
					results = "Creating manual black box exception OBC event";
					break;
				// work alone black box
				case 19:
					obc.createWorkAloneBlackBoxExceptionObcEvent();
					results = "Creating work alone black box exception OBC event";
					break;
				default:
					returnCode = 15;
					results = "Critical event type not supported";
					break;
			}
		} else {
			returnCode = 63;
			results = "OBC is not available";
		}

		// build the results
		String response = String.format("%1$s%2$s", "text=", results);

		// return the result
		return MobileAPIApplication.buildResponse(returnCode, response);
	}

	/**
	 *
	 * @return
	 *         A string representation of the requested String response.
	 *
	 */
	private String cmdGetDiagnosticMalfunctionState() {

		DiagnosticMalfunctionMonitorThread dmMonitor = DiagnosticMalfunctionMonitorThread.getInstance();
		ISystemDiagnosticMalfunctionState state = dmMonitor.getSystemDiagnosticMalfunctionState();

		StringBuilder diagnostics = new StringBuilder();
		StringBuilder malfunctions = new StringBuilder();

		// build the diagnostics string
		if (state.getEngineSyncComplianceDiagState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(diagnostics, "engineSync");
		}
		if (state.getDataTransferComplianceDiagState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(diagnostics, "dataTransfer");
		}
		if (state.getPositionComplianceDiagState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(diagnostics, "position");
		}
		if (state.getPowerComplianceDiagState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(diagnostics, "power");
		}
		if (state.getUvaComplianceDiagState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(diagnostics, "uva");
		}

		// build the malfunction string
		if (state.getEngineSyncComplianceMalfState().getStatus() == 1 ||
				state.getEngineSyncFromPowerComplianceMalfState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(malfunctions, "engineSync");
		}
		if (state.getDataTransferComplianceMalfState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(malfunctions, "dataTransfer");
		}
		if (state.getDataRecordingComplianceMalfState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(malfunctions, "dataRecording");
		}
		if (state.getOtherComplianceMalfState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(malfunctions, "other");
		}
		if (state.getPositionComplianceMalfState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(malfunctions, "position");
		}
		if (state.getPowerComplianceMalfState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(malfunctions, "power");
		}
		if (state.getTimingComplianceMalfState().getStatus() == 1) {
			StringUtils.appendCommaSeparated(malfunctions, "timing");
		}

		// build the response
		StringBuilder results = new StringBuilder();
		StringUtils.appendParameter(results, "malfunctionactive", dmMonitor.isAnyMalfunctionActive());
		StringUtils.appendParameter(results, "diagnosticactive", dmMonitor.isAnyDiagnosticActive());
		if (diagnostics.length() > 0) {
			StringUtils.appendParameter(results, "activediagnostics", diagnostics.toString());
		}
		if (malfunctions.length() > 0) {
			StringUtils.appendParameter(results, "activemalfunctions", malfunctions.toString());
		}

		return MobileAPIApplication.buildResponse(0, results.toString());
	}

	private String cmdSelectTruck(String request) {

		String results = "";
		int returnCode = 0;

		// discover truck worker thread is scanning the bus
		synchronized (mDiscoverySyncObject) {
			// verify vehicle discovery is running
			if (mDiscoverTruckWorker != null) {
				Logger.get().i(LOG_TAG, "cmdSelectTruck(): Truck selected. Finishing discovery.");

				// finish the discovery early
				mMaxWaitTime = 0;
				mRetries = MAX_DISCOVERY_ATTEMPTS;
			}
		}

		synchronized (mApiVehicleActivitySyncObject) {
			// if discovery worker was running then wait for vehicle picker to disappear
			if (mDiscoverTruckWorker != null) {
				Logger.get().d(LOG_TAG, "cmdSelectTruck(): waiting for discover vehicle activity to complete");
				try {
					// Bounded wait of 2000 ms; the flag set by the receiver is not checked here,
					// so this may simply time out.
					mApiVehicleActivitySyncObject.wait(2000L);
				} catch (InterruptedException ignore) {
					Logger.get().w(LOG_TAG, "cmdSelectTruck(): wait for discover vehicle activity to complete interrupted");
				}
			}
		}
		String btAddress = StringUtils.getParseValue(request, "addr", "");
		String truckName = StringUtils.getParseValue(request, "name", "");
		// access the fleet
		Fleet fleet = Fleet.getInstance();

		boolean isCellular = DeviceUtils.isDeviceCellularCapable();
		// find the truck
		Tractor truckData = isCellular && StringUtils.hasContent(btAddress) ? fleet.getTractorByAddress(btAddress) : null;
		if (truckData == null) {
			// try to find the truck by name
			if (StringUtils.hasContent(truckName)) {
				truckData = fleet.getTractorByVehicleId(truckName);
			} else {
				return MobileAPIApplication.buildResponse(2,
						String.format("%1$s%2$s %3$s", "text=", "Missing vehicle", isCellular ? "address or name" : "name"));
			}
		}
		// verify we have truck for the requested bt address or name
		if (truckData == null) {
			return MobileAPIApplication.buildResponse(4,
					String.format("%1$s;%2$s%3$s", (!StringUtils.isEmpty(btAddress) && isCellular) ? String.format("%1$s%2$s", "addr=", btAddress) : String.format("%1$s%2$s", "name=", truckName),
							"text=", "Vehicle not in fleet"));
		}

		IObc.TelematicsDeviceType telematicsDeviceType = truckData.getTelematicsDeviceType();
		// ensure it is either a CELLO or a Trailer PC
		boolean isCelloTrailer = (telematicsDeviceType.equals(IObc.TelematicsDeviceType.AMGC) || telematicsDeviceType.equals(IObc.TelematicsDeviceType.IVGB));

		// A non-cellular device may select only AMGC or IVGB devices.
		if (!(isCellular || isCelloTrailer)) {
			return MobileAPIApplication.buildResponse(50,
					String.format("%1$s%2$s", "text=", "Wrong vehicle type"));
		}

		if (getLinkedObc().isAssociatedToDriver()) {
			String response = MobileAPIApplication.buildResponse(41,
					String.format("%1$s%2$s", "text=", "A vehicle is already associated"));
			Logger.get().d(LOG_TAG, "cmdSelectTruck(): response=" + response);
			return response;
		}

		// verify the driver is not in sleeper
		if (isOnSleeper()) {
			String response = MobileAPIApplication.buildResponse(38,
					String.format("%1$s%2$s", "text=", "Must not be in Sleeper Berth"));
			Logger.get().d(LOG_TAG, "cmdSelectTruck(): response=" + response);
			return response;
		}

		// verify the driver is not in drive
		if (isOnDrive()) {
			String response = MobileAPIApplication.buildResponse(39,
					String.format("%1$s%2$s", "text=", "Must not be in Drive"));
			Logger.get().d(LOG_TAG, "cmdSelectTruck(): response=" + response);
			return response;
		}

		// initiate the vehicle command activity
		waitForVehicleActivity("truck", truckData.getAddress());

		// handle the command failed
		if (!getLinkedObc().isAssociatedToDriver()) {
			returnCode = 1;
			results = String.format("%1$s%2$s", "text=", "command failed");
		}
		// build the response
		String response = MobileAPIApplication.buildResponse(returnCode, results);
		Logger.get().d(LOG_TAG, "cmdSelectTruck(): response=" + response);
		return response;
	}

	private String cmdDeselectTruck(String request) {
		Logger.get().d(LOG_TAG, "cmdDeselectTruck(): requestCommandLine= " + request);

		// check if we have a selected truck
		if (!getLinkedObc().isAssociatedToDriver()) {
			String response = MobileAPIApplication.buildResponse(5, String.format("%1$s%2$s", "text=", "No linked vehicle"));
			Logger.get().d(LOG_TAG, "cmdDeselectTruck(): response=" + response);
			return response;
		}
		// verify the driver is not on sleeper
		if (isOnSleeper()) {
			String response = MobileAPIApplication.buildResponse(38,
					String.format("%1$s%2$s", "text=", "Must not be in Sleeper Berth"));
			Logger.get().d(LOG_TAG, "cmdDeselectTruck(): response=" + response);
			return response;
		}

		// verify the driver is not on drive
		if (isOnDrive()) {
			String response = MobileAPIApplication.buildResponse(39,
					String.format("%1$s%2$s", "text=", "Must not be in Drive"));
			Logger.get().d(LOG_TAG, "cmdDeselectTruck(): response=" + response);
			return response;
		}

		// verify the vehicle is not moving
		if (isInMotion()) {
			String response = MobileAPIApplication.buildResponse(27,
					String.format("%1$s%2$s", "text=", "Vehicle is in motion"));
			Logger.get().d(LOG_TAG, "cmdDeselectTruck(): response=" + response);
			return response;
		}

		// initiate the vehicle command activity
		waitForVehicleActivity("deselecttruck", null);

		String results = "";
		int returnCode = 0;

		// handle the command failed
		if (getLinkedObc().isAssociatedToDriver()) {
			returnCode = 1;
			results = String.format("%1$s%2$s", "text=", "command failed");
		}

		// build the response
		return MobileAPIApplication.buildResponse(returnCode, results);
	}

	private void waitForVehicleActivity(String apiCommand, String obcDeviceId) {

		synchronized (mApiVehicleActivitySyncObject) {
			try {
				LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(
						mApiVehicleActivityReceiver,
						new IntentFilter("IVehicleContract.VEHICLE_API_COMPLETED_ACTION"));

				// Cleared here so that a completion left over from an earlier command cannot end
				// this wait at once.
				if (mApiVehicleActivityCompleted) {

					// Invalid state; this flag should always be false at the beginning.
					Logger.get().d(LOG_TAG, "waitForVehicleActivity(): Invalid state." +
							" API activity already marked as completed. Resetting flag.");
					mApiVehicleActivityCompleted = false;
				}

				// start activity in case that it has been killed
				Logger.get().d(LOG_TAG, "waitForVehicleActivity(): starting new vehicle activity");
				Intent intent = new Intent(mApplicationContext, VehicleActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("IVehicleContract.KEY_VEHICLE_API_COMMAND", apiCommand);

				if (StringUtils.hasContent(obcDeviceId)) {
					intent.putExtra("IVehicleContract.KEY_VEHICLE_BT_ADDRESS", obcDeviceId);
				}

				mApplicationContext.startActivity(intent);

				// wait for the command to complete
				if (!mApiVehicleActivityCompleted) {
					Logger.get().d(LOG_TAG, "waitForVehicleActivity(): waiting for vehicle activity to complete");
					try {
						// An unbounded wait: the calling thread blocks until the completion
						// broadcast arrives or the thread is interrupted.
						mApiVehicleActivitySyncObject.wait();
					} catch (InterruptedException ignore) {
						Logger.get().w(LOG_TAG, "waitForVehicleActivity(): waiting for vehicle activity interrupted");
					}
				}

				Logger.get().d(LOG_TAG, "waitForVehicleActivity(): vehicle activity completed");
			} finally {
				// Always reset and unregistered, so the next command starts with a clear flag and
				// without a duplicate receiver.
				mApiVehicleActivityCompleted = false;
				LocalBroadcastManager.getInstance(mApplicationContext).unregisterReceiver(mApiVehicleActivityReceiver);
			}
		}
	}

	/**
	 * Bind vehicle to an OBC unit.
	 *
	 * @param truck
	 *            the tractor that has the OBC unit
	 */
	public void bindVehicle(Tractor truck) {
		LinkedObc linkedObc = new LinkedObc();

		String serialNumber = String.valueOf(truck.getSerialNumber());
		linkedObc.registerObc(truck.getAddress());
		linkedObc.setSerialNumber(serialNumber);
		linkedObc.setDriverId(LoginApplication.getInstance().getDriverId());
		linkedObc.setTelematicsDeviceType(truck.getTelematicsDeviceType());
		VehicleApplication.setLinkedObc(linkedObc);

		// update the AvlData and save it
		IgnitionGlobals.setLastAvlData(null);
		IgnitionGlobals.save();

		IgnitionGlobals.downloadAllDataNow();
	}

	/**
	 * get vehicle Menu List
	 *
	 * @param isCelloAutomaticLinkTrailerActive
	 *            set true if cello is active and option is enable to check if black box is linked with cello truck
	 * @return			List of option Items
	 */
	public List<OptionListItem> getVehicleMenuList(boolean isCelloAutomaticLinkTrailerActive) {

		List<OptionListItem> items = new ArrayList<OptionListItem>();

		LinkedObc obcData = getLinkedObc();
		String btAddress = obcData.getObcDeviceId();
		boolean isBlackBoxLinked = obcData.isBlackBoxLinked();
		String blackBoxBTAddress = obcData.getBlackBoxAddress();
		boolean isAssociatedToDriver = obcData.isAssociatedToDriver();
		boolean canPerformVehicle = mConfig.getDvirModule().getVehiclePostTripInspection() != 0;
		InspectionState mInspectionState = InspectionState.getInstance();
		// if we have a truck
		if (isAssociatedToDriver) {

			// provide the disconnect option
			String formatString = mApplicationContext.getString(R.string.vehicle_app_list_option_disconnect_vehicle);
			String truckName = String.format(formatString, obcData.getVehicleName());
			OptionListItem option = new OptionListItem(OPTION_ITEM_DISCONNECT_VEHICLE, truckName);
			String errorMessage = generateMessageForVehicleMenuList(
					isCelloAutomaticLinkTrailerActive,
					false,
					mInspectionState.isBetweenPrePost(),
					canPerformVehicle);

			// determine if we have any errors
			if (StringUtils.hasContent(errorMessage)) {
				option.setNotAvailable(mApplicationContext.getString(R.string.vehicle_title_name), errorMessage);
			}
			if (mInspectionState.hasPendingTrailerInspections()) {
				// Only the first pending trailer inspection decides the message; type 1 means
				// hooked here.
				boolean isHooked = mInspectionState.getInspectTrailers().get(0).getInspectType() == 1;
				option = new OptionListItem(OPTION_ITEM_DISCONNECT_VEHICLE, truckName,
						mApplicationContext.getString(isHooked ? R.string.inspection_hos_menu_hooked_trailer_exist : R.string.inspection_hos_menu_inspected_trailer_exist));
				option.setTwoLineMode(true);
				option.setEnabled(false);
			}
			// add the menu item
			items.add(option);

		} else if (((!isCelloAutomaticLinkTrailerActive) && (StringUtils.hasContent(btAddress) && Fleet.getInstance().isBtAddressInFleet(btAddress)))
				|| ((isCelloAutomaticLinkTrailerActive) && (isBlackBoxLinked && Fleet.getInstance().isBtAddressInFleet(blackBoxBTAddress)))) {

			if (Fleet.getInstance().isBtAddressInFleet(btAddress) || (Fleet.getInstance().isBtAddressInFleet(blackBoxBTAddress))) {
				// provide the linked vehicle option
				String formatString = mApplicationContext.getString(R.string.vehicle_app_list_option_connect_linked_vehicle);
				String truckName = String.format(formatString, obcData.getVehicleName());
				OptionListItem option = new OptionListItem(OPTION_ITEM_CONNECT_LINKED_VEHICLE, truckName);
				String errorMessage = generateMessageForVehicleMenuList(isCelloAutomaticLinkTrailerActive,
						true,
						false, false);

				// determine if we have any errors
				if (StringUtils.hasContent(errorMessage)) {
					option.setNotAvailable(mApplicationContext.getString(R.string.vehicle_title_name), errorMessage);
				}
				// add the menu item
				items.add(option);
			}
		}

		// enable the connect to new vehicle option only if no CELLO BB trailer is linked
		if (!isBlackBoxLinked || items.isEmpty()) {

			String formatString = mApplicationContext.getString(R.string.vehicle_app_list_option_connect_new_vehicle);
			OptionListItem option = new OptionListItem(OPTION_ITEM_CONNECT_NEW_VEHICLE, formatString);

			String errorMessage = generateMessageForVehicleMenuList(isCelloAutomaticLinkTrailerActive, false,
					InspectionState.getInstance().isBetweenPrePost(), canPerformVehicle);

			// determine if we have any errors
			if (StringUtils.hasContent(errorMessage)) {
				option.setNotAvailable(mApplicationContext.getString(R.string.vehicle_title_name), errorMessage);
			}
			if (mInspectionState.hasPendingTrailerInspections()) {
				boolean isHooked = mInspectionState.getInspectTrailers().get(0).getInspectType() == 1;
				option = new OptionListItem(OPTION_ITEM_CONNECT_NEW_VEHICLE, formatString,
						mApplicationContext.getString(isHooked ? R.string.inspection_hos_menu_hooked_trailer_exist : R.string.inspection_hos_menu_inspected_trailer_exist));
				option.setTwoLineMode(true);
				option.setEnabled(false);
			}
			items.add(option);
		}

		return items;
	}

	/**
	 * Marks the next {@link #associateVehicle} call on this thread as a post-sync association.
	 *
	 * @return false when no driver is logged in
	 */
	public boolean preparePostSyncAssociation() {
		if (!LoginApplication.getInstance().isLogin()) {
			Logger.get().w(LOG_TAG, "preparePostSyncAssociation(): no driver is logged in; skipping the post-sync vehicle association");
			return false;
		}

		mPostSyncAssociation.set(true);
		return true;
	}

	/**
	 * Associate vehicle.
	 *
	 * @param vehicleAssociationMethod the Bluetooth address of the vehicle being associated
	 * @param associationDriverLogRemark the method that was used to associate to the vehicle
	 * @param triggerType what triggered the attempt to associate the vehicle to the driver.
	 * @return the association epoch for the caller, or {@code 0L} when the handshake was superseded
	 */
	public long associateVehicle(String vehicleAssociationMethod, int associationDriverLogRemark, IVehicleAssociationEventData.EventSourceType triggerType) {

		// The post-sync mark is thread-local and is removed at once, so it applies to exactly one
		// associateVehicle() call on the thread that called preparePostSyncAssociation().
		final boolean postSyncReassert = Boolean.TRUE.equals(mPostSyncAssociation.get());
		mPostSyncAssociation.remove();
		final DTDateTime associationTime = DTDateTime.now();
		IDriverLog driverLog = mDriverLogManager.getDriverLog();

		IObc mobileOBC = mObcManager.get();
		LinkedObc linkedObc = VehicleApplication.getLinkedObc();
		// Mark the OBC to re-send the driver-association command on the next eligible cycle.
		long markedGeneration = linkedObc.setDriverAssociationCommandNeeded(true);

		Logger.get().d(LOG_TAG, String.format(Locale.US, "associateVehicle(): vehicleAssociationMethod: %1$s, triggerType: %2$s, driverLog: %3$s, postSyncReassert: %4$b",
				associationDriverLogRemark, triggerType.toString(), driverLog, postSyncReassert));

		if (mobileOBC == null) {

			// create the last OBC
			restoreObcForSameVehicleSetting();

			// update the OBC reference
			mobileOBC = mObcManager.get();
		}

		AvlData lastAvlData = IgnitionGlobals.getValidatedAvl();

		float finalOdometer = -1;
		boolean noFinalAvlData = true;
		long   serialNumber = 0;

		// extract the last odometer
		if (lastAvlData != null) {

			serialNumber = lastAvlData.getSerialNoLong();
			finalOdometer = lastAvlData.getOdometer();
			noFinalAvlData = false;
		} else {
			serialNumber = linkedObc.getSerialNoLong();
		}

		// Update LinkedObc association time
		linkedObc.setAssociationTime(associationTime);
		IgnitionGlobals.save();

		// Create the vehicle association entry
		mDriverLogUtils.createVehicleAssociationDriverLogEntry(driverLog, associationTime, finalOdometer, noFinalAvlData ? 1 : 0, associationDriverLogRemark, 1, serialNumber);

		// create a combination event for the co-driver
		if (LoginApplication.getInstance().isCoLogin() && !linkedObc.isEldVehicle()) {
			// get the CO driver Log
			IDriverLog coDriverLog = mDriverLogManager.getCoDriverLog();
			// Get the current vehicle
			Tractor currentVehicle = Fleet.getInstance().getTractor(linkedObc.getSerialNoLong());
			if (currentVehicle != null) {
				String name = currentVehicle.getName();
				mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(coDriverLog, 15, name);
			}
		}

		mPubSub.post(new VehicleAssociationChanged(1, associationDriverLogRemark, triggerType));
		VehicleAssociationEventData data = new VehicleAssociationEventData();
		data.setAssociationType(1);
		data.setSourceType(triggerType);
		data.setEventTime(associationTime);
		EventBus.publish(BusEvent.VehicleAssociation, data);

		final AtomicBoolean handshakeSuperseded = new AtomicBoolean(false);
		long assignedEpoch = 0L;
		// A driver switch or a co-driver becoming sole driver keeps the vehicle associated, so no
		// handshake is sent to the OBC in those cases and no epoch is claimed.
		if ((mobileOBC != null) && (triggerType != IVehicleAssociationEventData.EventSourceType.DriverSwitched)
				&& (triggerType != IVehicleAssociationEventData.EventSourceType.CoDriverBecomesSoleDriver)) {
			mobileOBC.setIsContinuousModeSupported(true);
			final String obcDeviceId = linkedObc.getObcDeviceId();
			DTDateTime loginTime = LoginApplication.getInstance().getDriverSession().getLoginTime();
			DriverAssociationHandshake currentHandshake = mDriverAssociationHandshake.get();
			// The stale-state reset (disassociate, wait, associate) is skipped only for a
			// post-sync re-assert of a handshake already acknowledged for the same OBC and the
			// same login.
			final boolean reuseAcknowledgedHandshake = postSyncReassert
					&& canReassertAssociationWithoutStaleReset(currentHandshake, obcDeviceId, loginTime);
			if (!reuseAcknowledgedHandshake) {
				currentHandshake = new DriverAssociationHandshake(false, obcDeviceId, loginTime);
				mDriverAssociationHandshake.set(currentHandshake);
			}
			final DriverAssociationHandshake thisHandshake = currentHandshake;
			final boolean reuseHandshake = reuseAcknowledgedHandshake;
			int result = performDriverAssociationHandshake(
					mobileOBC, linkedObc.getSerialNoLong(), reuseHandshake, ms -> GenUtils.pause(ms),
					() -> {
						// Records whether this handshake is still the current one at the moment of
						// the send; a disassociation or a newer associateVehicle() call replaces
						// the reference, and a false result abandons the command unsent.
						boolean stillCurrent = mDriverAssociationHandshake.get() == thisHandshake;
						handshakeSuperseded.set(!stillCurrent);
						return stillCurrent;
					},
					() -> {
						// A re-assert reuses a handshake that is already acknowledged, so it only
						// has to still be current; a fresh handshake must be promoted to
						// acknowledged by compare-and-set, which fails if another call replaced it
						// during the send.
						boolean acknowledged = reuseHandshake
								? mDriverAssociationHandshake.get() == thisHandshake
								: promoteDriverAssociationHandshake(mDriverAssociationHandshake, thisHandshake);
						handshakeSuperseded.set(!acknowledged);
						return acknowledged;
					});
			// The epoch advances and the pending-command flag is cleared only when the OBC
			// accepted the command and the handshake was not superseded; on -1 the flag stays set
			// for the next eligible cycle.
			if (result != -1) {
				assignedEpoch = mAssociationEpoch.incrementAndGet();
				clearDriverAssociationCommandIfCurrentOrLog(linkedObc, markedGeneration,
						"associateVehicle()");

				saveFirstDriverAssociationTime(associationTime);
			}
		}

		// create the automatic Driver-Vehicle link driver's log entry
		mDriverLogUtils.createDriverVehicleLinkDriverLogEntry(driverLog);

		Logger.get().d(LOG_TAG, String.format("lockObcToVehicle(): %1$s, %2$s, %3$s, %4$s, %5$s, %6$s, %7$s, %8$s",
				linkedObc,
				vehicleAssociationMethod,
				linkedObc.getSerialNumber(),
				mobileOBC != null ? mobileOBC.getDeviceId() : "",
				linkedObc.getVehicleName(),
				linkedObc.getObcDeviceId(),
				linkedObc.getAssociationTime(),
				readFirstDriverAssociationTime()
				));

		// start pushing OBC configuration data.
		startPushConfig();

		// get the truck name
		String truckName = "";
		long vehicleSid = 0;
		if (StringUtils.hasContent(vehicleAssociationMethod)) {
			Tractor obcTractor = Fleet.getInstance().getTractorByAddress(vehicleAssociationMethod);
			if (obcTractor != null) {
				truckName = obcTractor.getName();
				vehicleSid = obcTractor.getVehicleSID();
			}
		}

		String driverId = (driverLog != null) ? driverLog.getDriverId() : "";

		// start pridatra
		startPridatra(truckName, driverId, vehicleSid);

		// request resend performance monitoring info
		startVehicleDataReporting(truckName, driverId);

		// after associate, clear the saved HOS Intermediate Event Data
		HOSProcessor.resetUnassignedIntermediateEventTimeStamp();

		// after associate, clear the saved DM Event Data
		DiagnosticMalfunctionMonitorThread.getInstance().resetUnassignedDmTimestamps();

		// A superseded call returns 0L, which claimAssociationTeardown() always rejects, so that
		// caller can never tear down an association that a newer call now owns.
		return resolveAssociationEpochForCaller(mAssociationEpoch, assignedEpoch, handshakeSuperseded.get());
	}

	/**
	 * Reports the association epoch an {@code associateVehicle()} caller owns.
	 *
	 * @param assemblage the association epoch counter
	 * @param currentEpoch the epoch this call claimed, or {@code 0L} when none was claimed
	 * @param superseded whether the handshake of this call was superseded
	 * @return {@code 0L} for a superseded call; otherwise {@code currentEpoch}, or a freshly
	 *         incremented epoch when none was claimed
	 */
	static long resolveAssociationEpochForCaller(AtomicLong assemblage, long currentEpoch, boolean superseded) {
		// When no epoch was claimed (no OBC, a driver switch, or a failed send) but the call was
		// not superseded, the caller still gets a fresh epoch, so a later disassociation or
		// association invalidates it. Example: epoch 5 with nothing claimed returns 6.
		return superseded ? 0L : (currentEpoch != 0 ? currentEpoch : assemblage.incrementAndGet());
	}

	/**
	 * Clears the pending-association flag only when the command that produced it is still the
	 * newest pending command; otherwise leaves the flag set for the next eligible cycle.
	 *
	 * @param obc the linked OBC holding the generation-tagged pending state
	 * @param markedGeneration the generation of the command whose send just completed
	 * @param caller the caller name, for the log line
	 */
	static void clearDriverAssociationCommandIfCurrentOrLog(LinkedObc obc, long markedGeneration, String caller) {
		if (!obc.clearDriverAssociationCommandIfCurrent(markedGeneration)) {
			Logger.get().d(LOG_TAG, String.format(Locale.US,
					"%1$s: a newer driver-association command was marked while this send was in flight; leaving it pending for the next eligible cycle.", caller));
		}
	}

	/**
	 * Sends the driver association on resume and, when associated, retires the pending-command
	 * flag only when that command is still current.
	 *
	 * @param obc the linked OBC holding the generation-tagged pending state
	 * @param obcDevice the OBC device to send the command to
	 * @param isAssociated whether the vehicle-association record says associated
	 */
	static void sendResumeDriverAssociationAndClearIfCurrent(LinkedObc obc, IObc obcDevice, boolean isAssociated) {
		// Snapshot the generation before sending.
		LinkedObc.DriverAssociationPendingState snapshot = obc.getDriverAssociationPendingState();
		// The flag is cleared only after a successful associate; a disassociate on resume leaves
		// it as it is.
		if (sendDriverAssociationWithRetry(obcDevice, isAssociated) != -1 && isAssociated) {
			clearDriverAssociationCommandIfCurrentOrLog(obc, snapshot.getGeneration(), "resume()");
		}
	}

	/**
	 * Atomically claims the teardown for association epoch {@code expectedEpoch} by advancing
	 * it to {@code expectedEpoch + 1}.
	 *
	 * @param expectedEpoch the epoch the caller captured; {@code 0L} always returns {@code false}
	 * @return {@code true} if this call claimed the teardown; {@code false} otherwise
	 */
	public boolean claimAssociationTeardown(long expectedEpoch) {
		if (expectedEpoch == 0L) {
			return false;
		}
		// Advancing to expectedEpoch + 1 means only the first of several callers that captured the
		// same epoch wins; any association or disassociation in between also makes the compare
		// fail.
		return mAssociationEpoch.compareAndSet(expectedEpoch, expectedEpoch + 1L);
	}

	private void showAllowWiFiSuggestedNetworksWarning() {
		if (!mWasWiFiSuggestionsWarningShown && isOnOnDutyNotDriving()) {
			if (IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground()) {
				mPubSub.post(new DriverActionRequired("", "com.dorderix.hos.ui.action.ACTION_HOS_ALLOW_SUGGESTED_NETWORKS", 3));
			} else {
				AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>() {
					@Override
					public void execute(IBaseContract.View view) {
						mContainer.resolve(IHosUi.class).showAllowWiFiSuggestedNetworksWarning(view.getContext(), IBaseContract.REQUEST_WIFI_HOT_SPOT_ACCEPTED);
					}
				});
			}
			mWasWiFiSuggestionsWarningShown = true;
		}
	}

	public void createVehicleAssociationEventDueDriveReassignment(int associationType, IDriverLog driverLog, DTDateTime eventTime, int remark) {
		AvlData validatedAvl = IgnitionGlobals.getValidatedAvl();
		float finalOdometer = -1;
		long serialNumber = 0;
		boolean noFinalAvlData = true;

		if (validatedAvl != null) {
			finalOdometer = validatedAvl.getOdometer();
			serialNumber = validatedAvl.getSerialNoLong();
			noFinalAvlData = false;
		}

		mDriverLogUtils.createVehicleAssociationDriverLogEntry(driverLog, eventTime, finalOdometer, noFinalAvlData ? 1 : 0, remark, associationType, serialNumber);
	}

	/**
	 * Disassociate vehicle using the current driver's log.
	 *
	 * @param remark       the method that was used to disassociate the vehicle
	 * @param triggerType  the type of event that triggered the disassociation
	 */
	public void disassociateVehicle(int remark, IVehicleAssociationEventData.EventSourceType triggerType) {

		disassociateVehicle("", remark, triggerType);
	}

	/**
	 * Disassociate vehicle.
	 *
	 * @param driverLogId  the driver whose log is used; empty for the current driver
	 * @param remark       the method that was used to disassociate the vehicle
	 * @param triggerType  the type of event that triggered the disassociation
	 */
	public void disassociateVehicle(String driverLogId, int remark, IVehicleAssociationEventData.EventSourceType triggerType) {

		// The old handshake is superseded.
		mDriverAssociationHandshake.set(null);

		LinkedObc linkedObc = VehicleApplication.getLinkedObc();
		IObc mobileOBC = mObcManager.get();
		DTDateTime disassociationTime = DTDateTime.now();

		boolean needDisassociate = true;
		// Get the driver log based on event type
		IDriverLog driverLog = StringUtils.isEmpty(driverLogId) ? mDriverLogManager.getDriverLog() : mDriverLogManager.getLog(driverLogId);

		// extract FinalOdometer and serial number
		AvlData validatedAvl = IgnitionGlobals.getValidatedAvl();
		float finalOdometer = 0;
		long serialNumber = 0;
		boolean noFinalAvlData = true;

		if (validatedAvl != null) {
			finalOdometer = validatedAvl.getOdometer();
			serialNumber = validatedAvl.getSerialNoLong();
			noFinalAvlData = false;
		}

		// Create the vehicle disassociation entry
		mDriverLogUtils.createVehicleAssociationDriverLogEntry(driverLog, disassociationTime, finalOdometer, noFinalAvlData ? 1 : 0, remark, 0, serialNumber);
		//Set Disassociation time.
		linkedObc.setDisassociationTime(disassociationTime);

		// Advancing the epoch invalidates the epoch held by the last associate caller, so its
		// later claimAssociationTeardown() fails.
		mAssociationEpoch.incrementAndGet();

		// notify parties that are interested in vehicle association and disassociation
		mPubSub.post(new VehicleAssociationChanged(0, remark, triggerType));
		VehicleAssociationEventData data = new VehicleAssociationEventData();
		data.setAssociationType(0);
		data.setSourceType(triggerType);
		data.setEventTime(disassociationTime);
		EventBus.publish(BusEvent.VehicleAssociation, data);

		// For a driver switch or a co-driver becoming sole driver the vehicle stays with the
		// remaining driver, so the OBC is not told to disassociate and is not disconnected.
		if ((triggerType == IVehicleAssociationEventData.EventSourceType.DriverSwitched) || (triggerType == IVehicleAssociationEventData.EventSourceType.CoDriverBecomesSoleDriver)) {
			needDisassociate = false;
		}

		if (triggerType != IVehicleAssociationEventData.EventSourceType.DriverLogout && needDisassociate) {
			// reset the "Keep Same Vehicle" option of the driver
			updateKeepSameVehicleSetting(driverLog != null ? driverLog.getDriverId() : "", false);
		}

		if (needDisassociate) {
			IObc currentTcu = mobileOBC;

			// the truck name used when restarting vehicle data reporting
			String truckName = "";

			String truckBTAddress = linkedObc.getObcDeviceId();
			// extract the truck name if we have a valid address
			if (StringUtils.hasContent(truckBTAddress)) {
				truckName = Fleet.getInstance().getTractorName(truckBTAddress);

				// Remove Black box BT address
				if (linkedObc.isBlackBoxLinked()) {
					linkedObc.setBlackBoxAddress("");
				}
			}
			if (currentTcu != null) {

				if (sendDriverAssociationWithRetry(currentTcu, false) == -1) {
					Logger.get()
							.e(LOG_TAG,
									String.format(Locale.US,
											"disassociateVehicle(): driver disassociation was not delivered to the OBC with serial %1$d",
											linkedObc.getSerialNoLong()));
				}
				// count the OBC connection for statistics
				ConnectStats.incObcConnections(false);
				// record that we have disconnected
				//   NOTE: this should be set before the disconnect to ensure everyone has the "correct" information
				linkedObc.setConnected(false);
				saveFirstDriverAssociationTime(null);
				// remember to unlock the area being updated by the OBC
				boolean locked = false;

				// The lock is released in finally only when it was actually obtained; releasing an
				// unobtained lock is avoided on every path.
				try {

					locked = currentTcu.waitForLock();
					if (locked) {

						Logger.get().i(LOG_TAG,
								String.format(Locale.US,
										"OBC_DISCONNECT_TRACE: source=disassociateVehicle"
												+ " triggerType=%1$s"
												+ " thread=%2$s"
												+ " callerChain=[%3$s]",
										triggerType, Thread.currentThread().getName(),
										buildDisconnectCallerChain(Thread.currentThread().getStackTrace())));

						// trigger the disconnect
						currentTcu.disconnect();
					} else {
						Logger.get().e(LOG_TAG, "disassociateVehicle(): failed to obtain OBC lock. Disconnect not sent!");
					}
				} finally {

					// release the lock to the truck's data
					if (locked) {

						currentTcu.releaseLock();
					}
				}

				currentTcu.setIsContinuousModeSupported(false);
			}

			stopPridatra();
			startVehicleDataReporting(truckName, "");
		} else {
			Logger.get().d(LOG_TAG,
					String.format("disassociateVehicle(): We did not set driver disassociation due " + "to %1$s", triggerType));
		}

		// Runs for every trigger type, including driver switches, but acts only on a manual
		// disassociation.
		releaseDeviceLinkOnManualDisassociation(linkedObc, triggerType);

		IgnitionGlobals.save();
	}

	/**
	 * Releases the device link of the OBC on a manual disassociation.
	 */
	static void releaseDeviceLinkOnManualDisassociation(LinkedObc obc, IVehicleAssociationEventData.EventSourceType triggerType) {

		if (triggerType == IVehicleAssociationEventData.EventSourceType.ManualVehicleDisassociation) {
			obc.setAssociatedToDevice(false);
		}
	}

	/**
	 * Sends a driver disassociation, waits, and then sends the driver association.
	 *
	 * @param mobileOBC               OBC used to send association.
	 * @param serialNumber            OBC serial number (for logging).
	 * @param delay                   delay strategy (sleep in runtime).
	 * @return result of the associate command, or -1 when the OBC lock could not be obtained.
	 */
	static int associateWithStaleStateReset(
			IObc mobileOBC,
			long serialNumber,
			LongConsumer delay) {
		return associateWithStaleStateReset(mobileOBC, serialNumber, delay, () -> true);
	}

	/**
	 * Lock-aware stale-state association handshake.
	 *
	 * <p>Holds the OBC lock for both the disassociate and associate commands so
	 * that other threads cannot interleave.</p>
	 */
	static int associateWithStaleStateReset(
			IObc mobileOBC,
			long serialNumber,
			LongConsumer delay,
			BooleanSupplier canSendResetAssociate) {
		// Each of the up to MAX_OBC_LOCK_ATTEMPTS tries waits for the lock anew; the first
		// successful lock ends the loop with either a send or a supersession.
		for (int i = 0; i < MAX_OBC_LOCK_ATTEMPTS; i++) {
			boolean locked = false;
			try {
				locked = mobileOBC.waitForLock();
				if (!locked) {
					Logger.get().e(LOG_TAG,
							String.format(Locale.US,
									"associateWithStaleStateReset(): failed to obtain OBC lock. "
											+ "Handshake not sent! retryCount=%1$d", i));
					continue;
				}

				// Checked under the lock, so no other holder of the lock can supersede the
				// handshake between this check and the first command.
				if (!canSendResetAssociate.getAsBoolean()) {
					Logger.get().w(LOG_TAG,
							"associateWithStaleStateReset(): handshake superseded before transmission; nothing sent");
					return -1;
				}

				// The disassociate result is only logged; a failed disassociate still proceeds to
				// the associate after the delay.
				int disassociateResult = mobileOBC.setDriverAssociation(false);
				// The lock is held through the delay, so no other command can be interleaved
				// between the disassociate and the associate.
				delay.accept(PRE_ASSOCIATION_DISASSOCIATE_DELAY_MS);

				Logger.get().i(LOG_TAG,
						String.format(Locale.US,
								"associateWithStaleStateReset(): pre-association disassociate=%1$s, "
										+ "delayMs=%2$d, serial=%3$d",
								disassociateResult != -1 ? "ok" : "failed",
								PRE_ASSOCIATION_DISASSOCIATE_DELAY_MS,
								serialNumber));

				// The finally block releases the lock after this return value is computed.
				return mobileOBC.setDriverAssociation(true);
			} finally {
				if (locked) {
					mobileOBC.releaseLock();
				}
			}
		}

		return -1;
	}

	/**
	 * Sends the driver-association command for a handshake: the stale-state association for a
	 * fresh handshake, or a plain associate for a re-assert of an acknowledged one. Reports
	 * success only if the handshake is still current once the send completes.
	 *
	 * @param obc          OBC used to send the command.
	 * @param serialNumber OBC serial number (for logging).
	 * @param reassertWithoutReset true to skip the stale-state reset.
	 * @param delay        delay strategy forwarded to the stale-state reset.
	 * @param canSend      consulted under the OBC lock immediately before the send.
	 * @param stillCurrent consulted after a successful send.
	 * @return the driver-association command result, or -1 on failure or supersession.
	 */
	static int performDriverAssociationHandshake(
			IObc obc,
			long serialNumber,
			boolean reassertWithoutReset,
			LongConsumer delay,
			BooleanSupplier canSend,
			BooleanSupplier stillCurrent) {

		int result;
		if (reassertWithoutReset) {
			Logger.get().i(LOG_TAG,
					String.format(Locale.US,
							"performDriverAssociationHandshake(): login handshake already "
									+ "acknowledged; re-asserting ASSOCIATE without the "
									+ "stale-state reset, serial=%1$d",
							serialNumber));
			result = sendDriverAssociationWithRetry(obc, true, canSend);
		} else {
			result = associateWithStaleStateReset(
					obc, serialNumber, delay, canSend);
		}
		// A -1 from the send covers lock failure, supersession before the send and a failed
		// command alike.
		if (result == -1) {
			return result;
		}
		// Checked after the send because a disassociation or a newer handshake may have replaced
		// this one while the command was in flight; the command was sent but its acknowledgement
		// must not be recorded.
		if (!stillCurrent.getAsBoolean()) {
			Logger.get().w(LOG_TAG,
					"performDriverAssociationHandshake(): handshake was superseded while "
							+ "in flight; acknowledgement not recorded");
			return -1;
		}
		return result;
	}

	/**
	 * Whether the association can be re-asserted without the stale-state reset, i.e. the
	 * handshake was already acknowledged for the same OBC and the same login.
	 *
	 * @param handshake the most recent handshake, or {@code null}
	 * @param obcDeviceId the linked OBC's current device id
	 * @param loginTime the current driver session's login time
	 * @return true when a plain associate suffices
	 */
	static boolean canReassertAssociationWithoutStaleReset(
			DriverAssociationHandshake handshake,
			String obcDeviceId,
			DTDateTime loginTime) {
		// A handshake that is missing, not acknowledged, for another OBC (compared ignoring case),
		// or lacking a positive login time always needs the full stale-state reset.
		if ((handshake == null)
				|| !handshake.isAcked()
				|| !StringUtils.hasContent(handshake.getObcDeviceId())
				|| !StringUtils.notNullStr(handshake.getObcDeviceId())
						.equalsIgnoreCase(StringUtils.notNullStr(obcDeviceId))
				|| (handshake.getLoginTime() == null)
				|| (handshake.getLoginTime().getTime() <= 0)) {
			return false;
		}

		// Matching login time ties the acknowledgement to the same driver session; a new login
		// always forces the reset.
		return handshake.getLoginTime().equals(loginTime);
	}

	/**
	 * Atomically promotes the handshake to acknowledged only if it is still the current one.
	 *
	 * @param handshakeRef the current-handshake reference
	 * @param handshake the handshake that was just sent
	 * @return true iff {@code handshake} was the current one and has been promoted
	 */
	static boolean promoteDriverAssociationHandshake(
			AtomicReference<DriverAssociationHandshake> handshakeRef,
			DriverAssociationHandshake handshake) {
		// Handshakes are immutable, so acknowledgement replaces the object; the compare-and-set
		// uses identity and fails if any other handshake, or null, was set meanwhile.
		return handshakeRef.compareAndSet(handshake, new DriverAssociationHandshake(
				true, handshake.getObcDeviceId(), handshake.getLoginTime()));
	}

	/**
	 * Sends a driver association/disassociation command to the OBC, retrying to acquire the OBC lock.
	 *
	 * @param mobileOBC  OBC used to process the command
	 * @param isDriverAssociated  <code>true</code> to associate the driver; <code>false</code> to disassociate the driver.
	 * @return the result of the OBC command, or -1 on error
	 */
	static int sendDriverAssociationWithRetry(IObc mobileOBC, boolean isDriverAssociated) {
		return sendDriverAssociationWithRetry(mobileOBC, isDriverAssociated, () -> true);
	}

	/**
	 * Lock-aware driver association command send.
	 *
	 * @param canSend supplier consulted under the OBC lock, immediately before the send;
	 *                a {@code false} result abandons the command unsent.
	 */
	static int sendDriverAssociationWithRetry(
			IObc mobileOBC,
			boolean isDriverAssociated,
			BooleanSupplier canSend) {

		for (int i = 0; i < MAX_OBC_LOCK_ATTEMPTS; i++) {
			boolean locked = false;
			try {
				locked = mobileOBC.waitForLock();
				if (locked) {
					// A false result returns -1 without retrying, since a superseded command must
					// not be sent on a later attempt either.
					if (!canSend.getAsBoolean()) {
						Logger.get().w(LOG_TAG,
								"sendDriverAssociationWithRetry(): command superseded before transmission; nothing sent");
						return -1;
					}
					return mobileOBC.setDriverAssociation(isDriverAssociated);
				}

				Logger.get().e(LOG_TAG, String.format(Locale.US,
						"sendDriverAssociationWithRetry(): failed to obtain OBC lock. Driver %1$s not sent! retryCount=%2$d",
						isDriverAssociated ? "association" : "disassociation", i));
			} finally {
				if (locked) {
					mobileOBC.releaseLock();
				}
			}
		}
		return -1;
	}

	/**
	 * True iff an unassigned HOS ELD entry can be attributed to the current association of the
	 * linked OBC: the driver is ELD-logged-in at the event time, the OBC is associated to the
	 * same driver with the event's serial number, and the event happened at most
	 * {@link #EVENT_BEFORE_ASSOCIATION_GRACE_MS} before the association.
	 */
	public static boolean isAttributableToLiveObcAssociation(
			IDriverLog driverLog,
			HosEldObcEntry event,
			LinkedObc obc) {
		boolean attributable = false;
		if ((driverLog != null) && (event != null) && (obc != null)
				&& event.isAssignedModeUva() && event.isMobileDisconnectedUva()) {
			String eventDriverId = driverLog.getDriverId();
			// The "-999" driver id is excluded from attribution, like an empty id.
			if (StringUtils.hasContent(eventDriverId) && !"-999".equals(eventDriverId)) {
				DTDateTime eventTime = event.getDateTime();
				if (!driverLog.isDriverEldLoggedIn(eventTime)) {
					return false;
				}
				// An OBC whose driver id is empty is accepted; only a non-empty driver id
				// different from the event's rejects the entry.
				if (obc.isAssociatedToDriver() && obc.getSerialNoLong() == event.getSerialNumber()) {
					String obcDriverId = obc.getDriverId();
					if (StringUtils.hasContent(obcDriverId) && !obcDriverId.equals(eventDriverId)) {
						return false;
					}
					DTDateTime associationTime = obc.getAssociationTime();
					if (associationTime == null) {
						return false;
					}
					// Any event at or after the association time passes (the difference is
					// negative), as does one up to 60,000 ms before it. Example: association at
					// 100,000 and event at 45,000 gives 55,000 ≤ 60,000, so the entry is
					// attributable.
					if (associationTime.getTime() - eventTime.getTime() <= EVENT_BEFORE_ASSOCIATION_GRACE_MS) {
						attributable = true;
					}
				}
			}
		}

		return attributable;
	}

	private String generateMessageForVehicleMenuList(boolean isCelloAutomaticLinkTrailerActive, boolean isLinkedVehicle,
			boolean isBetweenPrePost, boolean canPerformVehicle) {
		String message = "";
		if (isCelloAutomaticLinkTrailerActive) {
			return "";
		}
		if (isOnSleeper()) {
			message = String.format("%1$s\n%2$s%3$s\n",
					mApplicationContext.getString(R.string.vehicle_option_list_not_available),
					mApplicationContext.getString(R.string.vehicle_option_list_reason),
					mApplicationContext.getString(R.string.vehicle_option_list_must_not_be_in_sleeper_berth));
		} else if (isOnDrive()) {
			message = String.format("%1$s\n%2$s%3$s\n",
					mApplicationContext.getString(R.string.vehicle_option_list_not_available),
					mApplicationContext.getString(R.string.vehicle_option_list_reason),
					mApplicationContext.getString(R.string.vehicle_option_list_must_not_be_in_drive));
		} else if (!isLinkedVehicle && isBetweenPrePost && canPerformVehicle && !IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
			message = String.format("%1$s\n%2$s%3$s\n",
					mApplicationContext.getString(R.string.vehicle_option_list_cannot_disconnect),
					mApplicationContext.getString(R.string.vehicle_option_list_reason),
					mApplicationContext.getString(R.string.vehicle_option_list_must_not_be_in_between_pre_post_inspection));
		}
		return message;
	}

	private void startPushConfig() {
		new UpdateObcConfigWorker(getLinkedObc().getVehicleName()).execute();
	}

	private boolean isOnDrive() {
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		return driverLog != null && driverLog.getCurrentDutyStatus() == 2;
	}

	private boolean isOnOnDutyNotDriving() {
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		return driverLog != null && driverLog.getCurrentDutyStatus() == 3
				&& !driverLog.checkLatestYardMoveStatus(DTDateTime.now());
	}

	private boolean isOnSleeper() {
		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		return driverLog != null && driverLog.getCurrentDutyStatus() == 1;
	}

	public float getVehicleFinalOdometer() {
		AvlData lastAvlData = IgnitionGlobals.getLastAvlData();
		if (lastAvlData != null) {
			return lastAvlData.getOdometer();
		}
		LinkedObc linkedObc = getLinkedObc();
		AvlsObcEntry lastObcAvls = linkedObc.getLastObcAvls();
		return lastObcAvls != null && linkedObc.getSerialNoLong() == lastObcAvls.getSerialNumber()
				? lastObcAvls.getOdometer() : 0.0F;
	}

	public float getVehicleFinalEngineHours() {
		AvlData lastAvlData = IgnitionGlobals.getLastAvlData();
		if (lastAvlData != null) {
			return lastAvlData.getTotalEngineHours();
		}
		LinkedObc linkedObc = getLinkedObc();
		AvlsObcEntry lastObcAvls = linkedObc.getLastObcAvls();
		return lastObcAvls != null && linkedObc.getSerialNoLong() == lastObcAvls.getSerialNumber()
				? lastObcAvls.getTotalEngineHours() : 0.0F;
	}

	@Override
	public void handler(BusEvent event, EventData data) {
		if (event == BusEvent.VehicleConnected) {
			mVehicleConnection.vehicleConnectionHandler(data);
		}
	}

	public VehicleConnection getVehicleConnection() {
		return mVehicleConnection;
	}

	public int getObcCommunicationFrequency() {
		LinkedObc linkedObc = mLinkedObc;
		if (linkedObc != null && linkedObc.isAssociatedToDriver()) {
			return 0;
		}
		if (IgnitionGlobals.isForceCommunicateWithObc()) {
			return 0;
		}
		// The interval setting is multiplied by 60, so it is in minutes and the result in seconds;
		// 0 is returned while associated or when forced communication is on.
		return mSettingModule.getDisassociatedObcConnectionInterval() * 60;
	}

	public Pair<String, String> getVehicleDataReportingInfo() {
		String serialNumber = mLinkedObc.getSerialNumber();
		String deviceType = mLinkedObc.getTelematicsDeviceType().name();
		// Only serials starting with "40" on an XRS relay are reported, with the prefix removed.
		// Example: "40123" becomes "123" with the device type "Relay"; every other device reports
		// an empty serial.
		if (StringUtils.hasContent(serialNumber) && serialNumber.startsWith(XRS_NEW_RELAY_RNA_SERIAL_NUMBER_PREFIX)
				&& deviceType.equals(IObc.TelematicsDeviceType.XRSRelay.name())) {
			deviceType = XRS_RELAY_RNA;
			try {
				serialNumber = serialNumber.substring(2);
			} catch (Exception e) {
				Logger.get().e(LOG_TAG, "postVehicleDataReportingInfo(): TGT Number is empty or invalid! : ", e);
			}
		} else {
			serialNumber = "";
		}
		return new Pair<>(serialNumber, deviceType);
	}

	public void saveVehicleTypesAndTrailerTypes(List<String> vehicleTypes, List<String> trailerTypes) {
		if (vehicleTypes != null && !vehicleTypes.isEmpty()) {
			mRecStoreUtils.writeTextStorage(RECORD_STORE_VEHICLE_TYPES, new ArrayList<>(vehicleTypes));
		} else {
			mRecStoreUtils.removeAllRecords(RECORD_STORE_VEHICLE_TYPES);
		}
		if (trailerTypes != null && !trailerTypes.isEmpty()) {
			mRecStoreUtils.writeTextStorage(RECORD_STORE_TRAILER_TYPES, new ArrayList<>(trailerTypes));
		} else {
			mRecStoreUtils.removeAllRecords(RECORD_STORE_TRAILER_TYPES);
		}
	}

	public void saveFirstDriverAssociationTime(DTDateTime associationTime) {
		if (associationTime != null) {
			mRecStoreUtils.writeTextStorage(RECORD_STORE_DRIVER_ASSOCIATION,
					new ArrayList<>(Collections.singletonList(Long.toString(associationTime.getTime()))));
		} else {
			mRecStoreUtils.removeAllRecords(RECORD_STORE_DRIVER_ASSOCIATION);
		}
	}

	public DTDateTime readFirstDriverAssociationTime() {
		List<String> data = mRecStoreUtils.readTextStorage(RECORD_STORE_DRIVER_ASSOCIATION);
		if (data.size() > 0) {
			return new DTDateTime(Long.parseLong(data.get(0)));
		}
		// With nothing stored, a default DTDateTime is returned instead of null.
		return new DTDateTime();
	}

	public void convertStringToVehicleTypesAndTrailerTypes(List<TransportationCategoryType> vehicleTypes,
			List<TransportationCategoryType> trailerTypes) {
		mVehicleTypesMap = new HashMap<>();
		mTrailerTypesMap = new HashMap<>();
		if (vehicleTypes != null) {
			boolean defaultSet = false;
			for (TransportationCategoryType type : vehicleTypes) {
				VehicleType vehicleType = new VehicleType();
				if (vehicleType.parseFromType(type)) {
					mVehicleTypesMap.put(vehicleType.getTypeId(), vehicleType);
					// The first type that parses becomes the default; later ones with the same id
					// replace map entries but not the default.
					if (!defaultSet) {
						mDefaultVehicleType = vehicleType;
						defaultSet = true;
					}
				}
			}
		}
		if (trailerTypes != null) {
			boolean defaultSet = false;
			for (TransportationCategoryType type : trailerTypes) {
				TrailerType trailerType = new TrailerType();
				if (trailerType.parseFromType(type)) {
					mTrailerTypesMap.put(trailerType.getTypeId(), trailerType);
					if (!defaultSet) {
						mDefaultTrailerType = trailerType;
						defaultSet = true;
					}
				}
			}
		}
	}

	public VehicleType getVehicleType(String typeId) {
		Map<String, VehicleType> vehicleTypesMap = mVehicleTypesMap;
		return vehicleTypesMap == null ? null : vehicleTypesMap.get(typeId);
	}

	public TrailerType getTrailerType(String typeId) {
		Map<String, TrailerType> trailerTypesMap = mTrailerTypesMap;
		return trailerTypesMap == null ? null : trailerTypesMap.get(typeId);
	}

	public List<VehicleType> getVehicleTypes() {
		if (mVehicleTypesMap != null) {
			return new ArrayList<>(mVehicleTypesMap.values());
		}
		return null;
	}

	public List<TrailerType> getTrailerTypes() {
		if (mTrailerTypesMap != null) {
			return new ArrayList<>(mTrailerTypesMap.values());
		}
		return null;
	}

	/**
	 * Restores the vehicle types, the OBC connection and the vehicle state machine.
	 */
	public void resume() {
		PerformanceTimer timer = new PerformanceTimer();
		timer.start();
		Logger.get().d(LOG_TAG, "resume(): begin restore processing");

		mRecStoreUtils = RecStoreUtils.getInstance(mApplicationContext);
		List<String> vehicleTypeStrings = mRecStoreUtils.readTextStorage(RECORD_STORE_VEHICLE_TYPES);
		List<String> trailerTypeStrings = mRecStoreUtils.readTextStorage(RECORD_STORE_TRAILER_TYPES);
		List<TransportationCategoryType> vehicleTypes = new ArrayList<>();
		List<TransportationCategoryType> trailerTypes = new ArrayList<>();
		for (String json : vehicleTypeStrings) {
			vehicleTypes.add(new Gson().fromJson(json, TransportationCategoryType.class));
		}
		for (String json : trailerTypeStrings) {
			trailerTypes.add(new Gson().fromJson(json, TransportationCategoryType.class));
		}
		convertStringToVehicleTypesAndTrailerTypes(vehicleTypes, trailerTypes);

		LinkedObc linkedObc = getLinkedObc();
		String obcDeviceId = linkedObc.getObcDeviceId();
		boolean isAssociated = isVehicleAssociated();
		linkedObc.setAssociatedToDriver(isAssociated);

		if (StringUtils.hasContent(obcDeviceId)) {
			IObc obc = mObcManager.set(linkedObc.getTelematicsDeviceType(), obcDeviceId, mApplicationContext);
			// Neither associated to the driver nor linked to the device: continuous mode is turned
			// off, and the OBC is disconnected only if it is in continuous mode; a stale connected
			// flag is cleared without sending a disconnect.
			if (!isAssociated && !linkedObc.isAssociatedToDevice()) {
				if (obc != null) {
					if (obc.waitForLock()) {
						try {
							obc.setIsContinuousModeSupported(false);
							boolean inContinuousMode = obc.isInContinuousMode();
							if (!linkedObc.isConnected() && !inContinuousMode) {
								Logger.get().d(LOG_TAG, "resume(): OBC not in continuous mode and LinkedObc not connected.");
							} else {
								ConnectStats.incObcConnections(false);
								linkedObc.setConnected(false);
								if (inContinuousMode) {
									Logger.get().i(LOG_TAG, String.format(Locale.US,
											"OBC_DISCONNECT_TRACE: source=resume isAssociated=%1$b thread=%2$s callerChain=[%3$s]",
											isAssociated, Thread.currentThread().getName(),
											buildDisconnectCallerChain(Thread.currentThread().getStackTrace())));
									obc.disconnect();
								} else {
									Logger.get().d(LOG_TAG,
											"resume(): LinkedObc was marked connected but OBC not in continuous mode \u2014 clearing stale state without sending disconnect.");
								}
							}
						} finally {
							obc.releaseLock();
						}
					} else {
						Logger.get().e(LOG_TAG, "resume(): Timeout waiting for lock. Unable to disconnect from OBC.");
					}
				}
			} else if (obc != null) {
				if (obc.waitForLock()) {
					try {
						obc.setIsContinuousModeSupported(true);
						obc.connect();
					} finally {
						obc.releaseLock();
					}
				} else {
					Logger.get().e(LOG_TAG, "resume(): Timeout waiting for lock. Unable to connect to OBC.");
				}
			}

			if (obc != null) {
				// For a device whose communication is not accessible, the disassociate is deferred
				// by marking the command as needed instead of sending it now; a later
				// associateVehicle() marks a newer generation and so supersedes it.
				if (!isAssociated && !obc.isCommunicationAccessible()) {
					linkedObc.setDriverAssociationCommandNeeded(true);
					Logger.get().d(LOG_TAG,
							"resume(): deferring DISASSOCIATE to ObcCommunicationTask for black-box device; setDriverAssociationCommandNeeded=true (will be consumed by canSendPendingBlackBoxDisassociate() once DATA channel opens, or superseded by associateVehicle() ASSOCIATE if driver selects a vehicle first).");
				} else {
					sendResumeDriverAssociationAndClearIfCurrent(linkedObc, obc, isAssociated);
				}
			}

			if (isAssociated) {
				String truckName = "";
				Tractor tractor;
				if (StringUtils.hasContent(obcDeviceId) && (tractor = Fleet.getInstance().getTractorByAddress(obcDeviceId)) != null) {
					truckName = tractor.getName();
				}
				String driverId = "";
				IDriverLog driverLog = mDriverLogManager.getDriverLog();
				if (driverLog != null) {
					driverId = driverLog.getDriverId();
				}
				// The vehicle name or reseller id may not be known yet on resume, so Pridatra
				// start is retried on the main handler.
				startPridatraOnResumeWithRetry(obcDeviceId, driverId);
				startVehicleDataReporting(truckName, driverId);
			}
		}

		// The state machine is created on first use, so it may be started here for the first time,
		// after the OBC state above has been restored.
		getVehicleStateMachine().restore();

		Logger.get().d(LOG_TAG, String.format(Locale.US, "resume(): Total processing time: %1$.6f seconds",
				timer.getElapsedTimeAtThisPointFromStart()));
	}

	/**
	 * Determines from the driver log whether the linked vehicle is associated to the driver.
	 *
	 * @return true if the last vehicle association entry is an association with the linked serial number
	 */
	public boolean isVehicleAssociated() {
		String serialNumber = getLinkedObc().getSerialNumber();
		if (StringUtils.isEmpty(serialNumber)) {
			Logger.get().e(LOG_TAG, "isVehicleAssociated(): serial number is empty");
			return false;
		}

		IDriverLog driverLog = mDriverLogManager.getDriverLog();
		IVehicleAssociationDriverLogEntry lastEntry = null;
		if (driverLog != null) {
			lastEntry = (IVehicleAssociationDriverLogEntry) driverLog.getLastDriverLogEntryBeforeCertainTime(62, DTDateTime.now());
		}

		if (lastEntry != null) {
			Logger.get().z(LOG_TAG, String.format(Locale.US,
					"isVehicleAssociated(): Linked Serial Number: %1$s, Event Serial Number: %2$s Type: %3$s, Timestamp: %4$s",
					serialNumber, lastEntry.getSerialNumber(), lastEntry.getVehicleAssociationType(), lastEntry.getTimestamp()));
		} else {
			Logger.get().e(LOG_TAG, "isVehicleAssociated(): Linked Serial Number: " + serialNumber
					+ " No vehicle association event found in driver log");
		}

		// Long.parseLong throws on a non-numeric serial number; empty ones were already rejected
		// above. The last association-type entry (62) before now must be an association (1) for
		// this exact serial.
		return lastEntry != null
				&& lastEntry.getSerialNumber() == Long.parseLong(serialNumber)
				&& lastEntry.getVehicleAssociationType() == 1;
	}

	/**
	 * Marks a post-sync association as in flight. Must be paired with
	 * {@link #endPostSyncAssociation()} in a {@code finally} block.
	 */
	public void beginPostSyncAssociation() {
		mPostSyncAssociationInFlight.incrementAndGet();
	}

	/** Ends the post-sync association scope started by {@link #beginPostSyncAssociation()}. */
	public void endPostSyncAssociation() {
		mPostSyncAssociationInFlight.decrementAndGet();
	}

	/**
	 * Convenience overload of {@link #reconcileVehicleAssociationRecord(IVehicleAssociationEventData.EventSourceType, boolean)}
	 * that does not publish the association events.
	 */
	public boolean reconcileVehicleAssociationRecord(IVehicleAssociationEventData.EventSourceType trigger) {
		return reconcileVehicleAssociationRecord(trigger, false);
	}

	/**
	 * Writes the missing vehicle association entry when the linked OBC is associated to the
	 * logged-in driver but the driver log has no association record.
	 *
	 * @return true if the missing entry was written
	 */
	public boolean reconcileVehicleAssociationRecord(IVehicleAssociationEventData.EventSourceType trigger, boolean publishVehicleAssociationChangedEvent) {
		// Defer while a post-sync association is in flight.
		if (mPostSyncAssociationInFlight.get() > 0) {
			Logger.get().d(LOG_TAG, String.format(Locale.US,
					"reconcileVehicleAssociationRecord(): a post-sync association is in flight; "
							+ "deferring this reconciliation (trigger=%1$s)", trigger));
			return false;
		}

		// Single-flight
		if (!mReconciliationInFlight.compareAndSet(false, true)) {
			Logger.get().w(LOG_TAG, String.format(Locale.US,
					"reconcileVehicleAssociationRecord(): a reconciliation is already in flight; "
							+ "skipping this call (trigger=%1$s)", trigger));
			return false;
		}

		try {
			LinkedObc obc = getLinkedObc();

			if (!obc.hasLinkedObc() || !obc.isAssociatedToDriver()
					|| !LoginApplication.getInstance().isLogin()) {
				return false;
			}

			// The handshake has not been acknowledged yet; let it finish.
			LinkedObc.DriverAssociationPendingState pendingState = obc.getDriverAssociationPendingState();
			// A connected OBC still waiting for the association command has not acknowledged it,
			// so writing a record now could record an association that never completes; a pending
			// state flagged as a recovery-only refresh does not block the repair.
			if (obc.isConnected() && pendingState.isNeeded() && !pendingState.isRecoveryRefreshOnly()) {
				Logger.get().d(LOG_TAG, String.format(Locale.US,
						"reconcileVehicleAssociationRecord(): OBC is connected and still needs the driver-association "
								+ "command (isConnected=%1$s, isDriverAssociationCommandNeeded=%2$s); the handshake has "
								+ "not been acknowledged, declining to repair (trigger=%3$s)",
						obc.isConnected(), pendingState.isNeeded(), trigger));
				return false;
			}

			// A record already exists, nothing to repair.
			if (isVehicleAssociated()) {
				return false;
			}

			IDriverLog driverLog = mDriverLogManager.getDriverLog();

			if (driverLog == null) {
				Logger.get().e(LOG_TAG, "reconcileVehicleAssociationRecord(): driver log not "
						+ "available; cannot repair the missing VEHICLE_ASSOCIATION record");
				return false;
			}

			Logger.get().w(LOG_TAG, String.format(Locale.US,
					"reconcileVehicleAssociationRecord(): OBC %1$s is associated to the driver but no "
							+ "ASSOCIATE record exists; writing the missing entry (trigger=%2$s)",
					obc.getSerialNumber(), trigger));

			AvlData avl = IgnitionGlobals.getValidatedAvl();
			float finalOdometer = -1;
			boolean noFinalAvlData = true;

			if (avl != null) {
				finalOdometer = avl.getOdometer();
				noFinalAvlData = false;
			}

			// The repair entry uses the original association time when known, so the driver log
			// places it where the association happened instead of at the repair time.
			final DTDateTime writtenAt = obc.getAssociationTime() != null ? obc.getAssociationTime() : DTDateTime.now();

			try {
				mDriverLogUtils.createVehicleAssociationDriverLogEntryOrThrow(driverLog, writtenAt, obc.getSerialNoLong(),
						finalOdometer, noFinalAvlData ? 1 : 0, 0, 1);
			} catch (Exception e) {
				Logger.get().e(LOG_TAG, String.format(Locale.US,
						"reconcileVehicleAssociationRecord(): failed to write the repair ASSOCIATE entry; "
								+ "the driver log still diverges from the OBC association state (trigger=%1$s)",
						trigger), e);
				return false;
			}

			if (publishVehicleAssociationChangedEvent) {
				// A failing post is logged and swallowed so that the bus event below is still
				// published and the method still reports the written entry.
				try {
					mPubSub.post(new VehicleAssociationChanged(1, 0, trigger));
				} catch (Exception e) {
					Logger.get().e(LOG_TAG, "Failed to post VehicleAssociationChanged event", e);
				}

				VehicleAssociationEventData data = new VehicleAssociationEventData();
				data.setAssociationType(1);
				data.setSourceType(trigger);
				data.setEventTime(writtenAt);
				EventBus.publish(BusEvent.VehicleAssociation, data);
			}

			return true;
		} finally {
			mReconciliationInFlight.set(false);
		}
	}

	public boolean isVehicleAllowTrailerInspection() {
		LinkedObc obc = getLinkedObc();
		if (obc.isAssociatedToDriver()) {
			long tractorSerialNo = obc.getSerialNoLong();
			Tractor truck = Fleet.getInstance().getTractor(tractorSerialNo);

			return truck == null || truck.isAllowTrailerInspection();
		}

		return true;
	}

	public boolean isKeepSameVehicle(String driverId) {

		List<String> data = mRecStoreUtils.readTextStorage(SFN_DVIR_KEEPSAMEVEHICLE + driverId);
		// An empty or unparsable record means false.
		return !data.isEmpty() ? StringUtils.toBoolean(data.get(0), false) : false;
	}

	public void updateKeepSameVehicleSetting(String driverId, boolean enabled) {
		List<String> content = new ArrayList<>();
		content.add(String.valueOf(enabled));
		RecStoreUtils.getInstance(mApplicationContext).writeTextStorage(SFN_DVIR_KEEPSAMEVEHICLE + driverId, content);
	}

	public TrailerType getDefaultTrailerType() {
		return mDefaultTrailerType;
	}

	public VehicleType getDefaultVehicleType() {
		return mDefaultVehicleType;
	}

	private DiscoverTruckWorker getDiscoverTruckWorker() {
		synchronized (mDiscoverySyncObject) {
			if (mDiscoverTruckWorker == null) {
				IFeedbackSink feedbackSink = new IFeedbackSink() {
					@Override
					public int processFeedback(int console, String feedback, boolean showToast, Object extraData) {
						return 0;
					}
				};
				// The worker starts running as soon as it is created, on the shared thread pool.
				mDiscoverTruckWorker = new DiscoverTruckWorker(feedbackSink);
				mDiscoverTruckWorker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

		return mDiscoverTruckWorker;
	}

	private VehicleStateMachine getVehicleStateMachine() {

		synchronized (mVehicleStateMachineSyncObject) {
			if (mVehicleStateMachine == null) {
				Logger.get().d(LOG_TAG, "getVehicleStateMachine(): creating new state machine");
				IFunction0<LinkedObc> linkedObcSupplier = new IFunction0<LinkedObc>() {
					@Override
					public LinkedObc call() {
						return getLinkedObc();
					}
				};
				mVehicleStateMachine = new VehicleStateMachine(linkedObcSupplier, this);
				Logger.get().d(LOG_TAG, "getVehicleStateMachine(): starting new state machine: " + this);
				mVehicleStateMachine.start();
			}
			return mVehicleStateMachine;
		}
	}

	private void setupVehicleStateMachine() {
		Logger.get().d(LOG_TAG, "setupVehicleStateMachine(): begin: " + this);
		// Any previous state machine is closed; a new one is created lazily by
		// getVehicleStateMachine().
		cleanupVehicleStateMachine();
		Logger.get().d(LOG_TAG, "setupVehicleStateMachine(): end: " + this);
	}

	/**
	 * This callback is called by the vehicle state machine when the vehicle is associated and the
	 * OBC configuration fails to send or the OBC configuration is null.
	 */
	@Override
	public void handleVehicleAssociationWithFailedObcConfig() {
		if (updateObcInfo()) {
			// Check whether the linked vehicle is ELD-capable. If not, post an event to notify the system that ELD cannot function properly.
			InfoObcEntry infoObcEntry = getLinkedObc().getInfoObcEntry();
			Tractor tractor = Fleet.getInstance().getTractor(getLinkedObc().getSerialNoLong());
			Driver driver = LoginApplication.getInstance().getDriver();
			int hostMode = mConfig.getHosModule().getHostMode();
			boolean isVehicleEld = tractor != null && tractor.isEldVehicle();

			// The unsupported-version event is raised when the OBC is not ELD capable, the driver
			// is not ELD exempt, and either host mode 2 is active or the vehicle is an ELD
			// vehicle.
			if ((!infoObcEntry.isEldCapable(hostMode)) && (driver == null || !driver.isEldExempt()) &&
					(hostMode == 2 || isVehicleEld)) {
				mPubSub.post(new UnsupportedObcVersionDetected());
			// Check whether the OBC configuration type matches the vehicle's ELD setting. If not, create a remark.
			} else if (isVehicleEld != infoObcEntry.isEldVehicle(hostMode)) {
				IDriverLog driverLog = mDriverLogManager.getDriverLog();
				String vehicleType = infoObcEntry.isEldVehicle(hostMode) ? mApplicationContext.getString(R.string.vehicle_eld) :
						mApplicationContext.getString(R.string.vehicle_aobrd);
				String remark = String.format(mApplicationContext.getString(R.string.vehicle_offline_obc_configuration_unavailable), vehicleType);
				mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, 2, remark);
			}
		}
	}

	private void cleanupVehicleStateMachine() {
		synchronized (mVehicleStateMachineSyncObject) {
			if (mVehicleStateMachine != null) {
				Logger.get().d(LOG_TAG, "cleanupVehicleStateMachine(): cleaning up previous state machine: " + this);
				Logger.get().d(LOG_TAG, "cleanupVehicleStateMachine(): begin: " + this);
				mVehicleStateMachine.close();
				mVehicleStateMachine = null;
				Logger.get().d(LOG_TAG, "cleanupVehicleStateMachine(): end: " + this);
			}
		}
	}

	/**
	 * @return the current state, or 4096 if the state could not be determined.
	 */
	public int getState() {
		State activeState = getVehicleStateMachine().getActiveState();
		return (activeState == null) ? 4096 : activeState.getId();
	}

	/**
	 * Determines if the vehicle is in the specified state.
	 *
	 * @param state the state to be checked
	 * @return <code>true</code> if the vehicle is in the specified state; <code>false</code> if the
	 * vehicle is not in the specified state
	 */
	public boolean isInState(int state) {
		// Treats the state ids as bit flags: true when every bit of the argument is set in the
		// current state. The fallback 4096 is returned when there is no active state.
		return (getState() & state) == state;
	}

	public boolean updateObcInfo() {
		IObc obc = mContainer.resolve(IObcManager.class).get();
		LinkedObc linkedObc = getLinkedObc();
		boolean isInfoValid = false;
		// Reads the OBC info up to MAX_OBC_LOCK_ATTEMPTS times with no delay in between; the
		// stored entry is null after every invalid read and is kept only on the first valid one.
		for (int i = 0; i < MAX_OBC_LOCK_ATTEMPTS; i++) {
			InfoObcEntry infoObc = obc != null ? obc.getInfo() : null;
			if (infoObc != null && infoObc.isInfoValid()) {
				linkedObc.setInfoObcEntry(infoObc);
				isInfoValid = true;
				break;
			} else {
				linkedObc.setInfoObcEntry(null);
			}
		}
		return isInfoValid;
	}

	public List<String> getDiagStrings() {

		List<String> diagStrings = new ArrayList<String>();

		State activeState = getVehicleStateMachine().getActiveState();
		diagStrings.add(String.format(Locale.US, "CurrentState: %1$s", activeState == null ? "null" : activeState.getName()));
		return diagStrings;
	}

	private void detectMotionView(AvlData avlData) {
		float minGpsSpeedRegardedAsMotion = mSettingModule.getMinGPSSpeedRegardedAsMotion();
		float minEcmSpeedRegardedAsMotion = mSettingModule.getMinECMSpeedRegardedAsMotion();
		boolean regardingGPS = mSettingModule.getAutoDutyStatusChangeRegardGPS();
		boolean regardingECM = mSettingModule.getAutoDutyStatusChangeRegardECM();
		if (regardingGPS || regardingECM) {
			if (avlData.isParsedOk()) { // Check for parsing errors before updating internal variables
				float ecmSpeed = avlData.getEcmSpeed();
				float gpsSpeed = avlData.getGpsSpeed();
				// Motion is active if GPS or ECM speeds are at least the configured minimums
				boolean isObcInMotion = (regardingECM && (ecmSpeed >= minEcmSpeedRegardedAsMotion))
						|| (regardingGPS && avlData.hasValidGps() && (gpsSpeed >= minGpsSpeedRegardedAsMotion));
				LinkedObc linkedObc = getLinkedObc();

				if (isObcInMotion) {
					IDriverLog driverLog = mDriverLogManager.getDriverLog();

					// without an associated vehicle, motion counts only in personal conveyance
					isObcInMotion = linkedObc.isAssociatedToDriver() || ((driverLog != null) &&
							driverLog.checkPersonalConveyanceStatusForPreviousTime(avlData.getDateTime()));
				}
				linkedObc.setVehicleInMotion(isObcInMotion);
				Logger.get().z(LOG_TAG, String.format(Locale.US, "detectMotionView(): ECM speed=%1$.2f, GPS speed=%2$.2f, in motion=%3$b",
					ecmSpeed, gpsSpeed, isObcInMotion));
			}
		}
	}

	/**
	 * True iff both the vehicle id and the reseller id required to start Pridatra are known.
	 *
	 * @param vehicleId	the current vehicle id
	 * @param resellerId the current reseller id
	 * @return true iff Pridatra can be started
	 */
	static boolean canStartPridatra(String vehicleId, String resellerId)
	{
		return !StringUtils.isEmpty(vehicleId) && !StringUtils.isEmpty(resellerId);
	}

	/**
	 * Starts Pridatra on resume, retrying briefly while the vehicle id or reseller id is not yet known.
	 *
	 * @param obcDeviceId the Bluetooth address of the linked OBC
	 * @param driverId driver id that's currently logged in
	 */
	private void startPridatraOnResumeWithRetry(String obcDeviceId, String driverId)
	{
		startPridatraOnResumeWithRetry(obcDeviceId, driverId, 1);
	}

	private void startPridatraOnResumeWithRetry(String obcDeviceId, String driverId, int currentAttempt)
	{
		String truckName = "";
		long   truckSid = 0;
		Tractor tractor;
		if (StringUtils.hasContent(obcDeviceId) && (tractor = Fleet.getInstance().getTractorByAddress(obcDeviceId)) != null) {
			truckName = tractor.getName();
			truckSid = tractor.getVehicleSID();
		}
		final String vehicleId = truckName;
		final long vehicleSid = truckSid;

		decidePridatraResumeStart(
				currentAttempt,
				PRIDATRA_RESUME_RETRY_MAX_ATTEMPTS,
				vehicleId,
				mPridatraModule.getResellerId(),
				() -> startPridatra(vehicleId, driverId, vehicleSid),
				nextAttempt -> schedulePridatraResumeRetry(
						mMainThreadHandler,
						() -> startPridatraOnResumeWithRetry(obcDeviceId, driverId, nextAttempt)
				)
		);
	}

	/**
	 * Schedules the next Pridatra resume retry after {@link #PRIDATRA_RESUME_RETRY_DELAY_MS}.
	 *
	 * @param handler handler to schedule the retry on
	 * @param retry runnable that performs the retry
	 */
	static void schedulePridatraResumeRetry(Handler handler, Runnable retry)
	{
		handler.postDelayed(
				retry,
				PRIDATRA_RESUME_RETRY_DELAY_MS
		);
	}

	/**
	 * Starts Pridatra if the ids are known; otherwise schedules a retry until
	 * {@code maxAttempts} is reached.
	 *
	 * @param attempt 1-based attempt counter
	 * @param maxAttempts attempt ceiling
	 * @param vehicleId the vehicle id
	 * @param resellerId the reseller id
	 * @param startPridatra starts Pridatra
	 * @param scheduleRetry schedules the retry with the next attempt number
	 */
	static void decidePridatraResumeStart(
			int attempt,
			int maxAttempts,
			String vehicleId,
			String resellerId,
			Runnable startPridatra,
			IntConsumer scheduleRetry
	) {
		// Attempts are 1-based, so with a maximum of 3 the start is tried at most three times, two
		// seconds apart.
		if (canStartPridatra(vehicleId, resellerId)) {
			startPridatra.run();
		} else if (attempt >= maxAttempts) {
			Logger.get().w(LOG_TAG, "decidePridatraResumeStart(): giving up after "
					+ attempt + " attempts \u2014 vehicleId or resellerId still not populated "
					+ "(vehicleId empty=" + StringUtils.isEmpty(vehicleId)
					+ ", resellerId empty=" + StringUtils.isEmpty(resellerId) + "); Pridatra not started on resume.");
		} else {
			Logger.get().w(LOG_TAG, "decidePridatraResumeStart(): vehicleId or resellerId not yet populated "
					+ "on resume (attempt " + attempt + "/" + maxAttempts + ") \u2014 scheduling retry in "
					+ PRIDATRA_RESUME_RETRY_DELAY_MS + " ms.");
			scheduleRetry.accept(attempt + 1);
		}
	}

	private void startPridatra(String vehicleId, String driverId, long vehicleSid) {

		String resellerId = mPridatraModule.getResellerId();
		if (!canStartPridatra(vehicleId, resellerId)) {
			Logger.get().w(LOG_TAG, "startPridatra(): skipping \u2014 vehicleId or resellerId not yet populated "
					+ "(vehicleId empty=" + StringUtils.isEmpty(vehicleId)
					+ ", resellerId empty=" + StringUtils.isEmpty(resellerId)
					+ "); Pridatra will be (re)started when associateVehicle() is called post-sync.");
			return;
		}

		PridatraConfiguration configuration = new PridatraConfiguration();
		configuration.setUseSdkIntegration(mPridatraModule.isActive())
				.setOverrideFilePath(new File(PermissionUtils.getFolder(""), "Dorderix/XRS").getAbsolutePath());

		// set the top and bottom padding
		SharedPreferences preferences = mApplicationContext.getSharedPreferences("ScreenConfigurationPreferences", Context.MODE_PRIVATE);
		PridatraParameters parameters = new PridatraParameters();
		boolean buildEnvironment = SettingsApplication.getBuildEnvironment();
		// Outside the build environment, ids are sent in upper case and the fleet id comes from
		// the settings module.
		parameters.setVehicleId(!buildEnvironment ? vehicleId.toUpperCase() : vehicleId)
				.setDriverId(!buildEnvironment ? driverId.toUpperCase() : driverId)
				.setFleetId(buildEnvironment ? DeviceSession.getInstance().getSecondaryCompanyId() : mSettingModule.getUnityGuid())
				.setUserId(mPridatraModule.getUserId())
				.setUserToken(mPridatraModule.getUserToken())
				.setResellerId(mPridatraModule.getResellerId())
				.setVehicleSid(String.valueOf(vehicleSid))
				.setTopPadding(preferences.getInt("TopPadding", 0))
				.setBottomPadding(preferences.getInt("BottomPadding", 0));

		// Printing the Logs
		Logger.get().v(LOG_TAG, "startPridatra(): Starting Pridatra");

		mContainer.resolve(IPridatra.class).start(mApplicationContext, configuration, parameters);
	}

	private void stopPridatra() {
		// Printing the Logs
		Logger.get().v(LOG_TAG, "stopPridatra(): begin");

		mContainer.resolve(IPridatra.class).stop(mApplicationContext);
	}

	private void startVehicleDataReporting(String vehicleId, String driverId) {
		if (VehicleDataReportingModule.isSupported() && (StringUtils.hasContent(vehicleId))) {

			// Cancel any existing reporting, and restart.
			stopVehicleDataReporting();

			// Printing the Logs
			Logger.get().v(LOG_TAG, "startVehicleDataReporting(): Starting vehicle data reporting");

			VehicleDataReportingParameters parameters =
					new VehicleDataReportingParameters(VehicleDataReportingModule.getUrl(),
							(StringUtils.isEmpty(driverId)) ? "" : driverId,    // Driver ID is required, default to empty string.
							vehicleId,
							DeviceSession.getInstance().getDeviceId());

			mContainer.resolve(IVehicleDataReporting.class).start(mApplicationContext, parameters);
		}
	}

	private void stopVehicleDataReporting() {
		// Printing the Logs
		Logger.get().v(LOG_TAG, "stopVehicleDataReporting(): Stopping vehicle data reporting");

		mContainer.resolve(IVehicleDataReporting.class).stop(mApplicationContext);
	}

	public boolean isPerfMonEnabled() {
		return mContainer.resolve(IPerformanceMonitoring.class).isEnabled(mApplicationContext);
	}

	@Override
	public void onProviderEnabled(String provider) {}

	/**
	 * As soon as the location provider is disabled we forget whatever we know about motion and start over,
	 * including the last received gps location timestamp.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		mLocationSpeedList.clear();
		mIsMobileInMotion = false;
		mLastMobileGpsReceivedTimestamp = null;
	}

	@Override
	public void onLocationReceived(GpsLocation gpsLocation) {
		if ((gpsLocation != null) && gpsLocation.isValidGps()) {
			// Get the speed
			float currentSpeed = gpsLocation.getGpsSpeedMph();
			float speedThresholdRegardedAsMotion = mSettingModule.getMinGPSSpeedRegardedAsMotion();
			int locationSpeedListSize = mLocationSpeedList.size();
			// Store the newest received speed
			mLastMobileGpsReceivedTimestamp = DTDateTime.now();
			mLocationSpeedList.add(currentSpeed);
			// Read through the previously stored speeds once at least 4 are stored
			int numberValuesHigherThanThreshold = 0;
			// The size is taken before the newest speed is added, so only the earlier speeds are
			// examined and the newest one waits for the next fix. Example: with 4 stored speeds
			// all ≥ threshold, motion becomes true and the oldest is dropped, keeping the list at
			// 4 plus the new one.
			if (locationSpeedListSize >= MIN_SIZE_STORED_LOCATION_SPEEDS) {
				for (int i = 0; i < locationSpeedListSize; i++) {
					// Speed value at least the threshold? Then raise counter
					boolean speedValueHigherThanThreshold = mLocationSpeedList.get(i) >= speedThresholdRegardedAsMotion;
					if (speedValueHigherThanThreshold) {
						numberValuesHigherThanThreshold++;
					}
					// Speed value below threshold? Then exit the loop
					else {
						// A single speed below the threshold clears motion at once, while setting
						// it needs all four examined speeds at or above the threshold.
						mIsMobileInMotion = false;
						numberValuesHigherThanThreshold = 0;
						break;
					}
				}
				// Drops the oldest speed once the window is full, so the list never grows past
				// MIN_SIZE_STORED_LOCATION_SPEEDS + 1 entries.
				mLocationSpeedList.remove(0);
			}
			// If we read only speed values at least the threshold, then we have motion
			if (numberValuesHigherThanThreshold >= MIN_SIZE_STORED_LOCATION_SPEEDS) {
				mIsMobileInMotion = true;
			}
		}
	}

	/**
	 * For an associated vehicle, returns the mobile GPS motion state while the ECM speed is active and
	 * the OBC motion state otherwise. Without an associated vehicle, the mobile GPS motion state is used
	 * if GPS motion detection is enabled; otherwise <code>false</code> is returned.
	 *
	 * @return <code>true</code> if in motion, <code>false</code> otherwise
	 */
	public boolean isInMotion() {
		LinkedObc linkedObc = getLinkedObc();
		if (linkedObc.isAssociatedToDriver()) {
			DiagnosticMalfunctionMonitorThread dmMonitor = DiagnosticMalfunctionMonitorThread.getInstance();
			// While the ECM speed is active, the mobile GPS motion state is used instead of the
			// OBC motion state.
			if (dmMonitor.isEcmSpeedActive()) {
				return isMobileInMotion();
			} else {
				return linkedObc.isVehicleInMotion();
			}
		}
		// Has the feature been turned off?
		else if (mSettingModule.isGpsMotionDetectionEnabled()) {
			return isMobileInMotion();
		// Feature turned off. We cannot detect motion of the mobile.
		} else {
			return false;
		}
	}

	/**
	 * Determines if the mobile device is in motion.
	 *
	 * <p>
	 * <code>False</code> is returned when no mobile GPS location has been received or the last one is
	 * older than the mobile GPS age limit; otherwise the last known motion state is returned.
	 * </p>
	 *
	 * @return <code>true</code> if the mobile device is in motion, <code>false</code> otherwise.
	 */
	public boolean isMobileInMotion() {

		boolean isInMotion = false;
		if (mLastMobileGpsReceivedTimestamp != null) {

			int maxAgeSeconds = MobileGPSRequestManager.getInstance().getMobileGpsAgeLimit();
			DTTimeSpan ageSpan = new DTTimeSpan(mLastMobileGpsReceivedTimestamp);
			// A fix at or past the age limit counts as no motion, and the stored flag is cleared
			// so that a later fresh fix has to rebuild it.
			if (ageSpan.getTotalSeconds() < maxAgeSeconds) {
				isInMotion = mIsMobileInMotion;
			} else if (mIsMobileInMotion) {
				// indicate that we are not in motion if the last mobile GPS received timestamp is old
				Logger.get().v(LOG_TAG, "isMobileInMotion(): mobile GPS is aged - indicating we are not in motion");
				mIsMobileInMotion = false;
			}
		}
		return isInMotion;
	}

	/**
	 * Restores the OBC for the vehicle that is already stored in the LinkedObc.
	 */
	private void restoreObcForSameVehicleSetting() {
		LinkedObc linkedObc = getLinkedObc();
		// Re-create the OBC object
		mObcManager.set(linkedObc.getTelematicsDeviceType(), linkedObc.getObcDeviceId(), mApplicationContext);
	}

	/**
	 * Builds a short, single-line summary of the caller chain behind a disconnect for the
	 * {@code OBC_DISCONNECT_TRACE} log.
	 *
	 * <p>Each frame is reduced to {@code ClassName#method:line}. The first three frames are
	 * skipped and at most 6 frames are included.</p>
	 *
	 * @param stackTrace the current stack trace
	 * @return a one-line summary suitable for embedding in a single log message
	 */
	private static String buildDisconnectCallerChain(StackTraceElement[] stackTrace) {

		StringBuilder chain = new StringBuilder();
		int firstUsefulFrame = 3;
		int maxFrames = 6;

		// Skips the first three frames and keeps at most six. Example: a stack of 20 frames yields
		// frames 3 to 8.
		for (int i = firstUsefulFrame; i < stackTrace.length && i < firstUsefulFrame + maxFrames; i++) {

			if (chain.length() > 0) {
				chain.append(" \u2190 ");
			}

			StackTraceElement frame = stackTrace[i];
			String cls = frame.getClassName();
			cls = cls.substring(cls.lastIndexOf('.') + 1);

			chain.append(cls).append('#').append(frame.getMethodName()).append(':').append(frame.getLineNumber());
		}

		return chain.toString();
	}

	/**
	 * A driver-association handshake for an OBC and a driver login.
	 */
	static final class DriverAssociationHandshake {
		private final boolean mIsAcked;
		private final String mObcDeviceId;
		private final DTDateTime mLoginTime;

		DriverAssociationHandshake(boolean isAcked, String obcDeviceId, DTDateTime loginTime) {
			mIsAcked = isAcked;
			mObcDeviceId = obcDeviceId;
			mLoginTime = loginTime;
		}

		boolean isAcked() {
			return mIsAcked;
		}

		String getObcDeviceId() {
			return mObcDeviceId;
		}

		DTDateTime getLoginTime() {
			return mLoginTime;
		}
	}
}
