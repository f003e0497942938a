/*
 * Sends one PingRequest in the background and reports the outcome to an optional feedback sink.
 * doInBackground builds the request from the device session, the driver id from LoginApplication,
 * the linked vehicle and the app name and version, then sends it into mResponse. onPostExecute
 * logs the request body as a warning when the send succeeded and passes the success flag and
 * response to the sink under DBG_SEND_PING.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.PingRequest;
import com.pelrarel.ignition.http.response.PingResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.UUID;

public class SendPingWorker extends AsyncTask<Void, Void, Boolean>{
    private static final String LOG_TAG = SendPingWorker.class.getSimpleName();
    public static final String DBG_SEND_PING = "sendPing";
    private final PingResponse mResponse;
    private PingRequest mPingRequest;
    private final IFeedbackSink mFeedbackSink;
    
    public SendPingWorker(IFeedbackSink feedbackSink){
        mFeedbackSink = feedbackSink;
        mResponse = new PingResponse();
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        final DeviceSession session = DeviceSession.getInstance();
        // A fresh random UUID gives every ping its own id, and the app version is sent with a
        // fixed prefix.
        mPingRequest = new PingRequest(UUID.randomUUID().toString(), session.getCompanyId(), session.getDeviceId(), LoginApplication.getInstance().getDriverId(), VehicleApplication.getLinkedVehicleSid(), 1, 1, IgnitionApp.getAppName(), "XRSAndroid_" + IgnitionApp.getAppVersion());
        return mPingRequest.send(mResponse);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);
        if(success){
            Logger.get().w(LOG_TAG,  mPingRequest.bodyToString());
        }
        // The sink may be null; the ping is still sent and logged.
        if(mFeedbackSink != null){
            mFeedbackSink.processFeedback(4, DBG_SEND_PING, success, mResponse);
        }
    }
}
