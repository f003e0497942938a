/*
 * Describes one field of a custom activity: an SID, a name, a short value-type code, a hidden flag
 * and a default value, with serialize indexes 0 to 4. CustomActivity finds fields by SID or by
 * case-insensitive name. It also reads the default value of the DutyStatusPrompt field to decide
 * whether to prompt for a duty status change.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.io.Serializable;

public class CustomActivityField implements Serializable{
	private static final long serialVersionUID = 9012482036424851563L;
	
	@IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mCustomFieldSID;
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
	private String mCustomFieldName;
	/**
	 * Stored as a plain short; nothing in this class limits it to the CustomActivityFieldValueType
	 * codes 1 to 4.
	 */
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.Short, actualType = Short.class)
	private short mCustomFieldValueType;
	@IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
	private boolean mIsHidden;
	/**
	 * Returned as stored, possibly null; CustomActivity.promptDutyStatusChange calls
	 * equalsIgnoreCase on it.
	 */
	@IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.String, actualType = String.class)
	private String mDefaultValue;
	
	public long getCustomFieldSID() {
		return mCustomFieldSID;
	}

	public void setCustomFieldSID(long customFieldSID) {
		this.mCustomFieldSID = customFieldSID;
	}

	public String getCustomFieldName() {
		return mCustomFieldName;
	}

	public void setCustomFieldName(String customFieldName) {
		this.mCustomFieldName = customFieldName;
	}

	public short getCustomFieldValueType() {
		return mCustomFieldValueType;
	}

	public void setCustomFieldValueType(short customFieldValueType) {
		this.mCustomFieldValueType = customFieldValueType;
	}

	public boolean isHidden() {
		return mIsHidden;
	}

	public void setIsHidden(boolean isHidden) {
		this.mIsHidden = isHidden;
	}

	public String getDefaultValue() {
		return mDefaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.mDefaultValue = defaultValue;
	}

}
