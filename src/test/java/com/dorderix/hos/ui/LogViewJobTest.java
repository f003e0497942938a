package com.dorderix.hos.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dorderix.hos.ui.logview.LogViewActivity;
import com.dorderix.utility.datetime.DTDateTime;
import com.dorderix.utility.datetime.DTUtils;
import com.pelrarel.ignition.application.hos.HosTestSupport;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The driver picks the HOS application in the dashboard's drawer, which shows the log
 * view of today: the driver, the driver's rule and the graph's status totals; the driver pages
 * back to the previous day, which holds no entries.
 */
@RunWith(RobolectricTestRunner.class)
public class LogViewJobTest
{
    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void driverOpensTheLogViewAndPagesBack() throws Exception
    {
        HosTestSupport.startWithDriver("drv9", "");
        LogViewActivity logView = HosJobSupport.openLogView();
        TextView date = logView.findViewById(R.id.current_date_text_view);
        String today = DTUtils.toLocal(DTDateTime.now()).toString("yyyy-MM-dd");
        assertTrue(ProgramStart.followScreens(() -> date.getText().toString().startsWith(today), HosTestSupport.ACKNOWLEDGE_ALERTS, 10000L));
        // the driver's name as the host's login answer gives it, and ID
        assertEquals("drv9 (drv9)", ((TextView) logView.findViewById(R.id.driver_info_text_view)).getText().toString());
        // the host's rule 26 for the driver
        assertEquals("US 8/70 hrs.", ((TextView) logView.findViewById(R.id.hos_rule_text_view)).getText().toString());
        // no driving today
        assertEquals("00:00", ((TextView) logView.findViewById(R.id.d_time_text_view)).getText().toString());
        assertFalse(logView.findViewById(R.id.next_day_button).isEnabled());

        logView.findViewById(R.id.previous_day_button).performClick();
        String yesterday = DTUtils.toLocal(DTDateTime.now()).getDateOffsetByDays(-1).toString("yyyy-MM-dd");
        assertTrue(ProgramStart.followScreens(() -> date.getText().toString().equals(yesterday), HosTestSupport.ACKNOWLEDGE_ALERTS, 10000L));
        assertEquals(0, ((RecyclerView) logView.findViewById(R.id.log_detail_recycler_view)).getAdapter().getItemCount());
        assertTrue(logView.findViewById(R.id.next_day_button).isEnabled());
    }
}
