/*
 * Drives the screen that edits one duty status log entry in the driver log chosen by
 * isPrimaryDriver. The constructor starts a background handler. On that handler it copies the
 * entry from IDriverLogEntryHolder into draft fields, derives the allowed time window from the
 * neighbouring duty statuses, decides which inputs are editable and queues the initial values to
 * the view. View callbacks change only the draft fields. validateAndSave then runs validate, save
 * and the missing-data diagnostic on the same handler before closing the view. save either writes
 * the draft into the entry (update mode) or re-records a UVA drive and its terminating entry and
 * copies both to the unassigned driver log.
 */
package com.dorderix.driverlog.ui.dutystatus.update.presenter;

import android.app.Activity;
import android.content.Context;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.DutyStatusDriverLogEntry;
import com.dorderix.driverlog.assist.EldAttributes;
import com.dorderix.driverlog.assist.RodsAttributes;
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
import com.dorderix.driverlog.ui.dutystatus.update.IDutyStatusDriverLogEntryUpdateContract;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.ignition.util.CommentInputMethod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DutyStatusDriverLogEntryUpdatePresenter extends BasePresenter<IDutyStatusDriverLogEntryUpdateContract.View>
                                                     implements IDutyStatusDriverLogEntryUpdateContract.Presenter {

    private static final String LOG_TAG = DutyStatusDriverLogEntryUpdatePresenter.class.getSimpleName();

    /**
     * Lengths are checked after trimming by the change callbacks, so a comment of "abc" fails and
     * "abcd" passes.
     */
    private static final int COMMENT_TEXT_MIN_LENGTH = 4;       // this min value is used for non-auto and non-UVA Drive log entries only
    private static final int LOCATION_TEXT_MIN_LENGTH = 5;      // this min value is used for non-UVA Drive log entries only

    private final boolean mIsPrimaryDriver;
    /**
     * In save, true selects saveUpdateOperation and false selects saveRemoveUvaOperation; it also
     * changes which inputs are enabled for auto or UVA drive entries.
     */
    private final boolean mIsLogEntryUpdate;
    private final Context mApplicationContext;
    private final BackgroundHandler mBackgroundHandler;
    private final IDriverLog mDriverLog;
    /**
     * This field and the next two hold the same object from the entry holder, cast to three
     * interfaces, so a change through one is seen through the others.
     */
    private IDutyStatusDriverLogEntry mCurrentDutyStatusDriverLogEntry;
    private IDutyStatusDriverLogEntryEdit currentDutyStatusDriverLogEntryEdit;
    private IEldDutyStatusData eldDutyStatusData;
    private final IDriverLogUtils mDriverLogUtils;

    /**
     * Draft timestamp in the form produced by DTUtils.fromLocal; save writes it to the entry, and
     * isLogEntryEditable tests it against pending DDA groups.
     */
    private DTDateTime mCurrentDutyStatusDriverLogEntryTimestamp;
    /**
     * Kept unchanged so the minimum limit can be pinned to the entry's original time when the
     * previous status is an auto or UVA drive.
     */
    private DTDateTime mOriginalDutyStatusDriverLogEntryTimestamp;
    private int mDutyStatus;
    /**
     * Compared in currentDutyStatusSelected to stop an auto drive (status 2, mode 2) from being
     * changed to another status.
     */
    private int mOriginalDutyStatus;
    /**
     * Draft text values; the change callbacks store them trimmed, and validate checks their
     * lengths.
     */
    private String mLocation;
    private String mComment;
    private String mDutyStatusChangeComment1;
    private String mDutyStatusChangeComment2;
    /**
     * Local form of the draft time, shown by the view and returned to the pickers.
     */
    private DTDateTime mCurrentDutyStatusLocalDateTime;
    /**
     * Exclusive bounds: the view, the picker limits and getDateTimeWithinLimits keep the chosen
     * time one minute inside them.
     */
    private DTDateTime mMinLocalDateTimeLimit;
    private DTDateTime mMaxLocalDateTimeLimit;
    /**
     * Hour at which a log day starts; set to 0 when there is no driver log.
     */
    private int mDayStartHour;
    /**
     * Set by save to report which operation ran; the getters expose them to the caller after the
     * screen closes.
     */
    private boolean mUndoUVA = false;
    private boolean mReassignDriveTime = false;
    /**
     * Loaded on the first isLogEntryEditable call and reused afterwards.
     */
    private List<IDriverLogEntry> mPendingDdaDriverLogEntries;

    /**
     * Two notions of "now", captured once at construction: one converted by DTUtils.toLocal and
     * one from nowOnMobileLocal. The date-limit methods compare their trimmed dates to spot when
     * the two fall on different calendar days.
     */
    private final DTDateTime mOrgDateTime = DTUtils.toLocal(DTDateTime.now());
    private final DTDateTime mMobileLocalDateTime = DTDateTime.nowOnMobileLocal();
    private final DTDateTime mMobileLocalDate = DTDateTime.trimTime(mMobileLocalDateTime);
    private final DTDateTime mOrgLocalDate = DTDateTime.trimTime(mOrgDateTime);
    /**
     * Written on the background handler during initialization and read inside the queued view
     * runnable, hence the atomic holders.
     */
    private final AtomicBoolean canEditLocation = new AtomicBoolean(false);
    private final AtomicBoolean canEditStatusEvent = new AtomicBoolean(false);
    /**
     * Starts true and is set to false during initialization for auto or UVA drives.
     */
    private final AtomicBoolean canEditStatusTime = new AtomicBoolean(true);
    /**
     * Set only at the end of the initial queued view update; onViewAttached uses it to decide
     * whether to re-push the draft state.
     */
    private boolean mInitialized = false;

    public DutyStatusDriverLogEntryUpdatePresenter(final Context context,
                                                   boolean isPrimaryDriver,
                                                   boolean isLogEntryUpdate) {
        this.mIsPrimaryDriver = isPrimaryDriver;

        this.mIsLogEntryUpdate = isLogEntryUpdate;

        this.mApplicationContext = context.getApplicationContext();

        mBackgroundHandler = new BackgroundHandler("DutyStatusDriverLogEntryUpdatePresenter");

        final IPortableIoC container = Container.getInstance();
        final IDriverLogManager mgr = container.resolve(IDriverLogManager.class);
        // May be null; initialization, save and isLogEntryEditable each check for that.
        mDriverLog = mgr.getDriverLog(isPrimaryDriver);

        // The handler is started before the first post so the initialization task can run. Until
        // that task finishes, the entry and limit fields are still null.
        mBackgroundHandler.start();
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                final IDriverLogEntryHolder holder = container.resolve(IDriverLogEntryHolder.class);
                // The held entry must implement the duty status, edit and ELD data interfaces, or
                // these casts throw ClassCastException.
                mCurrentDutyStatusDriverLogEntry = (IDutyStatusDriverLogEntry) holder.getEntry();
                currentDutyStatusDriverLogEntryEdit = (IDutyStatusDriverLogEntryEdit) mCurrentDutyStatusDriverLogEntry;
                eldDutyStatusData = (IEldDutyStatusData) currentDutyStatusDriverLogEntryEdit;

                mCurrentDutyStatusDriverLogEntryTimestamp = mCurrentDutyStatusDriverLogEntry.getTimestamp();
                mOriginalDutyStatusDriverLogEntryTimestamp =  mCurrentDutyStatusDriverLogEntryTimestamp;
                mDutyStatus = mCurrentDutyStatusDriverLogEntry.getDutyStatus();
                mOriginalDutyStatus=mDutyStatus;

                final IDriverLogEntryLocation locationEntry = (IDriverLogEntryLocation)mCurrentDutyStatusDriverLogEntry;
                // The automatic location is preferred; the manual location is used only when the
                // automatic one has no content.
                if (StringUtils.hasContent(locationEntry.getLocation())) {
                    mLocation = locationEntry.getLocation();
                } else {
                    mLocation = locationEntry.getManualLocation();
                }


                mComment = mCurrentDutyStatusDriverLogEntry.getEditRemark();
                mDutyStatusChangeComment1 = mCurrentDutyStatusDriverLogEntry.getDutyStatusChangeCommentOne();
                mDutyStatusChangeComment2 = mCurrentDutyStatusDriverLogEntry.getDutyStatusChangeCommentTwo();
                // Default look-back window, used when there is no driver log or the last HOS rule
                // id resolves to no rule.
                int logDisplayDays = 7;

                IDutyStatusDriverLogEntry prevDutyStatusEntry = null;
                IDutyStatusDriverLogEntry nextDutyStatusEntry = null;
                if (mDriverLog != null) {
                    mDayStartHour = mDriverLog.getDayStartHour();
                    final int lastHosRuleId = mDriverLog.getLastHosRuleId();
                    final IHosRule ruleset = Config.getInstance().getHosRules().getRule(lastHosRuleId);
                    if (ruleset != null) {
                        logDisplayDays = ruleset.getLogDisplayDays();
                    }
                    // Neighbours are looked up around the original timestamp; the comment below
                    // notes they are not refreshed later.
                    nextDutyStatusEntry = mDriverLog.getNextDutyStatus(mCurrentDutyStatusDriverLogEntryTimestamp);
                    prevDutyStatusEntry = mDriverLog.getPreviousDutyStatus(mCurrentDutyStatusDriverLogEntryTimestamp);
                } else {
                    mDayStartHour = 0;
                }



                mCurrentDutyStatusLocalDateTime = DTUtils.toLocal(mCurrentDutyStatusDriverLogEntryTimestamp);


                // get previous and next duty status and times (these values won't change after initialization)
                final DTDateTime orgDateTime = DTUtils.toLocal(DTDateTime.now());

                int prevDutyStatus;
                int nextDutyStatus;
                final int mode = mCurrentDutyStatusDriverLogEntry.getMode();
                // isUvaLogEntry needs a UVA pair guid, mode 4 and status 2 together; the view uses
                // it to disable changing the status.
                final boolean isUvaDrive = StringUtils.hasContent(mCurrentDutyStatusDriverLogEntry.getUvaPairGuid());
                final boolean isUvaLogEntry =  ( isUvaDrive && mode == 4 && mDutyStatus == 2 );
                DTDateTime prevDutyStatusLocalDateTime;
                DTDateTime nextDutyStatusLocalDateTime;
                // With no previous entry, the previous box shows status 0 and the lower bound is
                // the log-day start logDisplayDays back. For example, with 7 days and a day start
                // hour of 0, that is midnight seven days before today.
                if(prevDutyStatusEntry == null){
                    prevDutyStatus = 0;
                    prevDutyStatusLocalDateTime = orgDateTime.getDayStart(mDayStartHour).getDateOffsetByDays( -logDisplayDays);
                    mMinLocalDateTimeLimit = prevDutyStatusLocalDateTime;
                }else{
                    prevDutyStatus = prevDutyStatusEntry.getDutyStatus();
                    prevDutyStatusLocalDateTime = DTUtils.toLocal(prevDutyStatusEntry.getTimestamp());
                    // When the previous entry is a driving entry of mode 2 or 4, the lower bound
                    // becomes this entry's own original time instead of the previous entry's time.
                    if(prevDutyStatusEntry.getDutyStatus() == 2 &&
                            (prevDutyStatusEntry.getMode() == 2 || prevDutyStatusEntry.getMode() == 4)){
                        mMinLocalDateTimeLimit = DTUtils.toLocal(mOriginalDutyStatusDriverLogEntryTimestamp);
                    }else{
                        mMinLocalDateTimeLimit = prevDutyStatusLocalDateTime;
                    }
                }
                // With no next entry, the next box shows status 4 and the upper bound is one
                // second after the current local time.
                if(nextDutyStatusEntry == null){
                    nextDutyStatus = 4;
                    nextDutyStatusLocalDateTime = orgDateTime.getDateOffsetBySeconds(1);
                }else{
                    nextDutyStatus = nextDutyStatusEntry.getDutyStatus();
                    nextDutyStatusLocalDateTime = DTUtils.toLocal(nextDutyStatusEntry.getTimestamp());
                }
                mMaxLocalDateTimeLimit = nextDutyStatusLocalDateTime;


                // Auto or UVA drives never allow time edits. In update mode, location and edit
                // reason open only when the GPS location is invalid; otherwise only the edit
                // reason opens. Other entries always open the edit reason, and open the location
                // when GPS is invalid.
                if (isCurrentStatusAutoOrUvaDrive()) {
                    canEditStatusTime.set(false);
                    if(mIsLogEntryUpdate){
                        if(!mCurrentDutyStatusDriverLogEntry.isGpsLocationValid()){
                            canEditLocation.set(true);
                            canEditStatusEvent.set(true);
                        }
                    }else {
                        canEditStatusEvent.set(true);
                    }
                } else {
                    if (!mCurrentDutyStatusDriverLogEntry.isGpsLocationValid()) {
                        canEditLocation.set(true);
                    }

                    canEditStatusEvent.set(true);
                }

                // Queued so it runs once a view is attached; mInitialized is set only at its end.
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.setLocationEnable(canEditLocation.get());
                        mView.setEditReasonEnable(canEditStatusEvent.get());
                        mView.setPreviousDutyStatusBox(prevDutyStatus);
                        mView.setPreviousDutyStatusDateTime(prevDutyStatusLocalDateTime);
                        mView.setCurrentDutyStatus(mDutyStatus);
                        // check whether if is UVA drive event or not
                        mView.setCurrentDutyStatusEditEnable(! isUvaLogEntry );
                        mView.setCurrentDutyStatusLogEntryMode(mode);
                        mView.setCurrentDutyStatusDateTime(mCurrentDutyStatusLocalDateTime);
                        mView.setNextDutyStatusBox(nextDutyStatus);
                        mView.setNextDutyStatusDateTime(nextDutyStatusLocalDateTime);
                        // Limits are sent only when time editing is allowed. They sit one minute
                        // inside the neighbours, and the upper one has its seconds trimmed.
                        if (canEditStatusTime()) {
                            mView.setMinMaxDateTimeLimit(
                                    mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                                    mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1).trimSeconds());
                        }
                        mView.setLocation(mLocation);
                        mView.setComment(mComment);
                        mView.setDutyStatusCommentOne(mDutyStatusChangeComment1);
                        mView.setDutyStatusCommentTwo(mDutyStatusChangeComment2);
                        mView.configureDutyStatusChangeCommentsVisibility();
                        mView.setLocationEditable(eldDutyStatusData);
                        mInitialized = true;
                    }
                });
            }
        });
        // Resolved after the initialization task is posted; it is used only by code reached
        // through validateAndSave.
        mDriverLogUtils = Container.getInstance().resolve(IDriverLogUtils.class);
    }

    /**
     * Queries the driver log on each call, using the draft timestamp. It returns true only when
     * the previous entry is status 2 with mode 2 or 4, and false when there is no driver log or no
     * previous entry.
     */
    public boolean isPreviousStatusAutoOrUvaDrive() {
        final IDutyStatusDriverLogEntry prevDutyStatusEntry = (mDriverLog != null ? mDriverLog.getPreviousDutyStatus(mCurrentDutyStatusDriverLogEntryTimestamp) : null);
        if (prevDutyStatusEntry != null && prevDutyStatusEntry.getDutyStatus() == 2) {
            final int prevOrigMode = prevDutyStatusEntry.getMode();
            return (prevOrigMode == 2 ||
                    prevOrigMode == 4);
        }
        return false;
    }

    private boolean isCurrentManualDriveAnnotatedWithWorkTimeExtension() {
        // Each call is asked whether the two comments are unrelated to extension type 1 or type 0.
        // Annotation is assumed when either answer is false.
        boolean isCommentOneUnrelatedWithExtensionTypeOne = HOSApplication.getInstance().areCommentsUnrelatedWithExtensionType(mDutyStatusChangeComment1, mDutyStatusChangeComment2, 1);
        boolean isCommentOneUnrelatedWithExtensionTypeZero = HOSApplication.getInstance().areCommentsUnrelatedWithExtensionType(mDutyStatusChangeComment1, mDutyStatusChangeComment2, 0);

        // if manual driving is annotated with work time comment either 0 or 1, then current manual driving not able to adjust time
        return (mCurrentDutyStatusDriverLogEntry.getMode() == 1 &&
                mCurrentDutyStatusDriverLogEntry.getDutyStatus() == 2 &&
                !(isCommentOneUnrelatedWithExtensionTypeOne && isCommentOneUnrelatedWithExtensionTypeZero));
    }

    /**
     * This method checks whether current duty status mode is auto drive or UVA drive
     * and duty status is driving
     *
     * @return true if current driving is auto drive or UVA drive
     */
    private boolean isCurrentStatusAutoOrUvaDrive(){
        return (mCurrentDutyStatusDriverLogEntry.getDutyStatus() == 2 &&
                (mCurrentDutyStatusDriverLogEntry.getMode() == 2 ||
                        mCurrentDutyStatusDriverLogEntry.getMode() == 4));
    }

    /**
     * Time is editable only when neither the current nor the previous entry is an auto or UVA
     * drive and the entry is not an annotated manual drive.
     */
    private boolean canEditStatusTime(){
        return !(isCurrentStatusAutoOrUvaDrive() || isPreviousStatusAutoOrUvaDrive() || isCurrentManualDriveAnnotatedWithWorkTimeExtension());
    }

    /**
     * Returns the current DutyStatusDriverLogEntry date and time.
     *
     * @return The current DutyStatusDriverLogEntry status date and time.
     */
    @Override
    public DTDateTime getCurrentDutyStatusLocalDateTime() {
        return mCurrentDutyStatusLocalDateTime;
    }

    @Override
    public int getDatePickerDay(){
        // With a day start hour of 0 and the mobile date past the org date, the picker day moves
        // back one day. For example, an entry on day 15 gives 14.
        int datePickerDay = mCurrentDutyStatusLocalDateTime.getDay();
        if ((mDayStartHour == 0) && mMobileLocalDate.isGreater(mOrgLocalDate)) {
            datePickerDay = mCurrentDutyStatusLocalDateTime.getDateOffsetByDays(-1).getDay();
        }
        return datePickerDay;
    }

    /**
     * Creates the minimum date and time to limit the DatePicker display.
     *
     * @return The minimum date and time display limit for the DatePicker.
     */
    @Override
    public DTDateTime getMinDateLimit() {
        // Starts from the calendar-day start of the lower bound. When the device's local date
        // differs from the entry's date, the result is adjusted by day start hour and by which
        // "now" date is ahead. On the same date, a nonzero day start with the device time past the
        // entry returns the exact lower bound; otherwise the day start goes through
        // DTUtils.fromLocal.
        DTDateTime minDate = DTDateTime.getCalendarDayStart(mMinLocalDateTimeLimit);

        if ( !mMobileLocalDateTime.isSameCalendarDate(mCurrentDutyStatusLocalDateTime) ) {
            if (mDayStartHour == 0) {
                if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
                    minDate = minDate.getDateOffsetByHours(-5);
                } else if (mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime)) {
                    minDate = DTUtils.fromLocal(minDate);
                }
            } else {
                if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
                    minDate = DTUtils.toLocal(minDate);
                } else if (mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime)) {
                    minDate = DTUtils.fromLocal(minDate);
                }
            }
        } else {
            if ((mDayStartHour != 0) && mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime)) {
                minDate = mMinLocalDateTimeLimit;
            } else {
                minDate = DTUtils.fromLocal(minDate);
            }
        }
        return minDate;
    }

    /**
     * Creates the maximum date and time to limit the DatePicker display.
     *
     * @return The maximum date and time display limit for the DatePicker.
     */
    @Override
    public DTDateTime getMaxDateLimit() {
        DTDateTime maxDate;
        // Starts from the calendar-day end of the upper bound. On a different device date it may
        // switch to the exact bound or a fromLocal conversion, depending on the day start hour and
        // date comparisons. On the same date it always goes through DTUtils.fromLocal.
        maxDate = DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);

        if ( !mMobileLocalDateTime.isSameCalendarDate(mCurrentDutyStatusLocalDateTime) ) {
            if (mDayStartHour == 0) {
                if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
                    maxDate = mMaxLocalDateTimeLimit;
                } else if (mMobileLocalDate.isLess(mOrgLocalDate)) {
                    maxDate = DTUtils.fromLocal(maxDate);
                }
            } else {
                if (mMobileLocalDateTime.isGreater(mCurrentDutyStatusLocalDateTime)) {
                    maxDate = mMaxLocalDateTimeLimit;
                }
            }
        } else {
            maxDate = DTUtils.fromLocal(maxDate);
        }
        return maxDate;
    }

    /**
     * Creates the minimum time limit for the TimePicker display.
     *
     * @param selectedMinTime The time selected on the time picker.
     *
     * @return The minimum time limit for the TimePicker.
     */
    @Override
    public DTDateTime getMinTimeLimit(DTDateTime selectedMinTime) {
        DTDateTime minTime;

        // On the bound's own day, the earliest time is one minute after the lower bound. On any
        // other day it is that day's start.
        if (selectedMinTime.isSameCalendarDate(mMinLocalDateTimeLimit)) {
            minTime = mMinLocalDateTimeLimit.getDateOffsetByMinutes(1);
        } else {
            minTime = DTDateTime.getCalendarDayStart(selectedMinTime);
        }

        return minTime;
    }

    /**
     * Creates the maximum time limit for the TimePicker display.
     *
     * @param selectedMaxTime The time selected on the time picker.
     *
     * @return The maximum time limit for the TimePicker.
     */
    @Override
    public DTDateTime getMaxTimeLimit(DTDateTime selectedMaxTime) {
        DTDateTime maxTime;

        // On the bound's own day, the latest time is one second before the upper bound: a bound of
        // 10:30:00 gives 10:29:59. On any other day it is that day's end.
        if (selectedMaxTime.isSameCalendarDate(mMaxLocalDateTimeLimit)) {
            maxTime = mMaxLocalDateTimeLimit.getDateOffsetBySeconds(-1);
        } else {
            maxTime = DTDateTime.getCalendarDayEnd(selectedMaxTime);
        }

        return maxTime;
    }

    @Override
    public DTDateTime getDateTimeWithinLimits(DTDateTime dateTime) {
        // Both bounds are inclusive triggers. With limits 08:00 and 17:00, an input of 08:00
        // becomes 08:01, 17:05 becomes 16:59, and 12:00 is returned unchanged.
        DTDateTime limitedDateTime = dateTime;

        if (dateTime.isLessEq(mMinLocalDateTimeLimit)) {
            limitedDateTime = mMinLocalDateTimeLimit.getDateOffsetByMinutes(1);
        } else if (dateTime.isGreaterEq(mMaxLocalDateTimeLimit)) {
            limitedDateTime = mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1);
        }

        return limitedDateTime;
    }

    /**
     * Called when the duty status date and time has been changed.
     *
     * @param newDateTime The duty status date and time that was returned from the duty status date/time picker.
     */
    @Override
    public void dutyStatusDriverLogEntryDateTimeChanged(final DTDateTime newDateTime) {
        // Both forms are updated together: the local one for display, the converted one for save
        // and the DDA check. The location input is re-enabled after any time change.
        mCurrentDutyStatusLocalDateTime = newDateTime;
        mCurrentDutyStatusDriverLogEntryTimestamp = DTUtils.fromLocal(newDateTime);
        mViewManager.withViewQueued (new Runnable() {
            @Override
            public void run() {
                mView.setCurrentDutyStatusDateTime(mCurrentDutyStatusLocalDateTime);
                mView.setLocationEnable(true);
            }
        });
    }


    /**
     * Called when a duty status has been selected.
     *
     * @param selectedDutyStatus the selected duty status that was returned from the select duty status dialog.
     */
    @Override
    public void currentDutyStatusSelected(final int selectedDutyStatus) {
        // Moving an originally auto drive (status 2, mode 2) to another status is refused. An
        // error is shown and mDutyStatus keeps its previous value.
        if(selectedDutyStatus != 2
                && mOriginalDutyStatus == 2
                && mCurrentDutyStatusDriverLogEntry.getMode() == 2  ){

            mViewManager.withViewQueued (new Runnable() {
                @Override
                public void run() {
                    mView.showAutoDriveChangedError(mApplicationContext.getString(R.string.cannot_reduce_auto_drive_error));
                }
            });
        }else{
            this.mDutyStatus = selectedDutyStatus;
        }
        // Runs in both branches, so after a refused change the view shows the retained status
        // again.
        mViewManager.withViewQueued (new Runnable() {
            @Override
            public void run() {
                mView.setCurrentDutyStatus(mDutyStatus);
                mView.setCurrentDutyStatusLogEntryMode(mCurrentDutyStatusDriverLogEntry.getMode());
            }
        });
    }

    /**
     * Listens for field change to the location text field.
     *
     * @param location The location text entered by the user.
     */
    @Override
    public void locationChanged(String location) {
        // Stored trimmed. The argument must not be null, since trim would throw.
        this.mLocation = location.trim();
    }

    /**
     * Listens for field change to the comment text field.
     *
     * @param comment The comment text entered by the user.
     */
    @Override
    public void commentChanged(String comment) {
        // Stored trimmed, and validate measures this trimmed length.
        this.mComment = comment.trim();
    }

    /**
     * Listens for a selection event from the Comment/Annotation pop-up.
     *
     * @param selected the Comment/Annotation text selected by the driver.
     */
    @Override
    public void dutyStatusCommentOneChanged(String selected) {
        this.mDutyStatusChangeComment1 = selected.trim();
    }

    /**
     * Listens for a selection event from the Comment/Annotation pop-up.
     *
     * @param selected the second Comment/Annotation text selected by the driver.
     */
    @Override
    public void dutyStatusCommentTwoChanged(String selected) {
        this.mDutyStatusChangeComment2 = selected.trim();
    }


    /**
     * Returns the formatted clock time for display.
     *
     * @param clockTime The datetime instance representing a clock time.
     *
     * @return The clock time formatted for display.
     */
    @Override
    public String getTimeDisplay(DTDateTime clockTime) {
        return clockTime.toString("HH:mm:ss");
    }

    /**
     * Returns the formatted date for display.
     *
     * @param date The datetime instance representing a date.
     *
     * @return The date formatted for display.
     */
    @Override
    public String getDateDisplay(DTDateTime date) {
        return date.toString("yyyy-MM-dd");
    }

    /**
     * Returns the formatted date/time for display.
     *
     * @param dateTime The data/time instance.
     *
     * @return The date/time formatted for display.
     */
    @Override
    public String getDateTimeDisplay(DTDateTime dateTime) {
        return dateTime.toString();
    }

    /**
     * Validates the user entered data.
     *
     * @return True if the data is valid, otherwise false.
     */
    private boolean validate() {
        // Here any status 2 entry with a pair guid counts as UVA, whatever its mode. Both flags
        // come from the stored entry, not from the draft status.
        final boolean isUvaDrive = mCurrentDutyStatusDriverLogEntry.getDutyStatus() == 2 &&
                StringUtils.hasContent(mCurrentDutyStatusDriverLogEntry.getUvaPairGuid());
        final boolean isAutoDrive = mCurrentDutyStatusDriverLogEntry.getDutyStatus() == 2 &&
                mCurrentDutyStatusDriverLogEntry.getMode() == 2;

        // evaluate against DDA pending driver entries
        if (!isLogEntryEditable()) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    // DDA pending
                    mView.showDualDriverApprovalAlert();
                }
            });
            return false;
        }

        // Check the comment string. It is not required for auto drives and UVA drives
        //
        if (mComment.length() < COMMENT_TEXT_MIN_LENGTH && !isUvaDrive && !isAutoDrive) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    final String err = mApplicationContext.getString(R.string.comment_validation_error, COMMENT_TEXT_MIN_LENGTH);
                    mView.showCommentError(err);
                }
            });
            return false;

        }

        // Check the location string. It is not required for UVA Drives
        //
        if (!isUvaDrive && mLocation.length() < LOCATION_TEXT_MIN_LENGTH) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    final String err = mApplicationContext.getString(R.string.location_validation_error, LOCATION_TEXT_MIN_LENGTH);
                    mView.showLocationError(err);
                }
            });
            return false;
        }

        // On success every field error is cleared, including the duty status comment errors that
        // validate never sets.
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showCommentError(null);
                mView.showDutyStatusCommentOneError(null);
                mView.showDutyStatusCommentTwoError(null);
                mView.showLocationError(null);
            }
        });

        return true;
    }

    /**
     * Persists the DutyStatusDriverLogEntry changes to the driver log.
     */
    private void save() {
        // validate returns false for a null driver log, so through validateAndSave this branch is
        // the one always taken. Each flag is set before its operation runs.
        if ( mDriverLog != null ) {
            if(mIsLogEntryUpdate){
                mReassignDriveTime = true;
                saveUpdateOperation();
            }else {
                mUndoUVA = true;
                saveRemoveUvaOperation();
            }
        } else {
            Logger.get().e(LOG_TAG, "save(): driver log is null - cannot save data");
        }
    }

    @Override
    public boolean getReassignDriveTime(){
        return mReassignDriveTime;
    }

    @Override
    public boolean getUndoUVA(){
        return mUndoUVA;
    }

    private void saveUpdateOperation(){
        currentDutyStatusDriverLogEntryEdit = (IDutyStatusDriverLogEntryEdit) mCurrentDutyStatusDriverLogEntry;
        // set the new values on entry
        currentDutyStatusDriverLogEntryEdit.setTimestamp(mCurrentDutyStatusDriverLogEntryTimestamp);
        currentDutyStatusDriverLogEntryEdit.setDutyStatus(mDutyStatus);
        currentDutyStatusDriverLogEntryEdit.setLogEditComment(mComment);
        final HOSModule hosModule = Config.getInstance().getHosModule(mDriverLog.getDriverId());
        // Duty status comments are written only when the module's input method is not None. The
        // second comment is blanked unless both comments are enabled.
        if (hosModule.getManualDutyStatusChangeCommentInputMethod() != CommentInputMethod.None){
            mCurrentDutyStatusDriverLogEntry.setDutyStatusChangeCommentOne(mDutyStatusChangeComment1);
            // keep the second comment only when both comments are enabled
            if(hosModule.areManualDutyStatusChangeBothCommentsEnabled()){
                mCurrentDutyStatusDriverLogEntry.setDutyStatusChangeCommentTwo(mDutyStatusChangeComment2);
            }else{
                mCurrentDutyStatusDriverLogEntry.setDutyStatusChangeCommentTwo("");
            }
        }
        final String maunallLocation = mLocation;
        final IDriverLogEntryLocation driverLogEntryLocation = (IDriverLogEntryLocation) mCurrentDutyStatusDriverLogEntry;

        // if prev status is driving and the edited entry is auto drive, update edited entry to manual drive.
        final IDutyStatusDriverLogEntry previousDutyStatusEntry = mDriverLog.getPreviousDutyStatus(mCurrentDutyStatusDriverLogEntryTimestamp);
        if(previousDutyStatusEntry != null && previousDutyStatusEntry.getDutyStatus() == 2 &&
                mCurrentDutyStatusDriverLogEntry.getMode() == 2 ){
            currentDutyStatusDriverLogEntryEdit.setMode(1);
        }

        // If the draft location differs from the automatic one, the automatic value is cleared and
        // the draft is stored as a manual location with a manual-position accuracy flag. If they
        // are equal, the manual location is cleared. A blank automatic location with an unchanged
        // manual one therefore keeps the manual value.
        if(!maunallLocation.equals(driverLogEntryLocation.getLocation())){
            driverLogEntryLocation.setLocation("");
            currentDutyStatusDriverLogEntryEdit.setManualLocation(maunallLocation);

            eldDutyStatusData = (IEldDutyStatusData) currentDutyStatusDriverLogEntryEdit;
            eldDutyStatusData.getEldAttributes().setVehicleInfoAccuracy(VehicleInfoAccuracy.setManualPosition((byte) 0));
        }else{
            currentDutyStatusDriverLogEntryEdit.setManualLocation("");
        }

        // The eligibility update runs only when the session cache has this driver.
        final Driver driver = SessionCacheManager.getInstance().getDriver(mDriverLog.getDriverId());
        if(driver != null) {
            driver.updateBigDayEligibility(1);
        }

        // Tell the BO to set the persisted entry to edited status and persist the changes.
        currentDutyStatusDriverLogEntryEdit.setEditedTime(DTDateTime.now());
        // An entry already at record status 3 is updated in place after recomputing its check
        // data. Otherwise it is marked 3 and given an origin, an edit action and an editor, then
        // added as a new record with a new sequence number.
        if (currentDutyStatusDriverLogEntryEdit.getRecordStatus() == 3) {
            currentDutyStatusDriverLogEntryEdit.calculateEventCheckData();

            checkDutyStatusAffectOnPassengerSeatRemarks(mCurrentDutyStatusDriverLogEntry);
            mDriverLog.updateExistingEditedDriverLogEntry(mCurrentDutyStatusDriverLogEntry);
        } else {
            currentDutyStatusDriverLogEntryEdit.setRecordStatus(3);

            // Set the log origin.
            //
            if (mCurrentDutyStatusDriverLogEntry.getDutyStatus() == 2 &&
                    mCurrentDutyStatusDriverLogEntry.getMode() == 2) {
                currentDutyStatusDriverLogEntryEdit.setRecordOrigin(1);
            } else {
                currentDutyStatusDriverLogEntryEdit.setRecordOrigin(2);
            }

            // Set the edit action and the editor
            currentDutyStatusDriverLogEntryEdit.setEditAction(3);
            currentDutyStatusDriverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());

            // Add the edited entry.
            currentDutyStatusDriverLogEntryEdit.nextRecordSequence();
            currentDutyStatusDriverLogEntryEdit.calculateEventCheckData();

            checkDutyStatusAffectOnPassengerSeatRemarks(mCurrentDutyStatusDriverLogEntry);
            mDriverLog.addDriverLogEntry(mCurrentDutyStatusDriverLogEntry, 4);
        }
    }

    /**
     * Passenger seat remarks are deleted for any status other than 0; a null entry is ignored.
     */
    private void checkDutyStatusAffectOnPassengerSeatRemarks(IDutyStatusDriverLogEntry currentDutyStatusDriverLogEntry){
        if ( currentDutyStatusDriverLogEntry != null ){
            if (currentDutyStatusDriverLogEntry.getDutyStatus() != 0){
                mDriverLog.deletePassengerSeatRemarks(currentDutyStatusDriverLogEntry);
            }
        }
    }

    /**
     * Returns without changes when the entry has no pair guid or no matching terminating entry,
     * although save has already set mUndoUVA.
     */
    private void saveRemoveUvaOperation(){
        final IDutyStatusDriverLogEntry currentDutyStatus = mCurrentDutyStatusDriverLogEntry;
        final String uvaPairGuid = currentDutyStatus.getUvaPairGuid();
        if ( uvaPairGuid == null ) {
            return;
        }

        // find terminating duty status of current UVA Drive
        final IDutyStatusDriverLogEntry terminatingDutyStatus = getTerminatingDutyStatusOfUva(mCurrentDutyStatusDriverLogEntryTimestamp, uvaPairGuid);
        if ( terminatingDutyStatus == null ) {
            return;
        }

        // Both entries get the same edited time.
        final DTDateTime editedTimestamp = DTDateTime.now();
        applyChangesToRemoveUva(currentDutyStatus, editedTimestamp);
        applyChangesToRemoveUva(terminatingDutyStatus, editedTimestamp);
    }

    /**
     * Get terminating duty status by uva pairGuid and current timestamp
     *
     * @param currentTimestamp current UVA entry timestamp
     * @param uvaPairGuid uva pair guid
     * @return IDutyStatusDriverLogEntry
     */
    private IDutyStatusDriverLogEntry getTerminatingDutyStatusOfUva(DTDateTime currentTimestamp, String uvaPairGuid){
        // Scans entries after the given timestamp of kind 41 and returns the first whose pair guid
        // matches. Every listed entry must be a duty status entry or the cast throws.
        final List<IDriverLogEntry> subsequentEntries = mDriverLog.getDriverLogEntriesAfterCertainTime(41, currentTimestamp);
        final Iterator<IDriverLogEntry> iterator = subsequentEntries.iterator();
        while ( iterator.hasNext() ) {
            final IDriverLogEntry driverLogEntry = iterator.next();
            final IDutyStatusDriverLogEntry logEntry = (IDutyStatusDriverLogEntry)driverLogEntry;
            if (uvaPairGuid.equals(logEntry.getUvaPairGuid()) ) {
                return logEntry;
            }
        }
        return null;
    }

    private void applyChangesToRemoveUva(IDutyStatusDriverLogEntry entry, DTDateTime editedTimestamp) {
        final IDriverLog taggedDriverLog = Container.getInstance().resolve(IDriverLogManager.class).getUnassignedDriverLog();


        // The entry is re-recorded in the driver's own log with record status 3 and edit action 2.
        IDutyStatusDriverLogEntryEdit statusDriverLogEntryEdit = (IDutyStatusDriverLogEntryEdit)entry;
        statusDriverLogEntryEdit.setLogEditComment(mComment);
        statusDriverLogEntryEdit.setRecordStatus(3);
        statusDriverLogEntryEdit.setEditedTime(editedTimestamp);
        statusDriverLogEntryEdit.setEditAction(2);
        statusDriverLogEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
        statusDriverLogEntryEdit.calculateEventCheckData();
        mDriverLog.addDriverLogEntry(entry, 4);

        // The clone is taken after those edits, so it carries them. It is then given record status
        // 1, origin 1 and a new sequence before being added to the unassigned log.
        final IDriverLogEntry tagEntry = ((IDriverLogEntry)entry).clone();
        final IDutyStatusDriverLogEntryEdit statusTagEntryEdit = (IDutyStatusDriverLogEntryEdit)tagEntry;
        statusTagEntryEdit.setLogEditComment(mComment);
        statusTagEntryEdit.setRecordStatus(1);
        statusTagEntryEdit.setRecordOrigin(1);
        statusTagEntryEdit.setEditedTime(editedTimestamp);
        statusTagEntryEdit.setEditedBySid(mDriverLog.getDriverSid());
        statusTagEntryEdit.nextRecordSequence();
        statusTagEntryEdit.calculateEventCheckData();
        taggedDriverLog.addDriverLogEntry(tagEntry, 1);
    }

    /**
     * Handles the save button click event.
     */
    @Override
    public void validateAndSave() {
        // Runs off the caller's thread. On validation failure only the queued error is shown and
        // the screen stays open.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (validate()) {
                    save();
                    // Runs after save so the diagnostic sees the entry's updated values.
                    processMissingDataDiagnosticAfterEdit();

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

    /*
     * The following duty statuses will be evaluated during processing the Missing Data Elements diagnostic.
     */
    private void processMissingDataDiagnosticAfterEdit() {
        // Duty status values passed to the diagnostic as the ones to evaluate.
        final int[] evaluated = new int[] {2, 3, 4, 7, 8, 9};

        // Needs the concrete entry class to read its ELD and RODS attribute objects.
        DutyStatusDriverLogEntry entry = (DutyStatusDriverLogEntry) mCurrentDutyStatusDriverLogEntry;
        EldAttributes eldAttributes = entry.getEldAttributes();
        RodsAttributes rodsAttributes = entry.getRodsAttributes();
        mDriverLogUtils.processMissingDataDiagnostic(mDriverLog, mCurrentDutyStatusDriverLogEntry, eldAttributes, rodsAttributes, evaluated, true);
    }

    /**
     * Called when the presenter has been associated with the view.
     *
     * @param view The view to associate with this presenter.
     */
    @Override
    public void onViewAttached(IBaseView view) {
        super.onViewAttached(view);

        // Before initialization finishes, the initialization task's own queued update fills the
        // view, so nothing is pushed here.
        if (mInitialized) {

            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.setCurrentDutyStatus(mDutyStatus);
                    mView.setCurrentDutyStatusLogEntryMode(mCurrentDutyStatusDriverLogEntry.getMode());
                    mView.setCurrentDutyStatusDateTime(mCurrentDutyStatusLocalDateTime);

                    if (canEditStatusTime()) {
                        // The same one-minute margins as during initialization, but the upper
                        // bound keeps its seconds here.
                        mView.setMinMaxDateTimeLimit(mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                                mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1));
                    }

                    mView.setLocation(mLocation);
                    mView.setComment(mComment);
                    mView.setDutyStatusCommentOne(mDutyStatusChangeComment1);
                    mView.setDutyStatusCommentTwo(mDutyStatusChangeComment2);
                }
            });
        }
    }

    /**
     * Checks if log entry is editable. User should get the authorization from co-driver when
     * start time or end time of current duty status is within any pending dual driver approval event.
     *
     * @return true if current entry doesn't have any pending DDA status, otherwise false
     */
    private boolean isLogEntryEditable() {
        final IDriverLog driverLog = mDriverLog;
        // A missing driver log counts as not editable, which also blocks save.
        if (driverLog == null) {
            return false;
        }

        // get start day and end day based on log display day from ruleset
        final DTDateTime dateTime = DTUtils.toLocal(DTDateTime.now());
        final int dayStartHour = mDriverLog.getDayStartHour();
        final int lastHosRuleId = mDriverLog.getLastHosRuleId();
        final IHosRule ruleset = Config.getInstance().getHosRules().getRule(lastHosRuleId);
        final int logDisplayDays = (ruleset != null ? ruleset.getLogDisplayDays() : 7);
        final DTDateTime orgDate = dateTime.getDateOffsetByDays(-logDisplayDays);
        final DTDateTime startDate = orgDate.getDayStart(dayStartHour);
        final DTDateTime endDate = dateTime.getDayEnd(dayStartHour);

        final List<DTDateTime> groupedGroupIdStartTime = new ArrayList<>();
        final List<DTDateTime> groupedGroupIdEndTime = new ArrayList<>();

        // Fetched once per presenter, so later calls reuse the first window.
        if (mPendingDdaDriverLogEntries == null) {
            mPendingDdaDriverLogEntries = mDriverLogUtils.getDdaPendingDriverLogEntries(driverLog, startDate, endDate);
        }

        // Example: ids A, A, B at times t1, t2, t3 give starts [t1, t3] and ends [t2, t3]. An id
        // that reappears after a different id starts a new group.
        DTDateTime endTime = null;
        String lastGroupId = "";
        // Entries are grouped by consecutive transaction id; a group's start is its first entry
        // and its end is its last. A group with a single entry ends at its own timestamp.
        for (IDriverLogEntry driverLogEntry : mPendingDdaDriverLogEntries) {
            final IDualDriverApproval ddalogEntry = (IDualDriverApproval)driverLogEntry;
            final String groupId = ddalogEntry.getDdaTransactionId();
            if (!lastGroupId.equals(groupId)) {
                groupedGroupIdStartTime.add(driverLogEntry.getTimestamp());
                if (!lastGroupId.isEmpty()) {
                    groupedGroupIdEndTime.add(endTime);
                }
                endTime = driverLogEntry.getTimestamp();
            } else {
                endTime = driverLogEntry.getTimestamp();
            }
            lastGroupId = groupId;
        }

        if (endTime != null) {
            groupedGroupIdEndTime.add(endTime);
        }

        // Start and end lists line up by index. The draft timestamp falling inside any group,
        // bounds included, makes the entry not editable.
        for (int i = 0; i < groupedGroupIdStartTime.size(); i++) {
            final DTDateTime startTime1 = groupedGroupIdStartTime.get(i);
            final DTDateTime endTime1 = groupedGroupIdEndTime.get(i);
            if (startTime1 != null && endTime1 != null &&
                    (mCurrentDutyStatusDriverLogEntryTimestamp.isGreaterEq(startTime1) && mCurrentDutyStatusDriverLogEntryTimestamp.isLessEq(endTime1))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onDestroyed() {
        mBackgroundHandler.stop();
    }

    @Override
    public void canEditAutoDriveStatusTime(){
        // The annotated manual drive check comes first, so it gets its own error before the
        // general time-edit check runs.
        if(isCurrentManualDriveAnnotatedWithWorkTimeExtension()){
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showErrorEditManualDrivingAnnotated();
                }
            });
        }else if(!canEditStatusTime()){
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showErrorEditAutoDriveStatus();
                }
            });
        }else{
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showDateTimePickerDialog();
                }
            });
        }
    }
}
