package com.dorderix.messaging.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.contract.form.IFormTemplate;
import com.dorderix.messaging.form.FormTemplateParser;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.messaging.view.form.FormTemplateListActivity;
import com.dorderix.messaging.view.form.field.FormSubRepeatView;
import com.dorderix.messaging.widget.AutoSavedMessagesWidget;
import com.dorderix.messaging.widget.MessagingWidget;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.ApplicationManager;
import com.pelrarel.ignition.application.login.LoginApplication;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.session.DriverSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MessagingScreensProbeTest
{
    interface Step { void run() throws Exception; }
    private static void step(String name, Step r)
    {
        try { r.run(); shadowOf(Looper.getMainLooper()).idle(); System.out.println("PROBE ok " + name); }
        catch (Throwable t) { System.out.println("PROBE FAIL " + name + ": " + t); t.printStackTrace(System.out); }
    }

    static <T extends View> void collect(View v, Class<T> c, java.util.List<T> out)
    {
        if (c.isInstance(v)) out.add(c.cast(v));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), c, out);
    }

    @Test
    public void probe() throws Exception
    {
        ProgramStart.initialized();
        Field f = LoginApplication.class.getDeclaredField("mDriverSession");
        f.setAccessible(true);
        f.set(LoginApplication.getInstance(), new DriverSession("D1"));
        ApplicationManager.getInstance().enableApp(65793);
        MessagingApplication app = MessagingApplication.getInstance();
        app.onSetup();
        ApplicationManager.getInstance().enableApp(69649);
        try { ApplicationManager.getInstance().getApplicationById(69649).onSetup(); } catch (Throwable t) { System.out.println("PROBE trip setup " + t); }
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        BaseMessage m = new BaseMessage();
        m.setDriverId("D1"); m.setMessageBody("hello driver"); m.setSenderName("office"); m.setSentTime(DTDateTime.now());
        System.out.println("PROBE saved " + db.save(m));
        String xml = "<FormTemplate xmlns:xsi=\"x\"><Header FormNumber=\"300\" Title=\"Stops\" Priority=\"2\" IsTesting=\"false\" Version=\"1\" Direction=\"Inbound\" Status=\"Active\" IsArchivable=\"false\" IsAutomated=\"false\" EventTrigger=\"\"/>"
            + "<Pages><Page Sequence=\"1\" Name=\"P1\" Label=\"P\"><Items>"
            + "<FieldBase xsi:type=\"Field\" Name=\"Note\" Type=\"Text\" Sequence=\"1\" Label=\"Note\"/>"
            + "<FieldBase xsi:type=\"Repeat\" Name=\"Stops\" Label=\"Stop\" RepeatMin=\"0\" RepeatMax=\"3\" Sequence=\"2\"><Items>"
            + "<Field Name=\"City\" Type=\"Text\" Sequence=\"1\" Label=\"City\"/></Items></FieldBase>"
            + "</Items></Page></Pages></FormTemplate>";
        byte[] body = xml.getBytes(StandardCharsets.UTF_8);
        IFormTemplate t = FormTemplateParser.parseFormTemplate(body);
        t.setFormTemplateId(77L); t.setTemplateBody(body);
        System.out.println("PROBE template saved " + db.saveFormTemplate(t, "D1"));

        final ActivityController<MessagingBoxListActivity>[] box = new ActivityController[1];
        step("box list", () -> { box[0] = Robolectric.buildActivity(MessagingBoxListActivity.class).setup(); });
        step("box list rows", () -> {
            ListView lv = box[0].get().findViewById(com.dorderix.messaging.R.id.messaging_box_message_list);
            System.out.println("PROBE rows " + lv.getAdapter().getCount());
            View row = lv.getAdapter().getView(0, null, lv);
            lv.performItemClick(row, 0, 0);
            Intent next = shadowOf(box[0].get()).getNextStartedActivity();
            System.out.println("PROBE next " + next);
            ActivityController<MessagingViewActivity> view = Robolectric.buildActivity(MessagingViewActivity.class, next).setup();
            System.out.println("PROBE view ok, read now " + db.getMessageById(m.getMessageId()).isRead());
        });
        step("widget", () -> {
            Activity a = Robolectric.buildActivity(Activity.class).setup().get();
            MessagingWidget w = new MessagingWidget(a); w.paint(); w.repaint();
            AutoSavedMessagesWidget p = new AutoSavedMessagesWidget(a); p.paint();
            w.getWidgetClickListener().onClick(w);
            System.out.println("PROBE widget click -> " + shadowOf(a).getNextStartedActivity());
        });
        step("send text", () -> {
            ActivityController<MessagingSendTextActivity> c = Robolectric.buildActivity(MessagingSendTextActivity.class,
                new Intent().putExtra("com.dorderix.messaging.view.queue.command", 286326785)).setup();
        });
        step("templates", () -> Robolectric.buildActivity(FormTemplateListActivity.class).setup());
        step("form edit repeat", () -> {
            ActivityController<FormMessageEditActivity> c = Robolectric.buildActivity(FormMessageEditActivity.class,
                new Intent().putExtra("TEMP_FORM_KEY", 77L).putExtra("com.dorderix.messaging.view.form.queue.command", 286326785)).setup();
            java.util.List<FormSubRepeatView> rows = new java.util.ArrayList<>();
            collect(c.get().getWindow().getDecorView(), FormSubRepeatView.class, rows);
            System.out.println("PROBE repeat rows " + rows.size());
            rows.get(rows.size() - 1).findViewById(com.dorderix.messaging.R.id.messaging_field_repeat_add_button).performClick();
            rows.clear(); collect(c.get().getWindow().getDecorView(), FormSubRepeatView.class, rows);
            System.out.println("PROBE repeat rows after add " + rows.size());
            rows.get(0).findViewById(com.dorderix.messaging.R.id.messaging_field_repeat_remove_button).performClick();
            rows.clear(); collect(c.get().getWindow().getDecorView(), FormSubRepeatView.class, rows);
            System.out.println("PROBE repeat rows after remove " + rows.size());
        });
    }
}
