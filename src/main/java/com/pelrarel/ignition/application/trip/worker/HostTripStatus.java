package com.pelrarel.ignition.application.trip.worker;

import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.http.response.HttpResponse;

/**
 * Manages the command sent to the host.
 */
public class HostTripStatus {
    /** The trip status sent to the host. */
    private byte mTripStatus;
    
    /** The driver ID. */
    private String mDriverId;
    
    /** The http response returned by the host web service. */
    private HttpResponse mHttpResponse;
    
    /**
     * Update the current trip status of the asset and send the update to the host.
     * @param currentTripSid Current trip SID of the asset.
     * @param currentTripStatus Current trip status of the asset.
     */
    public void update(long currentTripSid, byte currentTripStatus, boolean plannedTrip, byte activeTripStatus){
        // The status is stored before the request is sent, so getTripStatus returns it even when
        // the request fails.
        mTripStatus = currentTripStatus;
        
        // Send the command to the host web service.
        mDriverId = LoginApplication.getInstance().getDriverId();
        TripApplication trip = TripApplication.getInstance();
        // The response is kept for getHttpResponse; it is whatever the trip application returned,
        // possibly null.
        mHttpResponse = trip.sendUpdateTripStatusRequest(mDriverId, currentTripSid, mTripStatus, plannedTrip, activeTripStatus);
    }
    
    /**
     * Get the current trip status.
     * @return The new trip status of the asset.
     */
    public byte getTripStatus(){
        // Returns the last status passed to update, or 0 if update was never called.
        return mTripStatus;
    }
    /**
     * Get the HTTP response.
     * @return HttpResponse.
     */
    public HttpResponse getHttpResponse() {
        return mHttpResponse;
    }
}
