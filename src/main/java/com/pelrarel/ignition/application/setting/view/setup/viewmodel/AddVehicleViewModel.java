/*
 * Runs the add-vehicle flow on a background handler. It asks for a vehicle id, checks that id with
 * the host, loads vehicle types for the form, validates the entered TGT, VIN and PIN, and sends
 * the add request. After that it leads the user through confirmation, an optional post-trip
 * inspection, a vehicle scan and the fallbacks when connecting fails. The start(), result() and
 * doSave() methods post their work to mBackgroundHandler, where the blocking workers run, and
 * screen changes are queued as IViewAction objects through addViewAction. Each screen answers
 * through result(), whose request code picks the next step, so the flow is a chain of request
 * codes spread over several methods. Fields such as mVehicleId, the form texts and mIsSetup are
 * filled by start(), result() and the setters, and are read later by doSave(), validateVehicleId()
 * and addVehicleToHost().
 */
package com.pelrarel.ignition.application.setting.view.setup.viewmodel;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.ipcevents.contract.IVehicleAssociationEventData;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.VehicleIdNumberUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.WaitEvent;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.setup.IAddVehicleContract;
import com.pelrarel.ignition.application.setting.worker.AddVehicle;
import com.pelrarel.ignition.application.setting.worker.RetrieveVehicleTypeWorker;
import com.pelrarel.ignition.application.setting.worker.RetrieveVideoSettings;
import com.pelrarel.ignition.application.setting.worker.ValidateVehicle;
import com.pelrarel.ignition.application.setting.worker.entity.VehicleResultData;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.inspect.Fleet;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.common.inspect.Tractor;
import com.pelrarel.ignition.common.inspect.VehicleType;
import com.pelrarel.ignition.common.ipcevent.PaperLogModeChangedEventData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.request.AddVehicleRequest;
import com.pelrarel.ignition.http.request.ValidateVehicleRequest;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;

/**
 * View model for IAddVehicleContract.View. It owns a BackgroundHandler thread that is started in
 * the constructor and stopped only in onCleared().
 */
public class AddVehicleViewModel extends BaseViewModel<IAddVehicleContract.View>
{
    private static final String LOG_TAG = "AddVehicleViewModel";
    /**
     * Upper bound in milliseconds that a worker waits for the wait-screen action to have run
     * before closing that screen. With 2000 ms, a view that never executes the action delays the
     * next step by at most two seconds.
     */
    private static final long DISPLAY_WAIT_TIMEOUT = 2000L;

    /**
     * Runs the work posted by start(), result() and doSave(). This keeps the blocking worker calls
     * in validateVehicleId(), addVehicleToHost() and retrieveVideoSetting() off the caller's
     * thread.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("AddVehicleViewModel");

    /**
     * Vehicle types for the form. updateVehicleTypes() fills it, either from the cached list or
     * after a download.
     */
    private final MutableLiveData<List<VehicleType>> mVehicleTypeListLiveData;

    /**
     * Error flags for the TGT, VIN and PIN fields, posted by doSave(). True marks a field as
     * failing its check and false clears it. All three are posted on every save, so a field fixed
     * since the last attempt is cleared again.
     */
    private final MutableLiveData<Boolean> mTgtStatusLiveData;
    private final MutableLiveData<Boolean> mVinStatusLiveData;
    private final MutableLiveData<Boolean> mPinStatusLiveData;

    /**
     * Id typed on the text input screen, published when that screen returns OK so the form can
     * show it.
     */
    private final MutableLiveData<String> mVehicleIdLiveData;

    /**
     * Form values as stored by the setters, with a null argument turned into an empty string. Each
     * stays null until its setter is first called.
     */
    private String mTgtText;
    private String mVinText;
    private String mPinText;
    private String mOdometerText;
    private String mLicensePlateText;
    /**
     * Id from the text input result. It is the default shown when the input screen reopens, and it
     * is the id sent in both the validate request and the add request.
     */
    private String mVehicleId;
    private String mVehicleTypeId;
    /**
     * ELD choice from the form, sent as the last field of AddVehicleRequest.
     */
    private boolean mIsEldVehicle;
    /**
     * True when the flow runs inside setup; start() sets it. It picks the success dialog in
     * addVehicleToHost() and decides whether an other-organization error reopens id input or
     * closes the screen. Most dialogs also receive it as an argument.
     */
    private boolean mIsSetup;

    /**
     * Set once the VIN content warning has been shown for the current VIN, so the next save sends
     * the request anyway. setVinText() clears it on every VIN change, which re-arms the check.
     */
    private boolean mValidationWarningShown;

    /**
     * Looked up once in the constructor by application id. It supplies vehicle types and
     * associates the connected vehicle.
     */
    private final VehicleApplication mVehicleApplication;
    private final LoginApplication mLoginApplication;

    public AddVehicleViewModel(Application application)
    {
        super(application);

        // Started before any caller can post to it; onCleared() stops it.
        mBackgroundHandler.start();

        mVehicleTypeListLiveData = new MutableLiveData<>();
        mTgtStatusLiveData = new MutableLiveData<>();
        mVinStatusLiveData = new MutableLiveData<>();
        mPinStatusLiveData = new MutableLiveData<>();
        mVehicleIdLiveData = new MutableLiveData<>();

        // The cast throws ClassCastException if the application registered under APP_ID_VEHICLE is
        // of another type.
        mVehicleApplication = (VehicleApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_VEHICLE);
        mLoginApplication = LoginApplication.getInstance();
    }

    public LiveData<List<VehicleType>> getVehicleTypeListLiveData()
    {
        return mVehicleTypeListLiveData;
    }

    public MutableLiveData<Boolean> getTgtStatusLiveData()
    {
        return mTgtStatusLiveData;
    }

    public MutableLiveData<Boolean> getVinStatusLiveData()
    {
        return mVinStatusLiveData;
    }

    public MutableLiveData<Boolean> getPinStatusLiveData()
    {
        return mPinStatusLiveData;
    }

    public MutableLiveData<String> getVehicleIdLiveData()
    {
        return mVehicleIdLiveData;
    }

    /**
     * Entry point of the flow. On the background handler it records the setup flag, sets the ELD
     * choice from the HOS host mode, and opens the vehicle id input.
     */
    public void start(final boolean isSetup)
    {
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mIsSetup = isSetup;

                boolean isFalseOptionEnabled = false;
                boolean isTrueOptionEnabled = true;
                boolean isTrueOptionSelected = false;

                // The host mode picks the ELD radio state. Mode 1 disables yes and enables no,
                // with nothing preselected. Mode 3 enables both, with nothing preselected. Any
                // other mode preselects yes and enables only yes. For example, mode 7 gives
                // selection true and enabled (true, false).
                switch (Config.getInstance().getHosModule().getHostMode())
                {
                    case 1:
                        isFalseOptionEnabled = true;
                        isTrueOptionEnabled = false;
                        break;
                    case 3:
                        isFalseOptionEnabled = true;
                        break;
                    default:
                        isTrueOptionSelected = true;
                        break;
                }

                // Copied into finals so the anonymous view action can capture them.
                final boolean eldYesSelection = isTrueOptionSelected;
                final boolean eldYesOptionEnable = isTrueOptionEnabled;
                final boolean eldNoOptionEnable = isFalseOptionEnabled;

                addViewAction(new IViewAction<IAddVehicleContract.View>()
                {
                    @Override
                    public void execute(@NonNull IAddVehicleContract.View view)
                    {
                        view.setEldSelection(eldYesSelection);
                        view.setEldEnabled(eldYesOptionEnable, eldNoOptionEnable);
                    }
                });

                // Requested after the ELD action has been added, so the form's radio state is set
                // before the id input screen is asked for.
                inputVehicleId();
            }
        });
    }

    public void setTgtText(CharSequence tgt)
    {
        mTgtText = tgt != null ? tgt.toString() : "";
    }

    public void setVinText(CharSequence vin)
    {
        mVinText = vin != null ? vin.toString() : "";
        mValidationWarningShown = false;
    }

    public void setPinText(CharSequence pin)
    {
        mPinText = pin != null ? pin.toString() : "";
    }

    public void setOdometerText(CharSequence odometer)
    {
        mOdometerText = odometer != null ? odometer.toString() : "";
    }

    public void setLicensePlateText(CharSequence licensePlate)
    {
        mLicensePlateText = licensePlate != null ? licensePlate.toString() : "";
    }

    public void setVehicleTypeId(String vehicleTypeId)
    {
        mVehicleTypeId = vehicleTypeId;
    }

    public void setEldVehicle(boolean eldVehicle)
    {
        mIsEldVehicle = eldVehicle;
    }

    /**
     * Routes each screen result to the next step of the flow. The log line runs on the caller's
     * thread, while the switch runs on the background handler because several branches call
     * blocking workers. Each case matches a request code passed when this class opened a screen,
     * so a new screen in the flow needs its own case here.
     */
    public void result(final int requestCode, final int resultCode, final Intent data)
    {
        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "result(): requestCode=%1$d, resultCode=%2$d", requestCode, resultCode));
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                switch (requestCode)
                {
                    // First answer after start(). OK stores and publishes the typed id, then
                    // validates it at once on this background thread.
                    case IAddVehicleContract.REQUEST_INPUT_VEHICLE_ID:
                    {
                        if (resultCode == Activity.RESULT_OK)
                        {
                            // The input screen returns the id under this extra key. It passes
                            // through notNullStr before it is stored, published and validated.
                            final String vehicleId = data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput");
                            mVehicleId = StringUtils.notNullStr(vehicleId);
                            mVehicleIdLiveData.postValue(mVehicleId);

                            // validate this vehicle
                            validateVehicleId(mVehicleId);
                        }
                        else
                        {
                            // Cancelling id input ends the flow with completeAddVehicle(), the
                            // same call doCancel() makes.
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.completeAddVehicle();
                                }
                            });
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_CONFIRM_VEHICLE_ADDED:
                    {
                        // Non-setup success path, after the user answered the added-vehicle
                        // dialog. On OK, if the DVIR application exists and a pre-trip inspection
                        // is done, a post-trip prompt comes first; otherwise the vehicle scan
                        // opens directly. Any other answer closes the screen.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            // Offer a post-trip inspection first if the pre-trip inspection is done
                            if ((DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR) != null
                                    && InspectionState.getInstance().isPreInspectionDone())
                            {
                                addViewAction(new IViewAction<IAddVehicleContract.View>()
                                {
                                    @Override
                                    public void execute(@NonNull IAddVehicleContract.View view)
                                    {
                                        view.startConfirmActivityCannotGoBack(true,
                                                mApplicationContext.getString(R.string.vehicle_app_list_option_switch_vehicle), null, false,
                                                mApplicationContext.getString(R.string.settings_setup_do_post_msg), null,
                                                mApplicationContext.getString(R.string.btn_cancel),
                                                IAddVehicleContract.REQUEST_POST_TRIP);
                                    }
                                });
                            }
                            else
                            {
                                addViewAction(new IViewAction<IAddVehicleContract.View>()
                                {
                                    @Override
                                    public void execute(@NonNull IAddVehicleContract.View view)
                                    {
                                        view.startVehicleScan(IAddVehicleContract.REQUEST_CONNECT_VEHICLE);
                                    }
                                });
                            }
                        }
                        else
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.finishDisplay();
                                }
                            });
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_VALIDATE_VEHICLE_NET_NOT_AVAILABLE:
                    {
                        // Retry dialog after a failed validation request. OK repeats
                        // validateVehicleId() with the stored id; any other result closes the
                        // screen.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            validateVehicleId(mVehicleId);
                        }
                        else
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.finishDisplay();
                                }
                            });
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_ADD_VEHICLE_NET_NOT_AVAILABLE:
                    {
                        // Retry dialog after a failed add request. Only OK acts, by calling
                        // addVehicleToHost() again with the current form values and a new GUID.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            addVehicleToHost();
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_CONFIRM_ADD_DRIVER_AFTER_VEHICLE_ADDED_WHEN_SETUP:
                    {
                        // Setup success dialog. The user's yes or no is passed back unchanged as
                        // this screen's result code, with an empty Intent.
                        addViewAction(new IViewAction<IAddVehicleContract.View>()
                        {
                            @Override
                            public void execute(@NonNull IAddVehicleContract.View view)
                            {
                                view.finishDisplayWithData(resultCode, new Intent());
                            }
                        });
                    }
                    break;

                    case IAddVehicleContract.REQUEST_CONFIRM_VEHICLE_BELONG_ANOTHER_ORG_ERROR:
                    {
                        // Other-organization error from validation. During setup, the id input
                        // reopens with the rejected id as its default; outside setup, the screen
                        // closes.
                        if (mIsSetup)
                        {
                            inputVehicleId();
                        }
                        else
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.finishDisplay();
                                }
                            });
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_CONFIRM_DEFAULT_ERROR:
                    {
                        // Any other validation error reopens the id input, whatever button was
                        // pressed, so the user can correct the id.
                        inputVehicleId();
                    }
                    break;

                    case IAddVehicleContract.REQUEST_POST_TRIP:
                    {
                        // Post-trip prompt. OK opens the DVIR inspection screen from the view's
                        // context, tagged with the settings application id, then closes this
                        // screen. The DVIR application is fetched again here, and if it is absent
                        // this is only logged. Any other answer just closes the screen.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            final DvirApplication dvirApplication =
                                    (DvirApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);

                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    if (dvirApplication != null)
                                    {
                                        dvirApplication.startInspectionScreen(view.getContext(), ApplicationID.APP_ID_SETTINGS);
                                    }
                                    else
                                    {
                                        Logger.get().i(LOG_TAG, String.format(Locale.US,
                                                "application %1$d is not available", ApplicationID.APP_ID_DVIR));
                                    }
                                    view.finishDisplay();
                                }
                            });
                        }
                        else
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.finishDisplay();
                                }
                            });
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_RETRIEVE_VEHICLE_TYPE_NET_NOT_AVAILABLE:
                    {
                        // Retry dialog after the vehicle type download failed. OK runs
                        // updateVehicleTypes() again; any other result closes the screen.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            updateVehicleTypes();
                        }
                        else
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.finishDisplay();
                                }
                            });
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_CONNECT_VEHICLE:
                    {
                        // Vehicle scan result. With RESULT_OK, the connect flag extra decides:
                        // true associates the returned Bluetooth address, fetches video settings
                        // and goes home, while false offers a retry. Any other result code closes
                        // the screen.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            // The scan screen reports success and the address under these extra
                            // keys. A missing flag reads as false and leads to the retry dialog.
                            boolean scanResult = data.getBooleanExtra("IScanVehicleContract.KEY_CONNECT_RESULT", false);
                            if (scanResult)
                            {
                                String bluetoothAddress = data.getStringExtra("IScanVehicleContract.KEY_BLUETOOTH_ADDRESS");
                                // Association runs before retrieveVideoSetting(), and both finish
                                // on this thread before the home screen is requested.
                                mVehicleApplication.associateVehicle(bluetoothAddress, 1,
                                        IVehicleAssociationEventData.EventSourceType.ManualVehicleAssociation);
                                retrieveVideoSetting();
                                addViewAction(new IViewAction<IAddVehicleContract.View>()
                                {
                                    @Override
                                    public void execute(@NonNull IAddVehicleContract.View view)
                                    {
                                        view.jumpToHomeScreen();
                                    }
                                });
                            }
                            else
                            {
                                addViewAction(new IViewAction<IAddVehicleContract.View>()
                                {
                                    @Override
                                    public void execute(@NonNull IAddVehicleContract.View view)
                                    {
                                        view.startConfirmActivityCannotGoBack(true,
                                                mApplicationContext.getString(R.string.vehicle_scan_connect_failed), null, false,
                                                mApplicationContext.getString(R.string.vehicle_scan_connect_try_again_msg), null,
                                                mApplicationContext.getString(R.string.btn_cancel),
                                                IAddVehicleContract.REQUEST_RETRY_CONNECT_VEHICLE);
                                    }
                                });
                            }
                        }
                        else
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.finishDisplay();
                                }
                            });
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_RETRY_CONNECT_VEHICLE:
                    {
                        // Retry connect. OK reconnects to the linked OBC's device id and answers
                        // under REQUEST_CONNECT_VEHICLE, so the scan, fail and retry cycle can
                        // repeat any number of times.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.reconnectVehicle(IAddVehicleContract.REQUEST_CONNECT_VEHICLE, VehicleApplication.getLinkedObc().getObcDeviceId());
                                }
                            });
                        }
                        else
                        {
                            // Declining the retry only queues a dialog when the HOS app is
                            // enabled. An ELD-exempt driver gets a message leading back to the
                            // dashboard, and every other driver is offered paper log mode.
                            if (Config.getInstance().getSettingModule().isEnabledHOSApp())
                            {
                                // requireNonNull throws NullPointerException if getDriver()
                                // returns null.
                                if (mLoginApplication != null && Objects.requireNonNull(mLoginApplication.getDriver()).isEldExempt())
                                {
                                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                                    {
                                        @Override
                                        public void execute(@NonNull IAddVehicleContract.View view)
                                        {
                                            view.startConfirmActivityCannotGoBack(true,
                                                    mApplicationContext.getString(R.string.vehicle_scan_connect_failed), null, true,
                                                    mApplicationContext.getString(R.string.tip_select_different_vehicle), null,
                                                    null, IAddVehicleContract.REQUEST_BACK_TO_DASHBOARD);
                                        }
                                    });
                                }
                                else
                                {
                                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                                    {
                                        @Override
                                        public void execute(@NonNull IAddVehicleContract.View view)
                                        {
                                            view.startConfirmActivityCannotGoBack(true,
                                                    mApplicationContext.getString(R.string.enter_paper_log_mode_title), null, false,
                                                    mApplicationContext.getString(R.string.tip_enter_paper_log_mode), null,
                                                    mApplicationContext.getString(R.string.btn_cancel),
                                                    IAddVehicleContract.REQUEST_ENTER_MANUAL_MODE);
                                        }
                                    });
                                }
                            }
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_ENTER_MANUAL_MODE:
                    {
                        // Accepting paper log mode still associates the linked OBC. It then starts
                        // paper log mode for the session's driver at the current time, with a
                        // connect-failed source, and fetches video settings. Declining skips all
                        // of that; both answers end on the home screen.
                        if (resultCode == Activity.RESULT_OK)
                        {
                            mVehicleApplication.associateVehicle(VehicleApplication.getLinkedObc().getObcDeviceId(), 1,
                                    IVehicleAssociationEventData.EventSourceType.ManualVehicleAssociation);
                            DriverSession driverSession = mLoginApplication.getDriverSession();
                            driverSession.getPaperLogMode().startPaperLogMode(driverSession.getDriverId(), DTDateTime.now(),
                                    PaperLogModeChangedEventData.EventSourceType.ConnectFailedAtVehicleAssociated);
                            retrieveVideoSetting();
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.jumpToHomeScreen();
                                }
                            });
                        }
                        else
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.jumpToHomeScreen();
                                }
                            });
                        }
                    }
                    break;

                    case IAddVehicleContract.REQUEST_BACK_TO_DASHBOARD:
                    {
                        addViewAction(new IViewAction<IAddVehicleContract.View>()
                        {
                            @Override
                            public void execute(@NonNull IAddVehicleContract.View view)
                            {
                                view.jumpToHomeScreen();
                            }
                        });
                    }
                    break;

                    // The VIN-invalid confirmation sends the add request whatever button was
                    // pressed.
                    case IAddVehicleContract.REQUEST_CONFIRM_VIN_INVALID:
                    {
                        addVehicleToHost();
                    }
                    break;

                    default:
                    {
                        // Not handling requests for other activity screens
                    }
                }
            }
        });
    }

    /**
     * Sends the form to the host and routes on the answer. It blocks in AddVehicle.doOperation()
     * and in waitForEvent(), so it belongs on the background handler. The wait screen is requested
     * first, the request is built from session and form fields, and the wait screen is closed
     * before any result dialog is queued.
     */
    private void addVehicleToHost()
    {
        final WaitEvent displayWait = new WaitEvent();
        addViewAction(new IViewAction<IAddVehicleContract.View>()
        {
            @Override
            public void execute(@NonNull IAddVehicleContract.View view)
            {
                view.showWaitScreen(mApplicationContext.getString(R.string.settings_add_vehicle_validate_msg),
                        IAddVehicleContract.WAITING_SCREEN_VIEW_ID);
                // Fired from the view side once the wait screen has been requested, which releases
                // waitForEvent() below.
                displayWait.fireEvent();
            }
        });

        // A fresh random GUID for each attempt, so a retry sends a different value than the
        // attempt before it.
        String guid = UUID.randomUUID().toString();
        DeviceSession deviceSession = DeviceSession.getInstance();
        String companyId = deviceSession.getCompanyId();
        String deviceId = deviceSession.getDeviceId();
        String orgId = mLoginApplication.getOrgId();
        String driverId = mLoginApplication.getDriverId();
        // Sid of the currently linked vehicle, sent with the new vehicle's data.
        long sid = VehicleApplication.getLinkedVehicleSid();

        // Arguments follow the AddVehicleRequest constructor order. doSave() does not check the
        // odometer and license plate, so they go in as stored, null if their setter was never
        // called.
        AddVehicleRequest addVehicleRequest = new AddVehicleRequest(mVehicleId, orgId, "RouteTracker",
                mTgtText, mVinText, mPinText, mOdometerText, mLicensePlateText, mVehicleTypeId,
                guid, companyId, deviceId, driverId, sid, mIsEldVehicle);
        AddVehicle addVehicleWorker = new AddVehicle();
        final VehicleResultData resultData = addVehicleWorker.doOperation(addVehicleRequest);

        // Waits up to DISPLAY_WAIT_TIMEOUT for the wait-screen action to have run. This keeps
        // finishView() from running before the screen was requested, which would leave the wait
        // screen open on top of the result dialog.
        displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT);
        AppViewHandler.getInstance().finishView(IAddVehicleContract.WAITING_SCREEN_VIEW_ID);

        // isSuccess() separates a host answer from a failed request, and only a failed request
        // gets the network retry dialog. For a host answer, the status picks the branch: 0 adds
        // the vehicle, and 48 and 50 hand off to OBC install or uninstall. 56, 53, 54, 55 and 37
        // show their own message through showConfirm(), while 47 and unlisted codes show a failure
        // and close the screen.
        if (resultData.isSuccess())
        {
            switch (resultData.getStatus())
            {
                case 0:
                {
                    // The returned vehicle information becomes a Tractor tagged with the login's
                    // organization name.
                    Tractor tractor = new Tractor(resultData.getVehicleInformation()
                            , true, LoginApplication.getInstance().getOrgName());
                    // Only a tractor with an address and a positive serial number enters the
                    // fleet. Removing by serial first replaces an existing entry rather than
                    // adding a second one with the same serial.
                    if (StringUtils.hasContent(tractor.getAddress()) && tractor.getSerialNumber() > 0)
                    {
                        Fleet fleet = Fleet.getInstance();
                        fleet.remove(tractor.getSerialNumber());
                        fleet.add(tractor);
                    }

                    // Setup asks whether to add a driver next. Outside setup, the user confirms
                    // and goes on to the post-trip or scan step that result() handles.
                    if (mIsSetup)
                    {
                        addViewAction(new IViewAction<IAddVehicleContract.View>()
                        {
                            @Override
                            public void execute(@NonNull IAddVehicleContract.View view)
                            {
                                view.startConfirmActivityCannotGoBack(false,
                                        mApplicationContext.getString(R.string.settings_add_vehicle_added), null, false,
                                        mApplicationContext.getString(R.string.startup_wizard_add_driver_after_add_vehicle),
                                        mApplicationContext.getString(R.string.btn_yes),
                                        mApplicationContext.getString(R.string.btn_no),
                                        IAddVehicleContract.REQUEST_CONFIRM_ADD_DRIVER_AFTER_VEHICLE_ADDED_WHEN_SETUP, mIsSetup);
                            }
                        });
                    }
                    else
                    {
                        addViewAction(new IViewAction<IAddVehicleContract.View>()
                        {
                            @Override
                            public void execute(@NonNull IAddVehicleContract.View view)
                            {
                                view.startConfirmActivityCannotGoBack(false,
                                        mApplicationContext.getString(R.string.settings_add_vehicle_added), null, false,
                                        mApplicationContext.getString(R.string.settings_add_vehicle_added_confirm_msg),
                                        mApplicationContext.getString(R.string.btn_yes),
                                        mApplicationContext.getString(R.string.btn_no),
                                        IAddVehicleContract.REQUEST_CONFIRM_VEHICLE_ADDED, mIsSetup);
                            }
                        });
                    }
                }
                break;

                case 48:
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            // The install screen is requested before this screen finishes. The
                            // uninstall branch below does the same, with the OBC type, serial and
                            // TGT the host returned.
                            view.startInstallObc(mVehicleId, mIsSetup);
                            view.finishDisplay();
                        }
                    });
                }
                break;

                case 50:
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            view.startUninstallObc(mVehicleId, resultData.getObcType(),
                                    resultData.getSerialNumber(), resultData.getTgtNumber(), mIsSetup);
                            view.finishDisplay();
                        }
                    });
                }
                break;

                case 56:
                {
                    String vehicleId = resultData.getVehicleId();
                    // The message includes the vehicle id the host returned, passed through
                    // notNullStr.
                    showConfirm(mApplicationContext.getString(R.string.settings_confirm_obc_installed_another_vehicle, StringUtils.notNullStr(vehicleId)));
                }
                break;

                case 53:
                {
                    showConfirm(mApplicationContext.getString(R.string.settings_confirm_vehicle_belong_another_organization));
                }
                break;

                case 54:
                {
                    showConfirm(mApplicationContext.getString(R.string.settings_confirm_tgt_invalid));
                }
                break;

                case 55:
                {
                    showConfirm(mApplicationContext.getString(R.string.settings_confirm_vin_exists));
                }
                break;

                case 37:
                {
                    showConfirm(mApplicationContext.getString(R.string.settings_confirm_registration_pin_invalid));
                }
                break;

                case 47:
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            // Failure dialog with only an OK button and request code 0, followed
                            // by closing this screen.
                            view.startConfirmActivityCannotGoBack(true,
                                    mApplicationContext.getString(R.string.add_vehicle_failed), null, true,
                                    mApplicationContext.getString(R.string.settings_add_vehicle_over_budget),
                                    mApplicationContext.getString(R.string.btn_ok), null,
                                    0, mIsSetup);
                            view.finishDisplay();
                        }
                    });
                }
                break;

                default:
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            // Unlisted codes: the message comes from HttpIgnitionErrors for the
                            // returned status, and the screen closes after the dialog is
                            // requested.
                            view.startConfirmActivityCannotGoBack(false,
                                    mApplicationContext.getString(R.string.add_vehicle_failed), null, true,
                                    HttpIgnitionErrors.getErrorMessageByResponseCode(resultData.getStatus()),
                                    mApplicationContext.getString(R.string.btn_ok), "",
                                    0, mIsSetup);
                            view.finishDisplay();
                        }
                    });
                }
                break;
            }
        }
        else
        {
            addViewAction(new IViewAction<IAddVehicleContract.View>()
            {
                @Override
                public void execute(@NonNull IAddVehicleContract.View view)
                {
                    // Request failed. The message is the one HttpIgnitionErrors gives for code -2,
                    // and Retry answers as REQUEST_ADD_VEHICLE_NET_NOT_AVAILABLE.
                    view.startConfirmActivityCannotGoBack(false,
                            mApplicationContext.getString(R.string.add_vehicle_failed), null, false,
                            HttpIgnitionErrors.getErrorMessageByResponseCode(-2),
                            mApplicationContext.getString(R.string.btn_retry),
                            mApplicationContext.getString(R.string.btn_cancel),
                            IAddVehicleContract.REQUEST_ADD_VEHICLE_NET_NOT_AVAILABLE, mIsSetup);
                }
            });
        }
    }

    /**
     * Shared failure dialog for host statuses that carry their own message. It uses request code 0
     * and, unlike the 47 and unlisted branches, does not call finishDisplay().
     */
    private void showConfirm(final String msg)
    {
        addViewAction(new IViewAction<IAddVehicleContract.View>()
        {
            @Override
            public void execute(@NonNull IAddVehicleContract.View view)
            {
                view.startConfirmActivityCannotGoBack(false,
                        mApplicationContext.getString(R.string.add_vehicle_failed), null, true,
                        StringUtils.notNullStr(msg),
                        mApplicationContext.getString(R.string.btn_yes),
                        mApplicationContext.getString(R.string.btn_no),
                        0, mIsSetup);
            }
        });
    }

    /**
     * Opens the vehicle id input, whose answer arrives in result() as REQUEST_INPUT_VEHICLE_ID.
     * Ids must be 2 to 18 characters of ASCII letters, digits, '-' and '_'. The previous id, if
     * any, is prefilled, which is how a rejected id comes back for correction.
     */
    private void inputVehicleId()
    {
        final TextInputConfig config = new TextInputConfig();
        config.setMinLength(2);
        config.setMaxLength(18);
        config.setPrompt(mApplicationContext.getString(R.string.settings_prompt_input_vehicle_id));
        config.setSelectCaption(mApplicationContext.getString(R.string.btn_ok));
        config.setCancelCaption(mApplicationContext.getString(R.string.btn_cancel));
        config.setTitle(mApplicationContext.getString(R.string.startup_wizard_add_vehicle_title));
        config.setDefault(mVehicleId);
        config.setAllowCharacters(true);
        config.setAllowedCharacters("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_1234567890");

        // Pause bluetooth while the text input screen is shown
        IgnitionGlobals.pauseBluetooth(1, 0);

        // Start text input and request entry of vehicle id:
        addViewAction(new IViewAction<IAddVehicleContract.View>()
        {
            @Override
            public void execute(@NonNull IAddVehicleContract.View view)
            {
                view.showTextInputScreen(false, config, mIsSetup, IAddVehicleContract.REQUEST_INPUT_VEHICLE_ID);
            }
        });
    }

    /**
     * Validates the form and, if it passes, sends the add request, all on the background handler.
     * Errors are collected into one message, and each field's status LiveData is posted whether it
     * passes or fails.
     */
    public void doSave()
    {
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Example: TGT "7", a 17-character VIN and PIN "12345" produce a TGT line and a
                // PIN message. That posts true for TGT and PIN and false for VIN, and shows one
                // dialog without sending anything.
                StringBuilder validateFail = new StringBuilder();
                if (StringUtils.isEmpty(mTgtText))
                {
                    validateFail.append(mApplicationContext.getString(R.string.validate_field_required,
                            mApplicationContext.getString(R.string.settings_TGT))).append("\n");
                    mTgtStatusLiveData.postValue(true);
                }
                else if (mTgtText.length() < 2)
                {
                    validateFail.append("TGT is 2~10 number.").append("\n");
                    mTgtStatusLiveData.postValue(true);
                }
                else
                {
                    mTgtStatusLiveData.postValue(false);
                }

                // The VIN must be exactly 17 characters here. Its content is checked only later,
                // by isValidVIN().
                if (StringUtils.isEmpty(mVinText))
                {
                    validateFail.append(mApplicationContext.getString(R.string.validate_field_required,
                            mApplicationContext.getString(R.string.settings_VIN))).append("\n");
                    mVinStatusLiveData.postValue(true);
                }
                else if (mVinText.length() != 17)
                {
                    validateFail.append(mApplicationContext.getString(R.string.validate_field_limitation));
                    mVinStatusLiveData.postValue(true);
                }
                else
                {
                    mVinStatusLiveData.postValue(false);
                }

                if (StringUtils.isEmpty(mPinText))
                {
                    validateFail.append(mApplicationContext.getString(R.string.validate_field_required,
                            mApplicationContext.getString(R.string.settings_vehicle_setup_pin))).append("\n");
                    mPinStatusLiveData.postValue(true);
                }
                else if (mPinText.length() != 6)
                {
                    // The required PIN length, 6, is passed into the message text.
                    final String pinError = mApplicationContext.getString(R.string.add_vehicle_pin_length_error, 6);
                    validateFail.append(pinError);
                    mPinStatusLiveData.postValue(true);
                }
                else
                {
                    mPinStatusLiveData.postValue(false);
                }

                // Any collected error blocks the request. The dialog lists the failing fields
                // inside one formatted message.
                if (validateFail.length() > 0)
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            view.startDialogBox(mApplicationContext.getString(R.string.settings_validate_field_error_title),
                                    mApplicationContext.getString(R.string.settings_validate_field_error_msg, validateFail.toString()),
                                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                        }
                    });
                }
                else
                {
                    // Second gate after the length checks. A nonzero isValidVIN() result shows a
                    // warning once and stops. Pressing save again without editing the VIN sends
                    // the request, because the flag is now set.
                    if (!mValidationWarningShown)
                    {
                        if (VehicleIdNumberUtils.isValidVIN(mVinText) != 0)
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    view.startDialogBox(mApplicationContext.getString(R.string.add_vehicle_vin_validation_incorrect_title),
                                            mApplicationContext.getString(R.string.add_vehicle_vin_validation_incorrect),
                                            IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                                }
                            });
                            mValidationWarningShown = true;
                        }
                        else
                        {
                            addVehicleToHost();
                        }
                    }
                    else
                    {
                        addVehicleToHost();
                    }
                }
            }
        });
    }

    /**
     * Ends the flow by calling addViewAction directly rather than posting to the background
     * handler.
     */
    public void doCancel()
    {
        addViewAction(new IViewAction<IAddVehicleContract.View>()
        {
            @Override
            public void execute(@NonNull IAddVehicleContract.View view)
            {
                view.completeAddVehicle();
            }
        });
    }

    /**
     * Asks the host about the entered id and blocks on ValidateVehicle.doOperation(), so it
     * belongs on the background handler. It shows and closes the wait screen the same way
     * addVehicleToHost() does. Both callers pass mVehicleId.
     */
    private void validateVehicleId(final String vehicleId)
    {
        final WaitEvent displayWait = new WaitEvent();
        addViewAction(new IViewAction<IAddVehicleContract.View>()
        {
            @Override
            public void execute(@NonNull IAddVehicleContract.View view)
            {
                view.showWaitScreen(mApplicationContext.getString(R.string.settings_validate_vehicle_id_msg),
                        IAddVehicleContract.WAITING_SCREEN_VIEW_ID);
                displayWait.fireEvent();
            }
        });

        String guid = UUID.randomUUID().toString();
        DeviceSession deviceSession = DeviceSession.getInstance();
        String companyId = deviceSession.getCompanyId();
        String deviceId = deviceSession.getDeviceId();
        String orgId = mLoginApplication.getOrgId();
        String driverId = mLoginApplication.getDriverId();
        long sid = VehicleApplication.getLinkedVehicleSid();
        ValidateVehicleRequest validateVehicleRequest = new ValidateVehicleRequest(mVehicleId, orgId, guid,
                companyId, deviceId, driverId, sid);
        ValidateVehicle validateVehicle = new ValidateVehicle();
        final VehicleResultData resultData = validateVehicle.doOperation(validateVehicleRequest);

        displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT);
        AppViewHandler.getInstance().finishView(IAddVehicleContract.WAITING_SCREEN_VIEW_ID);

        // Status routing. 48 and 50 hand off to OBC install or uninstall and close this screen,
        // and 49 goes on to load vehicle types for the form. 53 and every other status show an
        // error whose answer leads back through result().
        if (resultData.isSuccess())
        {
            switch (resultData.getStatus())
            {
                case 48:
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            view.startInstallObc(vehicleId, mIsSetup);
                            view.finishDisplay();
                        }
                    });
                }
                break;

                case 50:
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            view.startUninstallObc(vehicleId, resultData.getObcType(), resultData.getSerialNumber(),
                                    resultData.getTgtNumber(), mIsSetup);
                            view.finishDisplay();
                        }
                    });
                }
                break;

                case 49:
                {
                    updateVehicleTypes();
                }
                break;

                case 53:
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            view.startConfirmActivityCannotGoBack(true,
                                    mApplicationContext.getString(R.string.add_vehicle_failed), null, true,
                                    mApplicationContext.getString(R.string.settings_confirm_vehicle_belong_another_organization),
                                    mApplicationContext.getString(R.string.btn_ok), "",
                                    IAddVehicleContract.REQUEST_CONFIRM_VEHICLE_BELONG_ANOTHER_ORG_ERROR);
                        }
                    });
                }
                break;

                default:
                {
                    addViewAction(new IViewAction<IAddVehicleContract.View>()
                    {
                        @Override
                        public void execute(@NonNull IAddVehicleContract.View view)
                        {
                            view.startConfirmActivityCannotGoBack(false,
                                    mApplicationContext.getString(R.string.add_vehicle_failed), null, true,
                                    HttpIgnitionErrors.getErrorMessageByResponseCode(resultData.getStatus()),
                                    mApplicationContext.getString(R.string.btn_ok), "",
                                    IAddVehicleContract.REQUEST_CONFIRM_DEFAULT_ERROR);
                        }
                    });
                }
                break;
            }
        }
        else
        {
            // Request failed. Retry answers as REQUEST_VALIDATE_VEHICLE_NET_NOT_AVAILABLE and
            // repeats the validation.
            addViewAction(new IViewAction<IAddVehicleContract.View>()
            {
                @Override
                public void execute(@NonNull IAddVehicleContract.View view)
                {
                    view.startConfirmActivityCannotGoBack(false,
                            mApplicationContext.getString(R.string.add_vehicle_failed), null, false,
                            HttpIgnitionErrors.getErrorMessageByResponseCode(-2),
                            mApplicationContext.getString(R.string.btn_retry),
                            mApplicationContext.getString(R.string.btn_cancel),
                            IAddVehicleContract.REQUEST_VALIDATE_VEHICLE_NET_NOT_AVAILABLE);
                }
            });
        }
    }

    /**
     * Publishes the vehicle types for the form. A cached non-empty list is posted at once.
     * Otherwise a wait screen is shown and RetrieveVehicleTypeWorker downloads the types,
     * reporting back through the feedback sink.
     */
    private void updateVehicleTypes()
    {
        List<VehicleType> vehicleTypeList = mVehicleApplication.getVehicleTypes();
        if (vehicleTypeList != null && !vehicleTypeList.isEmpty())
        {
            // Update vehicle type list
            mVehicleTypeListLiveData.postValue(vehicleTypeList);
        }
        else
        {
            // Vehicle types have not yet been downloaded
            final WaitEvent displayWait = new WaitEvent();
            addViewAction(new IViewAction<IAddVehicleContract.View>()
            {
                @Override
                public void execute(@NonNull IAddVehicleContract.View view)
                {
                    view.showWaitScreen(
                            mApplicationContext.getString(R.string.startup_wizard_add_retrieve_vehicle_type_msg),
                            IAddVehicleContract.WAITING_SCREEN_VIEW_ID);
                    displayWait.fireEvent();
                }
            });

            // The sink acts only on the load-types outcome. For that outcome it closes the wait
            // screen, then posts the refreshed list on success or shows a retry dialog on failure.
            // It returns 0 in every case.
            RetrieveVehicleTypeWorker retrieveVehicleTypeWorker = new RetrieveVehicleTypeWorker(new IFeedbackSink()
            {
                @Override
                public int processFeedback(final int feedbackId, final String feedbackOutcome,
                        final boolean isSuccess, final Object dataRef)
                {
                    if ("com.pelrarel.ignition.application.setting.worker.MESSAGING_LOAD_VEHICLE_TYPES".equals(feedbackOutcome))
                    {
                        // Waits for the wait-screen action before closing it, for the same reason
                        // as in addVehicleToHost().
                        displayWait.waitForEvent(DISPLAY_WAIT_TIMEOUT);
                        AppViewHandler.getInstance().finishView(IAddVehicleContract.WAITING_SCREEN_VIEW_ID);

                        if (isSuccess)
                        {
                            List<VehicleType> vehicleTypeList =
                                    VehicleApplication.getInstance().getVehicleTypes();
                            // After a download the list is posted even when empty; only null is
                            // skipped, unlike the cached path above.
                            if (vehicleTypeList != null)
                            {
                                mVehicleTypeListLiveData.postValue(vehicleTypeList);
                            }
                        }
                        else
                        {
                            addViewAction(new IViewAction<IAddVehicleContract.View>()
                            {
                                @Override
                                public void execute(@NonNull IAddVehicleContract.View view)
                                {
                                    // Retry answers as
                                    // REQUEST_RETRIEVE_VEHICLE_TYPE_NET_NOT_AVAILABLE and runs
                                    // updateVehicleTypes() again.
                                    view.startConfirmActivityCannotGoBack(false,
                                            mApplicationContext.getString(R.string.add_vehicle_failed), null, false,
                                            HttpIgnitionErrors.getErrorMessageByResponseCode(-2),
                                            mApplicationContext.getString(R.string.btn_retry),
                                            mApplicationContext.getString(R.string.btn_cancel),
                                            IAddVehicleContract.REQUEST_RETRIEVE_VEHICLE_TYPE_NET_NOT_AVAILABLE, true);
                                }
                            });
                        }
                    }
                    return 0;
                }
            });
            // Results come back only through the sink above; this method queues nothing further
            // itself.
            retrieveVehicleTypeWorker.execute();
        }
    }

    /**
     * Fetches video settings only when the video application is permitted. The worker runs on the
     * calling thread with a null request.
     */
    private void retrieveVideoSetting()
    {
        if (ApplicationManager.getInstance().isAppPermitted(ApplicationID.APP_ID_VIDEO))
        {
            RetrieveVideoSettings worker = new RetrieveVideoSettings(1);
            worker.doOperation(null);
        }
    }

    @Override
    public void onCleared()
    {
        mBackgroundHandler.stop();
        super.onCleared();
    }
}
