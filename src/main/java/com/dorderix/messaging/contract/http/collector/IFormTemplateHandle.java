/*
 * Identifies a form template by sid, form number and form version.
 */
package com.dorderix.messaging.contract.http.collector;

public interface IFormTemplateHandle {
	long getSid();
	void setSid(long sid);
	String getFormNumber();
	void setFormNumber(String formNumber);
	String getFormVersion();
	void setFormVersion(String formVersion);
}
