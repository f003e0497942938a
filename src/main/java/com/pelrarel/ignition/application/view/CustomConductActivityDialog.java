/*
 * A two-button choice dialog built on the shared message-dialog layout, where the buttons offer an
 * update-activity option and a reply-activity option. The constructor inflates the layout,
 * relabels both buttons, and enables the update button only when the trip module config allows
 * driver edits. It also blocks touch-outside cancel and consumes the search key. Each button runs
 * the caller's listener, if one is set, and then dismisses. Listeners are read at click time, so
 * they can be set any time before the tap.
 */
package com.pelrarel.ignition.application.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.xrsmainlibs.R;

/**
 * message dialog
 */
public class CustomConductActivityDialog extends Dialog {

	private TextView dialogTitle;
	private Button mUpdateActivityTextView;
	private Button mReplyActivityTextView;
	private View contentLayout;

	private View.OnClickListener mUpdateActivityOnClickListener;
	private View.OnClickListener mReplyActivityOnClickListener;

	public CustomConductActivityDialog(Context context) {
		// Uses the library's alert dialog style as the theme.
		this(context, R.style.Dorderix_Alert_Dialog);
	}

	public CustomConductActivityDialog(Context context, int theme) {
		super(context, theme);
		LayoutInflater inflater = LayoutInflater.from(context);
		// The layout is inflated with no parent and attached by setContentView below, so every
		// view lookup goes through contentLayout rather than the dialog.
		contentLayout = inflater.inflate(R.layout.common_message_dialog, null);

		dialogTitle = (TextView) contentLayout.findViewById(R.id.common_dialog_title_text);

		mUpdateActivityTextView = (Button) contentLayout.findViewById(R.id.messaging_dialog_new_basic_message);
		mReplyActivityTextView = (Button) contentLayout.findViewById(R.id.messaging_dialog_new_form_message);

		mUpdateActivityTextView.setText(R.string.trip_activity_manage_update_activity_option);
		mReplyActivityTextView.setText(R.string.trip_activity_manage_reply_activity_option);
		// The config flag is read only once, at construction, so a later config change does not
		// alter the button on an already built dialog.
		mUpdateActivityTextView.setEnabled(Config.getInstance().getTripModule().getAllowDriverEditActivity());

		setContentView(contentLayout);

		setCanceledOnTouchOutside(false);
		setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Only the first event of a search key press is consumed, where the repeat count
				// is 0; repeats and all other keys return false and get default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) // swallow the search key
				{
					if (event.getRepeatCount() == 0) {
						return true;
					}
				}
				return false;
			}
		});

		mUpdateActivityTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no listener set, a tap only dismisses the dialog.
				if (mUpdateActivityOnClickListener != null) {
					mUpdateActivityOnClickListener.onClick(v);
				}
				// Dismissal comes after the callback, so the callback runs while the dialog is
				// still showing.
				dismiss();
			}
		});

		mReplyActivityTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mReplyActivityOnClickListener != null) {
					mReplyActivityOnClickListener.onClick(v);
				}
				dismiss();
			}
		});
	}

	public void setUpdateActivityOnClickListener(View.OnClickListener listener) {
		mUpdateActivityOnClickListener = listener;
	}

	public void setReplyActivityOnClickListener(View.OnClickListener listener) {
		mReplyActivityOnClickListener = listener;
	}

	/**
	 * This overload takes a String and writes to the layout's own title view, not the window
	 * title; a call with a CharSequence that is not a String still reaches Dialog.setTitle.
	 */
	public void setTitle(String title) {
		dialogTitle.setText(title);
	}
}
