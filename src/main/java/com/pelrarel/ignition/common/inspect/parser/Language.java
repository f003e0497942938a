/*
 * Holds one language entry that Gson reads from JSON, binding the Code and FormTemplateSid keys to
 * plain string fields; @Expose only limits them when Gson is built to skip unannotated fields.
 */
package com.pelrarel.ignition.common.inspect.parser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

//{
//    "Code": "EN_US",
//    "FormTemplateSid":"<form-template-sid>"
//}
public class Language
{
    @Expose
    @SerializedName("Code")
    private String mCode;

    @Expose
    @SerializedName("FormTemplateSid")
    private String mFormTemplateSid;

    public String getCode()
    {
        return mCode;
    }

    public void setCode(String code)
    {
        this.mCode = code;
    }

    public String getFormTemplateSid()
    {
        return mFormTemplateSid;
    }

    public void setFormTemplateSid(String formTemplateSid)
    {
        this.mFormTemplateSid = formTemplateSid;
    }
}
