/*
 * Gson-mapped fuel economy, stored as a float value with an integer unit code under Unit and a
 * unit name under FuelEconomyUnit_Unit. No check ties the code to the name, and missing keys leave
 * 0, 0.0 and null.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class FuelEconomyData
{
    @SerializedName("Unit")
    private int mUnit;

    @SerializedName("Value")
    private float mValue;

    @SerializedName("FuelEconomyUnit_Unit")
    private String mFuelEconomyUnit;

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

    public String getFuelEconomyUnit()
    {
        return mFuelEconomyUnit;
    }

    public void setFuelEconomyUnit(String fuelEconomyUnit)
    {
        this.mFuelEconomyUnit = fuelEconomyUnit;
    }
}
