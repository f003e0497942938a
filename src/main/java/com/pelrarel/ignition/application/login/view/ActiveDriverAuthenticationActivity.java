/*
 * Runs the active-driver password check screen as a thin view over
 * ActiveDriverAuthenticationViewModel. The OK and Cancel presses are forwarded to the view model,
 * and the screen is closed or redirected through its IActiveDriverAuthenticationContract.View
 * methods. The view model's prompt text is observed and shown as it changes. A flag read from the
 * launch extras, and kept across state saves, decides whether cancelling returns to the caller or
 * jumps to the home screen.
 */
package com.pelrarel.ignition.application.login.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.view.presenter.ActiveDriverAuthenticationViewModel;
import com.pelrarel.ignition.application.view.TitleBarActivity;

/**
 * This activity allows for active driver authentication
 *
 */
public class ActiveDriverAuthenticationActivity extends TitleBarActivity implements IActiveDriverAuthenticationContract.View
{
    public static final String KEY_COMES_FROM_MILES_AHEAD = "com.pelrarel.ignition.application.login.view.comesFromMilesAhead";
    /**
     * True when the screen was launched with KEY_COMES_FROM_MILES_AHEAD set, in which case
     * cancelling finishes back to the caller instead of jumping home. It stays false when the
     * extras or the key are absent.
     */
    private boolean mComesFromMilesAhead;

    private ActiveDriverAuthenticationViewModel mViewModel;

    public ActiveDriverAuthenticationActivity()
    {
        // This activity creates its own view model in onCreate()
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle startBundle = getIntent().getExtras();
        if (startBundle != null) {
            mComesFromMilesAhead = startBundle.getBoolean(KEY_COMES_FROM_MILES_AHEAD, false);
        }

        setContentView(com.pelrarel.xrsmainlibs.R.layout.active_driver_authentication_layout);

        initTitleBar(true, getString(com.pelrarel.xrsmainlibs.R.string.driver_authentication_title), null);

        final TextView promptView = findViewById(com.pelrarel.xrsmainlibs.R.id.driver_authentication_password_prompt);

        final EditText passwordEditText = findViewById(com.pelrarel.xrsmainlibs.R.id.driver_authentication_password_field);

        Button okButton = findViewById(com.pelrarel.xrsmainlibs.R.id.btn_ok);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                String password = passwordEditText.getText().toString();
                // The listener reads mViewModel at click time, so the view model created further
                // down is already in place when a press arrives. The password is passed as typed,
                // including an empty string, and any check on it is left to the view model.
                mViewModel.authenticatePassword(password);
            }
        });

        final Button cancelButton = findViewById(com.pelrarel.xrsmainlibs.R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mViewModel.cancelAuthentication();
            }
        });

        // Obtained through ViewModelProvider, so the same instance comes back after a
        // configuration change rather than a new one being built.
        mViewModel = new ViewModelProvider(this).get(ActiveDriverAuthenticationViewModel.class);
        initViewModel(mViewModel, this);

        mViewModel.getPromptMessage().observe(this, new Observer<String>()
        {
            @Override
            public void onChanged(String promptMessage) {
                // Empty or missing prompts are ignored, which leaves the layout's text or the
                // previous prompt on screen.
                if (StringUtils.hasContent(promptMessage)) {
                    promptView.setText(promptMessage);
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, including the return from a confirmation screen opened by
        // showConfirmScreen.
        mViewModel.canFinishActivity();
    }

    @Override
    public void onBackPressed()
    {
        // Overridden to do nothing so that the back button is disabled
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    @Override
    public void cancelAndJumpToHomeScreen() {
        // The view model's canFinishActivity runs before either exit path is taken.
        mViewModel.canFinishActivity();
        if(mComesFromMilesAhead) {
            finishDisplay(RESULT_CANCELED);
        } else {
            // The result is set here because jumpToHomeScreen is not given a result code.
            setResult(RESULT_CANCELED);
            jumpToHomeScreen();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_COMES_FROM_MILES_AHEAD, mComesFromMilesAhead);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Called after onCreate, so this saved value replaces the one read from the launch extras.
        mComesFromMilesAhead = savedInstanceState.getBoolean(KEY_COMES_FROM_MILES_AHEAD, false);
    }

    @Override
    public void showConfirmScreen(String title, String message, int requestCode) {
        // Opens a confirmation that allows going back, and passes requestCode through unchanged so
        // the result can be matched to this request.
        startConfirmActivityCanGoBack(true,
                title,
                Integer.valueOf(0),
                true,
                message,
                null,
                null,
                false,
                requestCode);
    }

    @Override
    public void onFinish() {
        finish();
    }
}
