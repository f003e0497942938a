/*
 * Presenter for a screen that adds a shipping-info entry to a driver log. The constructor starts a
 * background handler and, on it, loads the entry from the entry holder, works out the allowed
 * date-time window from the driver's start-of-day hour and the current time, and queues the
 * initial values to the view. The change callbacks store trimmed field values. validateAndSave
 * runs validation and saving on the same background handler and then asks the view to finish. The
 * date and time limit getters derive picker bounds from that window, comparing device-local and
 * organisation-local clocks. onViewAttached replays state once initialized, and onDestroyed stops
 * the handler.
 */
package com.dorderix.driverlog.ui.shippinginfo.add.presenter;

import android.app.Activity;
import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.edit.IShipperInfoDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.ui.R;
import com.dorderix.driverlog.ui.shippinginfo.add.IShippingInfoDriverLogEntryAddContract;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.login.LoginApplication;

public class ShippingInfoDriverLogEntryAddPresenter extends
        BasePresenter<IShippingInfoDriverLogEntryAddContract.View> implements
        IShippingInfoDriverLogEntryAddContract.Presenter {

    private static final String LOG_TAG = "ShippingInfoDriverLogEntryAddPresenter";
    /**
     * Minimum trimmed length of each required shipper-type field; it is also passed into the error
     * string shown to the user.
     */
    private static final int SHIPPING_INFO_MIN_LENGTH = 1;
    /**
     * Minimum trimmed length of the edit comment, checked for every shipper type before any other
     * field.
     */
    private static final int COMMENT_TEXT_MIN_LENGTH = 4;

    /**
     * Entry read from the holder; the edit field below is the same object cast to the edit
     * interface, so setters called through it change the object save() adds to the log.
     */
    private IShipperInfoDriverLogEntry  mShipperInfoDriverLogEntry;
    private IShipperInfoDriverLogEntryEdit mShipperInfoDriverLogEntryEdit;
    /**
     * Stored form of the entry time; the picker path sets it with DTUtils.fromLocal from the local
     * value, so it and mShipperInfoLocalDateTime stay paired.
     */
    private DTDateTime mShipperInfoDriverLogEntryTimestamp;
    /**
     * Selects which fields validate and save use: 1 is manifest, 3 is shipping info plus
     * commodity, and 4 is load id plus bill of lading; it defaults to 1.
     */
    private int mShipperType;
    private String mManifest;
    private String mShippingInfo;
    private String mCommodity;
    private String mComment;
    private String mLoadId;
    private String mBillOfLading;
    /**
     * The four clock snapshots below are taken once, at construction, and never refreshed;
     * comparing the trimmed mobile and org dates tells the getters whether the device calendar
     * date is ahead of, behind or equal to the org-local date.
     */
    private DTDateTime mOrgDateTime = DTUtils.toLocal(DTDateTime.now());
    private DTDateTime mMobileLocalDateTime = DTDateTime.nowOnMobileLocal();
    private DTDateTime mMobileLocalDate = DTDateTime.trimTime(mMobileLocalDateTime);
    private DTDateTime mOrgLocalDate = DTDateTime.trimTime(mOrgDateTime);
    private int mDayStartHour;
    /**
     * Window for the entry time: the minimum is the start of the entry's log day, and the maximum
     * is either the current org-local time or the next log day's start.
     */
    private DTDateTime mMinLocalDateTimeLimit;
    private DTDateTime mMaxLocalDateTimeLimit;
    private DTDateTime mShipperInfoLocalDateTime;
    private Context mApplicationContext;
    private boolean mIsPrimaryDriver;
    /**
     * Becomes true only inside the queued view runnable, so it means a view has been populated
     * once; onViewAttached replays state only after that.
     */
    private boolean mInitialized = false;
    private DTDateTime mDateTimeWhenPresenterWasCreated = DTDateTime.now();

    private BackgroundHandler mBackgroundHandler;

    public ShippingInfoDriverLogEntryAddPresenter(Context applicationContext, boolean isPrimaryDriver) {

        mIsPrimaryDriver = isPrimaryDriver;
        // Keeps the application context rather than the one passed in, so the presenter holds no
        // reference to the caller's own context.
        mApplicationContext = applicationContext.getApplicationContext();
        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        // The handler must be started before anything is posted to it.
        mBackgroundHandler.start();

        // Loading runs on the background thread, so fields such as mShipperInfoLocalDateTime stay
        // null until this runnable has run, and the getters must not be used before then.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                IDriverLogEntryHolder logEntryHolder = Container.getInstance().resolve(IDriverLogEntryHolder.class);
                // The cast requires the holder's current entry to implement both shipper-info
                // interfaces; any other entry type throws ClassCastException here.
                mShipperInfoDriverLogEntry = (IShipperInfoDriverLogEntry) logEntryHolder.getEntry();
                mShipperInfoDriverLogEntryEdit = (IShipperInfoDriverLogEntryEdit) mShipperInfoDriverLogEntry;
                mShipperInfoDriverLogEntryTimestamp = mShipperInfoDriverLogEntry.getTimestamp();
                mShipperType = 1;
                mManifest = "";
                mShippingInfo = "";
                mCommodity = "";
                mComment = "";
                mLoadId = "";
                mBillOfLading = "";
                mDayStartHour = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();
                mShipperInfoLocalDateTime = DTUtils.toLocal(mShipperInfoDriverLogEntryTimestamp);

                // Start of the log day holding the entry, using the driver's start-of-day hour
                // rather than midnight.
                mMinLocalDateTimeLimit = mShipperInfoLocalDateTime.getDayStart(mDayStartHour);

                DTDateTime orgDateTime = DTUtils.toLocal(DTDateTime.now());
                DTDateTime localDateTimeWhenPresenterWasCreated = DTUtils.toLocal(mDateTimeWhenPresenterWasCreated);

                // Example: with start hour 0, an entry at 09:00 today and now 14:00 today, all
                // three times share a log day, so the maximum is 14:00 and the entry cannot move
                // into the future; an entry from yesterday gets the next day's start as its
                // maximum instead.
                if (localDateTimeWhenPresenterWasCreated.isSameDate(mMinLocalDateTimeLimit, mDayStartHour)
                        && localDateTimeWhenPresenterWasCreated.isSameDate(orgDateTime, mDayStartHour)) {
                    mMaxLocalDateTimeLimit = orgDateTime;
                }
                else {
                    mMaxLocalDateTimeLimit = mMinLocalDateTimeLimit.getNextDay();
                }

                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.setShipperInfoDateTime(mShipperInfoLocalDateTime);
                        mView.setShipperTypeSelection(mShipperType);
                        // The view gets the window narrowed by one minute at each end, so in the
                        // example above the picker allows 00:01 to 13:59.
                        mView.setMinMaxDateTimeLimit(mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                                mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1));
                        mView.setManifest(mManifest);
                        mView.setShippingInfo(mShippingInfo);
                        mView.setCommodity(mCommodity);
                        mView.setComment(mComment);
                        mView.setLoadId(mLoadId);
                        mView.setBillOfLading(mBillOfLading);
                        mInitialized = true;
                    }
                });
            }
        });
    }

    @Override
    public String getDateTimeDisplay(DTDateTime d) {
        // Display text is just DTDateTime.toString, with no formatting.
        return d.toString();
    }

    @Override
    public DTDateTime getShipperInfoLocalDateTime() {
        return mShipperInfoLocalDateTime;
    }

    @Override
    public int getDatePickerDay() {
        // When the device date is ahead of the org date, the picker day is moved one day back;
        // when the device time is later than the entry and on a later calendar date, it is moved
        // one day forward; otherwise it is the entry's own day.
        if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
            return mShipperInfoLocalDateTime.getDateOffsetByDays(-1).getDay();
        }

        if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime)
                && !mMobileLocalDateTime.isSameCalendarDate(mShipperInfoLocalDateTime)) {
            return  mShipperInfoLocalDateTime.getDateOffsetByDays(1).getDay();
        }

        return mShipperInfoLocalDateTime.getDay();
    }

    @Override
    public DTDateTime getMinDateLimit() {
        // Starts from the calendar start of the minimum limit, then picks one of several results
        // depending on three things: whether device and entry share a calendar date, how the
        // device date compares with the org date, and whether the start-of-day hour is zero.
        DTDateTime minDate = DTDateTime.getCalendarDayStart(mMinLocalDateTimeLimit);

        if (mMobileLocalDateTime.isSameCalendarDate(mShipperInfoLocalDateTime)) {
            if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
                minDate = DTUtils.toLocal(minDate);
            }
            else if (mMobileLocalDate.isLess(mOrgLocalDate)) {
                minDate = mShipperInfoLocalDateTime;
            }
            else {
                if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime)) {
                    // When the device and org dates match and the device time is past the entry,
                    // the minimum date becomes one minute before the converted maximum, which
                    // keeps the picker on the maximum's date.
                    minDate = DTUtils.fromLocal(mMaxLocalDateTimeLimit).getDateOffsetByMinutes(-1);
                }
                else {
                    minDate = DTUtils.fromLocal(minDate);
                }
            }
        }
        else {
            // With midnight as the start of day, a non-matching calendar date uses the entry
            // timestamp or the converted maximum; if neither condition holds, the calendar start
            // set above is returned unchanged.
            if (mDayStartHour == 0) {
                if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
                    minDate = mShipperInfoDriverLogEntryTimestamp;
                }
                else {
                    if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime)) {
                        minDate = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                    }
                }
            }
            else {
                if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
                    minDate = DTUtils.fromLocal(minDate);
                }
                else {
                    if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime)) {
                        minDate = mShipperInfoDriverLogEntryTimestamp;
                    }
                }
            }
        }

        return minDate;
    }

    @Override
    public DTDateTime getMaxDateLimit() {
        // Begins at the calendar end of the maximum limit; the branches mirror getMinDateLimit's
        // conditions.
        DTDateTime maxDate = DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);

        if (mMobileLocalDateTime.isSameCalendarDate(mShipperInfoLocalDateTime)) {
            // When the device and entry share a calendar date, the result is always the calendar
            // end converted with fromLocal, whatever the org date is.
            maxDate = DTUtils.fromLocal(maxDate);
        }
        else {
            if (mDayStartHour == 0) {
                if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
                    maxDate = mShipperInfoDriverLogEntryTimestamp;
                }
                else {
                    if (mMobileLocalDate.isLess(mOrgLocalDate)) {
                        maxDate = DTUtils.fromLocal(maxDate);
                    }
                    else {
                        if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime)) {
                            maxDate = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                        }
                    }
                }
            }
            else {
                // For a non-zero start hour the maximum date is either the converted or the raw
                // maximum limit; if neither condition holds, the calendar end is kept.
                if (mMobileLocalDate.isGreater(mOrgLocalDate)) {
                    maxDate = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                }
                else {
                    if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime)) {
                        maxDate = mMaxLocalDateTimeLimit;
                    }
                }
            }
        }

        return maxDate;
    }

    @Override
    public DTDateTime getMinTimeLimit(DTDateTime selectedLocalDateTime) {
        // Example: with start hour 6 the minimum limit is 06:00, so picking that date gives an
        // earliest time of 06:01; any other date allows times from its calendar start.
        return selectedLocalDateTime.isSameCalendarDate(mMinLocalDateTimeLimit)
                ? mMinLocalDateTimeLimit.getDateOffsetByMinutes(1)
                : DTDateTime.getCalendarDayStart(selectedLocalDateTime);
    }

    @Override
    public DTDateTime getMaxTimeLimit(DTDateTime selectedLocalDateTime) {
        // Picking the maximum limit's date gives one second before the limit; any other date gets
        // the calendar end of the maximum limit's day.
        return selectedLocalDateTime.isSameCalendarDate(mMaxLocalDateTimeLimit)
                ? mMaxLocalDateTimeLimit.getDateOffsetBySeconds(-1)
                : DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);
    }

    @Override
    public void shipperInfoDriverLogEntryDateTimeChanged(DTDateTime newDateTime) {
        mShipperInfoLocalDateTime = newDateTime;
        // Both forms are updated together so save() writes the time the user picked.
        mShipperInfoDriverLogEntryTimestamp = DTUtils.fromLocal(newDateTime);
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setShipperInfoDateTime(mShipperInfoLocalDateTime);
            }
        });
    }

    @Override
    public void shipperTypeSelected(int shipperType) {
        // Only changes which inputs the view shows; values typed for other types stay stored but
        // validate and save ignore them.
        mShipperType = shipperType;
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.showInputBasedOnShipperType(mShipperType);
            }
        });
    }

    @Override
    public void manifestChanged(String manifest) {
        // Trimming makes whitespace-only input fail the minimum-length checks; a null argument
        // throws NullPointerException here, and the same holds for the other change handlers.
        mManifest = manifest.trim();
    }

    @Override
    public void shippingInfoChanged(String shippingInfo) {
        mShippingInfo = shippingInfo.trim();
    }

    @Override
    public void commodityChanged(String commodity) {
        mCommodity = commodity.trim();
    }

    @Override
    public void loadIdChanged(String loadId) {
        mLoadId = loadId.trim();
    }

    @Override
    public void billOfLadingChanged(String billOfLading) {
        mBillOfLading = billOfLading.trim();
    }

    @Override
    public void commentChanged(String comment) {
        mComment = comment.trim();
    }

    /**
     * Checks in a fixed order and stops at the first failure, queuing just that field's error. The
     * comment is checked first for every type, and bill of lading is never checked. A type other
     * than 1, 3 or 4 needs only the comment. On success all six error fields are cleared by
     * passing null.
     */
    private boolean validate() {

        if (mComment.length() < COMMENT_TEXT_MIN_LENGTH) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showCommentError(mApplicationContext.getString(R.string.comment_validation_error, COMMENT_TEXT_MIN_LENGTH));
                }
            });
            return false;
        }
        else if (mShipperType == 1 && mManifest.length() < SHIPPING_INFO_MIN_LENGTH) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showManifestError(mApplicationContext.getString(R.string.shipper_validation_error, SHIPPING_INFO_MIN_LENGTH));
                }
            });
            return false;
        }
        else if (mShipperType == 3 && mShippingInfo.length() < SHIPPING_INFO_MIN_LENGTH) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showShipperError(mApplicationContext.getString(R.string.shipper_validation_error, SHIPPING_INFO_MIN_LENGTH));
                }
            });
            return false;
        }
        else if (mShipperType == 3 && mCommodity.length() < SHIPPING_INFO_MIN_LENGTH) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showCommodityError(mApplicationContext.getString(R.string.shipper_validation_error, SHIPPING_INFO_MIN_LENGTH));
                }
            });
            return false;
        }
        else if (mShipperType == 4 && mLoadId.length() < SHIPPING_INFO_MIN_LENGTH) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showLoadIdError(mApplicationContext.getString(R.string.shipper_validation_error, SHIPPING_INFO_MIN_LENGTH));
                }
            });
            return false;
        } else {

            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showManifestError(null);
                    mView.showShipperError(null);
                    mView.showCommodityError(null);
                    mView.showCommentError(null);
                    mView.showLoadIdError(null);
                    mView.showBillOfLadingError(null);
                }
            });
            return true;
        }
    }

    private void save() {
        // The log is chosen by the primary or secondary flag given to the constructor.
        IDriverLogManager logManager = Container.getInstance().resolve(IDriverLogManager.class);
        IDriverLog currentDriverLog = logManager.getDriverLog(mIsPrimaryDriver);

        if (currentDriverLog != null) {

            mShipperInfoDriverLogEntryEdit.setDriverId(currentDriverLog.getDriverId());
            mShipperInfoDriverLogEntryEdit.setTimestamp(mShipperInfoDriverLogEntryTimestamp);
            mShipperInfoDriverLogEntryEdit.setShippingType(mShipperType);
            mShipperInfoDriverLogEntryEdit.setLogEditComment(mComment);

            // Types 3, 1 and 4 share the same two slots: type 4 stores load id and bill of lading
            // where type 3 stores shipping info and commodity, while type 1 empties commodity;
            // other types leave both slots as the entry had them.
            if (mShipperType == 3) {
                mShipperInfoDriverLogEntryEdit.setShippingInfoOrManifest(mShippingInfo);
                mShipperInfoDriverLogEntryEdit. setCommodity(mCommodity);
            }
            else if (mShipperType == 1) { //shipping info (manifest) is entered
                mShipperInfoDriverLogEntryEdit.setShippingInfoOrManifest(mManifest);
                mShipperInfoDriverLogEntryEdit.setCommodity("");
            }
            else if (mShipperType == 4) {
                mShipperInfoDriverLogEntryEdit.setShippingInfoOrManifest(mLoadId);
                mShipperInfoDriverLogEntryEdit.setCommodity(mBillOfLading);
            }

            // Record status, edit action and the add code below are fixed values passed through
            // unchanged.
            mShipperInfoDriverLogEntryEdit.setRecordStatus(3);
            mShipperInfoDriverLogEntryEdit.setEditedTime(DTDateTime.now());
            mShipperInfoDriverLogEntryEdit.setEditAction(1);
            mShipperInfoDriverLogEntryEdit.setEditedBySid(currentDriverLog.getDriverSid());

            currentDriverLog.addDriverLogEntry(mShipperInfoDriverLogEntry, 4);
        }
        else {
            // save() returns nothing, so validateAndSave still finishes the view with RESULT_OK
            // even when this branch logs the error and nothing is added.
            Logger.get().e(LOG_TAG, "save(): driver log is null - cannot save data");
        }
    }

    @Override
    public void validateAndSave() {
        // Runs on the same background handler as the initial load, keeping validation and saving
        // off the calling thread.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                if (validate()) {
                    save();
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
    public void onViewAttached(IBaseView view) {
        // The base class handles the attachment first; the replay then lets a newly attached view
        // show the current values, window and shipper type instead of blanks.
        super.onViewAttached(view);

        if (mInitialized) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.setShipperInfoDateTime(mShipperInfoLocalDateTime);
                    mView.setShipperTypeSelection(mShipperType);
                    mView.setMinMaxDateTimeLimit(mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                            mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1));
                    mView.setManifest(mManifest);
                    mView.setShippingInfo(mShippingInfo);
                    mView.setCommodity(mCommodity);
                    mView.setLoadId(mLoadId);
                    mView.setBillOfLading(mBillOfLading);
                    mView.setComment(mComment);
                }
            });
        }
    }

    @Override
    public void onDestroyed() {
        // Stops the background handler started in the constructor; further validateAndSave calls
        // post to a stopped handler.
        mBackgroundHandler.stop();
    }
}
