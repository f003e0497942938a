/*
 * Asks the user to type a device identifier twice and returns it to the caller under the
 * edit_phone_number extra with RESULT_OK, or RESULT_CANCELED on cancel. The mode check in the last
 * method picks the rules. When it returns true, the fields take no letters and OK needs at least
 * 10 characters. Otherwise, letters and digits are allowed and the identifier must fit
 * DeviceUtils' regex and length limits. Both fields report to onTextChanged, which enables OK only
 * when the rules pass and both entries are equal.
 */
package com.pelrarel.ignition.application.setting.view.setup;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.utility.PermissionUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.xrsmainlibs.R;

import java.util.regex.Pattern;

public class SetupWizardEditContentActivity extends BaseSettingsTitleBarActivity implements ITextChangedListener
{
    private static final String ALPHABET_AND_NUMERIC_SET = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";
    private static final int PHONE_NUMBER_LENGTH = 10;

    private Button mBtnOk;
    private TextView mStartupInputDeviceIdentifier;
    private TextView mReinputTitle;
    private ClearTextInputView mInputDeviceIdentifier;
    private ClearTextInputView mReinputDeviceIdentifier;

    /**
     *
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.device_wizard_activity);

        initTitleBar(false, getString(R.string.xata_ignition), null);

        mStartupInputDeviceIdentifier = (TextView) findViewById(R.id.input_text_view);
        mInputDeviceIdentifier = (ClearTextInputView)findViewById(R.id.clear_input_layout);
        // The same character set is applied again in the else branch below, together with the
        // second field.
        mInputDeviceIdentifier.setAllowedCharacters(ALPHABET_AND_NUMERIC_SET);
        mReinputDeviceIdentifier = (ClearTextInputView)findViewById(R.id.clear_input_layout2);
        mReinputTitle = (TextView)findViewById(R.id.txt_reenter);
        // This one limit sets both the prompt text and the maximum length of both fields.
        int deviceIdMaximumLength = DeviceUtils.getDeviceIdMaximumLength();

        // True here means neither IgnitionGlobals app flag is set and the phone permission is
        // missing; the fields then switch to phone-number mode.
        if(isMilesAheadAndRoadnetAppInstalled()) {
            mInputDeviceIdentifier.setAllowCharacters(false);
            mReinputDeviceIdentifier.setAllowCharacters(false);
            mStartupInputDeviceIdentifier.setText(String.format(getContext().getString
                    (R.string.startup_input_phone_number), PHONE_NUMBER_LENGTH));
        } else {
            mInputDeviceIdentifier.setAllowCharacters(true);
            mInputDeviceIdentifier.setAllowedCharacters(ALPHABET_AND_NUMERIC_SET);
            mReinputDeviceIdentifier.setAllowCharacters(true);
            mReinputDeviceIdentifier.setAllowedCharacters(ALPHABET_AND_NUMERIC_SET);
            mStartupInputDeviceIdentifier.setText(String.format(getContext().getString
                    (R.string.startup_input_device_identifier), deviceIdMaximumLength));
        }

	mInputDeviceIdentifier.setTextChangedListener(this);
        mReinputDeviceIdentifier.setTextChangedListener(this);

        mInputDeviceIdentifier.setMaxLength(deviceIdMaximumLength);
        mReinputDeviceIdentifier.setMaxLength(deviceIdMaximumLength);

        mBtnOk = (Button) findViewById(R.id.btn_ok);
        // Stays disabled until onTextChanged finds valid, matching entries.
        mBtnOk.setEnabled(false);
        mBtnOk.setOnClickListener(mButtonListener);

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(mButtonListener);

    }

    /**
     * Check Phone Permission Granted or not
     * @return true if all the permission are granted otherwise false
     */
    public boolean checkPhonePermissionGrantedOrNot() {
        int result;
        boolean callGranted = true;

        // On Android Q or later the check uses READ_PHONE_NUMBERS; on older versions it uses
        // READ_PHONE_STATE.
        if(PermissionUtils.isAndroidQOrGreater())
            result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_NUMBERS);
        else
            result = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            callGranted = false;
        }

        return callGranted;
    }

    View.OnClickListener mButtonListener = new View.OnClickListener()
    {

        @Override
        public void onClick(View view)
        {
            Intent intent = new Intent();
            int id = view.getId();
            if(id == R.id.btn_ok)
            {
                // Only the first field's text is returned; onTextChanged already required it to
                // equal the second.
                intent.putExtra("edit_phone_number", mInputDeviceIdentifier.getText());
                setResult(RESULT_OK, intent);
                finish();
            }
            else if(id == R.id.btn_cancel)
            {
                setResult(RESULT_CANCELED, intent);
                finish();
            }
        }
    };

    @Override
    public void onTextChanged(CharSequence s) {
        // getInputText yields "" for a missing view, so both comparisons below work on non-null
        // strings.
        String text = getInputText(mInputDeviceIdentifier);
        String reText = getInputText(mReinputDeviceIdentifier);

        if(isMilesAheadAndRoadnetAppInstalled())
            mBtnOk.setEnabled(validatePhoneNumber(text) && text.equals(reText));
        else
            mBtnOk.setEnabled(validateIdentifier(text) && validateIdentifier(reText) && text.equals(reText));
    }

    private String getInputText(ClearTextInputView inputView){
        return inputView != null ? inputView.getText() : "";
    }

    private boolean validateIdentifier(final String text){
    	// Example: with a minimum of 6, "abc12" fails on length, while "abc123" passes if it fits
    	// the maximum and the DeviceUtils regex.
    	return text.length() >= 6 && text.length() <= DeviceUtils.getDeviceIdMaximumLength()
                && Pattern.matches(DeviceUtils.getDeviceIdTextRegex(), text);
    }

    private boolean validatePhoneNumber(final String text) {
        // Example: 9 characters fail and 10 or more pass. There is no upper bound here beyond the
        // field's max length.
        return (text.length() > 0 ) && (text.length() >= PHONE_NUMBER_LENGTH);
    }

    private boolean isMilesAheadAndRoadnetAppInstalled() {
        // Returns true only when both IgnitionGlobals checks are false and the phone permission is
        // not granted.
        return !(IgnitionGlobals.isMilesAheadAppInstalled() || IgnitionGlobals.isRoadnetMobileAppInstalled() || checkPhonePermissionGrantedOrNot());
    }
}
