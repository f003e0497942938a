/*
 * Holds one entry of a form field's option list as a mutable bean with its position index, whether
 * it is selected, and its displayed text.
 */
package com.dorderix.messaging.contract.form;

public class FormFieldOption {
	private int mIndex;
	private boolean mIsChecked;
	private String mValue;
	
	public int getIndex() {
		return mIndex;
	}
	public void setIndex(int index) {
		mIndex = index;
	}
	public boolean isChecked() {
		return mIsChecked;
	}
	public void setIsChecked(boolean isChecked) {
		mIsChecked = isChecked;
	}
	public String getValue() {
		return mValue;
	}
	public void setValue(String value) {
		mValue = value;
	}
}
