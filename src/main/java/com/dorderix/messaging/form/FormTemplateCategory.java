/*
 * Data holder for a form template category: a numeric id, two strings, a delete flag, and who last
 * modified it and when. Each of the six fields carries an Ignition serializer annotation that
 * gives it a fixed index from 0 to 5 and a value type.
 */
package com.dorderix.messaging.form;

import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

public class FormTemplateCategory implements IFormTemplateCategory
{    
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Long, actualType = Long.class)
    private long mSid;					// This identifies the unique ID for a category for the template.
    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mCategoryID;			// The Name for the Category
    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.String, actualType = String.class)
    private String mCategoryName;		// The description for the Category.
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Boolean, actualType = Boolean.class)
    private boolean mMarkForDelete;		// Defines if the Category is to be deleted.
    @IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.Long, actualType = Long.class)
    private long mModifiedBy;			// The user for the last modified/created.    
    @IgnitionSerializeIndexAnnotation(index = 5, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mModifiedDate;	// The date this was modified.
    
    public long getSid() 
    {
		return mSid;
	}

	public void setSid(long sid) {
		this.mSid = sid;
	}

	public String getCategoryID() {
		return mCategoryID;
	}

	public void setCategoryID(String categoryID) {
		this.mCategoryID = categoryID;
	}

	public String getCategoryName() {
		return mCategoryName;
	}

	public void setCategoryName(String categoryName) {
		this.mCategoryName = categoryName;
	}

	public boolean isMarkForDelete() {
		return mMarkForDelete;
	}

	public void setMarkForDelete(boolean markForDelete) {
		this.mMarkForDelete = markForDelete;
	}
	
	/**
	 * Integer form of the flag: only 1 means true, so 0, 2 or -1 all clear it.
	 */
	public void setMarkForDelete(int markForDelete) {
		this.mMarkForDelete = (markForDelete == 1);
	}

	public long getModifiedBy() {
		return mModifiedBy;
	}

	public void setModifiedBy(long modifiedBy) {
		this.mModifiedBy = modifiedBy;
	}

	public DTDateTime getModifiedDate() {
		return mModifiedDate;
	}

	public void setModifiedDate(DTDateTime modifiedDate) {
		this.mModifiedDate = modifiedDate;
	}

}
