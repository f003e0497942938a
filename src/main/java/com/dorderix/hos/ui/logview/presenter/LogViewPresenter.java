/*
 * Drives the hours-of-service log view screen for one driver, chosen by the primary-driver flag.
 * It turns view actions into calls on a daily-data loader and into queued view updates. start()
 * must run first, because it creates the loader that the date-change and refresh methods later
 * use. Each load result comes back through onLoadFinished, which stores the day's data, date and
 * lookback limit; menu building and the edit-mode toggle then read that stored state. Results from
 * child screens arrive through result() and lead to zooming, paging, refreshing, recalculating HOS
 * or closing the screen.
 */
package com.dorderix.hos.ui.logview.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.hos.contract.logview.model.LogViewData;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.ui.HosViewItemActivity;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.ILogViewContract;
import com.dorderix.hos.ui.logview.LogViewActivity;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.gps.GpsLocation;
import com.dorderix.utility.performance.PerformanceTimer;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.gps.MobileGPSRequestManager;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.ignition.common.obc.LinkedObc;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Presenter and loader callback in one object: it passes itself to initLoader, so load results for
 * this screen arrive at onLoadFinished here.
 */
public class LogViewPresenter extends BasePresenter<ILogViewContract.View>
    implements ILogViewContract.Presenter, LoaderManager.LoaderCallbacks<LogViewData>
{
    /**
     * Tag that onLoadFinished uses when it logs how long the user waited for the display.
     */
    private final static String LOG_TAG = "LogViewPresenter";

    // Loader constants.
    private final static int DAILY_DATA_CALCULATION = 1;

    // Child view request codes.
    private final static int REQUEST_VIEW_ITEM_CODE = 0x0000001;
    /**
     * Request codes below are passed to the view with each child screen and are matched again in
     * result() to route that screen's outcome.
     */
    private final static int REQUEST_LOG_EDIT_CONFIRM_SCREEN = 0x0000002;
    private final static int REQUEST_LOG_EDITOR = 0x0000003;
    private final static int REQUEST_CERTIFY_CONFIRM = 0x0000004;

    private final static int REQUEST_ERODS_FILE_TRANSFER = 0x0000005;
    /**
     * Public, unlike the other request codes, so code outside this class can use the same value.
     */
    public static final int REQUEST_EMAIL_DRIVER_LOG = 0x0000006;
    public static final int REQUEST_CANADIAN_DATA_TRANSFER = 0x0000011;


    //Manager classes
    private final IDriverLogManager mDriverLogManager;
    /**
     * Used in this class to check edit access, to commit or reject host edits, and to build the
     * file-transfer reasons.
     */
    private final HOSApplication mHOSApplication;
    /**
     * Taken from the active session when the presenter is built; getDriverLogSession returns it as
     * is.
     */
    private final DriverSession mDriverSession;

    //Data
    private LogViewDailyDataLoader mLoader;
    /**
     * Latest non-null load result, or null until the first load finishes; switchLogEditView and
     * isOperatingZoneCanadian check it before use.
     */
    private LogViewData mLogViewData;
    /**
     * Log display days from the last load; it stays 0 until then, which puts the earliest viewable
     * date at today.
     */
    private int mMaxDaysBackForRule;
    private final boolean mIsPrimaryDriver;
    private final Context mApplicationContext;
    /**
     * Zero-based tab index, reselected on the view after every load.
     */
    private int mSelectedTabPosition;
    private final int mScreenMode;
    /**
     * Starts as the date given to the constructor and is replaced by the date in each loaded
     * result, so it follows the loader's paging.
     */
    private DTDateTime mCurrentDateUtc;
    /**
     * One of the three LOG_EDIT_MODE values; it starts as ORIGINAL_AND_CURRENT and only
     * switchLogEditView changes it.
     */
    private int mLogEditMode;
    /**
     * Hour at which this driver's log day begins, used in every date comparison in
     * getDisabledLogOptionIds.
     */
    private final int mDayStartHour;

    /**
     * Written by checkEmailDriverLogDisplay and read inside its queued view update, which
     * therefore sees the value from the latest check.
     */
    private boolean mAllowEmailDriverLog;
    /**
     * Restarted before each load request and read in onLoadFinished to log the time the loading
     * indicator was shown.
     */
    private final PerformanceTimer mPresenterDisplayPerformanceTimer;


    /**
     * anyDate is only the starting day; once a load finishes, the presenter uses the date from
     * that load result instead.
     */
    public LogViewPresenter(Context applicationContext, boolean isPrimaryDriver, int screenMode, DTDateTime anyDate)
    {
        // Keeps the application context rather than the one passed in, so the presenter and the
        // loader it creates do not keep an activity alive.
        mApplicationContext = applicationContext.getApplicationContext();

        mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        mHOSApplication = HOSApplication.getInstance();
        mDriverSession = LoginApplication.getInstance().getActiveDriverSession();

        mSelectedTabPosition = 0;
        mPresenterDisplayPerformanceTimer = new PerformanceTimer();

        mIsPrimaryDriver = isPrimaryDriver;
        mScreenMode = screenMode;
        mCurrentDateUtc = anyDate;
        mLogEditMode = ILogViewContract.LOG_EDIT_MODE_ORIGINAL_AND_CURRENT;

        // The day-start hour comes from the session for the selected driver. mDriverSession above
        // is the active session, and the two may be different drivers.
        DriverSession session = LoginApplication.getInstance().getDriverSession(isPrimaryDriver);
        mDayStartHour = session.getActiveStartOfDay();
    }

    /**
     * Must be called before selectPreviousDate, selectNextDate or updateLogViewData, because those
     * call mLoader directly.
     */
    @Override
    public void start(LoaderManager loaderManager)
    {
        // Show the "loading wait" icon.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setLoading(true);
            }
        });


        // The timer starts before the loader is requested, so the time logged at the end covers
        // the whole load.
        mPresenterDisplayPerformanceTimer.start();
        // The cast holds because onCreateLoader builds a LogViewDailyDataLoader; if the
        // LoaderManager already has a loader with this id, it returns that one and does not call
        // onCreateLoader.
        mLoader = (LogViewDailyDataLoader) loaderManager.initLoader(DAILY_DATA_CALCULATION, null, this);
    }

    /**
     * Shows the loading indicator and lets the loader move back one day; the new date reaches
     * mCurrentDateUtc only when onLoadFinished runs.
     */
    @Override
    public void selectPreviousDate()
    {
        mPresenterDisplayPerformanceTimer.start();

        // Show the "loading wait" icon.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setLoading(true);
            }
        });

        // Change the date.
        mLoader.selectPreviousDate();
    }

    /**
     * Same flow as selectPreviousDate, moving forward one day.
     */
    @Override
    public void selectNextDate()
    {
        mPresenterDisplayPerformanceTimer.start();

        // Show the "loading wait" icon.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setLoading(true);
            }
        });

        // Change the date.
        mLoader.selectNextDate();
    }

    /**
     * Marking the loader's content as changed makes it load the same date again; the result comes
     * back through onLoadFinished like any other load.
     */
    @Override
    public void updateLogViewData()
    {
        mPresenterDisplayPerformanceTimer.start();

        // Show the "loading wait" icon.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setLoading(true);
            }
        });

        // Relies on mLoader set by start(); the refresh requests routed from result() go through
        // this call.
        mLoader.onContentChanged();
    }

    @Override
    public boolean isLogEditScreenMode()
    {
        // Both the log-edit mode and the AOBRD host edit review mode count as edit screens;
        // onLoadFinished passes this flag into every loaded graph.
        return (mScreenMode  == IHosUi.SCREEN_MODE_LOG_EDIT ||
                mScreenMode  == IHosUi.SCREEN_MODE_AOBRD_HOST_EDIT_REVIEW);
    }

    @Override
    public int getLogEditMode() {
        return mLogEditMode;
    }

    /**
     * Collects menu option ids to disable, with each number marked by the comment beside it. Date
     * checks use local times and mDayStartHour, and hour checks compare the visible range in
     * seconds against the day length. Example: with mMaxDaysBackForRule = 14, viewing a day 14 or
     * more days back disables the previous-date option. A range starting at 0 disables previous
     * hour, and one ending at 86400 when fullDaySeconds is 86400 disables next hour.
     */
    private List<Integer> getDisabledLogOptionIds(int startDaySeconds, int endDaySeconds, int fullDaySeconds)
    {
        List<Integer> list = new ArrayList<Integer>();

        DTDateTime nowUtc = DTDateTime.now();
        DTDateTime nowLocal = DTUtils.toLocal(nowUtc);
        DTDateTime currentDateLocal = DTUtils.toLocal(mCurrentDateUtc);
        // Checks the viewed date against today's local date, using the driver's day-start hour for
        // the comparison.
        if (currentDateLocal.isGreaterEqDate(nowLocal, mDayStartHour))
        {
            // Next date
            list.add(6);
        }

        // Before the first load finishes the lookback is 0, so the earliest viewable date is today
        // and the previous-date option is disabled on today's log.
        DTDateTime earliestViewableDateLocal = nowLocal.getDateOffsetByDays(-mMaxDaysBackForRule);
        if (currentDateLocal.isLessEqDate(earliestViewableDateLocal, mDayStartHour))
        {
            // Previous date
            list.add(5);
        }

        // When the shown range starts at the start of the day, there is no earlier hour to show.
        if (startDaySeconds <= 0)
        {
            // Previous hour
            list.add(7);
        }

        // Once the shown range reaches the end of the day, no later hour can be shown.
        if (endDaySeconds >= fullDaySeconds)
        {
            // Next hour
            list.add(8);
        }

        // Returns an empty list when no option needs to be disabled; the list is never null.
        return list;
    }

    @Override
    public void showHosLogViewMenu(final int startDaySeconds, final int endDaySeconds, final int fullDaySeconds)
    {
        // The list is built now, outside the queued runnable, so it reflects the dates and range
        // at the moment the menu was asked for.
        final List<Integer> disabledMenuOptionIds = getDisabledLogOptionIds(startDaySeconds, endDaySeconds, fullDaySeconds);

        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Opened with REQUEST_VIEW_ITEM_CODE, so the chosen option returns to the first
                // case of result().
                mView.showHosLogViewMenu(REQUEST_VIEW_ITEM_CODE,
                                         disabledMenuOptionIds);
            }
        });
    }

    @Override
    public void showHosLogEditor()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Opened with REQUEST_LOG_EDITOR; result() refreshes the log when the editor
                // returns RESULT_OK.
                mView.showHosLogEditor(REQUEST_LOG_EDITOR, mIsPrimaryDriver, mCurrentDateUtc);
            }
        });
    }

    @Override
    public void showCoDriverHosLogEditor()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Uses the same request code as the main editor, so when the co-driver editor
                // closes, result() handles it the same way and may open it again.
                mView.showCoDriverHosLogEditor(REQUEST_LOG_EDITOR, mIsPrimaryDriver, mCurrentDateUtc);
            }
        });
    }

    @Override
    public void showErodsFileTransfer()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showErodsFileTransfer(REQUEST_ERODS_FILE_TRANSFER,
                                            mIsPrimaryDriver);
            }
        });
    }

    @Override
    public void showEmailDriverLogRequest()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showEmailLogRequest(REQUEST_EMAIL_DRIVER_LOG,
                        mIsPrimaryDriver);
            }
        });
    }

    @Override
    public void showCanDataTransfer() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Uses the Canadian transfer request code with showEmailLogRequest; result() has
                // no case for this code, so its outcome is ignored here.
                mView.showEmailLogRequest(REQUEST_CANADIAN_DATA_TRANSFER,
                        mIsPrimaryDriver);
            }
        });
    }

    @Override
    public void showLogEditConfirmScreen() {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Its result is handled in the REQUEST_LOG_EDIT_CONFIRM_SCREEN case of result(),
                // which depends on the screen mode.
                mView.showLogEditConfirm(REQUEST_LOG_EDIT_CONFIRM_SCREEN, mIsPrimaryDriver);
            }
        });
    }

    /**
     * A mode value outside the three cases is left unchanged. The view is redrawn from the stored
     * data and is not reloaded; before the first load nothing is shown.
     */
    @Override
    public void switchLogEditView() {
        // Cycle through the log edit modes: 3 -> 2 -> 1 -> 3.
        switch (mLogEditMode) {
            case ILogViewContract.LOG_EDIT_MODE_ORIGINAL:
                mLogEditMode = ILogViewContract.LOG_EDIT_MODE_ORIGINAL_AND_CURRENT;
                break;
            case ILogViewContract.LOG_EDIT_MODE_CURRENT:
                mLogEditMode = ILogViewContract.LOG_EDIT_MODE_ORIGINAL;
                break;
            case ILogViewContract.LOG_EDIT_MODE_ORIGINAL_AND_CURRENT:
                mLogEditMode = ILogViewContract.LOG_EDIT_MODE_CURRENT;
                break;
        }
        if (mLogViewData != null)
        {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showLogViewData(mLogViewData);
                }
            });
        }
    }

    @Override
    public void zoomFullDay()
    {
        // Each zoom and hour-step method only forwards to the view, which keeps the visible range
        // itself; this presenter learns that range only through the seconds passed to
        // showHosLogViewMenu.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showFullDayGraph();
            }
        });
    }

    @Override
    public void zoomSixHours()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showSixHoursGraph();
            }
        });
    }

    @Override
    public void zoomEightHours()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showEightHoursGraph();
            }
        });
    }

    @Override
    public void zoomTwelveHours()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showTwelveHoursGraph();
            }
        });
    }

    @Override
    public void previousHour()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showPreviousHourGraph();
            }
        });
    }

    @Override
    public void nextHour()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showNextHourGraph();
            }
        });
    }

    /**
     * Routes each child screen's outcome by request code, and codes without a case are ignored.
     * Some cases act only on RESULT_OK, and the unnamed code 32780 refreshes whatever the result.
     * The log-edit confirm case never checks for RESULT_OK in AOBRD review mode.
     */
    @Override
    public void result(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_VIEW_ITEM_CODE:
                // The option code is read from the returned intent; a cancelled menu or a null
                // intent does nothing.
                if(resultCode == Activity.RESULT_OK && data !=  null)
                {
                    // Extract the view selection.
                    int viewCode = data.getIntExtra("com.pelrarel.ignition.HOS.View.HosViewItemActivity.VIEW_ITEM_CODE", 0);
                    // Each option calls the same public method the view would call, so a date
                    // change shows the loading indicator and a zoom only redraws.
                    switch(viewCode)
                    {
                        case HosViewItemActivity.OPTION_ZOOM_ALL:
                            zoomFullDay();
                            break;
                        case HosViewItemActivity.OPTION_ZOOM_6H:
                            zoomSixHours();
                            break;
                        case HosViewItemActivity.OPTION_ZOOM_8H:
                            zoomEightHours();
                            break;
                        case HosViewItemActivity.OPTION_ZOOM_12H:
                            zoomTwelveHours();
                            break;
                        case HosViewItemActivity.OPTION_PREVIOUS_DAY:
                            selectPreviousDate();
                            break;
                        case HosViewItemActivity.OPTION_NEXT_DAY:
                            selectNextDate();
                            break;
                        case HosViewItemActivity.OPTION_PREVIOUS_HOUR:
                            previousHour();
                            break;
                        case HosViewItemActivity.OPTION_NEXT_HOUR:
                            nextHour();
                            break;
                        default:
                            break;
                    }
                }
                break;

            case REQUEST_CERTIFY_CONFIRM:
            case 32777:
            case 32779:
                if(resultCode == Activity.RESULT_OK)
                {
                    updateLogViewData();
                }
                break;

            case 32780:
                updateLogViewData();
                break;

            case REQUEST_LOG_EDITOR:
                if(resultCode == Activity.RESULT_OK)
                {
                    // Ask the log view to recalculate itself.
                    updateLogViewData();
                    // Tell the HOS Processor there has been log edits.
                    HOSProcessor.getInstance().recalculateHosAsap();

                    // A null intent counts as no reassignment entries, so the co-driver editor
                    // opens only when the extra is present and true.
                    boolean hasReassignmentEntries = (data != null)
                            ? data.getBooleanExtra("KEY_CO_DRIVER_HAS_REASSIGNMENT_ENTRIES", false)
                            : false;
                    if (hasReassignmentEntries)
                    {
                        showCoDriverHosLogEditor();
                    }
                }
                break;

            case REQUEST_LOG_EDIT_CONFIRM_SCREEN:
                // In AOBRD host edit review mode, every result ends the screen with RESULT_OK. A
                // driver-log lookup that returns null skips the confirm step but still triggers
                // the HOS recalculation.
                if (mScreenMode == IHosUi.SCREEN_MODE_AOBRD_HOST_EDIT_REVIEW)
                {
                    IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
                    if (driverLog != null)
                    {
                        // Edits are committed only when the confirm screen returns RESULT_OK; any
                        // other result is passed to confirmDriverLogEdits as false.
                        boolean solicitCommit = (resultCode == Activity.RESULT_OK);
                        mHOSApplication.confirmDriverLogEdits(driverLog, solicitCommit);
                    }
                    HOSProcessor.getInstance().recalculateHosAsap();

                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.finishDisplay(Activity.RESULT_OK);
                        }
                    });
                }
                else
                {
                    // Outside review mode, RESULT_OK and result code 2 are passed on to
                    // finishDisplay; any other result leaves this screen open.
                    if(resultCode == Activity.RESULT_OK)
                    {
                        mViewManager.withViewQueued(new Runnable() {
                            @Override
                            public void run() {
                                mView.finishDisplay(Activity.RESULT_OK);
                            }
                        });
                    }
                    else if (resultCode == 2)
                    {
                        mViewManager.withViewQueued(new Runnable() {
                            @Override
                            public void run() {
                                mView.finishDisplay(2);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean isPrimaryDriver()
    {
        return mIsPrimaryDriver;
    }

    @Override
    public DTDateTime getCurrentDateUtc()
    {
        return mCurrentDateUtc;
    }

    @Override
    public int getScreenMode()
    {
        return mScreenMode;
    }

    /**
     * Edit access is worked out now and the menu item is then enabled or disabled to match.
     */
    @Override
    public void checkLogEditorDisplay()
    {
        final boolean allowMenuEditorOption = isEditorMenuOptionAllowed();
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.enableMenuItemOption(allowMenuEditorOption, LogViewActivity.MENU_EDIT_LOG);
            }
        });
    }

    /**
     * Returns true if the "HOS Editor  ..." menu option should be enabled.
     * @return true if the option should be enabled, otherwise false.
     */
    private boolean isEditorMenuOptionAllowed()
    {
        // Passes the selected driver plus a fixed true to HOSApplication; the answer is used only
        // for the edit-log menu item.
        return mHOSApplication.allowAccessToEdits(mIsPrimaryDriver, true);
    }

    /**
     * Builds a numbered list of reasons that block emailing the log and returns it after a "not
     * available" title, or returns "" when nothing blocks it. The menu item is always shown and
     * enabled; a block only changes its colour. Example: no valid position and a duty status other
     * than 3 give "1. <no GPS text>\n2. <not on duty text>\n" after the title and a newline.
     */
    @Override
    public String checkEmailDriverLogDisplay()
    {
        DriverSession ds = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        boolean hasHostDriverLogEdits = ds.hasHostDriverLogEdits();
        IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        // A null driver log counts as not edited here and gives duty status 0 below, which the
        // duty check reports as a blocking reason.
        boolean isEdited = (driverLog != null) ? driverLog.getLogEditedInfo().isEdited() : false;

        // Determine the OBC connection state.
        VehicleApplication veh = VehicleApplication.getInstance();
        LinkedObc linkedObc = VehicleApplication.getLinkedObc();
        int vehicleConnectionState = veh.getState();
        int dutyStatusCode = (driverLog != null) ? driverLog.getCurrentDutyStatus() : 0;
        boolean hasUva = HOSProcessor.getInstance().hasUva();

        // Build the reasons for disabling this option.
        AvlData avlData = IgnitionGlobals.getValidatedAvl();
        mAllowEmailDriverLog = true;
        StringBuilder sbReason = new StringBuilder();
        int reasonCount = 0;
        boolean validPosition = true;
        boolean isCanadianLocation = false;
        // A valid GPS fix from the validated AVL data decides the country through its state code,
        // and no reason is added on this path.
        if ((avlData != null) && avlData.hasValidGps())
        {
            isCanadianLocation = AutoFieldData.isStateCodeForCountry(avlData.getStateCode(), "Canada");
        }
        else
        {
            MobileGPSRequestManager gpsRequestManager = MobileGPSRequestManager.getInstance();
            GpsLocation gpsLoc = gpsRequestManager.getCachedGpsLocation();
            // Without AVL data the odometer passed to the cached-location check is -1.
            float odometer = (avlData != null) ? avlData.getOdometer() : -1;
            DTDateTime nowUtc = DTDateTime.now();
            final boolean gpsLocationIsValid = gpsRequestManager.isGpsLocationValid(gpsLoc, odometer, nowUtc);
            // An invalid cached location adds a reason and clears validPosition, which also skips
            // the US ELD check below.
            if (!gpsLocationIsValid)
            {
                reasonCount++;
                sbReason.append(String.format(Locale.US, "%1$d. %2$s",
                        reasonCount, mApplicationContext.getString(R.string.email_driver_log_no_valid_gps_data)));
                sbReason.append("\n");
                mAllowEmailDriverLog = false;
                isCanadianLocation = false;
                validPosition = false;
            }
            else
            {
                // A valid cached location decides the country through its own state code.
                isCanadianLocation = AutoFieldData.isStateCodeForCountry(gpsLoc.getStateCode(), "Canada");
            }
        }

        // The following test for valid position requires this position to be outside the
        // Canadian jurisdiction boundary

        // US location with an ELD vehicle.
        if(validPosition && !isCanadianLocation && linkedObc.isEldVehicle())
        {
            // Adds a reason only when the position is valid, outside Canada, and the linked OBC
            // reports an ELD vehicle.
            reasonCount++;
            sbReason.append(String.format(Locale.US, "%1$d. %2$s",
                    reasonCount, mApplicationContext.getString(R.string.email_driver_log_us_eld)));
            sbReason.append("\n");
            mAllowEmailDriverLog = false;
        }

        // Check for OBC connection status.
        switch (vehicleConnectionState)
        {
            // Only these three vehicle states add a reason, each with its own message; any other
            // state adds none.
            case 8480:
                reasonCount++;
                sbReason.append(String.format(Locale.US, "%1$d. %2$s",
                        reasonCount, mApplicationContext.getString(R.string.email_driver_log_bluetooth_out_of_range)));
                sbReason.append("\n");
                mAllowEmailDriverLog = false;
                break;
            case 8465:
                reasonCount++;
                sbReason.append(String.format(Locale.US, "%1$d. %2$s",
                        reasonCount, mApplicationContext.getString(R.string.email_driver_log_vehicle_in_motion)));
                sbReason.append("\n");
                mAllowEmailDriverLog = false;
                break;
            case 4096:
                reasonCount++;
                sbReason.append(String.format(Locale.US, "%1$d. %2$s",
                        reasonCount, mApplicationContext.getString(R.string.email_driver_log_not_associated)));
                sbReason.append("\n");
                mAllowEmailDriverLog = false;
                break;
            default:
                // Do nothing.
                break;
        }

        // Disable 'Email Driver Log ...' when driver is not in duty status.
        if (dutyStatusCode != 3)
        {
            // Any duty status code other than 3 blocks the option, including the 0 used when no
            // driver log exists.
            reasonCount++;
            sbReason.append(String.format(Locale.US, "%1$d. %2$s",
                    reasonCount, mApplicationContext.getString(R.string.email_driver_log_not_on_duty)));
            sbReason.append("\n");
            mAllowEmailDriverLog = false;
        }

        if (hasUva)
        {
            reasonCount++;
            sbReason.append(String.format(Locale.US, "%1$d. %2$s",
                    reasonCount, mApplicationContext.getString(R.string.email_driver_log_uva_exists)));
            sbReason.append("\n");
            mAllowEmailDriverLog = false;
        }

        // Disable 'Email Driver Log ...' when driver has Log Edits.
        if (hasHostDriverLogEdits || isEdited)
        {
            // Host edits on the session and edits recorded on the driver log each block the
            // option, and both together add only one reason.
            reasonCount++;
            sbReason.append(String.format(Locale.US, "%1$d. %2$s",
                    reasonCount, mApplicationContext.getString(R.string.email_driver_log_log_edits_exists)));
            sbReason.append("\n");
            mAllowEmailDriverLog = false;
        }

        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Define the item color scheme and then display the option.
                if (!mAllowEmailDriverLog)
                {
                    mView.setMenuItemDisabledColor(LogViewActivity.MENU_EMAIL_DRIVER_LOG);
                }
                // Visibility and enabling are set in every case; only the disabled colour depends
                // on the result of the checks.
                mView.setEmailDriverLogMenuVisible(true);
                mView.enableMenuItemOption(true, LogViewActivity.MENU_EMAIL_DRIVER_LOG);
            }
        });

        // The title comes from the ERODS file transfer string resource, followed by a newline and
        // the numbered reasons.
        return (!mAllowEmailDriverLog)
                ? mApplicationContext.getString(R.string.erods_file_transfer_not_available) + "\n" + sbReason
                : "";
    }

    @Override
    public String checkCanadaDataTransferDisplay() {

        // The reason text comes from HOSApplication for this driver and the fixed value 18; a
        // non-empty string is the only thing that greys the item.
        final String reasons = mHOSApplication.checkFileTransferDisplayReasons(mIsPrimaryDriver, 18);

        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Show the reasons if they displayed.
                if (!StringUtils.isEmpty(reasons))
                    mView.setMenuItemDisabledColor(LogViewActivity.MENU_DATA_TRANSFER_CANADA_ELD);
                mView.enableMenuItemOption(true, LogViewActivity.MENU_DATA_TRANSFER_CANADA_ELD);
            }
        });

        // Returned so the caller can show the reasons; an empty string means nothing blocks the
        // transfer.
        return reasons;
    }

    @Override
    public String checkErodsTransferDisplay()
    {
        // Same check as the Canadian transfer but with the value 10; the menu item stays enabled
        // either way and a non-empty result only changes its colour.
        final String result = mHOSApplication.checkFileTransferDisplayReasons(mIsPrimaryDriver,
                                                                              10);

        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Show the error title "File Transfer is not available" & the reasons if they displayed.
                if (!StringUtils.isEmpty(result))
                {
                    mView.setMenuItemDisabledColor(LogViewActivity.MENU_ERODS_FILE_TRANSFER);
                }
                mView.enableMenuItemOption(true, LogViewActivity.MENU_ERODS_FILE_TRANSFER);
            }
        });

        return result;
    }

    @Override
    public void certifyThisDay()
    {
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Certifies the day currently shown; a RESULT_OK from the confirm screen makes
                // result() reload the log so the new certify count appears.
                mView.showCertifyConfirm(REQUEST_CERTIFY_CONFIRM, mIsPrimaryDriver, mCurrentDateUtc);
            }
        });
    }

    @Override
    public void tabSelected(int positionZeroBased)
    {
        // Remember the new tab position.
        // This is used to restore the tab selection when the data is shown again.
        mSelectedTabPosition = positionZeroBased;
    }

    @Override
    public Loader<LogViewData> onCreateLoader(int id, Bundle args)
    {
        // Called by the LoaderManager only when no loader with this id exists, so later date
        // changes go through mLoader and not through this date.
        return new LogViewDailyDataLoader(mApplicationContext, mIsPrimaryDriver, mCurrentDateUtc);
    }

    @Override
    public void onLoadFinished(final Loader<LogViewData> loader, final LogViewData logViewData)
    {
        // A null result is ignored, so the loading indicator from the request stays on and the
        // stored data stays as it was.
        if(logViewData != null)
        {
            // Sets the edit-screen flag on the graph data before storing or showing it, so every
            // redraw from mLogViewData has it.
            logViewData.getDriverGraphData().setLogEditScreenMode(isLogEditScreenMode());

            mLogViewData = logViewData;
            // Keeps the presenter's date and lookback in step with what the loader loaded, for the
            // editors, certification and the disabled-option checks.
            mCurrentDateUtc = logViewData.getDriverGraphData().getDateUtc();
            mMaxDaysBackForRule = logViewData.getDriverGraphData().getCurrentDaily().getLogDisplayDays();

            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run()
                {
                    mView.showLogViewData(logViewData);
                    mView.showCertifyCounter(logViewData.getCertifyCount());
                    mView.showUnidentified(logViewData.isShowUnidentified());
                    mView.setLoading(false);
                    // Reselects the tab remembered by tabSelected, so a reload keeps the user's
                    // tab.
                    mView.selectTab(mSelectedTabPosition);
                    Logger.get().d(LOG_TAG, String.format(Locale.US,
                            "onLoadFinished(): mCurrentDateUtc=%1$s, Wait display time = %2$.6f s",
                            mCurrentDateUtc, mPresenterDisplayPerformanceTimer.getElapsedTimeAtThisPointFromStart()));
                }
            });
        }
    }

    @Override
    public void onLoaderReset(Loader<LogViewData> loader)
    {
    }

    @Override
    public int getDayStartHour() {
        return mDayStartHour;
    }

    @Override
    public boolean isOperatingZoneCanadian() {
        // Returns false until the first load has finished.
        return mLogViewData != null && mLogViewData.isOperatingZoneCanadian();
    }

    @Override
    public void onDestroyed() {
    }

    @Override
    public DriverSession getDriverLogSession() {
        return mDriverSession;
    }
}
