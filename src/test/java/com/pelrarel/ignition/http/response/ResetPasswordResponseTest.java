package com.pelrarel.ignition.http.response;

import static org.junit.Assert.assertEquals;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.IgnitionGlobals;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The host's password format rules in a reset password reply become the message shown to the
 * driver, also when the rules set no length ("vl" absent).
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordResponseTest
{
    @Test
    public void rulesWithoutLengthGiveTheirMessage()
    {
        new ResetPasswordResponse().parseInvalidFormat("lca=1;nc=1");

        assertEquals(IgnitionApp.getContext().getString(R.string.login_reset_password_error_msg_case_26),
                IgnitionGlobals.getInvalidFormatMsg());
    }
}
