/*
 * Walks the user through installing or uninstalling a relay board for one vehicle, depending on
 * the action of the launching intent. onCreate shows the first confirmation. onActivityResult then
 * acts as a state machine keyed by request code, where each child screen's result either moves the
 * flow on, retries it or finishes the activity. Installing reads the TGT and PIN fields on this
 * screen, checked by checkInput. Uninstalling gets the setup PIN from a separate text input screen
 * and keeps it in mSetupPIN for retries. Both paths build an UpdateVehicleRequest and hand it to
 * an UpdateVehicleWorker.
 */
package com.pelrarel.ignition.application.setting.view.setup;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.worker.UpdateVehicleWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.inspect.InspectionState;
import com.pelrarel.ignition.http.request.UpdateVehicleRequest;
import com.pelrarel.ignition.http.response.ValidateVehicleResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * The Activity to install or uninstall relay board.
 */
public class InstallRelayActivity extends BaseSettingsTitleBarActivity {

    private static final String LOG_TAG = "InstallRelayActivity";

    public static final String ACTION_INSTALL_RELAY = "com.pelrarel.ignition.application.setting.view.setup.InstallRelayActivity.installRelay";

    public static final String ACTION_UNINSTALL_RELAY = "com.pelrarel.ignition.application.setting.view.setup.InstallRelayActivity.uninstallRelay";

    public static final String EXTRA_VEHICLE_ID = "extra_vehicle_id";

    public static final String EXTRA_OBC_TYPE = "extra_obc_type";

    public static final String EXTRA_SERIAL_NUM = "extra_serial_num";

    public static final String EXTRA_TGT_NUM = "extra_tgt_num";

    /**
     * Generated once when the class is loaded, so the value is the same for every instance in a
     * process but differs between processes.
     */
    public static final UUID WAITING_SCREEN_VIEW_ID = UUID.randomUUID();

    // Request codes
    public static final int REQUEST_INSTALL_RELAY_NET_NOT_AVAILABLE = 1;
    public static final int REQUEST_CONFIRM_RELAY_INSTALLED = 2;
    public static final int REQUEST_CONFIRM_RELAY_INSTALLED_WHEN_SETUP = 4;
    private static final int REQUEST_INPUT_SETUP_PIN = 5;
    public static final int REQUEST_CONFIRM_INSTALL_RELAY = 6;
    private static final int REQUEST_CONFIRM_UNINSTALL_RELAY = 7;
    public static final int REQUEST_UNINSTALL_RELAY_NET_NOT_AVAILABLE = 8;
    public static final int REQUEST_CONFIRM_RELAY_UNINSTALLED = 9;

    // A post-trip inspection is required before uninstalling
    private static final int REQUEST_CONFIRM_DO_POST_INSPECTION = 10;

    public static final int REQUEST_CONFIRM_INVALID_INSTALL_SETUP_PIN = 11;
    public static final int REQUEST_CONFIRM_INVALID_UNINSTALL_SETUP_PIN = 12;
    private static final int REQUEST_POST_TRIP = 13;
    private static final int REQUEST_CONNECT_VEHICLE = 14;

    private String mVehicleId;
    private String mSerialNum;
    private ClearTextInputView mTGT;
    private TextView mTGTPrompt;
    private ClearTextInputView mPIN;
    private TextView mPINPrompt;
    /**
     * Holds the PIN typed on the uninstall input screen, so a retry after a network failure can
     * resend it without asking again.
     */
    private String mSetupPIN;
    private String mTitle;
    private int mDefaultTextColor;
    private int mErrorTextColor;
    /**
     * Taken from the "KEY_SETUP_FLAG" extra (false when absent); only the install path passes it
     * to the worker.
     */
    private boolean mIsSetup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The views must exist before any dialog result arrives, because install and validation
        // read mTGT and mPIN directly.
        initView();
        Intent receivedIntent = getIntent();
        mVehicleId = receivedIntent.getStringExtra(EXTRA_VEHICLE_ID);
        String obcType = receivedIntent.getStringExtra(EXTRA_OBC_TYPE);
        mSerialNum = receivedIntent.getStringExtra(EXTRA_SERIAL_NUM);
        String tgtNum = receivedIntent.getStringExtra(EXTRA_TGT_NUM);
        mIsSetup = receivedIntent.getBooleanExtra("KEY_SETUP_FLAG", false);

        // On recreation the first confirmation is not launched again, since its result is still
        // delivered to onActivityResult.
        if (savedInstanceState == null) {
            String actionName = receivedIntent.getAction();
            if (ACTION_INSTALL_RELAY.equals(actionName)){
                String message = getString(R.string.settings_confirm_install_relay, mVehicleId);
                startConfirmActivityCannotGoBack(
                        false, getString(R.string.settings_install_relay), null, false, message,
                        getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_INSTALL_RELAY);
            } else if (ACTION_UNINSTALL_RELAY.equals(actionName)) {
                String message = getString(R.string.settings_confirm_uninstall_relay, ValidateVehicleResponse.getOBCTypeName(obcType), tgtNum, mVehicleId);
                startConfirmActivityCannotGoBack(
                        false, getString(R.string.settings_uninstall_relay), null, false, message,
                        getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_UNINSTALL_RELAY);
            } else {
                // An intent with neither action has no flow to run, so the screen closes at once.
                finish();
            }
        }
    }

    /**
     * Routes button taps by view id: OK installs only when both fields pass checkInput, and Cancel
     * closes the screen.
     */
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.btn_ok) {
            if(checkInput()){
                installRouteTracker();
            }
        } else if (viewId == R.id.btn_cancel) {
            finish();
        }
    }

    /**
     * Get input from Input Screen.
     *
     * @param requestCode
     *            The request code from result activity, to identify which screen
     *            will be showed
     */
    private void inputSetupPIN(int requestCode) {
        // Only the uninstall flow calls this, which is why the title is fixed to the uninstall
        // string.
        TextInputConfig config = new TextInputConfig();
        config.setPrompt(getString(R.string.settings_prompt_input_setup_pin));
        config.setSelectCaption(getString(R.string.btn_ok));
        config.setCancelCaption(getString(R.string.btn_cancel));
        config.setTitle(getString(R.string.settings_uninstall_relay));
        // Equal minimum and maximum lengths force exactly six characters, the same rule checkInput
        // applies to the install PIN field.
        config.setMinLength(6);
        config.setMaxLength(6);
        config.setMixedInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);

        IgnitionGlobals.pauseBluetooth(1, 0);
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        // Sends false for the input screen's back-key extra, so the user must answer with OK or
        // Cancel there as well.
        intent.putExtra("com.XATA.Ignition.App.TextInputActivity.backKey.available", false);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Set color of textview
     */
    private void setTextColor(TextView textView, int color){
        CharSequence text = textView.getText();
        // The whole text is wrapped in a Spannable first so the existing spans, such as the
        // asterisk sizing from setTextNeeded, are carried over while the color span covers every
        // character.
        Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    /**
     * Check text input.
     * <p>
     * 1. TGT should not be empty and at least 2 characters.
     * </p>
     * <p>
     * 2. PIN should not be empty and is 6 characters.
     * </p>
     */
    private boolean checkInput() {
        // Both fields are always checked, even after the first failure, so one dialog can list
        // every problem. For example, TGT "7" with an empty PIN gives two error lines and returns
        // false.
        boolean validateFlag = true;
        StringBuilder errorMsg = new StringBuilder();

        String TGT = mTGT.getText();
        mTGT.clearFocus(); // lose focus first
        if (StringUtils.isEmpty(TGT)){ // TGT is empty
            errorMsg.append(getString(R.string.validate_field_required, getString(R.string.settings_TGT))+"\n");
            mTGT.setStatus(true); // mark field as invalid
            setTextColor(mTGTPrompt, mErrorTextColor);
            validateFlag = false;
        } else if (TGT.length() < 2) { // TGT < 2
            errorMsg.append("TGT is 2~10 number.\n");
            mTGT.setStatus(true); // mark field as invalid
            setTextColor(mTGTPrompt, mErrorTextColor);
            validateFlag = false;
        } else {
            mTGT.setStatus(false); // set status to false
            setTextColor(mTGTPrompt, mDefaultTextColor);
        }

        String PIN = mPIN.getText();
        mPIN.clearFocus();
        if (StringUtils.isEmpty(PIN)) {
            errorMsg.append(getString(R.string.validate_field_required, getString(R.string.settings_vehicle_setup_pin))+"\n");
            mPIN.setStatus(true);
            setTextColor(mPINPrompt, mErrorTextColor);
            validateFlag = false;
        } else if (PIN.length() != 6) {
            errorMsg.append("PIN is 6 limited.\n");
            mPIN.setStatus(true);
            setTextColor(mPINPrompt, mErrorTextColor);
            validateFlag = false;
        } else {
            mPIN.setStatus(false);
            setTextColor(mPINPrompt, mDefaultTextColor);
        }

        // The error dialog is shown only when some message was added, which happens exactly when
        // validateFlag became false.
        if (errorMsg.length() > 0) {
            startDialogBox(getString(R.string.settings_validate_field_error_title), getString(R.string.settings_validate_field_error_msg, errorMsg.toString()), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        }
        return validateFlag;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code decides which step of the install or uninstall flow has returned. In
        // most branches a non-OK result ends the activity.
        switch (requestCode) {
        case REQUEST_CONFIRM_INSTALL_RELAY:
            // On OK nothing is launched: the user stays on this form to enter TGT and PIN, and the
            // OK button starts the install.
            if (resultCode != RESULT_OK) {
                finish();
            }
            break;
        case REQUEST_CONFIRM_UNINSTALL_RELAY:
            if (resultCode == RESULT_OK) {
                // A post-trip inspection is demanded first only when the DVIR app is available,
                // InspectionState reports one is needed for the current connection state, and the
                // linked unit's serial number equals the one passed in the intent.
                if (ApplicationManager.getInstance().isAppAvailable(ApplicationID.APP_ID_DVIR)
                        && InspectionState.getInstance().isPostTripRequired(
                        VehicleApplication.getLinkedObc().isConnected())
                        && mSerialNum.equals(VehicleApplication.getLinkedObc().getSerialNumber())) {
                    String message = getString(R.string.settings_confirm_do_post_inspection_before_uninstall_relay);
                    startConfirmActivityCannotGoBack(false, getString(R.string.settings_setup_title_fail_uninstall_relay),
                            null, true, message, getString(R.string.btn_ok), "", REQUEST_CONFIRM_DO_POST_INSPECTION);
                } else {
                    // Otherwise the flow goes straight to asking for the setup PIN.
                    inputSetupPIN(REQUEST_INPUT_SETUP_PIN);
                }
            } else {
                finish();
            }
            break;
        case REQUEST_INSTALL_RELAY_NET_NOT_AVAILABLE:
            // OK retries the install with whatever the form fields currently hold. Any other
            // result leaves the user on the form.
            if (resultCode == RESULT_OK) {
                installRouteTracker();
            }
            break;
        case REQUEST_CONFIRM_RELAY_INSTALLED_WHEN_SETUP:
            // The raw result code is stored, so the caller learns whether to add a driver after
            // setup, and the screen closes whatever the answer.
            IgnitionGlobals.setAddDriverAfterInstallRouteTrackerWhenSetup(resultCode);
            finish();
            break;
        case REQUEST_CONFIRM_RELAY_INSTALLED:
            if (resultCode == RESULT_OK) {
                DvirApplication dvirApplication = (DvirApplication) ApplicationManager
                        .getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
                // With DVIR present and the pre-trip inspection done, a post-trip prompt comes
                // before switching vehicles. In every other case the vehicle scan starts right
                // away.
                if (dvirApplication != null && InspectionState.getInstance().isPreInspectionDone()) {
                    startConfirmActivityCannotGoBack(
                            true, getString(R.string.vehicle_app_list_option_switch_vehicle), null, false, getString(R.string.settings_setup_do_post_msg), null, getString(R.string.btn_cancel), REQUEST_POST_TRIP);
                } else {
                    VehicleApplication.startVehicleScan(this, REQUEST_CONNECT_VEHICLE, 0);
                }
            } else {
                finish();
            }
            break;
        case REQUEST_INPUT_SETUP_PIN:
            if (resultCode == RESULT_OK) {
                // notNullStr turns a missing text extra into a non-null string before the
                // uninstall request is built.
                mSetupPIN = StringUtils.notNullStr(data.getStringExtra("com.XATA.Ignition.App.Driver.View.textInput"));
                uninstallRouteTracker(mSetupPIN);
            } else {
                finish();
            }
            break;
        case REQUEST_CONFIRM_RELAY_UNINSTALLED:
            if (resultCode != RESULT_OK) {
                finish();
            }
            break;
        case REQUEST_UNINSTALL_RELAY_NET_NOT_AVAILABLE:
            if (resultCode == RESULT_OK) {
                // Retries with the stored PIN, so the user is not asked for it again.
                uninstallRouteTracker(mSetupPIN);
            } else {
                finish();
            }
            break;
        case REQUEST_CONFIRM_DO_POST_INSPECTION:
            // The result code is not checked here, since this confirmation was launched with an
            // empty second caption. The activity finishes only when the DVIR app is present.
            DvirApplication dvirApplication = (DvirApplication) ApplicationManager
                        .getInstance().getApplicationById(ApplicationID.APP_ID_DVIR);
            if (dvirApplication != null) {
                dvirApplication.startInspectionScreen(this, ApplicationID.APP_ID_SETTINGS);
                finish();
            }
            break;
        case REQUEST_CONFIRM_INVALID_UNINSTALL_SETUP_PIN:
            if (resultCode == RESULT_OK) {
                // OK asks for the setup PIN again, and the new entry replaces mSetupPIN.
                inputSetupPIN(REQUEST_INPUT_SETUP_PIN);
            } else {
                finish();
            }
            break;
        case REQUEST_CONFIRM_INVALID_INSTALL_SETUP_PIN:
            // On OK the form stays open so the PIN field can be corrected and submitted again.
            if (resultCode != RESULT_OK) {
                finish();
            }
            break;
        case REQUEST_POST_TRIP:
            if (resultCode == RESULT_OK) {
                dvirApplication = (DvirApplication) ApplicationManager.getInstance()
                    .getApplicationById(ApplicationID.APP_ID_DVIR);
                if (dvirApplication != null) {
                    dvirApplication.startInspectionScreen(this, ApplicationID.APP_ID_SETTINGS);
                } else {
                    SysLog.info(SysLog.SL_MODULE_SETTINGS, LOG_TAG,
                            String.format("application %1$d is not able", ApplicationID.APP_ID_DVIR));
                }
                // Both branches finish. On OK the inspection screen is started first, with the
                // settings app passed as the caller.
                finish();
            } else {
                finish();
            }
            break;
        case REQUEST_CONNECT_VEHICLE:
            finish();
            break;
        default:
            break;
        }
    }

    /**
     * Set text to be needed with asterisk
     * <p>Set text and its asterisk to be different size
     *
     * @param textView TextView variable
     */
    private void setTextNeeded(TextView textView) {
        CharSequence s = textView.getText();
        // Appends a space and an asterisk, then applies 70% size and superscript to just those two
        // characters. For "PIN" (length 3), the spans cover offsets 3 to 5.
        SpannableStringBuilder builder = new SpannableStringBuilder(s + " *");
        builder.setSpan(new RelativeSizeSpan(0.7f), s.length(), s.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new SuperscriptSpan(), s.length(), s.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(builder);
    }

    /**
     * Install relay board.
     */
    private void installRouteTracker() {
        // Values are read from the fields at call time, including on a network retry, so edits
        // made since the last attempt are sent.
        String setupPin = mPIN.getText();
        String orgCode = LoginApplication.getInstance().getOrgId();
        String trg = mTGT.getText();
        // A fresh random asset number is generated on every call, so each retry sends a different
        // one.
        String assetNum = UUID.randomUUID().toString();
        // Install passes 0 here and to the worker, along with the "RouteTracker" type and the TGT.
        // Uninstall passes 1 and empty strings in those places.
        UpdateVehicleRequest request = new UpdateVehicleRequest(mVehicleId, orgCode, 0,
                setupPin, "RouteTracker", trg, assetNum,
                DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(),
                LoginApplication.getInstance().getDriverId(), VehicleApplication.getLinkedVehicleSid());
        UpdateVehicleWorker worker = new UpdateVehicleWorker(this, 0);
        // Must be set before execute, because the worker receives the request only through
        // execute.
        worker.setIsSetup(mIsSetup);
        worker.execute(request);
    }

    /**
     * Uninstall relay board.
     *
     * @param setupPIN
     *            The Setup PIN is get from the Input Screen.
     */
    private void uninstallRouteTracker(String setupPIN) {
        LoginApplication loginApplication = LoginApplication.getInstance();
        String orgCode = loginApplication.getOrgId();
        String assetNum = UUID.randomUUID().toString();
        // No TGT or type is sent for removal; the setup PIN comes from the input screen instead of
        // a form field.
        UpdateVehicleRequest request = new UpdateVehicleRequest(mVehicleId, orgCode,
                1, setupPIN, "", "", assetNum,
                DeviceSession.getInstance().getCompanyId(), DeviceSession.getInstance().getDeviceId(),
                loginApplication.getDriverId(), VehicleApplication.getLinkedVehicleSid());
        UpdateVehicleWorker worker = new UpdateVehicleWorker(this, 1);
        worker.execute(request);
    }

    /**
     * The body is empty and super is not called, so the system never closes the activity from
     * Back. Only the buttons and dialog results end it.
     */
    @Override
    public void onBackPressed() {
        // Back key is disabled on this screen
    }

    /**
     * Initialize activity
     */
    private void initView() {
        mTitle = getString(R.string.settings_install_relay);

        setContentView(R.layout.install_route_tracker);

        // The title bar gets the install title even for uninstall, since initView runs before the
        // intent action is read.
        initTitleBar(false, mTitle, null);

        mTGTPrompt = findViewById(R.id.info_TGT_prompt);
        setTextNeeded(mTGTPrompt);
        // Read after setTextNeeded, so this is the prompt's normal color; setTextColor later uses
        // it to undo the error color.
        mDefaultTextColor = mTGTPrompt.getCurrentTextColor();
        // Resolved once here, then reused each time validation marks a prompt as invalid.
        mErrorTextColor = ContextCompat.getColor(this, R.color.colorError);
        mTGT = findViewById(R.id.info_TGT);

        mPINPrompt = findViewById(R.id.info_vehicle_setup_pin_prompt);
        setTextNeeded(mPINPrompt);
        mPIN = findViewById(R.id.info_vehicle_setup_pin);
    }
}
