package com.dorderix.messaging.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;

import java.util.List;

/**
 * Rows of a message box: sender or title, body and time of each message, unread inbox messages in
 * bold. In delete mode every row shows a checkbox; ticking rows enables the delete button and the
 * select-all box follows whether every deletable row is ticked.
 */
public class MessageListAdapter extends BaseAdapter
{
    private final LayoutInflater mInflater;
    private List<OptionListItem> mMessageList;
    private boolean mIsCheckboxVisible;
    private Button mEnabledButton;
    private CheckedTextView mSelectAllCheckView;

    public MessageListAdapter(Context context, List<OptionListItem> messageList)
    {
        mInflater = LayoutInflater.from(context);
        mMessageList = messageList;
    }

    @Override
    public int getCount()
    {
        return mMessageList == null ? 0 : mMessageList.size();
    }

    @Override
    public Object getItem(int position)
    {
        return mMessageList.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null)
        {
            convertView = mInflater.inflate(R.layout.messaging_box_list_item, parent, false);
        }
        final OptionListItem item = mMessageList.get(position);
        IMessage message = (IMessage) item.getData();

        TextView titleView = (TextView) convertView.findViewById(R.id.messaging_box_list_item_title);
        TextView bodyView = (TextView) convertView.findViewById(R.id.messaging_box_list_item_body);
        TextView timeView = (TextView) convertView.findViewById(R.id.messaging_box_list_item_time);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.messaging_box_list_item_checkbox);

        String title = message.getMessageBox() == MessageBox.BOX_INBOX ? message.getSenderName() : message.getMessageTitle();
        titleView.setText(StringUtils.isEmpty(title) ? StringUtils.notNullStr(message.getMessageTitle()) : title);
        bodyView.setText(StringUtils.notNullStr(item.getLabel()));
        timeView.setText(message.getSentTime() == null ? "" : DTUtils.toLocal(message.getSentTime()).toString("MM/dd/yyyy hh:mm ap"));

        Typeface typeface = (message.getMessageBox() == MessageBox.BOX_INBOX && !message.isRead()) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
        titleView.setTypeface(typeface);
        bodyView.setTypeface(typeface);

        // The listener is cleared before the state is set, so binding a recycled row does not
        // report a change.
        checkBox.setOnCheckedChangeListener(null);
        checkBox.setVisibility(mIsCheckboxVisible ? View.VISIBLE : View.GONE);
        checkBox.setChecked(item.isChecked());
        checkBox.setEnabled(isDeletable(message));
        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(android.widget.CompoundButton buttonView, boolean isChecked)
            {
                item.setChecked(isChecked);
                updateCheckedState();
            }
        });
        return convertView;
    }

    /**
     * Unsent outbox messages are still queued and cannot be deleted.
     */
    private boolean isDeletable(IMessage message)
    {
        return !(message.getMessageBox() == MessageBox.BOX_OUTBOX && message.getSendStatus() == MessageSendStatus.STATUS_SENDING);
    }

    private void updateCheckedState()
    {
        boolean anyChecked = false;
        boolean allChecked = true;
        if (mMessageList != null)
        {
            for (OptionListItem item : mMessageList)
            {
                if (!isDeletable((IMessage) item.getData()))
                {
                    continue;
                }
                anyChecked |= item.isChecked();
                allChecked &= item.isChecked();
            }
        }
        if (mEnabledButton != null)
        {
            mEnabledButton.setEnabled(anyChecked);
        }
        if (mSelectAllCheckView != null)
        {
            mSelectAllCheckView.setChecked(anyChecked && allChecked);
        }
    }

    public void setMessageList(List<OptionListItem> messageList)
    {
        mMessageList = messageList;
        notifyDataSetChanged();
    }

    public void setCheckbox(boolean visible)
    {
        mIsCheckboxVisible = visible;
        notifyDataSetChanged();
    }

    public void setEnabledButton(Button button)
    {
        mEnabledButton = button;
    }

    public void setSelectAllCheckView(CheckedTextView selectAllCheckView)
    {
        mSelectAllCheckView = selectAllCheckView;
    }
}
