package com.dorderix.messaging.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.R;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.pelrarel.ignition.application.WidgetID;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.Widget;

/**
 * Dashboard widget of the pending trip messages: how many trip form messages were saved
 * automatically and still wait in the messaging application to be finished and sent.
 */
public class AutoSavedMessagesWidget extends Widget
{
    private TextView mTitleText;
    private TextView mCountText;

    public AutoSavedMessagesWidget(Context context)
    {
        super(context);
        setWidgetID(WidgetID.WIDGET_ID_PENDING);
        setApplicationID(65793);
    }

    @Override
    public void paint()
    {
        // The dashboard paints its widgets again on every render, so the old views go first.
        removeAllViews();
        LayoutInflater.from(getContext()).inflate(R.layout.messaging_auto_saved_messages_widget, this);

        mTitleText = (TextView) findViewById(R.id.messaging_auto_saved_messages_widget_title);
        mCountText = (TextView) findViewById(R.id.messaging_auto_saved_messages_widget_count);

        setOnClickListener(getWidgetClickListener());
        repaint();
    }

    @Override
    public void repaint()
    {
        int count = MessageDatabaseHelper.getInstance().getAutoSavedTripMessageCount(LoginApplication.getInstance().getDriverId());
        mTitleText.setText(R.string.messaging_trip_messages);
        mCountText.setText(String.valueOf(Math.max(count, 0)));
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
     * Opens the messaging application, where the trip messages box lists these messages.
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
                if (app != null)
                {
                    app.onStart(getContext());
                }
            }
        };
    }
}
