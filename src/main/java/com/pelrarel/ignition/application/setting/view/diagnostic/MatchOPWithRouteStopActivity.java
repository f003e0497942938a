package com.pelrarel.ignition.application.setting.view.diagnostic;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorderix.driverlog.contract.storage.IOperationalProfileEventData;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.application.setting.view.BaseSettingsTitleBarActivity;
import com.pelrarel.xrsmainlibs.R;

import java.util.List;

/**
 * Diagnostic screen listing the operational profile (OP) events of the last 24 hours that matched
 * no route stop arrival or departure and were kept for a later stop to match.
 */
public class MatchOPWithRouteStopActivity extends BaseSettingsTitleBarActivity
{
    private static final long LOOK_BACK_MILLIS = 24L * 60L * 60L * 1000L;

    private ArrayAdapter<String> mOutput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diagnostic_test_screen);
        initTitleBar(true, getString(R.string.diagnostic_match_op_with_route_stop_title), null);

        findViewById(R.id.diagnostic_test_input).setVisibility(View.GONE);
        mOutput = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView output = findViewById(R.id.diagnostic_test_output);
        output.setAdapter(mOutput);

        findViewById(R.id.diagnostic_test_run_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showUnmatchedEvents();
            }
        });
        showUnmatchedEvents();
    }

    private void showUnmatchedEvents()
    {
        mOutput.clear();
        DTDateTime now = DTDateTime.now();
        DTDateTime start = new DTDateTime(now.getTime() - LOOK_BACK_MILLIS);
        List<IOperationalProfileEventData> events =
                mDriverLogDatabaseManager.getOperationalProfileEventData(start, now, LoginApplication.getInstance().getDriverId());
        if (events == null || events.isEmpty())
        {
            mOutput.add("No unmatched OP events");
            return;
        }
        for (IOperationalProfileEventData event : events)
        {
            mOutput.add("sid=" + event.getSid() + " time=" + event.getTimeStamp().toString("yyyy-MM-dd HH:mm:ss")
                        + " segment=" + event.getCurrentSegmentType()
                        + " arrival=" + event.isUsedToMatchRouteStopArrival()
                        + " departure=" + event.isUsedToMatchRouteStopDeparture());
        }
    }
}
