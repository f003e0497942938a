package com.dorderix.hos.ui.logview.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.LogDetailItemRowView;

/**
 * This class is a holder for log detail items that do not have the
 * current amount of detail that other log detail items have. This layout
 * represents a row with just a section header
 *
 */

public class SectionEmptyHeaderHolder extends RecyclerView.ViewHolder implements ILogViewDetailInspectorHolder {
    /**
     * Holder for a row showing only a section header, with an optional blank row under it.
     */
    private TextView mSectionHeaderTextView;
    private LogDetailItemRowView mFinalSpaceRowView;
    private Context mContext;

    /**
     * Constructor
     *
     * @param item View inflated based on the layout to be inflated and used in this bank
     */
    public SectionEmptyHeaderHolder(View item, Context context) {
        super(item);

        //handles on all views within the row presentation
        mSectionHeaderTextView = (TextView) item.findViewById(R.id.log_section_detail_id);
        mFinalSpaceRowView = (LogDetailItemRowView) item.findViewById(R.id.log_final_space_id);

        mContext = context;
    }

    /**
     * Get the header for the given section
     *
     * @return Section header text string
     */
    public final String getHeader(Context context, int section) {
        // Returns an empty header for a null context or for any section number other than 1, 2, 3,
        // 4 or 6.
        String header = "";

        if (context != null) {
            if (section == 1) {
                header = context.getString(R.string.hos_log_section_1_duty_status_changes);
            } else if (section == 2) {
                header = context.getString(R.string.hos_log_section_2_login_logout);
            } else if (section == 3) {
                header = context.getString(R.string.hos_log_section_3_cycle_changes);
            } else if (section == 4) {
                header = context.getString(R.string.hos_log_section_4_comments);
            } else if (section == 6) {
                header = context.getString(R.string.hos_log_section_6_engine_power_up);
            }
        }

        return header;
    }

    @Override
    public void setLogDetail(int dutyStatusSymbol, IDriverLogEntry entry, boolean showSection, int sectionNumber, boolean usesKilometers) {

        //Set the section header for the given item
        String header = getHeader(mContext, sectionNumber);
        mSectionHeaderTextView.setText(header);

        // Visibility is set in both branches because the holder is recycled across sections.
        if (sectionNumber == 6) {
            //Show a blank row below the engine power up section
            mFinalSpaceRowView.setVisibility(View.VISIBLE);
        } else {
            mFinalSpaceRowView.setVisibility(View.GONE);
        }
    }
}
