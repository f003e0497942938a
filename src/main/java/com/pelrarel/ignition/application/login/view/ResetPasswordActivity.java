/*
 * Runs a two-step password reset. Step 3 collects a driver ID and CDL number, and step 4 collects
 * a new password twice. Each step's OK launches ValidateCdlOrPasswordActivity with the step number
 * and the entered values. mRequestType holds the current step and is read by initScreen, the
 * button listener, onActivityResult and onMotionStateChanged. initScreen shows the matching scroll
 * view and wires text watchers that keep validity flags and the OK button in step. When the
 * validation screen returns RESULT_CANCELED, step 3 moves on to step 4, and step 4 shows a success
 * confirmation whose RESULT_OK finishes this activity. Codes 30, 44 and 45 show error dialogs
 * instead.
 */
package com.pelrarel.ignition.application.login.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

public class ResetPasswordActivity extends BaseLoginTitleBarActivity
{
    private Button mOkButton;
    private Button mCancelButton;

    // 3: validate driver id and CDL, 4: enter the new password
    private int mRequestType;
    /**
     * Filled from the launching intent and shown in the step 3 field. It is overwritten with that
     * field's text when step 3 is submitted, and sent as DRIVER_ID in both steps, so step 4
     * carries the ID entered in step 3.
     */
    private String mDriverId;

    /**
     * Request code for the success confirmation. onActivityResult finishes this activity when that
     * request returns RESULT_OK.
     */
    public static final int RESET_PASSWORD_SUCCESSFULLY = 16;

    // min length for driver id and CDL is 2
    private static final int VALID_MIN_LENGTH = 2;

    // max length for driver id is 18
    private static final int VALID_DRIVER_LENGTH = 18;

    // max length for new password and confirm password is 12
    private static final int VALID_PASSWORD_MAX_LENGTH = 12;

    // min length for new password and confirm password is 4
    private static final int VALID_PASSWORD_MIN_LENGTH = 4;

    // max length for cdl number is 20
    private static final int VALID_CDL_MAX_LENGTH = 20;
    /**
     * The step 3 views are looked up only when step 3 is built, and the step 4 views only when
     * step 4 is built, so any of them can be null. onMotionStateChanged checks each one.
     */
    private ClearTextInputView mDriverIdEditText;
    private ClearTextInputView mCldEditText;
    private ClearTextInputView mNewPasswordClearTextInputView;
    private ClearTextInputView mConfirmPasswordClearTextInputView;
    /**
     * Each flag holds the length validity of one field, updated by that field's watcher. OK is
     * enabled from these flags, and in step 4 the two password lengths must also match.
     */
    private boolean mDriverIdFlag;
    private boolean mCdlFlag;
    private boolean mNewPasswordFlag;
    private boolean mConfirmPasswordFlag;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_reset_password_view);
        initTitleBar(false, this.getString(R.string.login_reset_password_title), null);

        // Every launch starts at step 3. setDefaultData must run before initScreen so that the
        // driver ID field gets the intent's value.
        mRequestType = 3;

        setDefaultData();

        initScreen();
    }

    private void setDefaultData()
    {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null)
        {
            // When there are no extras, mDriverId stays null and the driver ID field is given null
            // at setText.
            mDriverId = bundle.getString( "LoginAppConstant.KEY_DRIVER_ID" );
            mDriverIdFlag = validatePasswordLength(mDriverId == null ? 0 : mDriverId.length());
        }
    }

    private void initScreen()
    {
        ScrollView validateCldScrollView = (ScrollView) findViewById(R.id.validate_cdl);
        ScrollView resetPasswordScrollView = (ScrollView) findViewById(R.id.reset_pwd);

        // Only steps 3 and 4 are handled. initScreen is called again on every step change so the
        // visible scroll view follows mRequestType.
        if (mRequestType == 3)
        {
            validateCldScrollView.setVisibility(View.VISIBLE);
            resetPasswordScrollView.setVisibility(View.GONE);

            EditText customerEditText = (EditText) findViewById(R.id.login_customer_add);
            mDriverIdEditText = (ClearTextInputView) this.findViewById(R.id.login_driver_id_add);
            mCldEditText = (ClearTextInputView) this.findViewById(R.id.cdl_num);

            mDriverIdEditText.setAllowCharacters(true);
            mCldEditText.setAllowCharacters(true);

            // The CDL field also accepts space and dot, which the driver ID field does not.
            mCldEditText.setAllowedCharacters("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ -_.1234567890");
            mDriverIdEditText.setAllowedCharacters("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_1234567890");

            String companyName = DeviceSession.getInstance().getCompanyName();
            customerEditText.setText(companyName);

            mDriverIdEditText.setText(mDriverId);

            mOkButton = (Button) findViewById(R.id.btn_ok);
            mCancelButton = (Button) findViewById(R.id.btn_cancel);

            mOkButton.setOnClickListener(mButtonListener);
            mCancelButton.setOnClickListener(mButtonListener);
            // This is only a first guess based on emptiness. The onMotionStateChanged call at the
            // end of initScreen recomputes OK from the length flags, so the value here lasts only
            // until then.
            if (StringUtils.isEmpty(mDriverIdEditText.getText()) || StringUtils.isEmpty(mCldEditText.getText()))
            {
                mOkButton.setEnabled(false);
            }
            else
            {
                mOkButton.setEnabled(true);
            }
            String str = mDriverIdEditText.getText();
            int drValidDriverLength = StringUtils.isEmpty(str) ? 0 : str.length();

            // A driver ID is valid from 2 to 18 characters inclusive. For example, "AB" (2) passes
            // and a 19-character ID fails. Null or empty text counts as length 0 and fails.
            mDriverIdFlag = drValidDriverLength >= VALID_MIN_LENGTH && drValidDriverLength <= VALID_DRIVER_LENGTH;
            String cldText = mCldEditText.getText();
            int drValidCdlLength = StringUtils.isEmpty(cldText) ? 0 : cldText.length();

            mCdlFlag = drValidCdlLength >= VALID_MIN_LENGTH && drValidCdlLength <= VALID_DRIVER_LENGTH;

            mDriverIdEditText.setTextChangeWatcher(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    // Each edit recomputes only this field's flag and combines it with the other
                    // field's stored flag, so OK tracks both fields without reading the other
                    // view.
                    int currentValidLength = s.length();
                    mDriverIdFlag = (currentValidLength >= VALID_MIN_LENGTH && currentValidLength <= VALID_DRIVER_LENGTH);

                    mOkButton.setEnabled(mDriverIdFlag && mCdlFlag);
                }

                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {
                }

                @Override
                public void afterTextChanged( Editable s )
                {
                }
            } );

            mCldEditText.setTextChangeWatcher(new TextWatcher()
            {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {
                    int currentValidLength = s.length();
                    // A CDL is valid from 2 to 20 characters while typing. For example, a
                    // 20-character number passes and 21 characters fail.
                    mCdlFlag = currentValidLength >= VALID_MIN_LENGTH && currentValidLength <= VALID_CDL_MAX_LENGTH;

                    mOkButton.setEnabled(mDriverIdFlag && mCdlFlag);
                }

                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {
                }

                @Override
                public void afterTextChanged( Editable s )
                {
                }
            } );
        }
        else if (mRequestType == 4)
        {
            validateCldScrollView.setVisibility(View.GONE);
            resetPasswordScrollView.setVisibility(View.VISIBLE);

            mNewPasswordClearTextInputView = (ClearTextInputView) this.findViewById( R.id.enter_new_pwd );
            mConfirmPasswordClearTextInputView = (ClearTextInputView) this.findViewById( R.id.confirm_pwd );

            mNewPasswordClearTextInputView.setTextChangeWatcher( new TextWatcher()
            {
                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count )
                {
                    // A password is valid at 4 to 12 characters. OK also needs the confirm field
                    // to have the same length, but matching content is checked only when OK is
                    // clicked. For example, "abcd" and "abce" enable OK, yet the click shows the
                    // not-consistent dialog.
                    int currentValidLength = s.length();
                    mNewPasswordFlag = validatePasswordLength(currentValidLength);

                    mOkButton.setEnabled( mNewPasswordFlag && mConfirmPasswordFlag && currentValidLength == mConfirmPasswordClearTextInputView.getText().length() );
                }

                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {
                }

                @Override
                public void afterTextChanged( Editable s )
                {
                }
            } );

            mConfirmPasswordClearTextInputView.setTextChangeWatcher( new TextWatcher()
            {
                @Override
                public void onTextChanged( CharSequence s, int start, int before, int count )
                {
                    int currentValidLength = s.length();
                    // This mirrors the new-password watcher, comparing its length against the
                    // new-password field.
                    mConfirmPasswordFlag = validatePasswordLength(currentValidLength);
                    mOkButton.setEnabled( mNewPasswordFlag && mConfirmPasswordFlag && currentValidLength == mNewPasswordClearTextInputView.getText().length() );
                }

                @Override
                public void beforeTextChanged( CharSequence s, int start, int count, int after )
                {
                }

                @Override
                public void afterTextChanged( Editable s )
                {
                }
            } );
        }
        // Applies the motion state and recomputes OK from the flags after every build or rebuild
        // of a step.
        onMotionStateChanged(VehicleApplication.getInstance().isInMotion());
    }

    /**
     * Perform Next reset activity validate screen
     */
    private void goToValidateScreen()
    {
        Intent intent = new Intent(this, ValidateCdlOrPasswordActivity.class);
        // The step number travels as CDL_OR_PASSWORD_REQUEST. Both steps use request code 3, so
        // onActivityResult tells them apart by mRequestType rather than by requestCode.
        intent.putExtra("CDL_OR_PASSWORD_REQUEST", mRequestType);

        if (mRequestType == 3)
        {
            // The field text is captured here so that DRIVER_ID in step 4 repeats the ID that step
            // 3 submitted.
            mDriverId = mDriverIdEditText.getText();
            intent.putExtra("CDL_NUMBER", mCldEditText.getText());
        }
        else if (mRequestType == 4)
        {
            intent.putExtra("NEW_PASSWORD", mNewPasswordClearTextInputView.getText());
        }

        intent.putExtra("DRIVER_ID", mDriverId);
        this.startActivityForResult(intent, 3);
    }

    /**
     * Dismissing a one-button dialog clears both password fields in step 4, the only step where
     * the password views are shown.
     */
    @Override
    protected void processAlertDialogOneButton()
    {
        super.processAlertDialogOneButton();
        if (mRequestType == 4)
        {
            mNewPasswordClearTextInputView.setText( "" );
            mConfirmPasswordClearTextInputView.setText( "" );

            mNewPasswordClearTextInputView.requestFocus();
            // Both fields are now empty, so OK stays off until a valid pair of equal length is
            // typed.
            mOkButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult( requestCode, resultCode, data );

        // Dispatches on resultCode. RESULT_OK matters only for the success confirmation request.
        // RESULT_CANCELED counts as the step passing: step 3 advances to step 4, and step 4 resets
        // to step 3 and shows the success confirmation.
        switch (resultCode)
        {
            case Activity.RESULT_OK:
                if (requestCode == RESET_PASSWORD_SUCCESSFULLY)
                {
                    finish();
                }
                break;
            case Activity.RESULT_CANCELED:
                if (mRequestType == 3)
                {
                    mRequestType = 4;
                    // OK is disabled before the rebuild, since the password flags have not yet
                    // been set by any typing.
                    mOkButton.setEnabled(false);
                    initScreen();
                }
                else if (mRequestType == 4)
                {
                    // The step is reset before the confirmation opens, so any later return other
                    // than RESULT_OK finds the screen in step 3 state.
                    mRequestType = 3;
                    startConfirmActivityCannotGoBack(false, getString(R.string.login_reset_password_title), null, true, getString(R.string.login_reset_password_successfully), getString(R.string.btn_ok), null, RESET_PASSWORD_SUCCESSFULLY);
                }
                break;
            // driver id or CDL rejected
            case 30:
            case 44:
                // Codes 30 and 44 share one message. The resultCode itself is passed as the
                // request code of the confirmation.
                startConfirmActivityCannotGoBack(false, getString(R.string.login_reset_password_failed_title), null, true, getString(R.string.http_tpm_error_invalid_driverid_or_cdl), getString(R.string.btn_ok), null, resultCode);
                break;
            case 45:
                // Code 45 shows a one-button alert with the shared invalid-format message.
                // Dismissing it goes through processAlertDialogOneButton, which in step 4 clears
                // both password fields.
                startDialogBox(getString(R.string.login_reset_password_error_title), IgnitionGlobals.getInvalidFormatMsg(), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                break;
        }
    }

    /**
     * Moving disables every input and both buttons. Stopping re-enables OK only when the current
     * input is valid.
     */
    @Override
    public void onMotionStateChanged(boolean isInMotion)
    {
        // Rebuilds the options menu so it can reflect the new motion state.
        this.invalidateOptionsMenu();

        if (mDriverIdEditText != null)
        {
            mDriverIdEditText.setEnabled(!isInMotion);
        }

        if (mCldEditText != null)
        {
            mCldEditText.setEnabled(!isInMotion);
        }

        if (mNewPasswordClearTextInputView != null)
        {
            mNewPasswordClearTextInputView.setEnabled(!isInMotion);
        }

        if (mConfirmPasswordClearTextInputView != null)
        {
            mConfirmPasswordClearTextInputView.setEnabled(!isInMotion);
        }

        if (mOkButton != null)
        {
            // Applies the same rule as the watchers: in step 4, both password flags plus equal
            // lengths; otherwise the driver ID and CDL flags. Moving forces false whatever the
            // flags say.
            mOkButton.setEnabled(!isInMotion && (mRequestType == 4
                    ? mNewPasswordFlag && mConfirmPasswordFlag && mNewPasswordClearTextInputView.getText().length() == mConfirmPasswordClearTextInputView.getText().length()
                    : mDriverIdFlag && mCdlFlag));
        }

        if (mCancelButton != null)
        {
            mCancelButton.setEnabled(!isInMotion);
        }
    }

    /**
     * The range is inclusive. For example, 3 gives false, 4 and 12 give true, and 13 gives false.
     */
    private boolean validatePasswordLength(int currentValidLength)
    {
        return currentValidLength >= VALID_PASSWORD_MIN_LENGTH && currentValidLength <= VALID_PASSWORD_MAX_LENGTH;
    }

    /** The button listener used for the OK and cancel buttons */
    final View.OnClickListener mButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            int id = v.getId();
            if (id == R.id.btn_ok)
            {
                if (mRequestType == 4)
                {
                    // This is the only place the two passwords are compared by content. Equal
                    // lengths alone were enough to enable OK.
                    if (mNewPasswordClearTextInputView.getText().equals(mConfirmPasswordClearTextInputView.getText()))
                    {
                        goToValidateScreen();
                    }
                    else
                    {
                        startDialogBox(getString(R.string.login_reset_password_title), getString(R.string.login_reset_password_dialog_not_consistent), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, getString(R.string.btn_ok), null);
                    }
                }
                else
                {
                    goToValidateScreen();
                }
            }
            else if (id == R.id.btn_cancel)
            {
                // Cancel in step 4 goes back to step 3 and rebuilds it, which refills the driver
                // ID field from mDriverId. Cancel in step 3 closes the activity with no result
                // set.
                if (mRequestType == 4)
                {
                    mRequestType = 3;
                    initScreen();
                }
                else
                {
                    finish();
                }
            }
        }
    };
}
