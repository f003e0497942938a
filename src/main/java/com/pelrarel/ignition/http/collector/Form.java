/*
 * Holds one form definition as a plain data object behind IForm: ids for the form, its
 * organization and category, a company identity, a list of reply form entries, a delete mark, who
 * modified it and when, and its body text. Each field carries an index from 0 to 8 and a serialize
 * type for the stream's annotation-based handling. The accessors only read or assign fields, with
 * no checks. Primitive fields start at 0 or false and object fields at null until set.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.http.collector.IForm;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public class Form implements IForm
{
	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 0, type = IgnitionSerializeType.Long)
	private long mSid;
	
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 1, type = IgnitionSerializeType.String)
	private String mCompanyIdentity;
	
	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 2, type = IgnitionSerializeType.Long)
	private long mOrganizationSid;
	
	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 3, type = IgnitionSerializeType.Long)
	private long mCategorySid;
	
	/**
	 * Annotated with String, the element type, since the field is a list of strings.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 4, type = IgnitionSerializeType.String)
	private List<String> mReplyForms;
	
	/**
	 * False until set, so a newly built form is not marked for delete.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = Boolean.class, index = 5, type = IgnitionSerializeType.Boolean)
	private boolean mMarkForDelete;
	
	@IgnitionSerializeIndexAnnotation(actualType = Long.class, index = 6, type = IgnitionSerializeType.Long)
	private long mModifiedBy;
	
	@IgnitionSerializeIndexAnnotation(actualType = DTDateTime.class, index = 7, type = IgnitionSerializeType.DateTime)
	private DTDateTime mModifiedDate;
	
	/**
	 * The body is kept as a single string with no length check.
	 */
	@IgnitionSerializeIndexAnnotation(actualType = String.class, index = 8, type = IgnitionSerializeType.String)
	private String mBody;
	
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
	public String getCompanyIdentity()
	{
		return mCompanyIdentity;
	}
	
	@Override
	public void setCompanyIdentity(String companyIdentity)
	{
		mCompanyIdentity = companyIdentity;
	}
	
	@Override
	public long getOrganizationSid()
	{
		return mOrganizationSid;
	}
	
	@Override
	public void setOrganizationSid(long organizationSid)
	{
		mOrganizationSid = organizationSid;
	}
	
	@Override
	public long getCategorySid()
	{
		return mCategorySid;
	}
	
	@Override
	public void setCategorySid(long categorySid)
	{
		mCategorySid = categorySid;
	}
	
	@Override
	public List<String> getReplyForms()
	{
		return mReplyForms;
	}
	
	@Override
	public void setReplyForms(List<String> replyForms)
	{
		// Stores the caller's list itself, so later changes to that list show through
		// getReplyForms.
		mReplyForms = replyForms;
	}
	
	@Override
	public boolean isMarkForDelete()
	{
		return mMarkForDelete;
	}
	
	@Override
	public void setMarkForDelete(boolean markForDelete)
	{
		mMarkForDelete = markForDelete;
	}
	
	@Override
	public long getModifiedBy()
	{
		return mModifiedBy;
	}
	
	@Override
	public void setModifiedBy(long modifiedBy)
	{
		mModifiedBy = modifiedBy;
	}
	
	@Override
	public DTDateTime getModifiedDate()
	{
		return mModifiedDate;
	}
	
	@Override
	public void setModifiedDate(DTDateTime modifiedDate)
	{
		mModifiedDate = modifiedDate;
	}
	
	@Override
	public String getBody()
	{
		return mBody;
	}
	
	@Override
	public void setBody(String body)
	{
		mBody = body;
	}
	
}
