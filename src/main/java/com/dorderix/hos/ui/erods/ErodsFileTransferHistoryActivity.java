/*
 * Shows one driver's ERODS file transfer history as a vertical list with dividers. onCreate reads
 * the driver flag from the intent, treating a missing extra as primary, and wires the
 * RecyclerView. It then builds a PresenterManager with this activity as factory, whose create()
 * makes the history presenter with that flag. The list has no adapter until showHistory installs a
 * new one for the entries it receives, and finishDisplay sets the result and closes the screen.
 */
package com.dorderix.hos.ui.erods;

import android.content.Intent;
import android.os.Bundle;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.erods.presenter.ErodsFileTransferHistoryPresenter;
import com.dorderix.hos.ui.erods.presenter.ErodsFileTransferViewModel;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.pelrarel.ignition.application.hos.view.BaseHOSTitleBarActivity;

import java.util.List;

public class ErodsFileTransferHistoryActivity extends BaseHOSTitleBarActivity implements IErodsFileTransferHistoryContract.View,
        IPresenterFactory<IErodsFileTransferHistoryContract.Presenter>
{
    /**
     * The key carries the class name as a prefix, unlike the transfer activity's key with the same
     * field name, so callers must use this constant.
     */
    public static final String KEY_IS_PRIMARY_DRIVER = "ErodsFileTransferHistoryActivity.KEY_IS_PRIMARY_DRIVER";

    private boolean mIsPrimaryDriver;
    private RecyclerView mHistoryRecyclerView;
    private ErodsFileTransferHistoryAdapter mHistoryAdapter;

    public ErodsFileTransferHistoryActivity()
    {
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.erods_file_transfer_history_activity);

        final Intent intent = getIntent();
        mIsPrimaryDriver = intent.getBooleanExtra(KEY_IS_PRIMARY_DRIVER, true);

        initialize();

        mPresenterManager = new PresenterManager<>(this, this, this);
        final ErodsFileTransferViewModel model = new ViewModelProvider(this)
                .get(ErodsFileTransferViewModel.class);

        initViewModel(model, this);

        // The activity-scoped view model survives configuration changes, so the flag is set on it
        // only on first creation.
        if(savedInstanceState == null)
        {
            model.setPrimaryDriver(mIsPrimaryDriver);
        }
    }

    private void initialize()
    {
        mHistoryRecyclerView = (RecyclerView)findViewById(R.id.history_recycler_view);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        mHistoryRecyclerView.setLayoutManager(layoutManager);

        // Setup dividers
        final DividerItemDecoration dividerDecoration = new DividerItemDecoration(getContext(),
                DividerItemDecoration.VERTICAL);

        mHistoryRecyclerView.addItemDecoration(dividerDecoration);

        // mHistoryAdapter is still null at this point, so the list stays empty until showHistory
        // sets an adapter.
        mHistoryRecyclerView.setAdapter(mHistoryAdapter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        initTitleBar(false, getString(R.string.erods_file_transfer_history_title), null);
    }

    // =========================
    //        IPresenterFactory
    // =========================
    @Override
    public IErodsFileTransferHistoryContract.Presenter create()
    {
        return new ErodsFileTransferHistoryPresenter(mIsPrimaryDriver);
    }

    // =========================
    //          IErodsFileTransferHistoryContract.View
    // =========================
    @Override
    public void showHistory(List<IRemarkDriverLogEntry> historyEntries)
    {
        // Each call replaces the whole adapter rather than updating the old one, so the list is
        // rebuilt from the given entries.
        mHistoryAdapter = new ErodsFileTransferHistoryAdapter(getContext(), historyEntries);
        mHistoryRecyclerView.setAdapter(mHistoryAdapter);
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        setResult(resultCode);
        finish();
    }

    // =========================
    //       IBaseView
    // =========================

    @Override
    public void setPresenter(IBasePresenter presenter) 
    {  
    }
}
