/*
 * Collects a free-form trailer description and returns it to the caller as string extras on the
 * result Intent. onCreate wires up the views. It fills the trailer type spinner from
 * VehicleApplication and preselects the configured default. It builds a two-entry country spinner
 * whose selection refills the state spinner from AutoFieldData. OK stays disabled until the unit
 * number has at least two characters. The click listener then packs unit number, type id, plate
 * and, when a country row is selected, the chosen state, and finishes.
 */
package com.pelrarel.ignition.application.dvir.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.dvir.view.adapter.SpinnerArrayAdapter;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.application.view.adapter.CustomPromptSpinnerAdapter;
import com.pelrarel.ignition.common.inspect.TrailerType;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InspectionTrailerFreeInputActivity extends
        BaseDvirTitleBarActivity
{
    /**
     * Spinner positions rather than list indexes: the country listener reads mCountryList at
     * position - 1, so position 1 is the first CountryData added (USA), position 2 the second, and
     * position 0 maps to no country.
     */
    public static final int USA = 1;
    public static final int CANADA = 2;

    /**
     * Result extra keys; InspectionTrailerSelectorActivity in this package reads the same
     * constants back in its onActivityResult.
     */
    protected static final String TRAILER_NAME = "TRAILER_NAME";
    protected static final String TRAILER_TYPE = "TRAILER_TYPE";
    protected static final String LICENSE_PLATE = "LICENSE_PLATE";
    protected static final String JURISDICTION = "JURISDICTION";

    private ClearTextInputView mUnitNumber;

    private Button mBtnOk;
    private Button mBtnCancel;

    private Spinner mTrailerTypeSpinner;
    private ClearTextInputView mLicensePlate;
    private Spinner mCountrySpinner;
    private Spinner mStateSpinner;
    /**
     * The add order in onCreate must match the USA and CANADA position constants.
     */
    private List<CountryData> mCountryList = new ArrayList<CountryData>();
    private ArrayAdapter<String> mStateAdapter;
    /**
     * Shared by both buttons and dispatched on the view id; both branches always finish the
     * activity, and Cancel returns an empty Intent.
     */
    View.OnClickListener mButtonListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent resultIntent = new Intent();

            int id = v.getId();
            if (id == R.id.btn_ok)
            {
                TrailerType selectedTrailerType = (TrailerType) mTrailerTypeSpinner.getSelectedItem();
                //save everything
                resultIntent.putExtra(TRAILER_NAME, mUnitNumber.getText());
                // With no trailer types loaded the spinner has no items, getSelectedItem returns
                // null, and the type extra becomes an empty string.
                resultIntent.putExtra(TRAILER_TYPE, selectedTrailerType == null ? "" : selectedTrailerType.getTypeId());
                resultIntent.putExtra(LICENSE_PLATE, mLicensePlate.getText());
                // When this check fails, JURISDICTION is left out entirely, so a reader calling
                // getStringExtra gets null rather than a state name.
                if (mCountrySpinner.getSelectedItemId() >= 0)
                {
                    resultIntent.putExtra(JURISDICTION, String.valueOf(mStateSpinner.getSelectedItem()));
                }
                setResult(RESULT_OK, resultIntent);
                finish();
            }
            else if (id == R.id.btn_cancel)
            {
                setResult(RESULT_CANCELED, resultIntent);
                finish();
            }
        }
    };

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dvir_trailer_free_input);

        // title
        initTitleBar(false, getString(R.string.inspection_hos_trailer_input_name_title), null);

        mBtnOk = (Button) findViewById(R.id.btn_ok);
        mBtnCancel = (Button) findViewById(R.id.btn_cancel);

        mUnitNumber = (ClearTextInputView) findViewById(R.id.inspection_hos_trailer_input_name);
        mTrailerTypeSpinner = (Spinner) findViewById(R.id.dvir_inspection_trailer_type);
        mLicensePlate = (ClearTextInputView) findViewById(R.id.inspection_license_plate);
        mCountrySpinner = (Spinner) findViewById(R.id.inspection_plate_country);
        mStateSpinner = (Spinner) findViewById(R.id.inspection_plate_state);

        // OK starts disabled; only the unit number listener below can enable it.
        mBtnOk.setEnabled(false);
        mBtnOk.setOnClickListener(mButtonListener);
        mBtnCancel.setOnClickListener(mButtonListener);
        mBtnOk.setEnabled(false);

        mUnitNumber.setTextChangedListener(new ITextChangedListener()
        {
            @Override
            public void onTextChanged(CharSequence text)
            {
                // Example: "7" keeps OK disabled, while "7A" enables it. The isEmpty test is
                // checked before length is read.
                String str = mUnitNumber.getText();
                // enable OK only when at least two characters are entered
                mBtnOk.setEnabled(StringUtils.isEmpty(str) == false && str.length() >= 2);
            }
        });

        // May be null; the adapter is then left empty and no default selection is attempted.
        List<TrailerType> trailerTypes = VehicleApplication.getInstance().getTrailerTypes();
        // Spinner adapters for trailer type
        ArrayAdapter<TrailerType> trailerTypeAdapter = new SpinnerArrayAdapter<TrailerType>(this,
                R.layout.simple_spinner_item);
        trailerTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        if (trailerTypes != null)
            trailerTypeAdapter.addAll(trailerTypes);
        mTrailerTypeSpinner.setAdapter(trailerTypeAdapter);

        if (trailerTypes != null)
        {
            // Choose default trailer type from configuration in case it is set
            int defaultId = trailerTypes.indexOf(VehicleApplication.getInstance().getDefaultTrailerType());

            if (defaultId >= 0)
                mTrailerTypeSpinner.setSelection(defaultId, true);
        }

        // setup state adapter
        mStateAdapter = new ArrayAdapter<String>(this, R.layout.simple_spinner_item);
        mStateAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mStateSpinner.setAdapter(mStateAdapter);

        // setup country adapter
        mCountryList.add(new CountryData("USA", getString(R.string.settings_country_list_option_USA)));
        mCountryList.add(new CountryData("Canada", getString(R.string.settings_country_list_option_canada)));
        ArrayAdapter<CountryData> adapter = new ArrayAdapter<CountryData>(this,
                R.layout.simple_spinner_item, mCountryList);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        // The prompt wrapper adds a non-country row, which is why the listener offsets positions
        // by one.
        mCountrySpinner.setAdapter(new CustomPromptSpinnerAdapter(adapter,
                                                                  R.layout.dvir_spinner_no_country_selected, this));
        mCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id)
            {
                // Cleared first so that switching from one country to the other never mixes the
                // two state lists.
                mStateAdapter.clear();

                if (position == USA || position == CANADA)
                {
                    mStateAdapter.addAll(loadStateList(mCountryList.get(position - 1).getInternalName()));

                    mStateSpinner.setVisibility(View.VISIBLE);
                }
                else
                {
                    // INVISIBLE rather than GONE, so the layout keeps the spinner's space when no
                    // country is chosen.
                    mStateSpinner.setVisibility(View.INVISIBLE);
                }

                mStateAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0)
            {

            }
        });
    }

    /**
     * Looks up names by the internal country key, sorts them in natural String order, and hands
     * back a new ArrayList copy of the sorted list.
     */
    private List<String> loadStateList(String country)
    {
        ArrayList<String> stateList = AutoFieldData.getStateNamesByCountry(country);
        Collections.sort(stateList);
        return new ArrayList<String>(stateList);
    }

    /**
     * Pairs the lookup key passed to loadStateList with the text shown in the spinner;
     * ArrayAdapter displays each item through toString, so the display name is what the user sees.
     */
    private class CountryData
    {
        String mInternalName;
        String mDisplayName;

        public CountryData(String internalName, String displayName)
        {
            mInternalName = internalName;
            mDisplayName = displayName;
        }

        public String getInternalName()
        {
            return mInternalName;
        }

        @Override
        public String toString()
        {
            return mDisplayName;
        }
    }
}
