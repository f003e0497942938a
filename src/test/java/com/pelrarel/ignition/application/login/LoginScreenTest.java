package com.pelrarel.ignition.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.view.ILoginProcessContract;
import com.pelrarel.ignition.application.login.view.LoginActivity;
import com.pelrarel.ignition.application.login.view.LoginProcessActivity;
import com.pelrarel.ignition.application.view.IBaseContract;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * The login screen checks what the driver typed before the login process starts: a driver ID of
 * two characters or more, a password of four or more, and for a co-driver an ID that is not the
 * driver's.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest
{
    private LoginApplication mLogin;

    @Before
    public void setUp() throws Exception
    {
        IgnitionApp.setWasLaunchedCorrectly(true);
        mLogin = LoginTestSupport.startProgram();
    }

    private LoginActivity open(String action) throws Exception
    {
        return Robolectric.buildActivity(LoginActivity.class, new Intent(action)).setup().get();
    }

    /**
     * @return the login process the screen started, or null when it refused the input with the
     * login failure alert
     */
    private Intent logIn(LoginActivity screen, String driverId, String password) throws Exception
    {
        ShadowActivity shadow = shadowOf(screen);
        ReflectionHelpers.setField(shadow, "lastShownDialogId", null);
        ((EditText) screen.findViewById(R.id.login_driver_id)).setText(driverId);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(R.id.login_btn_login).performClick();
        assertTrue(LoginTestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null
                || Integer.valueOf(IBaseContract.DIALOG_COMMON_ALERT_ONE_BUTTON).equals(shadow.getLastShownDialogId())));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        return (started != null) ? started.intent : null;
    }

    @Test
    public void theDriverNeedsAnIdAndAPassword() throws Exception
    {
        LoginActivity screen = open(LoginActivity.INTENT_ACTION_PRIMARY_LOGIN);

        assertNull("driver ID too short", logIn(screen, "d", "secret"));
        assertNull("password too short", logIn(screen, "drv1", "abc"));

        Intent process = logIn(screen, "d1", "abcd");
        assertNotNull("the login process starts", process);
        assertEquals(LoginProcessActivity.class.getName(), process.getComponent().getClassName());
        assertEquals("d1", process.getStringExtra(ILoginProcessContract.KEY_ENTERED_DRIVER_ID));
        assertEquals("abcd", process.getStringExtra(ILoginProcessContract.KEY_ENTERED_PASSWORD));
        assertTrue(process.getBooleanExtra(ILoginProcessContract.KEY_IS_PRIMARY_DRIVER, false));
    }

    @Test
    public void theCoDriverLogsInUnderAnotherIdThanTheDriver() throws Exception
    {
        assertTrue(mLogin.driverLogin(LoginTestSupport.driver("drv1", "secret", true), mLogin.getSessionGeneration(true)));
        LoginActivity screen = open(LoginActivity.INTENT_ACTION_CO_LOGIN);

        assertNull("the driver's own ID", logIn(screen, "DRV1", "secret"));

        Intent process = logIn(screen, "co1", "secret");
        assertNotNull(process);
        assertFalse(process.getBooleanExtra(ILoginProcessContract.KEY_IS_PRIMARY_DRIVER, true));
    }
}
