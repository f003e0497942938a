package com.pelrarel.ignition.application.hos;
import android.content.Intent;
import android.os.Handler;

import com.dorderix.busevents.contract.application.AssignedCarrierChanged;
import com.dorderix.busevents.contract.application.DriverLoginCompleted;
import com.dorderix.busevents.contract.application.EngineStateChanged;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.application.VehicleMotionStateChanged;
import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.busevents.contract.obc.EngineStateChangeReceived;
import com.dorderix.busevents.contract.obc.HosStateChangeEntryReceived;
import com.dorderix.common.contract.application.IMobileAPICommand;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.OperatingZone;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.api.MobileAPIApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.statemachine.changedutystatus.ChangeDutyStatusStateMachine;
import com.pelrarel.ignition.application.hos.util.OperatingZoneUtils;
import com.pelrarel.ignition.application.hos.worker.LowOnDutyTimeChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.RuleSetDetailConfirmationActivity;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedDeque;

/**
 * Serves HOS commands from the mobile API and listens for bus and IPC events. Teardown in
 * onDestroy must release everything this class subscribes or registers.
 */
public class HOSApplication extends BaseHOSApplication implements IMobileAPICommand, IBusEventHandler {
	private static final String LOG_TAG;

	private ChangeDutyStatusStateMachine mChangeDutyStatusStateMachine; // The state machine for the change duty status process.

	private final RoadnetManifestStateReceiver mRoadnetManifestStateReceiver = new RoadnetManifestStateReceiver();
	// One-time publication events
	private boolean mHasAlreadyPostedOZEventDriver = false;
	private boolean mHasAlreadyPostedOZEventCoDriver = false;

	/** Operating zone automatically detected */
	private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDeque;
	/**
	 * A non-empty deque means a detected zone change is still pending for that driver. At most one
	 * record is queued per driver at a time.
	 */
	private static final ConcurrentLinkedDeque<OperatingZoneChangeRecord> mOperatingZoneChangeDequeCoDriver;
	/** Operating zone manually changed */
	private volatile boolean mDriverOzManuallyChanged = false;
	private volatile boolean mCoDriverOzManuallyChanged = false;

	private final IPubSub mPubSub = mContainer.resolve(IPubSub.class);
	private final Handler mMainThreadHandler = mContainer.resolve(MainHandler.class);

	// Events
	private IEvent<HosStateChangeEntryReceived> mHosStateChangeEntryReceivedEvent;
	private IEvent<EngineStateChanged> mEngineStateChangedEvent;  // Engine state changed event from the application layer.
	private IEvent<EngineStateChangeReceived> mEngineStateChangeReceivedEvent;  // Engine state changed event from the OBC.
	private IEvent<ObcConnectionChanged> mObcConnectionChangedEvent;
	private IEvent<VehicleMotionStateChanged> mMotionStateChangedEvent;
	private IEvent<AvlDataReceived> mAvlDataReceivedEvent;
	private IEvent<AvlDataReceived> mAvlDataReceivedEventForYardMove;
	private IEvent<AssignedCarrierChanged> mDriverCarrierChangedEvent;
	private IEvent<DriverLoginCompleted> mDriverLoginCompletedEvent;

	@Override
	public void onDestroy() {
		// Skipping here keeps teardown from running on an instance that was never set up, or
		// twice. It also avoids closing a null state machine.
		if (!isSetUp()) {
			Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
			return;
		}

		Logger.get().v(LOG_TAG, "onDestroy()");
		// This block runs later on the main thread, so the unsubscribes may finish after the rest
		// of onDestroy and after setIsSetUp(false). Code below must not depend on them having
		// happened.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				// Unsubscribe from events. Note: events must be unsubscribed on the UI thread!
				mPubSub.unsubscribe(mHosStateChangeEntryReceivedEvent);
				mHosStateChangeEntryReceivedEvent = null;
				mPubSub.unsubscribe(mEngineStateChangedEvent);
				mEngineStateChangedEvent = null;
				mPubSub.unsubscribe(mEngineStateChangeReceivedEvent);
				mEngineStateChangeReceivedEvent = null;
				mPubSub.unsubscribe(mObcConnectionChangedEvent);
				mObcConnectionChangedEvent = null;
				mPubSub.unsubscribe(mMotionStateChangedEvent);
				mMotionStateChangedEvent = null;
				mPubSub.unsubscribe(mAvlDataReceivedEvent);
				// Both AVL subscriptions are released. Only mAvlDataReceivedEvent is nulled
				// afterwards.
				mPubSub.unsubscribe(mAvlDataReceivedEventForYardMove);
				mAvlDataReceivedEvent = null;

				mPubSub.unsubscribe(mDriverLoginCompletedEvent);
				mPubSub.unsubscribe(mDriverCarrierChangedEvent);
				mDriverLoginCompletedEvent = null;
				mDriverCarrierChangedEvent = null;
			}
		});

		// Unsubscribe from IPC events
		EventBus.handleBusEventSubscribe(false, BusEvent.DriverSwitched, this);
		// This list must match the IPC subscriptions made at setup. A subscription left out here
		// keeps this instance receiving events after destroy.
		EventBus.handleBusEventSubscribe(false, BusEvent.PaperLogModeChanged, this);
		EventBus.handleBusEventSubscribe(false, BusEvent.VehicleConnectionStatusChanged, this);
		EventBus.handleBusEventSubscribe(false, BusEvent.VehicleAssociation, this);
		EventBus.handleBusEventSubscribe(false, BusEvent.Login, this);
		EventBus.handleBusEventSubscribe(false, BusEvent.Logout, this);

		// Un-register API command
		unregisterApiCommand();

		// Close the change duty status state machine.
		mChangeDutyStatusStateMachine.close();
		mChangeDutyStatusStateMachine = null;

		// Unregistering a receiver that was never registered throws. This relies on the guard
		// above having confirmed setup.
		mApplicationContext.unregisterReceiver(mRoadnetManifestStateReceiver);

		super.onDestroy();

		// Cleared last so a second onDestroy call takes the early return.
		setIsSetUp(false);
	}

	@Override
	public void registerApiCommand() {
		// If the API application with this id is absent, nothing is registered and no error is
		// reported.
		MobileAPIApplication app = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(69648);
		if( app == null ){
			return;
		}

		// Each name and version registered here needs a matching entry in unregisterApiCommand and
		// a case in execute. Otherwise the call falls to "Command not found".
		app.registerCommand("hosstatus", "1.0", this);
		app.registerCommand("hosstatus", "2.0", this);
		app.registerCommand("newremark", "1.0", this);
		app.registerCommand("sethosstatus", "1.0", this);
		app.registerCommand("dsloc", "1.0", this);
		app.registerCommand("drivetimeleft", "1.0", this);
		app.registerCommand("onduty", "1.0", this);
		app.registerCommand("offduty", "1.0", this);
		app.registerCommand("viewsummary", "1.0", this);
		app.registerCommand("viewlog", "1.0", this);
		app.registerCommand("shippinginfo", "1.0", this);
		app.registerCommand("viewdutystatus", "1.0", this);
		app.registerCommand("changeunitofdistance", "1.0", this);
		app.registerCommand("getunitofdistance", "1.0", this);
		app.registerCommand("setlanguage", "1.0", this);
		app.registerCommand("getlanguage", "1.0", this);
		app.registerCommand("carrierenabled", "1.0", this);

		// private commands
		app.registerPrivateCommand("setdutystatus", "1.0", this);
		app.registerPrivateCommand("hosclocks", "1.0", this);
		app.registerPrivateCommand("specialdrivingcondition", "1.0", this);
		app.registerPrivateCommand("unhandleduvaexists", "1.0", this);
		app.registerPrivateCommand("unacknowledgedcarriereditsexist", "1.0", this);
		app.registerPrivateCommand("integrateddutystatuschange", "1.0", this);
		app.registerPrivateCommand("continueintegrateddutystatuschange", "1.0", this);
		app.registerPrivateCommand("getavailabledutystatuses", "1.0", this);
	}

	@Override
	public void unregisterApiCommand() {
		MobileAPIApplication app = (MobileAPIApplication) ApplicationManager.getInstance().getApplicationById(69648);
		if( app == null ){
			return;
		}

		app.unregisterCommand("hosstatus", "1.0");
		app.unregisterCommand("hosstatus", "2.0");
		app.unregisterCommand("newremark", "1.0");
		app.unregisterCommand("sethosstatus", "1.0");
		app.unregisterCommand("dsloc", "1.0");
		app.unregisterCommand("drivetimeleft", "1.0");
		app.unregisterCommand("onduty", "1.0");
		app.unregisterCommand("offduty", "1.0");
		app.unregisterCommand("viewsummary", "1.0");
		app.unregisterCommand("viewlog", "1.0");
		app.unregisterCommand("shippinginfo", "1.0");
		app.unregisterCommand("viewdutystatus", "1.0");
		app.unregisterCommand("changeunitofdistance", "1.0");
		app.unregisterCommand("getunitofdistance", "1.0");
		app.unregisterCommand("setlanguage", "1.0");
		app.unregisterCommand("getlanguage", "1.0");
		app.unregisterCommand("carrierenabled", "1.0");

		// private commands
		app.unregisterPrivateCommand("setdutystatus", "1.0");
		app.unregisterPrivateCommand("hosclocks", "1.0");
		app.unregisterPrivateCommand("specialdrivingcondition", "1.0");
		app.unregisterPrivateCommand("unhandleduvaexists", "1.0");
		app.unregisterPrivateCommand("unacknowledgedcarriereditsexist", "1.0");
		app.unregisterPrivateCommand("integrateddutystatuschange", "1.0");
		app.unregisterPrivateCommand("continueintegrateddutystatuschange", "1.0");
		app.unregisterPrivateCommand("getavailabledutystatuses", "1.0");
	}

	@Override
	public String execute(String command) {
		// Trimmed and lower-cased, so "HOSStatus " matches "hosstatus". A missing cmd becomes ""
		// and gets code 11.
		String cmd = StringUtils.getParseValue(command, "cmd", "").trim().toLowerCase();
		// Only hosstatus reads the version. It defaults to "1.0" when the caller omits it.
		String version = StringUtils.getParseValue(command, "version", "1.0");

		String response;
		switch (cmd) {
		case "hosstatus":
			response = executeHosStatusCmd(version);
			break;
		case "integrateddutystatuschange":
			response = executeIntegratedDutyStatusChangeCmd(command);
			break;
		case "continueintegrateddutystatuschange":
			response = continueIntegratedDutyStatusChangeCmd(command);
			break;
		case "setdutystatus":
			response = executeSetHosStatusCmd(command, true);
			break;
		case "sethosstatus":
		// onduty and offduty share the sethosstatus path. The second argument is true only for the
		// private setdutystatus command.
		case "onduty":
		case "offduty":
			response = executeSetHosStatusCmd(command, false);
			break;
		case "unhandleduvaexists":
			response = executeUnhandledUvaExists();
			break;
		case "unacknowledgedcarriereditsexist":
			response = executeUnacknowledgedCarrierEditsExist(command);
			break;
		case "getavailabledutystatuses":
			response = executeGetAvailableDutyStatusesCmd(command);
			break;
		case "newremark":
			response = executeNewRemarkCmd(command);
			break;
		case "dsloc":
			response = executeSetDsLocCmd(command);
			break;
		case "drivetimeleft":
			response = executeDriveTimeLeft();
			break;
		case "viewlog":
			response = executeViewLogCmd();
			break;
		case "viewsummary":
			response = executeViewSummaryCmd();
			break;
		case "shippinginfo":
			response = executeShippingInfoCmd(command);
			break;
		case "viewdutystatus":
			response = executeViewDutyStatusCmd();
			break;
		case "specialdrivingcondition":
			response = executeSpecialDrivingConditionCmd(command);
			break;
		case "hosclocks":
			response = executeClocksCmd(command);
			break;
		case "changeunitofdistance":
			response = executeChangeDriversUnitOfDistanceCmd(command);
			break;
		case "setlanguage":
			response = executeChangeLanguage(command);
			break;
		case "getlanguage":
			response = executeGetCurrentLanguage();
			break;
		case "getunitofdistance":
			response = executeDriversUnitOfDistanceCmd(command);
			break;
		case "carrierenabled":
			response = cmdCarrierEnabled(command);
			break;
		default:
			response = MobileAPIApplication.buildResponse(11, "text=Command not found.");
			break;
		}

		return response;
	}

	/**
	 * Detects an operating zone change for the driver or co-driver based on the current AvlData and queues it,
	 * unless all present drivers are ELD exempt or the operating zone was changed manually.
	 *
	 * @param avlData the current AVL data
	 * @param isPrimaryDriver true for the primary driver, false for the co-driver
	 */
	private void detectOperatingZoneChangeForDriver(AvlData avlData, boolean isPrimaryDriver) {
		IDriverLog driverLog = mDriverLogManager.getDriverLog(isPrimaryDriver);
		if (driverLog == null) {
			// guard: no driver log yet, abort trying to validate operating zone change
			return;
		}

		boolean isSameAsPreviousOperatingZone = true;

		// Determine if DriverOrCoDriverOperatingZoneChange has previously been triggered
		// and has not yet been answered by the user.
		// If it has not been answered and yet the screen is currently being displayed then exit
		// otherwise clear the operating zone change triggered flag.
		boolean hasAlreadyReportedOperatingZoneChangeEvent = !(isPrimaryDriver ?
				mOperatingZoneChangeDeque.isEmpty() : mOperatingZoneChangeDequeCoDriver.isEmpty());
		if (hasAlreadyReportedOperatingZoneChangeEvent) {
			if (!RuleSetDetailConfirmationActivity.hasActiveInstance()) {
				// Last driver operatingZone change request has been answered, can now process the next request
				if (isPrimaryDriver && mHasAlreadyPostedOZEventDriver) {
					mHasAlreadyPostedOZEventDriver = false;
				} else if (!isPrimaryDriver && mHasAlreadyPostedOZEventCoDriver) {
					mHasAlreadyPostedOZEventCoDriver = false;
				}
			}
			// Always returns while a record is pending, even after the flags are reset. A new
			// change can only be queued on a later call.
			return; // still handling a previous request, for debounce, return
		}

		OperatingZone opZoneImpl = driverLog.getLastOperatingZoneByTime(DTDateTime.now());


		//detect OpZone change
		OperatingZoneChangeRecord ozCR = OperatingZoneUtils.detectOperatingZoneChange(avlData, opZoneImpl);
		if (ozCR == null) {
			return; //guard: no operating zone change record available
		}
		// Reference comparison: a zone counts as unchanged only when it is the same object the
		// driver log returned.
		isSameAsPreviousOperatingZone = (opZoneImpl == ozCR.getCurrentOperatingZone());

		//ELD exempt case and manual OZ change case skip the OZ automation code
		//ELD exempt carriers never show operating zone change
		if (!isSameAsPreviousOperatingZone && !areAllPresentDriversEldExempt()) {
			//manual OZ change case
			boolean isOperatingZoneChangeManuallyAsPrimary = isPrimaryDriver ? mDriverOzManuallyChanged : mCoDriverOzManuallyChanged;
			if (isOperatingZoneChangeManuallyAsPrimary) {
				Logger.get().i(LOG_TAG, String.format("detectOperatingZoneChangeForDriver(): Manual OZ change suppressed for %s driver", isPrimaryDriver ? "primary" : "co"));
				return;
			}
			if(isPrimaryDriver){
				// The isEmpty check keeps a single pending record per driver even if two calls
				// race past the earlier check.
				if(mOperatingZoneChangeDeque.isEmpty())
					mOperatingZoneChangeDeque.add(ozCR);
			} else {
				if(mOperatingZoneChangeDequeCoDriver.isEmpty())
					mOperatingZoneChangeDequeCoDriver.add(ozCR);
			}
		}
		Logger.get().i(LOG_TAG, String.format("triggerOperatingZoneChangeIfRequired(): isSameAsPreviousOperatingZone=%1$b, " +
				"isPrimaryDriver=%2$b", isSameAsPreviousOperatingZone, isPrimaryDriver));
	}

	private String executeDriveTimeLeft() {
		StringBuffer responseData = new StringBuffer();
		String responseText = "text=HOS data not ready";
		String numMinutesToNextViolation;
		String extendedDuty = "";
		boolean contextSensitiveDisplay = false;
		String breakMessage = "";
		// 29 is returned when no HOS results exist yet. It becomes 0 once results are available.
		int mobileAPIResponseCode = 29;

		HOSRulesResults hosRulesResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
		if( hosRulesResults != null ){
			// Example: 5430 seconds left gives "90" when the value is truncated to whole minutes.
			// The same string is parsed back to an int for the warning level.
			numMinutesToNextViolation = "" + (DTUtils.getTruncatedMinutes(hosRulesResults.getDriveSecondsLeftToViolation()));
			extendedDuty = "" + hosRulesResults.getExtendDriveCondition();

			int warningLevel = 0;
			if( hosRulesResults.isInViolation() ) {
				// Being in violation forces the top level, 3, without consulting the checker.
				warningLevel = 3;
			}
			else if( mLowOnDutyTimeChecker != null ) {
				warningLevel = mLowOnDutyTimeChecker.getDriveTimeWarningLevel(Integer.parseInt(numMinutesToNextViolation));
			}

			contextSensitiveDisplay = warningLevel != 0;

			IDriverLog driverLog = mDriverLogManager.getDriverLog();
			int currentStatusCode = (driverLog != null ? driverLog.getCurrentDutyStatus() : 0);
			// The break or violation message is filled only for duty status codes 2 and 3. Other
			// statuses send an empty warning.
			if(currentStatusCode == 2 || currentStatusCode == 3) {
				if( hosRulesResults.isInViolation() ) {
					// if any, get driver's top drive time violation type to be included in the warning string
					String violTypes = StringUtils.merge(hosRulesResults.getViolations().getViolationTypes().toArray(), ",");
					breakMessage = String.format("In Violation - (%s)", violTypes);
				} else if( contextSensitiveDisplay ) {
					breakMessage = LowOnDutyTimeChecker.getBreakTypeMessage(hosRulesResults);
				}
			}

			responseText = "";
			mobileAPIResponseCode = 0;

			// Locale.US keeps the %d fields in ASCII digits whatever the device locale is. Example
			// output: violtime=90;break=...;warning=;show=0;warninglevel=0.
			responseData.append(String.format(Locale.US, "violtime=%1$s;break=%2$s;warning=%3$s;show=%4$d;warninglevel=%5$d",
					numMinutesToNextViolation, extendedDuty, breakMessage, contextSensitiveDisplay ? 1 : 0, warningLevel));
		}

		return MobileAPIApplication.buildResponse(mobileAPIResponseCode, responseText + responseData);
	}

	private String executeShippingInfoCmd(String command) {
		// Grab the parameters.
		String text = StringUtils.getParseValue(command, "text", "").trim();
		String subtext = StringUtils.getParseValue(command, "subtext", "").trim();
		// The caller's type is shifted by one, so a missing type (-1) becomes 0, meaning none.
		// Sent values 0 to 3 map to internal types 1 to 4.
		int type = StringUtils.getParseValue(command, "type", -1) + 1;
		boolean isGet = type != 0;



		boolean isTextNullOrEmpty = StringUtils.isEmpty(text);
		boolean isSubtextNullOrEmpty = StringUtils.isEmpty(subtext);

		// With no type and no text, this only reports whether any shipping records exist yet.
		if( !isGet && isSubtextNullOrEmpty && isTextNullOrEmpty ){
			// No type and no text: report whether shipping info is still needed
			return MobileAPIApplication.buildResponse(0, "infoneeded=" + !ShippingList.getInstance().hasShippingInfoRecords());
		}
		else if( !isGet || type < 1 || type > 4 ) {
			return MobileAPIApplication.buildResponse(15, "text=Invalid type");
		}

		ShippingList shippingList = ShippingList.getInstance();
		// A valid type with no text lists the existing entries of that type, comma-separated.
		if( isTextNullOrEmpty && isSubtextNullOrEmpty ){
			StringBuilder responseBuilder = new StringBuilder();
			for (Shipping shipping : shippingList) {
				if (type == shipping.getType()) {
					if (responseBuilder.length() > 0) {
						responseBuilder.append(",");
					}
					responseBuilder.append(shipping);
				}
			}
			return MobileAPIApplication.buildResponse(0, "list=" + responseBuilder);
		}
		else if( isTextNullOrEmpty ){
			return MobileAPIApplication.buildResponse(15, "text=Missing text");
		}
		else{
			Shipping shipping;
			switch( type ){
				case 1:
					shipping = Shipping.buildManifestNumber(Shipping.OPT.ADD, text);
					break;

				case 2:
					shipping = Shipping.buildRouteNumber(Shipping.OPT.ADD, text);
					break;

				case 3:
					shipping = Shipping.buildShipperCommodity(Shipping.OPT.ADD, text, subtext);
					break;

				case 4:
					shipping = Shipping.buildLoadInfo(Shipping.OPT.ADD, text, subtext);
					break;

				default:
					return MobileAPIApplication.buildResponse(15, "text=Invalid type");
			}

			// Every branch above builds with OPT.ADD, so this holds for all four types.
			if( shipping.getOpt() == Shipping.OPT.ADD.mV ) {
				// Now, send the shipping info to the proper driver(s).
				shippingList.add(shipping.clone(), true);
				if( mDriverLogManager.getCoDriverLog() != null ) {
					shippingList.add(shipping.clone(), false);
				}
			}
			// Saved even when nothing was added in this call.
			shippingList.save();
			return MobileAPIApplication.buildResponse(0, "text=success");
		}
	}

	private String executeViewLogCmd() {
		String text;
		int error;

		// The motion check comes first, so a moving vehicle gets 27 even when no HOS session
		// exists.
		if (VehicleApplication.getInstance().isInMotion()) {
			error = 27;
			text = "text=Vehicle is in motion";
		} else {
			ApplicationManager appManager = ApplicationManager.getInstance();
			if (appManager != null && appManager.getApplicationById(65552) != null){
				// Starts the screen and waits for it to complete before answering. The response is
				// built only after that wait.
				startApiScreenAndWaitToComplete(new Intent("IDashboardContract.ACTION_SHOW_LOG_VIEW"));
				error = 0;
				text = "text=Showing driver log";
			} else {
				error = 8;
				text = "text=No HOS session running";
			}
		}
		return MobileAPIApplication.buildResponse(error, text);
	}

	private String executeViewDutyStatusCmd() {
		String text;
		int error;

		if (VehicleApplication.getInstance().isInMotion()) {
			error = 27;
			text = "text=Vehicle is in motion";
		} else {
			ApplicationManager appManager = ApplicationManager.getInstance();
			if (appManager != null && appManager.getApplicationById(65552) != null) {
				startApiScreenAndWaitToComplete(new Intent("IDashboardContract.ACTION_DUTY_STATUS"));
				error = 0;
				text = "text=Showing duty status change screen";
			} else {
				error = 8;
				text = "text=No HOS session running";
			}
		}
		return MobileAPIApplication.buildResponse(error, text);
	}

	private String executeViewSummaryCmd() {
		String text;
		int error;

		if (VehicleApplication.getInstance().isInMotion()) {
			error = 27;
			text = "text=Vehicle is in motion";
		} else {
			ApplicationManager appManager = ApplicationManager.getInstance();
			if (appManager != null && appManager.getApplicationById(65552) != null){
				// The summary command opens the same log view intent as viewlog. Only the response
				// text differs.
				startApiScreenAndWaitToComplete(new Intent("IDashboardContract.ACTION_SHOW_LOG_VIEW"));
				error = 0;
				text = "text=Showing summary";
			} else {
				error = 8;
				text = "text=No HOS session running";
			}
		}
		return MobileAPIApplication.buildResponse(error, text);
	}
}
