/*
 * Inflates a wait layout into this RelativeLayout, then lets callers change its message text and
 * show or hide its progress spinner independently of each other.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrarel.xrsmainlibs.R;

/**
 * View for showing waiting is in progress.
 */
public class CommonWaitView extends RelativeLayout
{
	private ProgressBar mWaitProgressBar;
	private TextView mWaitMessageTextView;
	
	public CommonWaitView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupView(context);
	}
	
    public CommonWaitView(Context context)
    {
        super(context);
        setupView(context);
    }

    private void setupView(Context context)
    {
    	LayoutInflater inflater = LayoutInflater.from(context);
        // Inflating with this as the root attaches the layout's children here, so the findViewById
        // lookups below can find them.
        inflater.inflate(R.layout.common_wait_view, this);	// set layout
        mWaitProgressBar = (ProgressBar)findViewById(R.id.wait_progress_bar);
        mWaitMessageTextView = (TextView) findViewById(R.id.wait_message_text_view);
    }
    
    /**
     * set the content of mWaitMessageTextView and update the view
     * @param message the message to show
     */
    public void updateView(String message)
    {
    	mWaitMessageTextView.setText(message);
    	invalidate();
    }
    
    public String getWaitMessage()
    {
    	return mWaitMessageTextView.getText().toString();
    }

    /**
     * hide the ProgressBar
     */
	public void stopView()
	{
		// The guard skips the change when findViewById returned null because the layout had no
		// view with that id.
		if (mWaitProgressBar != null)
		{
			// INVISIBLE hides the spinner but keeps the space it takes in the layout.
			mWaitProgressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * show the ProgressBar
	 */
	public void startView()
	{
		if (mWaitProgressBar != null)
		{
			mWaitProgressBar.setVisibility(View.VISIBLE);
		}
	}
}
