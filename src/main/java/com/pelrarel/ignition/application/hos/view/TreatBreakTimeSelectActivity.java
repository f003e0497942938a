/*
 * Lets the driver pick a time for a remark driver log entry, starting from the treat-break-on
 * start time held by HOSApplication and adjusted through a CommonAdjustTimeView under a custom
 * rule. OK writes the remark entry at the chosen time and closes; Cancel just closes.
 */
package com.pelrarel.ignition.application.hos.view;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTTimeSpan;
import com.pelrarel.ignition.application.hos.HOSApplication;
import com.pelrarel.ignition.application.view.CommonAdjustTimeView;
import com.pelrarel.xrsmainlibs.R;

public class TreatBreakTimeSelectActivity extends BaseHOSTitleBarActivity
{
    public static final String BUNDLE_IS_DRIVER = "BUNDLE_IS_DRIVER";

    private CommonAdjustTimeView mAdjustTimeView;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hos_insert_treat_break_on_remark);

        init();
    }

    private void init()
    {
        initTitleBar(true, getString(R.string.hos_rule_treat_break_on_title), null);

        mAdjustTimeView = (CommonAdjustTimeView)findViewById(R.id.hos_adjust_time);

        DTDateTime selectedTime = HOSApplication.getInstance().getTreatBreakOnStartTime();
        int startTime = 0;

        if (null != selectedTime)
        {
            // The start time is turned into total minutes through DTTimeSpan and used as both
            // start time and start offset of the rule.
            startTime = (int) (new DTTimeSpan(selectedTime).getTotalMinutes());
        }
        else // Init data error
        {
            // Close the Activity
            finish();
        }

        int upTime = -30;
        int offset = -30;

        InsertSelectTimeRule adjustRule = new InsertSelectTimeRule(startTime, startTime, upTime, offset);
        mAdjustTimeView.setAdjustTimeRule(adjustRule);

        Button okBtn = findViewById(R.id.hos_btn_ok);
        Button cancelBtn = findViewById(R.id.hos_btn_cancel);

        okBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                processInsertConfirm();
            }
        });

        cancelBtn.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }

    private void processInsertConfirm()
    {
        // Get the selected time
        DTDateTime selectedTime = mAdjustTimeView.getAdjustedTime();

        // Writes the remark type 11 entry with empty text into the current driver log from
        // mDriverLogManager, then closes.
        mDriverLogUtils.createRemarkDriverLogEntryTypeDetail(mDriverLogManager.getDriverLog(), selectedTime, 11, "");
        finish();
    }

    /**
     * Adjust-time rule used to pick the treat-break-on time.
     */
    private static class InsertSelectTimeRule extends CommonAdjustTimeView.AdjustTimeRule
    {
        /**
         * upTime goes to the base rule and is also stored in mUpMins, and offset is kept in
         * mOffset.
         */
        public InsertSelectTimeRule(int startTime, int startTimeOffset, int upTime, int offset)
        {
            super(startTime, startTimeOffset, upTime);
            mUpMins = upTime;
            mOffset = offset;
        }

        @Override
        public synchronized void updateRule()
        {
            // Each updateRule call widens both the down minutes and the maximum down minutes by
            // one.
            mDownMins++;
            mMaxDownMins++;
        }
    }
}
