/*
 * Every minute, while the driver's duty status is neither 0 nor 1, reads the primary driver's last
 * HOS results and writes low-time entries into the primary driver log. An entry is written when
 * drive time left hits 15, 30 or 60 minutes, or when shift or weekly on-duty time left hits 30 or
 * 60. Each category keeps its last reported threshold in a static field, so the same value is not
 * logged on consecutive runs; resetPreDutyTime clears that memory.
 */
package com.pelrarel.ignition.application.hos.worker;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.task.ITask;

public class HOSLowDutyEventsGenerator extends ITask
{
    private static final String LOG_TAG = HOSLowDutyEventsGenerator.class.getSimpleName();
    private static final int INTERVAL = 60000; //1min.

    private final IDriverLogManager mDriverLogManager;
    private final IDriverLogUtils mDriverLogUtils;

    /**
     * Static, so these values are shared by every instance. 0 means nothing has been reported yet,
     * and 0 is never a threshold, so the first threshold hit always logs.
     */
    private static int mPreOnDutyTimeLeft = 0;
    private static int mPreWeeklyOnDutyTimeLeft = 0;
    private static int mPreDriveTimeLeft = 0;

    public HOSLowDutyEventsGenerator()
    {
        IPortableIoC container = Container.getInstance();
        mDriverLogManager = container.resolve(IDriverLogManager.class);
        mDriverLogUtils = container.resolve(IDriverLogUtils.class);
        setInterval(INTERVAL);
    }

    @Override
    public void execute()
    {
        HOSApplication mHosApplication = HOSApplication.getInstance();
        if (mHosApplication == null)
        {
            return;
        }
        int mDriverDutyStatus = mHosApplication.getDriverDutyStatus();

        // If current duty status is OFF or SLEEPER(ON), not create any low duty events.
        if (mDriverDutyStatus == 0 || mDriverDutyStatus == 1)
        {
            return;
        }

        HOSRulesResults mHosRulesResults = LoginApplication.getInstance().getDriverSession().getLastHOSResults();
        // Only the primary driver's log is used; co-driver time is not checked here.
        IDriverLog mDriverLog = mDriverLogManager.getDriverLog();

        if (mHosRulesResults != null)
        {
            int driveTimeLeft = DTUtils.getTruncatedMinutes(mHosRulesResults.getDriveSecondsLeftToViolation());
            int onDutyTimeLeft = DTUtils.getTruncatedMinutes(mHosRulesResults.getEffectiveShortOnDutySecondsLeft());
            int weeklyOnDutyTimeLeft = DTUtils.getTruncatedMinutes(mHosRulesResults.getTotalLongOnDutySecondsLeft());
            // Low drive time
            if ((driveTimeLeft == 15 || driveTimeLeft == 30 || driveTimeLeft == 60) && mPreDriveTimeLeft != driveTimeLeft)
            {
                mPreDriveTimeLeft = driveTimeLeft;
                mDriverLogUtils.createLowDriveTimeDriverLogEntry(mDriverLog, driveTimeLeft);
                Logger.get().v(LOG_TAG, "execute(): createLowDriveTimeDriverLogEntry, driveTimeLeft=" +driveTimeLeft);

            }
            // Low shift duty time
            if ((onDutyTimeLeft == 30 || onDutyTimeLeft == 60) && mPreOnDutyTimeLeft != onDutyTimeLeft)
            {
                mPreOnDutyTimeLeft = onDutyTimeLeft;
                mDriverLogUtils.createLowDutyTimeDriverLogEntry(mDriverLog,
                        1, onDutyTimeLeft);
                Logger.get().v(LOG_TAG, "execute(): createLowDutyTimeDriverLogEntry, onDutyTimeLeft=" +onDutyTimeLeft);
            }
            // Low weekly duty time
            if ((weeklyOnDutyTimeLeft == 30 || weeklyOnDutyTimeLeft == 60) && mPreWeeklyOnDutyTimeLeft != weeklyOnDutyTimeLeft)
            {
                mPreWeeklyOnDutyTimeLeft = weeklyOnDutyTimeLeft;
                mDriverLogUtils.createLowDutyTimeDriverLogEntry(mDriverLog,
                        2, weeklyOnDutyTimeLeft);
                Logger.get().v(LOG_TAG, "execute(): createLowDutyTimeDriverLogEntry, weeklyOnDutyTimeLeft=" +weeklyOnDutyTimeLeft);
            }
        }
    }

    /**
     * Resets the previously reported low duty time values.
     */
    public static void resetPreDutyTime()
    {
        mPreDriveTimeLeft = 0;
        mPreOnDutyTimeLeft = 0;
        mPreWeeklyOnDutyTimeLeft = 0;
    }

}
