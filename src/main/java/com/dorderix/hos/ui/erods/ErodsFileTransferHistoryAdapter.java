/*
 * Binds file transfer history entries to list rows in a RecyclerView. The adapter keeps the entry
 * list it was given and inflates one row layout per holder. On each bind it passes the position
 * and the entry to the ViewHolder. The holder fills in a row number counted from one, the
 * timestamp in local time, method and status text chosen from the entry's remark subtype, and the
 * entry's text as the comment.
 */
package com.dorderix.hos.ui.erods;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.driverlog.contract.IRemarkDriverLogEntry;
import com.dorderix.hos.ui.R;
import com.dorderix.utility.datetime.DTUtils;

import java.util.List;

/**
 * Adapter for displaying file transfer history.
 */
class ErodsFileTransferHistoryAdapter extends RecyclerView.Adapter<ErodsFileTransferHistoryAdapter.ViewHolder>
{
    private final Context mContext;
    /**
     * Kept as given. A null list is allowed and reports zero items.
     */
    private final List<IRemarkDriverLogEntry> mList;

    public ErodsFileTransferHistoryAdapter(Context context,
                                           List<IRemarkDriverLogEntry> list)
    {
        mContext = context;
        mList = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        final LayoutInflater inflater= LayoutInflater.from(mContext);
        final View itemView = inflater.inflate(R.layout.erods_history_list_item, parent, false);

        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position)
    {
        // Only reached for positions below getItemCount, so a null list never gets here.
        holder.setData(position, mList.get(position));
    }

    @Override
    public int getItemCount()
    {
        return null == mList ? 0 : mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder
    {
        private final TextView mTransferId;
        private final TextView mTransferDate;
        private final TextView mTransferMethod;
        private final TextView mTransferStatus;
        private final TextView mTransferComment;

        ViewHolder(View itemView)
        {
            super(itemView);

            mTransferId = (TextView)itemView.findViewById(R.id.erods_transfer_id);
            mTransferDate = (TextView)itemView.findViewById(R.id.erods_transfer_date_value);
            mTransferMethod = (TextView)itemView.findViewById(R.id.erods_transfer_method_value);
            mTransferStatus = (TextView)itemView.findViewById(R.id.erods_transfer_status_value);
            mTransferComment = (TextView)itemView.findViewById(R.id.erods_transfer_comment_value);
        }

        void setData(int index, IRemarkDriverLogEntry entry)
        {
            // Rows are numbered from one: position 0 shows "1" and position 4 shows "5".
            final String transferId = String.valueOf(index + 1);
            // The timestamp is converted to local time before it is formatted.
            final String transferDate = DTUtils.toLocal(entry.getTimestamp()).toUniversalString();
            int statusResource, methodResource;
            // Remark sub type encodes both the transfer method and its outcome
            switch(entry.getRemarkSubType())
            {
                // Subtypes 163 and 162 map to email, and 161 and 160 map to web services. Within
                // each pair, the higher value shows failure and the lower value shows success.
                case 163:
                    statusResource = R.string.erods_file_transfer_status_fail;
                    methodResource = R.string.transfer_method_email;
                    break;
                case 162:
                    statusResource = R.string.erods_file_transfer_status_success;
                    methodResource = R.string.transfer_method_email;
                    break;
                case 161:
                    statusResource = R.string.erods_file_transfer_status_fail;
                    methodResource = R.string.transfer_method_web_services;
                    break;
                case 160:
                    statusResource = R.string.erods_file_transfer_status_success;
                    methodResource = R.string.transfer_method_web_services;
                    break;
                // Any subtype not listed shows an unknown method and the fail status, never
                // success.
                default:
                    statusResource = R.string.erods_file_transfer_status_fail;
                    methodResource = R.string.transfer_method_unknown;
                    break;
            }
            final String comment = entry.getText();

            mTransferId.setText(transferId);
            mTransferDate.setText(transferDate);
            // Passing an int to setText displays the string resource, not the number itself.
            mTransferMethod.setText(methodResource);
            mTransferStatus.setText(statusResource);
            // The entry text is shown as given, and a null from getText leaves the field empty.
            mTransferComment.setText(comment);
        }
    }
}
