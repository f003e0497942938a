/*
 * Contract for one form element with a name, label, hidden flag and a page and sequence position,
 * plus lookups and collection of the form fields it holds.
 */
package com.dorderix.messaging.contract.form;

import java.util.List;

public interface IFieldBase {
	String getName();
	void setName(String name);

	String getLabel();
	void setLabel(String label);

	boolean isHidden();
	void setIsHidden(boolean isHidden);

	int getPageId();
	void setPageId(int pageId);

	int getSequence();
	void setSequence(int sequence);

	IFormField getFormFieldByFieldName(String name);
	IFieldBase getFieldByIndex(int index);
	void takeAllFormFields(List<IFormField> fields);
	void sort();

}
