/*
 * Feeds a list of ViolationChangeInfo into a RecyclerView, one row per change. Each row shows the
 * change's date and time, its description and whether it was added or removed. onCreateViewHolder
 * inflates violation_change_item, onBindViewHolder hands the item at each position to the holder,
 * and the holder fills its three text views. The inner holder reads the adapter's context to look
 * up the add and delete labels.
 */
package com.dorderix.hos.ui.logdayscalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.hos.contract.logdayscalc.ViolationChangeInfo;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.datetime.DTUtils;

import java.util.List;

/**
 * Adapter to bind the data for the recycler view to display the violation changes
 */
public class ViolationChangeAdapter extends RecyclerView.Adapter<ViolationChangeAdapter.ViewHolder> {

    private Context mContext;
    /**
     * Held by reference, and a null list yields no rows.
     */
    private List<ViolationChangeInfo> mViolationChangeInfoList;

    public ViolationChangeAdapter(Context context,List<ViolationChangeInfo> violationChangeInfoList) {
        mContext = context;
        mViolationChangeInfoList = violationChangeInfoList;
    }

    @Override
    public ViolationChangeAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.violation_change_item,parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViolationChangeAdapter.ViewHolder holder, int position) {
        holder.setViolationChangeInfo(mViolationChangeInfoList.get(position));
    }

    @Override
    public int getItemCount() {
        // Returning zero for null keeps onBindViewHolder from indexing a null list.
        return mViolationChangeInfoList == null ? 0 : mViolationChangeInfoList.size();
    }

    /**
     * Not static, because setViolationChangeInfo uses the outer mContext to look up strings.
     */
    public class ViewHolder extends RecyclerView.ViewHolder  {

        private final TextView mDescriptionText;
        private final TextView mDateTime;
        private final TextView mType;

        public ViewHolder(View itemView) {
            super(itemView);
            mDescriptionText = (TextView) itemView.findViewById(R.id.violation_change_description_text_view);
            mDateTime = (TextView) itemView.findViewById(R.id.violation_change_date_time_text_view);
            mType = (TextView) itemView.findViewById(R.id.violation_change_type_text_view);
        }

        public void setViolationChangeInfo(ViolationChangeInfo info) {
            // The stored time goes through DTUtils.toLocal and is shown with that result's
            // toString, so the row text takes whatever format that toString gives.
            mDateTime.setText(DTUtils.toLocal(info.getViolationDateTime()).toString());
            mDescriptionText.setText(info.getViolationText());
            // isAdd true shows the violation_change_new string, and false shows
            // violation_change_delete.
            mType.setText(info.isAdd() ? mContext.getString(R.string.violation_change_new) : mContext.getString(R.string.violation_change_delete));
        }
    }
}
