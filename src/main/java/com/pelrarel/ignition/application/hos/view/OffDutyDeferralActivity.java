/*
 * Lets the driver pick a Day 1 off-duty deferral time, no later than a maximum supplied by the
 * view model, and save it with a comment. onCreate binds the OffDutyDeferralViewModel and asks it
 * to check for split-berth confirmation. The view model then answers through the contract
 * callbacks: showSplitBerth opens a yes/no confirm screen, continueDeferral builds the screen, and
 * goBack closes it. Results from confirm screens return through onActivityResult to the view
 * model's result method. mDeferralTime holds the maximum time on today's date and serves as both
 * the first selection and the picker's upper bound, while the selected minutes decide whether Save
 * is enabled.
 */
package com.pelrarel.ignition.application.hos.view;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.lifecycle.ViewModelProvider;

import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.view.viewmodel.OffDutyDeferralViewModel;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.CustomTimePickerDialog;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

/**
 * Handles the Off Duty Deferral (Day 1) time select screen.
 **/
public class OffDutyDeferralActivity extends BaseHOSTitleBarActivity implements IOffDutyDeferralContract.View
{
    /**
     * Resource type passed to getIdentifier, so that keys given by the view model resolve only
     * against string resources.
     */
    private static final String STRING_RESOURCE_TYPE = "string";

    private static final String LOG_TAG = OffDutyDeferralActivity.class.getSimpleName();
    private OffDutyDeferralViewModel mViewModel;
    /**
     * Final and built at construction from the local current time. initialize replaces its hour
     * and minute with the maximum deferral, keeping the date. Later it is the date base for picked
     * times and the picker's maximum.
     */
    private final DTDateTime mDeferralTime;
    /**
     * After initialize this refers to the same object as mDeferralTime. onTimeSet replaces it with
     * a new DTDateTime rather than mutating it, so the maximum is never changed by a pick.
     */
    private DTDateTime mSelectedDeferralTime;
    /**
     * Selection as a minute count from the view model's conversion. It is what gets displayed,
     * compared with the previous deferral, and passed to createOffDutyDeferral.
     */
    private short mSelectedDeferralMinutes;
    /**
     * False when the selection matches the previously deferred time, which keeps Save disabled so
     * an unchanged deferral cannot be resubmitted.
     */
    private boolean mSaveButtonAvailable;

    public OffDutyDeferralActivity()
    {
        // Set before onCreate runs, which supplies its own view model through initViewModel.
        mUseDefaultViewModel = false;
        // The date is fixed when the activity object is created, not when the screen is built.
        mDeferralTime = DTUtils.toLocal(DTDateTime.now());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.off_duty_deferral_day_1);

        ViewModelProvider provider = new ViewModelProvider(this);
        mViewModel = provider.get(OffDutyDeferralViewModel.class);
        // The view model must be bound to this view before initActivity, because the split-berth
        // check reports back through this activity's contract methods.
        initViewModel(mViewModel, this);

        initTitleBar(true, getString(R.string.hos_can_offduty_deferral_day_1_title), null);

        initActivity();
    }

    private void initActivity()
    {
        // The screen is not filled here; initialize runs only when the view model calls
        // continueDeferral.
        mViewModel.checkForSplitBerthConfirmation();
    }

    private void initialize()
    {
        final int deferralHours = mViewModel.getMaxDeferralHoursComponent();
        final int deferralMinutes = mViewModel.getMaxDeferralMinutesComponent();
        // Only the time is replaced, and seconds are zeroed. For example, a maximum of 2 hours 30
        // minutes gives 02:30 on today's date.
        mDeferralTime.setFromComponents(mDeferralTime.getYear(), mDeferralTime.getMonth(), mDeferralTime.getDay(), deferralHours,
                deferralMinutes, 0);

        Logger.get().d(LOG_TAG, String.format(Locale.US,
                "initialize(): deferralHours=%1$s, deferralMinutes=%2$d", deferralHours, deferralMinutes));

        // Initialize the selected time.
        mSelectedDeferralTime = mDeferralTime;
        // The narrowing cast to short assumes the view model's minute count fits in 16 bits.
        mSelectedDeferralMinutes = (short) mViewModel.getDeferralMinutesFromHours(mSelectedDeferralTime.getHour(),
            mSelectedDeferralTime.getMinute());
        // If the maximum equals the existing deferral, Save starts disabled until a different time
        // is picked.
        mSaveButtonAvailable = !mViewModel.selectedTimeEqualsPreviousDeferredTime(mSelectedDeferralMinutes);

        final TextView titleTV = (TextView) findViewById(R.id.offduty_deferral_title);
        final EditText timeET = (EditText) this
                .findViewById(R.id.remark_deferral_day1_time_edittext);

        timeET.setText(StringUtils.minutesToPretty(mSelectedDeferralMinutes, false));

        timeET.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                showTimePickerDialog();
            }
        });

        // Read once and captured by the Save listener, so the value passed on save is the state
        // when the screen was built. It also picks between the remaining-time and the
        // first-deferral title text.
        final boolean hasDeferred = mViewModel.isDeferralActive();

        if (hasDeferred)
        {
            titleTV.setText(getContext().getString(R.string.hos_list_option_can_offduty_deferral_day_1_remaining_time,
                    StringUtils.minutesToPretty(mSelectedDeferralMinutes, false)));
        }
        else
        {
            titleTV.setText(getContext().getString(R.string.hos_list_option_can_offduty_deferral_day_1_message,
                    StringUtils.minutesToPretty(mSelectedDeferralMinutes, false)));
        }

        // Save button
        final Button btnSave = (Button) this.findViewById(R.id.btn_save);
        btnSave.setEnabled(mSaveButtonAvailable);
        btnSave.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                final EditText comment = ((EditText) findViewById(R.id.off_duty_deferral_comment_edit_text));
                final String deferralComment = comment.getText().toString();

                Logger.get().d(LOG_TAG, String.format(Locale.US,
                        "onClick(): deferralComment=%1$s, deferralTime=%2$d", deferralComment, mSelectedDeferralMinutes));

                // Both calls run on every Save click, with the warning requested before the
                // deferral is created.
                mViewModel.showWarningMessageELDNotConnected();

                // The comment is passed exactly as typed and may be empty.
                mViewModel.createOffDutyDeferral(deferralComment, hasDeferred,
                        mSelectedDeferralMinutes);
            }
        });

        // Cancel button.
        final Button btnCancel = (Button) this.findViewById(R.id.btn_cancel);

        btnCancel.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                finishDisplay();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request and result codes reach the view model; the returned Intent data is not
        // forwarded.
        mViewModel.result(requestCode, resultCode);
    }

    @Override
    public void showConfirmScreen(String title, String message, int requestCode)
    {
        Intent confirm = new Intent(OffDutyDeferralActivity.this, ConfirmActivity.class);
        // These extra keys are the ones ConfirmActivity reads. This variant is an alert with a
        // single OK button and left-aligned text.
        confirm.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", title);
        confirm.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", getString(R.string.btn_ok));
        confirm.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        confirm.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", true);
        confirm.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        startActivityForResult(confirm, requestCode);
    }

    /**
     * Shows a time picker for the user to enter the deferral time.
     */
    private void showTimePickerDialog()
    {
        CustomTimePickerDialog timePickerDialog = new CustomTimePickerDialog(this, mTimeSetListener,
                mSelectedDeferralTime.getHour(), mSelectedDeferralTime.getMinute(), true,
                mSelectedDeferralTime.getYear(), mSelectedDeferralTime.getMonth(),
                mSelectedDeferralTime.getDay(), true);
        // The minimum of 00:01 prevents a zero-length deferral. The maximum comes from
        // mDeferralTime, not from the current selection, so the range stays fixed across picks.
        timePickerDialog.setMinTime(0, 1);
        timePickerDialog.setMaxTime(mDeferralTime.getHour(), mDeferralTime.getMinute());
        timePickerDialog.show();
    }

    @Override
    public void goBackToDashBoard()
    {
        backToDashBoard();
    }

    @Override
    public void showSplitBerth(String title, String message, int requestCode)
    {
        final Intent confirmIntent = new Intent(this, ConfirmActivity.class);
        // Unlike showConfirmScreen, title and message arrive here as resource key names and are
        // resolved to text before being sent.
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", getStringFromResourcesWithKey(title));
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.activityID",
                0);
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", false);
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", getString(R.string.btn_yes));
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", getString(R.string.btn_no));
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", getStringFromResourcesWithKey(message));
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false);
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", false);
        confirmIntent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.requestCode", requestCode);
        // The request code is sent both as an extra and to startActivityForResult, so the result
        // reaches onActivityResult under the same code.
        startActivityForResult(confirmIntent, requestCode);
    }

    @Override
    public void continueDeferral()
    {
        // Called by the view model through the contract, and the only caller of initialize.
        initialize();
    }

    @Override
    public void goBack()
    {
        // Closes with finishDisplay(5), whereas Cancel uses the no-argument form.
        finishDisplay(5);
    }

    /**
     * Listens for time set event when the user picks the deferral time.
     */
    private final TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener()
    {
        /**
         * Called when the user confirms the deferral time.
         *
         * @param view The view associated with this listener.
         * @param hour The selected hour.
         * @param min  The selected minutes.
         */
        @Override
        public void onTimeSet(TimePicker view, int hour, int min)
        {
            // Build the selected time on the deferral date.
            mSelectedDeferralTime = new DTDateTime(mDeferralTime.getYear(), mDeferralTime.getMonth(),
                    mDeferralTime.getDay(), hour, min, 0);

            // The conversion uses the same view model method as initialize, so picked and initial
            // values are comparable minute counts.
            mSelectedDeferralMinutes = (short) mViewModel.getDeferralMinutesFromHours(
                    mSelectedDeferralTime.getHour(), mSelectedDeferralTime.getMinute());

            // Update the time text view.
            final EditText timeET = (EditText) findViewById(R.id.remark_deferral_day1_time_edittext);
            timeET.setText(StringUtils.minutesToPretty(mSelectedDeferralMinutes, false));

            // Enable the "Save" button if we have a new time that's different than the original.
            mSaveButtonAvailable = !mViewModel.selectedTimeEqualsPreviousDeferredTime(mSelectedDeferralMinutes);
            final Button btnSave = (Button) findViewById(R.id.btn_save);
            // Picking the value already deferred disables Save again, and the toast below explains
            // why.
            btnSave.setEnabled(mSaveButtonAvailable);

            // Notify the user if the selected time is to remain unchanged.
            if (!mSaveButtonAvailable)
            {
                Toast.makeText(OffDutyDeferralActivity.this,
                        R.string.can_offduty_deferral_day_1_select_different_time, Toast.LENGTH_LONG).show();
            }
        }
    };

    private String getStringFromResourcesWithKey(final String key)
    {
        // An unknown key yields identifier 0, for which Resources.getString throws
        // Resources.NotFoundException instead of returning null.
        return StringUtils.notNullStr(getResources().getString(
                getResources().getIdentifier(key, STRING_RESOURCE_TYPE, getPackageName())));
    }
}// end class
