package com.dorderix.messaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.contract.common.MessagingBoxFilterItem;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.messaging.view.form.FormTemplateListActivity;
import com.dorderix.messaging.view.form.field.FormPictureFieldView;
import com.dorderix.messaging.view.form.field.FormSubRepeatView;
import com.dorderix.utility.gps.GpsLocation;
import com.pelrarel.ignition.application.vehicle.VehicleApplication;
import com.pelrarel.ignition.lib.util.ImageCompressionUtils;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import hoststandin.HostStandIn;

/**
 * The driver logs in, opens messaging from the dashboard's drawer, picks a form template
 * that the host gave, fills its fields and a repeated row, is stopped by a missing required entry,
 * and sends the form to the host.
 */
@RunWith(RobolectricTestRunner.class)
public class FormJobTest
{
    private static final String DRIVER = "drv22";
    private static final String PASSWORD = "pass22";

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    private static final String TEMPLATE = "<FormTemplate xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<Header FormNumber=\"300\" Title=\"Delivery stops\" Priority=\"2\" IsTesting=\"false\" Version=\"1\""
            + " Direction=\"Inbound\" Status=\"Active\" IsArchivable=\"false\" IsAutomated=\"false\" EventTrigger=\"\"/>"
            + "<Pages><Page Sequence=\"1\" Name=\"P1\" Label=\"Delivery\"><Items>"
            + "<FieldBase xsi:type=\"Field\" Name=\"Load\" Type=\"Text\" Sequence=\"1\" Label=\"Load number\" Required=\"true\"/>"
            + "<FieldBase xsi:type=\"Repeat\" Name=\"Stops\" Label=\"Stop\" RepeatMin=\"0\" RepeatMax=\"3\" Sequence=\"2\"><Items>"
            + "<Field Name=\"City\" Type=\"Text\" Sequence=\"1\" Label=\"City\"/>"
            + "</Items></FieldBase>"
            + "</Items></Page></Pages></FormTemplate>";

    private static final String PICTURE_TEMPLATE = "<FormTemplate xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<Header FormNumber=\"301\" Title=\"Delivery photos\" Priority=\"2\" IsTesting=\"false\" Version=\"1\""
            + " Direction=\"Inbound\" Status=\"Active\" IsArchivable=\"false\" IsAutomated=\"false\" EventTrigger=\"\"/>"
            + "<Pages><Page Sequence=\"1\" Name=\"P1\" Label=\"Delivery\"><Items>"
            + "<FieldBase xsi:type=\"Repeat\" Name=\"Stops\" Label=\"Stop\" RepeatMin=\"0\" RepeatMax=\"3\" Sequence=\"1\"><Items>"
            + "<Field Name=\"Photo\" Type=\"Picture\" Sequence=\"1\" Label=\"Photo\"/>"
            + "</Items></FieldBase>"
            + "</Items></Page></Pages></FormTemplate>";

    @Test
    public void formIsPickedFilledCheckedAndSent() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // the company's form template, which the login's form sync brings down
        host.offerForm(300L, TEMPLATE);
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(DRIVER, PASSWORD);
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();

        List<Class<?>> opened = newForm(box, edit -> fillAndSend(edit, db));
        assertEquals(Arrays.asList(FormTemplateListActivity.class, FormMessageEditActivity.class), opened);
        boolean sent = ProgramStart.awaitAsTimePasses(() -> db.getOutboxMessageAmount(DRIVER) == 0
                && host.getRequestLog().contains("/mg/request 130 " + DRIVER), 30000L);
        assertTrue("the host got the form: " + host.getRequestLog(), sent);

        // the sent box's form filter lists it
        List<IMessage> sentBox = db.getSentFormMessages(DRIVER);
        assertEquals(1, sentBox.size());
        FormMessage form = (FormMessage) sentBox.get(0);
        // its fields, as the sent box's view reads them
        db.getFormMessageData(form);
        assertEquals(300L, form.getFormTemplate().getFormTemplateId());
        assertEquals("L-42", form.getFormMessageData().getFieldDataByFieldName("Load").getFieldData());
        IFormFieldData second = form.getFormMessageData().getFieldDataByFieldName("City", "Stops", 1);
        assertEquals("Dallas", second.getFieldData());
        assertEquals("Austin", form.getFormMessageData().getFieldDataByFieldName("City", "Stops", 0).getFieldData());
    }

    /**
     * The driver sends a form while the vehicle moves: the form goes out once, and leaving the
     * screen keeps no draft of it.
     */
    @Test
    public void formSentWhileMovingLeavesNoDraft() throws Exception
    {
        // a driver of its own, as the messages of the other cases stay in the database
        String driver = "drv23";
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        host.offerForm(300L, TEMPLATE);
        // the company tells motion by the phone's GPS
        host.changeSettings("SETTING", "gpsmd=1");
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(driver, "pass23");
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();

        newForm(box, edit -> {
            ProgramStart.views(edit.getWindow().getDecorView(), EditText.class).get(0).setText("L-42");
            // the truck drives off at 15 m/s, fix after fix
            for (int i = 0; i < 5; i++)
            {
                GpsLocation fix = new GpsLocation(39.78f, -89.65f);
                fix.setGpsSpeed(15f);
                VehicleApplication.getInstance().onLocationReceived(fix);
            }
            assertTrue(VehicleApplication.getInstance().isInMotion());
            edit.findViewById(R.id.messaging_form_edit_send_button).performClick();
        });
        assertTrue("the host got the form", ProgramStart.awaitAsTimePasses(() -> db.getSentFormMessages(driver).size() == 1
                && host.getRequestLog().contains("/mg/request 130 " + driver), 30000L));
        assertEquals(0, db.getDraftMessageAmount(driver));
        FormMessage form = (FormMessage) db.getSentFormMessages(driver).get(0);
        db.getFormMessageData(form);
        int loads = 0;
        for (IFormFieldData data : form.getFormMessageData().getFieldDataList())
        {
            loads += "Load".equals(data.getFieldName()) ? 1 : 0;
        }
        assertEquals(1, loads);
    }

    /**
     * The driver answers a route activity with a form, and the activity has left the active trip
     * by the time the form is sent: the screen still sends the form, into the outbox.
     */
    @Test
    public void anActivityReplyIsSentWhenItsActivityLeftTheTrip() throws Exception
    {
        String driver = "drv25";
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        host.offerForm(300L, TEMPLATE);
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(driver, "pass25");
        // the reply to planned activity 77, as the activity's screen opens it
        box.startActivity(new Intent(box, FormMessageEditActivity.class)
                .putExtra(FormMessageEditActivity.FORM_TEMPLATE_ID, 300L)
                .putExtra(FormMessageEditActivity.FORM_MESSAGE_QUEUE_COMMAND_KEY, QueueCommand.COMMAND_SEND_CONDUCT_ACTIVITY)
                .putExtra(FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_IS_PLANNED, true)
                .putExtra(FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_ACTIVITY_ID, "77"));
        assertTrue("back in the inbox", ProgramStart.followScreens(() -> ProgramStart.topScreen() == box, screen -> {
            if (screen instanceof FormMessageEditActivity)
            {
                ProgramStart.views(screen.getWindow().getDecorView(), EditText.class).get(0).setText("L-42");
                screen.findViewById(R.id.messaging_form_edit_send_button).performClick();
            }
        }, 30000L));
        assertEquals(1, MessageDatabaseHelper.getInstance().getOutboxMessageAmount(driver));
    }

    /**
     * The driver saves a form with a picture in a repeated row as a draft, opens the draft, picks
     * another picture for the row and discards the change: the draft's stored picture stays.
     */
    @Test
    public void aDraftsPictureInARowIsKeptWhenItsReplacementIsDiscarded() throws Exception
    {
        String driver = "drv24";
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        host.offerForm(301L, PICTURE_TEMPLATE);
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(driver, "pass24");
        // the phone's folder for form pictures
        new File(ImageCompressionUtils.XRS_IMG_PATH).mkdirs();

        // a new form with a picture in its row, saved as a draft, which leads back to the template
        // list; the driver goes back from it to the inbox
        box.findViewById(R.id.messaging_create_message_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.messaging_dialog_new_form_message).performClick();
        String[] stored = new String[1];
        assertTrue("back in the inbox", ProgramStart.followScreens(() -> {
            Activity top = ProgramStart.topScreen();
            if (stored[0] != null && top instanceof FormTemplateListActivity && !top.isFinishing())
            {
                top.onBackPressed();
            }
            return top == box;
        }, screen -> {
            if (screen instanceof FormTemplateListActivity)
            {
                ListView list = screen.findViewById(R.id.list);
                list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
            }
            else if (screen instanceof FormMessageEditActivity)
            {
                stored[0] = pickPicture(screen, "first.jpg");
                screen.findViewById(R.id.messaging_form_edit_cancle_button).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.messaging_save_draft_btn_yes).performClick();
            }
        }, 30000L));
        File original = new File(ImageCompressionUtils.XRS_IMG_PATH, stored[0]);
        assertTrue(original.exists());

        // the drafts box lists the draft, and the driver opens it
        Spinner filter = box.findViewById(R.id.messaging_box_filter_spinner);
        for (int i = 0; i < filter.getAdapter().getCount(); i++)
        {
            if (((MessagingBoxFilterItem) filter.getAdapter().getItem(i)).getId() == 8)
            {
                filter.setSelection(i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        ListView drafts = box.findViewById(R.id.messaging_box_message_list);
        assertEquals(1, drafts.getAdapter().getCount());
        drafts.performItemClick(drafts.getAdapter().getView(0, null, drafts), 0, 0);
        boolean[] edited = new boolean[1];
        assertTrue("back in the drafts box", ProgramStart.followScreens(() -> edited[0] && ProgramStart.topScreen() == box, screen -> {
            if (screen instanceof FormMessageEditActivity)
            {
                assertEquals(stored[0], ProgramStart.views(screen.getWindow().getDecorView(), FormPictureFieldView.class).get(0).getLocalFileName());
                pickPicture(screen, "second.jpg");
                assertTrue("the draft's picture is kept while the form is not saved", original.exists());
                screen.findViewById(R.id.messaging_form_edit_cancle_button).performClick();
                ShadowDialog.getLatestDialog().findViewById(R.id.messaging_save_draft_btn_no).performClick();
                edited[0] = true;
            }
        }, 30000L));
        assertTrue(original.exists());
    }

    /**
     * The driver picks a picture file from the gallery for the form's picture field; the screen
     * copies it into its images folder.
     *
     * @return the name of the copy that the field shows
     */
    private static String pickPicture(Activity edit, String name)
    {
        try
        {
            File picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
            ImageIO.write(new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "jpg", picked);
            FormPictureFieldView field = ProgramStart.views(edit.getWindow().getDecorView(), FormPictureFieldView.class).get(0);
            String before = field.getLocalFileName();
            // the picture's options, as a tap on it shows them: camera, gallery
            field.showDialog();
            ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            options.performItemClick(options.getAdapter().getView(1, null, options), 1, 1);
            ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
            shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
            assertTrue("the picture is shown", ProgramStart.awaitAsTimePasses(() -> field.getLocalFileName() != null && !field.getLocalFileName().equals(before), 20000L));
            return field.getLocalFileName();
        }
        catch (IOException | InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Opens a new form from the inbox, picks the company's template, hands the edit screen to
     * edit, and gives the screens opened until the inbox is back.
     */
    private static List<Class<?>> newForm(MessagingBoxListActivity box, ProgramStart.ScreenUser edit) throws Exception
    {
        box.findViewById(R.id.messaging_create_message_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.messaging_dialog_new_form_message).performClick();
        List<Class<?>> opened = new ArrayList<>();
        assertTrue("back in the inbox", ProgramStart.followScreens(() -> opened.contains(FormMessageEditActivity.class) && ProgramStart.topScreen() == box,
                screen -> {
                    opened.add(screen.getClass());
                    if (screen instanceof FormTemplateListActivity)
                    {
                        ListView list = screen.findViewById(R.id.list);
                        // A category header, then the template.
                        assertEquals(2, list.getAdapter().getCount());
                        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
                    }
                    else if (screen instanceof FormMessageEditActivity)
                    {
                        edit.use(screen);
                    }
                }, 30000L));
        return opened;
    }

    /**
     * The driver adds a second stop and fills both, is stopped by the missing load number, enters
     * it and sends.
     */
    private static void fillAndSend(Activity edit, MessageDatabaseHelper db)
    {
        View form = edit.getWindow().getDecorView();

        // The repeat starts with one row; the row's add button adds a second.
        List<FormSubRepeatView> rows = ProgramStart.views(form, FormSubRepeatView.class);
        assertEquals(1, rows.size());
        rows.get(0).findViewById(R.id.messaging_field_repeat_add_button).performClick();
        rows = ProgramStart.views(form, FormSubRepeatView.class);
        assertEquals(2, rows.size());
        ProgramStart.views(rows.get(0), EditText.class).get(0).setText("Austin");
        ProgramStart.views(rows.get(1), EditText.class).get(0).setText("Dallas");

        // Sending without the required load number is refused with its label named.
        edit.findViewById(R.id.messaging_form_edit_send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertTrue(error.isShowing());
        boolean named = false;
        for (TextView text : ProgramStart.views(error.getWindow().getDecorView(), TextView.class))
        {
            named |= text.getText().toString().contains("Load number");
        }
        assertTrue(named);
        assertEquals(0, db.getOutboxMessageAmount(DRIVER));
        error.dismiss();

        List<EditText> boxes = ProgramStart.views(form, EditText.class);
        boxes.get(0).setText("L-42");
        edit.findViewById(R.id.messaging_form_edit_send_button).performClick();
    }
}
