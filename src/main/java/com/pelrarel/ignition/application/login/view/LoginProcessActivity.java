package com.pelrarel.ignition.application.login.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.login.view.presenter.LoginProcessViewModel;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.xrsmainlibs.R;

/**
 * Runs the login of a driver behind a wait screen; the view model opens the validation,
 * confirmation, synchronization and prompt screens in turn and returns the outcome.
 */
public class LoginProcessActivity extends BaseLoginTitleBarActivity implements ILoginProcessContract.View
{
    private LoginProcessViewModel mViewModel;
    private CommonWaitView mCommonWaitView;

    public LoginProcessActivity()
    {
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_wait);
        initTitleBar(false, getString(R.string.wait_title), null);
        mCommonWaitView = findViewById(R.id.common_wait_view);
        final Button cancelButton = findViewById(R.id.common_wait_cancel_button);

        mViewModel = new ViewModelProvider(this).get(LoginProcessViewModel.class);
        initViewModel(mViewModel, this);
        mViewModel.getWaitText().observe(this, new Observer<String>()
        {
            @Override
            public void onChanged(String waitText)
            {
                if (StringUtils.hasContent(waitText))
                {
                    mCommonWaitView.updateView(waitText);
                }
            }
        });
        // The connection to the vehicle may be given up while it is being made.
        mViewModel.getCanCancelConnection().observe(this, new Observer<Boolean>()
        {
            @Override
            public void onChanged(Boolean canCancel)
            {
                cancelButton.setVisibility((canCancel != null && canCancel) ? View.VISIBLE : View.GONE);
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mViewModel.cancelConnectionToDevice();
            }
        });

        if (savedInstanceState == null)
        {
            Intent intent = getIntent();
            mViewModel.start(intent.getBooleanExtra(ILoginProcessContract.KEY_IS_PRIMARY_DRIVER, true),
                    intent.getStringExtra(ILoginProcessContract.KEY_ENTERED_DRIVER_ID),
                    intent.getStringExtra(ILoginProcessContract.KEY_ENTERED_PASSWORD),
                    intent.getBooleanExtra(ILoginProcessContract.KEY_LOAD_UNFINISHED_SESSION, false),
                    intent.getBooleanExtra(ILoginProcessContract.KEY_IS_MOBILE_API_LOGIN, false),
                    intent.getStringExtra("IVehicleContract.VEHICLE_NAME_API_COMMAND"));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mViewModel.result(requestCode, resultCode, data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // The login runs to its end; BACK does not leave it.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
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
    public void showFormMessageActivity(IFormTemplate formTemplate)
    {
        startActivityForResult(Container.getInstance().resolve(IMessaging.class)
                        .getReplyOneFormIntent(this, formTemplate.getFormTemplateId()),
                LoginProcessViewModel.REQUEST_CODE_FORM_MESSAGE_IS_SENT);
    }
}
