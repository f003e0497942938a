/*
 * Builds the header rows of a trip detail list and appends them to the list held by the base
 * adapter, in a fixed order: route ID, planned and actual start, planned and actual end, then stop
 * count. The two time rows are built by the inherited getheaderListItemByDTDateTime, each from a
 * planned title, an actual title and the two times. The override of noneDatetimeValueWithTitle
 * turns a row title into placeholder text, matched against the localized titles used here.
 */
package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;

import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.view.entity.HeaderListItem;
import com.pelrarel.xrsmainlibs.R;

public class TripHeaderListAdapter extends CommonHeaderListAdapter
{
	public TripHeaderListAdapter(Context context, ITripDetail data)
	{
		super(context, data);
	}
	
	@Override
	public ITripDetail getData()
	{
		return (ITripDetail)super.getData();
	}

	@Override
	protected void initListItemsData()
	{
		// The route ID title is formatted with the route/trip word from the trip configuration,
		// and notNullStr keeps a null route ID from reaching the row as null.
		HeaderListItem headerItem = new HeaderListItem(getData(), getContext().getString(
			R.string.trip_list_item_info_route_id_title, TripApplication.getInstance()
				.getUpperRouteTripStringByTripConfig()), StringUtils.notNullStr(getData().getRouteID()),
			true);
		getListData().add(headerItem);

		// Planned and actual start share one row, so the plan title and the actual title are
		// passed together with both times.
		DTDateTime planStartTime = getData().getStartTime();
		String planStartTitle = getContext().getString(
			R.string.trip_list_item_info_plan_start_dt_title);
		DTDateTime actualStartTime = getData().getActualStartTime();
		HeaderListItem startTimeHeaderItem = this.getheaderListItemByDTDateTime(planStartTitle,
			getContext().getString(R.string.trip_list_item_info_actual_start_dt_title), planStartTime,
			actualStartTime);
		getListData().add(startTimeHeaderItem);
		
		DTDateTime endStartTime = getData().getEndTime();
		String endStartTitle = getContext().getString(
			R.string.trip_list_item_info_plan_end_dt_title);
		DTDateTime actualEndTime = getData().getActualEndTime();
		HeaderListItem endTimeHeaderItem = this
			.getheaderListItemByDTDateTime(endStartTitle, getContext().getString(
				R.string.trip_list_item_info_actual_end_dt_title), endStartTime, actualEndTime);
		getListData().add(endTimeHeaderItem);
		

		// The headerItem variable is reused for the last row, and String.valueOf turns the stop
		// count into text.
		headerItem = new HeaderListItem(getData(), getContext().getString(
			R.string.trip_list_item_info_stops_num_title), String.valueOf(
			getData().getStopsCount()));
		getListData().add(headerItem);
	}

	@Override
	protected String noneDatetimeValueWithTitle(String title)
	{
		// Titles are matched by string equality against the localized resources, so a caller must
		// pass exactly these strings. The actual start title gives "not started" and the actual
		// end title gives "not ended". Any other title, including the plan titles, falls through
		// to "not planned".
		if (title.equals(getContext().getString(R.string.trip_list_item_info_actual_start_dt_title)))
		{
			return getContext().getString(R.string.trip_list_item_info_stops_not_started);
		}
		else if (title.equals(getContext().getString(R.string.trip_list_item_info_actual_end_dt_title)))
		{
			return getContext().getString(R.string.trip_list_item_info_stops_not_ended);
		}
		else
		{
			return getContext().getString(R.string.trip_list_item_info_stops_not_planned);
		}
	}
}
