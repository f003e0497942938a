/*
 * Shows a confirmation screen for a change of hours-of-service rule set, either an operating-zone
 * change or a cycle change, with a spinner of rules and a table of clock limits and time left. A
 * static factory builds the launch intent. The operating-zone factory also stores the change
 * record in a static field that onCreate later hands to the view model, so that factory must run
 * before the activity starts. onCreate lets only one instance live through the static
 * mActiveInstance, reads the extras, sets up the buttons, initializes the view model, inflates the
 * matching stub and starts the clock calculation. The view model then calls back through the
 * contract methods, and an OK on an operating-zone change is routed to the view model before the
 * screen closes.
 */
package com.pelrarel.ignition.application.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.dorderix.busevents.contract.application.DriverActionRequired;
import com.dorderix.common.contract.application.hos.IHosRule;
import com.dorderix.container.Logger;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.hos.OperatingZoneChangeRecord;
import com.pelrarel.ignition.application.hos.rule.HOSRulesResults;
import com.pelrarel.ignition.application.hos.view.IRuleSetDetailConfirmationContract;
import com.pelrarel.ignition.application.hos.view.viewmodel.RuleSetDetailConfirmationViewModel;
import com.pelrarel.xrsmainlibs.R;

import java.util.Locale;

/**
 * Acts as the contract's View: the view model fills the clock table through the two update methods
 * and closes the screen through goToDashboard.
 */
public class RuleSetDetailConfirmationActivity extends DriverAuthConfirmActivity implements IRuleSetDetailConfirmationContract.View
{
    /**
     * Extra keys shared by the two factory methods, which write them, and onCreate, which reads
     * them back.
     */
    public static final String KEY_CHANGE_IS_MANUAL = "com.pelrarel.ignition.application.manualChange";
    public static final String KEY_CHANGE_TIMESTAMP = "com.pelrarel.ignition.application.changeTimeStamp";
    public static final String KEY_CONFIRMATION_TYPE = "com.pelrarel.ignition.application.confirmationType";
    public static final String KEY_TO_CYCLE = "com.pelrarel.ignition.application.toCycle";
    public static final String KEY_IS_PRIMARY_DRIVER = "com.pelrarel.ignition.application.isPrimaryDriver";
    /**
     * Only the operating-zone factory writes this key, so a cycle intent reads it as false, the
     * Bundle default for a missing boolean.
     */
    private static final String  KEY_ALL_RULES             = "com.pelrarel.ignition.application.allRules";
    public static final String CONFIRMATION_TYPE_CYCLE_CHANGE = "com.pelrarel.ignition.application.cycle_change";
    public static final String CONFIRMATION_TYPE_OPERATING_ZONE = "com.pelrarel.ignition.application.operating_zone";

    /**
     * Passed to startConfirmActivityCanGoBack; that prompt's result comes back through
     * onActivityResult and on to the view model.
     */
    private static final int REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE = 1;

    private static final String LOG_TAG = RuleSetDetailConfirmationActivity.class.getSimpleName();

    /**
     * Set in onCreate and cleared in onDestroy only by the same instance; onCreate uses it to
     * reject a second copy of the screen.
     */
    private static RuleSetDetailConfirmationActivity mActiveInstance;
    /**
     * Static so finish can pass to resultOk the value onCreate read from the extras.
     */
    private static boolean mIsManualChange = false;
    /**
     * Written by getOperatingZoneChangeActivityIntent and read by onCreate; if that factory is
     * called twice before a launch, only the last record is kept.
     */
    private static OperatingZoneChangeRecord mCurrentOperatingZoneChangeRecord;

    /**
     * Replaced from the extras in onCreate; both factories always set KEY_CONFIRMATION_TYPE.
     */
    private String mConfirmationType = CONFIRMATION_TYPE_OPERATING_ZONE;
    /**
     * Becomes true on the first OK in finish, so resultOk is sent at most once and a later OK
     * closes the screen.
     */
    private boolean mFinished;
    /**
     * Points at the rules spinner or the cycles spinner, whichever stub showRuleSetClockViewStub
     * inflated.
     */
    private static Spinner mRulesSpinner;
    /**
     * Stays null until the first inflation; the null check keeps the stub from being inflated
     * twice, which a ViewStub does not allow.
     */
    private ViewStub mViewStub;
    private RuleSetDetailConfirmationViewModel mViewModel;

    /**
     * Clears the inherited mUseDefaultViewModel flag; onCreate then builds this screen's own view
     * model and passes it to initViewModel.
     */
    public RuleSetDetailConfirmationActivity()
    {
        mUseDefaultViewModel = false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Logger.get().d(LOG_TAG, "onCreate()");

        // A second copy closes through super.finish, which skips this class's finish override with
        // its comment field and view-model result. It returns before mActiveInstance is set, so
        // the first copy stays registered.
        if(mActiveInstance != null)
        {
            super.finish();
            return;
        }
        mActiveInstance = this;
        // The provider ties the view model to this activity, so it survives configuration changes
        // of the same screen.
        mViewModel = new ViewModelProvider(mActiveInstance).get(RuleSetDetailConfirmationViewModel.class);
        initViewModel(mViewModel, mActiveInstance);
        final Bundle bundle = getIntent().getExtras();

        if(bundle != null)
        {
            mConfirmationType = bundle.getString(KEY_CONFIRMATION_TYPE);
            mIsManualChange = bundle.getBoolean(KEY_CHANGE_IS_MANUAL);
            boolean isPrimaryDriver = bundle.getBoolean(KEY_IS_PRIMARY_DRIVER);
            // False for a cycle intent, because getCycleChangeActivityIntent never writes
            // KEY_ALL_RULES.
            final boolean isAllRulesEnabled = bundle.getBoolean(KEY_ALL_RULES);
            mViewModel.setPrimaryDriver(isPrimaryDriver);

            // An operating-zone change shows the rule section and uses the stored static record; a
            // cycle change shows the cycle section and uses the target cycle from the extras.
            if(mConfirmationType.equals(CONFIRMATION_TYPE_OPERATING_ZONE))
            {
                findViewById(R.id.rule_stub_linear_layout).setVisibility(View.VISIBLE);
                Button buttonYes = findViewById(R.id.btn_yes);
                buttonYes.setEnabled(true);
                // Passes -1 as the cycle, since a zone change is described by
                // mCurrentOperatingZoneChangeRecord and not by a cycle number.
                mViewModel.init(mCurrentOperatingZoneChangeRecord, mIsManualChange, isAllRulesEnabled, -1);

                // An automatic zone change hides No, so the driver can only confirm it.
                if(!mIsManualChange)
                {
                    Button buttonNo = findViewById(R.id.btn_no);
                    if(buttonNo != null)
                    {
                        buttonNo.setVisibility(View.GONE);
                    }
                }
                // With all rules enabled No stays disabled; on a manual change it is still shown
                // but cannot be pressed.
                if(isAllRulesEnabled)
                {
                    Button buttonNo = findViewById(R.id.btn_no);
                    if(buttonNo != null)
                    {
                        buttonNo.setEnabled(false);
                    }
                }

                Logger.get().d(LOG_TAG, "onCreate(): operating zone confirmation prompt created, isAllRulesEnabled is " + isAllRulesEnabled);
            }
            else
            {
                // In a cycle change, all-rules mode hides No entirely instead of disabling it.
                if(isAllRulesEnabled)
                {
                    Button buttonNo = findViewById(R.id.btn_no);
                    if(buttonNo != null)
                    {
                        buttonNo.setVisibility(View.GONE);
                    }
                }
                findViewById(R.id.cycle_stub_linear_layout).setVisibility(View.VISIBLE);
                int toCycle = bundle.getInt(KEY_TO_CYCLE);
                // Cycle changes carry no zone record, so null is passed; a missing KEY_TO_CYCLE
                // reads as 0.
                mViewModel.init(null, mIsManualChange, isAllRulesEnabled, toCycle);

                Logger.get().d(LOG_TAG, "onCreate(): cycle change confirmation prompt created, isAllRulesEnabled is " + isAllRulesEnabled);
            }
            // Runs only when extras exist; without them neither the spinner nor the comment field
            // is set up.
            showRuleSetClockViewStub();
        }

        // Starts the clock calculation in both cases; results come back through
        // updateUSAClockTableValues or updateCanadaClockTableValues.
        mViewModel.initClockTableValuesCalculation();
    }

    /**
     * Picks the rule stub or the cycle stub by mConfirmationType, inflates it on the first call
     * only, titles its label and fills the spinner. Every call makes the stub visible and
     * reattaches the selection listener.
     */
    private void showRuleSetClockViewStub()
    {
        Logger.get().d(LOG_TAG, "showRuleSetClockViewStub() start");

        if(mViewStub == null)
        {
            TextView textView;
            if(mConfirmationType.equals(CONFIRMATION_TYPE_OPERATING_ZONE))
            {
                mViewStub = findViewById(R.id.rule_set_clock_list_stub);
                View view = mViewStub.inflate();
                textView = view.findViewById(R.id.rules_label);
                // The spinner is looked up on the activity and not on the inflated view, so its id
                // must be unique in the whole layout.
                mRulesSpinner = (findViewById(R.id.rules_spinner));
            }
            else
            {
                mViewStub = findViewById(R.id.cycle_clock_list_stub);
                View view = mViewStub.inflate();
                textView = view.findViewById(R.id.cycles_label);
                mRulesSpinner = (findViewById(R.id.cycles_spinner));
            }
            textView.setText(R.string.hos_rule_set_title);

            // Sets the inherited comment fields; finish reads mCommentEditText to get the driver's
            // comment.
            mCommentEditText = findViewById(R.id.comment_detail);
            mCommentId = "com.pelrarel.ignition.HOS.commentId";
            mHasComment = true;

            ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item);
            // Adapter positions follow the index order of the view model's shared
            // mRulesIdNamePairs. The listener casts each item back to String, so every value must
            // be a String.
            for(int i = 0; i < RuleSetDetailConfirmationViewModel.mRulesIdNamePairs.size(); i ++)
            {
                adapter.add((CharSequence) RuleSetDetailConfirmationViewModel.mRulesIdNamePairs.valueAt(i));
            }
            mRulesSpinner.setAdapter(adapter);
        }

        mViewStub.setVisibility(View.VISIBLE);

        // setOnItemSelectedListener replaces any earlier listener, so calling this again does not
        // stack listeners.
        addRuleClickListener();
    }

    private void addRuleClickListener()
    {
        Logger.get().d(LOG_TAG, "addRuleClickListener() start");
        // Each selection sends the visible rule name, not its id, to the view model.
        mRulesSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                String ruleName = (String)parent.getItemAtPosition(position);
                mViewModel.onItemClick(ruleName);
            }

            // With no selection, the first item's name is reported, so the view model always gets
            // a rule.
            public void onNothingSelected(AdapterView<?> parent)
            {
                String ruleName = (String)parent.getItemAtPosition(0);
                mViewModel.onItemClick(ruleName);
            }

        });
    }

    /**
     * The US table shows the rest-break row and hides the four Canadian rows;
     * setVisibilityForCanadaRules does the reverse. Rows named in neither method keep their layout
     * visibility.
     */
    private void setVisibilityForUsaRules()
    {
        setTableRowVisibility(R.id.table_layout_row_rest_break, View.VISIBLE);
        setTableRowVisibility(R.id.table_layout_row_elapsed_work_shift, View.GONE);
        setTableRowVisibility(R.id.table_layout_row_daily_drive_time, View.GONE);
        setTableRowVisibility(R.id.table_layout_row_daily_on_duty, View.GONE);
        setTableRowVisibility(R.id.table_layout_row_daily_off_duty, View.GONE);
    }

    private void setVisibilityForCanadaRules()
    {
        setTableRowVisibility(R.id.table_layout_row_rest_break, View.GONE);
        setTableRowVisibility(R.id.table_layout_row_elapsed_work_shift, View.VISIBLE);
        setTableRowVisibility(R.id.table_layout_row_daily_drive_time, View.VISIBLE);
        setTableRowVisibility(R.id.table_layout_row_daily_on_duty, View.VISIBLE);
        setTableRowVisibility(R.id.table_layout_row_daily_off_duty, View.VISIBLE);
    }


    /**
     * A missing row is ignored, so these helpers work whichever stub was inflated.
     */
    private void setTableRowVisibility(int id, int visibility)
    {
        View tableRow = findViewById(id);
        if (tableRow != null)
        {
            tableRow.setVisibility(visibility);
        }
    }

    /**
     * Fills the US table. Limits come from the rule, with the drive and shift limits depending on
     * the adverse-weather, big-day and split-berth flags in the results. Time left comes from the
     * results. showNegativeValues picks between the two StringUtils formatters for every value
     * left; the limits always use the truncated one.
     */
    @Override
    public void updateUSAClockTableValues(IHosRule mHosRule, HOSRulesResults mHosRulesResults, boolean showNegativeValues)
    {
        setVisibilityForUsaRules();

        long maxTotalLongOnDutySeconds = mHosRule.getMaxTotalLongOnDutySeconds();
        long maxTimeBeforeBreakSeconds = mHosRule.getMaxTimeBeforeBreakRequiredSeconds();

        ((TextView)findViewById(R.id.cycle_on_duty_limit)).setText(StringUtils.secondsToTruncatedMinutesPretty(maxTotalLongOnDutySeconds));
        TextView tvMaxTimeBeforeRequiredBreak = findViewById(R.id.rest_break_limit);
        // Integer.MAX_VALUE marks a rule with no break limit, shown as N/A instead of a huge
        // duration.
        if (maxTimeBeforeBreakSeconds == Integer.MAX_VALUE)
        {
            tvMaxTimeBeforeRequiredBreak.setText(R.string.na);
        }
        else
        {
            tvMaxTimeBeforeRequiredBreak.setText(StringUtils.secondsToTruncatedMinutesPretty(maxTimeBeforeBreakSeconds));
        }

        boolean adverseWeather = mHosRulesResults.isAdverseWeatherToCalculate();
        boolean isBigDay = mHosRulesResults.isBigDayToCalculate();
        boolean inSplitBerth = mHosRulesResults.isInSplitBerth();
        long maxTotalDriveSeconds = mHosRule.getMaxTotalDriveSeconds(adverseWeather);
        long maxShortOnDutySeconds = mHosRule.getMaxShortOnDutySeconds(isBigDay, inSplitBerth, adverseWeather);

        ((TextView)findViewById(R.id.work_shift_driving_limit)).setText(StringUtils.secondsToTruncatedMinutesPretty(maxTotalDriveSeconds));
        ((TextView)findViewById(R.id.work_shift_on_duty_limit)).setText(StringUtils.secondsToTruncatedMinutesPretty(maxShortOnDutySeconds));

        int secondsLeftInLongOnDuty = mHosRulesResults.getTotalLongOnDutySecondsLeft();
        int secondsLeftInShortOnDuty = mHosRulesResults.getEffectiveShortOnDutySecondsLeft();
        int secondsLeftDriving = mHosRulesResults.getDriveSecondsLeft();

        // Work shift on-duty time is capped by what is left in the cycle
        int workShiftOnDutySeconds = Math.min(secondsLeftInShortOnDuty, secondsLeftInLongOnDuty);

        // Driving left is the least of cycle, shift and drive time left. With 36000 s in the
        // cycle, 18000 s in the shift and 10800 s of driving, it is 10800 s, while shift on-duty
        // left is min(18000, 36000) = 18000 s.
        int minSeconds = secondsLeftInLongOnDuty;
        minSeconds = Math.min(minSeconds, secondsLeftInShortOnDuty);
        minSeconds = Math.min(minSeconds, secondsLeftDriving);

        String workShiftDrivingAvailable = showNegativeValues ?
                StringUtils.secondsToNegativeMinutesPretty(minSeconds) :
                StringUtils.secondsToTruncatedMinutesPretty(minSeconds);
        String workShiftOnAvailable = showNegativeValues ?
                StringUtils.secondsToNegativeMinutesPretty(workShiftOnDutySeconds):
                StringUtils.secondsToTruncatedMinutesPretty(workShiftOnDutySeconds);
        String cycleOnAvailable = showNegativeValues ?
                StringUtils.secondsToNegativeMinutesPretty(secondsLeftInLongOnDuty) :
                StringUtils.secondsToTruncatedMinutesPretty(secondsLeftInLongOnDuty);

        // Break time left is the rule's limit minus the time since the last break, and it goes
        // negative once the limit has passed. The N/A check below matches when the rule's limit
        // is Integer.MAX_VALUE.
        int secondsLeftBeforeBreak = mHosRulesResults.getRuleMaxTimeBeforeBreakRequiredSeconds() - mHosRulesResults.getSecondsSinceLastBreak();
        ((TextView)findViewById(R.id.work_shift_driving_available)).setText(workShiftDrivingAvailable);
        ((TextView)findViewById(R.id.work_shift_on_duty_available)).setText(workShiftOnAvailable);
        ((TextView)findViewById(R.id.cycle_on_duty_available)).setText(cycleOnAvailable);
        TextView breakAvailableTextView = findViewById(R.id.rest_break_available);

        // This check reads the rule limit from the results, while the limit cell above reads it
        // from mHosRule; both rely on the same Integer.MAX_VALUE sentinel.
        if(mHosRulesResults.getRuleMaxTimeBeforeBreakRequiredSeconds() == Integer.MAX_VALUE)
        {
            breakAvailableTextView.setText(R.string.na);
        }
        else
        {
            breakAvailableTextView.setText(showNegativeValues ?
                    StringUtils.secondsToNegativeMinutesPretty(secondsLeftBeforeBreak):
                    StringUtils.secondsToTruncatedMinutesPretty(secondsLeftBeforeBreak));
        }
    }

    /**
     * Fills the Canadian table. Limits are written even when the results are null, and the values
     * left are written only when results are present. southRuleCalculation controls whether the
     * daily drive and daily on-duty cells are filled.
     */
    @Override
    public void updateCanadaClockTableValues(IHosRule currentRule, HOSRulesResults mHosRulesResults, boolean showNegativeValues, boolean southRuleCalculation)
    {
        setVisibilityForCanadaRules();

        // In this table the shift on-duty limit is the accumulated-work maximum, and the rule's
        // getMaxShortOnDutySeconds() fills the elapsed-shift limit instead.
        long maxWorkShiftSeconds = currentRule.getCanadianMaxAccumulatedWorkSeconds();
        long maxCycleOnDutySeconds = currentRule.getMaxTotalLongOnDutySeconds();
        long maxElapsedWorkShiftSeconds = currentRule.getMaxShortOnDutySeconds();
        int secondsMaxDriving = currentRule.getCanadianMaxDailyDriveSeconds();
        int secondsMaxDay = currentRule.getCanadianMaxDailyOnDutySeconds();
        int secondsMinOff = currentRule.getCanadianMinDailyOffDutySeconds();

        // Unlike the other limits, these three daily strings follow showNegativeValues.
        String secondsMaxDrivingString = showNegativeValues ? StringUtils.secondsToNegativeMinutesPretty(secondsMaxDriving) : StringUtils.secondsToTruncatedMinutesPretty(secondsMaxDriving);
        String secondsMaxDayString = showNegativeValues ? StringUtils.secondsToNegativeMinutesPretty(secondsMaxDay) : StringUtils.secondsToTruncatedMinutesPretty(secondsMaxDay);
        String secondsMinOffString = showNegativeValues ? StringUtils.secondsToNegativeMinutesPretty(secondsMinOff) : StringUtils.secondsToTruncatedMinutesPretty(secondsMinOff);

        ((TextView)findViewById(R.id.work_shift_on_duty_limit)).setText(StringUtils.secondsToTruncatedMinutesPretty(maxWorkShiftSeconds));
        ((TextView)findViewById(R.id.cycle_on_duty_limit)).setText(StringUtils.secondsToTruncatedMinutesPretty(maxCycleOnDutySeconds));
        ((TextView)findViewById(R.id.elapsed_work_shift_limit)).setText(StringUtils.secondsToTruncatedMinutesPretty(maxElapsedWorkShiftSeconds));
        ((TextView)findViewById(R.id.daily_off_duty_limit)).setText(secondsMinOffString);

        // The daily drive and on-duty limits are filled in only for a south rule.
        // Otherwise those cells keep whatever the layout holds.
        if(southRuleCalculation)
        {
            ((TextView)findViewById(R.id.daily_drive_time_limit)).setText(secondsMaxDrivingString);
            ((TextView)findViewById(R.id.daily_on_duty_limit)).setText(secondsMaxDayString);
        }

        // With null results even the driving limit is skipped, because it needs the
        // adverse-weather flag from the results.
        if(mHosRulesResults != null)
        {
            long maxDrivingTime = currentRule.getMaxTotalDriveSeconds(mHosRulesResults.isAdverseWeatherToCalculate());
            ((TextView)findViewById(R.id.work_shift_driving_limit)).setText(StringUtils.secondsToTruncatedMinutesPretty(maxDrivingTime));

            int secondsLeftInLongOnDuty = mHosRulesResults.getTotalLongOnDutySecondsLeft();
            // Shift on-duty left is worked out here as the accumulated-work maximum minus the work
            // done, for example 46800 - 40000 = 6800 s. The results' effective short on-duty value
            // fills the elapsed-shift cell instead.
            int secondsLeftInShortOnDuty = currentRule.getCanadianMaxAccumulatedWorkSeconds() - mHosRulesResults.getCanadianAccumulatedWorkSeconds();
            int secondsLeftDriving = mHosRulesResults.getDriveSecondsLeft();

            // Work shift on-duty time is capped by what is left in the cycle
            int workShiftOnDutySeconds = Math.min(secondsLeftInShortOnDuty, secondsLeftInLongOnDuty);

            // Same rule as the US table: driving left is the least of cycle, shift and drive time
            // left, using the Canadian shift value computed above.
            int minSeconds = secondsLeftInLongOnDuty;
            minSeconds = Math.min(minSeconds, secondsLeftInShortOnDuty);
            minSeconds = Math.min(minSeconds, secondsLeftDriving);

            String workShiftDrivingAvailable = showNegativeValues ?
                    StringUtils.secondsToNegativeMinutesPretty(minSeconds) :
                    StringUtils.secondsToTruncatedMinutesPretty(minSeconds);
            String workShiftOnAvailable = showNegativeValues ?
                    StringUtils.secondsToNegativeMinutesPretty(workShiftOnDutySeconds) :
                    StringUtils.secondsToTruncatedMinutesPretty(workShiftOnDutySeconds);
            String cycleOnAvailable = showNegativeValues ?
                    StringUtils.secondsToNegativeMinutesPretty(secondsLeftInLongOnDuty) :
                    StringUtils.secondsToTruncatedMinutesPretty(secondsLeftInLongOnDuty);
            String elapsedWorkShiftAvailable = showNegativeValues ?
                    StringUtils.secondsToNegativeMinutesPretty(mHosRulesResults.getEffectiveShortOnDutySecondsLeft()) :
                    StringUtils.secondsToTruncatedMinutesPretty(mHosRulesResults.getEffectiveShortOnDutySecondsLeft());

            ((TextView)findViewById(R.id.work_shift_driving_available)).setText(workShiftDrivingAvailable);
            ((TextView)findViewById(R.id.work_shift_on_duty_available)).setText(workShiftOnAvailable);
            ((TextView)findViewById(R.id.cycle_on_duty_available)).setText(cycleOnAvailable);
            ((TextView)findViewById(R.id.elapsed_work_shift_available)).setText(elapsedWorkShiftAvailable);

            // The daily values left always use the negative formatter, whatever showNegativeValues
            // says. For example, a 46800 s driving maximum and 50000 s driven gives -3200 s.
            if(southRuleCalculation)
            {
                ((TextView)findViewById(R.id.daily_drive_time_available)).setText(StringUtils.secondsToNegativeMinutesPretty(secondsMaxDriving - mHosRulesResults.getCanadianFinalDayDriveSeconds()));
                ((TextView)findViewById(R.id.daily_on_duty_available)).setText(StringUtils.secondsToNegativeMinutesPretty(secondsMaxDay - mHosRulesResults.getCanadianFinalDayWorkSeconds()));

            }
        }
    }

    /**
     * On OK for an operating-zone change, the first call leaves the screen open, sets mFinished
     * and hands the comment and the manual flag to the view model. An OK after that closes the
     * screen. Cancel, or any result on a cycle change, closes at once. goToDashboard closes
     * through super.finish and never reaches this method.
     */
    @Override
    public void finish()
    {
        // mCommentEditText is assigned only in showRuleSetClockViewStub.
        String comment = mCommentEditText.getText().toString();
        int clickResult = getClickResult();
        Logger.get().d(LOG_TAG, String.format(Locale.US, "finish(): Driver action for zone confirmation prompt is [%1$d], mFinished: %2$s, confirmationType: %3$s",
                clickResult, mFinished, mConfirmationType));

        if(clickResult == RESULT_OK)
        {
            if(mConfirmationType.equals(CONFIRMATION_TYPE_OPERATING_ZONE))
            {
                // mFinished keeps resultOk from being sent twice for the same confirmation.
                if(!mFinished)
                {
                    mFinished = true;
                    mViewModel.resultOk(comment, mIsManualChange);
                }
                else
                {
                    super.finish();
                }
            }
            else
            {
                super.finish();
            }
        }
        else
        {
            super.finish();
        }
    }

    /**
     * Every result, including the lost-ELD prompt's
     * REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE, goes to the view model after the superclass
     * handles it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        mViewModel.result(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Runs on every destroy, including a rejected duplicate copy, so HOSApplication's
        // posted-event state is reset each time a screen goes away.
        HOSApplication.getInstance().resetAlreadyPostedOZEventDriver();
        // Only the registered instance clears the static field, so a duplicate closed in onCreate
        // does not unregister the live screen.
        if (mActiveInstance == this)
        {
            mActiveInstance = null;
        }
    }

    /**
     * Lets other code see whether a confirmation screen is already open before launching one.
     */
    public static boolean hasActiveInstance()
    {
        return mActiveInstance != null;
    }

    @Override
    protected void onResume()
    {
        // Yes is enabled again on every resume, not only in onCreate.
        super.onResume();

        Button buttonYes = findViewById(R.id.btn_yes);
        buttonYes.setEnabled(true);
    }

    /**
     * Builds the operating-zone intent. Extras under the ConfirmScreenActivity prefix carry the
     * title, the confirm and cancel labels, the message and the home, alert, alignment and back
     * flags. The keys of this class carry the change data. The record itself does not travel in
     * the intent but in a static field.
     */
    public static Intent getOperatingZoneChangeActivityIntent(Context context, OperatingZoneChangeRecord operatingZoneChange, long changeTimestamp, boolean isManualChange, boolean isPrimaryDriver, boolean isAllRulesEnabled)
    {
        Intent intent = new Intent(context, RuleSetDetailConfirmationActivity.class);
        String message = context.getString(R.string.operating_zone_change_generic_message);

        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", context.getString(R.string.settings_language_title_option_confirm));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.activityID", 0);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_confirm));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", context.getString(R.string.btn_cancel));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.disableBackButton", true);
        intent.putExtra(KEY_CHANGE_TIMESTAMP, changeTimestamp);
        intent.putExtra(KEY_CHANGE_IS_MANUAL, isManualChange);
        intent.putExtra(KEY_CONFIRMATION_TYPE, RuleSetDetailConfirmationActivity.CONFIRMATION_TYPE_OPERATING_ZONE);
        intent.putExtra(KEY_IS_PRIMARY_DRIVER, isPrimaryDriver);
        intent.putExtra(KEY_ALL_RULES, isAllRulesEnabled);
        // The integration flag is read when the intent is built, not when the screen opens.
        intent.putExtra("com.pelrarel.ignition.application.login.view.comesFromMilesAhead", IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground());

        // Setting this static is why the factory must run before the activity starts; onCreate
        // reads it back.
        mCurrentOperatingZoneChangeRecord = operatingZoneChange;
        return intent;
    }

    /**
     * Builds the cycle-change intent with the same confirm-screen extras plus the target cycle. It
     * writes neither KEY_CHANGE_IS_MANUAL nor KEY_ALL_RULES, so onCreate reads both as false.
     */
    public static Intent getCycleChangeActivityIntent(Context context, int toCycle, long changeTimeStamp, boolean isPrimaryDriver)
    {
        Intent intent = new Intent(context, RuleSetDetailConfirmationActivity.class);
        String message = context.getString(R.string.cycle_change_generic_message);

        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.title", context.getString(R.string.settings_language_title_option_confirm));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.activityID", 0);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.homeBtnAvailable", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.leftButton", context.getString(R.string.btn_confirm));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.rightButton", context.getString(R.string.btn_cancel));
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.confirmMessage", message);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.isAlert", false);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.alignLeft", true);
        intent.putExtra("com.XATA.Ignition.Common.Screens.ConfirmScreenActivity.disableBackButton", true);
        intent.putExtra(KEY_TO_CYCLE, toCycle);
        intent.putExtra(KEY_CHANGE_TIMESTAMP, changeTimeStamp);
        intent.putExtra(KEY_CONFIRMATION_TYPE, CONFIRMATION_TYPE_CYCLE_CHANGE);
        intent.putExtra(KEY_IS_PRIMARY_DRIVER, isPrimaryDriver);
        intent.putExtra("com.pelrarel.ignition.application.login.view.comesFromMilesAhead", IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground());

        Logger.get().d(LOG_TAG, "getCycleChangeActivityIntent()");

        return intent;
    }

    /**
     * Tells the driver the ELD connection was lost. When the integration is enabled and in the
     * foreground, the message goes out as a DriverActionRequired event on mPubSub. Otherwise it
     * opens a prompt whose result reaches the view model through onActivityResult.
     */
    @Override
    public void showDisconnectedEldPrompt()
    {
        if(IgnitionGlobals.isMilesAheadIntegrationEnabledAndForeground())
        {
            mPubSub.post(new DriverActionRequired("",
                                                  null,
                                                  3,
                                                  getString(R.string.system_state_warn),
                                                  getString(R.string.notification_eld_lost_connection),
                                                  getString(R.string.btn_ok),
                                                  null));
        }
        else
        {
            // Show a confirmation prompt about the lost ELD connection
            startConfirmActivityCanGoBack(false,
                                          getString(R.string.xata_ignition),
                                          null,
                                          true,
                                          getString(R.string.notification_eld_lost_connection),
                                          null,
                                          null,
                                          false,
                                          REQUEST_CODE_DRIVER_HAS_NOT_ASSOCIATED_VEHICLE);
        }
    }

    /**
     * Closes through super.finish, skipping the OK handling in the finish override; the shown code
     * opens no other screen here.
     */
    @Override
    public void goToDashboard()
    {
        super.finish();
    }
}
