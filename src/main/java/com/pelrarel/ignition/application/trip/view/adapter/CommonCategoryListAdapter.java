/*
 * Flattens a list of CommonCategoryListItem sections into ListView rows, where each section adds
 * getItemCount rows: a disabled category header first, then item rows. A position is resolved by
 * walking the sections and subtracting each section's count until the remainder falls inside one,
 * and getItem, getItemViewType, getPositionInCategory and getCurrentCategoryIndex all repeat this
 * scan. getView inflates or recycles one shared layout and passes the row to setHolderViewValue,
 * which subclasses extend after calling super. An item's background depends on its place inside
 * its section, so each section's rows are styled as first, middle, last or single.
 */
package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.trip.view.entity.CommonCategoryListItem;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public abstract class CommonCategoryListAdapter extends TripCommonListAdapter
{
    private LayoutInflater mInflater;
    /**
     * These view type ids come from getItemViewType and must stay within 0 to getViewTypeCount() -
     * 1, as ListView requires.
     */
    protected static final int TYPE_CATEGORY_ITEM = 0;
    protected static final int TYPE_ITEM = 1;
    
    public CommonCategoryListAdapter(Context context, Object data)
    {
        super(context, data);
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount()
    {
        // The total number of rows is the sum of every section's count, headers included, and a
        // section with 0 rows adds nothing.
        List<TripCommonListItem> listData = getListData();
        int count = 0;
        if (null != listData)
        {
            for (TripCommonListItem item : getListData())
            {
                count += ((CommonCategoryListItem)item).getItemCount();
            }
        }
        return count;
    }

    @Override
    public Object getItem(int position)
    {
        if (null != getListData() && 0 <= position && position <= getCount())
        {
            // Example: with sections of 3 and 2 rows, position 3 fails 3 - 0 < 3, so countBefore
            // becomes 3. The second section then gives 3 - 3 = 0 < 2, and its row 0, the header,
            // is returned. A position past every section falls through to null.
            int itemCount = 0;
            int countBefore = 0;
            for (TripCommonListItem item : getListData())
            {
                CommonCategoryListItem categoryItem = (CommonCategoryListItem)item;
                itemCount = categoryItem.getItemCount();
                if(position - countBefore < itemCount)
                {
                    return categoryItem.getItem(position - countBefore);
                }
                else
                {
                    countBefore += itemCount;
                }
            }
        }
        return null;
    }

    /**
     * A position is a header exactly when it equals the start offset of some section. With
     * sections of 3 and 2 rows, positions 0 and 3 are headers and 1, 2 and 4 are items.
     */
    @Override
    public int getItemViewType(int position)
    {        
        if(null != getListData() && 0 <= position && position <= getCount())
        {    
            int itemCount = 0;
            int countBefore = 0;
            for(TripCommonListItem item : getListData())
            {
                itemCount = ((CommonCategoryListItem)item).getItemCount();
                
                if(position - countBefore == 0)
                {
                    return TYPE_CATEGORY_ITEM;
                }
                
                countBefore += itemCount;
            }   
        }  

        return TYPE_ITEM;
    }

    @Override
    public int getViewTypeCount()
    {
        // Two types give ListView separate recycle pools for headers and items, even though both
        // inflate the same layout.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        int type = getItemViewType(position);
        TripCommonListItem listItem = (TripCommonListItem)getItem(position);
        View view =  null;
        ViewHolder viewHolder = null;
        
        // A null convertView means a new row. The layout is inflated, setHolderView fills the
        // holder once, and the holder is stored in the tag so recycled rows reuse it.
        if (null == convertView)
        {
            viewHolder = new ViewHolder();
            view = mInflater.inflate(R.layout.trip_common_list_line_item, null);
            setHolderView(viewHolder, view);
            view.setTag(viewHolder);
        }
        else
        {

            viewHolder = (ViewHolder)convertView.getTag();
            view = convertView;
        }

        //set the value for viewHolder
        setHolderViewValue(type, viewHolder, listItem, position);

        return view;
    }
    
    /**
     * Returning false makes ListView ask isEnabled for each row, which disables header rows so
     * they can't be clicked or selected.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }

    @Override
    public boolean isEnabled(int position)
    {
        if (getItemViewType(position) == TYPE_CATEGORY_ITEM)
        {
            return false;
        }
        
        return true;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    /**
     * This is the base binding. Title and value text are set on every row through
     * StringUtils.notNullStr. The status-info, second and third lines are always hidden here, so a
     * subclass that needs them must show them again after calling super.
     */
    protected void setHolderViewValue(int itemType, ViewHolder viewHolder, TripCommonListItem listItem, int position)
    {
        viewHolder.getTitleTextView().setText(StringUtils.notNullStr(listItem.getTitle()));
        viewHolder.getValueTextView().setText(StringUtils.notNullStr(listItem.getValue()));
        
        if(itemType == TYPE_ITEM)
        {
            // Only item rows show the first-line layout and get a status icon, arrow and
            // background; header rows collapse that layout instead.
            viewHolder.getFirstLineTextViewLayout().setVisibility(View.VISIBLE);
            this.setHolderStatusIcnView(viewHolder, listItem);
            this.setHolderArrowImageShown(viewHolder, listItem);
            this.setHolderBackground(viewHolder, listItem, position);
            
        }
        else
        {
            viewHolder.getFirstLineTextViewLayout().setVisibility(View.GONE);
        }
        
        viewHolder.getStatusInfoTextView().setVisibility(View.GONE);
        viewHolder.getSecondLineTextViewLayout().setVisibility(View.GONE);
        viewHolder.getThirdLineTextViewLayout().setVisibility(View.GONE);
    }
    
    /**
     * Header rows, at offset 0 in their section, get no background. In a section of more than 2
     * rows, offset 1 gets the first-item selector, the last offset gets the last-item selector and
     * the rest get the middle selector, so 4 rows give 1 first, 2 middle and 3 last. A section of
     * 2 rows has a single item, so it gets the one-item selector.
     */
    private void setHolderBackground(ViewHolder holder, TripCommonListItem listItem, int position)
    {
        CommonCategoryListItem categoryItem = getCurrentCategory(position);
        int positionInCategory = getPositionInCategory(position);
        
        if(positionInCategory == 0)
        {
            holder.getItemLayout().setBackground(null);//no background
            return;
        }
        
        if(categoryItem.getItemCount() > 2)
        {
            if(positionInCategory == 1)
            {
                holder.getItemLayout().setBackgroundResource(R.drawable.trip_common_info_list_first_item_selector);
            }
            else if(positionInCategory == (categoryItem.getItemCount() - 1))
            {
                holder.getItemLayout().setBackgroundResource(R.drawable.trip_common_info_list_last_item_selector);
            }
            else
            {
                holder.getItemLayout().setBackgroundResource(R.drawable.trip_common_info_list_item_selector);
            }
        }
        else
        {
            holder.getItemLayout().setBackgroundResource(R.drawable.trip_common_info_list_one_item_selector);
            
        }
    }
    
    /**
     * The right-hand part is set to VISIBLE or GONE for each row, because a recycled view keeps
     * whichever state it had before.
     */
    private void setHolderArrowImageShown(ViewHolder holder, TripCommonListItem listItem)
    {
        if(listItem.isArrowShown())
        {
            holder.getListItemRightPartLayout().setVisibility(View.VISIBLE);
        }
        else
        {
            holder.getListItemRightPartLayout().setVisibility(View.GONE);
        }
    }
    
    private void setHolderStatusIcnView(ViewHolder holder, TripCommonListItem listItem)
    {
        
        if(listItem.isStatusIcnShown())
        {
            holder.getStatusImage().setVisibility(View.VISIBLE);
            
            // 1 = not started, 2 = in progress, 3 = finished
            switch(listItem.getItemStatus())
            {
                case 1:
                {
                    holder.getStatusImage().setImageResource(R.drawable.ic_trip_nostartstop);
                    break;
                }
                case 2:
                {
                    holder.getStatusImage().setImageResource(R.drawable.ic_trip_inprogress);
                    break;
                }                    
                case 3:
                {
                    holder.getStatusImage().setImageResource(R.drawable.ic_trip_finish);
                    break;
                }                    
                // Any status code other than 1, 2 or 3 falls back to the not-started icon.
                default:
                {
                    holder.getStatusImage().setImageResource(R.drawable.ic_trip_nostartstop);
                    break;
                }     
                
            }            
        }
        else
        {
            holder.getStatusImage().setVisibility(View.GONE);
        }
    }
    
    /**
     * Returns a position's offset inside its section, where 0 is the header, using the same
     * subtracting scan; a position past every section is returned unchanged.
     */
    public int getPositionInCategory(int position)
    {
        int itemCount = 0;
        int countBefore = 0;
        for(int i =0; i < this.getListData().size(); i++)
        {
            itemCount = ((CommonCategoryListItem)this.getListData().get(i)).getItemCount();
            if(position - countBefore < itemCount)
            {
                return position - countBefore;
            }
            else
            {
                countBefore += itemCount;
            }
        }
        
        return position;
    }
    
    private CommonCategoryListItem getCurrentCategory(int position)
    {
        return (CommonCategoryListItem)(this.getListData().get(getCurrentCategoryIndex(position)));
    }
    
    /**
     * Returns the index of the section that holds the position. When no section holds it, 0 is
     * returned, so getCurrentCategory then gives the first section.
     */
    private int getCurrentCategoryIndex(int position)
    {
        int itemCount = 0;
        int countBefore = 0;
        for(int i =0; i < this.getListData().size(); i++)
        {
            itemCount = ((CommonCategoryListItem)this.getListData().get(i)).getItemCount();
            if(position - countBefore < itemCount)
            {
                return i;
            }
            else
            {
                countBefore += itemCount;
            }
        }
        
        return 0;
    }
}
