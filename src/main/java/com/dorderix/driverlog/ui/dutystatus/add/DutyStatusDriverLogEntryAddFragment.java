/*
 * Builds the screen where a driver adds a duty-status log entry. It shows the current, previous
 * and next statuses with their dates and times, and takes a location, a remark and up to two
 * status-change comments. The fragment is a passive MVP view: user edits go to the presenter, and
 * the presenter pushes values back through the setter methods. While a setter writes a widget, the
 * shared mNotifyPresenter flag is false, so listeners don't echo the change back. The entry time
 * is picked in two steps, a date dialog that opens a time dialog, and the presenter hears of it
 * only once a time is set.
 */
package com.dorderix.driverlog.ui.dutystatus.add;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.snackbar.Snackbar;
import com.dorderix.driverlog.contract.ui.modify.IDisplayable;
import com.dorderix.driverlog.contract.ui.modify.ISavable;
import com.dorderix.driverlog.ui.R;
import com.dorderix.driverlog.ui.dutystatus.add.presenter.DutyStatusDriverLogEntryAddPresenter;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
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

public class DutyStatusDriverLogEntryAddFragment extends BaseFragment implements IDisplayable, ISavable, IDutyStatusDriverLogEntryAddContract.View, IPresenterFactory<IDutyStatusDriverLogEntryAddContract.Presenter> {

    /**
     * Bundle key for the primary-driver flag; newInstance writes it and onCreateView reads it
     * back.
     */
    private static final String DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY = "DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY";


    /**
     * Spinner choices and lookup table for status codes. onCreateView fills it, and its order sets
     * each spinner position.
     */
    private List<DutyStatusInfo> mDutyStatusInfos = new ArrayList<>();
    private TextView mCurrentDutyStatusBoxTextView;
    private TextView mCurrentDutyStatusDateTextView;
    private TextView mCurrentDutyStatusTimeTextView;
    private TextView mPreviousDutyStatusBoxTextView;
    private TextView mPreviousDutyStatusDateTextView;
    private TextView mPreviousDutyStatusTimeTextView;
    private TextView mNextDutyStatusBoxTextView;
    private TextView mNextDutyStatusDateTextView;
    private TextView mNextDutyStatusTimeTextView;
    private EditText mCurrentDutyStatusDateTimeEditText;
    /**
     * Working copy of the entry time while the picker dialogs are open. Each click on the
     * date-time field reloads it from the presenter.
     */
    private DTDateTime mCurrentDutyStatusDateTime;
    private TextView mMinAndMaxDateTimeLimitMessageTextView;
    private EditTextWithOptionList mEditRemarkText;
    private EditText mCurrentDutyStatusLocationEditText;
    private Spinner mCurrentDutyStatusSpinner;
    private IDutyStatusDriverLogEntryAddContract.Presenter mPresenter;
    private EditTextWithOptionList mDutyStatusChangeCommentOne;
    private EditTextWithOptionList mDutyStatusChangeCommentTwo;
    private boolean mIsPrimaryDriver;
    /**
     * Gate for every listener that forwards to the presenter. It is false until onCreateView
     * finishes wiring and is briefly false inside each programmatic setter.
     */
    private boolean mNotifyPresenter;
    /**
     * Last status given by setCurrentDutyStatus. It stays at the int default 0 until that setter
     * runs.
     */
    private int mCurrentDutyStatus;

    /**
     * Stores the primary-driver flag in the arguments so the fragment can be re-created from them.
     */
    public static DutyStatusDriverLogEntryAddFragment newInstance(boolean primaryDriver) {
        DutyStatusDriverLogEntryAddFragment fragment = new DutyStatusDriverLogEntryAddFragment();

        // A new fragment normally has no arguments yet, so a fresh Bundle is created here.
        Bundle args = fragment.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, primaryDriver);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.duty_status_driver_log_entry_update_fragment, container, false);
        Bundle bundle = getArguments();
        // With no arguments, or no stored key, the fragment acts as the primary driver.
        mIsPrimaryDriver = (bundle == null || bundle.getBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, true));

        initDutyStatusInfos();
        mCurrentDutyStatusBoxTextView = rootView.findViewById(R.id.current_driver_entry_status);
        mPreviousDutyStatusBoxTextView = rootView.findViewById(R.id.previous_driver_entry_status);
        mNextDutyStatusBoxTextView = rootView.findViewById(R.id.next_driver_entry_status);
        mCurrentDutyStatusTimeTextView = rootView.findViewById(R.id.duty_status_start_time);
        mCurrentDutyStatusDateTextView = rootView.findViewById(R.id.duty_status_start_date);
        mPreviousDutyStatusTimeTextView = rootView.findViewById(R.id.duty_status_previous_time);
        mPreviousDutyStatusDateTextView = rootView.findViewById(R.id.duty_status_previous_date);
        mNextDutyStatusTimeTextView = rootView.findViewById(R.id.duty_status_next_time);
        mNextDutyStatusDateTextView = rootView.findViewById(R.id.duty_status_next_date);

        mCurrentDutyStatusDateTimeEditText = rootView.findViewById(R.id.duty_status_driver_log_entry_datetime_edittext);
        mCurrentDutyStatusDateTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the presenter's current value on each click, so dates picked in an
                // earlier cancelled dialog are dropped.
                mCurrentDutyStatusDateTime = mPresenter.getCurrentDutyStatusLocalDateTime();
                v.requestFocus();
                showDateTimePickerDialog();
            }
        });
        mMinAndMaxDateTimeLimitMessageTextView = rootView.findViewById(R.id.duty_status_previous_next_event_time);

        mCurrentDutyStatusSpinner = rootView.findViewById(R.id.duty_status_driver_log_entry_spinner);

        // ArrayAdapter labels items with toString(), which DutyStatusInfo overrides to return the
        // display text.
        ArrayAdapter<DutyStatusInfo> adapter = new ArrayAdapter<>(rootView.getContext(), R.layout.simple_spinner_item, mDutyStatusInfos);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);

        mCurrentDutyStatusSpinner.setAdapter(adapter);
        mCurrentDutyStatusSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long row) {
                // Sends the spinner position, not the status code. Because the list holds codes 0
                // to 3 in order, position 2 maps to code 2 (drive).
                if (mNotifyPresenter && (mPresenter != null)) {
                    mPresenter.currentDutyStatusSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // no-op
            }
        });

        mCurrentDutyStatusLocationEditText = rootView.findViewById(R.id.driver_log_editor_location_edit_text);
        mCurrentDutyStatusLocationEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Sends every user edit of the location; programmatic edits from setLocation are
                // filtered out by the flag.
                if (mNotifyPresenter && (mPresenter != null)) {
                    mPresenter.locationChanged(s.toString());
                }
            }
        });

        ImageButton clearButton = rootView.findViewById(R.id.driver_log_editor_location_clear_button);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCurrentDutyStatusLocationEditText.setText("");
            }
        });

        mEditRemarkText = rootView.findViewById(R.id.driver_log_editor_comment_edit_text);
        // Sets up the remark field's input behaviour from the shared comment configuration.
        CommentInputMethod.configureLogEditCommentField(mEditRemarkText);
        FragmentActivity activity = getActivity();
        // When IgnitionGlobals reports the container app is installed, the remark field's dialog
        // is sized against the default display.
        if (IgnitionGlobals.isSchneiderContainerAppInstalled() && (activity != null)) {
            final WindowManager windowManager = activity.getWindowManager();
            mEditRemarkText.calculateDialogBoxSizeWhenContainerAppIsPresent(windowManager.getDefaultDisplay());
        }

        mEditRemarkText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no-op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no-op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same forwarding pattern as the location field, but for the free-text remark.
                if (mNotifyPresenter && (mPresenter != null)) {
                    mPresenter.commentChanged(s.toString());
                }
            }
        });

        ImageButton clearEditRemarkTextButton = rootView.findViewById(R.id.driver_log_editor_comment_clear_button);
        clearEditRemarkTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditRemarkText.setText("");
            }
        });

        ImageButton clearDutyStatusChangeCommentOneButton = rootView.findViewById(R.id.driver_log_editor_comment_clear_button);
        clearDutyStatusChangeCommentOneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mEditRemarkText.setText("");
            }
        });

        // From here on, user edits reach the presenter. Earlier listener calls during setup were
        // dropped.
        mNotifyPresenter = true;

        // Registers this fragment as both view and presenter factory. mIsPrimaryDriver was already
        // read above, so create() can use it.
        mPresenterManager = new PresenterManager<>(this, this, this);

        mDutyStatusChangeCommentOne = rootView.findViewById(R.id.driver_log_editor_first_comment_edit_text);
        // Uses whatever mCurrentDutyStatus holds at this point; setCurrentDutyStatus later
        // reconfigures both fields for the real status.
        CommentInputMethod.configureManualDutyStatusChangeCommentField(mDutyStatusChangeCommentOne, mCurrentDutyStatus);
        mDutyStatusChangeCommentOne.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Forwards user edits of the first status-change comment.
                if (mNotifyPresenter && (mPresenter != null)) {
                    mPresenter.dutyStatusCommentOneChanged(s.toString());
                }
            }

        });

        ImageButton clearDutyStatusChangeCommentOneTextButton = rootView.findViewById(R.id.driver_log_editor_first_comment_clear_button);
        clearDutyStatusChangeCommentOneTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDutyStatusChangeCommentOne.setText("");
            }
        });

        mDutyStatusChangeCommentTwo = rootView.findViewById(R.id.driver_log_editor_second_comment_edit_text);
        CommentInputMethod.configureManualDutyStatusChangeCommentField(mDutyStatusChangeCommentTwo, mCurrentDutyStatus);
        mDutyStatusChangeCommentTwo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Forwards user edits of the second status-change comment.
                if (mNotifyPresenter && (mPresenter != null)) {
                    mPresenter.dutyStatusCommentTwoChanged(s.toString());
                }
            }

        });

        ImageButton clearDutyStatusChangeCommentTwoButton = rootView.findViewById(R.id.driver_log_editor_second_comment_clear_button);
        clearDutyStatusChangeCommentTwoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDutyStatusChangeCommentTwo.setText("");
            }
        });

        LinearLayout dutyStatusChangeCommentOneLayout = rootView.findViewById(R.id.driver_log_editor_first_comment_layout);
        LinearLayout dutyStatusChangeCommentTwoLayout = rootView.findViewById(R.id.driver_log_editor_second_comment_layout);
        // Visibility of the two comment rows depends on the HOS configuration. If the comment
        // input method is None, neither row is touched and both keep their layout visibility.
        HOSModule hosModule = Config.getInstance().getHosModule();

        if (hosModule.getLogEditorCommentInputMethod() != CommentInputMethod.None) {

            // Both rows are shown when both comments are enabled. A count of exactly 1 shows only
            // the first, and any other count leaves both as laid out.
            if (hosModule.areManualDutyStatusChangeBothCommentsEnabled()) {

                dutyStatusChangeCommentOneLayout.setVisibility(View.VISIBLE);
                dutyStatusChangeCommentTwoLayout.setVisibility(View.VISIBLE);

            } else if (hosModule.getManualDutyStatusChangeNumberOfCommentsEnabled() == 1) {

                dutyStatusChangeCommentOneLayout.setVisibility(View.VISIBLE);

            }

            // Same display-based sizing as the remark field, applied to both status-change comment
            // fields.
            if (IgnitionGlobals.isSchneiderContainerAppInstalled() && (activity != null)) {
                final WindowManager windowManager = activity.getWindowManager();
                Display display = windowManager.getDefaultDisplay();
                mDutyStatusChangeCommentOne.calculateDialogBoxSizeWhenContainerAppIsPresent(display);
                mDutyStatusChangeCommentTwo.calculateDialogBoxSizeWhenContainerAppIsPresent(display);
            }
        }


        return rootView;
    }

    @Override
    public DutyStatusDriverLogEntryAddPresenter create() {
        return new DutyStatusDriverLogEntryAddPresenter(getContext(), mIsPrimaryDriver);
    }

    @Override
    public void setPreviousDutyStatusBox(int dutyStatus) {
        // The code is turned into a label through mDutyStatusInfos; an unknown code shows an empty
        // box.
        mPreviousDutyStatusBoxTextView.setText(getDutyStatusDisplayText(dutyStatus));
    }

    @Override
    public void setNextDutyStatusBox(int dutyStatus) {
        mNextDutyStatusBoxTextView.setText(getDutyStatusDisplayText(dutyStatus));
    }

    @Override
    public void setCurrentDutyStatusDateTime(DTDateTime dateTime) {
        // Turns off forwarding while the three date and time widgets are filled. Formatting of the
        // value is left to the presenter.
        mNotifyPresenter = false;

        mCurrentDutyStatusDateTextView.setText(mPresenter.getDateDisplay(dateTime));
        mCurrentDutyStatusTimeTextView.setText(mPresenter.getTimeDisplay(dateTime));
        mCurrentDutyStatusDateTimeEditText.setText(mPresenter.getDateTimeDisplay(dateTime));

        mNotifyPresenter = true;
    }

    @Override
    public void setPreviousDutyStatusDateTime(DTDateTime dateTime) {
        // Display only: previous and next entry times aren't editable, so no flag toggling is
        // needed.
        mPreviousDutyStatusDateTextView.setText(mPresenter.getDateDisplay(dateTime));
        mPreviousDutyStatusTimeTextView.setText(mPresenter.getTimeDisplay(dateTime));
    }

    @Override
    public void setNextDutyStatusDateTime(DTDateTime dateTime) {
        mNextDutyStatusDateTextView.setText(mPresenter.getDateDisplay(dateTime));
        mNextDutyStatusTimeTextView.setText(mPresenter.getTimeDisplay(dateTime));
    }

    @Override
    public void setMinMaxDateTimeLimit(DTDateTime minDateTime, DTDateTime maxDateTime) {
        // Fills the limit message's two placeholders with the presenter-formatted minimum and
        // maximum times.
        mMinAndMaxDateTimeLimitMessageTextView.setText(getString(R.string.min_max_date_time_limit_message
                , mPresenter.getDateTimeDisplay(minDateTime), mPresenter.getDateTimeDisplay(maxDateTime)));
    }

    @Override
    public void setLocation(String location) {
        // Flag off so the TextWatcher doesn't send the presenter's own value straight back to it.
        mNotifyPresenter = false;
        mCurrentDutyStatusLocationEditText.setText(location);
        mNotifyPresenter = true;
    }

    @Override
    public void showLocationError(String errorMessage) {
        // Puts the presenter's validation message on the location field.
        mCurrentDutyStatusLocationEditText.setError(errorMessage);
    }

    @Override
    public void setComment(String comment) {
        // Same echo suppression as setLocation, for the remark field.
        mNotifyPresenter = false;
        mEditRemarkText.setText(comment);
        mNotifyPresenter = true;
    }

    @Override
    public void setDutyStatusCommentOne(String comment) {
        // Same echo suppression, for the first status-change comment.
        mNotifyPresenter = false;
        mDutyStatusChangeCommentOne.setText(comment);
        mNotifyPresenter = true;
    }

    @Override
    public void setDutyStatusCommentTwo(String comment) {
        // Same echo suppression, for the second status-change comment.
        mNotifyPresenter = false;
        mDutyStatusChangeCommentTwo.setText(comment);
        mNotifyPresenter = true;
    }

    @Override
    public void showCommentError(String errorMessage) {
        mEditRemarkText.setError(errorMessage);
    }

    @Override
    public void showDutyStatusCommentOneError(String error) {
        mDutyStatusChangeCommentOne.setError(error);
    }

    @Override
    public void showDutyStatusCommentTwoError(String error) {
        mDutyStatusChangeCommentTwo.setError(error);
    }

    @Override
    public void showAutoDriveTimeReducedError(String errorMessage) {
        // A null message shows nothing. Otherwise an indefinite Snackbar stays up until dismissed,
        // if the fragment still has a view.
        if (errorMessage != null) {
            View rootview = getView();
            if (rootview != null) {
                Snackbar.make(rootview, errorMessage, Snackbar.LENGTH_INDEFINITE).show();
            }
        }
    }

    @Override
    public void showDualDriverApprovalAlert() {
        // Assumes the host activity is a BaseActivity; the cast throws if it is some other type.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.startConfirmActivityCannotGoBack(false, getString(R.string.dual_driver_approval_alert_title), null, true,
                    getString(R.string.dual_driver_approval_alert_message), null, null, -1);
        }
    }

    @Override
    public void finishDisplay(int resultCode) {
        // Sets the result code before finishing, so the caller receives it; with no activity
        // attached, nothing happens.
        BaseActivity activity = (BaseActivity) getActivity();
        if (activity != null) {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    @Override
    public void setCurrentDutyStatus(int dutyStatus) {
        // The flag is held false across the spinner update and comment reconfiguration so the
        // listener can't send the presenter's value back to it.
        mNotifyPresenter = false;

        mCurrentDutyStatus = dutyStatus;
        // A code not in the list gives position 0, so the spinner falls back to off duty.
        mCurrentDutyStatusSpinner.setSelection(getDutyStatusPosition(dutyStatus));
        mCurrentDutyStatusBoxTextView.setText(getDutyStatusDisplayText(dutyStatus));

        // Both comment fields are re-set up for the new status; mCurrentDutyStatus was assigned
        // just above, so both use the same value.
        configureDutyStatusChangeComments(dutyStatus);

        mNotifyPresenter = true;
    }

    private void showDateTimePickerDialog() {
        // Java months run 1 to 12 but DatePicker months run 0 to 11, so month 3 is passed as 2.
        // The day comes from the presenter rather than from the working copy.
        CustomDatePickerDialog dialog = new CustomDatePickerDialog(getActivity(), mDateSetListener, mCurrentDutyStatusDateTime.getYear()
                , (mCurrentDutyStatusDateTime.getMonth() - 1) /*0 based*/, mPresenter.getDatePickerDay(), 0, 0);

        // Limits the calendar to the presenter's allowed range, in epoch milliseconds.
        dialog.getDatePicker().setMinDate(mPresenter.getMinDateLimit().getTime());
        dialog.getDatePicker().setMaxDate(mPresenter.getMaxDateLimit().getTime());
        dialog.show();
    }

    @Override
    public int getDisplayResId() {
        // String resource the host uses as this screen's title.
        return R.string.add_duty_status_driver_log_entry_display_text;
    }

    @Override
    public void validateAndSave() {
        // Validation and saving are left to the presenter, which reports back through the
        // show…Error methods or finishDisplay.
        mPresenter.validateAndSave();
    }

    @Override
    public void setPresenter(IBasePresenter presenter) {
        // Unchecked cast: a presenter of the wrong type fails only when it is first used as the
        // contract presenter.
        mPresenter = Objects.uncheckedCast(presenter);
    }

    // Duty status codes: 0 off duty, 1 sleeper berth, 2 drive, 3 on duty
    private void initDutyStatusInfos() {
        // Order matters: list index equals spinner position, and onItemSelected sends that
        // position to the presenter.
        mDutyStatusInfos.add(new DutyStatusInfo(0, getString(R.string.duty_status_off_duty)));
        mDutyStatusInfos.add(new DutyStatusInfo(1, getString(R.string.duty_status_sleeper_berth)));
        mDutyStatusInfos.add(new DutyStatusInfo(2, getString(R.string.duty_status_drive)));
        mDutyStatusInfos.add(new DutyStatusInfo(3, getString(R.string.duty_status_on_duty)));
    }

    /**
     * Linear search over the four entries. A missing code returns 0 rather than -1, so
     * setSelection always gets a valid index.
     */
    private int getDutyStatusPosition(int dutyStatus) {
        int len = mDutyStatusInfos.size();
        for (int i = 0; i < len; ++i) {
            if (mDutyStatusInfos.get(i).mDutyStatus == dutyStatus) {
                return i;
            }
        }

        return 0;
    }

    /**
     * Returns an empty string when the code isn't in the list, so the status boxes show blank
     * instead of failing.
     */
    private String getDutyStatusDisplayText(int dutyStatus) {
        String displayText = "";
        int len = mDutyStatusInfos.size();
        for (int i = 0; i < len; ++i) {
            DutyStatusInfo dutyStatusInfo = mDutyStatusInfos.get(i);
            if (dutyStatusInfo.mDutyStatus == dutyStatus) {
                displayText = dutyStatusInfo.toString();
                break;
            }
        }

        return displayText;
    }

    /**
     * Pairs a status code with its localized label. toString() gives the label so ArrayAdapter can
     * show it.
     */
    private static class DutyStatusInfo {
        private final int mDutyStatus;
        private final String mDisplayText;

        DutyStatusInfo(int dutyStatus, String displayText) {
            mDutyStatus = dutyStatus;
            mDisplayText = displayText;
        }

        @NonNull
        @Override
        public String toString() {
            return mDisplayText;
        }
    }

    /**
     * First step of the two-step picker: keeps the old hour, minute and second, swaps in the new
     * date, then opens the time dialog.
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Turns the 0-based picker month back into 1-based: picker month 2 becomes month 3.
            mCurrentDutyStatusDateTime = new DTDateTime(year, month + 1, day, mCurrentDutyStatusDateTime.getHour(), mCurrentDutyStatusDateTime.getMinute(), mCurrentDutyStatusDateTime.getSecond());
            // The presenter's result replaces the working copy, so the time dialog opens on the
            // adjusted value.
            mCurrentDutyStatusDateTime = mPresenter.getDateTimeWithinLimits(mCurrentDutyStatusDateTime);

            // Gets the adjusted hour and minute plus the chosen day; the month here is already
            // 1-based.
            CustomTimePickerDialog dialog = new CustomTimePickerDialog(getActivity(), mTimeSetListener
                    , mCurrentDutyStatusDateTime.getHour(), mCurrentDutyStatusDateTime.getMinute(), true
                    , mCurrentDutyStatusDateTime.getYear(), mCurrentDutyStatusDateTime.getMonth(), mCurrentDutyStatusDateTime.getDay());

            // The earliest and latest times for the chosen day come from the presenter, so the
            // allowed hours can differ from day to day.
            DTDateTime minAllowedDateTime = mPresenter.getMinTimeLimit(mCurrentDutyStatusDateTime);
            dialog.setMinTime(minAllowedDateTime.getHour(), minAllowedDateTime.getMinute());

            DTDateTime maxAllowedDateTime = mPresenter.getMaxTimeLimit(mCurrentDutyStatusDateTime);
            dialog.setMaxTime(maxAllowedDateTime.getHour(), maxAllowedDateTime.getMinute());

            dialog.show();
        }
    };

    /**
     * Final step: the entry time is sent to the presenter only here. Cancelling the time dialog
     * changes just the local working copy.
     */
    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
            // Seconds are reset to 0, since the time picker gives only hour and minute.
            mCurrentDutyStatusDateTime = new DTDateTime(mCurrentDutyStatusDateTime.getYear(), mCurrentDutyStatusDateTime.getMonth(), mCurrentDutyStatusDateTime.getDay(), hourOfDay, minute, 0);
            if (mNotifyPresenter && (mPresenter != null)) {
                mPresenter.dutyStatusDriverLogEntryDateTimeChanged(mCurrentDutyStatusDateTime);
            }
        }
    };

    /**
     * Public so other code can re-set up the comment fields; setCurrentDutyStatus calls it with
     * the new status.
     */
    public void configureDutyStatusChangeComments(int dutyStatus) {
        HOSModule hosModule = Config.getInstance().getHosModule();

        // The first comment field is set up again only when a comment input method is configured.
        if (hosModule.getLogEditorCommentInputMethod() != CommentInputMethod.None) {

            CommentInputMethod.configureManualDutyStatusChangeCommentField(mDutyStatusChangeCommentOne, dutyStatus);
        }

        // The second field always uses the stored mCurrentDutyStatus rather than the argument,
        // whatever the input method.
        CommentInputMethod.configureManualDutyStatusChangeCommentField(mDutyStatusChangeCommentTwo, mCurrentDutyStatus);

    }

}
