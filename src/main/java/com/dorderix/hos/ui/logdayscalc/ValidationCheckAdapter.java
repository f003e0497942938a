/*
 * Feeds a list of ValidationCheckInfo into a RecyclerView, one row per item, and each row shows
 * only the item's validation text. onCreateViewHolder inflates the validation_check_failed layout
 * using the context given at construction. onBindViewHolder passes the item at that position to
 * the holder, which writes its text into the description view.
 */
package com.dorderix.hos.ui.logdayscalc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.hos.contract.logDaysHosValidation.ValidationCheckInfo;
import com.dorderix.hos.ui.R;

import java.util.List;

/**
 * Adapter to bind the data for the recycler view to display the validation check info
 */
public class ValidationCheckAdapter extends RecyclerView.Adapter<ValidationCheckAdapter.ViewHolder> {

    /**
     * Context used only to get the LayoutInflater for new rows.
     */
    private Context mContext;
    /**
     * Held by reference rather than copied, and may be null.
     */
    private List<ValidationCheckInfo> mValidationCheckInfoList;

    public ValidationCheckAdapter(Context context,List<ValidationCheckInfo> validationCheckInfoList) {
        mContext = context;
        mValidationCheckInfoList = validationCheckInfoList;
    }

    @Override
    public ValidationCheckAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.validation_check_failed,parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ValidationCheckAdapter.ViewHolder holder, int position) {
        holder.setValidationCheckInfo(mValidationCheckInfoList.get(position));
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never asked to read from it.
        return mValidationCheckInfoList == null ? 0 : mValidationCheckInfoList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder  {

        private final TextView mDescriptionText;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder and reused each time the row is bound to another item.
            mDescriptionText = (TextView) itemView.findViewById(R.id.validation_check_description_text_view);
        }

        public void setValidationCheckInfo(ValidationCheckInfo info) {
            mDescriptionText.setText(info.getValidationText());
        }
    }
}
