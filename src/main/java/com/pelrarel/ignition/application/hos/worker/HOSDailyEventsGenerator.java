/*
 * Periodic task that asks HOSApplication to create a daily-log driver log entry from the last HOS
 * results. It does this for the primary driver's session and log, then for the co-driver's session
 * and log when a co-driver is logged in.
 */
package com.pelrarel.ignition.application.hos.worker;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.task.ITask;
import com.pelrarel.ignition.session.DriverSession;

public class HOSDailyEventsGenerator extends ITask
{
	private static final int TASK_EXECUTE_INTERVAL = 300000;	// 5 min.

	private final LoginApplication mLoginApplication;
	private final IDriverLogManager mDriverLogManager;

	public HOSDailyEventsGenerator()
	{
		mLoginApplication = LoginApplication.getInstance();
		mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);

		setInterval(TASK_EXECUTE_INTERVAL);
	}

	@Override
	public void execute()
	{
		// Both are resolved once in the constructor, so if either was null then, every later run
		// does nothing.
		if (mLoginApplication != null && mDriverLogManager != null)
		{
			createHosDailyLogDriverLogEntry(mLoginApplication.getDriverSession(), mDriverLogManager.getDriverLog());

			if (mLoginApplication.isCoLogin())
			{
				createHosDailyLogDriverLogEntry(mLoginApplication.getCoDriverSession(), mDriverLogManager.getCoDriverLog());
			}
		}
	}

	private void createHosDailyLogDriverLogEntry(DriverSession lastDriverSession, IDriverLog DriverLog)
	{
		HOSApplication hosApplication = HOSApplication.getInstance();
		if (hosApplication != null)
		{
			// The session's last results are passed as they are, with no null check here.
			hosApplication.createHosDailyLogDriverLogEntry( lastDriverSession.getLastHOSResults(), DriverLog);
		}
	}
}
