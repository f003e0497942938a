/*
 * Sends one request telling the server that a driver is logging in on this device, along with the
 * drivers already logged in, and passes the server response to a feedback sink. Company and device
 * ids come from the shared DeviceSession, and the vehicle id from VehicleApplication; the network
 * call runs in doInBackground, and the feedback call runs in onPostExecute.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.LoginOnOtherDeviceRequest;
import com.pelrarel.ignition.http.request.LoginOnOtherDeviceRequestData;
import com.pelrarel.ignition.http.response.LoginOnOtherDeviceResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.List;
import java.util.UUID;

public class LoginOnOtherDeviceWorker extends AsyncTask<Void, Void, LoginOnOtherDeviceResponse> {


    private IFeedbackSink mFeedback;
    private String mDriverId;
    private List<String> mCurrentlyLoggedDriverList;
    public LoginOnOtherDeviceWorker(IFeedbackSink feedback, String driverId, List<String> currentlyLoggedDriverList)
    {
        mFeedback = feedback;
        mDriverId = driverId;
        mCurrentlyLoggedDriverList = currentlyLoggedDriverList;
    }
    @Override
    protected LoginOnOtherDeviceResponse doInBackground(Void... params) {
        DeviceSession deviceSession = DeviceSession.getInstance();
        String driverId = mDriverId;
        // The device id is sent twice, in the request header fields and again in the request data
        // next to the driver list.
        LoginOnOtherDeviceRequest request = new LoginOnOtherDeviceRequest(UUID.randomUUID().toString(),
                deviceSession.getCompanyId(),
                deviceSession.getDeviceId(),
                driverId,
                VehicleApplication.getLinkedVehicleSid(),
                new LoginOnOtherDeviceRequestData(deviceSession.getDeviceId(), mCurrentlyLoggedDriverList));
        LoginOnOtherDeviceResponse response = new LoginOnOtherDeviceResponse();
        // The send result is ignored, and the response is returned as filled, so failures show
        // only in its own status.
        request.send(response);
        return response;
    }

    @Override
    protected void onPostExecute(LoginOnOtherDeviceResponse result)
    {
        super.onPostExecute(result);
        // Reports true and the response with no key, whatever the server answered.
        mFeedback.processFeedback(6, null, true, result);
    }
}
