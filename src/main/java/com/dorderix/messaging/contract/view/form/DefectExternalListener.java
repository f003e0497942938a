/*
 * Callback for a defect's selection changes and for defect data changes at an index.
 */
package com.dorderix.messaging.contract.view.form;

import com.dorderix.messaging.contract.form.IFormFieldData;

public interface DefectExternalListener {
	public void defectSelect(boolean isSelected);

	public void defectDataChange(IFormFieldData formFieldData, int index);
}
