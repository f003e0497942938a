/*
 * Holds a form message's field values as one flat list, where a field inside a repeating container
 * appears once per row and is told apart by container name and repeat index. Lookups scan the list
 * in order and return the first match. replaceFieldDataInList updates an entry by name or else
 * appends it. setFieldDataList can swap the whole list, and only removeUnusefulFromList checks it
 * for null.
 */
package com.dorderix.messaging.form;

import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormMessageData;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.ArrayList;
import java.util.List;

public class FormMessageData implements IFormMessageData {
	/**
	 * Marked as entry 0 for the Ignition serializer, with the elements described by the
	 * IFormFieldData interface.
	 */
	@IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Interface, actualType = IFormFieldData.class)
	private List<IFormFieldData> mFieldDataList = new ArrayList<>();

	@Override
	public List<IFormFieldData> getFieldDataList() {
		return this.mFieldDataList;
	}

	@Override
	public void removeUnusefulFromList() {
		if (this.mFieldDataList == null) {
			return;
		}
		// Matches are gathered first and removed afterwards, so the list is not changed while the
		// for-each loop walks it.
		List<IFormFieldData> unUsefulList = new ArrayList<>();
		for (IFormFieldData item : this.mFieldDataList) {
			if (item.getCurrentRepeatIndex() == FormFieldData.UNUSEFUL_INDEX) {
				unUsefulList.add(item);
			}
		}
		this.mFieldDataList.removeAll(unUsefulList);
	}

	@Override
	public void setFieldDataList(List<IFormFieldData> fieldDataList) {
		this.mFieldDataList = fieldDataList;
	}

	@Override
	public void clearFieldDataList() {
		this.mFieldDataList.clear();
	}

	@Override
	public void addToFieldDataList(IFormFieldData formFieldData) {
		if (formFieldData == null) {
			return;
		}
		this.mFieldDataList.add(formFieldData);
	}

	@Override
	public IFormFieldData getFieldDataByFieldName(String fieldName) {
		// Returns the first non-null entry with this name, whatever its container or repeat index,
		// so for a repeated field it gives the earliest row in list order.
		for (IFormFieldData fd : this.mFieldDataList) {
			if (fd != null && fd.getFieldName().equals(fieldName)) {
				return fd;
			}
		}

		return null;
	}

	@Override
	public IFormFieldData getFieldDataByFieldName(String fieldName, String parentFieldName, int currentRepeatIndex) {
		if (fieldName == null) {
			return null;
		}
		if (parentFieldName == null) {
			return getFieldDataByFieldName(fieldName);
		}
		for (IFormFieldData fd : this.mFieldDataList) {
			if (fd != null && fieldName.equals(fd.getFieldName()) && fd.getCurrentRepeatIndex() == currentRepeatIndex
					&& parentFieldName.equals(fd.getContainerName())) {
				return fd;
			}
		}

		return null;
	}

	@Override
	public int getRepeatCountByContainerName(String containerName) {
		int repeatCount = 0;
		if (containerName == null || containerName.isEmpty()) {
			return repeatCount;
		}
		// The first entry found in the container fixes which field name is counted, and each later
		// entry with that name counts once. So fields a and b repeated in rows 0 and 1 give 2, not
		// 4.
		String usedFieldName = null;
		for (IFormFieldData fd : this.mFieldDataList) {
			if (fd.getFieldName().equals(usedFieldName)
					|| (containerName.equals(fd.getContainerName()) && usedFieldName == null)) {
				if (usedFieldName == null) {
					usedFieldName = fd.getFieldName();
				}
				// Rows that are still uninitialized or marked unuseful are left out of the count.
				if (fd.getCurrentRepeatIndex() != FormFieldData.UNINITIALIZED_INDEX
						&& fd.getCurrentRepeatIndex() != FormFieldData.UNUSEFUL_INDEX) {
					repeatCount += 1;
				}
			}
		}

		return repeatCount;
	}

	@Override
	public void setFieldDataToList(IFormFieldData formFieldData, int position) {
		if (formFieldData == null) {
			return;
		}

		// A position past the end is ignored rather than appended.
		if (position <= this.mFieldDataList.size() - 1) {
			this.mFieldDataList.set(position, formFieldData);
		}
	}

	@Override
	public void replaceFieldDataInList(IFormFieldData formFieldData) {
		if (formFieldData == null) {
			return;
		}

		// seek and replace
		for (int i = 0; i < this.mFieldDataList.size(); i++) {
			if (this.mFieldDataList.get(i) != null
					&& this.mFieldDataList.get(i).getFieldName().equals(formFieldData.getFieldName())) {
				this.mFieldDataList.set(i, formFieldData);
				return;
			}
		}

		// if not find, add formFieldData
		this.mFieldDataList.add(formFieldData);
	}
}
