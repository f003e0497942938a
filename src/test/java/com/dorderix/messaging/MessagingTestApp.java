package com.dorderix.messaging;

import com.dorderix.androidutils.AndroidUtils;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.portableioc.PortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.util.TestLogger;

/**
 * Application for the messaging tests: the program's IgnitionApp base with the clock, the test
 * logger and an empty container, so the messaging classes run without the whole program start.
 */
public class MessagingTestApp extends IgnitionApp
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        DTDateTime.init(new AndroidUtils());
        Logger.init(new TestLogger());
        Container.init(new PortableIoC());
    }

    @Override
    public boolean isInitialized()
    {
        return true;
    }

    @Override
    public void waitForInitializeApplicationToComplete()
    {
    }
}
