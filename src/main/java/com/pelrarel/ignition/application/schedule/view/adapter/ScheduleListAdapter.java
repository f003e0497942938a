/*
 * Binds a list of OptionListItem entries to rows that each show either a date-category header or a
 * single schedule stop. The adapter never inflates rows: getView expects a recycled view whose tag
 * is a ViewHolder built elsewhere with a Context and a sort method, and hands the item at that
 * position to the holder. The holder switches between the header layout and the stop layout on
 * every bind. For headers it picks a sort-method label; for stops it picks a status icon, text
 * colors, a title and a value column.
 */
package com.pelrarel.ignition.application.schedule.view.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.schedule.ScheduleStop;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Adapter for the schedule stop list, showing date category separators and stops.
 */
public class ScheduleListAdapter extends BaseAdapter {
    @SuppressWarnings("unused")
    public final static String LOG_TAG = "ScheduleListAdapter";

    /**
     * Backing list, replaced by setMessageList. A null list yields zero rows through getCount, but
     * getItem and getView index it directly.
     */
    private List<OptionListItem> mMessageList;

    public ScheduleListAdapter(List<OptionListItem> messageList) {
        super();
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
        // Returns the OptionListItem itself, unlike the sibling adapters, which return the
        // position.
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // convertView must be non-null and already tagged with a ScheduleListAdapter.ViewHolder,
        // because no inflation happens here; a null view throws NullPointerException on getTag.
        ViewHolder holder = (ScheduleListAdapter.ViewHolder) convertView.getTag();
        holder.setResourceValue(mMessageList.get(position));
        // Clearing the listener and the clickable flag on every bind keeps the row from consuming
        // clicks, including any listener left from an earlier use of a recycled view.
        convertView.setOnClickListener(null);
        convertView.setClickable(false);
        return convertView;
    }

    public void setMessageList(List<OptionListItem> list) {
        // No notifyDataSetChanged call is made here, so the caller has to trigger it before the
        // new list is drawn.
        mMessageList = list;
    }

    /**
     * Public and static so the code that inflates rows can build one holder per view and store it
     * as the tag; the sort method stays fixed for the holder's lifetime.
     */
    public static class ViewHolder {
        private ImageView mStopStatusView;
        private TextView mStopNameTextView;
        private TextView mStopTimeTextView;
        private Context mContext;
        /**
         * Used only for the separator header label; stop rows read the sort method from
         * TripApplication on each bind instead.
         */
        private int mSortMethod;
        private LinearLayout mListItmStopLayout;

        private LinearLayout mListItmDateCategoryLayout;
        private TextView mListItmDateCategoryTextView;
        private TextView mListItmDateSortMethodTextView;

        public ViewHolder(View convertView, Context context, int sortMethod) {
            mContext = context;
            mSortMethod = sortMethod;
            mStopStatusView = (ImageView)convertView.findViewById(R.id.schedule_list_stop_status_icon_imageview);
            mStopNameTextView = (TextView)convertView.findViewById(R.id.schedule_list_stop_name_textview);
            mStopTimeTextView = (TextView)convertView.findViewById(R.id.schedule_list_stop_time_textview);
            mListItmStopLayout = (LinearLayout)convertView.findViewById(R.id.schedule_list_item_stop_layout);
            mListItmDateCategoryLayout = (LinearLayout)convertView.findViewById(R.id.schedule_list_item_date_category_layout);
            mListItmDateCategoryTextView = (TextView)convertView.findViewById(R.id.schedule_list_item_date_category_textview);
            mListItmDateSortMethodTextView = (TextView)convertView.findViewById(R.id.schedule_list_item_date_sort_method_textview);
        }

        private void setResourceValue(OptionListItem optionListItem) {
            // Both layouts get their visibility set on every bind because a recycled view may last
            // have shown the other kind of item.
            if (optionListItem.isSeparator()) {
                mListItmStopLayout.setVisibility(View.GONE);
                mListItmDateCategoryLayout.setVisibility(View.VISIBLE);
                mListItmDateCategoryTextView.setText(optionListItem.getLabel());
                // Values 1 to 4 each pick their own label resource, and any other value, including
                // 0, falls through to the stop date-time label.
                switch (mSortMethod) {
                    case 1:
                        mListItmDateSortMethodTextView.setText(R.string.schedule_my_schedule_sort_by_stop_sequence);
                        break;
                    case 2:
                        mListItmDateSortMethodTextView.setText(R.string.schedule_my_schedule_sort_by_stop_received_time);
                        break;
                    case 3:
                        mListItmDateSortMethodTextView.setText(R.string.schedule_my_schedule_sort_by_trip_number);
                        break;
                    case 4:
                        mListItmDateSortMethodTextView.setText(R.string.schedule_my_schedule_sort_by_order_number);
                        break;
                    default:
                        mListItmDateSortMethodTextView.setText(R.string.schedule_my_schedule_sort_by_stop_date_time);
                        break;
                }
            } else {
                mListItmStopLayout.setVisibility(View.VISIBLE);
                mListItmDateCategoryLayout.setVisibility(View.GONE);
                // Non-separator items must carry a ScheduleStop as data; any other type throws
                // ClassCastException here.
                ScheduleStop stop = (ScheduleStop)optionListItem.getData();
                int stopStatus = stop.getStopStatus();
                // The first two codes share the no-start icon and the third gets the finish icon;
                // every other status goes through the form-template check below.
                switch (stopStatus) {
                    case 268435457:
                    case 285212672:
                        mStopStatusView.setImageResource(R.drawable.ic_trip_nostartstop);
                        break;
                    case 269484032:
                        mStopStatusView.setImageResource(R.drawable.ic_trip_finish);
                        break;
                    default:
                        // depart form should be considered as nostartstop here
                        IFormTemplate formTemplate = stop.getFormTemplate();
                        // The type comparison ignores case, so "DEPART" or "depart" also match; a
                        // null template goes straight to the in-progress icon.
                        if(formTemplate != null && "Depart".equalsIgnoreCase(formTemplate.getScheduledStopType())) {
                            mStopStatusView.setImageResource(R.drawable.ic_trip_nostartstop);
                        } else {
                            mStopStatusView.setImageResource(R.drawable.ic_trip_inprogress);
                        }
                        break;
                }
                
                // Colors are set in both branches so a recycled row never keeps the white text of
                // an earlier in-progress stop.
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
                
                // If subject display field is not set, display stop name or form title. Otherwise, display subject field.
                IFormTemplate template = stop.getFormTemplate();
                // When the template is null, the stop name is shown, so a recycled row keeps no
                // earlier text.
                if (template != null && StringUtils.isEmpty(template.getSubjectDisplayField())) {
                    if (StringUtils.isEmpty(stop.getStopName())) {
                        // The form title is used only when the stop name is empty; the template is
                        // known to be non-null on this path.
                        mStopNameTextView.setText(stop.getFormTemplate().getFormTitle());
                    } else {
                        mStopNameTextView.setText(stop.getStopName());
                    }
                } else if (template != null) {
                    // The messaging service is resolved from the container on each bind.
                    // replaceFormField fills the subject pattern with the field values of the
                    // stop's form message data, so that data must be non-null whenever a subject
                    // field is set.
                    IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
                    String messageSubject = messaging.replaceFormField(
                            stop.getFormTemplate().getSubjectDisplayField(),
                            stop.getFormMessageData().getFieldDataList());
                    mStopNameTextView.setText(messageSubject);
                } else {
                    mStopNameTextView.setText(stop.getStopName());
                }

                // Read fresh from the TripApplication singleton, so this column can follow a newer
                // setting than the header label built from mSortMethod.
                int sortMethod = TripApplication.getInstance().getScheduleSortMethod();
                switch(sortMethod) {
                    case 1:
                        int sequence = stop.getStopSequence();
                        // A value of -1 marks a stop without a sequence, which shows the
                        // placeholder string instead of "-1".
                        if (sequence != -1) {
                            mStopTimeTextView.setText(Integer.toString(sequence));
                        } else {
                            mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_stop_sequence));
                        }
                        break;
                    case 2:
                        String stopReceivedTimeString = stop.getReceivedTimeString();
                        if (StringUtils.isEmpty(stopReceivedTimeString)) {
                            mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_stop_time));
                        } else {
                            mStopTimeTextView.setText(stopReceivedTimeString);
                        }
                        break;
                    case 3:
                        String tripNumber = stop.getLinkedRouteId();
                        if (!StringUtils.isEmpty(tripNumber)) {
                            mStopTimeTextView.setText(tripNumber);
                        } else {
                            mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_trip_number));
                        }
                        break;
                    case 4:
                        String orderNumber = stop.getOrderNumber();
                        if (!StringUtils.isEmpty(orderNumber)) {
                            mStopTimeTextView.setText(orderNumber);
                        } else {
                            mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_order_number));
                        }
                        break;
                    default:
                        // The stop date-time is converted to local time before formatting, while
                        // the fallback stop time is formatted unconverted. When neither is
                        // present, the placeholder text is shown.
                        DTDateTime stopDateTime = stop.getStopDateTime();
                        if(stopDateTime != null) {
                            mStopTimeTextView.setText(DTUtils.toLocal(stopDateTime).toString("hh:mm ap"));
                        } else {
                            DTDateTime defaultStopTime = stop.getStopTime();
                            if(defaultStopTime != null) {
                                mStopTimeTextView.setText(defaultStopTime.toString("hh:mm ap"));
                            } else {
                                mStopTimeTextView.setText(mContext.getString(R.string.schedule_no_stop_time));
                            }
                        }
                        break;
                }                
            }
        }
    }
}
