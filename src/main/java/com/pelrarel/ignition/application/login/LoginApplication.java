package com.pelrarel.ignition.application.login;

import android.content.Context;

import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;

public class LoginApplication extends BaseApplication
{
    public static LoginApplication getInstance()
    {
        return (LoginApplication) ApplicationManager.getInstance().getApplicationById(65792);
    }

    @Override
    public void onSetup()
    { }

    @Override
    protected void startScreen(Context context)
    { }
}
