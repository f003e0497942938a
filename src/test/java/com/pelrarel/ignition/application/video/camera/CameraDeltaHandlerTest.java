package com.pelrarel.ignition.application.video.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.dorderix.utility.datetime.DTDateTime;
import com.pelrarel.ignition.application.video.entity.CameraDelta;
import com.pelrarel.ignition.application.video.util.VideoDatabaseHelper;
import com.pelrarel.ignition.service.ProgramStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The camera delta the video application records when it reads a camera's clock: a camera set up
 * again keeps a delta, taken against the OBC time.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraDeltaHandlerTest
{
    @Test
    public void aCameraSetUpAgainWithinTheHourKeepsItsDeltaAgainstTheObcTime() throws Exception
    {
        ProgramStart.container();
        // the helper keeps the record store of the process that first asked for it
        java.lang.reflect.Field instance = VideoDatabaseHelper.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CameraDeltaHandler handler = new CameraDeltaHandler("BlackVue750-112233");
        long mobile = (System.currentTimeMillis() / 1000L) * 1000L;

        // the camera, 5 s ahead, is set up twice within the hour
        CameraDeltaHandler.setObcToMobileTimeDelta(0L);
        handler.recordDelta(new DTDateTime(mobile), new DTDateTime(mobile + 5000L), true);
        handler.recordDelta(new DTDateTime(mobile + 600000L), new DTDateTime(mobile + 605000L), true);
        assertNotNull(VideoDatabaseHelper.getInstance().getLatestCameraDelta("BlackVue750-112233"));

        // set up again while the OBC runs a minute ahead of the mobile: the delta is to the OBC
        CameraDeltaHandler.setObcToMobileTimeDelta(60000L);
        handler.recordDelta(new DTDateTime(mobile + 1200000L), new DTDateTime(mobile + 1265000L), true);
        CameraDeltaHandler.setObcToMobileTimeDelta(0L);
        CameraDelta delta = VideoDatabaseHelper.getInstance().getLatestCameraDelta("BlackVue750-112233");
        assertEquals(5, Math.abs(delta.getDeltaInSeconds()));
    }
}
