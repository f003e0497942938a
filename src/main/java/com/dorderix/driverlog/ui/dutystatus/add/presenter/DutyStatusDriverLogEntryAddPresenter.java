/*
 * Edits one duty-status log entry, taken from a shared entry holder, and saves it to the driver
 * log as a new record. The constructor starts a background handler that loads the driver log and
 * entry, then findNextAndPreviousDutyStatus works out the neighbouring entries and the allowed
 * time window and sends them to the view through queued runnables. The date and time picker
 * getters derive their bounds from that window, the entry time, and whether the mobile local date
 * is ahead of or behind the org local date. validateAndSave runs validate and then save on the
 * background thread and closes the view on success, and onDestroyed stops the handler. Fields are
 * written on the background thread and on the caller's thread, and read inside view runnables.
 */
package com.dorderix.driverlog.ui.dutystatus.add.presenter;

import android.app.Activity;
import android.content.Context;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.IDualDriverApproval;
import com.dorderix.driverlog.contract.IDutyStatusDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.edit.IDutyStatusDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.driverlog.ui.R;
import com.dorderix.driverlog.ui.dutystatus.add.IDutyStatusDriverLogEntryAddContract;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the edit state for one entry; the view only receives values through
 * mViewManager.withViewQueued, so updates made while no view is attached are delivered later.
 */
public class DutyStatusDriverLogEntryAddPresenter extends BasePresenter<IDutyStatusDriverLogEntryAddContract.View> implements IDutyStatusDriverLogEntryAddContract.Presenter
{

    /**
     * Minimum trimmed location length checked by validate; for example "Home" (4 characters) is
     * rejected and "Depot" (5) passes.
     */
    private static final int LOCATION_TEXT_MIN_LENGTH = 5;

    /**
     * Minimum trimmed comment length checked by validate; "abc" is rejected and "abcd" passes.
     */
    private static final int COMMENT_TEXT_MIN_LENGTH = 4;

    //Date time when this presenter was created, used to figure the max date time allowed to be set
    private final DTDateTime mDateTimeWhenPresenterWasCreated;

    //Current org local date time and mobile local date time
    private final DTDateTime mOrgDateTime;
    /**
     * Mobile local time and the trimmed dates below are captured once at construction, so later
     * comparisons use these snapshots rather than the current clock.
     */
    private final DTDateTime mMobileLocalDateTime;
    private final DTDateTime mMobileLocalDate;
    private final DTDateTime mOrgLocalDate;
    /**
     * Chooses which driver's log getDriverLog returns during loading.
     */
    private final boolean mIsPrimaryDriver;
    private final Context mApplicationContext;
    /**
     * Single worker thread on which loading, neighbour lookup, validation and saving all run, one
     * task at a time in posting order.
     */
    private final BackgroundHandler mBackgroundHandler;
    private final IDriverLogUtils mDriverLogUtils;
    /**
     * Becomes true only inside a view runnable queued after loading; onViewAttached uses it to
     * decide whether state exists to replay.
     */
    private boolean mInitialized = false;
    private IDriverLog mDriverLog;
    /**
     * Duty status of the entry before the edited one, or 0 when there is none.
     */
    private int mPreviousDutyStatus;
    private int mDutyStatus;
    /**
     * Duty status of the entry after the edited one, or 4 when there is none.
     */
    private int mNextDutyStatus;
    private DTDateTime mPreviousDutyStatusLocalDateTime;
    private DTDateTime mCurrentDutyStatusLocalDateTime;
    private DTDateTime mNextDutyStatusLocalDateTime;
    private String mLocation;
    private String mComment;
    private String mDutyStatusChangeComment1;
    private String mDutyStatusChangeComment2;
    /**
     * Exclusive lower bound of the editable window: the start of the log day that holds the
     * current entry time.
     */
    private DTDateTime mMinLocalDateTimeLimit;
    /**
     * Exclusive upper bound of the editable window: either the current local time or the start of
     * the next log day.
     */
    private DTDateTime mMaxLocalDateTimeLimit;
    /**
     * Null when the log has no earlier duty status; isPreviousStatusAutoOrUvaDrive treats null as
     * not blocking.
     */
    private IDutyStatusDriverLogEntry mPreviousDutyStatusDriverLogEntry;
    private IDutyStatusDriverLogEntry mCurrentDutyStatusDriverLogEntry; //copy made use of to create new edited duty status records
    /**
     * Kept in step with mCurrentDutyStatusLocalDateTime by
     * dutyStatusDriverLogEntryDateTimeChanged; save writes this value to the entry.
     */
    private DTDateTime mCurrentDutyStatusDriverLogEntryTimestamp; //in UTC
    /**
     * Loaded lazily on the first isLogEntryEditable call and reused afterwards, so later save
     * attempts check against the same list.
     */
    private List<IDriverLogEntry> mPendingDdaDriverLogEntries;

    /**
     * Captures clock snapshots, then loads the log and entry asynchronously; callers must not rely
     * on the duty status fields until mInitialized is set.
     */
    public DutyStatusDriverLogEntryAddPresenter(Context applicationContext, boolean isPrimaryDriver)
    {
        mOrgDateTime = DTUtils.toLocal(DTDateTime.now());
        mMobileLocalDateTime = DTDateTime.nowOnMobileLocal();
        mMobileLocalDate = DTDateTime.trimTime(mMobileLocalDateTime);
        mOrgLocalDate = DTDateTime.trimTime(mOrgDateTime);
        mDateTimeWhenPresenterWasCreated = DTDateTime.now();
        mIsPrimaryDriver = isPrimaryDriver;
        // Keeps only the application context, which is used later to resolve error strings on the
        // background thread.
        mApplicationContext = applicationContext.getApplicationContext();
        mBackgroundHandler = new BackgroundHandler("DutyStatusDriverLogEntryAddPresenter");
        // The handler is started before the first post so the loading task has a thread to run on.
        mBackgroundHandler.start();

        // Loading runs off the calling thread; everything that touches the view is queued back
        // through mViewManager.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);

                mDriverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);

                // Text fields start empty, not null, so validate and save can call length and
                // equals before the view reports any text.
                mLocation = "";
                mComment = "";

                mDutyStatusChangeComment1 = "";
                mDutyStatusChangeComment2 = "";

                IDriverLogEntryHolder driverLogEntryHolder = Container.getInstance().resolve(IDriverLogEntryHolder.class);
                // The cast assumes the held entry is a duty-status entry; this same object is
                // later changed in place and saved by save.
                mCurrentDutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry)driverLogEntryHolder.getEntry();
                mCurrentDutyStatusDriverLogEntryTimestamp = mCurrentDutyStatusDriverLogEntry.getTimestamp();
                mDutyStatus = mCurrentDutyStatusDriverLogEntry.getDutyStatus();
                mCurrentDutyStatusLocalDateTime = DTUtils.toLocal(mCurrentDutyStatusDriverLogEntryTimestamp);

                // Needs the timestamp and local time set just above, because the neighbour lookups
                // and the window are based on them.
                findNextAndPreviousDutyStatus();

                // Queued after the runnable queued inside findNextAndPreviousDutyStatus, so the
                // flag flips only after the view has been given the neighbours and limits.
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mInitialized = true;
                    }
                });
            }
        });

        // Resolved on the constructor's thread after the loading task is posted; save reads it
        // later on the background thread.
        mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
    }

    /**
     * Looks up the entries around the current timestamp, derives the editable window, and pushes
     * both to the view; runs on the background thread at load and after every time change.
     */
    private void findNextAndPreviousDutyStatus()
    {
        // The last HOS rule's log display days only affect the placeholder time shown when there
        // is no previous entry.
        int lastHosRuleId = mDriverLog.getLastHosRuleId();

        IHosRule lastDutyStatusChangeHosRule = Config.getInstance().getHosRules().getRule(lastHosRuleId);

        //If the last HOS rule cannot be found, use 7 log display days
        int logDisplayDays = 7;
        if(lastDutyStatusChangeHosRule != null)
            logDisplayDays = lastDutyStatusChangeHosRule.getLogDisplayDays();

        //retrieve the next and previous duty status
        final IDutyStatusDriverLogEntry nextDutyStatusDriverLogEntry = mDriverLog.getNextDutyStatus(mCurrentDutyStatusDriverLogEntryTimestamp);
        mPreviousDutyStatusDriverLogEntry = mDriverLog.getPreviousDutyStatus(mCurrentDutyStatusDriverLogEntryTimestamp);

        DTDateTime nowLocal = DTUtils.toLocal(DTDateTime.now());
        int dayStartHour = mDriverLog.getDayStartHour();
        // With no previous entry the box shows status 0 at the log day start logDisplayDays back;
        // e.g. now 10:00 on the 20th, day start hour 0, 7 days gives 00:00 on the 13th.
        if(mPreviousDutyStatusDriverLogEntry == null)
        {
            mPreviousDutyStatus = 0;
            mPreviousDutyStatusLocalDateTime = nowLocal.getDayStart(dayStartHour).getDateOffsetByDays(-logDisplayDays);
        }
        else
        {
            mPreviousDutyStatus = mPreviousDutyStatusDriverLogEntry.getDutyStatus();
            mPreviousDutyStatusLocalDateTime = DTUtils.toLocal(mPreviousDutyStatusDriverLogEntry.getTimestamp());
        }

        // For example, with day start hour 6 and the entry at 04:00 on the 14th, this log day
        // began at 06:00 on the 13th.
        mMinLocalDateTimeLimit = mCurrentDutyStatusLocalDateTime.getDayStart(dayStartHour);
        // With no next entry the box shows status 4 at one second before now.
        if(nextDutyStatusDriverLogEntry == null)
        {
            mNextDutyStatus = 4;
            mNextDutyStatusLocalDateTime = nowLocal.getDateOffsetBySeconds(-1);
        }
        else
        {
            mNextDutyStatus = nextDutyStatusDriverLogEntry.getDutyStatus();
            mNextDutyStatusLocalDateTime = DTUtils.toLocal(nextDutyStatusDriverLogEntry.getTimestamp());
        }

        //Compare the date when the presenter was created to the date the
        //duty status that is editing is on
        DTDateTime dateTimeWhenPresenterWasCreated = DTUtils.toLocal(mDateTimeWhenPresenterWasCreated);
        // The window ends at now only when the presenter was created on the same log day as both
        // the window start and now; e.g. editing today's entry caps at now, editing yesterday's
        // caps at today's day start.
        if(dateTimeWhenPresenterWasCreated.isSameDate(mMinLocalDateTimeLimit, dayStartHour) && dateTimeWhenPresenterWasCreated.isSameDate(nowLocal, dayStartHour))
            mMaxLocalDateTimeLimit = nowLocal;
        else
            mMaxLocalDateTimeLimit = mMinLocalDateTimeLimit.getNextDay();

        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setPreviousDutyStatusBox(mPreviousDutyStatus);
                mView.setPreviousDutyStatusDateTime(mPreviousDutyStatusLocalDateTime);

                mView.setCurrentDutyStatus(mDutyStatus);
                mView.setCurrentDutyStatusDateTime(mCurrentDutyStatusLocalDateTime);
                mView.setNextDutyStatusBox(mNextDutyStatus);
                mView.setNextDutyStatusDateTime(mNextDutyStatusLocalDateTime);
                // The view gets one minute after the start and one minute before the end with
                // seconds removed, so neither bound itself can be picked.
                mView.setMinMaxDateTimeLimit(mMinLocalDateTimeLimit.getDateOffsetByMinutes(1), mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1).trimSeconds());
            }
        });
    }

    @Override
    public DTDateTime getCurrentDutyStatusLocalDateTime()
    {

        return mCurrentDutyStatusLocalDateTime;
    }

    /**
     * Chooses the day shown first in the date picker from the mobile and org date snapshots and
     * the current entry's local date.
     */
    @Override
    public int getDatePickerDay()
    {
        int datePickerDay;

        //If the mobile device local date is greater than the org local date
        //then set the date picker to the day before the current duty status
        if(mMobileLocalDate.isGreater(mOrgLocalDate))
        {
            // Mobile date ahead of org date: the picker opens one day before the entry, e.g. entry
            // on the 14th gives day 13.
            DTDateTime previousDayOfCurrentDutyStatusTrimmed = mCurrentDutyStatusLocalDateTime.getDateOffsetByDays(-1);
            datePickerDay = previousDayOfCurrentDutyStatusTrimmed.getDay();
        }
        else if(mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime) && !mMobileLocalDateTime.isSameCalendarDate(mCurrentDutyStatusLocalDateTime))
        {
            //Obtain the next day to make sure the date picker expand to the next day
            DTDateTime nextDayOfCurrentDutyStatusTrimmed = mCurrentDutyStatusLocalDateTime.getDateOffsetByDays(1);
            // Mobile time is later than the entry and on a different calendar date: the picker
            // opens one day after, e.g. 15 for an entry on the 14th.
            datePickerDay = nextDayOfCurrentDutyStatusTrimmed.getDay();
        }
        else
        {
            datePickerDay = mCurrentDutyStatusLocalDateTime.getDay();
        }

        return datePickerDay;
    }

    /**
     * Chooses the earliest date the picker offers, branching on whether mobile now shares the
     * entry's calendar date, whether day start hour is 0, and how mobile and org dates compare.
     */
    @Override
    public DTDateTime getMinDateLimit()
    {
        DTDateTime dateOut;
        // Calendar midnight of the window start; with day start hour 6 a window starting 06:00 on
        // the 13th gives 00:00 on the 13th.
        DTDateTime testDateTimeLocal = DTDateTime.getCalendarDayStart(mMinLocalDateTimeLimit);

        if(!mMobileLocalDateTime.isSameCalendarDate(mCurrentDutyStatusLocalDateTime))
        {
            if(mDriverLog.getDayStartHour() == 0)
            {
                if(mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    dateOut = mCurrentDutyStatusDriverLogEntryTimestamp;
                }
                else if(mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime))
                {
                    dateOut = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                }
                else
                {
                    dateOut = testDateTimeLocal;
                }
            }
            else
            {
                if(mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    dateOut = DTUtils.fromLocal(testDateTimeLocal);
                }
                else if(mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime))
                {
                    dateOut = mCurrentDutyStatusDriverLogEntryTimestamp;
                }
                else
                {
                    dateOut = testDateTimeLocal;
                }
            }
        }
        else
        {
            // When mobile now is on the entry's calendar date, the mobile-versus-org date
            // comparison decides first; an equal date falls through to the time comparison.
            if(mMobileLocalDate.isGreater(mOrgLocalDate))
            {
                dateOut = DTUtils.toLocal(testDateTimeLocal);
            }
            else if(mMobileLocalDate.isLess(mOrgLocalDate))
            {
                dateOut = mCurrentDutyStatusLocalDateTime;
            }
            else if(mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime))
            {
                // Mobile and org dates equal and mobile time after the entry: the minimum is the
                // window end converted from local, less one minute.
                dateOut = DTUtils.fromLocal(mMaxLocalDateTimeLimit).getDateOffsetByMinutes(-1);
            }
            else
            {
                dateOut = DTUtils.fromLocal(testDateTimeLocal);
            }
        }

        return dateOut;
    }

    /**
     * Chooses the latest date the picker offers, using the same branch structure as
     * getMinDateLimit.
     */
    @Override
    public DTDateTime getMaxDateLimit()
    {
        DTDateTime dateOut;
        //End of the calendar day of the max limit, without subtracting a minute
        DTDateTime testDateTimeLocal = DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);

        if(!mMobileLocalDateTime.isSameCalendarDate(mCurrentDutyStatusLocalDateTime))
        {
            if(mDriverLog.getDayStartHour() == 0)
            {
                if(mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    dateOut = mCurrentDutyStatusDriverLogEntryTimestamp;
                }
                else if(mMobileLocalDate.isLess(mOrgLocalDate))
                {
                    dateOut = DTUtils.fromLocal(testDateTimeLocal);
                }
                else if(mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime))
                {
                    dateOut = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                }
                else
                {
                    dateOut = testDateTimeLocal;
                }
            }
            else
            {
                if(mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    dateOut = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                }
                else if(mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime))
                {
                    dateOut = mMaxLocalDateTimeLimit;
                }
                else
                {
                    dateOut = testDateTimeLocal;
                }
            }
        }
        else
        {
            // Mobile now on the entry's calendar date: the end of the window end's calendar day,
            // converted from local.
            dateOut = DTUtils.fromLocal(testDateTimeLocal);
        }

        return dateOut;
    }

    /**
     * On the window start's calendar date the earliest time is one minute after the start, e.g.
     * 06:01 for a 06:00 start; any other date opens at its midnight.
     */
    @Override
    public DTDateTime getMinTimeLimit(DTDateTime selectedDate)
    {
        return selectedDate.isSameCalendarDate(mMinLocalDateTimeLimit) ? mMinLocalDateTimeLimit.getDateOffsetByMinutes(1) : DTDateTime.getCalendarDayStart(selectedDate);
    }

    /**
     * On the window end's calendar date the latest time is one second before the end; otherwise
     * the end of the window end's calendar day is returned.
     */
    @Override
    public DTDateTime getMaxTimeLimit(DTDateTime selectedDate)
    {
        return selectedDate.isSameCalendarDate(mMaxLocalDateTimeLimit) ? mMaxLocalDateTimeLimit.getDateOffsetBySeconds(-1) : DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);
    }

    /**
     * Clamps a picked time strictly inside the window: at or before the start gives start plus one
     * minute, at or after the end gives end minus one second, so the result never equals either
     * bound.
     */
    @Override
    public DTDateTime getDateTimeWithinLimits(DTDateTime newDateTime)
    {
        if(newDateTime.isLessEq(mMinLocalDateTimeLimit))
            newDateTime = mMinLocalDateTimeLimit.getDateOffsetByMinutes(1);
        else if(newDateTime.isGreaterEq(mMaxLocalDateTimeLimit))
            newDateTime = mMaxLocalDateTimeLimit.getDateOffsetBySeconds(-1);

        return newDateTime;
    }

    /**
     * Only stores the choice and echoes it to the view; nothing is validated or saved until
     * validateAndSave.
     */
    @Override
    public void currentDutyStatusSelected(int dutyStatus)
    {
        mDutyStatus = dutyStatus;
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setCurrentDutyStatus(mDutyStatus);
            }
        });
    }

    /**
     * Updates both the local and UTC times on the caller's thread, then recomputes neighbours and
     * window on the background thread so the view follows the new time.
     */
    @Override
    public void dutyStatusDriverLogEntryDateTimeChanged(DTDateTime newDateTime)
    {
        mCurrentDutyStatusLocalDateTime = newDateTime;
        mCurrentDutyStatusDriverLogEntryTimestamp = DTUtils.fromLocal(newDateTime);
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                findNextAndPreviousDutyStatus();
            }
        });
    }

    /**
     * Trimmed so whitespace-only input counts as empty; "  Depot  " is stored as "Depot". A null
     * argument is not handled.
     */
    @Override
    public void locationChanged(String location)
    {
        mLocation = location.trim();
    }

    /**
     * Trimmed before storage, so "  ab " becomes "ab" and fails the four-character check in
     * validate.
     */
    @Override
    public void commentChanged(String comment)
    {
        mComment = comment.trim();
    }

    /**
     * Stored trimmed; save copies it to the entry, and validate only clears its error.
     */
    @Override
    public void dutyStatusCommentOneChanged(String comment)
    {
        mDutyStatusChangeComment1 = comment.trim();
    }

    @Override
    public void dutyStatusCommentTwoChanged(String comment)
    {
        mDutyStatusChangeComment2 = comment.trim();
    }

    /**
     * Formats a local time as hours, minutes and seconds for the view.
     */
    @Override
    public String getTimeDisplay(DTDateTime dateTimeLocal)
    {
        return dateTimeLocal.toString("HH:mm:ss");
    }

    /**
     * Formats a local date as year-month-day for the view.
     */
    @Override
    public String getDateDisplay(DTDateTime dateTimeLocal)
    {
        return dateTimeLocal.toString("yyyy-MM-dd");
    }

    @Override
    public String getDateTimeDisplay(DTDateTime dateTimeLocal)
    {
        return dateTimeLocal.toString();
    }

    /**
     * True only when a previous entry exists with duty status 2 and mode 2 or 4; validate then
     * blocks the save.
     */
    boolean isPreviousStatusAutoOrUvaDrive()
    {
        if(mPreviousDutyStatusDriverLogEntry == null)
        {
            return false;
        }
        else
        {
            return mPreviousDutyStatusDriverLogEntry.getDutyStatus() == 2
                    && (mPreviousDutyStatusDriverLogEntry.getMode() == 2 || mPreviousDutyStatusDriverLogEntry.getMode() == 4);
        }
    }

    /**
     * Runs the checks in a fixed order and stops at the first failure, showing only that error; on
     * success it clears every error field. Runs on the background thread.
     */
    private boolean validate()
    {
        if(isPreviousStatusAutoOrUvaDrive())
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showAutoDriveTimeReducedError(mApplicationContext.getString(R.string.cannot_reduce_auto_drive_time_error));
                }
            });

            return false;
        }
        else if(!isLogEntryEditable())
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showDualDriverApprovalAlert();
                }
            });

            return false;
        }
        else if(mComment.length() < COMMENT_TEXT_MIN_LENGTH) //validate comment
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showCommentError(mApplicationContext.getString(R.string.comment_validation_error, COMMENT_TEXT_MIN_LENGTH));
                }
            });

            return false;
        }
        else if(mLocation.length() < LOCATION_TEXT_MIN_LENGTH) //validate location
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showLocationError(mApplicationContext.getString(R.string.location_validation_error, LOCATION_TEXT_MIN_LENGTH));
                }
            });

            return false;
        }

        // Passing null to each error setter clears errors left from earlier failed attempts.
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showAutoDriveTimeReducedError(null);
                mView.showCommentError(null);
                mView.showDutyStatusCommentOneError(null);
                mView.showDutyStatusCommentTwoError(null);
                mView.showLocationError(null);
            }
        });

        return true;
    }

    /**
     * Changes the held entry in place into an edited record and adds it to the log; validate must
     * have passed first, and the casts require the entry to implement each interface used.
     */
    private void save()
    {
        IDutyStatusDriverLogEntryEdit dutyStatusDriverLogEntryEdit = (IDutyStatusDriverLogEntryEdit)mCurrentDutyStatusDriverLogEntry;
        dutyStatusDriverLogEntryEdit.setDriverId(mDriverLog.getDriverId());
        // Writes the UTC time, which may have been changed by
        // dutyStatusDriverLogEntryDateTimeChanged.
        dutyStatusDriverLogEntryEdit.setTimestamp(mCurrentDutyStatusDriverLogEntryTimestamp);
        dutyStatusDriverLogEntryEdit.setDutyStatus(mDutyStatus);
        dutyStatusDriverLogEntryEdit.setLogEditComment(mComment);
        mCurrentDutyStatusDriverLogEntry.setDutyStatusChangeCommentOne(mDutyStatusChangeComment1);
        mCurrentDutyStatusDriverLogEntry.setDutyStatusChangeCommentTwo(mDutyStatusChangeComment2);
        IDriverLogEntryLocation locationEntry = (IDriverLogEntryLocation)mCurrentDutyStatusDriverLogEntry;
        String originalLocation = locationEntry.getLocation();
        // Typed text that differs from the stored location, including a null stored location,
        // clears that location, records the text as a manual location and updates the vehicle info
        // accuracy; unchanged text clears any manual location.
        if(!mLocation.equals(originalLocation))
        {
            locationEntry.setLocation("");
            dutyStatusDriverLogEntryEdit.setManualLocation(mLocation);

            IEldDutyStatusData eldDutyStatusData = (IEldDutyStatusData)dutyStatusDriverLogEntryEdit;
            eldDutyStatusData.getEldAttributes().setVehicleInfoAccuracy(VehicleInfoAccuracy.setManualPosition((byte)0));
        }
        else
        {
            dutyStatusDriverLogEntryEdit.setManualLocation("");
        }

        // Only a driver found in the session cache is updated; a missing driver is skipped without
        // error.
        Driver driver = SessionCacheManager.getInstance().getDriver(mDriverLog.getDriverId());
        if(driver != null)
        {
            driver.updateBigDayEligibility(1);
        }

        // Edit metadata is set to fixed codes along with the edit time and the editing driver's
        // sid.
        dutyStatusDriverLogEntryEdit.setMode(1);
        dutyStatusDriverLogEntryEdit.setRecordStatus(3);
        dutyStatusDriverLogEntryEdit.setEditedTime(DTDateTime.now());
        dutyStatusDriverLogEntryEdit.setRecordOrigin(2);
        dutyStatusDriverLogEntryEdit.setEditAction(1);
        dutyStatusDriverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
        // The record sequence is advanced and check data computed after the fields above are set.
        dutyStatusDriverLogEntryEdit.nextRecordSequence();
        dutyStatusDriverLogEntryEdit.calculateEventCheckData();

        //Fill in the optional vehicle info of the edited entry
        mDriverLogUtils.fillInOptionalVehicleInfo(mCurrentDutyStatusDriverLogEntry, mDriverLog, null, ((DutyStatusDriverLogEntry)mCurrentDutyStatusDriverLogEntry).getEldAttributes(), ((DutyStatusDriverLogEntry)mCurrentDutyStatusDriverLogEntry).getRodsAttributes());

        //Before adding the record, check whether the passenger seat remarks have to be deleted
        checkDutyStatusAffectOnPassengerSeatRemarks(mCurrentDutyStatusDriverLogEntry);

        //persist new duty status record
        mDriverLog.addDriverLogEntry(mCurrentDutyStatusDriverLogEntry, 4);
    }

    /** Deletes the passenger seat remarks when the previous duty status is 0 or there is no previous duty status */
    private void checkDutyStatusAffectOnPassengerSeatRemarks(IDutyStatusDriverLogEntry adutyStatusDriverLogEntry)
    {
        // Looks up the previous status from the log at save time instead of reusing
        // mPreviousDutyStatusDriverLogEntry, so it matches the saved timestamp.
        IDutyStatusDriverLogEntry dutyStatusDriverLogEntry = mDriverLog.getPreviousDutyStatus(adutyStatusDriverLogEntry.getTimestamp());
        // No previous entry counts as status 0, the same default findNextAndPreviousDutyStatus
        // uses.
        int previousDutyStatus = dutyStatusDriverLogEntry == null ? 0 : dutyStatusDriverLogEntry.getDutyStatus();

        //Do not proceed if the previous duty status is not 0
        if(previousDutyStatus != 0) return;

        mDriverLog.deletePassengerSeatRemarks(adutyStatusDriverLogEntry);
    }

    /**
     * Posts to the background thread, so validation runs after any recompute posted earlier; the
     * view is closed with RESULT_OK only when validation passes.
     */
    @Override
    public void validateAndSave()
    {

        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if(validate())
                {
                    save();

                    //close the add view
                    mViewManager.withViewQueued(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mView.finishDisplay(Activity.RESULT_OK);
                        }
                    });
                }
            }
        });

    }

    /**
     * Replays all stored state to a newly attached view once loading has finished; before that,
     * the runnables queued by loading supply it.
     */
    @Override
    public void onViewAttached(IBaseView view)
    {
        super.onViewAttached(view);

        if(mInitialized)
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.setPreviousDutyStatusBox(mPreviousDutyStatus);
                    mView.setPreviousDutyStatusDateTime(mPreviousDutyStatusLocalDateTime);

                    mView.setCurrentDutyStatus(mDutyStatus);
                    mView.setCurrentDutyStatusDateTime(mCurrentDutyStatusLocalDateTime);
                    mView.setNextDutyStatusBox(mNextDutyStatus);
                    mView.setNextDutyStatusDateTime(mNextDutyStatusLocalDateTime);
                    mView.setMinMaxDateTimeLimit(mMinLocalDateTimeLimit.getDateOffsetByMinutes(1), mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1));

                    mView.setLocation(mLocation);
                    mView.setComment(mComment);

                    mView.setDutyStatusCommentOne(mDutyStatusChangeComment1);
                    // The second duty-status comment is sent only when the HOS module enables both
                    // comments.
                    if(Config.getInstance().getHosModule().areManualDutyStatusChangeBothCommentsEnabled())
                        mView.setDutyStatusCommentTwo(mDutyStatusChangeComment2);
                }
            });
        }
    }

    /**
     * Returns false when the entry time falls inside any pending dual-driver-approval range found
     * within the last logDisplayDays log days up to the end of today.
     */
    private boolean isLogEntryEditable()
    {
        IDriverLogUtils driverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
        DTDateTime dateTimeOfLastUpdate = DTUtils.toLocal(DTDateTime.now());
        int dayStartHour = mDriverLog.getDayStartHour();
        int lastDutyStatusChangeRuleID = mDriverLog.getLastHosRuleId();
        IHosRule lastDutyStatusChangeHosRule = Config.getInstance().getHosRules().getRule(lastDutyStatusChangeRuleID);
        //If the last HOS rule cannot be found, use 7 log display days
        int logDisplayDays = 7;
        if(lastDutyStatusChangeHosRule != null)
            logDisplayDays = lastDutyStatusChangeHosRule.getLogDisplayDays();
        // The lookup range runs from the log day start logDisplayDays before now to the end of the
        // current log day.
        DTDateTime startUtc = dateTimeOfLastUpdate.getDateOffsetByDays(-logDisplayDays).getDayStart(dayStartHour);
        DTDateTime endUtc = dateTimeOfLastUpdate.getDayEnd(dayStartHour);

        List<DTDateTime> pendingDutyStatusDdaStartTimes = new ArrayList<>();
        List<DTDateTime> pendingDutyStatusDdaEndTimes = new ArrayList<>();
        if(mPendingDdaDriverLogEntries == null)
        {
            mPendingDdaDriverLogEntries = driverLogUtils.getDdaPendingDriverLogEntries(mDriverLog, startUtc, endUtc);
        }

        // Starts empty so the first entry with a non-empty transaction id opens a group.
        String prevDdaTransactionId = "";
        DTDateTime prevTimeStamp = null;

        for(IDriverLogEntry dla : mPendingDdaDriverLogEntries)
        {
            IDualDriverApproval dlaDa = (IDualDriverApproval)dla;

            // Groups rely on entries of one transaction being adjacent; e.g. A 08:00, A 09:00, B
            // 11:00 gives the ranges 08:00–09:00 and 11:00–11:00.
            if(prevDdaTransactionId.equals(dlaDa.getDdaTransactionId()))
            {
                // prevTimeStamp tracks the last timestamp of the current group.
                prevTimeStamp = dla.getTimestamp();
            }
            else
            {
                pendingDutyStatusDdaStartTimes.add(dla.getTimestamp());
                // When a new group begins, the previous group is closed at its last timestamp; the
                // first group has nothing to close.
                if(!prevDdaTransactionId.isEmpty())
                {
                    pendingDutyStatusDdaEndTimes.add(prevTimeStamp);
                }
                prevTimeStamp = dla.getTimestamp();
            }

            prevDdaTransactionId = dlaDa.getDdaTransactionId();
        }

        // Closes the final group, which the loop never closes itself.
        if(prevTimeStamp != null)
        {
            pendingDutyStatusDdaEndTimes.add(prevTimeStamp);
        }

        // Start and end times are paired by index, one pair per group.
        for(int i = 0; i < pendingDutyStatusDdaStartTimes.size(); i++)
        {
            DTDateTime statusStartUtc = pendingDutyStatusDdaStartTimes.get(i);
            DTDateTime statusEndUtc = pendingDutyStatusDdaEndTimes.get(i);

            if(statusStartUtc != null && statusEndUtc != null)
            {
                //The entry lies within a pending dual driver approval range
                if(mCurrentDutyStatusDriverLogEntryTimestamp.isGreaterEq(statusStartUtc) && mCurrentDutyStatusDriverLogEntryTimestamp.isLessEq(statusEndUtc))
                {
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void onDestroyed()
    {
        // Stops the handler thread started in the constructor.
        mBackgroundHandler.stop();
    }

}
