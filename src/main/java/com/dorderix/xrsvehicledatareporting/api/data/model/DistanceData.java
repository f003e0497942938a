/*
 * Gson-mapped distance, stored as a float value with two unit fields: an integer code under Unit
 * and a unit name under DistanceUnit_Unit. Nothing here checks that the two agree, and missing
 * keys leave 0, 0.0 and null.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class DistanceData
{
    @SerializedName("DistanceUnit_Unit")
    private String mDistanceUnit;

    @SerializedName("Unit")
    private int mUnit;

    @SerializedName("Value")
    private float mValue;

    public String getDistanceUnit()
    {
        return mDistanceUnit;
    }

    public void setDistanceUnit(String distanceUnit)
    {
        this.mDistanceUnit = distanceUnit;
    }

    public int getUnit()
    {
        return mUnit;
    }

    public void setUnit(int unit)
    {
        this.mUnit = unit;
    }

    public float getValue()
    {
        return mValue;
    }

    public void setValue(float value)
    {
        this.mValue = value;
    }
}
