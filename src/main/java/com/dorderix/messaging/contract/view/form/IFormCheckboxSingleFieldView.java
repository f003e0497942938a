/*
 * The two string values a single checkbox field uses.
 */
package com.dorderix.messaging.contract.view.form;

public interface IFormCheckboxSingleFieldView {
	public final static String CHECK_BOX_YES = "Yes";
	public final static String CHECK_BOX_NO = "No";
}
