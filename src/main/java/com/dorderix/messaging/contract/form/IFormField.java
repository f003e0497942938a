/*
 * Contract for a single input field of a form template, extending the shared element contract with
 * its type, limits, options, default value, auto-fill sources, validation script and container
 * placement. The container name and current repeat index tie a field to one repeated copy inside a
 * container, and the JavaScript methods turn the field into script text, one of them from a JSON
 * root.
 */
package com.dorderix.messaging.contract.form;

import java.util.List;

import org.json.JSONObject;

public interface IFormField extends IFieldBase , Cloneable{

	String getType();
	void setType(String type);

	boolean isRequired();
	void setIsRequired(boolean isRequired);

	boolean isReadOnly();
	void setIsReadOnly(boolean isReadOnly);
		
	boolean isMandatory();

	void setMandatory(boolean isMandatory);

	String getExternalId();
	void setExternalId(String externalId);

	String getFieldId();
	void setFieldId(String value);

	String getActivityFieldName();
	void setActivityFieldName(String activityFieldName);

	int getLength();
	void setLength(int length);

	int getDecimalPlaces();
	void setDecimalPlaces(int decimalPlaces);

	List<FormFieldOption> getOptionList();
	void setOptionList(List<FormFieldOption> optionList);

	Object getDefaultValue();
	void setDefaultValue(Object defaultValue);

	String getHelpTip();
	void setHelpTip(String helpTip);

	String getPictureFileName();
	void setPictureFileName(String pictureFileName);

	List<String> getAutoFillInFormNumbers();
	/**
	 * The setter takes one String while the getter returns a List<String>, so an implementation
	 * must split or wrap the value; this contract does not fix the accepted format.
	 */
	void setAutoFillInFormNumbers(String autoFillInFormNumbers);

	String getAutoFillInFieldName();
	void setAutoFillInFieldName(String autoFillInFieldName);

	String getValidateScript();
	void setValidateScript(String validateScript);

	String getValidationErrorMessage();
	void setValidationErrorMessage(String value);

	String getContainerName();
	void setContainerName(String containerName);

	int getCurrentRepeatIndex();
	void setCurrentRepeatIndex(int currentRepeatIndex);

	boolean isSameFieldData(IFormFieldData fieldData);

	String getKeyWithNameAndContainer();

	String getJSExecuteMethod();

	/**
	 * The script's function name depends on the index passed in, so callers must pass the same
	 * index they will run it under.
	 */
	String getJSScript(int index);

	String toJSExecuteString(JSONObject root);

	String getBarcodeScannable();
	void setBarcodeScannable(String barcodeScannable);

	String getMessageLibrary();
	void setMessageLibrary(String messageLibrary);

	String getMessageLengthType();
	void setMessageLengthType(String messageLengthType);


	/**
	 * Interface fields are implicitly public static final, so every implementation shares this one
	 * name for the JavaScript bridge.
	 */
	public static final String JS_INTERFACE_NAME = "android";

	void sort();
}
