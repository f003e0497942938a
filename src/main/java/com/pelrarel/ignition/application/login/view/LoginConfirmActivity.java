package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.login.view.presenter.LoginConfirmPresenter;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.common.DeviceUtils;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

/**
 * Shows the outcome of the validation of a driver: a successful login goes on at once, a failure
 * is shown with the choices that fit it (retry, reset password, offline login, cancel).
 */
public class LoginConfirmActivity extends BaseLoginTitleBarActivity implements ILoginConfirmContract.View, IPresenterFactory<ILoginConfirmContract.Presenter>
{
    private static final int REQUEST_CODE_DEMO_TAG = 100;

    private ILoginConfirmContract.Presenter mPresenter;
    private Driver mDriver;
    private String mMessage;
    private Bundle mRegisteredInfo;
    private LoginValidationResult mLoginValidationResult;

    private TextView mMessageView;
    private Button mFirstButton;
    private Button mSecondButton;
    private Button mThirdButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_confirm);
        initTitleBar(false, getString(R.string.login_title_fail_login), null);
        mMessageView = findViewById(R.id.confirm_message);
        mFirstButton = findViewById(R.id.btn_yes);
        mSecondButton = findViewById(R.id.btn_no);
        mThirdButton = findViewById(R.id.btn_ok);
        showButtons(null, null, null, null, null, null);

        Intent intent = getIntent();
        mDriver = intent.getParcelableExtra("LoginAppConstant.KEY_DRIVER");
        mMessage = intent.getStringExtra("ILoginValidationContract.KEY_DEVICE_REGISTRATION_MESSAGE");
        mRegisteredInfo = intent.getBundleExtra("ILoginValidationContract.KEY_DEVICE_REGISTERED_INFO");
        Bundle validationBundle = intent.getBundleExtra("ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT");
        if (validationBundle != null)
        {
            validationBundle.setClassLoader(LoginValidationResult.class.getClassLoader());
            mLoginValidationResult = validationBundle.getParcelable("ILoginValidationContract.KEY_DEVICE_VALIDATE_RESULT");
        }

        // Built after the extras are read, because create() hands them to the presenter.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    @Override
    public ILoginConfirmContract.Presenter create()
    {
        return new LoginConfirmPresenter(this, mDriver, mMessage, mRegisteredInfo, mLoginValidationResult);
    }

    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_DEMO_TAG)
        {
            if (resultCode == RESULT_OK && data != null)
            {
                mPresenter.processDemoTagInput(data.getStringExtra(TextInputActivity.KEY_TEXT_INPUT));
            }
            else
            {
                mPresenter.cancelLogin();
            }
            return;
        }
        mPresenter.result(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Leaving the screen cancels the login.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            mPresenter.cancelLogin();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return false;
    }

    @Override
    public void initInvalidPasswordScreen(String message)
    {
        mMessageView.setText(message);
        showButtons(getString(R.string.btn_retry), retry(),
                getString(R.string.login_reset_password_title), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mPresenter.resetPassword();
                    }
                },
                getString(R.string.btn_cancel), cancel());
    }

    @Override
    public void initNetUnavailableScreen(String message)
    {
        mMessageView.setText(message);
        showButtons(getString(R.string.btn_retry), retry(), getString(R.string.btn_cancel), cancel(), null, null);
    }

    @Override
    public void initDriverLockedScreen(String message)
    {
        mMessageView.setText(message);
        showButtons(getString(R.string.btn_ok), cancel(), null, null, null, null);
    }

    /**
     * The host cannot be reached and the driver logged in on this device before: the driver may
     * log in with the cached data.
     */
    @Override
    public void initOfflineScreen()
    {
        mMessageView.setText(getString(R.string.login_confirm_offline_prompt));
        showButtons(getString(R.string.login_confirm_offline_login), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent data = new Intent();
                        data.putExtra("LoginAppConstant.KEY_DRIVER", mDriver);
                        finishDisplay(ILoginConfirmContract.RESULT_CODE_OFFLINE_OK, data);
                    }
                },
                getString(R.string.btn_retry), retry(),
                getString(R.string.btn_cancel), cancel());
    }

    /**
     * The host cannot be reached and no offline login is possible: the driver keeps paper logs.
     */
    @Override
    public void initPaperLogScreen()
    {
        mMessageView.setText(getString(R.string.login_confirm_paper_log_prompt));
        showButtons(getString(R.string.btn_retry), retry(),
                getString(R.string.login_title_exit_name), new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        finishDisplay(ILoginConfirmContract.RESULT_CODE_EXIT_APPLICATION);
                    }
                },
                getString(R.string.btn_cancel), cancel());
    }

    @Override
    public void initFailValidateScreen(String message)
    {
        mMessageView.setText(message);
        showButtons(getString(R.string.btn_retry), retry(), getString(R.string.btn_cancel), cancel(), null, null);
    }

    @Override
    public void showConfirmScreen(String msgText, String exceptionText, boolean canGoBack, String oKText, String cancelText, int id)
    {
        if (canGoBack)
        {
            startConfirmActivityCanGoBack(false, msgText, null, false, exceptionText, oKText, cancelText, false, id);
        }
        else
        {
            startConfirmActivityCannotGoBack(false, msgText, null, false, exceptionText, oKText, cancelText, id);
        }
    }

    @Override
    public void showSetupPinInput(String headerText, String messageText, String nextText, int id)
    {
        TextInputConfig config = new TextInputConfig();
        config.setTitle(headerText);
        config.setPrompt(messageText);
        config.setSelectCaption(nextText);
        config.setCancelCaption(getString(R.string.btn_cancel));
        config.setMixedInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
        startTextInput(config, id);
    }

    @Override
    public void showResetPasswordScreen(int id)
    {
        Intent intent = new Intent(this, ResetPasswordActivity.class);
        if (mDriver != null)
        {
            intent.putExtra("LoginAppConstant.KEY_DRIVER_ID", mDriver.getId());
        }
        startActivityForResult(intent, id);
    }

    @Override
    public void showDemoTagAlertScreen()
    {
        TextInputConfig config = new TextInputConfig();
        config.setTitle(getString(R.string.login_app_name));
        config.setPrompt(getString(R.string.login_demo_tag_prompt));
        config.setSelectCaption(getString(R.string.btn_ok));
        config.setCancelCaption(getString(R.string.btn_cancel));
        startTextInput(config, REQUEST_CODE_DEMO_TAG);
    }

    @Override
    public void showPhoneNumberMismatchConfirmScreen(String messageText, int id)
    {
        Intent intent = new Intent(this, PhoneNumberMismatchConfirmActivity.class);
        intent.putExtra(PhoneNumberMismatchConfirmActivity.INTENT_EXTRA_HOST_PHONE_NUMBER, messageText);
        intent.putExtra(PhoneNumberMismatchConfirmActivity.INTENT_EXTRA_LOCAL_PHONE_NUMBER, DeviceSession.getInstance().getDeviceId());
        intent.putExtra(PhoneNumberMismatchConfirmActivity.INTENT_EXTRA_SIM_PHONE_NUMBER, DeviceUtils.getPhoneNumber());
        startActivityForResult(intent, id);
    }

    @Override
    public void finishDisplay(int result, Intent data)
    {
        setResult(result, data);
        finish();
    }

    private void startTextInput(TextInputConfig config, int requestCode)
    {
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra(TextInputActivity.KEY_TEXT_INPUT_CONFIG, config);
        intent.putExtra(TextInputActivity.KEY_BACK_KEY_AVAILABLE, false);
        startActivityForResult(intent, requestCode);
    }

    private View.OnClickListener retry()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPresenter.retryLogin();
            }
        };
    }

    private View.OnClickListener cancel()
    {
        return new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPresenter.cancelLogin();
            }
        };
    }

    /**
     * Shows the buttons that have a text, in order; the others are hidden.
     */
    private void showButtons(String firstText, View.OnClickListener first, String secondText, View.OnClickListener second,
                             String thirdText, View.OnClickListener third)
    {
        setButton(mFirstButton, firstText, first);
        setButton(mSecondButton, secondText, second);
        setButton(mThirdButton, thirdText, third);
    }

    private static void setButton(Button button, String text, View.OnClickListener listener)
    {
        button.setVisibility((text != null) ? View.VISIBLE : View.GONE);
        button.setText(text);
        button.setOnClickListener(listener);
    }
}
