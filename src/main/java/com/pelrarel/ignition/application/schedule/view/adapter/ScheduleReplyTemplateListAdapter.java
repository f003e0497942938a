/*
 * Shows reply templates grouped under category headers, with each template row displaying a styled
 * label and a check mark. getView inflates a row when no recycled view is given and caches the
 * row's views in a ViewHolder stored as the tag. The holder switches between the header and
 * template layouts based on the item's separator flag. setMessageList swaps the backing list and
 * redraws at once.
 */
package com.pelrarel.ignition.application.schedule.view.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Adapter for the schedule reply template list, showing category separators and templates.
 */
public class ScheduleReplyTemplateListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<OptionListItem> mMessageList;

    public ScheduleReplyTemplateListAdapter(Context context, List<OptionListItem> messageList) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(context);
        mMessageList = messageList;
    }

    @Override
    public int getCount() {
        if (mMessageList == null) {
            return 0;
        }
        return mMessageList.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the OptionListItem, so callers that need the
        // item must index their own list.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder;
    	
        if(convertView == null) {
        	// Inflated with a null parent, so the layout parameters of the root are not resolved
        	// against the list.
        	convertView = mInflater.inflate(R.layout.schedule_reply_list_item, null);
        	holder = new ViewHolder(convertView);
        	convertView.setTag(holder);
        } else {
        	holder = (ViewHolder)convertView.getTag();
        }
        holder.setResourceValue(mMessageList.get(position));
        // Clearing click handling on every bind keeps the row from consuming clicks, even on a
        // recycled view.
        convertView.setOnClickListener(null);
        convertView.setClickable(false);
        return convertView;
    }

    public void setMessageList(List<OptionListItem> list) {
        mMessageList = list;
        // Notifies immediately, so the caller does not have to.
        notifyDataSetChanged();
    }

    private class ViewHolder {
        private TextView mStopReplyTemplateNameTextView;
        private CheckedTextView mStopRepliedStatusView;

        private LinearLayout mListItmTemplateLayout;
        private LinearLayout mListItmCategoryLayout;
        private TextView mListItmCategoryTextView;
        
		public ViewHolder(View convertView) {
        	mStopRepliedStatusView = (CheckedTextView)convertView.findViewById(R.id.schedule_reply_list_item_replied_status_checkbox);
        	mStopReplyTemplateNameTextView = (TextView)convertView.findViewById(R.id.schedule_reply_list_item_template_name_textview);
        	mListItmTemplateLayout = (LinearLayout)convertView.findViewById(R.id.schedule_reply_list_item_template_layout);
        	mListItmCategoryLayout = (LinearLayout)convertView.findViewById(R.id.schedule_reply_list_item_category_layout);
        	mListItmCategoryTextView = (TextView)convertView.findViewById(R.id.schedule_reply_list_item_category_textview);
        }
        
        private void setResourceValue(OptionListItem optionListItem) {
            // The visibility of both layouts is set on each bind, since a recycled view may have
            // held the other kind of item.
            if (optionListItem.isSeparator()) {
                mListItmTemplateLayout.setVisibility(View.GONE);
                mListItmCategoryLayout.setVisibility(View.VISIBLE);
                mListItmCategoryTextView.setText(optionListItem.getLabel());
            } else {
                mListItmTemplateLayout.setVisibility(View.VISIBLE);
                mListItmCategoryLayout.setVisibility(View.GONE);
                
                // Each SpanInfo is applied over its start and end offsets with its own flags;
                // offsets beyond the label length make setSpan throw.
                SpannableString spanString = new SpannableString(optionListItem.getLabel());
                for(OptionListItem.SpanInfo spanInfo : optionListItem.getSpans()) {
                	spanString.setSpan(spanInfo.getCharacterStyle(mContext), spanInfo.getStart(), spanInfo.getEnd(), spanInfo.getFlags());
                }
                mStopReplyTemplateNameTextView.setText(spanString);
                
                boolean isCurrentRoute = optionListItem.isChecked();
                // The check mark mirrors the item's checked flag and is rewritten on every bind,
                // so recycled rows never keep a stale mark.
                mStopRepliedStatusView.setChecked(isCurrentRoute);
            }
        }
    }
}
