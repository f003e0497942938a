package com.dorderix.messaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.contract.QueueCommand;
import com.dorderix.messaging.form.Image;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.form.FormMessageEditActivity;
import com.dorderix.messaging.view.form.field.BaseFormFieldView;
import com.dorderix.messaging.view.form.field.FormInputFieldView;
import com.dorderix.messaging.view.form.field.FormMonetaryFieldView;
import com.dorderix.messaging.view.form.field.FormPictureFieldView;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.dashboard.view.DashboardActivity;
import com.pelrarel.ignition.application.setting.view.SettingsViewActivity;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import hoststandin.HostStandIn;

/**
 * The driver logs in and opens messaging from the dashboard's drawer; a message from the
 * back office comes into the inbox, the driver reads it, deletes it and writes a text message; and
 * changes the message and smart form settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobTest
{
    private static final String DRIVER = "drv21";
    private static final String PASSWORD = "pass21";

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void inboxMessageIsReadAnswerWrittenAndMessageDeleted() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // the back office's message waits on the host; the login's message sync brings it down
        host.sendTextMessage(DRIVER, "dispatch", "Load 42 is ready at dock 4");
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(DRIVER, PASSWORD);
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        ListView list = box.findViewById(R.id.messaging_box_message_list);
        assertTrue("the back office's message shows in the inbox",
                ProgramStart.awaitAsTimePasses(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1, 30000L));
        IMessage received = db.getInboxMessages(DRIVER).get(0);
        assertEquals("Load 42 is ready at dock 4", received.getMessageBody());

        // the driver opens the message, reads it and goes back to the inbox
        List<Class<?>> opened = new ArrayList<>();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue("back in the inbox", ProgramStart.followScreens(() -> !opened.isEmpty() && ProgramStart.topScreen() == box, screen -> {
            opened.add(screen.getClass());
            screen.onBackPressed();
        }, 30000L));
        assertEquals(Collections.singletonList(MessagingViewActivity.class), opened);
        assertTrue(db.getMessageById(received.getMessageId()).isRead());
        assertEquals(0, db.getInboxUnreadMessageAmount(DRIVER));
        // the company asks for receipt and read acknowledgements: the host acknowledges both
        boolean acknowledged = ProgramStart.awaitAsTimePasses(() -> db.getMessageById(received.getMessageId()).isFinishAcknowledgeReceived()
                && db.getMessageById(received.getMessageId()).isFinishAcknowledgeRead(), 30000L);
        assertTrue(host.getRequestLog().toString(), acknowledged);

        // Delete mode: select all, confirm; the message leaves the inbox and, once the host has
        // deleted it too, the device.
        opened.clear();
        shadowOf(box).clickMenuItem(MessagingBoxListActivity.MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_ITEM_ID);
        box.findViewById(R.id.messaging_delete_buttons).findViewById(android.R.id.text1).performClick();
        box.findViewById(R.id.messaging_btn_delete).performClick();
        assertTrue("back in the inbox", ProgramStart.followScreens(() -> !opened.isEmpty() && ProgramStart.topScreen() == box, screen -> {
            opened.add(screen.getClass());
            MessagingTestSupport.confirm(screen);
        }, 30000L));
        assertEquals(Collections.singletonList(ConfirmActivity.class), opened);
        assertEquals(0, db.getInboxMessageAmount(DRIVER));
        assertEquals(0, list.getAdapter().getCount());
        boolean deleted = ProgramStart.awaitAsTimePasses(() -> db.getMessageById(received.getMessageId()) == null, 30000L);
        assertTrue(host.getRequestLog().toString(), deleted && host.getRequestLog().contains("/mg/request 118 " + DRIVER));

        // New basic message from the create button's dialog; the host gets it.
        MessagingTestSupport.writeTextMessage(box, "On my way");
        boolean sentUp = ProgramStart.awaitAsTimePasses(() -> db.getOutboxMessageAmount(DRIVER) == 0
                && host.getRequestLog().contains("/mg/request 114 " + DRIVER), 30000L);
        assertTrue(host.getRequestLog().toString(), sentUp);
        List<IMessage> sent = db.getSentMessages(DRIVER);
        assertEquals(1, sent.size());
        assertEquals("On my way", sent.get(0).getMessageBody());
    }

    /** A company form template with the given fields' XML. */
    private static String template(String number, String fields)
    {
        return "<FormTemplate xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<Header FormNumber=\"" + number + "\" Title=\"F" + number + "\" Priority=\"2\" IsTesting=\"false\" Version=\"1\""
                + " Direction=\"Inbound\" Status=\"Active\" IsArchivable=\"false\" IsAutomated=\"false\" EventTrigger=\"\"/>"
                + "<Pages><Page Sequence=\"1\" Name=\"P1\" Label=\"P1\"><Items>" + fields + "</Items></Page></Pages></FormTemplate>";
    }

    /**
     * The driver answers the back office's form twice: with a form whose field takes its type
     * from the answered form, and with a form that has a text field of the same name. Moving from
     * the first answer to the second in the sent box shows the second's field as text.
     */
    @Test
    public void aFieldOfTheNextFormKeepsItsOwnType() throws Exception
    {
        String driver = "drv26";
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        host.offerForm(3100L, template("310", "<FieldBase xsi:type=\"Field\" Name=\"Qty\" Type=\"Monetary\" Sequence=\"1\" Label=\"Qty\"/>"), "311", "312");
        host.offerForm(3110L, template("311", "<FieldBase xsi:type=\"Field\" Name=\"Amount\" Type=\"AutomaticFillIn\" Sequence=\"1\" Label=\"Amount\""
                + " AutoFillInFormNumber=\"310\" AutoFillInFieldName=\"Qty\"/>"));
        host.offerForm(3120L, template("312", "<FieldBase xsi:type=\"Field\" Name=\"Amount\" Type=\"Text\" Sequence=\"1\" Label=\"Amount\"/>"));
        host.sendForm(driver, 3100L, "Order", "Qty", "5");
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(driver, "pass26");
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        String order = db.getInboxMessages(driver).get(0).getMessageId();
        String[] first = new String[1];
        for (long reply : new long[] { 3110L, 3120L })
        {
            box.startActivity(new Intent(box, FormMessageEditActivity.class).putExtra(FormMessageEditActivity.FORM_TEMPLATE_ID, reply)
                    .putExtra(FormMessageEditActivity.FORM_MESSAGE_TYPE, 1).putExtra(FormMessageEditActivity.FORM_MESSAGE_TO_BE_REPLY_MESSAGE_ID, order)
                    .putExtra(FormMessageEditActivity.FORM_MESSAGE_QUEUE_COMMAND_KEY, QueueCommand.COMMAND_REPLY));
            assertTrue("back in the inbox", ProgramStart.followScreens(() -> ProgramStart.topScreen() == box,
                    screen -> screen.findViewById(R.id.messaging_form_edit_send_button).performClick(), 30000L));
            assertTrue("the host got the answer", ProgramStart.awaitAsTimePasses(() -> db.getOutboxMessageAmount(driver) == 0, 30000L));
            first[0] = first[0] == null ? db.getSentFormMessages(driver).get(0).getMessageId() : first[0];
        }

        MessagingApplication.getInstance().setCurrentMessageType(7);
        box.startActivity(new Intent(box, MessagingViewActivity.class).putExtra(MessagingViewActivity.MESSAGE_LIST_SELECTED_ITEM, first[0]));
        List<Class<?>> fields = new ArrayList<>();
        assertTrue("back in the inbox", ProgramStart.followScreens(() -> ProgramStart.topScreen() == box, screen -> {
            View form = screen.findViewById(R.id.messaging_form_body_layout);
            fields.add(ProgramStart.views(form, BaseFormFieldView.class).get(0).getClass());
            screen.findViewById(screen.findViewById(R.id.messaging_buttons_layout_next_btn).isEnabled()
                    ? R.id.messaging_buttons_layout_next_btn : R.id.messaging_buttons_layout_privious_btn).performClick();
            fields.add(ProgramStart.views(form, BaseFormFieldView.class).get(0).getClass());
            screen.onBackPressed();
        }, 30000L));
        assertEquals(Arrays.asList(FormMonetaryFieldView.class, FormInputFieldView.class), fields);
    }

    /**
     * The driver taps a form's picture to download it and turns the phone before the screen has
     * shown the finished download: the turned screen shows it, and the picture stops loading.
     */
    @Test
    public void aDownloadedPictureIsShownAfterTheScreenTurns() throws Exception
    {
        String driver = "drv27";
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        host.offerForm(3200L, template("320", "<FieldBase xsi:type=\"Field\" Name=\"Photo\" Type=\"Picture\" Sequence=\"1\" Label=\"Photo\"/>"));
        host.sendForm(driver, 3200L, "Dock photo", "Photo", "dock.jpg");
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(driver, "pass27");
        // the form's picture, as its thumbnail came with it
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        String photos = db.getInboxMessages(driver).get(0).getMessageId();
        Image thumbnail = new Image();
        thumbnail.setFieldName("Photo");
        thumbnail.setFileName("dock.jpg");
        thumbnail.setLocalFileName("dock.jpg");
        db.saveImage(thumbnail, photos);

        ActivityController<MessagingViewActivity> view = Robolectric.buildActivity(MessagingViewActivity.class,
                new Intent(box, MessagingViewActivity.class).putExtra(MessagingViewActivity.MESSAGE_LIST_SELECTED_ITEM, photos)).setup();
        ProgramStart.views(ProgramStart.views(view.get().getWindow().getDecorView(), FormPictureFieldView.class).get(0), ImageView.class).get(0).performClick();
        // the download ends (the host has no picture) before the screen's next refresh
        Field results = MessagingViewActivity.class.getDeclaredField("mDataMap");
        results.setAccessible(true);
        long deadline = System.currentTimeMillis() + 10000L;
        while (((Map<?, ?>) results.get(null)).isEmpty() && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(20L);
        }
        view.recreate();
        FormPictureFieldView picture = ProgramStart.views(view.get().getWindow().getDecorView(), FormPictureFieldView.class).get(0);
        assertTrue("the picture stops loading", ProgramStart.awaitAsTimePasses(() -> !picture.isLoading(), 10000L));
        view.pause().stop().destroy();
    }

    @Test
    public void messageAndSmartFormSettingsAreChangedAndSaved() throws Exception
    {
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(DRIVER, PASSWORD);
        MessagingApplication messaging = MessagingApplication.getInstance();
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        boolean replyRequired = messaging.getMessageSettings().isNeedReply();

        // The message settings, from the inbox's menu.
        List<Class<?>> opened = new ArrayList<>();
        shadowOf(box).clickMenuItem(MessagingBoxListActivity.MESSAGING_VIEW_SCREEN_MENU_SETTINGS_ITEM_ID);
        assertTrue("back in the inbox", ProgramStart.followScreens(() -> !opened.isEmpty() && ProgramStart.topScreen() == box, screen -> {
            opened.add(screen.getClass());
            if (screen instanceof MessagingSettingsActivity)
            {
                ListView options = screen.findViewById(R.id.message_settings_list);
                // The rows are ordered by option id; the reply-required option is the last check box.
                options.getAdapter().getView(4, null, options).findViewById(android.R.id.text1).performClick();
                screen.findViewById(R.id.btn_save).performClick();
            }
            MessagingTestSupport.confirm(screen);
        }, 30000L));
        assertEquals(Arrays.asList(MessagingSettingsActivity.class, ConfirmActivity.class), opened);
        assertEquals(!replyRequired, db.getMessageSettings(DRIVER).isNeedReply());

        // Smart form settings, from the dashboard's settings list, where messaging offers them.
        opened.clear();
        box.onBackPressed();
        DashboardActivity dashboard = ProgramStart.followScreensTo(DashboardActivity.class, screen -> { }, 30000L);
        assertNotNull(dashboard);
        ProgramStart.openFromDrawer(dashboard, ApplicationID.APP_ID_SETTINGS);
        assertTrue("back in the settings: " + opened, ProgramStart.followScreens(() -> opened.contains(ConfirmActivity.class)
                && ProgramStart.topScreen() instanceof SettingsViewActivity, screen -> {
            opened.add(screen.getClass());
            if (screen instanceof SettingsViewActivity)
            {
                ProgramStart.clickWhenListed(screen, R.id.list,
                        item -> ((ISettingInfo) item).getSettingNameResId() == R.string.settings_list_option_smart_form_message_settings);
            }
            else if (screen instanceof MessagingSmartFormsActivity)
            {
                ListView smartOptions = screen.findViewById(R.id.message_settings_list);
                smartOptions.getAdapter().getView(0, null, smartOptions).findViewById(android.R.id.text1).performClick();
                smartOptions.performItemClick(smartOptions.getAdapter().getView(1, null, smartOptions), 1, 1);
                AlertDialog sizeDialog = ShadowAlertDialog.getLatestAlertDialog();
                EditText size = ProgramStart.views(sizeDialog.getWindow().getDecorView(), EditText.class).get(0);
                size.setText("250");
                sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                screen.findViewById(R.id.btn_save).performClick();
            }
            MessagingTestSupport.confirm(screen);
        }, 30000L));
        assertEquals(Arrays.asList(SettingsViewActivity.class, MessagingSmartFormsActivity.class, ConfirmActivity.class), opened);
        MessageSettings stored = db.getMessageSettings(DRIVER);
        assertEquals(250, stored.getMaxImageFileSize());
        assertTrue(stored.isIsDeleteAfterReceived() != Config.getInstance().getMessagingModule().isDeleteAfterReceived());
        assertEquals(!replyRequired, stored.isNeedReply());
    }
}
