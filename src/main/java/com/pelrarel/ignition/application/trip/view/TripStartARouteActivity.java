/*
 * Asks the user whether to start one of the accepted routes and returns the chosen route to the
 * caller. onCreate takes the route list from the static AcceptedRoutesManager, then builds an
 * expandable list with single selection. Tapping a trip header or a stop opens a detail screen,
 * and the stop screen is read-only. The Yes button stays disabled until a selector is clicked,
 * then returns the first selected route. No returns the same result code with a null route. The
 * back key and the menu key are swallowed, so the screen closes only through Yes or No.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.view.adapter.RoutesListAdapter;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

import java.io.Serializable;
import java.util.List;

public class TripStartARouteActivity extends TitleBarActivity {
	/**
	 * Read in onCreate before the layout is built; the adapter is given this same list reference.
	 */
	private List<ITripDetail> acceptedRoutes; 
  private RoutesListAdapter mRouteListViewAdapter;
  	
  private Button mYesButton;
  
  /**
   * Both Yes and No finish with this code, so callers tell them apart by whether
   * INTENT_DATA_STARTED_ROUTE holds a route or null.
   */
  public static final int RESULT_CODE_STARTED_ROUTE = 1;
  public static final String INTENT_DATA_STARTED_ROUTE = "com.pelrarel.ignition.application.trip.view.startedRoute";
	
  @Override
  protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      acceptedRoutes = TripRetrieveRoutesActivity.AcceptedRoutesManager.getAcceptedRoutes();
      setContentView(R.layout.trip_assigned_route_start);
      initialize();
  }
  
  private void initialize() {
  	initTitleBar(false, getString(R.string.trip_retrieve_route_title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()), 0);
      setIsMenuVisible(false);
      
      initializeListTitle();
      initializeListView();
      initializeYesButton();
      initializeNoButton();
  }
  
  private void initializeListTitle() {
  	TextView title = (TextView)findViewById(R.id.trip_assigned_route_list_title);
  	title.setText(getString(R.string.trip_do_you_want_to_start_a_route, TripApplication.getInstance().getLowerRouteTripStringByTripConfig()));
  }
  
  private void initializeListView() {
  	
  	// Child-row callbacks open detail screens on top of this one without finishing it.
  	mRouteListViewAdapter = new RoutesListAdapter(this, acceptedRoutes, new RoutesListAdapter.OnTripChildListItemClickListener() {
          	
				@Override
				public void onChildListTripStopsClick(int groupPosition, ITripDetail trip,
						StopDetail stop) {
					Intent intent = new Intent(getApplicationContext(), StopDetailActivity.class);
					intent.putExtra(StopDetailActivity.INTENT_KEY_STOP_DETAIL, stop);
					intent.putExtra(StopDetailActivity.INTENT_KEY_TRIP_DETAIL, trip);
					intent.putExtra(StopDetailActivity.INTENT_KEY_IS_READONLY, true);
					startActivity(intent);
				}
				
				// The add-stop button does nothing on this screen.
				@Override
				public void onChildListAddStopButtonClick(ITripDetail trip) {	
				}

				@Override
				public void onChildListTripHeaderClick(int groupPosition,
						int position, ITripDetail trip) {
					Intent intent = new Intent(getApplicationContext(), TripDetailActivity.class);
					intent.putExtra(TripDetailActivity.INTENT_KEY_IS_NEW_TRIP, true);
					intent.putExtra(TripDetailActivity.INTENT_KEY_TRIP_DETAIL, trip);
					startActivity(intent);
				}
			});
  	// Any selector click enables Yes, and nothing here disables it again, so the Yes handler
  	// checks the selection itself.
  	mRouteListViewAdapter.setOnClickSelectorListener(new RoutesListAdapter.OnClickSelectorListener()
		{
			@Override
			public void onClickSelector(View clickView, int position, boolean multipleSelector)
			{
				mYesButton.setEnabled(true);
			}
		});
  	// Single-selection mode; the Yes handler still reads only index 0 of the selected list.
  	mRouteListViewAdapter.setIsMultipleSelector(false);
  	
      ExpandableListView routeList = (ExpandableListView) findViewById(R.id.trip_route_list);
      routeList.setAdapter(mRouteListViewAdapter);
      
      // With no group-click listener, group rows keep the list's default expand and collapse
      // handling.
      routeList.setOnGroupClickListener(null);
  }
  
  private void initializeYesButton() {
  	mYesButton = (Button)findViewById(R.id.btn_yes);
  	mYesButton.setEnabled(false);
      mYesButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
          	List<ITripDetail> selectedRoutes = mRouteListViewAdapter.getSelectedRoutes();
         		// A null or empty selection yields RESULT_CANCELED instead of
         		// RESULT_CODE_STARTED_ROUTE.
         		if (selectedRoutes != null && !selectedRoutes.isEmpty()) {
          		ITripDetail startedRoute = selectedRoutes.get(0);
          		Intent intent = new Intent();
          		intent.putExtra(INTENT_DATA_STARTED_ROUTE, startedRoute);
          		TripStartARouteActivity.this.setResult(RESULT_CODE_STARTED_ROUTE, intent);
          	}
          	else {
              	TripStartARouteActivity.this.setResult(RESULT_CANCELED);
          	}          	
              finish();
          }
      });
  }
  
  private void initializeNoButton() {
  	Button btnNo = (Button)findViewById(R.id.btn_no);
  	btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// The cast chooses the Serializable overload of putExtra, because a bare null
				// would be ambiguous; the extra is present but null, which marks "no route".
				intent.putExtra(INTENT_DATA_STARTED_ROUTE, (Serializable)null);
				TripStartARouteActivity.this.setResult(RESULT_CODE_STARTED_ROUTE, intent);
				finish();
			}
		});
  }
  
  /**
   * The empty body blocks the back key.
   */
  @Override
  public void onBackPressed() {
  }
  
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {          
      // The menu key is consumed; every other key goes to the default handling.
      if(keyCode == KeyEvent.KEYCODE_MENU)
      {
          return true;
      }
      
      return super.onKeyDown(keyCode, event);
  }
}
