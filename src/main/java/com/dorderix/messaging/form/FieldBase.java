/*
 * Abstract base for nodes of a form field tree, holding name, label, sequence and page id as
 * protected fields with plain getters and setters. Subclasses decide hidden state, sorting, lookup
 * by name or index, and how leaf fields are gathered into a flat list. FieldContainer does this by
 * recursing into its children, so overrides there reach the whole subtree.
 */
package com.dorderix.messaging.form;

import com.dorderix.messaging.contract.form.IFieldBase;
import com.dorderix.messaging.contract.form.IFormField;

import java.util.List;

public abstract class FieldBase implements IFieldBase {
	protected String mName;
	protected String mLabel;
	protected int mSequence;
	protected int mPageId;

	@Override
	public int getSequence() {
		return mSequence;
	}

	@Override
	public void setSequence(int sequence) {
		this.mSequence = sequence;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public void setName(String name) {
		this.mName = name;
	}

	@Override
	public String getLabel() {
		return mLabel;
	}

	@Override
	public void setLabel(String label) {
		this.mLabel = label;
	}

	@Override
	public abstract void takeAllFormFields(List<IFormField> formFieldList);

	@Override
	public abstract IFieldBase getFieldByIndex(int repeatAbleIndex);

	/**
	 * Lookup by name that subclasses implement; a container searches its children for the first
	 * match.
	 */
	public abstract IFormField getFormFieldByFieldName(String fieldName);

	@Override
	public int getPageId() {
		return this.mPageId;
	}

	@Override
	public void setPageId(int pageId) {
		this.mPageId = pageId;
	}

	@Override
	public abstract void setIsHidden(boolean isHidden);

	public abstract void sort();

	@Override
	public abstract boolean isHidden();
}
