/*
 * Shows the logged-in driver's RPC-function messages for one message box at a time (inbox, outbox
 * or sent), with a spinner to switch boxes. Picking a spinner entry and resuming the screen both
 * go through getMessageListByBox and setMessageList, which convert the messages to
 * OptionListItems, bind a new adapter and refresh the per-box counts in the spinner labels.
 * Tapping a row stores the message in mSelectedMessage, which startMessageViewScreen,
 * syncFormTemplate and the mFeedBack sink all read later. When a form message has no locally
 * stored template, a sync worker runs behind a wait screen, and its feedback opens confirm
 * screens. Their request codes come back through onActivityResult to open the message or retry the
 * sync. The current box value is saved and restored across recreation.
 */
package com.pelrarel.ignition.application.diagnostic.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.common.MessagingBoxFilterItem;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.diagnostic.FormRPCManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Screen that lists RPC messages per message box and opens them, syncing a missing form template
 * first when needed.
 */
public class RPCMessageInboxActivity extends TitleBarActivity
{
    public static final String MESSAGING_CURRENT_BOX_TYPE = "com.dorderix.messaging.view.MESSAGING_CURRENT_BOX_TYPE";
    public static final String LOG_TAG = RPCMessageInboxActivity.class.getSimpleName();
    /**
     * Created once per class load and passed both to showWaitScreen and to finishView, so the
     * feedback sink closes the same wait screen that syncFormTemplate opened.
     */
    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();
    /**
     * Request code given to the success confirm screen for a plain form template; onActivityResult
     * then opens the selected message.
     */
    private static final int REQUEST_CODE_SYNC_FORM_TEMPLATE = 2;
    /**
     * Request code given to the retry/cancel error screens; onActivityResult then starts the sync
     * again, but only when the result is RESULT_OK.
     */
    private static final int REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE = 3;
    private ArrayAdapter<MessagingBoxFilterItem> mMessagingBoxFilterAdapter;
    /**
     * Backing list of the spinner adapter. Items are changed in place and then
     * notifyDataSetChanged is called, so the adapter must keep wrapping this same list instance.
     */
    private final List<MessagingBoxFilterItem> mMessagingBoxFilterItems = new ArrayList<MessagingBoxFilterItem>();
    private ListView mMessageListView;
    /**
     * Set only by a row click. The sync and feedback paths cast it to IFormMessage and use it
     * without a null check, so they rely on a click having happened first.
     */
    private IMessage mSelectedMessage;
    private ListAdapter mAdapter;
    private LinearLayout mNoMessagesTextView;
    /**
     * Holds the same items the current adapter shows, so a click position indexes straight into
     * it. Every setMessageList call replaces it.
     */
    private List<OptionListItem> mMessageOptionListItemList;
    /**
     * Despite the name, this holds the message box passed to the messaging queries, not a string
     * resource id. It starts at the inbox value and is saved and restored across recreation.
     */
    private int mCurrentFilterTypeStringId = 268435457;

    @Override
    protected void onCreate(Bundle aSavedInstanceState)
    {
        super.onCreate(aSavedInstanceState);
        // The layout must be set before initListView and initBoxFilterList look up their views.
        setContentView(R.layout.messaging_box_list_activity);
        initTitleBar(true, getString(R.string.messaging_inbox), null);

        // Must run before anything calls setMessageList, which dereferences the list view and the
        // empty-state view.
        initListView();

        // Define the filter options
        initBoxFilterList();
        // The inbox entry (id 0) is added first, so it sits at spinner position 0.
        updateFilterItems();
    }

    @Override
    protected void onResume()
    {
        // Reloading here, rather than only in onCreate, refreshes the list and counts after
        // returning from the message view. It also loads the box that onRestoreInstanceState
        // restored, since that callback runs before onResume.
        setMessageList(getMessageListByBox(mCurrentFilterTypeStringId));
        super.onResume();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        // Ends the screen directly instead of relying on the default back handling.
        finish();
    }
    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            case REQUEST_CODE_SYNC_FORM_TEMPLATE:
                // Any result code opens the message here, because the template was already synced
                // when this confirm screen was shown.
                startMessageViewScreen();
                break;
            case REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE:
                // Cancel or any other result leaves the list as it is. Only OK repeats the sync
                // for the same selected message.
                if (resultCode == Activity.RESULT_OK)
                {
                    syncFormTemplate();
                }
                break;
            default:
                //do nothing
                break;
        }
    }
    /**
     * Update the list with the current message amount
     */
    private void updateFilterItems()
    {
        // Spinner ids 0, 4 and 5 must match the cases in onItemSelected, and each count uses the
        // same message box that case loads. notifyDataSetChanged below needs the adapter, so
        // initBoxFilterList must run before this method and before setMessageList.
        addOrUpdateMessagingBoxFilterItem(0, "", R.string.messaging_inbox, getMessageAmountByBox(268435457));
        addOrUpdateMessagingBoxFilterItem(4, "", R.string.messaging_outbox, getMessageAmountByBox(268435472));
        addOrUpdateMessagingBoxFilterItem(5, "", R.string.messaging_sent_messages, getMessageAmountByBox(268435473));

        // A single notify after all three updates redraws the spinner labels with the new counts.
        mMessagingBoxFilterAdapter.notifyDataSetChanged();
    }

    /**
     * Create or update an entry in the MessaingBoxFilterItem list
     */
    private void addOrUpdateMessagingBoxFilterItem(int aId, String aBoxName, int aBoxNameStringId, int aMessageAmount)
    {
        // Every caller passes an empty prefix, so the label is just the resource string.
        String boxName = aBoxName + getString(aBoxNameStringId);

        // A zero count leaves the label bare. For example, a label "X" with 3 messages becomes "X
        // (3)".
        if (aMessageAmount != 0)
        {
            boxName = boxName + " (" + aMessageAmount + ")";
        }

        MessagingBoxFilterItem filterItem = null;
        // Linear search that stops at the first item with a matching id. Ids stay unique because a
        // new item is added only when no match is found.
        for (int idx = 0; (idx < mMessagingBoxFilterItems.size()) && (filterItem == null); ++idx)
        {
            filterItem = mMessagingBoxFilterItems.get(idx);
            if (filterItem.getId() != aId)
            {
                filterItem = null;
            }
        }

        if (filterItem != null)
        {
            // Updating the existing item instead of adding another keeps the spinner's item count
            // and selected position stable across refreshes.
            filterItem.setDisplayString(boxName);
        }
        else
        {
            mMessagingBoxFilterItems.add(new MessagingBoxFilterItem(aId, boxName));
        }
    }

    /**
     * Initializes the filter button
     */
    private void initBoxFilterList()
    {
        // Hide the create button
        ImageButton createMessageButton = (ImageButton) findViewById(R.id.messaging_create_message_button);
        // INVISIBLE rather than GONE, so the button still takes up its space in the layout.
        createMessageButton.setVisibility(View.INVISIBLE);

        Spinner filterSpinner = (Spinner) findViewById(R.id.messaging_box_filter_spinner);
        mMessagingBoxFilterAdapter = new ArrayAdapter<MessagingBoxFilterItem>(this, R.layout.simple_spinner_item, mMessagingBoxFilterItems);
        mMessagingBoxFilterAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        filterSpinner.setAdapter(mMessagingBoxFilterAdapter);
        filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            public void onItemSelected(AdapterView<?> aParent, View aView, int aPos, long aId)
            {
                // The switch uses the item's own id, not its position, so the cases below do not
                // depend on the order in which items were added.
                MessagingBoxFilterItem selectedFilterItem = (MessagingBoxFilterItem) aParent.getItemAtPosition(aPos);
                // Ids other than 0, 4 and 5 fall through with no change to the list or the stored
                // box.
                switch (selectedFilterItem.getId())
                {
                    case 0:
                    {
                        // The box is stored before loading so that onResume and
                        // onSaveInstanceState use the box the user last picked.
                        mCurrentFilterTypeStringId = 268435457;
                        setMessageList(getMessageListByBox(268435457));
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_inbox));
                        break;
                    }
                    case 4:
                    {
                        mCurrentFilterTypeStringId = 268435472;
                        setMessageList(getMessageListByBox(268435472));
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_outbox));
                        break;
                    }
                    case 5:
                    {
                        mCurrentFilterTypeStringId = 268435473;
                        setMessageList(getMessageListByBox(268435473));
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_sent_messages));
                        break;
                    }
                }
            }

            // Nothing selected keeps the current box and list.
            public void onNothingSelected(AdapterView<?> aParent)
            {
            }
        });
    }

    /**
     * Get messages by messaging box type.
     *
     * @param aMessageBox the message box to be retrieved
     * @return List of IMessage
     */
    private List<IMessage> getMessageListByBox(int aMessageBox)
    {
        // Filters by box, by the RPC function type and by the current driver id. The same three
        // filters are used for the counts.
        return Container.getInstance().resolve(IMessaging.class).getMessagesByFunctionType(aMessageBox, IMessage.FUNCTION_TYPE_RPC, LoginApplication.getInstance().getDriverId());
    }

    /**
     * Get message amount by box type.
     *
     * @param aMessageBox the message box to be counted
     * @return amount
     */
    private int getMessageAmountByBox(int aMessageBox)
    {
        // Uses the same arguments as getMessageListByBox, so a spinner count matches the number of
        // rows that box shows.
        return Container.getInstance().resolve(IMessaging.class).getMessagesAmountByFunctionType(aMessageBox, IMessage.FUNCTION_TYPE_RPC, LoginApplication.getInstance().getDriverId());
    }

    /**
     * Initiate the list UI.
     */
    private void initListView()
    {
        mMessageListView = (ListView) findViewById(R.id.messaging_box_message_list);
        mNoMessagesTextView = (LinearLayout) findViewById(R.id.messaging_box_no_messages);
    }

    /**
     * Sets the adapter on the listview.
     *
     * @param messageList is the list of messages to be shown on the List View
     */
    private void setMessageList(List<IMessage> messageList)
    {
        // Logs each loaded message at verbose level. This loop iterates the list without a null
        // check.
        for (IMessage message : messageList)
        {
            Logger.get().v(LOG_TAG, message.toString());
        }


        // Show the empty view when there are no messages
        if (!messageList.isEmpty())
        {
            mNoMessagesTextView.setVisibility(View.GONE);
        }
        else
        {
            mNoMessagesTextView.setVisibility(View.VISIBLE);
        }

        // The field is replaced before the adapter is built, so the adapter and the click handler
        // work on the same list.
        mMessageOptionListItemList = toOptionListItemList(messageList);
        // Each load builds a new adapter from IMessaging instead of refilling the old one.
        mAdapter = Container.getInstance().resolve(IMessaging.class).getNewMessageListAdapter(RPCMessageInboxActivity.this, mMessageOptionListItemList);


        mMessageListView.setAdapter(mAdapter);
        // Because a non-null list is passed, setMessageListView does not reload from storage. It
        // uses the field assigned above.
        setMessageListView(mMessageOptionListItemList);

        // Every list load also recounts all three boxes, so labels stay current after messages are
        // read or moved.
        updateFilterItems();
        // The listener is installed again on each load. It reads the fields at click time, so it
        // always works on the latest list.
        mMessageListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Ignores clicks on any row position past the end of the option list.
                if (position >= mMessageOptionListItemList.size())
                {
                    return;
                }
                mSelectedMessage = (IMessage) mMessageOptionListItemList.get(position).getData();
                // Type 2 is handled as a form message and cast to IFormMessage. Every other type
                // opens directly.
                if (mSelectedMessage.getMessageType() == 2)
                {
                    IFormTemplate messageTemplate = ((IFormMessage) mSelectedMessage).getFormTemplate();
                    // A message with no template reference is treated the same as a template that
                    // is missing from storage: both lead to a sync.
                    IFormTemplate formTemplate = messageTemplate == null ? null : Container.getInstance().resolve(IMessaging.class).getFormTemplate(messageTemplate.getFormTemplateId(), LoginApplication.getInstance().getDriverId());
                    if (formTemplate == null)
                    {
                        // The result arrives later in mFeedBack. The message is opened only after
                        // that sync finishes.
                        syncFormTemplate();
                    }
                    else
                    {
                        startMessageViewScreen();
                    }
                }
                else
                {
                    startMessageViewScreen();
                }
            }
        });
    }

    /**
     * Starts view message activity.
     */
    private void startMessageViewScreen()
    {
        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
        // The message is passed to readMessage before the view intent is built from its id.
        messaging.readMessage(mSelectedMessage);
        Logger.get().v("MessagingBoxListActivity", mSelectedMessage.getMessageTitle());
        startActivity(messaging.getMessageViewIntent(this, mSelectedMessage.getMessageId()));
    }

    /**
     * Sync FormTemplate
     */
    private void syncFormTemplate()
    {
        List<IFormTemplateHandle> formTemplateHandleList = new ArrayList<IFormTemplateHandle>();
        FormTemplateHandle formTemplateHandle = new FormTemplateHandle();
        // When the message has no template, the handle is sent without a sid.
        IFormTemplate formTemplate = ((IFormMessage) mSelectedMessage).getFormTemplate();
        if (formTemplate != null)
        {
            formTemplateHandle.setSid(formTemplate.getFormTemplateId());
        }
        formTemplateHandleList.add(formTemplateHandle);

        // Start the form template sync
        String driverId = LoginApplication.getInstance().getDriverId();

        // The worker reports back through mFeedBack. The wait screen shown next stays up until the
        // sink calls finishView with the same id.
        Container.getInstance().resolve(IMessaging.class).getSynFormTemplateWorker(mFeedBack, driverId, formTemplateHandleList).execute();
        showWaitScreen(getString(R.string.messaging_syn_form_template_wait_msg), WAIT_SCREEN_VIEW_ID);
    }

    /**
     * The messaging view feedback sink.
     */
    private IFeedbackSink mFeedBack = new IFeedbackSink()
    {
        @Override
        public int processFeedback(int aCode, String aInfo, boolean aIsSuccess, Object aExtraData)
        {
            // The wait screen closes first for every feedback code, including codes this sink
            // otherwise ignores.
            AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);
            // Only codes 4 and 6 lead to a confirm screen. Any other code just closes the wait
            // screen and returns.
            if (aCode == 4 || aCode == 6) // this could be one of the exits for error.
            {
                if (aInfo.equals("com.dorderix.messaging.worker.success"))
                {
                    // A success-info report with aIsSuccess false is treated as a failed request.
                    // aExtraData is cast to an Integer response code for the error text.
                    if (aIsSuccess)
                    {
                        IMessaging messaging = Container.getInstance().resolve(IMessaging.class);
                        // The template is loaded again from storage, now that the sync has stored
                        // it.
                        IFormTemplate formTemplateHandle = messaging.getTemplateFromMessage((IFormMessage) mSelectedMessage, LoginApplication.getInstance().getDriverId());
                        if (formTemplateHandle != null)
                        {
                            // An automatic reply is sent only when the message has no valid reply
                            // time yet and the template has at least one reply form.
                            if (!IgnitionGlobals.isValidTime(mSelectedMessage.getReplyTime()) && formTemplateHandle.getReplyForms() != null && !formTemplateHandle.getReplyForms().isEmpty())
                            {
                                messaging.parseFormTemplate(formTemplateHandle);

                                // The template body is cleared before the template is attached to
                                // the message and passed to the reply worker.
                                formTemplateHandle.setTemplateBody(null);
                                ((IFormMessage) mSelectedMessage).setFormTemplate(formTemplateHandle);

                                // This worker gets a null feedback sink, so no result comes back
                                // to this screen.
                                messaging.getReplyAutomaticFormMessageWorker(null, mSelectedMessage, null, formTemplateHandle.getReplyForms()).execute();
                            }

                            // Automated and scheduled-stop templates get a success screen with
                            // request code 0. That code matches no case in onActivityResult, so
                            // the message is not opened.
                            if (formTemplateHandle.isAutomatedForm())
                            {
                                startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true, getString(R.string.messaging_syn_form_template_success_info),
                                        null, null, false, 0);
                            }
                            else if (formTemplateHandle.isScheduledStop())
                            {
                                startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true, getString(R.string.messaging_syn_form_template_success_info),
                                        null, null, false, 0);
                            }
                            else if ("Sys_1000".equals(formTemplateHandle.getFormNumber()))
                            {
                                // Sys_1000 messages are not opened. They are loaded, given
                                // the RPC function type and the form title as body, saved, and then
                                // passed to FormRPCManager.
                                startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true, getString(R.string.messaging_syn_form_template_success_info),
                                        null, null, false, 0);

                                messaging.getFormMessageData((IFormMessage) mSelectedMessage);
                                mSelectedMessage.setFunctionType(IMessage.FUNCTION_TYPE_RPC);
                                mSelectedMessage.setMessageBody(formTemplateHandle.getFormTitle());
                                messaging.update(mSelectedMessage);

                                // The message is handed to FormRPCManager after the update, so it
                                // gets the saved RPC function type and body.
                                FormRPCManager.getInstance().processFormRPC((IFormMessage) mSelectedMessage);
                            }
                            else
                            {
                                // Only this branch uses REQUEST_CODE_SYNC_FORM_TEMPLATE, so
                                // ordinary form templates are the only ones opened after a sync.
                                startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true, getString(R.string.messaging_syn_form_template_success_info),
                                        null, null, false, REQUEST_CODE_SYNC_FORM_TEMPLATE);
                            }
                        }
                        else
                        {
                            // The sync reported success, but no template could be loaded for the
                            // message. Request code 0 means nothing follows.
                            startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, true, getString(R.string.messaging_syn_form_template_error_info),
                                    null, null, false, 0);
                        }
                    }
                    else
                    {
                        // Retry and cancel buttons. With this request code, Retry (RESULT_OK) runs
                        // syncFormTemplate again for the same selected message.
                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, false, HttpIgnitionErrors.getErrorMessageByResponseCode((Integer) aExtraData),
                                getString(R.string.btn_retry),
                                getString(R.string.btn_cancel), false, REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE);
                    }
                }
                else if (aInfo.equals("com.dorderix.messaging.worker.network.not.available"))
                {
                    // A network-unavailable report shows the same retry screen, using the response
                    // code carried in aExtraData.
                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, false, HttpIgnitionErrors.getErrorMessageByResponseCode((Integer) aExtraData),
                            getString(R.string.btn_retry),
                            getString(R.string.btn_cancel), false, REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE);
                }
            }
            // The same value is returned on every path.
            return 0;
        }
    };

    /**
     * Updates the list view with the given message list.
     *
     * @param messageList is a list of OptionListItem
     */
    private void setMessageListView(List<OptionListItem> messageList)
    {
        // A null argument reloads from the message box 268435473 rather than the current
        // box; with a non-null argument, the field set by the caller is used.
        if (messageList == null)
        {
            List<IMessage> messageListTemp = getMessageListByBox(268435473);
            mMessageOptionListItemList = toOptionListItemList(messageListTemp);
        }

        // Null and empty are both shown with the empty-state view.
        if (mMessageOptionListItemList == null || mMessageOptionListItemList.isEmpty())
        {
            mNoMessagesTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mNoMessagesTextView.setVisibility(View.GONE);
        }

        // Hands the list to the adapter through IMessaging rather than through the adapter
        // directly.
        Container.getInstance().resolve(IMessaging.class).setMessageList(mAdapter, mMessageOptionListItemList);
    }

    
    // Converts an IMessage list to a list of OptionListItems.
    private List<OptionListItem> toOptionListItemList(List<IMessage> messageList)
    {
        // Always returns a list, empty for null or empty input, so callers can check isEmpty
        // without a null check.
        List<OptionListItem> optionListItemList = new ArrayList<OptionListItem>();
        
        if (messageList != null && !messageList.isEmpty())
        {
            for (int i = 0; i < messageList.size(); i++)
            {
                IMessage message = messageList.get(i);
                // The item id is the message's index, and the message body is the display text.
                // For example, the third message gets id 2 and carries the IMessage as its data.
                OptionListItem optionListItem = new OptionListItem(i, message.getMessageBody(), message, IMessage.class);
                // Every item starts unchecked.
                optionListItem.setChecked(false);
                optionListItemList.add(optionListItem);
            }
        }
        return optionListItemList;
    }
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Saves the current message box so the same box reloads after recreation.
        if (outState != null)
        {
            // Stored under MESSAGING_CURRENT_BOX_TYPE, the key onRestoreInstanceState reads.
            outState.putInt(MESSAGING_CURRENT_BOX_TYPE, mCurrentFilterTypeStringId);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null)
        {
            // Falls back to the inbox value when the key is absent, matching the field's initial
            // value.
            mCurrentFilterTypeStringId = savedInstanceState.getInt(MESSAGING_CURRENT_BOX_TYPE, 268435457);
        }
    }

    /**
     * Returns the string resource id for a box value. The mapping matches the titles
     * onItemSelected sets for the outbox and sent values.
     */
    private int getBoxNameByBoxType(int aBoxType)
    {
        // Any message box other than the outbox and sent values maps to the inbox name.
        switch (aBoxType)
        {
            case 268435472:
                return R.string.messaging_outbox;
            case 268435473:
                return R.string.messaging_sent_messages;
        }
        return R.string.messaging_inbox;
    }
}
