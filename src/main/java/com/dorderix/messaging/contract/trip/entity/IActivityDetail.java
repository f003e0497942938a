package com.dorderix.messaging.contract.trip.entity;

import com.dorderix.utility.datetime.DTDateTime;

import java.io.Serializable;
import java.util.List;

/**
 * One activity done at a stop; it sorts by compareTo and holds a back link to its stop.
 */
public interface IActivityDetail extends Serializable, Comparable<IActivityDetail>
{
	/**
	 * Zero means the host has not yet assigned an actual SID; haveActualSid tests against this.
	 */
	int NOT_ASSIGNED_ACTIVITY_ACTUAL_SID = 0;

	/**
	 * Values for getStatus: not replied or replied.
	 */
	byte ACTIVITY_STATUS_NOT_REPLIED = 0;
	byte ACTIVITY_STATUS_REPLIED = 1;
	
	/** Custom activity sid. */
	long getCustomActivitySID();
	void setCustomActivitySID(long customActivitySID);
	
	/** Custom activity id. */
	String getActivityID();
	/** Custom activity id. */
	void setActivityID(String activityID);
	
	/** The actual activity sid which created by host. */
	long getActualSID();
	/** The actual activity sid which created by host. */
	void setActualSID(long activityActualSID);
	
    String getActivityUUID();
	void setActivityUUID(String activityUUID);

	long getSID();
	void setSID(long sid);
	
	byte getActivityType();
	void setActivityType(byte activityType);
	
	byte getStatus();
	void setStatus(byte status);
	
	/**
	 * Identifier whose meaning is set by the implementation; separate from getActivityID.
	 */
	String getID();
	
	IStopDetail getStop();
	void setStop(IStopDetail stop);
	
	int getSequence();
	void setSequence(int sequence);
	
	/**
	 * Count of entries in getFields; getFieldDetail takes an index in 0 to count minus one.
	 */
	int getFieldsCount();
	
	List<IFieldTypeValue> getFields();
	void setFields(List<IFieldTypeValue> fields);
	
	IFieldTypeValue getFieldDetail(int index);
	
	/**
	 * Subset of fields whose values changed and must be sent to the host.
	 */
	List<IFieldTypeValue> getNeedUpdateFields();
	
	/** Return true if all the forms which have sent successfully. */
	boolean isSendSuccessful();
	void setIsSendSuccessful(boolean isSendSuccessful);
	
	/** Return true if this activity need to show updated mark. */
	boolean isActivityInfoUpdated();
	void setIsActivityInfoUpdated(boolean isActivityInfoUpdated);
	
	/** Return true if the activity has field is edited. */
	boolean isFieldsEdited();
	void setIsFieldsEdited(boolean isFieldsEdited);
	
	/** Return true if the activity has field is editable */
	boolean haveEditableFields();
	
	/** Return true if the activity has actual activity sid.*/
	boolean haveActualSid();
	
	/** Last modified time of the activity(manually edited/recorded), sometimes need to show in UI. */
	DTDateTime getLastModifiedTime();
	void setLastModifiedTime(DTDateTime lastModifiedTime);
	
	/** Whether the activity has been manually edited. */
	boolean isManualEdited();
	void setIsManualEdited(boolean isManualEdited);
	
	/** The forms which have been replied. */
	List<Long> getRepliedFormIds();
	void setRepliedFormIds(List<Long> replyFormIds);

	/** Which forms have been replied or manually added. */
	void addRepliedFormId(long formId);
	
	/** The number of manual added forms and replied forms. */
	int[] getManualReplyAndRepliedFormCount();
	
	/** Return false if there is un-replied form. */
	boolean isAllFormReplied();
	
	/** Return a comma separated string contains all un-replied forms. */
	String getUnRepliedFormString();
	
	boolean isNewActivity();
	
	/** Return true if this activity is planned activity. */
	boolean isSystemPreDefinedActivity();
	
	/** Return true if this activity is unplanned. if activity has no activity sid return true. */
	boolean isUnPlannedActivity();
	
	/**
	 * String representation of this object
	 */
	@Override
	String toString();
	
	/**
	 * Copy from other activity, exclude stop object.
	 */
	void copyFromWithoutStop(IActivityDetail otherActivity);

	/**
	 * Compare two activities.
	 */
	@Override
	int compareTo(IActivityDetail other);
	
}
