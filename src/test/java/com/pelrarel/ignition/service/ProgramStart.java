package com.pelrarel.ignition.service;

import android.content.pm.PackageManager;

import com.dorderix.container.Container;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionContainerApp;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.IgnitionSession;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/**
 * Test support: the program's own start under Robolectric. The Application builds its container
 * on background threads; initializeApplication then sets up the application manager and the
 * standard applications, as the initialize screen has it done.
 */
public final class ProgramStart
{
    private ProgramStart()
    {
    }

    private static android.app.Application sProvidersStartedFor;

    /** The container, once the Application's background initialization has finished. */
    public static IPortableIoC container()
    {
        startProviders();
        return Container.getInstance();
    }

    /**
     * The content providers that the merged manifest declares (WorkManager's start-up initializer,
     * the process lifecycle owner) are created at process start on a device; Robolectric creates
     * none, so each test's Application gets them here.
     */
    public static void startProviders()
    {
        android.app.Application application = RuntimeEnvironment.getApplication();
        if (sProvidersStartedFor != application)
        {
            sProvidersStartedFor = application;
            org.robolectric.Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                    "com.pelrarel.xrsmainlibs.androidx-startup");
            org.robolectric.Robolectric.setupContentProvider(androidx.lifecycle.ProcessLifecycleOwnerInitializer.class,
                    "com.pelrarel.xrsmainlibs.lifecycle-process");
        }
    }

    public static IPortableIoC initialized() throws InterruptedException
    {
        IPortableIoC ioc = container();
        IgnitionContainerApp application = (IgnitionContainerApp) RuntimeEnvironment.getApplication();
        // the user grants what the manifest asks for on the initialize screen
        try
        {
            String[] permissions = application.getPackageManager()
                    .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            Shadows.shadowOf(application).grantPermissions(permissions);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            throw new IllegalStateException(e);
        }
        application.initializeApplication();
        application.waitForInitializeApplicationToComplete();
        return ioc;
    }

    /**
     * A driver logs in as the login workflow has it done: the ignition session is launched (which
     * starts the diagnostic and malfunction monitor), the driver whom the host validated gets a
     * session, the synchronization sets up the logged-in applications and threads (among them the
     * OBC communication), and the login completes.
     */
    public static LoginApplication logIn(String driverId) throws Exception
    {
        LoginApplication login = LoginApplication.getInstance();
        IgnitionSession.getInstance().launch();
        if (!login.driverLogin(new Driver(driverId, "Driver " + driverId, "secret", true), login.getSessionGeneration(true)))
        {
            throw new IllegalStateException("the driver was not logged in");
        }
        ApplicationManager.getInstance().onSetup();
        login.completeDriverLogin(true);
        login.activeDriverSession();
        return login;
    }

    /**
     * The driver logs out, which tears the logged-in runtime down, and the monitor that the
     * session started is stopped, so that no thread outlives the test.
     */
    public static void logOut()
    {
        LoginApplication.getInstance().driverLogout(DTDateTime.now());
        ApplicationManager.getInstance().stopDiagnosticMalfunctionMonitorThread();
    }
}
