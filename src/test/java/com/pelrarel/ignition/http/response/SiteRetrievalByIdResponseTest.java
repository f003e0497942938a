package com.pelrarel.ignition.http.response;

import static org.junit.Assert.assertArrayEquals;

import com.dorderix.container.Container;
import com.dorderix.stream.contract.ITransactionStream;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A site lookup reply that some requested sites were not found (status 98), read from the host,
 * is written out as its status (a short, low byte first) with no fields of its own after it.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteRetrievalByIdResponseTest
{
    @Test
    public void aReadReplyOfSitesNotFoundIsWrittenOutAsItsStatus()
    {
        ProgramStart.container();
        ITransactionStream reply = Container.getInstance().resolve(ITransactionStream.class, true);
        reply.appendShort(0);
        reply.appendString("{\"rsp\":98,\"Sites\":[]}");
        SiteRetrievalByIdResponse response = new SiteRetrievalByIdResponse();
        response.fromBytes(reply.toByteArray());

        assertArrayEquals(new byte[] { 98, 0 }, response.toBytes());
    }
}
