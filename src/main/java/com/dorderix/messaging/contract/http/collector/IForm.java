/*
 * Contract for a form record in the HTTP collector contract, carrying its sid, category, delete
 * mark, audit data, owning organization and company, a text body and the forms allowed as replies.
 */
package com.dorderix.messaging.contract.http.collector;

import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public interface IForm {
	long getSid();
	void setSid(long sid);
	long getCategorySid();
	void setCategorySid(long categorySid);
	boolean isMarkForDelete();
	void setMarkForDelete(boolean markForDelete);
	long getModifiedBy();
	void setModifiedBy(long modifiedBy);
	DTDateTime getModifiedDate();
	void setModifiedDate(DTDateTime modifiedDate);
	String getBody();
	void setBody(String body);
	long getOrganizationSid();
	void setOrganizationSid(long orgSid);
	String getCompanyIdentity();
	void setCompanyIdentity(String companyIdentity);
	List<String> getReplyForms();
	void setReplyForms(List<String> replyForms);
}
