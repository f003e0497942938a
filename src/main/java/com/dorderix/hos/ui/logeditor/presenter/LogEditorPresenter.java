/*
 * Presents a driver-log editing screen: a LogEditorDailyDataLoader supplies each day's
 * LogEditorData, view requests come back through result() keyed by the REQUEST_ constants, and
 * view calls are queued through mViewManager while validation and violation updates run on
 * mBackgroundHandler. Saving is a chain: validateEditedEntries computes and checks HOS for the log
 * period, doHosViolationRemarkUpdate lists the violation changes, the confirmed
 * REQUEST_CHANGE_VIOLATIONS result applies them and may ask for vehicle, trailer and distance, and
 * save() writes mobile-audit entries and opens previous-day certification. Drive segments can also
 * be moved into the co-driver's log. mCommandProcessing keeps save and cancel disabled across
 * reloads while a command runs.
 */
package com.dorderix.hos.ui.logeditor.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IDiagnosticMalfunctionDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IInspectionDriverLogEntry;
import com.dorderix.driverlog.contract.IMobileAuditDriverLogEntry;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationDriverLogEntry;
import com.dorderix.driverlog.contract.IViolationEndDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDisplayInfo;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryEdit;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.gson.IMobileAuditGson;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.contract.logdayscalc.IHosCalculationChangeResult;
import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.hos.contract.vehicleselect.VehicleTrailerDistance;
import com.dorderix.hos.ui.HosViewItemActivity;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logeditor.ILogEditorContract;
import com.dorderix.hos.ui.logeditor.model.LogEditorData;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.utility.thread.MainHandler;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.hos.view.CertifyPreviousDayLogsActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.IViewAction;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.DriverSession;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

public class LogEditorPresenter extends BasePresenter<ILogEditorContract.View> implements ILogEditorContract.Presenter,
        LoaderManager.LoaderCallbacks<LogEditorData>

{
    private static final String LOG_TAG = LogEditorPresenter.class.getSimpleName();

    /**
     * Intent extra keys read in result() for REQUEST_VEHICLE_TRAILER_DISTANCE; each is the class
     * simple name plus a suffix, e.g. "LogEditorPresenter.KEY_SERIAL_NUMBER".
     */
    public static final String KEY_SERIAL_NUMBER = LogEditorPresenter.class.getSimpleName() + ".KEY_SERIAL_NUMBER";
    public static final String KEY_VEHICLE_ID = LogEditorPresenter.class.getSimpleName() + ".KEY_VEHICLE_ID";

    /**
     * Loader id given to initLoader in start(); only this one loader is created, so initLoader
     * reuses it on later calls.
     */
    private static final int DAILY_DATA_CALCULATION = 1;
    /**
     * The application context rather than the passed context is kept, and it is used for both
     * loaders and every resource string lookup.
     */
    private final Context mApplicationContext;
    /**
     * Picks which log is edited: mDriverLog is resolved with this flag and mCoDriverLog with its
     * negation, so the two always refer to different logs.
     */
    private final boolean mIsPrimaryDriver;
    /**
     * Starts as the constructor argument and is then replaced by the date of each loaded
     * LogEditorData, so it follows the loader's previous/next navigation.
     */
    private DTDateTime mCurrentDateUtc;
    /**
     * Assigned only in start(); updateLogViewData, date navigation, result() and reassignment all
     * call it, so start() or hideNotEditableEvents must run first.
     */
    private LogEditorDailyDataLoader mLoader;
    /**
     * Set from getLogDisplayDays() in onLoadFinished and stays 0 before the first load, in which
     * case the previous-day option is disabled for any day up to today.
     */
    private int mMaxDaysBackForRule;
    /**
     * Starts at 3 and is cycled 3 to 2 to 1 to 3 by switchLogEditView; the view reads it through
     * getLogEditMode.
     */
    private int mLogEditMode; //user selected switch view mode
    /**
     * Raised after a drive segment is reassigned; the next onLoadFinished shows the accepted
     * dialog once and lowers it again.
     */
    private boolean mIsDriveEventReassigned = false;
    /**
     * Once a reassignment is stored, save() offers the co-driver dialog instead of finishing, and
     * onDestroyed also clears mobile edits from the co-driver log.
     */
    private boolean mNeedToSaveCoDriverLog = false;
    /**
     * Captured by getNonCertifiedDatesBeforeEdits and passed on to HOSProcessor by
     * certifyPreviousDayLogs, next to the edited dates.
     */
    private List<DTDateTime> mNonCertifiedDatesListBeforeEdits;
    /**
     * Holds the entries given to reassignDriverSegmentToCoDriver; the confirmed violation change
     * turns each into vehicle events before saving.
     */
    private List<IDriverLogEntry> mReassignedDriverLogEntryList = new ArrayList<>();
    /**
     * Built by setReassignedDriverLogEntries and read in the REQUEST_CHANGE_VIOLATIONS handler,
     * both for vehicle events and to decide whether the distance dialog may be shown.
     */
    private List<IDriverLogEntry> mAssignedDriverLogEntryList;
    /**
     * Filled from the vehicle/trailer/distance result; save() writes it into duty status entries
     * only when it is above 0, so the default 0 leaves them untouched.
     */
    private long mSerialNumber;
    private String mVehicleId;

    // view requests
    private static final int REQUEST_VIEW_ITEM_CODE = 1;
    /**
     * Request codes passed to the view with each dialog or editor and matched again in result();
     * they are separate from the loader id even where the values coincide.
     */
    private static final int REQUEST_UPDATE_ENTRY = 2;
    private static final int REQUEST_ADD_ENTRY_SELECTED = 3;
    private static final int REQUEST_ADD_ENTRY_CREATED = 4;
    /**
     * Sent with the cancel confirmation; its result either finishes the screen or re-enables the
     * buttons.
     */
    private static final int REQUEST_CANCEL_EDIT = 5;
    private static final int REQUEST_CHANGE_VIOLATIONS = 6;
    private static final int REQUEST_VEHICLE_TRAILER_DISTANCE = 7;
    /**
     * Sent with the validation check list; an OK result continues to doHosViolationRemarkUpdate.
     */
    private static final int REQUEST_VALIDATION_CHECK = 8;
    private static final int REQUEST_REMOVE_ENTRY = 9;

    /**
     * Latest loaded data; cancel() and onDestroyed test isEditsExist() on it, and
     * hideNotEditableEvents replaces it directly with a synchronous load.
     */
    private LogEditorData mLogEditorData;
    /**
     * Set by validateEditedEntries on the background thread; doHosViolationRemarkUpdate reads the
     * pending changes from it, so it needs a prior validation run.
     */
    private IHosCalculationChangeResult mLogDaysHosCalculationResult;
    /**
     * Raised by validateEditedEntries and cancel() and lowered when their result arrives or save()
     * ends; onLoadFinished keeps save and cancel disabled while it is true.
     */
    private boolean mCommandProcessing;
    /**
     * Filled by the REQUEST_CHANGE_VIOLATIONS handler from getDriverLogEntries(null, 4, true);
     * save() iterates it and therefore relies on that handler having run.
     */
    private List<IDriverLogEntry> mAllModifiedEntries;

    private final IHos mHos;
    private final IDriverLogEntryHolder mDriverLogEntryHolder;
    private final IDriverLogUtils mDriverLogUtils;
    private final Driver mCoDriver;
    private final LoginApplication mLoginApplication;
    private final IPortableIoC mContainer;
    private final IDriverLog mDriverLog;
    private final IDriverLog mCoDriverLog;
    private final VehicleApplication mVehicleApplication;
    private final IPubSub mPubSub;

    /**
     * The five pending lists start empty so the apply loops in result() do nothing until
     * doHosViolationRemarkUpdate swaps in the lists from the calculation result.
     */
    private List<IViolationDriverLogEntry> mViolationsToAdd;
    private List<IViolationEndDriverLogEntry> mViolationEndsToAdd;
    private List<IViolationDriverLogEntry> mViolationsToDelete;
    private List<IRemarkDriverLogEntry> mRemarksToAdd;
    private List<IRemarkDriverLogEntry> mRemarksToDelete;
    /**
     * Distinct local day starts of all modified entries, rebuilt in the change-violations handler;
     * used for the vehicle/trailer check, handed to HOSProcessor and recorded by onDestroyed.
     */
    private List<DTDateTime> mDatesModifiedList;
    /**
     * Set at the end of save(); when still false, onDestroyed clears mDatesModifiedList so the
     * closing log-edited entry carries no dates.
     */
    private boolean mDatesModifiedListUpdated;
    /**
     * Worker thread started in the constructor and stopped from the main thread at the end of
     * onDestroyed's posted work.
     */
    private final BackgroundHandler mBackgroundHandler;

    /**
     * Resolves all collaborators from the container and posts a log-edited entry with argument 0
     * and no dates; onDestroyed later posts the matching entry with argument 1 and the modified
     * dates.
     */
    public LogEditorPresenter(Context context, boolean isPrimaryDriver, DTDateTime initialDateUtc)
    {
        super();

        mApplicationContext = context.getApplicationContext();
        mIsPrimaryDriver = isPrimaryDriver;
        mCurrentDateUtc = initialDateUtc;
        // Initial mode 3 is the first value of the cycle in switchLogEditView.
        mLogEditMode = 3;

        mContainer = Container.getInstance();
        mVehicleApplication = VehicleApplication.getInstance();
        mLoginApplication = LoginApplication.getInstance();
        IDriverLogManager driverLogManager = mContainer.resolve(IDriverLogManager.class);
        mHos = mContainer.resolve(IHos.class);
        mDriverLogEntryHolder = mContainer.resolve(IDriverLogEntryHolder.class);
        mDriverLogUtils = mContainer.resolve(IDriverLogUtils.class);

        mDriverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);
        mCoDriverLog = driverLogManager.getDriverLog(!mIsPrimaryDriver);
        // May be null when no co-driver is logged in; isCoDriverPasswordValid tests getCoDriver()
        // before using the password.
        mCoDriver = mLoginApplication.getCoDriver();
        mPubSub = mContainer.resolve(IPubSub.class);
        mViolationsToAdd = new ArrayList<IViolationDriverLogEntry>();
        mViolationEndsToAdd = new ArrayList<IViolationEndDriverLogEntry>();
        mViolationsToDelete = new ArrayList<IViolationDriverLogEntry>();
        mRemarksToAdd = new ArrayList<IRemarkDriverLogEntry>();
        mRemarksToDelete = new ArrayList<IRemarkDriverLogEntry>();
        mDatesModifiedList = new ArrayList<DTDateTime>(); //these are dates for days with edits/added
        mDatesModifiedListUpdated = false;
        mCommandProcessing = false;

        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        // The thread is started before the first post so the log-edited entry has a running
        // handler to execute on.
        mBackgroundHandler.start();
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // log event
                mDriverLogUtils.createDriverLogEditedDriverLogEntry(mDriverLog, DTDateTime.now(),
                        0, null);
            }
        });
    }

    /**
     * Always true here; the value is passed to the certify loader and stamped on every loaded
     * LogEditorData.
     */
    @Override
    public boolean isLogEditScreenMode()
    {
        return true;
    }

    /**
     * Marks the loader's content as changed so it reloads and onLoadFinished redraws the view.
     */
    @Override
    public void updateLogViewData()
    {
        mLoader.onContentChanged();
    }

    /**
     * Runs DailyCertifyDataLoader.loadInBackground synchronously on the calling thread and keeps
     * the list for certifyPreviousDayLogs.
     */
    @Override
    public void getNonCertifiedDatesBeforeEdits()
    {
       // Just loading the dates for logEditScreenMode
        mNonCertifiedDatesListBeforeEdits =  new CertifyPreviousDayLogsActivity.DailyCertifyDataLoader(mApplicationContext,
                mDriverLog, mIsPrimaryDriver, isLogEditScreenMode()).loadInBackground();
    }

    /**
     * Only entries implementing IDriverLogEntryEdit open the editor; others are ignored without
     * any view call. An entry with record status 3 is passed as the same object, any other status
     * as its clone().
     */
    @Override
    public void showDriverLogEntryEditor(IDriverLogEntry logEntry)
    {
        if (logEntry instanceof IDriverLogEntryEdit)
        {
            final IDriverLogEntry editDriverLogEntry = (((IDriverLogEntryEdit) logEntry).getRecordStatus() != 3) ? logEntry.clone() : logEntry;
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showDriverLogEntryEditor(REQUEST_UPDATE_ENTRY, editDriverLogEntry, ILogEditorContract.View.ACTION_UPDATE);
                }
            });
        }
    }

    /**
     * Same selection rules as showDriverLogEntryEditor, but opens in remove mode; result() treats
     * the REQUEST_REMOVE_ENTRY result exactly like an update.
     */
    @Override
    public void showLogEditorInRemoveUvaMode(IDriverLogEntry logEntry)
    {
        if (logEntry instanceof IDriverLogEntryEdit)
        {
            final IDriverLogEntry editDriverLogEntry = (((IDriverLogEntryEdit) logEntry).getRecordStatus() != 3) ? logEntry.clone() : logEntry;
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showDriverLogEntryEditor(REQUEST_REMOVE_ENTRY, editDriverLogEntry, ILogEditorContract.View.ACTION_REMOVE);
                }
            });
        }
    }

    /**
     * The selection result returns as REQUEST_ADD_ENTRY_SELECTED, where result() timestamps the
     * holder's entry and opens the editor on it.
     */
    @Override
    public void showNewDriverLogEntrySelection()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showNewDriverLogEntrySelection(REQUEST_ADD_ENTRY_SELECTED);
            }
        });
    }

    @Override
    public boolean isPrimaryDriver()
    {
        return mIsPrimaryDriver;
    }

    @Override
    public Driver getCoDriver()
    {
        return mCoDriver;
    }

    @Override
    public DTDateTime getCurrentDateUtc()
    {
        return mCurrentDateUtc;
    }

    /**
     * Shows loading at once; the loader moves the date and onLoadFinished clears loading and takes
     * the new date into mCurrentDateUtc.
     */
    @Override
    public void selectPreviousDate()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setLoading(true);
            }
        });
        mLoader.selectPreviousDate();
    }

    @Override
    public void selectNextDate()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setLoading(true);
            }
        });
        mLoader.selectNextDate();
    }

    @Override
    public int getLogEditMode()
    {
        return mLogEditMode;
    }

    /**
     * Collects menu option ids to disable: 5 and 6 from the shown day against the local current
     * date, 7 and 8 from the visible window in seconds. Example: startDaySeconds 0, endDaySeconds
     * 86400 and fullDaySeconds 86400 disable both 7 and 8.
     */
    private List<Integer> getDisabledLogOptionIds(int startDaySeconds, int endDaySeconds,
                                                  int fullDaySeconds)
    {

        List<Integer> disabledOptionIds = new ArrayList<>();

        // Both dates are converted to local time so the day comparisons below use the driver's day
        // boundaries at dayStartHour.
        DTDateTime currentDateTime = DTUtils.toLocal(DTDateTime.now());
        DTDateTime currentDateForNonEdit = DTUtils.toLocal(mCurrentDateUtc);

        final int dayStartHour = getDayStartHour();

        // If the log date is the current date, disable the next day option

        if (currentDateForNonEdit.isSameDate(currentDateTime, dayStartHour) ||
            currentDateForNonEdit.isGreaterDate(currentDateTime,dayStartHour))
        {
            // Option 6 is disabled when the shown log day is today or a later day.
            disabledOptionIds.add(6);
        }

        // If the log date is the oldest possible date for the rule then disable the prev day option
        DTDateTime lessEqDate = currentDateTime.getDateOffsetByDays(-mMaxDaysBackForRule);
        // Example: with mMaxDaysBackForRule 14, lessEqDate is 14 days before now, and a shown day
        // on or before that date disables option 5.
        if ( currentDateForNonEdit.isLessEqDate(lessEqDate, dayStartHour))
        {
            disabledOptionIds.add(5);
        }
        // Option 7 is disabled once the window begins at or before second 0 of the day.
        if (startDaySeconds <= 0)
        {
            disabledOptionIds.add(7);
        }
        // Option 8 is disabled once the window end reaches or passes the full day length.
        if (endDaySeconds >= fullDaySeconds)
        {
            disabledOptionIds.add(8);
        }

        return disabledOptionIds;
    }

    /**
     * The disabled list is computed on the calling thread before queueing, so the queued view call
     * uses the state at request time.
     */
    @Override
    public void showHosLogViewMenu(int startDaySeconds, int endDaySeconds, int fullDaySeconds)
    {
        // Determine disabled menu item IDs
        final List<Integer> disabledOptionIds = getDisabledLogOptionIds(startDaySeconds,  endDaySeconds,  fullDaySeconds);

        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showHosLogViewMenu(REQUEST_VIEW_ITEM_CODE, disabledOptionIds);
            }
        });
    }

    /**
     * Cycles 3 to 2, 2 to 1 and 1 to 3; any other value is left as is. The view is redrawn from
     * the current mLogEditorData without a reload.
     */
    @Override
    public void switchLogEditView()
    {
        switch (mLogEditMode)
        {
            case 3:
                mLogEditMode = 2;
                break;
            case 2:
                mLogEditMode = 1;
                break;
            case 1:
                mLogEditMode = 3;
                break;
        }
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showLogEditorData(mLogEditorData);
            }
        });
    }

    /**
     * Each zoom and hour-step method only queues one graph call on the view; result() also reaches
     * them through the view-item menu.
     */
    @Override
    public void zoomFullDay()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showFullDayGraph();
            }
        });
    }

    @Override
    public void zoomSixHours()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showSixHoursGraph();
            }
        });
    }

    @Override
    public void zoomEightHours()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showEightHoursGraph();
            }
        });
    }

    @Override
    public void zoomTwelveHours()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showTwelveHoursGraph();
            }
        });
    }

    @Override
    public void previousHour()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showPreviousHourGraph();
            }
        });
    }

    @Override
    public void nextHour()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showNextHourGraph();
            }
        });
    }

    /**
     * Single entry point for every view result; the request code selects the branch and most
     * branches act only on Activity.RESULT_OK.
     */
    @Override
    public void result(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case REQUEST_VIEW_ITEM_CODE:
            {
                // Menu results need both RESULT_OK and an Intent; a missing Intent or an unknown
                // item code does nothing.
                if (Activity.RESULT_OK == resultCode && null != data)
                {
                    // create the action based on the item
                    int viewItemCode = data.getIntExtra("com.pelrarel.ignition.HOS.View.HosViewItemActivity.VIEW_ITEM_CODE", 0);

                    // execute the action
                    switch (viewItemCode)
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
            }
            case REQUEST_ADD_ENTRY_SELECTED:
            {
                // Only the result code is checked. The holder's entry gets a timestamp one minute
                // after the UTC start of the current log day, computed with the driver log's day
                // start hour.
                if (Activity.RESULT_OK == resultCode)
                {
                    // create the empty entry
                    IDriverLogEntry driverLogEntry = mDriverLogEntryHolder.getEntry();
                    driverLogEntry.setTimestamp(DTUtils.getDayStartInUtc(mCurrentDateUtc, mDriverLog.getDayStartHour()).
                            getDateOffsetByMinutes(1));
                    // and show the driver edit log screen
                    mViewManager.withViewQueued(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The editor is given the holder's entry again, now timestamped, under
                            // REQUEST_ADD_ENTRY_CREATED so the add result returns to the branch
                            // below.
                            mView.showDriverLogEntryEditor(REQUEST_ADD_ENTRY_CREATED, mDriverLogEntryHolder.getEntry(), ILogEditorContract.View.ACTION_ADD);
                        }
                    });
                }
                break;
            }
            // Remove, add and update results share one path: an accepted edit reloads the day and
            // turns save on.
            case REQUEST_REMOVE_ENTRY:
            case REQUEST_ADD_ENTRY_CREATED:
            case REQUEST_UPDATE_ENTRY:
            {
                if (Activity.RESULT_OK == resultCode)
                {
                    mLoader.onContentChanged();
                    mViewManager.withViewQueued(new Runnable()
                    {
                        @Override
                        public void run() {
                            mView.enableSave(true);
                        }
                    });
                }
                break;
            }
            case REQUEST_CHANGE_VIOLATIONS:
            {
                if (Activity.RESULT_OK == resultCode)
                {
                    // On confirmation the work moves to the background thread: each pending
                    // violation and remark is stamped with record status 3, the current time, edit
                    // action 1 for adds or 2 for deletes and this driver's sid, then added with
                    // argument 4.
                    mBackgroundHandler.post(new Runnable()
                    {
                        @Override
                        public void run() {
                            // Entries that do not implement IDriverLogEntryEdit are skipped in all
                            // four loops and never reach the log.
                            for (IViolationDriverLogEntry violationDriverLogEntry : mViolationsToAdd)
                            {
                                if (violationDriverLogEntry instanceof IDriverLogEntryEdit)
                                {
                                    final IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit) violationDriverLogEntry;
                                    driverLogEntryEdit.setRecordStatus(3);
                                    driverLogEntryEdit.setEditedTime(DTDateTime.now());
                                    driverLogEntryEdit.setEditAction(1);
                                    driverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
                                    mDriverLog.addDriverLogEntry(violationDriverLogEntry, 4);
                                }
                            }
                            for (IViolationDriverLogEntry violationDriverLogEntry : mViolationsToDelete)
                            {
                                if (violationDriverLogEntry instanceof IDriverLogEntryEdit)
                                {
                                    final IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit) violationDriverLogEntry;

                                    driverLogEntryEdit.setRecordStatus(3);
                                    driverLogEntryEdit.setEditedTime(DTDateTime.now());
                                    driverLogEntryEdit.setEditAction(2);
                                    driverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
                                    mDriverLog.addDriverLogEntry(violationDriverLogEntry, 4);
                                }
                            }
                            for (IRemarkDriverLogEntry remarkDriverLogEntry : mRemarksToAdd)
                            {
                                if (remarkDriverLogEntry instanceof IDriverLogEntryEdit)
                                {
                                    final IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit) remarkDriverLogEntry;
                                    driverLogEntryEdit.setRecordStatus(3);
                                    driverLogEntryEdit.setEditedTime(DTDateTime.now());
                                    driverLogEntryEdit.setEditAction(1);
                                    driverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
                                    mDriverLog.addDriverLogEntry(remarkDriverLogEntry, 4);
                                }
                            }
                            for (IRemarkDriverLogEntry remarkDriverLogEntry : mRemarksToDelete)
                            {
                                if (remarkDriverLogEntry instanceof IDriverLogEntryEdit)
                                {
                                    final IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit) remarkDriverLogEntry;
                                    driverLogEntryEdit.setRecordStatus(3);
                                    driverLogEntryEdit.setEditedTime(DTDateTime.now());
                                    driverLogEntryEdit.setEditAction(2);
                                    driverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
                                    mDriverLog.addDriverLogEntry(remarkDriverLogEntry, 4);
                                }
                            }

                            // The vehicle events are created once the user has confirmed the
                            // violation changes.
                            if (mReassignedDriverLogEntryList.size() > 0)
                            {
                                // Vehicle events for drive segments moved to the co-driver are
                                // made only now, after the violation changes were accepted.
                                createDisassociationAssociationVehicleEventsForReassignedEvents();
                            }

                            // The assigned list comes from setReassignedDriverLogEntries; its
                            // entries get association events by their duty status.
                            if (mAssignedDriverLogEntryList.size() > 0)
                            {
                                createAssociationDisassociationVehicleEventsForAssignedEvents();
                            }

                            // Filled allModifiedEntries takes in the manual and hidden entries
                            mAllModifiedEntries = mDriverLog.getDriverLogEntries
                                    (null, 4, true);

                            // extract all the timestamps that have manual entries
                            Set<Long> entryTimestampSet = new HashSet<Long>();
                            // Each modified entry's timestamp is turned into the millisecond start
                            // of its local log day. Example: entries at 08:00 and 17:00 on the
                            // same local day with day start hour 0 both map to that day's 00:00,
                            // giving one date. The HashSet keeps dates distinct but not in order.
                            for (int i = 0; i < mAllModifiedEntries.size(); i++)
                            {
                                DTDateTime entryStart = DTUtils.toLocal(mAllModifiedEntries.get(i).getTimestamp());
                                entryStart = entryStart.getDayStart(getDayStartHour());
                                long entryTimestamp = entryStart.getTime();
                                entryTimestampSet.add(entryTimestamp);
                            }
                            // Convert the dates to distinct dates array
                            Long[] entryTimestampArray = entryTimestampSet.toArray(new Long[0]);
                            // Cleared before refilling so a repeated confirmation does not keep
                            // dates from an earlier pass.
                            mDatesModifiedList.clear();

                            for (long entryTimestamp : entryTimestampArray)
                            {
                                DTDateTime dateTime = new DTDateTime(entryTimestamp);
                                mDatesModifiedList.add(dateTime);
                            }

                            // Check to see if we need to show Vehicle Trailer Distance dialog if we have any driving segments
                            List<VehicleTrailerDistance> vehicleTrailerDistances = getVehicleTrailerDistanceNeeded(mDatesModifiedList);

                            // The vehicle/trailer/distance dialog is shown only when some day
                            // needs data and no assignment or reassignment events were made;
                            // otherwise save() runs straight away on the background thread.
                            if  (!vehicleTrailerDistances.isEmpty() && mAssignedDriverLogEntryList.isEmpty()
                            &&   mReassignedDriverLogEntryList.isEmpty())
                            {
                                mViewManager.withViewQueued(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        mView.showVehicleTrailerDistanceSelect(REQUEST_VEHICLE_TRAILER_DISTANCE,
                                                vehicleTrailerDistances, mIsPrimaryDriver);
                                    }
                                });
                            }
                            else
                            {
                                save();
                            }
                        }
                    });
                }
                // else canceled and do nothing / user elects not to continue
                else
                {
                    // A declined change list re-enables save and cancel and leaves the log as it
                    // was.
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.setLoading(false);
                            mView.enableSave((true));
                            mView.enableCancel(true);
                        }
                    });

                }
                // Lowered in both branches as soon as the result is handled, while the accepted
                // branch's posted work may still be running.
                mCommandProcessing = false;
                break;
            }
            // An accepted cancel only finishes the screen with RESULT_CANCELED; onDestroyed
            // removes mobile-edited entries when the loaded data reports edits.
            case REQUEST_CANCEL_EDIT:
            {
                if (Activity.RESULT_OK == resultCode)
                {
                    // exit without saving
                    mViewManager.withViewQueued(new Runnable()
                    {
                        @Override
                        public void run() {
                            mView.setLoading(false);
                            mView.finishDisplay(Activity.RESULT_CANCELED);
                        }
                    });
                }
                // else canceled and do nothing / user elects not to continue
                else
                {
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.setLoading(false);
                            mView.enableSave((true));
                            mView.enableCancel(true);
                        }
                    });
                }
                mCommandProcessing = false;
                break;
            }
            case REQUEST_VEHICLE_TRAILER_DISTANCE:
            {
                if (Activity.RESULT_OK == resultCode)
                {
                    // The serial number defaults to 0 when the extra is absent, which keeps save()
                    // from writing vehicle data.
                    mSerialNumber = data.getLongExtra(KEY_SERIAL_NUMBER,0);
                    mVehicleId = data.getStringExtra(KEY_VEHICLE_ID);
                    save();
                }
                else if (Activity.RESULT_CANCELED == resultCode)
                {
                    // A cancelled dialog drops the mobile-edited entries and reloads, yet save()
                    // still runs over mAllModifiedEntries gathered before the removal.
                    mDriverLog.removeMobileEditedDriverLogEntries();
                    mLoader.onContentChanged();
                    save();
                }
                else
                {
                    // Any other result code saves without vehicle data.
                    save();
                }
                break;
            }
            case REQUEST_VALIDATION_CHECK:
            {
                if (Activity.RESULT_OK == resultCode)
                {
                    // An accepted validation check goes on to the violation change list on the
                    // thread delivering the result.
                    doHosViolationRemarkUpdate();
                }
                // else canceled and do nothing / user elects not to continue
                else
                {
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.setLoading(false);
                            mView.enableSave((true));
                            mView.enableCancel(true);
                        }
                    });
                }
                mCommandProcessing = false;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Copies the five pending lists from mLogDaysHosCalculationResult and builds one
     * ViolationChangeInfo per violation, added ones flagged true and deleted ones false, with its
     * timestamp and title. Each violation must also implement IDisplayInfo for the cast. The list
     * is shown even when empty, and its result arrives as REQUEST_CHANGE_VIOLATIONS.
     */
    private void doHosViolationRemarkUpdate()
    {
        // the user accepted the changes

        mViolationsToAdd =  mLogDaysHosCalculationResult.getViolationsToAdd();
        mViolationEndsToAdd = mLogDaysHosCalculationResult.getViolationEndsToAdd();
        mViolationsToDelete =  mLogDaysHosCalculationResult.getViolationsToDelete();
        mRemarksToAdd =  mLogDaysHosCalculationResult.getRemarksToAdd();
        mRemarksToDelete =  mLogDaysHosCalculationResult.getRemarksToDelete();

        final List<ViolationChangeInfo> violationChangeInfoList = new ArrayList<>();
        for (IViolationDriverLogEntry violationEntry :  mViolationsToAdd)
        {
            violationChangeInfoList.add(new ViolationChangeInfo(
                    violationEntry.getTimestamp(),
                    ((IDisplayInfo) violationEntry).getTitleLabel(),
                    true));
        }
        for (IViolationDriverLogEntry violationEntry : mViolationsToDelete)
        {
            violationChangeInfoList.add(new ViolationChangeInfo(
                    violationEntry.getTimestamp(),
                    ((IDisplayInfo) violationEntry).getTitleLabel(),
                    false));
        }

        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run() {
                mView.showViolationChangeList(REQUEST_CHANGE_VIOLATIONS, violationChangeInfoList);
            }
        });
    }



    /**
     * Returns one VehicleTrailerDistance per modified day still missing something; a day is
     * skipped only when it has log activity, a trailer, and, if driving was added by an edit, a
     * vehicle entry.
     */
    private List<VehicleTrailerDistance> getVehicleTrailerDistanceNeeded(List<DTDateTime> modifiedDatesList)
    {
        List<VehicleTrailerDistance> vehicleTrailerDistances = new ArrayList<>();

        Iterator<DTDateTime> modifiedDates = modifiedDatesList.iterator();

        while (modifiedDates.hasNext())
        {
            final DTDateTime logDate = modifiedDates.next();
            final int dayStartHour = getDayStartHour();
            // The stored dates are local day starts, so the window is rebuilt from local start and
            // end and converted back to UTC for the log queries.
            DTDateTime startTimestamp = DTUtils.fromLocal(logDate.getDayStart(dayStartHour));
            DTDateTime endTimestamp = DTUtils.fromLocal(logDate.getDayEnd(dayStartHour));

            boolean isDriving = false;
            boolean isDrivingAdded = false;

            // Type 41 entries in the window: any with duty status 2 sets isDriving, and one that
            // also has edit action 1 sets isDrivingAdded.
            List<IDriverLogEntry> dutyStatusEntries = mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                    new Integer[]{41}, startTimestamp, endTimestamp, 4,true);

            for (IDriverLogEntry entry : dutyStatusEntries)
            {
                if (entry instanceof IDutyStatusDriverLogEntry
                        && ((IDutyStatusDriverLogEntry) entry).getDutyStatus() == 2)
                {
                    isDriving = true;
                    // driving status entry added by an edit
                    if (entry instanceof IDutyStatusDriverLogEntryEdit &&
                       ((IDutyStatusDriverLogEntryEdit) entry).getEditAction() == 1)
                    {
                        isDrivingAdded = true;
                    }
                }
            }

            // Log activity counts as absent only when there is no type 62 entry, the driver was
            // not ELD logged in at the day start, and the exclusive-range query for type 64 is
            // also empty.
            boolean isLogActivityPresent = true;

            List<IDriverLogEntry> driverEntries = mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                           62, startTimestamp, endTimestamp);

            if (driverEntries.isEmpty() && !mDriverLog.isDriverEldLoggedIn(startTimestamp))
            {
                driverEntries = mDriverLog.getDriverLogEntriesBetweenTimes(
                        64, startTimestamp, endTimestamp);

                if (driverEntries.isEmpty())
                {
                    isLogActivityPresent = false;
                }
            }

            // The single & on booleans evaluates both sides but gives the same result as &&.
            boolean isDrivingOnly = isDriving & !isLogActivityPresent;

            boolean isTrailerPresent = false;


            // Type 45 and 71 entries are read with arguments -2 and false; a remark of remark type
            // 13 or an inspection whose isTrailer() is true marks a trailer as present.
            driverEntries = mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                    new Integer[]{45, 71}, startTimestamp, endTimestamp,
                    -2, false);

            for (IDriverLogEntry entry : driverEntries)
            {
                if (entry instanceof IRemarkDriverLogEntry)
                {
                    int remarkType = ((IRemarkDriverLogEntry) entry).getRemarkType();
                    if (remarkType == 13)
                    {
                        isTrailerPresent = true;
                    }
                }
                if (entry instanceof IInspectionDriverLogEntry)
                {
                    if (((IInspectionDriverLogEntry) entry).isTrailer())
                    {
                        isTrailerPresent = true;
                    }
                }
            }

            // A trailer selection is needed only on days with driving and no trailer found.
            boolean isTrailerSelectNeeded = isDriving & !isTrailerPresent;


            List<IDriverLogEntry> vehicleEntries =  mDriverLog.getDriverLogEntriesBetweenTimesInclusive(
                    44, startTimestamp, endTimestamp);

            // Any type 44 entry in the window counts as a vehicle selection.
            boolean isVehicleSelected = vehicleEntries.size() > 0;

            // Nothing is needed for the day when there is log activity, a trailer and, for added driving, a vehicle
            if (!(isLogActivityPresent && isTrailerPresent && (!isDrivingAdded || isVehicleSelected))){


                // Example: a day with activity and a trailer whose driving was added without a
                // vehicle gives true && true && (false || false), negated to true, so it is added
                // with isDrivingAdded true and isVehicleSelected false. A day without driving or a
                // trailer is added with isTrailerSelectNeeded false.
                vehicleTrailerDistances.add(new VehicleTrailerDistance(
                        logDate,
                        isDrivingOnly,
                        isTrailerSelectNeeded,
                        isDrivingAdded,
                        isLogActivityPresent,
                        isTrailerPresent,
                        isVehicleSelected));
            }
        }
        return vehicleTrailerDistances;
    }

    /**
     * Writes a mobile-audit entry for each edited entry in mAllModifiedEntries, stores vehicle
     * data and geo tags, commits the mobile edits, syncs the driver session, then finishes the
     * view and starts certification. Edit action 1 records only the updated JSON, 2 only the
     * original, 3 both, any other value none.
     */
    @Override
    public void save()
    {
        final GsonBuilder gsonBuilder = new GsonBuilder();
        // The Gson adapters come from IMobileAuditGson and are set up for this driver's id before
        // the builder is created.
        mContainer.resolve(IMobileAuditGson.class).addAdapters(gsonBuilder, mDriverLog.getDriverId());
        final Gson gson = gsonBuilder.create();
        IDriverLogEntryFactory driverLogEntryFactory = mContainer.resolve(IDriverLogEntryFactory.class);
        List<IMobileAuditDriverLogEntry> mobileAuditEntriesToSave = new ArrayList<IMobileAuditDriverLogEntry>();
        for (IDriverLogEntry driverLogEntry : mAllModifiedEntries)
        {
            if (driverLogEntry instanceof IDriverLogEntryEdit)
            {
                IDriverLogEntryEdit driverLogEntryEdit = (IDriverLogEntryEdit)driverLogEntry;

                int eventType = driverLogEntry.getEventType();
                Class<?> eventTypeClass;
                // The declared type given to toJson picks which interface Gson serializes; event
                // types 41, 42 and 45 get their specific interfaces and all others the base
                // IDriverLogEntry.
                switch(eventType)
                {
                    case 41:
                        eventTypeClass = IDutyStatusDriverLogEntry.class;
                        break;
                    case 42:
                        eventTypeClass = IShipperInfoDriverLogEntry.class;
                        break;
                    case 45:
                        eventTypeClass = IRemarkDriverLogEntry.class;
                        break;
                    default:
                        eventTypeClass = IDriverLogEntry.class;
                        break;
                }
                int editAction = driverLogEntryEdit.getEditAction();
                String originalDriverLogEntryJson = "";
                String updatedDriverLogEntryJson = "";
                boolean shouldCreateMobileEdit = false;
                switch(editAction)
                {
                    case 1:
                        updatedDriverLogEntryJson = gson.toJson(driverLogEntry, eventTypeClass);
                        shouldCreateMobileEdit = true;
                        break;
                    case 2:
                        originalDriverLogEntryJson = gson.toJson(driverLogEntry, eventTypeClass);
                        shouldCreateMobileEdit = true;
                        break;
                    case 3:
                        // When getOriginalDriverLogEntry finds nothing, the original JSON stays an
                        // empty string and only the updated side is recorded.
                        IDriverLogEntry originalDriverLogEntry = mDriverLog.getOriginalDriverLogEntry(driverLogEntry);
                        if (null != originalDriverLogEntry)
                        {
                            originalDriverLogEntryJson = gson.toJson(originalDriverLogEntry, eventTypeClass);
                        }

                        updatedDriverLogEntryJson = gson.toJson(driverLogEntry, eventTypeClass);
                        shouldCreateMobileEdit = true;
                        break;
                    default:
                        Logger.get().d(LOG_TAG, String.format(Locale.US,
                                "doSave(): not creating a mobile edit driver log entry for eventType=%1$d, editAction=%2$d, log entry: %3$s",
                                eventType, editAction, driverLogEntry.toString()));
                        break;
                }

                if (shouldCreateMobileEdit)
                {
                    // An audit entry is created only when at least one JSON string is neither
                    // empty nor the literal {}; when both fail the check, only a debug line is
                    // logged.
                    boolean updatedDriverLogEntryNotEmpty = !StringUtils.isEmpty(updatedDriverLogEntryJson)
                            && !updatedDriverLogEntryJson.equals("{}") ? true : false;
                    boolean originalDriverLogEntryNotEmpty = !StringUtils.isEmpty(originalDriverLogEntryJson)
                            && !originalDriverLogEntryJson.equals("{}") ? true : false;
                    if (updatedDriverLogEntryNotEmpty || originalDriverLogEntryNotEmpty)
                    {
                        mobileAuditEntriesToSave.add(driverLogEntryFactory.createMobileAuditDriverLogEntry(DTDateTime.now(),
                                mDriverLog.getDriverId(), originalDriverLogEntryJson, updatedDriverLogEntryJson));
                    }
                    else
                    {
                        Logger.get().d(LOG_TAG, String.format(Locale.US,
                                "doSave(): updated and original driver log entry are both empty for eventType=%1$d, editAction=%2$d, log entry: %3$s",
                                eventType, editAction, driverLogEntry.toString()));
                    }
                }
            }

            // Save serial number and vehicle Id if its manually edited duty status log.
            if(driverLogEntry instanceof IDutyStatusDriverLogEntry){
                // Applies to every duty status entry in the list, edited or not, and only when a
                // serial number above 0 came from the distance dialog; the cast needs the concrete
                // DutyStatusDriverLogEntry class.
                if(mSerialNumber > 0){
                    ((DutyStatusDriverLogEntry) driverLogEntry).setSerialNumber(mSerialNumber);
                    ((DutyStatusDriverLogEntry) driverLogEntry).getEldAttributes().setVehicleId(mVehicleId);
                    mDriverLog.updateVehicleInformationDriverLogEntry(driverLogEntry);
                }
            }

            // Update the geoTag of the diagnostic entry.
            if(driverLogEntry instanceof IDiagnosticMalfunctionDriverLogEntry) {
                // Every diagnostic or malfunction entry in the list gets its geo tag updated with
                // argument true.
                mDriverLog.updateDriverLogEntryGeoTag(driverLogEntry, true);
            }

        }


        // now do the saves
        mDriverLog.updateMobileEditedDriverLogEntries();
        // Add the violation end entries and the mobile-audit entries to the log
        for (IViolationEndDriverLogEntry entry : mViolationEndsToAdd)
        {
            // Violation ends are added only after updateMobileEditedDriverLogEntries, followed by
            // the audit entries built in the loop above.
            mDriverLog.addDriverLogEntry(entry, true);
        }
        for (IMobileAuditDriverLogEntry entry : mobileAuditEntriesToSave)
        {
            mDriverLog.addDriverLogEntry(entry, true);
        }
        // Tells onDestroyed that a save happened, so the modified dates are kept for the closing
        // log-edited entry.
        mDatesModifiedListUpdated = true;


        // The session's selected duty status follows the log's current duty status entry; with no
        // such entry it falls back to status 0 at the current time, not auto-changed.
        final DriverSession driverSession = mLoginApplication.getDriverSessionById(mDriverLog.getDriverId());
        if (null != driverSession)
        {
            // Reflect the most recent duty status from the log in the driver session
            IDutyStatusDriverLogEntry currentDutyStatusDriverLogEntry = mDriverLog.getCurrentDutyStatusDriverLogEntry();
            if (null != currentDutyStatusDriverLogEntry)
            {
                driverSession.setSelectedDutyStatus(currentDutyStatusDriverLogEntry.getDutyStatus(),
                        currentDutyStatusDriverLogEntry.getTimestamp(), currentDutyStatusDriverLogEntry.isAutoChanged());
            }
            else
            {
                driverSession.setSelectedDutyStatus(0, DTDateTime.now(), false);
            }
        }


        // On the view, loading stops and DriverLogDataChanged is posted; after a reassignment a
        // dialog follows whose click finishes with KEY_CO_DRIVER_HAS_REASSIGNMENT_ENTRIES set,
        // otherwise the screen finishes with RESULT_OK.
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setLoading(false);
                mPubSub.post(new DriverLogDataChanged(mIsPrimaryDriver));

                if ( mNeedToSaveCoDriverLog)
                {
                    final DialogInterface.OnClickListener onDialogClickListener = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int button)
                        {
                            final Intent data = new Intent();
                            data.putExtra("KEY_CO_DRIVER_HAS_REASSIGNMENT_ENTRIES", true);
                            mView.finishDisplayWithData(Activity.RESULT_OK, data);
                        }
                    };

                    mViewManager.withViewQueued(new Runnable()
                    {
                        @Override
                        public void run() {
                            mView.showSaveCoDriverLogEditorAfterSavingDialog(onDialogClickListener);
                        }
                    });
                }
                else
                {
                    mView.finishDisplay(Activity.RESULT_OK);
                }
            }
        });

        // Certification is started right after the finishing view work is queued, not after it
        // runs.
        mCommandProcessing = false;
        certifyPreviousDayLogs();
    }

    /**
     * Gives HOSProcessor the pre-edit non-certified dates and the edited dates, then asks whatever
     * view is current to open certification with request code 2050 for this driver role.
     */
    private void certifyPreviousDayLogs() {

        final IHosUi hosUi = mContainer.resolve(IHosUi.class);
        final AppViewHandler handler = AppViewHandler.getInstance();
        HOSProcessor hosProcessor = HOSProcessor.getInstance();
        hosProcessor.setNonCertifiedDatesBeforeEdits(mNonCertifiedDatesListBeforeEdits);
        hosProcessor.setEditedDates(mDatesModifiedList);

        // Show the CertifyPreviousDayLogsActivity.
        handler.postToCurrentView(new IViewAction<IBaseContract.View>()
        {
           @Override
           public void execute(IBaseContract.View view)
           {
               hosUi.showCertifyPreviousDayLogsAfterAnEdit(view.getContext(), 2050, isPrimaryDriver());
           }
        });
    }

    /**
     * Disables the buttons, then on the background thread calculates HOS for the log period and
     * validates it. Any check items open the validation dialog, whose result comes back as
     * REQUEST_VALIDATION_CHECK; with none, the violation change list follows directly from the
     * background thread.
     */
    @Override
    public void validateEditedEntries()
    {
        mCommandProcessing = true;
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run() {
                mView.setLoading(true);
                mView.enableSave(false);
                mView.enableCancel(false);
            }
        });
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mLogDaysHosCalculationResult = mHos.hosCalculateForLogPeriod(
                        DTDateTime.now(), mDriverLog, 0);

                final List<ValidationCheckInfo> validationCheckInfoList =
                        mHos.validateForLogPeriod(DTDateTime.now(), mDriverLog, 0, mLogDaysHosCalculationResult);
                if (validationCheckInfoList.size() > 0)
                {
                    // Check to see if any entries are in violation
                    mViewManager.withViewQueued(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The scan stops at the first item in violation; inViolation only
                            // changes how the dialog is shown.
                            boolean inViolation = false;
                            Iterator<ValidationCheckInfo> iter = validationCheckInfoList.iterator();
                            while (iter.hasNext())
                            {
                                ValidationCheckInfo checkInfo = iter.next();
                                if (checkInfo.isInViolation())
                                {
                                    inViolation = true;
                                    break;
                                }
                            }
                            mView.showMobileEditorValidationCheck(REQUEST_VALIDATION_CHECK,
                                    validationCheckInfoList, inViolation);
                        }

                    });

                }
                else
                {
                    doHosViolationRemarkUpdate();
                }
            }
        });
    }

    /**
     * Disables the buttons and decides on the background thread: loaded data with edits asks for
     * confirmation, leaving mCommandProcessing raised until REQUEST_CANCEL_EDIT returns; without
     * edits the screen finishes at once.
     */
    @Override
    public void cancel()
    {
        mCommandProcessing = true;
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setLoading(true);
                mView.enableSave(false);
                mView.enableCancel(false);
            }
        });
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run() {
                if (mLogEditorData != null && mLogEditorData.isEditsExist())
                {
                    mViewManager.withViewQueued(new Runnable()
                    {
                        @Override
                        public void run() {
                            mView.setLoading(true);
                            mView.enableSave(false);
                            mView.enableCancel(false);
                            mView.showCancelConfirm(REQUEST_CANCEL_EDIT);
                        }
                    });
                }
                else
                {
                    mViewManager.withViewQueued(new Runnable()
                    {
                        @Override
                        public void run() {
                            mView.setLoading(false);
                            mView.finishDisplay(Activity.RESULT_CANCELED);
                        }
                    });
                    // Lowered only on the direct-finish path, since there is no dialog result to
                    // do it.
                    mCommandProcessing = false;
                }
            }
        });
    }

    /**
     * initLoader reuses an existing loader with the same id, so onCreateLoader and the initial
     * date apply only at first creation; the cast depends on onCreateLoader returning this loader
     * type.
     */
    @Override
    public void start(LoaderManager loader)
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setLoading(true);
            }
        });
        mLoader = (LogEditorDailyDataLoader) loader.initLoader(DAILY_DATA_CALCULATION, null, this);
    }

    //region LoaderManager.LoaderCallbacks<LogEditorData>
    @Override
    public Loader<LogEditorData> onCreateLoader(int id, Bundle args)
    {
        // The loader starts from mCurrentDateUtc and the role flag; later dates come from its own
        // navigation.
        return new LogEditorDailyDataLoader(mApplicationContext, mIsPrimaryDriver, mCurrentDateUtc);
    }

    /**
     * A null result is ignored and keeps the previous data. Otherwise the data, the current date
     * and the days-back limit are updated before the view is refreshed.
     */
    @Override
    public void onLoadFinished(Loader<LogEditorData> loader, final LogEditorData data)
    {
        if (data != null)
        {
            mLogEditorData= data;
            mLogEditorData.setLogEditScreenMode(isLogEditScreenMode());

            mCurrentDateUtc = mLogEditorData.getDateUtc();
            mMaxDaysBackForRule = mLogEditorData.getCurrentDaily().getLogDisplayDays();

            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    // While a command runs the reload must not re-enable the buttons, so they stay
                    // off and loading stays on.
                    if (mCommandProcessing)
                    {
                        mView.enableSave(false);
                        mView.enableCancel(false );
                        mView.setLoading(true);
                    }
                    else
                    {
                        // Save is enabled only when the loaded data reports edits; cancel is
                        // always enabled here.
                        mView.enableSave(data.isEditsExist());
                        mView.enableCancel(true);
                        mView.setLoading(false);
                    }

                    // The reassignment dialog is shown once, on the first load after a stored
                    // reassignment.
                    if (mIsDriveEventReassigned)
                    {
                        mView.showReassignedDriveEventAcceptedDialog();
                        mIsDriveEventReassigned = false;
                    }

                    mView.showLogEditorData(data);
                }
            });
        }
    }

    /**
     * Nothing is held from the loader beyond mLogEditorData, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<LogEditorData> loader)
    {

    }
    //endregion

    @Override
    public void onDestroyed()
    {
        // On the background thread: the closing log-edited entry is written with argument 1 and
        // the modified dates (cleared if save never ran). Mobile-edited entries are then removed
        // from this log, and from the co-driver log after a reassignment, whenever the last loaded
        // data had edits. Last, the handler is stopped through a MainHandler post.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run() {

                if (!mDatesModifiedListUpdated) {
                  mDatesModifiedList.clear();
                }
                mDriverLogUtils.createDriverLogEditedDriverLogEntry(mDriverLog, DTDateTime.now(),
                        1, mDatesModifiedList);

                if (null != mLogEditorData && mLogEditorData.isEditsExist())
                {
                    mDriverLog.removeMobileEditedDriverLogEntries();
                    if (mNeedToSaveCoDriverLog)
                    {
                        mCoDriverLog.removeMobileEditedDriverLogEntries();
                    }
                }

                Container.getInstance().resolve(MainHandler.class).post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        mBackgroundHandler.stop();
                    }
                });
            }
        });
    }

    @Override
    public int getDayStartHour()
    {
        // Falls back to hour 0 when no driver log was resolved.
        return (null == mDriverLog) ? 0 : mDriverLog.getDayStartHour();
    }

    /**
     * Loads synchronously on the calling thread through loadInBackground, bypassing the loader
     * callbacks, and starts the loader first when start() has not yet run.
     */
    @Override
    public LogEditorData hideNotEditableEvents(boolean isHideNotEditableEvents, LoaderManager loader)
    {
        // init data loader
        // hideNotEditableEvents(...) may be called before start(...)
        if (mLoader == null)
        {
            start(loader);
        }

        mLoader.setHideNotEditableEvents(isHideNotEditableEvents);
        mLogEditorData = mLoader.loadInBackground();
        return mLogEditorData;
    }

    @Override
    public void showDualDriverApprovalAlertMessage()
    {
        // The alert is posted to the background thread and only then queued for the view.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showDualDriverApprovalAlert();
                    }
                });
            }
        });
    }

    @Override
    public boolean isCoDriverPasswordValid(String password)
    {
        // For the primary driver the co-driver's password is checked, otherwise the logged-in
        // driver's. With no co-driver the result is false, and the && stops before the password is
        // read.
        Driver driver = isPrimaryDriver() ? getCoDriver() : mLoginApplication.getDriver();
        return getCoDriver() != null && driver.getPassword().equals(password);
    }

    /**
     * Marks a clone of the segment deleted in this log, then adds a second clone to the co-driver
     * log as a new record with a fresh UUID, the co-driver's id, mode 2, origin 1, edit action 1
     * and status 3. Only when both adds succeed is the segment remembered, a terminating entry
     * added to the co-driver log and the day reloaded.
     */
    @Override
    public void reassignDriverSegmentToCoDriver(IDriverLogEntry driverLogEntry)
    {
        long addedBack = -1L;

        // Clone it since we are modifying this entry twice.
        IDriverLogEntry driverLogEntryForThisDriver = driverLogEntry.clone();
        // addDriverLogEntry returns -1 when the entry was not stored; in that case nothing else
        // changes.
        if (deleteDriverLogEntry(driverLogEntryForThisDriver, true) != -1L) {
            checkDeleteTerminatingDutyStatusEntry(driverLogEntry);
            IDriverLogEntry codriverDriverLogEntry = driverLogEntry.clone();
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setRecordUuid(UUID.randomUUID());
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setDriverId(mCoDriverLog.getDriverId());
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setMode(2);
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setEditedTime(DTDateTime.now());
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setRecordOrigin(1);
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setEditAction(1);

            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setRecordStatus(3);
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setEditedBySid(mDriverLog.getDriverSid());
            // The comment text depends on this driver's role; setReassignedDriverLogEntries later
            // matches entries only by the reassigned_drive_segment text.
            if (mIsPrimaryDriver) {
                ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setLogEditComment(mApplicationContext.
                        getString(R.string.hos_log_editor_comment_reassigned_from_primary_driver));
            }
            else {
                ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).setLogEditComment(mApplicationContext.
                        getString(R.string.hos_log_editor_comment_reassigned_drive_segment));
            }
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).nextRecordSequence();
            ((IDutyStatusDriverLogEntryEdit) codriverDriverLogEntry).calculateEventCheckData();

            addedBack = mCoDriverLog.addDriverLogEntry(codriverDriverLogEntry, 4);
            if (addedBack != -1L) {
                // The reassigned entries are kept so that the confirmed save can later create
                // vehicle disassociation and association events for them.
                mReassignedDriverLogEntryList.add(driverLogEntry);
                checkAddTerminatingOnDutyEventForDriveReassignment(driverLogEntry.getTimestamp());
                mIsDriveEventReassigned = true;
                mNeedToSaveCoDriverLog = true;
                // The queued call first redraws the previous mLogEditorData; the reload's
                // onLoadFinished then shows the new data and the reassignment dialog.
                mLoader.onContentChanged();
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run() {
                        mView.showLogEditorData(mLogEditorData);
                        mView.enableSave(true);
                    }
                });
            }
        }
    }


    /**
     * Adds to the co-driver log a clone of this driver's next duty status entry after timeStamp,
     * closing the reassigned drive there. Its status defaults to 3, then takes the co-driver's
     * previous status, then the status of the last co-driver entry replaced in the window.
     * Example: co-driver entries in the window with statuses 1 then 4 are both marked deleted and
     * the new entry gets 4.
     */
    @Override
    public void checkAddTerminatingOnDutyEventForDriveReassignment(DTDateTime timeStamp) {

        int dutyStatus = 3;

        // copy of the next duty status entry of this driver
        IDutyStatusDriverLogEntry onDutyStatusEntry = mDriverLog.
                getNextDutyStatus(timeStamp);
        if (onDutyStatusEntry == null)
        {
            // Without a next duty status in this log there is no end time for the segment, so
            // nothing is added.
            return;
        }
        onDutyStatusEntry = (IDutyStatusDriverLogEntry) ((IDriverLogEntry) onDutyStatusEntry).clone();

        // previous duty status entry of the co-driver
        IDutyStatusDriverLogEntry dutyStatusEntryDriver = mCoDriverLog.
                getPreviousDutyStatus(timeStamp);

        if (dutyStatusEntryDriver != null)
        {
            dutyStatus = dutyStatusEntryDriver.getDutyStatus();
            Logger.get().w(LOG_TAG, String.format(Locale.US,
                    "checkAddTerminatingOnDutyEventForDriveReassignment(): Previous co-driver DS=%1$d" ,
                    dutyStatusEntryDriver.getDutyStatus()));
        }

        // The uncloned lookup of this driver's next entry supplies the end of the co-driver window
        // below.
        IDutyStatusDriverLogEntry coDriverDutyStatusEntry = mCoDriverLog.getNextDutyStatus(timeStamp);
        IDutyStatusDriverLogEntry driverDutyStatusEntry = mDriverLog.getNextDutyStatus(timeStamp);

        // The co-driver already has an entry of duty status 0 with the same start time, so nothing is added
        if (coDriverDutyStatusEntry != null &&  onDutyStatusEntry.getTimestamp().isEq(coDriverDutyStatusEntry.getTimestamp()) &&
                coDriverDutyStatusEntry.getDutyStatus() == 0)
        {
           Logger.get().w(LOG_TAG,String.format(Locale.US,
                    "checkAddTerminatingOnDutyEventForDriveReassignment(): CoDriver has duty status=%1$d" +
                            "  Time=%2$s" ,
                    coDriverDutyStatusEntry.getDutyStatus(), coDriverDutyStatusEntry.getTimestamp()));
            return;
        }

        /* Delete all coDriver duty status entries between the reassigned segment start time and
        *  the next duty status of this driver                                                   */

        if (driverDutyStatusEntry != null) {

            // The window is inclusive at both ends and covers only type 41 entries of the
            // co-driver.
            List<IDriverLogEntry> coDriverLogEntriesBetweenDriveSegmentList =
                    mCoDriverLog.getDriverLogEntriesBetweenTimesInclusive(41,
                            timeStamp, driverDutyStatusEntry.getTimestamp());

            if (coDriverLogEntriesBetweenDriveSegmentList.size() > 0) {

                // Remove duplicate entries, if any
                List<IDriverLogEntry> coDriverLogEntries =
                        new ArrayList<IDriverLogEntry>(new LinkedHashSet<IDriverLogEntry>(coDriverLogEntriesBetweenDriveSegmentList));

                dutyStatus = ((IDutyStatusDriverLogEntry) coDriverLogEntries.
                                get(coDriverLogEntries.size() - 1)).getDutyStatus();

                deleteDutyStatusEntriesFromCoDriverLog(coDriverLogEntries);

                Logger.get().w(LOG_TAG,
                            "checkAddTerminatingOnDutyEventForDriveReassignment(): coDriverLogEntriesBetweenDriveSegmentList size=" +
                                    coDriverLogEntries.size());

            }
        }

        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setDutyStatus(dutyStatus);
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setMode(1);
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setDriverId(mCoDriverLog.getDriverId());

        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setRecordUuid(UUID.randomUUID());
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setRecordOrigin(2);
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setEditedTime(DTDateTime.now());
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setEditAction(1);

        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setRecordStatus(3);
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setEditedBySid(mDriverLog.getDriverSid());
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).setLogEditComment(mApplicationContext.
                getString(R.string.hos_log_editor_comment_terminating_on_duty));
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).nextRecordSequence();
        ((IDutyStatusDriverLogEntryEdit) onDutyStatusEntry).calculateEventCheckData();

        // The terminating entry is added with argument 4 like the other edit records, and
        // onDestroyed removes it again if the edits are never saved.
        mCoDriverLog.addDriverLogEntry(onDutyStatusEntry, 4);
    }
     /**
      * Deletion is written as an edit record: edit action 2, record status 3, this driver's sid
      * and the current time. It goes to this driver's log with a role-based comment, or to the
      * co-driver log with the standard reassignment comment. The result is the add's id, or -1
      * when nothing was stored.
      */
     private long deleteDriverLogEntry(IDriverLogEntry logEntry, boolean forThisDriver)
     {
         long deleted  = -1;

         // save the manual edit  - type DriverLogEntry
         ((IDriverLogEntryEdit) logEntry).setEditAction(2);
         ((IDriverLogEntryEdit) logEntry).setRecordStatus(3);
         ((IDriverLogEntryEdit) logEntry).setEditedBySid(mDriverLog.getDriverSid());
         ((IDriverLogEntryEdit) logEntry).setEditedTime(DTDateTime.now());
         if (forThisDriver)
         {
             if (mIsPrimaryDriver) {
                 ((IDriverLogEntryEdit) logEntry).setLogEditComment(mApplicationContext.
                         getString(R.string.hos_log_editor_comment_reassign_to_codriver));
             }
             else {
                 ((IDriverLogEntryEdit) logEntry).setLogEditComment(mApplicationContext.
                         getString(R.string.hos_log_editor_comment_event_back_to_driver));
             }
            deleted = mDriverLog.addDriverLogEntry(logEntry, 4);
        }
         else
         {

             ((IDriverLogEntryEdit) logEntry).setLogEditComment(mApplicationContext.
                     getString(R.string.hos_log_editor_comment_event_standard_drive_reassignment));
             deleted = mCoDriverLog.addDriverLogEntry(logEntry, 4);
         }
         return deleted;
     }

    /**
     * Deletes the next duty status entry of this driver when it has the same duty status as the previous one.
     * @param driverLogEntry - the reassigned entry
     */
    private void checkDeleteTerminatingDutyStatusEntry(IDriverLogEntry driverLogEntry)
    {
        // Called after the reassigned segment was marked deleted in this driver's log; the lookups
        // below use the segment's timestamp.
        long deleted  = -1;

        // get the next status entry for this driver
        IDutyStatusDriverLogEntry nextDriverStatusEntry = mDriverLog.
                getNextDutyStatus(driverLogEntry.getTimestamp());

        // get the previous status entry for this driver
        IDutyStatusDriverLogEntry previousDriverStatusEntry = mDriverLog.
                getPreviousDutyStatus(driverLogEntry.getTimestamp());

        // Both neighbours are required; at either end of the log nothing is deleted.
        if (nextDriverStatusEntry == null || previousDriverStatusEntry == null)
        {
            return;
        }

        Logger.get().w(LOG_TAG,String.format(Locale.US,
                "checkDeleteTerminatingDutyStatusEntry(): CoDriver has duty status=%1$d" +
                        "  Time=%2$s" ,
                   previousDriverStatusEntry.getDutyStatus(), previousDriverStatusEntry.getTimestamp()));


        // Equal statuses on both sides, e.g. 1 before and 1 after, mean the next entry repeats the
        // previous one, so it is marked deleted in this log.
        if (nextDriverStatusEntry.getDutyStatus()==previousDriverStatusEntry.getDutyStatus())
        {
            deleted = deleteDriverLogEntry(nextDriverStatusEntry, true);
            Logger.get().w(LOG_TAG,String.format(Locale.US,
                    "checkDeleteTerminatingDutyStatusEntry(): On Duty Status deleted=%1$s" ,
                    deleted !=-1));
        }
    }


    /**
     * For each reassigned segment an event with first argument 0 is created at its start and, when
     * this driver has a later duty status, one with argument 1 at that time.
     */
    @Override
    public void createDisassociationAssociationVehicleEventsForReassignedEvents()
    {
        for (IDriverLogEntry driverLogEntry: mReassignedDriverLogEntryList )
        {
            IDutyStatusDriverLogEntry nextDriverStatusEntry = mDriverLog.
                    getNextDutyStatus(driverLogEntry.getTimestamp());

            mVehicleApplication.createVehicleAssociationEventDueDriveReassignment(0,
                    mDriverLog, driverLogEntry.getTimestamp(), 0);

            if (nextDriverStatusEntry != null)
            {
                mVehicleApplication.createVehicleAssociationEventDueDriveReassignment(1,
                        mDriverLog, nextDriverStatusEntry.getTimestamp(), 0);
            }
        }
    }

    /**
     * Duty status 2 entries create an event with first argument 1 and status 3 entries one with
     * argument 0; entries with other statuses create none. The cast holds because only duty status
     * entries are added to the list.
     */
    @Override
    public void createAssociationDisassociationVehicleEventsForAssignedEvents()
    {
        for (IDriverLogEntry driverLogEntry: mAssignedDriverLogEntryList )
        {
            IDutyStatusDriverLogEntry driverStatusEntry = (  IDutyStatusDriverLogEntry) driverLogEntry;

            if (driverStatusEntry.getDutyStatus() == 2)
            {
                mVehicleApplication.createVehicleAssociationEventDueDriveReassignment(1,
                        mDriverLog, driverStatusEntry.getTimestamp(), 0);
            }

            if (driverStatusEntry.getDutyStatus() == 3)
            {
                mVehicleApplication.createVehicleAssociationEventDueDriveReassignment(0,
                        mDriverLog, driverStatusEntry.getTimestamp(), 0);
            }
        }
    }

    /**
     * Rebuilds the assigned list from the given entries, keeping duty status edits with status 3,
     * edit action 1 and one of two comment texts. The two comments differ, so no entry is added
     * twice.
     */
    @Override
    public void setReassignedDriverLogEntries(List<IDriverLogEntry> filteredList)
    {
        mAssignedDriverLogEntryList = new ArrayList<>();

        for (IDriverLogEntry entry: filteredList)
        {
            if(entry instanceof IDutyStatusDriverLogEntry)
            {
                // Check to see if the driver has any re-assigned or terminating onDuty status entries

                IDutyStatusDriverLogEntryEdit driverLogEntryEdit = ((IDutyStatusDriverLogEntryEdit) entry);

                if ( driverLogEntryEdit.getLogEditComment().equals(mApplicationContext.getString(R.string.hos_log_editor_comment_reassigned_drive_segment)) &&
                     driverLogEntryEdit.getRecordStatus()==3  &&
                     driverLogEntryEdit.getEditAction()==1)
                {
                    mAssignedDriverLogEntryList.add(entry);
                }

                if ( driverLogEntryEdit.getLogEditComment().equals(mApplicationContext.getString(R.string.hos_log_editor_comment_terminating_on_duty)) &&
                     driverLogEntryEdit.getRecordStatus()==3  &&
                     driverLogEntryEdit.getEditAction()==1)
                {
                    mAssignedDriverLogEntryList.add(entry);
                }

            }
        }

        // Logs only the resulting count.
        Logger.get().z("hasReassignedDriverLogEntries(): ", String.format(Locale.US,
                "mAssignedDriverLogEntryList=%1$d" ,
                mAssignedDriverLogEntryList.size()) );
     }

    /**
     * Marks each given co-driver entry deleted in the co-driver log through deleteDriverLogEntry
     * and logs its local time, record status and whether the record was stored.
     */
    @Override
    public void deleteDutyStatusEntriesFromCoDriverLog(List<IDriverLogEntry> coDriverLogList)
    {
        for (IDriverLogEntry entry: coDriverLogList)
        {
            long driverLogEntryId = deleteDriverLogEntry(entry, false);

            Logger.get().w(LOG_TAG,String.format(Locale.US,
                    "disableDutyStatusEntriesFromCoDriverLog(): Time= %1$s RecordStatus=%2$d DriverLogEntry deleted=%3$b" ,
                    DTUtils.toLocal(entry.getTimestamp()),
                    entry.getRecordStatus(),
                    (driverLogEntryId != -1L) ));
        }
    }
}
