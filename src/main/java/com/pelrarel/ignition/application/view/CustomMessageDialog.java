/*
 * A choice dialog offering a new basic message or a new form message, built on the same shared
 * layout as the conduct dialog but keeping the layout's own labels. Tapping either choice runs the
 * caller's listener, if set, and then dismisses. Touch-outside cancel is off, and the first search
 * key event is consumed.
 */
package com.pelrarel.ignition.application.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.pelrarel.xrsmainlibs.R;

/**
 * message dialog
 */
public class CustomMessageDialog extends Dialog {

	private TextView dialogTitle;
	private TextView newBasicMessage;
	private TextView newFormMessage;
	private View contentLayout;

	private View.OnClickListener mNewBasicMessageOnClickListener;
	private View.OnClickListener mNewFormMessageOnClickListener;

	public CustomMessageDialog(Context context) {
		this(context, R.style.Dorderix_Alert_Dialog);
	}

	public CustomMessageDialog(Context context, int theme) {
		super(context, theme);
		LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent and attached by setContentView, so all lookups go through
		// contentLayout.
		contentLayout = inflater.inflate(R.layout.common_message_dialog, null);

		dialogTitle = (TextView) contentLayout.findViewById(R.id.common_dialog_title_text);

		newBasicMessage = (TextView) contentLayout.findViewById(R.id.messaging_dialog_new_basic_message);
		// Both views are used as TextView, which also matches Button views, since Button extends
		// TextView.
		newFormMessage = (TextView) contentLayout.findViewById(R.id.messaging_dialog_new_form_message);

		setContentView(contentLayout);

		setCanceledOnTouchOutside(false);
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_SEARCH) // swallow the search key
				{
					if (event.getRepeatCount() == 0) {
						// Only the first event of a search key press is consumed; repeats and
						// other keys return false and are handled normally.
						return true;
					}
				}
				return false;
			}
		});

		newBasicMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A choice tapped with no listener set only closes the dialog.
				if (mNewBasicMessageOnClickListener != null) {
					mNewBasicMessageOnClickListener.onClick(v);
				}
				// Dismissal follows the callback, so the callback runs while the dialog is still
				// open.
				dismiss();
			}
		});

		newFormMessage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNewFormMessageOnClickListener != null) {
					mNewFormMessageOnClickListener.onClick(v);
				}
				dismiss();
			}
		});
	}

	public void setNewBasicMessageOnClickListener(View.OnClickListener listener) {
		mNewBasicMessageOnClickListener = listener;
	}

	public void setNewFormMessageOnClickListener(View.OnClickListener listener) {
		mNewFormMessageOnClickListener = listener;
	}

	/**
	 * This String overload sets the layout's title view; the inherited CharSequence and
	 * resource-id setTitle calls still target the window title.
	 */
	public void setTitle(String title) {
		dialogTitle.setText(title);
	}
}
