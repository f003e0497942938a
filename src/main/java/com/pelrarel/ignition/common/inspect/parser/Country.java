package com.pelrarel.ignition.common.inspect.parser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

//{
//    "Name": "CAN",
//    "Languages": [ { "Code": "fr", "FormTemplateSid": "15130" }, ... ]
//}
public class Country
{
    @Expose
    @SerializedName("Name")
    private String mName;

    @Expose
    @SerializedName("Languages")
    private List<Language> mLanguages;

    public String getName()
    {
        return mName;
    }

    /**
     * @return the languages, empty when "Languages" is absent (never null)
     */
    public List<Language> getLanguages()
    {
        return (mLanguages == null) ? new ArrayList<Language>() : mLanguages;
    }
}
