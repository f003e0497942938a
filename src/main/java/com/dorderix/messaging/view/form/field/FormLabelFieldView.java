/*
 * Shows a form field's label as a plain text line. paint() builds the layout and gives the text
 * view the field's resource id; setText() can replace the shown text, clearFieldData() puts the
 * label back, and getFieldValidateData() always returns the field's label.
 */
package com.dorderix.messaging.view.form.field;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;

public class FormLabelFieldView extends BaseFormFieldView {
    private TextView labelField;
    private String mLabel;

    public FormLabelFieldView(Context context, FormField formField, IFormFieldData fieldData, int position) {
    	super(context, formField, fieldData, position);
    	this.mLabel = formField.getLabel();
    }
    
    @Override
	public void paint() {
    	final LayoutInflater inflater = LayoutInflater.from(getParentContext());
    	inflater.inflate(R.layout.messaging_field_label, this);
        this.labelField = (TextView)findViewById(R.id.messaging_label_name);
        // Replacing the layout's id with the field's resource id lets the text be found by that
        // id.
        this.labelField.setId(getFieldViewResourceId());
        this.labelField.setText(mLabel);
    }

	@Override
	public void setBackground(int resId) {
		setBackgroundResource(resId);
	}


	@Override
	public Object getFieldValidateData() {
		// Read from the form field, not the text view, so text set through setText is never
		// returned.
		return getFormField().getLabel();
	}


	@Override
	public boolean isFieldFocus() {
		// True when this view or any of its children holds focus.
		return hasFocus();
	}
	
	@Override
	public void setFieldFocus() {
		requestFocus();
	}
	
	@Override
	public void setValidationError(boolean hasError){
		super.setValidationError(hasError);
	}
	
	@Override
	public void setText(String str) {
		// labelField exists only after paint(), so this must not be called earlier.
		labelField.setText(str);
	}

	@Override
	public void clearFieldData() {
		labelField.setText(mLabel);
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
		return IBaseFormFieldView.FormFieldViewType.FormLabelFieldView;
	}

	
}
