/*
 * Supplies the rows of the dashboard navigation drawer: an entry for each foreground app, then
 * menu entries chosen from configuration, integration flags, vehicle support and login state.
 * setItemData builds the whole list from scratch, and refreshDrawerItems rebuilds it and notifies
 * the list view. getView binds each row's icon, title, disabled colour and notice badge through a
 * recycled ViewHolder. The item list is a static field, so every adapter instance reads the list
 * built by the most recent setItemData call.
 */
package com.pelrarel.ignition.application.dashboard.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.common.contract.application.IApplication;
import com.dorderix.container.Container;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.dorderix.driverlog.contract.util.IDriverLogManager;
import com.dorderix.messaging.contract.IMessagingApplication;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.dvir.DvirApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.DvirModule;
import com.pelrarel.ignition.common.module.VehicleDataReportingModule;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class DashboardDrawerAdapter extends BaseAdapter
{
	private final Context mContext;
	/**
	 * Shared by all instances; constructing or refreshing any adapter replaces the rows every
	 * other instance shows.
	 */
	private static List<DashboardDrawerItem> mItemDataList;
	private final IDriverLogManager mDriverLogManager;
	private final LoginApplication mLoginApplication;

	public DashboardDrawerAdapter(Context context, List<IApplication> mainApplicationIdList)
	{
		mDriverLogManager = Container.getInstance().resolve(IDriverLogManager.class);
        
		mLoginApplication = LoginApplication.getInstance();

		mContext = context;
		setItemData(mainApplicationIdList);
	}

	private void setItemData(List<IApplication> mainApplicationIdList)
	{
		// A fresh list on each call means a refresh replaces the rows rather than adding to them.
		mItemDataList = new ArrayList<DashboardDrawerItem>();

		Config config = Config.getInstance();
		DvirModule dvirModule;
		DashboardDrawerItem itemData;

		//
		// Loop through main application ID list to get applications' icons and titles.
		//

		if (mainApplicationIdList != null)
		{
			for (int i = 0; i < mainApplicationIdList.size(); i++)
			{
				IApplication app = mainApplicationIdList.get(i);
				// Null and background applications get no row, and the DVIR application is skipped
				// outright while the integration flag tested here is on.
				if ((null != app) && (app.isForegroundApp()))
				{
					if (((app instanceof DvirApplication)) && IgnitionGlobals.isMilesAheadIntegrationEnabled())
					{
						continue;
					}
					itemData = new DashboardDrawerItem();
					itemData.setImageResource(app.getAppIcon());
					itemData.setTitle(app.getAppName());
					itemData.setItemId(app.getAppId());
					// Only messaging and trip entries receive a notice number from their
					// application here.
					if (app instanceof IMessagingApplication)
					{
						itemData.setNoticeNumber(app.getAppLinkNoticeNumber());
					}
					else if (app instanceof TripApplication)
					{
						if (hideTripRelatedItems())
						{
							continue;
						}
						itemData.setNoticeNumber(app.getAppLinkNoticeNumber());
					}
					else if (app instanceof DvirApplication)
					{
						// Use the vehicle DVIR title when every inspection is turned off
						dvirModule = config.getDvirModule();
						// The title changes only when both vehicle inspection settings are 0 and
						// both trailer inspection switches are off.
						if ((dvirModule.getVehiclePreTripInspection() == 0)
								&& (dvirModule.getVehiclePostTripInspection() == 0)
								&& (!dvirModule.isTrailerPreTripInspectionOn()) && (!dvirModule.isTrailerPostTripInspectionOn()))
						{
							itemData.setTitle(mContext.getString(R.string.vehicle_dvirtitle_name));
						}
					}
					mItemDataList.add(itemData);
				}
			}
		}

		// While the dashboard reports co-driver use in motion, only the application rows are
		// listed and none of the menu entries below.
		if (!((DashboardApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD))
				.isCoDriverUsingWhileInMotion())
		{
			DashboardDrawerItem driveItem = new DashboardDrawerItem();
			// getIdentifier looks the drawable up by name at runtime and yields 0 when no such
			// resource exists.
			driveItem.setImageResource(mContext.getResources().getIdentifier("applink_schedule", "drawable", mContext.getPackageName()));
			driveItem.setTitle(mContext.getResources().getString(R.string.dorderix_drive));
			// The fixed item id is what getItemId reports for this row, which is how the menu
			// entries are told apart.
			driveItem.setItemId(8);

			//
			// Add each item data related to menu options to the item data list, if they are applicable.
			//

			DashboardDrawerItem delayItem = new DashboardDrawerItem();
			delayItem.setImageResource(mContext.getResources().getIdentifier("icn_navigation_delay", "drawable", mContext.getPackageName()));
			delayItem.setTitle(mContext.getResources().getString(R.string.trip_delay));
			delayItem.setItemId(1);

			DashboardDrawerItem perfMonItem = new DashboardDrawerItem();
			perfMonItem.setImageResource(mContext.getResources().getIdentifier("icn_perfmon", "drawable", mContext.getPackageName()));
			perfMonItem.setTitle(mContext.getResources().getString(R.string.menu_performance_monitoring));
			perfMonItem.setItemId(7);

			DashboardDrawerItem coLoginItem = new DashboardDrawerItem();
			coLoginItem.setImageResource(mContext.getResources().getIdentifier("icn_navigation_cologin", "drawable", mContext.getPackageName()));
			coLoginItem.setTitle(mContext.getResources().getString(R.string.login_list_item_co_login));
			coLoginItem.setItemId(2);

			DashboardDrawerItem coLogoutItem = new DashboardDrawerItem();
			coLogoutItem.setImageResource(mContext.getResources().getIdentifier("icn_navigation_logout", "drawable", mContext.getPackageName()));
			coLogoutItem.setTitle(mContext.getResources().getString(R.string.login_list_item_co_logout));
			coLogoutItem.setItemId(4);

			DashboardDrawerItem logoutItem = new DashboardDrawerItem();
			logoutItem.setImageResource(mContext.getResources().getIdentifier("icn_navigation_logout", "drawable", mContext.getPackageName()));
			logoutItem.setTitle(mContext.getResources().getString(R.string.login_title_logout));
			logoutItem.setItemId(3);

			DashboardDrawerItem changeDriverItem = new DashboardDrawerItem();
			changeDriverItem.setImageResource(mContext.getResources().getIdentifier("icn_navigation_switch", "drawable", mContext.getPackageName()));
			changeDriverItem.setTitle(mContext.getResources().getString(R.string.login_title_change_driver));
			changeDriverItem.setItemId(5);

			DashboardDrawerItem unplannedStopItem = new DashboardDrawerItem();
			unplannedStopItem.setImageResource(mContext.getResources().getIdentifier("icn_navigation_unplanned_stop", "drawable",
					mContext.getPackageName()));
			unplannedStopItem.setTitle(mContext.getResources().getString(R.string.trip_unplanned_stop_title));
			unplannedStopItem.setItemId(6);

			// Unplanned stop needs the trip app enabled, the integration flag checked here off,
			// and trip items not hidden; the delay entry also needs at least one stored delay
			// reason.
			if (config.getSettingModule().isTripAppEnabled() && !IgnitionGlobals.isRoadnetMobileIntegrationEnabled()
					&& !hideTripRelatedItems())

			{
				mItemDataList.add(unplannedStopItem);
				List<CustomActivity> delayResonList = TripDatabaseHelper.getInstance().getDelayList();
				if (delayResonList != null && !delayResonList.isEmpty())
				{
					mItemDataList.add(delayItem);
				}
			}
            if (VehicleDataReportingModule.isSupported() && VehicleApplication.getInstance().isPerfMonEnabled())
            {
                mItemDataList.add(perfMonItem);
            }
			
			if (IgnitionGlobals.isMilesAheadIntegrationEnabled())
			{
				mItemDataList.add(driveItem);
			}
			
			// Rows are added in display order: with a co-login, change driver, logout and
			// co-logout; otherwise an optional co-login entry followed by logout.
			if (mLoginApplication.isCoLogin())
			{
				if (!isValidDutyStatus())
				{
					// The row stays in the list; getView only draws its title in the disabled
					// colour.
					changeDriverItem.setIsNotAvailable(true);
				}
				mItemDataList.add(changeDriverItem);
				mItemDataList.add(logoutItem);
				mItemDataList.add(coLogoutItem);
			}
			else
			{
				// Co-login is offered only when the driver's HOS module allows a co-driver and the
				// session is not in paper log mode. Either no driver log may exist, or its
				// checkLatestPersonalConveyanceStatus call for the current time must return false.
				if (config.getHosModule(mLoginApplication.getDriverSession().getDriverId()).isAllowCoDriver()
						&& !mLoginApplication.getDriverSession().getPaperLogMode().isInPaperLogMode())
				{
					IDriverLog driverLog = this.mDriverLogManager.getDriverLog();
					if ((null == driverLog) || !driverLog.checkLatestPersonalConveyanceStatus(DTDateTime.now()))
					{
						mItemDataList.add(coLoginItem);
					}
				}
				mItemDataList.add(logoutItem);
			}
		}
	}

	/**
	 * Sets the item data and update the list content.
	 * 
	 * @param mainApplicationIdList
	 *            the list of main applications
	 */
	void refreshDrawerItems(List<IApplication> mainApplicationIdList)
	{
		setItemData(mainApplicationIdList);
		// Without this the ListView would keep drawing row counts and views from the replaced
		// list.
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;

		// Recycled rows reuse the ViewHolder stored in the view tag, so findViewById runs only
		// when a row is first inflated.
		if (null == convertView)
		{
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.dashboard_navigation_drawer_item, null);

			holder = new ViewHolder();
			holder.mImage = (ImageView) convertView.findViewById(R.id.dashboard_drawer_item_image);
			holder.mTitle = (TextView) convertView.findViewById(R.id.dashboard_drawer_item_title);
			holder.mNotice = (TextView) convertView.findViewById(R.id.dashboard_drawer_item_notice);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		holder.mImage.setImageResource(mItemDataList.get(position).getImageResource());
		holder.mTitle.setText(mItemDataList.get(position).getTitle());
		// Both branches set a colour because a recycled row would otherwise keep the colour of the
		// item it showed before.
		if (mItemDataList.get(position).isNotAvailable())
		{
			holder.mTitle.setTextColor(ContextCompat.getColor(mContext, R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
		}
		else
		{
			holder.mTitle.setTextColor(ContextCompat.getColor(mContext, R.color.COMMON_FONT_COLOR_WHITE));
		}

		// A count of 0 or less hides the badge entirely.
		if (mItemDataList.get(position).getNoticeNumber() > 0)
		{
			holder.mNotice.setText(getNoticeStr(mItemDataList.get(position).getNoticeNumber()));
			holder.mNotice.setVisibility(View.VISIBLE);
		}
		else
		{
			holder.mNotice.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Caps the badge text: 7 gives "7", 150 gives "99+".
	 */
	private static String getNoticeStr(int count)
	{
		if (count == 0)
		{
			return "";
		}
		else if (count > 99)
		{
			return "99+";
		}
		else
		{
			return Integer.toString(count);
		}
	}

	@Override
	public int getCount()
	{
		return mItemDataList == null ? 0 : mItemDataList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Out-of-range positions and a missing list give null instead of an exception.
		if (mItemDataList != null && position >= 0 && position < mItemDataList.size())
		{
			return mItemDataList.get(position);
		}
		return null;
	}

	@Override
	public long getItemId(int position)
	{
		// Returns the id set in setItemData, such as 3 for the logout row; a missing list or a
		// negative position gives 0.
		if (mItemDataList != null && position >= 0)
		{
			return mItemDataList.get(position).getItemId();
		}
		return 0;
	}

	static private class ViewHolder
	{
		ImageView mImage;
		public TextView mTitle;
		TextView mNotice;
	}

	private boolean hideTripRelatedItems()
	{
	    // Trip-related rows depend on this single installed-app check.
	    return IgnitionGlobals.isSchneiderContainerAppInstalled();
	}
	
	
	//The duty status is invalid only when both the selected and the logged duty status are 2
	private boolean isValidDutyStatus()
	{
		boolean result = true;
		// A missing driver log counts as a valid duty status, like the co-login check above.
		IDriverLog driverLog = this.mDriverLogManager.getDriverLog();
		// Both values come from the primary session and from the driver log fetched without a
		// driver argument. For example, a selected status of 2 with a logged status of 1 still
		// counts as valid.
		if (mLoginApplication.getDriverSession().getSelectedDutyStatus() == 2
			&& null != driverLog && driverLog.getCurrentDutyStatus() == 2)
		{
			result = false;
		}
		
		return result;
	}
}
