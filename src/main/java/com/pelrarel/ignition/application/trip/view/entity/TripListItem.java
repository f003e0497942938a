/*
 * Holds one trip entry for a trip list together with the two adapters that render it, a header
 * adapter and a stop category adapter. Both adapters are built from the same trip at construction,
 * and the entry starts unselected.
 */
package com.pelrarel.ignition.application.trip.view.entity;

import android.content.Context;

import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.trip.view.adapter.StopCategoryListAdapter;
import com.pelrarel.ignition.application.trip.view.adapter.TripHeaderListAdapter;

public class TripListItem
{
    /**
     * Fixed count of sub-lists per trip, one header and one stop category, returned by
     * getTripInfoListCount.
     */
    public static final int TRIP_INFO_LIST_COUNT = 2;//Trip Header and Trip Stop Category

    private ITripDetail mTrip;
    private TripHeaderListAdapter mHeaderAdapter;
    private StopCategoryListAdapter mCategoryAdapter;
    private boolean mIsSelected;

    public TripListItem(Context context , ITripDetail trip)
    {
        mTrip = trip;
        mIsSelected = false;
        mHeaderAdapter = new TripHeaderListAdapter(context, trip);
        mCategoryAdapter = new StopCategoryListAdapter(context, trip);
    }

    public ITripDetail getTrip()
    {
        return mTrip;
    }

    /**
     * Replaces only the stored trip; the adapters keep the trip they were built with unless they
     * are replaced through their setters.
     */
    public void setTrip(ITripDetail trip)
    {
        this.mTrip = trip;
    }

    public TripHeaderListAdapter getHeaderAdapter()
    {
        return mHeaderAdapter;
    }

    public void setHeaderAdapter(TripHeaderListAdapter adapter)
    {
        this.mHeaderAdapter = adapter;
    }

    public StopCategoryListAdapter getCategoryAdapter()
    {
        return mCategoryAdapter;
    }

    public void setCategoryAdapter(StopCategoryListAdapter mCategoryAdapter)
    {
        this.mCategoryAdapter = mCategoryAdapter;
    }

    public boolean isSelected()
    {
        return mIsSelected;
    }

    public void setIsSelected(boolean isChecked)
    {
        this.mIsSelected = isChecked;
    }

    public int getTripInfoListCount()
    {
        return TRIP_INFO_LIST_COUNT;
    }
}
