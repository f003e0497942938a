/*
 * Fetches engine power-on and power-off events for a list of vehicles in the background and hands
 * the server response to a feedback sink. The time span requested comes from the driver's last HOS
 * rule, and company, device and linked-vehicle data come from DeviceSession and
 * VehicleApplication. An optional delay, held in one static field shared by every instance, holds
 * the worker thread after the send and before the result reaches onPostExecute.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.request.EnginePowerOnOffEventsFromVehiclesRequest;
import com.pelrarel.ignition.http.response.EnginePowerOnOffEventsFromVehicleResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * The response object is the task result, so the feedback sink gets it on the UI thread in
 * onPostExecute.
 */
public class EnginePowerOnOffEventsFromVehicleWorker extends AsyncTask<Void, Void, EnginePowerOnOffEventsFromVehicleResponse> {

    private static final String LOG_TAG = "EnginePowerOnOffEventsFromVehicleWorker";
    private final IFeedbackSink mFeedback;
    private final IDriverLog mDriverLog;
    private final List<String> mVehicleIDs;
    /**
     * Being static, this value applies to every worker created afterwards until it is set again; 0
     * means no wait.
     */
    private static long mVehicleEngineEventsWorkerDelay = 0;

    public EnginePowerOnOffEventsFromVehicleWorker(IFeedbackSink feedback, IDriverLog driverLog, List<String> vehicleIDs) {
        mFeedback = feedback;
        mDriverLog = driverLog;
        mVehicleIDs = vehicleIDs;
    }

    @Override
    protected EnginePowerOnOffEventsFromVehicleResponse doInBackground(Void... params) {
        // The rule id is looked up in the configured HOS rule set; an id that matches nothing
        // gives null and falls back to the default.
        int hosRuleId = mDriverLog.getLastHosRuleId();
        IHosRule rule = Config.getInstance().getHosRules().getRule(hosRuleId);

        // The number of days to request comes from the driver's last HOS rule; 7 is used when the rule is unknown.
        int hosRuleDays = 7;
        if (rule != null)
            hosRuleDays = rule.getLogDisplayDays();

        DeviceSession deviceSession = DeviceSession.getInstance();
        String driverId = mDriverLog.getDriverId();
        // Each request gets a new random UUID. The vehicle name is read from the linked OBC, and
        // the vehicle id list is passed through as given.
        EnginePowerOnOffEventsFromVehiclesRequest request = new EnginePowerOnOffEventsFromVehiclesRequest(UUID.randomUUID().toString(),
                deviceSession.getCompanyId(),
                deviceSession.getDeviceId(),
                driverId,
                VehicleApplication.getLinkedVehicleSid(),
                hosRuleDays,
                VehicleApplication.getLinkedObc().getVehicleName(),
                mVehicleIDs);

        EnginePowerOnOffEventsFromVehicleResponse response = new EnginePowerOnOffEventsFromVehicleResponse();
        // The send result is only logged. The response is returned whether or not communication
        // succeeded, so the receiver must check its status.
        boolean commSuccess = request.send(response);

        Logger.get().i(LOG_TAG, String.format(Locale.US, "retrieveEnginePowerOnOffEventsFromVehiclesRequest(): Http response send() returned %1$b", commSuccess));

        // With a delay of 1500 the thread sleeps for 1.5 seconds after the send; any value of 0 or
        // below skips the wait.
        if (EnginePowerOnOffEventsFromVehicleWorker.getVehicleEngineEventsWorkerDelay() > 0){
            try
            {
                Thread.sleep(EnginePowerOnOffEventsFromVehicleWorker.getVehicleEngineEventsWorkerDelay());
            }
            catch (InterruptedException iex)
            {
                // An interrupted sleep is logged and the response is still returned.
                Logger.get().e(LOG_TAG, "initializeFromLines(): setting defaults", iex);
            }
        }

        return response;
    }

    @Override
    protected void onPostExecute(EnginePowerOnOffEventsFromVehicleResponse result)
    {
        super.onPostExecute(result);

        // Reports true in every case and passes the response as the payload, with no key.
        mFeedback.processFeedback(6, null, true, result);
    }

    /**
     * Sets a delay, in milliseconds, applied after the request has been sent.
     */
    public static void setVehicleEngineEventsWorkerDelay(long millis){
        mVehicleEngineEventsWorkerDelay = millis;
    }
    public static long getVehicleEngineEventsWorkerDelay(){
        return mVehicleEngineEventsWorkerDelay;
    }
};
