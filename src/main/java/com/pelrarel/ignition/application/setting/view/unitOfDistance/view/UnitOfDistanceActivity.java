/*
 * Lets the driver choose miles or kilometers for the HOS distance unit on a screen with a radio
 * group, Save and Cancel. Radio clicks pass the button id and checked state to the
 * UnitOfDistanceViewModel, and Save applies that choice before closing, while Cancel closes
 * without applying it. The view model comes from a ViewModelProvider and is wired to this view
 * through initViewModel. setUnitOfDistance checks the radio button that matches a unit.
 */
package com.pelrarel.ignition.application.setting.view.unitOfDistance.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.dorderix.geo.contract.GeoConstants;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.view.unitOfDistance.IUnitOfDistanceContract;
import com.pelrarel.ignition.application.setting.view.unitOfDistance.viewmodel.UnitOfDistanceViewModel;
import com.pelrarel.xrsmainlibs.R;

public class UnitOfDistanceActivity extends BaseSettingsTitleBarActivity implements IUnitOfDistanceContract.View
{
    private UnitOfDistanceViewModel mViewModel;

    private RadioGroup mUnitsRadioGroup;

    public UnitOfDistanceActivity()
    {
        super();

        // Cleared in the constructor, before super.onCreate runs, because this activity supplies
        // its own UnitOfDistanceViewModel through initViewModel.
        mUseDefaultViewModel = false;
    }
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.hos_unit_of_distance);

        initTitleBar(true, getString(R.string.settings_list_option_hos_unit_of_distance), null);

        TextView driverName = findViewById(R.id.driver_name_unitOfDistance);
        mUnitsRadioGroup = findViewById(R.id.units);

        Button okButton = findViewById(R.id.btn_save);
        okButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the Save path calls setHosChangeDistanceUnits; Cancel below finishes
                // without it.
                mViewModel.setHosChangeDistanceUnits();
                finishDisplay();
            }
        });

        Button cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finishDisplay();
            }
        });

        // A ViewModelProvider keeps the same view model across configuration changes, so start()
        // runs only when the view model is new to avoid overwriting a pending selection.
        mViewModel = new ViewModelProvider(this).get(UnitOfDistanceViewModel.class);
        initViewModel(mViewModel, this);

        // A null bundle marks a first launch, and a null last non-configuration instance means the
        // activity was not recreated from a configuration change; either one makes start() run.
        if (savedInstanceState == null || getLastNonConfigurationInstance() == null)
        {
            mViewModel.start();
        }

        // Show which driver this setting is for.
        driverName.setText(mViewModel.getDriverName());
    }

    /**
     * The selected radio button is changed, update the property
     */
    public void onUnitOfDistanceClicked(View view)
    {
        // Is the button now checked?
        boolean checked = ((RadioButton) view).isChecked();

        // The view's resource id, not a unit value, is passed on, together with whether it is now
        // checked.
        mViewModel.unitOfDistance(view.getId(), checked);
    }

    @Override
    public void setUnitOfDistance(GeoConstants.DistanceUnits distanceUnits)
    {
        // Enum constants are compared by identity, so a null unit or any unit other than MILES or
        // KILOMETERS leaves the current selection as it is.
        if (distanceUnits == GeoConstants.DistanceUnits.MILES)
        {
            mUnitsRadioGroup.check(R.id.radio_miles);
        }
        else if (distanceUnits == GeoConstants.DistanceUnits.KILOMETERS)
        {
            mUnitsRadioGroup.check(R.id.radio_kilometers);
        }
    }
}
