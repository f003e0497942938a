package com.pelrarel.ignition.application.login;

import android.app.Activity;
import android.widget.EditText;

import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hoststandin.HostStandIn;

@RunWith(RobolectricTestRunner.class)
public class ZzLoginProbeTest
{
    @Test
    public void probe() throws Exception
    {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        HostStandIn.trustStandIn();
        HostStandIn host = HostStandIn.start(8443);
        try
        {
            ProgramStart.initialized();
            com.pelrarel.ignition.IgnitionApp.setWasLaunchedCorrectly(true);
            ApplicationManager.getInstance().onStart(RuntimeEnvironment.getApplication());
            boolean done = ProgramStart.followScreens(() -> false, screen -> {
                System.out.println("SCREEN top " + screen.getClass().getSimpleName());
                if (screen instanceof com.pelrarel.ignition.application.view.ConfirmActivity)
                {
                    android.view.View yes = screen.findViewById(R.id.btn_yes);
                    android.view.View ok = screen.findViewById(R.id.btn_ok);
                    System.out.println("SCREEN confirm " + ((android.widget.TextView) screen.findViewById(R.id.confirm_message)).getText());
                    if (screen.findViewById(R.id.confirm_layout).getVisibility() == android.view.View.VISIBLE) yes.performClick(); else ok.performClick();
                }
                if (screen instanceof com.pelrarel.ignition.application.login.view.LoginActivity)
                {
                    ((EditText) screen.findViewById(R.id.login_driver_id)).setText("D1");
                    ((EditText) screen.findViewById(R.id.login_password)).setText("secret1");
                    screen.findViewById(R.id.login_btn_login).performClick();
                }
            }, 60000L, DashboardActivity.class);
            System.out.println("TOP " + ProgramStart.topScreen());
            for (String line : host.getRequestLog())
            {
                System.out.println("HOST " + line);
            }
            System.out.println("LOGIN " + LoginApplication.getInstance().isLogin());
        }
        finally
        {
            host.stop();
        }
    }
}
