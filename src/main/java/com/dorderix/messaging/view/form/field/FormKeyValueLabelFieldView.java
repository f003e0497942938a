/*
 * A read-only row that shows a form field's label and stored value as "label: value", both
 * captured at construction. paint() builds the layout, hides the label when it is empty and hides
 * the whole row when label and value are both empty. The editing, focus and dialog methods do
 * nothing, and getFieldValidateData() returns the captured value.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.utility.StringUtils;

public class FormKeyValueLabelFieldView extends BaseFormFieldView {
	private final static String KEY_VALUE_SEPARATE = ": ";
	private TextView mLabelView;
	private TextView mValueView;
	private String mLabel;
	private String mValue;

    public FormKeyValueLabelFieldView(Context context, FormField formField, IFormFieldData fieldData, int position) {
    	super(context, formField, fieldData, position);
    	this.mLabel = formField.getLabel();
    	// Captured once, so later changes to the field data are not shown or returned.
    	this.mValue = fieldData.getFieldData();
    }
    
    @Override
    public void paint() {
    	final LayoutInflater inflater = LayoutInflater.from(getParentContext());
    	inflater.inflate(R.layout.messaging_field_keyvalue_label, this);
    	mLabelView = (TextView)findViewById(R.id.messaging_label_name);
    	mValueView = (TextView)findViewById(R.id.messaging_value);
		// The separator is added even to an empty label, but in that case the label is hidden just
		// below.
		mLabelView.setText(mLabel + KEY_VALUE_SEPARATE);
		if(StringUtils.isEmpty(mLabel)) {
			mLabelView.setVisibility(View.GONE);
		} else {
			mLabelView.setVisibility(View.VISIBLE);	
		}

		mValueView.setText(mValue);

		if(StringUtils.isEmpty(mLabel) && StringUtils.isEmpty(mValue)) {
			// With nothing to show, the whole row is removed from layout rather than leaving an
			// empty line.
			setVisibility(View.GONE);
		} else {
			setVisibility(View.VISIBLE);
		}
    }
    
	@Override
	public void setText(String str) {
	}

	@Override
	public Object getFieldValidateData() {

		// Returns the value from construction, not anything read back from the screen.
		return mValue;
	}


	@Override
	public void setBackground(int resId) {
	}

	@Override
	public boolean isFieldFocus() {
		return false;
	}
	
	@Override
	public void setFieldFocus() {
	}

	@Override
	public void clearFieldData() {
	}
	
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
		return IBaseFormFieldView.FormFieldViewType.FormKeyValueLabelFieldView;
	}
	
	@Override
	public int setCustomFieldBackground(int index) {
	
		// Nothing is drawn per index, so the running index passes through unchanged.
		return index;
	}
}
