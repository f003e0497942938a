/*
 * Updates the phone number registered for a Bluetooth address through HostPhoneNumber on a
 * background thread and reports the outcome. The constructor stores the request values and
 * converts the address to a number. doInBackground runs the update, derives a success flag from
 * the returned message and keeps the HTTP error text. onPostExecute passes the message, the flag
 * and the error text to the sink.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.setting.HostPhoneNumber;

public class UpdatePhoneNumberWorker extends AsyncTask<Void, Void, Void> {
    
    private IFeedbackSink mFeedback;
    private String mMessage;
    private boolean mIsSuccess;
    private String mHttpErrorMessage;
    
    private String mSetupPin;
    private String mCompanyId;
    private long mBtAddress;
    private String mPhoneNumber;
    
    
    private static final String LOG_TAG = UpdatePhoneNumberWorker.class.getSimpleName();

    /**
     * Constructor
     *
     * @param feedback - receives the update result
     * @param setupPin - setup PIN sent with the update
     * @param companyId - company id of the host
     * @param btAddress - bluetooth address of the device
     * @param phoneNumber - new phone number for the bluetooth address
     */
    public UpdatePhoneNumberWorker(final IFeedbackSink feedback, 
            final String setupPin, final String companyId, final String btAddress, final String phoneNumber )
    {
        mFeedback = feedback;
        mSetupPin = setupPin;
        mCompanyId = companyId;
        // The address is sent as a long; StringUtils.toLong is given 0L as its default value.
        mBtAddress = StringUtils.toLong(btAddress, 0L);
        mPhoneNumber = phoneNumber;
    }
    
    @Override
    protected Void doInBackground(Void... params)  {
        
        HostPhoneNumber hostPhoneNumber = new HostPhoneNumber();
        
        hostPhoneNumber.update(mCompanyId, mBtAddress, mPhoneNumber, mSetupPin);
        mMessage = hostPhoneNumber.getMessage();
        final String expectedSuccessResponse = "HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_SUCCESS";
        // Success requires the message to match this exact text; any other message yields false.
        if(mMessage.equals(expectedSuccessResponse))
            mIsSuccess = true;
        else
            mIsSuccess = false;
        
        mHttpErrorMessage = hostPhoneNumber.getHttpErrorMessage();
        
        return null;
    }
    
    @Override
    protected void onPostExecute(Void v) 
    {
        super.onPostExecute(v);
        // Action 6, with the HTTP error text as the data argument even when the update succeeded.
        mFeedback.processFeedback(6, mMessage, mIsSuccess, mHttpErrorMessage);
    }
}
