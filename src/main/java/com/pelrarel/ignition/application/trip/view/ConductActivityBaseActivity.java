/*
 * Runs the "conduct activity" flow for the trip activity held in mActivity. A dialog offers either
 * to update the activity's fields or to reply with one of its reply form templates, and each
 * choice leads to an edit screen, a single-form reply, a reply template list, or a
 * save-and-finish. Reply form SIDs in mSelectedActivityReplyForms are looked up through the
 * messaging API; templates not on the device are gathered in mNotExistFormIdList and synced first,
 * and the sync feedback sink opens a confirm screen whose result comes back through
 * onActivityResult to continue the reply. Follow-up dialogs record their purpose in mDialogType,
 * which the confirm and alert callbacks read and then reset to DIALOG_TYPE_UNKNOWN. Subclasses set
 * mActivity and the reply form list before calling the show methods, and handle their own request
 * codes and dialog types through the three abstract hooks.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.contract.trip.entity.IActivityDetail;
import com.dorderix.messaging.contract.trip.entity.IStopDetail;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.trip.worker.UpdateActivityInfoWorker;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.CustomConductActivityDialog;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.xrsmainlibs.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class ConductActivityBaseActivity extends TitleBarActivity
{
    private static final String LOG_TAG = "ReplyActivityBaseActivity";

    /**
     * Used as the extra key under which mActivity is returned to the caller in result intents, not
     * as an intent action.
     */
    public static final String ACTION_ADD_NEW_ACTIVITY = "com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY";

    /**
     * Dialog types here are zero or negative, while the request codes are positive;
     * DIALOG_TYPE_UNKNOWN (0) means no dialog whose buttons this class interprets is pending.
     */
    protected static final int DIALOG_TYPE_UNKNOWN = 0;

    /**
     * This request code has no case in onActivityResult, so the edit screen's result reaches only
     * processExtraActivityResult or the default branch.
     */
    protected static final int EDIT_ACTIVITY_FIELD_REQUEST_CODE = 6;

    /**
     * Codes that route confirm-screen results in onActivityResult: 1 follows a full sync success
     * and OK continues the reply, 2 follows a partial or total sync failure and OK replies with
     * whatever templates are present now, 3 follows a network or host error and OK retries the
     * sync.
     */
    protected static final int MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE = 1;
    protected static final int MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE = 2;
    protected static final int SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE = 3;

    protected static final int REPLY_ACTIVITY_FORM_REQUEST_CODE = 5;

    /**
     * Values stored in mDialogType while a dialog is open; the confirm callbacks handle -2, -5 and
     * -6 here and pass every other value to the subclass hooks.
     */
    protected static final int TWO_BUTTON_DIALOG_TYPE_SYNC_FORM_TEMPLATE = -1;
    protected static final int TWO_BUTTON_DIALOG_TYPE_NOT_EXIST_FORM = -2;
    protected static final int ALERT_DIALOG_TYPE_NOT_EXIST_FORM = -3;
    protected static final int ALERT_DIALOG_TYPE_NO_EDIT_ACTIVITY_FIELD = -4;
    /**
     * Only set by the new-activity dialog when the activity has no editable fields.
     */
    private static final int TWO_BUTTON_DIALOG_TYPE_CREATE_ACTIVITY_WITH_DEFAULT_FIELD_VALUE = -5;
    protected static final int DIALOG_TYPE_CREATE_NEW_ACTIVITY = -6;
    protected static final int ALERT_DIALOG_TYPE_ADD_DELAY_TO_COMPLETED_STOP = -7;
    
    /**
     * Bundle keys shared by onSaveInstanceState and onCreate; the five put and get pairs must stay
     * in step between the two methods.
     */
    private static final String TWO_BUTTON_DIALOG_TYPE = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.TWO_BUTTON_DIALOG_TYPE";
    private static final String FORM_NOT_EXIST_FORMNUMBER_LIST_TO_RESTORE = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.FORM_NOT_EXIST_FORMNUMBER_LIST_TO_RESTORE";
    private static final String FORM_SELECTED_ACTIVITY_FORMNUMBER_LIST_TO_RESTORE = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.FORM_SELECTED_ACTIVITY_FORMNUMBER_LIST_TO_RESTORE";
    private static final String SELECTED_ACTIVITY_TO_RESTORE = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.SELECTED_ACTIVITY_TO_RESTORE";
    private static final String STOP_INTENT_KEY = "com.pelrarel.ignition.application.trip.view.StopDetailActivity.STOP_INTENT_KEY";

    /**
     * May be null until a subclass or the restored bundle sets it; the reply listeners,
     * startReplyTemplate and startReplyForms test it for null and empty before use.
     */
    protected List<Long> mSelectedActivityReplyForms; // The forms that can be reply of current selected activity.
    /** The forms that in mSelectedActivityReplyForms but hasn't been found on phone. **/
    protected List<Long> mNotExistFormIdList = new ArrayList<Long>();
    /** Used for saving the dialog type as user press OK or NO button. **/
    protected int mDialogType = DIALOG_TYPE_UNKNOWN;
    /** Set when the missing reply form templates are being synced. */
    protected boolean mIsCheckFormTemplate = false;
    /**
     * Rebuilt by each show call and not saved in the bundle, so after recreation this class does
     * not reshow it.
     */
    private CustomConductActivityDialog mConductActivityDialog;
    
    /**
     * In onActivityResult, 7 returns mActivity as the result, 8 either saves it again on OK or
     * returns a bare RESULT_OK; 9 has no case here.
     */
    protected static final int REQUEST_CODE_SAVE_ACTIVITY_SEND_SUCCESSFUL = 7;
    protected static final int REQUEST_CODE_SAVE_ACTIVITY_SEND_FAILD = 8;
    protected static final int REQUEST_CODE_DELAY = 9;
    
    /**
     * Static and random, so every instance and subclass in the process shares one ID;
     * showWaitScreen and finishView must use this same value so the sync feedback closes the wait
     * screen that syncFormTemplates opened.
     */
    protected static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    
    /**
     * Restored from the bundle as ActivityDetail and StopDetail, so the objects stored here must
     * be those classes or the restoring cast in onCreate throws ClassCastException.
     */
    protected IActivityDetail mActivity;
    protected IStopDetail mStop;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	
		// Only a recreated instance restores state; on a fresh start mActivity, mStop and
		// mSelectedActivityReplyForms stay null until the subclass sets them, and
		// mNotExistFormIdList keeps its empty list. A missing key yields null, which then replaces
		// that initial empty list.
		if( savedInstanceState != null )
		{
			mActivity = (ActivityDetail)savedInstanceState.getSerializable(SELECTED_ACTIVITY_TO_RESTORE);
			mStop = (StopDetail)savedInstanceState.getSerializable(STOP_INTENT_KEY);
			mDialogType = savedInstanceState.getInt(TWO_BUTTON_DIALOG_TYPE, DIALOG_TYPE_UNKNOWN);
			mNotExistFormIdList = (List<Long>)savedInstanceState.getSerializable(FORM_NOT_EXIST_FORMNUMBER_LIST_TO_RESTORE);
			mSelectedActivityReplyForms = (List<Long>)savedInstanceState.getSerializable(FORM_SELECTED_ACTIVITY_FORMNUMBER_LIST_TO_RESTORE);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The casts to Serializable need list implementations that are serializable, such as the
		// ArrayList of the field initializer; mIsCheckFormTemplate and the dialog are not saved.
		if( outState != null )
		{
			outState.putInt(TWO_BUTTON_DIALOG_TYPE, mDialogType);
			outState.putSerializable(FORM_NOT_EXIST_FORMNUMBER_LIST_TO_RESTORE, (Serializable)mNotExistFormIdList);
			outState.putSerializable(FORM_SELECTED_ACTIVITY_FORMNUMBER_LIST_TO_RESTORE, (Serializable)mSelectedActivityReplyForms);
			outState.putSerializable(SELECTED_ACTIVITY_TO_RESTORE, mActivity);
			outState.putSerializable(STOP_INTENT_KEY, mStop);
		}
		
		super.onSaveInstanceState(outState);
	}
	
    /**
     * Final so every result passes through one routing point; processExtraActivityResult runs
     * first and, when it returns true, ends handling, so a subclass can also take over any code
     * handled below.
     */
    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	if (processExtraActivityResult(requestCode, resultCode, data))
        {
            return;
        }
    	
        switch(requestCode)
        {
        // OK here retries the reply with the templates now on the device instead of syncing again;
        // startReplyTemplate drops the ones still missing.
        case MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE:
            if( android.app.Activity.RESULT_OK == resultCode )
            {
            	startReplyTemplate();
            }
            break;
            
        // OK reruns syncFormTemplates with the same mNotExistFormIdList, which startReplyForms
        // filled and nothing here has changed since.
        case SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE:
            if( android.app.Activity.RESULT_OK == resultCode )
            {
            	syncFormTemplates();
            }
            break;
            
        // After a full sync the whole reply list is checked again, not only the synced SIDs.
        // Example: list [10, 11] where 10 is automated and 11 manual after the sync gives
        // formSIDList [11], so startReplyOneForm(11) runs.
        case MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE:
            if( android.app.Activity.RESULT_OK == resultCode )
            {
                IMessaging messengingAPI = Container.getInstance().resolve(IMessaging.class);
                // mSelectedActivityReplyForms must be non-null here; this request code is only
                // produced by a sync that startReplyForms started after checking the list.
                if( mSelectedActivityReplyForms.size() == 1 )
                {
                    // Make sure reply form message is not a schedule form  template or automated form template.
                    IFormTemplate formTemplate = messengingAPI.getFormTemplate(mSelectedActivityReplyForms.get(0), LoginApplication.getInstance().getDriverId());
                    // With a single SID there is no list screen to fall back on: the template must
                    // exist and be manual, or the no-form alert shows and its type is reset when
                    // the user dismisses it.
                    if( (null != formTemplate) && (!formTemplate.isScheduledStop()) && (!formTemplate.isAutomatedForm()) )
                    {
                        startReplyOneForm(mSelectedActivityReplyForms.get(0));
                    }
                    else
                    {
                        startDialogBox(getString(R.string.trip_activity_conduct_activity_dialog_title),
                                getString(R.string.trip_activity_have_no_form_message_to_reply_dialog_content),
                                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                        mDialogType = ALERT_DIALOG_TYPE_NOT_EXIST_FORM;
                        SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "The reply form template of the selected activity hasn't been found "
                                + "in message database or the form message is not a manual form message.", null);
                    }
                }
                else
                {
                    // Collect the forms for multiple reply.
                    List<Long> formSIDList = new ArrayList<Long>();
                    List<String> formNumberList = new ArrayList<String>();
                    // Keeps SIDs and form numbers in two parallel lists, index for index, because
                    // one form is started by SID while the template list takes form numbers.
                    for( int i = 0; i < mSelectedActivityReplyForms.size(); i ++ )
                    {
                        // Make sure reply form message is not a schedule form  template or automated form template.
                        IFormTemplate formTemplate = messengingAPI.getFormTemplate(mSelectedActivityReplyForms.get(i), LoginApplication.getInstance().getDriverId());
                        if( (formTemplate != null) && (!formTemplate.isScheduledStop()) && (!formTemplate.isAutomatedForm()) )
                        {
                            formSIDList.add(mSelectedActivityReplyForms.get(i));
                            formNumberList.add(formTemplate.getFormNumber());
                        }
                    }
                    // Same outcome rules as startReplyTemplate: one usable template opens
                    // directly, several open the template list by form number, none shows the
                    // no-form alert.
                    if( !formSIDList.isEmpty() )
                    {
                        if( formSIDList.size() == 1 )
                        {
                            startReplyOneForm(formSIDList.get(0));
                        }
                        else
                        {
                            // Several templates open the list only when mActivity is set;
                            // otherwise nothing is started and no result is set.
                            if( null != mActivity )
                            {
                            	startReplyMultiForms(formNumberList);
                            }
                        }
                    }
                    else
                    {
                        startDialogBox(getString(R.string.trip_activity_conduct_activity_dialog_title),
                                getString(R.string.trip_activity_have_no_form_message_to_reply_dialog_content),
                                IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                        mDialogType = ALERT_DIALOG_TYPE_NOT_EXIST_FORM;
                        SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "The reply form template of the selected activity hasn't been found "
                                + "in message database or the form message is not a manual form message.", null);
                    }
                }
            }
            break;
        case REQUEST_CODE_SAVE_ACTIVITY_SEND_SUCCESSFUL:
        	// Returns mActivity whatever resultCode was, without finishing; the caller sees it
        	// when this screen later finishes.
        	Intent intentReslut = new Intent();
        	intentReslut.putExtra(ACTION_ADD_NEW_ACTIVITY, mActivity);
        	setResult(RESULT_OK, intentReslut);
        	break;
        case REQUEST_CODE_SAVE_ACTIVITY_SEND_FAILD:
        	// On OK the activity is saved again but no result is set here; any other code leaves
        	// RESULT_OK with no intent, so the caller gets no activity.
        	if( android.app.Activity.RESULT_OK == resultCode )
            {
        		startSaveActivityInfoToHost();
            }else{
            	//Don't save activity, just set the result
        		setResult(RESULT_OK);
            }
        	break;
        case REPLY_ACTIVITY_FORM_REQUEST_CODE:
            // Any resultCode other than OK still reports RESULT_OK, only without data; with OK,
            // data from the reply screen is passed on unchanged and mActivity is supplied only
            // when data is null.
            if( android.app.Activity.RESULT_OK == resultCode )
            {
                if( null == data )
                {
                    // No result data, return the current activity.
                    Intent intent = new Intent();
                    intent.putExtra(ACTION_ADD_NEW_ACTIVITY, mActivity);
                    setResult(RESULT_OK, intent);
                }
                else
                {
                    setResult(RESULT_OK, data);
                }
            }
            else
            {
                setResult(RESULT_OK);
            }
            break;
            
        default:
            break;
        }
    }

    @Override
    protected void processAlertDialogOneButton()
    {
        // Reset before delegating so an alert type such as ALERT_DIALOG_TYPE_NOT_EXIST_FORM does
        // not remain when a later confirm dialog is answered.
        mDialogType = DIALOG_TYPE_UNKNOWN;
        super.processAlertDialogOneButton();
    }

    @Override
    protected final void processConfirmDialogClickOk()
    {
        // Reached when the user accepts creating the activity although no reply form is usable.
        // With editable fields and unplanned-stop activity upload allowed in the trip config, the
        // edit screen opens and this screen stays; otherwise the activity is saved and this screen
        // finishes with it as the result.
        if (TWO_BUTTON_DIALOG_TYPE_NOT_EXIST_FORM == mDialogType)
        {
            if( mActivity.haveEditableFields()
                && (Config.getInstance().getTripModule().isAllowUploadUnplannedStopActivity()))
            {
                startEditActivity();
            }
            else
            {
            	//Send activity update to host
            	startSaveActivityInfoToHost();
                // finishUpdateActivityInfo follows each save, so the caller receives mActivity
                // even when startSaveActivityInfoToHost returned early for an existing activity.
                finishUpdateActivityInfo();
            }
        }
        else if( TWO_BUTTON_DIALOG_TYPE_CREATE_ACTIVITY_WITH_DEFAULT_FIELD_VALUE == mDialogType )
        {
        	//Send activity update to host
        	startSaveActivityInfoToHost();
            finishUpdateActivityInfo();
        }
        else if( DIALOG_TYPE_CREATE_NEW_ACTIVITY  == mDialogType )
        {
        	//save activity and go back
        	startSaveActivityInfoToHost();
            finishUpdateActivityInfo();
        }
        else
        {
            // Any type this class does not own, including DIALOG_TYPE_UNKNOWN, goes to the
            // subclass.
            onClickConfirmDialogOKButton();
        }
        // Reset after dispatch, so a value set inside the handlers above does not survive this
        // line.
        mDialogType = DIALOG_TYPE_UNKNOWN;
    }

    @Override
    protected final void processConfirmDialogClickNo()
    {
        // No on one of this class's own confirm dialogs only dismisses it: nothing is saved, no
        // edit screen opens and the subclass is not told.
        if (DIALOG_TYPE_CREATE_NEW_ACTIVITY != mDialogType && 
        		TWO_BUTTON_DIALOG_TYPE_CREATE_ACTIVITY_WITH_DEFAULT_FIELD_VALUE != mDialogType && 
        		TWO_BUTTON_DIALOG_TYPE_NOT_EXIST_FORM != mDialogType)
        {
            onClickConfirmDialogNoButton();
        }
        mDialogType = DIALOG_TYPE_UNKNOWN;
    }

    /**
     * Called for confirm-dialog buttons whose mDialogType this class does not handle; mDialogType
     * still holds the type while they run and is reset right after.
     */
    protected abstract void onClickConfirmDialogOKButton();
    protected abstract void onClickConfirmDialogNoButton();
    /** Returns true if the derived class has handled the activity result. **/
    protected abstract boolean processExtraActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * Does nothing without an activity. For a new activity both choices can still create it: no
     * editable fields leads to a confirm for creating with default values, and no usable reply
     * form leads to a confirm for creating it without a reply.
     */
    protected void showNewActivityHandleDialog() {
    	if( null == mActivity )
        {
            return;
        }
    	mConductActivityDialog = new CustomConductActivityDialog(ConductActivityBaseActivity.this);
    	mConductActivityDialog.setTitle(getString(R.string.trip_activity_conduct_activity_dialog_title));
    	mConductActivityDialog.setUpdateActivityOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener reads mActivity when clicked, not when the dialog was built, so it
				// sees any later change to the field.
				if( mActivity.haveEditableFields() )
                {
                    startEditActivity();
                }
                else
                {
                    // The two-button type set next makes OK save and finish and makes No just
                    // close the dialog.
                    startDialogBox(getString(R.string.trip_activity_conduct_activity_dialog_title),
                            getString(R.string.trip_activity_create_activity_with_no_edit_field_dialog_content),
                            IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
                    mDialogType = TWO_BUTTON_DIALOG_TYPE_CREATE_ACTIVITY_WITH_DEFAULT_FIELD_VALUE;
                }
			}
    	});
    	mConductActivityDialog.setReplyActivityOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The null and empty checks come first so hasManualOrSyncReplyForm never sees a
				// null list; an empty list would give false there anyway.
				if( (mSelectedActivityReplyForms != null) && !mSelectedActivityReplyForms.isEmpty()
		                && hasManualOrSyncReplyForm(mSelectedActivityReplyForms) )
		        {
		            startReplyForms();
		        }
		        else
		        {
		            startDialogBox(getString(R.string.trip_activity_conduct_activity_dialog_title),
		                    getString(R.string.trip_activity_create_activity_with_no_form_message_to_reply_dialog_content),
		                    IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
		            // This confirm is answered in processConfirmDialogClickOk, which opens the
		            // edit screen or saves and finishes.
		            mDialogType = TWO_BUTTON_DIALOG_TYPE_NOT_EXIST_FORM;
		        }
			}
    	});
    	mConductActivityDialog.show();
    }
    
    /**
     * For an existing activity the failure paths are one-button alerts, so nothing is created or
     * saved from this dialog unless an edit or reply screen is reached.
     */
    protected void showExistingActivityHandleDialog() {
    	if( null == mActivity )
        {
            return;
        }
    	// A null result, with no custom activity for that SID, falls through to the normal dialog.
    	CustomActivity cusActivity = TripDatabaseHelper.getInstance().getCustomActivityByActivitySID(mActivity.getCustomActivitySID());
    	
		//If activity is delay, only show the delay dialog
		if(cusActivity != null 
				&& cusActivity.getType() == 2){
			// Type 2 shows a single alert and returns before the conduct dialog is built;
			// mDialogType is not set, so the alert's OK only resets it.
			startDialogBox(getString(R.string.trip_activity_conduct_delay_activity_dialog_title),
                    getString(R.string.trip_activity_conduct_delay_activity_dialog_content),
                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
			return;
		}
		
    	mConductActivityDialog = new CustomConductActivityDialog(ConductActivityBaseActivity.this);
    	mConductActivityDialog.setTitle(getString(R.string.trip_activity_conduct_activity_dialog_title));
    	mConductActivityDialog.setUpdateActivityOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if( mActivity.haveEditableFields() )
                {
                    startEditActivity();
                }
                else
                {
                    startDialogBox(getString(R.string.trip_activity_conduct_activity_dialog_title),
                            getString(R.string.trip_activity_can_not_start_edit_activity_screen_dialog_content),
                            IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                    // Reset to DIALOG_TYPE_UNKNOWN by processAlertDialogOneButton when the alert
                    // is dismissed.
                    mDialogType = ALERT_DIALOG_TYPE_NO_EDIT_ACTIVITY_FIELD;
                }
			}
    	});
    	mConductActivityDialog.setReplyActivityOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same check as the new-activity dialog, but the failure here is an alert, not an
				// offer to create the activity.
				if( (mSelectedActivityReplyForms != null) && !mSelectedActivityReplyForms.isEmpty()
		                && hasManualOrSyncReplyForm(mSelectedActivityReplyForms) )
		        {
		            startReplyForms();
		        }
		        else
		        {
		            startDialogBox(getString(R.string.trip_activity_conduct_activity_dialog_title),
		                    getString(R.string.trip_activity_have_no_form_message_to_reply_dialog_content),
		                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
		            mDialogType = ALERT_DIALOG_TYPE_NOT_EXIST_FORM;
		        }
			}
    	});
    	mConductActivityDialog.show();
    }

    /**
     * Returns true at the first SID that passes and false when every SID is a scheduled-stop or
     * automated template, or the list is empty. Example: [10 automated, 11 missing] skips 10 and
     * stops at 11 with true. Each SID costs one template lookup for the logged-in driver.
     */
    protected boolean hasManualOrSyncReplyForm(List<Long> formMessages) {
        boolean hadManualOrSyncReplyMessage = false;

        IMessaging messagingAPI = Container.getInstance().resolve(IMessaging.class);
        for( long formSID : formMessages )
        {
            // A missing form template can still be synced; an existing one has to be a manual form template.
            IFormTemplate formTemplate = messagingAPI.getFormTemplate(formSID, LoginApplication.getInstance().getDriverId());
            if( (formTemplate != null)
                    && (formTemplate.isScheduledStop() || formTemplate.isAutomatedForm()) )
            {
                continue;
            }
            hadManualOrSyncReplyMessage = true;
            break;
        }

        return hadManualOrSyncReplyMessage;
    }

    /**
     * Stricter than hasManualOrSyncReplyForm because missing templates do not count, so it answers
     * whether a reply can start without syncing. Example: [11 missing] gives false here but true
     * there.
     */
    protected boolean hasManualReplyForm(List<Long> formMessages)
    {
        boolean hadManualReplyMessage = false;

        IMessaging messagingAPI = Container.getInstance().resolve(IMessaging.class);
        for( long formSID : formMessages )
        {
            // Make sure reply form message exist and is a manual form template.
            IFormTemplate formTemplate = messagingAPI.getFormTemplate(formSID, LoginApplication.getInstance().getDriverId());
            if( (formTemplate != null) && (!formTemplate.isScheduledStop())
                && (!formTemplate.isAutomatedForm()) )
            {
                hadManualReplyMessage = true;
                break;
            }
        }

        return hadManualReplyMessage;
    }

    /**
     * Unplanned activities go to the edit screen as the whole object with their stop, planned ones
     * by ID; the planned flag is sent in both cases and the result returns under
     * EDIT_ACTIVITY_FIELD_REQUEST_CODE.
     */
    protected void startEditActivity()
    {
        if( null == mActivity )
        {
            return;
        }

        Intent intent = new Intent(this, ActivityEditActivity.class);
        if( mActivity.isUnPlannedActivity() )
        {
        	IStopDetail stop = mActivity.getStop();
        	if(null != stop){
        		// Clears the activity list on the stop object that getStop returned, before that
        		// stop is put into the intent.
        		stop.setActivities(null);
        	}
        	
            intent.putExtra("com.pelrarel.ignition.application.trip.view.ActivityEditActivity.INTENT_KEY_EDIT_UNPLANNED_ACTIVITY", mActivity);
            intent.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_PARENT_STOP", stop);
        }
        else
        {
            // In this branch the activity is planned, so the ID is always its SID as text, e.g.
            // SID 42 becomes "42".
            String selectedActivityID = mActivity.isUnPlannedActivity() ? mActivity.getActivityUUID() : ("" + mActivity.getSID());
            intent.putExtra("com.pelrarel.ignition.application.trip.view.ActivityEditActivity.INTENT_KEY_EDIT_ACTIVITY_ID", selectedActivityID);
        }
        intent.putExtra("com.pelrarel.ignition.application.trip.view.ActivityEditActivity.INTENT_KEY_EDIT_IS_PLANNED_ACTIVITY", !mActivity.isUnPlannedActivity());

        startActivityForResult(intent, EDIT_ACTIVITY_FIELD_REQUEST_CODE);
    }

    /***********************************************************************************
     * Start syncing the form templates that haven't been found on the device.
     ***********************************************************************************/
    protected void syncFormTemplates()
    {
        // One handle per missing SID; with a null or empty list the worker still runs with an
        // empty handle list.
        List<IFormTemplateHandle> formTemplateHandleList = new ArrayList<IFormTemplateHandle>();
        if( (null != mNotExistFormIdList) && (mNotExistFormIdList.size() > 0) )
        {
            for( int i = 0; i < mNotExistFormIdList.size(); i ++ )
            {
                FormTemplateHandle formTemplateHandle = new FormTemplateHandle();
                formTemplateHandle.setSid(mNotExistFormIdList.get(i));
                formTemplateHandleList.add(formTemplateHandle);
            }
        }
        
        String driverID = LoginApplication.getInstance().getDriverId();
        IMessaging messagingAPI = Container.getInstance().resolve(IMessaging.class);
        // The worker reports to mSyncTemplateFeedBack, which closes the wait screen opened next
        // under WAIT_SCREEN_VIEW_ID before doing anything else.
        messagingAPI.getSynFormTemplateWorker(mSyncTemplateFeedBack, driverID, formTemplateHandleList).execute();
        showWaitScreen(getString(R.string.messaging_syn_form_template_wait_msg), WAIT_SCREEN_VIEW_ID);
    }

    /** Shows the result of the form template sync. **/
    private IFeedbackSink mSyncTemplateFeedBack = new IFeedbackSink()
    {
        // Feedback types other than 4 and 6 only close the wait screen; the method returns 0 in
        // every case.
        @Override
        public int processFeedback(int feedbackType, String workerAction, boolean success, Object data)
        {
            AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
            if( (4 == feedbackType) || (6 == feedbackType) )
            {
                // After a completed sync each missing SID is looked up again: still absent goes to
                // the failed list, automated is logged and left out of both lists, anything else
                // counts as synced. Example: missing [20, 21] where 20 is now present and manual
                // and 21 absent gives one success and one failure.
                if( workerAction.equals("com.dorderix.messaging.worker.success") )
                {
                    IMessaging messagingAPI = Container.getInstance().resolve(IMessaging.class);
                    List<String> successFormNumberList = new ArrayList<String>();
                    List<String> failedFormNumberList = new ArrayList<String>();
                    for( long formTemplateSID : mNotExistFormIdList )
                    {
                        IFormTemplate template = messagingAPI.getFormTemplate(formTemplateSID,
                            LoginApplication.getInstance().getDriverId());
                        // Form numbers for the messages come from the trip config by SID, since a
                        // failed template has no object to ask.
                        String templateNumber = Config.getInstance().getTripModule().getFormNumber(formTemplateSID);
                        if( null == template )
                        {
                            failedFormNumberList.add(templateNumber);
                        }
                        else
                        {
                            if( template.isAutomatedForm() )
                            {
                                SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "The form template should not be the automated "
                                        + "form because when reply a activity, it will send a form message actually.", null);
                            }
                            else
                            {
                                successFormNumberList.add(templateNumber);
                            }
                        }
                    }
                    // Only with success true are the two lists used; otherwise the host's return
                    // code decides the message.
                    if( success )
                    {
                        // An empty failed list shows the success screen even when an automated
                        // template was skipped, because skipped ones are not counted as failures.
                        if( failedFormNumberList.size() == 0 )
                        {
                            // All forms have been sync success.
                            startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true, getString(R.string.messaging_syn_form_template_success_info), null, null, false,
                                    MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_SUCCESS_REQUEST_CODE);
                        }
                        else
                        {
                            // The message resource is chosen by the counts, failed 1 or more than
                            // 1 against success 0, 1 or more than 1, giving six variants; all use
                            // the failed request code, so OK continues with startReplyTemplate.
                            if( failedFormNumberList.size() == 1 )
                            {
                                if( successFormNumberList.size() == 0 )
                                {
                                    String failedMessageContent = getString(R.string.messaging_syn_single_form_template_one_failure_error_info, failedFormNumberList.get(0));
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, true, failedMessageContent, null, null, false,
                                            MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                                else if( successFormNumberList.size() == 1 )
                                {
                                    String failedMessageContent = getString(R.string.messaging_syn_multi_form_template_one_success_one_failure_error_info,
                                        appendFormNumbers(successFormNumberList), appendFormNumbers(failedFormNumberList));
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, true,
                                        failedMessageContent, null, null, false, MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                                else if( successFormNumberList.size() > 1 )
                                {
                                    String failedMessageContent = getString(R.string.messaging_syn_multi_form_template_multi_success_one_failure_error_info,
                                        appendFormNumbers(successFormNumberList), appendFormNumbers(failedFormNumberList));
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, true,
                                        failedMessageContent, null, null, false, MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                            }
                            else if( failedFormNumberList.size() > 1 )
                            {
                                if( successFormNumberList.size() == 0 )
                                {
                                    String failedMessageContent = getString(R.string.messaging_syn_multi_form_template_multi_failure_error_info, appendFormNumbers(failedFormNumberList));
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, true,
                                        failedMessageContent, null, null, false, MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                                else if( successFormNumberList.size() == 1 )
                                {
                                    String failedMessageContent = getString(R.string.messaging_syn_multi_form_template_one_success_multi_failure_error_info,
                                        appendFormNumbers(successFormNumberList), appendFormNumbers(failedFormNumberList));
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, true,
                                        failedMessageContent, null, null, false, MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                                else if( successFormNumberList.size() > 1 )
                                {
                                    String failedMessageContent = getString(R.string.messaging_syn_multi_form_template_multi_success_multi_failure_error_info,
                                        appendFormNumbers(successFormNumberList), appendFormNumbers(failedFormNumberList));
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, true,
                                        failedMessageContent, null, null, false, MESSAGE_CONFIRM_SYNC_FORM_TEMPLATE_FAILED_REQUEST_CODE);
                                }
                            }
                        }
                    }
                    else
                    {
                        // data must be an Integer response code here, or the cast throws
                        // ClassCastException; the retry and cancel screen uses the network request
                        // code, so OK syncs again.
                        int retCode = (Integer)data; // Get return code.
                        String messageContent = HttpIgnitionErrors.getErrorMessageByResponseCode(retCode);
                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, false, messageContent,
                                getString(R.string.btn_retry),
                                getString(R.string.btn_cancel),
                                false, SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE);
                    }
                }
                else if( workerAction.equals("com.dorderix.messaging.worker.network.not.available") )
                {
                    // Same handling as an unsuccessful sync: data must be an Integer, and OK on
                    // the retry screen reruns syncFormTemplates.
                    int retCode = (Integer)data; // Get return code.
                    String messageContent = HttpIgnitionErrors.getErrorMessageByResponseCode(retCode);
                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, false, messageContent, getString(R.string.btn_retry),
                            getString(R.string.btn_cancel), false,
                            SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE_REQUEST_CODE);
                }
            }
            return 0;
        }
    };

    /** Append form number string into form number list string. **/
    private String appendFormNumbers(List<String> formNumberList)
    {
        // Adds ", " before every item except the first: ["A", "B", "C"] gives "A, B, C", and an
        // empty list gives an empty string.
        StringBuilder formNumbers = new StringBuilder();
        for( String formNumber : formNumberList )
        {
            if( formNumbers.length() != 0 )
            {
                formNumbers.append(", ");
            }
            formNumbers.append(formNumber);
        }
        return formNumbers.toString();
    }

    /**
     * Used after a failed or partial sync: only templates now present and manual are offered, and
     * missing ones are dropped without another sync. Both outer and inner failure paths end in the
     * same no-form alert.
     */
    protected void startReplyTemplate()
    {
        if( null == mActivity )
        {
            return;
        }
        if( (null != mSelectedActivityReplyForms) && (mSelectedActivityReplyForms.size() > 0)
            && hasManualReplyForm(mSelectedActivityReplyForms) )
        {
            IMessaging messengingAPI = Container.getInstance().resolve(IMessaging.class);
            List<Long> formSIDList = new ArrayList<Long>();
            List<String> formNumberList = new ArrayList<String>();
            for( int i = 0; i < mSelectedActivityReplyForms.size(); i ++ )
            {
                long formSID = mSelectedActivityReplyForms.get(i);
                // Make sure reply form message is not a schedule form  template or automated form template.
                IFormTemplate formTemplate = messengingAPI.getFormTemplate(formSID, LoginApplication.getInstance().getDriverId());
                if( (formTemplate != null) && (!formTemplate.isScheduledStop()) && (!formTemplate.isAutomatedForm()) )
                {
                    formSIDList.add(formSID);
                    formNumberList.add(formTemplate.getFormNumber());
                }
            }

            if( formSIDList.size() == 1 )
            {
                startReplyOneForm(formSIDList.get(0));
            }
            else if( formSIDList.size() > 1 )
            {
            	startReplyMultiForms(formNumberList);
            }
            else
            {
                startDialogBox(getString(R.string.trip_activity_conduct_activity_dialog_title),
                        getString(R.string.trip_activity_have_no_form_message_to_reply_dialog_content),
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                mDialogType = ALERT_DIALOG_TYPE_NOT_EXIST_FORM;
            }
        }
        else
        {
            startDialogBox(getString(R.string.trip_activity_conduct_activity_dialog_title),
                    getString(R.string.trip_activity_have_no_form_message_to_reply_dialog_content),
                    IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
            mDialogType = ALERT_DIALOG_TYPE_NOT_EXIST_FORM;
        }
    }

    /**
     * The messaging API builds the reply intent from the activity and form SID; its result comes
     * back under REPLY_ACTIVITY_FORM_REQUEST_CODE and is passed on as this screen's result.
     */
    private void startReplyOneForm(long formMessageID)
    {
        if( null == mActivity )
        {
            return;
        }
        IMessaging messagingAPI = Container.getInstance().resolve(IMessaging.class);
        Intent replyFormIntent = messagingAPI.getReplyOneFormIntent(this, mActivity, formMessageID, true);
        startActivityForResult(replyFormIntent, REPLY_ACTIVITY_FORM_REQUEST_CODE);
    }

    /**
     * Takes form numbers, not SIDs, and needs a non-null mActivity, which its callers check first.
     * Unplanned activities pass the object and their UUID; planned ones pass null and the SID as
     * text, e.g. SID 42 gives "42".
     */
    private void startReplyMultiForms(List<String> formReplyList)
    {
    	String activityUuid = "";
        if(mActivity.isUnPlannedActivity()){
        	activityUuid = mActivity.getActivityUUID();
        }else{
        	activityUuid = "" + mActivity.getSID();
        }
    	TripApplication.getInstance().startReplyTemplateListActivity(this, REPLY_ACTIVITY_FORM_REQUEST_CODE, null, 
    			mActivity.isUnPlannedActivity() ? mActivity : null, 
    			activityUuid, //UUID if unplanned activity, SID if planned activity
    			!mActivity.isUnPlannedActivity(), 
    			formReplyList);
    }

    /**
     * Entry point for the reply choice. Without a usable or syncable template the activity is
     * saved and the screen finishes; otherwise the list is split into missing SIDs, usable
     * templates, and scheduled-stop or automated ones that are ignored.
     */
    protected void startReplyForms()
    {
        if( null == mActivity )
        {
            return;
        }
        if( (null == mSelectedActivityReplyForms) || mSelectedActivityReplyForms.isEmpty()
            || !hasManualOrSyncReplyForm(mSelectedActivityReplyForms) )
        {
        	startSaveActivityInfoToHost();
            finishUpdateActivityInfo();
        }
        else
        {
            IMessaging messengingAPI = Container.getInstance().resolve(IMessaging.class);
            // Cleared so SIDs from an earlier attempt are not synced again.
            mNotExistFormIdList.clear();
            List<Long> formMessageIDList = new ArrayList<Long>();
            List<String> formNumberList = new ArrayList<String>();
            for( int i = 0; i < mSelectedActivityReplyForms.size(); i ++ )
            {
                long formSID = mSelectedActivityReplyForms.get(i);
                IFormTemplate formTemplate = messengingAPI.getFormTemplate(formSID, LoginApplication.getInstance().getDriverId());
                if( formTemplate == null )
                {
                    mNotExistFormIdList.add(formSID);
                }
                else
                {
                    // Make sure reply form message is not a schedule form  template or automated form template.
                    if( formTemplate.isScheduledStop() || formTemplate.isAutomatedForm() )
                    {
                        // do nothing.
                    }
                    else
                    {
                        formMessageIDList.add(formSID);
                        formNumberList.add(formTemplate.getFormNumber());
                    }
                }
            }

            // With a single SID the outcomes are exclusive: missing starts a sync and returns,
            // usable opens the reply directly, anything else is only logged.
            if( mSelectedActivityReplyForms.size() == 1 )
            {
                if( !mNotExistFormIdList.isEmpty() )
                {
                    mIsCheckFormTemplate = true;
                    syncFormTemplates();
                    return;
                }
                else if( formMessageIDList.size() > 0 )
                {
                    startReplyOneForm(formMessageIDList.get(0));
                }
                else
                {
                    // Nothing opens and no result is set, so the user stays on this screen.
                    SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Can not found the template to reply the activity.", null);
                }
            }
            else
            {
                // Missing message templates are synced first; replying waits until the sync is done.
                if( !mNotExistFormIdList.isEmpty() )
                {
                    // Example: [10 usable, 11 missing] syncs 11 first; after a full success
                    // onActivityResult checks both again and opens the template list for the two.
                    mIsCheckFormTemplate = true;
                    syncFormTemplates();
                }
                else if( !formMessageIDList.isEmpty() )
                {
                    if( formMessageIDList.size() == 1 )
                    {
                        startReplyOneForm(formMessageIDList.get(0));
                    }
                    else
                    {
                    	startReplyMultiForms(formNumberList);
                    }
                }
                else
                {
                    SysLog.warn(SysLog.SL_MODULE_TRIP, LOG_TAG, "Can not found the template to reply the activity.", null);
                }
            }
        }
    }
    
    /**
     * Requires a non-null mActivity. An existing activity returns at once; a new one is added to
     * its stop and then sent with the trip ID, the stop's unplanned UUID, the planned flag and the
     * activity ID, so the stop and its trip must be non-null.
     */
    protected void startSaveActivityInfoToHost(){
    	// 1. If activity new--> Add activity to stop as user activity
    	if( !mActivity.isNewActivity() )
    	{
    		return;
    	}
    	TripApplication.getInstance().addActivityToRouteStop(mActivity, mActivity.getStop());
    	
    	// 2. Send the new activity info with the route update. 
    	UpdateActivityInfoWorker updateActivityWorker = new UpdateActivityInfoWorker(null,  
    			mActivity.getStop().getTrip().getID(), 
    			mActivity.getStop().getUnplannedUUID(),
    			!mActivity.isUnPlannedActivity(),
    			mActivity.getID(),
    			false);
        updateActivityWorker.execute();
    }
    
    /**
     * Puts mActivity under ACTION_ADD_NEW_ACTIVITY, sets RESULT_OK and finishes; the result
     * reports OK whether or not anything was saved.
     */
    private void finishUpdateActivityInfo(){
    	Intent intent = new Intent();
        intent.putExtra(ConductActivityBaseActivity.ACTION_ADD_NEW_ACTIVITY, mActivity);
        setResult(RESULT_OK, intent);
        finish();
    }
}
