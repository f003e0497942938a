/*
 * Lets the user edit the editable fields of all of one stop's activities on a single screen.
 * onCreate reads the stop from the launching Intent, keeps the activities that qualify, and adds
 * one collapsible ActivitiesEditItem per activity to a scrolling column. Save copies each item's
 * inputs into its activity's fields, writes every activity to the database, starts an update
 * worker per activity, refreshes trip data and returns RESULT_OK. Cancel, back and home each store
 * a dialog type in mDialogType and show a yes/no dialog. processConfirmDialogClickOk reads that
 * field to choose how to leave.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IFieldTypeValue;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.dorderix.messaging.contract.trip.entity.ITripDetail;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.ActivityType;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.worker.UpdateActivityInfoWorker;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This Activity is for user to edit a stop's all activities together.
 */
public class ActivitiesEditActivity extends ActivityEditActivityBase
{
    /**
     * Tag passed with SysLog warnings from this screen.
     */
    private static final String  LOG_TAG                                                   = "AllActivityEditActivity";

    /**
     * The caller must put a StopDetail under this key; initData reads it with getSerializableExtra
     * and casts it to StopDetail.
     */
    public static final String   INTENT_KEY_EDIT_STOP                                      = "com.pelrarel.ignition.application.trip.view.ActivityEditActivity.INTENT_KEY_EDIT_STOP";

    /**
     * Marks the action awaiting confirmation. Zero is the starting value, so a Yes before any exit
     * action does nothing.
     */
    private static final int     TWO_BUTTON_DIALOG_TYPE_UNKNOWN                            = 0;
    private static final int     TWO_BUTTON_DIALOG_TYPE_CANCEL_EDIT_SCREEN                 = -1;
    private static final int     TWO_BUTTON_DIALOG_TYPE_BACK_TO_PREVIOUS_SCREEN            = -2;
    private static final int     TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN                = -3;

    /**
     * Activities shown on screen, in the stop's own order; the activity at index i appears as
     * number i + 1.
     */
    private List<IActivityDetail>              mEditActivities;

    private Button               mSaveButton;
    private Button               mCancelButton;
    private StopDetail             mParentStop;
    private ScrollView           mMainScrollView;
    private LinearLayout         mMainLinearLayout;

    /**
     * Set just before each startExitDialog call, so the confirm handler knows which action asked
     * for the dialog.
     */
    private int                  mDialogType = TWO_BUTTON_DIALOG_TYPE_UNKNOWN;

    @Override
    protected void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);
        setContentView(R.layout.trip_activities_edit_activity);
        initTitleBar(true, getString(R.string.trip_activity_edit_name), null);
        // initData must run before initViews, which builds one item per entry of mEditActivities.
        // finish() does not end onCreate, so initViews still runs, over an empty list, when
        // initData gave up.
        initData();
        initViews();
    }

    private void initData()
    {
        mParentStop = (StopDetail) getIntent().getSerializableExtra(INTENT_KEY_EDIT_STOP);
        if( mParentStop==null ) {
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Can not get the parent stop from Intent.", null);
            // finish() only schedules the close; execution continues, and the null checks below
            // keep the loop from touching a missing stop.
            finish();
        }

        mEditActivities = new ArrayList<IActivityDetail>();
        if( ((mParentStop != null) && (mParentStop.getActivities() !=null) && (!mParentStop.getActivities().isEmpty())) ){
            for(IActivityDetail activityDetail : mParentStop.getActivities()){
                if(activityDetail.haveEditableFields()){
                	// Looked up by custom activity SID for each activity with editable fields. A
                	// null result keeps the activity.
                	CustomActivity customActivity = TripDatabaseHelper.getInstance().getCustomActivityByActivitySID(activityDetail.getCustomActivitySID());
                	// skip custom activities of type 2
                	if(customActivity != null && customActivity.getType() == 2){
                		continue;
                	}
                    mEditActivities.add(activityDetail);
                }
            }
        }

        // Reached when the stop has no activities, or none has editable fields, or all were
        // skipped above.
        if( mEditActivities.isEmpty() ){
            SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "This stop's activities don't have editable fields.", null);
            finish();
        }
    }

    private void initViews(){
        mMainScrollView = (ScrollView) findViewById(R.id.activities_edit_activity_scrollview);
        mMainLinearLayout = (LinearLayout) findViewById(R.id.activities_edit_activity_linearlayout);
        mSaveButton = (Button) findViewById(R.id.activities_edit_save_button);
        mCancelButton = (Button) findViewById(R.id.activities_edit_cancel_button);

        // Items are added in list order, so updateEditActivity later visits them in that same
        // order.
        for(int i = 0; i < mEditActivities.size(); i++){
            IActivityDetail editActivity = mEditActivities.get(i);
            if(editActivity != null){
                final ActivitiesEditItem activitiesEditItem = new ActivitiesEditItem(this, i + 1, editActivity);
                mMainLinearLayout.addView(activitiesEditItem);
                // Tapping an item's header opens or closes its fields and then scrolls that item
                // into view.
                activitiesEditItem.getLayout().setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        activitiesEditItem.didClickActivityTypeHeader();
                        scrollToCurrentView(mMainScrollView, activitiesEditItem);
                    }
                });
            }
        }

        // Unfold the only one child view of mMainLinearLayout.
        if (mMainLinearLayout.getChildCount() == 1) {
            ((ActivitiesEditItem) mMainLinearLayout.getChildAt(0)).setFieldsLayoutExpanded(true);
        }

        // Field values are copied and saved before finishEditActivity sets the result and closes
        // the screen.
        mSaveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                updateEditActivity();
                finishEditActivity();
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Cancel does not close at once; the confirmation handler does that if the user
                // answers Yes.
                mDialogType = TWO_BUTTON_DIALOG_TYPE_CANCEL_EDIT_SCREEN;
                startExitDialog();
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        // Back is routed through the same confirmation as Cancel instead of leaving directly.
        mDialogType = TWO_BUTTON_DIALOG_TYPE_BACK_TO_PREVIOUS_SCREEN;
        startExitDialog();
    }

    @Override
    protected void jumpToHomeScreen(){
        // The base home jump is deferred until the user confirms; processConfirmDialogClickOk then
        // calls the base version.
        mDialogType = TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN;
        startExitDialog();

    }

    private void startExitDialog(){
        // With no parent stop no dialog is shown; that case was already sent to finish() by
        // initData.
        if(mParentStop != null)
        {
            final String editActivityDialogContent = getString(R.string.trip_activity_edit_activity_cancle_dialog_content);

            startDialogBox(getString(R.string.msg_warn_txt_big), editActivityDialogContent, IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON, getString(R.string.btn_yes), getString(R.string.btn_no));
        }
    }

    /**
     * Called when the user confirms the exit dialog; the branch is chosen by the mDialogType
     * stored by the action that opened it.
     */
    @Override
    protected void processConfirmDialogClickOk()
    {
        switch (mDialogType)
        {
            case TWO_BUTTON_DIALOG_TYPE_CANCEL_EDIT_SCREEN:
            {
                super.processConfirmDialogClickOk();
                finish();
                // falls through
            }
            case TWO_BUTTON_DIALOG_TYPE_BACK_TO_PREVIOUS_SCREEN:
            {
                super.processConfirmDialogClickOk();
                finish();
                break;
            }
            case TWO_BUTTON_DIALOG_TYPE_JUMP_TO_HOME_SCREEN:
            {
            	// Calls the base class method directly, because this class's override would only
            	// open the dialog again.
            	super.jumpToHomeScreen();
            	break;
            }
            case TWO_BUTTON_DIALOG_TYPE_UNKNOWN:
            {
                break;
            }
            default:
            {
                // Any value other than the four constants closes the screen.
                finish();
            }
        }
    }

    /**
     * Every item writes its inputs into its activity first, so startToUpdate persists the new
     * values.
     */
    private void updateEditActivity(){
        for(int i = 0; i < mMainLinearLayout.getChildCount(); i++){
            View childView = mMainLinearLayout.getChildAt(i);
            if(childView instanceof  ActivitiesEditItem){
                ((ActivitiesEditItem)childView).updateActivity();
            }
        }
        startToUpdate();
    }

    private void startToUpdate(){
        if((mEditActivities != null)&&(!mEditActivities.isEmpty())){
            for(IActivityDetail activity : mEditActivities){
                IStopDetail stop = activity.getStop();
                // A return, not a continue: activities after one with no stop or no trip are
                // neither flagged, saved nor sent to a worker.
                if(stop == null){
                    return;
                }
                ITripDetail trip = stop.getTrip();
                if(trip == null){
                    return;
                }
                // Both flags are set before the database write, so they are stored with the
                // activity.
                activity.setIsActivityInfoUpdated(true);
                activity.setIsManualEdited(true);
                TripDatabaseHelper.getInstance().updateActivityWithCheckActualSid(activity, activity.getStop(), activity.getStop().getTrip());

                // One worker per activity. It gets the trip ID, the stop's unplanned UUID, the
                // negation of the activity's unplanned flag, the activity ID, and null and false
                // as its first and last arguments.
                UpdateActivityInfoWorker worker = new UpdateActivityInfoWorker(null,trip.getID(), stop.getUnplannedUUID(), !activity.isUnPlannedActivity(), activity.getID(), false);
                worker.execute();
            }
        }
    }

    private void finishEditActivity(){
        Intent returnIntent = new Intent();

        // Trip data is refreshed before the OK result is set and the screen closes.
        TripManager.getInstance().refreshTripData(true);
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    /**
     * One activity's block: a header row with the number, reply status, type and edit marker, over
     * a fields column that can be shown or hidden.
     */
    public class ActivitiesEditItem extends LinearLayout {

        private int               mActivityNumber;
        private IActivityDetail   mEditActivity;
        private LinearLayout      mMainLinearLayout;
        private ImageView         mArrowImageView;
        private CustomActivity           mEditCustomActivity;
        private LinearLayout       activityTypeHeaderLinearLayout;

        /**
         * Header row that the screen's click listener is attached to; stays null if the item was
         * built without an activity.
         */
        public LinearLayout getLayout(){
            return activityTypeHeaderLinearLayout;
        }

        public ActivitiesEditItem(Context context)
        {
            // Creates an item numbered 1 with no activity, which inflates no layout.
            this(context, 1, null);
        }

        public ActivitiesEditItem(Context context, int pActivityNumber, IActivityDetail pEditActivity)
        {
            super(context);
            this.mActivityNumber = pActivityNumber;
            this.mEditActivity = pEditActivity;
            initData();
            initViews();
        }

        private void initData(){
            // Without an activity nothing is looked up, and initViews also returns early.
            if (mEditActivity == null) {
                return;
            }
            if(!mEditActivity.isSystemPreDefinedActivity())
            {
                // Only non-predefined activities have a custom activity; predefined ones show
                // their ActivityType name instead.
                mEditCustomActivity = TripManager.getInstance().getCustomActivityByActivitySID(mEditActivity.getCustomActivitySID());
            }
        }

        private void initViews(){
            if (mEditActivity == null) {
                return;
            }
            // init view
            LayoutInflater layoutInflater = LayoutInflater.from(getContext());
            View itemView = layoutInflater.inflate(R.layout.trip_activities_edit_item_layout, this);
            mArrowImageView = (ImageView)findViewById(R.id.activities_edit_item_arrow_imageview);
            mMainLinearLayout = (LinearLayout) itemView.findViewById(R.id.activities_edit_item_fields_linearlayout);
            activityTypeHeaderLinearLayout = (LinearLayout) itemView.findViewById(R.id.activities_edit_item_type_header_layout);

            // Activity Number
            TextView activityNumberTextView = (TextView) findViewById(R.id.activities_edit_item_activity_number);
            activityNumberTextView.setText(getContext().getString(R.string.stop_detail_activity_id, mActivityNumber));

            // Manual Reply and Replied
            TextView replyStatus = (TextView) findViewById(R.id.activities_edit_item_acrivity_reply_status);
            // Index 0 decides whether the status is shown. Both values go into the format string,
            // index 1 first: for {3, 1} the text is built from 1 and 3. A null array or a zero at
            // index 0 hides the view.
            int[] replyAndRepliedFormCount = mEditActivity.getManualReplyAndRepliedFormCount();
            if( (replyAndRepliedFormCount==null) || (replyAndRepliedFormCount[0]==0) ) {
                replyStatus.setVisibility(View.GONE);
            }else {
                replyStatus.setText( getContext().getString(R.string.stop_detail_activity_replied_marker, replyAndRepliedFormCount[1], replyAndRepliedFormCount[0]) );
            }
            
            // type
            TextView fieldTitleTextView = (TextView) findViewById(R.id.activities_edit_item_type_title_textview);
            fieldTitleTextView.setText(R.string.trip_activity_edit_activity_type);

            // value
            TextView fieldValueTextView = (TextView) findViewById(R.id.activities_edit_item_type_value_textview);
            if(mEditActivity.isSystemPreDefinedActivity())
            {
                fieldValueTextView.setText(ActivityType.typeToString(mEditActivity.getActivityType()));
            }else{
                // If the custom activity is not found, the value text view keeps whatever the
                // layout gave it.
                if(mEditCustomActivity != null)
                {
                    fieldValueTextView.setText(mEditCustomActivity.getCustomActivityName());
                }
            }            
            
			TextView acrivityEditStatus = (TextView) findViewById(R.id.activities_edit_item_acrivity_edit_status);
            // The edited marker is only set, never cleared, here.
            if(mEditActivity.isFieldsEdited()){
            	acrivityEditStatus.setText(getContext().getString(R.string.trip_activity_edited_status));            	
            }
            
			// add all input field views to mMainLinearLayout
            addFieldViews();
        }

        private void addFieldViews(){
            // An ActivityEditInputFieldLayout is built for each field; a null list adds nothing,
            // leaving the body empty.
            List<ActivityEditInputFieldLayout> views = getFieldViewsOfActivity(getContext(), mEditActivity);
            if(views != null){
                for(ActivityEditInputFieldLayout view : views){
                    mMainLinearLayout.addView(view);
                }
            }
        }

        /**
         * Copies every input's value into its field, changed or not. For example, old "5" and new
         * "5" does not count as an edit, but "5" and "6" does. The edited flag is only ever set
         * here, never cleared.
         */
        public void updateActivity(){
            boolean isEdited = false;
            for(int i = 0; i < mMainLinearLayout.getChildCount(); i++){
                View childView = mMainLinearLayout.getChildAt(i);
                if(childView instanceof ActivityEditInputFieldLayout){
                    ActivityEditInputFieldLayout input = (ActivityEditInputFieldLayout)childView;
                    IFieldTypeValue field = input.getField();
                    String newValue = input.getValue();
                    String oldValue = field.getValue();
                    if(!oldValue.equals(newValue)){
                        isEdited = true;
                    }
                    field.setValue(newValue);
                }
            }

            if(isEdited){
                mEditActivity.setIsFieldsEdited(true);
            }
        }

        /**
         * Shows or hides the fields and keeps the arrow's selected state in step, so the arrow
         * state always matches what is shown.
         */
        public void setFieldsLayoutExpanded(boolean isVisibility){
            if(isVisibility){
                mMainLinearLayout.setVisibility(View.VISIBLE);
                mArrowImageView.setSelected(true);
            }else{
                mMainLinearLayout.setVisibility(View.GONE);
                mArrowImageView.setSelected(false);
            }
        }

        public void didClickActivityTypeHeader()
        {
            // Inverts the current state: VISIBLE becomes GONE, and GONE or INVISIBLE becomes
            // VISIBLE.
            final boolean isVisibility = ( (mMainLinearLayout.getVisibility()==View.VISIBLE) ? false : true );
            mMainLinearLayout.setVisibility( (isVisibility) ? View.VISIBLE : View.GONE );
            mArrowImageView.setSelected(isVisibility);
        }
    }

    /**
     * Scroll ScrollView to a target view.
     * @param scrollView ScrollView ctrl
     * @param currentView The target view.
     */
    private void scrollToCurrentView(final ScrollView scrollView, final View currentView){
        // The scroll is posted to run after the current click handling, so it uses the item's
        // position after the visibility change. getTop is relative to the column inside the scroll
        // view.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                scrollView.smoothScrollTo(0, currentView.getTop());
            }
        });
    }

}
