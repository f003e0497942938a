/*
 * Contract for an inspection defect field view that can be rebound to a field, report changes
 * through a DefectExternalListener, and carry a comment.
 */
package com.dorderix.messaging.contract.view.form;

import android.view.View;

import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormFieldData;

public interface IBaseFormInspectionDefectFieldView {
	/**
	 * Separator in defect values; the default values in the sub-interfaces end with it.
	 */
	public final static String DEFECT_SPLIT_FLAG = "/";

	public View getView();

	public void resetField(IFormField fieldSel, IFormFieldData originalFormFieldData, int requestCode);

	public void setExternalListener(DefectExternalListener listener);

	public void paint();

	public void refreshView();

	public void setComment(String comment);

	public String getComment();

	public boolean isCommentActive();
}
