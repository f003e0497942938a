/*
 * Computes on-duty totals for the driver and co-driver from their driver logs' clock engine
 * entries and hands them to ClockApplication. tick, driven by ClockApplication.runTask, always
 * calculates the primary driver and calculates the co-driver only during co-login. doCalculation
 * reads now, the session's active start of day and the log entries, runs calculate, and stores a
 * non-null result on ClockApplication. calculate replays duty status changes in list order and
 * passes each closed period to ClockResults.addTime. A static busy flag makes an overlapping call
 * return null, which leaves the stored results unchanged.
 */
package com.pelrarel.ignition.application.clock;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLogEntrySearcher;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.utility.datetime.DTComponents;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.util.List;

public class ClockProcessor
{
    private static final String LOG_TAG = "ClockProcessor";
    
    /**
     * Created lazily by getInstance and never replaced afterward.
     */
    private static ClockProcessor mInstance = null;
    // 65553 is the clock application id
    private static ClockApplication mClockApplication = 
        (ClockApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_CLOCK);
    /**
     * Static busy flag shared by every call to calculate for either driver.
     */
    private static boolean mIsCalculating = false;
    private final IDriverLogManager mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
    private final IDriverLogEntrySearcher mDriverLogEntrySearcher = Container.getInstance().resolve(IDriverLogEntrySearcher.class);
    
    /**
     * Singleton - constructor
     */
    private ClockProcessor()
    {
        // Constructor private because of singleton.
    }
    
    /**
    * Used to get the single instance of the ClockProcessor.
    *
    * @return A single instance of the ClockProcessor.
    */
    public static synchronized ClockProcessor getInstance()
    {
        // getInstance is synchronized, so concurrent first calls still create only one instance.
        if (mInstance == null)
        {
            mInstance = new ClockProcessor();
        }
        return mInstance;
    }
    
    /**
     * Triggered From tick timer.  Calculates clock time information.
     */
    public void tick()
    {
        Logger.get().v(LOG_TAG, "ClockProcessor tick!");        
        // The primary driver is always recalculated; the co-driver is recalculated only while
        // isCoLogin holds.
        doCalculation(true);
        if (LoginApplication.getInstance().isCoLogin())
        {
            doCalculation(false);
        }
    }
    
    /**
     * calculate clock
     * @param isPrimaryDriver
     */
    public void doCalculation(final boolean isPrimaryDriver)
    {
        // Taken in UTC; calculate converts it to local time for both the period ends and
        // ClockResults.
        DTDateTime nowCalcDate = DTDateTime.now();
        // Start-of-day hour of the selected driver's session, kept in ClockResults for its day
        // boundaries.
        int driverStartDayHour = LoginApplication.getInstance().getDriverSession(isPrimaryDriver).getActiveStartOfDay();
        ClockResults clockResults = null;
        
        if (isPrimaryDriver)
        {
            List<IDriverLogEntry> lResults = mDriverLogManager.getDriverLog().getClockEngineCalcEntries();
            clockResults = calculate(lResults, nowCalcDate, driverStartDayHour);
            // A null result means another calculation was running, so the previously stored
            // results are kept.
            if (clockResults != null)
            {   
                mClockApplication.setDriverClockResults(clockResults);

                Logger.get().v(LOG_TAG, "mDriverEvLog count: " + lResults.size());               
            }
        }
        else
        {
            List<IDriverLogEntry> lResults = mDriverLogManager.getCoDriverLog().getClockEngineCalcEntries();
            clockResults = calculate(lResults, nowCalcDate, driverStartDayHour);
            if (clockResults != null)
            {   
                mClockApplication.setCoDriverClockResults(clockResults);
                Logger.get().v(LOG_TAG, "mCoDriverEvLog count: " + lResults.size());
            }
        }
    }
    
    /**
     * calculate
     * @param lResults
     * @param nowCalcDateTimeUtc
     * @param driverStartDayHour
     * @return the results, or null when a calculation is already running
     */
    private ClockResults calculate(List<IDriverLogEntry> lResults, DTDateTime nowCalcDateTimeUtc, int driverStartDayHour)
    {
    	// Returns without touching the flag, so the running call still owns it and clears it.
    	if (mIsCalculating)
        {
            return null;
        }
    	
        // Indicate currently in the calc.
    	DTDateTime nowCalcDateTimeLocal = DTUtils.toLocal(nowCalcDateTimeUtc);
        mIsCalculating = true;
        ClockResults results = null;
        try
        {
            results = new ClockResults(nowCalcDateTimeLocal, driverStartDayHour);
            if( lResults.size( ) > 0 )
            {
                // Start date that the searcher reports for the entry list.
                DTDateTime beginningDate = new DTDateTime(mDriverLogEntrySearcher.getStartDate(lResults));

                // Adjust the date so that it starts at the begining of the day
                DTComponents components = DTUtils.toLocal(beginningDate).getComponents();
                // Truncated to local midnight of that day, so the time before the first status
                // change counts as status 0 from midnight.
                components.hour = 0;
                components.minute = 0;
                components.second = 0;
                beginningDate = new DTDateTime(components);
                

                // start off duty (0) at the beginning of the day
                int durationStatus = 0;
                DTDateTime durationCurrDateLocal = beginningDate;
                for (int i=0, len = lResults.size(); i < len; i++)
                {                    
                    // process all the events in the list
                    IDriverLogEntry entry = lResults.get(i);
                    DTDateTime entryDateTimeLocal = DTUtils.toLocal(entry.getTimestamp());
                    // Entries later than now are skipped.
                    if( entryDateTimeLocal.isLessEq(nowCalcDateTimeLocal) )
                    {
                        // 41 is the duty status event type
                        if( entry.getEventType() == 41 )
                        {
                            IDutyStatusDriverLogEntry dutyStatusEntry = ((IDutyStatusDriverLogEntry)entry);
                            int entryStatus = dutyStatusEntry.getDutyStatus();
                            // An entry with the same status as the current one extends that period
                            // instead of closing it. For example, entries at 08:00 (status 3),
                            // 10:00 (status 3) and 12:00 (status 0) close midnight–08:00 as status
                            // 0 and then 08:00–12:00 as status 3, giving 240 minutes. The period
                            // still open after the last change is not added here.
                            if (entryStatus != durationStatus)
                            {
                                DTDateTime endDate = new DTDateTime(entryDateTimeLocal);
                                results.addTime(durationStatus, durationCurrDateLocal, endDate);
                                durationStatus = entryStatus;
                                durationCurrDateLocal = endDate;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // The error is logged, and whatever totals were accumulated before it are still
            // returned.
            SysLog.error(
                    SysLog.SL_MODULE_CLOCK, LOG_TAG, "Clock application calculate Error!", e);
        }
        finally
        {
        	// Cleared on every path, so a failure does not block later calculations.
        	mIsCalculating = false;
        }
        
        return results;
    }
}
