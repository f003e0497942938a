/*
 * Shows trips and scheduled stops in one expandable list by laying out flat group positions. A
 * route title label sits at 0, then one group per trip, then a schedule-stop title label, then one
 * group per scheduled stop. Trip items and their child lists come from RoutesListAdapter, and
 * scheduled stops come from a wrapped ScheduleListAdapter. Each position-taking method first
 * classifies the position with isGroupPositionInTripGroup or isGroupPositionInScheduleStopGroup,
 * then subtracts that section's offset. One recycled group layout serves every row kind, with
 * bindGroupView toggling which part is visible.
 */
package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.schedule.view.adapter.ScheduleListAdapter;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.TripStatus;
import com.pelrarel.ignition.application.trip.view.entity.TripListItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class RoutesScheduledStopsListAdapter extends RoutesListAdapter
{
    public static final int TRIP_SECTION_SINGLE_TRIP_GROUP_COUNT = 2;
    public static final int TRIP_SECTION_FIRST_TRIP_IN_GROUP_POSITION = 1;

    /**
     * Supplies the second section: its getCount sizes it and its getItem and getView fill its
     * rows.
     */
    private ScheduleListAdapter mScheduleStopAdapter;
    /**
     * Handed to every GroupViewHolder, which passes it on to ScheduleListAdapter.ViewHolder.
     */
    private int                 mSortMethod;

    public RoutesScheduledStopsListAdapter(Context context, List<ITripDetail> tripDataList, List<OptionListItem> msgDataList, int sortMethod,
            OnTripChildListItemClickListener tripChildListItemClick)
    {
        super(context, tripDataList, tripChildListItemClick);
        mScheduleStopAdapter = new ScheduleListAdapter(msgDataList);
        mSortMethod = sortMethod;
    }

    /**
     * Use this method to refresh data list.
     * @param tripListDetail trip data list
     * @param scheduleStops schedule stop data list
     */
    public void refreshWithData(List<ITripDetail> tripListDetail, List<OptionListItem> scheduleStops)
    {
        // The base call rebuilds the trip items, clears the single selection to -1 and notifies
        // the list before the scheduled stops are replaced.
        super.refreshWithData(tripListDetail);
        if (mScheduleStopAdapter != null)
            mScheduleStopAdapter.setMessageList(scheduleStops);
    }

    /**
     * The shift by one is needed because the base getChild indexes mTripItemList directly, so
     * group 1 maps to trip index 0; labels and scheduled stops yield null.
     */
    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // return child list which to be specified by childPosition
        if (!isGroupPositionInTripGroup(groupPosition))
            return null;

        // trip list index is one less than the group position (title label at 0)
        return super.getChild(groupPosition - 1, childPosition);
    }

    /**
     * Labels and scheduled stops report no children, so the list never expands them or asks for
     * their child views; trips keep the base count of two (header list and stops list).
     */
    @Override
    public int getChildrenCount(int groupPosition)
    {
        if (!isGroupPositionInTripGroup(groupPosition))
            return 0;

        return super.getChildrenCount(groupPosition);
    }

    /**
     * With 3 trips and 2 stops, positions 1 to 3 map to trip indices 0 to 2 and positions 5 and 6
     * map to stop indices 0 and 1 (minus 4 + 1); the label positions 0 and 4 return null.
     */
    @Override
    public Object getGroup(int groupPosition)
    {
        if (isGroupPositionInScheduleStopGroup(groupPosition))
        {
            // get respect position for schedule stop list
            groupPosition -= getTripCount() + 1;
            return mScheduleStopAdapter.getItem(groupPosition);
        }
        else if (isGroupPositionInTripGroup(groupPosition))
        {
            groupPosition -= 1;
            return mTripItemList.get(groupPosition);
        }

        return null;
    }

    /**
     * Each count already includes its own title label, so 3 trips and 2 stops give 4 + 3 = 7
     * groups, while an empty section adds no label at all.
     */
    @Override
    public int getGroupCount()
    {
        return getTripCount() + getScheduleStopCount();
    }

    /**
     * The label follows the last trip; with no trips this is 0, the same position as the trip
     * label.
     */
    public int getScheduleStopGroupTitleLabelPosition()
    {
        return getTripCount();
    }

    /**
     * True strictly between the label at 0 and getTripCount(), for example 1 to 3 with three
     * trips; with no trips getTripCount() is 0, so this is false for every position.
     */
    public boolean isGroupPositionInTripGroup(int groupPosition)
    {
        return (groupPosition > getTripGroupTitleLabelPosition() && groupPosition < getTripCount());
    }

    /**
     * Covers the positions after the schedule label up to the last group.
     */
    public boolean isGroupPositionInScheduleStopGroup(int groupPosition)
    {
        return (groupPosition > getScheduleStopGroupTitleLabelPosition() && groupPosition < getGroupCount());
    }

    /**
     * Adds one for the section label, but only when there is at least one stop.
     */
    public int getScheduleStopCount()
    {
        if (mScheduleStopAdapter == null)
            return 0;

        int count = mScheduleStopAdapter.getCount();
        if(count != 0)
            count++;
        
        return count;
    }

    /**
     * Like getScheduleStopCount, an empty trip list counts as 0 so its label disappears too.
     */
    public int getTripCount()
    {
        int tripCount = mTripItemList.size();
        if (tripCount == 0)
        {
            return 0;
        }
        else
        {
            // +1 for the title label for this group at position 0
            tripCount++;
        }

        return tripCount;
    }

    /**
     * Outside trip groups this returns 0 instead of indexing the list.
     */
    public int getChildrenTripHeaderItemCount(int groupPosition)
    {
        int count = 0;
        if (isGroupPositionInTripGroup(groupPosition))
        {
            groupPosition -= 1;
            count = mTripItemList.get(groupPosition).getHeaderAdapter().getCount();
        }

        return count;
    }

    public int getChildrenTripStopsItemCount(int groupPosition)
    {
        int count = 0;
        if (isGroupPositionInTripGroup(groupPosition))
        {
            groupPosition -= 1;
            count = mTripItemList.get(groupPosition).getCategoryAdapter().getCount();
        }

        return count;
    }

    /**
     * Fixed at 0; isGroupPositionInTripGroup depends on trips starting right after it.
     */
    public int getTripGroupTitleLabelPosition()
    {
        return 0;
    }

    /**
     * Replaces the base selector row with its own layout, whose holder carries trip, schedule-stop
     * and label views, so a view recycled from any section can be rebound to any other.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {

        GroupViewHolder templateHolder = null;

        if (convertView == null)
        {
            convertView = createGroupView(parent);
            templateHolder = new GroupViewHolder(convertView, mContext, mSortMethod);
            convertView.setTag(templateHolder);
        }
        else
        {
            templateHolder = (GroupViewHolder) convertView.getTag();
        }

        // Bind view with data
        bindGroupView(convertView, parent, templateHolder, groupPosition, isExpanded);

        return convertView;
    }

    /**
     * The raw position is passed on because the base bindChildView resolves the trip through the
     * overridden getTripItemByGroupPosition, which applies the offset itself.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        if (!isGroupPositionInTripGroup(groupPosition))
            return null;

        return super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
    }

    /**
     * Makes base code that works with raw group positions land on the right trip; labels and
     * scheduled stops give null.
     */
    @Override
    protected TripListItem getTripItemByGroupPosition(int groupPosition)
    {
        TripListItem result = null;
        if (isGroupPositionInTripGroup(groupPosition))
        {
            groupPosition -= 1;
            result = mTripItemList.get(groupPosition);
        }

        return result;
    }

    private View createGroupView(ViewGroup parent)
    {
        return LayoutInflater.from(mContext).inflate(R.layout.trip_activity_trip_list_item, parent, false);
    }

    /**
     * Exactly one of the three parts is made visible per call, so a recycled view never shows
     * leftovers from its previous row kind.
     */
    private void bindGroupView(View convertView, ViewGroup parent, GroupViewHolder templateHolder, int groupPosition, boolean isExpanded)
    {
        if (isGroupPositionInTripGroup(groupPosition))
        {
            // show trip list item, hide others
            templateHolder.tripItem.setVisibility(View.VISIBLE);
            templateHolder.scheduleStopItem.setVisibility(View.GONE);
            templateHolder.lableItem.setVisibility(View.GONE);
            groupPosition -= 1;
            bindTripItemGroupView(templateHolder, mTripItemList.get(groupPosition), isExpanded);
        }
        else if (isGroupPositionInScheduleStopGroup(groupPosition))
        {
            // show schedule stop list item, hide others
            templateHolder.tripItem.setVisibility(View.GONE);
            templateHolder.scheduleStopItem.setVisibility(View.VISIBLE);
            templateHolder.lableItem.setVisibility(View.GONE);
            // The position becomes an index into the schedule list, and convertView is handed over
            // so the schedule adapter binds into this holder's inherited fields; its return value
            // is not used.
            groupPosition -= (getTripCount() + 1);
            mScheduleStopAdapter.getView(groupPosition, convertView, parent);
        }
        else
        {
            // show the title label of the list, hide others
            templateHolder.tripItem.setVisibility(View.GONE);
            templateHolder.scheduleStopItem.setVisibility(View.GONE);
            templateHolder.lableItem.setVisibility(View.VISIBLE);

            // Every non-item position is a label; the route title is the default and the schedule
            // title is used only at the schedule label position, both formatted with the route
            // term from TripApplication.
            int title = R.string.trip_stop_route_list_label;
            if (groupPosition == getScheduleStopGroupTitleLabelPosition())
            {
                title = R.string.trip_stop_schedule_stop_list_label;
            }

            templateHolder.lableItem.setText(mContext.getString(title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));

        }
    }

    /**
     * Expanded rows show the trip status in the key text and hide the route value and stop count;
     * collapsed rows show the route id label, value and stop count.
     */
    private void bindTripItemGroupView(GroupViewHolder viewHolder, TripListItem tripListItem, boolean isExpanded)
    {
        if (isExpanded)
        {
            // show status for expanded list
            viewHolder.getRouteIdKeyTextView().setText(
                    mContext.getString(R.string.trip_list_item_normal_title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig(),
                            TripStatus.statusToString(tripListItem.getTrip().getStatus())));
            viewHolder.getRouteIdValueTextView().setVisibility(View.GONE);
            viewHolder.getStopCountTextView().setVisibility(View.GONE);
        }
        else
        {
            // show route id and stops count for collapsing list
            viewHolder.getRouteIdKeyTextView().setText(
                    mContext.getString(R.string.trip_list_item_info_route_id_title, TripApplication.getInstance().getUpperRouteTripStringByTripConfig()));
            viewHolder.getRouteIdValueTextView().setVisibility(View.VISIBLE);
            viewHolder.getStopCountTextView().setVisibility(View.VISIBLE);
        }

        viewHolder.getArrowImage().setSelected(isExpanded);
        viewHolder.getRouteIdValueTextView().setText(StringUtils.notNullStr(tripListItem.getTrip().getRouteID()));
        viewHolder.getUnplannedTripLabel().setVisibility(tripListItem.getTrip().isPlannedTrip() ? View.GONE : View.VISIBLE);

        // Picks a separate string for zero and one stop; any other count is formatted into the
        // plural string.
        if (tripListItem.getTrip().getStopsCount() == 0)
        {
            viewHolder.getStopCountTextView().setText(mContext.getString(R.string.trip_list_stops_count_text_no_stop));
        }
        else if (tripListItem.getTrip().getStopsCount() == 1)
        {
            viewHolder.getStopCountTextView().setText(mContext.getString(R.string.trip_list_stops_count_text_one_stop));
        }
        else
        {
            viewHolder.getStopCountTextView().setText(mContext.getString(R.string.trip_list_stops_count_text, tripListItem.getTrip().getStopsCount()));
        }
    }

    /**
     * Extends ScheduleListAdapter.ViewHolder so a single tag object holds both the schedule-stop
     * fields and the trip row fields.
     */
    private class GroupViewHolder extends ScheduleListAdapter.ViewHolder
    {
        private ImageView      arrowImage;
        private LinearLayout   valueLayout;
        private TextView       routeIdKeyTextView;
        private TextView       routeIdValueTextView;
        private TextView       stopCountTextView;

        private LinearLayout   scheduleStopItem;
        private RelativeLayout tripItem;
        private TextView       lableItem;
        private TextView       mUnplannedTripLabel;

        public GroupViewHolder(View view, Context context, int sortMethod)
        {
            super(view, context, sortMethod);

            arrowImage = (ImageView) view.findViewById(R.id.trip_list_group_item_arrow_imageview);
            valueLayout = (LinearLayout) view.findViewById(R.id.trip_list_group_item_info_layout);
            routeIdKeyTextView = (TextView) view.findViewById(R.id.trip_list_group_item_route_id_name);
            // Starts with an empty status; bindTripItemGroupView overwrites this text on every
            // bind of a trip row.
            routeIdKeyTextView.setText(RoutesScheduledStopsListAdapter.this.mContext.getString(R.string.trip_list_item_normal_title,
                    TripApplication.getInstance().getUpperRouteTripStringByTripConfig(), ""));
            routeIdValueTextView = (TextView) view.findViewById(R.id.trip_list_group_item_route_id_value);
            stopCountTextView = (TextView) view.findViewById(R.id.trip_list_group_item_stop_count_textview);

            scheduleStopItem = (LinearLayout) view.findViewById(R.id.trip_list_group_schedule_stop);
            tripItem = (RelativeLayout) view.findViewById(R.id.trip_list_group_item_layout);
            lableItem = (TextView) view.findViewById(R.id.trip_list_group_label);
            mUnplannedTripLabel = (TextView) view.findViewById(R.id.trip_list_group_item_unplanned_label);
        }

        public ImageView getArrowImage()
        {
            return arrowImage;
        }

        public TextView getRouteIdKeyTextView()
        {
            return routeIdKeyTextView;
        }

        public LinearLayout getValueLayout()
        {
            return valueLayout;
        }

        public TextView getRouteIdValueTextView()
        {
            return routeIdValueTextView;
        }

        public TextView getStopCountTextView()
        {
            return stopCountTextView;
        }

        public TextView getUnplannedTripLabel()
        {
            return mUnplannedTripLabel;
        }
    }
}
