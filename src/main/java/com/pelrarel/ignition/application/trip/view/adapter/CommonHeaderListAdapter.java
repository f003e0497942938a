/*
 * Binds a flat list of TripCommonListItem rows, one list entry per row, to the shared trip line
 * layout. Each row can show a status icon, a title and value, an arrow, and two optional lines of
 * key and value text below. getView recycles rows through the holder stored in the view's tag and
 * calls setHolderViewValue, which sets the texts and visibilities from the item and then picks a
 * background from the row's place in the list. Subclasses supply the placeholder text for missing
 * dates and can build two-date rows with getheaderListItemByDTDateTime.
 */
package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.trip.view.entity.HeaderListItem;
import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.xrsmainlibs.R;

public abstract class CommonHeaderListAdapter extends TripCommonListAdapter
{
    private LayoutInflater mInflater;
    
    public CommonHeaderListAdapter(Context context, Object data)
    {
        super(context, data);
        mInflater = LayoutInflater.from(context);
    }
    
    @Override
    public int getCount()
    {
        // A null list counts as empty, so ListView asks for no views.
        return getListData() == null ? 0 : getListData().size();
    }

    @Override
    public Object getItem(int position)
    {
        // The result is null only for a null or empty list; any other position goes straight to
        // List.get, so it must be in range.
        return getListData() == null || getListData().isEmpty() ? null : getListData().get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder = null;
        View view = null;
        if(convertView == null)
        {
            view = mInflater.inflate(R.layout.trip_common_list_line_item, null);
            viewHolder = new ViewHolder();
            setHolderView(viewHolder, view);
            view.setTag(viewHolder);
        }
        else
        {
            viewHolder = (ViewHolder)convertView.getTag();
            view = convertView;
        }
        setHolderViewValue(viewHolder, position);
        return view;
    }
    
    
    /**
     * Returns the text shown in place of a missing date/time for the given title.
     */
    protected abstract String noneDatetimeValueWithTitle(String title);
    
    /**
     * Each date-time is converted to local time and formatted with the pattern MM/dd/yyyy hh:mm
     * ap. When it is empty according to DTUtils or equals the NONE_DATE_TIME marker, the
     * subclass's placeholder for its key is used instead. The two keys, the two texts and two
     * empty strings are passed to a new HeaderListItem built on this adapter's data.
     */
    protected HeaderListItem getheaderListItemByDTDateTime(String leftKey1,String leftKey2,DTDateTime leftDateTime1, DTDateTime leftDateTime2)
    {
        String leftValue1 = "";
        String leftValue2 = "";
        // The || short-circuits, so isEq is reached only when isEmptyTime returns false.
        if(DTUtils.isEmptyTime(leftDateTime1) || leftDateTime1.isEq(IgnitionGlobals.NONE_DATE_TIME))
            leftValue1 = this.noneDatetimeValueWithTitle(leftKey1);
        else
            leftValue1 = DTUtils.toLocal(leftDateTime1).toString("MM/dd/yyyy hh:mm ap");
        
        if(DTUtils.isEmptyTime(leftDateTime2) || leftDateTime2.isEq(IgnitionGlobals.NONE_DATE_TIME))
            leftValue2 = this.noneDatetimeValueWithTitle(leftKey2);
        else
            leftValue2 = DTUtils.toLocal(leftDateTime2).toString("MM/dd/yyyy hh:mm ap");
        
        return new HeaderListItem(this.getData(), leftKey1, leftKey2, leftValue1, leftValue2,"","");
    }

    /**
     * The visibilities below are set in both directions because a recycled view may still carry
     * the previous row's state.
     */
    private void setHolderViewValue(ViewHolder viewHolder, int position)
    {
        TripCommonListItem listLine = this.getListData().get(position);
        
        if(listLine.isStatusIcnShown())
        {
            viewHolder.getStatusImage().setVisibility(View.VISIBLE);
            
            // 1 = not started, 2 = in progress, 3 = finished
            switch(listLine.getItemStatus())
            {
                case 1:
                {
                    viewHolder.getStatusImage().setImageResource(R.drawable.ic_trip_nostartstop);
                    break;
                }
                case 2:
                {
                    viewHolder.getStatusImage().setImageResource(R.drawable.ic_trip_inprogress);
                    break;
                }                    
                case 3:
                {
                    viewHolder.getStatusImage().setImageResource(R.drawable.ic_trip_finish);
                    break;
                }                    
                // Any status code other than 1, 2 or 3 falls back to the not-started icon.
                default:
                {
                    viewHolder.getStatusImage().setImageResource(R.drawable.ic_trip_nostartstop);
                    break;
                }     
                
            }
        }
        else
        {
            viewHolder.getStatusImage().setVisibility(View.GONE);
        }

        viewHolder.getTitleTextView().setText(StringUtils.notNullStr(listLine.getTitle()));
        viewHolder.getValueTextView().setText(StringUtils.notNullStr(listLine.getValue()));
        if(listLine.isArrowShown())
        {
            viewHolder.getListItemRightPartLayout().setVisibility(View.VISIBLE);
        }
        else
        {
            viewHolder.getListItemRightPartLayout().setVisibility(View.GONE);
        }
        
        // The keys of the second and third lines come from the item's first and second left texts,
        // and their values are set from the right texts further down.
        viewHolder.getSecondKeyTextView().setText(StringUtils.notNullStr(listLine.getLeftFirst()));
        viewHolder.getThirdKeyTextView().setText(StringUtils.notNullStr(listLine.getLeftSecond()));
        
        // The note row is recognised by comparing its title with the header-note string resource.
        // Unlike the other texts, the title is used directly here, so it must not be null. The
        // note's second-line key text is made scrollable.
        if(listLine.getTitle().equals(this.getContext().getString(R.string.stop_detail_header_note)))
        {
            viewHolder.getSecondKeyTextView().setMovementMethod(ScrollingMovementMethod.getInstance());
            // While a finger is down, the parent is asked not to intercept touches, so the list
            // doesn't take over the gesture and the note text can scroll; ACTION_UP hands control
            // back. Returning false lets the TextView still handle the event for its own
            // scrolling.
            viewHolder.getSecondKeyTextView().setOnTouchListener(new View.OnTouchListener(){
    
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    switch (event.getAction()) {
    
                    case MotionEvent.ACTION_DOWN:
                        ((TextView)v).getParent().requestDisallowInterceptTouchEvent(true);
                        break;
                    case MotionEvent.ACTION_UP:
                        // Allow the parent to intercept touch events again.
                        ((TextView)v).getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                    }
    
                    return false;
                }         
                
            });
        }
        viewHolder.getSecondValueTextView().setText(StringUtils.notNullStr(listLine.getRightFirst()));
        viewHolder.getThirdValueTextView().setText(StringUtils.notNullStr(listLine.getRightSecond()));
        
        // A double-line item keeps its second line visible even when both texts are empty; any
        // other item shows that line only if one of its texts has content.
        if(!listLine.isDoubleLine() && StringUtils.isEmpty(listLine.getLeftFirst()) && StringUtils.isEmpty(listLine.getRightFirst()))
        {
            viewHolder.getSecondLineTextViewLayout().setVisibility(View.GONE);
        }
        else
        {
            viewHolder.getSecondLineTextViewLayout().setVisibility(View.VISIBLE);
        }
        
        // The third line has no double-line override and shows only when one of its two texts has
        // content.
        if(StringUtils.isEmpty(listLine.getLeftSecond()) && StringUtils.isEmpty(listLine.getRightSecond()))
        {
            viewHolder.getThirdLineTextViewLayout().setVisibility(View.GONE);
        }
        else
        {
            viewHolder.getThirdLineTextViewLayout().setVisibility(View.VISIBLE);
        }
        
        // This reads the visibility just set above, so it has to stay after that step. The value
        // text uses the trip font colour when a second line is shown and the white font colour
        // when it is not.
        if(viewHolder.getSecondLineTextViewLayout().getVisibility() == View.VISIBLE)
        {
            viewHolder.getValueTextView().setTextColor(ContextCompat.getColor(getContext(), R.color.TRIP_FONT_COLOR));
        }
        else
        {
            viewHolder.getValueTextView().setTextColor(ContextCompat.getColor(getContext(), R.color.COMMON_FONT_COLOR_WHITE));
        }
        setItemLayoutBackground(viewHolder, position);

    }
    
    /**
     * The background depends on the row's place in the whole list. With 2 or more rows, row 0 gets
     * the first-item selector, the last row gets the last-item selector and any row between them
     * gets the middle selector, so 3 rows map to first, middle and last. A list of one row gets
     * the one-item selector.
     */
    private void setItemLayoutBackground(ViewHolder holder, int positoin)
    {
        if(getListData().size() > 1)
        {
            if(positoin == 0)
            {
                holder.getItemLayout().setBackgroundResource(R.drawable.trip_common_info_list_first_item_selector);
            }
            else if(positoin == (getListData().size() - 1))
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

    
}
