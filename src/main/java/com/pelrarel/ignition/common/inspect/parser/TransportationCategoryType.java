package com.pelrarel.ignition.common.inspect.parser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

//{
//    "Countries": [ { "Languages": [ ... ], "Name": "CAN" }, ... ],
//    "DefaultFormTemplateSid": 15094,
//    "Id": "60",
//    "Name": "Tractor"
//}
public class TransportationCategoryType
{
    @Expose
    @SerializedName("Id")
    private String mId;

    @Expose
    @SerializedName("Name")
    private String mName;

    @Expose
    @SerializedName("DefaultFormTemplateSid")
    private String mDefaultFormTemplateSid;

    @Expose
    @SerializedName("Countries")
    private List<Country> mCountries;

    public String getId()
    {
        return mId;
    }

    public String getName()
    {
        return mName;
    }

    public String getDefaultFormTemplateSid()
    {
        return mDefaultFormTemplateSid;
    }

    /**
     * @return the countries, empty when "Countries" is absent (never null)
     */
    public List<Country> getCountries()
    {
        return (mCountries == null) ? new ArrayList<Country>() : mCountries;
    }
}
