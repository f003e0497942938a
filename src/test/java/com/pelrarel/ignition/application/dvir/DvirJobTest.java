package com.pelrarel.ignition.application.dvir;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ExpandableListView;

import com.dorderix.messaging.contract.common.OptionListItem;
import com.dorderix.obc.communication.bluetooth.ShadowObcBluetoothDevice;
import com.pelrarel.ignition.application.dvir.view.DvirActivity;
import com.pelrarel.ignition.application.dvir.view.InspectSummaryActivity;
import com.pelrarel.ignition.application.dvir.view.InspectionConfirmActivity;
import com.pelrarel.ignition.application.dvir.view.form.InspectionFormMessageEditActivity;
import com.pelrarel.ignition.application.dvir.view.form.InspectionPreviousReviewActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.application.view.TextInputActivity;
import com.pelrarel.ignition.application.view.WaitScreenActivity;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import hoststandin.HostStandIn;

/**
 * Inspections. The driver opens the inspections from the DVIR application's menu and picks
 * the pre-trip inspection; the inspection has the driver select the truck to inspect among those
 * found around, connects to it and associates it, and shows the truck's previous inspection for
 * review (the host has none); the driver then marks a defect on the inspection form, certifies the
 * inspection and finds it in the inspection summary; its report goes up to the host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowObcBluetoothDevice.class)
public class DvirJobTest
{
    /** The company's inspection form: the fields the program fills itself (hidden), and two defects. */
    private static final String FORM = "<FormTemplate xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<Header FormNumber=\"19\" Title=\"Vehicle inspection\" Priority=\"2\" IsTesting=\"false\" Version=\"1\""
            + " Direction=\"Outbound\" Status=\"Active\" IsArchivable=\"false\" IsAutomated=\"false\" EventTrigger=\"\"/>"
            + "<Pages><Page Sequence=\"1\" Name=\"P1\" Label=\"Inspection\"><Items>"
            + hidden(1, "DriverID", "VehicleID", "RTSerialNumber", "RecordTime", "Odometer", "StateCode", "ManualLocation",
                    "Latitude", "Longitude", "Duration", "Comment", "IsSafe")
            + options(13, "AssetType", "Tractor", "Trailer") + options(14, "InspectionType", "Mid", "Pre", "Post")
            + options(15, "LastInspectionAcknowledgement", "None", "Reviewed", "Not available")
            + "<FieldBase xsi:type=\"Field\" Name=\"Brakes\" Type=\"Defect\" Sequence=\"16\" Label=\"Brakes\"/>"
            + "<FieldBase xsi:type=\"Field\" Name=\"Lights\" Type=\"Defect\" Sequence=\"17\" Label=\"Lights\"/>"
            + "</Items></Page></Pages></FormTemplate>";

    @Test
    public void thePreTripInspectionOfTheSelectedTruckWithADefectIsCertifiedAndSummarized() throws Exception
    {
        final List<String> opened = new ArrayList<>();
        final List<String> summary = new ArrayList<>();
        final boolean[] certified = new boolean[1];
        final boolean[] summarized = new boolean[1];
        final boolean[] reported = new boolean[1];
        final HostStandIn[] hosts = new HostStandIn[1];
        // the previous inspection's review, and the wait screen it shows
        final List<Activity> reviews = new ArrayList<>();
        DvirJobSupport.inspect("dvir19", host -> (hosts[0] = host).inspectionForm(19L, FORM), () -> {
            // the review's wait screen, when the host answered before it came up, stays after the
            // review is done: the driver gives up waiting
            if (ProgramStart.topScreen() instanceof WaitScreenActivity && reviews.contains(ProgramStart.topScreen()) && reviews.get(0).isFinishing())
            {
                ProgramStart.topScreen().findViewById(R.id.common_wait_cancel_button).performClick();
            }
            // back on the DVIR menu once the inspection is certified, the driver opens the summary
            if (certified[0] && ProgramStart.topScreen() instanceof DvirActivity)
            {
                certified[0] = false;
                ProgramStart.clickWhenListed(ProgramStart.topScreen(), R.id.list, item -> ((OptionListItem) item).getItemId() == 3);
            }
            if (summarized[0])
            {
                // the inspection report goes up to the host with the device's next message send
                reported[0] = await(() -> hosts[0].getRequestLog().contains("/mg/request 130 dvir19"));
            }
            return summarized[0];
        }, screen -> {
            opened.add(screen.getClass().getSimpleName());
            if (screen instanceof InspectionPreviousReviewActivity
                    || (screen instanceof WaitScreenActivity && reviews.size() == 1 && !reviews.get(0).isFinishing()))
            {
                reviews.add(screen);
            }
            else if (screen instanceof ConfirmActivity)
            {
                // no previous inspection to review (the driver walks around the truck meanwhile, the
                // device's clock running on); the vehicle is safe to operate
                if (!opened.contains(InspectionFormMessageEditActivity.class.getSimpleName()))
                {
                    Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
                }
                screen.findViewById(R.id.btn_yes).performClick();
            }
            else if (screen instanceof InspectionFormMessageEditActivity)
            {
                // the driver marks the brakes, with a comment, and has seen the whole list of defects
                AbsListView defects = screen.findViewById(R.id.edit_messaging_form_body_sub_layout);
                assertTrue(await(() -> defects.getChildCount() == defects.getCount()));
                assertEquals(2, defects.getCount());
                defects.getChildAt(0).findViewById(R.id.messaging_check_text).performClick();
                ((EditText) defects.getChildAt(0).findViewById(R.id.messaging_input)).setText("Soft pedal");
                screen.findViewById(R.id.btn_accept).performClick();
            }
            else if (screen instanceof InspectionConfirmActivity)
            {
                assertEquals(screen.getString(R.string.inspection_hos_certify_defective_count, 1),
                        ((android.widget.TextView) screen.findViewById(R.id.condition_value)).getText().toString());
                screen.findViewById(R.id.btn_accept).performClick();
                certified[0] = true;
            }
            else if (screen instanceof TextInputActivity)
            {
                // the inspection's note, asked for since it has a defect
                ((ClearTextInputView) screen.findViewById(R.id.edit_text_1)).setText("Brakes to the shop");
                screen.findViewById(R.id.btn_ok).performClick();
            }
            else if (screen instanceof InspectSummaryActivity)
            {
                summarized[0] = true;
                ExpandableListView list = screen.findViewById(R.id.common_expand_list);
                for (int group = 0; group < list.getExpandableListAdapter().getGroupCount(); group++)
                {
                    summary.add(String.valueOf(list.getExpandableListAdapter().getGroup(group)));
                    for (int child = 0; child < list.getExpandableListAdapter().getChildrenCount(group); child++)
                    {
                        summary.add(String.valueOf(list.getExpandableListAdapter().getChild(group, child)));
                    }
                }
            }
        });
        assertTrue(opened.toString(), opened.indexOf(InspectionPreviousReviewActivity.class.getSimpleName())
                < opened.indexOf(InspectionFormMessageEditActivity.class.getSimpleName()));
        // the summary holds the pre-trip inspection, with its note and the defect marked
        assertEquals(opened + " " + summary, RuntimeEnvironment.getApplication().getString(R.string.hos_inspection_summary_pre_trip_inspection),
                summary.isEmpty() ? null : summary.get(0));
        assertTrue(summary.toString(), summary.stream().anyMatch(line -> line.contains("Brakes to the shop")));
        assertTrue(summary.toString(), summary.stream().anyMatch(line -> line.contains("Brakes") && line.contains("Soft pedal")));
        assertTrue(hosts[0].getRequestLog().toString(), reported[0]);
    }

    private static String hidden(int sequence, String... names)
    {
        StringBuilder fields = new StringBuilder();
        for (String name : names)
        {
            fields.append("<FieldBase xsi:type=\"Field\" Name=\"").append(name).append("\" Type=\"Text\" Sequence=\"")
                    .append(sequence++).append("\" Label=\"").append(name).append("\" IsHidden=\"true\"/>");
        }
        return fields.toString();
    }

    private static String options(int sequence, String name, String... values)
    {
        StringBuilder field = new StringBuilder("<FieldBase xsi:type=\"Field\" Name=\"" + name + "\" Type=\"DropDown\" Sequence=\""
                + sequence + "\" Label=\"" + name + "\" IsHidden=\"true\"><Options>");
        for (int i = 0; i < values.length; i++)
        {
            field.append("<Option><Index>").append(i).append("</Index><IsChecked>false</IsChecked><Value>").append(values[i])
                    .append("</Value></Option>");
        }
        return field.append("</Options></FieldBase>").toString();
    }

    /** The condition holds as the device's frames come (the clock running on). */
    private static boolean await(BooleanSupplier condition)
    {
        try
        {
            return ProgramStart.awaitAsTimePasses(condition, 30000L);
        }
        catch (InterruptedException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
