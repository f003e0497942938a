/*
 * Drives the screen where a driver certifies a vehicle inspection and then routes the driver to
 * the follow-up screens. The constructor reads the selected inspection from the DVIR application
 * and builds the certification text, which it publishes through LiveData. acceptClick starts a
 * chain of handle*State methods on a background handler. Each step either calls the next step
 * directly or queues a view action that opens another screen under a request code and then stops.
 * result() later picks the chain up again at the step that matches that request code. The steps
 * share mAlertId, mIsUnsafeDisplayed and a single mutable wait-data object, so they must run in
 * the order the chain gives.
 */
package com.pelrarel.ignition.application.dvir.view.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.text.InputType;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorderix.common.contract.IOnUpdateMessage;
import com.dorderix.container.Logger;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.SystemState;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.dvir.view.IInspectionConfirmContract;
import com.pelrarel.ignition.application.dvir.view.entity.InspectionConfirmScreenData;
import com.pelrarel.ignition.application.dvir.view.entity.InspectionConfirmWaitData;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.ota.OTAApplication;
import com.pelrarel.ignition.application.ota.worker.UpgradeRelay;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.vehicle.worker.CheckStopObc;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.CommonDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectionItem;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * All changes to the view go through addViewAction with an IViewAction instead of calling the view
 * directly, so steps running on the background handler can still open screens or finish the
 * activity.
 */
public class InspectionConfirmViewModel extends BaseViewModel<IInspectionConfirmContract.View> {

    private static final String LOG_TAG = InspectionConfirmViewModel.class.getSimpleName();
    /**
     * Bounds for the inspection note input; showInspectionNoteScreen also formats the minimum into
     * the hint text, so the hint shows 3.
     */
    private static final int REMARK_MIN_LENGTH = 3;
    private static final int REMARK_MAX_LENGTH = 1000;

    private final MutableLiveData<InspectionConfirmScreenData> mInspectionConfirmScreenLiveData;
    /**
     * Always holds mInspectionConfirmWaitData; every update changes that one object and posts it
     * again instead of creating a new value.
     */
    private final MutableLiveData<InspectionConfirmWaitData> mInspectionConfirmWaitLiveData;
    /**
     * True after construction; set to false once the route ID screen or the relay upgrade dialog
     * has been shown.
     */
    private final MutableLiveData<Boolean> mCanBackLiveData;
    /**
     * Runs result, acceptClick and alertButtonClick work off the caller's thread; started in the
     * constructor and stopped in onCleared.
     */
    private final BackgroundHandler mBackgroundHandler;
    private final ApplicationManager mApplicationManager;
    /**
     * May be null; when it is, the constructor only queues finishDisplay and leaves the fields
     * below and the LiveData unset.
     */
    private final DvirApplication mDvirApp;
    /**
     * May be null; each use below is behind a null check or isTripAppEnabledAndAvailable.
     */
    private final TripApplication mTripApp;
    private final DvirModule mDvirModule;

    /**
     * Assigned only when the DVIR application exists.
     */
    private LoginApplication mLoginApplication;
    private String mVehicleName;
    /**
     * 0 means no alert is open; 1, 2 and 3 match the cases in startAlertDialog. It is reset to 0
     * after each alert click, and handlePostVehicleAssociationDisassociationState also reads it.
     */
    private int mAlertId;
    private boolean mIsTractor;
    /**
     * Set once the unsafe-to-operate screen has been queued; handleEndInspectionConfirmationState
     * reads it to skip the logout check for pre- and mid-trip inspections.
     */
    private boolean mIsUnsafeDisplayed;
    /**
     * Never null after the constructor. Its size decides the certification wording, whether a note
     * is required and whether the note can be skipped.
     */
    private List<String> mDefects;
    private final InspectionConfirmWaitData mInspectionConfirmWaitData;

    /**
     * Reads the driver, vehicle and defect list once, so the certification text reflects the
     * inspection selected when the screen was created.
     */
    public InspectionConfirmViewModel(final Application application) {
        super(application);
        mAlertId = 0;
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        // Started before anything can post to it, since every public entry point except
        // cancelClick hands its work to this handler.
        mBackgroundHandler.start();
        mInspectionConfirmWaitData = new InspectionConfirmWaitData();
        mInspectionConfirmWaitData.setAlertId(mAlertId);
        mInspectionConfirmScreenLiveData = new MutableLiveData<>();
        mInspectionConfirmWaitLiveData = new MutableLiveData<>();
        mCanBackLiveData = new MutableLiveData<>();

        mApplicationManager = ApplicationManager.getInstance();
        mDvirApp = (DvirApplication) mApplicationManager.getApplicationById(ApplicationID.APP_ID_DVIR);
        mTripApp = (TripApplication)mApplicationManager.getApplicationById(ApplicationID.APP_ID_TRIP);
        mDvirModule = Config.getInstance().getDvirModule();

        // With no DVIR application there is nothing to certify, so the screen only finishes and no
        // LiveData is ever given a value.
        if (mDvirApp == null) {
            Logger.get().w(LOG_TAG, "InspectionConfirmViewModel() - Invalid state. DVIR application is not available.");
            addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                @Override
                public void execute(final IInspectionConfirmContract.View view) {
                    view.finishDisplay();
                }
            });
        } else {
            mLoginApplication = LoginApplication.getInstance();
            final String driverName = mLoginApplication.getDriverName();

            mVehicleName = mDvirApp.buildVehicleName();
            // getDefectsList can return null; the next check swaps in an empty list so later
            // size() calls need no null check.
            mDefects = mDvirApp.getSelectedInspectItem().getDefectsList();
            mIsTractor = mDvirApp.isTractor();

            if (mDefects == null) {
                mDefects = new ArrayList<>();
            }

            Logger.get().d(LOG_TAG,
                    "InspectionConfirmViewModel(): Inspection item: " + mDvirApp.getSelectedInspectItem());

            // The driver name from the login application is formatted into the certification
            // sentence.
            final String certifyText = mApplicationContext.getString(R.string.inspection_hos_certify_text, driverName);
            String certifyLabelText;
            String oFVehicle;
            String certifyConditionLabelText;
            String certifyConditionText;
            // Both branches show the same vehicle name; only the label switches between vehicle
            // and trailer wording.
            if (mIsTractor) {
                certifyLabelText = mApplicationContext.getString(R.string.inspection_driv_certification_vehicle);
                oFVehicle = mVehicleName;
            } else {
                certifyLabelText = mApplicationContext.getString(R.string.inspection_driv_certification_trailer);
                oFVehicle = mVehicleName;
            }

            // The condition label is the same either way. With 2 defects the text is the
            // defective-count string formatted with 2; with none it is the satisfactory string.
            if (mDefects.size() > 0) {
                certifyConditionLabelText = mApplicationContext.getString(R.string.inspection_driv_certification_condition);
                certifyConditionText = mApplicationContext.getString(R.string.inspection_hos_certify_defective_count, mDefects.size());
            } else {
                certifyConditionLabelText = mApplicationContext.getString(R.string.inspection_driv_certification_condition);
                certifyConditionText = mApplicationContext.getString(R.string.inspection_hos_certify_satisfactory);
            }

            final InspectionConfirmScreenData scrData = new InspectionConfirmScreenData(
                    certifyText,
                    certifyLabelText,
                    oFVehicle,
                    certifyConditionLabelText,
                    certifyConditionText
                    );

            // setValue is used here, while the background steps use postValue, because LiveData
            // allows setValue only on the main thread.
            mInspectionConfirmScreenLiveData.setValue(scrData);
            mInspectionConfirmWaitLiveData.setValue(mInspectionConfirmWaitData);
            mCanBackLiveData.setValue(true);

            // In external or silent inspection mode the view is told to press accept by itself, so
            // the whole chain runs with no driver input.
            if (mDvirApp.isMobileApiExternalOrSilentInspectionMode()) {
                Logger.get().d(LOG_TAG,
                        "InspectionConfirmViewModel(): Handling silent mode API request Inspection item: " + mDvirApp.getSelectedInspectItem());
                addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                    @Override
                    public void execute(final IInspectionConfirmContract.View view) {
                        view.selectAcceptButton();
                    }
                });
            }
        }
    }

    public LiveData<InspectionConfirmScreenData> getInspectionConfirmScreenLiveData() {
        return mInspectionConfirmScreenLiveData;
    }

    public LiveData<InspectionConfirmWaitData> getInspectionConfirmWaitLiveData() {
        return mInspectionConfirmWaitLiveData;
    }

    public LiveData<Boolean> getCanBackLiveData() {
        return mCanBackLiveData;
    }

    /**
     * Each request code resumes the chain at the step after the screen that was opened with it.
     * The switch runs on the background handler, so blocking work such as disassociation stays off
     * the caller's thread.
     */
    public void result(final int requestCode, final int resultCode, final Intent data) {
        Logger.get().d(LOG_TAG, "result - Request code: " + requestCode + " result code: " + resultCode);

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                switch (requestCode) {
                    case IInspectionConfirmContract.REQUEST_INSP_NOTES: // inspection note input
                        // OK stores the entered note; skip or cancel stores an empty note. Both
                        // paths then go on to accept the inspection.
                        if (resultCode == Activity.RESULT_OK) {
                            mDvirApp.setInspectionNotes(data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput"));
                        } else {
                            mDvirApp.setInspectionNotes("");
                        }
                        handleAcceptInspectionState();
                        break;
                    case IInspectionConfirmContract.REQUEST_UNSAFE_CONFIRM: // unsafe to operate confirmation
                        // Reached after the driver confirms the unsafe-to-operate screen. A
                        // tractor in a pre- or mid-trip inspection finishes with
                        // RESULT_CODE_RESCAN_VEHICLE. A tractor in a post-trip inspection is
                        // disassociated and all DVIR screens close. Anything else goes to the end
                        // state.
                        if (mIsTractor && (mDvirApp.isPreInspection() || mDvirApp.isMidInspection())) {
                            Logger.get().d(LOG_TAG,
                                    "onActivityResult() REQUEST_UNSAFE_CONFIRM Result code: RESULT_CODE_RESCAN_VEHICLE");
                            addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                                @Override
                                public void execute(final IInspectionConfirmContract.View view) {
                                    view.finishDisplay(IInspectionConfirmContract.RESULT_CODE_RESCAN_VEHICLE);
                                }
                            });

                        } else if (mIsTractor && mDvirApp.isPostInspection()) {
                            mDvirApp.setupPostTrip(false);
                            VehicleApplication.getInstance()
                                    .disassociateVehicle(1,
                                            IVehicleAssociationEventData.EventSourceType.PostTripInspection);
                            closeDvirActivities();
                        } else {
                            handleEndInspectionConfirmationState();
                        }
                        break;
                    // The result code is ignored; returning from shipping info always ends the
                    // confirmation.
                    case IInspectionConfirmContract.REQUEST_ENTER_SHIPPING_INFO: // shipping info entry
                        handleEndInspectionConfirmationState();
                        break;
                    // After route ID entry the chain tries shipping info next, whatever the result
                    // was.
                    case IInspectionConfirmContract.REQUEST_RETRIEVE_TRIP_BY_ROUTE_ID: // route ID entry
                        handleEnterShippingInfoState();
                        break;
                    // After route retrieval the chain checks whether a trailer pre-trip should
                    // follow the tractor one.
                    case IInspectionConfirmContract.REQUEST_RETRIEVE_ASSIGNED_ROUTES: // trip route retrieval
                        handlePreTripTrailerAfterPreTripTractorState();
                        break;
                    // If the vehicle application is missing, no view action is queued and the
                    // chain stops here.
                    case IInspectionConfirmContract.REQUEST_DISASSOCIATE_QUERY: // remain associated prompt after post-trip
                        final VehicleApplication vehicleApp = (VehicleApplication) mApplicationManager.getApplicationById(ApplicationID.APP_ID_VEHICLE);
                        if (vehicleApp != null) {
                            // OK records the keep-same-vehicle setting for this driver and closes
                            // only this screen. Any other answer shows the wait text,
                            // disassociates and continues to the post-association step.
                            if (resultCode == Activity.RESULT_OK) {
                                vehicleApp.updateKeepSameVehicleSetting(mLoginApplication.getDriverId(), true);
                                addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                                    @Override
                                    public void execute(final IInspectionConfirmContract.View view) {
                                        view.finishDisplay();
                                    }
                                });
                            } else {
                                mInspectionConfirmWaitData.setTitle(mApplicationContext.getString(R.string.wait_title));
                                mInspectionConfirmWaitData.setMessage(mApplicationContext.getString(R.string.wait_message));
                                mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);
                                mDvirApp.setupPostTrip(false);
                                vehicleApp.disassociateVehicle(1,
                                        IVehicleAssociationEventData.EventSourceType.PostTripInspection);
                                handlePostVehicleAssociationDisassociationState();
                            }
                        }
                        break;
                    case 12:
                        // Resumes at the post-association step, skipping the disassociation logic.
                        handlePostVehicleAssociationDisassociationState();
                        break;
                    case 13: // message form sent
                        // Continues the chain that handleAcceptInspectionState left off when it
                        // opened a message form.
                        handlePostAcceptInspectionStateAfterMessageFormSent();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Entry point of the chain from acceptClick. The note is cleared first so a note from an
     * earlier attempt is not kept when no note screen is shown.
     */
    private void handleStartInspectionConfirmationState() {
        Logger.get().d(LOG_TAG,
                "handleStartInspectionConfirmationState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        mDvirApp.setInspectionNotes("");
        // When a note is required, the chain waits for REQUEST_INSP_NOTES in result(), which then
        // calls handleAcceptInspectionState.
        if (isInspectionNoteRequired()) {
            // Ask for the required inspection note first.
            showInspectionNoteScreen();
        } else {
            handleAcceptInspectionState();
        }
    }

    /**
     * Marks the inspection accepted and post-processes it before looking up a form template, so
     * any trigger-based template lookup sees the accepted inspection.
     */
    private void handleAcceptInspectionState() {
        Logger.get().d(LOG_TAG,
                "handleAcceptInspectionState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        mDvirApp.setAccepted(true);
        mDvirApp.postProcessInspection();

        // Find the matching form template.
        final IFormTemplate formTemplate = mDvirApp.getFormTemplateByTrigger();

        if (formTemplate == null) {
            // Only fall through when no message form is next; otherwise this continues once the form has been sent.
            handlePostAcceptInspectionStateAfterMessageFormSent();
        } else {
            addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                @Override
                public void execute(final IInspectionConfirmContract.View view) {
                    // The message ID lookup runs when the action executes on the view, not on the
                    // background thread; when it is null the overload without a source ID is used.
                    final String messageIdOfSourceForm  = mDvirApp.getMessageIdOfSourceForm(formTemplate);
                    if (messageIdOfSourceForm != null) {
                        view.showFormMessageActivity(formTemplate, messageIdOfSourceForm);
                    }
                    else
                    {
                        view.showFormMessageActivity(formTemplate);
                    }
                }
            });
        }
    }

    /**
     * Clears the in-progress inspection, then either waits for the relay force stop or goes
     * straight to association handling. executeObcForceStop also ends in
     * handleVehicleAssociationDisassociationState, so both paths reach it.
     */
    private void handlePostAcceptInspectionStateAfterMessageFormSent() {
        final InspectionState inspectionState = InspectionState.getInstance();

        // Clear in-progress state
        if (inspectionState.isInspectionInProgress()) {
            inspectionState.cancelInspection();
        }

        if (shouldForceStopRelay()) {
            executeObcForceStop();
        } else {
            handleVehicleAssociationDisassociationState();
        }
    }

    /**
     * Decides what happens to the vehicle association after the inspection. Unsafe results take
     * the first branch; other results may disassociate the tractor and then always reach
     * handlePostVehicleAssociationDisassociationState unless the remain-associated prompt is
     * shown.
     */
    private void handleVehicleAssociationDisassociationState() {
        Logger.get().d(LOG_TAG,
                "handleVehicleAssociationDisassociationState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        if (isSelectedInspectionItemUnsafeToOperate()) {
            // The whole condition is true only when the inspection is post-trip and shouldLogout()
            // holds. Then the vehicle is disassociated and logout starts before all DVIR screens
            // close.
            if (mDvirApp.isPostInspection() && (!mDvirApp.isPostInspection() || shouldLogout())) {
                mDvirApp.setupPostTrip(false);
                VehicleApplication.getInstance()
                        .disassociateVehicle(1,
                                IVehicleAssociationEventData.EventSourceType.PostTripInspection);
                startLogout();
                closeDvirActivities();
            } else {
                // Every other unsafe case waits for the driver's confirmation, which comes back as
                // REQUEST_UNSAFE_CONFIRM.
                showUnsafeToOperateConfirmScreen();
            }
        } else {
            if (shouldHandleVehicleDisassociation()) {
                // The prompt is skipped once logout has been clicked (timestamp not null), so a
                // driver who is logging out is not asked about keeping the vehicle.
                if (shouldPromptRemainAssociated() && mLoginApplication.getLogoutClickedTimestamp() == null) {
                    addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                        @Override
                        public void execute(final IInspectionConfirmContract.View view) {
                            view.startMultiButtonConfirmActivityCanNotBack(true,
                                    mApplicationContext.getString(R.string.dvir_title_name),
                                    null,
                                    mApplicationContext.getString(R.string.dvir_prompt_disassociate_vehicle_after_post),
                                    mApplicationContext.getString(R.string.dvir_prompt_disassociate_vehicle_after_post_option_same_vehicle),
                                    mApplicationContext.getString(R.string.dvir_prompt_disassociate_vehicle_after_post_option_new_vehicle),
                                    mApplicationContext.getString(R.string.dvir_prompt_disassociate_vehicle_after_post_option_not_sure),
                                    IInspectionConfirmContract.REQUEST_DISASSOCIATE_QUERY);
                        }
                    });
                    // Stops the chain; result() resumes it with REQUEST_DISASSOCIATE_QUERY.
                    return;
                } else {
                    // Only ELD vehicles show the wait text, and they pass 1 as the first
                    // disassociation argument instead of 0.
                    if (VehicleApplication.getLinkedObc().isEldVehicle()) {
                        mInspectionConfirmWaitData.setTitle(mApplicationContext.getString(R.string.wait_title));
                        mInspectionConfirmWaitData.setMessage(mApplicationContext.getString(R.string.wait_message));
                        mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);

                        mDvirApp.setupPostTrip(false);
                        VehicleApplication.getInstance()
                                .disassociateVehicle(1,
                                        IVehicleAssociationEventData.EventSourceType.PostTripInspection);
                    } else {
                        mDvirApp.setupPostTrip(false);
                        VehicleApplication.getInstance()
                                .disassociateVehicle(0,
                                        IVehicleAssociationEventData.EventSourceType.PostTripInspection);
                    }
                }
            }

            // Reached both after a disassociation without a prompt and when no disassociation
            // applies.
            handlePostVehicleAssociationDisassociationState();
        }
    }

    /**
     * For an inspection started from setup, pending inspections close only this screen unless the
     * relay upload alert (id 1) is current; with none pending, all DVIR screens close. Other
     * inspections go on to the relay upgrade check, whichever application started them.
     */
    private void handlePostVehicleAssociationDisassociationState() {
        Logger.get().d(LOG_TAG,
                "handlePostVehicleAssociationDisassociationState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        if (mDvirApp.isFromSetup()) {
            if (InspectionState.getInstance().hasPendingInspections()) {
                if (mAlertId == 1) {
                    closeDvirActivities();
                } else {
                    addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                        @Override
                        public void execute(final IInspectionConfirmContract.View view) {
                            view.finishDisplay();
                        }
                    });
                }
            } else {
                closeDvirActivities();
            }

        } else {
            if (InspectionState.getInstance().getAppId() == ApplicationID.APP_ID_LOGIN) {
                handleRelayUpgradeState();
            } else {
                handleRelayUpgradeState();
            }
        }
    }

    private void handleRelayUpgradeState() {
        Logger.get().d(LOG_TAG,
                "handleRelayUpgradeState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        // When an upgrade is due, the chain waits in alertButtonClick for the driver to
        // acknowledge alert 1; otherwise it goes on to route and shipping handling.
        if (shouldUpgradeRelay()) {
            Logger.get().d(LOG_TAG,
                    "handleRelayUpgradeState(): vehicle ID: " + VehicleApplication.getLinkedObc().getObcDeviceId());
            showUpgradeRelayDialog();
        } else {
            handlePostRelayUpgradeState();
        }
    }

    /**
     * Pre-trip: silent mode ends, a tractor retrieves assigned routes, and a trailer goes to route
     * ID or shipping. Post-trip: a tractor's routes are deleted by tractor name before ending. Any
     * other inspection type ends directly.
     */
    private void handlePostRelayUpgradeState() {
        Logger.get().d(LOG_TAG,
                "handlePostRelayUpgradeState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        if (mDvirApp.isPreInspection()) {
            if (mDvirApp.isMobileApiExternalOrSilentInspectionMode()) {
                handleEndInspectionConfirmationState();
            } else if (mDvirApp.isTractor()) {
                handleRetrieveAssignedRoutesState();
            } else {
                handleEnterRouteIdOrShippingInfoState();
            }
        } else if (mDvirApp.isPostInspection()) {
            if (mDvirApp.isTractor() && mTripApp != null) {
                mTripApp.deleteRoutesByVehicleId(mDvirApp.getSelectedTractorName());
            }

            handleEndInspectionConfirmationState();
        } else {
            handleEndInspectionConfirmationState();
        }
    }

    /**
     * The route ID screen is used when the trip app is available and has no accepted or active
     * route; shipping info is used when the trip app is not available. Both set the
     * trailer-after-tractor flag. A trip app with an existing route ends the confirmation.
     */
    private void handleEnterRouteIdOrShippingInfoState() {
        Logger.get().d(LOG_TAG,
                "handleEnterRouteIdOrShippingInfoState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        if (shouldShowEnterRouteIdScreen()) {
            mDvirApp.setInspectTrailerAfterTractor(true);
            showEnterRouteIdScreen();
        } else if (!isTripAppEnabledAndAvailable()) {
            mDvirApp.setInspectTrailerAfterTractor(true);
            handleEnterShippingInfoState();
        } else {
            handleEndInspectionConfirmationState();
        }
    }

    /**
     * The screen's result comes back as REQUEST_ENTER_SHIPPING_INFO, which ends the confirmation.
     * The need-prompt flag is cleared when the screen is queued, so the prompt is not asked again.
     */
    private void handleEnterShippingInfoState() {
        Logger.get().d(LOG_TAG,
                "handleEnterShippingInfoState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        if (shouldShowShippingInfoEntryScreen()) {
            // For a trailer inspected after a tractor, the flag is cleared once shipping info is
            // asked for.
            if (shouldResetInspectTrailerAfterTractor()) {
                mDvirApp.setInspectTrailerAfterTractor(false);
            }

            addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                @Override
                public void execute(final IInspectionConfirmContract.View view) {
                    view.showShippingInfoScreen(view, IInspectionConfirmContract.REQUEST_ENTER_SHIPPING_INFO);
                }
            });
            mDvirApp.setNeedPromptShippingInfo(false);
        } else {
            handleEndInspectionConfirmationState();
        }
    }

    /**
     * Asks for assigned routes only when the trip app is available and either multiple trips are
     * allowed or no route is accepted or active; otherwise it moves on to the
     * trailer-after-tractor check.
     */
    private void handleRetrieveAssignedRoutesState() {
        Logger.get().d(LOG_TAG,
                "handleRetrieveAssignedRoutesState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        if (isTripAppEnabledAndAvailable()) {
            // mTripApp is non-null here because isTripAppEnabledAndAvailable passed.
            if (Config.getInstance().getTripModule().isAllowMultipleTrips() || !mTripApp.hasAcceptedOrActiveRoute()) {
                final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
                final String obcDeviceId = linkedObc.getObcDeviceId();
                // Example: an empty OBC device ID gives tractorName "" and vehicleId null; a
                // device ID that the fleet maps to "T12" gives vehicleId "T12".
                final String tractorName = StringUtils.hasContent(obcDeviceId)
                        ? Fleet.getInstance().getTractorName(obcDeviceId)
                        : "";
                final String vehicleId = !StringUtils.hasContent(tractorName) ? null : tractorName;
                final String driverId = (LoginApplication.getInstance()).getDriverId();

                addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                    @Override
                    public void execute(final IInspectionConfirmContract.View view) {
                        view.showTripRetrieveRouteScreen(view, vehicleId, driverId, IInspectionConfirmContract.REQUEST_RETRIEVE_ASSIGNED_ROUTES);
                    }
                });
            } else {
                handlePreTripTrailerAfterPreTripTractorState();
            }
        } else {
            handlePreTripTrailerAfterPreTripTractorState();
        }
    }

    /**
     * When a trailer pre-trip should follow a safe tractor pre-trip, the flag is set and all DVIR
     * screens close so the next inspection can start; otherwise route ID or shipping handling
     * follows.
     */
    private void handlePreTripTrailerAfterPreTripTractorState() {
        Logger.get().d(LOG_TAG,
                "handlePreTripTrailerAfterPreTripTractorState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        if (shouldInspectTrailerAfterTractor()) {
            mDvirApp.setInspectTrailerAfterTractor(true);
            closeDvirActivities();
        } else {
            handleEnterRouteIdOrShippingInfoState();
        }
    }

    /**
     * Final step of every chain. A trailer post-trip with pending inspections, or a login-started
     * inspection with pending ones, closes only this screen. A login-started inspection with none
     * pending resets the app ID to 0 and logs out. Every other case closes all DVIR screens.
     */
    private void handleEndInspectionConfirmationState() {
        Logger.get().d(LOG_TAG,
                "handleEndInspectionConfirmationState(): Inspection item: " + mDvirApp.getSelectedInspectItem());

        final InspectionState inspectionState = InspectionState.getInstance();

        // Only finish this screen while trailer post inspections are still pending
        if (!mIsTractor && mDvirApp.isPostInspection() && inspectionState.hasPendingInspections()) {
            addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                @Override
                public void execute(final IInspectionConfirmContract.View view) {
                    view.finishDisplay();
                }
            });
        } else if (inspectionState.getAppId() == ApplicationID.APP_ID_LOGIN) {
            if (inspectionState.hasPendingInspections()) {
                addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                    @Override
                    public void execute(final IInspectionConfirmContract.View view) {
                        view.finishDisplay();
                    }
                });
            } else {
                inspectionState.setAppId(0);
                startLogout();
                closeDvirActivities();
            }
        } else if (inspectionState.getAppId() == ApplicationID.APP_ID_HOS) {
            closeDvirActivities();
        } else {
            // Once the unsafe screen has been shown for a pre- or mid-trip inspection, screens
            // close without the logout check; in every other case logout starts first when
            // shouldLogout() holds.
            if (mIsUnsafeDisplayed && (mDvirApp.isPreInspection() || mDvirApp.isMidInspection())) {
                closeDvirActivities();
            } else {
                if (shouldLogout()) {
                    startLogout();
                    closeDvirActivities();
                } else {
                    closeDvirActivities();
                }
            }
        }
    }

    /**
     * Only a tractor post-trip inspection outside external or silent mode waits for a force stop,
     * and only while the linked OBC's force-stop status needs wait events.
     */
    private boolean shouldForceStopRelay() {
        final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        return !mDvirApp.isMobileApiExternalOrSilentInspectionMode()
                && mIsTractor && mDvirApp.isPostInspection() && linkedObc.getObcForceStopStatus().isNeedWaitEvents();
    }

    private boolean isInspectionNoteRequired() {
        // The module decides whether a note is required, given whether any defects were recorded.
        return mDvirModule.isInspectionCommentRequired(mDefects.size() > 0);
    }

    /**
     * The tractor and trailer odometer settings are separate; the one that matches the inspected
     * vehicle type applies.
     */
    public boolean shouldShowHosOdometerInput() {
        return (mIsTractor && mDvirModule.isInspectionManualTractorOdometer())
                || (!mIsTractor && mDvirModule.isInspectionManualTrailerOdometer());
    }

    /**
     * Disassociation applies only to a tractor post-trip on a display that is not fixed, and only
     * while the OBC is still associated to the driver.
     */
    private boolean shouldHandleVehicleDisassociation() {
        return !Config.getInstance().getSettingModule().isFixedDisplay()
                && mIsTractor
                && mDvirApp.isPostInspection()
                && VehicleApplication.getLinkedObc().isAssociatedToDriver();
    }

    private boolean shouldPromptRemainAssociated() {
        return mDvirModule.isPromptRemainAssociated() && !mDvirApp.isMobileApiExternalOrSilentInspectionMode();
    }

    /**
     * An upgrade is offered only after a tractor post-trip outside external or silent mode, once
     * the OBC is no longer associated to the driver, is not a black-box device, and the OTA files
     * are valid.
     */
    private boolean shouldUpgradeRelay() {
        return !mDvirApp.isMobileApiExternalOrSilentInspectionMode()
                && mDvirApp.isPostInspection()
                && mDvirApp.isTractor()
                && !VehicleApplication.getLinkedObc().isAssociatedToDriver()
                && !VehicleApplication.getLinkedObc().isBlackBoxDevice()
                && OTAApplication.getInstance().isObcToObcFilesValid();
    }

    private boolean shouldShowEnterRouteIdScreen() {
        return !mDvirApp.isMobileApiExternalOrSilentInspectionMode()
                && isTripAppEnabledAndAvailable()
                && !mTripApp.hasAcceptedOrActiveRoute();
    }

    private boolean isTripAppEnabledAndAvailable() {
        return Config.getInstance().getSettingModule().isTripAppEnabled() && mTripApp != null;
    }

    /**
     * All five conditions must hold: pre-trip, tractor, the selected item marked safe to operate,
     * and both module settings enabled.
     */
    private boolean shouldInspectTrailerAfterTractor() {
        final InspectionItem inspectionItem = mDvirApp.getSelectedInspectItem();
        return mDvirApp.isPreInspection() && mDvirApp.isTractor() && inspectionItem.isSafeToOperate()
                && mDvirModule.isAllowPreTripTrailerAfterPreTripTractor() && mDvirModule.isTrailerPreTripInspectionOn();
    }

    private boolean isSelectedInspectionItemUnsafeToOperate() {
        return !mDvirApp.getSelectedInspectItem().isSafeToOperate();
    }

    /**
     * Network and silent mode are checked first and log why they skip the screen. After that, only
     * a pre-trip with no shipping records can show it. Example: pre-trip, no records, trip app
     * enabled with an active route gives false; the same with the trip app disabled gives true;
     * any post-trip gives false.
     */
    private boolean shouldShowShippingInfoEntryScreen() {
        if (!SystemState.isNetworkAvailable()) {
            Logger.get().d(LOG_TAG, "shouldShowShippingInfoEntryScreen(): Bypassing shipping information entry because no network is available.");
            return false;
        }

        if (mDvirApp.isMobileApiExternalOrSilentInspectionMode()) {
            Logger.get().d(LOG_TAG, "shouldShowShippingInfoEntryScreen(): Bypassing shipping information entry because mobile API is set to external or silent.");
            return false;
        }

        boolean result = true;

        // With the Trip App enabled, don't show shipping information entry if it is unavailable or a trip is accepted or active.
        final boolean isTripAppEnabled = Config.getInstance().getSettingModule().isTripAppEnabled();
        if (mDvirApp.isPreInspection() && !ShippingList.getInstance().hasShippingInfoRecords()) {
            if (isTripAppEnabled && (mTripApp == null || mTripApp.hasAcceptedOrActiveRoute())) {
                result = false;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * True only for a trailer that was flagged to follow a tractor pre-trip while that setting is
     * on.
     */
    private boolean shouldResetInspectTrailerAfterTractor() {
        return !mDvirApp.isTractor()
                && mDvirModule.isAllowPreTripTrailerAfterPreTripTractor()
                && mDvirApp.inspectTrailerAfterTractor();
    }

    /**
     * Logout after inspection applies only to tractor post-trip inspections with the module's
     * logout setting on.
     */
    private boolean shouldLogout() {
        return mIsTractor && mDvirApp.isPostInspection() && mDvirModule.isLogoutPostTrip();
    }

    /**
     * Upper-case vehicle or trailer word, used twice in the unsafe-to-operate message.
     */
    private String getVehicleTypeName() {
        String vehicleType;

        if (mIsTractor) {
            vehicleType = mApplicationContext.getString(R.string.inspection_upper_case_vehicle);
        } else {
            vehicleType = mApplicationContext.getString(R.string.inspection_upper_case_trailer);
        }

        return vehicleType;
    }

    /**
     * Ends with RESULT_CODE_FINISH_DVIR, unlike the other exits, which finish with no code,
     * RESULT_CODE_RESCAN_VEHICLE or RESULT_CANCELED.
     */
    private void closeDvirActivities() {
        Logger.get().d(LOG_TAG, "closeDvirActivities(): result code: RESULT_CODE_FINISH_DVIR");
        addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
            @Override
            public void execute(final IInspectionConfirmContract.View view) {
                view.finishDisplay(IInspectionConfirmContract.RESULT_CODE_FINISH_DVIR);
            }
        });
    }

    /**
     * Looks up the login application by ID instead of using mLoginApplication, and starts logout
     * with the flags true and false.
     */
    private void startLogout() {
        Logger.get().d(LOG_TAG, "startLogout(): begin");
        final LoginApplication loginApplication = (LoginApplication) mApplicationManager.getApplicationById(ApplicationID.APP_ID_LOGIN);
        loginApplication.startToLogout(mApplicationContext, true, false);
        Logger.get().d(LOG_TAG, "startLogout(): end");
    }

    /**
     * Runs on the background handler and blocks it while CheckStopObc runs. The result is only
     * logged: the force-stop status is reset and association handling continues whether the
     * operation succeeded or not.
     */
    private void executeObcForceStop() {
        mInspectionConfirmWaitData.setTitle(mApplicationContext.getString(R.string.wait_title));
        mInspectionConfirmWaitData.setMessage(mApplicationContext.getString(R.string.dvir_force_stop_relay_waiting));
        mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);

        final boolean isSuccess = new CheckStopObc().doOperation();

        Logger.get().v(LOG_TAG, String.format("checkStopObc.doOperation(): result success=%1$b", isSuccess));

        final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        linkedObc.getObcForceStopStatus().resetValue();

        handleVehicleAssociationDisassociationState();
    }

    /**
     * Runs while alertButtonClick is handling alert 1. Each progress string from the upgrade
     * replaces the wait message. Success records the update time, creates the update exception
     * event and shows alert 3; failure shows alert 2.
     */
    private void executeRelayUpgrade() {
        mInspectionConfirmWaitData.setTitle(mApplicationContext.getString(R.string.ota_app_relay_ota));
        mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);
        final UpgradeRelay upgradeRelay = new UpgradeRelay();

        final boolean isSuccess = upgradeRelay.doOperation(new IOnUpdateMessage() {
            @Override
            public void updateMessage(final String s) {
                mInspectionConfirmWaitData.setMessage(s);
                mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);
            }
        });

        if (isSuccess) {
            final LinkedObc linkedObc = VehicleApplication.getLinkedObc();
            linkedObc.setLastUpdateTime(DTDateTime.now());
            OTAApplication.getInstance().createUpdateExceptionEvent();
            startAlertDialog(3);
        } else {
            startAlertDialog(2);
        }
    }

    /**
     * Going back is disabled and the shipping prompt flag is cleared before the screen opens; its
     * result comes back as REQUEST_RETRIEVE_TRIP_BY_ROUTE_ID, which leads to shipping info.
     */
    private void showEnterRouteIdScreen() {
        mDvirApp.setNeedPromptShippingInfo(false);
        mCanBackLiveData.postValue(false);
        addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
            @Override
            public void execute(final IInspectionConfirmContract.View view) {
                view.showEnterRouteIdScreen(view, IInspectionConfirmContract.REQUEST_RETRIEVE_TRIP_BY_ROUTE_ID);
            }
        });
    }

    private void showUnsafeToOperateConfirmScreen() {
        // Set before the screen is queued, so handleEndInspectionConfirmationState sees it when
        // the confirmation returns.
        mIsUnsafeDisplayed = true;
        final String vehicleType = getVehicleTypeName();
        addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
            @Override
            public void execute(final IInspectionConfirmContract.View view) {
                view.startConfirmActivityCannotGoBack(true,
                        mIsTractor ? mApplicationContext.getString(R.string.dvir_vehicle_unsafe_title) : mApplicationContext.getString(R.string.dvir_trailer_unsafe_title),
                        null,
                        true,
                        mApplicationContext.getString(R.string.inspection_hos_not_safe, vehicleType, mVehicleName, vehicleType),
                        null,
                        null,
                        IInspectionConfirmContract.REQUEST_UNSAFE_CONFIRM);
            }
        });
    }

    private void showInspectionNoteScreen() {
        final TextInputConfig textInputConfig = new TextInputConfig();

        textInputConfig.setSelectCaption(mApplicationContext.getString(R.string.btn_ok));
        textInputConfig.setCancelCaption(mApplicationContext.getString(R.string.btn_skip));

        // Skipping is not allowed when the module requires a comment for defects and at least one
        // defect exists; the skip caption is still set.
        if (mDvirModule.isCommentWhenDefectsExistsRequired() && mDefects.size() > 0) {
            textInputConfig.setCancelAllowed(false);
        }

        textInputConfig.setTitle(mApplicationContext.getString(R.string.inspection_hos_inspection_comment_title));
        textInputConfig.setPrompt(mApplicationContext.getString(R.string.inspection_hos_inspection_comment_prompt));
        textInputConfig.setAllowAllCharacters(true);
        textInputConfig.setDefault("");
        textInputConfig.setMinLength(REMARK_MIN_LENGTH);
        // The hint is formatted with the minimum length that was just set, so it stays in step
        // with REMARK_MIN_LENGTH.
        textInputConfig.setHint(mApplicationContext.getString(R.string.inspection_hos_inspection_comment_hint, textInputConfig.getMinLength()));
        textInputConfig.setMaxLength(REMARK_MAX_LENGTH);
        textInputConfig.setMixedInputType(InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
            @Override
            public void execute(final IInspectionConfirmContract.View view) {
                view.showTextInputScreen(textInputConfig, null, IInspectionConfirmContract.REQUEST_INSP_NOTES);
            }
        });
    }

    /**
     * Going back is disabled and the preparing message is posted before alert 1, so the wait text
     * is in place while the driver reads the warning.
     */
    private void showUpgradeRelayDialog() {
        mCanBackLiveData.postValue(false);
        mInspectionConfirmWaitData.setTitle(mApplicationContext.getString(R.string.ota_app_relay_ota));
        mInspectionConfirmWaitData.setMessage(mApplicationContext.getString(R.string.ota_app_prepare_for_uploading_files));
        mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);
        startAlertDialog(1);
    }

    /**
     * Each known ID is stored in mAlertId and in the wait data before its dialog is queued, and
     * the same ID is passed to the view. An unknown ID queues nothing and leaves mAlertId
     * unchanged.
     */
    private void startAlertDialog(final int alertId) {
        Logger.get().d(LOG_TAG, String.format(Locale.US, "startAlertDialog(): alertId=%1$d", alertId));

        switch (alertId) {
            case 1: // relay upload confirmation
                mAlertId = alertId;
                mInspectionConfirmWaitData.setAlertId(mAlertId);
                mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);
                addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                                  @Override
                                  public void execute(final IInspectionConfirmContract.View view) {
                                      view.startAlertDialog(mApplicationContext.getString(R.string.msg_warn_txt_big),
                                              mApplicationContext.getString(R.string.ota_app_relay_upload_in_progress),
                                              CommonDialog.DialogType.DIALOG_TYPE_ONE_BUTTON,
                                              1);
                                  }
                    }
                );
                break;
            case 2: // relay upload error
                mAlertId = alertId;
                mInspectionConfirmWaitData.setAlertId(mAlertId);
                mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);
                addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                                  @Override
                                  public void execute(final IInspectionConfirmContract.View view) {
                                      view.startAlertDialog(mApplicationContext.getString(R.string.ota_app_update_error),
                                              mApplicationContext.getString(R.string.ota_app_update_error_text),
                                              CommonDialog.DialogType.DIALOG_TYPE_ONE_BUTTON,
                                              2);
                                  }
                              }
                );
                break;
            case 3: // relay upload done
                mAlertId = alertId;
                mInspectionConfirmWaitData.setAlertId(mAlertId);
                mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);
                addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                                  @Override
                                  public void execute(final IInspectionConfirmContract.View view) {
                                        view.startAlertDialog(mApplicationContext.getString(R.string.ota_app_upload_complete),
                                                mApplicationContext.getString(R.string.ota_app_obc_all_done),
                                                CommonDialog.DialogType.DIALOG_TYPE_ONE_BUTTON,
                                                3);
                                       }
                              }
                );
                break;
            default:
                break;
        }
    }

    /**
     * Alert 1 removes the dialog and runs the upgrade; any other ID continues to route and
     * shipping handling. mAlertId is reset to 0 afterwards, even when the upgrade has just set it
     * to 2 or 3. Example: clicking alert 1 sets 3 and then 0, so the click on the done dialog
     * takes the else branch.
     */
    public void alertButtonClick() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAlertId == 1) {
                    addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
                        @Override
                        public void execute(final IInspectionConfirmContract.View view) {
                            view.removeDialogById(IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                        }
                    });
                    executeRelayUpgrade();
                }
                else {
                    handlePostRelayUpgradeState();
                }

                mAlertId = 0;
                mInspectionConfirmWaitData.setAlertId(mAlertId);
                mInspectionConfirmWaitLiveData.postValue(mInspectionConfirmWaitData);
            }
        });
    }

    /**
     * Starts the chain on the background handler, so the steps that block, such as force stop and
     * disassociation, stay off the caller's thread.
     */
    public void acceptClick() {
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                handleStartInspectionConfirmationState();
            }
        });
    }

    /**
     * Not posted to the background handler; it only queues a finish with RESULT_CANCELED and
     * changes no inspection state.
     */
    public void cancelClick() {
        addViewAction(new IViewAction<IInspectionConfirmContract.View>() {
            @Override
            public void execute(final IInspectionConfirmContract.View view) {
                Logger.get().d(LOG_TAG, "onClick(): Result code: RESULT_CANCELED (cancel)");
                view.finishDisplay(Activity.RESULT_CANCELED);
            }
        });
    }

    @Override
    public void onCleared() {
        // The handler is stopped before the base class is cleared, so no new chain step starts
        // after the view model is gone.
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
