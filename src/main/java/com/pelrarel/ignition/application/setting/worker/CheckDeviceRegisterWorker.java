package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.model.DeviceType;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.PhoneRegistrationUtil;
import com.pelrarel.ignition.common.RegistrationStatus;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.request.PhoneRegistrationCheckRequest;
import com.pelrarel.ignition.http.response.PhoneRegistrationCheckResponse;
import com.pelrarel.ignition.lib.util.TimeUtil;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Check Device is Register or not worker.
 */
public class CheckDeviceRegisterWorker extends AsyncTask<Void, String, Void> 
{
	/**
	 * Countdown length in seconds shown on the wait view; the retry loop in doInBackground stops
	 * once the displayed count reaches zero.
	 */
	private static final String LOG_TAG = CheckDeviceRegisterWorker.class.getSimpleName();
	private static final int MAX_RETRY_WAIT_SECS = 60; //60 SECONDS.
	/**
	 * Once the remaining count is at or below this, the loop stops sending new requests and only
	 * sleeps until the countdown ends.
	 */
	private static final int MIN_RETRY_FLAG_SECS = 5; //5 seconds
	
	/**
	 * Starts true so a first failed check enters the retry loop; doWorkerEvents clears it on every
	 * call and sets it again only when no status came back.
	 */
	private boolean mWorkerRetryFlag = true;
	/**
	 * Stays null until the retry loop begins, so the wait view shows no countdown text for a first
	 * check that answers at once.
	 */
	private DTDateTime startTime = null;
	
	
	private final boolean doSettingOnly;
	private String mMessage;
	private final HashMap<String, String> mFeedbackObj = new HashMap<String, String>();
	private final IFeedbackSink mFeedback;
	private String mBluetoothAddr;
	private final CommonWaitView mWaitView;
	private String mPhoneNumber;
	private boolean mIsTimeOut;
	/**
	 * Seconds left in the countdown. The UI-thread ticker writes it, or the background loop itself
	 * when there is no wait view, and the retry loop ends once it reaches zero.
	 */
	private long showNumber;
	private boolean mIsSetup;

	/**
	 * Runs the single-shot registration check, or only the settings sync when doSettingOnly is
	 * true; the outcome is reported through feedback as mMessage with mFeedbackObj.
	 */
	public CheckDeviceRegisterWorker(IFeedbackSink feedback, String bluetoothAddr, CommonWaitView waitView, boolean doSettingOnly, String phoneNumber, boolean isSetup)
	{
		mFeedback = feedback;
		mBluetoothAddr  = bluetoothAddr;
		mWaitView = waitView;
		this.doSettingOnly = doSettingOnly;
		mPhoneNumber = phoneNumber;
		mIsTimeOut = false;
		this.showNumber = MAX_RETRY_WAIT_SECS;

		mIsSetup = isSetup;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		if((mWaitView != null))
		{
			mWaitView.post(new Runnable() 
			{
				@Override
				public void run() 
				{
					// The ticker reposts itself every second until the retry loop marks a timeout
					// or the task finishes. Without this check it would keep running on the view
					// forever.
					if((!mIsTimeOut) && (getStatus() != Status.FINISHED))
					{
						if(startTime != null)
						{
							DTTimeSpan span = new DTTimeSpan(startTime);
							// Example: 45 seconds after startTime the view shows 60 - 45 = 15. The
							// clamp below keeps it from going negative once the wait runs past 60
							// seconds.
							showNumber = MAX_RETRY_WAIT_SECS - span.getTotalSeconds();
							if(showNumber < 0)
							{
								showNumber = 0;
							}
							String message = IgnitionApp.getContext().getString(R.string.settings_setup_device_check_registration_connect_time, String.valueOf(showNumber));
							mWaitView.updateView(message);
						}

						// This repost is what keeps showNumber falling while a wait view is shown;
						// without one, the retry loop below lowers it itself.
						mWaitView.postDelayed(this, 1000L);
					}
				}
			});
		}
	}

	@Override
	protected void onProgressUpdate(String... update)
	{
		super.onProgressUpdate();

		// Only exactly one progress string is shown; other calls are ignored.
		if(update == null){ return; }
		if(update.length != 1){ return; }

		if(mWaitView != null)
		{
			mWaitView.updateView(update[0]);
		}
	}

	@Override
	protected Void doInBackground(Void... params) 
	{
		if(doSettingOnly)
		{
			synchronizeGlobalSetting();
			return null;
		}

		//worker main process.
		doWorkerEvents();
		// Entered only when the first check got no registration status at all; any definite status
		// from the server, even "unregistered", is reported without retrying.
		if(mWorkerRetryFlag)
		{
			startTime = DTDateTime.now();
			// With the default 60-second window, requests are resent roughly once a second while
			// more than 5 seconds remain. The loop then idles until the count hits 0 or a request
			// succeeds.
			while((mWorkerRetryFlag) && (showNumber > 0L))
			{
				if(mWaitView == null)
				{
					showNumber = MAX_RETRY_WAIT_SECS - new DTTimeSpan(startTime).getTotalSeconds();
				}

				//change request type.
				if(showNumber > MIN_RETRY_FLAG_SECS)
				{
					doWorkerEvents();
				}

				//re-try worker events.
				if(mWorkerRetryFlag)
				{
					// Paces retries at about one request per second.
					sleepForMillisecond(1000L);
				}
			}

			//stop the worker.
			mIsTimeOut = true;
		}

		// During normal start-up, as opposed to setup, a registered device also pulls settings;
		// this can replace mMessage with a settings result.
		if(!mIsSetup && COM_CHECK_DEVICE_REGISTERED.equals(this.mMessage))
		{
			Logger.get().d(LOG_TAG, "doInBackground() !mIsSetup && COM_CHECK_DEVICE_REGISTERED.equals(mMessage)");
			synchronizeGlobalSetting();
		}

		return null;
	}

	/**
	 * Check device status worker.
	 */
	private void doWorkerEvents()
	{
		//post and get response message.
		PhoneRegistrationCheckRequest request = new PhoneRegistrationCheckRequest(mBluetoothAddr, mPhoneNumber, UUID.randomUUID().toString(), VehicleApplication.getLinkedVehicleSid());
		PhoneRegistrationCheckResponse response = new PhoneRegistrationCheckResponse();
		RegistrationStatus registrationStatus = PhoneRegistrationUtil.getRegistrationStatus(request, response);
		// Written before the status check so the HTTP code reaches feedback even when no status
		// came back.
		mFeedbackObj.put(KEY_HTTP_RESPONSE_CODE, String.valueOf(response.getResponseStatus()));	
		// Cleared first so that only a missing status below asks the caller to retry.
		mWorkerRetryFlag = false;

		// A null status means the check itself failed; the response is not parsed and the loop in
		// doInBackground will retry.
		if(registrationStatus == null)
		{
			mMessage = COM_CHECK_DEVICE_REG_ERROR;
			mWorkerRetryFlag = true;

			return;
		}
		
		Logger.get().d(LOG_TAG, "doWorkerEvents() registrationStatus != null calling handleResponseMessage()...");
		//handle the response message.
		handleResponseMessage(response);

		//error & remote status process.
		switch(registrationStatus)
		{
		case Registered:
		case IVGA:
			//IVGA
			if(registrationStatus == RegistrationStatus.IVGA){
				// Only the IVGA case marks the session; Registered shares the rest of the
				// handling.
				DeviceSession.getInstance().setIsIvga(true);
			}
			
			//return the result.
			mMessage = COM_CHECK_DEVICE_REGISTERED;
			break;

		case Unregistered:
			mMessage = COM_CHECK_DEVICE_BLUETOOTH_NOT_REGISTERED;
			DeviceType.addDeviceTypeModels(response.getDeviceTypeModels());
			break;

		case Unactivited:
			mMessage = COM_CHECK_DEVICE_NOT_ACTIVITED;
			break;

		case BluetoothUnregisteredPhoneNumberPreImport:		
			mMessage = COM_CHECK_DEVICE_UNREGISTERED_PHONE_NUMBER_FOUND;
			DeviceType.addDeviceTypeModels(response.getDeviceTypeModels());
			break;

		case BluetoothRegisteredPhoneNumberUsedByOthers:
			//The phone number is used by another device.
			mMessage = COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS;
			mFeedbackObj.put(KEY_CONTACT_NUMBER, response.getContactNumber());
			break;

		case BluetoothRegisteredPhoneNumberNotSame:
			//The phone number for this device is not the same as the registered one.
			mMessage = COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME;
			mFeedbackObj.put(KEY_REGISTERED_PHONE_NUMBER, response.getDeviceId());
			break;

		// Any other status leaves mMessage as it was, which is null if nothing set it earlier.
		default:
			break;
		}
	}


	/**
	 * Sleep for millisecond.
	 * @param time
	 */
	private void sleepForMillisecond(long time)
	{
		try
		{
			TimeUnit.MILLISECONDS.sleep(time);
		}
		catch(InterruptedException e){}
	}

	/**
	 * Handle the <code>PhoneRegistrationCheckResponse</code> object.
	 * @param response
	 */
	private void handleResponseMessage(PhoneRegistrationCheckResponse response)
	{
		// Optional fields are added only when they have content, so readers of the map must allow
		// those keys to be missing.
		if(response == null){ return; }

		String companyName = response.getCompanyName();
		mFeedbackObj.put(KEY_HTTP_RESPONSE_CODE, String.valueOf(response.getResponseStatus()));	

		if(StringUtils.hasContent(companyName))
		{
			mFeedbackObj.put(KEY_COMPANY_NAME, companyName);
		}

		String companyId = response.getCompanyId();
		if(StringUtils.hasContent(companyId))
		{
			mFeedbackObj.put(KEY_COMPANY_ID, companyId);
		}

		String organizationName = response.getOrganizationName();
		if(StringUtils.hasContent(organizationName))
		{
			mFeedbackObj.put(KEY_ORGANIZATION_NAME, organizationName);
		}

		String organizationId = response.getOrganizationId();
		if(StringUtils.hasContent(organizationId))
		{
			mFeedbackObj.put(KEY_ORGANIZATION_ID, organizationId);
		}

		String secondaryCompanyId = response.getSecondaryCompanyId();
		if(StringUtils.hasContent(secondaryCompanyId))
		{
			mFeedbackObj.put(KEY_SECONDARY_COMPANY_ID, secondaryCompanyId);
		}

		String tenantId = response.getTenantId();
		if(StringUtils.hasContent(tenantId))
		{
			mFeedbackObj.put(KEY_TENANT_ID, tenantId);
		}

		String federatedUrl = response.getFederatedUrl();
		if(StringUtils.hasContent(federatedUrl))
		{
			mFeedbackObj.put(KEY_FEDERATED_URL, federatedUrl);
		}

		String clientSecretKey = response.getClientSecret();
		if(StringUtils.hasContent(clientSecretKey))
		{
			mFeedbackObj.put(KEY_CLIENT_SECRET, clientSecretKey);
		}

		String blueToothAddress = response.getBluetoothAddress();
		if(StringUtils.hasContent(blueToothAddress))
		{
			mFeedbackObj.put(KEY_BLUETOOTH_ADDRESS, blueToothAddress);
		}
		else
		{
			// Falls back to the address this worker was created with, so this key is always
			// present after a parsed response.
			mFeedbackObj.put(KEY_BLUETOOTH_ADDRESS, mBluetoothAddr);
		}

		String osInfo = response.getOsInfo();
		if(StringUtils.hasContent(osInfo))
		{
			mFeedbackObj.put(KEY_OS_INFO, osInfo);
		}

		//force logout support.
		boolean forceLogout = response.getForceLogout();
		// Always written, so the flag is present whenever a response was handled.
		mFeedbackObj.put(KEY_FORCE_LOGOUT, Boolean.toString(forceLogout));
	}

	@Override
	protected void onPostExecute(Void params)
	{
		super.onPostExecute(params);
		// Feedback code 6 is shared with DeviceActivateWorker; receivers tell the two apart by the
		// message string.
		mFeedback.processFeedback(6, mMessage, true, mFeedbackObj);
	}

	/**
	 * Synchronize the setting information.
	 */
	private void synchronizeGlobalSetting()
	{
		Logger.get().d(LOG_TAG, "synchronizeGlobalSetting()");
		//notify the user.
		publishProgress(IgnitionApp.getStringByResId(R.string.login_wait_txt_synchronize_setting));

		//Checks if the device requires a Wi-Fi hotspot.
		if(DeviceUtils.deviceRequiresWifiHotspot()) {
			Logger.get().i(LOG_TAG, "synchronizeGlobalSetting(): The device is not cellular capable, skipping TIME and MODULES request.");			
			IgnitionApp igApp = IgnitionApp.getInstance();
			// Sets the initialization condition only when none is set yet, so an earlier condition
			// is kept.
			if(igApp.getInitializationCondition() == null)
				igApp.setInitializationCondition(IgnitionApp.InitializationCondition.DEVICE_NOT_CELLULAR_CAPABLE_CONDITION);

			mMessage =  COM_DEVICE_NOT_CELLULAR_CAPABLE;
			return;
		}

		//request synchronize global setting.
		boolean reset = ApplicationManager.getInstance().synchronizeGlobalSetting();
		// Reads the status of the last HTTP request made, which here is assumed to be the settings
		// sync just before.
		mFeedbackObj.put(KEY_HTTP_RESPONSE_CODE, String.valueOf(HttpRequest.getLastHttpResponse().getResponseStatus()));	

		if(reset)
		{
			mMessage = COM_CHECK_DEVICE_REGISTERED_DOSETTINGS;
		}
		else
		{
			mMessage = COM_CHECK_DEVICE_REGISTERED_DOSETTINGS_ERROR;
		}

		//publish progress
		setCorrectTime();
	}

	private void setCorrectTime()
	{
		publishProgress(IgnitionApp.getStringByResId(R.string.start_requesting_utc_time));
		TimeUtil.setCorrectTime(false);
	}

	/** The device was already registered. */
	public static final String COM_CHECK_DEVICE_REGISTERED = "com.pelrarel.ignition.application.setting.woker.reg";
	/** The device was already registered & re-do the settings only. */
	public static final String COM_CHECK_DEVICE_REGISTERED_DOSETTINGS = "com.pelrarel.ignition.application.setting.woker.reg.dosettings.only";
	/** An error ocurred while trying to synchronize the settings. */
	public static final String COM_CHECK_DEVICE_REGISTERED_DOSETTINGS_ERROR = "com.pelrarel.ignition.application.setting.woker.reg.dosettings.neterror";
	/** The device was already registered and phone number is not the same as database. */
	public static final String COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_NOT_SAME = "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.notsame";
	/** Device(bluetooth address) unregistered but phone number found. */
	public static final String COM_CHECK_DEVICE_UNREGISTERED_PHONE_NUMBER_FOUND = "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.found";

	/** Device not register. */
	public static final String COM_CHECK_DEVICE_BLUETOOTH_NOT_REGISTERED = "com.pelrarel.ignition.application.setting.woker.bluetooth.notreg";
	/** Device(bluetooth address) registered but phone number is not used by you. */
	public static final String COM_CHECK_DEVICE_REGISTERED_PHONE_NUMBER_USED_BY_OTHERS = "com.pelrarel.ignition.application.setting.woker.reg.phonenumber.usedbyothers";
	/** Device(bluetooth address) & Phone number not register. */
	public static final String COM_CHECK_DEVICE_PHONE_NUMBER_NOT_REGISTERED = "com.pelrarel.ignition.application.setting.woker.number.notreg";
	/** Not Activated */
	public static final String COM_CHECK_DEVICE_NOT_ACTIVITED = "com.pelrarel.ignition.application.setting.woker.number.notact";
	/** In the event of an http error return error feedback message. */
	public static final String COM_CHECK_DEVICE_REG_ERROR = "com.pelrarel.ignition.application.setting.woker.error";

	/**
	 * Device not cellular capable error.
	 */
	public static final String COM_DEVICE_NOT_CELLULAR_CAPABLE = "com.pelrarel.ignition.application.setting.woker.device.notcelluar.capable";

	/** Registered company id. */
	public static final String KEY_COMPANY_ID = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_ID";
	/** Registered company name. */
	public static final String KEY_COMPANY_NAME = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_COMPANY_NAME";
	/** Registered organization name. */
	public static final String KEY_ORGANIZATION_NAME = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_NAME";
	/** Registered organization id. */
	public static final String KEY_ORGANIZATION_ID = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_ORGANIZATION_ID";
	/** Registered contact number. */
	public static final String KEY_CONTACT_NUMBER = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_INFO_CONTACT_NUMBER";
	/** The phone number from server that used bluetooth address. */
	public static final String KEY_REGISTERED_PHONE_NUMBER = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_REGISTERED_PHONE_NUMBER";
	/** Connected to secondary company id. */
	public static final String KEY_SECONDARY_COMPANY_ID = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_SECONDARY_COMPANY_ID";
	/** Tenant id. */
	public static final String KEY_TENANT_ID = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_TENANT_ID";
	/** Federated URL. */
	public static final String KEY_FEDERATED_URL = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_FEDERATED_URL";
	/** Client Secret Key. */
	public static final String KEY_CLIENT_SECRET = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_CLIENT_SECRET";
	/** Device Bluetooth Address. */
	public static final String KEY_BLUETOOTH_ADDRESS = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_BLUETOOTH_ADDRESS";
	/** OS Information. */
	public static final String KEY_OS_INFO = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_OS_INFO";
	/** Force Logout flag. */
	public static final String KEY_FORCE_LOGOUT = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_FORCE_LOGOUT";

	/** Device Model. */
	public static final String MODEL = "model";			
	/** Device CName. */
	public static final String CNAME = "cname";
	/** Device carries. */
	public static final String CARRIES = "carriers";
	/** Http response code. */
	public static final String KEY_HTTP_RESPONSE_CODE = "com.pelrarel.ignition.application.setting.woker.CheckDeviceRegisterWorker.KEY_HTTP_RESPONSE_CODE";
}
