/*
 * Logs out the primary driver or the co-driver on the calling thread. It first flushes pending log
 * entries and messages, then refreshes the driver from the host and writes the logout entry, and
 * finally tears down routes, video and the session. A one-shot timer sets the shared volatile
 * mIsTimeout flag, which ends the busy-wait loops in sendUnsentEvents and sendUnsentMessages. A
 * repeating timer reports the remaining unsent count through the listener while the event flush
 * runs. mIsTimeout is never cleared, so a later call on the same instance after a timeout skips
 * both send loops at once.
 */
package com.pelrarel.ignition.application.login.util;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.video.CameraManager;
import com.pelrarel.ignition.application.video.VideoApplication;
import com.pelrarel.ignition.application.video.VideoManager;
import com.pelrarel.ignition.application.video.entity.Camera;
import com.pelrarel.ignition.application.video.util.CommonUtils;
import com.pelrarel.ignition.application.video.util.SFTPUtils;
import com.pelrarel.ignition.common.http.DriverLogAndObcEntriesHttpUtils;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.task.NetTask;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class FinishLogoutHelper {
	private static final String LOG_TAG = "FinishLogoutHelper";
	/**
	 * Period of the repeating progress timer: 5 * 1000 = 5000 ms between remaining-event updates.
	 */
	private static final long LOGOUT_COUNT_REMAINING_EVENT_WAIT_MILLIS = 5 * 1000;
	/**
	 * 10 * 60 = 600, passed as the second argument of pauseBluetooth; per the trailing comment,
	 * that is 600 seconds.
	 */
	private static final int MAX_LOGOUT_PAUSE_BLUETOOTH_SECOND = 10 * 60;  // pause bluetooth for at most 10 minute

	private final LoginApplication mLoginApplication;
	private final Context mApplicationContext;
	private final IFinishLogoutListener mProgressListener;
	private final IDriverLogManager mDriverLogManager;
	private final IDriverLogUtils mDriverLogUtils;
	/**
	 * Read once in the constructor, so later changes to the ids in LoginApplication do not reach
	 * this instance; used for counting and sending entries, for the demo check and for duty-status
	 * cleanup.
	 */
	private String mDriverId;
	private boolean mIsPrimaryDriver;  // false = co-driver
	/**
	 * True only between the start of the event flush and the end of the driver-info refresh; the
	 * progress timer publishes only while it is set.
	 */
	private boolean mIsSendUnSentEventBegin;
	/**
	 * Written by the timeout timer's thread and polled by the send loops on the calling thread;
	 * volatile makes that write visible to the loops.
	 */
	private volatile boolean mIsTimeout;
	/**
	 * Set only by startLogoutProcess, and returned in the result.
	 */
	private boolean mIsNewAvailableVersion;
	/**
	 * Stays null unless the host refresh succeeded and the driver had isShowExemptStatus set.
	 */
	private String mEldExemptionChangedMessage;

	/**
	 * The driver id comes from the co-driver slot when isPrimaryDriver is false.
	 */
	public FinishLogoutHelper(boolean isPrimaryDriver, IFinishLogoutListener progressListener) {
		mProgressListener = progressListener;
		mLoginApplication = LoginApplication.getInstance();
		mApplicationContext = IgnitionApp.getContext();
		IPortableIoC ioc = Container.getInstance();
		mDriverLogManager = ioc.resolve(IDriverLogManager.class);
		mDriverLogUtils = ioc.resolve(IDriverLogUtils.class);

		mIsPrimaryDriver =isPrimaryDriver;
		mDriverId = mIsPrimaryDriver ? mLoginApplication.getDriverId() : mLoginApplication.getCoDriverId();
	}


	/**
	 * A null listener is allowed and simply drops the message; this runs on the progress timer's
	 * thread as well as the calling thread.
	 */
	private void publishProgress(String message) {
		if (mProgressListener != null) {
			mProgressListener.onFinishLogoutProgress(message);
		}
	}

	/** This method is called immediately before user successfully log out.
	 *
	 *
	 */
	public FinishLogoutResult finishLogOutProcess() {
		// Blocks until every step has run. Later steps still run when an earlier one times out,
		// and only the wait times and messages change.
		mLoginApplication.setLoggingOut(true);
		// Bluetooth is paused only when the primary driver logs out alone; with a co-driver still
		// logged in it stays connected.
		if (mIsPrimaryDriver && !mLoginApplication.isCoLogin()) { // if co-driver is present, bluetooth must be kept connected
			IgnitionGlobals.pauseBluetooth(0, MAX_LOGOUT_PAUSE_BLUETOOTH_SECOND);  // pause bt for at most 10 minute
		}

		// The Offline Driver Logout Timeout is measured in seconds (not milliseconds!).
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				mIsTimeout=true;
			}
		};
		// The timeout comes from config in seconds and is scaled to ms, so a setting of 30 gives a
		// 30000 ms timer; when it fires, both send loops stop.
		Logger.get().i(LOG_TAG, String.format(Locale.US, "finishLogOutProcess(): Offline Logout Timer of %1$d ms started",
				Config.getInstance().getLoginModule().getOfflineLogoutTimeout() * 1000L));
		// The Offline Driver Logout Timeout is measured in seconds (not milliseconds!).
		new Timer().schedule(timerTask, Config.getInstance().getLoginModule().getOfflineLogoutTimeout() * 1000L);

		// Runs on its own Timer thread and queries the database on each run.
		TimerTask timerTaskShowRemainingEvent = new TimerTask() {
			@Override
			public void run() {
				int allRemainingEvent = getAllRemainingUnsentEvents();
				String logoutMessage = mApplicationContext.getString(R.string.login_logout_message);
				// The wait text is added only when something remains; for example, 3 unsent
				// entries gives the base message plus the wait text formatted with 3.
				if (allRemainingEvent > 0) {
					logoutMessage += mApplicationContext.getString(R.string.login_logout_wait_event_sending_time, allRemainingEvent);
				}
				if(mIsSendUnSentEventBegin) {
					publishProgress(logoutMessage);
				}
			}
		};
		// Starts with no delay, but nothing is published until mIsSendUnSentEventBegin becomes
		// true.
		new Timer().schedule(timerTaskShowRemainingEvent, 0, LOGOUT_COUNT_REMAINING_EVENT_WAIT_MILLIS);

		DriverSession driverSession = mLoginApplication.getDriverSession(mIsPrimaryDriver);
		driverSession.setManualLocationAndTime(null, null);
		// Captured before the flush so that the co-driver removal and the final logout both use
		// the time the logout began.
		DTDateTime logoutTime = DTDateTime.now();
		// Video stops taking new triggers during logout; destroyVideoApplication turns this back
		// on only for a co-driver.
		VideoManager.getInstance().setDoesHandleNewTrigger(false);

		mLoginApplication.sendCoDriverRemoveEventIfCoDriverPresent(logoutTime);

		// Create remarks for dropped trailers
		dropAllTrailersForDriver();

		mIsSendUnSentEventBegin = true;
		boolean isTimeout = false;
		// A false return means the timeout timer fired before every pending entry was sent.
		if(!sendUnsentEvents()) {
			publishProgress(mApplicationContext.getString(R.string.login_offline_logout));
			Logger.get().e(LOG_TAG, "finishLogOutProcess(): send unsent events timeout");
			isTimeout = true;
			GenUtils.pause(1000);
		}

		// The host refresh is skipped after an event timeout; a failed refresh also sets
		// isTimeout, which only changes whether the later 1-second pauses run.
		if (!isTimeout) {
			publishProgress(mApplicationContext.getString(R.string.login_retrieving_updated_driver_info_message));
			if (!refreshDriverInfoForLogout(driverSession.getDriver())) {
				isTimeout = true;
			}

			GenUtils.pause(1000);
		}

		// Update message after send unsent eld log
		mIsSendUnSentEventBegin = false;
		publishProgress(mApplicationContext.getString(R.string.login_logout_message));
		// Stops further runs of the progress task, so it cannot overwrite the messages that
		// follow.
		timerTaskShowRemainingEvent.cancel();

		// Because mIsTimeout is shared, this returns false at once if the event flush already
		// timed out, except in demo mode.
		if(!sendUnsentMessages()) {
			publishProgress(mApplicationContext.getString(R.string.login_offline_logout));
			Logger.get().e(LOG_TAG, "finishLogOutProcess(): send unsent messages timeout");
			// The extra 1-second pause is taken only when no earlier failure has already paused.
			if (!isTimeout) {
				GenUtils.pause(1000);
			}
			isTimeout = true;
		}

		// Fails only when no driver log exists, and that failure does not set isTimeout.
		if(!createAndSendLogoutEvent()) {
			publishProgress(mApplicationContext.getString(R.string.login_offline_logout));
			Logger.get().e(LOG_TAG, "finishLogOutProcess(): create and send logout event timeout");
			if (!isTimeout) {
				GenUtils.pause(1000);
			}
		}

		// These steps run whatever the outcome of the sends.
		deleteRoutesThatAssignedToVehicle();
		destroyVideoApplication();
		startLogoutProcess(logoutTime);
		NetDispatchThread.getInstance().sendPendingDataASAP();

		// When the timer has already fired there is nothing left to cancel.
		if(!mIsTimeout) {
			Logger.get().i(LOG_TAG, "finishLogOutProcess(): success with no timeout");
			timerTask.cancel();
		}

		// Cleared last, because createAndSendLogoutEvent reads the logout timestamp first.
		LoginApplication loginApplication = LoginApplication.getInstance();
		loginApplication.setForcedLogout(false);
		loginApplication.setLogoutTimestamp(null);
		loginApplication.setLogoutClickedTimestamp(null);

		return new FinishLogoutResult(mIsNewAvailableVersion, mEldExemptionChangedMessage);
	}    /** This method retrieves the host the most recent eld_exempt value for the driver.
	 *
	 * If the network is not available or there is some other communication issue, the most
	 * recent eld_exempt value from the device will be used.
	 *
	 */
	boolean refreshDriverInfoForLogout(Driver driver) {
		// retrieve the latest driver information over the network
		LoginValidationResult loginValidationResult = mLoginApplication.validateDriverInfoForLogout(driver);

		// update the driver information based on the results retrieved from the host
		if (loginValidationResult != null  &&  loginValidationResult.isNetAvailable()) {
			// The driver is updated only when a result came back and the network was available;
			// otherwise the values on the device stay.
			mLoginApplication.updateDriver(driver, loginValidationResult.getLoginResponse());

			// build the message with a change to the current ELD Exemption status as needed
			if (driver.isShowExemptStatus()) {
				String eldExemptStatusValue = driver.isEldExempt()  ?  mApplicationContext.getString(R.string.hos_eld_exempt_value)
						: mApplicationContext.getString(R.string.hos_eld_non_exempt_value);
				mEldExemptionChangedMessage = String.format(mApplicationContext
						.getString(R.string.hos_eld_exemption_configuration_updated_log_out),
						driver.getFirstName(),
						driver.getLastName(),
						eldExemptStatusValue);
				// After the message is built, the show flag stays true only if the driver is now
				// exempt.
				driver.setShowExemptStatus(driver.isEldExempt());
			}

			return true;
		}
		else {
			// the host could not retrieve the updated information
			Logger.get().e(LOG_TAG, "finishLogOutProcess(): Could not retrieve updated driver information from the host");
			// A false return makes finishLogOutProcess count this as a timeout.
			return false;
		}
	}

	private int getAllRemainingUnsentEvents() {
		IDriverLogDatabaseManager databaseManager = Container.getInstance().resolve(IDriverLogDatabaseManager.class);
		// Sums the entries stored for this driver and those stored under "-999", the same two ids
		// that sendUnsentEvents flushes.
		int remainingDriverEventCount = databaseManager.getDriverLogAndRelayEntriesCount(mDriverId, 1);
		int remainingManualEventCount = databaseManager.getDriverLogAndRelayEntriesCount("-999", 1);
		return remainingDriverEventCount + remainingManualEventCount;
	}

	// Create remarks for dropped trailers
	private void dropAllTrailersForDriver() {
		IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);

		InspectionState state = InspectionState.getInstance();
		// Adds one remark to this driver's log for each trailer under inspection, with the trailer
		// name in the text.
		for (InspectTrailer inspectTrailer : state.getInspectTrailers()) {
			String remark = mApplicationContext.getString(R.string.inspection_hos_trailer_remark_drop_trailer, inspectTrailer.getTrailer().getName());
			mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, 13,
					131, remark);
		}
		// co-driver operations must not change the trailers
		if (!mLoginApplication.isCoLogin()) {
			// Trailers are cleared only when no co-driver is logged in.
			state.removeAllTrailers();
		}
	}

	private void deleteRoutesThatAssignedToVehicle() {
		// Routes for the linked vehicle are deleted only for the primary driver, with the trip app
		// enabled, the DVIR app present and the DVIR app in pre-inspection.
		if(mIsPrimaryDriver) {
			DvirApplication dvirApp = (DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
			if(Config.getInstance().getSettingModule().isTripAppEnabled()) {
				if (dvirApp != null && dvirApp.isPreInspection()) {
					if (Config.getInstance().getSettingModule().isTripAppEnabled()) {
						TripApplication.getInstance().deleteRoutesByVehicleId(VehicleApplication.getLinkedObc().getVehicleName());
					}
				}
			}
		}
	}

	private void destroyVideoApplication() {
		VideoManager videoManager = VideoManager.getInstance();
		// A co-driver only turns triggers back on; for the primary driver they stay off.
		if(!mIsPrimaryDriver) {
			videoManager.setDoesHandleNewTrigger(true);
		} else {
			if (VideoApplication.getInstance().isSetUp()) {
				CommonUtils.printLog("Logout, destroy video application.");
				VideoApplication.getInstance().onDestroy();
			}
			// The remaining teardown runs only when the video app is enabled in settings.
			if(!Config.getInstance().getSettingModule().isEnableVideoApp()) return;
			videoManager.clearVideoLogs();
			VideoApplication.getNotificationInstance().cancelNotification(1234);
			videoManager.setCanRun(false);

			// Only the first connected camera is disconnected, followed by a 3-second wait.
			for(Camera camera : CameraManager.getInstance().getAllCameras()) {
				if(camera.isConnected()) {
					publishProgress(mApplicationContext.getString(R.string.video_logout_notification_change_network));
					camera.disconnect();
					GenUtils.pause(3000);
					break;
				}
			}

			if(SFTPUtils.pingFTPServer()) {
				publishProgress(mApplicationContext.getString(R.string.video_logout_notification_stop_upload_process));
				GenUtils.pause(3000);
			}
		}
	}

	/**
	 * Busy-waits with no sleep: each pass re-counts and retries both ids until the count reaches 0
	 * (true) or the timer fires (false). Demo drivers return true at once.
	 */
	private boolean sendUnsentEvents() { //network failure
		if(IgnitionGlobals.isDemo(mDriverId)) return true;
		// try to send unsent log entries based on timeout times
		DriverLogAndObcEntriesHttpUtils httpUtilts = DriverLogAndObcEntriesHttpUtils.getInstance();
		while(!mIsTimeout) {
			if(getAllRemainingUnsentEvents() == 0) {
				return true;
			}else{
				httpUtilts.sendPendingEntries(mDriverId);
				httpUtilts.sendPendingEntries("-999");
			}
		}

		return false;
	}

	private boolean sendUnsentMessages(){ //network failure
		if(IgnitionGlobals.isDemo(mDriverId)) return true;
		// try to send unsent messages based on timeout times
		IMessaging msgComponent = Container.getInstance().resolve(IMessaging.class);

		// Forces message handling again on each pass until the queue is empty or the timer fires.
		while (!mIsTimeout) {
			if(msgComponent.isQueueNull()){
				return true;
			}else{
				NetTask.forceHandleDriverMessageAsap();
			}
		}

		return false;
	}

	private boolean createAndSendLogoutEvent(){
		if(IgnitionGlobals.isDemo(mDriverId)) return true;
		// create logout log for the driver, even in this time, log and send anyway
		IDriverLog iDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
		if(iDriverLog == null) {
			return false;
		}

		// requestLogout must run before getLogoutTimestamp is read, since the stops below are
		// dated from it.
		mLoginApplication.requestLogout(mIsPrimaryDriver);
		DTDateTime currentTimestamp = mLoginApplication.getLogoutTimestamp();
		// Personal conveyance is ended 2 seconds before the logout time, and only for a primary
		// driver who is not force-logged-out and whose OBC is associated to a driver.
		if(mIsPrimaryDriver && iDriverLog.checkLatestPersonalConveyanceStatus(currentTimestamp)
				&& !LoginApplication.getInstance().isForcedLogout() && VehicleApplication.getLinkedObc().isAssociatedToDriver()) {
			IgnitionGlobals.setForceCommunicateWithRelay(false);
			PersonalConveyanceHandler handler = PersonalConveyanceHandler.getInstance();
			DTDateTime timestamp = currentTimestamp.getDateOffsetBySeconds(-2);
			handler.stopPersonalConveyance(iDriverLog, timestamp, "", false);
			handler.resetPC();
		}
		// Yard move is checked against the current time, but it is stopped at the logout time
		// minus 2 seconds, like personal conveyance above.
		if(iDriverLog.checkLatestYardMoveStatus(DTDateTime.now())){
			YardMoveHandler.getInstance().stopYardMove(iDriverLog, currentTimestamp.getDateOffsetBySeconds(-2), "", false);
		}
		// 0 = logout entry
		mDriverLogUtils.createLoginLogoutDriverLogEntry(mIsPrimaryDriver, 0);

		// Remove status change objects for the logged out user
		HOSProcessor.getInstance().getDutyStatusHandler().removeEnabled(mDriverId);

		// kicks off a request to trigger any forms associated with driver logout
		mLoginApplication.triggerDriverLogoutForms(mIsPrimaryDriver);
		// Cleared only on this success path; the early null return leaves the flag as it was.
		mLoginApplication.setIsLogoutInProgress(false);
		return true;
	}

	private void startLogoutProcess(DTDateTime logoutTime){
		if(mIsPrimaryDriver) {
			if(!mLoginApplication.isCoLogin()) {
				// The update check runs only when the primary driver logs out with no co-driver.
				if(checkNewVersion()) {
					mIsNewAvailableVersion = true;
				}
			}
			mLoginApplication.driverLogout(logoutTime);
		}else {
			mLoginApplication.coDriverLogout(logoutTime);
		}
	}
	private boolean checkNewVersion(){
		return OTAApplication.getInstance().isNeedUpdateApp();
	}

	public interface IFinishLogoutListener {
		/**
		 * May be called from the progress timer's thread as well as the thread that calls
		 * finishLogOutProcess.
		 */
		void onFinishLogoutProgress(String message);
	}

	/**
	 * A non-static inner class, so each result keeps a reference to the helper that built it; only
	 * finishLogOutProcess creates one.
	 */
	public class FinishLogoutResult {
		private final boolean mIsNewVersionAvailable;
		private final String mEldExemptionChangedMessage;

		FinishLogoutResult(boolean isNewVersionAvailable, String eldExemptionChangedMessage) {
			mIsNewVersionAvailable = isNewVersionAvailable;
			mEldExemptionChangedMessage = eldExemptionChangedMessage;
		}

		public String getEldExemptionChangedMessage() {
			return mEldExemptionChangedMessage;
		}

		public boolean isNewVersionAvailable() {
			return mIsNewVersionAvailable;
		}
	}
}
