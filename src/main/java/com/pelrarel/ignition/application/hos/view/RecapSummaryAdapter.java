/*
 * A RecyclerView adapter that shows one cycle recap row per RecapSummaryData entry, with the date,
 * distance, driving time and on-duty time. Each ViewHolder looks up its four TextViews once, and
 * onBindViewHolder fills them from the entry at that position. The list is the caller's own
 * instance, so the row count follows whatever that list holds.
 */
package com.pelrarel.ignition.application.hos.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.utility.NumberUtils;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.application.hos.util.RecapSummaryData;
import com.pelrarel.ignition.application.hos.view.viewmodel.CycleRecapViewModel;
import com.pelrarel.ignition.session.DriverSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class RecapSummaryAdapter extends RecyclerView.Adapter<RecapSummaryAdapter.ViewHolder>
{
    private DriverSession mDriverSession;
    private final List<RecapSummaryData> mRecapSummaryUtils;

    public RecapSummaryAdapter(List<RecapSummaryData> recapSummaryData)
    {
        // Stores the caller's list reference, so later changes to it are seen by getItemCount and
        // binding.
        mRecapSummaryUtils = recapSummaryData;
    }

    @Override
    public RecapSummaryAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                R.layout.cycle_recap_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        RecapSummaryData recapSummaryData = mRecapSummaryUtils.get(position);
        holder.dateTextView.setText(recapSummaryData.getDate());
        // Distance is rounded to one decimal place before display.
        holder.milesTextView.setText(String.valueOf(NumberUtils.roundDouble(recapSummaryData.getTotalDistance(), 1)));
        // Seconds go through two steps: first to truncated-minute text, then into
        // CycleRecapViewModel's custom format. On-duty time below uses the same path.
        holder.drivingTimeTextView.setText(CycleRecapViewModel.convertToCustomFormat(StringUtils.secondsToTruncatedMinutesPretty(recapSummaryData.getDrivingTime())));
        holder.onDutyTimeTextView.setText(CycleRecapViewModel.convertToCustomFormat(StringUtils.secondsToTruncatedMinutesPretty(recapSummaryData.getOnDutyTime())));
    }

    @Override
    public int getItemCount()
    {
        return mRecapSummaryUtils.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
    {
        final TextView dateTextView;
        final TextView milesTextView;
        final TextView drivingTimeTextView;
        final TextView onDutyTimeTextView;

        /**
         * Views are found once per holder, so rebinding on scroll avoids repeated findViewById
         * calls.
         */
        public ViewHolder(View itemView)
        {
            super(itemView);
            dateTextView = itemView.findViewById(R.id.date_textview);
            milesTextView = itemView.findViewById(R.id.miles_textview);
            drivingTimeTextView = itemView.findViewById(R.id.driving_textview);
            onDutyTimeTextView = itemView.findViewById(R.id.on_duty_textview);
        }
    }
}
