package com.pelrarel.ignition.http;

import android.content.Intent;
import android.widget.EditText;

import com.dorderix.messaging.R;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.MessagingBoxListActivity;
import com.dorderix.messaging.view.MessagingSendTextActivity;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.common.module.ConfigManager;
import com.pelrarel.ignition.http.request.LoginRequest;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.thread.NetDispatchThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Host synchronisation (job 27): once a driver is logged in, the net dispatch thread that the login
 * starts pings the host, posts the driver's pending log entries and sends the driver's queued text
 * message; the next post brings the host's message changes down into the driver's inbox.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSynchronisationTest
{
    private static final String DRIVER = "drv27";

    @After
    public void tearDown()
    {
        ProgramStart.logOut();
        ProgramStart.stop();
    }

    @Test
    public void afterLoginTheDriversLogAndMessageGoUpAndTheMessageComesDown() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // the host's settings: messaging on, a sync every five seconds; the driver's HOS settings
        ConfigManager.refreshApplicationState(Arrays.asList("module=SETTING;amsg=1;rtdp=5", "module=HOS;drId=" + DRIVER + ";"));
        ProgramStart.logIn(DRIVER);

        // the driver writes a text message, as the inbox's create button opens the screen
        Intent compose = new Intent(RuntimeEnvironment.getApplication(), MessagingSendTextActivity.class)
                .putExtra("com.dorderix.messaging.view.queue.command", 286326785);
        RuntimeEnvironment.getApplication().startActivity(compose.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        // the screen sends and closes; the message boxes show
        assertTrue("the message boxes show", ProgramStart.followScreensTo(MessagingBoxListActivity.class, screen -> {
            if (screen instanceof MessagingSendTextActivity)
            {
                ((EditText) screen.findViewById(R.id.messaging_send_body_content)).setText("Arrived at dock 4");
                screen.findViewById(R.id.common_buttons_layout_btn_left).performClick();
            }
        }, 30000L) != null);

        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        assertTrue("the message comes back into the inbox", ProgramStart.awaitAsTimePasses(() -> db.getInboxMessageAmount(DRIVER) == 1, 60000L));

        List<String> requests = host.getRequestLog();
        assertTrue(requests.toString(), requests.contains("/mg/request 1 " + DRIVER));
        assertTrue(requests.toString(), requests.indexOf("/mg/request -1 " + DRIVER) < requests.indexOf("/mg/request 114 " + DRIVER));
        assertTrue(requests.toString(), host.getEventBatchCount(DRIVER) >= 2);
        assertEquals("the driver's log entries went up", 0, NetDispatchThread.getInstance().getEventToSendCount());
        assertEquals(0, db.getOutboxMessageAmount(DRIVER));
        IMessage received = db.getInboxMessages(DRIVER).get(0);
        assertEquals("Arrived at dock 4", received.getMessageBody());
    }

    @Test
    public void sendWithoutHostFailsAndMarksTheHostUnavailable() throws Exception
    {
        ProgramStart.initialized();

        LoginResponse response = new LoginResponse();
        assertFalse(new LoginRequest("r1", "C1", "DEVICE01", "D300", 0L, true, "D300", "pw").send(response));
        assertFalse(IgnitionGlobals.isHostAvailable());
        assertEquals("", response.getName());
    }
}
