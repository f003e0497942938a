package com.dorderix.messaging.contract.trip.entity;

/**
 * One typed value on an activity.
 */
public interface IFieldTypeValue
{
	/** Set field type. 
	 * @param type -- field type, should be one value in enumeration FieldType.*/
	void setType(byte type);
	/** Get field type. */
	byte getType();
	
	/** Custom activity field sid. */
	long getCustomActivityFieldSID();
	/** Custom activity field sid. */
	void setCustomActivityFieldSID(long customActivityFieldSID);
	
	/** The value of the field. */
	String getValue();
	/** The value of the field. */
	void setValue(String value);
	
	/**
	 * String representation of this object
	 */
	@Override
	String toString();
}
