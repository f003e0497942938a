/*
 * Keeps a cached list of scheduled stops for the logged-in driver, plus co-driver stops completed
 * while they drove together, and moves stops through arrival, detention, departure, completion and
 * pending-cancel statuses. Each status change is persisted through the messaging service and marks
 * the cache dirty, so the next read reloads it from the database through refreshCache. Each reload
 * also sorts the stops into past, today and future lists by local date, measured against the
 * session's start of day, and counts the active stops in each list. Arrival and departure triggers
 * then look up the stop's reply forms: automated ones are sent at once, while on a manual call the
 * rest are shown to the driver or queued while the vehicle moves. A nested comparator orders stops
 * by a primary and a secondary sort method, and helpers hand stops to a new owner and delete old
 * completed stops.
 */
package com.pelrarel.ignition.application.schedule;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.CoDriverModel;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.common.BaseStopManager;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.thread.NetDispatchThread;
import com.pelrarel.ignition.session.DriverCoDrivers;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ScheduleStopManager extends BaseStopManager
{
    /**
     * Tag passed to every Logger call in this class.
     */
    public static String LOG_TAG = "ScheduleStopManager";

    //singleton instance of this class
    private static ScheduleStopManager mInstance = null;
    //The schedule stop list cache
    private List<IScheduleStop> mAllScheduleStopList;
    //flag indicating that the schedule stop list cache outdated.
    private boolean mIsDirty = true;
    //The past schedule stop list
    private final List<IScheduleStop> mPastScheduleStops = new ArrayList<IScheduleStop>();
    //The Today schedule stop list
    private final List<IScheduleStop> mTodayScheduleStops = new ArrayList<IScheduleStop>();
    //The Future schedule stop list
    private final List<IScheduleStop> mFutureScheduleStops = new ArrayList<IScheduleStop>();
    //active stops Count
    private int mPastActiveStopsCount;
    /**
     * Rebuilt from zero by classifyScheduleStops through cleanup, so they describe only the latest
     * classification.
     */
    private int mTodayActiveStopsCount;
    private int mFutureActiveStopsCount;
    //Driver Log Manager
    private final IDriverLogManager mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class) ;
    //Driver log entry builder
    private final IDriverLogUtils mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class) ;
    //Messaging Utils
    private final IMessaging mMessaging = Container.getInstance().resolve(IMessaging.class);
    // constructor
    private ScheduleStopManager() { }
    /**
     * Access local instance of the singleton
     */
    public static ScheduleStopManager getInstance()
    {
        // Created on the first call, and later calls return the same object, so every caller
        // shares one cache and one dirty flag.
        if (mInstance == null)
        {
            mInstance = new ScheduleStopManager();
        }

        return mInstance;
    }

    /**
     * Get In Progress Schedule Stop list.
     * @return an empty list if found nothing, otherwise return a List<IScheduleStop>
     */
    public List<IScheduleStop> getInProgressScheduleStops()
    {
        List<IScheduleStop> stops = new ArrayList<IScheduleStop>();
        // Reload first when a trigger has marked the cache stale; the flag is cleared before
        // refreshCache, so only one reload runs until the next trigger.
        if (mIsDirty)
        {
            mIsDirty = false;
            refreshCache();
        }
        // Reads the list filled by a refresh; the dirty flag starts true and onDestroy sets it
        // again, so the first read after either one fills the list.
        for (IScheduleStop stop : mAllScheduleStopList)
        {
            if (stop.isInProgress())
            {
                stops.add(stop);
            }
        }
        return stops;
    }

    /**
     * getIn Progress Stop list
     * @return an empty list if found nothing, otherwise return a List<IStop>
     */
    public List<IStop> getInProgressStop()
    {
        // Same in-progress filter as getInProgressScheduleStops, typed as IStop for the
        // BaseStopManager contract; each call builds a new list.
        List<IStop> stops = new ArrayList<IStop>();
        if (mIsDirty)
        {
            mIsDirty = false;
            refreshCache();
        }
        for (IStop stop : mAllScheduleStopList)
        {
            if (stop.isInProgress())
            {
                stops.add(stop);
            }
        }
        return stops;
    }

    @Override
    public List<IStop> getNotCompletedStops()
    {
        // Returns a new list of the cached stops whose isComplete() is false, reloading first if
        // the cache is stale.
        if (mIsDirty)
        {
            mIsDirty = false;
            refreshCache();
        }
        List<IStop> stops = new ArrayList<IStop>();
        for (IStop stop : mAllScheduleStopList)
        {
            if(!stop.isComplete())
            {
                stops.add(stop);
            }
        }
        return stops;
    }

    /**
     * Filters only the list passed in and leaves the cache untouched; an empty input gives an
     * empty result.
     */
    public List<IStop> getCompletedStops(List<IScheduleStop> stops)
    {
        List<IStop> completedStops = new ArrayList<IStop>();
        for(IStop stop: stops)
        {
            if(stop.isComplete())
            {
                completedStops.add(stop);
            }
        }
        return completedStops;
    }

    /**
     * Handles an arrival: sets and persists the new status, writes schedule and, for route stops,
     * trip driver-log entries, marks the cache stale, then offers reply forms for the StopArrival
     * event. The stop must be an IScheduleStop; a null stop or a stop with no form template is
     * ignored.
     */
    @Override
    public void triggerArrival(final IStop stop)
    {
        IScheduleStop scheduleStop = (IScheduleStop)stop;
        if(scheduleStop == null || scheduleStop.getFormTemplate() == null)
        {
            return;
        }

        int newStatus;
        // A template whose scheduled stop type is Arrive (case ignored) needs no separate
        // departure, so arrival goes straight to the status triggerComplete uses for complete; any
        // other type, including a null one, takes the arrival status.
        if("Arrive".equalsIgnoreCase(scheduleStop.getFormTemplate().getScheduledStopType()))
        {
            // Arrive type stop: arrival completes the stop
            newStatus = 269484032;
        }
        else
        {
            // Arrival status
            newStatus = 268435712;
        }
        // Update Status when Arrival
        scheduleStop.setStopStatus(newStatus);
        // Writes the status through the messaging service; the in-memory stop was changed on the
        // line above.
        mMessaging.updateStopStatus(scheduleStop);
        // Log
        Logger.get().i(LOG_TAG, "Arrival: " + scheduleStop.getStopName());

        // Driver Log
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        // Null when no trip is active; the route-stop condition below checks for that before any
        // trip call.
        ITripDetail activeTrip = TripApplication.getInstance().getActiveTrip();

        //Create Schedule stop Arrival Event, need to be created no matter which route stop belongs
        mDriverLogUtils.createScheduleArrivalDriverLogEntry(driverLog,
                VehicleApplication.getLinkedObc().getVehicleName(),
                scheduleStop.getStopSiteID(),
                scheduleStop.getStopName(),
                scheduleStop.getMessageId(),
                scheduleStop.isManualArrived(),
                scheduleStop);

        // Trip stop events are added only for unplanned stops whose linked route equals the active
        // trip's route; planned stops and stops of other routes get just the schedule entry above.
        if (!scheduleStop.isPlannedStop()
                && activeTrip != null
                && scheduleStop.getLinkedRouteId().equals(activeTrip.getRouteID()))
        {
                //Create Arrival Event, EventId is set to 0
                mDriverLogUtils.createStopArrivalDriverLogEntry(driverLog,
                                                                stop,
                                                                0,
                                                                activeTrip.getActualSID(),
                                                                getOdometer(),
                                                                getTotalFuelUsed());
                // For Arrive-type stops the arrival also closes the stop, so a departure entry
                // follows right away, with fresh odometer and fuel readings.
                if(269484032 == newStatus)
                {
                    // Create Departure event when the stop type is Arrive
                    mDriverLogUtils.createStopDepartureDriverLogEntry(driverLog,
                                                                    stop,
                                                                    0,
                                                                    activeTrip.getActualSID(),
                                                                    getOdometer(),
                                                                    getTotalFuelUsed());
                }
        }

        //Refresh Cache
        mIsDirty = true;

        // Reply trigger Stop Arrival
        eventTriggerReply(scheduleStop, 268435712, true);
    }

    /**
     * Records one more detention at a stop: sets the detention status, raises the counter by one
     * (2 becomes 3), persists it and writes only a schedule detention log entry with the new count
     * and the actual arrival time. Null is ignored, and no reply forms are offered.
     */
    @Override
    public void triggerDetention(IStop stop)
    {
        if (stop == null)
        {
            return;
        }

        IScheduleStop scheduleStop = (IScheduleStop) stop;
        // Detention status
        scheduleStop.setStopStatus(268439552);
        // The counter is raised before updateStopStatus, so the stored stop and the log entry
        // carry the same new count.
        scheduleStop.setDetentionNumber(scheduleStop.getDetentionNumber() + 1);
        mMessaging.updateStopStatus(scheduleStop);

        // Log
        Logger.get().i(LOG_TAG, "Detention: " + scheduleStop.getStopName());

        // Driver Log
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        //Create Schedule stop Detention Event only, no Stop Detention Event
        mDriverLogUtils.createScheduleDetentionDriverLogEntry(driverLog,
                VehicleApplication.getLinkedObc().getVehicleName(),
                scheduleStop.getStopSiteID(),
                scheduleStop.getStopName(),
                scheduleStop.getDetentionNumber(),
                scheduleStop.getActualArrivalTime());
        //Refresh Cache
        mIsDirty = true;
    }

    /**
     * Handles a departure: sets and persists the departure status and actual departure time,
     * writes driver-log entries, offers StopDeparture reply forms, and then calls triggerComplete,
     * which overwrites the status with complete, persists it again and marks the cache stale.
     */
    @Override
    public void triggerDeparture(IStop stop)
    {
        if (stop == null)
        {
            return;
        }

        IScheduleStop scheduleStop = (IScheduleStop) stop;
        // Departure status
        scheduleStop.setStopStatus(268500992);
        // Status and departure time are written by two separate messaging calls, the second keyed
        // by message id.
        mMessaging.updateStopStatus(scheduleStop);
        // Set departure time
        mMessaging.updateStopDepartureTime(scheduleStop.getMessageId(), scheduleStop.getActualDepartureTime());
        // Log
        Logger.get().i(LOG_TAG, "Departure: " + scheduleStop.getStopName());

        // Driver Log
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        ITripDetail activeTrip = TripApplication.getInstance().getActiveTrip();

        //Create Schedule stop Departure Event, need to be created no matter which route stop belongs
        mDriverLogUtils.createScheduleDepartureDriverLogEntry(driverLog,
                VehicleApplication.getLinkedObc().getVehicleName(),
                scheduleStop.getStopSiteID(),
                scheduleStop.getStopName(),
                scheduleStop.getMessageId(),
                scheduleStop.isManualDeparted(),
                scheduleStop);

        // Same route-stop condition as in triggerArrival: unplanned, a trip active, and the linked
        // route equal to the trip's route.
        if (!scheduleStop.isPlannedStop()
                && activeTrip != null
                && scheduleStop.getLinkedRouteId().equals(activeTrip.getRouteID()))
        {
            IFormTemplate curTemplate = scheduleStop.getFormTemplate();
            // For Depart-type templates an arrival entry is written here, just ahead of the
            // departure entry, so the trip log holds both events for the stop.
            if (curTemplate != null && "Depart".equalsIgnoreCase( curTemplate.getScheduledStopType()))
            {
                mDriverLogUtils.createStopArrivalDriverLogEntry(driverLog,
                                                                stop,
                                                                0,
                                                                activeTrip.getActualSID(),
                                                                getOdometer(),
                                                                getTotalFuelUsed());
            }

            //EventId is set to 0
            mDriverLogUtils.createStopDepartureDriverLogEntry(driverLog,
                                                            stop,
                                                            0,
                                                            activeTrip.getActualSID(),
                                                            getOdometer(),
                                                            getTotalFuelUsed());
        }
        // Reply trigger Stop Departure
        eventTriggerReply(scheduleStop, 268500992, true);
        //Refresh Cache
        triggerComplete(scheduleStop);
    }
    /**
     * Marks a stop complete and persists the status, with no driver-log entry and no reply forms;
     * requires a non-null IScheduleStop.
     */
    @Override
    public void triggerComplete(IStop stop)
    {
        IScheduleStop scheduleStop = (IScheduleStop) stop;
        // Complete status
        scheduleStop.setStopStatus(269484032);
        mMessaging.updateStopStatus(scheduleStop);
        // Log
        Logger.get().i(LOG_TAG, "Complete: " + scheduleStop.getStopName());
        //Refresh Cache
        mIsDirty = true;
    }

    /**
     * Moves a stop to pending cancel and clears its arrival time before the single persist, so the
     * stored record carries both changes. eventTriggerReply can map this status to CancelStop for
     * callers that request it.
     */
    @Override
    public void triggerPendingCancel(IStop stop)
    {
        IScheduleStop scheduleStop = (IScheduleStop) stop;
        // Pending cancel status
        scheduleStop.setStopStatus(285212672);
        // Clear actual arrival time
        scheduleStop.setArrivalTime(null);
        mMessaging.updateStopStatus(scheduleStop);
        // Log
        Logger.get().i(LOG_TAG, "Pending Cancel: " + scheduleStop.getStopName());
        //Refresh Cache
        mIsDirty = true;
    }

    @Override
    public List<?> getAllStopsFromDB(final boolean forceRefresh)
    {
        // Returns the cached list itself, not a copy, and reloads first when the list was never
        // loaded, is stale, or forceRefresh is true; only this path tells TripApplication that
        // stop data was refreshed.
        if (mAllScheduleStopList == null || mIsDirty || forceRefresh)
        {
            mIsDirty = false;
            refreshCache();
            TripApplication.getInstance().notifyStopsDataHaveRefreshed();
        }
        return mAllScheduleStopList;
    }

    @Override
    public void onDestroy()
    {
        // Drops the cache and flags it stale, so the next read reloads from the database instead
        // of reading a null list.
        mIsDirty = true;
        mAllScheduleStopList = null;
    }

    @Override
    public boolean haveNotStartedStop()
    {
        // Returns true at the first stop that has not started; an empty cache gives false.
        if (mIsDirty)
        {
            mIsDirty = false;
            refreshCache();
        }
        for (IStop stop : mAllScheduleStopList)
        {
            if (stop.isNotStart())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param stopsType 0 for past, 1 for today, 2 for future
     */
    public List<IScheduleStop> filterScheduleStopsByDateType(int stopsType)
    {
        // Reads the lists from the last classification without reloading, so after a trigger the
        // results lag until some getter refreshes the cache.
        List<IScheduleStop> scheduleStopsList;
        switch (stopsType)
        {
            case 0:
                // Past stops are narrowed by the display period; see
                // filterPastCompletedScheduleStops.
                scheduleStopsList = filterPastCompletedScheduleStops(mPastScheduleStops);
                break;
            case 1:
                // Today and future return the manager's own lists, which are cleared and refilled
                // on the next refresh, so callers that keep them see the contents change.
                scheduleStopsList = mTodayScheduleStops;
                break;
            case 2:
                scheduleStopsList = mFutureScheduleStops;
                break;
            default:
                // Unknown types get a new empty list, never null.
                scheduleStopsList = new ArrayList<IScheduleStop>();
                break;
        }

        return scheduleStopsList;
    }

    /**
     * Offers the reply forms tied to a stop event. type must be the arrival, departure or
     * pending-cancel status; any other value, a null stop or a missing template ends the call
     * quietly. With isAutomatic true only automated forms are sent; otherwise the remaining manual
     * forms go to the driver.
     */
    public void eventTriggerReply(IScheduleStop scheduleStop,
                                  int type, boolean isAutomatic)
    {
        if (scheduleStop == null)
        {
            return;
        }
        String eventTrigger;
        // Maps the status to the event-trigger name that reply templates carry; the complete and
        // detention statuses have no mapping and return.
        switch (type)
        {
            // Arrival
            case 268435712:
                eventTrigger = "StopArrival";
                break;
            // Departure
            case 268500992:
                eventTrigger = "StopDeparture";
                break;
            // Pending cancel
            case 285212672:
                eventTrigger = "CancelStop";
                break;
            default:
                return;
        }

        IFormTemplate scheduleStopFormTemplate = scheduleStop.getFormTemplate();
        if (scheduleStopFormTemplate == null)
        {
            return;
        }
        //Get the latest form template from DB, and do nothing if it cannot be found
        scheduleStopFormTemplate = mMessaging.getFormTemplate(
                scheduleStopFormTemplate.getFormTemplateId(), scheduleStop.getDriverId());
        // The template reloaded from the database replaces the one on the stop, so later reads of
        // the stop see the stored reply-form list.
        if (scheduleStopFormTemplate == null)
        {
            return;
        }
        scheduleStop.setFormTemplate(scheduleStopFormTemplate);

        // Reply forms are listed by form number; with no list there is nothing to offer.
        List<String> formNumbers = scheduleStopFormTemplate.getReplyForms();
        if (formNumbers == null || formNumbers.isEmpty())
        {
            return;
        }

        List<IFormTemplate> formTemplateList = new ArrayList<IFormTemplate>();
        IFormTemplate replyFormTemplate;
        String curEvent;
        // Keeps only headers found locally whose event trigger equals the current one exactly;
        // missing headers are logged as warnings and skipped. For a departure, a form with trigger
        // StopArrival is dropped.
        for (String formNumber : formNumbers)
        {
            replyFormTemplate = mMessaging.getFormTemplateHeaderInfoByFormNumber(
                    formNumber, scheduleStop.getDriverId());
            if (replyFormTemplate == null)
            {
                Logger.get().w(LOG_TAG,
                        "There is no reply template in local. Form number: " + formNumber);
                continue;
            }
            curEvent = replyFormTemplate.getMessageEventTrigger();
            if (StringUtils.isEmpty(curEvent) || !curEvent.equals(eventTrigger))
            {
                continue;
            }
            formTemplateList.add(replyFormTemplate);
        }

        if (formTemplateList.isEmpty())
        {
            return;
        }

        // In the automatic branch, triggerAutomatedReplyForms sends and removes the automated
        // forms; any non-automated forms left in the list are not shown by this call.
        if (isAutomatic)
        {
            triggerAutomatedReplyForms(scheduleStop, formTemplateList, eventTrigger);
        }
        else
        {
            //Drop automated forms for this event trigger
            //and reply forms that have already been sent
            for (int index = formTemplateList.size() - 1; index >= 0; index--)
            {
                // The loop walks from the end, so remove(index) does not shift entries that are
                // still to be visited.
                replyFormTemplate = formTemplateList.get(index);
                if (replyFormTemplate.isAutomatedForm()
                        && replyFormTemplate.getMessageEventTrigger().equals(eventTrigger))
                {
                    formTemplateList.remove(index);
                }
                else if (isTemplateConducted(replyFormTemplate, scheduleStop.getMessageId()))
                {
                    // A form already replied to for this stop's message id is not offered again.
                    formTemplateList.remove(index);
                }
            }

            if (formTemplateList.isEmpty())
            {
                return;
            }

            // With the vehicle stopped the forms are shown now; while it moves, the stop and its
            // forms are queued with TripApplication as a NeedTriggerReplyStop.
            if (!VehicleApplication.getInstance().isInMotion())
            {
                triggerManualReplyForms(scheduleStop, formTemplateList);
            }
            else
            {
                NeedTriggerReplyStop needTriggerBoundaryStop =
                        new NeedTriggerReplyStop(scheduleStop, formTemplateList);
                TripApplication.getInstance().addNeedReplyStop(needTriggerBoundaryStop);
            }
        }
    }

    /**
     * Sends each automated form whose trigger matches through the messaging service and removes it
     * from the caller's list, leaving the caller with the forms that were not sent. Walking
     * backwards keeps remove(index) from skipping an element.
     */
    private void triggerAutomatedReplyForms(IScheduleStop scheduleStop, List<IFormTemplate> list, String eventTriggerType)
    {
        IFormTemplate replyFormTemplate;
        for (int index = list.size() - 1; index >= 0; index--)
        {
            replyFormTemplate = list.get(index);
            if (replyFormTemplate.isAutomatedForm()
                    && replyFormTemplate.getMessageEventTrigger().equals(eventTriggerType))
            {
                mMessaging.replyWithAutomatedFormTemplate(scheduleStop, replyFormTemplate);
                list.remove(index);
            }
        }
    }

    /**
     * Opens the reply screen on the current view: one template opens it directly by template id,
     * several open a list keyed by form number. Callers in this class pass a non-empty list.
     */
    public void triggerManualReplyForms(final IScheduleStop scheduleStop, List<IFormTemplate> list)
    {
        if (list.size() == 1)
        {
            // -1 marks an id that could not be read, and in that case nothing is shown.
            long formTemplateId = -1;
            try
            {
                formTemplateId = list.get(0).getFormTemplateId();
            }
            catch (NumberFormatException nfe)
            {
                Logger.get().e(LOG_TAG, "triggerManualReplyForms() String convert to long error!", nfe);
            }

            if (formTemplateId != -1)
            {
                final long fTemplateId = formTemplateId;
                // The action runs later with whatever view is current, so the stop and the id are
                // captured as final values.
                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        mMessaging.startReplyOneTemplateActivity(view.getContext(), scheduleStop.getMessageId(), fTemplateId, true);
                    }
                });
            }
        }
        else
        {
            // Form numbers are copied in list order into the array passed to the list screen.
            final List<String> replyFormArray = new ArrayList<String>();
            for (int i = 0; i < list.size(); i++)
            {
                replyFormArray.add(list.get(i).getFormNumber());
            }

            AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
            {
                @Override
                public void execute(IBaseContract.View view)
                {
                    TripApplication.getInstance().startReplyTemplateListActivity(view.getActivity(), 0, scheduleStop.getMessageId(), null, "", true, replyFormArray);
                }
            });
        }
    }

    /**
     * Get particular Active schedule stops count based on the stop Filter type.
     *
     * @param stopFilterType   Stop Filter type: 0 for past, 1 for today, 2 for future.
     * @return number of active schedule stops of the filter type, 0 for other types.
     */
    public int getActiveScheduleStopCountByFilterType(int stopFilterType)
    {
        // Values come from the last classifyScheduleStops run and are 0 before any refresh.
        int stopCount = 0;
        switch (stopFilterType)
        {
        case 0:
            stopCount = mPastActiveStopsCount;
            break;
        case 1:
            stopCount = mTodayActiveStopsCount;
            break;
        case 2:
            stopCount = mFutureActiveStopsCount;
            break;
        default:
            break;
        }
        return stopCount;
    }
    /***************************************************************************
     * Private Methods                                                         *
     *                                                                    *
     **************************************************************************/

    private void refreshCache() {

        // Get The List of Schedule stops from DB
        List<IScheduleStop> scheduleStopList = mMessaging.getAllScheduleStopList(LoginApplication.getInstance().getDriverId());

        // add co-driver's completed stops
        List<IScheduleStop> coDriScheduleStops = getCoDriverCompletedScheduleStop();
        // The driver's list is loaded for the logged-in driver, and the co-driver stops are
        // appended to the list the messaging service returned, so the cache and the three date
        // lists include them.
        if (coDriScheduleStops.size() > 0) {
            scheduleStopList.addAll(coDriScheduleStops);
        }

        // Classify the stops into three categories
        classifyScheduleStops(scheduleStopList);

        // Refresh the cache
        mAllScheduleStopList = scheduleStopList;
    }

    /**
     * Keeps every active past stop, plus any past stop dated on or after a limit: the start of
     * today, per the session start-of-day, moved back by the configured display period. With a
     * period of 3, a stop from 2 days ago is kept, and one from 4 days ago is kept only if it is
     * still active.
     */
    private List<IScheduleStop> filterPastCompletedScheduleStops(List<IScheduleStop> stopsList)
    {
        List<IScheduleStop> completedStopsList = new ArrayList<IScheduleStop>();

        DTDateTime nowDateTime = DTUtils.toLocal(DTDateTime.now());
        int scheduledStopDisplayPeriod = Config.getInstance().getMessagingModule().getScheduledStopDisplayPeriod();
        DTDateTime limitDate = nowDateTime.getDayStart(LoginApplication.getInstance().getDriverSession().getActiveStartOfDay());
        limitDate = limitDate.getDateOffsetByDays(0 - scheduledStopDisplayPeriod);

        DTDateTime stopDateTime;
        for (IScheduleStop stop : stopsList)
        {
            // A stop with no configured local date falls back to its received time converted to
            // local; classification and clearing use the same fallback.
            stopDateTime = stop.getStopLocalDateTimeByConfig();
            if (null == stopDateTime)
            {
                stopDateTime = DTUtils.toLocal(stop.getReceivedTime());
            }

            if (stop.isActive() || stopDateTime.isGreaterEq(limitDate))
            {
                completedStopsList.add(stop);
            }
        }
        return completedStopsList;
    }

    /**
     * Rebuilds the three date lists and active counts from scratch. A stop goes to past if its
     * local date is before today, to today if it falls on the same day, and to future otherwise,
     * with day bounds set by the session's start-of-day setting. Synchronized, so two calls on
     * this instance cannot interleave their clears and adds.
     */
    private synchronized void classifyScheduleStops(List<IScheduleStop> stopsList)
    {
        // Cleared first, so a null or empty input leaves all lists empty and counts at 0 instead
        // of keeping old stops.
        cleanup();
        if (stopsList == null || stopsList.isEmpty())
        {
            return;
        }

        int startOfTheDay = LoginApplication.getInstance().getDriverSession().getActiveStartOfDay();
        DTDateTime nowDateTime = DTUtils.toLocal(DTDateTime.now());
        DTDateTime stopDateTime;

        for (IScheduleStop stop : stopsList)
        {
            stopDateTime = stop.getStopLocalDateTimeByConfig();
            if (null == stopDateTime)
            {
                stopDateTime = DTUtils.toLocal(stop.getReceivedTime());
            }

            // Active stops add to the count of the bucket they land in; inactive stops are listed
            // but not counted.
            if (stopDateTime.isLessDate(nowDateTime, startOfTheDay))
            {
                mPastScheduleStops.add(stop);
                if (stop.isActive())
                {
                    mPastActiveStopsCount++;
                }
            }
            else if (stopDateTime.isSameDate(nowDateTime, startOfTheDay))
            {
                mTodayScheduleStops.add(stop);
                if (stop.isActive())
                {
                    mTodayActiveStopsCount++;
                }
            }
            else
            {
                mFutureScheduleStops.add(stop);
                if (stop.isActive())
                {
                    mFutureActiveStopsCount++;
                }
            }
        }
    }

    /**
     * Resets lists and counters together, so counts never carry over from an earlier
     * classification.
     */
    private void cleanup()
    {
        mPastScheduleStops.clear();
        mTodayScheduleStops.clear();
        mFutureScheduleStops.clear();
        mPastActiveStopsCount = 0;
        mTodayActiveStopsCount = 0;
        mFutureActiveStopsCount = 0;
    }

    private boolean isTemplateConducted(IFormTemplate formTemplate,
                                        String stopId)
    {
        // A form counts as conducted when the store holds a reply to this message with that form
        // number; eventTriggerReply passes the stop's message id as stopId.
        return mMessaging.isStopMessageReplied(stopId, formTemplate.getFormNumber());
    }

    /**
     * Orders ScheduleStop objects by a primary sort method and, on a tie, by a secondary one.
     * Methods are 0 stop date-time, 1 sequence, 2 received time, 3 linked route id, 4 order number
     * and 5 distance; distance and unknown values compare equal.
     */
    static public class StopsSortComparator implements Comparator<ScheduleStop>
    {
        public final static int LESSER = -1;
        public final static int EQUALS = 0;
        public final static int GREATER = 1;

        /**
         * Fixed at construction, so an instance always sorts the same way.
         */
        private final int mSortPrimaryMethod;
        private final int mSortSecondaryMethod;

        public StopsSortComparator (int primaryMethod, int secondaryMethod)
        {
            mSortPrimaryMethod = primaryMethod;
            mSortSecondaryMethod = secondaryMethod;
        }

        @Override
        public int compare(ScheduleStop lhs, ScheduleStop rhs)
        {
            // With primary 1 and secondary 0, two stops that both have sequence 4 tie, so their
            // stop date-times decide the order.
            int compareResult = compareStopBy(mSortPrimaryMethod, lhs, rhs);
            /*
             * If compareResult is equals (0), compare by the secondary method,
             * unless it is distance (5) or the same as the primary method.
             */
            if (5 != mSortSecondaryMethod
                    &&  mSortPrimaryMethod != mSortSecondaryMethod
                    && EQUALS == compareResult)
            {
                compareResult = compareStopBy(mSortSecondaryMethod, lhs, rhs);
            }

            return compareResult;
        }

        public int compareStopBy(int sortMethod, ScheduleStop lhs, ScheduleStop rhs)
        {
            int compareResult = EQUALS;

            switch(sortMethod)
            {
                case 0:
                    compareResult = compareByStopDateTime(lhs, rhs);
                    break;
                case 1:
                    compareResult = compareBySequence(lhs, rhs);
                    break;
                case 2:
                    compareResult = compareByReceivedTime(lhs, rhs);
                    break;
                case 3:
                    compareResult = compareByTripNumber(lhs, rhs);
                    break;
                case 4:
                    compareResult = compareByOrderNumber(lhs, rhs);
                    break;
                case 5:
                    /* Don't support stop distance based on message id*/
                    break;
                default:
                    break;
            }

            return compareResult ;
        }

        private int compareByStopDateTime(ScheduleStop lhs, ScheduleStop rhs)
        {
            return compareByDateTime(lhs.getStopDateTime(), rhs.getStopDateTime());
        }

        private int compareBySequence(ScheduleStop lhs, ScheduleStop rhs)
        {
            // Integer.compareTo gives ascending sequence order without subtraction overflow.
            return Integer.valueOf(lhs.getStopSequence()).compareTo(rhs.getStopSequence());
        }
        private int compareByReceivedTime(ScheduleStop lhs, ScheduleStop rhs)
        {
            return compareByDateTime(lhs.getReceivedTime(), rhs.getReceivedTime());
        }

        /**
         * Two non-null values use their own compareTo; a null sorts after any non-null value and
         * equals another null. If lhs is null and rhs is set, the result is GREATER, so the null
         * stop moves toward the end.
         */
        private int compareByDateTime(DTDateTime lhs, DTDateTime rhs)
        {
            if(null != lhs && null != rhs)
            {
                return lhs.compareTo(rhs);
            }
            else
            {
                return (null == lhs && null == rhs) ? EQUALS : (null == lhs) ? GREATER : LESSER;
            }
        }

        private int compareByTripNumber(ScheduleStop lhs, ScheduleStop rhs)
        {
            // Trip-number sorting compares the stops' linked route ids.
            return compareByAscii(lhs.getLinkedRouteId(), rhs.getLinkedRouteId());
        }

        private int compareByOrderNumber(ScheduleStop lhs, ScheduleStop rhs)
        {
            return compareByAscii(lhs.getOrderNumber(), rhs.getOrderNumber());
        }

        private int compareByAscii(String lhs, String rhs)
        {
            // String.compareTo compares UTF-16 code units, so uppercase letters sort before
            // lowercase ones.
            if(StringUtils.hasContent(lhs))
            {
                // Non-empty strings compare by String.compareTo; an empty side sorts after
                // non-empty and equals another empty one.
                return StringUtils.hasContent(rhs) ? lhs.compareTo(rhs) : LESSER;
            }
            else
            {
                return StringUtils.hasContent(rhs) ? GREATER : EQUALS;
            }
        }
    }

    /**
     * changeScheduleStopOwner
     */
    public void changeScheduleStopOwner(String newDriverId, String oldDriverId)
    {
        // Loads the old driver's stops and delegates; a null or empty list does nothing.
        List<IScheduleStop> scheduleStops = mMessaging.getAllScheduleStopList(oldDriverId);
        if (scheduleStops != null && scheduleStops.size() > 0)
        {
            changeScheduleStopOwner(newDriverId, scheduleStops);
        }
    }

    /**
     * Gives each non-null, not completed stop to newDriverId, both in memory and in storage, and
     * collects the stop ids that moved. If any moved, one message-owner entry listing them goes
     * into the new driver's log and pending data is pushed out at once. Completed stops keep their
     * owner.
     */
    public void changeScheduleStopOwner(String newDriverId, List<IScheduleStop> lists)
    {
        if (lists != null && lists.size() > 0)
        {
            List<String> changedOwnerScheduleStopIdList = new ArrayList<String>();
            for (IScheduleStop scheduleStop : lists)
            {
                if (scheduleStop != null)
                {
                    // Only not completed stops change owner
                    if (scheduleStop.getStopStatus() != 269484032)
                    {
                        scheduleStop.setDriverId(newDriverId);
                        changedOwnerScheduleStopIdList.add(scheduleStop.getStopId());
                        // Storage is updated by message id, while the log entry lists stop ids.
                        mMessaging.update(scheduleStop.getMessageId(), newDriverId);
                    }
                }
            }

            if (changedOwnerScheduleStopIdList.size() > 0)
            {
                // create a Message Manager Driver Log entry
                IDriverLog driverLog = mDriverLogManager.getLog(newDriverId);
                mDriverLogUtils.createMessageOwnerDriverLogEntry(driverLog, changedOwnerScheduleStopIdList);
                //Send it up ASAP
                NetDispatchThread.getInstance().sendPendingDataASAP();
            }
        }
    }

    /**
     * getCoDriverCompletedScheduleStop
     * Collects the co-drivers' completed stops departed during the period
     * they drove with the current driver.
     */
    List<IScheduleStop> getCoDriverCompletedScheduleStop()
    {
        List<IScheduleStop> coDriverScheduleStopList = new ArrayList<IScheduleStop>();

        // Co-driver records come from the session data for the logged-in driver.
        DriverCoDrivers coDrivers = new DriverCoDrivers(LoginApplication.getInstance().getDriverId(), true);
        List<CoDriverModel> coDriverModels = coDrivers.getCoDriverModels();
        for (CoDriverModel model : coDriverModels)
        {
            String coDriverId = model.getCoDriverId();
            List<IScheduleStop> allScheduleStopList = mMessaging.getAllScheduleStopList(coDriverId);
            for (IScheduleStop s : allScheduleStopList)
            {
                if (s.getStopStatus() == 269484032)
                {
                    // Only complete-status stops whose actual departure falls inside the shared
                    // period, ends included, are added; an open period with no end time runs up to
                    // now, and a stop with no departure time is skipped. If they drove together
                    // from 08:00 to 12:00, a departure at 12:00 is included and one at 12:01 is
                    // not.
                    DTDateTime stopTime = s.getActualDepartureTime();
                    DTDateTime endTime = model.getEndTime() == null ? DTDateTime.now() : model.getEndTime();
                    if (stopTime != null && stopTime
                            .isBetweenPeriodInclusive(model.getBeginTime(), endTime))
                    {
                        coDriverScheduleStopList.add(s);
                    }
                }
            }
        }
        return coDriverScheduleStopList;
    }

    /**
     * Deletes a driver's completed stops dated before a cutoff: the start of today moved back by
     * the archived period minus one day. With a period of 7 the cutoff is six days before today's
     * start, so a completed stop from seven days ago is deleted and one from six days ago stays.
     * Afterwards the cache is reloaded for the logged-in driver, whichever driverId was cleared,
     * and the dirty flag is not changed.
     */
    public void clearOverDueScheduleStops(String driverId)
    {
        List<IScheduleStop> scheduleStopList = mMessaging.getAllScheduleStopList(driverId);
        if (scheduleStopList == null || scheduleStopList.isEmpty())
        {
            return;
        }

        // The cutoff is computed once, so every stop is compared against the same instant.
        DTDateTime nowDateTime = DTUtils.toLocal(DTDateTime.now());
        int scheduledStopArchivedPeriod = Config.getInstance().getMessagingModule().getScheduledStopArchivedPeriod();
        DTDateTime limitDate = nowDateTime.getDayStart(LoginApplication.getInstance().getDriverSession().getActiveStartOfDay());
        limitDate = limitDate.getDateOffsetByDays(1 - scheduledStopArchivedPeriod);

        DTDateTime stopDateTime;
        for (IScheduleStop obj : scheduleStopList)
        {
            stopDateTime = obj.getStopLocalDateTimeByConfig();
            if (null == stopDateTime)
            {
                stopDateTime = DTUtils.toLocal(obj.getReceivedTime());
            }

            if (limitDate.isGreater(stopDateTime) && obj.isComplete())
            {
                String messageId = obj.getStopId();
                // The stop id serves as the message id for both deletions.
                mMessaging.deleteMessage(messageId);
                mMessaging.deleteScheduleStopRelatedData(messageId);
            }
        }

        // refresh driver's cache
        refreshCache();
    }
}
