/*
 * Shows the routes assigned to a driver and records which ones are accepted, rejected or started,
 * both on the server and in local storage. Routes come either from the launching intent or from a
 * RetrieveRoutesWorker run behind a wait screen. processFeedback receives that worker's result,
 * and classifyRetrievesRoutes sorts the routes by status into started, previously accepted and
 * awaiting-decision groups. Depending on configuration, the awaiting routes are shown for the
 * driver to pick, accepted outright or rejected outright, and accepted routes can be handed to
 * TripStartARouteActivity through the static AcceptedRoutesManager. updateRoutesStatus then sends
 * the status changes through UpdateRoutesWorker, whose feedback also arrives in processFeedback,
 * and saveAndFinish stores the routes and closes the screen; all steps share the route lists held
 * in instance fields.
 */
package com.pelrarel.ignition.application.trip.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.FieldTypeValue;
import com.pelrarel.ignition.application.trip.entity.RoutePlanSIDActualSID;
import com.pelrarel.ignition.application.trip.entity.RouteSIDStatus;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.view.adapter.RoutesListAdapter;
import com.pelrarel.ignition.application.trip.worker.RetrieveRoutesWorker;
import com.pelrarel.ignition.application.trip.worker.UpdateRoutesWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.RetrieveRoutesResponse;
import com.pelrarel.ignition.http.response.UpdateRoutesStatusResponse;
import com.pelrarel.ignition.service.thread.ApplicationThread;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Also serves as the IFeedbackSink for both workers, so their results, and the offline shortcut in
 * retrieveRoutes, are told apart only by the source string passed to processFeedback.
 */
public class TripRetrieveRoutesActivity extends TitleBarActivity implements IFeedbackSink
{
    /**
     * Extras read in onCreate. The driver ID is passed to both workers, the vehicle ID also steers
     * how saveToDatabase assigns ownership, and the retrieved-routes extra, when present, skips
     * the network fetch.
     */
    public static final String INTENT_DATA_DRIVER_ID = "com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.intent_data_driver_id";
    public static final String INTENT_DATA_VEHICLE_ID = "com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.INTENT_DATA_VEHICLE_ID";
    public static final String INTENT_DATA_RETRIEVED_ROUTES = "com.pelrarel.ignition.application.trip.view.TripRetrieveRoutesActivity.INTENT_DATA_RETRIEVE_ROUTES";

    private final static String LOG_TAG = TripRetrieveRoutesActivity.class.getSimpleName();

    /**
     * Request codes for the two retry/cancel dialogs and for TripStartARouteActivity;
     * onActivityResult branches on them.
     */
    public static final int REQUEST_CODE_RETRIEVE_ROUTES_NETWORK_UNAVAILABLE = 1;
    public static final int REQUEST_CODE_UPDATE_ROUTES_NETWORK_UNAVAILABLE = 2;
    public static final int REQUEST_CODE_START_A_ROUTE_FROM_ACCEPTED_ROUTES = 3;

    /**
     * Identify the two wait screens to AppViewHandler. Each is generated once per class load, so
     * the same ID opens, polls and closes a given wait screen.
     */
    public static final UUID RETRIEVE_ROUTES_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    public static final UUID UPDATE_ROUTES_STATUS_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    /**
     * Every route as received, from the intent or from the worker.
     */
    private List<ITripDetail> mRetrievedRoutes;
    /**
     * Routes with status 8, 5 or 9 that need the driver's decision. updateAcceptedRejectedRoutes
     * removes accepted routes from this list in place, leaving only the rejected ones.
     */
    private List<ITripDetail> mRoutesToBeAcceptedRejected;
    /**
     * Filled from the adapter selection, or with the whole awaiting list on the accept-all path in
     * classifyRetrievesRoutes; updateRoutesStatus gives each of these routes status 2 or 3.
     */
    private List<ITripDetail> mAcceptedRoutes;
    /**
     * Given status 4 by updateRoutesStatus. This can be the very same list object as
     * mRoutesToBeAcceptedRejected.
     */
    private List<ITripDetail> mRejectedRoutes;
    /**
     * Routes that already had status 2 when received. They are saved and associated but never sent
     * in a status update.
     */
    private List<ITripDetail> mPreviousAcceptedRoutes;
    /**
     * A route received with status 3 while another trip is active. classifyRetrievesRoutes lowers
     * it to status 2, and updateRoutesStatus reports that change.
     */
    private ITripDetail mStartedToAcceptedRoute;
    /**
     * A route received with status 3 that is the current trip, or any such route when no trip is
     * active. While it is set, startARoute does not open TripStartARouteActivity.
     */
    private ITripDetail mStartedRoute;
    /**
     * The route that TripStartARouteActivity reports as started; updateRoutesStatus gives the
     * accepted route with the same SID status 3.
     */
    private ITripDetail mAcceptedRoutesToBeStarted;

    private RoutesListAdapter mAdapter;
    private TripApplication mTripApplication;
    private LoginApplication mLoginApplication;
    private String mDriverID;
    private String mVehicleId;
    /**
     * Starts disabled and is enabled by the selector listener set up in initialize.
     */
    private Button mOkButton;

    /** Holds the accepted routes passed to the TripStartARouteActivity. */
    public static class AcceptedRoutesManager
    {
        /**
         * Static handoff to TripStartARouteActivity. Assignment stores the list reference, not a
         * copy, and it stays until the next setAcceptedRoutes call, even after this activity
         * finishes.
         */
        private static List<ITripDetail> mAcceptedRoutes = new ArrayList<ITripDetail>();

        private static void setAcceptedRoutes(List<ITripDetail> routes)
        {
            mAcceptedRoutes = routes;
        }

        public static List<ITripDetail> getAcceptedRoutes()
        {
            return mAcceptedRoutes;
        }
    }

    /**
     * Reads the extras and suppresses the assigned-new-routes dialog while this screen is open. It
     * then either fetches the routes or classifies the ones passed in.
     */
    @SuppressWarnings("unchecked")
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_assigned_routes_accept);
        this.initializeListTitle();

        mDriverID = getIntent().getStringExtra(INTENT_DATA_DRIVER_ID);
        mVehicleId = getIntent().getStringExtra(INTENT_DATA_VEHICLE_ID);
        mRetrievedRoutes = (List<ITripDetail>) getIntent().getSerializableExtra(INTENT_DATA_RETRIEVED_ROUTES);

        Logger.get().d(LOG_TAG, "TripRetrieveRoutesActivity.onCreate() called");

        mTripApplication = TripApplication.getInstance();
        mLoginApplication = LoginApplication.getInstance();

        // Paired with finish(), which sets the flag back to true, so the new-routes dialog stays
        // off only while this screen is showing.
        TripApplication.getInstance().setIsCanShowAssignedNewRoutesDialog(false);

        // Without routes in the intent they are fetched asynchronously, and classification happens
        // later in processFeedback.
        if(mRetrievedRoutes == null)
        {
            retrieveRoutes();
        }
        else
        {
            Logger.get().d(LOG_TAG, String.format(Locale.US, "TripRetrieveRoutesActivity.mRetrievedRoutes.size() = %1$d", mRetrievedRoutes.size()));
            this.classifyRetrievesRoutes();
        }
    }

    @Override
    public void finish()
    {
        // Every exit path goes through finish, so both trip flags are restored here rather than at
        // each caller. Clearing the accepted flag lets a later classification offer the
        // accept/reject choice again.
        TripApplication.getInstance().setIsCanShowAssignedNewRoutesDialog(true);
        TripApplication.getInstance().setIsRouteHasBeenAccepted(false);
        super.finish();
    }

    /**
     * Builds the accept/reject screen and is only reached through acceptRejectRoutes, after
     * classification has filled mRoutesToBeAcceptedRejected. The accepted and rejected lists start
     * empty, so later size checks see nothing until the driver acts.
     */
    private void initialize()
    {
        initTitleBar(false, getString(R.string.trip_retrieve_route_title,
                TripApplication.getInstance().getUpperRouteTripStringByTripConfig()), 0);

        setIsMenuVisible(false);

        mAcceptedRoutes = new ArrayList<ITripDetail>();
        mRejectedRoutes = new ArrayList<ITripDetail>();

        // Header taps open TripDetailActivity flagged as a new trip, and stop taps open
        // StopDetailActivity flagged read-only. Neither changes the selection.
        mAdapter = new RoutesListAdapter(this, mRoutesToBeAcceptedRejected, new RoutesListAdapter.OnTripChildListItemClickListener()
        {
            @Override
            public void onChildListTripHeaderClick(int groupPosition, int childPosition, ITripDetail trip)
            {
                Intent intent = new Intent(getApplicationContext(), TripDetailActivity.class);
                intent.putExtra("com.pelrarel.ignition.application.trip.view.TripDetailActivity.INTENT_KEY_IS_NEW_TRIP", true);
                intent.putExtra("com.pelrarel.ignition.application.trip.view.TripDetailActivity.INTENT_KEY_TRIP_DETAIL", trip);
                startActivity(intent);
            }

            @Override
            public void onChildListTripStopsClick(int position, ITripDetail trip, StopDetail stop)
            {
                Intent intent = new Intent(getApplicationContext(), StopDetailActivity.class);
                intent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_STOP_DETAIL", stop);
                intent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_TRIP_DETAIL", trip);
                intent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_IS_READONLY", true);
                startActivity(intent);
            }

            // Left empty: add-stop taps have no effect on this screen.
            @Override
            public void onChildListAddStopButtonClick(ITripDetail mTrip)
            {

            }
        });

        mAdapter.setOnClickSelectorListener(new RoutesListAdapter.OnClickSelectorListener()
        {
            @Override
            public void onClickSelector(View v, int position, boolean multipleSelector)
            {
                // OK is disabled only when a multiple-selector click leaves the selection empty.
                // Any other click enables it.
                if (multipleSelector && mAdapter.getSelectedRoutes().isEmpty())
                    mOkButton.setEnabled(false);
                else
                    mOkButton.setEnabled(true);

            }
        });
        // With multiple trips off the adapter is in single-select mode, where any selector click
        // enables OK.
        mAdapter.setIsMultipleSelector(Config.getInstance().getTripModule().isAllowMultipleTrips());

        final ExpandableListView expListView = (ExpandableListView)findViewById(R.id.trip_assigned_route_list_view);
        expListView.setAdapter(mAdapter);
        // With no group click listener set, the list's default group click handling applies.
        expListView.setOnGroupClickListener(null);

        initializeOkButton();
        initializeCancelButton();
    }

    /**
     * The plural prompt is used only when multiple trips are allowed and more than one route
     * awaits a decision. For example, with multiple trips allowed and one awaiting route, the
     * single-route prompt is shown.
     */
    private void initializeListTitle()
    {
        TextView txtListTitle = (TextView) findViewById(R.id.trip_assigned_route_list_title);

        if (Config.getInstance().getTripModule().isAllowMultipleTrips())
        {
            if (mRoutesToBeAcceptedRejected != null && mRoutesToBeAcceptedRejected.size() > 1)
                txtListTitle.setText(getString(R.string.trip_do_you_want_to_accept_multiple_routes,
                        TripApplication.getInstance().getLowerRouteTripStringByTripConfig()));
            else
                txtListTitle.setText(getString(R.string.trip_do_you_want_to_accept_single_route,
                        TripApplication.getInstance().getLowerRouteTripStringByTripConfig()));
        }
        else
            txtListTitle.setText(getString(R.string.trip_do_you_want_to_accept_single_route,
                    TripApplication.getInstance().getLowerRouteTripStringByTripConfig()));
    }

    private void initializeOkButton()
    {
        mOkButton = (Button) findViewById(R.id.btn_ok);
        // OK stays disabled until the first selector click, so it cannot be pressed before
        // anything has been chosen.
        mOkButton.setEnabled(false);
        mOkButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                /**
                 * If allow multiple trips is on, The user may have selected one or more routes.
                 * If allow multiple trips is off, The user may select not more than one route.
                 **/

                updateAcceptedRejectedRoutes();

                // If at least one route was selected, startARoute may offer to start one. With
                // nothing selected, every awaiting route is rejected and sent at once.
                if (mAcceptedRoutes != null && mAcceptedRoutes.size() > 0)
                {
                    startARoute();
                }
                else
                {
                    updateRoutesStatus();
                }
            }
        });
    }

    private void initializeCancelButton()
    {
        // Cancel rejects every awaiting route. mAcceptedRoutes is still the empty list from
        // initialize, so updateRoutesStatus sends only status 4 entries.
        Button cancelButton = (Button) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                /** The user cancelled the accept routes view. Reject all the routes */
                mRejectedRoutes = mRoutesToBeAcceptedRejected;
                updateRoutesStatus();
            }
        });
    }

    /**
     * Update accepted routes and rejected routes lists
     */
    private void updateAcceptedRejectedRoutes()
    {
        // The selection becomes the accepted list. removeAll then edits
        // mRoutesToBeAcceptedRejected in place, and that same list object becomes mRejectedRoutes.
        // For example, awaiting [A, B, C] with B selected gives accepted [B] and rejected [A, C].
        mAcceptedRoutes = mAdapter.getSelectedRoutes();

        if (mRoutesToBeAcceptedRejected != null && mAcceptedRoutes != null)
            mRoutesToBeAcceptedRejected.removeAll(mAcceptedRoutes);

        mRejectedRoutes = mRoutesToBeAcceptedRejected;
    }

    /**
     * Retrieves the routes assigned to the driver.
     */
    private void retrieveRoutes()
    {
    	// A missing driver or an offline session is reported as a failed fetch with no response
    	// object, and no network call is made. processFeedback then shows the retry dialog with
    	// the message for response code 1.
    	Driver driver = mLoginApplication.getDriverById(mDriverID);

        if (driver == null || IgnitionSession.getInstance().isOffline(driver.isPrimaryDriver()))
        {
            //Prevent retrieve routes in case the driver is unknown or offline.
            processFeedback(6, "com.pelrarel.ignition.application.trip.worker.RetrieveRoutesWorker.FEEDBACK_RETRIEVE_ROUTES", false, null);
            return;
        }

        // The wait screen is opened before the worker starts, so the worker's feedback can close
        // it by RETRIEVE_ROUTES_WAIT_SCREEN_VIEW_ID.
        this.showWaitScreen(getString(R.string.trip_retrieve_route_content, TripApplication.getInstance().getLowerRouteTripStringByTripConfig()), RETRIEVE_ROUTES_WAIT_SCREEN_VIEW_ID);
        Logger.get().d(LOG_TAG, "TripRetrieveRoutesActivity: Retrieving assigned routes");

        // Kept in a local because inside the anonymous observer "this" would refer to the
        // observer, not the activity.
        final TripRetrieveRoutesActivity iFeedbackSink = this;
        // Polls every 10 ms on an io thread until AppViewHandler reports the wait screen active.
        // Back on the main thread it then starts RetrieveRoutesWorker on the shared thread pool.
        // If the wait is interrupted, the interrupt flag is restored and onError closes both the
        // wait screen and the activity.
        Single.create(new SingleOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception
            {
                boolean continueLooping = true;
                try
                {
                    while (continueLooping)
                    {
                        if (AppViewHandler.getInstance().isViewActive(RETRIEVE_ROUTES_WAIT_SCREEN_VIEW_ID))
                        {
                            //Wait Screen Activity is active...
                            continueLooping = false;
                        }
                        else
                            Thread.sleep(10);
                    }
                    emitter.onSuccess(true);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                    emitter.onError(e);
                }
            }
        })
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new SingleObserver<Boolean>()
        {
            @Override
            public void onSubscribe(Disposable d)
            {
                //nothing to do
            }

            @Override
            public void onSuccess(Boolean result)
            {
                new RetrieveRoutesWorker(mDriverID, mVehicleId, iFeedbackSink).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            @Override
            public void onError(Throwable error)
            {
                Logger.get().e(LOG_TAG, "retrieveRoutes(): error waiting for WaitScreenActivity.", error);
                AppViewHandler.getInstance().finishView(RETRIEVE_ROUTES_WAIT_SCREEN_VIEW_ID);
                finish();
            }
        });
    }

    /**
     * Ends open delays on the awaiting routes before the list is shown, then builds the screen.
     */
    private void acceptRejectRoutes()
    {
        autoEndDelay();
        initialize();
   }

    /**
     * For each awaiting route that has stops and is not active, the first started delay activity
     * of each stop gets an end time field and a manual-end field of FALSE. The end time comes from
     * an end or suspend form message in the driver's inbox. The activity is marked not sent
     * successfully and info-updated, then written through TripDatabaseHelper.
     */
    private void autoEndDelay()
    {
        if (mRoutesToBeAcceptedRejected == null)
            return;

        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);

        for (ITripDetail trip : mRoutesToBeAcceptedRejected)
        {
            if (trip.getStopsCount() > 0)
            {
                if (trip.isActive())
                    continue;

                for (IStopDetail stopDetail : trip.getStops())
                {
                    IActivityDetail activityDetail = getNotEndDelay(stopDetail);
                    if (activityDetail != null)
                    {
                        activityDetail.setIsSendSuccessful(false);
                        CustomActivity customActivity = TripDatabaseHelper.getInstance().getCustomActivityByActivitySID(
                                activityDetail.getCustomActivitySID());

                        DTDateTime modifiedTime = null;
                        List<IMessage> inboxMessages = messaging.getInboxMessages(trip.getDriverId());
                        // Scans the inbox from the highest index down and stops at the first end
                        // or suspend form. If that form holds several ModifiedDate fields, the
                        // last one read is kept.
                        for (int i = inboxMessages.size() - 1; i >= 0; --i)
                        {
                            IFormMessage formMessage = (IFormMessage) inboxMessages.get(i);
                            if (formMessage.isEndTripFormMessage() || formMessage.isSuspendTripFormMessage())
                            {
                                messaging.getFormMessageData(formMessage);
                                for (IFormFieldData data : formMessage.getFormMessageData().getFieldDataList())
                                {
                                    if (data.getFieldName().equalsIgnoreCase("ModifiedDate"))
                                    {
                                        // ModifiedDate is parsed with the 24-hour pattern "HH", as
                                        // the delay times are read, so 12:xx is not taken for
                                        // 00:xx. It is written back after conversion to local time.
                                        modifiedTime = DTUtils.getDTDateTime(data.getFieldData(), "MM/dd/yyyy HH:mm:ss");
                                    }
                                }

                                break;
                            }
                        }

                        // End time = last EndForm or SuspendForm
                        FieldTypeValue field = new FieldTypeValue();
                        field.setCustomActivityFieldSID(customActivity.getDelayEndTimeFieldSID());
                        field.setValue(DTUtils.toLocal(modifiedTime).toString("MM/dd/yyyy hh:mm:ss"));
                        activityDetail.getFields().add(field);

                        // Manual end = False
                        field = new FieldTypeValue();
                        field.setCustomActivityFieldSID(customActivity.getDelayIsManualEndFieldSID());
                        field.setValue("FALSE");
                        activityDetail.getFields().add(field);
                        activityDetail.setIsActivityInfoUpdated(true);

                        TripDatabaseHelper.getInstance().updateActivityWithCheckActualSid(activityDetail, activityDetail.getStop(), activityDetail.getStop().getTrip());
                    }
                }
            }
        }
    }

    /**
     * Returns the first activity of the stop that TripApplication reports as a started delay.
     * Returns null when the stop has no activities or none qualifies.
     */
    private IActivityDetail getNotEndDelay(IStopDetail stop)
    {
        if (stop.getActivitiesCount() > 0)
        {
            for (IActivityDetail activity : stop.getActivities())
                if (mTripApplication.isStartedDelay(stop, activity))
                    return activity;
        }
        return null;
    }

    /**
     * Start a route when the driver has accepted a route and does not have a started route.
     */
    private void startARoute()
    {
        // A route is offered for starting only when retrieval found no started route and no trip
        // is already active. Otherwise the accepted routes go straight to updateRoutesStatus,
        // where they all get status 2 unless one was chosen earlier.
        if (mStartedRoute == null && !TripApplication.getInstance().hasActiveTrip())
        {
            if (mAcceptedRoutes.size() > 0)
            {
                Intent intent = new Intent(this, TripStartARouteActivity.class);

                // Set before the activity starts, since the intent carries no routes.
                AcceptedRoutesManager.setAcceptedRoutes(mAcceptedRoutes);
                startActivityForResult(intent, REQUEST_CODE_START_A_ROUTE_FROM_ACCEPTED_ROUTES);
            }
        }
        else
        {
            updateRoutesStatus();
        }
    }

    /**
     * Successful and abandoned flows both end here: routes are stored, the widget and schedule
     * screen are refreshed, and finish restores the trip flags.
     */
    private void saveAndFinish()
    {
        this.saveToDatabase();
        TripApplication.getInstance().setWidgetDataAndRefreshMyScheduleScreen(true);
        finish();
    }

    /**
     * Dispatches on the source string and always returns 0. Each branch closes its own wait screen
     * at its end, whatever the outcome.
     */
    @Override
    public int processFeedback(int feedbackId, String source, boolean success, Object feedbackObject)
    {
        if (source.equals("com.pelrarel.ignition.application.trip.worker.RetrieveRoutesWorker.FEEDBACK_RETRIEVE_ROUTES"))
        {
            if (success)
            {
                RetrieveRoutesResponse response = (RetrieveRoutesResponse)feedbackObject;
                mRetrievedRoutes = response.getRoutes();

                if ((mRetrievedRoutes != null) && !mRetrievedRoutes.isEmpty())
                {
                    int i = 0;
                    for(ITripDetail route : mRetrievedRoutes)
                    {
                        Logger.get().d(LOG_TAG, String.format(Locale.US, "TripRetrieveRoutesActivity.mRetrievedRoutes(%1$d) = %2$s", i, route.toString()));
                        // Each received route is stamped with the current time as its accepted
                        // time before classification reads the statuses.
                        route.setTripAcceptedTime(DTDateTime.now());
                        i++;
                    }

                    TripManager.getInstance().setRoutesUnplannedStopsStatus(mRetrievedRoutes);
                    this.classifyRetrievesRoutes();
                }
                else
                {
                    Logger.get().d(LOG_TAG, "processFeedback(): No routes received.");

                    // An empty or missing route list closes the screen with no status update and
                    // no save.
                    AppViewHandler.getInstance().finishView(RETRIEVE_ROUTES_WAIT_SCREEN_VIEW_ID);
                    this.finish();
                    return 0;
                }
            }
            else
            {
                Logger.get().d(LOG_TAG, "processFeedback(): error retrieving routes");
                // Without a response object, as in the offline case, response code 1 selects the
                // message. Retry leads back to retrieveRoutes through onActivityResult, and Cancel
                // finishes with RESULT_CANCELED.
                String errorResponseMessage = HttpIgnitionErrors.getErrorMessageByResponseCode(feedbackObject != null ? ((RetrieveRoutesResponse)feedbackObject).getResponseStatus() : 1);
                String reTypeLoginButtonText = getString(R.string.btn_retry);
                String cancelButtonText = getString(R.string.btn_cancel);
                startConfirmActivityCannotGoBack(
                        false,
                        getString(R.string.trip_retrieve_route_title,
                        TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                        0,
                        false,
                        errorResponseMessage,
                        reTypeLoginButtonText,
                        cancelButtonText,
                        REQUEST_CODE_RETRIEVE_ROUTES_NETWORK_UNAVAILABLE);
            }

            AppViewHandler.getInstance().finishView(RETRIEVE_ROUTES_WAIT_SCREEN_VIEW_ID);
        }
        else if(source.equals("com.pelrarel.ignition.application.trip.worker.UpdateRoutesStatusWorker.FEEDBACK_UPDATE_ROUTES_STATUS"))
        {
            if (success)
            {
                // Each returned plan SID is matched against the accepted routes to copy in the
                // server's actual SID. Entries flagged failed are then sorted by current status: 6
                // goes to alreadyCompletedTripNames, and 5 or 9 goes to alreadySuspendedTripNames.
                List<RoutePlanSIDActualSID> updateRoutesStatusSIDs = ((UpdateRoutesStatusResponse)feedbackObject).getRoutesPlanSIDActualSID();
                if(updateRoutesStatusSIDs != null)
                {
                    List<String> alreadyCompletedTripNames = new ArrayList<String>();
                    List<String> alreadySuspendedTripNames = new ArrayList<String>();

                    for(RoutePlanSIDActualSID routePlanSIDActualSID : updateRoutesStatusSIDs)
                    {
                        if(mAcceptedRoutes != null)
                        {
                            for(ITripDetail tripDetail : mAcceptedRoutes)
                            {
                                if(routePlanSIDActualSID.getPlanSID() == tripDetail.getSID())
                                {
                                    tripDetail.setActualSID(routePlanSIDActualSID.getActualSID());
                                }
                            }
                        }

                        // A failed update returns the route's current status on the server.
                        if(routePlanSIDActualSID.isFailed())
                        {
                            if (routePlanSIDActualSID.getCurrentTripStatus() == 6)
                            {
                                // For status 6 the local route takes status 6, and in the accepted
                                // list also group type 3. mStartedToAcceptedRoute is kept, so
                                // saveToDatabase still stores it.
                                if (mStartedToAcceptedRoute != null && mStartedToAcceptedRoute.getSID() == routePlanSIDActualSID.getPlanSID())
                                {
                                    alreadyCompletedTripNames.add(mStartedToAcceptedRoute.getRouteID());
                                    mStartedToAcceptedRoute.setStatus((byte) 6);
                                }

                                if(mAcceptedRoutes != null)
                                {
                                    for(ITripDetail tripDetail : mAcceptedRoutes)
                                    {
                                        if(tripDetail.getSID() == routePlanSIDActualSID.getPlanSID())
                                        {
                                            alreadyCompletedTripNames.add(tripDetail.getRouteID());
                                            tripDetail.setStatus((byte) 6);
                                            tripDetail.setGroupType(3);
                                        }
                                    }
                                }
                            }
                            else if (routePlanSIDActualSID.getCurrentTripStatus() == 5)
                            {
                                // Status 5 and 9 are handled alike: the local route is set to 5,
                                // and mStartedToAcceptedRoute is cleared, so saveToDatabase no
                                // longer stores or associates it.
                                if (mStartedToAcceptedRoute != null && mStartedToAcceptedRoute.getSID() == routePlanSIDActualSID.getPlanSID())
                                {
                                    mStartedToAcceptedRoute.setStatus((byte) 5);
                                    alreadySuspendedTripNames.add(mStartedToAcceptedRoute.getRouteID());
                                    mStartedToAcceptedRoute = null;
                                }

                                if(mAcceptedRoutes != null)
                                {
                                    for(ITripDetail tripDetail : mAcceptedRoutes)
                                    {
                                        if(tripDetail.getSID() == routePlanSIDActualSID.getPlanSID())
                                        {
                                            tripDetail.setStatus((byte) 5);
                                            alreadySuspendedTripNames.add(tripDetail.getRouteID());
                                        }
                                    }
                                }
                            }
                            else if (routePlanSIDActualSID.getCurrentTripStatus() == 9)
                            {
                                if (mStartedToAcceptedRoute != null && mStartedToAcceptedRoute.getSID() == routePlanSIDActualSID.getPlanSID())
                                {
                                    mStartedToAcceptedRoute.setStatus((byte) 5);
                                    alreadySuspendedTripNames.add(mStartedToAcceptedRoute.getRouteID());
                                    mStartedToAcceptedRoute = null;
                                }

                                if(mAcceptedRoutes != null)
                                {
                                    for(ITripDetail tripDetail : mAcceptedRoutes)
                                    {
                                        if(tripDetail.getSID() == routePlanSIDActualSID.getPlanSID())
                                        {
                                            tripDetail.setStatus((byte) 5);
                                            alreadySuspendedTripNames.add(tripDetail.getRouteID());
                                        }
                                    }
                                }
                            }
                        }
                    }
                    StringBuilder builder = new StringBuilder();
                    // With no failed route the flow saves and closes at once. Otherwise the wait
                    // screen closes and a one-button warning lists the routes. For example, status
                    // 6 for R1 and 9 for R2 gives the completed text for [R1], a newline, then the
                    // suspended text for [R2].
                    if(alreadyCompletedTripNames.isEmpty() && alreadySuspendedTripNames.isEmpty())
                    {
                        this.saveAndFinish();
                    }
                    else
                    {
                        AppViewHandler.getInstance().finishView(UPDATE_ROUTES_STATUS_WAIT_SCREEN_VIEW_ID);
                        if(!alreadyCompletedTripNames.isEmpty())
                        {
                            builder.append(getString(R.string.trip_update_routes_status_routes_are_already_completed, alreadyCompletedTripNames.toString(), TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));
                        }

                        if(!alreadySuspendedTripNames.isEmpty())
                        {
                            if(builder.length() != 0)
                            {
                                builder.append("\n");
                            }
                            builder.append(getString(R.string.trip_update_routes_status_routes_are_already_suspended, alreadySuspendedTripNames.toString(), TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));
                        }
                        this.startDialogBox(getString(R.string.system_state_warn), builder.toString(), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                    }
                }
            }
            else
            {
                // On failure the feedback object carries the integer response code. Retry resends
                // through onActivityResult, and Cancel saves without the server update.
                String errorResponseMessage = HttpIgnitionErrors.getErrorMessageByResponseCode((Integer) feedbackObject);
                String reTypeLoginButtonText = getString(R.string.btn_retry);
                String cancelButtonText = getString(R.string.btn_cancel);
                startConfirmActivityCannotGoBack(
                        false,
                        getString(R.string.trip_retrieve_route_title,
                                TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                        0,
                        false,
                        errorResponseMessage,
                        reTypeLoginButtonText,
                        cancelButtonText,
                        REQUEST_CODE_UPDATE_ROUTES_NETWORK_UNAVAILABLE);
            }

            AppViewHandler.getInstance().finishView(UPDATE_ROUTES_STATUS_WAIT_SCREEN_VIEW_ID);
        }

        return 0;
    }

    /**
     * Updates the status of the routes to Accepted/Rejected in the server.
     */
    private void updateRoutesStatus()
    {
        // Each RouteSIDStatus holds the SID, the status being set, then the status it replaces.
        // The local route is given the new status at the same time, before the server answers.
        List<RouteSIDStatus> statusList = new ArrayList<RouteSIDStatus>();
        if(TripApplication.getInstance().hasActiveTrip())
        {
        	//update status in memory
        	if(mStartedToAcceptedRoute != null)
        	{
                // mStartedToAcceptedRoute was lowered to status 2 in classifyRetrievesRoutes, so
                // this entry is (SID, 2, 3).
                statusList.add(new RouteSIDStatus(mStartedToAcceptedRoute.getSID(), mStartedToAcceptedRoute.getStatus(), (byte) 3));
        	}
        }
        if((mAcceptedRoutes != null) && (mAcceptedRoutes.size() > 0))
        {
            for(int i = 0; i < mAcceptedRoutes.size(); i++)
            {
                // The route chosen in TripStartARouteActivity, matched by SID, gets status 3 and
                // an actual start time if none is set; every other accepted route gets status 2.
                // For example, accepted [A, B] with B chosen yields (A, 2, old A) then (B, 3, old
                // B).
                if((mAcceptedRoutesToBeStarted != null) && (mAcceptedRoutesToBeStarted.getSID() == mAcceptedRoutes.get(i).getSID()))
                {
                    statusList.add(new RouteSIDStatus(mAcceptedRoutes.get(i).getSID(), (byte) 3, mAcceptedRoutes.get(i).getStatus()));
                    if (mAcceptedRoutes.get(i).getActualStartTime() == null
                            || mAcceptedRoutes.get(i).getActualStartTime().isEq(IgnitionGlobals.NONE_DATE_TIME))
                        mAcceptedRoutes.get(i).setActualStartTime(DTDateTime.now());

                    mAcceptedRoutes.get(i).setStatus((byte) 3);
                }
                else
                {
                    statusList.add(new RouteSIDStatus(mAcceptedRoutes.get(i).getSID(), (byte) 2, mAcceptedRoutes.get(i).getStatus()));
                    mAcceptedRoutes.get(i).setStatus((byte) 2);
                }
            }
        }
        if((mRejectedRoutes != null) && (mRejectedRoutes.size() > 0))
        {
            for(int i = 0; i < mRejectedRoutes.size(); i++)
            {
                statusList.add(new RouteSIDStatus(mRejectedRoutes.get(i).getSID(), (byte) 4, mRejectedRoutes.get(i).getStatus()));
                mRejectedRoutes.get(i).setStatus((byte) 4);
            }
        }

        /** Send the status changes to the server, if there are any. */
        if(statusList.size() > 0)
        {
            // The wait screen appears only when there is something to send; UpdateRoutesWorker's
            // feedback closes it in processFeedback.
            this.showWaitScreen(getString(R.string.trip_update_trip_status_wait_view_prompt, "", TripApplication.getInstance().getLowerRouteTripStringByTripConfig()), UPDATE_ROUTES_STATUS_WAIT_SCREEN_VIEW_ID);

            /* If no device connected to the application, set default value 0 for vehicle serial number. */
            long vehicleSerialNumber = 0;
            if(VehicleApplication.getLinkedObc().isAssociatedToDriver())
            {
                vehicleSerialNumber = VehicleApplication.getLinkedObc().getSerialNoLong();
            }

            new UpdateRoutesWorker(mDriverID, vehicleSerialNumber, statusList, this).execute();
        }
        else
        {
            // Nothing changed, so the routes are saved and the screen closes without a network
            // call.
            this.saveAndFinish();
        }
    }

    /**
     * Saves the retrieved routes to the database.
     */
    private void saveToDatabase()
    {
        // Builds two lists. The routes to store are the started-to-accepted, previously accepted,
        // accepted and, in some cases, rejected routes. The routes to associate with the vehicle
        // never include rejected ones but do include mStartedRoute.
        List<ITripDetail> newAssignedRoutes = new ArrayList<ITripDetail>();
        // The associate Routes display in the Trip List is the routes including status =started, status = accepted and previous accepted, exclude rejected routes.
        List<ITripDetail> associateRoutes = new ArrayList<ITripDetail>();

        if (mStartedToAcceptedRoute != null)
        {
            newAssignedRoutes.add(mStartedToAcceptedRoute);
            associateRoutes.add(mStartedToAcceptedRoute);
        }

        if((mPreviousAcceptedRoutes != null) && (mPreviousAcceptedRoutes.size() > 0))
        {
            newAssignedRoutes.addAll(mPreviousAcceptedRoutes);
            associateRoutes.addAll(mPreviousAcceptedRoutes);
        }

        if ((mAcceptedRoutes != null) && (mAcceptedRoutes.size() > 0))
        {
            newAssignedRoutes.addAll(mAcceptedRoutes);
            associateRoutes.addAll(mAcceptedRoutes);
        }

        // Rejected routes are stored only while the login process runs or when a vehicle ID was
        // passed.
        if(mLoginApplication.isPerformingLoginProcess() || !StringUtils.isEmpty(mVehicleId))
        {
            if ((mRejectedRoutes != null) && (mRejectedRoutes.size() > 0))
            {
                newAssignedRoutes.addAll(mRejectedRoutes);
            }
        }

        // With a vehicle ID, the routes take the logged-in driver's ID and name directly. Without
        // one, ownership is changed afterwards through changeRoutesOwner, and only for routes
        // whose driver ID differs.
        if (!StringUtils.isEmpty(mVehicleId))
        {

            //Ensure that the trip is assigned
            for(ITripDetail trip: newAssignedRoutes)
            {
                trip.setDriverId(mLoginApplication.getDriverId());
                trip.setDriverName(mLoginApplication.getDriverName());
            }

            if (mStartedRoute != null)
            {
                mStartedRoute.setDriverId(mLoginApplication.getDriverId());
                mStartedRoute.setDriverName(mLoginApplication.getDriverName());
            }
        }

        if(mStartedRoute != null)
        {
            //Add started route to associate so it is add to the trip list
            associateRoutes.add(mStartedRoute);
        }

        // The started route is passed separately here and is not part of newAssignedRoutes.
        mTripApplication.saveNewAssignedRoutes(newAssignedRoutes, mStartedRoute);

        if (StringUtils.isEmpty(mVehicleId))
        {
            changeRoutesOwner(newAssignedRoutes, mStartedRoute);
        }

        ApplicationThread.getInstance().executeImmediately();

        /* Perform all the necessary stuff to make the trip/driver/vehicle association. */
        TripApplication.getInstance().associateRouteWithVehicle(associateRoutes);
    }

    /**
     * Applies TripApplication's stop-sequence reset to each route; a null list is ignored.
     */
    private void resetRouteStopsSequence(List<ITripDetail> routes)
    {
        if (routes != null)
        {
            for (ITripDetail route : routes)
            {
                mTripApplication.resetRouteStopsSequence(route);
            }
        }
    }

    /**
     * Collects the started route and every new route whose driver ID differs from the logged-in
     * driver's, ignoring case, and reassigns them in one call. No call is made when every route
     * already matches.
     */
    private void changeRoutesOwner(List<ITripDetail> newAssignedRoutes, ITripDetail startedRoute)
    {
        String driverId = mLoginApplication.getDriverId();

        List<ITripDetail> routesToChangeOwner = new ArrayList<ITripDetail>();

        if(startedRoute != null && driverId.compareToIgnoreCase(startedRoute.getDriverId()) != 0)
        {
            routesToChangeOwner.add(startedRoute);
        }

        if(newAssignedRoutes != null && newAssignedRoutes.size() > 0)
        {
            for(ITripDetail route : newAssignedRoutes)
            {
                if(driverId.compareToIgnoreCase(route.getDriverId()) != 0)
                {
                    routesToChangeOwner.add(route);
                }
            }
        }

        if(routesToChangeOwner.size() > 0)
        {
            mTripApplication.changeRoutesOwner(driverId, mLoginApplication.getDriverName(), routesToChangeOwner);
        }

        routesToChangeOwner.clear();
    }

    /**
     * Classify the retrieved routes by status and display the appropriate dialog.
     */
    private void classifyRetrievesRoutes()
    {
        //fix sequence in case optimized sequence is not set correctly
        resetRouteStopsSequence(mRetrievedRoutes);

        /** Classify trips received and store them by status. */
        for(int i = 0; i < mRetrievedRoutes.size(); i++)
        {
            // A status 3 route becomes the started route when no trip is active or it is the
            // current trip; otherwise it is lowered to 2 as mStartedToAcceptedRoute, and if
            // several qualify the last one wins. Status 2 joins mPreviousAcceptedRoutes, status 8,
            // 5 and 9 join the awaiting list, and any other status goes into no list.
            if(mRetrievedRoutes.get(i).getStatus() == 3)
            {
                if(!TripApplication.getInstance().hasActiveTrip()
                        || TripApplication.getInstance().getCurrentTrip().getID().equals(
                                mRetrievedRoutes.get(i).getID()))
                {
                    mRetrievedRoutes.get(i).setGroupType(1);
                    mStartedRoute = mRetrievedRoutes.get(i);
                }
                else
                {
                    mRetrievedRoutes.get(i).setStatus((byte) 2);
                    mRetrievedRoutes.get(i).setGroupType(2);
                    mStartedToAcceptedRoute = mRetrievedRoutes.get(i);
                }
            }
            else if(mRetrievedRoutes.get(i).getStatus() == 2)
            {
                if(mPreviousAcceptedRoutes == null)
                {
                    mPreviousAcceptedRoutes = new ArrayList<ITripDetail>();
                }
                mRetrievedRoutes.get(i).setGroupType(2);
                mPreviousAcceptedRoutes.add(mRetrievedRoutes.get(i));
            }
            else if(mRetrievedRoutes.get(i).getStatus() == 8
                    || mRetrievedRoutes.get(i).getStatus() == 5
                    || mRetrievedRoutes.get(i).getStatus() == 9)
            {
                if(mRoutesToBeAcceptedRejected == null)
                {
                    mRoutesToBeAcceptedRejected = new ArrayList<ITripDetail>();
                }
                mRetrievedRoutes.get(i).setGroupType(2);
                mRoutesToBeAcceptedRejected.add(mRetrievedRoutes.get(i));
            }
        }

        // For example, with multiple trips off and a received list of one status 2 route and one
        // status 8 route, the status 8 route is rejected at once and only (SID, 4, 8) is sent.
        if((mRoutesToBeAcceptedRejected != null) && mRoutesToBeAcceptedRejected.size() > 0)
        {

            // When only one trip is allowed and a route is already started or accepted, every
            // awaiting route is rejected without asking.
            if (!Config.getInstance().getTripModule().isAllowMultipleTrips())
            {
                if (mStartedRoute != null)
                {
                    mRejectedRoutes = mRoutesToBeAcceptedRejected;
                    updateRoutesStatus();
                    return;
                }
                else if(mPreviousAcceptedRoutes != null && mPreviousAcceptedRoutes.size() > 0)
                {
                    mRejectedRoutes = mRoutesToBeAcceptedRejected;
                    updateRoutesStatus();
                    return;
                }
            }


            // The driver is asked only if rejecting is allowed and no route has been accepted yet
            // in this flow. Otherwise every awaiting route is accepted, and startARoute decides
            // whether to offer starting one.
            if(Config.getInstance().getTripModule().isAllowRejectTrips() && !mTripApplication.isRouteHasBeenAccepted())
            {
                this.acceptRejectRoutes();
            }
            else
            {
                //Accept all Groups
                mAcceptedRoutes = mRoutesToBeAcceptedRejected;
                startARoute();
            }
        }
        else
        {
            // No route awaits a decision, but the update may still carry mStartedToAcceptedRoute.
            // With nothing to send it just saves and closes.
            this.updateRoutesStatus();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see
     * com.pelrarel.ignition.application.view.TitleBarActivity#onActivityResult(
     * int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Retry dialogs resend the failed request on RESULT_OK. After TripStartARouteActivity
        // returns, the status update always runs, and the started route is set only when that
        // activity reports RESULT_CODE_STARTED_ROUTE.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_RETRIEVE_ROUTES_NETWORK_UNAVAILABLE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                retrieveRoutes();
            }
            else if (resultCode == Activity.RESULT_CANCELED)
            {
                this.setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
        else if (requestCode == REQUEST_CODE_START_A_ROUTE_FROM_ACCEPTED_ROUTES)
        {
            if (resultCode == TripStartARouteActivity.RESULT_CODE_STARTED_ROUTE)
            {
                mAcceptedRoutesToBeStarted = (TripDetail) data.getSerializableExtra("com.pelrarel.ignition.application.trip.view.startedRoute");
            }

            updateRoutesStatus();
        }
        else if (requestCode == REQUEST_CODE_UPDATE_ROUTES_NETWORK_UNAVAILABLE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                updateRoutesStatus();
            }
            else
            {
                this.setResult(Activity.RESULT_CANCELED);
                // Cancel still saves, keeping the statuses that updateRoutesStatus already set
                // locally although the server never received them.
                saveAndFinish();
            }
        }
    }

    /** Handles the OK button clicked event on the error message to close it */
    @Override
    protected void processAlertDialogOneButton()
    {
        // In this file the one-button alert comes from the failed-update warning in
        // processFeedback, so closing it saves and finishes.
        super.processAlertDialogOneButton();
        saveAndFinish();
    }

    /*
     * (non-Javadoc)
     *
     * @see com.pelrarel.ignition.application.view.TitleBarActivity#onKeyDown(int,
     * android.view.KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyInt, KeyEvent event)
    {
        // Ignore the menu button
        if (keyInt == KeyEvent.KEYCODE_MENU)
        {
            // Returning true consumes the menu key so no menu opens. The back key is ignored by
            // onBackPressed, so this screen is left only through OK, Cancel or the dialogs.
            return true;
        }
        else
        {
            return super.onKeyDown(keyInt, event);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Activity#onBackPressed()
     */
    @Override
    public void onBackPressed()
    {
        // do nothing
    }
}
