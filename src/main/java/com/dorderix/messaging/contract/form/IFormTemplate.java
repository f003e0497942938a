/*
 * Contract for a form template: its identity and version, ownership and audit data, the raw
 * template body, flags and priority, a template type code, and the fields it defines. Several
 * flags and the priority have setters taking more than one type, so values from integer or string
 * sources can be set directly. FormFieldComparator gives the page-then-sequence order for fields.
 */
package com.dorderix.messaging.contract.form;

import com.dorderix.utility.datetime.DTDateTime;

import java.util.Comparator;
import java.util.List;

public interface IFormTemplate {
	/**
	 * Sentinel for a template that has no valid id; real template ids are expected to differ from
	 * -1.
	 */
	public static final long INVALID_FORM_TEMPLATE_ID = -1;
	/**
	 * Codes for getTemplateType and setTemplateType; the isScheduledStop, isInspectionForm and
	 * isLastInspectionForm checks sit beside them, though how they map onto these codes is left to
	 * implementations.
	 */
	public static final int TEMPLATE_TYPE_NORMAL = 0;
	public static final int TEMPLATE_TYPE_SCHEDULE = 1;
	public static final int TEMPLATE_TYPE_INSPECTION = 2;
	public static final int TEMPLATE_TYPE_LAST_INSPECTION = 3;

	long getFormTemplateId();

	void setFormTemplateId(long value);

	String getFormNumber();

	void setFormNumber(String value);

	IFormField getFormFieldByFieldName(String fieldName);

	String getFormTitle();

	void setFormTitle(String value);

	String getCompanyIdentity();

	void setCompanyIdentity(String value);

	String getFormVersion();

	void setFormVersion(String value);

	long getCategorySid();

	void setCategorySid(long categorySid);

	DTDateTime getModifiedDate();

	void setModifiedDate(DTDateTime value);

	long getModifiedBy();

	void setModifiedBy(long value);

	String getStatus();

	void setStatus(String value);

	String getDirection();

	void setDirection(String value);

	String getDescription();

	void setDescription(String value);

	byte[] getTemplateBody();

	void setTemplateBody(byte[] body);

	boolean getMarkForDelete();

	void setMarkForDelete(boolean value);

	void setMarkForDelete(int value);

	long getCheckSum();

	void setCheckSum(long value);

	long getOrganizationSid();

	void setOrganizationSid(long value);

	List<IFieldBase> getAllFields();

	List<IFormField> getFormFieldList();

	boolean isArchivable();

	void setIsArchivable(boolean value);

	void setIsArchivable(int value);

	boolean isAutomatedForm();

	void setIsAutomatedForm(boolean isAutomatedForm);

	void setIsAutomatedForm(int value);

	int getFormPriority();

	void setFormPriority(int value);

	void setFormPriority(String value);

	boolean IsTemplateParseSuccess();

	boolean isNormalVisibleForm();

	boolean isScheduledStop();

	String getScheduledStopType();

	void setScheduledStopType(String scheduledStopType);

	boolean isInspectionForm();

	boolean isLastInspectionForm();

	int getTemplateType();

	void setTemplateType(int templateType);

	String getMessageEventTrigger();

	void setMessageEventTrigger(String messageEventTrigger);

	String getSubjectDisplayField();

	void setSubjectDisplayField(String subjectDisplayField);

	List<String> getReplyForms();

	void setReplyForms(List<String> replyForms);

	boolean isFormRPCCallMessage();

	boolean isTesting();

	void setIsTesting(boolean isTesting);

	void setIsTesting(int isTesting);

	boolean isMarkDeletedForLocal();

	void setMarkDeletedForLocal(boolean markDeletedForLocal);

	void setMarkDeletedForLocal(int markDeletedForLocal);

	void addToFieldList(IFieldBase field);
	void addFieldList(List<? extends IFieldBase> fieldList);

	/**
	 * Nested classes in an interface are implicitly public static, so this comparator can be
	 * created without any template instance.
	 */
	static class FormFieldComparator implements Comparator<IFieldBase> {
		/**
		 * Orders fields by page id, then by sequence, both ascending.
		 */
		public int compare(IFieldBase fieldx, IFieldBase fieldy) {
			if (fieldx.getPageId() < fieldy.getPageId()) {
				return -1;
			} else if (fieldx.getPageId() == fieldy.getPageId() && fieldx.getSequence() < fieldy.getSequence()) {
				return -1;
			} else if (fieldx.getPageId() == fieldy.getPageId() && fieldx.getSequence() == fieldy.getSequence()) {
				return 0;
			}
			// Reached when x's page is higher, or the page matches and x's sequence is higher: x
			// at page 2 sequence 1 against y at page 1 sequence 9 fails all three checks and
			// returns 1, while x at page 1 sequence 5 against y at page 2 returns -1 at the first
			// check.
			return 1;
		}
	}

	void sort();
}
