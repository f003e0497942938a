package com.pelrarel.ignition.application.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.view.ResetPasswordActivity;
import com.pelrarel.ignition.application.view.ClearTextInputView;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * Resetting the password: once the host accepted the driver ID and CDL, OK waits for a valid new
 * password typed twice, so no empty password is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordScreenTest
{
    @Before
    public void setUp() throws Exception
    {
        IgnitionApp.setWasLaunchedCorrectly(true);
        LoginTestSupport.startProgram();
    }

    @Test
    public void okWaitsForTheNewPassword() throws Exception
    {
        Intent intent = new Intent();
        intent.putExtra("LoginAppConstant.KEY_DRIVER_ID", "drv1");
        ResetPasswordActivity screen = Robolectric.buildActivity(ResetPasswordActivity.class, intent).setup().get();
        ((ClearTextInputView) screen.findViewById(R.id.cdl_num)).setText("CDL1234");
        screen.findViewById(R.id.btn_ok).performClick();

        // the validation screen reports an accepted driver ID and CDL as RESULT_CANCELED
        ShadowActivity shadow = shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse("OK with both password fields empty", screen.findViewById(R.id.btn_ok).isEnabled());

        ((ClearTextInputView) screen.findViewById(R.id.enter_new_pwd)).setText("abcd");
        ((ClearTextInputView) screen.findViewById(R.id.confirm_pwd)).setText("abcd");
        assertTrue(screen.findViewById(R.id.btn_ok).isEnabled());
    }
}
