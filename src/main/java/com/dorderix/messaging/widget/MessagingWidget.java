package com.dorderix.messaging.widget;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.view.MessagingViewActivity;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.WidgetID;
import com.pelrarel.ignition.application.view.Widget;

/**
 * Dashboard widget of the messaging application: the number of unread inbox messages and the
 * newest unread high-priority message, or a "no new messages" line when there is none.
 */
public class MessagingWidget extends Widget
{
    private TextView mTitleText;
    private TextView mMessageTitleText;
    private TextView mMessageContentText;
    private TextView mMessageTimeText;
    private TextView mNoNewMessageText;
    private LinearLayout mMessageLayout;

    private IMessage mNewestMessage;

    public MessagingWidget(Context context)
    {
        super(context);
        setWidgetID(WidgetID.WIDGET_ID_MESSAGING);
        setApplicationID(65793);
    }

    @Override
    public void paint()
    {
        // The dashboard paints its widgets again on every render, so the old views go first.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.messaging_widget, this);

        mTitleText = (TextView) findViewById(R.id.messaging_widget_title);
        mMessageTitleText = (TextView) findViewById(R.id.messaging_widget_message_title);
        mMessageContentText = (TextView) findViewById(R.id.messaging_widget_message_content);
        mMessageTimeText = (TextView) findViewById(R.id.messaging_widget_message_time);
        mNoNewMessageText = (TextView) findViewById(R.id.messaging_widget_no_new_message);
        mMessageLayout = (LinearLayout) findViewById(R.id.messaging_widget_message_layout);

        setOnClickListener(getWidgetClickListener());
        repaint();
    }

    @Override
    public void repaint()
    {
        MessagingApplication app = MessagingApplication.getInstance();
        int unreadCount = app == null ? 0 : app.getAppLinkNoticeNumber();
        mNewestMessage = app == null ? null : app.getNewestUnreadHighPriorityMessage();

        String title = getContext().getString(R.string.messaging_inbox);
        mTitleText.setText(unreadCount > 0 ? title + " (" + unreadCount + ")" : title);

        if (mNewestMessage == null)
        {
            mMessageLayout.setVisibility(View.GONE);
            mNoNewMessageText.setVisibility(View.VISIBLE);
            return;
        }
        mMessageLayout.setVisibility(View.VISIBLE);
        mNoNewMessageText.setVisibility(View.GONE);
        String sender = StringUtils.isEmpty(mNewestMessage.getSenderName()) ? mNewestMessage.getMessageTitle() : mNewestMessage.getSenderName();
        mMessageTitleText.setText(StringUtils.notNullStr(sender));
        mMessageContentText.setText(StringUtils.notNullStr(mNewestMessage.getMessageBody()));
        mMessageTimeText.setText(mNewestMessage.getSentTime() == null ? ""
            : DTUtils.toLocal(mNewestMessage.getSentTime()).toString("MM/dd/yyyy hh:mm ap"));
    }

    @Override
    public void displayInMotionUI()
    {
    }

    @Override
    public void displayNormalUI()
    {
    }

    @Override
    public void displayViolationUI()
    {
    }

    /**
     * A stored message shown here opens in the message view and is marked read, as from the inbox;
     * otherwise the messaging application starts.
     */
    @Override
    public OnClickListener getWidgetClickListener()
    {
        return new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MessagingApplication app = MessagingApplication.getInstance();
                if (app == null)
                {
                    return;
                }
                if (mNewestMessage != null && !StringUtils.isEmpty(mNewestMessage.getMessageId()))
                {
                    app.readMessage(mNewestMessage);
                    Intent intent = new Intent(getContext(), MessagingViewActivity.class);
                    intent.putExtra("com.dorderix.messaging.view.position", mNewestMessage.getMessageId());
                    getContext().startActivity(intent);
                }
                else
                {
                    app.onStart(getContext());
                }
            }
        };
    }
}
