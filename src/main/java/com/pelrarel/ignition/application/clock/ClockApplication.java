/*
 * Tracks clock-in and clock-out for the driver and co-driver and keeps their on-duty totals
 * current. onSetup seeds both login sessions' selected duty status from the latest duty status log
 * entries. It then registers a TickTask with PeriodicTaskManager and runs one calculation, and
 * after that runTask forwards each tick to ClockProcessor while mTickCanRun is set.
 * getOperationList builds the clock menu from login and motion state, and doClock writes the
 * chosen status to the session and driver log, recalculates that driver and repaints the
 * dashboard. ClockProcessor stores its results back through the setters, and onDestroy clears the
 * flag and unregisters the task.
 */
package com.pelrarel.ignition.application.clock;

import android.content.Context;
import android.content.Intent;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.BaseApplication;
import com.pelrarel.ignition.application.clock.view.ClockConfirmActivity;
import com.pelrarel.ignition.application.clock.view.ClockListActivity;
import com.pelrarel.ignition.application.clock.view.ClockSummaryActivity;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.queue.PeriodicTaskManager;
import com.pelrarel.ignition.service.task.TickTask;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The clock application. Keeps the driver and co-driver clock in/out state and
 * registers a periodic tick task that recalculates the on duty clock times.
 */
public class ClockApplication extends BaseApplication {

    /**
     * Kept so that onDestroy unregisters the same TickTask instance that onSetup registered.
     */
    private TickTask mTickTask;
    /**
     * Gates runTask. It is set only after the task is registered and cleared before it is
     * unregistered, so ticks outside that window do nothing.
     */
    private boolean mTickCanRun = false;
    /**
     * Passed as the interval argument of the TickTask built in onSetup.
     */
    private static final int CLOCK_TICK_TIME_INTERVAL = 5;

    private static final String LOG_TAG = "ClockApplication";

    /**
     * Ids returned in the OptionListItems built by getOperationList, so a selection can be told
     * apart; each value must stay unique among these five.
     */
    public static final int OPTION_ITEM_DRIVER_CLOCK_IN = 16846849;
    public static final int OPTION_ITEM_DRIVER_CLOCK_OUT = 16846864;
    
    public static final int OPTION_ITEM_CO_DRIVER_CLOCK_IN = 16846865;
    public static final int OPTION_ITEM_CO_DRIVER_CLOCK_OUT = 16847104;
    
    public static final int OPTION_ITEM_TIME_CLOCK_SUMMARY = 16847105;

    /**
     * Fetched again from the log manager before each use. mCoDriverEvLog stays null until a
     * co-driver log has been fetched.
     */
    private IDriverLog mDriverEvLog = null;
    private IDriverLog mCoDriverEvLog = null;
    /**
     * Written by ClockProcessor after each completed calculation and null until the first one, so
     * callers of the getters must handle null.
     */
    private ClockResults mDriverClockResults = null;
    private ClockResults mCoDriverClockResults = null;

    /**
     * Resolved from Container when the field is initialized, so these services must be registered
     * before a ClockApplication is constructed.
     */
    private IDriverLogManager mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
    private IDriverLogUtils mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
    
    
    private ClockApplication() {
        super();
    }

    @Override
    public void onCreate(String strXMLConfig) {
        super.onCreate(strXMLConfig);
    }

    @Override
    public void onSetup() {
        //Avoid setup being called multiple times.
        if(isSetUp()) {
            Logger.get().i(LOG_TAG, "onSetup() Already set up. Skipping.");
            return;
        }
        
        // Sessions are seeded from the log before the tick task is registered and before the first
        // calculation.
        initDriversEventsLog();

        // 65553 is the clock application id
        mTickTask = new TickTask(ApplicationID.APP_ID_CLOCK, CLOCK_TICK_TIME_INTERVAL);
        PeriodicTaskManager.getInstance().registerTask(mTickTask);

        // Set after registration; ticks delivered before this point are ignored by runTask.
        mTickCanRun = true; // Set flag to true to allow tick task to run

        // Computes the primary driver's results right away instead of waiting for the first tick.
        // Co-driver results come from tick, which checks isCoLogin.
        doCalculation(true);
        
        // Marked last, so a repeated call returns at the guard above without registering a second
        // task.
        setIsSetUp(true);
    }

    @Override
    public void onDestroy() {
        //If app was never setup, then skip the teardown steps. 
        if(!isSetUp()) {
            Logger.get().i(LOG_TAG, "onDestroy() Not set up. Skipping.");
            return;
        }
                
        // Cleared before unregistering so that a tick already dispatched does not reach
        // ClockProcessor.
        mTickCanRun = false; // Set flag to false to forbid the tick task execution
        PeriodicTaskManager.getInstance().unregisterTask(mTickTask);

        setIsSetUp(false);
    }
    
    @Override
    protected void startScreen(Context context) {        
        // Opens the same list screen as startOptionListActivity.
        context.startActivity(new Intent(context,ClockListActivity.class));
    }
    
    @Override
    public void startOptionListActivity(Context context) {
        context.startActivity(new Intent(context,ClockListActivity.class));    
    }
    
    /**
     * Starts the clock confirm screen
     * @param context
     * @param isClockInEvent
     * @param isDriverClock
     */
    public void startClockConfirmScreen(Context context, boolean isClockInEvent, boolean isDriverClock)
    {
        // ClockConfirmActivity must read the extras under exactly these keys.
        Intent clockConfirmIntent = new Intent(context, ClockConfirmActivity.class);
        clockConfirmIntent.putExtra("com.pelrarel.ignition.application.clock.view.mIsClockInEvent", isClockInEvent);
        clockConfirmIntent.putExtra("com.pelrarel.ignition.application.clock.view.mIsDriverClock", isDriverClock);
        context.startActivity(clockConfirmIntent);
    }
    
    /**
     * Start the clock summary screen
     * @param context
     */
    public void startClockSummaryScreen(Context context)
    {
        context.startActivity(new Intent(context, ClockSummaryActivity.class));
    }

    public List<OptionListItem> getOperationList()
    {
    	// Items are added in this order: driver item (if any), co-driver item (in co-login), then
    	// the summary item last.
    	List<OptionListItem> items = new ArrayList<OptionListItem>();
        
    	//Set Clock Driver Option Item(s)
    	LoginApplication loginApp = LoginApplication.getInstance();
        // Single login gives one driver item without a name line, offered whether or not the
        // vehicle is moving.
        if (!loginApp.isCoLogin())
        {
            //Driver (single); duty status 3 means clocked in
            if (loginApp.getDriverSession().getSelectedDutyStatus() == 3)
            {
                items.add(new OptionListItem(OPTION_ITEM_DRIVER_CLOCK_OUT,
                        IgnitionApp.getContext().getString(R.string.clock_out)));   
            }
            else
            {
                items.add(new OptionListItem(OPTION_ITEM_DRIVER_CLOCK_IN,
                        IgnitionApp.getContext().getString(R.string.clock_in)));  
            }
        }
        else
        {
            //Driver (driver/co-driver)
            // Driver clock in/out is not allowed while the vehicle is in motion.
            String driverName = LoginApplication.getInstance().getDriverName();            
            // In co-login, the driver item is left out entirely while the vehicle moves, so the
            // list then holds only the co-driver item and the summary.
            if (!VehicleApplication.getInstance().isInMotion())
            {
                if (loginApp.getDriverSession().getSelectedDutyStatus() == 3)
                {
                    String strDriverOptionItem = IgnitionApp.getContext().getString(R.string.clock_driver_clock_out);            
                    // The name is passed as the second line, shown because of two-line mode.
                    OptionListItem item = new OptionListItem(OPTION_ITEM_DRIVER_CLOCK_OUT, strDriverOptionItem, driverName);
                    item.setTwoLineMode(true);
                    items.add(item);
                }
                else
                {
                    String strDriverOptionItem = IgnitionApp.getContext().getString(R.string.clock_driver_clock_in);            
                    OptionListItem item = new OptionListItem(OPTION_ITEM_DRIVER_CLOCK_IN, strDriverOptionItem, driverName);
                    item.setTwoLineMode(true);
                    items.add(item);
                }
            }
            
            //Co-Driver
            String coDriverName = loginApp.getCoDriverName();            
            // The co-driver item is added in co-login regardless of vehicle motion.
            if (loginApp.getCoDriverSession().getSelectedDutyStatus() == 3)
            {
                String strCoDriverOptionItem = IgnitionApp.getContext().getString(R.string.clock_codriver_clock_out); 
                OptionListItem item = new OptionListItem(OPTION_ITEM_CO_DRIVER_CLOCK_OUT, strCoDriverOptionItem, coDriverName);
                item.setTwoLineMode(true);
                items.add(item);
            }
            else
            {
                String strCoDriverOptionItem = IgnitionApp.getContext().getString(R.string.clock_codriver_clock_in); 
                OptionListItem item = new OptionListItem(OPTION_ITEM_CO_DRIVER_CLOCK_IN, strCoDriverOptionItem, coDriverName);
                item.setTwoLineMode(true);
                items.add(item);
            }                  
        }
        //Set Clock Summary Option Item
        items.add(new OptionListItem(OPTION_ITEM_TIME_CLOCK_SUMMARY,
                IgnitionApp.getContext().getString(R.string.clock_time_summary)));
        
        return items;
    }


    /**
     * Takes in user selected operation.
     * 
     * @param isPrimaryDriver
     * @param isClockIn
     */
    public void doClock(final boolean isPrimaryDriver, final boolean isClockIn)
    {
        // Clock-in writes status 3 and clock-out writes 0 for the chosen driver, and only that
        // driver's results are recalculated.
        if (isPrimaryDriver)
        {
            if (isClockIn)
            {
                setSelectedDutyStatus(3, true);
            }
            else
            {
                setSelectedDutyStatus(0, true);
            }
            Logger.get().v(LOG_TAG, "PrimaryDriver = " + isPrimaryDriver + ";  isClockIn = " + isClockIn);
            doCalculation(true);
        }
        else
        {
            if (isClockIn)
            {
                setSelectedDutyStatus(3, false);
            }
            else
            {
                setSelectedDutyStatus(0, false);
            }
            
            Logger.get().v(LOG_TAG, "Co-Driver = " + isPrimaryDriver + ";  isClockIn = " + isClockIn);
            doCalculation(false);
        }

        // update dashboard screen when dutystatus changed (69905 is the dashboard application id)
        DashboardApplication dashboard = 
                (DashboardApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD);
        // Repainted after every call, for either driver.
        dashboard.repaintDashboardScreen();
    }
    
    private void setSelectedDutyStatus(int code, boolean isPrimaryDriver)
    {
        // One timestamp is shared by the session update and the log entry so that both record the
        // same change time.
        DTDateTime nowCalcDate = DTDateTime.now();
        if (isPrimaryDriver)
        {
            LoginApplication.getInstance().getDriverSession().setSelectedDutyStatus(code, nowCalcDate, false);
            // The log is fetched from the manager again before the entry is written.
            mDriverEvLog = mDriverLogManager.getDriverLog();
            mDriverLogUtils.createDutyStatusDriverLogEntry(mDriverEvLog, code, nowCalcDate, 0, false, null,null,null, false, false, null, null, null);
        }
        else
        {
            LoginApplication.getInstance().getCoDriverSession().setSelectedDutyStatus(code, nowCalcDate, false);
            mCoDriverEvLog = mDriverLogManager.getCoDriverLog();
            mDriverLogUtils.createDutyStatusDriverLogEntry(mCoDriverEvLog, code, nowCalcDate, 0, false, null,null,null, false, false, null, null, null);
        }
    }

    @Override
    public void runTask() {
    	// Ticks arriving before onSetup finishes or after onDestroy starts are dropped here.
    	if (mTickCanRun) {    
    	    ClockProcessor.getInstance().tick();
    	}
    }
    
    /**
     * Calculate time in clock.
     * @param isPrimaryDriver
     */
    public void doCalculation(final boolean isPrimaryDriver)
    {
        // Results reach this class through the setters only when ClockProcessor is not already
        // calculating; otherwise the previous results stay.
        if (isPrimaryDriver)
        {
            ClockProcessor.getInstance().doCalculation(true);
            SysLog.info(
                    SysLog.SL_MODULE_CLOCK, LOG_TAG, "ClockProcessor do one time calculation when driver login!");
        }
        else
        {
            ClockProcessor.getInstance().doCalculation(false);
            SysLog.info(
                    SysLog.SL_MODULE_CLOCK, LOG_TAG, "ClockProcessor do one time calculation when co-driver login!");
        }
    }
    
    /**
     * Called by ClockProcessor after each completed calculation, replacing the previous object.
     */
    public void setDriverClockResults(ClockResults driverClockResults)
    {
        mDriverClockResults = driverClockResults;
    }
    
    public ClockResults getDriverClockResults()
    {
        return mDriverClockResults;
    }
    
    /**
     * Package-private, used by ClockProcessor in the same way as the driver setter.
     */
    void setCoDriverClockResults(ClockResults coDriverClockResults)
    {
        mCoDriverClockResults = coDriverClockResults;
    }
    
    public ClockResults getCoDriverClockResults()
    {
        return mCoDriverClockResults;
    }
    
    /**
     * Initializes the driver and co-driver sessions from their current duty status log entries.
     */
    private void initDriversEventsLog () 
    {
        // Reused for the co-driver's entry below.
        IDutyStatusDriverLogEntry driverCurrDutyStatusEntry = null;

        mDriverEvLog = mDriverLogManager.getDriverLog();  
        driverCurrDutyStatusEntry = mDriverEvLog.getCurrentDutyStatusDriverLogEntry();
        // With no duty status entry in the log, the session is seeded as status 0 at the current
        // time.
        if (driverCurrDutyStatusEntry == null)
        {
            initDriverSession(0, DTDateTime.now(), true);
        }
        else
        {
            initDriverSession(driverCurrDutyStatusEntry.getDutyStatus(), driverCurrDutyStatusEntry.getTimestamp(), true);
        }
        
        // The co-driver session is seeded only after co-synchronize is done; otherwise it is left
        // untouched and mCoDriverEvLog stays null.
        boolean isCoSynchronizeDone = LoginApplication.getInstance().isCoSynchronizeDone();
        if (isCoSynchronizeDone)
        {
            mCoDriverEvLog = mDriverLogManager.getCoDriverLog();  
            driverCurrDutyStatusEntry = mCoDriverEvLog.getCurrentDutyStatusDriverLogEntry();
            if (driverCurrDutyStatusEntry == null)
            {
                initDriverSession(0, DTDateTime.now(), false);
            }
            else
            {
                initDriverSession(driverCurrDutyStatusEntry.getDutyStatus(), driverCurrDutyStatusEntry.getTimestamp(), false);
            }
        }
    }
    
    /**
     * initDriverSession
     * @param dutyStatus
     * @param timeStamp
     * @param isPrimaryDriver
     */
    private void initDriverSession(int dutyStatus, DTDateTime timeStamp, boolean isPrimaryDriver)
    {
        if (isPrimaryDriver)
        {
            LoginApplication.getInstance().getDriverSession().setSelectedDutyStatus(dutyStatus, timeStamp, false);
        }
        else
        {
            LoginApplication.getInstance().getCoDriverSession().setSelectedDutyStatus(dutyStatus, timeStamp, false);
        }
    }
}
