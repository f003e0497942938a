/*
 * Screen that lists carriers and lets a driver pick a different one and save it. onCreate reads
 * which driver to use from the intent (primary by default), fetches that driver's log, and builds
 * the presenter through PresenterManager with this activity as the factory. The list adapter is
 * built once the presenter's carrier list has entries. The Save button is enabled only while the
 * tapped carrier differs from the presenter's current carrier id. Saving hands the chosen UUID to
 * the presenter and closes the screen.
 */
package com.dorderix.hos.ui.carrier;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.hos.ui.carrier.presenter.DriverCarrierChangePresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.pelrarel.ignition.application.hos.entity.CarrierUIItem;
import com.pelrarel.ignition.application.hos.view.CarriersListAdapter;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;
import java.util.UUID;

/**
 * Activity class that lets the driver change the assigned carrier.
 *
 * @implNote uc06006
 */
public class DriverCarrierChangeActivity extends TitleBarActivity implements IDriverCarrierChangeContract.View, IPresenterFactory<IDriverCarrierChangeContract.Presenter> {

    private RecyclerView mCarrierListView;
    private CarriersListAdapter mCarriersListAdapter;
    private Button mSaveButton;
    private String mCarrierId;
    private IDriverLog mDriverLog;
    private boolean mIsPrimaryDriver;
    public static final String KEY_IS_PRIMARY_DRIVER = "DriverCarrierChangeActivity.KEY_IS_PRIMARY_DRIVER";
    private IDriverCarrierChangeContract.Presenter mPresenter;

    public DriverCarrierChangeActivity() {
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.carrier_change_activity);

        mCarrierListView = findViewById(R.id.carriersListView);
        mCarrierListView.setLayoutManager(new LinearLayoutManager(this));

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra defaults to true, so the primary driver's log is used unless a
            // caller passes false.
            mIsPrimaryDriver = intent.getBooleanExtra(DriverCarrierChangeActivity.KEY_IS_PRIMARY_DRIVER, true);
        }

        mDriverLog = mDriverLogManager.getDriverLog(mIsPrimaryDriver);
        // mDriverLog must be set first because create() passes it to the presenter; mPresenter is
        // dereferenced just below, so it must have been supplied through setPresenter by the time
        // this returns.
        mPresenterManager = new PresenterManager<>(this, this, this);

        // Builds the adapter right away when the presenter already holds a non-empty list;
        // otherwise carriersListObserver builds it on the first non-empty update.
        if (mPresenter.getCarriersList().getValue() != null && !mPresenter.getCarriersList().getValue().isEmpty()) {
            initializeAdapter();
        }

        mPresenter.getCarriersList().observe(this, carriersListObserver);
        mPresenter.getCurrentCarrierId().observe(this, currentCarrierIdObserver);
    }
    private void initializeAdapter() {
        mCarriersListAdapter = new CarriersListAdapter(mPresenter.getCarriersList().getValue(), mPresenter.getCurrentCarrierId());
        mCarriersListAdapter.setOnClickSelectorListener((carrierId, position) -> {
            mCarrierId = carrierId;

            String currentCarrierId = mPresenter.getCurrentCarrierId().getValue();
            // Example: with current id A, tapping B enables Save and tapping A disables it; while
            // no current id is known, any tap enables it.
            boolean shouldEnableSaveButton = currentCarrierId == null || !currentCarrierId.equals(carrierId);
            mSaveButton.setEnabled(shouldEnableSaveButton);
        });

        mCarrierListView.setAdapter(mCarriersListAdapter);
    }

    /**
     * Null or empty lists are ignored, so an existing adapter keeps its old rows; later lists are
     * pushed into the existing adapter instead of rebuilding it.
     */
    final Observer<List<CarrierUIItem>> carriersListObserver = availableCarriers -> {
        if (availableCarriers != null && !availableCarriers.isEmpty()) {
            if (mCarriersListAdapter == null) {
                initializeAdapter();
            } else {
                mCarriersListAdapter.updateData(availableCarriers);
            }
        }
    };

    final Observer<String> currentCarrierIdObserver = currentCarrierId -> {
        if (currentCarrierId != null) {
             // With nothing tapped yet, mCarrierId is null and Save stays disabled; a null current
             // id leaves the button as it is.
             mSaveButton.setEnabled(mCarrierId != null && !mCarrierId.equals(currentCarrierId));
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        initTitleBar(true, getString(R.string.hos_list_option_change_carrier), R.string.help_map_uc06006);
        // mSaveButton is looked up here rather than in onCreate; LiveData delivers to observers
        // only once the activity is started, and the selection listener fires on taps, so both run
        // after this assignment.
        setSaveAndCancelButtons();
    }

    private void setSaveAndCancelButtons() {
        mSaveButton = findViewById(R.id.change_carrier_save_btn);
        // Starts disabled on each start until a differing carrier is chosen.
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(view -> {
            if (mCarrierId != null && !mCarrierId.isEmpty()) {
                // mCarrierId comes from the adapter and must be a UUID string, or UUID.fromString
                // throws here. changeCarrier only queues the work, so the screen closes without
                // waiting for the log entry to be written.
                mPresenter.changeCarrier(UUID.fromString(mCarrierId));
                goBack();
            }
        });

        Button cancelButton = findViewById(R.id.change_carrier_cancel_btn);
        cancelButton.setOnClickListener(view -> goBack());
    }

    @Override
    public void goBack() {
        finish();
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPresenter(IBasePresenter presenter) {
        mPresenter = Objects.uncheckedCast(presenter);
    }

    @Override
    public IDriverCarrierChangeContract.Presenter create() {
        // Relies on mDriverLog having been set in onCreate; the presenter constructor rejects a
        // null log or driver id.
        return new DriverCarrierChangePresenter(mDriverLog);
    }
}
