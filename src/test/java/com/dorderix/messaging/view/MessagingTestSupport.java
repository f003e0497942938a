package com.dorderix.messaging.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.dorderix.messaging.R;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;

import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A driver logs in through the login screens against the host stand-in, whose settings
 * (company.txt) turn messaging and smart forms on, and opens messaging from the dashboard's drawer.
 */
public final class MessagingTestSupport
{
    private MessagingTestSupport()
    {
    }

    /** @return the message boxes, which messaging opens on the inbox */
    public static MessagingBoxListActivity openInbox(String driverId, String password) throws Exception
    {
        ProgramStart.openFromDrawer(ProgramStart.logIn(driverId, password), ApplicationID.APP_ID_MESSAGING);
        MessagingBoxListActivity box = ProgramStart.followScreensTo(MessagingBoxListActivity.class, screen -> { }, 30000L);
        assertNotNull("messaging opens its inbox; on top: " + ProgramStart.topScreen(), box);
        return box;
    }

    /**
     * The driver writes a basic message from the inbox's create button; the screen sends it and
     * closes, back to the inbox.
     */
    public static void writeTextMessage(MessagingBoxListActivity box, String text) throws InterruptedException
    {
        box.findViewById(R.id.messaging_create_message_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.messaging_dialog_new_basic_message).performClick();
        List<Class<?>> opened = new ArrayList<>();
        assertTrue("back in the inbox", ProgramStart.followScreens(() -> !opened.isEmpty() && ProgramStart.topScreen() == box, screen -> {
            opened.add(screen.getClass());
            if (screen instanceof MessagingSendTextActivity)
            {
                ((EditText) screen.findViewById(R.id.messaging_send_body_content)).setText(text);
                screen.findViewById(R.id.common_buttons_layout_btn_left).performClick();
            }
        }, 30000L));
        assertEquals(Collections.singletonList(MessagingSendTextActivity.class), opened);
    }

    /** The driver answers yes when a confirmation screen asks. */
    static void confirm(Activity screen)
    {
        if (screen instanceof ConfirmActivity)
        {
            screen.findViewById(R.id.btn_yes).performClick();
        }
    }
}
