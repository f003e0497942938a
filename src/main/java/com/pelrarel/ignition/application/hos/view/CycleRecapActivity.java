package com.pelrarel.ignition.application.hos.view;

import android.os.Bundle;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrarel.ignition.application.hos.view.viewmodel.CycleRecapViewModel;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.xrsmainlibs.R;

/**
 * Class for cycle recap activity view
 */
public class CycleRecapActivity extends BaseHOSTitleBarActivity implements IBaseContract.View
{
    private static final String LOG_TAG = CycleRecapActivity.class.getSimpleName();
    private static final boolean DISTANCE_IN_KM = true;

    // Number of days in current HOS rule cycle.
    private int mDaysInCycle;

    // The total time in cycle
    private String mCycleTimeUsed;

    // view model
    private CycleRecapViewModel mViewModel;

    public CycleRecapActivity()
    {
        // Turns off the base class's default view model; this activity supplies
        // CycleRecapViewModel itself.
        mUseDefaultViewModel = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_cycle_recap);

        // view model
        mViewModel = new ViewModelProvider(this).get(CycleRecapViewModel.class);

        // Initialize the view model
        this.initViewModel(mViewModel, this);

        // Initialize Title bar
        initTitleBar(true, getString(R.string.hos_menu_cycle_recap), null);

        // Summaries are generated only on first creation; after a recreation the retained view
        // model's live data is reused.
        if (savedInstanceState == null)
        {
            // Determine if we are in KM or MILES
            mViewModel.isDistanceUnitKm();

            // Generate recap summaries.
            mViewModel.generateRecapSummaries();
        }

        // Initialize recycle view layout manager.
        RecyclerView recyclerView = findViewById(R.id.recycler_view_cycle_recap);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Inner observers are added each time the summaries change, so repeated emissions stack
        // further observers.
        mViewModel.getRecapSummariesLiveData().observe(this, recapSummaries -> {
            if (recapSummaries != null)
            {
                // Initialize recycle view adapter.
                RecapSummaryAdapter adapter = new RecapSummaryAdapter(recapSummaries);
                recyclerView.setAdapter(adapter);

                // Observe cycle used live data
                mViewModel.getCycleTimeUsedLiveData().observe(this, cycleTimeUsed -> {
                    if (cycleTimeUsed != null)
                    {
                        mCycleTimeUsed = cycleTimeUsed;
                    }
                });

                // Observe number of days in cycle live data
                mViewModel.getDaysInCycleLiveData().observe(this, daysInCycle -> {
                    if (daysInCycle != null)
                    {
                        mDaysInCycle = daysInCycle;
                    }
                });

                // Observe the distance units live data
                mViewModel.getDistanceUnitsLiveData().observe(this, distanceIsKM -> {
                    // Update the recap distance label
                    updateRecapDistanceLabel();
                });

                // Update the recap total time label
                updateRecapTotalTimeLabel(mDaysInCycle, mCycleTimeUsed);
            }
        });
    }

    /**
     * Update the total time label
     *
     */
    private void updateRecapTotalTimeLabel(int daysInCycle, String cycleTimeUsed)
    {

        TextView totalTimeLabel = (TextView) findViewById(R.id.cycle_total_time_label);
        String totalTimeString = getString(R.string.cycle_recap_time_used, daysInCycle, cycleTimeUsed);
        totalTimeLabel.setText(totalTimeString);
    }

    /**
     * Update the summary column header for total distance
     *
     */
    private void updateRecapDistanceLabel()
    {

        TextView distanceLabel = (TextView) findViewById(R.id.cycle_distance_label);
        // Null or false shows miles; only an explicit true shows kilometres.
        if (!Boolean.TRUE.equals(mViewModel.getDistanceUnitsLiveData().getValue()))
        {
            distanceLabel.setText(getString(R.string.cycle_recap_miles));
        }
        else
        {
            distanceLabel.setText(getString(R.string.cycle_recap_km));
        }
    }
}
