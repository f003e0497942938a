package com.pelrarel.ignition.http;

import android.content.Context;

import com.dorderix.container.Container;
import com.dorderix.messaging.contract.IMessage;
import com.dorderix.messaging.contract.IMessaging;
import com.dorderix.messaging.contract.http.collector.ISyncInboxMessage;
import com.dorderix.stream.contract.ITransactionStream;
import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.ignition.http.collector.SyncMessagesResult;
import com.pelrarel.ignition.http.request.HttpRequest;
import com.pelrarel.ignition.http.request.LoginRequest;
import com.pelrarel.ignition.http.request.MessagingSendRequest;
import com.pelrarel.ignition.http.request.SyncMessagesRequest;
import com.pelrarel.ignition.http.response.HttpResponse;
import com.pelrarel.ignition.http.response.LoginResponse;
import com.pelrarel.ignition.http.response.MessagingSendResponse;
import com.pelrarel.ignition.http.response.SyncMessagesResponse;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.UUID;

import hoststandin.HostStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Host synchronisation (job 27): the app's requests serialised, sent to the host stand-in at the
 * address of the host_address setting, and its answers parsed by the app's response classes.
 */
@RunWith(RobolectricTestRunner.class)
public class HostSynchronisationTest
{
    private static final String COMPANY = "C42";
    private static final String DEVICE = "DEVICE01";

    private HostStandIn mHost;

    @Before
    public void setUp() throws Exception
    {
        // the application builds its container on threads of its own
        while (!Container.getInstance().canResolve(IMessaging.class) || !Container.getInstance().canResolve(ITransactionStream.class))
        {
            Thread.sleep(50);
        }
        Context context = RuntimeEnvironment.getApplication();
        String hostAddress = context.getString(R.string.host_address);
        HostStandIn.trustStandIn();
        mHost = HostStandIn.start(Integer.parseInt(hostAddress.substring(hostAddress.indexOf(':') + 1)));
        // as the application's initialization does with the setting
        HttpRequest.buildMobileCollectorURL(hostAddress);
    }

    @After
    public void tearDown()
    {
        if (mHost != null)
        {
            mHost.stop();
        }
    }

    private static LoginRequest login(String driverId, String password)
    {
        return new LoginRequest(UUID.randomUUID().toString(), COMPANY, DEVICE, driverId, 0L, true, driverId, password);
    }

    @Test
    public void loginAnswersForTheDriverGivenAndRefusesAnotherPassword()
    {
        LoginResponse accepted = new LoginResponse();
        assertTrue(login("D100", "pw1").send(accepted));
        assertEquals(HttpResponse.STATUS_OK, accepted.getResponseStatus());
        assertEquals("D100", accepted.getName());
        assertEquals(COMPANY, accepted.getDriverOrgId());
        assertTrue(accepted.getDriverSid() > 0);

        LoginResponse refused = new LoginResponse();
        assertTrue(login("D100", "other").send(refused));
        assertEquals(HttpResponse.STATUS_INVALID_PASSWORD, refused.getResponseStatus());
        assertEquals(2, refused.getLeftInvalidPswTimesToLockDriver());
        // the stand-in read the request word and the header the app wrote
        assertEquals("/mg/request 105 D100", mHost.getRequestLog().get(0));
    }

    @Test
    public void sendWithoutHostFailsAndMarksTheHostUnavailable()
    {
        mHost.stop();
        mHost = null;

        LoginResponse response = new LoginResponse();
        assertFalse(login("D300", "pw").send(response));
        assertFalse(IgnitionGlobals.isHostAvailable());
        assertEquals("", response.getName());
    }

    @Test
    public void messageSentIsInTheNextSyncOnly()
    {
        IMessage message = Container.getInstance().resolve(IMessaging.class).getNewBaseMessage();
        message.setMessageId(UUID.randomUUID().toString());
        message.setDriverId("D200");
        message.setMessageBody("Running late, ETA 14:30");
        message.setMessagePriority(1);
        message.setSentTime(DTDateTime.now());
        MessagingSendRequest send = new MessagingSendRequest(UUID.randomUUID().toString(), COMPANY, DEVICE, "D200", 0L, 114, message);
        MessagingSendResponse sent = new MessagingSendResponse();
        assertTrue(send.send(sent));
        assertEquals(HttpResponse.STATUS_OK, sent.getResponseStatus());

        List<ISyncInboxMessage> first = sync("D200");
        assertEquals(1, first.size());
        assertEquals("Running late, ETA 14:30", first.get(0).getBody());
        assertEquals("D200", first.get(0).getSenderName());

        assertTrue(sync("D200").isEmpty());
        assertFalse(mHost.getRequestLog().isEmpty());
    }

    private static List<ISyncInboxMessage> sync(String driverId)
    {
        SyncMessagesRequest request = new SyncMessagesRequest(UUID.randomUUID().toString(), COMPANY, DEVICE, driverId, 0L,
                133, 1, DTDateTime.now());
        SyncMessagesResponse response = new SyncMessagesResponse();
        assertTrue(request.send(response));
        assertEquals(HttpResponse.STATUS_OK, response.getResponseStatus());
        return ((SyncMessagesResult) response.getData()).getNewMessages().getMessages();
    }
}
