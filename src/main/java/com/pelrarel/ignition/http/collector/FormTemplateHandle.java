/*
 * Identifies a form template by numeric id, form number and form version behind
 * IFormTemplateHandle, with indexes 0 to 2 for the stream's annotation-based serialization; the
 * accessors just read and assign.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

public class FormTemplateHandle implements IFormTemplateHandle
{
	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 0, type = IgnitionSerializeType.Long)
	private long mSid;
	
	/**
	 * Both number and version are kept as text; the sid is the only numeric part of the handle.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 1, type = IgnitionSerializeType.String)
	private String mFormNumber;
	
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 2, type = IgnitionSerializeType.String)
	private String mFormVersion;
	
	@Override
	public long getSid()
	{
		return mSid;
	}
	
	@Override
	public void setSid(long sid)
	{
		mSid = sid;
	}
	
	@Override
	public String getFormNumber()
	{
		return mFormNumber;
	}
	
	@Override
	public void setFormNumber(String formNumber)
	{
		mFormNumber = formNumber;
	}
	
	@Override
	public String getFormVersion()
	{
		return mFormVersion;
	}
	
	@Override
	public void setFormVersion(String formVersion)
	{
		mFormVersion = formVersion;
	}
	
}
