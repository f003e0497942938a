/*
 * A fragment that lets the user pick a date-time, a remark type from a spinner, optional free
 * remark text and a comment, and acts as the passive view for a presenter supplied through a
 * PresenterManager. User edits go out through listeners to the presenter, and the presenter pushes
 * values back through the View setters. Those setters clear mNotifyPresenter while they write to
 * widgets, so the listener callbacks they trigger are not echoed back. Picking a date-time is a
 * chain: a tap opens a date dialog limited by the presenter, the chosen date opens a time dialog
 * limited for that day, and the chosen time goes to the presenter.
 */
package com.dorderix.driverlog.ui.remark.add;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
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
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.dorderix.driverlog.contract.ui.modify.IDisplayable;
import com.dorderix.driverlog.contract.ui.modify.ISavable;
import com.dorderix.driverlog.ui.R;
import com.dorderix.driverlog.ui.remark.add.presenter.RemarkDriverLogEntryAddPresenter;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.mvp.contract.IBasePresenter;
import com.dorderix.mvp.contract.IPresenterFactory;
import com.dorderix.mvp.contract.PresenterManager;
import com.dorderix.utility.Objects;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.view.BaseFragment;
import com.pelrarel.ignition.application.view.CustomDatePickerDialog;
import com.pelrarel.ignition.application.view.CustomTimePickerDialog;
import com.pelrarel.ignition.application.view.EditTextWithOptionList;
import com.pelrarel.ignition.util.CommentInputMethod;

import java.util.ArrayList;
import java.util.List;

public class RemarkDriverLogEntryAddFragment extends BaseFragment
    implements IDisplayable, ISavable, IRemarkDriverLogEntryAddContract.View, IPresenterFactory<IRemarkDriverLogEntryAddContract.Presenter>
{
    /**
     * Argument key for the driver flag that newInstance writes and onCreateView reads.
     */
    private static final String DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY = "DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY";

    private EditText mRemarkDateTimeEditText;
    private TextView mMinAndMaxDateTimeLimitMessageTextView;
    private Spinner mRemarkSpinner;
    private EditTextWithOptionList mRemarkCommentEditText;
    /**
     * Backing list handed to mRemarkTypeAdapter, which keeps this same list reference. For that
     * reason setRemarkTypeListAndSelection refills it in place rather than replacing it.
     */
    private List<OptionListItem> mRemarkOptionList = new ArrayList<>();
    private ArrayAdapter<OptionListItem> mRemarkTypeAdapter;
    private IRemarkDriverLogEntryAddContract.Presenter mPresenter;
    private EditText mRemarkTextEditText;
    private TextView mRemarkTextLabel;
    /**
     * Working copy of the date-time while the picker dialogs are open. It is seeded from the
     * presenter on each tap, rebuilt after the date step, and rebuilt again after the time step.
     */
    private DTDateTime mRemarkDateTime;
    /**
     * Checked by the spinner, text and time listeners before they forward anything. Setters set it
     * to false around their widget writes so the presenter's own values are not reported back as
     * user edits.
     */
    private boolean mNotifyPresenter;
    private boolean mIsPrimaryDriver;
    private ImageButton mClearRemarkTextImageButton;

    public static RemarkDriverLogEntryAddFragment newInstance(boolean isPrimaryDriver)
    {
        RemarkDriverLogEntryAddFragment fragment = new RemarkDriverLogEntryAddFragment();

        // A freshly constructed fragment has no arguments, so a new Bundle is normally created
        // here.
        Bundle bundle = fragment.getArguments();
        if (bundle == null)
        {
            bundle = new Bundle();
        }
        bundle.putBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, isPrimaryDriver);
        fragment.setArguments(bundle);

        return fragment;
    }

    //region Fragment overrides
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.driver_log_entry_editor_remark_fragment, container, false);

        //get bundle arguments (defaults to primary driver when missing)
        Bundle bundle = getArguments();
        // The expression short-circuits to true only for a null bundle. For example,
        // newInstance(false) always leaves a bundle, so getBoolean returns false.
        mIsPrimaryDriver = !(bundle != null) || bundle.getBoolean(DRIVER_LOG_ENTRY_IS_PRIMARY_DRIVER_KEY, true);

        //cache view items
        mNotifyPresenter = true;
        mRemarkDateTimeEditText = (EditText) view.findViewById(R.id.remark_driver_log_entry_datetime_edittext);
        mRemarkDateTimeEditText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The value is refetched on every tap so the dialogs start from the presenter's
                // current value. Without this, a date picked before a cancelled time dialog would
                // carry over.
                mRemarkDateTime = mPresenter.getRemarkLocalDateTime();
                view.requestFocus();
                showDateTimePickerDialog();
            }
        });
        mMinAndMaxDateTimeLimitMessageTextView = (TextView) view.findViewById(R.id.remark_min_max_date_time_limit_edit_text);
        mRemarkSpinner = (Spinner) view.findViewById(R.id.remark_driver_log_entry_spinner);
        mRemarkTypeAdapter = new ArrayAdapter<>(view.getContext(), R.layout.simple_spinner_item, mRemarkOptionList);
        mRemarkTypeAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        mRemarkSpinner.setAdapter(mRemarkTypeAdapter);
        mRemarkSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // mPresenter stays null until setPresenter runs, so any selection before then is
                // ignored.
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.remarkTypeSelected(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        mRemarkTextLabel = (TextView) view.findViewById(R.id.driver_log_editor_remark_text_label);
        mRemarkTextEditText = (EditText) view.findViewById(R.id.driver_log_editor_remark_edit_text);
        mRemarkTextEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable)
            {
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.remarkFreeInputChanged(editable.toString());
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        mClearRemarkTextImageButton = (ImageButton) view.findViewById(R.id.driver_log_editor_remark_clear_button);
        mClearRemarkTextImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Clearing uses setText, so the watcher above sends an empty string to the
                // presenter.
                mRemarkTextEditText.setText("");
            }
        });

        mRemarkCommentEditText = (EditTextWithOptionList) view.findViewById(R.id.driver_log_editor_comment_edit_text);
        CommentInputMethod.configureLogEditCommentField(mRemarkCommentEditText);

        //need to adjust the default size with the container app
        if(IgnitionGlobals.isSchneiderContainerAppInstalled())
        {
            FragmentActivity activity = getActivity();

            if(activity != null)
            {
                Display display = activity.getWindowManager().getDefaultDisplay();
                mRemarkCommentEditText.calculateDialogBoxSizeWhenContainerAppIsPresent(display);
            }
        }

        mRemarkCommentEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void afterTextChanged(Editable editable)
            {
                if(mNotifyPresenter && mPresenter != null)
                {
                    mPresenter.commentChanged(editable.toString());
                }
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
        });

        ImageButton clearImageButton = (ImageButton) view.findViewById(R.id.driver_log_editor_comment_clear_button);
        clearImageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // As with the remark text, the comment watcher reports the emptied comment to the
                // presenter.
                mRemarkCommentEditText.setText("");
            }
        });

        // Built after every widget is cached, because the View setters the presenter calls
        // dereference those fields.
        mPresenterManager = new PresenterManager<>(this, this, this);

        return view;
    }

    @Override
    public IRemarkDriverLogEntryAddContract.Presenter create()
    {
        // Uses mIsPrimaryDriver, which onCreateView assigns before it builds the PresenterManager.
        return new RemarkDriverLogEntryAddPresenter(getContext(), mIsPrimaryDriver);
    }
    //endregion

    @Override
    public int getDisplayResId()
    {
        return R.string.remark_driver_log_entry_display_text;
    }

    @Override
    public void setRemarkDateTime(DTDateTime remarkDateTime)
    {
        // This field has only a click listener, so its text never reaches the presenter. A new
        // date-time is reported only by mTimeSetListener.
        mNotifyPresenter = false;
        mRemarkDateTimeEditText.setText(mPresenter.getDateTimeDisplay(remarkDateTime));
        mNotifyPresenter = true;
    }

    @Override
    public void setMinMaxDateTimeLimit(DTDateTime minDateTime, DTDateTime maxDateTime)
    {
        // Both bounds are formatted by the presenter, so the message matches how the remark time
        // itself is shown.
        String minMaxMessage = getString(R.string.min_max_date_time_limit_message,
                                         mPresenter.getDateTimeDisplay(minDateTime),
                                         mPresenter.getDateTimeDisplay(maxDateTime));
        mMinAndMaxDateTimeLimitMessageTextView.setText(minMaxMessage);
    }

    @Override
    public void setRemarkTypeListAndSelection(List<OptionListItem> options, int selectedIndex)
    {
        // notifyDataSetChanged and setSelection can raise onItemSelected. With the flag off, that
        // call is not sent to the presenter as a user choice.
        mNotifyPresenter = false;
        mRemarkOptionList.clear();
        mRemarkOptionList.addAll(options);
        mRemarkTypeAdapter.notifyDataSetChanged();
        mRemarkSpinner.setSelection(selectedIndex);
        mNotifyPresenter = true;
    }

    @Override
    public void setComment(String comment)
    {
        mNotifyPresenter = false;
        mRemarkCommentEditText.setText(comment);
        mNotifyPresenter = true;
    }

    @Override
    public void setRemarkFreeInput(String comment)
    {
        mNotifyPresenter = false;
        mRemarkTextEditText.setText(comment);
        mNotifyPresenter = true;
    }

    @Override
    public void showCommentError(String errorMessage)
    {
        // The error appears on the comment field. This method does not clear it; that is left to
        // later edits or calls.
        mRemarkCommentEditText.setError(errorMessage);
    }

    @Override
    public void finishDisplay(int resultCode)
    {
        // getActivity() returns null once the fragment is detached, and then no result is set.
        FragmentActivity activity = getActivity();

        if(activity != null)
        {
            activity.setResult(resultCode);
            activity.finish();
        }
    }

    @Override
    public void showRemarkFreeInput(boolean show)
    {
        // The label, field and clear button are always shown or hidden together. GONE also frees
        // the space they take in the layout.
        if(show)
        {
            mRemarkTextLabel.setVisibility(View.VISIBLE);
            mRemarkTextEditText.setVisibility(View.VISIBLE);
            mClearRemarkTextImageButton.setVisibility(View.VISIBLE);
        }
        else
        {
            mRemarkTextLabel.setVisibility(View.GONE);
            mRemarkTextEditText.setVisibility(View.GONE);
            mClearRemarkTextImageButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void validateAndSave()
    {
        // This is the ISavable entry point. Validation, and any call back to finishDisplay or
        // showCommentError, happen in the presenter.
        mPresenter.validateAndSave();
    }

    /*
     * DateTime picker functions
     */

    /**
     * Shows the date/time picker dialog box
     */
    private void showDateTimePickerDialog()
    {
        // The month becomes zero-based for the Android picker, so DTDateTime month 3 becomes 2.
        // The day comes from getDatePickerDay rather than from mRemarkDateTime.
        CustomDatePickerDialog dpd = new CustomDatePickerDialog (getActivity(), mDateSetListener,
                mRemarkDateTime.getYear(), (mRemarkDateTime.getMonth() - 1), mPresenter.getDatePickerDay(),
                0, 0);
        // Limits the selectable days to the presenter's range, passed as getTime() values.
        dpd.getDatePicker().setMinDate(mPresenter.getMinDateLimit().getTime());
        dpd.getDatePicker().setMaxDate(mPresenter.getMaxDateLimit().getTime());
        dpd.show();
    }

    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener()
    {
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth)
        {
            // ++month turns the picker's zero-based month back into the DTDateTime form, so 2
            // becomes 3. Hour, minute and second carry over so the time dialog opens on the
            // previous time.
            mRemarkDateTime = new DTDateTime(year, ++month, dayOfMonth, mRemarkDateTime.getHour(), mRemarkDateTime.getMinute(), mRemarkDateTime.getSecond());
            CustomTimePickerDialog ctpd = new CustomTimePickerDialog(getActivity(), mTimeSetListener,
                    mRemarkDateTime.getHour(), mRemarkDateTime.getMinute(), true, mRemarkDateTime.getYear(),
                    mRemarkDateTime.getMonth(), mRemarkDateTime.getDay());

            // Time bounds are asked for the newly chosen date, not the earlier one, since they may
            // depend on the day.
            DTDateTime minTime = mPresenter.getMinTimeLimit(mRemarkDateTime);
            ctpd.setMinTime(minTime.getHour(), minTime.getMinute());

            DTDateTime maxTime = mPresenter.getMaxTimeLimit(mRemarkDateTime);
            ctpd.setMaxTime(maxTime.getHour(), maxTime.getMinute());

            ctpd.show();
        }
    };

    private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        public void onTimeSet(TimePicker view, int hourOfDay, int minute)
        {
            // Seconds are reset to 0 because the picker supplies only hour and minute.
            mRemarkDateTime = new DTDateTime(mRemarkDateTime.getYear(),
                                             mRemarkDateTime.getMonth(),
                                             mRemarkDateTime.getDay(),
                                             hourOfDay, minute, 0);

            // This is the only path by which a picked date-time reaches the presenter. Cancelling
            // either dialog leaves the presenter unchanged.
            if(mNotifyPresenter && mPresenter != null)
            {
                mPresenter.remarkDriverLogEntryDateTimeChanged(mRemarkDateTime);
            }
        }
    };

    //region IPresenterFactory Implementation

    @Override
    @SuppressWarnings("unchecked")
    public void setPresenter(IBasePresenter presenter)
    {
        // Stores the presenter that PresenterManager passes in, which create() built as this
        // contract's Presenter type.
        mPresenter = Objects.uncheckedCast(presenter);
    }
    //endregion
}
