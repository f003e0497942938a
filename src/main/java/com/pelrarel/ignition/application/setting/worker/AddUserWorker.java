/*
 * Sends an add-user request on an AsyncTask worker thread, using driver profile fields captured in
 * the constructor. doInBackground adds a fresh random UUID, the company and device ids from
 * DeviceSession and the linked vehicle sid, then sends the request synchronously into a response
 * object. It returns that response's status. onPostExecute, which runs on the main thread, hands
 * the status to the feedback sink.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.AddUserRequest;
import com.pelrarel.ignition.http.response.AddUserResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.UUID;

/**
 * Takes no input, reports no progress and produces an Integer status.
 */
public class AddUserWorker extends AsyncTask<Void, Void, Integer> {
    private IFeedbackSink mFeedback;
    private String mDriverId;
    private String mPassword;
    private String mFirstName;
    private String mLastName;
    private String mCDLNumber;
    private String mSecurityPin;
    private String mLanguage;
    private String mCDLExpiration;
    private String mMedicalExpiration;
    private String mEndorsements;
    private String mCDLCountry;
    private String mCDLState;
    private boolean mEldExempt;
    private String mEldExemptExplanation;

    /**
     * The arguments are stored exactly as given, with no validation; the values are read again
     * only when the task executes.
     */
    public AddUserWorker(IFeedbackSink feedback, String driverId, String password, String firstName, String lastName, String CDLNumber,
                         String securityPin, String language, String CDLExpiration, String medicalExpiration, String endorsements,
                         String CDLCountry, String CDLState, boolean eldExempt, String eldExemptExplanation) {
        mFeedback = feedback;
        mDriverId = driverId;
        mPassword = password;
        mFirstName = firstName;
        mLastName = lastName;
        mCDLNumber = CDLNumber;
        mSecurityPin = securityPin;
        mLanguage = language;
        mCDLExpiration = CDLExpiration;
        mMedicalExpiration = medicalExpiration;
        mEndorsements = endorsements;
        mCDLCountry = CDLCountry;
        mCDLState = CDLState;
        mEldExempt = eldExempt;
        mEldExemptExplanation = eldExemptExplanation;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // The UUID is new on every execution, and the device, company and vehicle values are read
        // at run time, not at construction.
        AddUserRequest request = new AddUserRequest(mDriverId, mPassword, mFirstName, mLastName, mCDLNumber, mSecurityPin, mLanguage, mCDLExpiration,
                mMedicalExpiration, mEndorsements, mCDLCountry, mCDLState, UUID.randomUUID().toString(),
                DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(),
                VehicleApplication.getLinkedVehicleSid(), mEldExempt, mEldExemptExplanation);
        AddUserResponse response = new AddUserResponse();
        // The boolean that send returns is ignored, so the status always comes from the response
        // object, even if sending failed.
        request.send(response);

        return response.getResponseStatus();
    }

    @Override
    protected void onPostExecute(Integer status) {
        super.onPostExecute(status);
        // The sink gets the fixed values 6, null and true along with the status from
        // doInBackground.
        mFeedback.processFeedback(6, null, true, status);
    }
}
