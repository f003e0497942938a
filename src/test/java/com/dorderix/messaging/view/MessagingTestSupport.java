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
 * Starts the program with messaging and smart forms turned on by the host's settings and a driver
 * logged in, as the login's last step leaves it: the optional applications set up.
 */
final class MessagingTestSupport
{
    static final String DRIVER = "drv1";

    private MessagingTestSupport()
    {
    }

    static MessagingApplication startWithDriver() throws Exception
    {
        ProgramStart.initialized();
        ConfigManager.refreshApplicationState(new ArrayList<String>(Arrays.asList("resp=0;module=SETTING;amsg=1;afrm=1;atrp=1")));
        LoginApplication login = LoginApplication.getInstance();
        if (!login.driverLogin(new Driver(DRIVER, "Driver One", "secret", true), login.getSessionGeneration(true)))
        {
            throw new IllegalStateException("the driver's login was refused");
        }
        ApplicationManager.getInstance().onSetupOptionalApplications();
        shadowOf(Looper.getMainLooper()).idle();
        return MessagingApplication.getInstance();
    }
}
