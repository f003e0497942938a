/*
 * Collects a fuel purchase (volume and unit, an optional ticket and price, a vendor, and a state
 * or province) and writes it to the driver log. The text and spinner listeners keep the OK button
 * enabled only while volume is non-empty, the vendor has at least three characters and the state
 * spinner is not on its prompt entry. Pressing OK runs validateInput, which shows an alert for the
 * first failed check. On success it stores the parsed volume and price, writes a remark entry and
 * then a fuel purchase event, and shows a success alert. processAlertDialogOneButton reads the
 * mPassValidate and mVehicleAssociated flags left by validation to decide what closing that alert
 * does.
 */
package com.pelrarel.ignition.application.hos.view;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.avl.AvlData;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.ITextChangedListener;
import com.pelrarel.ignition.common.messaging.AutoFieldData;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class FuelPurchaseActivity extends BaseHOSTitleBarActivity
{	
	/**
	 * Vendor length must fall in 3..30 inclusive. The minimum is also used to enable the OK
	 * button.
	 */
	private static final int MIN_REQUIRED_VENDOR_LENGTH = 3;
	private static final int MAX_ALLOWED_VENDOR_LENGTH = 30;
	/**
	 * Appended to labels to mark required fields, and explained by the legend label.
	 */
	private static final String REQUIRED_FIELD = "*";
	
	private ClearTextInputView mVolumeTv = null; 
	/**
	 * Set only when validateInput passes, then passed to the fuel purchase event.
	 */
	private float mVolume = 0f;
	private ClearTextInputView mTicketTv = null;
	private ClearTextInputView mPriceTv = null;
	private float mPrice = 0f;
	private ClearTextInputView mVendorTv = null;
	/**
	 * Volume accepts "0", "0.x", "0.xx", or one to three digits without a leading zero plus an
	 * optional one- or two-digit fraction. For example "125.5" matches, while "1250" and "12.345"
	 * do not.
	 */
	private final Pattern inputDecimalPattern = Pattern.compile("^(([1-9]\\d{0,2}[\\.]\\d{1,2})|([1-9]\\d{0,2})|(0)|(0[\\.]\\d{1,2}))$");
	/**
	 * Price uses the same shape but allows up to four integer digits, so "1250.75" matches and
	 * "12500" does not.
	 */
	private final Pattern inputDecimalPattern2 = Pattern.compile("^(([1-9]\\d{0,3}[\\.]\\d{1,2})|([1-9]\\d{0,3})|(0)|(0[\\.]\\d{1,2}))$");
	private Button mOKBtn = null;
	private Spinner mVolumeUnitSpinner = null;
	private Spinner mLocationSpinner = null;
	/**
	 * Holds the result of the latest validation. Closing the one-button alert finishes the
	 * activity only when it is true.
	 */
	private boolean mPassValidate = false;
	/**
	 * Cleared only by validateInput when the linked vehicle is not associated to the driver.
	 * Closing the next alert then opens the dashboard.
	 */
	private boolean mVehicleAssociated = true;
	
    @Override
    protected void onCreate(Bundle icicle) 
    {
        super.onCreate(icicle);
        setContentView(R.layout.hos_fuel_purchase_layout);
        initUI();
    }
	
	public void onBtnClick(View view)
	{
		final int id = view.getId();
		if (id == R.id.hos_fuel_purchase_confirm_yes)
		{
			mPassValidate = validateInput();
			// validateInput has already shown its own alert on failure. Here the remark is written
			// before the fuel event, and the remark step also pads the volume and price text.
			if (mPassValidate)
			{
				//store in db.				
				addRemarkEvent();
				DTDateTime curTime = DTDateTime.now();
				IDriverLog logFile = mDriverLogManager.getDriverLog();
				boolean isVolumeUnitGallon = true;
				// Any unit other than "Gal" (case-insensitive) counts as non-gallon and is sent as
				// 1; gallon is sent as 0.
				if (!mVolumeUnitSpinner.getSelectedItem().toString().equalsIgnoreCase("Gal"))
				{
					isVolumeUnitGallon = false;
				}
				
				String stateName = mLocationSpinner.getSelectedItem().toString();
				// The stored jurisdiction is the numeric code looked up from the selected state
				// name.
				int jurisdiction = AutoFieldData.getStateCodeByStateName(stateName);
				mDriverLogUtils.createFuelPurchaseDriverLogEvent(logFile, curTime, mVolume, 
						mPrice, mVendorTv.getText(), stateName, mTicketTv.getText(), isVolumeUnitGallon ? 0 : 1, jurisdiction);
				// This re-runs validation, which sets mPassValidate again before the alert opens.
				showSuccessConfirmDialog();
			}
		}
		else if (id == R.id.hos_fuel_purchase_confirm_no)
		{
			finish();
		}
	}
	
    @Override
    protected void processAlertDialogOneButton()
    {
        // After a successful save the alert just closes the screen. After an association failure
        // it starts the dashboard application first. Any other validation failure leaves the form
        // open for correction.
        if (this.mPassValidate)
        {
            finish();
        }
        else if (!this.mVehicleAssociated)
        {
            ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD).onStart(this);
            finish();
        }
    }

	private void initUI()
	{
		initTitleBar(true, getString(R.string.hos_list_option_fuel_purchase), null);
		
		mVolumeTv = (ClearTextInputView)findViewById(R.id.hos_fuel_purchase_volume);
		mVolumeTv.setTextChangedListener(mTextChangedListener);
		TextView volumeLbl = (TextView)findViewById(R.id.hos_fuel_purchase_volume_label);
		volumeLbl.setText(String.format("%1$s%2$s",getString(R.string.hos_fuel_purchase_volume_purchased), REQUIRED_FIELD));
		mTicketTv = (ClearTextInputView)findViewById(R.id.hos_fuel_purchase_ticket);
		mTicketTv.setAllowCharacters(true);
		// Price has no text listener because it is optional and never affects whether OK is
		// enabled.
		mPriceTv = (ClearTextInputView)findViewById(R.id.hos_fuel_purchase_price);
		
		mVendorTv = (ClearTextInputView)findViewById(R.id.hos_fuel_vendor);
		mVendorTv.setTextChangedListener(mTextChangedListener);
		
		TextView vendorLbl = (TextView)findViewById(R.id.hos_fuel_purchase_vendor_label);
		vendorLbl.setText(String.format("%1$s%2$s",getString(R.string.hos_fuel_vendor), REQUIRED_FIELD));
			
		// volume unit spinner
		mVolumeUnitSpinner = (Spinner) this.findViewById(R.id.hos_fuel_purchase_volume_unit);
		ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this, R.array.hos_fuel_purchase_volumn_unit,
				R.layout.simple_spinner_item);
		spinnerAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mVolumeUnitSpinner.setAdapter(spinnerAdapter);
		
		TextView locationRequiredLbl = (TextView)findViewById(R.id.hos_fuel_purchase_location_label);
		locationRequiredLbl.setText(String.format("%1$s%2$s",
				getString(R.string.hos_fuel_location), REQUIRED_FIELD));
		
		TextView label = (TextView)findViewById(R.id.hos_fuel_purchase_required_label);
		label.setText(String.format("%1$s %2$s",
				REQUIRED_FIELD, getString(R.string.hos_required_field)));
		
		// The listener is attached after the adapter is set. A selection event can then recompute
		// the OK button state.
		ArrayList<String> states = loadStateList();
		ArrayAdapter<String> statesAdapter = new ArrayAdapter<String> (this, R.layout.simple_spinner_item, states);
		statesAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		mLocationSpinner = (Spinner) this.findViewById(R.id.hos_fuel_location_spinner);
		mLocationSpinner.setAdapter(statesAdapter);
		mLocationSpinner.setOnItemSelectedListener(mSpinnerListener);
		
		mOKBtn = (Button)findViewById(R.id.hos_fuel_purchase_confirm_yes);
		// The button starts disabled and is enabled only by the listeners once the required fields
		// are filled.
		mOKBtn.setEnabled(false);
	}
	
	private void showSuccessConfirmDialog()
	{
		// The text has already been padded by addRemarkEvent, for example volume "12" to "12.0"
		// and price "5" to "5.00". Both padded forms still match their patterns.
		mPassValidate = validateInput();
		String msg = getString(R.string.hos_fuel_purchase_success_confirm);
		startDialogBox(getString(R.string.hos_list_option_fuel_purchase), msg, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, 
				getString(R.string.btn_ok), null);
	}
	
	private final ITextChangedListener mTextChangedListener = new ITextChangedListener() {
		@Override
		public void onTextChanged(CharSequence text) 
		{
			// Called on every edit of volume or vendor, so the button tracks the current text.
			mOKBtn.setEnabled(validateRequiredFields());
		}
    };
    
    private final AdapterView.OnItemSelectedListener mSpinnerListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView adapter, View view, int position,
				long id) 
		{
			mOKBtn.setEnabled(validateRequiredFields());
		}

		@Override
		public void onNothingSelected(AdapterView<?> arg0) {}		
	};
	
	private boolean validateRequiredFields()
	{
		// The prompt entry stands for "no state chosen". When the list was built from GPS it holds
		// a single state and no prompt.
		boolean isEnterStatePrompt = mLocationSpinner.getSelectedItem().toString()
				.equals(getString(R.string.hos_fuel_purchase_enter_state_prompt));
		return !TextUtils.isEmpty(mVolumeTv.getText()) && 
				(mVendorTv.getText().length() >= MIN_REQUIRED_VENDOR_LENGTH) && !isEnterStatePrompt;
	}
	
	private boolean validateInput()
	{
		// Missing views fall back to empty text, and empty text then fails the volume and vendor
		// checks.
		String volume = "";
		if (mVolumeTv!=null)
		{
			volume = mVolumeTv.getText();
		}
		
		String price = "";
		if (mPriceTv!=null)
		{
			price = mPriceTv.getText();
		}
		
		String vencor = "";
		if (mVendorTv!=null)
		{
			vencor = mVendorTv.getText();
		}
		
		boolean volumeMatch = inputDecimalPattern.matcher(volume).matches();
		// Vehicle association is checked before any field. Its failure is the only one that clears
		// mVehicleAssociated.
		if (!VehicleApplication.getLinkedObc().isAssociatedToDriver())
		{
			startDialogBox(getString(R.string.hos_fuel_purchase_field_validation), 
					getString(R.string.hos_fuel_purchase_associate_vehicle_prompt), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, 
					null, getString(R.string.btn_ok));
			mVehicleAssociated = false;
			return false;
		}
		else if (!volumeMatch)
		{
			//Show popup
			startDialogBox(getString(R.string.hos_fuel_purchase_field_validation), 
					getString(R.string.hos_fuel_purchase_volume_prompt), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, 
					null, getString(R.string.btn_ok));
			return false;
		}
		// The ticket is optional, but if given it needs at least two characters.
		if (!TextUtils.isEmpty(mTicketTv.getText()))
		{
			if (mTicketTv.getText().length()<=1)
			{
				startDialogBox(getString(R.string.hos_fuel_purchase_field_validation), 
						getString(R.string.hos_fuel_purchase_ticket_prompt), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, 
						null, getString(R.string.btn_ok));
				return false;
			}
		}

		boolean priceMatch = inputDecimalPattern2.matcher(price).matches();
		// An empty price passes; only non-empty text must match the price pattern.
		if (!priceMatch && !TextUtils.isEmpty(price))
		{
			startDialogBox(getString(R.string.hos_fuel_purchase_field_validation), 
					getString(R.string.hos_fuel_purchase_total_price_prompt), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, 
					null, getString(R.string.btn_ok));
			return false;
		}
		 
		final int vendorLength = vencor.length();
		// For example, "Bob" (3 characters) passes, while "Bo" or a 31-character name shows the
		// vendor prompt.
		if (vendorLength < MIN_REQUIRED_VENDOR_LENGTH || vendorLength > MAX_ALLOWED_VENDOR_LENGTH)
		{
			startDialogBox(getString(R.string.hos_fuel_purchase_field_validation), 
					getString(R.string.hos_fuel_purchase_vendor_prompt), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, 
					null, getString(R.string.btn_ok));
			return false;
		}
		else if (mLocationSpinner.getSelectedItem().toString().equals(getString(R.string.hos_fuel_purchase_enter_state_prompt)))
		{
			startDialogBox(getString(R.string.hos_fuel_purchase_field_validation), 
					getString(R.string.hos_fuel_purchase_enter_state_prompt), IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON, 
					null, getString(R.string.btn_ok));
			return false;
		}
		
		// Parsing happens only after every check passes, and the volume text has matched a plain
		// decimal pattern.
		mVolume = Float.parseFloat(mVolumeTv.getText());
		// An empty price is stored as 0.
		if (StringUtils.hasContent(mPriceTv.getText()))
		{
			mPrice = Float.parseFloat(mPriceTv.getText());
		}
		else
		{
			mPrice = 0.0f;
		}
		return true;
	}
	
	private void addRemarkEvent()
	{
		StringBuilder message = new StringBuilder();
		if (!TextUtils.isEmpty(mVolumeTv.getText()))
		{
			// A whole-number volume gets ".0", for example "40" becomes "40.0". The padding is
			// written back into the field.
			if (mVolumeTv.getText().indexOf(".") == -1)
			{
				mVolumeTv.setText(mVolumeTv.getText()+".0");
			}
			message.append(mVolumeTv.getText());
			message.append(" ");
			message.append(mVolumeUnitSpinner.getSelectedItem().toString());
		}
		if (!TextUtils.isEmpty(mTicketTv.getText()))
		{
			message.append("   Ticket ");
			message.append(mTicketTv.getText());
		}
		if (!TextUtils.isEmpty(mPriceTv.getText()))
		{
			message.append("   $ ");
			if (!TextUtils.isEmpty(mPriceTv.getText()))
			{
				// The price is padded to two decimals in the field itself. "5" becomes "5.00".
				// "5.5" has one digit after the point, so the loop runs 2 - 1 = 1 time and gives
				// "5.50". "5.25" runs the loop zero times.
				int pointIndex = mPriceTv.getText().indexOf(".");
				if (pointIndex == -1)
				{
					mPriceTv.setText(mPriceTv.getText()+".00");
				}
				else
				{
					int zeroNum = mPriceTv.getText().length() - pointIndex - 1;
					for (int i=0;i<(2 - zeroNum);i++)
					{
						mPriceTv.setText(mPriceTv.getText()+"0");
					}
				}
			}
			message.append(mPriceTv.getText());
		}
		if (!TextUtils.isEmpty(mVendorTv.getText()))
		{
			message.append("   Vendor ");
			message.append(mVendorTv.getText());
		}
		// The state and vehicle name are appended whether or not the optional fields were present.
		message.append("   State/Province ");
		message.append(mLocationSpinner.getSelectedItem().toString());
		message.append("   Vehicle Name ");
		message.append(VehicleApplication.getLinkedObc().getVehicleName());
		
		if (message.length() != 0)
		{
			// The prefix is added at the front only after all segments are built, and the text is
			// logged as a remark with type detail 2.
			message.insert(0, "Fuel Purchase ");
			IDriverLog logFile = mDriverLogManager.getDriverLog();
			mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(logFile, 2, message.toString());
		}
	}
	
	private ArrayList<String> loadStateList()
	{
		ArrayList<String> states = new ArrayList<String>();
		
		HOSApplication hosApp = HOSApplication.getInstance();
		// Without a driver HOS rule the list stays empty.
		IHosRule hosRule = hosApp.getDriverHosRule();
		if (hosRule != null)
		{
			AvlData avlData =  IgnitionGlobals.getLastAvlData();
			// With an associated vehicle and a valid GPS fix, the list has only the state at the
			// last AVL position, so no prompt is needed.
			if (VehicleApplication.getLinkedObc().isAssociatedToDriver() && (avlData!=null)&&avlData.hasValidGps())
			{
				states.add(AutoFieldData.getStateNameByStateCode(avlData.getStateCode()));
			}
			else
			{
	   		    // Otherwise the rule's jurisdiction code picks the country, and all its states are
	   		    // listed with the prompt inserted first so it is selected by default.
	   		    final int countryCode = hosRule.getRuleJurisdiction(); 
	   		    final String countryName = AutoFieldData.getCountryNameByStateCode(countryCode);
	   		    states = AutoFieldData.getStateNamesByCountry(countryName);
	   		    states.add(0, getString(R.string.hos_fuel_purchase_enter_state_prompt));
			}
		}
		
		return states;
	}
}
