/*
 * Shows one day of a driver's log for certification, or a summary of days out of cycle when
 * KEY_DAYS_OUT_OF_CYCLE is set, and sends the Agree, Not Ready and Edit clicks to a
 * LogCertifyPresenter. onCreate reads the intent extras, moves the chosen date to the start of the
 * driver's day and wires the buttons. The PresenterManager then supplies the presenter through
 * create() and setPresenter(). onStart starts the presenter, which calls back into
 * showLogCertifyViewData and the title setters. Button enabled states are saved and restored
 * around vehicle motion changes.
 */
package com.dorderix.hos.ui.logcertify;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.driverlog.contract.assist.DutyStatus;
import com.dorderix.driverlog.contract.util.IDriverLogEntryFactory;
import com.dorderix.hos.contract.ui.IHosUi;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logcertify.model.LogCertifyViewData;
import com.dorderix.hos.ui.logcertify.presenter.LogCertifyPresenter;
import com.dorderix.hos.ui.logview.ILogDetailAdapter;
import com.dorderix.hos.ui.logview.LogDetailNormalAdapter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * This is driver Log certify activity.
 */
public class LogCertifyActivity extends BaseHOSTitleBarActivity
        implements ILogCertifyContract.View, IPresenterFactory<ILogCertifyContract.Presenter> {

    /**
     * This intent is set to show force accept days out of cycle graph on single day log certify activity,
     * instead of single day graph.
     */
    public static final String KEY_DAYS_OUT_OF_CYCLE = "KEY_DAYS_OUT_OF_CYCLE";

    private ILogCertifyContract.Presenter mPresenter;
    private boolean mIsPrimaryDriver;
    private Button mAgreeButton;
    private Button mEditButton;
    private Button mNotReadyButton;
    private LogDetailNormalAdapter mLogDetailNormalAdapter;

    /**
     * Last data pushed by the presenter; null until showLogCertifyViewData runs, and showLogScreen
     * skips the detail list while it is null.
     */
    private LogCertifyViewData mLogCertifyViewData;
    /**
     * When true the driver cannot leave without certifying: Back is ignored and the Not Ready
     * button and menu are hidden.
     */
    private boolean mForceAccept;
    private TextView mDriverInfoTextView;
    private TextView mDateTextView;
    private TextView mHosRuleTextView;
    private RecyclerView mLogDetailRecyclerView;
    private ILogDetailAdapter mLogDetailAdapter;
    /**
     * These three flags hold each button's enabled state to restore when motion stops; the click
     * handlers and enableEdit keep them in step with the buttons.
     */
    private boolean mIsEditEnabled;
    private boolean mIsAgreeEnabled;
    private boolean mIsNotReadyEnabled;
    /**
     * Hour the driver's day starts, used both to normalise mCurrentDateUtc and to place the
     * placeholder entry in showLogDetails.
     */
    private int mDayStartHour;
    /**
     * Start of the selected log day in UTC; passed to the presenter and to the log editor.
     */
    private DTDateTime mCurrentDateUtc;
    /**
     * Decides the layout, the period text, which presenter constructor create() uses, and whether
     * showLogScreen shows a date list or a single day's details.
     */
    private boolean mHasDaysOutOfCycle;

    /**
     * This key is used to set Current Date UTC which will be used to build graph.
     */
    public static final String KEY_CURRENT_DATE_UTC = "KEY_CURRENT_DATE_UTC";

    /**
     * This key is used to force accept the forced logs and not allow the driver to go back without certifying his logs.
     */
    public static final String KEY_FORCE_ACCEPT = "KEY_FORCE_ACCEPT";

    /**
     * Method call by android Framework on create method of the  activity.
     *
     * @param savedInstanceState the bundle instance.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Layout and period text both depend on this flag, so it must be read before
        // setContentView and before create() runs.
        mHasDaysOutOfCycle = getIntent().getBooleanExtra(KEY_DAYS_OUT_OF_CYCLE, false);
        if (mHasDaysOutOfCycle) {
            setContentView(R.layout.log_certify_large_hos_log_activity);
        } else {
            setContentView(R.layout.log_certify_hos_log_activity);
        }
        initTitleBar(false, getString(R.string.certify_hos_log), null);
        setNeedOptionMenu(false, 65552);

        mDateTextView = (TextView) findViewById(R.id.current_date_text_view);
        mDriverInfoTextView = (TextView) findViewById(R.id.driver_info_text_view);
        mHosRuleTextView = (TextView) findViewById(R.id.hos_rule_text_view);
        final TextView logViewCertifyPeriodTextView = (TextView) findViewById(R.id.log_view_certify_period);
        if (mHasDaysOutOfCycle) {
            logViewCertifyPeriodTextView.setText(R.string.log_certify_entries_period_out_of_cycle);
        } else {
            logViewCertifyPeriodTextView.setText(R.string.log_certify_entries_period);
        }
        initialize();

        // Defaults to the primary driver when the extra is absent; the flag picks which driver
        // session supplies the day start hour.
        mIsPrimaryDriver = getIntent().getBooleanExtra("IBaseContract.KEY_IS_PRIMARY_DRIVER", true);
        mDayStartHour = LoginApplication.getInstance().getDriverSession(mIsPrimaryDriver).getActiveStartOfDay();

        // -1 marks a missing extra and falls back to the current time, e.g. no extra gives
        // DTDateTime.now(), which is then moved to the start of that day.
        long currentDateUtc = getIntent().getLongExtra(KEY_CURRENT_DATE_UTC, -1);
        DTDateTime dateUtc;
        if (currentDateUtc == -1) {
            dateUtc = DTDateTime.now();
        } else {
            dateUtc = new DTDateTime(currentDateUtc);
        }

        mCurrentDateUtc = dateUtc;
        // Replaces the raw time with the start of its log day, so any time within a day maps to
        // the same key date for the presenter and editor.
        mCurrentDateUtc = DTUtils.getDayStartInUtc(mCurrentDateUtc, mDayStartHour);
        mForceAccept = getIntent().getBooleanExtra(KEY_FORCE_ACCEPT, false);

        mLogDetailRecyclerView = (RecyclerView) findViewById(R.id.log_detail_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mLogDetailRecyclerView.setLayoutManager(layoutManager);
        mLogDetailNormalAdapter = new LogDetailNormalAdapter(getContext());
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        mLogDetailRecyclerView.addItemDecoration(dividerItemDecoration);
        // The first adapter starts empty; showLogDetails later swaps in a new filled adapter
        // through setNewAdapter.
        mLogDetailAdapter = mLogDetailNormalAdapter;
        mLogDetailRecyclerView.setAdapter(mLogDetailNormalAdapter);

        mAgreeButton = (Button) findViewById(R.id.log_view_certify_agree);
        mAgreeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clears the saved agree flag too, so a later motion stop cannot re-enable Agree
                // while the save is running.
                if (mAgreeButton.isEnabled()) {
                    // disable button to prevent touches during save
                    mAgreeButton.setEnabled(false);
                    mIsAgreeEnabled = false;
                    mPresenter.save();
                }
            }
        });
        // Agree stays off until showLogCertifyViewData has data to certify.
        mAgreeButton.setEnabled(false);

        mNotReadyButton = (Button) findViewById(R.id.log_view_certify_not_ready);
        mNotReadyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mPresenter.notReady();
            }
        });

        if (mForceAccept) {
            mNotReadyButton.setVisibility(View.GONE);
            setIsMenuVisible(false);
        }

        mEditButton = (Button) findViewById(R.id.log_view_certify_edit);
        mEditButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mEditButton.isEnabled()) {
                    mEditButton.setEnabled(false);
                    mPresenter.edit();
                }
            }
        });
        // Hidden until the presenter calls showEdit(true).
        mEditButton.setVisibility(View.GONE);

        // The manager uses this activity as the presenter factory (create) and as the view that
        // receives setPresenter.
        mPresenterManager = new PresenterManager<>(this, this, this);

        // Save
        mIsEditEnabled = mEditButton.isEnabled();
        // Snapshot of the initial states, so a motion stop before any data arrives restores Agree
        // as disabled.
        mIsAgreeEnabled = mAgreeButton.isEnabled();
        mIsNotReadyEnabled = mNotReadyButton.isEnabled();

        // call in case the vehicle state has changed again while activity was dormant
        onMotionStateChanged(VehicleApplication.getInstance().isInMotion());
    }

    /***
     * Used to initialize the local variables.
     */
    private void initialize() {
        mLogCertifyViewData = null;
    }

    /**
     * Method call by android Framework on start method of the activity.
     * In start method the log certify presenter is started.
     */
    @Override
    protected void onStart() {
        // Runs on every start, so the data reloads each time the activity returns to the
        // foreground; restart() reuses the same call.
        super.onStart();
        // start presenters and managers
        mPresenter.start(LoaderManager.getInstance(this));
    }

    /**
     * Method call by android Framework on activity result.
     *
     * @param requestCode the request code.
     * @param resultCode  the result for the caling activity.
     * @param data        the result to pass for the calling activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results, such as the return from the log editor, are handled by the presenter.
        mPresenter.result(requestCode, resultCode, data);
    }

    /**
     * Show log certify data.
     *
     * @param logCertifyViewData the log certify data.
     */
    @Override
    public void showLogCertifyViewData(LogCertifyViewData logCertifyViewData) {
        // Ignores data that arrives before a presenter has been set, because the enable check
        // below calls it.
        if (mPresenter != null) {
            // fill the list to show the log details for the certification.
            mLogCertifyViewData = logCertifyViewData;
            showLogScreen();
            // Agree is off while moving for the primary driver, or for a co-driver when the
            // presenter disallows it; e.g. a co-driver with allowCoDriverWhileInMotion true keeps
            // Agree enabled while moving.
            mAgreeButton.setEnabled(!(VehicleApplication.getInstance().isInMotion()
                    && (mIsPrimaryDriver || !mPresenter.allowCoDriverWhileInMotion())));
            // Saved as enabled even if motion disabled the button just now, so it becomes usable
            // once the vehicle stops.
            mIsAgreeEnabled = true;
        }
    }

    /**
     * Finish the view.
     *
     * @param resultCode notification of save or not ready
     */
    @Override
    public void finishDisplay(int resultCode) {
        // The result code reaches the caller through onActivityResult.
        setResult(resultCode);
        finish();
    }

    /**
     * Set enable or disable on/off for edit.
     *
     * @param enabled true if enabled, false otherwise.
     */
    @Override
    public void enableEdit(boolean enabled) {
        mEditButton.setEnabled(enabled);
        mIsEditEnabled = enabled;
    }

    @Override
    public void showEdit(boolean showEdit) {
        // GONE rather than INVISIBLE, so the hidden button takes no layout space.
        mEditButton.setVisibility(showEdit ? View.VISIBLE : View.GONE);
    }

    @Override
    public void showLogEditor(int driverLogDetailData) {
        // Opens the editor for the same driver and the normalised day start shown here.
        Container.getInstance().resolve(IHosUi.class).showHosLogEditor(this, driverLogDetailData, mIsPrimaryDriver, mCurrentDateUtc);
    }

    @Override
    public void restart() {
        mPresenter.start(LoaderManager.getInstance(this));
    }

    @Override
    public void setPresenter(IBasePresenter presenter) {
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public ILogCertifyContract.Presenter create() {
        // Out-of-cycle mode builds the presenter without a single date; otherwise the normalised
        // day start is passed in.
        if (mHasDaysOutOfCycle) {
            return new LogCertifyPresenter(this, mIsPrimaryDriver);
        } else {
            return new LogCertifyPresenter(this, mIsPrimaryDriver, mCurrentDateUtc);
        }
    }

    /**
     * Display the driver log details.
     */
    private void showLogScreen() {
        // In out-of-cycle mode only the title is set and no detail list is built; the single-day
        // path needs mLogCertifyViewData.
        if (mHasDaysOutOfCycle) {
            mPresenter.showPreviousDatesTitle();
        } else if (mLogCertifyViewData != null) {

            mPresenter.showDateTitle();
            showLogDetails();
        }
    }

    private void setNewAdapter(ILogDetailAdapter newAdapter) {
        mLogDetailAdapter = newAdapter;
        // A null adapter clears the list instead of showing stale entries.
        if (null != mLogDetailAdapter) {
            mLogDetailRecyclerView.setAdapter(mLogDetailAdapter.getAdapter());
        } else {
            mLogDetailRecyclerView.setAdapter(null);
        }
    }

    /**
     * Show detailed text view for the driver log details.
     */
    private void showLogDetails() {
        // A null list is treated the same as an empty one.
        List<IDriverLogEntry> list = mLogCertifyViewData.getCurrentDaily().getLogDetailNormalList();
        if (list == null) {
            list = new ArrayList<IDriverLogEntry>();
        }

        // An empty day would show a blank list, so one remark entry is built that carries the
        // day's initial duty status text.
        if (list.size() == 0) {
            IDriverLogEntryFactory driverLogEntryFactory = Container.getInstance().resolve(IDriverLogEntryFactory.class);

            // a new day with no data
            int dutyStatusType = DutyStatus.getType(mLogCertifyViewData.getCurrentDaily().getInitialDutyStatus());
            String dutyStatusTypeText = DutyStatus.toString(getContext(), dutyStatusType);

            // The date is converted to local time, moved to the local day start for mDayStartHour,
            // then converted back to UTC for the entry time.
            DTDateTime startTimeUtc = DTUtils.fromLocal(
                    DTUtils.toLocal(mLogCertifyViewData.getDateUtc()).getDayStart(mDayStartHour));
            IDriverLogEntry entry = driverLogEntryFactory.createRemarkDriverLogEntryTypeDetail(startTimeUtc,
                    2, 0, dutyStatusTypeText, null);
            list.add(entry);
        }
        // A new adapter is built on every call rather than reusing the old one.
        mLogDetailNormalAdapter = new LogDetailNormalAdapter(getContext());
        mLogDetailNormalAdapter.setEntries(list);
        setNewAdapter(mLogDetailNormalAdapter);
    }

    @Override
    public void onBackPressed() {
        // on forceAccept mode disable back press.
        if (!mForceAccept) {
            // Back only reaches the default handler outside force-accept mode.
            super.onBackPressed();
        }
    }

    @Override
    public void setDriverInfo(String driverInfo) {
        mDriverInfoTextView.setText(driverInfo);
    }

    @Override
    public void setDateInfo(String dateInfo) {
        mDateTextView.setText(dateInfo);
    }

    @Override
    public void setHosRule(String message) {
        mHosRuleTextView.setText(message);
    }

    @Override
    public void onMotionStateChanged(boolean inMotion) {
        // Co-drivers allowed to work in motion skip this block, so their buttons keep whatever
        // state they had. For anyone else the presenter must already be set, because it is read
        // here.
        if (mIsPrimaryDriver || (!mPresenter.allowCoDriverWhileInMotion())) {
            invalidateOptionsMenu();

            if (inMotion) {
                // States are saved before disabling, so stopping restores what was enabled before
                // motion began rather than all-enabled.
                mIsEditEnabled = mEditButton.isEnabled();
                mIsAgreeEnabled = mAgreeButton.isEnabled();
                mIsNotReadyEnabled = mNotReadyButton.isEnabled();

                mEditButton.setEnabled(false);
                mAgreeButton.setEnabled(false);
                mNotReadyButton.setEnabled(false);
            } else {
                // Return to saved state
                mEditButton.setEnabled(mIsEditEnabled);
                // Restores the saved flags; e.g. if data arrived while moving, mIsAgreeEnabled is
                // true and Agree turns on here.
                mAgreeButton.setEnabled(mIsAgreeEnabled);
                mNotReadyButton.setEnabled(mIsNotReadyEnabled);
            }
        }
    }
}
