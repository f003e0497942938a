package com.dorderix.driverlog.ui.remark.add.presenter;

import android.app.Activity;
import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.driverlog.contract.edit.IRemarkDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.ui.R;
import com.dorderix.driverlog.ui.remark.add.IRemarkDriverLogEntryAddContract;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.CustomRemarks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presenter for adding a remark to the driver log. State is loaded on a background thread and
 * pushed to the view through queued view calls, so the view may attach before or after loading
 * ends.
 */
public class RemarkDriverLogEntryAddPresenter extends BasePresenter<IRemarkDriverLogEntryAddContract.View>
        implements IRemarkDriverLogEntryAddContract.Presenter
{
    private static final String LOG_TAG = RemarkDriverLogEntryAddPresenter.class.getSimpleName();
    private static final int COMMENT_TEXT_MIN_LENGTH = 4;

    private final boolean mIsPrimaryDriver;
    private final Context mApplicationContext;
    private final BackgroundHandler mBackgroundHandler;
    private int mDayStartHour;
    private final DTDateTime mOrgDateTime = DTUtils.toLocal(DTDateTime.now());
    private final DTDateTime mMobileLocalDateTime = DTDateTime.nowOnMobileLocal();
    private final DTDateTime mMobileLocalDate = DTDateTime.trimTime(mMobileLocalDateTime);
    private final DTDateTime mOrgLocalDate = DTDateTime.trimTime(mOrgDateTime);

    private IRemarkDriverLogEntry mRemarkDriverLogEntry;
    private IRemarkDriverLogEntryEdit mRemarkDriverLogEntryEdit;
    private DTDateTime mRemarkLocalDateTime;
    private DTDateTime mRemarkDriverLogEntryTimestamp;
    private DTDateTime mMinLocalDateTimeLimit;
    private DTDateTime mMaxLocalDateTimeLimit;
    private int mRemarkType;
    private int mRemarkSubType;
    private List<OptionListItem> mRemarkOptionList;
    private String mRemarkFreeInput;
    private String mComment;
    private boolean mInitialized = false;
    private final DTDateTime mDateTimeWhenPresenterWasCreated = DTDateTime.now();

    /**
     * Constructor.
     *
     * @param applicationContext The activity context.
     * @param isPrimaryDriver Whether the remark is added for the primary driver.
     */
    public RemarkDriverLogEntryAddPresenter(final Context applicationContext, final boolean isPrimaryDriver)
    {
        mIsPrimaryDriver = isPrimaryDriver;
        mApplicationContext = applicationContext.getApplicationContext();
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run() {
                // Get current IDriverLogEntry instance
                IDriverLogEntryHolder driverLogEntryHolder = Container.getInstance().resolve(IDriverLogEntryHolder.class);
                mRemarkDriverLogEntry = (IRemarkDriverLogEntry)driverLogEntryHolder.getEntry();
                mRemarkDriverLogEntryTimestamp = mRemarkDriverLogEntry.getTimestamp();

                mRemarkType = 1;
                mRemarkSubType = 0;
                mRemarkFreeInput = "";
                mComment = "";

                // Get custom and admin remarks.
                mRemarkOptionList = new ArrayList<OptionListItem>();
                if (Config.getInstance().getCRemarks().isActive())
                {
                    try
                    {
                        CustomRemarks cRemarks = Config.getInstance().getCRemarks().getRemarks();
                        // Id 10000 is left out here because it is the id that remarkTypeSelected
                        // maps to remark type 1.
                        for (int id : cRemarks.getIDs(2))
                        {
                            if (id != 10000)
                            {
                                String remarkOption = cRemarks.getLabel(id);
                                mRemarkOptionList.add(new OptionListItem(id, remarkOption));
                            }
                        }
                        // The list is reversed after filling, so the options show in the opposite
                        // order to what getIDs returned.
                        Collections.reverse(mRemarkOptionList);
                    }
                    catch (Exception e)
                    {
                        Logger.get().e(LOG_TAG, "MNU_DRIVER_REMARKS", e);
                    }
                }

                // Get active day start hour
                mDayStartHour = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();

                // The same object is used through both interfaces. Edits made through
                // mRemarkDriverLogEntryEdit change the entry that save() passes to
                // addDriverLogEntry.
                mRemarkDriverLogEntryEdit = (IRemarkDriverLogEntryEdit)mRemarkDriverLogEntry;
                mRemarkLocalDateTime = DTUtils.toLocal(mRemarkDriverLogEntryTimestamp);
                // Remark can be added at days with no records. Its more natural to start for the morning of the latest day with records if any.
                mMinLocalDateTimeLimit = mRemarkLocalDateTime.getDayStart(mDayStartHour);

                DTDateTime currentLocalDateTime = DTUtils.toLocal(DTDateTime.now());
                DTDateTime presenterCreationDateLocal = DTUtils.toLocal(mDateTimeWhenPresenterWasCreated);
                // The max limit is the current time only when creation time, the min limit and now
                // all fall on the same log day under mDayStartHour. If the day rolled over while
                // the screen was open, the whole presented day stays selectable.
                if (presenterCreationDateLocal.isSameDate(mMinLocalDateTimeLimit, mDayStartHour) &&
                        presenterCreationDateLocal.isSameDate(currentLocalDateTime, mDayStartHour))
                {
                    // If distant past was removed or after midnight user is allowed to log current time of they are now at the proper day that was initially presented.
                    mMaxLocalDateTimeLimit = currentLocalDateTime;
                }
                else
                {
                    // For other cases remark can be added anytime during day that was initially presented.
                    mMaxLocalDateTimeLimit = mMinLocalDateTimeLimit.getNextDay();
                }

                // With the defaults (type 1, subtype 0) this looks for id 10000, which the loop
                // above never adds. In that case the result is -1.
                final int remarkOptionListIndex = getRemarkOptionListIndex(mRemarkType, mRemarkSubType);
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.setRemarkTypeListAndSelection(mRemarkOptionList, remarkOptionListIndex);
                        mView.setRemarkDateTime(mRemarkLocalDateTime);
                        // The view limits are narrowed by one minute on each side, so the exact
                        // day start and the max limit itself can't be picked.
                        mView.setMinMaxDateTimeLimit(
                                mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                                mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1));
                        // This is set only after the first view update has run. onViewAttached
                        // uses it to tell whether there is state worth restoring.
                        mInitialized = true;
                    }
                });
            }
        });
    }

    @Override
    public String getDateTimeDisplay(DTDateTime dt)
    {
        return dt.toString();
    }

    @Override
    public DTDateTime getRemarkLocalDateTime() { return mRemarkLocalDateTime;}

    /**
     * Returns the calendar day the date picker should open on. It is shifted one day back or
     * forward when the mobile clock and the org local date, or the remark date, fall on different
     * days.
     */
    @Override
    public int getDatePickerDay()
    {
        int day;

        /*
         * Normally we want to use mRemarkLocalDateTime.getDay()
         * But for date datepicker of the first step of tri step adding remark we when drivers offset is not UTC and server has offset and driver adds remark
         * for the previous day of last log he can select a value that is before the previous day start that is now.
         * System does nothing in this case and we have the loop that is blocked. So we have to return driver offset here.
         * For the case when driver adds remark for tomorrow he should be able to select any value which is now for server.
         */

        // In this scenario remark can be selected only for the previous day.
        if (mMobileLocalDate.isGreater(mOrgLocalDate))
        {
            DTDateTime aDay = mRemarkLocalDateTime.getDateOffsetByDays(-1);
            day = aDay.getDay();
        }
        // In this scenario remark can be selected only for the next day.
        else if (mMobileLocalDateTime.isGreater(mRemarkLocalDateTime) && !mMobileLocalDateTime.isSameCalendarDate(mRemarkLocalDateTime))
        {
            DTDateTime aDay = mRemarkLocalDateTime.getDateOffsetByDays(1);
            day = aDay.getDay();
        }
        else
        {
            day = mRemarkLocalDateTime.getDay();
        }

        return day;
    }

    /**
     * The lower date bound depends on three things: whether the mobile time and the remark share a
     * calendar date, whether the day starts at midnight, and how the mobile and org dates compare.
     * Some branches return local values and some return UTC ones, as the notes inside describe.
     */
    @Override
    public DTDateTime getMinDateLimit()
    {
        // This is used only after driver selects date.
        // default value is previous midnight when rebast was removed so we don't allow adding remarks to rec_virt.
        DTDateTime lowerLimit = DTDateTime.getCalendarDayStart(mMinLocalDateTimeLimit);

        // if there is first scenario from the function above
        // (Normally we want to use mMinLocalDateTime and // mMaxLocalDateTime when days of them is the same. )
        if (!mMobileLocalDateTime.isSameCalendarDate(mRemarkLocalDateTime))
        {
            // if DayStartHour is here then we have to return UTC always because local will NOT allow to choose correct dates and they will not fit bounds.
            // e.g. when mobile is on different time to server we would allow to choose tomorrow date when not really previous.
            // the same we would make not reachable left bound
            if(mDayStartHour == 0)
            {
                // we don't want to change a start of a day that was initially showed to driver.
                // When datepicker opens it blocks all the dates which are less than lowerLimit - we have to return local time for this so datetime library will process it as local
                if (mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    lowerLimit = mRemarkDriverLogEntryTimestamp;  //default value (latest data)
                }
                else if (mMobileLocalDateTime.isGreater(mRemarkLocalDateTime))
                {
                    // in this case we DO have to return LOCAL time for date picker (in UTC in presenter we will compare did it close or not...
                    lowerLimit = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                }
            }
            else
            {
                // we don't want to change a start of a day that was initially showed to driver.
                // When datepicker opens it blocks all the dates which are less than lowerLimit - we have to return local time for this so datetime library will process it as local
                if (mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    lowerLimit = DTUtils.fromLocal(lowerLimit);
                }
                else if (mMobileLocalDateTime.isGreater(mRemarkLocalDateTime))
                {
                    lowerLimit = mRemarkDriverLogEntryTimestamp;  //default value (latest data)
                }
            }
        }
        else // e.g. same day for server and driver
        {
            if (mMobileLocalDate.isGreater(mOrgLocalDate))
            {
                lowerLimit = DTUtils.toLocal(lowerLimit); // equivalent to lowerLimit from function start
            }
            else if (mMobileLocalDate.isLess(mOrgLocalDate))
            {
                lowerLimit = mRemarkLocalDateTime; // Remark can't be added before (server midnight) - it would be added to rec_virt
            }
            else if (mMobileLocalDateTime.isGreater(mRemarkLocalDateTime))
            {
                // in this case we DO have to return LOCAL time for date picker (in UTC in presenter we will compare did it close or not...
                lowerLimit = DTUtils.fromLocal(mMaxLocalDateTimeLimit).getDateOffsetByMinutes(-1);
            }
            else
            {
                lowerLimit = DTUtils.fromLocal(lowerLimit); // equivalent to lowerLimit from function start
            }
        }

        return lowerLimit;
    }
    
    /**
     * This mirrors getMinDateLimit. It starts from the calendar end of the max day and is then
     * replaced according to the same case analysis.
     */
    @Override
    public DTDateTime getMaxDateLimit()
    {
        // This is used only after driver selects date.
        // default value is we don't allow adding remark more then 1 day after day that was left when rebast was removed.
        DTDateTime upperLimit = DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);

        // if there is after midnight scenario when days of mMinLocalDateTime (rec_virt) and mMaxLocalDateTimeLimit (now) will be different we have to restrict adding remark by time of midnight for rec_virt
        // if DayStartHour is here then we have to return UTC always because local will NOT allow to choose correct dates and they will not fit bounds.
        if (!mMobileLocalDateTime.isSameCalendarDate(mRemarkLocalDateTime))
        {
            if(mDayStartHour == 0)
            {
                if (mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    upperLimit = mRemarkDriverLogEntryTimestamp;  //default value (latest data)
                }
                else if (mMobileLocalDate.isLess(mOrgLocalDate))
                {
                    upperLimit = DTUtils.fromLocal(upperLimit); // convert to utc.
                }
                else if (mMobileLocalDateTime.isGreater(mRemarkLocalDateTime))
                {
                    // in this case we DO have to return LOCAL time for date picker (in UTC in presenter we will compare did it close or not...
                    upperLimit = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                }
            }
            else
            {
                if (mMobileLocalDate.isGreater(mOrgLocalDate))
                {
                    // in this case we DO have to return LOCAL time for date picker (in UTC in presenter we will compare did it close or not...
                    upperLimit = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                }
                // if remark added before upperLimit is not modified because its local for server side.
                else if (mMobileLocalDateTime.isGreater(mRemarkLocalDateTime))
                {
                    upperLimit = mMaxLocalDateTimeLimit;  //default value (latest data)
                }
            }
        }
        else
        {
            // if its same date convert it to utc.
            upperLimit = DTUtils.fromLocal(upperLimit);
        }

        return upperLimit;
    }

    @Override
    public DTDateTime getMinTimeLimit(DTDateTime datePickerDate)
    {
        // datePickerDate is utc that is equivalent to some local date for entered for hos_rules
        return datePickerDate.isSameCalendarDate(mMinLocalDateTimeLimit) ?
                mMinLocalDateTimeLimit.getDateOffsetByMinutes(1) : // +1 minute because current time will have smaller time limit = 01 min for now (rec_virt) is not valid date.
                DTDateTime.getCalendarDayStart(datePickerDate);
    }

    @Override
    public DTDateTime getMaxTimeLimit(DTDateTime datePickerDate)
    {
        // datePickerDate is utc that is equivalent to some local date for entered for hos_rules
        // if its same for rec_virt and current now we reduce upper time limit by one second to exclude now.
        // manage the situation where there was a day and tonight after midnight just punched in
        // then there will not be any remarks added today even before midnight because there will be rec_virt for current moment.
        return datePickerDate.isSameCalendarDate(mMaxLocalDateTimeLimit) ?
                mMaxLocalDateTimeLimit.getDateOffsetBySeconds(-1):
                DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);
    }

    @Override
    public void remarkDriverLogEntryDateTimeChanged(DTDateTime remarkDriverLogEntryDateTime) {
        // We have previous dateTime to compare with mostly from android in case when date is chosen by driver and time isn't - 00:00 is set
        mRemarkLocalDateTime = remarkDriverLogEntryDateTime;
        // Both the local value and the UTC timestamp are kept together. save() writes the UTC one.
        mRemarkDriverLogEntryTimestamp = DTUtils.fromLocal(mRemarkLocalDateTime); // timestamp is in UTC

        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setRemarkDateTime(mRemarkLocalDateTime);
            }
        });
    }

    @Override
    public void remarkTypeSelected(int position)
    {
        // Position must be a valid index into the option list. An out-of-range value throws.
        int itemId = mRemarkOptionList.get(position).getItemId();
        final boolean show;

        // Id 10001 selects remark type 2 and shows the free-text field. Id 10000 selects type 1.
        // Any other id is a custom remark, type 3, with the id as its subtype.
        if (itemId == 10001)
        {
            mRemarkType = 2;
            mRemarkSubType = 0;
            show = true;
        }
        else if (itemId == 10000)
        {
            mRemarkType = 1;
            mRemarkSubType = 0;
            show = false;
        }
        else
        {
            mRemarkType = 3;
            mRemarkSubType = itemId;
            show = false;
        }

        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showRemarkFreeInput(show);
            }
        });
    }

    /**
     * This is the reverse of the mapping in remarkTypeSelected. It returns -1 when no option has
     * the searched id.
     */
    private int getRemarkOptionListIndex(int remarkType, int remarkSubType)
    {
        int searchedId;
        if (remarkType == 2)
        {
            searchedId = 10001;
        }
        else if (remarkType == 1)
        {
            searchedId = 10000;
        }
        else
        {
            searchedId = remarkSubType;
        }

        for (int i = 0; i < mRemarkOptionList.size(); i++)
        {
            if (mRemarkOptionList.get(i).getItemId() == searchedId)
            {
                return i;
            }
        }

        return -1;
    }

    @Override
    public void remarkFreeInputChanged(String remarkFreeInput)
    {
        // Trimmed, so surrounding whitespace is never saved. A null argument throws.
        mRemarkFreeInput = remarkFreeInput.trim();
    }

    @Override
    public void commentChanged(String comment)
    {
        mComment = comment.trim();
    }

    private boolean validate()
    {
        // The length is checked after trimming, so a comment needs at least 4 characters besides
        // leading and trailing spaces.
        if (mComment.length() < COMMENT_TEXT_MIN_LENGTH)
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
        else
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.showCommentError(null);
                }
            });
            return true;
        }
    }

    private void save()
    {
        // Save the new remark DriverLogEntry to list of driver log entries
        IDriverLog driverLog = Container.getInstance().resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
        // Without a driver log nothing is written. validateAndSave still finishes the screen with
        // RESULT_OK in this case.
        if (driverLog == null)
        {
            Logger.get().e(LOG_TAG, "save(): driver log is null - cannot save data");
            return;
        }

        mRemarkDriverLogEntryEdit.setDriverId(driverLog.getDriverId());
        mRemarkDriverLogEntryEdit.setTimestamp(mRemarkDriverLogEntryTimestamp);
        mRemarkDriverLogEntryEdit.setRemarkType(mRemarkType);
        mRemarkDriverLogEntryEdit.setRemarkSubType(mRemarkSubType);
        mRemarkDriverLogEntryEdit.setText(mRemarkFreeInput);
        mRemarkDriverLogEntryEdit.setLogEditComment(mComment);
        // All edit fields are set before addDriverLogEntry, so the entry is complete when it is
        // added.
        mRemarkDriverLogEntryEdit.setRecordStatus(3);
        mRemarkDriverLogEntryEdit.setEditedTime(DTDateTime.now());
        mRemarkDriverLogEntryEdit.setEditAction(1);
        mRemarkDriverLogEntryEdit.setEditedBySid(driverLog.getDriverSid());

        driverLog.addDriverLogEntry(mRemarkDriverLogEntry, 4);
    }

    @Override
    public void validateAndSave()
    {
        // This runs on the same background handler as loading, so it is queued behind
        // initialization and never sees unloaded fields.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (validate())
                {
                    save();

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

    @Override
    public void onViewAttached(IBaseView view)
    {
        super.onViewAttached(view);

        // Before initialization there is nothing to restore. The queued update from the
        // constructor will fill the view once loading finishes.
        if (mInitialized)
        {
            final int remarkOptionListIndex = getRemarkOptionListIndex(mRemarkType, mRemarkSubType);

            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.setRemarkTypeListAndSelection(mRemarkOptionList, remarkOptionListIndex);
                    mView.setRemarkDateTime(mRemarkLocalDateTime);
                    mView.setMinMaxDateTimeLimit(
                            mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                            mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1));
                    // The comment and free input are pushed back on reattach, so text typed before
                    // the view was recreated is kept.
                    mView.setComment(mComment);
                    mView.setRemarkFreeInput(mRemarkFreeInput);
                 }
            });
        }
    }

    @Override
    public void onDestroyed()
    {
        // This stops the handler thread. Posts made after destruction won't run.
        mBackgroundHandler.stop();
    }
}
