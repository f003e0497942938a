/*
 * Runs an inspection as a small state machine. The steps run as tasks posted to a background
 * handler and reach the screen only through queued view actions. Work enters through start(), menu
 * clicks and result(); result() gets each sub-screen's request and result code and picks the next
 * step, usually through goState(). Along the way the code picks the inspection item, links or
 * unlinks the vehicle, finds a location, asks about defects and safety, and shows a confirm
 * screen, saving each choice in the shared DvirApplication and InspectionState. Steps that block
 * show a wait screen tagged with a UUID and use a WaitEvent handshake before closing it, and the
 * menu of items is rebuilt and published through LiveData after each task.
 */
package com.pelrarel.ignition.application.dvir.view.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.common.contract.inspect.ITrailer;
import com.dorderix.container.Logger;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.utility.GenUtils;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.WaitEvent;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.dvir.view.IInspectionConfirmContract;
import com.pelrarel.ignition.application.dvir.view.IInspectionContract;
import com.pelrarel.ignition.application.dvir.view.form.InspectionFormMessageEditActivity;
import com.pelrarel.ignition.application.dvir.worker.CreateInspectionFormMessageWorker;
import com.pelrarel.ignition.application.dvir.worker.DvirCanadaInspectionDetector;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.paperlog.PaperLogMode;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.view.HOSDSManualLocationActivity;
import com.pelrarel.ignition.application.hos.worker.RadiusChecker;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.worker.RetrieveVideoSettings;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.worker.StopObc;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectTrailer;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.ipcevent.PaperLogModeChangedEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.service.task.NetTask;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Holds no view reference. It queues IViewAction callbacks through the inherited addViewAction for
 * an IInspectionContract.View to run. start() writes mInspectionItemsMode and mAppId on the
 * caller's thread before it posts, so the posted task and every later task read those values.
 */
public class InspectionViewModel extends BaseViewModel<IInspectionContract.View>
{
    private static final String LOG_TAG = InspectionViewModel.class.getSimpleName();

    /**
     * Step ids sent to goState(). STATE_UNKNOWN and any value not listed there fall to its default
     * branch, which closes the display. STATE_FREE_INPUT_TRAILER and
     * STATE_INPUT_PART_OF_TRAILER_NAME lead to the same trailer-selector step; what tells them
     * apart later is the item's trailer inspection mode, not the state.
     */
    private static final int STATE_UNKNOWN                      = 0;
    private static final int STATE_SELECT_TRACTOR               = 1;
    private static final int STATE_SHOW_PREV_INSPECTION         = 2;
    private static final int STATE_ASK_DEFECTS                  = 3;
    private static final int STATE_FREE_INPUT_TRAILER           = 4;
    private static final int STATE_INPUT_PART_OF_TRAILER_NAME   = 5;
    private static final int STATE_ASK_IS_SAFE                  = 6;
    private static final int STATE_RETRIEVE_VIDEO_SETTINGS      = 7;

    // Screen Integration ID's
    private static final UUID CAMERA_WAIT_SCREEN_UUID               = UUID.randomUUID();
    /**
     * Each UUID here and the camera one above is made once when the class loads and is shared by
     * every instance. showWaitScreen tags a wait screen with one, and AppViewHandler.finishView
     * closes the screen with the same id, so each blocking step closes the screen it opened.
     */
    private static final UUID ASSOCIATE_WAIT_SCREEN_UUID            = UUID.randomUUID();
    private static final UUID DISASSOCIATE_WAIT_SCREEN_UUID         = UUID.randomUUID();
    private static final UUID POST_TRIP_COMMANDED_STOP_WAIT_SCREEN_UUID = UUID.randomUUID();

    /**
     * Item ids for OptionListItem menu entries. OPTION_INSPECT entries carry an InspectionItem as
     * data. processMenuSelection ignores OPTION_SEPARATOR entries. The drop-trailer entry uses the
     * literal id 3, which postProcessMenuSelection matches.
     */
    private static final int OPTION_INSPECT = 1;
    private static final int OPTION_SEPARATOR = 2;

    // Whether the defects screen has already been shown for the current inspection.
    private boolean mHasShownDefectsScreen = false;
    /**
     * Bluetooth address from the last failed vehicle connection. A retry scans for it when it has
     * content, and for the linked device id otherwise.
     */
    private String mReconnectBtAddress = "";

    /**
     * Slept only after the wait screen's event has fired. With DISPLAY_WAIT_TIMEOUT, a blocking
     * step waits at most 5000 ms for the event plus 500 ms after it, on top of the work it does.
     */
    private static final long PAUSE_THREAD_TIME = 500;      // 500 ms.
    /**
     * Longest time a background step waits for its wait screen to fire the WaitEvent. On timeout
     * the step goes on anyway, still tries to close the screen by its UUID, and logs whether that
     * worked.
     */
    private static final long DISPLAY_WAIT_TIMEOUT = 5000;  // 5 secs.

    // UI Variable
    private final BackgroundHandler mBackgroundHandler;
    /**
     * Used here only to close wait screens by UUID from the background thread, after the screen
     * was opened through a queued view action.
     */
    private final AppViewHandler mAppViewHandler;

    /**
     * Backs getMenuListLiveData(). updateMenuItems() fills it with postValue, so the background
     * handler can write it.
     */
    private final MutableLiveData<List<OptionListItem>> mMenuListLiveData;

    /**
     * Chooses which menu entries are built and how a pick ends. Mode 1 builds hook entries and
     * hooks a picked trailer, then closes. Mode 2 builds post-trip trailer entries and drops the
     * picked trailer in postProcessMenuSelection. Any other value builds the vehicle set.
     * showTrailerSelector uses 'inspected' wording only for mode 0.
     */
    private int mInspectionItemsMode = 0;
    /**
     * Start time of the current inspection. processMenuSelection sets it, then
     * postProcessMenuSelection sets it again, moved 15 seconds ahead for post-trip tractors.
     * prepareShowTrailerSelector and prepareShowPreviousInspection pass it to
     * MobileGPSRequestManager to judge whether the cached mobile location is fresh enough.
     */
    private DTDateTime mInspectionStart;

    // Internal Variables
    private final ApplicationManager mApplicationManager;
    private final VehicleApplication mVehicleApplication;
    private final DvirApplication mDvirApplication;
    private final LoginApplication mLoginApplication;
    /**
     * The item being inspected. Only postProcessMenuSelection sets it, and it hands the same
     * object to mDvirApplication.setSelectedInspectItem. Most later steps read it without a null
     * check, so they depend on a selection having been made first.
     */
    private InspectionItem mSelectedInspectItem;
    /**
     * Shared InspectionState singleton. Menu building reads it, and processMenuSelection and
     * onCleared start and cancel the inspection through it.
     */
    private InspectionState mInspectionState;


    /**
     * Caller id from start(). APP_ID_VEHICLE and APP_ID_API pick the entry path. APP_ID_API also
     * makes finishView send the completion broadcast. APP_ID_DASHBOARD can keep the screen open
     * after the confirm screen.
     */
    private int mAppId;
    /**
     * HOS rule saved when the short-haul location prompt is shown. If the driver rejects that
     * location, a non-null value here makes result() call switchToFallbackRule.
     */
    private IHosRule mShortHaulIHosRule;

    /**
     * Sends an in-process broadcast through LocalBroadcastManager with the API-completed action
     * and the app id as an int extra. Only receivers registered with that LocalBroadcastManager in
     * this process get it. finishView calls it when the caller was the Mobile API.
     */
    public static void notifyApiActivityProcessHasBeenCompleted(Context context, int appId)
    {
        Intent intent = new Intent("DvirApplication.ACTION_API_COMPLETED");
        intent.putExtra("IInspectionContract.KEY_APP_ID", appId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Looks up the application singletons and starts the background handler, which onCleared
     * stops. The null checks run in order: vehicle, DVIR, login. Because of the else-if chain,
     * only the first missing one logs and queues a finishDisplay action.
     */
    public InspectionViewModel(Application application)
    {
        super(application);

        mBackgroundHandler = new BackgroundHandler("InspectionViewModel");
        // Started here because start(), result() and menuSelectionClick() post to it right away.
        mBackgroundHandler.start();

        mAppViewHandler = AppViewHandler.getInstance();

        mMenuListLiveData = new MutableLiveData<>();

        mApplicationManager = ApplicationManager.getInstance();
        mVehicleApplication = (VehicleApplication) mApplicationManager.getApplicationById(ApplicationID.APP_ID_VEHICLE);
        mDvirApplication = (DvirApplication) mApplicationManager.getApplicationById(ApplicationID.APP_ID_DVIR);
        mLoginApplication = LoginApplication.getInstance();
        mInspectionState = InspectionState.getInstance();

        if (mVehicleApplication == null)
        {
            Logger.get().w(LOG_TAG, "InspectionViewModel(): Invalid state. Inspection activity started without Vehicle application available.");

            addViewAction(new IViewAction<IInspectionContract.View>()
            {
                @Override
                public void execute(IInspectionContract.View view)
                {
                    view.finishDisplay();
                }
            });
        }
        else if (mDvirApplication == null)
        {
            Logger.get().w(LOG_TAG, "InspectionViewModel(): Invalid state. Inspection activity started without DVIR application available.");

            addViewAction(new IViewAction<IInspectionContract.View>()
            {
                @Override
                public void execute(IInspectionContract.View view)
                {
                    view.finishDisplay();
                }
            });
        }
        else if (mLoginApplication == null)
        {
            Logger.get().w(LOG_TAG, "InspectionViewModel(): Invalid state. Inspection activity started without Login application available.");

            addViewAction(new IViewAction<IInspectionContract.View>()
            {
                @Override
                public void execute(IInspectionContract.View view)
                {
                    view.finishDisplay();
                }
            });
        }
    }

    public LiveData<List<OptionListItem>> getMenuListLiveData()
    {
        return mMenuListLiveData;
    }

    /**
     * The two fields are stored before the task is posted, so that task and all later ones see
     * them. With APP_ID_VEHICLE it opens the previous-inspection screen directly. With APP_ID_API
     * it runs the supplied item as if it were picked from the menu. Otherwise, shortWay 1 builds
     * an item on its own. In any other case it only publishes the menu.
     */
    public void start(final int inspectionItemsMode, final int shortWay, final int appId,
                      final InspectionItem inspectionItem)
    {
        mInspectionItemsMode = inspectionItemsMode;
        mAppId = appId;

        // Run in background.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (mAppId == ApplicationID.APP_ID_VEHICLE)
                {
                    retrievePreviousInspection();
                }
                else if (mAppId == ApplicationID.APP_ID_API)
                {
                    // A missing item from the API closes the view straight away, without the
                    // completion broadcast that finishView sends.
                    if (inspectionItem != null)
                    {
                        // Wrapping the item as an OPTION_INSPECT entry sends it down the same path
                        // as a menu click, so processMenuSelection starts the inspection and
                        // stamps its start time.
                        processMenuSelection(new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class));
                    }
                    else
                    {
                        Logger.get().w(LOG_TAG, "onCreate() : Inspection item was not provided by Intent passed by the Mobile API.");

                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.finishDisplay();
                            }
                        });
                    }
                }
                else if (shortWay == 1)
                {
                    // shortWay 1 skips the menu. If the detector reports a trailer, a trailer item
                    // with trailer inspection mode 1 is built from it and keeps that trailer
                    // attached. Otherwise a vehicle item is built from the linked device's name
                    // and id. If the detector returns null, that also takes the vehicle branch.
                    DvirCanadaInspectionDetector.RequiredInspectionTransportation requiredInspectionTransportation = DvirCanadaInspectionDetector.getRequiredInspectionTransportation();
                    ITrailer trailer = (requiredInspectionTransportation == null) ? null : requiredInspectionTransportation.getTrailer();
                    if (trailer != null)
                    {
                        InspectionItem inspectionItem = new InspectionItem(1,
                                false,
                                trailer.getName(),
                                "",
                                trailer,
                                1);

                        OptionListItem item = new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class);
                        processMenuSelection(item);
                    }
                    else
                    {
                        InspectionItem inspectionItem = new InspectionItem(1,
                                true,
                                VehicleApplication.getLinkedObc().getVehicleName(),
                                VehicleApplication.getLinkedObc().getObcDeviceId(),
                                null,
                                0);

                        OptionListItem item = new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class);
                        processMenuSelection(item);
                    }
                }

                // Runs after whichever branch ran, so the menu shows any state changed above.
                // postValue allows this call from the background thread.
                updateMenuItems();
            }
        });
    }

    /**
     * Gets every sub-screen result and routes it by requestCode. Each branch queues the next
     * screen, calls goState, or closes. The routing runs as a task posted to the same handler as
     * start() and menu clicks. A request code not matched below, or a result code a branch does
     * not test, queues nothing and only refreshes the menu.
     */
    public void result(final int requestCode,
                       final int resultCode,
                       final Intent data)
    {
        Logger.get().d(LOG_TAG, "result - Request code: " + requestCode + " result code: " + resultCode);

        // Run in background.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Manual location typed before the previous-inspection screen. The text is stored
                // on the selected item and the flow goes on to showPreviousInspection. A matching
                // result with no extras queues no further step. Any other result code ends the
                // inspection through finishView.
                if (requestCode == IInspectionContract.REQUEST_ENTER_MANUAL_LOCATION_SHOW_PREVIOUS_INSPECTION) // manual location before the previous inspection
                {
                    if (resultCode == HOSDSManualLocationActivity.RESULT_HOS_MANUAL_LOCATION)
                    {
                        Bundle extras = data.getExtras();
                        if (extras != null)
                        {
                            String strInput = extras.getString("BUNDLE_MANUAL_LOCATION");
                            mSelectedInspectItem.setManualLocation(strInput);
                            showPreviousInspection();
                        }
                    }
                    else
                    {
                        finishView();
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_ENTER_MANUAL_LOCATION_SELECT_TRAILER) // manual location before the trailer selector
                {
                    if (resultCode == HOSDSManualLocationActivity.RESULT_HOS_MANUAL_LOCATION)
                    {
                        Bundle extras = data.getExtras();
                        if (extras != null)
                        {
                            String strInput = extras.getString("BUNDLE_MANUAL_LOCATION");
                            mSelectedInspectItem.setManualLocation(strInput);
                            showTrailerSelector();
                        }
                    }
                    else
                    {
                        finishView();
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_TRAILER_SELECTED) // trailer selected
                {
                    // Only RESULT_OK is handled. generateTrailerType runs on the trailer read from
                    // the parcel before postProcessTrailerSelected hooks or stores it. Any other
                    // result queues no further step.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        ITrailer trailer = data.getParcelableExtra("InspectionTrailerSelectorActivity.KEY_SELECTED_TRAILER");
                        trailer.generateTrailerType();
                        postProcessTrailerSelected(trailer);
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_INSPECTION_DEFECT) // inspection form message edit screen
                {
                    // Result of the defect form. For FINISH_DEFECTS, the safety question comes
                    // only when the full-inspection setting applies and at least one defect was
                    // entered. Pre and mid items check isPreTripInspectionSetFullInspection with
                    // the item's tractor flag; post items need the post-trip setting and a
                    // tractor. For example, a post-trip tractor with two defects and the setting
                    // on goes to STATE_ASK_IS_SAFE; with a null or empty list it goes straight to
                    // the confirm screen.
                    if (resultCode == Activity.RESULT_CANCELED)
                    {
                        finishView();
                    }
                    else if (resultCode == InspectionFormMessageEditActivity.RESULT_CODE_FINISH_DEFECTS)
                    {
                        if (mSelectedInspectItem != null &&
                                (((mSelectedInspectItem.isMidInspection() || mSelectedInspectItem.isPreInspection()) &&
                                mDvirApplication.isPreTripInspectionSetFullInspection(mSelectedInspectItem.isTractor())) ||
                                (mSelectedInspectItem.isPostInspection() &&
                                        mDvirApplication.isPostTripInspectionSetFullInspection() &&
                                        mSelectedInspectItem.isTractor())))
                        {
                            List<String> defectsList = mSelectedInspectItem.getDefectsList();
                            if (defectsList != null && !defectsList.isEmpty())
                            {
                                goState(STATE_ASK_IS_SAFE);
                                return;
                            }
                        }

                        showInspectionConfirm();
                    }
                    else if (resultCode == InspectionFormMessageEditActivity.RESULT_CODE_FINISH_DEFECTS_WITHOUT_UI)
                    {
                        // This result code skips both the defect-count check and the safety
                        // question and queues the confirm screen directly.
                        showInspectionConfirm();
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_UNVERIFIED_ODOMETER_CONFIRM) // unverified odometer confirmation
                {
                    // Only Yes on the unverified-odometer prompt goes on to the
                    // previous-inspection step. Any other result queues no further step.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        goState(STATE_SHOW_PREV_INSPECTION);
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_PREV_INSPECTION) // previous inspection
                {
                    // Accepting the previous inspection moves on to the defect form. Declining
                    // ends the inspection through finishView, which also notifies an API caller.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        goState(STATE_ASK_DEFECTS);
                    }
                    else
                    {
                        finishView();
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_RETRY_CONNECT_VEHICLE) // connect to vehicle failed
                {
                    // A retry after a failed connection scans again. It prefers the address that
                    // failed over the linked device id. The scan reports back as
                    // REQUEST_CONNECT_TO_VEHICLE, so the connect branch runs again with the new
                    // result.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        final String btAddress = StringUtils.hasContent(mReconnectBtAddress) ? mReconnectBtAddress : VehicleApplication.getLinkedObc().getObcDeviceId();
                        // Scan again (try again)
                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                VehicleApplication.startVehicleScan(view.getActivity(),
                                        IInspectionContract.REQUEST_CONNECT_TO_VEHICLE,
                                        2,
                                        btAddress);
                            }
                        });
                    }
                    else
                    {
                        // Declining the retry. An ELD-exempt driver gets a prompt whose answer,
                        // REQUEST_BACK_TO_DASHBOARD, closes the display. Other drivers are offered
                        // paper log mode, and their answer comes back as
                        // REQUEST_ENTER_MANUAL_MODE.
                        if (mLoginApplication.getDriver()
                                .isEldExempt())
                        {
                            addViewAction(new IViewAction<IInspectionContract.View>()
                            {
                                @Override
                                public void execute(IInspectionContract.View view)
                                {
                                    view.startConfirmActivityCannotGoBack(true,
                                            mApplicationContext.getString(R.string.vehicle_scan_connect_failed),
                                            null,
                                            true,
                                            mApplicationContext.getString(R.string.tip_select_different_vehicle),
                                            null,
                                            null,
                                            IInspectionContract.REQUEST_BACK_TO_DASHBOARD);
                                }
                            });
                        }
                        else
                        {
                            addViewAction(new IViewAction<IInspectionContract.View>()
                            {
                                @Override
                                public void execute(IInspectionContract.View view)
                                {
                                    view.startConfirmActivityCannotGoBack(true,
                                            mApplicationContext.getString(R.string.enter_paper_log_mode_title),
                                            null,
                                            false,
                                            mApplicationContext.getString(R.string.tip_enter_paper_log_mode),
                                            null,
                                            mApplicationContext.getString(R.string.btn_cancel),
                                            IInspectionContract.REQUEST_ENTER_MANUAL_MODE);
                                }
                            });
                        }
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_ENTER_MANUAL_MODE) // enter manual mode
                {
                    // Paper log mode accepted. The vehicle is still associated through the linked
                    // device id, pre-trip setup runs, and the item is marked safe with that id.
                    // Paper log mode then starts for the driver and, when co-logged, the
                    // co-driver, both with the same timestamp; a driver already in paper log mode
                    // is left as is.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        // WaitEvent handshake. The queued action fires the event right after it
                        // asks for the wait screen. The background thread blocks on it further
                        // down, so it tries to close the screen by UUID only once the screen was
                        // requested, or after the timeout.
                        final WaitEvent displayWait = new WaitEvent();

                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.showWaitScreen(mApplicationContext.getString(R.string.wait_message), ASSOCIATE_WAIT_SCREEN_UUID);

                                Logger.get().d(LOG_TAG, "run(): REQUEST_ENTER_MANUAL_MODE: Associate Wait Screen: Started");

                                // Notify wait event.
                                displayWait.fireEvent();

                                Logger.get().d(LOG_TAG, "run(): REQUEST_ENTER_MANUAL_MODE: Event fired");
                            }
                        });

                        // Obtain the obc device id to associate with.
                        String obcDeviceId = VehicleApplication.getLinkedObc().getObcDeviceId();

                        // Process the connection.
                        mVehicleApplication.associateVehicle(obcDeviceId, 1, IVehicleAssociationEventData.EventSourceType.PostTripInspection);

                        // Recording location of hooking and unhooking
                        mDvirApplication.setupPreTrip();
                        if (mSelectedInspectItem != null)
                        {
                            mSelectedInspectItem.setBtAddress(obcDeviceId);
                            mSelectedInspectItem.setIsSafeToOperate(true);
                        }

                        // Put driver into manual mode.
                        DTDateTime date = DTDateTime.now();
                        // Both drivers use the date taken above, so their paper log mode start
                        // times match.
                        PaperLogMode paperLogMode = mLoginApplication.getDriverSession().getPaperLogMode();
                        if (paperLogMode.isInPaperLogMode() == false)
                        {
                            paperLogMode.startPaperLogMode(mLoginApplication.getDriverId(), date, PaperLogModeChangedEventData.EventSourceType.ConnectFailedAtVehicleAssociated);
                        }

                        // Start paper log mode for co driver as well.
                        if (mLoginApplication.isCoLogin())
                        {
                            paperLogMode = mLoginApplication.getCoDriverSession().getPaperLogMode();
                            if (paperLogMode.isInPaperLogMode() == false)
                            {
                                paperLogMode.startPaperLogMode(mLoginApplication.getCoDriverId(), date, PaperLogModeChangedEventData.EventSourceType.ConnectFailedAtVehicleAssociated);
                            }
                        }

                        // Waits at most DISPLAY_WAIT_TIMEOUT. The 500 ms pause follows only when
                        // the event fired. On timeout the code still tries to close the screen by
                        // id and only logs the outcome.
                        if (displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT) == true)   // Wait for x secs max.
                        {
                            Logger.get().d(LOG_TAG, "run(): REQUEST_ENTER_MANUAL_MODE: Event occurred");

                            GenUtils.pause(PAUSE_THREAD_TIME);
                        }
                        else
                        {
                            Logger.get().d(LOG_TAG, "run(): REQUEST_ENTER_MANUAL_MODE: Event did not occur");
                        }

                        if (mAppViewHandler.finishView(ASSOCIATE_WAIT_SCREEN_UUID) == true)
                        {
                            Logger.get().d(LOG_TAG, "run(): REQUEST_ENTER_MANUAL_MODE: Associate Wait Screen: Finished");
                        }
                        else
                        {
                            Logger.get().d(LOG_TAG, "run(): REQUEST_ENTER_MANUAL_MODE: Associate Wait Screen: Could not finish");
                        }

                        // Association is done. Video settings are checked next, and that leads on
                        // to the previous-inspection step when it succeeds or when video is not
                        // permitted.
                        goState(STATE_RETRIEVE_VIDEO_SETTINGS);
                    }
                    else
                    {
                        finishView();
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_CONNECT_TO_VEHICLE) // connect to vehicle
                {
                    // Scan result. If there is no data the defaults stand: isConnect true and an
                    // empty address, so the empty address is recorded as the selected tractor and
                    // associated. The selected tractor address and name are written before the
                    // branch, so a failed connection still records them.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        final WaitEvent displayWait = new WaitEvent();

                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.showWaitScreen(mApplicationContext.getString(R.string.wait_message), ASSOCIATE_WAIT_SCREEN_UUID);

                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Associate Wait Screen: Started");

                                // Notify wait event.
                                displayWait.fireEvent();

                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Event fired");
                            }
                        });

                        boolean isConnect = true;
                        String btAddress = "";

                        if (data != null)
                        {
                            btAddress = data.getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS");
                            isConnect = data.getBooleanExtra("IScanVehicleContract.KEY_CONNECT_RESULT", false);
                        }

                        mDvirApplication.setSelectedTractorAddress(btAddress);
                        mDvirApplication.setSelectedTractorName(Fleet.getInstance().getTractorName(btAddress));

                        if (isConnect)
                        {
                            NetTask.adjustLastEventSendTimeStamp(-1);

                            // Connected. Associate with the scanned address, set up pre-trip,
                            // cache the validated AVL snapshot, and give the item the new address
                            // and the safe flag. Then close the wait screen the same way as the
                            // other blocking steps.
                            mVehicleApplication.associateVehicle(btAddress, 1, IVehicleAssociationEventData.EventSourceType.PreTripInspection);

                            // Recording location of hooking and unhooking
                            mDvirApplication.setupPreTrip();
                            mDvirApplication.cacheInspectionData(IgnitionGlobals.getValidatedAvl());

                            if (mSelectedInspectItem != null)
                            {
                                mSelectedInspectItem.setBtAddress(btAddress);
                                mSelectedInspectItem.setIsSafeToOperate(true);
                            }

                            if (displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT) == true)   // Wait for x secs max.
                            {
                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Connected: Event occurred");

                                GenUtils.pause(PAUSE_THREAD_TIME);
                            }
                            else
                            {
                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Connected: Event did not occur");
                            }

                            // Close the wait screen now; we are finished associating and just need to show the next screen.
                            if (mAppViewHandler.finishView(ASSOCIATE_WAIT_SCREEN_UUID) == true)
                            {
                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Associate Wait Screen: Connected: Finished");
                            }
                            else
                            {
                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Associate Wait Screen: Connected: Could not finish");
                            }

                            goState(STATE_RETRIEVE_VIDEO_SETTINGS);
                        }
                        else
                        {
                            // Failed. Keep the address so a retry scans for the same vehicle,
                            // close the wait screen, and ask whether to retry; the answer comes
                            // back as REQUEST_RETRY_CONNECT_VEHICLE.
                            mReconnectBtAddress = btAddress;

                            if (displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT) == true)   // Wait for x secs max.
                            {
                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Not connected: Event occurred");

                                GenUtils.pause(PAUSE_THREAD_TIME);
                            }
                            else
                            {
                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Not connected: Event did not occur");
                            }

                            // Close the wait screen now.
                            if (mAppViewHandler.finishView(ASSOCIATE_WAIT_SCREEN_UUID) == true)
                            {
                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Associate Wait Screen: Not connected Finished");
                            }
                            else
                            {
                                Logger.get().d(LOG_TAG, "run(): REQUEST_CONNECT_TO_VEHICLE: Associate Wait Screen: Not connected: Could not finish");
                            }

                            addViewAction(new IViewAction<IInspectionContract.View>()
                            {
                                @Override
                                public void execute(IInspectionContract.View view)
                                {
                                    view.startConfirmActivityCannotGoBack(true,
                                            mApplicationContext.getString(R.string.vehicle_scan_connect_failed),
                                            null,
                                            false,
                                            mApplicationContext.getString(R.string.vehicle_scan_connect_try_again_msg),
                                            null,
                                            mApplicationContext.getString(R.string.btn_cancel),
                                            IInspectionContract.REQUEST_RETRY_CONNECT_VEHICLE);
                                }
                            });
                        }
                    }
                    else
                    {
                        // Leaving the scan screen without RESULT_OK ends the inspection.
                        finishView();
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_INSPECTION_CONFIRM_SCREEN) // inspection confirm
                {
                    // Confirm screen result. FINISH_DVIR queues nothing, and so keeps the screen
                    // open, only for a dashboard caller between pre and post inspections while
                    // trailer pre-inspection is not turned off; any other FINISH_DVIR closes.
                    // RESCAN_VEHICLE restarts vehicle selection. Any other code closes on
                    // RESULT_CANCELED or for an API caller, and otherwise does nothing.
                    if (resultCode == IInspectionConfirmContract.RESULT_CODE_FINISH_DVIR)
                    {
                        if (mAppId == ApplicationID.APP_ID_DASHBOARD &&
                                mInspectionState.isBetweenPrePost() &&
                                !Config.getInstance().getDvirModule().isTrailerPreInspectionOFF() &&
                                mAppId != ApplicationID.APP_ID_API)
                        {
                            // Continue
                        }
                        else
                        {
                            finishView();
                        }
                    }
                    else if (resultCode == IInspectionConfirmContract.RESULT_CODE_RESCAN_VEHICLE)
                    {
                        goState(STATE_SELECT_TRACTOR);
                    }
                    else if (resultCode == Activity.RESULT_CANCELED || mAppId == ApplicationID.APP_ID_API)
                    {
                        finishView();
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_CODE_ASK_CONFIRM_SHORT_HAUL_LOCATION) // short haul location confirmation
                {
                    // The driver confirmed the reporting location. Its latitude and longitude are
                    // stored as the inspection location and flagged as a cached mobile location,
                    // then the previous inspection is shown.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        mSelectedInspectItem.setHasCachedMobileGpsLocation(true);
                        mSelectedInspectItem.setGpsLocationForInspection(new GpsLocation(mLoginApplication.getDriver().getReportingLatitude(),
                                mLoginApplication.getDriver().getReportingLongitude()));
                        showPreviousInspection();
                    }
                    else
                    {
                        // Location rejected. If a short-haul rule was saved when the prompt was
                        // shown, HOS switches to its fallback rule; then the driver is asked to
                        // type the location, answering as
                        // REQUEST_ENTER_MANUAL_LOCATION_SHOW_PREVIOUS_INSPECTION.
                        if (mShortHaulIHosRule != null)
                        {
                            HOSApplication hosApplication = HOSApplication.getInstance();
                            if (hosApplication != null)
                            {
                                hosApplication.switchToFallbackRule(true, null);
                            }
                        }

                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.showPromptForManualLocationScreen(view, IInspectionContract.REQUEST_ENTER_MANUAL_LOCATION_SHOW_PREVIOUS_INSPECTION);
                            }
                        });
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_INSPECTION_ASK_SAFE) // is safe to operate
                {
                    // Answered safe. If the defect form was never shown,
                    // CreateInspectionFormMessageWorker is started with the item's tractor flag
                    // before the confirm screen is queued. Answered not safe: a second prompt
                    // names the vehicle, using the selected tractor name, or the trailer, using
                    // the selected trailer's name, and asks the driver to confirm.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        if (mHasShownDefectsScreen)
                        {
                            showInspectionConfirm();
                        }
                        else
                        {
                            new CreateInspectionFormMessageWorker(mSelectedInspectItem.isTractor()).start();
                            showInspectionConfirm();
                        }
                    }
                    else
                    {
                        boolean isTractor = mSelectedInspectItem.isTractor();
                        final String title = mApplicationContext.getString(R.string.dvir_do_inspection_safety_confirmation);
                        final String message = mApplicationContext.getString(R.string.dvir_do_inspection_vehicle_is_unsafe,
                                isTractor ? mApplicationContext.getString(R.string.inspection_lower_case_vehicle) : mApplicationContext.getString(R.string.inspection_lower_case_trailer),
                                isTractor ? mDvirApplication.getSelectedTractorName() : mDvirApplication.getSelectedTrailer().getName());

                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.startConfirmActivityCannotGoBack(true,
                                        title,
                                        null,
                                        false,
                                        message,
                                        mApplicationContext.getString(R.string.btn_yes),
                                        mApplicationContext.getString(R.string.btn_no),
                                        IInspectionContract.REQUEST_INSPECTION_SAFETY_CONFIRMATION);
                            }
                        });
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_INSPECTION_SAFETY_CONFIRMATION) // confirm not safe
                {
                    // Unsafe confirmed. The flag goes on DvirApplication's selected item, which
                    // postProcessMenuSelection set to mSelectedInspectItem, and the defect form
                    // follows if it has not been shown. Denying it sets the safe flag back and
                    // runs askIsSafeForOperate again.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        mDvirApplication.getSelectedInspectItem().setIsSafeToOperate(false);

                        if (mHasShownDefectsScreen)
                        {
                            showInspectionConfirm();
                        }
                        else
                        {
                            goState(STATE_ASK_DEFECTS);
                        }
                    }
                    else
                    {
                        mDvirApplication.getSelectedInspectItem().setIsSafeToOperate(true);

                        goState(STATE_ASK_IS_SAFE);
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_INSPECTION_TRAILER_CONFIRM) // last trailer already inspected / hooked
                {
                    // Answer to the last-trailer prompt from showTrailerSelector. Yes opens the
                    // full trailer selector anyway; any other answer ends the inspection.
                    if (resultCode == Activity.RESULT_OK)
                    {
                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.showSelectTrailerScreen(view, IInspectionContract.REQUEST_TRAILER_SELECTED);
                            }
                        });
                    }
                    else
                    {
                        finishView();
                    }
                }
                else if (requestCode == IInspectionContract.REQUEST_BACK_TO_DASHBOARD) // connect failed, ELD exempt
                {
                    // Closes whatever the result code is, and without the API broadcast that
                    // finishView sends.
                    addViewAction(new IViewAction<IInspectionContract.View>()
                    {
                        @Override
                        public void execute(IInspectionContract.View view)
                        {
                            view.finishDisplay();
                        }
                    });
                }

                // Refreshes the menu after whichever branch ran, unmatched request codes included.
                updateMenuItems();
            }
        });
    }

    /**
     * A menu click is handled on the background handler like a result, then the menu is published
     * again because the pick may have changed InspectionState.
     */
    public void menuSelectionClick(final OptionListItem selectedOptionListItem)
    {
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                processMenuSelection(selectedOptionListItem);

                updateMenuItems();
            }
        });
    }

    /**
     * Cancels the inspection in the shared InspectionState, then stops the handler that the
     * constructor started.
     */
    @Override
    public void onCleared()
    {
        if (mInspectionState != null)
        {
            mInspectionState.cancelInspection();
        }

        mBackgroundHandler.stop();

        super.onCleared();
    }

    /**
     * Starts a new inspection for any entry except a separator. It clears the defects-shown flag
     * and puts one start time into this class, DvirApplication and InspectionState.
     * startInspection runs before the item is handled, so later steps see an inspection already
     * started.
     */
    private void processMenuSelection(final OptionListItem item)
    {
        if (item.getItemId() != OPTION_SEPARATOR)
        {
            Logger.get().d(LOG_TAG, "processMenuSelection() - Inspection item: " + item);

            mHasShownDefectsScreen = false;

            mInspectionStart = DTDateTime.now();
            mDvirApplication.setInspectionStart(mInspectionStart);
            mInspectionState.startInspection();
            mInspectionState.setLastInspectionStart(mInspectionStart);

            postProcessMenuSelection(item);

            Logger.get().d(LOG_TAG, "processMenuSelection() - Completed inspection item: " + item);
        }
    }

    /**
     * Applies a menu pick. For OPTION_INSPECT with an item, it clears outstanding defects and the
     * last acknowledgement, records the item and its trailer in DvirApplication, and branches.
     * Post items drop the trailer in mode 2 or run the end-trip steps; pre and mid items decide
     * whether to reconnect. Those paths return early. A null item, null data, the drop-trailer id
     * 3 or any other id reach the finishDisplay at the end.
     */
    private void postProcessMenuSelection(final OptionListItem item)
    {
        if (item != null)
        {
            Logger.get().d(LOG_TAG, "postProcessMenuSelection() - Inspection item: " + item);

            if (item.getItemId() == OPTION_INSPECT)
            {
                mDvirApplication.setOutstandingDefects(null);
                mSelectedInspectItem = (InspectionItem)item.getData();
                mDvirApplication.setSelectedInspectItem(mSelectedInspectItem);

                mDvirApplication.setLastInspAck(0);
                if (mSelectedInspectItem != null)
                {
                    Logger.get().d(LOG_TAG, "postProcessMenuSelection() - Handling inspection item: " + mSelectedInspectItem);

                    String name = mSelectedInspectItem.getName();
                    String btAddress = mSelectedInspectItem.getBtAddress();

                    // Set for every item, trailer items included. The reconnect branch and
                    // postProcessTrailerSelected write it again later on their paths.
                    mDvirApplication.setSelectedTractorName(name);

                    ITrailer trailer = mSelectedInspectItem.getTrailer();
                    if (trailer != null)
                    {
                        mDvirApplication.setSelectedTrailer(trailer);
                    }

                    mInspectionStart = DTDateTime.now();
                    mDvirApplication.setInspectionStart(mInspectionStart);

                    // Post-trip inspection
                    if (!mSelectedInspectItem.isPreInspection() && !mSelectedInspectItem.isMidInspection())
                    {
                        // Not pre and not mid is treated as a post inspection here. The tractor
                        // name and address are recorded for the end-trip steps below.
                        mDvirApplication.setSelectedTractorName(name);
                        mDvirApplication.setSelectedTractorAddress(btAddress);

                        // In mode 2 the trailer on the item is dropped and the screen closes. For
                        // a login-driven inspection that still has pending inspections, the
                        // inspection screen is started again for APP_ID_LOGIN before this one's
                        // finishDisplay is queued.
                        if (mInspectionItemsMode == 2)
                        {
                            // Drop the trailer being inspected.
                            mDvirApplication.dropTrailer(mSelectedInspectItem.getTrailer(), null);

                            if (mInspectionState.getAppId() == ApplicationID.APP_ID_LOGIN)
                            {
                                if (mInspectionState.hasPendingInspections())
                                {
                                    // current dvir app
                                    final DvirApplication dvir = (DvirApplication)mApplicationManager.getApplicationById(ApplicationID.APP_ID_DVIR);

                                    addViewAction(new IViewAction<IInspectionContract.View>()
                                    {
                                        @Override
                                        public void execute(IInspectionContract.View view)
                                        {
                                            dvir.startInspectionScreen(view.getContext(), ApplicationID.APP_ID_LOGIN);
                                        }
                                    });
                                }
                            }

                            addViewAction(new IViewAction<IInspectionContract.View>()
                            {
                                @Override
                                public void execute(IInspectionContract.View view)
                                {
                                    view.finishDisplay(); // Completed
                                }
                            });

                            return;
                        }

                        //
                        // Start end-trip process (Commanded Stop)
                        //
                        if (mSelectedInspectItem.isTractor())
                        {
                            // Add 15 seconds to the previous inspection time.
                            mInspectionStart = DTDateTime.now().getDateOffsetBySeconds(15);
                            mDvirApplication.setInspectionStart(mInspectionStart);
                        }

                        // We send Commanded Stop only when the device is connected and IF it's an Vehicle Inspection
                        if (VehicleApplication.getLinkedObc().isConnected() && mDvirApplication.isTractor())
                        {
                            // Commanded stop. The wait screen is shown and StopObc runs on this
                            // thread. Its result is only logged, so a failed stop does not change
                            // the flow that follows.
                            final WaitEvent displayWait = new WaitEvent();
                            addViewAction(new IViewAction<IInspectionContract.View>()
                            {
                                @Override
                                public void execute(IInspectionContract.View view)
                                {
                                    // Wait
                                    view.showWaitScreen(mApplicationContext.getString(R.string.wait_message), POST_TRIP_COMMANDED_STOP_WAIT_SCREEN_UUID);
                                    Logger.get().d(LOG_TAG, "postProcessMenuSelection(): Commanded Stop wait screen started");
                                    displayWait.fireEvent();
                                    Logger.get().d(LOG_TAG, "postProcessMenuSelection(): Commanded Stop event fired");
                                }
                            });

                            boolean success = new StopObc().doOperation(null);
                            Logger.get().v(LOG_TAG, String.format(Locale.US, "postProcessMenuSelection(): StopObc.doOperation(): success=%1$b", success));

                            if (displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT) == true)   // Wait for x secs max.
                            {
                                Logger.get().d(LOG_TAG, "postProcessMenuSelection(): displayWait event fired");

                                // Add wait pause
                                GenUtils.pause(PAUSE_THREAD_TIME);
                            }
                            else
                            {
                                Logger.get().d(LOG_TAG, "postProcessMenuSelection(): displayWait event did not fire");
                            }

                            if (mAppViewHandler.finishView(POST_TRIP_COMMANDED_STOP_WAIT_SCREEN_UUID) == true)
                            {
                                Logger.get().d(LOG_TAG, "postProcessMenuSelection(): Post-trip commanded stop wait screen finished properly!");
                            }
                            else
                            {
                                Logger.get().d(LOG_TAG, "postProcessMenuSelection(): Post-trip commanded stop wait could not be found!");
                            }
                        }

                        // An unverified odometer creates an exception event and asks the driver to
                        // confirm. The message fills both placeholders with the fleet name for the
                        // item's address. The answer returns as
                        // REQUEST_UNVERIFIED_ODOMETER_CONFIRM.
                        if (mDvirApplication.isUnverifiedOdometer() == true)
                        {
                            mDvirApplication.createUnverifiedOdometerExceptionEvent();

                            final String title = mApplicationContext.getString(R.string.dvir_unverified_odometer_confirm_title);
                            String tractorName = Fleet.getInstance().getTractorName(btAddress);
                            final String message = mApplicationContext.getString(R.string.dvir_unverified_odometer_confirm_message,
                                    tractorName,
                                    tractorName);

                            addViewAction(new IViewAction<IInspectionContract.View>()
                            {
                                @Override
                                public void execute(IInspectionContract.View view)
                                {
                                    view.startConfirmActivityCanGoBack(true,
                                            title,
                                            null,
                                            false,
                                            message,
                                            mApplicationContext.getString(R.string.btn_yes),
                                            mApplicationContext.getString(R.string.btn_no),
                                            false,
                                            IInspectionContract.REQUEST_UNVERIFIED_ODOMETER_CONFIRM);
                                }
                            });
                        }
                        else
                        {
                            goState(STATE_SHOW_PREV_INSPECTION);
                        }
                    }
                    else
                    {
                        // Pre or mid item with an address. The linked device's state decides
                        // between a new scan and reusing the current link.
                        if (StringUtils.hasContent(btAddress))
                        {
                            LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                            boolean isLinkedObcAssociated = linkedObc.isAssociatedToDriver();
                            boolean sameAsLinkedObc = btAddress.equalsIgnoreCase(linkedObc.getObcDeviceId());
                            boolean isFixerDisplay = Config.getInstance().getSettingModule().isFixedDisplay();

                            boolean isBlackBoxDevice = linkedObc.isBlackBoxDevice();
                            boolean isDeviceConnect = linkedObc.isConnected();
                            boolean isDeviceAssociated = linkedObc.isAssociatedToDevice();

                            // Do not reassociate MidInspections
                            if (mSelectedInspectItem.isMidInspection() == false &&
                                    (isLinkedObcAssociated == false ||
                                            sameAsLinkedObc == false ||
                                            isFixerDisplay == true) &&
                                    (isBlackBoxDevice == false ||
                                            isDeviceAssociated == false ||
                                            isDeviceConnect == false))
                            {
                                // Reached when the item is not mid-trip, the link is not a driver
                                // association to this same address (or the display is fixed), and
                                // the device is not a connected, device-associated black box.
                                // Example: a pre-trip item whose address differs from the linked
                                // id, on a device that is not a black box, scans. A mid-trip item
                                // never scans here.
                                Logger.get().d(LOG_TAG, "postProcessMenuSelection(): reconnect to vehicle: " + name);

                                addViewAction(new IViewAction<IInspectionContract.View>()
                                {
                                    @Override
                                    public void execute(IInspectionContract.View view)
                                    {
                                        VehicleApplication.startVehicleScan(view.getActivity(),
                                                IInspectionContract.REQUEST_CONNECT_TO_VEHICLE,
                                                2,
                                                btAddress);
                                    }
                                });
                            }
                            else
                            {
                                // Reuses the current link. Example: a pre-trip item, linked device
                                // associated to the driver, same address, not a fixed display; the
                                // second clause is false. The AVL snapshot is cached only when
                                // present, then the flow goes straight to the previous inspection.
                                AvlData avlData = IgnitionGlobals.getValidatedAvl();
                                if (avlData != null)
                                {
                                    mDvirApplication.cacheInspectionData(avlData);
                                }

                                // STATE_SELECT_TRACTOR is skipped, so set the selected tractor here.
                                mDvirApplication.setSelectedTractorName(name);
                                mDvirApplication.setSelectedTractorAddress(btAddress);

                                Logger.get().d(LOG_TAG, "postProcessMenuSelection(): go to state STATE_SHOW_PREV_INSPECTION");
                                goState(STATE_SHOW_PREV_INSPECTION);
                            }
                        }
                        else if (mSelectedInspectItem.isTractor())
                        {
                            // No address. A tractor item goes through vehicle selection, which
                            // first disassociates a vehicle associated to the driver. A trailer
                            // item goes through preparePreTrailerInspection.
                            goState(STATE_SELECT_TRACTOR);

                        }
                        else   // trailer inspection
                        {
                            preparePreTrailerInspection();
                        }
                    }

                    return;
                }
            }
            else if (item.getItemId() == 3)
            {
                // call drop trailer screen
                startDropTrailerScreen();
            }
        }

        addViewAction(new IViewAction<IInspectionContract.View>()
        {
            @Override
            public void execute(IInspectionContract.View view)
            {
                view.finishDisplay();
            }
        });
    }

    /**
     * Handles a trailer picked in the selector; a null trailer is ignored. In both modes it
     * becomes the selected trailer, and its name is also stored as the selected tractor name. Mode
     * 1 hooks it first and closes; other modes go on to the previous-inspection step.
     */
    private void postProcessTrailerSelected(final ITrailer trailer)
    {
        Logger.get().d(LOG_TAG, "postProcessTrailerSelected() Trailer: " + ((trailer != null) ? trailer.toShortString() : "NULL") + " Mode: " + mInspectionItemsMode);

        if (trailer != null)
        {
            if (mInspectionItemsMode == 1)
            {
                mDvirApplication.hookTrailer(trailer, null);
            }

            mDvirApplication.setSelectedTractorName(trailer.getName());
            mDvirApplication.setSelectedTrailer(trailer);

            if (mInspectionItemsMode == 1)
            {
                addViewAction(new IViewAction<IInspectionContract.View>()
                {
                    @Override
                    public void execute(IInspectionContract.View view)
                    {
                        view.finishDisplay(); // Completed
                    }
                });
            }
            else
            {
                // show pre trip inspection
                goState(STATE_SHOW_PREV_INSPECTION);
            }
        }
    }

    /**
     * Used only on the APP_ID_VEHICLE entry path. Opens the previous-inspection screen directly,
     * without the location checks of prepareShowPreviousInspection and without resetting
     * mHasShownDefectsScreen.
     */
    private void retrievePreviousInspection()
    {
        addViewAction(new IViewAction<IInspectionContract.View>()
        {
            @Override
            public void execute(IInspectionContract.View view)
            {
                view.showPreviousInspectionScreen(view, IInspectionContract.REQUEST_PREV_INSPECTION);
            }
        });
    }

    /**
     * Decides whether to ask about safety. When the pre-trip safe-to-operate setting applies to a
     * pre or mid item, the question is asked at once. Otherwise, since && binds tighter than ||,
     * it is asked either after the defect form on a pre or mid item with full inspection, or for
     * any post item when the post-trip full-inspection setting is on. Every other case goes to the
     * defect form.
     */
    private void askIsSafeForOperate()
    {
        if (((mSelectedInspectItem.isMidInspection() || mSelectedInspectItem.isPreInspection()) &&
                mDvirApplication.isPreTripInspectionSetSafeToOperate(mSelectedInspectItem.isTractor())) == false)
        {
            if (mHasShownDefectsScreen &&
                    (mSelectedInspectItem.isMidInspection() || mSelectedInspectItem.isPreInspection()) &&
                    mDvirApplication.isPreTripInspectionSetFullInspection(mSelectedInspectItem.isTractor()) ||
                    mSelectedInspectItem.isPostInspection() &&
                            mDvirApplication.isPostTripInspectionSetFullInspection())
            {
                showIsSafeScreen();
            }
            else
            {
                goState(STATE_ASK_DEFECTS);
            }
        }
        else
        {
            showIsSafeScreen();
        }
    }

    /**
     * Builds the prompt text on the calling thread, using 'vehicle' or 'trailer' wording from the
     * item's tractor flag. The answer returns as REQUEST_INSPECTION_ASK_SAFE.
     */
    private void showIsSafeScreen()
    {
        final String title = mApplicationContext.getString(R.string.dvir_do_inspection_safety_confirmation);
        final String message = mApplicationContext.getString(R.string.dvir_do_inspection_vehicle_ask_safe,
                mSelectedInspectItem.isTractor() ? mApplicationContext.getString(R.string.inspection_lower_case_vehicle) : mApplicationContext.getString(R.string.inspection_lower_case_trailer));
        addViewAction(new IViewAction<IInspectionContract.View>()
        {
            @Override
            public void execute(IInspectionContract.View view)
            {
                view.startConfirmActivityCannotGoBack(true,
                        title,
                        null,
                        false,
                        message,
                        mApplicationContext.getString(R.string.btn_yes),
                        mApplicationContext.getString(R.string.btn_no),
                        IInspectionContract.REQUEST_INSPECTION_ASK_SAFE);
            }
        });
    }

    /**
     * Its result returns as REQUEST_INSPECTION_CONFIRM_SCREEN, which closes, rescans or keeps the
     * screen open.
     */
    private void showInspectionConfirm()
    {
        addViewAction(new IViewAction<IInspectionContract.View>()
        {
            @Override
            public void execute(IInspectionContract.View view)
            {
                Logger.get().d(LOG_TAG, "showInspectionConfirm() - InspectionConfirmActivity");

                view.showInspectionConfirmScreen(view, IInspectionContract.REQUEST_INSPECTION_CONFIRM_SCREEN);
            }
        });
    }

    /**
     * Routes a pre-trip trailer item; a null item does nothing. Unless the item is the last
     * pre-trailer or a mid inspection, the trailer inspection mode picks the next state: 3 gives
     * free input, 2 gives part of the name, and anything else gives STATE_SELECT_TRACTOR. A last
     * pre-trailer or mid item is hooked and closed in mode 1, and otherwise goes to the
     * previous-inspection step.
     */
    private void preparePreTrailerInspection()
    {
        if (mSelectedInspectItem == null)
        {
            return;
        }

        if (!mSelectedInspectItem.isLastPreTrailer() && !mSelectedInspectItem.isMidInspection())
        {
            final int trailerInspectionMode = mSelectedInspectItem.getTrailerInspectionMode();
            int nextState = STATE_SELECT_TRACTOR; // default mode
            if (trailerInspectionMode == 3)
            {
                nextState = STATE_FREE_INPUT_TRAILER;
            }
            else if (trailerInspectionMode == 2)
            {
                nextState = STATE_INPUT_PART_OF_TRAILER_NAME;

            }
            goState(nextState);
            Logger.get().d(LOG_TAG, "Goto state STATE_SELECT_TRACTOR / STATE_FREE_INPUT_TRAILER / STATE_INPUT_PART_OF_TRAILER_NAME");
        }
        else
        {
            if (mInspectionItemsMode == 1)
            {
                mDvirApplication.hookTrailer(mSelectedInspectItem.getTrailer(), null);

                addViewAction(new IViewAction<IInspectionContract.View>()
                {
                    @Override
                    public void execute(IInspectionContract.View view)
                    {
                        view.finishDisplay(); // Completed
                    }
                });
            }
            else
            {
                // show pre trip inspection
                goState(STATE_SHOW_PREV_INSPECTION);
            }
        }
    }

    /**
     * Opens the drop-trailer screen with the DVIR application's id. postProcessMenuSelection then
     * queues finishDisplay straight after this.
     */
    private void startDropTrailerScreen()
    {
        addViewAction(new IViewAction<IInspectionContract.View>()
        {
            @Override
            public void execute(IInspectionContract.View view)
            {
                Logger.get().d(LOG_TAG, "startDropTrailerScreen() - Starting InspectionActivity in DROP_TRAILER mode");
                view.showDropTrailerScreen(view, mDvirApplication.getAppId());
            }
        });
    }

    /**
     * Reached only through STATE_RETRIEVE_VIDEO_SETTINGS after a vehicle association. When video
     * is permitted, RetrieveVideoSettings runs on this thread behind a camera wait screen. Success
     * moves to the previous inspection; failure is only logged and queues no further step. Without
     * the video permission the flow goes straight to the previous inspection.
     */
    private void retrieveVideoSetting()
    {
        if (mApplicationManager.isAppPermitted(ApplicationID.APP_ID_VIDEO) == true)
        {
            final WaitEvent displayWait = new WaitEvent();

            addViewAction(new IViewAction<IInspectionContract.View>()
            {
                @Override
                public void execute(IInspectionContract.View view)
                {
                    // Wait
                    view.showWaitScreen(mApplicationContext.getString(R.string.dvir_retrieve_camera_settings), CAMERA_WAIT_SCREEN_UUID);
                    Logger.get().d(LOG_TAG, "retrieveVideoSetting(): Camera Wait Screen: Started");
                    displayWait.fireEvent();
                    Logger.get().d(LOG_TAG, "retrieveVideoSetting(): Event fired");
                }
            });

            boolean success = new RetrieveVideoSettings(1).doOperation(null);

            if (displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT) == true)   // Wait for 5 secs max.
            {
                Logger.get().d(LOG_TAG, "retrieveVideoSetting(): Event occurred");

                // Add wait pause
                GenUtils.pause(PAUSE_THREAD_TIME);
            }
            else
            {
                Logger.get().d(LOG_TAG, "retrieveVideoSetting(): Event did not occur");
            }

            if (mAppViewHandler.finishView(CAMERA_WAIT_SCREEN_UUID) == true)
            {
                Logger.get().d(LOG_TAG, "retrieveVideoSetting(): Camera Wait Screen: Finished");
            }
            else
            {
                Logger.get().d(LOG_TAG, "retrieveVideoSetting(): Camera Wait Screen: Could not finish");
            }

            if (success == true)
            {
                goState(STATE_SHOW_PREV_INSPECTION);
            }
            else
            {
                Logger.get().d(LOG_TAG, "retrieveVideoSetting(): Failed");
            }
        }
        else
        {
            goState(STATE_SHOW_PREV_INSPECTION);
        }
    }

    /**
     * LiveData.postValue hands the list to the main thread. If several posts happen before it
     * runs, observers get only the latest list.
     */
    private void updateMenuItems()
    {
        mMenuListLiveData.postValue(getInspectMenuList());
    }

    /**
     * Builds the menu from configuration and shared state, section by section, in this order:
     * vehicle pre-trip, last trailer, entered trailer, vehicle post-trip, trailer post-trip, drop
     * trailer, mid-trip. Entries that are not allowed yet are still added, marked disabled or not
     * available.
     */
    private List<OptionListItem> getInspectMenuList()
    {
        List<OptionListItem> listItems = new ArrayList<OptionListItem>();

        final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        final String obcDeviceId = linkedObc.getObcDeviceId();
        final DvirModule dvirModule = Config.getInstance().getDvirModule();

        boolean preInspectionDone = mInspectionState.isPreInspectionDone();
        // Gates the post-trip and mid-trip entries. Example: pre inspection not done, vehicle
        // pre-trip setting 0, and the linked device associated to the driver gives true. The same
        // with no association gives false, and the last-trailer and vehicle-mode trailer entries
        // are then disabled.
        boolean isPreTripAllowed = preInspectionDone || ((dvirModule.getVehiclePreTripInspection() == 0) && linkedObc.isAssociatedToDriver());

        // Exactly one of the three flags is 1. Mode 1 selects hook, mode 2 selects inspect, and
        // every other mode selects vehicle.
        int isByVehicle = 1;
        int isByHook = 0;
        int isByInspect = 0;
        if (mInspectionItemsMode == 1)
        {
            isByHook = 1;
            isByVehicle = isByInspect = 0;
        }
        else if (mInspectionItemsMode == 2)
        {
            isByInspect = 1;
            isByVehicle = isByHook = 0;
        }

        // ===========================================
        // TRACTOR PRE-TRIP - VEHICLE
        // ===========================================
        if (isByVehicle == 1 &&
                preInspectionDone == false &&
                dvirModule.getVehiclePreTripInspection() != 0)
        {
            // Adds up to two vehicle entries. One has the linked address when that address is in
            // the fleet. The other has an empty address and is added only when the linked device
            // is not associated to a device. An empty address later sends postProcessMenuSelection
            // to vehicle selection instead of reconnecting.
            if (Fleet.getInstance().isBtAddressInFleet(obcDeviceId))
            {
                // Add vehicle currently associated.
                InspectionItem inspectionItem = new InspectionItem(1,
                        true,
                        linkedObc.getVehicleName(),
                        obcDeviceId,
                        null,
                        0);

                listItems.add(new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class));
            }

            // Add vehicle unassociated.
            InspectionItem inspectionItem = new InspectionItem(1,
                    true,
                    linkedObc.getVehicleName(),
                    "",
                    null,
                    0);

            OptionListItem item = new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class);
            if (linkedObc.isAssociatedToDevice() == false)
            {
                listItems.add(item);
            }
        }

        // ===========================================
        // LAST TRAILER
        // ===========================================
        if (StringUtils.isEmpty(IgnitionGlobals.getLastTrailer().getName()) == false &&
                IgnitionGlobals.getLastTrailer().isPreInspectionDone() == false &&
                (isByHook == 1 || dvirModule.isTrailerPreTripInspectionOn()))
        {
            // Skipped when InspectionState already tracks a trailer with this name, so the last
            // trailer is not offered next to its tracked entry.
            ITrailer trailer = IgnitionGlobals.getLastTrailer();
            if (trailer != null && mInspectionState.hasTrailer(trailer.getName()) == false)
            {
                InspectionItem inspectionItem = new InspectionItem(1,
                        false,
                        trailer.getName(),
                        "",
                        trailer,
                        1);

                OptionListItem item = new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class);
                if (isPreTripAllowed == false)
                {
                    item.setEnabled(false);
                }

                listItems.add(item);
            }
        }

        // ===========================================
        // TRAILER PRE-TRIP - ENTERED TRAILER
        // ===========================================
        if (isByHook == 1 ||
                (isByVehicle == 1 && dvirModule.isTrailerPreTripInspectionOn()))
        {
            // Entries with no trailer, using trailer inspection mode 2 and, when trailer inventory
            // is on, mode 3. The mode later picks part-of-name or free-input selection. In hook
            // mode they stay enabled even before pre-trip is allowed.
            InspectionItem inspectionItem = new InspectionItem(1,
                    false,
                    "",
                    "",
                    null,
                    2);

            OptionListItem item = new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class);
            if (isPreTripAllowed == false && isByVehicle == 1)
            {
                item.setEnabled(false);
            }

            listItems.add(item);

            if (dvirModule.isTrailerInventory())
            {
                inspectionItem = new InspectionItem(1,
                        false,
                        "",
                        "",
                        null,
                        3);

                item = new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class);
                if (isPreTripAllowed == false && isByVehicle == 1)
                {
                    item.setEnabled(false);
                }

                listItems.add(item);
            }
        }

        // ===========================================
        // TRACTOR POST-TRIP - VEHICLE
        // ===========================================
        if (isByVehicle == 1 &&
                isPreTripAllowed &&
                dvirModule.getVehiclePostTripInspection() != 0)
        {
            // When any trailer is tracked, the vehicle post-trip entry is shown disabled in
            // two-line mode with a message about the first tracked trailer. Inspect type 1 gives
            // the hooked message and anything else the inspected one. That disabled entry is built
            // without the InspectionItem.
            InspectionItem item = new InspectionItem(2,
                    true,
                    linkedObc.getVehicleName(),
                    obcDeviceId,
                    null,
                    0);

            OptionListItem item2;
            if (mInspectionState.getTrailersCount() > 0)
            {
                boolean isHooked = (mInspectionState.getInspectTrailers().get(0).getInspectType() == 1);

                item2 = new OptionListItem(OPTION_INSPECT, item.toString(),
                        IgnitionApp.getContext().getString((isHooked) ? R.string.inspection_hos_menu_hooked_trailer_exist : R.string.inspection_hos_menu_inspected_trailer_exist));
                item2.setTwoLineMode(true);
                item2.setEnabled(false);
            }
            else
            {
                item2 = new OptionListItem(OPTION_INSPECT, item.toString(), item, InspectionItem.class);
            }

            listItems.add(item2);
        }

        // ===========================================
        // TRAILER POST-TRIP
        // ===========================================
        if (isByInspect == 1 || (isByVehicle == 1 && dvirModule.isTrailerPostTripInspectionOn()))
        {
            // One post-trip entry for each tracked trailer, in the order InspectionState returns
            // them.
            for (InspectTrailer trailerWrapper : mInspectionState.getInspectTrailers())
            {
                ITrailer trailer = trailerWrapper.getTrailer();
                InspectionItem inspectionItem = new InspectionItem(2,
                        false,
                        trailer.getName(),
                        "",
                        trailer,
                        0);

                listItems.add(new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class));
            }
        }

        // ===========================================
        // DROP TRAILER
        // ===========================================
        if (dvirModule.isTrailerPostTripInspectionOn() == false && isByInspect == 0)
        {
            // Uses id 3, which postProcessMenuSelection maps to the drop-trailer screen. When no
            // trailer is tracked, it is marked not available with empty strings.
            String title = IgnitionApp.getContext().getString(R.string.dvir_drop_trailer);
            OptionListItem item3 = new OptionListItem(3, title);

            // Disable drop trailer if no trailer hooked
            if (mInspectionState.getInspectTrailers().size() <= 0)
            {
                item3.setNotAvailable("", "");
            }

            listItems.add(item3);
        }

        // ===========================================
        // MID-TRIP - VEHICLE
        // ===========================================
        if (isByVehicle == 1)
        {
            // The mid-trip vehicle entry needs pre-trip allowed. The mid-trip trailer entries, one
            // for each tracked trailer, depend only on the trailer setting.
            if (isPreTripAllowed &&
                    dvirModule.getMiddayInspectionWithPreTrip(true) != 0)
            {
                InspectionItem inspectionItem = new InspectionItem(0,
                        true,
                        linkedObc.getVehicleName(),
                        obcDeviceId,
                        null,
                        0);

                listItems.add(new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class));
            }

            // ==========================================
            // MID-TRIP - TRAILER
            // ===========================================
            if (dvirModule.getMiddayInspectionWithPreTrip(false) != 0)
            {
                for (InspectTrailer trailerWrapper : mInspectionState.getInspectTrailers())
                {
                    ITrailer trailer = trailerWrapper.getTrailer();
                    InspectionItem inspectionItem = new InspectionItem(0,
                            false,
                            trailer.getName(),
                            "",
                            trailer,
                            0);

                    listItems.add(new OptionListItem(OPTION_INSPECT, inspectionItem.toString(), inspectionItem, InspectionItem.class));
                }
            }
        }
        return listItems;
    }

    /**
     * The single dispatcher for state changes. Any exception from a step is caught and logged
     * here, so the calling task goes on to its menu refresh while the failed step stops where it
     * threw.
     */
    private void goState(final int state)
    {
        Logger.get().d(LOG_TAG, "goState() - state: " + state);

        try
        {
            switch (state)
            {
                case STATE_SELECT_TRACTOR:
                {
                    // When a vehicle is associated to the driver, its post-trip setup runs and it
                    // is disassociated behind a wait screen before the scan. The scan below passes
                    // no address and reports back as REQUEST_CONNECT_TO_VEHICLE.
                    if (VehicleApplication.getLinkedObc().isAssociatedToDriver())
                    {
                        final WaitEvent displayWait = new WaitEvent();

                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.showWaitScreen(mApplicationContext.getString(R.string.wait_message), DISASSOCIATE_WAIT_SCREEN_UUID);

                                Logger.get().d(LOG_TAG, "goState(): STATE_SELECT_TRACTOR: Disassociate Wait Screen: Started");

                                // Notify wait event.
                                displayWait.fireEvent();

                                Logger.get().d(LOG_TAG, "goState(): STATE_SELECT_TRACTOR: Event fired");
                            }
                        });

                        // Set up post trip for the current vehicle association
                        mDvirApplication.setupPostTrip(false);

                        // Disassociate vehicle
                        mVehicleApplication.disassociateVehicle(0, IVehicleAssociationEventData.EventSourceType.SwitchVehicle);

                        if (displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT) == true)   // Wait for x secs max.
                        {
                            Logger.get().d(LOG_TAG, "goState(): STATE_SELECT_TRACTOR: Event occurred");

                            GenUtils.pause(PAUSE_THREAD_TIME);
                        }
                        else
                        {
                            Logger.get().d(LOG_TAG, "goState(): STATE_SELECT_TRACTOR: Event did not occur");
                        }

                        if (mAppViewHandler.finishView(DISASSOCIATE_WAIT_SCREEN_UUID) == true)
                        {
                            Logger.get().d(LOG_TAG, "goState(): STATE_SELECT_TRACTOR: Disassociate Wait Screen: Finished");
                        }
                        else
                        {
                            Logger.get().d(LOG_TAG, "goState(): STATE_SELECT_TRACTOR: Disassociate Wait Screen: Could not finish");
                        }
                    }

                    addViewAction(new IViewAction<IInspectionContract.View>()
                    {
                        @Override
                        public void execute(IInspectionContract.View view)
                        {
                            VehicleApplication.startVehicleScan(view.getActivity(),
                                    IInspectionContract.REQUEST_CONNECT_TO_VEHICLE,
                                    0);
                        }
                    });
                    break;
                }
                case STATE_SHOW_PREV_INSPECTION:
                {
                    prepareShowPreviousInspection();
                    break;
                }
                case STATE_ASK_DEFECTS:
                {
                    askForDefects();
                    break;
                }
                case STATE_FREE_INPUT_TRAILER:
                case STATE_INPUT_PART_OF_TRAILER_NAME:
                {
                    prepareShowTrailerSelector();
                    break;
                }
                case STATE_ASK_IS_SAFE:
                {
                    askIsSafeForOperate();
                    break;
                }
                case STATE_RETRIEVE_VIDEO_SETTINGS:
                {
                    retrieveVideoSetting();
                    break;
                }
                // STATE_UNKNOWN and unlisted values close the display without the API broadcast.
                default:
                {
                    addViewAction(new IViewAction<IInspectionContract.View>()
                    {
                        @Override
                        public void execute(IInspectionContract.View view)
                        {
                            view.finishDisplay(); // Completed
                        }
                    });
                    break;
                }
            }
        }
        catch (Exception e)
        {
            Logger.get().e(LOG_TAG, "Exception occurs when changing state of inspection!", e);
        }
    }

    /**
     * Finds a location before the trailer selector, but only when the OBC GPS location is invalid.
     * First choice is a mobile location that MobileGPSRequestManager judges valid for
     * mInspectionStart, cached on the item. Next, for a pre inspection, the pre-trip vehicle
     * report in valid odometer range fills the trailer location. Failing both, the driver is
     * prompted and answers as REQUEST_ENTER_MANUAL_LOCATION_SELECT_TRAILER.
     */
    private void prepareShowTrailerSelector()
    {
        if (mDvirApplication.isObcGpsLocationInvalid())
        {
            if (MobileGPSRequestManager.getInstance().isGpsLocationValid(mInspectionStart))
            {
                mSelectedInspectItem.setHasCachedMobileGpsLocation(true);
                mSelectedInspectItem.setGpsLocationForInspection(MobileGPSRequestManager.getInstance().getCachedGpsLocation());
                showTrailerSelector();
            }
            else
            {
                if (mSelectedInspectItem.isPreInspection())
                {
                    IFormMessage vehicleReport = mDvirApplication.getPreTripVehicleReportInValidOdometerRange();
                    if (vehicleReport != null)
                    {
                        mDvirApplication.autoFillPreTripTrailerLocation(vehicleReport);
                        showTrailerSelector();
                    }
                    else
                    {
                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.showPromptForManualLocationScreen(view, IInspectionContract.REQUEST_ENTER_MANUAL_LOCATION_SELECT_TRAILER);
                            }
                        });
                    }
                }
                else
                {
                    addViewAction(new IViewAction<IInspectionContract.View>()
                    {
                        @Override
                        public void execute(IInspectionContract.View view)
                        {
                            view.showPromptForManualLocationScreen(view, IInspectionContract.REQUEST_ENTER_MANUAL_LOCATION_SELECT_TRAILER);
                        }
                    });
                }
            }
        }
        else
        {
            showTrailerSelector();
        }
    }

    /**
     * Shows every trailer unless all three hold: trailer inspection mode 2 or 3, a pre inspection,
     * and at least one tracked trailer. Example: mode 3, pre, one tracked trailer gives false, so
     * the driver is first asked about the last trailer's name. Yes then opens the full selector
     * through REQUEST_INSPECTION_TRAILER_CONFIRM.
     */
    private void showTrailerSelector()
    {
        final int trailerInspectionMode = mSelectedInspectItem.getTrailerInspectionMode();
        boolean isShowAllTrailers = (trailerInspectionMode != 3 &&
                trailerInspectionMode != 2) ||
                mSelectedInspectItem.isPreInspection() == false ||
                mInspectionState.getInspectTrailers().size() <= 0;

        if (isShowAllTrailers == true)
        {
            addViewAction(new IViewAction<IInspectionContract.View>()
            {
                @Override
                public void execute(IInspectionContract.View view)
                {
                    view.showSelectTrailerScreen(view, IInspectionContract.REQUEST_TRAILER_SELECTED);
                }
            });
        }
        else
        {
            // Mode 0 uses the 'inspected' title and message; any other mode uses the 'hooked'
            // ones.
            final boolean isInspect = (mInspectionItemsMode == 0);
            final String title = mApplicationContext.getString((isInspect) ? R.string.inspection_hos_trailer_inspected_title : R.string.inspection_hos_trailer_hooked_title);
            final String message = mApplicationContext.getString((isInspect) ? R.string.inspection_hos_trailer_inspected_message : R.string.inspection_hos_trailer_hooked_message,
                    mInspectionState.getLastTrailerName());
            addViewAction(new IViewAction<IInspectionContract.View>()
            {
                @Override
                public void execute(IInspectionContract.View view)
                {
                    view.startConfirmActivityCannotGoBack(true,
                            title,
                            null,
                            false,
                            message,
                            mApplicationContext.getString(R.string.btn_yes),
                            mApplicationContext.getString(R.string.btn_no),
                            IInspectionContract.REQUEST_INSPECTION_TRAILER_CONFIRM);
                }
            });
        }
    }

    /**
     * Every path to the previous-inspection screen except the vehicle entry path comes through
     * here, so clearing the flag lets the defect form show again for this attempt. Mobile API
     * external or silent modes skip the screen and go straight to the defect form.
     */
    private void showPreviousInspection()
    {
        mHasShownDefectsScreen = false;
        // In Mobile API external or silent inspection mode go straight to the defects screen.
        if (mDvirApplication.isMobileApiExternalOrSilentInspectionMode())
        {
            goState(STATE_ASK_DEFECTS);
        }
        else
        {
            addViewAction(new IViewAction<IInspectionContract.View>()
            {
                @Override
                public void execute(IInspectionContract.View view)
                {
                    view.showPreviousInspectionScreen(view, IInspectionContract.REQUEST_PREV_INSPECTION);
                }
            });
        }
    }

    /**
     * Decides where the inspection location comes from before the previous inspection. A last
     * pre-trailer, when OBC GPS is invalid, tries the fresh mobile location, then the vehicle
     * report, then manual input. Other pre-trailers go straight on. Tractors, and trailers that
     * are not pre, try the mobile location, then a short-haul confirmation or manual input.
     */
    private void prepareShowPreviousInspection()
    {
        boolean isTractor = mSelectedInspectItem.isTractor();
        boolean isPreInspection = mSelectedInspectItem.isPreInspection();
        boolean isLastPreTrailer = mSelectedInspectItem.isLastPreTrailer();
        boolean isObcGPSLocationInvalid = mDvirApplication.isObcGpsLocationInvalid();
        boolean isFreshMobileGPS = MobileGPSRequestManager.getInstance().isGpsLocationValid(mInspectionStart);

        if (isTractor == false &&
                isPreInspection == true &&
                isLastPreTrailer)
        {
            // Without a valid OBC location, use the mobile GPS, then the pre-trip vehicle report,
            // otherwise ask the user to input it.
            if (isObcGPSLocationInvalid)
            {
                if (isFreshMobileGPS)
                {
                    mSelectedInspectItem.setHasCachedMobileGpsLocation(true);
                    mSelectedInspectItem.setGpsLocationForInspection(MobileGPSRequestManager.getInstance().getCachedGpsLocation());
                    showPreviousInspection();
                }
                else
                {
                    IFormMessage vehicleReport = mDvirApplication.getPreTripVehicleReportInValidOdometerRange();
                    if (vehicleReport != null)
                    {
                        mDvirApplication.autoFillPreTripTrailerLocation(vehicleReport);
                        showPreviousInspection();
                    }
                    else
                    {
                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.showPromptForManualLocationScreen(view, IInspectionContract.REQUEST_ENTER_MANUAL_LOCATION_SHOW_PREVIOUS_INSPECTION);
                            }
                        });
                    }
                }
            }
            else
            {
                showPreviousInspection();
            }
        }
        else if (isTractor == false &&
                isPreInspection == true)
        {
            showPreviousInspection();
        }
        else
        {
            if (isObcGPSLocationInvalid)
            {
                if (isFreshMobileGPS)
                {
                    mSelectedInspectItem.setHasCachedMobileGpsLocation(true);
                    mSelectedInspectItem.setGpsLocationForInspection(MobileGPSRequestManager.getInstance().getCachedGpsLocation());
                    showPreviousInspection();
                }
                else
                {
                    HOSApplication hos = HOSApplication.getInstance();
                    HOSRulesResults hosRulesResult = mLoginApplication.getDriverSession().getLastHOSResults();
                    IHosRule hosRules = (hosRulesResult != null) ? hosRulesResult.getHosRules() : null;

                    // The short-haul prompt needs a pre inspection, an HOS instance, last HOS
                    // results whose rule is short-haul, and getDriverCurrentRadius(true) returning
                    // exactly -1.0. If any of these is missing, the driver types the location
                    // instead.
                    if (isPreInspection &&
                            hos != null &&
                            hosRules != null &&
                            hosRules.isShortHaulRule() &&
                            RadiusChecker.getInstance().getDriverCurrentRadius(true) == -1.0F)
                    {
                        // Saved so that a rejected location can switch HOS to the fallback rule in
                        // result().
                        mShortHaulIHosRule = hosRules;

                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.startConfirmActivityCannotGoBack(false,
                                        mApplicationContext.getString(R.string.hos_short_haul_title),
                                        null,
                                        false,
                                        mApplicationContext.getString(R.string.short_haul_dvir_at_location, mLoginApplication.getDriver().getReportingLocation()),
                                        mApplicationContext.getString(R.string.btn_yes),
                                        mApplicationContext.getString(R.string.btn_no),
                                        IInspectionContract.REQUEST_CODE_ASK_CONFIRM_SHORT_HAUL_LOCATION);
                            }
                        });
                    }
                    else
                    {
                        addViewAction(new IViewAction<IInspectionContract.View>()
                        {
                            @Override
                            public void execute(IInspectionContract.View view)
                            {
                                view.showPromptForManualLocationScreen(view, IInspectionContract.REQUEST_ENTER_MANUAL_LOCATION_SHOW_PREVIOUS_INSPECTION);
                            }
                        });
                    }
                }
            }
            else
            {
                showPreviousInspection();
            }
        }
    }

    /**
     * Shows the defect form at most once until processMenuSelection or showPreviousInspection
     * clears the flag; a repeat request is ignored. The tractor flag comes from DvirApplication,
     * not from the item.
     */
    private void askForDefects()
    {
        if (mHasShownDefectsScreen)
        {
            return;
        }

        mHasShownDefectsScreen = true;
        addViewAction(new IViewAction<IInspectionContract.View>()
        {
            @Override
            public void execute(IInspectionContract.View view)
            {
                view.showInspectionFormMessageEditScreen(view, mDvirApplication.isTractor(), IInspectionContract.REQUEST_INSPECTION_DEFECT);
            }
        });
    }

    /**
     * Common exit. An API caller is notified by broadcast before the display-closing action is
     * queued.
     */
    private void finishView()
    {
        if (mAppId == ApplicationID.APP_ID_API)
        {
            notifyApiActivityProcessHasBeenCompleted(mApplicationContext, mAppId);
        }

        addViewAction(new IViewAction<IInspectionContract.View>()
        {
            @Override
            public void execute(IInspectionContract.View view)
            {
                view.finishDisplay(); // Completed
            }
        });
    }
}
