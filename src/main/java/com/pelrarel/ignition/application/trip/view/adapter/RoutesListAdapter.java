package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.entity.TripDetail;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.ignition.application.trip.view.entity.TripListItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

public class RoutesListAdapter extends BaseExpandableListAdapter
{
   /**
    * Tag for the verbose log entry written when a stop row is clicked.
    */
   private static final String LOG_TAG = RoutesListAdapter.class.getSimpleName();

   protected Context mContext;

   protected List<TripListItem> mTripItemList;
   private OnTripChildListItemClickListener mTripChildListItemClick;

   /**
    * Child index of the stops list inside each group; the header list is at TRIP_HEADER_LIST_INDEX
    * (0).
    */
   protected static final int STOPS_CATEGORY_LIST_INDEX = 1;

    // Selected group position in single selector mode, -1 when nothing is selected
    private int mSingleSelectorPosition;
    private OnClickSelectorListener mClickSelectorListener;
    /**
     * Starts in multiple-selection (checkbox) mode until setIsMultipleSelector(false) is called.
     */
    private boolean mIsMultipleSelector = true;
    
    /**
     * The value is 0, children of each group items of this single is trip header
     * and trip stops
     */
   protected static final int TRIP_HEADER_LIST_INDEX = 0;
   
   /**
     * The value is 2, children of each group items of this single is trip header
     * and trip stops
     */
    private static final int TRIP_GROUP_ITEM_CHILDREN_COUNT = 2;

   /**
    * Constructor of RouteListAdapter.
    * @param context For use to create view and immediate use.
    * @param dataList Data list for display, which will be transform internal.
    * @param tripChildListItemClick list item listener.
    */
    public RoutesListAdapter(Context context,
                             List<ITripDetail> dataList,
                             OnTripChildListItemClickListener tripChildListItemClick)
    {
        // The context must be set before initTripItemList, because each TripListItem is built with
        // it.
        mContext = context;
        // No radio selection until the user picks a group.
        mSingleSelectorPosition = -1;
        initTripItemList(dataList);
        mTripChildListItemClick = tripChildListItemClick;
    }
    
    /**
     * Set the list select state, if set true will using many select state, and
     * will not be impact group positon. If set false only single select true will be use.
     * @param multipleSelector
     */
    public void setIsMultipleSelector(boolean multipleSelector)
    {
        // Takes effect on the next getGroupView; call notifyDataSetChanged to redraw rows already
        // shown.
        mIsMultipleSelector = multipleSelector;
    }

    /**
     * Use this method to refresh data list.
     *
     * @param tripListDetail trip data list
     */
    public void refreshWithData(List<ITripDetail> tripListDetail)
    {
        // Rebuilds every TripListItem from scratch, so checkbox selections from the old list are
        // lost.
        initTripItemList(tripListDetail);
        notifyDataSetChanged();
        // The single selection is cleared as well, since the old position may point to a different
        // trip in the new list.
        mSingleSelectorPosition = -1;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition)
    {
        // return child list which to be specified by childPosition
        if(childPosition == TRIP_HEADER_LIST_INDEX)
        {
            // Child 0 is the whole header list of the trip, not a single row; each child is itself
            // rendered as a nested ListView.
            return mTripItemList.get(groupPosition).getHeaderAdapter().getListData();
        }
        else if(childPosition == STOPS_CATEGORY_LIST_INDEX)
        {
            return mTripItemList.get(groupPosition).getCategoryAdapter().getListData();
        }
        
        // Only child positions 0 and 1 exist, matching TRIP_GROUP_ITEM_CHILDREN_COUNT.
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        return (groupPosition * childPosition);
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // one group item for two child lists
        return TRIP_GROUP_ITEM_CHILDREN_COUNT;
    }

    @Override
    public Object getGroup(int groupPosition)
    {
        // true return data, else return null
        // Because we are translate groupPosition to List<TripListItem>
        if( (mTripItemList == null)
            || (groupPosition < 0)
            || (groupPosition >= mTripItemList.size()) )
        {
            return null;
        }
        else
        {
            return mTripItemList.get(groupPosition);
        }
    }

    @Override
    public int getGroupCount()
    {
        if(mTripItemList != null)
        {
            return mTripItemList.size();
        }
        else
        {
            return 0;
        }
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition,
                             boolean isExpanded,
                             View convertView,
                             ViewGroup parent)
    {

        // The holder keeps the findViewById results so a recycled row skips the lookups.
        GroupViewHolder currentTemplateHolder = null;

        // No view to recycle, inflate a new one and keep its holder
        if (convertView == null)
        {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.trip_retrieve_routes_activity_trip_list_item, null);
            currentTemplateHolder = new GroupViewHolder(convertView);
            convertView.setTag(currentTemplateHolder);
        }
        else
        {
            currentTemplateHolder = (GroupViewHolder)convertView.getTag();
        }

        // Get the group item data
        TripListItem tripListItem = getTripItemByGroupPosition(groupPosition);
        // An out-of-range position or a missing trip leaves the recycled view unchanged, possibly
        // still showing another row's content.
        if (tripListItem == null)
            return convertView;
        
        ITripDetail tripDetail = tripListItem.getTrip();
        if (tripDetail == null)
            return convertView;

        String routeID = tripDetail.getRouteID();

        // status 5: suspended trip
        if (tripDetail.getStatus() == 5)
            routeID = mContext.getString(R.string.trip_retrieve_suspended_route_list_item_title, routeID);
        // set the title text
        currentTemplateHolder.titleView.setText(routeID);        

        if (isExpanded)
        {
            // if is expanded, first arrow icon.
            currentTemplateHolder.indicatorView.setImageResource(R.drawable.ic_arrow_close);
        }
        else
        {
            // if is collapsed, second arrow icon.
            currentTemplateHolder.indicatorView.setImageResource(R.drawable.ic_arrow_open);
        }

        if (mIsMultipleSelector)
        {
            currentTemplateHolder.checkBox.setVisibility(View.VISIBLE);
            currentTemplateHolder.radioButton.setVisibility(View.GONE);
            // set select state by checkBox
            currentTemplateHolder.checkBox.setChecked(tripListItem.isSelected());
            // set listener for checkBox to change select state
            currentTemplateHolder.checkBox.setOnClickListener(new CheckBoxClickListener(groupPosition));
        }
        else
        {
            currentTemplateHolder.checkBox.setVisibility(View.GONE);
            currentTemplateHolder.radioButton.setVisibility(View.VISIBLE);
            // single select mode
            currentTemplateHolder.radioButton.setChecked(mSingleSelectorPosition == groupPosition ? true : false);
            // set listener for radio button to change select state
            currentTemplateHolder.radioButton.setOnClickListener(new RadioButtonClickListener(groupPosition));
        }

        return convertView;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    @Override
    public View getChildView(int groupPosition,
                             int childPosition,
                             boolean isLastChild,
                             View convertView,
                             ViewGroup parent)
    {
        ChildViewHolder currentTemplateHolder = null;

        View childView = null;
        // No view to recycle, inflate a new one and keep its holder
        if (convertView == null)
        {
            currentTemplateHolder = new ChildViewHolder();

            childView = LayoutInflater.from(mContext).inflate(R.layout.trip_expand_listview_child_layout,
                                                              parent,
                                                              false);
            
            ListView listView = (ListView) childView.findViewById(R.id.trip_expand_listview_child_listview);

            View bottomDivider = childView.findViewById(R.id.trip_expand_listview_child_bottom_diver);
            
            View blankView = childView.findViewById(R.id.trip_expand_listview_bottom_blank);
            
            Button addRouteButton = (Button) childView.findViewById(R.id.trip_expand_listview_child_add_route_button);
            
            currentTemplateHolder.setListView(listView);
            currentTemplateHolder.setBottomDivider(bottomDivider);
            currentTemplateHolder.setBlankView(blankView);
            currentTemplateHolder.setAddRouteBtn(addRouteButton);
            
            childView.setTag(currentTemplateHolder);

        }
        else
        {
            childView = convertView;
            currentTemplateHolder = (ChildViewHolder)childView.getTag();
        }

        // Children are rebound on every call, reused or not, because the adapter, listeners and
        // visibilities depend on the group.
        bindChildView(currentTemplateHolder, groupPosition, childPosition,isLastChild);

        return childView;
    }

    public interface OnTripChildListItemClickListener
    {
        public void onChildListTripHeaderClick(int groupPosition, int childPosition, ITripDetail dto);

        public void onChildListTripStopsClick(int groupPosition, ITripDetail trip, StopDetail dto);
        
        public void onChildListAddStopButtonClick(ITripDetail dto);
    }
    /**
     * When set OnClickSelectorListener, will notify the listener when
     * checkbox or radio button is click.
     * @param clickSelectorListener
     */
    public void setOnClickSelectorListener(OnClickSelectorListener clickSelectorListener)
    {
        mClickSelectorListener = clickSelectorListener;
    }
    
    /**
     * Get OnClickSelectorListener object
     * @return
     */
    public OnClickSelectorListener getOnClickSelectorListener()
    {
        return mClickSelectorListener;
    }

    /**
     * Return a trip list which is selected expand list by user,
     * when mIsMultipleSelector=true will be return the selector elements,
     * otherwise the single selected trip.
     * 
     * @return ITripDetail object list, never null.
     */
    public List<ITripDetail> getSelectedRoutes()
    {
        List<ITripDetail> selectedTripList = new ArrayList<ITripDetail>();
        if(mIsMultipleSelector
           && (mTripItemList != null) )
        {
            // In multiple selected
            for(TripListItem temp : mTripItemList)
            {
                if(temp.isSelected())
                {
                    selectedTripList.add(temp.getTrip());
                }
            }
        }
        else if(!mIsMultipleSelector)
        {
            // With -1 or a stale position this returns null, so the result list is empty rather
            // than null.
            TripListItem temp = getTripItemByGroupPosition(mSingleSelectorPosition);
            if (temp != null)
                selectedTripList.add(temp.getTrip());
        }
        return selectedTripList;
    }
   
    /**
     * Get group item object TripListItem at groupPosition,
     * return null when position is invalid
     *
     * @param groupPosition
     * @return
     */
    protected TripListItem getTripItemByGroupPosition(int groupPosition)
    {
        // Returns null for a null list, a negative index or an index past the end, so callers can
        // pass -1 without a check.
        if( (mTripItemList == null)
            || (groupPosition < 0)
            || (groupPosition >= mTripItemList.size()) )
        {
            return null;
        }
        else
        {
            return mTripItemList.get(groupPosition);
        }
    }
    
    // Initiate the Trip item list
    private void initTripItemList(List<ITripDetail> tripList)
    {
        // Always a fresh non-null list, even for null input, so getGroupCount and
        // getSelectedRoutes never see null after construction.
        mTripItemList = new ArrayList<TripListItem>();
        if(tripList == null)
            return;
        
        for(int i=0; i<tripList.size(); i++)
        {
            TripListItem item = new TripListItem(mContext, tripList.get(i));
            mTripItemList.add(item);
        }

    }
    
    // Bind child view with data
    private void bindChildView(final ChildViewHolder viewHolder,
                               final int groupPosition,
                               final int childPosition,
                               final boolean isLastChild)
    {
        // get child list
        ListView listView = viewHolder.getListView();
        // Resolved through the overridable lookup, so subclasses can shift group positions before
        // indexing the trip list.
        final TripListItem tripListItem = getTripItemByGroupPosition(groupPosition);

        // set listAdapter for childList
        listView.setAdapter(childPosition == 0 ? tripListItem.getHeaderAdapter()
                                               : tripListItem.getCategoryAdapter());

        // set onItemClickListener, responsible information deliver
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int which,
                                    long arg3)
            {

                if (mTripChildListItemClick == null)
                    return;
                
                TripCommonListItem item = (TripCommonListItem) parent.getAdapter().getItem(which);
                // In the header list only row 0 is the trip itself; clicks on other header rows
                // are ignored.
                if (childPosition == TRIP_HEADER_LIST_INDEX && which == 0)
                {
                    // it is trip header
                    TripDetail dto = (TripDetail)item.getData();
                      mTripChildListItemClick.onChildListTripHeaderClick(
                          groupPosition,
                          childPosition,
                          dto);
                }
                else if (childPosition == STOPS_CATEGORY_LIST_INDEX)
                {
                    // it is trip stop, need deliver two object, trip and stop, to
                    // display stop detail
                    StopDetail dto = (StopDetail)item.getData();
                    Logger.get().v(LOG_TAG, "bindChildView(): Selected stop: " + dto.getStopId()
                            + " with name: " + dto.getStopName()  + ", Site ID:" + dto.getSiteID());
                    mTripChildListItemClick.onChildListTripStopsClick(
                            groupPosition,
                            dto.getTrip(),
                            dto);
                      
                }
            }

        }); // end setOnItemClickListener()

        // set divider for childView
        if (isLastChild)
        {
            ITripDetail trip = tripListItem.getTrip();
            //to determine if this trip is an Unplanned trip
            if (trip != null && !trip.isPlannedTrip()) 
            {
                viewHolder.getAddRouteBtn().setVisibility(View.VISIBLE);
                // The button is visible for every unplanned trip, but it can only be pressed while
                // the trip is in progress.
                viewHolder.getAddRouteBtn().setEnabled((trip.isInProgress()));
                viewHolder.getAddRouteBtn().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mTripChildListItemClick != null)
                            mTripChildListItemClick.onChildListAddStopButtonClick(tripListItem.getTrip());
                    }
                });
            }
            else // else trip is NOT unplanned, then hide button
            {
                viewHolder.getAddRouteBtn().setVisibility(View.GONE);
            }
            
            // not last group, so need draw diver
            if (groupPosition != (getGroupCount() - 1))
            {
                viewHolder.getBottomDivider().setVisibility(View.VISIBLE);
                viewHolder.getBlankView().setVisibility(View.VISIBLE);
            }
            else // if it is last group in list, only draw the blank view
            {
                viewHolder.getBottomDivider().setVisibility(View.GONE);
                viewHolder.getBlankView().setVisibility(View.VISIBLE);
            }
        }
        else // if it is not the last child, set gone for others
        {
            // A recycled view may have been a last child before, so all footer parts are hidden
            // explicitly.
            viewHolder.getAddRouteBtn().setVisibility(View.GONE);
            viewHolder.getBottomDivider().setVisibility(View.GONE);
            viewHolder.getBlankView().setVisibility(View.GONE);
        }

    }

    private static class GroupViewHolder
    {
        ImageView   indicatorView;
        TextView    titleView;
        CheckBox    checkBox;
        RadioButton radioButton;
        
        GroupViewHolder(View view)
        {            
            indicatorView = (ImageView) view.findViewById(R.id.route_list_item_arrow_imageview);

            titleView = (TextView) view.findViewById(R.id.route_list_item_route_id_name);
            checkBox = (CheckBox)view.findViewById(R.id.route_list_item_checkbox);
            radioButton = (RadioButton)view.findViewById(R.id.route_list_item_radio_button);
        }
    }

    // ChildView's control status
    private class ChildViewHolder
    {
        private ListView        mListView;
        private View            mBottomDiver;
        private Button          mAddRouteBtn;
        private View            mBlankView;
        
        public ListView getListView()
        {
            return mListView;
        }
        
        public void setListView(ListView listView)
        {
            mListView = listView;
        }
        
        public View getBottomDivider()
        {
            return mBottomDiver;
        }
        
        public void setBottomDivider(View view)
        {
            mBottomDiver = view;
        }
        
        public View getBlankView()
        {
            return mBlankView;
        }
        
        public void setBlankView(View view)
        {
            mBlankView = view;
        }
        
        public Button getAddRouteBtn()
        {
            return mAddRouteBtn;
        }
        
        public void setAddRouteBtn(Button btn)
        {
            mAddRouteBtn = btn;
        }
    }
   
   /**
    * click listener for checkbox
    */
   private class CheckBoxClickListener implements View.OnClickListener
   {
       int mPosition;
       CheckBoxClickListener(int position)
       {
           mPosition = position;
       }
       @Override
       public void onClick(View v)
       {
           TripListItem temp = getTripItemByGroupPosition(mPosition);
           if (temp == null)
               return;
           
           // Toggles the model flag directly; the checkbox has already changed its own visual
           // state on click.
           temp.setIsSelected(!temp.isSelected());
           
           if(mClickSelectorListener != null)
           {
               // The third argument true marks a multiple-selection click.
               mClickSelectorListener.onClickSelector(v, mPosition, true);
           }
       }
   }
   
   /**
    * click listener for radio
    */
   private class RadioButtonClickListener implements View.OnClickListener
   {
       int mPosition;
       RadioButtonClickListener(int position)
       {
           mPosition = position;
       }
       @Override
       public void onClick(View v)
       {

           // Redraws only on a real change, so the previously checked radio button is unchecked.
           if(RoutesListAdapter.this.mSingleSelectorPosition != mPosition)
           {
               mSingleSelectorPosition = mPosition;
               notifyDataSetChanged();
           }
           
           if(mClickSelectorListener != null)
           {
               // The listener is notified even when the same group is clicked again.
               mClickSelectorListener.onClickSelector(v, mPosition, false);
           }
       }
   }
   
   public interface OnClickSelectorListener
   {
       /**
        * When dialog list item view is click, change the check box or radio button state
        * will call this method if is not null.
        * @param v click group item view.
        * @param position click position.
        * @param multipleSelector click view is multiple selector or single selector.
        */
       public void onClickSelector(View v, int position, boolean multipleSelector);
   }
}
