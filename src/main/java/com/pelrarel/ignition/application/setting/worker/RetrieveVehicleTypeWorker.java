/*
 * Downloads the vehicle and trailer types from the server in the background and stores them
 * through VehicleApplication, then reports whether this worked. The request uses company and
 * device ids from DeviceSession and the driver id from LoginApplication. The boolean result flows
 * from doInBackground to onPostExecute, which passes it to the feedback sink under one fixed key.
 */
package com.pelrarel.ignition.application.setting.worker;

import android.os.AsyncTask;

import com.dorderix.common.contract.IFeedbackSink;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.http.request.SyncTransportationAssetTypesRequest;
import com.pelrarel.ignition.http.response.SyncTransportationAssetTypesResponse;
import com.pelrarel.ignition.session.DeviceSession;

import java.util.UUID;

public class RetrieveVehicleTypeWorker extends AsyncTask<Void, Void, Boolean>
{
    
    /**
     * Key sent with the result, so the sink can tell this report apart from others.
     */
    public final static String MESSAGING_LOAD_VEHICLE_TYPES  = "com.pelrarel.ignition.application.setting.worker.MESSAGING_LOAD_VEHICLE_TYPES";
    
    private IFeedbackSink mFeedBack;

    public RetrieveVehicleTypeWorker(IFeedbackSink feedBack)
    {
        mFeedBack = feedBack;
    }

    @Override
    protected Boolean doInBackground(Void... params)
    {
        return retrieveVehicleTypes();
    }
    
    /**
     * Returns true only when the send succeeds and the response status is 0; in every other case
     * nothing is stored and false is returned.
     */
    private boolean retrieveVehicleTypes()
    {
        boolean bVehicleTypeReturned = false;

        DeviceSession session = DeviceSession.getInstance();
        SyncTransportationAssetTypesRequest request = new SyncTransportationAssetTypesRequest(
                UUID.randomUUID().toString(), session.getCompanyId(), session.getDeviceId(), LoginApplication.getInstance().getDriverId(),
                VehicleApplication.getLinkedVehicleSid());

        SyncTransportationAssetTypesResponse response = new SyncTransportationAssetTypesResponse();

        boolean success = request.send(response);
        int responseCode = response.getResponseStatus();
        
        if (success && responseCode == 0)
        {
            bVehicleTypeReturned = true;
            VehicleApplication application = VehicleApplication.getInstance();
            // The raw JSON is saved first, then the parsed lists are converted into the
            // application's in-memory types.
            application.saveVehicleTypesAndTrailerTypes(response.getJsonVehicleTypes(), response.getJsonTrailerTypes());
            application.convertStringToVehicleTypesAndTrailerTypes(response.getVehicleTypes(), response.getTrailerTypes());
        }
        
        return bVehicleTypeReturned;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        // Runs on the UI thread; the payload is null, so the receiver gets only the success flag.
        mFeedBack.processFeedback(6, MESSAGING_LOAD_VEHICLE_TYPES, result, null);
    }

}
