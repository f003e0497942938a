package com.dorderix.messaging.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.messaging.MessageSettingsType;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.MessageSettings;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.common.module.Config;

/**
 * Smart form settings screen: whether captured and attached files of form messages are deleted
 * once the message is received, and the largest image file size (KB) a picture field keeps.
 * Changes are saved with the driver's message settings after a confirmation, as on the message
 * settings screen.
 */
public class MessagingSmartFormsActivity extends TitleBarActivity implements AdapterView.OnItemClickListener {

    private final static int REQUEST_SAVE_SMART_FORM_SETTINGS_CONFIRM = 1;

    private static final int[] OPTION_IDS = {
            MessageSettingsType.MESSAGING_MESSAGING_SETTINGS_OPTION_DELETE_AFTER_RECEIVED,
            MessageSettingsType.MESSAGING_MESSAGING_SETTINGS_OPTION_MAX_IMG_FILE_SIZE };

    private MessagingApplication mMessagingApp;

    /**
     * The values being edited; they are written to the stored settings only on save.
     */
    private boolean mDeleteAfterReceived;
    private int mMaxImageFileSize;

    private OptionAdapter mAdapter;
    private Button mSaveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.messaging_settings_list);

        initTitleBar(true, getString(R.string.settings_list_option_smart_form_message_settings), null);

        mMessagingApp = (MessagingApplication) ApplicationManager.getInstance().getApplicationById(65793);
        MessageSettings settings = mMessagingApp.getMessageSettings();
        mDeleteAfterReceived = (Boolean) MessageSettingsType.getConfigDefaultValueById(OPTION_IDS[0], settings);
        mMaxImageFileSize = (Integer) MessageSettingsType.getConfigDefaultValueById(OPTION_IDS[1], settings);

        mAdapter = new OptionAdapter(this);
        ListView listView = (ListView) findViewById(R.id.message_settings_list);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(this);

        mSaveButton = (Button) findViewById(R.id.btn_save);
        mSaveButton.setEnabled(false);
        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startConfirmActivityCannotGoBack(true, getString(R.string.settings_title_name),
                        null, false, getString(R.string.messaging_save_message_settings_message),
                        getString(R.string.btn_ok), getString(R.string.btn_cancel),
                        REQUEST_SAVE_SMART_FORM_SETTINGS_CONFIRM);
            }
        });
        ((Button) findViewById(R.id.btn_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (OPTION_IDS[position] != MessageSettingsType.MESSAGING_MESSAGING_SETTINGS_OPTION_MAX_IMG_FILE_SIZE
                || !Config.getInstance().getSettingModule().isAllowOverrideDeviceSettings()) {
            return;
        }
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        input.setText(String.valueOf(mMaxImageFileSize));
        new AlertDialog.Builder(this)
                .setTitle(R.string.messaging_smart_forms_settings_option_max_img_file_size_title)
                .setView(input)
                .setPositiveButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty or zero entry keeps the size as it was.
                        try {
                            int size = Integer.parseInt(input.getText().toString().trim());
                            if (size > 0) {
                                mMaxImageFileSize = size;
                            }
                        } catch (NumberFormatException e) {
                            return;
                        }
                        onSettingsChanged();
                    }
                })
                .setNegativeButton(R.string.btn_cancel, null)
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SAVE_SMART_FORM_SETTINGS_CONFIRM && resultCode == Activity.RESULT_OK) {
            MessageSettings settings = mMessagingApp.getMessageSettings();
            MessageSettingsType.setConfigDefaultValueById(settings, OPTION_IDS[0], mDeleteAfterReceived);
            MessageSettingsType.setConfigDefaultValueById(settings, OPTION_IDS[1], mMaxImageFileSize);
            mMessagingApp.saveMessageSettings(settings);
            finish();
        }
    }

    private void onSettingsChanged() {
        MessageSettings settings = mMessagingApp.getMessageSettings();
        mSaveButton.setEnabled(mDeleteAfterReceived != (Boolean) MessageSettingsType.getConfigDefaultValueById(OPTION_IDS[0], settings)
                || mMaxImageFileSize != (Integer) MessageSettingsType.getConfigDefaultValueById(OPTION_IDS[1], settings));
        mAdapter.notifyDataSetChanged();
    }

    private class OptionAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        OptionAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return OPTION_IDS.length;
        }

        @Override
        public Object getItem(int position) {
            return OPTION_IDS[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.messaging_settings_list_item, null);
            }
            CheckedTextView checkedText = (CheckedTextView) convertView.findViewById(android.R.id.text1);
            TextView text = (TextView) convertView.findViewById(R.id.messaging_settings_text);
            boolean canEdit = Config.getInstance().getSettingModule().isAllowOverrideDeviceSettings();

            if (OPTION_IDS[position] == MessageSettingsType.MESSAGING_MESSAGING_SETTINGS_OPTION_DELETE_AFTER_RECEIVED) {
                checkedText.setVisibility(View.VISIBLE);
                text.setVisibility(View.GONE);
                checkedText.setText(R.string.messaging_smart_forms_settings_option_delete_after_received);
                checkedText.setSingleLine(false);
                checkedText.setChecked(mDeleteAfterReceived);
                checkedText.setEnabled(canEdit);
                checkedText.setOnClickListener(!canEdit ? null : new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((CheckedTextView) v).toggle();
                        mDeleteAfterReceived = ((CheckedTextView) v).isChecked();
                        onSettingsChanged();
                    }
                });
            } else {
                checkedText.setVisibility(View.GONE);
                text.setVisibility(View.VISIBLE);
                text.setText(getString(R.string.messaging_smart_forms_settings_option_max_img_file_size, mMaxImageFileSize));
                text.setSingleLine(false);
                text.setEnabled(canEdit);
            }
            return convertView;
        }
    }
}
