/*
 * Holds a trip custom activity: an SID, name, form numbers, a list of CustomActivityField entries,
 * a delete mark, a type code, a sequence and an option short. Each field carries an Ignition
 * serialize index from 0 to 7. A type of DELAY_CUSTOM_ACTIVITY (2) marks a delay activity. For
 * that type, the lookup methods scan the field list for fields named by the DELAY_FIELD_*
 * constants, comparing names case-insensitively, and return the first match's SID or -1.
 * promptDutyStatusChange instead reads the default value of the DutyStatusPrompt field. Any other
 * type code, such as STANDARD_CUSTOM_ACTIVITY (1), makes every delay lookup give -1 or false.
 */
package com.pelrarel.ignition.application.trip.entity;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.io.Serializable;
import java.util.List;

public class CustomActivity implements Serializable{
	private static final long serialVersionUID = -4099615170743394789L;
	/**
	 * The DELAY_FIELD_* names are compared with equalsIgnoreCase against CustomActivityField
	 * names, so a field named delay begin time also matches this constant.
	 */
	public static final String DELAY_FIELD_DELAY_BEGIN_TIME = "Delay Begin Time";
	public static final int DELAY_CUSTOM_ACTIVITY = 2;
	public static final String DELAY_FIELD_DELAY_END_TIME = "Delay End Time";
	public static final int STANDARD_CUSTOM_ACTIVITY = 1;
	public static final String DELAY_FIELD_PRMOPT_CHANGE_DUTY_STATUS = "DutyStatusPrompt";
	/**
	 * Private because only promptDutyStatusChange compares against it, and it ignores case, so yes
	 * or Yes also count.
	 */
	private static final String DELAY_FIELD_PROMPT_CHANGE_DUTY_STATUS_YES = "YES";
	public static final String DELAY_FIELD_DELAY_IS_MANUAL_END = "DelayIsManualEnd";
	
	/**
	 * The eight fields carry indexes 0 through 7, one each, with type naming the stream type and
	 * actualType the boxed Java class.
	 */
	@IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Long, actualType = Long.class)
	private long mCustomActivitySID;
	@IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
	private String mCustomActivityName;
	@IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
	private String mFormNumbers;
	@IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Class, actualType = CustomActivityField.class)
	private List<CustomActivityField> mCustomActivityFields;
	@IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
	private boolean mMarkForDelete;
	@IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.Int, actualType = Integer.class)
	private int mType;
	@IgnitionSerializeIndexAnnotation(index = 6, type = IgnitionSerializeType.Int, actualType = Integer.class)
	private int mSequence;
	@IgnitionSerializeIndexAnnotation(index = 7, type = IgnitionSerializeType.Short, actualType = Short.class)
	private short mActivityOption;

	public long getCustomActivitySID() {
		return mCustomActivitySID;
	}

	public void setCustomActivitySID(long customActivitySID) {
		this.mCustomActivitySID = customActivitySID;
	}

	public String getCustomActivityName() {
		return mCustomActivityName;
	}

	public void setCustomActivityName(String customActivityName) {
		this.mCustomActivityName = customActivityName;
	}

	public List<CustomActivityField> getCustomActivityFields() {
		return mCustomActivityFields;
	}

	public void setCustomActivityFields(List<CustomActivityField> customActivityFields) {
		this.mCustomActivityFields = customActivityFields;
	}

	public String getFormNumbers() {
		return mFormNumbers;
	}

	public void setFormNumbers(String formNumbers) {
		this.mFormNumbers = formNumbers;
	}

	public boolean isMarkForDelete() {
		return mMarkForDelete;
	}

	public void setMarkForDelete(boolean markForDelete) {
		this.mMarkForDelete = markForDelete;
	}

	/**
	 * Returns a boxed Boolean that is true only when mType is 2; any other code gives false,
	 * including 1 and the 0 a new instance starts with.
	 */
	public Boolean isDelay() {
		if (mType == DELAY_CUSTOM_ACTIVITY) {
			return true;
		}
		return false;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	public int getSequence() {
		return mSequence;
	}

	public void setSequence(int sequence) {
		this.mSequence = sequence;
	}

	public short getActivityOption() {
		return mActivityOption;
	}

	public void setActivityOption(short activityOption) {
		this.mActivityOption = activityOption;
	}
	
	/**
	 * A linear scan that returns the first field whose SID equals the argument. A null list and a
	 * missing SID both give null, so callers must check the result.
	 */
	public CustomActivityField getCustomActivityFieldByFieldSID(long customActivityFieldSID) {
		if (mCustomActivityFields != null) {
			for (CustomActivityField customActivityField : mCustomActivityFields) {
				if (customActivityField.getCustomFieldSID() == customActivityFieldSID) {
					return customActivityField;
				}
			}
		}
		return null;
	}
	
	public long getDelayBeginTimeFieldSID() {
		// -1 is the not-found result, returned both for non-delay types and for delay activities
		// with no field named Delay Begin Time.
		long beginTimeFieldSID = -1;
		if (mType == DELAY_CUSTOM_ACTIVITY) {
			// Unlike getCustomActivityFieldByFieldSID, this loop has no null check on the list, so
			// a delay activity must have its field list set. Each field name must also be
			// non-null, since equalsIgnoreCase is called on it.
			for (CustomActivityField customActivityField : mCustomActivityFields) {
				if (customActivityField.getCustomFieldName().equalsIgnoreCase(DELAY_FIELD_DELAY_BEGIN_TIME)) {
					beginTimeFieldSID = customActivityField.getCustomFieldSID();
					// The break keeps the first match when several fields share the name.
					break;
				}
			}
		}
		return beginTimeFieldSID;
	}

	public long getDelayEndTimeFieldSID() {
		// The same scan keyed on Delay End Time. For example, fields [Delay Begin Time with SID
		// 10, Delay End Time with SID 11] give 11 here and 10 from the begin-time lookup.
		long endTimeFieldSID = -1;
		if (mType == DELAY_CUSTOM_ACTIVITY) {
			for (CustomActivityField customActivityField : mCustomActivityFields) {
				if (customActivityField.getCustomFieldName().equalsIgnoreCase(DELAY_FIELD_DELAY_END_TIME)) {
					endTimeFieldSID = customActivityField.getCustomFieldSID();
					break;
				}
			}
		}
		return endTimeFieldSID;
	}	

	public long getDelayIsManualEndFieldSID() {
		// The same scan keyed on DelayIsManualEnd; a delay activity without that field returns -1.
		long manualFieldSID = -1;
		if (mType == DELAY_CUSTOM_ACTIVITY) {
			for (CustomActivityField customActivityField : mCustomActivityFields) {
				if (customActivityField.getCustomFieldName().equalsIgnoreCase(DELAY_FIELD_DELAY_IS_MANUAL_END)) {
					manualFieldSID = customActivityField.getCustomFieldSID();
					break;
				}
			}
		}
		return manualFieldSID;
	}
	
	/**
	 * check if confirm to change duty status field is set
	 */
	public boolean promptDutyStatusChange() {
		// The result is true only when the type is 2 and the first DutyStatusPrompt field has a
		// default value of YES, ignoring case. For example, a default of yes gives true, No gives
		// false, and a missing field gives false.
		if (mType == DELAY_CUSTOM_ACTIVITY) {
			for (CustomActivityField customActivityField : mCustomActivityFields) {
				if (customActivityField.getCustomFieldName().equalsIgnoreCase(DELAY_FIELD_PRMOPT_CHANGE_DUTY_STATUS)) {
					// This returns on the first matching name, so later fields with the same name
					// are ignored. getDefaultValue must be non-null here for the comparison to
					// run.
					return customActivityField.getDefaultValue().equalsIgnoreCase(DELAY_FIELD_PROMPT_CHANGE_DUTY_STATUS_YES);
				}
			}
		}
		
		return false;
	}
}
