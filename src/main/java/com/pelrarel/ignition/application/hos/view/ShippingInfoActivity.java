/*
 * Shows a three-entry option list for entering the current day's manifest numbers, route numbers
 * and shipper/commodity, and opens AddShippingInfoActivity with a shipper type for the chosen
 * entry. onCreate builds the list once through initialize, and every onResume rebuilds each
 * entry's text from ShippingList, keeping only records whose local date matches the current day
 * under the driver session's start-of-day hour. A static reference keeps one live instance: a
 * second instance finishes at once, and onDestroy clears the reference only for its owner. Whether
 * the user may leave (back key, home button, menu) depends on the allow-exit and from-login extras
 * and on whether any shipping records exist.
 */
package com.pelrarel.ignition.application.hos.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.Shipping;
import com.pelrarel.ignition.application.hos.ShippingList;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.common.PackageHelper;
import com.pelrarel.ignition.common.Roadnet;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ShippingInfoActivity extends BaseHOSTitleBarActivity implements AdapterView.OnItemClickListener
{
    private static final String LOG_TAG = ShippingInfoActivity.class.getSimpleName();

    /**
     * Boolean extra read in onCreate that defaults to true; when false, the back key only closes
     * the screen once shipping records exist, the menu is hidden and a different title string is
     * used.
     */
    public final static String INTENT_ALLOW_EXIT = "com.xrs.application.hos.shipping.allow_exit";
    /**
     * Boolean extra; when true, onResume leaves the home button as it is even though exit is not
     * allowed.
     */
    public final static String INTENT_IS_FROM_LOGIN = "com.xrs.application.hos.shipping.is_from_login";

	/**
	 * Item ids for the three options; onItemClick maps them to shipper types 1, 2 and 3, and
	 * updateOptionList sorts records by the same numbers (2 is route, 3 is shipper, anything else
	 * counts as manifest).
	 */
	private static final int OPT_INPUT_MANIFEST = 0;
	private static final int OPT_INPUT_ROUTE_NUMBER = 1;
	private static final int OPT_INPUT_SHIPPER = 2;
	
	private static final UUID SAVING_SHIPPING_INFO_WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
	
	private List<OptionListItem> mOptList;

	private OptionListAdapter mOptionListAdapter;
	
	/**
	 * Comma-joined texts shown as each option's data; they are still null when initialize builds
	 * the items and are only filled by the first updateOptionList in onResume.
	 */
	private String mManifest;
	private String mRouteNumber;
	private String mShipperAndCommodity;
	
	/**
	 * Passed to isSameDate so the day boundary for filtering records follows the driver session's
	 * start of day rather than a fixed hour.
	 */
	private int mDayStartHour;
	
	private boolean mAllowExit = true;
	
	private boolean mIsFromLogin;
	// Singleton instance
	private static Activity mActiveInstance = null;
	

	
	// ---------------------------------------------------------------------------------------------------------------------------------
	// -- Override methods
	// ---------------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_option_list);
		
		/* Ensure that only one copy of this activity is always active.
		 * If the first screen is already active this new activity will
		 * automatically finish itself.
		 */
		if (mActiveInstance != null)
		{
			this.finish();
			return;
		}
		mActiveInstance = this;
		
		Intent intent = getIntent();
		// Read before initialize and the first onResume, because updateOptionList uses it to
		// decide which records belong to the current day.
		mDayStartHour = LoginApplication.getInstance().getActiveDriverSession().getActiveStartOfDay();
		mAllowExit = intent.getBooleanExtra(INTENT_ALLOW_EXIT, mAllowExit);
        mIsFromLogin = intent.getBooleanExtra(INTENT_IS_FROM_LOGIN, false);
		
		// The title string depends on whether exit is allowed.
		String title = getString(mAllowExit ? R.string.hos_list_option_shipping_info_title : R.string.hos_list_option_shipping_info_menu);
		initTitleBar(mAllowExit, title, null);
		initialize();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		// Recomputed on each resume so records added while another screen was in front show up in
		// the list.
		updateOptionList();

        // Only in the mandatory case not reached from login is the home button tied to the
        // records: it stays hidden until at least one shipping record exists.
        if (!mAllowExit && !mIsFromLogin)
        {
            // Disable HOME button if needed
            if (ShippingList.getInstance().hasShippingInfoRecords())
            {
                showHomeButton();
            }
            else
            {
                hideHomeButton();
            }
        }
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The back key is always consumed (returns true) even when the screen does not finish, so
		// the system cannot close it while records are still required.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			// Only allow the user to go back to the previous screen if we have shipping records
			if (mAllowExit || ShippingList.getInstance().hasShippingInfoRecords())
			{
				finish();
			}
			
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id)
	{
		OptionListItem item = mOptList.get(position);
		Intent intent;

		// With Roadnet integration the route option switches to the Roadnet package instead of
		// opening the entry screen, and this is checked before the availability test.
		if (IgnitionGlobals.isRoadnetMobileIntegrationEnabled() && item.getItemId() == OPT_INPUT_ROUTE_NUMBER )
		{
			Logger.get().d(LOG_TAG, "Starting Roadnet Mobile...");
			PackageHelper.switchToPackage(Roadnet.getPackageName(), this);
			return;
		}

		// Unavailable items show their stored reason title and message instead of opening the
		// entry screen; in initialize only the route item is marked unavailable, when trip
		// management is on and Roadnet integration is off.
		if (!item.isAvailable())
		{
			startConfirmActivityCannotGoBack(ShippingList.getInstance().hasShippingInfoRecords(), item.getNotAvailableReasonTitle(), null, true,
			item.getNotAvailableReasonMessage(), null, null, -1);
			return;
		}

		intent = new Intent(this, AddShippingInfoActivity.class);
		int shipperType;
		// The shipper type sent to AddShippingInfoActivity matches the record types
		// updateOptionList groups by, e.g. route number becomes 2.
		switch (item.getItemId())
		{
			case OPT_INPUT_MANIFEST:
				shipperType = 1;
				intent.putExtra("shipper_type", shipperType);
				break;
	        case OPT_INPUT_ROUTE_NUMBER:
	        	shipperType = 2;
	        	intent.putExtra("shipper_type", shipperType);
	            break;
	        case OPT_INPUT_SHIPPER:
	        	shipperType = 3;
	        	intent.putExtra("shipper_type", shipperType);
	        	break;
	        // Any id outside the three options starts nothing.
	        default:
	            return;
	    }
	    
		// Pass along extras that were passed into us
		intent.putExtra("com.xrs.application.addshipping.allow_exit", mAllowExit);
	    
	    startActivity(intent);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// A duplicate that finished in onCreate never became mActiveInstance, so this check keeps
		// its destruction from clearing the real instance's reference.
		if (mActiveInstance == this)
		{
			mActiveInstance = null;
		}
	}
	
	// ---------------------------------------------------------------------------------------------------------------------------------
	// -- Private helper methods
	// ---------------------------------------------------------------------------------------------------------------------------------
	private void initialize()
	{
		// option list
		mOptList = new ArrayList<>();
		OptionListItem option;
		// The option variable is reused: it first holds the manifest item and later the shipper
		// item.
		option = new OptionListItem(OPT_INPUT_MANIFEST,
				getString(R.string.hos_shipping_info_option_enter_manifest_no), mManifest);
		OptionListItem routes = new OptionListItem(OPT_INPUT_ROUTE_NUMBER, getString(R.string.hos_shipping_info_option_edit_route_number), mRouteNumber);
		// Trip management marks the route item unavailable with a reason that onItemClick shows
		// when it is tapped.
		if(Config.getInstance().getSettingModule().isTripManagementEnabled())
		{
			routes.setNotAvailable(getString(R.string.hos_list_option_shipping_info_title), getString(R.string.hos_shipping_info_option_edit_route_number_not_available_message));
		}

		// With Roadnet integration the route item is forced available and placed first, and when
		// no shipping records exist yet the screen switches to Roadnet right away; otherwise the
		// order is manifest, route, shipper, and onItemClick relies on this order because it
		// indexes mOptList by list position.
		if (IgnitionGlobals.isRoadnetMobileIntegrationEnabled() )
		{
			routes.setAvailable();
			mOptList.add(routes);
			mOptList.add(option);
			if(!ShippingList.getInstance().hasShippingInfoRecords())
			{
				Logger.get().d(LOG_TAG, "Starting Roadnet Mobile...");
				PackageHelper.switchToPackage(Roadnet.getPackageName(), this);
			}
		}
		else
		{
			mOptList.add(option);
			mOptList.add(routes);
		}
		option = new OptionListItem(OPT_INPUT_SHIPPER,
				getString(R.string.hos_shipping_info_option_enter_shipper), mShipperAndCommodity);
		mOptList.add(option);
		
		ListView mListView = findViewById(R.id.list);
		// create list and assign adapter
		mOptionListAdapter = new OptionListAdapter(this, R.layout.hos_ship_info_list_item, android.R.id.text1, mOptList);
		
		
		
        if (mListView != null)
        {
        	mListView.setOnItemClickListener(this);
        	mListView.setAdapter(mOptionListAdapter);
        	mListView.setOnItemClickListener(this);
        }
		
        // The menu is shown only when exit is allowed.
        setIsMenuVisible(mAllowExit);
    }
	
	private void updateOptionList()
	{
		ShippingList shipList = ShippingList.getInstance();
		StringBuilder manifest = new StringBuilder();
		StringBuilder route = new StringBuilder();
		StringBuilder shipper = new StringBuilder();
		
		// Now is converted to local time once, then compared against each record's local time.
		DTDateTime localTimeNow = DTUtils.toLocal(DTDateTime.now());
		for (Shipping shipInfo : shipList)
		{
			// Make sure to filter out any shipping info we shouldn't display based on the time.
			if (DTUtils.toLocal(shipInfo.getTime()).isSameDate(localTimeNow, mDayStartHour))
			{
				// Type 1 and any unknown type fall into the manifest group.
				switch (shipInfo.getType())
				{
					case 2:
						route.append(shipInfo.getShipperInfo()).append(",");
						break;
					case 3:
						// Shipper entries take the form shipper/commodity, e.g. "ACME/Steel,".
						shipper.append(shipInfo.getShipperInfo()).append("/").append(shipInfo.getCommodity()).append(",");
						break;
					default:
						manifest.append(shipInfo.getShipperInfo()).append(",");
						break;
				}
			}
		}
		
		// Remove any hanging commas at the end
		int length = manifest.length();
		// Trims the trailing comma: entries A and B give "A,B," of length 4, and substring(0, 3)
		// is "A,B"; an empty builder subtracts 0 and stays "".
		mManifest = manifest.substring(0, length - (length == 0 ? 0 : 1));
		
		length = route.length();
		mRouteNumber = route.substring(0, length - (length == 0 ? 0 : 1));
		
		length = shipper.length();
		mShipperAndCommodity = shipper.substring(0, length - (length == 0 ? 0 : 1));
		
		// Each item's label switches between its enter and edit string, and two-line mode turns
		// on, only when its data holds something other than empty or the "none" text.
		for (OptionListItem item : mOptList)
		{
			switch (item.getItemId())
			{
				case OPT_INPUT_MANIFEST:
					item.setData(mManifest);
					if (!isManifestEmpty(mManifest))
					{
						item.setLabel(getString(R.string.hos_shipping_info_option_edit_manifest_no));
						item.setTwoLineMode(true);
					}
					else
					{
						item.setLabel(getString(R.string.hos_shipping_info_option_enter_manifest_no));
						item.setTwoLineMode(false);
					}
					break;
				case OPT_INPUT_ROUTE_NUMBER:
					// Spans are cleared before they are added again, so repeated resumes do not
					// stack bold spans on the route label.
					item.clearSpans();
					item.setData(mRouteNumber);
					if (!isManifestEmpty(mRouteNumber))
					{
						item.setLabel(getString(R.string.hos_shipping_info_option_edit_route_number));
						item.setTwoLineMode(true);
					}
					else
					{
						item.setLabel(getString(R.string.hos_shipping_info_option_enter_route_number));
						item.setTwoLineMode(false);
					}
					if(IgnitionGlobals.isRoadnetMobileIntegrationEnabled())
					{
						// The bold span covers the whole current label, so it is added after
						// setLabel.
						item.addSpan(new OptionListItem.TextAppearanceStyleSpanInfo(R.style.Dorderix_TextAppearance_Bold, 0, item.getLabel().length(), 18));
					}
					break;
				case OPT_INPUT_SHIPPER:
					item.setData(mShipperAndCommodity);
					if (!isManifestEmpty(mShipperAndCommodity))
					{
						item.setLabel(getString(R.string.hos_shipping_info_option_edit_shipper));
						item.setTwoLineMode(true);
					}
					else
					{
						item.setLabel(getString(R.string.hos_shipping_info_option_enter_shipper));
						item.setTwoLineMode(false);
					}
					break;
			}
		}
		
		if (mOptionListAdapter != null)
		{
			mOptionListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Treats null, "" and the localized "none" summary string as empty; used for all three fields,
	 * not only the manifest.
	 */
	private boolean isManifestEmpty(String manifest)
	{
		return TextUtils.isEmpty(manifest) || manifest.equals(getString(R.string.hos_daily_summary_none));
	}

}
