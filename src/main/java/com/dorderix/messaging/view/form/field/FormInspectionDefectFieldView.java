/*
 * A form field that pairs a checkable label with a comment box and stores both as one string: a
 * flag before a slash, read as a boolean, and the comment after it. paint() builds the layout and
 * starts unchecked with "0/"; refreshView() and setFieldValue() parse a stored string back into
 * the check state and text, and getFieldValidateData() rebuilds it as "1/comment" or "0/". The
 * comment box is visible only while checked and only when comments are enabled, which is set per
 * instance or copied from a static default at construction. setExternalListener() replaces the
 * click and text handlers so that each change is written to the field data and reported.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.core.widget.TextViewCompat;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.DefectExternalListener;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.contract.view.form.IFormInspectionDefectFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.utility.StringUtils;

public class FormInspectionDefectFieldView extends BaseFormFieldView implements IFormInspectionDefectFieldView {
	private CheckedTextView mCheckedText;
	private EditText mTextBox;
	private boolean mEnableComment;
	private TextWatcher mTextWatcher;
	/**
	 * Shared by all instances, but only the first constructor reads it, so changing it affects
	 * views built afterwards, not existing ones.
	 */
	private static boolean defaultEnableComment = false;
	
    public FormInspectionDefectFieldView(Context context, FormField inspectionDefectField, IFormFieldData fieldData, int position) {
    	super(context, inspectionDefectField, fieldData, position);
    	// The default is copied once here, so later calls to setDefaultEnableComment leave this
    	// view unchanged.
    	mEnableComment = defaultEnableComment;
    }

    public FormInspectionDefectFieldView(Context context, FormField inspectionDefectField, IFormFieldData fieldData, int position, boolean enableComment) {
    	super(context, inspectionDefectField, fieldData, position);
    	mEnableComment = enableComment;
    }
    
    @Override
    public void paint() {
    	initScreen();
    	initData();
    }
    
    @Override
    public void refreshView() {
    	this.mCheckedText.setText(mFormField.getLabel());
    	
    	String fieldValueFromDB = mFieldData.getFieldData();
    	if(StringUtils.isEmpty(fieldValueFromDB)) {
    		// Empty stored data is shown as unchecked with no comment.
    		fieldValueFromDB = "0/";
    	}
    	setFieldValue(fieldValueFromDB);
    }
    
    private void initScreen() {
    	final LayoutInflater inflater = LayoutInflater.from(getContext());
    	// Inflating with this view as root attaches the layout directly to it.
    	final View view = inflater.inflate(R.layout.messaging_field_inspection_defect, this);
    	
		this.mCheckedText = (CheckedTextView)view.findViewById(R.id.messaging_check_text);
		this.mCheckedText.setText(this.getFormField().getLabel());
		
		this.mTextBox = (EditText)view.findViewById(R.id.messaging_input);	
		
		// This plain toggle is replaced by setOnClickListener or setExternalListener, which both
		// target the same checked text.
		this.mCheckedText.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				setIsChecked(!mCheckedText.isChecked());
			}
		});
    }
    

    private void initData() {
    	mCheckedText.setText(mFormField.getLabel());
    	// A freshly painted field starts unchecked with the comment hidden, whatever is stored;
    	// refreshView is what loads the stored value.
    	setFieldValue("0/");
    }
    
	public boolean isChecked() {
		return mCheckedText.isChecked();
	}

	public void setIsChecked(boolean checked) {
		mCheckedText.setChecked(checked);
		// The comment box appears only when both conditions hold; hiding it keeps its text, but
		// getFieldValidateData drops the text while unchecked.
		if(checked && mEnableComment) {
			this.mTextBox.setVisibility(View.VISIBLE);
		} else {
			this.mTextBox.setVisibility(View.GONE);
		}
	}

	private void showSoftInput() {
		// Does nothing when comments are disabled, because the box is hidden in that case.
		if(mEnableComment){
			mTextBox.requestFocus();
			final InputMethodManager imm = (InputMethodManager)mTextBox.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(mTextBox, 0);
		}
	}
	
    @Override
	public void setOnClickListener(OnClickListener listener) {
    	// Goes to the checked text rather than this view, so a listener set here replaces the
    	// built-in toggle on label clicks.
    	mCheckedText.setOnClickListener(listener);
	}
    
    public void setFieldValue(String value) {
    	// Example: "1/cracked" has the slash at 1, so the flag "1" checks the field and "cracked"
    	// fills the box; "1/" checks it with an empty box. A value with no slash, or starting with
    	// one, leaves the view as it was, while null or empty clears it.
    	if(value != null && !value.isEmpty()) {
    		int index = value.indexOf("/");
    		if(index > 0){

    			setIsChecked(StringUtils.toBoolean(value.substring(0, index), false));
    			if(value.length() > index + 1){
    				mTextBox.setText(value.substring(index + 1));
    			}else{
    				mTextBox.setText("");
    			}
    		}
    	}else{
    		this.clearFieldData();
    	}
	}
    
	@Override
	public void setComment(String comment) {
		// Skipping an unchanged text avoids firing the text watcher and writing the field data
		// again.
		if(!this.getComment().equals(comment)) {
			this.mTextBox.setText(comment);			
		}
	}

	@Override
	public String getComment() {
		return this.mTextBox.getText().toString();
	}

	@Override
	public boolean isCommentActive() {
		// Visible means both checked and comments enabled, as setIsChecked decides.
		return this.mTextBox.getVisibility() == View.VISIBLE;
	}



	@Override
	public void clearFieldData() {
		this.mCheckedText.setChecked(false);		
		this.mTextBox.setVisibility(View.GONE);
		this.mTextBox.setText("");
	}


	@Override
	public Object getFieldValidateData() {
		if(mCheckedText.isChecked()){
			// Example: checked with "scratch" typed gives "1/scratch".
			return "1/" + mTextBox.getText().toString();
		}else{
			return "0/";
		}
	}


	@Override
	public void setBackground(int resId) {
		super.setBackgroundResource(resId);
	}
	

	@Override
	public boolean isFieldFocus() {
		return mTextBox.isFocused();
	}
	
	@Override
	public void setFieldFocus() {
		mTextBox.requestFocus();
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
		return IBaseFormFieldView.FormFieldViewType.FormInspectionDefectFieldView;
	}

	@Override
	public View getView() {
		return this;
	}
	
	@Override
	public void setValidationError(boolean hasError){
		super.setValidationError(hasError);
        if(hasError) {
        	// Only the comment box gets the error style here, on top of what the base class
        	// applies.
        	TextViewCompat.setTextAppearance(mTextBox, R.style.Dorderix_TextAppearance_Error);
        } else {
        	TextViewCompat.setTextAppearance(mTextBox, R.style.Dorderix_TextAppearance);
        }
	}

	@Override
	public int setCustomFieldBackground(int index) {
		 
		// The field paints no numbered background of its own, so the running index passes through
		// unchanged.
		return index;
	}
	
	public static void setDefaultEnableComment(boolean enableComment) {
		defaultEnableComment = enableComment;
	}
	 
	//with a listener, check and comment changes are written to the field data and reported to the listener.
	@Override
	public void setExternalListener(final DefectExternalListener defectListener) {
		// With no listener, clicks stop toggling at all; the added watcher does nothing and
		// the watcher added before is removed.
		if(mTextWatcher != null){
			mTextBox.removeTextChangedListener(mTextWatcher);
		}
		if(defectListener == null){
			mCheckedText.setOnClickListener(null);
			mTextBox.addTextChangedListener(mTextWatcher = new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
			});
		}else{
			mCheckedText.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// The state before the toggle is kept so the keyboard opens only when going
					// from unchecked to checked.
					boolean oldIsChecked = mCheckedText.isChecked();
					boolean curIsChecked = !mCheckedText.isChecked();
					setIsChecked(curIsChecked);
					defectListener.defectSelect(curIsChecked);
					if(!oldIsChecked){
						FormInspectionDefectFieldView.this.showSoftInput();
					}
					
					// The field data is updated before the listener is told, so it receives the
					// new value; the tag must hold an Integer or be null for the cast.
					mFieldData.setFieldData((String)getFieldValidateData());
					defectListener.defectDataChange(mFieldData, (Integer)getTag());
				}
			});
			mTextBox.addTextChangedListener(mTextWatcher = new TextWatcher(){
				@Override
				public void afterTextChanged(Editable s) {
					// Runs on every text change, including setText calls from setFieldValue or
					// setComment, so those are written and reported too.
					mFieldData.setFieldData((String)getFieldValidateData());
					defectListener.defectDataChange(mFieldData, (Integer)getTag());
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				
			});
		}
	}

	public static boolean isFormDefectFieldValueChecked(IFormFieldData iFormFieldData){
		if(iFormFieldData != null){
			// Works on stored data without a view: null data counts as unchecked, and only values
			// beginning with exactly "1/" count as checked.
			return StringUtils.notNullStr(iFormFieldData.getFieldData()).startsWith("1/");
		}
		return false;
	}
}
