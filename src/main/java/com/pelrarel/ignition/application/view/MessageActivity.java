/*
 * Shows a message screen whose title, text, button labels, image, font size and timeout come from
 * the launching intent's extras. onCreate builds the views and draws the text once. When a timeout
 * was given, onResume starts a timer that posts a message to the handler every 400 ms. The handler
 * redraws the text with the current local date and time, or closes the screen with the retry
 * result once the tick count passes its limit. onPause cancels the timer, so a fresh timer and
 * count are made on each resume.
 */
package com.pelrarel.ignition.application.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.xrsmainlibs.R;

import java.util.Timer;
import java.util.TimerTask;

public class MessageActivity extends TitleBarActivity
{

    /**
     * Result code set by exitThisActivity, which both the main button and the timeout exit go
     * through.
     */
    public static final int     RESULT_COMMON_MESSAGE_RETRY = 10;
    public static final String  COMMON_MESSAGE_BUTTON       = "COMMON_MESSAGE_BUTTON";
    public static final String  COMMON_MESSAGE_ADDITIONAL_BUTTON = "COMMON_MESSAGE_ADD_BUTTON";
    public static final String  COMMON_MESSAGE_TITLE        = "COMMON_MESSAGE_TITLE";
    public static final String  COMMON_MESSAGE_CONTENT      = "COMMON_MESSAGE_CONTENT";
    public static final String  COMMON_MESSAGE_IMAGE        = "COMMON_MESSAGE_IMAGE";
    public static final String  COMMON_MESSAGE_TIMEOUT      = "COMMON_MESSAGE_TIMEOUT";
    public static final String  COMMON_MESSAGE_FONTSIZE     = "COMMON_MESSAGE_FONTSIZE";
    public static final String  COMMON_MESSAGE_DATE     = "COMMON_MESSAGE_DATE";

    /**
     * Created in onResume only when a timeout was given; otherwise it stays null, which onPause
     * checks before cancelling.
     */
    private Timer               m_timer                     = null;
    /**
     * Text shown above the date and time; it stays empty when the intent gives no content, and
     * then refreshTime prints only the date and time.
     */
    private String              m_message                   = "";
    public static final int WHAT_EXIT = 203;
    public static final int WHAT_REFRESH = 204;

    /**
     * Timer period in milliseconds between ticks.
     */
    private static final int m_interval = 400;
    /**
     * m_timeout is in seconds, m_count counts ticks since the last resume, and m_maxCount is the
     * tick limit worked out from the timeout.
     */
    private int                 m_timeout, m_count, m_maxCount;

    private static final String DEFAULT_MESSAGE_TITLE = "Message";

    @Override
    protected void onCreate(Bundle paramBundle)
    {
        super.onCreate(paramBundle);
        setContentView(R.layout.common_message);
        
        Intent intent = this.getIntent();
        Bundle bundle = intent.getExtras();
        String strTitle = bundle.getString(COMMON_MESSAGE_TITLE);
        String strTxt = bundle.getString(COMMON_MESSAGE_CONTENT);
        // Int extras that are absent read as 0, which the checks below treat as not given.
        int nTxtID = bundle.getInt(COMMON_MESSAGE_BUTTON);
        int nAltTxtID = bundle.getInt(COMMON_MESSAGE_ADDITIONAL_BUTTON, 0);
        int nResourceID = bundle.getInt(COMMON_MESSAGE_IMAGE);
        m_timeout = bundle.getInt(COMMON_MESSAGE_TIMEOUT);
        int txtSize = bundle.getInt(COMMON_MESSAGE_FONTSIZE);

        // titlebar
        if (strTitle != null)
        {
            initTitleBar(true, strTitle, null);
        }
        else
        {
            initTitleBar(true, DEFAULT_MESSAGE_TITLE, null);
        }

        if (strTxt != null)
        {
            m_message = strTxt;
        }

        // A size of 0 or less keeps the layout's text size; a positive size is applied in scaled
        // pixels.
        if (txtSize > 0)
        {
            ((TextView) findViewById(R.id.msg_warn_txt)).setTextSize(TypedValue.COMPLEX_UNIT_SP, txtSize);
        }
        // button
        if (nTxtID != 0 && nTxtID != -1)
        {
            Button btnMsg = (Button) findViewById(R.id.msg_btn);
            btnMsg.setText(nTxtID);
            btnMsg.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    exitThisActivity();
                }
            });
        }
        
        Button btnMsg = (Button) findViewById(R.id.msg_btn);
        //This is a special case. If we send in -1, just hide the button and leave it to timeout or alternate action
        if(nTxtID == -1)
        {
            // INVISIBLE, unlike the GONE used for the other button and the image, keeps the
            // button's space in the layout.
            btnMsg.setVisibility(View.INVISIBLE);
        }
        
        Button btnAdditionalMsg = (Button) findViewById(R.id.msg_additional_btn);
        // This second button only finishes and does not set the retry result; without a label id
        // it is removed from the layout.
        if( nAltTxtID != 0 )
        {
            btnAdditionalMsg.setText(nAltTxtID);
            btnAdditionalMsg.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    MessageActivity.this.finish();
                }
            });
        }
        else
        {
            btnAdditionalMsg.setVisibility(View.GONE);
        }

        // image

        if (nResourceID != 0)
        {
            ImageView imgWarn = (ImageView) findViewById(R.id.msg_warn_img);
            imgWarn.setImageResource(nResourceID);
            imgWarn.setVisibility(View.VISIBLE);
        }
        else
        {
            ImageView imgWarn = (ImageView) findViewById(R.id.msg_warn_img);
            imgWarn.setVisibility(View.GONE);
        }
        
        // message
        refreshTime();

    }

    /**
     * Created with the activity, so it handles messages on that thread; the timer thread posts
     * here instead of touching views itself.
     */
    private Handler handler = new Handler()
                            {

                                @Override
                                public void handleMessage(Message paramMessage)
                                {
                                    switch (paramMessage.what)
                                    {
                                        case WHAT_EXIT:
                                            exitThisActivity();
                                            break;
                                        case WHAT_REFRESH:
                                            refreshTime();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            };

    @Override
    protected void onResume()
    {
        if (m_timeout > 0)
        {
            m_count = 0;
            // number of ticks before this screen exits on its own
            m_maxCount = (m_timeout * 1000) / m_interval;
            TimerTask task = new TimerTask()
            {

                @Override
                public void run()
                {
                    // Runs on the timer thread; only messages cross to the handler.
                    m_count++;
                    if (m_count > m_maxCount)
                    {
                        Message msg = Message.obtain();
                        msg.what = WHAT_EXIT;
                        handler.sendMessage(msg);
                    }
                    else
                    {
                        Message msg = Message.obtain();
                        msg.what = WHAT_REFRESH;
                        handler.sendMessage(msg);
                    }
                }
            };
            m_timer = new Timer();
            // A delay of 0 makes the first tick run immediately.
            m_timer.schedule(task, 0, m_interval);
        }
        super.onResume();
    }

    protected void exitThisActivity()
    {
        // No result data is sent, only the code.
        setResult(RESULT_COMMON_MESSAGE_RETRY, null);
        finish();
    }

    private void refreshTime()
    {
        DTDateTime dateTime = DTDateTime.now();
        dateTime = DTUtils.toLocal(dateTime);
        // Both strings come from the time converted to local.
        String date = dateTime.toString("MM/dd/yyyy");
        String time = dateTime.toString("HH:mm:ss");
        
        TextView txtWarn = (TextView) findViewById(R.id.msg_warn_txt);

        // Without content the text is two lines, date then time; with content the message comes
        // first.
        if (StringUtils.hasContent(m_message))
        {
            txtWarn.setText(String.format("%1$s\n%2$s\n%3$s", m_message, date, time));
        }
        else
        {
            txtWarn.setText(String.format("%1$s\n%2$s", date, time));
        }
    }

    @Override
    protected void onPause()
    {
        if (m_timer != null)
        {
            m_timer.cancel();
        }
        setResult(RESULT_CANCELED, null);
        super.onPause();
    }

}
