/*
 * Shows a stop's activities as a sectioned list, with each activity of the StopDetail, sorted by
 * natural order, becoming one ActivityCategoryListItem section that the base class expands into
 * header and item rows. Row binding adds to the base rules by collapsing empty section headers and
 * showing the status-info line when it has text.
 */
package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;
import android.view.View;

import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.view.entity.ActivityCategoryListItem;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;

import java.util.Collections;
import java.util.List;

public class ActivityCategoryListAdapter extends CommonCategoryListAdapter
{
    public ActivityCategoryListAdapter(Context context, IStopDetail stopDetail)
    {
        super(context, stopDetail);        
    }
    
    /**
     * The base keeps the constructor argument as an Object, so this cast works only when a
     * StopDetail was passed and throws ClassCastException for any other IStopDetail.
     */
    @Override
    public StopDetail getData()
    {
        return (StopDetail)super.getData();
    }
    
    @Override
    protected void initListItemsData()
    {
        // With no data or no activities the list data stays empty, so the base getCount returns 0
        // and no rows are drawn.
        if(getData() == null)
        {
            return;
        }
            
        if(getData().getActivitiesCount() == 0)
        {
            return;
        }
        
        // The sort works in place on the list getActivities returns, using natural ordering, so
        // its elements must be mutually Comparable.
        List activities = getData().getActivities();
        //ordering the items first
        Collections.sort(activities);
        
        ActivityCategoryListItem item = null;
        for(int i = 0; i < activities.size(); i++)
        {
            item = new ActivityCategoryListItem(getContext(), (IActivityDetail)activities.get(i));
            this.getListData().add(item);
        }
    }
    
    @Override
    protected void setHolderViewValue(int itemType, ViewHolder viewHolder, TripCommonListItem listItem, int position)
    {
        // The base call binds the text and always hides the status-info line, so the visibility
        // changes below must come after it to take effect.
        super.setHolderViewValue(itemType, viewHolder, listItem, position);
        // A section header with neither a title nor a value collapses both text views. Every other
        // row sets them back to VISIBLE, which is needed because a recycled view may still hold
        // the GONE state.
        if(itemType == TYPE_CATEGORY_ITEM
                && StringUtils.isEmpty(listItem.getTitle())
                && StringUtils.isEmpty(listItem.getValue()))
        {                    
            viewHolder.getTitleTextView().setVisibility(View.GONE);
            viewHolder.getValueTextView().setVisibility(View.GONE);    
        }
        else
        {
            viewHolder.getTitleTextView().setVisibility(View.VISIBLE);
            viewHolder.getValueTextView().setVisibility(View.VISIBLE);
        }
        
        // Status info is set even when it is empty, so a recycled row never shows stale text, and
        // the line is made visible only when it has content.
        viewHolder.getStatusInfoTextView().setText(StringUtils.notNullStr(listItem.getStatusInfo()));
        
        if(StringUtils.isEmpty(listItem.getStatusInfo()))
        {
            viewHolder.getStatusInfoTextView().setVisibility(View.GONE);
        }
        else
        {
            viewHolder.getStatusInfoTextView().setVisibility(View.VISIBLE);
        }
    }


}
