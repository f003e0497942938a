package com.pelrarel.ignition.application.hos.model;

import com.dorderix.utility.datetime.DTDateTime;

/**
 * Immutable snapshot of a route's state with its region, route ID and route date.
 */
public class RoadnetManifestState {
    private final RouteState mRouteState;
    private final String mRegionID;
    private final String mRouteID;
    private final DTDateTime mRouteDate;

    public enum RouteState {

        /**
         * There's no route present on the device
         */
        NoRouteLoaded,

        /**
         * An active preview exists
         */
        PreviewRouteLoaded,

        /**
         * Route exists on device but has not departed depot
         */
        RouteLoaded,

        /**
         * Route exists on device, has left the depot and has no stops yet
         */
        RouteStarted,

        /**
         * Departed depot tentatively, either in-transit or Indeterminate
         */
        TentativelyDepartedFromDepot,

        /**
         * In transit to a stop, after the first stop
         */
        InTransitToStop,

        /**
         * Our location is in the radius of a stop but no determination yet
         */
        TentativelyArrived,

        /**
         * Our location is in the radius of a stop but we are not on duty yet
         */
        WaitingToServiceStop,

        /**
         * Our location is in the radius of a stop and we are on duty at that stop
         */
        AtStop,

        /**
         * Our location is outside any stop's radius directed from a stop and we are not on duty at that stop
         */
        AtUnknownStop,

        /**
         * Our location is outside any stop's radius and we are on duty
         */
        TentativelyDeparted,

        /**
         * Our location is outside any stop's radius and we are off duty
         */
        InTransitToDepot,

        /**
         * Our location is in the radius of the depot but no determination yet
         */
        TentativelyArrivedAtDestination,

        /**
         * Route exists on device, has arrived at the end stop within the radius of the depot
         */
        RouteArrivedAtDepot,

        /**
         * Route exists on device, has arrived at the end stop and data post has been successful
         */
        RouteCompleted,

        /**
         * The manifest data has a modified date before the last unload model state
         */
        Unloaded,

        /**
         * The manifest data has passed the departure date and service end has happened
         */
        ServiceEnded,

        /**
         * State is unknown
         */
        Unknown,
        ;

        /**
         * Counts every state as in progress except no route, preview, loaded-but-not-departed,
         * completed, unloaded and unknown; ServiceEnded and RouteArrivedAtDepot therefore still
         * count as in progress.
         */
        boolean isInProgress() {
            return (NoRouteLoaded != this)
                    && (PreviewRouteLoaded != this)
                    && (RouteLoaded != this)
                    && (RouteCompleted != this)
                    && (Unloaded != this)
                    && (Unknown != this);
        }
    }

    /**
     * Creates a default Route State that is unknown
     *
     * @return state
     */
    public static RoadnetManifestState createDefault() {
        // Empty IDs and the current time stand in for a route that is not known; isRouteInProgress
        // is false for it.
        return new RoadnetManifestState(
                RouteState.Unknown,
                "",
                "",
                DTDateTime.now());
    }

    public RoadnetManifestState(final RouteState routeState, final String regionID, final String routeID, final DTDateTime routeDate) {
        mRouteState = routeState;
        mRegionID = regionID;
        mRouteID = routeID;
        mRouteDate = routeDate;
    }

    /**
     * Throws NullPointerException if constructed with a null route state.
     */
    public boolean isRouteInProgress() {
        return mRouteState.isInProgress();
    }

    public RouteState getRouteState() {
        return mRouteState;
    }

    public String getRegionID() {
        return mRegionID;
    }

    public String getRouteID() {
        return mRouteID;
    }

    public DTDateTime getRouteDate() {
        return mRouteDate;
    }
}
