/*
 * Shows one day's driver log entries for certification, with the driver info, date and HOS rule,
 * and an agree button that asks the presenter to certify the date. The presenter pushes loaded
 * data through showLogCertifyViewData, and the activity responds by building a fresh list adapter
 * bound to the matching driver session. The list of older dates is read from the intent, handed to
 * the presenter by reference, and shortened by one on each screen. reloadActivity restarts this
 * screen with the same extras, and the back key is ignored, so the screen closes only through
 * finishDisplay or a reload.
 */
package com.dorderix.hos.ui.hostcertify;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.hostcertify.model.HostCertifyData;
import com.dorderix.hos.ui.hostcertify.presenter.HostCertifyPresenter;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.LogDetailNormalAdapter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.session.DriverSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class HostCertifyActivity extends BaseHOSTitleBarActivity implements IHostCertifyContract.View, IPresenterFactory<IHostCertifyContract.Presenter> {

    // Variables
    public static final String KEY_IS_PRIMARY_DRIVER = "KEY_IS_PRIMARY_DRIVER";
    public static final String KEY_CURRENT_DATE = "KEY_CURRENT_DATE";
    /**
     * The dates list travels between screens under this key, and the last element is dropped once
     * per screen after data arrives.
     */
    public static final String KEY_OLDER_HOST_EDIT_DRIVER_LOG_DATES = "KEY_OLDER_HOST_EDIT_DRIVER_LOG_DATES";
    private HostCertifyData mHostCertifyData;
    /**
     * This empty list is replaced in onCreate by the list deserialized from the intent.
     */
    private List<DTDateTime> mOlderHostEditDriverLogDates = new ArrayList<>();

    // UI References
    private TextView mDriverInfoTextView;
    private TextView mDateTextView;
    private TextView mHosRuleTextView;
    private RecyclerView mHostDetailRecyclerView;

    private ILogDetailAdapter mLogDetailAdapter;
    private LogDetailNormalAdapter mLogDetailNormalAdapter;
    private IHostCertifyContract.Presenter mPresenter;
    /**
     * This defaults to the current time when the intent has no extras, and it is passed to the
     * presenter in create().
     */
    private DTDateTime mCurrentDateUtc;
    private boolean mIsPrimaryDriver;
    /**
     * Guards the one-time removal in showLogCertifyViewData, so later deliveries of loader data do
     * not shorten the list again.
     */
    private boolean mCurrentDateRemoved;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_certify_activity);
        // Together with onCreateOptionsMenu returning false, this leaves the screen without an
        // options menu.
        setNeedOptionMenu(false, null); // set option menu NULL

        // BIND UI ITEMS
        mDateTextView = (TextView) findViewById(R.id.current_date_text_view);
        mDriverInfoTextView = (TextView) findViewById(R.id.driver_info_text_view);
        mHosRuleTextView = (TextView) findViewById(R.id.hos_rule_text_view);
        TextView periodCertifyEntriesTextView = (TextView) findViewById(R.id.log_view_certify_period);
        periodCertifyEntriesTextView.setText(R.string.log_certify_entries_period);     // Message about period for entries certification

        mHostDetailRecyclerView = (RecyclerView) findViewById(R.id.log_detail_recycler_view);

        // get data from bundle
        Intent extras = getIntent();
        // With no extras the screen shows today; otherwise the date comes from the extra, as in
        // the intent built by reloadActivity.
        if (extras.getExtras() == null) {
            mCurrentDateUtc = DTDateTime.now();
        } else {
            mCurrentDateUtc = (DTDateTime) extras.getExtras().get(KEY_CURRENT_DATE);
        }
        // When the extra is missing, the screen falls back to the primary driver.
        mIsPrimaryDriver = extras.getBooleanExtra(KEY_IS_PRIMARY_DRIVER, true);

        mOlderHostEditDriverLogDates = Objects.uncheckedCast(extras.getExtras().getSerializable(KEY_OLDER_HOST_EDIT_DRIVER_LOG_DATES));

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        mHostDetailRecyclerView.setLayoutManager(mLayoutManager);
        mLogDetailNormalAdapter = new LogDetailNormalAdapter(getContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mHostDetailRecyclerView.addItemDecoration(dividerItemDecoration);
        // set default adapter
        mLogDetailAdapter = mLogDetailNormalAdapter;
        mHostDetailRecyclerView.setAdapter(mLogDetailNormalAdapter);

        Button mAgreeBtn = (Button) findViewById(R.id.log_view_certify_agree);
        mAgreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.setDateCertified();
            }
        });

        // The manager is created after the extras are parsed, because create() reads
        // mIsPrimaryDriver and mCurrentDateUtc.
        mPresenterManager = new PresenterManager<>(this, this, this);
    }

    @Override
    public List<DTDateTime> showOlderHostEditDriverLogDates() {
        // The activity's own list is returned rather than a copy, so removals made here and by the
        // presenter are shared.
        return mOlderHostEditDriverLogDates;
    }

    @Override
    public void finishDisplay(int result) {
        // When started through reloadActivity with FLAG_ACTIVITY_FORWARD_RESULT, this result
        // reaches the activity that opened the first screen.
        setResult(result);
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // This needs setPresenter to have run by now, otherwise mPresenter is null here.
        mPresenter.start(LoaderManager.getInstance(this));
        initTitleBar(false, getString(R.string.host_certify_log), null);     // Initialize Title bar
    }

    @Override
    public void onBackPressed() {
        // Go back has been disabled
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void showLogCertifyViewData(HostCertifyData logCertifyData) {
        // Data arriving before a presenter is attached is dropped without being stored.
        if (mPresenter != null) {
            mHostCertifyData = logCertifyData;
            // When the list is empty the date title and the list keep their previous contents.
            if (mHostCertifyData.getLogDetailNormalList().size() > 0) {
                showLogScreen();
            }
            // remove the last date certification is in progress, once per screen
            if (!mCurrentDateRemoved) {
                // Only the last date is removed. Because the shortened list is passed on by
                // reloadActivity and each new instance starts with the flag false, the list loses
                // one date per screen.
                mOlderHostEditDriverLogDates.remove(mOlderHostEditDriverLogDates.size() - 1);
                mCurrentDateRemoved = true;
            }
        }
    }

    @Override
    public void setPresenter(IBasePresenter presenter) {
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public IHostCertifyContract.Presenter create() {
        return new HostCertifyPresenter(this, mIsPrimaryDriver, mCurrentDateUtc);
    }

    /**
     * Shows Log screen
     */
    private void showLogScreen() {
        if (mHostCertifyData != null) {
            // The presenter is asked to refresh the date title before the list is rebuilt.
            mPresenter.showDateTitle();
            showLogDetails();
        }
    }

    /**
     * Replaces the adapter shown in the log detail list.
     *
     * @param logDetailAdapter the adapter to show
     */
    private void setNewAdapter(ILogDetailAdapter logDetailAdapter) {
        if (mLogDetailAdapter != null) {
            mLogDetailAdapter = logDetailAdapter;
            mHostDetailRecyclerView.setAdapter(mLogDetailAdapter.getAdapter());
        }
    }

    /**
     * Shows log details for current log detail mode
     */
    private void showLogDetails() {
        List<IDriverLogEntry> logEntries = mHostCertifyData.getLogDetailNormalList();
        // A null entry list is treated as empty, so the adapter is always given a list.
        if (logEntries == null) {
            logEntries = new ArrayList<>();
        }
        // A new adapter is built on each call rather than refilling the old one, and it gets the
        // session that matches the primary or co-driver flag.
        mLogDetailNormalAdapter = new LogDetailNormalAdapter(getContext());
        DriverSession driverSession = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver);
        mLogDetailNormalAdapter.setDriverSession(driverSession);
        mLogDetailNormalAdapter.setEntries(logEntries);
        setNewAdapter(mLogDetailNormalAdapter);
    }


    @Override
    public void setDriverInfo(String driverInfo) {
        mDriverInfoTextView.setText(driverInfo);
    }

    @Override
    public void setDateInfo(String currentDate) {
        mDateTextView.setText(currentDate);
    }

    @Override
    public void setHosRule(String hosRule) {
        mHosRuleTextView.setText(hosRule);
    }

    @Override
    public void reloadActivity() {
        Intent intent = new Intent(getApplicationContext(), HostCertifyActivity.class);
        intent.putExtra(KEY_IS_PRIMARY_DRIVER, mPresenter.isPrimaryDriver());
        intent.putExtra(KEY_CURRENT_DATE, mPresenter.getCurrentDateUtc());
        // The cast selects the Serializable overload of putExtra, which is how the list is read
        // back by getSerializable in onCreate.
        intent.putExtra(KEY_OLDER_HOST_EDIT_DRIVER_LOG_DATES, (Serializable)mOlderHostEditDriverLogDates);
        // The result is forwarded so the caller of the first screen receives the result of the
        // last one.
        intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        startActivity(intent);
        finish();

        // no animation
        overridePendingTransition(0, 0);
    }
}
