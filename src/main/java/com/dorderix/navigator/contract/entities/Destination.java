package com.dorderix.navigator.contract.entities;

/**
 * Class that described a destination for navigation.
 * Specifically contains an internal stop ID in addition to the location.
 */
public class Destination {

    /**
     * Location of the destination; getCoordinate in NavigationInformation reads through it.
     */
    private ServiceLocation mServiceLocation;
    private long mInternalStopId;


    /**
     * Creates a destination from a ServiceLocation
     *
     * @param location ServiceLocation to use to identify the destination
     */
    public Destination(ServiceLocation location) {
        mServiceLocation = location;
        // A bare location belongs to no stop, so the stop id stays NULL_INTERNAL_STOP_ID.
        mInternalStopId = IStop.NULL_INTERNAL_STOP_ID;
    }


    /**
     * Creates a destination from a IStop
     *
     * @param stop Stop containing a ServiceLocation
     */
    public Destination(IStop stop) {
        mServiceLocation = stop.getLocation();
        mInternalStopId = (stop.getKey() != null) ? stop.getKey().getValue() : IStop.NULL_INTERNAL_STOP_ID;
    }

    /**
     * Get destination Service Location
     *
     * @return Service Location
     */
    public ServiceLocation getLocation() {
        return mServiceLocation;
    }

    /**
     * Get destination internal stop ID
     *
     * @return internal stop ID
     */
    public long getInternalStopId() {
        return mInternalStopId;
    }


}
