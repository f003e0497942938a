/*
 * Shows an editable form for one trip activity, saves the user's changes to the trip database and
 * returns the edited activity to the caller. onCreate runs initData first, which loads the
 * activity from a serialized intent extra or, failing that, from the active trip by ID. initViews
 * then builds one input row per editable field through the base-class helper. Saving copies each
 * row's text into the activity's own field objects, persists the activity, queues an
 * UpdateActivityInfoWorker, refreshes trip data and finishes with RESULT_OK. While the screen is
 * started, a broadcast receiver re-reads planned activities on trip-data refreshes, and back, home
 * and cancel all go through a yes/no dialog whose outcome depends on mDialogType.
 */
package com.pelrarel.ignition.application.trip.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.dorderix.utility.StringUtils;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.ActivityType;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.view.customactivity.field.CustomActivityDateTimeFieldView;
import com.pelrarel.ignition.application.trip.worker.UpdateActivityInfoWorker;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * This activity provides the ability to edit an Activity (planned and unplanned)
 */
public class ActivityEditActivity extends ActivityEditActivityBase
{
    private static final String LOG_TAG = "ActivityEditActivity";

    // keys for passing values from other activities when starts this editing activity
    public static final String INTENT_KEY_EDIT_UNPLANNED_ACTIVITY =
            "com.pelrarel.ignition.application.trip.view.ActivityEditActivity.INTENT_KEY_EDIT_UNPLANNED_ACTIVITY";
    /**
     * Read as a boolean that defaults to false; it selects whether the ID lookup and the refresh
     * lookup use planned activities, and it decides between adding and updating in saveActivity.
     */
    public static final String INTENT_KEY_EDIT_IS_PLANNED_ACTIVITY =
            "com.pelrarel.ignition.application.trip.view.ActivityEditActivity.INTENT_KEY_EDIT_IS_PLANNED_ACTIVITY";
    /**
     * Read only when no serialized activity was passed, as the ID for
     * TripApplication.getActivityFromActiveTripById.
     */
    public static final String INTENT_KEY_EDIT_ACTIVITY_ID =
            "com.pelrarel.ignition.application.trip.view.ActivityEditActivity.INTENT_KEY_EDIT_ACTIVITY_ID";
    /**
     * Holds the serialized IStopDetail that is attached to an unplanned activity passed in through
     * the serialized extra.
     */
    public static final String INTENT_KEY_EDIT_ACTIVITY_PARENT_STOP =
            "com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_PARENT_STOP";

    // cancel edit dialog
    private static final int TWO_BUTTON_DIALOG_TYPE_UNKNOWN = 0;
    /**
     * These codes record which exit path opened the confirmation, so processConfirmDialogClickOk
     * knows what "yes" should do; any value not listed falls to its default branch, which just
     * finishes.
     */
    private static final int TWO_BUTTON_DIALOG_TYPE_CANCEL_EDIT_SCREEN = -1;
    private static final int TWO_BUTTON_DIALOG_TYPE_BACK_TO_PREVIOUS_SCREEN = -2;
    private static final int TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN = -3;

    /**
     * Children are the field rows in the order getFieldViewsOfActivity returned them;
     * updateEditActivity and refreshFieldViews both walk them by index.
     */
    private LinearLayout mMainLinearLayout;
    private Button mSaveButton;
    private Button mCancelButton;

    /**
     * Looked up only for activities that are not system predefined, and used here only for the
     * displayed type name; it stays null otherwise.
     */
    private CustomActivity mEditCustomActivity;
    /**
     * Each row holds one of this activity's own field objects, so writing a row's value into its
     * field changes this activity directly.
     */
    private IActivityDetail mEditActivity;

    /**
     * Set by each exit path just before startExitDialog and never reset, so it keeps the last path
     * chosen.
     */
    private int mDialogType = TWO_BUTTON_DIALOG_TYPE_UNKNOWN;
    private boolean mIsPlannedActivity = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The content view must be set before initViews looks up widgets, and initData must run
        // first because initViews reads mEditActivity and mEditCustomActivity. When initData calls
        // finish(), onCreate still continues into initViews, which then builds no rows.
        super.onCreate(savedInstanceState);

        setContentView( R.layout.trip_activity_edit_activity );

        initTitleBar(true, getString(R.string.trip_activity_edit_name),
                null);

        initData();
        initViews();

    }

    @Override
    protected void onStart()
    {
        // Registering here and unregistering in onStop keeps the receiver live only while the
        // screen is started. From API 34 a runtime-registered receiver needs an explicit export
        // flag, so that overload is used.
        super.onStart();

        // Register the receivers to do a refresh on App events
        if (Build.VERSION.SDK_INT >= 34) {
            registerReceiver(mStopDataRefreshReceiver, new IntentFilter("com.pelrarel.ignition.application.trip.TripApplication.REFRESH_TRIP_SCREEN_WITH_DATA_UPDATE"), Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mStopDataRefreshReceiver, new IntentFilter("com.pelrarel.ignition.application.trip.TripApplication.REFRESH_TRIP_SCREEN_WITH_DATA_UPDATE"));
        }
    }

    @Override
    protected void onStop()
    {
        // Pairs with the registration in onStart; it runs before super.onStop.
        unregisterReceiver(mStopDataRefreshReceiver);
        super.onStop();
    }

    @Override
    public void onBackPressed()
    {
        // Back does not leave the screen directly; it records the path and asks first. With no
        // loaded activity no dialog is shown, so back does nothing.
        mDialogType = TWO_BUTTON_DIALOG_TYPE_BACK_TO_PREVIOUS_SCREEN;
        startExitDialog();
    }

    @Override
    protected void jumpToHomeScreen()
    {
        // The real jump to home happens only after confirmation, through super.jumpToHomeScreen in
        // processConfirmDialogClickOk.
        mDialogType = TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN;
        startExitDialog();
    }

    private void startExitDialog()
    {
        // The dialog is shown only when an activity is loaded.
        if (mEditActivity != null)
        {
            String dialogContent = getString(R.string.trip_activity_edit_activity_cancle_dialog_content);
            startDialogBox(getString(R.string.msg_warn_txt_big),
                    dialogContent,
                    IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON,
                    getString(R.string.btn_yes),
                    getString(R.string.btn_no));
        }
    }

    @Override
    protected void processConfirmDialogClickOk()
    {
        switch(mDialogType)
        {
            case TWO_BUTTON_DIALOG_TYPE_CANCEL_EDIT_SCREEN:
                super.processConfirmDialogClickOk();
                finish();
                // falls through
            case TWO_BUTTON_DIALOG_TYPE_BACK_TO_PREVIOUS_SCREEN:
                super.processConfirmDialogClickOk();
                finish();
                break;
            // Calls the base implementation, because this class's override only opens the dialog
            // again.
            case TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN:
                super.jumpToHomeScreen();
                break;
            case TWO_BUTTON_DIALOG_TYPE_UNKNOWN:
                // do nothing since this is a no-op button
                break;
            // Any value not listed here simply closes the screen.
            default:
                finish();
                break;
        }
    }

    private void initData()
    {
        // the mEditActivity is a snapshot of the activity, changes to it will be synced back to ActivityInfo table (refer to updateEditActivity() )
        Intent editActivityIntent = getIntent();
        mIsPlannedActivity = editActivityIntent.getBooleanExtra(INTENT_KEY_EDIT_IS_PLANNED_ACTIVITY, false);
        String activityIdToEdit = editActivityIntent.getStringExtra(INTENT_KEY_EDIT_ACTIVITY_ID);

        Logger.get().d(LOG_TAG, "initData() Activity Planned: " + (mIsPlannedActivity ? "YES" : "NO") +
                " ID: " + (activityIdToEdit == null ? "NULL" : activityIdToEdit));

        mEditActivity = (ActivityDetail)editActivityIntent.getSerializableExtra(INTENT_KEY_EDIT_UNPLANNED_ACTIVITY);
        if(mEditActivity != null)
        {
            IStopDetail stopDetail = (IStopDetail)editActivityIntent.getSerializableExtra(INTENT_KEY_EDIT_ACTIVITY_PARENT_STOP);

            // Only unplanned activities take their stop from the separate extra. startToUpdate
            // needs getStop() and that stop's trip, otherwise nothing is saved.
            if(mEditActivity.isUnPlannedActivity())
            {
                mEditActivity.setStop(stopDetail);
            }
        }
        else
        {
            mEditActivity = TripApplication.getInstance().getActivityFromActiveTripById(activityIdToEdit, mIsPlannedActivity);
        }

        // If we are unable to find the activity from either the Intent extras or TripManager DB, there is nothing to edit
        if(mEditActivity == null)
        {
            Logger.get().w(LOG_TAG, "initData() Can not get the edit activity from Intent or TripManager.");
            finish();
            return;
        }

        Logger.get().v(LOG_TAG, "initData() Activity: " + mEditActivity);

        // mEditCustomActivity stays null for system-predefined activities.
        if (!mEditActivity.isSystemPreDefinedActivity())
        {
            // if it is custom activity, it may be a changed activity, so we need look it in custom activity table
            mEditCustomActivity = TripManager.getInstance().getCustomActivityByActivitySID(mEditActivity.getCustomActivitySID());
        }
    }

    private void initViews()
    {
        mMainLinearLayout = (LinearLayout)findViewById(R.id.activity_edit_items_linearlayout);

        mSaveButton = (Button)findViewById(R.id.activity_edit_save_button);
        mCancelButton = (Button)findViewById(R.id.activity_edit_cancel_button);

        TextView activityTypeTitleTextView = (TextView)findViewById(R.id.activity_edit_type_title_textview);
        // The type value comes from the predefined type or from the custom definition's name. If a
        // custom definition is not found, the value text keeps its layout default.
        activityTypeTitleTextView.setText(R.string.trip_activity_edit_activity_type);

        TextView activityTypeValueTextView = (TextView)findViewById(R.id.activity_edit_type_value_textview);

        if (mEditActivity != null)
        {
            if (mEditActivity.isSystemPreDefinedActivity())
            {
                activityTypeValueTextView.setText(ActivityType.typeToString(mEditActivity.getActivityType()));
            }
            else if (mEditCustomActivity != null)
            {
                // display custom activity name
                activityTypeValueTextView.setText(mEditCustomActivity.getCustomActivityName());
            }

            // actions on save button and cancel button
            mSaveButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The order matters: values are written and persisted before
                    // finishEditActivity puts mEditActivity into the result intent.
                    updateEditActivity();
                    finishEditActivity();
                }
            });

            mCancelButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // confirm to exit this activity
                    mDialogType = TWO_BUTTON_DIALOG_TYPE_CANCEL_EDIT_SCREEN;
                    startExitDialog();
                }
            });
        }

        // The button stays disabled while rows are built. addFieldViews re-enables it at its end,
        // even when it added no rows.
        mSaveButton.setEnabled(false);
        addFieldViews();
    }

    private void updateEditActivity()
    {
        // save the updated values from edit views to the associate fields of mEditActivity
        boolean isFieldValueChanged = false;

        // Only ActivityEditInputFieldLayout children are read; any other child view is ignored.
        for(int i = 0; i < mMainLinearLayout.getChildCount(); ++i)
        {
            View itemView = mMainLinearLayout.getChildAt(i);
            if (itemView instanceof ActivityEditInputFieldLayout)
            {
                ActivityEditInputFieldLayout inputView = (ActivityEditInputFieldLayout)itemView;

                IFieldTypeValue field = inputView.getField();
                String newValue = inputView.getValue();
                // This compares the raw row text, before the date conversion below.
                if (!field.getValue().equals(newValue))
                {
                    isFieldValueChanged = true;
                }

                // Date-time rows show local time, so the value is turned back with
                // DTUtils.fromLocal before it is stored, the reverse of the toLocal call in
                // ActivityEditInputFieldLayout. Empty values are stored as they are.
                if (!StringUtils.isEmpty(newValue) && itemView instanceof CustomActivityDateTimeFieldView)
                {
                    // convert the display dateTime to the format for data saving
                    newValue = DTUtils.fromLocal(DTUtils.getDTDateTime(newValue, "MM/dd/yyyy hh:mm aa")).toString("MM/dd/yyyy hh:mm ap");
                }

                // Every row's value is written back, changed or not, into the same field object
                // the activity holds.
                field.setValue(newValue);
            }
        }

        if (isFieldValueChanged)
        {
            // The flag is only ever set to true here, never cleared.
            mEditActivity.setIsFieldsEdited(true);
        }

        startToUpdate();
    }

    private void startToUpdate()
    {
        // The activity, its stop and the stop's trip must all be present. If any is missing
        // nothing is saved or queued, yet the save button still finishes with RESULT_OK.
        if (mEditActivity == null)
            return;

        IStopDetail currentStop = mEditActivity.getStop();
        if (currentStop == null)
            return;

        ITripDetail currentTrip = currentStop.getTrip();
        if (currentTrip == null)
            return;

        // The record is persisted locally first. The worker then gets the trip ID, the stop's
        // unplanned UUID, a planned flag that is the negation of isUnPlannedActivity, and the
        // activity ID.
        saveActivity();

        UpdateActivityInfoWorker updateActivityWork = new UpdateActivityInfoWorker(null ,
                currentTrip.getID(),
                currentStop.getUnplannedUUID(),
                !mEditActivity.isUnPlannedActivity(),
                mEditActivity.getID(),
                false);
        updateActivityWork.execute();
    }

    private void saveActivity()
    {
        // New unplanned activities are added to the route stop. Every other case, planned or an
        // unplanned one already stored, updates the existing record.
        boolean isNewActivity = mEditActivity.isNewActivity();

        // sometimes, fields may not be updated, so setIsActivityInfoUpdated() need be called in any case.
        mEditActivity.setIsActivityInfoUpdated(true);
        // Both flags are set before either save path, so the record is marked updated and manually
        // edited even when no field value changed.
        mEditActivity.setIsManualEdited(true);
        if (!mIsPlannedActivity && isNewActivity)
        {
            TripApplication.getInstance().addActivityToRouteStop(mEditActivity, mEditActivity.getStop());
        }
        else
        {
            TripDatabaseHelper.getInstance().updateActivityWithCheckActualSid(mEditActivity, mEditActivity.getStop(), mEditActivity.getStop().getTrip());
        }
    }

    private void finishEditActivity()
    {
        Intent finishEditIntent = new Intent();
        // pass the edit changed activity to the calling activity
        finishEditIntent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", mEditActivity);
        // Trip data is refreshed before the result is set and the screen closes.
        TripManager.getInstance().refreshTripData(true);
        setResult(Activity.RESULT_OK, finishEditIntent);
        finish();
    }

    private void addFieldViews()
    {
        // A null list, from missing fields, a missing activity or a missing custom definition,
        // leaves the form empty.
        List<ActivityEditInputFieldLayout> fieldViewsOfActivity = getFieldViewsOfActivity(this, mEditActivity);

        if (fieldViewsOfActivity != null)
        {
            for(ActivityEditInputFieldLayout fieldView : fieldViewsOfActivity)
            {
                mMainLinearLayout.addView(fieldView);
            }
        }

        // now edit view is ready, now enable the save button
        mSaveButton.setEnabled(true);
    }

    // Refreshes existing field views
    private void refreshFieldViews()
    {
        // Only planned activities are re-read, by SID, from the active trip, and the screen closes
        // if that activity no longer exists.
        Logger.get().d(LOG_TAG, "refreshFieldViews()");

        if(!mIsPlannedActivity)
        {
            Logger.get().d(LOG_TAG, "refreshFieldViews() Skipping unplanned activity");
            return;
        }

        // Check to see if the activity still exists by the SID
        if(mEditActivity == null)
        {
            Logger.get().i(LOG_TAG, "refreshFieldViews() No edit activity is associated with this view.");
            finish();
            return;
        }

        IActivityDetail activity = TripApplication.getInstance().getActivityFromActiveTripById(String.valueOf(mEditActivity.getSID()), mIsPlannedActivity);
        if(activity == null)
        {
            Logger.get().i(LOG_TAG, "refreshFieldViews() Activity with SID " + mEditActivity.getSID() + " no longer exists.");
            finish();
            return;
        }

        List<IFieldTypeValue> activityFields = activity.getFields();
        if((activityFields == null) || (activityFields.size() == 0))
        {
            Logger.get().d(LOG_TAG,"refreshFieldViews() Skipping activity with no fields");
            return;
        }

        // Only refresh when the field views still match the activity's fields one to one
        if(activityFields.size() != mMainLinearLayout.getChildCount())
        {
            // getFieldViewsOfActivity drops type-3 and hidden fields, so such activities never
            // refresh. For example, four fields with one of type 3 give three rows; 4 differs from
            // 3, so the refresh is skipped.
            Logger.get().d(LOG_TAG,"refreshFieldViews() Skipping activity with mismatched number of fields");
            return;
        }

        // Index i pairs the i-th row with the i-th field, which relies on rows being built from
        // fields in the same order.
        for(int i = 0; i < mMainLinearLayout.getChildCount(); ++i)
        {
            View fieldView = mMainLinearLayout.getChildAt(i);
            IFieldTypeValue field = activityFields.get(i);

            // An empty incoming value never overwrites what is shown in the row.
            if(StringUtils.isEmpty(field.getValue()))
            {
                Logger.get().d(LOG_TAG,"refreshFieldViews() Skipping updated empty field");
                continue;
            }

            if(!(fieldView instanceof ActivityEditInputFieldLayout))
            {
                continue;
            }

            ActivityEditInputFieldLayout fieldLayout = (ActivityEditInputFieldLayout)fieldView;
            // The comparison ignores case, so a value that differs only in letter case leaves the
            // row untouched.
            if(!field.getValue().equalsIgnoreCase(fieldLayout.getValue()))
            {
                Logger.get().d(LOG_TAG,"refreshFieldViews() Updating " + fieldLayout.getValue() + " to " + field.getValue());
                // Only the row text changes; the field object is updated when the user saves.
                fieldLayout.setValue(field.getValue());
                fieldView.invalidate();
            }
        }
    }

    // A BroadcastReceiver that listens for updates to trip data
    private BroadcastReceiver mStopDataRefreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored once the screen is finishing, and also when the refreshed
            // flag is absent or false. The refresh is posted to the UI thread because it changes
            // views.
            if (isFinishing())
            {
                return;
            }

            if (intent.getBooleanExtra("com.pelrarel.ignition.application.trip.TripApplication.STOP_DATA_REFRESHED", false))
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Logger.get().d(LOG_TAG, "onReceive() refreshing data on trip update");
                        refreshFieldViews();
                    }
                });
            }
        }
    };
}
