/*
 * Lets the driver edit an existing shipper-info entry in the driver log. The constructor loads the
 * entry on a background thread, splits its two stored text fields into per-type form values, works
 * out the earliest and latest local date-time allowed for the entry's log day, and queues all of
 * it to the view. The view reports changes through the setter-style callbacks, and the date and
 * time pickers ask for their limits through the getters. validateAndSave checks the form on the
 * same background thread, writes the values back into the same entry object, and hands that entry
 * to the driver log. Fields are shared between the background thread and the queued view
 * runnables, and the getters return null until loading has finished.
 */
package com.dorderix.driverlog.ui.shippinginfo.update.presenter;

import android.app.Activity;
import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.driverlog.contract.IShipperInfoDriverLogEntry;
import com.dorderix.driverlog.contract.edit.IShipperInfoDriverLogEntryEdit;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.ui.R;
import com.dorderix.driverlog.ui.shippinginfo.update.IShippingInfoDriverLogEntryUpdateContract;
import com.dorderix.hos.contract.util.IDriverLogEntryHolder;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.mvp.contract.IBaseView;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.login.LoginApplication;

public class ShippingInfoDriverLogEntryUpdatePresenter extends BasePresenter<IShippingInfoDriverLogEntryUpdateContract.View> implements IShippingInfoDriverLogEntryUpdateContract.Presenter
{
    private Context mApplicationContext;

    private IShipperInfoDriverLogEntry mShipperInfoDriverLogEntry;
    private IShipperInfoDriverLogEntryEdit mShipperInfoDriverLogEntryEdit;

    /**
     * Captured once at construction and never refreshed. Compared with the mobile values below to
     * tell whether the phone's date has moved past the truck's date.
     */
    private DTDateTime mOrgDateTime = DTUtils.toLocal(DTDateTime.now()); // Truck datetime - keep this as a 'local' datetime...
    private DTDateTime mMobileLocalDateTime = DTDateTime.nowOnMobileLocal();
    /**
     * Trimmed to midnight so that date comparisons ignore the time of day.
     */
    private DTDateTime mMobileLocalDate = DTDateTime.trimTime(mMobileLocalDateTime);  // Mobile device date
    private DTDateTime mOrgLocalDate = DTDateTime.trimTime(mOrgDateTime); // Truck date - used to compare against mMobileLocalDate

    /**
     * Set only inside the queued view runnable, so onViewAttached re-sends state only after the
     * first full push has reached a view.
     */
    private boolean mInitialized = false;

    private BackgroundHandler mBackgroundHandler;

    /**
     * Taken on the calling thread. The background load takes its own "now" later and compares the
     * two to see whether the log day rolled over in between.
     */
    private DTDateTime mDateTimeWhenPresenterWasCreated = DTDateTime.now();

    private int mShipperType;
    private String mManifest;
    private String mShippingInfo;
    private String mCommodity;
    private String mLoadId;
    private String mBillOfLading;
    private String mComment;

    /**
     * The entry's timestamp before local conversion. This is the value written back on save, and
     * shipperInfoDriverLogEntryDateTimeChanged keeps it in step with mShipperInfoLocalDateTime.
     */
    private DTDateTime mShipperInfoDriverLogEntryTimestamp;
    private DTDateTime mShipperInfoLocalDateTime; // Local date time
    /**
     * These two fields bound the entry's log day. The minimum is that day's start at
     * mDayStartHour, and the maximum is either the current time or the next day's start.
     */
    private DTDateTime mMinLocalDateTimeLimit; // Local date/time
    private DTDateTime mMaxLocalDateTimeLimit; // Local date/time


    private static final int SHIPPING_INFO_MIN_LENGTH = 1;
    /**
     * Lengths are checked after trimming, so a comment of "ok " is length 2 and fails.
     */
    private static final int COMMENT_TEXT_MIN_LENGTH = 4;
    private static final String LOG_TAG = ShippingInfoDriverLogEntryUpdatePresenter.class.getSimpleName();

    /**
     * The active start-of-day hour from the driver session. Zero means log days line up with
     * calendar days, and the date-limit getters handle that as its own case.
     */
    private int mDayStartHour;

    private boolean mIsPrimaryDriver;


    /**
     * Starts a background thread that lives until onDestroyed and posts the load to it, so the
     * constructor returns before any entry data is available.
     */
    public ShippingInfoDriverLogEntryUpdatePresenter(Context context, boolean isPrimaryDriver)
    {
        mIsPrimaryDriver = isPrimaryDriver;

        mApplicationContext = context.getApplicationContext();

        mBackgroundHandler = new BackgroundHandler(LOG_TAG);
        mBackgroundHandler.start();

        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // The held entry must implement both shipper-info interfaces or the casts throw.
                // Both fields refer to one object, so edits made through the edit interface change
                // the entry later passed to the driver log.
                IDriverLogEntryHolder driverLogEntryHolder = Container.getInstance().resolve(IDriverLogEntryHolder.class);

                mShipperInfoDriverLogEntry = (IShipperInfoDriverLogEntry) driverLogEntryHolder.getEntry();
                mShipperInfoDriverLogEntryEdit = (IShipperInfoDriverLogEntryEdit) mShipperInfoDriverLogEntry;
                mShipperInfoDriverLogEntryTimestamp = mShipperInfoDriverLogEntry.getTimestamp();
                mShipperType = mShipperInfoDriverLogEntry.getShippingType();

                // Each form value starts empty so that the ones the stored type doesn't use are
                // still non-null strings for validate and the view setters. A type other than 1, 3
                // or 4 leaves them all empty.
                mManifest = "";
                mShippingInfo = "";
                mCommodity = "";
                mLoadId = "";
                mBillOfLading = "";

                // The entry stores only two text slots, and their meaning depends on the type: for
                // type 4 the first slot holds the load ID and the commodity slot holds the bill of
                // lading.
                if (mShipperType == 1) // Manifest
                {
                    mManifest = mShipperInfoDriverLogEntry.getShippingInfoOrManifest();
                }
                else if (mShipperType == 3) // Shipper/Commodity
                {
                    mShippingInfo = mShipperInfoDriverLogEntry.getShippingInfoOrManifest();
                    mCommodity = mShipperInfoDriverLogEntry.getCommodity();
                }
                else if (mShipperType == 4) // Shipper/Load/BOL
                {
                    mLoadId = mShipperInfoDriverLogEntry.getShippingInfoOrManifest();
                    mBillOfLading = mShipperInfoDriverLogEntry.getCommodity();
                }

                mComment = mShipperInfoDriverLogEntryEdit.getLogEditComment();

                mDayStartHour = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();

                mShipperInfoLocalDateTime = DTUtils.toLocal(mShipperInfoDriverLogEntryTimestamp);
                // The earliest allowed time is the start of the log day that contains the entry,
                // based on the driver's start hour.
                mMinLocalDateTimeLimit = mShipperInfoLocalDateTime.getDayStart(mDayStartHour);

                DTDateTime msUtcDateTime = DTDateTime.now();
                DTDateTime msDateTimeLocal = DTUtils.toLocal(msUtcDateTime);
                DTDateTime creationDateTimeLocal = DTUtils.toLocal(mDateTimeWhenPresenterWasCreated);

                // If the entry's log day is still the current day, the max limit is the current time
                if (creationDateTimeLocal.isSameDate(mMinLocalDateTimeLimit, mDayStartHour) && creationDateTimeLocal.isSameDate(msDateTimeLocal, mDayStartHour))
                {
                    mMaxLocalDateTimeLimit = msDateTimeLocal;
                }
                else
                {
                    mMaxLocalDateTimeLimit = mMinLocalDateTimeLimit.getNextDay(); // This will get the next day start
                }


                // Update View
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.setShipperInfoDateTime(mShipperInfoLocalDateTime);
                        mView.setShipperTypeSelection(mShipperType);
                        // The view gets bounds that are one minute inside each limit, with seconds
                        // trimmed from the maximum, so neither boundary instant can be picked.
                        mView.setMinMaxDateTimeLimit(
                                mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                                mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1).trimSeconds()
                        );
                        mView.setManifest(mManifest);
                        mView.setShippingInfo(mShippingInfo);
                        mView.setCommodity(mCommodity);
                        mView.setLoadId(mLoadId);
                        mView.setBillOfLading(mBillOfLading);
                        mView.setComment(mComment);
                        mInitialized = true;
                    }
                });
            }
        });
    }



    /**
     * Relies on DTDateTime.toString, so no locale formatting is applied here.
     */
    @Override
    public String getDateTimeDisplay(DTDateTime dateTimeLocal)
    {
        return dateTimeLocal.toString();
    }





    @Override
    public DTDateTime getShipperInfoLocalDateTime()
    {
        return mShipperInfoLocalDateTime;
    }





    /**
     * True only when the phone's local date, fixed at construction, is strictly after the truck's
     * local date.
     */
    private boolean getDateChanged()
    {
        return mMobileLocalDate.isGreater(mOrgLocalDate);
    }





    /**
     * Picks the day of month shown by the date picker. If the phone's date is ahead of the
     * truck's, the result is the entry's day minus one. Otherwise, if the phone's time is later
     * than the entry and on another calendar date, it is the entry's day plus one; for example, an
     * entry on the 14th seen on the 15th gives 15. In all other cases it is the entry's own day.
     */
    @Override
    public int getDatePickerDay()
    {
        if ( getDateChanged() )
        {
            // If the mobile date is greater than the truck (driver log org date time) date, then
            // subtract one date from the existing date...
            return mShipperInfoLocalDateTime.getDateOffsetByDays(-1).getDay();
        }
        else if ( mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime) && mMobileLocalDateTime.isSameCalendarDate(mShipperInfoLocalDateTime) == false )
        {
            // If the mobile date time is greater the truck (driver log org date time) date time but in a different calendar date,
            // then add one date to the existing date...
            return mShipperInfoLocalDateTime.getDateOffsetByDays(1).getDay();
        }
        else
        {
            return mShipperInfoLocalDateTime.getDay();
        }
    }





    @Override
    public DTDateTime getMinDateLimit()
    {
        // The result starts as the calendar-day start of the minimum limit. The branches below
        // then choose by whether the phone and the entry share a calendar date, whether
        // mDayStartHour is zero, and how the phone's date compares with the truck's. Some branches
        // convert to or from local time, so the zone of the result depends on the branch taken.
        DTDateTime minLocalDate = DTDateTime.getCalendarDayStart(mMinLocalDateTimeLimit);

        if (mMobileLocalDateTime.isSameCalendarDate(mShipperInfoLocalDateTime) == false)
        {
            if (mDayStartHour == 0)
            {
                //
                // Mobile Local date > Truck Date
                // ------------------------------
                // Do not allow a date back when date has changed...
                //
                if (mMobileLocalDate.isGreater(mOrgLocalDate) == true)
                {
                    // Don't allow the user to change to any date possible - just this date...
                    minLocalDate = mMinLocalDateTimeLimit;
                }
                // Mobile Local date < Truck Date (Mobile date is before actual date)
                // -------------------------------------------------------------------
                else if (mMobileLocalDate.isLess(mOrgLocalDate) == true)
                {
                    // Don't allow the user to change to any date possible - just this date...
                    minLocalDate = mShipperInfoDriverLogEntryTimestamp;
                }
                else
                {
                    // The dates are equal and the phone's time is after the entry, so the minimum
                    // becomes the maximum limit converted to local, which pins the picker to that
                    // date.
                    if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime) == true)
                    {
                        minLocalDate = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                    }
                }
            }
            else
            {
                //
                // Mobile Local date > Truck Date
                // ------------------------------
                // Do not allow a date back when date has changed...
                //
                if (mMobileLocalDate.isGreater(mOrgLocalDate) == true)
                {
                    // Don't allow the user to change to any date possible - just this date...
                    minLocalDate = DTUtils.toLocal(mShipperInfoLocalDateTime.getPreviousDay());
                }
                // Mobile Local date < Truck Date (Mobile date is before actual date)
                // -------------------------------------------------------------------
                else if (mMobileLocalDate.isLess(mOrgLocalDate) == true)
                {
                    // Don't allow the user to change to any date possible - just this date...
                    minLocalDate = DTUtils.toLocal(minLocalDate);
                }
                else
                {
                    // With a non-zero start hour, the minimum here becomes the exact start of the
                    // log day.
                    if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime) == true)
                    {
                        minLocalDate = mMinLocalDateTimeLimit;
                    }
                }
            }
        }
        else
        {
            // The phone and the entry share a calendar date. With start hour zero and the phone
            // later than the entry, the minimum is the maximum limit converted from local minus
            // one minute. With a non-zero start hour it is the log-day start. Otherwise it is the
            // calendar-day start converted from local.
            if ((mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime) == true) && (mDayStartHour == 0))
            {
                minLocalDate = DTUtils.fromLocal(mMaxLocalDateTimeLimit).getDateOffsetByMinutes(-1);
            }
            else if ((mDayStartHour != 0) && (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime) == true))
            {
                minLocalDate = mMinLocalDateTimeLimit;
            }
            else
            {
                minLocalDate = DTUtils.fromLocal(minLocalDate);
            }
        }

        return minLocalDate;
    }



    @Override
    public DTDateTime getMaxDateLimit()
    {
        // The result starts at the calendar-day end of the maximum limit. On a shared calendar
        // date, only the conversion from local at the end applies.
        DTDateTime maxLocalDate = DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);

        if (mMobileLocalDateTime.isSameCalendarDate(mShipperInfoLocalDateTime) == false)
        {
            if (mDayStartHour == 0)
            {
                // With start hour zero, a phone time later than the entry on another date caps the
                // maximum at the log-day start, so only that one date stays selectable.
                if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime) == true)
                {
                    maxLocalDate = mMinLocalDateTimeLimit;
                }
            }
            else
            {
                //
                // Mobile Local date > Truck Date
                // ------------------------------
                //
                if (mMobileLocalDate.isGreater(mOrgLocalDate) == true)
                {
                    // Don't allow the user to change to any date possible - just this date...
                    maxLocalDate = DTUtils.toLocal(mMaxLocalDateTimeLimit);
                }
                else if (mMobileLocalDateTime.isGreater(mShipperInfoLocalDateTime) == true)
                {
                    // A phone time later than the entry with the dates not ahead keeps the
                    // calendar-day end, converted to local.
                    maxLocalDate = DTUtils.toLocal(maxLocalDate);
                }
            }
        }
        else
        {
            maxLocalDate = DTUtils.fromLocal(maxLocalDate);
        }

        return maxLocalDate;
    }





    @Override
    public DTDateTime getMinTimeLimit(DTDateTime dateTime)
    {
        DTDateTime returnDateTimeLocal;

        // On the calendar date of the minimum limit, the earliest time is one minute past it,
        // which matches the bound sent to the view. Any other date allows times from the start of
        // that calendar day.
        if (dateTime.isSameCalendarDate(mMinLocalDateTimeLimit) == true)
        {
            returnDateTimeLocal = mMinLocalDateTimeLimit.getDateOffsetByMinutes(1);
        }
        else
        {
            returnDateTimeLocal = DTDateTime.getCalendarDayStart(dateTime);
        }

        return returnDateTimeLocal;
    }

    @Override
    public DTDateTime getMaxTimeLimit(DTDateTime dateTime)
    {
        DTDateTime returnDateTimeLocal;

        // Any date other than the maximum limit's gets the calendar-day end of the maximum limit,
        // not of the date passed in.
        if (dateTime.isSameCalendarDate(mMaxLocalDateTimeLimit) == true)
        {
            returnDateTimeLocal = mMaxLocalDateTimeLimit.getDateOffsetBySeconds(-1); // Needs to be 11:59:59 PM, not 11:59:00 PM
        }
        else
        {
            returnDateTimeLocal = DTDateTime.getCalendarDayEnd(mMaxLocalDateTimeLimit);
        }

        return returnDateTimeLocal;
    }







    @Override
    public void shipperInfoDriverLogEntryDateTimeChanged(final DTDateTime localDateTime)
    {
        // Both the local and the stored form are updated, so a later save writes the picked time.
        mShipperInfoLocalDateTime = localDateTime;
        mShipperInfoDriverLogEntryTimestamp = DTUtils.fromLocal(mShipperInfoLocalDateTime);

        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.setShipperInfoDateTime(mShipperInfoLocalDateTime);
            }
        });
    }


    @Override
    public void shipperTypeSelected(final int shipperType)
    {
        // Only the type is stored. Values typed for other types are kept, and save writes only
        // those belonging to the selected type.
        mShipperType = shipperType;

        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showInputBasedOnShipperType(mShipperType);
            }
        });
    }







    /**
     * Each text callback trims its input, and a null argument throws NullPointerException from
     * trim.
     */
    @Override
    public void manifestChanged(final String manifest)
    {
        mManifest = manifest.trim();
    }


    @Override
    public void shippingInfoChanged(final String shippingInfo)
    {
        mShippingInfo = shippingInfo.trim();
    }


    @Override
    public void commodityChanged(final String commodity)
    {
        mCommodity = commodity.trim();
    }


    @Override
    public void loadIdChanged(final String loadId)
    {
        mLoadId = loadId.trim();
    }


    @Override
    public void billOfLadingChanged(final String billOfLading)
    {
        mBillOfLading = billOfLading.trim();
    }




    @Override
    public void commentChanged(final String comment)
    {
        mComment = comment.trim();
    }




    /**
     * Checks the comment first, then the required field or fields of the selected type. It stops
     * at the first failure and queues only that error. Type 4 requires only the load ID, and types
     * other than 1, 3 and 4 need only the comment.
     */
    private boolean validate()
    {
        if (mComment.length() < COMMENT_TEXT_MIN_LENGTH)
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    // The message is formatted with the minimum length so the view can show the
                    // required count.
                    mView.showCommentError(mApplicationContext.getString(R.string.comment_validation_error, COMMENT_TEXT_MIN_LENGTH));
                }
            });

            return false;
        }
        else if (mShipperType == 1) // Manifest
        {
            if (mManifest.length() < SHIPPING_INFO_MIN_LENGTH)
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showManifestError(mApplicationContext.getString(R.string.shipper_validation_error, SHIPPING_INFO_MIN_LENGTH));
                    }
                });

                return false;
            }
        }
        else if (mShipperType == 3) // Shipper/Commodity
        {
            if (mShippingInfo.length() < SHIPPING_INFO_MIN_LENGTH)
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showShipperError(mApplicationContext.getString(R.string.shipper_validation_error, SHIPPING_INFO_MIN_LENGTH));
                    }
                });

                return false;
            }
            else if (mCommodity.length() < SHIPPING_INFO_MIN_LENGTH)
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showCommodityError(mApplicationContext.getString(R.string.shipper_validation_error, SHIPPING_INFO_MIN_LENGTH));
                    }
                });

                return false;
            }
        }
        else if (mShipperType == 4)  // Shipper/Load/BOL
        {
            if (mLoadId.length() < SHIPPING_INFO_MIN_LENGTH)
            {
                mViewManager.withViewQueued(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mView.showLoadIdError(mApplicationContext.getString(R.string.shipper_validation_error, SHIPPING_INFO_MIN_LENGTH));
                    }
                });

                return false;
            }
        }

        // Passing null tells the view to clear each error shown on an earlier failed attempt.
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showManifestError(null);
                mView.showShipperError(null);
                mView.showCommodityError(null);
                mView.showCommentError(null);
            }
        });

        return true;
    }




    /**
     * Runs on the background thread after validate succeeds. It changes the held entry in place
     * rather than building a new one.
     */
    private void save() {
        IDriverLogManager driverLogManager = Container.getInstance().resolve(IDriverLogManager.class);

        // Get your reference to the driver log
        IDriverLog driverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);

        // With no driver log for this driver, nothing is written and only an error is logged.
        if (driverLog == null)
        {
            Logger.get().e(LOG_TAG, "save(): driver log is null - cannot save data");
            return;
        }

        // Writes the stored form of the picked time, derived from the local value in
        // shipperInfoDriverLogEntryDateTimeChanged.
        mShipperInfoDriverLogEntryEdit.setTimestamp(mShipperInfoDriverLogEntryTimestamp);
        mShipperInfoDriverLogEntryEdit.setShippingType(mShipperType);

        mShipperInfoDriverLogEntryEdit.setLogEditComment(mComment);

        // Fills the two slots according to the type. Type 1 clears the commodity slot, and any
        // other unlisted type leaves both slots as they were.
        if (mShipperType == 3) // Shipper/Commodity
        {
            mShipperInfoDriverLogEntryEdit.setShippingInfoOrManifest(mShippingInfo);
            mShipperInfoDriverLogEntryEdit.setCommodity(mCommodity);
        }
        else if (mShipperType == 1) // Manifest
        {
            mShipperInfoDriverLogEntryEdit.setShippingInfoOrManifest(mManifest);
            mShipperInfoDriverLogEntryEdit.setCommodity("");
        }
        else if (mShipperType == 4) // Shipper/Load/BOL
        {
            mShipperInfoDriverLogEntryEdit.setShippingInfoOrManifest(mLoadId);
            mShipperInfoDriverLogEntryEdit.setCommodity(mBillOfLading);
        }

        mShipperInfoDriverLogEntryEdit.setEditedTime(DTDateTime.now());

        // An entry whose record status is not 3 is marked 3, stamped with an edit action and the
        // editing driver's id, and added to the log with argument 4. An entry already at status 3
        // goes through updateExistingEditedDriverLogEntry instead of being added again.
        if (mShipperInfoDriverLogEntryEdit.getRecordStatus() != 3)
        {
            // Save the entry as a new edited record...
            mShipperInfoDriverLogEntryEdit.setRecordStatus(3);
            mShipperInfoDriverLogEntryEdit.setEditAction(3);
            mShipperInfoDriverLogEntryEdit.setEditedBySid(driverLog.getDriverSid());

            driverLog.addDriverLogEntry(mShipperInfoDriverLogEntry, 4);
        }
        else
        {
            driverLog.updateExistingEditedDriverLogEntry(mShipperInfoDriverLogEntry);
        }
    }

    @Override
    public void validateAndSave()
    {
        // Validation and saving run off the calling thread on the same handler that performed the
        // load. The display closes with RESULT_OK only when validation passes; otherwise it stays
        // open showing the queued error.
        mBackgroundHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (validate() == true)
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




    /**
     * A newly attached view gets the full current state again, including edits made since loading.
     * Before loading completes, the constructor's own queued push covers the view instead.
     */
    @Override
    public void onViewAttached(IBaseView view)
    {
        super.onViewAttached(view);

        if (mInitialized == true)
        {
            mViewManager.withViewQueued(new Runnable()
            {
                @Override
                public void run()
                {
                    mView.setShipperInfoDateTime(mShipperInfoLocalDateTime);
                    mView.setShipperTypeSelection(mShipperType);
                    mView.setMinMaxDateTimeLimit(
                            mMinLocalDateTimeLimit.getDateOffsetByMinutes(1),
                            mMaxLocalDateTimeLimit.getDateOffsetByMinutes(-1)
                    );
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





    /**
     * Stops the background thread started in the constructor.
     */
    @Override
    public void onDestroyed() {
        mBackgroundHandler.stop();
    }
}
