/*
 * Sends a phone activate/update request for a driver and keeps the outcome for later reads. update
 * builds the request with a fresh random device SID and the linked vehicle SID, sends it into a
 * response object, and stores an HTTP error message plus one of the three COM_ status strings.
 * getMessage and getHttpErrorMessage return null until update has run.
 */
package com.pelrarel.ignition.application.setting;

import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.request.PhoneActivateUpdateRequest;
import com.pelrarel.ignition.http.response.PhoneActivateUpdateResponse;

import java.util.UUID;

public class HostPhoneNumber {
    private static final String LOG_TAG = HostPhoneNumber.class.getSimpleName();
    public final static String COM_UPDATE_PHONE_NUMBER_SUCCESS = "HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_SUCCESS";
    public final static String COM_UPDATE_PHONE_NUMBER_FAIL = "HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_FAIL";
    public final static String COM_UPDATE_PHONE_NUMBER_INVALID_PIN = "HostPhoneNumber.COM_UPDATE_PHONE_NUMBER_INVALID_PIN";
    private String mMessage;
    private String mHttpErrorMessage;

    public HostPhoneNumber() {
    }

    public void update(String pUpdatedPhoneNumber, long pDriverSid, String pSetupPin, String pPhoneTypeCode) {
        PhoneActivateUpdateResponse response;
        PhoneActivateUpdateRequest request;
        // Each call sends a different random device SID.
        String deviceSid = UUID.randomUUID().toString();
        long vehicleSid = VehicleApplication.getLinkedVehicleSid();
        request = new PhoneActivateUpdateRequest(pUpdatedPhoneNumber, pDriverSid,  pSetupPin, 2, pPhoneTypeCode, deviceSid, vehicleSid);
        response = new PhoneActivateUpdateResponse();

        boolean updateSucc = request.send(response);
        // Looked up from the response status whether or not the send succeeded, so it is refreshed
        // on every call.
        mHttpErrorMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(response.getResponseStatus());

        // A failed send and a server-side failure both give COM_UPDATE_PHONE_NUMBER_FAIL; only a
        // successful send can report an invalid PIN.
        if (updateSucc) {
            if (response.isSuccess()) {
                Logger.get().i(LOG_TAG, "Update phone number success");
                mMessage = COM_UPDATE_PHONE_NUMBER_SUCCESS;
            } else {
                if (response.isInvalidPin()) {
                    Logger.get().i(LOG_TAG, "Update phone number failed, invalid setup pin");
                    mMessage = COM_UPDATE_PHONE_NUMBER_INVALID_PIN;
                } else {
                    Logger.get().i(LOG_TAG, "Update phone number fail");
                    mMessage = COM_UPDATE_PHONE_NUMBER_FAIL;
                }
            }
        } else {
            Logger.get().i(LOG_TAG, "Update phone number fail");
            mMessage = COM_UPDATE_PHONE_NUMBER_FAIL;
        }
    }

    public String getHttpErrorMessage() {
        return mHttpErrorMessage;
    }

    public String getMessage() {
        return mMessage;
    }
}
