package com.pelrarel.ignition.service;

import com.dorderix.container.Container;
import com.dorderix.obc.contract.manager.IObcManager;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.pelrarel.ignition.IgnitionContainerApp;

import org.robolectric.RuntimeEnvironment;

/**
 * Test support: the program's own start under Robolectric. The Application builds its container
 * on background threads (a test sees the previous test's container until the new one is in), then
 * initializeApplication sets up the application manager and the standard applications, as the
 * initialize screen has it done.
 */
public final class ProgramStart
{
    private ProgramStart()
    {
    }

    public static IPortableIoC container() throws InterruptedException
    {
        IPortableIoC ioc;
        do
        {
            Thread.sleep(50);
            ioc = Container.getInstance();
        }
        while (!ioc.canResolve(IObcManager.class));
        return ioc;
    }

    public static IPortableIoC initialized() throws InterruptedException
    {
        IPortableIoC ioc = container();
        IgnitionContainerApp application = (IgnitionContainerApp) RuntimeEnvironment.getApplication();
        application.initializeApplication();
        application.waitForInitializeApplicationToComplete();
        return ioc;
    }
}
