/*
 * Drives the device registration screen: the user enters a PIN and customer ID and picks a device
 * type and a cellular carrier, and Save is enabled only while checkInput accepts all four. Saving
 * copies the form, the phone number from the launching intent and the Bluetooth address into the
 * shared mDeviceData Bundle. It then runs DeviceSetupWorker in check mode behind a wait screen.
 * The worker reports back through processFeedback, which opens a confirm dialog with a request
 * code chosen by the result key. onActivityResult then registers with the same Bundle, retries the
 * check, exits the application or moves on to SetupWizardActivity.
 */
package com.pelrarel.ignition.application.setting.view.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.model.DeviceType;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.worker.DeviceSetupWorker;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Implements IFeedbackSink so DeviceSetupWorker can report its results into processFeedback. Back
 * navigation is disabled, so the screen is left only through its buttons and the dialogs it opens.
 */
public class SetupDeviceActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink
{
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Private Constant
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    private final static int REQUEST_CAN_REGISTER = 1;
    /**
     * These request codes are given to the confirm dialogs and read back in onActivityResult, and
     * several outcomes share one code. For example, both invalid-PIN keys and the
     * already-registered key use REQUEST_PREREGISTER_FAIL, which onActivityResult has no case for.
     */
    private final static int REQUEST_REGISTER_FAIL = 2;
    private final static int REQUEST_PREREGISTER_FAIL = 3;
    private final static int REQUEST_PREREGISTER_RETRY = 4;
    private final static int REQUEST_REGISTER_SUCCESS = 5;
    private final static int REQUEST_PREREGISTER_INVALID_PHONE_NUMBER = 6;
    private final static int REQUEST_UNACTIVATED_DEVICE = 7;
    private final static int REQUEST_OVER_BUDGET = 8;

    /**
     * These are the keys under which collectFormData stores values in the Bundle handed to
     * DeviceSetupWorker. The Bluetooth entry is written with a literal equal to
     * DEVICE_INFO_BLUETOOTH.
     */
    public final static String DEVICE_INFO_PHONE_NUMBER ="phoneNumber"; //$NON-NLS-1$
    public final static String DEVICE_INFO_PIN = "pin"; //$NON-NLS-1$
    public final static String DEVICE_INFO_CUSTOMER = "customer"; //$NON-NLS-1$
    public final static String DEVICE_INFO_TYPE ="deviceType"; //$NON-NLS-1$
    public final static String DEVICE_INFO_CELLULAR_CARRIER ="cellularCarrier"; //$NON-NLS-1$
    public final static String DEVICE_INFO_BLUETOOTH ="bluetooth"; //$NON-NLS-1$
    /**
     * Intent extra that carries the phone number shown in the form and sent with the registration.
     */
    public final static String KEY_PHONE_NUMBER = "com.pelrarel.ignition.application.setting.view.setup.phoneNumber"; //$NON-NLS-1$
    /**
     * Generated once per class load, so every instance shows and later closes its wait screen
     * under the same ID.
     */
    private final static UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    /**
     * checkInput treats a selected entry with ID -1 as no choice made; in Carrier.All_Carrier that
     * entry is the first one.
     */
    private List<DeviceType> mModels = DeviceType.getDeviceTypeModels();
    private List<Carrier>    mCarriers = Carrier.All_Carrier;

    private ClearTextInputView mCustomerID;
    private ClearTextInputView mEnterPIN;
    private Spinner mWizardDeviceType;
    private Spinner mWizardCellularCarrier;
    private Button mBtnSave;

    private String mPhoneNumber;
    private String mPhoneBt;
    private String mPhoneBtHexVersion;

    /**
     * One Bundle is reused for every attempt. It is cleared on each button click, refilled by
     * collectFormData and handed to both the check-mode worker and the register-mode worker.
     */
    private Bundle mDeviceData;
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.device_setup);

        initTitleBar(false, getString(R.string.settings_setup_list_option_device_setup), null);

        // Must run before initWizardView, which writes the phone number and Bluetooth text that
        // initialize loads.
        initialize();

        initWizardView();
    }

    @Override
    public int processFeedback(int requestCode, String key, boolean errorFlag, Object data)
    {
        // Closes the wait screen opened by processWizardSetup or by the register step before any
        // dialog is shown.
        AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
        // Whatever the worker passes as data becomes the dialog's message text.
        String message = (String)data;
        // Only feedback with request code 6 is handled. Any other code, or a key not listed below,
        // closes the wait screen and shows nothing.
        if(requestCode == 6)
        {
            switch (key)
            {
            case "preregisteration_fail":
                // Retry/Cancel dialog; a positive answer comes back as REQUEST_PREREGISTER_RETRY
                // and reruns the check.
                startConfirmActivityCannotGoBack(false,  getString(R.string.settings_setup_device_title_fail_registration),
                        null, false, message,
                        getString(R.string.btn_retry), getString(R.string.btn_cancel),
                        REQUEST_PREREGISTER_RETRY, true);
                break;
            case "preregisteration_registered":
                // Single-button notice; onActivityResult has no case for REQUEST_PREREGISTER_FAIL,
                // so dismissing it leaves the form as it was.
                startConfirmActivityCannotGoBack( false, getString(R.string.xata_ignition), null, true, message, null, null,
                        REQUEST_PREREGISTER_FAIL, true);
                break;
            case "preregistration_over_budget":
                // After dismissal, both the over-budget and the unactivated notices lead to
                // exitSystem.
                startConfirmActivityCannotGoBack( false, getString(R.string.xata_ignition), null, true, message, null, null,
                        REQUEST_OVER_BUDGET, true);
                break;
            case "preregistration_unactivited":
                startConfirmActivityCannotGoBack( false, getString(R.string.xata_ignition), null, true, message, null, null,
                        REQUEST_UNACTIVATED_DEVICE, true);
                break;
            case "doregisteration_inavlid_pin":
            case "preregistration_invalid_pin":
                startConfirmActivityCannotGoBack(false,  getString(R.string.settings_setup_device_title_fail_registration),
                        null, true, message,
                        null, null, REQUEST_PREREGISTER_FAIL, true);
                break;
            case "doregisteration_invalid_phone_number":
            case "preregistration_invalid_phone_number":
                startConfirmActivityCannotGoBack( false, getString(R.string.xata_ignition), null, true, message, null, null,
                        REQUEST_PREREGISTER_INVALID_PHONE_NUMBER, true);
                break;
            case "preregistration_success":
                // Yes returns REQUEST_CAN_REGISTER with RESULT_OK, which starts the actual
                // registration with the Bundle already filled.
                startConfirmActivityCannotGoBack(false,  getString(R.string.xata_ignition),
                        null, false, message,
                        getString(R.string.btn_yes), getString(R.string.btn_no),
                        REQUEST_CAN_REGISTER, true);
                break;
            case "doregisteration_success":
                // When adding vehicles is allowed, a Yes/No dialog replaces the worker's message,
                // and its result code is later forwarded to SetupWizardActivity. Otherwise a plain
                // notice is shown.
                if(Config.getInstance().getSettingModule().isAllowAddVehicle())
                {
                    message = getString(R.string.startup_phone_number_activate_success_with_add_vehicle);
                    startConfirmActivityCannotGoBack(
                            false, getString(R.string.xata_ignition), null, false, message,
                            getString(R.string.btn_yes), getString(R.string.btn_no),
                            REQUEST_REGISTER_SUCCESS, true);
                }
                else
                {
                    message = getString(R.string.startup_phone_number_activate_success);
                    startConfirmActivityCannotGoBack(false, getString(R.string.xata_ignition),
                            null, true, message, null, null, REQUEST_REGISTER_SUCCESS, true);
                }
                break;
            case "doregisteration_repeat_error":
                // Reuses REQUEST_CAN_REGISTER, so Retry repeats the register step rather than the
                // check.
                startConfirmActivityCannotGoBack(false,  getString(R.string.xata_ignition),
                        null, false, message,
                        getString(R.string.btn_retry), getString(R.string.btn_cancel),
                        REQUEST_CAN_REGISTER, true);
                break;
            }
        }

        // Returns 0 for every input.
        return 0;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    //  Private method
    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    View.OnClickListener mButtonListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            // Runs for both buttons, so Cancel also empties the Bundle before the application
            // exits.
            clearDeviceData();
            int id = view.getId();
            if(id == R.id.btn_ok)
            {
                processWizardSetup();
            }
            else if(id == R.id.btn_cancel)
            {
                exitSystem();
            }
        }
    };

    /**
     * Every text change in the PIN or customer field re-evaluates whether Save may be enabled.
     */
    private ITextChangedListener mDefTextChangedListener = new ITextChangedListener()
    {
        @Override
        public void onTextChanged(CharSequence s) {
            checkInput();
        }

    };

    private AdapterView.OnItemSelectedListener mDefItemListener = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            checkInput();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    };
    private void initialize()
    {
        mDeviceData = getDeviceData();
        // The raw Bluetooth address is what gets sent, while the hex version is only displayed.
        mPhoneBt = DeviceUtils.getBluetoothAddress();
        mPhoneBtHexVersion = DeviceUtils.getBluetoothAddressHexVersion();

        // Without extras, mPhoneNumber stays null; notNullStr is applied only when an extras
        // Bundle exists.
        Bundle bundle = getIntent().getExtras();
        if(bundle != null)
            mPhoneNumber = StringUtils.notNullStr(bundle.getString(KEY_PHONE_NUMBER));
    }

    private void initWizardView()
    {
        mEnterPIN =(ClearTextInputView) findViewById(R.id.info_enter_pin);
        mCustomerID = (ClearTextInputView)findViewById(R.id.info_customer);
        // The PIN is masked as password text.
        mEnterPIN.setMixedInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        mEnterPIN.setAllowCharacters(true);
        EditText phoneBtTxt = (EditText) findViewById(R.id.info_bluetooth);
        EditText phoneNumberTxt = (EditText) findViewById(R.id.info_phone_number);
        mWizardDeviceType = (Spinner)findViewById(R.id.info_type);
        mWizardCellularCarrier = (Spinner)findViewById(R.id.info_cellular_carrier);

        mBtnSave = (Button) findViewById(R.id.btn_ok);
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);

        phoneBtTxt.setText(mPhoneBtHexVersion);
        phoneNumberTxt.setText(mPhoneNumber);
        mBtnSave.setOnClickListener(mButtonListener);
        btnCancel.setOnClickListener(mButtonListener);
        // Starts disabled; only checkInput enables it.
        mBtnSave.setEnabled(false);

        mCustomerID.setTextChangedListener(mDefTextChangedListener);
        mEnterPIN.setTextChangedListener(mDefTextChangedListener);

        // EmptyArrayAdapter hides position 0 in the dropdown, so the placeholder shows as the
        // initial selection but cannot be picked again from the list.
        EmptyArrayAdapter<DeviceType> arrayAdapter = new EmptyArrayAdapter<DeviceType>(
                this, R.layout.simple_spinner_item);
        arrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        for(DeviceType device: mModels)
        {
            arrayAdapter.add(device);
        }
        mWizardDeviceType.setAdapter(arrayAdapter);

        mWizardDeviceType.setOnItemSelectedListener(mDefItemListener);

        EmptyArrayAdapter<Carrier> carrierArrayAdapter = new EmptyArrayAdapter<Carrier>(
            this, R.layout.simple_spinner_item);
        carrierArrayAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        for(Carrier carrier: mCarriers)
        {
            carrierArrayAdapter.add(carrier);
        }
        mWizardCellularCarrier.setAdapter(carrierArrayAdapter);

        mWizardCellularCarrier.setOnItemSelectedListener(mDefItemListener);
    }

    private void checkInput()
    {
        // Example: a PIN of "12345" keeps Save off while "123456" passes. A 1-character customer
        // ID fails, and 2 to 25 characters pass. A placeholder selection with ID -1 in either
        // spinner fails.
        boolean pinEnabled = (mEnterPIN.getText().length() == 6);

        int len = mCustomerID.getText().length();

        boolean customerIdEnabled = (len > 1  && len <= 25);

        DeviceType modelType = (DeviceType) mWizardDeviceType.getSelectedItem();

        boolean deviceTypeEnable = (modelType.getID() != -1);

        Carrier carrier = (Carrier) mWizardCellularCarrier.getSelectedItem();

        boolean carrierTypeEnabled = carrier.mId != -1;

        mBtnSave.setEnabled(pinEnabled && customerIdEnabled && deviceTypeEnable && carrierTypeEnabled);
    }

    private void processWizardSetup()
    {
        // Only checks for non-empty fields; the length and selection rules are enforced by Save
        // being disabled until checkInput passes.
        if (validateWizardForm())
        {
            collectFormData();
            showWaitScreen(getString(R.string.settings_setup_device_register_validating), WAIT_SCREEN_VIEW_ID);
            // true selects the pre-registration check. onActivityResult later builds the worker
            // with false and calls execute(true) for the real registration.
            Boolean isCheck = true;
            DeviceSetupWorker deviceRegisterWorker = new DeviceSetupWorker(this, mDeviceData, isCheck);
            deviceRegisterWorker.execute();
        }
    }

    private boolean validateWizardForm()
    {
        return !TextUtils.isEmpty(mEnterPIN.getText()) && !TextUtils.isEmpty(mCustomerID.getText());
    }

    private void collectFormData()
    {
        mDeviceData.putString(DEVICE_INFO_PHONE_NUMBER, mPhoneNumber);
        // Values are trimmed here, while checkInput measured the untrimmed text.
        mDeviceData.putString(DEVICE_INFO_PIN, mEnterPIN.getText().trim());
        mDeviceData.putString(DEVICE_INFO_CUSTOMER, mCustomerID.getText().trim());
        DeviceType selectedDeviceType = (DeviceType) mWizardDeviceType.getSelectedItem();
        mDeviceData.putInt(DEVICE_INFO_TYPE, selectedDeviceType.getID());
        Carrier carrierType = (Carrier) mWizardCellularCarrier.getSelectedItem();
        mDeviceData.putInt(DEVICE_INFO_CELLULAR_CARRIER, carrierType.mId);
        mDeviceData.putString("bluetooth", mPhoneBt); //$NON-NLS-1$
    }

    /**
     * Creates the Bundle lazily, so repeated calls return the same instance.
     */
    private Bundle getDeviceData()
    {
        if(mDeviceData == null)
        {
            mDeviceData = new Bundle();
        }
        return mDeviceData;
    }

    private void clearDeviceData()
    {
        // Clearing keeps the same Bundle object that any worker was already given.
        if(mDeviceData != null && !mDeviceData.isEmpty())
        {
            mDeviceData.clear();
        }
    }
    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch(requestCode)
        {
        case REQUEST_CAN_REGISTER:
            // A non-OK answer falls through to the retry case. Its own RESULT_OK test then fails,
            // so nothing happens.
            if(Activity.RESULT_OK == resultCode)
            {
                showWaitScreen(getString(R.string.settings_setup_device_register_registering), WAIT_SCREEN_VIEW_ID);
                DeviceSetupWorker deviceRegisterWorker = new DeviceSetupWorker(this, mDeviceData, false);
                deviceRegisterWorker.execute(true);
                return;
            }
        case REQUEST_PREREGISTER_RETRY:
            if(Activity.RESULT_OK == resultCode)
            {
                processWizardSetup();
            }
            break;
        case REQUEST_PREREGISTER_INVALID_PHONE_NUMBER:
        // Invalid phone number, over budget and unactivated device all end the application.
        case REQUEST_OVER_BUDGET:
            exitSystem();
            break;
        case REQUEST_UNACTIVATED_DEVICE:
            exitSystem();
            break;
        case REQUEST_REGISTER_SUCCESS:
            // Finishes this screen before starting the wizard, so it does not stay behind it.
            this.finish();

            Intent setupWizardIntent = new Intent(this, SetupWizardActivity.class);
            setupWizardIntent.setAction("com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.synchronizing");
            // The confirm dialog's resultCode is passed through unchanged as the want_add_vehicle
            // value.
            setupWizardIntent.putExtra("com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.want_add_vehicle", resultCode);
            startActivity(setupWizardIntent);
        }
    }
    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void exitSystem()
    {
        // Clears the device session before asking ApplicationManager to exit.
        DeviceSession.getInstance().clear();
        ApplicationManager.getInstance().exitApplication();
    }

    /**
     * Left empty so that Back does nothing.
     */
    @Override
    public void onBackPressed()
    {

    }
    /**
     * Spinner adapter whose position 0 is a placeholder. In the dropdown that row is drawn with
     * zero height and disabled, while the closed spinner still shows it through the superclass
     * view.
     */
    static class EmptyArrayAdapter<T> extends ArrayAdapter<T>
    {
        /**
         * 0 means unset; getDropDownView then falls back to simple_spinner_dropdown_item.
         */
        private int mDropDownResource = 0;
        EmptyArrayAdapter(Context context, int resource)
        {
            super(context, resource);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            TextView view;
            if (position != 0)
            {
                if (mDropDownResource == 0)
                {
                    mDropDownResource = R.layout.simple_spinner_dropdown_item;
                }

                // A fresh view is inflated for every visible row; convertView is not reused.
                view = (TextView) LayoutInflater.from(getContext()).inflate(mDropDownResource, parent, false);

                T item = getItem(position);

                if (item != null)
                {
                    view.setText(item.toString());
                }
            }
            else
            {
                // A zero-height row keeps the placeholder out of sight in the open list.
                view = new TextView(getContext());
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 0));
            }
            return view;
        }

        @Override
        public boolean isEnabled(int position)
        {
            if (position == 0)
            {
                return false;
            }

            return super.isEnabled(position);
        }

        @Override
        public void setDropDownViewResource(int resource)
        {
            mDropDownResource = resource;
        }
    }

    /**
     * Fixed carrier list with integer IDs; the ID of the selected entry is what gets sent with the
     * registration.
     */
    public static class Carrier
    {
        static final ArrayList<Carrier> All_Carrier = new ArrayList<Carrier>();

        static
        {
            // The ID -1 placeholder must stay first, because EmptyArrayAdapter hides position 0
            // and checkInput rejects -1.
            All_Carrier.add(new Carrier(-1, "--Select--"));
            All_Carrier.add(new Carrier(1, "Sprint"));
            All_Carrier.add(new Carrier(2, "Verizon"));
            All_Carrier.add(new Carrier(3, "AT&T"));
            All_Carrier.add(new Carrier(4, "Xata"));
            All_Carrier.add(new Carrier(5, "Bell"));
            All_Carrier.add(new Carrier(6, "Telus"));
            All_Carrier.add(new Carrier(7, "Rogers"));
            All_Carrier.add(new Carrier(8, "Other"));
        }

        public final int mId;
        public final String mName;
        Carrier(int id, String name)
        {
            mId = id;
            mName = name;
        }

        @Override
        public String toString()
        {
            return mName;
        }

        /**
         * Scans the whole list and returns the last carrier whose ID matches, or null when none
         * does. IDs in All_Carrier are distinct, so at most one entry matches.
         */
        public static Carrier getCarrierById(int id)
        {
            Carrier result=null;
            for(Carrier carrier: All_Carrier)
            {
                if(carrier.mId ==id)
                    result = carrier;
            }
            return result;
        }
    }
}
