/*
 * Shows a form field that holds a date, a time of day, or both in a text box, and lets the user
 * change the value through the platform date and time picker dialogs. The constructor picks the
 * starting string, paint builds the view, and setDateTime(String) parses that string into
 * mDateTime and the component fields mYear to mSecond. updateDateTime writes the components back
 * into mDateTime and the text box. Tapping the box opens a picker; its listeners copy the chosen
 * values into the components, and for the date-time types the date dialog hands on to a time
 * dialog. The static mDialogDateTime and mIsDateDialogShow hold the in-progress selection, which
 * showDialog uses to reopen the right dialog.
 */
package com.dorderix.messaging.view.form.field;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.widget.TextViewCompat;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.view.form.IBaseFormFieldView;
import com.dorderix.messaging.form.FormField;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;

public class FormDateTimeFieldView extends BaseFormFieldView
{
    /**
     * Used to format and parse date-only values and the date dialog's title.
     */
    private final static String DATE_FORMAT = "MM/dd/yyyy";
    /**
     * Used only in setDateTime, to choose between this short date pattern and the full date-time
     * pattern.
     */
    private static final String MMDDYYYY_REGEX = "[0-9]{2}/[0-9]{2}/[0-9]{4}"; // 01/01/2010
    /**
     * When true, both picker dialogs roll back any change that would make the value later than the
     * current local time.
     */
    private boolean mIsCheckDateTime = false;

    private LinearLayout mMainLayout;

    private TextView mLabel;
    private EditText mEditText;
    /**
     * Chosen by setBackground(int) and swapped by the main layout's focus listener. They stay null
     * until setBackground is called with one of its two handled colours.
     */
    private Drawable state_normal = null;
    private Drawable state_focus = null;
    private DatePickerDialog mDateDialog;
    private TimePickerDialog mTimeDialog;
    private static boolean mIsDateDialogShow; // True : date dialog, False : time dialog.
    /**
     * Static, so every instance of this class shares it. It is created by the first dialog and
     * then updated in place with each accepted picker change, and showDialog prefers it over the
     * committed components.
     */
    private static DTDateTime mDialogDateTime;
    /**
     * The value last parsed or picked. It is null only until setDateTime first runs, which is why
     * getFieldValidateData checks it.
     */
    private DTDateTime mDateTime;
    /**
     * The components of the value. mMonth is 1-based, and mHour is the 0–23 hour of day that the
     * time listener stores.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private int mHour;
    private int mMinute;
    private int mSecond;
    /**
     * The starting string, kept so that clearFieldData can restore it. It may be empty.
     */
    private String mDefaultValue;
    private Activity mParentActivity;
    /**
     * Set when a dialog is cancelled or its Cancel button is pressed, so the matching set-listener
     * does not commit. Each newly built dialog resets its own flag to false.
     */
    private boolean mCancelEditDate = false;
    private boolean mCancelEditTime = false;

    public FormDateTimeFieldView(Context context, FormField field, IFormFieldData fieldData, int index)
    {
        super(context, field, fieldData, index);
        // The context must be an Activity, or this cast throws ClassCastException; the dialogs are
        // built on it.
        mParentActivity = (Activity) context;

        // Saved field data wins over the field's default. A missing default becomes the empty
        // string.
        if(fieldData != null && fieldData.getFieldData() != null)
        {
            mDefaultValue = fieldData.getFieldData();
        }
        else
        {
            mDefaultValue = getFormField().getDefaultValue() == null ? "" : getFormField().getDefaultValue().toString();
        }
    }

    public void setTxtBoxFocusable(final boolean focusable)
    {
        // mEditText is assigned in paint, so these setters throw NullPointerException if called
        // before paint.
        mEditText.setFocusable(focusable);
    }

    public void setTxtBoxCursorVisible(boolean visable)
    {
        mEditText.setCursorVisible(visable);
    }

    public void setInputType(int type)
    {
        mEditText.setInputType(type);
    }

    public void setIsCheckDateTime(boolean isCheckDateTime)
    {
        mIsCheckDateTime = isCheckDateTime;
    }

    /**
        @see BaseFormFieldView#paint()
     */
    @Override
    public void paint()
    {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Passing this as the root attaches the inflated layout directly to this view.
        View view = layoutInflater.inflate(R.layout.messaging_field_datetime, this);
        mMainLayout = (LinearLayout) view.findViewById(R.id.messaging_field_datetime_layout);

        mLabel = (TextView) this.findViewById(R.id.messaging_field_datetime_label);
        setLabel(mLabel);

        ImageButton clearButton = (ImageButton) findViewById(R.id.messaging_field_datetime_clear_button);

        mEditText = (EditText) this.findViewById(R.id.messaging_field_datetime_edit_box);
        mEditText.setId(getFieldViewResourceId());

        // setDateTime always fills the components, falling back to the current local time for
        // empty date-only and time values. The text is written only for a non-empty default, so an
        // empty field shows blank text while the pickers still open at the current time.
        setDateTime(mDefaultValue);

        if ( !StringUtils.isEmpty(mDefaultValue))
        {
            updateDateTime();
        }

        clearButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Only the text is emptied, and mDateTime keeps its old value.
                // getFieldValidateData still returns "" because it checks the text first.
                mEditText.setText("");
            }
        });
        setViewReadOnly(clearButton);

        initHelpButton(R.id.messaging_field_datetime_help_button);

        setEnabled(true);

        // The field initializer for mClickListener has already run by the time paint is called, so
        // the listener is never null here.
        mEditText.setOnClickListener(mClickListener);
        setViewReadOnly(mEditText);


        mMainLayout.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                requestFocus();
            }
        });

        mMainLayout.setOnKeyListener(new OnKeyListener()
        {
            @Override
            public boolean onKey(View view, int i, KeyEvent keyEvent)
            {
                // Only Enter key-down on a field that is not read-only opens the picker, by going
                // through the edit box's click listener. Every other key is passed on.
                if (i == KeyEvent.KEYCODE_ENTER && keyEvent.getAction() == KeyEvent.ACTION_DOWN && !getFormField().isReadOnly())
                {
                    mEditText.performClick();
                    return true;
                }
                return false;
            }
        });
    }



    /**
     * set background drawable of view. default state is state_normal.
     */
    @Override
    public void setBackground(int colorId)
    {
        // Only these two colours are handled. Any other colour leaves the focus drawables as they
        // were, possibly null.
        if(colorId == R.color.COMMON_FORM_MESSAGE_COLOR_DARK)
        {
            setBackground(getDarkDrawable());
            state_normal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_unfocus_background);
            state_focus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_dark_focus_background);
        }
        else if(colorId == R.color.COMMON_FORM_MESSAGE_COLOR_LIGHT)
        {
            setBackground(getLightDrawable());
            state_normal = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_unfocus_background);
            state_focus = getContext().getResources().getDrawable(R.drawable.smart_form_field_item_light_focus_background);
        }

        // Each call installs a new listener in place of the previous one. A null drawable clears
        // the background.
        mMainLayout.setOnFocusChangeListener(new OnFocusChangeListener()
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                if(hasFocus)
                {
                    // input field background change.
                    setBackground(state_focus);
                }
                else
                {
                    setBackground(state_normal);
                }
            }
        });
    }

    private OnClickListener mClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            requestFocus();

            // An empty box means the user cleared the value, so the components are re-seeded (for
            // example, to the current time for date-only and time types) before the picker opens.
            if(StringUtils.isEmpty(mEditText.getText().toString()))
            {
                setDateTime("");
            }
            showDateTimePickerDialog();
        }
    };


    private void showDateTimePickerDialog()
    {
        // A null type throws NullPointerException here.
        String type = getFormField().getType();

        // Open date dialog
        if (type.equals("Date")
                || type.equals("AutomaticDate")
                || type.equals("StopDate")
                || type.equals("DateTime")
                || type.equals("AutomaticDateTime")
                || type.equals("StopDateTime")
           )
        {
            // DatePicker months are 0-based, so for example an mMonth of 3 becomes 2. For the
            // date-time types this dialog's buttons go on to open the time picker.
            mDateDialog = new CustomDatePickerDialog(mParentActivity, mDateSetListener, mYear, mMonth - 1, mDay);
            mDateDialog.show();
        }
        // Open time dialog
        else // TwelveHourTime, Time, AutomaticTime, StopTime
        {
            // Reached for every type not listed above. This path always uses 12-hour mode, while
            // showDialog uses 24-hour mode for the Time types.
            mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mHour, mMinute, false);
            mTimeDialog.show();
        }
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        /**
         * @param datePicker The view associated with this listener.
         * @param year        The year that was set.
         * @param month        The month that was set (0-11) for compatibility
         *              with {@link java.util.Calendar}.
         * @param day         The day of the month that was set.
         */
        public void onDateSet(DatePicker datePicker, int year, int month, int day)
        {
            // Positive clicks reach this listener through CustomDatePickerDialog.onClick's super
            // call. The flag keeps a cancelled dialog from committing.
            if(!mCancelEditDate)
            {
                mYear = year;
                mMonth = month + 1; // mMonth is 1-based.
                mDay = day;
                updateDateTime();
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        public void onTimeSet(TimePicker timePicker, int hour, int minute)
        {
            // The hour is the 0–23 hour of day. It is committed only when the dialog was not
            // cancelled.
            if(!mCancelEditTime)
            {
                mHour = hour;
                mMinute = minute;
                updateDateTime();
            }
        }
    };

    /**
        @see BaseFormFieldView#getFieldValidateData()
     */
    @Override
    public String getFieldValidateData()
    {
        String sReturn = "";
        // An empty text box yields "" even when mDateTime is set.
        if(StringUtils.hasContent(mEditText.getText().toString()) && mDateTime != null)
        {
            String type = getFormField().getType();

            if(type.equals("DateTime")
                    ||type.equals("AutomaticDateTime")
                    ||type.equals("StopDateTime"))
            {
                // setDateTime converted date-time values to local time when parsing, so fromLocal
                // turns them back before formatting. Date-only and time values are formatted
                // without conversion.
                sReturn = DTUtils.fromLocal(mDateTime).toString("MM/dd/yyyy hh:mm:ss ap");
            }
            else
            {
                sReturn = mDateTime.toString("MM/dd/yyyy hh:mm:ss ap");
            }
        }
        return sReturn;
    }

    /**
        @see BaseFormFieldView#isFieldFocus()
     */
    @Override
    public boolean isFieldFocus()
    {
        return hasFocus();
    }

    /**
        @see BaseFormFieldView#setFieldFocus()
     */
    @Override
    public void setFieldFocus()
    {
        requestFocus();
    }

    /**
        @see com.dorderix.messaging.contract.view.form.IBaseFormFieldView#showDialog()
     */
    @Override
    public void showDialog()
    {
        // Reopens the dialog for this type only if it is not already showing. It starts from the
        // in-progress mDialogDateTime when that exists, otherwise from the committed components.
        String type = getFormField().getType();

        switch (type)
        {
            case "DateTime":
            case "AutomaticDateTime":
            case "StopDateTime":
                // The date-time types use two dialogs in turn, and the static flag picks which
                // step to reopen.
                if(mIsDateDialogShow)
                {
                    if(mDateDialog == null || !mDateDialog.isShowing())
                    {
                        if (mDialogDateTime != null)
                        {
                            // The stored month is 1-based, so it is reduced by one for the picker.
                            mDateDialog = new CustomDatePickerDialog(mParentActivity, mDateSetListener, mDialogDateTime.getYear(), mDialogDateTime.getMonth() - 1, mDialogDateTime.getDay());
                        }
                        else
                        {
                            mDateDialog = new CustomDatePickerDialog(mParentActivity, mDateSetListener, mYear, mMonth - 1, mDay);
                        }
                        mDateDialog.show();
                    }
                }
                else
                {
                    if (mTimeDialog == null || !mTimeDialog.isShowing())
                    {
                        if (mDialogDateTime != null)
                        {
                            mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mDialogDateTime.getHour(), mDialogDateTime.getMinute(), false);
                        }
                        else
                        {
                            mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mHour, mMinute, false);
                        }
                        mTimeDialog.show();
                    }
                }
                break;
            case "Date":
            case "AutomaticDate":
            case "StopDate":
                if(mDateDialog == null || !mDateDialog.isShowing())
                {
                    if (mDialogDateTime != null)
                    {
                        mDateDialog = new CustomDatePickerDialog(mParentActivity, mDateSetListener, mDialogDateTime.getYear(), mDialogDateTime.getMonth() - 1, mDialogDateTime.getDay());
                    }
                    else
                    {
                        mDateDialog = new CustomDatePickerDialog(mParentActivity, mDateSetListener, mYear, mMonth - 1, mDay);
                    }
                    mDateDialog.show();
                }
                break;
            case "Time":
            case "AutomaticTime":
            case "StopTime":
                if (mTimeDialog == null || !mTimeDialog.isShowing())
                {
                    if (mDialogDateTime != null)
                    {
                        // Unlike the other paths, the Time types reopen in 24-hour mode.
                        mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mDialogDateTime.getHour(), mDialogDateTime.getMinute(), true);
                    }
                    else
                    {
                        mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mHour, mMinute, true);
                    }
                    mTimeDialog.show();
                }
                break;
            // This covers TwelveHourTime and any unlisted type, and opens a 12-hour time picker.
            default:
                if(mTimeDialog == null || !mTimeDialog.isShowing())
                {
                    if (mDialogDateTime != null)
                    {
                        mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mDialogDateTime.getHour(), mDialogDateTime.getMinute(), false);
                    }
                    else
                    {
                        mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mHour, mMinute, false);
                    }
                    mTimeDialog.show();
                }
                break;
        }

    }

    /**
        @see com.dorderix.messaging.contract.view.form.IBaseFormFieldView#isDialogShowing()
     */
    @Override
    public boolean isDialogShowing()
    {
        // Uses the same type dispatch as showDialog, so it reports on the dialog that showDialog
        // would open.
        String type = getFormField().getType();
        switch (type)
        {
            case "DateTime":
            case "AutomaticDateTime":
            case "StopDateTime":
                if(mIsDateDialogShow)
                {
                    return mDateDialog != null && (mDateDialog.isShowing());
                }
                else
                {
                    return mTimeDialog != null && (mTimeDialog.isShowing());
                }
            case "Date":
            case "AutomaticDate":
            case "StopDate":
                return mDateDialog != null && (mDateDialog.isShowing());
            case "Time":
            case "AutomaticTime":
            case "StopTime":
                return mTimeDialog != null && (mTimeDialog.isShowing());
            default:
                return mTimeDialog != null && (mTimeDialog.isShowing());
        }
    }

    @Override
    public void closeDialog()
    {
        // Each custom dialog's cancel() sets its cancel flag, so the set-listeners will not commit
        // values from a closed dialog.
        String type = getFormField().getType();
        switch (type)
        {
            case "DateTime":
            case "AutomaticDateTime":
            case "StopDateTime":
                if (mDateDialog != null)
                {
                    // Each dialog that exists is cancelled, so a chained time picker is closed
                    // too. Both references are cleared afterwards.
                    mDateDialog.cancel();
                }
                if (mTimeDialog != null)
                {
                    mTimeDialog.cancel();
                }
                mDateDialog = null;
                mTimeDialog = null;
                break;
            case "Date":
            case "AutomaticDate":
            case "StopDate":
                mDateDialog.cancel();
                mDateDialog = null;
                break;
            default:
                if (mTimeDialog != null)
                {
                    mTimeDialog.cancel();
                    mTimeDialog = null;
                }
                break;
        }
    }

    @Override
    public void setValidationError(boolean isError)
    {
        super.setValidationError(isError);
        if (isError)
        {
            // Only the edit box's text style changes.
            TextViewCompat.setTextAppearance(mEditText, R.style.Dorderix_TextAppearance_Error);
        }
        else
        {
            TextViewCompat.setTextAppearance(mEditText, R.style.Dorderix_TextAppearance);
        }
        // The label is redrawn after super.setValidationError, so it sees whatever state that call
        // set.
        setLabel(mLabel);
    }

    /**
     * The date step of the picker. It mirrors its accepted date into mDialogDateTime and shows the
     * date as its title.
     */
    private class CustomDatePickerDialog extends DatePickerDialog
    {
        /**
         * The last accepted date, with a 0-based month as DatePicker uses. It is kept so that a
         * rejected change can be rolled back.
         */
        private int mTempYear;
        private int mTempMonth;
        private int mTempDay;

        CustomDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth)
        {
            super(context, listener, year, monthOfYear, dayOfMonth);

            // This also creates mDialogDateTime if it is missing and seeds it with this date.
            setTempDate(year, monthOfYear, dayOfMonth);
            updateTitle(mTempYear, mTempMonth + 1, mTempDay);
            // Tells showDialog and isDialogShowing that, for the date-time types, the date step is
            // the one currently in play.
            mIsDateDialogShow = true;
            mCancelEditDate = false;
            // The Set button is routed to this class's onClick override so that it can go on to
            // the time step.
            setButton(BUTTON_POSITIVE, mParentActivity.getResources().getString(R.string.btn_set), this);
            // Cancel keeps the old date, but for the date-time types it still opens the time
            // picker, so the time can be edited on its own.
            setButton(BUTTON_NEGATIVE, mParentActivity.getResources().getString(R.string.btn_cancel), new OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    mCancelEditDate = true;
                    String type = getFormField().getType();
                    if (type.equals("DateTime") || type.equals("AutomaticDateTime") || type.equals("StopDateTime"))
                    {
                        mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mHour, mMinute, false);
                        mTimeDialog.show();
                    }
                }
            });
        }

        /**
         * Handle the click on the 'Set' button by sending the current date.
         */
        public void onClick(DialogInterface dialog, int which)
        {
            // The super call hands the picked date to mDateSetListener first. The components are
            // therefore updated before the time dialog is built.
            super.onClick(dialog, which);

            String type = getFormField().getType();

            if (type.equals("DateTime") || type.equals("AutomaticDateTime") || type.equals("StopDateTime"))
            {
                mTimeDialog = new CustomTimePickerDialog(mParentActivity, mTimeSetListener, mHour, mMinute, false);
                mTimeDialog.show();
            }
        }

        public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            super.onDateChanged(view, year, monthOfYear, dayOfMonth);

            // The check uses the committed mHour and mMinute. For example, if it is now 10:00 and
            // the stored time is 09:30, moving to a later day fails and the picker snaps back.
            if (mIsCheckDateTime)// Check Date & Time
            {
                //  Time must always be past(Not future time).
                if (!isTimeValid(year, monthOfYear + 1, dayOfMonth, mHour, mMinute))
                {
                    // updateDate takes a 0-based month, the same form as mTempMonth.
                    updateDate(mTempYear, mTempMonth, mTempDay);
                }
                else
                {
                    setTempDate(year, monthOfYear, dayOfMonth);
                }
            } else
            {
                setTempDate(year, monthOfYear, dayOfMonth);
            }

            updateTitle(mTempYear, mTempMonth + 1, mTempDay);
        }

        @Override
        public void cancel()
        {
            // The flag is set before super.cancel() so that mDateSetListener ignores any later
            // callback.
            mCancelEditDate = true;
            super.cancel();
        }

        /**
         * The month argument is 0-based. mDialogDateTime gets it 1-based (0 becomes 1), together
         * with the committed time of day.
         */
        private void setTempDate(int year, int month, int day)
        {
            if (mDialogDateTime == null)
            {
                mDialogDateTime = DTDateTime.now();
            }

            mDialogDateTime.setFromComponents(year, month + 1, day, mHour, mMinute, mSecond);
            mTempYear = year;
            mTempMonth = month;
            mTempDay = day;
        }

        /**
         * Expects a 1-based month and shows the date only, in DATE_FORMAT.
         */
        private void updateTitle(int year, int month, int day)
        {
            DTDateTime dateTime = new DTDateTime(year, month, day, 0, 0, 0);
            setTitle(dateTime.toString(DATE_FORMAT));
        }
    }

    /**
     * The time step of the picker. It mirrors accepted times into mDialogDateTime and shows the
     * time as its title.
     */
    private class CustomTimePickerDialog extends TimePickerDialog
    {
        /**
         * The last accepted time, kept so that a rejected change can be rolled back.
         */
        private int mTempHour;
        private int mTempMinute;

        CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourView)
        {
            super(context, listener, hourOfDay, minute, is24HourView);

            setTempTime(hourOfDay, minute);
            updateTitle(mTempHour, mTempMinute);
            // Marks the time step as current for the date-time types in showDialog and
            // isDialogShowing.
            mIsDateDialogShow = false;
            mCancelEditTime = false;
            setButton(BUTTON_POSITIVE, mParentActivity.getResources().getString(R.string.btn_set), this);
            // Cancel only sets the flag, and nothing is chained after the time step.
            setButton(BUTTON_NEGATIVE, mParentActivity.getResources().getString(R.string.btn_cancel), new OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    mCancelEditTime = true;
                }
            });
        }

        @Override
        public void onTimeChanged(TimePicker view, int hourOfDay, int minute)
        {
            super.onTimeChanged(view, hourOfDay, minute);

            // The check combines the committed date (for the date-time types, the one just set in
            // the date step) with the candidate time.
            if (mIsCheckDateTime)// Check Date & Time
            {
                //  Time must always be past(Not future time).
                if (!isTimeValid(mYear, mMonth, mDay, hourOfDay, minute))
                {
                    // Rolls back whichever part moved. For example, if it is now 10:15 and 10:00
                    // was accepted, choosing 11:00 resets the hour, and choosing 10:40 resets the
                    // minute to 00.
                    if (hourOfDay > mTempHour)
                    {
                        view.setCurrentHour(mTempHour);
                    }
                    else
                    {
                        view.setCurrentMinute(mTempMinute);
                    }
                }
                else
                {
                    setTempTime(hourOfDay, minute);
                }
            }
            else
            {
                setTempTime(hourOfDay, minute);
            }

            updateTitle(mTempHour, mTempMinute);
        }

        @Override
        public void cancel()
        {
            mCancelEditTime = true;
            super.cancel();
        }

        /**
         * Combines the committed date with the new time of day.
         */
        private void setTempTime(int hourOfDay, int minute)
        {
            if (mDialogDateTime == null)
            {
                mDialogDateTime = DTDateTime.now();
            }

            mDialogDateTime.setFromComponents(mYear, mMonth, mDay, hourOfDay, minute, mSecond);
            mTempHour = hourOfDay;
            mTempMinute = minute;
        }

        private void updateTitle(int hour, int minute)
        {
            // The hour comes from the picker as 0–23, so the title stays in 24-hour form whatever
            // mode the picker shows.
            setTitle(StringUtils.twoDigit(hour) + ":" + StringUtils.twoDigit(minute));
        }
    }


    @Override
    public void setText(String text)
    {

    }

    /**
     * The month is 1-based and seconds are zero. The result is true when the candidate is not
     * later than the current local time.
     */
    private boolean isTimeValid(int year, int month, int day, int hour, int minute)
    {
        DTDateTime spare = new DTDateTime(year, month, day, hour, minute, 0);
        return spare.isLessEq(DTUtils.toLocal(DTDateTime.now()));
    }

    @Override
    public void clearFieldData()
    {
        // When the default is empty, the text stays blank while setDateTime still re-seeds the
        // components.
        mEditText.setText("");
        setDateTime(mDefaultValue);
        if ( !StringUtils.isEmpty(mDefaultValue))
        {
            updateDateTime();
        }
    }

    @Override
    public IBaseFormFieldView.FormFieldViewType getFormFieldViewType()
    {
        return IBaseFormFieldView.FormFieldViewType.FormDateTimeFieldView;
    }

    private void setDateTime(String dateTimeString)
    {
        // The current time converted to local time, used as the fallback value for empty input.
        DTDateTime now = DTUtils.toLocal(DTDateTime.now());
        String type = getFormField().getType();
        switch (type)
        {
            case "DateTime":
            case "AutomaticDateTime":
            case "StopDateTime":
                // Date-time strings always use the full pattern and are converted to local time.
                // getFieldValidateData reverses this with fromLocal.
                mDateTime = DTUtils.getDTDateTime(dateTimeString, "MM/dd/yyyy hh:mm:ss aa");
                mDateTime = DTUtils.toLocal(mDateTime);
                break;
            case "Date":
            case "AutomaticDate":
            case "StopDate":
                if (dateTimeString == null || dateTimeString.isEmpty())
                {
                    mDateTime = now;
                }
                else if (dateTimeString.matches(MMDDYYYY_REGEX))
                {
                    mDateTime = DTUtils.getDTDateTime(dateTimeString, DATE_FORMAT);
                }
                else
                {
                    mDateTime = DTUtils.getDTDateTime(dateTimeString, "MM/dd/yyyy hh:mm:ss aa");
                }
                break;
            // Covers the time types and any unlisted type.
            default:
                if ( !StringUtils.isEmpty(dateTimeString))
                {
                    mDateTime = DTUtils.getDTDateTime(dateTimeString, "MM/dd/yyyy hh:mm:ss aa");
                }
                else
                {
                    mDateTime = now;
                }
                break;
        }

        // The components are always re-read from the parsed value. Later edits change them, and
        // updateDateTime rebuilds mDateTime from them.
        mYear = mDateTime.getYear();
        mMonth = mDateTime.getMonth();
        mDay = mDateTime.getDay();
        mHour = mDateTime.getHour();
        mMinute = mDateTime.getMinute();
        mSecond = mDateTime.getSecond();
    }

    private void updateDateTime()
    {
        // Types outside these lists leave both mDateTime and the text unchanged.
        String type = getFormField().getType();

        switch (type)
        {
            case "AutomaticDateTime":
            case "StopDateTime":
            case "DateTime":
                mDateTime.setFromComponents(mYear, mMonth, mDay, mHour, mMinute, mSecond);
                // Date-time text shows minutes and an am/pm marker but no seconds.
                mEditText.setText(mDateTime.toString("MM/dd/yyyy hh:mm ap"));
                break;
            case "Date":
            case "AutomaticDate":
            case "StopDate":
                mDateTime.setFromComponents(mYear, mMonth, mDay, mHour, mMinute, mSecond);
                mEditText.setText(mDateTime.toString(DATE_FORMAT));
                break;
            case "Time":
            case "AutomaticTime":
            case "StopTime":
            case "TwelveHourTime":
                mDateTime.setFromComponents(mYear, mMonth, mDay, mHour, mMinute, mSecond);
                mEditText.setText(mDateTime.toString("hh:mm ap"));
                break;
        }
    }

    /**
     * The given object is used as is, with no local-time conversion, and null is ignored. It must
     * be called after paint. Unlike updateDateTime, it writes the text with seconds for every
     * type.
     */
    public void setDateTime(DTDateTime dDateTime)
    {
        if (dDateTime != null)
        {
            // The reference itself is stored, so a later updateDateTime changes this same object
            // through setFromComponents.
            mDateTime = dDateTime;
            mYear = mDateTime.getYear();
            mMonth = mDateTime.getMonth();
            mDay = mDateTime.getDay();
            mHour = mDateTime.getHour();
            mMinute = mDateTime.getMinute();
            mSecond = mDateTime.getSecond();
            mEditText.setText(mDateTime.toString("MM/dd/yyyy hh:mm:ss ap"));
        }
    }
}
