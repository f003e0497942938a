/*
 * Contract for a map of trip or schedule stops. Callers feed stop data, redraw it, set a focused
 * stop, toggle info windows, and query stop counts and stops without valid locations.
 */
package com.pelrarel.ignition.application.trip.view;

import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.trip.entity.TripDetail;

public interface ITripMap {
    void disableShowInfoWindow();

    void enableShowInfoWindow();

    String[] getInvalidateLocationStopsName();

    int getStopsCount();

    boolean hasInvalidLocationStop();

    void setFocusStopIndex(int focusStopIndex);

    void setMarkerData(IScheduleStop iScheduleStop);

    void setMarkerData(TripDetail tripDetail);

    void updateMapView(ScheduleStop scheduleStop);

    void updateMapView(TripDetail tripDetail);
}
