/*
 * Runs a manual over-the-air upgrade for the relay (RT), the RT2 or the mobile client, chosen by
 * an intent extra that startOTAProgress branches on. Each step either opens a dialog or starts a
 * background worker. Each dialog records an alert ID in mAlertID, and the dialog click handlers
 * switch on that ID to start the next step. Workers report back through processFeedback, keyed by
 * a string, while confirm and scan screens report through onActivityResult by request code.
 * mWaitView must be looked up before any step that updates it; on the RT2 path that happens only
 * after the vehicle connects.
 */
package com.pelrarel.ignition.application.setting.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.ota.worker.DownloadAppWorker;
import com.pelrarel.ignition.application.ota.worker.DownloadRelayWorker;
import com.pelrarel.ignition.application.ota.worker.DownloadRt2UpgradeFilesWorker;
import com.pelrarel.ignition.application.ota.worker.ObcVersionCheckWorker;
import com.pelrarel.ignition.application.ota.worker.UpgradeRT2Worker;
import com.pelrarel.ignition.application.ota.worker.UpgradeRelayWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

public class ManualOTAActivity extends TitleBarActivity implements IFeedbackSink {

	/**
	 * Delay in milliseconds (1000 ms, so one second) that startOTAForAppUpgrade waits before
	 * checking the app version.
	 */
	private static final long LITTLE_TIME_WAIT = 1000;

	// Manual OTA progress update
	public static final int OTA_PROGRESS_UPDATE_RT = 1; // RT upgrade
	public static final int OTA_PROGRESS_UPDATE_MC = 2; // App upgrade
	public static final int OTA_PROGRESS_UPDATE_RT2 = 3; // RT2 upgrade

	/**
	 * Intent extra key read in initOTA; if the extra is absent the type defaults to
	 * OTA_PROGRESS_UPDATE_RT.
	 */
	public static final String EXTRA_REQUEST_UPDATE_TYPE = "com.pelrarel.ignition.application.setting.ManualOTAActivity";
	
	private CommonWaitView mWaitView			= null;
	/**
	 * Cleared in onCreate; while false, onKeyDown consumes the Back key.
	 */
	private boolean mCanBack					= true;
	
	/**
	 * Holds the value of the intent extra; any value other than the RT or RT2 constant takes the
	 * app-upgrade branch in startOTAProgress.
	 */
	private int mCurrentOTAType;
	/**
	 * Bluetooth address returned by the vehicle scan, passed back to startVehicleScan when the
	 * user retries the RT2 connection.
	 */
	private String mRt2Address;
	
	/**
	 * Alert IDs are stored in mAlertID and matched only in the dialog callbacks, so they are
	 * separate from the request codes below even where the numbers (7, 8) coincide.
	 */
	private static final int ALERT_REQUEST_UPDATE_RT_NEW_VERSION_CONFIRM  = 1;
	private static final int ALERT_REQUEST_UPDATE_MC_NEW_VERSION_CONFIRM  = 2;
	private static final int ALERT_REQUEST_UPDATE_NO_MC_NEW_VERSION       = 3;
	private static final int ALERT_REQUEST_UPDATE_NO_RT_NEW_VERSION       = 4;
	private static final int ALERT_REQUEST_INSTALL_RT_NEW_VERSION_CONFIRM = 5;
	private static final int ALERT_REQUEST_UPLOAD_RT_NEW_VERSION_NO_VEHICLE = 6;
	private static final int ALERT_REQUEST_UPLOAD_RT_NEW_VERSION_ALERT = 7;
	private static final int ALERT_REQUEST_OTA_COMMON_ERROR = 8;
	private static final int ALERT_REQUEST_DOWNLOAD_RT_NEW_VERSION_NOT_START = 9;
	private static final int ALERT_REQUEST_OTA_UPGRADE_COMPLETE = 10;
	private static final int ALERT_REQUEST_UPLOAD_RT2_NEW_VERSION_ALERT = 11;
	private static final int ALERT_REQUEST_RT2_FILES_VALID_CONFIRM = 12;

	/**
	 * Request codes matched against requestCode in onActivityResult.
	 */
	private static final int REQUEST_UPDATE_MC_NEW_VERSION_LOGOUT = 7;
	private static final int REQUEST_UPDATE_MC_NEW_VERSION_ERROR = 8;
	private static final int REQUEST_CONNECT_TRACTOR_RT2 = 15;
	private static final int REQUEST_RETRY_CONNECT_RT2 = 16;

	/**
	 * Set by the startDialogBox and startTwoBtnDialogBox overloads below; a dialog opened without
	 * them leaves the previous ID, and its click is routed by that stale value.
	 */
	private int mAlertID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mCanBack = false;
		setContentView(R.layout.common_wait);
		initTitleBar(false, getString(R.string.wait_title), null);
		mIsInWaitView = true;
		setIsMenuVisible(false);
		// Runs after setContentView, so the RT and app paths can find common_wait_view in the wait
		// layout.
		initOTA();
	}

	private void initOTA() {
		// If the wrong way to get here close and return to RP
		Intent confirmActivityIntent = getIntent();
		if (confirmActivityIntent != null) {
			mCurrentOTAType = confirmActivityIntent.getIntExtra(EXTRA_REQUEST_UPDATE_TYPE, OTA_PROGRESS_UPDATE_RT);
			startOTAProgress();
		} else {
			finish();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Disable back button
		if (keyCode == KeyEvent.KEYCODE_BACK && !mCanBack) {
			// Returning true consumes the event, so the base class never sees Back while mCanBack
			// is false.
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Records the alert ID first, then delegates to the inherited three-argument overload that
	 * shows the dialog.
	 */
	public void startDialogBox(String title, String message, int dialogId, int alertID) {
		mAlertID = alertID;
		startDialogBox(title, message, dialogId);
	}
	
	public void startTwoBtnDialogBox(String title, String message, int dialogId, String positiveBtnText, String negativeBtnText, int alertID) {
		mAlertID = alertID;
		startDialogBox(title, message, dialogId, positiveBtnText, negativeBtnText);
	}

	@Override
	protected void processAlertDialogOneButton() {
		// Dismisses the current dialog before dispatching, because some branches open the next
		// dialog or start a worker.
		cancelExistDialog();
		super.processAlertDialogOneButton();

		// Process alert dialog by alert ID
		switch (mAlertID) {
		case ALERT_REQUEST_OTA_UPGRADE_COMPLETE:
			finish();
			break;
		case ALERT_REQUEST_UPDATE_NO_MC_NEW_VERSION:
			finish();
			break;
		case ALERT_REQUEST_UPDATE_NO_RT_NEW_VERSION:
			finish();
			break;
			case ALERT_REQUEST_UPLOAD_RT_NEW_VERSION_ALERT:

				// The relay upload starts only after the user acknowledges the upload warning from
				// popupUpgradeRelay.
				startUpgradeRelay();
			break;
		case ALERT_REQUEST_UPLOAD_RT_NEW_VERSION_NO_VEHICLE:
			finish();
			break;
		case ALERT_REQUEST_OTA_COMMON_ERROR:
			finish();
			break;
		case ALERT_REQUEST_DOWNLOAD_RT_NEW_VERSION_NOT_START:
			finish();
			break;
			case ALERT_REQUEST_UPLOAD_RT2_NEW_VERSION_ALERT://RT2 alert dialog
				startUpgradeRT2();
				break;
		}
	}

	/**
	 * The OK on this warning reaches processAlertDialogOneButton with
	 * ALERT_REQUEST_UPLOAD_RT2_NEW_VERSION_ALERT, which calls startUpgradeRT2.
	 */
	private void showUpgradeRt2Dialog() {
		startDialogBox(getString(R.string.msg_warn_txt_big), getString(R.string.ota_app_rt2_upload_in_progress),
				IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_UPLOAD_RT2_NEW_VERSION_ALERT);
	}

	/**
	 * Popup for upload RT2 update
	 */
	private void startUpgradeRT2() {
		// mWaitView must be non-null here; on the RT2 path it is assigned in the runnable posted
		// from onActivityResult.
		mWaitView.updateView(getString(R.string.ota_app_prepare_for_uploading_files));
		mWaitView.startView();

		// The worker gets this activity as its feedback sink; its result comes back to
		// processFeedback under the RT2_UPDATE_RESULT key.
		UpgradeRT2Worker worker = new UpgradeRT2Worker(this);
		worker.execute();
	}
	
	@Override
	protected void processConfirmDialogClickOk() {
		super.processConfirmDialogClickOk();
		cancelExistDialog();
		// A Yes or OK on a two-button confirm moves to the next step: mobile download, relay
		// download, relay upload warning, or RT2 upload warning.
		switch(mAlertID) {
		case ALERT_REQUEST_UPDATE_MC_NEW_VERSION_CONFIRM:
			mWaitView.updateView(getString(R.string.setting_downloading_mobile_client));
			startDownloadMobile();
			break;
		case ALERT_REQUEST_UPDATE_RT_NEW_VERSION_CONFIRM:
			mWaitView.updateView(getString(R.string.setting_downloading_relay));
			startDownLoadRelayFiles();
			break;
		case ALERT_REQUEST_INSTALL_RT_NEW_VERSION_CONFIRM:
			mWaitView.updateView(getString(R.string.ota_app_prepare_for_uploading_files));
			// Local relay files are already valid, so the download is skipped and the flow goes
			// straight to the upload warning.
			popupUpgradeRelay();
			break;
			case ALERT_REQUEST_RT2_FILES_VALID_CONFIRM:
				showUpgradeRt2Dialog();
				break;
		}
	}
	
	@Override
	protected void processConfirmDialogClickNo() {
		super.processConfirmDialogClickNo();
		cancelExistDialog();
		// Declining any of the four confirm dialogs ends the activity.
		switch(mAlertID) {
		case ALERT_REQUEST_UPDATE_MC_NEW_VERSION_CONFIRM:
			finish();
			break;
		case ALERT_REQUEST_UPDATE_RT_NEW_VERSION_CONFIRM:
			finish();
			break;
		case ALERT_REQUEST_INSTALL_RT_NEW_VERSION_CONFIRM:
			finish();
			break;
		case ALERT_REQUEST_RT2_FILES_VALID_CONFIRM:
			finish();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_UPDATE_MC_NEW_VERSION_LOGOUT) {
			if (resultCode == RESULT_OK) {
				// Logout as we'll be updating Mobile Client
				LoginApplication.getInstance().startToLogout(this, true, false);
				finish();
			} else {
				finish();
			}

		} else if (requestCode == REQUEST_UPDATE_MC_NEW_VERSION_ERROR) {
			finish();
		}else if (requestCode == REQUEST_CONNECT_TRACTOR_RT2) {
			// A cancelled scan or a missing result Intent ends the activity.
			if (resultCode == RESULT_OK && data != null) {
				// The address is replaced only when the extra is present; otherwise the earlier
				// value is kept, which is null on the first scan.
				if (data.hasExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS")){
					mRt2Address = data.getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS");
				}
				boolean result = data.getBooleanExtra("IScanVehicleContract.KEY_CONNECT_RESULT", false);
				if (result) {
					// The Handler is created on the main thread, so the layout reset and the file
					// check run as a later message on the same looper.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							setContentView(R.layout.common_wait);
							updateTitleName(getString(R.string.wait_title));
							// First assignment of mWaitView on the RT2 path; the later RT2 steps
							// depend on it.
							mWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
							//check rt2 files
							if(OTAApplication.getInstance().isRt2UpgradeFilesUrlAvailable()){
								checkRt2UpgradeLocalFiles();
							}else{
								// With no RT2 files URL available, the fixed code 1001 is appended
								// to the relay error message.
								String codeShow = getString(R.string.setting_ota_upgrade_error_code_show, 1001);
								String msg = getString(R.string.setting_update_relay_alert_error) + codeShow;
								startDialogBox(getString(R.string.ota_app_update_error), msg, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_OTA_COMMON_ERROR);
							}
						}
					});
				} else {
					// A failed connection offers a reconnect, and the answer comes back as
					// REQUEST_RETRY_CONNECT_RT2.
					startConfirmActivityCannotGoBack(true, getString(R.string.vehicle_scan_connect_failed), null, false, getString(R.string.setting_update_rt2_reconnect), null, getString(R.string.btn_cancel), REQUEST_RETRY_CONNECT_RT2);
				}
			} else {
				finish();
			}
		} else if (requestCode == REQUEST_RETRY_CONNECT_RT2) {
			if (resultCode == RESULT_OK) {
				// Retrying reruns the scan with the saved address, and its result returns under
				// REQUEST_CONNECT_TRACTOR_RT2, which closes the retry loop.
				VehicleApplication.startVehicleScan(this, REQUEST_CONNECT_TRACTOR_RT2, 6,
						mRt2Address);
			} else {
				finish();
			}
		}
	}
	
	@Override
	public int processFeedback(int requestCode, String key, boolean success,Object data) {
		// key is dereferenced directly, so a null key throws; keys that match no branch are
		// ignored.
		if (key.equals("com.pelrarel.ignition.application.ota.worker.OBC_VERSION_CHECK_FEEDBACK")) {
			if (success) {
				// A successful version check means a relay update exists, so the user is asked to
				// confirm the download.
				startTwoBtnDialogBox(getString(R.string.setting_update_confirm), getString(R.string.setting_relay_update_confirm_dialog), IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_ok), getString(R.string.btn_cancel), ALERT_REQUEST_UPDATE_RT_NEW_VERSION_CONFIRM);
			} else {
				startDialogBox(getString(R.string.setting_update_confirm), getString(R.string.setting_no_relay_update_available), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_UPDATE_NO_RT_NEW_VERSION);
			}
			

		} else if (key.equals("com.pelrarel.ignition.application.ota.worker.TalkToObcWorker.UPDATE_SCREEN_MESSAGE")) {
			// Screen messages that arrive before the wait view is found, or that carry no data,
			// are dropped.
			if (data != null && mWaitView != null) {
				mWaitView.updateView((String) data);
			}

		} else if (key.equals("com.pelrarel.ignition.application.ota.worker.UpgradeRelayWorker.RELAY_UPDATE_RESULT")) { 			// Upgrade Relay result feedback

			if (success) {

				// On success the linked OBC, if any, is stamped with the current time before the
				// event is created and the completion dialog is shown.
				LinkedObc obc = VehicleApplication.getLinkedObc();
				if(obc != null) {
					obc.setLastUpdateTime(DTDateTime.now());
				}

				OTAApplication.getInstance().createUpdateExceptionEvent();
				startDialogBox(getString(R.string.ota_app_upload_complete), getString(R.string.ota_app_obc_all_done), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_OTA_UPGRADE_COMPLETE);
			} else {
				// Upgrading RT failed to upload to the RT for some reason 
				startDialogBox(getString(R.string.ota_app_update_error), getString(R.string.setting_update_relay_alert_upload_error), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_OTA_COMMON_ERROR);			
			}

		}else if(key.equals("com.pelrarel.ignition.application.ota.worker.UpgradeRT2Worker.RT2_UPDATE_RESULT")){//Upgrade RT2 result feedback
			if(success){
				startDialogBox(getString(R.string.setting_update_complete), getString(R.string.setting_update_rt2_alert_complete), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_OTA_UPGRADE_COMPLETE);
			}else{
				// The error code comes from OTAApplication and is formatted into the message, for
				// example code 5 appended to the RT2 error text.
				int errorCode = OTAApplication.getInstance().getRt2UpgradeErrorCode();
				String codeShow = getString(R.string.setting_ota_upgrade_error_code_show, errorCode);
				String msg = getString(R.string.setting_update_rt2_alert_error) + codeShow;
				startDialogBox(getString(R.string.ota_app_update_error), msg, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_OTA_COMMON_ERROR);
			}
		} else if (key.equals("com.pelrarel.ignition.application.ota.worker.DownloadRelayWorker.RELAY_DOWNLOAD_RESULT_NOT_START")) {	// Download relay not proceed due to some reason
			startDialogBox(getString(R.string.setting_update_confirm), getString(R.string.setting_update_relay_alert_not_start), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_DOWNLOAD_RT_NEW_VERSION_NOT_START);

		} else if (key.equals("com.pelrarel.ignition.application.ota.worker.DownloadRelayWorker.RELAY_DOWNLOAD_RESULT")) { 		// Download relay result feedback

			if (success) {
				// A completed download goes directly to the upload warning without a further
				// confirm.
				mWaitView.updateView(getString(R.string.setting_downloading_relay_complete));
				popupUpgradeRelay();
			} else {
				String msg = getString(R.string.setting_update_relay_alert_error);
				startDialogBox(getString(R.string.ota_app_update_error), msg, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_OTA_COMMON_ERROR);
			}

		}else if (key.equals("com.pelrarel.ignition.application.ota.worker.DownloadRt2UpgradeFilesWorker.RT2_DOWNLOAD_RESULT")) { 		// Download RT2 files result feedback
			if (success) {
				//next task
				showUpgradeRt2Dialog();
			} else {
				String errorCode;
				String msg;
				// On failure, data must be a non-null Boolean: true gives code 1003 and false
				// gives code 1002; a null data value would throw during unboxing.
				boolean isMd5Error = ((Boolean) data).booleanValue();
				if(isMd5Error){
					errorCode = getString(R.string.setting_ota_upgrade_error_code_show, 1003);
				}else{
					errorCode = getString(R.string.setting_ota_upgrade_error_code_show, 1002);
				}
				msg = getString(R.string.setting_update_relay_alert_error) + errorCode;
				startDialogBox(getString(R.string.ota_app_update_error), msg, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_OTA_COMMON_ERROR);
			}

		} else if (key.equals("com.pelrarel.ignition.application.ota.worker.DownloadAppWorker.APP_UPDATE_RESULT")) {				// Download mobile client result feedback
			
			if (success) {
				// A successful download asks the user to log out; the answer returns under
				// REQUEST_UPDATE_MC_NEW_VERSION_LOGOUT.
				startConfirmActivityCannotGoBack(
						false, 
						getString(R.string.setting_download_complete), 
						null, 
						false, 
						getString(R.string.setting_update_mobile_client_confirm_logout, OTAApplication.getInstance().getLastAppVersionName()), 
						getString(R.string.btn_yes), 
						getString(R.string.btn_no), 
						REQUEST_UPDATE_MC_NEW_VERSION_LOGOUT);
			} else {
				// On failure an exception event is recorded, and the error screen returns under
				// REQUEST_UPDATE_MC_NEW_VERSION_ERROR, which just finishes.
				OTAApplication.getInstance().createMobileUpdateFailedExceptionEvent();
				startConfirmActivityCannotGoBack(
						false, 
						getString(R.string.setting_download_fail), 
						null, 
						true, 
						getString(R.string.setting_update_mobile_client_alert_error), 
						null, 
						null, 
						REQUEST_UPDATE_MC_NEW_VERSION_ERROR);
			}
		}

		// Every key, matched or not, returns 0.
		return 0;
	}

	/**
	 * Start check update depend on OTA type
	 */
	private void startOTAProgress() {
		// OTA_PROGRESS_UPDATE_MC, and any unrecognised type, falls through to the app upgrade.
		if (mCurrentOTAType == OTA_PROGRESS_UPDATE_RT) {
			startOTAForRelayUpgrade();
		}else if(mCurrentOTAType == OTA_PROGRESS_UPDATE_RT2){
			startOTAForRt2Upgrade();
		} else {
			startOTAForAppUpgrade();
		}
	}

	/**
	 * Check and start upgrade Relay
	 */
	private void startUpgradeRelay() {
		UpgradeRelayWorker worker = new UpgradeRelayWorker(this);
		worker.execute();
	}

	/**
	 * Popup upgrade Relay warn
	 */
	private void popupUpgradeRelay() {
		mWaitView.updateView(getString(R.string.ota_app_prepare_for_uploading_files));
		startDialogBox(getString(R.string.msg_warn_txt_big), getString(R.string.ota_app_relay_upload_in_progress), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_UPLOAD_RT_NEW_VERSION_ALERT);
	}

	/**
	 * Check and downloading mobile client
	 */
	private void startDownloadMobile() {
		DownloadAppWorker worker = new DownloadAppWorker(this);
		worker.execute();
	}

	/**
	 * Check and downloading latest relay files
	 */
	private void startDownLoadRelayFiles() {
		// Unlike the other workers, this one also receives the wait view.
		DownloadRelayWorker worker = new DownloadRelayWorker(mWaitView, this);
		worker.execute();
	}

	/**
	 * checking RT2 files for RT2 upgrade
	 */
	private void checkRt2UpgradeLocalFiles() {
		// Valid local RT2 files skip the download and go to an install confirm; otherwise the
		// files are downloaded first.
		if (OTAApplication.getInstance().isRt2ToRelayFilesValid()) {
			String message = getString(R.string.setting_install_confirm_content);
			startTwoBtnDialogBox(getString(R.string.setting_install_confirm), message, IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_yes),
					getString(R.string.btn_no), ALERT_REQUEST_RT2_FILES_VALID_CONFIRM);
		} else {
			startDownLoadRt2UpgradeFiles();
		}
	}

	/**
	 * downloading latest RT2 files
	 */
	private void startDownLoadRt2UpgradeFiles() {
		mWaitView.updateView(getString(R.string.setting_downloading_relay));
		mWaitView.startView();

		DownloadRt2UpgradeFilesWorker worker = new DownloadRt2UpgradeFilesWorker(this);
		worker.execute();
	}

	/**
	 * Check current mobile client and relay version
	 */
	private void startCheckUpdateApp() {
		// The checks run in order: an app update takes priority, then the isNeedDownloadXrs(false)
		// download, and only when neither applies is "no update" shown.
		if (OTAApplication.getInstance().isNeedUpdateApp()) {
			// Need update will recommend as Force
			startConfirmActivityCannotGoBack(
					false,
					getString(R.string.setting_download_complete),
					null,
					false,
					getString(R.string.setting_update_mobile_client_confirm_logout, OTAApplication.getInstance().getLastAppVersionName()),
					getString(R.string.btn_yes),
					getString(R.string.btn_no),
					REQUEST_UPDATE_MC_NEW_VERSION_LOGOUT);

		} else if (OTAApplication.getInstance().isNeedDownloadXrs(false)) {
			// Uses the mobile-client confirm ID, so OK leads to startDownloadMobile.
			startTwoBtnDialogBox(getString(R.string.setting_update_confirm), getString(R.string.setting_relay_update_confirm_dialog), IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_ok), getString(R.string.btn_cancel), ALERT_REQUEST_UPDATE_MC_NEW_VERSION_CONFIRM);
		} else {
			startDialogBox(getString(R.string.setting_update_confirm), getString(R.string.setting_no_update_available), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, ALERT_REQUEST_UPDATE_NO_MC_NEW_VERSION);
		}
	}

	/**
	 * Scan and connect the vehicle for RT2 upgrade
	 */
	private void startOTAForRt2Upgrade(){
		// The scan result returns to onActivityResult under REQUEST_CONNECT_TRACTOR_RT2; mWaitView
		// is not looked up here.
		VehicleApplication.startVehicleScan(this, REQUEST_CONNECT_TRACTOR_RT2, 5);
	}


	/**
	 * Start app upgrade process, check app version
	 */
	private void startOTAForAppUpgrade() {
		mWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
		mWaitView.updateView(getString(R.string.ota_app_check_latest_version));
		Handler handler = new Handler();
		// Posted with a one-second delay on the main looper, so the "checking latest version" text
		// shows before the check runs.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				startCheckUpdateApp();
			}
		}, LITTLE_TIME_WAIT);
	}
	
	/**
	 * Start relay upgrade process, check relay version
	 */
	private void startOTAForRelayUpgrade() {
		mWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
		mWaitView.updateView(getString(R.string.ota_app_check_latest_version));
		startCheckRelayVersion();
	}
	
	/**
	 * Checking Relay Version
	 */
	private void startCheckRelayVersion() {
		// check OBC-RT files before start check RT version
		if (OTAApplication.getInstance().isObcToObcFilesValid()) {
			String message = getString(R.string.setting_install_confirm_content);
			startTwoBtnDialogBox(getString(R.string.setting_install_confirm), message, IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_yes),
					getString(R.string.btn_no), ALERT_REQUEST_INSTALL_RT_NEW_VERSION_CONFIRM);
		} else {
			ObcVersionCheckWorker worker = new ObcVersionCheckWorker(this);
			worker.setIsFromManualOta(true);
			// THREAD_POOL_EXECUTOR lets this AsyncTask run in parallel rather than queueing behind
			// other tasks on the default serial executor; its result returns as
			// OBC_VERSION_CHECK_FEEDBACK.
			worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

}
