/*
 * Shows a list of stop activity types and turns the driver's choice into a new ActivityDetail for
 * the stop passed in the intent. init() builds the list in a fixed order: first the built-in type
 * names from resources, then the saved custom activities sorted without regard to case, then a
 * Delay entry when delay is available. didClickItemAtPosition() creates the activity, picks its
 * reply form IDs, filters the automated arrival forms into mAutoArrivalReplyForms, and then asks
 * for confirmation, opens reply forms or shows the new-activity dialog. Results from launched
 * screens return through processExtraActivityResult(), which mostly sends the filtered automated
 * forms via setResultOK() and finishes with the activity as the result extra.
 */
package com.pelrarel.ignition.application.trip.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.collection.LongSparseArray;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripManager;
import com.pelrarel.ignition.application.trip.entity.ActivityDetail;
import com.pelrarel.ignition.application.trip.entity.CustomActivity;
import com.pelrarel.ignition.application.trip.entity.StopDetail;
import com.pelrarel.ignition.application.trip.utils.TripDatabaseHelper;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.TripModule;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Activity to show a list of activity types.
 * Users can select a activity type and add the selected activity to the stop.
 */
public class StopActivityTypeSelectActivity extends ConductActivityBaseActivity 
{

    /**
     * Intent extra key for the StopDetail that init() reads into mStop; the stop is read only from
     * this key.
     */
    public static final String DEPEND_UNPLANNED_STOP_KEY = "com.pelrarel.ignition.application.trip.view.DID_ADD_NEW_ACTIVITY_REPONSE_KEY";
	private ListView mActivityTypeListView;
	private ArrayAdapter<String> mAdapter;
	/**
	 * Automated reply forms chosen by setAutoReplyForms() for the current selection;
	 * sendAutoForms() empties it each time, so they are sent at most once per result.
	 */
	private List<IFormTemplate> mAutoArrivalReplyForms = new ArrayList<IFormTemplate>();
	/**
	 * Maps each custom activity SID to its name, filled in init(), so a clicked custom name can be
	 * turned back into its SID.
	 */
	LongSparseArray<String> mUndeletedCustomActivitySidsAndNamesMap;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stop_activity_type_select_activity);
		initTitleBar(false, getString(R.string.trip_stop_activity_type_select_title), null);
		mUndeletedCustomActivitySidsAndNamesMap = new LongSparseArray<String>();
		init();
	}

	/**
	 * Handles results of screens started from here, by request code. Returning false leaves the
	 * request unhandled here; branches that break reach finish() at the end, while branches that
	 * return true keep this screen open.
	 */
	@Override
	protected boolean processExtraActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 1:
				// A new activity, or one whose selected reply forms include a manual form, is not
				// finished here, and the request is reported as unhandled.
				if (mActivity.isNewActivity()
						|| (mSelectedActivityReplyForms != null && !mSelectedActivityReplyForms.isEmpty() && hasManualReplyForm(mSelectedActivityReplyForms)))
				{
					return false;
				}
				else
				{
					// Otherwise the activity is returned directly, after setResultOK() sends any
					// pending automated forms.
					Intent intent = new Intent();
					intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", mActivity);
					setResultOK(intent);
				}

				break;
			case 2:
				// Same test as request 1, but here the reply template is opened and the screen
				// stays open to wait for it.
				if (mActivity.isNewActivity()
						|| (mSelectedActivityReplyForms != null && !mSelectedActivityReplyForms.isEmpty() && hasManualReplyForm(mSelectedActivityReplyForms)))
				{
					startReplyTemplate();
					return true;
				}
				else
				{
					Intent intent = new Intent();
					intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", mActivity);
					setResultOK(intent);
				}
				break;
			case 3:
				// On success form templates are synced and the screen waits instead of finishing;
				// a failure breaks and finishes.
				if (resultCode == RESULT_OK)
				{
					syncFormTemplates();
					return true;
				}
				break;
			case 6:
				// A successful result that carries data is passed through after adopting the
				// activity it holds, if any; a failed result or missing data falls through to case
				// 5.
				if (resultCode == RESULT_OK && data != null)
				{
					ActivityDetail activity = (ActivityDetail) data.getSerializableExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY");
					if (activity != null)
					{
						mActivity = activity;
					}

					setResultOK(data);
					break;
				}
				// Otherwise handled the same way as request code 5.
			case 5:
				// Ensures an Intent exists to carry the activity, so even a null result returns
				// the current activity.
				if (data == null)
				{
                    data = new Intent();
                }
                else
                {
                    ActivityDetail activity = (ActivityDetail) data.getSerializableExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY");
                    if (activity != null)
                    {
                        mActivity = activity;
                    }
                }
                // The extra is overwritten with mActivity, which by now is the returned activity
                // if one came back.
                data.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", mActivity);
                setResultOK(data);
                break;
			// Returns the activity built here regardless of what the launched screen reported.
			case 7:
				// ignore result code.
				Intent intent = new Intent();
				intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", mActivity);
				setResultOK(intent);
				break;
			case 8:
				// On success the activity info is saved to the host and the screen stays open;
				// otherwise the incoming data is returned as the result.
				if (resultCode == RESULT_OK)
				{
					startSaveActivityInfoToHost();
					return true;
				}
				else
				{
					setResultOK(data);
				}
				break;
			case 9:
				// Delay screen result: success is passed on with setResult directly, so no
				// automated forms are sent; a cancel keeps this list open for another choice.
				if (resultCode == RESULT_OK)
				{
					setResult(RESULT_OK, data);
				}
				else
				{
					return true;
				}
				break;
			default:
				return false;
		}

		// Reached only by branches that break out of the switch.
		finish();
		return true;
	}

	/**
	 * Builds the list shown to the driver; the order of entries here fixes the positions that
	 * didClickItemAtPosition() maps to activity types.
	 */
	private void init()
	{
		mStop = (StopDetail) getIntent().getSerializableExtra(DEPEND_UNPLANNED_STOP_KEY);
		List<String> activityTypes = new ArrayList<String>();
		String[] allActivityTypes = getResources().getStringArray(R.array.trip_stop_activity_types);
		for (String type : allActivityTypes)
		{
			activityTypes.add(type);
		}
		
		// Delay is left out here and added as its own final entry below, only when available.
		List<CustomActivity> customActivityList = TripDatabaseHelper.getInstance().getCustomActivityExceptDelayList();
		List<String> allCustomActivityTypes = new ArrayList<String>();
		for (CustomActivity customActivity : customActivityList)
		{
			allCustomActivityTypes.add(customActivity.getCustomActivityName());
			// The same names are recorded by SID for the reverse lookup on click.
			mUndeletedCustomActivitySidsAndNamesMap.put(customActivity.getCustomActivitySID(), customActivity.getCustomActivityName());
		}
		
		//sort the custom activity type order by dictionary
		for (int i = 0; i < allCustomActivityTypes.size(); i++)
		{
			// Insertion sort: each new element is swapped backward while it compares smaller in
			// upper case, e.g. [b, A, c] becomes [A, b, c]; Locale.US keeps the upper-casing
			// independent of the device locale.
			for (int j = i; j > 0; j--)
			{
				String current = allCustomActivityTypes.get(j);
				String prev = allCustomActivityTypes.get(j - 1);
				if (current.toUpperCase(Locale.US).compareTo(prev.toUpperCase(Locale.US)) < 0)
				{
					allCustomActivityTypes.set(j, prev);
					allCustomActivityTypes.set(j - 1, current);
				}
			}
		}
		
		activityTypes.addAll(allCustomActivityTypes);

		// Show the Delay item when delay is available.
		if (TripDatabaseHelper.getInstance().isDelayAvailable())
		{
			// Added last, after every custom type; it is recognised on click by its text, not its
			// position.
			activityTypes.add(getString(R.string.trip_delay));
		}

		mAdapter = new ArrayAdapter<String>(this, R.layout.trip_activity_type_select_list_item, R.id.trip_activity_type_item_text, activityTypes);
		mActivityTypeListView = (ListView) findViewById(R.id.stop_activity_type_select_list);
		mActivityTypeListView.setAdapter(mAdapter);
		// Clicks are forwarded by position, which indexes the adapter's list in the order built
		// above.
		mActivityTypeListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				didClickItemAtPosition(position);
			}
		});
	}

	/**
	 * Turns a clicked list position into a new activity on mStop and decides the next step.
	 */
	private void didClickItemAtPosition(int position)
	{
		String activityTypeText = mAdapter.getItem(position);
        // The match ignores case, so a custom activity whose name equals the Delay label is also
        // treated as Delay.
        if (activityTypeText.equalsIgnoreCase(getString(R.string.trip_delay)))
        {
            // Delay

            // Delay can not be added after the stop is completed.
            if (mStop.isComplete())
            {
                startDialogBox(
                        getString(R.string.trip_add_unplanned_activity_warning_dialog_title),
                        getString(R.string.trip_add_unplanned_activity_add_delay_to_completed_stop),
                        IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON);
                mDialogType = -7;
            }
            else
            {
                Intent intent = new Intent(this, TripDelayActivity.class);
                intent.putExtra("com.pelrarel.ignition.application.trip.view.TripDelayActivity.INTENT_KEY_STOP", mStop);
                // The delay screen's result comes back as request code 9 in
                // processExtraActivityResult().
                startActivityForResult(intent, 9);
            }
            return;
        }

		mActivity = new ActivityDetail();
        mActivity.setStop(mStop);
        // Each new activity gets a random UUID and the sequence after the stop's current count,
        // e.g. a stop with 3 activities gives sequence 4.
        mActivity.setActivityUUID(UUID.randomUUID().toString());
		mActivity.setSequence(mStop.getActivitiesCount() + 1);


		// Positions 8 and up are treated as custom activities, which relies on the resource array
		// holding exactly the eight built-in types mapped in the switch below.
		if (position >= 8)
		{
			// Finds the SID whose stored name equals the clicked text, case-sensitively;
			// LongSparseArray iterates in ascending key order, so with duplicate names the lowest
			// SID wins, and if none matches no SID is set.
			for (int i = 0; i < mUndeletedCustomActivitySidsAndNamesMap.size(); i++)
			{
				long key = mUndeletedCustomActivitySidsAndNamesMap.keyAt(i);
				String value = mUndeletedCustomActivitySidsAndNamesMap.get(key);
				if (activityTypeText.equals(value))
				{
					mActivity.setCustomActivitySID(key);
					break;
				}
			}
			mSelectedActivityReplyForms = TripManager.getInstance().getReplyFormSIDsForActivity(mActivity);
		}
		else
		{
			// add new activity
			TripModule tripModule = Config.getInstance().getTripModule();
			// Each built-in position maps to a reply form list from the trip module config and a
			// fixed activity type code.
			switch (position)
            {
                case 0: //Hook
                    mSelectedActivityReplyForms = tripModule.getHookFormFormat();
                    mActivity.setActivityType((byte) 2);
                    break;

                case 1: //Drop
                    mSelectedActivityReplyForms = tripModule.getDropFormFormat();
                    mActivity.setActivityType((byte) 3);
                    break;

                case 2: //Live Load
                    mSelectedActivityReplyForms = tripModule.getPickupFormFormat();
                    mActivity.setActivityType((byte) 6);
                    break;

                case 3: //Live Unload
                    mSelectedActivityReplyForms = tripModule.getDeliveryFormFormat();
                    mActivity.setActivityType((byte) 5);
                    break;

                case 4: //Swap
                    mSelectedActivityReplyForms = tripModule.getBackhaulFormFormat();
                    mActivity.setActivityType((byte) 8);
                    break;

                case 5: //Break
                    mSelectedActivityReplyForms = tripModule.getBreakFormFormat();
                    mActivity.setActivityType((byte) 11);
                    break;

                case 6: //Begin
                    mSelectedActivityReplyForms = tripModule.getBeginFormFormat();
                    mActivity.setActivityType((byte) 9);
                    break;

                case 7: //End
                    mSelectedActivityReplyForms = tripModule.getEndFormFormat();
                    mActivity.setActivityType((byte) 10);
                    break;

                // Any other position below 8 clears the selection and closes the screen without
                // setting a result.
                default:
                    mSelectedActivityReplyForms = null;
                    mActivity = null;
                    finish();
                    return;
            }
		}

		// Filter the schedule auto reply form.
		setAutoReplyForms(mSelectedActivityReplyForms);

        // If the host allows uploading unplanned stop activities,
        // show the new activity dialog.
        if (!Config.getInstance().getTripModule().isAllowUploadUnplannedStopActivity())
        {
            // Without upload permission, a new activity with no manual or sync reply form asks for
            // confirmation first; anything else goes straight to its reply forms.
            if (mActivity.isNewActivity()
                    && (mSelectedActivityReplyForms == null || mSelectedActivityReplyForms.isEmpty() || !hasManualOrSyncReplyForm(mSelectedActivityReplyForms)))
            {
                showCreateActivityConfirmDialog();
            }
            else
            {
                startReplyForms();
            }
        }
        else
        {
            // With upload permission, the activity gets its fields before the new-activity dialog
            // is shown.
            mActivity.setFields(TripManager.getInstance().getFieldsForActivity(mActivity));
            showNewActivityHandleDialog();
        }
	}

	@Override
	protected void onClickConfirmDialogOKButton()
	{
        // OK in the confirmation dialog syncs form templates instead of returning the activity
        // right away.
        syncFormTemplates();
	}

	@Override
	protected void onClickConfirmDialogNoButton()
	{
		// Same test as requests 1 and 2 chooses between opening the reply template and returning
		// the activity; this path calls setResult directly, so the filtered automated forms are
		// not sent.
		if (mActivity.isNewActivity()
				|| (mSelectedActivityReplyForms != null && !mSelectedActivityReplyForms.isEmpty() && hasManualReplyForm(mSelectedActivityReplyForms)))
		{
			startReplyTemplate();
		}
		else
		{
			Intent intent = new Intent();
			intent.putExtra("com.pelrarel.ignition.application.trip.view.ACTION_ADD_NEW_ACTIVITY", mActivity);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Rebuilds mAutoArrivalReplyForms from the given form IDs. It keeps only templates found for
	 * the current driver that are automated, not for scheduled stops, and triggered on StopArrival
	 * or with no trigger. The ID list must not be null.
	 */
	private void setAutoReplyForms(List<Long> replyFormSIDs)
	{
		IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
		IFormTemplate formTemplate;
		mAutoArrivalReplyForms.clear();
		for (Long templateID : replyFormSIDs)
		{
			formTemplate = messaging.getFormTemplate(templateID, LoginApplication.getInstance().getDriverId());
			// IDs with no template for this driver are skipped.
			if (formTemplate == null)
			{
				continue;
			}

			String event = formTemplate.getMessageEventTrigger();
			if (!formTemplate.isScheduledStop()
				&& formTemplate.isAutomatedForm()
				&& ("StopArrival".equals(event) || "None".equals(event)))
			{
				mAutoArrivalReplyForms.add(formTemplate);
			}
		}
	}

    /**
     * Sends pending automated forms before setting the OK result, so each caller both replies and
     * returns data in one step.
     */
    private void setResultOK(Intent data)
    {
        sendAutoForms();
        setResult(RESULT_OK, data);
    }

	private void sendAutoForms()
	{
		// Forms are replied only for unplanned activities; each template ID is recorded on the
		// activity before that template is sent.
		if (!mAutoArrivalReplyForms.isEmpty() && mActivity.isUnPlannedActivity())
		{
			IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
			for (IFormTemplate formTemplate : mAutoArrivalReplyForms)
			{
				mActivity.addRepliedFormId(formTemplate.getFormTemplateId());
				messaging.replyWithAutomatedFormTemplate(mActivity, formTemplate);
			}
		}

		// Cleared even when nothing was sent, so a later call never resends these forms.
		mAutoArrivalReplyForms.clear();
	}

	private void showCreateActivityConfirmDialog()
	{
		startDialogBox(getString(R.string.trip_activity_add_activity_confirm_dialog_title),
					   getString(R.string.trip_activity_add_activity_confirm_dialog_content),
						IBaseContract.DIALOG_COMMON_CONFIRM_TWO_BUTTON);
		mDialogType = -6;
	}

}
