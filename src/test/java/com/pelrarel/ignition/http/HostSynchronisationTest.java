package com.pelrarel.ignition.http;

import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.util.MessageDatabaseHelper;
import com.dorderix.messaging.view.MessagingBoxListActivity;
import com.dorderix.messaging.view.MessagingTestSupport;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.request.LoginRequest;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.ignition.service.thread.NetDispatchThread;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Host synchronisation: once a driver has logged in through the login screens, the net
 * dispatch thread that the login starts pings the host, posts the driver's pending log entries and
 * sends the text message the driver writes in messaging; a later post brings the host's message
 * changes down into the driver's inbox, and the driver's receipt goes up as the company's messaging
 * settings ask.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSynchronisationTest
{
    private static final String DRIVER = "drv27";

    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void afterLoginTheDriversLogAndMessageGoUpAndTheMessageComesDown() throws Exception
    {
        ProgramStart.initialized();
        HostStandIn host = ProgramStart.host();
        // the host's settings (company.txt) as the login's module sync hands them down
        MessagingBoxListActivity box = MessagingTestSupport.openInbox(DRIVER, "pass27");

        // the driver writes a basic message from the create button; the screen sends and closes
        MessagingTestSupport.writeTextMessage(box, "Trailer 77 loaded at dock 3");

        MessageDatabaseHelper db = MessageDatabaseHelper.getInstance();
        assertTrue("the message comes back into the inbox", ProgramStart.awaitAsTimePasses(() -> db.getInboxMessageAmount(DRIVER) == 1, 60000L));
        // the company asks for receipt acknowledgements: the driver's receipt goes up
        boolean acknowledged = ProgramStart.awaitAsTimePasses(() -> db.getInboxMessages(DRIVER).get(0).isFinishAcknowledgeReceived(), 30000L);
        List<String> requests = host.getRequestLog();
        assertTrue("the receipt was acknowledged: " + requests, acknowledged && requests.contains("/mg/request 116 " + DRIVER));
        assertTrue(requests.toString(), requests.contains("/mg/request 1 " + DRIVER));
        assertTrue(requests.toString(), requests.indexOf("/mg/request -1 " + DRIVER) < requests.indexOf("/mg/request 114 " + DRIVER));
        assertTrue(requests.toString(), host.getEventBatchCount(DRIVER) >= 2);
        assertEquals("the driver's log entries went up", 0, NetDispatchThread.getInstance().getEventToSendCount());
        assertEquals(0, db.getOutboxMessageAmount(DRIVER));
        IMessage received = db.getInboxMessages(DRIVER).get(0);
        assertEquals("Trailer 77 loaded at dock 3", received.getMessageBody());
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
