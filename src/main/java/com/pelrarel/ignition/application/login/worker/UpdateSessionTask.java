/*
 * Every five seconds, updates the active time held by IgnitionSession and LoginApplication, then
 * saves ApplicationsRuntimeData so the stored data reflects both updates.
 */
package com.pelrarel.ignition.application.login.worker;

import com.pelrarel.ignition.application.hos.ApplicationsRuntimeData;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.ignition.session.IgnitionSession;

/**
 * Task that updates the active time of the trip and application
 * session objects.
 */
public class UpdateSessionTask extends ITask
{
    private static final String LOG_TAG = UpdateSessionTask.class.getSimpleName();

    /**
     * 5 * 1000 = 5,000 ms between runs.
     */
    private static final int INTERVAL = 5 * 1000;

    public UpdateSessionTask()
    {
        setInterval(INTERVAL);
    }

    @Override
    public String toString()
    {
        return super.toString() + " : UpdateSessionTask";
    }

    @Override
    public void execute()
    {
        IgnitionSession ignitionSession = IgnitionSession.getInstance();
        ignitionSession.updateActiveTime();

        LoginApplication loginApplication = LoginApplication.getInstance();
        loginApplication.updateActiveTime();

        ApplicationsRuntimeData.getInstance().save();
    }
}
