package com.pelrarel.ignition.service;

import android.content.pm.PackageManager;

import com.dorderix.container.Container;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.pelrarel.ignition.IgnitionContainerApp;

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

    /** The container, once the Application's background initialization has finished. */
    public static IPortableIoC container()
    {
        return Container.getInstance();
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
}
