/*
 * Composite field node that holds child FieldBase items and answers each query by recursing into
 * them: hidden state, lookup by name, collecting leaf form fields, sorting and page assignment.
 * Children keep list order until sort runs, which sorts each subtree before this level.
 */
package com.dorderix.messaging.form;

import com.dorderix.messaging.contract.form.IFormField;
import com.dorderix.messaging.contract.form.IFormTemplate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FieldContainer extends FieldBase {
	/**
	 * Never null after either constructor, so methods can iterate it without checks.
	 */
	protected List<FieldBase> mFieldsList;

	public FieldContainer() {
		mFieldsList = new ArrayList<FieldBase>();
	}
	
	public FieldContainer(List<? extends FieldBase> fieldsList) {
		// A null argument gives an empty list; otherwise the caller's list is used as is, not
		// copied, so later changes to it show up here.
		mFieldsList = fieldsList == null ? new ArrayList<FieldBase>() : (List<FieldBase>) fieldsList;
	}

	/**
	 * Returns the live list, so edits by callers change this container.
	 */
	public List<FieldBase> getFieldsList() {
		return mFieldsList;
	}

	
	@Override
	public boolean isHidden() {
		for (FieldBase fb : mFieldsList) {
			if (!fb.isHidden())
				return false;
		}
		return true;
	}

	@Override
	public IFormField getFormFieldByFieldName(String fieldName) {
		IFormField ret = null;
		for (FieldBase fb : mFieldsList) {
			ret = fb.getFormFieldByFieldName(fieldName);
			if (ret != null)
				break;
		}
		return ret;
	}

	public void addField(List<? extends FieldBase> fieldsList) {
		// A null or empty list is ignored.
		if (fieldsList == null || fieldsList.size() <= 0)
			return;
		mFieldsList.addAll(fieldsList);
	}
	
	public void addField(FieldBase fieldBase) {
		// A null field is ignored, so the list never holds nulls added here.
		if (fieldBase == null)
			return;
		mFieldsList.add(fieldBase);
	}
	
	@Override
	public FieldBase getFieldByIndex(int index) {
		if (index >= 0 && mFieldsList.size() > index)
			return mFieldsList.get(index);
		return null;
	}	
	
	@Override
	public void takeAllFormFields(List<IFormField> formFieldList) {
		if (formFieldList == null)
			return;
		
		for(FieldBase repeatAbleField: mFieldsList) {
			repeatAbleField.takeAllFormFields(formFieldList);
		}
		
	}

	@Override
	public void sort() {
		if (mFieldsList == null || mFieldsList.isEmpty())
			return;
		for (FieldBase fb : mFieldsList) {
			fb.sort();
		}
		Collections.sort(mFieldsList, new IFormTemplate.FormFieldComparator());
	}

	@Override
	public void setPageId(int pageId) {
		super.setPageId(pageId);
		for (FieldBase fb : mFieldsList) {
			fb.setPageId(pageId);
		}
	}

	@Override
	public void setIsHidden(boolean isHidden) {

	}
}
