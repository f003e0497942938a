package com.pelrarel.ignition.common.inspect.parser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

//{
//   "Name": "USA",
//   "Types": [
//     {
//       "Description": "Auto Car"
//     },
//     {
//       "Description": "Auto Carrier"
//     }
//   ]
// }
public class AssetCategory
{

    /**
     * Country codes that a category's name is compared against; the USA value matches the "Name"
     * field in the sample JSON above.
     */
    public static final String COUNTRY_USA = "USA";
    public static final String COUNTRY_CANADA = "CAN";

    @Expose
    @SerializedName("Name")
    private String mName;

    /**
     * Filled from the JSON "Types" array. When that array is absent it stays null rather than
     * becoming an empty list.
     */
    @Expose
    @SerializedName("Types")
    private List<TransportationCategoryType> mTransportationTypes;

    /**
     * @return the name
     */
    public String getName()
    {
        return mName;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
        this.mName = name;
    }

    /**
     * @return the category type
     */
    public List<TransportationCategoryType> getTransportationTypes()
    {
        return mTransportationTypes;
    }

    /**
     * @param transportationTypes the list of TransportationCategoryType to set
     */
    public void setTypes(List<TransportationCategoryType> transportationTypes)
    {
        this.mTransportationTypes = transportationTypes;
    }
}
