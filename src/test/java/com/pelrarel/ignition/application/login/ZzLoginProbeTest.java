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
        HostStandIn host = HostStandIn.start(0);
        try
        {
            ProgramStart.initialized();
            com.pelrarel.ignition.IgnitionApp.setWasLaunchedCorrectly(true);
            String address = "localhost:" + host.getPort();
            com.pelrarel.ignition.http.MobileCollectorURLUtils.getInstance().setDefaultHost(new com.pelrarel.ignition.http.MobileCollectorURLUtils.Host(address, "CA2"));
            com.pelrarel.ignition.http.request.HttpRequest.buildMobileCollectorURL(address);
            ApplicationManager.getInstance().onStart(RuntimeEnvironment.getApplication());
            ProgramStart.online();
            System.out.println("DBG net " + com.pelrarel.ignition.IgnitionGlobals.getNetworkConditionsProvider().isNetworkAllowed() + " " + com.pelrarel.ignition.IgnitionGlobals.getNetworkConditionsProvider().isInternetConnected()
                + " canUse " + com.pelrarel.ignition.common.http.DataNetworkManager.getInstance().canUseNetwork() + " tls " + com.pelrarel.ignition.common.module.Config.getInstance().getSettingModule().isEnableTLS());
            com.pelrarel.ignition.http.response.LoginResponse r = new com.pelrarel.ignition.http.response.LoginResponse();
            System.out.println("DBG send " + new com.pelrarel.ignition.http.request.LoginRequest("x", "C", "D", "D9", 0L, true, "D9", "pw").send(r) + " " + r.getNetResults());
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
