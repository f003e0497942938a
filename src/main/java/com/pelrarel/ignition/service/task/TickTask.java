/*
 * Runs one application's periodic task on each tick, but only when ApplicationManager reports the
 * application available, the id resolves to a non-null instance, and LoginApplication reports both
 * login and synchronization done. An unavailable application is logged at info level, while a
 * logged-out or not yet synchronized state skips the tick silently.
 */
package com.pelrarel.ignition.service.task;

import com.dorderix.common.contract.application.IApplication;
import com.dorderix.container.Logger;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;

/**
 * Class to implement the tick task.
 * 
 */
public class TickTask extends ITask
{
    private static final String LOG_TAG = "TickTask";
    private Integer mApplicationId = null;
    private LoginApplication mLoginApplication = null;

    public TickTask(Integer applicationId, int intervalSec)
    {
        // The interval is given in seconds and multiplied by 1000 for setInterval, so 30 becomes
        // 30000.
        setInterval(intervalSec * 1000);
        mApplicationId = applicationId;
        mLoginApplication = LoginApplication.getInstance();
    }

    @Override
    public void execute()
    {
        try
        {
            if (ApplicationManager.getInstance().isAppAvailable(mApplicationId))
            {
                IApplication application = ApplicationManager.getInstance().getApplicationById(mApplicationId);
                if(application!=null && mLoginApplication.isLogin() && mLoginApplication.isSynchronizeDone())
                {
                    application.runTask();
                }
            }
            else
            {
                Logger.get().i(LOG_TAG, ApplicationID.getApplicationNameById(mApplicationId) + ": application tick not executed because the application is not available");
            }
        }
        catch (Exception e)
        {
            // Any exception is caught and logged here, so it never propagates out of execute.
            Logger.get().e(LOG_TAG, "execute(): Exception: ", e);
        }
    }
}
