/*
 * Walks the driver through certifying, one screen at a time, each day that still needs it. A
 * retained loader computes the dates in the background while a wait view shows, and its first
 * delivery fills a queue. Each RESULT_OK from the certify screen pops the next date and opens
 * another. When the queue is empty, the out-of-cycle certify screen is offered once if
 * CertifyPreviousDays found out-of-cycle ranges. Otherwise the pending, edited and before-edit
 * state on the shared HOSProcessor is cleared and the activity finishes. A non-OK result takes the
 * same out-of-cycle branch but finishes with RESULT_CANCELED, and saved state carries the sequence
 * across recreation.
 */
package com.pelrarel.ignition.application.hos.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.contract.IHos;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.utility.ListUtils;
import com.dorderix.utility.contract.func.IFunction1;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.HOSProcessor;
import com.pelrarel.ignition.application.login.model.CertificationDayRangeModel;
import com.pelrarel.ignition.application.view.CommonWaitView;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.session.CertifyPreviousDays;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity responsible for View of previous day certification.
 */

public class CertifyPreviousDayLogsActivity extends TitleBarActivity implements LoaderManager.LoaderCallbacks<List<DTDateTime>> {

    private static final int DAYS_TO_CERTIFY_LOADER_ID = 999;
    private static final int REQUEST_CODE_CERTIFY_DAY = 1;
    private static final String KEY_CERTIFICATION_SHOWING = "KEY_CERTIFICATION_SHOWING";
    private static final String KEY_DATES_REMAINING = "KEY_DATES_REMAINING";
    private static final String KEY_OUT_OF_CYCLE_AVAILABLE = "KEY_OUT_OF_CYCLE_AVAILABLE";
    /**
     * Queue length saved before recreation, or -1 when nothing needs restoring. onLoadFinished
     * uses it once and then resets it.
     */
    private int mRestoredDatesRemaining = -1;
    /**
     * Whether out-of-cycle ranges were still waiting to be offered when state was saved.
     */
    private boolean mRestoredOutOfCycleAvailable;
    private DailyCertifyDataLoader mLoader;
    private boolean mIsPrimaryDriver;
    /**
     * True until the first load result starts the sequence, and false from then on.
     */
    private boolean mCertificationShowing = true;
    private boolean mIncludeToday;

    /**
     * Out-of-cycle ranges still to offer. The list is emptied as soon as their screen opens, so
     * that screen opens at most once.
     */
    private List<CertificationDayRangeModel> mOutOfCycleCertificationDayRange;

    private HOSProcessor mHosProcessor;

    /**
     * Dates left to certify, each converted from local time. The head is removed when its screen
     * opens.
     */
    private List<DTDateTime> mDatesToCertify = new ArrayList<DTDateTime>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_wait);

        mHosProcessor = HOSProcessor.getInstance();
        if (savedInstanceState != null) {
            mCertificationShowing = savedInstanceState.getBoolean(KEY_CERTIFICATION_SHOWING, true);
            // A remaining count is read only when the sequence had already started; otherwise -1
            // leaves the first delivery to start it.
            mRestoredDatesRemaining = mCertificationShowing ? -1 : savedInstanceState.getInt(KEY_DATES_REMAINING, 0);
            mRestoredOutOfCycleAvailable = savedInstanceState.getBoolean(KEY_OUT_OF_CYCLE_AVAILABLE, false);
        }
        init();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_CERTIFICATION_SHOWING, mCertificationShowing);
        // The date now on screen was already removed from the queue, so this counts only the dates
        // after it.
        outState.putInt(KEY_DATES_REMAINING, mDatesToCertify == null ? 0 : mDatesToCertify.size());
        outState.putBoolean(KEY_OUT_OF_CYCLE_AVAILABLE, mOutOfCycleCertificationDayRange != null
                && mOutOfCycleCertificationDayRange.size() > 0);
    }

    private void init() {
        initTitleBar(false, getString(R.string.hos_previous_day_certify_title), null);

        CommonWaitView commonWaitView = (CommonWaitView) findViewById(R.id.common_wait_view);
        commonWaitView.updateView(getString(R.string.hos_previous_day_certify_wait_message));
        commonWaitView.startView();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mIsPrimaryDriver = bundle.getBoolean("IBaseContract.KEY_IS_PRIMARY_DRIVER");
            mIncludeToday = bundle.getBoolean("IBaseContract.KEY_INCLUDE_TODAY_FOR_LOGS_CERTIFICATION");
        }

        // LoaderManager keeps the loader across recreation, so an existing one is reused along
        // with its cached result. onCreateLoader returns mLoader, so mLoader must be set before
        // initLoader is called.
        Loader<List<DTDateTime>> loader = LoaderManager.getInstance(this).getLoader(DAYS_TO_CERTIFY_LOADER_ID);
        if (loader == null) {
            IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
            mLoader = new DailyCertifyDataLoader(this, driverLog, mIsPrimaryDriver, mIncludeToday);
        } else {
            mLoader = ((DailyCertifyDataLoader) loader);
        }

        LoaderManager.getInstance(this).initLoader(DAYS_TO_CERTIFY_LOADER_ID, null, this);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CERTIFY_DAY) {
            if (resultCode == RESULT_OK) {
                showNextDateCertification();

                // After each confirmed day the head of the edited-dates list is dropped; the empty
                // check keeps remove(0) from throwing.
                List<DTDateTime> editedDates = mHosProcessor.getEditedDates();
                if (!editedDates.isEmpty()) {
                    editedDates.remove(0);
                }
            } else {
                //Also show this moved out of cycle certification time frame
                boolean isOutOfCycleCertificationAvailable = (mOutOfCycleCertificationDayRange != null &&
                        mOutOfCycleCertificationDayRange.size() > 0);

                if (isOutOfCycleCertificationAvailable) {
                    // Emptying the list before opening the screen means a second cancel ends the
                    // activity.
                    mOutOfCycleCertificationDayRange = new ArrayList();
                    Container.getInstance().resolve(IHosUi.class).showLogViewDaysOutOfCycleCertify(this, REQUEST_CODE_CERTIFY_DAY, mIsPrimaryDriver, true);
                } else {
                    // With nothing left to offer, the shared certification state is cleared and
                    // the caller gets RESULT_CANCELED.
                    mHosProcessor.setCertificationPending(false);
                    mHosProcessor.setNonCertifiedDatesBeforeEdits(null);
                    mHosProcessor.setEditedDates(new ArrayList<>());
                    setResult(RESULT_CANCELED);
                    this.finish();
                }
            }
        }
    }

    private void showNextDateCertification() {
        if (mDatesToCertify != null && mDatesToCertify.size() > 0) {
            //Pops the first in the list
            DTDateTime currentDate = mDatesToCertify.remove(0);
            Container.getInstance().resolve(IHosUi.class).showLogViewCertify(this, REQUEST_CODE_CERTIFY_DAY, mIsPrimaryDriver, currentDate, false);
        } else {
            //Also show this moved out of cycle certification time frame
            boolean isOutOfCycleCertificationAvailable = (mOutOfCycleCertificationDayRange != null &&
                    mOutOfCycleCertificationDayRange.size() > 0);

            if (isOutOfCycleCertificationAvailable) {
                mOutOfCycleCertificationDayRange = new ArrayList();
                Container.getInstance().resolve(IHosUi.class).showLogViewDaysOutOfCycleCertify(this, REQUEST_CODE_CERTIFY_DAY, mIsPrimaryDriver, true);
            } else {
                // The queue is empty and no out-of-cycle screen remains, so the shared state is
                // cleared and the caller gets RESULT_OK.
                mHosProcessor.setCertificationPending(false);
                mHosProcessor.setNonCertifiedDatesBeforeEdits(null);
                mHosProcessor.setEditedDates(new ArrayList<>());
                setResult(RESULT_OK);
                this.finish();
            }
        }
    }

    /**
     * Computes the dates to certify and caches the last result, so restarting the loader hands
     * that result back without loading again.
     */
    public static class DailyCertifyDataLoader extends AsyncTaskLoader<List<DTDateTime>> {
        private final IDriverLog mDriverLog;
        private final boolean mIsPrimaryDriver;
        private final boolean mIncludeToday;
        private HOSProcessor mHosProcessor;

        private List<DTDateTime> mNonCertifiedDates;

        /**
         * Constructor of the class.
         *
         * @param context     Application context.
         * @param driverLog   Driver log object.
         * @param isPrimary   Indicates if the provided driver is the primary driver.
         * @param includeToday Indicates if certification is for today
         */
        public DailyCertifyDataLoader(Context context, IDriverLog driverLog, boolean isPrimary, boolean includeToday) {
            super(context);
            mDriverLog = driverLog;
            mIsPrimaryDriver = isPrimary;
            mIncludeToday = includeToday;

            mHosProcessor = HOSProcessor.getInstance();
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public List<DTDateTime> loadInBackground() {
            IHos hos = Container.getInstance().resolve(IHos.class);
            // With no rule for the driver's last rule id there is no display window. An empty list
            // is returned, and the activity goes straight to the out-of-cycle or finish step.
            IHosRule hosRule = Config.getInstance().getHosRules().getRule(mDriverLog.getLastHosRuleId());

            if (hosRule == null) {
                return new ArrayList<>();
            }

            DTDateTime today = DTUtils.toLocal(DTDateTime.now());
            DTDateTime endDate = today.getDateOffsetByDays(-1L);

            if (mIncludeToday) {
                endDate = today;
            }

            // Example: with 8 log display days and mIncludeToday false, dates run from today minus
            // 8 up to yesterday; with it true, they run up to today.
            DTDateTime startDate = today.getDateOffsetByDays(-1L * hosRule.getLogDisplayDays());
            List<DTDateTime> editedDates = mHosProcessor.getEditedDates();
            List<DTDateTime> nonCertifiedDatesBeforeEdits = mHosProcessor.getNonCertifiedDatesBeforeEdits();
            int dayStartHour = mDriverLog.getDayStartHour();

            // it is "Recertify Edited Dates" case and there are edited dates
            if (mIncludeToday && editedDates != null && !editedDates.isEmpty()
                    && nonCertifiedDatesBeforeEdits != null) {

                // Drops each edited date that falls, by dayStartHour, on the same day as a date
                // that was already uncertified before the edits. Example: edited [D1, D2] with
                // [D2] uncertified before leaves [D1].
                for (int i = 0; i < editedDates.size(); i++) {
                    for (DTDateTime nonCertifiedDateTime : nonCertifiedDatesBeforeEdits) {
                        if (editedDates.get(i).isSameDate(nonCertifiedDateTime, dayStartHour)) {
                            editedDates.remove(i);
                            // stay on the same index, the next element has shifted into it
                            i--;
                            break;
                        }
                    }
                }

                if (!editedDates.isEmpty()) {
                    // one or more current dates were edited, so certification (recertification) is pending
                    mHosProcessor.setCertificationPending(true);
                }

                // The list from getEditedDates is itself returned, with the matched entries
                // removed from it.
                return editedDates;
            } else {
                return hos.getNonCertifiedDates(startDate, endDate, mDriverLog, mIsPrimaryDriver, mIncludeToday);
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void deliverResult(List<DTDateTime> data) {
            // The result is cached before the started check, so a result that arrives while
            // stopped is kept for the next onStartLoading.
            mNonCertifiedDates = data;

            if (isStarted()) {
                super.deliverResult(data);
            }
        }

        @Override
        protected void onStartLoading() {
            // A cached result is handed back at once. Only the first start, or a start after a
            // reset, loads again.
            if (mNonCertifiedDates != null) {
                deliverResult(mNonCertifiedDates);
            } else {
                forceLoad();
            }
        }

        @Override
        protected void onReset() {
            super.onReset();

            onStopLoading();

            // Clearing the cache makes the next start load anew.
            mNonCertifiedDates = null;
        }
    }

    @Override
    public Loader<List<DTDateTime>> onCreateLoader(int i, Bundle bundle) {
        // Returns the loader built or reused in init rather than creating one here.
        return mLoader;
    }

    @Override
    public void onLoadFinished(Loader<List<DTDateTime>> loader, List<DTDateTime> dateTimes) {
        // The sequence starts once. A redelivery after recreation only rebuilds the saved queue
        // position, and other later deliveries are ignored.
        if (mCertificationShowing || mRestoredDatesRemaining >= 0) {
            // Dates are converted back from local time before they are queued.
            mDatesToCertify = ListUtils.map(dateTimes, new IFunction1<DTDateTime, DTDateTime>() {
                @Override
                public DTDateTime call(DTDateTime dtDateTime) {
                    return DTUtils.fromLocal(dtDateTime);
                }
            });
            if (!mCertificationShowing) {
                // Keeps only the last saved-count dates as the remaining queue. Example: 5 dates
                // reloaded with 2 saved remaining gives subList(3, 5). Math.max avoids a negative
                // start if fewer dates come back than were saved.
                mDatesToCertify = new ArrayList<>(mDatesToCertify.subList(
                        Math.max(0, mDatesToCertify.size() - mRestoredDatesRemaining), mDatesToCertify.size()));
            }
            IDriverLog driverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
            CertifyPreviousDays daysToCertify = new CertifyPreviousDays(driverLog.getDriverId(), driverLog, true);
            mOutOfCycleCertificationDayRange = daysToCertify.getDaysOutOfCycle();
            // After recreation the ranges are dropped when the saved state said none were left, so
            // the out-of-cycle screen is not offered twice.
            if (!mCertificationShowing && !mRestoredOutOfCycleAvailable) {
                mOutOfCycleCertificationDayRange = new ArrayList();
            }
            // Resetting to -1 puts later deliveries outside the guard above.
            mRestoredDatesRemaining = -1;
            // Only the first start opens a screen. After recreation, the screen opened earlier
            // reports back through onActivityResult.
            if (mCertificationShowing) {
                mCertificationShowing = false;
                showNextDateCertification();
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<List<DTDateTime>> loader) {

    }
}
