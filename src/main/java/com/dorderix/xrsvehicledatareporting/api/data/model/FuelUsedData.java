/*
 * Gson-mapped amount of fuel used, stored as a float value with an integer unit code under Unit
 * and a volume unit name under LiquidVolumeUnit_Unit. Nothing enforces agreement between the two
 * units, and absent keys leave 0, 0.0 and null.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class FuelUsedData
{
    @SerializedName("Unit")
    private int mUnit;

    @SerializedName("Value")
    private float mValue;

    @SerializedName("LiquidVolumeUnit_Unit")
    private String mLiquidVolumeUnit;

    public String getLiquidVolumeUnit()
    {
        return mLiquidVolumeUnit;
    }

    public void setLiquidVolumeUnit(String liquidVolumeUnit)
    {
        this.mLiquidVolumeUnit = liquidVolumeUnit;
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
