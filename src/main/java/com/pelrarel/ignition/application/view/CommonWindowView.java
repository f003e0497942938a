package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.widget.LinearLayout;

/**
 * View for window Type View.
 */
public class CommonWindowView extends LinearLayout
{
	/**
	 * The layout this window shows; it is inflated once, in the constructor.
	 */
	private int mLayoutResId;
	
	/**
	 * Kept as passed in, because the back key handler casts it to BaseActivity; any other Context
	 * fails there with a ClassCastException.
	 */
	private Context context;

	public CommonWindowView(Context context, int layoutResId)
	{
		super(context);
		
		mLayoutResId = layoutResId;
		
		this.context = context;
		
		initView();
	}

	/**
	 * Initializes view.
	 */
	private void initView()
	{
		// Inflates with this view as parent, so the layout's root becomes a child of this
		// LinearLayout.
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(mLayoutResId, this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.view.ViewGroup#dispatchKeyEvent(android.view.KeyEvent)
	 * 
	 * Overrides for handling back key press.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		// if KEYCODE_BACK, don't do anything, just remove the window
		if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
		{
			((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).removeView(this);
			((BaseActivity)context).clearWindow();
			// Consuming the back key keeps it from reaching anything else once this window has
			// removed itself.
			return true;
		}
		else
		{
			return super.dispatchKeyEvent(event);
		}
	}
	
	
}
