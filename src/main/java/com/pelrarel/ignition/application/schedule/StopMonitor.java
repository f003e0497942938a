/*
 * Each tick, this code takes the trip's not-completed stops and checks the vehicle's validated GPS
 * fix against each stop's arrival or departure geofence, which is a polygon or a circle. It
 * decides which stops the vehicle has arrived at, departed from or been detained at. During one
 * pass of monitorRouteAndStop, candidates are collected into two reused instance lists. Departures
 * are then handed to the trip application first, then arrivals, which may be trimmed, sorted,
 * filtered or sent to a stop-selection screen. Schedule stops also keep an "InSite"/"OutSite"
 * related location through the messaging layer so that a change can be detected between ticks. A
 * running flag and several dialog and screen checks keep a pass from starting while a user prompt
 * is outstanding.
 */
package com.pelrarel.ignition.application.schedule;

import android.os.Bundle;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.schedule.IStopPolygon;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.MessagingModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Stop monitor class including stop arrive and stop depart related methods and variables.
 *
 */
public class StopMonitor
{
    public static final String LOG_TAG = "StopMonitor";
    /**
     * Created lazily inside the synchronized getInstance, so concurrent first calls still produce
     * a single monitor.
     */
    private static StopMonitor mInstance = null;

    /**
     * These collaborators are fetched once at construction and kept for the monitor's lifetime.
     */
    private final TripApplication mTripApplication;
    private final VehicleApplication mVehicleApplication;
    private final ScheduleStopManager mScheduleStopManager;
    /**
     * Arrival candidates for the current pass. checkArrival and checkScheduleStopArrival fill it,
     * and triggerArrivalByDevConfig consumes it.
     */
    private final List<IStop> mArrivalStopList;
    /**
     * Departure candidates for the current pass. checkDeparture and checkScheduleStopDeparture
     * fill it, and it also receives all in-progress stops whenever an arrival was found.
     */
    private final List<IStop> mDepartureStopList;
    /**
     * True only while a pass is between its guards and its finally block.
     */
    private boolean mIsRunning;
    /**
     * Reads and persists the related location of schedule stops, keyed by their message id.
     */
    private final IMessaging mMessaging;
    /**
     * Supplies the auto arrival/departure switch and the cancel-arrival and cancel-departure
     * permissions that gate the checks below.
     */
    private final MessagingModule mMessageModule;

    /**
     * Singleton.
     */
    public static synchronized StopMonitor getInstance()
    {
        if(mInstance == null)
        {
            mInstance = new StopMonitor();
        }
        return mInstance;
    }

    private StopMonitor()
    {
        mTripApplication = TripApplication.getInstance();
        mVehicleApplication = VehicleApplication.getInstance();
        mScheduleStopManager = ScheduleStopManager.getInstance();
        mArrivalStopList = new ArrayList<>();
        mDepartureStopList = new ArrayList<>();
        mIsRunning = false;

        mMessaging = Container.getInstance().resolve(IMessaging.class);
        mMessageModule = Config.getInstance().getMessagingModule();
    }

    /**
     * Fetches a fresh list of not-completed stops on every call. Between ticks, the only state
     * carried over is the persisted related locations and the trip application's cancel flags.
     */
    public void tick()
    {
        List<IStop> incompleteStopList = mTripApplication.getAllNotCompletedStops();
        monitorRouteAndStop(incompleteStopList);
    }

    private void monitorRouteAndStop(List<IStop> incompleteStopList)
    {
        // nothing to check if there are no stops or a check is already running
        if(incompleteStopList == null || incompleteStopList.isEmpty() || mIsRunning)
        {
            Logger.get().z(LOG_TAG, "monitorRouteAndStop(): IncompleteStopList is null or empty");
            return;
        }

        // don't process new stops when there is an outstanding cancel dialog
        if(mMessageModule.isAllowCancelArrival() || mMessageModule.isAllowCancelDeparture())
        {
            // A pending confirmation dialog only blocks the pass when at least one cancel option
            // is enabled.
            if(mTripApplication.isDialogWaitForUserConfirm())
            {
                Logger.get().i(LOG_TAG, "monitorRouteAndStop(): Cancel Dialog is showing");
                return;
            }
        }
        // don't process new stops when there is an existing StopArrivalDeparture alert
        if(mTripApplication.getStopArrivalDepartureAlert() != null)
        {
            Logger.get().i(LOG_TAG, "monitorRouteAndStop(): StopArrivalDepartureAlert is not null");
            return;
        }

        // triggerArrivalByDevConfig can open a stop selection screen. While such a screen is
        // displayed, no new candidates are gathered.
        if(mTripApplication.isSelectStopScreenDisplaying())
        {
            Logger.get().i(LOG_TAG, "monitorRouteAndStop(): Select Stop Screen is displaying");
            return;
        }

        // The motion result is used only by the non-schedule branches. checkScheduleStopArrival
        // re-reads motion itself.
        boolean vehicleInMotion = mVehicleApplication.isInMotion() || DashboardApplication.isCurrentUiInMotionMode();

        // Without a valid fix, no geofence test is possible. This return happens before mIsRunning
        // is set, so nothing needs resetting.
        AvlData avl = IgnitionGlobals.getValidatedAvl();
        if(avl == null || !avl.hasValidGps())
        {
            Logger.get().i(LOG_TAG, "monitorRouteAndStop(): Avl is not valid");
            return;
        }

        // A single location object built from the AVL latitude and longitude is shared by every
        // geofence test in this pass.
        final GpsLocation currentLocation = new GpsLocation();
        currentLocation.setLatitude(avl.getLatitude());
        currentLocation.setLongitude(avl.getLongitude());

        // This flag guards against re-entry. It is set only after every early return, and it is
        // cleared when the method ends, whether normally or by an exception.
        mIsRunning = true;
        try
        {

        // clear stop list so that class attribute does not hold reference to the objects.
        // intentionally call clear instead of setting new empty list because this way
        // the list can be used again
        mArrivalStopList.clear();
        mDepartureStopList.clear();

        // Schedule stops are dispatched by their form template's stop type, and all other stops by
        // their stop status.
        for(IStop stop : incompleteStopList)
        {
            if (stop instanceof ScheduleStop)
            {
                ScheduleStop sts = (ScheduleStop) stop;
                IFormTemplate stf = sts.getFormTemplate();
                // A schedule stop without a template is skipped completely, so its related
                // location is not updated either.
                if (stf == null)
                {
                    continue;
                }

                // getScheduledStopType() is dereferenced directly, so a template with a null type
                // throws here.
                if (stf.getScheduledStopType().equalsIgnoreCase("Depart"))
                {
                    checkScheduleStopDeparture(sts, currentLocation);
                }
                else if (stf.getScheduledStopType().equalsIgnoreCase("Arrive"))
                {
                    checkScheduleStopArrival(sts, currentLocation);
                }
                else if (stf.getScheduledStopType().equalsIgnoreCase("Bidirectional"))
                {
                    // A bidirectional stop that has not started is tested for arrival. At status
                    // 268435712 or 285212672, it is tested for departure and detention. Any other
                    // status is ignored on this tick.
                    if(sts.isNotStart())
                    {
                        checkScheduleStopArrival(sts, currentLocation);
                    }
                    else if(sts.getStopStatus() == 268435712 || sts.getStopStatus() == 285212672)
                    {
                        checkScheduleStopDeparture(sts, currentLocation);
                        checkDetention(stop);
                    }
                }
            }
            else
            {
                switch(stop.getStopStatus())
                {
                    // For statuses 1 and 268435457, arrival is considered only while the linked
                    // OBC is connected and no stop is in progress.
                    case 1:
                    case 268435457:
                    {
                        // only arrive to stop if not canceled or if canceled arrival and arrived again and now vehicle not moving
                        if(((VehicleApplication.getLinkedObc().isConnected())) && (!mTripApplication.hasStopsInProgress()))
                        {
                            // If this stop's id is among the canceled ones, its arrival is
                            // suppressed until the vehicle moves, and then the flag is reset. For
                            // example, if the driver cancels and stays parked, nothing happens.
                            // Once they drive off, the flag clears, and the next stationary tick
                            // inside the fence reaches checkArrival.
                            if (mTripApplication.isCanceledArrival() && mTripApplication.getCanceledStopIds().contains(stop.getStopId()))
                            {
                                if (vehicleInMotion)
                                {
                                    // once the vehicle moves, the canceled arrival is reset
                                    mTripApplication.setCanceledArrival(false);
                                }
                            }
                            else
                            {
                                // Arrival is only tested while the vehicle is stationary.
                                if (!vehicleInMotion)
                                {
                                    checkArrival(stop, currentLocation);
                                }
                            }
                        }

                        break;
                    }
                    // Statuses 2, 268435712 and 268439552 share the departure path.
                    case 2:
                    case 268435712:
                    case 268439552:
                    {
                        // after a canceled departure, check for arrival again while the vehicle is stopped;
                        // otherwise check for departure
                        if(mTripApplication.isCanceledDeparture() && !mTripApplication.hasArrivedAfterCancelDeparture() && !vehicleInMotion)
                        {
                            checkArrival(stop, currentLocation);
                        }
                        else
                        {
                            // Departure
                            checkDeparture(stop, currentLocation);
                        }
                        // Status 2 reaches departure checking but never detention checking.
                        if(stop.getStopStatus() == 268435712 || stop.getStopStatus() == 268439552)
                        {
                            checkDetention(stop);
                        }
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        }

        // Any new arrival on this pass also puts every in-progress stop on the departure list,
        // whether or not the vehicle is outside that stop's fence.
        if(!this.mArrivalStopList.isEmpty())
        {
            mDepartureStopList.addAll(mTripApplication.getInProgressStops());
        }

        // Departures are triggered before arrivals, so in-progress stops are handed for departure
        // ahead of the new arrival.
        triggerDepartureByDevConfig();

        triggerArrivalByDevConfig();
        }
        finally
        {
            mIsRunning = false;
        }
    }

    /**
     * Uses the stop message id to look up the last related location of the schedule stop
     * and adds the stop to the departure list when the vehicle has left the stop area.
     */
    private void checkScheduleStopDeparture(IStop stop, GpsLocation currentLocation)
    {
        // When the auto switch is off or the OBC is disconnected, the method returns before the
        // related location is read or updated.
        if(!mMessageModule.isAutoArrivalDeparture())
        {
            return;
        }

        if (!VehicleApplication.getLinkedObc().isConnected())
        {
            return;
        }

        ScheduleStop sts = (ScheduleStop) stop;
        // The last location comes from the messaging layer rather than memory, so the
        // InSite-to-OutSite transition can be detected across ticks.
        String lastRelatedLocation = mMessaging.getStopRelatedLocationByStopMessageId(sts.getMessageId());
        String nowRelatedLocation = withinStop(false, stop, currentLocation);
        // Only an exact change from "InSite" last time to "OutSite" now counts as a departure. For
        // example, "InSite" followed by "UnKnown" does not depart the stop.
        if("OutSite".equals(nowRelatedLocation) && "InSite".equals(lastRelatedLocation))
        {
            Logger.get().i(LOG_TAG, String.format(Locale.US, "checkScheduleStopDeparture(): Departed from stop: %1$s", sts.getStopSiteID()));
            // When a cancel is pending, the stop's status is reset to 268435457 and the stop is
            // not added to the departure list.
            if (sts.isCancelPending())
            {
                // cancel pending: reset the stop status instead of departing
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "checkScheduleStopDeparture(): Setting stop [%1$s] status to %2$d", sts.getStopSiteID(), 268435457));
                sts.setStopStatus(268435457);
            }
            else
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US,
                    "checkScheduleStopDeparture(): Adding stop [%1$s] to departure list", sts.getStopSiteID()));
                mDepartureStopList.add(stop);
            }
        }

        // The new location is persisted only when it differs from the stored one, and this
        // includes changes to "UnKnown". nowRelatedLocation is never null, because withinStop
        // always returns one of its literals.
        if(!nowRelatedLocation.equals(lastRelatedLocation))
        {
            sts.setRelatedLocation(nowRelatedLocation);
            mMessaging.updateStopStatus(sts);
            Logger.get().i(LOG_TAG, String.format(Locale.US,
                "Schedule stop departure updated (now:%1$s), (last:%2$s): %3$s", nowRelatedLocation, lastRelatedLocation, sts.toString()));
        }
    }

    /**
     * A schedule stop is queued for arrival when the vehicle is inside its arrival fence,
     * stationary, not also inside an in-progress schedule stop's fence, and was not recorded as
     * "InSite" before.
     */
    private void checkScheduleStopArrival(IStop stop, GpsLocation currentLocation)
    {
        if(!mMessageModule.isAutoArrivalDeparture())
        {
            return;
        }

        ScheduleStop sts = (ScheduleStop) stop;
        // This lookup uses the last persisted location for the comparisons below.
        String lastRelatedLocation = mMessaging.getStopRelatedLocationByStopMessageId((sts != null) ? sts.getMessageId() : null);
        String nowRelatedLocation = withinStop(true, stop, currentLocation);
        if("InSite".equals(nowRelatedLocation))
        {
            // Returning here also skips persisting the new location. For example, with a stored
            // "OutSite", a moving vehicle inside the fence leaves "OutSite" stored, so the first
            // stationary tick still detects the transition and queues the stop.
            if(mVehicleApplication.isInMotion() || DashboardApplication.isCurrentUiInMotionMode())
            {
                return;
            }

            // Don't send arrive location notification if one of the inprogress
            // schedule stops is the same site as current one.
            List<IStop> currentStops = new ArrayList<>(mScheduleStopManager.getInProgressScheduleStops());
            for (IStop currStop : currentStops)
            {
                String currentSts = withinStop(true, currStop, currentLocation);
                if (currentSts.equals("InSite"))
                {
                    // This return also skips persisting, so the stored location stays as it was.
                    return;
                }
            }

            // Requiring a change from the stored value keeps a stop that is already inside from
            // being re-queued on every tick.
            if(!"InSite".equals(lastRelatedLocation))
            {
                Logger.get().i(LOG_TAG, String.format(Locale.US, "checkScheduleStopArrival(): Adding stop [%1$s] to arrival list", (sts != null) ? sts.toString() : "null"));
                mArrivalStopList.add(stop);
            }
        }

        // The change is persisted even when the stop was not queued, as long as the location
        // differs from the stored one.
        if(!nowRelatedLocation.equals(lastRelatedLocation))
        {
            if(sts != null)
            {
                sts.setRelatedLocation(nowRelatedLocation);
            }
            mMessaging.updateStopStatus(sts);
            Logger.get().i(LOG_TAG, String.format(Locale.US, "checkScheduleStopArrival(): Schedule stop arrival updated (now:%1$s), (last:%2$s): %3$s", nowRelatedLocation, lastRelatedLocation, (sts != null) ? sts.toString() : "null"));
        }
    }

    /**
     * After checkMallStop trims the candidates and they are sorted by plan time, a single
     * candidate goes straight to stopArrival. Otherwise, strategy 0 takes only the first
     * candidate, strategy 2 takes them all, and any other strategy filters the candidates and then
     * lets the user choose.
     */
    private void triggerArrivalByDevConfig()
    {
        List<IStop> stops = new ArrayList<>();
        int arrivalStrategy = Config.getInstance().getTripModule().getMallStopsArrivalStrategy();
        if(!this.mArrivalStopList.isEmpty())
        {
            // This trims the list in place to the type-1 stops plus one contiguous run of the
            // remaining stops.
            checkMallStop(this.mArrivalStopList);

            // sort matched stops by plan date time
            sortArrivalStop(this.mArrivalStopList);

            // set actual arrival time
            for(IStop stop : mArrivalStopList)
            {
                // Every remaining candidate gets a timestamp before the strategy decides which
                // candidates go forward, including candidates that are not passed on.
                stop.setActualArrivalTime(DTDateTime.now());
            }

            if(mArrivalStopList.size() == 1)
            {
                stops.add(mArrivalStopList.get(0));
                stopArrival(stops);
            }
            else if(arrivalStrategy == 0)
            {
                stops.add(mArrivalStopList.get(0));
                stopArrival(stops);
            }
            else if(arrivalStrategy == 2)
            {
                stops.addAll(mArrivalStopList);
                stopArrival(stops);
            }
            else
            {
                // The instance list is cleared here, so only the local copy is used from this
                // point on.
                stops.addAll(mArrivalStopList);
                mArrivalStopList.clear();

                // filtering out non arrival stop, use the arrive stops to check whether allow cancel
                List<IStop> arrivalStops = getTripArrivalStops(stops);

                // If the type-2 stops cannot be arrived, all of them are dropped. The loop runs
                // backwards so that removing by index does not skip the next element.
                if (!mTripApplication.checkRouteStopsCanArrival(arrivalStops))
                {
                    // remove the arrival stops that cannot be arrived
                    for (int i = stops.size() - 1; i >= 0; i--)
                    {
                        if (stops.get(i).getStopType() == 2)
                        {
                            stops.remove(i);
                        }
                    }
                }

                // Example: three candidates with two of type 2 and one of type 1. If the check
                // fails, only the type-1 stop remains and is passed to stopArrival alone.
                if (stops.size() > 0)
                {
                    if (stops.size() == 1)
                    {
                        // just trigger the stop when only one mall stop arrived
                        stopArrival(stops);
                    }
                    else
                    {
                        // let the user select the stops to arrive
                        Bundle ids = new Bundle();
                        ids.putLong("com.pelrarel.ignition.application.schedule.view.ACTUAL_ARRIVAL_TIME", DTDateTime.now().getTime());
                        for (IStop item : stops)
                        {
                            ids.putInt(item.getStopId(), item.getStopType());
                        }
                        mTripApplication.startStopSelectListScreen(ids);
                    }
                }
            }
        }
    }

    private void triggerDepartureByDevConfig()
    {
        // With no departures, no timestamps are set and nothing is handed on.
        if (mDepartureStopList.isEmpty())
        {
            return;
        }

        for(IStop i : mDepartureStopList)
        {
            // The departure time is set on each stop before the whole list is passed to the
            // cancel-departure check.
            i.setActualDepartureTime(DTDateTime.now());
        }
        stopDeparture(this.mDepartureStopList);
    }

    /**
     * Used for non-schedule stops. This keeps no previous location, so it only tests whether the
     * vehicle is currently inside the arrival fence.
     */
    private void checkArrival(IStop stop, GpsLocation currentLocation)
    {
        if(!mMessageModule.isAutoArrivalDeparture())
        {
            return;
        }

        String nowRelatedLocation = withinStop(true, stop, currentLocation);
        // currentlocation inside stop area check
        if("InSite".equals(nowRelatedLocation))
        {
            // if user chose to cancel departure, then we started checking if user has arrived again.
            if(mTripApplication.isCanceledDeparture())
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US, "checkArrival(): [%1$s] Trip application has canceled departure", stop.getStopId()));
                // The re-arrival is recorded instead of queueing the stop. Recording it makes the
                // status-2 branch test departure again on the next pass.
                mTripApplication.setHasArrivedAfterCancelDeparture(true);
            }
            else if(stop.isNotStart())
            {
                Logger.get().d(LOG_TAG, String.format(Locale.US, "checkArrival(): Adding stop [%1$s] to arrival list", stop.getStopId()));
                mArrivalStopList.add(stop);
            }
        }
    }

    /**
     * Detention Frequency call
     *
     * @param stop stop to check for detention
     */
    private void checkDetention(IStop stop)
    {
        // If detention frequency is  not defined then don't check
        if(stop.getDetentionFrequency() <= 0)
        {
            return;
        }
        // Detention is measured from the last status change.
        DTDateTime statusTime = stop.getLastStopStatusTime();

        // The elapsed time is compared in milliseconds.
        DTTimeSpan span = new DTTimeSpan(DTDateTime.now(), statusTime);
        // If now - statusTime > detentionFrequency, then send detention status
        if(span.getTime() > ((long) stop.getDetentionFrequency()) * 60 * 1000)
        {
            stopDetention(stop);
        }
    }

    private void checkDeparture(IStop stop, GpsLocation currentLocation)
    {
        if(!mMessageModule.isAutoArrivalDeparture())
        {
            return;
        }

        // If the new OBC is not connected, don't try to auto depart stops
        if(!VehicleApplication.getLinkedObc().isConnected())
        {
            Logger.get().w(LOG_TAG, "checkDeparture(): LinkedObc is not connected");
            return;
        }

        // Only "OutSite" counts, and "UnKnown" does not. Nothing is remembered here, so the stop
        // is re-added on every pass while the vehicle stays outside.
        String nowRelatedLocation = withinStop(false, stop, currentLocation);
        if("OutSite".equals(nowRelatedLocation))
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "checkDeparture(): Adding stop [%1$s] to departure list", stop.getStopId()));
            this.mDepartureStopList.add(stop);
        }
    }

    /**
     * The list itself is passed and nothing is returned, so the ordering depends on the trip
     * application sorting the list in place.
     */
    private void sortArrivalStop(List<IStop> matchStops)
    {
        mTripApplication.sortAllStopsByPlanDateTime(matchStops);
    }

    /**
     * Only type-2 stops are checked for route permission. If that check fails, no stop in the list
     * proceeds, including type-1 stops.
     */
    private void stopArrival(List<IStop> stops)
    {
        List<IStop> arrivalStops = getTripArrivalStops(stops);
        if (mTripApplication.checkRouteStopsCanArrival(arrivalStops))
        {
            // check mall stop arrival for management setting or others
            mTripApplication.checkAllowCancelArrival(stops);
        }
    }

    private void stopDeparture(List<IStop> stops)
    {
        // check depart for continuous for management setting or repeater
        mTripApplication.checkAllowCancelDeparture(stops);
    }

    private void stopDetention(IStop stop)
    {
        mTripApplication.stopDetention(stop);
    }

    /**
     * Collections.sort is stable, so after this sort the type-1 stops come first and each group
     * keeps its earlier relative order. Stops of other types compare equal to everything.
     */
    private void checkMallStop(List<IStop> stops)
    {
        if(stops == null || stops.isEmpty())
        {
            return;
        }

        //sort: non-arrival stop --> arrival stop
        Collections.sort(stops, new Comparator<IStop>()
        {
            @Override
            public int compare(final IStop object1, final IStop object2)
            {
                if((object1 != null) && (object2 != null))
                {
                    if((object1.getStopType() == 1) && (object2.getStopType() == 2))
                    {
                        return -1;
                    }
                    else if((object1.getStopType() == 2) && (object2.getStopType() == 1))
                    {
                        return 1;
                    }
                }
                return 0;
            }
        });

        // i ends at the first stop that is not type 1.
        int i = 0;
        while(i < stops.size())
        {
            if(stops.get(i).getStopType() != 1)
            {
                break;
            }
            i++;
        }

        // If every candidate is type 1, nothing is trimmed.
        if(i >= stops.size())
        {
            return;
        }

        // The scan keeps following stops while the sequence steps by exactly 1, or while the trip
        // reports that every non-mall stop between the two neighbours is completed. Example:
        // sequences 4, 5, 8 with an uncompleted stop between 5 and 8 break at the stop with
        // sequence 8, leaving 4 and 5.
        int j = i + 1;
        int stopSequence = stops.get(i).getStopSequence();

        while(j < stops.size())
        {
            IStop stop = stops.get(j);
            if((stop.getStopSequence() - stopSequence) != 1)
            {
                if(!((StopDetail) stop).getTrip().areAllNoneMallStopsCompletedBetween((StopDetail) stop, (StopDetail) stops.get(j - 1)))
                {
                    break;
                }
            }
            else
            {
                // stopSequence advances only on an exact step of 1. After a gap that passes the
                // completion check, the next stop is compared with the older sequence again.
                stopSequence = stop.getStopSequence();
            }
            j++;
        }

        if(j < stops.size())
        {
            // Clearing through subList removes the tail from the caller's list itself.
            stops.subList(j, stops.size()).clear();
        }
    }

    /**
     * Builds a new list of the type-2 stops and leaves the input list unchanged.
     */
    private List<IStop> getTripArrivalStops(List<IStop> stops)
    {
        List<IStop> arrivalStops = new ArrayList<>();
        for (IStop stop : stops)
        {
            if (stop.getStopType() == 2)
            {
                arrivalStops.add(stop);
            }
        }
        return arrivalStops;
    }

    /**
     * Checks whether the location is inside the stop's arrival or departure geofence.
     * @param stop  stop record
     * @param currentLocation   current gps location
     * @param arrival   arrival/departure
     */
    public static boolean isLocationInStopGeofence(IStop stop, GpsLocation currentLocation, boolean arrival)
    {
        boolean inStopArea = false;
        String geoType = arrival ? stop.getStopArrivalGeoCodeType() : stop.getStopDepartureGeoCodeType();
        final String ARRIVAL_TXT = "Arrival";
        final String DEPART_TXT = "Departure";
        Logger.get().d(LOG_TAG, String.format(Locale.US, "isLocationInStopGeofence(): %1$s for Stop: %2$s " +
            "Vehicle Location: %3$f, %4$f " +
            "GeoFence Type: %5$s",
            (arrival ? ARRIVAL_TXT : DEPART_TXT),
            stop.getStopName(),
            currentLocation.getLatitude(),
            currentLocation.getLongitude(),
            geoType));
        // The type string must match "polygon" or "circle" exactly, including case.
        if(geoType.equals("polygon"))
        {
            // Check to see if vehicle location is inside polygon
            IStopPolygon stopPolygon = arrival ? stop.getArrivalPolygon() : stop.getDeparturePolygon();
            if((stopPolygon != null) && (stopPolygon.isPolygonAvailable()))
            {
                inStopArea = StopPolygonUtil.isLocationInPolygon(stopPolygon, currentLocation);
            }
        }
        else if(geoType.equals("circle"))
        {
            // stop location: center of circle
            // radius: circle radius
            // vehicle location: checkpoint
            double stopRadius = arrival ? stop.getArrivalRadiusMeters() : stop.getDepartureRadiusMeters();
            GpsLocation circleCenter = stop.getStopGeoLocation();

            if((circleCenter != null) || (stopRadius >= 0))
            {
                inStopArea = StopRadiusUtil.isInside(circleCenter, currentLocation, stopRadius);
            }
        }
        return inStopArea;
    }

    /**
     * Returns one of three literals, which callers compare with equals. "InSite" means the
     * location lies in a usable fence, and "OutSite" means a usable fence exists but does not
     * contain the location. "UnKnown" covers null inputs, a missing polygon, a missing center or
     * negative radius, and an unrecognized geo type.
     */
    private String withinStop(boolean arrival, IStop stop, GpsLocation location)
    {
        String geoType;

        // Input stop & location validate
        if((stop == null) || (location == null))
        {
            Logger.get().w(LOG_TAG, String.format(
                "withinStop(): Stop or location null! Stop: $1%s Location: %2$s",
                stop,
                location));
            // Callers treat "UnKnown" as neither an arrival nor a departure.
            return "UnKnown";
        }

        // Get geo type
        if(arrival)
        {
            // Get Arrival GeoType
            geoType = stop.getStopArrivalGeoCodeType();
        }
        else
        {
            // Get Departure GeoType
            geoType = stop.getStopDepartureGeoCodeType();
        }
        final String ARRIVAL_TXT = "Arrival";
        final String DEPART_TXT = "Departure";
        Logger.get().d(LOG_TAG, String.format(Locale.US,
            "withinStop(): %1$s for Stop: %2$s " +
                "Vehicle Location: %3$f, %4$f " +
                "GeoFence Type: %5$s",
            (arrival ? ARRIVAL_TXT : DEPART_TXT),
            stop.getStopName(),
            location.getLatitude(),
            location.getLongitude(),
            geoType));

        // It's polygon
        if(geoType.equals("polygon"))
        {
            // Check to see if vehicle location is inside polygon
            IStopPolygon stopPolygon;

            if(arrival)
            {
                stopPolygon = stop.getArrivalPolygon();
            }
            else
            {
                stopPolygon = stop.getDeparturePolygon();
            }

            boolean isInsite = false;
            if((stopPolygon != null) && (stopPolygon.isPolygonAvailable()))
            {
                isInsite = StopPolygonUtil.isLocationInPolygon(stopPolygon, location);
            }
            else
            {
                Logger.get().e(LOG_TAG, "withinStop(): Geo polygon not available for stop " + stop.getStopId());
                // With no usable polygon, "UnKnown" is returned. Returning "OutSite" here would
                // let checkDeparture depart the stop.
                return "UnKnown";
            }

            if(isInsite)
            {
                return "InSite";
            }
        }
        // It's circle
        else if(geoType.equals("circle"))
        {
            double stopRadius;
            // stop location: center of circle
            // radius: circle radius
            // vehicle location: checkpoint
            if(arrival)
            {
                stopRadius = stop.getArrivalRadiusMeters();
            }
            else
            {
                stopRadius = stop.getDepartureRadiusMeters();
            }

            GpsLocation circle = stop.getStopGeoLocation();

            // A radius of 0 passes this check, and only a negative radius or a missing center is
            // treated as unavailable.
            if((circle != null) && (stopRadius >= 0))
            {
                if(StopRadiusUtil.isInside(circle, location, stopRadius))
                {
                    return "InSite";
                }
            }
            else
            {
                Logger.get().e(LOG_TAG, "withinStop(): Geo circle not available for stop " + stop.getStopId());
                return "UnKnown";
            }
        }
        else
        {
            //"geotype" received is not meaningful.Neither POLYGON nor CIRCLE
            Logger.get().e(LOG_TAG, "withinStop(): GEO fence type is not correct. Stop name: " + stop.getStopName());
            return "UnKnown";
        }
        // Reached only when a usable polygon or circle exists and does not contain the location.
        return "OutSite";
    }
}
