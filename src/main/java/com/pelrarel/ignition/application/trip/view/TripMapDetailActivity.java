/*
 * Shows a trip's stops, or a single schedule stop, on a map. It uses the native map fragment when
 * that loads and falls back to a web view map when Google Play services is missing. onCreate()
 * reads the trip, the focus stop index and an optional schedule stop ID from the intent. The map
 * callbacks then load markers into whichever map is usable, store it in mCurrentUsableMap and warn
 * about stops that lack a valid location. A schedule stop, when found, is shown instead of the
 * trip data.
 */
package com.pelrarel.ignition.application.trip.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.schedule.IScheduleStop;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.view.CountDownDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

import java.util.Arrays;

public class TripMapDetailActivity extends TitleBarActivity implements IOnMapFragmentInteractionListener
{
	public static final String INTENT_KEY_MARKERS_TRIP_DATA    = TripMapDetailActivity.class.getName() + ".INTENT_KEY_MARKERS_DATA";

	/**
	 * Index of the stop to focus in trip mode; defaults to -1 when the extra is absent.
	 */
	public static final String INTENT_KEY_MARKERS_FOCUS_STOP_INDEX = TripMapDetailActivity.class.getName() + ".INTENT_KEY_MARKERS_FOCUS_STOP_INDEX";
	public static final String INTENT_KEY_IS_NEW_ROUTE    = TripMapDetailActivity.class.getName() + ".INTENT_KEY_IS_NEW_ROUTE";
	/**
	 * Message ID used to look up a schedule stop; an empty or missing value leaves the screen in
	 * trip mode.
	 */
	public static final String INTENT_KEY_MARKERS_SCHEDULESTOP_ID = TripMapDetailActivity.class.getName() + ".INTENT_KEY_MARKERS_SCHEDULESTOP_DATA";
	
	private CountDownDialog mUpdateGooglePlayServicesDialog;
	
	private int mCurrentStopIndex;
	private TripDetail mTripDetail;
	private IScheduleStop mScheduleStop;
    /**
     * Map that received the markers, set by whichever load callback runs; validateStopLocation()
     * depends on it being set first.
     */
    private ITripMap mCurrentUsableMap;
	private CustomSupportMapFragment mMapFragment;
    private MapWebView mMapWebView;
    protected Context mApplicationContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_map_detail_activity);
        mMapFragment = (CustomSupportMapFragment) (getSupportFragmentManager().findFragmentById(R.id.trip_map_detail_fragment));
        mMapWebView = (MapWebView) findViewById(R.id.trip_map_detail_webview);
		Intent intent = getIntent();
		mCurrentStopIndex = intent.getIntExtra(INTENT_KEY_MARKERS_FOCUS_STOP_INDEX, -1);
		mTripDetail = (TripDetail) intent.getSerializableExtra(INTENT_KEY_MARKERS_TRIP_DATA);
		mScheduleStop = null;
		String stopId = intent.getStringExtra(INTENT_KEY_MARKERS_SCHEDULESTOP_ID);
		if (!StringUtils.isEmpty(stopId))
		{
			IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
			// If no stop is found for the ID, mScheduleStop stays null and the trip data is shown
			// instead.
			mScheduleStop =  messaging.getScheduleStopByMessageId(stopId);
		}

		String titleText;
		if (mScheduleStop != null)
		{
			titleText = getString(R.string.trip_map_schedule_stop_map_title);
		}
		else
		{
			titleText = getString(R.string.trip_map_detail_name, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
		}

		initTitleBar(!intent.getBooleanExtra(INTENT_KEY_IS_NEW_ROUTE, false), titleText, null);
		mUpdateGooglePlayServicesDialog = new CountDownDialog(this, this);
	}

    @Override
    protected void onDestroy()
    {
        // Clears and blanks the web view before destroying it, and calls super only after that.
        mMapWebView.clearHistory();
        mMapWebView.clearFormData();
        mMapWebView.loadUrl("about:blank");
        mMapWebView.destroyDrawingCache();
        mMapWebView.destroy();
        super.onDestroy();
    }

    @Override
    public void onMapLoaded()
    {
		// The focus index applies only in trip mode; a schedule stop is shown on its own.
		if(mScheduleStop != null)
		{
			mMapFragment.setMarkerData(mScheduleStop);
		}
		else
		{
			mMapFragment.setFocusStopIndex(mCurrentStopIndex);
			mMapFragment.setMarkerData(mTripDetail);
		}
        mMapFragment.enableShowInfoWindow();
        mCurrentUsableMap = mMapFragment;
        validateStopLocation();
    }

	@Override
	public void onGooglePlayServicesNotFound()
	{
		// The web view fallback is shown only once Play services is reported missing.
		mMapWebView.setVisibility(View.VISIBLE);
		if(mScheduleStop != null)
		{
			mMapWebView.loadStopsLocation(mScheduleStop);
		}
		else
		{
			mMapWebView.loadStopsLocation(mTripDetail, mCurrentStopIndex);
		}
        mMapWebView.enableShowInfoWindow();
        mCurrentUsableMap = mMapWebView;
        validateStopLocation();
	}

	@Override
	public void onGooglePlayServicesUpdateNeeded()
	{
		// onCreateDialog() turns the dialog ID given here into the Play services update dialog.
		startDialogBox(null, null, 285212928, null, null);
	}

    private void validateStopLocation()
    {
        // Lists the names of the stops with invalid locations in a one-button warning.
        if (mCurrentUsableMap.hasInvalidLocationStop())
        {
            String content = getString(R.string.trip_stop_map_with_insufficient_location_prompt,
                    Arrays.toString(mCurrentUsableMap.getInvalidateLocationStopsName()));
            startDialogBox(getString(R.string.msg_warn_txt), content, IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        }
    }

    @Override
    public Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 285212928:
                // Built by the CountDownDialog created in onCreate().
                return mUpdateGooglePlayServicesDialog.createGooglePlayServices();
            default:
                return super.onCreateDialog(id);
        }
    }
	
}
