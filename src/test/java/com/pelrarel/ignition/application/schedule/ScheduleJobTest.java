package com.pelrarel.ignition.application.schedule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.schedule.view.ScheduleDetailActivity;
import com.pelrarel.ignition.application.schedule.view.ScheduleReplyTemplateListActivity;
import com.pelrarel.ignition.application.trip.view.adapter.RoutesScheduledStopsListAdapter;
import com.pelrarel.ignition.application.trip.view.TripApplicationActivity;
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
 * Job 24: schedule. The back office sends the driver a scheduled stop; the driver picks it in the
 * trip application's list, sees its detail, chooses one of its reply forms from the reply
 * templates and sends it; the host receives the reply.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobTest
{
    private static final String DRIVER = "D2401";
    static List<String> DBG = new ArrayList<>();

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    private static String template(String number, String title, boolean stop, String fields)
    {
        return "<FormTemplate xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<Header FormNumber=\"" + number + "\" Title=\"" + title + "\" Priority=\"2\" IsTesting=\"false\" Version=\"1\""
                + " Direction=\"Inbound\" Status=\"Active\" IsArchivable=\"false\" IsAutomated=\"false\" EventTrigger=\"\""
                + (stop ? " IsScheduledStop=\"true\"" : "") + "/>"
                + "<Pages><Page Sequence=\"1\" Name=\"P1\" Label=\"" + title + "\"><Items>" + fields + "</Items></Page></Pages></FormTemplate>";
    }

    private static String field(int sequence, String name)
    {
        return "<FieldBase xsi:type=\"Field\" Name=\"" + name + "\" Type=\"Text\" Sequence=\"" + sequence + "\" Label=\"" + name + "\"/>";
    }

    @Test
    public void theDriverPicksTheScheduledStopAndRepliesWithATemplate() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        host.offerForm(2400L, template("240", "Pickup", true, field(1, "StopName") + field(2, "StopDate") + field(3, "StopSequence")), "241", "242");
        host.offerForm(2410L, template("241", "Loaded", false, field(1, "Pieces")));
        host.offerForm(2420L, template("242", "Delayed", false, field(1, "Reason")));
        host.sendForm(DRIVER, 2400L, "Pickup", "StopName", "Acme Dock", "StopDate",
                new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date()), "StopSequence", "1");
        ProgramStart.openFromDrawer(ProgramStart.logIn(DRIVER, "pass2401"), ApplicationID.APP_ID_TRIP);

        final List<Class<?>> opened = new ArrayList<>();
        boolean up = ProgramStart.followScreens(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50L));
            Activity top = ProgramStart.topScreen();
            if (top instanceof TripApplicationActivity && !opened.contains(ScheduleDetailActivity.class))
            {
                clickStop((ExpandableListView) top.findViewById(R.id.trip_activity_expand_listview), "Acme Dock");
            }
            return host.getRequestLog().contains("/mg/request 131 " + DRIVER);
        }, screen -> {
            opened.add(screen.getClass());
            if (screen instanceof ScheduleDetailActivity)
            {
                // the detail's Activities button opens the stop's reply forms
                for (int id : new int[] { R.id.common_buttons_layout_btn_top, R.id.common_buttons_layout_btn_mid })
                {
                    Button button = screen.findViewById(id);
                    DBG.add(id + ":" + button.getText() + ":" + button.getVisibility());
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
                firstEditText(screen.getWindow().getDecorView()).setText("12");
                screen.findViewById(com.dorderix.messaging.R.id.messaging_form_edit_send_button).performClick();
            }
        }, 90000L);
        assertTrue("DBG " + DBG + opened + " " + host.getRequestLog() + " forms=" + com.dorderix.messaging.util.MessageDatabaseHelper.getInstance().isFormTemplateExist(2400L, DRIVER)
            + " replies=" + com.dorderix.messaging.util.MessageDatabaseHelper.getInstance().getFormTemplate(2400L, DRIVER).getReplyForms()
            + " hdr=" + com.dorderix.messaging.util.MessageDatabaseHelper.getInstance().getFormTemplateHeaderInfoByFormNumber("241", DRIVER)
            + " cfg=" + com.pelrarel.ignition.common.module.Config.getInstance().getMessagingModule().isAllowMapping()
            + " all=" + com.dorderix.messaging.util.MessageDatabaseHelper.getInstance().getAllMessages(DRIVER).size()
            + " dbstops=" + com.dorderix.messaging.util.MessageDatabaseHelper.getInstance().getAllScheduleStopList(DRIVER).size()
            + " type=" + com.dorderix.messaging.util.MessageDatabaseHelper.getInstance().getFormTemplate(2400L, DRIVER).isScheduledStop()
            + " msgs=" + com.dorderix.messaging.util.MessageDatabaseHelper.getInstance().getInboxMessageAmount(DRIVER)
            + " stops=" + com.pelrarel.ignition.application.trip.TripApplication.getInstance().getAllStopList(), up);
        assertTrue(opened.toString(), opened.contains(ScheduleReplyTemplateListActivity.class));
    }

    private static EditText firstEditText(View view)
    {
        if (view instanceof EditText)
        {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
            if (found != null)
            {
                return found;
            }
        }
        return null;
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
