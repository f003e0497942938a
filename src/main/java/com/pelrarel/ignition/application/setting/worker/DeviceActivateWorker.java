/*
 * Sends a phone activation update for a company, Bluetooth address and phone number on a
 * background thread. On success it resyncs global settings and device time and loads a completion
 * text; otherwise it looks up an error text for the HTTP response status. onPostExecute then
 * passes code 6, the DOACTIVATION tag, the result flag and that text to the feedback sink.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.request.PhoneActivateUpdateRequest;
import com.pelrarel.ignition.http.response.PhoneActivateUpdateResponse;
import com.pelrarel.ignition.lib.util.TimeUtil;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * Devcie Activate Worker.
 */
public class DeviceActivateWorker extends AsyncTask<Void, Void, Void> 
{
	private static final String LOG_TAG = DeviceActivateWorker.class.getSimpleName();
	
	private IFeedbackSink mFeedback;
	private String mCompanyId;
	private long mBtAddress;
	private String mPhoneNumber;
	private boolean mResult;
	private String mTipMessage;
	
	/** Activation message. */
	public static final String DOACTIVATION = "DeviceActivateWorker.DOACTIVATION";
	
	/**
	 * Constructor.
	 * @param feedback
	 * @param companyId
	 * @param btAddress
	 * @param phoneNumber
	 */	
	public DeviceActivateWorker(IFeedbackSink feedback, String companyId, String btAddress, String phoneNumber)
	{
		mFeedback = feedback;
		mCompanyId = companyId;
		// The address string is parsed as a number, with 0L given as the fallback value.
		mBtAddress = StringUtils.toLong(btAddress, 0L);
		mPhoneNumber = phoneNumber;	
	}
	
	@Override
	protected Void doInBackground(Void... params)
	{
		try
		{
			//create & set some parameter.
			PhoneActivateUpdateRequest request = new PhoneActivateUpdateRequest(mCompanyId, mBtAddress, mPhoneNumber, 1, "", UUID.randomUUID().toString(), VehicleApplication.getLinkedVehicleSid());			
			PhoneActivateUpdateResponse responseObj = new PhoneActivateUpdateResponse();
			// Both conditions must hold: a request that was sent but answered without success goes
			// to the error branch.
			if(request.send(responseObj) && responseObj.isSuccess())
			{										
				// The return value of the settings sync is ignored, so mResult becomes true even
				// if that sync reports a problem.
				synchronizeGlobalSetting();			
				TimeUtil.setCorrectTime(false);
				mTipMessage = IgnitionApp.getContext().getString(R.string.settings_setup_device_edit_completion_msg);
				mResult = true;
			}
			else 
			{
				mResult = false;
				//holds return message.
				int responseStatus = responseObj.getResponseStatus();	
				// The tip text comes from the response status code, so the user sees a message
				// matched to the server's error.
				mTipMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(responseStatus);
				Logger.get().e(LOG_TAG, "Device Wizard Error...");
			}
		}
		catch(Exception ex)
		{
			mResult = false;
			// Any exception from building, sending or syncing is caught here, so onPostExecute
			// still reports a failure with a fixed text.
			mTipMessage = "system error";
			Logger.get().e(LOG_TAG, "doInBackground(): Exception", ex);
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void params)
	{
		super.onPostExecute(params);
		mFeedback.processFeedback(6, DOACTIVATION, mResult, mTipMessage);
	}
	
	/**
	 * Synchronize the setting information.
	 */
	private void synchronizeGlobalSetting()
	{
		ApplicationManager.getInstance().synchronizeGlobalSetting();
	}
}
