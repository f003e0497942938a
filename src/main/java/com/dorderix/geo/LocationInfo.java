/*
 * Mutable holder for a city and its state: identifiers, names and an abbreviation, each with a
 * plain getter and setter and no validation.
 */
package com.dorderix.geo;

public class LocationInfo
{
    private long mCityId;
    private String mCityName;
    private long mStateSid;
    private int mStateCode;
    private String mStateName;
    private String mStateAbbreviation;

    /**
     * Leaves every field at its default until a setter runs: zero for the numbers and null for the
     * strings.
     */
    public LocationInfo()
    {
    }

    public long getCityId()
    {
        return mCityId;
    }

    public void setCityId(long pCityId)
    {
        mCityId = pCityId;
    }

    public String getCityName()
    {
        return mCityName;
    }

    public void setCityName(String pCityName)
    {
        mCityName = pCityName;
    }

    public long getStateSid()
    {
        return mStateSid;
    }

    public void setStateSid(long pStateSid)
    {
        mStateSid = pStateSid;
    }

    public int getStateCode()
    {
        return mStateCode;
    }

    public void setStateCode(int pStateCode)
    {
        mStateCode = pStateCode;
    }

    public String getStateName()
    {
        return mStateName;
    }

    public void setStateName(String pStateName)
    {
        mStateName = pStateName;
    }

    public String getStateAbbreviation()
    {
        return mStateAbbreviation;
    }

    public void setStateAbbreviation(String pStateAbbreviation)
    {
        mStateAbbreviation = pStateAbbreviation;
    }
}
