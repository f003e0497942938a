/*
 * Turns dashboard drawer choices, local broadcasts, bus events and dialog results into view
 * actions queued with addViewAction. Most flows are chains of confirm screens. Each screen carries
 * a request code that result() later receives and routes to the next step. Logout passes through
 * the download prompt, the pre-logout inspection and safety prompts, the oilfield wait prompt and
 * the trip suspend-or-complete check before the logout process screen opens. Driver log and trip
 * work runs on a private worker thread, and bus subscriptions are added and removed on the main
 * handler. The fields mIsPrimaryDriver, mPreLogoutCheckDone and mOilFieldLogout carry the driver
 * and stage of a flow between these callbacks.
 */
package com.pelrarel.ignition.application.dashboard.view.presenter;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcelable;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.busevents.contract.application.DriverUnitOfDistanceChanged;
import com.dorderix.busevents.contract.application.EngineStateChanged;
import com.dorderix.busevents.contract.application.ObcConnectionChanged;
import com.dorderix.busevents.contract.obc.AvlDataReceived;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.obc.contract.type.IObc;
import com.dorderix.pubsub.contract.IEvent;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.pubsub.contract.Mode;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.MainHandler;
import com.dorderix.utility.thread.WaitEvent;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.dashboard.view.IDashboardContract;
import com.pelrarel.ignition.application.dashboard.view.IDashboardContract.View;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.dvir.view.InspectSummaryActivity;
import com.pelrarel.ignition.application.dvir.view.InspectionActivity;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.hos.view.HOSActivity;
import com.pelrarel.ignition.application.hos.view.HOSRemarkActivity;
import com.pelrarel.ignition.application.hos.worker.PersonalConveyanceHandler;
import com.pelrarel.ignition.application.hos.worker.YardMoveHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.ActiveDriverAuthenticationActivity;
import com.pelrarel.ignition.application.login.view.ILogoutProcessContract;
import com.pelrarel.ignition.application.managespace.ManageStorageActivity;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.spatial.handler.GeoFenceHandler;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.worker.HostTripStatus;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerInteractor;
import com.pelrarel.ignition.common.obc.EldDisconnectedPromptCheckerRepository;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.notification.NotificationManager;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;

/**
 * Also acts as the ELD disconnected prompt checker's callback.
 * checkAssociatedVehicleAfterBtFailure hands this object to the interactor, which may call
 * onShowPrompt. The can-show overrides below answer the interface's permission questions.
 */
public class DashboardViewModel extends BaseViewModel<IDashboardContract.View> implements EldDisconnectedPromptCheckerInteractor.OnCanShowPrompt {
    /**
     * Request codes tell result() which prompt produced an answer. Every value, together with the
     * literal 4097 used for the download prompt, is a case label in result(). They must stay
     * distinct, because duplicate case labels do not compile.
     */
    private static final int REQUEST_CODE_CO_LOGIN = 1;
    private static final int REQUEST_CODE_CONFIRM_CHANGE_DRIVERS_COMBO_SAFE_TO_OPERATE = 5;
    private static final int REQUEST_CODE_CONFIRM_DRIVER_LOGOUT_NOT_POST_INSPECTION = 4;
    private static final int REQUEST_CODE_CONFIRM_LOGOUT_DRIVERS_COMBO_SAFE_TO_OPERATE = 17;
    private static final int REQUEST_CODE_CONFIRM_NO_POST_INSPECTION = 6;
    private static final int REQUEST_CODE_CHECK_ROUTE_STATUS_COMPLETED_ROUTE = 13;
    private static final int REQUEST_CODE_RETRIEVE_TRIP_BY_ROUTE_ID = 21;
    private static final int REQUEST_CODE_UPDATE_ROUTE_STATUS_FAILED = 15;
    private static final int REQUEST_CODE_CHECK_ROUTE_STATUS_SUSPEND_ROUTE = 16;
    private static final int REQUEST_CODE_CHECK_ROUTE_STATUS_COMPLETED_OR_SUSPEND_ROUTE = 19;
    private static final int REQUEST_CODE_SWITCH = 2;
    /**
     * Every path that opens the logout process screen passes this code. Its branch in result() is
     * where each logout outcome is reported back with the stored logout generation.
     */
    public static final int REQUEST_CODE_LOGOUT = 3;
    public static final int REQUEST_CODE_ELD_LOST_CONNECTION_DRIVE = 29;
    /**
     * Used by promptForDutyStatusChange. Its result stops personal conveyance or yard move and
     * then resumes logout at the oilfield check.
     */
    public static final int REQUEST_CHANGE_DUTY_STATUS = 30;
    private static final int REQUEST_CODE_DETECT_OILFIELD = 9;
    private static final int REQUEST_CODE_NO_SAFE_TO_OPERATE = 18;
    private static final int REQUEST_CODE_LOGOUT_NO_SAFE_TO_OPERATE_PROMPT = 24;
    private static final int REQUEST_CODE_DELAY = 20;
    public static final int REQUEST_CODE_INSTALL_APK_UPDATES = 26;
    /**
     * Answered by a prompt whose OK asks the current OBC for a manual event and whose Cancel asks
     * for a panic event.
     */
    public static final int REQUEST_CODE_TRIGGER_CER_EVENT = 27;
    /**
     * A non-OK answer stops the yard move. OK keeps it and applies the default threshold from the
     * HOS application.
     */
    public static final int REQUEST_CODE_TERMINATE_YARD_MOVE = 28;

    /** These two are for no safe to operate prompt on change driver */
    private static final int REQUEST_CODE_CHANGE_DRIVER_NO_SAFE_TO_OPERATE_PROMPT = 25;
    /**
     * Second question on the change-driver path: a yes leads to the final unsafe notice, and a no
     * returns the driver to the safe-to-operate question.
     */
    private static final int REQUEST_CODE_CHANGE_DRIVER_NO_SAFE_TO_OPERATE_DOUBLE_CONFIRM = 23;

    /**
     * Logout counterpart of the change-driver double confirm. It uses the same yes and no routing,
     * but with logout titles and logout follow-up codes.
     */
    private static final int REQUEST_CODE_LOGOUT_NO_SAFE_TO_OPERATE_DOUBLE_CONFIRM = 22;
    /**
     * One fixed id for the trip status wait screen, so processUpdateTripStatusResult closes
     * exactly the screen that sendUpdateTripStatusRequest opened. Being static, it is shared by
     * every instance of this class.
     */
    private static final UUID UPDATE_ROUTE_STATUS_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    /**
     * Milliseconds processUpdateTripStatusResult waits for the wait screen to be shown. With 2000,
     * it goes on after two seconds even if the view never ran that action.
     */
    private static final long DISPLAY_WAIT_TIMEOUT = 2000L;
    private static final String LOG_TAG = DashboardViewModel.class.getSimpleName();
    
    private final LoginApplication mLoginApplication;
    private final HOSApplication mHosApplication;

    /**
     * Fired by the view action that shows the trip status wait screen and awaited on the worker
     * thread before that screen is closed. This keeps finishView from running before the screen
     * exists.
     */
    private final WaitEvent mDisplayWait = new WaitEvent();
    /**
     * Worker thread for result handling, logout checks and trip updates. It is started in the
     * constructor and stopped in onCleared.
     */
    private final BackgroundHandler mBackgroundHandler;

    /**
     * Random per-instance id that only appears in the creation and onCleared log lines, to tell
     * instances apart.
     */
    private final UUID mViewModelId;

    /**
     * Set by doPreLogoutCheck and cleared when a new logout starts. A logout resumed after the
     * download prompt therefore skips inspection and safety checks that already ran.
     */
    private boolean mPreLogoutCheckDone;
    /**
     * Driver of the current logout or switch flow: true for the primary driver, false for the
     * co-driver. Later steps reached through result() read it instead of carrying the flag along.
     */
    private boolean mIsPrimaryDriver;
    /**
     * Tells the oilfield prompt's result which flow opened it. It is true when the prompt came
     * from checkOilfieldOn during logout, and false when it came from checkIfDriverCanChange
     * during a switch.
     */
    private boolean mOilFieldLogout;
    /**
     * Set whenever the associated-vehicle check runs after a connection change. The next AVL data
     * event sees it, repeats the check once with live data and then clears it.
     */
    private boolean mHadBtFailure = false;
    /**
     * Generation taken from the last logout broadcast and echoed back in setLogoutResults. It
     * stays 0 until such a broadcast arrives.
     */
    private int mLogoutGeneration;

    /**
     * Records whether AVL data has arrived since the last OBC disconnect.
     * isTimeToShowEldDisconnectedMessage requires KNOWN.
     */
    public enum AvlDataState {
        UNKNOWN, KNOWN
    }

    /**
     * Written from bus callbacks subscribed in background mode and read by
     * isTimeToShowEldDisconnectedMessage. It starts UNKNOWN until the first AVL packet.
     */
    private AvlDataState mAvlDataState = AvlDataState.UNKNOWN;

    /**
     * Receives the local dashboard actions registered in the constructor. Each recognised action
     * first closes every view stacked above this view model's view, so the new screen opens
     * directly over the dashboard. A null intent, an empty action or an unlisted action is
     * ignored.
     */
    private final BroadcastReceiver mDashboardBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (StringUtils.hasContent(action)) {
                    switch (action) {
                        case "IDashboardContract.ACTION_SHOW_INSPECTION_SUMMARY":
                            AppViewHandler.getInstance().finishViewsUntilGivenView(DashboardViewModel.this);
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    view.startActivity(new Intent(view.getContext(), InspectSummaryActivity.class));
                                }
                            });
                            break;
                        // The app id extra falls back to the API app id when the sender omits it.
                        // The inspection item parcelable is passed through as received, null
                        // included.
                        case "IDashboardContract.ACTION_START_INSPECTION":
                            AppViewHandler.getInstance().finishViewsUntilGivenView(DashboardViewModel.this);
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    Intent startInspectIntent = new Intent(view.getContext(),InspectionActivity.class);
                                    int appId = intent.getIntExtra("IInspectionContract.KEY_APP_ID",ApplicationID.APP_ID_API);
                                    startInspectIntent.putExtra("IInspectionContract.KEY_APP_ID",appId);
                                    startInspectIntent.putExtra("com.pelrarel.ignition.application.dvir.view.InspectionActivity.KEY_INSPECTION_ITEM",
                                            (Parcelable) intent.getParcelableExtra("com.pelrarel.ignition.application.dvir.view.InspectionActivity.KEY_INSPECTION_ITEM"));
                                    view.startActivity(startInspectIntent);
                                }
                            });
                            break;
                        case "IDashboardContract.ACTION_DUTY_STATUS":
                            AppViewHandler.getInstance().finishViewsUntilGivenView(DashboardViewModel.this);
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    view.startActivity(new Intent(view.getContext(), HOSActivity.class));
                                }
                            });
                            break;
                        // The cmd flag defaults to true when absent. This screen is started from
                        // the view's context rather than through view.startActivity as in the
                        // other cases.
                        case "IDashboardContract.ACTION_NEW_REMARK":
                            AppViewHandler.getInstance().finishViewsUntilGivenView(DashboardViewModel.this);
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    Context context = view.getContext();
                                    Intent startIntent = new Intent(context, HOSRemarkActivity.class);
                                    startIntent.putExtra("cmd", intent.getBooleanExtra("cmd", true));
                                    context.startActivity(startIntent);
                                }
                            });
                            break;
                        case "IDashboardContract.ACTION_LOGOUT":
                            // The generation is stored before the screen opens because the
                            // REQUEST_CODE_LOGOUT branch of result() reads it later. A missing
                            // extra makes it 0.
                            mLogoutGeneration = intent.getIntExtra("ILogoutProcessContract.KEY_LOGOUT_GENERATION", 0);
                            AppViewHandler.getInstance().finishViewsUntilGivenView(DashboardViewModel.this);
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    // When extras are missing, the defaults mean primary driver,
                                    // confirmation shown and no forced logout.
                                    view.showLogoutProcessScreen(
                                            intent.getBooleanExtra("ILogoutProcessContract.KEY_IS_PRIMARY_DRIVER", true),
                                            intent.getBooleanExtra("ILogoutProcessContract.KEY_SHOW_CONFIRM", true),
                                            intent.getBooleanExtra("ILogoutProcessContract.KEY_SHOW_FORCE_LOGOUT", false),
                                            mLogoutGeneration,
                                            REQUEST_CODE_LOGOUT);
                                }
                            });
                            break;
                        case "IDashboardContract.ACTION_SHOW_LOG_VIEW":
                            AppViewHandler.getInstance().finishViewsUntilGivenView(DashboardViewModel.this);
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    mContainer.resolve(IHosUi.class).showHosLogView(view.getContext(), -1, 1, null);
                                }
                            });
                            break;
                    }
                }
            }
        }
    };

    /**
     * Any change of the driver's distance unit only redraws the current screen; the event's
     * contents are not read.
     */
    private final IEvent<DriverUnitOfDistanceChanged> mDriverUnitOfDistanceChanged = new IEvent<DriverUnitOfDistanceChanged>() {
        @Override
        public void onEvent(DriverUnitOfDistanceChanged event) {
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.refreshCurrentScreen();
                }
            });
        }
    };

    /**
     * A disconnect marks AVL data unknown, so the disconnected message cannot rely on data from
     * before the drop. Every connection change, connect or disconnect, reruns the
     * associated-vehicle check.
     */
    private final IEvent<ObcConnectionChanged> mObcConnectionChangedEvent = new IEvent<ObcConnectionChanged>() {
        @Override
        public void onEvent(ObcConnectionChanged event) {
            if (!event.isObcConnected()) {
                mAvlDataState = AvlDataState.UNKNOWN;
            }
            checkAssociatedVehicleAfterBtFailure();
        }
    };

    /**
     * Every AVL packet marks the data known. The flag is cleared only after the recheck, because
     * checkAssociatedVehicleAfterBtFailure sets it to true itself. Swapping the two lines would
     * leave it set and repeat the check on every packet.
     */
    private final IEvent<AvlDataReceived>mAvlDataReceivedEvent = new IEvent<AvlDataReceived>() {
        @Override
        public void onEvent(AvlDataReceived event) {
            mAvlDataState = AvlDataState.KNOWN;
            if (mHadBtFailure) {
                checkAssociatedVehicleAfterBtFailure();
                mHadBtFailure = false;
            }

           // While a yard move is active and the vehicle reports motion, the disconnected message
           // is shown on each packet without adding or updating its notification.
           if (YardMoveHandler.getInstance().isYardMoveActive() &&
                    VehicleApplication.getInstance().isInMotion()) {
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showEldDisconnectedMessage(false);
                    }
                });
            }
        }
    };

    /**
     * Engine state 1 asks the geofence handler whether a yard move prompt must be dismissed. State
     * 2 checks for a yard move start by geofence entry, and other states are ignored.
     */
    private final IEvent<EngineStateChanged> mEngineStateChangedEvent = new IEvent<EngineStateChanged>() {
        @Override
        public void onEvent(EngineStateChanged event) {
            if (event.getEngineState() == 1)
                GeoFenceHandler.getInstance().checkForYardMovePromptNeedsDismiss();
            else if (event.getEngineState() == 2)
                checkForYardMoveStartByGeoFenceEntry(true);
        }
    };

    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;
    private final MainHandler mMainHandler;
    private final IPubSub mPubSub;

    /**
     * Resolves collaborators, registers for the dashboard broadcasts, starts the worker thread and
     * subscribes to bus events. Each of these is undone in onCleared.
     */
    public DashboardViewModel(Application application) {
        super(application);

        mLoginApplication = LoginApplication.getInstance();
        mHosApplication = HOSApplication.getInstance();
        mDriverLogManager = mContainer.resolve(IDriverLogManager.class);
        mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);
        mMainHandler = mContainer.resolve(MainHandler.class);
        mPubSub = mContainer.resolve(IPubSub.class);

        IntentFilter intentFilter = new IntentFilter("IDashboardContract.ACTION_LOGOUT");
        intentFilter.addAction("IDashboardContract.ACTION_START_INSPECTION");
        intentFilter.addAction("IDashboardContract.ACTION_DUTY_STATUS");
        intentFilter.addAction("IDashboardContract.ACTION_SHOW_INSPECTION_SUMMARY");
        intentFilter.addAction("IDashboardContract.ACTION_NEW_REMARK");
        intentFilter.addAction("IDashboardContract.ACTION_SHOW_LOG_VIEW");
        LocalBroadcastManager.getInstance(mApplicationContext).registerReceiver(mDashboardBroadcastReceiver, intentFilter);

        // The worker must be started here, before the post below and before result() can post work
        // to it.
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();

        // A new view model assumes a primary driver flow with no pre-logout check done.
        mPreLogoutCheckDone = false;
        mIsPrimaryDriver = true;

        // The active driver reset is posted to the worker thread, so it runs after the constructor
        // returns rather than inline.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoginApplication.resetActiveDriver();
            }
        });

        mViewModelId = UUID.randomUUID();

        // The four handlers are subscribed from the main thread in background mode, and onCleared
        // removes the same four on the main thread.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mPubSub.subscribe(mDriverUnitOfDistanceChanged, Mode.Background);
                mPubSub.subscribe(mObcConnectionChangedEvent, Mode.Background);
                mPubSub.subscribe(mAvlDataReceivedEvent, Mode.Background);
                mPubSub.subscribe(mEngineStateChangedEvent, Mode.Background);
            }
        });

        Logger.get().z(LOG_TAG, "new DashboardViewModel(UUID=" + mViewModelId.toString() + ")");
    }

    /**
     * Allows the edited prompt when the driver has edit access and the app is in front without the
     * storage screen, unless the primary driver is driving; the asked driver must also be the
     * active one. Example: co-driver with access, engine state 8720, app in front, primary active
     * gives canShow true but a result of false. The log line reports canShow before that last
     * check.
     */
    @Override
    public boolean canShowEditedPrompt(boolean isPrimaryDriver) {
        // A missing HOS application counts as no edit access.
        boolean editAccess = (mHosApplication != null) && mHosApplication.allowAccessToEdits(isPrimaryDriver, false);
        int engineState = VehicleApplication.getInstance().getState();
        boolean isDriving = ( engineState == 8720) || (engineState == 8465);

        boolean isActiveDriverEqualInSession = mLoginApplication.isPrimaryDriverActive() == isPrimaryDriver;

        boolean isAppForegound = (IgnitionApp.getInstance().isAppInForeground() && !ManageStorageActivity.isActivityInForeground);

        boolean canShow = false;
        if (editAccess && !(isPrimaryDriver && isDriving) && isAppForegound) {
            canShow = true;
        }

        Logger.get().z(LOG_TAG, String.format(Locale.US,"canShowEditedPrompt(): returning %1$b for %2$s", (canShow), isPrimaryDriver? "primary driver" : "co-driver"));
        return canShow && isActiveDriverEqualInSession;
    }

    /**
     * Always permits this prompt; no state of this view model blocks it.
     */
    @Override
    public boolean canShowCanadaDvirInspectionPrompt() {
        return true;
    }

    /**
     * Always permits the review, whatever the driver or vehicle state.
     */
    @Override
    public boolean canShowUvaReview(){
        return true;
    }


    /**
     * Undoes the constructor: the receiver is unregistered, the worker stopped and the bus
     * subscriptions removed on the main thread, and only then is the base class cleared.
     */
    @Override
    public void onCleared() {
        LocalBroadcastManager.getInstance(mApplicationContext).unregisterReceiver(mDashboardBroadcastReceiver);
        Logger.get().z(LOG_TAG, "onCleared(): UUID=" + mViewModelId.toString());
        mBackgroundHandler.stop();

        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                mPubSub.unsubscribe(mDriverUnitOfDistanceChanged);
                mPubSub.unsubscribe(mObcConnectionChangedEvent);
                mPubSub.unsubscribe(mAvlDataReceivedEvent);
                mPubSub.unsubscribe(mEngineStateChangedEvent);
            }
        });
        super.onCleared();
    }

    /**
     * Routes a dialog or screen result by the request code that opened it. Steps that lead to more
     * prompts, driver log writes or trip updates run on the worker thread, while plain navigation
     * goes straight to addViewAction. Unmatched codes, including the -1 given to notice-only
     * prompts, have no effect.
     */
    public void result(int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            // A successful co-driver login restarts the dashboard so it reflects both drivers. A
            // cancelled login leaves the screen as it is.
            case REQUEST_CODE_CO_LOGIN:
                if (resultCode == RESULT_OK) {
                    addViewAction(new IViewAction<View>() {
                        @Override
                        public void execute(View view) {
                            view.finishDisplay();
                            view.startDashboardApplication();
                        }
                    });
                }

                break;
            // Before switching, when DVIR is available and a pre-trip inspection is pending, the
            // co-driver must first confirm the vehicle is safe to operate; otherwise the switch
            // happens at once. Any non-OK result does nothing.
            case REQUEST_CODE_SWITCH:
                //result code == RESULT_OK is change driver;
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == RESULT_OK) {
                            if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR) &&
                                    InspectionState.getInstance().hasPendingInspectionsWithPreTripOn()) {
                                addViewAction(new IViewAction<View>() {
                                    @Override
                                    public void execute(View view) {
                                        view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_change_driver),
                                                String.format(mApplicationContext.getString(R.string.login_confirm_vehicle_or_combination_safe_to_operate), mLoginApplication.getCoDriverName()),
                                                false, mApplicationContext.getString(R.string.btn_yes), mApplicationContext.getString(R.string.btn_no), REQUEST_CODE_CONFIRM_CHANGE_DRIVERS_COMBO_SAFE_TO_OPERATE);
                                    }
                                });
                            } else {
                                changeDriver();
                            }
                        }
                    }
                });
                break;
            // Outcome of the logout process screen. Each branch restarts a screen and, only when
            // the logout came through the mobile API, reports a result with the stored generation:
            // 4 for a cancel, 0 for every success branch.
            case REQUEST_CODE_LOGOUT:
                switch (resultCode) {
                    case (RESULT_CANCELED): {
                        addViewAction(new IViewAction<View>() {
                            @Override
                            public void execute(View view) {
                                view.finishDisplay();
                                DashboardApplication da = (DashboardApplication)(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD));
                                da.startScreen(view.getContext());
                            }
                        });
                        if (mLoginApplication.isMobileApiLoggingOut()) {
                            mLoginApplication.setLogoutResults(4, mLogoutGeneration);
                        }
                    }
                    break;
                    // While co-login is still recorded, pending notifications are dropped. In
                    // every case the queue is then allowed to run again before the dashboard
                    // restarts.
                    case ILogoutProcessContract.RESULT_CO_DRIVER_LOGOUT_SUCCESS: {
                        NotificationManager notificationManager = NotificationManager.getInstance();
                        if (mLoginApplication.isCoLogin()) {
                            notificationManager.clearQueue();
                        }
                        notificationManager.setQueueReadyCanRun(true);
                        addViewAction(new IViewAction<View>() {
                            @Override
                            public void execute(View view) {
                                view.finishDisplay();
                                DashboardApplication da = (DashboardApplication)(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD));
                                da.startScreen(view.getContext());
                            }
                        });
                        if (mLoginApplication.isMobileApiLoggingOut()) {
                            mLoginApplication.setLogoutResults(0, mLogoutGeneration);
                        }
                    }
                    break;

                    // Installs the downloaded package instead of returning to login. The logout is
                    // still reported as succeeded.
                    case ILogoutProcessContract.RESULT_LOGOUT_SUCCESS_INSTALL_APK: {
                        addViewAction(new IViewAction<View>() {
                            @Override
                            public void execute(View view) {
                                view.installApkPackage();
                            }
                        });

                        if (mLoginApplication.isMobileApiLoggingOut()) {
                            mLoginApplication.setLogoutResults(0, mLogoutGeneration);
                        }
                    }
                    break;
                    // Any other code is treated as a finished logout, and the login flow is
                    // started from the view's context. The mobile API is told only while a login
                    // is still recorded or the integration flag is on.
                    default: {
                        addViewAction(new IViewAction<View>() {
                            @Override
                            public void execute(View view) {
                                view.finishDisplay();
                                mLoginApplication.setIsSuccessfulLogout(true);
                                mLoginApplication.onStart(view.getContext());
                            }
                        });
                        if (mLoginApplication.isMobileApiLoggingOut() &&
                                (mLoginApplication.isLogin() || IgnitionGlobals.isMilesAheadIntegrationEnabled())) {
                            mLoginApplication.setLogoutResults(0, mLogoutGeneration);
                        }
                    }

                }
                break;
            // Answer to the missing post-trip prompt from doPreLogoutCheck. A cancel becomes a
            // failure notice whose OK closes the views back to the dashboard.
            case REQUEST_CODE_CONFIRM_DRIVER_LOGOUT_NOT_POST_INSPECTION:
                //result code == RESULT_OK is perform post inspection;
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        switch (resultCode) {
                            case RESULT_CANCELED:
                                // logout fails without post inspection. Prompt confirm message.
                                addViewAction(new IViewAction<View>() {
                                    @Override
                                    public void execute(View view) {
                                        view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_fail_logout),
                                                mApplicationContext.getString(R.string.login_confirm_dialog_msg_fail_logout_with_no_post_inspection),
                                                true, mApplicationContext.getString(R.string.btn_ok),null, REQUEST_CODE_CONFIRM_NO_POST_INSPECTION);
                                    }
                                });
                                break;
                            case RESULT_OK:
                                // let user perform post inspection;
                                addViewAction(new IViewAction<View>() {
                                    @Override
                                    public void execute(View view) {
                                        view.showInspectionScreen(ApplicationID.APP_ID_LOGIN);
                                    }
                                });
                                break;
                            default:
                                // cancel logout
                                addViewAction(new IViewAction<View>() {
                                    @Override
                                    public void execute(View view) {
                                        view.finishDisplay();
                                    }
                                });
                        }
                    }
                });
                break;
            // Answer from the suspend-or-complete screen, whose extras choose the update. Ending
            // wins when both flags are set and sends status 6, while suspending sends 5. No data,
            // no flag, no active trip or a non-OK result sends nothing, and the logout does not
            // continue from here.
            case REQUEST_CODE_CHECK_ROUTE_STATUS_COMPLETED_OR_SUSPEND_ROUTE:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == RESULT_OK) {
                            if (data != null) {
                                boolean isNeedEnd = data.getBooleanExtra("com.pelrarel.ignition.application.trip.view.TripNeedSuspendOrCompleteActivity.INTENT_DATA_NEED_END_TRIP", false);
                                boolean isNeedSuspend = data.getBooleanExtra("com.pelrarel.ignition.application.trip.view.TripNeedSuspendOrCompleteActivity.INTENT_DATA_NEED_SUSPEND_TRIP", false);
                                if (isNeedEnd) {
                                    final ITripDetail activeTrip = TripApplication.getInstance().getActiveTrip();
                                    if (activeTrip != null) {
                                        // Planned trips are identified by their SID and others by
                                        // their actual SID; every status update in this class
                                        // makes the same choice.
                                        long activeTripSid = (activeTrip.isPlannedTrip()) ? activeTrip.getSID() : activeTrip.getActualSID();
                                        sendUpdateTripStatusRequest(activeTripSid, (byte) 6, activeTrip.isPlannedTrip(), activeTrip.getStatus());
                                    }
                                } else if (isNeedSuspend) {
                                    final ITripDetail activeTrip = TripApplication.getInstance().getActiveTrip();
                                    if (activeTrip != null) {
                                        long activeTripSid = (activeTrip.isPlannedTrip()) ? activeTrip.getSID() : activeTrip.getActualSID();
                                        sendUpdateTripStatusRequest(activeTripSid, (byte) 5, activeTrip.isPlannedTrip(), activeTrip.getStatus());
                                    }
                                }
                            }
                        }
                    }
                });
                break;
            // Acknowledging the failure notice closes everything stacked on the dashboard. The
            // logout itself is not retried.
            case REQUEST_CODE_CONFIRM_NO_POST_INSPECTION:
                if (resultCode == RESULT_OK) {
                    AppViewHandler.getInstance().finishViewsUntilGivenView(DashboardViewModel.this);
                }
                break;
            // After the route id screen closes, whatever its result, the shipping info check runs
            // again because a route may now exist.
            case REQUEST_CODE_RETRIEVE_TRIP_BY_ROUTE_ID:
                // trigger check has active routes;
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        checkAndShowShippingInfoEntryScreen();
                    }
                });
                break;
            // Once an update failure notice is acknowledged, logout continues for the flow's
            // driver without touching the trip again.
            case REQUEST_CODE_UPDATE_ROUTE_STATUS_FAILED:
                // trigger check trip logout;
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        startToLogout(mIsPrimaryDriver);
                    }
                });
                break;
            // Acts only while the trip app is enabled. OK suspends the active trip; otherwise the
            // driver is asked whether to end it, and that answer returns as
            // REQUEST_CODE_CHECK_ROUTE_STATUS_COMPLETED_ROUTE.
            case REQUEST_CODE_CHECK_ROUTE_STATUS_SUSPEND_ROUTE:
                if (Config.getInstance().getSettingModule().isTripAppEnabled()) {
                    mBackgroundHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (resultCode == RESULT_OK) {
                                final ITripDetail activeTrip = TripApplication.getInstance().getActiveTrip();
                                if (activeTrip != null) {
                                    long activeTripSid = (activeTrip.isPlannedTrip()) ? activeTrip.getSID() : activeTrip.getActualSID();
                                    sendUpdateTripStatusRequest(activeTripSid, (byte) 5, activeTrip.isPlannedTrip(), activeTrip.getStatus());
                                }
                            } else {
                                final ITripDetail activeTrip = TripApplication.getInstance().getActiveTrip();
                                if (activeTrip != null) {
                                    addViewAction(new IViewAction<View>() {
                                        @Override
                                        public void execute(View view) {
                                            view.showConfirmScreen(mApplicationContext.getString(R.string.trip_detail_end_trip_text, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                                                    mApplicationContext.getString(R.string.trip_check_started_trip_need_completed_when_logout,
                                                    TripApplication.getInstance().getUpperRouteTripStringByTripConfig(), activeTrip.getRouteID()),
                                                    true, mApplicationContext.getString(R.string.btn_yes), mApplicationContext.getString(R.string.btn_no), REQUEST_CODE_CHECK_ROUTE_STATUS_COMPLETED_ROUTE);
                                        }
                                    });
                                }
                            }
                        }
                    });
                }
                break;
            // OK with the trip app enabled ends the active trip with status 6. Any other answer,
            // or a disabled trip app, goes straight to the primary logout screen. OK with no
            // active trip does nothing.
            case REQUEST_CODE_CHECK_ROUTE_STATUS_COMPLETED_ROUTE:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (Config.getInstance().getSettingModule().isTripAppEnabled() && resultCode == RESULT_OK){
                            final ITripDetail activeTrip = TripApplication.getInstance().getActiveTrip();
                            if (activeTrip != null) {
                                long activeTripSid = (activeTrip.isPlannedTrip()) ? activeTrip.getSID() : activeTrip.getActualSID();
                                sendUpdateTripStatusRequest(activeTripSid, (byte) 6, activeTrip.isPlannedTrip(), activeTrip.getStatus());
                            }
                        } else {
                            startToLogout(true);
                        }
                    }
                });
                break;
            // The co-driver's safety answer during a switch. Yes writes a safety remark on the
            // co-driver log before switching. No shows the post-trip requirement notice when a
            // post trip is required for the connected OBC, otherwise a second question confirming
            // the unsafe answer.
            case REQUEST_CODE_CONFIRM_CHANGE_DRIVERS_COMBO_SAFE_TO_OPERATE:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == RESULT_OK) {
                            createVehicleSafetyRemark();

                            changeDriver();
                        } else {
                            InspectionState inspectionState = InspectionState.getInstance();
                            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                            if (inspectionState.isPostTripRequired(linkedObc.isConnected())) {
                                addViewAction(new IViewAction<View>() {
                                    @Override
                                    public void execute(View view) {
                                        //trigger post trip check.
                                        view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_change_driver),
                                                String.format(mApplicationContext.getString(R.string.login_primary_driver_needs_to_complete_post_trip), mLoginApplication.getDriverName()),
                                                true, null, null,
                                                REQUEST_CODE_NO_SAFE_TO_OPERATE);
                                    }
                                });
                            } else {
                                //Check if the prompt needs to show.
                                addViewAction(new IViewAction<View>() {
                                    @Override
                                    public void execute(View view) {
                                        view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_change_driver),
                                                mApplicationContext.getString(R.string.login_confirm_vehicle_or_combination_unsafe_to_operate_prompt),
                                                false, mApplicationContext.getString(R.string.btn_yes), mApplicationContext.getString(R.string.btn_no),
                                                REQUEST_CODE_CHANGE_DRIVER_NO_SAFE_TO_OPERATE_DOUBLE_CONFIRM);
                                    }
                                });
                            }
                        }
                    }
                });
                break;
            // Same decision made during a primary logout. Yes writes the remark and continues with
            // the oilfield check; no shows the post-trip notice or the logout double confirm.
            case REQUEST_CODE_CONFIRM_LOGOUT_DRIVERS_COMBO_SAFE_TO_OPERATE:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == RESULT_OK) {
                            createVehicleSafetyRemark();
                            checkOilfieldOn(mIsPrimaryDriver);
                        } else if (InspectionState.getInstance().isPostTripRequired(VehicleApplication.getLinkedObc().isConnected())) {
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_logout),
                                            String.format(mApplicationContext.getString(R.string.login_primary_driver_needs_to_complete_post_trip), mLoginApplication.getDriverName()),
                                            true, null, null,
                                            REQUEST_CODE_NO_SAFE_TO_OPERATE);
                                }
                            });
                        } else {
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_logout),
                                            mApplicationContext.getString(R.string.login_confirm_vehicle_or_combination_unsafe_to_operate_prompt),
                                            false, mApplicationContext.getString(R.string.btn_yes), mApplicationContext.getString(R.string.btn_no),
                                            REQUEST_CODE_LOGOUT_NO_SAFE_TO_OPERATE_DOUBLE_CONFIRM);
                                }
                            });
                        }
                    }
                });
                break;
            // Yes commits to the unsafe answer and shows the final notice. No returns to the
            // safe-to-operate question, so the two prompts can alternate until one path is taken.
            case REQUEST_CODE_LOGOUT_NO_SAFE_TO_OPERATE_DOUBLE_CONFIRM:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == RESULT_OK) {
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_logout),
                                            mApplicationContext.getString(R.string.login_vehicle_or_combination_unsafe_to_operate),
                                            true, null, null, REQUEST_CODE_LOGOUT_NO_SAFE_TO_OPERATE_PROMPT);
                                }
                            });
                        } else {
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_logout),
                                            String.format(mApplicationContext.getString(R.string.login_confirm_vehicle_or_combination_safe_to_operate),
                                                    mLoginApplication.getCoDriverName()),
                                            false, mApplicationContext.getString(R.string.btn_yes),
                                            mApplicationContext.getString(R.string.btn_no), REQUEST_CODE_CONFIRM_LOGOUT_DRIVERS_COMBO_SAFE_TO_OPERATE);
                                }
                            });
                        }
                    }
                });
                break;
            // After the unsafe notice on logout, trailers are dropped with per-trailer remarks and
            // an inspection entry is written; logout then continues with the oilfield check.
            case REQUEST_CODE_LOGOUT_NO_SAFE_TO_OPERATE_PROMPT:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processVehicleCombinationUnsafe(true);
                        checkOilfieldOn(mIsPrimaryDriver);
                    }
                });
                break;
            // Answer to the oilfield wait prompt. On OK, an end entry is written to the flow
            // driver's log while the oilfield rule still applies, then mOilFieldLogout chooses
            // between continuing logout and confirming the switch. Cancel stops either flow.
            case REQUEST_CODE_DETECT_OILFIELD:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == RESULT_OK) {
                            // Create Oilfield Wait End Driver Log;
                            if (mHosApplication != null && mHosApplication.isOilfieldOn(mIsPrimaryDriver)) {
                                IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                                mDriverLogUtils.createOilfieldDriverLogEntry(driverLog, 3, 1, null);
                                Logger.get().d(LOG_TAG, "result(): created oilfield end driver log entry");
                            }
                            Logger.get().d(LOG_TAG, "Oilfield End Evt");
                            if (mOilFieldLogout) {
                                checkCurrentRouteStopsCompleted(true);
                            } else {
                                confirmSwitch();
                            }
                        }
                    }
                });
                break;
            // Acknowledging the post-trip requirement opens the inspection screen under the login
            // app id; any other answer leaves the flow stopped.
            case REQUEST_CODE_NO_SAFE_TO_OPERATE:
                if (resultCode == RESULT_OK) {
                    addViewAction(new IViewAction<View>() {
                        @Override
                        public void execute(View view) {
                            view.showInspectionScreen(ApplicationID.APP_ID_LOGIN);
                        }
                    });
                }
                break;
            // After a delay is entered, trip data is refreshed on the worker thread with the flag
            // true, whatever the result code.
            case REQUEST_CODE_DELAY:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TripManager.getInstance().refreshTripData(true);
                    }
                });
                break;
            // Switch-side double confirm: yes shows the final unsafe notice, and no returns to the
            // safe-to-operate question.
            case REQUEST_CODE_CHANGE_DRIVER_NO_SAFE_TO_OPERATE_DOUBLE_CONFIRM:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == RESULT_OK) {
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_change_driver),
                                            mApplicationContext.getString(R.string.login_vehicle_or_combination_unsafe_to_operate),
                                            true, null, null, REQUEST_CODE_CHANGE_DRIVER_NO_SAFE_TO_OPERATE_PROMPT);
                                }
                            });
                        } else {
                            addViewAction(new IViewAction<View>() {
                                @Override
                                public void execute(View view) {
                                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_change_driver),
                                            String.format(mApplicationContext.getString(R.string.login_confirm_vehicle_or_combination_safe_to_operate),
                                                    mLoginApplication.getCoDriverName()),
                                            false, mApplicationContext.getString(R.string.btn_yes),
                                            mApplicationContext.getString(R.string.btn_no), REQUEST_CODE_CONFIRM_CHANGE_DRIVERS_COMBO_SAFE_TO_OPERATE);
                                }
                            });
                        }
                    }
                });
                break;
            // After the unsafe notice on a switch, trailer inspections are dropped without
            // per-trailer remarks, because processVehicleCombinationUnsafe writes those only for
            // true. The switch still goes ahead.
            case REQUEST_CODE_CHANGE_DRIVER_NO_SAFE_TO_OPERATE_PROMPT:
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        processVehicleCombinationUnsafe(false);
                        changeDriver();
                    }
                });
                break;
            // Whatever the installer returns, the flow ends as a successful logout and the login
            // screen starts.
            case REQUEST_CODE_INSTALL_APK_UPDATES:
                addViewAction(new IViewAction<View>(){
                    @Override
                    public void execute(View view) {
                        view.finishDisplay();
                        mLoginApplication.setIsSuccessfulLogout(true);
                        mLoginApplication.onStart(view.getContext());
                    }
                });
                break;
            // Each event is followed by a toast naming its kind. Result codes other than OK and
            // Cancel, or the absence of a current OBC, trigger nothing.
            case REQUEST_CODE_TRIGGER_CER_EVENT:
                mBackgroundHandler.post(new Runnable(){
                    @Override
                    public void run() {
                        IObc obc = mContainer.resolve(IObcManager.class).get();
                        if(null != obc) {

                            if (resultCode == RESULT_OK) {
                                Logger.get().d(LOG_TAG, "result(): Triggering manual black box event");
                                obc.createManualBlackBoxExceptionObcEvent();

                                addViewAction(new IViewAction<View>(){
                                    @Override
                                    public void execute(View view) {
                                        view.showToastScreen(mApplicationContext.getString(R.string.driver_info_widget_trigger_event_manual_event_triggered));
                                    }
                                });
                            } else if (resultCode == RESULT_CANCELED) {
                                Logger.get().d(LOG_TAG, "result(): Triggering panic black box event");
                                obc.createPanicBlackBoxExceptionObcEvent();

                                addViewAction(new IViewAction<View>(){
                                    @Override
                                    public void execute(View view) {
                                        view.showToastScreen(mApplicationContext.getString(R.string.driver_info_widget_trigger_event_panic_event_triggered));
                                    }
                                });
                            }

                        }
                    }
                });
                break;
            case REQUEST_CODE_ELD_LOST_CONNECTION_DRIVE:
                addViewAction(new IViewAction<View>(){
                    @Override
                    public void execute(View view) {
                        view.showEldDisconnectedActivity();
                    }
                });
                break;
            case REQUEST_CODE_TERMINATE_YARD_MOVE:
                if (resultCode == RESULT_OK) {
                    HOSApplication.getInstance().applyDefaultYmToDriveSpeedThreshold();
                } else {
                    YardMoveHandler.getInstance().stopYardMove(mDriverLogManager.getDriverLog());
                }
                break;
            // After the duty status prompt, status 0 stops personal conveyance and status 3 stops
            // the yard move. Logout then resumes at the oilfield check. A null log skips the stop
            // but still resumes.
            case REQUEST_CHANGE_DUTY_STATUS:
                if (resultCode == RESULT_OK) {
                    IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                    if (driverLog != null) {
                        if (driverLog.getCurrentDutyStatus() == 0) {
                            PersonalConveyanceHandler.getInstance().stopPersonalConveyance(mDriverLogManager.getDriverLog(), DTDateTime.now(), null, true);
                        } else if (driverLog.getCurrentDutyStatus() == 3) {
                            YardMoveHandler.getInstance().stopYardMove(driverLog);
                        }
                    }
                    checkOilfieldOn(mIsPrimaryDriver);
                }
                break;
            // Only a cancel continues the logout. If the pre-logout check has not run, it runs
            // now; otherwise the flow resumes at the oilfield check. Other answers end the logout
            // here.
            case 4097:
                // answer to the download in progress prompt shown on logout
                mBackgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (resultCode == RESULT_CANCELED) {
                            if (!mPreLogoutCheckDone) {
                                doPreLogoutCheck(mIsPrimaryDriver);
                            } else {
                                checkOilfieldOn(mIsPrimaryDriver);
                            }
                        }
                    }
                });
                break;
        }
    }

    /**
     * Handles a navigation drawer choice by id; isDriving matters only for the switch. Unknown ids
     * just save the drawer layout.
     */
    public void selectDrawerItem(int id, boolean isDriving) {
        switch (id) {
            // A delay needs a current trip that is not completed and at least one in-progress
            // stop, and only the first stop is offered. Otherwise a warning names what is missing.
            case 1: // delay
                final ITripDetail currentTrip = TripApplication.getInstance().getCurrentTrip();
                if (currentTrip != null && !currentTrip.isCompleted()) {
                    final List<IStop> stopList = TripManager.getInstance().getInProgressStop();
                    if (stopList != null && !stopList.isEmpty()) {
                            addViewAction(new IViewAction<View>() {
                            @Override
                            public void execute(View view) {
                                view.showTripDelayScreen(stopList.get(0), REQUEST_CODE_DELAY);
                            }
                        });
                    } else {
                        addViewAction(new IViewAction<View>() {
                            @Override
                            public void execute(View view) {
                                view.saveDrawerLayout();
                                view.showDialogBox(mApplicationContext.getString(R.string.system_state_warn),
                                        mApplicationContext.getString(R.string.trip_add_delay_with_no_inprogress_stop),
                                        null, null);
                            }
                        });
                    }
                } else {
                    addViewAction(new IViewAction<View>() {
                        @Override
                        public void execute(View view) {
                            view.saveDrawerLayout();
                            view.showDialogBox(mApplicationContext.getString(R.string.system_state_warn),
                                    mApplicationContext.getString(R.string.trip_add_delay_with_no_active_route,
                                    TripApplication.getInstance().getLowerRouteTripStringByTripConfig()),
                                    null, null);
                        }
                    });
                }
                break;
            // An unplanned stop can be added only to an in-progress trip with no stop in progress.
            // The no-route warning reuses the delay message text.
            case 6: // add unplanned stop
                final ITripDetail activeTrip = TripApplication.getInstance().getCurrentTrip();
                if (activeTrip != null && activeTrip.isInProgress()) {
                    if (TripApplication.getInstance().hasStopsInProgress()) {
                        addViewAction(new IViewAction<View>() {
                            @Override
                            public void execute(View view) {
                                view.showDialogBox(mApplicationContext.getString(R.string.system_state_warn),
                                        mApplicationContext.getString(R.string.trip_add_unplanned_stop_within_inprogress_stop),
                                        mApplicationContext.getString(R.string.btn_ok), null);
                            }
                        });
                    } else {
                        addViewAction(new IViewAction<View>() {
                            @Override
                            public void execute(View view) {
                                view.showAddUnplannedStopScreen(activeTrip.getID());
                            }
                        });
                    }
                } else {
                    addViewAction(new IViewAction<View>() {
                        @Override
                        public void execute(View view) {
                            view.showDialogBox(mApplicationContext.getString(R.string.system_state_warn),
                                    mApplicationContext.getString(R.string.trip_add_delay_with_no_active_route,
                                    TripApplication.getInstance().getLowerRouteTripStringByTripConfig()),
                                    null, null);
                        }
                    });
                }
                break;
            // While driving, the switch is refused with a notice whose -1 code gives result()
            // nothing to do. The message has three resource strings: the not-available line, then
            // the reason followed by the driving requirement, then a trailing newline.
            case 5: // switch driver
                if (isDriving) {
                    final String title = IgnitionApp.getStringByResId(R.string.login_list_item_switch);
                    final String content = String.format("%1$s\n%2$s%3$s\n",
                            mApplicationContext.getString(R.string.login_option_list_not_available),
                            mApplicationContext.getString(R.string.login_option_list_reason),
                            mApplicationContext.getString(R.string.login_option_list_must_not_be_driving_duty_status));
                    addViewAction(new IViewAction<View>() {
                        @Override
                        public void execute(View view) {
                            view.showConfirmScreen(title, content, true, null, null, -1);
                        }
                    });
                } else {
                    checkIfDriverCanChange();
                }
                break;

            // Code 1 equals REQUEST_CODE_CO_LOGIN, so a successful login restarts the dashboard in
            // result().
            case 2: // co-driver login
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showLoginScreen("LoginActivity.INTENT_ACTION_CO_LOGIN", 1);
                    }
                });
                break;

            // With the integration flag on, logout from the drawer is refused with a long toast,
            // and the co-driver item below does the same.
            case 3: // logout driver
                if(!IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
                    performActionLogout();
                }
                else{
                    String message = IgnitionApp.getStringByResId(R.string.logout_using_drive_message);
                    Toast.makeText(IgnitionApp.getContext(), message, Toast.LENGTH_LONG).show();
                }
                break;
            case 4: // logout co-driver
                if (!IgnitionGlobals.isMilesAheadIntegrationEnabled()) {
                    performActionCoLogout();
                }
                else{
                    String message = IgnitionApp.getStringByResId(R.string.logout_using_drive_message);
                    Toast.makeText(IgnitionApp.getContext(), message, Toast.LENGTH_LONG).show();
                }
                break;
            case 8: // MilesAhead head unit
                Context aContext = mApplicationContext;
                // If the package is not installed this intent is null, and nothing is started.
                Intent enteredIntent = aContext.getPackageManager().getLaunchIntentForPackage(IgnitionGlobals.getMilesAheadPackageName());
                if (enteredIntent != null) {
                    mApplicationContext.startActivity(enteredIntent);
                }
                break;
            case 7: // performance monitoring
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showPerformanceMonitoringSummaryScreen();
                    }
                });
                break;
            case 29: // ELD disconnected screen
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showEldDisconnectedActivity();
                    }
                });
                break;
            default:
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.saveDrawerLayout();
                    }
                });
                break;
        }
    }

    /**
     * Runs on the worker thread after the pre-trip step. It clears the trailer-after-tractor flag
     * when that option is configured and handles a pending shipping info prompt once by clearing
     * its flag. It then re-allows the new routes dialog, saves the drawer and, for a mobile API
     * login, reports the login result.
     */
    public void checkPreTripTractorOrTrailer() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                DvirApplication dvirApp = (DvirApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
                if (dvirApp != null) {
                    if (Config.getInstance().getDvirModule().isAllowPreTripTrailerAfterPreTripTractor() &&
                            dvirApp.inspectTrailerAfterTractor()) {
                        dvirApp.setInspectTrailerAfterTractor(false);
                    }
                    if (dvirApp.isNeedPromptShippingInfo()) {
                        dvirApp.setNeedPromptShippingInfo(false);
                        TripApplication tripApp = (TripApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_TRIP);
                        boolean isTripAppEnabled = Config.getInstance().getSettingModule().isTripAppEnabled();
                        // Example: trip app enabled with no accepted or active route asks for a
                        // route id first, and that result reruns the shipping check. Trip app
                        // disabled goes straight to the shipping check, and an existing route
                        // skips both.
                        if (!isTripAppEnabled || (tripApp != null && !tripApp.hasAcceptedOrActiveRoute())) {
                            // retrieve route info;
                            if (isTripAppEnabled && !tripApp.hasAcceptedOrActiveRoute()) {
                                addViewAction(new IViewAction<View>() {
                                    @Override
                                    public void execute(View view) {
                                        view.showEnterRouteIdScreen(false, false, REQUEST_CODE_RETRIEVE_TRIP_BY_ROUTE_ID);
                                    }
                                });
                            } else {
                                checkAndShowShippingInfoEntryScreen();
                            }
                        }
                    }
                }

                // Runs whether or not the DVIR application exists.
                if (TripApplication.getInstance() != null) {
                    TripApplication.getInstance().setIsCanShowAssignedNewRoutesDialog(true);
                }
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.saveDrawerLayout();
                    }
                });

                if (mLoginApplication.isMobileApiLoggingIn()){
                    mLoginApplication.setLoginResults(0);  //Login successful
                }

            }
        });
    }

    /**
     * True only when the OBC link is connected, the vehicle is not moving and AVL data has arrived
     * since the last disconnect.
     */
    public boolean isTimeToShowEldDisconnectedMessage(){
       return VehicleApplication.getLinkedObc().isConnected()  && ! VehicleApplication.getInstance().isInMotion() && mAvlDataState == AvlDataState.KNOWN;
    }

    /**
     * Called back by the prompt checker. A missing driver or an ELD-exempt driver never sees the
     * message.
     */
    @Override
    public void onShowPrompt(boolean shouldAddOrUpdateNoti) {

        Driver aDriver = LoginApplication.getInstance().getDriver();
        if(null == aDriver || aDriver.isEldExempt())
            return;

        addViewAction(new IViewAction<View>() {
            @Override
            public void execute(View view) {
                view.showEldDisconnectedMessage(shouldAddOrUpdateNoti);
            }
        });

    }

    /**
     * Builds a prompt checker from the current driver log, the active session and the linked OBC,
     * and runs it with the after-BT-failure reason; that check may call onShowPrompt. With no
     * driver log, it returns before the flag is set.
     */
    private void checkAssociatedVehicleAfterBtFailure() {
        IDriverLog driverLog = mDriverLogManager.getDriverLog();
        if (driverLog == null)
            return;
            mHadBtFailure = true;
            EldDisconnectedPromptCheckerInteractor promptCheckerInteractor =
                    new EldDisconnectedPromptCheckerInteractor(this,
                            new EldDisconnectedPromptCheckerRepository(VehicleApplication.getInstance(),
                                    driverLog, mLoginApplication.getActiveDriverSession(),
                                    VehicleApplication.getLinkedObc()));

            promptCheckerInteractor.checkAssociatedVehicleAfterLogin(EldDisconnectedPromptCheckerInteractor.OnCanShowPrompt.PromptReason.AFTER_BT_FAILURE);

            // With a BT prompt pending, the integration flag on and a yard move active, a driver
            // action event for the yard move termination prompt is posted on the bus.
            if (promptCheckerInteractor.hasBtPromptToShow()) {
                if (IgnitionGlobals.isMilesAheadIntegrationEnabled() && YardMoveHandler.getInstance().isYardMoveActive()) {
                    mPubSub.post(new DriverActionRequired(
                            "", "com.dorderix.hos.ui.action.HOS_ACTION_HOS_YARD_MOVE_TERMINATION_BLUETOOTH_PROMPT",
                            3));
                }
            }
    }

    /**
     * Last gate before the logout screen, skipped entirely when the trip app is disabled.
     * Co-driver logouts and primary logouts with no active trip go straight on. A primary with an
     * active trip continues only when all stops are done or the session is offline; otherwise the
     * suspend-or-complete screen opens and its result resumes the flow.
     */
    private void checkCurrentRouteStopsCompleted(final boolean isPrimary) {
        if (Config.getInstance().getSettingModule().isTripAppEnabled()) {
            final ITripDetail activeStartedTrip = TripApplication.getInstance().getActiveTrip();
            if (!isPrimary || activeStartedTrip == null) {
                startToLogout(isPrimary);
                return;
            }
            if (activeStartedTrip.areAllStopsCompleted() || IgnitionSession.getInstance().isOffline(isPrimary)) {
                startToLogout(true);
            } else {
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showTripSuspendOrCompleteScreen(activeStartedTrip, REQUEST_CODE_CHECK_ROUTE_STATUS_COMPLETED_OR_SUSPEND_ROUTE);
                    }
                });
            }
        } else {
            startToLogout(isPrimary);
        }
    }

    /**
     * Opens the logout process screen with confirmation on, no forced logout and generation 0; its
     * result returns as REQUEST_CODE_LOGOUT.
     */
    private void startToLogout(final boolean isPrimary) {
        addViewAction(new IViewAction<View>() {
            @Override
            public void execute(View view) {
                view.showLogoutProcessScreen(isPrimary, true, false, 0, REQUEST_CODE_LOGOUT);
            }
        });
    }

    /**
     * Switches the active driver first, then closes every view above the dashboard and restarts it
     * so the screen shows the new driver's data.
     */
    private void changeDriver() {
        mLoginApplication.switchDriver();
        AppViewHandler.getInstance().finishViewsUntilGivenView(DashboardViewModel.this);
        addViewAction(new IViewAction<View>() {
            @Override
            public void execute(View v) {
                v.finishDisplay();
                DashboardApplication da = (DashboardApplication)(ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD));
                da.startScreen(v.getContext());
            }
        });
    }

    /**
     * Queues the wait screen, whose action fires mDisplayWait once shown, then builds the status
     * request. Only statuses 5 and 6 have their response handled; any other status leaves the wait
     * screen open. All callers in this class run it on the worker thread.
     */
    private void sendUpdateTripStatusRequest(long tripSid, byte tripStatus, boolean isPlanned, byte oldStatus) {
        addViewAction(new IViewAction<View>() {
            @Override
            public void execute(View view) {
                view.showWaitScreen(mApplicationContext.getString(R.string.trip_update_trip_status_wait_view_prompt,
                        "", TripApplication.getInstance().getLowerRouteTripStringByTripConfig()), UPDATE_ROUTE_STATUS_WAIT_SCREEN_VIEW_ID);
                mDisplayWait.fireEvent();
            }
        });
        HostTripStatus reqTripStatus = new HostTripStatus();
        reqTripStatus.update(tripSid, tripStatus, isPlanned, oldStatus);
        // 5: suspended, 6: completed
        if(reqTripStatus.getTripStatus() == 5 ||
                reqTripStatus.getTripStatus() == 6) {
            processUpdateTripStatusResult(reqTripStatus.getHttpResponse(), reqTripStatus.getTripStatus());
        }
    }

    /**
     * Entry point for the primary driver's logout. It is refused while a duty status change is
     * running, and refused with a notice when the selected status is 2. Otherwise it resets the
     * flow state for the primary driver, starts the chain and, in co-login when the primary is not
     * active, asks that driver to authenticate.
     */
    private void performActionLogout() {
        DriverSession driverSession = mLoginApplication.getDriverSession();
        if (driverSession.getDutyStatusChanging()) {
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showToastScreen(mApplicationContext.getString(R.string.hos_cannot_logout_while_status_is_updating));
                }
            });
        } else if(driverSession.getSelectedDutyStatus() == 2) {
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_fail_logout),
                            mApplicationContext.getString(R.string.login_confirm_dialog_msg_fail_logout_while_driving),
                            true, mApplicationContext.getString(R.string.btn_ok), null, -1);
                }
            });
        } else {
            // Both fields must be set before logout() because every later step reads them instead
            // of parameters.
            mPreLogoutCheckDone = false;
            mIsPrimaryDriver = true;
            logout(true);
            authenticateInActiveDriver(mIsPrimaryDriver);
        }
    }

    /**
     * Co-driver counterpart: only a running duty status change blocks it, and the selected status
     * is not checked.
     */
    private void performActionCoLogout() {
        if (mLoginApplication.getCoDriverSession().getDutyStatusChanging()) {
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showToastScreen(mApplicationContext.getString(R.string.hos_cannot_logout_while_status_is_updating));
                }
            });
        } else {
            mPreLogoutCheckDone = false;
            mIsPrimaryDriver = false;
            logout(false);
            authenticateInActiveDriver(mIsPrimaryDriver);
        }
    }

    /**
     * Marks the check done first, so even an early return counts. It returns without a prompt when
     * the driver log or its id is missing. For the primary with DVIR available, it asks for a
     * safety confirm in co-login with a pending pre-trip and no kept vehicle, or warns about a
     * missing post trip. Otherwise it goes to the oilfield check with mIsPrimaryDriver, which both
     * entry points set to match isPrimary.
     */
    private void doPreLogoutCheck(final boolean isPrimary) {
        mPreLogoutCheckDone = true;

        ApplicationManager aApplicationManager = ApplicationManager.getInstance();

        IDriverLog driverLog = mDriverLogManager.getDriverLog(isPrimary);
        if (driverLog == null || driverLog.getDriverId() == null)
            return;
        String driverId = driverLog.getDriverId();
        if (!isPrimary) {
            mLoginApplication.startCoDriverLogOut();
        }
        boolean isDvirAppEnabled = aApplicationManager.isAppAvailable(ApplicationID.APP_ID_DVIR);
        // The click time is recorded before any prompt is shown.
        mLoginApplication.setLogoutClickedTimestamp(DTDateTime.now());
        if (isDvirAppEnabled && isPrimary && mLoginApplication.isCoLogin() &&
                InspectionState.getInstance().hasPendingInspectionsWithPreTripOn() &&
                !VehicleApplication.getInstance().isKeepSameVehicle(driverId)) {
            // Check vehicle safety
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_logout),
                            String.format(mApplicationContext.getString(R.string.login_confirm_vehicle_or_combination_safe_to_operate), mLoginApplication.getCoDriverName()),
                            false, mApplicationContext.getString(R.string.btn_yes), mApplicationContext.getString(R.string.btn_no), REQUEST_CODE_CONFIRM_LOGOUT_DRIVERS_COMBO_SAFE_TO_OPERATE);
                }
            });
        } else if (isDvirAppEnabled && isPrimary &&
                InspectionState.getInstance().isPostTripRequired(VehicleApplication.getLinkedObc().isAssociatedToDriver())) {
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_logout),
                            mApplicationContext.getString(R.string.login_confirm_dialog_msg_no_post_trip_inspection),
                            false, mApplicationContext.getString(R.string.btn_yes), mApplicationContext.getString(R.string.btn_no),
                            REQUEST_CODE_CONFIRM_DRIVER_LOGOUT_NOT_POST_INSPECTION);
                }
            });
        } else {
            checkOilfieldOn(mIsPrimaryDriver);
        }
    }

    /**
     * Opens the HOS duty status prompt on the view's activity; the answer returns as
     * REQUEST_CHANGE_DUTY_STATUS. Without an HOS application nothing happens.
     */
    private void promptForDutyStatusChange(final boolean isPrimary, final int dutyStatus) {
        if (mHosApplication != null) {
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    mHosApplication.promptForDutyStatusChange(view.getActivity(), dutyStatus, REQUEST_CHANGE_DUTY_STATUS, isPrimary);
                }
            });
        }
    }

    /**
     * Records an unsafe vehicle or combination. Pending trailer inspections are removed, with a
     * drop-trailer remark per trailer on the current driver log only when isPrimary is true. If a
     * co-driver log exists, an inspection entry is written to it from the last validated AVL. The
     * inspection-done state is cleared in every case.
     */
    private void processVehicleCombinationUnsafe(boolean isPrimary) {
        //Update trailer safety for trailer inspection
        InspectionState inspectionState = InspectionState.getInstance();
        if (inspectionState.hasPendingTrailerInspections()) {
            if (isPrimary) {
                List<InspectTrailer> list = inspectionState.getInspectTrailers();
                IDriverLog driverLog = mDriverLogManager.getDriverLog();
                for (InspectTrailer trailer : list) {
                        String remark = IgnitionApp.getContext().getString(R.string.inspection_hos_trailer_remark_drop_trailer, trailer.getTrailer().getName());
                        mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, 13, 131, remark);
                }
            }
            inspectionState.removeAllTrailers();
        }

        IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
        if (driverLog != null) {
            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            int hosRuleId = driverLog.getLastHosRuleId();
            AvlData lastKnownLocation = IgnitionGlobals.getValidatedAvl();
            GpsLocation lastObcGps = null;
            int state = GpsLocation.GPS_STATE_CODE_INVALID_VALUE;
            float odometer = 0;
            // Without validated AVL, the odometer stays 0 and the state invalid. A GPS location is
            // attached only when the AVL has valid GPS.
            if (lastKnownLocation != null) {
                odometer = lastKnownLocation.getOdometer();
                if (lastKnownLocation.hasValidGps()) {
                    state = lastKnownLocation.getStateCode();
                    lastObcGps = new GpsLocation(lastKnownLocation.getLatitude(), lastKnownLocation.getLongitude(), state);
                }
            }
            boolean hosDefect = false;
            Config config = Config.getInstance();
            boolean trailerInventory = config.getDvirModule().isTrailerInventory();

            // A rule id of -1 is replaced by the default rule for this log and state code.
            if (hosRuleId == -1) {
                hosRuleId = HOSApplication.getDefaultHOSRule(driverLog, state);
            }
            mDriverLogUtils.createInspectionDriverLogEntry(driverLog, DTDateTime.now(), 0, 1, true, linkedObc.getObcDeviceId(),
                    null, trailerInventory, hosRuleId, "", 0, "", odometer, "", state, lastObcGps, hosDefect, 0, false);
        }
        inspectionState.clearInspectionDone();
    }

    /**
     * First step of the logout chain. Outside co-login, a running download shows a prompt with
     * code 4097 and the flow resumes from its answer. Otherwise the pre-logout check runs once,
     * and later passes go straight to the oilfield check.
     */
    private void logout(boolean isPrimaryDriver) {
        if ( (! mLoginApplication.isCoLogin()) && OTAApplication.getInstance().isAppDownloading()) {
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showConfirmScreen(mApplicationContext.getString(R.string.login_title_logout),
                            mApplicationContext.getString(R.string.login_wait_txt_download_in_progress_content),
                            false, mApplicationContext.getString(R.string.btn_ok), mApplicationContext.getString(R.string.btn_cancel), 4097);
                }
            });
        } else if (!mPreLogoutCheckDone) {
            doPreLogoutCheck(isPrimaryDriver);
        } else {
            checkOilfieldOn(isPrimaryDriver);
        }
    }

    /**
     * When the oilfield wait applies, the flow is marked as a logout and the driver is asked, with
     * the answer returning as REQUEST_CODE_DETECT_OILFIELD. Otherwise the active trip is checked
     * next.
     */
    private void checkOilfieldOn(final boolean isPrimaryDriver) {
        if (isDriveOilfieldOn(isPrimaryDriver)) {
            mOilFieldLogout = true;
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showConfirmAlignLeftScreen(mApplicationContext.getString(R.string.login_title_logout),
                            mApplicationContext.getString(R.string.notification_hos_logout_oilfiled_content),
                            false, mApplicationContext.getString(R.string.btn_ok),
                            mApplicationContext.getString(R.string.btn_cancel), REQUEST_CODE_DETECT_OILFIELD);
                }
            });
        } else {
            checkCurrentRouteStopsCompleted(isPrimaryDriver);
        }
    }

    /**
     * False whenever the HOS app is disabled. Otherwise the chosen driver needs all three: an
     * oilfield HOS rule, the oilfield wait on in the last HOS results, and a break duty status on
     * that driver's log.
     */
    private boolean isDriveOilfieldOn(boolean isPrimary) {
        if (!Config.getInstance().getSettingModule().isEnabledHOSApp()) {
            return false;
        }
        if (isPrimary) {
            IDriverLog log = mDriverLogManager.getDriverLog();
            return mHosApplication.getDriverHosRule().isOilfieldRule() &&
                    mLoginApplication.getDriverSession().getLastHOSResults().isOilfieldWaitOn() &&
                    DutyStatus.isBreak(log.getCurrentDutyStatus());
        } else {
            IDriverLog coLog = mDriverLogManager.getCoDriverLog();
            return mHosApplication.getCoDriverHosRule().isOilfieldRule() &&
                    mLoginApplication.getCoDriverSession().getLastHOSResults().isOilfieldWaitOn() &&
                    DutyStatus.isBreak(coLog.getCurrentDutyStatus());
        }
    }

    /**
     * A switch is checked only against the primary driver's oilfield wait. When it applies, the
     * flow is flagged as a primary switch and the same oilfield prompt used at logout is shown;
     * otherwise the switch confirmation follows.
     */
    private void checkIfDriverCanChange() {
        if (isDriveOilfieldOn(true)) {
            mOilFieldLogout = false;
            mIsPrimaryDriver = true;
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showConfirmAlignLeftScreen(mApplicationContext.getString(R.string.login_title_logout),
                            mApplicationContext.getString(R.string.notification_hos_logout_oilfiled_content),
                            false, mApplicationContext.getString(R.string.btn_ok),
                            mApplicationContext.getString(R.string.btn_cancel), REQUEST_CODE_DETECT_OILFIELD);
                }
            });
        } else {
            confirmSwitch();
        }
    }

    /**
     * Names the co-driver in the question; a yes returns as REQUEST_CODE_SWITCH.
     */
    private void confirmSwitch() {
        final String message = String.format(mApplicationContext.getString(R.string.login_confirm_notice_change_driver), mLoginApplication.getCoDriverName());
        final String title = mApplicationContext.getString(R.string.login_title_change_driver);
        final String posButton = mApplicationContext.getString(R.string.btn_yes);
        final String negButton = mApplicationContext.getString(R.string.btn_no);
        addViewAction(new IViewAction<View>() {
            @Override
            public void execute(View view) {
                view.showConfirmScreen(title, message, false, posButton, negButton, REQUEST_CODE_SWITCH);
            }
        });
    }

    /**
     * Shows the shipping info screen only when there are no shipping records and either the trip
     * app is disabled or no accepted or active route exists.
     */
    private void checkAndShowShippingInfoEntryScreen() {
        TripApplication tripApp = TripApplication.getInstance();
        boolean isTripEnabled = Config.getInstance().getSettingModule().isTripAppEnabled();
        if ( ! ShippingList.getInstance().hasShippingInfoRecords() &&
                (!isTripEnabled || (tripApp != null && !tripApp.hasAcceptedOrActiveRoute()))) {
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                    view.showShippingInfoScreen(false);
                }
            });
        }
    }

    /**
     * Waits up to DISPLAY_WAIT_TIMEOUT for the wait screen, closes it and acts on the response
     * status. Success applies the change locally and opens the primary logout screen. Statuses 90
     * and 93 apply end or suspend locally anyway, then show a notice whose result continues
     * logout. No connection or any other status only warns, so the logout stops there.
     */
    private void processUpdateTripStatusResult(HttpResponse response, byte tripRequestStatus) {
        mDisplayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT);
        AppViewHandler.getInstance().finishView(UPDATE_ROUTE_STATUS_WAIT_SCREEN_VIEW_ID);
        switch (response.getResponseStatus()) {
            case 0: // success
                TripApplication tripApplication = TripApplication.getInstance();
                if (tripApplication != null) {
                    if (tripRequestStatus == 6) {
                        tripApplication.endCurrentActiveTrip();
                    } else if (tripRequestStatus == 5) {
                        tripApplication.suspendTrip(tripApplication.getActiveTrip());
                    }
                }
                startToLogout(true);
                break;
            case 90: { // already completed
                TripApplication.getInstance().endCurrentActiveTrip();
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showConfirmScreen(mApplicationContext.getString(R.string.trip_end_trip_failed_confirm_screen_title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                                mApplicationContext.getString(R.string.trip_update_trip_status_trip_is_already_completed, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                                true, null, null, REQUEST_CODE_UPDATE_ROUTE_STATUS_FAILED);
                    }
                });
                break;
            }
            case 93: { // already suspended
                TripApplication tripApp = TripApplication.getInstance();
                tripApp.suspendTrip(tripApp.getActiveTrip());
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showConfirmScreen(mApplicationContext.getString(R.string.trip_suspend_trip_failed_confirm_screen_title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                                mApplicationContext.getString(R.string.trip_update_trip_status_trip_is_already_suspended, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()),
                                true, null, null, REQUEST_CODE_UPDATE_ROUTE_STATUS_FAILED);
                    }
                });
                break;
            }
            case -2: // no data connection
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showDialogBox(mApplicationContext.getString(R.string.msg_warn_txt),
                                mApplicationContext.getString(R.string.trip_retrieve_by_routeId_no_network_prompt),
                                null, null);
                    }
                });
                break;
            default:
                addViewAction(new IViewAction<View>() {
                    @Override
                    public void execute(View view) {
                        view.showDialogBox(mApplicationContext.getString(R.string.msg_warn_txt),
                                mApplicationContext.getString(R.string.trip_retrieve_by_routeId_server_offline_prompt),
                                null, null);
                    }
                });
        }
        Logger.get().d(LOG_TAG, "processUpdateTripStatusResult(): updated trip status to completed and response code: " + response);
    }

    /**
     * Writes a safety confirmation remark to the co-driver log, if one exists, naming the vehicle
     * and each inspected trailer joined by slashes. Example: vehicle T1 with trailers A and B
     * gives T1/A/B.
     */
    private void createVehicleSafetyRemark() {
        IDriverLog driverLog = mDriverLogManager.getCoDriverLog();
        if (driverLog != null) {
            final StringBuilder sb = new StringBuilder(VehicleApplication.getLinkedObc().getVehicleName());
            List<InspectTrailer> trailers = InspectionState.getInstance().getInspectTrailers();
            for (InspectTrailer trailer : trailers) {
                sb.append(String.format("/%s", trailer.getTrailer().getName()));
            }

            String remark = mApplicationContext.getString(R.string.event_remark_type_vehicle_safety_confirm, sb);
            mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(driverLog, DTDateTime.now(), 9, remark);
        }
    }

    /**
     * Acts only in co-login when the driver being logged out is not the active one. That driver's
     * session becomes active and the authentication screen opens; otherwise nothing happens.
     */
    private void authenticateInActiveDriver(boolean isPrimary) {
        if (LoginApplication.getInstance().isCoLogin() &&
                (isPrimary != mLoginApplication.isPrimaryDriverActive())){
            // Operation require active driver authentication.
            mLoginApplication.setActiveDriverSession(mLoginApplication.getDriverSession(isPrimary));
            addViewAction(new IViewAction<View>() {
                @Override
                public void execute(View view) {
                   Intent intent = new Intent(view.getContext(), ActiveDriverAuthenticationActivity.class);
                   view.getContext().startActivity(intent);
                }
            });
        }
    }


}
