/*
 * Lists the clock options supplied by the clock application and routes a tapped option to a
 * confirm screen or to the time summary. The list is rebuilt from getOperationList on each resume,
 * so it shows the current option set. The row layout switches to the multiple-item layout when a
 * co-driver is logged in. Each known item id maps to a fixed driver/clock-in flag pair passed to
 * startClockConfirmScreen, or it opens the summary screen.
 */
package com.pelrarel.ignition.application.clock.view;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.clock.ClockApplication;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.view.TitleBarActivity;
import com.pelrarel.ignition.application.view.adapter.OptionListAdapter;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

//Select Clock Option from List
public class ClockListActivity extends TitleBarActivity {

    private ClockApplication mClockApplication;
    private OptionListAdapter  mAdapter;
    private ListView                                                             mOperationsList;
    private List<OptionListItem>                                    mOptList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When the clock application is missing, the screen finishes before any layout is set, and
        // onResume skips initialize for the same reason.
        mClockApplication = (ClockApplication)ApplicationManager.getInstance().getApplicationById(ApplicationID.APP_ID_CLOCK);
        if (mClockApplication == null) {
            finish();
            return;
        }

        setContentView(R.layout.common_option_list);
        initTitleBar(true, getString(R.string.clock_options_list_titlebar_name), null);
        initialize();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mClockApplication != null) {
            // This also runs right after onCreate's own call, so on first launch the adapter is
            // built twice; later resumes pick up any change in the option list.
            initialize();
        }
    }

    private void initialize(){
        mOperationsList = (ListView) findViewById(R.id.list);
        // The list reference is kept so the click listener reads the same list the adapter
        // displays.
        mOptList = mClockApplication.getOperationList();

        if(!LoginApplication.getInstance().isCoLogin()){
            mAdapter = new OptionListAdapter(this, R.layout.common_option_list_item,android.R.id.text1,mOptList,true);
        }else{
            mAdapter = new OptionListAdapter(this, R.layout.common_list_multiple_item,android.R.id.text1,mOptList,true);
        }

        mOperationsList.setAdapter(mAdapter);
        mOperationsList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(AdapterView<?> av, View view, int itemIndex, long id)
            {
                // Positions at or beyond the option list's size are ignored, so a tap there does
                // nothing.
                if(itemIndex >= mOptList.size())
                {
                    return;
                }
                // The item id selects the two startClockConfirmScreen flags. The first and third
                // cases pass true as the first flag, and the first and second cases pass true as
                // the second flag. The fifth case opens the summary, and unknown ids are ignored.
                switch(mOptList.get(itemIndex).getItemId())
                {
                    case 16846849:
                        mClockApplication.startClockConfirmScreen(ClockListActivity.this,true,true);
                        break;

                    case 16846864:
                        mClockApplication.startClockConfirmScreen(ClockListActivity.this,false,true);
                        break;

                    case 16846865:
                        mClockApplication.startClockConfirmScreen(ClockListActivity.this,true,false);
                        break;

                    case 16847104:
                        mClockApplication.startClockConfirmScreen(ClockListActivity.this,false,false);
                        break;

                    case 16847105:
                        mClockApplication.startClockSummaryScreen(ClockListActivity.this);
                        break;

                    default:
                        break;
                }
            }
        });
    }
}
