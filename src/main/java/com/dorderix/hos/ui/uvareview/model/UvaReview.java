/*
 * Base model for each review list row: a kind fixed by the subclass constructor, a category code
 * defaulting to driving, a user location, and flags for automatic rejection and movement within a
 * geofence site, all plain mutable state except the kind.
 */
package com.dorderix.hos.ui.uvareview.model;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This class uniformly represents the model view of a start point, stop point, start/stop pair,
 * or date of the UVA Review list.
 */
public abstract class UvaReview
{
    /**
     * Category codes stored in mUvaType; the value 0 also means UVA_DATE, so a number is only read
     * against the field it came from.
     */
    public static final int UVA_DRIVING = 0;
    public static final int UVA_YARD_MOVE = 1;
    public static final int UVA_PERSONAL_CONVEYANCE = 2;
    public static final int UVA_START_STOP = 3;

    public @interface UvaType {}

    public static final int UVA_DATE = 0;
    public static final int UVA_START = 1;
    public static final int UVA_STOP = 2;

    /**
     * SOURCE retention drops this marker at compilation, whereas UvaType above keeps the default
     * class retention.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface UvaReviewType {}

    private int mType;
    private String mUserLocation = "";
    private int mUvaType;
    private boolean mIsAutomaticallyRejected;
    private boolean isMovementWithinGeoFenceSite;

    public boolean isMovementWithinGeoFenceSite() {
        return isMovementWithinGeoFenceSite;
    }

    public void setMovementWithinGeoFenceSite(boolean movementWithinGeoFenceSite) {
        isMovementWithinGeoFenceSite = movementWithinGeoFenceSite;
    }

    /**
     * The kind cannot change afterwards; the category stays driving until setUvaType is called.
     */
    public UvaReview(@UvaReviewType int type)
    {
        mType = type;
        mUvaType = UVA_DRIVING;
    }

    @UvaReviewType
    public int getType()
    {
        return mType;
    }

    public void setUserLocation(String location)
    {
        mUserLocation = location;
    }

    public String getUserLocation()
    {
        return mUserLocation;
    }

    public void setUvaType(@UvaType int uvaType)
    {
        mUvaType = uvaType;
    }

    @UvaType
    public int getUvaType()
    {
        return mUvaType;
    }

    public void setAutomaticallyRejected(boolean automaticallyRejected)
    {
        mIsAutomaticallyRejected = automaticallyRejected;
    }

    public boolean isAutomaticallyRejected()
    {
        return mIsAutomaticallyRejected;
    }
}
