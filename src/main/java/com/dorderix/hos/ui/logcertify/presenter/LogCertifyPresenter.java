/*
 * Presenter for a log certification screen. It loads the day's data through a loader and fills the
 * view's driver, date and HOS rule fields. On save it writes certification entries to the driver
 * log, then closes the view with RESULT_OK and posts DriverLogDataChanged. It works in one of two
 * modes: a single day taken from mCurrentDateUtc and the loaded data, or out-of-cycle day ranges
 * from CertifyPreviousDays, which is chosen once showPreviousDatesTitle runs. The title methods
 * and the single-day save read mLogCertifyViewData, which is set only in onLoadFinished, so start
 * must have delivered a load result first.
 */
package com.dorderix.hos.ui.logcertify.presenter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderix.busevents.contract.application.DriverLogDataChanged;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logcertify.ILogCertifyContract;
import com.dorderix.hos.ui.logcertify.model.LogCertifyViewData;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.pubsub.contract.IPubSub;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.login.model.CertificationDayRangeModel;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.common.module.ModHOSRules;
import com.pelrarel.ignition.session.CertifyPreviousDays;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The presenter is its own loader callback, so the loader it starts reports straight back into
 * onLoadFinished here.
 */
public class LogCertifyPresenter extends BasePresenter<ILogCertifyContract.View>
        implements ILogCertifyContract.Presenter, LoaderManager.LoaderCallbacks<LogCertifyViewData>
{
    /**
     * Loader id passed to restartLoader; onCreateLoader ignores the id and always builds a
     * LogCertifyDataLoader.
     */
    private static final int         DAILY_DATA_CALCULATION = 1;
    /**
     * Request code handed to showLogEditor so that result can recognise the editor's return.
     */
    private static final int         REQUEST_LOG_EDITOR     = 2;
    // Request code for logs outside cycle
    private static final int        REQUEST_LOGS_OUTSIDE_CYCLE = 3;

    /**
     * The application context is kept for string resources and the loader, so the presenter holds
     * no reference to the Context passed in.
     */
    private final Context            mApplicationContext;
    private final boolean            mIsPrimaryDriver;
    private final IPortableIoC mContainer;
    private final BackgroundHandler mBackgroundHandler;
    /**
     * Null until the first non-null load result reaches onLoadFinished.
     */
    private LogCertifyViewData mLogCertifyViewData;
    /**
     * Day being certified, in UTC; onLoadFinished replaces it with the date the loaded data
     * reports.
     */
    private DTDateTime mCurrentDateUtc;
    /**
     * Built only by the second constructor, and only when a driver log exists; save deletes its
     * records after writing the out-of-cycle entries.
     */
    private CertifyPreviousDays mCertifyPreviousDays;
    private IDriverLog mDriverLog;
    /**
     * False until showPreviousDatesTitle runs; when true, save takes the out-of-cycle path instead
     * of certifying the single day.
     */
    private boolean mOutsideCycleCertification;
    /**
     * Starts empty, so with no driver log the title text stays empty and the out-of-cycle save
     * writes no entries.
     */
    private List<CertificationDayRangeModel> mDaysOutOfCycleCertificationList = new ArrayList<>();

    /**
     * LogCertifyPresenter constructor.
     *
     * @param isPrimaryDriver boolean to identify current driver is primary driver or not
     * @param currentDateUtc  date for which we should display data
     * @param context The Context
     */
    public LogCertifyPresenter(Context context, final boolean isPrimaryDriver, final DTDateTime currentDateUtc)
    {
        mApplicationContext = context.getApplicationContext();
        mIsPrimaryDriver = isPrimaryDriver;
        mCurrentDateUtc = currentDateUtc;
        mContainer = Container.getInstance();
        // The background thread is started here because save posts its work to it.
        mBackgroundHandler = new BackgroundHandler("LogCertifyPresenter");
        mBackgroundHandler.start();
    }

    /**
     * Variant for out-of-cycle certification: it takes no date and reads the driver log and its
     * uncertified day ranges right away.
     */
    public LogCertifyPresenter(Context context, final boolean isPrimaryDriver) {
        mApplicationContext = context.getApplicationContext();
        mIsPrimaryDriver = isPrimaryDriver;
        mContainer = Container.getInstance();
        mDriverLog = mContainer.resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
        // Without a driver log, both mCertifyPreviousDays and the range list keep their defaults.
        if (mDriverLog != null) {
            mCertifyPreviousDays = new CertifyPreviousDays(mDriverLog.getDriverId(), mDriverLog, true);
            mDaysOutOfCycleCertificationList = mCertifyPreviousDays.getDaysOutOfCycle();
        }
        mBackgroundHandler = new BackgroundHandler("LogCertifyPresenter");
        mBackgroundHandler.start();
    }

    @Override
    public boolean isPrimaryDriver()
    {
        return mIsPrimaryDriver;
    }

    @Override
    public void start(final LoaderManager loaderManager)
    {
        // restartLoader rather than initLoader, so each start discards any previous result and
        // recomputes the data.
        loaderManager.restartLoader(DAILY_DATA_CALCULATION, null, this);
    }

    @Override
    public void showDateTitle() {
        // Both values are converted to local time so that the same-day check uses the local
        // calendar, with the session's active start of day as the day boundary.
        final DTDateTime currentDateLocal = DTUtils.toLocal(mCurrentDateUtc);
        DTDateTime now = DTUtils.toLocal(DTDateTime.now());

        /* Driver Info */
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setDriverInfo(mLogCertifyViewData.getDriverInfo());
            }
        });

        // If the certified day is today, the view shows the yyyy-MM-dd date with the today suffix
        // joined directly after it; otherwise it shows only the date.
        if (currentDateLocal.isSameDate(now, LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay())) {
            //Day info
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.setDateInfo(String.format("%1$s%2$s", currentDateLocal.toString("yyyy-MM-dd"), mApplicationContext.getString(R.string.hos_log_date_today)));
                }
            });
        } else {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.setDateInfo(currentDateLocal.toString("yyyy-MM-dd"));
                }
            });
        }
        //Current rule
        //this is done from config settings or current daily calculation results
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Rule shown: with no driver, the loaded daily rule; with a driver but no cached
                // session, the configured default US or Canadian rule, depending on
                // isOnlyUSARulesEnabled; otherwise the loaded daily rule.
                SessionCacheManager sessionCacheManager = SessionCacheManager.getInstance();
                LoginApplication loginApplication = LoginApplication.getInstance();
                Driver driver = loginApplication.getDriver(false);
                if (driver == null) {
                    /* check the current daily rule */
                    mView.setHosRule(mLogCertifyViewData.getCurrentDaily().getRuleAbbreviation());
                } else if (!sessionCacheManager.doesDriverSessionExist(driver.getId())) {
                    loginApplication.getDriverSession(false);
                    /* no driver session = use default from config */
                    ModHOSRules hosRules = Config.getInstance().getHosRules();

                    // The US default is used only when US rules alone are enabled; any other
                    // setting falls back to the driver's Canadian default.
                    if (HOSApplication.getInstance().isOnlyUSARulesEnabled(false)) {
                        IHosRule rule = hosRules.getRule(driver.getDefaultHosUsRule());
                        mView.setHosRule(rule.getRuleAbbreviation());
                    } else {
                        IHosRule rule = hosRules.getRule(driver.getDefaultHosCanRule());
                        mView.setHosRule(rule.getRuleAbbreviation());
                    }
                } else {
                    /* check the current daily rule */
                    mView.setHosRule(mLogCertifyViewData.getCurrentDaily().getRuleAbbreviation());
                }
            }
        });
    }

    @Override
    public void showPreviousDatesTitle() {
        List<CertificationDayRangeModel> certificationDayRangeModelList = mDaysOutOfCycleCertificationList;
        final StringBuilder datesToCertify = new StringBuilder();
        // A one-day range adds "MM/dd/yyyy, " and a longer range adds "start - end ", so the
        // separators differ and the last one stays at the end; Locale.US keeps the formatting
        // independent of the device locale.
        for (CertificationDayRangeModel model : certificationDayRangeModelList) {
            if (model.getStartDate().isEq(model.getEndDate())) {
                datesToCertify.append(String.format(Locale.US, "%s, ", model.getStartDate().toString("MM/dd/yyyy")));
            } else {
                datesToCertify.append(String.format(Locale.US, "%s - %s ", model.getStartDate().toString("MM/dd/yyyy"), model.getEndDate().toString("MM/dd/yyyy")));
            }
        }
        // Setting the flag here is what switches a later save to writing entries for every listed
        // day.
        mOutsideCycleCertification = true;

        /* Driver Info */
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setDriverInfo(mLogCertifyViewData.getDriverInfo());
            }
        });

        LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();

        // Day info
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // The builder is finished before this is queued, so the runnable only reads its
                // text.
                mView.setDateInfo(datesToCertify.toString());
            }
        });

        //Current rule from the current daily calculation results
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setHosRule(mLogCertifyViewData.getCurrentDaily().getRuleAbbreviation());
            }
        });

    }

    @Override
    public Loader<LogCertifyViewData> onCreateLoader(final int id, final Bundle args)
    {
        // The loader is built from the current fields, so it loads data for whatever
        // mCurrentDateUtc holds when it is created.
        return new LogCertifyDataLoader(mApplicationContext, mIsPrimaryDriver, mCurrentDateUtc);
    }

    @Override
    public void onLoadFinished(final Loader<LogCertifyViewData> data, final LogCertifyViewData logCertifyViewData)
    {
        // A null result is ignored, which keeps any earlier data and view state.
        if (logCertifyViewData != null) {
            mLogCertifyViewData = logCertifyViewData;
            // The date is taken from the loaded data so that later titles and the single-day save
            // use the day the loader resolved.
            mCurrentDateUtc = logCertifyViewData.getDateUtc();
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.showLogCertifyViewData(mLogCertifyViewData);
                    // Editor access is re-evaluated each time new data arrives, against the duty
                    // status at that moment.
                    mView.showEdit(allowAccessToEditor());
                }
            });
        }
    }

    @Override
    public void onLoaderReset(final Loader<LogCertifyViewData> data)
    {
        //do nothing
    }

    @Override
    public void save() {
        // The whole save runs on the background thread; anything that touches the view is queued
        // back through mViewManager.
        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {

                final IDriverLogManager driverLogManager = mContainer.resolve(IDriverLogManager.class);
                final IDriverLogUtils driverLogUtils = mContainer.resolve(IDriverLogUtils.class);
                final IDriverLog driverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);

                if (mOutsideCycleCertification) {
                    // In the out-of-cycle path the entry writes themselves run inside a queued
                    // view runnable.
                    mViewManager.withViewQueued(new Runnable() {
                        @Override
                        public void run() {
                            // Each entry gets its own timestamp: it starts at the current time and
                            // grows by 5 per day, so a three-day range is stamped t, t+5 and t+10,
                            // and each entry gets the range's event code plus one.
                            long nanoTimeCounter = new DTDateTime().getTime();
                            for (CertificationDayRangeModel model : mDaysOutOfCycleCertificationList) {
                                DTDateTime from = model.getStartDate();
                                // The loop includes both ends, so a range whose start equals its
                                // end writes exactly one entry.
                                while (from.isLessEq(model.getEndDate())) {
                                    driverLogUtils.createCertificationOfRecordsDriverLogEntry(driverLog,
                                            new DTDateTime(nanoTimeCounter),
                                            from,
                                            model.getEvtCode() + 1);
                                    // Space the entry timestamps apart so they stay in sequence.
                                    nanoTimeCounter += 5;
                                    from = from.getNextDay();
                                }
                            }
                            // The stored day ranges are cleared only after every range has been
                            // written.
                            if (mCertifyPreviousDays != null) {
                                mCertifyPreviousDays.deleteRecords();
                            }
                        }
                    });
                } else {
                    // Single-day path: the entry is stamped now for the local certified day, and
                    // its count is the day's existing certified entries plus one (two earlier
                    // certifications give 3).
                    driverLogUtils.createCertificationOfRecordsDriverLogEntry(
                            driverLog,
                            DTDateTime.now(),
                            DTUtils.toLocal(mCurrentDateUtc),
                            mLogCertifyViewData.getCurrentDayCertifiedEntriesCount() + 1);
                }

                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        // RESULT_OK tells the caller that the certification was written; the event
                        // then lets listeners reload this driver's log data.
                        mView.finishDisplay(Activity.RESULT_OK);
                        mContainer.resolve(IPubSub.class).post(new DriverLogDataChanged(mIsPrimaryDriver));
                    }
                });
            }
        });
    }

    @Override
    public void notReady()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                // RESULT_CANCELED closes the screen without writing anything.
                mView.finishDisplay(Activity.RESULT_CANCELED);
            }
        });
    }

    @Override
    public void edit()
    {
        mViewManager.withViewQueued(new Runnable()
        {
            @Override
            public void run()
            {
                mView.showLogEditor(REQUEST_LOG_EDITOR);
            }
        });
    }


    @Override
    public void result(final int requestCode, final int resultCode, final Intent data)
    {
        //Refresh only after a successful edit or certification
        if ((requestCode == REQUEST_LOG_EDITOR ||
                requestCode == REQUEST_LOGS_OUTSIDE_CYCLE) &&
                resultCode == Activity.RESULT_OK) {
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.restart();
                }
            });
        }
        if (requestCode == REQUEST_LOG_EDITOR || requestCode == REQUEST_LOGS_OUTSIDE_CYCLE) {
            //update menu state
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.enableEdit(true);
                }
            });
        }
    }

    @Override
    public void onDestroyed()
    {
        //do nothing
    }

    /**
     * Editing is allowed only if the current or the selected duty status equals 3. A missing
     * driver log counts as status 0, so in that case only the selected status can allow it. The
     * HOS module's host mode then decides: mode 2 allows, mode 1 follows isAllowAobrdLogEdit, mode
     * 3 follows that flag or the vehicle state and ELD check, and any other mode denies.
     */
    private boolean allowAccessToEditor()
    {
        // check states
        final LoginApplication loginApplication = LoginApplication.getInstance();
        IDriverLog driverLog = mContainer.resolve(IDriverLogManager.class).getDriverLog(mIsPrimaryDriver);
        int dutyStatus = driverLog != null ? driverLog.getCurrentDutyStatus() : 0;
        int selectedDutyStatus = loginApplication.getDriverSession(mIsPrimaryDriver).getSelectedDutyStatus();
        boolean allowEdit = false;
        if (dutyStatus != 3 && selectedDutyStatus != 3)
        {
            // neither the current nor the selected duty status allows edits
            return allowEdit;
        }

        // The driver id comes from the log when there is one, otherwise from the driver session.
        HOSModule hosModule = Config.getInstance().getHosModule(driverLog != null ? driverLog.getDriverId()
                : loginApplication.getDriverSession(mIsPrimaryDriver).getDriverId());
        int hostMode = hosModule.getHostMode();
        boolean allowAbrdLogEdit = hosModule.isAllowAobrdLogEdit();
        switch (hostMode)
        {
            case 2:
                allowEdit = true;
                break;
            case 1:
                allowEdit = allowAbrdLogEdit;
                break;
            case 3:
                // The vehicle check applies only when the AOBRD edit flag is off; both the state
                // check and the linked OBC's ELD check must pass.
                if (allowAbrdLogEdit || (VehicleApplication.getInstance().isInState(8192) && VehicleApplication.getLinkedObc().isEldVehicle()))
                {
                    allowEdit = true;
                }
                break;
        }
        return allowEdit;
    }

    @Override
    public boolean allowCoDriverWhileInMotion()
    {
        // The setting is read from the configuration for each call, for the driver id in the
        // current session.
        LoginApplication loginApplication = LoginApplication.getInstance();
        String driverId = loginApplication.getDriverSession(mIsPrimaryDriver).getDriverId();
        HOSModule hosModule = Config.getInstance().getHosModule(driverId);
        return hosModule.isAllowCoDriverWhileMotion();
    }
}
