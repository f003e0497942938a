/*
 * A form field that shows a date-time in a text box and edits it through two chained dialogs. A
 * tap on the box, or Enter pressed on the main layout, parses the box text into the year to second
 * fields and opens a date dialog. Its Set button opens a time dialog, and each listener writes the
 * chosen parts back and reformats the box through updateDateTime. setDateTime must run before the
 * dialogs open, because updateDateTime changes mDateTime in place. The cancel flags stop a
 * dismissed dialog from applying values. mDialogDateTime is static, so all instances share it.
 */
package com.pelrarel.ignition.application.trip.view.customactivity.field;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.trip.view.ActivityEditInputFieldLayout;
import com.pelrarel.xrsmainlibs.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class CustomActivityDateTimeFieldView extends ActivityEditInputFieldLayout
{
     private LinearLayout mMainLayout;
	private ImageButton mClearButton;
	private Activity mParentActivity;
	/**
	 * Holds the value being edited and is changed in place by updateDateTime. It stays null until
	 * the first tap runs setDateTime.
	 */
	private DTDateTime mDateTime;
	private static DTDateTime mDialogDateTime;

	private TimePickerDialog mTimeDialog;
	private DatePickerDialog mDateDialog;

	private int mYear;
	/**
	 * Month is kept 1-based here, while the platform pickers use 0-based months.
	 */
	private int mMonth;
	private int mDay;

	private int mHour;
	private int mMinute;
	private int mSecond;
	
	/**
	 * These flags are set by the Cancel buttons and by cancel(), and the set listeners return
	 * early while they are true. Each new dialog sets its flag back to false.
	 */
	private boolean mCancelEditDate = false;
	private boolean mCancelEditTime = false;

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			if (mCancelEditDate) return;
			
			mYear = year;
			// Converts the picker's 0-based month to the 1-based field, so picker month 2 becomes
			// mMonth 3.
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			updateDateTime();
		}
	};

	private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
	{
		public void onTimeSet(TimePicker view, int hourOfDay, int minute)
		{
			if (mCancelEditTime) return;
			
			mHour = hourOfDay;
			mMinute = minute;
			updateDateTime();
		}
	};

	public CustomActivityDateTimeFieldView(Context context)
	{
		super(context);
		// The context must be an Activity or this cast throws. It serves as the dialog owner and
		// as the source of button labels.
		mParentActivity = (Activity) context;
		initViews();
	}

	public CustomActivityDateTimeFieldView(Context context, String title, IFieldTypeValue typeValue,
		int customizedInputType)
	{
		super(context, title, typeValue, customizedInputType);
		mParentActivity = (Activity) context;
		initViews();
	}

	private void initViews()
	{
		LayoutInflater inflater = LayoutInflater.from(getContext());

		// The layout is inflated with attach set to true, so the later findViewById calls on this
		// view find its children.
		View v = inflater.inflate(R.layout.trip_custom_activity_field_datetime, this, true);

		// The whole view with label, input box and clear button
		mMainLayout = (LinearLayout)v.findViewById(R.id.trip_custom_activity_field_datetime_layout);

		// The label of the input box
		mTitleTextView = (TextView)findViewById(R.id.trip_custom_activity_field_datetime_label);

		// One line input box
		mInputEditText = (EditText)findViewById(R.id.trip_custom_activity_field_datetime_edit_box);

		// Set the title text
		mTitleTextView.setText(StringUtils.notNullStr(mTitle));

		// set the default value
		mInputEditText.setText(StringUtils.notNullStr(mDefaultValue));

        mClearButton = (ImageButton)findViewById(R.id.trip_custom_activity_field_datetime_clear_button);
       
        mClearButton.setOnClickListener(new OnClickListener()
        {
            public void onClick(View v)
            {
                // An empty box makes the next tap start from the current local time.
                mInputEditText.setText("");
            }
        });

		setEnabled(true);

		mInputEditText.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CustomActivityDateTimeFieldView.this.requestFocus();
				// Empty text skips parsing and takes the current time. Other text is parsed as the
				// field's display format.
				if (StringUtils.isEmpty(mInputEditText.getText().toString()))
					setDateTime("");
				else
				{
					setDateTime(mInputEditText.getText().toString());
				}
				showDateTimePickerDialog();
			}
		});

		// add key listener
		mMainLayout.setOnKeyListener(new OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// Only the key-down of Enter replays the tap, so the key-up does not open a second
				// dialog. Returning true consumes the event.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
				{
					mInputEditText.performClick();
					return true;
				}
				return false;
			}
		});
	}

	private void showDateTimePickerDialog()
	{
		// Subtracts 1 to give the picker the 0-based month it expects, the reverse of onDateSet.
		mDateDialog = new CustomDatePickerDialog(mParentActivity, mDateSetListener, mYear, mMonth - 1, mDay);
		mDateDialog.show();
	}

	/**
	 * Initialize the field
	 * 
	 * @param value
	 */
	private void setDateTime(String value)
	{
		DTDateTime now = DTDateTime.now();
		if (StringUtils.isEmpty(value))
		{
			mDateTime = DTUtils.toLocal(now);
		}
		else
		{
			try
			{
				// Text that does not parse falls back to the current local time instead of
				// failing.
				SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy hh:mm aa", Locale.ENGLISH);
				mDateTime = new DTDateTime(sdf.parse(StringUtils.notNullStr(value)));
			}
			catch (ParseException e)
			{
				mDateTime = DTUtils.toLocal(now);
			}
		}

		// Copies the parsed value into the component fields. The dialogs start from these fields
		// and the listeners overwrite them, so seconds carry over unchanged from this value.
		mYear = mDateTime.getYear();
		mMonth = mDateTime.getMonth();
		mDay = mDateTime.getDay();
		mHour = mDateTime.getHour();
		mMinute = mDateTime.getMinute();
		mSecond = mDateTime.getSecond();
	}

	/**
	 * 
	 * update the date and time
	 */
	private void updateDateTime()
	{
		// mDateTime must already be set by setDateTime. Only the parts the user picked differ from
		// the last parsed value.
		mDateTime.setFromComponents(mYear, mMonth, mDay, mHour, mMinute, mSecond);
		mInputEditText.setText(mDateTime.toString("MM/dd/yyyy hh:mm ap"));
	}

	private class CustomDatePickerDialog extends DatePickerDialog
	{
		private int mTempYear;
		private int mTempMonth;
		private int mTempDay;

		public CustomDatePickerDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth)
		{
			super(context, callBack, year, monthOfYear, dayOfMonth);

			setTempDate(year, monthOfYear, dayOfMonth);
			// The title shows the month 1-based, so picker month 0 appears as 01.
			updateTitle(mTempYear, mTempMonth + 1, mTempDay);

			mCancelEditDate = false;
			
			// The positive button routes to this dialog's own onClick, which chains into the time
			// dialog.
			setButton(DatePickerDialog.BUTTON_POSITIVE, mParentActivity.getResources().getString(
				R.string.btn_set), this);
			
			setButton(DatePickerDialog.BUTTON_NEGATIVE, mParentActivity.getResources().getString(
				R.string.btn_cancel), new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mCancelEditDate = true;
				}
			});
		}

		public void onClick(DialogInterface dialog, int which)
		{
			// The super call lets the platform deliver the chosen date to mDateSetListener before
			// the time dialog opens with the current hour and minute in 12-hour view.
			super.onClick(dialog, which);

			mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mHour, mMinute, false);
			mTimeDialog.show();
		}

		public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
		{
			super.onDateChanged(view, year, monthOfYear, dayOfMonth);

			setTempDate(year, monthOfYear, dayOfMonth);
			updateTitle(mTempYear, mTempMonth + 1, mTempDay);
		}

		public void cancel()
		{
			mCancelEditDate = true;
			super.cancel();
		}		
		
		private void setTempDate(int year, int monthOfYear, int dayOfMonth)
		{
			if (mDialogDateTime == null)
			{
				mDialogDateTime = DTDateTime.now();
			}
			// Stores the month 1-based in the shared value, while the temp fields keep it 0-based
			// for the picker.
			mDialogDateTime.setFromComponents(year, monthOfYear + 1, dayOfMonth, mHour, mMinute, mSecond);

			mTempYear = year;
			mTempMonth = monthOfYear;
			mTempDay = dayOfMonth;
		}

		private void updateTitle(final int year, final int month, final int day)
		{
			DTDateTime dt = new DTDateTime(year, month, day, 0, 0, 0);
			setTitle(dt.toString("MM/dd/yyyy"));
		}
	}

	private class CustomTimePickerDialog extends TimePickerDialog
	{
		private int mTempHour;
		private int mTempMinute;

		public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute,
			boolean is24HourView)
		{
			super(context, listener, hourOfDay, minute, is24HourView);

			setTempTime(hourOfDay, minute);
			// The title is the picked time with two-digit parts, so 7 and 5 show as "07:05".
			updateTitle(mTempHour, mTempMinute);

			mCancelEditTime = false;
			
			setButton(DatePickerDialog.BUTTON_POSITIVE, mParentActivity.getResources().getString(
				R.string.btn_set), this);
			
			setButton(DatePickerDialog.BUTTON_NEGATIVE, mParentActivity.getResources().getString(
				R.string.btn_cancel), new OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					mCancelEditTime = true;
				}
			});					
		}

		public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
		{
			super.onTimeChanged(view, hourOfDay, minute);

			setTempTime(hourOfDay, minute);
			updateTitle(mTempHour, mTempMinute);
		}
		
		public void cancel()
		{
			mCancelEditTime = true;
			super.cancel();
		}

		private void setTempTime(int hourOfDay, int minute)
		{
			if (mDialogDateTime == null)
			{
				mDialogDateTime = DTDateTime.now();
			}
			// mYear, mMonth and mDay are already 1-based at this point, so no month conversion is
			// needed here.
			mDialogDateTime.setFromComponents(mYear, mMonth, mDay, hourOfDay, minute, mSecond);

			mTempHour = hourOfDay;
			mTempMinute = minute;
		}

		private void updateTitle(final int hourOfDay, final int minute)
		{
			setTitle(StringUtils.twoDigit(hourOfDay) + ":" + StringUtils.twoDigit(minute));
		}
	};

}
