/*
 * Gson-mapped speed limit: a float value with an integer unit code under Unit and a unit name
 * under SpeedUnit_Unit. Its fields have package access, so classes in this package can change them
 * without the setters.
 */
package com.dorderix.xrsvehicledatareporting.api.data.model;

import com.google.gson.annotations.SerializedName;

public class SpeedThreshold
{
    @SerializedName("SpeedUnit_Unit")
    String mSpeedUnit;

    @SerializedName("Unit")
    int mUnit;

    @SerializedName("Value")
    float mValue;

    public String getSpeedUnit()
    {
        return mSpeedUnit;
    }

    public void setSpeedUnit(String speedUnit)
    {
        this.mSpeedUnit = speedUnit;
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
