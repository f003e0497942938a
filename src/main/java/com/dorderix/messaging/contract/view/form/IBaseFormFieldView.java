/*
 * Common contract for one form field view: it exposes the bound IFormField, the data it started
 * with and the data it holds now, its Android view, resource id and request code, and its kind as
 * a FormFieldViewType. Callers also drive focus, a field-level dialog, help content, validation
 * error display, text and background through it, and can clear its data or ask whether it has any.
 */
package com.dorderix.messaging.contract.view.form;

import android.view.View;

import com.dorderix.messaging.contract.form.FormFieldOption;
import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;

import java.util.List;

public interface IBaseFormFieldView {

	public Object getFieldValidateData();

	public void setHelpContent(String helpContent);

	public void initHelpButton(int buttonID);

	public void setFieldFocus();

	public boolean isFieldFocus();

	public void clearFieldData();

	public void showDialog();

	public void closeDialog();

	public boolean isDialogShowing();

	/**
	 * Rebinds the view to another field and its original data; the view resource id becomes the
	 * id of this view.
	 */
	public void resetField(IFormField fieldToEdit, IFormFieldData originalFormFieldData, int fieldViewResourceId);

	public int getFieldViewResourceId();

	public FormFieldViewType getFormFieldViewType();

	public IFormField getFormField();

	public IFormFieldData getOriginalFormFieldData();

	public int getFieldRequestCode();

	public View getView();

	public boolean hasData();

	public void setText(String str);

	public void setValidationError(boolean bError);

	public void setBackground(int resId);

	public List<FormFieldOption> getOptionList();

	public IFormFieldData getFormFieldData();

	/**
	 * One constant per field view kind; getFormFieldViewType returns one of these so callers can
	 * branch on the kind of view.
	 */
	static enum FormFieldViewType {
		FormCheckboxMultiFieldView,
		FormCheckboxSingleFieldView,
		FormDateTimeFieldView,
		FormDropDownFieldView,
		FormInputFieldView,
		FormInspectionCanadaDefectFieldView,
		FormInspectionDefectFieldView,
		FormKeyValueLabelFieldView,
		FormLabelFieldView,
		FormMonetaryFieldView,
		FormPictureFieldView,
		FormRadioFieldView,
		FormReportedDefectFieldView,
	}
}
