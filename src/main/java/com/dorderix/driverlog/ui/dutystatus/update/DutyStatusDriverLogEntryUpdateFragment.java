/*
 * Drives the view side of a model-view-presenter screen that edits, or marks for removal, one
 * driver duty-status log entry. It inflates the form, forwards each user edit (status spinner,
 * date and time pickers, location, remark and two duty-status comments) to a presenter, and shows
 * whatever values, limits and errors the presenter pushes back. The presenter is built by this
 * fragment acting as its own IPresenterFactory through a PresenterManager, and reaches the
 * fragment through setPresenter. A shared mNotifyPresenter flag is lowered around each
 * programmatic field update so the listeners do not echo presenter-supplied values back to it.
 * finishDisplay hands the presenter's reassign and undo flags back to the hosting activity as
 * result extras.
 */
package com.dorderix.driverlog.ui.dutystatus.update;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.dorderix.driverlog.contract.ui.modify.IDisplayable;
import com.dorderix.driverlog.contract.ui.modify.ISavable;
import com.dorderix.driverlog.contract.util.VehicleInfoAccuracy;
import com.dorderix.driverlog.ui.R;
import com.dorderix.driverlog.ui.dutystatus.update.presenter.DutyStatusDriverLogEntryUpdatePresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.xrselddatafile.contract.IEldDutyStatusData;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.view.BaseActivity;
import com.pelrarel.ignition.application.view.BaseFragment;
import com.pelrarel.ignition.application.view.CustomDatePickerDialog;
import com.pelrarel.ignition.application.view.CustomTimePickerDialog;
import com.pelrarel.ignition.application.view.EditTextWithOptionList;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.HOSModule;
import com.pelrarel.ignition.util.CommentInputMethod;

import java.util.ArrayList;
import java.util.List;

public class DutyStatusDriverLogEntryUpdateFragment extends BaseFragment implements IDisplayable, ISavable, IDutyStatusDriverLogEntryUpdateContract.View, IPresenterFactory<IDutyStatusDriverLogEntryUpdateContract.Presenter>
{
    /**
     * Argument key for the primary-driver flag; onCreateView reads it with a default of true when
     * absent.
     */
    private static final String KEY_DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER = "KEY_DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER";
    /**
     * Argument key telling an update (true) from a removal (false); false switches the layout to
     * the removal message.
     */
    private static final String KEY_DRIVER_LOG_ENTRY_IS_UPDATE = "KEY_DRIVER_LOG_ENTRY_IS_UPDATE";
    /**
     * Result-intent extra key carrying the presenter's reassign-drive-time value back to the
     * calling activity in finishDisplay.
     */
    private static final String KEY_REASSIGN_DRIVE_TIME = "KEY_REASSIGN_DRIVE_TIME";
    /**
     * Result-intent extra key carrying the presenter's undo value back to the calling activity in
     * finishDisplay.
     */
    private static final String KEY_UNDO_UVA = "KEY_UNDO_UVA";

    /**
     * Spinner backing list; its order makes each spinner position equal the duty status code it
     * shows (0 to 3), which the spinner listener relies on when it passes a raw position to the
     * presenter.
     */
    private List<DutyStatusInfo> mDutyStatusInfos = new ArrayList<DutyStatusInfo>();
    private boolean mIsPrimaryDriver;
    private boolean mIsLogEntryUpdate;

    /**
     * Working date-time shared by the picker chain; the edit-text click loads it from the
     * presenter, the date listener rewrites the date part, and the time listener rewrites the time
     * part.
     */
    private DTDateTime mCurrentDutyStatusDateTime;

    /**
     * Set by setPresenter, not in onCreateView, so listeners check it for null before use.
     */
    private IDutyStatusDriverLogEntryUpdateContract.Presenter mPresenter;

    private TextView mCurrentDutyStatusBoxTextView;
    private TextView mPreviousDutyStatusBoxTextView;
    private TextView mNextDutyStatusBoxTextView;

    private TextView mCurrentDutyStatusTimeTextView;
    private TextView mCurrentDutyStatusDateTextView;
    private TextView mPreviousDutyStatusTimeTextView;
    private TextView mPreviousDutyStatusDateTextView;
    private TextView mNextDutyStatusTimeTextView;
    private TextView mNextDutyStatusDateTextView;
    private EditText mCurrentDutyStatusDateTimeEditText;
    private TextView mMinAndMaxDateTimeLimitMessageTextView;

    private Spinner mCurrentDutyStatusSpinner;

    private EditText mCurrentDutyStatusLocationEditText;
    private ImageButton mClearLocationTextImageButton;

    private EditTextWithOptionList mEditRemarkText;
    private ImageButton mClearEditRemarkTextImageButton;

    private EditTextWithOptionList mDutyStatusChangeCommentOne;
    private ImageButton mClearLogEditorFirstCommentButton;

    private EditTextWithOptionList mDutyStatusChangeCommentTwo;
    private ImageButton mClearLogEditorSecondCommentButton;

    private LinearLayout firstDutyStatusCommentLayout;
    private LinearLayout secondDutyStatusCommentLayout;

    private Context mContext;

    /**
     * First step of the picker chain: the chosen date keeps the previous hour, minute and second,
     * is clamped by the presenter, and then opens the time picker bounded to that day's allowed
     * range.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // DatePicker months are zero-based while DTDateTime is built here with one-based
            // months, so picking March arrives as 2 and is stored as 3.
            mCurrentDutyStatusDateTime = new DTDateTime(year, (month + 1), day,
                    mCurrentDutyStatusDateTime.getHour(), mCurrentDutyStatusDateTime.getMinute(),
                    mCurrentDutyStatusDateTime.getSecond());
            // Clamping happens before the time picker opens, so the picker's starting hour and
            // minute already fall inside the presenter's limits.
            mCurrentDutyStatusDateTime = mPresenter.getDateTimeWithinLimits(mCurrentDutyStatusDateTime);
            CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(getActivity(), mTimeSetListener, mCurrentDutyStatusDateTime.getHour(), mCurrentDutyStatusDateTime.getMinute(), true, mCurrentDutyStatusDateTime.getYear(), mCurrentDutyStatusDateTime.getMonth(), mCurrentDutyStatusDateTime.getDay());
            // The min and max are asked for the clamped date, so on a boundary day only part of
            // the clock is selectable, while a day between the limits may allow the full range.
            DTDateTime minLimit = mPresenter.getMinTimeLimit(mCurrentDutyStatusDateTime);
            timePickerDialog.setMinTime(minLimit.getHour(), minLimit.getMinute());
            DTDateTime maxLimit = mPresenter.getMaxTimeLimit(mCurrentDutyStatusDateTime);
            timePickerDialog.setMaxTime(maxLimit.getHour(), maxLimit.getMinute());
            timePickerDialog.show();
        }
    };

    /**
     * Second step of the picker chain; only here is the presenter told about the new date-time, so
     * cancelling the time dialog leaves the presenter unchanged even though the date part of the
     * field was already rewritten.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            // Seconds are reset to 0 because the time picker only offers hours and minutes.
            mCurrentDutyStatusDateTime = new DTDateTime(mCurrentDutyStatusDateTime.getYear(), mCurrentDutyStatusDateTime.getMonth(), mCurrentDutyStatusDateTime.getDay(), hour, minute, 0);
            if(mNotifyPresenter && mPresenter != null)
            {
                mPresenter.dutyStatusDriverLogEntryDateTimeChanged(mCurrentDutyStatusDateTime);
            }
        }
    };

    /**
     * Stays false until onCreateView wires all listeners, and each view setter lowers it while
     * writing a field; listeners forward changes only while it is true.
     */
    private boolean mNotifyPresenter;
    /**
     * Last status pushed by the presenter; it starts at 0, which is the value the comment fields
     * are first configured with in onCreateView.
     */
    private int mCurrentDutyStatus;
    /**
     * Log entry mode pushed by the presenter; modes 2 and 4 hide the second duty-status comment in
     * configureDutyStatusChangeCommentsVisibility.
     */
    private int mCurrentDutyStatusLogEntryMode;


    /*****************************************************************************************
     *
     * Static Construction Methods
     *
     *****************************************************************************************/

    public static DutyStatusDriverLogEntryUpdateFragment newInstance(boolean isPrimaryDriver, boolean isLogEntryUpdate)
    {
        // Builds the fragment with its two flags stored in the arguments bundle, reusing an
        // existing bundle when getArguments returns one.
        DutyStatusDriverLogEntryUpdateFragment fragment = new DutyStatusDriverLogEntryUpdateFragment();
        Bundle bundle = fragment.getArguments();

        if(bundle == null)
        {
            bundle = new Bundle();
        }

        bundle.putBoolean(KEY_DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER, isPrimaryDriver);
        bundle.putBoolean(KEY_DRIVER_LOG_ENTRY_IS_UPDATE, isLogEntryUpdate);
        fragment.setArguments(bundle);
        return fragment;
    }

    /*****************************************************************************************
     *
     * Android Life Cycle
     *
     *****************************************************************************************/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.duty_status_driver_log_entry_update_fragment, container, false);
        Bundle bundle = getArguments();

        // Kept for colour lookups in setLocationEditable and disableDutyStatusComment, which run
        // after the view exists.
        mContext = container.getContext();

        // With no arguments at all both flags default to true, i.e. a primary driver updating an
        // entry.
        mIsPrimaryDriver = (bundle == null || bundle.getBoolean(KEY_DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER, true));
        mIsLogEntryUpdate = (bundle == null || bundle.getBoolean(KEY_DRIVER_LOG_ENTRY_IS_UPDATE, true));

        // Must run before the spinner adapter is created below, since the adapter wraps this same
        // list.
        initDutyStatusInfos();

        mCurrentDutyStatusBoxTextView = (TextView)view.findViewById(R.id.current_driver_entry_status);
        mPreviousDutyStatusBoxTextView = (TextView)view.findViewById(R.id.previous_driver_entry_status);
        mNextDutyStatusBoxTextView = (TextView)view.findViewById(R.id.next_driver_entry_status);

        mCurrentDutyStatusTimeTextView = (TextView)view.findViewById(R.id.duty_status_start_time);
        mCurrentDutyStatusDateTextView = (TextView)view.findViewById(R.id.duty_status_start_date);
        mPreviousDutyStatusTimeTextView = (TextView)view.findViewById(R.id.duty_status_previous_time);
        mPreviousDutyStatusDateTextView = (TextView)view.findViewById(R.id.duty_status_previous_date);
        mNextDutyStatusTimeTextView = (TextView)view.findViewById(R.id.duty_status_next_time);
        mNextDutyStatusDateTextView = (TextView)view.findViewById(R.id.duty_status_next_date);
        mClearEditRemarkTextImageButton = (ImageButton) view.findViewById(R.id.driver_log_editor_comment_clear_button);

        TextView mDutyStatusDriverLogRemoveTextView = (TextView) view.findViewById(R.id.duty_status_driver_log_entry_remove_textview);
        View mDutyStatusDriverEntryComponent = view.findViewById(R.id.duty_status_driver_log_entry_details_component);

        mCurrentDutyStatusDateTimeEditText = (EditText)view.findViewById(R.id.duty_status_driver_log_entry_datetime_edittext);
        // Tapping the date-time field does not open a picker itself: it loads the current value
        // and lets the presenter decide through canEditAutoDriveStatusTime, while
        // showDateTimePickerDialog relies on the value loaded here.
        mCurrentDutyStatusDateTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentDutyStatusDateTime = mPresenter.getCurrentDutyStatusLocalDateTime();
                view.requestFocus();
                mPresenter.canEditAutoDriveStatusTime();
            }
        });
        mMinAndMaxDateTimeLimitMessageTextView = (TextView)view.findViewById(R.id.duty_status_previous_next_event_time);

        mCurrentDutyStatusSpinner = (Spinner)view.findViewById(R.id.duty_status_driver_log_entry_spinner);
        // ArrayAdapter labels each row with DutyStatusInfo.toString, which returns the display
        // text.
        ArrayAdapter<DutyStatusInfo> dataAdapter = new ArrayAdapter<DutyStatusInfo>(view.getContext(), R.layout.simple_spinner_item, mDutyStatusInfos);
        dataAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mCurrentDutyStatusSpinner.setAdapter(dataAdapter);
        mCurrentDutyStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position is passed as-is; it equals the duty status code only because of the
                // order set in initDutyStatusInfos.
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.currentDutyStatusSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mCurrentDutyStatusLocationEditText = (EditText)view.findViewById(R.id.driver_log_editor_location_edit_text);
        // Forwards each completed location edit, including the empty text set by the clear button
        // below, to the presenter.
        mCurrentDutyStatusLocationEditText.addTextChangedListener(new TextWatcher() {
           @Override
           public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

           @Override
           public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

           @Override
           public void afterTextChanged(Editable editable) {
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.locationChanged(editable.toString());
                }
           }
        });

        mClearLocationTextImageButton = (ImageButton)view.findViewById(R.id.driver_log_editor_location_clear_button);
        mClearLocationTextImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentDutyStatusLocationEditText.setText("");
            }
        });

        mEditRemarkText = (EditTextWithOptionList) view.findViewById(R.id.driver_log_editor_comment_edit_text);
        // Configures the remark field's input style; the option-list dialog is then resized for
        // the current display when the container app check passes.
        CommentInputMethod.configureLogEditCommentField(mEditRemarkText);

        // When the container app is installed, size the option list dialog for the current display
        if(IgnitionGlobals.isSchneiderContainerAppInstalled())
        {
            FragmentActivity activity = getActivity();
            if(activity != null)
            {
                mEditRemarkText.calculateDialogBoxSizeWhenContainerAppIsPresent(activity.getWindowManager().getDefaultDisplay());
            }
        }

        // Forwards remark edits; text written by setComment is not forwarded because that setter
        // lowers mNotifyPresenter first.
        mEditRemarkText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.commentChanged(editable.toString());
                }
            }
        });

        mClearEditRemarkTextImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditRemarkText.setText("");
            }
        });

        // Enabled only after the listeners above are attached; the comment listeners added below
        // also check it, so they forward edits from the start.
        mNotifyPresenter = true;
        // Passing this fragment as view and presenter factory is what leads to create() and then
        // setPresenter being invoked.
        mPresenterManager = new PresenterManager<>(this, this, this);

        mDutyStatusChangeCommentOne = (EditTextWithOptionList)view.findViewById(R.id.driver_log_editor_first_comment_edit_text);
        // mCurrentDutyStatus is still its default 0 here; setCurrentDutyStatus reconfigures both
        // comment fields once the presenter supplies the real status.
        CommentInputMethod.configureManualDutyStatusChangeCommentField(mDutyStatusChangeCommentOne,mCurrentDutyStatus);

        // Forwards edits of the first duty-status comment; the clear button below triggers it with
        // empty text.
        mDutyStatusChangeCommentOne.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.dutyStatusCommentOneChanged(editable.toString());
                }
            }
        });

        mClearLogEditorFirstCommentButton = (ImageButton)view.findViewById(R.id.driver_log_editor_first_comment_clear_button);
        mClearLogEditorFirstCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                mDutyStatusChangeCommentOne.setText("");
            }
        });

        mDutyStatusChangeCommentTwo = (EditTextWithOptionList)view.findViewById(R.id.driver_log_editor_second_comment_edit_text);
        CommentInputMethod.configureManualDutyStatusChangeCommentField(mDutyStatusChangeCommentTwo,mCurrentDutyStatus);

        // Forwards edits of the second duty-status comment, guarded by the same flag.
        mDutyStatusChangeCommentTwo.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {}

            @Override
            public void afterTextChanged(Editable editable)
            {
                if (mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.dutyStatusCommentTwoChanged(editable.toString());
                }
            }
        });

        mClearLogEditorSecondCommentButton = (ImageButton)view.findViewById(R.id.driver_log_editor_second_comment_clear_button);
        mClearLogEditorSecondCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDutyStatusChangeCommentTwo.setText("");
            }
        });

        firstDutyStatusCommentLayout = (LinearLayout) view.findViewById(R.id.driver_log_editor_first_comment_layout);
        secondDutyStatusCommentLayout = (LinearLayout) view.findViewById(R.id.driver_log_editor_second_comment_layout);

        // For a removal the editing component is hidden and only the removal message is shown,
        // though the listeners above stay attached.
        if (!mIsLogEntryUpdate)
        {
            mDutyStatusDriverLogRemoveTextView.setVisibility(View.VISIBLE);
            mDutyStatusDriverEntryComponent.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public DutyStatusDriverLogEntryUpdatePresenter create()
    {
        // Factory method invoked through the PresenterManager; it passes the two flags read from
        // the arguments, so it must be called after onCreateView has set them.
        return new DutyStatusDriverLogEntryUpdatePresenter(getContext(), mIsPrimaryDriver, mIsLogEntryUpdate);
    }

    /*****************************************************************************************
     *
     * IDutyStatusDriverLogEntryUpdateContract.View Implementation
     *
     *****************************************************************************************/

    @Override
    public void setPreviousDutyStatusBox(int status)
    {
        // Unknown status codes show as empty text, since getDutyStatusDisplayText returns "" when
        // no entry matches.
        mPreviousDutyStatusBoxTextView.setText(getDutyStatusDisplayText(status));
    }

    @Override
    public void showAutoDriveChangedError(String errorMessage)
    {
        Toast.makeText(getContext(),errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void setCurrentDutyStatus(int status)
    {
        // Lowering the flag keeps the selection change made here from being reported back as a
        // user choice while this method runs.
        mNotifyPresenter = false;
        mCurrentDutyStatus = status;
        // A status outside 0 to 3 selects position 0, the off-duty entry, while the box text below
        // becomes empty.
        mCurrentDutyStatusSpinner.setSelection(getDutyStatusPosition(status));
        mCurrentDutyStatusBoxTextView.setText(getDutyStatusDisplayText(status));
        // mCurrentDutyStatus is assigned first so both comment fields are configured with the new
        // status.
        configureDutyStatusChangeComments(status);
        mNotifyPresenter = true;
    }

    @Override
    public void setCurrentDutyStatusEditEnable(boolean enable)
    {
        mNotifyPresenter = false;
        mCurrentDutyStatusSpinner.setEnabled(enable);
        mNotifyPresenter = true;
    }

    @Override
    public void setCurrentDutyStatusLogEntryMode(int logEntryMode)
    {
        // Only stored; it takes effect the next time configureDutyStatusChangeCommentsVisibility
        // runs.
        mCurrentDutyStatusLogEntryMode = logEntryMode;
    }

    @Override
    public void setNextDutyStatusBox(int status)
    {
        mNextDutyStatusBoxTextView.setText(getDutyStatusDisplayText(status));
    }

    @Override
    public void setCurrentDutyStatusDateTime(DTDateTime dateTime)
    {
        mNotifyPresenter = false;
        // Date, time and combined date-time text are all formatted by the presenter so the three
        // displays stay consistent.
        mCurrentDutyStatusDateTextView.setText(mPresenter.getDateDisplay(dateTime));
        mCurrentDutyStatusTimeTextView.setText(mPresenter.getTimeDisplay(dateTime));
        mCurrentDutyStatusDateTimeEditText.setText(mPresenter.getDateTimeDisplay(dateTime));
        mNotifyPresenter = true;
    }

    @Override
    public void setPreviousDutyStatusDateTime(DTDateTime dateTime)
    {
        mPreviousDutyStatusDateTextView.setText(mPresenter.getDateDisplay(dateTime));
        mPreviousDutyStatusTimeTextView.setText(mPresenter.getTimeDisplay(dateTime));
    }

    @Override
    public void setNextDutyStatusDateTime(DTDateTime dateTime)
    {
        mNextDutyStatusDateTextView.setText(mPresenter.getDateDisplay(dateTime));
        mNextDutyStatusTimeTextView.setText(mPresenter.getTimeDisplay(dateTime));
    }

    @Override
    public void setMinMaxDateTimeLimit(DTDateTime minDateTimeLimit, DTDateTime maxDateTimeLimit)
    {
        // Fills the limits message from a string resource with the presenter-formatted lower and
        // upper bounds as its two arguments.
        mMinAndMaxDateTimeLimitMessageTextView.setText(getString(R.string.min_max_date_time_limit_message, mPresenter.getDateTimeDisplay(minDateTimeLimit), mPresenter.getDateTimeDisplay(maxDateTimeLimit)));
    }

    @Override
    public void setLocation(String location)
    {
        // Setting text fires the TextWatcher; the lowered flag stops that value from returning to
        // presenter.locationChanged.
        mNotifyPresenter = false;
        mCurrentDutyStatusLocationEditText.setText(location);
        mNotifyPresenter = true;
    }

    @Override
    public void showLocationError(String error)
    {
        mCurrentDutyStatusLocationEditText.setError(error);
    }

    @Override
    public void setLocationEditable(IEldDutyStatusData eldDutyStatusData) {
        // Disables the location field and its clear button unless the accuracy is invalid,
        // malfunction or manual; in those three cases the field is left as it is, and it is never
        // re-enabled here.
        byte iVehiclePosnAccur = eldDutyStatusData.getVehicleInfoAccuracy();
        if(!(VehicleInfoAccuracy.isPositionInvalid(iVehiclePosnAccur)) && !(VehicleInfoAccuracy.isPositionMalfunction(iVehiclePosnAccur)) && !(VehicleInfoAccuracy.isManualPosition(iVehiclePosnAccur)))
        {
            mCurrentDutyStatusLocationEditText.setEnabled(false);
            mClearLocationTextImageButton.setEnabled(false);
            // Grey text signals the locked state on top of the disabled field.
            mCurrentDutyStatusLocationEditText.setTextColor(ContextCompat.getColor(mContext, com.pelrarel.xrsmainlibs.R.color.OPTION_LIST_ITEM_DISABLED_COLOR));

        }
    }

    @Override
    public void setComment(String comment)
    {
        mNotifyPresenter = false;
        mEditRemarkText.setText(comment);
        mNotifyPresenter = true;
    }

    @Override
    public void setDutyStatusCommentOne(String dutyStatusCommentOne)
    {
        mNotifyPresenter = false;
        mDutyStatusChangeCommentOne.setText(dutyStatusCommentOne);
        mNotifyPresenter = true;
    }

    @Override
    public void setDutyStatusCommentTwo(String dutyStatusCommentTwo)
    {
        mNotifyPresenter = false;
        mDutyStatusChangeCommentTwo.setText(dutyStatusCommentTwo);
        mNotifyPresenter = true;
    }

    @Override
    public void showCommentError(String error)
    {
        mEditRemarkText.setError(error);
    }

    @Override
    public void showDutyStatusCommentOneError(String error)
    {
        mDutyStatusChangeCommentOne.setError(error);
    }

    @Override
    public void showDutyStatusCommentTwoError(String error)
    {
        mDutyStatusChangeCommentTwo.setError(error);
    }

    @Override
    public void showDualDriverApprovalAlert()
    {
        BaseActivity activity = (BaseActivity)getActivity();
        if(activity != null)
        {
            final String title = getString(R.string.dual_driver_approval_alert_title);
            final String message = getString(R.string.dual_driver_approval_alert_message);
            final boolean isYesNoChoice = true;

            // Opens the confirmation screen as a yes/no choice with the approval title and
            // message.
            activity.startConfirmActivityCannotGoBack(false, title, null, isYesNoChoice, message, null, null, -1);
        }
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        FragmentActivity activity = getActivity();
        if(activity != null)
        {
            Intent intent = new Intent();
            // Both extras come from the presenter at the moment of finishing, so the result
            // reflects any reassign or undo choice made during the edit.
            intent.putExtra(KEY_REASSIGN_DRIVE_TIME, mPresenter.getReassignDriveTime());
            intent.putExtra(KEY_UNDO_UVA, mPresenter.getUndoUVA());
            // Nothing is returned if the fragment is already detached, since getActivity then
            // returns null.
            activity.setResult(resultCode, intent);
            activity.finish();
        }
    }

    @Override
    public void setLocationEnable(boolean enable)
    {
        // Only enabled state changes, so no text listener fires; the flag toggle has no effect on
        // the outcome here.
        mNotifyPresenter = false;
        mCurrentDutyStatusLocationEditText.setEnabled(enable);
        mClearLocationTextImageButton.setEnabled(enable);
        mNotifyPresenter = true;
    }

    @Override
    public void setEditReasonEnable(boolean enable)
    {
        mNotifyPresenter = false;
        mEditRemarkText.setEnabled(enable);
        mClearEditRemarkTextImageButton.setEnabled(enable);
        mNotifyPresenter = true;
    }

    @Override
    public void showDateTimePickerDialog()
    {
        // Month is converted back to the picker's zero-based form, while the day comes from the
        // presenter rather than from the working date-time.
        CustomDatePickerDialog datePickerDialog = new CustomDatePickerDialog(getActivity(), mDateSetListener, mCurrentDutyStatusDateTime.getYear(), mCurrentDutyStatusDateTime.getMonth() - 1,
               mPresenter.getDatePickerDay(), 0, 0);
        // Limits are passed as millisecond values from getTime(), bounding which dates the picker
        // allows.
        datePickerDialog.getDatePicker().setMinDate(mPresenter.getMinDateLimit().getTime());
        datePickerDialog.getDatePicker().setMaxDate(mPresenter.getMaxDateLimit().getTime());
        datePickerDialog.show();
    }

    /*****************************************************************************************
     *
     * IDisplayable Implementation
     *
     *****************************************************************************************/

    @Override
    public int getDisplayResId()
    {
        // Title text resource the host uses to label this screen.
        return R.string.edit_duty_status_driver_log_entry_display_text;
    }

    /*****************************************************************************************
     *
     * ISavable Implementation
     *
     *****************************************************************************************/

    @Override
    public void validateAndSave()
    {
        // Validation and saving live entirely in the presenter, which reports errors through the
        // show*Error methods or ends with finishDisplay.
        mPresenter.validateAndSave();
    }

    @Override
    public void setPresenter(IBasePresenter presenter)
    {
        // Unchecked cast: the PresenterManager is expected to supply the presenter built by
        // create().
        mPresenter = Objects.uncheckedCast(presenter);
    }

    /*****************************************************************************************
     *
     * Private Methods
     *
     *****************************************************************************************/

    private void initDutyStatusInfos()
    {
        // Codes 0 to 3 are added in ascending order, so list index and code match.
        mDutyStatusInfos.add(new DutyStatusInfo(0, getString(R.string.duty_status_off_duty)));
        mDutyStatusInfos.add(new DutyStatusInfo(1, getString(R.string.duty_status_sleeper_berth)));
        mDutyStatusInfos.add(new DutyStatusInfo(2, getString(R.string.duty_status_drive)));
        mDutyStatusInfos.add(new DutyStatusInfo(3, getString(R.string.duty_status_on_duty)));
    }

    private int getDutyStatusPosition(int status)
    {
        // Linear search over four entries; an unmatched status returns 0.
        for(int i = 0; i < mDutyStatusInfos.size(); i++)
        {
            if(mDutyStatusInfos.get(i).mDutyStatus == status)
            {
                return i;
            }
        }
        return 0;
    }

    private String getDutyStatusDisplayText(int status)
    {
        for(int i = 0; i < mDutyStatusInfos.size(); i++)
        {
            DutyStatusInfo dutyStatusInfo = mDutyStatusInfos.get(i);
            if(dutyStatusInfo.mDutyStatus == status)
            {
                return dutyStatusInfo.toString();
            }
        }
        // Empty string for unmatched codes, so a status box is blanked rather than failing.
        return "";
    }

    /**
     * Pairs a duty status code with its localized label; toString returns the label so
     * ArrayAdapter can display it directly.
     */
    private static class DutyStatusInfo
    {
        private final int mDutyStatus;
        private final String mDisplayText;

        DutyStatusInfo(int dutyStatus, String displayText)
        {
            mDutyStatus = dutyStatus;
            mDisplayText = displayText;
        }

        @Override
        public String toString()
        {
            return mDisplayText;
        }
    }

    public void configureDutyStatusChangeComments(int status)
    {
        // Skipped entirely when log editor comments are set to None, leaving both fields as first
        // configured.
        if (Config.getInstance().getHosModule().getLogEditorCommentInputMethod() != CommentInputMethod.None)
        {
            CommentInputMethod.configureManualDutyStatusChangeCommentField(mDutyStatusChangeCommentOne, status);
            // Uses the field rather than the parameter; setCurrentDutyStatus assigns the field
            // just before calling, so both values match there.
            CommentInputMethod.configureManualDutyStatusChangeCommentField(mDutyStatusChangeCommentTwo, mCurrentDutyStatus);
        }
    }

    @Override
    public void configureDutyStatusChangeCommentsVisibility()
    {
        // Chooses per comment between editable, read-only-if-filled, or untouched, based on the
        // HOS module settings, then applies the entry-mode and annotation overrides.
        HOSModule hosModule = Config.getInstance().getHosModule();

        if (hosModule.getLogEditorCommentInputMethod() != CommentInputMethod.None)
        {
            //Manual duty status change comments are enabled
            if (hosModule.getManualDutyStatusChangeCommentInputMethod() != CommentInputMethod.None)
            {
                //Both duty status comments enabled
                if (hosModule.areManualDutyStatusChangeBothCommentsEnabled())
                {
                    // Both layouts become visible and stay editable unless the annotation check at
                    // the end locks one.
                    firstDutyStatusCommentLayout.setVisibility(View.VISIBLE);
                    secondDutyStatusCommentLayout.setVisibility(View.VISIBLE);
                }
                //Only one duty status comment enabled
                else if (hosModule.getManualDutyStatusChangeNumberOfCommentsEnabled() == 1)
                {
                    //Show first comment as editable
                    firstDutyStatusCommentLayout.setVisibility(View.VISIBLE);

                    //Second comment is read-only
                    makeDutyStatusChangeCommentVisibleButNotEditable(this.secondDutyStatusCommentLayout, this.mDutyStatusChangeCommentTwo, this.mClearLogEditorSecondCommentButton);
                }
                // Runs whenever manual duty-status comments are enabled, even when neither
                // visibility branch above matched.
                if(IgnitionGlobals.isSchneiderContainerAppInstalled())
                {
                    FragmentActivity activity = getActivity();
                    if(activity != null)
                    {
                        Display display = activity.getWindowManager().getDefaultDisplay();
                        mDutyStatusChangeCommentOne.calculateDialogBoxSizeWhenContainerAppIsPresent(display);
                        mDutyStatusChangeCommentTwo.calculateDialogBoxSizeWhenContainerAppIsPresent(display);
                    }
                }
            }
            else
            {
                //This is a scenario wherein, Log Editor comment is enabled but Manual Duty change comment is disabled.
                makeDutyStatusChangeCommentVisibleButNotEditable(this.firstDutyStatusCommentLayout, this.mDutyStatusChangeCommentOne, this.mClearLogEditorFirstCommentButton);
                // Comments are shown only when they already hold text, and then read-only, so
                // existing values remain visible without being editable.
                makeDutyStatusChangeCommentVisibleButNotEditable(this.secondDutyStatusCommentLayout, this.mDutyStatusChangeCommentTwo, this.mClearLogEditorSecondCommentButton);
            }
        }
        else
        {
            //Log editor comments are disabled: existing duty status comments are only shown, read-only
            makeDutyStatusChangeCommentVisibleButNotEditable(this.firstDutyStatusCommentLayout, this.mDutyStatusChangeCommentOne, this.mClearLogEditorFirstCommentButton);
            makeDutyStatusChangeCommentVisibleButNotEditable(this.secondDutyStatusCommentLayout, this.mDutyStatusChangeCommentTwo, this.mClearLogEditorSecondCommentButton);
        }

        // Applied after the branches above, so in modes 2 and 4 the second comment is hidden even
        // if one of them just made it visible.
        if (mCurrentDutyStatusLogEntryMode==2 || mCurrentDutyStatusLogEntryMode==4)
        {
            secondDutyStatusCommentLayout.setVisibility(View.GONE);
        }

        // Runs last so comments carrying an annotation are locked in every configuration.
        disableDutyStatusComment(mDutyStatusChangeCommentOne,mClearLogEditorFirstCommentButton);
        disableDutyStatusComment(mDutyStatusChangeCommentTwo,mClearLogEditorSecondCommentButton);
    }

    /**
     * Shows the duty status comment layout when the comment has content, making the comment read-only and hiding its clear button
     */
    void makeDutyStatusChangeCommentVisibleButNotEditable(LinearLayout dutyStatusCommentLayout, final EditTextWithOptionList dutyStatusCommentField, ImageButton clearLogEditorCommentButton)
    {
        //Only show the layout when the field has content
        Editable commentValue = dutyStatusCommentField.getText();
        // An empty or null field leaves the layout's visibility and the field's state unchanged.
        if(commentValue!=null && StringUtils.hasContent(commentValue.toString()))
        {
            //Set Duty Status Comment Layout Visible
            dutyStatusCommentLayout.setVisibility(View.VISIBLE);
            dutyStatusCommentField.setEnabled(false);
            // hide the clear button as well
            clearLogEditorCommentButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void showErrorEditAutoDriveStatus() {
        // Long toast from a string resource; getContext is used directly, so this expects the
        // fragment to be attached.
        Toast.makeText(getContext(), getContext().getString(R.string.cannot_change_auto_drive_error), Toast.LENGTH_LONG).show();
    }

    @Override
    public void showErrorEditManualDrivingAnnotated() {
        Toast.makeText(getContext(), getContext().getString(R.string.cannot_change_manual_drive_annotated_error), Toast.LENGTH_LONG).show();
    }

    public void disableDutyStatusComment(EditTextWithOptionList dutyStatusCommentField, ImageButton clearCommentButton)
    {
        // A null Editable is treated as empty text, which never matches the annotation check.
        String editTextAsString = "";
        if (dutyStatusCommentField.getText() != null)
        {
            editTextAsString = dutyStatusCommentField.getText().toString();
        }

        // A comment containing either annotation text is disabled, its clear button is disabled
        // too, and it is greyed; there is no path here that re-enables it.
        if (editTextAsString.contains(getString(R.string.big_day_annotation)) || editTextAsString.contains(getString(R.string.adverse_weather_annotation)))
        {
            //Set Font Color to GREY to indicate that it cannot be edited.
            clearCommentButton.setEnabled(false);
            dutyStatusCommentField.setEnabled(false);
            dutyStatusCommentField.setTextColor(ContextCompat.getColor(mContext, com.pelrarel.xrsmainlibs.R.color.OPTION_LIST_ITEM_DISABLED_COLOR));
        }
    }
}
