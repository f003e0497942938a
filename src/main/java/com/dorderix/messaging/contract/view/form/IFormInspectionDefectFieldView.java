/*
 * Defect view with a checked state, whose value begins with a 1 or 0 flag.
 */
package com.dorderix.messaging.contract.view.form;

public interface IFormInspectionDefectFieldView extends IBaseFormInspectionDefectFieldView {
	public final static String DEFECT_IS_CHECKED = "1";
	public final static String DEFECT_NOT_CHECKED = "0";
	/**
	 * An int plus a String concatenates, so this is "1/" and DEFAULT_VALUE below is "0/".
	 */
	public final static String DEFAULT_CHECKED_VALUE = 1 + DEFECT_SPLIT_FLAG;
	public final static String DEFAULT_VALUE = 0 + DEFECT_SPLIT_FLAG;

	public boolean isChecked();

	public void setIsChecked(boolean checked);
}
