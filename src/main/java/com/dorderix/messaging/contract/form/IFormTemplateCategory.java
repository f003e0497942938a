/*
 * Contract for a category that groups form templates, holding its sid, category id and name, a
 * delete mark settable from a boolean or an int, and audit data.
 */
package com.dorderix.messaging.contract.form;

import com.dorderix.utility.datetime.DTDateTime;

public interface IFormTemplateCategory {
	long getSid();
	void setSid(long sid);
	String getCategoryID();
	void setCategoryID(String id);
	String getCategoryName();
	void setCategoryName(String name);
	boolean isMarkForDelete();
	void setMarkForDelete(boolean isDelete);
	void setMarkForDelete(int isDelete);
	long getModifiedBy();
	void setModifiedBy(long modifiedBy);
	DTDateTime getModifiedDate();
	void setModifiedDate(DTDateTime modifiedDate);
}
