/*
 * Asks for the configured exit code before letting the app exit. A match finishes with RESULT_OK,
 * and a mismatch opens an error confirmation that either returns here for another attempt or
 * closes this screen. Cancel finishes without setting a result. The two buttons and the input
 * field all follow the vehicle's motion state and are disabled while it moves. That state is
 * applied once at creation and again on each motion change.
 */
package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.common.module.Config;

/**
 * Exit password reentry activity
 *
 */
public class ExitActivity extends BaseLoginTitleBarActivity {
    /**
     * Request code for the wrong-code confirmation; onActivityResult acts only on results that
     * carry it.
     */
    private static final int REQUEST_CODE_ERROR_CONFIRM = 1;

    private ClearTextInputView mExitCodeClearTextInputView;
    private Button mAcceptButton;
    private Button mCancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(com.pelrarel.xrsmainlibs.R.layout.login_exit);

        initTitleBar(true, getString(com.pelrarel.xrsmainlibs.R.string.login_title_exit_name), null);

        mAcceptButton = findViewById(com.pelrarel.xrsmainlibs.R.id.btn_accept);
        mCancelButton = findViewById(com.pelrarel.xrsmainlibs.R.id.btn_cancel);
        mExitCodeClearTextInputView = findViewById(com.pelrarel.xrsmainlibs.R.id.clear_input_layout);
        mAcceptButton.setEnabled(false);

        mAcceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Compared with String.equals, so the match is exact and case-sensitive, and a
                // null configured code never matches.
                String userEnteredCode = StringUtils.notNullStr(mExitCodeClearTextInputView.getText());
                String configuredExitCode = Config.getInstance().getLoginModule().getExitCode();

                // Exit successful
                if (userEnteredCode.equals(configuredExitCode)) {
                    ExitActivity.this.setResult(RESULT_OK);
                    finish();
                }
                // Exit failed; invalid exit code
                else {
                    startConfirmActivityCannotGoBack(
                            true,
                            getString(com.pelrarel.xrsmainlibs.R.string.login_exit_app_error_title),
                            null, // custom data object
                            false,
                            getString(com.pelrarel.xrsmainlibs.R.string.login_exit_app_error_msg),
                            getString(com.pelrarel.xrsmainlibs.R.string.btn_ok),
                            getString(com.pelrarel.xrsmainlibs.R.string.btn_cancel),
                            REQUEST_CODE_ERROR_CONFIRM);
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes without calling setResult, so the caller receives the default
                // RESULT_CANCELED.
                finish();
            }
        });

        mExitCodeClearTextInputView.setTextChangedListener(new ITextChangedListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                int inputLength = mExitCodeClearTextInputView.getText().length();
                // Enables Accept while the field holds at least one character: a length of 1
                // enables it and a length of 0 disables it.
                mAcceptButton.setEnabled(inputLength > 0);
            }
        });

        // Applied last so the current motion state sets the enabled state of the buttons and the
        // input field once they have been found.
        onMotionStateChanged(VehicleApplication.getInstance().isInMotion());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_ERROR_CONFIRM) {
            switch(resultCode) {
                // OK on the error confirmation keeps this screen open; any other result closes the
                // exit screen as well.
                case RESULT_OK: {
                    // do nothing; return back to this activity for another exit attempt
                } break;

                default: {
                    // this is an acceptable transition from Exit Code View to Confirmation View
                    finish();
                } break;
            }
        }
    }

    @Override
    public void onMotionStateChanged(boolean isInMotion) {
        invalidateOptionsMenu(); // will trigger onPrepareOptionsMenu()

        // The null checks allow this to run before onCreate has found the views.
        if (mAcceptButton != null) {
            mAcceptButton.setEnabled(!isInMotion);
        }

        if (mCancelButton != null) {
            mCancelButton.setEnabled(!isInMotion);
        }

        if (mExitCodeClearTextInputView != null) {
            mExitCodeClearTextInputView.setEnabled(!isInMotion);
        }
    }
}
