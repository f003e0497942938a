/*
 * Top-level Gson shape for the asset category reply: the AssetCategories array becomes a list of
 * AssetCategory, and the field stays null when that key is absent.
 */
package com.pelrarel.ignition.common.inspect.parser;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

//{
//  "AssetCategories": [
//     .....
//  ]
//}
public class TransportationCategoryTypeResponse
{
    @Expose
    @SerializedName("AssetCategories")
    private List<AssetCategory> mAssetCategories;

    public List<AssetCategory> getAssetCategories()
    {
        return mAssetCategories;
    }

    public void setAssetCategories(List<AssetCategory> assetCategories)
    {
        this.mAssetCategories = assetCategories;
    }
}
