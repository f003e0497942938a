/*
 * Fetches the on-board computer module configuration for one vehicle from the host on a background
 * thread, caches it, and reports the outcome on the pub/sub bus. The shared ObcModule from Config
 * is first seeded with the text last stored for this vehicle. Then an ObcModuleRequest built from
 * the device session, login and linked vehicle is sent, and it fills a response object that is
 * read afterwards. On success the module gets the pre-request time and the new configuration
 * string, which is also written to a file and posted as a change request; otherwise a failed
 * ObcConfigured event is posted.
 */
package com.pelrarel.ignition.application.vehicle.worker;

import android.os.AsyncTask;

import com.dorderix.busevents.contract.application.ObcConfigurationChangeRequested;
import com.dorderix.busevents.contract.application.ObcConfigured;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ObcModule;
import com.pelrarel.ignition.common.module.RetrieveModulesResult;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.request.ObcModuleRequest;
import com.pelrarel.ignition.http.response.ObcModuleResponse;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class UpdateObcConfigWorker extends AsyncTask<Void, String, Boolean> {
    private static final String LOG_TAG = UpdateObcConfigWorker.class.getSimpleName();
    /**
     * Vehicle whose configuration is fetched; it is also appended to "RTModule" to form the
     * storage key.
     */
    private String mVehicleId;

    public UpdateObcConfigWorker(String aVehicleId) {
        mVehicleId = aVehicleId;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // An empty id returns false before any storage read, request or bus event.
        if (StringUtils.isEmpty(mVehicleId)) {
            return false;
        }
        boolean resultCode;
        String rtConfig = "";
        // Only the first stored entry is used; with no entries the initial text declared above is
        // kept.
        List<String> items = RecStoreUtils.getInstance(IgnitionApp.getContext()).readTextStorage("RTModule" + mVehicleId);
        if(items != null && !items.isEmpty()) {
            rtConfig = items.get(0);
        }
        // The module comes from the Config singleton, so the changes below are seen by every other
        // reader of Config.
        ObcModule relayConfig = Config.getInstance().getObcModule();
        relayConfig.initialize(rtConfig);

        // Captured before the send, so the last-updated time marks when the request started rather
        // than when the reply arrived.
        DTDateTime requestTime = DTDateTime.now();
        DeviceSession device = DeviceSession.getInstance();
        ObcModuleRequest obcModuleRequest = new ObcModuleRequest(
                mVehicleId,
                new DTDateTime(2000, 2, 1, 0, 0, 0),
                UUID.randomUUID().toString(),
                device.getCompanyId(),
                device.getDeviceId(),
                LoginApplication.getInstance().getDriverId(),
                VehicleApplication.getLinkedVehicleSid());
        // Starts empty; send fills it, and both the result and the response status are read from
        // it afterwards.
        ObcModuleResponse obcModuleResponse = new ObcModuleResponse();

        resultCode = obcModuleRequest.send(obcModuleResponse);
        RetrieveModulesResult modulesResult = obcModuleResponse.getRetrieveModulesResult();

        IPubSub pubSub = Container.getInstance().resolve(IPubSub.class);
        // Success needs all three: send returned true, a result object exists and it holds a
        // module list; otherwise the failure branch runs, even when send itself returned true.
        if (resultCode && (modulesResult != null) && (modulesResult.getModulesResult() != null)) {
            relayConfig.setLastUpdatedTime(requestTime);
            // The same string is stored in the module, written to the file and parsed for the
            // event, so all three stay consistent.
            String relayConfigString = obcModuleResponse.modulesToString(modulesResult);
            relayConfig.setRelayConfig(relayConfigString);
            OTAApplication.getInstance().createObcConfigFile(relayConfigString);

            Logger.get().i(LOG_TAG, String.format("retrieved relay configuration from host for vehicle: %1$s, config=%2$s", mVehicleId, relayConfigString));

            pubSub.post(new ObcConfigurationChangeRequested(mVehicleId, LinkedObc.parseObcConfig(relayConfigString)));
        } else {
            Logger.get().i(LOG_TAG, String.format(Locale.US, "failed to retrieve relay configuration from host for vehicle:%1$s, error code: %2$d", mVehicleId, obcModuleResponse.getResponseStatus()));
            pubSub.post(new ObcConfigured(DTDateTime.now(), false));
        }
        // Passed on to onPostExecute.
        return resultCode;
    }

    @Override
    protected void onPostExecute(Boolean aResultCode) {
        super.onPostExecute(aResultCode);
    }
}
