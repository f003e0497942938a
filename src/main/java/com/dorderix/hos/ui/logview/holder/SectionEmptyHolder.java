package com.dorderix.hos.ui.logview.holder;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.IDriverLogEntry;
import com.dorderix.hos.ui.R;
import com.dorderix.hos.ui.logview.LogDetailItemRowView;

/**
 * This class is a holder for log detail items that do not have the
 * current amount of detail that other log detail items have. It hides
 * the section header and the final space row
 *
 */

public class SectionEmptyHolder extends RecyclerView.ViewHolder implements ILogViewDetailInspectorHolder {

    /**
     * Holder that shows nothing for its entry: both views are hidden on every bind.
     */
    private TextView mSectionHeaderTextView;
    private LogDetailItemRowView mFinalSpaceRowView;

    /**
     * Constructor
     *
     * @param item View inflated based on the layout to be inflated and used in this bank
     */
    public SectionEmptyHolder(View item) {

        super(item);

        //handles on all views within the row presentation
        mSectionHeaderTextView = (TextView) item.findViewById(R.id.log_section_detail_id);
        mFinalSpaceRowView = (LogDetailItemRowView) item.findViewById(R.id.log_final_space_id);
    }

    @Override
    public void setLogDetail(int dutyStatusSymbol, IDriverLogEntry entry, boolean showSection, int sectionNumber, boolean usesKilometers) {

        //No data to display for the entry in this bank of log view
        //Hide all views
        mSectionHeaderTextView.setVisibility(View.GONE);

        //Hide the final space between the previous section
        mFinalSpaceRowView.setVisibility(View.GONE);
    }
}
