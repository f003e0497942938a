/*
 * Holds the result of a form and form category sync: template forms, categories, a last-sync
 * timestamp, a list of long ids and a string. Each is tagged with a serialize index from 0 to 4
 * and is read or written by plain getters and setters with no checks.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.messaging.contract.form.IFormTemplateCategory;
import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;
import com.dorderix.utility.datetime.DTDateTime;

import java.util.List;

public class SyncFormAndFormCategoryResult {
    /**
     * Tagged as Class because Form is a concrete class. The categories at index 1 are tagged
     * Interface, with IFormTemplateCategory as their element type.
     */
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Class, actualType = Form.class)
    private List<Form> mForms;

    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.Interface, actualType = IFormTemplateCategory.class)
    private List<IFormTemplateCategory> mFormCategories;

    @IgnitionSerializeIndexAnnotation(index = 2, type = IgnitionSerializeType.DateTime, actualType = DTDateTime.class)
    private DTDateTime mLastSyncTime;

    /**
     * For a list field the annotation gives the element type, here Long for each boxed id.
     */
    @IgnitionSerializeIndexAnnotation(index = 3, type = IgnitionSerializeType.Long, actualType = Long.class)
    private List<Long> mGroupFormSidList;

    @IgnitionSerializeIndexAnnotation(index = 4, type = IgnitionSerializeType.String, actualType = String.class)
    private String mGlobalFunc;

    public List<Form> getForms() {
        return mForms;
    }

    public void setForms(List<Form> forms) {
        mForms = forms;
    }

    public List<IFormTemplateCategory> getFormCategories() {
        return mFormCategories;
    }

    public void setFormCategories(List<IFormTemplateCategory> formCategories) {
        mFormCategories = formCategories;
    }

    public DTDateTime getLastSyncTime() {
        return mLastSyncTime;
    }

    /**
     * Stored as given. It stays null until a caller sets it.
     */
    public void setLastSyncTime(DTDateTime lastSyncTime) {
        mLastSyncTime = lastSyncTime;
    }

    public List<Long> getGroupFormSidList() {
        return mGroupFormSidList;
    }

    public void setGroupFormSidList(List<Long> groupFormSidList) {
        mGroupFormSidList = groupFormSidList;
    }

    public String getGlobalFunc() {
        return mGlobalFunc;
    }

    public void setGlobalFunc(String globalFunc) {
        mGlobalFunc = globalFunc;
    }
}
