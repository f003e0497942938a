/*
 * Represents a point by latitude and longitude in radians and, when normalized, by Cartesian x, y,
 * z on the unit sphere. Distances come in two forms: squared chord distance for ranking, and
 * central angle for reporting. Each uses the Cartesian shortcut when both points are normalized
 * and a trigonometric formula otherwise.
 */
package com.dorderix.geo;

public class Point3D
{
    private double mX;
    private double mY;
    private double mZ;
    private final double mLatitude;
    private final double mLongitude;
    /**
     * When false, mX, mY and mZ stay 0, and the distance methods fall back to latitude and
     * longitude.
     */
    private boolean mNormalized;

    Point3D(final double latitude, final double longitude, boolean normalize)
    {
    	mLatitude = latitude;
    	mLongitude = longitude;
        if (normalize)
        {
        	normalize();
        }
    }

    
    public double getLatitude()
	{
		return mLatitude;
	}


	public double getLongitude()
	{
		return mLongitude;
	}


	public double getX()
	{
        return mX;
    }

    public double getY()
	{
        return mY;
    }

    public double getZ()
	{
        return mZ;
    }

    private boolean getNormalized()
	{
        return mNormalized;
    }

    /**
     * In the fallback, 2(1 − cos θ) equals the squared chord on a unit sphere, so both branches
     * give the same measure. Mixing a normalized point with a plain one, as the latitude bounds in
     * GeoCalculator do, takes the fallback.
     */
    double chordDistanceSquare(Point3D pPoint3D)
    {
        double lDistance = 0.0;

        if (pPoint3D.getNormalized() && mNormalized)
        {
            double xDiff = mX - pPoint3D.getX();
            double yDiff = mY - pPoint3D.getY();
            double zDiff = mZ - pPoint3D.getZ();

            lDistance = xDiff * xDiff + yDiff * yDiff + zDiff * zDiff;
        }
        else
        {
        	double deltaLatitude = mLatitude - pPoint3D.getLatitude();
        	double deltaLongitude = mLongitude - pPoint3D.getLongitude();

        	if (deltaLongitude == 0)
            {
        		lDistance = 1 - Math.cos(deltaLatitude);
            }
            else
            {
            	lDistance = 1 - Math.sin(mLatitude) * Math.sin(pPoint3D.getLatitude()) - Math.cos(mLatitude) * Math.cos(pPoint3D.getLatitude()) * Math.cos(deltaLongitude);
            }
            
            lDistance *= 2;
        }

        return lDistance;
    }


    private double chordDistance(Point3D pPoint3D)
	{
        return Math.sqrt(chordDistanceSquare(pPoint3D));
    }


    double sphericalDistance(Point3D pPoint3D)
	{
        double lDistance;
        if (pPoint3D.getNormalized() && mNormalized)
        {
            // Inverts chord = 2 sin(θ/2). Example: antipodal points have a chord of 2, so asin(1)
            // = π/2 and the angle is π.
            lDistance = 2 * Math.asin(0.5 * chordDistance(pPoint3D));
        }
		else
        {
            lDistance = GeoCalculator.distanceBase(mLatitude, mLongitude, pPoint3D.getLatitude(), pPoint3D.getLongitude());
        }

        return lDistance;
    }

    private void normalize()
	{
        double coslat = Math.cos(mLatitude);
        mX =  coslat * Math.cos(mLongitude);
        mY =  coslat * Math.sin(mLongitude);
        mZ =  Math.sin(mLatitude);
        mNormalized =  true;
    }

}
