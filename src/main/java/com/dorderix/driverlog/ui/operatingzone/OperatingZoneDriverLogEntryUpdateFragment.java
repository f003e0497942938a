package com.dorderix.driverlog.ui.operatingzone;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dorderix.driverlog.contract.ui.modify.IDisplayable;
import com.dorderix.driverlog.contract.ui.modify.ISavable;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.driverlog.ui.R;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldOperatingZoneChangeData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.view.BaseFragment;
import com.pelrarel.ignition.application.view.CustomDatePickerDialog;
import com.pelrarel.ignition.application.view.CustomTimePickerDialog;
import com.pelrarel.ignition.application.view.EditTextWithOptionList;
import com.pelrarel.ignition.util.CommentInputMethod;

/**
 * Operation Zone log entry modify fragment.
 *
 */
public class OperatingZoneDriverLogEntryUpdateFragment extends BaseFragment implements IDisplayable, ISavable,
        IOperatingZoneDriverLogEntryUpdateContract.View,
        IPresenterFactory<IOperatingZoneDriverLogEntryUpdateContract.Presenter>
{
    /**
     * Argument key for the primary driver flag; a missing flag or missing arguments are read as
     * primary.
     */
    private static final String DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY = "DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY";

    private TextView mMinAndMaxDateTimeLimitMessageTextView;
    private DTDateTime mCurrentDutyStatusDateTime;
    private EditText mCurrentLocationEditText;
    private ImageButton mClearLocationImageButton;
    private EditTextWithOptionList mEditRemarkEditText;
    private EditText mCurrentDateTimeEditText;
    private Context mContext;
    private IOperatingZoneDriverLogEntryUpdateContract.Presenter mPresenter;
    /**
     * Cleared while the presenter itself sets text, so the text watchers do not echo its changes
     * back.
     */
    private boolean mNotifyPresenter;
    private boolean mIsPrimaryDriver;

    public static OperatingZoneDriverLogEntryUpdateFragment newInstance(boolean isPrimaryDriver)
    {
        OperatingZoneDriverLogEntryUpdateFragment operatingZoneDriverLogEntryUpdateFragment;

        operatingZoneDriverLogEntryUpdateFragment = new OperatingZoneDriverLogEntryUpdateFragment();
        Bundle bundle = operatingZoneDriverLogEntryUpdateFragment.getArguments();

        // A new fragment normally has no arguments, so a fresh bundle is created in that case.
        bundle = (bundle == null) ? new Bundle() : bundle;
        bundle.putBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, isPrimaryDriver);
        operatingZoneDriverLogEntryUpdateFragment.setArguments(bundle);

        return operatingZoneDriverLogEntryUpdateFragment;
    }

    /** {@inheritDoc} */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Inflate the root view resource for this fragment.
        View rootView = inflater.inflate(R.layout.operating_zone_driver_log_entry_update_fragment, container, false);

        final Bundle bundle = getArguments();
        mContext = container.getContext();
        // Must be read before the presenter is built in create(), which passes the flag to the
        // presenter.
        mIsPrimaryDriver = (bundle == null) || bundle.getBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, true);

        //Initialize DateTime Edit text.
        mCurrentDateTimeEditText = (EditText)rootView.findViewById(R.id.driver_log_entry_datetime_edit_text);
        mCurrentDateTimeEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Reloads the entry time from the presenter so the date dialog opens on the saved
                // value, not on an unconfirmed earlier pick.
                mCurrentDutyStatusDateTime = mPresenter.getCurrentDriverLogEntryDateTime();
                view.requestFocus();
                showDateTimePickerDialog();
            }
        });
        mMinAndMaxDateTimeLimitMessageTextView = (TextView) rootView.findViewById(R.id.driver_log_entry_event_time_range_label);

        //Initialize Location edit text view.
        mCurrentLocationEditText = (EditText)rootView.findViewById(R.id.driver_log_editor_location_edit_text);
        mCurrentLocationEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
                //Empty implementation - not using this method.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                //Empty implementation - not using this method.
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                //Make sure we don't perform a duplicate location review if our location was set by our presenter.
                if (mNotifyPresenter)
                {
                    //Make sure the presenter is not null (we may have changes occur due to lifetime events).
                    if (mPresenter != null)
                    {
                        mPresenter.locationChanged(editable.toString());
                    }
                }
            }
        });

        //Initialize clear Location edit text button.
        mClearLocationImageButton = (ImageButton)rootView.findViewById(R.id.driver_log_editor_location_clear_button);
        mClearLocationImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Clear Location edit text view contents.
                mCurrentLocationEditText.setText("");
            }
        });

        //Initialize Comment label hint.
        TextView mCommentTextView = (TextView) rootView.findViewById(R.id.driver_log_editor_comment_hint_label);
        // The value 4 fills the hint's placeholder and matches the comment length used by
        // showCommentError.
        mCommentTextView.setText(getString(R.string.log_edit_comment_hint, 4));

        //Initialize Comments edit text view.
        mEditRemarkEditText = (EditTextWithOptionList) rootView.findViewById(R.id.driver_log_editor_comment_edit_text);
        CommentInputMethod.configureLogEditCommentField(mEditRemarkEditText);
        // When that app is installed, the option list dialog size is computed from the default
        // display; this is skipped if the fragment is detached.
        if (IgnitionGlobals.isSchneiderContainerAppInstalled())
        {
            FragmentActivity activity = getActivity();
            if (activity != null)
            {
                Display display = activity.getWindowManager().getDefaultDisplay();
                mEditRemarkEditText.calculateDialogBoxSizeWhenContainerAppIsPresent(display);
            }
        }

        mEditRemarkEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after)
            {
                //Empty implementation - not using this method.
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count)
            {
                //Empty implementation - not using this method.
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                //Make sure we don't perform a duplicate comment review if our comment was set by our presenter.
                if (mNotifyPresenter)
                {
                    //Make sure the presenter is not null (we may have changes occur due to lifetime events).
                    if (mPresenter != null)
                    {
                        mPresenter.commentChanged(editable.toString());
                    }
                }
            }
        });

        //Initialize clear Comment edit text button.
        ImageButton commentImageButton = (ImageButton)rootView.findViewById(R.id.driver_log_editor_comment_clear_button);
        commentImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Clear Comment edit text view contents.
                mEditRemarkEditText.setText("");
            }
        });

        //Allow onTextChanged callbacks to be used.
        mNotifyPresenter = true;

        //Configure the presenter for this view.
        mPresenterManager = new PresenterManager<>(this, this, this);

        //Return the root view.
        return rootView;
    }

    /** {@inheritDoc} */
    @Override
    public OperatingZoneDriverLogEntryUpdatePresenter create()
    {
        //Return a new instance of the presenter we are managing.
        return new OperatingZoneDriverLogEntryUpdatePresenter(mIsPrimaryDriver);
    }

    /** {@inheritDoc} */
    @Override
    public int getDisplayResId()
    {
        return R.string.operating_zone_driver_log_entry_update_display_text;
    }

    /** {@inheritDoc} */
    @Override
    public void validateAndSave()
    {
        // Assumes the presenter is already attached; this method does not check for null.
        mPresenter.validateAndSave();
    }

    /** {@inheritDoc} */
    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        mPresenter = Objects.uncheckedCast(presenter);
    }

    private final DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        /** {@inheritDoc} */
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth)
        {
            // DatePicker months start at 0 and DTDateTime months at 1, so March arrives as 2 and
            // is stored as 3. The time of day already held is kept.
            mCurrentDutyStatusDateTime = new DTDateTime(year, monthOfYear + 1, dayOfMonth,
                    mCurrentDutyStatusDateTime.getHour(), mCurrentDutyStatusDateTime.getMinute(), mCurrentDutyStatusDateTime.getSecond());

            // The picked date is clamped first so the time picker opens on a value that is in
            // range.
            mCurrentDutyStatusDateTime = mPresenter.getDateTimeWithinLimits(mCurrentDutyStatusDateTime);
            CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(
                 getActivity(), mTimeSetListener, mCurrentDutyStatusDateTime.getHour(), mCurrentDutyStatusDateTime.getMinute(), true, mCurrentDutyStatusDateTime.getYear(),
                    mCurrentDutyStatusDateTime.getMonth(), mCurrentDutyStatusDateTime.getDay());

            // Time limits depend on the chosen day, for example only the first day of the range
            // has a later start time, so they are computed after clamping.
            DTDateTime minTimeLimit = mPresenter.getMinTimeLimit(mCurrentDutyStatusDateTime);
            timePickerDialog.setMinTime(minTimeLimit.getHour(), minTimeLimit.getMinute());

            DTDateTime maxTimeLimit = mPresenter.getMaxTimeLimit(mCurrentDutyStatusDateTime);
            timePickerDialog.setMaxTime(maxTimeLimit.getHour(), maxTimeLimit.getMinute());

            timePickerDialog.show();
        }
    };

    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        /** {@inheritDoc} */
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Seconds are reset to 0 because the picker only sets hours and minutes.
            mCurrentDutyStatusDateTime = new DTDateTime(
                    mCurrentDutyStatusDateTime.getYear(),
                    mCurrentDutyStatusDateTime.getMonth(),
                    mCurrentDutyStatusDateTime.getDay(),
                    hourOfDay,
                    minute,
                    0);

            //Make sure we don't perform a duplicate clock change review if our clock was set by our presenter.
            if (mNotifyPresenter)
            {
                //Make sure the presenter is not null (we may have changes occur due to lifetime events).
                if (mPresenter != null)
                {
                    // Only the presenter checks and stores the new time; the field text changes
                    // only if the presenter calls back.
                    mPresenter.driverLogEntryDateTimeChanged(mCurrentDutyStatusDateTime);
                }
            }
        }
    };

    /** {@inheritDoc} */
    @Override
    public void setMinMaxDateTimeLimit(DTDateTime minDateTimeLimit, DTDateTime maxDateTimeLimit)
    {
        // Both limits are formatted by the presenter so they look the same as the entry time.
        mMinAndMaxDateTimeLimitMessageTextView.setText(getString(R.string.min_max_date_time_limit_message,
                mPresenter.getDateTimeDisplay(minDateTimeLimit), mPresenter.getDateTimeDisplay(maxDateTimeLimit)));
    }

    /** {@inheritDoc} */
    @Override
    public void setCurrentDriverLogEntryDateTime(String currentUtcDateTime)
    {
        mCurrentDateTimeEditText.setText(currentUtcDateTime);
    }

    /** {@inheritDoc} */
    @Override
    public void setLocation(String location)
    {
        //Turn off text change listener calls to the presenter while the text is set.
        mNotifyPresenter = false;
        mCurrentLocationEditText.setText(location);

        //Allow onTextChanged calls to propagate to the presenter.
        mNotifyPresenter = true;
    }

    /** {@inheritDoc} */
    @Override
    public void showLocationError(int resultCode)
    {
        String locationError = null;

        switch (resultCode)
        {
            case LOCATION_TEXT_MIN_LENGTH_ERROR:
                // The value 5 fills the message's minimum length placeholder; any other code
                // passes null and clears the error.
                locationError = getString(R.string.location_validation_error, 5);
                break;
            default:
                break;
        }

        mCurrentLocationEditText.setError(locationError);
    }

    /** {@inheritDoc} */
    @Override
    public void setLocationEditable(IEldOperatingZoneChangeData entry)
    {
        // A location can be edited only if the position is invalid, malfunctioning or manually
        // entered; any other accuracy value disables the field and its clear button. Nothing here
        // enables them again.
        byte accuracyOfVehicleInformation = entry.getVehicleInfoAccuracy();
        //If the driver triggered this entry change, we need to check to see if the vehicle information was
        //  malfunctioning, was valid and populated or this is a manual vehicle.  If none of these are true
        //  then the location should not be editable.
        if (!(VehicleInfoAccuracy.isPositionInvalid(accuracyOfVehicleInformation)
                || VehicleInfoAccuracy.isPositionMalfunction(accuracyOfVehicleInformation)
                || VehicleInfoAccuracy.isManualPosition(accuracyOfVehicleInformation)))
        {
            mCurrentLocationEditText.setEnabled(false);
            mClearLocationImageButton.setEnabled(false);
            mCurrentLocationEditText.setTextColor(ContextCompat.getColor(mContext,
                    com.pelrarel.xrsmainlibs.R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
        }
    }

    /** {@inheritDoc} */
    @Override
    public void finishDisplay(int resultCode)
    {
        // The fragment can be detached, so without an activity no result is set and nothing
        // closes.
        FragmentActivity activity = getActivity();
        if (activity != null)
        {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    /** {@inheritDoc} */
    @Override
    public void showCommentError(int resultCode)
    {
        String commentError = null;

        switch (resultCode)
        {
            case COMMENT_MIN_LENGTH_ERROR:
                // The value 4 matches the comment hint; any other code passes null and clears the
                // error.
                commentError = getString(R.string.comment_validation_error, 4);
                break;
            default:
                break;
        }

        mEditRemarkEditText.setError(commentError);
    }

    /** {@inheritDoc} */
    @Override
    public void setComment(String comment)
    {
        // Stops the watcher so the presenter's own comment is not sent back as an edit by the
        // user.
        mNotifyPresenter = false;
        mEditRemarkEditText.setText(comment);
        mNotifyPresenter = true;
    }

    private void showDateTimePickerDialog()
    {
        // The month is converted back to 0 based for the picker, and the day comes from the
        // presenter instead of the stored time. Expects mCurrentDutyStatusDateTime to have been
        // loaded by the click handler.
        CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog(
                getActivity(), mDateSetListener, mCurrentDutyStatusDateTime.getYear(), mCurrentDutyStatusDateTime.getMonth() - 1,
                mPresenter.getDatePickerDay(), 0, 0);

        //Set minimum and maximum date limits
        datePickerDialog.getDatePicker().setMinDate(mPresenter.getMinDateLimit().getTime());
        // Both limits are epoch milliseconds from DTDateTime.getTime(), the unit DatePicker
        // expects.
        datePickerDialog.getDatePicker().setMaxDate(mPresenter.getMaxDateLimit().getTime());
        datePickerDialog.show();
    }
}
