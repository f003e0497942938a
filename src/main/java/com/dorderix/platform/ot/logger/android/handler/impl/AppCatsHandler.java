/*
 * Decides whether to run a local database retrieval by chaining three asynchronous API calls:
 * token, then device GUID, then device info. Each step starts only inside the previous step's
 * success callback, so the nesting enforces the order. Every error callback only logs, which ends
 * the chain. The device info's appcat list is then searched for the retrieve flag, and only a true
 * value builds a DBRetriever from the held context and configuration.
 */
package com.dorderix.platform.ot.logger.android.handler.impl;

import android.content.Context;
import android.util.Log;

import com.dorderix.platform.ot.logger.android.handler.impl.api.call.ApiCall;
import com.dorderix.platform.ot.logger.android.handler.impl.api.io.response.DeviceInfoCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.api.io.response.GUIDCallback;
import com.dorderix.platform.ot.logger.android.handler.impl.api.io.response.SimpleResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.Appcat;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.DeviceInfoResponse;
import com.dorderix.platform.ot.logger.android.handler.impl.api.model.GuidResponse.GuidResponse;
import com.dorderix.platform.ot.logger.android.retriever.DBRetriever;
import com.dorderix.platform.ot.logger.core.ILogConfiguration;

import java.util.List;

public class AppCatsHandler {

    /**
     * Id of the appcat whose value switches retrieval on; matched with equals, so case and
     * spelling must be exact.
     */
    private static String RETRIEVER_FLAG = "MLF_retrieve";
    Context context;
    ILogConfiguration configuration;
    ApiCall apicall;

    public AppCatsHandler(Context ctx, ILogConfiguration config) {
        context = ctx;
        configuration = config;
        // One ApiCall is built from the configuration and reused for all three requests.
        apicall = new ApiCall(configuration);
    }

    /**
     * Returns at once; the outcome arrives only through the callbacks, and the public method
     * reports nothing back to its caller.
     */
    public void verifyRetrieveExecution() {

        apicall.startGetTokenCall(new SimpleResponse() {
            @Override
            public void callCompletedSuccess(String response) {
                Log.d("zzzz", "AppCatsHandler: successful token request for env " + configuration.getEnvironment());
                // The success payload is treated as the token and is passed to both the GUID
                // request and the device info request.
                getGUID(response);
            }

            @Override
            public void callCompletedError(String errorMsg) {
                Log.d("zzzz", "AppCatsHandler: error getting token " + errorMsg);
            }
        });

    }

    private void getGUID(String token) {
        // The devices APK and device id both come from the configuration, so the GUID lookup needs
        // no input beyond the token.
        String APK = configuration.getDevicesAPK();
        String DIDS = configuration.getDeviceId();
        Log.d("zzzz", "AppCatsHandler: getting GUID "  + APK + " devicesIds " + DIDS);
        apicall.getGUID(new GUIDCallback() {
            @Override
            public void callCompletedSuccess(GuidResponse[] response) {
                // Only the first GuidResponse is used; an empty array ends the chain.
                if (response.length == 0) {
                    Log.d("zzzz", "AppCatsHandler: no GUID returned for devicesIds " + DIDS);
                    return;
                }
                Log.d("zzzz", "GUID value" + response[0].getDeviceGuid());
                getDeviceInfo(token, response[0].getDeviceGuid());
            }

            @Override
            public void callCompletedError(String errorMsg) {
                Log.d("zzzz", "AppCatsHandler: error getting GUID " + errorMsg);
            }
        }, APK, DIDS, token);
    }

    private void getDeviceInfo(String token, String guid) {
        apicall.getDeviceInfo(new DeviceInfoCallback() {
            @Override
            public void callCompletedSuccess(DeviceInfoResponse response) {
                Log.d("zzzz", "AppCatsHandler: succesful Device Info request");
                // The appcat list may be null or empty; getMLFStatus treats both as "do not
                // retrieve".
                boolean isGonnaExecuteRetrive = getMLFStatus(response.getApcats());
                if(isGonnaExecuteRetrive) {
                    // A new DBRetriever is built for each positive answer rather than kept in a
                    // field.
                    new DBRetriever(context, configuration).retrieve();
                }
            }

            @Override
            public void callCompletedError(String errorMsg) {
                Log.d("zzzz", "AppCatsHandler: error getting device Info " + errorMsg);
            }
        }, configuration.getAppId(), guid, token);
    }


    /**
     * Returns the value of the first appcat whose id matches the flag, parsed with
     * Boolean.valueOf, so only "true" in any letter case gives true. For example, [{id "x"}, {id
     * "MLF_retrieve", value "TRUE"}] gives true, while a value of "1" or "yes" gives false. A null
     * list, an empty list or a list without the flag also gives false.
     */
    private boolean getMLFStatus(List<Appcat> appcats) {
        boolean retrieveStatus = false;
        if(appcats != null) {
            if(!appcats.isEmpty()) {
                for (Appcat appcat : appcats) {
                    if (appcat.getId().equals(RETRIEVER_FLAG)) {
                        retrieveStatus = Boolean.valueOf(appcat.getValue());
                        Log.d("zzzz", "AppCatsHandler: isGonnaExecuteRetrieve = " + retrieveStatus);
                        return retrieveStatus;
                    }
                }
                Log.d("zzzz", "AppCatsHandler: isGonnaExecuteRetrieve = " + retrieveStatus);
            } else {
                Log.d("zzzz", "AppCatsHandler: appcatList is empty or null. Retrieve not executed ");
            }
        } else {
            Log.d("zzzz", "AppCatsHandler: appcatList is empty or null. Retrieve not executed ");
        }

        return retrieveStatus;
    }



}
