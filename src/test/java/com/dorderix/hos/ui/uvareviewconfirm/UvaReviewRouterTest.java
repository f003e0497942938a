package com.dorderix.hos.ui.uvareviewconfirm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * When the UVA review prompt may open over the driver's screen: only once the vehicle has been
 * seen standing and has not moved off since, and one prompt at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class UvaReviewRouterTest
{
    @Test
    public void thePromptOpensOnlyWhileTheVehicleStandsAndOneAtATime()
    {
        UvaReviewRouter router = new UvaReviewRouter();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // no motion state heard yet, then moving
        assertFalse(router.requestPresentation(screen));
        router.notifyMotionState(true);
        assertFalse(router.requestPresentation(screen));
        // stopped, then off again
        router.notifyMotionState(false);
        router.notifyMotionState(true);
        assertFalse(router.requestPresentation(screen));
        // standing: the prompt opens, and no second one over it
        router.notifyMotionState(false);
        assertTrue(router.requestPresentation(screen));
        ShadowActivity.IntentForResult prompt = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(UvaReviewConfirmActivity.class.getName(), prompt.intent.getComponent().getClassName());
        assertFalse(router.requestPresentation(screen));
        // the prompt done, another may open; a cleared review state needs the vehicle seen standing again
        router.notifyPresentationFinished(true);
        assertTrue(router.requestPresentation(screen));
        router.reset();
        assertFalse(router.requestPresentation(screen));
    }
}
