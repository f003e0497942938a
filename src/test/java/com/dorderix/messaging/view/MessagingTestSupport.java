package com.dorderix.messaging.view;

import android.os.Looper;

import com.dorderix.messaging.MessagingApplication;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.Driver;

import java.util.ArrayList;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the program with messaging and smart forms turned on by the host's settings (which also
 * let the driver change device settings) and a driver logged in, as the login's last step leaves
 * it: the optional applications set up.
 */
final class MessagingTestSupport
{
    private MessagingTestSupport()
    {
    }

    static MessagingApplication startWithDriver(String driverId) throws Exception
    {
        ProgramStart.initialized();
        ConfigManager.refreshApplicationState(new ArrayList<String>(Arrays.asList("resp=0;module=SETTING;amsg=1;afrm=1;atrp=1;alod=1")));
        LoginApplication login = LoginApplication.getInstance();
        if (!login.driverLogin(new Driver(driverId, "Driver " + driverId, "secret", true), login.getSessionGeneration(true)))
        {
            throw new IllegalStateException("the driver's login was refused");
        }
        ApplicationManager.getInstance().onSetupOptionalApplications();
        shadowOf(Looper.getMainLooper()).idle();
        return MessagingApplication.getInstance();
    }

    /**
     * Takes the logged-in runtime down again, as a reverted login does, so that the next test's
     * login sets the applications up anew.
     */
    static void stop()
    {
        ApplicationManager.getInstance().destroyOptionalApplicationsIfSetUp();
    }
}
