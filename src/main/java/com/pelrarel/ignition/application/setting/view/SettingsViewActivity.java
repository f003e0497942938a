/*
 * Builds the settings menu. It regenerates the system settings list and removes the two video
 * entries by name resource id. It appends the video entries again only when video is enabled,
 * either by configuration or by a stored offline flag. It then appends country entries chosen from
 * the driver log's last operating zone. The combined list backs a list view that hands each click
 * to the tapped setting's own listener, and pressing back also starts the dashboard application
 * before default key handling runs.
 */
package com.pelrarel.ignition.application.setting.view;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.dorderix.driverlog.contract.util.IDriverLog;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.dashboard.DashboardApplication;
import com.pelrarel.ignition.application.setting.SettingsApplication;
import com.pelrarel.ignition.application.setting.SettingsListManager;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.lib.util.RecStoreUtils;
import com.pelrarel.ignition.session.IgnitionSession;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is used to display setting menu
 */
public class SettingsViewActivity extends BaseSettingsTitleBarActivity {
    /**
     * Basic item type of settings
     */
    private static final int CAMERA = 0;
    /**
     * Index of the first video setting; the removal loop compares against this index and the next
     * one, so the video settings list must hold at least two items or the lookup throws.
     */
    private static final int VIDEO_ENABLED_SETTING = 0;
    private static final int REQUEST_VIDEO = 1;

    /**
     * List of setting info
     */
    private List<ISettingInfo> mApplicationSettingsInfoList = null;

    /**
     * On create handler
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view is set before initialize because initialize looks up R.id.list in this
        // layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        initTitleBar(true, getString(R.string.settings_title_name), null);
        initialize();
    }

    /**
     * On resume handler.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Initializes the view
     */
    private void initialize() {
        // The settings list is generated before it is read, so this screen shows the list as
        // rebuilt each time the activity is created.
        ApplicationManager.getInstance().generateSettingsList();
        mApplicationSettingsInfoList = SettingsListManager.getInstance().getSysSettingsInfoList();
        
        SettingsApplication settingsApp = 
                (SettingsApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_SETTINGS);
        List<ISettingInfo> videoSettingInfoList = settingsApp.getVideoSettingsItem();

        // Starts empty so the later addAll adds nothing when there is no driver log or the last
        // zone is neither US nor Canadian; the US check wins if both report true.
        List<ISettingInfo> countryList = new ArrayList<ISettingInfo>(0);
        final IDriverLog log = mDriverLogManager.getDriverLog();
        if (log != null) {
            if (log.isLastOperatingZoneUs()) {
                countryList = settingsApp.getUsaSettings();
            } else if (log.isLastOperatingZoneCanadian()) {
                countryList = settingsApp.getCanadianSettings();
            }
        }

        // Remove any existing video setting entries; they are re-added below when video is enabled
        int i = 0;
        // The index only advances when nothing is removed, because remove shifts later items down;
        // for [A, V1, V2, B] the loop removes V1 at index 1, then V2 now at index 1, then keeps B.
        while (i < mApplicationSettingsInfoList.size()) {
            ISettingInfo cur = mApplicationSettingsInfoList.get(i);
            if (cur.getSettingNameResId() == videoSettingInfoList.get(VIDEO_ENABLED_SETTING).getSettingNameResId()
                || cur.getSettingNameResId() == videoSettingInfoList.get(VIDEO_ENABLED_SETTING + 1).getSettingNameResId()) {
                mApplicationSettingsInfoList.remove(i);
            } else {
                i++;
            }
        }

        // Video entries go back at the end of the list, after the system settings, so they appear
        // only once even though the loop above stripped any earlier copies.
        if (Config.getInstance().getSettingModule().isEnableVideoApp() || isEnableVideoAppOffline()) {
            mApplicationSettingsInfoList.addAll(videoSettingInfoList);
        }

        // Country-specific entries are always appended last, after the video entries.
        mApplicationSettingsInfoList.addAll(countryList);
        
        
        final SettingsViewAdapter adapter = new SettingsViewAdapter(this, mApplicationSettingsInfoList);
        final ListView operationsList = findViewById(R.id.list);
        operationsList.setAdapter(adapter);
        operationsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions past the backing list, such as rows the list view adds beyond
                // the adapter data.
                if (position >= mApplicationSettingsInfoList.size()) return;
                // Disables the list for 1 * 1000 ms, one second, so a quick double tap cannot fire
                // the same setting twice.
                operationsList.setEnabled(false);
                operationsList.postDelayed(() -> operationsList.setEnabled(true), 1 * 1000);
                ISettingInfo settingInfo = mApplicationSettingsInfoList.get(position);
                settingInfo.getISettingItemClickedListener().onSettingItemClicked(SettingsViewActivity.this, settingInfo);
            }
        });
    }

    /**
     * Returns true only when the session reports offline and the first stored "Video" entry parses
     * as true; Boolean.valueOf gives false for anything but a case-insensitive "true", and an
     * empty store returns false.
     */
    private boolean isEnableVideoAppOffline() {
        List<String> jsonList = RecStoreUtils.getInstance(IgnitionApp.getContext()).readTextStorage("Video");
        boolean isOffline = IgnitionSession.getInstance().isOffline(true);
        if (jsonList.isEmpty()) {
            return false;
        }
        boolean isVideoEnabled = Boolean.valueOf(jsonList.get(0));
        return isOffline && isVideoEnabled;
    }

    /**
     * On destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Key down handler.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On back, the dashboard application is started first, and the key is still passed to the
        // default handler afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            DashboardApplication dashboardApp = (DashboardApplication) ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_DASHBOARD);
            dashboardApp.onStart(this);
        }
        return super.onKeyDown(keyCode, event);
    }
}
