/*
 * Shows trip or schedule stops by loading a bundled HTML map page into a WebView and exposing a
 * TripMapInterface object to its JavaScript as "android". loadStopsLocation must run first: it
 * builds that bridge object from the stop data and loads the page. The other methods then read or
 * update the same shared object. Data changes go into the bridge first, and then a javascript: URL
 * calls a page function such as updateMarkers() to redraw.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.trip.entity.TripDetail;

public class MapWebView extends WebView implements ITripMap {
    private static final String JS_CODE_PATH = "file:///android_asset/map/map.html";
    private TripMapInterface mTripMapInterface;

    public MapWebView(Context context) {
        this(context, null);
    }

    public MapWebView(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    public MapWebView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    /**
     * Each call replaces the bridge object and reloads the page. A click listener set on the
     * previous object is not copied to the new one.
     */
    public void loadStopsLocation(ITripDetail iTripDetail, int focusStopIndex) {
        this.mTripMapInterface = new TripMapInterface(getContext(), iTripDetail, focusStopIndex);
        setupMapWebView();
    }

    public void loadStopsLocation(IScheduleStop iScheduleStop) {
        this.mTripMapInterface = new TripMapInterface(getContext(), iScheduleStop);
        setupMapWebView();
    }

    public void setOnMapWebViewClick(TripMapInterface.OnMapWebViewClickListener onMapWebViewClickListener) {
        TripMapInterface tripMapInterface = this.mTripMapInterface;
        if (tripMapInterface == null) {
            // Stops early when no bridge exists yet, since the listener lives on the bridge
            // object.
            throw new RuntimeException("You must call method:loadStopsLocation(TripDetail trip, int focusStopIndex) before call this method!");
        }
        tripMapInterface.setMapViewClickListener(onMapWebViewClickListener);
    }

    @Override
    public void setFocusStopIndex(int focusStopIndex) {
        this.mTripMapInterface.setFocusStopIndex(focusStopIndex);
    }

    @Override
    public void setMarkerData(TripDetail tripDetail) {
        // A null trip leaves the bridge's current stops in place, so updateMapView then redraws
        // the old data.
        if (tripDetail != null) {
            this.mTripMapInterface.setStops(tripDetail.getStops());
            this.mTripMapInterface.setIsPlannedTrip(tripDetail.isPlannedTrip());
        }
    }

    @Override
    public void setMarkerData(IScheduleStop iScheduleStop) {
        this.mTripMapInterface.setStops(iScheduleStop);
    }

    @Override
    public void enableShowInfoWindow() {
        // Runs on the UI thread after 500 ms, whereas disableShowInfoWindow calls the page at
        // once.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                MapWebView.this.loadUrl("javascript:enableShowInfoWindow()");
            }
        }, 500L);
    }

    @Override
    public String[] getInvalidateLocationStopsName() {
        return this.mTripMapInterface.getInvalidateLocationStopsName();
    }

    @Override
    public void disableShowInfoWindow() {
        loadUrl("javascript:disableShowInfoWindow()");
    }

    @Override
    public boolean hasInvalidLocationStop() {
        TripMapInterface tripMapInterface = this.mTripMapInterface;
        // Returns false rather than failing when no stops have been loaded yet.
        return tripMapInterface != null && tripMapInterface.hasInvalidLocationStop();
    }

    private void setupMapWebView() {
        // JavaScript must be enabled for both the page and the later javascript: calls. The bridge
        // is registered before loadUrl so the page sees it when it loads.
        getSettings().setJavaScriptEnabled(true);
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(this.mTripMapInterface, "android");
        loadUrl(JS_CODE_PATH);
    }

    @Override
    public void updateMapView(TripDetail tripDetail) {
        setMarkerData(tripDetail);
        loadUrl("javascript:updateMarkers()");
    }

    @Override
    public void updateMapView(ScheduleStop scheduleStop) {
        // The ScheduleStop goes to the IScheduleStop overload of setMarkerData.
        setMarkerData(scheduleStop);
        loadUrl("javascript:updateMarkers()");
    }

    @Override
    public int getStopsCount() {
        return this.mTripMapInterface.getStopsCount();
    }
}
