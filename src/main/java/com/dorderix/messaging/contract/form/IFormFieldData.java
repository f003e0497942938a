/*
 * Contract for the value entered into one field, keyed by field name, container name and repeat
 * index; Parcelable lets it travel through an Android Parcel.
 */
package com.dorderix.messaging.contract.form;

import android.os.Parcelable;

public interface IFormFieldData extends Parcelable {
	String getFieldName();
	void setFieldName(String fieldName);

	String getFieldData();
	void setFieldData(String fieldData);

	String getContainerName();
	void setContainerName(String containerName);

	int getCurrentRepeatIndex();
	void setCurrentRepeatIndex(int currentRepeatIndex);

	boolean isSameContainerFieldData(IFormFieldData fieldData);
}
