/*
 * Turns a list of stop details into one row per stop. Each row is titled with the stop sequence
 * and a site label, and its status comes from the stop's status byte. Planned stops also carry
 * their address and formatted telephone number in the left side lines. Null stops and stops
 * without a trip are skipped, so the row count can be lower than the list size.
 */
package com.pelrarel.ignition.application.trip.view.entity;

import android.content.Context;

import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class StopCategoryListItem extends CommonCategoryListItem
{
    public StopCategoryListItem(Context context, List<IStopDetail> stopList)
    {
        super(context, stopList, "", "");
    }

    public StopCategoryListItem(Context context, List<StopDetail> stopList, String title, String value)
    {
        super(context, stopList, title, value);
    }

    @Override
    protected void initItems(Context context)
    {
        // A null list leaves the section with only its header row.
        if(getData() == null)
        {
            return;
        }

        // Elements are read as StopDetail, so each must be an instance of that class.
        List<StopDetail> stopList = (List<StopDetail>) getData();
        for (int index = 0; index < stopList.size(); ++index)
        {
            StopDetail stop = stopList.get(index);
            ITripDetail tripInstance = stop == null ? null : stop.getTrip();
            if (stop == null || tripInstance == null)
            {
                continue;
            }



            // Site label preference is the actual site name, then the manual site ID, then the
            // stop name, each prefixed by ": "; if all are empty the label is empty.
            String stopName = "";
            if (stop.getActualSite() != null && !StringUtils.isEmpty(stop.getActualSite().getSiteName()))
            {
                stopName = ": " + stop.getActualSite().getSiteName();
            }
            else if (!StringUtils.isEmpty(stop.getManualSiteID()))
            {
                stopName = ": " + stop.getManualSiteID();
            }
            else if (!StringUtils.isEmpty(stop.getStopName()))
            {
                stopName = ": " + stop.getStopName();
            }

            String title = "";
            // Manual trips always use the derived label; planned trips use getSiteName for planned
            // stops and the unplanned-stop title with the derived label otherwise.
            if(!tripInstance.isPlannedTrip())
            {//manual trip
                title = context.getString(R.string.trip_list_stop_item_title_text, stop.getStopSequence(), stopName);
            }
            else
            {
                if(stop.isPlannedStop())
                {
                    title = context.getString(R.string.trip_list_stop_item_title_text, stop.getStopSequence(), ": " + stop.getSiteName());
                }
                else
                {
                    title = context.getString(R.string.trip_list_unplanned_stop_item_title_text, stop.getStopSequence(), stopName);

                }
            }

            // The status icon flag sets the status to NO_START in the constructor; the next line
            // overwrites it with the mapped stop status.
            TripCommonListItem stopItem = new TripCommonListItem(stop, title, "", true, true);
            stopItem.setItemStatus(setTripCommonListItemStatusByStopStatus(stop.getStatus()));

            // address and telephone lines for planned stops
            StringBuilder addressSB = new StringBuilder();
            String telephone = "";
            if(stop.isPlannedStop())
            {
                // Address, city, state and zip code are joined with ", " into the first left line,
                // and the telephone goes into the second left line.
                addressSB.append(stop.getAddress()).append(", ").append(stop.getCity()).append(", ").append(stop.getState()).append(", ").append(stop.getZipCode());
                stopItem.setLeftFirst(addressSB.toString());
                telephone = stop.getFormattedTelephone();
                stopItem.setLeftSecond(telephone);
            }

            this.addItem(stopItem);

        }
    }

    /**
     * Maps stop status 1, 2 and 3 to the matching row status constants; any other value yields 0,
     * which leaves no status set.
     */
    private int setTripCommonListItemStatusByStopStatus(byte stopStatus)
    {
        int itemStatus = 0;
        switch (stopStatus)
        {
            case 1:
                itemStatus = TripCommonListItem.TRIP_COMMON_LIST_ITEM_STATUS_NO_START;
                break;
            case 2:
                itemStatus = TripCommonListItem.TRIP_COMMON_LIST_ITEM_STATUS_INPROGRESS;
                break;
            case 3:
                itemStatus = TripCommonListItem.TRIP_COMMON_LIST_ITEM_STATUS_FINISH;
                break;
        }
        return itemStatus;
    }

}
