package com.dorderix.messaging.view;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import com.dorderix.messaging.R;
import com.pelrarel.ignition.application.ApplicationID;
import com.pelrarel.ignition.application.view.ConfirmActivity;
import com.pelrarel.ignition.service.ProgramStart;

/**
 * A driver logs in through the login screens against the host stand-in, whose settings
 * (company.txt) turn messaging and smart forms on, and opens messaging from the dashboard's drawer.
 */
final class MessagingTestSupport
{
    private MessagingTestSupport()
    {
    }

    /** @return the message boxes, which messaging opens on the inbox */
    static MessagingBoxListActivity openInbox(String driverId, String password) throws Exception
    {
        ProgramStart.openFromDrawer(ProgramStart.logIn(driverId, password), ApplicationID.APP_ID_MESSAGING);
        MessagingBoxListActivity box = ProgramStart.followScreensTo(MessagingBoxListActivity.class, screen -> { }, 30000L);
        assertNotNull("messaging opens its inbox; on top: " + ProgramStart.topScreen(), box);
        return box;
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
