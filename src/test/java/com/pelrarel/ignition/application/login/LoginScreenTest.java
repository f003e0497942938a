package com.pelrarel.ignition.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.view.ILoginProcessContract;
import com.pelrarel.ignition.application.login.view.LoginActivity;
import com.pelrarel.ignition.application.login.view.LoginProcessActivity;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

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
     * @return the login process the screen started, or null when it refused the input
     */
    private Intent logIn(LoginActivity screen, String driverId, String password) throws Exception
    {
        ((EditText) screen.findViewById(R.id.login_driver_id)).setText(driverId);
        ((EditText) screen.findViewById(R.id.login_password)).setText(password);
        screen.findViewById(R.id.login_btn_login).performClick();
        ShadowActivity shadow = shadowOf(screen);
        assertTrue(LoginTestSupport.waitFor(() -> shadow.peekNextStartedActivityForResult() != null
                || (screen.getDialog() != null && screen.getDialog().isShowing())));
        ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
        return (started != null) ? started.intent : null;
    }

    /**
     * @return the message of the login failure alert, which is then closed
     */
    private static String refusal(LoginActivity screen)
    {
        Dialog dialog = screen.getDialog();
        String message = ((TextView) dialog.findViewById(R.id.common_dialog_content_text)).getText().toString();
        dialog.findViewById(R.id.common_dialog_alert_btn_ok).performClick();
        assertNull(screen.getDialog());
        return message;
    }

    @Test
    public void theDriverNeedsAnIdAndAPassword() throws Exception
    {
        LoginActivity screen = open(LoginActivity.INTENT_ACTION_PRIMARY_LOGIN);

        assertNull(logIn(screen, "d", "secret"));
        assertEquals(screen.getString(R.string.login_toast_null_driver_id), refusal(screen));
        assertNull(logIn(screen, "drv1", "abc"));
        assertEquals(screen.getString(R.string.login_toast_null_driver_password), refusal(screen));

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

        assertNull(logIn(screen, "DRV1", "secret"));
        assertEquals(screen.getString(R.string.login_toast_multiply_driver_pin), refusal(screen));

        Intent process = logIn(screen, "co1", "secret");
        assertNotNull(process);
        assertFalse(process.getBooleanExtra(ILoginProcessContract.KEY_IS_PRIMARY_DRIVER, true));
    }
}
