package com.pelrarel.ignition.application.trip.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.trip.entity.TripDetail;

import java.util.ArrayList;
import java.util.List;

/**
 * Google map fragment that draws one marker per stop from TripMapInterface and moves the camera to
 * show all of them or one focused stop.
 */
public class CustomSupportMapFragment extends SupportMapFragment implements ITripMap, OnMapReadyCallback
{
    private static final String LOG_TAG = CustomSupportMapFragment.class.getSimpleName();

    private GoogleMap mGoogleMap;
    private IOnMapFragmentInteractionListener mListener;
    private TripMapInterface mTripMapInterface;
    /**
     * Markers in the order they were added; an index here matches a stop index only when no stop
     * was skipped for a missing icon.
     */
    private List<Marker> mMarkers = new ArrayList<Marker>();
    /**
     * Stop index of each entry in mMarkers, in the same order.
     */
    private List<Integer> mMarkerStopIndexes = new ArrayList<Integer>();
    /**
     * Set after the first fit-all move, so later focus moves skip re-fitting the whole trip.
     */
    private boolean mIsCanSeeAllMarkers = false;

    public CustomSupportMapFragment()
    {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        
        // keep the map transparent, so the mapview doesn't appear the white line when pan.
        if (view != null)
        {
            // Runs before the map loads; the search goes through every nested ViewGroup of the
            // map's view tree.
            setMapTransparent((ViewGroup)view);
        }

        // Created per view, so marker data set before onCreateView would hit a null field.
        mTripMapInterface = new TripMapInterface(getActivity());
        return view;
    }
    
    @Override
    public void onMapReady(final GoogleMap googleMap)
    {
        mGoogleMap = googleMap;
        if (mListener != null)
        {
            // The listener is told before markers are built, so it may set marker data that
            // initGoogleMap then draws.
            mListener.onMapLoaded();
        }
        initGoogleMap();
    }
    
    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        GoogleApiAvailability googleAvailability = GoogleApiAvailability.getInstance();
        // The map is requested only when Play services are usable; otherwise the listener is told
        // whether an update is needed or services are missing.
        int status = googleAvailability.isGooglePlayServicesAvailable( getContext() );

        if(status == ConnectionResult.SUCCESS)
        {
            getMapAsync(this);
        }
        else
        {
            if(status == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED &&
                    mListener != null)
            {
                mListener.onGooglePlayServicesUpdateNeeded();
            }
            else if (mListener != null)
            {
                mListener.onGooglePlayServicesNotFound();
            }
        }
    }

    @Override
    public void setFocusStopIndex(int index)
    {
        mTripMapInterface.setFocusStopIndex(index);
    }

    @Override
    public void setMarkerData(TripDetail currentTrip)
    {
        if (currentTrip != null)
        {
            mTripMapInterface.setStops(currentTrip.getStops());
            mTripMapInterface.setIsPlannedTrip(currentTrip.isPlannedTrip());
        }
    }

    @Override
    public void setMarkerData(IScheduleStop stop)
    {
        mTripMapInterface.setStops(stop);
    }

    /**
     * Enable map click listener.
     * @param mapClickListener
     */
    public void setOnMapClickListener(GoogleMap.OnMapClickListener mapClickListener)
    {
        if (mGoogleMap != null)
        {
            mGoogleMap.setOnMapClickListener(mapClickListener);
        }
    }

    /**
     * Position the Map in order to capture all markers currently on the Map.
     * @param showAnimation determines whether the move operation will be animated.
     */
    public void moveToSeeAllMarkers(final boolean showAnimation)
    {
        if (mGoogleMap != null && !mMarkers.isEmpty())
        {
            LatLngBounds.Builder bounds = new LatLngBounds.Builder();
            for (Marker marker : mMarkers)
            {
                bounds.include(marker.getPosition());
            }

            int padding = 50; // offset from edges of the map in pixels
            // First fits every marker with a 50 px margin without animation, then scrolls 30 px
            // up; only the scroll is animated.
            moveTo(CameraUpdateFactory.newLatLngBounds(bounds.build(), padding), false);
            int padding2 = -30; // vertical scroll distance in pixels
            moveTo(CameraUpdateFactory.scrollBy(0, padding2), showAnimation);
            mIsCanSeeAllMarkers = true;
        }
    }

    /**
     * Allow to focus a particular Stop on the Map by pressing the current Stop index button or the next Stop index.
     *
     * @param currentStopIndex the index of the Stop on the Map.
     * @param showAnimation determines whether the view will be animated as focusing the Stop.
     */
    public void moveToStopByIndex(final int currentStopIndex, final boolean showAnimation)
    {
        if (mGoogleMap != null && mMarkers != null && !mMarkers.isEmpty())
        {
            // An index past the marker count falls back to showing all markers.
            if (currentStopIndex >= 0 && currentStopIndex < mMarkers.size())
            {
                if (!mIsCanSeeAllMarkers)
                {
                    // focus on the whole stops, and stop at current center screen position, not the center stop's position.
                    moveToSeeAllMarkers(showAnimation);
                }

                // This index goes into mMarkers, which has fewer entries than stops if any marker
                // was skipped.
                LatLng latLngPoint = mMarkers.get(currentStopIndex).getPosition();
                moveTo(CameraUpdateFactory.newLatLng(latLngPoint), showAnimation);
            }
            else
            {
                moveToSeeAllMarkers(showAnimation);
            }
        }
    }

    /**
     * Move map camera to an specific location according to the information from CameraUpdate.
     * @param cameraUpdate information about changes of current camera's status
     * @param showAnimation determines whether the movement will be animated.
     */
    public void moveTo(CameraUpdate cameraUpdate, final boolean showAnimation)
    {
        // mGoogleMap must be non-null here; this method does not check it.
        if (showAnimation)
        {
            mGoogleMap.animateCamera(cameraUpdate);
        }
        else
        {
            mGoogleMap.moveCamera(cameraUpdate);
        }
    }

    @Override
    public void enableShowInfoWindow()
    {
        mGoogleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter()
        {
            @Override
            public View getInfoWindow(Marker marker)
            {
                View infoWindow = null;
                if (mMarkers != null && mTripMapInterface != null)
                {
                    // indexOf gives -1 for a marker not in the list; no custom window is built
                    // then.
                    int markIndex = mMarkers.indexOf(marker);
                    if (markIndex >= 0)
                    {
                        infoWindow = mTripMapInterface.genMarkerInfoWindowAsView(mMarkerStopIndexes.get(markIndex));
                    }
                }
                return infoWindow;
            }

            @Override
            public View getInfoContents(Marker marker)
            {
                // Returning null here together with a custom getInfoWindow means the whole window
                // comes from getInfoWindow.
                return null;
            }
        });

    }

    @Override
    public void disableShowInfoWindow()
    {
        mGoogleMap.setInfoWindowAdapter(null);
    }

    @Override
    public boolean hasInvalidLocationStop()
    {
        boolean hasInvalidLocation = mTripMapInterface != null && mTripMapInterface.hasInvalidLocationStop();

        return hasInvalidLocation;
    }

    @Override
    public String[] getInvalidateLocationStopsName()
    {
        return mTripMapInterface.getInvalidateLocationStopsName();
    }

    @Override
    public void updateMapView(TripDetail tripDetail)
    {
        setMarkerData(tripDetail);

        initGoogleMap();
    }

    @Override
    public void updateMapView(ScheduleStop scheduleStop)
    {
        setMarkerData(scheduleStop);

        initGoogleMap();
    }

    @Override
    public int getStopsCount()
    {
        return mTripMapInterface.getStopsCount();
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof IOnMapFragmentInteractionListener)
        {
            mListener = (IOnMapFragmentInteractionListener) context;
        }
        else
        {
            // The error is logged rather than thrown, so the fragment still works, just without
            // listener callbacks.
            Logger.get().e(LOG_TAG, " must implement OnMapFragmentInteractionListener", new RuntimeException(context.toString()
                    + " must implement OnMapFragmentInteractionListener"));
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    private void initGoogleMap()
    {
        if (mGoogleMap == null)
        {
            return;
        }

        int markerCount = mTripMapInterface.getMarkerCount();
        // With no stops the existing markers and map contents are left as they are.
        if (markerCount == 0)
        {
            noStopsInTrip();
        }
        else
        {
            initMarkers(markerCount);
        }
    }

    /**
     * Initialize Map with markers for each Stops.
     *
     * @param markerCount the number of markers that to be shown on the map.
     */
    private void initMarkers(int markerCount)
    {
        if (mGoogleMap == null)
        {
            return;
        }

        // Initialize the map with the new Stop markers
        mGoogleMap.clear();
        mMarkers.clear();
        mMarkerStopIndexes.clear();

        for (int i = 0; i < markerCount; ++i)
        {
            addMarker(i);
        }
        initMapViewCamera();
    }

    private void initMapViewCamera()
    {
        if (mGoogleMap == null || mMarkers.isEmpty())
        {
            return;
        }

        final View mapView = getView();
        if (mapView == null)
            return;

        if (mapView.getViewTreeObserver().isAlive())
        {
            // Camera moves need the map's size, so they wait for the first layout pass; the
            // listener removes itself so it runs only once per rebuild.
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout()
                {
                    if (mTripMapInterface.getCurrentFocusStopIndex() != -1)
                    {
                        moveToStopByIndex(mTripMapInterface.getCurrentFocusStopIndex(), false);
                    }
                    else
                    {
                        moveToSeeAllMarkers(false);
                    }

                    //Retrieving the one mall site stop on map activity
                    showOneMallStopMarkerInfoWindow();

                    mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

    }

    /**
     * Adds the marker of the Stop at the given index to the map using GoogleMaps API.
     *
     * @param markerCount the index of the marker that will be added to the Map.
     */
    private void addMarker(int markerCount)
    {
        LatLng latLngPoint = new LatLng(mTripMapInterface.getLatitude(markerCount), mTripMapInterface.getLongitude(markerCount));
        Bitmap markerIcon = mTripMapInterface.getMarkerIconAsBitMap(markerCount);
        // Stops without an icon get no marker, which moves every later marker one place down in
        // mMarkers.
        if (markerIcon == null)
            return;

        MarkerOptions markerOptions = new MarkerOptions();
        markerOptions.position(latLngPoint);
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(markerIcon));

        Marker currentMarker = mGoogleMap.addMarker(markerOptions);
        mMarkers.add(currentMarker);
        mMarkerStopIndexes.add(markerCount);
        // Only one info window shows at a time, so after the loop only the last added marker's
        // window stays open until showOneMallStopMarkerInfoWindow picks another.
        currentMarker.showInfoWindow();
    }

    private void showOneMallStopMarkerInfoWindow() {
        int mallStopMarkerIndex = mTripMapInterface.getAMallStopMarkerIndex();

        // A negative index means no such stop, and out-of-range indexes are ignored as well.
        if (mallStopMarkerIndex >= 0 && mallStopMarkerIndex < mMarkers.size()) {
            Marker oneMallStopMarker = mMarkers.get(mallStopMarkerIndex);

            oneMallStopMarker.showInfoWindow();
        }
    }

    /**
     * Helper method, loop through the map view to find the SurfaceView of the map
     * and set it transparent, So whenmove or pan the map, the line will
     * not appear between panes.
     *
     * @param parentViewGroup
     */

    private void setMapTransparent(final ViewGroup parentViewGroup)
    {
        int childCount = parentViewGroup.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = parentViewGroup.getChildAt(i);

            if (child instanceof ViewGroup)
            {
                setMapTransparent((ViewGroup) child);
            }
            else if (child instanceof SurfaceView)
            {
                child.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }

    private void noStopsInTrip()
    {  
    }

}
