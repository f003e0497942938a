package com.pelrarel.ignition.application.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelrarel.ignition.IgnitionApp;
import com.pelrarel.ignition.application.login.model.LoginValidationResult;
import com.pelrarel.ignition.application.login.view.ILoginConfirmContract;
import com.pelrarel.ignition.application.login.view.LoginConfirmActivity;
import com.pelrarel.ignition.application.login.view.ResetPasswordActivity;
import com.pelrarel.ignition.session.Driver;
import com.pelrarel.ignition.session.SessionCacheManager;
import com.pelrarel.xrsmainlibs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/**
 * What the driver is offered after the host answered the login: a wrong password can be retried
 * or reset, a locked driver learns how long the lock lasts, and without a network only a driver
 * known to this device may log in offline.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginConfirmScreenTest
{
    @Before
    public void setUp() throws Exception
    {
        IgnitionApp.setWasLaunchedCorrectly(true);
        LoginTestSupport.startProgram();
    }

    private static LoginConfirmActivity open(Driver driver, LoginValidationResult result) throws Exception
    {
        Bundle bundle = new Bundle();
        bundle.putParcelable("ILoginValidationContract.KEY_DEVICE_VALIDATE_RESULT", result);
        Intent intent = new Intent();
        intent.putExtra("ILoginValidationContract.KEY_BUNDLE_VALIDATION_RESULT", bundle);
        intent.putExtra("LoginAppConstant.KEY_DRIVER", driver);
        LoginConfirmActivity screen = Robolectric.buildActivity(LoginConfirmActivity.class, intent).setup().get();
        assertTrue("the outcome is shown", LoginTestSupport.waitFor(
                () -> ((TextView) screen.findViewById(R.id.confirm_message)).getText().length() > 0));
        return screen;
    }

    private static LoginValidationResult online(int status)
    {
        LoginValidationResult result = new LoginValidationResult();
        result.setOffline(false);
        result.setNetAvailable(true);
        result.getLoginResponse().setResponseStatus(status);
        return result;
    }

    private static LoginValidationResult withoutNetwork()
    {
        LoginValidationResult result = new LoginValidationResult();
        result.setOffline(true);
        return result;
    }

    private static String message(LoginConfirmActivity screen)
    {
        return ((TextView) screen.findViewById(R.id.confirm_message)).getText().toString();
    }

    private static Button button(LoginConfirmActivity screen, int id, int textId)
    {
        Button button = screen.findViewById(id);
        assertEquals(View.VISIBLE, button.getVisibility());
        assertEquals(screen.getString(textId), button.getText().toString());
        return button;
    }

    @Test
    public void aWrongPasswordIsRetriedOrReset() throws Exception
    {
        // 28 = invalid password
        LoginConfirmActivity screen = open(LoginTestSupport.driver("drv1", "wrong", true), online(28));
        assertEquals(screen.getString(R.string.login_confirm_notice_pin_invalid), message(screen));

        button(screen, R.id.btn_no, R.string.login_reset_password_title).performClick();
        assertTrue(LoginTestSupport.waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null));
        Intent reset = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("drv1", reset.getStringExtra("LoginAppConstant.KEY_DRIVER_ID"));

        button(screen, R.id.btn_yes, R.string.btn_retry).performClick();
        assertTrue(LoginTestSupport.waitFor(screen::isFinishing));
        assertEquals(ILoginConfirmContract.RESULT_CODE_RETRY_LOGIN, shadowOf(screen).getResultCode());
    }

    @Test
    public void aLockedDriverLearnsHowLongTheLockLasts() throws Exception
    {
        // 80 = driver locked
        LoginValidationResult result = online(80);
        result.getLoginResponse().setLeastInvalidPswTimesToLockDriver(3);
        result.getLoginResponse().setSecondsToUnlockDriver(125);
        LoginConfirmActivity screen = open(LoginTestSupport.driver("drv1", "wrong", true), result);

        assertEquals(screen.getString(R.string.login_confirm_notice_driver_locked, "3", "2 mins 5 seconds "), message(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.btn_no).getVisibility());
    }

    @Test
    public void onlyADriverKnownToTheDeviceLogsInOffline() throws Exception
    {
        LoginConfirmActivity unknown = open(LoginTestSupport.driver("new1", "secret", true), withoutNetwork());
        assertEquals(unknown.getString(R.string.network_unavailable_message), message(unknown));

        Driver known = LoginTestSupport.driver("drv1", "secret", true);
        SessionCacheManager.getInstance().updateDriverSession(known);
        LoginConfirmActivity screen = open(known, withoutNetwork());
        button(screen, R.id.btn_yes, R.string.login_confirm_offline_login).performClick();

        ShadowActivity shadow = shadowOf(screen);
        assertTrue(LoginTestSupport.waitFor(screen::isFinishing));
        assertEquals(ILoginConfirmContract.RESULT_CODE_OFFLINE_OK, shadow.getResultCode());
        Driver offlineDriver = shadow.getResultIntent().getParcelableExtra("LoginAppConstant.KEY_DRIVER");
        assertEquals("drv1", offlineDriver.getId());
    }
}
