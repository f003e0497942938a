/*
 * Shows the signed-in driver's messages in one list with a spinner of box filters and their
 * counts, and lets the driver open, compose, resend, sort and delete messages. Choosing a filter
 * fetches that type's list through setMessageList, which converts the messages into checkable
 * OptionListItem rows, builds a new adapter, recounts the filters and rebinds the row click
 * handler. A delete mode reuses the same list with checkboxes; setMessageListView,
 * toOptionListItemList and hasDeleteMessages apply the same rules for which messages may be
 * checked. Opening a form message whose template is missing first runs SyncFormTemplateWorker,
 * whose result comes back through mFeedBack as confirm dialogs that onActivityResult picks up by
 * request code. Most methods share mMessageOptionListItemList, mAdapter and
 * mIsDeleteLayoutVisible, so the order in which they update these fields matters.
 */
package com.dorderix.messaging.view;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorderix.common.contract.IFeedbackSink;
import com.dorderix.container.Container;
import com.dorderix.container.Logger;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.MessagingManager;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.MessageBox;
import com.dorderix.messaging.contract.MessageSendStatus;
import com.dorderix.messaging.contract.MessageType;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.contract.common.MessagingBoxFilterItem;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.contract.form.IFormMessage;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.contract.http.collector.IFormTemplateHandle;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.form.FormTemplateParser;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.adapter.MessageListAdapter;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.messaging.view.form.FormTemplateListActivity;
import com.dorderix.messaging.worker.ReplyAutomaticFormMessageWorker;
import com.dorderix.messaging.worker.SyncFormTemplateWorker;
import com.dorderix.portableioc.contract.IPortableIoC;
import com.dorderix.utility.StringUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.diagnostic.FormRPCManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.trip.TripApplication;
import com.pelrarel.ignition.application.view.AppViewHandler;
import com.pelrarel.ignition.application.view.CustomMessageDialog;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.http.HttpIgnitionErrors;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.common.module.SettingModule;
import com.pelrarel.ignition.http.collector.FormTemplateHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Filter item ids double as message list types: spinner item n shows getMessageListByType(n), and
 * type 4 is the outbox list that Send all and the failed-message delete rule test for.
 */
public class MessagingBoxListActivity extends TitleBarActivity
{
    public static final String LOG_TAG = "MessagingBoxListActivity";

    private LinearLayout mDeleteButtonsLayout;
    private Button mDeleteBtn;

    /**
     * True while the delete bar with checkboxes is shown; only displayDeleteLayout writes it.
     * toOptionListItemList, refreshScreen, updateFilterItems and the row click handler all branch
     * on it, so it must be set before or after a rebuild depending on whether checks should be
     * kept.
     */
    private boolean mIsDeleteLayoutVisible;
    private LinearLayout mNoMessagesTextView;
    private ListView mMessageListView;
    private CheckedTextView mSelectAllCheckBox;
    private MessageListAdapter mAdapter;
    /**
     * The message last tapped in the list. startMessageViewScreen, syncFormTemplate and mFeedBack
     * all read it, so a template sync reports back about this same message.
     */
    private IMessage mSelectedMessage;
    private MessageDatabaseHelper mMsgDbHelper;
    private MessagingManager mMessagingManager;
    private MessagingApplication mMessagingApplication;
    private List<MessagingBoxFilterItem> mMessagingBoxFilterItems;
    /**
     * Rows currently bound to mAdapter, in list order. It is replaced rather than edited by most
     * methods, and toOptionListItemList reads the old value to carry checked states into the new
     * one.
     */
    private List<OptionListItem> mMessageOptionListItemList;
    /**
     * String resource of the selected filter's label. Alongside the message type it decides
     * whether a spinner pick forces a refresh, and startMessageViewScreen opens an edit screen
     * instead of the viewer when it is the draft or trip messages label.
     */
    private int mCurrentFilterTypeStringId = R.string.messaging_inbox;
    private ArrayAdapter<MessagingBoxFilterItem> mMessagingBoxFilterAdapter;

    /**
     * Value of Message.what that refreshScreen posts to mHandler to rebuild the list.
     */
    public static final int MESSAGE_BOX_LIST_SCREEN_REFRESH = 0x11111111;

    /**
     * Each menu item gets its own group id so onPrepareOptionsMenu can show or hide it alone with
     * setGroupVisible; the order values fix the item positions in the menu.
     */
    public static final int MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_ITEM_ID = 0x10000101;
    public static final int MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_GROUP_ID = 0x00000001;
    public static final int MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_ORDER = 0x00000005;

    public static final int MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_ITEM_ID = 0x10000112;
    public static final int MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_GROUP_ID = 0x00000010;
    public static final int MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_ORDER = 0x00000006;

    public static final int MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_ITEM_ID = 0x10001001;
    public static final int MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_GROUP_ID = 0x00000011;
    public static final int MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_ORDER = 0x00000007;

    public static final int MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_ITEM_ID = 0x10001002;
    public static final int MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_GROUP_ID = 0x00000100;
    public static final int MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_ORDER = 0x00000008;

    /**
     * Settings is added in group 0, which onPrepareOptionsMenu never hides, so it is always
     * offered.
     */
    public static final int MESSAGING_VIEW_SCREEN_MENU_SETTINGS_ITEM_ID = 0x10000102;
    public static final int MESSAGING_VIEW_SCREEN_MENU_SETTINGS_ORDER = 0x00000004;


    /**
     * Request codes for the confirm screens this activity starts; onActivityResult switches on
     * them. A confirm screen started with 0 matches no case and has no follow-up.
     */
    private static final int REQUEST_CODE_DELETE_MESSAGES = 1;
    private static final int REQUEST_CODE_SYNC_FORM_TEMPLATE = 2;
    private static final int REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE = 3;
    private static final int REQUEST_CODE_SYNC_SCHEDULE_FORM_TEMPLATE = 4;
    private CustomMessageDialog mDialog;
    /**
     * Created once per process and used both to open the sync wait screen in syncFormTemplate and
     * to close it in mFeedBack, so the two calls must name the same id.
     */
    private static final UUID WAIT_SCREEN_VIEW_ID = UUID.randomUUID();

    /**
     * The handler is built while the activity is constructed, so its messages run on that thread's
     * looper; refreshScreen goes through it so the list rebuild does not happen on the caller's
     * thread.
     */
    private final Handler mHandler = new Handler()
    {
        @Override public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // A refresh recounts the filters and then rebuilds the rows outside delete mode.
                case MESSAGE_BOX_LIST_SCREEN_REFRESH:
                    updateFilterItems();
                    setMessageListView(false);
                    break;
            }
        }
    };

    /**
     * Views are looked up before the spinner is filled, and initBoxFilterList must run before
     * updateFilterItems because it creates the list and adapter that updateFilterItems fills.
     * mAdapter is not created here; the first setMessageList in onResume creates it.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fetches the application object registered under a fixed numeric id and casts it; every
        // list and sort call below goes through it.
        mMessagingApplication = (MessagingApplication)ApplicationManager.getInstance().getApplicationById(65793);
        mMsgDbHelper = MessageDatabaseHelper.getInstance();
        mMessagingManager = MessagingManager.getInstance();

        setContentView(R.layout.messaging_box_list_activity);

        initTitleBar(true, getString(R.string.messaging_inbox), null);

        initListView();
        initBoxFilterList();
        initDeleteLayout();
        initCreateMessageButton();

        // Fills the spinner with all filter items once so the first selection has items to choose
        // from.
        updateFilterItems();
    }
    /**
     * The list is reloaded on every resume, so messages read, sent or deleted on other screens
     * appear when the driver comes back. forceRefresh is false, so checked rows are kept if delete
     * mode is still on.
     */
    @Override protected void onResume()
    {
        // Registers this activity with the messaging application; onDestroy undoes it.
        mMessagingApplication.registerDashboardUI(this);
        setMessageList(mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType()), false);
        super.onResume();
    }
    @Override protected void onDestroy()
    {
        mMessagingApplication.unregisterDashboardUi();
        mMessagingApplication.setWidgetDataAndRefreshMessageListScreen();
        super.onDestroy();
    }
    /**
     * Back first leaves delete mode if it is on and only finishes the activity from normal mode.
     * displayDeleteLayout(false) runs before setMessageListView so the rebuilt rows come out
     * unchecked.
     */
    @Override public void onBackPressed()
    {
        if (mIsDeleteLayoutVisible)
        {
            displayDeleteLayout(false);
            setMessageListView(false);
            updateFilterItems();
        }
        else
        {
            finish();
        }
    }
    /**
     * Runs each time the menu opens, so item visibility follows the current filter and list.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        // Send all is only offered in the outbox
        if (mMessagingApplication.getCurrentMessageType() == 4)
        {
            menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_GROUP_ID, true);
        }
        else
        {
            menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_GROUP_ID, false);
        }
        // Delete messages is shown only when hasDeleteMessages finds at least one message that
        // delete mode would list.
        if (hasDeleteMessages())
        {
            menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_GROUP_ID, true);
        }
        else
        {
            menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_GROUP_ID, false);
        }

        // In inbox filters only the sort option opposite to the current order is shown; other
        // filters show neither.
        if (mMessagingApplication.isCurrentMessageInbox())
        {
            if (mMessagingApplication.isSortByTimeAscending())
            {
                menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_GROUP_ID, false);
                menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_GROUP_ID, true);
            }
            else
            {
                menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_GROUP_ID, true);
                menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_GROUP_ID, false);

            }
        }
        else
        {
            menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_GROUP_ID, false);
            menu.setGroupVisible(MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_GROUP_ID, false);
        }

        return true;
    }
    /**
     * Adds all menu items once; onPrepareOptionsMenu then decides which of them are visible.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        //Get the super class menu options
        boolean result = super.onCreateOptionsMenu(menu);

        //Delete messages menu
        menu.add(MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_GROUP_ID, MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_ITEM_ID, MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_ORDER,
            R.string.messaging_delete_messages);

        //Settings menu
        menu.add(0, MESSAGING_VIEW_SCREEN_MENU_SETTINGS_ITEM_ID, MESSAGING_VIEW_SCREEN_MENU_SETTINGS_ORDER, R.string.messaging_filter_view_menu_settings);

        //Send All Menu
        menu.add(MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_GROUP_ID, MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_ITEM_ID, MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_ORDER,
            R.string.messaging_filter_outbox_view_menu_send_all);

        //Sort ascending and descending menu
        menu.add(MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_GROUP_ID, MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_ITEM_ID, MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_ORDER,
            R.string.messaging_box_list_sort_ascending);
        menu.add(MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_GROUP_ID, MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_ITEM_ID, MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_ORDER,
            R.string.messaging_box_list_sort_descending);

        return result;
    }
    /**
     * Always returns true, including for item ids not handled below, after the super call has run.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        super.onOptionsItemSelected(item);

        switch (item.getItemId())
        {
            case MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_ITEM_ID:
            {

                // Entering delete mode: setMessageListView(true) runs while mIsDeleteLayoutVisible
                // is still false, so toOptionListItemList builds all rows unchecked. Only then is
                // the flag set, and the filter counts switch to the delete-mode counts.
                if (!mIsDeleteLayoutVisible)
                {
                    setMessageListView(true);
                    mSelectAllCheckBox.setChecked(false);
                    mDeleteBtn.setEnabled(false);
                    displayDeleteLayout(true);
                    updateFilterItems();
                }

                break;
            }
            case MESSAGING_VIEW_SCREEN_MENU_SEND_ALL_ITEM_ID:
            {
                // Builds rows from the full current list, outbox in practice since the item is
                // only visible there, and resends every message in it regardless of its send
                // status.
                mMessageOptionListItemList = toOptionListItemList(mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType()));
                for (OptionListItem mMessageOptionListItem : mMessageOptionListItemList)
                {
                    IMessage msg = (IMessage)mMessageOptionListItem.getData();
                    resendMessage(msg);
                }
                break;
            }
            case MESSAGING_VIEW_SCREEN_MENU_SETTINGS_ITEM_ID:
            {
                Intent mainMessagingIntent = new Intent(this, MessagingSettingsActivity.class);
                this.startActivity(mainMessagingIntent);
                break;
            }
            case MESSAGING_VIEW_SCREEN_MENU_SORT_ASCENDING_ITEM_ID:
            {
                // Stores the new order in the messaging application and reloads the current type
                // without forcing a refresh, so selections survive.
                mMessagingApplication.setSortByTimeAscending(true);
                setMessageList(getMessageListByType(mMessagingApplication.getCurrentMessageType()), false);
                break;
            }
            case MESSAGING_VIEW_SCREEN_MENU_SORT_DESCENDING_ITEM_ID:
            {
                mMessagingApplication.setSortByTimeAscending(false);
                setMessageList(getMessageListByType(mMessagingApplication.getCurrentMessageType()), false);
                break;
            }
        }

        return true;
    }
    /**
     * Dispatches on which confirm screen returned; each case matches one request code constant.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // deleteMessages must run before setMessageListView, because it reads the checked
            // flags from the rows the rebuild replaces. Delete mode is left whether the driver
            // confirmed or not.
            case REQUEST_CODE_DELETE_MESSAGES:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    deleteMessages();
                }
                setMessageListView(false);
                displayDeleteLayout(false);
                updateFilterItems();
                break;
            }
            // Reached after the success dialog shown for an ordinary form template, with any
            // result code, so the tapped form message is then opened.
            case REQUEST_CODE_SYNC_FORM_TEMPLATE:
            {
                startMessageViewScreen();
                break;
            }
            // Retry on a failed template sync returns RESULT_OK and starts another sync for the
            // same mSelectedMessage; cancel does nothing.
            case REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE:
            {
                if (resultCode == Activity.RESULT_OK)
                {
                    syncFormTemplate();
                }
                break;
            }
            // Reached after the success dialog for a scheduled stop template.
            case REQUEST_CODE_SYNC_SCHEDULE_FORM_TEMPLATE:
            {
                //Refresh the schedule screen when a scheduled stop form is finished
                SettingModule mSettingModule = Config.getInstance().getSettingModule();
                if(mSettingModule.isEnableSmartFormApp())
                {
                    TripApplication.getInstance().setWidgetDataAndRefreshMyScheduleScreen(true);
                }
                break;
            }
        }
    }

    /**
     * May be called from outside this activity to reload the list. It is skipped in delete mode so
     * checked rows and the reduced deletable list are not reset while the driver is choosing.
     */
    public void refreshScreen()
    {
        if (!mIsDeleteLayoutVisible)
        {
            Message msg = Message.obtain();
            msg.what = MESSAGE_BOX_LIST_SCREEN_REFRESH;
            mHandler.sendMessage(msg);
        }
    }
    /**
     * Recomputes every count from the database for the current driver and rewrites or adds the
     * filter items by id. Ids 3, 7 and 9 are added or removed according to settings. In delete
     * mode the inbox lines count replied messages instead of all messages.
     */
    private void updateFilterItems()
    {
        int inboxMessageAmount;
        int outboxMessageAmount;
        int sentMessageAmount;
        int draftMessageAmount;
        String driverId = LoginApplication.getInstance().getDriverId();
        SettingModule mSettingModule = Config.getInstance().getSettingModule();

        // Normal mode counts all inbox messages; when smart forms are disabled the form filter 3
        // is removed.
        if (!mIsDeleteLayoutVisible)
        {
            inboxMessageAmount = mMsgDbHelper.getInboxMessageAmount(driverId);
            addOrUpdateMessagingBoxFilterItem(0, "", R.string.messaging_inbox, inboxMessageAmount);
            addOrUpdateMessagingBoxFilterItem(1, "    ", R.string.messaging_alert_messages, mMsgDbHelper.getInboxAlertMessageAmount(driverId));
            addOrUpdateMessagingBoxFilterItem(2, "    ", R.string.messaging_basic_messages, mMsgDbHelper.getInboxTextMessageAmount(driverId));

            if(mSettingModule.isEnableSmartFormApp())
            {
                addOrUpdateMessagingBoxFilterItem(3, "    ", R.string.messaging_form_messages, mMsgDbHelper.getInboxFormMessageAmount(driverId));
            }
            else
            {
                removeMessagingBoxFilterItem(3);
            }

        }
        else
        {
            // Delete-mode inbox counts use the replied-message queries. Here item 3 is neither
            // updated nor removed when smart forms are disabled.
            inboxMessageAmount = mMsgDbHelper.getInboxRepliedMessageAmount(driverId);
            addOrUpdateMessagingBoxFilterItem(0, "", R.string.messaging_inbox, inboxMessageAmount);
            addOrUpdateMessagingBoxFilterItem(1, "    ", R.string.messaging_alert_messages, mMsgDbHelper.getInboxRepliedAlertMessageAmount(driverId));
            addOrUpdateMessagingBoxFilterItem(2, "    ", R.string.messaging_basic_messages, mMsgDbHelper.getInboxRepliedTextMessageAmount(driverId));

            if(mSettingModule.isEnableSmartFormApp())
            {
                addOrUpdateMessagingBoxFilterItem(3, "    ", R.string.messaging_form_messages, mMsgDbHelper.getInboxRepliedFormMessageAmount(driverId));
            }
        }

        // Outbox, sent and draft lines are counted the same way in both modes.
        outboxMessageAmount = mMsgDbHelper.getOutboxMessageAmount(driverId);
        addOrUpdateMessagingBoxFilterItem(4, "", R.string.messaging_outbox, outboxMessageAmount);

        sentMessageAmount = mMsgDbHelper.getSentMessageAmount(driverId);
        addOrUpdateMessagingBoxFilterItem(5, "", R.string.messaging_sent_messages, sentMessageAmount);
        addOrUpdateMessagingBoxFilterItem(6, "    ", R.string.messaging_basic_messages, mMsgDbHelper.getSentTextMessageAmount(driverId));

        if(mSettingModule.isEnableSmartFormApp())
        {
            addOrUpdateMessagingBoxFilterItem(7, "    ", R.string.messaging_form_messages, mMsgDbHelper.getSentFormMessageAmount(driverId));
        }
        else
        {
            removeMessagingBoxFilterItem(7);
        }

        draftMessageAmount = mMsgDbHelper.getDraftMessageAmount(driverId);
        addOrUpdateMessagingBoxFilterItem(8, "", R.string.messaging_draft, draftMessageAmount);

        // The trip messages filter needs both trip management and the messaging setting to show
        // auto-saved trip messages.
        if(mSettingModule.isTripManagementEnabled() && Config.getInstance().getMessagingModule().getDisplayAutoSavedTripMessages())
        {
            addOrUpdateMessagingBoxFilterItem(9, "", R.string.messaging_trip_messages, mMsgDbHelper.getAutoSavedTripMessageCount(driverId));
        }
        else
        {
            removeMessagingBoxFilterItem(9);
        }

        // The adapter wraps mMessagingBoxFilterItems directly, so this notify is what makes the
        // spinner show the new labels and items.
        mMessagingBoxFilterAdapter.notifyDataSetChanged();
    }
    /**
     * Builds the label as indent plus resource text plus the count in brackets when it is not
     * zero. For example a count of 3 gives "<indent><label> (3)" and a count of 0 gives
     * "<indent><label>". It then updates the item with this id in place, or appends a new one if
     * none exists.
     */
    private void addOrUpdateMessagingBoxFilterItem(int id, String indent, int labelStringId, int numberOfMessages)
    {
        String name;
        if (numberOfMessages != 0)
        {
            name = indent + getString(labelStringId) + " (" + numberOfMessages + ")";
        }
        else
        {
            name = indent + getString(labelStringId);
        }

        MessagingBoxFilterItem tmpItem = null;
        // Linear search that stops at the first item whose id matches; tmpItem is reset to null
        // for each non-matching item so the loop condition keeps going.
        for (int i = 0; i < mMessagingBoxFilterItems.size() && tmpItem == null; i++)
        {
            tmpItem = mMessagingBoxFilterItems.get(i);
            if (tmpItem.getId() != id)
            {
                tmpItem = null;
            }
        }
        if (tmpItem != null)
        {
            tmpItem.setDisplayString(name);
        }
        else
        {
            // New items are appended, so an id that was removed earlier and is added again goes to
            // the end of the spinner rather than back to its first place.
            mMessagingBoxFilterItems.add(new MessagingBoxFilterItem(id, name));
        }
    }

    /**
     * Removes the first item with this id, if any; an absent id is ignored. It does not notify the
     * adapter itself; updateFilterItems does that at its end.
     */
    private void removeMessagingBoxFilterItem(int id)
    {
        MessagingBoxFilterItem tmpItem = null;
        for(int i = 0; i < mMessagingBoxFilterItems.size() && tmpItem == null; i++)
        {
            tmpItem = mMessagingBoxFilterItems.get(i);
            if(tmpItem.getId() != id)
            {
                tmpItem = null;
            }
        }
        if(tmpItem != null)
        {
            mMessagingBoxFilterItems.remove(tmpItem);
        }
    }

    /**
     * Creates the list that the spinner adapter wraps and reacts to filter picks. The list starts
     * empty; updateFilterItems fills it right after in onCreate.
     */
    private void initBoxFilterList()
    {
        mMessagingBoxFilterItems = new ArrayList<MessagingBoxFilterItem>();

        Spinner spinner = (Spinner)findViewById(R.id.messaging_box_filter_spinner);
        mMessagingBoxFilterAdapter =
            new ArrayAdapter<MessagingBoxFilterItem>(this, R.layout.simple_spinner_item, mMessagingBoxFilterItems);
        mMessagingBoxFilterAdapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(mMessagingBoxFilterAdapter);
        spinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // In each case forceRefresh becomes true when either the message type or the label
                // differs from the current filter, and it is compared before the new list is
                // fetched. For example moving from inbox (type 0) to alert messages (type 1)
                // forces a refresh, while picking inbox again keeps the checked rows. The title is
                // the box name, so the inbox subfilters 1 to 3 all show the inbox title.
                boolean forceRefresh = false;
                MessagingBoxFilterItem selectedItem = ((MessagingBoxFilterItem)parent.getItemAtPosition(position));

                // Filter item ids are the message list types they show
                switch (selectedItem.getId())
                {
                    case 0:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 0 || mCurrentFilterTypeStringId != R.string.messaging_inbox)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_inbox;
                        setMessageList(getMessageListByType(0), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_inbox));
                        break;
                    }
                    case 1:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 1 || mCurrentFilterTypeStringId != R.string.messaging_alert_messages)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_alert_messages;
                        setMessageList(getMessageListByType(1), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_inbox));
                        break;
                    }
                    case 2:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 2 || mCurrentFilterTypeStringId != R.string.messaging_basic_messages)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_basic_messages;
                        setMessageList(getMessageListByType(2), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_inbox));
                        break;
                    }
                    case 3:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 3 || mCurrentFilterTypeStringId != R.string.messaging_form_messages)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_form_messages;
                        setMessageList(getMessageListByType(3), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_inbox));
                        break;
                    }
                    // Trip messages share startMessageViewScreen's draft path, which opens editors
                    // instead of the viewer because of this label.
                    case 9:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 9 || mCurrentFilterTypeStringId != R.string.messaging_trip_messages)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_trip_messages;
                        setMessageList(getMessageListByType(9), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_trip_messages));
                        break;
                    }
                    case 4:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 4 || mCurrentFilterTypeStringId != R.string.messaging_outbox)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_outbox;
                        setMessageList(getMessageListByType(4), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_outbox));
                        break;
                    }
                    case 5:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 5 || mCurrentFilterTypeStringId != R.string.messaging_sent_messages)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_sent_messages;
                        setMessageList(getMessageListByType(5), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_sent_messages));
                        break;
                    }
                    case 6:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 6 || mCurrentFilterTypeStringId != R.string.messaging_basic_messages)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_basic_messages;
                        setMessageList(getMessageListByType(6), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_sent_messages));
                        break;
                    }
                    case 7:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 7 || mCurrentFilterTypeStringId != R.string.messaging_form_messages)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_form_messages;
                        setMessageList(getMessageListByType(7), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_sent_messages));
                        break;
                    }
                    case 8:
                    {
                        if (mMessagingApplication.getCurrentMessageType() != 8 || mCurrentFilterTypeStringId != R.string.messaging_draft)
                        {
                            forceRefresh = true;
                        }
                        mCurrentFilterTypeStringId = R.string.messaging_draft;
                        setMessageList(getMessageListByType(8), forceRefresh);
                        updateTitleName(IgnitionApp.getStringByResId(R.string.messaging_draft));
                        break;
                    }
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
    }
    /**
     * Thin wrapper so the spinner cases and sort actions all read lists through the messaging
     * application.
     */
    private List<IMessage> getMessageListByType(int messageType)
    {
        return mMessagingApplication.getMessageListByType(messageType);
    }
    private void initListView()
    {
        mMessageListView = (ListView)findViewById(R.id.messaging_box_message_list);
        mNoMessagesTextView = (LinearLayout)findViewById(R.id.messaging_box_no_messages);
    }
    /**
     * The delete bar starts hidden and the delete button disabled; displayDeleteLayout and the
     * adapter enable them later.
     */
    private void initDeleteLayout()
    {
        mDeleteButtonsLayout = (LinearLayout)findViewById(R.id.messaging_delete_buttons);
        // The select-all checkbox is the view with the platform id text1 inside this layout.
        mSelectAllCheckBox = (CheckedTextView)findViewById(android.R.id.text1);
        mDeleteBtn = (Button)findViewById(R.id.messaging_btn_delete);
        Button backButton = (Button)findViewById(R.id.messaging_btn_back);
        mDeleteButtonsLayout.setVisibility(View.GONE);
        // The click toggles the box itself and then checks or unchecks every deletable row to
        // match.
        mSelectAllCheckBox.setOnClickListener(new CheckedTextView.OnClickListener()
        {
            public void onClick(View v)
            {
                mSelectAllCheckBox.toggle();
                selectAll(mSelectAllCheckBox.isChecked());
            }
        });
        mDeleteBtn.setEnabled(false);
        mDeleteBtn.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                // Asks for confirmation; the answer comes back to onActivityResult under
                // REQUEST_CODE_DELETE_MESSAGES, where the actual deletion happens.
                startConfirmActivityCannotGoBack(true, getResources().getString(R.string.messaging_confirm_delete_title), null, false,
                    getResources().getString(R.string.messaging_delete_messages_confirm_message), getResources().getString(R.string.btn_yes),
                    getResources().getString(R.string.btn_no), REQUEST_CODE_DELETE_MESSAGES);

            }
        });
        // Same steps as Back in delete mode: leave delete mode first, then rebuild unchecked rows,
        // then restore the normal counts.
        backButton.setOnClickListener(new Button.OnClickListener()
        {
            public void onClick(View v)
            {
                displayDeleteLayout(false);
                setMessageListView(false);
                updateFilterItems();
            }
        });
    }
    /**
     * With smart forms enabled, the compose button opens a dialog offering a new text message or a
     * new form message from the template list; otherwise it goes straight to a new text message
     * sent with the SEND command.
     */
    private void initCreateMessageButton()
    {
        ImageButton createTextMsgButton = (ImageButton)findViewById(R.id.messaging_create_message_button);
        createTextMsgButton.setOnClickListener(new View.OnClickListener()
        {
            @Override public void onClick(View v)
            {
                SettingModule mSettingModule = Config.getInstance().getSettingModule();
                if(mSettingModule.isEnableSmartFormApp())
                {
                    mDialog = new CustomMessageDialog(MessagingBoxListActivity.this);
                    mDialog.setTitle(MessagingBoxListActivity.this.getString(R.string.messaging_create_message_dialog_title));
                    mDialog.setNewBasicMessageOnClickListener(new View.OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {
                            Intent newTextMessageIntent = new Intent(MessagingBoxListActivity.this, MessagingSendTextActivity.class);
                            newTextMessageIntent.putExtra("com.dorderix.messaging.view.queue.command", QueueCommand.COMMAND_SEND);
                            MessagingBoxListActivity.this.startActivity(newTextMessageIntent);
                        }
                    });

                    mDialog.setNewFormMessageOnClickListener(new View.OnClickListener()
                    {
                        @Override public void onClick(View v)
                        {
                            Intent newFormMessageIntent = new Intent(MessagingBoxListActivity.this, FormTemplateListActivity.class);
                            MessagingBoxListActivity.this.startActivity(newFormMessageIntent);
                        }
                    });

                    mDialog.show();
                }
                else
                {
                    Intent newTextMessageIntent = new Intent(MessagingBoxListActivity.this, MessagingSendTextActivity.class);
                    newTextMessageIntent.putExtra("com.dorderix.messaging.view.queue.command", QueueCommand.COMMAND_SEND);
                    MessagingBoxListActivity.this.startActivity(newTextMessageIntent);
                }
            }
        });
    }
    /**
     * Main entry for showing a new list: it rebuilds rows, adapter, delete state, filter counts
     * and the row click handler each time it is called. Callers pass forceRefresh true when the
     * filter changed so no checked rows carry over from the previous filter.
     */
    private void setMessageList(List<IMessage> msgList, boolean forceRefresh)
    {
        // Logs each message at verbose level before display.
        for (IMessage msg : msgList)
        {
            Logger.get().v(LOG_TAG, msg.toString());
        }
        if (forceRefresh)
        {
            mDeleteBtn.setEnabled(false);
            // Emptying the old rows makes toOptionListItemList take its branch for an empty
            // previous list, so every new row starts unchecked even in delete mode.
            mMessageOptionListItemList.clear();
        }
        // If no messages then show no messages text
        if (msgList.isEmpty())
        {
            mNoMessagesTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mNoMessagesTextView.setVisibility(View.GONE);
        }
        // A fresh adapter is made on every call and given the delete button and select-all box, so
        // it can change their state as rows are checked.
        mMessageOptionListItemList = toOptionListItemList(msgList);
        mAdapter = new MessageListAdapter(this, mMessageOptionListItemList);
        mAdapter.setEnabledButton(mDeleteBtn);
        mMessageListView.setAdapter(mAdapter);
        mAdapter.setSelectAllCheckView(mSelectAllCheckBox);
        // Delete mode survives a reload only while the current list still has deletable messages;
        // otherwise it is switched off and the rows rebuilt without checkboxes.
        if (mIsDeleteLayoutVisible && hasDeleteMessages())
        {
            displayDeleteLayout(mIsDeleteLayoutVisible);
            setMessageListView(mIsDeleteLayoutVisible);
        }
        else
        {
            displayDeleteLayout(false);
            setMessageListView(false);
        }
        if (forceRefresh)
        {
            mSelectAllCheckBox.setChecked(false);
        }
        // Counts are refreshed after the delete state is settled, because updateFilterItems picks
        // its queries by mIsDeleteLayoutVisible.
        updateFilterItems();
        // The listener reads mMessageOptionListItemList at click time, so it always sees the rows
        // of the latest rebuild.
        mMessageListView.setOnItemClickListener(new ListView.OnItemClickListener()
        {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // In delete mode a tap on a row does not open the message.
                if (mIsDeleteLayoutVisible)
                {
                    return;
                }
                // Guards against a position beyond the current rows, which can differ from what
                // the list view showed when the rows were replaced.
                if (position >= mMessageOptionListItemList.size())
                {
                    return;
                }
                mSelectedMessage = (IMessage)mMessageOptionListItemList.get(position).getData();
                // Form messages need their form template before they can be shown
                if(mSelectedMessage.getMessageType() == MessageType.TYPE_FORM)
                {
                    // The stored template is looked up by the message template's id for the
                    // current driver; a message without a template, or with one not stored
                    // locally, triggers a sync instead of opening.
                    IFormTemplate tempFormTemplate = ((IFormMessage)mSelectedMessage).getFormTemplate();
                    IFormTemplate formTemplate = null;

                    if(tempFormTemplate != null)
                    {
                        formTemplate = mMsgDbHelper.getFormTemplate(tempFormTemplate.getFormTemplateId(), LoginApplication.getInstance().getDriverId());
                    }

                    if(formTemplate == null)
                    {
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
     * Drafts and trip messages open in an editor so they can be sent; every other filter marks the
     * message as read and opens the read-only viewer.
     */
    private void startMessageViewScreen()
    {
        if(mCurrentFilterTypeStringId == R.string.messaging_draft || mCurrentFilterTypeStringId == R.string.messaging_trip_messages)
        {
            if(mSelectedMessage.getMessageType() == MessageType.TYPE_FORM)
            {
                Intent rootMsgItrnt = new Intent(MessagingBoxListActivity.this, FormMessageEditActivity.class);

                IFormTemplate formTemplate = ((FormMessage)mSelectedMessage).getFormTemplate();
                if(formTemplate != null)
                {
                    rootMsgItrnt.putExtra("TEMP_FORM_KEY", formTemplate.getFormTemplateId());
                }

                // An empty reply id means the draft is a new message and is queued with SEND;
                // otherwise the reply id is passed along and the editor uses REPLY.
                if(StringUtils.isEmpty(mSelectedMessage.getReplyMessageID()))
                {
                    rootMsgItrnt.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_SEND);
                }
                else
                {
                    rootMsgItrnt.putExtra("com.dorderix.messaging.view.form.reply.message.id", mSelectedMessage.getReplyMessageID());
                    rootMsgItrnt.putExtra("com.dorderix.messaging.view.form.queue.command", QueueCommand.COMMAND_REPLY);
                }
                // The message id is stored under the extra named TEMP_FORM_KEY in the form
                // namespace, while the template id goes under the plain TEMP_FORM_KEY name, so
                // both keys must stay as they are for the editor to find them.
                rootMsgItrnt.putExtra("com.dorderix.messaging.view.form.TEMP_FORM_KEY", mSelectedMessage.getMessageId());
                // Tells the form editor whether the draft came from the trip messages filter.
                rootMsgItrnt.putExtra("com.dorderix.messaging.view.form.FormMessageEditActivity.FORM_MESSAGE_IS_TRIP_RELATED", mCurrentFilterTypeStringId == R.string.messaging_trip_messages);
                MessagingBoxListActivity.this.startActivity(rootMsgItrnt);
            }
            else
            {
                Intent rootMsgItrnt = new Intent(MessagingBoxListActivity.this, MessagingSendTextActivity.class);

                if(StringUtils.isEmpty(mSelectedMessage.getReplyMessageID()))
                {
                    rootMsgItrnt.putExtra("com.dorderix.messaging.view.queue.command", QueueCommand.COMMAND_SEND);

                }
                else
                {
                    rootMsgItrnt.putExtra("com.dorderix.messaging.view.reply.message.id", mSelectedMessage.getReplyMessageID());
                    rootMsgItrnt.putExtra("com.dorderix.messaging.view.queue.command", QueueCommand.COMMAND_REPLY);
                }
                rootMsgItrnt.putExtra("com.dorderix.messaging.view.message.id", mSelectedMessage.getMessageId());
                MessagingBoxListActivity.this.startActivity(rootMsgItrnt);
            }
        }
        else
        {
            // Reading is recorded before the viewer opens; the viewer gets the message id under
            // the extra named position.
            mMessagingApplication.readMessage(mSelectedMessage);

            Logger.get().v(LOG_TAG, mSelectedMessage.getMessageTitle());
            Intent intent = new Intent(MessagingBoxListActivity.this, MessagingViewActivity.class);
            intent.putExtra("com.dorderix.messaging.view.position", mSelectedMessage.getMessageId());
            startActivity(intent);
        }
    }

    /**
     * Asks the worker to fetch the tapped form message's template and covers the screen with a
     * wait view until mFeedBack reports. If the message has no template, the single handle is sent
     * without an id.
     */
    private void syncFormTemplate()
    {
        List<IFormTemplateHandle> formTemplateHandleList = new ArrayList<IFormTemplateHandle>();

        FormTemplateHandle formTemplateHandle = new FormTemplateHandle();
        FormMessage message = (FormMessage)mSelectedMessage;
        IFormTemplate formTemplate = message.getFormTemplate();

        if(formTemplate != null)
        {
            formTemplateHandle.setSid(formTemplate.getFormTemplateId());
        }
        formTemplateHandleList.add(formTemplateHandle);
        String driverId = LoginApplication.getInstance().getDriverId();
        // mFeedBack receives the worker's result; the wait screen shown next is closed there by
        // the same WAIT_SCREEN_VIEW_ID.
        new SyncFormTemplateWorker(mFeedBack, driverId, formTemplateHandleList).execute();

        showWaitScreen(getString(R.string.messaging_syn_form_template_wait_msg), WAIT_SCREEN_VIEW_ID);
    }

    /**
     * Callback for the template sync. It always closes the wait screen, handles only feedback
     * codes 4 and 6, and reports every outcome through a confirm screen whose request code chooses
     * the follow-up in onActivityResult.
     */
    private final IFeedbackSink mFeedBack = new IFeedbackSink()
    {

        @Override public int processFeedback(int what, String action, boolean isSuccess, Object data)
        {
            AppViewHandler.getInstance().finishView(WAIT_SCREEN_VIEW_ID);

            switch (what)
            {
                case 4:
                case 6:
                {
                    // A success action with isSuccess false carries the HTTP response code in
                    // data, which becomes the error text; Retry returns to onActivityResult as
                    // REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE and syncs again.
                    if (action.equals("com.dorderix.messaging.worker.success"))
                    {
                        if (!isSuccess)
                        {
                            startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, false,
                                HttpIgnitionErrors.getErrorMessageByResponseCode(((Integer)data).intValue()), getString(R.string.btn_retry), getString(R.string.btn_cancel), false,
                                REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE);
                        }
                        else
                        {
                            // After a good sync the template is read back through the IMessaging
                            // implementation from the container, using the id from the message's
                            // old template.
                            IPortableIoC container = Container.getInstance();
                            IMessaging messagingImpl = container.resolve(IMessaging.class);
                            IFormTemplate oldFormTemplate = ((FormMessage)mSelectedMessage).getFormTemplate();
                            IFormTemplate formTemplate = null;

                            if(oldFormTemplate != null)
                            {
                                formTemplate = messagingImpl.getFormTemplate(oldFormTemplate.getFormTemplateId(), LoginApplication.getInstance().getDriverId());
                            }

                            if(formTemplate != null)
                            {
                                // When IgnitionGlobals.isValidTime rejects the message's reply
                                // time and the template defines reply forms, an automatic reply is
                                // built for forms that are not RPC calls: the template is parsed,
                                // its raw body dropped and the parsed template attached to the
                                // message before the reply worker runs.
                                if (!IgnitionGlobals.isValidTime(mSelectedMessage.getReplyTime()))
                                {
                                    if (formTemplate.getReplyForms() != null && !formTemplate.getReplyForms().isEmpty())
                                    {
                                        // Automatic reply forms
                                        if (!formTemplate.isFormRPCCallMessage())
                                        {
                                            FormTemplateParser.parseFormTemplate(formTemplate);
                                            formTemplate.setTemplateBody(null);
                                            ((FormMessage)mSelectedMessage).setFormTemplate(formTemplate);

                                            new ReplyAutomaticFormMessageWorker(null, mSelectedMessage, null, formTemplate.getReplyForms()).execute();
                                        }
                                    }
                                }

                                // RPC templates show a success screen with request code 0, so
                                // nothing follows its dismissal. The message is then loaded with
                                // its form data, given function type 7 and the form title as body,
                                // saved, and passed to FormRPCManager.
                                if (formTemplate.isFormRPCCallMessage())
                                {
                                    startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true,
                                        getString(R.string.messaging_syn_form_template_success_info), null, null, false, 0);

                                    //update form message
                                    FormMessage formMessage = (FormMessage)mSelectedMessage;
                                    mMsgDbHelper.getFormMessageData(formMessage);
                                    mSelectedMessage.setFunctionType(7);
                                    mSelectedMessage.setMessageBody(formTemplate.getFormTitle());
                                    mMsgDbHelper.update(mSelectedMessage);

                                    // form rpc call
                                    FormRPCManager.getInstance().processFormRPC((FormMessage)mSelectedMessage);
                                }
                                else
                                {
                                    // Automated forms show success with code 0 and stay closed.
                                    // Scheduled stops use 4, which refreshes the schedule screen.
                                    // Any other template uses 2, REQUEST_CODE_SYNC_FORM_TEMPLATE,
                                    // so the message opens once the dialog returns.
                                    if (formTemplate.isAutomatedForm())
                                    {
                                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true,
                                            getString(R.string.messaging_syn_form_template_success_info), null, null, false, 0);
                                    }
                                    else if (formTemplate.isScheduledStop())
                                    {
                                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true,
                                            getString(R.string.messaging_syn_form_template_success_info), null, null, false, 4);
                                    }
                                    else
                                    {
                                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_success_title), 0, true,
                                            getString(R.string.messaging_syn_form_template_success_info), null, null, false, 2);
                                    }
                                }
                            }
                            else
                            {
                                // The sync reported success but no template could be read back, so
                                // an error screen with code 0 is shown and the message is not
                                // opened.
                                startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, true,
                                    getString(R.string.messaging_syn_form_template_error_info), null, null, false, 0);
                            }
                        }
                    }
                    else if (action.equals("com.dorderix.messaging.worker.network.not.available"))
                    {
                        // With no network, the same retry screen is shown as for a failed
                        // response, again reading a response code from data.
                        startConfirmActivityCanGoBack(true, getString(R.string.messaging_syn_form_template_error_title), 0, false,
                            HttpIgnitionErrors.getErrorMessageByResponseCode(((Integer)data).intValue()), getString(R.string.btn_retry), getString(R.string.btn_cancel), false,
                            REQUEST_CODE_SYNC_FORM_TEMPLATE_NETWORK_NOT_AVAILABLE);
                    }
                    break;
                }
            }

            // The return value is always 0 whatever the feedback.
            return (0);
        }
    };
    /**
     * Rebuilds mMessageOptionListItemList for the current type and pushes it into the existing
     * adapter. With deleteLayoutVisible true, the inbox leaves out messages that need a reply and
     * have none yet; the outbox keeps only outbox messages whose send failed; every other type
     * keeps all messages.
     */
    private void setMessageListView(boolean deleteLayoutVisible)
    {
        // The parameter picks which messages are listed, while toOptionListItemList decides from
        // mIsDeleteLayoutVisible whether old checks are kept; callers set the flag before or after
        // this call to get one behaviour or the other.
        if (deleteLayoutVisible)
        {
            if (mMessagingApplication.isCurrentMessageInbox())
            {
                List<IMessage> messageList = new ArrayList<IMessage>();
                for (IMessage message : mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType()))
                {
                    // Inbox messages still waiting for a reply are left out
                    if (message.getMessageBox() == MessageBox.BOX_INBOX && message.isNeedReplied() && !message.isReplied())
                    {
                        continue;
                    }
                    messageList.add(message);
                }
                mMessageOptionListItemList = toOptionListItemList(messageList);
            }
            else if (mMessagingApplication.getCurrentMessageType() == 4)
            {
                // In delete mode the outbox lists only failed outbox messages, so messages queued
                // or sending cannot be picked.
                List<IMessage> messageList = new ArrayList<IMessage>();
                for (IMessage message : mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType()))
                {
                    if (message.getMessageBox() == MessageBox.BOX_OUTBOX && message.getSendStatus() == MessageSendStatus.STATUS_FAILED)
                    {
                        messageList.add(message);
                    }
                }
                mMessageOptionListItemList = toOptionListItemList(messageList);
            }
            else
            {
                mMessageOptionListItemList = toOptionListItemList(mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType()));
            }
        }
        else
        {
            // Outside delete mode the full list is shown.
            mMessageOptionListItemList = toOptionListItemList(mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType()));
        }
        if (mMessageOptionListItemList == null || mMessageOptionListItemList.isEmpty())
        {
            mNoMessagesTextView.setVisibility(View.VISIBLE);
        }
        else
        {
            mNoMessagesTextView.setVisibility(View.GONE);
        }

        // Only the adapter's data changes here; setMessageList must have created mAdapter before
        // the first call.
        mAdapter.setMessageList(mMessageOptionListItemList);
    }
    /**
     * Uses the same rules as setMessageListView's delete mode and returns true as soon as one
     * qualifying message is found. An inbox where every message still awaits a reply gives false,
     * which hides the delete option and ends delete mode in setMessageList.
     */
    private boolean hasDeleteMessages()
    {
        if (mMessagingApplication.isCurrentMessageInbox())
        {
            for (IMessage message : mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType()))
            {
                if (message.getMessageBox() == MessageBox.BOX_INBOX && message.isNeedReplied() && !message.isReplied())
                {
                    continue;
                }
                return true;
            }
            return false;
        }
        else if (mMessagingApplication.getCurrentMessageType() == 4)
        {
            for (IMessage message : mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType()))
            {
                if (message.getMessageBox() == MessageBox.BOX_OUTBOX && message.getSendStatus() == MessageSendStatus.STATUS_FAILED)
                {
                    return true;
                }

            }
            return false;
        }
        // Other types count as deletable whenever their list is neither null nor empty.
        List<IMessage> messageList = mMessagingApplication.getMessageListByType(mMessagingApplication.getCurrentMessageType());
        return messageList != null && !messageList.isEmpty();
    }
    /**
     * Marks the message as sending, writes only the send status column, then queues it. The reply
     * id decides the command: empty sends a new message, otherwise it goes as a reply.
     */
    private void resendMessage(IMessage msg)
    {
        String replyMsgID = msg.getReplyMessageID();

        // The status is set on the object first so the value written to the database is the one
        // just assigned.
        msg.setSendStatus(MessageSendStatus.STATUS_SENDING);
        ContentValues values = new ContentValues();
        values.put("MESSAGE_SEND_STATUS", msg.getSendStatus());
        mMsgDbHelper.update(msg.getMessageId(), values);// update send status to database

        if (StringUtils.isEmpty(replyMsgID))
        { // send new message
            mMessagingManager.enqueue(msg, QueueCommand.COMMAND_SEND);
        }
        else
        {// send reply message
            mMessagingManager.enqueue(msg, QueueCommand.COMMAND_REPLY);
        }
    }
    /**
     * The flag is stored first, before the views change, so code running afterwards sees the new
     * mode. Hiding the bar also disables the delete button.
     */
    private void displayDeleteLayout(boolean visible)
    {
        mIsDeleteLayoutVisible = visible;
        if (visible)
        {
            mDeleteButtonsLayout.setVisibility(View.VISIBLE);
            mAdapter.setCheckbox(visible);
        }
        else
        {
            mDeleteBtn.setEnabled(false);
            mDeleteButtonsLayout.setVisibility(View.GONE);
            mAdapter.setCheckbox(visible);
        }
    }
    /**
     * Sets every row's check to selected, except outbox messages still sending, which stay as they
     * are. The delete button is enabled only when selecting and at least one row could be changed.
     * For example, two outbox rows that are both sending leave the button disabled.
     */
    private void selectAll(boolean selected)
    {
        if (mMessageOptionListItemList == null || mMessageOptionListItemList.isEmpty())
        {
            return;
        }
        // Locks the current rows object, the same lock deleteMessages and toOptionListItemList
        // take on it.
        synchronized (mMessageOptionListItemList)
        {
            boolean hasMessages = false;
            for (int i = 0; i < mMessageOptionListItemList.size(); i++)
            {
                OptionListItem item = mMessageOptionListItemList.get(i);
                IMessage message = (IMessage)item.getData();
                // messages in outbox and unsent cannot be deleted.
                if (message.getMessageBox() == MessageBox.BOX_OUTBOX && message.getSendStatus() == MessageSendStatus.STATUS_SENDING)
                {
                    continue;
                }
                hasMessages = true;
                item.setChecked(selected);
            }
            // The changed rows are passed back to the adapter so the check marks are redrawn.
            mAdapter.setMessageList(mMessageOptionListItemList);
            mDeleteBtn.setEnabled(hasMessages && selected);
        }
    }

    // delete the checked messages
    private void deleteMessages()
    {
        // Walks the rows and acts on each checked one. Alerts and drafts are removed from the
        // database straight away; every other message is only marked deleted, that flag is saved,
        // and a DELETE command is queued for it.
        synchronized (mMessageOptionListItemList)
        {
            for (int i = 0; i < mMessageOptionListItemList.size(); i++)
            {
                OptionListItem item = mMessageOptionListItemList.get(i);
                IMessage message = (IMessage)item.getData();

                if (item.isChecked())
                {
                    if (message.getMessageType() == MessageType.TYPE_ALERT || message.getMessageBox() == MessageBox.BOX_DRAFT)
                    {
                        mMsgDbHelper.deleteMessage(message.getMessageId());
                    }
                    else
                    {
                        message.markAsDeleted();
                        ContentValues values = new ContentValues();
                        values.put("MARKED_DELETED", message.isMarkedDeleted());
                        mMsgDbHelper.update(message.getMessageId(), values);
                        mMessagingManager.enqueue(message, QueueCommand.COMMAND_DELETE);
                    }
                }
            }
        }
    }
    /**
     * Converts messages into rows whose id is the list index, whose text is the message body and
     * whose data is the message. It never returns null: a null or empty input gives an empty list.
     * It reads mMessageOptionListItemList as the previous rows, so it must run before that field
     * is replaced.
     */
    private List<OptionListItem> toOptionListItemList(List<IMessage> messageList)
    {
        List<OptionListItem> optionListItems = new ArrayList<OptionListItem>();
        if (messageList == null || messageList.isEmpty())
        {
            return optionListItems;
        }

        // Outside delete mode every row starts unchecked.
        if (!mIsDeleteLayoutVisible)
        {
            for (int i = 0; i < messageList.size(); i++)
            {
                IMessage message = messageList.get(i);
                OptionListItem item = new OptionListItem(i, message.getMessageBody(), message, IMessage.class);
                item.setChecked(false);
                optionListItems.add(item);
            }
        }
        else
        {
            // In delete mode with no earlier rows there is nothing to carry over, so rows start
            // unchecked.
            if (mMessageOptionListItemList == null || mMessageOptionListItemList.isEmpty())
            {
                for (int i = 0; i < messageList.size(); i++)
                {
                    IMessage message = messageList.get(i);
                    OptionListItem item = new OptionListItem(i, message.getMessageBody(), message, IMessage.class);
                    item.setChecked(false);
                    optionListItems.add(item);
                }
            }
            else
            {
                // Keep the checked state of messages that were already listed
                synchronized (mMessageOptionListItemList)
                {
                    for (int i = 0; i < messageList.size(); i++)
                    {
                        IMessage message = messageList.get(i);
                        OptionListItem item = new OptionListItem(i, message.getMessageBody(), message, IMessage.class);
                        // Checks are carried over by message id. The same id at the same position
                        // is copied directly; otherwise the old rows are searched. For example old
                        // rows [A checked, B] and new messages [X, A]: X is unchecked, A at
                        // position 1 differs from B there, so the search finds A's old row and
                        // keeps it checked.
                        if (i < mMessageOptionListItemList.size())
                        {
                            if (((IMessage)mMessageOptionListItemList.get(i).getData()).getMessageId().equals(message.getMessageId()))
                            {
                                item.setChecked(mMessageOptionListItemList.get(i).isChecked());
                            }
                            else
                            {
                                // A message with no old row, such as a newly arrived one, comes
                                // back from isItemChecked unchecked.
                                item.setChecked(isItemChecked(message.getMessageId()));
                            }
                        }
                        else
                        {
                            item.setChecked(isItemChecked(message.getMessageId()));
                        }
                        optionListItems.add(item);
                    }
                }
            }

        }
        return (optionListItems);
    }
    /**
     * Linear search of the previous rows by message id; it returns the first match's check state,
     * or false when the id is not listed.
     */
    private boolean isItemChecked(String messageId)
    {
        for (int i = 0; i < mMessageOptionListItemList.size(); i++)
        {
            if (((IMessage)mMessageOptionListItemList.get(i).getData()).getMessageId().equals(messageId))
            {
                return mMessageOptionListItemList.get(i).isChecked();
            }
        }
        return false;
    }
}
