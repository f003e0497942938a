package com.pelrarel.ignition.application.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.pelrarel.xrsmainlibs.R;

/**
 * Screen that shows a message while work runs elsewhere. It is started by showWaitScreen with a
 * view id, and whoever runs the work closes it through AppViewHandler.finishView with that id.
 * The driver may give up waiting with the cancel button; back does nothing.
 */
public class WaitScreenActivity extends TitleBarActivity
{
    public static final String KEY_WAIT_MESSAGE = "WaitScreenActivity.KEY_WAIT_MESSAGE";

    protected CommonWaitView mWaitView;
    protected Button mCancelButton;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_wait);
        initTitleBar(false, getString(R.string.wait_title), null);
        setIsMenuVisible(false);

        mWaitView = findViewById(R.id.common_wait_view);
        String message = getIntent().getStringExtra(KEY_WAIT_MESSAGE);
        if (message != null)
        {
            mWaitView.updateView(message);
        }

        mCancelButton = findViewById(R.id.common_wait_cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishDisplay(RESULT_CANCELED);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
