/*
 * Holds the state shared by every review kind: a review type fixed at construction, a
 * geofence-movement flag, a user location, a UVA type and an automatic-rejection flag. The user
 * location starts as an empty string and the UVA type starts as DRIVING, and setters may replace
 * both later. Subclasses add their own log and OBC entries. They measure a driving segment through
 * the static helper at the end.
 */
package com.dorderix.hos.model.uvareview;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.contract.model.uvareview.IUvaReview;

public abstract class UvaReview implements IUvaReview {
    private final UvaReviewType mType;
    private boolean mIsMovementWithinGeoFenceSite;
    private String mUserLocation;
    private UvaType mUvaType;
    private boolean mIsAutomaticallyRejected;

    public UvaReview(UvaReviewType eType) {
        this.mUserLocation = "";
        this.mType = eType;
        mUvaType = UvaType.DRIVING;
    }

    @Override
    public boolean isMovementWithinGeoFenceSite() {
        return mIsMovementWithinGeoFenceSite;
    }

    @Override
    public void setMovementWithinGeoFenceSite(boolean value) {
        mIsMovementWithinGeoFenceSite = value;
    }

    @Override
    public UvaReviewType getType() {
        return mType;
    }

    @Override
    public void setUserLocation(String userLocation) {
        this.mUserLocation = userLocation;
    }
    @Override
    public String getUserLocation() {
        return mUserLocation;
    }

    @Override
    public void setUvaType(UvaType uvaType) {
        this.mUvaType = uvaType;
    }

    @Override
    public UvaType getUvaType() { return this.mUvaType; }

    @Override
    public void setAutomaticallyRejected(boolean value) {
        mIsAutomaticallyRejected = value;
    }
    @Override
    public boolean isAutomaticallyRejected() {
        return mIsAutomaticallyRejected;
    }

    /**
     * Measures seconds from start to stop by calling getDiffInSeconds on the stop timestamp with
     * the start timestamp. A null entry or a null timestamp on either side gives 0. Zero never
     * exceeds a rejection limit of zero or more minutes.
     */
    protected static int computeSegmentDurationSeconds(IDriverLogEntry startUvaLogEntry, IDriverLogEntry stopUvaLogEntry)
    {
        if (startUvaLogEntry == null || stopUvaLogEntry == null || startUvaLogEntry.getTimestamp() == null || stopUvaLogEntry.getTimestamp() == null)
            return 0;
        return stopUvaLogEntry.getTimestamp().getDiffInSeconds(startUvaLogEntry.getTimestamp());
    }
}
