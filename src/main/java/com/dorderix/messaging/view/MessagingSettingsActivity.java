/*
 * Shows the message-setting options as checkable rows and saves them only after the user confirms.
 * onCreate builds the views, then initList reads the setting types, and addMessageSettingsItem
 * inserts each one in ascending id order, checked or unchecked as in the app's current
 * MessageSettings. In CheckedAdapter, toggling a row updates its OptionListItem, and Save is
 * enabled only while the list differs from the stored settings. Save opens a confirmation
 * activity. When onActivityResult gets RESULT_OK, saveMessageSettings writes the states back and
 * the screen finishes. The row with item id 6 is drawn as plain text and opens the delete-messages
 * screen instead.
 */
package com.dorderix.messaging.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.messaging.MessageSettingsType;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

/**
 * Message settings list screen
 *
 */
public class MessagingSettingsActivity extends TitleBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Request code given to the confirmation activity so that onActivityResult knows the answer
     * belongs to the save prompt.
     */
    private final static int REQUEST_SAVE_MESSAGE_SETTINGS_CONFIRM = 1;
    private MessagingApplication mMessagingApp;

    /**
     * The adapter holds this same list, and items are added to it after the adapter is created.
     * Each item's checked flag is the pending, unsaved state.
     */
    private List<OptionListItem> mOptionList;

    private ListView mListView;
    private CheckedAdapter      mAdapter = null;

    /**
     * Kept as a field so the adapter's row click listeners can enable or disable it.
     */
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_settings_list);
        initialize();
        initList();
    }

    /**
     * Row clicks matter only for the plain-text row (item id 6), which opens the delete-messages
     * screen. Checkable rows handle their own clicks in CheckedAdapter.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
        // show "Delete message" activity
        if (!isCheckTextView(mOptionList, position)) {
            Intent intent = new Intent(this, MessagingSettingsDeleteMessagesActivity.class);
            this.startActivity(intent);
        }
    }

    /**
     * Only RESULT_OK for the save request saves and closes the screen. Any other result leaves the
     * screen open with its pending toggles.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_SAVE_MESSAGE_SETTINGS_CONFIRM:
                if (resultCode == Activity.RESULT_OK) {
                    saveMessageSettings();
                    finish();
                }
                break;
            default:
                break;

        }
    }

    private void initialize() {

        this.initTitleBar(true, getString(R.string.settings_list_option_message_settings), null);

        // Looks up the messaging application by a fixed id. The cast assumes that id is registered
        // to a MessagingApplication.
        mMessagingApp = (MessagingApplication) ApplicationManager.getInstance().getApplicationById(65793);
        
        mOptionList = new ArrayList<OptionListItem>();
        // The adapter shares mOptionList, so rows added later by initList appear without passing
        // in a new list.
        mAdapter = new CheckedAdapter(this, mOptionList);
        mListView = (ListView)findViewById(R.id.message_settings_list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(this);
        mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        mSaveButton = (Button) findViewById(R.id.btn_save);
        // Save stays disabled until a toggle makes the list differ from the stored settings.
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {

            // Save writes nothing here. It asks for confirmation, and the saving happens in
            // onActivityResult under REQUEST_SAVE_MESSAGE_SETTINGS_CONFIRM.
            @Override
            public void onClick(View v) {
                // start confirm activity.
                startConfirmActivityCannotGoBack(true, getString(R.string.settings_title_name),
                        null, false, getString(R.string.messaging_save_message_settings_message),
                        getString(R.string.btn_ok), getString(R.string.btn_cancel),
                        REQUEST_SAVE_MESSAGE_SETTINGS_CONFIRM);
            }
        });

        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {

            // Cancel drops the pending toggles, since they exist only in mOptionList.
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Walks the keys and the values of the same Hashtable side by side, pairing each key with the
     * next value, so both enumerations must run in the same order. The final order of the list
     * comes from addMessageSettingsItem, not from the table.
     */
    private void initList() {
        Hashtable<Integer, String> settings = MessageSettingsType.getMessageSettingsTypes();
        Enumeration<Integer> keys = settings.keys();
        Enumeration<String> values = settings.elements();

        while (keys.hasMoreElements()) {
            int key = keys.nextElement();
            addMessageSettingsItem(key, values.nextElement());
        }
    }

    /**
     * Keeps mOptionList sorted by ascending item id by scanning from the end for the first smaller
     * id. With ids [1, 3], id 5 is appended, id 2 goes to index 1, and id 0 reaches i == 0 and
     * goes to the front. An id equal to an existing one lands just before it.
     */
    private void addMessageSettingsItem(int id, String name) {
        // Negative ids are never listed.
        if (id < 0) {
            return;
        }

        OptionListItem item = new OptionListItem(id, name);
        // The starting checked state comes from the stored settings, so the list first matches
        // them and Save stays off.
        item.setChecked(MessageSettingsType.getMessageSettingsById(id, mMessagingApp.getMessageSettings()));

        if (mOptionList.isEmpty()) {
            mOptionList.add(item);
            return;
        }

        for (int i = mOptionList.size() - 1; i >= 0; --i) {

            if (id > mOptionList.get(i).getItemId()) {

                if (i == mOptionList.size() - 1) {
                    mOptionList.add(item);
                    return;
                }

                mOptionList.add(i + 1, item);
                return;
            }

            if (i == 0) {
                mOptionList.add(i, item);
                return;
            }
        }
    }

    /*
     *  Compare to the origin message setttings,
     *  if the new one has been changed, return true. otherwise return false.
     */
    private boolean isMessageSettingsChanged(List<OptionListItem> list, MessageSettings oldSetting) {
        // Returns true at the first item whose checked flag differs from the old settings. An
        // empty list returns false.
        for (OptionListItem item: list) {
            if (item.isChecked() != MessageSettingsType.getMessageSettingsById(item.getItemId(), oldSetting)) {
                return true;
            }
        }
        return false;
    }

    /*
     *  Save current setting.
     */
    private void saveMessageSettings() {

        // Nothing is written when the list matches. Otherwise each item's flag is set into the
        // object returned by getMessageSettings, and that object is passed to saveMessageSettings.
        if (isMessageSettingsChanged(mOptionList, mMessagingApp.getMessageSettings())) {
            MessageSettings currentMessageSettings = mMessagingApp.getMessageSettings();
            for (OptionListItem info: mOptionList) {
                MessageSettingsType.setMessageSettingsById(currentMessageSettings, info.getItemId(), info.isChecked());
            }
            mMessagingApp.saveMessageSettings(currentMessageSettings);
        }
    }

    /*
     *  Whether the item at the given position is shown as a checked text view rather than a plain text view.
     */
    private boolean isCheckTextView(List<OptionListItem> list, int position) {
        // Only item id 6 returns false. That row is shown as plain text and opens the delete
        // screen when clicked.
        return (list.get(position).getItemId() != 6);
    }

    /**
     * Every row uses one layout that holds both a CheckedTextView and a TextView. Each row shows
     * one of them and hides the other.
     */
    private class CheckedAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private List<OptionListItem> mList;

        public CheckedAdapter(Context context, List<OptionListItem> list) {
            mInflater = LayoutInflater.from(context);
            mList = list;
        }

        @Override
        public int getCount() {
            if (mList != null)
                return mList.size();
            else
                return 0;
        }

        /**
         * Returns the position rather than the item. Callers read mOptionList directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A recycled convertView keeps its old visibility, text and checked state, so both
            // branches below set these again for this position.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.messaging_settings_list_item, null);
            }

            CheckedTextView checkedText = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            TextView text = (TextView) convertView.findViewById(R.id.messaging_settings_text);
            
            if (isCheckTextView(mList, position)) {
                checkedText.setVisibility(View.VISIBLE);
                text.setVisibility(View.GONE);

                if (checkedText != null) {
                    checkedText.setText(mList.get(position).getLabel());
                    checkedText.setSingleLine(false);
                    checkedText.setChecked(mList.get(position).isChecked());
                    
                    // When the config forbids overriding device settings, the checkbox is disabled
                    // and gets no click listener. The settings are then read-only and Save never
                    // turns on.
                    if (!Config.getInstance().getSettingModule().isAllowOverrideDeviceSettings()) {
                        checkedText.setEnabled(false);
                    } else {
                        checkedText.setOnClickListener(new View.OnClickListener() {
    
                            @Override
                            public void onClick(View v) {
                                // Toggles the view, copies the new state into the item at this
                                // position, then recomputes Save against the stored settings.
                                // Toggling back to the original value therefore turns Save off
                                // again.
                                CheckedTextView textView = (CheckedTextView) v;
                                textView.toggle();
                                mList.get(position).setChecked(textView.isChecked());
                                mSaveButton.setEnabled(isMessageSettingsChanged(mList, mMessagingApp.getMessageSettings()));
                            }
    
                        });
                    }
                }

            } else {
                checkedText.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);

                if (text != null) {
                    text.setText(mList.get(position).getLabel());
                    text.setSingleLine(false);
                }
            }

            return convertView;
        }

    }

}
