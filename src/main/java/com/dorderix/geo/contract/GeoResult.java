/*
 * Holds one city lookup answer (city id, name, state, the point's coordinates, a direction and a
 * distance) and renders it as a display line. A default-constructed result has city id
 * SID_EMPTY_VALUE, empty strings and zero numbers, which getLocation turns into an empty line. The
 * distance is kept in miles and converted only when rendered.
 */
package com.dorderix.geo.contract;

import java.util.Locale;

public class GeoResult
{
    private double mDistance;
    private long mCitySid;
    private String mCityName;
    private double mLatitude;
    private double mLongitude;
    private String mDirection;
    private String mStateName;
    private String mStateAbbreviation;

    public GeoResult()
    {
        mCitySid = GeoConstants.SID_EMPTY_VALUE;
        mCityName = "";
        mStateName = "";
        mStateAbbreviation = "";
        mDistance = 0.0d;
        mDirection = "";
        mLatitude = 0.0d;
        mLongitude = 0.0d;
    }

    public long getCitySid()
    {
        return mCitySid;
    }

    public void setCitySid(long citySid)
    {
        mCitySid = citySid;
    }

    public String getCityName()
    {
        return mCityName;
    }

    public void setCityName(String cityName)
    {
        mCityName = cityName;
    }

    public String getStateName()
    {
        return mStateName;
    }

    public void setStateName(String stateName)
    {
        mStateName = stateName;
    }

    public String getStateAbbreviation()
    {
        return mStateAbbreviation;
    }

    public void setStateAbbreviation(String stateAbbreviation)
    {
        mStateAbbreviation = stateAbbreviation;
    }

    public double getDistance()
    {
        return mDistance;
    }

    public void setDistance(double distance)
    {
        mDistance = distance;
    }

    public String getDirection()
    {
        return mDirection;
    }

    public void setDirection(String direction)
    {
        mDirection = direction;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public void setLatitude(double latitude)
    {
        mLatitude = latitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public void setLongitude(double longitude)
    {
        mLongitude = longitude;
    }

    public String getLocation(boolean inKilometers)
    {
        String location;
        // A latitude or longitude within 0.1 of zero, including the zeroed default, counts as no
        // fix and gives an empty string instead of a city line.
        if ((Math.abs(mLatitude) <= 0.1d) || (Math.abs(mLongitude) <= 0.1d))
        {
            location = "";
        }
        else
        {
            // Only a positive city id gives a formatted line; zero or a negative id falls back to
            // the unknown-location text.
            if (mCitySid > GeoConstants.SID_EMPTY_VALUE)
            {
                long distance = Math.round(mileToMeasure(inKilometers, mDistance));
                // Example: 12.4 miles with kilometres requested becomes 12.4 / 0.6213712 ≈ 19.96,
                // rounded to 20, giving "20km NE Town ST" with no space between number and unit.
                location = String.format(Locale.US, "%1$d%2$s %3$s %4$s %5$s", distance, inKilometers ? "km" : "mi", mDirection, mCityName, mStateAbbreviation);
            }
            else
            {
                location = GeoConstants.EMPTY_LOCATION_NAME;
            }
        }

        return location;
    }

    /**
     * Treats the input as miles and converts it to kilometres only when asked; otherwise it
     * returns the input unchanged.
     */
    private double mileToMeasure(boolean inKilometers, double miles)
    {
        double result;
        if (inKilometers)
        {
            result = GeoUtils.milesToKm(miles);
        }
        else
        {
            result = miles;
        }
        return result;
    }
}
