/*
 * Shows the settings setup menu as a list built from SettingsApplication and opens the matching
 * screen when an item is tapped. The adapter is bound to mOptionsList, and onResume refills that
 * same list in place, so returning from a child screen shows current options. The
 * clear-device-registration option is a two-step chain: a cancellable confirmation, then a
 * non-cancellable notice after the global flag is set. When the notice returns, the user is sent
 * home.
 */
package com.pelrarel.ignition.application.setting.view.setup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.view.AddDriverActivity;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.setting.view.ManualOTAActivity;
import com.pelrarel.ignition.application.setting.view.setup.obcclear.ObcClearActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.session.DeviceSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

public class SettingsSetupActivity extends BaseSettingsTitleBarActivity {

    private static final int REQUEST_CODE_CONFIRM_CLEAR_DEVICE_REGISTRATION = 1;
    private static final int REQUEST_CODE_NOTIFY_CLEAR_DEVICE_REGISTRATION = 2;

    private ListView mSetupList;

    /**
     * The adapter holds this exact list, so it must be changed in place, never reassigned, for the
     * list view to follow.
     */
    private List<OptionListItem> mOptionsList;
    private SettingsApplication mSettingsApplication;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.common_option_list);
        initTitleBar(true, getString(R.string.settings_setup_title_name), null);

        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so the options are rebuilt on the first display
        // too. The null checks skip the refresh if initialize has not set up the views.
        if ((mOptionsList != null) && (mSetupList != null)) {
            mOptionsList.clear();
            mOptionsList.addAll(mSettingsApplication.getSetupOptionsList());
            ((OptionListAdapter) mSetupList.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == REQUEST_CODE_CONFIRM_CLEAR_DEVICE_REGISTRATION){
            // Only an explicit Yes clears the registration; No or Back leaves everything as it
            // was.
            if(resultCode == RESULT_OK){
                clearDeviceRegistrationAndNotify();
            }
        }else if(requestCode == REQUEST_CODE_NOTIFY_CLEAR_DEVICE_REGISTRATION){
            // Any result from the notice sends the user home, since that dialog offers only OK and
            // cannot be dismissed with Back.
            homeButtonClicked();
        }

    }

    private void initialize() {
        mSetupList = findViewById(R.id.list);
        mSettingsApplication = (SettingsApplication) ApplicationManager.getInstance()
                .getApplicationById(ApplicationID.APP_ID_SETTINGS);
        // Keeps the list object returned here. onResume later clears and refills this same object
        // rather than taking a new one.
        mOptionsList = mSettingsApplication.getSetupOptionsList();
        mSetupList.setAdapter(new OptionListAdapter(this, R.layout.common_option_list_item,
                android.R.id.text1, mOptionsList));
        mSetupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mSetupList == null) {
                    return;
                }

                // Guards against a tap arriving for a row that is no longer in the list after it
                // was refilled.
                if (position >= mOptionsList.size()) {
                    return;
                }

                OptionListItem optionItem = mOptionsList.get(position);
                Intent intent = null;
                // Chooses the action by the item's id, not its position, so reordering the list
                // does not change which screen opens. Ids outside 51 to 55 do nothing.
                switch (optionItem.getItemId()) {
                case 53:
                    openOBCClear();
                    break;
                case 51:
                    intent = new Intent(SettingsSetupActivity.this, AddDriverActivity.class);
                    startActivity(intent);
                    break;
                case 52:
                    intent = new Intent(SettingsSetupActivity.this, AddVehicleActivity.class);
                    startActivity(intent);
                    break;
                case 54:
                    intent = new Intent(SettingsSetupActivity.this, ManualOTAActivity.class);
                    // The manual OTA screen gets the integer 3 under this extra key.
                    intent.putExtra("com.pelrarel.ignition.application.setting.ManualOTAActivity", 3);
                    startActivity(intent);
                    break;
                case 55:
                    clearDeviceRegistrationConfirmation();
                    break;
                }
            }
        });
    }

    /**
     * Open OBC Clear screen
     */
    private void openOBCClear() {
        Intent intent = new Intent(this, ObcClearActivity.class);
        startActivity(intent);
    }

    // Ask the user to confirm clearing the device registration
    private void clearDeviceRegistrationConfirmation(){
        String message = getString(R.string.settings_clear_device_registration_message, DeviceSession.getInstance()
                .getCompanyName(), getString(R.string.xrs_app_name));
        // Uses the variant that allows Back, so the user can leave without choosing.
        startConfirmActivityCanGoBack(true, getString(R.string.settings_clear_device_registration_title), 0, false,
                message, getString(R.string.btn_yes), getString(R.string.btn_no), false,
                REQUEST_CODE_CONFIRM_CLEAR_DEVICE_REGISTRATION);

    }

    private void clearDeviceRegistrationAndNotify(){
        // The flag is set before the notice is shown, so the clear is already recorded whatever
        // the user does next.
        IgnitionGlobals.setClearDeviceRegistrationFlag(true);
        startConfirmActivityCannotGoBack(true, getString(R.string.settings_clear_device_registration_title), 0, true,
                getString(R.string.settings_clear_device_registration_notification), getString(R.string.btn_ok), null,
                REQUEST_CODE_NOTIFY_CLEAR_DEVICE_REGISTRATION);
    }
}
