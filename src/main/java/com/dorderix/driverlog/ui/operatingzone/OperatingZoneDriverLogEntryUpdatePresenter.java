package com.dorderix.driverlog.ui.operatingzone;

import android.app.Activity;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IOperatingZoneChangeDriverLogEntry;
import com.dorderix.driverlog.contract.assist.IDriverLogEntryLocation;
import com.dorderix.driverlog.contract.edit.IOperatingZoneChangeDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.xrselddatafile.contract.IEldOperatingZoneChangeData;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;

public class OperatingZoneDriverLogEntryUpdatePresenter extends BasePresenter<IOperatingZoneDriverLogEntryUpdateContract.View> implements IOperatingZoneDriverLogEntryUpdateContract.Presenter {
    // methods
    @Override
    public DTDateTime getCurrentDriverLogEntryDateTime() { return mCurrentDriverLogEntryDateTime; }

    @Override
    public int getDatePickerDay()
    {
        // Special case - this is displayed when start of day is midnight and the Mobile day is
        // after the original date. In this case, the picker should show the day prior
        // to the driver log's date, so the updated driver log date will match the original date.
        return ((mDayStartHour == 0) && (mMobileLocalDate.isGreater(mOrgLocalDate)))?
                mCurrentDriverLogEntryDateTime.getDateOffsetByDays(-1).getDay() :
                mCurrentDriverLogEntryDateTime.getDay();
    }

    @Override
    public DTDateTime getMinDateLimit()
    {
        DTDateTime minDate = DTDateTime.getCalendarDayStart(mMinLocalDateTimeLimit);
        // The min and max limits are adjusted between local time and UTC depending on the
        // day-start hour and whether the mobile date and the org date differ. This lets the
        // calendar reach the original entry date.
        if (!mMobileLocalDateTime.isSameCalendarDate(mCurrentDriverLogEntryDateTime))
        {
            if (mDayStartHour == 0)
            {
                if (mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    // if start of day is midnight and the Mobile date is after the original date,
                    // then the min date limit should be offset to allow the resulting log change
                    // date to match the original date. Since for the change, the day is set to
                    // the date prior to the driver log entry's date, in order to be able to select
                    // the driver log's date, the min date limit needs to be 5 hours into the prior
                    // date.
                    minDate = minDate.getDateOffsetByHours(-5);
                }
                else if (mMobileLocalDateTime.isGreater(mCurrentDriverLogEntryDateTime))
                {
                    // Need to convert the min limit to UTC since the driver entry isn't on the
                    // current mobile local calendar date
                    minDate = DTUtils.fromLocal(minDate);
                }
            }
            else
            {
                if (mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    // Since the current mobile day is after the original date, the min limit
                    // should be converted to mobile local in order to allow the user to use the
                    // calendar changer to select the original date since they will be in UTC now.
                    minDate = DTUtils.toLocal(minDate);
                }
                else if (mMobileLocalDateTime.isGreater(mCurrentDriverLogEntryDateTime))
                {
                    // Need to convert the min limit to UTC since the driver entry isn't on the
                    // current mobile local calendar date
                    minDate = DTUtils.fromLocal(minDate);
                }
            }
        }
        else
        {
            // Same calendar date as mobile: the limit is left raw only when the day start is not
            // midnight and the entry is earlier than now. Otherwise it is converted from local
            // time.
            if (mDayStartHour != 0 && mMobileLocalDateTime.isGreater(mCurrentDriverLogEntryDateTime))
            {
                // Mobile Day and start of day is not midnight, driver log entry date = mobile day.
                // Use mMinLocalDateTimeLimit as-is and do not convert to UTC here since it will
                // happen when the selected date is set into mCurrentDriverLogEntryDateTime and the
                // time isn't edited.
                minDate = mMinLocalDateTimeLimit;
            }
            else
            {
                // Need to convert the min limit to UTC since the driver entry is on the current
                // mobile local calendar date
                minDate = DTUtils.fromLocal(minDate);
            }
        }
        return minDate;
    }

    @Override
    public DTDateTime getMaxDateLimit()
    {
        DTDateTime maxDate = DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);
        if (!mMobileLocalDateTime.isSameCalendarDate(mCurrentDriverLogEntryDateTime))
        {
            if (mDayStartHour == 0)
            {
                if (mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    // Use mMaxLocalDateTimeLimit as-is and do not convert to UTC here since it will
                    // happen when the selected date is set into mCurrentDriverLogEntryDateTime and
                    // the time isn't edited.
                    maxDate = mMaxLocalDateTimeLimit;
                }
                else if (mMobileLocalDate.isLess(mOrgLocalDate))
                {
                    // Since the current mobile day is before the original date, the max limit
                    // should be converted to UTC in order to allow the user to use the calendar
                    // changer to select the current mobile date, as well as the original date.
                    maxDate = DTUtils.fromLocal(maxDate);
                }
            }
            else
            {
                if (mMobileLocalDateTime.isGreater(mCurrentDriverLogEntryDateTime))
                {
                    // Use mMaxLocalDateTimeLimit as-is and do not convert to UTC here since it will
                    // happen when the selected date is set into mCurrentDriverLogEntryDateTime and
                    // the time isn't edited.
                    maxDate = mMaxLocalDateTimeLimit;
                }
            }
        }
        else
        {
            // Need to convert the max limit to UTC since the driver entry is on the current mobile
            // local calendar date
            maxDate = DTUtils.fromLocal(maxDate);
        }
        return maxDate;
    }

    @Override
    public DTDateTime getMinTimeLimit(DTDateTime date)
    {
        // On the day of the min limit, the earliest selectable time is one minute after the limit.
        // On any other day, the whole day is open from its start.
        return date.isSameCalendarDate(mMinLocalDateTimeLimit)?
                mMinLocalDateTimeLimit.getDateOffsetByMinutes(1) : DTDateTime.getCalendarDayStart(date);
    }

    @Override
    public DTDateTime getMaxTimeLimit(DTDateTime date)
    {
        // On the day of the max limit, the latest selectable time is one second before it. On any
        // other day, the range runs to the end of the day.
        return date.isSameCalendarDate(mMaxLocalDateTimeLimit)?
                mMaxLocalDateTimeLimit.getDateOffsetBySeconds(-1) : DTDateTime.getCalendarDayEnd(date);
    }

    @Override
    public DTDateTime getDateTimeWithinLimits(DTDateTime dateTime)
    {
        // Both limits are exclusive. A value equal to or beyond a limit is moved one minute inside
        // it, so the result is always strictly between the limits.
        if (dateTime.isLessEq(mMinLocalDateTimeLimit))
        {
            dateTime = mMinLocalDateTimeLimit.getDateOffsetByMinutes(1);
        }
        else if (dateTime.isGreaterEq(mMaxLocalDateTimeLimit))
        {
            dateTime = mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1);
        }
        return dateTime;
    }

    @Override
    public void driverLogEntryDateTimeChanged(DTDateTime dateTime)
    {
        mCurrentDriverLogEntryDateTime = dateTime;
        // The stored timestamp is kept in UTC, while mCurrentDriverLogEntryDateTime stays in local
        // time for display. save() writes the UTC value into the entry.
        mCurrentDriverLogEntryTimestamp = DTUtils.fromLocal(dateTime); // mCurrentDriverLogEntryTimestamp is UTC
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setCurrentDriverLogEntryDateTime(getDateTimeDisplay(mCurrentDriverLogEntryDateTime));
            }
        });
    }

    @Override
    public void locationChanged(String location) {
        // Text is trimmed before being stored, so surrounding whitespace does not count toward the
        // minimum lengths checked in validate().
        mLocation = location.trim();
    }

    @Override
    public void commentChanged(String comment) {
        mComment = comment.trim();
    }

    @Override
    public String getDateTimeDisplay(DTDateTime dateTime) {
        return dateTime.toString(); // output already is mobile local
    }

    /**
     * Validates the data. This is executed on the background handler.
     *
     * @return True if it passes validation, false if not.
     */
    private boolean validate()
    {
        // comment length check - must be 4 characters minimum
        if (mComment.length() < COMMENT_TEXT_MIN_LENGTH)
        {
            // Only the first failing field is flagged. Comment errors take precedence over
            // location errors, and both flags are cleared only once everything passes.
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showCommentError(1);
                }
            });
            return false;
        }
        else if (mLocation.length() < LOCATION_TEXT_MIN_LENGTH)
        {
            // location length check - must be 5 characters minimum
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showLocationError(1);
                }
            });
            return false;
        }

        // reset
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showLocationError(0);
                mView.showCommentError(0);
            }
        });
        return true;
    }

    /**
     * Saves the changes to the driver log entry. Runs on the background handler.
     */
    private void save()
    {
        // Runs on the background handler after validate(). With no driver log, nothing is written,
        // and the caller still dismisses the dialog.
        final IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
        if (driverLog == null)
        {
            Logger.get().e(LOG_TAG, "save(): driver log is null - cannot save data");
            return;
        }

        mCurrentDriverLogEntryEdit.setTimestamp(mCurrentDriverLogEntryTimestamp);
        mCurrentDriverLogEntryEdit.setLogEditComment(mComment);
        String location = mLocation;
        IDriverLogEntryLocation mCurrentDriverLogEntryLocation =
                (IDriverLogEntryLocation) mCurrentDriverLogEntry;
        // Only a changed location marks the entry as manually positioned. The recorded location is
        // cleared so that the manual one is read back next time, following the recorded-first
        // lookup used when the presenter loads the entry.
        if (!location.equals(mCurrentDriverLogEntryLocation.getLocation())) {
            // the location is different than what was originally set, so set all the flags
            mCurrentDriverLogEntryLocation.setLocation("");
            mCurrentDriverLogEntryEdit.setManualLocation(location);
            ((IEldOperatingZoneChangeData) mCurrentDriverLogEntryEdit).getEldAttributes()
                    .setVehicleInfoAccuracy(VehicleInfoAccuracy.setManualPosition((byte) 0));
        } else {
            // An unchanged location clears any manual location, leaving the recorded one in
            // effect.
            mCurrentDriverLogEntryEdit.setManualLocation("");
        }

        mCurrentDriverLogEntryEdit.setEditedTime(DTDateTime.now()); // DTDateTime.now() is UTC

        // Record status 3 marks an entry already edited in this proposed log. Re-editing it
        // updates that entry in place rather than adding a second copy with a new sequence.
        if (mCurrentDriverLogEntryEdit.getRecordStatus() == 3)
        {
            // The entry has already been edited - update the last edited entry in the current
            // proposed driver log.
            driverLog.updateExistingEditedDriverLogEntry(mCurrentDriverLogEntry);
        }
        else
        {
            // The entry has not been edited yet - set it to updated into edited, increment the
            // sequence, and add a new entry to the driver log.
            mCurrentDriverLogEntryEdit.setRecordStatus(3);
            // A first edit gets the next record sequence, so the edited entry can be added
            // alongside the original rather than replacing it.
            mCurrentDriverLogEntryEdit.nextRecordSequence();
            mCurrentDriverLogEntryEdit.setEditAction(3);
            mCurrentDriverLogEntryEdit.setEditedBySid(driverLog.getDriverSid());
            driverLog.addDriverLogEntry(mCurrentDriverLogEntry, 4);
        }
    }

    /**
     * Save - validates the fields, then saves the data and exits the dialog.
     */
    @Override
    public void validateAndSave()
    {
        // Validation and save run in order on the background thread, after the constructor's load
        // task, so the fields they read have already been filled in by then.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (validate()) {
                    // The dialog is closed only after a successful validation. On failure, the
                    // queued error display leaves the dialog open for correction.
                    save(); // entry is valid - save it!

                    // save is complete, dismiss the dialog
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            mView.finishDisplay(Activity.RESULT_OK);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onViewAttached(IBaseView view)
    {
        super.onViewAttached(view);
        // The restore step is taken only when the initial load has already run. The first attach
        // gets its values from the task queued in the constructor.
        if (mInitialized)
        {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    // restore the view state
                    mView.setCurrentDriverLogEntryDateTime(getDateTimeDisplay(mCurrentDriverLogEntryDateTime));
                    mView.setMinMaxDateTimeLimit(mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                            mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1).trimSeconds());
                    mView.setLocation(mLocation);
                    mView.setComment(mComment);
                    mInitialized = true;
                }
            });
        }
    }

    /**
     * Stops the background thread. Work posted after this point, such as a pending save, is not
     * guaranteed to run.
     */
    @Override
    public void onDestroyed() { mBackgroundHandler.stop(); }

    /** Used to obtain the current driver log entry. */
    private IOperatingZoneChangeDriverLogEntry mCurrentDriverLogEntry;

    /** Used to obtain the current driver log entry edit. */
    private IOperatingZoneChangeDriverLogEntryEdit mCurrentDriverLogEntryEdit;

    /** Information about the duty status entry */
    private IEldOperatingZoneChangeData eldDutyStatusData;

    /** Used to store the current driver log entry date. */
    private DTDateTime mCurrentDriverLogEntryDateTime;

    /** Used to store the current driver log entry edit timestamp in UTC. */
    private DTDateTime mCurrentDriverLogEntryTimestamp;

    /** Used to store the maximum date and time that the driver can select, based on the HOS Rule. */
    private DTDateTime mMaxLocalDateTimeLimit;

    /** Used to store the minimum date and time that the driver can select, based on the HOS Rule. */
    private DTDateTime mMinLocalDateTimeLimit;

    /** Used to store the start of the HOS day the driver log entry is added to. */
    private int mDayStartHour;

    /** Length of the location text entry field minimum limit. */
    public static final int LOCATION_TEXT_MIN_LENGTH = 5;

    /** Length of the comment text entry field minimum limit. */
    public static final int COMMENT_TEXT_MIN_LENGTH = 4;

    /**
     * Held in org-local time, while the next field uses the mobile-local clock; the date pickers
     * compare the two trimmed dates to decide when the original date falls on a different day than
     * the mobile date.
     */
    private final DTDateTime mOrgDateTime = DTUtils.toLocal(DTDateTime.now());
    private final DTDateTime mMobileLocalDateTime = DTDateTime.nowOnMobileLocal();
    private final DTDateTime mMobileLocalDate = DTDateTime.trimTime(mMobileLocalDateTime);
    private final DTDateTime mOrgLocalDate = DTDateTime.trimTime(mOrgDateTime);

    private boolean mInitialized = false;

    private String mLocation;
    private String mComment;

    private final boolean mIsPrimaryDriver;

    /** The Logger log tag. */
    private static final String LOG_TAG = OperatingZoneDriverLogEntryUpdatePresenter.class.getSimpleName();
    private final BackgroundHandler mBackgroundHandler;

    // constructor
    public OperatingZoneDriverLogEntryUpdatePresenter(boolean isPrimaryDriver)
    {
        mIsPrimaryDriver = isPrimaryDriver;

        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();
        // Loading runs off the UI thread. Fields such as the limits and location stay unset until
        // this task completes, and everything that reads them is queued behind it on the same
        // handler or the view queue.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                // All the objects should be set by this point.
                IDriverLogEntryHolder holder = Container.getInstance().resolve(IDriverLogEntryHolder.class);
                mCurrentDriverLogEntry = (IOperatingZoneChangeDriverLogEntry) holder.getEntry();
                mCurrentDriverLogEntryEdit = (IOperatingZoneChangeDriverLogEntryEdit) mCurrentDriverLogEntry;
                eldDutyStatusData = (IEldOperatingZoneChangeData) mCurrentDriverLogEntryEdit;

                // obtain the the current entry's timestamp (UTC) -  get it here, before the timestamp is overwritten
                mCurrentDriverLogEntryTimestamp = mCurrentDriverLogEntry.getTimestamp(); // MUST BE UTC
                mCurrentDriverLogEntryDateTime = DTUtils.toLocal(mCurrentDriverLogEntryTimestamp); // mCurrentDriverLogEntryDateTime is mobile local time

                // Obtain the location - use the recorded location if present, otherwise the manual one.
                IDriverLogEntryLocation mCurrentDriverLogEntryLocation =
                        (IDriverLogEntryLocation) mCurrentDriverLogEntry;
                // The recorded location takes precedence; the manual location is used only when no
                // recorded one has content.
                if (StringUtils.hasContent(mCurrentDriverLogEntryLocation.getLocation())) {
                    mLocation = mCurrentDriverLogEntryLocation.getLocation();
                } else {
                    mLocation = mCurrentDriverLogEntryLocation.getManualLocation();
                }

                mComment = mCurrentDriverLogEntryEdit.getLogEditComment();

                // Obtain the start of day for the currently selected driver.
                mDayStartHour = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();

                // Setup the min/max time limits. First, obtain the driver log to work with, then
                // obtain the HOS rule and compute the end limits
                IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
                Config config = Config.getInstance();
                IDriverLog driverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);

                // retrieve the HOS rule set, and compute limits from this
                int logHosRuleId;
                // The last HOS rule from the driver log is used. Without a log, the default rule
                // for the entry's new operating zone applies instead.
                if (driverLog != null) {
                    logHosRuleId = driverLog.getLastHosRuleId();
                } else {
                    // no driver log - so use the default HOS rule defined for the operating zone
                    logHosRuleId = HOSApplication.getDefaultHOSRule(null, mCurrentDriverLogEntry.getNewOperatingZone());
                }

                mMaxLocalDateTimeLimit = DTUtils.toLocal(DTDateTime.now());

                // Obtain the number of display days from the HOS Rule (default to 7 if rule could not be found)
                IHosRule rule = config.getHosRules().getRule(logHosRuleId);
                // If the rule id has no matching rule, 7 display days are used.
                int hosDays = (rule != null) ? rule.getLogDisplayDays() : 7;

                // Min limit is current local date minus the number of display days, set to the start of the HOS day.
                mMinLocalDateTimeLimit = mMaxLocalDateTimeLimit.getDateOffsetByDays(-hosDays).getDayStart(mDayStartHour);

                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.setCurrentDriverLogEntryDateTime(getDateTimeDisplay(mCurrentDriverLogEntryDateTime));
                        // The view is given a range one minute inside the stored limits, matching
                        // getDateTimeWithinLimits, which treats the limits themselves as out of
                        // range. The max is trimmed to whole minutes so the picker never offers a
                        // time past it.
                        mView.setMinMaxDateTimeLimit(mMinLocalDateTimeLimit.getDateOffsetByMinutes(1), mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1).trimSeconds());
                        mView.setLocation(mLocation);
                        mView.setComment(mComment);

                        mView.setLocationEditable(eldDutyStatusData);
                        mInitialized = true;
                    }
                });
            }
        });
    }
}
