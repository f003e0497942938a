package com.dorderix.messaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.dorderix.messaging.BaseMessage;
import com.dorderix.messaging.MessagingApplication;
import com.dorderix.messaging.R;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.utility.datetime.DTDateTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Job 21: the driver opens messaging, reads a message from the inbox, writes a text message and
 * deletes the read message.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobTest
{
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
        MessagingApplication messaging = MessagingTestSupport.startWithDriver();
        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        BaseMessage received = new BaseMessage();
        received.setDriverId(MessagingTestSupport.DRIVER);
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
        assertEquals(0, db.getInboxUnreadMessageAmount(MessagingTestSupport.DRIVER));

        // New basic message from the create button's dialog.
        box.get().findViewById(R.id.messaging_create_message_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.messaging_dialog_new_basic_message).performClick();
        ActivityController<MessagingSendTextActivity> send = Robolectric.buildActivity(MessagingSendTextActivity.class, next(box.get())).setup();
        ((EditText) send.get().findViewById(R.id.messaging_send_body_content)).setText("On my way");
        send.get().findViewById(R.id.common_buttons_layout_btn_left).performClick();
        assertTrue(send.get().isFinishing());
        assertEquals(1, db.getOutboxMessageAmount(MessagingTestSupport.DRIVER));
        assertEquals("On my way", db.getUnfinishSendOutMessages(MessagingTestSupport.DRIVER).get(0).getMessageBody());

        // Delete mode: select all, confirm; the message leaves the inbox and waits for the host.
        shadowOf(box.get()).clickMenuItem(MessagingBoxListActivity.MESSAGING_VIEW_SCREEN_MENU_DELETE_MESSAGES_ITEM_ID);
        box.get().findViewById(R.id.messaging_delete_buttons).findViewById(android.R.id.text1).performClick();
        box.get().findViewById(R.id.messaging_btn_delete).performClick();
        Intent confirm = next(box.get());
        shadowOf(box.get()).receiveResult(confirm, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, db.getInboxMessageAmount(MessagingTestSupport.DRIVER));
        assertEquals(received.getMessageId(), db.getUnfinishDeleteMessages(MessagingTestSupport.DRIVER).get(0).getMessageId());
        assertEquals(0, list.getAdapter().getCount());
    }
}
