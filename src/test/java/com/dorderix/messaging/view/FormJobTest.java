package com.dorderix.messaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.form.IFormFieldData;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.form.FormMessage;
import com.dorderix.messaging.form.FormTemplateParser;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.messaging.view.form.FormTemplateListActivity;
import com.dorderix.messaging.view.form.field.FormSubRepeatView;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Job 22: the driver picks a form template, fills its fields and a repeated row, is stopped by a
 * missing required entry, and sends the form.
 */
@RunWith(RobolectricTestRunner.class)
public class FormJobTest
{
    private static final String DRIVER = "drv22";

    @After
    public void tearDown()
    {
        MessagingTestSupport.stop();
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

    private static Intent next(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void formIsPickedFilledCheckedAndSent() throws Exception
    {
        MessagingTestSupport.startWithDriver(DRIVER);
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        // The template as the template sync stores it for the driver.
        byte[] body = TEMPLATE.getBytes(StandardCharsets.UTF_8);
        IFormTemplate template = FormTemplateParser.parseFormTemplate(body);
        template.setFormTemplateId(300L);
        template.setTemplateBody(body);
        assertTrue(db.saveFormTemplate(template, DRIVER));

        ActivityController<MessagingBoxListActivity> box = Robolectric.buildActivity(MessagingBoxListActivity.class).setup();
        box.get().findViewById(R.id.messaging_create_message_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.messaging_dialog_new_form_message).performClick();
        ActivityController<FormTemplateListActivity> templates = Robolectric.buildActivity(FormTemplateListActivity.class, next(box.get())).setup();
        ListView list = templates.get().findViewById(R.id.list);
        // A category header, then the template.
        assertEquals(2, list.getAdapter().getCount());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        ActivityController<FormMessageEditActivity> edit = Robolectric.buildActivity(FormMessageEditActivity.class, next(templates.get())).setup();
        View form = edit.get().getWindow().getDecorView();

        // The repeat starts with one row; the row's add button adds a second.
        List<FormSubRepeatView> rows = ProgramStart.views(form, FormSubRepeatView.class);
        assertEquals(1, rows.size());
        rows.get(0).findViewById(R.id.messaging_field_repeat_add_button).performClick();
        rows = ProgramStart.views(form, FormSubRepeatView.class);
        assertEquals(2, rows.size());
        ProgramStart.views(rows.get(0), EditText.class).get(0).setText("Austin");
        ProgramStart.views(rows.get(1), EditText.class).get(0).setText("Dallas");

        // Sending without the required load number is refused with its label named.
        edit.get().findViewById(R.id.messaging_form_edit_send_button).performClick();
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
        edit.get().findViewById(R.id.messaging_form_edit_send_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<IMessage> outbox = db.getUnfinishSendOutMessages(DRIVER);
        assertEquals(1, outbox.size());
        FormMessage sent = (FormMessage) outbox.get(0);
        assertEquals(300L, sent.getFormTemplate().getFormTemplateId());
        assertEquals("L-42", sent.getFormMessageData().getFieldDataByFieldName("Load").getFieldData());
        IFormFieldData second = sent.getFormMessageData().getFieldDataByFieldName("City", "Stops", 1);
        assertEquals("Dallas", second.getFieldData());
        assertEquals("Austin", sent.getFormMessageData().getFieldDataByFieldName("City", "Stops", 0).getFieldData());
    }
}
