package com.pelrarel.ignition.application.setting.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.setting.worker.AddUserWorker;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.response.AddUserResponse;
import com.pelrarel.xrsmainlibs.R;

import java.util.UUID;

/**
 * Adds a driver account to the company on the host: the driver's id, password and name are
 * required, the licence details are optional. The result of the add-user request is shown, and a
 * driver that was added ends the screen with RESULT_OK.
 */
public class AddDriverActivity extends BaseSettingsTitleBarActivity implements IFeedbackSink
{
    /** Set by the setup wizard, which runs while the vehicle may move. */
    public static final String KEY_IGNORE_MOTION = "com.pelrarel.ignition.application.setting.view.AddDriverActivity.ignoreMotion";

    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    private static final int REQUEST_ADD_DRIVER_SUCCESS = 1;
    private static final int REQUEST_ADD_DRIVER_FAILURE = 2;

    private EditText mDriverIdEditText;
    private EditText mPasswordEditText;
    private EditText mFirstNameEditText;
    private EditText mLastNameEditText;
    private EditText mCdlNumberEditText;
    private EditText mSecurityPinEditText;
    private EditText mCdlExpirationEditText;
    private EditText mMedicalExpirationEditText;
    private EditText mEndorsementsEditText;
    private EditText mCdlCountryEditText;
    private EditText mCdlStateEditText;
    private CheckBox mEldExemptCheckBox;
    private EditText mEldExemptExplanationEditText;
    private Button mSaveButton;
    private boolean mIgnoreMotion;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_driver);
        initTitleBar(true, getString(R.string.settings_setup_list_option_add_driver), null);

        mIgnoreMotion = getIntent().getBooleanExtra(KEY_IGNORE_MOTION, false);

        mDriverIdEditText = findViewById(R.id.add_driver_id);
        mPasswordEditText = findViewById(R.id.add_driver_password);
        mFirstNameEditText = findViewById(R.id.add_driver_first_name);
        mLastNameEditText = findViewById(R.id.add_driver_last_name);
        mCdlNumberEditText = findViewById(R.id.add_driver_cdl_number);
        mSecurityPinEditText = findViewById(R.id.add_driver_security_pin);
        mCdlExpirationEditText = findViewById(R.id.add_driver_cdl_expiration);
        mMedicalExpirationEditText = findViewById(R.id.add_driver_medical_expiration);
        mEndorsementsEditText = findViewById(R.id.add_driver_endorsements);
        mCdlCountryEditText = findViewById(R.id.add_driver_cdl_country);
        mCdlStateEditText = findViewById(R.id.add_driver_cdl_state);
        mEldExemptCheckBox = findViewById(R.id.add_driver_eld_exempt);
        mEldExemptExplanationEditText = findViewById(R.id.add_driver_eld_exempt_explanation);

        mSaveButton = findViewById(R.id.btn_save);
        mSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                addDriver();
            }
        });
        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishDisplay(RESULT_CANCELED);
            }
        });

        VehicleApplication vehicleApplication = VehicleApplication.getInstance();
        onMotionStateChanged(vehicleApplication != null && vehicleApplication.isInMotion());
    }

    /**
     * The driver is not added while the vehicle moves, unless the caller asked to ignore motion.
     */
    @Override
    public void onMotionStateChanged(boolean isMoving)
    {
        super.onMotionStateChanged(isMoving);
        mSaveButton.setEnabled(mIgnoreMotion || !isMoving);
    }

    private void addDriver()
    {
        String driverId = text(mDriverIdEditText);
        String password = text(mPasswordEditText);
        String firstName = text(mFirstNameEditText);
        String lastName = text(mLastNameEditText);
        if (StringUtils.isEmpty(driverId) || StringUtils.isEmpty(password) || StringUtils.isEmpty(firstName) || StringUtils.isEmpty(lastName))
        {
            startDialogBox(getString(R.string.settings_validate_field_error_title), getString(R.string.settings_add_driver_required_fields),
                           IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
            return;
        }

        showWaitScreen(getString(R.string.settings_add_driver_wait), WAIT_SCREEN_VIEW_ID);
        new AddUserWorker(this, driverId, password, firstName, lastName, text(mCdlNumberEditText), text(mSecurityPinEditText),
                          IgnitionApp.getLocale(), text(mCdlExpirationEditText), text(mMedicalExpirationEditText),
                          text(mEndorsementsEditText), text(mCdlCountryEditText), text(mCdlStateEditText), mEldExemptCheckBox.isChecked(),
                          text(mEldExemptExplanationEditText)).execute();
    }

    private static String text(EditText editText)
    {
        return editText.getText().toString().trim();
    }

    /**
     * Receives the response status of the add-user request.
     */
    @Override
    public int processFeedback(int feedbackCode, String workerName, boolean isSuccessful, Object status)
    {
        AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
        int responseStatus = (status instanceof Integer) ? (Integer) status : -1;
        String title = getString(R.string.settings_setup_list_option_add_driver);
        switch (responseStatus)
        {
            case 0:
                showSuccessMessage(title, getString(R.string.settings_add_driver_success, text(mDriverIdEditText)), REQUEST_ADD_DRIVER_SUCCESS);
                break;
            case AddUserResponse.DRIVER_EXISTS:
                showErrorMessage(title, getString(R.string.settings_add_driver_exists, text(mDriverIdEditText)), REQUEST_ADD_DRIVER_FAILURE);
                break;
            case -1:
            case -2:
                showErrorMessage(title, HttpIgnitionErrors.getErrorMessageByResponseCode(responseStatus), REQUEST_ADD_DRIVER_FAILURE);
                break;
            default:
                showErrorMessage(title, HttpIgnitionErrors.errorMessage(responseStatus), REQUEST_ADD_DRIVER_FAILURE);
                break;
        }
        return 0;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_DRIVER_SUCCESS)
        {
            finishDisplay(RESULT_OK);
        }
    }
}
