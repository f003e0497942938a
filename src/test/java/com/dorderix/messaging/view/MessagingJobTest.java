package com.dorderix.messaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dorderix.common.contract.application.setting.ISettingInfo;
import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.MessageSettings;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.common.module.Config;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 21: the driver opens messaging, reads a message from the inbox, writes a text message and
 * deletes the read message; and changes the message and smart form settings.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobTest
{
    private static final String DRIVER = "drv21";

    @After
    public void tearDown()
    {
        MessagingTestSupport.stop();
    }

    private static Intent next(Activity activity)
    {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertNotNull(intent);
        return intent;
    }

    @Test
    public void inboxMessageIsReadAnswerWrittenAndMessageDeleted() throws Exception
    {
        MessagingApplication messaging = MessagingTestSupport.startWithDriver(DRIVER);
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        BaseMessage received = new BaseMessage();
        received.setDriverId(DRIVER);
        received.setSenderName("dispatch");
        received.setMessageBody("Load 42 is ready at dock 4");
        received.setSentTime(DTDateTime.now());
        assertTrue(db.save(received));

        // The dashboard's messaging link starts the application, which opens the inbox.
        Activity dashboard = Robolectric.buildActivity(Activity.class).setup().get();
        messaging.onStart(dashboard);
        ActivityController<MessagingBoxListActivity> box = Robolectric.buildActivity(MessagingBoxListActivity.class, next(dashboard)).setup();
        ListView list = box.get().findViewById(R.id.messaging_box_message_list);
        assertEquals(1, list.getAdapter().getCount());

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Robolectric.buildActivity(MessagingViewActivity.class, next(box.get())).setup();
        assertTrue(db.getMessageById(received.getMessageId()).isRead());
        assertEquals(0, db.getInboxUnreadMessageAmount(DRIVER));

        // New basic message from the create button's dialog.
        box.get().findViewById(R.id.messaging_create_message_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.messaging_dialog_new_basic_message).performClick();
        ActivityController<MessagingSendTextActivity> send = Robolectric.buildActivity(MessagingSendTextActivity.class, next(box.get())).setup();
        ((EditText) send.get().findViewById(R.id.messaging_send_body_content)).setText("On my way");
        send.get().findViewById(R.id.common_buttons_layout_btn_left).performClick();
        assertTrue(send.get().isFinishing());
        assertEquals(1, db.getOutboxMessageAmount(DRIVER));
        assertEquals("On my way", db.getUnfinishSendOutMessages(DRIVER).get(0).getMessageBody());

        // Delete mode: select all, confirm; the message leaves the inbox and waits for the host.
        shadowOf(box.get()).clickMenuItem(MessagingBoxListActivity.MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_ITEM_ID);
        box.get().findViewById(R.id.messaging_delete_buttons).findViewById(android.R.id.text1).performClick();
        box.get().findViewById(R.id.messaging_btn_delete).performClick();
        Intent confirm = next(box.get());
        shadowOf(box.get()).receiveResult(confirm, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getInboxMessageAmount(DRIVER));
        assertEquals(received.getMessageId(), db.getUnfinishDeleteMessages(DRIVER).get(0).getMessageId());
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void messageAndSmartFormSettingsAreChangedAndSaved() throws Exception
    {
        MessagingApplication messaging = MessagingTestSupport.startWithDriver(DRIVER);
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        ActivityController<MessagingBoxListActivity> box = Robolectric.buildActivity(MessagingBoxListActivity.class).setup();

        shadowOf(box.get()).clickMenuItem(MessagingBoxListActivity.MESSAGING_VIEW_SCREEN_MENU_SETTINGS_ITEM_ID);
        ActivityController<MessagingSettingsActivity> settings = Robolectric.buildActivity(MessagingSettingsActivity.class, next(box.get())).setup();
        ListView options = settings.get().findViewById(R.id.message_settings_list);
        boolean replyRequired = messaging.getMessageSettings().isNeedReply();
        // The rows are ordered by option id; the reply-required option is the last check box.
        options.getAdapter().getView(4, null, options).findViewById(android.R.id.text1).performClick();
        settings.get().findViewById(R.id.btn_save).performClick();
        shadowOf(settings.get()).receiveResult(next(settings.get()), Activity.RESULT_OK, null);
        assertEquals(!replyRequired, db.getMessageSettings(DRIVER).isNeedReply());

        // Smart form settings, from the settings list that the messaging application offers.
        Activity settingsList = Robolectric.buildActivity(Activity.class).setup().get();
        ISettingInfo smartForms = messaging.getSettingsList().get(1);
        smartForms.getISettingItemClickedListener().onSettingItemClicked(settingsList, smartForms);
        ActivityController<MessagingSmartFormsActivity> smart = Robolectric.buildActivity(MessagingSmartFormsActivity.class, next(settingsList)).setup();
        ListView smartOptions = smart.get().findViewById(R.id.message_settings_list);
        smartOptions.getAdapter().getView(0, null, smartOptions).findViewById(android.R.id.text1).performClick();
        smartOptions.performItemClick(smartOptions.getAdapter().getView(1, null, smartOptions), 1, 1);
        AlertDialog sizeDialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText size = ProgramStart.views(sizeDialog.getWindow().getDecorView(), EditText.class).get(0);
        size.setText("250");
        sizeDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        smart.get().findViewById(R.id.btn_save).performClick();
        shadowOf(smart.get()).receiveResult(next(smart.get()), Activity.RESULT_OK, null);
        MessageSettings stored = db.getMessageSettings(DRIVER);
        assertEquals(250, stored.getMaxImageFileSize());
        assertTrue(stored.isIsDeleteAfterReceived() != Config.getInstance().getMessagingModule().isDeleteAfterReceived());
        assertEquals(!replyRequired, stored.isNeedReply());
    }

}
