/*
 * Contract for the field values of one form message, with lookup by field name alone or by name,
 * container and repeat index for repeated containers, plus replacement, indexed set, clearing and
 * cleanup of the list.
 */
package com.dorderix.messaging.contract.form;

import java.util.List;

public interface IFormMessageData {
	void setFieldDataList(List<IFormFieldData> fieldDataList);
	void addToFieldDataList(IFormFieldData data);
	void replaceFieldDataInList(IFormFieldData fieldData);
	IFormFieldData getFieldDataByFieldName(String fieldName);
	IFormFieldData getFieldDataByFieldName(String fieldName, String containerName, int currentRepeatIndex);
	List<IFormFieldData> getFieldDataList();
	void clearFieldDataList();
	void setFieldDataToList(IFormFieldData fieldData, int index);
	int getRepeatCountByContainerName(String containerName);
	void removeUnusefulFromList();
}
