package com.pelrarel.ignition.application.login.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.login.view.presenter.LoginViewModel;
import com.pelrarel.ignition.application.setting.view.AddDriverActivity;
import com.pelrarel.xrsmainlibs.R;

/**
 * Login screen of the driver or co-driver: takes the driver ID and password and hands them to the
 * login process.
 */
public class LoginActivity extends BaseLoginTitleBarActivity implements ILoginContract.View
{
    public static final String INTENT_ACTION_PRIMARY_LOGIN = "LoginActivity.INTENT_ACTION_PRIMARY_LOGIN";
    public static final String INTENT_ACTION_PRIMARY_LOGIN_AFTER_LOGOUT = "LoginActivity.INTENT_ACTION_PRIMARY_LOGIN_AFTER_LOGOUT";
    public static final String INTENT_ACTION_CO_LOGIN = "LoginActivity.INTENT_ACTION_CO_LOGIN";
    public static final String INTENT_ACTION_RESUME = "LoginActivity.INTENT_ACTION_RESUME";

    private LoginViewModel mViewModel;
    private EditText mDriverIdEditText;
    private EditText mPasswordEditText;
    private CheckBox mRememberCheckBox;
    private Button mLoginButton;
    private Button mAddDriverButton;
    private TextView mWarningTextView;

    public LoginActivity()
    {
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);

        final String action = getIntent().getAction();
        boolean isCoLogin = INTENT_ACTION_CO_LOGIN.equals(action);
        initTitleBar(false, getString(isCoLogin ? R.string.login_list_item_co_login : R.string.login_app_name), null);

        mDriverIdEditText = findViewById(R.id.login_driver_id);
        mPasswordEditText = findViewById(R.id.login_password);
        mRememberCheckBox = findViewById(R.id.login_remember);
        mLoginButton = findViewById(R.id.login_btn_login);
        mAddDriverButton = findViewById(R.id.login_btn_add_driver);
        mWarningTextView = findViewById(R.id.login_warning);
        Button forgotPasswordButton = findViewById(R.id.login_btn_forgot_password);
        Button externalLoginButton = findViewById(R.id.login_btn_external_login);
        Button exitButton = findViewById(R.id.login_btn_exit);

        mViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        initViewModel(mViewModel, this);

        mLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String driverId = mDriverIdEditText.getText().toString().trim();
                String password = mPasswordEditText.getText().toString();
                mViewModel.setEnteredDriverId(driverId);
                mViewModel.setEnteredPassword(password);
                mViewModel.loginPressed(driverId, password);
            }
        });
        mRememberCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                mViewModel.setRemember(isChecked);
            }
        });
        forgotPasswordButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewModel.forgotPassword(mDriverIdEditText.getText().toString().trim());
            }
        });
        mAddDriverButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                startActivity(new Intent(LoginActivity.this, AddDriverActivity.class));
            }
        });
        externalLoginButton.setVisibility(IgnitionGlobals.isMilesAheadAppInstalled() ? View.VISIBLE : View.GONE);
        externalLoginButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewModel.externalLoginPressed();
            }
        });
        // The co-driver leaves the screen; the driver leaves the application.
        exitButton.setText(isCoLogin ? R.string.btn_cancel : R.string.login_title_exit_name);
        exitButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (INTENT_ACTION_CO_LOGIN.equals(getIntent().getAction()))
                {
                    mViewModel.doBack();
                }
                else
                {
                    mViewModel.onExitClicked();
                }
            }
        });

        mViewModel.getInMotionState().observe(this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean inMotion)
            {
                mLoginButton.setEnabled(inMotion == null || !inMotion);
            }
        });
        mViewModel.getWarningMessage().observe(this, new Observer<String>()
        {
            @Override
            public void onChanged(String message)
            {
                mWarningTextView.setText(StringUtils.notNullStr(message));
                mWarningTextView.setVisibility(StringUtils.hasContent(message) ? View.VISIBLE : View.GONE);
            }
        });

        if (savedInstanceState == null)
        {
            mViewModel.start(action);
            // After a logout the OBC connection is dropped once the pending entries are sent.
            if (INTENT_ACTION_PRIMARY_LOGIN_AFTER_LOGOUT.equals(action))
            {
                mViewModel.checkPendingEntriesAndObcDisconnect();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mViewModel.result(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        mViewModel.doBack();
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = mViewModel.createDialog(this, id);
        return (dialog != null) ? dialog : super.onCreateDialog(id);
    }

    /**
     * Yes to the prompt to turn the GPS on.
     */
    @Override
    protected void processConfirmDialogClickOk()
    {
        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public void setRemember(boolean selected)
    {
        mRememberCheckBox.setChecked(selected);
    }

    @Override
    public void initDriverId(String userId)
    {
        mDriverIdEditText.setText(userId);
        mPasswordEditText.setText("");
        if (StringUtils.hasContent(userId))
        {
            mPasswordEditText.requestFocus();
        }
    }

    @Override
    public void showAddDriver(boolean selected)
    {
        mAddDriverButton.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
