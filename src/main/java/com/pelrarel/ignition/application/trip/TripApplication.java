/*
 * Coordinates route stops and schedule stops for the driver's trip screens. A periodic tick
 * (runTask) refreshes stop data, drains form triggers queued for a stopped vehicle, tracks duty
 * status changes to prompt for unplanned stops, and offers downlinked routes again. Downlinked
 * routes enter through processDownlinkRoutesResults, wait in mDownlinkRoutes under mSyncLock, and
 * are handed to TripManager when the driver confirms. Arrivals and departures are proposed as
 * notifications whose inner feedback classes call back into stopsArrival and stopsDeparture, which
 * can align stop times with operational profile events kept in the driver log database. Much of
 * the shared state is flags that decide which dialog may show next, and onSetup must run first
 * because it reads the config, creates the queues and registers the tick.
 */
package com.pelrarel.ignition.application.trip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.common.contract.INotification;
import com.dorderix.common.contract.SerializableFeedback;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.IStopArrivalDriverLogEntry;
import com.dorderix.driverlog.contract.IStopDepartureDriverLogEntry;
import com.dorderix.driverlog.contract.storage.IDriverLogDatabaseManager;
import com.dorderix.driverlog.contract.storage.IOperationalProfileEventData;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.schedule.NeedTriggerReplyStop;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.schedule.ScheduleStopManager;
import com.pelrarel.ignition.application.schedule.StopMonitor;
import com.pelrarel.ignition.application.schedule.view.IScheduleDetailActivityContract;
import com.pelrarel.ignition.application.schedule.view.ScheduleReplyTemplateListActivity;
import com.pelrarel.ignition.application.schedule.view.ScheduleSelectActivity;
import com.pelrarel.ignition.application.trip.entity.ArriveDepartTrigger;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.RouteSIDStatus;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.entity.TripStatus;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.view.StopDetailActivity;
import com.pelrarel.ignition.application.trip.view.TripApplicationActivity;
import com.pelrarel.ignition.application.trip.view.TripDelayActivity;
import com.pelrarel.ignition.application.trip.view.TripRetrieveByRouteIdActivity;
import com.pelrarel.ignition.application.trip.view.UpdateTripStatusActivity;
import com.pelrarel.ignition.application.trip.worker.RetrieveSpecifiedCustomActivitiesWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.PackageHelper;
import com.pelrarel.ignition.common.Roadnet;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.ipcevent.BusEvent;
import com.pelrarel.ignition.common.ipcevent.EventBus;
import com.pelrarel.ignition.common.ipcevent.EventData;
import com.pelrarel.ignition.common.ipcevent.IBusEventHandler;
import com.pelrarel.ignition.common.ipcevent.LoginEventData;
import com.pelrarel.ignition.common.ipcevent.OperationalProfileEventData;
import com.pelrarel.ignition.common.ipcevent.VehicleAssociationEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.MessagingModule;
import com.pelrarel.ignition.http.collector.DownlinkRoutesResult;
import com.pelrarel.ignition.http.request.CreateUnplannedRouteRequest;
import com.pelrarel.ignition.http.request.RetrieveCustomActivitiesRequest;
import com.pelrarel.ignition.http.request.RetrieveRoutesRequest;
import com.pelrarel.ignition.http.request.RetrieveSpecifiedCustomActivitiesRequest;
import com.pelrarel.ignition.http.request.RetrieveTripDetailByRouteIdRequest;
import com.pelrarel.ignition.http.request.UpdateActivityInfoRequest;
import com.pelrarel.ignition.http.request.UpdateRoutesStatusRequest;
import com.pelrarel.ignition.http.request.UpdateTripStatusRequest;
import com.pelrarel.ignition.http.response.CreateUnplannedRouteResponse;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.RetrieveCustomActivitiesResponse;
import com.pelrarel.ignition.http.response.RetrieveRoutesResponse;
import com.pelrarel.ignition.http.response.RetrieveSpecifiedCustomActivitiesResponse;
import com.pelrarel.ignition.http.response.RetrieveTripDetailByRouteIdResponse;
import com.pelrarel.ignition.http.response.UpdateActivityInfoResponse;
import com.pelrarel.ignition.http.response.UpdateRoutesStatusResponse;
import com.pelrarel.ignition.http.response.UpdateTripStatusResponse;
import com.pelrarel.ignition.notification.Event;
import com.pelrarel.ignition.notification.Notification;
import com.pelrarel.ignition.notification.NotificationFactory;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.TickTask;
import com.pelrarel.ignition.service.thread.ApplicationThread;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A single instance is registered with ApplicationManager under APP_ID_TRIP and reached through
 * getInstance. As an IBusEventHandler it reacts to login, vehicle association and operational
 * profile events, and as an IFeedbackSink it takes results from the activity-update worker.
 * Several lists (pending triggers, downlink routes, last-arrival stops) stay null until onSetup
 * runs.
 */
public class TripApplication extends BaseApplication implements IBusEventHandler, IFeedbackSink
{
    /**
     * Broadcast action sent by sendRefreshScreenBroadcast after each stop-data refresh; receivers
     * read STOP_DATA_REFRESHED from the same intent to learn whether stop data changed since the
     * previous broadcast.
     */
    public static final String REFRESH_TRIP_SCREEN_WITH_DATA_UPDATE = "com.pelrarel.ignition.application.trip.TripApplication.REFRESH_TRIP_SCREEN_WITH_DATA_UPDATE";
    public static final String STOP_DATA_REFRESHED = "com.pelrarel.ignition.application.trip.TripApplication.STOP_DATA_REFRESHED";

    // schedule sorting config constants
    public static final int SCHEDULE_SORT_BY_STOP_DATE_AND_TIME = 0;
    /**
     * With this primary method, getNextNotCompletedStopBySortType compares only against today's
     * completed stops, or against completed future stops once every stop of today is done.
     */
    public static final int SCHEDULE_SORT_BY_STOP_DATE_AND_SEQUENCE = 1;
    public static final int SCHEDULE_SORT_BY_STOP_RECEIVED_TIME = 2;
    public static final int SCHEDULE_SORT_BY_TRIP_NUMBER = 3;
    public static final int SCHEDULE_SORT_BY_ORDER_NUMBER = 4;
    /**
     * Default for the secondary sort, used until onSetup reads the configured value.
     */
    public static final int SCHEDULE_SORT_BY_NONE = 5;

    private static final String LOG_TAG = "TripApplication";

    /**
     * Used both as the SharedPreferences file name and as the key of the string set inside it that
     * holds the last-arrival stop ids.
     */
    private static final String PERSISTENT_LAST_ARRIVAL_STOPS = "Last_Arrival_Stops";
    /**
     * Cached by getInstance on its first non-null lookup.
     */
    private static TripApplication mInstance;
    /**
     * Interval handed to the TickTask registered in onSetup; the periodic task manager decides
     * from it how often runTask is called.
     */
    protected final int SCHEDULE_TICK_TASK_TIME_INTERVAL = 5;
    /**
     * Throttle, in seconds, for the heavier checks in runTask: they run on a tick only when more
     * than this many seconds have passed since mLastCheckAutoArrivalTimeStamp.
     */
    protected final int SCHEDULE_AUTO_ARRIVAL_DEPARTURE_TIME_INTERVAL = 30;
    /**
     * Set by ScheduleArrivalFeedback when the driver confirms an arrival while moving;
     * handleDomicileDialog consumes it once the vehicle stops, and ScheduleDepartureFeedback
     * clears it when a departure dialog is displayed.
     */
    public static boolean isAutoArrivedDialogInMotionConfirm = false;
    /**
     * Registered by the trip list activity while it exists, so startTripListScreen can switch its
     * tab instead of starting a new activity.
     */
    private TripApplicationActivity mTripApplicationActivity;
    /**
     * Time of the last throttled check in runTask and the reference for detecting a new driver
     * day; reMonitorStopDepartureASAP sets it a day back to force the next tick through the
     * throttle.
     */
    private DTDateTime mLastCheckAutoArrivalTimeStamp;
    private TickTask mTickTask;
    /**
     * True between onSetup and onDestroy; runTask does nothing while it is false, which covers a
     * tick that fires after the task was unregistered.
     */
    private boolean mTickCanRun = false;
    private LoginApplication mLoginApplication;
    /**
     * Set when the stop select screen is requested in startStopSelectListScreen; it is reset only
     * through setIsSelectStopScreenDisplaying.
     */
    private boolean mIsSelectStopScreenDisplaying;
    /**
     * Whether arrivals are compared against the expected next stop before a notification is
     * chosen; read from config in onSetup and flipped by toggleOutOfOrderNotificationAllowed.
     */
    private boolean mIsOutOfOrderNotificationAllowed;
    private int mScheduleSortMethodConfig = SCHEDULE_SORT_BY_STOP_DATE_AND_TIME;
    private int mScheduleSecondarySortMethodConfig = SCHEDULE_SORT_BY_NONE;
    /**
     * Earliest not-started stop across routes and schedules, recomputed by
     * setNextStopAndActiveStopsCount on each refresh; null when no stop is waiting to start.
     */
    private IStop mNextStop = null;
    /**
     * Stops whose arrival is held back when cancelling an arrival is not allowed;
     * arriveStopsOnHold arrives them and clears this field.
     */
    private List<IStop> mStopsOnHold;
    /**
     * Starts true so the first broadcast reports refreshed data; sendRefreshScreenBroadcast sends
     * the current value and resets it, and notifyStopsDataHaveRefreshed sets it again.
     */
    private boolean mIsStopsDataRefreshed = true;
    /**
     * Badge count pushed to the app link in setWidgetDataAndRefreshMyScheduleScreen: active stops
     * in mAllStopList plus the future not-completed route stops.
     */
    private int mActiveStopsCount = 0;
    /**
     * Combined route and schedule stops from the last getAllStopListFromDB call, with route stops
     * first.
     */
    private List<IStop> mAllStopList = new ArrayList<>();
    private Config mConfig;
    /**
     * Pending alert kept so resumeStopArrivalDepartureAlert can show it again; the arrival and
     * departure feedbacks clear it once the driver answers OK or cancel.
     */
    private StopArrivalDepartureAlert mStopArrivalDepartureAlert;
    /**
     * With mCurDutyStatus, the last two distinct duty statuses seen; runTask shifts current into
     * previous whenever the driver log reports a different status.
     */
    private IDutyStatusDriverLogEntry mPreDutyStatus;
    private IDutyStatusDriverLogEntry mCurDutyStatus;
    /**
     * Reply forms queued by addNeedReplyStop; checkTriggerReplyFormsNotInMotion triggers and
     * removes them on a throttled tick while the vehicle is stopped.
     */
    private List<NeedTriggerReplyStop> mNeedTriggerReplyStopsList;
    /**
     * Form triggers queued by addArriveDepartNotification and opened by checkRouteStopArriveDepart
     * once the vehicle is stopped.
     */
    private List<ArriveDepartTrigger> mArriveDepartTrigger;
    /**
     * Changed through setCanceledArrival, where clearing it also empties mCanceledArrivalStopIds;
     * startTrip clears it directly without touching the ids.
     */
    private boolean mIsCanceledArrival = false;
    private boolean mIsCanceledDeparture = false;
    private boolean mHasArrivedAfterCancelDeparture = false;
    /**
     * True while an arrival or departure dialog has been displayed or queued and no answer has
     * come; the feedback classes and the empty-list paths of the send methods keep it current.
     */
    private boolean mIsDialogWaitForUserConfirm = false;
    /**
     * One-shot gate for the complete-route prompt: showDialogToCompleteRouteWhenAllStopsCompleted
     * clears it when sending, and startTrip, finishAddUnplannedStop and the prompt's NO_DISPLAY
     * answer set it again.
     */
    private boolean mIsCanShowEndRouteConfirmDialog = true;
    /**
     * Gate for the new-routes dialog: cleared when the dialog is sent or displayed, and set again
     * when the driver answers or queued routes are processed.
     */
    private boolean mIsCanShowAssignedNewRoutesDialog = true;
    /**
     * Set when new routes were announced while moving, without a feedback; lets
     * checkNeedTriggerAcceptRejectDownlinkRoutes offer the dialog again once the vehicle stops,
     * even though mIsCanShowAssignedNewRoutesDialog is false.
     */
    private boolean mIsReceiveRouteWhileInMotion = false;
    private final TripManager mTripManager = TripManager.getInstance();
    private final ScheduleStopManager mScheduleStopManager = ScheduleStopManager.getInstance();
    /**
     * Armed by runTask on each duty status change and needed for the unplanned-stop prompt;
     * cleared on a driving-to-on-duty change that already has stops in progress, and by
     * TripArrivedAtUnplannedStopFeedback.
     */
    private boolean mIsNeedCheck = false;
    /**
     * Guards mDownlinkRoutes across processDownlinkRoutes,
     * checkNeedTriggerAcceptRejectDownlinkRoutes and ReceiveDownlinkRoutesFeedback, which reach it
     * from the downlink, tick and feedback paths.
     */
    private final Object mSyncLock = new Object();
    /**
     * Downlinked routes waiting for the driver; routes already stored locally are moved out by
     * processUpdatedRoutes, and the rest go to TripManager when the driver confirms the dialog.
     */
    private List<ITripDetail> mDownlinkRoutes;
    /**
     * Stored routes changed by a downlink, collected by processUpdatedRoutes; their route ids fill
     * the update notification, after which the list is cleared.
     */
    private List<ITripDetail> mDownlinkUpdateRoutes;
    /**
     * Records whether resumeAcceptOrStartRoutesActivity last drained accepted routes (false) or
     * started routes (true).
     */
    private boolean mIsRouteHasBeenAccepted = false;
    /**
     * Routes queued by addAcceptedRoutes and, in mStartedRoutes, by addStartedRoutes;
     * resumeAcceptOrStartRoutesActivity drains one queue per call while the vehicle is stopped.
     */
    private List<ITripDetail> mAcceptedRoutes;
    private List<ITripDetail> mStartedRoutes;
    private final IMessaging mMessaging;
    /**
     * Arrival feedback stored when cancelling is not allowed; while it is non-null,
     * checkAllowCancelDeparture holds back the departure notification until
     * processActionsAfterStopArrival clears this and sends it.
     */
    private SerializableFeedback mArrivalNotificationFeedback;
    /**
     * Held-back departure feedback, sent after arrival processing and cleared by
     * processActionsAfterStopDeparture.
     */
    private SerializableFeedback mDepartureNotificationFeedback;
    /**
     * Set on each tick in runTask while the duty status pair reads driving then on duty; one of
     * the conditions for the unplanned-stop prompt.
     */
    private boolean mIsMotionSegmentStatusChangedFromDriveToStop;
    /**
     * Ids of stops whose arrival the driver cancelled; final, so holders of getCanceledStopIds see
     * later changes, and emptied by setCanceledArrival(false).
     */
    private final List<String> mCanceledArrivalStopIds = new ArrayList<>();
    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogDatabaseManager mDriverLogDatabaseManager;
    /**
     * Stops of the latest arrival, written to SharedPreferences after each change and restored in
     * onSetup; checkRouteStopsCanArrival compares new arrivals against them.
     */
    private List<IStop> mLastArrivalStops;

    /**
     * Per-driver maps handed out by the getters; created in onSetup, nulled in onDestroy, and
     * swapped with each other in changeRoutesOwner(String, String, List).
     */
    private Map<String, Shipping> mFailedSentShippingMapForPrimaryDriver;
    private Map<String, Shipping> mFailedSentShippingMapForCoDriver;
    /**
     * Start of the current wait for the unplanned-stop prompt; null whenever the prompt conditions
     * are not met, and right after the prompt is sent.
     */
    private DTDateTime mLastCheckAddUnplannedStopTimeStamp;

    private boolean mIsDelayStarted;

    /**
     * Delays found unsent by the latest handleSendFailedDelays call; processFeedback matches
     * worker results against this list by activity id.
     */
    private List<IActivityDetail> failedDelays;

    /**
     * Resolves the messaging and driver-log services from the IoC container once; everything else
     * waits for onSetup.
     */
    protected TripApplication()
    {
        IPortableIoC container = Container.getInstance();
        mMessaging = container.resolve(IMessaging.class);
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLogDatabaseManager = container.resolve(IDriverLogDatabaseManager.class);
    }

    /**
     * Runs once per setup cycle: reads config, registers the periodic tick, seeds the duty status
     * pair, restores the last-arrival stops and subscribes to bus events. A second call before
     * onDestroy only logs and returns.
     */
    @Override
    public void onSetup()
    {
        if (isSetUp())
        {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }

        mLoginApplication = LoginApplication.getInstance();

        mConfig = Config.getInstance();

        // init the last show tick task show time
        mLastCheckAutoArrivalTimeStamp = DTDateTime.now();
        // Created here rather than at declaration, so each setup cycle starts with empty queues.
        mNeedTriggerReplyStopsList = new ArrayList<>();
        mArriveDepartTrigger = new ArrayList<>();

        // Sort order and out-of-order policy are read once per setup; a config change takes effect
        // only after onDestroy and onSetup run again.
        MessagingModule mMessagingModule = mConfig.getMessagingModule();
        mScheduleSortMethodConfig = mMessagingModule.getScheduleSorting();
        mScheduleSecondarySortMethodConfig = mMessagingModule.getScheduleSecondarySorting();
        mIsOutOfOrderNotificationAllowed = mMessagingModule.isOutOfOrderNotificationAllowed();
        mTickTask = new TickTask(ApplicationID.APP_ID_TRIP, SCHEDULE_TICK_TASK_TIME_INTERVAL);
        // Ticks start doing work only once mTickCanRun is set on the next line, since runTask
        // checks it first.
        PeriodicTaskManager.getInstance().registerTask(mTickTask);
        mTickCanRun = true;
        mDownlinkRoutes = new ArrayList<>();
        mDownlinkUpdateRoutes = new ArrayList<>();


        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (null != driverLog)
        {
            // duty status entries
            List<IDriverLogEntry> list = driverLog.getDriverLogEntriesByType(41);
            // Both the previous and the current duty status are needed to detect the
            // driving-to-on-duty change. With fewer than two entries both stay null here, and
            // runTask() picks up the current status on its next tick.
            if (list.size() > 1)
            {
                // Example: a log ending in driving then on duty gives previous = driving and
                // current = on duty, which the first tick reads as a driving-to-on-duty change.
                mCurDutyStatus = (IDutyStatusDriverLogEntry) list.get(list.size() - 1);
                mPreDutyStatus = (IDutyStatusDriverLogEntry) list.get(list.size() - 2);
            }
        }

        // The list must exist before restoreLastArrivalStops, which appends to it; stored ids that
        // no longer resolve to a stop are dropped during the restore.
        mLastArrivalStops = new ArrayList<>();
        restoreLastArrivalStops();

        // Delivers login, vehicle association and operational profile events to handler; onDestroy
        // unsubscribes the same three.
        EventBus.handleBusEventSubscribe(true, BusEvent.Login, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.VehicleAssociation, this);
        EventBus.handleBusEventSubscribe(true, BusEvent.OperationalProfileEvent, this);

        mIsDelayStarted = false;

        // Fresh maps per setup; onDestroy nulls them, so their getters return null after teardown.
        mFailedSentShippingMapForPrimaryDriver = new HashMap<>();
        mFailedSentShippingMapForCoDriver = new HashMap<>();

        setIsSetUp(true);
    }

    @Override
    public void onDestroy()
    {
        if (!isSetUp())
        {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }

        // stop the tick task
        PeriodicTaskManager.getInstance().unregisterTask(mTickTask);
        // Cleared right after unregistering, so a tick already dispatched skips its work;
        // mLastCheckAutoArrivalTimeStamp, nulled next, is read by runTask only while this flag is
        // true.
        mTickCanRun = false;
        mLastCheckAutoArrivalTimeStamp = null;

        // release all trips and scheduledStop
        mTripManager.onDestroy();
        mScheduleStopManager.onDestroy();

        mPreDutyStatus = null;
        mCurDutyStatus = null;

        mIsNeedCheck = false;
        // Goes through the setter so the canceled stop ids are emptied as well.
        setCanceledArrival(false);
        mIsCanceledDeparture = false;
        mHasArrivedAfterCancelDeparture = false;
        mIsDialogWaitForUserConfirm = false;
        mIsCanShowEndRouteConfirmDialog = true;
        mIsCanShowAssignedNewRoutesDialog = true;

        // Pending and updated downlink routes are discarded without notifying the server.
        mDownlinkRoutes.clear();
        mDownlinkUpdateRoutes.clear();
        EventBus.handleBusEventSubscribe(false, BusEvent.Login, this);
        EventBus.handleBusEventSubscribe(false, BusEvent.VehicleAssociation, this);
        EventBus.handleBusEventSubscribe(false, BusEvent.OperationalProfileEvent, this);

        mIsDelayStarted = false;

        mFailedSentShippingMapForPrimaryDriver = null;
        mFailedSentShippingMapForCoDriver = null;

        // The set-up flag is cleared last, after the base class teardown, so a later onSetup runs
        // in full.
        super.onDestroy();
        setIsSetUp(false);
    }

    /**
     * Opens the trip list, unless Roadnet mobile integration is enabled and switching to that
     * package succeeds, in which case nothing else is started.
     */
    @Override
    protected void startScreen(Context context)
    {
        boolean switchApp = false;
        if (IgnitionGlobals.isRoadnetMobileIntegrationEnabled())
        {
            switchApp = PackageHelper.switchToPackage(Roadnet.getPackageName(), context);
        }

        if (switchApp)
            return;

        // start the My Schedule list screen
        Intent intent = new Intent(context, TripApplicationActivity.class);
        context.startActivity(intent);
    }

    /**
     * Synchronized lazy lookup: a non-null result from ApplicationManager is cached, while a null
     * result is not, so a later call looks again.
     */
    public synchronized static TripApplication getInstance()
    {
        if (mInstance == null)
        {
            mInstance = (TripApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_TRIP);
        }
        return mInstance;
    }

    /**
     * Called by the periodic task manager. The heavier checks (stop monitor, pending forms,
     * completion and domicile dialogs, route dialogs) run at most once per throttle interval; duty
     * status tracking, the unplanned-stop prompt, ending unplanned stops while moving, the
     * daily-log route number and the screen refresh run on every tick.
     */
    @Override
    public void runTask()
    {
        if (mTickCanRun)
        {
            DTDateTime now = DTDateTime.now();
            // isNewDay compares now with the previous check time, using the driver's active start
            // of day, before the timestamp is updated below; when the driver's day has rolled over
            // it forces a full reload of trip and stop data.
            int iActiveSOD = LoginApplication.getInstance().getDriverSession().getActiveStartOfDay();
            boolean isNewDay = !DTUtils.toLocal(now).isSameDate(DTUtils.toLocal(mLastCheckAutoArrivalTimeStamp), iActiveSOD);
            // Example: with a last check at 10:00:00, a tick at 10:00:25 skips this block and one
            // at 10:00:31 runs it. Math.abs also lets the block run when the clock moved back by
            // more than the interval.
            if (Math.abs(new DTTimeSpan(now, mLastCheckAutoArrivalTimeStamp).getTotalSeconds()) > SCHEDULE_AUTO_ARRIVAL_DEPARTURE_TIME_INTERVAL)
            {
                // the auto checks run at most once per SCHEDULE_AUTO_ARRIVAL_DEPARTURE_TIME_INTERVAL seconds
                StopMonitor.getInstance().tick();

                // update last auto check time stamp
                mLastCheckAutoArrivalTimeStamp = now;

                //check route or stops arrive depart
                checkRouteStopArriveDepart();

                checkTriggerReplyFormsNotInMotion();

                showDialogToCompleteRouteWhenAllStopsCompleted();

                handleDomicileDialog();

                // Re-evaluating pending routes on each interval is how routes announced while
                // moving are offered again once the vehicle stops.
                checkNeedTriggerAcceptRejectDownlinkRoutes();
            }

            IDutyStatusDriverLogEntry curDS = null;
            IDriverLog currentDriverLog = mDriverLogManager.getDriverLog();
            if (currentDriverLog != null)
            {
                curDS = currentDriverLog.getCurrentDutyStatusDriverLogEntry();
            }
            // A change is recognised by status value only, so a new entry with the same status
            // does not shift the pair. Example: current on duty, log now reports driving: previous
            // becomes on duty, current becomes driving, and mIsNeedCheck is armed.
            if (curDS != null && (mCurDutyStatus == null || curDS.getDutyStatus() != mCurDutyStatus.getDutyStatus()))
            {
                mPreDutyStatus = mCurDutyStatus;
                mCurDutyStatus = curDS;
                mIsNeedCheck = true;
            }

            // Cleared first and set again below while the pair still reads driving then on duty,
            // which holds on every tick until the next status change.
            setIsDutyStatusChangedFromDriveToStop(false);
            // changed from driving (2) to on duty (3)
            if (mCurDutyStatus != null
                && mPreDutyStatus != null
                && mCurDutyStatus.getDutyStatus() == 3
                && mPreDutyStatus.getDutyStatus() == 2)
            {
                setIsDutyStatusChangedFromDriveToStop(true);
                // A stop that happens with a stop already in progress needs no unplanned-stop
                // prompt, so the check is disarmed.
                if (hasStopsInProgress())
                {
                    mIsNeedCheck = false;
                }
            }

            // The DVIR application must be registered, since its result is used below without a
            // null check.
            DvirApplication dvirApp = ((DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR));

            // Requires all of: a driving-to-on-duty change, the armed check, a non-zero prompt
            // delay, the DVIR pre-inspection state and the trip app enabled; when any fails, the
            // else branch resets the wait.
            if (mIsMotionSegmentStatusChangedFromDriveToStop
                && mIsNeedCheck
                && 0 != mConfig.getTripModule().getPromptDialogToAddUnplannedStopMinutes()
                && dvirApp.isPreInspection()
                && mConfig.getSettingModule().isTripAppEnabled())
            {
                DTDateTime now1 = DTDateTime.now();
                // The first qualifying tick starts the wait, so the delay counts from the first
                // tick where every condition held.
                if (mLastCheckAddUnplannedStopTimeStamp == null)
                {
                    mLastCheckAddUnplannedStopTimeStamp = now1;
                }
                DTTimeSpan timeSpan = new DTTimeSpan(now1, mLastCheckAddUnplannedStopTimeStamp);
                int mins = mConfig.getTripModule().getPromptDialogToAddUnplannedStopMinutes();
                // Example: with 10 configured minutes and the wait started at 10:00, the prompt
                // goes out on the first tick at or after 10:10, provided no stop is in progress
                // and an active trip or not-started schedule stop exists; the timer is then
                // cleared and starts again on the next qualifying tick.
                if (Math.abs(timeSpan.getTotalMinutes()) >= mins
                    && !hasStopsInProgress()
                    && (mTripManager.hasActiveTrip() || mScheduleStopManager.haveNotStartedStop()))
                {
                    Notification notification = NotificationFactory.create(Event.TRIP_ARRIVED_AT_UNPLANNED_STOP, new TripArrivedAtUnplannedStopFeedback());
                    String content = IgnitionApp.getContext().getString(R.string.notification_trip_arrived_at_unplanned_stop_dialog_content, mins);
                    notification.setNotificationContent(content);
                    ApplicationManager.getInstance().sendNotification(notification);
                    mLastCheckAddUnplannedStopTimeStamp = null;
                }
            }
            else
            {
                mLastCheckAddUnplannedStopTimeStamp = null;
            }

            VehicleApplication vehicleApp = VehicleApplication.getInstance();
            // While moving, in-progress unplanned route stops are departed on every tick.
            if (vehicleApp.isInMotion())
            {
                endAllUnPlannedStops();
            }

            // Runs on every tick; addRouteNumberToDailyLog skips drivers whose log for today
            // already holds the route number.
            addRouteNumberToDailyLog();

            // Refreshes stop data and the screen on every tick, forcing a full reload only when
            // the driver's day has rolled over.
            setWidgetDataAndRefreshMyScheduleScreen(isNewDay);
        }
    }



    /**
     * Resends activity info for delay activities whose last send failed. Activities come from
     * completed, suspended or in-progress trips, are kept when their custom activity SID belongs
     * to a stored delay definition and isSendSuccessful is false, and are stored in failedDelays.
     * Returns false at the first response code of -2 or 2, leaving later delays for another call;
     * returns true when every send passed that test or nothing was pending.
     */
    public boolean handleSendFailedDelays()
    {
        TripDatabaseHelper helper = TripDatabaseHelper.getInstance();
        List<ITripDetail> trips = helper.getCompletedSuspendedOrInProgressTrips();
        List<IStopDetail> stops = new ArrayList<>();
        if (trips != null && !trips.isEmpty())
        {
            for (ITripDetail trip : trips)
            {
                if (trip.getStops() != null && !trip.getStops().isEmpty())
                {
                    stops.addAll(trip.getStops());
                }
            }
        }
        List<IActivityDetail> activities = new ArrayList<>();
        if (!stops.isEmpty())
        {
            for (IStopDetail stop : stops)
            {
                if (stop.getActivities() != null && !stop.getActivities().isEmpty())
                {
                    activities.addAll(stop.getActivities());
                }
            }
        }
        List<CustomActivity> delays = helper.getDelayList();
        // SIDs of the stored delay definitions; an activity counts as a delay when its custom
        // activity SID appears here.
        List<Long> delaysSid = new ArrayList<>();
        if (delays != null && !delays.isEmpty())
        {
            for (CustomActivity delay : delays)
            {
                delaysSid.add(delay.getCustomActivitySID());
            }
        }
        // Replaced on every call, so processFeedback matches results only against the latest
        // batch.
        failedDelays = new ArrayList<>();
        if (!activities.isEmpty())
        {
            for (IActivityDetail activity : activities)
            {
                if (delaysSid.contains(activity.getCustomActivitySID()))
                {
                    if (!activity.isSendSuccessful())
                    {
                        failedDelays.add(activity);
                    }
                }
            }
        }
        if (!failedDelays.isEmpty())
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "failedDelays.size() = %1$d", failedDelays.size()));
            String driverId = LoginApplication.getInstance().getDriverId();
            for (IActivityDetail delay : failedDelays)
            {
                UpdateActivityResult updateActivityResult;
                IStopDetail stopDetail = delay.getStop();
                // needCheckActRef is false, so the activity is sent again even when it already
                // holds an actual SID.
                updateActivityResult = updateRouteActivityInfo(driverId, stopDetail.getTrip().getID(),
                                                               stopDetail.getUnplannedUUID(), !delay.isUnPlannedActivity(),
                                                               delay.getID(), false);
                // Codes -2 and 2 end the loop early; other codes, including 1 for an activity no
                // longer stored locally, move on to the next delay.
                if (updateActivityResult.getResponseCode() == -2 ||
                    updateActivityResult.getResponseCode() == 2)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Receives results from the update-activity worker; only the message name checked below is
     * handled. The matching delay in failedDelays gets the send result, is marked as updated and
     * is written back with its stop and trip. Returns 0 for every message.
     */
    @Override
    public int processFeedback(int messageId, String messageName, boolean result, Object content)
    {
        UpdateActivityResult updateActivityResult = (UpdateActivityResult)content;
        if (messageName.equals("com.pelrarel.ignition.application.trip.worker.UpdateActivityForActualSIDWorker.UPDATE_ACTIVITY_FOR_ACTUAL_SID_FEEDBACK"))
        {
            for (IActivityDetail delay : failedDelays)
            {
                if (delay.getID().equals(updateActivityResult.getActivityId()))
                {
                    delay.setIsSendSuccessful(result);
                    delay.setIsActivityInfoUpdated(true);
                    TripDatabaseHelper helper = TripDatabaseHelper.getInstance();
                    helper.updateActivityWithCheckActualSid(delay, delay.getStop(), delay.getStop().getTrip());
                }
            }
        }

        return 0;
    }

    /**
     * Prompts to complete the active trip once all its stops are complete and the vehicle is
     * stopped. The gate is cleared before sending, so later ticks do not repeat the prompt until
     * something re-arms it.
     */
    public void showDialogToCompleteRouteWhenAllStopsCompleted()
    {
        boolean shouldShow = mIsCanShowEndRouteConfirmDialog && mConfig.getTripModule().isPromptDialogToCompleteRoute()
                             && hasActiveTrip() && getActiveTrip().getStops() != null && !getActiveTrip().getStops().isEmpty()
                             && getActiveTrip().areAllStopsCompleted() && !VehicleApplication.getInstance().isInMotion();
        if (shouldShow)
        {
            mIsCanShowEndRouteConfirmDialog = false;
            Notification notification = NotificationFactory.create(Event.TRIP_PROMPT_DIALOG_TO_COMPLETE_ROUTE, new TripAllStopsAreCompletedFeedback());
            String title = IgnitionApp.getContext().getString(R.string.notification_trip_prompt_dialog_to_complete_route_title, getUpperRouteTripStringByTripConfig());
            String content = IgnitionApp.getContext().getString(R.string.notification_trip_prompt_dialog_to_complete_route_content, getActiveTrip().getRouteID(), getUpperRouteTripStringByTripConfig());
            notification.setNotificationTitle(title);
            notification.setNotificationContent(content);
            ApplicationManager.getInstance().sendNotification(notification);
        }
    }

    /**
     * Order matters: trip data is refreshed before the combined list is reloaded, the next stop
     * and count are derived from that list, and the broadcast goes out last so screens read the
     * updated state.
     */
    public void setWidgetDataAndRefreshMyScheduleScreen(boolean isNewDay)
    {
        // refresh the trip stopsList
        TripManager.getInstance().refreshTripData(isNewDay);

        // refresh the schedule stopsList
        getAllStopListFromDB(isNewDay);

        // set the next stop and active stops count
        setNextStopAndActiveStopsCount();

        // update the widget
        setAppLinkNoticeNumber(mActiveStopsCount);

        sendRefreshScreenBroadcast();
    }

    public void notifyStopsDataHaveRefreshed()
    {
        mIsStopsDataRefreshed = true;
    }

    /**
     * Only the first broadcast after notifyStopsDataHaveRefreshed carries true; later ones carry
     * false until the next notification.
     */
    public void sendRefreshScreenBroadcast()
    {
        // now send the intent to refresh all data
        Intent intent = new Intent(REFRESH_TRIP_SCREEN_WITH_DATA_UPDATE);
        intent.putExtra(STOP_DATA_REFRESHED, mIsStopsDataRefreshed);
        IgnitionApp.getContext().sendBroadcast(intent);
        mIsStopsDataRefreshed = false;
    }

    public void registerTripUiActivity(TripApplicationActivity tripApplicationActivity)
    {
        mTripApplicationActivity = tripApplicationActivity;
    }

    public void unregisterTripUiActivity()
    {
        mTripApplicationActivity = null;
    }

    /**
     * Starts the screen from whatever view is current. The displaying flag is set when the request
     * is posted, not when the activity appears; the Bundle carries stop ids mapped to stop types,
     * for example as built by resumeStopArrivalDepartureAlert.
     */
    public void startStopSelectListScreen(final Bundle stopMessageIdArray)
    {
        AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
        {
            @Override
            public void execute(IBaseContract.View view)
            {
                Context context = view.getContext();
                Intent intent = new Intent(context, ScheduleSelectActivity.class);
                intent.putExtra("com.pelrarel.ignition.application.schedule.view.SCHEDULE_SELECT_STOPS_LIST", stopMessageIdArray);
                context.startActivity(intent);
            }
        });

        setIsSelectStopScreenDisplaying(true);
    }

    /**
     * Opens the retrieve-by-route screen for a result; acceptTrip is passed through as the
     * start-trip flag.
     */
    public void startRetrieveTripByRouteIdScreen(Activity activity, int requestCode, String routeId, String tripId, boolean acceptTrip)
    {
        Intent intent = new Intent(activity, TripRetrieveByRouteIdActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity.ROUTE_ID_KEY", routeId);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity.TRIP_ID_KEY", tripId);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripRetriveByRoutIdActivity.IS_START_TRIP_ACTIVITY", acceptTrip);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * When the trip list activity is registered, its tab is switched in place; otherwise a new
     * activity is started with the tab as an extra.
     */
    public void startTripListScreen(Context context, int tab)
    {
        if (mTripApplicationActivity != null)
        {
            mTripApplicationActivity.changeTripTabBySelected(tab);
        }
        else
        {
            Intent intent = new Intent(context, TripApplicationActivity.class);
            intent.putExtra("com.pelrarel.ignition.application.trip.view.TripApplicationActivity.INTENT_KEY_SELECTED_TAB", tab);
            context.startActivity(intent);
        }
    }

    /**
     * Stops arrived manually do not open the detail screen from here; the domicile extra is added
     * only when requested.
     */
    public void startStopDetailScreen(Activity activity, IStopDetail stop, boolean arrivedLastDomicileStop)
    {
        if (stop.isManualArrived())
        {
            return;
        }

        Intent intent = new Intent(activity, StopDetailActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_STOP_ID", stop.getStopId());
        if (arrivedLastDomicileStop)
        {
            intent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_IS_THE_LAST_DOMICILE_STOP", true);
        }
        activity.startActivity(intent);
    }

    // call the service to retrieve the trip detail by routeId
    public RetrieveTripDetailByRouteIdResponse retrieveTripByRouteIdFromHost(String driverID, String routeID, String tripId)
    {
        // Returns null when send reports failure; otherwise the response is returned, even when
        // its status reports an error.
        RetrieveTripDetailByRouteIdRequest request =
            new RetrieveTripDetailByRouteIdRequest(driverID, routeID, tripId, UUID.randomUUID().toString(),
                                                   DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(),
                                                   VehicleApplication.getLinkedVehicleSid());

        // send update request and get result
        RetrieveTripDetailByRouteIdResponse response = new RetrieveTripDetailByRouteIdResponse();
        return request.send(response) ? response : null;
    }

    /**
     * Returns the response whatever its status, after logging the request when the status is
     * non-zero, so callers must check the status themselves.
     */
    public HttpResponse sendUpdateTripStatusRequest(String driverId, long tripSid,
                                                    byte tripStatus, boolean isUnassign, byte tripStartMethod)
    {
        // the update status request to caller of the service
        DeviceSession deviceSession = DeviceSession.getInstance();
        UpdateTripStatusRequest updateStatusRequest =
                new UpdateTripStatusRequest(driverId, tripSid, tripStatus, isUnassign, tripStartMethod,
                                            UUID.randomUUID().toString(), deviceSession.getCompanyId(), deviceSession.getDeviceId(),
                                            VehicleApplication.getLinkedVehicleSid());

        // send update request and get result
        UpdateTripStatusResponse httpResponse = new UpdateTripStatusResponse();
        updateStatusRequest.send(httpResponse);
        if (httpResponse.getResponseStatus() != 0)
        {
            Logger.get().e(LOG_TAG, "UpdateTripStatusRequest: " + updateStatusRequest);
            Logger.get().e(LOG_TAG, "UpdateTripStatusResponse: (" + httpResponse.getResponseStatusString() + ") - " + updateStatusRequest);
        }

        return httpResponse;
    }

    /**
     * Sends one activity update and returns the response regardless of outcome; statuses 2 and 30
     * and a failed send are only logged.
     */
    private UpdateActivityInfoResponse sendUpdateActivityInfoRequest(String driverId, String stopUUID, long planActivitySid,
                                                                     long actualTripSid, byte activityType, List<IFieldTypeValue> fieldTypeValueList, long activityActualSid,
                                                                     boolean isManualEdited, long customActivitySID)
    {
        Logger.get().i(LOG_TAG, "Start updating activity info [tripIdActualSid:" + actualTripSid + ", stopUUID:" + stopUUID + ", ActivityActualSId:" + activityActualSid + "]");
        UpdateActivityInfoRequest updateActivityInfoRequest =
                new UpdateActivityInfoRequest(driverId, stopUUID, planActivitySid, actualTripSid, activityType,
                        fieldTypeValueList, activityActualSid, isManualEdited, customActivitySID,
                        UUID.randomUUID().toString(), DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(),
                        VehicleApplication.getLinkedVehicleSid());

        UpdateActivityInfoResponse updateActivityInfoResponse = new UpdateActivityInfoResponse();
        if (updateActivityInfoRequest.send(updateActivityInfoResponse))
        {
            if (updateActivityInfoResponse.getResponseStatus() == 2)
            {
                Logger.get().e(LOG_TAG, "Update activity(planActivitySid=" + planActivitySid + ") server-side error, please try later!" + updateActivityInfoResponse.getResponseStatusString());
            }
            else if (updateActivityInfoResponse.getResponseStatus() == 30)
            {
                Logger.get().e(LOG_TAG, "User not found!" + updateActivityInfoResponse.getResponseStatusString());
            }
        }
        else
        {
            Logger.get().e(LOG_TAG, "Update activity response false!(planActivitySid=" + planActivitySid + ")" + updateActivityInfoResponse.getResponseStatusString());
        }

        return updateActivityInfoResponse;
    }

    /**
     * Pushes one locally stored activity to the server and records the actual SID that comes back.
     * Trip, stop and activity are looked up in the local database, and a missing one yields
     * response code 1 without a request. Synchronized with the other synchronized methods of this
     * instance.
     */
    public synchronized UpdateActivityResult updateRouteActivityInfo(String driverId, String tripActualSid, String stopUUID, boolean isPlanActivity, String activityId, boolean needCheckActRef)
    {
        Logger.get().i(LOG_TAG, "Before updating activity info [tripId:" + tripActualSid + ", stopUUID:" + stopUUID + ", ActivityId:" + activityId + "]");
        UpdateActivityResult result = new UpdateActivityResult(tripActualSid, stopUUID, activityId, isPlanActivity);

        TripDatabaseHelper tripDB = TripDatabaseHelper.getInstance();
        ITripDetail trip = tripDB.getTripById(driverId, tripActualSid);
        if (trip == null)
        {
            result.setResponseCode(1);
            Logger.get().i(LOG_TAG, "Can't get trip from local by tripId:" + tripActualSid);
            return result;
        }

        IStopDetail stop = trip.getStopByUUID(stopUUID);
        if (stop == null)
        {
            result.setResponseCode(1);
            Logger.get().i(LOG_TAG, "Can't get stop from local by stop uuid:" + stopUUID);
            return result;
        }

        IActivityDetail activity = stop.getActivityById(activityId, isPlanActivity);
        if (activity == null)
        {
            result.setResponseCode(1);
            Logger.get().i(LOG_TAG, "Can't get activity from local by activity id:" + activityId);
            return result;
        }

        long mActivityActualSid = activity.getActualSID();
        // Example: actual SID 0 sends; actual SID 123 with needCheckActRef true skips the request
        // and reports code 0 with 123; with needCheckActRef false it sends again carrying 123.
        if (mActivityActualSid == 0 || !needCheckActRef)
        {
            long tripIdActualSid = trip.getActualSID();
            List<IFieldTypeValue> fieldTypeValueList = activity.getNeedUpdateFields();
            byte updateType = activity.getActivityType();
            UpdateActivityInfoResponse response = sendUpdateActivityInfoRequest(driverId,
                    stopUUID, activity.getSID(), tripIdActualSid, updateType,
                    fieldTypeValueList, mActivityActualSid, activity.isManualEdited(), activity.getCustomActivitySID());

            result.setActivityActualSid(response.getActualSid());
            result.setResponseCode(response.getResponseStatus());
            // On success the new actual SID is stored locally and trip data is reloaded with a
            // forced refresh, so in-memory trips see it.
            if (result.isSuccess())
            {
                Logger.get().i(LOG_TAG, "Successfully update activity info for actual SID:" + response.getActualSid());
                tripDB.updateActivityActualSid(driverId, response.getActualSid(), isPlanActivity, activityId, stopUUID, tripActualSid);
                TripManager.getInstance().refreshTripData(true);
            }
            else
            {
                Logger.get().i(LOG_TAG, "failed to update activity info for actual SID, error code:" + response.getResponseStatus());
            }
        }
        else
        {
            Logger.get().i(LOG_TAG, "No need to update because it have actual SID:" + mActivityActualSid);
            result.setActivityActualSid(mActivityActualSid);
            result.setResponseCode(0);
        }

        return result;
    }

    public boolean isSelectStopScreenDisplaying()
    {
        return mIsSelectStopScreenDisplaying;
    }

    public void setIsSelectStopScreenDisplaying(boolean isSelectStopScreenDisplaying)
    {
        mIsSelectStopScreenDisplaying = isSelectStopScreenDisplaying;
    }

    public int getScheduleSortMethod()
    {
        return mScheduleSortMethodConfig;
    }

    public int getScheduleSecondarySortMethod()
    {
        return mScheduleSecondarySortMethodConfig;
    }

    /**
     * A route stop anywhere in the list forces date-and-time sorting, and null or empty lists get
     * it too; only lists without route stops use the configured method.
     */
    public int getScheduleSortMethod(List<IStop> stops)
    {
        if (stops == null || stops.isEmpty()) {
            return SCHEDULE_SORT_BY_STOP_DATE_AND_TIME;
        }

        for (IStop stop : stops)
        {
            if (stop instanceof StopDetail)
            {
                return SCHEDULE_SORT_BY_STOP_DATE_AND_TIME;
            }
        }

        return mScheduleSortMethodConfig;
    }

    public Map<String, Shipping> getFailedSentShippingMapForPrimaryDriver()
    {
        return mFailedSentShippingMapForPrimaryDriver;
    }

    public Map<String, Shipping> getFailedSentShippingMapForCoDriver()
    {
        return mFailedSentShippingMapForCoDriver;
    }

    public List<IStop> getAllStopList()
    {
        return mAllStopList;
    }

    /**
     * Rebuilds the combined list from both managers, route stops first, and replaces mAllStopList
     * with the new list; a caller still holding the previous list from getAllStopList keeps the
     * old contents.
     */
    public List<IStop> getAllStopListFromDB(boolean isForceRefresh)
    {
        List<IStop> allStopList = new ArrayList<>();

        List<IStop> routeStopsList = (List<IStop>) mTripManager.getAllStopsFromDB(isForceRefresh);
        if (routeStopsList != null)
        {
            allStopList.addAll(routeStopsList);
        }

        List<IStop> scheduleStopsList = (List<IStop>) mScheduleStopManager.getAllStopsFromDB(isForceRefresh);
        if (scheduleStopsList != null)
        {
            allStopList.addAll(scheduleStopsList);
        }

        //update all stopsList in demand for change
        mAllStopList = allStopList;
        return allStopList;
    }

    public List<IScheduleStop> getNotStartScheduleStopList()
    {
        return mMessaging.getNotStartScheduleStopList(LoginApplication.getInstance().getDriverId());
    }

    /**
     * Return the next stop to be completed by driver
     *
     * @return the next stop
     */
    public IStop getNextStop()
    {
        return mNextStop;
    }

    /**
     * Route stops in progress come first, then schedule stops; hasStopsInProgress builds on this
     * and runs both queries on each call.
     */
    public List<IStop> getInProgressStops()
    {
        List<IStop> stops = new ArrayList<>(mTripManager.getInProgressStop());
        stops.addAll(mScheduleStopManager.getInProgressScheduleStops());
        return stops;
    }

    public boolean hasStopsInProgress()
    {
        return !getInProgressStops().isEmpty();
    }

    /**
     * Schedule stops come first here, unlike in getInProgressStops.
     */
    public List<IStop> getAllNotCompletedStops()
    {
        List<IStop> stops = new ArrayList<>(mScheduleStopManager.getNotCompletedStops());
        stops.addAll(mTripManager.getNotCompletedStops());
        return stops;
    }

    /**
     * Finds the schedule stop expected next, for the out-of-order check. Not-completed stops are
     * sorted, and the completed stop that sorts last is the reference: the first not-completed
     * stop sorting before it wins; otherwise the first stop after it in status 268435712, or any
     * stop after it when arriving manually. With nothing completed, the first not-completed stop
     * is returned unless it is future-dated in date-and-sequence mode. The casts require schedule
     * stops only.
     */
    private IStop getNextNotCompletedStopBySortType(boolean isManual)
    {
        List<IStop> scheduleStopList = new ArrayList<>(mScheduleStopManager.getNotCompletedStops());
        List<IStop> allTodayCompletedStops;
        List<IScheduleStop> scheduleStopListOfFuture;

        // Example: when today has 3 schedule stops and all 3 are completed, the reference is taken
        // from completed future stops instead.
        if (mScheduleSortMethodConfig == SCHEDULE_SORT_BY_STOP_DATE_AND_SEQUENCE)
        {
            // current date stops
            List<IScheduleStop> scheduleStopsOfToday = mScheduleStopManager.filterScheduleStopsByDateType(1);
            allTodayCompletedStops = new ArrayList<>(mScheduleStopManager.getCompletedStops(scheduleStopsOfToday));

            // future date stops
            scheduleStopListOfFuture = mScheduleStopManager.filterScheduleStopsByDateType(2);

            //Get completed scheduleStops from today
            if (scheduleStopsOfToday.size() == allTodayCompletedStops.size())
            {
                //All stops of today have been completed
                allTodayCompletedStops = new ArrayList<>(mScheduleStopManager.getCompletedStops(scheduleStopListOfFuture));
            }
        }
        else
        {
            // Other modes take completed stops from the full stored list and give future stops no
            // special treatment.
            allTodayCompletedStops = new ArrayList<>(mScheduleStopManager.getCompletedStops((List<IScheduleStop>) mScheduleStopManager.getAllStopsFromDB(false)));
            scheduleStopListOfFuture = null;
        }

        sortScheduleStop((List) scheduleStopList, getScheduleSortMethod(), getScheduleSecondarySortMethod());

        if (allTodayCompletedStops.size() > 0)
        {
            sortScheduleStop((List) allTodayCompletedStops, getScheduleSortMethod(), getScheduleSecondarySortMethod());

            // Last after sorting, so the completed stop that sorts latest.
            IStop maxCompletedStop = allTodayCompletedStops.get(allTodayCompletedStops.size() - 1);

            ScheduleStopManager.StopsSortComparator comparator = new ScheduleStopManager.StopsSortComparator(
                    getScheduleSortMethod(), getScheduleSecondarySortMethod());

            // Compare all stops which are not completed with the MAX completed stop.
            // If one of them is prior to max completed stop, then is should be returned.
            for (IStop stop : scheduleStopList)
            {
                // Example with sequence sorting: completed 1 and 3, not completed 2 and 4: stop 2
                // sorts before 3 and is returned; had 2 been completed, stop 4 would be returned
                // if its status is 268435712.
                if ((comparator.compare((ScheduleStop) stop, (ScheduleStop) maxCompletedStop)
                     < 0))
                {
                    return stop;
                }
            }

            // Otherwise find a not started stop (or, when arriving manually, any stop) later than the MAX completed stop.
            for (IStop stop : scheduleStopList)
            {
                // && binds before ||, so this reads as (status 268435712 and after the reference)
                // or (manual and after the reference).
                if (stop.getStopStatus() == 268435712 && (comparator.compare(
                        (ScheduleStop) stop, (ScheduleStop) maxCompletedStop) > 0)
                    || (isManual && comparator.compare(
                        (ScheduleStop) stop, (ScheduleStop) maxCompletedStop) > 0))
                {
                    return stop;
                }
            }
        }
        else if (scheduleStopList.size() > 0)
        {
            // A future stop is not offered as next in date-and-sequence mode; in other modes
            // scheduleStopListOfFuture is null, so the first stop is returned.
            if (scheduleStopListOfFuture != null && scheduleStopListOfFuture.contains(scheduleStopList.get(0)))
            {
                return null;
            }
            else
            {
                return scheduleStopList.get(0);
            }
        }
        return null;
    }

    /**
     * With cancel allowed, arrival happens only when the driver confirms. Without it, the stops
     * are held and a no-cancel feedback is stored; sendArrivalNotification arrives held stops
     * before it sends the regular notification, and the stored feedback holds back the departure
     * notification.
     */
    public void checkAllowCancelArrival(List<IStop> stops)
    {
        if (mConfig.getMessagingModule().isAllowCancelArrival())
        {
            sendArrivalNotification(stops, new ScheduleArrivalFeedback(stops), true, true, false);
        }
        else
        {
            mStopsOnHold = stops;
            mArrivalNotificationFeedback = new ScheduleNotAllowCancelArrivalFeedback(mStopsOnHold);
            sendArrivalNotification(stops, mArrivalNotificationFeedback, true, true, false);
        }
    }

    /**
     * Arrives held stops as non-manual and forgets them; does nothing when nothing is held.
     */
    public void arriveStopsOnHold()
    {
        if (mStopsOnHold == null)
        {
            return;
        }
        stopsArrival(mStopsOnHold, false);
        mStopsOnHold = null;
    }

    /**
     * With cancel allowed, departure waits for the driver's answer. Without it, the stops depart
     * at once and the notification only informs; it is sent now unless an arrival feedback is
     * pending, in which case processActionsAfterStopArrival sends it after arrival handling.
     */
    public void checkAllowCancelDeparture(List<IStop> stops)
    {
        if (mConfig.getMessagingModule().isAllowCancelDeparture())
        {
            sendDepartureNotification(stops, new ScheduleDepartureFeedback(stops), true, true);
        }
        else
        {
            stopsDeparture(stops, false);
            mDepartureNotificationFeedback = new ScheduleNotAllowCancelDepartureFeedback(stops);
            if (mArrivalNotificationFeedback == null)
            {
                sendDepartureNotification(stops, mDepartureNotificationFeedback, true, true);
            }
        }
    }

    public void stopDetention(IStop scheduleStop)
    {
        scheduleStop.triggerDetention();
    }

    /**
     * Opens queued form triggers while stopped. It walks backwards so removing by index skips
     * nothing, which also opens them in reverse order of queuing. Synchronized on this instance,
     * like checkTriggerReplyFormsNotInMotion.
     */
    private synchronized void checkRouteStopArriveDepart()
    {
        VehicleApplication vehicleApplication = VehicleApplication.getInstance();

        // trigger the pending forms only while the vehicle is not in motion
        if (!vehicleApplication.isInMotion())
        {
            for (int i = mArriveDepartTrigger.size() - 1; i >= 0; i--)
            {
                // Final so the posted action can read it after the loop has moved on.
                final ArriveDepartTrigger trigger = mArriveDepartTrigger.get(i);

                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        mMessaging.startOneTemplateActivity(view.getContext(), trigger.getFormTemplateId(), trigger.getTripSid(), trigger.getStopSid(), true);
                    }
                });

                // Removed as soon as the action is posted, not when the form actually opens.
                mArriveDepartTrigger.remove(i);
            }
        }
    }

    /**
     * Triggers queued manual reply forms once the vehicle is stopped, newest first, removing each
     * after triggering.
     */
    private synchronized void checkTriggerReplyFormsNotInMotion()
    {
        VehicleApplication vehicleApplication = VehicleApplication.getInstance();

        // trigger the pending reply forms only while the vehicle is not in motion
        if (!vehicleApplication.isInMotion())
        {
            for (int i = mNeedTriggerReplyStopsList.size() - 1; i >= 0; i--)
            {
                NeedTriggerReplyStop replyStop = mNeedTriggerReplyStopsList.get(i);

                mScheduleStopManager.triggerManualReplyForms(replyStop.getScheduleStop(), replyStop.getEventTriggerTemplateList());

                mNeedTriggerReplyStopsList.remove(i);
            }
        }
    }

    /**
     * Queued until a throttled tick finds the vehicle stopped; onSetup must have run, since it
     * creates the list.
     */
    public void addNeedReplyStop(NeedTriggerReplyStop replyStop)
    {
        mNeedTriggerReplyStopsList.add(replyStop);
    }

    /**
     * Queued until a throttled tick finds the vehicle stopped; the list exists only after onSetup.
     */
    public void addArriveDepartNotification(ArriveDepartTrigger trigger)
    {
        mArriveDepartTrigger.add(trigger);
    }

    /**
     * Title and content default to the new-routes text; when no new route is pending but updates
     * are, they are replaced by the update text. A null feedback is passed for the in-motion and
     * update-only notifications.
     */
    private void sendRecieveDownlinkRoutesNotification(SerializableFeedback feedback)
    {
        Logger.get().d(LOG_TAG, "Trip notification");
        Notification notification = NotificationFactory.create(Event.TRIP_RECEIVE_DOWNLINK_ROUTES, feedback);

        notification.setNotificationTitle(IgnitionApp.getContext().getString(R.string.notification_receive_downlink_routes_title, getUpperRouteTripStringByTripConfig()));
        notification.setNotificationContent(IgnitionApp.getContext().getString(R.string.notification_receive_downlink_routes_content, getLowerRouteTripStringByTripConfig()));

        if (mDownlinkRoutes.isEmpty() && !mDownlinkUpdateRoutes.isEmpty())
        {
            configRouteUpdateNotification(notification);
        }
        ApplicationManager.getInstance().sendNotification(notification);
    }

    private void configRouteUpdateNotification(Notification notification)
    {
        if (notification != null && !mDownlinkUpdateRoutes.isEmpty())
        {
            Logger.get().d(LOG_TAG, "Trip update notification");
            notification.setNotificationTitle(IgnitionApp.getContext().getString(R.string.notification_receive_downlink_updated_routes_title, getUpperRouteTripStringByTripConfig()));
            String updatedRouteContent = getRouteUpdatedDialogContent();
            notification.setNotificationContent(updatedRouteContent);
            notification.setTtsText(updatedRouteContent);
        }
    }

    /**
     * Example: one updated route R7 uses the singular text with R7; routes R7 and R9 use the
     * plural text with [R7], [R9].
     */
    private String getRouteUpdatedDialogContent()
    {
        boolean bMultipleRoutes = mDownlinkUpdateRoutes.size() > 1;
        int resId = bMultipleRoutes ? R.string.notification_receive_downlink_updated_routes_content
                                    : R.string.notification_receive_downlink_updated_route_content;
        String routes = bMultipleRoutes ? getRouteIdsForDisplay() : mDownlinkUpdateRoutes.get(0).getRouteID();
        return IgnitionApp.getContext().getString(resId, routes, getUpperRouteTripStringByTripConfig());
    }

    /**
     * Called only with more than one updated route; the trailing separator is trimmed, so R1 and
     * R2 give [R1], [R2].
     */
    private String getRouteIdsForDisplay()
    {
        StringBuilder sb = new StringBuilder();
        for (ITripDetail trip : mDownlinkUpdateRoutes)
        {
            sb.append('[');
            sb.append(trip.getRouteID());
            sb.append("], ");
        }

        return sb.substring(0, sb.length() - 2);
    }



    /**
     * Sorts pending downlink routes into changes to stored routes and new routes. A stored route
     * is merged by TripManager and leaves the pending list, and is collected for the update
     * notification when the merge reports a change. Routes not stored, or stored ones replaced
     * because of status 9, are resequenced and stay pending. Both callers hold mSyncLock.
     */
    private void processUpdatedRoutes()
    {
        TripDatabaseHelper tripDB = TripDatabaseHelper.getInstance();
        List<ITripDetail> processedRoutes = new ArrayList<>();
        for (ITripDetail dlTrip : mDownlinkRoutes)
        {
            ITripDetail trip = tripDB.getTripById(dlTrip.getID());
            if (trip != null)
            {
                // Status 9 with a last-modified time later than the local acceptance time replaces
                // the local copy: it is deleted and the downlinked route is handled as new.
                if (dlTrip.getStatus() == 9
                    && trip.getTripAcceptedTime().getTime() < dlTrip.getLastModifiedTime().getTime())
                {
                    tripDB.delete(dlTrip.getID());
                    resetRouteStopsSequence(dlTrip);
                }
                else
                {
                    processedRoutes.add(dlTrip);
                    if (mTripManager.processUpdatedRoute(trip, dlTrip))
                    {
                        mDownlinkUpdateRoutes.add(dlTrip);
                    }
                }
            }
            else
            {
                // New trip
                resetRouteStopsSequence(dlTrip);
            }
        }

        if (!processedRoutes.isEmpty())
        {
            // Only merged routes are removed; new routes remain for the dialog.
            mDownlinkRoutes.removeAll(processedRoutes);
            if (!mDownlinkUpdateRoutes.isEmpty())
            {
                // The screen is refreshed only when the update list is not empty.
                notifyStopsDataHaveRefreshed();
                setWidgetDataAndRefreshMyScheduleScreen(true);
            }
        }
    }

    /**
     * Sets each given route to status 4 and reports them in one request with the linked vehicle's
     * serial number. Returns true for a null or empty list without sending, and false when the
     * server answers with a non-zero status.
     */
    private boolean rejectRoutes(List<ITripDetail> routes)
    {
        boolean bSuccessful = true;
        if (routes != null && !routes.isEmpty())
        {
            List<RouteSIDStatus> rejectedRoutes = new ArrayList<>();
            for (ITripDetail trip : routes)
            {
                trip.setStatus((byte) 4);
                // The third value is read after setStatus, so it is 4 as well.
                rejectedRoutes.add(new RouteSIDStatus(trip.getSID(), (byte) 4, trip.getStatus()));
            }
            long vehicleSid = VehicleApplication.getLinkedObc().getSerialNoLong();
            UpdateRoutesStatusResponse response = sendUpdateRoutesStatusRequest(LoginApplication.getInstance().getDriverId(), vehicleSid, rejectedRoutes);
            if (response.getResponseStatus() != 0)
            {
                bSuccessful = false;
            }

            if (!bSuccessful)
            {
                Logger.get().i(LOG_TAG, "Reject route failed " + response.getResponseStatusString() + " (" + response.getResponseStatus() + ")");
            }
        }

        return bSuccessful;
    }

    /**
     * Unique ID strategy 2 selects the trip wording and other values the route wording; used to
     * fill notification titles and texts.
     */
    public String getLowerRouteTripStringByTripConfig()
    {
        return mConfig.getTripModule().getUniqueRouteTripIDStrategy() == 2
               ? IgnitionApp.getStringByResId(R.string.trip_config_trip_id_only_related_screen_lower_trip_string_show)
               : IgnitionApp.getStringByResId(R.string.trip_config_not_trip_id_only_related_screen_lower_route_string_show);
    }

    /**
     * Capitalised counterpart of getLowerRouteTripStringByTripConfig, chosen the same way.
     */
    public String getUpperRouteTripStringByTripConfig()
    {
        return mConfig.getTripModule().getUniqueRouteTripIDStrategy() == 2
               ? IgnitionApp.getStringByResId(R.string.trip_config_trip_id_only_related_screen_upper_trip_string_show)
               : IgnitionApp.getStringByResId(R.string.trip_config_not_trip_id_only_related_screen_upper_route_string_show);
    }

    /**
     * Chooses between the regular and the out-of-order arrival notification. Empty input only
     * clears the waiting flag. When out-of-order checks are off, no ordering check runs: manual
     * arrivals ask the current schedule detail view to start the stop, and others arrive held
     * stops and send the regular notification.
     */
    public void sendArrivalNotification(List<IStop> stops, SerializableFeedback arrivalFeedback,
                                        boolean isNeedDialog, boolean isNeedTTS, boolean isManualArrived)
    {
        if (stops == null || stops.isEmpty())
        {
            mIsDialogWaitForUserConfirm = false;
            return;
        }

        ApplicationManager applicationManager = ApplicationManager.getInstance();

        //judge the stopsList if can arrive and send the notification
        if (!mIsOutOfOrderNotificationAllowed)
        {
            if (isManualArrived)
            {
                // The current view must implement the schedule detail contract, since it is cast
                // without a check.
                mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        ((IScheduleDetailActivityContract.View) view).startScheduledStopManually();
                    }
                });
            }
            else
            {
                arriveStopsOnHold();
                applicationManager.sendNotification(createArrivalNotification(stops, arrivalFeedback, isNeedDialog, isNeedTTS));
            }
            return;
        }

        // With checks on, each stop is compared with the expected next stop by the configured
        // order; one notification is sent per stop, so a list that mixes matching and non-matching
        // stops produces both kinds.
        IStop nextNotCompletedStop =  getNextNotCompletedStopBySortType(isManualArrived);
        if (nextNotCompletedStop != null)
        {
            for (IStop stop : stops)
            {
                ScheduleStopManager.StopsSortComparator comparator = new ScheduleStopManager.StopsSortComparator(
                        getScheduleSortMethod(), getScheduleSecondarySortMethod());

                // A comparator result of 0 means the stop sorts level with the expected next stop
                // and is treated as in order.
                if (comparator.compare((ScheduleStop) stop, (ScheduleStop) nextNotCompletedStop)
                    != 0)
                {
                    applicationManager.sendNotification(createArrivalNotificationOutOfOrder(stops, arrivalFeedback, isNeedDialog, isNeedTTS, isManualArrived));
                }
                else
                {
                    if (isManualArrived)
                    {
                        mAppViewHandler.postToCurrentView(new IViewAction<IBaseContract.View>()
                        {
                            @Override
                            public void execute(IBaseContract.View view)
                            {
                                ((IScheduleDetailActivityContract.View) view).startScheduledStopManually();
                            }
                        });
                    }
                    else
                    {
                        arriveStopsOnHold();
                        applicationManager.sendNotification(createArrivalNotification(stops, arrivalFeedback, isNeedDialog, isNeedTTS));
                    }
                }
            }
        }
        else
        {
            // Without an expected next stop, the arrival is reported as out of order.
            applicationManager.sendNotification(createArrivalNotificationOutOfOrder(stops, arrivalFeedback, isNeedDialog, isNeedTTS, isManualArrived));
        }
    }

    /**
     * Empty input only clears the waiting flag; otherwise the notification from
     * createDepartureNotification is sent.
     */
    public void sendDepartureNotification(List<IStop> stops, SerializableFeedback departureFeedback, boolean isNeedDialog, boolean isNeedTTS)
    {
        if (stops == null || stops.isEmpty())
        {
            mIsDialogWaitForUserConfirm = false;
            return;
        }
        INotification notification = createDepartureNotification(stops, departureFeedback, isNeedDialog, isNeedTTS);
        ApplicationManager.getInstance().sendNotification(notification);
    }

    /**
     * A single stop builds its own notification; several stops share a mall notification. stops
     * must not be empty.
     */
    public INotification createArrivalNotification(List<IStop> stops, SerializableFeedback arrivalFeedback, boolean isNeedDialog, boolean isNeedTTS)
    {
        INotification notification;
        if (stops.size() == 1)
        {
            notification = stops.get(0).createArrivalNotification(arrivalFeedback);
            notification.setTTSNeeded(isNeedTTS);
            notification.setDialogNeeded(isNeedDialog);
        }
        else
        {
            notification = createMallStopArrivalNotification(stops, arrivalFeedback, isNeedDialog, isNeedTTS);
        }
        return notification;
    }

    public INotification createArrivalNotificationOutOfOrder(List<IStop> stops, SerializableFeedback arrivalFeedback,
                                                             boolean isNeedDialog, boolean isNeedTTS, boolean isManualArrived)
    {
        INotification notification;
        notification = createMallStopArrivalNotificationOutOfOrder(stops, arrivalFeedback, isNeedDialog, isNeedTTS, isManualArrived);
        return notification;
    }

    /**
     * Returns null for an empty list; a single stop builds its own notification and several share
     * a mall notification.
     */
    public INotification createDepartureNotification(List<IStop> stops, SerializableFeedback departureFeedback, boolean isNeedDialog, boolean isNeedTTS)
    {
        if (stops.size() == 0)
        {
            return null;
        }

        INotification notification;
        if (stops.size() == 1)
        {
            notification = stops.get(0).createDepartureNotification(departureFeedback);
            notification.setTTSNeeded(isNeedTTS);
            notification.setDialogNeeded(isNeedDialog);
        }
        else
        {
            notification = createMallStopDepartureNotification(stops, departureFeedback, isNeedDialog, isNeedTTS);
        }
        return notification;
    }

    /**
     * Builds dialog text for several stops at one place: all but the last go into the first
     * argument, the last into the second. Example: A, B, C gives [A], [B] and [C]; a single stop A
     * gives an empty first argument and [A].
     */
    public String genMallStopArrivalDepartureNotificationDialogContent(List<IStop> stopList, int messageId)
    {
        StringBuilder mallStopsBuilder = new StringBuilder();
        String mallStops;
        int size = stopList.size();
        int start = size - 1;
        for (int index = 0; index < start; ++index)
        {
            mallStopsBuilder.append("[").append(stopList.get(index).getStopName());
            if (index == size - 2)
            {
                mallStopsBuilder.append("]");
            }
            else
            {
                mallStopsBuilder.append("], ");
            }
        }

        StringBuilder nCMSBuilder = new StringBuilder().append("[").append(stopList.get(start).getStopName()).append("]");
        mallStops = mallStopsBuilder.toString();
        String notConcurrentModifiedStop = nCMSBuilder.toString();
        return IgnitionApp.getStringByResId(messageId, mallStops, notConcurrentModifiedStop);
    }

    /**
     * Same split for speech, without brackets or separators: A, B, C gives AB and C.
     */
    public String genMallStopArrivalDepartureNotificationTTSContent(List<IStop> stopList, int messageId)
    {
        StringBuilder mallStopsBuilder = new StringBuilder();
        String mallStops;
        int start = stopList.size() - 1;
        for (int index = 0; index < start; ++index)
        {
            mallStopsBuilder.append(stopList.get(index).getStopName());

        }
        String notConcurrentModifiedStop = stopList.get(start).getStopName();
        mallStops = mallStopsBuilder.toString();
        return IgnitionApp.getStringByResId(messageId, mallStops, notConcurrentModifiedStop);
    }

    /**
     * Joins all stop names without separators into the single format argument; A and B give AB.
     */
    public String genMallStopArrivalDepartureNotificationTTSContentOutOfOrder(List<IStop> stopList, int messageId)
    {
        StringBuilder mallStopsBuilder = new StringBuilder();
        String mallStops;
        for (int index = 0; index < stopList.size(); ++index)
        {
            mallStopsBuilder.append(stopList.get(index).getStopName());
        }
        mallStops = mallStopsBuilder.toString();
        return IgnitionApp.getStringByResId(messageId, mallStops);
    }

    /**
     * Builds the out-of-order arrival notification for any number of stops; manual arrivals use
     * their own event. Content and speech share one text, and the cancel button gets the No label.
     */
    public Notification createMallStopArrivalNotificationOutOfOrder(List<IStop> stops, SerializableFeedback arrivalFeedback,
                                                                    boolean isNeedDialog, boolean isNeedTTS, boolean isManualArrived)
    {
        Notification notification;
        if (isManualArrived)
        {
            notification = NotificationFactory.create(Event.TRIP_MALL_STOP_ARRIVAL_OUT_OF_ORDER_STARTED_MANUALLY, arrivalFeedback);
        }
        else
        {
            notification = NotificationFactory.create(Event.TRIP_MALL_STOP_ARRIVAL_OUT_OF_ORDER, arrivalFeedback);
        }
        notification.setNotificationPriority(3);
        if (isNeedDialog)
        {
            notification.setNotificationContent(genMallStopArrivalDepartureNotificationTTSContentOutOfOrder(
                    stops, R.string.notification_stop_arrival_mall_stop_messages_content_out_of_order));
        }
        if (isNeedTTS)
        {
            notification.setTtsText(genMallStopArrivalDepartureNotificationTTSContentOutOfOrder(
                    stops, R.string.notification_stop_arrival_mall_stop_messages_content_out_of_order));
        }
        notification.setTTSNeeded(isNeedTTS);
        notification.setDialogNeeded(isNeedDialog);
        notification.setCancelButtonText(IgnitionApp.getStringByResId(R.string.btn_no));
        notification.setNotificationTitle(IgnitionApp.getStringByResId(R.string.notification_schedule_notification_dialog_title));

        return notification;
    }

    /**
     * Returns null for null or a single stop, which createArrivalNotification handles with the
     * stop's own notification.
     */
    public Notification createMallStopArrivalNotification(List<IStop> stops, SerializableFeedback arrivalFeedback, boolean isNeedDialog, boolean isNeedTTS)
    {
        if (stops == null || stops.size() == 1)
        {
            return null;
        }

        Notification notification = NotificationFactory.create(Event.TRIP_MALL_STOP_ARRIVAL, arrivalFeedback);
        notification.setNotificationPriority(3);
        if (isNeedDialog)
        {
            notification.setNotificationContent(genMallStopArrivalDepartureNotificationDialogContent(
                    stops, R.string.notification_stop_arrival_mall_stop_messages_content));
        }
        if (isNeedTTS)
        {
            notification.setTtsText(genMallStopArrivalDepartureNotificationTTSContent(
                    stops, R.string.notification_stop_arrival_mall_stop_messages_content));
        }
        notification.setTTSNeeded(isNeedTTS);
        notification.setDialogNeeded(isNeedDialog);

        return notification;
    }

    /**
     * Departure counterpart of createMallStopArrivalNotification; also sets the departure dialog
     * title when a dialog is needed.
     */
    public Notification createMallStopDepartureNotification(List<IStop> stopList, SerializableFeedback departureFeedback, boolean isNeedDialog, boolean isNeedTTS)
    {
        if (stopList == null || stopList.size() == 1)
        {
            return null;
        }

        Notification notification = NotificationFactory.create(Event.TRIP_MALL_STOP_DEPARTURE, departureFeedback);
        notification.setNotificationPriority(3);
        if (isNeedDialog)
        {
            notification.setNotificationTitle(IgnitionApp.getStringByResId(R.string.notification_schedule_notification_dialog_title_departure));
            notification.setNotificationContent(genMallStopArrivalDepartureNotificationDialogContent(
                    stopList, R.string.notification_stop_departure_mall_stop_messages_content));
        }
        if (isNeedTTS)
        {
            notification.setTtsText(genMallStopArrivalDepartureNotificationTTSContent(
                    stopList, R.string.notification_stop_departure_mall_stop_messages_content));
        }
        notification.setTTSNeeded(isNeedTTS);
        notification.setDialogNeeded(isNeedDialog);

        return notification;
    }

    /**
     * Derives the badge count and next stop from mAllStopList, so getAllStopListFromDB must have
     * run first. Example: 3 active stops in the list and 2 future not-completed route stops give a
     * count of 5.
     */
    public void setNextStopAndActiveStopsCount()
    {
        List<IStop> allStopsList = getAllStopList();
        List<IStop> notStartedStopsList = new ArrayList<>();

        mActiveStopsCount = 0;

        if ((allStopsList == null || allStopsList.isEmpty()))
        {
            mActiveStopsCount += mTripManager.getFutureNotCompletedStopCount();
        }
        else
        {
            int count = 0;
            for (IStop stop : allStopsList)
            {
                // calculates active stops count
                if (stop.isActive())
                {
                    ++count;
                }

                // collects the stops that are not started yet,
                // since only those are compared when finding the next stop
                if (stop.isNotStart())
                {
                    notStartedStopsList.add(stop);
                }
            }
            mActiveStopsCount = count + mTripManager.getFutureNotCompletedStopCount();
        }

        if (notStartedStopsList.isEmpty())
        {
            // no stop is not started yet, so there is no next stop
            mNextStop = null;
        }
        else
        {
            // find the next stop in time order between Schedule stops and Route stops
            sortAllStopsByPlanDateTime(notStartedStopsList);
            // Sorting works on the not-started copy, so mAllStopList keeps its order.
            IStop nextStop = notStartedStopsList.get(0);

            mNextStop = nextStop;
        }
    }

    /**
     * delete all schedule stopsList of the current driver
     */
    public void deleteAllScheduleStops()
    {
        // Acts on every schedule stop stored for the primary driver, using 286326800 as the
        // enqueue code; nothing happens when none are stored.
        List<IScheduleStop> allScheduleStop = mMessaging.getAllScheduleStopList(LoginApplication.getInstance().getDriverId());
        if (allScheduleStop != null && !allScheduleStop.isEmpty())
        {
            for (IMessage message : allScheduleStop)
            {
                // locally mark as deleted, then enqueue the delete message
                message.markAsDeleted();
                mMessaging.update(message.getMessageId(), message.isMarkedDeleted());
                mMessaging.enqueue(message, 286326800);
            }
        }
    }

    public List<IScheduleStop> filterScheduleStopsByDateType(int filterType)
    {
        return mScheduleStopManager.filterScheduleStopsByDateType(filterType);
    }

    public List<IScheduleStop> filterAllScheduleStopsByDateType()
    {
        List<IScheduleStop> stopsList = new ArrayList<>();
        // current, past, then future stops
        stopsList.addAll(mScheduleStopManager.filterScheduleStopsByDateType(1));
        stopsList.addAll(mScheduleStopManager.filterScheduleStopsByDateType(0));
        stopsList.addAll(mScheduleStopManager.filterScheduleStopsByDateType(2));
        return stopsList;
    }

    /**
     * Sorts the caller's list in place, then puts a separator before the first stop and wherever
     * the day changes; undated stops share a no-date separator. The running count gives every
     * item, separators included, its own position. Example: S1 and S2 on one day and undated S3
     * give separator 0, S1 at 1, S2 at 2, separator 3, S3 at 4. A null list gives an empty result.
     */
    public List<OptionListItem> toOptionListItemList(List<?> stopsList)
    {
        sortAllStopsByPlanDateTime((List<IStop>) stopsList);
        List<OptionListItem> optionListItemsList = new ArrayList<>();
        if (stopsList != null && !stopsList.isEmpty())
        {
            // build the option list items with a date separator before each new day,
            // since these stopsList had been sorted in advance
            DTDateTime timestamp, lastTimeStamp = null;
            // Epoch zero is used for undated stops, so consecutive undated stops compare as the
            // same day.
            DTDateTime noDateTime = new DTDateTime(0L);
            IStop stop;
            OptionListItem optionListItem;
            // count advances with index and also after each separator, keeping item positions
            // unique.
            for (int index = 0, count = 0; index < stopsList.size(); ++index, ++count)
            {
                stop = (IStop) stopsList.get(index);
                timestamp = stop.getStopLocalDateTimeByConfig();

                // build the first date separator
                if (lastTimeStamp == null)
                {
                    if (timestamp != null)
                    {
                        optionListItem = new OptionListItem(count, timestamp.toString("MM-dd-yyyy"));
                        optionListItem.setSeparator(true);
                        optionListItemsList.add(optionListItem);
                        lastTimeStamp = timestamp;
                    }
                    else
                    {
                        optionListItem = new OptionListItem(count, IgnitionApp.getStringByResId(R.string.schedule_no_stop_date));
                        optionListItem.setSeparator(true);
                        optionListItemsList.add(optionListItem);
                        lastTimeStamp = noDateTime;
                    }

                    // Accounts for the first separator; the same-day check below then finds no
                    // change for the first stop.
                    ++count;
                }

                // add a separator if the two neighbour stopsList are not in the same day
                int startOfDay = LoginApplication.getInstance().getDriverSession().getActiveStartOfDay();
                if (timestamp != null)
                {
                    if (!timestamp.isSameDate(lastTimeStamp, startOfDay))
                    {
                        optionListItem = new OptionListItem(count, timestamp.toString("MM-dd-yyyy"));
                        optionListItem.setSeparator(true);
                        optionListItemsList.add(optionListItem);
                        count += 1;
                    }
                    lastTimeStamp = timestamp;
                }
                else
                {
                    if (!noDateTime.isSameDate(lastTimeStamp, startOfDay))
                    {
                        optionListItem = new OptionListItem(count, IgnitionApp.getStringByResId(R.string.schedule_no_stop_date));
                        optionListItem.setSeparator(true);
                        optionListItemsList.add(optionListItem);
                        count += 1;
                    }
                    lastTimeStamp = noDateTime;

                }

                // add the stop item itself
                optionListItem = new OptionListItem(count, stop.getStopId(), stop, ScheduleStop.class);
                optionListItem.setChecked(false);
                optionListItemsList.add(optionListItem);
            }
        }


        return optionListItemsList;
    }

    public void sortScheduleStop(List<ScheduleStop> stopsList, int sortMethod, int secondarySortMethod)
    {
        Comparator<ScheduleStop> comparator = new ScheduleStopManager.StopsSortComparator(sortMethod, secondarySortMethod);
        Collections.sort(stopsList, comparator);
    }

    /**
     * Route stops keep their order and schedule stops are inserted among them by plan time; with
     * no route stops, schedule stops are sorted by the configured method. The list is rebuilt in
     * place, and elements that are neither route nor schedule stops are not added back.
     */
    public void sortAllStopsByPlanDateTime(List<IStop> stopList)
    {
        if (stopList == null)
        {
            return;
        }

        List<StopDetail> routeStops = new ArrayList<>();
        List<ScheduleStop> scheduleStops = new ArrayList<>();
        for (IStop stop : stopList)
        {
            if (stop instanceof StopDetail)
            {
                routeStops.add((StopDetail) stop);
            }
            else if (stop instanceof ScheduleStop)
            {
                scheduleStops.add((ScheduleStop) stop);
            }
        }

        stopList.clear();

        if (routeStops.size() > 0)
        {
            stopList.addAll(routeStops);
            if (scheduleStops.size() > 0)
            {
                // insert schedule stops into the trip stop list
                for (ScheduleStop stop: scheduleStops)
                {
                    insertStopIntoSortedStopList(stopList, stop);
                }
            }
        }
        else
        {
            sortScheduleStop(scheduleStops, getScheduleSortMethod(), getScheduleSecondarySortMethod());
            stopList.addAll(scheduleStops);
        }
    }

    /**
     * Scans from the end and places the stop after the last entry whose plan time is not later
     * than its own, stepping over entries without a time. Example: 8:00, 9:00, none, 11:00 plus a
     * 10:00 stop gives 8:00, 9:00, 10:00, none, 11:00. A stop without a time, or an empty list,
     * means the stop is appended.
     */
    private void insertStopIntoSortedStopList(List<IStop> sortedStopList, ScheduleStop reciveScheduleStop)
    {

        if (reciveScheduleStop == null || sortedStopList == null)
        {
            return;
        }

        final DTDateTime scheduleStopPlanDateTime = reciveScheduleStop.getPlanDateTimeForSort();
        if (scheduleStopPlanDateTime == null || sortedStopList.size() == 0)
        {
            sortedStopList.add(reciveScheduleStop);
            return;
        }

        int scheduleStopPos = 0;

        DTDateTime tripStopPlanDateTime;
        for (int index = sortedStopList.size() - 1; index >= 0; --index)
        {
            tripStopPlanDateTime = sortedStopList.get(index).getPlanDateTimeForSort();
            if (tripStopPlanDateTime == null)
            {
                scheduleStopPos = index;
                continue;
            }
            // Equal times place the new stop after the existing one.
            if (!scheduleStopPlanDateTime.isLess(tripStopPlanDateTime))
            {
                scheduleStopPos = index + 1;
                break;
            }
            scheduleStopPos = index;
        }

        sortedStopList.add(scheduleStopPos, reciveScheduleStop);
    }

    /**
     * Does nothing without form numbers. The list must be an ArrayList, as it is cast for the
     * extra; parent stop and trip are added when the reply activity has a stop.
     */
    public void startReplyTemplateListActivity(Activity activity, int resultCode, String messageId, IActivityDetail replyActivityDetail, String activityId,
            boolean isPlanned, List<String> formTemplateNumberList)
    {
        if (formTemplateNumberList == null)
        {
            return;
        }
        Intent intent = new Intent(activity, ScheduleReplyTemplateListActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.schedule.view.schedule.reply.message.id", messageId);
        intent.putExtra("com.pelrarel.ignition.application.schedule.view.ScheduleReplyTemplateListActivity.INTENT_KEY_REPLY_ACTIVITY_ID", activityId);
        intent.putExtra("com.pelrarel.ignition.application.schedule.view.ScheduleReplyTemplateListActivity.INTENT_KEY_REPLY_UNPLANNED_ACTIVITY", replyActivityDetail);
        intent.putStringArrayListExtra("com.pelrarel.ignition.application.schedule.view.schedule.reply.message.form.number", (ArrayList<String>) formTemplateNumberList);
        intent.putExtra("com.pelrarel.ignition.application.schedule.view.ScheduleReplyTemplateListActivity.INTENT_KEY_REPLY_ACTIVITY_IS_PLANNED", isPlanned);
        IStopDetail parentStop = null;
        if (replyActivityDetail != null)
        {
            parentStop = replyActivityDetail.getStop();
        }
        intent.putExtra("com.pelrarel.ignition.application.schedule.view.ScheduleReplyTemplateListActivity.REPLY_MESSAGE_PARENT_STOP", parentStop);
        if (parentStop != null)
        {
            intent.putExtra("com.pelrarel.ignition.application.schedule.view.ScheduleReplyTemplateListActivity.REPLY_MESSAGE_GRANPARENT_TRIP", parentStop.getTrip());
        }
        activity.startActivityForResult(intent, resultCode);
    }

    public boolean isCanceledDeparture()
    {
        return mIsCanceledDeparture;
    }

    public void setCanceledDeparture(boolean isCanceledDeparture)
    {
        mIsCanceledDeparture = isCanceledDeparture;
    }

    public boolean hasArrivedAfterCancelDeparture()
    {
        return mHasArrivedAfterCancelDeparture;
    }

    public void setHasArrivedAfterCancelDeparture(boolean hasArrivedAfterCancelDeparture)
    {
        mHasArrivedAfterCancelDeparture = hasArrivedAfterCancelDeparture;
    }

    public boolean isCanceledArrival()
    {
        return mIsCanceledArrival;
    }

    /**
     * Resets each stop's arrival time and records its id without setting the canceled flag; null
     * input is ignored.
     */
    public void setCanceledStopIds(List<IStop> stops)
    {
        if (stops != null)
        {
            for (IStop stop : stops)
            {
                stop.setActualArrivalTime(IgnitionGlobals.NONE_DATE_TIME);
                mCanceledArrivalStopIds.add(stop.getStopId());
            }
        }
    }

    /**
     * Returns the live list, which setCanceledArrival(false) empties.
     */
    public List<String> getCanceledStopIds()
    {
        return mCanceledArrivalStopIds;
    }

    /*
     * Clears the canceled arrival stop ids when <code>isCanceledArrival</code> is false.
     */
    public void setCanceledArrival(boolean isCanceledArrival)
    {
        if (!isCanceledArrival)
        {
            if (mCanceledArrivalStopIds != null)
            {
                mCanceledArrivalStopIds.clear();
            }
        }
        mIsCanceledArrival = isCanceledArrival;
    }

    public boolean isDialogWaitForUserConfirm()
    {
        return mIsDialogWaitForUserConfirm;
    }

    public void setDialogWaitForUserConfirm(boolean isDialogWaitForUserConfirm)
    {
        mIsDialogWaitForUserConfirm = isDialogWaitForUserConfirm;
    }

    public void stopArrival(IStop stop, boolean isManualArrived)
    {
        List<IStop> stops = new ArrayList<>();
        stops.add(stop);
        stopsArrival(stops, isManualArrived);
    }

    /**
     * Arrives each stop, optionally moving its arrival time to a stored operational profile event.
     * Stops in status 268435712 or 2 are skipped. The whole input list, skipped stops included,
     * becomes the new last-arrival record.
     */
    public void stopsArrival(List<IStop> stops, boolean isManualArrived)
    {
        if (stops == null || stops.isEmpty())
        {
            return;
        }

        boolean useOperationalProfileAsStopArrivalDepartureTime = mConfig.getTripModule().getUseOperationalProfileAsStopArrivalDepartureTime();
        IOperationalProfileEventData matchedOpEventData = null;

        if (useOperationalProfileAsStopArrivalDepartureTime)
        {
            // The first stop's arrival time, or now, is the centre of the match window for all
            // stops in the list.
            DTDateTime actualArrivalTime = stops.get(0).getActualArrivalTime();
            if (actualArrivalTime == null || actualArrivalTime.isEq(IgnitionGlobals.NONE_DATE_TIME))
            {
                actualArrivalTime = DTDateTime.now();
            }
            // Example: arrival 10:00:00 and a 120-second window search 09:58:00 to 10:02:00;
            // events at 09:59:10 (70 s away) and 10:00:30 (30 s away) give 10:00:30.
            int matchWindowSeconds = mConfig.getObcModule().getDelay2StopTime();
            DTDateTime startTime = actualArrivalTime.getDateOffsetBySeconds(-matchWindowSeconds);
            DTDateTime endTime = actualArrivalTime.getDateOffsetBySeconds(matchWindowSeconds);
            List<IOperationalProfileEventData> opEventsList = mDriverLogDatabaseManager.getOperationalProfileEventData(
                startTime, endTime, mLoginApplication.getDriverId());

            // Starts above any difference a window under 99999 seconds can produce, so the first
            // eligible event is always taken.
            int diffInSeconds = 99999;
            for (IOperationalProfileEventData opEventData : opEventsList)
            {
                if (opEventData.isUsedToMatchRouteStopArrival())
                {
                    int diff = Math.abs(opEventData.getTimeStamp().getDiffInSeconds(actualArrivalTime));
                    if (diff < diffInSeconds)
                    {
                        actualArrivalTime = opEventData.getTimeStamp();
                        matchedOpEventData = opEventData;
                        diffInSeconds = diff;
                    }
                }
            }

            if (matchedOpEventData != null)
            {
                // The matched event is deleted so a later arrival cannot reuse it.
                mDriverLogDatabaseManager.deleteOperationalProfileEventData(matchedOpEventData);
            }
        }

        for (IStop stop : stops)
        {
            if (stop.getStopStatus() == 268435712
                || stop.getStopStatus() == 2)
            {
                continue;
            }

            // The event time is applied only when the stop has no departure yet or departed after
            // it, so an arrival cannot land after the departure.
            if (matchedOpEventData != null
                && (stop.getActualDepartureTime() == null
                   || stop.getActualDepartureTime().isEq(IgnitionGlobals.NONE_DATE_TIME)
                    || stop.getActualDepartureTime().isGreater(matchedOpEventData.getTimeStamp())))
            {
                stop.setActualArrivalTime(matchedOpEventData.getTimeStamp());
                stop.setArrivalMatchedWithOP(true);
            }
            // Only the first stop of the list receives the manual flag.
            stops.get(0).setIsManualArrived(isManualArrived);
            stop.triggerArrival();
        }

        recordLastArrivalStops(stops);
    }

    public void stopDeparture(IStop stop, boolean isManual)
    {
        List<IStop> stops = new ArrayList<>();
        stops.add(stop);
        stopsDeparture(stops, isManual);
    }

    /**
     * Departure counterpart of stopsArrival: stops in status 269484032 or 3 are skipped, and a
     * matched event is deleted and applied when the stop has no arrival or arrived before it.
     * Every stop gets the manual flag, and no last-stop record is kept.
     */
    public void stopsDeparture(List<IStop> stops, boolean isManual)
    {
        if (stops == null || stops.isEmpty())
        {
            return;
        }

        boolean useOperationalProfileAsStopArrivalDepartureTime = mConfig.getTripModule().getUseOperationalProfileAsStopArrivalDepartureTime();
        IOperationalProfileEventData matchedOpEventData = null;

        if (useOperationalProfileAsStopArrivalDepartureTime)
        {
            DTDateTime actualDepartureTime = stops.get(0).getActualDepartureTime();
            if (actualDepartureTime == null || actualDepartureTime.isEq(IgnitionGlobals.NONE_DATE_TIME))
            {
                actualDepartureTime = DTDateTime.now();
            }
            int matchWindowSeconds = mConfig.getObcModule().getDelay2StopTime();
            DTDateTime startTime = actualDepartureTime.getDateOffsetBySeconds(-matchWindowSeconds);
            DTDateTime endTime = actualDepartureTime.getDateOffsetBySeconds(matchWindowSeconds);
            List<IOperationalProfileEventData> opEventsList = mDriverLogDatabaseManager.getOperationalProfileEventData(
                startTime, endTime, mLoginApplication.getDriverId());

            int diffInSeconds = 99999;
            for (IOperationalProfileEventData opEventData : opEventsList)
            {
                if (opEventData.isUsedToMatchRouteStopDeparture()
                    && Math.abs(opEventData.getTimeStamp().getDiffInSeconds(actualDepartureTime)) < diffInSeconds)
                {
                    matchedOpEventData = opEventData;
                    diffInSeconds = Math.abs(matchedOpEventData.getTimeStamp().getDiffInSeconds(actualDepartureTime));
                }
            }

            if (matchedOpEventData != null)
            {
                mDriverLogDatabaseManager.deleteOperationalProfileEventData(matchedOpEventData);
            }
        }

        for (IStop stop : stops)
        {
            if (stop.getStopStatus() == 269484032
                || stop.getStopStatus() == 3)
            {
                continue;
            }

            if (matchedOpEventData != null
                && (stop.getActualArrivalTime() == null
                    || stop.getActualArrivalTime().isEq(IgnitionGlobals.NONE_DATE_TIME)
                    || stop.getActualArrivalTime().isLess(matchedOpEventData.getTimeStamp())))
            {
                stop.setActualDepartureTime(matchedOpEventData.getTimeStamp());
                stop.setDepartureMatchedWithOP(true);
            }

            stop.setIsManualDeparted(isManual);
            stop.triggerDeparture();
        }
    }

    /**
     * Filter types 0, 1 and 2 select past, current and future schedule stops, added to
     * TripManager's matching counts.
     */
    public int getPastNotCompletedStopCount()
    {
        return mTripManager.getPastNotCompletedStopCount() + mScheduleStopManager.getActiveScheduleStopCountByFilterType(0);
    }

    public int getCurrentNotCompletedStopCount()
    {
        return mTripManager.getCurrentNotCompletedStopCount() + mScheduleStopManager.getActiveScheduleStopCountByFilterType(1);
    }

    public int getFutureNotCompletedStopCount()
    {
        return mTripManager.getFutureNotCompletedStopCount() + mScheduleStopManager.getActiveScheduleStopCountByFilterType(2);
    }

    // /////////////////////////////////////////////////////////
    // Trip
    // /////////////////////////////////////////////////////////
    public ITripDetail getCurrentTrip()
    {
        return mTripManager.getCurrentTrip();
    }

    public ITripDetail getActiveTrip()
    {
        return mTripManager.getActiveTrip();
    }

    public List<ITripDetail> getQueuedTrips()
    {
        return mTripManager.getQueuedTrips();
    }

    public CustomActivity getCustomActivityByActivitySID (long activitySid){
        return mTripManager.getCustomActivityByActivitySID(activitySid);
    }


    public boolean hasActiveTrip()
    {
        return mTripManager.hasActiveTrip();
    }

    /**
     * True when there is an active trip, or a queued trip in status 2.
     */
    public boolean hasAcceptedOrActiveRoute()
    {
        boolean bHasAcceptedOrActiveRoute = false;
        ITripDetail curTrip = getActiveTrip();
        if (curTrip == null)
        {
            if (getQueuedTrips() != null && getQueuedTrips().size() > 0)
            {
                for (ITripDetail trip : getQueuedTrips()) {
                    // accepted
                    if (trip.getStatus() == 2) {
                        bHasAcceptedOrActiveRoute = true;
                    }
                }
            }
        }
        else
        {
            bHasAcceptedOrActiveRoute = true;
        }

        return bHasAcceptedOrActiveRoute;
    }

    public ITripDetail getTripById(String ID)
    {
        return mTripManager.getTripById(ID);
    }

    public ITripDetail getTripByTripId(String tripId)
    {
        return mTripManager.getTripByTripId(tripId);
    }

    public IStop getStopById(String ID)
    {
        return mTripManager.getStopById(ID);
    }

    public IStopDetail getUnplannedStopByUUID(String UUID)
    {
        return mTripManager.getUnplannedStopByUUID(UUID);
    }

    /**
     * Start trip
     *
     * @param trip to begin
     */
    public void startTrip(ITripDetail trip)
    {
        mTripManager.startTrip(trip);
        // The cancel flags are cleared directly, so canceled stop ids recorded earlier stay in
        // mCanceledArrivalStopIds.
        mIsCanShowEndRouteConfirmDialog = true;
        mIsCanceledArrival = false;
        mIsCanceledDeparture = false;
    }

    public void acceptTrip(ITripDetail trip)
    {
        mTripManager.acceptTrip(trip);
    }

    public void endTrip(ITripDetail trip)
    {
        endTrip(trip, DTDateTime.now());
    }

    /**
     * Returns without ending when the login application is not registered.
     */
    public void endTrip(ITripDetail trip, DTDateTime endTime)
    {
        LoginApplication loginApplication = (LoginApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_LOGIN);
        if (loginApplication == null)
        {
            return;
        }

        endTrip(loginApplication.getDriverId(), trip, endTime);
    }

    /**
     * Ending while stopped suppresses the complete-route prompt; ending while moving leaves its
     * gate as it was.
     */
    public void endTrip(String driverId, ITripDetail trip, DTDateTime endTime)
    {
        if (!VehicleApplication.getInstance().isInMotion())
        {
            mIsCanShowEndRouteConfirmDialog = false;
        }
        mTripManager.endTrip(driverId, trip, endTime);
    }

    public void suspendTrip(ITripDetail trip)
    {
        mTripManager.suspendTrip(trip);
    }

    public void removeTrip(ITripDetail trip)
    {
        mTripManager.removeTrip(trip);
    }

    public void endCurrentActiveTrip()
    {
        // A null end time is passed through to TripManager.
        endCurrentActiveTrip(null);
    }

    public void endCurrentActiveTrip(DTDateTime endTime)
    {
        ITripDetail trip = mTripManager.getActiveTrip();
        endTrip(trip, endTime);
    }

    public void finishAddUnplannedStop(ITripDetail trip, IStopDetail stop)
    {
        mTripManager.finishAddUnplannedStop(trip, stop);
        // Re-arms the complete-route prompt for the trip with its new stop.
        mIsCanShowEndRouteConfirmDialog = true;
    }

    public void addActivityToRouteStop(IActivityDetail activityDetail, IStopDetail stop) {
        mTripManager.addActivityToRouteStop(activityDetail, stop);
    }

    /**
     * Accepts end, suspend and delete trip form messages; processMessage handles the same three,
     * in this order.
     */
    public boolean canProcessMessage(IFormMessage formMessage)
    {
        if (formMessage == null)
        {
            return false;
        }
        return formMessage.isEndTripFormMessage() || formMessage.isSuspendTripFormMessage() || formMessage.isDeleteTripFormMessage();
    }

    public boolean processMessage(IFormMessage formMessage)
    {
        if (formMessage == null)
        {
            return false;
        }

        boolean isHandled = false;
        if (formMessage.isEndTripFormMessage())
        {
            isHandled = processEndTripMessage(formMessage);
        }
        else if (formMessage.isSuspendTripFormMessage())
        {
            isHandled = processSuspendTripMessage(formMessage);
        }
        else if (formMessage.isDeleteTripFormMessage())
        {
            isHandled = processDeleteTripMessage(formMessage);
        }

        return isHandled;
    }

    /**
     * Null when no template with that id exists for the primary driver.
     */
    public String getFormTemplateNumberById(long formTemplateId)
    {
        IFormTemplate formTemplate = mMessaging.getFormTemplate(formTemplateId, LoginApplication.getInstance().getDriverId());
        if (formTemplate != null)
        {
            return formTemplate.getFormNumber();
        }

        return null;
    }

    public IActivityDetail getActivityFromActiveTripById(String activityID, boolean isScheduledActivity)
    {
        return mTripManager.getActivityFromActiveTripById(activityID, isScheduledActivity);
    }

    public CreateUnplannedRouteResponse sendCreatUnplannedRouteRequest(String tripID)
    {
        CreateUnplannedRouteRequest createUnplannedRouteRequest = new CreateUnplannedRouteRequest(
            LoginApplication.getInstance().getDriverId(), tripID, UUID.randomUUID().toString(), DeviceSession.getInstance().getCompanyId(),
            DeviceSession.getInstance().getDeviceId(), VehicleApplication.getLinkedVehicleSid());

        CreateUnplannedRouteResponse createUnplannedRouteResponse = new CreateUnplannedRouteResponse();

        // Null when send reports failure.
        return createUnplannedRouteRequest.send(createUnplannedRouteResponse) ? createUnplannedRouteResponse : null;
    }

    public void addUnplannedRoute(ITripDetail trip)
    {
        mTripManager.addUnplannedRoute(trip);
    }

    public void setIsDutyStatusChangedFromDriveToStop(boolean isMotionSegmentStatusChangedFromDriveToStop)
    {
        mIsMotionSegmentStatusChangedFromDriveToStop = isMotionSegmentStatusChangedFromDriveToStop;
    }

    public void sendAutoFormOfNewActivity(IActivityDetail activity)
    {
        mTripManager.sendAutoFormOfNewActivity(activity);
    }

    public boolean haveAcceptedRoutes()
    {
        return mTripManager.haveAcceptedRoutes();
    }

    /**
     * Sends activities that have no actual SID yet, skipping those without a stop or trip.
     * needCheckActRef is the negation of isActivityInfoUpdated, so activities already marked
     * updated are sent even if they hold an actual SID. Returns false at the first -2 or 2.
     */
    public boolean processNoActualSidActivities()
    {
        TripDatabaseHelper tripDB = TripDatabaseHelper.getInstance();
        UpdateActivityResult updateActivityResult;
        List<IActivityDetail> noSidActivities = tripDB.getNoActualSidActivities();
        IStopDetail stopDetail;
        ITripDetail tripDetail;
        for (IActivityDetail activity : noSidActivities)
        {
            stopDetail = activity.getStop();
            if (stopDetail == null)
            {
                continue;
            }
            tripDetail = stopDetail.getTrip();
            if (tripDetail == null)
            {
                continue;
            }
            updateActivityResult = updateRouteActivityInfo(tripDetail.getDriverId(), tripDetail.getID(),
                    stopDetail.getUnplannedUUID(), !activity.isUnPlannedActivity(),
                    activity.getID(), !activity.isActivityInfoUpdated());
            if (updateActivityResult.getResponseCode() == -2 ||
                        updateActivityResult.getResponseCode() == 2)
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Returns the response whether or not the request succeeded; callers check its status.
     */
    public RetrieveCustomActivitiesResponse sendRetrieveCustomActivitiesRequest(String driverId)
    {
        // build the custom activities request and response
        RetrieveCustomActivitiesResponse response = new RetrieveCustomActivitiesResponse();
        RetrieveCustomActivitiesRequest request =
                new RetrieveCustomActivitiesRequest(UUID.randomUUID().toString(), DeviceSession.getInstance().getCompanyId(),
                                                    DeviceSession.getInstance().getDeviceId(), driverId, VehicleApplication.getLinkedVehicleSid());

        // send the custom activities request
        request.send(response);
        return response;
    }

    public RetrieveSpecifiedCustomActivitiesResponse sendRetrieveSpecifiedCustomActivitiesRequest(String driverId,
                                                                                                  List<Long> customActivitySIDs)
    {
        // build the custom activities request and response
        RetrieveSpecifiedCustomActivitiesResponse response = new RetrieveSpecifiedCustomActivitiesResponse();
        RetrieveSpecifiedCustomActivitiesRequest request =
            new RetrieveSpecifiedCustomActivitiesRequest(driverId, customActivitySIDs, UUID.randomUUID().toString(),
                DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(),
                VehicleApplication.getLinkedVehicleSid());

        // send the custom activities request
        request.send(response);
        return response;
    }

    /**
     * Fetches custom activities not yet stored, trying at most three times and saving the first
     * status-0 reply; when all three fail, nothing is saved.
     */
    public void retrieveCustomActivitiesForRoutes(String driverId, List<ITripDetail> routes)
    {
        List<Long> undownloadedCustomActivitySids = getUndownloadedCustomActivitiySidsFromRoutes(routes);
        if (undownloadedCustomActivitySids == null || undownloadedCustomActivitySids.isEmpty())
        {
            return;
        }

        RetrieveSpecifiedCustomActivitiesResponse response = null;
        for (int retry = 0; retry < 3; ++retry)
        {
            response = sendRetrieveSpecifiedCustomActivitiesRequest(driverId, undownloadedCustomActivitySids);
            if (response.getResponseStatus() == 0)
            {
                TripDatabaseHelper.getInstance().saveCustomActivities(response.getCustomActivities());
                break;
            }
        }
    }

    public RetrieveRoutesResponse sendRetrieveRoutesRequest(String driverId, String linkedVehicleId)
    {
        DeviceSession deviceSession = DeviceSession.getInstance();
        RetrieveRoutesRequest retrieveRoutesRequest =
                new RetrieveRoutesRequest(driverId, linkedVehicleId, UUID.randomUUID().toString(), deviceSession.getCompanyId(), deviceSession.getDeviceId(), VehicleApplication.getLinkedVehicleSid());

        // send update request and get result
        RetrieveRoutesResponse retrieveRoutesResponse = new RetrieveRoutesResponse();
        retrieveRoutesRequest.send(retrieveRoutesResponse);
        return retrieveRoutesResponse;
    }

    public UpdateRoutesStatusResponse sendUpdateRoutesStatusRequest(
        String driverId, long vehicleSid, List<RouteSIDStatus> routeSIDStatuses)
    {
        UpdateRoutesStatusResponse updateRoutesStatusResponse = new UpdateRoutesStatusResponse();
        DeviceSession deviceSession = DeviceSession.getInstance();
        UpdateRoutesStatusRequest updateRoutesStatusRequest =
            new UpdateRoutesStatusRequest(driverId, vehicleSid, routeSIDStatuses, UUID.randomUUID().toString(),
                                          deviceSession.getCompanyId(), deviceSession.getDeviceId(), VehicleApplication.getLinkedVehicleSid());

        // send update request and get result
        updateRoutesStatusRequest.send(updateRoutesStatusResponse);
        if (updateRoutesStatusResponse.getResponseStatus() != 0)
        {
            Logger.get().e(LOG_TAG, "UpdateRoutesStatusRequest: " + updateRoutesStatusRequest);
            Logger.get().e(LOG_TAG, "UpdateRoutesStatusResponse: (" + updateRoutesStatusResponse.getResponseStatusString() + ") - " + updateRoutesStatusRequest);
        }

        return updateRoutesStatusResponse;
    }

    public void deleteRoutesByVehicleId(String linkedVehicleId)
    {
        mTripManager.deleteRoutesByVehicleId(linkedVehicleId);
    }

    public void saveNewAssignedRoutes(List<ITripDetail> newTrips, ITripDetail currentTrip)
    {
        mTripManager.saveNewAssignedRoutes(newTrips, currentTrip);
    }

    /**
     * Finds the index in stops at which an unplanned stop belongs, by comparing its actual times
     * with completed stops ordered by departure. Returns 0 with no stops or no completed stop;
     * with an unknown departure the stop goes right after the latest completed stop. indexOf
     * locates the completed stops in stops, so they must be the same objects.
     */
    public int findUnplannedStopInsertPosition(List<IStopDetail> stops, IStopDetail stop)
    {
        if (stops == null || stops.isEmpty())
        {
            return 0;
        }

        List<IStopDetail> completedStops = new ArrayList<>();
        for (int i = 0; i < stops.size(); i++)
        {
            if (stops.get(i).isComplete())
            {
                completedStops.add(stops.get(i));
            }
        }
        if (completedStops.size() == 0)
        {
            return 0;
        }
        Collections.sort(completedStops, new StopActualDepartureTimeComparator());

        int stopSequence = 0;

        // Entered only when DTUtils does not report the departure as empty and it is not
        // NONE_DATE_TIME.
        if (!DTUtils.isEmptyTime(stop.getActualDepartureTime())
            && (stop.getActualDepartureTime() == null
                || !stop.getActualDepartureTime().isEq(IgnitionGlobals.NONE_DATE_TIME)))
        {
            long arrivalTime = stop.getActualArrivalTime().getTime();
            long departureTime = stop.getActualDepartureTime().getTime();
            long postStopActualArrivalTime;
            long iStopActualArrivalTime;
            long iStopActualDepartureTime;

            // With one completed stop: leaving before it arrived puts the stop first, arriving
            // after it departed puts it right after, and overlapping times give 0.
            if (completedStops.size() == 1)
            {
                if (departureTime < completedStops.get(0).getActualArrivalTime().getTime())
                {
                    return 0;
                }
                else if (arrivalTime > completedStops.get(0).getActualDepartureTime().getTime())
                {
                    stopSequence = stops.indexOf(completedStops.get(0)) + 1;
                }
                else
                {
                    return 0;
                }
            }
            else
            {
                // Example: completed stops at index 0 (8:00 to 8:30) and index 2 (10:00 to 10:30),
                // new stop 9:00 to 9:20: index 0 is neither before the first nor after the last,
                // but fits the gap from 8:30 to 10:00, giving 0 + 1 = 1.
                for (int index = 0; index < completedStops.size(); ++index)
                {
                    iStopActualArrivalTime = completedStops.get(index).getActualArrivalTime().getTime();
                    iStopActualDepartureTime = completedStops.get(index).getActualDepartureTime().getTime();
                    // The last completed stop has no successor, and 0 makes the gap test below
                    // fail for it.
                    postStopActualArrivalTime = index < (completedStops.size() - 1) ?
                                                completedStops.get(index + 1).getActualArrivalTime().getTime() : 0;

                    if (index == 0 && departureTime < iStopActualArrivalTime)
                    {
                        stopSequence = index;
                        break;
                    }
                    else if (index == (completedStops.size() - 1) && arrivalTime > iStopActualDepartureTime)
                    {
                        stopSequence = stops.indexOf(completedStops.get(index)) + 1;
                        break;
                    }
                    else if (iStopActualDepartureTime < arrivalTime
                             && departureTime < postStopActualArrivalTime)
                    {
                        stopSequence = stops.indexOf(completedStops.get(index)) + 1;
                        break;
                    }
                    // Reset on each pass, so when no branch matches the result is 0.
                    stopSequence = 0;
                }
            }
        }
        else
        {
            // manual arrived time is unknown.
            stopSequence = stops.indexOf(completedStops.get(completedStops.size() - 1)) + 1;
        }

        return stopSequence;
    }

    /**
     * Renumbers stops: planned ones (sequence other than -1) get 1..n in list order, then
     * unplanned ones continue the numbering and are inserted where findUnplannedStopInsertPosition
     * places them. Unplanned stops get status 3 with a real departure time, else 2 when an arrival
     * time exists. Example: P1, U, P2 gives P1 = 1, P2 = 2, U = 3, so U's number need not match
     * its list position. Does nothing for a trip without stops.
     */
    public void resetRouteStopsSequence(ITripDetail currentTrip)
    {
        if (currentTrip.getStops() == null || currentTrip.getStops().size() == 0)
        {
            return;
        }

        int stopSequence = 0;
        IStopDetail currentStop;
        // reset sequence order to make sure the planned stopsList and unplanned stopsList are sorted correctly
        List<IStopDetail> plannedStops = new ArrayList<>(currentTrip.getStops().size());
        for (int i = 0; i < currentTrip.getStops().size(); i++)
        {
            currentStop = currentTrip.getStops().get(i);
            if (currentStop.getStopSequence() != -1)
            {
                currentStop.setSequence(++stopSequence);
                currentStop.setTrip(currentTrip);
                linkActivity2DependStop(currentStop);
                plannedStops.add(currentStop);
            }
        }

        int stopInsertPosition;
        for (int i = 0; i < currentTrip.getStops().size(); i++)
        {
            currentStop = currentTrip.getStops().get(i);
            if (currentStop.getStopSequence() == -1)
            {
                stopInsertPosition = TripApplication.getInstance().findUnplannedStopInsertPosition(plannedStops, currentStop);
                currentStop.setIsPlannedStop(false);
                currentStop.setSequence(++stopSequence);
                currentStop.setTrip(currentTrip);
                if (currentStop.getActualDepartureTime() != null
                    && !currentStop.getActualDepartureTime().isEq(IgnitionGlobals.NONE_DATE_TIME)
                    && currentStop.getActualDepartureTime().getTime() != 0)
                {
                    currentStop.setStatus((byte) 3);
                }
                else if (currentStop.getActualArrivalTime() != null)
                {
                    currentStop.setStatus((byte) 2);
                }
                linkActivity2DependStop(currentStop);
                // The position is computed against the list built so far, which already includes
                // earlier unplanned stops.
                plannedStops.add(stopInsertPosition, currentStop);
            }
        }

        currentTrip.setStops(plannedStops);
    }

    /**
     * Numbers activities from 1, links each back to its stop, and gives activities with SID 0 a
     * fresh UUID on every call.
     */
    private void linkActivity2DependStop(IStopDetail stop)
    {
        List<IActivityDetail> activities = stop.getActivities();
        if (activities == null)
        {
            return;
        }

        int sequence = 1;
        for (IActivityDetail activity : activities)
        {
            activity.setSequence(sequence++);
            activity.setStop(stop);
            if (activity.getSID() == 0)
            {
                activity.setActivityUUID(UUID.randomUUID().toString());
            }
        }
    }

    /**
     * Flattens the results into one route list, removes duplicates and sets unplanned stop
     * statuses. When some custom activities are not stored, a worker fetches them and its feedback
     * calls processDownlinkRoutes later; otherwise processing continues at once.
     */
    public void processDownlinkRoutesResults(String driverId, List<DownlinkRoutesResult> routesResults, DTDateTime eventTime)
    {
        if (routesResults == null || routesResults.size() == 0)
        {
            Logger.get().z(LOG_TAG, "No routesResults");
            return;
        }

        Logger.get().d(LOG_TAG, String.format(Locale.US,"routesResults.size() = %1$d", routesResults.size()));

        List<ITripDetail> downlinkRoutes = new ArrayList<>();
        for (int i = 0; i < routesResults.size(); ++i)
        {
            downlinkRoutes.addAll(routesResults.get(i).getDownlinkRoutes());
        }
        Logger.get().d(LOG_TAG, String.format(Locale.US, "downlinkRoutes.size() = %1$d", downlinkRoutes.size()));

        for (int i = 0; i < downlinkRoutes.size(); ++i)
        {
            for (IStopDetail tripStop : downlinkRoutes.get(i).getStops())
            {
                tripStop.getUnplannedUUID();
            }
            Logger.get().d(LOG_TAG, String.format(Locale.US,"downlinkRoutes(%1$d) = %2$s", i, downlinkRoutes.get(i).toString()));
        }

        // remove duplicated downlink routes
        List<ITripDetail> processedTrips = TripManager.getInstance().getNoDuplicateDownlinkRoutes(downlinkRoutes);
        Logger.get().d(LOG_TAG, String.format(Locale.US, "downlinkRoutes.size() = %1$d, after duplicate removal", processedTrips.size()));
        TripManager.getInstance().setRoutesUnplannedStopsStatus(processedTrips);

        List<Long> undownloadedCustomActivitySids = getUndownloadedCustomActivitiySidsFromRoutes(processedTrips);
        if (undownloadedCustomActivitySids != null && !undownloadedCustomActivitySids.isEmpty())
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "undownloadedCustomActivitySids.size() = %1$d", undownloadedCustomActivitySids.size()));
            RetrieveSpecifiedCustomActivitiesWorker worker = new RetrieveSpecifiedCustomActivitiesWorker(driverId,
                undownloadedCustomActivitySids, new RetrieveSpecifiedCustomActivitiesFeedback(processedTrips));
            worker.execute();
        }
        else
        {
            processDownlinkRoutes(processedTrips);
        }
    }

    /**
     * Appends routes to the pending list under mSyncLock and merges updates to stored routes. With
     * an active trip and multiple trips disallowed, every route still pending is rejected, the
     * list is cleared only if the rejection succeeded, and no dialog follows; otherwise the dialog
     * check runs.
     */
    public void processDownlinkRoutes(List<ITripDetail> downlinkRoutes)
    {
        if (downlinkRoutes == null || downlinkRoutes.isEmpty())
        {
            return;
        }

        // Covers a call that arrives before onSetup has created the list.
        if (mDownlinkRoutes == null)
        {
            mDownlinkRoutes = new ArrayList<>();
        }

        synchronized (mSyncLock)
        {
            Logger.get().i(LOG_TAG, String.format(Locale.US, "Previous mDownlinkRoutes.size() = %1$d", mDownlinkRoutes.size()));
            mDownlinkRoutes.addAll(downlinkRoutes);
            Logger.get().i(LOG_TAG, String.format(Locale.US, "With new mDownlinkRoutes.size() = %1$d", mDownlinkRoutes.size()));

            processUpdatedRoutes();
            if (mTripManager.hasActiveTrip() && !mConfig.getTripModule().isAllowMultipleTrips())
            {
                Logger.get().d(LOG_TAG, "Multiple trips not allowed");
                if (rejectRoutes(mDownlinkRoutes))
                {
                    mDownlinkRoutes.clear();
                }

                return;
            }
        }

        checkNeedTriggerAcceptRejectDownlinkRoutes();
    }

    /**
     * Decides whether to announce pending new or updated routes, after resuming accepted or
     * started routes when stopped. The block runs when updates are waiting and the dialog gate is
     * open, or when no login is in progress, routes are pending, and either the gate is open or
     * routes were announced while moving and the vehicle has now stopped.
     */
    private void checkNeedTriggerAcceptRejectDownlinkRoutes()
    {
        VehicleApplication vehicleApplication = VehicleApplication.getInstance();

        boolean isVehicleInMotion = vehicleApplication.isInMotion();
        boolean haveReceivedUpdatedRoutes = !mDownlinkUpdateRoutes.isEmpty();
        if (!isVehicleInMotion)
        {
            resumeAcceptOrStartRoutesActivity();
        }
        boolean isPerformingLoginProcess = LoginApplication.getInstance().isPerformingLoginProcess();
        // Flags are read after the resume call, which may have reopened the dialog gate.
        boolean isCanShowAssignedNewRoutesDialog = mIsCanShowAssignedNewRoutesDialog;
        boolean isReceiveRouteWhileInMotion = mIsReceiveRouteWhileInMotion;
        int downlinkRoutesSize = mDownlinkRoutes.size();

        // Example: routes received while moving set mIsReceiveRouteWhileInMotion; on a later tick
        // with the vehicle stopped and the gate closed, the second clause still passes and the
        // dialog with feedback is shown.
        if (haveReceivedUpdatedRoutes && isCanShowAssignedNewRoutesDialog
            || !isPerformingLoginProcess
                && (isCanShowAssignedNewRoutesDialog || (!isVehicleInMotion && isReceiveRouteWhileInMotion))
                && downlinkRoutesSize != 0)
        {
            synchronized (mSyncLock)
            {
                processUpdatedRoutes();
                // When no updates were waiting before the merge and no new routes remain, the
                // update list is emptied and no notification is sent.
                if (!haveReceivedUpdatedRoutes && mDownlinkRoutes.isEmpty())
                {
                    mDownlinkUpdateRoutes.clear();
                    Logger.get().d(LOG_TAG, String.format(Locale.US, "haveReceivedUpdatedRoutes = %1$b, mDownlinkRoutes.size() = %2$d", false, mDownlinkRoutes.size()));
                    return;
                }

                // Stopped: the dialog carries a feedback so the driver can accept the routes.
                if (!isVehicleInMotion && !mDownlinkRoutes.isEmpty())
                {
                    Logger.get().d(LOG_TAG, "New trip notification while not in motion");
                    sendRecieveDownlinkRoutesNotification(new TripApplication.ReceiveDownlinkRoutesFeedback());
                    mIsReceiveRouteWhileInMotion = false;
                    mIsCanShowAssignedNewRoutesDialog = false;
                }
                else if (isVehicleInMotion && !mDownlinkRoutes.isEmpty())
                {
                    Logger.get().d(LOG_TAG, "New trip notification while in motion");
                    sendRecieveDownlinkRoutesNotification(null);
                    mIsReceiveRouteWhileInMotion = true;
                    mIsCanShowAssignedNewRoutesDialog = false;
                }
                else
                {
                    // Only updates remain: the update notification is sent and the list cleared,
                    // and the dialog gate stays as it was.
                    Logger.get().d(LOG_TAG, "Update trip notification");
                    sendRecieveDownlinkRoutesNotification(null);
                    mIsReceiveRouteWhileInMotion = false;
                    mDownlinkUpdateRoutes.clear();
                }
            }
        }
        else
        {
            Logger.get().z(LOG_TAG, String.format(Locale.US, "haveReceivedUpdatedRoutes=%1$b, mIsCanShowAssignedNewRoutesDialog=%2$b, isPerformingLoginProcess=%3$b, isVehicleInMotion=%4$b, mIsReceiveRouteWhileInMotion=%5$b, mDownlinkRoutes.size()=%6$d",
                haveReceivedUpdatedRoutes, isCanShowAssignedNewRoutesDialog, isPerformingLoginProcess, isVehicleInMotion, isReceiveRouteWhileInMotion, downlinkRoutesSize));
        }
    }

    /**
     * Collects the distinct custom activity SIDs of non-predefined activities across the routes
     * and removes those already stored. Returns null for null or empty input, and an empty list
     * when everything is stored.
     */
    public List<Long> getUndownloadedCustomActivitiySidsFromRoutes(List<ITripDetail> routes)
    {
        if (routes == null || routes.isEmpty()) {
            return null;
        }
        List<Long> undownloadedCustomActivitiySidsFromRoutes = new ArrayList<>();
        for (ITripDetail downlinkRoute : routes)
        {
            if (downlinkRoute.getStops() != null)
            {
                for (IStopDetail stopDetail : downlinkRoute.getStops())
                {
                    if (stopDetail.getActivities() != null)
                    {
                        for (IActivityDetail activityDetail : stopDetail.getActivities())
                        {
                            if (!activityDetail.isSystemPreDefinedActivity() && !undownloadedCustomActivitiySidsFromRoutes.contains(activityDetail.getCustomActivitySID()))
                            {
                                undownloadedCustomActivitiySidsFromRoutes.add(activityDetail.getCustomActivitySID());
                            }
                        }
                    }
                }
            }
        }
        undownloadedCustomActivitiySidsFromRoutes.removeAll(TripDatabaseHelper.getInstance().
            getAllCustomActivitySIDs());
        return undownloadedCustomActivitiySidsFromRoutes;
    }

    /**
     * Applies a server answer to a trip status request and returns the message to show, or null on
     * success. Status 0 acts on the requested status: 3 either only stores the status or sets the
     * actual SID and starts the trip, 2 stores the status when isStatusUpdateOnly, 6 ends and 5
     * suspends. Codes 93, 88 and 90/94 also suspend, remove or end the local trip; 87 and -2 only
     * produce a message; other codes return the server's status text.
     */
    public String processUpdateTripStatusResult(HttpResponse response, byte status, ITripDetail trip, boolean isStatusUpdateOnly)
    {
        String responseMsg;
        switch (response.getResponseStatus())
        {
            case 0:
                if (status == 3)
                {
                    if (isStatusUpdateOnly)
                    {
                        trip.setStatus((byte) 3);
                        TripDatabaseHelper.getInstance().updateRoutetatus(trip, (byte) 3);
                    }
                    else
                    {
                        trip.setActualSID(((UpdateTripStatusResponse) response).getActualTripSID());
                        startTrip(trip);
                    }
                }
                else if (status == 2)
                {
                    if (isStatusUpdateOnly)
                    {
                        trip.setStatus((byte) 2);
                        TripDatabaseHelper.getInstance().updateRoutetatus(trip, (byte) 2);
                    }
                }
                else if (status == 6)
                {
                    endTrip(trip);
                }
                else if (status == 5)
                {
                    suspendTrip(trip);
                }
                responseMsg = null;
                break;

            case 93:
                responseMsg = IgnitionApp.getStringByResId(R.string.trip_update_trip_status_trip_is_already_suspended,
                                                           getUpperRouteTripStringByTripConfig());
                suspendTrip(trip);
                break;
            case 88:
                responseMsg = IgnitionApp.getStringByResId(R.string.trip_update_trip_status_trip_is_already_assigned_prompt,
                                                           getLowerRouteTripStringByTripConfig());
                removeTrip(trip);
                break;
            case 87:
                responseMsg = IgnitionApp.getStringByResId(R.string.trip_update_trip_status_trip_not_exist_prompt,
                                                           getUpperRouteTripStringByTripConfig());
                break;

            case 90:
            case 94:
                endTrip(trip);
                responseMsg = IgnitionApp.getStringByResId(R.string.trip_update_trip_status_trip_is_already_completed,
                                                           getUpperRouteTripStringByTripConfig());
                break;
            case -2:
                responseMsg = IgnitionApp.getStringByResId(R.string.trip_update_trip_Status_no_network_prompt);
                break;
            default:
                responseMsg = response.getResponseStatusString();
                break;
        }

        Logger.get().d(LOG_TAG, "Update trip status to " + TripStatus.statusToString(status) + ", And response Code:" + response);
        return responseMsg;
    }

    /**
     * Handles a suspend message for a known trip when it is newer than the trip's last status
     * change. Before suspending, the driver's routes are fetched: a trip missing from a successful
     * reply is also removed locally, while a failed check keeps it. Returns true when the trip was
     * suspended and the driver notified.
     */
    private boolean processSuspendTripMessage(IFormMessage suspendTripMessage)
    {
        boolean unassign = false;
        String routeId = "";
        boolean shouldSendNotification = false;

        if(suspendTripMessage == null) return false;

        if(!suspendTripMessage.isSuspendTripFormMessage()) return false;

        IFormFieldData tripPlanSidFieldData = suspendTripMessage.getTripPlanSidFieldData();

        if (tripPlanSidFieldData != null)
        {
            String tripId = tripPlanSidFieldData.getFieldData();
            Logger.get().d(LOG_TAG, "processSuspendTripMessage() - Searching for trip " + tripId);
            // First, try to get the trip from the current in-memory trip list
            ITripDetail trip = getTripById(tripId);
            if (trip == null)
            {
                // If the trip isn't in the in-memory trip list, try to get it from the local database
                trip = TripDatabaseHelper.getInstance().getTripById(suspendTripMessage.getDriverId(), tripId);
            }

            if (trip != null)
            {
                // Example: a message sent at 10:05 for a trip whose status last changed at 10:10
                // is ignored.
                if (suspendTripMessage.getSentTime().getTime() > trip.getLastTripStatusTime().getTime())
                {
                    Logger.get().d(LOG_TAG, "processSuspendTripMessage() - Trip " + trip.getID() + " has been suspended on the server");
                    Logger.get().d(LOG_TAG, "processSuspendTripMessage() - Checking server to see if trip " + trip.getID() + " is still assigned to driver " + trip.getDriverId());
                    RetrieveRoutesResponse retrieveRoutesResponse = sendRetrieveRoutesRequest(trip.getDriverId(), trip.getVehicleID());
                    if (retrieveRoutesResponse != null && retrieveRoutesResponse.getResponseStatus() == 0)
                    {
                        // check whether the trip is still assigned
                        boolean isTripInList = false;
                        for (ITripDetail dlTrip : retrieveRoutesResponse.getRoutes())
                        {
                            if (TextUtils.equals(dlTrip.getID(), trip.getID()))
                            {
                                isTripInList = true;
                            }
                        }

                        if (!isTripInList)
                        {
                            Logger.get().d(LOG_TAG, "processSuspendTripMessage() - Trip " + trip.getID() + " is no longer assigned to driver " + trip.getDriverId());
                            unassign = true;
                        }
                        else
                        {
                            Logger.get().d(LOG_TAG, "processSuspendTripMessage() - Trip " + trip.getID() + " is still assigned to driver " + trip.getDriverId());
                        }
                    }
                    else
                    {
                        Logger.get().w(LOG_TAG, "processSuspendTripMessage() -  Check to see if trip "
                                                   + trip.getID() + " is still assigned to driver " + trip.getDriverId() +
                                                   " failed Error:" + (retrieveRoutesResponse != null ? retrieveRoutesResponse.getResponseStatusString() : "NULL"));
                    }

                    routeId = trip.getRouteID();
                    Logger.get().d(LOG_TAG, "processSuspendTripMessage() - Suspending trip " + trip.getID());
                    // Even when unassigned, the trip is suspended first
                    suspendTrip(trip);

                    if (unassign)
                    {
                        Logger.get().d(LOG_TAG, "processSuspendTripMessage() - Removing unassigned trip " + trip.getID());
                        removeTrip(trip);
                    }

                    shouldSendNotification = true;
                }
            }
            else
            {
                Logger.get().d(LOG_TAG, "processSuspendTripMessage() - Unable to find trip " + tripId);
            }
        }

        if (shouldSendNotification)
        {
            // ModifiedBy may be absent, in which case an empty name is shown.
            IFormFieldData modifiedByFieldData = suspendTripMessage.getFormMessageData().getFieldDataByFieldName("ModifiedBy");
            String modifiedBy = (modifiedByFieldData != null) ? modifiedByFieldData.getFieldData() : "";

            String title = IgnitionApp.getContext().getString(R.string.trip_sync_suspend_trip_form_message_dialog_title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            String content = IgnitionApp.getStringByResId(unassign ? R.string.trip_sync_suspend_and_unassign_trip_form_message_dialog_content :
                    R.string.trip_sync_suspend_trip_form_message_dialog_content,
                StringUtils.notNullStr(routeId), StringUtils.notNullStr(modifiedBy), TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            Notification notification = NotificationFactory.create(Event.TRIP_RETRIEVE_SUSPEND_TRIP_MESSAGE, null);
            notification.setNotificationTitle(title);
            notification.setNotificationContent(content);
            ApplicationManager.getInstance().sendNotification(notification);
        }

        return shouldSendNotification;
    }

    /**
     * Feedback for the unplanned-stop prompt: OK opens the trip list on tab 1, and every answer
     * disarms mIsNeedCheck, so the prompt waits for the next duty status change.
     */
    public class TripArrivedAtUnplannedStopFeedback implements SerializableFeedback
    {
        private static final long serialVersionUID = -7101092524952466745L;

        @Override
        public int processFeedback(int messageId, String messageName, boolean result, Object content)
        {
            if (messageName.equals("IBaseContract.NOTIFICATION_ACK_OK"))
            {
                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        startTripListScreen(view.getContext(), 1);
                    }
                });
            }

            mIsNeedCheck = false;

            return 0;
        }
    }

    /**
     * Ends a known trip named in an end message, using the message's sent time as the end time;
     * unlike suspend, there is no age check. Returns true when a trip was ended and the driver
     * notified.
     */
    private boolean processEndTripMessage(IFormMessage endTripMessage)
    {
        String routeId = "";
        boolean shouldSendNotification = false;

        if(endTripMessage == null) return false;

        if(!endTripMessage.isEndTripFormMessage()) return false;

        IFormFieldData tripPlanSidFieldData = endTripMessage.getTripPlanSidFieldData();

        if (tripPlanSidFieldData != null)
        {
            String tripId = tripPlanSidFieldData.getFieldData();
            Logger.get().d(LOG_TAG, "processEndTripMessage() - Searching for trip " + tripId);
            // First, try to get the trip from the current in-memory trip list
            ITripDetail trip = getTripById(tripId);
            if (trip == null)
            {
                // If the trip isn't in the in-memory trip list, try to get it from the local database
                trip = TripDatabaseHelper.getInstance().getTripById(endTripMessage.getDriverId(), tripId);
            }
            if (trip != null)
            {
                Logger.get().d(LOG_TAG, "processEndTripMessage() - Ending trip ID " + tripId);
                endTrip(endTripMessage.getDriverId(), trip, endTripMessage.getSentTime());
                routeId = trip.getRouteID();
                shouldSendNotification = true;
            }
            else
            {
                Logger.get().d(LOG_TAG, "processEndTripMessage() - Unable to find trip " + tripId);
            }
        }

        if (shouldSendNotification)
        {
            IFormFieldData modifiedByFieldData = endTripMessage.getFormMessageData().getFieldDataByFieldName("ModifiedBy");
            String modifiedBy = (modifiedByFieldData != null) ? modifiedByFieldData.getFieldData() : "";
            String content = IgnitionApp.getStringByResId(R.string.trip_sync_end_trip_form_message_dialog_content,
                                                          StringUtils.notNullStr(routeId), StringUtils.notNullStr(modifiedBy), TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            String title = IgnitionApp.getContext().getString(R.string.trip_sync_end_trip_form_message_dialog_title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            Notification notification = NotificationFactory.create(Event.TRIP_RETRIEVE_END_TRIP_MESSAGE, null);
            notification.setNotificationTitle(title);
            notification.setNotificationContent(content);
            ApplicationManager.getInstance().sendNotification(notification);
        }

        return shouldSendNotification;
    }

    /**
     * Removes a known trip named in a delete message unless it is completed. Returns true when a
     * trip was removed and the driver notified.
     */
    private boolean processDeleteTripMessage(IFormMessage deleteTripMessage)
    {
        String routeId = "";
        boolean shouldSendNotification = false;

        if(deleteTripMessage == null) return false;

        if(!deleteTripMessage.isDeleteTripFormMessage()) return false;

        IFormFieldData tripPlanSidFieldData = deleteTripMessage.getTripPlanSidFieldData();

        if (tripPlanSidFieldData != null)
        {
            String tripId = tripPlanSidFieldData.getFieldData();
            Logger.get().d(LOG_TAG, "processDeleteTripMessage() - Searching for trip " + tripId);
            // First, try to get the trip from the current in-memory trip list
            ITripDetail trip = getTripById(tripId);
            if (trip == null)
            {
                // If the trip isn't in the in-memory trip list, try to get it from the local database
                trip = TripDatabaseHelper.getInstance().getTripById(deleteTripMessage.getDriverId(), tripId);
            }
            if (trip != null)
            {
                if (!trip.isCompleted())
                {
                    Logger.get().d(LOG_TAG, "processDeleteTripMessage() - Deleting trip ID " + tripId);
                    removeTrip(trip);
                    routeId = trip.getRouteID();
                    shouldSendNotification = true;
                }
                else
                {
                    Logger.get().d(LOG_TAG, "processDeleteTripMessage() - Unable to delete completed trip " + tripId);
                }
            }
            else
            {
                Logger.get().d(LOG_TAG, "processDeleteTripMessage() - Unable to find trip " + tripId);
            }
        }

        if (shouldSendNotification)
        {
            IFormFieldData modifiedByFieldData = deleteTripMessage.getFormMessageData().getFieldDataByFieldName("ModifiedBy");
            String modifiedBy = (modifiedByFieldData != null) ? modifiedByFieldData.getFieldData() : "";
            String content = IgnitionApp.getStringByResId(R.string.trip_sync_delete_trip_form_message_dialog_content,
                                                          StringUtils.notNullStr(routeId), StringUtils.notNullStr(modifiedBy), TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            String title = IgnitionApp.getContext().getString(R.string.trip_sync_delete_trip_form_message_dialog_title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            Notification notification = NotificationFactory.create(Event.TRIP_RETRIEVE_DELETE_TRIP_MESSAGE, null);
            notification.setNotificationTitle(title);
            notification.setNotificationContent(content);
            ApplicationManager.getInstance().sendNotification(notification);
        }
        
        return shouldSendNotification;
    }

    /**
     * Flips the out-of-order check and returns the new value.
     */
    public boolean toggleOutOfOrderNotificationAllowed()
    {
        return mIsOutOfOrderNotificationAllowed = !mIsOutOfOrderNotificationAllowed;
    }

    /**
     * True for the four arrival and departure feedback classes.
     */
    public boolean isStopArrivalDepartureFeedback(IFeedbackSink feedbackSink)
    {
        return feedbackSink instanceof ScheduleDepartureFeedback || feedbackSink instanceof ScheduleArrivalFeedback
               || feedbackSink instanceof ScheduleNotAllowCancelDepartureFeedback || feedbackSink instanceof ScheduleNotAllowCancelArrivalFeedback;
    }

    public StopArrivalDepartureAlert getStopArrivalDepartureAlert()
    {
        return mStopArrivalDepartureAlert;
    }

    public void setStopArrivalDepartureAlert(StopArrivalDepartureAlert stopArrivalDepartureAlert)
    {
        mStopArrivalDepartureAlert = stopArrivalDepartureAlert;
    }

    /**
     * Example: an alert countdown of 15 returns 15; a countdown of -1
     * (STOP_ALERT_NO_COUNT_DOWN_TIME) or 0, or no alert, returns defaultValue.
     */
    public int getDialogCountDownSecondsAmount(int defaultValue)
    {
        int resultValue = defaultValue;
        if (mStopArrivalDepartureAlert != null)
        {
            int stopAlertCountDownTime = mStopArrivalDepartureAlert.getCountDownTime();
            if (stopAlertCountDownTime > 0)
            {
                resultValue = stopAlertCountDownTime;
            }
        }

        return resultValue;
    }

    /**
     * Re-issues a saved alert: arrival and departure go through the cancel-policy checks again,
     * and a mall arrival reopens the stop selection screen with the arrival time and a stop id to
     * stop type mapping. The NONE type does nothing.
     */
    public void resumeStopArrivalDepartureAlert()
    {
        if (mStopArrivalDepartureAlert == null)
        {
            return;
        }

        int stopType = mStopArrivalDepartureAlert.getStopAlertType();
        List<IStop> stopsList = mStopArrivalDepartureAlert.getStops();

        if (stopType == StopArrivalDepartureAlert.STOP_ALERT_TYPE_ARRIVAL)
        {
            checkAllowCancelArrival(stopsList);
        }
        else if (stopType == StopArrivalDepartureAlert.STOP_ALERT_TYPE_DEPARTURE)
        {
            checkAllowCancelDeparture(stopsList);
        }
        else if (stopType == StopArrivalDepartureAlert.STOP_ALERT_TYPE_MALL_ARRIVAL)
        {
            Bundle bundle = new Bundle();
            long actualArrivalTime = mStopArrivalDepartureAlert.getActualArrivalTime();
            bundle.putLong("com.pelrarel.ignition.application.schedule.view.ACTUAL_ARRIVAL_TIME", actualArrivalTime);
            for (IStop stop : stopsList)
            {
                bundle.putInt(stop.getStopId(), stop.getStopType());
            }
            TripApplication.getInstance().startStopSelectListScreen(bundle);
        }
    }

    public void resetStopArrivalDepartureAlert()
    {
        mStopArrivalDepartureAlert = null;
    }

    /**
     * Vehicle association type 1 links stored routes to the vehicle when the trip app is enabled;
     * a login clears overdue schedule stops of whichever driver logged in; operational profile
     * events are matched to stop times.
     */
    @Override
    public void handler(BusEvent busEvent, EventData eventData)
    {
        switch (busEvent)
        {
            case VehicleAssociation:
                VehicleAssociationEventData assocData = (VehicleAssociationEventData) eventData;
                // vehicle associated
                if (assocData.getAssociationType() == 1
                    && mConfig.getSettingModule().isTripAppEnabled())
                {
                    mTripManager.associateAllRoutesWithVehicle();
                }
                break;

            case Login: {
                LoginEventData loginEventData = (LoginEventData) eventData;
                String driverId =
                    loginEventData.isPrimaryDriver()
                        ? mLoginApplication.getDriverId()
                        : mLoginApplication.getCoDriverId();
                mScheduleStopManager.clearOverDueScheduleStops(driverId);
                break;
            }

            case OperationalProfileEvent:
                OperationalProfileEventData opEventData = (OperationalProfileEventData) eventData;
                processOperationalProfileEvent(opEventData);
                break;

            default:
                break;
        }
    }

    /**
     * Tries arrival entries first, then departure entries if needed; an event matching neither is
     * stored so a later stopsArrival or stopsDeparture can pick it up, which covers both orders in
     * which the stop event and the profile event can come.
     */
    private void processOperationalProfileEvent(OperationalProfileEventData opEventData)
    {
        boolean matched = false;
        if (opEventData.isUsedToMatchRouteStopArrival())
        {
            matched = matchOPEventWithRouteStopArrival(opEventData.getTimeStamp());
        }

        if (!matched && opEventData.isUsedToMatchRouteStopDeparture())
        {
            matched = matchOPEventWithRouteStopDeparture(opEventData.getTimeStamp());
        }

        if (!matched)
        {
            mDriverLogDatabaseManager.addOperationalProfileEventData(opEventData, mLoginApplication.getDriverId());
        }
    }

    /**
     * Finds unmatched stop arrival entries inside the window, keeping every entry tied at the
     * smallest distance. For each, the stop's arrival moves to the event time unless the stop
     * departed before it, and the entry is marked matched with the new time. Returns true when any
     * entry was updated.
     */
    private boolean matchOPEventWithRouteStopArrival(DTDateTime timeStamp)
    {
        boolean matched = false;
        int matchWindowSeconds = mConfig.getObcModule().getDelay2StopTime();
        DTDateTime startTime = timeStamp.getDateOffsetBySeconds(-matchWindowSeconds);
        DTDateTime endTime = timeStamp.getDateOffsetBySeconds(matchWindowSeconds);
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        List<IStopArrivalDriverLogEntry> matchedEvents = new ArrayList<>();
        if (driverLog != null)
        {
            int diffInSeconds = 99999;
            for (IStopArrivalDriverLogEntry entry: driverLog.getRouteStopArrivalEvents(startTime, endTime))
            {
                DTDateTime eventTime = entry.getTimestamp();
                if (!entry.getMatchedWithOp() && eventTime != null)
                {
                    int time = Math.abs(timeStamp.getDiffInSeconds(eventTime));
                    // Ties are kept: entries at 09:59:40 and 10:00:20 against an event at 10:00:00
                    // are both 20 s away and both get matched.
                    if (diffInSeconds > time)
                    {
                        matchedEvents.clear();
                        matchedEvents.add(entry);
                        diffInSeconds = time;
                    }
                    else if (diffInSeconds == time)
                    {
                        matchedEvents.add(entry);
                    }
                }
            }

            for (IStopArrivalDriverLogEntry matchedEvent : matchedEvents)
            {
                if (timeStamp != matchedEvent.getTimestamp())
                {
                    ITripDetail trip = mTripManager.getTripByActualSID(matchedEvent.getTripSid());
                    if (trip != null)
                    {
                        IStopDetail stop = trip.getStopByUUID(matchedEvent.getStopUuid());
                        if (stop != null)
                        {
                            // skip when the stop departed before this arrival time
                            if (stop.getActualDepartureTime() != null
                                && !stop.getActualDepartureTime().isEq(IgnitionGlobals.NONE_DATE_TIME)
                                && stop.getActualDepartureTime().isLess(timeStamp))
                            {
                                // This continue also skips marking the entry, so it stays
                                // available for another event.
                                continue;
                            }
                            stop.setActualArrivalTime(timeStamp);
                            mTripManager.updateStopInfo(stop);
                        }
                    }
                    // Reached also when the trip or stop no longer exists, so such an entry is
                    // still marked matched.
                    matchedEvent.setTimestamp(timeStamp);
                    matched = true;
                    matchedEvent.setMatchedWithOp(true);
                    driverLog.updateRouteStopEvents(matchedEvent);
                }
            }
        }

        return matched;
    }

    /**
     * Departure counterpart of matchOPEventWithRouteStopArrival: the stop's departure is updated
     * unless it arrived after the event time.
     */
    private boolean matchOPEventWithRouteStopDeparture(DTDateTime timeStamp)
    {
        boolean matched = false;
        int matchWindowSeconds = mConfig.getObcModule().getDelay2StopTime();
        DTDateTime startTime = timeStamp.getDateOffsetBySeconds(-matchWindowSeconds);
        DTDateTime endTime = timeStamp.getDateOffsetBySeconds(matchWindowSeconds);
        List<IStopDepartureDriverLogEntry> matchedEvents = new ArrayList<>();
        IDriverLog driverLog = mDriverLogManager.getDriverLog();

        if (driverLog != null)
        {
            int diffInSeconds = 99999;
            for (IStopDepartureDriverLogEntry entry: driverLog.getRouteStopDepartureEvents(startTime, endTime))
            {
                DTDateTime eventTime = entry.getTimestamp();
                if (!entry.getMatchedWithOp() && eventTime != null)
                {
                    int time = Math.abs(timeStamp.getDiffInSeconds(eventTime));
                    if (diffInSeconds > time)
                    {
                        matchedEvents.clear();
                        matchedEvents.add(entry);
                        diffInSeconds = time;
                    }
                    else if (diffInSeconds == time)
                    {
                        matchedEvents.add(entry);
                    }
                }
            }

            for (IStopDepartureDriverLogEntry matchedEvent: matchedEvents)
            {
                if (matchedEvent != null && timeStamp != matchedEvent.getTimestamp())
                {
                    ITripDetail trip =
                        mTripManager.getTripByActualSID(matchedEvent.getTripSid());
                    if (trip != null)
                    {
                        IStopDetail stop = trip.getStopByUUID(matchedEvent.getStopUuid());
                        if (stop != null)
                        {
                            // skip when the stop arrived after this departure time
                            if (stop.getActualArrivalTime() != null
                                && !stop.getActualArrivalTime().isEq(IgnitionGlobals.NONE_DATE_TIME)
                                && stop.getActualArrivalTime().isGreater(timeStamp))
                            {
                                continue;
                            }
                            stop.setActualDepartureTime(timeStamp);
                            mTripManager.updateStopInfo(stop);
                        }
                    }
                    matchedEvent.setTimestamp(timeStamp);
                    matched = true;
                    matchedEvent.setMatchedWithOp(true);
                    driverLog.updateRouteStopEvents(matchedEvent);
                }
            }
        }

        return matched;
    }

    public void associateRouteWithVehicle(ITripDetail trip)
    {
        mTripManager.associateRouteWithVehicle(trip);
    }

    public void associateRouteWithVehicle(List<ITripDetail> trips)
    {
        mTripManager.associateRouteWithVehicle(trips);
    }

    /**
     * Orders by actual departure ascending, with stops lacking a departure time first; a null stop
     * compares equal to anything.
     */
    private static class StopActualDepartureTimeComparator implements Comparator<IStopDetail>
    {

        @Override
        public int compare(IStopDetail a, IStopDetail b)
        {
            if (a == null || b == null)
            {
                return 0;
            }

            if (a.getActualDepartureTime() == null
                && b.getActualDepartureTime() == null)
            {
                return 0;
            }
            else if (a.getActualDepartureTime() != null
                     && b.getActualDepartureTime() == null)
            {
                return 1;
            }
            else if (a.getActualDepartureTime() == null
                     && b.getActualDepartureTime() != null)
            {
                return -1;
            }
            else if (a.getActualDepartureTime() != null
                     && b.getActualDepartureTime() != null)
            {
                if (a.getActualDepartureTime().getTime() > b.getActualDepartureTime().getTime())
                {
                    return 1;
                }
                else if (a.getActualDepartureTime().getTime() < b.getActualDepartureTime().getTime())
                {
                    return -1;
                }
            }
            return 0;
        }
    }

    /**
     * Adds the active trip's route number to today's shipping entries for the primary driver and,
     * when co-logged, the co-driver. Nothing is added while a login is in progress or without an
     * active trip. Each driver's day window uses that driver's active start of day, or 0 when no
     * session is found.
     */
    public void addRouteNumberToDailyLog()
    {
        List<String> routeNumbers = new ArrayList<>();
        if (mTripManager.getActiveTrip() != null)
        {
            routeNumbers.add(mTripManager.getActiveTrip().getRouteID());
        }
        if (routeNumbers.isEmpty())
        {
            return;
        }

        List<String> driverIds = new ArrayList<>();
        if (!mLoginApplication.isDriverLoggingIn())
        {
            driverIds.add(mLoginApplication.getDriverId());
            if (mLoginApplication.isCoLogin())
            {
                driverIds.add(mLoginApplication.getCoDriverId());
            }
        }

        DTDateTime time = DTDateTime.now();
        for (String driverId : driverIds)
        {
            for (String routeNumber : routeNumbers)
            {
                // shipping entries
                Integer[] types = new Integer[] { 42 };
                DriverSession driverSession = LoginApplication.getInstance().getDriverSessionById(driverId);
                int startOfDay = 0;
                if (driverSession != null)
                {
                    startOfDay = driverSession.getActiveStartOfDay();
                }
                DTDateTime currentDateTime = DTUtils.toLocal(DTDateTime.now());
                DTDateTime logStartTime = DTUtils.fromLocal(currentDateTime.getDayStart(startOfDay));
                DTDateTime logEndTime = DTUtils.fromLocal(currentDateTime.getDayEnd(startOfDay));
                List<IDriverLogEntry> list = mDriverLogDatabaseManager.getDriverLogEntriesByType(types, logStartTime, logEndTime, driverId, true, true);
                for (IDriverLogEntry entry : list)
                {
                    IShipperInfoDriverLogEntry shippingEntry = (IShipperInfoDriverLogEntry) entry;
                    // Shipping type 2 entries are compared with the route number ignoring case; a
                    // match clears routeNumber, so nothing is added for this driver.
                    if (shippingEntry.getShippingType() == 2)
                    {
                        if (shippingEntry.getShippingInfoOrManifest().equalsIgnoreCase(routeNumber))
                        {
                            routeNumber = "";
                            break;
                        }
                    }
                }

                if (!StringUtils.isEmpty(routeNumber))
                {
                    ShippingList mShippingList = ShippingList.getInstance();
                    Shipping shipping = Shipping.buildRouteNumber(Shipping.OPT.ADD, routeNumber);
                    shipping.setTime(time);
                    // The second argument tells ShippingList whether the entry belongs to the
                    // primary driver.
                    mShippingList.add(shipping, driverId.equals(mLoginApplication.getDriverId()));
                    mShippingList.save();
                }
            }
        }
    }

    /**
     * Snapshot of an arrival, departure or mall arrival alert so it can be shown again;
     * STOP_ALERT_NO_COUNT_DOWN_TIME marks an alert without its own countdown.
     */
    public static class StopArrivalDepartureAlert
    {
        public static final int STOP_ALERT_TYPE_NONE = 0;
        public static final int STOP_ALERT_TYPE_ARRIVAL = 1;
        public static final int STOP_ALERT_TYPE_DEPARTURE = 2;
        public static final int STOP_ALERT_TYPE_MALL_ARRIVAL = 3;
        public static final int STOP_ALERT_NO_COUNT_DOWN_TIME = -1;

        private final int mStopAlertType;
        private List<IStop> mStops;
        private final int mCountDownTime;
        /**
         * Used for mall arrival alerts, where resumeStopArrivalDepartureAlert passes it to the
         * stop selection screen.
         */
        private long mActualArrivalTime;

        public StopArrivalDepartureAlert(int type, List<IStop> stops, int countDownTime)
        {
            mStopAlertType = type;
            mStops = stops;
            mCountDownTime = countDownTime;
        }

        public int getStopAlertType()
        {
            return mStopAlertType;
        }

        public List<IStop> getStops()
        {
            return mStops;
        }

        public void setStops(List<IStop> stops)
        {
           mStops = stops;
        }

        public int getCountDownTime()
        {
            return mCountDownTime;
        }

        public long getActualArrivalTime()
        {
            return mActualArrivalTime;
        }

        public void setActualArrivalTime(long time)
        {
            mActualArrivalTime = time;
        }
    }

    /**
     * Continues route processing once the custom activity worker reports back;
     * processDownlinkRoutes runs for these routes whether or not the fetch succeeded.
     */
    public class RetrieveSpecifiedCustomActivitiesFeedback implements SerializableFeedback
    {
        private static final long serialVersionUID = -6500314584365916849L;
        private final List<ITripDetail> mDownloadedRoutes;

        public RetrieveSpecifiedCustomActivitiesFeedback(List<ITripDetail> routes)
        {
            mDownloadedRoutes = routes;
        }

        @Override public int processFeedback(int messageId, String messageName, boolean result, Object obj)
        {
            if (messageName.equals("com.pelrarel.ignition.application.trip.worker.RetrieveSpecifiedCustomActivitiesWorker.FEEDBACK_RETRIEVE_SPECIFIED_CUSTOM_ACTIVITIES"))
            {
                processDownlinkRoutes(mDownloadedRoutes);
            }

            return 0;
        }
    }

    public void setIsDelayStarted(boolean delayStarted)
    {
        mIsDelayStarted = delayStarted;
    }

    public boolean isDelayStarted()
    {
        return mIsDelayStarted;
    }

    /**
     * Opens the delay screen for the started delay of each arrived stop of the active trip, so
     * several arrived stops with started delays open several screens.
     */
    public void resumeStartedDelay(Context context)
    {
        ITripDetail activeTrip = getActiveTrip();
        if (activeTrip == null || activeTrip.getStopsCount() <= 0)
        {
            return;
        }
        IActivityDetail startedDelay = null;
        for (IStopDetail stopDetail : activeTrip.getStops())
        {
            // arrived stop
            if (stopDetail.getStatus() == 2)
            {
                startedDelay = getStartedDelay(stopDetail);
                if (startedDelay != null)
                {
                    startDelayActivity(context, startedDelay);
                }
            }
        }
    }

    /**
     * Returns the result for the last arrived stop in list order, even when that stop has no
     * started delay and an earlier one does.
     */
    public IActivityDetail getStartedDelay() {
        ITripDetail activeTrip = getActiveTrip();
        if (activeTrip == null || activeTrip.getStopsCount() <= 0)
        {
            return null;
        }
        IActivityDetail startedDelay = null;
        for (IStopDetail stopDetail : activeTrip.getStops())
        {
            if (stopDetail.getStatus() == 2)
            {
                startedDelay = getStartedDelay(stopDetail);
            }
        }
        return startedDelay;
    }

    private void startDelayActivity(Context context, IActivityDetail delayActivity)
    {
        Intent intent = new Intent(context, TripDelayActivity.class);
        intent.putExtra("com.pelrarel.ignition.application.trip.view.TripDelayActivity.INTENT_KEY_ACTIVITY_DETAIL", delayActivity);
        context.startActivity(intent);
    }

    /**
     * First started delay among the stop's activities, or null.
     */
    private IActivityDetail getStartedDelay(IStopDetail stopDetail)
    {
        if (stopDetail.getActivitiesCount() <= 0)
        {
            return null;
        }
        for (IActivityDetail activity : stopDetail.getActivities())
        {
            if (isStartedDelay(stopDetail, activity))
            {
                return activity;
            }
        }

        return null;
    }

    /**
     * A delay counts as started when its begin-time field has a value and its end-time field does
     * not. Example: begin 10:00 with an empty end gives true; end 10:30 gives false. An end value
     * met before the begin field also gives false, because the loop stops there.
     */
    public boolean isStartedDelay(IStopDetail stop, IActivityDetail delayActivity)
    {
        boolean delayStarted = false;
        CustomActivity customActivity = TripDatabaseHelper.getInstance().getCustomActivityByActivitySID(delayActivity.getCustomActivitySID());
        // delay type custom activity
        if (customActivity != null && customActivity.getType() == 2
            && delayActivity.getFieldsCount() > 0)
        {
            delayStarted = false;
            for (IFieldTypeValue activityField : delayActivity.getFields())
            {
                if (activityField.getCustomActivityFieldSID() == customActivity.getDelayBeginTimeFieldSID()
                    && !activityField.getValue().equals(""))
                {
                    delayStarted = true;
                }

                if (activityField.getCustomActivityFieldSID() == customActivity.getDelayEndTimeFieldSID()
                    && !activityField.getValue().equals(""))
                {
                    delayStarted = false;
                    break;
                }
            }
        }

        return delayStarted;
    }

    /**
     * Feedback for the complete-route prompt: OK opens the trip status screen asking for status 6
     * on the active trip; NO_DISPLAY re-arms the prompt, and any other answer leaves it off.
     */
    public class TripAllStopsAreCompletedFeedback implements SerializableFeedback
    {
        private static final long serialVersionUID = 4076106606899931805L;

        @Override
        public int processFeedback(int messageId, String messageName, boolean result, Object content)
        {
            if (messageName.equals("IBaseContract.NOTIFICATION_ACK_OK"))
            {
                if (getActiveTrip() == null)
                {
                    return 0;
                }

                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        Context context = view.getContext();
                        Intent intent = new Intent(context, UpdateTripStatusActivity.class);
                        intent.putExtra("com.pelrarel.ignition.application.trip.view.UpdateTripStatusActivity.TRIP_SID_KEY", getActiveTrip().getID());
                        intent.putExtra("com.pelrarel.ignition.application.trip.view.UpdateTripStatusActivity.TRIP_STATUS_KEY", (byte) 6);
                        context.startActivity(intent);
                    }
                });
            }
            else
            {
                mIsCanShowEndRouteConfirmDialog = messageName.equals("IBaseContract.NOTIFICATION_ACK_NO_DISPLAY");
            }

            return 0;
        }
    }

    /**
     * Feedback for the last domicile stop dialog: OK announces the departure by speech only,
     * departs the stop as manual and reopens its detail screen without the domicile flag.
     */
    private class ArrivedLastDomicileStopFeedback implements SerializableFeedback
    {
        private static final long serialVersionUID = 1L;

        private final IStopDetail mStop;

        public ArrivedLastDomicileStopFeedback(IStopDetail stop)
        {
            mStop = stop;
        }

        @Override
        public int processFeedback(int messageId, String messageName, boolean result, Object content)
        {
            if (messageName.equals("IBaseContract.NOTIFICATION_ACK_OK"))
            {
                INotification departingNotification;

                Notification notification = NotificationFactory.create(3, Event.TRIP_STOP_DEPARTURE, "", "",
                        IgnitionApp.getStringByResId(R.string.notification_stop_manual_departure_messages_content), null);
                notification.setNotificationPriority(3);
                notification.setDialogNeeded(false);
                notification.setTTSNeeded(true);
                notification.setDriverMessageNeeded(false);

                departingNotification = notification;
                ApplicationManager.getInstance().sendNotification(departingNotification);

                stopDeparture(mStop, true);
                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        startStopDetailScreen(view.getActivity(), mStop, false);
                    }
                });
            }

            return 0;
        }
    }

    /**
     * Feedback for the new routes dialog: DISPLAY closes the gate; OK takes the pending routes
     * under the lock, passes them to TripManager outside it and reopens the gate; NO_DISPLAY and
     * others reopen it.
     */
    private class ReceiveDownlinkRoutesFeedback implements SerializableFeedback
    {
        private static final long serialVersionUID = 1L;

        public ReceiveDownlinkRoutesFeedback()
        {
        }

        @Override
        public int processFeedback(int messageId, String messageName, boolean result, Object content)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "ReceiveDownlinkRoutesFeedback: message=%1$s", messageName));
            switch (messageName)
            {
                case "IBaseContract.NOTIFICATION_ACK_DISPLAY":
                    mIsCanShowAssignedNewRoutesDialog = false;
                    break;

                case "IBaseContract.NOTIFICATION_ACK_OK":
                    List<ITripDetail> downlinkRoutes;
                    synchronized (mSyncLock)
                    {
                        // Copied and cleared in one locked step, so routes added meanwhile are
                        // neither lost nor handed over twice.
                        downlinkRoutes = new ArrayList<>(mDownlinkRoutes);
                        mDownlinkRoutes.clear();
                    }

                    mTripManager.processDownlinkRoutes(downlinkRoutes, null);
                    mIsCanShowAssignedNewRoutesDialog = true;
                    mIsReceiveRouteWhileInMotion = false;
                    break;

                case "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY":
                default:
                    mIsCanShowAssignedNewRoutesDialog = true;
                    break;
            }
            Logger.get().d(LOG_TAG, String.format(Locale.US, "ReceiveDownlinkRoutesFeedback: mIsCanShowAssignedNewRoutesDialog=%1$b, mIsReceiveRouteWhileInMotion = %2$b", mIsCanShowAssignedNewRoutesDialog, mIsReceiveRouteWhileInMotion));

            return 0;
        }
    }

    public void setIsCanShowAssignedNewRoutesDialog(boolean isCanShowAssignedNewRoutesDialog)
    {
        mIsCanShowAssignedNewRoutesDialog = isCanShowAssignedNewRoutesDialog;
    }

    /**
     * Created on first use; routes are held until resumeAcceptOrStartRoutesActivity runs while
     * stopped.
     */
    public void addAcceptedRoutes(List<ITripDetail> routes)
    {
        if (mAcceptedRoutes == null)
        {
            mAcceptedRoutes = new ArrayList<>();
        }
        mAcceptedRoutes.addAll(routes);
    }

    public void addStartedRoutes(List<ITripDetail> routes)
    {
        if (mStartedRoutes == null)
        {
            mStartedRoutes = new ArrayList<>();
        }
        mStartedRoutes.addAll(routes);
    }

    public void setIsRouteHasBeenAccepted(boolean isRouteHasBeenAccepted)
    {
        mIsRouteHasBeenAccepted = isRouteHasBeenAccepted;
    }

    public boolean isRouteHasBeenAccepted()
    {
        return mIsRouteHasBeenAccepted;
    }

    /**
     * Drains accepted routes if there are any, else started routes, and hands them to TripManager;
     * the other queue waits for a later call. The accepted flag records which queue was drained,
     * and both dialog flags are reset afterwards.
     */
    public void resumeAcceptOrStartRoutesActivity()
    {
        List<ITripDetail> routes;
        if (mAcceptedRoutes != null && !mAcceptedRoutes.isEmpty())
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "mAcceptedRoutes.size() = %1$d", mAcceptedRoutes.size()));
            routes = new ArrayList<>(mAcceptedRoutes);
            mAcceptedRoutes.clear();
            setIsRouteHasBeenAccepted(false);
        }
        else
        {
            if (mStartedRoutes == null || mStartedRoutes.isEmpty())
            {
                return;
            }
            Logger.get().d(LOG_TAG, String.format(Locale.US, "mStartedRoutes.size() = %1$d", mStartedRoutes.size()));
            routes = new ArrayList<>(mStartedRoutes);
            mStartedRoutes.clear();
            setIsRouteHasBeenAccepted(true);
        }

        mTripManager.processDownlinkRoutes(routes, null);
        mIsCanShowAssignedNewRoutesDialog = true;
        mIsReceiveRouteWhileInMotion = false;
    }

    /**
     * Decides whether route stops may arrive given the last arrival. Schedule stops (type 1) pass,
     * and for a route stop the first decisive comparison answers for the whole list. A last route
     * stop on another trip clears the record and allows arrival; at the same site, arrival needs
     * all non-mall stops between the two completed. A refused stop has its arrival time reset.
     */
    public boolean checkRouteStopsCanArrival(List<IStop> stops)
    {
        if (mLastArrivalStops.isEmpty())
        {
            return true;
        }

        for (IStop stop : stops)
        {
            // schedule stop
            if (stop.getStopType() == 1)
            {
                continue;
            }

            for (IStop lastArrivalStop : mLastArrivalStops)
            {
                //last arrival stop is schedule stop
                if (lastArrivalStop.getStopType() == 1)
                {
                    // After a schedule stop, a route stop may arrive when its trip has not
                    // started, or when no non-mall stops remain between the trip's resume point
                    // and this stop.
                    ITripDetail trip = ((StopDetail) stop).getTrip();
                    if (trip == null)
                    {
                        return false;
                    }

                    List<IStopDetail> stopDetailList = trip.getStops();

                    if (stopDetailList.get(0).getStatus() == 1)
                    {
                        return true;
                    }
                    else
                    {
                        // find the first not started stop after a completed one
                        for (int index = 0; index < stopDetailList.size() - 1; ++index)
                        {
                            if (stopDetailList.get(index).getStatus() == 3
                                && stopDetailList.get(index + 1).getStatus() == 1)
                            {
                                if (trip.areAllNoneMallStopsCompletedBetween(stopDetailList.get(index), (IStopDetail) stop))
                                {
                                    return true;
                                }
                                else
                                {
                                    stop.setActualArrivalTime(IgnitionGlobals.NONE_DATE_TIME);
                                    return false;
                                }
                            }
                        }
                    }
                    continue;
                }

                //check whether the stops belong to the same trip
                StopDetail tempStop = (StopDetail)lastArrivalStop;
                if (!tempStop.getTrip().getID().equals(((StopDetail) stop).getTrip().getID()))
                {
                    // Clears the record and stores it empty, which removes the saved key.
                    mLastArrivalStops.clear();
                    recordLastArrivalStops(mLastArrivalStops);
                    return true;
                }

                //check stop if is a mall stop
                if (tempStop.getSiteID().equals(((StopDetail) stop).getSiteID()))
                {
                    ITripDetail trip = ((StopDetail) stop).getTrip();
                    if (trip != null && trip.areAllNoneMallStopsCompletedBetween(tempStop, (IStopDetail) stop))
                    {
                        return true;
                    }
                    else
                    {
                        stop.setActualArrivalTime(IgnitionGlobals.NONE_DATE_TIME);
                        return false;
                    }
                }
            }

        }
        return true;
    }

    public void recordLastArrivalStops(IStop stop)
    {
        mLastArrivalStops.clear();
        mLastArrivalStops.add(stop);
        persistentStoreLastArrivalStops();
    }

    public void recordLastArrivalStops(List<IStop> lastArrivalStops)
    {
        mLastArrivalStops.clear();
        mLastArrivalStops.addAll(lastArrivalStops);
        persistentStoreLastArrivalStops();
    }

    /**
     * Stamps the primary driver's id and name; the vehicle id is set only when relay communication
     * is allowed and the fleet knows a tractor name for the linked unit.
     */
    public void updateStopDriverVehicleInfo(IStopDetail stop)
    {
        LoginApplication loginApplication = LoginApplication.getInstance();
        stop.setDriverId(loginApplication.getDriverId());
        stop.setDriverName(loginApplication.getDriverName());

        if (IgnitionGlobals.allowCommunicateWithRelay())
        {
            Fleet fleetInstance = Fleet.getInstance();
            String vehicleId = fleetInstance.getTractorName(VehicleApplication.getLinkedObc().getSerialNoLong());
            if (!StringUtils.isEmpty(vehicleId))
            {
                stop.setVehicleID(vehicleId);
            }
        }
    }

    /**
     * Saved asynchronously with apply; a null set from formatStopIds2StringSet removes the key, so
     * an empty record is not restored.
     */
    private void persistentStoreLastArrivalStops()
    {
        Context context = IgnitionApp.getContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(PERSISTENT_LAST_ARRIVAL_STOPS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putStringSet(PERSISTENT_LAST_ARRIVAL_STOPS, formatStopIds2StringSet());
        editor.apply();
    }

    /**
     * Stops are resolved through messaging and TripManager at setup time, and ids that do not
     * resolve are dropped.
     */
    private void restoreLastArrivalStops()
    {
        Context context = IgnitionApp.getContext();
        SharedPreferences sharedPrefs = context.getSharedPreferences(PERSISTENT_LAST_ARRIVAL_STOPS, Context.MODE_PRIVATE);
        deserializeIdsStringSet2Stops(sharedPrefs.getStringSet(PERSISTENT_LAST_ARRIVAL_STOPS, null));
    }

    /**
     * Route stops (type 2) are stored as trip id and stop id joined by a colon, others by their id
     * alone. Example: stop S5 of trip T1 gives T1:S5. Returns null when the record is empty.
     */
    private Set<String> formatStopIds2StringSet()
    {
        if (mLastArrivalStops.isEmpty())
        {
            return null;
        }

        Set<String> stopsIdsSet = new HashSet<>();
        for (IStop stop : mLastArrivalStops)
        {
            // route stop ids are stored as "tripId:stopId"
            if (stop.getStopType() == 2)
            {
                StopDetail tempStop = (StopDetail)stop;
                stopsIdsSet.add(tempStop.getTrip().getID() + ":" + tempStop.getStopId());
            }
            else
            {
                stopsIdsSet.add(stop.getStopId());
            }
        }

        return stopsIdsSet;
    }

    /**
     * Ids without a colon are schedule stop message ids; ids with one must split into exactly two
     * parts, and only the stop id part is used for the lookup. Example: T1:S5 looks up S5, while
     * a:b:c is logged and skipped.
     */
    private void deserializeIdsStringSet2Stops(String[] stopMsgIds)
    {
        if (stopMsgIds == null)
        {
            return;
        }

        for (String id : stopMsgIds)
        {
            if (!id.contains(":"))
            {
                IScheduleStop msg = mMessaging.getScheduleStopByMessageId(id);
                if (msg != null)
                {
                    mLastArrivalStops.add(msg);
                }
            }
            else
            {
                String[] idParts = id.split(":");
                if (idParts.length != 2)
                {
                    Logger.get().e(LOG_TAG, String.format(Locale.US, "Incorrect format for id(%1$s)", id));
                }
                else
                {
                    IStop stop = getStopById(idParts[1]);
                    if (stop != null)
                    {
                        mLastArrivalStops.add(stop);
                    }
                }
            }
        }
    }

    /**
     * Converts the stored set to an array for the overload above; null means no record was saved.
     */
    private void deserializeIdsStringSet2Stops(Set<String> stopsIdsSet)
    {
        if (stopsIdsSet == null)
        {
            return;
        }

        deserializeIdsStringSet2Stops(stopsIdsSet.toArray(new String[1]));
    }

    /**
     * Moves schedule stops to another driver, then refreshes stop data and the screen.
     */
    public void changeScheduleStopOwner(String fromDriverId, String driverId)
    {
        mScheduleStopManager.changeScheduleStopOwner(fromDriverId, driverId);
        setWidgetDataAndRefreshMyScheduleScreen(true);
    }

    /**
     * Unlike the other overload, no refresh follows.
     */
    public void changeScheduleStopOwner(String driverId, List<IScheduleStop> scheduleStops)
    {
        mScheduleStopManager.changeScheduleStopOwner(driverId, scheduleStops);
    }

    public void changeRoutesOwner(String fromDriverId, String toDriverId, String obc)
    {
        mTripManager.changeOwner(fromDriverId, toDriverId, obc);
        setWidgetDataAndRefreshMyScheduleScreen(true);
    }

    public void changeUnplannedRoutesOwner(String fromDriverId, String toDriverId, List<ITripDetail> unplannedRoutes)
    {
        mTripManager.changeUnplannedRoutesOwner(fromDriverId, toDriverId, unplannedRoutes);
        setWidgetDataAndRefreshMyScheduleScreen(true);
    }

    /**
     * Besides moving the routes, swaps the failed shipping maps of the primary and co-driver.
     */
    public void changeRoutesOwner(String fromDriverId, String toDriverId, List<ITripDetail> routes)
    {
        mTripManager.changeOwner(fromDriverId, toDriverId, routes);

        Map<String, Shipping> temp = mFailedSentShippingMapForCoDriver;
        mFailedSentShippingMapForCoDriver = mFailedSentShippingMapForPrimaryDriver;
        mFailedSentShippingMapForPrimaryDriver = temp;

        setWidgetDataAndRefreshMyScheduleScreen(true);
    }

    /**
     * Departs in-progress route stops that are not planned, as non-manual departures.
     */
    private void endAllUnPlannedStops()
    {
        List<IStop> inProgressStops = TripManager.getInstance().getInProgressStop();
        List<IStop> unPlannedStops = new ArrayList<>();
        for (IStop stop : inProgressStops)
        {
            if (!stop.isPlannedStop())
            {
                unPlannedStops.add(stop);
            }
        }
        if (!unPlannedStops.isEmpty())
        {
            stopsDeparture(unPlannedStops, false);
        }
    }

    /**
     * Runs once after an arrival confirmed while moving, when the vehicle has stopped: with
     * exactly one route stop in progress and that stop the last domicile stop, the completion
     * dialog is shown. The flag is cleared either way, and the in-progress stop must be a
     * StopDetail, as it is cast.
     */
    private void handleDomicileDialog()
    {
        if (!isAutoArrivedDialogInMotionConfirm || VehicleApplication.getInstance().isInMotion())
        {
            return;
        }
        List<IStop> stops = mTripManager.getInProgressStop();

        if (stops.size() == 1)
        {
            StopDetail stop = (StopDetail) stops.get(0);
            if (stop.isLastDomicileStop())
            {
                showDialogToCompleteStopWhenStopIsLastDomicileStop(stop);
            }
        }
        isAutoArrivedDialogInMotionConfirm = false;
    }

    public void showDialogToCompleteStopWhenStopIsLastDomicileStop(IStopDetail stop)
    {
        Notification notification = NotificationFactory.create(Event.TRIP_ARRIVED_AT_LAST_DOMICILE_STOP, new ArrivedLastDomicileStopFeedback(stop));
        String title = IgnitionApp.getContext().getString(R.string.schedule_domicile_stop_already_arrived_title);
        String content = IgnitionApp.getContext().getString(R.string.schedule_domicile_stop_already_arrived_message);
        notification.setNotificationTitle(title);
        notification.setNotificationContent(content);
        ApplicationManager.getInstance().sendNotification(notification);
    }

    /**
     * Lets a feedback expose its stops and whether it is an arrival or departure, using
     * StopArrivalDepartureAlert type values.
     */
    public interface ScheduleStopFeedback
    {
        List<IStop> getStops();

        int getStopArrivalDepartureFeedbackType();
    }

    /**
     * Arrival feedback when cancelling is allowed; the stops are copied at construction, so later
     * changes to the caller's list do not affect it.
     */
    private class ScheduleArrivalFeedback implements SerializableFeedback, ScheduleStopFeedback
    {
        private final List<IStop> mStops;

        private static final long serialVersionUID = 1L;

        public ScheduleArrivalFeedback(List<IStop> stops)
        {
            mStops = new ArrayList<>(stops);
        }

        @Override
        public int processFeedback(int messageId, String messageName, boolean result, Object content)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "ScheduleArrivalFeedback: message = %1$s", messageName));
            switch (messageName)
            {
                // Cancel: arrival times are reset and ids recorded before the canceled flag is
                // set, since setCanceledArrival(true) keeps the list.
                case "IBaseContract.NOTIFICATION_ACK_CANCEL":
                    mStopArrivalDepartureAlert = null;
                    for (IStop stop : mStops)
                    {
                        stop.setActualArrivalTime(IgnitionGlobals.NONE_DATE_TIME);
                        mCanceledArrivalStopIds.add(stop.getStopId());
                    }
                    setCanceledArrival(true);
                    mIsDialogWaitForUserConfirm = false;
                    break;

                // OK: clearing the canceled state also empties the recorded ids, and arrival runs
                // before the follow-up actions so they see arrived stops.
                case "IBaseContract.NOTIFICATION_ACK_OK":
                    mStopArrivalDepartureAlert = null;
                    setCanceledArrival(false);
                    mIsDialogWaitForUserConfirm = false;
                    stopsArrival(mStops, false);
                    if (VehicleApplication.getInstance().isInMotion())
                    {
                        isAutoArrivedDialogInMotionConfirm = true;
                    }
                    processActionsAfterStopArrival(mStops);
                    break;

                case "IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS":
                    mIsDialogWaitForUserConfirm = false;
                    break;

                // Shown or queued: the dialog now waits for an answer.
                case "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY":
                case "IBaseContract.NOTIFICATION_ACK_DISPLAY":
                    mIsDialogWaitForUserConfirm = true;
                    break;

                default:
                    break;
            }

            return 0;
        }

        @Override
        public List<IStop> getStops()
        {
            return mStops;
        }

        @Override
        public int getStopArrivalDepartureFeedbackType()
        {
            return StopArrivalDepartureAlert.STOP_ALERT_TYPE_ARRIVAL;
        }
    }

    /**
     * Arrival feedback when cancelling is not allowed; held stops are arrived through
     * arriveStopsOnHold, so OK only runs the follow-up actions.
     */
    private class ScheduleNotAllowCancelArrivalFeedback implements SerializableFeedback, ScheduleStopFeedback
    {
        private final List<IStop> mStops;

        private static final long serialVersionUID = 1L;

        public ScheduleNotAllowCancelArrivalFeedback(List<IStop> stops)
        {
            mStops = new ArrayList<>(stops);
        }

        @Override
        public int processFeedback(int messageId, String messageName, boolean result, Object content)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "ScheduleNotAllowCancelArrivalFeedback: message = %1$s", messageName));
            switch (messageName)
            {
                case "IBaseContract.NOTIFICATION_ACK_OK":
                    mStopArrivalDepartureAlert = null;
                    mIsDialogWaitForUserConfirm = false;
                    processActionsAfterStopArrival(mStops);
                    break;

                case "IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS":
                    mIsDialogWaitForUserConfirm = false;
                    break;

                case "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY":
                case "IBaseContract.NOTIFICATION_ACK_DISPLAY":
                    mIsDialogWaitForUserConfirm = true;
                    break;

                default:
                    break;
            }

            return 0;
        }

        @Override
        public List<IStop> getStops()
        {
            return mStops;
        }

        @Override
        public int getStopArrivalDepartureFeedbackType()
        {
            return StopArrivalDepartureAlert.STOP_ALERT_TYPE_ARRIVAL;
        }
    }

    /**
     * Departure feedback when cancelling is allowed: cancel resets departure times and sets the
     * canceled-departure state, and OK departs and runs the follow-up actions.
     */
    private class ScheduleDepartureFeedback implements SerializableFeedback, ScheduleStopFeedback
    {
        private final List<IStop> mStops;

        private static final long serialVersionUID = 1L;

        public ScheduleDepartureFeedback(List<IStop> stops)
        {
            mStops = new ArrayList<>(stops);
        }

        @Override
        public int processFeedback(int messageId, String messageName, boolean result, Object content)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "ScheduleDepartureFeedback: message = %1$s", messageName));
            switch (messageName)
            {
                case "IBaseContract.NOTIFICATION_ACK_CANCEL":
                    mStopArrivalDepartureAlert = null;
                    for (IStop stop : mStops)
                    {
                        stop.setActualDepartureTime(IgnitionGlobals.NONE_DATE_TIME);
                    }
                    mHasArrivedAfterCancelDeparture = false;
                    mIsCanceledDeparture = true;
                    mIsDialogWaitForUserConfirm = false;
                    break;

                case "IBaseContract.NOTIFICATION_ACK_OK":
                    mStopArrivalDepartureAlert = null;
                    mIsCanceledDeparture = false;
                    mHasArrivedAfterCancelDeparture = false;
                    mIsDialogWaitForUserConfirm = false;
                    stopsDeparture(mStops, false);
                    processActionsAfterStopDeparture(mStops);
                    break;

                case "IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS":
                    mIsDialogWaitForUserConfirm = false;
                    break;

                case "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY":
                    mIsDialogWaitForUserConfirm = true;
                    break;

                // Displaying a departure dialog also drops a pending domicile dialog.
                case "IBaseContract.NOTIFICATION_ACK_DISPLAY":
                    mIsDialogWaitForUserConfirm = true;
                    isAutoArrivedDialogInMotionConfirm = false;
                    break;

                default:
                    break;
            }

            return 0;
        }

        @Override
        public List<IStop> getStops()
        {
            return mStops;
        }

        @Override
        public int getStopArrivalDepartureFeedbackType()
        {
            return StopArrivalDepartureAlert.STOP_ALERT_TYPE_DEPARTURE;
        }

    }

    /**
     * Departure feedback when cancelling is not allowed; checkAllowCancelDeparture has already
     * departed the stops.
     */
    private class ScheduleNotAllowCancelDepartureFeedback implements SerializableFeedback, ScheduleStopFeedback
    {
        private final List<IStop> mStops;

        private static final long serialVersionUID = 1L;

        public ScheduleNotAllowCancelDepartureFeedback(List<IStop> stops)
        {
            mStops = new ArrayList<>(stops);
        }

        @Override
        public int processFeedback(int messageId, String messageName, boolean result, Object content)
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "ScheduleNotAllowCancelDepartureFeedback: message = %1$s", messageName));
            switch (messageName)
            {
                case "IBaseContract.NOTIFICATION_ACK_OK":
                    mStopArrivalDepartureAlert = null;
                    mIsDialogWaitForUserConfirm = false;
                    processActionsAfterStopDeparture(mStops);
                    break;

                case "IBaseContract.NOTIFICATION_ACK_AUTO_DISMISS":
                    mIsDialogWaitForUserConfirm = false;
                    break;

                case "IBaseContract.NOTIFICATION_ACK_NO_DISPLAY":
                case "IBaseContract.NOTIFICATION_ACK_DISPLAY":
                    mIsDialogWaitForUserConfirm = true;
                    break;

                default:
                    break;
            }

            return 0;
        }

        @Override
        public List<IStop> getStops()
        {
            return mStops;
        }

        @Override
        public int getStopArrivalDepartureFeedbackType()
        {
            return StopArrivalDepartureAlert.STOP_ALERT_TYPE_DEPARTURE;
        }
    }

    /**
     * Follow-up after arrival. Moving: brings the dashboard forward unless it is showing, then
     * sends any held departure notification. Stopped: several stops open the trip list on tab 1, a
     * single last domicile stop shown on its detail screen gets the completion dialog, any held
     * departure notification is sent, and schedule stops trigger reply forms for event 268435712.
     */
    public void processActionsAfterStopArrival(List<IStop> stops)
    {
        if (stops == null || stops.isEmpty())
        {
            return;
        }

        final boolean overOne = stops.size() > 1;
        VehicleApplication vehicleApplication = VehicleApplication.getInstance();
        if (vehicleApplication.isInMotion())
        {
            if (!DashboardActivity.class.equals(AppViewHandler.getInstance().getCurrentViewClass()))
            {
                final DashboardApplication dashboardApplication = (DashboardApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD);

                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        dashboardApplication.onStart(view.getContext());
                    }
                });
            }

            // clear the pending arrival feedback and send the pending departure notification
            mArrivalNotificationFeedback = null;
            if (mDepartureNotificationFeedback != null)
            {
                sendDepartureNotification(stops, mDepartureNotificationFeedback, true, true);
            }
        }
        else
        {
            if (overOne)
            {
                AppViewHandler.getInstance().postToCurrentView(new IViewAction<IBaseContract.View>()
                {
                    @Override
                    public void execute(IBaseContract.View view)
                    {
                        startTripListScreen(view.getContext(), 1);
                    }
                });
            }
            else
            {
                IStop stop = stops.get(0);
                if (stop instanceof StopDetail)
                {
                    IStopDetail stopDetail = (IStopDetail) stop;
                    Class<?> currentViewClass = AppViewHandler.getInstance().getCurrentViewClass();
                    if (currentViewClass != null && currentViewClass.equals(StopDetailActivity.class) && stopDetail.isLastDomicileStop())
                    {
                        showDialogToCompleteStopWhenStopIsLastDomicileStop(stopDetail);
                    }
                }
            }

            mArrivalNotificationFeedback = null;
            if (mDepartureNotificationFeedback != null)
            {
                sendDepartureNotification(stops, mDepartureNotificationFeedback, true, true);
            }

            for (IStop stop : stops)
            {
                // trigger the reply forms of schedule stops after arrival
                if (stop instanceof ScheduleStop)
                {
                    mScheduleStopManager.eventTriggerReply((IScheduleStop) stop, 268435712, false);
                }
            }
        }
    }

    /**
     * Follow-up after departure: forces the next tick to run the full checks, triggers schedule
     * stop reply forms for event 268500992, offers the complete-route prompt and drops the held
     * departure feedback.
     */
    private void processActionsAfterStopDeparture(List<IStop> stops)
    {
        if (stops == null || stops.isEmpty())
        {
            return;
        }

        reMonitorStopDepartureASAP();

        for (IStop stop : stops)
        {
            if (stop instanceof ScheduleStop)
            {
                mScheduleStopManager.eventTriggerReply((IScheduleStop) stop, 268500992, false);
            }
        }
        showDialogToCompleteRouteWhenAllStopsCompleted();
        // clear the pending departure feedback
        mDepartureNotificationFeedback = null;
    }

    /**
     * Moving the last check a day back makes the next runTask pass the 30-second throttle and see
     * a new day, so stop data is fully reloaded; executeImmediately is then called on the
     * application thread.
     */
    private void reMonitorStopDepartureASAP()
    {
        mLastCheckAutoArrivalTimeStamp = DTDateTime.now().getDateOffsetByDays(-1L);
        ApplicationThread.getInstance().executeImmediately();
    }
}
