/*
 * Shows a schedule list with a checkbox per stop and tracks which positions the user has selected.
 * A boolean array parallel to the item list holds one flag per position, separators included,
 * while mSelectedStopsCount counts only selected non-separator items. The constructor,
 * didClickAtPosition, selectAllStops and setMessageList each keep these two in step. Rows are
 * inflated and cached in a ViewHolder that reads the flag for its position. getSelectedStops turns
 * the flags back into the selected IStop objects in list order.
 */
package com.pelrarel.ignition.application.schedule.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.trip.common.IStop;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for selecting stops from the schedule list.
 */
public class ScheduleSelectAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    public final static String LOG_TAG = "ScheduleListAdapter";

    private Context mContext;
    /**
     * Must have the same length as mMessageOptionItemList, because getSelectedStops indexes the
     * list by this array's length.
     */
    private boolean[] mCurrentSelectedPositions;
    private List<OptionListItem> mMessageOptionItemList;
    /**
     * Counts selected items that are not separators; haveSelectedStop relies on it.
     */
    private int mSelectedStopsCount;
    /**
     * Chooses both the header label and the value column, and stays fixed for this adapter
     * instance.
     */
    private int mSortMethod;
    private LayoutInflater mInflater;

    public ScheduleSelectAdapter(Context context, List<OptionListItem> messageOptionItemList, int sortMethod) {
        // Passing null lets the other constructor allocate a fresh array and apply the default
        // selection.
        this(context, messageOptionItemList, sortMethod, null);
    }

    public ScheduleSelectAdapter(Context context, List<OptionListItem> messageOptionItemList, int sortMethod,
            boolean[] selectedPositions) {
        // A supplied array is kept by reference, not copied, so later clicks also write into the
        // caller's array. The list must be non-null, since its size is read first.
        if (selectedPositions == null) {
            mCurrentSelectedPositions = new boolean[messageOptionItemList.size()];
        } else {
            mCurrentSelectedPositions = selectedPositions;
        }

        // If the array length and the list size differ, IllegalArgumentException is thrown before
        // any other field is set.
        if (mCurrentSelectedPositions.length != messageOptionItemList.size()) {
            throw new IllegalArgumentException("The messageList's size must equal to the selectedPositions' length!");
        }

        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mMessageOptionItemList = messageOptionItemList;
        mSelectedStopsCount = 0;
        mSortMethod = sortMethod;

        int index = 0;
        // Counts the selected non-separators in the flags; for example, flags {true, true, false}
        // with position 0 a separator give a count of 1.
        for (boolean selected : mCurrentSelectedPositions) {
            if (selected) {
                if (!messageOptionItemList.get(index).isSeparator()) {
                    mSelectedStopsCount++;
                }
            }
            index++;
        }

        // Select position 1 by default when nothing was selected.
        if (mSelectedStopsCount == 0 && messageOptionItemList.size() > 1 && selectedPositions == null) {
            mSelectedStopsCount = 1;
            mCurrentSelectedPositions[1] = true;
        }
    }

    @Override
    public int getCount() {
        if (mMessageOptionItemList == null) {
            return 0;
        }
        return mMessageOptionItemList.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	
        // Unlike the schedule list adapter, this one inflates its own rows, so a null convertView
        // is handled here.
        if(convertView == null) {
        	convertView = mInflater.inflate(R.layout.schedule_select_stop_list_item, null);
        	holder = new ViewHolder(convertView);
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        holder.setResourceValue(position);

        return convertView;
    }

    /**
     * Replacing the list clears every selection and resets mSelectedStopsCount to zero.
     */
    public void setMessageList(List<OptionListItem> list) {
        mMessageOptionItemList = list;
        // A new array sized to the new list keeps the length rule; any array obtained earlier from
        // getSelectedStopsPosition no longer tracks the adapter.
        mCurrentSelectedPositions = new boolean[list.size()];
        mSelectedStopsCount = 0;
        notifyDataSetChanged();
    }

    public void didClickAtPosition(int position, View convertedView) {
        // Only non-separator positions change the count, yet the flag is toggled for any position,
        // so a separator's flag can flip without affecting haveSelectedStop.
        if (!mMessageOptionItemList.get(position).isSeparator()) {
            // The count is adjusted from the old flag before that flag is flipped; for example,
            // clicking a selected stop drops a count of 2 to 1 and unchecks its box.
            if (mCurrentSelectedPositions[position]) {
                mSelectedStopsCount--;
            } else {
                mSelectedStopsCount++;
            }
        }

        mCurrentSelectedPositions[position] = !mCurrentSelectedPositions[position];

        // convertedView must be the row produced by getView and tagged with this adapter's
        // ViewHolder; the checkbox is updated directly instead of redrawing the whole list.
        ViewHolder holder = (ViewHolder)convertedView.getTag();
        holder.mCheckBox.setChecked(mCurrentSelectedPositions[position]);
    }

    private class ViewHolder {
        private TextView mStopNameTextView;
        private TextView mStopTimeTextView;
        private CheckBox mCheckBox;

        private LinearLayout mListItmStopLayout;
        private LinearLayout mListItmDateCategoryLayout;
        private TextView mListItmDateCategoryTextView;
        private TextView mListItmDateSortMethodTextView;

        public ViewHolder(View convertView) {
        	mStopNameTextView = (TextView)convertView.findViewById(R.id.schedule_select_stop_list_stop_name_textview);
        	mStopTimeTextView = (TextView)convertView.findViewById(R.id.schedule_select_stop_list_stop_time_textview);
        	mListItmStopLayout = (LinearLayout)convertView.findViewById(R.id.schedule_select_stop_list_item_stop_layout);
        	mListItmDateCategoryLayout = (LinearLayout)convertView.findViewById(R.id.schedule_select_stop_list_item_date_category_layout);
        	mListItmDateCategoryTextView = (TextView)convertView.findViewById(R.id.schedule_select_stop_list_item_date_category_textview);
        	mListItmDateSortMethodTextView = (TextView)convertView.findViewById(R.id.schedule_select_stop_list_item_date_sort_method_textview);
        	mCheckBox = (CheckBox)convertView.findViewById(R.id.schedule_select_stop_list_item_radio_button);
        }
        
        private void setResourceValue(int position) {
            OptionListItem optionListItem = mMessageOptionItemList.get(position);
            if (optionListItem.isSeparator()) {
                mListItmStopLayout.setVisibility(View.GONE);
                mListItmDateCategoryLayout.setVisibility(View.VISIBLE);
                mListItmDateCategoryTextView.setText(optionListItem.getLabel());
                // Only values 1 and 2 have their own header label here; every other value,
                // including 3 and 4, uses the date-time label.
                switch (mSortMethod) {
                    case 1:
                        mListItmDateSortMethodTextView.setText(R.string.schedule_my_schedule_sort_by_stop_sequence);
                        break;
                    case 2:
                        mListItmDateSortMethodTextView.setText(R.string.schedule_my_schedule_sort_by_stop_received_time);
                        break;
                    default:
                        mListItmDateSortMethodTextView.setText(R.string.schedule_my_schedule_sort_by_stop_date_time);
                        break;
                }
            } else {
                mListItmStopLayout.setVisibility(View.VISIBLE);
                mListItmDateCategoryLayout.setVisibility(View.GONE);
                // Stop data is read through IStop, so this list can hold stop types other than
                // ScheduleStop, except where a branch below casts.
                IStop stop = (IStop)optionListItem.getData();

                if (stop.isInProgress()) {
                    mStopNameTextView.setTextColor(ContextCompat.getColor(mContext,
                            R.color.COMMON_FONT_COLOR_WHITE));
                    mStopTimeTextView.setTextColor(ContextCompat.getColor(mContext,
                            R.color.COMMON_FONT_COLOR_WHITE));
                } else {
                    mStopNameTextView.setTextColor(ContextCompat.getColor(mContext,
                            R.color.MESSAGING_FONT_COLOR_GRAY));
                    mStopTimeTextView.setTextColor(ContextCompat.getColor(mContext,
                            R.color.MESSAGING_FONT_COLOR_GRAY));
                }

                mStopNameTextView.setText(stop.getWidgetTitle());
                // The checkbox is set from the flag on each bind, so a recycled row shows the
                // state of its current position.
                mCheckBox.setChecked(mCurrentSelectedPositions[position]);

                switch (mSortMethod) {
                    case 1:
                        int sequence = stop.getStopSequence();
                        if (sequence != -1) {
                            mStopTimeTextView.setText(Integer.toString(sequence));
                        } else {
                            mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_stop_sequence));
                        }
                        break;
                    case 2:
                        // Sort method 2 casts to ScheduleStop without a check, so every stop item
                        // must be a ScheduleStop when the adapter is built with that value.
                        String receivedTimeString = ((ScheduleStop)stop).getReceivedTimeString();
                        if (StringUtils.isEmpty(receivedTimeString)) {
                            mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_stop_time));
                        } else {
                            mStopTimeTextView.setText(receivedTimeString);
                        }
                        break;
                    default:
                        // ScheduleStop items use the local-converted stop date-time, then the raw
                        // stop time, then the placeholder. Other IStop types fall back to their
                        // plan date-time for sorting, formatted without local conversion.
                        if (stop instanceof ScheduleStop) {
                            ScheduleStop scheduleStop = (ScheduleStop)stop;
                            DTDateTime stopDateTime = scheduleStop.getStopDateTime();
                            if(stopDateTime != null) {
                                mStopTimeTextView.setText(DTUtils.toLocal(stopDateTime).toString("hh:mm ap"));
                            } else {
                                DTDateTime defaultStopTime = scheduleStop.getStopTime();
                                if(defaultStopTime != null) {
                                    mStopTimeTextView.setText(defaultStopTime.toString("hh:mm ap"));
                                } else {
                                    mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_stop_time));
                                }
                            }
                        } else {
                            DTDateTime planDateTime = stop.getPlanDateTimeForSort();
                            if (planDateTime != null) {
                                mStopTimeTextView.setText(planDateTime.toString("hh:mm ap"));
                            } else {
                                mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_stop_time));
                            }
                        }
                        break;
                }
            }
        }
    }

    public boolean haveSelectedStop() {
        return mSelectedStopsCount > 0;
    }

    public void selectAllStops() {
        // Separator flags are set too, but the count below includes only non-separators; for
        // example, [separator, stop, stop, separator, stop] yields 3.
        Arrays.fill(mCurrentSelectedPositions, true);
        mSelectedStopsCount = 0;
        for (OptionListItem item : mMessageOptionItemList) {
            if (!item.isSeparator()) {
                mSelectedStopsCount++;
            }
        }
        // Redraws so every visible checkbox reflects the new flags.
        notifyDataSetChanged();
    }

    public List<IStop> getSelectedStops() {
        List<IStop> selectedStops = new ArrayList<IStop>();
        OptionListItem optionItem;
        // Walks positions in list order and skips separators even when they are flagged, so the
        // result holds only IStop data, in display order.
        for(int i = 0 ; i < mCurrentSelectedPositions.length ; i++){
            optionItem =  mMessageOptionItemList.get(i);
            if(mCurrentSelectedPositions[i] && !optionItem.isSeparator()){
                selectedStops.add((IStop) optionItem.getData());
            }
        }
        return selectedStops;
    }

    /**
     * Returns the selection state of each list position.
     *
     * @return an array of the status, true means the item at that position is selected.
     */
    public boolean[] getSelectedStopsPosition() {
        // The live array is returned, not a copy, so writes to it change the selections without
        // updating mSelectedStopsCount. Its shape matches what the four-argument constructor
        // accepts.
        return mCurrentSelectedPositions;
    }

}
