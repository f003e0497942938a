package com.pridatra.providers;

import static org.junit.Assert.assertTrue;

import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The chime of a partner drive alert: the alert's speech follows the chime through the
 * notifier's completion callback.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioNotifierTest {

    @Test
    public void aChimeThatCannotPlayStillHandsOnToTheSpeech() {
        boolean[] done = new boolean[1];
        // no player can prepare this data, as with a chime in a format the device can't play
        new AudioNotifier(() -> done[0] = true, AudioManager.STREAM_NOTIFICATION)
                .playBase64Data(RuntimeEnvironment.getApplication(), "AAAA", 1);
        assertTrue(done[0]);
    }
}
