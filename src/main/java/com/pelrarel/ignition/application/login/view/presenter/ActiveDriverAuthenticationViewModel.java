/*
 * Backs a screen where the active driver re-enters their password. The constructor picks an
 * expired or normal prompt naming the driver and registers an application-level receiver for a
 * close broadcast, which onCleared unregisters. Each outcome goes to the view as an action through
 * addViewAction. A correct password clears the session-changed flag, refreshes authentication and
 * finishes with RESULT_OK, a wrong one shows an error confirm screen, and cancelling jumps to the
 * home screen. canFinishActivity finishes the view only when LoginApplication reports the driver
 * authenticated and the session unchanged.
 */
package com.pelrarel.ignition.application.login.view.presenter;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.view.IActiveDriverAuthenticationContract;
import com.pelrarel.ignition.application.view.BaseViewModel;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.xrsmainlibs.R;

public class ActiveDriverAuthenticationViewModel extends BaseViewModel<IActiveDriverAuthenticationContract.View>
{
    private static final int REQUEST_CODE_NOT_NEEDED = 0;
    private final MutableLiveData<String> mPromptMessage = new MutableLiveData<>();
    private final Driver mActiveDriver;

    private final BroadcastReceiver mReceiver;

    public ActiveDriverAuthenticationViewModel(Application application)
    {
        super(application);

        // The driver is read once, so authenticatePassword compares against the password this
        // driver had when the view model was built.
        mActiveDriver = LoginApplication.getInstance().getActiveDriverSession().getDriver();

        int resId = LoginApplication.getInstance().isActiveDriverAuthenticationStale() ?
                R.string.driver_authentication_expired_prompt : R.string.driver_authentication_prompt;
        mPromptMessage.setValue(mApplicationContext.getString(resId, mActiveDriver.getName()));

        // A close broadcast finishes the screen with RESULT_OK without any password being checked.
        mReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                addViewAction(new IViewAction<IActiveDriverAuthenticationContract.View>()
                {
                    @Override
                    public void execute(IActiveDriverAuthenticationContract.View view)
                    {
                        view.finishDisplay(Activity.RESULT_OK);
                    }
                });
            }
        };

        IntentFilter filter = new IntentFilter("com.pelrarel.ignition.application.login.view.CLOSE_AUTHENTICATION");
        // From Android 13 the export flag is passed; RECEIVER_NOT_EXPORTED means broadcasts sent
        // by other apps do not reach this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            mApplicationContext.registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            mApplicationContext.registerReceiver(mReceiver, filter);
    }

    public LiveData<String> getPromptMessage()
    {
        return mPromptMessage;
    }

    @Override
    public void onCleared()
    {
        // The receiver is registered on the application context, which outlives this view model,
        // so it must be unregistered here or it would keep delivering actions to a cleared
        // instance.
        mApplicationContext.unregisterReceiver(mReceiver);
        super.onCleared();
    }

    public void authenticatePassword(String password)
    {
        // A null password throws here, since equals is called on it.
        if (password.equals(mActiveDriver.getPassword()))
        {
            // The flag is cleared before finishing so that a later canFinishActivity sees the
            // session as unchanged.
            setActiveDriverSessionChanged(false);
            LoginApplication.getInstance().refreshAuthentication();

            addViewAction(new IViewAction<IActiveDriverAuthenticationContract.View>()
            {
                @Override
                public void execute(IActiveDriverAuthenticationContract.View view)
                {
                    view.finishDisplay(Activity.RESULT_OK);
                }
            });
        }
        else
        {
            addViewAction(new IViewAction<IActiveDriverAuthenticationContract.View>()
            {
                @Override
                public void execute(IActiveDriverAuthenticationContract.View view)
                {
                    // The empty title goes with request code 0, the constant marking that the
                    // result of this screen is not needed.
                    view.showConfirmScreen("", mApplicationContext.getString(R.string.driver_authentication_invalid), REQUEST_CODE_NOT_NEEDED);
                }
            });
        }
    }

    public void cancelAuthentication()
    {
        addViewAction(new IViewAction<IActiveDriverAuthenticationContract.View>()
        {
            @Override
            public void execute(IActiveDriverAuthenticationContract.View view)
            {
                view.cancelAndJumpToHomeScreen();
            }
        });
    }

    public void canFinishActivity()
    {
        if (LoginApplication.getInstance().isActiveDriverAuthenticated() && !LoginApplication.getInstance().isActiveDriverSessionChanged())
        {
            addViewAction(new IViewAction<IActiveDriverAuthenticationContract.View>()
            {
                @Override
                public void execute(IActiveDriverAuthenticationContract.View view)
                {
                    view.onFinish();
                }
            });
        }
    }

    public void setActiveDriverSessionChanged(boolean activeDriverSessionChanged)
    {
        LoginApplication.getInstance().setActiveDriverSessionChanged(activeDriverSessionChanged);
    }
}
