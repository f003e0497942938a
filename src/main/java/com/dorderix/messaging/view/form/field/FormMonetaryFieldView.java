/*
 * A money field shown either as an editable box or as a read-only label, chosen by the type passed
 * in. The constructor picks the starting value: stored data first, else the form field's default
 * for the editable type. paint() builds the layout, sets the maximum length from the field length
 * with a floor of 3 that locks the box at "0.00", attaches a watcher that trims input while
 * typing, and formats the label with a dollar pattern. When the box loses focus, is cleared or is
 * read through getFieldValidateData(), its text is padded to two decimals.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.TextAppearanceSpan;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.messaging.form.FormFieldData;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.lib.syslog.SysLog;

import java.text.DecimalFormat;

public class FormMonetaryFieldView extends BaseFormFieldView {
	private static final String LOG_TAG = "FormMonetaryFieldView";
	
	private TextView mMonetarySignLabel;
	private EditText  mTxtBox;
	private TextView mLabeView;
        
    public static final int CUSTOM_EIDT_DEFAULT = 0;
    public static final int CUSTOM_EIDT_BOX_LABEL = 1;
    private TextView mLabel;
    private int mType;
	
    private final static int DECIMAL_LENGTH = 2;
    private final static int INVALID_LENGTH = 3;
    private static final String MONEY_FORMAT = "$###,##0.00";
	private static final String DEFAULT_MONEY_VALUE = "0.00";
	
	/**
	 * Stays at 3 until paint() reads the field length, which is the value initEdit's length filter
	 * sees.
	 */
	private int mMaxLength = INVALID_LENGTH;
	private String mDefaultValue;
	
	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			String str = s.toString();
			//drop a leading zero unless it starts the decimal part ("0.")
	        if (str.length() >= 2 && str.startsWith("0") && !str.startsWith("0."))  
	        {  
	            s.delete(0, 1);  
	        }  else {
	            int dotPosition = 0;  
	            dotPosition=str.indexOf(".");  
				if(dotPosition < 0) { // no dot yet: keep room for the dot and the decimal digits
	            	// mMaxLength minus 3 leaves room for the dot and two decimals; with a length
	            	// of 10, up to 7 digits fit before a dot, and an eighth is removed.
	            	if(str.length() > mMaxLength-INVALID_LENGTH){
	            		s.delete(str.length()-1, str.length());
	            	}
				} else if(str.length() - dotPosition - 1 > DECIMAL_LENGTH) {  
					// Example: "12.345" has the dot at 2 and three decimals, so the character at 5
					// is removed, giving "12.34".
					s.delete(dotPosition + DECIMAL_LENGTH + 1, dotPosition + DECIMAL_LENGTH + 2);  	            
	            }
	        }	
		}
	};
	
	public FormMonetaryFieldView(final Context context, final FormField formField, IFormFieldData fieldData, int position, int type) {
		 super(context, formField, fieldData, position);
		 mType = type;
		 
		 if(fieldData != null && fieldData.getFieldData() != null) {
			 mDefaultValue = fieldData.getFieldData();
		 } else {
			 if(mType != CUSTOM_EIDT_BOX_LABEL) {
	    		 // For the label type with no stored data, mDefaultValue stays null, which shows
	    		 // as empty.
	    		 mDefaultValue = getFormField().getDefaultValue()==null ? "" : getFormField().getDefaultValue().toString();
	    	 }
		 }		
	 }
	
	public FormMonetaryFieldView(final Context context, final FormField formField, FormFieldData fieldData, int position) {
		 this(context, formField, fieldData, position, CUSTOM_EIDT_DEFAULT);
	 }
	 
	@Override
	public void paint() {
    	final LayoutInflater inflater = LayoutInflater.from(getContext());
    	inflater.inflate(R.layout.messaging_field_monetary, this);
    	mLabel = (TextView)findViewById(R.id.messaging_monetary_field_title);
    	mLabel.setText(mFormField.getLabel());
    	mMonetarySignLabel = (TextView)findViewById(R.id.messaging_monetary_field_sign);
    	mTxtBox = (EditText)findViewById(R.id.messaging_monetary_field_edit_view);
    	mLabeView = (TextView) findViewById(R.id.messaging_monetary_field_view_label);
    	
		// Runs before mMaxLength is read, so the filter set in initEdit uses 3 and is replaced
		// just below.
		initScreen();
		mMaxLength = this.getFormField().getLength();
		// Example: a field length of 0 to 3 becomes 3 and locks the box; a length of 10 stays 10.
		mMaxLength = mMaxLength<= INVALID_LENGTH ? INVALID_LENGTH : mMaxLength;
		if(mMaxLength == INVALID_LENGTH) {
			// Four characters are enough for the "0.00" the locked box shows.
			mTxtBox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(4)});
			
			mTxtBox.setEnabled(false);
			mTxtBox.setFocusable(false);
			mTxtBox.setText(DEFAULT_MONEY_VALUE);
		} else {
			mTxtBox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxLength)});	
		}
		
		mTxtBox.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		mTxtBox.addTextChangedListener(mTextWatcher);
		// This may overwrite the "0.00" set above; a locked box left empty goes back to "0.00".
		showDefaultValue();
		// Example: "1234.5" shows as "$1,234.50"; unparsable text logs a warning and shows the
		// zero amount.
		if(!StringUtils.isEmpty(mDefaultValue)) {
			double val = 0;
			final DecimalFormat decimalFormat = new DecimalFormat(MONEY_FORMAT); 
			try {
				val = Double.parseDouble(mDefaultValue);
			} catch (NumberFormatException e) {
				SysLog.warn(SysLog.SL_MODULE_SCHEDULE, LOG_TAG, "Exception occurs when parsing money field data to double type!", e);
				val = 0;
			}
			mLabeView.setText(decimalFormat.format(val));
		}
		
		mTxtBox.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					// Padding happens when focus leaves, so the user can type freely while
					// editing.
					formatMonetaryTextBox();
				}			
			}
		});
		
		setViewReadOnly(mTxtBox);
	}
	 
	private void initScreen() {
		if(mType != CUSTOM_EIDT_BOX_LABEL) {
			initText();
		} else {
			initLabel();
		}
	}

	@Override
	public void setBackground(int resId) {
		setBackgroundResource(resId);
	}


	@Override
	public Object getFieldValidateData() {
		// Reading the value also rewrites the box, for example "12" becomes "12.00" on screen and
		// is returned.
		formatMonetaryTextBox();
		return mTxtBox.getText().toString();
	}


	@Override
	public boolean isFieldFocus() {
		return mTxtBox.isFocused();
	}
	
	@Override
	public void setFieldFocus() {
		mTxtBox.requestFocus();
	}
	
	@Override
	public void setValidationError(boolean hasError)
	{
		super.setValidationError(hasError);
		if(hasError) {
			TextViewCompat.setTextAppearance(mTxtBox, R.style.Dorderix_TextAppearance_Error);
		} else {
			TextViewCompat.setTextAppearance(mTxtBox, R.style.Dorderix_TextAppearance);
		}
		this.setLabel(mLabel);
	}
	
	private void initLabel() {
		mTxtBox.setVisibility(View.GONE);
		mLabeView.setVisibility(View.VISIBLE);
		// In label mode the label carries the field's resource id; in edit mode initEdit gives it
		// to the box.
		mLabeView.setId(getFieldViewResourceId());
	}
	
	@SuppressWarnings("deprecation")
	private void initText() {
		this.initEdit();
		WindowManager wm = (WindowManager)getParentContext().getSystemService(Context.WINDOW_SERVICE);
		Point point = new Point();
		
		Display display = wm.getDefaultDisplay();
		display.getSize(point);
		int screenWidth = point.x;
		int orientation = getParentContext().getResources().getConfiguration().orientation;
		// The width is estimated as the width of "W" times the field length plus padding; for the
		// "zh" locale the field length is used as an ems count instead.
		float textWidth = mTxtBox.getPaint().measureText("W") * getFormField().getLength();
		int editWidth;
		if (IgnitionApp.getLocale().equals("zh")) {
			editWidth = getFormField().getLength();
		} else {
			editWidth = (int) textWidth + mTxtBox.getPaddingLeft() + mTxtBox.getPaddingRight();
		}
		switch (orientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				// The estimate is applied only if it fits the screen width minus a margin, 26 in
				// portrait and 181 in landscape; otherwise the layout width stays.
				screenWidth -= 26;
				if (editWidth < screenWidth) {
						setInputTextWidth(editWidth);
				}
				
				break;
				
			case Configuration.ORIENTATION_LANDSCAPE:
				screenWidth -= 181;
				if (editWidth < screenWidth) {
					setInputTextWidth(editWidth);
				}
				break;
		}
		mTxtBox.setSingleLine(true);

	}
	
	private void initEdit() {
		initHelpButton(R.id.messaging_edit_help_button);
		mTxtBox.setId(getFieldViewResourceId());
		
		mTxtBox.setFilters(new InputFilter[] {new InputFilter.LengthFilter(mMaxLength)});	
		if(this.mFormField.isRequired()) {
			final String strSign = this.mMonetarySignLabel.getText().toString();
			// The sign is followed by a space and the required marker, and the required style
			// covers only that added part; read-only also styles the sign.
			final SpannableString ss = new SpannableString(strSign+" "+REQUIRED_PRIX);  
			ss.setSpan(new TextAppearanceSpan(mContext, R.style.Dorderix_TextAppearance_Required), strSign.length(), ss.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			if(this.mFormField.isReadOnly()) {
				ss.setSpan(new TextAppearanceSpan(mContext, R.style.Dorderix_TextAppearance_Readonly), 0, strSign.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				TextViewCompat.setTextAppearance(mLabel, R.style.Dorderix_TextAppearance_Readonly);
			}
			this.mMonetarySignLabel.setText(ss);
		} else {
			if(this.mFormField.isReadOnly()) {
				TextViewCompat.setTextAppearance(mLabel, R.style.Dorderix_TextAppearance_Readonly);
				TextViewCompat.setTextAppearance(mMonetarySignLabel, R.style.Dorderix_TextAppearance_Readonly);
			}
		}
	}
	
	private void setInputTextWidth(int textLen) {
		if (IgnitionApp.getLocale().equals("zh")) {
			mTxtBox.setEms(textLen);
		} else {
				// Sets the width in pixels on the layout params the box received when the layout
				// was inflated.
				mTxtBox.getLayoutParams().width = textLen;
		}
	}
	
	private void formatMonetaryTextBox() {
		String str = mTxtBox.getText().toString();
		if(!StringUtils.isEmpty(str)) {
			int dotPosition = str.indexOf(".");
			// Examples: "12" becomes "12.00", "1." becomes "1.00", "1.5" becomes "1.50", and ".5"
			// becomes only "0.5", reaching "0.50" on a later call.
			if(dotPosition < 0) {
				mTxtBox.setText(str + ".00");
			} else if(dotPosition == 0) {
				mTxtBox.setText("0" + str);
			} else if(dotPosition==str.length()-2){
				mTxtBox.setText(str + "0");
			} else if(dotPosition==str.length()-1){
				mTxtBox.setText(str + "00");
			}
		}
	}
	

	@Override
	public void clearFieldData() {
		// Resets to the starting value, or empty when there is none ("0.00" in a locked box), then
		// pads it to two decimals.
		showDefaultValue();
		formatMonetaryTextBox();
	}

	/**
	 * Shows the starting value, or empty when there is none; a locked box left empty shows "0.00".
	 */
	private void showDefaultValue() {
		mTxtBox.setText(StringUtils.notNullStr(mDefaultValue));
		// A locked box is never left empty: it falls back to "0.00".
		if(mMaxLength == INVALID_LENGTH && mTxtBox.getText().length() == 0) {
			mTxtBox.setText(DEFAULT_MONEY_VALUE);
		}
	}
	
	@Override
	public void setText(String str) {}


	@Override
	public void closeDialog() {}
	
	@Override
	public void showDialog() {}

	@Override
	public boolean isDialogShowing() {
		return false;
	}
	
	@Override
	public IBaseFormFieldView.FormFieldViewType getFormFieldViewType() {
		return IBaseFormFieldView.FormFieldViewType.FormMonetaryFieldView;
	}
	
}
