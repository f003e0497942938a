package com.pelrarel.ignition.application.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.schedule.view.ScheduleDetailActivity;
import com.pelrarel.ignition.application.schedule.view.ScheduleReplyTemplateListActivity;
import com.pelrarel.ignition.application.trip.view.TripApplicationActivity;
import com.pelrarel.ignition.application.trip.view.adapter.RoutesScheduledStopsListAdapter;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import hoststandin.HostStandIn;

/**
 * Schedule. Once the driver has logged in, the back office sends a scheduled stop, which
 * comes down with the device's next event post; the driver picks it in the trip application's
 * list, sees its detail, chooses one of its reply forms from the reply templates and sends it; the
 * host receives the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest
{
    private static final String DRIVER = "D2401";

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    /** A company form template as the back office writes it; the driver fills in and sends inbound forms. */
    private static String template(String number, String title, boolean stop, String... fields)
    {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < fields.length; i++)
        {
            items.append("<FieldBase xsi:type=\"Field\" Name=\"").append(fields[i]).append("\" Type=\"Text\" Sequence=\"").append(i + 1)
                    .append("\" Label=\"").append(fields[i]).append("\"/>");
        }
        return "<FormTemplate xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<Header FormNumber=\"" + number + "\" Title=\"" + title + "\" Priority=\"2\" IsTesting=\"false\" Version=\"1\""
                + " Direction=\"Inbound\" Status=\"Active\" IsArchivable=\"false\" IsAutomated=\"false\" EventTrigger=\"\""
                + (stop ? " IsScheduledStop=\"true\"" : "") + "/>"
                + "<Pages><Page Sequence=\"1\" Name=\"P1\" Label=\"" + title + "\"><Items>" + items
                + "</Items></Page></Pages></FormTemplate>";
    }

    @Test
    public void theDriverPicksTheScheduledStopAndRepliesWithATemplate() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // the company's scheduled-stop form with its two reply forms, which the login's form sync brings
        host.offerForm(2400L, template("240", "Pickup", true, "StopName", "StopDate", "StopSequence"), "241", "242");
        host.offerForm(2410L, template("241", "Loaded", false, "Pieces"));
        host.offerForm(2420L, template("242", "Delayed", false, "Reason"));
        ProgramStart.openFromDrawer(ProgramStart.logIn(DRIVER, "pass2401"), ApplicationID.APP_ID_TRIP);
        // sent after the login's message sync, which clears the stops it does not bring itself
        host.sendForm(DRIVER, 2400L, "Pickup", "StopName", "Acme Dock", "StopDate",
                new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()), "StopSequence", "1");

        final List<Class<?>> opened = new ArrayList<>();
        boolean replied = ProgramStart.followScreens(() -> {
            // the device's clock runs on, faster, to its next event post, which brings the stop
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1L));
            Activity top = ProgramStart.topScreen();
            if (top instanceof TripApplicationActivity && !opened.contains(ScheduleDetailActivity.class))
            {
                clickStop((ExpandableListView) top.findViewById(R.id.trip_activity_expand_listview), "Acme Dock");
            }
            return host.getRequestLog().contains("/mg/request " + 131 + " " + DRIVER);
        }, screen -> {
            opened.add(screen.getClass());
            if (screen instanceof ScheduleDetailActivity)
            {
                assertTrue("the detail names the stop", ProgramStart.views(screen.getWindow().getDecorView(), TextView.class).stream()
                        .anyMatch(text -> text.getText().toString().contains("Acme Dock")));
                // the detail's Activities button opens the stop's reply forms
                for (int id : new int[] { R.id.common_buttons_layout_btn_top, R.id.common_buttons_layout_btn_mid })
                {
                    Button button = screen.findViewById(id);
                    if (screen.getString(R.string.schedule_stop_detail_btn_activities).contentEquals(button.getText()))
                    {
                        button.performClick();
                    }
                }
            }
            else if (screen instanceof ScheduleReplyTemplateListActivity)
            {
                ListView forms = screen.findViewById(R.id.schedule_reply_form_list);
                // the category's header, then the stop's two reply forms
                assertEquals(3, forms.getAdapter().getCount());
                forms.performItemClick(forms.getAdapter().getView(1, null, forms), 1, 1);
            }
            else if (screen instanceof FormMessageEditActivity)
            {
                ProgramStart.views(screen.getWindow().getDecorView(), EditText.class).get(0).setText("12");
                screen.findViewById(com.dorderix.messaging.R.id.messaging_form_edit_send_button).performClick();
            }
        }, 180000L);
        assertTrue("screens opened: " + opened, opened.contains(FormMessageEditActivity.class));
        assertTrue("the host got the reply: " + host.getRequestLog(), replied);
    }

    /** Taps the scheduled stop's row in the trip application's list, once the list shows it. */
    private static void clickStop(ExpandableListView list, String name)
    {
        if (!(list.getExpandableListAdapter() instanceof RoutesScheduledStopsListAdapter))
        {
            return;
        }
        RoutesScheduledStopsListAdapter adapter = (RoutesScheduledStopsListAdapter) list.getExpandableListAdapter();
        for (int group = 0; group < adapter.getGroupCount(); group++)
        {
            if (adapter.isGroupPositionInScheduleStopGroup(group) && adapter.getGroup(group) instanceof OptionListItem
                    && ((OptionListItem) adapter.getGroup(group)).getData() instanceof ScheduleStop
                    && name.equals(((ScheduleStop) ((OptionListItem) adapter.getGroup(group)).getData()).getStopName()))
            {
                int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
                list.performItemClick(adapter.getGroupView(group, false, null, list), flat, adapter.getGroupId(group));
                return;
            }
        }
    }
}
