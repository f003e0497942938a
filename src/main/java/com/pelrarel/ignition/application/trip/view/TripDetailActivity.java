/*
 * Shows one trip's details: its title, the start, end, add-stop and suspend/resume buttons, the
 * stop list and a map. The trip comes from an intent extra or is looked up by ID. A refresh
 * broadcast or a finished status update reloads the data, updates the list, buttons and map, and
 * closes the screen if the trip is gone. Each status change goes through a confirmation activity;
 * its result starts UpdateTripStatusWorker, and the worker's reply comes back through
 * processFeedback. The map callbacks pick either the Google map fragment or the web view as
 * mCurrentUsableMap, and refreshScreen and the stop-location check then use that map.
 */
package com.pelrarel.ignition.application.trip.view;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.trip.view.adapter.StopCategoryListAdapter;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.ignition.application.trip.worker.UpdateTripStatusWorker;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.CountDownDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

import java.util.Arrays;
import java.util.UUID;

/**
 * Displays a Trip's details: its title, the trip action buttons, a map
 * and the list of its Stops.
 */
public class TripDetailActivity extends TitleBarActivity
        implements View.OnClickListener, IFeedbackSink,IOnMapFragmentInteractionListener
{

    /**
     * Extra naming the trip to load from the database; initData reads it only when no TripDetail
     * extra is present.
     */
    public static final String INTENT_KEY_TRIP_ID = "com.pelrarel.ignition.application.trip.view.TripDetailActivity.INTENT_KEY_TRIP_ID";
    /**
     * Serialized TripDetail extra; when present it takes precedence over INTENT_KEY_TRIP_ID and is
     * used as passed.
     */
    public static final String INTENT_KEY_TRIP_DETAIL = "com.pelrarel.ignition.application.trip.view.TripDetailActivity.INTENT_KEY_TRIP_DETAIL";
    /**
     * Boolean extra, false when absent; when true every action button is disabled and stops open
     * read-only.
     */
    public static final String INTENT_KEY_IS_NEW_TRIP = "com.pelrarel.ignition.application.trip.view.TripDetailActivity.INTENT_KEY_IS_NEW_TRIP";
    
    private static final String LOG_TAG = "TripDetailActivity";

    /**
     * Request codes for the confirmation activities; onActivityResult maps each to the new status
     * sent to the worker (start 3, end 6, suspend 5, resume 2 or 3).
     */
    private static final int REQUEST_CONFIRM_TRIP_START = 1;
    private static final int REQUEST_CONFIRM_TRIP_END = 2;
    private static final int REQUEST_CONFIRM_TRIP_SUSPEND = 3;
    private static final int REQUEST_CONFIRM_TRIP_RESUME = 4;
    
    /**
     * Generated once per class load, so showWaitScreen and finishView in processFeedback refer to
     * the same wait view.
     */
    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    // Set when the route disappears from the database while a dialog is showing
    private boolean mIsRouteCompleteByHost = false;
    
    /**
     * Copied from the trip in initData; group type 1 keeps this screen open when the trip
     * disappears and makes a resume go straight to in progress (3).
     */
    private int mRouteTabGroupType = 0;
    
    private TripApplication mTripApplication;
    
    /**
     * Map view used when Google Play services are available; onMapLoaded makes it the current map.
     */
    private CustomSupportMapFragment mMapFragment;

    /**
     * Null until onMapLoaded or onGooglePlayServicesNotFound sets it to the fragment or the web
     * view; refreshScreen checks for null before using it.
     */
    private ITripMap mCurrentUsableMap;
    
    // Controls
    private TextView mTripTitleTextView;
    private Button mStartTripButton;
    private Button mEndTripButton;
    private Button mAddNewStopButton;
    private Button mSuspendResumeButton;
    private ListView mStopsListView;
    private MapWebView mMapWebView;
    private ScrollView mScrollContentView;
    
    // State Variables
    private TripDetail mTripDetail;

    private String mTripId;
    private boolean mIsNewTrip;
    
    private IntentFilter mRefreshScreenIntentFilter;
    /**
     * Set only when a resume is confirmed, passed to processUpdateTripStatusResult with the
     * worker's reply, then cleared in processFeedback.
     */
    private boolean mResumeFlag = false;
    
    // BroadcastReceiver that listens to Trip data update
    private BroadcastReceiver mRefreshScreenReceiver = new BroadcastReceiver()
    {
        // Refreshes for every matching broadcast unless it carries the stop-refresh flag set to
        // false; a broadcast without that extra still refreshes because the default is true.
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean isSyncStop = intent.getBooleanExtra("com.pelrarel.ignition.application.trip.TripApplication.STOP_DATA_REFRESHED", true);
            if (isSyncStop)
            {
            	refreshScreen();
            }
        }
    };    
    
    /**
     * Created at the end of onCreate; onCreateDialog uses it to build the dialog requested by
     * onGooglePlayServicesUpdateNeeded.
     */
    private CountDownDialog mUpdateGooglePlayServicesDialog;
    
    /**
     * The steps run in a fixed order: initData must load mTripDetail before initView and
     * initViewData read its status and stops, and the receiver is registered only after the filter
     * has been built in initData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Initial title bar
        String title = getString(R.string.trip_detail_name, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
        
        setContentView(R.layout.trip_detail_activity);	

        initData();
        // Without a trip there is nothing to show; returning before initView leaves mMapWebView
        // null, and onDestroy uses that to skip unregistering a receiver that was never
        // registered.
        if (mTripDetail == null)
        {
            finish();
            return;
        }
        initView();
        initViewData();
        initTitleBar(!mIsNewTrip, title, null);

        // From API 34 a context-registered receiver for non-system broadcasts must state its
        // export flag, so the three-argument overload is used there and the older overload below
        // that level.
        if (Build.VERSION.SDK_INT >= 34) {
            this.registerReceiver(mRefreshScreenReceiver, mRefreshScreenIntentFilter, Context.RECEIVER_EXPORTED);
        } else {
            this.registerReceiver(mRefreshScreenReceiver, mRefreshScreenIntentFilter);
        }
        
        mUpdateGooglePlayServicesDialog = new CountDownDialog(this, this);
    }

    /**
     * Each time the screen comes back it returns to the top of the scroll view, for example after
     * returning from a stop or map detail screen.
     */
    @Override
	protected void onResume()
	{
		super.onResume();
		mScrollContentView.smoothScrollTo(0, 0); // Scroll to top
	}

	@Override
    protected void onDestroy() 
    { 
    	// A null web view means onCreate finished early, before the receiver was registered, so
    	// only the base cleanup runs.
    	if (mMapWebView == null)
    	{
    	    super.onDestroy();
    	    return;
    	}
    	unregisterReceiver(mRefreshScreenReceiver);
	    
        // The web view is emptied and destroyed after the receiver is removed; no web view method
        // may be called after destroy(), so destroy() comes last, before the base class call.
        mMapWebView.clearHistory();
        mMapWebView.clearFormData();
        mMapWebView.loadUrl("about:blank");
        mMapWebView.destroyDrawingCache();
        mMapWebView.destroy();
        
        super.onDestroy();
    }
    
    /**
     * Start and end open confirmation activities whose answers arrive in onActivityResult under
     * the request code passed here; add-stop and suspend/resume are handled by helper methods.
     */
    @Override
    public void onClick(View view) {
    	if (view == mStartTripButton) {
            // Display confirmation dialog
            String title = getString(R.string.trip_detail_start_trip_text, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            String content = getString(R.string.trip_retrieve_by_routeId_confirm_trip_start_content, 
                mTripDetail.getRouteID(),TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            startConfirmActivityCannotGoBack(false, title, null, false, content, getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_TRIP_START);
        }
        else if (view == mEndTripButton) {
        	// Ending is offered only for an in-progress trip; for any other status the click does
        	// nothing.
        	if (this.mTripDetail.isInProgress()) {
                // Display confirmation dialog
                String title = getString(R.string.trip_detail_end_trip_text, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
                String content = null;
                
            	// The dialog text depends on whether every stop is completed, so the user sees
            	// that ending now leaves stops unfinished.
            	if (this.mTripDetail.areAllStopsCompleted()) {
                    content = getString(R.string.trip_detail_end_trip_dialog_content_all_stop_complete, 
                        this.mTripDetail.getRouteID(),TripApplication.getInstance().getLowerRouteTripStringByTripConfig());
            	} else {
                    content = getString(R.string.trip_detail_end_trip_dialog_content_un_complete_stop_exist, 
                        this.mTripDetail.getRouteID(),TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            	}
            	
                startConfirmActivityCannotGoBack(false, title, null, false, content, getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_TRIP_END);	
            }
        } else if (view == mAddNewStopButton) {
        	addUnplannedStop();
        } else if (view == mSuspendResumeButton) {
        	didClickSuspendResumeButton();
        }
	}

    /***************************************************************************
     * Model Methods
     **************************************************************************/
    private void initData()
    {
        // The filter's action is the one TripApplication broadcasts after trip data changes;
        // onCreate registers the receiver with it.
        mRefreshScreenIntentFilter = new IntentFilter("com.pelrarel.ignition.application.trip.TripApplication.REFRESH_TRIP_SCREEN_WITH_DATA_UPDATE");
        mTripApplication = TripApplication.getInstance();

        // Create trip objects based on ID passed in
        Intent intent = getIntent();
        // A serialized detail passed with the intent wins, and in that case mTripId stays null, so
        // refreshScreen never reloads that trip from the database.
        if (intent != null)
        {
            mIsNewTrip = intent.getBooleanExtra(INTENT_KEY_IS_NEW_TRIP, false);
            mTripDetail = (TripDetail)intent.getSerializableExtra(INTENT_KEY_TRIP_DETAIL);
            
            // Without a TripDetail extra, load the trip from the database by its ID
            if(mTripDetail == null)
            {
                mTripId = intent.getStringExtra(INTENT_KEY_TRIP_ID);
                mTripDetail = (TripDetail)mTripApplication.getTripById(mTripId);
            }
        }
        
        if(mTripDetail == null)
        {
            SysLog.error(SysLog.SL_MODULE_TRIP, LOG_TAG, 
                "Can not retrieve the trip extra from pre-activity by intent.", null);
        }
        else
        {
            // Only reached with a non-null trip; the group type is kept separately so the
            // finishing checks in refreshScreen and the dialog handlers still work after
            // mTripDetail becomes null.
            mRouteTabGroupType = mTripDetail.getGroupType();
        }
    }

    /**
     * Looks up the controls, sets the button labels from the trip configuration and wires the
     * click and touch listeners; it reads mTripDetail, so initData must have set it.
     */
    private void initView()
    {
        // Attach resources to controls
        mTripTitleTextView = (TextView)findViewById(R.id.trip_detail_trip_title_textview);
        mScrollContentView = (ScrollView)findViewById(R.id.trip_detail_main_scrollview);
        mStartTripButton = (Button)findViewById(R.id.trip_detail_start_trip_button);
        String btnName = getString(R.string.trip_detail_start_trip_text, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
        mStartTripButton.setText(btnName);
        
        mEndTripButton = (Button)findViewById(R.id.trip_detail_end_trip_button);
        btnName = getString(R.string.trip_detail_end_trip_text,TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
        mEndTripButton.setText(btnName);
        
        mAddNewStopButton = (Button)findViewById(R.id.trip_detail_add_new_stop_button);
        mSuspendResumeButton = (Button)findViewById(R.id.trip_detail_suspend_trip_button);
        mStopsListView = (ListView)findViewById(R.id.trip_detail_stops_listview);
        mMapWebView = (MapWebView)findViewById(R.id.trip_detail_trip_map_webview);
        // The map fragment comes from the layout; it gets its data only later, in initMapFragment,
        // after onMapLoaded.
        mMapFragment = (CustomSupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.trip_detail_trip_map_fragment);
        ImageView transparentMapView = (ImageView)findViewById(R.id.trip_detail_trip_map_transparent_view);
        
        mStartTripButton.setOnClickListener(this);
        mEndTripButton.setOnClickListener(this);
        mAddNewStopButton.setOnClickListener(this);
        // Only planned trips get the suspend/resume button; its label reads resume when the status
        // is 5 and suspend for any other status, and for unplanned trips the button is hidden.
        if (this.mTripDetail.isPlannedTrip()) {
            mSuspendResumeButton.setOnClickListener(this);
            // Status 5: suspended
            if (this.mTripDetail.getStatus() == 5) {
                btnName = getString(R.string.trip_detail_resume_trip_text, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            } else {
                btnName = getString(R.string.trip_detail_suspend_trip_text, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
            }
            mSuspendResumeButton.setText(btnName);
        } else {
        	mSuspendResumeButton.setVisibility(View.GONE);
        }
        
        // Planned trips label this button as adding an unplanned stop; unplanned trips use the
        // plain add-stop label.
        mAddNewStopButton.setText(this.mTripDetail.isPlannedTrip() ? R.string.trip_detail_add_unplanned_stop_text : R.string.trip_unplanned_route_add_stop_btn);
        // The transparent view over the map keeps the surrounding ScrollView from taking map
        // drags.
        transparentMapView.setOnTouchListener (new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View touchedView, MotionEvent event) {
				switch(event.getAction())
				{
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_MOVE:
					// Stops the ScrollView from intercepting while the finger is down or moving;
					// returning false lets the event go on to the map below.
					mScrollContentView.requestDisallowInterceptTouchEvent (true);
					return false;
				case MotionEvent.ACTION_UP:
					// Once the finger lifts, the ScrollView may intercept touches again; the event
					// is consumed.
					mScrollContentView.requestDisallowInterceptTouchEvent (false);
					return true;
				default:
					return true;
				}
			}
		});
        
    }
    
    /**
     * Fallback map used when Google Play services are missing; it becomes visible, is given the
     * trip's stops, and a tap opens the full map screen, as a tap on the map fragment does.
     */
    private void initMapWebView() {
        mMapWebView.setVisibility(View.VISIBLE);
        mMapWebView.loadStopsLocation(mTripDetail, -1);
        mMapWebView.setOnMapWebViewClick(new TripMapInterface.OnMapWebViewClickListener() {
			
			@Override
			public void onMapWebViewClick() {
				startTripMapDetailView();
			}
		});
    }

    /**
     * Tapping the Google map opens the same map detail screen as the web view; the fragment's
     * markers come from the trip's stops.
     */
    private void initMapFragment() {
    	mMapFragment.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
			
			@Override
			public void onMapClick(LatLng latLng) {
				startTripMapDetailView();
			}
		});
    	mMapFragment.setMarkerData(mTripDetail);
    }
    
    /**
     * Passes the whole trip as the marker data together with the new-trip flag, so the map screen
     * works on the same snapshot shown here.
     */
    private void startTripMapDetailView() {
    	
        Intent tripMapDetailIntent = new Intent(this, TripMapDetailActivity.class);
        tripMapDetailIntent.putExtra("com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_MARKERS_DATA", mTripDetail);
        tripMapDetailIntent.putExtra("com.pelrarel.ignition.application.trip.view.TripMapDetailActivity.INTENT_KEY_IS_NEW_ROUTE", mIsNewTrip);
        this.startActivity(tripMapDetailIntent);
    }

    /**
     * Fills the title, sets the buttons and creates the stop list adapter; refreshScreen later
     * reuses this adapter instead of creating a new one.
     */
    private void initViewData()
    {
        // Trip Title
        mTripTitleTextView.setText(getString(
        		R.string.trip_detail_trip_title_text, 
        		StringUtils.notNullStr(mTripDetail.getRouteID()), 
        		TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));
        
        // Buttons
        setButtonsStatus();
        
        // List of Stops
        StopCategoryListAdapter adapter = new StopCategoryListAdapter(this, mTripDetail);
        mStopsListView.setAdapter(adapter);
        mStopsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Each list row wraps its data in a TripCommonListItem; rows whose data is null
                // are ignored and open nothing.
                TripCommonListItem item = (TripCommonListItem)mStopsListView.getAdapter().getItem(position);
                StopDetail stop = (StopDetail)item.getData();

                // Only items holding stop data open the Stop detail screen
                if (stop != null)
                {
                    Intent stopDetailIntent = new Intent(TripDetailActivity.this, StopDetailActivity.class);

                    // For a new trip the stop and its trip are passed as serialized objects and
                    // opened read-only; otherwise only an ID is passed, the stop ID for planned
                    // stops and the unplanned UUID for others.
                    if(mIsNewTrip)
                    {
                        stopDetailIntent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_STOP_DETAIL", stop);
                        stopDetailIntent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_TRIP_DETAIL", stop.getTrip());
                        stopDetailIntent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_IS_READONLY", true);
                    }
                    else
                    {
                        stopDetailIntent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_STOP_ID", stop.isPlannedStop() ? stop.getStopId() : stop.getUnplannedUUID());
                        stopDetailIntent.putExtra("com.pelrarel.ignition.application.trip.view.StopDetailActivity.INTENT_KEY_IS_UPLANNED_STOP", stop.isPlannedStop());
                    }
                    
                    startActivity(stopDetailIntent);
                }
            }
        });
    }

    /**
     * Enables buttons from the trip status; a new trip or a trip missing from the database gets
     * every button disabled, and statuses 1 and 4 leave the buttons as they were.
     */
    private void setButtonsStatus()
    {
        // Start/End Trip Button properties
    	if (this.mIsNewTrip) {
    		// A new trip has no actions yet, so every button is disabled whatever its status.
    		mStartTripButton.setEnabled(false);
    		mEndTripButton.setEnabled(false);
    		mAddNewStopButton.setEnabled(false);
    		mSuspendResumeButton.setEnabled(false);
    	}
    	else
    	{
    		if(this.mTripDetail == null)
    		{
    			Logger.get().i(LOG_TAG, "refreshScreen() - Trip is no longer in the database.");
                mStartTripButton.setEnabled(false);
                mEndTripButton.setEnabled(false);
        		mAddNewStopButton.setEnabled(false);
        		mSuspendResumeButton.setEnabled(false);
    		}
    		else
    		{
		    	// Statuses handled: 2 queued, 3 in progress, 5 suspended, 6 completed; any other
		    	// value except 1 and 4 disables every button and is logged.
		    	switch (this.mTripDetail.getStatus()) {
		            case 1:
		            case 4:
		                // Buttons keep their current state
		                break;
		                
		            case 3: // in progress
		                mStartTripButton.setEnabled(false);
		                mEndTripButton.setEnabled(true);
		        		mAddNewStopButton.setEnabled(true);
		        		mSuspendResumeButton.setEnabled(true);
                        mSuspendResumeButton.setText(getString(R.string.trip_detail_suspend_trip_text,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));
		                break;
		                
		            case 2: // queued
		                mEndTripButton.setEnabled(false);
		                mAddNewStopButton.setEnabled(false);
		                // If another trip is active then disable Start button.  Otherwise, enable it.
		                if (mTripApplication.getActiveTrip() != null)
		                	mStartTripButton.setEnabled(false);
		                else
		                	mStartTripButton.setEnabled(true);
		                
		        		// A queued trip can be suspended but not ended or given new stops; start
		        		// is enabled only when no other trip is active.
		        		mSuspendResumeButton.setEnabled(true);
		                mSuspendResumeButton.setText(getString(R.string.trip_detail_suspend_trip_text,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));
		                break;
		                
			        case 5: // suspended
			                mStartTripButton.setEnabled(false);
			                mEndTripButton.setEnabled(false);
			        		mAddNewStopButton.setEnabled(false);
			        		mSuspendResumeButton.setEnabled(true);
			                mSuspendResumeButton.setText(getString(R.string.trip_detail_resume_trip_text,TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));
			                break;     
                    case 6: // completed
                            mStartTripButton.setEnabled(false);
                            mEndTripButton.setEnabled(false);
                    		mAddNewStopButton.setEnabled(false);
                    		mSuspendResumeButton.setEnabled(false);
                            break;
		                
		            // Unknown statuses fail closed: all four buttons are disabled before the value
		            // is logged.
		            default:
		                mStartTripButton.setEnabled(false);
		                mEndTripButton.setEnabled(false);
		        		mAddNewStopButton.setEnabled(false);
		        		mSuspendResumeButton.setEnabled(false);
		                SysLog.debug(
		                        SysLog.SL_MODULE_TRIP,
		                        LOG_TAG,
		                        String.format("Method setButtonsStatus: A route has unknown status: %s", this.mTripDetail
		                                .getStatus()));        		
                }
    		}
    	}
    }

    /**
     * Called from the broadcast receiver and after each status update; it reloads the trip when an
     * ID is known, then updates the stop list, buttons and map.
     */
    private void refreshScreen()
    {
        // mTripId is read from the intent only when no TripDetail extra was passed; a trip opened
        // from a TripDetail extra keeps that detail. A null lookup result is handled as a trip no
        // longer in the database.
        if (mTripId != null)
            mTripDetail = (TripDetail)mTripApplication.getTripById(mTripId);
        if(mTripDetail == null)
        {
            // The trip is no longer stored: finish now, or after the showing dialog is dismissed
            if(mDialog != null && mDialog.isShowing())
            {
                mIsRouteCompleteByHost = true;
            }
            else if(mRouteTabGroupType != 1)
            {
                finish();
            }

            return;
        }

        // The adapter exists only after initViewData, so a refresh arriving before that changes
        // neither the list nor the buttons.
        if(mStopsListView != null)
        {
            if(mStopsListView.getAdapter() != null)
            {
                StopCategoryListAdapter adapter = (StopCategoryListAdapter)mStopsListView.getAdapter();
                adapter.setData(mTripDetail);
                adapter.notifyDataSetChanged();
                
                // Buttons
                setButtonsStatus();
            }
        }        

        // refresh map information for editable mTripDetail
        if (Config.getInstance().getTripModule().isAllowMapping() && mCurrentUsableMap != null) {
        	// mCurrentUsableMap is set only in onMapLoaded or onGooglePlayServicesNotFound, so a
        	// refresh that arrives before either callback skips the map update.
        	// The stop count is read before the map is updated so that a newly added stop can be
        	// detected below.
        	final int oldStopCount = mCurrentUsableMap.getStopsCount();
        	// Only the map currently in use is updated; the other map is left as it was.
        	if (mCurrentUsableMap == mMapFragment) {
        		mMapFragment.updateMapView(mTripDetail);
        	} else if (mCurrentUsableMap == mMapWebView) {
        		mMapWebView.updateMapView(mTripDetail);
        	}
        	
            // The warning appears only when the trip gained stops, for example a map holding 3
            // stops and a trip that now has 4; a refresh that leaves the count the same shows no
            // dialog.
            if (oldStopCount < mTripDetail.getStopsCount()) {
                if (mCurrentUsableMap.hasInvalidLocationStop()) {
                    // give warning for trip map page
                    String warning = getString(R.string.trip_stop_map_with_insufficient_location_prompt, 
                        Arrays.toString(mCurrentUsableMap.getInvalidateLocationStopsName()));
                    startDialogBox(
                        getString(R.string.system_state_warn), 
                            warning,
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                }
            }
        }
    }

    /***************************************************************************
     * View Methods
     **************************************************************************/
    @Override
    protected void processAlertDialogOneButton()
    {
        // Finish if the route disappeared while the dialog was showing
        if(mIsRouteCompleteByHost && mRouteTabGroupType != 1)
        {
            // Together with refreshScreen this delays closing until the user has dismissed the
            // dialog; group type 1 never closes here.
            finish();
        }
    }
    
    /**
     * Same deferred close as processAlertDialogOneButton, for the confirmation one-button dialog.
     */
    @Override
    protected void processConfirmOneButtonDialog()
    {
        // Finish if the route disappeared while the dialog was showing
        if(mIsRouteCompleteByHost && mRouteTabGroupType != 1)
        {
            finish();
        }
    }

    /**
     * An unplanned stop can be added only to an in-progress trip and only when no stop is in
     * progress; otherwise a warning is shown instead.
     */
    private void addUnplannedStop()
    {
    	// Any trip that is not in progress, such as a queued or suspended one, gets the warning
    	// that stops cannot be added yet.
    	if (!this.mTripDetail.isInProgress()) {
            startDialogBox(
                getString(R.string.system_state_warn), 
                getString(R.string.trip_add_unplanned_stop_with_queued_stop_prompt,TripApplication.getInstance().getLowerRouteTripStringByTripConfig()), 
                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
    	} else if (TripApplication.getInstance().hasStopsInProgress()) {
            startDialogBox(
                getString(R.string.system_state_warn), 
                getString(R.string.trip_add_unplanned_stop_within_inprogress_stop), 
                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON,
            getString(R.string.btn_ok), 
                null);    		    		
    	}
    	else {    	
    		// Hands over mTripId as the trip SID; the new stop then appears through a refresh
    		// broadcast or onResume.
    		Intent unplannedStopIntent = new Intent(this, AddUnplannedStopActivity.class);
    		unplannedStopIntent.putExtra("com.pelrarel.ignition.application.trip.view.TRIP_SID_OF_UNPLANNED_STOP", this.mTripId);
    		startActivity(unplannedStopIntent); 
    	}
    }
    
    /**
     * Each confirmed request sends the trip's SID for planned trips or its actual SID for
     * unplanned ones, together with the target status and the current status; a negative answer
     * does nothing.
     */
    @Override
    // This method should be fired when one of the Yes / No buttons is clicked on the confirmation dialogs
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode)
        {
        case REQUEST_CONFIRM_TRIP_START:
            // If Yes clicked then call method to start Trip.  Otherwise, exit.
            if (resultCode == RESULT_OK) {
                // Display wait view, start the worker, and then exit
            	sendUpdateTripStatusRequest(this.mTripDetail.isPlannedTrip() ? this.mTripDetail.getSID() : this.mTripDetail.getActualSID(),(byte) 3, this.mTripDetail.isPlannedTrip(), this.mTripDetail.getStatus());
            }
            break;
            
        case REQUEST_CONFIRM_TRIP_END:
            // If Yes clicked then call method to end Trip.  Otherwise, exit.
            if (resultCode == RESULT_OK) {
                // Display wait view, start the worker, and then exit
            	sendUpdateTripStatusRequest(this.mTripDetail.isPlannedTrip() ? this.mTripDetail.getSID() : this.mTripDetail.getActualSID(),(byte) 6, this.mTripDetail.isPlannedTrip(),this.mTripDetail.getStatus());
            }
            break;
            
        case REQUEST_CONFIRM_TRIP_SUSPEND:
            // If Yes clicked then call method to suspend Trip.  Otherwise, exit.
            if (resultCode == RESULT_OK) {
                // Display wait view, start the worker, and then exit
            	sendUpdateTripStatusRequest(this.mTripDetail.isPlannedTrip() ? this.mTripDetail.getSID() : this.mTripDetail.getActualSID(),(byte) 5, this.mTripDetail.isPlannedTrip(),this.mTripDetail.getStatus());
            }
            break;
           
        case REQUEST_CONFIRM_TRIP_RESUME:
            // If Yes clicked then call method to resume Trip.  Otherwise, exit.
            if (resultCode == RESULT_OK) {
                // Display wait view, start the worker, and then exit
            	mResumeFlag = true;
            	// Group type 1 resumes to in progress (3), any other to queued (2)
            	int newStatus = 2;
            	// Worked case: a suspended trip with group type 1 resumes with status 3 (in
            	// progress), while any other group type sends 2 (queued).
            	if(mTripDetail.getGroupType() == 1)
            	{
            		newStatus = 3;
            	}
                sendUpdateTripStatusRequest(this.mTripDetail.isPlannedTrip() ? this.mTripDetail.getSID() : this.mTripDetail.getActualSID(),(byte)(newStatus), this.mTripDetail.isPlannedTrip(),this.mTripDetail.getStatus());
            }
            break;
            
        default:
            break;  
        }
    }

    /**
     * The wait screen opened here stays up until processFeedback closes it through the same
     * WAIT_SCREEN_VIEW_ID; the worker reports back through this activity as its feedback sink.
     */
    private void sendUpdateTripStatusRequest(long tripID, byte tripNewStatus, boolean isPlannedTrip,byte currentTripStatus)
    {
        showWaitScreen(getString(R.string.trip_update_trip_status_wait_view_prompt, "", TripApplication.getInstance().getLowerRouteTripStringByTripConfig()), WAIT_SCREEN_VIEW_ID);
        new UpdateTripStatusWorker(tripID, tripNewStatus, isPlannedTrip,currentTripStatus, this).execute();
    }
    
    /**
     * Worker callback: the target string tells which status the reply belongs to, and
     * TripApplication turns the HTTP response into an optional error message. target must not be
     * null because equals is called on it.
     */
    @Override
    public int processFeedback(final int flag, final String target,final boolean bool, final Object feedback)
    {        
        String message = null;
        
        if (target.equals("UpdateTripStatusWorker.UPDATE_TRIP_STATUS_IN_PROGRESS_FEEDBACK"))
        {
            message = mTripApplication.processUpdateTripStatusResult((HttpResponse)feedback, (byte) 3, mTripDetail,mResumeFlag);
        }
        
        else if (target.equals("UpdateTripStatusWorker.UPDATE_TRIP_STATUS_COMPLETE_FEEDBACK")) {
            message = mTripApplication.processUpdateTripStatusResult((HttpResponse)feedback, (byte) 6, mTripDetail,mResumeFlag);
        }
        
        else if(target.equals("UpdateTripStatusWorker.UPDATE_TRIP_STATUS_QUEUED_FEEDBACK")){
        	message = mTripApplication.processUpdateTripStatusResult((HttpResponse)feedback, (byte) 2, mTripDetail,mResumeFlag);
        }
        
        else if(target.equals("UpdateTripStatusWorker.UPDATE_TRIP_STATUS_SUSPEND_FEEDBACK")){
        	message = mTripApplication.processUpdateTripStatusResult((HttpResponse)feedback, (byte) 5, mTripDetail,mResumeFlag);
        }
        
        // A null message means nothing to report; only a non-null one is shown as a warning
        // dialog.
        if (message != null)
            startDialogBox(
                getString(R.string.system_state_warn), 
                message, 
                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        
        // refreshScreen returns early when the trip has vanished and sets the buttons only when
        // the list has an adapter; calling setButtonsStatus here still updates them, disabling all
        // when mTripDetail is null.
        refreshScreen();
        this.setButtonsStatus();
        
        // The resume flag is cleared after the reply has been processed, so a later suspend or end
        // reply is not treated as a resume.
        if (mResumeFlag)
        {
        	mResumeFlag = false;
        }
        
        // Runs for every target, including unknown ones, so the wait screen never stays open after
        // a reply.
        AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
        
        return 0;
    }
   
    /**
     * A suspended trip (status 5) resumes, any trip not completed suspends, and a completed trip
     * only has its buttons re-synced, which disables this one.
     */
    private void didClickSuspendResumeButton() {
    	if (this.mTripDetail.getStatus() == 5) {
    		// Resume route
			resumeRoute();
    	} else if (!this.mTripDetail.isCompleted()) {
    		// Suspend Route
    		suspendRoute();
    	} else {
            // Reached only for a completed trip, where setButtonsStatus disables every action.
            setButtonsStatus();
    	}
    }
    
	/**
	 * The answer arrives in onActivityResult under REQUEST_CONFIRM_TRIP_RESUME.
	 */
	private void resumeRoute() {
        // Display confirmation dialog if Yes then resume the route; otherwise exit
        String title = getString(R.string.trip_detail_resume_trip_text, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
        String content = getString(R.string.trip_detail_resume_trip_content, this.mTripDetail.getRouteID(),TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
        startConfirmActivityCannotGoBack(false, title, null, false, content, getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_TRIP_RESUME);
	}    
    
	/**
	 * The answer arrives in onActivityResult under REQUEST_CONFIRM_TRIP_SUSPEND.
	 */
	private void suspendRoute() {
        // Display confirmation dialog if Yes then suspend the route; otherwise exit
        String title = getString(R.string.trip_detail_suspend_trip_text, TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
        String content = getString(R.string.trip_retrieve_by_routeId_confirm_trip_suspend_content, this.mTripDetail.getRouteID(),TripApplication.getInstance().getUpperRouteTripStringByTripConfig());
        startConfirmActivityCannotGoBack(false, title, null, false, content, getString(R.string.btn_yes), getString(R.string.btn_no), REQUEST_CONFIRM_TRIP_SUSPEND);
	}

	/**
	 * Called only after a map callback has set mCurrentUsableMap, so the map is non-null here; it
	 * warns once when the map first loads, whereas refreshScreen warns only after stops are added.
	 */
	private void validateStopLocation() {
        if (mCurrentUsableMap.hasInvalidLocationStop()) {
            // give warning for trip map page
            String warning = getString(R.string.trip_stop_map_with_insufficient_location_prompt, 
                Arrays.toString(mCurrentUsableMap.getInvalidateLocationStopsName()));
            startDialogBox(
                getString(R.string.msg_warn_txt), 
                warning,
                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
        }
	}
	
    /**
     * Google map path: when mapping is allowed the frame is shown, the fragment is wired and made
     * the current map before its stop locations are checked; otherwise the whole map area is
     * hidden.
     */
    @Override
	public void onMapLoaded() {
    	FrameLayout mapFrameLayout = (FrameLayout)findViewById(R.id.trip_detail_map_frame_layout);
    	if (Config.getInstance().getTripModule().isAllowMapping()) {
            mapFrameLayout.setVisibility(View.VISIBLE);
            initMapFragment();
	        mCurrentUsableMap = mMapFragment;
	        validateStopLocation();
    	} else {
    		mapFrameLayout.setVisibility(View.GONE);
    	}
	}

	/**
	 * Fallback when Google Play services are missing: the web view becomes the current map when
	 * mapping is allowed, and the map area is hidden when it is not.
	 */
	@Override
	public void onGooglePlayServicesNotFound() {
    	FrameLayout mapFrameLayout = (FrameLayout)findViewById(R.id.trip_detail_map_frame_layout);
    	if (Config.getInstance().getTripModule().isAllowMapping()) {
	        initMapWebView();
	        mCurrentUsableMap = mMapWebView;
	        validateStopLocation();
    	} else {
    		mapFrameLayout.setVisibility(View.GONE);
    	}
	}
    
    /**
     * The same dialog ID is handled by onCreateDialog, which builds the dialog from
     * mUpdateGooglePlayServicesDialog.
     */
    @Override
    public void onGooglePlayServicesUpdateNeeded() {
    	startDialogBox(null, null, 285212928, null, null);
    }
    
    /**
     * Only the dialog ID used by onGooglePlayServicesUpdateNeeded gets the custom dialog; every
     * other ID goes to the base class.
     */
    @Override 
    public Dialog onCreateDialog(int id) 
    {
        // 285212928: Google Play services update dialog
        if (id == 285212928)
        {
        	return mUpdateGooglePlayServicesDialog.createGooglePlayServices();
        }
        else
        {
        	return super.onCreateDialog(id);
        } 
    }
}
