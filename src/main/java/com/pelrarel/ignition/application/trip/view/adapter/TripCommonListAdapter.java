/*
 * Base for the trip list adapters: it holds the context, one source data object and the list of
 * TripCommonListItem rows built from that data, and it caches each row's child views in a
 * ViewHolder. The constructor stores the context and data, then calls the abstract
 * initListItemsData, which subclasses implement by appending rows to the live list that
 * getListData returns. notifyDataSetChanged clears that list and runs initListItemsData again
 * before notifying observers, so a change made with setData or to the data object shows only after
 * the next notifyDataSetChanged. setHolderView fills a ViewHolder from one inflated row view by
 * resource ID.
 */
package com.pelrarel.ignition.application.trip.view.adapter;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrarel.ignition.application.trip.view.entity.TripCommonListItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Common trip list's adapter
 * 1-list, header, detail, merge list, single list(stop)
 * 2-item content  ,default value, view holder
 * 
 */
public abstract class TripCommonListAdapter extends BaseAdapter
{   
	// Inner Class =============================================================
	/**
	 * Inner class for stop tab view holder
	 * 
	 *
	 */
	protected class ViewHolder
	{
	    /**
	     * References to the row's child views, set once by setHolderView; each getter returns
	     * whatever findViewById found, which is null when the inflated layout lacks that ID.
	     */
	    private ImageView mStatusImage;
	    private TextView mTitleTextView;
	    private TextView mValueTextView;
	    private ImageView mArrowImage;
	    private LinearLayout mItemLayout;
	    private TextView mStatusInfoTextView;

	    /**
	     * Layouts and key/value views of the first, second and third text lines, which subclasses
	     * show, hide or fill per row type.
	     */
	    private LinearLayout mFirstLineTextViewLayout;
	    private RelativeLayout mSecondLineTextViewLayout;
	    private RelativeLayout mThirdLineTextViewLayout;
	    private TextView mSecondKeyTextView;
	    private TextView mSecondValueTextView;
	    private TextView mThirdKeyTextView;
	    private TextView mThirdValueTextView;

	    /**
	     * Right-hand area and its bottom pair of image buttons; the stop category adapter uses the
	     * left one to dial and the right one to map.
	     */
	    private LinearLayout mListItemRightPartLayout;
	    private LinearLayout mListItemRightPartLayoutBottom;
	    private ImageButton mListItemRightPartLayoutBottomLeftImageButton;
	    private ImageButton mListItemRightPartLayoutBottomRightImageButton;

	    /**
	     * get StatusImage
	     * 
	     * @return StatusImage  :ImageView
	     */
		public ImageView getStatusImage()
		{
			return mStatusImage;
		}
		/**
		 * set StatusImage
		 * 
		 * @param statusImage  :ImageView
		 */
		public void setStatusImage(ImageView statusImage)
		{
			this.mStatusImage = statusImage;
		}
		/**
		 * get TitleTextView
		 * 
		 * @return TitleTextView  :TextView
		 */
		public TextView getTitleTextView()
		{
			return mTitleTextView;
		}
		/**
		 * set TitleTextView
		 * 
		 * @param titleTextView  :TextView
		 */
		public void setTitleTextView(TextView titleTextView)
		{
			this.mTitleTextView = titleTextView;
		}
		/**
		 * get ValueTextView
		 * 
		 * @return ValueTextView  :TextView
		 */
		public TextView getValueTextView()
		{
			return mValueTextView;
		}
		/**
		 * set ValueTextView
		 * 
		 * @param valueTextView :TextView
		 */
		public void setValueTextView(TextView valueTextView)
		{
			this.mValueTextView = valueTextView;
		}
		/**
		 * get ArrowImage
		 * 
		 * @return ArrowImage :ImageView
		 */
		public ImageView getArrowImage()
		{
			return mArrowImage;
		}
		/**
		 * set ArrowImage
		 * 
		 * @param arrowImage :ImageView
		 */
		public void setArrowImage(ImageView arrowImage)
		{
			this.mArrowImage = arrowImage;
		}
		/**
		 * get ItemLayout
		 * 
		 * @return ItemLayout :LinearLayout
		 */
		public LinearLayout getItemLayout()
		{
			return mItemLayout;
		}
		/**
		 * set ItemLayout
		 * 
		 * @param itemLayout :LinearLayout
		 */
		public void setItemLayout(LinearLayout itemLayout)
		{
			this.mItemLayout = itemLayout;
		}
		/**
		 * get StatusInfoTextView
		 * 
		 * @return StatusInfoTextView :TextView
		 */
		public TextView getStatusInfoTextView()
		{
			return mStatusInfoTextView;
		}
		/**
		 * set StatusInfoTextView
		 * 
		 * @param statusInfoTextView :TextView
		 */
		public void setStatusInfoTextView(TextView statusInfoTextView)
		{
			this.mStatusInfoTextView = statusInfoTextView;
		}
		/**
		 * get FirstLineTextViewLayout
		 * 
		 * @return FirstLineTextViewLayout :LinearLayout
		 */
		public LinearLayout getFirstLineTextViewLayout()
		{
			return mFirstLineTextViewLayout;
		}
		/**
		 * set FirstLineTextViewLayout
		 * 
		 * @param firstLineTextViewLayout :LinearLayout
		 */
		public void setFirstLineTextViewLayout(LinearLayout firstLineTextViewLayout)
		{
			this.mFirstLineTextViewLayout = firstLineTextViewLayout;
		}
		/**
		 * get SecondLineTextViewLayout
		 * 
		 * @return SecondLineTextViewLayout :RelativeLayout
		 */
		public RelativeLayout getSecondLineTextViewLayout()
		{
			return mSecondLineTextViewLayout;
		}
		/**
		 * set SecondLineTextViewLayout
		 * 
		 * @param secondLineTextViewLayout :RelativeLayout
		 */
		public void setSecondLineTextViewLayout(RelativeLayout secondLineTextViewLayout)
		{
			this.mSecondLineTextViewLayout = secondLineTextViewLayout;
		}
		/**
		 * get ThirdLineTextViewLayout
		 * 
		 * @return ThirdLineTextViewLayout :RelativeLayout
		 */
		public RelativeLayout getThirdLineTextViewLayout()
		{
			return mThirdLineTextViewLayout;
		}
		/**
		 * set ThirdLineTextViewLayout
		 * 
		 * @param thirdLineTextViewLayout :RelativeLayout
		 */
		public void setThirdLineTextViewLayout(RelativeLayout thirdLineTextViewLayout)
		{
			this.mThirdLineTextViewLayout = thirdLineTextViewLayout;
		}
		/**
		 * get SecondKeyTextView
		 * 
		 * @return SecondKeyTextView :TextView
		 */
		public TextView getSecondKeyTextView()
		{
			return mSecondKeyTextView;
		}
		/**
		 * set SecondKeyTextView
		 * 
		 * @param secondKeyTextView :TextView
		 */
		public void setSecondKeyTextView(TextView secondKeyTextView)
		{
			this.mSecondKeyTextView = secondKeyTextView;
		}
		/**
		 * get SecondValueTextView
		 * 
		 * @return SecondValueTextView :TextView
		 */
		public TextView getSecondValueTextView()
		{
			return mSecondValueTextView;
		}
		/**
		 * set SecondValueTextView
		 * 
		 * @param secondValueTextView :TextView
		 */
		public void setSecondValueTextView(TextView secondValueTextView)
		{
			this.mSecondValueTextView = secondValueTextView;
		}
		/**
		 * get ThirdKeyTextView
		 * 
		 * @return ThirdKeyTextView :TextView
		 */
		public TextView getThirdKeyTextView()
		{
			return mThirdKeyTextView;
		}
		/**
		 * set ThirdKeyTextView
		 * 
		 * @param thirdKeyTextView :TextView
		 */
		public void setThirdKeyTextView(TextView thirdKeyTextView)
		{
			this.mThirdKeyTextView = thirdKeyTextView;
		}
		/**
		 * get ThirdValueTextView
		 * 
		 * @return ThirdValueTextView :TextView
		 */
		public TextView getThirdValueTextView()
		{
			return mThirdValueTextView;
		}
		/**
		 * set ThirdValueTextView
		 * 
		 * @param thirdValueTextView :TextView
		 */
		public void setThirdValueTextView(TextView thirdValueTextView)
		{
			this.mThirdValueTextView = thirdValueTextView;
		}
		/**
		 * get ListItemRightPartLayout
		 * 
		 * @return ListItemRightPartLayout :LinearLayout
		 */
		public LinearLayout getListItemRightPartLayout()
		{
			return mListItemRightPartLayout;
		}
		/**
		 * set ListItemRightPartLayout
		 * 
		 * @param listItemRightPartLayout  :LinearLayout
		 */
		public void setListItemRightPartLayout(LinearLayout listItemRightPartLayout)
		{
			this.mListItemRightPartLayout = listItemRightPartLayout;
		}
		/**
		 * get ListItemRightPartLayoutBottom
		 * 
		 * @return ListItemRightPartLayoutBottom :LinearLayout
		 */
		public LinearLayout getListItemRightPartLayoutBottom()
		{
			return mListItemRightPartLayoutBottom;
		}
		/**
		 * set ListItemRightPartLayoutBottom
		 * 
		 * @param listItemRightPartLayoutBottom  :LinearLayout
		 */
		public void setListItemRightPartLayoutBottom(LinearLayout listItemRightPartLayoutBottom)
		{
			this.mListItemRightPartLayoutBottom = listItemRightPartLayoutBottom;
		}
		/**
		 * get ListItemRightPartLayoutBottomLeftImageButton
		 * 
		 * @return ListItemRightPartLayoutBottomLeftImageButton : ImageButton
		 */
		public ImageButton getListItemRightPartLayoutBottomLeftImageButton()
		{
			return mListItemRightPartLayoutBottomLeftImageButton;
		}
		/**
		 * set ListItemRightPartLayoutBottomLeftImageButton
		 * 
		 * @param listItemRightPartLayoutBottomLeftImageButton  : ImageButton
		 */
		public void setListItemRightPartLayoutBottomLeftImageButton(ImageButton listItemRightPartLayoutBottomLeftImageButton)
		{
			this.mListItemRightPartLayoutBottomLeftImageButton = listItemRightPartLayoutBottomLeftImageButton;
		}
		/**
		 * get ListItemRightPartLayoutBottomRightImageButton
		 * 
		 * @return ListItemRightPartLayoutBottomRightImageButton  :ImageButton
		 */
		public ImageButton getListItemRightPartLayoutBottomRightImageButton()
		{
			return mListItemRightPartLayoutBottomRightImageButton;
		}
		/**
		 * set ListItemRightPartLayoutBottomRightImageButton
		 * 
		 * @param listItemRightPartLayoutBottomRightImageButton :ImageButton
		 */
		public void setListItemRightPartLayoutBottomRightImageButton(ImageButton listItemRightPartLayoutBottomRightImageButton)
		{
			this.mListItemRightPartLayoutBottomRightImageButton = listItemRightPartLayoutBottomRightImageButton;
		}

	}
	
	//variable=================================================================
	
	private Context mContext;
	/**
	 * Initialized at declaration, so the list already exists when the constructor calls
	 * initListItemsData; Java runs field initializers before the constructor body.
	 */
	private List<TripCommonListItem> mListData = new ArrayList<TripCommonListItem>();
    /**
     * Typed as Object so each subclass can narrow it to its own data type in a getData override.
     */
    private Object mData;

	//Constructor =============================================================
    public TripCommonListAdapter(Context context, Object data)
    {
    	// Context and data are stored before initListItemsData because implementations read them
    	// through getContext and getData. That call runs inside the base constructor, before any
    	// subclass field initializers, so implementations must not depend on subclass instance
    	// fields.
    	mContext = context;
        mData = data;

        //Build the list items from the data
        initListItemsData();
    }

    //set and get for the variable=================================================================
    public Object getData()
    {
    	// Returns the object exactly as stored; subclasses override this with a narrowing cast.
    	return mData;
    }

    /**
     * Only replaces the reference; the rows are rebuilt from the new data at the next
     * notifyDataSetChanged.
     */
    public void setData(Object data) {
        mData = data;
    }

    public Context getContext()
    {
    	return mContext;
    }

    /**
     * Returns the live list, not a copy; subclasses append rows to it directly.
     */
    public List<TripCommonListItem> getListData()
    {
    	return mListData;
    }

    /**
     * Replaces the list object itself; the next notifyDataSetChanged clears the list passed in
     * here and rebuilds the rows into it.
     */
    public void setListData(List<TripCommonListItem> listData)
    {
        mListData = listData;
    }


    /**
     * Rebuilds the rows from the current data before notifying observers, so they re-read an
     * up-to-date list. For example, if the trip held by the stop category adapter now has zero
     * stops, its list ends up empty after this call.
     */
    @Override
    public void notifyDataSetChanged()
    {
    	resetCategoryListItems();
        super.notifyDataSetChanged();
    }


    //Methods for adapter use============================================================================
    protected void setHolderView(ViewHolder holder, View view)
    {
    	// Get holder item 
        holder.setItemLayout((LinearLayout)view.findViewById(R.id.trip_common_info_list_item_layout));

        // The view must come from the row layout that holds these IDs: a missing ID leaves that
        // holder field null, and a view of another type makes the cast throw ClassCastException.
        holder.setStatusImage((ImageView)view.findViewById(R.id.trip_common_info_status_imageview));
        holder.setTitleTextView((TextView)view.findViewById(R.id.trip_common_info_key_textview));
        holder.setStatusInfoTextView((TextView)view.findViewById(R.id.trip_common_info_status_info_textview));
        holder.setValueTextView((TextView)view.findViewById(R.id.trip_common_info_value_textview));
        holder.setArrowImage((ImageView)view.findViewById(R.id.trip_common_info_arrow_imageview));
        
        // Line layouts and their key/value text views are bound together, so subclasses can toggle
        // a whole line or a single text within it.
        holder.setFirstLineTextViewLayout((LinearLayout)view.findViewById(R.id.trip_common_info_first_line));
        holder.setSecondLineTextViewLayout((RelativeLayout)view.findViewById(R.id.trip_common_info_second_line));
        holder.setThirdLineTextViewLayout((RelativeLayout)view.findViewById(R.id.trip_common_info_third_line));
        holder.setSecondKeyTextView((TextView)view.findViewById(R.id.trip_common_info_second_key_textview));
        holder.setSecondValueTextView((TextView)view.findViewById(R.id.trip_common_info_second_value_textview));
        holder.setThirdKeyTextView((TextView)view.findViewById(R.id.trip_common_info_third_key_textview));
        holder.setThirdValueTextView((TextView)view.findViewById(R.id.trip_common_info_third_value_textview));
        // Right-part layouts and action buttons; binding them here lets subclasses set visibility
        // and click listeners per row.
        holder.setListItemRightPartLayout((LinearLayout)view.findViewById(R.id.trip_common_info_right_part));
        holder.setListItemRightPartLayoutBottom((LinearLayout)view.findViewById(R.id.trip_common_info_right_part_bottom));
        holder.setListItemRightPartLayoutBottomLeftImageButton((ImageButton)view.findViewById(R.id.trip_common_info_right_part_bottom_left_imageview));
        holder.setListItemRightPartLayoutBottomRightImageButton((ImageButton)view.findViewById(R.id.trip_common_info_right_part_bottom_right_imageview));
    }

    /**
     * Reset list items
     */
    private void resetCategoryListItems()
    {
        // Clearing first is needed because initListItemsData only appends; without it, each notify
        // would duplicate every row.
        mListData.clear();
        initListItemsData();
    }

	/**
	 * get the list item data which is need init
	 */
	protected abstract void initListItemsData();
	
	
}
