/*
 * Canada defect view, whose default value is "0/".
 */
package com.dorderix.messaging.contract.view.form;

public interface IFormInspectionCanadaDefectFieldView extends IBaseFormInspectionDefectFieldView {
	public final static String DEFAULT_VALUE = "0" + DEFECT_SPLIT_FLAG;
}
