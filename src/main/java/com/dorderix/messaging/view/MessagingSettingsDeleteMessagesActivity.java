/*
 * Lists five groups of messages to delete and deletes the chosen group after a yes/no
 * confirmation. initialze builds the option list and a click handler that maps each item id to a
 * confirmation prompt with its own request code. onActivityResult maps that request code back to a
 * single delete call on the messaging application and finishes only on RESULT_OK. Whenever the
 * screen is destroyed, the messaging application refreshes its widget data and message list
 * screen.
 */
package com.dorderix.messaging.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Messaging settings delete messages screen
 *
 */
public class MessagingSettingsDeleteMessagesActivity extends TitleBarActivity {

    /**
     * Item ids stored in each OptionListItem. Clicks are dispatched on these ids, not on list
     * position, so the display order in getDeleteMessagesList can differ from this numbering.
     */
    private final static int OPTION_DELETE_READ_MESSAGES    = 0;
    private final static int OPTION_DELETE_UNREAD_MESSAGES  = 1;
    private final static int OPTION_DELETE_ALL_MESSAGES     = 2;
    private final static int OPTION_DELETE_SENT_MESSAGES    = 3;
    private final static int OPTION_DELETE_DRAFT_MESSAGES   = 4;

    /**
     * Confirmation request codes, one per option, each equal to its option id plus one.
     * onActivityResult uses them to pick which delete to run.
     */
    private final static int REQUEST_DELETE_READ_MESSAGES    = 1;
    private final static int REQUEST_DELETE_UNREAD_MESSAGES  = 2;
    private final static int REQUEST_DELETE_ALL_MESSAGES     = 3;
    private final static int REQUEST_DELETE_SENT_MESSAGES    = 4;
    private final static int REQUEST_DELETE_DRAFT_MESSAGES   = 5;
    
    private MessagingApplication    mMessagingApp;
    private List<OptionListItem>    mOptionList;
    private ListView                mDeleteMessagesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        initTitleBar(true, getString(R.string.settings_title_name), null);
        initialze();
    }

    /**
     * Each case runs its delete and closes the screen only on RESULT_OK. A No or any other result
     * leaves the list open so another option can be chosen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_DELETE_READ_MESSAGES:
                if (resultCode == Activity.RESULT_OK) {
                    mMessagingApp.deleteAllReadMessages();
                    finish();
                }
                break;
            case REQUEST_DELETE_UNREAD_MESSAGES:
                if (resultCode == Activity.RESULT_OK) {
                    mMessagingApp.deleteAllUnreadMessages();
                    finish();
                }
                break;
            case REQUEST_DELETE_ALL_MESSAGES:
                if (resultCode == Activity.RESULT_OK) {
                    mMessagingApp.deleteAllMessages();
                    finish();
                }
                break;
            case REQUEST_DELETE_SENT_MESSAGES:
                if (resultCode == Activity.RESULT_OK) {
                    mMessagingApp.deleteAllSentMessages();
                    finish();
                }
                break;
            case REQUEST_DELETE_DRAFT_MESSAGES:
                if (resultCode == Activity.RESULT_OK) {
                    mMessagingApp.deleteAllDraftMessages();
                    finish();
                }
                break;
            default:
                break;

        }

    }

    /**
     * Back finishes the activity directly, which still leads to onDestroy and its refresh.
     */
    @Override
    public void onBackPressed() {
        this.finish();
    }

    /**
     * The refresh runs after super.onDestroy on every teardown, whether after a delete or after
     * back, so the widget and message list are updated even when nothing was deleted.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        MessagingApplication.getInstance().setWidgetDataAndRefreshMessageListScreen();
    }

    private void initialze() {

        // Same fixed-id lookup as the settings screen. The cast assumes the id belongs to a
        // MessagingApplication.
        mMessagingApp = (MessagingApplication) ApplicationManager.getInstance().getApplicationById(65793);

        mDeleteMessagesList = (ListView) findViewById(R.id.list);
        mOptionList = getDeleteMessagesList();

        // Rows bind each OptionListItem's label into text1 of the common item layout, and a
        // separator layout is set on the adapter.
        OptionListAdapter adapter = new OptionListAdapter(this,
                R.layout.common_option_list_item, android.R.id.text1,
                mOptionList, true);
        adapter.setSeparator(R.layout.hos_menu_list_separator);

        mDeleteMessagesList.setAdapter(adapter);
        mDeleteMessagesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position,
                    final long id) {

                // Ignores any position past the last option, so mOptionList.get cannot go out of
                // range.
                if (position >= mOptionList.size()) {
                    return;
                }
                // Switches on the item id. An id that is none of the five constants does nothing.
                switch (mOptionList.get(position).getItemId()) {
                    case OPTION_DELETE_READ_MESSAGES:
                        // Every case opens the same kind of confirmation with its own message and
                        // request code. The delete runs only when the result comes back in
                        // onActivityResult.
                        startConfirmActivityCannotGoBack(true, getString(R.string.messaging_confirm_delete_title),
                                null, false, getString(R.string.messaging_delete_read_messages_message),
                                getString(R.string.btn_yes), getString(R.string.btn_no),
                                REQUEST_DELETE_READ_MESSAGES);
                        break;
                    case OPTION_DELETE_UNREAD_MESSAGES:
                        startConfirmActivityCannotGoBack(true, getString(R.string.messaging_confirm_delete_title),
                                null, false, getString(R.string.messaging_delete_unread_messages_message),
                                getString(R.string.btn_yes), getString(R.string.btn_no),
                                REQUEST_DELETE_UNREAD_MESSAGES);
                        break;
                    case OPTION_DELETE_ALL_MESSAGES:
                        startConfirmActivityCannotGoBack(true, getString(R.string.messaging_confirm_delete_title),
                                null, false, getString(R.string.messaging_delete_all_messages_message),
                                getString(R.string.btn_yes), getString(R.string.btn_no),
                                REQUEST_DELETE_ALL_MESSAGES);
                        break;
                    case OPTION_DELETE_SENT_MESSAGES:
                        startConfirmActivityCannotGoBack(true, getString(R.string.messaging_confirm_delete_title),
                                null, false, getString(R.string.messaging_delete_sent_messages_message),
                                getString(R.string.btn_yes), getString(R.string.btn_no),
                                REQUEST_DELETE_SENT_MESSAGES);
                        break;
                    case OPTION_DELETE_DRAFT_MESSAGES:
                        startConfirmActivityCannotGoBack(true, getString(R.string.messaging_confirm_delete_title),
                                null, false, getString(R.string.messaging_delete_draft_messages_message),
                                getString(R.string.btn_yes), getString(R.string.btn_no),
                                REQUEST_DELETE_DRAFT_MESSAGES);
                        break;

                    default:
                        // do nothing.
                        break;
                }
            }
        });
    }

    /**
     * Builds the five options in display order: read, unread, sent, all, draft. "All" comes after
     * "sent" even though its id is 2, which works because dispatch uses ids.
     */
    private List<OptionListItem> getDeleteMessagesList() {
        List<OptionListItem> list = new ArrayList<OptionListItem>();

        list.add(new OptionListItem(
                OPTION_DELETE_READ_MESSAGES,
                getResources().getString(R.string.messaging_messaging_settings_delete_read_messages)));
        list.add(new OptionListItem(
                OPTION_DELETE_UNREAD_MESSAGES,
                getResources().getString(R.string.messaging_messaging_settings_delete_unread_messages)));
        list.add(new OptionListItem(
                OPTION_DELETE_SENT_MESSAGES,
                getResources().getString(R.string.messaging_messaging_settings_delete_sent_messages)));
        list.add(new OptionListItem(
                OPTION_DELETE_ALL_MESSAGES,
                getResources().getString(R.string.messaging_messaging_settings_delete_all_messages)));
        list.add(new OptionListItem(
                OPTION_DELETE_DRAFT_MESSAGES,
                getResources().getString(R.string.messaging_messaging_settings_delete_draft_messages)));

        return list;
    }
}
