package com.dorderix.ProtoCodec;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The buffer that holds what the OBC's proto service sent until the channel reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiveBufferTest {

    @Test
    public void whatIsReadMakesRoomForMore() {
        ReceiveBuffer buffer = new ReceiveBuffer();
        // A byte stays unread throughout, as when a packet's tail comes with the next part.
        buffer.WriteBytes(new byte[1], 7, (byte) 0, 1);
        // 200 KB in all, more than the buffer holds at once (128 KB), each part read before the next.
        for (int i = 0; i < 5; i++) {
            assertEquals(40 * 1024, buffer.WriteBytes(new byte[40 * 1024], 7, (byte) 0, 1));
            assertEquals(40 * 1024, buffer.ReadBytes(7, 40 * 1024, 0, (byte) 0).length);
        }
    }
}
