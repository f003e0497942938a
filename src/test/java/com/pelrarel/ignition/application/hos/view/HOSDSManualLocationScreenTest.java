package com.pelrarel.ignition.application.hos.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.ignition.service.ProgramStart;
import com.pelrarel.xrsmainlibs.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * The manual location screen that a workflow opens without any extras returns the location the
 * driver entered.
 */
@RunWith(RobolectricTestRunner.class)
public class HOSDSManualLocationScreenTest
{
    @After
    public void tearDown()
    {
        ProgramStart.stop();
    }

    @Test
    public void aLocationIsReturnedWhenTheScreenWasOpenedWithoutExtras() throws Exception
    {
        ProgramStart.initialized();
        HOSDSManualLocationActivity screen = Robolectric.buildActivity(HOSDSManualLocationActivity.class, new Intent()).setup().get();

        ((ClearTextInputView) screen.findViewById(R.id.edit_text_1)).setText("Depot 4");
        screen.findViewById(R.id.btn_ok).performClick();

        ShadowActivity shadow = shadowOf(screen);
        assertEquals(HOSDSManualLocationActivity.RESULT_HOS_MANUAL_LOCATION, shadow.getResultCode());
        assertEquals("Depot 4", shadow.getResultIntent().getStringExtra(HOSDSManualLocationActivity.BUNDLE_MANUAL_LOCATION));
    }
}
