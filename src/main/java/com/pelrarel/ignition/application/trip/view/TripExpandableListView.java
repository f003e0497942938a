/*
 * An ExpandableListView that interprets group clicks against a RoutesScheduledStopsListAdapter.
 * Clicks on schedule-stop groups are reported to an optional OnScheduleStopClickListener. Those
 * clicks, and clicks on the two title label groups, are consumed so they do not expand or
 * collapse. Each of the three constructors installs the same handler and keeps a reference to it,
 * and the handler casts the view's adapter on every click, so that adapter type is required.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ExpandableListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.trip.view.adapter.RoutesScheduledStopsListAdapter;

/**
 * get expandable listview item click state
 */

public class TripExpandableListView extends ExpandableListView {
    /**
     * Reference to the handler installed by the constructors, exposed through
     * getGroupClickListener().
     */
    private OnGroupClickListener groupClickListener;
    /**
     * Optional receiver of schedule-stop clicks; when it is null, such clicks are still consumed.
     */
    private OnScheduleStopClickListener mScheduleStopClickListener;

    public TripExpandableListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnGroupClickListener(groupClickListener = new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The cast requires the adapter set on this view to be a
                // RoutesScheduledStopsListAdapter.
                RoutesScheduledStopsListAdapter adapter = ((RoutesScheduledStopsListAdapter)parent.getExpandableListAdapter());
                if (adapter.isGroupPositionInScheduleStopGroup(groupPosition))
                {
                    if (mScheduleStopClickListener != null)
                    {
                        OptionListItem item = (OptionListItem) adapter.getGroup(groupPosition);
                        if (item != null)
                        {
                            ScheduleStop scheduleStop = (ScheduleStop) item.getData();
                            // Converts the group position by removing the trip groups and one more
                            // group, e.g. 3 trips and group 5 give 5 - 3 - 1 = 1.
                            mScheduleStopClickListener.onClickScheduleStop(scheduleStop, groupPosition - adapter.getTripCount() - 1);
                        }
                    }
                    // Returning true consumes the click, so schedule-stop groups never expand.
                    return true;
                }
                else if (groupPosition == adapter.getTripGroupTitleLabelPosition()
                    || groupPosition == adapter.getScheduleStopGroupTitleLabelPosition())
                {
                    return true;
                }
                // Other groups return false and get the default expand and collapse behaviour.
                return false;
            }
        });
    }

    /**
     * Same handler as the three-argument constructor; this is the constructor used when the view
     * is inflated from layout XML.
     */
    public TripExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnGroupClickListener(groupClickListener = new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                RoutesScheduledStopsListAdapter adapter = ((RoutesScheduledStopsListAdapter)parent.getExpandableListAdapter());
                if (adapter.isGroupPositionInScheduleStopGroup(groupPosition))
                {
                    if (mScheduleStopClickListener != null)
                    {
                        OptionListItem item = (OptionListItem) adapter.getGroup(groupPosition);
                        if (item != null)
                        {
                            ScheduleStop scheduleStop = (ScheduleStop) item.getData();
                            mScheduleStopClickListener.onClickScheduleStop(scheduleStop, groupPosition - adapter.getTripCount() - 1);
                        }
                    }

                    return true;
                }
                else if (groupPosition == adapter.getTripGroupTitleLabelPosition()
                    || groupPosition == adapter.getScheduleStopGroupTitleLabelPosition())
                {
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Same handler again, for creation from code.
     */
    public TripExpandableListView(Context context) {
        super(context);
        setOnGroupClickListener(groupClickListener = new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                RoutesScheduledStopsListAdapter adapter = ((RoutesScheduledStopsListAdapter)parent.getExpandableListAdapter());
                if (adapter.isGroupPositionInScheduleStopGroup(groupPosition))
                {
                    if (mScheduleStopClickListener != null)
                    {
                        OptionListItem item = (OptionListItem) adapter.getGroup(groupPosition);
                        if (item != null)
                        {
                            ScheduleStop scheduleStop = (ScheduleStop) item.getData();
                            mScheduleStopClickListener.onClickScheduleStop(scheduleStop, groupPosition - adapter.getTripCount() - 1);
                        }
                    }

                    return true;
                }
                else if (groupPosition == adapter.getTripGroupTitleLabelPosition()
                    || groupPosition == adapter.getScheduleStopGroupTitleLabelPosition())
                {
                    return true;
                }
                return false;
            }
        });
    }

    public OnGroupClickListener getGroupClickListener() {
        return groupClickListener;
    }

    /**
     * Replaces only the stored reference; the handler registered with the view by the constructor
     * stays in effect.
     */
    public void setGroupClickListener(OnGroupClickListener listener) {
        this.groupClickListener = listener;
    }

    public interface OnScheduleStopClickListener
    {
        /**
         * position is the group position minus the trip count minus one.
         */
        void onClickScheduleStop(ScheduleStop scheduleStop, int position);
    }

    public OnScheduleStopClickListener getOnScheduleStopClickListener()
    {
        return mScheduleStopClickListener;
    }

    /**
     * May be set at any time, because the handler reads this field on each click.
     */
    public void setOnScheduleStopClickListener(OnScheduleStopClickListener listener)
    {
        mScheduleStopClickListener = listener;
    }
}
