/*
 * A form field view that lists all reported defects.
 */
package com.dorderix.messaging.contract.view.form;

import com.dorderix.messaging.contract.common.inspect.Defect;

import java.util.List;

public interface IFormReportedDefectFieldView extends IBaseFormFieldView {
	public List<Defect> getAllReportedDefects();
}
