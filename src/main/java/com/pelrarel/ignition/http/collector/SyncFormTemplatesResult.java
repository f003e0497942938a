/*
 * Holds a list of concrete Form objects at serialize index 0 and a string at index 1, both null
 * until set. It has the same two kinds of data as fields 0 and 4 of SyncFormAndFormCategoryResult,
 * without categories, timestamp or id list.
 */
package com.pelrarel.ignition.http.collector;

import com.dorderix.stream.contract.IgnitionSerializeIndexAnnotation;
import com.dorderix.stream.contract.IgnitionSerializeType;

import java.util.List;

public class SyncFormTemplatesResult {
    @IgnitionSerializeIndexAnnotation(index = 0, type = IgnitionSerializeType.Class, actualType = Form.class)
    private List<Form> mForms;

    @IgnitionSerializeIndexAnnotation(index = 1, type = IgnitionSerializeType.String, actualType = String.class)
    private String mGlobalFunc;

    public List<Form> getForms() {
        return mForms;
    }

    public void setForms(List<Form> forms) {
        mForms = forms;
    }

    public String getGlobalFunc() {
        return mGlobalFunc;
    }

    public void setGlobalFunc(String globalFunc) {
        mGlobalFunc = globalFunc;
    }
}
