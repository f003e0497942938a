package com.dorderix.hos.ui.hostcertify.presenter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.driverlog.contract.util.IDriverLogUtils;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hostcertify.IHostCertifyContract;
import com.dorderix.hos.ui.hostcertify.model.HostCertifyData;
import com.dorderix.mvp.contract.BasePresenter;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.dorderix.utility.thread.BackgroundHandler;
import com.pelrarel.ignition.application.login.LoginApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presenter for the certify screen of one driver's log day. It loads that day's data through a
 * loader and certifies it. It then walks the sorted list of older edited dates one at a time,
 * reloading the screen for each.
 */
public class HostCertifyPresenter extends BasePresenter<IHostCertifyContract.View> implements IHostCertifyContract.Presenter, LoaderManager.LoaderCallbacks<HostCertifyData>{
    private Context mApplicationContext;
    private final boolean mIsPrimaryDriver;
    private DTDateTime mCurrentDateUtc;
    private static final int DAILY_DATA_CALCULATION = 1;
    private HostCertifyData mHostCertifyData;
    private List<DTDateTime> mOlderHostEditDriverLogDates = new ArrayList<DTDateTime>();
    /**
     * Certification entries are written on this background thread. It is started in the
     * constructor and stopped in onDestroyed.
     */
    private final BackgroundHandler mBackgroundHandler = new BackgroundHandler("HostCertifyPresenter");


    public HostCertifyPresenter(Context applicationContext, boolean primaryDriver, DTDateTime currentDateUtc ) {
        // Holds the application context rather than the caller's context, so the presenter does
        // not keep an activity alive.
        mApplicationContext = applicationContext.getApplicationContext();
        mIsPrimaryDriver = primaryDriver;
        mCurrentDateUtc = currentDateUtc;
        mBackgroundHandler.start();
    }

    @Override
    public boolean isPrimaryDriver() {
        return mIsPrimaryDriver;
    }

    @Override
    public void start(LoaderManager loaderManager) {
        // Uses a fixed loader id. initLoader reuses an existing loader with this id, so a
        // recreated view gets the cached result instead of starting a new load.
        loaderManager.initLoader(DAILY_DATA_CALCULATION, null, this);
    }

    @Override
    public void showDateTitle() {
        // Retrieve current date local
        final DTDateTime currentDateLocal = DTUtils.toLocal(mCurrentDateUtc);
        // Retrieve local now
        final DTDateTime nowUtc = DTDateTime.now();
        final DTDateTime nowLocal = DTUtils.toLocal(nowUtc);

        // Reporting primary driver or secondary driver
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                // Reads mHostCertifyData when the queued runnable runs. If onLoadFinished has not
                // stored data by then, this throws a NullPointerException.
                mView.setDriverInfo(mHostCertifyData.getDriverInfo());
            }
        });

        // Configure date and appending Today when necessary
        if(currentDateLocal.isSameDate(nowLocal, LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay())) {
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

        //Configure HOS Rule
        mViewManager.withViewQueued(new Runnable() {
            @Override
            public void run() {
                mView.setHosRule(mHostCertifyData.getRuleAbbreviation());
            }
        });
    }

    @Override
    public Loader<HostCertifyData> onCreateLoader(int id, Bundle args){
        return new HostCertifyDataLoader(mApplicationContext, mIsPrimaryDriver, mCurrentDateUtc);
    }

    @Override
    public void onLoadFinished(Loader<HostCertifyData> loader, HostCertifyData hostCertifyData) {
        // A null result, or a call after the view is detached, is dropped without touching state.
        if (hostCertifyData != null && mView != null && mViewManager != null) {
            //Store operator and log detail information of the original day being viewed.
            mHostCertifyData = hostCertifyData;
            // Adopts the date the loader actually resolved, which may differ from the date
            // requested.
            mCurrentDateUtc = mHostCertifyData.getCurrentDateUtc();
            // Asks the view for the remaining older dates each time a load finishes. The list is
            // sorted ascending, so its last element is the latest date.
            mOlderHostEditDriverLogDates = mView.showOlderHostEditDriverLogDates();
            //Sort the list of older dates.
            Collections.sort(mOlderHostEditDriverLogDates);

            //If there are normal log details compose the screen.
            if (mHostCertifyData.getLogDetailNormalList().size() > 0) {
                // UI manipulation on UI thread
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        mView.showLogCertifyViewData(mHostCertifyData);
                    }
                });
            }else{
                mViewManager.withViewQueued(new Runnable() {
                    @Override
                    public void run() {
                        showNextHostCertifyDate();
                    }
                });
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<HostCertifyData> loader) {

    }

    @Override
    public void setDateCertified(){
        // Convert to local: specified date used for Certified Review event creation must be in local machine terms.
        final DTDateTime currentDayLocal = DTUtils.toLocal(mCurrentDateUtc);

        mBackgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                final IPortableIoC container = Container.getInstance();
                IDriverLogManager driverLogManager = container.resolve(IDriverLogManager.class);
                IDriverLogUtils driverLogUtils = container.resolve(IDriverLogUtils.class);

                IDriverLog driverLog = driverLogManager.getDriverLog(mIsPrimaryDriver);

                // The default subtype is 2. A negative certified-entries count n replaces it with
                // n + 1; for example, -3 gives -2.
                int eventSubType = 2;
                if(mHostCertifyData != null && mHostCertifyData.getCurrentDayCertifiedEntriesCount() < 0) {
                    eventSubType = mHostCertifyData.getCurrentDayCertifiedEntriesCount() + 1;
                }
                driverLogUtils.createCertificationOfRecordsDriverLogEntry(driverLog, DTDateTime.now(), currentDayLocal, eventSubType);
            }
        });

        //After storing the corresponding certification, this method is invoked to check if there are more days to certificate.
        showNextHostCertifyDate();
    }

    //It checks if there are more days to certificate and reloads.
    private void showNextHostCertifyDate(){
        //If there are still days to be certified, load their data.
        if(mOlderHostEditDriverLogDates.size() > 0){
            // Takes the last element of the ascending list, which is the latest remaining date,
            // even though the variable is named for the oldest. The element is never removed, so a
            // view that returns the same list leads to that date again.
            int oldestDateIndex = mOlderHostEditDriverLogDates.size() - 1;
            DTDateTime oldestDate = mOlderHostEditDriverLogDates.get(oldestDateIndex);
            // The stored dates are local, so they are converted back to UTC before the reload
            // reads getCurrentDateUtc.
            mCurrentDateUtc = DTUtils.fromLocal(oldestDate);
            mView.reloadActivity();
        }else {//It returns to the HOSLogEdit screen.
            // Done in UI thread
            mViewManager.withViewQueued(new Runnable() {
                @Override
                public void run() {
                    mView.finishDisplay(Activity.RESULT_OK);
                }
            });
        }
    }

    @Override
    public DTDateTime getCurrentDateUtc() {
        return mCurrentDateUtc;
    }

    @Override
    public void onDestroyed() {
        mBackgroundHandler.stop();
    }

}
