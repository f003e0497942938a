/*
 * Builds the ordered rows of one stop's detail header: sequence and name, site, an address block,
 * planned versus actual arrival and departure, note, then driver and vehicle. initListItemsData
 * appends each row to the inherited list in display order and uses the inherited
 * getheaderListItemByDTDateTime for the two time rows. noneDatetimeValueWithTitle maps a row title
 * to placeholder text. Which rows appear depends on whether the stop is planned and whether it has
 * an actual site.
 */
package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;

import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.view.entity.HeaderListItem;
import com.pelrarel.xrsmainlibs.R;

/**
 * Class for trip stop header list adapter
 * 
 */
public class StopHeaderListAdapter extends CommonHeaderListAdapter
{
	public StopHeaderListAdapter(Context context, IStopDetail stopData)
	{
		super(context, stopData);
	}

    /**
     * Narrows the stored data to StopDetail; the constructor accepts any IStopDetail, so another
     * implementation makes this cast throw ClassCastException.
     */
    @Override
    public StopDetail getData() {
        return (StopDetail)super.getData();
    }

    /**
     * A null stop leaves the list empty. A planned stop gives twelve rows: header, site, five
     * address rows, arrival, departure, note, driver and vehicle. An unplanned stop without an
     * actual site gives six: header, site, arrival, departure, driver and vehicle. An unplanned
     * stop with an actual site gives eleven, with no note row.
     */
    @Override
	protected void initListItemsData()
	{
        StopDetail stop = getData();

        if (stop == null)
		{
			return;
		}

        //stop detail header
        String stopSequence = getContext().getString(R.string.stop_detail_header_stop_sequence, stop.getStopSequence());
        // A null or empty stop name is shown as an empty string.
        String stopName = StringUtils.isEmpty(stop.getStopName()) ? "" : stop.getStopName();
        HeaderListItem headerListItem = new HeaderListItem(stop, stopSequence, stopName);
        getListData().add(headerListItem);

        // Site name order of preference: a planned stop uses its site's name; otherwise a
        // non-empty actual-site name; otherwise a non-empty manual site ID; otherwise it stays
        // empty.
        String siteName = "";
        if (stop.isPlannedStop())
        {
            siteName = stop.getSite().getSiteName();
        }
        else if (!stop.isPlannedStop() && stop.getActualSite() != null && !StringUtils.isEmpty(stop.getActualSite().getSiteName()))
        {
            siteName = stop.getActualSite().getSiteName();
        }
        else if (! StringUtils.isEmpty(stop.getManualSiteID()))
        {
            siteName = stop.getManualSiteID();
        }
        headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_site), siteName);
        getListData().add(headerListItem);

        // The five double-line rows for address, city, state, zip code and formatted telephone
        // appear only for planned stops or stops that have an actual site.
        if (stop.isPlannedStop() || stop.getActualSite() != null)
        {
            headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_address), null, stop.getAddress(), null, null, null);
            headerListItem.setIsDoubleLine(true);
            getListData().add(headerListItem);

            headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_city), null, stop.getCity(), null, null, null);
            headerListItem.setIsDoubleLine(true);
            getListData().add(headerListItem);

            headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_state), null, stop.getState(), null, null, null);
            headerListItem.setIsDoubleLine(true);
            getListData().add(headerListItem);

            headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_zip_code), null, stop.getZipCode(), null, null, null);
            headerListItem.setIsDoubleLine(true);
            getListData().add(headerListItem);

            headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_telephone), null, stop.getFormattedTelephone(), null, null, null);
            headerListItem.setIsDoubleLine(true);
            getListData().add(headerListItem);
        }

        //plan, actual arrival time
        DTDateTime planArrivalTime = stop.getArrivalTime();
        String planTime = getContext().getString(R.string.stop_detail_header_plan_arrival_time);
        String actualTime = getContext().getString(R.string.stop_detail_header_actual_arrival_time);
        DTDateTime actualArrivalTime = stop.getActualArrivalTime();
        headerListItem = getheaderListItemByDTDateTime(planTime, actualTime, planArrivalTime, actualArrivalTime);
        getListData().add(headerListItem);

        //plan, actual departure time
        DTDateTime planDepartureTime = stop.getDepartureTime();
        planTime = getContext().getString(R.string.stop_detail_header_plan_departure_time);
        actualTime = getContext().getString(R.string.stop_detail_header_actual_departure_time);
        DTDateTime actualDepartureTime = stop.getActualDepartureTime();
        headerListItem = getheaderListItemByDTDateTime(planTime, actualTime, planDepartureTime, actualDepartureTime);
        getListData().add(headerListItem);

        //stop note
        if (stop.isPlannedStop())
        {
            headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_note), null, stop.getNote(), null, null, null);
            headerListItem.setIsDoubleLine(true);
            getListData().add(headerListItem);
        }

        //driver, vehicle
        //first, check to ensure we have updated driver and truck information
        TripApplication.getInstance().updateStopDriverVehicleInfo(stop);

        // These rows read the driver name and vehicle ID after updateStopDriverVehicleInfo has run
        // on the stop, so they show whatever that call stored.
        headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_driver), null, stop.getDriverName(), null, null, null);
        headerListItem.setIsDoubleLine(true);
        getListData().add(headerListItem);
        headerListItem = new HeaderListItem(stop, getContext().getString(R.string.stop_detail_header_vehicle), null, stop.getVehicleID(), null, null, null);
        headerListItem.setIsDoubleLine(true);
        getListData().add(headerListItem);

	}

	/**
	 * Picks placeholder text by comparing the title with the localized actual-arrival and
	 * actual-departure labels, which give the not-arrived and not-departed texts. Any other title,
	 * a planned-time label for example, gets the not-planned text. The title must not be null,
	 * since equals is called on it.
	 */
	@Override
	protected String noneDatetimeValueWithTitle(String title)
	{
		if(title.equals(getContext().getString(R.string.stop_detail_header_actual_arrival_time)))
		{
		   return  getContext().getString(R.string.trip_list_item_info_stops_not_arrived);
		}
		else if(title.equals(getContext().getString(R.string.stop_detail_header_actual_departure_time)))
		{
			return getContext().getString(R.string.trip_list_item_info_stops_not_departed);
		}
		else 
		{
			return getContext().getString(R.string.trip_list_item_info_stops_not_planned);
		}
	}
}
