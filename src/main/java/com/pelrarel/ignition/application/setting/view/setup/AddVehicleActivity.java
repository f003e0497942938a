/*
 * Shows the add-vehicle form and acts as the View side of IAddVehicleContract, while
 * AddVehicleViewModel holds the form state and decides what happens next. Every edit to the TGT,
 * VIN, PIN, odometer and license plate fields, the vehicle type spinner and the ELD "yes" button
 * is forwarded to the view model as it happens. The activity observes the view model's LiveData
 * for the vehicle type list, per-field error flags and the vehicle id, and redraws from them.
 * Navigation runs the other way: the view model calls the contract methods here to open text
 * input, vehicle scan, relay install or uninstall and the setup wizard, and every activity result
 * is handed back to it. The view model is started only on a fresh creation, so its retained state
 * survives recreation.
 */
package com.pelrarel.ignition.application.setting.view.setup;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.dvir.view.adapter.SpinnerArrayAdapter;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.view.setup.viewmodel.AddVehicleViewModel;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.common.TextInputConfig;
import com.pelrarel.ignition.common.inspect.VehicleType;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class AddVehicleActivity extends BaseSettingsTitleBarActivity implements IAddVehicleContract.View 
{
    /**
     * Kept so the click, text, spinner and result handlers all reach the same instance that
     * ViewModelProvider returned in onCreate.
     */
    private AddVehicleViewModel mViewModel;
    
    private EditText mVehicleIdView;
    private TextView mTgtPrompt;
    private ClearTextInputView mTgt;
    private TextView mVinPrompt;
    private ClearTextInputView mVin;
    private TextView mPinPrompt;
    private ClearTextInputView mPin;
    
    private Spinner mVehicleTypeSpinner;
    private ArrayAdapter<VehicleType> mVehicleTypeAdapter;
    
    private RadioButton mEldVehicleYes;
    private RadioButton mEldVehicleNo;
	/**
	 * Captured from the TGT prompt before any color span is applied, so clearing an error restores
	 * the prompt's original color.
	 */
	private int mDefaultTextColor;
	private int mErrorTextColor;
	
    public AddVehicleActivity()
    {
    	// Set in the constructor, before onCreate, so the flag is already in place when the base
    	// class's onCreate runs.
    	mUseDefaultViewModel = false;    	
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_vehicle);
        initTitleBar(false, getString(R.string.settings_add_vehicle), null);    
        
    	// ViewModelProvider hands back the same instance after a configuration change, which is
    	// what lets the savedInstanceState check below skip restarting it.
    	AddVehicleViewModel viewModel = new ViewModelProvider(this).get(AddVehicleViewModel.class);
    	mViewModel = viewModel;
        initViewModel(viewModel, this);
        
        // The observers below use mVehicleTypeAdapter, mTgt, mVin, mPin and the prompt views, so
        // initialize must run before any of them are registered.
        initialize();
        
        viewModel.getVehicleTypeListLiveData().observe(this, new Observer<List<VehicleType>>()
        {
        	@Override
            public void onChanged(List<VehicleType> vehicleTypes)
            {
                // A null list is ignored, and the adapter keeps whatever types it already showed.
                if(vehicleTypes != null)
                {
                    mVehicleTypeAdapter.clear();
                    mVehicleTypeAdapter.addAll(vehicleTypes);
                    
                    // indexOf uses equals. When the default type is not in the new list, index is
                    // -1 and the spinner keeps its current selection.
                    int index = vehicleTypes.indexOf(VehicleApplication.getInstance().getDefaultVehicleType());
                    if (index >= 0)
                    {
                    	mVehicleTypeSpinner.setSelection(index, true);
                    }
                    
                    mVehicleTypeAdapter.notifyDataSetChanged();
                }
            }
        });        

        viewModel.getTgtStatusLiveData().observe(this, new Observer<Boolean>()
        {
        	@Override
            public void onChanged(Boolean show)
            {
                // A null flag is treated as false. True marks the TGT input as in error and turns
                // its prompt to the error color, and false clears both.
                if ((show != null) && show)
                {
                	mTgt.setStatus(true);
                	setErrorTextColor(mTgtPrompt);
                }
                else
                {
                	mTgt.setStatus(false);
                	setDefaultTextColor(mTgtPrompt);
                }
            }
        });         
        
        viewModel.getVinStatusLiveData().observe(this, new Observer<Boolean>()
        {
        	@Override
            public void onChanged(Boolean show)
            {
                // Same handling as the TGT flag, applied to the VIN input and prompt.
                if ((show != null) && show)
                {
                	mVin.setStatus(true);
                	setErrorTextColor(mVinPrompt);
                }
                else
                {
                	mVin.setStatus(false);
                	setDefaultTextColor(mVinPrompt);
                }
            }
        }); 

        viewModel.getPinStatusLiveData().observe(this, new Observer<Boolean>()
        {
        	@Override
            public void onChanged(Boolean show)
            {
                // Same handling as the TGT flag, applied to the PIN input and prompt.
                if ((show != null) && show)
                {
                	mPin.setStatus(true);
                	setErrorTextColor(mPinPrompt);
                }
                else
                {
                	mPin.setStatus(false);
                	setDefaultTextColor(mPinPrompt);
                }
            }
        });          
                
        viewModel.getVehicleIdLiveData().observe(this, new Observer<String>()
        {
        	@Override
            public void onChanged(String vehicleId)
            {
            	mVehicleIdView.setText(StringUtils.notNullStr(vehicleId));
            }
		});
        
        // Only a fresh creation starts the view model. After recreation it has already started and
        // keeps its state, so calling start again would repeat its setup. The setup flag defaults
        // to false when the intent lacks it.
        if (savedInstanceState == null)
    	{
    		boolean setupFlag = getIntent().getBooleanExtra(IAddVehicleContract.KEY_SETUP_FLAG, false);
    		viewModel.start(setupFlag);
    	}
    }

    public void onClick(View v)
    {
    	int id = v.getId();
    	if (id == R.id.btn_save)
    	{
    		// The three required inputs lose focus before doSave, so none of them is still being
    		// edited when the view model acts on their values.
    		mTgt.clearFocus();
    		mVin.clearFocus();
    		mPin.clearFocus();
    		
    		mViewModel.doSave();
    	}
    	else if (id == R.id.btn_cancel)
    	{
    		mViewModel.doCancel();
    	}    	
    }

	private void setErrorTextColor(TextView tv)
	{
		setTextColor(tv, mErrorTextColor);
	}
    
    private void setDefaultTextColor(TextView tv)
	{
		setTextColor(tv, mDefaultTextColor);
	}
	
	/**
	 * newSpannable copies the existing spans, so the superscript "*" added by setTextNeeded
	 * survives. Because the color span covers 0 to the full length, the asterisk is recolored
	 * together with the label.
	 */
	private void setTextColor(TextView tv, int color)
	{
        CharSequence text = tv.getText();
		Spannable spannable = Spannable.Factory.getInstance().newSpannable(text);
		spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tv.setText(spannable);
	}
	
	
	/**
	 * With a label "TGT" (length 3), the appended " *" occupies positions 3 to 5, and both
	 * characters are shrunk to 70% and raised. Each call appends another marker, so it must run
	 * only once per prompt.
	 */
	private void setTextNeeded(TextView tv)
	{
        CharSequence text = tv.getText();

        // append a small superscript "*" to mark the field as required
        SpannableStringBuilder ssb = new SpannableStringBuilder(text + " *");
		ssb.setSpan(new RelativeSizeSpan(0.7f), text.length(), text.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new SuperscriptSpan(), text.length(), text.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        tv.setText(ssb);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        
        // Every request code is forwarded, and the view model tells the results apart using the
        // REQUEST_ constants in IAddVehicleContract.
        mViewModel.result(requestCode, resultCode, intent);
    }    

    private void initialize()
    {
    	mVehicleIdView = (EditText) findViewById(R.id.info_vehicle_id);
    	
        EditText organizationET = (EditText) findViewById(R.id.info_organization);
        organizationET.setText(StringUtils.notNullStr(LoginApplication.getInstance().getOrgName()));
        
        mTgtPrompt = (TextView) findViewById(R.id.info_TGT_prompt);
		// The color is read before setTextNeeded or any error color touches the prompt. The same
		// default is reused for the VIN and PIN prompts.
		mDefaultTextColor = mTgtPrompt.getCurrentTextColor();
        mErrorTextColor = ContextCompat.getColor(this, R.color.colorError);
        setTextNeeded(mTgtPrompt);
        
        mTgt = (ClearTextInputView) findViewById(R.id.info_TGT);
        mTgt.setTextChangedListener(new ITextChangedListener()
        {
			@Override
			public void onTextChanged(CharSequence text)
			{
				mViewModel.setTgtText(text);
			}
        });        
        
        mVinPrompt = (TextView) findViewById(R.id.info_VIN_prompt);
        mVin = (ClearTextInputView) findViewById(R.id.info_VIN);
        // Letters are allowed for the VIN and license plate inputs only. TGT, PIN and odometer
        // keep the input view's default.
        mVin.setAllowCharacters(true);
        mVin.setTextChangedListener(new ITextChangedListener()
        {
			@Override
			public void onTextChanged(CharSequence text)
			{
				mViewModel.setVinText(text);
			}
        });        
        setTextNeeded(mVinPrompt);
          
		mPinPrompt = (TextView) findViewById(R.id.info_vehicle_setup_pin_prompt);
		setTextNeeded(mPinPrompt);
		
		mPin = (ClearTextInputView) findViewById(R.id.info_vehicle_setup_pin);
		mPin.setTextChangedListener(new ITextChangedListener()
		{
			@Override
			public void onTextChanged(CharSequence text)
			{
				mViewModel.setPinText(text);
			}
		});

        ClearTextInputView odometer = (ClearTextInputView) findViewById(R.id.info_beginning_odometer);
        odometer.setTextChangedListener(new ITextChangedListener()
        {
			@Override
			public void onTextChanged(CharSequence text)
			{
				mViewModel.setOdometerText(text);
			}
        });
        
        ClearTextInputView licensePlate = (ClearTextInputView) findViewById(R.id.info_license_plate);
        licensePlate.setAllowCharacters(true);
        licensePlate.setTextChangedListener(new ITextChangedListener()
        {
			@Override
			public void onTextChanged(CharSequence text)
			{
				mViewModel.setLicensePlateText(text);
			}
        });
        
        mVehicleTypeSpinner = (Spinner) findViewById(R.id.startup_wizard_add_vehicle_type);
        mVehicleTypeAdapter = new SpinnerArrayAdapter<VehicleType>(this, R.layout.simple_spinner_item);
        mVehicleTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mVehicleTypeSpinner.setAdapter(mVehicleTypeAdapter);
        mVehicleTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
            {
                VehicleType vehicleType = (VehicleType) parent.getItemAtPosition(pos);
                // A null item is reported as an empty type id rather than null.
                String vtId = (vehicleType != null) ?
                		vehicleType.getTypeId() : "";
                mViewModel.setVehicleTypeId(vtId);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        
        mEldVehicleYes = (RadioButton) findViewById(R.id.info_is_eld_vehicle_yes);
        mEldVehicleYes.setOnCheckedChangeListener(new RadioButton.OnCheckedChangeListener()
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only the "yes" button has a listener. It reports false whenever that button
				// becomes unchecked, so the view model learns both states from this one callback.
				mViewModel.setEldVehicle(isChecked);
			}
		});
        
        mEldVehicleNo = (RadioButton) findViewById(R.id.info_is_eld_vehicle_no);
    }

    @Override
	public void jumpToHomeScreen()
	{
		// Delegates to the base class. It is declared here so the view model can reach it through
		// the contract.
		super.jumpToHomeScreen();
	}

	@Override
	public void showTextInputScreen(boolean allowCharacters, TextInputConfig config, boolean ignoreMotionEnabled, int requestId)
	{
        // The result returns through onActivityResult under requestId and is then forwarded to the
        // view model. The back key on the input screen is marked unavailable.
        Intent intent = new Intent(this, TextInputActivity.class);
        intent.putExtra("com.XATA.Ignition.App.TextInputActivity.backKey.available", false);
        intent.putExtra("com.XATA.Ignition.App.Driver.View.config", config);
        intent.putExtra("com.pelrarel.ignition.application.view.TextInputActivity.ignoreMotion", ignoreMotionEnabled);
        
        startActivityForResult(intent, requestId);
	}

	@Override
	public void completeAddVehicle()
	{
        // Opens the setup wizard with its synchronizing action and RESULT_OK under the
        // want_add_driver extra. This activity is not finished here.
        final Intent intent = new Intent(this, SetupWizardActivity.class);
        intent.setAction("com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.synchronizing");
        intent.putExtra("com.pelrarel.ignition.application.setting.view.setup.SetupWizardActivity.want_add_driver", RESULT_OK);
        
        startActivity(intent);
	}

    @Override
    public void startVehicleScan(int requestId)
    {
    	// Starts a fresh scan with mode argument 0. reconnectVehicle uses the same call with 2
    	// plus the given id string.
    	VehicleApplication.startVehicleScan(this, requestId, 0);
    }
    
    @Override
    public void reconnectVehicle(int requestId, String vehicleId)
    {
		VehicleApplication.startVehicleScan(this, requestId, 2, vehicleId);
    }
    
    @Override
    public void startInstallObc(String vehicleId, boolean setupFlag) 
    {
    	// Install and uninstall share InstallRelayActivity, and the action string selects between
    	// them. The setup flag is passed on under the same KEY_SETUP_FLAG this screen reads in
    	// onCreate.
    	Intent intent = new Intent(this, InstallRelayActivity.class);
    	intent.putExtra("extra_vehicle_id", vehicleId);
    	intent.setAction("com.pelrarel.ignition.application.setting.view.setup.InstallRelayActivity.installRelay");
    	intent.putExtra(IAddVehicleContract.KEY_SETUP_FLAG, setupFlag);

    	startActivity(intent);
	}
    
    @Override
    public void startUninstallObc(String vehicleId, String obcType, String obcSerialNumber, String obcTgt, boolean setupFlag) 
    {
		// Uninstall also passes the current OBC type, serial number and TGT so the relay screen
		// knows which unit to remove.
		Intent intent = new Intent(this, InstallRelayActivity.class);
		intent.putExtra("extra_vehicle_id", vehicleId);
		intent.putExtra("extra_obc_type", obcType);
		intent.putExtra("extra_serial_num", obcSerialNumber);
		intent.putExtra("extra_tgt_num", obcTgt);
		intent.setAction("com.pelrarel.ignition.application.setting.view.setup.InstallRelayActivity.uninstallRelay");
		intent.putExtra(IAddVehicleContract.KEY_SETUP_FLAG, setupFlag);

		startActivity(intent);
	}
    
	@Override
	public void setEldSelection(boolean isEld)
	{
		// Both buttons are set explicitly so they never end up checked together. A change to the
		// "yes" button fires its listener, which sends the value back to the view model.
		if (isEld)
		{
			mEldVehicleYes.setChecked(true);
			mEldVehicleNo.setChecked(false);
		}
		else
		{
			mEldVehicleYes.setChecked(false);
			mEldVehicleNo.setChecked(true);
		}
	}
	
	@Override
	public void setEldEnabled(boolean isEnabledEldYes, boolean isEnabledEldNo)
	{
		// Each button is enabled independently, so either answer can be locked while the other
		// stays selectable.
		mEldVehicleYes.setEnabled(isEnabledEldYes);
		mEldVehicleNo.setEnabled(isEnabledEldNo);
	}
	
	/**
	 * super is not called, so the default finishing of the activity never happens. Leaving goes
	 * through the cancel button and the view model instead.
	 */
	@Override
	public void onBackPressed() {
		// back key is ignored on this screen
	}
}
