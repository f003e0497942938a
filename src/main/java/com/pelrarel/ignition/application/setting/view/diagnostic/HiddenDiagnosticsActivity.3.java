package com.pelrarel.ignition.application.setting.view.diagnostic;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.dorderix.busevents.contract.application.ArchiveSetCleanup;
import com.dorderix.busevents.contract.application.LogSetCleanup;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.datetime.TimeOffsets;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.worker.EnginePowerOnOffEventsFromVehicleWorker;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.WiFiTestActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.OptionListConfig;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.http.response.HttpResponse;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleObserver;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Diagnostics screen that builds numbered menus from fixed item ids and also acts as a feedback
 * sink for the workers it starts. Menu ids are prefixed to each label, so the same id must not be
 * reused for two actions in one menu.
 */
public class HiddenDiagnosticsActivity extends BaseSettingsTitleBarActivity implements
        IFeedbackSink
{
    /**
     * Random per class load, so it only has to match itself: the wait screen shown for "send ping"
     * is later closed by this same id in processFeedback.
     */
    private static final UUID SEND_PING_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    public static String     LOG_TAG                     = "HiddenDiagnosticsActivity";
    private static final int ACTIVITY_R_FORM_TEXT_INPUT  = 4;
    private static final int ACTIVITY_R_INPUT_DATE_TIME  = 5;
    private static final int ACTIVITY_R_INPUT_STD_OFFSET = 6;
    private static final int ACTIVITY_R_INPUT_DST_OFFSET = 7;
    private static final int ACTIVITY_WIFI_TEST          = 8;
    private static final int ACTIVITY_RC_GET_MODULES     = 2;

    private ClearTextInputView    mDiagnosticsInput;
    private List<OptionListItem>  mDiagnosticsList;
    private OptionListAdapter     mListItemAdapter;
    private boolean               mSubMenu;
    private boolean               mIsMainMenu;
    private int                   mMode;

    private boolean               mBackToUsrModules;
    private IDriverLog            mDriverLog;

    /**
     * Static and public, so the trigger state outlives this activity and is shared with any code
     * that reads it; the main menu label reads it on every rebuild.
     */
    public static boolean                 mDriverTriggerOn = Boolean.FALSE;

    private void publishLogSetCleanup()
    {
        Logger.get().d(LOG_TAG, "publishLogSetCleanup()");
        // The true flag is the only argument the event gets; every trigger from this screen posts
        // the same value.
        mPubSub.post(new LogSetCleanup(true));
    }

    private void publishArchiveSetCleanup()
    {
        Logger.get().d(LOG_TAG, "publishArchiveSetCleanup() triggered");
        mPubSub.post(new ArchiveSetCleanup());
    }

    private void getModules()
    {
        // Read once on the calling thread so the background call and both result messages report
        // the same driver id even if the login changes meanwhile.
        final String driverId = LoginApplication.getInstance().getDriverId();
        Single.create(new SingleOnSubscribe<Boolean>()
        {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter)
            {
                // Runs on an io thread because the host call can block; the result is switched
                // back to the main thread before alert is called.
                emitter.onSuccess(ConfigManager.retrieveModulesHost(driverId, true));
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new SingleObserver<Boolean>()
                {
                    @Override
                    public void onSubscribe(Disposable d)
                    {

                    }

                    @Override
                    public void onSuccess(Boolean value)
                    {
                        Logger.get().i(LOG_TAG, String.format(Locale.US, "getModules(): driver modules driver: %1$s, success %2$s", driverId, value));
                        alert(String.format(Locale.US, "getModules(): driver: %1$s, success %2$s", driverId, value));
                    }

                    // Errors are swallowed, so a failed host call shows no message at all, unlike
                    // a false result which is reported.
                    @Override
                    public void onError(Throwable e)
                    {

                    }
                });
    }

    /**
     * Static so the delay keeps cycling across visits to this screen within one process.
     */
    private static long mHosProcessingDelay = 0L;
    private static final long mHosProcessingDelayIncrements = 250;

    private void toggleHosProcessingDelay()
    {
        // Only used for testing so just increase values
        if(mHosProcessingDelay > 1000)
        {
            mHosProcessingDelay = 0L;
        }
        else
        {
            mHosProcessingDelay += mHosProcessingDelayIncrements;
        }

        // The new delay is pushed to Config before the alert, so the alert shows the value already
        // in effect.
        Config.getInstance().setHosProcessingDelay(mHosProcessingDelay);
        alert("HOS Processing is Delayed ", mHosProcessingDelay +" mls");
    }
    // Use 8 hours (480 minutes) by default for testing, but other values will be used too to test rejection times
    private static final int[] mUvaTimesInMinutes = {0, 10, 15, 30, 60, 120, 240, 480, 960}; // The use of zero is to reset time to default value (480 minutes)
    /**
     * Starts at 0, and the first toggle moves to index 1, so the first value shown is 10 minutes,
     * not the zero entry.
     */
    private static int mUVAIndexInArray = 0;
    private static int mUvaLengthRejectionTime = 0;

    private void toggleUvaRejectionTimeChange()
    {
        // Wraps to index 0 after the last entry, so one full cycle is nine toggles and ends on the
        // zero entry.
        if (mUVAIndexInArray >= mUvaTimesInMinutes.length - 1)
        {
            mUVAIndexInArray = 0;
        } else
        {
            mUVAIndexInArray += 1;
        }

        // The value is only stored here and shown in the alert; this method does not pass it on to
        // anything else.
        mUvaLengthRejectionTime = mUvaTimesInMinutes[mUVAIndexInArray];
        String lengthTime;
        // Zero is reported as the 8 hour default rather than as zero minutes.
        if (mUvaLengthRejectionTime < 1)
        {
            lengthTime = "Default value 8 hours";
        } else if (mUvaLengthRejectionTime < 60)
        {
            lengthTime = mUvaLengthRejectionTime + " minutes";
        } else
        {
            // Integer division, so every entry of 60 or more divides exactly, for example 960 / 60
            // = 16 hours; only 60 gives the singular "hour".
            final int lengthInHours = mUvaLengthRejectionTime / 60;
            lengthTime = lengthInHours + " hour" + (lengthInHours > 1 ? "s" : "");
        }

        alert("UVA length to be rejected ", lengthTime);
    }

    private static final long VEHICLE_ENGINE_EVENTS_WORKER_DELAY_INCREMENTS = 1000;
    private static long mVehicleEngineEventsWorkerDelay = 0L;
    private void toggleVehicleEngineEventsWorkerDelay()
    {
        // Same pattern as the HOS delay: 1000, 2000 up to 6000 ms, since 5000 is not greater than
        // 5000, then back to 0.
        if(mVehicleEngineEventsWorkerDelay > 5000)
        {
            mVehicleEngineEventsWorkerDelay = 0L;
        }
        else
        {
            mVehicleEngineEventsWorkerDelay += VEHICLE_ENGINE_EVENTS_WORKER_DELAY_INCREMENTS;
        }
        EnginePowerOnOffEventsFromVehicleWorker.setVehicleEngineEventsWorkerDelay(mVehicleEngineEventsWorkerDelay);
        alert("Engine power on/off events from vehicle worker is Delayed ", mVehicleEngineEventsWorkerDelay +" mls");
    }

    private static boolean mIsFakeAutoDisableShortHaul = false;
    private void toggleAutoDisableShortHaul()
    {
        mIsFakeAutoDisableShortHaul = !mIsFakeAutoDisableShortHaul;

        // The second argument to resolve is passed as true; the result is used without a null
        // check.
        final LoginApplication loginApplication = Container.getInstance().resolve(LoginApplication.class, true);
        loginApplication.setFakeAutoDisableShortHaul(mIsFakeAutoDisableShortHaul);
        alert("Fake Auto Disable Short Haul is", (mIsFakeAutoDisableShortHaul ? "Allowed" : "Not Allowed"));
    }

    private void cloneLastDutyStatus()
    {
        // Without a loaded driver log this does nothing and shows no message.
        if (mDriverLog != null)
        {
            IDutyStatusDriverLogEntry dutyStatusEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
            // Re-posts the current status with its own timestamp, an empty string, zero and false,
            // producing a copy of the last duty status event.
            HOSProcessor.getInstance().getDutyStatusHandler().changeDutyStatusEvent(mDriverLog,
                    dutyStatusEntry.getDutyStatus(), dutyStatusEntry.getTimestamp(), "",
                    0, false);
        }
    }

    private void toggleOutOfOrderNotificationAllowed()
    {
        // Both checks are needed: there is no trip application to query unless a driver is logged
        // in and that application is registered.
        if (LoginApplication.getInstance().isLogin())
        {
            final TripApplication tripApplication = (TripApplication)ApplicationManager.getInstance().getApplicationById(69649);
            if (tripApplication != null)
            {
                final boolean outOfOrderNotificationAllowed = tripApplication.toggleOutOfOrderNotificationAllowed();
                String msg = "Out Of Order Notification is";
                String arg = (outOfOrderNotificationAllowed ? "Allowed" : "Not Allowed");
                alert(msg, arg);
            } else
            {
                showErrorMessage("The Trip application is not enabled");
            }
        } else
        {
            showErrorMessage("No Driver Logged in");
        }
    }

    private void startWifiTest()
    {
        final Intent intent = new Intent(this, WiFiTestActivity.class);

        // The result comes back under ACTIVITY_WIFI_TEST, and onActivityResult then closes this
        // screen on both OK and cancel.
        startActivityForResult(intent, ACTIVITY_WIFI_TEST);
    }

    private void showSoundChoices()
    {
        mDiagnosticsList.clear();
        // Marked as a main menu even though it lists sound choices, so it is handled the same way
        // as the other top-level lists.
        mIsMainMenu = true;

        addMenuLine(250, "Violation");
        addMenuLine(251, "Duty status");
        addMenuLine(252, "New SMS");
        addMenuLine(253, "New Trip");
        addMenuLine(254, "Manual Mode On");
        addMenuLine(255, "Manual Mode Off");
        addMenuLine(256, "Warning");
        addMenuLine(257, "No login");
        addMenuLine(258, "No Insp");

        if (mListItemAdapter != null)
        {
            mListItemAdapter.notifyDataSetChanged();
        }

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Clears the input each time the screen returns to the foreground so an old menu id is not
        // acted on again.
        mDiagnosticsInput.setText("");
    }

    @Override
    public int processFeedback(int feedbackId, String feedbackFrom, boolean processSuccess, Object processResult)
    {
        // Dispatches on the sender's name; any sender not listed has its name appended to the list
        // as a plain line.
        switch (feedbackFrom)
        {
        case "com.pelrarel.ignition.Worker.discoverTruck":
            postProcessDiscovery(processSuccess);
            break;

        case "com.pelrarel.ignition.Common.DiagnosticsActivity.discovertrucksimple":
            postProcessDiscoverySimple();
            break;

        case "sendPing":
            // Ignore feedbackId.

            AppViewHandler.getInstance().finishView(SEND_PING_WAIT_SCREEN_VIEW_ID);

            // Show result of "send ping".
            alert(processSuccess ? "Success" : "Failure");
            // The cast assumes the ping worker always sends an HttpResponse as its result.
            displayHttpResults((HttpResponse)processResult);
            break;

        case "burstwrkr_AVL_burst":
            postProcessReadAvlBurstWorker(processResult);
            break;
        default:
            appendItem(0, feedbackFrom);
            break;
        }

        // The return value is always 0, whatever the sender.
        return 0;
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        final Dialog dialog;

        switch (id)
        {
        case 0:
            final AlertDialog.Builder builderInfo = new AlertDialog.Builder(this, com.pelrarel.xrsmainlibs.R.style.Dorderix_Alert_Dialog);
            // Not cancelable, so the dialog can only be closed with the OK button, whose handler
            // has nothing to do beyond the default dismiss.
            builderInfo.setCancelable(false).setTitle("Diagnostics").setMessage("Debug features unchanged").setPositiveButton(com.pelrarel.xrsmainlibs.R.string.btn_ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                    // Dismiss dialog
                }
            });
            dialog = builderInfo.create();
            break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {

        super.onActivityResult(requestCode, resultCode, intent);

        // Request codes 3 and 9 are plain literals, apart from the named constants; a new code
        // must not reuse 2 to 9.
        if (requestCode == 3)
        {
            if (resultCode == RESULT_OK && intent != null)
            {
                final OptionListConfig optionListConfig = intent.getParcelableExtra("com.TPG.tpMobile.Common.Forms.config");
                postProcessDebugFeatures(optionListConfig, true);
            } else
            {
                postProcessDebugFeatures(null, false);
            }
        } else if (requestCode == 9)
        {
            if (resultCode == RESULT_OK && intent != null)
            {
                final OptionListConfig optionListConfig = intent.getParcelableExtra("com.TPG.tpMobile.Common.Forms.config");
                postProcessYMDebugFeatures(optionListConfig, true);
            } else
            {
                postProcessYMDebugFeatures(null, false);
            }
        } else if (requestCode == ACTIVITY_R_FORM_TEXT_INPUT)
        {
            if (resultCode == RESULT_OK)
            {
                // Unlike the date-time branches, intent is not checked for null here, so a
                // RESULT_OK result must carry an intent.
                final String inputData = intent.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput");
                postProcessHosTest(inputData);
            } else
            {
                // Cancelling any of these input forms closes the whole diagnostics screen, not
                // just the form.
                finish(); // Exit the form
            }
        } else if (requestCode == ACTIVITY_R_INPUT_DATE_TIME)
        {
            if (intent != null && resultCode == RESULT_OK)
            {
                String dateTimeInput = intent.getStringExtra("PARAM_DATETIME_VALUE");
                postProcessInputDateTimeTest(dateTimeInput);
            } else
            {
                finish();
            }
        } else if (requestCode == ACTIVITY_R_INPUT_STD_OFFSET)
        {
            if (intent != null && resultCode == RESULT_OK)
            {
                TimeOffsets offsets = DTUtils.getTimeOffsets();

                int stdTimeOffsetInMinutes = offsets.getStdOffset();
                String stdOffsetUiString = intent.getStringExtra("PARAM_DATETIME_VALUE");
                // The chosen date is taken at 02:00 local standard time and shifted by minus the
                // standard offset to get UTC. For example, with an offset of -300 minutes, 02:00
                // becomes 07:00 UTC.
                DTDateTime stdOffsetDateTime = new DTDateTime(stdOffsetUiString + " 02:00:00");
                DTDateTime stdTimeUTC = stdOffsetDateTime.getDateOffsetByMinutes(-stdTimeOffsetInMinutes);

                // Only the DST start changes; both offsets and the DST end are passed back
                // unchanged.
                DTUtils.setTimeOffsets(offsets.getStdOffset(), stdTimeUTC, offsets.getDstOffset(), offsets.getEndOfDst());

                alert("Standard offset (min)", DTUtils.getTimeOffsets().getStdOffset());
                alert("DST Start (UTC)", DTUtils.getTimeOffsets().getStartOfDst().toUniversalString());
                alert("DST offset (min)", DTUtils.getTimeOffsets().getDstOffset());
                alert("DST End (UTC)", DTUtils.getTimeOffsets().getEndOfDst().toUniversalString());
            } else
            {
                finish();
            }
        } else if (requestCode == ACTIVITY_R_INPUT_DST_OFFSET)
        {
            if (intent != null && resultCode == RESULT_OK)
            {
                TimeOffsets offsets = DTUtils.getTimeOffsets();

                int dstTimeOffsetInMinutes = offsets.getDstOffset();
                String dstOffsetUiString = intent.getStringExtra("PARAM_DATETIME_VALUE");
                // Same conversion as the start date, but using the DST offset, since the change
                // happens while DST is in effect.
                DTDateTime dstOffsetDateTime = new DTDateTime(dstOffsetUiString + " 02:00:00");
                DTDateTime dstTimeUTC = dstOffsetDateTime.getDateOffsetByMinutes(-dstTimeOffsetInMinutes);

                // Only the DST end changes; the start and both offsets are kept.
                DTUtils.setTimeOffsets(offsets.getStdOffset(), offsets.getStartOfDst(), offsets.getDstOffset(), dstTimeUTC);

                alert("Standard offset (min)", DTUtils.getTimeOffsets().getStdOffset());
                alert("DST Start (UTC)", DTUtils.getTimeOffsets().getStartOfDst().toUniversalString());
                alert("DST offset (min)", DTUtils.getTimeOffsets().getDstOffset());
                alert("DST End (UTC)", DTUtils.getTimeOffsets().getEndOfDst().toUniversalString());
            } else
            {
                finish();
            }
        } else if (requestCode == ACTIVITY_RC_GET_MODULES)
        {
            // Only result code 1 is passed up to the caller and closes this screen; any other
            // result leaves it open.
            if (resultCode == 1)
            {
                setResult(resultCode);
                finish();
            }
        } else if (requestCode == ACTIVITY_WIFI_TEST)
        {
            if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
            {
                finish();
            }
        } else
        {
            // Retrieve Barcode scanner results
            final IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
            if (scanningResult != null)
            {
                // Null contents means the scan was cancelled, and this screen is closed as well.
                if (scanningResult.getContents() == null)
                {
                    Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
                    finish();

                } else
                {
                   alert("Scanned", scanningResult.getContents());
                }
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // While mBackToUsrModules is set, Back first runs item 2, the modules settings, and then
        // closes.
        if (keyCode == KeyEvent.KEYCODE_BACK && mBackToUsrModules)
        {
            executeByItem(2);
            finish();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    private void initialize()
    {
        mSubMenu = false;
        mMode = 0;
    }

    private void initData()
    {
        mIsMainMenu = true;
        mDiagnosticsList.clear();

        // Exit and More diagnostics head every mode, so their ids 0 and 1000 must stay out of the
        // per-mode lists.
        addMenuLine(0, "Exit diagnostics");
        addMenuLine(1000, "More diagnostics");

        // Modes 0 to 3 each add their own items; any other mode shows only the two fixed lines.
        switch (mMode)
        {
        case 0:
            addMenuLine(1, "Application settings");
            addMenuLine(2, "Modules settings");
            addMenuLine(3, "Application state");
            addMenuLine(4, "Top HTTP results");
            addMenuLine(5, "System Log");
            addMenuLine(6, "PING the server");
            addMenuLine(7, "Last HTTP results");
            addMenuLine(8, "Last AVL Data");
            addMenuLine(9, "Company fleet");
            addMenuLine(10, "Bluetooth discovery");
            addMenuLine(11, "Simple Bluetooth discovery");
            addMenuLine(12, "System State");
            addMenuLine(15, "Network Traffic Statistics");
            addMenuLine(16, "Quick Generated Driver Trigger: " + (mDriverTriggerOn ? "Enabled" : "Disabled"));
            addMenuLine(19, "Send Video Config To Camera");
            addMenuLine(20, "Full list of events");
            addMenuLine(21, "List of not sent events");
            addMenuLine(22, "List of sent events");
            addMenuLine(23, "Duty status history");
            addMenuLine(24, "HOS results");
            addMenuLine(25, "List of the old events from Host");
            addMenuLine(26, "List of all OBC events");
            addMenuLine(27, "Show cached Mobile GPS Location");
            addMenuLine(28, "Change Mobile GPS listen time interval");
            addMenuLine(29, "Mobile Cellular Capability");
            addMenuLine(291, "Toggle Device Cellular Capability");
            addMenuLine(33, "Clear the SysLog");
            addMenuLine(34, "Debug features on/off");
            if (IgnitionGlobals.isDumpNetworkPayloadToSDCardOn())
            {
                addMenuLine(35, "Debug network on/off (ON)");
            } else
            {
                addMenuLine(35, "Debug network on/off (Off)");
            }
            addMenuLine(36, "List Application files");
            addMenuLine(37, "Save the SysLog");
            addMenuLine(38, "Test Wifi connection");
            addMenuLine(41, "UTC details");
            addMenuLine(42, "Keyboard test");
            addMenuLine(43, "Screen configuration");
            addMenuLine(44, "Test memory usage");

            // form methods test
            addMenuLine(49, "Form RPC Message Inbox");
            addMenuLine(50, "Schedule handle stop overlaps method");
            addMenuLine(54, "Import schedule demo data");
            addMenuLine(55, "Delete all schedule stops");

            addMenuLine(56, "Test barcode");
            addMenuLine(57, "Corrupt events");
            addMenuLine(58, "Import route demo data");
            addMenuLine(59, "Delete all routes data");
            addMenuLine(60, "Delete all form template");
            addMenuLine(61, "Reset Vehicle Association");

            final String detLogtoggle = "Print video detailed log: " + (IgnitionGlobals.getShowDetailedLogFlag() ? "Yes" : "No");
            addMenuLine(66, detLogtoggle);
            addMenuLine(67, "View video log");
            addMenuLine(72, "Match OP with Route Stop");

            addMenuLine(421, "Request Driver Association State");
            addMenuLine(691, "IVG-A BB Connection Capability Status");
            addMenuLine(69, "Toggle IVG-A BB Connection");

            addMenuLine(993, "Log Set Complete Trigger");
            addMenuLine(996, "Archive Export Trigger");
            addMenuLine(997, "Multi Authority Toggle");
            addMenuLine(998, "Driver Carrier Change Toggle");
            break;

        case 2:
            addMenuLine(305, "Make big big file (100,000B)");
            addMenuLine(306, "Make big big file (300,000B)");
            addMenuLine(307, "Make big big file (500,000B)");

            addMenuLine(310, "Next HTTP");
            addMenuLine(311, "Next UDP");

            addMenuLine(401, "Show last saved state");

            addMenuLine(403, "Perform Bluetooth discovery");
            addMenuLine(404, "Read AVL burst");
            break;

        case 3:
            addMenuLine(405, "Continuous Mode");
            addMenuLine(406, "Disconnect");
            addMenuLine(407, "Upload Config");
            addMenuLine(408, "Get Info event");
            addMenuLine(409, "Create OP event");
            addMenuLine(410, "Current AVLS");
            addMenuLine(411, "Read All Events");
            addMenuLine(412, "Read 512B Events");
            addMenuLine(413, "Read 2K Events");
            addMenuLine(414, "Read 5K Events");
            addMenuLine(415, "Read 10K Events");
            addMenuLine(416, "Read 20K Events");
            addMenuLine(420, "Upload test");
            break;

        case 1:
            addMenuLine(600, "HOS at given time");
            addMenuLine(601, "Wait screen");
            addMenuLine(602, "DTDateTime");
            addMenuLine(641, "REQ Dr. name");
            addMenuLine(642, "REQ Company");
            addMenuLine(644, "REQ Modules");
            addMenuLine(645, "REQ GeoTag");
            addMenuLine(649, "REQ Trailer");
            addMenuLine(650, "REQ Inspection");
            break;

        default:
            break;
        }

        if (mListItemAdapter != null)
        {
            mListItemAdapter.notifyDataSetChanged();
        }
    }

    private void initMultiOptionData()
    {
        mDiagnosticsList.clear();
        mIsMainMenu = true;
        addMenuLine(988, "Tweak Mode");
        addMenuLine(989, "Test Mode");
        addMenuLine(990, "RT Test Mode");

        addMenuLine(201, "ApplicationRuntimeData");
        addMenuLine(205, "Ignition.login");
        addMenuLine(206, "RTPublic");
        addMenuLine(208, "ShellState");
        addMenuLine(212, "ShellConfig");
        addMenuLine(213, "app.startup");
        addMenuLine(214, "Copy Hidden Files to SDCard");
        addMenuLine(216, "Restore DB from SDCard");
        addMenuLine(30, "Disk SysLog");
        addMenuLine(249, "Play sound");
        addMenuLine(320, "Simulation state");
        addMenuLine(901, "Explain beep");
        addMenuLine(912, "Temp test");
        addMenuLine(914, "Input date");
        addMenuLine(915, "Input time");
        addMenuLine(916, "Input datetime");
        addMenuLine(991, "Clone last Duty Status");
        if (mListItemAdapter != null)
        {
            mListItemAdapter.notifyDataSetChanged();
        }
    }

    private void addMenuLine(final int lineId, String lineData)
    {
        mSubMenu = true;

        // The list shows "id-label", for example "34-Debug features on/off", so the user can type
        // the id into the input.
        lineData = lineId + "-" + lineData;
        addSingleLine(lineId, lineData);
    }

    private void addSingleLine(int lineType, String lineData)
    {
        appendItem(lineType, lineData);
    }

    private void addLongLine(int lineType, String lineData)
    {
        // Empty text is skipped so no blank row is added; a null here would throw.
        if (lineData.length() > 0)
        {
            addSingleLine(lineType, lineData);
        }
    }

    private void addSeparatorSingle()
    {
        // Separators use type 9999, so that id must not be used for a menu item.
        appendItem(9999, "-");
    }

    private void addSeparatorDouble()
    {
        appendItem(9999, "=");
    }

    private void appendItem(int type, String data)
    {
        // Creates a line in the list with a label and a data with its own format (normal-small, etc)
        // Each line of information is formatted as follows: Label: Data

        if (!TextUtils.isEmpty(data) && data.contains(": "))
        {
            // The data starts right after the "label: " separator
            int startIndex = data.indexOf(": ") + ": ".length();
            int endIndex = data.length();
            appendItem(type, data, startIndex, endIndex, true);
        } else
        {
            // No label, the text fills the whole line
            appendItem(type, data, 0, 0, false);
        }
    }

}
