/*
 * Lists system log entries from the video module whose text starts with the camera SSID in
 * brackets. The SSID comes from the intent extra set by the camera list adapter. A first pass over
 * the system log counts matches for a header row with id -1. A second pass adds each match
 * labelled with its log index and local timestamp. Tapping any row, the header included, opens the
 * detail screen with the title, the item and a back button label.
 */
package com.pelrarel.ignition.application.setting.view.camera;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.ignition.application.view.ItemDetailActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.ignition.lib.syslog.SysLog;
import com.pelrarel.ignition.lib.syslog.SysLogItem;
import com.pelrarel.xrsmainlibs.R;

import java.util.ArrayList;
import java.util.List;

/**
 * This activity is used to view all logs related to camera
 */
public class CameraLogListActivity extends BaseSettingsTitleBarActivity {
    /**
     * Option list View.
     */
    private ListView mListView;

    /**
     * Option list adapter
     */
    private OptionListAdapter mAdapter;

    /**
     * Option List item collection.
     */
    private List<OptionListItem> mItems = new ArrayList<OptionListItem>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_option_list);
        initTitleBar(true, getString(R.string.video_camera_log_list_title), null);
        // If the extra is absent the SSID is null and string concatenation makes the tag "[null]".
        String cameraSSID = getIntent().getStringExtra(CameraListAdapter.KEY_CAMERA_SSID);
        initialize(cameraSSID);
    }

    /**
     * Initialize the view.
     */
    private void initialize(String cameraSSID) {
        // SSID "CAM1" gives the tag "[CAM1]", matched as a text prefix.
        String tag = "[" + cameraSSID + "]";
        int srcLen = SysLog.size();
        int logCount = 0;
        // First pass only counts matches so the total can head the list.
        for (int i = 0; i < srcLen; i++) {
            SysLogItem sysLogItem = SysLog.get(i);
            // 268439825 is the video log module
            if (sysLogItem.getModule() == SysLog.SL_MODULE_VIDEO 
                    && sysLogItem.getText().startsWith(tag)) {
                logCount++;
            }
        }
        // Header id -1 cannot clash with log item ids, which are system log indexes starting at 0;
        // its text is the label followed directly by the count.
        OptionListItem totalOption = new OptionListItem(-1, IgnitionApp.getContext().getString(R.string.Logged_camera_items_count) + logCount);
        mItems.add(totalOption);

        // Second pass applies the same module and tag filter to add the matching entries in log
        // order.
        for (int i = 0; i < srcLen; i++) {
            SysLogItem sysLogItem = SysLog.get(i);
            if (sysLogItem.getModule() == SysLog.SL_MODULE_VIDEO) {
                String logText = sysLogItem.getText();
                if (logText.startsWith(tag)) {
                    StringBuilder sb = new StringBuilder("[");
                    // Timestamps are converted to local time and shown in 24-hour form.
                    sb.append(DTUtils.toLocal(sysLogItem.getTimestamp()).toString("yyyy-MM-dd HH:mm:ss"));
                    sb.append("] ");
                    sb.append(logText);
                    // The id and the number prefix are the entry's index in the system log, not
                    // its row; entry 42 reads "42: [timestamp] [CAM1] text".
                    OptionListItem item = new OptionListItem(i, i + ": " + sb.toString());
                    mItems.add(item);
                }
            }
            
        }

        mAdapter = new OptionListAdapter(this, mItems);
        mListView = (ListView)findViewById(R.id.list);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Guards against positions beyond the item list.
                if (position >= mItems.size()) {
                    return;
                }
                OptionListItem item = mItems.get(position);
                // Passes the screen title, the tapped item and the back button label to the detail
                // screen.
                Intent intent = new Intent(CameraLogListActivity.this, ItemDetailActivity.class);
                intent.putExtra("com.XATA.Ignition.App.Driver.View.title",
                        getString(R.string.video_camera_log_list_title));
                intent.putExtra("com.XATA.Ignition.App.Driver.View.item", item);
                intent.putExtra("com.XATA.Ignition.App.Driver.View.button", getString(R.string.btn_back));
                startActivity(intent);
            }
        });
        mListView.setAdapter(mAdapter);
    }
}
